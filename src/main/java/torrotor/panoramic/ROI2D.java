package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Vector2d;

import belsatec.res.ResBase;

import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2f;

/**
 * Region of interest measurement defined by a rectangle or an ellipse shape
 */
public class ROI2D extends Length2D
{
    /**
	 * label which displays statistical values and area of the measurement 
	 */
    private Label2D m_Label;

	/**
	 * measurement shape, elipse or rectangle 
	 */
    private RectangularShape m_ROI;

    /**
	 * measurement element type, 7 - rectangle, otherwise ellipse (8)
	 */
    protected int m_Type;
	
	private AffineTransform m_ScaleTrans = new AffineTransform();
	
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00"); 

    /**
	 * rectilinear area mean value
	 */
    protected double m_Mean;

    /**
	 * rectilinear area standard deviation
	 */
    protected double m_Std;

    /**
	 * rectilinear area minimal intensity value
	 */
    protected int m_Min;

    /**
	 * rectilinear area maximal intensity value
	 */
    protected int m_Max;

    /**
	 * indicates if strings with staticticum values should be printed on image
	 */
    protected boolean m_PrintStats = false;
	/**
	 * The string with the measurment area value.
	 */
	protected String m_StrArea;
	
	/**
	 * The string with the width and height value.
	 */
	protected String m_StrWH;
	
	/**
	 * The string with the range(min and max) value.
	 */
	protected String m_StrRange;

	/**
	 * The string with the mean value.
	 */
	protected String m_StrMean;
	
	/**
	 * The string with the standard deviation value.
	 */
	protected String m_StrStd;
	
	/**
	 * The longest string from the previously defined.
	 */
	protected String m_StrLongest;
    
