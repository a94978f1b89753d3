/*
 * Mutable 2D vector whose arithmetic writes the result into this, with dot product, length and
 * angle.
 */
package romexis_lib_imaging.tools;

/**
 * A 2D vector of doubles.
 */
public class RxVector2d {

	public double m_X;
	public double m_Y;

	public RxVector2d() {
	}

	public RxVector2d(double x, double y) {
		m_X = x;
		m_Y = y;
	}

	/** this = this - p */
	public void sub(RxPoint2d p) {
		// Subtracting a point lets a vector be turned into the offset from that point.
		m_X -= p.m_X;
		m_Y -= p.m_Y;
	}

	/** this = a - b */
	public void sub(RxVector2d a, RxVector2d b) {
		m_X = a.m_X - b.m_X;
		m_Y = a.m_Y - b.m_Y;
	}

	/** this = a + b */
	public void add(RxVector2d a, RxVector2d b) {
		m_X = a.m_X + b.m_X;
		m_Y = a.m_Y + b.m_Y;
	}

	public double dot(RxVector2d v) {
		return m_X * v.m_X + m_Y * v.m_Y;
	}

	public double length() {
		return Math.sqrt(m_X * m_X + m_Y * m_Y);
	}

	/** The angle to v in radians, 0 to PI. */
	public double angle(RxVector2d v) {
		// A zero-length vector makes c NaN, and the clamp passes NaN through, so the result is
		// NaN.
		double c = dot(v) / (length() * v.length());
		// The clamp catches rounding that pushes c just past plus or minus 1, where acos would
		// return NaN.
		return Math.acos(Math.max(-1.0, Math.min(1.0, c)));
	}
}
