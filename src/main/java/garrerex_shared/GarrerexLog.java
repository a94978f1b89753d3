/*
 * Process-wide logger: every method synchronizes on the class, so lines from different threads do
 * not interleave, and all output goes through one shared stream that openLog can replace.
 */
package garrerex_shared;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Log of the unit library: time-stamped lines to the file given to openLog (appended), or to
 * standard output until one is opened.
 */
public class GarrerexLog {
	private static PrintStream m_out = System.out;

	public static synchronized void openLog(String fileName) {
		// A null name keeps the current stream.
		if (fileName == null)
			return;
		try {
			// Appends to the file and flushes on every println, so lines reach the file at once;
			// on failure the old stream stays in place and receives the error.
			m_out = new PrintStream(new FileOutputStream(fileName, true), true, "UTF-8");
		} catch (IOException e) {
			writeLogMsg("GarrerexLog: cannot open log file " + fileName, e);
		}
	}

	public static synchronized void writeLogMsg(String msg) {
		m_out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + msg);
	}

	public static synchronized void writeLogMsg(String msg, Throwable t) {
		writeLogMsg(msg + " " + t);
		writeStackTrace(t);
	}

	public static synchronized void writeStackTrace(Throwable t) {
		t.printStackTrace(m_out);
	}

	/** Stack traces of all live threads. */
	public static synchronized void writeAllStackTraces() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			m_out.println("Thread " + e.getKey().getName() + ":");
			for (StackTraceElement el : e.getValue())
				m_out.println("\tat " + el);
		}
	}
}
