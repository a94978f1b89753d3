/*
 * Mutable holder of two public ints, set by the constructor; for example, 14:05:09.250 is stored
 * as 140509250.
 */
package ralradex.tools;

/**
 * A date (yyyymmdd) and time (HHMMSSmmm) pair, as RxTimeTools gives them.
 */
public class RxDateTime
{
	public int	m_Date;
	public int	m_Time;

	public RxDateTime(int date, int time)
	{
		m_Date = date;
		m_Time = time;
	}
}
