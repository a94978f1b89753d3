/*
 * Pairs a LicUser with its list of LicUserPerm entries and answers questions over both: whether
 * anything is dirty, whether a permission code is held, and whether two users hold matching
 * permissions. The copy constructor shares the same user and list objects, while clone builds a
 * new user, new permission objects and a new list through their copy constructors. getPermission,
 * addPermission and isDirty accept a null permission list, but hasPermission and clone expect it
 * to be non-null.
 */
package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;

/**
  * Wrapper for generated type LicUser together with its permissions.
  */
public class CLicUser implements Serializable {
	private LicUser m_User;
	private LinkedList<LicUserPerm> m_Permissions;

    public CLicUser()
    {
    	m_User = new LicUser();
		m_Permissions = new LinkedList<LicUserPerm>();
    }

    public CLicUser(LicUser user, LinkedList<LicUserPerm> permissions)
    {
    	m_User = user;
		m_Permissions = permissions;
    }

    /**
     * The new wrapper refers to the same LicUser and the same list, so adding a permission through
     * either wrapper is visible through both.
     */
    public CLicUser(CLicUser cuser)
    {
    	m_User = cuser.m_User;
		m_Permissions = cuser.m_Permissions;
    }

	public CLicUser clone() {
		LicUser user =
			new LicUser(m_User);
		LinkedList<LicUserPerm> permissions = new LinkedList<LicUserPerm>();
		for (LicUserPerm permission : m_Permissions) {
			LicUserPerm perm =
				new LicUserPerm(permission);
			permissions.add(perm);
		}
		return new CLicUser(user, permissions);
	}

    /**
     * The user's own flag counts first; the loop only has to find one dirty permission to turn the
     * answer true, so it stops at the first one.
     */
    public boolean isDirty()
    {
    	boolean bDirty = m_User.isDirty();
		if (m_Permissions != null) {
			for (LicUserPerm permission : m_Permissions) {
		    	if (permission.isDirty()) {
					bDirty = true;
					break;
				}
			}
		}
		return bDirty;
	}


	/**
	 * Matches by code, not by position: each permission here is looked up in cuser and its status
	 * compared, so lists holding codes 3 and 5 in either order compare equal. With setClean,
	 * matched entries in cuser are cleaned during the scan, so an early false return can leave
	 * some already cleaned.
	 */
	public boolean permissionsEqual(CLicUser cuser, boolean setClean) {
		if (cuser.m_Permissions == null) {
			if (m_Permissions == null)
				return true;
			else
				return false;
		}
		int size1 = m_Permissions.size();
		int size2 = cuser.m_Permissions.size();
		if (size1 != size2)
			return false;
		for (LicUserPerm lup1 : m_Permissions) {
			LicUserPerm lup2 =
				cuser.getPermission(lup1.getPermissionCode());
			if (lup2 == null)
				return false;
			if (lup2.getStatus() != lup1.getStatus())
				return false;
			if (setClean)
				lup2.setClean();
		}
		return true;

	}

	/**
	 * Compares stored int codes with the enum's intValue, returning on the first match.
	 */
	public boolean hasPermission(PermissionCode permissionCode) {
		for (LicUserPerm permission : m_Permissions) {
			if (permission.getPermissionCode() == permissionCode.intValue())
				return true;
		}
		return false;
	}


	public LicUser getUser() {
		return m_User;
	}

	public int getUserID()
    {
    	return m_User.getUserID();
	}

	 public LinkedList<LicUserPerm> getPermissions() {
		return m_Permissions;
	}

	public void setPermissions(LinkedList<LicUserPerm> permissions) {
		m_Permissions = permissions;
	}

	/**
	  * Get user permission related to given permission code
	  * @param code permission code
	  * @return permission or null
	  */
	public LicUserPerm getPermission(int code) {
		// With duplicate codes only the first one in list order is returned.
		if (m_Permissions != null) {
			for (LicUserPerm permission : m_Permissions) {
				if (permission.getPermissionCode() == code)
					return permission;
			}
		}
		return null;
	}

	/**
     * Add user permission to the list
     * @param permission permissions
     */
	public void addPermission(LicUserPerm permission) {
		// Creates the list on first add when it was set to null.
		if (m_Permissions == null)
			m_Permissions = new LinkedList<LicUserPerm>();
		m_Permissions.add(permission);
	}

}
