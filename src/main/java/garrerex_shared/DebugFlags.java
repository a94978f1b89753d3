/*
 * Each switch is read from its system property on every call, so setting the property at run time
 * takes effect; getBoolean is true only for the text true, in any letter case.
 */
package garrerex_shared;

/**
 * Debug switches of the unit library, read from system properties:
 * garrerex.showexceptions, garrerex.traceall and garrerex.logfile.
 */
public class DebugFlags {

	public static boolean showException() {
		return Boolean.getBoolean("garrerex.showexceptions");
	}

	/** Trace every message; also makes lookups of unknown parameters fail loudly. */
	public static boolean traceAll() {
		return Boolean.getBoolean("garrerex.traceall");
	}

	/** Null: log to standard output. */
	public static String getLogFileName() {
		return System.getProperty("garrerex.logfile");
	}
}
