/*
 * A control point of a 2D view kept in data coordinates. The projecting code sets its visibility
 * and plane distance, and the point offers hit testing against screen points and the handle shape
 * to draw. Screen position is data coordinate times scale, with rows counted from minY, and
 * contains uses that same mapping.
 */
package romexis_lib_imaging.tools;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A control point projected onto a 2D view: its data coordinates, its distance from the view
 * plane, whether it shows there, and the handle drawn for it.
 */
public class PointProjection {

	/**
	 * Any shape value other than CIRCLE draws a rectangle.
	 */
	public static final int RECTANGLE = 0;
	public static final int CIRCLE = 1;

	/**
	 * set and transform write x and y. Only the three-argument set writes m_Z.
	 */
	public double m_X;
	public double m_Y;
	public double m_Z;

	private final int m_Index;
	/** handle size in screen pixels. */
	private final int m_Size;
	private final int m_Shape;
	/** how near (screen pixels) a click must come to hit the point. */
	private final int m_Range;
	/**
	 * Only setVisible changes this flag, and only to true.
	 */
	private boolean m_Visible;
	private double m_PlaneDistance;

	public PointProjection(int index, int size, int shape, int range) {
		m_Index = index;
		m_Size = size;
		m_Shape = shape;
		m_Range = range;
	}

	public int getIndex() {
		return m_Index;
	}

	public void set(double x, double y) {
		m_X = x;
		m_Y = y;
	}

	public void set(double x, double y, double z) {
		set(x, y);
		m_Z = z;
	}

	public void setVisible() {
		m_Visible = true;
	}

	public boolean isVisible() {
		return m_Visible;
	}

	public void setDistance(double d) {
		m_PlaneDistance = d;
	}

	public double getPlaneDistance() {
		return m_PlaneDistance;
	}

	/**
	 * Uses x and y only; z is ignored.
	 */
	public double distance(PointProjection p) {
		return Math.hypot(m_X - p.m_X, m_Y - p.m_Y);
	}

	public void transform(AffineTransform t) {
		// Only x and y go through the transform; m_Z stays as it was.
		Point2D p = t.transform(new Point2D.Double(m_X, m_Y), null);
		set(p.getX(), p.getY());
	}

	/** whether the screen point p (view rows from minY) lies within range of this point. */
	public boolean contains(Point p, double scale, int minY) {
		// The test is a square, not a circle: with range 5, offsets of 5 in both x and y still
		// count as a hit.
		return Math.abs(p.x - m_X * scale) <= m_Range && Math.abs(p.y - (m_Y - minY) * scale) <= m_Range;
	}

	/** the handle centred at screen point (x, y). */
	public Shape getShape(int x, int y) {
		double h = m_Size / 2.0;
		// (x, y) is the centre, so size 8 spans from x - 4 to x + 4.
		return m_Shape == CIRCLE ? new Ellipse2D.Double(x - h, y - h, m_Size, m_Size)
				: new Rectangle2D.Double(x - h, y - h, m_Size, m_Size);
	}
}
