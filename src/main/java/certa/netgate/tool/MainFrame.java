/*
 * Builds the main Swing window of a controller configuration tool and mirrors the state of one
 * ConnectionThread in it. The connect action opens ConnectDialog and creates the thread.
 * connected() builds fresh parameter panels and shows them, while disconnected() puts back the
 * intro panel, drops the thread reference and resets every indicator. updateData() copies the
 * thread's fields into the toolbar and status bar and asks each panel to refresh its register
 * fields. Each panel's write action turns edited text or combo choices into range-checked register
 * writes. The thread object also serves as the lock: reads and writes of its data here happen
 * inside synchronized(connection).
 */
package certa.netgate.tool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The frame is its own window listener, so closing can stop the connection before the application
 * exits.
 */
public class MainFrame extends JFrame implements WindowListener
	{
	private static final long serialVersionUID = 1L;

	/**
	 * The maintenance buttons are hidden by resetControls and made visible only by updateData,
	 * which returns early without a connection. Their actions therefore call connection without a
	 * null check.
	 */
	protected JButton btnConnect;
	protected JButton btnDisconnect;
	protected JButton btnClearMemory;
	protected JButton btnClearApp;
	protected JButton btnReboot;
	JLabel lblModel;
	JLabel lblVersion;
	JLabel lblProgName;
	/**
	 * There is one mode indicator per controller state flag, and updateData sets each one's
	 * visibility from its flag.
	 */
	JLabel lblModeInit;
	JLabel lblModeNoProg;
	JLabel lblModeCalibr;
	JLabel lblModeStopped;
	JLabel lblModeFatalError;
	JLabel lblModeProg;
	JLabel lblStatusNotConnected;
	JLabel lblStatusPort;
	JLabel lblStatusRequests;
	JLabel lblStatusErrors;

	JLabel lblLastCycle;
	JLabel lblMaxCycle;
	JLabel lblBaseErrors;
	JLabel lblStartsCount;
	JLabel lblBattery;
	JLabel lblCpuTemp;

	/**
	 * pnlMainContent is a CardLayout holder with exactly one child at a time: pnlIntro while
	 * disconnected, or scroll (which wraps pnlWorkContent) while connected.
	 */
	IntroPanel pnlIntro;
	JPanel pnlStatus;
	JPanel pnlStatusStats;
	JPanel pnlMainContent;
	JPanel pnlWorkContent;
	JPanel pnlToolbar;
	JScrollPane scroll;

	/**
	 * These are null until the first connected() call, and createControls builds a new set on
	 * every later connection.
	 */
	RS485ParamsPanel pnlNetParams1, pnlNetParams2, pnlNetParams3, pnlNetParams4;
	ModbusTcpParamsPanel pnlModbusTcpParams;
	EthernetParamsPanel	pnlEthernetParams;
	ClockParamsPanel pnlClockParams;
	HmiPasswordsPanel pnlPasswords;

	/**
	 * Set by the connect action and cleared only in disconnected(). While it is non-null, a second
	 * connect is refused.
	 */
	protected ConnectionThread connection;
	static final String TITLE = "NetGate Tool v" + VersionInfo.fullString;
	static final String PROP_MAXIMIZE = "main.maximized";

	/**
	 * Calibration flag from the last connect dialog. It is read by the ClockParamsPanel
	 * constructor, which runs later inside createControls, to decide whether the calibration row
	 * is added.
	 */
	boolean calibration;

	ActionListener connect = new ActionListener()
		{public void actionPerformed(ActionEvent e)
			{
			// A click while a thread already exists does nothing.
			if(connection != null) return;
			startWait();
			 // The wait cursor covers the modal dialog. On cancel (null result) it is cleared at
			 // once; on success it stays set, because this listener does not clear it.
			 CommSettingsPanel params = ConnectDialog.showDialog();
			if(params != null)
				{
				calibration = params.calibration;
				String descr = params.getDescr();
				// In calibration mode the title and port description get the calibration suffix,
				// so the window shows which mode the session was opened in.
				String title = descr + (calibration ? " - КАЛИБРОВКА" : "");
				lblStatusPort.setText(descr);
				setTitle(TITLE + " - " + title);
				// The thread receives the frame and the chosen settings; the panels are not built
				// until connected() runs.
				connection = new ConnectionThread(Main.frameInstance(), params);
				}
			else endWait();
			}
		};

	ActionListener disconnect = new ActionListener()
		{public void actionPerformed(ActionEvent e)
			{
			closeConnection();
			}
		};

	ActionListener clearMemory = new ActionListener()
		{public void actionPerformed(ActionEvent e)
			{
			// Nothing is sent unless the user confirms with Yes; closing the dialog or pressing No
			// leaves memory untouched.
			int query = JOptionPane.showConfirmDialog(null,
				"<html>После стирания памяти, контроллер вернется к заводским настройкам.<br>Стереть всю память?</html>",
				"Внимание", JOptionPane.YES_NO_OPTION);
			if(query == JOptionPane.YES_OPTION)
				{
				connection.clearMemory();
				JOptionPane.showMessageDialog(null, "<html>Очистка памяти занимает примерно 15 секунд." +
					"<br>После очистки контроллер перезапустится с заводскими параметрами портов.</html>");
				}
			}
		};

	ActionListener reboot = new ActionListener()
		{public void actionPerformed(ActionEvent e)
			{
			int query = JOptionPane.showConfirmDialog(null,
				"<html>Перезапустить контроллер?</html>",
				"Внимание", JOptionPane.YES_NO_OPTION);
			// The reboot request is issued only after an explicit Yes.
			if(query == JOptionPane.YES_OPTION) connection.rebootController();
			}
		};

	ActionListener clearApp = new ActionListener()
		{public void actionPerformed(ActionEvent e)
			{
			int query = JOptionPane.showConfirmDialog(null, "<html>Стереть программу?</html>",
				"Внимание", JOptionPane.YES_NO_OPTION);
			if(query == JOptionPane.YES_OPTION)
				{
				// The program is erased only after confirmation, and the mode labels then follow
				// the flags read by the next updateData.
				connection.clearApp();
				}
			}
		};

	/**
	 * Error count seen by the previous updateData. A different count paints the error counter red
	 * for that refresh.
	 */
	private int errors = 0;
	/**
	 * These are the combo item lists. Entry 0 is blank and means "leave unchanged". The write code
	 * subtracts 1 from the selected index, or checks a range starting at 1, so selecting index 0
	 * always produces a value outside the accepted range.
	 */
	private static String[] SPEED = new String[] {"", "1200", "2400", "4800", "9600", "19200", "38400"};
	private static String[] STOP_BITS = new String[] {"", "1", "2"};
	private static String[] PARITY= new String[] {"", "NO", "EVEN", "ODD"};
	private static String[] WEEKDAY = new String[] {"",
		"ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС"};
	private static String[] MONTH = new String[] {"",
		"январь", "февраль", "март", "апрель", "май", "июнь",
		"июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};

	/**
	 * Summer-time register values 0..4 are shown as SUMMERTIME[value + 1], for example 0 as
	 * "выключено".
	 */
	private static String[] SUMMERTIME = new String[] {"",
		"выключено", "Зап. Европа", "Центр. Европа", "Вост. Европа", "США, Канада"};

	/**
	 * Closing is set to do nothing here, so windowClosing can stop the connection first; it
	 * switches to exit there.
	 */
	public MainFrame()
		{
		super(TITLE);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		
		// The order of adds fixes the toolbar order: connect buttons, model and versions, then
		// mode labels and maintenance buttons.
		pnlToolbar = new JPanel(new MigLayout("", "", ""));
		btnConnect = new JButton("Подключить...");
		btnConnect.addActionListener(connect);
		btnDisconnect = new JButton("Отключить");
		btnDisconnect.addActionListener(disconnect);
		lblModel = new JLabel(" ");
		lblVersion = new JLabel(" ");
		lblModeInit = new JLabel("<html><center><b><font color='black'>INIT</font></b></center></html>");
		lblModeNoProg = new JLabel("<html><center><b><font color='purple'>Программа<br>не загружена</font></b></center></html>");
		lblModeCalibr = new JLabel("<html><center><b><font color='DarkGreen'>Режим<br>калибровки</font></b></center></html>");
		lblModeProg = new JLabel("<html><center><b><font color='red'>Запись<br>ПО</font></b></center></html>");
		lblProgName = new JLabel(" ");
		lblModeStopped = new JLabel("<html><center><b><font color='blue'>STOP</font></b></center></html>");
		lblModeFatalError = new JLabel("<html><center><b><font color='red'>ERROR</font></b></center></html>");
		btnClearMemory = new JButton("Очистить память");
		btnClearMemory.addActionListener(clearMemory);
		btnClearApp = new JButton("Удалить программу");
		btnClearApp.addActionListener(clearApp);
		btnReboot = new JButton("Перезапустить");
		btnReboot.addActionListener(reboot);

		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblModel, "al left, gapx 20");
		pnlToolbar.add(lblVersion, "al left, gapx 10");
		// MigLayout hidemode 3 makes invisible components take no space, so only the active mode
		// labels and visible buttons occupy the toolbar.
		pnlToolbar.add(lblModeInit, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeNoProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeCalibr, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearMemory, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeStopped, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeFatalError, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblProgName, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearApp, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnReboot, "hidemode 3, al left, gapx 30");

		add(pnlToolbar, BorderLayout.NORTH);

		
		// The card holder shows whichever single child connected() or disconnected() last put into
		// it.
		pnlMainContent = new JPanel(new CardLayout());
		pnlWorkContent = new JPanel(new MigLayout(""));
		// The scroll pane wraps the work panel once. connected() refills the work panel and swaps
		// the scroll pane in as the card.
		scroll = new JScrollPane(pnlWorkContent);

		pnlIntro = new IntroPanel();
		add(pnlMainContent, BorderLayout.CENTER);
		
		pnlStatus = new JPanel();
		pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
		pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
		// The stats row is hidden while disconnected, and the "Не подключено" label is shown in
		// its place.
		pnlStatusStats = new JPanel();
		pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
		
		lblStatusNotConnected = new JLabel("Не подключено");
		lblStatusPort = new JLabel("");
		lblStatusRequests = new JLabel("");
		lblStatusErrors = new JLabel("");

		lblLastCycle = new JLabel("");
		lblMaxCycle = new JLabel("");
		lblBaseErrors = new JLabel("");
		lblStartsCount = new JLabel("");
		lblBattery = new JLabel("");
		lblCpuTemp = new JLabel("");
		
		// Value labels are interleaved with fixed captions so the row reads as one status line;
		// the cycle values sit inside " мс (макс. " and ")".
		pnlStatusStats.add(lblStatusPort);
		pnlStatusStats.add(new JLabel("    Темп-ра: "));
		pnlStatusStats.add(lblCpuTemp);
		pnlStatusStats.add(new JLabel("    Батарейка: "));
		pnlStatusStats.add(lblBattery);
		pnlStatusStats.add(new JLabel("    К-во включений: "));
		pnlStatusStats.add(lblStartsCount);
		pnlStatusStats.add(new JLabel("    Ошибки BASE: "));
		pnlStatusStats.add(lblBaseErrors);
		pnlStatusStats.add(new JLabel("    Цикл: "));
		pnlStatusStats.add(lblLastCycle);
		pnlStatusStats.add(new JLabel(" мс (макс. "));
		pnlStatusStats.add(lblMaxCycle);
		pnlStatusStats.add(new JLabel(")        Запросы: "));
		pnlStatusStats.add(lblStatusRequests);
		pnlStatusStats.add(new JLabel("    Ошибки: "));
		pnlStatusStats.add(lblStatusErrors);

		pnlStatus.add(lblStatusNotConnected);
		pnlStatus.add(pnlStatusStats);
		add(pnlStatus, BorderLayout.SOUTH);


		setMinimumSize(new Dimension(800, 400));
		setPreferredSize(new Dimension(980,680));

		// The frame starts in the disconnected layout, with no error dialog and with the "-"
		// placeholders from resetControls, before pack() measures it.
		disconnected(null);

		pack();
		setLocationByPlatform(true);
		// Restores the maximized state that windowClosing saved in the previous run.
		if(Main.props.getBool(PROP_MAXIMIZE, false)) setExtendedState(JFrame.MAXIMIZED_BOTH);
		}

	/**
	 * Rebuilds every parameter panel for a new connection. Edits left from an earlier session are
	 * discarded, and ClockParamsPanel reads the calibration flag that was current at connect time.
	 */
	private void createControls()
		{
		pnlWorkContent.removeAll();

		// Start addresses 0, 4, 8 and 12 give each RS485 port its own four consecutive hregsRS485
		// entries: address, speed, stop bits and parity.
		pnlNetParams1 = new RS485ParamsPanel(0, "RS485 № 1");
		pnlNetParams2 = new RS485ParamsPanel(4, "RS485 № 2");
		pnlNetParams3 = new RS485ParamsPanel(8, "RS485 № 3");
		pnlNetParams4 = new RS485ParamsPanel(12, "RS485 № 4");
		pnlModbusTcpParams = new ModbusTcpParamsPanel();
		pnlEthernetParams = new EthernetParamsPanel();
		pnlClockParams = new ClockParamsPanel();
		pnlPasswords = new HmiPasswordsPanel();

		// "span, wrap" makes the note fill the first row on its own, so the four port panels start
		// together on the next row.
		pnlWorkContent.add(new JLabel("<html>Параметры портов вступают в силу после снятия перемычки Init, или при перезапуске контроллера.</html>"), "span, wrap");

		pnlWorkContent.add(pnlNetParams1, "");
		pnlWorkContent.add(pnlNetParams2, "");
		pnlWorkContent.add(pnlNetParams3, "");
		pnlWorkContent.add(pnlNetParams4, "wrap");

		pnlWorkContent.add(pnlEthernetParams, "span, wrap");

		pnlWorkContent.add(pnlModbusTcpParams, "");
		pnlWorkContent.add(pnlClockParams, "");
		pnlWorkContent.add(pnlPasswords, "span");
		}

	/**
	 * Returns the toolbar and status bar to the not-connected look: the plain title, hidden
	 * maintenance buttons and mode labels, and "-" in every counter.
	 */
	private void resetControls()
		{
		setTitle(TITLE);
		btnClearMemory.setVisible(false);
		btnClearApp.setVisible(false);
		btnReboot.setVisible(false);
		lblModel.setText("");
		lblVersion.setText("");
		lblProgName.setText("");
		lblModeInit.setVisible(false);
		lblModeNoProg.setVisible(false);
		lblModeCalibr.setVisible(false);
		lblModeStopped.setVisible(false);
		lblModeFatalError.setVisible(false);
		lblModeProg.setVisible(false);
		lblLastCycle.setText("-");
		lblMaxCycle.setText("-");
		lblBaseErrors.setText("-");
		lblStartsCount.setText("-");
		lblCpuTemp.setText("-");
		lblBattery.setText("-");
		lblStatusRequests.setText("-");
		lblStatusErrors.setText("-");
		}

	/**
	 * Sets the wait cursor on the whole frame. endWait restores the default by passing null.
	 */
	void startWait()
		{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

	void endWait()
		{
		setCursor(null);
		}

	/**
	 * Swaps in freshly built panels and leaves only Disconnect enabled. It reads no data, so the
	 * fields stay empty until the next updateData.
	 */
	public void connected()
		{
		createControls();
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);
		repaint();
		}

	/**
	 * A non-null message is shown in a modal error dialog before the reference is dropped.
	 * connection therefore stays set until the user closes the dialog.
	 */
	public void disconnected(String message)
		{
		pnlMainContent.removeAll();
		pnlMainContent.add(pnlIntro);
		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
		if(message != null)
			{
			JOptionPane.showMessageDialog(this, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
			}
		// Clearing the reference lets connect run again and makes updateData and every write
		// action return early.
		connection = null;
		resetControls();
		repaint();
		}

	/**
	 * Formats register r into ctrl. The text is "-" when the value is not good, lowercase hex
	 * without a prefix for hex registers, and otherwise value / div with fract decimals. For
	 * example, value 235 with div 10 and fract 1 is formatted as 23.5 by Utils.FormatDouble. A
	 * pending write is formatted the same way and passed on for the arrow display.
	 */
	private void updateRegister(JTextField ctrl, ConnectionThread.Register r, int div, int fract, boolean colorize)
		{
		String s = "-";
		if(r.isGood())
			{
			if(r.isHex()) s = Integer.toHexString(r.getValue());
			else s = Utils.FormatDouble((double)r.getValue() / div, fract);
			}
		// colorize turns the field green only when its text is exactly "1". This fits 0/1 flags
		// read with div 1 and fract 0; any other text clears the background.
		if(colorize) ctrl.setBackground("1".equals(s) ? Color.GREEN : null);
		String writing = null;
		if(r.isWriting())
			{
			writing = r.isHex() ? Integer.toHexString(r.writingValue()) : Utils.FormatDouble((double)r.writingValue() / div, fract);
			}
		updateRegisterText(ctrl, s, writing);
		}

	/**
	 * While a write is pending, right-aligned fields show "writing -> current" and the others
	 * "current <- writing". The text is replaced only when it differs, so unchanged values cause
	 * no redraw.
	 */
	private void updateRegisterText(JTextField ctrl, String s, String writing)
		{
		if(writing != null)
			{
			if(ctrl.getHorizontalAlignment() == JTextField.RIGHT) s = writing + " -> " + s;
			else s += " <- " + writing;
			}
		if(!s.equals(ctrl.getText())) ctrl.setText(s);
		}

	/**
	 * Holds the thread's monitor while copying its fields into labels and panels. Write actions
	 * and closeConnection use the same monitor.
	 */
	public void updateData()
		{
		if(connection == null) return;
		synchronized(connection)
			{
			lblModel.setText("<html><b>" + connection.model + "</b><br>(" + connection.baseModel + ")</html>");
			lblVersion.setText("<html>MPU v" + connection.firmware + "<br>BASE v" + connection.baseFirmware + "</html>");
			// When no program is loaded the name label is blanked, and lblModeNoProg shows
			// instead.
			lblProgName.setText(connection.modeNoProgram ? "" : "<html>Программа:<br><b>" + connection.progName + "</b></html>");

			lblModeInit.setVisible(connection.modeInit);
			lblModeNoProg.setVisible(connection.modeNoProgram);
			lblModeCalibr.setVisible(connection.modeCalibration);
			btnClearMemory.setVisible(connection.modeCalibration);
			// Erase-program and reboot appear once data arrives. Clear-memory appears only in
			// calibration mode.
			btnClearApp.setVisible(true);
			btnReboot.setVisible(true);
			lblModeStopped.setVisible(connection.modeStopped);
			lblModeFatalError.setVisible(connection.modeFatalError);
			lblModeProg.setVisible(connection.modeProgramming);

			lblLastCycle.setText(Integer.toString(connection.lastCycle));
			lblMaxCycle.setText(Integer.toString(connection.maxCycle));
			lblBaseErrors.setText(Integer.toString(connection.baseErrors));
			lblStartsCount.setText(Integer.toString(connection.startsCount));
			// Temperature is shown with one decimal and battery voltage with two.
			lblCpuTemp.setText(Utils.FormatDouble(connection.cpuTemp, 1) + " °C");
			lblBattery.setText(" " + Utils.FormatDouble(connection.batteryVolts, 2) + " V ");
			// JLabel paints its background only when opaque, so opacity is switched together with
			// the red colour.
			if(connection.badBattery)
				{
				lblBattery.setOpaque(true);
				lblBattery.setBackground(Color.RED);
				}
				else
				{
				lblBattery.setOpaque(false);
				lblBattery.setBackground(null);
				}
			lblStatusRequests.setText(" " + Integer.toString(connection.requestsCount) + " ");
			
			int errCount = connection.errorsCount;
			lblStatusErrors.setText(" " + Integer.toString(errCount) + " ");
			// Red marks any change since the last refresh. With counts 0, 3, 3 the label is plain,
			// then red, then plain again. errors is not reset on disconnect, so the first refresh
			// of a new session compares against the previous session's last count.
			if(errCount != errors)
			{
				errors = errCount;
				lblStatusErrors.setOpaque(true);
				lblStatusErrors.setBackground(Color.RED);
			}
				else
				{
				lblStatusErrors.setOpaque(false);
				lblStatusErrors.setBackground(null);
				}

			// Each panel returns at once when it is not visible.
			pnlNetParams1.updateData();
			pnlNetParams2.updateData();
			pnlNetParams3.updateData();
			pnlNetParams4.updateData();
			pnlModbusTcpParams.updateData();
			pnlEthernetParams.updateData();
			pnlClockParams.updateData();
			pnlPasswords.updateData();
			}
		}

	public void loadConfig(File f)
		{
		}

	/**
	 * Asks the thread to stop, then waits on its monitor for up to 3000 ms. The wait ends sooner
	 * only if that object is notified, and an interrupt ends it silently. wait needs the monitor
	 * held and releases it during the wait. The reference itself is not cleared here.
	 */
	private void closeConnection()
		{
		if(connection != null)
			{
			connection.stop();
			synchronized(connection)
				{
				try {connection.wait(3000);}
				catch(InterruptedException ex){}
				}
			}
		}

	public void windowOpened(WindowEvent e) {}

	/**
	 * JFrame applies its default close operation after notifying listeners. Switching to
	 * EXIT_ON_CLOSE here therefore makes this same close exit the application once the connection
	 * wait and the maximized-state save are done.
	 */
	public void windowClosing(WindowEvent e)
		{
		closeConnection();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		Main.props.saveBool(PROP_MAXIMIZE, getExtendedState() == JFrame.MAXIMIZED_BOTH);
		}

	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	
	/**
	 * Shows and edits IP, mask and gateway (four octets each) and MAC (six bytes), held in
	 * hregsEthernet[0..17]. The first row holds read-only views and the second row the edits, in
	 * the same column order.
	 */
	class EthernetParamsPanel extends JPanel
		{
		private static final long serialVersionUID = 1L;

		ActionListener write = new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				if(connection == null) return;
				synchronized(connection)
					{
					// Each edit is written only if its text gives a value in 0..255. Fields that
					// do not are skipped, so only the filled-in octets are written.
					writeRegFromTF(connection.hregsEthernet[0], tfSetIP[0], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[1], tfSetIP[1], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[2], tfSetIP[2], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[3], tfSetIP[3], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[4], tfSetMask[0], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[5], tfSetMask[1], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[6], tfSetMask[2], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[7], tfSetMask[3], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[8], tfSetGW[0], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[9], tfSetGW[1], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[10], tfSetGW[2], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[11], tfSetGW[3], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[12], tfSetMAC[0], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[13], tfSetMAC[1], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[14], tfSetMAC[2], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[15], tfSetMAC[3], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[16], tfSetMAC[4], 1, 0, 255, null);
					writeRegFromTF(connection.hregsEthernet[17], tfSetMAC[5], 1, 0, 255, null);
					// Refreshing right after queuing the writes shows the pending values at once.
					updateData();
					}
				}};
		EnterHandler enter = new EnterHandler(write, null);

		/**
		 * Views made by createRegViews are right-aligned, so a pending write shows as "new ->
		 * current".
		 */
		JTextField[] tfIP = createRegViews(4, 3);
		JTextField[] tfMask = createRegViews(4, 3);
		JTextField[] tfGW = createRegViews(4, 3);
		JTextField[] tfMAC = createRegViews(6, 3);

		JTextField[] tfSetIP = createRegEdits(4, 3, write);
		JTextField[] tfSetMask = createRegEdits(4, 3, write);
		JTextField[] tfSetGW = createRegEdits(4, 3, write);
		JTextField[] tfSetMAC = createRegEdits(6, 3, write);
		
		protected JButton btnWrite = createButton("Записать", write);

		public EthernetParamsPanel()
			{
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Параметры Ethernet"));
			add(new JLabel("  IP:"), "al right");
			add(tfIP[0], "");
			add(tfIP[1], "");
			add(tfIP[2], "");
			add(tfIP[3], "");
			add(new JLabel("   Маска:"), "al right");
			add(tfMask[0], "");
			add(tfMask[1], "");
			add(tfMask[2], "");
			add(tfMask[3], "");
			add(new JLabel("   Шлюз:"), "al right");
			add(tfGW[0], "");
			add(tfGW[1], "");
			add(tfGW[2], "");
			add(tfGW[3], "");
			add(new JLabel("   MAC:"), "al right");
			add(tfMAC[0], "");
			add(tfMAC[1], "");
			add(tfMAC[2], "");
			add(tfMAC[3], "");
			add(tfMAC[4], "");
			add(tfMAC[5], "wrap");

			add(tfSetIP[0], "skip 1");
			add(tfSetIP[1], "");
			add(tfSetIP[2], "");
			add(tfSetIP[3], "");
			add(tfSetMask[0], "skip 1");
			add(tfSetMask[1], "");
			add(tfSetMask[2], "");
			add(tfSetMask[3], "");
			add(tfSetGW[0], "skip 1");
			add(tfSetGW[1], "");
			add(tfSetGW[2], "");
			add(tfSetGW[3], "");
			add(tfSetMAC[0], "skip 1");
			add(tfSetMAC[1], "");
			add(tfSetMAC[2], "");
			add(tfSetMAC[3], "");
			add(tfSetMAC[4], "");
			add(tfSetMAC[5], "wrap");

			// Zero lies inside 0..255, so zeros entered here are written like any other octet.
			add(new JLabel("Введите нули для загрузки значений по умолчанию"), "skip 1, span 17, al left");
			add(btnWrite, "span 4, align right");
			}

		public void updateData()
			{
			if(!isVisible()) return;

			//шестнадцатеричные регистры
			for(int i = 12; i <= 17; i++) connection.hregsEthernet[i].setHex(true);

			updateRegister(tfIP[0], connection.hregsEthernet[0], 1, 0, false);
			updateRegister(tfIP[1], connection.hregsEthernet[1], 1, 0, false);
			updateRegister(tfIP[2], connection.hregsEthernet[2], 1, 0, false);
			updateRegister(tfIP[3], connection.hregsEthernet[3], 1, 0, false);
			updateRegister(tfMask[0], connection.hregsEthernet[4], 1, 0, false);
			updateRegister(tfMask[1], connection.hregsEthernet[5], 1, 0, false);
			updateRegister(tfMask[2], connection.hregsEthernet[6], 1, 0, false);
			updateRegister(tfMask[3], connection.hregsEthernet[7], 1, 0, false);
			updateRegister(tfGW[0], connection.hregsEthernet[8], 1, 0, false);
			updateRegister(tfGW[1], connection.hregsEthernet[9], 1, 0, false);
			updateRegister(tfGW[2], connection.hregsEthernet[10], 1, 0, false);
			updateRegister(tfGW[3], connection.hregsEthernet[11], 1, 0, false);
			updateRegister(tfMAC[0], connection.hregsEthernet[12], 1, 0, false);
			updateRegister(tfMAC[1], connection.hregsEthernet[13], 1, 0, false);
			updateRegister(tfMAC[2], connection.hregsEthernet[14], 1, 0, false);
			updateRegister(tfMAC[3], connection.hregsEthernet[15], 1, 0, false);
			updateRegister(tfMAC[4], connection.hregsEthernet[16], 1, 0, false);
			updateRegister(tfMAC[5], connection.hregsEthernet[17], 1, 0, false);
			}
		}

	/**
	 * Edits the three display passwords in hregsPasswords[0..2], each accepted in 0..9999. The
	 * loops run to tfPwd.length, so pwdNames and hregsPasswords need at least three entries.
	 */
	class HmiPasswordsPanel extends JPanel
		{
		private static final long serialVersionUID = 1L;

		ActionListener write = new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				if(connection == null) return;
				synchronized(connection)
					{
					for(int i = 0; i < tfPwd.length; i++) {writeRegFromTF(connection.hregsPasswords[i], tfSetPwd[i], 1, 0, 9999, null);}
					updateData();
					}
				}};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField[] tfPwd = createRegViews(3, 4);
		JTextField[] tfSetPwd = createRegEdits(3, 4, write);

		String[] pwdNames = new String[] {"Пользователь:", "Сервис:", "Разработчик:"};
		protected JButton btnWrite = createButton("Записать", write);

		public HmiPasswordsPanel()
			{
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Пароли для дисплея"));
			for(int i = 0; i < tfPwd.length; i++)
				{
				add(new JLabel(pwdNames[i]), "");
				add(tfPwd[i], "");
				add(tfSetPwd[i], "wrap");
				}
			add(btnWrite, "span 4, align right");
			}

		public void updateData()
			{
			if(!isVisible()) return;
			for(int i = 0; i < tfPwd.length; i++)
				{
				updateRegister(tfPwd[i], connection.hregsPasswords[i], 1, 0, false);
				}
			}
		}


	/**
	 * Edits four Modbus TCP port numbers stored in hregsEthernet[18..21], directly after the 18
	 * address registers. Each is accepted in 0..65535.
	 */
	class ModbusTcpParamsPanel extends JPanel
		{
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				if(connection == null) return;
				synchronized(connection)
					{
					for(int i = 0; i < tfPort.length; i++) {writeRegFromTF(connection.hregsEthernet[18 + i], tfSetPort[i], 1, 0, 65535, null);}
					updateData();
					}
				}};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField[] tfPort = createRegViews(4, 4);
		JTextField[] tfSetPort = createRegEdits(4, 4, write);

		protected JButton btnWrite = createButton("Записать", write);

		public ModbusTcpParamsPanel()
			{
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Порты MODBUS TCP"));
			for(int i = 0; i < tfPort.length; i++)
				{
				add(new JLabel("Порт №" + (i + 1) + ":"), "");
				add(tfPort[i], "");
				add(tfSetPort[i], "wrap");
				}
			add(btnWrite, "span 4, align right");
			}

		public void updateData()
			{
			if(!isVisible()) return;
			for(int i = 0; i < tfPort.length; i++)
				{
				updateRegister(tfPort[i], connection.hregsEthernet[18 + i], 1, 0, false);
				}
			}
		}

	class RS485ParamsPanel extends JPanel
		{
		private static final long serialVersionUID = 1L;

		/**
		 * Index of this port's first register in hregsRS485. The port uses that entry and the next
		 * three.
		 */
		private final int startAddr;

		ActionListener write = new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				if(connection == null) return;
				synchronized(connection)
					{
					// The station address is written only when it lies in 1..254.
					writeRegFromTF(connection.hregsRS485[startAddr], tfSetNetId, 1, 1, 254, null);
					// The speed register takes the combo index minus one: "9600" at index 4 writes
					// 3, and blank index 0 gives -1, which is skipped. Each combo is reset to
					// blank afterwards, so the next Write does not repeat the choice.
					writeReg(connection.hregsRS485[startAddr + 1], cbxSetNetSpeed.getSelectedIndex() - 1, 0, 5);
						cbxSetNetSpeed.setSelectedIndex(0);
					// The stop-bits index is the value itself: "1" at index 1 writes 1 and "2"
					// writes 2.
					writeReg(connection.hregsRS485[startAddr + 2], cbxSetNetStopBits.getSelectedIndex(), 1, 2);
						cbxSetNetStopBits.setSelectedIndex(0);
					// Parity writes index minus one: "NO" gives 0, "EVEN" gives 1 and "ODD" gives
					// 2.
					writeReg(connection.hregsRS485[startAddr + 3], cbxSetNetParity.getSelectedIndex() - 1, 0, 2);
						cbxSetNetParity.setSelectedIndex(0);
					updateData();
					}
				}};
		EnterHandler enter = new EnterHandler(write, null);
		
		/**
		 * These single views keep the default alignment, so a pending write shows as "current <-
		 * new".
		 */
		JTextField tfNetId = createRegView(6);
		JTextField tfNetSpeed = createRegView(6);
		JTextField tfNetParity = createRegView(6);
		JTextField tfNetStopBits = createRegView(6);

		JTextField tfSetNetId = createRegEdit(4, write);
		/**
		 * All three combos share the panel's enter handler, which wraps the write action.
		 */
		RegComboBox cbxSetNetSpeed = createRegCombo(SPEED, enter);
		RegComboBox cbxSetNetParity = createRegCombo(PARITY, enter);
		RegComboBox cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);

		protected JButton btnWrite = createButton("Записать", write);

		public RS485ParamsPanel(int startAddress, String title)
			{
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(title));
			
			this.startAddr = startAddress;
			add(new JLabel("Адрес:"), "al right");
			add(tfNetId, "");
			add(tfSetNetId, "wrap");
			add(new JLabel("Скорость:"), "al right");
			add(tfNetSpeed, "");
			add(cbxSetNetSpeed, "wrap");
			add(new JLabel("Четность:"), "al right");
			add(tfNetParity, "");
			add(cbxSetNetParity, "wrap");
			add(new JLabel("Стоп-биты:"), "al right");
			add(tfNetStopBits, "");
			add(cbxSetNetStopBits, "wrap");
			add(btnWrite, "span 2, align right");
			}

		/**
		 * Maps a parity register value to its name by shifting past the blank entry. For example,
		 * 1 gives "EVEN", while an out-of-range value such as 7 comes back as "7".
		 */
		private String parityString(int idx)
			{
			idx++;
			if((idx < 0) || (idx >= PARITY.length)) return Integer.toString(idx - 1);
			return PARITY[idx];
			}

		public void updateData()
			{
			if(!isVisible()) return;
			updateRegister(tfNetId, connection.hregsRS485[startAddr], 1, 0, false);
			updateRegister(tfNetSpeed, connection.hregsRS485[startAddr + 1], 1, 0, false);
			// Replaces the raw speed number with the baud text when the field holds a plain 0..5;
			// for example, 3 becomes "4800". While a write is pending the field holds "x <- y", so
			// the raw numbers stay.
			int idx = Utils.StringToIntDef(tfNetSpeed.getText(), -1);
			if((idx >= 0) && (idx < SPEED.length - 1)) tfNetSpeed.setText(SPEED[idx + 1]);

			ConnectionThread.Register reg = connection.hregsRS485[startAddr + 3];
			// Parity text is built here directly, so both the current and the pending value are
			// shown as names.
			updateRegisterText(tfNetParity, reg.isGood() ? parityString(reg.getValue()) : "-", reg.needWrite ? parityString(reg.writingValue()) : null);

			updateRegister(tfNetStopBits, connection.hregsRS485[startAddr + 2], 1, 0, false);
			}
		}

	// Панель параметров часов
	class ClockParamsPanel extends JPanel
		{
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				if(connection == null) return;
				synchronized(connection)
					{
					// Summer time writes index minus one into 0..4. Calibration accepts -500..500.
					writeReg(connection.hregsRTC2[0], cbxSetSummerTime.getSelectedIndex() - 1, 0, 4);
						cbxSetSummerTime.setSelectedIndex(0);

					writeRegFromTF(connection.hregsRTC3[0], tfSetCalibr, 1, -500, 500, null, true);

					// Minute, hour, weekday, date, month and year are queued first and seconds
					// last. This matches the panel note that the RTC takes all values when seconds
					// are written.
					writeRegFromTF(connection.hregsRTC[1], tfSetMinute, 1, 0, 59, null);
					writeRegFromTF(connection.hregsRTC[2], tfSetHour, 1, 0, 23, null);
					writeReg(connection.hregsRTC[3], cbxSetDOW.getSelectedIndex(), 1, 7);
						cbxSetDOW.setSelectedIndex(0);
					writeRegFromTF(connection.hregsRTC[4], tfSetDate, 1, 1, 31, null);
					writeReg(connection.hregsRTC[5], cbxSetMonth.getSelectedIndex(), 1, 12);
					cbxSetMonth.setSelectedIndex(0);
					writeRegFromTF(connection.hregsRTC[6], tfSetYear, 1, 0, 99, null);

					writeRegFromTF(connection.hregsRTC[0], tfSetSecond, 1, 0, 59, null, true);
					updateData();
					}
				}};
		EnterHandler enter = new EnterHandler(write, null);
		
		/**
		 * There are three columns: current time from iregsRTC, queued values from hregsRTC, and
		 * the edits.
		 */
		JTextField tfSeconds = createRegView(9);
		JTextField tfMinutes = createRegView(9);
		JTextField tfHours = createRegView(9);
		JTextField tfDayOfWeek = createRegView(9);
		JTextField tfDayOfMonth = createRegView(9);
		JTextField tfMonth = createRegView(9);
		JTextField tfYear = createRegView(9);

		JTextField tfSummerTime = createRegView(9);
		JTextField tfCalibr = createRegView(9);

		JTextField tfNewSeconds = createRegView(4);
		JTextField tfNewMinutes = createRegView(4);
		JTextField tfNewHours = createRegView(4);
		JTextField tfNewDayOfWeek = createRegView(4);
		JTextField tfNewDayOfMonth = createRegView(4);
		JTextField tfNewMonth = createRegView(4);
		JTextField tfNewYear = createRegView(4);

		JTextField tfSetSecond = createRegEdit(4, write);
		JTextField tfSetMinute = createRegEdit(4, write);
		JTextField tfSetHour = createRegEdit(4, write);
		RegComboBox cbxSetDOW = createRegCombo(WEEKDAY, enter);
		JTextField tfSetDate = createRegEdit(4, write);
		RegComboBox cbxSetMonth = createRegCombo(MONTH, enter);
		JTextField tfSetYear = createRegEdit(4, write);

		RegComboBox cbxSetSummerTime = createRegCombo(SUMMERTIME, enter);
		JTextField tfSetCalibr = createRegEdit(6, write);
		
		protected JButton btnWrite = createButton("Записать", write);
		/**
		 * Fills every time edit from the local clock and runs the write action at once.
		 */
		protected JButton btnSync = createButton("Зап. текущее время", new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				Calendar cal = Calendar.getInstance();
				// Year modulo 100 fits the 0..99 range the write accepts.
				tfSetYear.setText(Integer.toString(cal.get(Calendar.YEAR) % 100));
				// Calendar counts months from 0, so adding 1 lands on the matching MONTH entry: 0
				// becomes 1, "январь".
				cbxSetMonth.setSelectedIndex(cal.get(Calendar.MONTH) + 1);
				tfSetDate.setText(Integer.toString(cal.get(Calendar.DATE)));
				// Calendar numbers Sunday 1 through Saturday 7. Subtracting one and turning 0 into
				// 7 gives Monday 1 through Sunday 7, matching WEEKDAY.
				int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
				if(dow == 0) dow = 7;
				cbxSetDOW.setSelectedIndex(dow);
				tfSetHour.setText(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
				tfSetMinute.setText(Integer.toString(cal.get(Calendar.MINUTE)));
				tfSetSecond.setText(Integer.toString(cal.get(Calendar.SECOND)));
				// A null event is accepted because the write action never reads it.
				write.actionPerformed(null);
				}});

		public ClockParamsPanel()
			{
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Настройка часов"));

			add(new JLabel("Все данные записываются в RTC при записи секунд"), "span");
			
			// Calibration rows exist only if the session was opened in calibration mode.
			if(calibration)
				{
				add(new JLabel("Калибровка:"), "al right");
				add(tfCalibr, "");
				add(tfSetCalibr, "span 2, wrap");
				}
			
			add(new JLabel("Летнее время:"), "al right");
			add(tfSummerTime, "");
			add(cbxSetSummerTime, "span 2, wrap");
			
			add(new JLabel("Год:"), "al right");
			add(tfYear, "");
			add(tfNewYear, "");
			add(tfSetYear, "wrap");

			add(new JLabel("Месяц:"), "al right");
			add(tfMonth, "");
			add(tfNewMonth, "");
			add(cbxSetMonth, "wrap");

			add(new JLabel("День:"), "al right");
			add(tfDayOfMonth, "");
			add(tfNewDayOfMonth, "");
			add(tfSetDate, "wrap");

			add(new JLabel("День недели:"), "al right");
			add(tfDayOfWeek, "");
			add(tfNewDayOfWeek, "");
			add(cbxSetDOW, "wrap");

			add(new JLabel("Час:"), "al right");
			add(tfHours, "");
			add(tfNewHours, "");
			add(tfSetHour, "wrap");

			add(new JLabel("Минута:"), "al right");
			add(tfMinutes, "");
			add(tfNewMinutes, "");
			add(tfSetMinute, "wrap");

			add(new JLabel("Секунда:"), "al right");
			add(tfSeconds, "");
			add(tfNewSeconds, "");
			add(tfSetSecond, "wrap");

			add(btnSync, "span 2, align left");
			add(btnWrite, "span 2, align right");
			}

		public void updateData()
			{
			if(!isVisible()) return;

			updateRegister(tfNewSeconds, connection.hregsRTC[0], 1, 0, false);
			updateRegister(tfNewMinutes, connection.hregsRTC[1], 1, 0, false);
			updateRegister(tfNewHours, connection.hregsRTC[2], 1, 0, false);
			updateRegister(tfNewDayOfWeek, connection.hregsRTC[3], 1, 0, false);
			updateRegister(tfNewDayOfMonth, connection.hregsRTC[4], 1, 0, false);
			updateRegister(tfNewMonth, connection.hregsRTC[5], 1, 0, false);
			updateRegister(tfNewYear, connection.hregsRTC[6], 1, 0, false);

			updateRegister(tfSummerTime, connection.hregsRTC2[0], 1, 0, false);
			// Summer-time values 0..4 are shown by name, using the same shift past the blank entry
			// as speed.
			int idx = Utils.StringToIntDef(tfSummerTime.getText(), -1);
			if((idx >= 0) && (idx < SUMMERTIME.length - 1)) tfSummerTime.setText(SUMMERTIME[idx + 1]);
			
			updateRegister(tfCalibr, connection.hregsRTC3[0], 1, 0, false);

			updateRegister(tfSeconds, connection.iregsRTC[0], 1, 0, false);
			updateRegister(tfMinutes, connection.iregsRTC[1], 1, 0, false);
			updateRegister(tfHours, connection.iregsRTC[2], 1, 0, false);
			updateRegister(tfDayOfWeek, connection.iregsRTC[3], 1, 0, false);
			// Weekday and month values index their arrays directly. Zero or out-of-range values
			// stay numeric.
			idx = Utils.StringToIntDef(tfDayOfWeek.getText(), -1);
			if((idx > 0) && (idx < WEEKDAY.length)) tfDayOfWeek.setText(WEEKDAY[idx]);
			
			updateRegister(tfDayOfMonth, connection.iregsRTC[4], 1, 0, false);

			updateRegister(tfMonth, connection.iregsRTC[5], 1, 0, false);
			idx = Utils.StringToIntDef(tfMonth.getText(), -1);
			if((idx > 0) && (idx < MONTH.length)) tfMonth.setText(MONTH[idx]);
			
			updateRegister(tfYear, connection.iregsRTC[6], 1, 0, false);
			}
		}


	/**
	 * Steps a register from the keyboard: Up/Down by 1, or by 10 with Ctrl held. Escape clears the
	 * field.
	 */
	class UpDownHandler extends KeyAdapter
		{
		private final ConnectionThread.Register reg;
		private final JTextField tf;

		public UpDownHandler(ConnectionThread.Register reg, JTextField tf)
			{
			this.reg = reg;
			this.tf = tf;
			}
			
		private void incRegValue(int delta)
			{
			if(connection == null) return;
			synchronized(connection)
				{
				// A register without a good value is never stepped.
				if(!reg.isGood()) return;
				int val = Utils.StringToIntDef(tf.getText(), -1);
				// The step starts from the field's number. If the field gives none, it starts from
				// the pending value or the current one. For example, with an empty field and
				// current value 100, Ctrl+Up writes 110 and shows it.
				if(val < 0) val = reg.needWrite ? reg.valueToWrite : reg.getValue();
				val += delta;
				// Results outside 0..1023 are dropped rather than clamped, so 1020 plus 10 is
				// ignored.
				if((val < 0) || (val > 1023)) return;
				connection.writeRegister(reg, val, false);
				tf.setText(Integer.toString(val));
				}
			}
		
		public void keyPressed(KeyEvent e)
			{
			if(e.getKeyCode() == KeyEvent.VK_UP)
				{
				incRegValue(e.isControlDown() ? 10 : 1);
				}
			if(e.getKeyCode() == KeyEvent.VK_DOWN)
				{
				incRegValue(e.isControlDown() ? -10 : -1);
				}
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
				tf.setText("");
				}
			}
		}

	static JButton createButton(String caption, ActionListener listener)
		{
		JButton button = new JButton(caption);
		button.addActionListener(listener);
		return button;
		}

	/**
	 * View fields are read-only and not focusable, so Tab moves only between edit fields.
	 */
	private static JTextField createRegView(int size)
		{
		JTextField ctrl = new JTextField(size);
		ctrl.setEditable(false);
		ctrl.setFocusable(false);
		return ctrl;
		}

	/**
	 * Each edit gets its own EnterHandler, built from the panel's write action and the field
	 * itself.
	 */
	private static JTextField createRegEdit(int size, ActionListener listener)
		{
		JTextField ctrl = new JTextField(size);
		ctrl.addKeyListener(new EnterHandler(listener, ctrl));
		return ctrl;
		}

	/**
	 * The combo starts on blank entry 0, so nothing is written until the user picks an item.
	 */
	static RegComboBox createRegCombo(String[] data, KeyListener enter)
		{
		RegComboBox b = new RegComboBox(data);
		b.addKeyListener(enter);
		b.setSelectedIndex(0);
		return b;
		}

	private void writeReg(ConnectionThread.Register reg, int regValue, int lower, int upper)
		{
		writeReg(reg, regValue, lower, upper, false);
		}

	/**
	 * Values outside lower..upper are dropped silently. This is how blank combo entries, mapped to
	 * out-of-range values, are skipped.
	 */
	private void writeReg(ConnectionThread.Register reg, int regValue, int lower, int upper, boolean lastUpdate)
		{
		if((regValue < lower) || (regValue > upper)) return;
		connection.writeRegister(reg, regValue, lastUpdate);
		}

	private void writeRegFromTF(ConnectionThread.Register reg, JTextField ctrl, int multiplier, int lower, int upper, JTextField only)
		{
		writeRegFromTF(reg, ctrl, multiplier, lower, upper, only, false);
		}

	/**
	 * When only is set and is not ctrl, the call does nothing; this limits a write to one field.
	 */
	private void writeRegFromTF(ConnectionThread.Register reg, JTextField ctrl, int multiplier, int lower, int upper, JTextField only, boolean lastUpdate)
		{
		if((only != null) && (only != ctrl)) return;
		// an out-of-range value means "do not write"
		int regValue = lower - 1;
		if(reg.isHex())
			{
			// Hex registers parse the text in base 16. A parse failure leaves lower - 1, so
			// nothing is written, and the field text is kept.
			try {regValue = Integer.parseInt(ctrl.getText(), 16);}
			catch(Exception e)	{}
			}
			else
			{
			// The decimal path clears the field before checking the value, so rejected input also
			// disappears. The value is multiplied before rounding: multiplier 10 turns "1.5" into
			// 15.
			double doubleValue = Utils.StringToDouble(ctrl.getText());
			ctrl.setText("");
			if(Double.isNaN(doubleValue)) return;
			regValue = Utils.Round(doubleValue * multiplier);
			}
		// The same range check applies to both parse paths.
		if((regValue < lower) || (regValue > upper)) return;
		connection.writeRegister(reg, regValue, lastUpdate);
		}

	/**
	 * Right alignment makes updateRegisterText put the pending value first, as "new -> current".
	 */
	private static JTextField[] createRegViews(int n, int size)
		{
		JTextField[] res = new JTextField[n];
		for(int i = 0; i < n; i++)
			{
			res[i] = createRegView(size);
			res[i].setHorizontalAlignment(JTextField.RIGHT);
			}
		return res;
		}
	
	private static JTextField[] createRegEdits(int n, int size, ActionListener listener)
		{
		JTextField[] res = new JTextField[n];
		for(int i = 0; i < n; i++) res[i] = createRegEdit(size, listener);
		return res;
		}
	
	/**
	 * Empties each field in the array. The array and its fields must be non-null.
	 */
	void resetTF(JTextField[] controls)
		{
		for(int i = 0; i < controls.length; i++) controls[i].setText("");
		}

	/**
	 * Steps a number from src into tgt and clamps it to 0..0xFFFF.
	 */
	class IncAction implements ActionListener
		{
		final JTextField src, tgt;
		final int step;
		IncAction(JTextField src, JTextField tgt, int step)
			{
			this.src = src;
			this.tgt = tgt;
			this.step = step;
			}
		public void actionPerformed(ActionEvent e)
			{
			// A number already in the target takes priority. If the target gives a negative
			// result, the source is used instead.
			int value = Utils.StringToIntDef(tgt.getText(), -1);
			if(value < 0) value = Utils.StringToIntDef(src.getText(), -1);
			// Only positive values are stepped, so a zero or missing value leaves the target
			// unchanged. For example, 5 with step -10 gives -5, which is clamped to 0.
			if(value > 0)
				{
				value += step;
				if(value < 0) value = 0;
				if(value > 0xFFFF) value = 0xFFFF;
				tgt.setText(Integer.toString(value));
				}
			// Focus moves to the target even when nothing changed.
			tgt.requestFocusInWindow();
			}
		}

	/**
	 * Copies src text into tgt unchanged and focuses tgt, so the user can edit the copy directly.
	 */
	class CopyAction implements ActionListener
		{
		final JTextField src, tgt;
		CopyAction(JTextField src, JTextField tgt)
			{
			this.src = src;
			this.tgt = tgt;
			}
		public void actionPerformed(ActionEvent e)
			{
			tgt.setText(src.getText());
			tgt.requestFocusInWindow();
			}
		}
	}
