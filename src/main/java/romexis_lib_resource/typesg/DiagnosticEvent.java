/*
 * Plain log row holding the device, event type, diagnostic code, date, time and person of one
 * event. Setters store values without any check or dirty flag.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of a dental unit's diagnostic event log (type 8 condition asserted, 9 negated).
 */
public class DiagnosticEvent implements Serializable {
	private int m_EventID;
	private int m_DeviceID;
	private int m_EventType;
	private int m_DiagnosticCode;
	/**
	 * Date and time are kept as separate ints with no range check, so sorting or pairing events
	 * must use both.
	 */
	private int m_EventDate;
	private int m_EventTime;
	private int m_PersonID;

	public int getEventID() { return m_EventID; }
	public void setEventID(int v) { m_EventID = v; }
	public int getDeviceID() { return m_DeviceID; }
	public void setDeviceID(int v) { m_DeviceID = v; }
	public int getEventType() { return m_EventType; }
	public void setEventType(int v) { m_EventType = v; }
	public int getDiagnosticCode() { return m_DiagnosticCode; }
	public void setDiagnosticCode(int v) { m_DiagnosticCode = v; }
	public int getEventDate() { return m_EventDate; }
	public void setEventDate(int v) { m_EventDate = v; }
	public int getEventTime() { return m_EventTime; }
	public void setEventTime(int v) { m_EventTime = v; }
	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int v) { m_PersonID = v; }
}
