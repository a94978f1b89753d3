/*
 * Holds one stored row of unit user settings with mostly read-only accessors. Only the setting
 * index and the data bytes can be set, and the rest come from outside this class.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the server's stored dental unit user settings: the owner, the setting index (0 a user's,
 * 9999 global), and the unit's EEPROM blocks as one byte array.
 */
public class UnitSettings implements Serializable {
	private int m_PersonID;
	private int m_SettingIndex;
	private String m_SettingName;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private String m_FirmwareVer;
	private int m_UnitType;
	private byte[] m_Data;

	public int getPersonID() { return m_PersonID; }
	public int getSettingIndex() { return m_SettingIndex; }
	public void setSettingIndex(int v) { m_SettingIndex = v; }
	public String getSettingName() { return m_SettingName; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public String getFirmwareVer() { return m_FirmwareVer; }
	public int getUnitType() { return m_UnitType; }
	/**
	 * The array itself is returned, so changes made through it reach this row.
	 */
	public byte[] getData() { return m_Data; }
	public void setData(byte[] v) { m_Data = v; }
}
