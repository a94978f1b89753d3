/*
 * Wraps a shape in a transform group whose Switch shows the shape, the selection shape and the
 * bounding box as the visible, showSelection, selected and skip flags allow; updateSwitch
 * recomputes this after every change. One static widget serves all instances: refresh gives it the
 * selected shape's own transform and records that shape as the owner. Picking and moving work in
 * the frame of this group's parent, so eye and ray must be given there, and the results are
 * written back to the group's transform before the widget is refreshed.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.picking.PickTool;

import java.awt.Color;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A surface in the surface scan view that the user selects, hides and moves: a transform group
 * holding the shape, an optional selection shape and a bounding box shown while selected. The
 * selected shapes are moved along, or turned about, the axes of one shared control widget
 * (three axis lines, drawn at the selected shape's origin).
 */
public class ControllableShape3D extends TransformGroup {

	public enum PickedAxis {NONE, X_AXIS, Y_AXIS, Z_AXIS}

	/** OBJECT: the axes turn with the shape; WORLD: they stay the world's. */
	public enum AxisControlMode {OBJECT, WORLD}

	/** Length of the widget's axes and radius of its rotation arcs, in scene units */
	private static final double AXIS_LENGTH = 30;
	/** How near a pick ray must pass an axis or an arc */
	private static final double PICK_TOLERANCE = 3;
	/**
	 * A 15 pixel drag moves 3 units along the axis.
	 */
	private static final double MM_PER_PIXEL = 0.2;
	private static final double RADIANS_PER_PIXEL = 0.01;

	/**
	 * These statics are shared by every instance, so the movable flag, the coordinate system flag
	 * and the axis mode switch for all shapes at once.
	 */
	private static boolean s_Movable = true;
	private static boolean s_ShowCoordSys = true;
	private static AxisControlMode s_AxisControlMode = AxisControlMode.OBJECT;
	private static Switch s_ControlWidget;
	private static TransformGroup s_WidgetTfx;
	/** The shape the control widget was last put on */
	private static ControllableShape3D s_WidgetOwner;

	private final Shape3D m_Shape;
	private final String m_Name;
	/** children: 0 the shape, 1 the selection shape, 2 the bounding box */
	private final Switch m_Switch = new Switch(Switch.CHILD_MASK);
	private final BranchGroup m_SelectionGroup = new BranchGroup();
	private boolean m_Selected;
	private boolean m_Visible = true;
	private boolean m_ShowSelection;
	private boolean m_SkipControlVolume;
	private Object m_AttachedObject;
	private final LinkedList<CSSelectionListener> m_SelectionListeners = new LinkedList<CSSelectionListener>();
	private final LinkedList<CSVisibilityListener> m_VisibilityListeners = new LinkedList<CSVisibilityListener>();

	/** The transform and the start direction of an arc rotation */
	private final Transform3D m_RotationStartTfx = new Transform3D();
	private final Vector3d m_RotationStartDir = new Vector3d();

	public ControllableShape3D(View view, Canvas3D canvas, TransformGroup viewPlatformTfx,
			TransformGroup controlInWorldTfxGrp, Shape3D shape, String name, Color boundingBoxColor) {
		m_Shape = shape;
		m_Name = name;
		// Capabilities must be set before the group goes live: transform read and write for
		// moving, children read for the scene walk, and pick reporting so that this group appears
		// in pick paths.
		setCapability(ALLOW_TRANSFORM_READ);
		setCapability(ALLOW_TRANSFORM_WRITE);
		setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
		setCapability(ALLOW_CHILDREN_READ);
		setCapability(ENABLE_PICK_REPORTING);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_Switch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_SelectionGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_SelectionGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_SelectionGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		if (shape != null) {
			// the canvas picks the surface's geometry
			PickTool.setCapabilities(shape, PickTool.INTERSECT_FULL);
			// The user data leads from a picked shape back to this wrapper.
			shape.setUserData(this);
			m_Switch.addChild(shape);
		} else {
			// An empty shape still fills index 0, so the selection group and the box stay at 1 and
			// 2 as updateSwitch expects.
			m_Switch.addChild(new Shape3D());
		}
		m_Switch.addChild(m_SelectionGroup);
		m_Switch.addChild(boundingBox(shape, boundingBoxColor));
		addChild(m_Switch);
		updateSwitch();
	}

