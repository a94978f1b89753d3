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
}
