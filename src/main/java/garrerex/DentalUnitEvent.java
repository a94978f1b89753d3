/*
 * Record of one unit event; listeners tell a change from a full refresh by isUpdateEvent.
 */
package garrerex;

import obrera.tools.TimeTools;

/**
 * An event of a dental unit: what happened (event code), its value, and whether it is part of a
 * full update (postUpdateEvents) rather than a change. Stamped with the time it was created.
 */
public class DentalUnitEvent {
	private DentalUnit m_source;
	private int m_what;
	private int m_value;
	private boolean m_all;
	/**
	 * Read from the clock by the field initializers, so the stamps mark when the event object was
	 * built, not when a listener receives it.
	 */
	private int m_date = TimeTools.getDateInt();
	private int m_time = TimeTools.getTimeInt();

	public DentalUnitEvent(DentalUnit source, int what, int value, boolean all) {
		m_source = source;
		m_what = what;
		m_value = value;
		m_all = all;
	}

	/** May be null for events not from a unit (serial camera). */
	public DentalUnit getSource() {
		return m_source;
	}

	public int getWhat() {
		return m_what;
	}

	public int getValue() {
		return m_value;
	}

	public boolean isUpdateEvent() {
		return m_all;
	}

	/** YYYYMMDD */
	public int getWhenDate() {
		return m_date;
	}

	/** HHMMSSmmm */
	public int getWhenTime() {
		return m_time;
	}
}
