/*
 * Models a box- or ellipsoid-shaped region of interest inside a voxel volume, stored as eight
 * corner points in voxel coordinates and shown as a 2D cut in the axial, sagittal and coronal
 * views. It is created by two clicks in one view through addAxialPoint, addSagittalPoint or
 * addCoronalPoint, or all at once through setCtrlPoints; after the corners change, updateLimits
 * refreshes the rounded bounds and update2DElements rebuilds the per-view handles, outline shapes,
 * labels and text. Interaction runs in pairs: a hit test (axialContains, sagittalContains or
 * coronalContains) records what was grabbed in m_Movement, m_AttachedIndex and m_PrevPnt. The
 * matching axialMove, sagittalMove or coronalMove then drags the whole body, one corner handle or
 * the label. drawOnImage projects the current state into one view, mirroring coordinates when a
 * direction argument is negative, and setDataDimensions has to run before any point is added
 * because every bounds check uses the data size.
 */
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
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Vector2d;

import belsatec.res.ResBase;

import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import romexis_lib_imaging.tools.PointProjection;

/**
 * Builds on ROI2D for stroke, colours, pixel size, the inherited rounded bounds and the drag
 * state, but its three two-dimensional addPoint overrides do nothing, so corners enter only
 * through the three view-specific add methods or setCtrlPoints.
 */
public class ROI3D extends ROI2D {

	
	/**
	 * m_Movement values set by the hit tests when a corner handle is grabbed: X in the sagittal
	 * view, Y in the coronal view and Z in the axial view, each named after the axis that view
	 * looks along, so a handle drag never changes that axis. Besides these, m_Movement uses 0 for
	 * a whole-body drag, 2 for a label drag and -1 for no grab.
	 */
	public final static int POINT_TRANSLATION_X = 6;
	public final static int POINT_TRANSLATION_Y = 7;
	public final static int POINT_TRANSLATION_Z = 8;
	/**
	 * These three values name the view orientation passed to visible and drawOnImage and also
	 * serve as m_Type: AXIAL gives a box and SAGITTAL an ellipsoid. toRegion turns them into 11
	 * and 12, and 11 equals CORONAL, which is why box checks test AXIAL or CORONAL.
	 */
	public final static int AXIAL               = 9;
	public final static int SAGITTAL            = 10;
	public final static int CORONAL             = 11;

	/**
	 * One label per view; update2DElements creates them with indices 0 (sagittal), 1 (coronal) and
	 * 2 (axial), the same numbers drawOnImage compares with m_AttachedIndex to highlight a grabbed
	 * label.
	 */
	public Label2D m_LabelS; 
	public Label2D m_LabelC; 
	public Label2D m_LabelA; 

	//as 3 different 2D rois
	public RectangularShape m_SROI;
	/**
	 * Each shape lives in the unflipped slice coordinates of its view, with corner 0 as origin:
	 * the sagittal one uses (Y, Z), the coronal one (X, Z) and the axial one (X, Y). drawOnImage
	 * converts a copy to screen space.
	 */
	public RectangularShape m_CROI;
	public RectangularShape m_AROI; 
	
	/**
	 * Shape and region kind; changed after construction only by toRegion.
	 */
	protected int m_Type;
	private AffineTransform m_ScaleTrans = new AffineTransform();
	/**
	 * Two-decimal format for the numbers in the label and for getValue, e.g. 3.14159 becomes
	 * "3.14".
	 */
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
	protected double m_Mean;
	protected double m_Std;
	/**
	 * Extent of the box in voxels along each axis, recomputed by update2DElements from the corner
	 * distances 0 to 1, 0 to 3 and 0 to 5; calculateVolume and the label multiply them by
	 * m_PixelSize.
	 */
	protected double m_XDim;
	protected double m_YDim;
	protected double m_ZDim;
	//statistical data
	protected int m_Min;
	protected int m_Max;
	/**
	 * Set by setStatistics and cleared by any body move or handle resize, so old statistics drop
	 * out of the label as soon as the region changes.
	 */
	protected boolean m_PrintStats = false;

	/**
	 * Volume text built by updateLabel and returned by getGeomValue.
	 */
	private String m_StrVol;
	//data set size in pixels
	private int m_XSize;
	private int m_YSize;
	private int m_ZSize; 

	/**
	 * Largest rounded Z of the eight corners, kept by updateLimits next to the inherited bounds.
	 */
	private int m_MaxZ; 
	// A, C, S
	protected Vector<PointProjection> m_CtrlPointsA = new Vector<PointProjection>();
	protected Vector<PointProjection> m_CtrlPointsC = new Vector<PointProjection>();
	protected Vector<PointProjection> m_CtrlPointsS = new Vector<PointProjection>();
	// 0 - bottom upper left, 1 - upper right, 2 - bottom lower right, 3 - bottom lower left
	private RxPoint3d[] m_CtrlPnts3D = new RxPoint3d[8];  
	private boolean m_FirstX = true;
	private boolean m_FirstY = true;
	private boolean m_FirstZ = true;
	/**
	 * Half thickness in voxels of the slab laid down by the first click; the second click is
	 * ignored when RxPoint3d.distance puts it closer than twice this, 10 voxels, to corner 0.
	 */
	private double m_MinDepth = 5;
	/**
	 * Set by setSeedPoint; for region types a handle drag is refused if it would carry that handle
	 * across this point, and drawOnImage marks it with a red dot.
	 */
	private RxPoint3d m_SeedPoint; //region seed
	// roi color and attributes
	private Color m_RegionColor;
	private String m_StrRegionVol;
	/**
	 * Voxel count from setRegionVolume; updateLabel converts it to cubic millimetres by
	 * multiplying by m_PixelSize three times.
	 */
	private int m_RegionVol;
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	
	/**
	 * The type goes to the superclass and is also kept in m_Type, which toRegion may later change.
	 */
	public ROI3D(Stroke stroke, Color color, boolean limitCheck,
			double pixelSize, String key, int type) {
		super(stroke, color, limitCheck, pixelSize, key, type);
		
		m_Type = type;
	}
	
