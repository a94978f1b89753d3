/*
 * Shows one panel of a sectional view through a voxel cube. For the current section it samples the
 * cube on a plane given by a corner and two unit vectors, averages parallel planes to match the
 * slab thickness, and maps the result through the cube's RGB lookup table into an image. That
 * image is drawn scaled and offset, with rulers, axial and crossing cursors, labels and 2D
 * annotations on top. Slice-controller events refresh the section geometry and call regenerate
 * while m_GenerationState is on; while it is off they only set m_SliceGenerationNeeded, and a
 * later id 38 event runs generate. Mouse handlers map screen points to image pixels through
 * m_Xoffset, m_Yoffset and m_ScaleFactor. Depending on m_CurrentActionMode they turn or shift the
 * cube orientation, build annotations through the action controller, or select and drag existing
 * ones.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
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
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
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
import romexis_lib_imaging.tools.PointProjection;

/**
 * Tomography panel, shows tomography (dynamic rotation and translation along the axis.)
 */
public class SectionalTMJPanel extends JPanel implements
        ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener,IPrintablePanel , IScrollablePanel {

    /**
     * Action controller that creates new lengths, angles, texts and ROIs, stores or moves them
     * once finished, and receives section highlight and wheel-driven section changes.
     */
    private TMJActionController m_Controller;
    /**
     * Set by activateObject when a press lands on an annotation. While it is true a drag moves
     * m_AttachedObject, and handleMouseRelease persists the move and resets this flag to false.
     */
    private boolean m_Attached = false;
    private PointProjection m_AttachedPoint = null;
    /**
     * Last annotation found under the pointer by activateObject. It is not cleared on release, so
     * a later double click on the same object can reach openDialog; action event 32 drops it.
     */
    private Model2D m_AttachedObject = null;
    /**
     * The annotation being built in the matching action mode. Presses add points and drags replace
     * its last point. It is also added to the list painted for the slice, so it shows while still
     * in progress.
     */
    protected Length2D m_CurrentLength = null;
    protected Angle2D m_CurrentAngle = null;
    protected Text2D m_CurrentText = null;
    protected ROI2D m_CurrentROI = null;

    /**
     * Points at m_OrigPlanImage, the transparent overlay that paintAccessories draws before
     * painting annotations on top of it.
     */
    private BufferedImage m_PlanImage;

    /**
     * handleSection fills these four vectors from the current section. Image pixel (x, y) maps to
     * cube point corner + x·width + y·height, as handleMouseMove shows, and the normal is their
     * cross product scaled to unit length. Slice events 20 and 27 reset all four to new vectors.
     */
    protected Vec3 m_RotUnitHeight = new Vec3();
    //calculated direction of Y from the edges;
    protected Vec3 m_RotUnitWidth = new Vec3();
    //calculated direction of X from the edges;
    protected Vec3 m_RotCorner = new Vec3();
    //translated corner, attached via unit height and width;
    protected Vec3 m_RotNormal = new Vec3();

    /**
     * Image size in pixels. m_Width is m_DWidth rounded to the nearest integer (240.6 gives 241),
     * and m_Height is m_MaxZ - m_MinZ. getSliceAsBufferedImage and regenerate use both as the
     * output size, and imageAvailable treats either being 0 as "no image".
     */
    protected int m_Width;
    protected int m_Height;
    /**
     * Shown axial range in cube rows. The constructor starts with the whole cube height, and range
     * events replace it with the controller's data range. Annotation points get m_MinZ added to y,
     * so they are stored in full-range row coordinates.
     */
    protected int m_MinZ;
    protected int m_MaxZ;
    /**
     * Section width as a fractional pixel count from the controller. paintCrossingSections uses it
     * directly to mirror the crossing cursor on "L" modules.
     */
    protected double m_DWidth;
    /**
     * Margin in pixels. setScale subtracts it twice from each panel dimension before fitting, and
     * centring adds it back once.
     */
    protected int BORDER = 1;

    protected VoxelCube m_Cube;
    /**
     * Orientation that the turning mode rotates and translates. It also supplies the two side
     * labels for the current width direction.
     */
    private CubeOrientation m_Orientation;

    /**
     * Panel color, used for rulers, scale ticks and the section label text.
     */
    protected Color m_Color;
    /**
     * Chosen in the constructor from the module key prefix. The focused crossing line uses the
     * primary color and the others use the secondary one.
     */
    private Color m_CrossColor;
    private Color m_SecondaryCrossColor;
    //Property of panel, color of scale+cursors

    protected BufferedImage m_Image;
    /**
     * Last 24-bit image built by getSliceAsBufferedImage. It is reused as the output when the size
     * is unchanged, and getImage returns it.
     */
    protected BufferedImage m_LastImage;
    /**
     * Full-range print state. paintAxials and paintCrossingSections draw nothing while it is on,
     * and the section label may show m_FullRangePosition instead.
     */
    protected boolean m_FullRangePrint = false;
    /**
     * While false, paint draws only the background, and slice and annotation events only record
     * pending work in the two flags below instead of recomputing.
     */
    protected boolean m_GenerationState = false;
    /**
     * Set when a slice event arrives while generation is off. An id 38 event then runs generate,
     * which clears it again.
     */
    protected boolean m_SliceGenerationNeeded = false;
    /**
     * Set when an annotation event arrives while generation is off. An id 9 annotation event then
     * reloads all four annotation lists.
     */
    protected boolean m_AnnoGenerationNeeded = false;

    /**
     * Checked between plane passes in getSliceAsBufferedImage. When set during a 24-bit build,
     * that call clears it and returns null, and regenerate then keeps the previous m_Image. It is
     * volatile so a write from another thread is seen.
     */
    private volatile boolean regenAbortRequested = false;

    /**
     * Row of the focused axial cursor, relative to m_MinZ so it indexes image rows directly.
     */
    protected int m_AxialSlice;
    /**
     * Number of axial cursor lines and the index of the focused one. paintAxials draws
     * m_FocusAxial lines above the focus and m_VisibleAxialCnt - m_FocusAxial - 1 below it.
     */
    protected int m_VisibleAxialCnt;
    protected int m_FocusAxial;
    /**
     * Axial cursor spacing in pixels: the controller's distance in mm divided by m_PixelSize_mm.
     */
    protected double m_AxialDistance;
    /**
     * Slab thickness in mm. getOffsets turns it into a count of parallel planes to average.
     */
    protected double m_Thickness;
    /**
     * Spacing between neighbouring panels' sections, in pixels. getDistance converts it back to
     * mm.
     */
    protected double m_Distance;
    /**
     * Crossing-cursor grid: the number of lines, the focused index, their spacing in pixels, and
     * the column of the focused crossing section.
     */
    protected int m_VisibleCrossCnt;
    protected int m_FocusCross;
    protected double m_CrossDistance;
    protected int m_CurrentCross;

    /**
     * One point triple per section. handleSection reads elements 0, 1 and 2 of the entry at
     * m_CurrentSlice, and the list size is the slice count.
     */
    protected ArrayList<Vec3[]> m_RotSections;
    protected ArrayList<Vec3[]> m_Sections;
    /**
     * Millimetres per pixel. Every mm distance is divided by it, so it must be read before those
     * conversions. Slice events 19, 22, 35 and 13 divide by the value kept from an earlier event.
     */
    protected double m_PixelSize_mm;

    /**
     * Multiplies the panel size in setScale. The zoom wheel keeps it strictly between 0.4 and 2.0,
     * and most geometry events reset it to 1.
     */
    protected double m_ZoomFactor = 1.0;
    //Center and XY offset, zoom factor container+transformation:
    protected int m_Xoffset = 0;
    /**
     * Screen position of image pixel (0, 0). A screen coordinate equals offset + image coordinate
     * × m_ScaleFactor, and the mouse handlers invert that formula.
     */
    protected int m_Yoffset = 0;
    /**
     * Image pixel kept fixed while zooming, clamped to the image by the wheel listener. -1 means
     * none, and setScale then simply centres the image.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;
    /**
     * Screen pixels per image pixel, set by setScale. paintAccessories sets it to 1 temporarily
     * when printing.
     */
    protected double m_ScaleFactor = 1;

    //property: which kind of wheel listener:
    protected MouseWheelListener m_MouseWheelListener;
    /**
     * Both wheel listeners are created lazily and reused. m_MouseWheelListener holds whichever one
     * is installed.
     */
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;

    /**
     * Offset of this panel from the focused section, in section steps. setSlice adds m_Position ×
     * distance, and some events are handled only by the panel at position 0.
     */
    protected int m_Position;
    //property, other position of the same point+module =position in list;
    protected int m_FullRangePosition = 0;
    //property: sequential order
    protected int m_Focus = 2;

    /**
     * Number of panels in this module's grid. Ordinal section labels are shown only when it
     * exceeds 1 or during full-range print.
     */
    protected int m_VisibleCnt = 5;
    /**
     * Index into m_RotSections after setSlice has clamped it. -1 would suppress the section label
     * in paintCursors.
     */
    protected int m_CurrentSlice = 0;
    /**
     * Section requested for the focused panel before this panel's offset is applied. The layer
     * wheel steps from this value.
     */
    protected double m_FocusSlice;
    /**
     * Set only by actionModeChangePerformed. It picks the branch taken on mouse press, drag and
     * release.
     */
    protected int m_CurrentActionMode = 0;
    //0: selection, 1: turning of entire cube, 2: measuring angle, 3: measuring length,
    //4, 5: adding text annotation, 6: rectangular ROI, 7: elliptical ROI

    protected boolean m_PolyLength = false;
    //polylength mode indicator
    protected boolean m_MeasuringOn = false;
    //measuring mode indicator

    protected boolean m_ShowRulers = true;
    //panel accessories: scale numbers, rulers, numbered labels;property from controller
    protected boolean m_ShowNumbers = true;
    /**
     * When false, paintCursors draws no section label at all and crossing lines get no numbers.
     */
    protected boolean m_OrdinalSectionLabels = true;
    //selection of vertical axial markers, with panoramic labels or ordinal labels

    protected boolean m_ShowAxial = true;
    /**
     * When a show flag is false, only ticks at both ends are drawn instead of a full line. The
     * "All" flags decide whether lines other than the focused one are drawn at full length.
     */
    protected boolean m_ShowAllAxial = true;
    protected boolean m_ShowCross = true;
    protected boolean m_ShowAllCross = true;

    protected boolean m_ShowNerves = true;
    protected boolean m_ShowImplants = true;

    /**
     * Clear view hides rulers, cursors and orientation labels. Annotations are still drawn while
     * mode 2 or 3 is active.
     */
    protected boolean m_ClearView = false;

    /**
     * Tracked by the mouse listener. The HU value is updated and painted only while the pointer is
     * inside the panel, and slice event 22 is accepted by a hovered panel.
     */
    protected boolean m_MouseOn = false;
    //mouse currently in panel indicator
    protected boolean m_Mirrored = true;
    //mirrored view; only the CR module is mirrored

    protected AbstractUI m_CubeContainer;
    /**
     * Two-decimal format used for the scale text and the panoramic section label.
     */
    private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
    protected static final Cursor DEFAULT_CURSOR = Cursor
            .getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR);
    /**
     * Custom cursors with their hotspot points. The turning press checks the hand and rotate
     * cursors for null before setting them.
     */
    protected static final Cursor penCursor = ResImg3D.getCursor(
            "pencil.png", new java.awt.Point(1, 30));
    protected static final Cursor handCursor = ResImg3D.getCursor(
            "hand.gif", new java.awt.Point(12, 8));//Hand for moving objects;
    protected static final Cursor emptyCursor = ResImg3D.getCursor(
            "nothing.png", new java.awt.Point(16, 16));
    protected static final Cursor rotateCursor = ResImg3D.getCursor(
            "rotate.gif", new java.awt.Point(8, 8));
    //rotate indicator
    private RectangularShape m_ImplantShape;
    private Color m_ImplantColor;

    /**
     * The first letter "P" selects the crossing colors and the DIR_Y movement axis, and "CR" turns
     * on mirroring. The suffix "L" mirrors the crossing cursor. Events are matched against this
     * key by equality or by suffix.
     */
    protected String m_ModuleKey;
    //Module key, used for sending events;

    protected int m_HU;
    //hu value at current position

    //annotations of the current slice:
    protected Vector<Length2D> m_Lengths = new Vector<>();
    protected Vector<Angle2D> m_Angles = new Vector<>();
    protected Vector<Text2D> m_Texts = new Vector<>();
    protected Vector<ROI2D> m_ROIs = new Vector<>();

    /**
     * Gates action events 31 and 60, so only the selected panel switches its generation state or
     * quick-shot display.
     */
    private boolean m_Selected = false;

    /**
     * Forces full resampling on the next getSliceAsBufferedImage even when useOldData is
     * requested. It is set after any geometry change.
     */
    private boolean m_OldDataInvalid = true;

    /**
     * Section labels computed by setSlice. The ordinal is the 1-based place in the panel grid, and
     * the panoramic value is the position in centimetres.
     */
    private int m_OrdinalLabel;
    private double m_PanoramicLabel;
    /**
     * True until handleSection finds at least one section. While true, every mouse handler except
     * the enter/exit flag update is skipped.
     */
    private boolean m_Blank = true;

    /**
     * Screen point of the last press or turning drag. Rotation and translation deltas are measured
     * from it.
     */
    protected Point m_LastMousePoint;

    /**
     * Axis passed to m_Orientation.rotate during turning, chosen from the module key prefix.
     */
    private Object m_MovementDir;

    /**
     * When on, paint draws an inverted copy of m_Image.
     */
    protected boolean m_Quickshot = false;

    protected boolean m_AllowToolPop = true;

    /**
     * Set by any drag and reset on release, so a right-button drag does not open the tool popup
     * when the button is let go.
     */
    protected boolean m_DontPop = false;

    /**
     * Stores collaborators and module-dependent colors and axes, starts with the full cube height,
     * installs mouse handlers and the zoom wheel. Section data arrives later through slice events,
     * so the panel stays blank and ignores most mouse input until handleSection runs.
     */
    public SectionalTMJPanel(VoxelCube v, CubeOrientation orient,
                             AbstractUI container, TMJActionController controller, Color c,
                             int position, String moduleKey) {

        m_CubeContainer = container;
        m_Position = position;

        m_Cube = v;

        m_Orientation = orient;

        m_Color = c;

        m_ModuleKey = moduleKey;
        // Modules whose key starts with "P" draw crossing lines in the sagittal colors and turn
        // about DIR_Y; all others use the panorama colors and DIR_X.
        if (moduleKey.startsWith("P")) {

            m_CrossColor = CubeOrientation.SAGITTAL;
            m_SecondaryCrossColor = CubeOrientation.SECONDARY_SAGITTAL;
            m_MovementDir = m_Orientation.DIR_Y;
        } else {
            m_CrossColor = CubeOrientation.PANORAMA;
            m_SecondaryCrossColor = CubeOrientation.SECONDARY_PANORAMA;
            m_MovementDir = m_Orientation.DIR_X;
        }
        // Only the "CR" module is mirrored. This overrides the field's initial true, and mirroring
        // flips turning directions and ROI point direction.
        if (moduleKey.equals("CR")) {
            m_Mirrored = true;
        } else {
            m_Mirrored = false;
        }


        // Initial range covers the whole cube height until a range event narrows it.
        m_MinZ = 0;
        m_MaxZ = m_Cube.getSizeZ();
        m_Height = m_MaxZ;

        setBackground(Color.BLACK);

        m_Controller = controller;

        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {

            public void mouseMoved(java.awt.event.MouseEvent me) {
                // Hover updates the HU value; blank panels ignore it.
                if (!m_Blank) {
                    handleMouseMove(me);
                }
            }

            public void mouseDragged(java.awt.event.MouseEvent me) {
                if (!m_Blank) {
                    m_DontPop = true;
                    handleMouseDrag(me);
                }
            }
        });
        addMouseListener(new java.awt.event.MouseAdapter() {

            public void mousePressed(java.awt.event.MouseEvent me) {
                if (!m_Blank) {
                    handleMousePress(me);
                }
            }

            public void mouseReleased(java.awt.event.MouseEvent me) {
                if (!m_Blank) {
                    handleMouseRelease(me);

                    //pops up a menu
                    if (SwingUtilities.isRightMouseButton(me) && !m_DontPop) {
                        //show tool popup
                        handlePopUp(me);
                    }
                    m_DontPop = false;
                }
            }

            public void mouseEntered(java.awt.event.MouseEvent me) {
                m_MouseOn = true;

                if (!m_Blank) {
                    // Entering highlights this panel's section through the controller; exiting
                    // passes -1 to clear the highlight.
                    m_Controller.setHighlitedSection(m_CurrentSlice,
                            m_ModuleKey);
                }
            }

            public void mouseExited(java.awt.event.MouseEvent me) {
                m_MouseOn = false;

                if (!m_Blank) {
                    repaint();
                    m_Controller.setHighlitedSection(-1, m_ModuleKey);
                }
            }
        });

        // The wheel zooms by default; action event 26 switches between zooming and stepping
        // sections.
        setZoomMode();

    }


    /**
     * Checks hu value at mouse position, refreshes screen
     *
     * @param e
     */
    public void handleMouseMove(MouseEvent e) {
        // Converts the screen point to an image pixel by truncation. With offset 10 and scale 2,
        // screen x 31 gives (31 - 10) / 2 = 10.5, which becomes 10.
        Point pnt = e.getPoint();
        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        if (m_MouseOn) {
            // Pointer must be inside the image, rows 0 to m_MaxZ - m_MinZ - 1. Outside it the HU
            // value becomes -1000.
            if ((x >= 0) && (x < m_Width) && (y >= (m_MinZ - m_MinZ))
                    && (y < (m_MaxZ - m_MinZ))) {

                // Maps the image pixel into cube space using the section corner and unit vectors,
                // the same mapping used to sample the image.
                Vec3 v = new Vec3(m_RotCorner);
                v = v.add(m_RotUnitWidth.scale((double) x));
                v = v.add(m_RotUnitHeight.scale((double) y));

                RxPoint3d rotatedPnt = new RxPoint3d(v.x, v.y, v.z);

                m_HU = m_Cube.getHU3x3(rotatedPnt,
                        CubeOrientation.DIR_Z);
            } else {
                m_HU = -1000;
            }

            // Repaints so paintCursors shows the new HU value.
            repaint();
        }
    }

    /**
     * Handle mouse press. Creates non-graphical objects of annotations not existing yet. Member variables:
     * m_CurrentLength: current length object; m_CurrentAngle: current angle
     *
     * @param e the mouse event
     */
    public void handleMousePress(MouseEvent e) {

        // Remembers the raw screen point for turning and for the popup-free drag logic.
        m_LastMousePoint = e.getPoint();

        Point pnt = e.getPoint();
        // Rounds to the nearest image pixel and adds m_MinZ to y, so annotation points are in
        // full-range rows. With offset 10, scale 2, screen y 35 and m_MinZ 100: (35 - 10) / 2 +
        // 0.5 = 13, and 13 + 100 = 113.
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5)
                + m_MinZ;

        // Turning mode: the right button prepares rotation and the left button prepares
        // translation. The motion itself happens in handleMouseDrag.
        if (m_CurrentActionMode == 1) {
            if (SwingUtilities.isRightMouseButton(e)) {
                if (rotateCursor != null) {
                    setCursor(rotateCursor);
                }
                m_LastMousePoint = e.getPoint();
            } else if ((e.getModifiers() & java.awt.event.MouseEvent.BUTTON1_MASK) != 0) {
                if (handCursor != null) {
                    setCursor(handCursor);
                }
            }
        } else if (m_CurrentActionMode == 3) {
            // While a length is open, a right click or a double click finishes it through
            // storeLength; any other press adds a vertex. This is how polylines end, since release
            // stores only two-point lengths.
            if (m_MeasuringOn) {
                if (SwingUtilities.isRightMouseButton(e)
                        || (e.getClickCount() > 1)) {
                    m_Controller.storeLength();
                    m_MeasuringOn = false;
                } else {
                    m_CurrentLength.addPoint(pnt);
                }
            }

            else {
                // First press starts a new length with one point, adds it to the painted list, and
                // opens measuring so later presses extend it.
                m_CurrentLength = m_Controller.newLength(m_ModuleKey,
                        m_CurrentSlice);
                m_CurrentLength.setDataDimensions(m_Width, m_Height,
                        m_MinZ);
                m_CurrentLength.addPoint(pnt);
                m_Lengths.add(m_CurrentLength);

                m_MeasuringOn = true;
            }
            repaint();
        } else if (m_CurrentActionMode == 2) {
            // Angles gain one point per press after the first. handleMouseRelease stores the angle
            // once done() reports it complete.
            if (m_MeasuringOn) {
                m_CurrentAngle.addPoint(pnt);
            }

            else {
                m_CurrentAngle = m_Controller.newAngle(m_ModuleKey,
                        m_CurrentSlice);
                m_CurrentAngle.setDataDimensions(m_Width, m_Height,
                        m_MinZ);
                m_CurrentAngle.addPoint(pnt);
                m_Angles.add(m_CurrentAngle);

                m_MeasuringOn = true;
            }
            repaint();
        } else if (m_CurrentActionMode == 4 || m_CurrentActionMode == 5) {
            // annotation

            if ((pnt.x >= 0)
                    && (pnt.x < (int) (m_Width))
                    && (pnt.y >= m_MinZ)
                    && (pnt.y < (int) (m_Height) + m_MinZ)) {
                String[] vals = null;
                String inputs = new String();

                String input = (String) JOptionPane.showInputDialog(this,
                        null, ImagingLabels.L_AnnotationText,
                        JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);

                // Cancel returns null and blank input is ignored, so no text is created. Mode 4
                // creates type 5 and reports true to storeText; mode 5 creates type 6 and reports
                // false.
                if ((input != null) && (!input.trim().equals(""))) {

                    m_CurrentText = m_Controller.newText(m_ModuleKey,
                            m_CurrentSlice, (m_CurrentActionMode == 4 ? 5
                                    : 6));
                    m_CurrentText.setValue(input);
                    m_CurrentText.setDataDimensions(m_Width, m_Height,
                            m_MinZ);
                    m_CurrentText.addPoint(pnt);

                    m_Controller.storeText(m_CurrentActionMode == 4);

                }
                repaint();
            }

        } else if (m_CurrentActionMode == 6 || m_CurrentActionMode == 7) {
            // An open ROI gets its second point, with x direction -1 when the view is mirrored.
            // Mode 6 creates type 7 (rectangular statistics) and mode 7 creates type 8
            // (elliptical).
            if (m_MeasuringOn) {
                m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
            } else {
                m_CurrentROI = m_Controller.new2DROI(m_ModuleKey,
                        m_CurrentSlice, (m_CurrentActionMode == 6 ? 7 : 8));
                m_CurrentROI.setDataDimensions(m_Width, m_Height,
                        m_MinZ);
                m_CurrentROI.addPoint(pnt);
                m_ROIs.add(m_CurrentROI);

                m_MeasuringOn = true;
            }
            repaint();
        } else {
            // Selection mode works in unscaled screen pixels relative to the image origin;
            // contains applies the scale and m_MinZ itself.
            pnt = e.getPoint();
            pnt.x -= m_Xoffset;
            pnt.y -= m_Yoffset;

            // A double click on the object that is already attached opens the edit dialog instead
            // of selecting again.
            if ((m_AttachedObject != null)
                    && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ)
                    && (e.getClickCount() > 1)) {

                m_AttachedObject.setAttached(false);
                repaint();
                openDialog(SwingUtilities.isRightMouseButton(e));
            } else {
                activateObject(pnt);
                if (m_Attached) {
                    setCursor(handCursor);
                }
                repaint();
            }
        }
    }

    /**
     * handles double click; opens a dialog box to edit text. Opens for text objects and labels only.
     *
     * @param right whether the right mouse button was used
     */

    public void openDialog(boolean right) {
        // Only text annotations (types 5 and 6) are edited. Cancel keeps the old value, an empty
        // string is accepted, and moveText persists the change.
        int type = m_AttachedObject.getType();

        if ((type == 6) || (type == 5)) {

            String[] vals = null;
            String inputs = ((Text2D) m_AttachedObject).getValue();
            String input = (String) JOptionPane.showInputDialog(this, null,
                    ImagingLabels.L_AnnotationText,
                    JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
            if (input != null) {
                ((Text2D) m_AttachedObject).setValue(input);
                m_Controller.moveText((Text2D) m_AttachedObject);
            }
        }

    }

    /**
     * Checks whether an annotation was activated and sets m_AttachedObject to a specific type.
     *
     * @param pnt the point where the mouse is clicked.
     *            <p>
     *            If pnt is set to null, this function activates no annotation and resets activated to false for all
     *            objects.
     *            </p>
     */
    public void activateObject(java.awt.Point pnt) {

        // Searches lengths, then angles, texts and ROIs. Once something is attached, later groups
        // are skipped. Within a group every hit overwrites the previous one, so the last match in
        // list order wins. Objects that are not hit are deactivated.
        Model2D targetModel = null;
        for (Length2D m : m_Lengths) {
            // A null point never matches, so every object checked is deactivated.
            if ((pnt != null) && m.contains(pnt, m_ScaleFactor, m_MinZ)) {
                m.setActivated(true);
                m_AttachedObject = m;
                targetModel = m;
                m_Attached = true;
            } else {
                m.setActivated(false);
            }
            repaint();
        }
        if (!m_Attached) {
            for (Angle2D m : m_Angles) {
                if ((pnt != null) && m.contains(pnt, m_ScaleFactor, m_MinZ)) {
                    m.setActivated(true);
                    m_AttachedObject = m;
                    targetModel = m;
                    m_Attached = true;
                } else {
                    m.setActivated(false);
                }
                repaint();
            }

        }
        if (!m_Attached) {
            for (Text2D m : m_Texts) {
                if ((pnt != null) && m.contains(pnt, m_ScaleFactor, m_MinZ)) {
                    m.setActivated(true);
                    m_AttachedObject = m;
                    targetModel = m;
                    m_Attached = true;
                } else {
                    m.setActivated(false);
                }
                repaint();
            }

        }
        if (!m_Attached) {
            for (ROI2D m : m_ROIs) {
                if ((pnt != null) && m.contains(pnt, m_ScaleFactor, m_MinZ)) {
                    m.setActivated(true);
                    m_AttachedObject = m;
                    targetModel = m;
                    m_Attached = true;
                } else {
                    m.setActivated(false);
                }
                repaint();
            }

        }

        // Reports the hit, or null when nothing matched, to the container.
        m_CubeContainer.setCurrentModel2D(targetModel);

    }

    public void handlePopUp(MouseEvent me) {

        // The tool popup is suppressed while an annotation is attached or when action event 63
        // disabled it. The point is converted to screen coordinates for the container.
        if (!m_Attached && m_AllowToolPop) {
            Point p = me.getPoint();
            SwingUtilities.convertPointToScreen(p, this);

            m_CubeContainer.showPopup(p);
        }
    }

    // state machine will require: dragging item state, rotation state.
    public void handleMouseDrag(MouseEvent e) {
        if (m_CurrentActionMode == 1) {
            if (SwingUtilities.isRightMouseButton(e)) {
                // Angles are measured around the panel centre. The difference is wrapped into
                // about -π..π so crossing the atan2 seam gives a small step: a0 = 3.0 and a1 =
                // -3.0 give -6.0, which becomes 2π - 6.0 ≈ 0.28.
                double a0 = getAngle(m_LastMousePoint);
                double a1 = getAngle(e.getPoint());
                double da = a1 - a0;
                while (da > java.lang.Math.PI * 2) {
                    da -= java.lang.Math.PI * 2;
                }
                while (da < -java.lang.Math.PI * 2) {
                    da += java.lang.Math.PI * 2;
                }
                if (da > java.lang.Math.PI) {
                    da = -2 * java.lang.Math.PI + da;
                }
                if (da < -java.lang.Math.PI) {
                    da = 2 * java.lang.Math.PI + da;
                }

                // Mirrored panels invert the rotation so the image follows the pointer.
                if (m_Mirrored) {
                    da = -1 * da;
                }
                m_Orientation.rotate(m_MovementDir, da);
                m_Orientation.cubeExplored();
                // Rotation is incremental, so the reference point moves with each drag event.
                m_LastMousePoint = e.getPoint();

            } else if ((e.getModifiers() & java.awt.event.MouseEvent.BUTTON1_MASK) != 0) {
                // Translation is in screen pixels along the section's width and height unit
                // vectors, with dx flipped for mirrored panels.
                int dx = e.getPoint().x - m_LastMousePoint.x;
                int dy = e.getPoint().y - m_LastMousePoint.y;
                if ((dx != 0) || (dy != 0)) {

                    if (m_Mirrored) {
                        dx = -1 * dx;
                    }

                    m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight,
                            dx, dy);
                    m_Orientation.cubeExplored();
                }
                m_LastMousePoint = e.getPoint();
            }

        } else {
            // Unlike the press, this truncates instead of rounding. Dragging in a measuring mode
            // replaces the newest point, so the segment follows the pointer.
            Point pnt = e.getPoint(); // in frame coords!
            pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
            pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;

            if (m_CurrentActionMode == 3) {
                m_CurrentLength.replaceLastPnt(pnt);
                repaint();
            } else if (m_CurrentActionMode == 2) {
                // measuring angle:
                m_CurrentAngle.replaceLastPnt(pnt);
                repaint();
            } else if ((m_CurrentActionMode == 6)
                    || (m_CurrentActionMode == 7)) {
                m_CurrentROI.replaceLastPnt(pnt);
                repaint();
            } // ROI drawing
            else {
                // object attached?
                if (m_Attached) {
                    // Dragging an attached annotation moves it; the controller is told only on
                    // release.
                    m_AttachedObject.move(pnt);
                    repaint();
                }
            }
        }
    }

    /**
     * Handles mouse release event - marks end of an action state: turning stops, measuring stops. Stores a moved
     * attached object and resets the cursor.
     *
     * @param e the mouse event
     */
    public void handleMouseRelease(MouseEvent e) {

        // Any release in turning mode reports the finished turn and restores the default cursor.
        if (m_CurrentActionMode == 1) {
            // turning:
            m_Orientation.cubeTurned();
            setCursor(DEFAULT_CURSOR);

        } else if (m_Attached) {

            // A moved object is persisted through the controller method for its type: 3 length, 4
            // angle, 5/6 text, 7/8 ROI.
            if (m_AttachedObject.moved()) {

                int type = m_AttachedObject.getType();

                if (type == 3) {
                    m_Controller.moveLength((Length2D) m_AttachedObject);
                    m_AttachedObject.setAttached(false);
                } else if (type == 4) {
                    m_Controller.moveAngle((Angle2D) m_AttachedObject);
                    m_AttachedObject.setAttached(false);
                } else if ((type == 5) || (type == 6)) {
                    m_Controller.moveText((Text2D) m_AttachedObject);
                    m_AttachedObject.setAttached(false);
                }

                // ROI object
                else if ((type == 7)
                        || (type == 8)) {

                    // ROI statistics are recalculated from the cube unless the ROI reports
                    // movement kind 2.
                    if (m_AttachedObject.getMovement() != 2) {
                        calculateHUStatistics((ROI2D) m_AttachedObject);
                    }
                    m_Controller.moveROI((ROI2D) m_AttachedObject);
                }

            }

            else {
                m_AttachedObject.setAttached(false);
                repaint();
            }

            setCursor(DEFAULT_CURSOR);
            // Every release of an attached object ends attachment, so the next drag does not move
            // it.
            m_Attached = false;
        } else if (m_CurrentActionMode == 2) {
            if (m_CurrentAngle.done()) {
                m_Controller.storeAngle();
                m_MeasuringOn = false;
                repaint();
            }

        } else if ((m_CurrentActionMode == 3) && (!m_PolyLength)) {
            if (m_CurrentLength.getCtrlCnt() == 2) {
                m_Controller.storeLength();
                m_MeasuringOn = false;

            }
        } else if ((m_CurrentActionMode == 6) || (m_CurrentActionMode == 7)) {
            // A finished ROI gets its HU statistics before storeROI, which receives true for
            // rectangular mode 6.
            if (m_CurrentROI.done()) {

                calculateHUStatistics(m_CurrentROI);
                m_Controller.storeROI(m_CurrentActionMode == 6);
                m_MeasuringOn = false;
            }
        }
    }

    // /////////////////// Implementation of interface functions
    // ////////////////////////
    public void sliceChangePerformed(SliceChangeEvent event) {
        // Each event id either refreshes this panel's geometry from the slice controller and
        // regenerates, or, while generation is off, only sets m_SliceGenerationNeeded for the next
        // id 38 event.
        int id = event.getID();
        boolean changeOn = event.getChangeState();

        // events that do not require key validation
        if (id == 38) {

            // Deferred generation: runs once a slice event arrived while this panel was not
            // generating.
            if (m_GenerationState && m_SliceGenerationNeeded) {
                generate(event.getSource());
            }
        }

        else if (id == 33) {
            String sideKey = event.getKey(); // module key side
            // Accepted when the event has no key or when this module key ends with it. Only the
            // panel at position 0 also follows changes still in progress.
            if ((sideKey == null) || m_ModuleKey.endsWith(sideKey)) {
                if ((!changeOn) || m_Position == 0) {
                    if (m_GenerationState) {

                        SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();

                        m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
                        m_Sections = sc.getSections(m_ModuleKey);
                        m_PixelSize_mm = sc.getPixelSize();
                        m_DWidth = sc.getSectionWidth(m_ModuleKey);
                        m_Width = (int) (m_DWidth + 0.5);
                        m_Thickness = sc.getSectionThickness(m_ModuleKey);
                        // Converts mm to pixels: 2.0 mm at 0.25 mm per pixel gives 8.
                        m_Distance = sc.getSectionDistance(m_ModuleKey)
                                / m_PixelSize_mm;

                        m_CurrentCross = sc.getCurrentCrossingSection(m_ModuleKey);
                        m_CrossDistance = sc.getCrossSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                        setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);

                        // New section geometry resets the zoom and the zoom centre, and marks
                        // cached data invalid before resampling.
                        m_ZoomFactor = 1;
                        m_WheelZoomCenterX = -1;
                        m_WheelZoomCenterY = -1;
                        setScale();
                        m_OldDataInvalid = true;
                        regenerate(true, false);
                    }

                    else {
                        m_SliceGenerationNeeded = true;
                    }
                }
            }

        } else if (id == 31) {
            SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
            String moduleKey = event.getKey();
            // For its own module the panel repositions and resamples. For another module only the
            // crossing cursor index changes, which needs just a repaint.
            if (m_ModuleKey.equals(moduleKey)) {
                if (m_GenerationState) {

                    m_Thickness = sc.getSectionThickness(m_ModuleKey);
                    m_PixelSize_mm = sc.getPixelSize();
                    m_Distance = sc.getSectionDistance(m_ModuleKey)
                            / m_PixelSize_mm;
                    m_CurrentCross = sc.getCurrentCrossingSection(m_ModuleKey);
                    setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);
                    m_OldDataInvalid = true;
                    regenerate(true, false);
                }

                else {
                    m_SliceGenerationNeeded = true;
                }
            } else {
                m_CurrentCross = sc.getCurrentCrossingSection(m_ModuleKey);
                repaint();
            }

        } else if (id == 34) {
            SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
            boolean adjusting = event.getChangeState();
            // Thickness changes resample only once the adjustment has finished.
            if (!adjusting) {
                if (m_GenerationState) {

                    m_Thickness = sc.getSectionThickness(m_ModuleKey);
                    m_ZoomFactor = 1;
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();
                    m_OldDataInvalid = true;
                    regenerate(true, false);
                }

                else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 35) {
            SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();

            String moduleKey = event.getKey();

            // Only finished changes count. The own module updates its section spacing; another
            // module updates only the crossing-line spacing.
            if (!changeOn) {
                if (moduleKey.equals(m_ModuleKey)) {
                    if (m_GenerationState) {
                        m_Distance = sc.getSectionDistance(m_ModuleKey)
                                / m_PixelSize_mm;
                        setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);

                        setScale();
                        m_OldDataInvalid = true;
                        regenerate(true, false);
                    } else {
                        m_SliceGenerationNeeded = true;
                    }

                } else {
                    m_CrossDistance = sc.getCrossSectionDistance(m_ModuleKey)
                            / m_PixelSize_mm;
                    repaint();

                }
            }
        } else if (id == 30) {
            if (m_GenerationState) {

                SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
                // Moving the axial cursor only repaints; the sampled image does not depend on it.
                if (m_AxialSlice != sc.getCurrentAxial() - m_MinZ) {
                    m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
                    m_PixelSize_mm = sc.getPixelSize();
                    m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
                    repaint();
                }
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 17) {
            if (m_GenerationState) {

                SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
                // A new data range changes m_MinZ, and handleSection folds m_MinZ into the corner,
                // so handleSection must run after the range is set for row 0 to match the new
                // minimum.
                m_MinZ = sc
                        .getDataRangeMin();
                m_MaxZ = sc
                        .getDataRangeMax();
                m_Height = m_MaxZ - m_MinZ;
                m_PixelSize_mm = sc.getPixelSize();
                m_AxialSlice = sc
                        .getCurrentAxial() - m_MinZ;
                m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;

                handleSection();

                m_ZoomFactor = 1;
                m_WheelZoomCenterX = -1;
                m_WheelZoomCenterY = -1;
                setScale();
                m_OldDataInvalid = true;
                regenerate(true, false);
            }

            else {
                m_SliceGenerationNeeded = true;
            }

        } else if (id == 19) {

            if (m_GenerationState) {
                SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
                m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
                m_Sections = sc.getSections(m_ModuleKey);
                // sections rotated representation: y to the top of the image,
                // x in to the right
                m_DWidth = sc.getSectionWidth(m_ModuleKey);
                m_Width = (int) (m_DWidth + 0.5);
                m_Thickness = sc.getSectionThickness(m_ModuleKey);
                m_Distance = sc.getSectionDistance(m_ModuleKey) / m_PixelSize_mm;

                setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);
                m_CrossDistance = sc.getCrossSectionDistance(m_ModuleKey) / m_PixelSize_mm;
                m_ZoomFactor = 1;
                m_WheelZoomCenterX = -1;
                m_WheelZoomCenterY = -1;
                setScale();
                m_OldDataInvalid = true;
                regenerate(true, false);
            }

            else {
                m_SliceGenerationNeeded = true;
            }
        } else if ((id == 20)
                || (id == 27)) {
            // Dropping the image makes paint draw only the background, and zeroed vectors clear
            // the geometry until the next refresh.
            m_Image = null;
            m_RotUnitHeight = new Vec3();
            m_RotUnitWidth = new Vec3();
            m_RotCorner = new Vec3();
            m_RotNormal = new Vec3();
            repaint();
        } else if (id == 22) {

            // Only the hovered panel or the one at position 0 reacts. It clears its length, angle
            // and text lists, but keeps the ROI list.
            if ((m_MouseOn) || (m_Position == 0)) {

                if (m_GenerationState) {
                    m_Lengths = new Vector<Length2D>();
                    m_Angles = new Vector<Angle2D>();
                    m_Texts = new Vector<Text2D>();
                    // updating rotation:

                    SliceControllerTMJ sc = (SliceControllerTMJ) event
                            .getSource();
                    m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
                    m_Sections = sc.getSections(m_ModuleKey);

                    m_DWidth = sc.getSectionWidth(m_ModuleKey);
                    m_Width = (int) (m_DWidth + 0.5);
                    m_Thickness = sc.getSectionThickness(m_ModuleKey);
                    m_Distance = sc.getSectionDistance(m_ModuleKey) / m_PixelSize_mm;

                    setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);
                    m_CrossDistance = sc.getCrossSectionDistance(m_ModuleKey) / m_PixelSize_mm;

                    m_ZoomFactor = 1;
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();
                    m_OldDataInvalid = true;
                    regenerate(true, false);
                }

                else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 18) {

            if (m_GenerationState) {

                SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
                m_MinZ = sc.getDataRangeMin();
                m_MaxZ = sc.getDataRangeMax();
                m_Height = m_MaxZ - m_MinZ;
                m_PixelSize_mm = sc.getPixelSize();
                m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
                m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;

                m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
                m_Sections = sc.getSections(m_ModuleKey);

                m_DWidth = sc.getSectionWidth(m_ModuleKey);
                m_Width = (int) (m_DWidth + 0.5);
                m_Thickness = sc.getSectionThickness(m_ModuleKey);
                m_Distance = sc.getSectionDistance(m_ModuleKey) / m_PixelSize_mm;

                setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);
                m_CrossDistance = sc.getCrossSectionDistance(m_ModuleKey) / m_PixelSize_mm;

                m_ZoomFactor = 1;
                m_WheelZoomCenterX = -1;
                m_WheelZoomCenterY = -1;
                setScale();
                m_OldDataInvalid = true;
                regenerate(true, false);
            }

            else {
                m_SliceGenerationNeeded = true;
            }

        } else if (id == 21) {
            if (m_GenerationState) {
                // Resamples nothing: with useOldData true and valid data, only sharpening and the
                // lookup table are applied again.
                regenerate(true, true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 28) {
            // Rescales to the new panel size and reuses the sampled data, since drawing applies
            // the scale.
            setScale();
            if (m_GenerationState) {
                regenerate(true, true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 29) {
            SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();

            String moduleKey = event.getKey();
            if (m_ModuleKey.equals(moduleKey)) {
                if (m_GenerationState) {

                    // Own module: reads focus and panel count from the grid, resets zoom and
                    // repositions the slice with the current spacing.
                    SliceController.Grid g = sc.getPanelGrid(moduleKey);
                    m_Focus = g.getFocus();
                    m_VisibleCnt = g.getPanelCnt();
                    m_ZoomFactor = 1;
                    m_WheelZoomCenterX = -1;
                    m_WheelZoomCenterY = -1;
                    setScale();

                    setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);
                    regenerate(true, false);
                }

                else {
                    m_SliceGenerationNeeded = true;
                }
            }

            else {
                // Other modules: the crossing grid is reread, but focus is taken only when the
                // line count changes.
                SliceController.Grid g = sc.getCrossingPanelGrid(m_ModuleKey);
                int cnt = g.getPanelCnt();
                if (cnt != m_VisibleCrossCnt) {
                    m_VisibleCrossCnt = cnt;
                    m_FocusCross = g.getFocus();
                    if (m_GenerationState) {
                        repaint();
                    }
                }

            }
        } else if (id == 13) {

            SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
            m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;
            if (m_GenerationState) {
                repaint();
            }
        }

    }

    public void annotationChangePerformed(AnnotationChangeEvent event) {
        // Reloads annotation lists for the current slice from the annotation controller. Except
        // for id 9, only events whose module key equals this panel's key are handled.
        AnnotationController controller = (AnnotationController) event
                .getSource();
        String moduleKey = event.getModuleKey();

        int id = event.getID();
        if (id == 9) {
            // Catches up on annotation changes missed while generation was off by reloading all
            // four lists.
            if (m_GenerationState && m_AnnoGenerationNeeded) {
                m_Angles = controller.getAngles(m_ModuleKey, m_CurrentSlice);
                m_Lengths = controller.getLengths(m_ModuleKey, m_CurrentSlice);
                m_Texts = controller.getTexts(m_ModuleKey, m_CurrentSlice);
                m_ROIs = controller.getROIs(m_ModuleKey, m_CurrentSlice);
                repaint();
            }

        }

        else if (moduleKey.equals(m_ModuleKey)) {

            // Ids 8 and 5 reload all lists; ids 1 to 4 each reload one list.
            if ((id == 8)
                    || (id == 5)) {
                if (m_GenerationState) {
                    m_Angles = controller
                            .getAngles(m_ModuleKey, m_CurrentSlice);
                    m_Lengths = controller
                            .getLengths(m_ModuleKey, m_CurrentSlice);
                    m_Texts = controller.getTexts(m_ModuleKey, m_CurrentSlice);
                    m_ROIs = controller.getROIs(m_ModuleKey, m_CurrentSlice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }

            } else if (id == 1) {
                if (m_GenerationState) {
                    m_Angles = controller
                            .getAngles(m_ModuleKey, m_CurrentSlice);

                }

                else {
                    m_AnnoGenerationNeeded = true;
                }
            }

            else if (id == 2) {
                if (m_GenerationState) {
                    m_Lengths = controller.getLengths(m_ModuleKey,
                            m_CurrentSlice);
                }

                else {
                    m_AnnoGenerationNeeded = true;
                }

            }

            else if (id == 3) {
                if (m_GenerationState) {
                    m_Texts = controller.getTexts(m_ModuleKey, m_CurrentSlice);
                }

                else {
                    m_AnnoGenerationNeeded = true;
                }

            }

            else if (id == 4) {
                if (m_GenerationState) {
                    m_ROIs = controller.getROIs(m_ModuleKey, m_CurrentSlice);
                }

                else {
                    m_AnnoGenerationNeeded = true;
                }

            } else if (id == 7) {
                // Ids 7 and 6 also end the current measurement before reloading angles or lengths.
                m_MeasuringOn = false;
                if (m_GenerationState) {
                    m_Angles = controller
                            .getAngles(m_ModuleKey, m_CurrentSlice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }

            } else if (id == 6) {
                m_MeasuringOn = false;
                if (m_GenerationState) {

                    m_Lengths = controller.getLengths(m_ModuleKey,
                            m_CurrentSlice);
                } else {
                    m_AnnoGenerationNeeded = true;
                }

            }

            // Repaints only while generating; otherwise the reload stays pending.
            if (m_GenerationState) {
                repaint();
            }
        }
    }

    /**
     * Processes various mode changes (selection, turning, measuring, annotation)
     *
     * @param event action event
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // Maps event ids to m_CurrentActionMode (see the mode list) and to display flags. Turning
        // a tool off returns to selection mode 0.
        int id = event.getID();
        boolean on = event.on();

        if (id == 24) {

            if (on) {
                setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 3;
            } else {
                setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;

            }
            // The event's mode flag decides whether lengths finish after two points or only on
            // right click or double click.
            m_PolyLength = event.mode();
        } else if (id == 23) {
            if (on) {
                setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 2;

            } else {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }
        } else if (id == 62) {
            if (on) {
                setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 5;
            } else {
                setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;

            }
            // Text and ROI tool changes close any open measurement, so the next press starts a new
            // object.
            m_MeasuringOn = false;
            repaint();
        } else if (id == 61) {
            if (on) {
                setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 4;
            } else {
                setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;

            }
            m_MeasuringOn = false;
            repaint();
        } else if (id == 64) {
            if (on) {
                setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 6;
            } else {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }
            m_MeasuringOn = false;
            repaint();
        } else if (id == 65) {
            if (on) {
                setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 7;
            } else {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }
            m_MeasuringOn = false;
            repaint();
        } else if (id == 32) {
            // Back to selection, dropping the reference to the attached object.
            m_CurrentActionMode = 0;
            m_AttachedObject = null;
            setCursor(DEFAULT_CURSOR);
        } else if (id == 27) {
            if (on) {
                m_CurrentActionMode = 1;
            } else {
                m_CurrentActionMode = 0;

            }
        } else if (id == 50 || id == 49) {
            // Ids 50 and 49 deselect every annotation through activateObject(null).
            m_CurrentActionMode = 0;
            activateObject(null);
            setCursor(DEFAULT_CURSOR);
            repaint();
        } else if (id == 9) {
            m_ShowRulers = on;
        } else if (id == 13) {
            m_ShowAxial = on;
        } else if (id == 33) {
            m_ShowAllAxial = on;
        } else if (id == 55) {
            // The crossing-line flags for ids 55 and 56 apply only to modules starting with "C",
            // and those for ids 15 and 10 only to modules starting with "P".
            if (m_ModuleKey.startsWith("C")) {
                m_ShowCross = on;
                repaint();
            }
        } else if (id == 56) {
            if (m_ModuleKey.startsWith("C")) {
                m_ShowAllCross = on;
                repaint();
            }
        } else if (id == 15) {
            if (m_ModuleKey.startsWith("P")) {
                m_ShowCross = on;
                repaint();
            }
        } else if (id == 10) {
            if (m_ModuleKey.startsWith("P")) {
                m_ShowAllCross = on;
                repaint();
            }
        } else if (id == 17) {
            m_ShowNumbers = on;
        } else if (id == 16) {
            m_OrdinalSectionLabels = on;

        }

        else if (id == 20) {
            // Clear view keeps turning mode but drops any other tool back to selection.
            m_ClearView = on;
            if (on) {
                if (m_CurrentActionMode != 1) {
                    m_CurrentActionMode = 0;
                }
                setCursor(DEFAULT_CURSOR);

            }
        }

        else if (id == 26) {
            // Switches the wheel between zoom and section stepping; neither needs resampling.
            if (on) {
                setZoomMode();
            }

            else {
                setLayerAdjMode();

            } // zoom or layer change doesn't require regeneration
        }

        else if (id == 31) {
            // Only the selected panel follows the generation switch.
            if (m_Selected) {
                m_GenerationState = on; // generation state handling
            }
        } else if (id == 58) {
            // Only the panel at position 0 takes part in full-range printing. Turning it on also
            // enables generation; turning it off resets the printed position but leaves generation
            // on.
            if (m_Position == 0) {
                if (on) {
                    m_GenerationState = on;
                } else {
                    m_FullRangePosition = 0;
                }

                m_FullRangePrint = on;
            }
        }

        else if (id == 60) {
            if (m_Selected && m_ModuleKey.equals(event.getModuleKey())) {
                m_Quickshot = on;
                repaint();

            }

        } else if (id == 63) {

            m_AllowToolPop = on;
        }

        // Repaints after every action event so cursor and flag changes show at once.
        repaint();

    }

    ////////// Functions internally used
    public void setLayerAdjMode() {
        // Removes every wheel listener on the panel, so the wheel has only one behaviour at a
        // time.
        MouseWheelListener[] mouseWheelListeners = getMouseWheelListeners();
        for (MouseWheelListener lsn : mouseWheelListeners) {
            removeMouseWheelListener(lsn);
        }

        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    if (mwe.getWheelRotation() > 0) {
                        // Wheel down steps to the previous section and wheel up to the next one,
                        // each rounded: m_FocusSlice 10 gives (int)(9 + 0.5) = 9 or (int)(11 +
                        // 0.5) = 11. Steps outside 0..getSliceCount()-1 are ignored, and the
                        // controller's later events move the panel.
                        int slice = (int) (m_FocusSlice - 1 + 0.5);
                        if (slice >= 0) {
                            m_Controller
                                    .setSectionalSlice(slice, false, m_ModuleKey);
                        }
                    }

                    else {
                        int slice = (int) (m_FocusSlice + 1 + 0.5);
                        if (slice < getSliceCount()) {
                            m_Controller
                                    .setSectionalSlice(slice, false, m_ModuleKey);
                        }
                    }
                }
            };

        }

        m_MouseWheelListener = m_LayerMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);

    }

    public void setZoomMode() {
        // Removes every wheel listener before installing the zoom one, as setLayerAdjMode does.
        MouseWheelListener[] mouseWheelListeners = getMouseWheelListeners();
        for (MouseWheelListener lsn : mouseWheelListeners) {
            removeMouseWheelListener(lsn);
        }

        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new MouseWheelListener() {
                public void mouseWheelMoved(MouseWheelEvent mwe) {
                    Point pnt = mwe.getPoint(); // in frame coords!

                    // Zoom centre in image pixels, clamped to 0..m_Width-1 and 0..m_Height-1 so
                    // setScale keeps a point inside the image fixed.
                    m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
                    m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

                    if (m_WheelZoomCenterX < 0) {
                        m_WheelZoomCenterX = 0;
                    }
                    if (m_WheelZoomCenterY < 0) {
                        m_WheelZoomCenterY = 0;
                    }
                    if (m_WheelZoomCenterX > (m_Width - 1)) {
                        m_WheelZoomCenterX = m_Width - 1;
                    }
                    if (m_WheelZoomCenterY > (m_Height - 1)) {
                        m_WheelZoomCenterY = m_Height - 1;
                    }

                    double zoom;

                    // Each notch multiplies or divides the zoom by 0.95: from 1.0 out gives 0.95
                    // and in gives about 1.053.
                    if (mwe.getWheelRotation() > 0) {
                        // zoom out:
                        zoom = 0.95 * m_ZoomFactor;
                    }

                    else {
                        // zoom in:
                        zoom = m_ZoomFactor / 0.95;
                    }
                    // Values at or beyond 0.4 and 2.0 are ignored and the zoom stays as it was.
                    if (zoom < 2.0 && zoom > 0.4) {
                        // With Ctrl held, every SectionalTMJPanel in the same parent, this one
                        // included, takes the same zoom and centre.
                        if (mwe.isControlDown()) {
                            m_ZoomFactor = zoom;
                            Container parent = getParent();
                            int i = parent.getComponentCount();
                            for (int j = 0; j < i; j++) {
                                Component c = parent.getComponent(j);
                                if (c instanceof SectionalTMJPanel) {
                                    SectionalTMJPanel spp = (SectionalTMJPanel) c;
                                    spp.m_ZoomFactor = m_ZoomFactor;
                                    spp.m_WheelZoomCenterX = m_WheelZoomCenterX;
                                    spp.m_WheelZoomCenterY = m_WheelZoomCenterY;
                                    spp.setScale();
                                    // Zoom reuses the sampled data, since the image stays at
                                    // native size and only drawing scales it.
                                    spp.regenerate(true, true);
                                }

                            }
                        }

                        else {
                            m_ZoomFactor = zoom;

                            setScale();
                            regenerate(true, true);
                        }
                    }
                }
            };
        }

        m_MouseWheelListener = m_ZoomMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

    public String getModuleKey() {
        return m_ModuleKey;
    }

    /**
     * Called by the owner to select this panel and switch its drawing and regeneration on or off.
     */
    public void setSelected(boolean selected, boolean generationState) {
        m_Selected = selected;
        m_GenerationState = generationState;
    }

    /**
     * Full refresh from the slice controller. The range comes first because handleSection uses
     * m_MinZ, the pixel size before any mm-to-pixel division, and the grid before setSlice
     * computes labels. Clears the pending flag afterwards.
     */
    protected void generate(Object source) {
        SliceControllerTMJ sc = (SliceControllerTMJ) source;
        m_MinZ = sc.getDataRangeMin();
        m_MaxZ = sc.getDataRangeMax();
        m_Height = m_MaxZ - m_MinZ;
        m_PixelSize_mm = sc.getPixelSize();
        m_AxialSlice = sc.getCurrentAxial() - m_MinZ;
        m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;

        m_ZoomFactor = 1;
        m_WheelZoomCenterX = -1;
        m_WheelZoomCenterY = -1;

        m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
        m_Sections = sc.getSections(m_ModuleKey);
        // sections rotated representation: y to the top of the image,
        // x in to the right
        m_PixelSize_mm = sc.getPixelSize();
        m_DWidth = sc.getSectionWidth(m_ModuleKey);
        m_Width = (int) (m_DWidth + 0.5);
        m_Thickness = sc.getSectionThickness(m_ModuleKey);
        m_Distance = sc.getSectionDistance(m_ModuleKey) / m_PixelSize_mm;

        m_CurrentCross = sc.getCurrentCrossingSection(m_ModuleKey);
        m_CrossDistance = sc.getCrossSectionDistance(m_ModuleKey) / m_PixelSize_mm;

        SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
        m_Focus = g.getFocus();
        m_VisibleCnt = g.getPanelCnt();

        setSlice(sc.getCurrentSection(m_ModuleKey), m_Distance);

        setScale();
        regenerate(true, false);
        m_SliceGenerationNeeded = false;
    }

    /**
     * Fits the image into the panel by taking the smaller of the width and height ratios. Panel
     * 400×300, zoom 1, BORDER 1, image 200×100: wscale = 398 / 200 = 1.99 and hscale = 298 / 100 =
     * 2.98, so the scale is 1.99. Returns true when the scale changed.
     */
    public boolean setScale() {

        double oldscale = m_ScaleFactor;

        boolean scaleChanged = false;
        Dimension size = getSize();
        double wscale = ((size.width * m_ZoomFactor) - (2 * BORDER))
                / ((double) m_Width);
        double hscale = ((size.height * m_ZoomFactor) - (2 * BORDER))
                / ((double) m_Height);
        if (wscale >= hscale) {// fit in vertical direction:
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            }

        }

        else {// fit in horizontal direction:
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            }
        }
        // With a zoom centre set, the offset moves by that pixel's growth, (new - old) × centre,
        // so it stays under the pointer.
        if (m_WheelZoomCenterX >= 0) {

            double ox = m_WheelZoomCenterX * m_ScaleFactor
                    - m_WheelZoomCenterX * oldscale;
            double oy = m_WheelZoomCenterY * m_ScaleFactor
                    - m_WheelZoomCenterY * oldscale;
            int spacex = size.width - (2 * BORDER);
            int spacey = size.height - (2 * BORDER);
            int sizex = (int) (m_Width * m_ScaleFactor);
            int sizey = (int) (m_Height * m_ScaleFactor);

            // An image smaller than the space is centred. A larger one may not leave a gap at its
            // left or top: a positive offset becomes 0, and a negative one is pulled back until
            // the far edge reaches the border. Example: space 398, size 600, offset -250 gives 350
            // < 398, so the offset becomes -202.
            if (sizex < spacex) {
                m_Xoffset = (int) (size.width - (2 * BORDER) - m_Width
                        * m_ScaleFactor)
                        / 2 + BORDER;
            }

            else {
                m_Xoffset = (int) (m_Xoffset - ox);

                if (m_Xoffset < 0) {
                    if (sizex + m_Xoffset < spacex) {
                        m_Xoffset += spacex - (sizex + m_Xoffset);
                    }
                }

                else {
                    m_Xoffset = 0;
                }
            }

            if (sizey < spacey) {
                m_Yoffset = (int) (size.height - (2 * BORDER) - m_Height
                        * m_ScaleFactor)
                        / 2 + BORDER;

            }

            else {
                m_Yoffset = (int) (m_Yoffset - oy);

                if (m_Yoffset < 0) {
                    if (sizey + m_Yoffset < spacey) {
                        m_Yoffset += spacey - (sizey + m_Yoffset);
                    }
                }

                else {
                    m_Yoffset = 0;
                }
            }

        } else {
            // Without a zoom centre the image is simply centred in the space inside the border.
            m_Xoffset = (int) (size.width - (2 * BORDER) - m_Width
                    * m_ScaleFactor)
                    / 2 + BORDER;
            m_Yoffset = (int) (size.height - (2 * BORDER) - m_Height
                    * m_ScaleFactor)
                    / 2 + BORDER;
        }

        return scaleChanged;

    }

    /**
     * Builds the image-to-cube mapping from the current section's three points. Points 1 and 2
     * must differ from point 0, because their distances are used as divisors.
     */
    public void handleSection() {

        if (m_RotSections.size() > 0) {
            // if size() equals 0, the panel is blank

            Vec3[] pntVec = m_RotSections.get(m_CurrentSlice);

            // The width direction runs from point 1 back towards point 0 at unit length. The
            // corner then moves half the image width against it, which puts point 0 at the middle
            // column.
            m_RotCorner = pntVec[0];
            m_RotUnitWidth = pntVec[1];
            m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
            m_RotUnitWidth = m_RotUnitWidth.scale(-1. / m_RotUnitWidth.len());
            // reversed width direction

            m_RotUnitHeight = pntVec[2];
            m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
            m_RotUnitHeight = m_RotUnitHeight.scale(1. / m_RotUnitHeight.len());
            m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-0.5 * m_Width));

            // Moves the corner down m_MinZ rows, so image row 0 is the first shown row rather than
            // the cube's first row.
            m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale((double) m_MinZ));
            // correcting starting Z position - because not always full range is shown;
            //this directly points at point[0,0] of the image to regenerate;

            double nx = m_RotUnitWidth.y * m_RotUnitHeight.z - m_RotUnitWidth.z * m_RotUnitHeight.y;
            double ny = m_RotUnitWidth.z * m_RotUnitHeight.x - m_RotUnitWidth.x * m_RotUnitHeight.z;
            double nz = m_RotUnitWidth.x * m_RotUnitHeight.y - m_RotUnitWidth.y * m_RotUnitHeight.x;
            m_RotNormal = new Vec3(nx, ny, nz);

            m_RotNormal = m_RotNormal.scale(1. / m_RotNormal.len());

            m_Blank = false;
        }

        else {
            m_Blank = true;
        }

    }

    public Color getColor() {
        return m_Color;
    }

    public int getPosition() {
        return m_Position;
    }

    /**
     * Angle of a screen point about the panel centre, in radians from atan2 with y pointing down.
     */
    protected double getAngle(java.awt.Point p) {

        int w = getWidth();
        int h = getHeight();
        return java.lang.Math.atan2(p.y - (h / 2), p.x - (w / 2));
    }

    /**
     * sets the cube slice to be visualised and updates the visualised slice orientation+image based on offset
     * specificators for sets of slices (direction, distance).
     *
     * @param s        slice to display in the cube
     * @param distance distance between panoramas in pixels
     */
    public void setSlice(int s, double distance) {

        // Picks this panel's section: s + m_Position × round(distance). Example: s = 50,
        // m_Position = -2, distance 7.6, so intDist = 8 and the slice is 34, while dslice = 50 -
        // 15.2 = 34.8. With m_Focus 2 the label is 2 - 2 + 1 = 1.
        m_FocusSlice = s;
        int intDist = (int) (distance + 0.5);

        int slice = s + m_Position * intDist;
        double dslice = ((double) s) + ((double) m_Position) * distance;
        double minDslice = -1.0 * m_PixelSize_mm * m_PixelSize_mm;
        // minimum distance to show a small slice
        m_OrdinalLabel = m_Focus + m_Position + 1;
        int d = 0;
        // A negative index is folded back into range using the remainder, which in Java keeps the
        // sign: s = 5, position -1 and intDist 8 give -3, whose remainder -3 makes the slice 8 - 3
        // = 5.
        if (slice < 0) {
            int delim = slice % intDist;
            m_OrdinalLabel = m_Focus - (s / intDist) + 1;
            if (delim < 0) {
                slice = intDist + delim;
            } else {
                slice = 0;
            }
        }

        // The fractional position is reduced by whole spacings and zeroed when above the small
        // negative threshold, so the label does not go below 0.
        if (dslice < 0) {
            if (s == 0) {
                dslice = 0;
            } else {
                d = (int) Math.floor(dslice / distance);
                dslice -= d * distance;
                if (dslice > minDslice) {
                    dslice = 0;
                }
            }
        }
        int max = m_RotSections.size() - 1;

        // Past the last section, the index steps back by the remainder from max - intDist. With
        // max 99, intDist 8 and slice 103, the remainder is 4 and the slice becomes 95; the
        // ordinal is recounted from max.
        if (slice > max) {
            m_OrdinalLabel = m_Focus + ((max - s) / intDist) + 1;
            int delim = (slice - max) % intDist;
            if (delim != 0 && delim < intDist) {
                slice = max - intDist + delim;
            } else {
                slice = max;
            }
        }

        if (dslice > max) {
            if (s == max) {
                dslice = max;
            } else {
                d = (int) Math.ceil((dslice - max) / distance);
                dslice -= d * distance;
            }
        }
        // Pixel index × mm per pixel / 10 gives centimetres: 34.8 × 0.25 / 10 = 0.87.
        m_PanoramicLabel = dslice * m_PixelSize_mm / 10.0;
        m_CurrentSlice = slice;

        // also get center and X+Y unit vectors from the given section
        handleSection();
    }

    public int getSliceCount() {
        return m_RotSections.size();
    }

    /**
     * paints the image, rulers, annotations and cursors
     */
    public void paint(Graphics g) {

        // Painting order decides what ends up on top: image, rulers, annotations, cursors, then
        // orientation labels. With generation off only the background is drawn.
        Graphics2D g2 = (Graphics2D) g;
        super.paint(g2);

        if (m_GenerationState == false) {
            return;
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // draw current image on screen
        if (m_Image != null) {
            if (m_Cube.dataAvailable()) {
                int imagew = m_Image.getWidth();
                int imageh = m_Image.getHeight();
                int imagews = (int) (imagew * m_ScaleFactor);
                int imagehs = (int) (imageh * m_ScaleFactor);

                // Quick-shot mode inverts the image on every paint; the cached m_Image itself
                // stays unchanged.
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
                        : m_Image, m_Xoffset, m_Yoffset, imagews, imagehs,
                        null);

                paintScale(g2, m_ScaleFactor, BORDER, false);
                paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
                paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);

                paintOrientationLabels(g2, getWidth(), getHeight());
            }
        }

    }

    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;

    /**
     * Draws the focused axial line at m_AxialSlice and further lines spaced m_AxialDistance above
     * and below it. Printing spans the image with ticks of 1/16 of its scaled height; the screen
     * spans the panel width with 30-pixel ticks.
     */
    private void paintAxials(Graphics2D g, double scale, int xOffset,
                             int yOffset, boolean print, boolean colorPrint) {

        if (m_FullRangePrint) {
            return;
        }

        int prevY = -1;
        Color labelColor;
        // Grayscale prints use white lines with dark gray labels; the screen uses the axial
        // colors.
        if (print && (!colorPrint)) {
            g.setColor(Color.WHITE);
            labelColor = Color.DARK_GRAY;
        } else {
            g.setColor(CubeOrientation.AXIAL);
            labelColor = CubeOrientation.AXIAL;
        }

        int tickLen = 30;
        int x1;
        int x2;
        if (print) {
            x1 = xOffset;
            x2 = (int) (m_Width * scale) + xOffset;
            tickLen = (int) ((m_Height * scale / 16.) + 0.5);
        } else {
            x1 = 2;
            x2 = getWidth() - 2;
        }

        int y2;
        int y1 = y2 = (int) (m_AxialSlice * scale) + yOffset;

        if (m_ShowAxial) {

            g.drawLine(x1, y1, x2, y2);

        } else {

            g.drawLine(x1, y1, x1 + tickLen, y2);
            g.drawLine(x2 - tickLen, y1, x2, y2);
        }

        if (m_ShowNumbers) {
            if (m_VisibleAxialCnt > 1) {
                // Labels count from the top: with m_FocusAxial 2 the lines above are 1 and 2, the
                // focus is 3, and the lines below are 4 and up.
                if (paintAxialLabel(g, m_FocusAxial + 1, x2, y1, prevY,
                        labelColor)) {

                    prevY = y1 + 4;
                }
            }
        }
        if (print && (!colorPrint)) {
            g.setColor(Color.LIGHT_GRAY);
        } else if (!print) {
            labelColor = CubeOrientation.SECONDARY_AXIAL;
            g.setColor(CubeOrientation.SECONDARY_AXIAL);
        }

        // Lines above the focus are drawn only for rows greater than 0 and below the cube's X
        // size.
        for (int i = 1; i < m_FocusAxial + 1; i++) {
            int slice = m_AxialSlice - ((int) (((double) i) * m_AxialDistance + 0.5));
            if (slice > 0 && slice < m_Cube.getSizeX()) {
                y1 = y2 = (int) (slice * scale) + yOffset;
                if (m_ShowAxial && m_ShowAllAxial) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x1 + tickLen, y2);
                    g.drawLine(x2 - tickLen, y1, x2, y2);
                }
                if (m_ShowNumbers) {
                    if (paintAxialLabel(g, m_FocusAxial - i + 1, x2, y1,
                            prevY, labelColor)) {
                        prevY = y1 + 4;
                    }
                }
            }
        }

        int nextCnt = m_VisibleAxialCnt - m_FocusAxial;
        for (int i = 1; i < nextCnt; i++) {
            int slice = m_AxialSlice + ((int) (((double) i) * m_AxialDistance + 0.5));
            if (slice < m_Cube.getSizeX()) {
                y1 = y2 = (int) (slice * scale) + yOffset;
                if (m_ShowAxial && m_ShowAllAxial) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x1 + tickLen, y2);
                    g.drawLine(x2 - tickLen, y1, x2, y2);
                }
                if (m_ShowNumbers) {
                    if (paintAxialLabel(g, m_FocusAxial + i + 1, x2, y1,
                            prevY, labelColor)) {
                        prevY = y1 + 4;
                    }
                }
            }
        }
    }

    /**
     * Right-aligns the number 4 pixels left of x. A label within 10 pixels of the last one drawn
     * is skipped, and the caller moves its reference only when a label was drawn.
     */
    private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y,
                                    int prevY, Color color) {
        boolean paint = false;
        String str = "" + axial;

        if (prevY < 0) {
            paint = true;
        } else {
            int dist = Math.abs(prevY - y);
            if (dist > 10) {
                paint = true;
            }
        }

        if (paint) {
            int strw = g.getFontMetrics().stringWidth(str);
            CubeOrientation.paintOrdinalText(g, str, x - 4 - strw,
                    y + 4, color);
        }
        return paint;
    }

    /**
     * Draws the focused crossing line at m_CurrentCross and further lines spaced m_CrossDistance
     * on each side, numbered from the left of the grid.
     */
    private void paintCrossingSections(Graphics2D g, double scale,
                                       int xOffset, int yOffset, boolean print, boolean colorPrint) {
        int prevX = -1;

        if (m_FullRangePrint) {
            return;
        }

        Color labelColor;
        if (print && (!colorPrint)) {
            g.setColor(Color.WHITE);
            labelColor = Color.DARK_GRAY;
        } else {
            g.setColor(m_CrossColor);
            labelColor = m_CrossColor;
        }

        int current = m_CurrentCross;
        boolean mirror = false;
        // "L" modules mirror the column about the section centre: m_DWidth 240 and cross 100 give
        // 120 + 20 = 140.
        if (m_ModuleKey.endsWith("L")) {
            double half = (1. * m_DWidth) / 2.;
            current = (int) (half + (half - ((double) m_CurrentCross)));
            mirror = false;
        }

        int tickLen = 30;
        int x2;
        int x1 = x2 = (int) (current * scale) + xOffset;
        int y1 = yOffset;
        int y2;
        if (print) {
            y2 = (int) (m_Height * scale) + yOffset;
            tickLen = (int) ((m_Height * scale / 16.) + 0.5);
        } else {
            y2 = getHeight();
        }

        if (m_ShowCross) {
            g.drawLine(x1, y1, x2, y2);
        } else {
            g.drawLine(x1, y1, x2, y1 + tickLen);
            g.drawLine(x1, y2 - tickLen, x2, y2);
        }

        // The focused crossing line is always numbered when labels are on and more than one line
        // exists. Its neighbours are skipped when within 9 pixels of the previous label.
        if (m_OrdinalSectionLabels) {
            if (m_ShowNumbers) {
                if (m_VisibleCrossCnt > 1) {
                    paintCrossLabel(g, m_FocusCross + 1, x1, y1, prevX, labelColor);
                    prevX = x1 + 4;
                }
            }
        }
        if (print && (!colorPrint)) {
            g.setColor(Color.WHITE);
        } else if (!print) {
            g.setColor(m_SecondaryCrossColor);
        }

        int middle = current;
        for (int i = 1; i < m_FocusCross + 1; i++) {
            int slice = middle - ((int) (((double) i) * m_CrossDistance + 0.5));
            if (mirror) {
                slice = middle + ((int) (((double) i) * m_CrossDistance + 0.5));
            }
            if (slice > 0 && slice < m_Width) {
                x1 = x2 = (int) (slice * scale) + xOffset;
                if (m_ShowCross && m_ShowAllCross) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2 - tickLen, x2, y2);
                }
                if (m_OrdinalSectionLabels) {
                    if (m_ShowNumbers) {
                        if (paintCrossLabel(g, m_FocusCross - i + 1, x1, y1,
                                prevX, labelColor)) {
                            prevX = x1 + 4;
                        }
                    }
                }
            }
        }

        int nextCnt = m_VisibleCrossCnt - m_FocusCross;
        for (int i = 1; i < nextCnt; i++) {
            int slice = middle + ((int) (((double) i) * m_CrossDistance + 0.5));
            if (mirror) {
                slice = middle - ((int) (((double) i) * m_CrossDistance + 0.5));
            }
            if (slice < m_Width) {
                x1 = x2 = (int) (slice * scale) + xOffset;
                if (m_ShowCross && m_ShowAllCross) {
                    g.drawLine(x1, y1, x2, y2);
                } else {
                    g.drawLine(x1, y1, x2, y1 + tickLen);
                    g.drawLine(x1, y2 - tickLen, x2, y2);
                }
                if (m_OrdinalSectionLabels) {
                    if (m_ShowNumbers) {
                        if (paintCrossLabel(g, m_FocusCross + i + 1, x1, y1,
                                prevX, labelColor)) {
                            prevX = x1 + 4;
                        }
                    }
                }
            }
        }

    }

    /**
     * Puts the number 3 pixels left of the line and 15 pixels below its top, unless it is within 9
     * pixels of the previous label.
     */
    private boolean paintCrossLabel(Graphics2D g, int cross, int x, int y,
                                    int prevX, Color color) {
        boolean paint = false;
        String str = "" + cross;

        if (prevX < 0) {
            paint = true;
        } else {
            int dist = Math.abs(prevX - x);
            if (dist > 9) {
                paint = true;
            }
        }

        if (paint) {
            CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
        }
        return paint;
    }

    /**
     * paints axial and crossing section cursors, the HU value and the section label
     */
    public void paintCursors(Graphics2D g, double scale, int xOffset,
                             int yOffset, boolean print, boolean color,boolean [] hideList) {
        // Skipped entirely in clear view. Otherwise it draws the axial and crossing cursors, then
        // the scale and HU texts on screen only, then the section label.
        int imageh = getHeight(); // in pixels
        int imagew = getWidth();
        if (m_ClearView) {
            return;
        }

        g.setStroke(new BasicStroke(1.0F));

        paintAxials(g, scale, xOffset, yOffset, print, color);
        paintCrossingSections(g, scale, xOffset, yOffset, print, color);
        String scaleStr = ResImg3D.L_SCALE
                + " "
                + m_ValueFormat.format(m_ScaleFactor);
        if (!print) {
            if (m_ShowNumbers) {
                CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
            }
            if (m_MouseOn) {
                // The HU text sits 61 pixels from the right edge and 31 from the bottom, and shows
                // only while the pointer is over the panel.
                CubeOrientation.paintHUText(g, m_HU, imagew - 61, imageh - 31);
            }
        }

        if (m_ShowNumbers && m_CurrentSlice >= 0) {
            g.setColor(Color.WHITE);
            String str = "" + m_ValueFormat.format(m_PanoramicLabel);
            boolean noLable = false;
            // The label is the panoramic centimetre value unless ordinal labels are on and the
            // grid has several panels or a full-range print runs. Then it is the ordinal, or
            // m_FullRangePosition when that is above 0. With ordinal labels off nothing is drawn.
            if (m_OrdinalSectionLabels) {
                if (m_VisibleCnt > 1 || m_FullRangePrint) {
                    if (m_FullRangePrint && m_FullRangePosition > 0) {
                        str = "" + m_FullRangePosition;
                    } else {
                        str = "" + m_OrdinalLabel;
                    }
                }
            } else {
                noLable = true;
            }

            if (!noLable) {
                int scw = g.getFontMetrics().stringWidth(scaleStr);

                int strw = g.getFontMetrics().stringWidth(str);
                int yPos;
                int xPos;
                if (print) {
                    int wid = m_Width;
                    yPos = yOffset + 15;
                    xPos = xOffset
                            + (int) ((wid * scale) + 0.5) - 8
                            - strw;
                } else {
                    int wid = imagew;
                    yPos = 17;
                    xPos = wid - 8 - strw;
                    // On screen the label sits top right, but moves to the left below the scale
                    // text when the width left after both texts is under 20 pixels.
                    if (wid - scw - strw < 20) {
                        xPos = 8;
                        yPos += 17;
                    }
                }

                CubeOrientation.paintOrdinalText(g, str, xPos, yPos, m_Color);

            }
        }

    }

    /**
     * Current section index × mm per pixel, divided by 10 for centimetres.
     */
    public double getPanoramaPosition() {
        return m_PixelSize_mm * m_CurrentSlice / 10.0;
    }

    /**
     * Size of the cached overlay image. The overlay is rebuilt when the scaled size changes and
     * cleared and reused otherwise.
     */
    int m_PlanImageWidth = -1;
    int m_PlanImageHeight = -1;
    static int[] m_ClearBufferInt = null;
    BufferedImage m_OrigPlanImage = null;
    /**
     * Size of the last sampled image. A different size makes getSliceAsBufferedImage allocate new
     * buffers and resample.
     */
    int m_OldWidth;
    int m_OldHeight;
    short[] m_FetchBuffer;
    /**
     * Sampled cube values for the current image, kept between calls so zoom and sharpen changes
     * can skip sampling.
     */
    int[] m_ResultBuffer;
    int[] m_ClearBufferRe;
    short[] m_ClearBufferShort;
    /**
     * Unsharpened copy of m_ResultBuffer, so each sharpen level is applied to original data rather
     * than to already sharpened values.
     */
    int[] m_SharpenBuffer;
    /**
     * Sharpen level last applied to m_ResultBuffer. It is reset to 0 after resampling so the
     * current level is applied again.
     */
    int m_LastSharpen;

    public void paintAccessories(Graphics2D g2, int xPos, int yPos,
                                 boolean print, boolean color) {

        // Printing draws annotations at scale 1, and the scale is put back at the end.
        double oldscale = m_ScaleFactor;
        if (print) {
            m_ScaleFactor = 1;

        }

        boolean measuring = false;
        if (m_CurrentActionMode == 2 || m_CurrentActionMode == 3) {
            measuring = true;
        }

        // The overlay covers the full m_MaxZ height so annotation rows, which include m_MinZ, fit
        // without shifting.
        int pw = (int) (m_Width * m_ScaleFactor + 0.5);
        int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5);

        if ((!m_ClearView) || measuring) {

            if (pw <= 0 || ph <= 0)
                return;

            // With an unchanged size, the cached overlay's pixels are overwritten from the shared
            // SlicePanel.m_ClearBufferInt, which is grown under SlicePanel.synchObj when shorter
            // than the overlay.
            if ((m_OrigPlanImage != null) && (pw == m_PlanImageWidth)
                    && (ph == m_PlanImageHeight)) {

                // clear image:
                if ((SlicePanel.m_ClearBufferInt == null)
                        || (SlicePanel.m_ClearBufferInt.length < m_PlanImageWidth
                        * m_PlanImageHeight)) {
                    synchronized (SlicePanel.synchObj) {
                        SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth
                                * m_PlanImageHeight];
                    }
                }

                int[] data = ((java.awt.image.DataBufferInt) m_OrigPlanImage
                        .getRaster().getDataBuffer()).getData();
                System.arraycopy(SlicePanel.m_ClearBufferInt, 0, data, 0,
                        data.length);

            } else {
                m_OrigPlanImage = new BufferedImage(pw, ph,
                        java.awt.image.BufferedImage.TYPE_INT_ARGB);
                m_PlanImageWidth = pw;
                m_PlanImageHeight = ph;
            }
            m_PlanImage = m_OrigPlanImage;

            int cMin = (int) (m_ScaleFactor * m_MinZ + 0.5);
            int cMax = (int) (m_ScaleFactor * m_MaxZ + 0.5);

            AffineTransform old = g2.getTransform();
            Shape origc = g2.getClip();

            // On screen, drawing is clipped to the part of the shown range that lies inside the
            // panel.
            int cx = xPos;
            if (cx < 0) {
                cx = 0;
            }
            int cy = yPos;
            if (cy < 0) {
                cy = 0;
            }
            int cw = pw;
            if (cw > getWidth() - cx) {
                cw = getWidth() - cx;
            }
            int ch = cMax - cMin;
            if (ch > getHeight() - cy) {
                ch = getHeight() - cy;
            }

            if (!print) {
                g2.setClip(cx, cy, cw, ch);
            }

            // Moves the drawing up by the scaled m_MinZ, so annotation rows stored with m_MinZ
            // added line up with image row 0 at yPos.
            int yoff = 0;
            if (cMin > 0) {
                yoff = -cMin;
            }

            if (cMin > 0) {
                g2.setTransform(old);
            }

            g2.drawImage(m_PlanImage, xPos, yPos + yoff, null);
            // Annotations draw in image-local coordinates; the transform and clip are restored
            // afterwards so later painting is unaffected.
            g2.translate(xPos, yPos + yoff);

            paintAnnotations(g2, print, color);

            g2.setTransform(old);
            g2.setClip(origc);

        }

        if (print) {
            m_ScaleFactor = oldscale;
        }

    }

    /**
     * Puts the two orientation letters for the current width direction at the right and left
     * edges, 30 pixels above the middle. Each is drawn in black offset by 1 pixel under a white
     * copy, so it reads on any background.
     */
    public void paintOrientationLabels(Graphics2D g2, int width, int height) {

        if (m_ClearView) {
            return;
        }
        int my = (height / 2) - 30;

        String[] labels = m_Orientation.getLabels(m_RotUnitWidth);
        Font f = g2.getFont();
        g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));

        g2.setColor(Color.BLACK);
        g2.drawString(labels[0], width - 14, my + 1);
        g2.setColor(Color.WHITE);
        g2.drawString(labels[0], width - 15, my);
        g2.setColor(Color.BLACK);
        g2.drawString(labels[1], 13, my + 1);
        g2.setColor(Color.WHITE);
        g2.drawString(labels[1], 14, my);
        g2.setFont(f);
    }

    /**
     * Draws lengths, angles, texts, then ROIs, so later groups appear on top. Each uses the
     * current m_ScaleFactor, which is 1 while printing.
     */
    protected void paintAnnotations(Graphics2D g2, boolean print, boolean color) {
        Length2D length2d;
        for (int i = 0; i < m_Lengths.size(); i++) {
            length2d = m_Lengths.get(i);

            length2d.drawOnImage(g2, print, m_ScaleFactor, color,
                    false);

        }
        Angle2D angle2d;
        for (int i = 0; i < m_Angles.size(); i++) {
            angle2d = m_Angles.get(i);
            angle2d.drawOnImage(g2, print,
                    m_ScaleFactor, color, false);
        }

        Text2D text2d;
        for (int i = 0; i < m_Texts.size(); i++) {
            text2d = m_Texts.get(i);

            text2d.drawOnImage(g2, print, m_ScaleFactor, color,
                    false);

        }

        ROI2D roi;
        for (int i = 0; i < m_ROIs.size(); i++) {
            roi = m_ROIs.get(i);

            roi.drawOnImage(g2, print, m_ScaleFactor, color,
                    false);

        }

    }

    /**
     * paints ruler lines and scales
     */
    public void paintScale(Graphics2D g, double scale, int margin,
                           boolean print) {

        // When printing, it outlines the unscaled image; on screen, it draws the left and bottom
        // panel edges. Then it adds millimetre scales.
        if (m_ClearView) {
            return;
        }
        g.setColor(m_Color);

        if (!m_ClearView) {
            if (m_ShowRulers) {
                if (print) {
                    int height = m_Height; // in pixels
                    int width = m_Width;
                    int y1 = margin - 1;
                    int y2 = height + margin - 1;
                    int x1 = margin - 1;
                    int x2 = width + margin - 1;
                    g.drawLine(x1, y1, x1, y2); // l,r
                    g.drawLine(x1, y1, x2, y1);
                    g.drawLine(x2, y1, x2, y2);
                    g.drawLine(x1, y2, x2, y2);
                } else {
                    int height = getHeight(); // in pixels
                    int width = getWidth();
                    int y1 = 0;
                    int y2 = height - BORDER;
                    int x1 = BORDER;
                    int x2 = width - BORDER;
                    g.drawLine(x1, y1, x1, y2);
                    g.drawLine(x1, y2, x2, y2);
                }

                double mmUnit = -1.0;
                if (m_PixelSize_mm > 1e-6) {

                    // Screen pixels per millimetre: scale 2 at 0.25 mm per pixel gives 8.
                    mmUnit = m_ScaleFactor * (1.0 / m_PixelSize_mm);
                }

                if (mmUnit > 0 && m_Image != null) {

                    int w = (int) (m_Image.getWidth() * m_ScaleFactor);
                    int h = (int) (m_Image.getHeight() * m_ScaleFactor);

                    // When the image is shifted left, the scale starts at the first whole
                    // millimetre visible; otherwise it starts at 0 at the image's left edge.
                    if (m_Xoffset < 0) {
                        double xv = (-1 * m_Xoffset) / mmUnit;
                        int xValPos = (int) (xv + 0.5);
                        int firstTick = (int) ((xValPos - xv) * 10.0);

                        paintScaleX(g, xValPos, firstTick, getHeight()
                                        - (2 * BORDER), w, 1, true, mmUnit,
                                false);
                    } else {

                        paintScaleX(g, 0, m_Xoffset, getHeight()
                                - (2 * BORDER), w, 1, true, mmUnit, false);
                    }

                    // The vertical scale counts down from the image height in mm: 400 rows at 0.25
                    // mm give 100, so the top is labelled 10 cm and the bottom reaches 0.
                    double yv = (m_Height * m_PixelSize_mm);

                    if (m_Yoffset < 0) {
                        yv += (m_Yoffset) / mmUnit;
                        int yValPos = (int) (yv + 0.5);
                        int firstTick = (int) ((yv - yValPos) * 10.0);

                        paintScaleY(g, yValPos, BORDER, firstTick, getHeight()
                                        - (2 * BORDER), 1, true, mmUnit, false);
                    } else {
                        int yValPos = (int) (yv + 0.5);

                        paintScaleY(g, yValPos, BORDER, m_Yoffset, h, 1, true,
                                mmUnit, false);
                    }

                }

            }

            else {
                // With rulers off, only the left and top edges are drawn.
                int height = getHeight(); // in pixels
                int width = getWidth();
                int y1 = BORDER - 1;
                int y2 = height - BORDER;
                int x1 = BORDER - 1;
                int x2 = width - BORDER;
                g.drawLine(x1, y1, x1, y2); // l,r
                g.drawLine(x1, y1, x2, y1);
            }
        }
    }

    /**
     * @param valuePos - value, where the scale starts
     * @param xPos     - screen x position of the scale start
     * @param length   - length of the scale in pixels
     * @param color    - if true, the panel color is used, otherwise white
     */
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos,
                            int length, double scale, boolean color, double mmUnit,
                            boolean print) {

        // One tick per millimetre every mmUnit pixels, pointing up from yPos: 5 pixels long, 7
        // every fifth, 10 every tenth. The tenth ticks carry cnt / 10 in centimetres, and 0 is
        // left unlabelled. With valuePos 0 and mmUnit 8, "1" appears at 80 pixels and "2" at 160.
        if (m_ClearView) {
            return;
        }

        if (!m_ShowRulers) {
            return;
        }

        int cnt = valuePos; // first tick value

        if (color) {
            g.setColor(getColor());
        } else {
            g.setColor(Color.WHITE);
        }

        g.drawLine(xPos, yPos, xPos + length, yPos);
        for (double x = 0; x < length + 1; x += mmUnit) {
            int intVal = ((int) x) + xPos;
            g.drawLine(intVal, yPos, intVal, yPos - 5);

            if (cnt % 5 == 0) {
                g.drawLine(intVal, yPos, intVal, yPos - 7);
            }

            if (cnt % 10 == 0) {

                g.drawLine(intVal, yPos, intVal, yPos - 10);
                if (cnt != 0) {
                    g.drawString(cnt / 10 + "", intVal - 3, yPos - 13);
                }
            }
            cnt++;

        }

    }

    /**
     * Same tick pattern pointing right, but the value decreases downward, so valuePos 100 labels
     * the top tick "10". The loop stops before length.
     */
    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos,
                            int length, double scale, boolean color, double mmUnit,
                            boolean print) {

        if (m_ClearView) {
            return;
        }

        if (!m_ShowRulers) {
            return;
        }

        int cnt = valuePos;

        if (color) {
            g.setColor(getColor());
        } else {
            g.setColor(Color.WHITE);
        }

        g.drawLine(xPos, yPos, xPos, yPos + length);
        g.drawLine(xPos, yPos, xPos, yPos + length);

        for (double y = 0; y < length; y += mmUnit) {
            int intVal = ((int) y) + yPos;
            g.drawLine(xPos, intVal, xPos + 5, intVal);

            if (cnt % 5 == 0) {
                g.drawLine(xPos, intVal, xPos + 7, intVal);
            }

            if (cnt % 10 == 0) {
                g.drawLine(xPos, intVal, xPos + 10, intVal);
                if (cnt != 0) {
                    g.drawString(cnt / 10 + "", xPos + 13, intVal + 5);
                }
            }
            cnt--;
        }
    }

    /**
     * Reports false when either image dimension is 0, for example before any section data has
     * arrived.
     */
    public boolean imageAvailable() {
        boolean available = true;
        if ((m_Width == 0) || (m_Height == 0)) {
            available = false;
        }
        return available;
    }

    /**
     * Samples the whole cube height rather than the shown range; the result also replaces
     * m_LastImage.
     */
    public BufferedImage getFullSizeImage() {
        return getSliceAsBufferedImage(true, false, false, true);
    }

    /**
     * Places the ROI's origin in cube space along the section unit vectors. It passes the mean
     * from the first call to the matching standard deviation call, then stores mean, deviation and
     * the next two values as integers.
     */
    protected void calculateHUStatistics(ROI2D roi) {

        Vec3 corner = m_RotCorner.add(m_RotUnitWidth.scale(roi.getX())).add(
                m_RotUnitHeight.scale(roi.getY()));
        if (roi.getType() == 7) {
            double res[] = m_Cube.getRectangularHU(corner, m_RotUnitWidth,
                    m_RotUnitHeight, roi.getWidth(), roi.getHeight());
            double std = m_Cube.getRectangularHUStd(corner, m_RotUnitWidth,
                    m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
            roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
        } else if (roi.getType() == 8) {

            double res[] = m_Cube.getEllipticalHU(corner, m_RotUnitWidth,
                    m_RotUnitHeight, roi.getWidth(), roi.getHeight());
            double std = m_Cube.getEllipticalHUStd(corner, m_RotUnitWidth,
                    m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
            roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);

        }
    }

    /**
     * Returns the cached 24-bit image, sampling one only when none exists yet.
     */
    public BufferedImage getImage() {
        if (m_LastImage == null) {
            return getSliceAsBufferedImage(true, false, false, false);
        }
        return m_LastImage;

    }

    /**
     * Returns a fresh grayscale image of the raw sampled values; it never replaces m_LastImage.
     */
    public BufferedImage getImage16() {
        return getSliceAsBufferedImage(true, true, false, false);
    }

    /**
     * Samples the slab into m_ResultBuffer, sharpens it, then writes either raw shorts or RGB
     * lookup colors into the image. Sampling is skipped when useOldData is true and the data is
     * still valid, so zoom and sharpen changes stay cheap.
     */
    public BufferedImage getSliceAsBufferedImage(boolean interpolate,
                                                 boolean getShorts, boolean useOldData, boolean fullSize) {
        Vec3[] ov = getOffsets(interpolate);

        int height = m_Height;
        if (fullSize) {
            height = m_Cube.getSizeZ();
        }

        BufferedImage image = null;
        // The grayscale path reuses m_ResultBuffer as it stands, so an earlier 24-bit call must
        // have sized it for this image.
        if (getShorts) {

            image = ImageTools.createGrayscaleImage(m_Width, height, 12);
        } else if (m_LastImage == null || m_OldWidth != m_Width
                || m_OldHeight != height) {

            image = new BufferedImage(m_Width, height,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            m_ResultBuffer = new int[m_Width * height];
            if ((SlicePanel.m_ClearBufferInt == null)
                    || (SlicePanel.m_ClearBufferInt.length < m_Width * height)) {
                synchronized (SlicePanel.synchObj) {
                    SlicePanel.m_ClearBufferInt = new int[m_Width * height];
                }
            }
            // A newly allocated image has no matching data, so sampling is forced.
            useOldData = false;

        } else {
            image = m_LastImage;
        }

        m_OldWidth = m_Width;
        m_OldHeight = height;

        int ni = ov.length;

        if (!useOldData || m_OldDataInvalid) {
            m_OldDataInvalid = false;
            System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0,
                    m_ResultBuffer.length);
            Vec3 corner = new Vec3(m_RotCorner);

            // Full-size output moves the corner back up by m_MinZ rows, so row 0 is the cube's
            // first row.
            if (fullSize) {
                corner = m_RotCorner.sub(m_RotUnitHeight
                        .scale((double) m_MinZ));
            }

            // One pass per plane offset. A pending abort stops a 24-bit build between passes and
            // returns null.
            for (int j = 0; j < ni; j++) {
                m_Cube.getSlicePixels(m_ResultBuffer, m_Width, height,
                        corner.add(ov[j]), m_RotUnitWidth,
                        m_RotUnitHeight, interpolate, true);
                if (regenAbortRequested && !getShorts) {
                    regenAbortRequested = false;
                    return null;
                }

            }
            // Each entry is divided by the plane count: with 3 planes, 3000 becomes 1000.
            if (ni > 1) {
                for (int i = 0; i < m_ResultBuffer.length; i++) {
                    m_ResultBuffer[i] = m_ResultBuffer[i] / ni;
                }
            }

            m_LastSharpen = 0;
            int sharpen = m_CubeContainer.m_ImageController.getSharpen();
            if (sharpen != 0) {
                if ((m_SharpenBuffer == null)
                        || (m_SharpenBuffer.length < m_ResultBuffer.length)) {
                    m_SharpenBuffer = new int[m_ResultBuffer.length];
                }
                System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0,
                        m_ResultBuffer.length);

            }
        }

        int sharpen = m_CubeContainer.m_ImageController.getSharpen();

        if (sharpen != 0
                && ((m_SharpenBuffer == null) || (m_SharpenBuffer.length < m_ResultBuffer.length))) {
            m_SharpenBuffer = new int[m_ResultBuffer.length];
            System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0,
                    m_ResultBuffer.length);

        }

        // Sharpening runs only when the level differs from the last one applied. It reads from the
        // unsharpened copy and writes into m_ResultBuffer, so repeated calls at the same level do
        // not sharpen twice.
        if (m_LastSharpen != sharpen) {
            if (m_LastSharpen == 0) {
                System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0,
                        m_ResultBuffer.length);
            }

            SlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer,
                    m_Width, m_Height);

        }
        m_LastSharpen = sharpen;

        int[] lookupTable = m_Cube.getRGBLookupTable();

        int[] bts = null;
        short[] btsS = null;
        if (getShorts) {

            btsS = ImageTools.getArray16(image);
            for (int i = 0; i < btsS.length && i < m_ResultBuffer.length; i++) {
                btsS[i] = (short) m_ResultBuffer[i];
            }

        } else {
            bts = ImageTools.getArray24(image);

            // The loop runs to the shorter array. Values are clamped to the lookup table:
            // negatives become 0, and with a 4096-entry table 5000 becomes 4095.
            for (int i = 0; i < bts.length && i < m_ResultBuffer.length; i++) {
                // shorter of the two arrays is used!!!
                int val = m_ResultBuffer[i];
                if (val < 0) {
                    val = 0;
                }
                if (val >= (lookupTable.length - 1)) {
                    val = (lookupTable.length - 1);
                }
                bts[i] = lookupTable[val];
            }

        }

        if (!getShorts) {
            m_LastImage = image;
        }
        return image;

    }

    /**
     * Plane offsets along the cross product of the width and height vectors, one per pixel of
     * thickness. 1.0 mm at 0.25 mm per pixel gives depth 4 with steps -2, -1, 0, 1; depth 5 gives
     * -2 to 2.
     */
    private Vec3[] getOffsets(boolean interpolate) {
        int depth = (int) ((m_Thickness / m_PixelSize_mm) + 0.5);

        if (interpolate && depth >= 2) {
            // x = - depth/2 .. depth/2
            double[] k = new double[depth];
            int n = 0;
            int min = -depth / 2;
            int max = depth / 2;
            if (depth % 2 == 0) {
                max--;
            }
            for (int i = min; i <= max; i++) {
                k[n++] = (double) i;
            }

            Vec3[] t = new Vec3[depth];
            Vec3 x = m_RotUnitWidth;
            Vec3 y = m_RotUnitHeight;
            Vec3 cross = Vec3.crossProduct(x, y);
            for (int i = 0; i < t.length; i++) {
                t[i] = cross.scale(k[i]);
            }
            return t;
        } else {
            Vec3[] t = {
                    new Vec3(0, 0, 0)
            };
            return t;
        }

    }

    /**
     * Skips work until cube data and a non-zero image size exist. A null result from an aborted
     * build leaves the previous m_Image on screen.
     */
    public void regenerate(boolean interp, boolean useOldData) {
        if (!m_Cube.dataAvailable() || m_Width == 0 || m_Height == 0) {
            return;
        }

        BufferedImage t = getSliceAsBufferedImage(true, false, useOldData,
                false);
        if (t != null) {
            m_Image = t;
            repaint();
        }

    }

    private Point convertTo2D(RxPoint3d pnt) {
        return null;
    }

    /**
     * Section spacing converted back from pixels to millimetres.
     */
    public double getDistance() {
        return m_Distance * m_PixelSize_mm;
    }

    public double getThickness() {
        return m_Thickness;
    }

    /**
     * Total length covered by all sections, in millimetres.
     */
    public double getFullRangeInMM() {
        return m_RotSections.size() * m_PixelSize_mm;
    }

    /**
     * Ordinal printed in the section label during a full-range print once it is above 0.
     */
    public void setFullRangePrintPosition(int position) {
        m_FullRangePosition = position;
    }

    /**
     * Positions in millimetres: the current clamped section and the requested focus section, each
     * multiplied by the pixel size.
     */
    public double getPositionInMM() {
        return m_PixelSize_mm * m_CurrentSlice;
    }

    public double getFocusInMM() {
        return m_PixelSize_mm * m_FocusSlice;
    }

}
