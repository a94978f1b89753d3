/*
 * Plain group row of ID and name, wrapped by CGroup; setters store values with no check and no
 * dirty flag.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the user group table.
 */
public class Group implements Serializable {
	private int m_GroupID;
	private String m_GroupName;

	public int getGroupID() { return m_GroupID; }
	public void setGroupID(int v) { m_GroupID = v; }
	public String getGroupName() { return m_GroupName; }
	public void setGroupName(String v) { m_GroupName = v; }
}
