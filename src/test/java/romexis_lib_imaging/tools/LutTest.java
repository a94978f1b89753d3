/*
 * Checks the 16-bit window table and the 8-bit contrast and brightness table that Lut fills.
 */
package romexis_lib_imaging.tools;

import static org.junit.Assert.*;

import java.awt.image.ByteLookupTable;

import org.junit.Test;

public class LutTest {

	@Test
	public void windowAndContrastTables() {
		short[] lut = new short[4096];
		// The window 1000..3000 is spread over 0..4095, so 2000 lies halfway at 4095 / 2, rounded
		// to 2048; values outside the window clip to the ends, and passing false inverts the
		// table, so 500 gives 4095.
		Lut.calcLut16(lut, 4095, true, 1000, 3000, 1.0);
		assertEquals(0, lut[500]);
		assertEquals(2048, lut[2000]);
		assertEquals(4095, lut[3500]);
		Lut.calcLut16(lut, 4095, false, 1000, 3000, 1.0);
		assertEquals(4095, lut[500]);

		ByteLookupTable table = (ByteLookupTable) Lut.createLookupTable(24);
		Lut.calcContrastLut(table, 0, 0, 255);
		assertEquals(200, table.getTable()[0][200] & 0xff);
		// full contrast doubles the distance from the middle; brightness shifts by percent
		Lut.calcContrastLut(table, 50, 10, 255);
		assertEquals(0, table.getTable()[0][50] & 0xff);
		assertEquals(255, table.getTable()[0][200] & 0xff);
		// Brightness of 10 percent of 255 adds 25.5, so the middle value 128 ends at 154.
		assertEquals(154, table.getTable()[0][128] & 0xff);
	}
}
