/*
 * Message link to the unit: callers poll getMessages for batches of received messages, send one
 * message at a time, and use isAlive to tell whether the link has gone quiet.
 */
package fenririo;

import java.io.IOException;
import java.util.LinkedList;

import garrerex.UnitConnection;

/** The message link to a Sovereign unit. */
public interface SovereignConnection extends UnitConnection {
	/** The messages received since the last call; may block up to 500 ms. */
	public LinkedList<Msg> getMessages();
	public void sendMessage(Msg msg);
	/** Whether anything arrived since the last call. */
	public boolean isAlive();
	public void closeConnection() throws IOException;
	public String getUnitAddress();
}
