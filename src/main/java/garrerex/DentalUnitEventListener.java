/*
 * Callback that a unit calls with each event it sends to its registered listeners.
 */
package garrerex;

public interface DentalUnitEventListener {
	public void eventReceived(DentalUnitEvent event);
}
