/*
 * Holds a group's ID, name and device IDs. The list is made per instance and returned live, so
 * callers add or remove device IDs through getDeviceIDs, which never returns null.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Row of the device group table: a named set of devices, chosen together in the diagnostics.
 */
public class DeviceGroup implements Serializable {
	private int m_GroupID;
	private String m_GroupName;
	private LinkedList<Integer> m_DeviceIDs = new LinkedList<Integer>();

	public int getGroupID() { return m_GroupID; }
	public void setGroupID(int v) { m_GroupID = v; }
	public String getGroupName() { return m_GroupName; }
	public void setGroupName(String v) { m_GroupName = v; }
	public LinkedList<Integer> getDeviceIDs() { return m_DeviceIDs; }
}
