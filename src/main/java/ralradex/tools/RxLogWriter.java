/*
 * Static log sink. openLogFile swaps the shared writer under the class lock. Each write picks the
 * current writer through out() and then locks that writer, so lines from different threads do not
 * interleave. Until a file opens, or when opening fails, output goes to a standard-output writer.
 * Writers auto-flush, and each write flushes as well.
 */
package ralradex.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The client's log: time-stamped lines to the file opened with openLogFile, or to the standard
 * output while no file is open.
 */
public class RxLogWriter
{
	private static final PrintWriter	STDOUT	= new PrintWriter(System.out, true);
	private static PrintWriter			s_Writer;

	private RxLogWriter()
	{
	}

	/** Opens the log file, appending to it or starting it over; the previous file is closed. */
	public static synchronized void openLogFile(String fileName, boolean append)
	{
		try {
			// The new file opens before the old one closes, so a failed open keeps logging to the
			// previous target.
			PrintWriter writer = new PrintWriter(new FileWriter(fileName, append), true);
			if (s_Writer != null) {
				s_Writer.close();
			}
			s_Writer = writer;
		}
		catch (IOException e) {
			// Goes to whichever writer is still current, the old file or standard output.
			writeLogMsg("RxLogWriter: cannot open log file " + fileName, e);
		}
	}

	private static synchronized PrintWriter out()
	{
		return s_Writer != null ? s_Writer : STDOUT;
	}

	public static void writeLogMsg(String msg)
	{
		PrintWriter out = out();
		// Locking the writer rather than the class lets openLogFile run while a message is being
		// written.
		synchronized (out) {
			// A new SimpleDateFormat for each call, because that class is not thread-safe to
			// share.
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date()) + msg);
			out.flush();
		}
	}

	/** Writes the message, also to the standard output when echo is set and a file is open. */
	public static void writeLogMsg(String msg, boolean echo)
	{
		writeLogMsg(msg);
		// With no file the message has already gone to standard output, so echoing would print it
		// twice; the echo has no time stamp.
		if (echo && s_Writer != null) {
			System.out.println(msg);
		}
	}

	/** Writes the message with the exception and its stack trace. */
	public static void writeLogMsg(String msg, Throwable e)
	{
		writeLogMsg(msg + ": " + e);
		writeStackTrace(e);
	}

	public static void writeStackTrace(Throwable e)
	{
		PrintWriter out = out();
		synchronized (out) {
			e.printStackTrace(out);
			out.flush();
		}
	}

	/** Writes the stack of every live thread, e.g. after an unexpected error. */
	public static void writeAllStackTraces()
	{
		PrintWriter out = out();
		synchronized (out) {
			// getAllStackTraces is a snapshot, and threads come in no particular order.
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				out.println("Thread " + entry.getKey().getName() + ":");
				for (StackTraceElement element : entry.getValue()) {
					out.println("\tat " + element);
				}
			}
			out.flush();
		}
	}
}
