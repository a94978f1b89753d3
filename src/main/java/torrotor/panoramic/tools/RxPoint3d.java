/*
 * A mutable 3D point whose arithmetic writes its result into the receiver. equals and hashCode use
 * the exact coordinates.
 */
package torrotor.panoramic.tools;

/**
 * Point in 3D space with double coordinates.
 */
public class RxPoint3d
{
	public double m_X;
	public double m_Y;
	public double m_Z;

	public RxPoint3d()
	{
	}

	public RxPoint3d(double x, double y, double z)
	{
		m_X = x;
		m_Y = y;
		m_Z = z;
	}

	public RxPoint3d(RxPoint3d pnt)
	{
		this(pnt.m_X, pnt.m_Y, pnt.m_Z);
	}

	public void set(double x, double y, double z)
	{
		m_X = x;
		m_Y = y;
		m_Z = z;
	}

	/** this += pnt */
	public void add(RxPoint3d pnt)
	{
		// Passing this as pnt1 works because set receives all three sums before any field changes.
		// sub allows the same aliasing.
		add(this, pnt);
	}

	/** this = pnt1 + pnt2 */
	public void add(RxPoint3d pnt1, RxPoint3d pnt2)
	{
		set(pnt1.m_X + pnt2.m_X, pnt1.m_Y + pnt2.m_Y, pnt1.m_Z + pnt2.m_Z);
	}

	/** this = pnt1 - pnt2 */
	public void sub(RxPoint3d pnt1, RxPoint3d pnt2)
	{
		set(pnt1.m_X - pnt2.m_X, pnt1.m_Y - pnt2.m_Y, pnt1.m_Z - pnt2.m_Z);
	}

	public double distance(RxPoint3d pnt)
	{
		double dx = m_X - pnt.m_X;
		double dy = m_Y - pnt.m_Y;
		double dz = m_Z - pnt.m_Z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof RxPoint3d))
		{
			return false;
		}
		RxPoint3d p = (RxPoint3d)o;
		// Exact double comparison, so points that differ only by rounding are not equal.
		return m_X == p.m_X && m_Y == p.m_Y && m_Z == p.m_Z;
	}

	public int hashCode()
	{
		// Each coordinate's hash is weighted by a power of 31: x by 961, y by 31 and z by 1.
		return Double.hashCode(m_X) * 31 * 31 + Double.hashCode(m_Y) * 31 + Double.hashCode(m_Z);
	}
}
