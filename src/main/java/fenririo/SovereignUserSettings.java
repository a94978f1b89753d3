/*
 * Holds a user-settings byte array as given and returns that same reference, passing the firmware
 * version to the base class.
 */
package fenririo;

import garrerex.AbstractUserSettings;

public class SovereignUserSettings extends AbstractUserSettings {

	private byte[] m_settings;

	protected SovereignUserSettings(byte[] settings, String firmwareVer) throws java.lang.Exception {
		super(3, firmwareVer);
		m_settings = settings;
	}

	public byte[] getSettings() {
		return m_settings;
	}
}
