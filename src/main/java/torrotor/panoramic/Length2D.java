/*
 * Polyline measurement. It keeps control points in image coordinates, one Label2D per segment, and
 * m_Value, which is the total length in mm (the sum of segment lengths times the pixel size).
 * While drawing, addPoint appends points and replaceLastPnt drags the last one. contains hit-tests
 * labels, then points, then segments, and records in m_Movement and m_AttachedIndex what move will
 * shift next. The bounding box m_MinX..m_MaxY grows with each point so that a whole-element move
 * can be checked against the image limits. The wDir/hDir variants mirror points across the image
 * width or height. pointAdded, nextLabel, updateValue, getLabelText and drawSegment are
 * overridable hooks.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Vector2d;

import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2f;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.SlicePanel;

/**
 * Length measurement: a line or polyline through control points, each segment with a label
 * showing its length in mm. Base of the other measurement elements.
 */
public class Length2D implements Model2D
{
	public Color m_Color;
	protected Color m_EditColor;
	protected Color m_PntColor = Color.WHITE;
	protected Color m_AttachedColor = Color.RED;
	protected Color m_TextColor = Color.YELLOW;
	protected Stroke m_Stroke;
	/**
	 * When true, addPoint, replaceLastPnt and move refuse positions outside pointInLimits.
	 */
	protected boolean m_LimitCheck;
	/** pixel size in mm */
	protected double m_PixelSize;
	protected String m_ModuleKey;

	/**
	 * Each point's index is its position at the time it was added. contains stores that index in
	 * m_AttachedIndex, and move and getAttachedPoint use it to look the point up here.
	 */
	protected Vector<PointProjection> m_CtrlPoints = new Vector<PointProjection>();
	/**
	 * Label i belongs to the segment between points i and i + 1; getLabelText relies on this
	 * order.
	 */
	protected Vector<Label2D> m_Labels = new Vector<Label2D>();
	/** labels given before their segment exists */
	protected Vector<Label2D> m_PendingLabels = new Vector<Label2D>();

	/**
	 * True until the first updateLimits call, which seeds the bounding box.
	 */
	protected boolean m_First = true;
	protected boolean m_Done = false;
	protected boolean m_Activated = false;
	protected boolean m_Attached = false;
	protected boolean m_Moved = false;
	protected boolean m_TextMove = false;
	/** 0 - whole element, 1 - control point, 2 - label */
	protected int m_Movement = 0;
	/**
	 * Index of the grabbed control point or label, set by contains.
	 */
	protected int m_AttachedIndex = 0;
	/**
	 * Last pointer position in image coordinates; move shifts by the difference from it.
	 */
	protected Point m_PrevPnt = new Point();
	/**
	 * Total whole-element shift accumulated by move.
	 */
	private RxPoint2f m_Translation = new RxPoint2f();
	/**
	 * Distance from the hit point to the nearest bounding-box edge, set by contains.
	 */
	private int m_MinDistance = 0;

	/**
	 * Bounding box of the control points in image coordinates, from rounded positions.
	 */
	protected int m_MinX;
	protected int m_MaxX;
	protected int m_MinY;
	protected int m_MaxY;
	/**
	 * When positive, the allowed y range starts here instead of at 0.
	 */
	protected int m_MinZ;
	protected int m_XSize;
	protected int m_YSize;
	protected GeneralPath m_Bounds;

	private double m_Slice;
	/**
	 * -1 until stored; stored() tests for this.
	 */
	private int m_AnnotationNumber = -1;
	protected String m_Value;
	/**
	 * Two fixed decimals, so 12.3 is shown as "12.30".
	 */
	protected DecimalFormat m_Format = new DecimalFormat("0.00");