	//-------------------------------------------
	@Override
	public void setDataDimensions(int x, int y, int z)
	{
		// Until this runs the sizes are 0 and pointInLimits rejects every point, so no ROI can be
		// created.
		m_XSize = x;
		m_YSize = y;
		m_ZSize = z;
	}
	//-------------------------------------------
	@Override 
	public void addPoint(Point pnt, int wDir, int hDir)
	{
		// Will be not for 3d rois
	}
	//-------------------------------------------	
	@Override 
	public void addPoint(Point pnt)
	{
		// Will be not for 3d rois
	}
	//-------------------------------------------
	@Override 
	public void addPoint(double x, double y, Label2D lp)
	{
		// Will be not for 3d rois
	}
	//-------------------------------------------	
	//coordinates in image space
	public void setCtrlPoints(RxPoint3d[] points)
	{
		// Stores the caller's array itself, which must hold eight non-null corners in the layout
		// described at m_CtrlPnts3D; later changes made through that array move this ROI without
		// refreshing its bounds or handles.
		m_CtrlPnts3D = points;
		updateLimits();
		
		//create gui elements
		m_Done = true;
		
		// Builds or refreshes handles, view shapes, dimensions and labels in one pass; labels are
		// created here unless setLabels already supplied them.
		update2DElements();
	}
	//-------------------------------------------
	public RxPoint3d[] getCtrlPoints()
	{
		// Only the array is copied; its RxPoint3d entries are the live corners, so editing one
		// bypasses updateLimits and update2DElements.
		return m_CtrlPnts3D.clone();
	}
	//-------------------------------------------
	public void addAxialPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric)
	{
		//ignore depth
		
		//correct flipping
		if(wDir<0)
			x = m_XSize - x;
		// A negative direction means the view is drawn mirrored on that axis, so coordinates are
		// mirrored back into data space before use; with m_YSize 400 a y of 30 becomes 370, and x
		// was handled the same way just above.
		if(hDir<0)
			y = m_YSize - y;
		
		// Clicks outside the volume are ignored in both phases.
		if (!pointInLimits(x, y, z))
			return;
		
		// m_First is inherited and marks that no corner exists yet; the first click only lays down
		// a zero-width slab and does not set m_Done.
		if(m_First)
		{
			// The slab reaches m_MinDepth slices to each side of the clicked one, so a click
			// within 5 slices of either end of the Z range creates nothing.
			if(!pointInLimits(x, y, z - m_MinDepth) || !pointInLimits(x, y, z + m_MinDepth))
				return;
			
			// All four minimum-Z corners start at (x, y, z - 5) and all four maximum-Z corners at
			// (x, y, z + 5), making corner 0 the anchor the second click is measured from.
			for(int i=0; i<4;i++)
			{
				m_CtrlPnts3D[i] = new RxPoint3d(x,y, z - m_MinDepth);
			}
			for(int i=4; i<8;i++)
			{
				m_CtrlPnts3D[i] = new RxPoint3d(x,y, z + m_MinDepth);
			}
			m_First = false;
		}
		else
		{
			RxPoint3d newPnt = new RxPoint3d(x, y, z);
			RxPoint3d corner = m_CtrlPnts3D[0];
			// A second click too close to the anchor is dropped and the slab stays as it is.
			if (newPnt.distance(corner) < (2 * m_MinDepth))
				return;

			// Taking the minimum makes corner 0 the smaller coordinate on whichever side the
			// second click lies, so widths stay positive: an anchor x of 100 with a click at 40
			// gives cornerX 40 and width 60.
			double cornerX = Math.min(corner.m_X, x);
			double cornerY = Math.min(corner.m_Y, y);
			//adjust x,y coordinates if x or y < x0 or y0
			double w = 0.0;
			// When the view is not mirrored the width is measured from corner 0, otherwise from
			// corner 2, the corner at maximum X and Y; after the first click both corners hold the
			// same position, so the two branches then agree.
			if (wDir > 0)
				w = Math.abs(corner.m_X - x);
			else
				w = Math.abs(m_CtrlPnts3D[2].m_X - x);
			
			double h = 0.0;
			if (hDir > 0)
				h = Math.abs(corner.m_Y - y);
			else
				h = Math.abs(m_CtrlPnts3D[2].m_Y - y);
			
			double dim = 0.0;
			// Symmetric mode makes the cross-section square and the depth equal to the larger
			// side; otherwise depth is the smaller side. With w 60 and h 40 symmetric mode gives
			// 60 for all three, otherwise w 60, h 40 and depth 40, so halfd is 20.
			if(symmetric)
				w = h = dim = Math.max(w, h);
			else
				dim = Math.min(w, h);
			
			double halfd = 0.5 * dim;
			// Only the far corner is checked on both depth faces, since cornerX and cornerY come
			// from points already inside the volume.
			if (!pointInLimits(cornerX + w, cornerY + h, z - halfd) ||
					!pointInLimits(cornerX + w, cornerY + h, z + halfd))  //check roi in image limits
			{
				return;
			}
			
			// The depth is centred on the slice of the second click, not the first: the lower
			// face, corners 0 to 3, goes to z - halfd and the upper face, corners 4 to 7, to z +
			// halfd.
			m_CtrlPnts3D[0].m_Z = z - halfd;
			m_CtrlPnts3D[5].m_Z = z + halfd;
			
			m_CtrlPnts3D[1].m_Z = z - halfd;
			m_CtrlPnts3D[4].m_Z = z + halfd;
			
			m_CtrlPnts3D[2].m_Z = z - halfd;
			m_CtrlPnts3D[7].m_Z = z + halfd;

			m_CtrlPnts3D[3].m_Z = z - halfd;
			m_CtrlPnts3D[6].m_Z = z + halfd;

			//set corner points
			m_CtrlPnts3D[0].m_X = cornerX;
			m_CtrlPnts3D[0].m_Y = cornerY;
			
			m_CtrlPnts3D[5].m_X = cornerX;
			m_CtrlPnts3D[5].m_Y = cornerY;

			m_CtrlPnts3D[1].m_X = cornerX + w;
			m_CtrlPnts3D[1].m_Y = cornerY;

			m_CtrlPnts3D[4].m_X = cornerX + w;
			m_CtrlPnts3D[4].m_Y = cornerY;

			m_CtrlPnts3D[2].m_X = cornerX + w;
			m_CtrlPnts3D[2].m_Y = cornerY + h;
			m_CtrlPnts3D[7].m_X = cornerX + w;
			m_CtrlPnts3D[7].m_Y = cornerY + h;
			
			m_CtrlPnts3D[3].m_X = cornerX;
			m_CtrlPnts3D[3].m_Y = cornerY + h;
			m_CtrlPnts3D[6].m_X = cornerX;
			m_CtrlPnts3D[6].m_Y = cornerY + h;
			
			// Completion is flagged once all eight corners are consistent; updateLimits then
			// refreshes the rounded bounds used by visible and contains before handles and label
			// text are rebuilt.
			m_Done = true;
			updateLimits();
			update2DElements();
		}
	}
	//-------------------------------------------
	public void addSagittalPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric)
	{
		//correct flipping
		if(wDir<0)
			y = m_YSize - y;
		// In the sagittal view the screen axes are Y and Z, so mirroring uses m_YSize and m_ZSize;
		// x is the slice and is never mirrored here.
		if(hDir<0)
			z = m_ZSize - z;
		
		if (!pointInLimits(x, y, z))
			return;
		
		if(m_First)
		{
			// Here the slab extends along X, the axis the sagittal view looks along.
			if(!pointInLimits(x - m_MinDepth, y, z) || !pointInLimits(x + m_MinDepth, y, z))
				return;
			
			for(int i=0; i<8;i++)
			{
				// Corners 0, 3, 6 and 5 make up the minimum-X face, so they go to x - 5 and the
				// other four to x + 5.
				if(i == 0 || i == 3 || i == 6 || i == 5)
					m_CtrlPnts3D[i] = new RxPoint3d(x - m_MinDepth,y, z);
				else
					m_CtrlPnts3D[i] = new RxPoint3d(x + m_MinDepth,y, z);
			}
			m_First = false;
		}
		else
		{
			RxPoint3d newPnt = new RxPoint3d(x, y, z);
			RxPoint3d corner = m_CtrlPnts3D[0];
			if (newPnt.distance(corner) < (2 * m_MinDepth))
				return;

			double cornerY = Math.min(corner.m_Y, y);
			double cornerZ = Math.min(corner.m_Z, z);
			//adjust x,y coordinates if x or y < x0 or y0
			double w = 0.0;
			// For a mirrored view the width is measured from corner 6, the corner at maximum Y and
			// Z.
			if (wDir > 0)
				w = Math.abs(corner.m_Y - y);
			else
				w = Math.abs(m_CtrlPnts3D[6].m_Y - y);
			double h = 0.0;
			if (hDir > 0)
				h = Math.abs(corner.m_Z - z);
			else
				h = Math.abs(m_CtrlPnts3D[6].m_Z - z);
			
			double dim = 0.0;
			if(symmetric)
				w = h = dim = Math.max(w, h);
			else
				dim = Math.min(w, h);
			
			double halfd = 0.5 * dim;
			// Only the far corner (cornerY + w, cornerZ + h) is checked, on both X faces.
			if (!pointInLimits(x - halfd, cornerY + w, cornerZ + h) ||
					!pointInLimits(x + halfd, cornerY + w, cornerZ + h))
			{
				return;
			}		
		
			// Depth along X is centred on the clicked slice, with the minimum-X face 0, 3, 6, 5 at
			// x - halfd and the other four at x + halfd.
			m_CtrlPnts3D[0].m_X = x - halfd;
			m_CtrlPnts3D[1].m_X = x + halfd;

			m_CtrlPnts3D[3].m_X = x - halfd;
			m_CtrlPnts3D[2].m_X = x + halfd;
			
			m_CtrlPnts3D[6].m_X = x - halfd;
			m_CtrlPnts3D[7].m_X = x + halfd;
			
			m_CtrlPnts3D[5].m_X = x - halfd;
			m_CtrlPnts3D[4].m_X = x + halfd;
			
			//set corner points
			m_CtrlPnts3D[0].m_Y = cornerY;
			m_CtrlPnts3D[0].m_Z = cornerZ;
			
			m_CtrlPnts3D[1].m_Y = cornerY;
			m_CtrlPnts3D[1].m_Z = cornerZ;

			m_CtrlPnts3D[3].m_Y = cornerY + w;
			m_CtrlPnts3D[3].m_Z = cornerZ;

			m_CtrlPnts3D[2].m_Y = cornerY + w;
			m_CtrlPnts3D[2].m_Z = cornerZ;

			m_CtrlPnts3D[6].m_Y = cornerY + w;
			m_CtrlPnts3D[6].m_Z = cornerZ + h;
			m_CtrlPnts3D[7].m_Y = cornerY + w;
			m_CtrlPnts3D[7].m_Z = cornerZ + h;
			
			m_CtrlPnts3D[5].m_Y = cornerY;
			m_CtrlPnts3D[5].m_Z = cornerZ + h;
			m_CtrlPnts3D[4].m_Y = cornerY;
			m_CtrlPnts3D[4].m_Z = cornerZ + h;
			
			m_Done = true;
			updateLimits();
			update2DElements();
		}		
	}
	//-------------------------------------------	
	public void addCoronalPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric)
	{	
		//correct flipping
		if(wDir<0)
			x = m_XSize - x;
		// Coronal screen axes are X and Z, so those are mirrored with m_XSize and m_ZSize while y,
		// the slice, stays.
		if(hDir<0)
			z = m_ZSize - z;
		
		if (!pointInLimits(x, y, z))
			return;
		
		if(m_First)
		{
			if(!pointInLimits(x, y - m_MinDepth, z) || !pointInLimits(x, y + m_MinDepth, z))
				return;
			
			for(int i=0; i<8;i++)
			{
				// Corners 0, 1, 5 and 4 make up the minimum-Y face.
				if(i == 0 || i == 1 || i == 5 || i == 4)
					m_CtrlPnts3D[i] = new RxPoint3d(x ,y - m_MinDepth, z);
				else
					m_CtrlPnts3D[i] = new RxPoint3d(x, y + m_MinDepth, z);
			}
			m_First = false;
		}
		else
		{
			RxPoint3d newPnt = new RxPoint3d(x, y, z);
			RxPoint3d corner = m_CtrlPnts3D[0];
			if (newPnt.distance(corner) < (2 * m_MinDepth))
				return;

			double cornerX = Math.min(corner.m_X, x);
			double cornerZ = Math.min(corner.m_Z, z);
			//adjust x,y coordinates if x or y < x0 or y0
			double w = 0.0;
			// For a mirrored view the width is measured from corner 4, the corner at maximum X and
			// Z.
			if (wDir > 0)
				w = Math.abs(corner.m_X - x);
			else
				w = Math.abs(m_CtrlPnts3D[4].m_X - x);
			
			double h = 0.0;
			if (hDir > 0)
				h = Math.abs(corner.m_Z - z);
			else
				h = Math.abs(m_CtrlPnts3D[4].m_Z - z);
			
			double dim = 0.0;
			if(symmetric)
				w = h = dim = Math.max(w, h);
			else
				dim = Math.min(w, h);
			
			double halfd = 0.5 * dim;
			if (!pointInLimits(cornerX + w, y - halfd, cornerZ + h) ||
					!pointInLimits(cornerX + w, y + halfd, cornerZ + h))
			{
				return;
			}		
		
			// Depth along Y is centred on the clicked slice, with face 0, 1, 4, 5 at y - halfd and
			// face 3, 2, 7, 6 at y + halfd.
			m_CtrlPnts3D[0].m_Y = y - halfd;
			m_CtrlPnts3D[3].m_Y = y + halfd;

			m_CtrlPnts3D[1].m_Y = y - halfd;
			m_CtrlPnts3D[2].m_Y = y + halfd;
			
			m_CtrlPnts3D[4].m_Y = y - halfd;
			m_CtrlPnts3D[7].m_Y = y + halfd;
			
			m_CtrlPnts3D[5].m_Y = y - halfd;
			m_CtrlPnts3D[6].m_Y = y + halfd;
			
			//set corner points
			m_CtrlPnts3D[0].m_X = cornerX;
			m_CtrlPnts3D[0].m_Z = cornerZ;
			
			m_CtrlPnts3D[3].m_X = cornerX;
			m_CtrlPnts3D[3].m_Z = cornerZ;

			m_CtrlPnts3D[1].m_X = cornerX + w;
			m_CtrlPnts3D[1].m_Z = cornerZ;

			m_CtrlPnts3D[2].m_X = cornerX + w;
			m_CtrlPnts3D[2].m_Z = cornerZ;

			m_CtrlPnts3D[4].m_X = cornerX + w;
			m_CtrlPnts3D[4].m_Z = cornerZ + h;
			m_CtrlPnts3D[7].m_X = cornerX + w;
			m_CtrlPnts3D[7].m_Z = cornerZ + h;
			
			m_CtrlPnts3D[5].m_X = cornerX;
			m_CtrlPnts3D[5].m_Z = cornerZ + h;
			m_CtrlPnts3D[6].m_X = cornerX;
			m_CtrlPnts3D[6].m_Z = cornerZ + h;
			
			m_Done = true;
			updateLimits();
			update2DElements();
		}			
	}
	//-------------------------------------------
	public void update2DElements()
	{
		// An empty axial list means this is the first call, so all twelve handles are created; the
		// sagittal list takes corners 0, 3, 6, 5 as (Y, Z) and the coronal list corners 0, 1, 4, 5
		// as (X, Z), which puts handle 0 at the minimum of both screen axes in every view.
		if(m_CtrlPointsA.isEmpty())
		{
			PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Y);
			pp.setVisible();
			m_CtrlPointsA.add(pp);
		
			pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[1].m_X, m_CtrlPnts3D[1].m_Y);
			pp.setVisible();
			m_CtrlPointsA.add(pp);

			pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[2].m_X, m_CtrlPnts3D[2].m_Y);
			pp.setVisible();
			m_CtrlPointsA.add(pp);
		
			pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[3].m_X, m_CtrlPnts3D[3].m_Y);
			pp.setVisible();
			m_CtrlPointsA.add(pp);
			
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[0].m_Y, m_CtrlPnts3D[0].m_Z);
			pp.setVisible();
			m_CtrlPointsS.add(pp);
		
			pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[3].m_Y, m_CtrlPnts3D[3].m_Z);
			pp.setVisible();
			m_CtrlPointsS.add(pp);

			pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[6].m_Y, m_CtrlPnts3D[6].m_Z);
			pp.setVisible();
			m_CtrlPointsS.add(pp);
		
			pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[5].m_Y, m_CtrlPnts3D[5].m_Z);
			pp.setVisible();
			m_CtrlPointsS.add(pp);
			
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Z);
			pp.setVisible();
			m_CtrlPointsC.add(pp);
		
			pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[1].m_X, m_CtrlPnts3D[1].m_Z);
			pp.setVisible();
			m_CtrlPointsC.add(pp);

			pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[4].m_X, m_CtrlPnts3D[4].m_Z);
			pp.setVisible();
			m_CtrlPointsC.add(pp);
		
			pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
			pp.set(m_CtrlPnts3D[5].m_X, m_CtrlPnts3D[5].m_Z);
			pp.setVisible();
			m_CtrlPointsC.add(pp);
		}
		else
		{
			// Later calls move the existing handles instead of creating new ones, so the
			// PointProjection objects and any m_AttachedIndex taken from them stay valid during a
			// drag.
			m_CtrlPointsA.get(0).set(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Y);
			m_CtrlPointsA.get(1).set(m_CtrlPnts3D[1].m_X, m_CtrlPnts3D[1].m_Y);
			m_CtrlPointsA.get(2).set(m_CtrlPnts3D[2].m_X, m_CtrlPnts3D[2].m_Y);
			m_CtrlPointsA.get(3).set(m_CtrlPnts3D[3].m_X, m_CtrlPnts3D[3].m_Y);
		
			m_CtrlPointsS.get(0).set(m_CtrlPnts3D[0].m_Y, m_CtrlPnts3D[0].m_Z);
			m_CtrlPointsS.get(1).set(m_CtrlPnts3D[3].m_Y, m_CtrlPnts3D[3].m_Z);
			m_CtrlPointsS.get(2).set(m_CtrlPnts3D[6].m_Y, m_CtrlPnts3D[6].m_Z);
			m_CtrlPointsS.get(3).set(m_CtrlPnts3D[5].m_Y, m_CtrlPnts3D[5].m_Z);
	
			m_CtrlPointsC.get(0).set(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Z);
			m_CtrlPointsC.get(1).set(m_CtrlPnts3D[1].m_X, m_CtrlPnts3D[1].m_Z);
			m_CtrlPointsC.get(2).set(m_CtrlPnts3D[4].m_X, m_CtrlPnts3D[4].m_Z);
			m_CtrlPointsC.get(3).set(m_CtrlPnts3D[5].m_X, m_CtrlPnts3D[5].m_Z);		
		}
		
		// update roi dimensions
		m_XDim = Math.abs(m_CtrlPnts3D[0].m_X - m_CtrlPnts3D[1].m_X);
		m_YDim = Math.abs(m_CtrlPnts3D[0].m_Y - m_CtrlPnts3D[3].m_Y);
		m_ZDim = Math.abs(m_CtrlPnts3D[0].m_Z - m_CtrlPnts3D[5].m_Z);
		//update 2d rois
		if(m_AROI == null)
		{
			if(m_Type == AXIAL)
				m_AROI = new Rectangle2D.Double(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Y, m_XDim, m_YDim);
			else
				m_AROI = new Ellipse2D.Double(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Y, m_XDim, m_YDim);
		}
		else
		{
			m_AROI.setFrame(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Y, m_XDim, m_YDim);
		}
		if(m_SROI == null)
		{
			if(m_Type == AXIAL)
				m_SROI = new Rectangle2D.Double(m_CtrlPnts3D[0].m_Y, m_CtrlPnts3D[0].m_Z, m_YDim, m_ZDim);
			else
				m_SROI = new Ellipse2D.Double(m_CtrlPnts3D[0].m_Y, m_CtrlPnts3D[0].m_Z, m_YDim, m_ZDim);
		}
		else
		{
			m_SROI.setFrame(m_CtrlPnts3D[0].m_Y, m_CtrlPnts3D[0].m_Z, m_YDim, m_ZDim);
		}
		if(m_CROI == null)
		{
			if(m_Type == AXIAL)
				m_CROI = new Rectangle2D.Double(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Z, m_XDim, m_ZDim);
			else
				m_CROI = new Ellipse2D.Double(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Z, m_XDim, m_ZDim);
		}
		else
		{
			m_CROI.setFrame(m_CtrlPnts3D[0].m_X, m_CtrlPnts3D[0].m_Z, m_XDim, m_ZDim);
		}
		//update labels
		if(m_LabelA == null)
		{
			m_LabelS = new Label2D(Label2D.TEXT, 0, m_ModuleKey);
			m_LabelC = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_LabelA = new Label2D(Label2D.TEXT, 2, m_ModuleKey);
		}
		// Each label is anchored to handle 0 of its view, the corner at the minimum of both screen
		// axes.
		m_LabelA.setPoint1(m_CtrlPointsA.firstElement());
		m_LabelS.setPoint1(m_CtrlPointsS.firstElement());
		m_LabelC.setPoint1(m_CtrlPointsC.firstElement());
		// Rebuilds the text so the volume and the w h d values follow the new dimensions.
		updateLabel();
	}
	//-------------------------------------------
	protected void updateLimits()
	{
		// Needs all eight corners non-null. Each coordinate is rounded by adding 0.5 and
		// truncating, so 12.4 gives 12 and 12.5 gives 13; the first corner seeds both minimum and
		// maximum and the rest widen them.
		for(int i=0; i< m_CtrlPnts3D.length; i++)
		{
			RxPoint3d pnt = m_CtrlPnts3D[i];
			int x = (int)(pnt.m_X + 0.5);
			int y = (int)(pnt.m_Y + 0.5);
			int z = (int)(pnt.m_Z + 0.5);
			if (i == 0) {
				m_MaxX = x;
				m_MinX = x;
				m_MaxY = y;
				m_MinY = y;
				m_MaxZ = z;
				m_MinZ = z;
			} else {
				if (x < m_MinX)
					m_MinX = x;
				else if (x > m_MaxX)
					m_MaxX = x;
				if (y < m_MinY)
					m_MinY = y;
				else if (y > m_MaxY)
					m_MaxY = y;
				if (z < m_MinZ)
					m_MinZ = z;
				else if (z > m_MaxZ)
					m_MaxZ = z;
			} // end else
		}
	}
	//-------------------------------------------
	public boolean visible(int orientation, int slice) {
		// The slice index is an X position in the sagittal view, Y in the coronal view and Z in
		// the axial view. Only m_Type AXIAL counts its boundary slices as visible; other types use
		// strict bounds, so for an ellipsoid the boundary slice, where drawOnImage's depth factor
		// reaches 1 and convertROI's cut would have zero size, is skipped. Any other orientation
		// gives false.
		boolean visible = false;
		if(orientation == SAGITTAL)
		{
			if(m_Type == AXIAL)
			{
				if ((m_MinX <= slice) && (m_MaxX >= slice))
					visible = true;
			}
			else   //                                     NOT EQUAL!
			{
				if ((m_MinX < slice) && (m_MaxX > slice))
					visible = true;
			}
		}
		else if(orientation == CORONAL)
		{
			if(m_Type == AXIAL)
			{
				if ((m_MinY <= slice) && (m_MaxY >= slice))
					visible = true;
			}
			else
			{
				if ((m_MinY < slice) && (m_MaxY > slice))
					visible = true;
			}
		}
		else if(orientation == AXIAL)
		{
			if(m_Type == AXIAL)
			{
				if ((m_MinZ <= slice) && (m_MaxZ >= slice))
					visible = true;
			}
			else
			{
				if ((m_MinZ < slice) && (m_MaxZ > slice))
					visible = true;
			}
		}
	
		return (visible);
	}
	//-------------------------------------------
	public RxPoint3d getCornerPoint()
	{
		// Returns the live corner 0, not a copy, so changing it alters the ROI without refreshing
		// bounds.
		return m_CtrlPnts3D[0];
	}

	//-------------------------------------------	
	public double getXDim()
	{
		return m_XDim;
	}
	//-------------------------------------------	
	public double getYDim()
	{
		return m_YDim;
	}
	//-------------------------------------------	
	public double getZDim()
	{
		return m_ZDim;
	}
	//-------------------------------------------	
	protected boolean pointInLimits(double x, double y, double z) {
		// Half-open range per axis, compared unrounded: with m_XSize 512, x = 511.9 passes and x =
		// 512 fails.
		boolean inLimits = true;
		if (x < 0 || x >= m_XSize)
			inLimits = false;
		if (y < 0 || y >= m_YSize)
			inLimits = false;
		if(z < 0 || z >= m_ZSize)
			inLimits = false;
		return inLimits;
	}
	//-------------------------------------------
	public void setStatistics(double mean, double std, int min, int max)
	{
		// m_PrintStats adds the mean, deviation and range lines to the drawn label, and m_Moved,
		// which every move sets, is cleared.
		m_Mean = mean;
		m_Std = std;
		m_Min = min;
		m_Max = max;
		m_PrintStats = true;
		m_Moved = false;
		updateLabel();
	}
	//-------------------------------------------
	public double getMean()
	{
		return m_Mean;
	}
	//-------------------------------------------
	public double getStd()
	{
		return m_Std;
	}
	//-------------------------------------------
	public int getMin()
	{
		return m_Min;
	}
	//-------------------------------------------
	public int getMax()
	{
		return m_Max;
	}
	//-------------------------------------------
	private double calculateVolume()
	{
		double vol = 0.0;
		// Box types, AXIAL and CORONAL (CORONAL being the value toRegion gives a box), use width ×
		// height × depth; all others use the ellipsoid formula π/6 · a · b · c with full axis
		// lengths. Dimensions 60 × 40 × 40 voxels at 0.2 mm give 96000 × 0.008 = 768 mm³ for a box
		// and about 402.12 mm³ for an ellipsoid.
		if(m_Type == AXIAL || m_Type == CORONAL) //cube 
		{
			vol = m_XDim * m_YDim * m_ZDim * m_PixelSize * m_PixelSize * m_PixelSize;
		}
		else //ellipsoid, aprox depth
		{
			vol = (1.0/6.0) * m_XDim * m_YDim * m_ZDim * Math.PI * m_PixelSize * m_PixelSize * m_PixelSize;
		}
		return vol;
	}
	//-------------------------------------------
	@Override
	protected String getGeomValue()
	{
		// Returns the text from the last updateLabel call, so it follows dimension changes only
		// once that method has run.
		return m_StrVol;
	}
	//-------------------------------------------
	@Override
	protected void updateLabel()
	{
	    // Builds every label line and keeps the longest in m_StrLongest, which drawOnImage uses
	    // for the box width. maxLen starts at 0, so the volume line is the first candidate, and on
	    // equal length the earlier line wins. The statistics lines are built even while
	    // m_PrintStats is false.
	    int maxLen = 0;
	    m_StrVol = "Vol " + m_ValueFormat.format(calculateVolume()) + " mm \u00b3";
	    int len = m_StrVol.length();
	    if(len > maxLen)
	    {
	        maxLen = len;
	        m_StrLongest = m_StrVol;
	    }
	    // Extents in millimetres, e.g. 60 voxels at 0.2 mm per voxel shows as "12.00".
	    m_StrWH = "w " + m_ValueFormat.format(m_XDim * m_PixelSize) + " h "
	        	+ m_ValueFormat.format(m_YDim * m_PixelSize) + " d " + m_ValueFormat.format(m_ZDim * m_PixelSize);
	    len = m_StrWH.length();
	    if(len > maxLen)
	    {
	        maxLen = len;
	        m_StrLongest = m_StrWH;
	    }
	    m_StrMean = ResBase.L_AVERAGE + " " + m_ValueFormat.format(m_Mean);
	    len = m_StrMean.length();
	    if(len > maxLen)
	    {
	        maxLen = len;
	        m_StrLongest = m_StrMean;
	    }
	    m_StrStd = ResBase.L_STD_DEV + " " + m_ValueFormat.format(m_Std);
	    len = m_StrStd.length();
	    if(len > maxLen)
	    {
	        maxLen = len;
	        m_StrLongest = m_StrStd;
	    }
	    m_StrRange = "R [" + m_Min + "," + m_Max + "]";
	    len = m_StrRange.length();
	    if(len > maxLen)
	    {
	        maxLen = len;
	        m_StrLongest = m_StrRange;
	    }
	    // The region-volume line exists only for the region types 11 and 12.
	    if(regionROI())
	    {
	    	m_StrRegionVol = "Region vol " + m_ValueFormat.format(m_RegionVol * m_PixelSize * m_PixelSize * m_PixelSize) +  " mm \u00b3";
	    	len = m_StrRegionVol.length();
		    if(len > maxLen)
		    {
		        maxLen = len;
		        m_StrLongest = m_StrRegionVol;
		    }
	    }
	   
	}
	//-------------------------------------------
	protected boolean movementInLimits(double x, double y, double z, boolean point) {
		// With point true, x, y and z are an absolute position checked by pointInLimits. Otherwise
		// they are offsets for the whole body: each shifted bound is rounded and widened by 2
		// voxels before the half-open size test, so with m_MinX 3 and x -2 the low edge becomes
		// (int) 1.5 - 2 = -1 and the move is refused.
		boolean inLimits = true;
		if (point)
			inLimits = pointInLimits(x, y, z);
		else {
			int minX = (int) (m_MinX + x + 0.5) - 2;
			int maxX = (int) (m_MaxX + x + 0.5) + 2;
			int minY = (int) (m_MinY + y + 0.5) - 2;
			int maxY = (int) (m_MaxY + y + 0.5) + 2;
			int minZ = (int) (m_MinZ + z + 0.5) - 2;
			int maxZ = (int) (m_MaxZ + z + 0.5) + 2;

			if (minX < 0 || maxX >= m_XSize)
				return (false);
			if (minY < 0 || maxY >= m_YSize)
				return (false);
			if(minZ < 0 || maxZ >= m_ZSize)
				return (false);
		} // end else
		return (inLimits);
	}
	//-------------------------------------------
	public boolean axialContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove)
	{
		// A hidden ROI returns false at once and leaves m_Movement and m_PrevPnt from the previous
		// grab unchanged.
		if(!visible(AXIAL, slice))
			return false;
		
		boolean pntHit = false;
		m_Movement = -1;
		// The label is tested first, on the raw screen point, and a hit sets m_Movement 2.
		if (m_LabelA.contains(pnt, scale, 0)) {
			m_AttachedIndex = m_LabelA.getIndex();
			pntHit = true;
			m_Movement = 2;
		}
		
		Point p = new Point(pnt.x, pnt.y);

		// Handles are tested on the screen point mirrored back into unflipped scaled space: with
		// m_XSize 400, scale 2 and wDir negative, pnt.x 100 becomes 700, and after the division
		// below 350.
		if (wDir < 0)
			p.x = (int) (m_XSize * scale) - pnt.x;
		if (hDir < 0)
			p.y = (int) (m_YSize * scale) - pnt.y;
		
		// For region types handles respond only when regionMove is set, and a body hit counts as a
		// grab while m_Movement stays -1, so the following axialMove changes nothing.
		if(regionROI()) 
		{
			if (!pntHit && regionMove)
			{
				// The loop does not stop at the first hit, so with overlapping handles the last
				// one in the list wins.
				for (PointProjection pp : m_CtrlPointsA) 
				{
					if (pp.contains(p, scale, 0)) 
					{
						m_AttachedIndex = pp.getIndex();
						pntHit = true;
						m_Movement = ROI3D.POINT_TRANSLATION_Z;
					}
				}
			}
			//in image coordinates
			p.x = (int) (p.x / scale);
			p.y = (int) (p.y / scale);
			
			if (!pntHit && m_AROI.contains(p))
			{
				pntHit = true;
			}
		}
		else
		{
			// For plain types a handle hit takes precedence over a body hit; the body test uses
			// image coordinates and sets m_Movement 0 for dragging the whole ROI.
			if (!pntHit) {
				for (PointProjection pp : m_CtrlPointsA) 
				{
					if (pp.contains(p, scale, 0)) 
					{
						m_AttachedIndex = pp.getIndex();
						pntHit = true;
						m_Movement = ROI3D.POINT_TRANSLATION_Z;
					}
				}
			}
			//in image coordinates
			p.x = (int) (p.x / scale);
			p.y = (int) (p.y / scale);
			
			if (!pntHit && m_AROI.contains(p)) {
				pntHit = true;
				m_Movement = 0;
			}
		}
		
		if(pntHit)
		{
			// m_PrevPnt is kept in image coordinates even for a label hit; the move methods take
			// their differences from it.
			m_PrevPnt = p;
			m_Attached = true;
		}
		
		return(pntHit);
	}
	//-------------------------------------------
	public boolean sagittalContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove)
	{
		// Same sequence as axialContains but on the (Y, Z) plane, mirroring with m_YSize and
		// m_ZSize; a handle hit sets POINT_TRANSLATION_X.
		if(!visible(SAGITTAL, slice))
			return false;

		boolean pntHit = false;
		m_Movement = -1;
		if (m_LabelS.contains(pnt, scale, 0)) {
			m_AttachedIndex = m_LabelS.getIndex();
			pntHit = true;
			m_Movement = 2;
		}
		
		Point p = new Point(pnt.x, pnt.y);

		if (wDir < 0)
			p.x = (int) (m_YSize * scale) - pnt.x;
		if (hDir < 0)
			p.y = (int) (m_ZSize * scale) - pnt.y;
		
		if(regionROI())
		{
			if (!pntHit && regionMove) 
			{
				for (PointProjection pp : m_CtrlPointsS) 
				{
					if (pp.contains(p, scale, 0)) 
					{
						m_AttachedIndex = pp.getIndex();
						pntHit = true;
						m_Movement = ROI3D.POINT_TRANSLATION_X;
					}
				}
			}
			//in image coordinates
			p.x = (int) (p.x / scale);
			p.y = (int) (p.y / scale);
			
			if (!pntHit && m_SROI.contains(p))
				pntHit = true;
		}
		else
		{
			if (!pntHit) 
			{
				for (PointProjection pp : m_CtrlPointsS) 
				{
					if (pp.contains(p, scale, 0)) 
					{
						m_AttachedIndex = pp.getIndex();
						pntHit = true;
						m_Movement = ROI3D.POINT_TRANSLATION_X;
					}
				}
			}
			//in image coordinates
			p.x = (int) (p.x / scale);
			p.y = (int) (p.y / scale);
			
			if (!pntHit && m_SROI.contains(p))
			{
				pntHit = true;
				m_Movement = 0;
			}
		}
		
		if(pntHit)
		{
			m_PrevPnt = p;
			m_Attached = true;
		}
		
		return(pntHit);
	}
	//-------------------------------------------
	public boolean coronalContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove)
	{
		// Same sequence on the (X, Z) plane, mirroring with m_XSize and m_ZSize; a handle hit sets
		// POINT_TRANSLATION_Y.
		if(!visible(CORONAL, slice))
			return false;
		
		boolean pntHit = false;
		m_Movement = -1;
		if (m_LabelC.contains(pnt, scale, 0)) {
			m_AttachedIndex = m_LabelC.getIndex();
			pntHit = true;
			m_Movement = 2;
		}
		
		Point p = new Point(pnt.x, pnt.y);

		if (wDir < 0)
			p.x = (int) (m_XSize * scale) - pnt.x;
		if (hDir < 0)
			p.y = (int) (m_ZSize * scale) - pnt.y;
		
		if(regionROI())
		{
			if (!pntHit && regionMove)
			{
				for (PointProjection pp : m_CtrlPointsC) {
					if (pp.contains(p, scale, 0)) {
						m_AttachedIndex = pp.getIndex();
						pntHit = true;
						m_Movement = ROI3D.POINT_TRANSLATION_Y;
					}
				}
			}
			//in image coordinates
			p.x = (int) (p.x / scale);
			p.y = (int) (p.y / scale);
			
			if (!pntHit && m_CROI.contains(p))
				pntHit = true;
		}
		else
		{
			if (!pntHit) {
				for (PointProjection pp : m_CtrlPointsC) 
				{
					if (pp.contains(p, scale, 0)) {
						m_AttachedIndex = pp.getIndex();
						pntHit = true;
						m_Movement = ROI3D.POINT_TRANSLATION_Y;
					}
				}
			}
			//in image coordinates
			p.x = (int) (p.x / scale);
			p.y = (int) (p.y / scale);
			
			if (!pntHit && m_CROI.contains(p))
			{
				pntHit = true;
				m_Movement = 0;
			}
		}
		
		
		
		if(pntHit)
		{
			m_PrevPnt = p;
			m_Attached = true;
		}
		
		return(pntHit);
	}
	//-------------------------------------------
	public boolean contains(int x, int y, int z) {
		// Inclusive test against the rounded bounds, i.e. the axis-aligned box around all corners,
		// for ellipsoid types as well.
		if ((m_MinX <= x && m_MaxX >= x) && 
			(m_MinY <= y && m_MaxY >= y) && 
			(m_MinZ <= z && m_MaxZ >= z))
			return true;
		else
			return false;
	}
	//-------------------------------------------
	public void sagittalMove(Point currPnt) {
		// m_Movement 0 drags the whole ROI: the screen x difference becomes a Y shift and the
		// screen y difference a Z shift, while X stays.
		if (m_Movement == 0) 
		{
			if (!currPnt.equals(m_PrevPnt)) 
			{
				double diffY = currPnt.getX() - m_PrevPnt.getX();
				double diffZ = currPnt.getY() - m_PrevPnt.getY();
				boolean move = true;
				// With m_LimitCheck the shifted bounding box must stay 2 voxels inside the volume;
				// without it the move goes through unchecked.
				if (m_LimitCheck)
					move = movementInLimits(0.0, diffY, diffZ, false);
				if (move) {
					m_PrintStats = false;
					// The bounds are shifted directly instead of through updateLimits; the
					// differences come from integer points, so they stay whole numbers.
					m_MinY = (int) (m_MinY + diffY);
					m_MaxY = (int) (m_MaxY + diffY);
					m_MinZ = (int) (m_MinZ + diffZ);
					m_MaxZ = (int) (m_MaxZ + diffZ);
					
					//set point as soon as Ok
					for (int i = 0; i < 8; i++) 
					{
						m_CtrlPnts3D[i].m_Y += diffY;
						m_CtrlPnts3D[i].m_Z += diffZ;
					}
					update2DElements();
					m_Moved = true;
				}
			}
		}
		else if ((m_Movement == POINT_TRANSLATION_X ||
				m_Movement == 2))
		{
			// Reached for a label grab (2) or a sagittal handle grab.
			if (!currPnt.equals(m_PrevPnt))
			{
				//check movement in limits
				boolean move = true;
				// Checks the pointer position itself, with X held at 0, rather than the shifted
				// edges.
				if (m_LimitCheck)
					move = movementInLimits(0.0, currPnt.getX(), currPnt.getY(), true);
				if (move) 
				{
					double diffY = currPnt.getX() - m_PrevPnt.getX();
					double diffZ = currPnt.getY() - m_PrevPnt.getY();
					
					if (m_Movement == POINT_TRANSLATION_X)
					{
						m_PrintStats = false;

						PointProjection pp0 = m_CtrlPointsS.get(0);
						PointProjection pp1 = m_CtrlPointsS.get(1);
						PointProjection pp3 = m_CtrlPointsS.get(3);

						// Dragging handle 0 to larger Y or handle 1 to smaller Y shrinks the
						// width, and likewise for height; any edge that would drop below 4 voxels
						// refuses the step, e.g. w 10 with handle 0 dragged by 7 leaves 3. The
						// return skips the m_PrevPnt update at the end, so the next event's
						// difference is again measured from the last accepted point.
						double w = pp1.m_X - pp0.m_X;
						double h = pp3.m_Y - pp0.m_Y;

						if ((m_AttachedIndex == 0 && ((w - diffY) < 4.0 ||
								(h - diffZ) < 4.0))
								|| (m_AttachedIndex == 1 && ((w + diffY) < 4.0 || (h - diffZ) < 4.0))
								|| (m_AttachedIndex == 2 && ((w + diffY) < 4.0 || (h + diffZ) < 4.0))
								|| (m_AttachedIndex == 3 && ((w - diffY) < 4.0 || (h + diffZ) < 4.0)))
							return;

						// With a seed, the dragged handle may not cross it: handle 0 must stay at
						// or before the seed on both axes, handle 2 strictly after it, and handles
						// 1 and 3 mix the two rules.
						if (regionROI() && m_SeedPoint != null) 
						{
							double sx = m_SeedPoint.m_Y;
							double sy = m_SeedPoint.m_Z;
							
							PointProjection pp2 = m_CtrlPointsS.get(2);
							if (m_AttachedIndex == 0) 
							{
								if ((pp0.m_X + diffY) > sx
										|| (pp0.m_Y + diffZ) > sy)
									return;
							} 
							else if (m_AttachedIndex == 1) 
							{
								if ((pp1.m_X + diffY) <= sx
										|| (pp1.m_Y + diffZ) > sy)
									return;
							} 
							else if (m_AttachedIndex == 2)
							{
								if ((pp2.m_X + diffY) <= sx
										|| (pp2.m_Y + diffZ) <= sy)
									return;
							}
							else if (m_AttachedIndex == 3) 
							{
								if ((pp3.m_X + diffY) > sx
										|| (pp3.m_Y + diffZ) <= sy)
									return;
							}
						}
					
						//set point as soon as Ok
						//do the same for 3d corner points
						if (m_AttachedIndex == 0)
						{
							// Handle 0 sits at corner 0, so Y moves on the minimum-Y face (0, 1,
							// 5, 4) and Z on the minimum-Z face (0, 1, 2, 3); the branches below
							// do the same for handles 1, 2 and 3 at corners 3, 6 and 5, and X, the
							// depth, is left alone.
							m_CtrlPnts3D[0].m_Y += diffY;
							m_CtrlPnts3D[0].m_Z += diffZ;
							
							m_CtrlPnts3D[1].m_Y += diffY;
							m_CtrlPnts3D[1].m_Z += diffZ;
							m_CtrlPnts3D[3].m_Z += diffZ;
							m_CtrlPnts3D[2].m_Z += diffZ;
							m_CtrlPnts3D[5].m_Y += diffY;
							m_CtrlPnts3D[4].m_Y += diffY;
						} 
						else if (m_AttachedIndex == 1) 
						{
							m_CtrlPnts3D[3].m_Y += diffY;
							m_CtrlPnts3D[3].m_Z += diffZ;

							m_CtrlPnts3D[2].m_Y += diffY;
							m_CtrlPnts3D[2].m_Z += diffZ;
							
							m_CtrlPnts3D[0].m_Z += diffZ;
							m_CtrlPnts3D[1].m_Z += diffZ;
							
							m_CtrlPnts3D[6].m_Y += diffY;
							m_CtrlPnts3D[7].m_Y += diffY;
						} 
						else if (m_AttachedIndex == 2) {
							m_CtrlPnts3D[6].m_Y += diffY;
							m_CtrlPnts3D[6].m_Z += diffZ;
							
							m_CtrlPnts3D[7].m_Y += diffY;
							m_CtrlPnts3D[7].m_Z += diffZ;
							
							m_CtrlPnts3D[5].m_Z += diffZ;
							m_CtrlPnts3D[4].m_Z += diffZ;
							m_CtrlPnts3D[3].m_Y += diffY;
							m_CtrlPnts3D[2].m_Y += diffY;
						} 
						else if (m_AttachedIndex == 3) 
						{
							// Lower left
							m_CtrlPnts3D[5].m_Y += diffY;
							m_CtrlPnts3D[5].m_Z += diffZ;
							m_CtrlPnts3D[4].m_Y += diffY;
							m_CtrlPnts3D[4].m_Z += diffZ;
							
							m_CtrlPnts3D[6].m_Z += diffZ;
							m_CtrlPnts3D[7].m_Z += diffZ;
							
							m_CtrlPnts3D[0].m_Y += diffY;
							m_CtrlPnts3D[1].m_Y += diffY;
						}
						// Bounds are recomputed from the corners, since a resize can move either
						// the minimum or the maximum.
						updateLimits();
						
						update2DElements();
						updateLabel();
						m_Moved = true;
					} 
					else //move text
					{
						// A label drag shifts the label position by the same screen-axis
						// difference; m_TextMove is inherited.
						double x = m_LabelS.m_X + diffY;
						double y = m_LabelS.m_Y + diffZ;

						m_LabelS.set(x, y);
						m_TextMove = true;
					}
				} // end if move
			} // end if not the same point
		} // end if translation or resize
		// Runs for every event that gets this far, including steps refused by the limit check, so
		// a step stopped at the volume edge is dropped rather than carried into the next
		// difference.
		m_PrevPnt = currPnt;
	}
	
	/**
	 * Same scheme as sagittalMove on the (X, Z) plane: a body drag shifts X and Z, a handle drag
	 * uses the coronal handles at corners 0, 1, 4 and 5, and a label drag moves m_LabelC.
	 */
	public void coronalMove(Point currPnt) {
		if (m_Movement == 0) 
		{
			if (!currPnt.equals(m_PrevPnt)) {

				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffZ = currPnt.getY() - m_PrevPnt.getY();

				boolean move = true;
				if (m_LimitCheck)
					move = movementInLimits(diffX, 0.0, diffZ, false);
				if (move) {

					m_PrintStats = false;
					m_MinX = (int) (m_MinX + diffX);
					m_MaxX = (int) (m_MaxX + diffX);
					m_MinZ = (int) (m_MinZ + diffZ);
					m_MaxZ = (int) (m_MaxZ + diffZ);
					
					//set point as soon as Ok
					for (int i = 0; i < 8; i++) {
						m_CtrlPnts3D[i].m_X += diffX;
						m_CtrlPnts3D[i].m_Z += diffZ;
					}
					update2DElements();
					m_Moved = true;

				}
			}
		}
		else if ((m_Movement == POINT_TRANSLATION_Y ||
				m_Movement == 2)) 
		{
			if (!currPnt.equals(m_PrevPnt)) 
			{
				//check movement in limits
				boolean move = true;
				if (m_LimitCheck)
					move = movementInLimits(currPnt.getX(), 0.0, currPnt.getY(), true);
				if (move) 
				{

					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffZ = currPnt.getY() - m_PrevPnt.getY();

					if (m_Movement == POINT_TRANSLATION_Y)
					{
						m_PrintStats = false;
						PointProjection pp0 = m_CtrlPointsC.get(0);
						PointProjection pp1 = m_CtrlPointsC.get(1);
						PointProjection pp3 = m_CtrlPointsC.get(3);

						double w = pp1.m_X - pp0.m_X;
						double h = pp3.m_Y - pp0.m_Y;

						if ((m_AttachedIndex == 0 && ((w - diffX) < 4.0 ||
								(h - diffZ) < 4.0))
								|| (m_AttachedIndex == 1 && ((w + diffX) < 4.0 || (h - diffZ) < 4.0))
								|| (m_AttachedIndex == 2 && ((w + diffX) < 4.0 || (h + diffZ) < 4.0))
								|| (m_AttachedIndex == 3 && ((w - diffX) < 4.0 || (h + diffZ) < 4.0)))
							return;

						if (regionROI() && m_SeedPoint != null) {
							double sx = m_SeedPoint.m_X;
							double sy = m_SeedPoint.m_Z;
							PointProjection pp2 = m_CtrlPointsC.get(2);
							if (m_AttachedIndex == 0) 
							{
								if ((pp0.m_X + diffX) > sx
										|| (pp0.m_Y + diffZ) > sy)
									return;
							} 
							else if (m_AttachedIndex == 1) 
							{
								if ((pp1.m_X + diffX) <= sx
										|| (pp1.m_Y + diffZ) > sy)
									return;
							} 
							else if (m_AttachedIndex == 2) 
							{
								if ((pp2.m_X + diffX) <= sx
										|| (pp2.m_Y + diffZ) <= sy)
									return;
							} 
							else if (m_AttachedIndex == 3) 
							{
								if ((pp3.m_X + diffX) > sx
										|| (pp3.m_Y + diffZ) <= sy)
									return;
							}
						}
						//set point as soon as Ok
						//do the same for 3d corner points
						if (m_AttachedIndex == 0)
						{
							// Handle 0 at corner 0 shifts X on the minimum-X face (0, 3, 5, 6) and
							// Z on the minimum-Z face (0, 3, 1, 2); Y, the depth, stays.
							m_CtrlPnts3D[0].m_X += diffX;
							m_CtrlPnts3D[0].m_Z += diffZ;
							
							m_CtrlPnts3D[3].m_X += diffX;
							m_CtrlPnts3D[3].m_Z += diffZ;
							m_CtrlPnts3D[1].m_Z += diffZ;
							m_CtrlPnts3D[2].m_Z += diffZ;
							m_CtrlPnts3D[5].m_X += diffX;
							m_CtrlPnts3D[6].m_X += diffX;
						} 
						else if (m_AttachedIndex == 1) 
						{
							//Upper right
							m_CtrlPnts3D[1].m_X += diffX;
							m_CtrlPnts3D[1].m_Z += diffZ;
							m_CtrlPnts3D[2].m_X += diffX;
							m_CtrlPnts3D[2].m_Z += diffZ;
							
							m_CtrlPnts3D[0].m_Z += diffZ;
							m_CtrlPnts3D[3].m_Z += diffZ;
							m_CtrlPnts3D[4].m_X += diffX;
							m_CtrlPnts3D[7].m_X += diffX;
						} 
						else if (m_AttachedIndex == 2) 
						{
							m_CtrlPnts3D[4].m_X += diffX;
							m_CtrlPnts3D[4].m_Z += diffZ;
							
							m_CtrlPnts3D[7].m_X += diffX;
							m_CtrlPnts3D[7].m_Z += diffZ;
							
							m_CtrlPnts3D[5].m_Z += diffZ;
							m_CtrlPnts3D[6].m_Z += diffZ;
							m_CtrlPnts3D[1].m_X += diffX;
							m_CtrlPnts3D[2].m_X += diffX;
						} 
						else if (m_AttachedIndex == 3) 
						{
							// Lower left
							m_CtrlPnts3D[5].m_X += diffX;
							m_CtrlPnts3D[5].m_Z += diffZ;
							
							m_CtrlPnts3D[6].m_X += diffX;
							m_CtrlPnts3D[6].m_Z += diffZ;

							m_CtrlPnts3D[4].m_Z += diffZ;
							m_CtrlPnts3D[7].m_Z += diffZ;
							
							m_CtrlPnts3D[0].m_X += diffX;
							m_CtrlPnts3D[3].m_X += diffX;
						}
						updateLimits();
						
						update2DElements();
						updateLabel();
						m_Moved = true;
					} else // move text
					{

						double x = m_LabelC.m_X + diffX;
						double y = m_LabelC.m_Y + diffZ;

						m_LabelC.set(x, y);
						m_TextMove = true;
					}
				} // end if move
			} // end if not the same point
		} // end if translation or resize
		m_PrevPnt = currPnt;
	}
	
	/**
	 * Same scheme on the (X, Y) plane; Z is never changed by an axial drag.
	 */
	public void axialMove(Point currPnt) {
		if (m_Movement == 0) 
		{
			if (!currPnt.equals(m_PrevPnt)) {

				double diffX = currPnt.getX() - m_PrevPnt.getX();
				double diffY = currPnt.getY() - m_PrevPnt.getY();

				boolean move = true;
				if (m_LimitCheck)
					move = movementInLimits(diffX, diffY, 0.0, false);
				if (move) {

					m_PrintStats = false;
					m_MinX = (int) (m_MinX + diffX);
					m_MaxX = (int) (m_MaxX + diffX);
					m_MinY = (int) (m_MinY + diffY);
					m_MaxY = (int) (m_MaxY + diffY);
					
					//set point as soon as Ok
					for (int i = 0; i < 8; i++) {
						m_CtrlPnts3D[i].m_X += diffX;
						m_CtrlPnts3D[i].m_Y += diffY;
					}
					update2DElements();
					m_Moved = true;

				}
			}
		} else if ((m_Movement == POINT_TRANSLATION_Z || m_Movement == 2)) {
			if (!currPnt.equals(m_PrevPnt)) {
				//check movement in limits
				boolean move = true;
				if (m_LimitCheck)
					move = movementInLimits(currPnt.getX(), currPnt.getY(), 0.0, true);
				if (move) {

					double diffX = currPnt.getX() - m_PrevPnt.getX();
					double diffY = currPnt.getY() - m_PrevPnt.getY();

					if (m_Movement == POINT_TRANSLATION_Z)
					{
						m_PrintStats = false;

						PointProjection pp0 = m_CtrlPointsA.get(0);
						PointProjection pp1 = m_CtrlPointsA.get(1);
						PointProjection pp3 = m_CtrlPointsA.get(3);

						double w = pp1.m_X - pp0.m_X;
						double h = pp3.m_Y - pp0.m_Y;

						if ((m_AttachedIndex == 0 && ((w - diffX) < 4.0 ||
								(h - diffY) < 4.0))
								|| (m_AttachedIndex == 1 && ((w + diffX) < 4.0 || (h - diffY) < 4.0))
								|| (m_AttachedIndex == 2 && ((w + diffX) < 4.0 || (h + diffY) < 4.0))
								|| (m_AttachedIndex == 3 && ((w - diffX) < 4.0 || (h + diffY) < 4.0)))

							return;

						if (regionROI() && m_SeedPoint != null) 
						{
							double sx = m_SeedPoint.m_X;
							double sy = m_SeedPoint.m_Y;
							
							PointProjection pp2 = m_CtrlPointsA.get(2);
							if (m_AttachedIndex == 0) 
							{
								if ((pp0.m_X + diffX) > sx
										|| (pp0.m_Y + diffY) > sy)
									return;
							} 
							else if (m_AttachedIndex == 1) 
							{
								if ((pp1.m_X + diffX) <= sx
										|| (pp1.m_Y + diffY) > sy)
									return;
							} 
							else if (m_AttachedIndex == 2)
							{
								if ((pp2.m_X + diffX) <= sx
										|| (pp2.m_Y + diffY) <= sy)
									return;
							}
							else if (m_AttachedIndex == 3)
							{
								if ((pp3.m_X + diffX) > sx
										|| (pp3.m_Y + diffY) <= sy)
									return;
							}
						}

						//set point as soon as Ok
						//do the same for 3d corner points
						if (m_AttachedIndex == 0) {
							//upper left
							m_CtrlPnts3D[0].m_X += diffX;
							// Handle 0 shifts X on the minimum-X face (0, 5, 3, 6) and Y on the
							// minimum-Y face (0, 5, 1, 4).
							m_CtrlPnts3D[0].m_Y += diffY;
							
							m_CtrlPnts3D[5].m_X += diffX;
							m_CtrlPnts3D[5].m_Y += diffY;
							m_CtrlPnts3D[1].m_Y += diffY;
							m_CtrlPnts3D[4].m_Y += diffY;
							m_CtrlPnts3D[3].m_X += diffX;
							m_CtrlPnts3D[6].m_X += diffX;
						} 
						else if (m_AttachedIndex == 1) 
						{
							//Upper right
							m_CtrlPnts3D[1].m_X += diffX;
							m_CtrlPnts3D[1].m_Y += diffY;
							m_CtrlPnts3D[4].m_X += diffX;
							m_CtrlPnts3D[4].m_Y += diffY;
							
							m_CtrlPnts3D[0].m_Y += diffY;
							m_CtrlPnts3D[5].m_Y += diffY;
							m_CtrlPnts3D[2].m_X += diffX;
							m_CtrlPnts3D[7].m_X += diffX;
						} 
						else if (m_AttachedIndex == 2) 
						{
							m_CtrlPnts3D[2].m_X += diffX;
							m_CtrlPnts3D[2].m_Y += diffY;
							
							m_CtrlPnts3D[7].m_X += diffX;
							m_CtrlPnts3D[7].m_Y += diffY;
							
							m_CtrlPnts3D[3].m_Y += diffY;
							m_CtrlPnts3D[6].m_Y += diffY;
							m_CtrlPnts3D[1].m_X += diffX;
							m_CtrlPnts3D[4].m_X += diffX;
						} 
						else if (m_AttachedIndex == 3) 
						{
							// Lower left
							m_CtrlPnts3D[3].m_X += diffX;
							m_CtrlPnts3D[3].m_Y += diffY;
							
							m_CtrlPnts3D[6].m_X += diffX;
							m_CtrlPnts3D[6].m_Y += diffY;
							
							m_CtrlPnts3D[2].m_Y += diffY;
							m_CtrlPnts3D[7].m_Y += diffY;
							m_CtrlPnts3D[0].m_X += diffX;
							m_CtrlPnts3D[5].m_X += diffX;
						}
						updateLimits();
						
						update2DElements();
						updateLabel();
						m_Moved = true;
					} 
					else //move text
					{

						double x = m_LabelA.m_X + diffX;
						double y = m_LabelA.m_Y + diffY;

						m_LabelA.set(x, y);
						m_TextMove = true;
					}
				} // end if move
			} // end if not the same point
		} // end if translation or resize
		m_PrevPnt = currPnt;
	}
	//---------------------------------------------
	public RxPoint3d[] getLabelPosArray()
	{
		// Each entry keeps a label's two screen-plane coordinates and puts the ROI's rounded
		// extent along that view's depth axis in the remaining slot; a box spanning X 100 to 140
		// gives a sagittal entry of (40, label x, label y).
		RxPoint3d[] labelPos = new RxPoint3d[3];
		RxPoint3d pnt = m_LabelS.getPositionPnt();
		//as cut depth, text coordinates
		labelPos[0] = new RxPoint3d(m_MaxX - m_MinX, pnt.m_X, pnt.m_Y);
		
		pnt = m_LabelC.getPositionPnt();
		//as cut depth, text coordinates
		labelPos[1] = new RxPoint3d(pnt.m_X, m_MaxY - m_MinY, pnt.m_Y);
		//as cut depth, text coordinates
		pnt = m_LabelA.getPositionPnt();
		labelPos[2] = new RxPoint3d(pnt.m_X, pnt.m_Y, m_MaxZ - m_MinZ);
		
		return labelPos;
	}
	//----------------------------------------------
	public void setLabels(Label2D labelS, Label2D labelC, Label2D labelA)
	{
		// Replaces all three labels; with m_LabelA set, update2DElements keeps them rather than
		// creating new ones.
		m_LabelA = labelA;
		m_LabelC = labelC;
		m_LabelS = labelS;
	}
	//----------------------------------------------
	@Override 
	public void updateLabelPositions()
	{
		// Needs all three labels, so it cannot run before update2DElements or setLabels has
		// supplied them.
		m_LabelA.updatePosition();
		m_LabelS.updatePosition();
		m_LabelC.updatePosition();
	}
	//----------------------------------------------
	public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale,
			boolean color, int orientation, int slice)
	{
		// Nothing is drawn until the ROI is complete.
		if(!m_Done)
		{
			return;
		}
		
		// Printing ignores the passed scale and uses the shared print scale.
		if (print)
			scale = SlicePanel.m_PrintScale;
		
		m_ScaleTrans.setToIdentity();

		m_ScaleTrans.scale(scale, scale);
		int xSize = 0;
		int ySize = 0;
		RectangularShape roi = null;
		Label2D label = null;
		Vector<PointProjection> ctrlPoints = null;
		int valueIndex = 0;
		boolean colorPnt = false;
		double ellipseDepthCoeff = 1.0;
		// The orientation picks the view's screen sizes, shape, label, handles and label index;
		// handles are highlighted only when the current grab was made in this view.
		if(orientation == SAGITTAL)
		{ 
			xSize = m_YSize;
			ySize = m_ZSize;
			roi = m_SROI;
			label = m_LabelS;
			ctrlPoints = m_CtrlPointsS;
			valueIndex = 0;
			
			if(m_Movement == POINT_TRANSLATION_X)
				colorPnt = true; 
			
			// For ellipsoid types the factor is the squared distance of the slice from the centre
			// along the depth axis, relative to the half depth: X extent 40, m_MinX 100 and slice
			// 110 give ((20 + 100 - 110) / 20)² = 0.25, and convertROI then scales the cut to
			// √0.75 ≈ 0.87 of full size. The centre slice gives 0, the full size.
			if(m_Type == SAGITTAL || m_Type == 12)
				ellipseDepthCoeff = Math.pow((((0.5 * m_XDim) + m_MinX - slice) / (0.5 * m_XDim)), 2);
		}
		else if(orientation == CORONAL)
		{
			xSize = m_XSize;
			ySize = m_ZSize;
			roi = m_CROI;
			label = m_LabelC;
			ctrlPoints = m_CtrlPointsC;
			valueIndex = 1;
			
			if(m_Movement == POINT_TRANSLATION_Y)
				colorPnt = true;
			
			if(m_Type == SAGITTAL || m_Type == 12)
				ellipseDepthCoeff = Math.pow((((0.5 * m_YDim) + m_MinY - slice) / (0.5 * m_YDim)), 2);
		}
		else if(orientation == AXIAL)
		{
			xSize = m_XSize;
			ySize = m_YSize;
			roi = m_AROI;
			label = m_LabelA;
			ctrlPoints = m_CtrlPointsA;
			valueIndex = 2;
			
			if(m_Movement == ROI3D.POINT_TRANSLATION_Z)
				colorPnt = true;
			
			if(m_Type == SAGITTAL || m_Type == 12)
				ellipseDepthCoeff = Math.pow((((0.5 * m_ZDim) + m_MinZ - slice) / (0.5 * m_ZDim)), 2);
		}
		
		try { // begin try drawing the ROI
			// Antialiasing and a bold font at the measurement label size; the previous font is put
			// back at the end of the try block.
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font f = m_G2d.getFont();

			m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

			m_G2d.setStroke(m_Stroke);

			// Monochrome drawing uses white; otherwise the ROI colour while finished and inactive,
			// the edit colour while active.
			if (!color)
				m_G2d.setColor(Color.WHITE);
			else {
				if (m_Done && !m_Activated) {
					m_G2d.setColor(m_Color);
				} else {
					m_G2d.setColor(m_EditColor);
				}
			}

			if(roi != null)
			{	
				// convertROI returns a new screen-space shape; the stored view shape stays in
				// voxel coordinates.
				roi = convertROI(roi, wDir, hDir, scale, xSize, ySize, ellipseDepthCoeff);
				m_G2d.draw(roi);
			}
			// Line paths in the coordinates of data image
			int pntCnt = ctrlPoints.size();

			Vector2d[] pA = new Vector2d[pntCnt];
			Vector2d[] pB = new Vector2d[pntCnt];

			int x2 = 0, y2 = 0;
			// Besides drawing handles, the loop collects the outline edges for the label
			// connector: pA[i-1] holds handle i and pB[i-1] handle i-1.
			for (int i = 0; i < pntCnt; i++) 
			{
				PointProjection ctrlPnt = ctrlPoints.get(i);
				Point pnt = convertPnt(wDir, hDir, xSize, ySize, scale, ctrlPnt);
				int x1 = pnt.x;
				int y1 = pnt.y;
				 
				if (ctrlPnt.isVisible()) 
				{
					pnt = convertPnt(wDir, hDir, xSize, ySize, scale, ctrlPnt);
					// Handles are shown only while active and not printing, as a 2.5-pixel black
					// outline under a 1.5-pixel coloured one.
					if (m_Activated && !print) 
					{
						Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);
						m_G2d.setColor(Color.BLACK);
						m_G2d.setStroke(new BasicStroke(2.5f));
						m_G2d.draw(shape);
						// A body drag highlights all handles; a handle drag highlights only the
						// grabbed one, and only in the view where it was grabbed.
						if (m_Attached) {
							if (m_Movement == 0)
								m_G2d.setColor(m_AttachedColor);
							else if (colorPnt && i == m_AttachedIndex)
								m_G2d.setColor(m_AttachedColor);
							else
								m_G2d.setColor(m_PntColor);
						} else
							m_G2d.setColor(m_PntColor);
						m_G2d.setStroke(new BasicStroke(1.5f));
						m_G2d.draw(shape);
					}
				}

				if (i != 0) {
					pA[i - 1] = new Vector2d(x1, y1);
					pB[i - 1] = new Vector2d(x2, y2);
				}

				x2 = x1;
				y2 = y1;
			} // end for
			
			// The seed is projected with the same two axes as the view and marked with a 4-pixel
			// red dot.
			if (m_Activated && !print && regionROI() && m_SeedPoint != null)
			{
				double sx, sy;
				if(orientation == AXIAL)
				{
					 sx = m_SeedPoint.m_X;
					 sy = m_SeedPoint.m_Y;
				}
				else if(orientation == SAGITTAL)
				{
					sx = m_SeedPoint.m_Y;
					sy = m_SeedPoint.m_Z;
				}
				else //coronal
				{
					sx = m_SeedPoint.m_X;
					sy = m_SeedPoint.m_Z;
				}
				
				Point pnt = convertPnt(wDir, hDir, xSize, ySize, scale, sx, sy);
				m_G2d.setColor(Color.RED);
				m_G2d.fillOval(pnt.x - 2, pnt.y - 2, 4, 4);
				m_G2d.setColor(Color.BLACK);
			}
			
			// Closes the outline with the edge from the last handle back to handle 0. With four
			// handles this gives edges 0 top, 1 right, 2 bottom and 3 left in the unflipped
			// layout, the numbering getMinPoints uses.
			pA[pntCnt - 1] = new Vector2d(x2, y2);
			pB[pntCnt - 1] = pB[0];

			// The longest string sets the box width.
			Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(m_StrLongest, m_G2d);

			// The label position is mirrored and scaled like a point and clamped horizontally,
			// then shifted so the text is centred on it horizontally and roughly on its vertical
			// middle.
			Point pntL = convertPnt(wDir, hDir, xSize, ySize, scale, label, (int) (r.getWidth() + 0.5),
					(int) (r.getHeight() + 0.5));
			pntL.x = (int) (pntL.x - (r.getWidth() / 2.0 + 0.5));
			pntL.y = (int) (pntL.y + (m_G2d.getFontMetrics().getAscent() / 2.0 - 2.0 + 0.5));
			int fontH = m_G2d.getFontMetrics().getAscent();
			if(regionROI())
			{
				// Box height follows the number of lines: with a string height of 15, a region box
				// is 6 × 15 - 9 = 81 pixels, a plain one 5 × 15 - 8 = 67 with statistics or 2 × 15
				// - 2 = 28 without.
				r.setRect(pntL.x - 3, pntL.y - fontH + 1, r.getWidth() + 5, (6.0 * r.getHeight() - 9.0));
			}
			else
			{
				r.setRect(pntL.x - 3, pntL.y - fontH + 1, r.getWidth() + 5,
						(m_PrintStats ? (5.0 * r.getHeight() - 8.0) : (2.0 * r.getHeight() - 2.0)));
			}
			m_G2d.setStroke(new BasicStroke(1.0f));
			// Semi-transparent white for monochrome print, semi-transparent red otherwise, used
			// for both the connector and the box frame.
			if (print && !color)
				m_G2d.setColor(new Color(255, 255, 255, 128));
			else
				m_G2d.setColor(new Color(255, 0, 0, 128));
			// Define the line connecting measurement label to the ROI
			Point minpnt, minpnt2;
			double linelen = 0.0;
			// The connector is drawn only when getMinPoints finds both ends and they are more than
			// 10 pixels apart.
			Point[] minPnts = getMinPoints(r, pA, pB, roi, r);
			if (minPnts != null) {
				minpnt = minPnts[0];
				minpnt2 = minPnts[1];
				if (minpnt != null)
					linelen = Math.sqrt((minpnt.x - minpnt2.x) * (minpnt.x - minpnt2.x)
							+ (minpnt.y - minpnt2.y) * (minpnt.y - minpnt2.y));
				if (linelen > 10.0) 
				{
					m_G2d.drawLine(minpnt.x, minpnt.y, minpnt2.x, minpnt2.y);
				}
			}//end if line defined
			m_G2d.drawRoundRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight(), 6, 6);

			// The label keeps the drawn screen rectangle.
			label.setDrawRect(new Rectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight()));

			// Each line is drawn first in black one pixel down and right, then in the text colour
			// on top; the text colour switches to the attached colour while this view's label is
			// being dragged.
			m_G2d.setColor(Color.BLACK);
			m_G2d.drawString(getGeomValue(), pntL.x + 1, pntL.y + 1);
			m_G2d.drawString(m_StrWH, pntL.x + 1, pntL.y + fontH + 1);
			if (m_PrintStats)
			{
				m_G2d.drawString(m_StrMean, pntL.x + 1, pntL.y + 2 * fontH + 1);
				m_G2d.drawString(m_StrStd, pntL.x + 1, pntL.y + 3 * fontH + 1);
				m_G2d.drawString(m_StrRange, pntL.x + 1, pntL.y + 4 * fontH + 1);
				if (regionROI())
				{
					m_G2d.drawString(m_StrRegionVol, pntL.x + 1, pntL.y + 5 * fontH + 1);
				}
			}
			m_G2d.setColor(m_Attached && m_Movement == 2 && m_AttachedIndex == valueIndex ? m_AttachedColor
					: m_TextColor);
			m_G2d.drawString(getGeomValue(), pntL.x, pntL.y);
			m_G2d.drawString(m_StrWH, pntL.x, pntL.y + fontH);

			if (m_PrintStats) {
				m_G2d.drawString(m_StrMean, pntL.x, pntL.y + 2 * fontH);
				m_G2d.drawString(m_StrStd, pntL.x, pntL.y + 3 * fontH);
				m_G2d.drawString(m_StrRange, pntL.x, pntL.y + 4 * fontH);
				if(regionROI())
				{
					m_G2d.drawString(m_StrRegionVol, pntL.x, pntL.y + 5 * fontH);
				}
			}
			m_G2d.setFont(f); // set the graphics font back to the default
		} // end try drawing the ROI
		catch (Exception e) {
			// Any exception ends the drawing of this ROI and is printed to standard output.
			e.printStackTrace(System.out);
		}
	} // end drawOnImage
	
	 //--------------------------------------------------------------------------------------
    protected Point[] getMinPoints(Rectangle2D r, Vector2d[] pA, Vector2d[] pB, RectangularShape roi, Rectangle2D label)
    {
		// Box types take the outcode of the label centre against the shape itself, ellipse types
		// against its bounding rectangle. An outcode of 0 means the centre lies inside, and null
		// is returned so no connector is drawn.
		boolean cubeShape = (m_Type == AXIAL || m_Type == CORONAL);
        Point[] minPnts = null;
        int secment = 0;
        int outcodeR = 0;
        if(cubeShape)
        	outcodeR = ((Rectangle2D.Double)roi).outcode(label.getCenterX(), label.getCenterY());
        else
        {
        	// screen points
        	Rectangle2D.Double eroi = new Rectangle2D.Double(roi.getX(), roi.getY(), roi.getWidth(), roi.getHeight());
        	outcodeR = eroi.outcode(label.getCenterX(), label.getCenterY());
   
        }
        // label center inside the roi bounds: no connecting line
        if(outcodeR == 0)
        	return minPnts;
        double angleX = 0.0;
        double angleY = 0.0;
        if(!cubeShape)
        {
        	final double PI = Math.PI;
            // For ellipses the connector runs from the label edge facing the ROI to the ellipse
            // point in the direction of the label centre; the angle against the x axis is replaced
            // by 2π minus itself when the direction points down the screen, and the sine term is
            // subtracted because screen y grows downward.
            Vec3 pntTopnt = new Vec3(label.getCenterX() - roi.getCenterX(), label.getCenterY() - roi.getCenterY(), 0.0);
    		pntTopnt = pntTopnt.scale(1.0/pntTopnt.len());
    		angleX = pntTopnt.angle(new Vec3(1.0, 0.0, 0.0));
    		angleY = pntTopnt.angle(new Vec3(0.0, -1.0, 0.0));
    		if (angleY > PI / 2.0)
    			angleX = 2.0 * PI - angleX;
    		minPnts = new Point[2];
    		minPnts[1] = new Point((int) ((0.5 * roi.getWidth()) * Math.cos(angleX) + roi.getCenterX()),
	    		(int) (roi.getCenterY() - (0.5 * roi.getHeight()) * Math.sin(angleX)));
        }            

        // Outcode bits are tested in the order top, left, bottom, right, so a label above and to
        // the left connects to the top edge; the edge number matches the order drawOnImage built.
        if ((outcodeR & Rectangle2D.OUT_TOP) == Rectangle2D.OUT_TOP)
        {
        	secment = 0;
        	if(!cubeShape)
        		minPnts[0] = new Point((int) label.getCenterX(), (int) label.getMaxY());
        }
        else if ((outcodeR & Rectangle2D.OUT_LEFT) == Rectangle2D.OUT_LEFT)
        {
        	secment = 3;
        	if(!cubeShape)
        		minPnts[0]  = new Point((int) label.getMaxX(), (int) label.getCenterY());
        }
        else if ((outcodeR & Rectangle2D.OUT_BOTTOM) == Rectangle2D.OUT_BOTTOM)
        {
        	secment = 2;
        	if(!cubeShape)
        		minPnts[0]  = new Point((int) label.getCenterX(), (int) label.getMinY());
        }
        else if ((outcodeR & Rectangle2D.OUT_RIGHT) == Rectangle2D.OUT_RIGHT)
        {
        	secment = 1;
        	if(!cubeShape)
        		minPnts[0]  = new Point((int) label.getMinX(), (int) label.getCenterY());
        }
        
        // Box types pass the chosen edge to ROI2D.getMinPoints, but only when that edge exists.
        if(cubeShape && pA[secment] != null)
        	minPnts = super.getMinPoints(r, pA, pB, secment);
        
        return minPnts;	
    }
	//-------------------------------------------
    public int getType()
    {
    	return m_Type;
    }
    //-------------------------------------------
    //region of interest flag changed, 2d.roi type remains
    public void toRegion()
    {
		// Only the two base types change, AXIAL to 11 and SAGITTAL to 12, so a second call has no
		// further effect; the view shapes keep their kind.
		if(m_Type == AXIAL)
			m_Type = 11;
    	else if(m_Type == SAGITTAL)
			m_Type = 12;
    }
	//-------------------------------------------
	public void setRegionColor(Color color)
	{
		m_RegionColor = color;
	}
	//-------------------------------------------
	public Color getRegionColor()
	{
		return m_RegionColor;
	}
	//-------------------------------------------
	public int getGlobalThreshold()
	{
		return m_GlobalThreshold;
	}
	//-------------------------------------------
	public void setGlobalThreshold(int thres)
	{
		m_GlobalThreshold = thres;
	}
	//-------------------------------------------
	public int getLocalThreshold()
	{
		return m_LocalThreshold;
	}
	//-------------------------------------------
	public void setLocalThreshold(int thres)
	{
		m_LocalThreshold = thres;
	}
	//-------------------------------------------
	public int getFilterOptions()
	{
		return m_FilterOptions;
	}
	//-------------------------------------------
	public void setFilterOptions(int options)
	{
		m_FilterOptions = options;
	}
	//-------------------------------------------
	public void setSeedPoint(RxPoint3d seedPnt)
	{
		// Stored by reference and read by the move checks and drawOnImage.
		m_SeedPoint = seedPnt;
	}
	//-------------------------------------------
	public RxPoint3d getSeedPoint()
	{
		return m_SeedPoint;
	}
	//-------------------------------------------
	public void setRegionVolume(int vol)
	{
		// Refreshes the label so the region-volume line follows the new count.
		m_RegionVol = vol;
		updateLabel();
	}
	//-------------------------------------------
	public int getRegionVolume()
	{
		return m_RegionVol;
	}
	/**
	 * Ignored; getValue derives the value from the geometry.
	 */
	@Override
	public void setValue(String value) { }
	//-------------------------------------------
	@Override
	public String getValue()
	{
		// Volume in cubic millimetres as a two-decimal string without unit.
		return m_ValueFormat.format(calculateVolume());
	}
	//-------------------------------------------
	private RectangularShape convertROI(RectangularShape shape, int wDir, int hDir,
	double scale, int xSize, int ySize, double ellipseDepthCoeff)
	{
		// Works on copies of the frame values; the passed shape is not changed.
		double cornerX = shape.getX();
		double cornerY = shape.getY();
		double w = shape.getWidth();
		double h = shape.getHeight();

		if(m_Type == SAGITTAL || m_Type == 12) //need to cut depth
		{
			// For ellipsoids each axis is cut to w · √(1 - coeff): w 40 with coeff 0.25 gives
			// 34.64, and the corner moves in by 2.68 so the cut stays centred.
			double cutW = Math.sqrt((1.0 - ellipseDepthCoeff) * 0.25 * w * w) * 2.0;
			double cutH = Math.sqrt((1.0 - ellipseDepthCoeff) * 0.25 * h * h) * 2.0;
			cornerX += 0.5 * (w - cutW);
			cornerY += 0.5 * (h - cutH);
			
			w = cutW;
			h = cutH;
		}
		
		// Mirroring turns the far edge into the near one: xSize 400, cornerX 100, w 60 and scale 2
		// give (400 - 100 - 60) × 2 = 480.
		if (wDir < 0)
			cornerX = (xSize - cornerX - w) * scale;
		else
			cornerX = cornerX * scale;
		if (hDir < 0)
			cornerY = (ySize - cornerY  - h) * scale;
		else
			cornerY = cornerY * scale;
		//create roi
		RectangularShape roi;
		// Box types give rectangles and all others ellipses, matching calculateVolume.
		if(m_Type == AXIAL || m_Type == CORONAL)
			roi = new Rectangle2D.Double(cornerX, cornerY, scale * w, scale * h);
		else
			roi = new Ellipse2D.Double(cornerX, cornerY, scale * w, scale * h);
		
		return roi;
	}
	//-------------------------------------------
	private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, PointProjection pp)
	{
		// Mirrors and scales one handle with rounding: m_X 100, xSize 400, scale 1.5 and wDir
		// negative give (300 × 1.5 + 0.5) truncated to 450.
		Point pnt = new Point();
		if (wDir < 0)
			pnt.x = (int) ((xSize - pp.m_X) * scale + 0.5);
		else
			pnt.x = (int) (pp.m_X * scale + 0.5);
		if (hDir < 0)
			pnt.y = (int) ((ySize - pp.m_Y) * scale + 0.5);
		else
			pnt.y = (int) (pp.m_Y * scale + 0.5);
		
		return pnt;
	}
	//-------------------------------------------
	private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, double x, double y)
	{
		// Same conversion for raw coordinates, used for the seed point.
		Point pnt = new Point();
		if (wDir < 0)
			pnt.x = (int) ((xSize - x) * scale + 0.5);
		else
			pnt.x = (int) (x * scale + 0.5);
		if (hDir < 0)
			pnt.y = (int) ((ySize - y) * scale + 0.5);
		else
			pnt.y = (int) (y * scale + 0.5);
		
		return pnt;
	}
	//-------------------------------------------
	private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, Label2D lp, int textLen, int textHeight) 
	{
		// Keeps half the text width plus 4 pixels clear of the left and right image edges, so text
		// centred on the returned x stays on screen.
		Point pnt = new Point();
		int minX = textLen / 2 + 4;
		int maxX = (int) (xSize * scale + 0.5) - textLen / 2 - 4;
		int minY = textHeight / 2 + 4;
		int maxY = (int) (ySize * scale + 0.5) - textHeight / 2 - 4;

		if (wDir < 0)
			pnt.x = (int) ((xSize - lp.m_X) * scale + 0.5);
		else
			pnt.x = (int) (lp.m_X * scale + 0.5);
		if (hDir < 0)
			pnt.y = (int) ((ySize - lp.m_Y) * scale + 0.5);
		else
			pnt.y = (int) (lp.m_Y * scale + 0.5);

		// only the horizontal position is clamped
		if (pnt.x < minX)
			pnt.x = minX;
		if (pnt.x > maxX)
			pnt.x = maxX;

		return (pnt);
	}
	//-------------------------------------------
	public boolean regionROI()
	{
		// True only for the types toRegion produces.
		if(m_Type == 11 || m_Type == 12)
			return true;
		else
			return false;
	}
}
