/*
 * Permission row whose dirty flag is raised by setPermissionCode and lowered only by setClean. The
 * copy constructor duplicates all fields, flag included.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * Row of the user permission table: one PermissionCode value granted to a user.
 */
public class LicUserPerm implements Serializable {
	private int m_PermissionID;
	private int m_PermissionCode;
	private int m_Status;
	private boolean m_bDirty;

	public LicUserPerm() {
	}

	public LicUserPerm(LicUserPerm p) {
		m_PermissionID = p.m_PermissionID;
		m_PermissionCode = p.m_PermissionCode;
		m_Status = p.m_Status;
		m_bDirty = p.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }
	/**
	 * The only way to lower the flag; callers must call it themselves once the row's change has
	 * been dealt with.
	 */
	public void setClean() { m_bDirty = false; }

	public int getPermissionID() { return m_PermissionID; }
	public int getPermissionCode() { return m_PermissionCode; }
	public void setPermissionCode(int v) { m_PermissionCode = v; m_bDirty = true; }
	public int getStatus() { return m_Status; }
}
