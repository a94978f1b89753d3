/*
 * Holds one person attribute row as plain fields whose setters all mark the object dirty, so a
 * caller can tell which rows changed since the last setClean. The copy constructor takes every
 * field, the dirty flag included. isEqual compares only content, so two rows with different ids or
 * persons can still count as equal.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;
import java.util.Objects;

/**
 * Row of the person attribute table: one typed int or string value of a person
 * (e.g. 1 patient role, 2 provider role, 107 locked, 108 wrong passwords, 109 password date).
 * Status 1 is active, 3 removed.
 */
public class PersonAttrib implements Serializable {
	private int m_AttribID;
	private int m_PersonID;
	private int m_AttribType;
	private int m_IntValue;
	private String m_StringValue;
	/**
	 * A new attribute starts with status 1, so it is active unless a caller changes it.
	 */
	private int m_Status = 1;
	private int m_UpdatedBy;
	/**
	 * Every setter sets this flag, the id setter too, and only setClean clears it.
	 */
	private boolean m_bDirty;

	public PersonAttrib() {
	}

	/**
	 * The dirty flag is copied as well, so a copy of an unsaved row also reads as dirty.
	 */
	public PersonAttrib(PersonAttrib a) {
		m_AttribID = a.m_AttribID;
		m_PersonID = a.m_PersonID;
		m_AttribType = a.m_AttribType;
		m_IntValue = a.m_IntValue;
		m_StringValue = a.m_StringValue;
		m_Status = a.m_Status;
		m_UpdatedBy = a.m_UpdatedBy;
		m_bDirty = a.m_bDirty;
	}

	/** Same type, status and values; ids and the dirty flag are not compared. */
	public boolean isEqual(PersonAttrib a) {
		// Objects.equals treats two null strings as equal, so rows that hold only an int value
		// compare on type, status and int alone.
		return m_AttribType == a.m_AttribType && m_Status == a.m_Status
			&& m_IntValue == a.m_IntValue && Objects.equals(m_StringValue, a.m_StringValue);
	}

	public boolean isDirty() { return m_bDirty; }
	public void setClean() { m_bDirty = false; }

	public int getAttribID() { return m_AttribID; }
	public void setAttribID(int v) { m_AttribID = v; m_bDirty = true; }
	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int v) { m_PersonID = v; m_bDirty = true; }
	public int getAttribType() { return m_AttribType; }
	public void setAttribType(int v) { m_AttribType = v; m_bDirty = true; }
	public int getIntValue() { return m_IntValue; }
	public void setIntValue(int v) { m_IntValue = v; m_bDirty = true; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String v) { m_StringValue = v; m_bDirty = true; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; m_bDirty = true; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; m_bDirty = true; }
}
