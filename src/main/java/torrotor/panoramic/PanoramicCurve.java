package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import torrotor.ui.Vec3;

import romexis_lib_imaging.spline.SplineFactory;
import romexis_lib_imaging.tools.RxPoint2d;

/**
 * Class hold the spline of a certain panoramic curve (manipulate for desired
 * thickness, closed contour)
 */
public class PanoramicCurve {
	/**
	 * Storage of vec3 splines, index 0 buccal spline, index middle original
	 * spline index m_SplineCnt lingual spline
	 */
	protected ArrayList[] m_SplineStorage;
	/**
	 * Middle spline for calculating spline distance
	 */
	protected ArrayList<Vec3[]> m_MiddleSpline;
	/**
	 * Storage of current panoramic curve ctrl points, like the splines size of
	 * array corresponds with m_SplineCnt
	 */
	protected LinkedList[] m_CtrlPntStorage;
	/**
	 * Middle spline ctrl points for calculating spline distance
	 */
	protected LinkedList<Point> m_MiddleCtrlPnts;
	/**
	 * Contour point storage of the panoramic curve
	 */
	private Hashtable<Integer, RxPoint2d[]> m_ContourCache = new Hashtable<Integer, RxPoint2d[]>();
	private double[] m_MiddleCatmulls;
	private int pointsPerVoxel;
	private int m_DepthSteps = 0;
	private int catmullDivision = 400;
	/**
	 * Amount of splines for manipulation
	 */
	protected int m_SplineCnt = 100;
	/**
	 * Distance between the splines
	 */
	protected double m_SplineDistance = 2;
	/**
	 * Current panoramic splinepoints, 49 buccal left, 50 middle, 51 lingual
	 * right
	 */
	protected int m_Current = 0;
	private String m_Id;
	/**
	 * Indicates if this is the standard spline
	 */
	private boolean m_StandardSpline = false;
	/**
	 * Cut section distance of the panoramic curve
	 */
	private double m_SectionDistance;
	/**
	 * Cut section width of the panoramic curve
	 */
	private double m_SectionWidth;
	/**
	 * Thickness of the panoramic curve
	 */
	private double m_Thickness = 0;
	/**
	 * Size of rasterized pixels
	 */
	private double m_PixelSize = 0.16;

	/**
	 * Constructor
	 * 
	 * @param id
	 *            id of the panoramic curve
	 * @param standardSpline
	 *            if it is the standard spline
	 * @param pixelSize
	 *            pixel size of raster data
	 */
	public PanoramicCurve(String id, boolean standardSpline, double pixelSize) {
		m_Id = id;
		m_StandardSpline = standardSpline;
		m_PixelSize = pixelSize;
	}

	public String getId() {
		return m_Id;
	}

	public boolean isStandardSpline() {
		return m_StandardSpline;
	}

	public void setAsStandard() {
		m_StandardSpline = true;
	}

	public void setThickness(double thickness) {
		// Thicknesses below 0.1 are raised to 0.1, so the depth below is never zero or negative.
		if (thickness < .1)
			thickness = .1;
		m_Thickness = thickness;
		// Whole depth steps on each side of the curve; for example thickness 1.0 with pixel size
		// 0.16 gives floor(1.0 / 0.32) = 3 steps and 2 * 3 + 1 = 7 points per voxel.
		m_DepthSteps = (int) Math.floor(m_Thickness / (2 * m_PixelSize));
		pointsPerVoxel = 2 * m_DepthSteps + 1;
		// The cache is replaced because contour width depends on the thickness.
		m_ContourCache = new Hashtable<Integer, RxPoint2d[]>(); // contours depend
																// on the depth
	}

	public void setCatmullDivision(int division) {
		catmullDivision = division;
	}

	public void setSectionParameters(double distance, double width) {
		m_SectionDistance = distance;
		m_SectionWidth = width;
	}

	public void setSplineDistance(double distance) {
		m_SplineDistance = distance;
	}

