/*
 * Holds a user's person, account, memberships and permission codes and answers permission and
 * membership lookups by linear scans. updateContents swaps all four references in place, so
 * anything holding this CUser sees the new data without replacing the object.
 */
package romexis_lib_resource.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.User;

/**
  * A user: the person, the log-in account, the group memberships and the permission codes
  * the groups grant.
  */
public class CUser implements Serializable {
	private CPerson m_CPerson;
	private User m_User;
	private LinkedList<GroupMembership> m_GroupMemberships;
	private int[] m_Permissions;

	public CUser(CPerson cperson, User user, LinkedList<GroupMembership> groupMemberships, int[] permissions) {
		m_CPerson = cperson;
		m_User = user;
		m_GroupMemberships = groupMemberships;
		m_Permissions = permissions;
	}

	/**
	 * Takes over the person, account, memberships and permissions of cuser.
	 */
	public void updateContents(CUser cuser) {
		// References are taken over, not copied, so both users then share the same person, lists
		// and array.
		m_CPerson = cuser.m_CPerson;
		m_User = cuser.m_User;
		m_GroupMemberships = cuser.m_GroupMemberships;
		m_Permissions = cuser.m_Permissions;
	}

	/**
	 * True if the code is among the user's permissions; a user without permissions has none.
	 */
	public boolean hasPermission(int code) {
		if (m_Permissions != null) {
			// A linear scan of the codes; a duplicated code does no harm.
			for (int permission : m_Permissions) {
				if (permission == code)
					return true;
			}
		}
		return false;
	}

	/** The membership of the group, or null. */
	public GroupMembership getMembership(int groupID) {
		if (m_GroupMemberships != null) {
			for (GroupMembership membership : m_GroupMemberships) {
				// The first membership of the group is returned whatever its status, so a removed
				// one (status 3) is found too.
				if (membership.getGroupID() == groupID)
					return membership;
			}
		}
		return null;
	}

	public CPerson getCPerson() { return m_CPerson; }
	public int getPersonID() { return m_CPerson.getPersonID(); }
	public User getUser() { return m_User; }
	public LinkedList<GroupMembership> getGroupMemberships() { return m_GroupMemberships; }
	public int[] getPermissions() { return m_Permissions; }
	public void setPermissions(int[] permissions) { m_Permissions = permissions; }
}