	private static Shape3D boundingBox(Shape3D shape, Color color) {
		Point3d lo = new Point3d(), hi = new Point3d();
		// Without a shape or geometry, lo and hi stay at the origin and all 24 vertices coincide.
		if (shape != null && shape.getGeometry() != null) {
			BoundingBox b = new BoundingBox(shape.getBounds());
			b.getLower(lo);
			b.getUpper(hi);
		}
		LineArray lines = new LineArray(24, LineArray.COORDINATES);
		double[][] corner = new double[8][];
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i picks x, bit 1 y and bit 2 z, so corner 5 is (hi.x, lo.y, hi.z).
			corner[i] = new double[] {(i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z};
		}
		// the 12 edges join corners that differ in one bit
		int n = 0;
		for (int i = 0; i < 8; i++) {
			for (int bit = 1; bit < 8; bit <<= 1) {
				// Each edge is written once, from its corner with the bit clear: 8 corners times 3
				// bits, halved, gives the 12 edges and 24 vertices the array holds.
				if ((i & bit) == 0) {
					lines.setCoordinate(n++, corner[i]);
					lines.setCoordinate(n++, corner[i | bit]);
				}
			}
		}
		return new Shape3D(lines, coloured(new Color3f(color)));
	}

	private static Appearance coloured(Color3f c) {
		Appearance ap = new Appearance();
		ap.setColoringAttributes(new ColoringAttributes(c, ColoringAttributes.SHADE_FLAT));
		return ap;
	}

	private void updateSwitch() {
		java.util.BitSet mask = new java.util.BitSet(3);
		// E.g. visible and selected with no selection shown gives the mask {0, 2}, the shape and
		// the box; a hidden shape shows nothing.
		mask.set(0, m_Visible);
		mask.set(1, m_Visible && m_ShowSelection);
		mask.set(2, m_Visible && m_Selected && !m_SkipControlVolume);
		m_Switch.setChildMask(mask);
	}

	// ---- the scene --------------------------------------------------------------------------

	/** Adds every controllable shape under the group to the list, and returns the list. */
	public static LinkedList<ControllableShape3D> recurseAllControlledShapes(Group group,
			LinkedList<ControllableShape3D> list) {
		if (group == null) {
			return list;
		}
		Enumeration<?> e = group.getAllChildren();
		while (e.hasMoreElements()) {
			Object child = e.nextElement();
			if (child instanceof ControllableShape3D) {
				list.add((ControllableShape3D) child);
			} else if (child instanceof Group && !(child instanceof Switch)) {
				recurseAllControlledShapes((Group) child, list);
			}
		}
		return list;
	}

	/** The selected shape, else the only shape of the scene, else null. */
	public static ControllableShape3D getSelectedOrOnlyShape(BranchGroup scene) {
		LinkedList<ControllableShape3D> list = new LinkedList<ControllableShape3D>();
		recurseAllControlledShapes(scene, list);
		for (ControllableShape3D cs : list) {
			// The first selected shape in depth-first order wins; with two or more shapes and none
			// selected, the result is null.
			if (cs.isSelected()) {
				return cs;
			}
		}
		return list.size() == 1 ? list.getFirst() : null;
	}