	/**
	 * Creates according to the panoramic control point list a smooth spline
	 * 
	 * @param panCtrlPoints
	 *            panoramic control point list
	 */
	public void createPanoramicCurve(LinkedList<Point> panCtrlPoints) {
		// With fewer than two control points nothing is built and any earlier splines stay in
		// place.
		if (panCtrlPoints.size() > 1) {
			double[] ctrlPnts = new double[panCtrlPoints.size() * 3]; // Create
																		// ctrl
																		// points
			Point ctrlPnt;
			Point prevPnt = null;
			double distance = 1;

			for (int i = 0, j = 0; i < panCtrlPoints.size(); i++, j += 3) {
				ctrlPnt = panCtrlPoints.get(i);

				ctrlPnts[j] = ctrlPnt.x;
				ctrlPnts[j + 1] = ctrlPnt.y;
				// Tracks the longest gap between neighbouring control points, starting from 1, so
				// the division is at least 3.
				if (i > 0 && distance < prevPnt.distance(ctrlPnt))
					distance = prevPnt.distance(ctrlPnt);
				prevPnt = ctrlPnt;
			}

			// Overrides any value given to setCatmullDivision; for example a longest gap of 40.7
			// gives 3 * 40 = 120.
			catmullDivision = 3 * (int) distance;
			m_MiddleCatmulls = SplineFactory.createCatmullRom(ctrlPnts,
					catmullDivision); // Factory

			ArrayList<Vec3[]> spline = convertEquallySpaced(m_MiddleCatmulls); // Transform
																				// to
																				// equally
																				// spaced
																				// spline
			m_MiddleSpline = spline;

			// With 100 splines the middle index is 50, and the storages hold indices 0 to 100.
			m_Current = (int) Math.floor(m_SplineCnt / 2); // Set starting spline
													// to the middle one

			m_SplineStorage = new ArrayList[m_SplineCnt + 1]; // m_SplineCnt
												// + 1 middle spline
			m_SplineStorage[m_Current] = spline;
			// The list is stored as given, not copied; the lazily built offset splines are derived
			// from it.
			m_MiddleCtrlPnts = panCtrlPoints;

			m_CtrlPntStorage = new LinkedList[m_SplineCnt + 1]; // Same size as
																// m_SplineStorage
																// but only the
																// ctrl points
			m_CtrlPntStorage[m_Current] = panCtrlPoints;

			// Old contours belong to the previous curve and must not be served from the cache.
			m_ContourCache = new Hashtable<Integer, RxPoint2d[]>();
		}
	}

	/**
	 * Converts a equally spaced spline with vec3 objects taken from
	 * SplineFactory
	 * 
	 * @param catmullPnts
	 *            catmull rom points
	 * @return vec 3 spline
	 */
	private ArrayList<Vec3[]> convertEquallySpaced(double[] catmullPnts) {
		// Reads the input as x, y, z triples and ignores z; at least one triple is needed. One
		// sample is emitted each time the accumulated path length reaches 1 unit, so the list size
		// is roughly the curve length in pixels.
		ArrayList<Vec3[]> spline = new ArrayList<Vec3[]>();

		RxPoint2d prevPoint = new RxPoint2d(catmullPnts[0], catmullPnts[1]);
		RxPoint2d currPoint = new RxPoint2d();

		double dist;
		double distSum = 0;

		for (int i = 3; i < catmullPnts.length; i += 3) {
			currPoint.set(catmullPnts[i], catmullPnts[i + 1]);
			dist = prevPoint.distance(currPoint);
			distSum += dist;

			if (distSum >= 1) { // If accumulated distance >= 1
				RxPoint2d newPoint = new RxPoint2d();
				// Fraction of the current segment at which the 1-unit mark lies; for example dist
				// 0.4 and distSum 1.1 give 1 - 0.1 / 0.4 = 0.75.
				newPoint.interpolate(prevPoint, currPoint, (1 - ((distSum - 1) / dist)));

				distSum -= 1;

				Vec3[] pnt = new Vec3[3];
				// The sample is anchored at the previous point, not at the interpolated one.
				pnt[0] = new Vec3(prevPoint.m_X, prevPoint.m_Y, 0);
				// The step towards newPoint rotated by 90 degrees, giving a normal whose length
				// equals the step length rather than 1.
				pnt[1] = new Vec3(prevPoint.m_X - (newPoint.m_Y - prevPoint.m_Y),
						prevPoint.m_Y + (newPoint.m_X - prevPoint.m_X), 0);
				pnt[2] = new Vec3(prevPoint.m_X, prevPoint.m_Y, 1);

				spline.add(pnt);
			}
			prevPoint.set(currPoint);
		}
		return spline;
	}

