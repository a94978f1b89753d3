/*
 * Holds one room row: its name, the plan it belongs to, its X and Y, a layout orientation and
 * status and updater fields. Status has no default here, so a new Room starts at 0.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the room table: a room drawn on a floor plan. Status 3 is removed.
 */
public class Room implements Serializable {
	private int m_RoomID;
	private String m_RoomName;
	private int m_PlanID;
	private int m_X;
	private int m_Y;
	/**
	 * Only a getter exists, and nothing in this class assigns the field.
	 */
	private int m_LayoutOrientation;
	private int m_Status;
	private int m_UpdatedBy;

	public int getRoomID() { return m_RoomID; }
	public void setRoomID(int v) { m_RoomID = v; }
	public String getRoomName() { return m_RoomName; }
	public void setRoomName(String v) { m_RoomName = v; }
	public int getPlanID() { return m_PlanID; }
	public void setPlanID(int v) { m_PlanID = v; }
	public int getX() { return m_X; }
	public void setX(int v) { m_X = v; }
	public int getY() { return m_Y; }
	public void setY(int v) { m_Y = v; }
	public int getLayoutOrientation() { return m_LayoutOrientation; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
}
