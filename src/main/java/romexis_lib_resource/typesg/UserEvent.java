/*
 * Holds one user event row: who did it, the event type, the date and time as separate ints, the
 * workstation and the patient. The event parameter can only be set here; the class has no getter
 * for it.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the user event log (e.g. 1 log-in, 4 and 5 patient access, 6 user locked).
 */
public class UserEvent implements Serializable {
	private int m_UserID;
	private int m_EventType;
	/**
	 * Date and time are kept apart as ints, and nothing here checks that they agree.
	 */
	private int m_EventDate;
	private int m_EventTime;
	private int m_ClientWsID;
	private int m_PatientID;
	private String m_EventParam;

	public int getUserID() { return m_UserID; }
	public void setUserID(int v) { m_UserID = v; }
	public int getEventType() { return m_EventType; }
	public void setEventType(int v) { m_EventType = v; }
	public int getEventDate() { return m_EventDate; }
	public void setEventDate(int v) { m_EventDate = v; }
	public int getEventTime() { return m_EventTime; }
	public void setEventTime(int v) { m_EventTime = v; }
	public int getClientWsID() { return m_ClientWsID; }
	public void setClientWsID(int v) { m_ClientWsID = v; }
	public int getPatientID() { return m_PatientID; }
	public void setPatientID(int v) { m_PatientID = v; }
	public void setEventParam(String v) { m_EventParam = v; }
}
