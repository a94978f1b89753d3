/*
 * Builds a DentalUnitUserSettings for the unit type, copies the header values, then splits the
 * data bytes into its blocks in the fixed order read below. Each block's size is taken from the
 * default block the new settings object already holds, so the expected sizes depend on the unit
 * type.
 */
package vallanix.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import garrerex.DentalUnitUserSettings;

import romexis_lib_resource.typesg.UnitSettings;

/**
 * Converts the server's stored unit settings to the settings the garrerex interface takes. The
 * stored data holds the unit's blocks one after another: misc, instruments, instrument positions,
 * UBC chair positions, chair positions, BAMX, operating light.
 */
public class UnitSettingsConverter {
	private UnitSettingsConverter() {
	}

	/** Fails when the data is missing or not exactly the size of the blocks. */
	public static DentalUnitUserSettings fromRxLibToGarrerexSettings(UnitSettings settings) throws Exception {
		DentalUnitUserSettings result = new DentalUnitUserSettings(settings.getUnitType());
		result.setPersonID(settings.getPersonID());
		result.setSettingIndex(settings.getSettingIndex());
		result.setMainboardSWVersion(settings.getFirmwareVer());
		// The reads below must keep the stored block order; swapping two would fill each block
		// with the other's bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings.getData()));
		result.setCupMiscParams(read(in, result.getCupMiscParams()));
		result.setInstrumentSettings(read(in, result.getInstrumentSettings()));
		result.setInstrumentPositionSettings(read(in, result.getInstrumentPositionSettings()));
		result.set_UBC_ChairPositionSettings(read(in, result.get_UBC_ChairPositionSettings()));
		result.setChairPositionSettings(read(in, result.getChairPositionSettings()));
		result.setBAMXSettings(read(in, result.getBAMXSettings()));
		result.setOpLightSettings(read(in, result.getOpLightSettings()));
		// A ByteArrayInputStream reports its unread bytes exactly; example: blocks totalling 100
		// bytes against 104 bytes of data leave 4, and the conversion fails.
		if (in.available() > 0)
			throw new IOException("Unit settings data longer than its blocks");
		return result;
	}

	/** The next block, of the size of the given one. */
	private static byte[] read(DataInputStream in, byte[] block) throws IOException {
		byte[] next = new byte[block.length];
		// readFully throws EOFException when fewer bytes remain than the block needs, so data that
		// is too short fails as well.
		in.readFully(next);
		return next;
	}
}
