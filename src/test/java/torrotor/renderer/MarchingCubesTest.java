/*
 * Runs marching cubes at level 1000 on a ball-shaped ramp in a 20³ volume with 0.5 mm voxels.
 * Every vertex must lie on the sphere of radius R, and every normal must point outwards. The
 * triangles must add up to the sphere's area. The STL export of the same ball is checked for its
 * byte size and its triangle count.
 */
package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.vecmath.Vector3f;

import org.junit.Test;

import romexis_lib_imaging.types.RawImage;

import torrotor.ui.ExportSTLDlg;

public class MarchingCubesTest {

	static final int N = 20;
	static final double C = 9.5, CZ = 6.5, R = 6;

	/** a ball of radius R voxels round (C, C, CZ) in an N^3 volume: 1000 on its surface, 400 more per voxel inwards. */
	static short[][] ball() {
		short[][] d = new short[N][N * N];
		for (int z = 0; z < N; z++) {
			for (int y = 0; y < N; y++) {
				for (int x = 0; x < N; x++) {
					double r = Math.sqrt((x - C) * (x - C) + (y - C) * (y - C) + (z - CZ) * (z - CZ));
					// Outside the ball the ramp keeps falling, and Math.max holds it at 0 beyond
					// 1000 / 400 + 6 = 8.5 voxels from the centre.
					d[z][y * N + x] = (short) Math.max(0, 1000 + 400 * (R - r));
				}
			}
		}
		return d;
	}

	@Test
	public void sphereSurfaceLiesOnTheSphereFacingOutwards() {
		MarchingCubes mc = new MarchingCubes(false, null);
		// The coordinates come out in mm at 0.5 per voxel, so they are divided by 0.5 below to get
		// back to voxels.
		mc.GenerateSurface2(ball(), (short) 1000, N, N, N, 0.5f, 0.5f, 0.5f);
		float[] c = mc.getCoordinates();
		double area = 0;
		for (int t = 0; t < mc.getTriangleCount(); t++) {
			double cx = 0, cy = 0, cz = 0;
			for (int k = 0; k < 3; k++) {
				// z counts from the last frame up
				double x = c[t * 9 + k * 3] / 0.5 - C, y = c[t * 9 + k * 3 + 1] / 0.5 - C, z = c[t * 9 + k * 3 + 2] / 0.5 - (N - 1 - CZ);
				assertEquals(R, Math.sqrt(x * x + y * y + z * z), 0.2);
				cx += x;
				cy += y;
				cz += z;
			}
			Vector3f n = mc.getNormal(t);
			// The sum of the vertices is three times the centroid, so a positive dot product means
			// the normal points away from the centre.
			assertTrue(n.x * cx + n.y * cy + n.z * cz > 0);
			Vector3f u = new Vector3f(c[t * 9 + 3] - c[t * 9], c[t * 9 + 4] - c[t * 9 + 1], c[t * 9 + 5] - c[t * 9 + 2]);
			Vector3f v = new Vector3f(c[t * 9 + 6] - c[t * 9], c[t * 9 + 7] - c[t * 9 + 1], c[t * 9 + 8] - c[t * 9 + 2]);
			Vector3f w = new Vector3f();
			w.cross(u, v);
			// Half the cross product's length is the triangle's area, in mm² like the coordinates.
			area += w.length() / 2;
		}
		// sphere of radius 3 mm
		assertEquals(4 * Math.PI * 9, area, 4 * Math.PI * 9 * 0.05);
	}

	@Test
	public void stlExportWritesEveryTriangle() throws Exception {
		File f = File.createTempFile("ball", ".stl");
		f.deleteOnExit();
		int n = ExportSTLDlg.writeSTL(new RawImage(N, N, N, ball(), null), (short) 1000, 0.5f, f);
		assertTrue(n > 100);
		// Binary STL: an 80-byte header and a 4-byte count (84), then 50 bytes per triangle: a
		// normal and three vertices as 12 floats (48), plus 2 attribute bytes.
		assertEquals(84 + 50L * n, f.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.skipBytes(80);
			// STL stores the count little-endian and DataInputStream reads big-endian, hence
			// reverseBytes.
			assertEquals(n, Integer.reverseBytes(in.readInt()));
		}
	}
}
