/*
 * Small static helpers for strings: wrapping a label in html, removing tags, and equality,
 * ordering and int parsing that tolerate null. The class holds no state and cannot be
 * instantiated.
 */
package ralradex.tools;

/**
 * String helpers.
 */
public class StrTools
{
	private StrTools()
	{
	}

	/** The text as html in the small font, for compact labels. */
	public static String getSmallString(String text)
	{
		return "<html><small>" + text + "</small></html>";
	}

	/** The text without its html tags, e.g. "<b>Pan</b> 1" gives "Pan 1". */
	public static String stripTags(String text)
	{
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	/** Equality where two nulls are equal. */
	public static boolean safeEquals(String s1, String s2)
	{
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/** compareTo where null sorts before any string. */
	public static int safeCompare(String s1, String s2)
	{
		if (s1 == null || s2 == null) {
			// Only reached when at least one side is null. A null side counts as 0 and a string as
			// 1, so (null, "a") gives -1, ("a", null) gives 1, and two nulls give 0.
			return (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);
		}
		return s1.compareTo(s2);
	}

	/** The number in the text, or the default when it is no int. */
	public static int parseInt(String text, int defaultValue)
	{
		try {
			// A null text fails with NullPointerException and a non-number with
			// NumberFormatException. Both are RuntimeExceptions, so both give the default.
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
