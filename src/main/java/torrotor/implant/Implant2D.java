package torrotor.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.panoramic.Model2D;
import torrotor.ui.Vec3;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2d;
import romexis_lib_imaging.tools.RxPoint2f;
import romexis_lib_imaging.tools.RxVector2d;
import romexis_lib_imaging.tools.VoxFileReader;

/**
 * Outline or voxel rendering of one implant in a 2D view. Two control points define its axis;
 * dragging a handle rotates the implant, and dragging the body or both handles translates it.
 */
public class Implant2D implements Model2D {

	private int m_Id;
	private PointProjection m_CtrlPnt1;
	private PointProjection m_CtrlPnt2;
	private PointProjection m_AttachedPnt1;
	private PointProjection m_AttachedPnt2;
	private Point m_PrevPnt = new Point();
	private AffineTransform m_ScaledRotateTrans = new AffineTransform();
	private AffineTransform m_NonScaledRotateTrans = new AffineTransform();
	private AffineTransform m_TranslateTrans = new AffineTransform();
	private AffineTransform m_ScaleTrans = new AffineTransform();
	private int m_Movement;
	public static final int UPPER_ROTATE = 1;
	public static final int LOWER_ROTATE = 2;
	private boolean m_Activated = false;
	private boolean m_CtrlPntsSet = false;
	private boolean m_Moved = false;
	private boolean m_First = true;
	private boolean m_Visible = false;
	public Color m_Color;
	public int pntCnt = 0;
	private Vector<PointProjection> m_CtrlPnts = new Vector<>();
	Graphics2D m_G2d;
	BufferedImage outputImage;

	LinkedList<RxPoint2d> m_Points;
	private int m_MinX;
	private int m_MaxX;
	private int m_MinY;
	private int m_MaxY;
	private int m_XSize = 0;
	private int m_YSize = 0;
	private RxPoint2f m_Translation = new RxPoint2f();
	private int m_MinDistance = 0;
	private double m_CurScale = 1;
	private GeneralPath m_Implant;
	private boolean m_LimitCheck;

	// Bit masks for picking single voxels out of a packed byte
	static final int m_MASK[] = new int[] { 
		  0x01,
		  0x02,
		  0x04,
		  0x08,
		  0x10,
		  0x20,
		  0x40,
		  0x80};

	// Parameters for realistic implant display
	private double m_MinB[];
	private double m_MaxB[];
	private double m_MinLimY[];
	private double m_MaxLimY[];
	private byte m_ImplantVoxelData[];
	private Matrix4d m_AInIv;
	private VoxFileReader m_VoxReader;
	private double m_VoxelingScale;

	private ArrayList<Vec3[]> m_SplineVec;
	private int m_ImpVoxSizeX;
	private int m_ImpVoxSizeY;
	private int m_ImpVoxSizeZ;
	
	private boolean m_Realistic = false;
	private int m_SliceType = 0;
	private GeneralPath m_Bounds;
	private boolean m_HasPoints = false;
	private boolean m_ShowStick = true;
	private boolean m_Freeze = false;
	
	public Implant2D(Color color, int id, boolean limitCheck) {
		m_Color = color;
		m_Id = id;
		m_LimitCheck = limitCheck;
		m_Points = new LinkedList<>();
		// Even-odd winding, so where subpaths added by addPoints overlap, the overlap counts as
		// outside for fill and contains().
		m_Implant = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
	}
		
	public void hideStick() {
		m_ShowStick = false;
	}
	
	public void freeze(boolean freeze) {
		m_Freeze = freeze;
	}
	
	/**
	 get the GeneralPath representation of implant
	 @return GeneralPath
	 */
	public GeneralPath getPath() {
		return m_Implant;
	}

	/**
	 Set the dimensions of the data set
	 @param xSize int
	 @param ySize int
	 @param minY int
	 */
	public void setDataDimensions(int xSize, int ySize, int minY) {
		// These sizes bound control-point moves in movementInLimits.
		m_XSize = xSize;
		m_YSize = ySize;
	}

	/**
	 Sets the realistic implant parameters
	 @param voxReader VoxFileReader
	 @param minB double[]
	 @param maxB double[]
	 @param minY double[]
	 @param maxY double[]
	 @param splineVec ArrayList
	 @param AInIv Matrix4d
	 @param voxelingScale double
	 @param sliceType int
	 */
	public void setRealisticParameters(VoxFileReader voxReader,
			double[] minB, double[] maxB, double[] minY,
			double[] maxY, ArrayList<Vec3[]> splineVec,
			Matrix4d AInIv, double voxelingScale, int sliceType) {
		// The bound and limit arrays are kept by reference, so later changes by the caller show up
		// in the next draw.
		m_MinB = minB;
		m_MaxB = maxB;
		m_MinLimY = minY;
		m_MaxLimY = maxY;

		m_SplineVec = splineVec;
		m_VoxReader = voxReader;
		// Voxel data and sizes are read from the reader once, here.
		m_ImplantVoxelData = m_VoxReader.getVoxelData();
		m_AInIv = AInIv;
		m_VoxelingScale = voxelingScale;
		m_ImpVoxSizeX = m_VoxReader.getSizeX();
		m_ImpVoxSizeY = m_VoxReader.getSizeY();
		m_ImpVoxSizeZ = m_VoxReader.getSizeZ();
		// From now on drawOnImage always takes the realistic path. Slice types 1, 2 and 3 select
		// panoramic, sectional and axial; any other value draws nothing.
		m_Realistic = true;
		m_SliceType = sliceType;
	}

	/**
	 Set the color of the implant
	 @param newColor Color
	 */
	public void setColor(Color newColor) {
		m_Color = newColor;
	}

	public void setAttached(boolean mode) {
	}

	/**
	 Set the activation mode
	 @param mode boolean
	 */
	public void setActivated(boolean mode) {
		m_Activated = mode;
	}

