/*
 * Holds a poll's report: the source, the poll's own change code and the list, all fixed when the
 * event is built.
 */
package vallanix.diagnostics;

import java.util.LinkedList;

/** A change a poll found: what changed (a poll's own codes) and the list it now holds. */
public class PollEvent {
	private final Poll m_Source;
	private final int m_What;
	/**
	 * Stored as given, without a copy; DiagnosticsPoll, for example, passes its current m_Devices.
	 */
	private final LinkedList m_List;

	public PollEvent(Poll source, int what, LinkedList list) {
		m_Source = source;
		m_What = what;
		m_List = list;
	}

	public Poll getSource() { return m_Source; }
	public int getWhat() { return m_What; }
	public LinkedList getList() { return m_List; }
}
