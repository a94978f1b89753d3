/*
 * ClinicCareModule and the views it registers with the overview implement this.
 */
package vallanix.monitoring;

/** roomEntryComing comes before the views change to the room, enteredRoom after. */
public interface EnterRoomListener {
	public void roomEntryComing(EnterRoomEvent e);
	public void enteredRoom(EnterRoomEvent e);
}