	/**
	 * Calculate shifted splines for every index beside the middle one upper and lower
	 * 
	 * @param panCtrlPoints
	 *            control points of the panoramic spline
	 * @param catmullPnts
	 *            catmull rom points
	 */
	private void calculateParallelSplinePoints(LinkedList<Point> panCtrlPoints, double[] catmullPnts) {
		double[] buccal = new double[panCtrlPoints.size() * 3], lingual = new double[panCtrlPoints
				.size() * 3];
		double length, dx = 0, dy = 0, x, y;
		LinkedList<Point> buccalCtrls = new LinkedList<Point>();
		LinkedList<Point> lingualCtrls = new LinkedList<Point>();

		int splinej;
		for (int j = 1; j < m_SplineCnt / 2 + 1; j++) { // For every spline
			ListIterator<Point> iter = panCtrlPoints.listIterator();

			splinej = j;

			for (int i = 0; i < panCtrlPoints.size(); i++) { // Walk through all
																// ctrl points
				int i3 = 3 * i;
				Point ctrlPoint = iter.next();
				x = ctrlPoint.x;
				y = ctrlPoint.y;

				if (i == 0) { // First curve point
					dx = catmullPnts[3] - x;
					dy = catmullPnts[4] - y;
				} else { // Other curve points
					dx = x - catmullPnts[i3 * catmullDivision - 3];
					dy = y - catmullPnts[i3 * catmullDivision - 2];
				}
				// Normal vector length calculation
				length = Math.sqrt(dx * dx + dy * dy);

				// Calculate the move vector (dx,dy)
				dx = (dx / length) * (splinej);
				dy = (dy / length) * (splinej);

				// Add into the arrays
				buccal[i3] = x + dy;
				buccal[i3 + 1] = y - dx;
				ctrlPoint = new Point((int) (x + dy), (int) (y - dx));
				buccalCtrls.add(ctrlPoint);

				lingual[i3] = x - dy;
				lingual[i3 + 1] = y + dx;
				ctrlPoint = new Point((int) (x - dy), (int) (y + dx));
				lingualCtrls.add(ctrlPoint);
			}

			// Transform into spline and add to the storages
			ArrayList<Vec3[]> parallelSplinePoints = convertEquallySpaced(SplineFactory
					.createCatmullRom(buccal, catmullDivision)); // Transform to Vec3
			m_SplineStorage[m_Current - j] = parallelSplinePoints;
			parallelSplinePoints = convertEquallySpaced(SplineFactory.createCatmullRom(lingual,
					catmullDivision)); // Transform to Vec3
			m_SplineStorage[m_Current + j] = parallelSplinePoints;
			// Store ctrl points additional
			m_CtrlPntStorage[m_Current - j] = buccalCtrls;
			m_CtrlPntStorage[m_Current + j] = lingualCtrls;
			// Create new array for the new parallel spline points
			buccal = new double[panCtrlPoints.size() * 3];
			lingual = new double[panCtrlPoints.size() * 3];
			buccalCtrls = new LinkedList<Point>();
			lingualCtrls = new LinkedList<Point>();
		}
	}

