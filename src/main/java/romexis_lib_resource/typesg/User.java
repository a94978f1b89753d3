/*
 * Holds one user account row, with setters that mark the object dirty until setClean. The copy
 * constructor takes every field, the dirty flag included, so the copy keeps the source's saved or
 * unsaved state.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the user table: the log-in account of a person. The password is stored crypted.
 */
public class User implements Serializable {
	private int m_UserID;
	private int m_PersonID;
	private String m_Username;
	private String m_Password;
	private String m_AduserName;
	private String m_ExternalID;
	private int m_SystemID;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private boolean m_bDirty;

	public User() {
	}

	/**
	 * The strings are shared, and the dirty state carries over.
	 */
	public User(User u) {
		m_UserID = u.m_UserID;
		m_PersonID = u.m_PersonID;
		m_Username = u.m_Username;
		m_Password = u.m_Password;
		m_AduserName = u.m_AduserName;
		m_ExternalID = u.m_ExternalID;
		m_SystemID = u.m_SystemID;
		m_UpdatedDate = u.m_UpdatedDate;
		m_UpdatedTime = u.m_UpdatedTime;
		m_bDirty = u.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }
	/**
	 * Nothing else clears the flag. A caller that stores the row and skips this call keeps seeing
	 * it as changed.
	 */
	public void setClean() { m_bDirty = false; }

	public int getUserID() { return m_UserID; }
	public void setUserID(int v) { m_UserID = v; m_bDirty = true; }
	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int v) { m_PersonID = v; m_bDirty = true; }
	public String getUsername() { return m_Username; }
	public void setUsername(String v) { m_Username = v; m_bDirty = true; }
	public String getPassword() { return m_Password; }
	/**
	 * Stores the string exactly as passed. No crypting happens in this class, so the caller hands
	 * over the stored form.
	 */
	public void setPassword(String v) { m_Password = v; m_bDirty = true; }
	public String getAduserName() { return m_AduserName; }
	public void setAduserName(String v) { m_AduserName = v; m_bDirty = true; }
	public String getExternalID() { return m_ExternalID; }
	public void setExternalID(String v) { m_ExternalID = v; m_bDirty = true; }
	public int getSystemID() { return m_SystemID; }
	public void setSystemID(int v) { m_SystemID = v; m_bDirty = true; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	/**
	 * Date and time are separate ints and are set one at a time, so each call marks the row dirty.
	 */
	public void setUpdatedDate(int v) { m_UpdatedDate = v; m_bDirty = true; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; m_bDirty = true; }
}
