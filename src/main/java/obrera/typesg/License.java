/*
 * License-table row with identity (ID, software ID, version), order and customer texts, expiry
 * date, user count and last-update data. Each setter stores its value and raises the dirty flag,
 * even when the value is unchanged. Nothing in the class lowers the flag, so a row stays dirty
 * once any setter has run. The copy constructor duplicates every field, the dirty flag included,
 * and shares the String references.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * Row of the license table. Every setter marks the row dirty.
 */
public class License implements Serializable {
	private int m_LicenseID;
	/**
	 * Per LicenseConstants, an index into SOFTWARE_ARRAY, so software ID 2 names "Viewer".
	 */
	private int m_SoftwareID;
	private int m_Version;
	private int m_Status;
	private String m_OrderNumber;
	private String m_SerialNumber;
	private String m_Name;
	private String m_Email;
	private String m_Dealer;
	private String m_Country;
	private String m_Comments;
	private int m_ExpiryDate;
	private int m_NumberUsers;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private boolean m_bDirty;

	public License() {
	}

	/**
	 * Field-by-field copy that keeps the source's dirty state, so copying a clean row gives a
	 * clean copy.
	 */
	public License(License l) {
		m_LicenseID = l.m_LicenseID;
		m_SoftwareID = l.m_SoftwareID;
		m_Version = l.m_Version;
		m_Status = l.m_Status;
		m_OrderNumber = l.m_OrderNumber;
		m_SerialNumber = l.m_SerialNumber;
		m_Name = l.m_Name;
		m_Email = l.m_Email;
		m_Dealer = l.m_Dealer;
		m_Country = l.m_Country;
		m_Comments = l.m_Comments;
		m_ExpiryDate = l.m_ExpiryDate;
		m_NumberUsers = l.m_NumberUsers;
		m_UpdatedBy = l.m_UpdatedBy;
		m_UpdatedDate = l.m_UpdatedDate;
		m_UpdatedTime = l.m_UpdatedTime;
		m_bDirty = l.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }

	public int getLicenseID() { return m_LicenseID; }
	public void setLicenseID(int v) { m_LicenseID = v; m_bDirty = true; }
	public int getSoftwareID() { return m_SoftwareID; }
	public void setSoftwareID(int v) { m_SoftwareID = v; m_bDirty = true; }
	public int getVersion() { return m_Version; }
	public void setVersion(int v) { m_Version = v; m_bDirty = true; }
	public void setStatus(int v) { m_Status = v; m_bDirty = true; }
	public String getOrderNumber() { return m_OrderNumber; }
	public void setOrderNumber(String v) { m_OrderNumber = v; m_bDirty = true; }
	public String getSerialNumber() { return m_SerialNumber; }
	public void setSerialNumber(String v) { m_SerialNumber = v; m_bDirty = true; }
	public String getName() { return m_Name; }
	public void setName(String v) { m_Name = v; m_bDirty = true; }
	public String getEmail() { return m_Email; }
	public void setEmail(String v) { m_Email = v; m_bDirty = true; }
	public String getDealer() { return m_Dealer; }
	public void setDealer(String v) { m_Dealer = v; m_bDirty = true; }
	public String getCountry() { return m_Country; }
	public void setCountry(String v) { m_Country = v; m_bDirty = true; }
	public String getComments() { return m_Comments; }
	public void setComments(String v) { m_Comments = v; m_bDirty = true; }
	public int getExpiryDate() { return m_ExpiryDate; }
	public void setExpiryDate(int v) { m_ExpiryDate = v; m_bDirty = true; }
	public int getNumberUsers() { return m_NumberUsers; }
	public void setNumberUsers(int v) { m_NumberUsers = v; m_bDirty = true; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; m_bDirty = true; }
	/**
	 * Update date and time have no setters, so within this class they change only through the copy
	 * constructor.
	 */
	public int getUpdatedDate() { return m_UpdatedDate; }
	public int getUpdatedTime() { return m_UpdatedTime; }
}