	/**
	 * Calculate shifted spline for the index
	 * 
	 * @param index
	 *            the spline index
	 */
	private void calculateSplinePoints(int index) {
		// Distance from the middle spline in spline units; for example index 30 or 70 gives shift
		// 20. Both sides are built at once, filling index and its mirror m_SplineCnt - index.
		double shift = Math.abs(index - m_SplineCnt / 2), length, dx = 0, dy = 0, x, y;
		double[] buccal = new double[m_MiddleCtrlPnts.size() * 3], lingual = new double[m_MiddleCtrlPnts
				.size() * 3];
		LinkedList<Point> buccalCtrls = new LinkedList<Point>();
		LinkedList<Point> lingualCtrls = new LinkedList<Point>();

		ListIterator<Point> iter = m_MiddleCtrlPnts.listIterator();

		for (int i = 0; i < m_MiddleCtrlPnts.size(); i++) { // Walk through all
															// ctrl points
			int i3 = 3 * i;
			Point ctrlPoint = iter.next();
			x = ctrlPoint.x;
			y = ctrlPoint.y;

			if (i == 0) { // First curve point
				dx = m_MiddleCatmulls[3] - x;
				dy = m_MiddleCatmulls[4] - y;
			} else { // Other curve points
				// Offset i3 * catmullDivision - 3 is the x of Catmull-Rom sample i *
				// catmullDivision - 1, used as the sample just before control point i to estimate
				// the tangent.
				dx = x - m_MiddleCatmulls[i3 * catmullDivision - 3];
				dy = y - m_MiddleCatmulls[i3 * catmullDivision - 2];
			}
			// Normal vector length calculation
			length = Math.sqrt(dx * dx + dy * dy);

			// Calculate the move vector (dx,dy)
			dx = (dx / length) * (shift);
			dy = (dy / length) * (shift);

			// Add into the arrays
			buccal[i3] = x + dy;
			buccal[i3 + 1] = y - dx;
			ctrlPoint = new Point((int) (x + dy), (int) (y - dx));
			buccalCtrls.add(ctrlPoint);

			lingual[i3] = x - dy;
			lingual[i3 + 1] = y + dx;
			ctrlPoint = new Point((int) (x - dy), (int) (y + dx));
			lingualCtrls.add(ctrlPoint);
		}

		boolean buccPos = false;
		if (m_SplineCnt / 2 > index)
			buccPos = true;
		// Transform into spline and add to the storages
		ArrayList<Vec3[]> parallelSplinePoints = convertEquallySpaced(SplineFactory.createCatmullRom(
				buccal, catmullDivision)); // Transform to Vec3
		// Indices below the middle get the buccal offset, indices above get the lingual one.
		if (buccPos)
			m_SplineStorage[index] = parallelSplinePoints;
		else
			m_SplineStorage[m_SplineCnt - index] = parallelSplinePoints;
		parallelSplinePoints = convertEquallySpaced(SplineFactory.createCatmullRom(lingual,
				catmullDivision)); // Transform to Vec3
		if (buccPos)
			m_SplineStorage[m_SplineCnt - index] = parallelSplinePoints;
		else
			m_SplineStorage[index] = parallelSplinePoints;
		// Store ctrl points additional
		if (buccPos) {
			m_CtrlPntStorage[index] = buccalCtrls;
			m_CtrlPntStorage[m_SplineCnt - index] = lingualCtrls;
		} else {
			m_CtrlPntStorage[m_SplineCnt - index] = buccalCtrls;
			m_CtrlPntStorage[index] = lingualCtrls;
		}
		// Create new array for the new parallel spline points
		buccal = new double[m_MiddleCtrlPnts.size() * 3];
		lingual = new double[m_MiddleCtrlPnts.size() * 3];
		buccalCtrls = new LinkedList<Point>();
		lingualCtrls = new LinkedList<Point>();
	}

	/**
	 * Calculates the contour points of the panoramic curve for closed contour
	 * drawing/calculating
	 * 
	 * @param index
	 *            the spline index
	 * @return contour points
	 */
	public RxPoint2d[] calculateContourPoints(int index) {
		int k = 0;
		ArrayList<Vec3[]> spline = getVec3Spline(index); // Get the spline
		// Unlike m_DepthSteps this is not floored; thickness 1.0 and pixel size 0.16 give 3.125.
		double halfDepth = ((m_Thickness / (2 * m_PixelSize))); // Half the depth in pixel
		// One side is written from the front and the other from the back, so walking the array
		// traces a closed outline; an empty spline yields an empty array.
		RxPoint2d[] contourPnts = new RxPoint2d[spline.size() * 2]; // Calculate closed contour points
		for (Iterator<Vec3[]> iter = spline.iterator(); iter.hasNext(); k++) {
			Vec3[] p = iter.next();

			Vec3 corner = p[0];
			Vec3 uw = p[1];

			// The stored normal is not unit length, so it is normalised before scaling.
			uw = uw.sub(corner);
			uw = uw.scale(1 / uw.len());

			// Both directions
			Vec3 tmp = corner.add(uw.scale(-halfDepth));
			RxPoint2d pnt = new RxPoint2d(tmp.x, tmp.y);
			contourPnts[k] = pnt;

			tmp = corner.add(uw.scale(halfDepth));
			pnt = new RxPoint2d(tmp.x, tmp.y);
			contourPnts[contourPnts.length - k - 1] = pnt;
		}

		return contourPnts;
	}

