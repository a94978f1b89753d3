/*
 * Holds one stored block of unit settings, with its owner, type, unit type, firmware text and raw
 * bytes. The copy constructor gives the copy its own byte array, but the getter and setter pass
 * the array itself.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the dental unit settings table: a stored block of unit settings
 * (type 1 user settings, 3 configuration). Status 3 is removed.
 */
public class UnitSett implements Serializable {
	private int m_SettingId;
	private int m_SettingsType;
	private int m_Owner;
	private boolean m_Global;
	private String m_DisplayName;
	private int m_UnitType;
	private String m_FirmwareVer;
	private byte[] m_Data;
	private int m_Status;

	public UnitSett() {
	}

	/**
	 * The strings are shared with the source, and Strings cannot change. The byte array is cloned,
	 * so changing the copy's bytes leaves the source as it was.
	 */
	public UnitSett(UnitSett s) {
		m_SettingId = s.m_SettingId;
		m_SettingsType = s.m_SettingsType;
		m_Owner = s.m_Owner;
		m_Global = s.m_Global;
		m_DisplayName = s.m_DisplayName;
		m_UnitType = s.m_UnitType;
		m_FirmwareVer = s.m_FirmwareVer;
		m_Data = s.m_Data == null ? null : s.m_Data.clone();
		m_Status = s.m_Status;
	}

	public int getSettingId() { return m_SettingId; }
	public void setSettingId(int v) { m_SettingId = v; }
	public int getSettingsType() { return m_SettingsType; }
	public void setSettingsType(int v) { m_SettingsType = v; }
	/** person ID of the owner */
	public int getOwner() { return m_Owner; }
	public void setOwner(int v) { m_Owner = v; }
	public boolean isGlobal() { return m_Global; }
	public String getDisplayName() { return m_DisplayName; }
	public void setDisplayName(String v) { m_DisplayName = v; }
	public int getUnitType() { return m_UnitType; }
	public void setUnitType(int v) { m_UnitType = v; }
	public String getFirmwareVer() { return m_FirmwareVer; }
	public void setFirmwareVer(String v) { m_FirmwareVer = v; }
	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this object.
	 */
	public byte[] getData() { return m_Data; }
	/**
	 * Keeps the caller's array. Later changes the caller makes to it show here.
	 */
	public void setData(byte[] v) { m_Data = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
}
