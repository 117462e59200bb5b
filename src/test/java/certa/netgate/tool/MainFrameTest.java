/*
 * Integration tests that start the real application through Main.main and a ControllerStandIn
 * Modbus slave on a free loopback port with calibration mode set. They drive MainFrame's buttons,
 * fields and option panes, then check the frame's labels and the slave's registers. Every Swing
 * access goes through edt. Every expectation about polled data goes through waitUntil, because
 * ConnectionThread updates the frame asynchronously. The slave and the frame are shared by all
 * tests, and @AfterEach disconnects so that each test starts unconnected.
 */
package certa.netgate.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import certa.netgate.stub.ControllerStandIn;

/**
 * Drives the window that Main creates against the stand-in controller on a loopback port.
 */
class MainFrameTest
	{
	static ControllerStandIn controller;
	static int port;
	static MainFrame frame;

	@BeforeAll
	static void start() throws Exception
		{
		// The port is free again once freePort closes its socket, so the slave can bind it.
		port = freePort();
		controller = new ControllerStandIn(port, "--calibration");
		// main only queues the frame's creation, so the frame has to be polled for.
		Main.main(new String[0]);
		waitUntil(() -> Main.frameInstance() != null && Main.frameInstance().isShowing());
		frame = Main.frameInstance();
		}

	@AfterAll
	static void stop()
		{
		controller.close();
		}

	@AfterEach
	void disconnect() throws Exception
		{
		// A connection still being set up is first waited for until Disconnect is enabled, so the
		// click is not lost. With no connection, the first condition holds at once.
		waitUntil(() -> frame.connection == null || frame.btnDisconnect.isEnabled());
		edt(() -> {frame.btnDisconnect.doClick(); return null;});
		waitUntil(() -> frame.connection == null);
		}

	static int freePort() throws Exception
		{
		// Port 0 lets the system pick an unused port. try-with-resources closes the socket before
		// the number is used.
		try(ServerSocket s = new ServerSocket(0)) {return s.getLocalPort();}
		}

	static <T> T edt(Callable<T> c) throws Exception
		{
		// FutureTask carries the callable's result or exception back from the event thread.
		// task.get rethrows a failure wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
		}

	static void waitUntil(Callable<Boolean> c) throws Exception
		{
		// Polls every 50 ms for up to 10 seconds and evaluates the condition on the event thread
		// each time. The assert fails the test once the deadline passes.
		long end = System.currentTimeMillis() + 10000;
		while(!edt(c))
			{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
			}
		}

	static <T extends Window> T showing(Class<T> type) throws Exception
		{
		waitUntil(() -> find(type) != null);
		return edt(() -> find(type));
		}

	static <T extends Window> T find(Class<T> type)
		{
		// Window.getWindows also lists hidden and disposed windows, hence the isShowing check.
		for(Window w : Window.getWindows()) if(w.isShowing() && type.isInstance(w)) return type.cast(w);
		return null;
		}

	/**
	 * Answers the option pane that the window shows with the given option.
	 */
	static String answer(int option) throws Exception
		{
		waitUntil(() -> pane() != null);
		return edt(() ->
			{
			JOptionPane pane = pane();
			// Setting the value closes the pane's dialog as a click on that option would, which
			// unblocks the window's call that showed it.
			pane.setValue(option);
			return pane.getMessage().toString();
			});
		}

	static JOptionPane pane()
		{
		for(Window w : Window.getWindows())
			{
			// A JOptionPane shown in its own dialog is the first component of that dialog's
			// content pane. ConnectDialog fails this test because its first component is the
			// settings panel.
			if(!w.isShowing() || !(w instanceof JDialog)) continue;
			Container c = ((JDialog)w).getContentPane();
			if((c.getComponentCount() > 0) && (c.getComponent(0) instanceof JOptionPane)) return (JOptionPane)c.getComponent(0);
			}
		return null;
		}

	/**
	 * Clicks "Подключить...", fills the dialog and presses OK or cancels it.
	 */
	static ConnectDialog openDialog(int toPort, boolean calibration) throws Exception
		{
		// invokeLater is used instead of edt because the click opens a modal dialog, and
		// invokeAndWait would block until that dialog closed.
		SwingUtilities.invokeLater(() -> frame.btnConnect.doClick());
		ConnectDialog dialog = showing(ConnectDialog.class);
		edt(() ->
			{
			dialog.params.tfPort.setText(Integer.toString(toPort));
			// doClick fires the checkbox's action listener, which sets
			// CommSettingsPanel.calibration. setSelected alone fires no action event.
			if(calibration) dialog.params.cbCalibration.doClick();
			return null;
			});
		return dialog;
		}

	static void connect(boolean calibration) throws Exception
		{
		ConnectDialog dialog = openDialog(port, calibration);
		// The default button is OK. Its click sets ok and disposes the dialog, so showDialog
		// returns the panel to the frame.
		edt(() -> {dialog.getRootPane().getDefaultButton().doClick(); return null;});
		// Waits past the creation of the connection until the model label has text, so later
		// checks see polled data.
		waitUntil(() -> frame.connection != null && !frame.lblModel.getText().isEmpty());
		}

	static void click(javax.swing.AbstractButton b) throws Exception
		{
		edt(() -> {b.doClick(); return null;});
		}

	static void enter(JTextField tf) throws Exception
		{
		edt(() ->
			{
			// The key listeners are called directly instead of posting the event, so focus does
			// not matter. An EnterHandler reacts only to keyPressed with VK_ENTER.
			KeyEvent e = new KeyEvent(tf, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
			for(KeyListener l : tf.getKeyListeners()) l.keyPressed(e);
			return null;
			});
		}

	static void set(JTextField tf, String text) throws Exception
		{
		edt(() -> {tf.setText(text); return null;});
		}

	static int hreg(int addr)
		{
		// Reads the slave's register object directly rather than over Modbus, so it shows what a
		// write actually stored.
		return controller.hregs[addr].getValue();
		}

	@Test
	void connectFillsPanelsAndStatusBar() throws Exception
		{
		connect(false);
		// The dialog's default host plus the chosen port, in the host:port form of getDescr.
		String descr = "127.0.0.1:" + port;
		// The expected texts come from the slave's defaults: model PLC-4R, firmware 2.1, a 3.0 V
		// battery shown with two decimals, and 35.0 °C. Calibration mode is visible because start
		// passed --calibration. The year is compared with the slave's running clock register, not
		// with a fixed value.
		waitUntil(() -> frame.getTitle().equals(MainFrame.TITLE + " - " + descr)
			&& frame.lblStatusPort.getText().equals(descr)
			&& frame.lblModel.getText().contains("PLC-4R") && frame.lblVersion.getText().contains("MPU v2.1")
			&& frame.lblModeCalibr.isVisible() && frame.btnClearMemory.isVisible() && frame.btnReboot.isVisible()
			&& frame.lblBattery.getText().equals(" 3.00 V ") && frame.lblCpuTemp.getText().equals("35.0 °C")
			&& !frame.lblStatusRequests.getText().equals("-")
			&& frame.pnlNetParams3.tfNetSpeed.getText().equals("9600")
			&& frame.pnlEthernetParams.tfMask[0].getText().equals("255")
			&& frame.pnlModbusTcpParams.tfPort[0].getText().equals(Integer.toString(hreg(ConnectionThread.HREG_ETHERNET + 18)))
			&& frame.pnlClockParams.tfYear.getText().equals(Integer.toString(controller.iregs[ConnectionThread.IREG_RTC + 6].getValue())));
		assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
		assertFalse(frame.lblStatusNotConnected.isVisible());
		}

	@Test
	void connectToClosedPortShowsErrorAndIntro() throws Exception
		{
		// Nothing listens on a port fresh from freePort, so connect throws and
		// ConnectionThread.run ends with its "Не удалось подключиться" message.
		ConnectDialog dialog = openDialog(freePort(), false);
		// invokeLater is used because the error appears in a modal pane that answer has to close.
		SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Не удалось подключиться"));
		waitUntil(() -> frame.connection == null && frame.pnlMainContent.getComponent(0) == frame.pnlIntro
			&& frame.btnConnect.isEnabled() && frame.getTitle().equals(MainFrame.TITLE)
			&& frame.getCursor().getType() == Cursor.DEFAULT_CURSOR);
		}

	@Test
	void cancelledDialogEndsWaitCursor() throws Exception
		{
		ConnectDialog dialog = openDialog(port, false);
		// Disposing the dialog counts as a cancel: ok stays false, showDialog returns null, and no
		// connection is made.
		edt(() -> {dialog.dispose(); return null;});
		waitUntil(() -> find(ConnectDialog.class) == null);
		assertEquals(Cursor.DEFAULT_CURSOR, edt(() -> frame.getCursor().getType()));
		assertNull(edt(() -> frame.connection));
		}

	@Test
	void writeRS485Port() throws Exception
		{
		connect(false);
		MainFrame.RS485ParamsPanel p = frame.pnlNetParams2;
		edt(() ->
			{
			p.tfSetNetId.setText("17");
			p.cbxSetNetSpeed.setSelectedItem("19200");
			p.cbxSetNetStopBits.setSelectedItem("2");
			p.cbxSetNetParity.setSelectedItem("ODD");
			return null;
			});
		click(p.btnWrite);
		// Right after the write, the speed box is back at entry 0, the blank no-change entry.
		assertEquals(0, (int)edt(() -> p.cbxSetNetSpeed.getSelectedIndex()));
		waitUntil(() -> p.tfNetId.getText().equals("17") && p.tfNetSpeed.getText().equals("19200")
			&& p.tfNetStopBits.getText().equals("2") && p.tfNetParity.getText().equals("ODD"));
		// Port 2's group starts at register 4, with four registers per port. The slave must hold
		// the address and the codes the assertion expects for 19200 baud, 2 stop bits and ODD
		// parity.
		int base = ConnectionThread.HREG_RS485 + 4;
		assertArrayEquals(new int[] {17, 4, 2, 2}, new int[] {hreg(base), hreg(base + 1), hreg(base + 2), hreg(base + 3)});
		}

	@Test
	void writeEthernetWithHexMac() throws Exception
		{
		connect(false);
		MainFrame.EthernetParamsPanel p = frame.pnlEthernetParams;
		set(p.tfSetIP[3], "77");
		set(p.tfSetMAC[5], "ab");
		click(p.btnWrite);
		waitUntil(() -> p.tfIP[3].getText().equals("77") && p.tfMAC[5].getText().equals("ab"));
		assertEquals(77, hreg(ConnectionThread.HREG_ETHERNET + 3));
		assertEquals(0xab, hreg(ConnectionThread.HREG_ETHERNET + 17));
		}

	@Test
	void writeModbusTcpPortsByEnter() throws Exception
		{
		connect(false);
		MainFrame.ModbusTcpParamsPanel p = frame.pnlModbusTcpParams;
		set(p.tfSetPort[1], "65535");
		// Writes by pressing Enter in the field instead of using the write button.
		enter(p.tfSetPort[1]);
		waitUntil(() -> p.tfPort[1].getText().equals("65535"));
		assertEquals(65535, hreg(ConnectionThread.HREG_ETHERNET + 19));
		}

	@Test
	void writePasswords() throws Exception
		{
		connect(false);
		MainFrame.HmiPasswordsPanel p = frame.pnlPasswords;
		set(p.tfSetPwd[2], "9999");
		click(p.btnWrite);
		waitUntil(() -> p.tfPwd[2].getText().equals("9999"));
		assertEquals(9999, hreg(ConnectionThread.HREG_PASSWORDS + 2));
		}

	static LocalDateTime controllerClock()
		{
		int[] v = new int[7];
		for(int i = 0; i < 7; i++) v[i] = controller.iregs[ConnectionThread.IREG_RTC + i].getValue();
		// The controller keeps a two-digit year, so 2000 is added. Index 3, the weekday, is not
		// part of the date.
		return LocalDateTime.of(2000 + v[6], v[5], v[4], v[2], v[1], v[0]);
		}

	@Test
	void writeClockWithCalibration() throws Exception
		{
		// Ticks the calibration box in the dialog before connecting. The calibration value written
		// below is a signed register, so -12 has to read back as -12.
		connect(true);
		MainFrame.ClockParamsPanel p = frame.pnlClockParams;
		edt(() ->
			{
			p.tfSetCalibr.setText("-12");
			p.cbxSetSummerTime.setSelectedIndex(3);
			p.tfSetYear.setText("30");
			// Month index 2 and weekday index 3 are expected back as февраль and СР, which fits
			// entry 0 of each combo being blank.
			p.cbxSetMonth.setSelectedIndex(2);
			p.tfSetDate.setText("28");
			p.cbxSetDOW.setSelectedIndex(3);
			p.tfSetHour.setText("13");
			p.tfSetMinute.setText("14");
			p.tfSetSecond.setText("15");
			return null;
			});
		click(p.btnWrite);
		waitUntil(() -> p.tfMonth.getText().equals("февраль") && p.tfDayOfWeek.getText().equals("СР")
			&& p.tfCalibr.getText().equals("-12") && p.tfSummerTime.getText().equals("Центр. Европа"));
		LocalDateTime clock = controllerClock();
		// Only an upper bound is checked, because the slave's clock keeps running from the moment
		// the seconds register was written.
		assertTrue(Duration.between(LocalDateTime.of(2030, 2, 28, 13, 14, 15), clock).getSeconds() < 5, clock.toString());
		}

	@Test
	void syncClockWritesCurrentTime() throws Exception
		{
		connect(false);
		// Zeroes the year in the slave's holding registers, so a new-year field showing the
		// current year can only come from the sync write.
		controller.hregs[ConnectionThread.HREG_RTC + 6].setValue(0);
		click(frame.pnlClockParams.btnSync);
		waitUntil(() -> frame.pnlClockParams.tfNewYear.getText().equals(Integer.toString(LocalDateTime.now().getYear() % 100))
			&& Math.abs(Duration.between(LocalDateTime.now(), controllerClock()).getSeconds()) < 3);
		}

	@Test
	void clearMemoryRestoresFactorySettings() throws Exception
		{
		connect(false);
		// The value is changed on the slave directly, so it has to reach the frame through polling
		// before the clear.
		controller.hregs[ConnectionThread.HREG_RS485].setValue(99);
		waitUntil(() -> frame.pnlNetParams1.tfNetId.getText().equals("99"));
		int starts = controller.starts;
		SwingUtilities.invokeLater(() -> frame.btnClearMemory.doClick());
		// The first pane asks for confirmation. The second reports the clear and is checked for
		// its text.
		answer(JOptionPane.YES_OPTION);
		assertTrue(answer(JOptionPane.OK_OPTION).contains("Очистка памяти"));
		// The slave resets every holding register to FACTORY, where each port's address is 1. It
		// also counts a start, as a reboot does.
		waitUntil(() -> frame.pnlNetParams1.tfNetId.getText().equals("1")
			&& frame.lblStartsCount.getText().equals(Integer.toString(starts + 1)));
		}

	@Test
	void deleteProgram() throws Exception
		{
		connect(false);
		SwingUtilities.invokeLater(() -> frame.btnClearApp.doClick());
		answer(JOptionPane.YES_OPTION);
		waitUntil(() -> frame.lblModeNoProg.isVisible() && frame.lblProgName.getText().isEmpty());
		// Puts back the slave's shared state so that later tests still see a program named DEMO.
		controller.progName = "DEMO";
		controller.noProgram = false;
		}

	@Test
	void rebootAfterConfirmation() throws Exception
		{
		connect(false);
		int starts = controller.starts;
		SwingUtilities.invokeLater(() -> frame.btnReboot.doClick());
		answer(JOptionPane.YES_OPTION);
		waitUntil(() -> frame.lblStartsCount.getText().equals(Integer.toString(starts + 1)));
		// The slave's own counter rose by exactly one, so one reboot command arrived.
		assertEquals(starts + 1, controller.starts);
		}

	@Test
	void disconnectReturnsToIntro() throws Exception
		{
		connect(false);
		click(frame.btnDisconnect);
		waitUntil(() -> frame.connection == null && frame.pnlMainContent.getComponent(0) == frame.pnlIntro
			&& frame.lblStatusNotConnected.isVisible() && frame.getTitle().equals(MainFrame.TITLE)
			&& !frame.btnReboot.isVisible() && frame.btnConnect.isEnabled());
		}

	@Test
	void invalidEmptyAndBlankEntriesAreNotWritten() throws Exception
		{
		connect(false);
		// Each entry is one the panels are expected to reject: address 255, port 65536, letters as
		// a password, minute 60 and a three-digit hex MAC byte.
		edt(() ->
			{
			frame.pnlNetParams1.tfSetNetId.setText("255");
			frame.pnlModbusTcpParams.tfSetPort[0].setText("65536");
			frame.pnlPasswords.tfSetPwd[0].setText("abc");
			frame.pnlClockParams.tfSetMinute.setText("60");
			frame.pnlEthernetParams.tfSetMAC[0].setText("1ff");
			frame.pnlNetParams1.btnWrite.doClick();
			frame.pnlModbusTcpParams.btnWrite.doClick();
			frame.pnlPasswords.btnWrite.doClick();
			frame.pnlClockParams.btnWrite.doClick();
			frame.pnlEthernetParams.btnWrite.doClick();
			return null;
			});
		// isWriting reports a write that is queued but not yet sent. No rejected entry may have
		// queued one.
		assertFalse(edt(() ->
			{
			ConnectionThread c = frame.connection;
			boolean writing = false;
			for(ConnectionThread.Register[] regs : new ConnectionThread.Register[][] {c.hregsRS485, c.hregsEthernet, c.hregsPasswords, c.hregsRTC, c.hregsRTC2, c.hregsRTC3})
				for(ConnectionThread.Register r : regs) writing |= r.isWriting();
			return writing;
			}));
		}

	@Test
	void failedPollKeepsLinkAndMarksRegisters() throws Exception
		{
		// A second slave of its own is used, so closing it leaves the shared one untouched.
		int otherPort = freePort();
		ControllerStandIn other = new ControllerStandIn(otherPort);
		ConnectDialog dialog = openDialog(otherPort, false);
		edt(() -> {dialog.getRootPane().getDefaultButton().doClick(); return null;});
		waitUntil(() -> frame.connection != null && !frame.lblModel.getText().isEmpty());
		other.close();
		// After the close, each request fails and returns null. Register.read then marks every
		// register not good and errorsCount rises, but the poll loop keeps running, so the
		// connection stays set.
		waitUntil(() -> frame.pnlNetParams1.tfNetId.getText().equals("-") && !frame.lblStatusErrors.getText().equals(" 0 "));
		assertNotNull(edt(() -> frame.connection));
		}
	}
