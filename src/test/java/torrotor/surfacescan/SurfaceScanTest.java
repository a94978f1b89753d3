/*
 * Exercises the surface scan classes on a synthetic 30 x 30 grid. The tests cover writing and
 * reading a scan file, fitting a moved copy back with doICP and measuring the surface deviation,
 * counting exported OBJ vertices, cutting triangles and resetting the cut, and the sharpening
 * filter. Each test builds its own scan through scan(), so the tests share no state.
 */
package torrotor.surfacescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import com.planmeca.jicp.JICP;

public class SurfaceScanTest {

	private static final int W = 30, H = 30;

	/** A face-like grid scan, one point missing. */
	private static ProFaceImage scan() {
		Point3d[] mesh = new Point3d[W * H];
		for (int r = 0; r < H; r++) {
			for (int c = 0; c < W; c++) {
				double x = c - W / 2.0, y = r - H / 2.0;
				// The coordinates are centred on the grid, and the height adds a wave to a bowl,
				// so the surface is curved unevenly rather than flat.
				mesh[r * W + c] = new Point3d(x, y, 0.04 * x * x + 0.02 * y * y + 3 * Math.sin(x / 4) * Math.cos(y / 5));
			}
		}
		// Point 5 is left out, so writing, reading, fitting and exporting must all cope with a
		// null grid point. The OBJ test expects W * H - 1 vertices because of it.
		mesh[5] = null;
		// The flag array allows two triangles per cell, 2 x 29 x 29 in all, and every flag starts
		// false.
		return new ProFaceImage(3, 20240131, 101500, "PF-1", W, H, mesh, null, new boolean[2 * (W - 1) * (H - 1)],
				null, null, null);
	}

	@Test
	public void aMovedCopyIsFittedBackAndItsDeviationReadsNearZero() throws Exception {
		File pro = File.createTempFile("scan", ".pro");
		pro.deleteOnExit();
		// The scan is written and read back, so the fit works on points as they come from the
		// file.
		assertTrue(new ProFaceImageWriter().writeFile(pro.getPath(), scan()));
		ProFaceImage before = new ProFaceImageReader(Files.readAllBytes(pro.toPath())).getProFaceImage();

		Matrix4d move = new Matrix4d();
		move.rotZ(0.05);
		move.setTranslation(new Vector3d(0.4, -0.3, 0.2));
		Point3d[] after = before.getPointsInSelection();
		for (Point3d p : after) {
			move.transform(p);
		}
		Matrix4d start = new Matrix4d();
		start.setIdentity();
		Matrix4d fit = new Matrix4d();
		// A mean squared error below 1e-6 means the fit has brought the moved copy back onto the
		// read points.
		JICP icp = new JICP(100, 0.005, 1e-14, null);
		icp.doICP(after, before.getPointsInSelection(), start, fit, 100);
		assertTrue(icp.getMSEError() < 1e-6);

		// Each non-null point is copied and then transformed by move followed by fit, which leaves
		// before's own coordinates unmoved. If fit undoes move, fitted lies on the original grid.
		Point3d[] fitted = before.getCoordinates().clone();
		for (int i = 0; i < fitted.length; i++) {
			if (fitted[i] != null) {
				fitted[i] = new Point3d(fitted[i]);
				move.transform(fitted[i]);
				fit.transform(fitted[i]);
			}
		}
		// The geometry is built here so that before's normals are available to the deviation
		// calculator.
		before.createGeometryInfo(false, null);
		SurfaceDeviationCalculator sdc = new SurfaceDeviationCalculator(before.getNormals(), fitted,
				before.getCoordinates(), W, H, W, H);
		// NaN marks points with no measured distance, such as the missing point. Every measured
		// point must lie within 1e-3, and more than 450 of the 900 points must be measured.
		int measured = 0;
		for (double d : sdc.m_DistanceArray) {
			if (!Double.isNaN(d)) {
				assertEquals(0, d, 1e-3);
				measured++;
			}
		}
		assertTrue(measured > W * H / 2);
	}

	@Test
	public void objExportHoldsEveryMeshPoint() throws Exception {
		File dir = Files.createTempDirectory("obj").toFile();
		new ProFaceToOBJConverter().convert(scan(), dir.getPath(), "face");
		long vertices = Files.lines(new File(dir, "face.obj").toPath()).filter(l -> l.startsWith("v ")).count();
		assertEquals(W * H - 1, vertices);
	}

	@Test
	public void aCutSurvivesSavingAndResetRestoresIt() throws Exception {
		ProFaceImage pfi = scan();
		// There are three indices per triangle, so the index count divided by 3 gives the enabled
		// triangle count.
		int triangles = pfi.createGeometryInfo(false, null).getCoordinateIndices().length / 3;
		// The first six indices are two triangles' worth, and the later check expects exactly two
		// fewer triangles after saving.
		int[] cut = java.util.Arrays.copyOf(pfi.getIndices(), 6);
		pfi.cutData(cut);

		File pro = File.createTempFile("cut", ".pro");
		pro.deleteOnExit();
		new ProFaceImageWriter().writeFile(pro.getPath(), pfi);
		ProFaceImage read = new ProFaceImageReader(Files.readAllBytes(pro.toPath())).getProFaceImage();
		assertEquals(triangles - 2, read.createGeometryInfo(false, null).getCoordinateIndices().length / 3);

		// resetCut on the scan read from the file brings back every triangle, so the file keeps
		// the cut without dropping the cut triangles' points.
		read.resetCut();
		assertEquals(triangles, read.createGeometryInfo(false, null).getCoordinateIndices().length / 3);
	}

	@Test
	public void sharpeningKeepsBrightResults() {
		byte[] data = new byte[5 * 5 * 3], buf = new byte[data.length];
		java.util.Arrays.fill(data, (byte) 200);
		// The pixel at row 2, column 2 of a 5 x 5 image with three bytes per pixel starts at byte
		// (2 * 5 + 2) * 3 = 36. Only its first byte is darkened.
		int centre = (2 * 5 + 2) * 3;
		data[centre] = 100;
		new ProFaceImageControl().sharpen(5, data, buf, 5, 5);
		// (52 * 200 - 8 * 100) / 52 = 184, half of it and half of 100 give 142
		assertEquals(142, buf[centre] & 0xff);
	}
}
