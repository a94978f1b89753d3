/*
 * Shows an STL model in a Java 3D canvas, scaled and centred to fit the view, which the user turns
 * and zooms with mouse behaviors, and records the model-space points clicked on it. init() has to
 * run before updateImplant(), because it creates the transform group that every loaded model and
 * the ball markers hang under. updateImplant() replaces the shown model and resets that transform.
 * Each accepted click in pickBall() appends a point to m_BallBackupsCoords, rebuilds the markers
 * through showBalls() and advances the dialog's step; revertBall() removes the last point and
 * rebuilds the markers.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.SimpleUniverse;

import ralradex.tools.Obfuscator;

import romexis_lib_imaging.types.CImplantLib;

import torrotor.ui.STLImportDialog;

/**
 * Shows an STL model to turn (drag) and zoom (middle drag), and takes the points clicked on it
 * (model coordinates, shown as balls) for matching it to the volume.
 */
public class STLModelRenderer extends JPanel {

	/** the clicked model points. */
	public LinkedList<double[]> m_BallBackupsCoords = new LinkedList<double[]>();
	/**
	 * The model last set by updateImplant(); a load that yields no vertices leaves the previous
	 * one in place.
	 */
	public STLObjectJ3D m_STLObject;

	private SimpleUniverse m_Universe;
	private Canvas3D m_Canvas;
	/**
	 * The mouse behaviors write to this transform as well, and the balls are its children, so
	 * turning and zooming move the model and its markers together.
	 */
	private TransformGroup m_ModelTfx;
	private BranchGroup m_Model;
	private BranchGroup m_Balls;
	/**
	 * Half the bounding-box diagonal of the current model, used for the view scale and the ball
	 * size; it is 1 until a model is loaded.
	 */
	private double m_Radius = 1;
	private final STLImportDialog m_Dialog;

	/**
	 * The lib argument is not used here; the 3D view is built only by init().
	 */
	public STLModelRenderer(CImplantLib lib, STLImportDialog dialog) {
		super(new BorderLayout());
		m_Dialog = dialog;
		setPreferredSize(new Dimension(500, 500));
	}

