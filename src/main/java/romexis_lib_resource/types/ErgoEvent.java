/*
 * Holds one reported event with its unit, instrument, provider and patient. The constructor stores
 * every value as given without checks, and all fields stay public for direct change.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

/**
  * An ergonomics event reported by a dental unit (e.g. 7, 8, 18, 27) with its value and time.
  */
public class ErgoEvent implements Serializable {
	public int m_EventType;
	public int m_EventValue;
	public long m_DateTime;
	public String m_UnitName;
	public String m_InstrumentName;
	public int m_ProviderID;
	public int m_PatientID;

	public ErgoEvent(int type, int value, long dateTime, String unitName, String instrumentName,
			int providerID, int patientID) {
		m_EventType = type;
		m_EventValue = value;
		m_DateTime = dateTime;
		m_UnitName = unitName;
		m_InstrumentName = instrumentName;
		m_ProviderID = providerID;
		m_PatientID = patientID;
	}
}
