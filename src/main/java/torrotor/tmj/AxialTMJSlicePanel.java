/*
 * Renders one axial slice of the voxel cube with the traces of the left and right pa sections and
 * cross sections, mm rulers, section labels and 2D annotations, and turns mouse input into new pa
 * curves, lengths, angles, texts, ROIs, or rotation and translation of the view or of a pa curve.
 * State arrives through three listener callbacks: sliceChangePerformed copies section geometry,
 * widths, distances and indexes from a SliceControllerTMJ, actionModeChangePerformed sets
 * m_CurrentActionMode and the visibility flags, and annotationChangePerformed reloads annotation
 * lists from an AnnotationController. While m_GenerationState is off, most of these callbacks only
 * set m_SliceGenerationNeeded or m_AnnoGenerationNeeded, so the work is deferred until generation
 * is switched on. Mouse handlers map screen points to slice voxel coordinates with the m_Xoffset,
 * m_Yoffset and m_ScaleFactor that setScale computes, and paint draws the image and overlays with
 * the same transform.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.tools.ImageTools;

/**
 * Draws panoramic sections, rules and anotations over an axial slice.
 */
public class AxialTMJSlicePanel extends SlicePanel implements

		ActionModeChangeListener, SliceChangeListener, IPrintablePanel,
		IScrollablePanel, AnnotationChangeListener {

	/**
	 * Set identifiers passed to paintSections; it tests set > RIGHTPA to choose cross section
	 * colours, so the two pa sets must keep the two lowest values.
	 */
	private int LEFTPA = 1; // left arch
	private int RIGHTPA = 2; // right arch
	private int LEFTSEC = 3; // left coronals
	private int RIGHTSEC = 4; // right coronals

	/**
	 * Toggled by action event 9; paintScale, paintScaleX and paintScaleY draw nothing while it is
	 * false.
	 */
	private boolean m_ShowRulers = true;

	/**
	 * Also gates the scale text, HU text and full range position text painted by paintCursors.
	 */
	protected boolean m_ShowNumbers = true; // show section labels

	/**
	 * When true, a new pa curve on one side gets its minimum and maximum length set to the other
	 * side's pa width, provided that width is not 0, so both sides end up the same length.
	 */
	private boolean m_Locked = true; // pa length is locked to other side

	// move or rotate existing pa curve
	private boolean m_TMJEdit = false;

	// change mouse mode to make PA
	private boolean m_MouseModeChange = false;

	/**
	 * Source of HU values under the mouse, of the pixel size handed to new PA2D curves and of the
	 * data size outlined in print mode.
	 */
	private VoxelCube m_Cube;

	/**
	 * Slice direction of this panel; m_Orientation uses it to derive width, height and depth and
	 * as the rotation axis when the view is turned.
	 */
	private Object m_Dir;

	/**
	 * Replaced by an empty list when slice event 20 resets the panel.
	 */
	protected ArrayList<ArrayList<Vec3[]>> m_Vec3Splines;

	protected int m_CurrentPanoramic;

	protected double m_PanoramicDistance;

	// flag showing if data (volume) is available
	private boolean m_DataAvailable = false;

	/**
	 * Created anew by action event 50 each time right pa drawing starts and read by the mouse
	 * handlers and paint only while m_CurrentActionMode is 12, so it is null until that event has
	 * arrived.
	 */
	private PA2D m_RightPA;

	private PA2D m_LeftPA;

	/**
	 * Either "R" or "L", set by activatePA to the side whose middle section corner was hit;
	 * getAngle and handleMouseDrag use it to route rotation and translation to that side.
	 */
	private String m_CurrentEditable; // current side for TMJ editing

	private boolean m_PanoramicDrawing = false;

	// drawing - editing of panoramic range
	private boolean m_PanoramicEditing = false;

	/**
	 * Set by activateObject or activatePA on press and cleared on every mouse release.
	 */
	protected boolean m_Attached = false; // object or handle found

	protected boolean m_Drag = false; // attached object is being dragged

	protected TMJActionController m_Controller;

	// left arch parameters
	protected ArrayList<Vec3[]> m_LeftPASections = new ArrayList<Vec3[]>();

	/**
	 * Each Vec3[] in a section list is one section trace: element 0 is its centre in slice voxel
	 * coordinates and element 1 a second point giving its direction; paintSections draws a line of
	 * this many voxels centred on element 0, and activatePA uses it as the hit radius around the
	 * middle section.
	 */
	protected double m_LeftPAWidth = 0; // voxel number

	/**
	 * Converted from mm by dividing by m_PixelSize_mm, e.g. 1.0 mm at 0.25 mm per voxel gives 4;
	 * paintSections rounds it to get the index step between neighbouring traces.
	 */
	protected double m_LeftPADistance; // voxel number

	// current section number
	protected int m_CurrentLeftPA = 1;

	/**
	 * Number of traces drawn for this set, taken from the panel grid on slice event 29.
	 */
	protected int m_VisibleLeftPACnt = 5;

	/**
	 * Position of the current section within the visible group: paintSections draws focus traces
	 * before it and visibleCnt - focus - 1 after it.
	 */
	protected int m_FocusLeftPA = 2;

	/**
	 * Index of the section drawn in white; -1 matches no index, so nothing is highlighted.
	 */
	protected int m_HighLightedPAL = -1;

	// right arch parameters
	protected ArrayList<Vec3[]> m_RightPASections = new ArrayList<Vec3[]>();

	/**
	 * Right side fields mirror the left arch fields above and are filled from the same controller
	 * events.
	 */
	protected double m_RightPAWidth = 0; // voxel number

	protected double m_RightPADistance; // voxel number

	// current section number
	protected int m_CurrentRightPA = 1;

	protected int m_VisibleRightPACnt = 5;

	protected int m_FocusRightPA = 2;

	protected int m_HighLightedPAR = -1;

	// left sections
	protected ArrayList<Vec3[]> m_LeftSections = new ArrayList<Vec3[]>();

	protected double m_LeftSecWidth = 0; // voxel number

	protected double m_LeftSecDistance; // voxel number

	// current section number
	protected int m_CurrentLeftSec = 1;

	protected int m_VisibleLeftSecCnt = 5;

	protected int m_FocusLeftSec = 2;

	protected int m_HighLightedCL = -1;

	// right sections
	protected ArrayList<Vec3[]> m_RightSections = new ArrayList<Vec3[]>();

	protected double m_RightSecWidth = 0; // voxel number

	protected double m_RightSecDistance; // voxel number

	// current section number
	protected int m_CurrentRightSec = 1;

	protected int m_VisibleRightSecCnt = 5;

	protected int m_FocusRightSec = 2;

	protected int m_HighLightedCR = -1;

	/**
	 * When false, only the current pa trace of each side is drawn; m_ShowAllPA is consulted only
	 * while this is true, and m_ShowCross and m_ShowAllCross work the same way for cross sections.
	 */
	protected boolean m_ShowPA = true; // show pa sections in axial

	protected boolean m_ShowAllPA = true;

	protected boolean m_ShowCross = true;

	protected boolean m_ShowAllCross = true;

	/**
	 * True labels traces 1..visibleCnt by position in the group; false labels them with the
	 * section index converted to cm in paintSectionLabel.
	 */
	protected boolean m_OrdinalSectionLabels = true;

	private SplineModel m_PanCurveModel;

	private Spline2D m_PanCurve2D;

	private double[] splineCatmullPoints;

	/**
	 * Upper length bound, in voxels, for a new pa curve when lengths are not locked to the other
	 * side.
	 */
	private double m_MaxPALenghtVoxels;

	/**
	 * Hotspot at (1, 30) in the cursor image.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

	private boolean m_Debug = false;

	/**
	 * Creates AxialTMJSlicePanel with defined voxel cube, action controller,
	 * name key, title, orientation direction and color.
	 */
	public AxialTMJSlicePanel(VoxelCube v, CubeOrientation orient,
			AbstractUI container, TMJActionController controller,
			String moduleKey, String t, Object d, Color c) {
		// The superclass receives 0 in the place of one argument; the remaining fields are copied
		// here so this class can use the concrete controller, cube and direction types.
		super(v, orient, container, controller, 0, moduleKey, t, d, c);
		m_CubeContainer = container;
		m_Controller = controller;
		m_Cube = v;
		m_Dir = d;
		BORDER = 1;
		this.setBackground(Color.RED);
		// Generation starts off: until action event 31 or 58 turns it on, slice and annotation
		// events only mark regeneration as needed and paint draws just the black background.
		m_GenerationState = false;
		m_CurrentActionMode = 0;
	}

	/**
	 * Sets default, base, panel width, height and depth in pixels. Size depends
	 * on current oriantation setup.
	 */
	public void setDefaultSize() {
		// Width and height are the cube sizes along the two axes of this slice, depth the size
		// along m_Dir; the slice starts in the middle, e.g. depth 401 gives slice 200 by integer
		// division.
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth = m_Orientation.getSize(m_Dir);
		m_Slice = m_Depth / 2;
		m_ZoomFactor = 1; // no zoom yet
		// Recomputed here because the scale depends on m_Width and m_Height, which have just
		// changed.
		setScale();
	}

	/**
	 * Reads axial slice and section parameters from the SliceControllerTMJ
	 * and regenerates if requested.
	 */
	protected void generate(Object source, boolean regen) {
		// The source must be a SliceControllerTMJ, otherwise this cast throws ClassCastException.
		SliceControllerTMJ sc = (SliceControllerTMJ) source;
		m_PixelSize_mm = sc.getPixelSize();
		m_MaxPALenghtVoxels = sc.getMaximumPAVoxels();
		// rules
		m_Slice = sc.getCurrentAxial();
		m_Thickness = sc.getThickness(m_ModuleKey);

		// right arch default
		m_RightPASections = sc.getRightPASections();
		m_RightPAWidth = sc.getRightPASectionWidth();
		// Section widths are used as read, while distances arrive in mm and are divided by the
		// pixel size here to get voxels.
		m_RightPADistance = sc.getRightPASecDistance() / m_PixelSize_mm;
		m_CurrentRightPA = sc.getCurrentRightPASection();
		m_RightSections = sc.getRightSections();
		m_RightSecWidth = sc.getRightSectionWidth();
		m_RightSecDistance = sc.getRightSecDistance() / m_PixelSize_mm;
		m_CurrentRightSec = sc.getCurrentRightSection();

		// left arch default
		m_LeftPASections = sc.getLeftPASections();
		m_LeftPAWidth = sc.getLeftPASectionWidth();
		m_LeftPADistance = sc.getLeftPASecDistance() / m_PixelSize_mm;
		m_CurrentLeftPA = sc.getCurrentLeftPASection();
		m_LeftSections = sc.getLeftSections();
		m_LeftSecWidth = sc.getLeftSectionWidth();
		m_LeftSecDistance = sc.getLeftSecDistance() / m_PixelSize_mm;
		m_CurrentLeftSec = sc.getCurrentLeftSection();
		// Geometry is always copied, but the slice image is rebuilt only when regen is true.
		if (regen) {
			regenerate(true);
		}
		// Cleared so that a later slice event 38 does not run this deferred generation a second
		// time.
		m_SliceGenerationNeeded = false;
	}

	/**
	 * Sets required scale of this slice panel. Border is excluded from the
	 * scaled area and added to the offset. Value of parameter m_ZoomFactor
	 * enlarges the scaled area. Scale parameters are:
	 * <ul>
	 * <li>m_ScaleFactor - true scale</li>
	 * <li>m_Xoffset - pixel position of 0 column in imaged slice</li>
	 * <li>m_Yoffset - pixel position of 0 row in imaged slice</li>
	 * </ul>
	 */
	public boolean setScale() {
		boolean scaleChanged = false;
		Dimension size = getSize();
		// The smaller of the two scales is taken so the whole slice fits. Example: panel 500x400,
		// zoom 1, BORDER 1, data 400x400 gives wscale 498/400 = 1.245 and hscale 398/400 = 0.995,
		// so scale 0.995; then Xoffset = (int)(500 - 2 - 398) / 2 + 1 = 51 and Yoffset = (int)(400
		// - 2 - 398) / 2 + 1 = 1. A zoom above 1 enlarges the scaled slice beyond the panel and
		// makes the offsets negative, which scaleImage and paint handle by cropping.
		double wscale = (size.width * m_ZoomFactor - 2.0 * BORDER) / m_Width;
		double hscale = (size.height * m_ZoomFactor - 2.0 * BORDER) / m_Height;
		if (wscale >= hscale) {
			if (m_ScaleFactor != hscale) {
				m_ScaleFactor = hscale;
				scaleChanged = true;
			}
		} else {
			if (m_ScaleFactor != wscale) {
				m_ScaleFactor = wscale;
				scaleChanged = true;
			}
		}
		m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor)
				/ 2 + BORDER;
		m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor)
				/ 2 + BORDER;
		return scaleChanged;
	}

	/**
	 * not used
	 * 
	 * @param on
	 * @param generationState
	 */
	public void setSelected(boolean on, boolean generationState) {
	}

	/**
	 * Returns current angle of mouse pointer around the middle pa section
	 * corner of the given side.
	 */
	protected double getAngle(Point p, String side) {
		// Returns 0 for a null side or an empty section list; otherwise the pivot is element 0 of
		// the middle section, mapped to screen pixels, and m_HDir and m_WDir flip the axes when
		// the view is mirrored, so the result follows atan2 in (-PI, PI].
		double a = 0;
		if (side == null)
			return a;
		double rx, ry;
		if (side.equals("R")) {
			if (m_RightPASections.size() > 0) {
				Vec3 pntVec[] = m_RightPASections.get(m_RightPASections.size()
						/ 2);
				Vec3 corner = pntVec[0];
				rx = corner.x * m_ScaleFactor + m_Xoffset;
				ry = corner.y * m_ScaleFactor + m_Yoffset;
				return Math.atan2((p.y - ry) * m_HDir, (p.x - rx) * m_WDir);
			}
		} else if (side.equals("L")) {
			if (m_LeftPASections.size() > 0) {
				Vec3 pntVec[] = m_LeftPASections.get(m_LeftPASections.size() / 2);
				Vec3 corner = pntVec[0];
				rx = corner.x * m_ScaleFactor + m_Xoffset;
				ry = corner.y * m_ScaleFactor + m_Yoffset;
				return Math.atan2((p.y - ry) * m_HDir, (p.x - rx) * m_WDir);
			}
		}
		return a;
	}

	/**
	 * Returns true if mouse cursor is close enough to a panoramic curves point
	 */
	private boolean activatePA(Point p) {
		// Distances are compared squared in voxel units against the squared pa width, e.g. width
		// 40 and a pointer 30 voxels from the corner gives 900 <= 1600, a hit. rdist stays -1 when
		// there are no right sections; if both sides are hit, the left wins only when it is
		// strictly closer, so a pointer exactly on the right corner (rdist 0) always selects the
		// right side.
		boolean pntHit = false;
		double x;
		double y;
		double rdist = -1;
		if (m_RightPASections.size() > 0) {
			Vec3 pntVec[] = m_RightPASections.get(m_RightPASections.size() / 2);
			Vec3 corner = pntVec[0]; // corner of middle pa section
			x = corner.x - (p.x - m_Xoffset) / m_ScaleFactor;
			y = corner.y - (p.y - m_Yoffset) / m_ScaleFactor;
			rdist = x * x + y * y;
			if (rdist <= m_RightPAWidth * m_RightPAWidth) {
				pntHit = true;
				m_CurrentEditable = "R";
			}
		}
		if (m_LeftPASections.size() > 0) {
			Vec3 pntVec[] = m_LeftPASections.get(m_LeftPASections.size() / 2);
			Vec3 corner = pntVec[0]; // corner of middle pa section
			x = corner.x - (p.x - m_Xoffset) / m_ScaleFactor;
			y = corner.y - (p.y - m_Yoffset) / m_ScaleFactor;
			double ldist = x * x + y * y;
			if (ldist <= m_LeftPAWidth * m_LeftPAWidth
					&& ((rdist > 0 && ldist < rdist) || rdist < 0)) {
				pntHit = true;
				m_CurrentEditable = "L";
			}
		}
		return pntHit;
	}

	/**
	 * Shows AbstractUI dependent pop up menu if no object is attached and tool
	 * pop up is allowed.
	 */
	public void handlePopUp(MouseEvent me) {
		// Only when no annotation or pa curve is attached and the tool popup is allowed by action
		// event 63; the point is converted in place to screen coordinates for the container's
		// popup.
		if (!m_Attached && m_AllowToolPop) {
			Point p = me.getPoint();
			SwingUtilities.convertPointToScreen(p, this);
			m_CubeContainer.showPopup(p);
		}
	}

	/**
	 * Shows image density at the mouse position.
	 */
	public void handleMouseMove(MouseEvent e) {
		if (m_Cube != null) {
			Point pnt = e.getPoint();
			// Screen point to voxel coordinates, truncated to whole voxels; rotatePoint then maps
			// it into the cube through the current orientation before the 3x3 HU lookup, whose
			// value paintCursors shows while the mouse is over the panel.
			int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
			int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
			RxPoint3d rotatedPnt = m_Controller
					.rotatePoint(new RxPoint3d(x, y, m_Slice));
			// show HU value of 3x3 voxels neighbourhood
			m_HU = m_Cube.getHU3x3(rotatedPnt, m_Dir);
			repaint();
		}
	}

	/**
	 * Starts drawing of pa curves, measurements, texts or ROIs depending on
	 * parameter m_CurrentActionMode.
	 */
	public boolean handleMousePress(MouseEvent e) {
		boolean inGear = false;
		// The raw screen point is kept for drag deltas in handleMouseDrag, while pnt is turned
		// into voxel coordinates for the objects being built.
		m_LastMousePoint = e.getPoint();
		Point pnt = e.getPoint();
		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
		// Modes 12 and 11 need the PA2D created by action events 50 and 49; each press sets a
		// middle point of the curve being drawn.
		if (m_CurrentActionMode == 12) { // draw right pa curve
			m_RightPA.setMiddlePoint(pnt);
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 11) { // draw left pa curve
			m_LeftPA.setMiddlePoint(pnt);
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 3) { // draw length measuring
			// mouse mode
			if (m_MeasuringOn) { // measuring has started
				// While a length is in progress, a single left click adds a point, and a right
				// click or double click stores the length and ends measuring, which is how poly
				// lengths finish.
				if (!SwingUtilities.isRightMouseButton(e)
						&& e.getClickCount() <= 1) { // single left click adds
					// a point
					m_CurrentLength.addPoint(pnt);
				} else { // measuring is done
					m_Controller.storeLength();
					m_MeasuringOn = false;
				}
			} else { // first click
				// First click creates the annotation through the controller for this module and
				// slice and adds it to m_Lengths so paint shows it before it is stored.
				m_CurrentLength = m_Controller.newLength(m_ModuleKey, m_Slice);
				m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentLength.addPoint(pnt);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 2) { // draw angle measuring mouse
			// mode
			if (m_MeasuringOn) { // measuring has started
				// Angles get one point per press; handleMouseRelease stores the angle once it
				// reports done.
				m_CurrentAngle.addPoint(pnt);
			} else { // first click
				m_CurrentAngle = m_Controller.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentAngle.addPoint(pnt);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 4
				|| m_CurrentActionMode == 5) { // draw text mouse mode
			// Texts are only placed inside the slice bounds, and an empty or cancelled dialog
			// creates nothing; mode 4 makes text type 5 and mode 5 type 6, and storeText receives
			// true only for mode 4. The press counts as handled even outside the bounds.
			if (pnt.x >= 0 && pnt.x < m_Width && pnt.y >= 0 && pnt.y < m_Height) {
				String[] vals = null;
				String inputs = new String();
				String input = (String) JOptionPane
						.showInputDialog(
								this,
								null,
								ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
				if (input != null && !input.trim().equals("")) {
					m_CurrentText = m_Controller.newText(m_ModuleKey, m_Slice,
							(m_CurrentActionMode == 4) ? 5 : 6);
					m_CurrentText.setValue(input);
					m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
					m_CurrentText.addPoint(pnt);
					// add text to plan into AnnotationChange event
					m_Controller
							.storeText(m_CurrentActionMode == 4);
				} // don't create empty text annotations

				repaint();
			}
			inGear = true;
		} else if (m_CurrentActionMode == 6
				|| m_CurrentActionMode == 7) { // draw ROI mouse mode
			if (m_MeasuringOn) { // measuring has started
				// ROI points are added with the mirror directions so the shape follows a flipped
				// view; mode 6 makes ROI type 7 and mode 7 type 8.
				m_Current2DROI.addPoint(pnt, m_WDir, m_HDir);
			} else { // first click
				m_Current2DROI = m_Controller.new2DROI(m_ModuleKey, m_Slice,
						(m_CurrentActionMode == 6) ? 7 : 8);
				m_Current2DROI.setDataDimensions(m_Width, m_Height, -1);
				m_Current2DROI.addPoint(pnt, m_WDir, m_HDir);
				m_2DROIs.add(m_Current2DROI);
				m_MeasuringOn = true;
			}
			repaint();
			inGear = true;
		}
		return inGear;
	}

	/**
	 * Follows the mouse while drawing, moves attached objects, or rotates and
	 * translates pa curves or the view.
	 */
	public void handleMouseDrag(MouseEvent e) {
		Point pnt = e.getPoint();
		// Voxel coordinates for the drawing modes; the rotation and translation branches below
		// work on raw screen points instead.
		pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
		pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
		// for pa editing
		if (m_CurrentActionMode == 12) {
			m_RightPA.replacePnt(pnt);
			repaint();
		} else if (m_CurrentActionMode == 11) {
			m_LeftPA.replacePnt(pnt);
			repaint();
		} else if (m_CurrentActionMode == 3) {
			m_CurrentLength.replaceLastPnt(pnt);
			repaint();
		} else if (m_CurrentActionMode == 2) {
			m_CurrentAngle.replaceLastPnt(pnt);
			repaint();
		}
		if (m_CurrentActionMode == 6
				|| m_CurrentActionMode == 7) {
			m_Current2DROI.replaceLastPnt(pnt);
			repaint();
		} else if (m_CurrentActionMode == 1 || m_TMJEdit) {
			if (SwingUtilities.isRightMouseButton(e)) { // right button rotates
				// PA curve or view
				double da = 0;
				double a0 = 0;
				double a1 = 0;
				if (m_TMJEdit) { // editing treatment curve
					a0 = getAngle(m_LastMousePoint, m_CurrentEditable);
					a1 = getAngle(e.getPoint(), m_CurrentEditable);
				} else {
					a0 = getAngle(m_LastMousePoint);
					a1 = getAngle(e.getPoint());
				}
				da = a1 - a0;
				if (da != 0) {
					// The step is folded into [-PI, PI] so crossing the atan2 seam gives a small
					// turn. Example: a0 = 3.0, a1 = -3.0 gives da = -6.0; the first two loops
					// leave it, and since -6.0 < -PI it becomes 2*PI - 6.0, about 0.283.
					while (da > 2 * Math.PI)
						da -= 2 * Math.PI; // limit da to [-PI, PI]
					while (da < -2 * Math.PI)
						da += 2 * Math.PI;
					if (da > Math.PI)
						da = -2 * Math.PI + da;
					if (da < -Math.PI)
						da = 2 * Math.PI + da;
					if (m_TMJEdit && m_Attached) { // editing curve
						// The pa curve is rotated by -da while the view below is rotated by +da.
						if (m_CurrentEditable.equals("R"))
							m_Controller.rotateRightPA(-da);
						else
							m_Controller.rotateLeftPA(-da);
					} else {
						// Rotates the view around the slice direction, after which cubeExplored is
						// called on the orientation.
						m_Orientation.rotate(m_Dir, da); // rotate around m_Dir
						m_Orientation.cubeExplored();
					}
				}
				// Updated after each step so the next drag event rotates only by the new
				// increment.
				m_LastMousePoint = e.getPoint();
			} else if (SwingUtilities.isLeftMouseButton(e)) { // left button
				// translates PA
				// curve or view
				double dx = 0;
				double dy = 0;
				// Screen delta divided by the scale gives voxels, e.g. a 10 pixel drag at scale 2
				// moves 5 voxels.
				dx = (e.getPoint().x - m_LastMousePoint.x) / m_ScaleFactor;
				dy = (e.getPoint().y - m_LastMousePoint.y) / m_ScaleFactor;

				if (dx != 0 || dy != 0) {
					if (m_TMJEdit && m_Attached) { // editing curve
						if (m_CurrentEditable.equals("R"))
							m_Controller.translateRight(dx, dy);
						else
							m_Controller.translateLeft(dx, dy);
					} else {
						m_Orientation.translate(m_Dir, dx, dy);
						m_Orientation.cubeExplored();
					}
				}
				m_LastMousePoint = e.getPoint();
			}
		} else if (m_Attached) {
			// Any other drag moves the attached annotation to the voxel point and marks it as
			// dragged.
			m_Drag = true;
			m_AttachedObject.move(pnt);
			repaint();
		}
	}

	/**
	 * Finishes drawing, measuring, editing or moving started by the mouse
	 * press.
	 */
	public void handleMouseRelease(MouseEvent e) {
		// A finished right curve is handed to the controller and drawing mode ends; the second
		// argument of setPADrawingMode is true here and false for the left side.
		if (m_CurrentActionMode == 12) {
			if (m_RightPA.done()) {
				m_Controller.setNewPA(m_RightPA);
				m_Controller.setPADrawingMode(false, true);// finish panoramic
				// drawing mode
			}
			m_MouseModeChange = false;
		} else if (m_CurrentActionMode == 11) {
			if (m_LeftPA.done()) {
				m_Controller.setNewPA(m_LeftPA);
				m_Controller.setPADrawingMode(false, false);// finish panoramic
				// drawing mode
			}
			m_MouseModeChange = false;
		} else if (m_CurrentActionMode == 2) {
			if (m_CurrentAngle.done()) {
				m_Controller.storeAngle();
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode == 3 && !m_PolyLength) {
			// Non-poly lengths end on release as soon as they have two points; poly lengths end on
			// a right or double click in handleMousePress.
			if (m_CurrentLength.getCtrlCnt() == 2) {
				m_Controller.storeLength();
				m_MeasuringOn = false;
			}
		} else if (m_CurrentActionMode == 6
				|| m_CurrentActionMode == 7) {
			// HU statistics are computed before storing so the stored ROI carries them.
			if (m_Current2DROI.done()) {
				calculate2DHUStatistics(m_Current2DROI);
				m_Controller.storeROI(
						(m_CurrentActionMode == 6) ? true : false);
				m_MeasuringOn = false;
			}
		} else if (m_TMJEdit) { // pa curve editing finished
			// The controller is told that pa editing has ended; m_TMJEdit is cleared so the next
			// drag no longer moves the curve.
			m_Controller.PAEditDone();
			m_TMJEdit = false;
			this.setCursor(DEFAULT_CURSOR);
		} else if (m_CurrentActionMode == 1) { // turn slices around
			// intersecton
			// point
			m_Orientation.cubeTurned();
			this.setCursor(DEFAULT_CURSOR);

		} else if (m_Attached) {
			// Only moved annotations are reported; the type codes match the casts below: 3 length,
			// 4 angle, 5 and 6 text, 7 and 8 ROI.
			if (m_AttachedObject != null && m_AttachedObject.moved()) {
				int type = m_AttachedObject.getType();
				if (type == 3)
					m_Controller.moveLength((Length2D) m_AttachedObject);
				else if (type == 4)
					m_Controller.moveAngle((Angle2D) m_AttachedObject);
				else if (type == 5
						|| type == 6)
					m_Controller.moveText((Text2D) m_AttachedObject);
				else if (type == 7
						|| type == 8) {
					// ROI statistics are recomputed unless getMovement returns 2.
					if (m_AttachedObject.getMovement() != 2)
						calculate2DHUStatistics((ROI2D) m_AttachedObject);
					m_Controller.moveROI((ROI2D) m_AttachedObject);
				}
			}
			m_AttachedObject.setAttached(false);
			this.setCursor(DEFAULT_CURSOR);
			repaint();
		}
		// Reset on every release, whichever branch ran.
		m_Attached = false;
		m_Drag = false;
	}

	/**
	 * Finds distances from mouse point to plan objects selects object and shows
	 * popup menu if requested.
	 */
	public boolean handleModelessPress(MouseEvent e) {
		boolean inGear = false;
		// No picking while turning the view. pnt is only shifted by the offsets, not divided by
		// the scale, because contains takes m_ScaleFactor itself.
		if (m_CurrentActionMode != 1) { // not turning the view
			Point pnt = e.getPoint();
			pnt.x -= m_Xoffset;
			pnt.y -= m_Yoffset;
			// bring up popup if double clicked
			if (m_AttachedObject != null
					&& m_AttachedObject.contains(pnt, m_ScaleFactor, 0)
					&& e.getClickCount() > 1) {
				// A double click on the already attached annotation detaches it and opens its
				// dialog, with the right button flag passed on.
				m_AttachedObject.setAttached(false);
				repaint();
				openDialog(SwingUtilities.isRightMouseButton(e));
				inGear = true;
			} else {
				// Annotations are tried first; only when none is hit is the middle corner of a pa
				// curve tested, with the raw screen point since activatePA converts it itself.
				activateObject(pnt, true);
				if (m_Attached) {// active object
					setCursor(SlicePanel.handCursor);
					inGear = true;
				} else {
					m_Attached = activatePA(e.getPoint());
					if (m_Attached) {
						// From here until release, drags rotate or translate the hit pa curve
						// instead of the view.
						m_TMJEdit = true; // move or rotate pa closed curve
						inGear = true;
					}
				}

			}
		}

		// change mouse cursor if rotate mode
		if (m_CurrentActionMode == 1 || m_TMJEdit) {
			// Right button shows the rotate cursor and left button the hand cursor, each only if
			// that cursor exists.
			if (SwingUtilities.isRightMouseButton(e)) {
				if (SlicePanel.rotateCursor != null) {
					setCursor(SlicePanel.rotateCursor);
				}
			} else if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
				if (SlicePanel.handCursor != null) {
					setCursor(SlicePanel.handCursor);
				}
			}
		}
		return inGear;
	}

	/**
	 * Activates plan objects containing pnt in displayed image and returns the
	 * last one found.
	 */
	public Length2D activateObject(Point pnt, boolean activate) {
		// Every annotation containing pnt is activated and the rest deactivated; the last match in
		// the order lengths, angles, texts, ROIs becomes m_AttachedObject and is returned. A null
		// pnt deactivates all, which the mode change handlers use. m_Attached is only ever set to
		// true here, and m_AttachedObject keeps its previous value when nothing matches.
		Length2D model = null;
		for (Length2D m : m_Lengths) {
			if (pnt != null && m.contains(pnt, m_ScaleFactor, 0)) {
				m.setActivated(true);
				m_AttachedObject = m;
				model = m;
				m_Attached = true;
			} else
				m.setActivated(false);
		}
		for (Angle2D m : m_Angles) {
			if (pnt != null && m.contains(pnt, m_ScaleFactor, 0)) {
				m.setActivated(true);
				m_AttachedObject = m;
				model = m;
				m_Attached = true;
			} else
				m.setActivated(false);
		}
		for (Text2D m : m_Texts) {
			if (pnt != null && m.contains(pnt, m_ScaleFactor, 0)) {
				m.setActivated(true);
				m_AttachedObject = m;
				model = m;
				m_Attached = true;
			} else
				m.setActivated(false);
		}
		for (ROI2D m : m_2DROIs) {
			if (pnt != null && m.contains(pnt, m_ScaleFactor, 0, m_WDir, m_HDir)) {
				m.setActivated(true);
				m_AttachedObject = m;
				model = m;
				m_Attached = true;
			} else
				m.setActivated(false);
		}
		// The container is told about the selection, or about null when nothing matched.
		m_CubeContainer.setCurrentModel2D(model);
		repaint();
		return model;
	}

	/**
	 * Refreshes 2D annotations of this module and slice from the annotation
	 * controller, or marks them for later regeneration while generation is
	 * off.
	 */
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		// Event 9 is handled for every module, the other ids only for this panel's module key.
		AnnotationController ac = (AnnotationController) event.getSource();
		String moduleKey = event.getModuleKey();
		int id = event.getID();

		// With event 9, lists are reloaded only when generation is on and a reload is already
		// pending; in every other case the event just marks a reload as pending.
		if (id == 9) {
			if (m_GenerationState && m_AnnoGenerationNeeded) {
				// update my objects
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				this.repaint();
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (moduleKey.equals(m_ModuleKey)) {
			// Ids 8 and 5 reload all four annotation lists, ids 1 to 4 reload only angles,
			// lengths, texts or ROIs respectively.
			if (id == 8
					|| id == 5) {
				if (m_GenerationState) {
					// update my objects
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 1) {
				if (m_GenerationState) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 2) {
				if (m_GenerationState) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 3) {
				if (m_GenerationState) {
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 4) {
				if (m_GenerationState) {
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 7) {
				// Ids 7 and 6 also end an ongoing measurement before reloading angles or lengths.
				m_MeasuringOn = false;
				if (m_GenerationState) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 6) {
				m_MeasuringOn = false;
				if (m_GenerationState) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			}
			// Repaints only while generation is on, because paint draws nothing otherwise.
			if (m_GenerationState) {
				repaint();
			}
		}
	}

	/**
	 * Responds to state changes of controller actions: mouse modes, visibility
	 * of annotations, rulers, section labels and sections, pa curve drawing,
	 * generation and print states.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if (m_Debug) {
			System.out.println("AxialTMJSlicePanel:actionModeChangePerformed id "
					+ id);
		}

		// Event 26 switches the mouse wheel between zoom and slice stepping.
		if (id == 26) {
			if (on) {
				setZoomMode();
			} else {
				setLayerAdjMode();
			}
			repaint();
		} else if (id == 27) {
			if (on) {
				// Mode 1 turns the view with the mouse; any selection is cleared on entry and
				// exit.
				m_CurrentActionMode = 1;
			} else {
				m_CurrentActionMode = 0;
			}
			activateObject(null, true);
			setCursor(DEFAULT_CURSOR);
			repaint();
		} else if (id == 24) { // length
			if (on) {
				// Each tool event enters its mode when on and returns to mode 0 when off, and
				// resets m_MeasuringOn so a half built annotation is not continued; for lengths
				// event.mode() selects poly length.
				setCursor(ResImg.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 3;
				m_PolyLength = event.mode();
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			repaint();
		} else if (id == 23) { // angle
			if (on) {
				setCursor(ResImg.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 2;
				activateObject(null, true);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			repaint();
		} else if (id == 65) { // ellipse ROI
			if (on) {
				setCursor(ResImg.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 7;
				activateObject(null, true);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			repaint();
		} else if (id == 64) { // rectangle ROI
			if (on) {
				setCursor(ResImg.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 6;
				activateObject(null, true);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			repaint();
		} else if (id == 61) { // text
			if (on) {
				setCursor(ResImg.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 4;
				activateObject(null, true);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			repaint();
		} else if (id == 62) { // arrow text
			if (on) {
				setCursor(ResImg.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 5;
				activateObject(null, true);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			repaint();
		} else if (id == 32) {
			// Event 32 leaves every drawing mode and deactivates the attached annotation without
			// detaching it.
			m_CurrentActionMode = 0;
			setCursor(DEFAULT_CURSOR);
			if (m_AttachedObject != null) {
				m_AttachedObject.setActivated(false);
				repaint();
			}
		} else if (id == 20) { // clear view
			// Clear view hides rulers, section traces and annotations (lengths and angles still
			// show while measuring); it ends drawing modes but keeps view turning mode 1.
			m_ClearView = on;
			if (on) {
				if (m_CurrentActionMode != 1)
					m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
			repaint();
		} else if (id == 9) {
			m_ShowRulers = on;
		} else if (id == 17) {
			m_ShowNumbers = on;
		} else if (id == 16) {
			m_OrdinalSectionLabels = on;
		} else if (id == 55) {
			// Visibility toggles for pa traces (55, 56) and cross section traces (15, 10).
			m_ShowPA = on;
			repaint();
		} else if (id == 56) {
			m_ShowAllPA = on;
			repaint();
		} else if (id == 15) {
			m_ShowCross = on;
			repaint();
		} else if (id == 10) {
			m_ShowAllCross = on;
			repaint();
		} else if (id == 50) { // draw right pa curve
			if (on) {
				m_CurrentActionMode = 12;
				setCursor(penCursor);
				// Length bounds for the new right curve in voxels: the minimum is 10 mm, e.g. 40
				// voxels at 0.25 mm, and the maximum comes from the controller; with locking on
				// and a left curve present, both become the left pa width.
				double maxLength = m_MaxPALenghtVoxels;
				double minLength = 10 / m_PixelSize_mm; // 10 mm voxels
				if (m_Locked) {
					if (m_LeftPAWidth != 0) {
						minLength = m_LeftPAWidth;
						maxLength = m_LeftPAWidth;
					}
				}
				// A fresh PA2D replaces any earlier one, so an unfinished curve is discarded when
				// drawing restarts.
				m_RightPA = new PA2D(m_Cube.getPixelSizeMM(), "R", minLength,
						maxLength);
				m_RightPA.setDataDimensions(m_Width, m_Height);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
		} else if (id == 49) { // draw left pa curve
			if (on) {
				m_CurrentActionMode = 11;
				setCursor(penCursor);
				// Same bounds as for the right curve, taken from the right pa width when locked.
				double maxLength = m_MaxPALenghtVoxels;
				double minLength = 10 / m_PixelSize_mm; // 10 mm voxels
				if (m_Locked) {
					if (m_RightPAWidth != 0) {
						minLength = m_RightPAWidth;
						maxLength = m_RightPAWidth;
					}
				}
				m_LeftPA = new PA2D(m_Cube.getPixelSizeMM(), "L", minLength,
						maxLength);
				m_LeftPA.setDataDimensions(m_Width, m_Height);
			} else {
				m_CurrentActionMode = 0;
				setCursor(DEFAULT_CURSOR);
			}
		} else if (id == 51) {
			m_Locked = on;
		} else if (id == 31) {
			// Only flips the flag; deferred regeneration runs on a later slice event 38.
			m_GenerationState = on;
		} else if (id == 58) {
			// Full range printing applies only to the panel at position 0; switching it on also
			// turns generation on, switching it off resets the printed position to 0.
			if (m_Position == 0) {
				if (on) {
					m_GenerationState = on;
				} else {
					m_FullRangePosition = 0;
				}
				m_FullRangePrint = on;
			}
		} else if (id == 60) {
			// Quickshot applies only to this module; paint then draws an inverted copy of the
			// image.
			if (m_ModuleKey.equals(event.getModuleKey()))
				m_Quickshot = on;
		} else if (id == 63) {
			m_AllowToolPop = on;
		}
		// Every event ends with a repaint, including those whose branch already repainted.
		repaint();
	}

	/**
	 * Reacts to slice change events: axial slice, section, thickness, layout,
	 * data, zoom and grid changes. If generation is off, remembers that
	 * regeneration will be needed.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		// getChangeState is true while the user is still adjusting, which selects a cheaper
		// regeneration for axial slice changes.
		int id = event.getID();
		boolean changeOn = event.getChangeState();

		if (m_Debug) {
			System.out
					.println("AxialTMJSlicePanel:sliceChangePerformed id " + id);
		}
		// Event 38 runs the work deferred while generation was off by rereading everything from
		// the controller.
		if (id == 38) {
			if (m_GenerationState && m_SliceGenerationNeeded) {
				generate(event.getSource(), true);
			}
		} else if (id == 30
				|| id == 17) { // axial slice changed
			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
			m_Slice = sc.getCurrentAxial();
			// Regenerates with false while the change is in progress and with true when it is
			// finished.
			if (m_GenerationState) {
				// regenerate if not adjusting
				regenerate(!changeOn);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 31) { // current section changed
			// Keys PAL, PAR, CL and CR select which set's current index to reread; other keys are
			// ignored.
			if (m_GenerationState) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				String moduleKey = event.getKey();
				if (moduleKey.equals("PAL")) {
					m_CurrentLeftPA = sc.getCurrentLeftPASection();
					repaint();
				} else if (moduleKey.equals("PAR")) {
					m_CurrentRightPA = sc.getCurrentRightPASection();
					repaint();
				} else if (moduleKey.equals("CL")) {
					m_CurrentLeftSec = sc.getCurrentLeftSection();
					repaint();
				} else if (moduleKey.equals("CR")) {
					m_CurrentRightSec = sc.getCurrentRightSection();
					repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 12) { // thickness changed
			// The thickness is stored even when generation is off, so the deferred regeneration
			// uses the new value.
			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
			m_Thickness = sc.getThickness(m_ModuleKey);
			if (m_GenerationState) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 21) {
			if (m_GenerationState) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 19) {
			if (m_GenerationState) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}

		} else if (id == 22) { // annotations available
			// Lengths, angles and texts are emptied here; the ROI list is left as it is.
			m_Lengths = new Vector<>();
			m_Angles = new Vector<>();
			m_Texts = new Vector<>();
			if (m_GenerationState) {
				regenerate(false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 20) {
			// Clears the image and switches generation off, so paint shows only the black
			// background until generation is turned on again.
			resetImage();
			m_GenerationState = false;
			m_Vec3Splines = new ArrayList<>();
		} else if (id == 27) { // reset
			// Undoes mirroring, restores the default size and slice, and rereads the four section
			// lists; widths and distances are not reread here.
			m_WDir = 1;
			m_HDir = 1;
			setDefaultSize();
			if (m_GenerationState) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				m_RightPASections = sc.getRightPASections();
				m_RightSections = sc.getRightSections();
				m_LeftPASections = sc.getLeftPASections();
				m_LeftSections = sc.getLeftSections();
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 28) { // scale changed
			// Regenerates only when the scale value actually changed; otherwise only the offsets
			// moved and a repaint is enough.
			if (setScale()) {
				if (m_GenerationState) {
					regenerate(true);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else {
				if (m_GenerationState) {
					repaint();
				}
			}
		} else if (id == 29) { // grid size changed
			// Updates the visible count and focus of the set named by the key from its panel grid.
			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
			String moduleKey = event.getKey();
			if (moduleKey.equals("PAL")) {
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisibleLeftPACnt = g.getPanelCnt();
				m_FocusLeftPA = g.getFocus();
				if (m_GenerationState) {
					repaint();
				}
			} else if (moduleKey.equals("PAR")) {
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisibleRightPACnt = g.getPanelCnt();
				m_FocusRightPA = g.getFocus();
				if (m_GenerationState) {
					repaint();
				}
			} else if (moduleKey.equals("CL")) {
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisibleLeftSecCnt = g.getPanelCnt();
				m_FocusLeftSec = g.getFocus();
				if (m_GenerationState) {
					repaint();
				}
			} else if (moduleKey.equals("CR")) {
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisibleRightSecCnt = g.getPanelCnt();
				m_FocusRightSec = g.getFocus();
				if (m_GenerationState) {
					repaint();
				}
			}
		} else if (id == 35) { // section distance changed
			// Distances arrive in mm and are stored in voxels; when generation is off nothing is
			// stored and generate reads them later.
			if (m_GenerationState) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				String moduleKey = event.getKey();
				if (moduleKey.equals("PAL")) {
					m_LeftPADistance = sc.getLeftPASecDistance()
							/ m_PixelSize_mm; // in voxels
					repaint();
				} else if (moduleKey.equals("PAR")) {
					m_RightPADistance = sc.getRightPASecDistance()
							/ m_PixelSize_mm; // in voxels
					repaint();
				} else if (moduleKey.equals("CL")) {
					m_LeftSecDistance = sc.getLeftSecDistance()
							/ m_PixelSize_mm; // in voxels
					repaint();
				} else if (moduleKey.equals("CR")) {
					m_RightSecDistance = sc.getRightSecDistance()
							/ m_PixelSize_mm; // in voxels
					repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 33) { // section layout changed
			if (m_GenerationState) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				String sideKey = event.getKey();
				// A null key updates both sides, "R" or "L" only that side.
				if (sideKey == null || sideKey.equals("R")) {
					m_RightPASections = sc.getRightPASections();
					m_RightPAWidth = sc.getRightPASectionWidth();
					m_RightPADistance = sc.getRightPASecDistance()
							/ m_PixelSize_mm;
					m_CurrentRightPA = sc.getCurrentRightPASection();
					m_RightSections = sc.getRightSections();
					m_RightSecWidth = sc.getRightSectionWidth();
					m_RightSecDistance = sc.getRightSecDistance()
							/ m_PixelSize_mm;
					m_CurrentRightSec = sc.getCurrentRightSection();
				}
				if (sideKey == null || sideKey.equals("L")) {
					// left arch default
					m_LeftPASections = sc.getLeftPASections();
					m_LeftPAWidth = sc.getLeftPASectionWidth();
					m_LeftPADistance = sc.getLeftPASecDistance()
							/ m_PixelSize_mm;
					m_CurrentLeftPA = sc.getCurrentLeftPASection();
					m_LeftSections = sc.getLeftSections();
					m_LeftSecWidth = sc.getLeftSectionWidth();
					m_LeftSecDistance = sc.getLeftSecDistance()
							/ m_PixelSize_mm;
					m_CurrentLeftSec = sc.getCurrentLeftSection();
				}
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 18) { // data available
			// Data is marked available even with generation off; pixel size, maximum pa length,
			// slice and thickness are then read later by generate.
			m_DataAvailable = true;
			if (m_GenerationState) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				m_PixelSize_mm = sc.getPixelSize();
				m_MaxPALenghtVoxels = sc.getMaximumPAVoxels();
				m_Slice = sc.getCurrentAxial();
				m_Thickness = sc.getThickness(m_ModuleKey);
				setDefaultSize();
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 37) { // highlighted sections changed
			if (m_GenerationState) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				// Highlight indexes are updated only while generation is on and are not read by
				// generate.
				m_HighLightedPAR = sc.getHighlitedPARSection();
				m_HighLightedPAL = sc.getHighlitedPALSection();
				m_HighLightedCR = sc.getHighlitedCRSection();
				m_HighLightedCL = sc.getHighlitedCLSection();
				repaint();
			}
		}
	}

	/**
	 * scales image depending on scale and offset and crops if required
	 */
	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate,
			boolean crop) {
		// A zero or negative scale returns the image unchanged.
		if (m_ScaleFactor > 0) {
			BufferedImage buff = bi;
			// Crops only when asked and at least one offset is negative, i.e. the zoomed slice is
			// larger than the panel.
			if ((m_Xoffset < 0 || m_Yoffset < 0) && crop) {
				// Voxels hidden on each side. Example: Xoffset -101, BORDER 1, scale 2 gives xoff
				// 50, so 50 columns are removed from each side; an axis with offset >= 0 is not
				// cut.
				int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				// if offset positive - limit cut to 0
				if (m_Xoffset >= 0)
					xoff = 0;
				if (m_Yoffset >= 0)
					yoff = 0;
				// The cut is symmetric, removing 2 * offset from the width and height.
				buff = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff,
						bi.getHeight() - 2 * yoff);
			}
			// Passes 2 to ImageTools.scaleImage when interpolation is requested, else 1.
			return ImageTools.scaleImage(buff, m_ScaleFactor, interpolate ? 2
					: 1);
		} else {
			return bi;
		}
	}

	/**
	 * Sets layer adjustment mode for mouse wheel handling.
	 */
	public void setLayerAdjMode() {
		// Every wheel listener is removed, including the zoom listener, so only slice stepping
		// stays active.
		MouseWheelListener lsn[] = this.getMouseWheelListeners();
		for (MouseWheelListener l : lsn) {
			this.removeMouseWheelListener(l);
		}
		// The listener is created once and reused on later switches.
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					// Wheel rotation above 0 moves 4 slices down, otherwise 4 up; steps that would
					// leave [0, m_Depth) are ignored, e.g. slice 2 stays because 2 - 4 < 0.
					if (mwe.getWheelRotation() > 0) {
						int slice = m_Slice - 4;
						if (slice >= 0)
							m_Controller.setAxialSlice(slice, false);
					} else {
						int slice = m_Slice + 4;
						if (slice < m_Depth)
							m_Controller.setAxialSlice(slice, false);
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		this.addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * Returns normalized modified to show as expected, image color, size, etc
	 * from raster image data array.
	 */
	public BufferedImage getImage() {
		// Sizes are read from the orientation at call time rather than from m_Width, m_Height and
		// m_Depth.
		int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		int d = m_Orientation.getSize(m_Dir);
		return super.getImage(w, h, d);
	}

	/**
	 * Paints the image and each enabled annotation into the panel. Image used
	 * form m_Image, preconditioned to show as expected(colorate, etc). Some
	 * annotations are pre-drawn in m_PlanImage from 2D data so only painted on
	 * image.
	 * 
	 * */
	public void paint(Graphics g) {
		// Antialiasing is set for both shapes and text before anything is drawn.
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(Color.BLACK);
		// The whole panel is filled black first, so that is all that shows when the checks below
		// return early.
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Nothing more is drawn without an image, before data event 18, or while generation is
		// off.
		if (m_Image == null || !m_DataAvailable || !m_GenerationState) {
			return;
		} else {
			// With a negative offset the image has already been cropped by scaleImage, so it is
			// drawn at the border on that axis instead of at the offset.
			if (m_Xoffset >= 0 && m_Yoffset >= 0) {
				// draw image without crop
				g.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
						: m_Image, BORDER + m_Xoffset, BORDER + m_Yoffset,
						m_Image.getWidth(), m_Image.getHeight(), null);
			} else if (m_Yoffset < 0 && m_Xoffset > 0) {
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
						: m_Image, BORDER + m_Xoffset,
						BORDER, m_Image.getWidth(), m_Image.getHeight(), null);
			} else if (m_Yoffset > 0 && m_Xoffset < 0) {
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
						: m_Image,
						BORDER, BORDER + m_Yoffset, m_Image
								.getWidth(), m_Image.getHeight(), null);
			} else {
				// crop if generation cropped image
				g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
						: m_Image,
						BORDER, BORDER, m_Image.getWidth(), m_Image.getHeight(),
						null);
			}
			// Rulers are drawn before section traces and annotations so those overlays lie on top.
			paintScale(g2, m_ScaleFactor, 0, false);
			// paint plan if in panoramic editing mode
			if (m_CurrentActionMode == 12) {
				if (m_RightPA.done()) {
					BufferedImage bi = new BufferedImage(m_Width, m_Height,
							BufferedImage.TYPE_INT_ARGB);
					bi = scaleImage(bi, true, false);
					m_RightPA.drawOnImage(bi, false, m_ScaleFactor, true);
					g2.drawImage(bi, m_Xoffset, m_Yoffset, bi.getWidth(), bi
							.getHeight(), null);
				}
				// while drawing the right pa curve draw the left side sections
				if (m_LeftPASections.size() > 0) {
					paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset,
							false, true, LEFTPA);
				}
				if (m_LeftSections.size() > 0) {
					paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset,
							false, true, LEFTSEC);
				}
			} else if (m_CurrentActionMode == 11) {
				if (m_LeftPA.done()) {
					BufferedImage bi = new BufferedImage(m_Width, m_Height,
							BufferedImage.TYPE_INT_ARGB);
					bi = scaleImage(bi, true, false);
					m_LeftPA.drawOnImage(bi, false, m_ScaleFactor, true);
					g2.drawImage(bi, m_Xoffset, m_Yoffset, bi.getWidth(), bi
							.getHeight(), null);
				}
				// while drawing the left pa curve draw the right side sections
				if (m_RightPASections.size() > 0) {
					paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset,
							false, true, RIGHTPA);
				}
				if (m_RightSections.size() > 0) {
					paintSections(g2, m_ScaleFactor, m_Xoffset, m_Yoffset,
							false, true, RIGHTSEC);
				}
			} else {
				// Outside pa drawing, section traces, annotations and orientation labels are drawn
				// in that order.
				paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false,
						true, null);
				paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
				paintOrientationLabels(g2, getWidth(), getHeight());
			}
			super.paint(g);
			return;
		}
	}

	/**
	 * default - draws nothing
	 * 
	 * @param g
	 */
	public void paintComponent(Graphics g) {
	}

	/**
	 * Paint graduated ruler on image side
	 */
	public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
		// print outlines the data area from the cube's X and Y sizes at the given margin; the
		// screen branch has no drawing.
		if (!m_ClearView && m_ShowRulers) {
			g.setColor(getColor());
			if (print) {
				int height = m_Cube.getSizeY();
				int width = m_Cube.getSizeX();
				// draw rectangle around layer to show layer boundary
				int y1 = margin - 1;
				int y2 = height + margin - 1;
				int x1 = margin - 1;
				int x2 = width + margin - 1;
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y1, x2, y1);
				g.drawLine(x2, y1, x2, y2);
				g.drawLine(x1, y2, x2, y2);
			} else {
				int height = getHeight();
				int width = getWidth();
				int y1 = BORDER;
				int y2 = height - BORDER;
				int x1 = BORDER;
				int x2 = width - BORDER;
			}
			double mmUnit = -1;
			if (m_PixelSize_mm > 0.000001) {
				// Screen pixels per mm, e.g. scale 2 with 0.25 mm voxels gives 8 pixels per mm; a
				// pixel size at or below 0.000001 leaves it at -1 and disables the rulers.
				mmUnit = scale * (1. / m_PixelSize_mm);
			}
			// rulers need the image size
			if (mmUnit > 0 && m_Image != null) {
				int w = m_Image.getWidth();
				int h = m_Image.getHeight();
				// With the slice shifted left, the horizontal ruler starts at the panel edge.
				// Example: Xoffset -20 and 8 pixels per mm give xv = 2.5 mm hidden, xValPos = 3
				// and firstTick = (int)((3 - 2.5) * 10) = 5, which becomes the ruler's starting x.
				if (m_Xoffset < 0) { // paint ruler with first tick shifted left
					// place marker at screen border
					double xv = -1 * m_Xoffset / mmUnit; // distance
					// from start of x axis
					int xValPos = (int) (xv + .5); // marker on X at left border
					// (on screen)
					int firstTick = (int) ((xValPos - xv) * 10); // pixel
					// shift of first tick
					paintScaleX(g, xValPos, firstTick, this.getHeight()
							- 2 * BORDER, w, 1, true, mmUnit, false);

				} else {
					paintScaleX(g, 0, m_Xoffset, this.getHeight() - 2
							* BORDER, w, 1, true, mmUnit, false);
				}
				// The vertical ruler counts from the slice height in mm, e.g. 400 voxels at 0.25
				// mm gives 100, and decreases downwards; a negative Yoffset subtracts the hidden
				// top part first.
				double yv = m_Height * m_PixelSize_mm;
				if (m_Yoffset < 0) {
					yv = yv + (m_Yoffset / mmUnit); // at upper border
					// (on screen)
					int yValPos = (int) (yv + .5); // marker on Y at upper border
					// (on screen)
					int firstTick = (int) ((yv - yValPos) * 10); // pixel
					// shift of first tick
					paintScaleY(g, yValPos, BORDER, firstTick, this
							.getHeight()
							- 2 * BORDER, 1, true, mmUnit, false);
				} else {
					int yValPos = (int) (yv + .5); // marker on Y
					paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1, true,
							mmUnit, false);
				}
			}
		}
	}

	/**
	 * Draw a part of a horizontal line, for a line starting at value with first
	 * segment length shift.
	 * 
	 * @param g
	 * @param valuePos
	 * @param xPos
	 * @param yPos
	 * @param length
	 */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos,
			int length, double scale, boolean color, double mmUnit,
			boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			// cnt counts mm, starting at valuePos.
			int cnt = valuePos;
			if (color)
				g.setColor(getColor());
			else
				g.setColor(Color.WHITE);
			g.drawLine(xPos, yPos, xPos + length, yPos);
			// One tick per mmUnit pixels, including one at length: short every mm, longer every 5
			// mm, longest every 10 mm with the value in cm. Example: mmUnit 8 and valuePos 0 give
			// an unlabelled tick at xPos and the label "1" 80 pixels to the right.
			for (double x = 0; x < length + 1; x += mmUnit)
			{
				int intVal = ((int) x) + xPos;
				g.drawLine(intVal, yPos, intVal, yPos - 5); // short line
				if (cnt % 5 == 0)
					g.drawLine(intVal, yPos, intVal, yPos - 7); // long
				// line
				if (cnt % 10 == 0) {
					g.drawLine(intVal, yPos, intVal, yPos - 10);
					if (cnt != 0)
						g.drawString("" + (cnt / 10), intVal - 3, yPos - 13);
				}
				// Increments so values grow to the right; paintScaleY decrements so values grow
				// upwards.
				cnt++;
			}
		}
	}

	/**
	 * Draw a part of a vertical line
	 * 
	 * @param g
	 * @param xPos
	 * @param yPos
	 * @param length
	 */
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos,
			int length, double scale, boolean color, double mmUnit,
			boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			// Ticks and labels follow paintScaleX, but run down from yPos and sit right of xPos.
			int cnt = valuePos;
			if (color)
				g.setColor(getColor());
			else
				g.setColor(Color.WHITE);
			g.drawLine(xPos, yPos, xPos, yPos + length);
			g.drawLine(xPos, yPos, xPos, yPos + length);
			for (double y = 0; y < length; y += mmUnit)
			{
				int intVal = ((int) y) + yPos;
				g.drawLine(xPos, intVal, xPos + 5, intVal); // short line
				if (cnt % 5 == 0)
					g.drawLine(xPos, intVal, xPos + 7, intVal); // long
				// line
				if (cnt % 10 == 0) {
					g.drawLine(xPos, intVal, xPos + 10, intVal);
					if (cnt != 0)
						g.drawString("" + (cnt / 10), xPos + 13, intVal + 5);
				}
				// Decrementing makes the value at the top the largest, matching the yValPos passed
				// by paintScale.
				cnt--;
			}
		}
	}

	/**
	 * Draw section traces of one set on the axial slice - numbered before and
	 * after the current section
	 * 
	 * @param g
	 * @param scale
	 * @param xOffset
	 * @param yOffset
	 * @param print
	 * @param colorPrint
	 * @param set
	 */
	private void paintSections(Graphics2D g, double scale, int xOffset,
			int yOffset, boolean print, boolean colorPrint, int set) {
		// Defaults are overwritten by the set's own fields; labels go at the end point for LEFTPA
		// and RIGHTSEC and at the start point for RIGHTPA and LEFTSEC.
		double width = 0;
		int current = 1;
		int visibleCnt = 5;
		int focus = 2;
		int highLighted = -1;
		boolean labelInEnd = true;
		boolean showAll = true;
		Color highliteColor = Color.WHITE;
		ArrayList<Vec3[]> sections;
		double distance;
		if (set == RIGHTPA) {
			sections = m_RightPASections;
			width = m_RightPAWidth;
			distance = m_RightPADistance;
			current = m_CurrentRightPA;
			visibleCnt = m_VisibleRightPACnt;
			focus = m_FocusRightPA;
			highLighted = m_HighLightedPAR;
			labelInEnd = false;
			if (!m_ShowPA)
				showAll = false;
			else
				showAll = m_ShowAllPA;
		} else if (set == LEFTPA) {
			sections = m_LeftPASections;
			width = m_LeftPAWidth;
			distance = m_LeftPADistance;
			current = m_CurrentLeftPA;
			visibleCnt = m_VisibleLeftPACnt;
			focus = m_FocusLeftPA;
			highLighted = m_HighLightedPAL;
			if (!m_ShowPA)
				showAll = false;
			else
				showAll = m_ShowAllPA;
		} else if (set == RIGHTSEC) {
			sections = m_RightSections;
			width = m_RightSecWidth;
			distance = m_RightSecDistance;
			current = m_CurrentRightSec;
			visibleCnt = m_VisibleRightSecCnt;
			focus = m_FocusRightSec;
			highLighted = m_HighLightedCR;
			if (!m_ShowCross)
				showAll = false;
			else
				showAll = m_ShowAllCross;
		} else
		// LEFTSEC
		{
			sections = m_LeftSections;
			width = m_LeftSecWidth;
			distance = m_LeftSecDistance;
			current = m_CurrentLeftSec;
			visibleCnt = m_VisibleLeftSecCnt;
			focus = m_FocusLeftSec;
			highLighted = m_HighLightedCL;
			labelInEnd = false;
			if (!m_ShowCross)
				showAll = false;
			else
				showAll = m_ShowAllCross;
		}
		Color focusColor, color;
		if (print && !colorPrint) {
			color = Color.WHITE;
			focusColor = Color.WHITE;
		} else {
			// Cross section sets use sagittal colours and pa sets panorama colours; on screen the
			// other traces use the secondary colour, in print the focus colour, and monochrome
			// print uses white throughout.
			if (set > RIGHTPA) // 3 and 4
			{
				focusColor = CubeOrientation.SAGITTAL;
				if (print)
					color = focusColor;
				else
					color = CubeOrientation.SECONDARY_SAGITTAL;
			} else // 1 and 2
			{
				focusColor = CubeOrientation.PANORAMA;
				if (print)
					color = focusColor;
				else
					color = CubeOrientation.SECONDARY_PANORAMA;
			}
		}
		// An index outside the list prints the set parameters and a stack trace and draws nothing
		// for this set.
		if (current >= sections.size()) {
			System.out.println("sec cnt " + sections.size() + " width "
					+ width + " dist " + distance + " current " + current
					+ " visible cnt " + visibleCnt + " focus " + focus
					+ " set " + set);
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return;
			}
		}
		Vec3 pntVec[];
		Point2D.Double end, start, previous, middle;
		Vec3 corner, uw;

		g.setColor(focusColor);
		g.setStroke(new BasicStroke(1));
		pntVec = sections.get(current);
		corner = pntVec[0];
		uw = pntVec[1];
		uw = uw.sub(corner);
		uw = uw.scale(1. / uw.len());
		// The trace runs width voxels centred on element 0 along the unit vector to element 1.
		// Example: centre (100, 100), direction point (110, 100), width 40 give end (80, 100) and
		// start (120, 100) before scaling.
		corner = corner.add(uw.scale(-0.5 * width));
		end = new Point2D.Double(corner.x * scale + xOffset, corner.y * scale
				+ yOffset);
		corner = corner.add(uw.scale(width));
		// For the current trace only, start is truncated to whole pixels before the offset is
		// added.
		start = new Point2D.Double((int) (corner.x * scale) + xOffset,
				(int) (corner.y * scale) + yOffset);
		if (current == highLighted)
			g.setColor(highliteColor);
		else
			g.setColor(color);
		g.draw(new Line2D.Double(end, start));
		// The current trace's label is focus + 1 in ordinal mode, shown only when more than one
		// trace is visible, otherwise the section index; its previous point is null, so it is
		// never suppressed.
		if (m_ShowNumbers && (visibleCnt > 1 || !m_OrdinalSectionLabels))
			paintSectionLabel(g, m_OrdinalSectionLabels ? (double) (focus + 1)
					: current, (labelInEnd) ? end : start, null, focusColor);
		// Without showAll only the current trace is drawn.
		if (showAll) {
			g.setColor(color);
			middle = previous = start;
			if (labelInEnd)
				previous = middle = end;
			for (int i = 0; i < focus + 1; i++) {
				// Earlier traces step back by the rounded distance, with i = 0 redrawing the
				// current one. Example: current 20, distance 4.6 (step 5), focus 2 give indexes
				// 20, 15, 10 labelled 3, 2, 1; negative indexes are skipped.
				int secSlice = current - i * (int) (distance + 0.5);
				if (secSlice >= 0 && secSlice < sections.size()) {
					pntVec = sections.get(secSlice);
					corner = pntVec[0];
					uw = pntVec[1];
					uw = uw.sub(corner);
					uw = uw.scale(1. / uw.len());
					corner = corner.add(uw.scale(-0.5 * width));
					end = new Point2D.Double(corner.x * scale + xOffset,
							corner.y * scale + yOffset);
					corner = corner.add(uw.scale(width));
					start = new Point2D.Double(corner.x * scale + xOffset,
							corner.y * scale + yOffset);
					if (secSlice == highLighted)
						g.setColor(highliteColor);
					else
						g.setColor(color);
					g.draw(new Line2D.Double(end, start));
					// previous holds the last label position so paintSectionLabel can skip labels
					// too close to it.
					if (m_ShowNumbers) {
						if (!m_OrdinalSectionLabels)
							paintSectionLabel(g, current - i * distance,
									(labelInEnd) ? end : start, previous,
									focusColor);
						else if (visibleCnt > 1)
							paintSectionLabel(g, focus - i + 1,
									(labelInEnd) ? end : start, previous,
									focusColor);
						if (labelInEnd)
							previous = end;
						else
							previous = start;
					}
				}
			}
			// Later traces follow from the current trace's position: with visibleCnt 5 and focus
			// 2, i runs 1 and 2, giving indexes 25 and 30 labelled 4 and 5 in the example above;
			// indexes past the list end are skipped.
			int nextCnt = visibleCnt - focus;
			previous = middle;
			for (int i = 1; i < nextCnt; i++) {
				int secSlice = current + i * (int) (distance + 0.5);
				if (secSlice < sections.size()) {
					pntVec = sections.get(secSlice);
					corner = pntVec[0];
					uw = pntVec[1];
					uw = uw.sub(corner);
					uw = uw.scale(1. / uw.len());
					corner = corner.add(uw.scale(-0.5 * width));
					end = new Point2D.Double(corner.x * scale + xOffset,
							corner.y * scale + yOffset);
					corner = corner.add(uw.scale(width));
					start = new Point2D.Double(corner.x * scale + xOffset,
							corner.y * scale + yOffset);
					if (secSlice == highLighted)
						g.setColor(highliteColor);
					else
						g.setColor(color);
					g.draw(new Line2D.Double(end, start));
					if (m_ShowNumbers) {
						paintSectionLabel(g,
								(m_OrdinalSectionLabels) ? focus + i + 1
										: current + i * distance,
								(labelInEnd) ? end : start, previous, focusColor);
						if (labelInEnd)
							previous = end;
						else
							previous = start;
					}
				}
			}
		}
	}

	private boolean paintSectionLabel(Graphics2D g, double section,
			Point2D.Double position, Point2D.Double previous, Color color) {
		// Returns whether the label was drawn. Ordinal labels show the truncated number.
		boolean paint = false;
		String str = "" + (int) section;
		if (!m_OrdinalSectionLabels) {
			// Non-ordinal labels convert the index to cm, e.g. index 150 at 0.2 mm per voxel gives
			// 3.0, formatted by m_ValueFormat.
			double lb = m_PixelSize_mm * section / 10;
			str = "" + m_ValueFormat.format(lb);
		}
		if (previous == null)
			paint = true;
		else {
			// A label is skipped when it lies within 10 pixels of the previous one in ordinal mode
			// or within 19 pixels otherwise, since value labels are wider.
			int dist = (int) (position.distance(previous) + .5);
			if (m_OrdinalSectionLabels) {
				if (dist >= 10)
					paint = true;
			} else {
				if (dist >= 19)
					paint = true;
			}
		}
		if (paint) {
			CubeOrientation.paintOrdinalText(g, str, (int) (position.x - 5),
					(int) (position.y - 5), color);
		}
		return paint;
	}

	/**
	 * Paints pa and cross section traces, scale and HU texts and full range
	 * position label.
	 */
	public void paintCursors(Graphics2D g, double scale, int xOffset,
			int yOffset, boolean print, boolean color, boolean hideList[]) {
		// Nothing is drawn in clear view; traces are drawn for each non-empty set, right before
		// left and pa before cross sections.
		if (!m_ClearView) {
			if (m_RightPASections.size() > 0) {
				paintSections(g, scale, xOffset, yOffset, print, color, RIGHTPA);
			}
			if (m_RightSections.size() > 0) {
				paintSections(g, scale, xOffset, yOffset, print, color,
						RIGHTSEC);
			}
			if (m_LeftPASections.size() > 0) {
				paintSections(g, scale, xOffset, yOffset, print, color, LEFTPA);
			}
			if (m_LeftSections.size() > 0) {
				paintSections(g, scale, xOffset, yOffset, print, color, LEFTSEC);
			}
			if (m_ShowNumbers && !print) {
				CubeOrientation
						.paintScaleText(g, m_ScaleFactor, 10, 15);
				// The HU value under the mouse is shown only on screen while the mouse is over the
				// panel.
				if (m_MouseOn) {
					CubeOrientation.paintHUText(g, m_HU,
							getWidth() - 61,
							getHeight() - 31);
				}
			}
			// The full range position is right aligned 8 pixels from the right edge of the scaled
			// data in print, or of the panel on screen.
			if (m_ShowNumbers && m_FullRangePrint) {
				String str = "" + m_FullRangePosition;
				int strw = g.getFontMetrics().stringWidth(str);
				int x, y;
				Color c = (color) ? CubeOrientation.AXIAL : Color.DARK_GRAY;
				if (print) {
					x = (int) (m_Width * scale + .5) + xOffset - 8;
					y = yOffset + 15;
				} else {
					x = this.getWidth() - 8;
					y = 15;
				}
				CubeOrientation.paintOrdinalText(g, str, x - strw, y, c);
			}
		}
	}

	/**
	 * Draws plan on generated image.
	 */
	public void paintAccessories(Graphics2D g2, int xPos, int yPos,
			boolean print, boolean color) {
		// In print the print scale replaces m_ScaleFactor so scaleImage and the annotations use
		// it; the old value is restored at the end.
		double oldscale = m_ScaleFactor;
		if (print) {
			m_ScaleFactor = m_PrintScale;
		}
		if (!m_ClearView) {
			// A new fully transparent overlay is built at data size on each paint and scaled to
			// screen size before annotations are drawn on it.
			m_PlanImage = new BufferedImage(m_Width, m_Height,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D m_G2d = m_PlanImage.createGraphics();
			// clean plan before drawing
			m_G2d.setColor(new Color(0, 0, 255, 0));
			m_G2d.drawRect(0, 0, m_Width, m_Height);
			m_G2d.fillRect(0, 0, m_Width, m_Height);
			m_PlanImage = scaleImage(m_PlanImage, true, false);
			paintAnnotations(print, color);
			g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(),
					m_PlanImage.getHeight(), null);
		} else if (m_CurrentActionMode == 2
				|| m_CurrentActionMode == 3) {
			// annotations are drawn while measuring also in clear view
			m_PlanImage = new BufferedImage(m_Width, m_Height,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D m_G2d = m_PlanImage.createGraphics();
			// clean plan before drawing
			m_G2d.setColor(new Color(0, 0, 255, 0));
			m_G2d.drawRect(0, 0, m_Width, m_Height);
			m_G2d.fillRect(0, 0, m_Width, m_Height);
			m_PlanImage = scaleImage(m_PlanImage, true, false);
			paintAnnotations(print, color);
			g2.drawImage(m_PlanImage, xPos, yPos, m_PlanImage.getWidth(),
					m_PlanImage.getHeight(), null);
		}
		// Restored in every case, so a print does not leave the screen scale changed.
		m_ScaleFactor = oldscale;
	}

	protected void paintAnnotations(boolean print, boolean color) {
		// Draws into m_PlanImage, so paintAccessories must have created it first; ROIs also
		// receive the mirror directions.
		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D length2d = m_Lengths.get(i);
			length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor,
					color, false);
		}
		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D angle2d = m_Angles.get(i);
			angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor,
					color, false);
		}
		for (int i = 0; i < m_Texts.size(); i++) {
			Text2D text2d = m_Texts.get(i);
			text2d.drawOnImage(m_PlanImage, print, m_ScaleFactor,
					color, false);
		}
		for (int i = 0; i < m_2DROIs.size(); i++) {
			ROI2D roi2d = m_2DROIs.get(i);
			roi2d.drawOnImage(m_PlanImage, m_WDir, m_HDir, print,
					m_ScaleFactor, color, false);
		}
	}

}
