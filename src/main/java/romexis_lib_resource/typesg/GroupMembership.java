/*
 * Links a user ID to a group ID with a status. Setters mark it dirty and setClean resets the flag,
 * while the copy constructor keeps the flag.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * A user's membership of one group. Status 1 is active, 3 removed.
 */
public class GroupMembership implements Serializable {
	private int m_UserID;
	private int m_GroupID;
	/**
	 * Starts at 1, so a new membership is active; CUser.getMembership returns a membership
	 * whatever its status.
	 */
	private int m_Status = 1;
	private boolean m_bDirty;

	public GroupMembership() {
	}

	public GroupMembership(GroupMembership m) {
		m_UserID = m.m_UserID;
		m_GroupID = m.m_GroupID;
		m_Status = m.m_Status;
		m_bDirty = m.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }
	public void setClean() { m_bDirty = false; }

	public int getUserID() { return m_UserID; }
	public void setUserID(int v) { m_UserID = v; m_bDirty = true; }
	public int getGroupID() { return m_GroupID; }
	public void setGroupID(int v) { m_GroupID = v; m_bDirty = true; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; m_bDirty = true; }
}
