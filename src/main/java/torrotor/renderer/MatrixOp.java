/*
 * Reads back the Euler angles of a rotation matrix in the order Transform3D.setEuler builds them.
 * The second overload only allocates the result vector for the first.
 */
package torrotor.renderer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Matrix helpers for the renderer.
 */
public class MatrixOp {

	private MatrixOp() {
	}

	/**
	 * Euler angles (radians) of the rotation part of the matrix, in the convention of
	 * Transform3D.setEuler: the matrix is Rz(z) * Ry(y) * Rx(x), so setEuler with the result gives
	 * the same rotation back. At y = +-90 degrees x and z are not separable; z is then 0.
	 */
	public static void getEulerAngles(Matrix4d m, Vector3d euler) {
		// In Rz*Ry*Rx, m20 is -sin(y). Clamping keeps asin defined when rounding pushes it just
		// past 1.
		double sinY = -m.m20;
		if (sinY > 1.0) {
			sinY = 1.0;
		} else if (sinY < -1.0) {
			sinY = -1.0;
		}
		euler.y = Math.asin(sinY);
		if (Math.abs(sinY) < 1.0 - 1e-12) {
			euler.x = Math.atan2(m.m21, m.m22);
			euler.z = Math.atan2(m.m10, m.m00);
		} else {
			// At the lock, only x - z (y = +90 degrees) or x + z (y = -90 degrees) is defined, so
			// all of it goes into x.
			euler.x = Math.atan2(-m.m12, m.m11);
			euler.z = 0.0;
		}
	}

	public static Vector3d getEulerAngles(Matrix4d m) {
		Vector3d euler = new Vector3d();
		getEulerAngles(m, euler);
		return euler;
	}
}
