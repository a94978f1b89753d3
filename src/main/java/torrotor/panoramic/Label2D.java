/*
 * Keeps a label's image position together with its offset from an anchor, which is one control
 * point or the midpoint of two. set moves the label and, once it has an anchor, stores the new
 * offset. updatePosition reapplies that offset after the anchor points move. A position given
 * before any anchor is flagged in m_Placed and turned into an offset when setPoints arrives. The
 * drawing code stores the drawn frame through setDrawRect, and contains tests against it.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.awt.Rectangle;

import romexis_lib_imaging.tools.PointProjection;
import torrotor.panoramic.tools.RxPoint3d;

/**
 * Text label of a measurement. It keeps its offset from the anchor point(s) it belongs to, so it
 * follows them when the measurement moves; the label itself can be dragged to a new offset.
 */
public class Label2D
{
	public static final int TEXT = 0;
	public static final int LENGTH = 1;
	public static final int ANGLE = 2;

	/** label position in image coordinates */
	public double m_X;
	public double m_Y;

	private int m_Index;
	private PointProjection m_Pnt1;
	private PointProjection m_Pnt2;
	/**
	 * Default offset of 10 right and 10 up (negative y), used until set() stores an offset.
	 */
	private double m_OffX = 10;
	private double m_OffY = -10;
	/** true when set() placed the label before it had an anchor */
	private boolean m_Placed = false;
	/** frame of the drawn label in view coordinates, for hit tests */
	private Rectangle m_DrawRect;

	/**
	 * @param type TEXT, LENGTH or ANGLE
	 * @param index index of the label in its measurement
	 * @param moduleKey key of the view
	 */
	public Label2D(int type, int index, String moduleKey)
	{
		m_Index = index;
	}

	public int getIndex()
	{
		return m_Index;
	}

	public void set(double x, double y)
	{
		m_X = x;
		m_Y = y;

		if (m_Pnt1 == null)
		{
			m_Placed = true;
		}
		else
		{
			// Example: anchor (100, 50) and set(130, 40) store the offset (30, -10).
			m_OffX = x - anchorX();
			m_OffY = y - anchorY();
		}
	}

	/** Anchors the label to one point. */
	public void setPoint1(PointProjection pnt)
	{
		setPoints(pnt, null);
	}

	/** Anchors the label to the middle of two points (or to pnt1 if pnt2 is null). */
	public void setPoints(PointProjection pnt1, PointProjection pnt2)
	{
		m_Pnt1 = pnt1;
		m_Pnt2 = pnt2;

		if (m_Placed)
		{
			// a position restored before the anchor keeps its place
			m_Placed = false;
			set(m_X, m_Y);
		}
		// When no position was restored, the default or earlier offset places the label next to
		// the new anchor.
		updatePosition();
	}

	private double anchorX()
	{
		// Requires m_Pnt1; both callers run only once an anchor is set.
		return m_Pnt2 == null ? m_Pnt1.m_X : (m_Pnt1.m_X + m_Pnt2.m_X) / 2.0;
	}

	private double anchorY()
	{
		return m_Pnt2 == null ? m_Pnt1.m_Y : (m_Pnt1.m_Y + m_Pnt2.m_Y) / 2.0;
	}

	/** Places the label at its offset from the anchor. */
	public void updatePosition()
	{
		if (m_Pnt1 != null)
		{
			m_X = anchorX() + m_OffX;
			m_Y = anchorY() + m_OffY;
		}
	}

	public RxPoint3d getPositionPnt()
	{
		// Z comes from the first anchor, or 0 while the label has none.
		return new RxPoint3d(m_X, m_Y, m_Pnt1 == null ? 0 : m_Pnt1.m_Z);
	}

	public void setDrawRect(Rectangle rect)
	{
		m_DrawRect = rect;
	}

	/**
	 * @param pnt view point
	 * @param scale view scale
	 * @param minY first image row shown in the view
	 * @return true when pnt hits the drawn label frame
	 */
	public boolean contains(Point pnt, double scale, int minY)
	{
		// The stored frame is in scaled view coordinates measured from the image's first row, so
		// the pointer y is shifted by minY * scale; for example, minY 20 at scale 2 adds 40.
		// Before the first draw the frame is null and nothing hits.
		return m_DrawRect != null && m_DrawRect.contains(pnt.x, pnt.y + (int)(minY * scale));
	}
}
