/*
 * Fills a UnitSettings record with counting bytes and wraps it in CUnitSettings set to global.
 * getGarrerexSettings must then give seven unit blocks that, joined in the listed order, rebuild
 * the stored bytes exactly. Once the stored data is one byte longer, it must give null.
 */
package vallanix.types;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import garrerex.DentalUnitUserSettings;

import romexis_lib_resource.typesg.UnitSettings;

public class CUnitSettingsTest {

	@Test
	public void storedDataSplitsIntoUnitBlocksAndBack() throws Exception {
		// 374 bytes in all; the cast to byte keeps the low eight bits, so the values run 0 to 127,
		// then -128 upward, and no block shares its neighbour's bytes.
		byte[] data = new byte[76 + 80 + 8 + 108 + 36 + 60 + 6];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		UnitSettings stored = new UnitSettings();
		stored.setData(data);
		CUnitSettings settings = new CUnitSettings(stored);
		settings.setToGlobal(true);

		DentalUnitUserSettings unit = settings.getGarrerexSettings();
		assertEquals(CUnitSettings.INDEX_GLOBAL_SETTING, unit.getSettingIndex());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] block : new byte[][] { unit.getCupMiscParams(), unit.getInstrumentSettings(), unit.getInstrumentPositionSettings(),
				unit.get_UBC_ChairPositionSettings(), unit.getChairPositionSettings(), unit.getBAMXSettings(), unit.getOpLightSettings() })
			out.write(block);
		assertArrayEquals(data, out.toByteArray());

		stored.setData(new byte[data.length + 1]);
		assertNull(settings.getGarrerexSettings());
	}
}