	/**
	 * Sets the current spline to another one
	 * 
	 * @param slice
	 *            number
	 * @return true if it succeed
	 */
	public boolean setSpline(int slice) {
		// Requires createPanoramicCurve to have built the storage; returns false for the current
		// index or anything outside 0 to m_SplineCnt.
		if (m_Current != slice && slice >= 0 && slice < m_SplineStorage.length) {
			m_Current = slice;
			return true;
		} else // Nothing changed
			return false;
	}

	public double getThickness() {
		return m_Thickness;
	}

	public double getSectionDistance() {
		return m_SectionDistance;
	}

	public double getSectionWidth() {
		return m_SectionWidth;
	}

	public int getCurrentSplineIndex() {
		return m_Current;
	}

	public ArrayList<RxPoint2d> getSplinePoints(int index) {
		if (index >= 0 && m_SplineStorage.length >= index + 1) {
			// Offset splines are built only on first request.
			if (m_SplineStorage[index] == null) {
				calculateSplinePoints(index);
			}
			ArrayList<Vec3[]> spline = m_SplineStorage[index];

			ArrayList<RxPoint2d> splinePnts = new ArrayList<RxPoint2d>();
			Vec3 tmp;
			for (int i = 0; i < spline.size(); i++) {
				// Only the on-curve position of each sample is returned, the normal and z entries
				// are dropped.
				tmp = spline.get(i)[0];
				splinePnts.add(new RxPoint2d(tmp.x, tmp.y));
			}
			return splinePnts;
		} else
			return new ArrayList<RxPoint2d>();
	}

	/**
	 * Get spline for calculating the middle spline distance
	 * 
	 * @return Vec3 spline
	 */
	public ArrayList<Vec3[]> getMiddleVec3Spline() {
		return m_MiddleSpline;
	}

	public ArrayList<Vec3[]> getVec3Spline() {
		return getVec3Spline(m_Current);
	}

	public ArrayList<Vec3[]> getVec3Spline(int index) {
		if (index >= 0 && index < m_SplineStorage.length) {
			if (m_SplineStorage[index] == null) {
				calculateSplinePoints(index);
			}
			return m_SplineStorage[index];
		} else
			return new ArrayList<Vec3[]>();
	}

	public LinkedList<Point> getMiddleCtrlPoints() {
		// A shallow copy: callers can reorder the list but the Point objects are shared.
		return (LinkedList<Point>) m_MiddleCtrlPnts.clone();
	}

	public LinkedList<Point> getCtrlPoints() {
		return getCtrlPoints(m_Current);
	}

	public LinkedList<Point> getCtrlPoints(int index) {
		if (index >= 0 && index < m_SplineStorage.length) {
			if (m_CtrlPntStorage[index] == null) { // Create the current spline
													// now
				calculateSplinePoints(index);
			}

			// Returned as a copy so callers cannot change the stored list; the Point objects are
			// still shared.
			return (LinkedList<Point>) m_CtrlPntStorage[index].clone();
		} else
			return new LinkedList<Point>();
	}

	public RxPoint2d[] getContourPoints() {
		return getContourPoints(m_Current);
	}

	public RxPoint2d[] getContourPoints(int index) {
		Integer key = new Integer(index);
		// The cached array itself is returned, so callers that modify it change later results for
		// this index.
		if (m_ContourCache.containsKey(key)) {
			return m_ContourCache.get(key);
		} else {
			RxPoint2d[] contourPnts = calculateContourPoints(index);
			m_ContourCache.put(key, contourPnts);
			return contourPnts;
		}
	}

	public int getPanoramicWidth(int index) {
		// Width in 1-unit samples of the given spline; 0 for an index out of range.
		return getVec3Spline(index).size();
	}

	public int getSplineCount() {
		return m_SplineCnt;
	}

	public double getSplineDistance() {
		return m_SplineDistance;
	}

	public int getCatmullDivision() {
		return catmullDivision;
	}

	public int getPointsPerVoxel() {
		return pointsPerVoxel;
	}
}