    /**
	 * Constructor.
	 * 
	 * @param stroke measurement stroke
	 * @param color measurement color
	 * @param limitCheck indicates if measurement defined points must have pixel positions inside image limits 
	 * @param pixelSize image pixel size value
	 * @param moduleKey key defining application, in which the measurement is created
	 * @param type measurement element type, 7 - rectangle, otherwise ellipse
	 */
    public ROI2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type)
	{
        super(stroke, color, limitCheck, pixelSize, moduleKey);

		m_Type = type;
	}

	/** 
     * Defines all points which construct measurement
	 * 
	 * @param pnt new point
     * @param wDir width direction of slice to right and from left 
     * @param hDir height direction of slice to top and bottom
	 */
	public void addPoint(Point pnt, int wDir, int hDir)
	{
		boolean created = false;
		int x = pnt.x;
	    int y = pnt.y;
	    
        if (wDir < 0)
        {
        	// Mirrors the view position into image coordinates. For example, with m_XSize 500, x
        	// 120 becomes 380.
        	x = m_XSize - x;
        }
        if (hDir < 0)
        {
        	y = m_YSize - y;
        }

        if (!pointInLimits(x, y))
        {
            return;
        }

		PointProjection pp;
		Label2D lp;
		PointProjection pp0;
		PointProjection pp1;
		PointProjection pp2;
		PointProjection pp3;

		if (m_First)
		{
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(x, y);
            pp.setVisible();
			m_CtrlPoints.add(pp);
			
			lp = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			lp.setPoint1(pp);

			m_Label = lp;
		}
		else
		{
			pp0 = m_CtrlPoints.firstElement();
			
			if (m_CtrlPoints.size() == 1)
			{
				// create the corner control points
				// Two corner points will be created when the second point is added; 
				pp2 = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				pp2.set(x, y);
				pp2.setVisible();

				// A second point closer than 4 pixels to the first is rejected. The discarded pp2
				// is never stored and m_Done stays false.
				if (pp0.distance(pp2) < 4.0)
				{
					return;
				}

				pp1 = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pp1.setVisible();
				m_CtrlPoints.add(pp1);

				// pp2 is added between pp1 and pp3, so each point's list position equals its index
				// (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left). move() and the
				// highlight in drawOnImage rely on this.
				m_CtrlPoints.add(pp2);
				created = true;
			
				pp3 = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pp3.setVisible();

				m_CtrlPoints.add(pp3);

				m_Done = true;
			}
			else
			{
				pp1 = m_CtrlPoints.get(1);
				pp2 = m_CtrlPoints.get(2);
				pp3 = m_CtrlPoints.get(3);
			}
			
			double cornerX = Math.min(pp0.m_X, x);
			double cornerY = Math.min(pp0.m_Y, y);

			double w;
			double h;
			// For a negative direction the size is measured from pp2 instead of pp0. On the call
			// that creates the corners, pp2 was just set to (x, y), so pp0 is used there.
			if (wDir > 0 || created) {
				w = Math.abs(pp0.m_X - x);
			} else {
				w = Math.abs(pp2.m_X - x);
			}
			if (hDir > 0 || created) {
				h = Math.abs(pp0.m_Y - y);
			} else {
				h = Math.abs(pp2.m_Y - y);
			}

            if (m_Type == 7)
            {
                if (m_ROI == null)
                {            
    		        m_ROI = new Rectangle2D.Double(cornerX, cornerY, w, h);
                    
                }
                else
                {
                    m_ROI.setFrame(cornerX, cornerY, w, h);
                }
            }
            else
            {
                if (m_ROI == null)
                {            
        		    m_ROI = new Ellipse2D.Double(cornerX, cornerY, w, h);
                    
                }
                else
                {
                    m_ROI.setFrame(cornerX, cornerY, w, h);
                }
            }
			// pp0 is rewritten to the top-left corner, so the next call measures from that corner
			// rather than from the first click.
			pp0.set(cornerX, cornerY);
			pp1.set(cornerX + w, cornerY);
			pp2.set(cornerX + w, cornerY + h);
			pp3.set(cornerX, cornerY + h);
			
			m_Label.setPoint1(pp0);

            updateLabel();
		}
        // update measurement limits
        updateLimits(x, y);
	}
	
	/** 
     * Defines all points which construct measurement
	 * 
	 * @param pnt new point
	 */
	public void addPoint(Point pnt)
	{
		int x = pnt.x;
	    int y = pnt.y;
	    
        addPoint(x, y);
	}

	/**
	 * Defines all points which construct measurement
	 * 
	 * @param x
	 * @param y
	 */
	public void addPoint(double x, double y)
	{
        // stop adding points, if it falls out of limits
        if (!pointInLimits(x, y))
        {
            return;
        }

		PointProjection pp;
		Label2D lp;
		PointProjection pp0;
		PointProjection pp1;
		PointProjection pp2;
		PointProjection pp3;

		// The first point only creates corner 0 and the label. The ROI shape exists only from the
		// second accepted point on.
		if (m_First)
		{
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(x, y);
            pp.setVisible();
			m_CtrlPoints.add(pp);
			
			lp = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			lp.setPoint1(pp);

			m_Label = lp;
		}
		else
		{
			pp0 = m_CtrlPoints.firstElement();
			
			if (m_CtrlPoints.size() == 1)
			{
				// create the corner control points
				// Two corner points will be created when the second point is added; 
				pp2 = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				pp2.set(x, y);
				pp2.setVisible();

				if (pp0.distance(pp2) < 4.0)
				{
					return;
				}

				pp1 = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pp1.setVisible();
				m_CtrlPoints.add(pp1);

				m_CtrlPoints.add(pp2);
			
				pp3 = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pp3.setVisible();

				m_CtrlPoints.add(pp3);

				m_Done = true;
			}
			else
			{
				pp1 = m_CtrlPoints.get(1);
				pp2 = m_CtrlPoints.get(2);
				pp3 = m_CtrlPoints.get(3);
			}
			
			double cornerX = Math.min(pp0.m_X, x);
			double cornerY = Math.min(pp0.m_Y, y);

			double w = Math.abs(pp0.m_X - x);
			double h = Math.abs(pp0.m_Y - y);

            if (m_Type == 7)
            {
                if (m_ROI == null)
                {            
    		        m_ROI = new Rectangle2D.Double(cornerX, cornerY, w, h);
                    
                }
                else
                {
                    m_ROI.setFrame(cornerX, cornerY, w, h);
                }
            }
            else
            {
                if (m_ROI == null)
                {            
        		    m_ROI = new Ellipse2D.Double(cornerX, cornerY, w, h);
                    
                }
                else
                {
                    m_ROI.setFrame(cornerX, cornerY, w, h);
                }
            }
			pp0.set(cornerX, cornerY);
			pp1.set(cornerX + w, cornerY);
			pp2.set(cornerX + w, cornerY + h);
			pp3.set(cornerX, cornerY + h);
			
			m_Label.setPoint1(pp0);

            updateLabel();
		}
        // update measurement limits
        updateLimits((int)(x + 0.5), (int)(y + 0.5));
	}

	/**
	 * Defines all points which construct measurement
	 * 
	 * @param x point x position
	 * @param y point y position
	 * @param lp label of the measurement, a new one is created if null
	 */
	public void addPoint(double x, double y, Label2D lp)
	{
		PointProjection pp;
		Label2D label;
		PointProjection pp0;
		PointProjection pp1;
		PointProjection pp2;
		PointProjection pp3;

		if (m_First)
		{
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(x, y);
            pp.setVisible();
			m_CtrlPoints.add(pp);
			
			if (lp != null)
			{
				label = lp;
			}
			else
			{
				label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			}
			label.setPoint1(pp);

			m_Label = label;
		}
		else
		{
			pp0 = m_CtrlPoints.firstElement();
			
			if (m_CtrlPoints.size() == 1)
			{
				// create the corner control points
				// two corner points will be created when the second point is added; 
				pp2 = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				pp2.set(x, y);
				pp2.setVisible();

				if (pp0.distance(pp2) < 4.0)
				{
					return;
				}

				pp1 = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pp1.setVisible();
				m_CtrlPoints.add(pp1);
				
				m_CtrlPoints.add(pp2);
			
				pp3 = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pp3.setVisible();

				m_CtrlPoints.add(pp3);

				m_Done = true;
			}
			else
			{
				pp1 = m_CtrlPoints.get(1);
				pp2 = m_CtrlPoints.get(2);
				pp3 = m_CtrlPoints.get(3);
			}
			
			double cornerX = Math.min(pp0.m_X, x);
			double cornerY = Math.min(pp0.m_Y, y);

			double w = Math.abs(pp0.m_X - x);
			double h = Math.abs(pp0.m_Y - y);

			if (m_ROI == null)
			{
                if (m_Type == 7)
                {
				    m_ROI = new Rectangle2D.Double(cornerX, cornerY, w, h);
                }
                else
                {
				    m_ROI = new Ellipse2D.Double(cornerX, cornerY, w, h);
                }
			}
			else
			{
				m_ROI.setFrame(cornerX, cornerY, w, h);
			}

			pp0.set(cornerX, cornerY);
			pp1.set(cornerX + w, cornerY);
			pp2.set(cornerX + w, cornerY + h);
			pp3.set(cornerX, cornerY + h);
			
			m_Label.setPoint1(pp0);

            updateLabel();
		}
        // update measurement limits
        updateLimits((int)(x + 0.5), (int)(y + 0.5));
	}

    /**
     * Used to determine the ROI x position in image.
     * 
     * @return the ROI x position in image.
     */
	public double getX()
	{
	    // Returns 0 until the second point creates the shape.
	    if (m_ROI != null)
	    {
	        return m_ROI.getX();
	    }

	    return 0.0;
	}

    /**
     * Used to determine the ROI y position in image.
     * 
     * @return the ROI y position in image.
     */
	public double getY()
	{
	    if (m_ROI != null)
	    {
	        return m_ROI.getY();
	    }

	    return 0.0;
	}

    /**
     * @return the ROI width in pixels, 0 if the ROI is not defined.
     */
	public double getWidth()
	{
        if (m_ROI != null)
	    {
            return m_ROI.getWidth();
	    }

        return 0.0;
	}


    /**
     * @return the ROI heigth.
     */
	public double getHeight()
	{
	    if (m_ROI != null)
	    {
	        return m_ROI.getHeight();
	    }

        return 0.0;
	}

    /**
     * set the statisticum values of measuremented area.
     * 
     * @param mean mean value
     * @param std standard deviation
     * @param min min value
     * @param max max value
     */
    public void setStatistics(double mean, double std, int min, int max)
    {
        m_Mean = mean;
        m_Std = std;
        m_Min = min;
        m_Max = max;

        // Stats now match the current position, so they are shown and the moved flag is cleared.
        m_PrintStats = true;

        m_Moved = false;

        updateLabel();
    }

    /**
     * @return the ROI mean value.
     */
	public double getMean()
	{
        return m_Mean;
	}

    /**
     * @return the ROI standard deviohion.
     */
	public double getStd()
	{
        return m_Std;
	}

    /**
     * @return the ROI minimal value.
     */
	public int getMin()
	{
        return m_Min;
	}

    /**
     * @return the ROI maximal value.
     */
	public int getMax()
	{
        return m_Max;
	}

    /**
     * calculate area of measurement.
     * 
     * @return the area value of measurement.
     */
    private double calculateArea()
    {
        double w = m_ROI.getWidth();
        double h = m_ROI.getHeight();
        double area;

        // Rectangle area is w·h·px² and ellipse area is π/4·w·h·px². For w 100, h 50 and pixel
        // size 0.2 this gives 200 and 157.08.
        if (m_Type == 7)
        {
            area = w * h * m_PixelSize * m_PixelSize;
        }
        else
        {
            area = 0.25 * w * h * Math.PI * m_PixelSize * m_PixelSize;
        }

        return area;
    }
	
	/**
	 * Used to get the String representation of the measurement value.
	 * The value is the measurement area.
	 * 
	 * @return the string with the measurement value.
	 */
	protected String getGeomValue()
	{
		return m_StrArea;
	}

	/**
	 * Regenerates measurement label.
	 */
    protected void updateLabel()
    {
		// m_ROI must be non-null here. setStatistics before the second point would fail.
		double w = m_ROI.getWidth();
		double h = m_ROI.getHeight();
		
		int maxLen = 0;
		int len;

        // area
		m_StrArea = "Area " + m_ValueFormat.format(calculateArea()) + " mm ²";
		len = m_StrArea.length();
		// m_StrLongest is the longest line by character count and sets the label frame width. The
		// statistic lines are included even when they are not printed.
		if(len > maxLen) { maxLen = len; m_StrLongest = m_StrArea; }

		m_StrWH = "w " + m_ValueFormat.format(w * m_PixelSize) + " h " + m_ValueFormat.format(h * m_PixelSize);
		len = m_StrWH.length();
		if(len > maxLen) { maxLen = len; m_StrLongest = m_StrWH; }

		// mean value
		m_StrMean = ResBase.L_AVERAGE + " " + m_ValueFormat.format(m_Mean);
		len = m_StrMean.length();
		if(len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrMean;
		}
		
		// std value
		m_StrStd = ResBase.L_STD_DEV + " " + m_ValueFormat.format(m_Std);
		len = m_StrStd.length();
		if(len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrStd;
		}

		// Range
		m_StrRange = "R [" + m_Min + "," + m_Max + "]";
        len = m_StrRange.length();
		if(len > maxLen)
		{
			maxLen = len;
			m_StrLongest = m_StrRange;
		}
    }

    /**
	 * Used to check if measurement points stay inside the image limits if measurement is moved.
	 * 
	 * @param x movement value x projection
	 * @param y movement value y projection
	 * @param point indicates if the checked movement is for the whole measurement or a control point
	 * @return true if movement is in limits, false if not.
	 */
    protected boolean movementInLimits(double x, double y, boolean point)
    {
        boolean inLimits = true;
        
        if (point)
        {
            inLimits = pointInLimits(x, y);
        }
        else
        {
            // The shifted bounding box must stay 2 pixels inside the image. For example, m_MinY 10
            // moved by −9 gives (int)1.5 − 2 = −1, which is out.
            int minX = (int)(m_MinX + x + 0.5) - 2;
            int minY = (int)(m_MinY + y + 0.5) - 2;
            int maxX = (int)(m_MaxX + x + 0.5) + 2;
            int maxY = (int)(m_MaxY + y + 0.5) + 2;

            int ylow = 0;
            int yhigh = m_YSize;
            
            // A positive m_MinZ shifts the allowed y range, since y here is offset by that amount.
            if (m_MinZ > 0)
            {
                ylow += m_MinZ; yhigh += m_MinZ;
            }

            if (minY < ylow || maxY >= yhigh)
            {
                inLimits = false;
            }

            if (inLimits)
            {
                // consider only x position
                if (minX < 0 || maxX >= m_XSize)
                {
                    inLimits = false;
                }
            }
        }
        
        return inLimits;
    }

	/**
	 * Used to check if point pnt lies inside a measurement region.
	 * 
	 * @param pnt point, which must be checked
	 * @param scale value if measurement is done on scaled or view size images
	 * @param minY minimal y on image pointT(at small image - on mip+pic), which measurement takes place
	 * 
	 * @return true when is inside of region, false if not.
	 */
	public boolean contains(Point pnt, double scale, int minY)
	{
		Iterator<PointProjection> iter;
        PointProjection pp;
		boolean pntHit = false;

        // The label is tested first and wins. Among control points the last match wins because the
        // loop does not stop. The region is tested only if neither matched.
        if (m_Label.contains(pnt, scale, minY))
        {
            m_AttachedIndex = m_Label.getIndex();
            pntHit = true;
            m_Movement = 2;
        }
        
        if (!pntHit)
        {
            // check the measurement control points
            for (iter = m_CtrlPoints.iterator(); iter.hasNext();)
    		{	
    			pp = iter.next();
    			if (pp.contains(pnt, scale, minY))
    			{
    			    m_AttachedIndex = pp.getIndex();
    			    pntHit = true;
                    m_Movement = 1;
    			}
    		}
        }

        // check the measurement region
        Point p = new Point((int)(pnt.x / scale), (int)(pnt.y / scale) + minY);
        // m_ROI and m_Label must both be set before calling this method.
        if (!pntHit && m_ROI.contains(p))
        {
            pntHit = true;
            m_Movement = 0;
        }
		
		if (pntHit)
		{
            m_PrevPnt = p;
			m_Attached = true;
		}
		
		return pntHit;
	}

    /**
	 * Used to check if point pnt lies inside a measurement region. Move must be done in direction defined by wDir and hDir.
	 * 
	 * @param pnt point, which must be checked
	 * @param scale value if measurement is done on scaled or view size images
	 * @param minY minimal y on image pointT(at small image - on mip+pic), which measurement takes place
     * @param wDir direction of width in view. Values 1 - left to right, -1 - right to left
     * @param hDir direction of height in view. Values 1 - top to bottom, -1 - bottom to top
	 * 
	 * @return true when is inside of region, false if not.
	 */
	public boolean contains(Point pnt, double scale, int minY, int wDir, int hDir)
	{
		Iterator<PointProjection> iter;
        PointProjection pp;
		boolean pntHit = false;

        if (m_Label.contains(pnt, scale, minY))
        {
            m_AttachedIndex = m_Label.getIndex();
            pntHit = true;
            m_Movement = 2;
        }

        // Mirroring is done in view pixels before scaling. For example, m_XSize 500, scale 2 and
        // pnt.x 100 give p.x 900, which is image x 450.
        Point p = new Point(pnt.x, pnt.y);
        if (wDir < 0)
        {
        	p.x = (int)(m_XSize * scale) - pnt.x;
        }
        if (hDir < 0)
        {
        	p.y = (int)(m_YSize * scale) - pnt.y;
        }

        if (!pntHit)
        {
            // check the measurement control points
            for (iter = m_CtrlPoints.iterator(); iter.hasNext();)
    		{	
    			pp = iter.next();
    			// Control points are tested with the mirrored but still scaled point.
    			if (pp.contains(p, scale, minY))
    			{
    			    m_AttachedIndex = pp.getIndex();
    			    pntHit = true;
                    m_Movement = 1;
    			}
    		}
        }

        // check the measurement region
        p.x = (int)(p.x / scale);
        p.y = (int)(p.y / scale) + minY;
        
        if (!pntHit && m_ROI.contains(p))
        {
            pntHit = true;
            m_Movement = 0;
        }
		
		if (pntHit)
		{
            m_PrevPnt = p;
			m_Attached = true;
		}
		
		return pntHit;
	}
    
	/**
	 * Used to move the measurement element. The move takes place inside limits if limaitCheck is initialized.
	 * 
	 * @param currPnt the current position of the point
	 */
    public void move(Point currPnt)
	{
        if (m_Movement == 0)
        {
            if (!currPnt.equals(m_PrevPnt))
            {
                double diffX = currPnt.getX() - m_PrevPnt.getX();
                double diffY = currPnt.getY() - m_PrevPnt.getY();
    
                boolean move = true;
    
                if (m_LimitCheck)
                {
                    move = movementInLimits(diffX, diffY, false);
                }
    
                if (move)
                {
                    // Statistics describe the area before the move, so they are hidden until
                    // setStatistics is called again.
                    m_PrintStats = false;
    
                    m_MinX += diffX;
                    m_MaxX += diffX;
                    m_MinY += diffY;
                    m_MaxY += diffY;

                    for (PointProjection pp : m_CtrlPoints)
    			    {	
                        pp.set(pp.m_X + diffX, pp.m_Y + diffY);
                    }

                    m_Label.setPoint1(m_CtrlPoints.firstElement());

                    double x = m_ROI.getX() + diffX;
                    double y = m_ROI.getY() + diffY;
                    
                    m_ROI.setFrame(x, y, m_ROI.getWidth(), m_ROI.getHeight());

                    m_Moved = true;
                }
            }
        }
        else if (m_Movement == 1 || m_Movement == 2)
        {
            if (!currPnt.equals(m_PrevPnt))
            {
                boolean move = true;

                if (m_LimitCheck)
                {
                    // For corner and label drags the absolute cursor position is checked, not the
                    // offset.
                    move = movementInLimits(currPnt.getX(), currPnt.getY(), true);
                }
    
                if (move)
                {
                    double diffX = currPnt.getX() - m_PrevPnt.getX();
                    double diffY = currPnt.getY() - m_PrevPnt.getY();
                    
                    if (m_Movement == 1)
                    {
                        m_PrintStats = false;
    
                        PointProjection pp0 = m_CtrlPoints.get(0);
                        PointProjection pp1 = m_CtrlPoints.get(1);
                        PointProjection pp2 = m_CtrlPoints.get(2);
                        PointProjection pp3 = m_CtrlPoints.get(3);
    
                        double w = pp1.m_X - pp0.m_X;
                        double h = pp3.m_Y - pp0.m_Y;

                        // limit the move points, in order not to negate the measurement
                        if (m_AttachedIndex == 0 &&
                            (w - diffX < 4.0 ||
                            h - diffY < 4.0) ||
                            m_AttachedIndex == 1 &&
                            (w + diffX < 4.0 ||
                            h - diffY < 4.0) ||
                            m_AttachedIndex == 2 &&
                            (w + diffX < 4.0 ||
                            h + diffY < 4.0) ||
                            m_AttachedIndex == 3 &&
                            (w - diffX < 4.0 ||
                            h + diffY < 4.0))
                        {
                            return;
                        }
    
                        // Each corner moves its two neighbours along one axis so the four points
                        // stay axis-aligned. The opposite corner stays fixed.
                        if (m_AttachedIndex == 0)
                        {
                            pp0.set(pp0.m_X + diffX, pp0.m_Y + diffY);
                            pp1.set(pp1.m_X, pp1.m_Y + diffY);
                            pp3.set(pp3.m_X + diffX, pp3.m_Y);
                        }
                        else if (m_AttachedIndex == 1)
                        {
                            pp0.set(pp0.m_X, pp0.m_Y + diffY);
                            pp1.set(pp1.m_X + diffX, pp1.m_Y + diffY);
                            pp2.set(pp2.m_X + diffX, pp2.m_Y);
                        }
                        else if (m_AttachedIndex == 2)
                        {
                            pp1.set(pp1.m_X + diffX, pp1.m_Y);
                            pp2.set(pp2.m_X + diffX, pp2.m_Y + diffY);
                            pp3.set(pp3.m_X, pp3.m_Y + diffY);
                        }
                        else if (m_AttachedIndex == 3)
                        {
                            pp0.set(pp0.m_X + diffX, pp0.m_Y);
                            pp2.set(pp2.m_X, pp2.m_Y + diffY);
                            pp3.set(pp3.m_X + diffX, pp3.m_Y + diffY);
                        }
    
                        // Because the corners stay axis-aligned, the distance to pp1 is the width
                        // and the distance to pp3 is the height.
                        w = pp0.distance(pp1);
                        h = pp0.distance(pp3);
                        
                        m_ROI.setFrame(pp0.m_X, pp0.m_Y, w, h);
    
                        m_Label.setPoint1(pp0);
    
                        updateLabel();
    
                        m_Moved = true;
                    }
                    else
                    {
                        double x = m_Label.m_X + diffX;
                        double y = m_Label.m_Y + diffY;
    
                        m_Label.set(x, y);

                        m_TextMove = true;
                    }
                }
            }
        }

        // Runs even when a drag is refused by the limits, so the next offset is measured from the
        // refused position.
        m_PrevPnt = currPnt;
	}

	/**
	 * Used to get points, where measurement labels are located.
	 * 
	 * @return vector with 3d positions of measurement label points.
	 */
	public Vector<RxPoint3d> getLabelPositions()
	{
		Vector<RxPoint3d> labelPos = new Vector<RxPoint3d>();
		// There is one label, so the vector always has one entry.
		labelPos.add(m_Label.getPositionPnt());

		return labelPos;
	}

    /**
     * Used to process the generated ROI bounds.
     */
    protected void defineBounds()
    {
        // Fewer than two control points give no segment, and m_Bounds is left as it was.
        if (m_CtrlPoints.size() < 2)
        {
          return; 
        }
        
        Vector<RxPoint2f> tmp = new Stack<RxPoint2f>();

        PointProjection prev = m_CtrlPoints.get(0);
        float prevX = (float)prev.m_X;
        float prevY = (float)prev.m_Y;
        double dx=0, dy=0;
        
        for(int i = 1; i < m_CtrlPoints.size(); i++)
        {
            PointProjection curr = m_CtrlPoints.get(i);
            float currX = (float)curr.m_X;
            float currY = (float)curr.m_Y;
            
            double len = prev.distance(curr);
            
            // (dx, dy) is the segment direction scaled to 10 units, and (dy, −dx) is its normal.
            // From (0,0) to (20,0) this gives the offsets (0,−10) and (0,10).
            dx = (currX - prevX) / len * 10.0;
            dy = (currY - prevY) / len * 10.0;
            
            RxPoint2f pnt = new RxPoint2f((float)(prevX + dy), (float)(prevY -dx));
            // One side is appended and the other inserted at the front, so the list runs along one
            // side and back along the other, forming one closed band.
            tmp.add(pnt);
            pnt = new RxPoint2f((float)(prevX - dy), (float)(prevY + dx));
            tmp.add(0, pnt);
            pnt = new RxPoint2f((float)(currX + dy), (float)(currY -dx));
            tmp.add(pnt);
            pnt = new RxPoint2f((float)(currX - dy), (float)(currY + dx));
            tmp.add(0, pnt);
            
            prev = curr;
            prevX = currX;
            prevY = currY;
        }

        RxPoint2f pnt = new RxPoint2f((float)(prevX + dy), (float)(prevY - dx));
        tmp.add(pnt);
        pnt = new RxPoint2f((float)(prevX - dy), (float)(prevY + dx));
        tmp.add(0, pnt);
        
        m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        
        pnt = tmp.get(0);
        
        m_Bounds.moveTo(pnt.m_X, pnt.m_Y);
        
        for(RxPoint2f p : tmp)
        {
            m_Bounds.lineTo(p.m_X, p.m_Y);
        }
        
        m_Bounds.closePath();
    }

    /**
	 * Used to correct last point, added by mouse move - the last point definend a width and height shape.
	 * 
	 * @param pnt current position of the point
     * @param wDir direction of width in view. Values 1 - left to right, -1 - right to left
     * @param hDir direction of height in view. Values 1 - top to bottom, -1 - bottom to top
	 */
	public void replaceLastPnt(Point pnt, int wDir, int hDir)
	{
		// Once the corners exist, addPoint only resizes the shape, which replaces the last point.
		addPoint(pnt, wDir, hDir);
	}
	
	/**
	 * Used to correct last point, added by mouse move - the last point definend a width and height shape.
	 * 
	 * @param pnt current position of the point
	 */
	public void replaceLastPnt(Point pnt)
	{
		addPoint(pnt);
	}

	/**
	 * Used to update the position of measurement label points.
	 */
	public void updateLabelPositions()
	{
		m_Label.updatePosition();
	}

	/**
	 * Used to draw the measurement on the output device Graphics2D.
	 * 
	 * @param m_G2d the output device
	 * @param print a value, indicating if drawing is done on printer
	 * @param scale the value if measurement must be scaled before drawing
     * @param color indicates if the measurement must be drawn in color or black and white
     * @param mirrored indicates if the image must be mirrored
	 */
	public void drawOnImage(Graphics2D m_G2d, boolean print, double scale, boolean color, boolean mirrored)
    {
		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);
    }

	/**
	 * Used to draw the measurement on the BufferedImage.
	 * 
	 * @param image the BufferedImage on which the measurement will be drawn
	 * @param print a value, indicating if drawing is done on printer
	 * @param scale the value if measurement must be scaled before drawing
     * @param color indicates if the measurement must be drawn in color or black and white
     * @param mirrored indicates if the image must be mirrored
	 */
	public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color, boolean mirrored)
    {
        // The graphics context is created here and disposed after drawing.
        Graphics2D m_G2d = image.createGraphics();

		drawOnImage(m_G2d, 1, 1, print, scale, color, mirrored);

        m_G2d.dispose();
    }

	/**
	 * Used to draw the measurement on the BufferedImage.
	 * 
	 * @param image the BufferedImage on which the measurement will be drawn
     * @param wDir direction of width in view. Values 1 - left to right, -1 - right to left
     * @param hDir direction of height in view. Values 1 - top to bottom, -1 - bottom to top
	 * @param print a value, indicating if drawing is done on printer
	 * @param scale the value if measurement must be scaled before drawing
     * @param color indicates if the measurement must be drawn in color or black and white
     * @param mirrored indicates if the image must be mirrored
	 */
	public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
    {
        Graphics2D m_G2d = image.createGraphics();

		drawOnImage(m_G2d, wDir, hDir, print, scale, color, mirrored);

        m_G2d.dispose();
    }

	/**
	 * Used to draw the measurement on the output device Graphics2D.
	 * 
	 * @param m_G2d the output device
     * @param wDir direction of width in view. Values 1 - left to right, -1 - right to left
     * @param hDir direction of height in view. Values 1 - top to bottom, -1 - bottom to top
	 * @param print a value, indicating if drawing is done on printer
	 * @param scale the value if measurement must be scaled before drawing
     * @param color indicates if the measurement must be drawn in color or black and white
     * @param mirrored indicates if the image must be mirrored
	 */
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
    {
		if (print)
		{
			// When printing, the print scale replaces the given scale.
			scale = SlicePanel.m_PrintScale;
		}

        m_ScaleTrans.setToIdentity();
        m_ScaleTrans.scale(scale, scale);
       
        try
        {
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            Font f = m_G2d.getFont();
            
            m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
            
			m_G2d.setStroke(m_Stroke);
			if (!color)
			{
				m_G2d.setColor(Color.WHITE);
			}
			else
			{
				// Finished, inactive measurements use the normal colour. Those being drawn or
				// edited use the edit colour.
				if (m_Done && !m_Activated)
				{
					m_G2d.setColor(m_Color);
				}
				else
				{
					m_G2d.setColor(m_EditColor);
				}
			}

			Point pntL = convertPnt(wDir, hDir, scale, m_Label, 0, 0);

			RectangularShape recShape = null;
            if (m_ROI != null)
            {        
			    recShape = convertROI(m_ROI, wDir, hDir, scale);
                m_G2d.draw(recShape);
            }
			
			Vector2d pA[];
			Vector2d pB[];

			PointProjection ctrlPnt;
			Iterator<PointProjection> iter;
			int x1, y1, x2, y2;

			Point pnt;
			int i = 0;
			

			int pntCnt = m_CtrlPoints.size();
			pA = new Vector2d[pntCnt];
			pB = new Vector2d[pntCnt];
			x2 = 0; y2 = 0;
			for (iter = m_CtrlPoints.iterator(); iter.hasNext();)
			{
				ctrlPnt = iter.next();
				
				pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
				x1 = pnt.x; y1 = pnt.y;

                if (ctrlPnt.isVisible())
                {
                    pnt = convertPnt(wDir, hDir, scale, ctrlPnt);
                    
					// Handles are drawn only when active and not printing. The black 2.5 outline
					// under a 1.5 coloured stroke keeps them visible on any background.
					if (m_Activated && !print)
                    {
						Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);

            			m_G2d.setColor(Color.BLACK);
            			m_G2d.setStroke(new BasicStroke(2.5f));
            			m_G2d.draw(shape);

    		            if (m_Attached)
    		            {
    		                // A region drag highlights every handle. A corner drag highlights only
    		                // the handle whose list position equals m_AttachedIndex.
    		                if (m_Movement == 0)
    		                {
    		                    m_G2d.setColor(m_AttachedColor);
    		                }
    		                else if (m_Movement == 1 && i == m_AttachedIndex)
    		                {
                                m_G2d.setColor(m_AttachedColor);
    		                }
    		                else
    		                {
        		            	m_G2d.setColor(m_PntColor);
    		                }
    		            }
    		            else
    		            {
        		            m_G2d.setColor(m_PntColor);
    		            }
            			m_G2d.setStroke(new BasicStroke(1.5f));
    					m_G2d.draw(shape);
                    }
                }

				if (i != 0)
				{
					// pA holds the current point and pB the previous one, so segment i-1 runs from
					// corner i-1 to corner i.
					pA[i - 1] = new Vector2d(x1, y1);
					pB[i - 1] = new Vector2d(x2, y2);
				}
				
				x2 = x1; y2 = y1;
				i++;
			}

			// Closes the outline. For four corners the pairs are (1,0), (2,1), (3,2) and (3,0),
			// which are the top, right, bottom and left edges.
			pA[pntCnt - 1] = new Vector2d(x2, y2);
			pB[pntCnt - 1] = pB[0];			

			if (m_Done)
			{
			    // draw data frame
			    Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(m_StrLongest, m_G2d);
			    pntL = convertPnt(wDir, hDir, scale, m_Label, (int)(r.getWidth() + 0.5), (int)(r.getHeight() + 0.5));
				pntL.x = (int)(pntL.x - (r.getWidth()/2.0 + 0.5));
				pntL.y = (int)(pntL.y + (m_G2d.getFontMetrics().getAscent() / 2.0 - 2.0 + 0.5));
                              
    			int fontH = m_G2d.getFontMetrics().getAscent();
			    
                // Frame height is about five text lines with statistics and two without.
                r.setRect(pntL.x - 3, pntL.y - fontH + 1,
                    r.getWidth() + 5, m_PrintStats ? (5 * r.getHeight() - 8) :
                    (2 * r.getHeight() - 2));
                    
                // draw line from the label frame to the measurement shape
    			m_G2d.setStroke(new BasicStroke(1.0f));
    			// The leader line is half-transparent white for monochrome print and
    			// half-transparent red otherwise.
    			if (print && !color)
    			{
        			m_G2d.setColor(new Color(255, 255, 255, 128));
    			}
    			else
                {
    			    m_G2d.setColor(new Color(255, 0, 0, 128));
    			}

                // defines points, between which the line must be drawn
                Point minPnts[] = getMinPoints(r, pA, pB, recShape, r);
    			if (minPnts != null)
    			{
                    Point minpnt = minPnts[0];
                    Point minpnt2 = minPnts[1];
                    
                    double linelen = 0.0;
                    if (minpnt != null)
                    {
                        linelen = Math.sqrt((minpnt.x - minpnt2.x) * (minpnt.x - minpnt2.x) +
                        (minpnt.y - minpnt2.y) * (minpnt.y - minpnt2.y));
                    }
                    
                    // Leader lines of 10 pixels or less are skipped.
                    if (linelen > 10.0)
                    {
                        m_G2d.drawLine(minpnt.x, minpnt.y, minpnt2.x, minpnt2.y);
                    }
    			}
                
			    m_G2d.drawRoundRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight(), 6, 6);

                m_Label.setDrawRect(new Rectangle((int)r.getX(), (int)r.getY(),
                    (int)r.getWidth(), (int)r.getHeight()));

                // draw the strings on the frame
			    m_G2d.setColor(Color.BLACK);

				// Text is drawn twice: a black copy offset by 1 pixel, then the coloured text on
				// top.
				m_G2d.drawString(getGeomValue(), pntL.x + 1, pntL.y + 1);
                m_G2d.drawString(m_StrWH, pntL.x + 1, pntL.y + fontH + 1);
				if (m_PrintStats)
                {
				    m_G2d.drawString(m_StrMean, pntL.x + 1, pntL.y + 2 * fontH + 1);
				    m_G2d.drawString(m_StrStd, pntL.x + 1, pntL.y + 3 * fontH + 1);
				    m_G2d.drawString(m_StrRange, pntL.x + 1, pntL.y + 4 * fontH + 1);
                }

			    // The text is highlighted only during a label drag whose attached index is 1.
			    m_G2d.setColor((m_Attached && m_Movement == 2 && m_AttachedIndex == 1) ? m_AttachedColor : m_TextColor);

				m_G2d.drawString(getGeomValue(), pntL.x, pntL.y);
                m_G2d.drawString(m_StrWH, pntL.x, pntL.y + fontH);
				if (m_PrintStats)
                {
				    m_G2d.drawString(m_StrMean, pntL.x, pntL.y + 2 * fontH);
				    m_G2d.drawString(m_StrStd, pntL.x, pntL.y + 3 * fontH);
				    m_G2d.drawString(m_StrRange, pntL.x, pntL.y + 4 * fontH);
                }
			}
            
            m_G2d.setFont(f);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Defines the points between which a line from the label to the measurement area is drawn.
     * 
     * @param r rectangle bounds of the label
     * @param pA start points of the measurement segments
     * @param pB end points of the measurement segments
     * @param roi shape of the ROI - ellipse or rectangular
	 * @param label bounds of the measurement label
     * 
     * @return the two line points, or null if the label lies inside the ROI bounds.
     */
    protected Point[] getMinPoints(Rectangle2D r, Vector2d pA[], Vector2d pB[], RectangularShape roi, Rectangle2D label)
    {
        int secment = 0;
        
        int outcodeR = 0;
        
        Point minPnts[] = null;

        if (m_Type == 7)
        {
            // The cast holds because convertROI creates a Rectangle2D.Double for type 7.
            outcodeR = ((Rectangle2D.Double)roi).outcode(
                label.getCenterX(), label.getCenterY());
        }
        else
        {
            Rectangle2D.Double eroi = new Rectangle2D.Double(roi.getX(),
                roi.getY(), roi.getWidth(), roi.getHeight());
            outcodeR = eroi.outcode(label.getCenterX(), label.getCenterY());
        }
        
        if (outcodeR == 0)
        {
            return minPnts;
        }
        
        double angleX = 0.0; double angleY = 0.0;
        // Only type 8 gets an ellipse leader point. Any type other than 7 or 8 draws as an ellipse
        // but leaves minPnts null, so no line is drawn for it.
        if (m_Type == 8)
        {
            // point on the ellipse border in the direction of the label center
            final double PI = Math.PI;
            
            Vec3 pntTopnt = new Vec3(
                label.getCenterX() - roi.getCenterX(),
                label.getCenterY() - roi.getCenterY(), 0.0);
            pntTopnt = pntTopnt.scale(1/pntTopnt.len());

            angleX = pntTopnt.angle(new Vec3(1.0, 0.0, 0.0));
            
            angleY = pntTopnt.angle(new Vec3(0.0, -1.0, 0.0));
            // The vector points downward on screen (y grows down), so the angle is mirrored to 2π
            // − angleX to cover the full circle. For example, a label straight below gives angleX
            // = 3π/2.
            if (angleY > PI/2.0)
            {
              angleX = 2.0 * PI - angleX;
            }

            minPnts = new Point[2];
            // Parametric border point with screen y inverted. A label due right (angleX = 0) gives
            // (centreX + w/2, centreY). The point lies exactly on the ray to the label only when
            // width equals height.
            minPnts[1] = new Point(
                (int)(0.5 * roi.getWidth() * Math.cos(angleX) + roi.getCenterX()),
                (int)(roi.getCenterY() - 0.5 * roi.getHeight() * Math.sin(angleX))
                );
        }

        // The tests run in the order TOP, LEFT, BOTTOM, RIGHT, so a label off a corner uses the
        // first side that matches. The segment numbers 0 top, 1 right, 2 bottom, 3 left match the
        // pA/pB pairs built in drawOnImage.
        if ((outcodeR & Rectangle2D.OUT_TOP) == Rectangle2D.OUT_TOP)
        {
            secment = 0;

            if (m_Type == 8)
            {
                minPnts[0] = new Point(
                    (int)label.getCenterX(),
                    (int)label.getMaxY());
            }
        }
        else if ((outcodeR & Rectangle2D.OUT_LEFT) == Rectangle2D.OUT_LEFT)
        {
            secment = 3;

            if (m_Type == 8)
            {
                minPnts[0] = new Point(
                    (int)label.getMaxX(),
                    (int)label.getCenterY());
            }
        }
        else if ((outcodeR & Rectangle2D.OUT_BOTTOM) == Rectangle2D.OUT_BOTTOM)
        {
            secment = 2;

            if (m_Type == 8)
            {
                minPnts[0] = new Point(
                    (int)label.getCenterX(),
                    (int)label.getMinY());
            }
        }
        else if ((outcodeR & Rectangle2D.OUT_RIGHT) == Rectangle2D.OUT_RIGHT)
        {
            secment = 1;

            if (m_Type == 8)
            {
                minPnts[0] = new Point(
                    (int)label.getMinX(),
                    (int)label.getCenterY());
            }
        }

        if (m_Type == 7)
        {
            if (pA[secment] != null)
            {
                minPnts = super.getMinPoints(r, pA, pB, secment);
            }
        }
        
        return minPnts;
    }

	/**
	 * Used to determine the measurement type.
	 * 
	 * @return the type of measurement, 7 - rectangle, otherwise ellipse.
	 */
    public int getType()
	{
        return m_Type;
	}

    /**
	 * No action at ROI2D. Used to initialize measurement label, if this one is different then the label 
	 * which displays measurement value.
	 * 
     * @param value no value used at ROI2D
     */
	public void setValue(String value)
	{
		return;
	}

	/**
	 * Used to determine the value of measurement label. 
	 * 
	 * @return the value of measurement lable.
	 */
    public String getValue()
	{
		// The pattern "0.00" gives two decimals, e.g. 157.08.
		return m_ValueFormat.format(calculateArea());
	}
    
    private RectangularShape convertROI(RectangularShape shape, int wDir, int hDir, double scale)
	{
    	double cornerX = shape.getX();
    	double cornerY = shape.getY();

		double w = shape.getWidth();
		double h = shape.getHeight();
		
		if (wDir < 0)
		{
        	// In mirrored view the left edge is the former right edge. For example, m_XSize 500, x
        	// 100 and w 50 at scale 1 give 350.
        	cornerX = (m_XSize - cornerX - w) * scale;
		}
		else
		{
			cornerX = cornerX * scale;
		}
		
		if (hDir < 0)
		{
        	cornerY = (m_YSize - cornerY - h) * scale;
		}
		else
		{
			cornerY = cornerY * scale;
		}
		
		RectangularShape roi;
		
        // A new shape is returned, so m_ROI keeps image coordinates.
        if (m_Type == 7)
        {            
			roi = new Rectangle2D.Double(cornerX, cornerY, scale * w, scale * h);
        }
        else
        {
			roi = new Ellipse2D.Double(cornerX, cornerY, scale * w, scale * h);
        }
        
        return roi;
	}
}
