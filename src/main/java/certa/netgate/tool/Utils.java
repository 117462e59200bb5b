package certa.netgate.tool;

import java.util.Locale;

public class Utils
	{
	/**
	 * value with fract decimals and "." as the decimal mark.
	 */
	public static String FormatDouble(double value, int fract)
		{
		return String.format(Locale.ROOT, "%." + fract + "f", value);
		}

	/**
	 * def when the text is not an integer ("-", "" or null).
	 */
	public static int StringToIntDef(String text, int def)
		{
		try {return Integer.parseInt(text.trim());}
		catch(Exception e) {return def;}
		}

	/**
	 * NaN when the text is empty or not a number. Both "," and "." are taken as the decimal mark.
	 */
	public static double StringToDouble(String text)
		{
		String s = text == null ? "" : text.trim().replace(',', '.');
		if(!s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) return Double.NaN;
		return Double.parseDouble(s);
		}

	/**
	 * Rounds half up: 23.5 -> 24, -2.5 -> -2.
	 */
	public static int Round(double value)
		{
		return (int)Math.floor(value + 0.5);
		}
	}
