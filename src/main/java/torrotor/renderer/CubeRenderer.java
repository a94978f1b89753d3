/*
 * Builds and maintains a Java 3D scene graph for a volume viewer and keeps it in step with model
 * data and mouse input. The constructor fills a Context of named attributes, then either creates
 * an on-screen canvas and universe for the texture path (type 0) or builds the graph alone for the
 * ray-trace path. Toggles reach the scene when update() posts POST_AWT_CHANGE and UpdateBehavior
 * runs doUpdate, which copies them into Switch nodes. The update methods compare nerves, implants,
 * regions and annotations by id or key with stored shapes and rebuild changed ones as named
 * BranchGroups. Mouse listeners orbit, zoom and cut the camera or drag controlled implants, saving
 * view state in the ImageController before changeView applies it.
 */
package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.media.j3d.WakeupOr;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.RenderInit;
import belsatec.uikit.UITools;

import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.renderer.attributes.ChoiceAttr;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.StringAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.ui.Vec3;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.Overlay;

/**
 * The actual 3D renderer. Main task is to prepare the scene graph.
 */
public class CubeRenderer implements
        VolRendListener, MouseBehaviorCallback
{
    /**
     * Plane selector values 0, 1 and 2 for the three axes, with ALL_PLANES one past them at 3;
     * they are public static and not final.
     */
    public static int X_PLANE = 0;
    public static int Y_PLANE = 1;
    public static int Z_PLANE = 2;
    public static int ALL_PLANES = 3;
    /**
     * Post id shared by update() and UpdateBehavior: update() posts it, and the behavior wakes
     * only on a post carrying this id, which then runs doUpdate on the Java 3D behavior thread.
     */
    static final int POST_AWT_CHANGE = 4;

    boolean timing = false;
    boolean debug = false;

    /**
     * Created by initContext before any scene is built; the Axis2DRenderer receives it and
     * createSceneGraph reads its VOI coordinates, so the constructor must call initContext first.
     */
    Volume m_Volume;
    Axis2DRenderer m_Axis2DRenderer;
    View view;
    UpdateBehavior updateBehavior;
    MyMouseTranslate m_MouseTranslate;

    /**
     * These switches are set by doUpdate from the matching ToggleAttr, each time to show either
     * all of its children or none of them.
     */
    Switch coordSwitch;
    Switch voiBoxSwitch;
    Switch m_ImplantSwitch;
    Switch m_ExplorerPlaneSwitch;
    Switch m_PanoramicPlaneSwitch;
    Switch m_TMJPlaneSwitch;
    Switch m_MeasurementSwitch;
    
    Switch m_NerveSwitch;
    /**
     * Holds the switch of the overlay added most recently; every add3DPhotoOverlay and
     * addSurfaceOverlay call overwrites it.
     */
    Switch m_OverlaySwitch;
    Switch m_RegionSwitch;

    /**
     * Detachable branch that holds the panoramic shape; it is always child 1 of
     * m_PanoramicPlaneSwitch, so mask bit 1 in doUpdate keeps addressing it after
     * updatePanoramicPlanes swaps in a new one.
     */
    BranchGroup m_PanoramicBranch;
    
    Switch planeSwitch;
    ImplantShape implantShape;
    DirectionalLight m_DirectionalLight;
    Shape3D m_VoiBoxShape;
    PlanarShape m_XPlane;
    PlanarShape m_YPlane;
    PlanarShape m_ZPlane;
    PlanarShape m_SagittalPlane;
    PlanarShape m_AxialPlane;
    PanoramicShape m_PanoramicPlane;
    CrossSecShape m_CrossSecPlane;
    PlanarShape m_AxialTMJPlane;
    CrossSecShape m_RightPAPlane;
    CrossSecShape m_LeftPAPlane;
    CrossSecShape m_RightCrossPlane;
    CrossSecShape m_LeftCrossPlane;

    /**
     * Moved by MyMouseTranslate; it is the parent of centerGroup, so a mouse translation carries
     * along everything centred below it.
     */
    TransformGroup
    objectGroup;

    /**
     * On the texture path it is translated by m_TextureRenderingOffset so the middle of the volume
     * sits on the origin the camera orbits; it is also handed to every ControlledImplant3D.
     */
    TransformGroup
    centerGroup;

    TransformGroup controlWidgetGroup;
    /**
     * Child 0 is the axis-control widget inside m_ControlInWorldTfxGrp and child 1 is the
     * swing-control widget; a value of -1 (Switch.CHILD_NONE) hides both.
     */
    Switch m_ControlWidgetSwitch;
    Transform3D m_ControlInWorldTfx;
    TransformGroup m_ControlInWorldTfxGrp;
    OrderedGroup m_OrderedControlGroup;
    
    /**
     * Every pickable, draggable shape in this renderer. updateImplants adds one
     * ControlledImplant3D per implant, removeImplant and resetImage take them out, and the mouse
     * listeners walk the list in order on each press and drag.
     */
    Vector<ControlledShape3D> m_ControlledShapes = new Vector<ControlledShape3D>();
    
    
    /**
     * Axis picked on the last press in axis mode, NONE when no handle was hit; drag translations
     * and rotations of the selected shapes are constrained to it.
     */
    ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    /**
     * Control picked on the last press in swing mode; it decides whether a drag rotates the bottom
     * point, rotates the top point or translates the whole shape.
     */
    ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    
    /**
     * Last mouse position; set on each press and again at the end of each drag event, so implant
     * drags work with per-event deltas instead of the total since the press.
     */
    Point m_Anchor = new Point(-1, -1);
    /**
     * Set true while a Shift+Ctrl implant drag is running and back to false when the mouse is
     * released with implants shown.
     */
    boolean m_Controlled = true;

    /**
     * Child of scaleGroup, not pickable; clearAttach empties it before the setup methods add their
     * branches.
     */
    Group
    staticAttachGroup;

    /**
     * Parent of the planes, nerves, implants, regions and overlays; its ALLOW_CHILDREN
     * capabilities are what let the setup methods add these after the scene has been compiled and
     * made live.
     */
    Group
    m_DynamicAttachGroup;

    /**
     * Created only for renderer type 0; on the ray-trace path it stays null.
     */
    public Canvas3D canvas;

    SimpleUniverse universe;

    /**
     * Shares the on-screen view, so getCanvasImage renders snapshots with the same camera.
     */
    OffScreenCanvas3D offScreenCanvas3D;

    Context m_Context;

    StringAttr dataFileAttr;
    ToggleAttr m_XPlaneAttr;
    ToggleAttr m_YPlaneAttr;
    ToggleAttr m_ZPlaneAttr;

    ToggleAttr m_SagittalPlaneAttr;
    ToggleAttr m_AxialPlaneAttr;
    ToggleAttr m_PanoramicPlaneAttr;
    ToggleAttr m_CrossSecPlaneAttr;

    ToggleAttr m_AxialTMJPlaneAttr;
    ToggleAttr m_RightPAPlaneAttr;
    ToggleAttr m_LeftPAPlaneAttr;
    ToggleAttr m_RightCrossPlaneAttr;
    ToggleAttr m_LeftCrossPlaneAttr;

    /**
     * The public toggles are read by the mouse listeners and the overlay methods; doUpdate copies
     * all toggles into their switches.
     */
    ToggleAttr coordSysAttr;
    public ToggleAttr voiBoxAttr;
    public ToggleAttr perspectiveAttr;
    public ToggleAttr measurementAttr;
    public ToggleAttr nerveAttr;
    public ToggleAttr implantAttr;
    public ToggleAttr pseudoAttr;
    public ToggleAttr showOverlaysAttr;
    public ToggleAttr showOverlayListAttr;

    // The only DoubleAttr right now
    DoubleAttr transparencyAttr;
    // The only CoordAttr right now
    CoordAttr viewPtAttr;

    ChoiceAttr displayAxisAttr;

    IntAttr m_ThresholdAttr;
    IntAttr m_Threshold2Attr;
    IntAttr m_MaxGreyAttr;

    PlanarShapeAttr m_XPlaneValueAttr;
    PlanarShapeAttr m_YPlaneValueAttr;
    PlanarShapeAttr m_ZPlaneValueAttr;
    PlanarShapeAttr m_SagittalPlaneValueAttr;
    PlanarShapeAttr m_AxialPlaneValueAttr;
    PanoramicShapeAttr m_PanoramicPlaneValueAttr;
    CrossSecShapeAttr m_CrossSecPlaneValueAttr;

    PlanarShapeAttr m_AxialTMJPlaneValueAttr;
    CrossSecShapeAttr m_RightPAPlaneValueAttr;
    CrossSecShapeAttr m_LeftPAPlaneValueAttr;
    CrossSecShapeAttr m_RightCrossPlaneValueAttr;
    CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

    /**
     * Keyed by model id. Each shape's BranchGroup is named with the id's string under the matching
     * switch, which is how removeNerve, removeImplant and removeRegion find the node to detach.
     */
    Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();
    Hashtable<Integer, ImplantShape> m_Implants = new Hashtable<Integer, ImplantShape>();
    HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

    /**
     * STL objects keyed by the model's STL path rather than the resolved file name, so each path
     * is loaded from disk once per renderer.
     */
    Hashtable<String, STLObjectJ3D> m_StlCache = new Hashtable<String, STLObjectJ3D>();
    
    /**
     * Ordered parent of every overlay BranchGroup and of the volume branch at index 0. Overlay
     * lookups rely on each overlay being laid out as BranchGroup, Switch, TransformGroup, Shape3D
     * with the Overlay as the shape's user data.
     */
    OrderedGroup m_OverlayGroup;
    BranchGroup m_BranchGroupRendering;
    TransformGroup m_TfxGroupRendering;
    TransformGroup m_TfxGroupOverlays;
    
    /**
     * Its colour is switched between white and black by onQuickshot.
     */
    Background m_Background;
    
    /**
     * Largest of the three image sizes from setImageParameters; used as maxZ when z is flipped and
     * to derive the half-cube offset of overlays.
     */
    int m_CubeVoxelSize;
    double m_CubePixelSize;

    TransparencyAttributes ta;
    
    Point m_PreviousMousePoint = null;

    /**
     * While true, doUpdate returns before it touches any switch.
     */
    boolean restorePending;

    BranchGroup m_Scene;

    LinkedList<Point> ctrlPnts;
    /**
     * Camera angles in radians, turning about the world z axis and tilting about y; changeView
     * reads them and the ImageController keeps a copy.
     */
    double m_Rotation;
    double m_Tilt;
    
    /**
     * Zoom factor, held in [0.3, 1.5] by the wheel listener and applied as the scale of the view
     * transform.
     */
    double m_Scale = 1.0D;
    /**
     * Only x is used: the cut value, held in [-2.0, -0.8] by right-drag, which changeView adds to
     * the eye distance from the origin.
     */
    Vector3d m_Trans = new Vector3d(-0.8D, 0.0D, 0.0D);

    /**
     * Moves the unit volume [0, 1] to [-0.5, 0.5] on each axis, so it is centered on the origin
     * the camera looks at (setRawImage centres a volume's own extent). It is static and shared by
     * every instance.
     */
    private static Vector3f m_TextureRenderingOffset = new Vector3f( -0.5f, -0.5f, -0.5f);
    /**
     * Corners of the controllable volume handed to ControlledShape3D; static, shared by every
     * instance and recomputed in place by setRawImage and updateControllableVolume.
     */
    private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
    private static Point3d m_ControlVolMax = new Point3d(1+m_TextureRenderingOffset.x, 1+m_TextureRenderingOffset.y, 1+m_TextureRenderingOffset.z);

    MouseWheelListener m_MouseWL = null;
    MouseAdapter m_MouseListener = null;
    MouseMotionAdapter m_MouseMotionListener = null;
    
    private ImageController m_ImageController;
    
    /**
     * Value 0 takes the on-screen texture path in the constructor and any other value the
     * ray-trace path; the checks for 1 elsewhere switch scaling to the pixel size.
     */
    private int m_RendererType;
    
    private BoundingSphere m_Bounds;
    
    /**
     * initContext runs first because it creates m_Volume, which both the Axis2DRenderer and
     * createSceneGraph read. Only type 0 creates a canvas, a universe and mouse listeners; any
     * other type builds the scene graph alone and leaves canvas and universe null.
     */
    public CubeRenderer(ImageController imageController, int rendererType)
    {
        m_ImageController = imageController;
        m_RendererType = rendererType;
        m_OverlayGroup = new OrderedGroup();
        m_Context = new Context();
        initContext();
        if (m_RendererType == 0) {
            m_Axis2DRenderer = new Axis2DRenderer(m_Context, m_Volume);
            GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
            // Chooses the best Java 3D configuration among those of the current graphics device
            // returned by UITools.
            GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
            canvas = new Canvas3D(config) {};
            Dimension screenSize = canvas.getScreen3D().getSize();
            // Sets a physical screen 1.75 wide and derives the height from the pixel aspect ratio,
            // e.g. 1920 x 1080 gives 1.75 * 1080 / 1920 = 0.984375; createPickRay later divides
            // this width by the canvas width to get the size of one pixel.
            if (screenSize != null && screenSize.width != 0) {
                canvas.getScreen3D().setPhysicalScreenWidth(1.75);
                canvas.getScreen3D().setPhysicalScreenHeight(1.75 * screenSize.height / screenSize.width);
            }
            // Only logs the native version reported by the canvas properties.
            Map props = canvas.queryProperties();
            System.out.println("CubeRenderer:native version:" + props.get("native.version"));
            canvas.setFocusable(true);
            canvas.requestFocus();
            universe = new SimpleUniverse(canvas);
            // SCALE_EXPLICIT makes the view use its own screen scale instead of one computed from
            // the physical screen size set above.
            universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
            // The three listeners are built once here and must exist before they are registered on
            // the canvas below.
            makeMouseListeners();
            canvas.addMouseWheelListener(m_MouseWL);
            canvas.addMouseListener(m_MouseListener);
            canvas.addMouseMotionListener(m_MouseMotionListener);
            // Builds the graph, makes it live in the universe and then adds the dynamic branches.
            setupSceneForTextureRendering();
        }
        else {
            setupSceneForRayTraceRendering();
        }
    }
    
    private void makeMouseListeners()
    {
    	// Zooms: a positive wheel rotation multiplies m_Scale by 1.1, any other by 0.9, and the
    	// result is clamped to [0.3, 1.5], e.g. 1.45 * 1.1 = 1.595 becomes 1.5.
    	m_MouseWL = new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                //check if mouse wheel happened within the canvas bounds
                if (e.getSource() instanceof Canvas3D) {

                    // Converts the event point and the canvas bounds to screen coordinates so both
                    // are compared in one space; an event outside the canvas is dropped before the
                    // scale changes.
                    Canvas3D c = (Canvas3D) e.getSource();
                    Point mp = e.getPoint();
                    
                    //get mouse position in screen coords
                    SwingUtilities.convertPointToScreen(mp, e.getComponent());

                    //get canvas absolute position on screen and dimensions
                    Rectangle rec = canvas.getBounds();
                    Point cp1 = new Point(rec.x, rec.y);
                    SwingUtilities.convertPointToScreen(cp1, canvas.getParent());
                    rec.x = cp1.x; rec.y = cp1.y;
                    
                	if (!rec.contains(mp)) return;
                }
                if (e.getWheelRotation() > 0) {
                    m_Scale *= 1.1;
                } else {
                    m_Scale *= 0.9;
                }
                if (m_Scale < 0.3) {
                    m_Scale = 0.3;
                }
                if (m_Scale > 1.5) {
                    m_Scale = 1.5;
                }
                // The scale is written to the ImageController first so updateViewOperations can
                // restore it, then the view and the controlled shapes are refreshed.
                m_ImageController.setRendScale(m_Scale);
                changeView();
                refreshControlledShapes();
            }
        };

        
        m_MouseListener = new MouseAdapter() {
            // Starts true and is not changed in this listener, so presses test the handles of
            // selected shapes before falling back to bounding boxes.
            boolean isInMoveMode = true;
        	
            public void mousePressed(MouseEvent e) {
            	// Clearing the previous point makes the first drag event after a press record the
            	// point with zero camera motion, instead of jumping by the distance from the last
            	// drag.
            	m_PreviousMousePoint = null;
            	
                m_Anchor.x = e.getX();
                m_Anchor.y = e.getY();

                // Picking happens only while the implant toggle is on; the anchor is still set so
                // camera drags work with implants hidden.
                if (!implantAttr.getValue())
                	return;
                
                //code to select a controlled shape
    		SceneGraphObject node = null;
    		// The ray's origin and direction feed every hit test below; the distances those tests
    		// return are compared to find the nearest shape.
    		PickRay pickRay = createPickRay(canvas, e.getX(), e.getY());
               
    		Point3d eyepos = new Point3d();
    		Vector3d ray = new Vector3d();
    		pickRay.get(eyepos, ray);
    		double[] dist = new double[1];
                
    		double dMinDist = Double.MAX_VALUE;
    		double curDist = 0d;
    		ControlledShape3D closestGroup = null;
                
    		boolean hitControl = false;

    		// Swing mode: a selected shape's control points are tested first, and a hit stores the
    		// picked control with its screen reference and blocks reselection. Every shape's
    		// bounding box is then tested, and the smallest non-negative distance wins.
    		if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    for (int i = 0; i < m_ControlledShapes.size(); i++) {
                        if (isInMoveMode && m_ControlledShapes.get(i).isSelected()) {
                            m_SwingDragPoint = m_ControlledShapes.get(i).isSwingControlPicked(eyepos, ray);
                            if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                m_ControlledShapes.get(i).setControlPointReference(m_SwingDragPoint, e.getX(), e.getY());
                                hitControl = true;
                            }
                        }
                        curDist = m_ControlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if ((curDist >= 0) && (curDist < dMinDist)) {
                            dMinDist=curDist;
                            closestGroup=m_ControlledShapes.get(i);
                        }
                    }
                }
                else {
                    for (int i = 0; i < m_ControlledShapes.size(); i++) {
                        if (!isInMoveMode) {
                            curDist = m_ControlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if ((curDist >= 0) && (curDist < dMinDist)) {
                                dMinDist=curDist;
                                closestGroup=m_ControlledShapes.get(i);
                            }
                        }
                        else {
                            if (m_ControlledShapes.get(i).isSelected()) {                     
                                ControlledShape3D.PickedAxis axis = m_ControlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                // A non-negative axis distance means a handle of the selected
                                // shape was hit; that distance becomes the value a later bounding
                                // box must be nearer than to become closestGroup.
                                if (dist[0] >= 0) {
                                    dMinDist = dist[0];
                                    hitControl = true;
                                }
                                // Stored even when the result is NONE, so a press off the handles
                                // clears the drag axis for the next drag.
                                m_AxisDragDirection = axis;
                            }                        
                            curDist = m_ControlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if ((curDist >= 0)&&(curDist < dMinDist)) {
                                dMinDist=curDist;
                                closestGroup=m_ControlledShapes.get(i);
                            }
                        }
                    }
                }         
                // A bounding-box hit without a handle hit makes that shape the only selected one.
                // A press on a handle, or on empty space while isInMoveMode is true, keeps the
                // current selection.
                if (closestGroup != null && !hitControl) {
                    for (int i = 0; i < m_ControlledShapes.size(); i++) {
                        m_ControlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);
                }
                else if (!isInMoveMode && closestGroup == null)
                    for (int i=0;i<m_ControlledShapes.size();i++)
                        m_ControlledShapes.get(i).setSelected(false);

            }
            
            // Each selected implant recomputes its slices once on release instead of on every drag
            // event; nothing happens while implants are hidden.
            public void mouseReleased(MouseEvent me) {
            	if (!implantAttr.getValue())
            		return;
            	
                for (int i = 0; i < m_ControlledShapes.size(); i++) {
                    if (m_ControlledShapes.get(i).isSelected() && m_ControlledShapes.get(i) instanceof ControlledImplant3D) {
                    	((ControlledImplant3D) m_ControlledShapes.get(i)).updateSlices();
                    }
                }
                m_Controlled = false;
            }

        };
        
        m_MouseMotionListener = new java.awt.event.MouseMotionAdapter()
        {
            // Alt only refreshes the controlled shapes. Shift+Ctrl drags the selected implants
            // when implants are shown; any other drag moves the camera. Every path except Alt then
            // stores the anchor, refreshes the shapes and rebuilds the view.
            public void mouseDragged(MouseEvent e) {
        		if (e.isAltDown()) {
                    refreshControlledShapes();
                    return;
                }
            	
                double dx = 0d;
                double dy = 0d;
            	
                if (e.isShiftDown() && e.isControlDown()) {
                    if (implantAttr.getValue()) {
                        m_Controlled = true;
                        // Deltas come from the anchor, which is updated after each event: dx is
                        // positive when the mouse moves left and dy positive when it moves down,
                        // e.g. from (100, 100) to (90, 104) gives dx = 10 and dy = 4.
                        dx = (short)(m_Anchor.x - e.getX());
                        dy = -1*(m_Anchor.y - e.getY());
                        
                        if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {

                            for (int i = 0; i < m_ControlledShapes.size(); i++) {
                                if (m_ControlledShapes.get(i) != null) {
                                    if (m_ControlledShapes.get(i).isSelected()) {
                                        // In swing mode the control picked on press decides the
                                        // action: BCP or TCP rotate that control point toward the
                                        // mouse position, BOUNDING_BOX translates the shape by the
                                        // delta.
                                        if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP)
                                            m_ControlledShapes.get(i).rotateBottomControlPoint(e.getX(), e.getY());
                                        else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP)
                                            m_ControlledShapes.get(i).rotateTopControlPoint(e.getX(), e.getY());
                                        else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX)
                                            m_ControlledShapes.get(i).translateCP((int) dx, (int) dy);
                                    }
                                }
                            }
                        }
                        else {
                            for (int i = 0; i < m_ControlledShapes.size(); i++) {
                                if (m_ControlledShapes.get(i) != null) {
                                    if (m_ControlledShapes.get(i).isSelected()) {
                                        // In axis mode the left button translates and any other
                                        // button rotates, both along the axis picked on press.
                                        if (SwingUtilities.isLeftMouseButton(e) )
                                            m_ControlledShapes.get(i).translatePixels((int) dx, (int) dy, m_AxisDragDirection);
                                        else
                                            m_ControlledShapes.get(i).rotatePixels((int) dx, (int) dy, m_AxisDragDirection);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Camera deltas use m_PreviousMousePoint, which the press cleared, so the
                    // first drag event after a press only records the point.
                    if (m_PreviousMousePoint!=null) {
                        dx = e.getX() - m_PreviousMousePoint.getX();
                        dy = e.getY() - m_PreviousMousePoint.getY();
                    }
                    m_PreviousMousePoint = e.getPoint();

                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // Left drag orbits: 100 pixels change an angle by one radian, e.g. dx = 50
                        // subtracts 0.5 rad from the rotation. Tilt stops at plus or minus 89
                        // degrees, since at 90 the eye would lie on the z axis that lookAt uses as
                        // up.
                        m_Rotation += -dx / 100D;
                        m_Tilt += -dy / 100D;
                        if (m_Tilt > Math.toRadians(89)) {
                            m_Tilt = Math.toRadians(89);
                        }
                        if (m_Tilt < Math.toRadians(-89)) {
                            m_Tilt = Math.toRadians(-89);
                        }
                    } else if (SwingUtilities.isRightMouseButton(e)) {
                    	// Right drag changes the cut: 200 pixels of downward motion add 1.0, e.g.
                    	// dy = 40 adds 0.2, and the result is clamped to [-2.0, -0.8].
                    	m_Trans.x += (dy/200);
                    	if (m_Trans.x > -0.8) m_Trans.x = -0.8D;
                    	if (m_Trans.x < -2.0) m_Trans.x = -2.0D;
                    }
                    // All three view values go to the ImageController so updateViewOperations can
                    // restore them later.
                    m_ImageController.setRendRotation(m_Rotation);
                    m_ImageController.setRendTilt(m_Tilt);
                    m_ImageController.setRendCut(m_Trans.x);
                }
                m_Anchor.x = e.getX();
                m_Anchor.y = e.getY();
                
                refreshControlledShapes();
                changeView();
            }
        };
    }
    

    /**
     * Lets each controlled shape update itself after the view or a shape has changed, in list
     * order.
     */
    public void refreshControlledShapes() {
        for (int i = 0; i < m_ControlledShapes.size(); i++)
            m_ControlledShapes.get(i).refresh();
    }
    
    /**
     * Builds a world-space ray through pixel (x, y) that matches the current projection, so picks
     * agree with what is drawn on screen.
     */
    private PickRay createPickRay(Canvas3D canvas, int x, int y) {
        boolean isParallelProjection = !perspectiveAttr.getValue();
        
        // eye and mouse positions in image plate coordinates
        Point3d eye_pos = new Point3d();
        Point3d mouse_pos = new Point3d();
        Vector3d direction = null;
        canvas.getCenterEyeInImagePlate(eye_pos);
        canvas.getPixelLocationInImagePlate(x,y,mouse_pos);

        // Parallel: every ray shares the view direction and starts at the pixel's offset from the
        // canvas centre. Pixel size is physical width over pixel width, e.g. 1.75 / 875 = 0.002,
        // so a click 100 pixels right of centre starts 0.2 to the right before the view platform
        // transform carries it into world space.
        if (isParallelProjection) {
            double width = canvas.getScreen3D().getPhysicalScreenWidth();
            double pixelSize = width/ canvas.getSize().getWidth();

            //parallel projection: the ray starts at the mouse position and follows the view direction
            Transform3D viewTransform = new Transform3D();
            universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
            Matrix4d matrix = new Matrix4d();
            viewTransform.get(matrix);
            
            double xpos = x - canvas.getSize().getWidth() / 2;
            double ypos = canvas.getSize().getHeight() / 2 - y;
            eye_pos.x = xpos * pixelSize;
            eye_pos.y = ypos * pixelSize;
            eye_pos.z = 0;
            viewTransform.transform(eye_pos);
            // The negated third column of the view platform transform is the view's -z axis, the
            // direction the camera looks.
            direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
        }
        else {
            //perspective projection: create a pickray from eye pos through current mouse location
            Transform3D motion = new Transform3D();
            // Perspective: eye and pixel positions are mapped from image plate to world space, and
            // the ray runs from the eye through the pixel.
            canvas.getImagePlateToVworld(motion);

            // transform both positions to vworld:
            motion.transform(eye_pos);  
            motion.transform(mouse_pos);
            
            //compute direction by substracting positions
            direction = new Vector3d(mouse_pos);
            direction.sub(eye_pos);
        }
        return new PickRay(eye_pos, direction);
    }


    public void resetAxisRenderer()
    {
        m_Axis2DRenderer.reset();
    }
    
    public Canvas3D getCanvas(Dimension size)
    {
        canvas.setSize(size);
        return canvas;
    }

    private static final int OFF_SCREEN_SCALE = 1;

    /**
     * Renders the current view off screen at the on-screen canvas size times OFF_SCREEN_SCALE; a
     * canvas with zero width or height returns a 1 x 1 RGB image without rendering.
     */
    public BufferedImage getCanvasImage()
    {
        Point loc = canvas.getLocationOnScreen();
        // Places the off-screen canvas at the on-screen canvas's screen location before rendering.
        offScreenCanvas3D.setOffScreenLocation(loc);
        Dimension dim = canvas.getSize();

        dim.width *= OFF_SCREEN_SCALE;
        dim.height *= OFF_SCREEN_SCALE;
        if (dim.width > 0 && dim.height > 0) {
            return offScreenCanvas3D.doRender(dim.width, dim.height);
        }
        else
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    }
    
    /**
     * Asks Java 3D to run doUpdate on its behavior thread; the call returns at once, and the work
     * is done only by the live UpdateBehavior.
     */
    public void update() {
        updateBehavior.postId(POST_AWT_CHANGE);
    }

    /**
     * Creates every attribute and registers it in m_Context. Later code fetches plane values
     * through getAttr by these exact names, such as "Z Values", so renaming one breaks that
     * lookup.
     */
    void initContext()
    {
        m_XPlaneAttr = new ToggleAttr("X", false);
        m_Context.addAttr(m_XPlaneAttr);
        m_YPlaneAttr = new ToggleAttr("Y", false);
        m_Context.addAttr(m_YPlaneAttr);
        m_ZPlaneAttr = new ToggleAttr("Z", false);
        m_Context.addAttr(m_ZPlaneAttr);
        
        m_SagittalPlaneAttr = new ToggleAttr("Sagittal", false);
        m_Context.addAttr(m_SagittalPlaneAttr);
        m_AxialPlaneAttr = new ToggleAttr("Axial", false);
        m_Context.addAttr(m_AxialPlaneAttr);
        m_PanoramicPlaneAttr = new ToggleAttr("Panoramic", false);
        m_Context.addAttr(m_PanoramicPlaneAttr);
        m_CrossSecPlaneAttr = new ToggleAttr("Cross Sec", false);
        m_Context.addAttr(m_CrossSecPlaneAttr);

        m_AxialTMJPlaneAttr = new ToggleAttr("Axial TMJ", false);
        m_Context.addAttr(m_AxialTMJPlaneAttr);
        m_RightPAPlaneAttr = new ToggleAttr("Right PA", false);
        m_Context.addAttr(m_RightPAPlaneAttr);
        m_LeftPAPlaneAttr = new ToggleAttr("Left PA", false);
        m_Context.addAttr(m_LeftPAPlaneAttr);
        m_RightCrossPlaneAttr = new ToggleAttr("Right Cross", false);
        m_Context.addAttr(m_RightCrossPlaneAttr);
        m_LeftCrossPlaneAttr = new ToggleAttr("Left Cross", false);
        m_Context.addAttr(m_LeftCrossPlaneAttr);
        
        // The coordinate system, measurement, nerve and implant toggles start on; every other
        // toggle, including all plane toggles, starts off.
        coordSysAttr = new ToggleAttr("Coord Sys", true);
        m_Context.addAttr(coordSysAttr);
        voiBoxAttr = new ToggleAttr("Volume boundaries", false);
        m_Context.addAttr(voiBoxAttr);
        perspectiveAttr = new ToggleAttr("Perspective", false);
        m_Context.addAttr(perspectiveAttr);
        pseudoAttr = new ToggleAttr("Pseudo", false);
        m_Context.addAttr(pseudoAttr);
        showOverlaysAttr = new ToggleAttr("Show Overlays", false);
        m_Context.addAttr(showOverlaysAttr);
        showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
        m_Context.addAttr(showOverlayListAttr);
        
        measurementAttr = new ToggleAttr("Measurement", true);
        m_Context.addAttr(measurementAttr);
        nerveAttr = new ToggleAttr("Nerve", true);
        m_Context.addAttr(nerveAttr);
        implantAttr = new ToggleAttr("Implant", true);
        m_Context.addAttr(implantAttr);

        transparencyAttr = new DoubleAttr("Transparency", 5.0);
        m_Context.addAttr(transparencyAttr);

        viewPtAttr = new CoordAttr("View Pt", new Point3d());
        m_Context.addAttr(viewPtAttr);

        // Threshold defaults are 1024 and 2048; MaxGreyValue starts at 255 and setRawImage
        // replaces it with the image's maximum value.
        m_ThresholdAttr = new IntAttr("Threshold", 1024);
        m_Context.addAttr(m_ThresholdAttr);
        m_Threshold2Attr = new IntAttr("Threshold2", 2048);
        m_Context.addAttr(m_Threshold2Attr);
        
        m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
        m_Context.addAttr(m_MaxGreyAttr);

        // Each explorer plane gets a colour with alpha 50 and three vectors: the first holds 0.5
        // on the plane's own axis, and the last two are the other two axes, e.g. X uses the z and
        // y axes.
        m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210, 0, 0, 50),
        		new Vec3(0.5D, 0.0D, 1.0D), new Vec3(0.0D, 0.0D, 1.0D), new Vec3(0.0D, 1.0D, 0.0D));
        m_Context.addAttr(m_XPlaneValueAttr);
        m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0, 210, 0, 50), 
        		new Vec3(0.0D, 0.5D, 1.0D), new Vec3(0.0D, 0.0D, 1.0D), new Vec3(1.0D, 0.0D, 0.0D));
        m_Context.addAttr(m_YPlaneValueAttr);
        m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30, 60, 200, 50),
        		new Vec3(0.0D, 0.0D, 0.5D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(1.0D, 0.0D, 0.0D));
        m_Context.addAttr(m_ZPlaneValueAttr);

        // Sagittal repeats the X values and Axial the Z values, colour included; Axial TMJ below
        // repeats them too.
        m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values", new Color(210,    0,    0, 50)
        		, new Vec3(0.5D, 0.0D, 1.0D), new Vec3(0.0D, 0.0D, 1.0D), new Vec3(0.0D, 1.0D, 0.0D));
        m_Context.addAttr(m_SagittalPlaneValueAttr);
        m_AxialPlaneValueAttr = new PlanarShapeAttr("Axial Values", new Color(30, 60, 200, 50),
        		new Vec3(0.0D, 0.0D, 0.5D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(1.0D, 0.0D, 0.0D));
        m_Context.addAttr(m_AxialPlaneValueAttr);
        // Panoramic and cross-section values start with null data and zero in every number.
        m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values", new Color(  0, 210,    0, 50)
         		, null, 0, 0, 0d);
        m_Context.addAttr(m_PanoramicPlaneValueAttr);
        m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values", new Color(210,    0,    0, 50)
       		, null, 0d, 0, 0, 0d);
        m_Context.addAttr(m_CrossSecPlaneValueAttr);

        m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values", new Color(30, 60, 200, 50),
        		new Vec3(0.0D, 0.0D, 0.5D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(1.0D, 0.0D, 0.0D));
        m_Context.addAttr(m_AxialTMJPlaneValueAttr);
        m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values", new Color(	0, 210,    0, 50)
           		, null, 0d, 0, 0, 0d);
        m_Context.addAttr(m_RightPAPlaneValueAttr);
        m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values", new Color(	0, 210,    0, 50)
           		, null, 0d, 0, 0, 0d);
        m_Context.addAttr(m_LeftPAPlaneValueAttr);
        m_RightCrossPlaneValueAttr = new CrossSecShapeAttr("Right Cross Values", new Color(210,    0,    0, 50)
           		, null, 0d, 0, 0, 0d);
        m_Context.addAttr(m_RightCrossPlaneValueAttr);
        m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values", new Color(210,    0,    0, 50)
           		, null, 0d, 0, 0, 0d);
        m_Context.addAttr(m_LeftCrossPlaneValueAttr);

        // Installs defcolors as the context's colour lookup table.
        m_Context.setColorLookupTable(defcolors);
        
        // In the constructor m_Volume is still null, so a new Volume is created; a later call
        // resets the existing volume's data instead.
        if (m_Volume != null) {
            if (m_Volume.hasData()) {
            }
            m_Volume.resetData();
        }
        else
            m_Volume = new Volume(m_Context);
    }
   
    public Axis2DRenderer getAxis2DRenderer()
    {
    	return m_Axis2DRenderer;
    }
    
    public Volume getVolume()
    {
    	return m_Volume;
    }

    public Context getContext()
    {
    	return m_Context;
    }
    
    /**
     * Builds the graph without a canvas or universe; callers take it through getScene. Nerves,
     * implants and regions go into the dynamic group first, then the overlay group holding the
     * volume branch, then the three plane groups.
     */
    void setupSceneForRayTraceRendering() {
    	m_Scene = createSceneGraph();
        clearAttach();
        m_DynamicAttachGroup.addChild(createNerveBranchGP());
        m_DynamicAttachGroup.addChild(createImplantBranchGP());
        m_DynamicAttachGroup.addChild(createRegionBranchGP());

        //create node for all overlay objects
        m_OverlayGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        m_OverlayGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
        m_OverlayGroup.setCapability(Group.ALLOW_CHILDREN_READ);
                        
        //create group for volume data
        Transform3D tfx = new Transform3D();
        // axis permutation y z x
        Matrix3d matrix = new Matrix3d(0,1,0,0,0,1,1,0,0);
        // The volume group gets the inverse of the axis permutation that createSceneGraph puts on
        // scaleGroup for type 1, so content under m_BranchGroupRendering ends with no net
        // permutation while nerves, implants and regions get it: (x, y, z) becomes (y, z, x), e.g.
        // (1, 2, 3) becomes (2, 3, 1).
        matrix.invert();
        tfx.set(matrix);
        m_TfxGroupRendering = new TransformGroup(tfx);
        m_BranchGroupRendering = new BranchGroup();
        m_BranchGroupRendering.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        m_BranchGroupRendering.setCapability(Group.ALLOW_CHILDREN_WRITE);
        m_BranchGroupRendering.setCapability(Group.ALLOW_CHILDREN_READ);
        m_TfxGroupRendering.addChild(m_BranchGroupRendering);
        
        m_OverlayGroup.addChild(m_TfxGroupRendering);
        
       m_DynamicAttachGroup.addChild(m_OverlayGroup);
       
       // Keeps the explorer, panoramic and TMJ plane groups in that render order among themselves.
       OrderedGroup og = new OrderedGroup();
       og.addChild(createExplorerPlaneBranchGP());
       og.addChild(createPanoramicPlaneBranchGP());
       og.addChild(createTMJPlaneBranchGP());
       
        m_DynamicAttachGroup.addChild(og);

        //update control shape
        ControlledShape3D.setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
        showSwingControl();
    }



    /**
     * Compiles the graph and makes it live before the dynamic branches are added; that order works
     * because m_DynamicAttachGroup allows its children to be extended while live.
     */
    void setupSceneForTextureRendering() {
    	m_Scene = createSceneGraph();
        m_Scene.compile();
        // Gives a starting camera; changeView later replaces this same view platform transform.
        universe.getViewingPlatform().setNominalViewingTransform();
        
        // The off-screen canvas joins the same view, so snapshots see the same camera as the
        // screen.
        createOffScreenCanvas(canvas);

        universe.addBranchGraph(m_Scene);
        view = universe.getViewer().getView();
        // Parallel projection is the default, and doUpdate switches to perspective when that
        // toggle is on. Geometry-level transparency sorting lets the semi-transparent planes and
        // overlays blend in depth order.
        view.setProjectionPolicy(View.PARALLEL_PROJECTION);
        view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
        canvas.setDoubleBufferEnable(true);


        clearAttach();
        m_DynamicAttachGroup.addChild(createExplorerPlaneBranchGP());
        m_DynamicAttachGroup.addChild(createPanoramicPlaneBranchGP());
        m_DynamicAttachGroup.addChild(createTMJPlaneBranchGP());
        m_DynamicAttachGroup.addChild(createNerveBranchGP());
        m_DynamicAttachGroup.addChild(createImplantBranchGP());
        m_DynamicAttachGroup.addChild(createRegionBranchGP());

        //create node for all overlay objects
        m_OverlayGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        m_OverlayGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
        m_OverlayGroup.setCapability(Group.ALLOW_CHILDREN_READ);
        
        // Overlays get their own TransformGroup; setRawImage sets its scale to 1 / (frames *
        // pixelSize), dividing overlay coordinates by that product.
        BranchGroup bgOverlay = new BranchGroup();
        Transform3D tfx = new Transform3D();
        tfx.setScale(1);
        m_TfxGroupOverlays = new TransformGroup(tfx);
        m_TfxGroupOverlays.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_TfxGroupOverlays.addChild(m_OverlayGroup);
        bgOverlay.addChild(m_TfxGroupOverlays);
        m_DynamicAttachGroup.addChild(bgOverlay);
        
        //create group for volume data
        m_BranchGroupRendering = new BranchGroup();
        Transform3D tfxVol = new Transform3D();
        tfxVol.setScale(1);
        m_TfxGroupRendering = new TransformGroup(tfxVol);
        m_TfxGroupRendering.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_TfxGroupRendering.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        m_TfxGroupRendering.setCapability(Group.ALLOW_CHILDREN_WRITE);
        m_TfxGroupRendering.setCapability(Group.ALLOW_CHILDREN_READ);
        m_BranchGroupRendering.addChild(m_TfxGroupRendering);
        m_OverlayGroup.addChild(m_BranchGroupRendering);
        
        
        // Axis2DRenderer draws its slices under the scaled volume group.
        m_Axis2DRenderer.attach(m_TfxGroupRendering);
    
        //update control shape
        ControlledShape3D.setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
        showSwingControl();
    }
  
    public BranchGroup getScene()
    {
    	return m_Scene;
    }
    
    /**
     * Returns the volume's branch m_BranchGroupRendering, not m_OverlayGroup.
     */
    public BranchGroup getOverlayGroup()
    {
    	return m_BranchGroupRendering;
    }


    /**
     * Makes an off-screen canvas whose pixel size and physical size match the on-screen screen
     * times OFF_SCREEN_SCALE, and adds it to the same view.
     */
    private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D) {
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
         template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
        GraphicsConfiguration gc =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
        offScreenCanvas3D = new OffScreenCanvas3D(gc, true);
        Screen3D sOn = onScreenCanvas3D.getScreen3D();
        Screen3D sOff = offScreenCanvas3D.getScreen3D();
        Dimension dim = sOn.getSize();
        dim.width *= OFF_SCREEN_SCALE;
        dim.height *= OFF_SCREEN_SCALE;
        sOff.setSize(dim);
        sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * OFF_SCREEN_SCALE);
        sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * OFF_SCREEN_SCALE);
        universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);
        
        return offScreenCanvas3D;
    }

    /**
     * Selects one of eight preset views from the low three bits: bit 1 picks a base of -90 or +90
     * degrees, bit 0 moves it to a magnitude of 60 when set or 120 when clear, and bit 2 tilts +30
     * when set or -30 when clear. E.g. viewKey 0 gives 120 and -30, viewKey 7 gives -60 and +30;
     * higher bits are ignored.
     */
    public void changeView(int viewKey) {
       double r = 0D;
       double t = 0D;
       if ((viewKey & 2) != 0) {
           r += -90D;
           if ((viewKey & 1) != 0) {
               r += 30D;
           } else {
               r += -30D;
           }
       } else {
           r += 90D;
           if ((viewKey & 1) != 0) {
               r += -30D;
           } else {
               r += 30D;
           }
       }
       if ((viewKey & 4) != 0) {
           t += 30D;
       } else {
           t += -30D;
       }
       // Degrees become radians and go to the ImageController before changeView applies them.
       m_Rotation = r * 3.1415926535897931D / 180D;
       m_Tilt = t * 3.1415926535897931D / 180D;
       m_ImageController.setRendRotation(m_Rotation);
       m_ImageController.setRendTilt(m_Tilt);
       changeView();
    }
    
    /**
     * Restores rotation, tilt, cut, scale and translation from the ImageController; a stored cut
     * below -2.0 falls back to the default -0.8, while any other value is taken as it is.
     */
    public void updateViewOperations() {
        m_Rotation = m_ImageController.getRendRotation();
        m_Tilt = m_ImageController.getRendTilt();
        
        double cut = m_ImageController.getRendCut();
        if (cut < -2.0D) {
            cut = -0.8D;
        }
        m_Trans.x = cut;
        
        m_Scale = m_ImageController.getRendScale();
        
        Vector3d translation = m_ImageController.getRendTranslation();
        // The mouse translation behavior and the controllable volume both take the stored
        // translation before the view is rebuilt.
        m_MouseTranslate.setTranslation(translation);
        updateControllableVolume(translation);
        changeView();
    }
    
    /**
     * Stores the translation and shifts the controllable volume to match; it does not set the
     * transform of objectGroup.
     */
    public void setTranslation(Vector3d translation) {
        m_ImageController.setRendTranslation(translation);
        updateControllableVolume(translation);
    }
    
    /**
     * Starts from the unit box at m_TextureRenderingOffset, shifts it by half the translation and
     * doubles it. With offset (-0.5, -0.5, -0.5) and translation (0.2, 0, 0), x runs from (-0.5 +
     * 0.1) * 2 = -0.8 to (0.5 + 0.1) * 2 = 1.2.
     */
    private void updateControllableVolume(Vector3d translation) {
    	double ctrlVolScale = 2.0;
    	m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
        m_ControlVolMax.set(1+m_TextureRenderingOffset.x, 1+m_TextureRenderingOffset.y, 1+m_TextureRenderingOffset.z);
        m_ControlVolMin.x += translation.x/2.0; m_ControlVolMin.y += translation.y/2.0; m_ControlVolMin.z += translation.z/2.0;
        m_ControlVolMax.x += translation.x/2.0; m_ControlVolMax.y += translation.y/2.0; m_ControlVolMax.z += translation.z/2.0;
        m_ControlVolMin.scale(ctrlVolScale); m_ControlVolMax.scale(ctrlVolScale);
        ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);
    }
    
    /**
     * White background while quickshot is on, black otherwise.
     */
    public void onQuickshot(boolean on) {
    	if (on)
    		m_Background.setColor(new Color3f(Color.WHITE));
    	else
    		m_Background.setColor(new Color3f(Color.BLACK));
    }
    
    /**
     * Rebuilds the camera: the eye starts on the x axis at 2 + cut + (100 * scale - 90) * 0.005,
     * is tilted about y, turned about z and looks at the origin with z up. At scale 1 and cut -0.8
     * the distance is 2 - 0.8 + 0.05 = 1.25.
     */
    public void changeView() {
        double transx = m_Trans.x;
        double help = (100*m_Scale-30-60)*0.005;
        transx += help;
        // The sum is floored at -1.99 so the eye stays at least 0.01 from the origin, e.g. cut
        // -2.0 at scale 0.3 gives -2.3, raised to -1.99.
        if (transx <= -1.99D) {
            transx = -1.99D;
        }
        Point3d eyePoint = new Point3d(2D + transx, 0D, 0D);

        Transform3D tm = new Transform3D();
        tm.rotY(m_Tilt);
        tm.transform(eyePoint, eyePoint);

        Transform3D rm = new Transform3D();
        rm.rotZ(m_Rotation);
        rm.transform(eyePoint, eyePoint);



        Transform3D viewTransform = new Transform3D();
        viewTransform.lookAt(eyePoint, new Point3d(0D, 0D, 0D), new Vector3d(0D, 0D, 1D));

        // lookAt yields a world-to-eye transform; its inverse is the eye-to-world transform the
        // view platform needs, and setScale then applies the zoom.
        viewTransform.invert();
        viewTransform.setScale(m_Scale);

        Matrix3f viewMatrix = new Matrix3f();
        Vector3f newDirection = new Vector3f();
        viewTransform.get(viewMatrix);
        // The negated z column of the rotation is the viewing direction, so the directional light
        // shines from the camera toward the scene.
        viewMatrix.getColumn(2, newDirection);
        newDirection.negate();
        m_DirectionalLight.setDirection(newDirection);

        universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
        // Axis2DRenderer receives the same eye point the camera was placed at.
        m_Axis2DRenderer.eyePtChanged(eyePoint);
    }

    /**
     * Derives factors for the texture path. m_CubeVoxelSize is the largest size; m_TexFactor is 2
     * only for quality 2 with a width above 256, which also sets m_RendererFactor to 1; m_SpaceVal
     * ends as 1 / (floor(width / rendererFactor) / m_TexFactor). E.g. width 512, factor 2, quality
     * 2 gives 1 / (256 / 2) = 1/128.
     */
    public void setImageParameters(int xSize,
                                   int ySize,
                                   int zSize, int rendererFactor,
                                   int textureQuality, double pixelSize)
    {
        m_CubeVoxelSize = Math.max(xSize, Math.max(ySize, zSize));
        m_CubePixelSize = pixelSize;
        m_RendererFactor = rendererFactor;
        switch (textureQuality) {

            case 2:
            if (xSize > 256) {
                m_TexFactor = 2;
                m_RendererFactor = 1;
            }
            else
                m_TexFactor = 1;
            break;

            default:
            m_TexFactor = 1;
		}
        // These divisions are integer divisions before the conversion to double, e.g. 513 / 2
        // gives 256, and they use the rendererFactor parameter rather than m_RendererFactor.
        double xDim = xSize / rendererFactor;
        double yDim = ySize / rendererFactor;
        double zDim = zSize / rendererFactor;
        m_SpaceVal = xDim;
        if (yDim > m_SpaceVal)
        {
        	m_SpaceVal = yDim;
        }
        if (zDim > m_SpaceVal)
        {
        	m_SpaceVal = zDim;
        }
        m_SpaceVal = 1 / (Math.floor(xDim) / m_TexFactor);
        // Number of frames after integer division by the renderer factor.
        m_MaxZ = (int)Math.floor(zDim);
    }
    int m_MaxZ;

    RawImage m_RawImage;
    /**
     * The renderer and texture factors divide m_SpaceVal to give java3DScaling in the update
     * methods.
     */
    volatile int m_RendererFactor;
    volatile int m_TexFactor;
    /**
     * Java 3D units per reduced voxel along x, as derived in setImageParameters.
     */
    double m_SpaceVal;



    /**
     * Loads a new image on the texture path: clears the Axis2DRenderer's loaded-axis flags and
     * texture arrays so they rebuild, gives the 16-bit data to the Volume, rescales the volume and
     * overlay groups, recentres the volume and resets the controllable volume. It dereferences
     * m_Axis2DRenderer and m_TfxGroupOverlays, which only the type 0 setup creates.
     */
    public void setRawImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize) {
        // m_First is lowered to 1 when it is larger; a value of 1 or less is kept.
        if (rawImage != null && m_Axis2DRenderer.m_First > 1)
            m_Axis2DRenderer.m_First = 1;
    	 
        System.out.println("CubeRenderer:setRawImage:resetting renderer planes");
        m_Axis2DRenderer.m_XAxisLoaded = false;
        m_Axis2DRenderer.m_YAxisLoaded = false;
        m_Axis2DRenderer.m_ZAxisLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.m_XTexLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.m_YTexLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.m_ZTexLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.xTextures = null;
        m_Axis2DRenderer.m_TextureVolume.yTextures = null;
        m_Axis2DRenderer.m_TextureVolume.zTextures = null;


        
        // MaxGreyValue follows the maximum value of the new image.
        m_MaxGreyAttr.set(rawImage.getMaxValue());

        m_Context.initialize();
        // The Volume takes height before width, then the frame count.
        m_Volume.setRawData(rawImage.getData16(), rawImage.getHeight(), rawImage.getWidth(), rawImage.getNumFrames(),
        		rendererFactor, textureQuality);
        m_RawImage = rawImage;
        m_RendererFactor = rendererFactor;
        // Tells Axis2DRenderer to reload its textures on its next update.
        m_Axis2DRenderer.reloadNeeded = true;

        Transform3D tfxRendering = new Transform3D();
        tfxRendering.setScale(rawImage.getNumFrames() * pixelSize);
        m_TfxGroupRendering.setTransform(tfxRendering);
        
        Transform3D tfxOverlay = new Transform3D();
        tfxOverlay.setScale(1.0/(rawImage.getNumFrames() * pixelSize));
        m_TfxGroupOverlays.setTransform(tfxOverlay);

        // The volume stands where updateAnnotations draws on it (AxisRenderer.fitVolume), a voxel
        // 1 / width on every axis, z counted down from the largest size: its middle goes to the origin.
        if (m_RendererType == 0) {
            int w = rawImage.getWidth(), f = rawImage.getNumFrames();
            int maxSize = Math.max(w, Math.max(rawImage.getHeight(), f));
            // Worked example: width 400, height 400 and 300 frames give maxSize 400 and offset
            // (-0.5, -0.5, -(800 - 300) / 800 = -0.625); z then spans (400 - 300) / 400 = 0.25 to
            // 1.0, whose middle 0.625 moves to 0.
            m_TextureRenderingOffset.set(-0.5f, -0.5f * rawImage.getHeight() / w, -(2f * maxSize - f) / (2f * w));
            Transform3D centerXform = new Transform3D();
            centerXform.setTranslation(m_TextureRenderingOffset);
            centerGroup.setTransform(centerXform);
        }

        //setup controllable volume
        double ctrlVolScale = 2.0;
        // The controllable box is the offset unit box doubled: for the example above, min (-1, -1,
        // -1.25) and max (1, 1, 0.75).
        m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
        m_ControlVolMax.set(1+m_TextureRenderingOffset.x, 1+m_TextureRenderingOffset.y, 1+m_TextureRenderingOffset.z);
        m_ControlVolMin.scale(ctrlVolScale); m_ControlVolMax.scale(ctrlVolScale);
        ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);


        // Posts a doUpdate, then pushes the explorer plane values into their shapes.
        update();
        
        updateExplorerPlanes();
    }
    
    /**
     * Clears every per-image object (measurements, implants, nerves, regions, overlays and
     * controlled shapes), resets zoom on the texture path and the cut, then resets context and
     * volume data. Rotation and tilt are kept, and the centre transform reuses whatever offset the
     * last setRawImage left in m_TextureRenderingOffset.
     */
    public void resetImage()
    {
        System.out.println("CubeRenderer:resetImage");
        // A null key removes every measurement branch.
        clearMeasurementAnnos(null);
        m_ImplantSwitch.removeAllChildren();
        // The id tables are replaced along with the switch contents, so the next update call
        // recreates every id.
        m_Implants = new Hashtable<Integer, ImplantShape>();
        m_NerveSwitch.removeAllChildren();
        m_Nerves = new Hashtable<Integer, NerveShape>();
        if(m_RegionSwitch!=null)m_RegionSwitch.removeAllChildren();
        m_Regions = new HashMap<Integer, RegionShape>();
        removeOverlays();
        m_ControlledShapes.clear();
        if (m_RendererType == 0) {
            Transform3D centerXform = new Transform3D();
            centerXform.setTranslation(m_TextureRenderingOffset);
            centerGroup.setTransform(centerXform);
            m_Scale = 1.0;
            m_ImageController.setRendScale(m_Scale);
        }
            
        // Back to the default cut -0.8, also recorded in the ImageController.
        m_Trans = new Vector3d(-0.8D, 0.0D, 0.0D);
        m_ImageController.setRendCut(m_Trans.x);
        
        m_Context.initialize();
        m_Volume.resetData();
        if (m_RendererType == 0) {
            m_Axis2DRenderer.m_TextureVolume.reset();
            m_Axis2DRenderer.reload();
        }
        
        update();
    }
    
    /**
     * Matches are collected first and removed afterwards. The volume group is kept because it is a
     * direct child of m_OverlayGroup: m_TfxGroupRendering on the ray-trace path and
     * m_BranchGroupRendering on the texture path.
     */
    public void removeOverlays()
    {
        Enumeration e = m_OverlayGroup.getAllChildren();
         Vector objectsToDelete = new Vector();
         while (e.hasMoreElements()) {
             Object o = e.nextElement();
             // Do not remove the m_TfxGroupRendering explicitely => removes renderer
             if (!(o.equals(m_TfxGroupRendering) || o.equals(m_BranchGroupRendering)))
                 objectsToDelete.add(o);
         }
         for (int i=0; i<objectsToDelete.size();i++) {
             m_OverlayGroup.removeChild((Node) objectsToDelete.get(i));
         }
    }

    /**
     * Pushes the current plane values, looked up by the names set in initContext, into the three
     * explorer shapes.
     */
    public void updateExplorerPlanes() {
        m_ZPlane.setValues( (PlanarShapeAttr) (m_Context.getAttr("Z Values")));
        m_XPlane.setValues( (PlanarShapeAttr) (m_Context.getAttr("X Values")));
        m_YPlane.setValues( (PlanarShapeAttr) (m_Context.getAttr("Y Values")));
    }
    
    /**
     * With panoramicUpdate true the panoramic shape is rebuilt from m_PanoramicPlaneValueAttr and
     * swapped in; otherwise its values are updated in place like the sagittal, axial and
     * cross-section planes.
     */
    public void updatePanoramicPlanes(boolean panoramicUpdate) {
        m_SagittalPlane.setValues( (PlanarShapeAttr) (m_Context.getAttr("Sagittal Values")));
        m_AxialPlane.setValues( (PlanarShapeAttr) (m_Context.getAttr("Axial Values")));
        m_CrossSecPlane.setValues( (CrossSecShapeAttr) (m_Context.getAttr("Cross Sec Values")));
        if (panoramicUpdate) {
            // The old branch can leave the live switch because it allows detach, and the new one
            // goes back to index 1, its old slot, so mask bit 1 in doUpdate still shows or hides
            // it.
            m_PanoramicPlaneSwitch.removeChild(m_PanoramicBranch);
            m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
            m_PanoramicBranch = new BranchGroup();
            m_PanoramicBranch.setCapability(BranchGroup.ALLOW_DETACH);
            m_PanoramicBranch.addChild(m_PanoramicPlane.getShape());
            m_PanoramicBranch.compile();
            m_PanoramicPlaneSwitch.insertChild(m_PanoramicBranch,1);
        } else {
            m_PanoramicPlane.setValues( (PanoramicShapeAttr) (m_Context.getAttr("Panoramic Values")));
        }
    }
    
    /**
     * Pushes the five TMJ plane values, looked up by name, into their shapes.
     */
    public void updateTMJPlanes() {
        m_AxialTMJPlane.setValues( (PlanarShapeAttr) (m_Context.getAttr("Axial TMJ Values")));
        m_RightPAPlane.setValues( (CrossSecShapeAttr) (m_Context.getAttr("Right PA Values")));
        m_LeftPAPlane.setValues( (CrossSecShapeAttr) (m_Context.getAttr("Left PA Values")));
        m_RightCrossPlane.setValues( (CrossSecShapeAttr) (m_Context.getAttr("Right Cross Values")));
        m_LeftCrossPlane.setValues( (CrossSecShapeAttr) (m_Context.getAttr("Left Cross Values")));
    }

    /**
     * Syncs nerve shapes with the spline models by id. When the map has fewer entries, ids missing
     * from it are dropped; changed nerves are rebuilt, and new ones are built only once they have
     * two or more control points. The diameter is given in pixels, e.g. 2.0 / 0.2 = 10.
     */
    public void updateNerves(Hashtable<Integer, SplineModel> nerves, int dataDim, double pixelSize) {
        // On the texture path model coordinates are scaled by m_SpaceVal / m_RendererFactor /
        // m_TexFactor, e.g. 1/400 for width 400 with both factors 1; type 1 uses the pixel size
        // instead.
        double java3DScaling = m_SpaceVal/ m_RendererFactor/m_TexFactor;
        // maxZ is the largest image size, the same value updateAnnotations flips z against.
        int maxZ = m_CubeVoxelSize;
        if (m_RendererType == 1) {
            java3DScaling = pixelSize;
        }
        
        int index = 0;
        
        //case 1: nerves were deleted from spline model
        if (nerves.size() < m_Nerves.size()) {
            Enumeration e = m_Nerves.keys();
            while (e.hasMoreElements()) {
                Integer nerveId = (Integer)e.nextElement();
                if (!nerves.containsKey(nerveId)) {
                   removeNerve(nerveId);
                }
            }
        }
        
        boolean create = false;
        
        Enumeration e = nerves.keys();
        while (e.hasMoreElements()) {
            Integer nerveId = (Integer)e.nextElement();
            SplineModel newNerve = nerves.get(nerveId);
            create = false;
            // A stored nerve is rebuilt only when changed reports different control points,
            // diameter or colour; otherwise its shape is left as it is.
            if (m_Nerves.containsKey(nerveId)) {
                NerveShape storedNerve = m_Nerves.get(nerveId);
                if (storedNerve.changed(newNerve.getCtrlPoints(), 
                                        (float)(newNerve.getDiameter()/pixelSize),
                                        newNerve.getColor()) ) {
                    removeNerve(nerveId);
                    create = true;
                }
            }
            else {
                // A new nerve with fewer than two control points gets no shape yet, so a later
                // call creates it once a second point exists.
                if (newNerve.getCtrlPointCnt() > 1)
                    create = true;
            }
            
            if (create) {          
                LinkedList<RxPoint3d> ctrlPnts = newNerve.getCtrlPoints();
                NerveShape nerveShape = new NerveShape(ctrlPnts, pixelSize,
                                          (float)(newNerve.getDiameter()/pixelSize), newNerve.getColor(), java3DScaling, maxZ);
                // Named with the id so removeNerve can find it, detachable so it can leave the
                // live switch, and compiled before it is attached.
                BranchGroup bg = new BranchGroup();
                bg.setName(nerveId.toString());
                bg.setCapability(BranchGroup.ALLOW_DETACH);
                bg.addChild(nerveShape.getShape());
                bg.compile();
                m_NerveSwitch.addChild(bg);
                m_Nerves.put(nerveId, nerveShape);
            }
            
            index++;
        }
    }

    /**
     * Drops the id from the table and detaches the first child BranchGroup named with the id's
     * string; an id without a branch only leaves the table.
     */
    private void removeNerve(Integer nerveId) {
        //remove loaded nerve if available
        m_Nerves.remove(nerveId);
        String ids = nerveId.toString();
        int cnt = m_NerveSwitch.numChildren();
        for (int i = 0; i < cnt; i++) {
            Object o = m_NerveSwitch.getChild(i);
            BranchGroup nbg = (BranchGroup)o;
            if (nbg.getName().equals(ids)) {
                m_NerveSwitch.removeChild(nbg);
                break;
            }
        }
    }

    /**
     * Syncs implant shapes with the models by id, as updateNerves does, and gives each implant a
     * ControlledImplant3D for picking and dragging. An existing implant is rebuilt only while
     * ControlledShape3D reports the adjustment done and changed reports new control points,
     * diameter, colour or STL source.
     */
    public void updateImplants(PlanController controller, 
                               Hashtable<Integer, ImplantModel> implants, 
                               int dataDim, double pixelSize) {
        double java3DScaling = m_SpaceVal/ m_RendererFactor/m_TexFactor;
        int maxZ = m_CubeVoxelSize;
        boolean m_IsRayTrace = false;
        
        if (m_RendererType == 1) {
            java3DScaling = pixelSize;
            m_IsRayTrace = true;
        }
        
        int index = 0;
        ImplantModel newImplant;
        
        //case 1: Implants were deleted from implant model
        if(implants.size() < m_Implants.size()) {
            Enumeration e = m_Implants.keys();
            while (e.hasMoreElements()) {
                Integer implantId = (Integer)e.nextElement();
                if (!implants.containsKey(implantId))
                   removeImplant(implantId);
            }
        }
        
        Enumeration e = implants.keys();
        while (e.hasMoreElements()) {
            Integer implantId = (Integer)e.nextElement();
            newImplant = implants.get(implantId);
            String stlSource = newImplant.getSTLPath();
            
            if (m_Implants.containsKey(implantId)) {
                ImplantShape storedImplant = m_Implants.get(implantId);
                // The display diameter is converted to pixels and passed twice to changed and to
                // the ImplantShape constructor.
                if (ControlledShape3D.getAdjustmentDone() && storedImplant.changed(newImplant.getCtrlPoints(), 
                										 (float)(newImplant.getDisplayDiameter_mm()/pixelSize),
                                                                                 (float)(newImplant.getDisplayDiameter_mm()/pixelSize),
                                                                                 newImplant.getColor(), stlSource) ) {
                    // The controlled shape is removed here rather than through removeImplant, so
                    // its selection state can be handed to the new one.
                    removeImplant(implantId, false);
                    
                    ControlledShape3D ctrlShapeToDelete = null;
                    for (int i=0;i<m_ControlledShapes.size();i++) {
                    	if (m_ControlledShapes.get(i) instanceof ControlledImplant3D) {
                    		ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);
                    		if (ci.getImplantID() == implantId.intValue())
                    			ctrlShapeToDelete = m_ControlledShapes.get(i);
                    	}
                    }
                    boolean wasSelected = false;
                    if (ctrlShapeToDelete != null) {
                         wasSelected = ctrlShapeToDelete.isSelected();
                        m_ControlledShapes.remove(ctrlShapeToDelete);
                    }
                    
                    LinkedList<RxPoint3d> ctrlPnts = newImplant.getCtrlPoints();
                    ImplantShape implantShape = new ImplantShape(ctrlPnts, 
                                              pixelSize,
                                              (float)(newImplant.getDisplayDiameter_mm()/pixelSize), (float)(newImplant.getDisplayDiameter_mm()/pixelSize), 
                                              newImplant.getColor(), java3DScaling, maxZ, 
                                              getStlShape(newImplant, stlSource, newImplant.getColor()), stlSource, newImplant.isSurfaceScan());
                    
                    BranchGroup bg = new BranchGroup();
                    bg.setName(implantId.toString());
                    bg.setCapability(BranchGroup.ALLOW_DETACH); 
                    bg.addChild(implantShape);
                    
                    // Type 1 uses the shared universe and off-screen canvas from RenderInit; any
                    // other type uses this renderer's universe, view and first canvas.
                    SimpleUniverse u = null;
                    View v = null;
                    Canvas3D c = null;
                    if (m_RendererType == 1) {
                    	u = RenderInit.u;
                    	v = u.getViewer().getView();
                    	c = RenderInit.offScreenCanvas3D;
                    }
                    else {
                    	u = universe;
                    	v = view;
                    	c = view.getCanvas3D(0);
                    }
                    
                    
                    ControlledShape3D controlledImplant = new ControlledImplant3D(controller, 
                            newImplant, implantShape, 
                            v, c, 
                            u.getViewingPlatform().getViewPlatformTransform(), 
                            m_ControlInWorldTfxGrp, 
                            implantShape.getImplantShape3D(), implantShape.getLineShape3D(), 
                            implantShape.getGeometryTfx(),
                            java3DScaling, maxZ, centerGroup, m_IsRayTrace, 
                            "Implant_" + implantId.toString());
                    // The controlled shape starts from the implant's transform and sits in the
                    // same detachable, id-named branch as the implant shape.
                    controlledImplant.setTransform(implantShape.getImplantTfx());
                    bg.addChild(controlledImplant);

                    bg.compile();
                    m_ImplantSwitch.addChild(bg);
                    m_Implants.put(implantId, implantShape);
                    m_ControlledShapes.add(controlledImplant);
                    controlledImplant.showCoordSys(true);
                    
                    //Keep selection
                    controlledImplant.setSelected(wasSelected);
                }
            }
            else {
                LinkedList<RxPoint3d> ctrlPnts = newImplant.getCtrlPoints();
                ImplantShape implantShape = new ImplantShape(ctrlPnts,
                                              pixelSize,
                                              (float)(newImplant.getDisplayDiameter_mm()/pixelSize), (float)(newImplant.getDisplayDiameter_mm()/pixelSize), 
                                              newImplant.getColor(), java3DScaling, maxZ, 
                                              getStlShape(newImplant, stlSource, newImplant.getColor()), stlSource, newImplant.isSurfaceScan());
               
                BranchGroup bg = new BranchGroup();
                bg.setName(implantId.toString());
                bg.setCapability(BranchGroup.ALLOW_DETACH); 
                SimpleUniverse u = null;
                View v = null;
                Canvas3D c = null;
                if (m_RendererType == 1) {
                	u = RenderInit.u;
                	v = u.getViewer().getView();
                	c = RenderInit.offScreenCanvas3D;
                }
                else {
                	u = universe;
                	v = view;
                	c = view.getCanvas3D(0);
                }
                
                ControlledShape3D controlledImplant = new ControlledImplant3D(controller,
                        newImplant, implantShape, 
                        v, c, 
                         u.getViewingPlatform().getViewPlatformTransform(), 
                        m_ControlInWorldTfxGrp, 
                        implantShape.getImplantShape3D(), implantShape.getLineShape3D(), 
                        implantShape.getGeometryTfx(),
                         java3DScaling, maxZ, centerGroup, m_IsRayTrace, 
                        "Implant_" + implantId.toString());
              
                // Surface scans start unselected and are frozen according to the local lock setting
                if (newImplant.isSurfaceScan()) {
                	controlledImplant.setSelected(false);
                    CLocalSettings m_CLocalSettings = m_ImageController.getModule().m_CLocalSettings;
                    // Local integer setting 505 with default 0; only the value 1 freezes the scan.
                    int locked = CLocalSettings.getIntVal(505, 0);
                    System.out.println("FREEZE SURFACE SCAN:" + locked);
                    newImplant.freezeSurfaceScan(locked == 1 ? true : false);
                }
                bg.addChild(controlledImplant);

                bg.compile();
                m_ImplantSwitch.addChild(bg);
                m_Implants.put(implantId, implantShape);
                m_ControlledShapes.add(controlledImplant);
                controlledImplant.setTransform(implantShape.getImplantTfx());

                controlledImplant.showCoordSys(true);
            }

            index++;
        }
    }

    /**
     * Selects the controlled implant whose id matches and deselects every other one without
     * notifying the controller; a null model gives id -1 and deselects all. Then shows the widget
     * for the current control mode.
     */
    public void setImplantSelected(ImplantModel implantModel) {
    	int id = -1;
    	if (implantModel != null)
    		id = implantModel.getId();
    	boolean updateController = false;
    	for (int i=0;i<m_ControlledShapes.size();i++) {
    		if (m_ControlledShapes.get(i) instanceof ControlledImplant3D) {
    			ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);
    			if (ci.getImplantID() == id)
    				ci.setSelected(true, updateController);
    			else
    				ci.setSelected(false, updateController);
    		}
    	}
    	if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
    		showSwingControl();
    	}
    	else {
    		showAxisControl();
    	}
    }
    
    /**
     * Syncs region shapes by id. When the map is smaller, ids missing from it are removed; a
     * region whose changed reports true is rebuilt, a colour-only change recolours the stored
     * shape in place, and a new or rebuilt region gets a shape only if its blob is not null.
     */
    public void updateRegions(HashMap<Integer, RegionModel> regions,
                                 double pixelSize, 
                                 int sizeX, 
                                 int sizeY, 
                                 int sizeZ,
                                 RotationMatrix rotation) {
        RegionShape regionShape;
        RegionModel regionModel;
        short[][]blob;
        float scale;
        //case 1: regions were deleted
        Set<Integer> set = m_Regions.keySet();
        if(regions.size() < m_Regions.size()) {
            // iterate over a copy, removeRegion modifies m_Regions
            Iterator<Integer> i = new ArrayList<Integer>(set).iterator();
            while (i.hasNext()) {
                Integer regionId = i.next();
                if (!regions.containsKey(regionId)) {
                   removeRegion(regionId);
                }
            }
        }
        
        set = regions.keySet();
        Iterator<Integer> i = set.iterator();
        boolean create = false;

        while (i.hasNext()) {
            Integer regionId = i.next();
            regionModel = regions.get(regionId);
           create = false;
            
            if (m_Regions.containsKey(regionId)) {
                RegionShape storedRegion = m_Regions.get(regionId);
                if (storedRegion.changed(regionModel)) {
                    removeRegion(regionId);
                    create = true;
                }
                else if (storedRegion.colorChanged(regionModel.getColor())) {
                    storedRegion.changeColor(regionModel.getColor());
                }
            }
            else {
                    create = true;
            }
            
            if (create) {
                blob = regionModel.getRendRegionBlob();
                if(blob != null)
                {
                    BranchGroup bg = new BranchGroup();
                    bg.setName(regionId.toString());
                    bg.setCapability(BranchGroup.ALLOW_DETACH); 
                    
                    // The texture path scales the blob by 1 / (pixelSize * sizeX), e.g. 1 / (0.2 *
                    // 400) = 0.0125; type 1 keeps 1.0.
                    scale = m_RendererType == 1 ? 1.0f : (float)(1.0/(pixelSize*sizeX));
                    
                    regionShape = new RegionShape(m_RendererType, (float)pixelSize, regionModel);
                    regionShape.createShape(blob, scale, rotation);
                    m_Regions.put(regionId, regionShape);
                    
                    Transform3D transform = new Transform3D();
                    Vec3 corner = regionModel.getCorner();
                    
                    // The region's corner becomes the translation with z flipped against sizeZ:
                    // type 1 in pixel-size units, otherwise as a fraction of each size, e.g.
                    // corner z 50 of 300 gives (300 - 50) / 300 = 0.833.
                    if (m_RendererType == 1) {
                    transform.set(regionModel.getRendRotationMatrix());                        
                    transform.setTranslation(new Vector3f((float)(corner.x*pixelSize),
                                            (float)(corner.y*pixelSize),
                                            (float)((sizeZ-corner.z)*pixelSize)));
                    }
                    else {     
                    transform.set(regionModel.getRendRotationMatrix());
                    transform.setTranslation(new Vector3f((float)(corner.x/sizeX),
                                                    (float)(corner.y/sizeY),
                                                    (float)((sizeZ-corner.z)/sizeZ)));
                    }
                    TransformGroup tfxGrp = new TransformGroup(transform);
                    tfxGrp.setCapability(Group.ALLOW_CHILDREN_READ);
                    tfxGrp.setCapability(Group.ALLOW_CHILDREN_WRITE);
                    tfxGrp.setCapability(Group.ALLOW_CHILDREN_EXTEND);
                    tfxGrp.addChild(regionShape.getShape());
                    bg.addChild(tfxGrp);

                    bg.compile();
                    m_RegionSwitch.addChild(bg);
                }
            }
        }
    }
    
    /**
     * Drops the id and detaches the first region branch named with the id's string.
     */
    private void removeRegion(Integer regionId)
    {
        //remove loaded region if available
        m_Regions.remove(regionId);
        String ids = regionId.toString();
        int cnt = m_RegionSwitch.numChildren();
        for (int i = 0; i < cnt; i++) {
            Object o = m_RegionSwitch.getChild(i);
            BranchGroup nbg = (BranchGroup)o;
            if (nbg.getName().equals(ids)) {
                m_RegionSwitch.removeChild(nbg);
                break;
            }
        }     
    }
    
    /**
     * Hides both control widgets; before createSceneGraph has made the switch it does nothing.
     */
    public void setControlModeOff() {
        if (m_ControlWidgetSwitch != null)
            m_ControlWidgetSwitch.setWhichChild(-1);
    }
    
    /**
     * Child 1 is the swing widget; it shows only while a live shape is selected and implants are
     * shown, otherwise both widgets are hidden.
     */
    public void showSwingControl() {
        if (m_ControlWidgetSwitch != null && isAnyControlledShapeSelected() && implantAttr.getValue())
            m_ControlWidgetSwitch.setWhichChild(1);
        else if (m_ControlWidgetSwitch != null)
            m_ControlWidgetSwitch.setWhichChild(-1);
    }
    
    /**
     * Child 0 is the axis widget, shown while any live shape is selected.
     */
    public void showAxisControl() {
        if (m_ControlWidgetSwitch != null && isAnyControlledShapeSelected())
            m_ControlWidgetSwitch.setWhichChild(0);
        else
            m_ControlWidgetSwitch.setWhichChild(-1);
    }
    
    /**
     * A shape counts only while it is both selected and live in the scene graph; a null or empty
     * list gives false.
     */
    public boolean isAnyControlledShapeSelected() {
        if (m_ControlledShapes != null) {
            for (int i=0;i<m_ControlledShapes.size();i++)
                if (m_ControlledShapes.get(i).isSelected() && (m_ControlledShapes.get(i).isLive()))
                    return true;
        }
        return false;
    }
    
    /**
     * Returns the renderer's own list, so callers see later additions and removals.
     */
    public Vector<ControlledShape3D> getControlledShapes() {
    	return m_ControlledShapes;
    }
    
    /**
     * Returns the implant's STL shape in the given colour, looking first at the model's own STL
     * object, then the cache by path, then the file the ImageController resolves. A null path, an
     * unresolved file or an unreadable STLO file gives null, the last one also logged.
     */
    private Shape3D getStlShape(ImplantModel implant, String file, Color color) {
        if (file == null)
            return null;
        
        Shape3D shape = null;
        
        if (implant.m_STLObject != null) {
            STLObjectJ3D stlo = implant.m_STLObject;
            stlo.setColor(new Color3f(color));
            shape = stlo.getShape();
        }
        else if (m_StlCache.containsKey(file)) {
            STLObjectJ3D stlo = m_StlCache.get(file);
            stlo.setColor(new Color3f(color));
            shape = stlo.getShape();
        }
        else {
            String fileName = m_ImageController.getStlFile(file);
            if (fileName == null)
                return null;
            
            // A name ending in .STLO, in any case after trimming, is read as bytes by
            // getCryptedFileAsByteArray; any other file is loaded by name. Either result is cached
            // under the original path, not the resolved name.
            if (fileName.trim().toUpperCase().endsWith(".STLO")) {
            	byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(fileName);
            	if (stlBytes != null){
            		STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, new Color3f(color));
            		shape = stlo.getShape();
            		m_StlCache.put(file, stlo);
            	}
            	else {
                    String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + fileName;
                    RxLogWriter.writeLogMsg(errMsg, true);
            		System.err.println(errMsg);
            		return null;
            	}
            }
            else {
            	STLObjectJ3D stlo = new STLObjectJ3D(fileName,new Color3f(color));
            	shape = stlo.getShape();
            	m_StlCache.put(file, stlo);
            }
        }
        
        return shape;
    }    
    
    
    /**
     * Full removal, including the matching controlled implant.
     */
    private void removeImplant(Integer implantId) {
    	boolean removeCtrlShape = true;
    	removeImplant(implantId, removeCtrlShape);
    }
    
    /**
     * Removes the id from the table and its named branch from the switch. With removeCtrlShape it
     * also drops the matching controlled implant and hides the widgets when that implant was
     * selected or no controlled shapes remain.
     */
    private void removeImplant(Integer implantId, boolean removeCtrlShape) {
        //remove loaded implant if available
        m_Implants.remove(implantId);
        String ids = implantId.toString();
        int cnt = m_ImplantSwitch.numChildren();
        for (int i = 0; i < cnt; i++) {
            Object o = m_ImplantSwitch.getChild(i);
            BranchGroup nbg = (BranchGroup)o;
            if (nbg.getName().equals(ids)) {
                m_ImplantSwitch.removeChild(nbg);
                break;
            }
        }
        
        if (removeCtrlShape) {
        	ControlledShape3D ctrlShapeToDelete = null;
        	for (int i=0;i<m_ControlledShapes.size();i++) {
        		if (m_ControlledShapes.get(i) instanceof ControlledImplant3D) {
        			ControlledImplant3D ci = (ControlledImplant3D)m_ControlledShapes.get(i);
        			if (ci.getImplantID() == implantId.intValue())
        				ctrlShapeToDelete = m_ControlledShapes.get(i);
        		}
        	}
        	boolean wasSelected = false;
        	if (ctrlShapeToDelete != null) {
        		wasSelected = ctrlShapeToDelete.isSelected();
        		m_ControlledShapes.remove(ctrlShapeToDelete);
        	}
        	
        	if (wasSelected || m_ControlledShapes.size() == 0)
        		setControlModeOff();
        }
    }
    
    /**
     * Shape3D that sets the same two capability bits in both constructors, so a surface shape
     * without geometry carries them like one with geometry.
     */
    private class PMShape3D extends Shape3D {
    	public PMShape3D() {
    		this.setCapability(12);
    		this.setCapability(13);
    	}
    	public PMShape3D(Geometry geometry, Appearance appearance) {
    		super(geometry, appearance);
    		this.setCapability(12);
    		this.setCapability(13);
    	}
    	protected void finalize() {}
    }
    
    /**
     * Turns photo bytes into a textured, back-face-culled mesh and appends it to m_OverlayGroup as
     * BranchGroup, Switch, TransformGroup, Shape3D, the layout every overlay lookup walks. Unlike
     * surfaces, it is not placed by threshold.
     */
    public void add3DPhotoOverlay(Overlay overlay, byte[] imageBytes, byte triangleBitArray[]) {
        ProFaceImageReader pfir = new ProFaceImageReader(imageBytes);
        ProFaceImage pfi = pfir.getProFaceImage();
        
        // Optional per-triangle flags from the bit array switch triangles off before the geometry
        // is built.
        if (triangleBitArray != null) {
        	boolean[] disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
            if (disableTriangleArray != null)
            	pfi.setDisabledTriangleArray(disableTriangleArray);	
        }

        boolean useTexture = true;
        Color3f[] colors = null;
        GeometryInfo gi = pfi.createGeometryInfo(useTexture, colors);
        Color color = new Color(overlay.getColor());
        
        // Runs after the geometry is built and before the texture is read for the appearance, so
        // the appearance receives the altered texture.
        pfi.removeAllBlackFromTexture();
        Appearance app = createAppearance(color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f, (float)overlay.getTransparency(), pfi.getTexture());

        if (app != null && app.getPolygonAttributes() != null) {
            // createAppearance turns back-face normal flipping on; for the photo mesh it is turned
            // off again while back faces stay culled.
            app.getPolygonAttributes().setBackFaceNormalFlip(false);
            app.getPolygonAttributes().setCullFace(PolygonAttributes.CULL_BACK);
        }
        Shape3D overlayShape = new Shape3D(gi.getGeometryArray(),app);
        overlayShape.setCapability(15);
        overlayShape.setCapability(19);
        overlayShape.setCapability(13);
        overlayShape.setCapability(12);
        overlayShape.setUserData(overlay);
        
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        // Overwrites m_OverlaySwitch, so getOverlaySwitch always returns the latest overlay's
        // switch.
        m_OverlaySwitch = new Switch();
        //only show enabled overlays
        if( overlay.getEnabled() > 0 && showOverlaysAttr.getValue() == true)
        	m_OverlaySwitch.setWhichChild(Switch.CHILD_ALL);
        else
        	m_OverlaySwitch.setWhichChild(Switch.CHILD_NONE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        

        // offset the photo overlay to the center of the cube,
        // otherwise the model would be in the upper left corner
        double offsetForSurfaceRendering = m_CubeVoxelSize/ 2.0D * m_CubePixelSize;


        // The half-cube offset, e.g. 400 / 2 * 0.2 = 40 on each axis, is added to the overlay
        // position. setEuler comes first because it clears the translation; setTranslation then
        // keeps the rotation.
        Transform3D tfx = new Transform3D();
        tfx.setEuler(new Vector3d(overlay.getRotX(),
                                      overlay.getRotY(),
                                      overlay.getRotZ()));
        tfx.setTranslation(new Vector3d(	overlay.getX() + offsetForSurfaceRendering,
										overlay.getY() + offsetForSurfaceRendering,
										overlay.getZ() + offsetForSurfaceRendering));
        TransformGroup tfxGrp = new TransformGroup(tfx);

        tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tfxGrp.addChild(overlayShape);
        m_OverlaySwitch.addChild(tfxGrp);
        bg.addChild(m_OverlaySwitch);
        bg.compile();
        m_OverlayGroup.addChild(bg);
    }
    
    /**
     * Builds an isosurface with MarchingCubes at the threshold inside the crop box and inserts it
     * among the overlays so thresholds run from highest to lowest.
     */
    public void addSurfaceOverlay(Overlay overlay, short[][]data, short threshold, int cols, int rows, int numOfFrames, int cropMinX, int cropMaxX, int cropMinY, int cropMaxY, int cropMinZ, int cropMaxZ, float cellLengthX, float cellLengthY, float cellLengthZ) {
        
    	// Activate surfacing: 
  	    MarchingCubes mc = new MarchingCubes(false, null);

        long startTime = System.nanoTime();
        // Crop minimums are pulled back one voxel and clamped at 0, maximums capped at the size,
        // e.g. x from 0 to 500 on 400 columns becomes 0 to 400.
        mc.GenerateSurface(data, threshold, cols, rows, numOfFrames, Math.max(cropMinX-1,0), Math.min(cropMaxX,cols), Math.max(cropMinY-1,0), Math.min(cropMaxY,rows), Math.max(cropMinZ-1,0), Math.min(cropMaxZ,numOfFrames), cellLengthX, cellLengthY, cellLengthZ);
        Color color = new Color(overlay.getColor());
        BufferedImage biTex = null;
        Appearance appOverlay = createAppearance(color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f, (float)overlay.getTransparency(),biTex );
        
        PMShape3D overlayShape = null;
        Geometry geometry = mc.getShape3D(1.0f);
        // An empty surface still gets a shape without geometry, so the overlay keeps its entry in
        // the list.
        if (geometry == null)
            overlayShape = new PMShape3D();
        else
            overlayShape = new PMShape3D(geometry, appOverlay);
        overlayShape.setCapability(15);
        overlayShape.setCapability(19);
        overlayShape.setUserData(overlay);
        double execTime = (System.nanoTime() - startTime) * 1.0e-9;

        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        m_OverlaySwitch = new Switch();
        //only show enabled overlays
        if( overlay.getEnabled() > 0 && showOverlaysAttr.getValue() == true)
        	m_OverlaySwitch.setWhichChild(Switch.CHILD_ALL);
        else
        	m_OverlaySwitch.setWhichChild(Switch.CHILD_NONE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

        Transform3D tfx = new Transform3D();
        TransformGroup tfxGrp = new TransformGroup(tfx);

        tfxGrp.setCapability(Group.ALLOW_CHILDREN_READ);
        tfxGrp.setCapability(Group.ALLOW_CHILDREN_WRITE);
        tfxGrp.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        tfxGrp.addChild(overlayShape);
        m_OverlaySwitch.addChild(tfxGrp);
        bg.addChild(m_OverlaySwitch);
        bg.compile();
        
        // On both setup paths index 0 holds the volume group, which the search skips, so a found
        // position is above 0; -1 appends the surface at the end.
        int position = findOverlayPosition(threshold);
        if (position > 0)
        	m_OverlayGroup.insertChild(bg, position);
        else
        m_OverlayGroup.addChild(bg);
        mc = null;

        // Requests finalization and a garbage collection once the generator reference is dropped.
        System.runFinalization();
        System.gc();
    }

    /**
     * finds position in overlay list so that surfaces are sorted descending according to their threshold
     */
    public int findOverlayPosition(short threshold) {
    	// Walks the children in render order and returns the index of the first overlay whose
    	// threshold is at or below the new one; inserting there keeps the order, e.g. thresholds
    	// 800 and 500 with a new 600 return the index of 500.
    	Enumeration e = m_OverlayGroup.getAllChildren();
        short curThreshold = 0;
        Overlay curOverlay = null;
        
        while (e.hasMoreElements()) {
              Object o = e.nextElement();
              if (o != null && o instanceof BranchGroup) {
            	  BranchGroup bg = (BranchGroup)o;
            	
            	  if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
            		  Switch s = (Switch)bg.getChild(0);
            		  if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {
            			  TransformGroup tg = (TransformGroup)s.getChild(0);
            			  if ((tg.getChild(0) != null) && (tg.getChild(0) instanceof Shape3D)) {
            				  Shape3D shape = (Shape3D)tg.getChild(0);
            	              
            				  if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
            					  curOverlay = (Overlay)shape.getUserData();
            					  curThreshold = (short)curOverlay.getThreshold();
            					  
            					  if (curThreshold <= threshold) {
            						  return m_OverlayGroup.indexOfChild(bg);
            					  }
            				  }
            			  }
            		  }
            	  }
              }
        }
        return -1;
    }
    
    /**
     * Collects the Overlay user data of every child laid out as BranchGroup, Switch,
     * TransformGroup, Shape3D, in child order, hidden ones included.
     */
    public ArrayList<Overlay> getRenderedOverlays() {
    	ArrayList<Overlay> overlays = new ArrayList<Overlay>();
    	Enumeration e = m_OverlayGroup.getAllChildren();
        Overlay curOverlay = null;
        
        while (e.hasMoreElements()) {
              Object o = e.nextElement();
              if (o != null && o instanceof BranchGroup) {
            	  BranchGroup bg = (BranchGroup)o;
            	
            	  if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
            		  Switch s = (Switch)bg.getChild(0);
            		  if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {
            			  TransformGroup tg = (TransformGroup)s.getChild(0);
            			  if ((tg.getChild(0) != null) && (tg.getChild(0) instanceof Shape3D)) {
            				  Shape3D shape = (Shape3D)tg.getChild(0);
            	              
            				  if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
            					  curOverlay = (Overlay)shape.getUserData();

            					  overlays.add(curOverlay);
            				  }
            			  }
            		  }
            	  }
              }
        }
    	return overlays;
    }
    
    /**
     * Returns the first overlay of type 1 in child order, or null when there is none.
     */
    public Overlay getSurfaceScanOverlay() {
    	Enumeration e = m_OverlayGroup.getAllChildren();
    	
    	while (e.hasMoreElements()) {
    		Object o = e.nextElement();
    		if (o != null && o instanceof BranchGroup) {
    			BranchGroup bg = (BranchGroup)o;
    			
    			if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
    				Switch s = (Switch)bg.getChild(0);
    				if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {
    					TransformGroup tg = (TransformGroup)s.getChild(0);
    					if ((tg.getChild(0) != null) && (tg.getChild(0) instanceof Shape3D)) {
    						Shape3D shape = (Shape3D)tg.getChild(0);

    						if (shape.getUserData() != null && shape.getUserData() instanceof Overlay &&
                                    ((Overlay)shape.getUserData()).getType() == 1) {
                                return (Overlay)shape.getUserData();
                            }
    					}
    				}
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Shows or hides every child whose first child is a Switch, without looking at each overlay's
     * enabled flag; updateOverlaySwitches applies the flags again.
     */
    public void setOverlaysVisible(boolean visible) {
    	Enumeration e = m_OverlayGroup.getAllChildren();
        while (e.hasMoreElements()) {
              Object o = e.nextElement();
              if (o != null && o instanceof BranchGroup) {
            	  BranchGroup bg = (BranchGroup)o;
            	
            	  if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
            		  Switch s = (Switch)bg.getChild(0);
            		  if (visible)
            			  s.setWhichChild(Switch.CHILD_ALL);
            		  else  
            			  s.setWhichChild(Switch.CHILD_NONE);
            	  }
              }
        }
    }

    /**
     * Shows an overlay only when its enabled value is above 0 and the Show Overlays toggle is on;
     * every other overlay is hidden.
     */
    public void updateOverlaySwitches() {
    	Enumeration e = m_OverlayGroup.getAllChildren();
	    while (e.hasMoreElements()) {
	          Object o = e.nextElement();
	          if (o != null && o instanceof BranchGroup) {
	        	  BranchGroup bg = (BranchGroup)o;
	        	
	        	  if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
	        		  Switch s = (Switch)bg.getChild(0);
	        		  if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {
	        			  TransformGroup tg = (TransformGroup)s.getChild(0);
	        			  if ((tg.getChild(0) != null) && (tg.getChild(0) instanceof Shape3D)) {
	        				  Shape3D shape = (Shape3D)tg.getChild(0);
	        	              
	        				  if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
	        					  Overlay curOverlay = (Overlay)shape.getUserData();
	        			
            			  if( curOverlay.getEnabled() > 0 && showOverlaysAttr.getValue() == true)
                          	  s.setWhichChild(Switch.CHILD_ALL);
                          else
                          	  s.setWhichChild(Switch.CHILD_NONE);
	        				  }
	        			  }
	        		  }
	        	  }
	          }
	    }
    }
    
    /**
     * Updates position, rotation, visibility, transparency and color of the given overlay.
     */
    public void updateOverlay(Overlay overlay) {
    	// Iterate through tree to get switch of overlay...
    	Enumeration e = m_OverlayGroup.getAllChildren();
    	System.nanoTime();
    	while (e.hasMoreElements()) {
	          Object o = e.nextElement();
	          if (o != null && o instanceof BranchGroup) {
	        	  BranchGroup bg = (BranchGroup)o;
	        	
	        	  if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
	        		  Switch s = (Switch)bg.getChild(0);
	        		  if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {
	        			  TransformGroup tg = (TransformGroup)s.getChild(0);
	        			  if ((tg.getChild(0) != null) && (tg.getChild(0) instanceof Shape3D)) {
	        				  Shape3D shape = (Shape3D)tg.getChild(0);
	        	              
	        				  if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
	        					  Overlay curOverlay = (Overlay)shape.getUserData();
	        					  //Find corresponding overlay...
	        					  if (curOverlay.getOverlayID() == overlay.getOverlayID()) {
	        						  // ...and move it to new position now.
	        						  if (shape.getParent() instanceof TransformGroup) {
	        	                            TransformGroup tfxGrp = (TransformGroup) shape.getParent();
	        	                            Transform3D tfx = new Transform3D();
	        	                            tfx.setEuler(new Vector3d(
	        	                                          overlay.getRotX(),
	        	                                          overlay.getRotY(),
	        	                                          overlay.getRotZ()));
	        	            	// Same half-cube offset and the same setEuler-then-setTranslation
	        	            	// order as add3DPhotoOverlay, so an updated overlay lands where
	        	            	// creation would have placed it.
	        	            	double offsetForSurfaceRendering = m_CubeVoxelSize/ 2.0D * m_CubePixelSize;
	        	            	tfx.setTranslation(new Vector3d(overlay.getX()+offsetForSurfaceRendering,overlay.getY()+offsetForSurfaceRendering,overlay.getZ() + offsetForSurfaceRendering));
	        	            tfxGrp.setTransform(tfx);
	        	        }
	        					  	  // Update status; enabled or disabled
	        						  if(overlay.getEnabled()>0 && showOverlaysAttr.getValue()) {
	        							  // The stored overlay's enabled value is set to 1 or 0 to
	        							  // match what is shown, so a later updateOverlaySwitches
	        							  // call agrees.
	        							  s.setWhichChild(Switch.CHILD_ALL);
	        							  curOverlay.setEnabled(1);
	        						  } else {
	        							  s.setWhichChild(Switch.CHILD_NONE);
	        							  curOverlay.setEnabled(0);
	        						  }
	        						  
	        						  // The given overlay's colour and transparency go into the
	        						  // shape's appearance, with the diffuse colour as the darker
	        						  // variant, as in createAppearance.
	        						  Color color = new Color(overlay.getColor());
	        						  String textureFile = overlay.getTexturePath();
	        						  if(textureFile==null || textureFile.length()<2) textureFile = null;
	        						  
	        						  // The stored overlay object also takes the new transparency.
	        						  curOverlay.setTransparency(overlay.getTransparency());
	        						  
	        						  // Update transparency and color from info in overlay object
                            if ((shape != null) && (shape.getAppearance() != null)) {
                                if (shape.getAppearance().getTransparencyAttributes() != null) {
                                    shape.getAppearance().getTransparencyAttributes().setTransparency((float) (overlay.getTransparency()));
                                }
                                if (shape.getAppearance().getMaterial() != null) {
                                    shape.getAppearance().getMaterial().setAmbientColor(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
                                    shape.getAppearance().getMaterial().setDiffuseColor(color.darker().getRed() / 255f, color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);
                                }
                            }
	        				  // Only the first overlay with this id is updated.
	        				  return;
	        					  }
	        				  }
	        			  }
	        		  }
	        	  }
	          }
	    }
    }
    
	/**
	 * Delete Overlay and remove from java3d overlay list
	 */
	public void deleteOverlay(Overlay overlay) {
	    // Matches on both id and type, strips the shape of user data, appearance and geometry and
	    // detaches its branch, then requests finalization and a garbage collection.
	    Enumeration e = m_OverlayGroup.getAllChildren();
	    
	    while (e.hasMoreElements()) {
	          Object o = e.nextElement();
	          if (o != null && o instanceof BranchGroup) {
	        	  BranchGroup bg = (BranchGroup)o;
	        	  if (bg.getChild(0) != null && bg.getChild(0) instanceof Switch) {
	        		  Switch s = (Switch)bg.getChild(0);
	        		  if (s.getChild(0) != null && s.getChild(0) instanceof TransformGroup) {
	        			  TransformGroup tg = (TransformGroup)s.getChild(0);
	        			  if ((tg.getChild(0) != null) && (tg.getChild(0) instanceof Shape3D)) {
	        				  Shape3D shape = (Shape3D)tg.getChild(0);
	        	              
	        				  if (shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
	        					  Overlay curOverlay = (Overlay)shape.getUserData();
	        					  if (curOverlay.getOverlayID() == overlay.getOverlayID() && curOverlay.getType() == overlay.getType()) {
	        						  shape.setUserData(null);
	        						  shape.setAppearance(null);
	        						  shape.removeAllGeometries();
	        						  shape = null;
	        						  // The ALLOW_DETACH set when the overlay was added is what
	        						  // lets its branch leave the live group.
	        						  bg.detach();
	        						  tg = null;
	        						  s = null;
	        						  bg = null;
	        					  }
	        				  }
	        			  }
	        		  }
	        	  }
	          }
	    }
	    System.runFinalization();
        System.gc();
	    
	}
    
    
    /**
     * Builds a lit, back-face-culled, transparent appearance. The ambient colour is (r, g, b) and
     * the diffuse colour is Color.darker of it, each channel times 0.7, e.g. 200 becomes 140. The
     * material is set only without a texture; with one, the image becomes a texture clamped along
     * T.
     */
    private Appearance createAppearance(float r, float g, float b,
    		                            float transparency,BufferedImage biTexture) {
    	Appearance        appear;
        Material          material;
        PolygonAttributes polyAttrib;

        appear           = new Appearance();
        material         = new Material();
        material.setLightingEnable(true);
        material.setCapability(1);
        Color3f m_Color = new Color3f(r,g,b);
       
        Color3f ambientColor = new Color3f(m_Color);

        Color difCol = new Color(m_Color.x, m_Color.y, m_Color.z);
        Color3f diffuseColor = new Color3f(difCol.darker().getRed()  / 255f,
                                           difCol.darker().getGreen()/ 255f,
                                           difCol.darker().getBlue() / 255f
                                          );
         Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
        material.setShininess(10.0f);
        material.setAmbientColor(ambientColor);
        material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);
        if(biTexture==null)
        {
        	appear.setMaterial(material);	
        }
        
        	
        polyAttrib = new PolygonAttributes();
        polyAttrib.setBackFaceNormalFlip(true);
        polyAttrib.setCullFace(PolygonAttributes.CULL_BACK);
        
        appear.setPolygonAttributes(polyAttrib);        
        
        if(biTexture!=null) {
            TextureLoader loader = new TextureLoader(biTexture,6,null);
            Texture texture = loader.getTexture();
             texture.setBoundaryModeT(Texture.CLAMP);            
            appear.setTexture(texture);

            TextureAttributes ta = new TextureAttributes();
            ta.setTextureMode(5);
            appear.setTextureAttributes(ta);
        }
       
        TransparencyAttributes m_ST_TA = new TransparencyAttributes();    
        // Transparency stays writable so updateOverlay can change it on a live overlay.
        m_ST_TA.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        
        m_ST_TA.setTransparencyMode(2);
        m_ST_TA.setTransparency(transparency);
        appear.setTransparencyAttributes(m_ST_TA);
        
        return appear;
    }
    
    /**
     * Calls getSTL on only the first nerve the table enumerates; with no nerves nothing happens,
     * and any exception is printed instead of thrown.
     */
    public void createNerveSTL() {
        
        try {
            Enumeration e = m_Nerves.elements();
            if (e.hasMoreElements()) {
                ((NerveShape)e.nextElement()).getSTL();
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }      
    }

    /**
     * Calls getSTL on only the first implant the table enumerates; exceptions are printed instead
     * of thrown.
     */
    public void createImplantSTL() {
    	try {
    		Enumeration e = m_Implants.elements();
    		if (e.hasMoreElements()) {
    			((ImplantShape)e.nextElement()).getSTL();
            }
        }
        catch (Exception e) {
        	e.printStackTrace(System.out);
        }
    }

    /**
     * Exceptions from the axial plane's getSTL are printed, not thrown; createSagittalSTL below
     * does the same for the sagittal plane.
     */
    public void createAxialSTL() {
        try {
            m_AxialPlane.getSTL();
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
    
    public void createSagittalSTL() {
        try {
            m_SagittalPlane.getSTL();
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
    
    /**
     * Texture path only, and only once the volume has data: the Axis2DRenderer updates between
     * progress 0 and 100, and any Throwable is printed so the caller continues.
     */
    public void updateImage()
    {
        if (m_Volume.hasData() == false) {
            return;
        }
        if (m_RendererType == 0)
        {
            try
            {
            	RendererPanel.m_Progress.setValue(0);
                m_Axis2DRenderer.update();
                RendererPanel.m_Progress.setValue(100);
            }
            catch (Throwable e)
            {
                e.printStackTrace(System.out);
            }
        }
    }
    
    /**
     * Runs on the Java 3D behavior thread through UpdateBehavior and mirrors each toggle attribute
     * into its switch. It returns early on the texture path without volume data and while
     * restorePending is set.
     */
    public void doUpdate()
    {
    	long stime = System.nanoTime();
        try {
        		if (m_RendererType == 0)
                {
        			if (m_Volume.hasData() == false) {
        				return;
        			}
            		RendererPanel.m_Progress.setValue(0);
                	RendererPanel.m_Progress.setValue(99);
                }
        }
        catch (Throwable e)
        {
            e.printStackTrace(System.out);
        }
        if (restorePending)
            return;             // skip the updates while a restore is pending

            // Each plain toggle maps to showing all children of its switch or none.
            if (coordSysAttr.getValue()) {
                coordSwitch.setWhichChild(Switch.CHILD_ALL);
            } else {
                coordSwitch.setWhichChild(Switch.CHILD_NONE);
            }
            if (voiBoxAttr.getValue()) {
                voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
            } else {
                voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);
            }
            if (measurementAttr.getValue()) {
                m_MeasurementSwitch.setWhichChild(Switch.CHILD_ALL);
            } else {
                m_MeasurementSwitch.setWhichChild(Switch.CHILD_NONE);
            }
            if (nerveAttr.getValue()) {
                m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
            } else {
                m_NerveSwitch.setWhichChild(Switch.CHILD_NONE);
            }
            // The implant toggle also governs the control widget, so hiding implants hides their
            // handles too.
            if (implantAttr.getValue()) {
                m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
                showSwingControl();
            } else {
                m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
                setControlModeOff();
            }
            
            // Projection follows the perspective toggle only on the texture path, where view was
            // created.
            if (m_RendererType == 0) {
                if (perspectiveAttr.getValue()) {
                    view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
                } else {
                    view.setProjectionPolicy(View.PARALLEL_PROJECTION);
                }
            }        
            // Plane switches use child masks so several planes can show at once; each change reads
            // the mask, sets or clears one bit and writes it back. Bits follow the order children
            // were added: X 0, Y 1, Z 2.
            if (m_XPlaneAttr.getValue()) {
                BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
                bitset.set(0);
                m_ExplorerPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
                bitset.set(0, false);
                m_ExplorerPlaneSwitch.setChildMask(bitset);
            }
            if (m_YPlaneAttr.getValue()) {
                BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
                bitset.set(1);
                m_ExplorerPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
                bitset.set(1, false);
                m_ExplorerPlaneSwitch.setChildMask(bitset);
            }
            if (m_ZPlaneAttr.getValue()) {
                BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
                bitset.set(2);
                m_ExplorerPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_ExplorerPlaneSwitch.getChildMask();
                bitset.set(2, false);
                m_ExplorerPlaneSwitch.setChildMask(bitset);
            }
            // Panoramic switch bits: sagittal 0, panoramic branch 1, axial 2, cross section 3,
            // matching createPanoramicPlaneBranchGP.
            if (m_SagittalPlaneAttr.getValue()) {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(0);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(0, false);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            }
            if (m_PanoramicPlaneAttr.getValue()) {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(1);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(1, false);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            }
            if (m_AxialPlaneAttr.getValue()) {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(2);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(2, false);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            }
            if (m_CrossSecPlaneAttr.getValue()) {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(3);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_PanoramicPlaneSwitch.getChildMask();
                bitset.set(3, false);
                m_PanoramicPlaneSwitch.setChildMask(bitset);
            }
             
            // TMJ switch bits 0 to 4: axial TMJ, right PA, left PA, right cross and left cross,
            // matching createTMJPlaneBranchGP.
            if (m_AxialTMJPlaneAttr.getValue()) {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(0);
                m_TMJPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(0, false);
                m_TMJPlaneSwitch.setChildMask(bitset);
            }
            if (m_RightPAPlaneAttr.getValue()) {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(1);
                m_TMJPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(1, false);
                m_TMJPlaneSwitch.setChildMask(bitset);
            }
            if (m_LeftPAPlaneAttr.getValue()) {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(2);
                m_TMJPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(2, false);
                m_TMJPlaneSwitch.setChildMask(bitset);
            }
            if (m_RightCrossPlaneAttr.getValue()) {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(3);
                m_TMJPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(3, false);
                m_TMJPlaneSwitch.setChildMask(bitset);
            }
            if (m_LeftCrossPlaneAttr.getValue()) {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(4);
                m_TMJPlaneSwitch.setChildMask(bitset);
            } else {
                BitSet bitset = m_TMJPlaneSwitch.getChildMask();
                bitset.set(4, false);
                m_TMJPlaneSwitch.setChildMask(bitset);
            }
            double time = System.nanoTime() - stime;
            if (m_RendererType == 0)
            {
                RendererPanel.m_Progress.setValue(100);
            }
    }
    
    /**
     * Sleeps until any behavior posts POST_AWT_CHANGE, since a null source matches every poster,
     * then runs doUpdate. A Throwable is printed so the wakeup condition is always re-armed;
     * without the re-arm the behavior would never fire again.
     */
    private class UpdateBehavior extends Behavior {
        WakeupCriterion[] criterion = new WakeupCriterion[] {
            new WakeupOnBehaviorPost(null, POST_AWT_CHANGE)
            };

        WakeupCondition conditions = new WakeupOr(criterion);
        public void initialize()
        {
            wakeupOn(conditions);
        }

        public void processStimulus(Enumeration criteria)
        {
            try {
                doUpdate();
            }
            catch (Throwable e)
            {
                e.printStackTrace(System.out);
            }
            wakeupOn(conditions);
        }
    }

   /**
    * Builds the fixed part of the graph: an OrderedGroup root with the scale group, lights,
    * behaviors and control widget switch, plus a black background. The centred object group holds,
    * in order, the measurement switch and a branch with the dynamic group and the VOI box; the
    * setup methods fill the dynamic group afterwards.
    */
   BranchGroup createSceneGraph() {
        Color3f lColor1 = new Color3f(0.7f, 0.7f, 0.7f);
        Vector3f lDir1 = new Vector3f(1.0f, 0.0f, 0.5f);
        Color3f alColor = new Color3f(1.0f, 1.0f, 1.0f);
        OrderedGroup objRoot = new OrderedGroup();
        objRoot.setPickable(false);

        
        TransformGroup scaleGroup = new TransformGroup();
        Transform3D scaleXform = new Transform3D();
        double scale = 1.0D;
        // Type 1 permutes the axes, (x, y, z) to (y, z, x); setScale keeps that rotation and sets
        // a scale of 1.
        if (m_RendererType == 1) {
        	scaleXform.set(new Matrix3d(0,1,0,0,0,1,1,0,0));
        }
        scaleXform.setScale(scale);

        scaleGroup.setTransform(scaleXform);
        objRoot.addChild(scaleGroup);

        staticAttachGroup = new Group();
        staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
        staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
        staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        scaleGroup.addChild(staticAttachGroup);

        staticAttachGroup.setPickable(false);       
        
        objectGroup = new TransformGroup();
        objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        scaleGroup.addChild(objectGroup);

        centerGroup = new TransformGroup();
        centerGroup.setCapability(Group.ALLOW_CHILDREN_READ);
        centerGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
        centerGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND); 
        // Centring applies only on the texture path; setRawImage and resetImage rewrite this
        // transform later.
        if (m_RendererType == 0) {
            Transform3D centerXform = new Transform3D();
            centerXform.setTranslation(m_TextureRenderingOffset);
            centerGroup.setTransform(centerXform);
        }
        centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objectGroup.addChild(centerGroup);
        
        // Measurement annotations go here as branches named by their UI key; the switch is the
        // first child of the ordered group, so it is drawn before the dynamic content.
        m_MeasurementSwitch = new Switch(Switch.CHILD_ALL);
        m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        OrderedGroup og = new OrderedGroup();
        BranchGroup bg = new BranchGroup();

        og.setPickable(false);
        bg.setPickable(false);
        
        og.addChild(m_MeasurementSwitch);
        og.addChild(bg);
        centerGroup.addChild(og);

        // group that shows dynamic objects like nerves, overlays, surfaces
        m_DynamicAttachGroup = new Group();
        m_DynamicAttachGroup.setPickable(false);
        m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
        m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
        m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        bg.addChild(m_DynamicAttachGroup);
        
        // A coordinate system group of size 0.2 placed at (-0.1, -0.1, -0.1); doUpdate toggles
        // this switch.
        coordSwitch = new Switch(Switch.CHILD_ALL);
        coordSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        coordSwitch.addChild(new CoordSysTransformGroup(0.2D, new Vector3d(-0.1D, -0.1D, -0.1D)));
        ColoringAttributes color = new ColoringAttributes(0.5f, 0.0f, 0.0f, ColoringAttributes.SHADE_GOURAUD);
        Appearance app = new Appearance();
        app.setColoringAttributes(color);

        // The VOI box outline comes from the Volume, which is why initContext must already have
        // created it.
        m_VoiBoxShape = new Shape3D(this.m_Volume.getVoiCoordinates(), app);

        voiBoxSwitch = new Switch(Switch.CHILD_ALL);
        voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        voiBoxSwitch.addChild(m_VoiBoxShape);
        bg.addChild(voiBoxSwitch);

        // One sphere of radius 100000 bounds both lights and schedules every behavior, so they
        // stay active for any camera position inside it.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0D, 0.0D, 0.0D), 100000.0D);
        // Set up the ambient light
        AmbientLight aLgt = new AmbientLight(alColor);
        aLgt.setInfluencingBounds(bounds);

        // Set up the directional light
        m_DirectionalLight = new DirectionalLight(lColor1, lDir1);
        m_DirectionalLight.setCapability(19);
        m_DirectionalLight.setInfluencingBounds(bounds);

        objRoot.addChild(aLgt);
        // The directional light exists only on the texture path; changeView aims it along the
        // viewing direction.
        if (m_RendererType == 0) {
            objRoot.addChild(m_DirectionalLight);
        }

        // mouse translation of the object group
        m_MouseTranslate = new MyMouseTranslate(this);
        // Mouse translation moves objectGroup by 0.0025 per pixel in x and 0.005 in y.
        m_MouseTranslate.setTransformGroup(objectGroup);
        m_MouseTranslate.setSchedulingBounds(bounds);
        m_MouseTranslate.setFactor(0.0025D, 0.005D);
        objRoot.addChild(m_MouseTranslate);

        // Behavior for the first rendered frames
        FirstFramesBehavior firstFBehaviour = new FirstFramesBehavior(this);
        firstFBehaviour.setSchedulingBounds(bounds);
        objRoot.addChild(firstFBehaviour);

        // Behavior to call update when notified
        updateBehavior = new UpdateBehavior();
        updateBehavior.setSchedulingBounds(bounds);
        objRoot.addChild(updateBehavior);

        // Behavior for the exit key
        ExitKeyBehavior exitBehaviour = new ExitKeyBehavior();
        exitBehaviour.setSchedulingBounds(bounds);
        objRoot.addChild(exitBehaviour);

        // Starts in mask mode with an empty mask, so neither widget shows until showSwingControl
        // or showAxisControl picks a child.
        m_ControlWidgetSwitch = new Switch(Switch.CHILD_MASK);  
        m_ControlWidgetSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        
        m_ControlInWorldTfx = new Transform3D();
        m_ControlInWorldTfxGrp = new TransformGroup(m_ControlInWorldTfx);
        m_ControlInWorldTfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        // The widget geometry comes from static ControlledShape3D groups: the axis widget at child
        // 0 inside a transform group, the swing widget at child 1.
        m_OrderedControlGroup = ControlledShape3D.getAxisControlShapeGroup();
        m_ControlInWorldTfxGrp.addChild(m_OrderedControlGroup);
        m_ControlWidgetSwitch.addChild(m_ControlInWorldTfxGrp);
        
        m_ControlWidgetSwitch.addChild(ControlledShape3D.getSwingControlShapeGroup());  
        objRoot.addChild(m_ControlWidgetSwitch);
        
        BranchGroup bgRoot = new BranchGroup();
    	bgRoot.addChild(objRoot);

    	// Black background whose colour stays writable for onQuickshot.
    	m_Background = new Background(new Color3f(Color.BLACK));
        BoundingSphere sphere = new BoundingSphere(new Point3d(0D, 0D, 0D), 100000D);
        m_Background.setApplicationBounds(sphere);
        m_Background.setCapability(16);
        m_Background.setCapability(17);
        bgRoot.addChild(m_Background);

        
        return bgRoot;
    }
    
    /**
     * Vertex snapshot of the last annotation set drawn; updateAnnotations skips the rebuild when
     * the new flattened vertices match it exactly.
     */
    int m_OldVertSize = -1;
    public int[] m_OldVertices=null;
    boolean m_Direct3D = false;

    
    /**
     * Draws measurement annotations as line shapes in one branch named uiKey under the measurement
     * switch, replacing the previous branch with that key. Vertex coordinates are divided by 1000,
     * scaled and flipped in z against maxZ; unchanged input leaves the scene alone.
     */
    public void updateAnnotations(Hashtable<CView3d, CAnnotation> annos, double pixelsize, String uiKey) {
        double java3DScaling = m_SpaceVal/ m_RendererFactor/m_TexFactor;
        int maxZ = m_CubeVoxelSize;
        if (m_RendererType == 1) {
        	java3DScaling = pixelsize;
        }
        
        // A j3d.rend property of d3d turns on text labels; once set, the flag stays on for later
        // calls.
        String rendt = System.getProperty("j3d.rend");
        if (rendt != null && rendt.toLowerCase().equals("d3d"))
                m_Direct3D=true;
        if (annos == null) {
            return;
        }

        int vertsize = 0;
        // Only annotations with two or more vertices count; they are flattened at three ints per
        // vertex, e.g. 2 and 3 vertices give 15 ints.
        for (Enumeration e = annos.elements(); e.hasMoreElements();) {
            CAnnotation ca = (CAnnotation)e.nextElement();
            if (ca.getVertices() != null && ca.getVertices().size() > 1)
                vertsize+=ca.getVertices().size()*3;
        }
        int[] vertices = new int[vertsize];
        int cs = 0;
        for (Enumeration e1 = annos.elements(); e1.hasMoreElements();) {
            CAnnotation ca = (CAnnotation)e1.nextElement();
            if (ca.getVertices() != null && ca.getVertices().size() > 1) {             
                for (AnnotationVertex av:ca.getVertices()) {
                 vertices[cs++]=av.getX();
                 vertices[cs++]=av.getY();
                 vertices[cs++]=av.getZ();          
                }
            }
        }

        boolean isdif = true;
        // The rebuild is skipped only when the count and every int equal the last snapshot.
        if (vertsize==m_OldVertSize && m_OldVertices!=null)
        {
            isdif = false;
            for (int i=0;i<vertsize;i++)
            {
        		if (vertices[i]!=m_OldVertices[i])
        		{
        			isdif = true;
        			break;
        		}
            }
        }
        
        double shift = 0.5D;
        if (m_RendererFactor == 1)
        {
        	shift = 0.0D;
        }
        shift = 1.0 - 1.0 / m_RendererFactor;
        
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        
        
        if (isdif)
        {
            m_OldVertSize = vertsize;
            m_OldVertices = vertices;
    
            // Old branches with this key go first, so each key has one branch at a time.
            clearMeasurementAnnos(uiKey);

            DecimalFormat df = new DecimalFormat();
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);

            LinkedList<Point3d> labels = new LinkedList<Point3d>();
            LinkedList<String> labelsS = new LinkedList<String>();
            double x1,y1,z1,x2,y2,z2,mx,my,mz;
            for (Enumeration e2 = annos.keys(); e2.hasMoreElements();) {

                CView3d view = (CView3d)e2.nextElement();
                CAnnotation ca = annos.get(view);
                if (ca.getVertices() != null && ca.getVertices().size() > 1) {

                    RenderingAttributes rendAttr = new RenderingAttributes();
                    rendAttr.setDepthBufferEnable(true);
                    Color c = ca.getColor();
                    ColoringAttributes color = new ColoringAttributes(c.getRed()/255f, c.getGreen()/255f, c.getBlue()/255f, ColoringAttributes.SHADE_FLAT);
                    Appearance a = new Appearance();
                    LineAttributes la = new LineAttributes(1F, LineAttributes.PATTERN_SOLID, false);
                    a.setLineAttributes(la);
                    a.setColoringAttributes(color);
                    
                    Object[] avs = ca.getVertices().toArray();
                    RxPoint3d[] pointArray;
                    // The annotation type decides how its vertices become one polyline.
                    if (ca.getType() == 16) {
                        // closed polygon: repeat the first vertex at the end
                        pointArray = new RxPoint3d[avs.length+1];

                        // n vertices plus the repeated first one give n closing segments.
                        AnnotationVertex vertex;
                        for (int i=0;i<avs.length;i++) {
                            vertex = (AnnotationVertex) avs[i];
                            pointArray[i]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                
                        }

                        vertex =(AnnotationVertex)avs[0];
                        pointArray[avs.length]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                    }
                    else if (ca.getType() == 15 || ca.getType() == 17 || ca.getType() == 23) {

                    	// Type 15 gives one ellipse of 37 points; 17 and 23 give three ellipses of
                    	// 109 points. Vertex 1 minus vertex 0 sets the width axis and vertex 3
                    	// minus vertex 0 the height axis, each halved for the radius, with the
                    	// ellipse centred in that rectangle.
                    	boolean ellipsoid = (ca.getType() == 17 || ca.getType() == 23);
                    
                        if (ellipsoid)
                        	pointArray = new RxPoint3d[4*27+1];
                        else
                        	pointArray = new RxPoint3d[4*9+1];

                        AnnotationVertex v0 = (AnnotationVertex) avs[0];
                        AnnotationVertex v1 = (AnnotationVertex) avs[1];
                        AnnotationVertex v3 = (AnnotationVertex) avs[3];
                        
                        double diffx, diffy, diffz, halfW, halfH, halfD;
                        
                        diffx = (v1.getX() - v0.getX())/1000;
                        diffy = (v1.getY() - v0.getY())/1000;
                        diffz = (v1.getZ() - v0.getZ())/1000;
                        halfW = 0.5*Math.sqrt(diffx*diffx + diffy*diffy + diffz*diffz);
                        Vec3 wdir = new Vec3(diffx, diffy, diffz);
                        wdir = wdir.scale(1/wdir.len());
                        
                        diffx = (v3.getX() - v0.getX())/1000;
                        diffy = (v3.getY() - v0.getY())/1000;
                        diffz = (v3.getZ() - v0.getZ())/1000;
                        halfH = 0.5*Math.sqrt(diffx*diffx + diffy*diffy + diffz*diffz);
                        Vec3 hdir = new Vec3(diffx, diffy, diffz);
                        hdir = hdir.scale(1/hdir.len());
                        
                        Vec3 corner = new Vec3(v0.getX()/1000, v0.getY()/1000, v0.getZ()/1000);
                        
                        // step is 10 degrees, so 4 * 9 steps make a full turn and the 37th point
                        // closes the ellipse.
                        double step = Math.PI/2/9;
                        
                        if (!ellipsoid) {
							for (int i = 0; i < 4*9+1; i++) {
								// Example: v0 at 0, v1 at (4000, 0, 0) and v3 at (0, 2000, 0) give
								// halfW 2 and halfH 1; i = 0 yields (4000, 1000, 0) and i = 9
								// yields (2000, 2000, 0).
								double ellipX = halfW * Math.cos(i * step) + halfW;
								double ellipY = halfH * Math.sin(i * step) + halfH;

								Vec3 tmp = corner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));
								pointArray[i] = new RxPoint3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
							}
                        }
                        
                        else {
                            // Vertex 5 sets the depth axis; all three rings pass through the box
                            // centre.
                            AnnotationVertex v5 = (AnnotationVertex) avs[5];
                            
                            diffx = (v5.getX() - v0.getX())/1000;
                            diffy = (v5.getY() - v0.getY())/1000;
                            diffz = (v5.getZ() - v0.getZ())/1000;
                            halfD = 0.5*Math.sqrt(diffx*diffx + diffy*diffy + diffz*diffz);
                            Vec3 ddir = new Vec3(diffx, diffy, diffz);
                            ddir = ddir.scale(1/ddir.len());
                            
                            // First the width-height ring at mid depth from 0 to 80 degrees; its
                            // 90-degree point is where the next ring starts.
                            Vec3 tmpCorner = corner.add(ddir.scale(halfD));
                            for (int i = 0; i < 9; i++) {
    							double ellipX = halfW * Math.cos(i * step) + halfW;
    	                        double ellipY = halfH * Math.sin(i * step) + halfH;
    	                        Vec3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));
    	                        pointArray[i] = new RxPoint3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
    						}
                            
                            int index = 9;
                            
                            // Then the full height-depth ring at mid width, 36 points; the next
                            // point, the width-height ring at 90 degrees, equals this ring's
                            // start, which closes it.
                            tmpCorner = corner.add(wdir.scale(halfW));
                            for (int i = 0; i < 4*9; i++) {
    							double ellipX = halfH * Math.cos(i * step) + halfH;
    	                        double ellipY = halfD * Math.sin(i * step) + halfD;
    	                        Vec3 tmp = tmpCorner.add(hdir.scale(ellipX)).add(ddir.scale(ellipY));
    	                        pointArray[index] = new RxPoint3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
    	                        index++;
    						}
                            
                            // Then the rest of the width-height ring from 90 to 350 degrees.
                            tmpCorner = corner.add(ddir.scale(halfD));
                            for (int i = 9; i < 4*9; i++) {
    							double ellipX = halfW * Math.cos(i * step) + halfW;
    	                        double ellipY = halfH * Math.sin(i * step) + halfH;
    	                        Vec3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));
    	                        pointArray[index] = new RxPoint3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
    	                        index++;
    						}
                            // Last the closed width-depth ring at mid height; its first point
                            // equals the width-height ring's 0-degree point, which closes that
                            // ring.
                            tmpCorner = corner.add(hdir.scale(halfH));
                            for (int i = 0; i < 4*9+1; i++) {
    							double ellipX = halfW * Math.cos(i * step) + halfW;
    	                        double ellipY = halfD * Math.sin(i * step) + halfD;
    	                        Vec3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(ddir.scale(ellipY));
    	                        pointArray[index] = new RxPoint3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
    	                        index++;
    						}
                        }
                    }
                    else if (ca.getType() == 18 || ca.getType() == 24) {
                        // box: edge path through the 8 corners
                        pointArray = new RxPoint3d[17];
                        AnnotationVertex vertex;

                        // Corners are visited in the order 0, 5, 0, 1, 4, 1, 2, 7, 2, 3, 0, 3, 6,
                        // 5, 4, 7, 6; going back over some edges lets one polyline of 16 segments
                        // cover the box.
                        vertex =(AnnotationVertex)avs[0];
                        pointArray[0]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                        vertex =(AnnotationVertex)avs[5];
                        pointArray[1]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                        
                        vertex =(AnnotationVertex)avs[0];
                        pointArray[2]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                        
                        vertex =(AnnotationVertex)avs[1];
                        pointArray[3]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                        vertex =(AnnotationVertex)avs[4];
                        pointArray[4]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                        
                        vertex =(AnnotationVertex)avs[1];
                        pointArray[5]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    

                        vertex =(AnnotationVertex)avs[2];
                        pointArray[6]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                                            
                        vertex =(AnnotationVertex)avs[7];
                        pointArray[7]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                            
                        
                        vertex =(AnnotationVertex)avs[2];
                        pointArray[8]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                          
                        vertex =(AnnotationVertex)avs[3];
                        pointArray[9]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                                                    
                        
                        vertex =(AnnotationVertex)avs[0];
                        pointArray[10]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                                            
                        vertex =(AnnotationVertex)avs[3];
                        pointArray[11]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                   
                        
                        vertex =(AnnotationVertex)avs[6];
                        pointArray[12]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                    
                        vertex =(AnnotationVertex)avs[5];
                        pointArray[13]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                        
                        
                        vertex =(AnnotationVertex)avs[4];
                        pointArray[14]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                               
                        vertex =(AnnotationVertex)avs[7];
                        pointArray[15]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                            
                        
                        vertex =(AnnotationVertex)avs[6];
                        pointArray[16]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                                                            
                    }                       
                    else {
                        // Any other type is an open polyline through its vertices in order.
                        pointArray = new RxPoint3d[avs.length];
                        
                        for (int i=0;i<avs.length;i++) {
                            AnnotationVertex vertex = (AnnotationVertex) avs[i];
                            pointArray[i]=new RxPoint3d(vertex.getX(),vertex.getY(),vertex.getZ());                 
                        }
                    }

                    // Segment i fills six doubles from i * 6 with its two endpoints: x and y
                    // scaled, z as (maxZ - z) * scaling, e.g. z 100000 with maxZ 400 and scaling
                    // 1/400 gives (400 - 100) / 400 = 0.75.
                    double[]lineCoords = new double[pointArray.length*2*3];
                    for (int i=0;i<pointArray.length-1;i++) {
                         RxPoint3d av = pointArray[i];

                         x1 = av.m_X/1000.0D;
                         y1 = av.m_Y/1000.0D;
                         z1 = av.m_Z/1000.0D;
                         lineCoords[i*6+0]=x1*java3DScaling;
                         lineCoords[i*6+1]=y1*java3DScaling;
                         lineCoords[i*6+2]=(maxZ-z1)*java3DScaling; 

                         av = pointArray[i+1];

                         x2 = av.m_X/1000.0D;
                         y2 = av.m_Y/1000.0D;
                         z2 = av.m_Z/1000.0D;
                         lineCoords[i*6+3]=x2*java3DScaling;
                         lineCoords[i*6+4]=y2*java3DScaling;
                         lineCoords[i*6+5]=(maxZ-z2)*java3DScaling;
                         
                         // Both arms of each conditional add the same two values, so mx, my and mz
                         // are the segment midpoints.
                         mx=(lineCoords[i*6+0]>lineCoords[i*6+3]?lineCoords[i*6+0]+lineCoords[i*6+3]:lineCoords[i*6+3]+lineCoords[i*6+0])/2.0;
                         my=(lineCoords[i*6+1]>lineCoords[i*6+4]?lineCoords[i*6+1]+lineCoords[i*6+4]:lineCoords[i*6+4]+lineCoords[i*6+1])/2.0;
                         mz=(lineCoords[i*6+2]>lineCoords[i*6+5]?lineCoords[i*6+2]+lineCoords[i*6+5]:lineCoords[i*6+5]+lineCoords[i*6+2])/2.0;
                         // Type 20 labels every segment at its midpoint with its length before
                         // scaling times pixelsize, to two decimals: (0, 0, 0) to (3000, 4000, 0)
                         // gives 5, times 0.2 gives 1.00.
                         if (ca.getType() == 20) {
                             Point3d p = new Point3d(mx,my,mz);
                             labels.add(p);
                             double dist = Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2)+(z1-z2)*(z1-z2));
                             labelsS.add(df.format(dist*pixelsize));
                         }

                         // Type 21 labels the end of its first segment with the third
                         // colon-separated part of the view name, cut to what follows "Angle" plus
                         // one character, e.g. "a:b:Angle 45" gives "45"; with no third part the
                         // label is "?".
                         if (ca.getType() == 21 && i==0) {
                             // the angle text is taken from the view name
                             Point3d p = new Point3d(lineCoords[i*6+3],lineCoords[i*6+4],lineCoords[i*6+5]);
                             labels.add(p);
                             String[] sp = view.getViewName().split(":");
                             String ang = "?";
                             if( sp.length>2)
                                 ang = sp[2];
                             int ann = ang.indexOf("Angle");
                             if (ann >=0)
                             {
                                 ang=ang.substring(ann+6,ang.length());
                                 int pannamepos = ang.indexOf(":");
                                 if( pannamepos >0)
                                     ang=ang.substring(0,pannamepos);
                             }
                             labelsS.add(ang);
                         }
                    }

                    LineArray lineArray = new LineArray(lineCoords.length, LineArray.COORDINATES); 
                    lineArray.setCapability(1);

                    lineArray.setCoordinates(0, lineCoords);
                    Shape3D annoShape = new Shape3D(lineArray, a);
                    
                    bg.addChild(annoShape);
                }
            }
            // Labels are added only with Direct3D, pairing each point with its text by index.
            if (m_Direct3D == true)
            {
                Object[]pts = labels.toArray();
                Object[]labs = labelsS.toArray();
                for (int i=0;i<pts.length;i++)
                {
                    Point3d p = (Point3d)pts[i];
                    String s = (String)labs[i] ;
                    bg.addChild(AxisRenderer.createLabel(s,(float)p.x,(float)p.y,(float)p.z));
                }
            }

            // Named with the key that clearMeasurementAnnos matches on the next call for it.
            bg.compile();
            bg.setName(uiKey);
            m_MeasurementSwitch.addChild(bg);
        }
    }
    
    /**
     * Removes branches named uiKey, or every branch for a null key. Branches are collected first,
     * because removing while indexing would shift the later children.
     */
    private void clearMeasurementAnnos(String uiKey)
    {
        //remove old measurements of same key in order to set the measurement anno once again
        int cn = m_MeasurementSwitch.numChildren();
        LinkedList<BranchGroup>bgs = new LinkedList<BranchGroup>();
        for (int i=0;i<cn;i++)
        {
            Node n = m_MeasurementSwitch.getChild(i);
            if (n instanceof BranchGroup)
                bgs.add((BranchGroup)n);
       	}
        if (uiKey==null)
        {
            for (BranchGroup bgr:bgs)
                m_MeasurementSwitch.removeChild(bgr);
        }
        else
        {
            for (BranchGroup bgr:bgs)
            {
                String name = bgr.getName();
                if (name!=null && name.equals(uiKey))
                    m_MeasurementSwitch.removeChild(bgr);
            }
        }
    }
    
    /**
     * Same collect-then-remove pattern for implant branches; a null key empties the switch.
     */
    private void clearImplants(String uiKey)
    {
        //remove the implant branch groups with the given key, or all if the key is null
        int cn = m_ImplantSwitch.numChildren();
        LinkedList<BranchGroup>bgs = new LinkedList<BranchGroup>();
        for (int i=0;i<cn;i++)
        {
            Node n = m_ImplantSwitch.getChild(i);
            if (n instanceof BranchGroup)
                bgs.add((BranchGroup)n);
       	}
        if (uiKey==null)
        {
            for (BranchGroup bgr:bgs)
                m_ImplantSwitch.removeChild(bgr);
        }
        else
        {
            for (BranchGroup bgr:bgs)
            {
                String name = bgr.getName();
                if (name!=null && name.equals(uiKey))
                    m_ImplantSwitch.removeChild(bgr);
            }
        }
    }
    
    /**
     * Same collect-then-remove pattern for nerve branches; a null key empties the switch.
     */
    private void clearNerves(String uiKey)
    {
        //remove the nerve branch groups with the given key, or all if the key is null
        int cn = m_NerveSwitch.numChildren();
        LinkedList<BranchGroup>bgs = new LinkedList<BranchGroup>();
        for (int i=0;i<cn;i++)
        {
            Node n = m_NerveSwitch.getChild(i);
            if (n instanceof BranchGroup)
                bgs.add((BranchGroup)n);
       	}
        if (uiKey==null)
        {
            for (BranchGroup bgr:bgs)
                m_NerveSwitch.removeChild(bgr);
        }
        else
        {
            for (BranchGroup bgr:bgs)
            {
                String name = bgr.getName();
                if (name!=null && name.equals(uiKey))
                    m_NerveSwitch.removeChild(bgr);
            }
        }
    }

    /**
     * The mask starts empty, so no explorer plane shows until doUpdate sets its bit; children X, Y
     * and Z take bits 0, 1 and 2.
     */
    public BranchGroup createExplorerPlaneBranchGP() {
        m_ExplorerPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_XPlane = new PlanarShape(m_XPlaneValueAttr);
        m_ExplorerPlaneSwitch.addChild(m_XPlane.getShape());
        m_YPlane = new PlanarShape(m_YPlaneValueAttr);
        m_ExplorerPlaneSwitch.addChild(m_YPlane.getShape());
        m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
        m_ExplorerPlaneSwitch.addChild(m_ZPlane.getShape());

        BranchGroup root = new BranchGroup();
        root.addChild(m_ExplorerPlaneSwitch);
        root.compile();

        return root;
    }

    /**
     * Child order fixes the mask bits doUpdate uses; the panoramic shape alone sits in its own
     * detachable branch so updatePanoramicPlanes can replace it.
     */
    public BranchGroup createPanoramicPlaneBranchGP() {
        m_PanoramicPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
      
        m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());
        m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
        m_PanoramicBranch = new BranchGroup();
    	m_PanoramicBranch.setCapability(BranchGroup.ALLOW_DETACH);
    	m_PanoramicBranch.addChild(m_PanoramicPlane.getShape());
        m_PanoramicPlaneSwitch.addChild(m_PanoramicBranch);    
        m_AxialPlane = new PlanarShape(m_AxialPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_AxialPlane.getShape());
        m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

        BranchGroup root = new BranchGroup();
        root.addChild(m_PanoramicPlaneSwitch);
        root.compile();
        return root; 
    }

    
    /**
     * Five TMJ planes take bits 0 to 4 in the order added; the mask starts empty.
     */
    public BranchGroup createTMJPlaneBranchGP() {
        m_TMJPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());
        m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());
        m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());
        m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());
        m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());

        BranchGroup root = new BranchGroup();
        root.addChild(m_TMJPlaneSwitch);
        root.compile();
        return root; 
    }
    
    /**
     * Built in mask mode and then switched to show all children; doUpdate afterwards toggles all
     * or none with the nerve toggle. The child capabilities let updateNerves add and remove
     * branches while the scene is live.
     */
    public BranchGroup createNerveBranchGP() {
        m_NerveSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
        m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        BranchGroup root = new BranchGroup();
        root.addChild(m_NerveSwitch);
        root.compile();
        return root;
    }

    /**
     * Same layout as the nerve switch, used by updateImplants, removeImplant and resetImage.
     */
    public BranchGroup createImplantBranchGP() {
        m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        BranchGroup root = new BranchGroup();
        root.addChild(m_ImplantSwitch); 
        root.compile();
        return root;
    }
    
    /**
     * Same layout again for region branches, filled by updateRegions.
     */
    public BranchGroup createRegionBranchGP() {
        m_RegionSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
        m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        BranchGroup root = new BranchGroup();
        root.addChild(m_RegionSwitch); 
        root.compile();
        return root;
    }
    
    /**
     * Removes index 0 until each attach group is empty; both setup methods call it before adding
     * their branches.
     */
    private void clearAttach() {
        while (staticAttachGroup.numChildren() > 0) {
            staticAttachGroup.removeChild(0);
        }
        while (m_DynamicAttachGroup.numChildren() > 0) {
            m_DynamicAttachGroup.removeChild(0);
        }

    }

    /**
     * MouseBehaviorCallback hook: after a mouse behavior changes a transform, Axis2DRenderer
     * receives the current eye point.
     */
    public void transformChanged(int type, Transform3D xform) {
        m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
    }

    public void eyePtChanged() {
        m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
    }

    /**
     * The origin of the view platform's space, carried into world space, is the eye position.
     */
    private Point3d getCurrentEyePoint() {

        Transform3D viewTrans = new Transform3D();
        universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTrans);
        Point3d eyePnt = new Point3d();
        viewTrans.transform(eyePnt);
        return eyePnt;

    }

    /**
     * Always returns 0.0.
     */
    public double calcRenderSize() {
        return 0.0;
    }

    public Switch getCoordSwitch() {
        return coordSwitch;
    }

    public Switch getVOIBoxSwitch() {
    	return voiBoxSwitch;
    }
    
    public Switch getImplantSwitch() {
        return m_ImplantSwitch;
    }

    public Switch getRegionSwitch() {
        return m_RegionSwitch;
    }
    
    public Switch getExplorerSwitch() {
        return m_ExplorerPlaneSwitch;
    }

    public Switch getPanoramicSwitch() {
        return m_PanoramicPlaneSwitch;
    }

    public Switch getMeasurementSwitch() {
        return m_MeasurementSwitch;
    }

    public Switch getNerveSwitch() {
        return m_NerveSwitch;
    }

    /**
     * Switch of the overlay added most recently, or null before any overlay is added.
     */
    public Switch getOverlaySwitch() {
        return m_OverlaySwitch;
    }
    
    /**
     * Colour lookup table that initContext installs in the context.
     */
    static final int[] defcolors = {-16777216, -16711423, -16645887, -16580095, -16514559, -16448766, -16383230,
            -16317693, -16251901, -16186364, -16120572, -16055036, -15989243, -15923707, -15857914, -15792378,
            -15726586, -15661049, -15595257, -15529720, -15463928, -15398392, -15332599, -15267063, -15201271,
            -15135734, -15069942, -15004405, -14938613, -14873076, -14807284, -14741748, -14675955, -14610419,
            -14544627, -14479090, -14413298, -14347761, -14281969, -14216433, -14150896, -14085104, -14019567,
            -13953775, -13888238, -13822446, -13756910, -13691117, -13625581, -13559789, -13494252, -13428460,
            -13362923, -13297131, -13231595, -13165802, -13100266, -13034473, -12968937, -12903145, -12837608,
            -12771816, -12706279, -12640487, -12574950, -12509158, -12443622, -12377829, -12312293, -12246500,
            -12180708, -12115172, -12049379, -11983843, -11918050, -11852258, -11786722, -11720929, -11655393,
            -11589600, -11524064, -11458272, -11392479, -11326943, -11261150, -11195358, -11129822, -11064029,
            -10998237, -10932700, -10866908, -10801372, -10735579, -10669787, -10604250, -10538458, -10472666,
            -10407129, -10341337, -10275544, -10210008, -10144216, -10078423, -10012887, -9947094, -9881302, -9815766,
            -9749973, -9684181, -9618388, -9552852, -9487060, -9421267, -9355731, -9289938, -9224146, -9158354,
            -9092817, -9027025, -8961232, -8895696, -8829904, -8764111, -8698319, -8632526, -8566990, -8501198,
            -8435405, -8369869, -8304076, -8238284, -8172492, -8106699, -8041163, -7975370, -7909578, -7844042,
            -7777993, -7712457, -7646664, -7580872, -7515336, -7449543, -7383751, -7317958, -7252422, -7186374,
            -7120837, -7055045, -6989252, -6923460, -6857668, -6792131, -6726339, -6660546, -6594754, -6529218,
            -6463169, -6397633, -6331840, -6266048, -6200256, -6134719, -6068671, -6003134, -5937086, -5871550,
            -5805757, -5739965, -5674172, -5608636, -5542588, -5477051, -5411259, -5345466, -5279674, -5213882,
            -5148089, -5082553, -5016504, -4950968, -4885176, -4819383, -4753591, -4687798, -4622006, -4556214,
            -4490421, -4424372, -4358577, -4292784, -4226734, -4160684, -4094889, -4028839, -3963045, -3896739,
            -3830944, -3764894, -3699100, -3633050, -3566999, -3500949, -3434899, -3369105, -3303054, -3237004,
            -3170953, -3105159, -3039108, -2973315, -2907008, -2841213, -2775163, -2709113, -2643062, -2577011,
            -2510961, -2444911, -2378859, -2313065, -2246759, -2180708, -2114913, -2048862, -1982556, -1916761,
            -1850710, -1784659, -1718609, -1652558, -1586507, -1520200, -1454150, -1388355, -1322304, -1255997,
            -1189946, -1123895, -1058101, -991793, -925742, -859691, -793385, -727333, -661282, -595487, -529180,
            -463130, -397078, -331027, -264720, -198669, -132617, -66566, -259};
}