	/** The shared control widget; added once to the scene. */
	public static Switch getControlWidget() {
		if (s_ControlWidget == null) {
			// The switch starts with no child shown, so the widget stays hidden until a selected
			// shape refreshes it.
			s_ControlWidget = new Switch(Switch.CHILD_NONE);
			s_ControlWidget.setCapability(Switch.ALLOW_SWITCH_WRITE);
			s_WidgetTfx = new TransformGroup();
			s_WidgetTfx.setCapability(ALLOW_TRANSFORM_WRITE);
			Color3f[] colors = {new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1)};
			for (int a = 0; a < 3; a++) {
				LineArray axis = new LineArray(2, LineArray.COORDINATES);
				double[] end = new double[3];
				// Axis a runs from the origin to AXIS_LENGTH along a, drawn red, green and blue
				// for x, y and z.
				end[a] = AXIS_LENGTH;
				axis.setCoordinate(0, new double[3]);
				axis.setCoordinate(1, end);
				s_WidgetTfx.addChild(new Shape3D(axis, coloured(colors[a])));
			}
			s_ControlWidget.addChild(s_WidgetTfx);
		}
		return s_ControlWidget;
	}

	public static void setMovable(boolean movable) {
		s_Movable = movable;
		hideWidgetUnless(movable);
	}

	public static void setShowCoordSys(boolean show) {
		s_ShowCoordSys = show;
		hideWidgetUnless(show);
	}

	private static void hideWidgetUnless(boolean keep) {
		// Hides only when keep is false; showing again waits for the next refresh, so
		// setMovable(true) or setShowCoordSys(true) alone leaves the widget hidden.
		if (!keep && s_ControlWidget != null) {
			s_ControlWidget.setWhichChild(Switch.CHILD_NONE);
		}
	}
	public static void setAxisControlMode(AxisControlMode mode) { s_AxisControlMode = mode; }

	/** Puts the control widget on this shape when it is selected, and hides it otherwise. */
	public void refresh() {
		if (s_ControlWidget == null) {
			return;
		}
		// Only a selected shape touches the widget: it is shown at the shape's pose when the shape
		// is also visible and movable with the coordinate system on, and hidden otherwise; an
		// unselected shape leaves it alone.
		if (m_Selected && m_Visible && s_Movable && s_ShowCoordSys) {
			s_WidgetTfx.setTransform(widgetTransform());
			s_ControlWidget.setWhichChild(0);
			s_WidgetOwner = this;
		} else if (m_Selected) {
			s_ControlWidget.setWhichChild(Switch.CHILD_NONE);
		}
	}

	private Transform3D widgetTransform() {
		Transform3D t = new Transform3D();
		getTransform(t);
		// WORLD keeps only the translation and drops rotation and scale, so the axes stay parallel
		// to the parent's; OBJECT uses the full transform.
		if (s_AxisControlMode == AxisControlMode.WORLD) {
			Vector3d shift = new Vector3d();
			t.get(shift);
			t.setIdentity();
			t.setTranslation(shift);
		}
		return t;
	}

	// ---- state ------------------------------------------------------------------------------

	public Shape3D getShape() { return m_Shape; }
	public String getName() { return m_Name; }
	public boolean isSelected() { return m_Selected; }
	public boolean isVisible() { return m_Visible; }
	public Object getAttachedObject() { return m_AttachedObject; }
	public void setAttachedObject(Object o) { m_AttachedObject = o; }
	public void setSkipControlVolume(boolean skip) { m_SkipControlVolume = skip; updateSwitch(); }
	public void addSelectionListener(CSSelectionListener l) { m_SelectionListeners.add(l); }
	public void addVisibilityListener(CSVisibilityListener l) { m_VisibilityListeners.add(l); }

	public void setSelected(boolean selected) {
		m_Selected = selected;
		updateSwitch();
		// Deselecting the widget's owner hides the widget, deselecting another shape leaves it,
		// and on selecting, refresh shows it.
		hideWidgetUnless(selected || s_WidgetOwner != this);
		refresh();
		for (CSSelectionListener l : m_SelectionListeners) {
			l.selectionChanged(selected);
		}
	}

	public void setVisible(boolean visible) {
		m_Visible = visible;
		updateSwitch();
		for (CSVisibilityListener l : m_VisibilityListeners) {
			l.visibilityChanged(visible);
		}
	}

	public void setSelectionShape(Shape3D shape) {
		removeSelectionShape();
		if (shape != null) {
			// Only a BranchGroup can be added to a live group, hence the wrapper.
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(shape);
			m_SelectionGroup.addChild(bg);
		}
	}

	public void removeSelectionShape() {
		m_SelectionGroup.removeAllChildren();
	}

	public void showSelection(boolean show) {
		m_ShowSelection = show;
		updateSwitch();
	}

	public Matrix4d getMatrix() {
		Transform3D t = new Transform3D();
		getTransform(t);
		Matrix4d m = new Matrix4d();
		t.get(m);
		return m;
	}

	public void setMatrix(Matrix4d m) {
		setTransform(new Transform3D(m));
		refresh();
	}

	// ---- moving -----------------------------------------------------------------------------

	/** The widget's axis a (0..2) in world coordinates, and its origin. */
	private Vector3d axis(int a, Point3d origin) {
		Transform3D t = widgetTransform();
		Vector3d o = new Vector3d();
		// The origin is the widget transform's translation, i.e. the shape's position in its
		// parent.
		t.get(o);
		origin.set(o);
		Vector3d dir = new Vector3d(a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0);
		// Transforming a vector ignores translation, and normalizing strips any scale, so dir is a
		// unit axis that turns with the shape in OBJECT mode.
		t.transform(dir);
		dir.normalize();
		return dir;
	}

	private static int index(PickedAxis axis) {
		return axis == PickedAxis.X_AXIS ? 0 : axis == PickedAxis.Y_AXIS ? 1 : axis == PickedAxis.Z_AXIS ? 2 : -1;
	}

	private static final PickedAxis[] AXES = {PickedAxis.X_AXIS, PickedAxis.Y_AXIS, PickedAxis.Z_AXIS};

	/**
	 * The axis whose line passes the ray nearest, within the tolerance; dist[0] is then its
	 * distance along the ray, else -1 and NONE.
	 */
	public PickedAxis isAxisPicked(Point3d eye, Vector3d ray, double[] dist) {
		// dist needs at least one element; it holds -1 unless an axis is picked.
		dist[0] = -1;
		PickedAxis picked = PickedAxis.NONE;
		double best = PICK_TOLERANCE;
		Point3d origin = new Point3d();
		Vector3d r = new Vector3d(ray);
		r.normalize();
		for (int a = 0; a < 3; a++) {
			Vector3d d = axis(a, origin);
			// nearest points of the ray eye + s r and the segment origin + t d, t in 0..length
			Vector3d w = new Vector3d();
			w.sub(eye, origin);
			// With unit r and d, the closest-point equations reduce to these dot products; den is
			// the squared sine of the angle between them, near 0 for a ray along the axis, which
			// is skipped.
			double b = r.dot(d), e = r.dot(w), f = d.dot(w), den = 1 - b * b;
			if (den < 1e-12) {
				continue;
			}
			// t is clamped to the drawn segment 0..AXIS_LENGTH. E.g. origin 0, x axis, eye
			// (10,0,50) and ray (0,0,-1) give b 0, e -50, f 10, s 50 and t 10, so both points are
			// (10,0,0), the gap is 0, and X is picked with dist 50.
			double s = (b * f - e) / den, t = Math.max(0, Math.min(AXIS_LENGTH, (f - b * e) / den));
			Point3d onRay = new Point3d(r);
			onRay.scaleAdd(s, eye);
			Point3d onAxis = new Point3d(d);
			onAxis.scaleAdd(t, origin);
			double gap = onRay.distance(onAxis);
			// s > 0 keeps hits in front of the eye; best starts at PICK_TOLERANCE, so a gap of 3
			// or more never picks.
			if (s > 0 && gap < best) {
				best = gap;
				picked = AXES[a];
				dist[0] = s;
			}
		}
		return picked;
	}

	/** The axis whose rotation arc (a circle about it) the ray hits, within the tolerance. */
	public PickedAxis isArcPicked(Point3d eye, Vector3d ray, double[] dist) {
		dist[0] = -1;
		// The first axis, in x, y, z order, whose circle passes within tolerance wins, not the
		// nearest; e.g. a hit 28.5 from the origin is 1.5 off the radius of 30 and picks.
		for (int a = 0; a < 3; a++) {
			Point3d origin = new Point3d();
			Vector3d d = axis(a, origin);
			Point3d hit = planeHit(eye, ray, origin, d);
			if (hit != null && Math.abs(hit.distance(origin) - AXIS_LENGTH) < PICK_TOLERANCE) {
				dist[0] = eye.distance(hit);
				return AXES[a];
			}
		}
		return PickedAxis.NONE;
	}

	private static Point3d planeHit(Point3d eye, Vector3d ray, Point3d origin, Vector3d normal) {
		// Solves (eye + k ray - origin) . normal = 0, so k = normal . (origin - eye) / normal .
		// ray; a ray parallel to the plane gives null.
		double den = normal.dot(ray);
		if (Math.abs(den) < 1e-12) {
			return null;
		}
		Vector3d w = new Vector3d();
		w.sub(origin, eye);
		Point3d hit = new Point3d(ray);
		hit.scaleAdd(normal.dot(w) / den, eye);
		return hit;
	}

	/** Starts an arc rotation about the axis at the point the ray hits its plane. */
	public void lockRotationStart(Point3d eye, Vector3d ray, PickedAxis axis) {
		getTransform(m_RotationStartTfx);
		int a = index(axis);
		if (a < 0) {
			return;
		}
		Point3d origin = new Point3d();
		Vector3d d = axis(a, origin);
		Point3d hit = planeHit(eye, ray, origin, d);
		// A ray parallel to the plane leaves the previous start direction in place.
		if (hit != null) {
			m_RotationStartDir.sub(hit, origin);
		}
	}

	/** Turns the shape about the axis by the angle from the start point to where the ray hits. */
	public double calculateArcIntersection(Point3d eye, Vector3d ray, PickedAxis axis) {
		int a = index(axis);
		if (a < 0 || !s_Movable) {
			return 0;
		}
		Transform3D now = new Transform3D();
		getTransform(now);
		// Going back to the start pose makes the axis and origin those of the start, and the
		// rotation below replaces, rather than adds to, the earlier steps of the same drag.
		setTransform(m_RotationStartTfx);
		Point3d origin = new Point3d();
		Vector3d d = axis(a, origin);
		Point3d hit = planeHit(eye, ray, origin, d);
		// A zero start direction (never locked, or a start hit on the origin) restores the current
		// pose and turns nothing.
		if (hit == null || m_RotationStartDir.lengthSquared() == 0) {
			setTransform(now);
			return 0;
		}
		Vector3d dir = new Vector3d();
		dir.sub(hit, origin);
		Vector3d cross = new Vector3d();
		cross.cross(m_RotationStartDir, dir);
		// This is the signed angle in -pi..pi about d: start (1,0,0) and current (0,1,0) about z
		// give cross (0,0,1) and dot 0, so pi/2.
		double angle = Math.atan2(cross.dot(d), m_RotationStartDir.dot(dir));
		rotate(d, origin, angle);
		return angle;
	}

	/** Moves the shape along the axis by the drag; returns its position along that axis. */
	public double translatePixels(int dx, int dy, PickedAxis axis) {
		int a = index(axis);
		if (a < 0 || !s_Movable) {
			return 0;
		}
		Point3d origin = new Point3d();
		Vector3d d = axis(a, origin);
		Transform3D t = new Transform3D();
		getTransform(t);
		Vector3d shift = new Vector3d();
		t.get(shift);
		// The y axis follows vertical drag, and x and z follow horizontal drag; e.g. dx 15 on X
		// moves 15 * 0.2 = 3 units along the axis.
		shift.scaleAdd((a == 1 ? dy : dx) * MM_PER_PIXEL, d, shift);
		t.setTranslation(shift);
		setTransform(t);
		refresh();
		// Returns the position projected onto the axis, not the distance moved.
		return shift.dot(d);
	}

	/** Turns the shape about the axis by the drag; returns the angle turned. */
	public double rotatePixels(int dx, int dy, PickedAxis axis) {
		int a = index(axis);
		if (a < 0 || !s_Movable) {
			return 0;
		}
		Point3d origin = new Point3d();
		Vector3d d = axis(a, origin);
		// Horizontal and vertical drag add up, so dx 20 and dy -5 turn 0.15 radians; unlike the
		// arc drag, each call adds to the current pose.
		double angle = (dx + dy) * RADIANS_PER_PIXEL;
		rotate(d, origin, angle);
		return angle;
	}

	private void rotate(Vector3d axis, Point3d origin, double angle) {
		Transform3D t = new Transform3D();
		getTransform(t);
		Transform3D r = new Transform3D();
		r.setRotation(new javax.vecmath.AxisAngle4d(axis, angle));
		Transform3D toOrigin = new Transform3D(), back = new Transform3D();
		toOrigin.setTranslation(new Vector3d(-origin.x, -origin.y, -origin.z));
		back.setTranslation(new Vector3d(origin));
		// r becomes back * R * toOrigin, which moves the origin to zero, turns, and moves back;
		// applied before t, it turns the shape about the widget origin in the parent frame, so the
		// shape turns in place.
		r.mul(r, toOrigin);
		r.mul(back, r);
		t.mul(r, t);
		setTransform(t);
		refresh();
	}
}
