/*
 * Shows a modal dialog owned by the main window that holds a CommSettingsPanel with OK and cancel
 * buttons. showDialog blocks inside setVisible until one of the buttons or the window frame closes
 * the dialog. It then returns the panel only if OK set the ok flag.
 */
package certa.netgate.tool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog over the main window that asks for the connection settings.
 */
public class ConnectDialog extends JDialog
	{
	private static final long serialVersionUID = 1L;

	final CommSettingsPanel params = new CommSettingsPanel();
	private boolean ok;

	private ConnectDialog()
		{
		super(Main.frameInstance(), "Подключение", true);
		JButton btnOk = MainFrame.createButton("OK", new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				ok = true;
				dispose();
				}
			});
		JPanel buttons = new JPanel();
		buttons.add(btnOk);
		buttons.add(MainFrame.createButton("Отмена", new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{
				dispose();
				}
			}));
		add(params, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Enter in either field presses OK; the tests also reach OK through getDefaultButton.
		getRootPane().setDefaultButton(btnOk);
		pack();
		setLocationRelativeTo(getOwner());
		}

	/**
	 * Returns the settings on OK, null on cancel or close.
	 */
	public static CommSettingsPanel showDialog()
		{
		ConnectDialog dialog = new ConnectDialog();
		// The dialog is modal, so this call returns only after dispose or a window close.
		dialog.setVisible(true);
		// Closing through Отмена or the window frame leaves ok false, so the caller gets null.
		return dialog.ok ? dialog.params : null;
		}
	}
