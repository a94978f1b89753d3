/*
 * Holds a three-dimensional curve defined by control points inside a voxel volume and projects it
 * onto two-dimensional Spline2D overlays for horizontal slices, panoramic columns and sectional
 * cuts. Control points are added, moved or replaced. Then calculateCoordinates fits a Catmull-Rom
 * curve through them, derives copies passed through the cube orientation's unrotatePnts, and
 * empties every projection cache. The cached projection getters read m_RotatedCtrlPoints, which
 * stays null until calculateCoordinates has run once. setDataDimensions should come before add,
 * because the limits start at zero.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.panoramic.tools.RxVector3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import romexis_lib_imaging.spline.SplineFactory;
import romexis_lib_imaging.tools.PointProjection;

public class SplineModel {
	/**
	 * Targets for emptyCache, each clearing its own cache and those below it: ALL clears
	 * horizontal, panoramic and sectional, PANORAMIC clears panoramic and sectional, and SECTIONAL
	 * clears only sectional.
	 */
	public static final int ALL = 0;
	public static final int PANORAMIC = 1;
	public static final int SECTIONAL = 2;
	/**
	 * Divides the diameter to give a stroke width in pixels; for example, diameter 2.0 with pixel
	 * size 0.25 gives an 8-pixel stroke.
	 */
	private double m_PixelSize;
	private BasicStroke m_Stroke;
	private Color m_Color;
	private int m_Id;
	private String m_Name;
	/**
	 * Inclusive volume bounds read by pointInLimits; while all three are 0, add rejects every
	 * point with any nonzero coordinate.
	 */
	private int m_XSize = 0;
	private int m_YSize = 0;
	private int m_ZSize = 0;
	private boolean m_LimitCheck = false;
	private float m_Diameter;
	private CubeOrientation m_Orientation;

	/**
	 * Dense curve samples from calculateCoordinates; the rotated array is either unrotatePnts of
	 * it or an array clone that shares the same point objects.
	 */
	private RxPoint3d[] m_Coordinates;
	private RxPoint3d[] m_RotatedCoordinates;
	/**
	 * The rotated list is null until calculateCoordinates runs, so the cached projection getters
	 * need that call first.
	 */
	private LinkedList<RxPoint3d> m_CtrlPoints = null;
	private LinkedList<RxPoint3d> m_RotatedCtrlPoints = null;
	/**
	 * Keyed by slice z, panoramic index and sectional index; emptyCache swaps in new tables, so
	 * Spline2D objects already returned are left as they are.
	 */
	private Hashtable<Integer, Spline2D> m_H2DCache = new Hashtable<Integer, Spline2D>();
	private Hashtable<Integer, Spline2D> m_P2DCache = new Hashtable<Integer, Spline2D>();
	private Hashtable<Integer, Spline2D> m_S2DCache = new Hashtable<Integer, Spline2D>();

	/**
	 * The stroke width is the diameter converted to pixels; the name starts empty and the
	 * orientation starts null.
	 */
	public SplineModel(int id, float diameter, Color color, double pixel_size, boolean limitCheck) {
		m_CtrlPoints = new LinkedList<RxPoint3d>();
		m_PixelSize = pixel_size;
		m_Diameter = diameter;
		m_LimitCheck = limitCheck;
		m_Stroke = new BasicStroke((float) (diameter / pixel_size), BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = color;
		m_Id = id;
		m_Name = "";
	}

	/**
	 * Takes the stroke width directly in pixels, but a later setDiameter replaces it with diameter
	 * divided by pixel size.
	 */
	public SplineModel(int id, float diameter, Color color, double pixel_size, boolean limitCheck, float stroke) {
		m_CtrlPoints = new LinkedList<RxPoint3d>();
		m_PixelSize = pixel_size;
		m_Diameter = diameter;
		m_LimitCheck = limitCheck;
		m_Stroke = new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		m_Color = color;
		m_Id = id;
		m_Name = "";
	}

	/**
	 * May stay null: calculateCoordinates and cubeTurned then fall back to plain copies, but
	 * getUnrotatedCtrlPoints and getRendRotatedCtrlPoints dereference it.
	 */
	public void setOrientation(CubeOrientation orientation) {
		m_Orientation = orientation;
	}

	/**
	 * Nothing is recomputed here, so projections already cached keep the old sizes until a cache
	 * is emptied.
	 */
	public void setDataDimensions(int xSize, int ySize, int zSize) {
		m_XSize = xSize;
		m_YSize = ySize;
		m_ZSize = zSize;
	}

	// returns positions of spline control points
	public double[] ctrlPntsToArray() {
		// Flattens the points to x,y,z triples in list order, the layout passed to
		// createCatmullRom; two points give six values, and an empty list gives an empty array.
		double[] nerveCtrlPnts = new double[3 * m_CtrlPoints.size()];
		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			RxPoint3d point = m_CtrlPoints.get(i);
			nerveCtrlPnts[i * 3] = point.m_X;
			nerveCtrlPnts[i * 3 + 1] = point.m_Y;
			nerveCtrlPnts[i * 3 + 2] = point.m_Z;
		}
		return nerveCtrlPnts;
	}

	/**
	 * Returns the live list, so a caller's edits change the model without recomputing coordinates
	 * or emptying caches.
	 */
	public LinkedList<RxPoint3d> getCtrlPoints() {
		return m_CtrlPoints;
	}

	public LinkedList<RxPoint3d> getRotatedCtrlPoints() {
		return m_RotatedCtrlPoints;
	}

	/**
	 * Builds a new list on each call from the current control points; it needs a non-null
	 * orientation.
	 */
	public LinkedList<RxPoint3d> getUnrotatedCtrlPoints() {
		return m_Orientation.getRotationMatrix().unrotatePnts(m_CtrlPoints);
	}

	public LinkedList<RxPoint3d> getRendRotatedCtrlPoints() {
		return m_Orientation.getRotationMatrix().rendRotatePoints(m_CtrlPoints);
	}

	// movement 1 moves a single control point, movement 0 shifts the whole spline
	public void move(RxPoint3d point, int index, int movement) {
		// Writes into the existing point object at the index, so other holders of that object see
		// the move; an index out of range throws from LinkedList.get.
		if (movement == 1) {
			m_CtrlPoints.get(index).m_X = point.m_X;
			m_CtrlPoints.get(index).m_Y = point.m_Y;
			m_CtrlPoints.get(index).m_Z = point.m_Z;
			calculateCoordinates();
		}
		else if (movement == 0) {
			// With index -1, point is a delta subtracted from every point. Otherwise the delta is
			// the indexed point minus the target, so the indexed point lands on the target:
			// control (5,5,5) and target (7,5,5) give diff (-2,0,0), which adds 2 to every x.
			double diffX = point.m_X;
			double diffY = point.m_Y;
			double diffZ = point.m_Z;
			if (index != -1) {
				diffX = m_CtrlPoints.get(index).m_X - point.m_X;
				diffY = m_CtrlPoints.get(index).m_Y - point.m_Y;
				diffZ = m_CtrlPoints.get(index).m_Z - point.m_Z;
			}

			for (int i = 0; i < m_CtrlPoints.size(); i++) {
				m_CtrlPoints.get(i).m_X -= diffX;
				m_CtrlPoints.get(i).m_Y -= diffY;
				m_CtrlPoints.get(i).m_Z -= diffZ;
			}
			calculateCoordinates();
		}

	}

	/**
	 * Unlike move with movement 0, this adds the offset, so (1,0,0) shifts every point one step
	 * toward +x.
	 */
	public void move(RxPoint3d point) {
		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			m_CtrlPoints.get(i).m_X += point.m_X;
			m_CtrlPoints.get(i).m_Y += point.m_Y;
			m_CtrlPoints.get(i).m_Z += point.m_Z;
		}
		calculateCoordinates();
	}

	/**
	 * Both ends are inclusive, so x equal to m_XSize passes; the check runs whether or not
	 * m_LimitCheck is set.
	 */
	private boolean pointInLimits(RxPoint3d point) {
		boolean inLimits = true;

		if (point.m_X < 0 || point.m_X > m_XSize)
			inLimits = false;
		if (point.m_Y < 0 || point.m_Y > m_YSize)
			inLimits = false;
		if (point.m_Z < 0 || point.m_Z > m_ZSize)
			inLimits = false;

		return inLimits;
	}

	// true if a valid point was added to the model
	public boolean add(RxPoint3d point) {
		// Duplicates are judged by RxPoint3d equality through contains; coordinates are not
		// recomputed, so call calculateCoordinates afterwards.
		if (!pointInLimits(point))
			return false;
		if (!m_CtrlPoints.contains(point)) {
			m_CtrlPoints.add(point);
			return true;
		}
		return false;
	}

	public int getCtrlPointCnt() {
		return m_CtrlPoints.size();
	}

	// attention this function will calculate the coordinates of the spline!
	public void calculateCoordinates() {
		// Passes 30 as the sampling argument and drops exactly repeated samples with
		// Vector.contains, which costs quadratic time in the sample count.
		if (m_CtrlPoints.size() > 1) {
			double[] nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), 30);
			Vector<RxPoint3d> vec = new Vector<RxPoint3d>();
			int cnt = 0;
			for (int i = 0; i < nervePoints.length; i += 3) {
				double x = nervePoints[i];
				double y = nervePoints[i + 1];
				double z = nervePoints[i + 2];
				RxPoint3d pnt = new RxPoint3d(x, y, z);
				if (!vec.contains(pnt)) {
					vec.add(pnt);
					cnt++;
				}
			}
			m_Coordinates = new RxPoint3d[vec.size()];
			vec.toArray(m_Coordinates);
		} else {
			// A single point becomes a one-sample curve; an empty list makes get(0) throw
			// IndexOutOfBoundsException.
			m_Coordinates = new RxPoint3d[1];
			RxPoint3d ctrl = m_CtrlPoints.get(0);
			m_Coordinates[0] = new RxPoint3d(ctrl);
		}
		// Without an orientation or rotation the copies are unrotated; copy gives separate point
		// objects so later moves do not alter the rotated list.
		if (m_Orientation != null && m_Orientation.rotationSet()) {
			m_RotatedCoordinates = m_Orientation.getRotationMatrix().unrotatePnts(m_Coordinates);
			m_RotatedCtrlPoints = m_Orientation.getRotationMatrix().unrotatePnts(m_CtrlPoints);
		}
		else {
			m_RotatedCoordinates = m_Coordinates.clone();
			m_RotatedCtrlPoints = copy(m_CtrlPoints);
		}

		// Every projection is derived from the coordinates, so all three caches become stale here.
		emptyCache(SplineModel.ALL);
	}

	// when just the cube orientation changes, we fetch a copy of the
	// coordinates to be unrotated
	public void cubeTurned() {
		// Does nothing before the first calculateCoordinates, and it does not empty the caches, so
		// cached projections keep the previous orientation until emptyCache is called.
		if (m_Coordinates != null) {
			if (m_Orientation != null && m_Orientation.rotationSet()) {
				m_RotatedCoordinates = m_Orientation.getRotationMatrix().unrotatePnts(m_Coordinates);
				m_RotatedCtrlPoints = m_Orientation.getRotationMatrix().unrotatePnts(m_CtrlPoints);
			}
			else {
				m_RotatedCoordinates = m_Coordinates.clone();
				m_RotatedCtrlPoints = copy(m_CtrlPoints);
			}
		}
	}

	/**
	 * Resamples without touching m_Coordinates, using twice the longest gap between consecutive
	 * control points, truncated: gaps 3.2 and 7.6 give 15. One point gives 0, and an empty list
	 * makes getFirst throw.
	 */
	public RxPoint3d[] getSplineAsPoints(boolean rotated) {
		RxPoint3d prevPnt = m_CtrlPoints.getFirst(), pnt;

		double maxDist = 0;
		double dist = 0.0;
		for (int i = 1; i < m_CtrlPoints.size(); i++) {
			pnt = m_CtrlPoints.get(i);
			dist = prevPnt.distance(pnt);
			if (dist > maxDist) maxDist = dist;
			prevPnt = pnt;
		}
		double[] nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), (int) (2 * maxDist));
		Vector<RxPoint3d> vec = new Vector<RxPoint3d>();
		int cnt = 0;
		for (int i = 0; i < nervePoints.length; i += 3) {
			double x = nervePoints[i];
			double y = nervePoints[i + 1];
			double z = nervePoints[i + 2];
			RxPoint3d pnt2 = new RxPoint3d(x, y, z);
			if (!vec.contains(pnt2)) {
				vec.add(pnt2);
				cnt++;
			}
		}
		RxPoint3d[] coordinates = new RxPoint3d[vec.size()];
		vec.toArray(coordinates);

		if (rotated && m_Orientation != null && m_Orientation.rotationSet()) {
			coordinates = m_Orientation.getRotationMatrix().unrotatePnts(coordinates);
		}

		return coordinates;

	}

	// empties the spline caches selected by the target
	public void emptyCache(int target) {
		// Any other target value leaves all caches untouched.
		if (target == SplineModel.ALL) {
			m_H2DCache = new Hashtable<Integer, Spline2D>();
			m_P2DCache = new Hashtable<Integer, Spline2D>();
			m_S2DCache = new Hashtable<Integer, Spline2D>();
		}
		else if (target == SplineModel.PANORAMIC) {
			m_P2DCache = new Hashtable<Integer, Spline2D>();
			m_S2DCache = new Hashtable<Integer, Spline2D>();
		}
		else if (target == SplineModel.SECTIONAL) {
			m_S2DCache = new Hashtable<Integer, Spline2D>();
		}
	}

	/**
	 * Cached per z. Control points become circle markers tagged with their list index, and curve
	 * samples within maxDistance of z are added with truncated x,y. For example, diameter 3 gives
	 * 1.5, so z=10 takes samples with z strictly between 8.5 and 11.5.
	 */
	public Spline2D getH2DProjection(int z) {
		Integer key = new Integer(z);
		Spline2D nerveH2D;
		if (m_H2DCache.containsKey(key)) {
			nerveH2D = m_H2DCache.get(key);
		}
		else {
			Vector<PointProjection> projections = new Vector<PointProjection>();
			for (int i = 0; i < m_RotatedCtrlPoints.size(); i++) {
				RxPoint3d ctrlPnt = m_RotatedCtrlPoints.get(i);
				PointProjection projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
				projection.set(ctrlPnt.m_X, ctrlPnt.m_Y, ctrlPnt.m_Z);
				projection.setVisible();
				projections.add(projection);
			}
			nerveH2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveH2D.setDataDimensions(m_XSize, m_YSize, -1);
			nerveH2D.setCtrlPoints(projections);
			if (m_RotatedCtrlPoints.size() > 1) {
				boolean snapped = true;
				// Half the diameter, raised to at least 1 so that a thin curve still meets some
				// slice.
				double maxDistance = m_Diameter / 2.0f;
				if (maxDistance < 1.0) {
					maxDistance = 1.0;
				}
				int prevIndex = 0;
				for (int i = 0; i < m_RotatedCoordinates.length; i++) {
					RxPoint3d pnt = m_RotatedCoordinates[i];
					if (Math.abs(pnt.m_Z - z) < maxDistance) {
						nerveH2D.addPoint((int) pnt.m_X, (int) pnt.m_Y);
						snapped = false;
						prevIndex = i;
					}
					else if (!snapped && prevIndex > 0 && (i - prevIndex) > 6) {
						nerveH2D.addPoint(null);
						snapped = true;
					}
				}
			}
			m_H2DCache.put(key, nerveH2D);
		}
		return nerveH2D;
	}

	/**
	 * An uncached variant: it unrotates m_Coordinates about corner with the given axes and keeps
	 * samples inside a width-by-height window centered on corner, shifted so the window's minimum
	 * corner is the origin.
	 */
	public Spline2D getH2DProjection(Vec3 corner, Vec3 rotX, Vec3 rotY, Vec3 rotZ, int width, int height, int slice) {
		Spline2D nerveH2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
		nerveH2D.setDataDimensions(m_XSize, m_YSize, -1);
		if (m_CtrlPoints.size() > 1) {
			RotationMatrix rotMatrix = new RotationMatrix(new RxVector3d(corner.x, corner.y, corner.z));
			rotMatrix.setRotation(rotX, rotY, rotZ, new RxVector3d(corner.x, corner.y, corner.z));
			RxPoint3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);
			// For example, corner.x 100 and width 50 give minX (int)75.5 = 75 and maxX (int)125.5
			// = 125.
			int minX = (int) (corner.x - 0.5 * width + 0.5);
			int maxX = (int) (corner.x + 0.5 * width + 0.5);
			int minY = (int) (corner.y - 0.5 * height + 0.5);
			int maxY = (int) (corner.y + 0.5 * height + 0.5);
			// The slice is an offset from the corner's truncated z.
			int z = (int) corner.z + slice;
			boolean snapped = true;
			double maxDistance = m_Diameter / 2.0f;
			if (maxDistance < 1.0) {
				maxDistance = 1.0;
			}
			int prevIndex = 0;
			int x, y;
			for (int i = 0; i < rotatedCoords.length; i++) {
				RxPoint3d pnt = rotatedCoords[i];
				x = (int) pnt.m_X;
				y = (int) pnt.m_Y;
				if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
					if (Math.abs(pnt.m_Z - z) < maxDistance) {
						nerveH2D.addPoint(x - minX, y - minY);
						snapped = false;
						prevIndex = i;
					}
					else if (!snapped && prevIndex > 0 && (i - prevIndex) > 6) {
						// its possible that a spline has more than one cluster
						nerveH2D.addPoint(null);
						snapped = true;
					}
				}
			}
		}
		return nerveH2D;
	}

	/**
	 * The cache key is only the index, so a cached result is returned whatever splineVec and
	 * panThickness are, until emptyCache(PANORAMIC) or emptyCache(ALL).
	 */
	public Spline2D getP2DProjection(int index, ArrayList<Vec3[]> splineVec, int panThickness) {
		int i = 0;
		Integer key = new Integer(index);
		Spline2D nerveP2D;
		double minDistance = 1;
		double diamDistance = m_Diameter / 2.0f;
		// Half of thickness plus diameter, raised to at least half the diameter and then to at
		// least 1; thickness 10 and diameter 2 give 6.
		double maxDistance = (panThickness + m_Diameter) / 2.0f;
		if (diamDistance > maxDistance) {
			maxDistance = diamDistance;
		}
		if (minDistance > maxDistance) {
			maxDistance = minDistance;
		}

		if (m_P2DCache.containsKey(key)) {
			nerveP2D = m_P2DCache.get(key);
		}
		else {
			nerveP2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			// The horizontal axis is the column index into splineVec, and the vertical axis is
			// volume z.
			nerveP2D.setDataDimensions(splineVec.size(), m_ZSize, -1);

			if (m_RotatedCtrlPoints.size() > 1) {
				Vec3[] coords = new Vec3[m_RotatedCoordinates.length];
				for (i = 0; i < m_RotatedCoordinates.length; i++) {
					coords[i] = new Vec3(m_RotatedCoordinates[i].m_X, m_RotatedCoordinates[i].m_Y, 0);
				}
				Vec3 pnt;
				Vec3 corner = new Vec3();
				Vec3 diffPnt;
				Vec3[] pntVec;
				Vec3 uw = new Vec3();
				int prevIndex = 0;
				boolean snapped = true;
				for (int j = 0; j < coords.length; j++) {
					pnt = coords[j];
					// Each sample's xy is tested against the columns in order. The first column
					// within 1 of its base point, or within maxDistance and nearly along its
					// direction with an absolute cosine over 0.995, takes the sample at that
					// column index.
					for (i = 0; i < splineVec.size(); i++) {
						pntVec = splineVec.get(i);
						corner = pntVec[0];
						diffPnt = pnt.sub(corner);
						double dist = diffPnt.len();
						if (dist < maxDistance) {
							if (dist < minDistance) {
								nerveP2D.addPoint(i, (float) m_RotatedCoordinates[j].m_Z);
								prevIndex = j;
								snapped = false;
								break;
							}
							uw = pntVec[1];
							uw = uw.sub(corner);
							uw = uw.scale(1.0 / uw.len());
							diffPnt = diffPnt.scale(1.0 / dist);
							double dot = diffPnt.dot(uw);
							if (dot > 0.995 || dot < -0.995) {
								nerveP2D.addPoint(i, (float) m_RotatedCoordinates[j].m_Z);
								prevIndex = j;
								snapped = false;
								break;
							}
						}
						else if (!snapped && prevIndex > 0 && (j - prevIndex) > 6) {
							nerveP2D.addPoint(null);
							snapped = true;
						}
					}
				}
			}
			m_P2DCache.put(key, nerveP2D);
		}

		return nerveP2D;
	}

	// returns the 2d projection of a spline for a given sectional
	public Spline2D getS2DProjection(int index, Vec3 corner, Vec3 unitWidth, int width) {
		boolean storeItem = true;
		if (index == -1) storeItem = false;
		Integer key = new Integer(index);
		Spline2D nerveS2D = null;
		if (storeItem && m_S2DCache.containsKey(key)) {
			nerveS2D = m_S2DCache.get(key);
		}
		if (nerveS2D == null) {
			nerveS2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			nerveS2D.setDataDimensions(width, m_ZSize, -1);

			if (m_RotatedCtrlPoints.size() > 1) {
				double x1 = corner.x;
				double y1 = corner.y;
				Vec3 corner2 = corner.add(unitWidth.scale(width));
				double x2 = corner2.x;
				double y2 = corner2.y;

				double dx21 = x2 - x1;
				double dy21 = y2 - y1;

				RxPoint3d pnt3 = m_RotatedCoordinates[0];
				RxPoint3d pnt4;
				int prevIndex = 0;
				double dx43, dy43, denom, nom1, nom2, dx13, dy13, ua, ub, x, y, dx, dy;
				for (int j = 1; j < m_RotatedCoordinates.length; j++) {
					pnt4 = m_RotatedCoordinates[j];
					dx43 = pnt4.m_X - pnt3.m_X;
					dy43 = pnt4.m_Y - pnt3.m_Y;

					// A two-dimensional cross product of the segment and section directions;
					// truncating to int treats any magnitude under 1 as parallel, so 0.8 takes
					// this branch.
					denom = dy43 * dx21 - dx43 * dy21;
					if (((int) denom) == 0) {
						// parallel or collinear
						dx13 = x1 - pnt3.m_X;
						dy13 = y1 - pnt3.m_Y;
						nom1 = dx43 * dy13 - dy43 * dx13;
						nom2 = dx21 * dy13 - dy21 * dx13;
						// The segment counts as collinear when both cross products are under 0.5,
						// and its position is the distance from the section start to the segment
						// start.
						if (Math.abs(nom1) < 0.5 && Math.abs(nom2) < 0.5) {
							// collinear
							x = Math.sqrt(dx13 * dx13 + dy13 * dy13);
							nerveS2D.addPoint((float) x, (float) pnt4.m_Z);
							nerveS2D.addPoint((float) x, (float) pnt4.m_Z);
							prevIndex = j;
						}
						else if (j - prevIndex > 10) {
							nerveS2D.addPoint(null);
						}
					}
					else {
						dx13 = x1 - pnt3.m_X;
						dy13 = y1 - pnt3.m_Y;
						nom1 = dx43 * dy13 - dy43 * dx13;
						// ua is the parameter along the section line and ub the parameter along
						// the segment, and both must lie within [0,1]. The distance then equals ua
						// times the section length; with length 40, ua 0.25 gives 10.
						ua = nom1 / denom;
						if (ua >= 0 && ua <= 1) {
							// compute intersection line 2
							nom2 = dx21 * dy13 - dy21 * dx13;
							ub = nom2 / denom;
							if (ub >= 0 && ub <= 1) {
								// intersection found
								x = x1 + ua * (x2 - x1);
								y = y1 + ua * (y2 - y1);
								dx = x1 - x;
								dy = y1 - y;
								x = Math.sqrt(dx * dx + dy * dy);
								nerveS2D.addPoint((float) x, (float) pnt4.m_Z);
								nerveS2D.addPoint((float) x, (float) pnt4.m_Z);
								prevIndex = j;
							}
							else if (j - prevIndex > 10) {
								nerveS2D.addPoint(null);
							}
						}
						else if (j - prevIndex > 10) {
							nerveS2D.addPoint(null);
						}
					}
					pnt3 = pnt4;
				}
			}
			if (storeItem) {
				m_S2DCache.put(key, nerveS2D);
			}
		}
		return nerveS2D;
	}

	/**
	 * An uncached variant: the line starts half a width back along unitW and height/8 below
	 * corner, samples outside that z band are skipped, and z is reported relative to the band
	 * bottom.
	 */
	public Spline2D getS2DProjection(Vec3 corner, Vec3 rotX, Vec3 rotY, Vec3 rotZ, Vec3 unitW, int width, int height) {
		Spline2D nerve2D = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
		nerve2D.setDataDimensions(width, m_ZSize, -1);
		if (m_CtrlPoints.size() > 1) {

			RotationMatrix rotMatrix = new RotationMatrix(new RxVector3d(corner.x, corner.y, corner.z));
			rotMatrix.setRotation(rotX, rotY, rotZ, new RxVector3d(corner.x, corner.y, corner.z));
			RxPoint3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

			Vec3 unitH = new Vec3(0, 0, 1);
			Vec3 scorner = corner.add(unitW.scale(-0.5 * width));
			scorner = scorner.add(unitH.scale(height * -0.125));
			double x1 = scorner.x;
			double y1 = scorner.y;
			Vec3 corner2 = scorner.add(unitW.scale(width));
			double x2 = corner2.x;
			double y2 = corner2.y;

			double dx21 = x2 - x1;
			double dy21 = y2 - y1;

			RxPoint3d pnt3 = rotatedCoords[0];
			RxPoint3d pnt4;
			int prevIndex = 0;
			double dx43, dy43, denom, nom1, nom2, dx13, dy13, ua, ub, x, y, dx, dy;
			float z;
			for (int j = 1; j < rotatedCoords.length; j++) {
				pnt4 = rotatedCoords[j];
				z = (float) pnt4.m_Z;
				// Skipping bypasses pnt3 = pnt4, so the next segment starts from the last sample
				// inside the band.
				if (z < scorner.z) { continue; }
				if (z > scorner.z + height) { continue; }
				dx43 = pnt4.m_X - pnt3.m_X;
				dy43 = pnt4.m_Y - pnt3.m_Y;

				denom = dy43 * dx21 - dx43 * dy21;
				if (((int) denom) == 0) {
					// parallel or collinear
					dx13 = x1 - pnt3.m_X;
					dy13 = y1 - pnt3.m_Y;
					nom1 = dx43 * dy13 - dy43 * dx13;
					nom2 = dx21 * dy13 - dy21 * dx13;
					if (Math.abs(nom1) < 0.5 && Math.abs(nom2) < 0.5) {
						// collinear
						x = Math.sqrt(dx13 * dx13 + dy13 * dy13);
						nerve2D.addPoint((float) x, (float) (pnt4.m_Z - scorner.z));
						nerve2D.addPoint((float) x, (float) (pnt4.m_Z - scorner.z));
						prevIndex = j;
					}
					else if (j - prevIndex > 10) {
						nerve2D.addPoint(null);
					}
				}
				else {
					dx13 = x1 - pnt3.m_X;
					dy13 = y1 - pnt3.m_Y;
					nom1 = dx43 * dy13 - dy43 * dx13;
					ua = nom1 / denom;
					if (ua >= 0 && ua <= 1) {
						// compute intersection line 2
						nom2 = dx21 * dy13 - dy21 * dx13;
						ub = nom2 / denom;
						if (ub >= 0 && ub <= 1) {
							// intersection found
							x = x1 + ua * (x2 - x1);
							y = y1 + ua * (y2 - y1);
							dx = x1 - x;
							dy = y1 - y;
							x = Math.sqrt(dx * dx + dy * dy);
							nerve2D.addPoint((float) x, (float) (pnt4.m_Z - scorner.z));
							nerve2D.addPoint((float) x, (float) (pnt4.m_Z - scorner.z));
							prevIndex = j;
						}
						else if (j - prevIndex > 10) {
							nerve2D.addPoint(null);
						}
					}
					else if (j - prevIndex > 10) {
						nerve2D.addPoint(null);
					}
				}
				pnt3 = pnt4;
			}
		}
		return nerve2D;
	}

	public int getId() {
		return m_Id;
	}

	public Color getColor() {
		return m_Color;
	}

	/**
	 * Keeps the caller's list itself, so later outside edits change the model; an empty list
	 * throws in calculateCoordinates.
	 */
	public void setCtrlPoints(LinkedList<RxPoint3d> ctrls) {
		m_CtrlPoints = ctrls;
		calculateCoordinates();
	}

	/**
	 * Recolors cached projections in place instead of emptying the caches, since their geometry
	 * does not depend on color.
	 */
	public void setColor(Color newColor) {
		if (m_Color.equals(newColor)) { return; }
		m_Color = newColor;
		Spline2D item;
		Enumeration e = m_H2DCache.elements();
		while (e.hasMoreElements()) {
			item = (Spline2D) e.nextElement();
			item.setColor(newColor);
		}
		e = m_P2DCache.elements();
		while (e.hasMoreElements()) {
			item = (Spline2D) e.nextElement();
			item.setColor(newColor);
		}
		e = m_S2DCache.elements();
		while (e.hasMoreElements()) {
			item = (Spline2D) e.nextElement();
			item.setColor(newColor);
		}
	}

	/**
	 * Cached projections get the new stroke, but their geometry, filtered with the old
	 * half-diameter tolerance, is not rebuilt.
	 */
	public void setDiameter(float diameter) {
		if (m_Diameter == diameter) { return; }
		m_Diameter = diameter;
		m_Stroke = new BasicStroke((float) (diameter / m_PixelSize), BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		Spline2D item;
		Enumeration e = m_H2DCache.elements();
		while (e.hasMoreElements()) {
			item = (Spline2D) e.nextElement();
			item.setStroke(m_Stroke);
		}
		e = m_P2DCache.elements();
		while (e.hasMoreElements()) {
			item = (Spline2D) e.nextElement();
			item.setStroke(m_Stroke);
		}
		e = m_S2DCache.elements();
		while (e.hasMoreElements()) {
			item = (Spline2D) e.nextElement();
			item.setStroke(m_Stroke);
		}
	}
	
	public float getDiameter() {
		return m_Diameter;
	}

	/**
	 * Returns true only when the name actually changes.
	 */
	public boolean setName(String name) {
		if (!m_Name.equals(name)) {
			m_Name = name;
			return true;
		}
		return false;
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * Builds new point objects, so the result shares none with the input list.
	 */
	public LinkedList<RxPoint3d> copy(LinkedList<RxPoint3d> points) {
		LinkedList<RxPoint3d> cpoints = new LinkedList<RxPoint3d>();
		for (RxPoint3d p : points) {
			cpoints.add(new RxPoint3d(p.m_X, p.m_Y, p.m_Z));
		}
		return cpoints;
	}

	// returns true if the points in the models are the same
	public boolean pointsEquals(SplineModel model) {
		boolean theSame = true;
		if (getCtrlPointCnt() != model.getCtrlPointCnt()) {
			theSame = false;
		}
		if (theSame) {
			double[] ctrl1 = ctrlPntsToArray();
			double[] ctrl2 = model.ctrlPntsToArray();
			for (int i = 0; i < ctrl1.length; i++) {
				if (ctrl1[i] != ctrl2[i]) {
					theSame = false;
					break;
				}
			}
		}
		return theSame;
	}

}
