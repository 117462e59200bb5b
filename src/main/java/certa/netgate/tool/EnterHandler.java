package certa.netgate.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Enter in an edit field or combo box runs the panel's write. The event's source is the edit
 * field when one is given, else the component that got the key.
 */
public class EnterHandler extends KeyAdapter
	{
	private final ActionListener listener;
	private final JTextField ctrl;

	public EnterHandler(ActionListener listener, JTextField ctrl)
		{
		this.listener = listener;
		this.ctrl = ctrl;
		}

	public void keyPressed(KeyEvent e)
		{
		if(e.getKeyCode() != KeyEvent.VK_ENTER) return;
		listener.actionPerformed(new ActionEvent(ctrl != null ? ctrl : e.getSource(), ActionEvent.ACTION_PERFORMED, "enter"));
		}
	}
