package certa.netgate.tool;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The card shown while the tool is not connected.
 */
public class IntroPanel extends JPanel
	{
	private static final long serialVersionUID = 1L;

	public IntroPanel()
		{
		add(new JLabel("Нажмите «Подключить...», чтобы подключиться к контроллеру."));
		}
	}
