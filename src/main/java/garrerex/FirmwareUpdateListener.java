/*
 * Callback of DentalUnit.updateUnitFirmware, given the position reached, the total, a message and
 * two flags.
 */
package garrerex;

/** Told of a firmware transfer's progress; returning false aborts the transfer. */
public interface FirmwareUpdateListener {
	public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok);
}
