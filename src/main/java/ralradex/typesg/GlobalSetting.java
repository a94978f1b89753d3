/*
 * Carries one server setting as a serializable bean: a key with an int, a double and a string
 * value. A dirty flag records whether it still differs from the stored setting.
 */
package ralradex.typesg;

import java.io.Serializable;

/**
 * A global setting of the server: an int, a double or a string value under a key. A new or
 * changed setting is dirty; setClean marks it as equal to the stored one.
 */
public class GlobalSetting implements Serializable {

	private int m_SKey;
	private int m_IntValue;
	private double m_DoubleValue;
	private String m_StringValue;
	/**
	 * A new instance starts dirty. Of the methods here, only setClean changes the flag.
	 */
	private boolean m_bDirty = true;

	public GlobalSetting() {
	}

	/**
	 * Copies every field including the dirty flag, so a copy of a clean setting is clean too.
	 */
	public GlobalSetting(GlobalSetting gs) {
		m_SKey = gs.m_SKey;
		m_IntValue = gs.m_IntValue;
		m_DoubleValue = gs.m_DoubleValue;
		m_StringValue = gs.m_StringValue;
		m_bDirty = gs.m_bDirty;
	}

	public int getSKey() {
		return m_SKey;
	}

	public void setSKey(int key) {
		m_SKey = key;
	}

	public int getIntValue() {
		return m_IntValue;
	}

	public void setIntValue(int value) {
		m_IntValue = value;
	}

	public double getDoubleValue() {
		return m_DoubleValue;
	}

	public void setDoubleValue(double value) {
		m_DoubleValue = value;
	}

	public String getStringValue() {
		return m_StringValue;
	}

	public void setStringValue(String value) {
		m_StringValue = value;
	}

	public void setClean() {
		m_bDirty = false;
	}
}
