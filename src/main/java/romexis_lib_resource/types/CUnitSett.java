/*
 * Wraps a UnitSett row and keeps a table of extra int attributes beside it, plus a flag for the
 * current user's default. The getters that do not touch attributes read straight from the wrapped
 * row.
 */
package romexis_lib_resource.types;

import java.io.Serializable;
import java.util.Hashtable;

import romexis_lib_resource.typesg.UnitSett;

/**
  * Wrapper for generated type UnitSett with its int attributes (2: the setting a
  * configuration refers to).
  */
public class CUnitSett implements Serializable {
	public static final int ATTR_REFERENCE_SETTING = 2;

	private UnitSett m_UnitSett;
	/**
	 * Keys are attribute types and values their ints; ints are boxed to Integer, so no null ever
	 * reaches the Hashtable.
	 */
	private Hashtable<Integer, Integer> m_IntAttribs = new Hashtable<Integer, Integer>();
	/** set by the server for the setting that is the current user's default */
	private boolean m_DefaultForCurUser;

	public CUnitSett(UnitSett unitSett) {
		m_UnitSett = unitSett;
	}

	/** Value of the int attribute, 0 when not set. */
	public int getAttrIntVal(int type) {
		Integer value = m_IntAttribs.get(type);
		// An attribute set to 0 and one never set both return 0 and cannot be told apart here.
		return value != null ? value : 0;
	}

	public void setAttrIntVal(int type, int value) {
		m_IntAttribs.put(type, value);
	}

	public void setReferenceSetting(int settingId) {
		// Stores settingId under type 2, so getAttrIntVal(2) returns it afterwards.
		setAttrIntVal(ATTR_REFERENCE_SETTING, settingId);
	}

	public boolean isDefaultSettingForCurUser() { return m_DefaultForCurUser; }

	public UnitSett getUnitSettings() { return m_UnitSett; }
	public int getSettingId() { return m_UnitSett.getSettingId(); }
	public int getSettingsType() { return m_UnitSett.getSettingsType(); }
	public int getOwner() { return m_UnitSett.getOwner(); }
	public boolean isGlobal() { return m_UnitSett.isGlobal(); }
	public String getDisplayName() { return m_UnitSett.getDisplayName(); }
	public int getUnitType() { return m_UnitSett.getUnitType(); }
	public String getFirmwareVer() { return m_UnitSett.getFirmwareVer(); }
	public byte[] getData() { return m_UnitSett.getData(); }
}
