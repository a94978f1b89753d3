package vallanix.diagnostics;

import garrerex.GARREREX;

import vallanix.res.DiagResource;

import ralradex.tools.RxTimeTools;

import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DiagnosticEvent;

/**
 * Single diagnostic item / event
 *
 */
public class DiagnosticItem {
	
	/** Asserted dental unit diagnostics event */
	protected DiagnosticEvent m_DiagnosticEvent;
	/** Removed diagnostics event */
	protected DiagnosticEvent m_OffEvent;
	/** Dental unit device of the event */
	protected Device m_DentalUnit;
	/** Dental unit name */
	protected String m_DeviceName = null;
	/** Dental unit IP address */
	protected String m_IpAddress = null;
	/** Dental unit subtype */
	protected int m_DeviceSubType = 0;
	/** Event id */
	protected String m_EventID = null;
	/** Dental unit id */
	protected String m_UnitID = null;
	/** Asserted event type human readable string */
	protected String m_EventType = null;
	/** Event (assert) date human readable string */
	protected String m_EventDate = null;
	/** Event (assert) time human readable string */
	protected String m_EventTime = null;
	/** Diagnostic code string */
	protected String m_DiagnosticCode = null;
	/** Person id */
	protected String m_PersonID = null;
	/** Diagnostic code human readable string  */
	protected String m_DiagnosticText = null;
	/** User name on this diagnostic item */
	protected String m_UserName = null;
	
	/**
	 * Constructor
	 * @param event
	 * @param unit
	 * @param userName
	 */
	public DiagnosticItem(DiagnosticEvent event, Device unit, String userName) {
		m_DiagnosticEvent = event;
		m_DentalUnit = unit;
		m_UserName = userName;
	}
	
	/**
	 * DiagnosticItem equals method
	 * @param otherItem DiagnosticItem to compare with
	 * @return true if items are same, and there is no need to add this DiagnosticItem to diagnostics list
	 */
	public boolean equals(DiagnosticItem otherItem) {
		// This overloads rather than overrides Object.equals, so collections that call
		// equals(Object) do not use it. A null argument throws NullPointerException.
		if (this == otherItem) {
			return true;
		}
		// Compares the cached string forms. Items whose event is null all give "" here.
		if (otherItem.getUnitID().equals(getUnitID())
			&& otherItem.getEventID().equals(getEventID())
			&& otherItem.getDiagnosticCode().equals(getDiagnosticCode())) {
			return true;
		}
		return false;
	}

	/**
	 * Set diagnostics item removed event
	 * @param offEvent
	 */
	public void setOffEvent(DiagnosticEvent offEvent) {
		m_OffEvent = offEvent;
	}
	
