package certa.netgate.tool;

import javax.swing.JComboBox;

/**
 * Combo box of a write row; entry 0 is the blank "no change" entry.
 */
public class RegComboBox extends JComboBox<String>
	{
	private static final long serialVersionUID = 1L;

	public RegComboBox(String[] data)
		{
		super(data);
		}
	}
