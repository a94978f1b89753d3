/*
 * Int 2D point with value equality, so it can serve as a hash key.
 */
package romexis_lib_imaging.tools;

/**
 * Point in 2D with int coordinates; equal when the coordinates are equal.
 */
public class RxPoint2i
{
	public int m_X;
	public int m_Y;

	public RxPoint2i(int x, int y)
	{
		m_X = x;
		m_Y = y;
	}

	public boolean equals(Object o)
	{
		return o instanceof RxPoint2i && ((RxPoint2i)o).m_X == m_X && ((RxPoint2i)o).m_Y == m_Y;
	}

	public int hashCode()
	{
		// Equal points give equal hashes. Changing m_X or m_Y while the point sits in a hash set
		// changes its hash, and the set no longer finds it.
		return m_X * 31 + m_Y;
	}
}
