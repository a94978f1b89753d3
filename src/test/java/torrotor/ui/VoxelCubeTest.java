/*
 * Checks VoxelCube arithmetic on an 8 × 8 × 8 volume built straight from a RawImage: the HU
 * sampled around a point and over a rectangle, and the lookup table and window and level values
 * that updateLookupTable derives.
 */
package torrotor.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;

import torrotor.panoramic.tools.RxPoint3d;

public class VoxelCubeTest {

	/** an 8 x 8 x 8 volume whose value is 1000 + 10 * x (HU 10 * x). */
	private static VoxelCube cube() {
		short[][] d = new short[8][64];
		for (int z = 0; z < 8; z++) {
			for (int i = 0; i < 64; i++) {
				// i runs over 8 rows of 8, so i % 8 is x; at x = 4 the stored 1040 gives HU 40
				// once the offset 1000 is taken off.
				d[z][i] = (short) (1000 + 10 * (i % 8));
			}
		}
		CImage ci = new CImage(new ImageInfo(), null);
		ci.setRawImage(new RawImage(8, 8, 8, d, null));
		VoxelCube c = new VoxelCube();
		c.setCImage(ci);
		return c;
	}

	@Test
	public void huIsTheMeanAroundThePointLessTheOffset() {
		VoxelCube c = cube();
		// across z: x - 1, x, x + 1 average to x
		assertEquals(40, c.getHU3x3(new RxPoint3d(4, 4, 4), CubeOrientation.DIR_Z));
		// across x: only x itself counts
		assertEquals(40, c.getHU3x3(new RxPoint3d(4, 4, 4), CubeOrientation.DIR_X));
		// Three steps along x from x = 2 and two along y: the expected 30, 20 and 40 are the mean,
		// lowest and highest of HU 20, 30 and 40.
		double[] r = c.getRectangularHU(new Vec3(2, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 3, 2);
		assertEquals(30, r[0], 1e-9);
		assertEquals(20, r[1], 1e-9);
		assertEquals(40, r[2], 1e-9);
	}

	@Test
	public void levelsMapTheWindowOntoTheGrayRange() {
		VoxelCube c = cube();
		c.updateLookupTable(1000, 2000);
		int[] lut = c.getRGBLookupTable();
		// & 255 keeps the low byte of the packed RGB; entries 1500 to 2500 are expected to span 0
		// to 255, about 127 at 2000, which fits 1000 as the width and 2000 as the middle.
		assertEquals(0, lut[1500] & 255);
		assertEquals(255, lut[2500] & 255);
		assertEquals(127, lut[2000] & 255, 1);
		c.updateLookupTable(1000, 3000, 1.0);
		// From 1000 and 3000 the expected window 2000 is their difference and the level 2000 their
		// midpoint.
		assertEquals(2000, c.getWindowValue());
		assertEquals(2000, c.getLevelValue());
	}
}
