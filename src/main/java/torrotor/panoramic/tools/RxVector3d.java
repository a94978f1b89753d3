/*
 * A mutable 3D vector with in-place subtraction, its length, and the angle to another vector from
 * the normalised dot product.
 */
package torrotor.panoramic.tools;

/**
 * Vector in 3D space with double components.
 */
public class RxVector3d
{
	public double m_X;
	public double m_Y;
	public double m_Z;

	public RxVector3d()
	{
	}

	public RxVector3d(double x, double y, double z)
	{
		m_X = x;
		m_Y = y;
		m_Z = z;
	}

	public RxVector3d(RxPoint3d pnt)
	{
		this(pnt.m_X, pnt.m_Y, pnt.m_Z);
	}

	/** this -= vec */
	public void sub(RxVector3d vec)
	{
		m_X -= vec.m_X;
		m_Y -= vec.m_Y;
		m_Z -= vec.m_Z;
	}

	public double length()
	{
		return Math.sqrt(m_X * m_X + m_Y * m_Y + m_Z * m_Z);
	}

	/** @return the angle between this and vec in radians, 0..PI */
	public double angle(RxVector3d vec)
	{
		double cos = (m_X * vec.m_X + m_Y * vec.m_Y + m_Z * vec.m_Z) / (length() * vec.length());
		// The clamp stops rounding from producing a value such as 1.0000000002, which would make
		// acos return NaN. If either vector has zero length, cos is NaN, which the clamp passes
		// through.
		return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
	}
}
