/*
 * Called by Poll.firePollEvent on the firing thread, often the poll's timer thread.
 */
package vallanix.diagnostics;

public interface PollListener {
	public void pollResultChanged(PollEvent event);
}
