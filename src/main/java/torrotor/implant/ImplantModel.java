package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.panoramic.tools.RxPoint3d;
import torrotor.renderer.STLObjectJ3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2d;
import romexis_lib_imaging.tools.VoxFileReader;
import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.types.IImplantModel;
import romexis_lib_imaging.typesg.Implant;

/**
 * This class manages an implant.
 * 
 */
public class ImplantModel implements IImplantModel {

	/**
	 * These four values serve three purposes: cache targets for emptyCache, the drag kind for
	 * move(), and the view tag passed to setRealisticParameters. In move(), SECTIONAL keeps the
	 * occlusal point fixed and PANORAMIC keeps the apical point fixed. Any other value translates
	 * the whole body.
	 */
	public static final int ALL = 0;
	public static final int PANORAMIC = 1;
	public static final int SECTIONAL = 2;
	public static final int AXIAL = 3;

	/**
	 * Both fields are reassigned by rotate() to the two entries of m_RotatedCtrlPoints. Every
	 * projection reads them, so rotate() must run after any change to m_CtrlPoints.
	 */
	public RxPoint3d m_RotCtrlPnt1;
	public RxPoint3d m_RotCtrlPnt2;
	/**
	 * Apical minus occlusal, in unrotated voxel space. A body drag adds it to the new occlusal
	 * point, which keeps both the direction and the length.
	 */
	public RxPoint3d m_Difference;
	/**
	 * Display diameter and length are in voxels, while m_Implant stores millimetres. For example,
	 * 10 mm at pixel size 0.2 gives 50 voxels.
	 */
	private double m_DisplayDiam;
	private double m_Length;
	private Color m_Color;
	private double m_PixelSize = 1;
	private LinkedList<RxPoint3d> m_CtrlPoints;
	private LinkedList<RxPoint3d> m_RotatedCtrlPoints;
	/**
	 * H2D entries are keyed by axial slice z, P2D by spline index and S2D by section index. Each
	 * cache is replaced by a new table instead of being cleared.
	 */
	private Hashtable<Integer, Implant2D> m_H2DCache = new Hashtable<Integer, Implant2D>();
	private Hashtable<Integer, Implant2D> m_P2DCache = new Hashtable<Integer, Implant2D>();
	private Hashtable<Integer, Implant2D> m_S2DCache = new Hashtable<Integer, Implant2D>();
	private CubeOrientation m_Orientation;
	private Implant m_OldImplant;

	private Implant m_Implant;