	/** builds the view. */
	public void init() {
		m_Canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		add(m_Canvas, BorderLayout.CENTER);
		m_Universe = new SimpleUniverse(m_Canvas);
		m_Universe.getViewingPlatform().setNominalViewingTransform();
		BranchGroup root = new BranchGroup();
		// The behaviors and lights act only inside this sphere of radius 1000 around the origin.
		BoundingSphere bounds = new BoundingSphere(new Point3d(), 1000);
		m_ModelTfx = new TransformGroup();
		// These capabilities must be set before addBranchGraph makes the group live, or the later
		// setTransform and addChild calls on it would throw.
		m_ModelTfx.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_ModelTfx.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ModelTfx.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_ModelTfx.setCapability(Group.ALLOW_CHILDREN_WRITE);
		MouseRotate rotate = new MouseRotate(m_ModelTfx);
		rotate.setSchedulingBounds(bounds);
		MouseZoom zoom = new MouseZoom(m_ModelTfx);
		zoom.setSchedulingBounds(bounds);
		AmbientLight ambient = new AmbientLight(new Color3f(0.4f, 0.4f, 0.4f));
		ambient.setInfluencingBounds(bounds);
		DirectionalLight light = new DirectionalLight(new Color3f(1, 1, 1), new Vector3f(0, 0, -1));
		light.setInfluencingBounds(bounds);
		root.addChild(m_ModelTfx);
		root.addChild(rotate);
		root.addChild(zoom);
		root.addChild(ambient);
		root.addChild(light);
		m_Universe.addBranchGraph(root);
		// Clicks go to picking, while drags reach the rotate and zoom behaviors.
		m_Canvas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				pickBall(e.getX(), e.getY());
			}
		});
	}

	/** shows the model of the library entry (its source file; a crypted .stlo only when readable). */
	public void updateImplant(CImplantLib lib, ProgressMonitor pm) {
		String file = lib.getSourceFile();
		// The loader is chosen by extension, ignoring case and surrounding spaces: ".stlo" files
		// are read as a byte array, all others by path.
		STLObjectJ3D stl = file.trim().toUpperCase().endsWith(".STLO")
				? new STLObjectJ3D(Obfuscator.getCryptedFileAsByteArray(file), new Color3f(lib.getColor()))
				: new STLObjectJ3D(file, new Color3f(lib.getColor()));
		// With no vertices the method returns early, keeping the old model and leaving pm open.
		if (stl.getVertices() == null) {
			return;
		}
		// The bounding box starts inverted at plus and minus 1e30, so the first vertex sets both
		// corners.
		Point3d min = new Point3d(1e30, 1e30, 1e30), max = new Point3d(-1e30, -1e30, -1e30);
		for (Point3d p : stl.getVertices()) {
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
		// Example: corners (0,0,0) and (10,0,0) give radius 5 and scale 0.8/5 = 0.16. The 1e-6
		// floor avoids dividing by zero when all vertices coincide.
		m_Radius = Math.max(1e-6, max.distance(min) / 2);
		BranchGroup bg = stl.getBranchGroup();
		// Full intersection capability lets pickBall() read the exact point on the surface.
		PickTool.setCapabilities(stl.getShape(), PickTool.INTERSECT_FULL);
		Transform3D t = new Transform3D();
		t.setScale(0.8 / m_Radius);
		Transform3D c = new Transform3D();
		c.setTranslation(new Vector3d(-(min.x + max.x) / 2, -(min.y + max.y) / 2, -(min.z + max.z) / 2));
		// t*c applies the translation first, so the box centre moves to the origin before scaling;
		// a centre at (5,0,0) ends at (0,0,0).
		t.mul(c);
		m_ModelTfx.setTransform(t);
		// The old model is detached so that only one model hangs under the transform.
		if (m_Model != null) {
			m_Model.detach();
		}
		m_Model = bg;
		m_ModelTfx.addChild(bg);
		m_STLObject = stl;
		if (pm != null) {
			pm.close();
		}
	}

	/** picks a point on the model at the dialog's STL steps (0, 2, 4) and moves the dialog on. */
	private void pickBall(int x, int y) {
		// Picks are accepted only while a model is shown and, when there is a dialog, only at its
		// even steps below 6, that is 0, 2 and 4.
		if (m_Model == null || (m_Dialog != null && (m_Dialog.getStep() % 2 == 1 || m_Dialog.getStep() >= 6))) {
			return;
		}
		PickCanvas pc = new PickCanvas(m_Canvas, m_Model);
		pc.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
		// The pick is accepted within 2 pixels of the click.
		pc.setTolerance(2);
		pc.setShapeLocation(x, y);
		PickResult r = pc.pickClosest();
		if (r == null || r.numIntersections() == 0) {
			return;
		}
		PickIntersection pi = r.getIntersection(0);
		// The point is in the picked shape's local coordinates, which are model coordinates, so
		// balls placed under m_ModelTfx at these values sit on the surface.
		Point3d p = pi.getPointCoordinates();
		m_BallBackupsCoords.add(new double[] {p.x, p.y, p.z});
		showBalls();
		if (m_Dialog != null) {
			m_Dialog.nextStep();
		}
	}

	/** drops the last picked ball. */
	public void revertBall() {
		// On an empty list nothing is removed, but the markers are still rebuilt.
		if (!m_BallBackupsCoords.isEmpty()) {
			m_BallBackupsCoords.removeLast();
		}
		showBalls();
	}

	/**
	 * Replaces the whole marker group with a new detachable one built from the list, one sphere
	 * per point, with radius m_Radius/50 (0.1 for radius 5).
	 */
	private void showBalls() {
		if (m_Balls != null) {
			m_Balls.detach();
		}
		m_Balls = new BranchGroup();
		m_Balls.setCapability(BranchGroup.ALLOW_DETACH);
		for (double[] b : m_BallBackupsCoords) {
			Transform3D t = new Transform3D();
			t.setTranslation(new Vector3d(b));
			TransformGroup tg = new TransformGroup(t);
			tg.addChild(new Sphere((float) (m_Radius / 50)));
			m_Balls.addChild(tg);
		}
		m_ModelTfx.addChild(m_Balls);
	}

	/**
	 * Has no effect when init() never ran.
	 */
	public void destroy() {
		if (m_Universe != null) {
			m_Universe.cleanup();
		}
	}
}
