/*
 * Turns raw compact unit settings bytes into settings objects and back. User settings are cut into
 * seven fixed-size blocks, handed to DentalUnitUserSettings and joined again in the same order on
 * output. Configuration settings keep the byte array as given, and calibration settings are not
 * supported.
 */
package garrerex_client;

import garrerex.AbstractConfigurationSettings;
import garrerex.AbstractUserSettings;
import garrerex.DentalUnitSettings;
import garrerex.DentalUnitUserSettings;
import garrerex.SettingsFactory;

/**
 * Settings of the compact unit (types 1 and 2). User settings are the unit's EEPROM blocks one
 * after another, in the order of BLOCK_SIZES; each block is checked by DentalUnitUserSettings.
 * Configuration settings are kept as the unit gave them.
 */
public class CompactSettingsFactory implements SettingsFactory {
	/** misc, instruments, instrument positions, UBC chair positions, chair positions, BAMX, operating light */
	static final int[] BLOCK_SIZES = { 76, 80, 8, 108, 36, 60, 6 };

	public DentalUnitSettings createUserSettings(byte[] settings, int unitType, String firmwareVer) throws Exception {
		return new UserSettings(settings, unitType, firmwareVer);
	}

	public DentalUnitSettings createCalibrationSettings(byte[] settings, int unitType, String firmwareVersion) throws Exception {
		// Always throws, so callers must not ask this factory for calibration settings.
		throw new UnsupportedOperationException();
	}

	public DentalUnitSettings createConfigurationSettings(byte[] settings, int unitType, String firmwareVersion) throws Exception {
		return new ConfigurationSettings(settings, unitType, firmwareVersion);
	}

	private static class UserSettings extends AbstractUserSettings {
		private final DentalUnitUserSettings m_Blocks;

		UserSettings(byte[] settings, int unitType, String firmwareVer) throws Exception {
			super(unitType, firmwareVer);
			// The blocks add up to 374 bytes, so null or any other length is rejected before
			// anything is copied.
			int total = 0;
			for (int size : BLOCK_SIZES)
				total += size;
			if (settings == null || settings.length != total)
				throw new Exception("Compact unit user settings must be " + total + " bytes");
			m_Blocks = new DentalUnitUserSettings(unitType);
			m_Blocks.setMainboardSWVersion(firmwareVer);
			byte[][] blocks = new byte[BLOCK_SIZES.length][];
			// pos moves on by the size of the block just copied: block 3 starts at 76 + 80 + 8 =
			// 164.
			for (int i = 0, pos = 0; i < blocks.length; pos += BLOCK_SIZES[i++]) {
				blocks[i] = new byte[BLOCK_SIZES[i]];
				System.arraycopy(settings, pos, blocks[i], 0, BLOCK_SIZES[i]);
			}
			m_Blocks.setCupMiscParams(blocks[0]);
			m_Blocks.setInstrumentSettings(blocks[1]);
			m_Blocks.setInstrumentPositionSettings(blocks[2]);
			m_Blocks.set_UBC_ChairPositionSettings(blocks[3]);
			m_Blocks.setChairPositionSettings(blocks[4]);
			m_Blocks.setBAMXSettings(blocks[5]);
			m_Blocks.setOpLightSettings(blocks[6]);
		}

		public byte[] getSettings() {
			// Read back in the order the constructor split the blocks, so the bytes are rejoined
			// in the same layout.
			byte[][] blocks = { m_Blocks.getCupMiscParams(), m_Blocks.getInstrumentSettings(), m_Blocks.getInstrumentPositionSettings(),
					m_Blocks.get_UBC_ChairPositionSettings(), m_Blocks.getChairPositionSettings(), m_Blocks.getBAMXSettings(),
					m_Blocks.getOpLightSettings() };
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (byte[] block : blocks)
				out.write(block, 0, block.length);
			return out.toByteArray();
		}
	}

	private static class ConfigurationSettings extends AbstractConfigurationSettings {
		private final byte[] m_Settings;

		ConfigurationSettings(byte[] settings, int unitType, String firmwareVer) {
			super(unitType, firmwareVer);
			// Keeps the caller's array itself, so later changes to it show through getSettings.
			m_Settings = settings;
		}

		public byte[] getSettings() {
			return m_Settings;
		}
	}
}
