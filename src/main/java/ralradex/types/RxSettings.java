/*
 * Keeps the server-wide settings as strings in one static, synchronized table. setGS stores a
 * value; getGS, getGN and getGD read it as a string, int or double, with a fallback default.
 */
package ralradex.types;

import java.util.Hashtable;

/**
 * The global (server wide) settings by key, held as strings; the getters give the default for a
 * setting that is not set or not a number.
 */
public class RxSettings
{
	private static final Hashtable<Integer, String>	s_Settings	= new Hashtable<Integer, String>();

	private RxSettings()
	{
	}

	public static void setGS(int key, String value)
	{
		s_Settings.put(key, value);
	}

	public static String getGS(int key, String defaultValue)
	{
		String value = s_Settings.get(key);
		return value != null ? value : defaultValue;
	}

	public static int getGN(int key, int defaultValue)
	{
		try {
			// An unset setting reads as "", which fails to parse and so gives the default. " 42 "
			// gives 42 after trim.
			return Integer.parseInt(getGS(key, "").trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double getGD(int key, double defaultValue)
	{
		try {
			// Same fallback as getGN. A value such as "1.5" gives 1.5.
			return Double.parseDouble(getGS(key, "").trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
