/*
 * Every instance shares static state: the control mode, the drag flag s_AdjustmentDone, the
 * controllable volume, and the one swing widget. The bounding box is kept in the group's own
 * coordinates, after the geometry transform. Picking rebuilds the world positions of the control
 * points and tests rays against those points and the box. A drag starts with
 * setControlPointReference and continues with the move methods. Each move is checked in apply
 * before it is stored. updateControlLineShape moves the widgets onto the control points and marks
 * the adjustment done.
 */
package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A shape the user moves in the 3D view: picked by its bounding box, then turned about one of
 * its two control points (bottom: the origin, top: m_TopPoint; swing control) or moved/turned
 * along the axes of a widget at the bottom point (axis control). Moves stay within the
 * controllable volume.
 */
public class ControlledShape3D extends TransformGroup {

	public enum PickedAxis {NONE, X, Y, Z}

	public enum PickedControl {NONE, BCP, TCP, BOUNDING_BOX}

	public enum ControlMode {SWING, AXIS}

	public enum SwingControlMode {BCP, TCP}

	/**
	 * World units: a ray passing within 0.02 of a control point or axis tip picks it.
	 */
	static final double PICK_TOLERANCE = 0.02;
	/**
	 * Translation per pixel of drag; 50 pixels move 0.1.
	 */
	static final double UNITS_PER_PIXEL = 0.002;
	/**
	 * Rotation per pixel of drag; 10 pixels turn 0.1 rad.
	 */
	static final double RADIANS_PER_PIXEL = 0.01;

	private static ControlMode s_ControlMode = ControlMode.AXIS;
	private static SwingControlMode s_SwingControlMode = SwingControlMode.BCP;
	private static boolean s_AdjustmentDone = true;
	/**
	 * Effectively unbounded until setControllableVolume is called.
	 */
	private static Point3d s_VolMin = new Point3d(-1e9, -1e9, -1e9), s_VolMax = new Point3d(1e9, 1e9, 1e9);
	/** the swing widget of the newest scene (a node has one parent, so each scene gets its own) */
	private static TransformGroup s_SwingGroup = new TransformGroup();

	protected final View m_View;
	protected final Canvas3D m_Canvas;
	protected final TransformGroup m_CameraTfx;
	protected final TransformGroup m_ControlTfxGrp;
	protected final Transform3D m_GeometryTfx;
	protected final Switch m_Switch = new Switch(Switch.CHILD_NONE);
	/** the top control point in shape coordinates; the bottom one is the origin. */
	protected final Point3d m_TopPoint = new Point3d();
	protected final Vector3d m_TopPointVector = new Vector3d();
	protected double m_TopPointVectorLength;
	/** the control points in world coordinates. */
	protected final Transform3D m_ControlBottomTfx = new Transform3D();
	protected final Transform3D m_ControlTopTfx = new Transform3D();
	/** set while refresh() updates the control points. */
	protected boolean m_RefreshOn;
	private final BoundingBox m_Box;
	private boolean m_Selected;
	private int m_RefX, m_RefY;

	public ControlledShape3D(View view, Canvas3D canvas, TransformGroup cameraTfx, TransformGroup controlTfxGrp, Shape3D shape,
			Transform3D geometryTfx, String name) {
		m_View = view;
		m_Canvas = canvas;
		m_CameraTfx = cameraTfx;
		m_ControlTfxGrp = controlTfxGrp;
		// The transform is copied, so later changes to the caller's object have no effect here.
		m_GeometryTfx = new Transform3D(geometryTfx);
		setName(name);
		setCapability(ALLOW_TRANSFORM_READ);
		setCapability(ALLOW_TRANSFORM_WRITE);
		setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
		// The constructor reads only the shape's bounds, to build the box and its yellow edges.
		Bounds b = shape.getBounds();
		m_Box = new BoundingBox(b);
		m_Box.transform(m_GeometryTfx);
		Point3d lo = new Point3d(), hi = new Point3d();
		m_Box.getLower(lo);
		m_Box.getUpper(hi);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_Switch.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_Switch.addChild(lines(boxEdges(lo, hi), new Color3f(1, 1, 0)));
		// The switch starts at CHILD_NONE, so the box stays hidden until showCoordSys shows it.
		addChild(m_Switch);
	}

