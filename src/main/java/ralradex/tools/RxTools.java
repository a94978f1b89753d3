/*
 * Platform checks read system properties and find the local address.
 */
package ralradex.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Platform helpers.
 */
public class RxTools
{
	private RxTools()
	{
	}

	private static String osName()
	{
		// The empty default makes a missing property yield false from the checks rather than a
		// NullPointerException.
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isMacOS()
	{
		return osName().startsWith("mac");
	}

	public static boolean isWindowsOS()
	{
		return osName().startsWith("windows");
	}

	/** A 64-bit Java on Windows. */
	public static boolean is64bitWindowsProcess()
	{
		// os.arch describes the running JVM, so a 32-bit Java on 64-bit Windows gives false;
		// "amd64" contains "64" and gives true.
		return isWindowsOS() && System.getProperty("os.arch", "").contains("64");
	}

	/** The IP address of this computer, null when it cannot be found. */
	public static String getClientIP()
	{
		try {
			// Resolves the local host name, so the result can be a loopback address when the name
			// maps to one.
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			RxLogWriter.writeLogMsg("RxTools: getClientIP", e);
			return null;
		}
	}
}