	/**
	 * @param stroke measurement stroke
	 * @param color measurement color
	 * @param limitCheck indicates if the points must stay inside the image limits
	 * @param pixelSize image pixel size in mm
	 * @param moduleKey key of the view, in which the measurement is created
	 */
	public Length2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey)
	{
		m_Stroke = stroke;
		m_Color = color;
		m_EditColor = color;
		m_LimitCheck = limitCheck;
		m_PixelSize = pixelSize;
		m_ModuleKey = moduleKey;
	}

	/**
	 * @param xSize image width
	 * @param ySize image height
	 * @param minZ first image row of the view (positive values shift the y limits)
	 */
	public void setDataDimensions(int xSize, int ySize, int minZ)
	{
		m_XSize = xSize;
		m_YSize = ySize;
		m_MinZ = minZ;
	}

	public void setEditColor(Color color)
	{
		m_EditColor = color;
	}

	public void setSlice(double slice)
	{
		m_Slice = slice;
	}

	public double getSlice()
	{
		return m_Slice;
	}

	public void setAnnotationNumber(int number)
	{
		m_AnnotationNumber = number;
	}

	public int getAnnotationNumber()
	{
		return m_AnnotationNumber;
	}

	public boolean stored()
	{
		return m_AnnotationNumber != -1;
	}

	public String getModuleKey()
	{
		return m_ModuleKey;
	}

	public void setValue(String value)
	{
		m_Value = value;
	}

	public String getValue()
	{
		return m_Value;
	}

	public int getType()
	{
		// 3 is the length type; the slice panel's release handler dispatches on this number.
		return 3;
	}

	public int getId()
	{
		return m_AnnotationNumber;
	}

	public boolean viewType()
	{
		return true;
	}

	public void setActivated(boolean mode)
	{
		m_Activated = mode;
	}

	public void setAttached(boolean mode)
	{
		m_Attached = mode;
	}

	public boolean ctrlPntsSet()
	{
		return true;
	}

	public void setCtrlPoints(Vector<PointProjection> ctrlPnts)
	{
		m_CtrlPoints = ctrlPnts;
	}

	public boolean moved()
	{
		return m_Moved;
	}

	public int getMovement()
	{
		return m_Movement;
	}

	public int getMinFrameDistance()
	{
		return m_MinDistance;
	}

	public PointProjection getAttachedPoint()
	{
		// Needs at least one control point.
		return m_CtrlPoints.get(m_AttachedIndex);
	}

	public RxPoint2f getTranslation()
	{
		return m_Translation;
	}

	public int getCtrlCnt()
	{
		return m_CtrlPoints.size();
	}

	/** @return true when the element is complete */
	public boolean done()
	{
		return m_Done;
	}

	/**
	 * Ends the drawing of the element.
	 *
	 * @return true if the element has too few points to be kept
	 */
	public boolean finish()
	{
		m_Done = true;
		// With zero or one point there is no segment, so the caller is told to drop the element.
		return m_CtrlPoints.size() < 2;
	}

	public Vector<RxPoint3d> getCtrlPnts()
	{
		Vector<RxPoint3d> pnts = new Vector<RxPoint3d>();
		for (PointProjection pp : m_CtrlPoints)
		{
			pnts.add(new RxPoint3d(pp.m_X, pp.m_Y, pp.m_Z));
		}
		return pnts;
	}

	public Vector<RxPoint3d> getLabelPositions()
	{
		Vector<RxPoint3d> pnts = new Vector<RxPoint3d>();
		for (Label2D label : m_Labels)
		{
			pnts.add(label.getPositionPnt());
		}
		return pnts;
	}

	public void updateLabelPositions()
	{
		for (Label2D label : m_Labels)
		{
			label.updatePosition();
		}
	}

	public void addPoint(Point pnt)
	{
		addPoint(pnt.x, pnt.y, null);
	}

	public void addPoint(Point pnt, int wDir, int hDir)
	{
		Point p = mirror(pnt, wDir, hDir);
		addPoint(p.x, p.y, null);
	}

	/**
	 * Adds a control point.
	 *
	 * @param lp label to use for the element, a new one is created if null
	 */
	public void addPoint(double x, double y, Label2D lp)
	{
		// A refused point changes nothing: no label, no bounding box, no value.
		if (m_LimitCheck && !pointInLimits(x, y))
		{
			return;
		}
		// A caller-given label is queued for the next segment. A label already in use or already
		// queued is not queued again, so it never serves two segments.
		if (lp != null && !m_Labels.contains(lp) && !m_PendingLabels.contains(lp))
		{
			m_PendingLabels.add(lp);
		}

		// The index equals the current size, which keeps index and vector position equal.
		PointProjection pp = new PointProjection(m_CtrlPoints.size(), 8, PointProjection.CIRCLE, 10);
		pp.set(x, y);
		pp.setVisible();
		m_CtrlPoints.add(pp);

		pointAdded(pp);
		updateLimits((int)(x + 0.5), (int)(y + 0.5));
		updateValue();
	}

	/** Gives the new segment its label. */
	protected void pointAdded(PointProjection pp)
	{
		int n = m_CtrlPoints.size();
		// The first point has no segment. The second creates label 0, anchored on points 0 and 1.
		if (n > 1)
		{
			Label2D label = nextLabel(Label2D.LENGTH, n - 2);
			label.setPoints(m_CtrlPoints.get(n - 2), pp);
			m_Labels.add(label);
		}
	}

	/** @return the first label given by the caller, or a new one */
	protected Label2D nextLabel(int type, int index)
	{
		if (!m_PendingLabels.isEmpty())
		{
			// First in, first out: labels passed to addPoint go to segments in the order they were
			// given.
			return m_PendingLabels.remove(0);
		}
		return new Label2D(type, index, m_ModuleKey);
	}

	public void replaceLastPnt(Point pnt)
	{
		// With fewer than two points the drag adds a point instead, so the first drag after a
		// single press creates the second point and its segment.
		if (m_CtrlPoints.size() < 2)
		{
			addPoint(pnt);
			return;
		}
		if (m_LimitCheck && !pointInLimits(pnt.x, pnt.y))
		{
			return;
		}
		// The point object is moved in place. The labels hold references to it, so
		// updateLabelPositions makes them follow.
		m_CtrlPoints.lastElement().set(pnt.x, pnt.y);
		// The box only grows here; a point dragged back inward leaves the box as wide as before.
		updateLimits(pnt.x, pnt.y);
		updateLabelPositions();
		updateValue();
	}

	public void replaceLastPnt(Point pnt, int wDir, int hDir)
	{
		replaceLastPnt(mirror(pnt, wDir, hDir));
	}

	/** Sets m_Value from the control points: the polyline length in mm. */
	protected void updateValue()
	{
		double len = 0;
		// Example: points (0,0), (3,4) and (3,10) give 5 + 6 = 11 pixels, which at a pixel size of
		// 0.2 becomes "2.20".
		for (int i = 1; i < m_CtrlPoints.size(); i++)
		{
			len += m_CtrlPoints.get(i - 1).distance(m_CtrlPoints.get(i));
		}
		m_Value = m_Format.format(len * m_PixelSize);
	}

	/** @return the text of a label */
	protected String getLabelText(Label2D label)
	{
		int i = m_Labels.indexOf(label);
		// Label i measures points i and i + 1; a distance of 5 at pixel size 0.2 gives "1.00 mm".
		return m_Format.format(m_CtrlPoints.get(i).distance(m_CtrlPoints.get(i + 1)) * m_PixelSize) + " mm";
	}

	private Point mirror(Point pnt, int wDir, int hDir)
	{
		Point p = new Point(pnt);
		if (wDir < 0)
		{
			// Reflects across the width: width 500 turns x 120 into 380. Applying it twice gives
			// back the original point.
			p.x = m_XSize - p.x;
		}
		if (hDir < 0)
		{
			p.y = m_YSize - p.y;
		}
		return p;
	}

	protected boolean pointInLimits(double x, double y)
	{
		// A minZ of 0 or less (the slice panel passes -1) starts the y range at 0.
		int ylow = m_MinZ > 0 ? m_MinZ : 0;
		// Example: minZ 50 and ySize 200 allow y from 50 up to, but not including, 250.
		return x >= 0 && x < m_XSize && y >= ylow && y < ylow + m_YSize;
	}

	/**
	 * @param x movement x, or the point x if point is true
	 * @param y movement y, or the point y if point is true
	 * @param point true for a control point or label move, false for the whole element
	 */
	protected boolean movementInLimits(double x, double y, boolean point)
	{
		if (point)
		{
			return pointInLimits(x, y);
		}
		// A whole-element shift passes only if both box corners stay inside. With box x 10..90 and
		// width 100, diffX 9 passes (19..99) and 10 fails (100).
		return pointInLimits(m_MinX + x, m_MinY + y) && pointInLimits(m_MaxX + x, m_MaxY + y);
	}

	/** Widens the bounding box of the element to contain (x, y). */
	protected void updateLimits(int x, int y)
	{
		if (m_First)
		{
			m_MinX = m_MaxX = x;
			m_MinY = m_MaxY = y;
			m_First = false;
		}
		else
		{
			m_MinX = Math.min(m_MinX, x);
			m_MaxX = Math.max(m_MaxX, x);
			m_MinY = Math.min(m_MinY, y);
			m_MaxY = Math.max(m_MaxY, y);
		}
	}

	public boolean contains(Point pnt, double scale, int minY)
	{
		// Without mirroring, labels and the rest are tested with the same point.
		return contains(pnt, pnt, scale, minY);
	}

	public boolean contains(Point pnt, double scale, int minY, int wDir, int hDir)
	{
		Point p = new Point(pnt);
		if (wDir < 0)
		{
			// pnt is a view point, so it is mirrored in scaled units. The label test still gets
			// the raw point because label frames are stored as drawn on screen.
			p.x = (int)(m_XSize * scale) - pnt.x;
		}
		if (hDir < 0)
		{
			p.y = (int)(m_YSize * scale) - pnt.y;
		}
		return contains(pnt, p, scale, minY);
	}

	/**
	 * Hit test: labels first, then control points, then the lines.
	 *
	 * @param view view point, for the labels as drawn
	 * @param pnt view point in image direction
	 */
	private boolean contains(Point view, Point pnt, double scale, int minY)
	{
		boolean hit = false;

		// There is no break: every label is tested and the last hit wins.
		for (Label2D label : m_Labels)
		{
			if (label.contains(view, scale, minY))
			{
				m_AttachedIndex = label.getIndex();
				m_Movement = 2;
				hit = true;
			}
		}
		// Labels take precedence over control points, and points take precedence over lines.
		if (!hit)
		{
			for (PointProjection pp : m_CtrlPoints)
			{
				if (pp.contains(pnt, scale, minY))
				{
					m_AttachedIndex = pp.getIndex();
					m_Movement = 1;
					hit = true;
				}
			}
		}

		// View point to image coordinates: divide by scale, then add the first row. (40, 30) at
		// scale 2 with minY 10 gives (20, 25).
		Point p = new Point((int)(pnt.x / scale), (int)(pnt.y / scale) + minY);

		if (!hit)
		{
			// The tolerance is in image pixels, at least 3 and larger when zoomed out: scale 0.5
			// gives 8, scale 2 gives 3.
			double tol = Math.max(3.0, 4.0 / scale);
			for (int i = 1; i < m_CtrlPoints.size() && !hit; i++)
			{
				PointProjection a = m_CtrlPoints.get(i - 1);
				PointProjection b = m_CtrlPoints.get(i);
				if (Line2D.ptSegDist(a.m_X, a.m_Y, b.m_X, b.m_Y, p.x, p.y) <= tol)
				{
					m_Movement = 0;
					hit = true;
				}
			}
		}

		if (hit)
		{
			// The smallest of the four distances to the box edges. For box x 10..90, y 20..60 and
			// p (30, 50), min(20, 60, 30, 10) = 10.
			m_MinDistance = Math.min(Math.min(p.x - m_MinX, m_MaxX - p.x), Math.min(p.y - m_MinY, m_MaxY - p.y));
			// The first move's difference is measured from this point, and m_Attached switches on
			// the highlight when drawing.
			m_PrevPnt = p;
			m_Attached = true;
		}
		return hit;
	}

	public void move(Point currPnt, int wDir, int hDir)
	{
		move(mirror(currPnt, wDir, hDir));
	}

	public void move(Point currPnt)
	{
		if (currPnt.equals(m_PrevPnt))
		{
			return;
		}
		// currPnt must be in the same image coordinates as the point stored by contains.
		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();

		if (m_Movement == 0)
		{
			if (!m_LimitCheck || movementInLimits(diffX, diffY, false))
			{
				for (PointProjection pp : m_CtrlPoints)
				{
					pp.set(pp.m_X + diffX, pp.m_Y + diffY);
				}
				m_MinX += diffX;
				m_MaxX += diffX;
				m_MinY += diffY;
				m_MaxY += diffY;
				m_Translation.m_X += diffX;
				m_Translation.m_Y += diffY;
				updateLabelPositions();
				m_Moved = true;
			}
		}
		else if (!m_LimitCheck || movementInLimits(currPnt.getX(), currPnt.getY(), true))
		{
			if (m_Movement == 1)
			{
				PointProjection pp = m_CtrlPoints.get(m_AttachedIndex);
				pp.set(pp.m_X + diffX, pp.m_Y + diffY);
				updateLimits(currPnt.x, currPnt.y);
				updateLabelPositions();
				updateValue();
				m_Moved = true;
			}
			else
			{
				for (Label2D label : m_Labels)
				{
					// Every label with the grabbed index moves.
					if (label.getIndex() == m_AttachedIndex)
					{
						label.set(label.m_X + diffX, label.m_Y + diffY);
					}
				}
				m_TextMove = true;
				m_Moved = true;
			}
		}
		// This is updated even when a move was refused, so the next difference starts from here
		// and the element does not jump.
		m_PrevPnt = currPnt;
	}

	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color, boolean mirrored)
	{
		drawOnImage(image, 1, 1, print, scale, color, mirrored);
	}

	public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{
		Graphics2D g2d = image.createGraphics();
		drawOnImage(g2d, wDir, hDir, print, scale, color, mirrored);
		g2d.dispose();
	}

	public void drawOnImage(Graphics2D g2d, boolean print, double scale, boolean color, boolean mirrored)
	{
		drawOnImage(g2d, 1, 1, print, scale, color, mirrored);
	}

	/**
	 * Draws the lines, the control points (while active) and the labels with leader lines.
	 */
	public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{
		if (print)
		{
			// When printing, the print scale replaces the caller's scale.
			scale = SlicePanel.m_PrintScale;
		}
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font f = g2d.getFont();
		g2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

		// Without color the element is drawn white. A finished, inactive element uses its base
		// color; otherwise the edit color is used.
		Color lineColor = !color ? Color.WHITE : (m_Done && !m_Activated ? m_Color : m_EditColor);
		g2d.setStroke(m_Stroke);
		g2d.setColor(lineColor);

		int n = m_CtrlPoints.size();
		// Slot i holds the view endpoints of segment i, used for the label leader lines. With n
		// points, slots 0..n-2 are filled.
		Vector2d[] pA = new Vector2d[Math.max(n, 1)];
		Vector2d[] pB = new Vector2d[Math.max(n, 1)];
		Point prev = null;
		for (int i = 0; i < n; i++)
		{
			Point pnt = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(i));
			if (prev != null)
			{
				drawSegment(g2d, prev, pnt);
				pA[i - 1] = new Vector2d(prev.x, prev.y);
				pB[i - 1] = new Vector2d(pnt.x, pnt.y);
			}
			prev = pnt;
		}

		// Markers appear only while active and not printing. Each one is drawn black at 2.5, then
		// colored at 1.5, which outlines it.
		if (m_Activated && !print)
		{
			for (int i = 0; i < n; i++)
			{
				PointProjection pp = m_CtrlPoints.get(i);
				Point pnt = convertPnt(wDir, hDir, scale, pp);
				java.awt.Shape shape = pp.getShape(pnt.x, pnt.y);
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(2.5f));
				g2d.draw(shape);
				// A whole-element grab highlights every point; a point grab highlights only the
				// dragged one.
				boolean hot = m_Attached && (m_Movement == 0 || (m_Movement == 1 && i == m_AttachedIndex));
				g2d.setColor(hot ? m_AttachedColor : m_PntColor);
				g2d.setStroke(new BasicStroke(1.5f));
				g2d.draw(shape);
			}
		}

		for (int i = 0; i < m_Labels.size(); i++)
		{
			Label2D label = m_Labels.get(i);
			String text = getLabelText(label);
			Rectangle2D r = g2d.getFontMetrics().getStringBounds(text, g2d);
			// convertPnt keeps the whole text inside the view, and the next line centres the text
			// on the label position.
			Point pntL = convertPnt(wDir, hDir, scale, label, (int)(r.getWidth() + 0.5), (int)(r.getHeight() + 0.5));
			pntL.x = (int)(pntL.x - r.getWidth() / 2.0);
			int ascent = g2d.getFontMetrics().getAscent();
			// The frame adds 3 pixels on each side and starts at the baseline minus the ascent. It
			// is stored for label hit tests.
			Rectangle rect = new Rectangle(pntL.x - 3, pntL.y - ascent - 1, (int)r.getWidth() + 6, (int)r.getHeight() + 2);

			// Labels beyond the last segment lead to the last segment. With fewer than two points
			// seg is negative and no leader is drawn.
			int seg = Math.min(i, n - 2);
			if (seg >= 0 && pA[seg] != null)
			{
				Point[] minPnts = getMinPoints(rect, pA, pB, seg);
				// A leader line is drawn only when the frame is more than 10 view pixels from its
				// segment.
				if (minPnts[0].distance(minPnts[1]) > 10.0)
				{
					g2d.setStroke(new BasicStroke(1.0f));
					g2d.setColor(print && !color ? new Color(255, 255, 255, 128) : new Color(255, 0, 0, 128));
					g2d.drawLine(minPnts[0].x, minPnts[0].y, minPnts[1].x, minPnts[1].y);
				}
			}
			label.setDrawRect(rect);

			g2d.setColor(Color.BLACK);
			// Black text offset by one pixel gives the colored text a shadow.
			g2d.drawString(text, pntL.x + 1, pntL.y + 1);
			g2d.setColor((m_Attached && m_Movement == 2 && m_AttachedIndex == label.getIndex()) ? m_AttachedColor : m_TextColor);
			g2d.drawString(text, pntL.x, pntL.y);
		}
		// Restores the caller's font.
		g2d.setFont(f);
	}

	/** Draws one segment of the element in view coordinates. */
	protected void drawSegment(Graphics2D g2d, Point from, Point to)
	{
		g2d.drawLine(from.x, from.y, to.x, to.y);
	}

	/**
	 * @return the point of the label frame r nearest to segment pA[segment]-pB[segment], and the
	 * nearest point of that segment to the frame centre
	 */
	protected Point[] getMinPoints(Rectangle2D r, Vector2d[] pA, Vector2d[] pB, int segment)
	{
		Vector2d a = pA[segment];
		Vector2d b = pB[segment];
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		// t is the projection of the frame centre onto the segment, clamped to [0, 1]; a
		// zero-length segment uses a. Example: a (0,0), b (10,0) and centre (15,5) give t 1.5,
		// clamped to 1, so onSeg is (10,0).
		double t = len2 == 0 ? 0 : ((r.getCenterX() - a.x) * dx + (r.getCenterY() - a.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		Point onSeg = new Point((int)(a.x + t * dx + 0.5), (int)(a.y + t * dy + 0.5));
		// Clamping each coordinate into the frame gives the frame point nearest to onSeg.
		Point onRect = new Point((int)Math.max(r.getMinX(), Math.min(r.getMaxX(), onSeg.x)),
			(int)Math.max(r.getMinY(), Math.min(r.getMaxY(), onSeg.y)));
		return new Point[] {onRect, onSeg};
	}

	protected Point convertPnt(int wDir, int hDir, double scale, PointProjection pp)
	{
		// Mirrors if asked, then scales and rounds to the nearest view pixel.
		return new Point((int)((wDir < 0 ? m_XSize - pp.m_X : pp.m_X) * scale + 0.5),
			(int)((hDir < 0 ? m_YSize - pp.m_Y : pp.m_Y) * scale + 0.5));
	}

	/**
	 * Label position in view coordinates, kept horizontally inside the view.
	 */
	protected Point convertPnt(int wDir, int hDir, double scale, Label2D lp, int textLen, int textHeight)
	{
		Point pnt = new Point((int)((wDir < 0 ? m_XSize - lp.m_X : lp.m_X) * scale + 0.5),
			(int)((hDir < 0 ? m_YSize - lp.m_Y : lp.m_Y) * scale + 0.5));
		// Example: text 40 wide in a view 300 wide keeps x within 24..276.
		int minX = textLen / 2 + 4;
		int maxX = (int)(m_XSize * scale + 0.5) - textLen / 2 - 4;
		pnt.x = Math.max(minX, Math.min(maxX, pnt.x));
		return pnt;
	}
}