	private static Shape3D lines(double[] c, Color3f color) {
		// Each pair of consecutive points forms one line segment.
		LineArray la = new LineArray(c.length / 3, LineArray.COORDINATES);
		la.setCoordinates(0, c);
		Appearance a = new Appearance();
		a.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.FASTEST));
		return new Shape3D(la, a);
	}

	private static double[] boxEdges(Point3d lo, Point3d hi) {
		// The 12 edges of the box, each with 2 endpoints of 3 coordinates: 72 values.
		double[] c = new double[72];
		int k = 0;
		for (int a = 0; a < 3; a++) {
			for (int i = 0; i < 4; i++) {
				for (int e = 0; e < 2; e++) {
					int[] bit = new int[3];
					bit[a] = e;
					// For axis a, the bits of i pick the ends on the other two axes and e picks
					// the end along a. For example, a = 0 and i = 3 give the edge from (lo.x,
					// hi.y, hi.z) to (hi.x, hi.y, hi.z).
					bit[(a + 1) % 3] = i & 1;
					bit[(a + 2) % 3] = i >> 1;
					c[k++] = bit[0] == 0 ? lo.x : hi.x;
					c[k++] = bit[1] == 0 ? lo.y : hi.y;
					c[k++] = bit[2] == 0 ? lo.z : hi.z;
				}
			}
		}
		return c;
	}

	//----- static state

	public static ControlMode getControlMode() {
		return s_ControlMode;
	}

	public static void setSwingControlMode(SwingControlMode mode) {
		// Choosing a swing mode also switches the shared control mode to SWING.
		s_ControlMode = ControlMode.SWING;
		s_SwingControlMode = mode;
	}

	public static void setControllableVolume(Point3d min, Point3d max) {
		s_VolMin = new Point3d(min);
		s_VolMax = new Point3d(max);
	}

	/** false while a shape is being dragged. */
	public static boolean getAdjustmentDone() {
		return s_AdjustmentDone;
	}

	public static OrderedGroup getAxisControlShapeGroup() {
		OrderedGroup g = new OrderedGroup();
		g.addChild(lines(new double[] {0, 0, 0, .1, 0, 0, 0, 0, 0, 0, .1, 0, 0, 0, 0, 0, 0, .1}, new Color3f(1, 1, 0)));
		return g;
	}

	public static Node getSwingControlShapeGroup() {
		// The new group replaces the static one, so updateControlLineShape moves only the widget
		// returned last.
		s_SwingGroup = new TransformGroup();
		s_SwingGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// A cross 0.04 wide in the x-y plane.
		s_SwingGroup.addChild(lines(new double[] {-.02, 0, 0, .02, 0, 0, 0, -.02, 0, 0, .02, 0}, new Color3f(0, 1, 1)));
		return s_SwingGroup;
	}

	//----- selection

	public boolean isSelected() {
		return m_Selected;
	}

	public void setSelected(boolean selected) {
		m_Selected = selected;
		showCoordSys(selected);
		if (selected) {
			// The control points are recomputed only when the shape is selected. Deselecting
			// leaves the widgets where they were.
			updateControlLineShape();
		}
	}

	/** shows the bounding box. */
	public void showCoordSys(boolean show) {
		// The box is shown only when both show and the selection are true.
		m_Switch.setWhichChild(show && m_Selected ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	public void refresh() {
		// m_RefreshOn is true only for the duration of the update.
		m_RefreshOn = true;
		updateControlLineShape();
		m_RefreshOn = false;
	}

	/** the shape's world transform (local to world, own transform, geometry). */
	private Transform3D world() {
		Transform3D w = new Transform3D();
		// A shape that is not live uses the identity as its parent-to-world transform.
		if (isLive()) {
			getLocalToVworld(w);
		}
		Transform3D t = new Transform3D();
		getTransform(t);
		w.mul(t);
		// The product is parent-to-world × own × geometry, so points in geometry coordinates map
		// to world coordinates.
		w.mul(m_GeometryTfx);
		return w;
	}

	/** puts the control points into world coordinates and the widgets onto them. */
	protected void updateControlLineShape() {
		Transform3D w = world();
		Point3d top = new Point3d(m_TopPoint);
		w.transform(top);
		Point3d bottom = new Point3d();
		// The bottom control point is the geometry origin.
		w.transform(bottom);
		m_ControlBottomTfx.setIdentity();
		m_ControlBottomTfx.setTranslation(new Vector3d(bottom));
		m_ControlTopTfx.setIdentity();
		m_ControlTopTfx.setTranslation(new Vector3d(top));
		if (m_Selected) {
			if (m_ControlTfxGrp != null) {
				m_ControlTfxGrp.setTransform(m_ControlBottomTfx);
			}
			// The swing widget follows the top point in TCP mode and the bottom point otherwise.
			s_SwingGroup.setTransform(s_SwingControlMode == SwingControlMode.TCP ? m_ControlTopTfx : m_ControlBottomTfx);
		}
		// Any refresh of the control points ends a drag.
		s_AdjustmentDone = true;
	}

	//----- picking

	/** the distance along the ray to the bounding box, -1 when missed. */
	public double isBoundingBoxPicked(Point3d eye, Vector3d ray) {
		Transform3D inv = world();
		inv.invert();
		// inv becomes G · G⁻¹ · T⁻¹ · L⁻¹ = (L · T)⁻¹. This maps the ray into the group's own
		// coordinates, where m_Box already includes the geometry transform.
		inv.mul(m_GeometryTfx, new Transform3D(inv));
		Point3d o = new Point3d(eye);
		Vector3d d = new Vector3d(ray);
		inv.transform(o);
		inv.transform(d);
		Point3d lo = new Point3d(), hi = new Point3d();
		m_Box.getLower(lo);
		m_Box.getUpper(hi);
		double[] oo = {o.x, o.y, o.z}, dd = {d.x, d.y, d.z}, l = {lo.x, lo.y, lo.z}, h = {hi.x, hi.y, hi.z};
		// Slab test: t0 and t1 narrow to the span where the ray lies inside all three slabs. t0
		// starts at 0, so a box behind the eye is missed and an eye inside the box gives 0.
		double t0 = 0, t1 = Double.MAX_VALUE;
		for (int a = 0; a < 3; a++) {
			// A ray parallel to a slab hits only if its origin already lies between that slab's
			// faces.
			if (Math.abs(dd[a]) < 1e-12) {
				if (oo[a] < l[a] || oo[a] > h[a]) {
					return -1;
				}
				continue;
			}
			double ta = (l[a] - oo[a]) / dd[a], tb = (h[a] - oo[a]) / dd[a];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
		}
		// The local entry parameter is scaled by |d_local| / |ray|. With a unit ray and no scaling
		// this is the world distance to the entry point.
		return (t0 <= t1) ? t0 * d.length() / ray.length() : -1;
	}

	/** the distance between the ray and point p. */
	private static double rayDist(Point3d eye, Vector3d ray, Point3d p) {
		Vector3d d = new Vector3d(ray);
		d.normalize();
		Vector3d v = new Vector3d();
		v.sub(p, eye);
		Vector3d c = new Vector3d();
		c.cross(v, d);
		// |v × d̂| is the distance from p to the whole line, including the part behind the eye.
		// For example, eye at the origin, ray (0, 0, −1) and p (0.01, 0, −5) give 0.01, which is
		// within PICK_TOLERANCE.
		return c.length();
	}

	private Point3d point(Transform3D t) {
		Vector3d v = new Vector3d();
		t.get(v);
		return new Point3d(v);
	}

	public PickedControl isSwingControlPicked(Point3d eye, Vector3d ray) {
		// The recomputed points also reset s_AdjustmentDone to true.
		updateControlLineShape();
		// The bottom point is tested first, so it wins when both points are within tolerance.
		if (rayDist(eye, ray, point(m_ControlBottomTfx)) < PICK_TOLERANCE) {
			return PickedControl.BCP;
		}
		if (rayDist(eye, ray, point(m_ControlTopTfx)) < PICK_TOLERANCE) {
			return PickedControl.TCP;
		}
		return isBoundingBoxPicked(eye, ray) >= 0 ? PickedControl.BOUNDING_BOX : PickedControl.NONE;
	}

	/** the widget axis the ray passes nearest (within tolerance), dist[0] its distance or -1. */
	public PickedAxis isAxisPicked(Point3d eye, Vector3d ray, double[] dist) {
		updateControlLineShape();
		Point3d b = point(m_ControlBottomTfx);
		PickedAxis[] axes = {PickedAxis.X, PickedAxis.Y, PickedAxis.Z};
		dist[0] = -1;
		// The tips lie along the world axes from the bottom point. X, Y and Z are tested in that
		// order and the first tip within tolerance is returned. dist must have at least one
		// element.
		for (int a = 0; a < 3; a++) {
			Point3d tip = new Point3d(b);
			tip.x += a == 0 ? .05 : 0;
			tip.y += a == 1 ? .05 : 0;
			tip.z += a == 2 ? .05 : 0;
			if (rayDist(eye, ray, tip) < PICK_TOLERANCE) {
				dist[0] = eye.distance(tip);
				return axes[a];
			}
		}
		return PickedAxis.NONE;
	}

	public void setControlPointReference(PickedControl control, int x, int y) {
		m_RefX = x;
		// Later swing calls measure their pixel deltas from this point.
		m_RefY = y;
		s_AdjustmentDone = false;
	}

	//----- moving

	/** pre-multiplies the shape's transform by t, undone when it leaves the controllable volume. */
	private void apply(Transform3D t) {
		Transform3D old = new Transform3D();
		getTransform(old);
		Transform3D n = new Transform3D(t);
		// n = t · old, so t acts in the parent's coordinates, after the current transform.
		n.mul(old);
		Vector3d p = new Vector3d();
		n.get(p);
		// Only the translation of the new transform is tested. A rejected move leaves both the
		// transform and the drag flag unchanged.
		if (p.x < s_VolMin.x || p.y < s_VolMin.y || p.z < s_VolMin.z || p.x > s_VolMax.x || p.y > s_VolMax.y
				|| p.z > s_VolMax.z) {
			return;
		}
		s_AdjustmentDone = false;
		setTransform(n);
	}

	private static Vector3d axis(PickedAxis a) {
		return new Vector3d(a == PickedAxis.X ? 1 : 0, a == PickedAxis.Y ? 1 : 0, a == PickedAxis.Z ? 1 : 0);
	}

	/** a turn by angle about axis through pivot (shape parent coordinates). */
	private static Transform3D turn(Vector3d axis, double angle, Point3d pivot) {
		Transform3D r = new Transform3D();
		r.setRotation(new AxisAngle4d(axis, angle));
		Transform3D to = new Transform3D(), back = new Transform3D();
		to.setTranslation(new Vector3d(pivot));
		back.setTranslation(new Vector3d(-pivot.x, -pivot.y, -pivot.z));
		// Translate(pivot) · R · translate(−pivot) turns about the pivot. For example, with pivot
		// (1, 0, 0), axis z and 90°, the point (2, 0, 0) goes to (1, 0, 0), then (0, 1, 0), then
		// (1, 1, 0).
		to.mul(r);
		to.mul(back);
		return to;
	}

	/** the control point (origin or top) in the parent's coordinates. */
	private Point3d pivot(boolean top) {
		Transform3D t = new Transform3D();
		getTransform(t);
		// Own transform × geometry puts the control point in the same parent coordinates that
		// apply works in.
		t.mul(m_GeometryTfx);
		Point3d p = top ? new Point3d(m_TopPoint) : new Point3d();
		t.transform(p);
		return p;
	}

	private void swing(int x, int y, boolean aboutTop) {
		int dx = x - m_RefX, dy = y - m_RefY;
		m_RefX = x;
		// The reference moves with every call, so each drag event turns by its own step and not by
		// the total from the drag start.
		m_RefY = y;
		Point3d pv = pivot(aboutTop);
		Transform3D t = turn(new Vector3d(0, 1, 0), dx * RADIANS_PER_PIXEL, pv);
		// Horizontal drag turns about y and vertical drag about x, both through a pivot taken
		// before the move. The product applies the x turn first. A 10-pixel horizontal step turns
		// 0.1 rad.
		t.mul(turn(new Vector3d(1, 0, 0), dy * RADIANS_PER_PIXEL, pv));
		apply(t);
	}

	/** turns the shape about its top point, so the bottom point swings. */
	public void rotateBottomControlPoint(int x, int y) {
		swing(x, y, true);
	}

	/** turns the shape about its bottom point, so the top point swings. */
	public void rotateTopControlPoint(int x, int y) {
		swing(x, y, false);
	}

	/** moves the shape in the view plane by pixels. */
	public void translateCP(int dx, int dy) {
		Transform3D t = new Transform3D();
		// Drag x moves along −x and drag y along +y in parent coordinates; 50 pixels move 0.1
		// units.
		t.setTranslation(new Vector3d(-dx * UNITS_PER_PIXEL, dy * UNITS_PER_PIXEL, 0));
		apply(t);
	}

	public void translatePixels(int dx, int dy, PickedAxis a) {
		if (a == PickedAxis.NONE) {
			return;
		}
		Vector3d v = axis(a);
		// The two deltas are summed, so a drag of (10, −10) does not move the shape, and (25, 25)
		// moves it 0.1 along the axis.
		v.scale((dx + dy) * UNITS_PER_PIXEL);
		Transform3D t = new Transform3D();
		t.setTranslation(v);
		apply(t);
	}

	public void rotatePixels(int dx, int dy, PickedAxis a) {
		if (a != PickedAxis.NONE) {
			// The turn is about the picked world axis through the bottom point, at (dx + dy) ×
			// 0.01 rad.
			apply(turn(axis(a), (dx + dy) * RADIANS_PER_PIXEL, pivot(false)));
		}
	}
}
