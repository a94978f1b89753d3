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
}