	/**
	 * Returns true if item is negated
	 * @return
	 */
	public boolean isItemNegated() {
		if (m_OffEvent == null) {
			return false;
		}
		// Only an off event of type 9 negates the item; any other off event type leaves it active.
		if (m_OffEvent.getEventType() == 9) { // diagnostic condition negated
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if event is an asserted diagnostic condition (= error on event), otherwise false
	 * @return
	 */
	public boolean isErrorOnItem() {
		if (m_DiagnosticEvent.getEventType() == 8) { // diagnostic condition asserted
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if event is a negated diagnostic condition (= error off event), otherwise false
	 * @return
	 */
	public boolean isErrorOffItem() {
		if (m_DiagnosticEvent.getEventType() == 9) { // diagnostic condition negated
			return true;
		}
		return false;
	}
	
	/**
	 * Get DiagnosticEvent
	 * @return
	 */
	public DiagnosticEvent getDiagnosticEvent() {
		return m_DiagnosticEvent;
	}

	/**
	 * Get off DiagnosticEvent
	 * @return
	 */
	public DiagnosticEvent getOffEvent() {
		return m_OffEvent;
	}

	/**
	 * Get Device
	 * @return
	 */
	public Device getDentalUnit() {
		return m_DentalUnit;
	}
	/**
	 * Get dental unit type
	 * @return
	 */
	public int getDentalUnitType() {
		return m_DentalUnit.getDeviceSubType();
	}
	/**
	 * Get dental unit name
	 * @return
	 */
	public String getUnitName() {
		// The value is read once and cached; a null unit returns "" without caching it.
		if (m_DeviceName == null) {
			if (m_DentalUnit == null) {
				return "";
			}
			m_DeviceName = m_DentalUnit.getDeviceName();
			if (m_DeviceName == null) {
				m_DeviceName = "";
			}
		}
		return m_DeviceName;
	}
	
	/**
	 * Get IP address
	 * @return
	 */
	public String getIpAddress() {
		if (m_IpAddress == null) {
			if (m_DentalUnit == null) {
				return "";
			}
			m_IpAddress = m_DentalUnit.getIpAddress();
			// "?" is treated as an unknown address and shown as empty.
			if (m_IpAddress == null || m_IpAddress.equals("?")) {
				m_IpAddress = "";
			}
		}
		return m_IpAddress;
	}

	/**
	 * Get device subtype
	 * @return
	 */
	public int getDeviceSubType() {
		return m_DentalUnit.getDeviceSubType();
	}
	
	/**
	 * Get diagnostic text
	 * @return
	 */
	public String getDiagnosticText() {
		if (m_DiagnosticText == null) {
			// Both the event and the unit are needed, because the text lookup depends on the unit
			// subtype.
			if (m_DiagnosticEvent == null || m_DentalUnit == null) {
				return "";
			}
			int eventType = m_DiagnosticEvent.getEventType();
			if (eventType == 27) { // flush event
				m_DiagnosticText = GARREREX.getFlushStatusText(m_DentalUnit.getDeviceSubType(), m_DiagnosticEvent.getDiagnosticCode());
			}
			else if (eventType == 7) { // help event
				m_DiagnosticText = GARREREX.getHelpText(m_DentalUnit.getDeviceSubType(), m_DiagnosticEvent.getDiagnosticCode(), false);
			}
			else {
				int errCode = m_DiagnosticEvent.getDiagnosticCode();
				m_DiagnosticText = GARREREX.getDiagnosticText(m_DentalUnit.getDeviceSubType(), errCode, false);
			}
			// A missing text is cached as "", so GARREREX is not queried again.
			if (m_DiagnosticText == null) {
				m_DiagnosticText = "";
			}
		}
		return m_DiagnosticText;
	}
	
	/**
	 * Get event id
	 * @return
	 */
	public String getEventID() {
		if (m_EventID == null) {
			if (m_DiagnosticEvent == null) {
				return "";
			}
			m_EventID = Integer.toString(m_DiagnosticEvent.getEventID());
			if (m_EventID == null) {
				m_EventID = "";
			}
		}
		return m_EventID;
	}
	
	/**
	 * Get unit id
	 * @return
	 */
	public String getUnitID() {
		if (m_UnitID == null) {
			if (m_DiagnosticEvent == null) {
				return "";
			}
			m_UnitID = Integer.toString(m_DiagnosticEvent.getDeviceID());
			if (m_UnitID == null) {
				m_UnitID = "";
			}
		}
		return m_UnitID;
	}

	/**
	 * Get device id
	 * @return
	 */
	public int getDeviceID() {
		if (m_DiagnosticEvent == null) {
			return 0;
		}
		return m_DiagnosticEvent.getDeviceID();
	}
	
	/**
	 * Get event type
	 * @return
	 */
	public String getEventType() {
		// The HTML prefix colours the cell in a table, so the tag is left open.
		// getEventTypeWithoutHTML must keep the same mapping.
		if (m_EventType == null) {
			if (m_DiagnosticEvent == null) {
				return "";
			}
			int etype = m_DiagnosticEvent.getEventType();
			if (etype == 8) {   // Standard diagnostic event
				m_EventType = "<html><font color=\"red\">" + DiagResource.L_DIAGNOSTIC_CONDITION_ASSERTED;
			}
			else if (etype == 9) {
				m_EventType = "<html><font color=\"green\">" + DiagResource.L_DIAGNOSTIC_CONDITION_NEGATED;
			}
			else if (etype == 27) {  // Flushing events
				int ecode = m_DiagnosticEvent.getDiagnosticCode();
				if (ecode == 1) {
					m_EventType = "<html><font color=\"blue\">" + DiagResource.L_FLUSH_STARTED;
				}
				else if (ecode == 8 || ecode == 11) {
					m_EventType = "<html><font color=\"blue\">" + DiagResource.L_FLUSH_FINISHED;
				}
				else if (ecode == 15) {
					m_EventType = "<html><font color=\"blue\">" + DiagResource.L_INSTR_FLUSH_FINISHED;					
				}
				else if (ecode == 111) {
					m_EventType = "<html><font color=\"blue\">" + DiagResource.L_LONG_INSTR_FLUSH_FINISHED;
				}
				else if (ecode == 110) {
					m_EventType = "<html><font color=\"blue\">" + DiagResource.L_SHORT_INSTR_FLUSH_FINISHED;					
				}
				else if (ecode == 100) {
					m_EventType = "<html><font color=\"blue\">" + DiagResource.L_SUCTION_FLUSH_CONFIRMED;					
				}
			}
			else if (etype == 7) {  // Help events
				m_EventType = "<html><font color=\"green\">" + DiagResource.L_HELP_EVENT;
			}
			if (m_EventType == null) {
				m_EventType = "";
			}
		}
		return m_EventType;
	}
	/*
	 * Init event type, without html
	 */
	protected String getEventTypeWithoutHTML() {
		// Not cached, unlike getEventType, so each call maps the codes again.
		String strType = null;
		if (m_DiagnosticEvent == null) {
			return "";
		}
		int etype = m_DiagnosticEvent.getEventType();
		if (etype == 8) {   // Standard diagnostic event
			strType = DiagResource.L_DIAGNOSTIC_CONDITION_ASSERTED;
		}
		else if (etype == 9) {
			strType = DiagResource.L_DIAGNOSTIC_CONDITION_NEGATED;
		}
		else if (etype == 27) {  // Flushing events
			int ecode = m_DiagnosticEvent.getDiagnosticCode();
			if (ecode == 1) {
				strType = DiagResource.L_FLUSH_STARTED;
			}
			else if (ecode == 8 || ecode == 11) {
				strType = DiagResource.L_FLUSH_FINISHED;
			}
			else if (ecode == 15) {
				strType = DiagResource.L_INSTR_FLUSH_FINISHED;					
			}
			else if (ecode == 111) {
				strType = DiagResource.L_LONG_INSTR_FLUSH_FINISHED;
			}
			else if (ecode == 110) {
				strType = DiagResource.L_SHORT_INSTR_FLUSH_FINISHED;					
			}
			else if (ecode == 100) {
				strType = DiagResource.L_SUCTION_FLUSH_CONFIRMED;					
			}
		}
		else if (etype == 7) {  // Help events
			strType = DiagResource.L_HELP_EVENT;
		}
		if (strType == null) {
			strType = "";
		}
		return strType;
	}
	
	/**
	 * Get event date
	 * @return
	 */
	public String getEventDate() {
		if (m_EventDate == null) {
			if (m_DiagnosticEvent == null) {
				return "";
			}
			int date = m_DiagnosticEvent.getEventDate();
			// A date of zero or below means no date and is shown as "".
			if (date > 0) {
				m_EventDate = RxTimeTools.formatDate(date);
			}
			else {
				m_EventDate = "";
			}
		}
		return m_EventDate;
	}
	
	public String getOffEventDate() {
		if (m_OffEvent == null) {
			return "";
		}
		int date = m_OffEvent.getEventDate();
		if (date > 0) {
			return RxTimeTools.formatDate(date);
		}
		return "";
	}

	/**
	 * Get event time
	 * @return
	 */
	public String getEventTime() {
		final boolean showSeconds = false;
		return getEventTime(showSeconds);
	}
	
	/**
	 * Get off event time
	 * @return
	 */
	public String getOffEventTime() {
		final boolean showSeconds = false;
		return getOffEventTime(showSeconds);
	}

	/**
	 * Get event time
	 * @param showSeconds if true also seconds data is shown, otherwise hh:mm
	 * @return
	 */
	public String getEventTime(boolean showSeconds) {
		// The first call fixes the format. Later calls return the cached string whatever
		// showSeconds is.
		if (m_EventTime == null) {
			if (m_DiagnosticEvent == null) {
				return "";
			}
			int time = m_DiagnosticEvent.getEventTime();
			if (time > 0) {
				if (showSeconds) {
					m_EventTime = RxTimeTools.formatTimeWithSecs(time);
				}
				else {
					m_EventTime = RxTimeTools.formatTime(time);
				}
			}
			else {
				m_EventTime = "";
			}
		}
		return m_EventTime;
	}
	
	/**
	 * Get off event time
	 * @param showSeconds if true also seconds data is shown, otherwise hh:mm
	 * @return
	 */
	public String getOffEventTime(boolean showSeconds) {
		String timeAsString;
		if (m_OffEvent == null) {
			return "";
		}
		int time = m_OffEvent.getEventTime();
		if (time > 0) {
			if (showSeconds) {
				timeAsString = RxTimeTools.formatTimeWithSecs(time);
			}
			else {
				timeAsString = RxTimeTools.formatTime(time);
			}
		}
		else {
			timeAsString = "";
		}
		return timeAsString;
	}

	/**
	 * Get event time as integer
	 * @return
	 */
	public int getEventTimeInt() {
		// Needs a non-null event; unlike the string getters there is no fallback here.
		return m_DiagnosticEvent.getEventTime();
	}
	
	/**
	 * Get off event time as integer
	 * @return
	 */
	public int getOffEventTimeInt() {
		if (m_OffEvent != null) {
			return m_OffEvent.getEventTime();
		}
		return 0;
	}
	
	/**
	 * Get event date as integer
	 * @return
	 */
	public int getEventDateInt() {
		return m_DiagnosticEvent.getEventDate();
	}
	
	/**
	 * Get off event date as integer
	 * @return
	 */
	public int getOffEventDateInt() {
		if (m_OffEvent != null) {
			return m_OffEvent.getEventDate();
		}
		return 0;
	}

	/**
	 * Get date and time together
	 * @param showSeconds if true also seconds data is shown, otherwise hh:mm
	 * @return
	 */
	public String getDateTime(boolean showSeconds) {
		return getDateTime(showSeconds, true);
	}
	
	/**
	 * Get date and time together
	 * @param showSeconds if true also seconds data is shown, otherwise hh:mm
	 * @param toTable true if formatting to JTable
	 * @return
	 */
	public String getDateTime(boolean showSeconds, boolean toTable) {
		// Tables get two spaces between date and time, other uses get one.
		StringBuffer buf = new StringBuffer();
		buf.append(getEventDate());
		if (toTable) {
			buf.append("  ");
		}
		else {
			buf.append(" ");
		}
		buf.append(getEventTime(showSeconds));
		return buf.toString();
	}
	
	/**
	 * Get date and time together (off-time)
	 * @param showSeconds if true also seconds data is shown, otherwise hh:mm
	 * @return
	 */
	public String getOffEventDateTime(boolean showSeconds) {
		return getOffEventDateTime(showSeconds, true);
	}

	/**
	 * Get date and time together (off-time), also in html text
	 * @param showSeconds if true also seconds data is shown, otherwise hh:mm
	 * @param toTable true if formatting to JTable
	 * @return
	 */
	public String getOffEventDateTime(boolean showSeconds, boolean toTable) {
		StringBuffer buf = new StringBuffer();
		if (toTable) {
			// Only the table form is wrapped in green HTML.
			buf.append("<html><font color=\"green\">");
		}
		buf.append(getOffEventDate());
		if (toTable) {
			buf.append("  ");
		}
		else {
			buf.append(" ");
		}
		buf.append(getOffEventTime(showSeconds));
		return buf.toString();
	}
	
	/**
	 * Get date and time together as one long value (date in high 32 bits, time in low bits)
	 * @return
	 */
	public long getEventDateTimeLong() {
		// For example, date 3 and time 5 give 3 * 2^32 + 5 = 12884901893. With a non-negative time
		// this sorts by date, then by time.
		long dateTime = getEventDateInt();
		dateTime = dateTime << 32;
		dateTime += getEventTimeInt();
		return dateTime;
	}
	
	/**
	 * Get diagnostic (or flush) code
	 * @return
	 */
	public String getDiagnosticCode() {
		
		if (m_DiagnosticCode == null) {
			if (m_DiagnosticEvent == null) {
				return "";
			}
			int utype;
			int iCode;
			int iEventType = m_DiagnosticEvent.getEventType();
			// Help codes are prefixed, for example code 12 gives "HE 12". Flush codes stay as the
			// plain number.
			if (iEventType == 7) { // help event
				iCode = m_DiagnosticEvent.getDiagnosticCode();
				m_DiagnosticCode = "HE " + Integer.toString(iCode);
			}
			else if (iEventType == 27) { // flush event
				m_DiagnosticCode = Integer.toString(m_DiagnosticEvent.getDiagnosticCode());
			}
			else {
				// This path needs a non-null dental unit, because the code string depends on the
				// unit subtype.
				utype = m_DentalUnit.getDeviceSubType();
				int errCode = m_DiagnosticEvent.getDiagnosticCode();
				m_DiagnosticCode = GARREREX.getDiagnosticCode(utype, errCode);
				if (m_DiagnosticCode == null) {
					m_DiagnosticCode = "";
				}
			}
		}
		return m_DiagnosticCode;
	}

	/**
	 * Get diagnostic code as integer
	 * @return
	 */
	public int getDiagnosticCodeAsInt() {
		if (m_DiagnosticEvent == null) {
			return 0;
		}
		return m_DiagnosticEvent.getDiagnosticCode();
	}
	
	/**
	 * Get username
	 * @return
	 */
	public String getUserName() {
		// A null name is stored as "" so later calls return the same value.
		if (m_UserName == null) {
			m_UserName = "";
		}
		return m_UserName;
	}
}
