/*
 * A 3x3 matrix that starts as the identity and can be filled with a rotation about x or y or
 * inverted in place. Every change goes through set, which overwrites all nine elements at once.
 */
package torrotor.panoramic.tools;

/**
 * A 3x3 rotation matrix with its elements as fields (row, column).
 */
public class RxMatrixImplant {

	public double m_00 = 1, m_01, m_02;
	public double m_10, m_11 = 1, m_12;
	public double m_20, m_21, m_22 = 1;

	/** Rotation by angle (radians) about the x axis. */
	public void rotX(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		set(1, 0, 0, 0, c, -s, 0, s, c);
	}

	/** Rotation by angle (radians) about the y axis. */
	public void rotY(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		set(c, 0, s, 0, 1, 0, -s, 0, c);
	}

	/** Inverts in place (by the adjugate). */
	public void invert() {
		// a, b and c are the cofactors of row 0, so det is the expansion along that row. They land
		// in column 0 of the result because the inverse is the transposed cofactor matrix divided
		// by det. Java evaluates every argument to set from the old elements before set overwrites
		// any of them. For a matrix from rotX or rotY, det is 1.
		double a = m_11 * m_22 - m_12 * m_21, b = m_12 * m_20 - m_10 * m_22, c = m_10 * m_21 - m_11 * m_20;
		double det = m_00 * a + m_01 * b + m_02 * c;
		set(a / det, (m_02 * m_21 - m_01 * m_22) / det, (m_01 * m_12 - m_02 * m_11) / det,
			b / det, (m_00 * m_22 - m_02 * m_20) / det, (m_02 * m_10 - m_00 * m_12) / det,
			c / det, (m_01 * m_20 - m_00 * m_21) / det, (m_00 * m_11 - m_01 * m_10) / det);
	}

	private void set(double a00, double a01, double a02, double a10, double a11, double a12,
			double a20, double a21, double a22) {
		m_00 = a00; m_01 = a01; m_02 = a02;
		m_10 = a10; m_11 = a11; m_12 = a12;
		m_20 = a20; m_21 = a21; m_22 = a22;
	}
}
