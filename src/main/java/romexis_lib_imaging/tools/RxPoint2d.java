/*
 * Mutable 2D double point with Euclidean distance and linear interpolation between two points.
 */
package romexis_lib_imaging.tools;

/**
 * Point in 2D space with double coordinates.
 */
public class RxPoint2d {

	public double m_X;
	public double m_Y;

	public RxPoint2d() {
	}

	public RxPoint2d(double x, double y) {
		set(x, y);
	}

	public void set(double x, double y) {
		m_X = x;
		m_Y = y;
	}

	public void set(RxPoint2d p) {
		set(p.m_X, p.m_Y);
	}

	public double distance(RxPoint2d p) {
		// From (0, 0) to (3, 4) the distance is 5.
		return Math.hypot(m_X - p.m_X, m_Y - p.m_Y);
	}

	/** this = a + (b - a) * t */
	public void interpolate(RxPoint2d a, RxPoint2d b, double t) {
		set(a.m_X + (b.m_X - a.m_X) * t, a.m_Y + (b.m_Y - a.m_Y) * t);
	}
}