	private int m_XSize = 0, m_YSize = 0, m_ZSize = 0;
	private float m_STLCache[];
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	static final int[] m_MASK = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40,
			0x80 };
	private VoxFileReader m_VoxReader = new VoxFileReader();
	private byte[] m_ImplantVoxelData;
	/**
	 * Library id whose voxel data is loaded in m_ImplantVoxelData. A different id makes
	 * updateVoxelFile reload.
	 */
	private int m_CurrentLibId = 0;
	private PlanController m_PlanController = null;
	// This flag is used in Surface Scan implant maipulation.
	// If set to true, Surface Scan implant cannot be moved or
	// rotated at all.
	private boolean m_FreezeSurfaceScan = false;
	private boolean m_SurfaceScan = false;
	/*
	 * The following member field is for checking if this implant is
	 * browsed by the STL window
	 */
	public STLObjectJ3D m_STLObject;

	/**
	 * Creates a new user defined implant.
	 */
	public ImplantModel(int imageId, Color color, RxPoint3d pnt1,
			RxPoint3d pnt2, double length, double diameter, double pixelSize,
			CubeOrientation orient, boolean surfaceScan) {
		m_Color = color;
		m_PixelSize = pixelSize;
		m_Length = length;
		m_DisplayDiam = diameter;

		// Created surfaceScan flag that will be set to true in the MPR
		// surface scan call.
		m_SurfaceScan = surfaceScan;

		m_Implant = new Implant();
		m_Implant.setImageID(imageId);
		m_Implant.setName("");
		m_Implant.setColor(color.getRGB());
		// Length and diameter arrive in voxels here and are stored in millimetres. For example, 50
		// voxels * 0.2 gives 10 mm. Occlusal, apical and display diameter all get the same value.
		m_Implant.setImplantLength(m_Length * m_PixelSize);
		m_Implant.setOcclusalDiam(m_DisplayDiam * m_PixelSize);
		m_Implant.setApicalDiam(m_DisplayDiam * m_PixelSize);
		m_Implant.setDisplayDiam(m_DisplayDiam * m_PixelSize);

		m_Orientation = orient;

		// Order matters. setCtrlPnts needs m_Orientation and m_Implant, and rotate() needs the
		// m_CtrlPoints that setCtrlPnts builds.
		setCtrlPnts(pnt1, pnt2, m_Length);
		rotate();
		emptyCache(ALL);
	}

	/**
	 * Import a library implant.
	 */
	public ImplantModel(int imageId, CImplantLib implantLib, RxPoint3d pnt1,
			RxPoint3d pnt2, double pixelSize, CubeOrientation orient) {

		m_Color = implantLib.getColor();
		m_PixelSize = pixelSize;
		// Library sizes are in millimetres and become voxels here, so pixelSize must be non-zero.
		// For example, 12 mm / 0.25 gives 48 voxels.
		m_Length = implantLib.getLength() / m_PixelSize;
		m_DisplayDiam = implantLib.getDisplayDiameter() / m_PixelSize;

		// Added to handle older saved plans in implant drillings didn't
		// store the implant diameter value of "Diam@Display (mm).
		if (m_DisplayDiam == 0) {
			m_DisplayDiam = implantLib.getOcclusalDiameter() / m_PixelSize;
		}

		m_Implant = new Implant();
		m_Implant.setImageID(imageId);
		m_Implant.setName("");
		m_Implant.setModel(implantLib.getModel());
		m_Implant.setProductLine(implantLib.getProductLine());
		m_Implant.setManufacturer(implantLib.getManufacturer());
		m_Implant.setColor(m_Color.getRGB());
		m_Implant.setImplantLength(implantLib.getLength());
		m_Implant.setCollarLength(implantLib.getCollarLength());
		m_Implant.setOcclusalDiam(implantLib.getOcclusalDiameter());
		m_Implant.setApicalDiam(implantLib.getApicalDiameter());
		m_Implant.setDisplayDiam(implantLib.getDisplayDiameter());
		m_Implant.setImplantLibID(implantLib.getLibId());
		m_Implant.setSourceFile(implantLib.getSourceFile());

		m_Orientation = orient;

		setCtrlPnts(pnt1, pnt2, m_Length);
		rotate();
		emptyCache(ALL);
	}

	/**
	 * Created an implant from a saved implant drilling
	 * 
	 */
	public ImplantModel(Implant implant, double pixelSize,
			CubeOrientation orient) {
		// The copy is taken before setCtrlPnts rewrites the occlusal and apical coordinates, so
		// getOldImplant keeps the saved values. m_Implant is the caller's object itself, so later
		// edits are visible to the caller.
		m_OldImplant = new Implant(implant); // copy will be returned by
												// getOldImplant().
		m_Implant = implant;
		RxPoint3d pnt1 = new RxPoint3d(implant.getOcclusalX(),
				implant.getOcclusalY(), implant.getOcclusalZ());
		RxPoint3d pnt2 = new RxPoint3d(implant.getApicalX(),
				implant.getApicalY(), implant.getApicalZ());

		m_Color = new Color(implant.getColor());
		m_PixelSize = pixelSize;
		m_Length = implant.getImplantLength() / m_PixelSize;
		m_DisplayDiam = implant.getDisplayDiam() / m_PixelSize;

		// Added to handle older saved plans in implant drillings didn't
		// store the implant diameter value of "Diam@Display (mm).
		if (m_DisplayDiam == 0) {
			m_DisplayDiam = implant.getOcclusalDiam() / m_PixelSize;
		}

		m_Orientation = orient;

		// The saved apical point only supplies a direction. setCtrlPnts rebuilds the apical point
		// m_Length away from the occlusal point and writes it back into m_Implant.
		setCtrlPnts(pnt1, pnt2, m_Length);
		rotate();
		emptyCache(ALL);
	}

	/**
	 * If set to true, Surface Scan implant cannot be moved or
	 * rotated at all.
	 */
	public void freezeSurfaceScan(boolean freeze) {
		m_FreezeSurfaceScan = freeze;
	}

	/**
	 * Return a boolean if this implant can be selected in Plan Edit.
	 * Frozen surface scans (other than crowns) cannot be selected.
	 */
	public boolean isSelectable() {
		// Implants flagged as surface scans in the constructor depend only on the freeze flag. For
		// others, only a "Surface scan" manufacturer with a non-null product line not starting
		// with "Crown" becomes unselectable while frozen.
		if (isSurfaceScan())
			return !m_FreezeSurfaceScan;

		String prod = m_Implant.getProductLine();
		String manu = m_Implant.getManufacturer();
		if (manu != null && manu.equals("Surface scan")) {
			if (prod != null && !prod.startsWith("Crown")) {
				if (m_FreezeSurfaceScan) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isSurfaceScan() {
		return m_SurfaceScan;
	}

	/**
	 * Used to get access to 3D info from dataManager.
	 */
	public void setPlanController(PlanController controller) {
		m_PlanController = controller;
	}

	/**
	 * Sets the dimensions of the source data set.
	 */
	public void setDataDimensions(int xSize, int ySize, int zSize) {

		m_XSize = xSize;
		m_YSize = ySize;
		m_ZSize = zSize;
	}

	/**
	 * Set control points that has been dignosed in Voxel space and already
	 * rotated from original direction.
	 * 
	 * Here occlusal/apical points are interpreted as coordinates of voxel space
	 * of original volume
	 * 
	 */
	private void setCtrlPnts(RxPoint3d pnt1, RxPoint3d pnt2, double length) {

		// The apical point starts m_Length along +Z from the occlusal point. It is then turned
		// toward pnt2 only when pnt2 differs in X or Y.
		RxPoint3d ctrlPnt1, ctrlPnt2;
		ctrlPnt1 = new RxPoint3d(pnt1);
		ctrlPnt2 = new RxPoint3d(pnt1);
		ctrlPnt2.m_Z += length;

		// ----------------------------------------------------------------------------------
		// The occlusal and apical points might not be aligned with the
		// z-axis, so the apical point is rotated to the given direction
		// at the implant length.
		// ----------------------------------------------------------------------------------
		if (pnt1.m_X != pnt2.m_X || pnt1.m_Y != pnt2.m_Y) {
			RxPoint3d pnt;
			pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(
					ctrlPnt1, ctrlPnt2, pnt2, false);
			if (pnt != null) {
				ctrlPnt2 = new RxPoint3d();
				// rotateImplantPoint yields an offset from the occlusal point, not an absolute
				// position.
				ctrlPnt2.add(pnt, ctrlPnt1);
			}
		}

		m_Difference = new RxPoint3d();
		m_Difference.sub(ctrlPnt2, ctrlPnt1);

		m_CtrlPoints = new LinkedList<RxPoint3d>();
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);

		// ----------------------------------------------------------------------------------
		// Store the control points in m_Implant as well.
		// ----------------------------------------------------------------------------------
		m_Implant.setOcclusalX(ctrlPnt1.m_X);
		m_Implant.setOcclusalY(ctrlPnt1.m_Y);
		m_Implant.setOcclusalZ(ctrlPnt1.m_Z);
		m_Implant.setApicalX(ctrlPnt2.m_X);
		m_Implant.setApicalY(ctrlPnt2.m_Y);
		m_Implant.setApicalZ(ctrlPnt2.m_Z);
	}

	/**
	 * Sets the control points for this implant. For saved implants.
	 */
	public void setCtrlPnts(RxPoint3d pnt1, RxPoint3d pnt2) {

		RxPoint3d ctrlPnt1, ctrlPnt2;
		ctrlPnt1 = new RxPoint3d(pnt1);
		ctrlPnt2 = new RxPoint3d(pnt2);

		m_Difference = new RxPoint3d();
		m_Difference.sub(ctrlPnt2, ctrlPnt1);

		m_CtrlPoints = new LinkedList<RxPoint3d>();
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);

		m_Implant.setOcclusalX(ctrlPnt1.m_X);
		m_Implant.setOcclusalY(ctrlPnt1.m_Y);
		m_Implant.setOcclusalZ(ctrlPnt1.m_Z);

		m_Implant.setApicalX(ctrlPnt2.m_X);
		m_Implant.setApicalY(ctrlPnt2.m_Y);
		m_Implant.setApicalZ(ctrlPnt2.m_Z);

		// Cached projections depend on the old points, so they are dropped. rotate() then
		// refreshes m_RotCtrlPnt1/2 before any new projection is built.
		emptyCache(ALL);
		rotate();
	}

	/**
	 * Gets the unrotated control points in voxel space.
	 */
	public LinkedList<RxPoint3d> getCtrlPoints() {
		return m_CtrlPoints;
	}

	public LinkedList<RxPoint3d> getRotatedCtrlPoints() {
		return m_RotatedCtrlPoints;
	}

	/**
	 * Called when the cube orientation matrix has been changed.
	 */
	public void cubeTurned() {
		rotate();
	}

	/**
	 * Rotates the points backward into a non-rotated state by using the
	 * orientation matrix.
	 * 
	 * Here we interpret the coordinates as referring to Voxelspace so it has
	 * been rotated from original volume direction.
	 * 
	 * m_CtrlPoints is stored in unrotated (original) volume coordinate space.
	 */
	public void rotate() {

		// Without a rotation a deep copy is made, so m_RotatedCtrlPoints never shares point
		// objects with m_CtrlPoints.
		if (m_Orientation.rotationSet())
			m_RotatedCtrlPoints = m_Orientation.getRotationMatrix()
					.unrotatePnts(m_CtrlPoints); /* update */
		else
			m_RotatedCtrlPoints = copy(m_CtrlPoints); /* clone */

		// Requires at least two control points: index 0 is occlusal and index 1 is apical.
		m_RotCtrlPnt1 = m_RotatedCtrlPoints.get(0);
		m_RotCtrlPnt2 = m_RotatedCtrlPoints.get(1);
	}

	/**
	 * Change the position of the implant. This method implements two types of
	 * movement: The implant can be translated by dragging of the occlusum or
	 * apex point, termed Dragging, or by dragging the implant central body.
	 * Translation movements are rotated for the implants where the direction
	 * and position is rotated.
	 * 
	 * Dragging of the implant points is roughly modeled by leaving invariant
	 * the opposite point of the implant, with no regard of any eventual implant
	 * rotation. Actual dragging of the central implant body changes both points
	 * by the same amount. It can be done translationally without any rotation -
	 * but we want the drag to follow the current direction of the implant. For
	 * that reason, a corrector factor is applied.
	 * 
	 * The ctrlPoints member variables are rotated by the rotation matrix, but
	 * the newPnt parameter describes the shift of the implant in non-rotated
	 * space (movement in rotated space is pointless, it will always be in the
	 * vertical direction in the panoramic window only).
	 * 
	 * See also setCtrlPnts.
	 */
	public void move(RxPoint3d newPnt, int movement) {
		RxPoint3d tmpPnt = new RxPoint3d();
		// Copies are edited and then stored with set(), so point objects already in the list are
		// not mutated.
		RxPoint3d ctrl1 = new RxPoint3d(m_CtrlPoints.get(0));
		RxPoint3d ctrl2 = new RxPoint3d(m_CtrlPoints.get(1));

		// Translation from dragging maneuvers below.
		if (movement == SECTIONAL) {
			// dragging upper point
			tmpPnt = new RxPoint3d(ctrl1);
			tmpPnt.m_Z += m_Length;
			RxPoint3d pnt;
			pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl1,
					tmpPnt, newPnt, false);
			if (pnt != null) {
				ctrl2 = new RxPoint3d();
				ctrl2.add(pnt, ctrl1);
			} else
				ctrl2 = tmpPnt;
			m_CtrlPoints.set(1, ctrl2);
			// m_Difference is updated in place so a later body drag keeps the new direction.
			m_Difference.sub(ctrl2, ctrl1);
		} else if (movement == PANORAMIC) {
			// dragging lower point
			tmpPnt = new RxPoint3d(ctrl2);
			tmpPnt.m_Z -= m_Length;
			RxPoint3d pnt;
			pnt = m_Orientation.getRotationMatrix().rotateImplantPoint(ctrl2,
					tmpPnt, newPnt, true);
			if (pnt != null) {
				ctrl1 = new RxPoint3d();
				ctrl1.add(pnt, ctrl2);
			} else
				ctrl1 = tmpPnt;
			m_CtrlPoints.set(0, ctrl1);
			m_Difference.sub(ctrl2, ctrl1);
		}
		// Translation from dragging of implant middle.
		else {
			// newPnt becomes the occlusal point and the apical point follows at m_Difference. For
			// example, newPnt (10,10,5) with difference (0,0,40) gives apical (10,10,45).
			ctrl1 = new RxPoint3d(newPnt);
			ctrl2 = new RxPoint3d(newPnt);
			ctrl2.add(m_Difference);
			m_CtrlPoints.set(0, ctrl1);
			m_CtrlPoints.set(1, ctrl2);
		}

		// Update the implant position
		m_Implant.setOcclusalX(ctrl1.m_X);
		m_Implant.setOcclusalY(ctrl1.m_Y);
		m_Implant.setOcclusalZ(ctrl1.m_Z);
		m_Implant.setApicalX(ctrl2.m_X);
		m_Implant.setApicalY(ctrl2.m_Y);
		m_Implant.setApicalZ(ctrl2.m_Z);

		emptyCache(ALL);
		rotate();
	}

	public void move(RxPoint3d translation) {

		// Both ends shift equally, so m_Difference stays valid without recomputation.
		RxPoint3d ctrl1 = new RxPoint3d(m_CtrlPoints.get(0));
		RxPoint3d ctrl2 = new RxPoint3d(m_CtrlPoints.get(1));
		ctrl1.add(translation);
		ctrl2.add(translation);
		m_CtrlPoints.set(0, ctrl1);
		m_CtrlPoints.set(1, ctrl2);

		// Update the implant position
		m_Implant.setOcclusalX(ctrl1.m_X);
		m_Implant.setOcclusalY(ctrl1.m_Y);
		m_Implant.setOcclusalZ(ctrl1.m_Z);
		m_Implant.setApicalX(ctrl2.m_X);
		m_Implant.setApicalY(ctrl2.m_Y);
		m_Implant.setApicalZ(ctrl2.m_Z);

		emptyCache(ALL);
		rotate();
	}

	/**
	 * clears the projection images
	 */
	public void emptyCache(int target) {
		// Only ALL clears the axial (H2D) cache. AXIAL clears nothing.
		if (target == ALL) {
			m_H2DCache = new Hashtable<Integer, Implant2D>();
			m_P2DCache = new Hashtable<Integer, Implant2D>();
			m_S2DCache = new Hashtable<Integer, Implant2D>();
		} else {
			if (target == SECTIONAL)
				m_S2DCache = new Hashtable<Integer, Implant2D>();
			if (target == PANORAMIC)
				m_P2DCache = new Hashtable<Integer, Implant2D>();
		}
	}

	// ---- Calculation methods------------------------------------------------

	private double distPow2(RxPoint3d p1, RxPoint3d p2) {
		double diff_X = p1.m_X - p2.m_X;
		double diff_Y = p1.m_Y - p2.m_Y;
		double diff_Z = p1.m_Z - p2.m_Z;
		return diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z;
	}

	private double distPow2(double x1, double y1, double z1, double x2,
			double y2, double z2) {
		double diff_X = x1 - x2;
		double diff_Y = y1 - y2;
		double diff_Z = z1 - z2;
		return diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z;
	}

	// ---- Projection methods ------------------------------------------------

	public Implant2D getH2DProjection(int z) {
		Integer key = new Integer(z);
		// A cache hit skips the cylinder outline. When realistic, the realistic step still runs on
		// every call.
		Implant2D implantH2D = null;
		if (m_H2DCache.containsKey(key))
			implantH2D = m_H2DCache.get(key);

		// First check if this is a surface scan. We don't need
		// to do this in 3D again, the Implant2D will use 3D from
		// MPR
		if (isSurfaceScan())
			return implantH2D;

		// Cylinder method is always done first because of the realistic
		// method uses the Implant2D object returned in the code below.
		if (implantH2D == null)
			implantH2D = getH2DCylinderProjection(z);

		if (isRealistic() && !isSurfaceScan())
			implantH2D = getH2DRealisticProjection(z, implantH2D);

		// Null results are not cached, so the next call recomputes them.
		if (implantH2D != null) {
			String manu = m_Implant.getManufacturer();
			if (manu != null && manu.equals("Surface scan")) {
				implantH2D.hideStick();
				String prod = m_Implant.getProductLine();
				if (prod != null && !prod.startsWith("Crown")) {
					implantH2D.freeze(m_FreezeSurfaceScan);
				}
			}
			// The manufacturer and product-line rule matches isSelectable(). The stick is hidden
			// for every "Surface scan" entry.
			m_H2DCache.put(key, implantH2D);
		}
		return implantH2D;
	}

	/*
	 * This method removes potential null references in the point set that
	 * confuses the update method.
	 */
	private Vector<RxPoint2d> optimize(Vector<RxPoint2d> upper,
			Vector<RxPoint2d> lower) {
		// Builds one closed outline: upper points in order, then lower points reversed. For
		// example, upper a,b,c and lower d,e,f give a,b,c,f,e,d.
		Vector<RxPoint2d> tmp1 = new Vector<RxPoint2d>();
		for (int i = 0; i < upper.size(); i++)
			if (upper.get(i) != null) // weed out potential null point
											// references.
				tmp1.add(upper.get(i));
		for (int i = lower.size() - 1; i >= 0; i--)
			if (lower.get(i) != null) // weed out potential null point
											// references.
				tmp1.add(lower.get(i));
		return tmp1;
	}

	public Implant2D getP2DProjection(int index,
			ArrayList<Vec3[]> splinePnts, int rangeMax) {
		Integer key = new Integer(index);
		Implant2D implantP2D = null;
		if (m_P2DCache.containsKey(key))
			implantP2D = m_P2DCache.get(key);

		// First check if this is a surface scan. We don't need
		// to do this in 3D again, the Implant2D will use 3D from
		// MPR
		if (isSurfaceScan())
			return implantP2D;

		// Cylinder method is always done first because of the realistic
		// method uses the Implant2D object returned in the code below.
		if (implantP2D == null)
			implantP2D = getP2DCylinderProjection(key, splinePnts);

		if (isRealistic() && !isSurfaceScan())
			implantP2D = getP2DRealisticProjection(key, splinePnts, rangeMax,
					implantP2D);

		if (implantP2D != null) {
			String manu = m_Implant.getManufacturer();
			if (manu != null && manu.equals("Surface scan")) {
				implantP2D.hideStick();
				String prod = m_Implant.getProductLine();
				if (prod != null && !prod.startsWith("Crown")) {
					implantP2D.freeze(m_FreezeSurfaceScan);
				}
			}
			m_P2DCache.put(key, implantP2D);
		}
		return implantP2D;
	}

	// This calculation assumes that the volume is RAS oriented (x,y
	// along image plane, z along image plane normal).

	private Implant2D getH2DCylinderProjection(int z) {

		Vector<PointProjection> projections = new Vector<PointProjection>();

		PointProjection p1 = new PointProjection(1, 8,
				PointProjection.CIRCLE, 10);
		p1.set(m_RotCtrlPnt1.m_X, m_RotCtrlPnt1.m_Y, m_RotCtrlPnt1.m_Z);
		PointProjection p2 = new PointProjection(1, 8,
				PointProjection.CIRCLE, 10);
		p2.set(m_RotCtrlPnt2.m_X, m_RotCtrlPnt2.m_Y, m_RotCtrlPnt2.m_Z);
		p1.setVisible();
		projections.add(p1);
		p2.setVisible();
		projections.add(p2);

		Implant2D implantH2D = new Implant2D(m_Color, m_Implant.getImplantID(),
				true);
		implantH2D.setDataDimensions(m_XSize, m_YSize, -1);
		implantH2D.setCtrlPoints(projections);

		double x, y;
		Vec3 v1 = new Vec3(m_RotCtrlPnt1.m_X, m_RotCtrlPnt1.m_Y,
				m_RotCtrlPnt1.m_Z);
		Vec3 v2 = new Vec3(m_RotCtrlPnt2.m_X, m_RotCtrlPnt2.m_Y,
				m_RotCtrlPnt2.m_Z);
		Vec3 n1 = new Vec3(v1);
		n1 = n1.sub(v2);
		// Assumes the two rotated control points differ. Otherwise len() is 0 and the normals are
		// not finite.
		n1 = n1.scale(1 / n1.len()); // normal of plane in cylinder containing
										// cpnt1
		Vec3 n2 = new Vec3(v2);
		n2 = n2.sub(v1);
		n2 = n2.scale(1 / n2.len()); // normal of plane in cylinder containing
										// cpnt2
		double t1 = -n1.x * v1.x - n1.y * v1.y - n1.z * v1.z; // shift of plane
																// in cylinder
																// containing
																// cpnt1
		double t2 = -n2.x * v2.x - n2.y * v2.y - n2.z * v2.z; // shift of plane
																// in cylinder
																// containing
																// cpnt2

		// minX, minY, maxX and maxY are the 2D bounds of a rectangle that is
		// guaranteed to contain the outline of the cylinder. Additionally, it
		// provides a good starting point for the search for H2DView points.
		int minX = Math.min((int) m_RotCtrlPnt1.m_X, (int) m_RotCtrlPnt2.m_X)
				- (int) m_DisplayDiam;
		int maxX = Math.max((int) m_RotCtrlPnt1.m_X, (int) m_RotCtrlPnt2.m_X)
				+ (int) m_DisplayDiam;
		int minY = Math.min((int) m_RotCtrlPnt1.m_Y, (int) m_RotCtrlPnt2.m_Y)
				- (int) m_DisplayDiam;
		int maxY = Math.max((int) m_RotCtrlPnt1.m_Y, (int) m_RotCtrlPnt2.m_Y)
				+ (int) m_DisplayDiam;

		// Area of triangle rotCtrlPnt1, rotCtrlPnt2, surfPnt
		double d1 = m_RotCtrlPnt1.distance(m_RotCtrlPnt2);
		double A = 0.25 * m_DisplayDiam * d1;
		// limit equals 0.25*0.999*d1, so the test accepts radius - 0.4995 <= h < radius, a shell
		// about half a voxel thick. For example, with D=10 and d1=40, A=100 and limit=9.99. At
		// h=4.6, A - area = 8 and the point is accepted. At h=4.0, it is 20 and the point is
		// rejected.
		double limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;

		double radius = m_DisplayDiam / 2;
		RxPoint3d surfPnt = new RxPoint3d();
		// Square of the largest distance from one end to any cylinder point, which is the rim of
		// the other end. Farther points are skipped before any sqrt.
		double maxHypo = (d1 * d1) + (radius * radius); // Optimalization:
														// squre values are
														// used.
		Vector<RxPoint2d> upperStrip = new Vector<RxPoint2d>();
		Vector<RxPoint2d> lowerStrip = new Vector<RxPoint2d>();
		Vector<Vector<RxPoint2d>> pntStrips = new Vector<Vector<RxPoint2d>>();

		boolean found = false;
		boolean firstAdded = false;
		int foundCnt = 0;

		// Each 0.2-step column yields at most one point per strip. The upward scan finds the first
		// edge from minY, and the downward scan from maxY finds the opposite edge.
		for (float i = (float) minX; i < maxX; i += 0.2) {
			x = i;
			for (float j = (float) minY; j < maxY; j += 0.2) {

				y = j;
				surfPnt.m_X = x;
				surfPnt.m_Y = y;
				surfPnt.m_Z = z;

				double d2 = distPow2(m_RotCtrlPnt1, surfPnt);
				if (d2 > maxHypo)
					continue;

				double d3 = distPow2(m_RotCtrlPnt2, surfPnt);
				if (d3 > maxHypo)
					continue;
				d2 = Math.sqrt(d2);
				d3 = Math.sqrt(d3);
				double s = 0.5 * (d1 + d2 + d3);
				double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
				A = 0.25 * m_DisplayDiam * d1;
				limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;
				a = A - a; // this is the distance to the center line
				if ((a > 0) && (a <= limit)) {
					found = true;
				} else {
					// A point exactly on a control point counts as outline.
					if (d2 == 0 || d3 == 0)
						found = true;
					else {
						// calculate distance between line between ctrl
						// points and a rectangle at the sides of the
						// cylinder
						if (d3 < radius) {
							double pntInPlane = n2.x * surfPnt.m_X + n2.y
									* surfPnt.m_Y + n2.z * surfPnt.m_Z + t2;
							if (pntInPlane > -0.5 && pntInPlane < 0.5) {
								found = true;
							}
						}
						if (d2 < radius) {
							double pntInPlane = n1.x * surfPnt.m_X + n1.y
									* surfPnt.m_Y + n1.z * surfPnt.m_Z + t1;
							if (pntInPlane > -0.5 && pntInPlane < 0.5) {
								found = true;
							}
						}
					}
				}
				if (found) {
					if (!firstAdded) {
						firstAdded = true;
					}
					upperStrip.add(new RxPoint2d(x, y));
					found = false;
					foundCnt++;
					break;
				}
			}

			for (float j = (float) maxY; j >= minY; j -= 0.2) {
				y = j;
				surfPnt.m_X = x;
				surfPnt.m_Y = y;
				surfPnt.m_Z = z;

				double d2 = distPow2(m_RotCtrlPnt1, surfPnt);
				if (d2 > maxHypo)
					continue;

				double d3 = distPow2(m_RotCtrlPnt2, surfPnt);
				if (d3 > maxHypo)
					continue;
				d2 = Math.sqrt(d2);
				d3 = Math.sqrt(d3);
				double s = 0.5 * (d1 + d2 + d3);
				double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
				a = A - a; // this is the distance to the center line
				if ((a > 0) && (a <= limit)) {
					found = true;
				} else {
					if (d2 == 0 || d3 == 0)
						found = true;
					else {
						// calculate distance between line between ctrl
						// points and a rectangle at the sides of the
						// cylinder
						if (d3 < radius) {
							double pntInPlane = n2.x * surfPnt.m_X + n2.y
									* surfPnt.m_Y + n2.z * surfPnt.m_Z + t2;
							if (pntInPlane > -0.5 && pntInPlane < 0.5) {
								found = true;
							}
						}
						if (d2 < radius) {
							double pntInPlane = n1.x * surfPnt.m_X + n1.y
									* surfPnt.m_Y + n1.z * surfPnt.m_Z + t1;
							if (pntInPlane > -0.5 && pntInPlane < 0.5) {
								found = true;
							}
						}
					}
				}
				if (found) {
					if (!firstAdded) {
						firstAdded = true;
					}
					lowerStrip.add(new RxPoint2d(x, y));
					found = false;
					foundCnt++;
					break;
				}
			}

			// A column that does not give both edges ends the current piece, which is closed by
			// optimize. Disjoint outline pieces therefore become separate strips.
			if (foundCnt != 2) {
				if (firstAdded) {
					pntStrips.add(optimize(upperStrip, lowerStrip));
					firstAdded = false;
					upperStrip = new Vector<RxPoint2d>();
					lowerStrip = new Vector<RxPoint2d>();
				}
			}
			foundCnt = 0;
		}
		if (firstAdded) {
			pntStrips.add(optimize(upperStrip, lowerStrip));
		}
		int g = 0;
		for (Vector<RxPoint2d> strip : pntStrips) {
			implantH2D.addPoints(strip);
			g++;
		}
		// Null when no slice point hit the cylinder, for example when z lies outside the implant.
		if (!implantH2D.hasPoints()) {
			implantH2D = null;
		}
		return implantH2D;
	}

	public Implant2D getH2DRealisticProjection(int z, Implant2D implantH2D) {

		try {
			if (implantH2D == null) {
				implantH2D = new Implant2D(m_Color, m_Implant.getImplantID(),
						true);
				implantH2D.setDataDimensions(m_XSize, m_YSize, -1);
			}
			Vector<PointProjection> projections = new Vector<PointProjection>();

			PointProjection p1 = new PointProjection(1, 8,
					PointProjection.CIRCLE, 10);
			p1.set(m_RotCtrlPnt1.m_X, m_RotCtrlPnt1.m_Y, m_RotCtrlPnt1.m_Z);
			PointProjection p2 = new PointProjection(1, 8,
					PointProjection.CIRCLE, 10);
			p2.set(m_RotCtrlPnt2.m_X, m_RotCtrlPnt2.m_Y, m_RotCtrlPnt2.m_Z);
			p1.setVisible();
			projections.add(p1);
			p2.setVisible();
			projections.add(p2);
			implantH2D.setCtrlPoints(projections);

			// Check for existence of voxel data file for implant
			// being drawn.
			try {
				// Any failure while loading voxel data returns the object with only control points
				// and any cylinder outline.
				updateVoxelFile(null);
			} catch (Exception ex) {
				return implantH2D;
			}

			// implantTfx takes a point in Implant coordinate system and transforms it into world coordinate system
			int maxZ = m_Orientation.getSize(CubeOrientation.DIR_Z);

			// Z is flipped, with the apical point as top. For example, maxZ=400 and z=100 give
			// 299.
			RxPoint3d top = new RxPoint3d(m_RotCtrlPnt2); top.m_Z = maxZ - top.m_Z - 1;
			RxPoint3d bottom = new RxPoint3d(m_RotCtrlPnt1); bottom.m_Z = maxZ - bottom.m_Z - 1;
			Matrix4d implantTfx = m_Orientation.getImplantInWorldTfx(top, bottom);

			Matrix4d axialTfx = m_Orientation.getPlaneInWorldTfx(CubeOrientation.DIR_Z, z);

			// --------------------------------------
			// The following transform brings is into the voxel grid aligned with world coord
			Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			// The voxelizing offsets are converted to voxel units.
			voxelOffset.m03 = m_VoxReader.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxReader.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxReader.getVoxelizingOffsetZ() / m_PixelSize;

			Matrix4d IbInIv = new Matrix4d(voxelOffset); IbInIv.invert();
			Matrix4d WInIb = new Matrix4d(implantTfx); WInIb.invert();
			// The rightmost matrix applies first: axial plane to world, world to implant, implant
			// to the implant's voxel grid.
			Matrix4d AInIv = new Matrix4d(); AInIv.mul(IbInIv, WInIb);
			AInIv.mul(AInIv, axialTfx); 	// where axial transf represent the 'world of render' window

			// implant volume data resolution scalar
			float voxelizingScale = (float)(m_PixelSize*(1.0/m_VoxReader.getVoxelingScale())*m_VoxReader.getVoxelizingRes());  // needed to convert from "Implant space" to "World of Render space"
			double impVoxScaleToWorldScale = 1 / voxelizingScale;

			// find what box (=subset of implant volume) to iterate over
			double[] minB = new double[3];
			double[] maxB = new double[3];
													// bounding box in terms of original implant volume
			calculateBoundingBox(impVoxScaleToWorldScale, AInIv, minB, maxB); // distance in world space units

			implantH2D.setRealisticParameters(m_VoxReader, minB, maxB, null,
					null, null, AInIv, voxelizingScale, AXIAL);
		} catch (Exception e) {
			// Errors are printed and the possibly partly configured object is still returned.
			e.printStackTrace(System.out);
		}

		return implantH2D;
	}

	private Implant2D getS2DCylinderProjection(Vec3 corner, Vec3 unitWidth,
			int width) {

		Implant2D implantS2D = new Implant2D(m_Color, m_Implant.getImplantID(),
				true);
		implantS2D.setDataDimensions(width, m_ZSize, -1);

		double x, y;
		double t1, t2;
		double maxHypo;
		double A, d1, limit;
		double s, a;
		double d2, d3;

		Vec3 v1 = new Vec3(m_RotCtrlPnt1.m_X, m_RotCtrlPnt1.m_Y,
				m_RotCtrlPnt1.m_Z);
		Vec3 v2 = new Vec3(m_RotCtrlPnt2.m_X, m_RotCtrlPnt2.m_Y,
				m_RotCtrlPnt2.m_Z);
		Vec3 n1 = new Vec3(v1);
		n1 = n1.sub(v2);
		n1 = n1.scale(1 / n1.len()); // normal of plane in cylinder containing
										// cpnt1
		Vec3 n2 = new Vec3(v2);
		n2 = n2.sub(v1);
		n2 = n2.scale(1 / n2.len()); // normal of plane in cylinder containing
										// cpnt2
		t1 = -n1.x * v1.x - n1.y * v1.y - n1.z * v1.z; // shift of plane in
														// cylinder containing
														// cpnt1
		t2 = -n2.x * v2.x - n2.y * v2.y - n2.z * v2.z; // shift of plane in
														// cylinder containing
														// cpnt2

		// minX -> minZ are the 3D bounds of a rectangle that is
		// guaranteed to contain the outline of the cylinder. Additionally, it
		// provides a good starting point for the search for H2DView points.
		int minX = Math.min((int) m_RotCtrlPnt1.m_X, (int) m_RotCtrlPnt2.m_X)
				- (int) m_DisplayDiam;
		int maxX = Math.max((int) m_RotCtrlPnt1.m_X, (int) m_RotCtrlPnt2.m_X)
				+ (int) m_DisplayDiam;
		int minY = Math.min((int) m_RotCtrlPnt1.m_Y, (int) m_RotCtrlPnt2.m_Y)
				- (int) m_DisplayDiam;
		int maxY = Math.max((int) m_RotCtrlPnt1.m_Y, (int) m_RotCtrlPnt2.m_Y)
				+ (int) m_DisplayDiam;
		int minZ = Math.min((int) m_RotCtrlPnt1.m_Z, (int) m_RotCtrlPnt2.m_Z)
				- (int) m_DisplayDiam;
		int maxZ = Math.max((int) m_RotCtrlPnt1.m_Z, (int) m_RotCtrlPnt2.m_Z)
				+ (int) m_DisplayDiam;

		// Area of triangle rotCtrlPnt1, rotCtrlPnt2, surfPnt
		d1 = m_RotCtrlPnt1.distance(m_RotCtrlPnt2);
		A = 0.25 * m_DisplayDiam * d1;
		limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;

		double radius = m_DisplayDiam / 2;
		// The section line starts at corner and advances 0.2*unitWidth per step. i is the
		// horizontal section coordinate and j is Z.
		x = corner.x;
		y = corner.y;
		RxPoint3d surfPnt = new RxPoint3d();
		maxHypo = (d1 * d1) + (radius * radius); // Optimalization: squre values
													// are used.
		boolean found = false;
		boolean firstAdded = false;
		int foundCnt = 0;
		Vector<RxPoint2d> upperStrip = new Vector<RxPoint2d>();
		Vector<RxPoint2d> lowerStrip = new Vector<RxPoint2d>();
		Vector<Vector<RxPoint2d>> pntStrips = new Vector<Vector<RxPoint2d>>();

		Vec3 scaledUW = new Vec3(unitWidth);
		scaledUW = scaledUW.scale(0.2);
		for (float i = 0; i < width; i += 0.2) {
			if (minX <= x && maxX >= x) {
				if (minY <= y && maxY >= y) {
					surfPnt.m_X = x;
					surfPnt.m_Y = y;
					for (float j = minZ; j < maxZ; j += 0.2) {

						surfPnt.m_Z = j;

						d2 = distPow2(m_RotCtrlPnt1, surfPnt);
						if (d2 > maxHypo)
							continue;

						d3 = distPow2(m_RotCtrlPnt2, surfPnt);
						if (d3 > maxHypo)
							continue;
						d2 = Math.sqrt(d2);
						d3 = Math.sqrt(d3);
						s = 0.5 * (d1 + d2 + d3);
						a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));

						a = A - a; // this is the distance to the center
									// line
						if ((a > 0) && (a <= limit)) {
							found = true;
						} else {
							if (d2 == 0 || d3 == 0)
								found = true;
							else {
								// calculate distance between line between
								// ctrl points and a rectangle at the sides
								// of the cylinder
								if (d3 < radius) {
									double pntInPlane = n2.x * surfPnt.m_X
											+ n2.y * surfPnt.m_Y + n2.z
											* surfPnt.m_Z + t2;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
								if (d2 < radius) {
									double pntInPlane = n1.x * surfPnt.m_X
											+ n1.y * surfPnt.m_Y + n1.z
											* surfPnt.m_Z + t1;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
							}
						}
						if (found) {
							if (!firstAdded) {
								firstAdded = true;
							}
							upperStrip.add(new RxPoint2d(i, j));
							found = false;
							foundCnt++;
							break;
						}
					}

					for (float j = maxZ; j >= minZ; j -= 0.2) {

						surfPnt.m_Z = j;

						d2 = distPow2(m_RotCtrlPnt1, surfPnt);
						if (d2 > maxHypo)
							continue;

						d3 = distPow2(m_RotCtrlPnt2, surfPnt);
						if (d3 > maxHypo)
							continue;
						d2 = Math.sqrt(d2);
						d3 = Math.sqrt(d3);
						s = 0.5 * (d1 + d2 + d3);
						a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
						A = 0.25 * m_DisplayDiam * d1;
						limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;

						a = A - a; // this is the distance to the center
									// line
						if ((a > 0) && (a <= limit)) {
							found = true;
						} else {
							if (d2 == 0 || d3 == 0)
								found = true;
							else {
								// calculate distance between line between
								// ctrl points and a rectangle at the sides
								// of the cylinder

								if (d3 < radius) {
									double pntInPlane = n2.x * surfPnt.m_X
											+ n2.y * surfPnt.m_Y + n2.z
											* surfPnt.m_Z + t2;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
								if (d2 < radius) {
									double pntInPlane = n1.x * surfPnt.m_X
											+ n1.y * surfPnt.m_Y + n1.z
											* surfPnt.m_Z + t1;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
							}
						}
						if (found) {
							if (!firstAdded) {
								firstAdded = true;
							}
							lowerStrip.add(new RxPoint2d(i, j));
							found = false;
							foundCnt++;
							break;
						}
					}
				}
			}
			// x and y advance on every step, including steps outside the bounds, so i stays
			// aligned with the position on the section line.
			x += scaledUW.x;
			y += scaledUW.y;
			if (foundCnt != 2) {
				if (firstAdded) {
					pntStrips.add(optimize(upperStrip, lowerStrip));
					firstAdded = false;
					upperStrip = new Vector<RxPoint2d>();
					lowerStrip = new Vector<RxPoint2d>();
				}
			}
			foundCnt = 0;
		}
		if (firstAdded) {
			pntStrips.add(optimize(upperStrip, lowerStrip));
		}
		int g = 0;
		for (Vector<RxPoint2d> strip : pntStrips) {
			// PointProjections not used by S2D
			implantS2D.addPoints(strip);
			g++;
		}
		if (!implantS2D.hasPoints()) {
			implantS2D = null;
		}
		return implantS2D;
	}

	public Implant2D
		getS2DRealisticProjection(Vec3 corner, Vec3 unitWidth,
								  Vec3 unitHeight, int rangeMax, int width,
								  Implant2D implantS2D) {

		// Unlike the axial version, a failed voxel load falls to the outer catch.
		if (isSurfaceScan())
			return null;

		try {
			if (implantS2D == null) {
				implantS2D = new Implant2D(m_Color, m_Implant.getImplantID(),
						true);
				implantS2D.setDataDimensions(width, m_ZSize, -1);
			}

			// Check for existence of voxel data file for implant
			// being drawn.
			updateVoxelFile(null);

			// implantTfx takes a point in Implant coordinate system and transforms it into world coordinate system
			RxPoint3d top = new RxPoint3d(m_RotCtrlPnt2); top.m_Z = rangeMax - top.m_Z - 1;
			RxPoint3d bottom = new RxPoint3d(m_RotCtrlPnt1); bottom.m_Z = rangeMax - bottom.m_Z - 1;
			Matrix4d implantTfx = m_Orientation.getImplantInWorldTfx(top, bottom);
			Matrix4d crossSecTfx = m_Orientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);

			// --------------------------------------
			// The following transform brings is into the voxel grid aligned with world coord
			Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			voxelOffset.m03 = m_VoxReader.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxReader.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxReader.getVoxelizingOffsetZ() / m_PixelSize;

			Matrix4d IbInIv = new Matrix4d(voxelOffset); IbInIv.invert();
			Matrix4d WInIb = new Matrix4d(implantTfx); WInIb.invert();
			Matrix4d CInIv = new Matrix4d(); CInIv.mul(IbInIv, WInIb);
			CInIv.mul(CInIv, crossSecTfx); 	// where crossSecTfx represent the 'world of render' window

			// implant volume data resolution scalar
			float voxelizingScale = (float)(m_PixelSize*(1.0/m_VoxReader.getVoxelingScale())*m_VoxReader.getVoxelizingRes());  // needed to convert from "Implant space" to "World of Render space"
			double impVoxScaleToWorldScale = 1 / voxelizingScale;

			// find what box (=subset of implant volume) to iterate over
			double[] minB = new double[3];
			double[] maxB = new double[3];

			// bounding box in terms of original implant volume
			calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB); // distance in world space units

			implantS2D.setRealisticParameters(m_VoxReader, minB, maxB, null,
					null, null, CInIv, voxelizingScale, SECTIONAL);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return implantS2D;
	}

	private Implant2D getP2DCylinderProjection(
		Integer key, ArrayList<Vec3[]> splinePnts) {

		if (isSurfaceScan())
			return null;

		Implant2D implantP2D = new Implant2D(m_Color, m_Implant.getImplantID(),
				true);
		implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);

		double x, y;
		double t1, t2;
		double maxHypo;
		double A, d1, limit;
		double s, a;
		double d2, d3;
		double radius;

		int minX = Math.min((int) m_RotCtrlPnt1.m_X, (int) m_RotCtrlPnt2.m_X)
				- (int) m_DisplayDiam;
		int maxX = Math.max((int) m_RotCtrlPnt1.m_X, (int) m_RotCtrlPnt2.m_X)
				+ (int) m_DisplayDiam;
		int minY = Math.min((int) m_RotCtrlPnt1.m_Y, (int) m_RotCtrlPnt2.m_Y)
				- (int) m_DisplayDiam;
		int maxY = Math.max((int) m_RotCtrlPnt1.m_Y, (int) m_RotCtrlPnt2.m_Y)
				+ (int) m_DisplayDiam;
		int minZ = Math.min((int) m_RotCtrlPnt1.m_Z, (int) m_RotCtrlPnt2.m_Z)
				- (int) m_DisplayDiam;
		int maxZ = Math.max((int) m_RotCtrlPnt1.m_Z, (int) m_RotCtrlPnt2.m_Z)
				+ (int) m_DisplayDiam;

		// Area of triangle rotCtrlPnt1, rotCtrlPnt2, surfPnt
		d1 = m_RotCtrlPnt1.distance(m_RotCtrlPnt2);
		A = 0.25 * m_DisplayDiam * d1;
		limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;

		radius = m_DisplayDiam / 2;

		// To determine the ranges of the outer for loop.
		float panX;
		RxPoint2d c1 = new RxPoint2d(m_RotCtrlPnt1.m_X, m_RotCtrlPnt1.m_Y);
		RxPoint2d c2 = new RxPoint2d(m_RotCtrlPnt2.m_X, m_RotCtrlPnt2.m_Y);

		Vec3 v1 = new Vec3(m_RotCtrlPnt1.m_X, m_RotCtrlPnt1.m_Y,
				m_RotCtrlPnt1.m_Z);
		Vec3 v2 = new Vec3(m_RotCtrlPnt2.m_X, m_RotCtrlPnt2.m_Y,
				m_RotCtrlPnt2.m_Z);
		Vec3 ctrl = v1.sub(v2);
		Vec3 n1 = new Vec3(ctrl);
		n1 = n1.scale(1 / n1.len());
		Vec3 n2 = new Vec3(v2);
		n2 = n2.sub(v1); 
		n2 = n2.scale(1 / n2.len());
		t1 = -n1.x * v1.x - n1.y * v1.y - n1.z * v1.z; 
		t2 = -n2.x * v2.x - n2.y * v2.y - n2.z * v2.z; 

		// splinePnts must be non-empty. Entry [0] of each element is the spline point in the axial
		// plane.
		Vec3 panPnt = splinePnts.get(0)[0];
		RxPoint2d p1 = new RxPoint2d(panPnt.x, panPnt.y);
		panPnt = splinePnts.get(splinePnts.size() - 1)[0];
		RxPoint2d p2 = new RxPoint2d(panPnt.x, panPnt.y);

		// Nearest distance of the first position vector
		int p1Dist = Math.min((int) (c1.distance(p1)), (int) (c2.distance(p1)))
				- (int) m_DisplayDiam;
		// Nearest distance of the last position vector
		int p2Dist = Math.min((int) (c1.distance(p2)), (int) (c2.distance(p2)))
				- (int) m_DisplayDiam;

		int start;
		int stop;
		float panXStart;
		if (p1Dist < 0) {
			start = 0;
			panXStart = 0f;
		} else {
			start = p1Dist;
			panX = p1Dist - 1;
		}
		// The stop point is found the same way from the last spline point. A negative value scans
		// to the end.
		if (p2Dist < 0) {
			stop = splinePnts.size();
		} else {
			stop = splinePnts.size() - p2Dist;
		}

		RxPoint3d surfPnt = new RxPoint3d();
		maxHypo = (d1 * d1) + (radius * radius);

		boolean found = false;
		boolean firstAdded = false;
		int foundCnt = 0;

		Vector<RxPoint2d> upperStrip = new Vector<RxPoint2d>();
		Vector<RxPoint2d> lowerStrip = new Vector<RxPoint2d>();
		Vector<Vector<RxPoint2d>> pntStrips = new Vector<Vector<RxPoint2d>>();

		// Stops one before stop because each step also reads entry i+1.
		for (float i = start; i < stop - 1; i++) {
			Vec3[] pntVec = splinePnts.get((int) i);
			panPnt = pntVec[0];
			pntVec = splinePnts.get((int) (i + 1));
			Vec3 unitW = pntVec[0];
			unitW = unitW.sub(panPnt);
			unitW = unitW.scale(1 / unitW.len());
			panX = i;
			x = panPnt.x;
			y = panPnt.y;
			if (minX <= x && maxX >= x) {
				if (minY <= y && maxY >= y) {
					// The Z step is 0.25 here, compared with 0.2 in the other outlines.
					for (float j = minZ; j < maxZ; j += 0.25) {
						surfPnt.m_X = x;
						surfPnt.m_Y = y;
						surfPnt.m_Z = j;

						d2 = distPow2(m_RotCtrlPnt1, surfPnt);
						if (d2 > maxHypo)
							continue;

						d3 = distPow2(m_RotCtrlPnt2, surfPnt);
						if (d3 > maxHypo)
							continue;
						d2 = Math.sqrt(d2);
						d3 = Math.sqrt(d3);
						s = 0.5 * (d1 + d2 + d3);
						a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));

						A = 0.25 * m_DisplayDiam * d1;
						limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;

						double adiff = A - a; // this is the distance to the
												// center line
						if ((adiff > 0) && (adiff <= limit)) {
							found = true;
						} else {
							if (d2 == 0 || d3 == 0)
								found = true;
							else {
								// calculate distance between line between
								// ctrl points and a rectangle at the sides
								// of the cylinder

								if (d3 < radius) {
									double pntInPlane = n2.x * surfPnt.m_X
											+ n2.y * surfPnt.m_Y + n2.z
											* surfPnt.m_Z + t2;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
								if (d2 < radius) {
									double pntInPlane = n1.x * surfPnt.m_X
											+ n1.y * surfPnt.m_Y + n1.z
											* surfPnt.m_Z + t1;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
							}
						}
						if (found) {
							if (!firstAdded)
								firstAdded = true;

							upperStrip.add(new RxPoint2d(panX, j));
							found = false;
							foundCnt++;
							break;
						}
					}

					for (float j = maxZ; j >= minZ; j -= 0.25) {

						surfPnt.m_X = x;
						surfPnt.m_Y = y;
						surfPnt.m_Z = j;

						d2 = distPow2(m_RotCtrlPnt1, surfPnt);
						if (d2 > maxHypo)
							continue;

						d3 = distPow2(m_RotCtrlPnt2, surfPnt);
						if (d3 > maxHypo)
							continue;
						d2 = Math.sqrt(d2);
						d3 = Math.sqrt(d3);
						s = 0.5 * (d1 + d2 + d3);
						a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));

						A = 0.25 * m_DisplayDiam * d1;
						limit = A - 0.25 * (m_DisplayDiam - 0.999) * d1;

						double adiff = A - a; // this is the distance to the
												// center line
						if ((adiff > 0) && (adiff <= limit)) {
							found = true;
						} else {
							if (d2 == 0 || d3 == 0)
								found = true;
							else {
								// calculate distance between line between
								// ctrl points and a rectangle at the sides
								// of the cylinder

								if (d3 <= radius) {
									double pntInPlane = n2.x * surfPnt.m_X
											+ n2.y * surfPnt.m_Y + n2.z
											* surfPnt.m_Z + t2;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
								if (d2 <= radius) {
									double pntInPlane = n1.x * surfPnt.m_X
											+ n1.y * surfPnt.m_Y + n1.z
											* surfPnt.m_Z + t1;
									if (pntInPlane > -0.5 && pntInPlane < 0.5) {
										found = true;
									}
								}
							}
						}
						if (found) {
							if (!firstAdded)
								firstAdded = true;

							lowerStrip.add(new RxPoint2d(panX, j));
							found = false;
							foundCnt++;
							break;
						}
					}

					// Columns whose spline point lies outside the XY bounds skip this check, so
					// they do not end the current strip.
					if (foundCnt != 2) {
						if (firstAdded) {
							pntStrips.add(optimize(upperStrip, lowerStrip));

							firstAdded = false;
							upperStrip = new Vector<RxPoint2d>();
							lowerStrip = new Vector<RxPoint2d>();
						}
					}
					foundCnt = 0;
				}
			}
		}
		if (firstAdded) {
			pntStrips.add(optimize(upperStrip, lowerStrip));
		}
		for (Vector<RxPoint2d> strip : pntStrips) {
			implantP2D.addPoints(strip);
			// PointProjections not used by P2D
		}
		if (!implantP2D.hasPoints()) {
			implantP2D = null;
		}
		return implantP2D;
	}

	/*
	 * This method calculates the phantom projection in panoramic view.
	 */
	private Implant2D getP2DRealisticProjection(Integer key,
			ArrayList<Vec3[]> splinePnts, int rangeMax, Implant2D implantP2D) {

		try {
			if (implantP2D == null) {
				implantP2D = new Implant2D(m_Color, m_Implant.getImplantID(),
						true);
				implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
			}
			updateVoxelFile(null);

			// implantTfx takes a point in Implant coordinate system and transforms it into world coordinate system
			RxPoint3d top = new RxPoint3d(m_RotCtrlPnt2); top.m_Z = rangeMax - top.m_Z - 1;
			RxPoint3d bottom = new RxPoint3d(m_RotCtrlPnt1); bottom.m_Z = rangeMax - bottom.m_Z - 1;
			Matrix4d implantTfx = m_Orientation.getImplantInWorldTfx(top, bottom);

			// --------------------------------------
			// The following transform brings is into the voxel grid aligned with world coord

			Matrix4d voxelOffset = new Matrix4d();
			voxelOffset.setIdentity();
			voxelOffset.m03 = m_VoxReader.getVoxelizingOffsetX() / m_PixelSize;
			voxelOffset.m13 = m_VoxReader.getVoxelizingOffsetY() / m_PixelSize;
			voxelOffset.m23 = m_VoxReader.getVoxelizingOffsetZ() / m_PixelSize;

			Matrix4d IbInIv = new Matrix4d(voxelOffset);
			IbInIv.invert();
			Matrix4d WInIb = new Matrix4d(implantTfx);
			WInIb.invert();

			// This is inv(offset)*inv(implantTfx), with no panoramic plane. Its inverse maps the
			// implant voxel grid into world space.
			Matrix4d WorldInIv = new Matrix4d();
			WorldInIv.mul(IbInIv, WInIb);  // WInIb: transform from "world" to "implant" space
										   // WorldInIv: transform from world to "vox grid" space

			Matrix4d IvInWorld = new Matrix4d(WorldInIv); IvInWorld.invert();
			Transform3D implantInWorldTfx = new Transform3D();
			implantInWorldTfx.set(IvInWorld);

			// implant volume data resolution scalar
			double voxelizingScale = (m_PixelSize * (1.0 / m_VoxReader.getVoxelingScale())
					* m_VoxReader.getVoxelizingRes()); // needed to convert from "Implant space" to "World of Render space"
			double impVoxScaleToWorldScale = 1.0 / voxelizingScale;

			// find the bounding box encolsing implant in terms of original volume
			double[] minB = new double[3];
			double[] maxB = new double[3];
			calculatePanoramicBoundingBox(impVoxScaleToWorldScale, IvInWorld, minB, maxB);

			// find the implant limits relative to a spline position
			double[] minY = new double[3];
			double[] maxY = new double[3];
			// Limits are taken at spline index 1. splinePnts needs at least two entries, and each
			// entry needs at least three vectors.
			int vertebraIndex = 1;
			getImplantLimitsForSplinePosition(splinePnts.get(vertebraIndex),
					IvInWorld, impVoxScaleToWorldScale, rangeMax, minY, maxY);

			// pass the forward transform scaled by the voxelizing scale
			WorldInIv.mul(voxelizingScale);
			implantP2D.setRealisticParameters(m_VoxReader, minB, maxB, minY,
					maxY, splinePnts, WorldInIv, voxelizingScale, PANORAMIC);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return implantP2D;
	}

	/*
	 * This method calculates the phantom projection in cross section view.
	 */
	public Implant2D getS2DProjection(int index, Vec3 corner, Vec3 unitWidth,
			Vec3 unitHeight, int rangeMax, int width) {

		if (isSurfaceScan())
			return null;

		boolean storeItem = true;
		// Index -1 bypasses the cache for both reading and writing. The surface-scan stick and
		// freeze settings are also skipped.
		if (index == -1)
			storeItem = false;

		Integer key = new Integer(index);
		Implant2D implantS2D = null;
		if (storeItem && m_S2DCache.containsKey(key))
			implantS2D = m_S2DCache.get(key);

		// Cylinder method is always done first because of the realistic
		// method uses the Implant2D object returned in the code below.
		if (implantS2D == null)
			implantS2D = getS2DCylinderProjection(corner, unitWidth, width);

		if (isRealistic() && !isSurfaceScan())
			implantS2D = getS2DRealisticProjection(corner, unitWidth, unitHeight,
					rangeMax, width, implantS2D);

		if (storeItem && (implantS2D != null)) {
			String manu = m_Implant.getManufacturer();
			if (manu != null && manu.equals("Surface scan")) {
				implantS2D.hideStick();
				String prod = m_Implant.getProductLine();
				if (prod != null && !prod.startsWith("Crown")) {
					implantS2D.freeze(m_FreezeSurfaceScan);
				}
			}
			m_S2DCache.put(key, implantS2D);
		}

		return implantS2D;
	}

	public void updateVoxelFile(byte[] voxBytes) {

		int libId = m_Implant.getImplantLibID();

		// Check for existence of voxel data file for implant
		// being drawn.
		if (m_ImplantVoxelData == null || (m_CurrentLibId != libId)) {

			String stlFile = m_Implant.getSourceFile();
			// Without a reader or controller nothing loads and m_CurrentLibId stays unchanged, so
			// the next call tries again.
			if (m_VoxReader != null && m_PlanController != null) {
				if (voxBytes == null) {
					m_ImplantVoxelData = m_VoxReader.load3DData(m_PlanController
							.getVoxBytes(stlFile));
					m_CurrentLibId = libId;
				} else {
					m_ImplantVoxelData = m_VoxReader.load3DData(voxBytes);
					m_CurrentLibId = libId;
				}
			}
		}
	}

	// ---- Get/Set implementation---------------------------------------------

	public Color getColor() {
		return m_Color;
	}

	public void setColor(Color newColor) {
		// Cached projections are recoloured in place rather than discarded.
		if (m_Color.equals(newColor)) {
			return;
		}
		m_Color = newColor;
		// color every point in 2Dprojections with the new color
		Enumeration e = m_H2DCache.elements();
		while (e.hasMoreElements()) {
			Implant2D item = (Implant2D) e.nextElement();
			item.setColor(newColor);
		}
		Enumeration e1 = m_P2DCache.elements();
		while (e1.hasMoreElements()) {
			Implant2D item = (Implant2D) e1.nextElement();
			item.setColor(newColor);
		}
		Enumeration e2 = m_S2DCache.elements();
		while (e2.hasMoreElements()) {
			Implant2D item = (Implant2D) e2.nextElement();
			item.setColor(newColor);
		}
	}

	public void setId(int id) {
		m_Implant.setImplantID(id);
	}

	public boolean setName(String name) {
		// Returns true only when the name changed. The current name must be non-null; the first
		// two constructors set "".
		if (!m_Implant.getName().equals(name)) {
			m_Implant.setName(name);
			return true;
		} else {
			return false;
		}
	}

	public String getName() {
		return m_Implant.getName();
	}

	public int getId() {
		return m_Implant.getImplantID();
	}

	public int getLibraryId() {
		return m_Implant.getImplantLibID();
	}

	public String getSourceFile() {
		return m_Implant.getSourceFile();
	}

	/**
	 * Occurs when a model from the library is matched to an existing implant.
	 * The model is applied.
	 */
	public void match(CImplantLib libModel) {
		m_Implant.setManufacturer(libModel.getManufacturer());
		m_Implant.setProductLine(libModel.getProductLine());
		m_Implant.setModel(libModel.getModel());
		m_Implant.setImplantLength(libModel.getLength());
		m_Implant.setCollarLength(libModel.getCollarLength());
		m_Implant.setOcclusalDiam(libModel.getOcclusalDiameter());
		m_Implant.setApicalDiam(libModel.getApicalDiameter());
		m_Implant.setDisplayDiam(libModel.getDisplayDiameter());
		m_Implant.setColor(libModel.getColor().getRGB());
		m_Implant.setImplantLibID(libModel.getLibId());
		m_Implant.setSourceFile(libModel.getSourceFile());

		m_Length = libModel.getLength() / m_PixelSize;
		m_DisplayDiam = libModel.getDisplayDiameter() / m_PixelSize;
		m_Color = libModel.getColor();

		// The occlusal point is kept and the apical point is rebuilt at the new length along the
		// current direction.
		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length);
		rotate();
		emptyCache(ALL);

	}

	/**
	 * After processing the implant dialog, this method is invoked to update the
	 * implant with the new values.
	 */
	public void update(Implant implant) {
		m_Implant.setManufacturer(implant.getManufacturer());
		m_Implant.setProductLine(implant.getProductLine());
		m_Implant.setModel(implant.getModel());
		m_Implant.setName(implant.getName());
		m_Implant.setImplantLength(implant.getImplantLength());
		m_Implant.setCollarLength(implant.getCollarLength());
		m_Implant.setOcclusalDiam(implant.getOcclusalDiam());
		m_Implant.setApicalDiam(implant.getApicalDiam());
		m_Implant.setDisplayDiam(implant.getDisplayDiam());
		m_Implant.setColor(implant.getColor());
		m_Implant.setSourceFile(implant.getSourceFile());
		m_Implant.setImplantLibID(implant.getImplantLibID());

		m_Length = implant.getImplantLength() / m_PixelSize;
		m_DisplayDiam = implant.getDisplayDiam() / m_PixelSize;
		m_Color = new Color(implant.getColor());

		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length);
		rotate();
		emptyCache(ALL);
	}

	public boolean isMatched() {
		// An implant counts as matched when any manufacturer is set.
		if (m_Implant.getManufacturer() != null) {
			return true;
		}
		return false;
	}

	public boolean isRealistic() {
		// Any non-null source file selects the voxel-based (realistic) projections.
		if (m_Implant.getSourceFile() != null) {
			return true;
		}
		return false;
	}

	public String getModel() {
		return m_Implant.getModel();
	}

	public String getProductLine() {
		return m_Implant.getProductLine();
	}

	public String getManufacturer() {
		return m_Implant.getManufacturer();
	}

	public double getOcclusalDiameter_mm() {
		return m_Implant.getOcclusalDiam();
	}

	public double getApicalDiameter_mm() {
		return m_Implant.getApicalDiam();
	}

	public double getDisplayDiameter_mm() {
		double diam = m_Implant.getDisplayDiam();
		// Falls back to the occlusal diameter when the display diameter is exactly 0, as the
		// constructors do.
		if (diam == 0)
			diam = m_Implant.getOcclusalDiam();
		return diam;
	}

	public double getlength_mm() {
		return m_Implant.getImplantLength();
	}

	public double getCollarLength_mm() {
		return m_Implant.getCollarLength();
	}

	public String getSTLPath() {
		return m_Implant.getSourceFile();
	}

	/**
	 * Returns the deep copy of the point set.
	 * 
	 * @param points
	 * @return
	 */
	public LinkedList<RxPoint3d> copy(LinkedList<RxPoint3d> points) {
		LinkedList<RxPoint3d> cpoints = new LinkedList<RxPoint3d>();
		Iterator<RxPoint3d> iter = points.iterator();
		while (iter.hasNext()) {
			RxPoint3d p = iter.next();
			cpoints.add(new RxPoint3d(p.m_X, p.m_Y, p.m_Z));
		}
		return cpoints;
	}

	public Implant getImplant() {
		return m_Implant;
	}

	public Implant getOldImplant() {
		return m_OldImplant;
	}

	// Ib is the implant based voxel grid and Iv is the "vox grid" aligned with world coordinates
	private void getImplantLimitsForSplinePosition(Vec3[] position,
			Matrix4d IvInWorld, double impVoxScaleToWorldScale, int rangeMax,
			double[] min, double[] max) {

		// Define the X axis direction
		Vec3 xVec = position[1];
		xVec = xVec.sub(position[0]);
		xVec = xVec.scale(1 / xVec.len());
		xVec.z = -xVec.z;

		// Define the Y axis direction (rough estimate)
		Vec3 yVec = position[2];
		yVec = yVec.sub(position[0]);
		yVec = yVec.scale(1 / yVec.len());
		yVec.z = -yVec.z;

		// Create the Z axis as the cross product of the X and Y axes.
		Vec3 zVec = Vec3.crossProduct(xVec, yVec);

		// Frame of the spline position; inverted to map into it
		Matrix4d firstPntMatrix = new Matrix4d();
		firstPntMatrix.setIdentity();
		firstPntMatrix.m00 = xVec.x;
		firstPntMatrix.m10 = xVec.y;
		firstPntMatrix.m20 = xVec.z;
		firstPntMatrix.m01 = yVec.x;
		firstPntMatrix.m11 = yVec.y;
		firstPntMatrix.m21 = yVec.z;
		firstPntMatrix.m02 = zVec.x;
		firstPntMatrix.m12 = zVec.y;
		firstPntMatrix.m22 = zVec.z;
		firstPntMatrix.m03 = position[0].x;
		firstPntMatrix.m13 = position[0].y;
		// The Z flip matches the one applied to the implant end points.
		firstPntMatrix.m23 = rangeMax - position[0].z - 1;
		firstPntMatrix.invert();

		// The result maps the implant voxel grid into this spline position's frame, so the box is
		// measured relative to it.
		firstPntMatrix.mul(firstPntMatrix, IvInWorld);
		calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix,
				min, max);
	}

	// The calculated bounding box is in terms of original implant volume
	private void calculatePanoramicBoundingBox(double voxScaleToWorldScale,
			Matrix4d OvInReference, double[] minB, double[] maxB) {

		Transform3D implantInReferenceTfx = new Transform3D();
		implantInReferenceTfx.set(OvInReference);

		int voxSizeX = m_VoxReader.getSizeX();
		int voxSizeY = m_VoxReader.getSizeY();
		int voxSizeZ = m_VoxReader.getSizeZ();

		// The eight corners of the implant voxel block, scaled to world units, are transformed and
		// then reduced to min and max.
		Point3d bb000 = new Point3d(0, 0, 0);
		Point3d bb001 = new Point3d(0, 0, voxSizeZ * voxScaleToWorldScale);
		Point3d bb010 = new Point3d(0, voxSizeY * voxScaleToWorldScale, 0);
		Point3d bb011 = new Point3d(0, voxSizeY * voxScaleToWorldScale, voxSizeZ
				* voxScaleToWorldScale);
		Point3d bb100 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, 0);
		Point3d bb101 = new Point3d(voxSizeX * voxScaleToWorldScale, 0,
				voxSizeZ * voxScaleToWorldScale);
		Point3d bb110 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY
				* voxScaleToWorldScale, 0);
		Point3d bb111 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY
				* voxScaleToWorldScale, voxSizeZ * voxScaleToWorldScale);

		Point3d[] points = { bb000, bb001, bb010, bb011, bb100, bb101, bb110,
				bb111 };

		for (int i = 0; i < points.length; i++)
			implantInReferenceTfx.transform(points[i]);

		for (int i = 0; i < 3; i++) {
			minB[i] = 9999999.0;
			maxB[i] = -9999999.0;
		}

		for (int i = 0; i < points.length; i++) {
			if (points[i].x < minB[0])
				minB[0] = points[i].x;
			if (points[i].y < minB[1])
				minB[1] = points[i].y;
			if (points[i].z < minB[2])
				minB[2] = points[i].z;
			if (points[i].x > maxB[0])
				maxB[0] = points[i].x;
			if (points[i].y > maxB[1])
				maxB[1] = points[i].y;
			if (points[i].z > maxB[2])
				maxB[2] = points[i].z;
		}
	}

	// The calculated bounding box is in terms of original implant volume
	private void calculateBoundingBox(double impVoxScaleToWorldScale,
			Matrix4d AInIv, double[] minB, double[] maxB) {

		// AInIv maps 'point in world of render space' into IMPLANT VOLUME SPACE.
		// this matrix maps implant space into 'world of render space' so we invert it
		Matrix4d IvInA = new Matrix4d(AInIv);
		// The inverse maps implant voxel space into the render plane, where the box is measured.
		IvInA.invert();

		Transform3D implantInAxialTfx = new Transform3D();
		implantInAxialTfx.set(IvInA);

		int impVoxSizeX = m_VoxReader.getSizeX(); // implant voxel
		int impVoxSizeY = m_VoxReader.getSizeY(); // volume data
		int impVoxSizeZ = m_VoxReader.getSizeZ();

		Point3d bb000 = new Point3d(0, 0, 0);
		Point3d bb001 = new Point3d(0, 0, impVoxSizeZ * impVoxScaleToWorldScale);
		Point3d bb010 = new Point3d(0, impVoxSizeY * impVoxScaleToWorldScale, 0);
		Point3d bb011 = new Point3d(0, impVoxSizeY * impVoxScaleToWorldScale,
				impVoxSizeZ * impVoxScaleToWorldScale);
		Point3d bb100 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, 0, 0);
		Point3d bb101 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, 0,
				impVoxSizeZ * impVoxScaleToWorldScale);
		Point3d bb110 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale,
				impVoxSizeY * impVoxScaleToWorldScale, 0);
		Point3d bb111 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale,
				impVoxSizeY * impVoxScaleToWorldScale, impVoxSizeZ
						* impVoxScaleToWorldScale);

		Point3d[] points = { bb000, bb001, bb010, bb011, bb100, bb101, bb110,
				bb111 };

		for (int i = 0; i < points.length; i++)
			implantInAxialTfx.transform(points[i]);

		for (int i = 0; i < 3; i++) {
			minB[i] = 9999999.0;
			maxB[i] = -9999999.0;
		}

		for (int i = 0; i < points.length; i++) {
			if (points[i].x < minB[0])
				minB[0] = points[i].x;
			if (points[i].y < minB[1])
				minB[1] = points[i].y;
			if (points[i].z < minB[2])
				minB[2] = points[i].z;
			if (points[i].x > maxB[0])
				maxB[0] = points[i].x;
			if (points[i].y > maxB[1])
				maxB[1] = points[i].y;
			if (points[i].z > maxB[2])
				maxB[2] = points[i].z;
		}
	}
}
