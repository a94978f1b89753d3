/*
 * Wraps a unit's settings bytes with their type, the unit type and the firmware version they
 * belong to.
 */
package garrerex;

import java.io.Serializable;

/** A block of unit settings (type 1 user, 3 configuration) as the unit stores it. */
public interface DentalUnitSettings extends Serializable {
	public int getSettingsType();
	public int getUnitType();
	public String getFirmwareVersion();
	public byte[] getSettings();
}