	/**
	 Are control points for implant defined
	 @return boolean
	 */
	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}

	/**
	 Add points for implant
	 @param pnts Vector
	 */
	public void addPoints(Vector<RxPoint2d> pnts) {
		// An empty vector changes nothing; m_Visible stays as it was.
		if (pnts.size() > 0) {
			m_Visible = true;
			m_HasPoints = true;
			RxPoint2d first = pnts.get(0);
			m_Implant.moveTo((float) first.m_X, (float) first.m_Y);
			for (RxPoint2d p : pnts) {
				float x = (float) p.m_X;
				float y = (float) p.m_Y;
				m_Implant.lineTo(x, y);
			}
			// The first point is passed to lineTo inside the loop and again here. The subpath
			// returns to its start but is never closed with closePath.
			m_Implant.lineTo((float) first.m_X, (float) first.m_Y);
		}
	}
	
	public boolean hasPoints() {
		return m_HasPoints;
	}
	
	/**
	 Adds restored points. The points get appended to the end of list
	 @param newPnt RxPoint2d
	 */
	public void addPoint(RxPoint2d newPnt) {
		if (m_Points.size() == 0) {
			m_Points.add(newPnt);
			System.out.println(newPnt);
			// Bounds are truncated to int, so a point at x = 3.9 records 3.
			m_MinX = m_MaxX = (int) newPnt.m_X;
			m_MinY = m_MaxY = (int) newPnt.m_Y;
			return;
		}
		m_Points.add(newPnt);
		int x = (int) newPnt.m_X;
		int y = (int) newPnt.m_Y;
		if (x < m_MinX) {
			m_MinX = x;
		}
		else if (x > m_MaxX) {
			m_MaxX = x;
		}
		if (y < m_MinY) {
			m_MinY = y;
		}
		else if (y > m_MaxY) {
			m_MaxY = y;
		}
	}

	/**
	 Adds points to deformable implant object
	 New point gets attached to the beginning or ending depending on which one is closer
	 @param x int
	 @param y int
	 @param print boolean
	 */
	public void addPoint(int x, int y, boolean print) {
		RxPoint2d np = new RxPoint2d(x, y);
		if (m_Points.size() == 0) {
			m_Points.add(np);
			m_MaxX = x;
			m_MinX = x;
			m_MaxY = y;
			m_MinY = y;
			return;
		}
		RxPoint2d fp = m_Points.getFirst();
		RxPoint2d lp = m_Points.getLast();
		double fdist = Math.abs(fp.m_Y - y);
		double ldist = Math.abs(lp.m_Y - y);
		// Only the first point's y decides: a point more than 1 row away from it is prepended,
		// otherwise appended. ldist is only printed.
		if (fdist > 1) {
			m_Points.addFirst(np);
			if (print) {
				System.out.println("first " + np + " fdist " + fdist + " ldist " + ldist +
						" fp " + fp + " lp " + lp);
			}
		}
		else {
			m_Points.add(np);
			if (print) {
				System.out.println("last " + np + " fdist " + fdist + " ldist " + ldist +
						" fp " + fp + " lp " + lp);
			}
		}
		// else-if is enough because min never exceeds max, so one coordinate cannot move both
		// bounds.
		if (x < m_MinX) {
			m_MinX = x;
		}
		else if (x > m_MaxX) {
			m_MaxX = x;
		}
		if (y < m_MinY) {
			m_MinY = y;
		}
		else if (y > m_MaxY) {
			m_MaxY = y;
		}
	}

	/**
	 * Draw the implant on the image, realistic or as a cylinder
	 */
	public void drawOnImage(BufferedImage image, boolean print, boolean keepColor, double scale, int rangeMin, int rangeMax, boolean showctrl) {
		// hideStick overrides the caller's showctrl on every later draw.
		if (!m_ShowStick) {
			showctrl = false;
		}
		if (m_Realistic) {
			if (m_SliceType == 3) {
				drawRealisticAxialOnImage(image, print, keepColor, scale, showctrl);
			}
			else if (m_SliceType == 2) {
				drawRealisticSectionalOnImage(image, print, keepColor, scale, rangeMin, showctrl);
			}
			else if (m_SliceType == 1) {
				drawRealisticPanoramicOnImage(image, print, keepColor, scale, rangeMin, rangeMax, showctrl);
			}

		}
		else {
			drawCylinderOnImage(image, print, keepColor, scale, showctrl);
		}
	}

	/**
	Draw implant on image as a simple cylinder shape
	 @param image BufferedImage
	 @param print boolean
	 @param keepColor boolean
	 @param scale double
	 */
	public void drawCylinderOnImage(BufferedImage image, boolean print, boolean keepColor, double scale, boolean showctrl) {
		m_CurScale = scale;
		// Rebuilt on every draw so the shape follows the current zoom.
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		m_G2d = (Graphics2D) image.getGraphics();
		// Do the filling with transparent color
		try {			
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (print && !keepColor) {
				m_G2d.setColor(Color.WHITE);
			}
			else {
				m_G2d.setColor(m_Color);				
			}
			
			// The rotation goes onto the Graphics rather than the shape. While a rotate drag is
			// live, the fill, stick and handles all turn around the scaled pivot.
			if (m_Moved && m_Movement != 0) {
				m_G2d.transform(m_ScaledRotateTrans); // Rotate
			}
			// Translate in data units first, then scale to screen. The other order would shift by
			// the unscaled amount.
			Shape shape = m_TranslateTrans.createTransformedShape(m_Implant); // Translate
						
			shape = m_ScaleTrans.createTransformedShape(shape); // Scale
			
			Composite oldcomposite = m_G2d.getComposite();
			// The fill is 20% opaque. The composite is restored before the outline so the border
			// is drawn fully opaque.
			float alpha=0.2f;
			int type=AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
			m_G2d.setComposite(composite);
			
	        // Now fill the shape on the 2D graphics context.
			m_G2d.fill(shape);		
			
			// Filling finish restore
			m_G2d.setComposite(oldcomposite);
			
			// Draw border using filled color
			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.draw(shape);
		
			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Draw the stick through the control points, extended on both ends
			if (showctrl && m_Visible && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				// Stretches the axis to 40 data units past each point. For points (0,0) and
				// (0,100) the stick runs from (0,-40) to (0,140).
				dx *= 40 / dist;
				dy *= 40 / dist;
				m_G2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5), (int) ((m_CtrlPnt1.m_Y - dy) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5) , (int) ((m_CtrlPnt2.m_Y + dy) * scale + 0.5));
			}
			// Draw the handles if implant activated
			if (m_Activated && !print) {
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke(2));
				if (m_CtrlPnt1.isVisible()) {
					// +0.5 rounds the scaled centre, and -4 centres the 8-pixel circle on it.
					m_G2d.drawOval((int)(m_CtrlPnt1.m_X * scale + 0.5) - 4, (int)(m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval((int)(m_CtrlPnt1.m_X * scale + 0.5) - 4, (int)(m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					m_G2d.setColor(Color.BLACK);
					m_G2d.drawOval((int)(m_CtrlPnt2.m_X * scale + 0.5) - 4, (int)(m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval((int)(m_CtrlPnt2.m_X * scale + 0.5) - 4, (int)(m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			m_G2d.dispose();
			
		 }
		 catch (Exception e) {
			e.printStackTrace(System.out);
		 }
		
	}

	/**
	 Draw the implant using realistic texture on an axial image.
	 Performs blob processing on the implant image.
	 @param image BufferedImage
	 @param print boolean
	 @param color boolean
	 @param scale double
	 */
	public void drawRealisticAxialOnImage(BufferedImage image, boolean print, boolean color,
			double scale, boolean showctrl) {

		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);

		m_G2d = (Graphics2D) image.getGraphics();

		int width = image.getWidth();
		int height = image.getHeight();

		try {
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			if (print && !color) {
				m_G2d.setColor(Color.WHITE);
			}
			else {
				m_G2d.setColor(m_Color);
			}

			if (m_Moved && m_Movement != 0) {
				m_G2d.transform(m_ScaledRotateTrans); // Rotate
			}

			// Creates a blob image for the implant
			BufferedImage bi = null;
			int[] impImgBlob = null;

			// Fill shape, no need to scale
			Composite oldComposite = m_G2d.getComposite();
			// A fully opaque composite is used because translucency comes from each pixel's own
			// alpha in the blob image.
			float alpha = 1f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(
					type, alpha);
			m_G2d.setComposite(composite);

			// Color needs to have 25% alpha
			int implantColorInt = (64 << 24) |
			(m_Color.getRGB() & 0x00ffffff);

			// main output image range
			int startx = Math.max(0, (int) (m_MinB[0] * scale - 2));
			int starty = Math.max(0, (int) (m_MinB[1] * scale) - 2);
			int endx = Math.min(width, (int) (m_MaxB[0] * scale ) + 2);
			int endy = Math.min(height,(int) ( m_MaxB[1] * scale ) + 2);

			// implant output image range
			int impImgW = endx-startx; 
			int impImgH = endy-starty; 

			// No need to draw anything
			if ((impImgW <= 0) || (impImgH <= 0)) {
				return;
			}

			if ((bi == null) || (bi.getWidth() != impImgW) ||
					(bi.getHeight() != impImgH)) {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}
			else {
				// The array is same size so just clean it up
				Arrays.fill(impImgBlob, 0);
			}

			int currentByte = 0;;
			int remainder = 0;;
			int temp = 0;

			float impX = 0;
			float impY = 0;
			float impZ = 0;

			// Screen pixel j maps to data coordinate j / scale. At scale 2, pixel (10, 6) samples
			// data point (5, 3).
			float scaleFactorInvFloat = (float)(1/scale);

			// Folds the voxeling scale into the matrix so one multiply goes from data coordinates
			// to implant voxel coordinates.
			Matrix4f AInIvTimesVoxScale = new Matrix4f(m_AInIv);
			AInIvTimesVoxScale.mul((float)m_VoxelingScale);

			Point3f p = new Point3f();
			int index = 0;
			int x = 0;
			int y = 0;
			int z = 0;

			int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
			for (int i = starty; i < endy; i++) {
				for (int j = startx; j < endx; j++) {
					p.x = j*scaleFactorInvFloat; 
					p.y = i*scaleFactorInvFloat;
					p.z = 0;

					// p.z is always 0 on this slice, so the third matrix column is left out.
					impX = AInIvTimesVoxScale.m00*p.x + AInIvTimesVoxScale.m01*p.y + AInIvTimesVoxScale.m03;
					impY = AInIvTimesVoxScale.m10*p.x + AInIvTimesVoxScale.m11*p.y + AInIvTimesVoxScale.m13;
					impZ = AInIvTimesVoxScale.m20*p.x + AInIvTimesVoxScale.m21*p.y + AInIvTimesVoxScale.m23;

					// The (int) cast truncates toward zero. A coordinate of -0.5 therefore lands
					// in voxel 0 and passes the bounds check.
					x = (int) impX;
					y = (int) impY;
					z = (int) impZ;

					if ( !(x < 0 || x >= m_ImpVoxSizeX || y < 0 || y >= m_ImpVoxSizeY || z < 0 || z >= m_ImpVoxSizeZ) ) {
						// the data set index
						index = impVoxSizeZY*x + m_ImpVoxSizeY*z + y;

						// Eight voxels per byte, lowest bit first. Index 23 is byte 2, bit 7, mask
						// 0x80.
						currentByte = index >> 3;

						temp = index & 7; // index % 8 {it gives us remainder value after dividing by 8}
						remainder = (index < 0) ? ((temp == 0) ? 0 : (temp | 0xfffffff8)) : temp;

						if ((m_ImplantVoxelData[currentByte] & 0xff & (m_MASK[remainder])) > 0)	{							
							// Set alpha of color
							impImgBlob[(i-starty)*impImgW + (j-startx)] = implantColorInt;
						}
					}
				}
			}

			// Edge pixels get full alpha, so the blob has an opaque rim around a translucent
			// interior.
			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());

			// The top left corner is where the data was read
			m_G2d.drawImage(bi, (int) (startx+m_Translation.m_X*scale), (int) (starty+m_Translation.m_Y*scale), null);

			m_G2d.setComposite(oldComposite);

			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Draw the stick through the control points, extended on both ends
			if (showctrl && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				dx *= 40 / dist;
				dy *= 40 / dist;
				m_G2d.drawLine(
						(int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) * scale + 0.5));
			}
			// Draw the handles if implant activated
			if (m_Activated && !print) {
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke(2));
				if (m_CtrlPnt1.isVisible()) {
					m_G2d.drawOval(
							(int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval(
							(int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					m_G2d.setColor(Color.BLACK);
					m_G2d.drawOval(
							(int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval(
							(int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			m_G2d.dispose();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 * Draw the implant using realistic texture on an sectional image
	 * Performs blob processing on the implant image.
	 *
	 * @param image BufferedImage
	 * @param print boolean
	 * @param color boolean
	 * @param scale double
	 */
	public void drawRealisticSectionalOnImage(BufferedImage image, boolean print, boolean color,
			double scale, int rangeMin, boolean showctrl) {

		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);

		m_G2d = (Graphics2D) image.getGraphics();

		int width = image.getWidth();
		int height = image.getHeight();

		try {
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			if (print && !color) {
				m_G2d.setColor(Color.WHITE);
			}
			else {
				m_G2d.setColor(m_Color);
			}

			if (m_Moved && m_Movement != 0) {
				m_G2d.transform(m_ScaledRotateTrans); // Rotate
			}

			BufferedImage bi = null;
			int[] impImgBlob = null;

			// Fill shape, no need to scale
			Composite oldComposite = m_G2d.getComposite();
			float alpha = 1f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(
					type, alpha);
			m_G2d.setComposite(composite);

			// Color needs to have 25% alpha
			int implantColorInt = (64 << 24) |
			(m_Color.getRGB() & 0x00ffffff);

			// main output image range
			int startx = Math.max(0, (int) (m_MinB[0] * scale - 2));
			int starty = Math.max(0, (int) (m_MinB[1] * scale)-2 );
			int endx = Math.min(width, (int) (m_MaxB[0] * scale) +2);
			int endy = Math.min(height,(int) (m_MaxB[1] * scale) +2);

			// implant output image range
			int impImgW = endx-startx; 
			int impImgH = endy-starty; 

			// No need to draw anything
			if ((impImgW <= 0) || (impImgH <= 0)) {
				return;
			}

			if ((bi == null) || (bi.getWidth() != impImgW) ||
					(bi.getHeight() != impImgH)) {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}
			else {
				// The array is same size so just clean it up
				Arrays.fill(impImgBlob, 0);
			}

			int currentByte = 0;;
			int remainder = 0;;
			int temp = 0;

			float scaleFactorInvFloat = (float)(1/scale);

			Matrix4f CInIvTimesVoxScale = new Matrix4f(m_AInIv);
			CInIvTimesVoxScale.mul((float)m_VoxelingScale);

			Point3f p = new Point3f();

			int index = 0;
			int x = 0;
			int y = 0;
			int z = 0;

			int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;

			for (int i = starty; i < endy; i++) {
				for (int j = startx; j < endx; j++) {
					p.x = j*scaleFactorInvFloat;
					p.y = i*scaleFactorInvFloat;
					p.z = 0;

					// Each axis is checked as soon as it is computed, so pixels far outside the
					// implant skip the rest of the multiply.
					x = (int) (CInIvTimesVoxScale.m00*p.x + CInIvTimesVoxScale.m01*p.y + CInIvTimesVoxScale.m03);
					
					if ( x < 0 || x >= m_ImpVoxSizeX ) {
						continue;
					}
					
					y = (int) (CInIvTimesVoxScale.m10*p.x + CInIvTimesVoxScale.m11*p.y + CInIvTimesVoxScale.m13);
					
					if (y < 0 || y >= m_ImpVoxSizeY) {
						continue;
					}

					z = (int) (CInIvTimesVoxScale.m20*p.x + CInIvTimesVoxScale.m21*p.y + CInIvTimesVoxScale.m23);
					
					if ( z < 0 || z >= m_ImpVoxSizeZ) {
						continue;
					}
					
					// the data set index
					index = impVoxSizeZY*x + m_ImpVoxSizeY*z + y;

					currentByte = index >> 3;

					temp = index & 7; // index % 8 {it gives us remainder value after dividing by 8}
					remainder = (index < 0) ? ((temp == 0) ? 0 : (temp | 0xfffffff8)) : temp;

					if ((m_ImplantVoxelData[currentByte] & 0xff & (m_MASK[remainder])) > 0)	{
						impImgBlob[(i-starty)*impImgW + (j-startx)] = implantColorInt;								
					}
				}
			}

			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());

			// The blob rows are relative to the top of the range. The whole image is shifted down
			// by rangeMin at the current scale.
			int cMin = (int) (scale * rangeMin);

			// The top left corner is where the data was read
			m_G2d.drawImage(bi,
					(int) (startx + m_Translation.m_X*scale),
					(int) (starty + m_Translation.m_Y*scale) + cMin, null);

			m_G2d.setComposite(oldComposite);

			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Draw the stick through the control points, extended on both ends
			if (showctrl && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				dx *= 40 / dist;
				dy *= 40 / dist;
				m_G2d.drawLine(
						(int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) * scale + 0.5));
			}
			// Draw the handles if implant activated
			if (m_Activated && !print) {
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke(2));
				if (m_CtrlPnt1.isVisible()) {
					m_G2d.drawOval(
							(int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval(
							(int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					m_G2d.setColor(Color.BLACK);
					m_G2d.drawOval(
							(int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval(
							(int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			m_G2d.dispose();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 * Draw the implant using realistic texture on an panoramic image
	 * Performs blob processing on the implant image
	 *
	 * @param image BufferedImage
	 * @param print boolean
	 * @param color boolean
	 * @param scale double
	 */
	public void drawRealisticPanoramicOnImage(BufferedImage image, boolean print, boolean color,
			double scale, int rangeMin, int rangeMax, boolean showctrl) {		

		try {

			m_CurScale = scale;
			m_ScaleTrans.setToIdentity();
			m_ScaleTrans.scale(scale, scale);

			m_G2d = (Graphics2D) image.getGraphics();

			int width = image.getWidth();
			int height = image.getHeight();

			// Here the range offset is rounded. It is the first row sampled, and the drawn image
			// already includes it through ystart.
			int cMin = (int) (scale * rangeMin + 0.5);

			// the scanned implant area, might be smaller than image

			int xstart = 0;
			int ystart = 0;
			int xend = width;
			int yend = height;

			if (cMin > 0) {
				ystart += cMin;
			}

			// Holds one (x, y, z) triple per output column. Columns that are never filled stay
			// zero.
			double[] splinePnts = new double[3*(xend-xstart)]; 

			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			if (print && !color) {
				m_G2d.setColor(Color.WHITE);
			} else {
				m_G2d.setColor(m_Color);
			}

			if (m_Moved && m_Movement != 0) {
				m_G2d.transform(m_ScaledRotateTrans); // Rotate
			}

			BufferedImage bi = null;
			int[] impImgBlob = null;

			// Fill shape, no need to scale
			Composite oldComposite = m_G2d.getComposite();
			float alpha = 1f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(
					type, alpha);
			m_G2d.setComposite(composite);

			// Color needs to have 25% alpha
			int implantColorInt = (64 << 24) |
			(m_Color.getRGB() & 0x00ffffff);

			double floatPos = 0;			
			double px = 0;
			double py = 0;
			double pz = 0;
			
			int index = 0;
			int x = 0;
			int y = 0;
			int z = 0;

			int minX = 0;
			int maxX = 0;
			double scaleMinX = 0;
			double scaleMaxX = 0;
			double posX = 0;
			double posY = 0;
			double posZ = 0;

			Vec3 rotUnitHeight = null;
			Vector3d verticalIncVec = new Vector3d();

			// A limit of 0 or less leaves that side unnarrowed. Otherwise rows are cut to the
			// limit with a 2-pixel margin.
			int tmpMinY = (int) (m_MinLimY[1]*scale) - 2; 
			int tmpMaxY = (int) (m_MaxLimY[1]*scale) + 2; 

			if (m_MinLimY[1] > 0 && tmpMinY > ystart) {
				ystart = tmpMinY;
			}

			if (m_MaxLimY[1] > 0 && tmpMaxY < yend) {
				yend = tmpMaxY;
			}

			Vector3d cornerVec = new Vector3d();
			Vector3d verticalVec = new Vector3d();
			Vector3d intersectionVec = new Vector3d();

			int currentByte = 0;;
			int remainder = 0;;
			int temp = 0;

			double scaleFactorInv = (1/scale);
			
			int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;

			int splineIndex = 0;
			double splineSize = m_SplineVec.size();
			
			// horizontal range of columns whose vertical ray hits the implant box
			int impStartX = -1;
			int impEndX = xend;

			int pos = 0;
			
			for (int j = xstart; j < xend; j++) {
				floatPos = j*scaleFactorInv;

				// Linear blend of the two neighbouring spline samples. At scale 2, column 5 gives
				// floatPos 2.5 and weight 0.5 for both sample 2 and sample 3.
				minX = (int) floatPos;
				maxX = minX+1;
				
				// floatPos grows with j, so skipped columns only form a tail. The triples written
				// before them therefore sit at index (j - xstart) * 3, which the second loop
				// relies on.
				if ((minX < 0) || (minX >= splineSize) || (maxX < 0) || (maxX >= splineSize)) {
					continue;
				}
				
				Vec3[] pntVec1 = m_SplineVec.get(minX);
				Vec3[] pntVec2 = m_SplineVec.get(maxX);
				
				scaleMinX = (maxX - floatPos);
				scaleMaxX = (floatPos - minX);
				
				posX = pntVec1[0].x*scaleMinX+pntVec2[0].x*scaleMaxX;
				posY = pntVec1[0].y*scaleMinX+pntVec2[0].y*scaleMaxX;
				posZ = pntVec1[0].z*scaleMinX+pntVec2[0].z*scaleMaxX;

				// The vertical direction is taken once, from the first usable column, as the unit
				// vector from spline point [0] to [2]. All columns then share it.
				if (rotUnitHeight == null) {
					rotUnitHeight = pntVec1[2];
					rotUnitHeight = rotUnitHeight.sub(pntVec1[0]);
					rotUnitHeight = rotUnitHeight.scale(1.0/rotUnitHeight.len());
					// Depth is mirrored below (rangeMax - posZ - 1), so the direction's z is
					// negated to match.
					rotUnitHeight.z = -rotUnitHeight.z;

					// One output row advances the ray by 1 / scale data units along that
					// direction.
					verticalIncVec.x = rotUnitHeight.x*scaleFactorInv;
					verticalIncVec.y = rotUnitHeight.y*scaleFactorInv;
					verticalIncVec.z = rotUnitHeight.z*scaleFactorInv;
				}
				
				splinePnts[pos++] = posX;
				splinePnts[pos++] = posY;
				// Mirrored depth: with rangeMax 400 and posZ 100 this stores 299.
				splinePnts[pos++] = rangeMax-posZ - 1;
				
				cornerVec.x = posX;
				cornerVec.y = posY;
				cornerVec.z = rangeMax-posZ - 1;

				verticalVec.x = rotUnitHeight.x;
				verticalVec.y = rotUnitHeight.y;
				verticalVec.z = rotUnitHeight.z;

				// Only hits in front of the spline point count along the vertical direction. The
				// first and last hitting columns give the horizontal extent.
				if (hitBoundingBox(m_MinB,m_MaxB, cornerVec, verticalVec, intersectionVec)) {
					if ( impStartX < 0) {
						impStartX = j;
					}
					
					impEndX = j;
				}
			}

			// Two pixel margin
			impStartX -= 2;
			impEndX += 2;
			impStartX = Math.max(xstart, impStartX);
			impEndX = Math.min(xend, impEndX);
			
			// Actual size of the implant lug image
			int impImgW = impEndX - impStartX;
			int impImgH = yend - ystart;
			
			// No need to draw anything
			if ((impImgW <= 0) || (impImgH <= 0)) {
				return;
			}

			if ((bi == null) || (bi.getWidth() != impImgW) ||
					(bi.getHeight() != impImgH)) {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}
			else {
				// The array is same size so just clean it up
				Arrays.fill(impImgBlob, 0);
			}

			// Moves each column's ray start to row ystart, so row i sits i steps along the ray.
			double startIncX = ystart*verticalIncVec.x;
			double startIncY = ystart*verticalIncVec.y;
			double startIncZ = ystart*verticalIncVec.z;

			for (int j = impStartX; j < impEndX; j++) {					

				splineIndex = (j-xstart) * 3;

				px = splinePnts[splineIndex] + startIncX;
				py = splinePnts[splineIndex+1] + startIncY;
				pz = splinePnts[splineIndex+2] + startIncZ;

				for (int i = ystart; i < yend; i++) {						
		
					// The full matrix is used because pz varies. As in the other slices, the
					// voxeling scale is applied to the result.
					x = (int) (m_VoxelingScale * (m_AInIv.m00*px + m_AInIv.m01*py + m_AInIv.m02*pz + m_AInIv.m03));
					
					// Every skipped row still advances the ray. Dropping these increments would
					// shift all later rows of the column.
					if ( x < 0 || x >= m_ImpVoxSizeX ) {
						px += verticalIncVec.x;
						py += verticalIncVec.y;
						pz += verticalIncVec.z;
						continue;
					}
					
					y = (int) (m_VoxelingScale * (m_AInIv.m10*px + m_AInIv.m11*py + m_AInIv.m12*pz + m_AInIv.m13));
					
					if (y < 0 || y >= m_ImpVoxSizeY) {
						px += verticalIncVec.x;
						py += verticalIncVec.y;
						pz += verticalIncVec.z;
						continue;
					}

					z = (int) (m_VoxelingScale * (m_AInIv.m20*px + m_AInIv.m21*py + m_AInIv.m22*pz + m_AInIv.m23));
					
					if ( z < 0 || z >= m_ImpVoxSizeZ) {
						px += verticalIncVec.x;
						py += verticalIncVec.y;
						pz += verticalIncVec.z;
						continue;
					}
					
					// the data set index
					index = impVoxSizeZY*x + m_ImpVoxSizeY*z + y;

					currentByte = index >> 3;

					temp = index & 7; // index % 8 {it gives us remainder value after dividing by 8}
					remainder = (index < 0) ? ((temp == 0) ? 0 : (temp | 0xfffffff8)) : temp;

					if ((m_ImplantVoxelData[currentByte] & 0xff & (m_MASK[remainder])) > 0)	{
						impImgBlob[(i-ystart)*impImgW + (j-impStartX)] = implantColorInt;			
					}
					
					px += verticalIncVec.x;
					py += verticalIncVec.y;
					pz += verticalIncVec.z;
				}
			}

			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());
			
			// The top left corner is where the data was read
			m_G2d.drawImage(bi, (int)(impStartX + m_Translation.m_X*scale), (int)(ystart  + m_Translation.m_Y*scale), null);

			m_G2d.setComposite(oldComposite);

			m_G2d.setStroke(new BasicStroke(1));
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Draw the stick through the control points, extended on both ends
			if (showctrl && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx * dx + dy * dy);
				dx *= 40 / dist;
				dy *= 40 / dist;
				m_G2d.drawLine(
						(int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) * scale + 0.5));
			}
			// Draw the handles if implant activated
			if (m_Activated && !print) {
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke(2));
				if (m_CtrlPnt1.isVisible()) {
					m_G2d.drawOval(
							(int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval(
							(int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					m_G2d.setColor(Color.BLACK);
					m_G2d.drawOval(
							(int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval(
							(int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			m_G2d.dispose();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 Sets the initial points after drawing line. These points are used for collision detection.
	 @param ctrlPnts Vector
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		// Needs at least two entries. The control and attached points are the same objects as the
		// vector's elements, so moves change the caller's points too.
		m_CtrlPnts = ctrlPnts;
		m_CtrlPnt1 = ctrlPnts.get(0);
		m_CtrlPnt2 = ctrlPnts.get(1);
		m_CtrlPntsSet = true;
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
	}

	/**
	 Moves the line objects
	 The first part of implant is used for initial point definitions
	 @param currPnt Point
	 */
	public void move(Point currPnt) {
		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();
		// When limit checking is on, moves are applied only if the shifted control points stay
		// inside the data dimensions. m_PrevPnt is not updated otherwise.
		if (m_LimitCheck && !movementInLimits(diffX, diffY)) {
			return;
		}

		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;

		if (m_Movement == UPPER_ROTATE) {
			// No rotation while the cursor is still on the dragged handle's truncated position,
			// where the angle has no direction.
			if (currPnt.x != (int) m_AttachedPnt1.m_X || currPnt.y != (int) m_AttachedPnt1.m_Y) {
				// The transform is replaced, not combined. The angle is always measured from the
				// handle's current position to the cursor, pivoting on the other control point.
				// The scaled copy pivots in screen pixels and the non-scaled one in data units.
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(
						currPnt, m_AttachedPnt2, m_AttachedPnt1),
						m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(
						currPnt, m_AttachedPnt2, m_AttachedPnt1),
						m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
				m_Moved = true;
			}
		}
		else if (m_Movement == LOWER_ROTATE) {
			if (currPnt.x != (int) m_AttachedPnt2.m_X || currPnt.y != (int) m_AttachedPnt2.m_Y) {
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(
						currPnt, m_CtrlPnt1, m_AttachedPnt2),
						m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(
						currPnt, m_CtrlPnt1, m_AttachedPnt2),
						m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
				m_Moved = true;
			}
		}
		else if (m_Movement == 0) {
			if (!currPnt.equals(m_PrevPnt)) {
				// Translation does accumulate, since each call adds only the step since m_PrevPnt.
				m_TranslateTrans.translate(diffX, diffY);
				m_Translation.m_X += diffX;
				m_Translation.m_Y += diffY;
				// The attached points alias the control points, so these lines move the control
				// points themselves.
				m_AttachedPnt1.m_X += diffX;
				m_AttachedPnt1.m_Y += diffY;
				m_AttachedPnt2.m_X += diffX;
				m_AttachedPnt2.m_Y += diffY;
				// Compound assignment truncates the double step into the int bounds, so fractional
				// steps are lost.
				m_MinX += diffX;
				m_MaxX += diffX;
				m_MinY += diffY;
				m_MaxY += diffY;
				m_Moved = true;
			}
		}
		m_PrevPnt = currPnt;
	}

	/**
	 Checks whether implant is in the allowed area of UI
	 @param diffx double
	 @param diffy double
	 @return boolean
	 */
	private boolean movementInLimits(double diffx, double diffy) {
		boolean inLimits = true;
		if (m_CtrlPntsSet) {
			// Both control points, shifted by the step, must stay inside the data size. Without
			// control points every move passes.
			double newX = m_CtrlPnt1.m_X + diffx;
			double newY = m_CtrlPnt1.m_Y + diffy;
			if (newX <= 0 || newX > m_XSize || newY <= 0 || newY > m_YSize) {
				inLimits = false;
			}
			if (inLimits) {
				newX = m_CtrlPnt2.m_X + diffx;
				newY = m_CtrlPnt2.m_Y + diffy;
				if (newX < 0 || newX >= m_XSize || newY < 0 || newY >= m_YSize) {
					inLimits = false;
				}
			}
		}
		return inLimits;
	}

	/**
	 Has implant been moved
	 @return boolean
	 */
	public boolean moved() {
		return m_Moved;
	}

	/**
	 Get the rotation angle for moved point
	 @param currPnt Point
	 @param basePnt Point
	 @param movedPnt Point
	 @return double
	 */
	private double getAngle(Point currPnt, PointProjection basePnt, PointProjection movedPnt) {
		double angle = 0.0;
		RxVector2d prevDirec = new RxVector2d(movedPnt.m_X, movedPnt.m_Y);
		RxVector2d currDirec = new RxVector2d(currPnt.getX(), currPnt.getY());
		RxPoint2d base = new RxPoint2d(basePnt.m_X, basePnt.m_Y);
		prevDirec.sub(base);
		currDirec.sub(base);
		// The sign of the 2D cross product picks the rotation direction. The magnitude comes from
		// prevDirec.angle.
		double determ = prevDirec.m_X * currDirec.m_Y - currDirec.m_X * prevDirec.m_Y;
		if (determ > 0) {
			angle = prevDirec.angle(currDirec);
		}
		else {
			angle = -1.0 * prevDirec.angle(currDirec);
		}
		return angle;
	}

	/**
	 Get the movement information
	 @return int
	 */
	public int getMovement() {
		return m_Movement;
	}

	/**
	 Returns the id number of the object
	 @return int
	 */
	public int getId() {
		return m_Id;
	}

	/**
	 Return the attached point
	 @return PointProjection
	 */
	public PointProjection getAttachedPoint() {
		// Commits a drag to the control points. After a rotation the point is transformed in
		// place, so calling this twice applies the rotation twice.
		if (m_Movement == 0) {
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		}
		// Modify control points
		else if (m_Movement == LOWER_ROTATE) {
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		}
		else {
			m_CtrlPnt1.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt1;
		}
	}

	/**
	 Gets the translation amount
	 @return RxPoint2f
	 */
	public RxPoint2f getTranslation() {
		return m_Translation;
	}

	/**
	 Is the implant handle selected for later movement
	 @param pnt Point
	 @return boolean
	 */
	public boolean contains(Point pnt, double scale, int minY) {
		boolean pntHit = false;
		// A frozen implant ignores hits and leaves m_Movement unchanged.
		if (m_Freeze) {
			return pntHit;
		}
		
		// Handle 1 is tested first. A click covering both handles translates instead of rotating.
		if (m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains(pnt, scale, minY)) {
			pntHit = true;
			if (m_CtrlPnts.get(1).contains(pnt, scale, minY)) {
				m_Movement = 0;
			}
			else {
				m_Movement = UPPER_ROTATE;
			}
		}
		else if (m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() && m_CtrlPnts.get(1).contains(pnt, scale, minY)) {
			pntHit = true;
			if (m_CtrlPnts.get(0).contains(pnt, scale, minY)) {
				m_Movement = 0;
			}
			else {
				m_Movement = LOWER_ROTATE;
			}
		}
		else {
			// The click is turned into data coordinates, shifted by minY, before testing the
			// outline.
			double scaX = pnt.getX() / scale;
			double scaY = pnt.getY() / scale;
			if ((m_Implant.contains(scaX, scaY+minY))) {
				pntHit = true;
				m_Movement = 0;
				Rectangle2D bounds = m_Implant.getBounds2D();
				// The smallest distance from the click to the outline's bounding box. This one
				// uses scaY without the minY shift.
				m_MinDistance = (int) Math.min(scaX - bounds.getMinX(), bounds.getMaxX() - scaX);
				m_MinDistance = (int) Math.min(scaY - bounds.getMinY(), m_MinDistance);
				m_MinDistance = (int) Math.min(m_MinDistance, bounds.getMaxY() - scaY);
			}
		}
		if (pntHit) {
			// Stored in the same data space as the hit test, so later move() calls must pass
			// points in that space.
			m_PrevPnt = new Point((int) (pnt.x / scale), (int) (pnt.y / scale) + minY);
		}
		return pntHit;
	}

	/**
	 Builds a rectangular outline around the line between the control points
	 */
	protected void defineBounds() {
		if (!m_CtrlPntsSet) {
			return;
		}
		// The inserts at index 0 build the order c2-, c1-, c1+, c2+, which walks the rectangle
		// without crossing itself.
		Vector<RxPoint2f> tmp = new Stack<>();
		double dx, dy;
		dx=dy=0;
		double c1x = m_CtrlPnt1.m_X;
		double c2x = m_CtrlPnt2.m_X;
		double c1y = m_CtrlPnt1.m_Y;
		double c2y = m_CtrlPnt2.m_Y;
		double len = m_CtrlPnt1.distance(m_CtrlPnt2);
		// The unit axis is scaled to 10, and (dy, -dx) is its perpendicular, giving a band 20
		// units wide. Coinciding control points give len 0 and non-finite corners.
		dx = (c2x - c1x) / len * 10;
		dy = (c2y - c1y) / len * 10;
		RxPoint2f pnt = new RxPoint2f((float) (c1x + dy), (float) (c1y - dx));
		tmp.add(pnt);
		pnt = new RxPoint2f((float) (c1x - dy), (float) (c1y + dx));
		tmp.add(0, pnt);
		pnt = new RxPoint2f((float) (c2x + dy), (float) (c2y - dx));
		tmp.add(pnt);
		pnt = new RxPoint2f((float) (c2x - dy), (float) (c2y + dx));
		tmp.add(0, pnt);
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		pnt = tmp.get(0);
		m_Bounds.moveTo(pnt.m_X, pnt.m_Y);
		for (RxPoint2f p : tmp) {
			m_Bounds.lineTo(p.m_X, p.m_Y);
		}
		m_Bounds.closePath();
	}

	/**
	 Returns the minimum distance of implant contour to the view boundaries
	 @return int
	 */
	public int getMinFrameDistance() {
		return m_MinDistance;
	}

	public int getType() {
		return 1;
	}

	public boolean viewType() {
		return false;
	}

	public String getValue() {
		return null;
	}

	public int getAnnotationNumber() {
		return -1;
	}

	// HELPER FUNCTIONS
	/*
	  Marks a one pixel wide edge around given image using alpha 255
	 @param imgSrc input binary image
	 @param imgWidth image width
	 @param imgHeight image height
	 */
	private void markBinaryEdge(
			int[] imgSrc,
			int imgWidth,
			int imgHeight) {

		int pos = 0;
		boolean edgePixel = false;

		for (int i = 0; i < imgHeight; i++) {
			for (int j = 0; j < imgWidth; j++) {
				edgePixel = false;
				
				pos = i*imgWidth + j;

				if ( i < 0 || i >= imgHeight || j < 0 || j >= imgWidth) {
					continue;
				}
					
				// A set pixel is an edge if any of its in-image 8 neighbours is transparent.
				// Neighbours outside the image are ignored, so a blob touching the border has no
				// rim there.
				if (imgSrc[pos] != 0) { // Non-transparent								
					if ( ((i-1) >= 0 && (j-1) >= 0)
							&& imgSrc[pos-imgWidth-1] == 0 ) {
						edgePixel = true;
					}
					else if ((i-1) >= 0 &&
							imgSrc[pos-imgWidth] == 0) {
						edgePixel = true;
					}
					else if ((i-1) >= 0 && (j+1) < imgWidth
							&& imgSrc[pos-imgWidth+1] == 0) {
						edgePixel = true;
					}
					else if ((j-1) >= 0
							&& imgSrc[pos-1] == 0) {
						edgePixel = true;
					}
					else if ((j+1) < imgWidth
							&& imgSrc[pos+1] == 0) {
						edgePixel = true;
					}
					else if ( (i+1) < imgHeight && (j-1) >=0
							&& imgSrc[pos+imgWidth-1] == 0) {
						edgePixel = true;
					}
					else if ((i+1) < imgHeight
							&& imgSrc[pos+imgWidth] == 0) {
						edgePixel = true;
					}
					else if ((i+1) < imgHeight && (j+1) < imgWidth
							&& imgSrc[pos+imgWidth+1] == 0) {
						edgePixel = true;
					}

					if (edgePixel) {
						// Only the alpha byte changes and zero pixels stay zero, so marking in
						// place does not affect later neighbour tests.
						imgSrc[pos] = 0xff000000 | imgSrc[pos];
					}
				}
			}
		}
	}

	// Use for intersection checking
	double origin[] = new double[3];
	/**
	 * Scratch arrays shared by all hitBoundingBox calls on this instance, so concurrent calls on
	 * one instance would overwrite each other.
	 */
	double dir[] = new double[3];
	double coord[] = new double[3];
	int quadrant[] = new int[3];
	double maxT[] = new double[3];
	double candidatePlane[] = new double[3];
	
	/**
	 * Ray and axis-aligned box test. It returns true and writes the entry point to c when the ray
	 * from orig along d meets the box between minB and maxB. An origin already inside counts as a
	 * hit at the origin.
	 */
	private boolean hitBoundingBox(double minB[], double maxB[], Vector3d orig, Vector3d d, Vector3d c) {

		final int RIGHT = 0;
		final int LEFT = 1;
		final int MIDDLE = 2;
		boolean inside = true;

		dir[0] = d.x;
		dir[1] = d.y;
		dir[2] = d.z;

		origin[0] = orig.x;
		origin[1] = orig.y;
		origin[2] = orig.z;

		// Find candidate planes
		int i;
		
		// For each axis outside its slab, the nearer face becomes the candidate plane. LEFT means
		// below minB and RIGHT means above maxB.
		for (i=0; i<3; i++) {
			if (origin[i] < minB[i]) {
				quadrant[i] = LEFT;
				candidatePlane[i] = minB[i];
				inside = false;
			}
			else if (origin[i] > maxB[i]) {
				quadrant[i] = RIGHT;
				candidatePlane[i] = maxB[i];
				inside = false;
			}
			else  {
				quadrant[i] = MIDDLE;
			}
		}

		// Ray origin inside bounding box
		if (inside) {	
			c.x = origin[0];
			c.y = origin[1];
			c.z = origin[2];
			return true;
		}

		// Calculate T distances to candidate planes
		for (i = 0; i < 3; i++) {
			// An axis inside its slab, or parallel to it, offers no plane. -1 marks that, and a
			// negative t is rejected below.
			if (quadrant[i] != MIDDLE && dir[i] !=0.) {
				maxT[i] = (candidatePlane[i]-origin[i]) / dir[i];
			}
			else {
				maxT[i] = -1.;
			}
		}

		// Get largest of the maxT's for final choice of intersection
		int whichPlane = 0;
		// The largest t is the last slab the ray enters, so it is the only possible entry face.
		for (i = 1; i < 3; i++) {
			if (maxT[whichPlane] < maxT[i])
				whichPlane = i;
		}

		// Check final candidate actually inside box
		if (maxT[whichPlane] < 0.) return false;
		// A negative t means the box lies behind the ray origin and was rejected above. The other
		// two coordinates at that t must fall within the box.
		for (i=0; i<3; i++) {
			if (whichPlane != i) {
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];
				if (coord[i] < minB[i] || coord[i] > maxB[i])
					return false;
			}
			else {
				coord[i] = candidatePlane[i];
			}
		}
		
		c.x = coord[0];
		c.y = coord[1];
		c.z = coord[2];
		
		return true;				
	}
	
	public boolean activated() {
		return m_Activated;
	}
}
