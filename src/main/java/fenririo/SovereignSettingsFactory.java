/*
 * Creates settings objects for this unit: user settings wrap the raw bytes and firmware version
 * and ignore the unit type, while calibration and configuration settings throw
 * UnsupportedOperationException on every call.
 */
package fenririo;

import garrerex.DentalUnitSettings;
import garrerex.SettingsFactory;

public class SovereignSettingsFactory implements SettingsFactory {
	public DentalUnitSettings createUserSettings(byte[] settings, int unitType, String firmwareVer) throws java.lang.Exception {
		return new SovereignUserSettings(settings, firmwareVer);
	}

    public DentalUnitSettings createCalibrationSettings(byte[] settings, int unitType, String firmwareVersion) throws java.lang.Exception {
        throw new UnsupportedOperationException();
    }

    public DentalUnitSettings createConfigurationSettings(byte[] settings, int unitType, String firmwareVersion) throws java.lang.Exception {
        throw new UnsupportedOperationException();
    }

}
