/*
 * Shows surface models on a Java 3D canvas, moves an orbit camera from mouse input, draws a 2D
 * overlay of measurements and a region of interest (ROI), and finds the mesh triangles or points
 * that fall inside that ROI. The camera is held as a center of interest (m_X, m_Y, m_Z) plus pan,
 * tilt and eye distance, which updateView composes into the view platform transform and also uses
 * to aim the directional light. Mouse handlers share an anchor point: mousePressed records it and
 * picks scene nodes, mouseDragged turns its change since the last event into camera, shape or ROI
 * edits, and mouseReleased finalizes. Each frame postRender clears an ARGB overlay image, draws
 * text, measurements and the ROI into it, and composites it over the 3D image; the overlay and the
 * triangle rasterizer are reallocated whenever the component is resized or shown. ROI selection
 * projects mesh vertices to pixels, optionally depth sorts the triangles, and rasterizes them into
 * a per-pixel triangle index buffer.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.renderer.OffScreenCanvas3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.ControllableShape3D.PickedAxis;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.typesg.AnnotationVertex;

/**
 * The canvas registers itself as its own mouse, wheel and component listener, so all input
 * handling and overlay resizing below runs on the events this component receives.
 */
public class PMCanvas3D extends Canvas3D implements MouseListener,
		MouseMotionListener, MouseWheelListener, ComponentListener {

	// Universe
	protected BranchGroup m_Scene;
	/**
	 * Created in the constructor; updateView returns early while it is still null.
	 */
	protected SimpleUniverse m_Universe;

	// Background color
	protected Background m_Background;

	// Light sources
	protected DirectionalLight m_DirectionalLight;

	/**
	 * Receives the camera's world position in updateView and is then negated, so the light shines
	 * from the camera position toward the world origin.
	 */
	protected Vector3f m_LightDirection = new Vector3f();

	// Control
	protected final Point m_Anchor = new Point(-1, -1);
	/**
	 * Mouse position at the press that started a rectangle ROI edit; drag and release offsets are
	 * measured from it, unlike m_Anchor, which moves with every drag event.
	 */
	protected final Point m_ROIAnchor = new Point(-1, -1);
	/**
	 * Starting camera pose used by the field initializers and resetCamera; pan and tilt are in
	 * degrees and the position values are in world units.
	 */
	protected final int INIT_PAN = 180;
	protected final int INIT_TILT = -90;
	protected final int INIT_X = 0;
	protected final int INIT_Y = 0;
	/**
	 * The right-click reset in mouseClicked writes 0, 0, 50 directly, matching these initial
	 * center-of-interest values.
	 */
	protected final int INIT_Z = 50;
	protected final int INIT_EYE_POS = 600;
	protected int m_Pan = INIT_PAN;
	protected int m_Tilt = INIT_TILT;
	protected double m_X = INIT_X;
	protected double m_Y = INIT_Y;
	protected double m_Z = INIT_Z;
	protected double m_EyePos = INIT_EYE_POS;
	/**
	 * Field of view in degrees; converted to radians each time it is handed to the View.
	 */
	protected int m_FOV = 60;

	/**
	 * Cleared on every press and set on every drag event; mouseClicked and mouseReleased use it to
	 * tell a plain click from a drag.
	 */
	protected boolean m_Dragged = false;
	/**
	 * Set when a press picks a shape and selects it, cleared when the press picks nothing;
	 * mouseReleased deselects everything after a plain click only when this is false.
	 */
	protected boolean m_SomethingSelected = false;

	// ROI
	protected volatile Shape m_ROI = new GeneralPath(Path2D.WIND_NON_ZERO);
	/**
	 * Copy of the rectangle ROI taken at press time; each drag event rebuilds the ROI from this
	 * copy plus the total offset from m_ROIAnchor, so movements do not accumulate rounding across
	 * events.
	 */
	protected Rectangle2D m_CacheROI = new Rectangle2D.Double();

	protected GraphicsContext3D m_GC3D;

	// Reusable transformation objects
	protected Point2d m_TmpPnt2d = new Point2d();
	/**
	 * Scratch point; get3DTo2DPointVW copies its input into this field before transforming, so
	 * callers that pass this same field get a self-copy and still get the right result.
	 */
	protected Point3d m_TmpPnt3d = new Point3d();
	/**
	 * Scratch transform overwritten by both get3DTo2DPointVW and the ROI selection methods; none
	 * of these are reentrant.
	 */
	protected Transform3D m_TmpTfx = new Transform3D();

	/**
	 * Which part of the ROI the press landed on: a corner resizes with the opposite corner fixed,
	 * BASE moves the whole ROI, and NONE starts a new rectangle from the press point.
	 */
	public enum ClickedROIControl {
		NONE, BASE, UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
	}

	/**
	 * Chosen in the constructor as GENERAL_PATH; the rectangle branches cast m_ROI to Rectangle2D.
	 */
	public enum ROIType {
		NONE, RECTANLE, GENERAL_PATH
	}

	/**
	 * Side length in pixels of the rectangle ROI corner boxes; half of it, 3 by integer division,
	 * is the hit tolerance around each corner in mousePressed.
	 */
	private int m_ControlBoxSide = 7;

	/**
	 * Set in mousePressed and read by mouseDragged and mouseReleased; reset to NONE after a
	 * shifted rectangle release.
	 */
	ClickedROIControl m_ClickedROIControl;
	ROIType m_ROIType;

	/**
	 * Selects which action a press or drag performs; the camera rotates on drag in MOVE, MEASURE,
	 * MEASURE_2SURF and ROI modes only while Alt is held.
	 */
	public static enum GUIMode {
		VIEW, MOVE, SHOW_MEASUREMENTS, MEASURE, MEASURE_2SURF, SELECT_MEASUREMENT, ROI
	}

	GUIMode m_GUIMode = GUIMode.VIEW;

	public static enum ProjectionMode {
		PERSPECTIVE, PARALLEL
	}

	/**
	 * Kept in step with m_IsParallelProjection by setProjectionMode; the rendering code reads the
	 * boolean, not this enum.
	 */
	ProjectionMode m_ProjectionMode = ProjectionMode.PERSPECTIVE;

	// For general path ROI
	protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<Point>();
	/**
	 * Once true, presses stop adding vertices and a press inside the path lets a drag move it;
	 * clearROI is the only place that sets it back to false.
	 */
	protected boolean m_GP_ROI_finished = false;

	// Temporary variables
	Transform3D m_LocalToVW = new Transform3D();
	/**
	 * Scratch geometry reused by postRender to avoid allocating per vertex every frame.
	 */
	Point3d m_P3d = new Point3d();
	Point3d m_P3d_1 = new Point3d();
	Point3d m_P3d_2 = new Point3d();
	Point2d m_P2d_1 = new Point2d();
	Point2d m_P2d_2 = new Point2d();
	/**
	 * Re-pointed in postRender at each measurement's cached GeneralPath, which is then reset and
	 * rebuilt.
	 */
	GeneralPath m_GP = new GeneralPath();
	Rectangle2D m_Box = new Rectangle2D.Double();

	// Picking
	protected PickCanvas m_PickCanvas;

	// Triangle depth test
	protected TriangleRasterizer m_Rasterizer;

	// Measurements
	protected LinkedList<Point3d> m_Measurements = new LinkedList<Point3d>();

	// Viewing transform
	protected boolean m_IsParallelProjection = false;
	/**
	 * Parallel projection sets the physical screen size from m_Zoom only on its first updateView;
	 * later zoom is done by the wheel scaling that size directly.
	 */
	protected boolean m_ParallelProjectionInitDone = false;
	/**
	 * Screen scale passed to the View under the explicit scale policy in parallel projection.
	 */
	protected double m_Scale = 1.0;
	/**
	 * Physical screen width per pixel used to initialize parallel projection; the wheel handler
	 * keeps it equal to m_PixelSize.
	 */
	protected double m_Zoom = 0.6;
	/**
	 * Recomputed from the physical screen width divided by the canvas width in mouseWheelMoved.
	 */
	protected double m_PixelSize = m_Zoom;

	// Rotation
	protected boolean m_ArcClicked = false;

	/**
	 * Axis chosen at press time in MOVE mode; drags pass it to the shape's translate and rotate
	 * calls, and postRender shows it as an X, Y or Z label.
	 */
	protected PickedAxis m_AxisDragDirection = PickedAxis.NONE;

	// Display text
	protected boolean m_ShowRotationAngle = false;
	/**
	 * Draws m_UpperLeftImage at pixel (20, 20) when true and the image is not null.
	 */
	protected boolean m_ShowUpperLeftImage = false;
	protected BufferedImage m_UpperLeftImage = null;
	protected double m_RotationAngle = 0;
	protected boolean m_ShowTranslationLength = false;
	/**
	 * Set from translatePixels during left-button shape drags and shown in mm while
	 * m_ShowTranslationLength is true.
	 */
	protected double m_TranslationLength = 0;

	// Cursors
	public static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);

	// Overlay image
	volatile BufferedImage m_BIOverlay = null;
	/**
	 * Graphics of m_BIOverlay; postRender reads it once into a local because resize events can
	 * replace it at any time.
	 */
	volatile Graphics2D m_OverlayG2D = null;

	/**
	 * Formats overlay numbers with exactly one decimal, for example 12.345 becomes 12.3.
	 */
	DecimalFormat m_DecFormat = new DecimalFormat("0.0");

	Font m_InfoFont = new Font("Arial", Font.PLAIN, 12);

	// Reusable transformation objects
	Transform3D m_COI = new Transform3D();
	/**
	 * Reused pieces of the camera transform built in getCameraInWorldTfx and the two-button pan in
	 * mouseDragged.
	 */
	Transform3D m_TfxPan = new Transform3D();
	Transform3D m_TfxTilt = new Transform3D();
	Transform3D m_TfxZ = new Transform3D();
	Transform3D m_TfxTemp = new Transform3D();
	Transform3D m_ViewTransform = new Transform3D();
	Transform3D m_TfxTranslate = new Transform3D();
	Transform3D m_NewCaminW = new Transform3D();
	Transform3D m_COIinCam = new Transform3D();
	Transform3D m_NewCOIinW = new Transform3D();
	Vector3d m_COIVector = new Vector3d();

	// Controlled shapes
	LinkedList<ControllableShape3D> m_ControlledShapes = new LinkedList<ControllableShape3D>(); // Queue for controlled
																								// shapes
	Transform3D m_Tfx3D = new Transform3D();
	/**
	 * Matrix form of a shape's transform; its last column (m03, m13, m23) is the translation
	 * written back to surface parameters.
	 */
	Matrix4d m_TfxMatrix = new Matrix4d();
	/**
	 * Euler angles taken from m_TfxMatrix by MatrixOp and stored as a surface model's rotation.
	 */
	Vector3d m_EulerAngles = new Vector3d();

	// Current surface model
	ControllableShape3D m_CurCS;

	// Hidden controlled shape (used for two-surface measurements)
	ControllableShape3D m_HiddenCS;

	// For snapshots
	OffScreenCanvas3D m_OffScreenCanvas3D;
	/**
	 * Replaced by each snapshot click and trimmed of black edges; null until the first snapshot
	 * succeeds.
	 */
	BufferedImage m_Snapshot;

	private EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * The scene, light and background are stored, not built here; the caller owns the scene graph,
	 * and updateView later writes the light direction and mouseClicked the background color.
	 */
	public PMCanvas3D(GraphicsConfiguration gc, boolean isOffScreen, BranchGroup scene, DirectionalLight light,
			Background background) {
		// Constructing through the superclass with isOffScreen decides whether this canvas renders
		// to the screen or to an off-screen buffer.
		super(gc, isOffScreen);

		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);

		// Directional light
		m_DirectionalLight = light;

		// Create the virtual universe
		m_Universe = new SimpleUniverse(this);
		// The nominal viewing transform is only a start; the first updateView replaces it with the
		// orbit camera transform.
		m_Universe.getViewingPlatform().setNominalViewingTransform();
		// m_IsParallelProjection still has its initial value false here, so the perspective field
		// of view is what the constructor sets up.
		if (m_IsParallelProjection) {
			m_Universe.getViewer().getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
			m_Universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
			m_Universe.getViewer().getView().setScreenScale(m_Scale);
		} else {
			m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
		}
		// A 10 ms minimum frame cycle caps rendering at about 100 frames per second.
		m_Universe.getViewer().getView().setMinimumFrameCycleTime(10);

		m_Scene = scene;
		m_Background = background;

		// Set up picking
		m_PickCanvas = new PickCanvas(PMCanvas3D.this, m_Universe.getLocale());
		// Zero tolerance picks exact ray-geometry hits; the NODE and CLOSEST_INTERSECTION_POINT
		// flags supply the node and hit point that mouseClicked and mousePressed read from the
		// first sorted result.
		m_PickCanvas.setTolerance(0);
		m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);

		// Initialize depth test
		m_Rasterizer = new TriangleRasterizer(getWidth(), getHeight());

		// Initialize ROI
		m_ROIType = ROIType.GENERAL_PATH;

		// Add component listener
		addComponentListener(this);
	}

	/**
	 * Returns the universe built in the constructor, whose view and viewing platform updateView
	 * reconfigures.
	 */
	public SimpleUniverse getUniverse() {
		return m_Universe;
	}

	/**
	 * Resets to an empty general path whatever m_ROIType is, so the next ROI-mode presses start a
	 * new polygon; the point list and the finished flag are cleared under the same lock that
	 * postRender and mouseDragged use.
	 */
	public void clearROI() {
		m_CacheROI = new Rectangle2D.Double();
		m_ROI = new GeneralPath(Path2D.WIND_NON_ZERO);

		synchronized (m_GP_ROI_Points) {
			m_GP_ROI_Points.clear();
			m_GP_ROI_finished = false;
		}

		updateView();
	}

	/**
	 * Set by preRender and read by postSwap to time one frame.
	 */
	long startTime = 0;

	/**
	 * Java 3D calls this before rendering each frame; it only records the start time.
	 */
	public void preRender() {
		startTime = System.nanoTime();
	}

	/**
	 * Java 3D calls this after the 3D scene is drawn; everything goes into the off-screen overlay
	 * image except the upper-left image and the angle or length text, which are drawn straight
	 * through the Java 3D 2D graphics.
	 */
	public void postRender() {
		J3DGraphics2D j3dg2d = getGraphics2D();
		// Reads the volatile field once so a resize on another thread cannot swap the graphics
		// object midway through drawing.
		Graphics2D g2d = m_OverlayG2D;

		// The overlay may not exist yet if no resize or show event has arrived; allocation is
		// tried here, and the frame's overlay is skipped if the canvas still has zero size.
		if (g2d == null) {
			try {
				allocateOverlayAndRasterImages();
			} catch (Exception e) {
				e.printStackTrace();
			}

			g2d = m_OverlayG2D;

			if (g2d == null)
				return;
		}

		// Clear overlay before drawing anything

		Composite oldComposite = g2d.getComposite();
		// The Clear composite makes every overlay pixel fully transparent, so shapes from the
		// previous frame do not remain; the old composite is restored before anything is drawn.
		g2d.setComposite(AlphaComposite.Clear);
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setComposite(oldComposite);

		Font j3dOldFont = j3dg2d.getFont();
		// Set to false once any measurement is drawn.
		boolean isOverlayImageEmpty = true;

		// Anti-alias
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Draw upper left image info
		if (m_ShowUpperLeftImage) {
			if (m_UpperLeftImage != null) {
				j3dg2d.drawImage(m_UpperLeftImage, 20, 20, m_UpperLeftImage.getWidth(), m_UpperLeftImage.getHeight(),
						null);
				// Flushing right away pushes the image to the canvas before the overlay is
				// composited.
				j3dg2d.flush(true);
			}
		}

		// The font is set once here; each text branch restores the old Java 3D font after drawing.
		if (m_ShowRotationAngle || m_ShowTranslationLength) {
			j3dg2d.setColor(Color.WHITE);
			j3dg2d.setFont(m_InfoFont);
		}

		// Draw rotation angle info
		if (m_ShowRotationAngle) {
			String axis = "";

			// Maps the dragged axis to a label; NONE leaves an empty label, giving text like ":
			// 30.0 deg".
			if (m_AxisDragDirection == PickedAxis.X_AXIS) {
				axis = "X";
			} else if (m_AxisDragDirection == PickedAxis.Y_AXIS) {
				axis = "Y";
			}

			if (m_AxisDragDirection == PickedAxis.Z_AXIS) {
				axis = "Z";
			}

			// The angle is stored in radians; for example 0.5236 rad is shown as "Z: 30.0 deg" at
			// the lower left, 5 pixels above the bottom edge.
			j3dg2d.drawString(axis + ": " + m_DecFormat.format(Math.toDegrees(m_RotationAngle)) + " deg ", 3,
					getHeight() - 5);
			j3dg2d.flush(true);
			j3dg2d.setFont(j3dOldFont);
		}
		// Draw translation length info
		else if (m_ShowTranslationLength) {
			String axis = "";

			if (m_AxisDragDirection == PickedAxis.X_AXIS) {
				axis = "X";
			} else if (m_AxisDragDirection == PickedAxis.Y_AXIS) {
				axis = "Y";
			}

			if (m_AxisDragDirection == PickedAxis.Z_AXIS) {
				axis = "Z";
			}

			// Translation is shown in the mode's readout only when no rotation readout is active,
			// because this is an else branch.
			j3dg2d.drawString(axis + ": " + m_DecFormat.format(m_TranslationLength) + " mm ", 3, getHeight() - 5);
			j3dg2d.flush(true);
			j3dg2d.setFont(j3dOldFont);
		}

		else if (m_GUIMode == GUIMode.SHOW_MEASUREMENTS || m_GUIMode == GUIMode.MEASURE
				|| m_GUIMode == GUIMode.MEASURE_2SURF || m_GUIMode == GUIMode.SELECT_MEASUREMENT) {

			// The shape list is collected again every frame, so shapes added or removed from the
			// scene appear without extra bookkeeping.
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

			for (ControllableShape3D cs : controlledShapes) {
				// Only shapes whose user data is a SurfaceModel carry measurements.
				if (cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
					continue;

				SurfaceModel sm = (SurfaceModel) cs.getUserData();

				// Get local to VWorld transformation
				cs.getTransform(m_LocalToVW);

				// For each measurement, draw a curve and the measurement points
				LinkedList<CAnnotation> measurements = sm.getMeasurements();

				// Holding the list's lock keeps the iteration consistent with code that adds or
				// selects measurements on the same list.
				synchronized (measurements) {
					if (measurements == null)
						continue;

					// The last measurement in the list is the one that still gets no running total
					// below.
					CAnnotation last = null;

					if (measurements != null && !measurements.isEmpty())
						last = measurements.getLast();

					for (CAnnotation measurement : measurements) {
						if (measurement == null || measurement.getVertices() == null
								|| measurement.getVertices().size() == 0)
							continue;

						// Only annotations with status 1 are drawn; mousePressed uses the same
						// status for hit testing.
						if (measurement.getAnnotation().getStatus() != 1)
							continue;

						if (isOverlayImageEmpty)
							isOverlayImageEmpty = false;

						int offset = 1;

						boolean first = true;

						// The first shape of each annotation caches its screen path; mousePressed
						// in SELECT_MEASUREMENT hit-tests clicks against this cached path, so it
						// is only as current as the last frame.
						Shape[] shapes = measurement.getShapes();

						if (shapes == null) {
							shapes = new Shape[1];
							measurement.setShapes(shapes);
							shapes[0] = new GeneralPath();
						}

						// Reusing the cached path and resetting it keeps one GeneralPath per
						// annotation instead of allocating a new one every frame.
						m_GP = (GeneralPath) shapes[0]; // Reuse GeneralPath
														// objects to save GC
						m_GP.reset();

						LinkedList<AnnotationVertex> vertices = measurement.getVertices();

						for (AnnotationVertex vertex : vertices) {
							// Vertex coordinates are divided by 1000 before applying the shape
							// transform, for example 12500 becomes 12.5 in model coordinates.
							m_P3d.set(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);

							// Transform to VWorld and draw measurement points
							m_LocalToVW.transform(m_P3d, m_TmpPnt3d);
							// Model point to VWorld with the shape transform, then VWorld to pixel
							// via the image plate.
							get3DTo2DPointVW(m_TmpPnt3d, m_P2d_1);

							if (first) {
								m_GP.moveTo(m_P2d_1.x, m_P2d_1.y);
								first = false;
							} else {
								m_GP.lineTo(m_P2d_1.x, m_P2d_1.y);
							}

							// Selected measurements are drawn blue, all others red.
							if (measurement.isSelected())
								g2d.setColor(Color.BLUE);
							else
								g2d.setColor(Color.RED);

							g2d.draw(m_GP);
						}

						// Draw vertex boxes
						for (AnnotationVertex vertex : vertices) {
							m_P3d.set(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);

							// Transform to VWorld and draw measurement points
							m_LocalToVW.transform(m_P3d, m_TmpPnt3d);
							get3DTo2DPointVW(m_TmpPnt3d, m_P2d_1);

							// Draw box
							m_Box.setRect(m_P2d_1.x - offset, m_P2d_1.y - offset, 3, 3);

							g2d.setColor(Color.WHITE);
							g2d.fill(m_Box);
							g2d.setColor(Color.GRAY);
							g2d.draw(m_Box);
						}

						// Draw length
						double total = 0;

						// Segment i joins vertex i to vertex i + 1, so a measurement with n
						// vertices gets n - 1 segment labels.
						if (vertices.size() > 1) {
							for (int i = 0; i < vertices.size() - 1; i++) {
								m_P3d_1.set(vertices.get(i).getX() / 1000.0, vertices.get(i).getY() / 1000.0,
										vertices.get(i).getZ() / 1000.0);
								m_P3d_2.set(vertices.get(i + 1).getX() / 1000.0, vertices.get(i + 1).getY() / 1000.0,
										vertices.get(i + 1).getZ() / 1000.0);

								// Transform to VWorld and calculate distance
								m_LocalToVW.transform(m_P3d_1, m_TmpPnt3d);
								get3DTo2DPointVW(m_TmpPnt3d, m_P2d_1);
								m_LocalToVW.transform(m_P3d_2, m_TmpPnt3d);
								get3DTo2DPointVW(m_TmpPnt3d, m_P2d_2);

								// Length is measured between the model coordinate points, not the
								// projected ones, so the label does not change with zoom or camera
								// angle.
								double length = m_P3d_2.distance(m_P3d_1);

								total += length;

								// Draw shadow
								g2d.setColor(Color.BLACK);
								// Text is drawn first in black, one pixel down and right, then in
								// white at the segment midpoint, giving a shadow that stays
								// readable on any surface color.
								g2d.drawString(m_DecFormat.format(length),
										(float) ((m_P2d_1.x + m_P2d_2.x) / 2.0 + 0.5) + 1,
										(float) ((m_P2d_1.y + m_P2d_2.y) / 2.0 + 0.5) + 1);

								// Draw text
								g2d.setColor(Color.WHITE);
								g2d.drawString(m_DecFormat.format(length), (float) ((m_P2d_1.x + m_P2d_2.x) / 2.0 + 0.5),
										(float) ((m_P2d_1.y + m_P2d_2.y) / 2.0 + 0.5));

								// Draw the total length if necessary
								if (measurement != last && vertices.size() > 2 && i == vertices.size() - 2) {
									// Draw shadow
									g2d.setColor(Color.BLACK);
									// The running total is drawn at the end vertex only for
									// measurements with more than two vertices that are not the
									// list's last one; for example segments 2.0 and 3.5 give "=
									// 5.5".
									g2d.drawString("= " + m_DecFormat.format(total), (float) (m_P2d_2.x + 0.5) + 1,
											(float) (m_P2d_2.y + 0.5) + 1);

									// Draw text
									g2d.setColor(Color.WHITE);
									g2d.drawString("= " + m_DecFormat.format(total), (float) (m_P2d_2.x + 0.5),
											(float) (m_P2d_2.y + 0.5));
								}
							}
						}
					}
				}
			}
		}

		// Draw ROI
		if (m_ROIType == ROIType.RECTANLE) {
			// Rectangle ROI editing keeps m_ROI a Rectangle2D; this cast relies on that.
			Rectangle2D roi = (Rectangle2D) m_ROI;

			// Draw ROI
			Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, 0.35f);
			// SRC with alpha 0.35 writes a translucent gray fill into the transparent overlay
			// instead of blending with it.
			g2d.setComposite(c);
			g2d.setColor(Color.GRAY);
			g2d.fill(m_ROI);
			g2d.setColor(Color.BLUE);
			g2d.draw(m_ROI);

			// Draw control boxes
			int offset = m_ControlBoxSide / 2;
			// One scratch rectangle is reused for all four corner boxes.
			Rectangle2D box = new Rectangle2D.Double();

			// Upper-left
			box.setRect(roi.getX() - offset, roi.getY() - offset, m_ControlBoxSide, m_ControlBoxSide);
			// Each box is m_ControlBoxSide wide and centered on a corner, for example a corner at
			// (100, 50) gives a box from (97, 47) to (104, 54); mousePressed hit-tests the same
			// areas.
			g2d.setColor(Color.WHITE);
			g2d.fill(box);

			// Upper-right
			box.setRect(roi.getX() + roi.getWidth() - offset, roi.getY() - offset, m_ControlBoxSide, m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);

			// Lower-right
			box.setRect(roi.getX() + roi.getWidth() - offset, roi.getY() + roi.getHeight() - offset, m_ControlBoxSide,
					m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);

			// Lower-left
			box.setRect(roi.getX() - offset, roi.getY() + roi.getHeight() - offset, m_ControlBoxSide,
					m_ControlBoxSide);
			g2d.setColor(Color.WHITE);
			g2d.fill(box);
		}
		// Draw ROI as a general path
		else {
			// Draw ROI
			Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, 0.35f);
			// The general path is filled translucent like the rectangle ROI.
			g2d.setComposite(c);
			g2d.setColor(Color.GRAY);
			g2d.fill(m_ROI);
			// The opaque composite is restored before the outline, so the blue border is drawn
			// solid.
			g2d.setComposite(oldComposite);
			g2d.setColor(Color.BLUE);
			g2d.draw(m_ROI);

			// Draw vertex boxes
			int offset = 1;

			if (isOverlayImageEmpty)
				isOverlayImageEmpty = (m_GP_ROI_Points.size() == 0);

			// Vertex markers are read under the lock that mousePressed and mouseDragged also use
			// to change the points.
			synchronized (m_GP_ROI_Points) {
				for (Point p : m_GP_ROI_Points) {
					// Draw box
					Rectangle2D box = new Rectangle2D.Double();

					// Same 3 by 3 marker layout as measurement vertices, centered on the clicked
					// pixel.
					box.setRect(p.getX() - offset, p.getY() - offset, 3, 3);
					g2d.setColor(Color.WHITE);
					g2d.fill(box);
					g2d.setColor(Color.GRAY);
					g2d.draw(box);
				}
			}

			// Draw snapshot icon
			int w = m_BIOverlay.getWidth();
			// The 16-pixel icon sits 26 pixels from the right and 16 from the top; mouseClicked
			// hit-tests the same rectangle, for example x 774 to 790 and y 16 to 32 on an
			// 800-pixel-wide canvas, so the two places must change together.
			g2d.drawImage(ResImg.loadImage("i_snapshot_shadow_16.png"), w - 26, 16, null);
		}

		// Restoring the composite leaves the overlay graphics in a normal state for the next frame
		// before the whole image is composited over the 3D frame.
		g2d.setComposite(oldComposite);

		// Java 3D graphics handling
		j3dg2d.drawAndFlushImage(m_BIOverlay, 0, 0, this);
	}

	/**
	 * Measures the seconds from preRender to the buffer swap, for example 16,000,000 ns gives
	 * 0.016.
	 */
	@Override
	public void postSwap() {
		long endTime = System.nanoTime();

		double execTime = (endTime - startTime) / 1000000000.0;
	}

	/**
	 * The mode changes how presses and drags are handled; updateView triggers a redraw so the
	 * overlay matches the new mode.
	 */
	public void setGUIMode(GUIMode mode) {
		m_GUIMode = mode;
		updateView();
	}

	public GUIMode getGUIMode() {
		return m_GUIMode;
	}

	/**
	 * Builds camera-in-world as: translate to the center of interest, rotate about Z by pan,
	 * rotate about X by minus tilt, then move m_EyePos along the rotated Z axis, so the camera
	 * orbits the center at that distance; for example tilt -90 gives a 90 degree X rotation. The
	 * shared m_ViewTransform is returned, so callers see later changes to it.
	 */
	private Transform3D getCameraInWorldTfx() {
		// Calculate new transformation for view platform
		m_COI.setTranslation(new Vector3d(m_X, m_Y, m_Z));
		m_TfxPan.rotZ(Math.toRadians(m_Pan));
		m_TfxTilt.rotX(Math.toRadians(-m_Tilt));
		m_TfxZ.setTranslation(new Vector3d(0, 0, m_EyePos));

		// Combination
		m_TfxTemp.mul(m_COI, m_TfxPan);
		m_TfxTemp.mul(m_TfxTemp, m_TfxTilt);
		m_ViewTransform.mul(m_TfxTemp, m_TfxZ);

		return m_ViewTransform;
	}

	// Move camera based on m_X, m_Y, m_Z, m_Pan, and m_Tilt
	public void updateView() {
		// Listeners can call this before the universe exists, and returning early avoids touching
		// the view then.
		if (m_Universe == null)
			return;

		// Refresh controlled shapes
		refreshControlledShapes();

		// Controlled shapes are refreshed first so they draw with their current state when the
		// camera moves.
		m_ViewTransform = getCameraInWorldTfx();

		// The translation part of the camera transform is the camera position; negating it points
		// the light from the camera toward the world origin, not toward the center of interest.
		m_ViewTransform.get(m_LightDirection);
		m_LightDirection.negate();
		m_DirectionalLight.setDirection(m_LightDirection);

		if (m_IsParallelProjection) {
			// Do initialization for parallel projection if necessary
			if (!m_ParallelProjectionInitDone) {
				// Pixel size restarts from m_Zoom when parallel projection is first set up.
				m_PixelSize = m_Zoom;

				Screen3D screen3D = getScreen3D();
				double sw = screen3D.getPhysicalScreenWidth();
				double sh = screen3D.getPhysicalScreenHeight();
				double aspectRatio = 1;

				// Keeps the screen's height-to-width ratio; a zero physical width falls back to a
				// ratio of 1.
				if (sw > 0)
					aspectRatio = sh / sw;

				int width = (int) getSize().getWidth();
				int height = (int) getSize().getHeight();

				// Physical width equals pixel size times canvas width, for example 0.6 by 800
				// pixels gives 480, with height 480 times the aspect ratio.
				screen3D.setPhysicalScreenWidth(m_PixelSize * width);
				screen3D.setPhysicalScreenHeight(m_PixelSize * width * aspectRatio);
				m_ParallelProjectionInitDone = true;
			}

			// Set parallel projection parameters
			m_Universe.getViewer().getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
			m_Universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
			m_Universe.getViewer().getView().setScreenScale(m_Scale);
		} else {
			// Set the field of view
			m_Universe.getViewer().getView().setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
			// In perspective mode only the field of view decides the zoom; the eye distance
			// changes how much of the scene fills it.
			m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
		}

		// Set the back clip distance
		m_Universe.getViewer().getView().setBackClipDistance(10000.0);

		// Set camera viewing transform
		m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(m_ViewTransform);
	}

	/**
	 * Projects a VWorld point to canvas pixels in two steps, VWorld to image plate and image plate
	 * to pixel; it writes the result into point2d, returns it, and overwrites m_TmpPnt3d and
	 * m_TmpTfx.
	 */
	public Point2d get3DTo2DPointVW(Point3d point3d, Point2d point2d) {
		// Transform into image plate
		m_TmpPnt3d.set(point3d);
		getVworldToImagePlate(m_TmpTfx);
		m_TmpTfx.transform(m_TmpPnt3d);

		// Convert into pixel location
		getPixelLocationFromImagePlate(m_TmpPnt3d, point2d);

		return point2d;
	}

	/**
	 * Expects a point already in image plate coordinates, as the ROI selection methods produce
	 * with their combined transform.
	 */
	public Point2d get3DTo2DPoint(Point3d point3d, Point2d point2d) {
		// Convert into pixel location
		getPixelLocationFromImagePlate(point3d, point2d);

		return point2d;
	}

	// Assumes that point is in VWorld coordinates
	public boolean isPointInsideROI(Point3d point) {
		// The test is done in pixel space against the current ROI shape; an empty ROI contains no
		// point.
		get3DTo2DPointVW(point, m_TmpPnt2d);
		return m_ROI.contains(m_TmpPnt2d.x, m_TmpPnt2d.y);
	}

	/*
	 * Camera moves by: + translation in screen x direction ==> -translation in
	 * world x + translation in screen y direction ==> + translation in world y.
	 * (Camera rotates by:) + rotation in screen x dir. ==> + rotation in world
	 * z. + rotation in screen y dir. ==> - rotation in world x.
	 */
	public void mouseDragged(MouseEvent me) {
		// The hand cursor and drag flag are set on every drag event; mousePressed and
		// mouseReleased restore the default cursor.
		this.setCursor(HAND_CURSOR);
		m_Dragged = true;

		// The x,y location of the mouse
		int x = me.getX();
		int y = me.getY();

		// Compute difference with anchor point
		int dx = (short) (x - m_Anchor.x);
		int dy = (short) (y - m_Anchor.y);

		// Alt or Ctrl in ROI mode lets the drag fall through to the camera branches instead of
		// editing the ROI.
		if (m_GUIMode == GUIMode.ROI && !me.isAltDown() && !me.isControlDown()) {
			if (m_ROIType == ROIType.RECTANLE) {
				Rectangle2D roi = (Rectangle2D) m_ROI;

				// ROI is rectangle
				int dxROI = me.getX() - (int) m_ROIAnchor.getX();
				int dyROI = me.getY() - (int) m_ROIAnchor.getY();

				// Moving the upper-left corner keeps the lower-right fixed; for cache (100, 100,
				// 50, 40) and dx 20 the result is x 120 and width 30, while dx 70 gives width -20,
				// which flips to x 150, width 20, right of the old right edge.
				if (m_ClickedROIControl == ClickedROIControl.UPPER_LEFT) {
					int roix = (int) m_CacheROI.getX() + dxROI;
					int w = (int) m_CacheROI.getWidth() - dxROI;
					if (w < 0) {
						roix += w;
						w = -w;
					}

					int roiy = (int) m_CacheROI.getY() + dyROI;
					int h = (int) m_CacheROI.getHeight() - dyROI;
					if (h < 0) {
						roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
						h = -h;
					}
					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.UPPER_RIGHT) {
					// Moving the upper-right corner keeps the left edge unless the width goes
					// negative; for cache x 100, width 50 and dx -70 the width is -20, so x
					// becomes 80 and the width 20.
					int roix = (int) m_CacheROI.getX();
					int w = (int) m_CacheROI.getWidth() + dxROI;
					if (w < 0) {
						roix += w;
						w = (int) m_CacheROI.getX() - roix;
					}

					int roiy = (int) m_CacheROI.getY() + dyROI;
					int h = (int) m_CacheROI.getHeight() - dyROI;
					if (h < 0) {
						roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
						h = -h;
					}
					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.LOWER_RIGHT) {
					// The lower-right corner moves both width and height with the mouse; a
					// negative size flips the rectangle to the other side of the fixed upper-left
					// corner.
					int roix = (int) m_CacheROI.getX();
					int w = (int) m_CacheROI.getWidth() + dxROI;

					if (w < 0) {
						roix += w;
						w = (int) m_CacheROI.getX() - roix;
					}

					int roiy = (int) m_CacheROI.getY();
					int h = (int) m_CacheROI.getHeight() + dyROI;
					if (h < 0) {
						roiy += h;
						h = (int) m_CacheROI.getY() - roiy;
					}

					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.LOWER_LEFT) {
					// The lower-left corner moves x and width in opposite directions and height
					// with the mouse, keeping the upper-right corner fixed.
					int roix = (int) m_CacheROI.getX() + dxROI;
					int w = (int) m_CacheROI.getWidth() - dxROI;
					if (w < 0) {
						roix += w;
						w = -w;
					}

					int roiy = (int) m_CacheROI.getY();
					int h = (int) m_CacheROI.getHeight() + dyROI;
					if (h < 0) {
						roiy += h;
						h = (int) m_CacheROI.getY() - roiy;
					}
					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.BASE) {
					// Move rectangle
					roi.setRect(m_CacheROI.getX() + dxROI, m_CacheROI.getY() + dyROI, m_CacheROI.getWidth(),
							m_CacheROI.getHeight());

					// Only moving the whole rectangle asks for a redraw here.
					updateView();
				} else {
					// A press outside the rectangle and its corners draws a new one spanning the
					// anchor and the mouse, for example anchor (200, 150) and mouse (120, 180)
					// give (120, 150, 80, 30).
					roi.setRect(Math.min(me.getX(), m_ROIAnchor.x), Math.min(me.getY(), m_ROIAnchor.y),
							Math.abs(me.getX() - m_ROIAnchor.x), Math.abs(me.getY() - m_ROIAnchor.y));
				}
			} else if (m_ROIType == ROIType.GENERAL_PATH) {
				// A general path ROI can only be moved, and only after it is closed and the press
				// landed inside it.
				GeneralPath gp = (GeneralPath) m_ROI;

				if (m_GP_ROI_finished) {
					if (m_ClickedROIControl == ClickedROIControl.BASE) {
						// Move path
						AffineTransform at = new AffineTransform();
						// The path is translated in place by the offset since the last event, so
						// each event adds only its own small step.
						at.translate(dx, dy);
						gp.transform(at);

						// Move vertices
						synchronized (m_GP_ROI_Points) {
							// Vertex markers get the same offset so postRender draws them on the
							// moved outline.
							for (Point p : m_GP_ROI_Points) {
								p.x += dx;
								p.y += dy;
							}
						}

						updateView();
					}
				}
			}
		}
		// Check if we are dragging a controlled shape in X, Y, or Z
		// direction or rotating the shape
		else if (m_GUIMode == GUIMode.MOVE && !me.isAltDown()) {

			// Every controlled shape in the scene is gathered; only selected ones are changed
			// below.
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

			if (m_ArcClicked) {
				// The ray from the eye through the mouse pixel is intersected with the rotation
				// arc picked at press time.
				PickRay pickRay = createPickRay(this, me.getX(), me.getY());
				Point3d eyepos = new Point3d();
				Vector3d ray = new Vector3d();
				pickRay.get(eyepos, ray);

				for (int i = 0; i < controlledShapes.size(); i++) {
					// Rotate the selected shape
					if (controlledShapes.get(i) != null) {
						if (controlledShapes.get(i).isSelected()) {
							// The shape computes the angle from the ray and the arc start locked
							// in mousePressed; the result is shown by postRender.
							m_RotationAngle = controlledShapes.get(i).calculateArcIntersection(eyepos, ray,
									m_AxisDragDirection);

							// If object is surface model, save parameters to
							// object
							Object o = controlledShapes.get(i).getUserData();

							if (o != null && o instanceof SurfaceModel) {
								controlledShapes.get(i).getTransform(m_Tfx3D);
								m_Tfx3D.get(m_TfxMatrix);
								// The rotation is written back as Euler angles so the surface
								// model's stored parameters follow the on-screen orientation.
								MatrixOp.getEulerAngles(m_TfxMatrix, m_EulerAngles);
								SurfaceModel sm = (SurfaceModel) o;

								if (sm.getSurfaceParams() != null) {
									sm.getSurfaceParams().setRotX(m_EulerAngles.x);
									sm.getSurfaceParams().setRotY(m_EulerAngles.y);
									sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
								}
							}
						}
					}
				}
			} else {
				// Update position of selected shapes
				for (int i = 0; i < controlledShapes.size(); i++) {
					if (controlledShapes.get(i) != null) {
						// Update the position of all shapes that are selected
						if (controlledShapes.get(i).isSelected()) {
							if (SwingUtilities.isLeftMouseButton(me)) {
								// Left drag translates along the picked axis and right drag
								// rotates about it; -dx matches the camera convention that screen
								// +x maps to world -x.
								m_TranslationLength = controlledShapes.get(i).translatePixels(-dx, dy,
										m_AxisDragDirection);
							} else {
								m_RotationAngle = controlledShapes.get(i).rotatePixels(-dx, dy, m_AxisDragDirection);
							}

							// If object is surface model, save parameters to
							// object
							Object o = controlledShapes.get(i).getUserData();

							if (o != null && o instanceof SurfaceModel) {
								controlledShapes.get(i).getTransform(m_Tfx3D);
								m_Tfx3D.get(m_TfxMatrix);

								SurfaceModel sm = (SurfaceModel) o;

								if (sm.getSurfaceParams() != null) {
									// The translation column of the shape transform is saved as
									// the surface model's position.
									sm.getSurfaceParams().setX(m_TfxMatrix.m03);
									sm.getSurfaceParams().setY(m_TfxMatrix.m13);
									sm.getSurfaceParams().setZ(m_TfxMatrix.m23);
								}
							}
						}
					}
				}
			}

			// Only the shapes gathered for this event are refreshed; the camera itself is not
			// moved in MOVE mode.
			refreshControlledShapes(controlledShapes);
		}
		// If left and right mouse buttons are pressed, move camera
		// by translating center of interest and keeping the camera position and
		// orientation unchanged
		else if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
			// With both buttons held, the camera is moved by (-dx, dy) in its own x and y axes,
			// one world unit per pixel; the new center of interest is the point m_EyePos in front
			// of the moved camera, so orientation stays the same.
			Transform3D CinW = getCameraInWorldTfx();
			m_TfxTranslate.setTranslation(new Vector3d(-dx, dy, 0.0));
			m_NewCaminW.mul(CinW, m_TfxTranslate); // Move the cam in world and
													// calculate new position
			m_COIinCam.setTranslation(new Vector3d(0.0, 0.0, -m_EyePos));
			m_NewCOIinW.mul(m_NewCaminW, m_COIinCam);
			// Move COI and get the new position
			// Keep camera orientation
			m_NewCOIinW.get(m_COIVector);
			m_X = m_COIVector.x;
			m_Y = m_COIVector.y;
			m_Z = m_COIVector.z;
			updateView();
		}
		// Otherwise, rotate view platform
		else if (!SwingUtilities.isRightMouseButton(me)
				&& (m_GUIMode != GUIMode.MOVE || me.isAltDown())
				&& (m_GUIMode != GUIMode.MEASURE || me.isAltDown())
				&& (m_GUIMode != GUIMode.MEASURE_2SURF || me.isAltDown())
				&& (m_GUIMode != GUIMode.ROI || me.isAltDown())) {
			// Rotation is 0.75 degrees per pixel, truncated to whole degrees; for example dx 8
			// lowers pan from 180 to 174, and dx 1 lowers it from 180 to 179.
			m_Pan = (int) (m_Pan - 0.75 * dx);

			m_Tilt = (int) (m_Tilt + 0.75 * dy);

			updateView();
		}

		// Keep note of anchor point
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}

	/**
	 * Uses the member list as a scratch queue and clears it afterwards so it holds no references
	 * to removed shapes.
	 */
	public void refreshControlledShapes() {
		// Clear queue of controlled shapes
		m_ControlledShapes.clear();

		// Refresh controlled shapes
		ControllableShape3D.recurseAllControlledShapes(m_Scene, m_ControlledShapes);

		for (int i = 0; i < m_ControlledShapes.size(); i++)
			m_ControlledShapes.get(i).refresh();

		// For garbage collection
		m_ControlledShapes.clear();
	}

	/**
	 * Refreshes a list the caller has already gathered, avoiding a second scene traversal.
	 */
	public void refreshControlledShapes(LinkedList<ControllableShape3D> controlledShapes) {
		// Refresh controlled shapes
		for (int i = 0; i < controlledShapes.size(); i++)
			controlledShapes.get(i).refresh();
	}

	/**
	 * Returns the last snapshot image, or null when no snapshot has been taken.
	 */
	public BufferedImage getSnapShot() {
		return m_Snapshot;
	}

	/**
	 * A single-buffered configuration is enough for off-screen rendering; copying screen size and
	 * physical dimensions makes the off-screen projection match the on-screen one, and adding the
	 * canvas to the same View makes it render from the same camera.
	 */
	private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D) {
		// Create the off screen rendering canvas and attach to view
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getBestConfiguration(template);
		m_OffScreenCanvas3D = new OffScreenCanvas3D(gc, true);

		// Copy on-screen-canvas 3D properties
		Screen3D sOn = onScreenCanvas3D.getScreen3D();
		Screen3D sOff = m_OffScreenCanvas3D.getScreen3D();
		Dimension dim = sOn.getSize();
		sOff.setSize(dim);
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());

		// Add canvas to viewer
		m_Universe.getViewer().getView().addCanvas3D(m_OffScreenCanvas3D);

		return m_OffScreenCanvas3D;
	}

	public void mouseMoved(MouseEvent me) {
	}

	public void mouseClicked(MouseEvent me) {
		// Shift clicks, with or without Ctrl, belong to ROI editing and two-button clicks to
		// panning, so neither changes the camera or takes a snapshot.
		if ((me.isShiftDown() && !me.isControlDown()) || (me.isShiftDown() && me.isControlDown())
				|| (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)))
			return;

		if (SwingUtilities.isRightMouseButton(me)) {
			// Reset COI and show all (for alt key selection always set position
			// to 0,0,50 (must be consistent with initial view in View
			// operations))
			if (!m_Dragged && SwingUtilities.isRightMouseButton(me)
					&& ((m_GUIMode == GUIMode.VIEW || m_GUIMode == GUIMode.SELECT_MEASUREMENT) // View
																								// mode
							|| ((m_GUIMode == GUIMode.MOVE || m_GUIMode == GUIMode.MEASURE
									|| m_GUIMode == GUIMode.MEASURE_2SURF) && me.isAltDown()) // Alt
																								// key
																								// selection
					)) {
				// Picks at the click point; the first sorted result is used and its intersection
				// point, given in the node's local coordinates, is converted to VWorld before
				// becoming the new center of interest.
				m_PickCanvas.setShapeLocation(me);
				PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

				if (pickInfos != null && pickInfos.length > 0) {
					Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
					Node node = pickInfos[0].getNode();

					if (node != null) {
						Transform3D tfx = new Transform3D();
						node.getLocalToVworld(tfx);
						tfx.transform(intersectionPoint); // Transform to VW
															// coords

						// Update center of interest
						m_X = intersectionPoint.x;
						m_Y = intersectionPoint.y;
						m_Z = intersectionPoint.z;
						updateView();
					}
				} else {
					// Return to initial view position (if pointer was not on
					// model)
					m_X = 0;
					// Clicking on empty space returns the center of interest to the initial
					// position without changing pan, tilt or eye distance.
					m_Y = 0;
					m_Z = 50;
					updateView();
				}
			}
		}
		// Take a snapshot when the snapshot icon in the overlay is clicked
		else if (SwingUtilities.isLeftMouseButton(me)) {
			// Check whether mouse is on snapshot icon
			int w = m_BIOverlay.getWidth();

			// Inclusive bounds give a 17 by 17 pixel hit area over the icon drawn in postRender.
			if (me.getX() >= w - 26 && me.getX() <= w - 26 + 16 && me.getY() >= 16 && me.getY() <= 32) {
				if (m_CurCS == null)
					return;

				System.out.println("PMCanvas3D:mouseClicked:snapshot icon");

				// Create off-screen canvas if it hasn't been created
				if (m_OffScreenCanvas3D == null) {
					System.out.println("PMCanvas3D:mouseClicked:Create OffScreen Canvas 3D");
					// The off-screen canvas is created once and reused for later snapshots.
					m_OffScreenCanvas3D = createOffScreenCanvas(this);
				}

				// Set off-screen location from on-screen location
				Point loc = getLocationOnScreen();
				// The off-screen canvas takes its location from the on-screen canvas so both
				// renders line up.
				m_OffScreenCanvas3D.setOffScreenLocation(loc);

				// Do snapshot rendering
				Dimension dim = getSize();

				// A zero-sized canvas skips rendering but still flashes the background.
				if (dim.width > 0 && dim.height > 0) {
					m_Snapshot = m_OffScreenCanvas3D.doRender(dim.width, dim.height);

					// Trim black edges
					m_Snapshot = RendererPanelRT.trimBlackEdges(m_Snapshot);

					// If trimming leaves no image, the method returns before listeners are told
					// and before the flash.
					if (m_Snapshot == null)
						return;

					// Notify listeners that a snapshot was taken
					fireModeChangeEvent(70, true);
				}

				// //////////////////////////////////////////////////////////////////
				// Do flash effect by setting background to white and returning in 200 ms
				// //////////////////////////////////////////////////////////////////
				m_Background.setColor(1.0f, 1.0f, 1.0f);
				// The white background makes a short flash; the timer below switches it to black.
				updateView();

				// Set timer
				Timer t = new Timer(200, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// The Swing timer fires once on the event thread after 200 ms and always
						// sets the background to black, whatever its color was before.
						m_Background.setColor(0.0f, 0.0f, 0.0f);
						updateView();
					}
				});

				t.setRepeats(false);
				t.start();
			}
		}
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
		// The default cursor is set on every press; a drag switches it to the hand cursor.
		setCursor(Cursor.getDefaultCursor());

		// Cleared so a later click or release can tell whether any drag happened in between.
		m_Dragged = false;

		// The x,y location of the mouse
		int x = me.getX();
		int y = me.getY();

		// Half the corner box side, so corner hits must be within 3 pixels of a corner.
		int offset = m_ControlBoxSide / 2;

		// If measurement is selected, set it active and diselect others
		if (m_GUIMode == GUIMode.SELECT_MEASUREMENT) {
			// Annotation selection needs a current surface model; the cast expects its user data
			// to be a SurfaceModel.
			if (m_CurCS != null) {
				SurfaceModel sm = (SurfaceModel) m_CurCS.getUserData();

				if (sm != null) {
					LinkedList<CAnnotation> measurements = sm.getMeasurements();
					CAnnotation selectedAnno = null;

					synchronized (measurements) {
						// Every status-1 annotation whose cached screen path meets the 5 by 5 area
						// at the click is tested, so the last one in list order wins.
						for (CAnnotation cann : measurements) {
							// Check whether mouse is on annotation area
							if (cann.getShapes() != null && cann.getStatus() == 1
									&& cann.getShapes()[0].intersects(me.getX(), me.getY(), 5, 5))
								selectedAnno = cann;
						}

						// Select anno and diselect other annos
						for (CAnnotation cann : measurements) {
							// The hit annotation is selected and all others deselected; a click
							// that hits nothing deselects them all.
							if (selectedAnno != null && selectedAnno.equals(cann))
								cann.setSelected(true);
							else
								cann.setSelected(false);
						}
					}
				}
			}
		}

		// Set when the press lands on an axis handle of a selected shape; later it suppresses
		// shape reselection.
		boolean hitControl = false;

		// Shift or ROI mode edits the ROI unless Alt is held, in which case the press is left to
		// the camera.
		if (!me.isAltDown() && (me.isShiftDown() || m_GUIMode == GUIMode.ROI)) {
			if (m_ROIType == ROIType.RECTANLE) {
				Rectangle2D roi = (Rectangle2D) m_ROI;

				// Keep note of original ROI size
				m_CacheROI.setRect(roi);

				// Check mouse being over a control box
				if (x > roi.getX() - offset && x < roi.getX() + offset && y > roi.getY() - offset
						&& y < roi.getY() + offset) {
					// Corners are tested before the interior with strict inequalities, so a press
					// near a corner resizes rather than moves the rectangle.
					m_ClickedROIControl = ClickedROIControl.UPPER_LEFT;
				} else if (x > roi.getX() + roi.getWidth() - offset && x < roi.getX() + roi.getWidth() + offset
						&& y > roi.getY() - offset && y < roi.getY() + offset) {
					m_ClickedROIControl = ClickedROIControl.UPPER_RIGHT;
				} else if (x > roi.getX() + roi.getWidth() - offset && x < roi.getX() + roi.getWidth() + offset
						&& y > roi.getY() + roi.getHeight() - offset && y < roi.getY() + roi.getHeight() + offset) {
					m_ClickedROIControl = ClickedROIControl.LOWER_RIGHT;
				} else if (x > roi.getX() - offset && x < roi.getX() + offset && y > roi.getY() + roi.getHeight() - offset
						&& y < roi.getY() + roi.getHeight() + offset) {
					m_ClickedROIControl = ClickedROIControl.LOWER_LEFT;
				} else if (roi.contains(x, y)) {
					m_ClickedROIControl = ClickedROIControl.BASE;
				} else {
					m_ClickedROIControl = ClickedROIControl.NONE;
				}

				// Keep note of roi anchor
				m_ROIAnchor.x = me.getX();
				// Anchor and cached rectangle together let drag and release recompute the
				// rectangle from the press state.
				m_ROIAnchor.y = me.getY();
			}
			// Draw ROI as a general path
			else {
				// Hitting inside the path marks BASE, which lets a drag move a closed path.
				if (m_ROI.contains(x, y)) {
					m_ClickedROIControl = ClickedROIControl.BASE;
				} else {
					m_ClickedROIControl = ClickedROIControl.NONE;
				}

				// While the path is open, each press appends a vertex: the first starts the path
				// and later ones add straight segments.
				if (!m_GP_ROI_finished) {
					GeneralPath gp = (GeneralPath) m_ROI;
					synchronized (m_GP_ROI_Points) {
						m_GP_ROI_Points.add(new Point(x, y));
					}

					if (m_GP_ROI_Points.size() == 1)
						gp.moveTo(x, y);
					else
						gp.lineTo(x, y);

					// Complete on right click or double-click
					if (SwingUtilities.isRightMouseButton(me) || me.getClickCount() == 2) {
						// Right click or double click closes the path after adding that press's
						// point; from then on presses no longer add vertices.
						gp.closePath();
						m_GP_ROI_finished = true;
					}
				}
			}
		} else if (m_GUIMode == GUIMode.MOVE && !me.isAltDown()) {
			// In MOVE mode the pick ray is tested against the axis handles and arcs of selected
			// shapes before any scene pick.
			PickRay pickRay = createPickRay(this, me.getX(), me.getY());
			Point3d eyepos = new Point3d();
			Vector3d ray = new Vector3d();
			pickRay.get(eyepos, ray);

			// One-element array used as an out parameter; a non-negative value means the handle
			// was hit.
			double[] dist = new double[1];
			double dMinDist = Double.MAX_VALUE;
			double curDist = 0;

			ControllableShape3D closestGroup = null;
			// Check if we are just deselecting the shape
			boolean isInMoveMode = true;

			// Cleared on every MOVE press so a drag only does arc rotation when this press hit an
			// arc.
			m_ArcClicked = false;

			// Check each visible controlled shape
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

			for (int i = 0; i < controlledShapes.size(); i++) {
				// //////////////////////////////////////////////////////////////////
				// Check for the drag direction
				// //////////////////////////////////////////////////////////////////
				if (controlledShapes.get(i).isSelected()) {
					// Logs the current translation and Euler angles of a selected surface model.
					Object o = controlledShapes.get(i).getUserData();
					if (o != null && o instanceof SurfaceModel) {
						controlledShapes.get(i).getTransform(m_Tfx3D);
						m_Tfx3D.get(m_TfxMatrix);
						MatrixOp.getEulerAngles(m_TfxMatrix, m_EulerAngles);

						System.out.println("");
						System.out.println(m_TfxMatrix.m03 + ", " + m_TfxMatrix.m13 + ", " + m_TfxMatrix.m23 + ", "
								+ m_EulerAngles.x + ", " + m_EulerAngles.y + ", " + m_EulerAngles.z);
					}

					// Left button turns on the translation readout; right button locks the
					// rotation start on the picked axis and turns on the angle readout.
					PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);

					if (dist[0] >= 0) {
						dMinDist = dist[0];
						hitControl = true;

						// Set translation or rotation
						if (SwingUtilities.isLeftMouseButton(me)) {
							m_ShowTranslationLength = true;
						} else if (SwingUtilities.isRightMouseButton(me)) {
							controlledShapes.get(i).lockRotationStart(eyepos, ray, axis);
							m_ShowRotationAngle = true;
						}
					}
					// Assigned even when nothing was hit, so the last selected shape in the list
					// decides the drag axis.
					m_AxisDragDirection = axis;
				}
			}

			// Check if we are picking an arc
			if (!hitControl) {
				// Arcs are tested only when no axis handle was hit; each selected shape whose arc
				// is hit locks its rotation start.
				for (int i = 0; i < controlledShapes.size(); i++) {
					if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
						PickedAxis arcAxis = controlledShapes.get(i).isArcPicked(eyepos, ray, dist);

						if (arcAxis == PickedAxis.X_AXIS) {
							m_AxisDragDirection = PickedAxis.X_AXIS;
							controlledShapes.get(i).lockRotationStart(eyepos, ray, arcAxis);
							m_ArcClicked = true;
						} else if (arcAxis == PickedAxis.Y_AXIS) {
							m_AxisDragDirection = PickedAxis.Y_AXIS;
							controlledShapes.get(i).lockRotationStart(eyepos, ray, arcAxis);
							m_ArcClicked = true;
						} else if (arcAxis == PickedAxis.Z_AXIS) {
							m_AxisDragDirection = PickedAxis.Z_AXIS;
							controlledShapes.get(i).lockRotationStart(eyepos, ray, arcAxis);
							m_ArcClicked = true;
						}
					}
				}

				// Returning skips the scene pick and the anchor update below, because arc drags
				// work from the pick ray, not from mouse offsets.
				if (m_ArcClicked) {
					m_ShowRotationAngle = true;
					return;
				}
			}

			// Select the shape, if any
			if (closestGroup != null && !hitControl) // Select new shape
			{
				for (int i = 0; i < controlledShapes.size(); i++) {
					controlledShapes.get(i).setSelected(false);
				}

				closestGroup.setSelected(true);
			} else if (!isInMoveMode && closestGroup == null) {
				// Deselect all shapes if nothing is picked and mouse is not in
				// move mode
				for (int i = 0; i < controlledShapes.size(); i++) {
					controlledShapes.get(i).setSelected(false);
				}
			}

			// Refreshes the gathered shapes so their handles show the new selection and axis
			// state.
			refreshControlledShapes(controlledShapes);
		}

		// The scene pick runs for any press without Shift, except when moving a closed general
		// path ROI by its interior.
		if (!me.isShiftDown() && (m_GUIMode != GUIMode.ROI || !m_GP_ROI_finished
				|| m_ClickedROIControl != ClickedROIControl.BASE)) {
			m_PickCanvas.setShapeLocation(me);
			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

			if (pickInfos != null && pickInfos.length > 0) {
				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				Node node = pickInfos[0].getNode();

				if (node != null) {
					// The hit point is converted from the node's local coordinates to VWorld; the
					// measurement branches then convert it into the current shape's coordinates.
					node.getLocalToVworld(m_Tfx3D);
					m_Tfx3D.transform(intersectionPoint); // Transform to VW coords

					// Pickable geometry carries its owning ControllableShape3D as user data; other
					// nodes are ignored.
					if (node.getUserData() != null && node.getUserData() instanceof ControllableShape3D) {
						ControllableShape3D csPicked = (ControllableShape3D) node.getUserData();

						// If measurement mode enabled, add point to current measurement
						if (m_GUIMode == GUIMode.MEASURE && !me.isAltDown()) {
							// Points are added to the current surface model even if the pick hit a
							// different shape.
							if (m_CurCS != null && m_CurCS.getUserData() instanceof SurfaceModel) {
								SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();

								// Transform point into surface model coords
								m_CurCS.getTransform(m_Tfx3D);
								// Inverting the shape transform takes the VWorld point back into
								// surface model coordinates, the inverse of what postRender
								// applies when drawing.
								m_Tfx3D.invert();
								m_Tfx3D.transform(intersectionPoint);

								// A double click or right click ends the measurement, except for a
								// torso measurement; a single left click adds a point.
								if (me.getClickCount() > 1 || SwingUtilities.isRightMouseButton(me)) {
									// On double click finish measurement
									if (!curSM.isCurrentMeasurementTorso())
										curSM.finishMeasurement();
								} else {
									curSM.addMeasurementPoint(intersectionPoint);
								}
							}
						} else if (m_GUIMode == GUIMode.MEASURE_2SURF && !me.isAltDown()) {
							if (csPicked != null && csPicked.getUserData() instanceof SurfaceModel) {
								// Both points go to the current surface model; the picked shape
								// only decides which model gets hidden in between.
								SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();

								// Transform point into surface model coords
								m_CurCS.getTransform(m_Tfx3D);
								m_Tfx3D.invert();
								m_Tfx3D.transform(intersectionPoint);

								// The second pick lands on the surface that was behind the hidden
								// one, adds the end point, finishes the measurement and clicks the
								// checkbox again to show the hidden model.
								if (m_HiddenCS != null) {
									// Finish measurement
									curSM.addMeasurementPoint(intersectionPoint);
									curSM.finishMeasurement();

									// Show hidden surface model again
									Object object = m_HiddenCS.getAttachedObject();

									if (object != null && object instanceof JPanel) {
										JPanel panel = (JPanel) object;
										// The attached panel's first component is cast to
										// JCheckBox; any other component there throws
										// ClassCastException.
										JCheckBox cb = (JCheckBox) panel.getComponent(0);
										cb.doClick();
									}

									// Reset hidden shape pointer
									m_HiddenCS = null;
								}
								// Otherwise hide surface model
								else {
									// Add first point to measurement
									curSM.addMeasurementPoint(intersectionPoint);

									// The first pick adds the start point, stores the picked shape
									// and clicks its visibility checkbox so the surface beneath
									// can be picked next.
									m_HiddenCS = csPicked;

									// Hide surface model
									Object object = m_HiddenCS.getAttachedObject();

									if (object != null && object instanceof JPanel) {
										JPanel panel = (JPanel) object;
										JCheckBox cb = (JCheckBox) panel.getComponent(0);
										cb.doClick();
									}
								}
							}

						} else if ((m_GUIMode == GUIMode.ROI && !m_GP_ROI_finished)
								|| m_GUIMode == GUIMode.SELECT_MEASUREMENT
								|| (m_GUIMode == GUIMode.MOVE && hitControl)) {
							// Do nothing
						} else {
							// In every other case the picked shape becomes the only selected one,
							// coordinate systems are shown, and the release handler is told not to
							// deselect.
							LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
							ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

							for (ControllableShape3D cs : controlledShapes) {
								cs.setSelected(false);
							}

							csPicked.setSelected(true);
							ControllableShape3D.setShowCoordSys(true);

							m_SomethingSelected = true;
						}
					}
				}
			} else
				m_SomethingSelected = false;
		}

		// Stores the press position as the base for the first drag offset.
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}

	public void mouseReleased(MouseEvent me) {
		// Rotation and translation readouts are shown only while a button is held.
		m_ShowRotationAngle = false;
		m_ShowTranslationLength = false;

		// Finish a rectangle ROI drag
		if (me.isShiftDown()) {
			// A shifted release applies the same corner, move and new-rectangle rules as
			// mouseDragged, using the final mouse position, and then clears the clicked control.
			if (m_ROIType == ROIType.RECTANLE) {
				// Finalize ROI
				Rectangle2D roi = (Rectangle2D) m_ROI;

				// Offsets from the press position, matching the drag computation so the final
				// rectangle equals the last dragged one.
				int dx = me.getX() - (int) m_ROIAnchor.getX();
				int dy = me.getY() - (int) m_ROIAnchor.getY();

				if (m_ClickedROIControl == ClickedROIControl.UPPER_LEFT) {
					int roix = (int) m_CacheROI.getX() + dx;
					int w = (int) m_CacheROI.getWidth() - dx;
					if (w < 0) {
						roix += w;
						w = -w;
					}

					int roiy = (int) m_CacheROI.getY() + dy;
					int h = (int) m_CacheROI.getHeight() - dy;
					if (h < 0) {
						roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
						h = -h;
					}
					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.UPPER_RIGHT) {
					int roix = (int) m_CacheROI.getX();
					int w = (int) m_CacheROI.getWidth() + dx;
					if (w < 0) {
						roix += w;
						w = (int) m_CacheROI.getX() - roix;
					}

					int roiy = (int) m_CacheROI.getY() + dy;
					int h = (int) m_CacheROI.getHeight() - dy;
					if (h < 0) {
						roiy = (int) m_CacheROI.getY() + (int) m_CacheROI.getHeight();
						h = -h;
					}
					roi.setRect(roix, roiy, w, h);

				} else if (m_ClickedROIControl == ClickedROIControl.LOWER_RIGHT) {
					int roix = (int) m_CacheROI.getX();
					int w = (int) m_CacheROI.getWidth() + dx;

					if (w < 0) {
						roix += w;
						w = (int) m_CacheROI.getX() - roix;
					}

					int roiy = (int) m_CacheROI.getY();
					int h = (int) m_CacheROI.getHeight() + dy;

					if (h < 0) {
						roiy += h;
						h = (int) m_CacheROI.getY() - roiy;
					}
					roi.setRect(roix, roiy, w, h);

				} else if (m_ClickedROIControl == ClickedROIControl.LOWER_LEFT) {
					int roix = (int) m_CacheROI.getX() + dx;
					int w = (int) m_CacheROI.getWidth() - dx;

					if (w < 0) {
						roix += w;
						w = -w;
					}

					int roiy = (int) m_CacheROI.getY();
					int h = (int) m_CacheROI.getHeight() + dy;

					if (h < 0) {
						roiy += h;
						h = (int) m_CacheROI.getY() - roiy;
					}

					roi.setRect(roix, roiy, w, h);
				} else if (m_ClickedROIControl == ClickedROIControl.BASE) {
					// Move rectangle
					roi.setRect(m_CacheROI.getX() + dx, m_CacheROI.getY() + dy, m_CacheROI.getWidth(),
							m_CacheROI.getHeight());
				} else {
					roi.setRect(Math.min(me.getX(), m_ROIAnchor.x), Math.min(me.getY(), m_ROIAnchor.y),
							Math.abs(me.getX() - m_ROIAnchor.x), Math.abs(me.getY() - m_ROIAnchor.y));
				}

				// Clearing the control makes the next press decide afresh which part of the
				// rectangle it hit.
				m_ClickedROIControl = ClickedROIControl.NONE;
			}
		}

		// A click without a drag that selected nothing deselects every controlled shape and hides
		// coordinate systems.
		if (!m_Dragged && !m_SomethingSelected) {
			// De-select all
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

			for (ControllableShape3D cs : controlledShapes) {
				cs.setSelected(false);
			}

			ControllableShape3D.setShowCoordSys(false);
		}

		// Always redraws so the readouts and selection changes appear, then restores the cursor.
		updateView();
		this.setCursor(Cursor.getDefaultCursor());
	}

	public void mouseWheelMoved(MouseWheelEvent mwe) {
		// Positive when the wheel is turned toward the user, negative when turned away.
		int clicks = mwe.getWheelRotation(); // Get number of clicks

		if (m_IsParallelProjection) {
			// Each click scales the physical screen by 1 percent; for example 3 clicks give 1.03,
			// so a width of 480 on 800 pixels becomes 494.4 and the pixel size 0.618, showing more
			// of the scene.
			double scale = 1.0 + 0.01 * (double) clicks;

			Screen3D screen3D = getScreen3D();
			double width = screen3D.getPhysicalScreenWidth();
			double height = screen3D.getPhysicalScreenHeight();
			Dimension dc = getSize();
			Dimension ds = screen3D.getSize();
			screen3D.setPhysicalScreenWidth(scale * width);
			screen3D.setPhysicalScreenHeight(scale * height);

			m_PixelSize = (scale * width) / dc.getWidth();
			m_Zoom = m_PixelSize;
		} else {
			// Move the eye faster when control is down
			if (mwe.isControlDown()) {
				// In perspective the eye moves along the view axis by 15 units per click with Ctrl
				// and 5 without; for example 2 clicks move it from 600 to 610, with no lower or
				// upper bound.
				m_EyePos += 15 * clicks;
			} else {
				m_EyePos += 5 * clicks;
			}
		}

		updateView();
	}

	/**
	 * Returns the live ROI object, which the mouse handlers keep changing in place.
	 */
	public Shape getROI() {
		return m_ROI;
	}

	/**
	 * Projects every mesh vertex to pixels and rasterizes each triangle against the ROI; with
	 * selectOnlyVisible the triangles go in depth order into a per-pixel index buffer, and only
	 * triangles that still own a pixel at the end are returned, while otherwise every triangle the
	 * rasterizer reports as marked is returned. The result holds vertex index triples from
	 * indices.
	 */
	public int[] getTrianglesWithinROI(int[] indices, Point3d[] mesh, boolean selectOnlyVisible, Transform3D localToVW) {
		int[] visibleTriangles = null;
		// One slot per canvas pixel holding a triangle index, with -1 meaning no triangle covers
		// that pixel.
		int[] triangleIndexArray = new int[getWidth() * getHeight()];
		Arrays.fill(triangleIndexArray, -1);

		// Contains visible triangle indices
		boolean[] visibleIndices = new boolean[indices.length / 3]; // Assumes
																	// triangles
																	// are drawn
																	// using
																	// GL_TRIANGLES
																	// format
		Arrays.fill(visibleIndices, false);

		// Scratch points allocated per call, so this method does not share them with the rendering
		// code.
		Point3d p3d1 = new Point3d();
		Point2d p2d1 = new Point2d();
		Point3d p3d2 = new Point3d();
		Point2d p2d2 = new Point2d();
		Point3d p3d3 = new Point3d();
		Point2d p2d3 = new Point2d();

		// Calculate transformation from Vworld to image plate
		getVworldToImagePlate(m_TmpTfx);

		// Add local to Vworld transformation if necessary
		if (localToVW != null)
			m_TmpTfx.mul(localToVW);

		// Transform all points in Vworld coordinates to camera's coordinates
		Point3d[] meshInCam = new Point3d[mesh.length];

		// m_TmpTfx now maps model coordinates straight to the image plate, with localToVW applied
		// first; null mesh entries stay null.
		for (int i = 0; i < mesh.length; i++) {
			if (mesh[i] == null)
				continue;

			Point3d pInCam = new Point3d(mesh[i]);
			m_TmpTfx.transform(pInCam);
			meshInCam[i] = pInCam;
		}

		int[] indexOrder = null;

		// Sort triangles
		if (selectOnlyVisible)
			indexOrder = depthSortTriangles(indices, meshInCam);

		int index = 0;

		// In visible mode triangles are visited in the order from depthSortTriangles, otherwise in
		// index order.
		for (int i = 0; i < indices.length / 3; i++) {
			if (selectOnlyVisible)
				index = indexOrder[i];
			else
				index = i;

			// Vertex 1
			p3d1.set(meshInCam[indices[index * 3]]);
			// Vertices are already in image plate coordinates, so only the pixel conversion
			// remains.
			get3DTo2DPoint(p3d1, p2d1);

			// Vertex 2
			p3d2.set(meshInCam[indices[index * 3 + 1]]);
			get3DTo2DPoint(p3d2, p2d2);

			// Vertex 3
			p3d3.set(meshInCam[indices[index * 3 + 2]]);
			get3DTo2DPoint(p3d3, p2d3);

			// Mark triangle rasterization
			boolean marked = false;

			if (selectOnlyVisible) {
				// Pixel corners are rounded by adding 0.5 before the cast, for example 12.6
				// becomes 13; the ROI is passed so the rasterizer can restrict marking to it.
				marked = m_Rasterizer.markTriangle(triangleIndexArray, index, (int) (p2d1.x + 0.5),
						(int) (p2d1.y + 0.5), (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5), (int) (p2d3.x + 0.5),
						(int) (p2d3.y + 0.5), m_ROI, selectOnlyVisible);
			} else {
				marked = m_Rasterizer.markTriangle(triangleIndexArray, index, (int) (p2d1.x + 0.5),
						(int) (p2d1.y + 0.5), (int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5), (int) (p2d3.x + 0.5),
						(int) (p2d3.y + 0.5), m_ROI, selectOnlyVisible);
			}

			// Mark all indices if necessary (would only be used for back-faced
			// triangles)
			if (!selectOnlyVisible && marked) {
				// Without the visibility test, a triangle counts as soon as the rasterizer reports
				// it marked.
				visibleIndices[i] = true;
			}
		}

		// For visible triangle indices
		if (selectOnlyVisible) {
			// With the visibility test, a triangle counts only if at least one pixel still holds
			// its index after all triangles are drawn.
			for (int i = 0; i < triangleIndexArray.length; i++) {
				if (triangleIndexArray[i] >= 0)
					visibleIndices[triangleIndexArray[i]] = true;
			}
		}

		// Count visible triangles
		int visibleTriangleCount = 0;

		// Counting first lets the result array be allocated at its exact size.
		for (int i = 0; i < visibleIndices.length; i++) {
			if (visibleIndices[i])
				visibleTriangleCount++;
		}

		// Go through indices and mark visible triangles
		visibleTriangles = new int[visibleTriangleCount * 3];
		int counter = 0;

		// Triples are copied in original triangle order, for example flags on triangles 0 and 2
		// give indices 0, 1, 2, 6, 7, 8.
		for (int i = 0; i < visibleIndices.length; i++) {
			if (visibleIndices[i]) {
				visibleTriangles[counter++] = indices[3 * i];
				visibleTriangles[counter++] = indices[3 * i + 1];
				visibleTriangles[counter++] = indices[3 * i + 2];
			}
		}

		return visibleTriangles;
	}

	/**
	 * Returns ascending mesh vertex indices inside the ROI; with selectOnlyVisible only vertices
	 * of visible triangles are kept, otherwise every vertex is tested without occlusion. localToVW
	 * is dereferenced in both branches, so it must not be null.
	 */
	public int[] getPointsWithinROI(int[] indices, Point3d[] mesh, boolean selectOnlyVisible, Transform3D localToVW) {
		int[] visiblePoints = null;

		if (selectOnlyVisible) {
			// Get triangles inside ROI
			int[] visibleTriangles = getTrianglesWithinROI(indices, mesh, selectOnlyVisible, localToVW);

			// Get points from triangles
			boolean[] indexFlags = new boolean[mesh.length];

			// Marks each vertex used by a visible triangle; shared vertices set the same flag more
			// than once.
			for (int i = 0; i < visibleTriangles.length; i++)
				indexFlags[visibleTriangles[i]] = true;

			Point3d tempPnt = new Point3d();

			// A visible triangle can cross the ROI edge, so each of its vertices is tested again
			// and dropped when its own projection lies outside.
			for (int i = 0; i < visibleTriangles.length; i++) {
				// Check set points and toggle off if they lie outside ROI
				if (indexFlags[visibleTriangles[i]]) {
					tempPnt.set(mesh[visibleTriangles[i]]);
					localToVW.transform(tempPnt);

					if (!isPointInsideROI(tempPnt))
						indexFlags[visibleTriangles[i]] = false;
				}
			}

			// Store data into int array
			int visiblePointCount = 0;

			// Counting then filling in index order yields a sorted array with no duplicates.
			for (int i = 0; i < indexFlags.length; i++) {
				if (indexFlags[i])
					visiblePointCount++;
			}

			visiblePoints = new int[visiblePointCount];

			int index = 0;

			for (int i = 0; i < indexFlags.length; i++) {
				if (indexFlags[i])
					visiblePoints[index++] = i;
			}
		} else {
			ArrayList<Integer> visiblePointsAL = new ArrayList<Integer>();

			// Transform all points in local coordinates to Vworld
			// coordinates
			Point3d[] meshInCam = new Point3d[mesh.length];

			// Without the visibility test, vertices only need VWorld coordinates for
			// isPointInsideROI.
			for (int i = 0; i < mesh.length; i++) {
				if (mesh[i] == null)
					continue;

				Point3d pInCam = new Point3d(mesh[i]);
				localToVW.transform(pInCam);
				meshInCam[i] = pInCam;
			}

			// Check which points are within ROI
			for (int i = 0; i < meshInCam.length; i++) {
				if (isPointInsideROI(meshInCam[i])) {
					visiblePointsAL.add(new Integer(i));
				}
			}

			// Store data into int array
			visiblePoints = new int[visiblePointsAL.size()];

			for (int i = 0; i < visiblePoints.length; i++)
				visiblePoints[i] = visiblePointsAL.get(i);
		}

		return visiblePoints;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Inner classes
	// //////////////////////////////////////////////////////////////////////////////////////////////
	private class DepthComparator implements Comparator {
		/**
		 * Orders wrappers by ascending depth value, with equal depths comparing as 0.
		 */
		public int compare(Object o1, Object o2) {
			DepthWrapper dw1 = (DepthWrapper) o1;
			DepthWrapper dw2 = (DepthWrapper) o2;

			if (dw1.m_Depth == dw2.m_Depth) {
				return 0;
			}

			if (dw1.m_Depth < dw2.m_Depth)
				return -1;
			else {
				return 1;
			}
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}

	/**
	 * Pairs a triangle's summed depth with its position in the index array so sorting keeps track
	 * of which triangle is which.
	 */
	private class DepthWrapper {
		double m_Depth;
		int m_Index;

		public DepthWrapper(double depth, int index) {
			m_Depth = depth;
			m_Index = index;
		}
	}

	/**
	 * Sorts triangles by the sum of their three vertex z values in the given coordinates, which
	 * orders them like their centroid depth, in ascending order; for example sums -3.0 and -1.5
	 * put the -3.0 triangle first. Arrays.sort on objects is stable, so equal depths keep index
	 * order.
	 */
	private int[] depthSortTriangles(int[] indices, Point3d[] mesh) {
		DepthComparator depthComparator = new DepthComparator();
		DepthWrapper[] sortArray = new DepthWrapper[indices.length / 3];

		for (int i = 0; i < indices.length / 3; i++) {
			sortArray[i] = new DepthWrapper(
					mesh[indices[i * 3]].z + mesh[indices[i * 3 + 1]].z + mesh[indices[i * 3 + 2]].z, i);
		}

		Arrays.sort(sortArray, depthComparator);

		// Only the first indices.length / 3 entries hold triangle positions; callers read no
		// further than that.
		int[] sortedTriangles = new int[indices.length];

		for (int i = 0; i < sortArray.length; i++)
			sortedTriangles[i] = sortArray[i].m_Index;

		return sortedTriangles;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * The overlay and rasterizer must match the canvas pixel size, so both are rebuilt on every
	 * resize.
	 */
	public void componentResized(ComponentEvent e) {
		// Allocate overlay and raster image
		allocateOverlayAndRasterImages();
	}

	/**
	 * Showing the canvas also rebuilds them, covering a canvas that becomes visible with a size
	 * that was never reported by a resize.
	 */
	public void componentShown(ComponentEvent e) {
		// Allocate overlay and raster image
		allocateOverlayAndRasterImages();
	}

	/**
	 * A zero-sized canvas keeps the old overlay; otherwise a new ARGB image with alpha is made so
	 * postRender can clear it to transparent, the old graphics object is disposed and the
	 * rasterizer is resized to match.
	 */
	private void allocateOverlayAndRasterImages() {
		// Don't do anything if canvas size is zero
		if (getWidth() > 0 && getHeight() > 0) {
			m_BIOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

			if (m_OverlayG2D != null) {
				m_OverlayG2D.dispose();
			}

			m_OverlayG2D = m_BIOverlay.createGraphics();

			// Allocate rasterizer
			m_Rasterizer = new TriangleRasterizer(getWidth(), getHeight());

			try {
				removeNotify();
				addNotify();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds a ray in VWorld through pixel (x, y); parallel projection starts it on the view
	 * plane, perspective starts it at the eye.
	 */
	private PickRay createPickRay(Canvas3D canvas, int x, int y) {
		// Check whether parallel or perspective projection is used
		boolean isParallelProjection = m_IsParallelProjection;

		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;

		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);

		if (isParallelProjection) {
			// Calculate pixel size in image plate (meters)
			double width = canvas.getScreen3D().getPhysicalScreenWidth();
			// Pixel size in meters on the image plate, for example 0.48 m over 800 pixels gives
			// 0.0006.
			double pixelSize = width / canvas.getSize().getWidth();

			// Get the view platform transformation
			Transform3D viewTransform = new Transform3D();
			m_Universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);

			// Parse parameters
			Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);

			// Fix position
			double xpos = x - canvas.getSize().getWidth() / 2.0;
			// Offsets from the canvas center with y flipped to point up, for example x 500 on an
			// 800-pixel canvas gives 100 pixels right of center.
			double ypos = canvas.getSize().getHeight() / 2.0 - y;

			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0;

			// The offset point on the view platform's z = 0 plane is moved into VWorld, and the
			// direction is the negated third column of the view transform, the camera's viewing
			// axis.
			viewTransform.transform(eye_pos);

			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		}
		// Perspective projection
		else {
			// Calculate transformation from image plate to world
			Transform3D motion = new Transform3D();
			canvas.getImagePlateToVworld(motion);

			// Transform points
			motion.transform(eye_pos);
			// Eye and pixel positions go from image plate to VWorld so their difference is the
			// unnormalized ray direction.
			motion.transform(mouse_pos);

			// Determine the direction
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}

		return new PickRay(eye_pos, direction);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Software render operation for debug only
	// //////////////////////////////////////////////////////////////////////////////////////////////
	public int[] softRenderScene(int[] indices, Point3d[] mesh, Transform3D localToVW) {
		// Fixed to true, so this always takes the depth sorted path and reads visibility from the
		// pixel buffer.
		boolean selectOnlyVisible = true;
		int[] visibleTriangles = null;
		// Draws shaded triangles into its own debug rasterizer instead of the shared m_Rasterizer.
		TriangleRasterizerDebug rasterizer = new TriangleRasterizerDebug(getWidth(), getHeight());
		int[] triangleIndexArray = new int[getWidth() * getHeight()];
		Arrays.fill(triangleIndexArray, -1);

		// Contains visible triangle indices
		boolean[] visibleIndices = new boolean[indices.length / 3]; // Assumes
																	// triangles
																	// are drawn
																	// using
																	// GL_TRIANGLES
																	// format
		Arrays.fill(visibleIndices, false);

		Point3d p3d1 = new Point3d();
		Point2d p2d1 = new Point2d();
		Point3d p3d2 = new Point3d();
		Point2d p2d2 = new Point2d();
		Point3d p3d3 = new Point3d();
		Point2d p2d3 = new Point2d();

		// Calculate triangles' normals
		Vector3f v1 = new Vector3f();
		Vector3f v2 = new Vector3f();
		Vector3f normal = new Vector3f();
		// A fixed light direction used only for debug shading.
		Vector3f light = new Vector3f(3, 3, 3);

		// Calculate transformation from Vworld to image plate
		getVworldToImagePlate(m_TmpTfx);

		// Add local to Vworld transformation if necessary
		if (localToVW != null)
			m_TmpTfx.mul(localToVW);

		// Transform all points in Vworld coordinates to camera's coordinates
		Point3d[] meshInCam = new Point3d[mesh.length];

		for (int i = 0; i < mesh.length; i++) {
			if (mesh[i] == null)
				continue;

			Point3d pInCam = new Point3d(mesh[i]);
			m_TmpTfx.transform(pInCam);
			meshInCam[i] = pInCam;
		}

		int[] indexOrder = null;

		// Sort if necessary
		if (selectOnlyVisible)
			indexOrder = depthSortTriangles(indices, meshInCam);

		int index = 0;

		for (int i = 0; i < indices.length / 3; i++) {
			if (selectOnlyVisible)
				index = indexOrder[i];
			else
				index = i;

			// Vertex 1
			p3d1.set(meshInCam[indices[index * 3]]);
			get3DTo2DPoint(p3d1, p2d1);

			// Vertex 2
			p3d2.set(meshInCam[indices[index * 3 + 1]]);
			get3DTo2DPoint(p3d2, p2d2);

			// Vertex 3
			p3d3.set(meshInCam[indices[index * 3 + 2]]);
			get3DTo2DPoint(p3d3, p2d3);

			// Calculate normal direction
			v1.set((float) (p3d2.x - p3d1.x), (float) (p3d2.y - p3d1.y), (float) (p3d2.z - p3d1.z));
			v2.set((float) (p3d3.x - p3d1.x), (float) (p3d3.y - p3d1.y), (float) (p3d3.z - p3d1.z));
			// The face normal comes from the cross product of two edges in image plate
			// coordinates; the shade maps the angle between normal and light, 0 to pi, onto 0 to
			// 255, and the byte cast wraps values above 127, for example 255 becomes -1.
			normal.cross(v1, v2);

			// Calculate shade by angle between normal and light
			byte shade = (byte) (((normal.angle(light)) / Math.PI) * 255);

			// Draw triangle
			boolean marked = false;

			if (selectOnlyVisible) {
				// Each triangle is drawn with its shade and index into the debug buffer, using the
				// same rounding as the ROI selection.
				rasterizer.drawTriangle(shade, triangleIndexArray, index, (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
						(int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5), (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5));
			} else {
				rasterizer.drawTriangle(shade, triangleIndexArray, index, (int) (p2d1.x + 0.5), (int) (p2d1.y + 0.5),
						(int) (p2d2.x + 0.5), (int) (p2d2.y + 0.5), (int) (p2d3.x + 0.5), (int) (p2d3.y + 0.5));
			}

			// Mark all indices if necessary (would only be used for back-faced
			// triangles)
			if (!selectOnlyVisible && marked) {
				visibleIndices[i] = true;
			}
		}

		// Builds the debug image after all triangles are drawn.
		rasterizer.drawTriangleImage();

		// For visible triangle indices
		if (selectOnlyVisible) {
			for (int i = 0; i < triangleIndexArray.length; i++) {
				if (triangleIndexArray[i] >= 0)
					visibleIndices[triangleIndexArray[i]] = true;
			}
		}

		// Count visible triangles
		int visibleTriangleCount = 0;

		for (int i = 0; i < visibleIndices.length; i++) {
			if (visibleIndices[i])
				visibleTriangleCount++;
		}

		// Go through indices and mark visible triangles
		visibleTriangles = new int[visibleTriangleCount * 3];
		int counter = 0;

		for (int i = 0; i < visibleIndices.length; i++) {
			if (visibleIndices[i]) {
				visibleTriangles[counter++] = indices[3 * i];
				visibleTriangles[counter++] = indices[3 * i + 1];
				visibleTriangles[counter++] = indices[3 * i + 2];
			}
		}

		return visibleTriangles;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// Camera handling
	// //////////////////////////////////////////////////////////////////////////////////////////
	public void resetCamera() {
		// Restores pose and center of interest only; field of view, zoom and projection mode are
		// left unchanged.
		m_Pan = INIT_PAN;
		m_Tilt = INIT_TILT;
		m_X = INIT_X;
		m_Y = INIT_Y;
		m_Z = INIT_Z;
		m_EyePos = INIT_EYE_POS;

		updateView();
	}

	public void setCameraPos(double pan, double tilt, double dist, double fov, double zoom, double coiX, double coiY,
			double coiZ) {
		// Pan, tilt and field of view are truncated to whole degrees, for example 45.9 becomes 45;
		// m_Zoom only changes parallel projection before that mode's first updateView.
		m_Pan = (int) pan;
		m_Tilt = (int) tilt;
		m_EyePos = dist;
		m_FOV = (int) fov;
		m_Zoom = zoom;
		m_X = coiX;
		m_Y = coiY;
		m_Z = coiZ;

		updateView();
	}

	/**
	 * Pan, tilt and field of view are held as integers and returned widened to double.
	 */
	public double getCamPan() {
		return m_Pan;
	}

	public double getCamTilt() {
		return m_Tilt;
	}

	public double getCamDist() {
		return m_EyePos;
	}

	public double getCamFOV() {
		return m_FOV;
	}

	public double getCamZoom() {
		return m_Zoom;
	}

	public double getCOI_X() {
		return m_X;
	}

	public double getCOI_Y() {
		return m_Y;
	}

	public double getCOI_Z() {
		return m_Z;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// Surface model handling
	// //////////////////////////////////////////////////////////////////////////////////////////
	public void setCurrentCS(ControllableShape3D cs) {
		// The current shape receives measurement points and annotation selection, and must be set
		// before snapshots are taken.
		m_CurCS = cs;
	}

	public ControllableShape3D getCurrentCS() {
		return m_CurCS;
	}

	/**
	 * Only stores the flag; the change shows on the next rendered frame.
	 */
	public void setShowUpperLeftImage(boolean show) {
		m_ShowUpperLeftImage = show;
	}

	public boolean getShowUpperLeftImage() {
		return m_ShowUpperLeftImage;
	}

	/**
	 * The image is drawn at its own size at pixel (20, 20) when showing is enabled.
	 */
	public void setUpperLeftImage(BufferedImage image) {
		m_UpperLeftImage = image;
	}

	public BufferedImage getUpperLeftImage() {
		return m_UpperLeftImage;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Hidden controlled shape (used for measurements)
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public void resetHiddenCS() {
		// Cancels a two-surface measurement halfway: the hidden shape is shown again with
		// setVisible, not through its checkbox, and the start point is removed from the current
		// surface model.
		if (m_HiddenCS != null) {
			m_HiddenCS.setVisible(true);

			if (m_CurCS != null && m_CurCS.getUserData() != null && m_CurCS.getUserData() instanceof SurfaceModel) {
				SurfaceModel curSM = (SurfaceModel) m_CurCS.getUserData();

				// Remove last measurement point
				curSM.removeLastMeasurementPoint();
			}

			m_HiddenCS = null;
		}
	}

	/**
	 * Sets the boolean the rendering code reads, then applies the projection at once through
	 * updateView.
	 */
	public void setProjectionMode(ProjectionMode mode) {
		m_ProjectionMode = mode;

		if (mode == ProjectionMode.PARALLEL)
			m_IsParallelProjection = true;
		else
			m_IsParallelProjection = false;

		updateView();
	}

	public ProjectionMode getProjectionMode() {
		return m_ProjectionMode;
	}

	// //////////////////////////////////////////////////////////////////
	// Event handling
	// //////////////////////////////////////////////////////////////////
	public void addModeChangeListener(ActionModeChangeListener mcl) {
		// Make sure not to add the same listener twice
		Object[] listeners = m_EventListeners.getListenerList();

		// The listener list alternates class objects and listeners, and every entry is compared,
		// so a listener already registered is rejected with a log line.
		for (Object o : listeners) {

			if (o.equals(mcl)) {
				System.out
						.println("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
				return;
			}
		}

		// Listeners are stored under ActionModeChangeListener.class, the key fireModeChangeEvent
		// looks for.
		m_EventListeners.add(ActionModeChangeListener.class, mcl);
	}

	// Triggers mode change event to listening classes/objects
	private void fireModeChangeEvent(int type, boolean on) {
		// One event object is shared by all listeners; any Throwable is printed, and since the
		// loop runs inside the try, a failing listener stops the ones after it.
		try {
			ActionModeChangeEvent changeEvent = new ActionModeChangeEvent(this, type, on);
			Object[] listeners = m_EventListeners.getListenerList();

			// Pairs are walked from the end, so the most recently added listener is notified
			// first.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {

				if (listeners[i] == ActionModeChangeListener.class) {
					((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}

}
