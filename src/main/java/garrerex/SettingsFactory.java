/*
 * One implementation per unit type turns stored bytes into settings objects; each method may throw
 * when the bytes cannot be read as that kind of settings.
 */
package garrerex;

/** Builds a unit type's settings from their stored bytes. */
public interface SettingsFactory {
	public DentalUnitSettings createUserSettings(byte[] settings, int unitType, String firmwareVer) throws Exception;
	public DentalUnitSettings createCalibrationSettings(byte[] settings, int unitType, String firmwareVersion) throws Exception;
	public DentalUnitSettings createConfigurationSettings(byte[] settings, int unitType, String firmwareVersion) throws Exception;
}
