/*
 * Owns a small Java 3D graph, m_Root to m_Fit to axisSwitch, whose six ordered groups hold one
 * slice stack each. Subclasses fill the groups through the quad helpers: set a base square with
 * setCoordsX/Y/Z, then place it with setCurCoordX/Y/Z. eyePtChanged picks the axis and direction,
 * and the subclass's setWhichChild shows the matching group. fitVolume scales and flips the unit
 * cube to the volume's voxel proportions.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.Font;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Switch;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.geometry.Text2D;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.DoubleAttr;

/**
 * Renders the volume as stacks of textured slice quads in the unit cube, one stack per axis and
 * direction (front to back, back to front); the stack most facing the eye is shown. The unit cube
 * is fitted to the volume's proportions where CubeRenderer draws on it (see fitVolume).
 */
public abstract class AxisRenderer {

	static final String[] dirStrings = {"front ", "back "};
	static final String[] axisStrings = {"X", "Y", "Z"};

	protected final Volume volume;
	protected Texture2DVolume m_TextureVolume;
	/** children: the ordered groups of axis a, direction d at axisIndex[a][d]. */
	protected final Switch axisSwitch = new Switch();
	/**
	 * The entry for axis a and direction d is 2a + d, for example z back → 5.
	 */
	protected final int[][] axisIndex = {{0, 1}, {2, 3}, {4, 5}};
	/**
	 * The shown stack starts as z, front, until the first eyePtChanged.
	 */
	protected int curAxis = 2, curDir;
	protected boolean reloadNeeded = true;
	protected boolean debug;
	protected boolean dbWriteEnable;
	/** x, y, z of the four corners of the current quad. */
	protected final double[] quadCoords = new double[12];
	protected final TransparencyAttributes m_TransparencyAttribs = new TransparencyAttributes(TransparencyAttributes.BLENDED, 1.0f);
	protected final TextureAttributes texAttr = new TextureAttributes();
	protected final PolygonAttributes polygonAttr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
			PolygonAttributes.CULL_NONE, 0);
	protected final Material m_Material = new Material();
	private final BranchGroup m_Root = new BranchGroup();
	private final TransformGroup m_Fit = new TransformGroup();

	public AxisRenderer(Context context, Volume vol) {
		volume = vol;
		axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		axisSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		for (int i = 0; i < 6; i++) {
			OrderedGroup g = new OrderedGroup();
			g.setCapability(Group.ALLOW_CHILDREN_WRITE);
			g.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			g.setCapability(Group.ALLOW_CHILDREN_READ);
			axisSwitch.addChild(g);
		}
		m_TransparencyAttribs.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		// Without a Transparency attribute the value stays at the field's 1.0, which Java 3D draws
		// fully transparent. ALLOW_VALUE_WRITE above lets it change after the graph is live.
		DoubleAttr t = (DoubleAttr) context.getAttr("Transparency");
		if (t != null) {
			m_TransparencyAttribs.setTransparency((float) t.getValue());
		}
		texAttr.setTextureMode(TextureAttributes.MODULATE);
		m_Fit.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_Fit.addChild(axisSwitch);
		m_Root.addChild(m_Fit);
	}

	public void attach(TransformGroup tg) {
		tg.addChild(m_Root);
	}

	abstract void update();

	protected abstract void setWhichChild();

	/**
	 * shows the stack of the axis the eye looks along most, drawn from the far end. The view is
	 * parallel and aims at the origin, the volume's middle, so the eye point is the direction the
	 * quads are seen from; fitVolume keeps x and y and turns z over, so z counts negated. The front
	 * group holds the slices ascending: it is drawn far to near from the positive side.
	 */
	public void eyePtChanged(Point3d eyePt) {
		double[] d = {eyePt.x, eyePt.y, -eyePt.z};
		int a = 0;
		for (int i = 1; i < 3; i++) {
			// The comparison is strict, so ties go to the lower axis. For example, eye (0.2, −0.5,
			// 0.9) gives d = (0.2, −0.5, −0.9), so the axis is z (2) and the direction is back
			// (1).
			if (Math.abs(d[i]) > Math.abs(d[a])) {
				a = i;
			}
		}
		curAxis = a;
		curDir = d[a] >= 0 ? 0 : 1;
		if (volume.hasData()) {
			setWhichChild();
		}
	}

	/**
	 * Fits the unit cube to the volume where CubeRenderer draws 3D ROIs, nerves and implants: a
	 * voxel is 1 / xVox on every axis, z counted down from the largest size, so frame 0 is on top
	 * as in the slices. A 128 x 128 x 48 volume spans 1 x 1 x 0.375, frame 0 at z 1, frame 47 at
	 * z 0.6328.
	 */
	protected void fitVolume() {
		// Math.max(1, …) keeps an empty volume from dividing by zero.
		double x = Math.max(1, volume.xVox);
		// Matrix4d takes its values row by row, so the last column is the translation: z' =
		// −zVox/x · z + max/x, while x is unchanged and y is scaled by yVox/x.
		m_Fit.setTransform(new Transform3D(new Matrix4d(1, 0, 0, 0, 0, volume.yVox / x, 0, 0, 0, 0, -volume.zVox / x,
				Math.max(volume.xVox, Math.max(volume.yVox, volume.zVox)) / x, 0, 0, 0, 1)));
	}

	/** drops all quads. */
	protected void clearData() {
		for (int i = 0; i < 6; i++) {
			((Group) axisSwitch.getChild(i)).removeAllChildren();
		}
	}

	/** a quad across x: corners (y, z) of the unit square. */
	protected void setCoordsX() {
		set(new double[] {0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1});
	}

	/**
	 * A quad across y: the corners (x, z) of the unit square, with y set later by setCurCoordY.
	 */
	protected void setCoordsY() {
		set(new double[] {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1});
	}

	/**
	 * A quad across z: the corners (x, y) of the unit square, with z set later by setCurCoordZ.
	 */
	protected void setCoordsZ() {
		set(new double[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0});
	}

	private void set(double[] c) {
		System.arraycopy(c, 0, quadCoords, 0, 12);
	}

	/** the quad at voxel x (of the reduced volume). */
	protected void setCurCoordX(double x) {
		// This writes only the x entry of the corners, so call it after setCoordsX, which resets
		// that entry to 0.
		setCoord(0, x / Math.max(1, volume.xVox));
	}

	protected void setCurCoordY(double y) {
		setCoord(1, y / Math.max(1, volume.yVox));
	}

	protected void setCurCoordZ(double z) {
		setCoord(2, z / Math.max(1, volume.zVox));
	}

	private void setCoord(int axis, double v) {
		for (int i = 0; i < 4; i++) {
			// Sets the same entry in all four corners. For example, setCurCoordZ(24) with zVox 48
			// puts every corner at z 0.5.
			quadCoords[i * 3 + axis] = v;
		}
	}

	/** a text label at (x, y, z). */
	public static Node createLabel(String s, float x, float y, float z) {
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3f(x, y, z));
		TransformGroup tg = new TransformGroup(t);
		// This is the Java 3D utility Text2D, not the panoramic annotation class.
		tg.addChild(new Text2D(s, new Color3f(Color.WHITE), "SansSerif", 12, Font.PLAIN));
		return tg;
	}
}
