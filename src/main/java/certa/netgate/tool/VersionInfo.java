package certa.netgate.tool;

/**
 * Version of the tool, shown in the window title.
 */
public class VersionInfo
	{
	public static final String fullString = "1.0";
	}
