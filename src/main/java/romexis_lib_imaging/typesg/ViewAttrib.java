/*
 * Holds one attribute of a stored view: the attribute and view ids, a type, a module key string, a
 * value kept in int, double and String slots, and a status. Accessors store values unchanged.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the 3D view attribute table: a typed value that one module keeps with a view.
 */
public class ViewAttrib implements Serializable {
	private int m_AttribID;
	private int m_ViewID;
	/**
	 * Nothing here ties the type to one value slot. All three slots are stored and sent together,
	 * with unset ones left at 0, 0.0 or null.
	 */
	private int m_AttribType;
	private String m_ModuleKey;
	private int m_IntValue;
	private double m_DoubleValue;
	private String m_StringValue;
	private int m_Status;

	public ViewAttrib() {
	}

	public int getAttribID() { return m_AttribID; }
	public void setAttribID(int v) { m_AttribID = v; }
	public int getViewID() { return m_ViewID; }
	public void setViewID(int v) { m_ViewID = v; }
	public int getAttribType() { return m_AttribType; }
	public void setAttribType(int v) { m_AttribType = v; }
	public String getModuleKey() { return m_ModuleKey; }
	public void setModuleKey(String v) { m_ModuleKey = v; }
	public int getIntValue() { return m_IntValue; }
	public void setIntValue(int v) { m_IntValue = v; }
	public double getDoubleValue() { return m_DoubleValue; }
	public void setDoubleValue(double v) { m_DoubleValue = v; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String v) { m_StringValue = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
}
