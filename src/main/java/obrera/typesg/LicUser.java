/*
 * User row with ID, names and username, read through getters only. The copy constructor copies
 * every field, the dirty flag included; nothing in this class sets that flag, so it only reflects
 * what the copied object had.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * Row of the license manager's user table.
 */
public class LicUser implements Serializable {
	private int m_UserID;
	private String m_FirstName;
	private String m_LastName;
	private String m_Username;
	private boolean m_bDirty;

	public LicUser() {
	}

	public LicUser(LicUser u) {
		m_UserID = u.m_UserID;
		m_FirstName = u.m_FirstName;
		m_LastName = u.m_LastName;
		m_Username = u.m_Username;
		m_bDirty = u.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }

	public int getUserID() { return m_UserID; }
	public String getFirstName() { return m_FirstName; }
	public String getLastName() { return m_LastName; }
	public String getUsername() { return m_Username; }
}
