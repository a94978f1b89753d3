/*
 * Implementations take a slice of the array: length bytes starting at offset, not the whole array.
 */
package beltalio.plangui;

/**
 * A receiver of plan GUI messages: the broker routes the GUI's bytes to a pipe (the dental unit
 * side), and the pipe's bytes back to the GUI.
 */
public interface IPlanGuiPipe {
	public void routeMessage(byte[] message, int offset, int length);
}
