package certa.netgate.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Connection settings: the controller's host and Modbus TCP port, and the calibration mode.
 */
public class CommSettingsPanel extends JPanel
	{
	private static final long serialVersionUID = 1L;

	public boolean calibration;

	JTextField tfHost = new JTextField("127.0.0.1", 15);
	JTextField tfPort = new JTextField("502", 6);
	JCheckBox cbCalibration = new JCheckBox("Калибровка");

	public CommSettingsPanel()
		{
		super(new MigLayout("", "", ""));
		add(new JLabel("Адрес контроллера:"), "al right");
		add(tfHost, "wrap");
		add(new JLabel("Порт MODBUS TCP:"), "al right");
		add(tfPort, "wrap");
		add(cbCalibration, "skip 1");
		cbCalibration.addActionListener(new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				calibration = cbCalibration.isSelected();
				}
			});
		}

	public String getHost()
		{
		return tfHost.getText().trim();
		}

	/**
	 * -1 when the port field is not a number; connecting then fails with an error.
	 */
	public int getPort()
		{
		return Utils.StringToIntDef(tfPort.getText(), -1);
		}

	/**
	 * Describes the connection for the title and the status bar, e.g. "127.0.0.1:5020".
	 */
	public String getDescr()
		{
		return getHost() + ":" + tfPort.getText().trim();
		}
	}
