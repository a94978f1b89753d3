/*
 * One address row whose setters mark it dirty even when the value does not change; only setClean
 * resets the flag. CPerson.isDirty ORs this flag into the person's, and the copy constructor keeps
 * it.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the address table; type 1 is the home address.
 */
public class Address implements Serializable {
	private int m_AddressID;
	private int m_PersonID;
	/**
	 * The default of 1 makes a new address a home address until its type is set.
	 */
	private int m_AddressType = 1;
	private String m_PhoneNumber;
	private String m_LanguageID;
	private boolean m_bDirty;

	public Address() {
	}

	public Address(Address a) {
		m_AddressID = a.m_AddressID;
		m_PersonID = a.m_PersonID;
		m_AddressType = a.m_AddressType;
		m_PhoneNumber = a.m_PhoneNumber;
		m_LanguageID = a.m_LanguageID;
		m_bDirty = a.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }
	public void setClean() { m_bDirty = false; }

	public int getAddressID() { return m_AddressID; }
	public void setAddressID(int v) { m_AddressID = v; m_bDirty = true; }
	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int v) { m_PersonID = v; m_bDirty = true; }
	public int getAddressType() { return m_AddressType; }
	public void setAddressType(int v) { m_AddressType = v; m_bDirty = true; }
	public String getPhoneNumber() { return m_PhoneNumber; }
	public void setPhoneNumber(String v) { m_PhoneNumber = v; m_bDirty = true; }
	public String getLanguageID() { return m_LanguageID; }
	public void setLanguageID(String v) { m_LanguageID = v; m_bDirty = true; }
}
