/*
 * Float 2D point whose distance is worked out in double.
 */
package romexis_lib_imaging.tools;

/**
 * Point in 2D space with float coordinates.
 */
public class RxPoint2f {

	public float m_X;
	public float m_Y;

	public RxPoint2f() {
	}

	public RxPoint2f(float x, float y) {
		m_X = x;
		m_Y = y;
	}

	public double distance(RxPoint2f p) {
		// The float differences are widened to double before hypot.
		return Math.hypot(m_X - p.m_X, m_Y - p.m_Y);
	}
}
