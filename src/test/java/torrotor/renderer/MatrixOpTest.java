/*
 * Feeds Euler angles through Java 3D's Transform3D.setEuler and reads them back with
 * MatrixOp.getEulerAngles. Ordinary angles come back unchanged. At a y angle of 90 degrees x and z
 * cannot be told apart, so the test only asks that z come back as 0 and that the angles rebuild
 * the same rotation matrix.
 */
package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class MatrixOpTest {

	private static Vector3d roundTrip(double x, double y, double z) {
		Transform3D t = new Transform3D();
		t.setEuler(new Vector3d(x, y, z));
		Matrix4d m = new Matrix4d();
		t.get(m);
		return MatrixOp.getEulerAngles(m);
	}

	@Test
	public void anglesGiveBackTheRotationOfSetEuler() {
		Vector3d e = roundTrip(0.3, -0.7, 2.5);
		assertEquals(0.3, e.x, 1e-9);
		assertEquals(-0.7, e.y, 1e-9);
		assertEquals(2.5, e.z, 1e-9);
	}

	@Test
	public void gimbalLockKeepsTheRotation() {
		Vector3d e = roundTrip(0.4, Math.PI / 2, 0.1);
		Transform3D a = new Transform3D();
		a.setEuler(new Vector3d(0.4, Math.PI / 2, 0.1));
		Transform3D b = new Transform3D();
		b.setEuler(e);
		Matrix4d ma = new Matrix4d();
		Matrix4d mb = new Matrix4d();
		a.get(ma);
		b.get(mb);
		assertEquals(0.0, e.z, 0.0);
		// Only the upper 3 x 3 block is compared, the rotation itself.
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				assertEquals(ma.getElement(r, c), mb.getElement(r, c), 1e-9);
	}
}
