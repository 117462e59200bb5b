/*
 * Starts the tool by building and showing MainFrame on the Swing event thread. It also keeps a
 * Properties store that is loaded from a file in the user's home directory and rewritten on each
 * save. frameInstance returns null until the queued task has run, which is why the tests poll for
 * it.
 */
package certa.netgate.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class Main
	{
	/**
	 * The tool's settings, kept in the user's home directory between starts.
	 */
	public static final Props props = new Props(new File(System.getProperty("user.home"), ".controller-tool.properties"));

	/**
	 * Assigned only on the event thread, by the task that main queues.
	 */
	private static MainFrame frame;

	public static void main(String[] args)
		{
		SwingUtilities.invokeLater(new Runnable()
			{public void run()
				{
				frame = new MainFrame();
				frame.setVisible(true);
				}
			});
		}

	/**
	 * The one main window.
	 */
	public static MainFrame frameInstance()
		{
		return frame;
		}

	public static class Props extends Properties
		{
		private static final long serialVersionUID = 1L;
		private final File file;

		Props(File file)
			{
			this.file = file;
			// A missing or unreadable file leaves the properties empty, so every getBool falls
			// back to its default.
			try(InputStream in = new FileInputStream(file)) {load(in);}
			catch(IOException e) {}
			}

		public boolean getBool(String key, boolean def)
			{
			String value = getProperty(key);
			// Boolean.parseBoolean is true only for "true" in any case, so any other stored text
			// reads as false rather than def.
			return value == null ? def : Boolean.parseBoolean(value);
			}

		public void saveBool(String key, boolean value)
			{
			setProperty(key, Boolean.toString(value));
			// Each save rewrites the whole file. A failed write is ignored, which leaves the value
			// only in memory.
			try(OutputStream out = new FileOutputStream(file)) {store(out, null);}
			catch(IOException e) {}
			}
		}
	}
