/*
 * Carries the room the user opened and its devices to EnterRoomListeners; the list is stored as
 * given.
 */
package vallanix.monitoring;

import java.util.LinkedList;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.typesg.Room;

/** The user opens a room of the clinic overview: the room and its devices. */
public class EnterRoomEvent {
	private final Room m_Room;
	private final LinkedList<CDevice> m_Devices;

	public EnterRoomEvent(Room room, LinkedList<CDevice> devices) {
		m_Room = room;
		m_Devices = devices;
	}

	public Room getRoom() { return m_Room; }
	public LinkedList<CDevice> getDevices() { return m_Devices; }
}
