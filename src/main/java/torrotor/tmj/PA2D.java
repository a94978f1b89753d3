/*
 * Holds one PA line of a TMJ side in image voxel coordinates. The line is built around a fixed
 * middle point. setMiddlePoint starts a new line, and each replacePnt call moves the dragged end
 * and mirrors the other end through the middle. setDataDimensions must come before replacePnt:
 * with width and height still 0, inImage rejects every point and no move takes effect. done checks
 * the length against the minimum, and drawOnImage paints the line and its middle at a view scale.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import torrotor.panoramic.tools.RxPoint3d;

/**
 * PA line of one TMJ side, drawn from its middle point outwards: the dragged point is one end and
 * the other end mirrors it about the middle. The length (in voxels) is kept at most maxLength
 * and the line is done only when it is at least minLength long.
 */
public class PA2D
{
	private String m_Side;
	private double m_MinLength;
	private double m_MaxLength;
	private int m_Width;
	private int m_Height;
	/**
	 * Null until setMiddlePoint runs. Both ends stay null until the first accepted replacePnt.
	 */
	private RxPoint3d m_Middle;
	private RxPoint3d m_CtrlPnt1;
	private RxPoint3d m_CtrlPnt2;

	/**
	 * @param pixelSize voxel size in mm
	 * @param side "R" or "L"
	 * @param minLength shortest accepted length in voxels
	 * @param maxLength longest length in voxels
	 */
	public PA2D(double pixelSize, String side, double minLength, double maxLength)
	{
		m_Side = side;
		m_MinLength = minLength;
		m_MaxLength = maxLength;
	}

	public void setDataDimensions(int width, int height)
	{
		m_Width = width;
		m_Height = height;
	}

	public void setMiddlePoint(Point pnt)
	{
		m_Middle = new RxPoint3d(pnt.x, pnt.y, 0);
		// A new middle drops the old ends, so done is false until the next accepted drag.
		m_CtrlPnt1 = null;
		m_CtrlPnt2 = null;
	}

	/**
	 * Sets the dragged end; a move that would put an end outside the image is ignored.
	 */
	public void replacePnt(Point pnt)
	{
		if (m_Middle == null)
		{
			return;
		}
		double dx = pnt.x - m_Middle.m_X;
		double dy = pnt.y - m_Middle.m_Y;
		double half = Math.sqrt(dx * dx + dy * dy);
		// A drag onto the middle itself gives no direction, and the scaling below would divide by
		// zero.
		if (half == 0)
		{
			return;
		}
		// dx, dy is half the line, so the full length 2*half is clamped. Example: middle
		// (100,100), drag to (160,180) gives half 100 and length 200. With maxLength 150 the scale
		// is 0.75, so dx=45 and dy=60, ends (55,40) and (145,160), length 150.
		if (2 * half > m_MaxLength)
		{
			dx *= m_MaxLength / (2 * half);
			dy *= m_MaxLength / (2 * half);
		}
		RxPoint3d p1 = new RxPoint3d(m_Middle.m_X - dx, m_Middle.m_Y - dy, 0);
		RxPoint3d p2 = new RxPoint3d(m_Middle.m_X + dx, m_Middle.m_Y + dy, 0);
		// Both ends are replaced together or not at all. If either end falls outside the image,
		// the previous line stays.
		if (inImage(p1) && inImage(p2))
		{
			m_CtrlPnt1 = p1;
			m_CtrlPnt2 = p2;
		}
	}

	private boolean inImage(RxPoint3d p)
	{
		// The right and bottom bounds are exclusive: x must be below m_Width and y below m_Height.
		return p.m_X >= 0 && p.m_X < m_Width && p.m_Y >= 0 && p.m_Y < m_Height;
	}

	/** @return true when the line is at least the minimal length */
	public boolean done()
	{
		// a small tolerance, so that a length clamped to the maximum also meets an equal minimum
		return m_CtrlPnt1 != null && m_CtrlPnt1.distance(m_CtrlPnt2) >= m_MinLength - 1e-6;
	}

	public RxPoint3d getCtrlPnt1()
	{
		return m_CtrlPnt1;
	}

	public RxPoint3d getCtrlPnt2()
	{
		return m_CtrlPnt2;
	}

	public String getPASide()
	{
		return m_Side;
	}

	/**
	 * Draws the line with its middle point.
	 *
	 * @param image image of the view at the given scale
	 * @param print true when drawn for printing
	 * @param scale view scale
	 * @param color false for white only
	 */
	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color)
	{
		// Nothing is drawn before the first accepted drag.
		if (m_CtrlPnt1 == null)
		{
			return;
		}
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(color ? Color.GREEN : Color.WHITE);
		g2d.setStroke(new BasicStroke(2));
		// Voxel coordinates are multiplied by scale and rounded by adding 0.5 before truncation,
		// which rounds correctly for non-negative values.
		g2d.drawLine((int)(m_CtrlPnt1.m_X * scale + 0.5), (int)(m_CtrlPnt1.m_Y * scale + 0.5),
			(int)(m_CtrlPnt2.m_X * scale + 0.5), (int)(m_CtrlPnt2.m_Y * scale + 0.5));
		// The 7x7 oval is shifted by 3 so that it is centred on the rounded middle point.
		g2d.fillOval((int)(m_Middle.m_X * scale + 0.5) - 3, (int)(m_Middle.m_Y * scale + 0.5) - 3, 7, 7);
		g2d.dispose();
	}
}
