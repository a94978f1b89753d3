/*
 * Holds a drawn curve as a list of sampled points plus an optional list of control points, and
 * supports hit-testing, dragging and drawing it. A padded bounding box is kept up to date as
 * points are added, the stroke changes or the curve moves. contains() decides what the next drags
 * do and records the hit position. On a control-point hit, move() shifts that one point
 * (POINT_TRANSLATE); on a curve hit, it shifts the whole curve (movement 0). move() measures each
 * drag from the last position it or contains() stored. A whole-curve shift goes into m_Translation
 * and is added at draw time, so the sampled points themselves are never rewritten.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2f;

public class Spline2D implements Model2D
{
	/**
	 * Control points are replaced wholesale by setCtrlPoints, which also sets m_CtrlPntsSet so
	 * contains() starts testing them.
	 */
	private Vector<PointProjection> m_CtrlPnts = new Vector<PointProjection>();
	private int m_Id;
	/**
	 * Drag mode chosen by contains(): 0 moves the whole curve, POINT_TRANSLATE (1) moves only
	 * m_AttachedPnt.
	 */
	private int m_Movement;
	public static final int POINT_TRANSLATE = 1;
	public BasicStroke m_Stroke;
	public Color m_Color;
	private boolean m_Activated = false;
	private boolean m_Attached = false;
	private boolean m_CtrlPntsSet = false; 
	private boolean m_First = true;
	private boolean m_Moved = false;
	private PointProjection m_AttachedPnt;
	private int m_AttachedIndex;
	Graphics2D m_G2d;
	BufferedImage outputImage;
	LinkedList<RxPoint2f>  m_Points;
	/**
	 * Bounding box of the sampled points, widened by half the stroke width on every side; it
	 * shifts with whole-curve moves.
	 */
	private int m_MinX;
	private int m_MaxX;
	private int m_MinY;
	private int m_MaxY;
	private Point m_PrevPnt = new Point();
	/**
	 * Offset from whole-curve drags, added to every sampled and control point when drawing.
	 */
	private RxPoint2f m_Translation = new RxPoint2f();
	/**
	 * Data extent used by the limit checks; while these stay 0, every limit-checked move is
	 * rejected.
	 */
	private int m_XSize = 0;
	private int m_YSize = 0;
	private boolean m_LimitCheck = false;
	private int m_MinDistance = 0;


	public Spline2D(int id, BasicStroke stroke, Color color, boolean limitCheck)
	{
		m_Stroke = stroke;
		m_Id = id;
		m_Color = color;
		m_LimitCheck = limitCheck;
		m_Points = new LinkedList<RxPoint2f>();
	}


	public void setDataDimensions(int xSize, int ySize, int minY)
	{
		m_XSize = xSize;
		m_YSize = ySize;
	}


	public void setColor(Color newColor)
	{
		m_Color = newColor;
	}


	/**
	 * Adjusts the stored box by the change in half-width, e.g. width 4 to 10 gives half-widths 2
	 * and 5, so each min drops by 3 and each max rises by 3; the int cast truncates fractional
	 * differences.
	 */
	public void setStroke  (BasicStroke stroke)
	{
		float oldWidth = m_Stroke.getLineWidth() / 2.f;
		m_Stroke = stroke;
		float newWidth = m_Stroke.getLineWidth() / 2.f;

		m_MinX += (int)(oldWidth - newWidth);
		m_MaxX += (int)(newWidth - oldWidth);
		m_MinY += (int)(oldWidth - newWidth);
		m_MaxY += (int)(newWidth - oldWidth);
	}

	public int getType()
	{
		return 2;
	}

	public int getId()
	{
		return m_Id;
	}

	/**
	 * Each point widens the box by the current half stroke width, e.g. width 6 and a first point
	 * (10,20) give x 7..13 and y 17..23; the first point only initialises the box.
	 */
	public void addPoint(float x, float y)
	{	
		RxPoint2f pnt = new RxPoint2f(x, y);

		m_Points.add(pnt);
		float width = m_Stroke.getLineWidth() / 2.f;

		if(m_First==true)
		{
			m_MinX = (int)(x-width);
			m_MinY = (int)(y-width);
			m_MaxX = (int)(x+width);
			m_MaxY = (int)(y+width);
			m_First=false;
		}

		if(x-width < m_MinX)
			m_MinX = (int)(x-width);
		else if (x+width > m_MaxX)
			m_MaxX = (int)(x+width);

		if(y-width < m_MinY)
			m_MinY = (int)(y-width);
		else if (y+width > m_MaxY)
			m_MaxY = (int)(y+width);
	}


	public void addPoint(RxPoint2f pnt)
	{
		// a null entry marks a break in the drawn path
		if(pnt == null)
			m_Points.add(pnt);
		else
			addPoint(pnt.m_X, pnt.m_Y);
	}


	public boolean viewType()
	{
		return false;
	}


	public String getValue()
	{
		return null;
	}


	public int getAnnotationNumber()
	{
		return -1;
	}
	

	public void  setActivated(boolean mode)
	{
		m_Activated = mode;
	}
	
	
	public void  setAttached(boolean mode)
	{
		m_Attached = mode;
	}


	public boolean activated()
	{
		return m_Activated;
	}

	public boolean ctrlPntsSet()
	{
		return m_CtrlPntsSet;
	}


	public void setCtrlPoints(Vector<PointProjection> ctrlPnts)
	{
		m_CtrlPnts = ctrlPnts;
		m_CtrlPntsSet = true;
	}


	public boolean moved()
	{
		return m_Moved;
	}


	public int getMovement()
	{
		return m_Movement;
	}


	/**
	 * In whole-curve mode this returns a fresh marker at the attached point, or the first control
	 * point if none is attached yet, shifted by m_Translation, since stored points are never
	 * shifted; this requires at least one control point. In point mode it returns the stored
	 * control point object itself.
	 */
	public PointProjection getAttachedPoint()
	{
		if(m_Movement == 0)
		{
			if(m_AttachedPnt == null)
				m_AttachedPnt = m_CtrlPnts.get(0);

			PointProjection pp = new PointProjection(0, 8, PointProjection.CIRCLE, 10);
			pp.set(m_AttachedPnt.m_X + m_Translation.m_X, m_AttachedPnt.m_Y + m_Translation.m_Y, m_AttachedPnt.m_Z);
			return pp;
		}

		return m_AttachedPnt;
	}
	
	public RxPoint2f getTranslation()
	{
		return m_Translation;
	}


	/**
	 * Control points are tested first against the raw screen point. The loop does not stop at a
	 * match, so the last visible control point that reports a hit becomes attached.
	 */
	public boolean contains(Point pnt, double scale, int minY)
	{
		boolean pntHit = false;

		if(m_CtrlPntsSet == true)
		{
			for(int i=0; i<m_CtrlPnts.size(); i++)
			{
				PointProjection ctrlPnt = m_CtrlPnts.get(i);  

				if(ctrlPnt.isVisible() == true && ctrlPnt.contains(pnt, scale, minY) == true)
				{
					m_AttachedPnt = ctrlPnt;
					m_AttachedIndex = i;
					pntHit = true;
					m_Movement= POINT_TRANSLATE;
				}
			}
		}

		// Converts screen to data coordinates, e.g. (200,100) at scale 2 with minY 50 becomes
		// (100,100).
		pnt = new Point((int)(pnt.x / scale), (int)(pnt.y / scale) + minY);

		if(pntHit == false)
		{
			int x = pnt.x;
			int y = pnt.y;			
			RxPoint2f rxPnt = new RxPoint2f(x, y);

			// The cheap box test runs before the per-point distance scan. The tolerance is half
			// the stroke width, but never less than 3.
			if(x >= m_MinX && x <= m_MaxX && y >= m_MinY && y <= m_MaxY)
			{
				float wid = m_Stroke.getLineWidth() / 2.f;

				if(wid < 3)
					wid = 3.f;

				for(RxPoint2f p : m_Points)
				{					
					if(p != null)
					{	
						if(p.distance(rxPnt) <= wid)
						{
							pntHit = true;

							if(m_CtrlPntsSet == true)
								m_AttachedPnt = m_CtrlPnts.get(0);

							pntHit = true;
							// hit on the curve itself: the whole spline is translated
							m_Movement= 0;

							// Records the smallest distance from the hit point to any box edge,
							// e.g. box x 10..90, y 20..80 and hit (30,70) gives min(20,60,50,10) =
							// 10.
							m_MinDistance = (int)Math.min(pnt.getX() - m_MinX, m_MaxX - pnt.getX());
							m_MinDistance = (int)Math.min(pnt.getY() - m_MinY, m_MinDistance);
							m_MinDistance = (int)Math.min(m_MinDistance, m_MaxY - pnt.getY());
							
							break;
						}
					}
				}
			}
		}

		if(pntHit == true)
		{
			// Stored in data coordinates; move() measures its first delta from here.
			m_PrevPnt = pnt;
			m_Attached = true;
		}

		return pntHit;
	}
	
	public int getMinFrameDistance()
	{
		return m_MinDistance;
	}


	/**
	 * In whole-curve mode the delta from the previous position must keep the whole shifted box
	 * inside the data extent. In point mode the new absolute position must lie inside it.
	 */
	public void move(Point currPnt)
	{
		double diffX;
		double diffY;

		if(m_Movement == 0)
		{
			if(currPnt.equals(m_PrevPnt) == false)
			{
				diffX = currPnt.getX() - m_PrevPnt.getX();
				diffY = currPnt.getY() - m_PrevPnt.getY();
				
				if(m_LimitCheck==false || movementInLimits(diffX, diffY, false) == true)
				{
					m_Translation.m_X += diffX;
					m_Translation.m_Y += diffY;

					// Compound assignment to int truncates the double delta.
					m_MinX += diffX;
					m_MaxX += diffX;
					m_MinY += diffY;
					m_MaxY += diffY;

					m_Moved = true;
				}
			}
		}
		else if(m_Movement == 1)
		{
			if(!currPnt.equals(m_PrevPnt))
			{
				if(m_LimitCheck==false || (movementInLimits(currPnt.getX(), currPnt.getY(), true) == true))
				{
					 diffX = currPnt.getX() - m_PrevPnt.getX();
					 diffY = currPnt.getY() - m_PrevPnt.getY();
					
					// A control-point drag clears the whole-curve offset before shifting the
					// attached point.
					m_Translation.m_X=0;
					m_Translation.m_Y=0;
					
					m_AttachedPnt.m_X += diffX;
					m_AttachedPnt.m_Y += diffY;
	
					m_Moved = true;	
				}	
			}
		}
		
		// Updated even when a move is rejected, so a rejected delta is dropped rather than carried
		// into the next call.
		m_PrevPnt = currPnt;
	}
	
	private boolean pointInLimits(double x, double y)
	{
		boolean inLimits=true;
		
		if(x < 0 || x >= m_XSize)
			inLimits = false;

		if(y < 0 || y >= m_YSize)
			inLimits = false;
	
		return inLimits;
	}

	/**
	 * With point true, x and y are absolute coordinates; otherwise they are offsets applied to all
	 * four box edges. For example, with XSize 100 and box x 10..90, an offset of 15 puts the max
	 * at 105 and is refused.
	 */
	private boolean movementInLimits(double x, double y, boolean point)
	{
		boolean inLimits=true;
		
		if(point)
		{
			inLimits=pointInLimits(x,y);
		}
		else
		{
			if(m_MinX +x < 0 || (m_MinX +x) >= m_XSize )
				inLimits = false;
		
			if(m_MaxX +x< 0 || (m_MaxX +x) >= m_XSize )
				inLimits = false;
		
			if(m_MinY +y< 0 || (m_MinY +y) >= m_YSize )
				inLimits = false;
		
			if(m_MaxY +y< 0 || (m_MaxY +y) >= m_YSize )
				inLimits = false;
		}
	
		return inLimits;
	}


	public void drawOnImage(BufferedImage image, boolean drag, boolean print, boolean color, double scale)
	{
		try
		{
			m_G2d = image.createGraphics();
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// Printing without colour draws the curve in white; otherwise it uses m_Color.
			if(print && !color)
				m_G2d.setColor(Color.WHITE);
			else
				m_G2d.setColor(m_Color);

			float lineWidth = 1;

			if(m_Stroke instanceof BasicStroke)
				lineWidth = m_Stroke.getLineWidth();

			// The stroke width is scaled together with the coordinates, and round caps and joins
			// smooth the polyline corners.
			m_G2d.setStroke(new BasicStroke((float)(lineWidth*scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			if(m_Points.size()>0)
			{   
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

				RxPoint2f ppnt = m_Points.getFirst();				
				boolean move = true;
				
				for(int i=0; i<m_Points.size(); i++)
				{
					RxPoint2f pnt = m_Points.get(i);
					
					// A null entry ends the current subpath, so the next real point starts a new
					// one with moveTo instead of being joined by a line.
					if(pnt == null)
					{
						move = true;
					}
					else
					{
						float x = (float)((pnt.m_X + m_Translation.m_X) * scale);
						float y = (float)((pnt.m_Y + m_Translation.m_Y) * scale);
					
						if(move == true)
							gp.moveTo(x, y);
						else
							gp.lineTo(x, y);
								
						move = false;
					}
				}

				m_G2d.draw(gp);
			}

			// Markers are drawn only on screen, never when printing. During a point drag, thin
			// lines join the attached control point to its neighbours at their raw, untranslated
			// positions.
			if(m_Activated == true && print == false)
			{
				if(drag == true)
				{
					if(m_Movement == POINT_TRANSLATE)
					{
						PointProjection prev = null;
						PointProjection curr = null;
						PointProjection next = null;

						m_G2d.setColor(Color.DARK_GRAY);
						m_G2d.setStroke(new BasicStroke(1));

						int prevX = 0;
						int prevY = 0;

						int currX = 0;
						int currY = 0;

						int nextX = 0;
						int nextY = 0;

						curr = m_CtrlPnts.get(m_AttachedIndex);
			
						currX = (int)(curr.m_X * scale + 0.5);
						currY = (int)(curr.m_Y * scale + 0.5);

						if(m_AttachedIndex > 0)
						{
							prev = m_CtrlPnts.get(m_AttachedIndex - 1);

							prevX = (int)(prev.m_X * scale + 0.5);
							prevY = (int)(prev.m_Y * scale + 0.5);
						}

						if(m_AttachedIndex < m_CtrlPnts.size() -1)
						{
							next = m_CtrlPnts.get(m_AttachedIndex + 1);
						
							nextX = (int)(next.m_X * scale + 0.5);
							nextY = (int)(next.m_Y * scale + 0.5);
						}

						if(prev != null)
						{
							m_G2d.drawLine(prevX, prevY, currX, currY);
						}

						if(next != null)
						{
							m_G2d.drawLine(currX, currY, nextX, nextY);
						}
					}
				}

				for(int i=0; i<m_CtrlPnts.size(); i++)
				{
					PointProjection ctrlPnt = m_CtrlPnts.get(i);

					if(ctrlPnt.isVisible() == true)
					{
						m_G2d.setColor(Color.BLACK);
						m_G2d.setStroke(new BasicStroke(2));
						// Each 8x8 marker is rounded with +0.5 and offset by 3, then outlined in
						// black and filled.
						m_G2d.drawOval((int)((ctrlPnt.m_X + m_Translation.m_X) * scale + 0.5 - 3), (int)((ctrlPnt.m_Y + m_Translation.m_Y) * scale + 0.5 - 3), 8, 8);

						if(m_Attached == true)
						{
							// While attached, a whole-curve drag highlights every marker in red. A
							// point drag highlights only the attached one, and the rest stay
							// white.
							if(m_Movement == 0)
								m_G2d.setColor(Color.RED);
							else if(ctrlPnt == m_AttachedPnt)
								m_G2d.setColor(Color.RED);
							else
								m_G2d.setColor(Color.WHITE);
						}
						else
						{
							m_G2d.setColor(Color.WHITE);
						}

						m_G2d.fillOval((int)((ctrlPnt.m_X + m_Translation.m_X) * scale + 0.5 - 3), (int)((ctrlPnt.m_Y + m_Translation.m_Y) * scale + 0.5 - 3), 8, 8);
					}
				}
			}

			m_G2d.dispose();
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
	}
}
