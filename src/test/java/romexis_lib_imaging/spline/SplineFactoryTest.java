/*
 * Checks that createCatmullRom, given four xyz control points and 4 parts per segment, returns 13
 * points, every fourth of which equals a control point.
 */
package romexis_lib_imaging.spline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplineFactoryTest {

	@Test
	public void catmullRomPassesThroughEveryControlPoint() {
		double[] ctrl = {0, 0, 0, 10, 5, 1, 20, -5, 2, 30, 0, 3};
		int parts = 4;
		double[] s = SplineFactory.createCatmullRom(ctrl, parts);
		assertEquals((3 * parts + 1) * 3, s.length);
		for (int i = 0; i < 4; i++) {
			for (int c = 0; c < 3; c++) {
				assertEquals(ctrl[i * 3 + c], s[i * parts * 3 + c], 1e-9);
			}
		}
	}
}
