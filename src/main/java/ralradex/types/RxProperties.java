/*
 * Reads the client's start-up switches from Java system properties, under the key constants
 * defined here.
 */
package ralradex.types;

/**
 * Start-up properties of the client, given as Java system properties (-Dkey=value).
 */
public class RxProperties
{
	/** true when the client runs as the stand-alone viewer. */
	public static final String	KEY_B_IS_VIEWER	= "rx.is_viewer";
	/** Number of the monitor to use. */
	public static final String	KEY_N_MONITOR	= "rx.monitor";

	private RxProperties()
	{
	}

	public static Boolean getBoolProperty(String key)
	{
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case; anything else gives false.
		return Boolean.valueOf(Boolean.getBoolean(key));
	}

	/** The int property, 0 when not set. */
	public static int getIntProperty(String key)
	{
		// An unset property, or one that is not a decimal int, gives 0.
		return Integer.getInteger(key, 0);
	}
}
