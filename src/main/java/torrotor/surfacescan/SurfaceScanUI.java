/*
 * Shows surface scans in a Java 3D canvas, with an object browser tree below it and collapsible
 * control sections beside it. Each scan or phantom is a ControllableShape3D alone in a BranchGroup
 * under m_RootTG. The tree reads its rows from the scene graph on every query. Trim, trim reset
 * and the deviation map rebuild a shape by inserting a new group at the old child index. setCImage
 * loads the main scan and the scans listed in its SurfaceParams, clearAllSurfaceScans writes
 * camera, adjustment, measurement and trim state back before emptying the scene, and fitting moves
 * the group A shape onto group B with JICP through the IFittingReporter callbacks.
 */
package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;
import romexis_lib_imaging.types.CImage;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import javax.media.j3d.Appearance;
import javax.media.j3d.Texture2D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import belsatec.res.img.ResImg;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import javax.media.j3d.Group;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Matrix4d;
import torrotor.renderer.MatrixOp;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import romexis_lib_imaging.typesg.SurfaceParams;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.types.CAnnotation;
import javax.swing.ImageIcon;
import javax.vecmath.Vector3f;
import torrotor.renderer.RendererPanelRT;
import java.awt.Graphics2D;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.vecmath.AxisAngle4d;
import ralradex.tools.FileTools;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import norrevia.NorreVia;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.panoramic.Model2D;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.SlicePanel;
import ralradex.types.CLocalSettings;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/*
 * Surface scan user interface: its panels, toolbar buttons, 3D scene objects
 * and calibration model settings.
 */
/**
 * 3D surface scan view with a Java3D canvas above an object browser and optional renderer panel,
 * and a column of collapsible control sections on the right. It listens for action mode and module
 * changes, and reports fitting progress.
 *
 * Builds the surface scan control panels: rendering mode buttons and measurement buttons, each
 * section also recorded in m_ButtonList after its label.
 *
 * User interface for viewing surface scans in the 3D view.
 *
 * Swing and Java 3D front end for surface scans. Each scan or phantom goes under m_RootTG in its
 * own BranchGroup that wraps one ControllableShape3D, and it gets a matching leaf in the object
 * tree.
 */
public class SurfaceScanUI extends AbstractUI implements
	  ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

    /**
     * Action controller built in the constructor with the UI key "S", the same key getUIKey
     * returns. getController hands it out, and moduleChangePerformed forwards zoom, overlay and
     * generation state changes to it.
     */
    SurfaceScanActionController m_Controller;

    // ******** ATTRIBUTES ********
    //-- general --------------------------------------------------------------------------------------
    private JPanel m_ControlPanel;

    // UI window layout
    protected JPanel m_BufferPanelLeft; // left of canvas buffer panel
    protected JPanel m_BufferPanelRight; // right of canvas buffer panel
    /**
     * Vertical split with the 3D canvas panel on top and m_LowerPanel below. The renderer's
     * maximize and restore actions move its divider, and the restore action reads its width and
     * height to size the renderer canvas.
     */
    protected JSplitPane m_CenterPanel; // Center split panel
    protected JPanel m_UpperPanel; // Upper part of center split panel
    /**
     * Horizontal split between the object browser (left) and the renderer area (right). Its
     * divider location is saved and restored by the renderer maximize and restore actions.
     */
    protected JSplitPane m_LowerPanel; // Lower part of center split panel
    //left and right panel of the lower panel
    protected JPanel m_LowerLeftPanel;
    /**
     * Replaced in createGUI by the container from createRendPanel when a renderer panel exists.
     * moduleChangePerformed adds m_RendererPanel to it when this module becomes active and removes
     * it again when another module is chosen.
     */
    protected JPanel m_LowerRightPanel;
    protected JPanel m_RendControlsPanel; // rendering controls
    protected JPanel m_RendLabelPanel; // renderer title label
    
    /**
     * Opens and closes the right-hand sections by index: 0 general, 1 image processing, 2
     * rendering mode, 3 ROI, 4 trim, 5 measurement, 6 fitting and 7 renderer. Index 7 is
     * registered only when a renderer panel was supplied.
     */
    protected AbstractUI.PanelFiFo m_PanelFiFo;
    // surface renderer panel
    protected AbstractRenderingPanel m_RendererPanel;
    // fitting setting dialog
    protected FittingSettingsDlg m_FittingSettingsDlg;
    /**
     * Supplies the maximum deviation that onShowDeviation uses as the half width of the colour
     * scale. The automatic calibration sets it to 1 before it starts.
     */
    protected ShowDeviationSettingsDlg m_ShowDeviationSettingsDlg;

    protected PropertyChangeListener m_LowerPanelListener;

    // Proface image adjustment for output
    protected ProFaceImageControl m_ProfaceImageControl = null;
    /**
     * Contrast, brightness and sharpen mirror the three adjustment sliders. setCImage loads them
     * from the scan's attributes 730, 731 and 732 when those are not -1, and clearAllSurfaceScans
     * writes them back to the scan and zeroes them.
     */
    private int m_Contrast = 0;
    // Default brightness
    private int m_Brightness = 0;
    // Default sharpen
    private int m_Sharpen = 0;

    /**
     * Set by addCImage after it adjusts a scan's texture and by clearAllSurfaceScans. The next
     * move of any adjustment slider then replaces m_ProfaceImageControl with a new one bound to
     * the selected model's texture.
     */
    private boolean m_ImageChanged = false;

    // UI control panels
    protected JPanel m_GeneralControlsPanel;
    protected JPanel m_GeneralControlsLabelPanel;
    protected JPanel m_AdjustPanel;
    protected JPanel m_AdjustLabelPanel;
    protected JPanel m_ROIControlsPanel;
    protected JPanel m_ROIControlsLabelPanel;
    protected JPanel m_TrimControlsPanel;
    protected JPanel m_TrimControlsLabelPanel;
    protected JPanel m_RendModeControlsPanel;
    protected JPanel m_RendModeControlsLabelPanel;
    protected JPanel m_MeasurementControlsPanel;
    protected JPanel m_MeasurementControlsLabelPanel;
    protected JPanel m_FittingControlsPanel;
    protected JPanel m_FittingControlsLabelPanel;

    // Deviation image variables
    protected BufferedImage m_DeviationPaletteImage; // Palette background image
    // for deviation score
    // indicator
    protected BufferedImage m_DeviationScaleImage; // Scale indicator image

    /**
     * Last mode chosen by a mode button. Each mode button stores its mode here when switched on
     * and leaves the value alone when switched off, which returns the canvas to VIEW.
     */
    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

    // UI panel controls
    protected JToggleButton m_MoveButton;
    //region of interest
    protected JToggleButton m_ROIButton;

	/** Shape rendering mode buttons: */
    protected JToggleButton m_WireframeButton;
    // show surface -button 
    protected JToggleButton m_SurfaceButton;
    //show corresponding measurements between two surfaces
    protected JToggleButton m_ShowMeasButton;
    //one surface measurement
    protected JToggleButton m_MeasureButton;
    //distance measurement
    protected JToggleButton m_2SurfaceMeasButton;
    /**
     * Mode button for selecting measurements. It is one of the six entries in m_ModeButtons, so
     * switching it on switches the other mode buttons off through their own actions.
     */
    protected JToggleButton m_SelectMeasButton;
    // show deviation map -button 
    protected JToggleButton m_DeviationButton;

    /**
     * Flat list returned by getButtonList. Each section builder appends its label String and then
     * that section's buttons, so the list runs label, buttons, label, buttons in the order
     * createGUI builds the sections.
     */
    protected java.util.LinkedList<Object> m_ButtonList = new java.util.LinkedList<Object>();

    // ====================================================================
    // Java3D Variables

    private SimpleUniverse m_Universe = null;
    private PMCanvas3D m_Canvas; // Canvas 3D that is used to display 3D object
    private Transform3D m_T3d; // Transform3D that is used to transform 3D object
    /**
     * Identity transform that createSceneGraph multiplies into m_T3d. Nothing else in this class
     * changes it.
     */
    private Transform3D m_Translation = new Transform3D();
    /**
     * Parent of one BranchGroup per scan or phantom. createSceneGraph gives it the capabilities
     * that let addCImage, setCImage and clearAllSurfaceScans add and remove children while the
     * scene is live.
     */
    private TransformGroup m_RootTG; // 3D object that is added to the scene
    /**
     * Created in createSceneGraph and passed to the PMCanvas3D constructor together with
     * m_Background. createSceneGraph must therefore run before the canvas is built.
     */
    private DirectionalLight m_Light1; //Light source
    //content to display
    private BranchGroup m_Scene;
    private Background m_Background;
    /**
     * Control widget switch taken from ControllableShape3D and added first to the scene root.
     */
    private Switch m_ControlWidgetSwitch;

    // Java 3D Transform that maps coordinate data from the control space to the
    // virtual world space
    private TransformGroup m_ControlInWorldTfxGrp = null;
    
    // this flag shows if UI is in calibration mode
    private boolean m_calibrating = false;

    // Tree visualization
    private JTree m_OBTree;
    /**
     * Tree model whose answers are recomputed from m_Scene on each call instead of being stored.
     */
    private ObjectBrowserModel m_OBModel;
		
    /**
     * The single root of the object browser. It is created at field initialisation, before
     * createGUI builds ObjectBrowserModel, whose constructor passes it to the superclass.
     */
    public RootNode m_ROOT = new RootNode();
    /**
     * Posted through SwingUtilities.invokeLater after each scene change. It refreshes the tree
     * with updateUI unless m_calibrating is set.
     */
    private Runnable m_OBTreeUpdater;
    /**
     * Header row that CheckRenderer and CheckEditor return for the root node, showing the
     * upper-cased images label.
     */
    JPanel m_ChkBoxPanel;
    JLabel m_ChkBoxLabel;

    // Current image
    CImage m_CurrentScan;
    /**
     * Image ID of the scan loaded by setCImage. CSListener enables the adjustment sliders only
     * when the selected shape's image ID equals it.
     */
    int m_MainImageId = 0;
    int m_SelectedImageId = 0;
    /**
     * Reused buffer that the fitting callbacks fill with the Euler angles of each reported offset.
     */
    Vector3d m_EulerAngles = new Vector3d();

    /**
     * Filled once at the end of createGUI, after every panel has created its buttons, and walked
     * by untoggleModeButtons.
     */
    JToggleButton[] m_ModeButtons = null;

    /**
     * Three decimals for fit errors: 0.04217 prints as "0.042".
     */
    DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");

	/** Decimal formatter for the area message: */
    DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");

    Cursor m_OldCursor = null;

    // JICP fit related variables
    JICP m_JICP = null;
    /**
     * The main frame's glass pane, made visible while a fit runs. createGUI adds a press listener
     * to it that cancels the running JICP once the progress monitor reports it was cancelled.
     */
    Component m_OldGlassPane = null;
    /**
     * Non-null while a fit shows progress. onFitAfterToBefore waits for it to become null before
     * starting another fit, and reportFinalResult or a cancellation sets it back to null.
     */
    ProgressMonitor m_ProgressMonitor = null;
    /**
     * Incremented once per intermediate report and passed to the progress monitor, whose maximum
     * is the iteration limit.
     */
    int m_Progress = 0;

	 ////////////////////////////
	 //ProFace calibration
    private ControllableShape3D m_GroupA = null;
    /**
     * Group B shape, the X point set of the fit: its points are moved into world space and serve
     * as the target. Group A is the P set, and the fit moves the group A shape.
     */
    private ControllableShape3D m_GroupB = null;
	
    /**
     * Shape that shows the deviation colour map. getImageBranchGroup sets it for any model whose
     * colour map flag is on, and switching the deviation button off restores this shape's normal
     * appearance.
     */
    private ControllableShape3D m_DeviationControl = null;

	/**
	 * The ordinals are stored in SurfaceModel through setToGroup and compared with getGroup, so
	 * NONE, A and B map to 0, 1 and 2 and must keep this order.
	 */
	public enum FITGroup {NONE, A, B}					// FIT group names

    // Calibration phantom models
    private ControllableShape3D m_CALIB_ProFaceCS = null;
    /**
     * The four calibration shapes are recorded by checkForCalibrationObjects during fits.
     * saveProFaceCalibration refuses to run until all four are set, and setCImage clears them.
     */
    private ControllableShape3D m_CALIB_STLProFaceCS = null;
    private ControllableShape3D m_CALIB_CBVTCS = null;
    private ControllableShape3D m_CALIB_STLCBVTCS = null;
    private final String CALIBRATION_MODEL_FOLDER = "tools/proface/";
    private final String CALIBRATION_MODEL_FILE_PROFACE_STL = "phantom_proface.stl";
    private final String CALIBRATION_MODEL_FILE_PROFACE_XYZ = "phantom_proface.xyz";
    private final String CALIBRATION_MODEL_FILE_CBVT_STL = "phantom_cbvt.stl";
    private final String CALIBRATION_MODEL_FILE_CBVT_XYZ = "phantom_cbvt.xyz";
    private final String CALIBRATION_MODEL_FILE_PROFACE_PRO = "phantom_proface.pro";
    private final String CALIBRATION_MODEL_FILE_CBVT_PRO = "phantom_cbvt.pro";
    /**
     * Receives this UI so that it can work on the scene's shapes. The automatic calibration calls
     * calibrateOverlay on it from a background thread.
     */
    private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);

    private int m_xDim;
    private int m_yDim;
    private int m_zDim;

    /**
     * Constructor
     *
     * @param owner -
     *            Frame referrence
     *
     */
    public SurfaceScanUI(JFrame owner, VoxelCube voxelCube,
	    CubeOrientation orientation, boolean rendererEnabled,
	    AbstractRenderingPanel rendererPanel, Img3DModule parentModule,
	    ImageController imgController,
	    SliceControllerSurfaceScan sliceController) {
	// The superclass must be built first because createGUI below relies on its fields, such as the
	// sliders, m_VoxelCube and m_Img3DModule.
	super(owner, voxelCube, orientation, rendererEnabled, rendererPanel,
	      parentModule, imgController);
	m_Controller = new SurfaceScanActionController(sliceController,
		imgController, voxelCube, orientation, "S");
	m_PanelFiFo = new AbstractUI.PanelFiFo();
	m_RendererPanel = rendererPanel;
	// Both dialogs are created before createGUI so that every button action built there can use
	// them when clicked.
	m_FittingSettingsDlg = new FittingSettingsDlg(owner);
	m_ShowDeviationSettingsDlg = new ShowDeviationSettingsDlg(owner);
	
	// Voxel cube dimensions are captured once at construction.
	m_xDim = voxelCube.getSizeX();
	m_yDim = voxelCube.getSizeY();
	m_zDim = voxelCube.getSizeZ();
	// Runs last, after the controller, the panel FIFO and the dialogs it uses exist.
	createGUI();
    }

	/**
	 * Draws each shape row with the panel that createOBTreeLeafPanel attached to the shape, and
	 * the root row with the shared header panel. The tree therefore shows live Swing components
	 * owned by the shapes.
	 */
	class CheckRenderer implements TreeCellRenderer
	{
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			if (value instanceof ControllableShape3D) {
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}
			// Else we are on a root node --> return a dummy component
			return m_ChkBoxPanel;
		}
	}

    /**
     * Builds the view in a fixed order: scene graph and canvas, then the control sections, the
     * slider listeners, the object browser, the renderer actions, the split panes, and last the
     * mode button array, cell renderer and editor, and glass pane listener. Later steps read
     * fields set by earlier ones.
     */
    private void createGUI() {
        // The annotation buttons are created here so that moduleChangePerformed can deselect them
        // without null checks.
        m_DrawArrowButton = new JToggleButton();
        m_DrawTextButton = new JToggleButton();
        m_DrawRectButton = new JToggleButton();
        m_DrawEllipseButton = new JToggleButton();

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        m_Scene = new BranchGroup();
        // createSceneGraph fills m_Scene and sets m_Light1 and m_Background, which the canvas
        // constructor takes, so it must run first.
        createSceneGraph(m_Scene);
        m_Canvas = new PMCanvas3D(config, false, m_Scene, m_Light1, m_Background);
        // This UI receives the canvas's action mode changes; event id 70 starts the quick snapshot
        // in actionModeChangePerformed.
        m_Canvas.addModeChangeListener(this); //tell what action list is used

        m_Universe = m_Canvas.getUniverse();

        // The compiled scene is attached once. Later scene changes go through m_RootTG, whose
        // capabilities allow adding and removing children.
        m_Universe.addBranchGraph(m_Scene);

        //Deviation-color palette
        m_DeviationPaletteImage = SurfaceDeviationCalculator.getDeviationColorMap();

        //upper panel: Java3D canvas3D
        m_UpperPanel = new JPanel();
        m_UpperPanel.setLayout(new BorderLayout());
        // A zero minimum size lets the split pane divider move all the way to the edge over the
        // canvas.
        m_UpperPanel.setMaximumSize(new Dimension(0,0));
        m_UpperPanel.setMinimumSize(new Dimension(0,0));
        m_UpperPanel.add(m_Canvas);
        m_UpperPanel.setBackground(Color.BLACK);

        //lower panel
        //lower left panel
        m_LowerLeftPanel = PanelFactory.createEmptyPanel(1);
        m_LowerLeftPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        //lower right panel
        m_LowerRightPanel = PanelFactory.createEmptyPanel(1);
        m_LowerRightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_ControlPanel = PanelFactory.createEmptyPanel(1);
        // Caps the control column at 100 pixels wide while letting it stretch vertically.
        m_ControlPanel.setMaximumSize(new Dimension(100,9999));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
        Border outer = BorderFactory.createEmptyBorder(0, 5, 0, 5);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

        m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Sum of the header heights with every section closed: 36 for each of the first six
        // sections, 26 for fitting and 46 for the renderer header when present. For example 6 × 36
        // + 26 + 46 = 288 with a renderer; this total is passed to setClosedSize.
        int closedSum = 0;

        //general controls panel
        m_GeneralControlsPanel = createGeneralControlsPanel();
        m_GeneralControlsLabelPanel = getLabelPanel(ResImg3D.L_GENERAL, true);
        m_GeneralControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // The header click goes through m_PanelFiFo with the same index the section is
                // registered under below, not through setVisible.
                if (m_GeneralControlsPanel.isVisible())
                    m_PanelFiFo.close(0);
                else
                    m_PanelFiFo.open(0);
            }
        });
        closedSum += 36;
        // Index 0 ties the section to the close(0) and open(0) calls above. The label passed is
        // the fourth component of the label panel.
        m_PanelFiFo.addElement(0, m_GeneralControlsPanel, (JLabel)(m_GeneralControlsLabelPanel.getComponent(3)));
        m_GeneralControlsPanel.setVisible(true);

        m_ControlPanel.add(m_GeneralControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_GeneralControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        //add image processing panel
        m_AdjustPanel = createAdjustPanel();
        m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_AdjustPanel.isVisible())
                    m_PanelFiFo.close(1);
                else
                    m_PanelFiFo.open(1);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(1, m_AdjustPanel, (JLabel)(m_AdjustLabelPanel.getComponent(3)));
        m_AdjustPanel.setVisible(true);

        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));                
        m_ControlPanel.add(m_AdjustPanel);                
        m_ControlPanel.add(Box.createVerticalStrut(10));

        //change listener for contrast
        m_WindowSliderChangeListener = new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                // Works on the selected shape, or on the only shape when just one exists; shapes
                // whose user data is not a SurfaceModel are ignored.
                ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(csAdjust != null && csAdjust.getUserData() != null && csAdjust.getUserData() instanceof SurfaceModel){
                    SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();
                        // A new ProFaceImageControl is created on first use and after a scan
                        // change, and the model's adjust flag is cleared so that the binding block
                        // below runs for the current texture.
                        if(m_ProfaceImageControl == null || m_ImageChanged == true){
                            //initialize ProFaceImageControl if a new object was loaded
                            m_ProfaceImageControl = new ProFaceImageControl();
                            sm.setAdjustBrightnessContrastSharpness(false);
                        }

                        // With texture support and the adjust flag clear, the texture is switched
                        // on, the control is bound to the model's current Texture2D, Appearance
                        // and texture image, and that appearance is put back on the shape.
                        if(sm != null && sm.getTextureSupport() && !sm.getAdjustBrightnessContrastSharpness()){
                            sm.setShowTexture(true);
                            sm.setAdjustmentStarted(true);
                            Appearance app = sm.getAppearance();
                            Texture2D texture = (Texture2D)app.getTexture();

                            //get buffered image
                            BufferedImage bImage = sm.getTexture();

                            m_ProfaceImageControl.setFields(texture, app, bImage); 
                            m_ImageChanged = false;

                            //apply the appearance to the shape
                            if (app != null && csAdjust.getShape() != null){
                                csAdjust.getShape().setAppearance(app);
                            }
                        }
                        // Both values are read from the sliders, so moving either slider applies
                        // the pair. For example contrast 10 and brightness -5 are passed together
                        // to updateImage.
                        m_Contrast = m_WindowSlider.getValue();
                        m_Brightness = m_LevelSlider.getValue();

                        m_WindowLabel.setText(Integer.toString(m_Contrast));

                        //updates both the contrast and brightness of the image
                        m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
                }
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        //change listener for level
        m_LevelSliderChangeListener = new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                // The brightness listener repeats the contrast listener's steps; only the label it
                // updates differs.
                ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(csAdjust != null && csAdjust.getUserData() != null && csAdjust.getUserData() instanceof SurfaceModel){
                    SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();

                        if(m_ProfaceImageControl == null || m_ImageChanged){
                            //initialize ProFaceImageControl if a new object was loaded
                            m_ProfaceImageControl = new ProFaceImageControl();
                            sm.setAdjustBrightnessContrastSharpness(false);
                        }

                        if(sm != null && sm.getTextureSupport() && !sm.getAdjustBrightnessContrastSharpness()){
                            sm.setShowTexture(true);
                            sm.setAdjustmentStarted(true);
                            Appearance app = sm.getAppearance();
                            Texture2D texture = (Texture2D)app.getTexture();

                            //get buffered image
                            BufferedImage bImage = sm.getTexture();

                            m_ProfaceImageControl.setFields(texture, app, bImage); 
                            m_ImageChanged = false;

                            //apply the appearance to the shape
                            if (app != null && csAdjust.getShape() != null){
                                csAdjust.getShape().setAppearance(app);
                            }
                        }

                        m_Contrast = m_WindowSlider.getValue();
                        m_Brightness = m_LevelSlider.getValue();

                        m_LevelLabel.setText(Integer.toString(m_Brightness));

                        //updates both the contrast and brightness of the image
                        m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness); 

                }
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        //change listener for sharpen
        m_SharpenSliderChangeListener = new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(csAdjust != null && csAdjust.getUserData() != null && csAdjust.getUserData() instanceof SurfaceModel){
                    SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();

                        if(m_ProfaceImageControl == null || m_ImageChanged){
                            //initialize ProFaceImageControl if a new object was loaded
                            m_ProfaceImageControl = new ProFaceImageControl();
                            sm.setAdjustBrightnessContrastSharpness(false);
                            // Unlike the other two listeners, this one also clears the
                            // adjustment-started flag on a fresh control. Its binding condition
                            // additionally needs that flag clear, so once any listener has bound a
                            // model, sharpen moves reuse that binding.
                            sm.setAdjustmentStarted(false);
                        }

                        if(sm != null && sm.getTextureSupport() && !sm.getAdjustmentStarted() && !sm.getAdjustBrightnessContrastSharpness()){
                            sm.setShowTexture(true);
                            sm.setAdjustmentStarted(true);

                            Appearance app = sm.getAppearance();
                            Texture2D texture = (Texture2D)app.getTexture();

                            //get buffered image
                            BufferedImage bImage = sm.getTexture();

                            m_ProfaceImageControl.setFields(texture, app, bImage); 
                            m_ImageChanged = false;

                            //apply the appearance to the shape
                            if (app != null && csAdjust.getShape() != null){
                                csAdjust.getShape().setAppearance(app);
                            }
                        }

                        // Only the sharpen value is read here, and the single-argument updateImage
                        // leaves contrast and brightness as they were.
                        m_Sharpen = m_SharpenSlider.getValue();

                        m_SharpenLabel.setText(Integer.toString(m_Sharpen));

                        //updates only the sharpness
                        m_ProfaceImageControl.updateImage(m_Sharpen);
                }
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        //set slider values
        setWindow(m_WindowSlider.getValue());
        setLevel(m_LevelSlider.getValue());
        setSharpen(m_SharpenSlider.getValue());

        m_RendModeControlsPanel = createRendModeControlsPanel();
        m_RendModeControlsLabelPanel = getLabelPanel(ResImg3D.L_REND_MODE, true);
        m_RendModeControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_RendModeControlsPanel.isVisible())
                    m_PanelFiFo.close(2);
                else
                    m_PanelFiFo.open(2);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(2, m_RendModeControlsPanel, (JLabel)(m_RendModeControlsLabelPanel.getComponent(3)));
        m_RendModeControlsPanel.setVisible(true);

        m_ControlPanel.add(m_RendModeControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_RendModeControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_ROIControlsPanel = createROIControlsPanel();
        m_ROIControlsLabelPanel = getLabelPanel(ResImg3D.L_ROI, true);
        m_ROIControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_ROIControlsPanel.isVisible())
                    m_PanelFiFo.close(3);
                else
                    m_PanelFiFo.open(3);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(3, m_ROIControlsPanel, (JLabel)(m_ROIControlsLabelPanel.getComponent(3)));
        m_ROIControlsPanel.setVisible(true);

        m_ControlPanel.add(m_ROIControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_ROIControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_TrimControlsPanel = createTrimControlsPanel();
        m_TrimControlsLabelPanel = getLabelPanel(ResImg3D.L_TRIM, true);
        m_TrimControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_TrimControlsPanel.isVisible())
                    m_PanelFiFo.close(4);
                else
                    m_PanelFiFo.open(4);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(4, m_TrimControlsPanel, (JLabel)(m_TrimControlsLabelPanel.getComponent(3)));
        m_TrimControlsPanel.setVisible(true);

        m_ControlPanel.add(m_TrimControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_TrimControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_MeasurementControlsPanel = createMeasurementControlsPanel();
        m_MeasurementControlsLabelPanel = getLabelPanel(ResImg3D.L_MEAS, true);
        m_MeasurementControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_MeasurementControlsPanel.isVisible())
                    m_PanelFiFo.close(5);
                else
                    m_PanelFiFo.open(5);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(5, m_MeasurementControlsPanel, (JLabel)(m_MeasurementControlsLabelPanel.getComponent(3)));
        m_MeasurementControlsPanel.setVisible(true);

        m_ControlPanel.add(m_MeasurementControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_MeasurementControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_FittingControlsPanel = createFittingControlsPanel();
        m_FittingControlsLabelPanel = getLabelPanel(ResImg3D.L_FITTING, true);
        m_FittingControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_FittingControlsPanel.isVisible())
                    m_PanelFiFo.close(6);
                else
                    m_PanelFiFo.open(6);
            }
        });
        closedSum += 26;
        m_PanelFiFo.addElement(6, m_FittingControlsPanel, (JLabel)(m_FittingControlsLabelPanel.getComponent(3)));
        m_FittingControlsPanel.setVisible(true);

        m_ControlPanel.add(m_FittingControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_FittingControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        // renderer panel
        if (m_RendererPanel != null) {
            // The renderer section is built only when a renderer panel was supplied. It starts
            // closed, and its header opens it only while the voxel cube holds data.
            m_RendLabelPanel = getLabelPanel(ResImg3D.L_CBVT_REND, false);
            m_RendControlsPanel = createRendCntlPanel(false);
            m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (m_RendControlsPanel.isVisible())
                        m_PanelFiFo.close(7);
                    else if (m_VoxelCube.dataAvailable())
                        m_PanelFiFo.open(7);
                }
            });
            m_PanelFiFo.addElement(7, m_RendControlsPanel, (JLabel)(m_RendLabelPanel.getComponent(3)));
            m_RendControlsPanel.setVisible(false);

            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_RendControlsPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));

            m_ControlPanel.add(Box.createVerticalGlue());
            // The renderer header adds 46 to the closed height, and only when it exists.
            closedSum += 46;
        }

        m_PanelFiFo.setClosedSize(closedSum);

        //lower left panel: object browser tree
        m_LowerLeftPanel = new JPanel();
        // Replaces the earlier lower-left placeholder with a black BorderLayout panel for the
        // object browser. Its preferred width is half the voxel cube view's center panel.
        m_LowerLeftPanel.setLayout(new BorderLayout());
        m_LowerLeftPanel.setBackground(Color.BLACK);
        m_LowerLeftPanel.setPreferredSize(new Dimension(m_Img3DModule.m_VoxelCubeUI.getCenterPanelWidth() / 2, 300));

        m_OBModel = new ObjectBrowserModel();

        // The tree takes all structure from ObjectBrowserModel, which walks m_Scene on each query.
        m_OBTree = new JTree(m_OBModel);
        m_OBTree.addTreeSelectionListener(new TreeSelectionListener(){
        	LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
        	@Override
        	public void valueChanged(TreeSelectionEvent e) {
        	}
        });
        m_OBTree.setBackground(Color.BLACK);
    	
        m_OBTreeUpdater = new Runnable(){
            @Override
            public void run() {
        	// While a calibration thread moves shapes, the refresh is skipped.
        	if(m_calibrating == false) 
        		m_OBTree.updateUI();
            }
        };

    	m_ChkBoxPanel = PanelFactory.createEmptyPanel(0);
    	m_ChkBoxPanel.setPreferredSize(new Dimension(125, 24));		
    	
    	m_ChkBoxLabel = new JLabel(" " + ResImg3D.L_IMAGES.toUpperCase());
    	m_ChkBoxLabel.setForeground(Color.WHITE);
    	
    	m_ChkBoxPanel.setBackground(Color.BLACK);
    	m_ChkBoxPanel.add(m_ChkBoxLabel);
    	m_LowerLeftPanel.add(m_OBTree, BorderLayout.CENTER);

        // With rendering enabled, the renderer panel is registered for image changes only if the
        // Java 3D Canvas3D class loads. Any failure, including a missing class, is printed and
        // otherwise ignored.
        if (m_RendereringEnabled) {

            try {
                // check that Java3D is available
                Class.forName("javax.media.j3d.Canvas3D");
                m_ImageController.addImageChangeListener(m_RendererPanel);
            } catch (Throwable t) {
                System.out.println("Java3D Init Error");
                t.printStackTrace(System.out);
            }
        }


        if (m_RendererPanel != null) {

            // restore rendered image
            m_ActionRestore = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // On the first restore the stored divider positions are still negative, so
                    // they are derived from the current size. A 1000 × 800 center panel gives a
                    // center divider at 320, an upper location of 500 and a lower divider at 714.
                    if (m_PrevCenterLocation < 0) {
                        //initialize split locations on first use
                        m_PrevCenterLocation = (int)(m_CenterPanel.getHeight() / 2.5);
                        m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                        m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);	
                    }

                    m_IsMaximized = false;
                    // The renderer canvas side is the smaller of the free width right of the lower
                    // divider and the free height below the center divider, each less 30. With
                    // width 1000, lower 714, height 800 and center 320 this is min(256, 450) =
                    // 256.
                    int min = (m_CenterPanel.getWidth() - m_PrevLowerLocation) - 30;
                    int h = (m_CenterPanel.getHeight()-m_PrevCenterLocation) - 30;
                    if (min > h) {
                        min = h;
                    }
                    m_RendererPanel.setCanvasSize(new Dimension(min,min));

                    m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                    m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
                    m_RendererPanel.setIsMaximized(false);
                }
            };

            // maximize rendered image
            m_ActionMaxR = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A second maximize in a row is ignored, so the saved divider positions remain
                    // those from before the first maximize.
                    if (!m_IsMaximized) {
                        m_IsMaximized = true;

                        // store old divider locations
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();

                        // maximize renderer
                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);
                        m_RendererPanel.setIsMaximized(true);

                        m_RendererPanel.setVisible(true);

                        //set renderer size
                        int max = m_CenterPanel.getHeight() - 8;
                        // The square canvas side is the center panel height less 8 pixels.
                        m_RendererPanel.setCanvasSize(new Dimension(max,max));
                    }
                }
            };
    	}
        m_LowerRightPanel.setBackground(Color.BLACK);
        if (m_RendererPanel != null) {
            // With a renderer, the lower right side becomes the renderer container from
            // createRendPanel.
            m_LowerRightPanel = createRendPanel(false);
        }

        //lower main panel
        m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LowerLeftPanel, m_LowerRightPanel); 

        m_LowerPanelListener = new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent event) {
            }
        };
        
        m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
    	
        // A zero size range lets the divider collapse the renderer side completely.
        m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));


        //split panes to manage divider location between canvas3d and lower panel
        m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel); 
        
        m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanel.setOneTouchExpandable(true);
        Dimension dim = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
        // The initial divider sits at half the usable screen height; 1040 usable pixels put it at
        // 520.
        m_CenterPanel.setDividerLocation((int)(1.0*dim.getHeight() / 2.0));
        m_CenterPanel.setDividerSize(m_DividerSize);
        

        m_BufferPanelLeft = PanelFactory.createEmptyPanel(0);
        m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BufferPanelRight = PanelFactory.createEmptyPanel(0);
        m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        add(m_BufferPanelLeft);
        add(m_CenterPanel);
        add(m_BufferPanelRight);
        add(m_ControlPanel);
       
        //call after all controls are initialized
        m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

        //array storing all the mode buttons
        JToggleButton[] modeButtons = new JToggleButton[] {
            m_MoveButton, m_ROIButton, m_ShowMeasButton, m_MeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton
        };
        // untoggleModeButtons skips null entries in this array.
        m_ModeButtons = modeButtons;
        
        m_OBTree.setCellRenderer(new CheckRenderer());		
        m_OBTree.setCellEditor(new CheckEditor());
        // Editing is switched on so that a click reaches the real checkbox and label in a row.
        // CheckEditor returns the same panel that CheckRenderer draws.
        m_OBTree.setEditable(true);
        
        m_OldGlassPane = getMainFrame().getGlassPane();
        
        m_OldGlassPane.addMouseListener(new MouseAdapter(){
        	@Override
        	public void mousePressed(MouseEvent me){
        		// A press on the glass pane during a fit cancels the fit only when the progress
        		// monitor was already cancelled. Otherwise the pane stays visible and keeps
        		// blocking input.
        		m_OldGlassPane.setVisible(true);
        		m_OldGlassPane.validate();
        		if(m_ProgressMonitor != null && m_ProgressMonitor.isCanceled() && m_JICP != null ){
        			m_JICP.cancel();
        			m_OldGlassPane.setVisible(false);
        			return;
        		}
        	}
        });
        
        setVisible(true);
    } // end function: createGUI

	
	
	/**
	 * Class to listen mouse click on the object browser panel then modifies
	 * 'selected' status of the shapes transform members accordingly.
	 */

	private class OBTreePanelMouseListener extends MouseAdapter
	{
		/**
		 * Scratch list, cleared and refilled from the scene on each press.
		 */
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;

		public OBTreePanelMouseListener(ControllableShape3D cs)
		{
			m_CS = cs;
		}

		/**
		 * A press on a row label makes its shape the only selected one: every controlled shape in
		 * m_Scene is deselected first, then this shape is selected.
		 */
		public void mousePressed(MouseEvent e)
		{
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene,controlledShapes);
			// Set all shapes as not selected...
			for (ControllableShape3D cs: controlledShapes) {
				cs.setSelected(false);
			}
			// Set this as selected
			m_CS.setSelected(true);
		}

		public void finalize() {}
	}


	/**
	 * Action listener to listen check box state change in object browser panel.
	 */

	private class ChkBoxAction extends AbstractAction
	{
		ControllableShape3D m_CS = null;

		public ChkBoxAction() {}

		public ChkBoxAction(ControllableShape3D cs)
		{
			m_CS = cs;
		}

		/**
		 * Shows or hides the shape from the checkbox and stores the state in the model's
		 * SurfaceParams with inverted sense. A checked box stores 0 and an unchecked box stores 1,
		 * matching getImageBranchGroup, which treats 0 as visible.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			JCheckBox chkBox = (JCheckBox)ae.getSource();

			if (m_CS != null) {
				m_CS.setVisible(chkBox.isSelected());
				m_Canvas.updateView();
				if (m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel) {
					SurfaceModel sm = (SurfaceModel)m_CS.getUserData();
					if (sm.getSurfaceParams() != null) {
						int visible = chkBox.isSelected() ? 0 : 1;
						sm.getSurfaceParams().setVisible(visible);
					}
				}
			}

			// Revalidating and repainting lets the row panel show the new checkbox state at once.
			m_OBTree.revalidate();
			m_OBTree.repaint();
		}
	}



	/**
	 * Tree model over the live scene: the root's children are the controlled shapes found by
	 * walking m_Scene each time. Adding or removing listeners and changing values do nothing, so
	 * the tree changes only when it is refreshed with updateUI.
	 */
	public class ObjectBrowserModel extends DefaultTreeModel
	{
		LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

		public ObjectBrowserModel() 
		{
			super(m_ROOT);
		}

		public void addTreeModelListener(TreeModelListener l) {}

		public Object getChild(Object parent, int index)
		{
			// Only the root has children. The index goes straight into the freshly built list, so
			// it must be below getChildCount at the time of the call.
			if (parent.equals(m_ROOT)) {
				m_CSList.clear();
				// Clears and refills m_CSList; the list returned by the walk is the one used.
				LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
				if (csList != null && csList.size() > 0) {
					return csList.get(index);
				}
			}
			return null;
		}

		public int getChildCount(Object parent) 
		{
			if (parent.equals(m_ROOT)) {
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
				return csList.size();
			}
			return 0;
		}

		/**
		 * Linear search by equals. A child that is not found also yields 0, the same value as the
		 * first child.
		 */
		public int getIndexOfChild(Object parent, Object child)
		{
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			if (csList != null && csList.size() > 0) {
				int i=0;
				for (ControllableShape3D cs: csList) {
					if (cs.equals(child)) {
						return i;
					}
					i++;
				}
			}
			return 0;
		}

		public Object getRoot() 
		{
			return m_ROOT;
		}

		/**
		 * Every shape is a leaf; the root is the only inner node.
		 */
		public boolean isLeaf(Object node) 
		{
			if (node instanceof ControllableShape3D) {
				return true;
			}
			return false;
		}

		public void removeTreeModelListener(TreeModelListener l) {}
		public void valueForPathChanged(TreePath path, Object newValue) {}
	}

	/**
	 * TreeNode form of the root. Its children are recomputed from m_Scene on every call, and
	 * toString gives the header text, a leading space plus the upper-cased images label.
	 */
	private class RootNode implements TreeNode {

		LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

		public Enumeration children() {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			return Collections.enumeration(csList);
		}

		public boolean getAllowsChildren() {
			return true;
		}

		public TreeNode getChildAt(int childIndex) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			if (csList != null && csList.size() > 0) {
				return (TreeNode)csList.get(childIndex);
			}
			return null;
		}

		public int getChildCount() {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			if (csList != null) {
				return csList.size();
			}
			return 0;
		}

		/**
		 * Linear search by equals. A node that is not found yields the child count, because i ends
		 * at the list size.
		 */
		public int getIndex(TreeNode node) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			int i=0;
			if (csList != null) {
				for (ControllableShape3D cs: csList) {
					if (cs.equals(node)) {
						return i;
					}
					i++;
				}
			}
			return i;
		}

		public TreeNode getParent() {
			return null;
		}

		public boolean isLeaf() {
			return false;
		}

		@Override
		public String toString() {
			return " "+ResImg3D.L_IMAGES.toUpperCase();
		}

	}


	/**
	 * Editor that returns the same attached panel the renderer draws, so a click lands on the real
	 * checkbox and label. No edit ever produces a value: getCellEditorValue returns the editor
	 * itself, and the model's valueForPathChanged does nothing.
	 */
	class CheckEditor implements TreeCellEditor {

		public Component getTreeCellEditorComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row) {
			if (value instanceof ControllableShape3D) {
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}
			// Else we are on a root node --> return a dummy component
			return m_ChkBoxPanel;
		}

		public Object getCellEditorValue() {
			return this;
		}

		public void addCellEditorListener(CellEditorListener l) {}
		public void removeCellEditorListener(CellEditorListener l) {}
		public void cancelCellEditing() {}
		public boolean stopCellEditing() { return true; }

		/**
		 * Editing starts on a programmatic request (null event) and on a single click; double
		 * clicks and other events do not start editing.
		 */
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject == null) {
				return true;
			}
			if (eventObject instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) eventObject;
				if (mouseEvent.getClickCount() == 1) {
					return true;
				}
			}
			return false;
		}

		public boolean shouldSelectCell(EventObject eventObject) {
			return true;
		}
	}

	

	/**
	 * Closes all eight section indices. Index 7 exists only with a renderer panel, and any
	 * exception from the FIFO is printed and swallowed.
	 */
	public void closeAllPanels()
	{
		try
		{
			m_PanelFiFo.close(0);
			m_PanelFiFo.close(1);
			m_PanelFiFo.close(2);
			m_PanelFiFo.close(3);
			m_PanelFiFo.close(4);
			m_PanelFiFo.close(5);
			m_PanelFiFo.close(6);
			m_PanelFiFo.close(7);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	

	/**
	 * Opens the general, image processing and rendering mode sections. It is called from
	 * setImageVisible on every setCImage.
	 */
	public void openDefaultPanels()
	{
		try
		{
			m_PanelFiFo.open(0);
			m_PanelFiFo.open(1);
			m_PanelFiFo.open(2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	

	/**
	 * Switches off every other selected mode button with doClick, so each one's action runs its
	 * off branch, such as clearing the ROI or returning to VIEW. Only mode buttons that are
	 * turning on call this, so the clicked button stays selected.
	 */
	protected void untoggleModeButtons(JToggleButton activeButton)
	{
		for (JToggleButton button : m_ModeButtons)
		{
			if (button != null && !button.equals(activeButton) && button.isSelected())
			{
				button.doClick();
			}
		}
	}

	
	
	// ************************************************************************************************
	// The general panel (general controls)
	// ************************************************************************************************
	protected JPanel createGeneralControlsPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		JPanel generalButtonPanel = createGeneralButtonPanel();
		panel.add(generalButtonPanel);
		generalButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		return panel;
	}

	
	
	/**
	 * Builds the general section: the move mode toggle, reset offset, add scan and remove scan
	 * buttons, placed two per row and appended to m_ButtonList after the general label.
	 */
	private JPanel createGeneralButtonPanel()
	{
		Action action = null;
		AbstractButton button =null;
		
		boolean isModeButton = true;
		boolean toggleButton = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<>();

		// Toggle Move Mode
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_Canvas == null)
				{
					return;
				}
								
				// Turning move mode on makes shapes movable, and shows the coordinate system only
				// when a shape is selected or is the only one.
				if (m_MoveButton.isSelected())
				{
					ControllableShape3D.setMovable(true);
					if (ControllableShape3D.getSelectedOrOnlyShape(m_Scene) != null) {
						ControllableShape3D.setShowCoordSys(true);
					}
					
					untoggleModeButtons(m_MoveButton);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MOVE);
					
					m_LastGUIMode = PMCanvas3D.GUIMode.MOVE;
				}
				else
				{
					ControllableShape3D.setMovable(false);
					ControllableShape3D.setShowCoordSys(false);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
			};
		m_MoveButton = (JToggleButton)createButton(action, 
				ResImg3D.loadIcon("i_prof_move.png"),
				ResImg3D.loadIcon("i_prof_move_s.png"), 
				ResImg3D.loadIcon("i_prof_move_h.png"), 
				ResImg3D.TIP_SET_MOVE_MODE, 
				isModeButton,
				toggleButton);
		buttonList.add(m_MoveButton);
		
		
		
		
		// The remaining general buttons are plain buttons, not mode toggles.
		isModeButton = false;
		toggleButton = false;
		// Reset the image offset
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onResetImageOffset();
			}
			};
		button = (JButton)createButton(action, 
				ResImg3D.loadIcon("i_prof_restore.png"),
				ResImg3D.loadIcon("i_prof_restore_s.png"), 
				ResImg3D.loadIcon("i_prof_restore_h.png"), 
				ResImg3D.TIP_RESET_OFFSET, 
				isModeButton,
				toggleButton);
		buttonList.add(button);		
				
		
		//Add Model
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Show the surface scan selection dialog
				SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, 
						m_Img3DModule.m_ImagingProxy, 
						m_Img3DModule.m_CPatient);
				sssd.setPreferredSize(new Dimension(400, 400));
				sssd.setMinimumSize(new Dimension(400, 400));
				sssd.setLocationRelativeTo(SurfaceScanUI.this);
				sssd.setVisible(true);
				// A return value of 0 is taken as a confirmed choice; any other value leaves the
				// scene unchanged.
				if (sssd.getReturnValue() == 0)
				{
					CImage cimage = sssd.getSelectedImage();
					if (cimage != null) {
						try 
						{
							boolean getPixels = true;
							boolean getThumbnail = false;
							// The chosen entry is reloaded from the server with pixel data and
							// without a thumbnail before it is added.
							cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
							SurfaceParams surfaceParams = new SurfaceParams();
							surfaceParams.setImageID(cimage.getImageID());
							surfaceParams.setName("");
							// Use the stored position and rotation attributes of the scan, if any
							if (cimage.getImageSubType() == 110 && cimage.getAttrib(301) != null)
							{
								// Only images of subtype 110 that carry attribute 301 take their
								// placement from attributes 301 to 306, read as x, y, z and the
								// three rotations. Other images keep the parameters' defaults.
								surfaceParams.setX(cimage.getDoubleAttrib(301));
								surfaceParams.setY(cimage.getDoubleAttrib(302));
								surfaceParams.setZ(cimage.getDoubleAttrib(303));
								surfaceParams.setRotX(cimage.getDoubleAttrib(304));
								surfaceParams.setRotY(cimage.getDoubleAttrib(305));
								surfaceParams.setRotZ(cimage.getDoubleAttrib(306));
							}
							// With a main scan loaded, the new parameters refer to it and join its
							// parameter list, so a later setCImage of that CImage loads this scan
							// too.
							if (m_CurrentScan != null) {
								surfaceParams.setRefImageID(m_CurrentScan.getImageID());
								m_CurrentScan.addSurfaceParams(surfaceParams);
							}
							addCImage(cimage, surfaceParams);
						} catch (Exception ex)
						{
							RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image (id=" + String.valueOf(cimage.getImageID())+ ") - " + ex.getMessage(), true);
						}
						
						// Notice that now each time a model is created the tree gets updated!
						if (m_OBTree != null && m_OBTree.isVisible()) {// Update the tree later on the event thread
							// The tree refresh is posted to the event queue so it runs after this
							// action returns.
							SwingUtilities.invokeLater(m_OBTreeUpdater);
						}
					}
				}
			}
			};
		button = createButton(action,
						ResImg3D.loadIcon("i_prof_addface.png"),
						ResImg3D.loadIcon("i_prof_addface_s.png"),
						ResImg3D.loadIcon("i_prof_addface_h.png"),
						ResImg3D.TIP_ADD_PROFACE_IMAGE,
						isModeButton,
						toggleButton);
		buttonList.add(button);
				
		
		//Remove Model
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				
				if (selectedCS == null) {
					return;
				}
				
				// The canvas's current shape is the main scan and cannot be removed; the user is
				// told so instead.
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && m_Canvas.getCurrentCS().equals(selectedCS)) { // This is the main image
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				
				SurfaceModel sm = (SurfaceModel)selectedCS.getUserData();
				if (sm != null) {
					SurfaceParams sp = sm.getSurfaceParams();
					if (sp != null) {
						// Status 3 is the same value that the delete-measurement action sets on
						// annotations marked to be removed.
						sp.setStatus(3);
					}
				}
				
				
				
				if (selectedCS == null) {
					return;
				}
				// The user data is cleared before detaching, and errors while detaching are
				// ignored.
				selectedCS.setUserData(null);
				
				BranchGroup bg = null;
				Group bgParent = null;
				try {
					// Each shape sits alone in its own BranchGroup, so removing that group from
					// its parent takes the shape out of the scene.
					bg = (BranchGroup)selectedCS.getParent();
					bgParent = (Group)bg.getParent();					
					bgParent.removeChild(bg);
				} catch (Exception ex) {
				}
				selectedCS = null;
				
				if (m_OBTree != null && m_OBTree.isVisible()) {// Update the tree later on the event thread
					SwingUtilities.invokeLater(m_OBTreeUpdater);
				}
			}
			};
		button = (JButton)createButton(action,
						ResImg3D.loadIcon("i_prof_removeface.png"),
						ResImg3D.loadIcon("i_prof_removeface_s.png"),
						ResImg3D.loadIcon("i_prof_removeface_h.png"),
						ResImg3D.TIP_REMOVE_PROFACE_IMAGE,
						isModeButton,
						toggleButton);
		buttonList.add(button);
		
		int buttonsPerRow = 2;

		// Create the panel, add the buttons and return
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);
		
		// Add to button list
		m_ButtonList.add(new String(ResImg3D.L_GENERAL));
		m_ButtonList.addAll(buttonList);
		
		return buttonPanel;
	}

	
	
	/**
	 * Moves the selected shape back to its model's reset offset, or to identity when the model has
	 * none or the shape holds no SurfaceModel. For a SurfaceModel, the offset's translation column
	 * (m03, m13, m23) and Euler angles are also written into its SurfaceParams, so a later save
	 * stores the reset position.
	 */
	public void onResetImageOffset()// Resets a surface scan's location
	{
		ControllableShape3D         selectedCS; 
		
		selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS == null) {
			return;
		}
		
		if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
			SurfaceModel sm = (SurfaceModel)selectedCS.getUserData();
			Matrix4d resetOffset = sm.getResetOffset();
			Vector3d eulerAngles = new Vector3d();
			if (resetOffset == null) {
				resetOffset = new Matrix4d();
				resetOffset.setIdentity();
			}
			MatrixOp.getEulerAngles(resetOffset, eulerAngles);
			if (sm.getSurfaceParams() != null) {
				sm.getSurfaceParams().setX(resetOffset.m03);
				sm.getSurfaceParams().setY(resetOffset.m13);
				sm.getSurfaceParams().setZ(resetOffset.m23);
				sm.getSurfaceParams().setRotX(eulerAngles.x);
				sm.getSurfaceParams().setRotY(eulerAngles.y);
				sm.getSurfaceParams().setRotZ(eulerAngles.z);
			}
			selectedCS.setMatrix(resetOffset);
		} else {
			// set the identity matrix
			Matrix4d identity = new Matrix4d();
			identity.setIdentity();	
			selectedCS.setMatrix(identity);
		}
	}

	


	// *******************************************************************************************************
	// The adjust panel (brightness, contrast, softness)
	// *******************************************************************************************************
	protected JPanel createAdjustPanel(){
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		// Create slider panels
		JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		// Contrast and brightness run from -50 to 50. Both start from the current field values,
		// which are 0 at construction.
		m_WindowSlider.setMaximum(50);
		m_WindowSlider.setMinimum(-50);
		m_WindowSlider.setInverted(false);
		m_WindowSlider.setValue(m_Contrast);
		m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
		m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_WindowLabel.setText(Integer.toString(m_Contrast));

		// Create slider panels
		JPanel lpanel = createSliderPanel("d_brightness.png",m_LevelSlider, m_LevelLabel);
		m_LevelSlider.setMaximum(50);
		m_LevelSlider.setMinimum(-50);
		m_LevelSlider.setInverted(false);
		// Setting 0 first and then m_Brightness leaves the field value as the final position.
		m_LevelSlider.setValue(0);
		m_LevelSlider.setValue(m_Brightness);
		m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
		m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_LevelLabel.setText(Integer.toString(m_Brightness));
		
		// Create slider panels
		JPanel spanel = createSliderPanel("d_transparency.png",m_SharpenSlider, m_SharpenLabel);
		// Softness uses the sharpen slider, which runs from -30 up to 0, so positive sharpen
		// values cannot be chosen here.
		m_SharpenSlider.setMaximum(0);
		m_SharpenSlider.setMinimum(-30);
		m_SharpenSlider.setInverted(false);
		m_SharpenSlider.setValue(0);
		m_SharpenSlider.setValue(m_Sharpen);		
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		panel.add(lpanel); 
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		panel.add(spanel);
		
		adjustPanel.add(panel);
		adjustPanel.add(Box.createVerticalStrut(10));			
				
		return adjustPanel;
	}

	
	
	private JPanel createAdjustButtonPanel()	{
		Action action = null;
		
		
		boolean isModeButton = true;
		boolean toggleButton = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<>();
		
		int buttonsPerRow = 2;

		// Create the panel, add the buttons and return
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);
		
		// Add to button list
		m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
		m_ButtonList.addAll(buttonList);
		
		return buttonPanel;		
	} 

	/** Creates the panel with the ROI control buttons.
	 * @return the ROI controls panel */
	protected JPanel createROIControlsPanel() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		Action action = null;
		// These buttons are not mode buttons for createButton. The draw ROI toggle is still listed
		// in m_ModeButtons, so it takes part in untoggleModeButtons.
		final boolean isModeButton = false;
		boolean toggleButton = false;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		//
		// Toggle button-- Draw ROI
		//
		toggleButton = true;
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				if (m_Canvas == null)
					return;
				// Switching on enters ROI drawing. Switching off clears the drawn ROI as well as
				// returning the canvas to VIEW.
				if (m_ROIButton.isSelected()) 
				{
					untoggleModeButtons(m_ROIButton);

					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
				} 
				else 
				{	// un-toggle
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_ROIButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_drawroi.png"),
				ResImg3D.loadIcon("i_prof_drawroi_s.png"),
				ResImg3D.loadIcon("i_prof_drawroi_h.png"),
				ResImg3D.TIP_DRAW_ROI, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(m_ROIButton);

		//
		// Regular button-- Clear ROI
		//
		toggleButton = false;
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				if (m_Canvas == null)
					return;

				// Clears the ROI without changing the current mode.
				m_Canvas.clearROI();
			}
		};
		AbstractButton button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_trimface.png"),
				ResImg3D.loadIcon("i_prof_trimface_s.png"),
				ResImg3D.loadIcon("i_prof_trimface_h.png"),
				ResImg3D.TIP_CLEAR_ROI, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(button);

		int buttonsPerRow = 2;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);

		m_ButtonList.add(new String(ResImg3D.L_ROI));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return panel;
	}

	/**
	 * Shown when a model's getSupportsROIOperations is false, before trimming, area measurement or
	 * ROI grouping.
	 */
	private void showROIOpsNotSupportedError() {
		JOptionPane.showMessageDialog(m_DialogOwner, "This image does not support ROI operations.",
				ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
	}

	/** Creates the panel with the trim control buttons.
	 * @return the trim controls panel */
	protected JPanel createTrimControlsPanel() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		Action action = null;
		final boolean isModeButton = false;
		boolean toggleButton = false;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		//
		// Regular button-- Trim
		//
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onTrim();
			}
		};
		AbstractButton button = createButton(action, ResImg3D.loadIcon("i_prof_trimface.png"),
				ResImg3D.loadIcon("i_prof_trimface_s.png"),
				ResImg3D.loadIcon("i_prof_trimface_h.png"),
				ResImg3D.L_TRIM, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(button);

		//
		// Regular button-- Trim Reset
		//
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Restores the untrimmed mesh and rebuilds the shape. The model's cut is reset,
				// the old group is detached at a remembered index, and a new selected group with
				// the same transform, current-shape role and fit group is inserted at that index.
				ControllableShape3D selectedCS 
					= ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				if (selectedCS == null)
					return;

				SurfaceModel sm = null;
				if(selectedCS.getUserData()!=null && 
						selectedCS.getUserData() instanceof SurfaceModel)
					sm = (SurfaceModel)selectedCS.getUserData();
				else
					return;
				
				// The world transform is read before the old shape is detached, so the rebuilt
				// shape appears in the same place.
				Transform3D tfxLocalInWorld = new Transform3D();
				selectedCS.getTransform(tfxLocalInWorld);

				// Restore the cut, i.e, revert back to the original
				sm.resetCut();

				
				Group bgParent = null;
				int childIndex = 0;
				try {
					BranchGroup bg = (BranchGroup) selectedCS.getParent();
					bgParent = (Group)bg.getParent();
					childIndex = bgParent.indexOfChild(bg);
					bgParent.removeChild(bg);
				} catch (Exception ex) {
				}
				 
				// The current-shape role and fit group are captured before the old shape's user
				// data is cleared, because getImageBranchGroup gives both to the new shape.
				boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS()); 
				FITGroup fitGrp = FITGroup.NONE;
				if(getM_GroupA()==selectedCS)
					fitGrp = FITGroup.A;
				else if(getM_GroupB()==selectedCS)
					fitGrp = FITGroup.B;

				selectedCS.setUserData(null);
				selectedCS = null;
				
				boolean selected = true;
				// The restored mesh
				BranchGroup bg = getImageBranchGroup(sm, 
						tfxLocalInWorld, 
						null, 
						fitGrp, 
						isCurCS,
						selected
						);
				
				bgParent.insertChild(bg, childIndex);

				
				if(m_OBTree!=null && m_OBTree.isVisible())
					SwingUtilities.invokeLater(m_OBTreeUpdater);

				if(isCurCS)
				{
					// For the main scan, when overlay 1 belongs to this scan, the
					// disabled-triangle mask is packed into bytes and stored on the server as the
					// scan's binary file 300. The overlay is then removed and added again in the
					// renderer so it shows the restored mesh.
					if(sm instanceof ProFaceImage)
					{
						ProFaceImage pfi = (ProFaceImage) sm;
						
						Overlay overlay = m_ImageController.getOverlay(1);
						if(overlay!=null)
						{
							if(overlay.getPfImageID()==m_CurrentScan.getImageID())
							{
								// Save the disabled triangle array of the image
								try 
								{
									boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
									if(disabledTriangleArray!=null)
									{
										byte[] triangleBitArray = ProFaceImageReader
												.getDisabledTriangleBitArray(
														pfi.getGridWidth(),
														pfi.getGridHeight(),
														disabledTriangleArray
														);
										if (triangleBitArray!=null)
										{
											// The mask is saved under the current user's person
											// ID, and the returned attribute replaces the scan's
											// copy. Any failure here is ignored.
											int userID = m_Img3DModule.m_App
											.getCurrentUser()
											.getUser()
											.getPersonID();
											
											ImageAttrib attrib = m_Img3DModule.m_ImagingProxy
											.saveImageSpecificBinaryFile(
													userID, 
													m_CurrentScan,
													300, 
													triangleBitArray);
											if(attrib!=null)
												m_CurrentScan.replaceAttribute(attrib);
										}
									}
								} catch (Exception e2) {
								}

								// Re-render the overlay
								if(m_RendererPanel!=null)
								{
									m_RendererPanel.deleteOverlay(overlay, false);
									m_RendererPanel.addOverlay(overlay, true);
								}
							}
						}
					}
				}
			}
		};
		button = createButton(action, ResImg3D.loadIcon("i_prof_trimreset.png"),
				ResImg3D.loadIcon("i_prof_trimreset_s.png"),
				ResImg3D.loadIcon("i_prof_trimreset_h.png"),
				ResImg3D.TIP_RESET_TRIM, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(button);

		int buttonsPerRow = 2;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);

		m_ButtonList.add(new String(ResImg3D.L_TRIM));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return panel;
	}

	
	/**
	 * Removes the visible triangles inside the drawn ROI from the selected model and rebuilds its
	 * shape as trim reset does. Models without ROI support get a warning, and so does a trim whose
	 * ROI result is as long as the index array, which would remove the whole mesh.
	 */
	public void onTrim()
	{
		ControllableShape3D selectedCS 
			= ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS == null)
			return;

		SurfaceModel sm = null;
		if(selectedCS.getUserData()!=null && 
				selectedCS.getUserData() instanceof SurfaceModel)
			sm = (SurfaceModel)selectedCS.getUserData();
		else
			return;
		if (! sm.getSupportsROIOperations())
		{
			showROIOpsNotSupportedError();
			return;
		}
		Point3d[] mesh = sm.getMesh();
		int[] indices = sm.getIndices();
		Transform3D tfxLocalInWorld = new Transform3D();
		selectedCS.getTransform(tfxLocalInWorld);
		
		boolean selectOnlyVisible = true;
		// Only triangles visible from the camera are taken, tested in world coordinates through
		// the shape's local-to-world transform.
		int [] visibleTriangles = m_Canvas.getTrianglesWithinROI(indices, mesh, selectOnlyVisible , tfxLocalInWorld);

		if (indices.length == visibleTriangles.length)
		{
			JOptionPane.showMessageDialog(m_DialogOwner, "All triangles can't be removed from mesh.",
					ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The model is cut before its shape is rebuilt, so the new Shape3D comes from the trimmed
		// data.
		sm.cutData(visibleTriangles);
		
		Group bgParent = null;
		int childIndex = 0;
		try {
			BranchGroup bg = (BranchGroup) selectedCS.getParent();
			bgParent = (Group)bg.getParent();
			childIndex = bgParent.indexOfChild(bg);
			bgParent.removeChild(bg);
		} catch (Exception ex) {
		}
		 
		// The current-shape role and fit group are read before the old shape loses its user data,
		// because getImageBranchGroup reassigns both.
		boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS()); 
		FITGroup fitGrp = FITGroup.NONE;
		if(getM_GroupA()==selectedCS)
			fitGrp = FITGroup.A;
		else if(getM_GroupB()==selectedCS)
			fitGrp = FITGroup.B;

		selectedCS.setUserData(null);
		selectedCS = null;
		
		boolean selected = true;
		// The new cutted mesh
		BranchGroup bg = getImageBranchGroup(sm, 
				tfxLocalInWorld, 
				null, 
				fitGrp, 
				isCurCS,
				selected
				);
		
		// Inserting at the old index keeps the shape's position among its siblings.
		bgParent.insertChild(bg, childIndex);
		
		// For the main scan whose overlay 1 matches, the new mask is saved to the server and the
		// renderer overlay is rebuilt, as in trim reset.
		if(isCurCS)
		{
			if(sm instanceof ProFaceImage)
			{
				ProFaceImage pfi = (ProFaceImage) sm;
				
				Overlay overlay = m_ImageController.getOverlay(1);
				if(overlay!=null)
				{
					if(overlay.getPfImageID()==m_CurrentScan.getImageID())
					{
						// Save the disabled triangle array of the trimmed image
						try 
						{
							boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
							if(disabledTriangleArray!=null)
							{
								byte[] triangleBitArray = ProFaceImageReader
										.getDisabledTriangleBitArray(
												pfi.getGridWidth(),
												pfi.getGridHeight(),
												disabledTriangleArray
												);
								if (triangleBitArray!=null)
								{
									int userID = m_Img3DModule.m_App
									.getCurrentUser()
									.getUser()
									.getPersonID();
									
									ImageAttrib attrib = m_Img3DModule.m_ImagingProxy
									.saveImageSpecificBinaryFile(
											userID, 
											m_CurrentScan,
											300, 
											triangleBitArray);
									if(attrib!=null)
										m_CurrentScan.replaceAttribute(attrib);
								}
							}
						} catch (Exception e2) {
						}

						// Re-render the overlay
						if(m_RendererPanel!=null)
						{
							m_RendererPanel.deleteOverlay(overlay, false);
							m_RendererPanel.addOverlay(overlay, true);
						}
					}
				}
			}
		}

		if(m_OBTree!=null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);
	}

	
	/**
	 * Builds the shape left unselected.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, 
			Transform3D offset, 
			Color3f[] colors, 
			FITGroup fitGrp,
			boolean setAsCurrentCS	)
	{
		boolean selected = false;
		return getImageBranchGroup(sm, offset, colors, fitGrp, setAsCurrentCS, selected);
	}

	
	/**
	 * Wraps a model in a new ControllableShape3D inside a compiled BranchGroup. Given colours, it
	 * uses the coloured shape for the deviation map. It creates the tree row and makes the shape
	 * the current shape, group A or B, or m_DeviationControl as requested. The caller inserts the
	 * returned group.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, 
			Transform3D offset, 
			Color3f[] colors, 
			FITGroup fitGrp,
			boolean setAsCurrentCS,
			boolean selected )
	{
		BranchGroup bg;
		Shape3D shape = null;
		if(colors==null)
			shape = sm.getShape3D();
		else
			shape = sm.getShape3D(colors);
		
		// The current shape gets a gray bounding box and white label; other shapes get dark gray
		// and gray.
		Color bbColor = setAsCurrentCS? Color.GRAY: Color.DARK_GRAY;
		ControllableShape3D cs = new ControllableShape3D(
				m_Universe.getViewer().getView(),
				m_Canvas,
				m_Universe.getViewingPlatform().getViewPlatformTransform(),
				m_ControlInWorldTfxGrp,
				shape,
				sm.getName(),
				bbColor
				);
		
		cs.setUserData(sm);
		cs.setSkipControlVolume(true);
		
		Color labelColor = setAsCurrentCS? Color.WHITE: Color.GRAY;
		
		boolean visible = true;						
		if(sm.getSurfaceParams()!=null)
		{
			// A stored visibility of 0 means shown. Any other value hides the shape and leaves its
			// checkbox unticked.
			visible = sm.getSurfaceParams().getVisible()==0;
			if(!visible)
				cs.setVisible(false);
		}
		
		
		// The last parameter sets the checkbox state, so it receives the visibility, not the
		// selection.
		createOBTreeLeafPanel(cs, sm.getName(), labelColor, visible);
		if (offset != null)
			cs.setTransform(offset);

		if (setAsCurrentCS)
		{
			m_Canvas.setCurrentCS(cs);
		}
		if(fitGrp==FITGroup.A)
			setM_GroupA(cs);
		else if(fitGrp==FITGroup.B)
			setM_GroupB(cs);

		// A model whose colour map flag is set becomes the shape that the deviation button
		// restores when switched off.
		if(sm.getShowColorMap())
			m_DeviationControl = cs;

		cs.setSelected(selected);

		bg = new BranchGroup();

		// Capabilities are set before compile, since Java 3D accepts capability changes only on
		// nodes that are not yet compiled or live.
		bg.setCapability(17);
		bg.setCapability(14);

		bg.addChild(cs);
		bg.compile();
		
		return bg;
	}

	
	///////////////////////////////////////////////////////////////////////////
	//////////////////////// 3D Object Tree Panel /////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private class CSListener
	implements CSSelectionListener, CSVisibilityListener
	{
		/**
		 * Listener for one tree row. It shows the shape's selection as the row border, and on each
		 * selection change enables the three adjustment sliders only when the selected shape's
		 * image ID equals m_MainImageId.
		 */
		Border m_NotSelectedBorder;
		Border m_SelectedBorder;
		JPanel m_Panel;
		JLabel m_Label;
		JCheckBox m_ChkBox;
		public CSListener(JPanel panel, JLabel label, JCheckBox chkBox) {
			m_Panel = panel;
			m_Label = label;
			m_ChkBox = chkBox;
			m_NotSelectedBorder = BorderFactory.createEmptyBorder(1,1,1,1);
			m_SelectedBorder = BorderFactory.createLineBorder(Color.GRAY);
			m_Panel.setBorder(m_NotSelectedBorder);
		}
		
		public void selectionChanged(boolean selected) 
		{
			if(selected)
				m_Panel.setBorder(m_SelectedBorder);
			else
				m_Panel.setBorder(m_NotSelectedBorder);
			
			ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
			if(cs!=null)
			{
				if(cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel) cs.getUserData();
					// For example, with main image 42 and a selected scan of image 57, all three
					// sliders are disabled and their tooltips give the reason; selecting image 42
					// again enables them.
					if(sm.getSurfaceParams().getImageID()!=m_MainImageId)
					{
						m_WindowSlider.setEnabled(false);
						m_WindowSlider.setToolTipText("Only main image contrast can be changed");
						m_LevelSlider.setEnabled(false);
						m_LevelSlider.setToolTipText("Only main image brightness can be changed");
						m_SharpenSlider.setEnabled(false);
						m_SharpenSlider.setToolTipText("Only main image softness can be changed");
					}
					else
					{
						m_WindowSlider.setEnabled(true);
						m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
						m_LevelSlider.setEnabled(true);
						m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
						m_SharpenSlider.setEnabled(true);
						m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
					}
				}
			}
			// Tree refreshes are skipped during calibration.
			if(!m_calibrating)
				m_OBTree.updateUI();
		}

		@Override
		public void visibilityChanged(boolean visible) 
		{
			if(!m_calibrating)
				m_OBTree.updateUI();
		}
	}

	
	/**
	 * Builds a shape's tree row: a checkbox driving ChkBoxAction for visibility and a label whose
	 * press selects the shape. The panel is attached to the shape, which is how CheckRenderer and
	 * CheckEditor find it, and one CSListener follows both selection and visibility.
	 */
	private JPanel createOBTreeLeafPanel(final ControllableShape3D cs, 
			String name, Color textColor, boolean selected) 
	{
		JPanel chkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		chkBoxPanel.setBackground(Color.BLACK);
		chkBoxPanel.setPreferredSize(new Dimension(140,24));
		
		JLabel chkBoxLabel = new JLabel(name);
		
		chkBoxLabel.addMouseListener(new OBTreePanelMouseListener(cs));
		
		{
			JCheckBox chkBox = new JCheckBox();
			// The parameter named selected carries the shape's initial visibility.
			chkBox.setSelected(selected);
			chkBox.addActionListener(new ChkBoxAction(cs));
			
			chkBoxPanel.add(chkBox);
			
			chkBoxPanel.add(chkBoxLabel);
			cs.setAttachedObject(chkBoxPanel);

			CSListener csl = new CSListener(chkBoxPanel, chkBoxLabel, chkBox);
			cs.addSelectionListener(csl);
			cs.addVisibilityListener(csl);
		}
		
		return chkBoxPanel;
	}

	/**
	 * Creates the panel for image rendering mode controls (as well as the
	 * buttons).
	 */
	protected JPanel createRendModeControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);

		Action action = null;

		boolean isModeButton = true; // is a mode button
		boolean toggleButton = true; // is a toggle button

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		// Wireframe:
		action = new AbstractAction() {
			// Applies to every SurfaceModel shape in the scene, not only the selected one. Fill is
			// the inverse of the toggle, and the model's new appearance is put on the shape.
			public void actionPerformed(ActionEvent e) {
				JToggleButton wireframeButton = (JToggleButton) e.getSource();
				LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

				for (ControllableShape3D cs : controlledShapes) {
					if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
						SurfaceModel sm = (SurfaceModel) cs.getUserData();
						if (sm != null) {
							sm.setFill(!wireframeButton.isSelected());
							Appearance app = sm.getAppearance();
							if (app != null && cs.getShape() != null) {
								cs.getShape().setAppearance(app);
							}
						}
					}
				}
			}
		};

		m_WireframeButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_wireframe.png"),
				ResImg3D.loadIcon("i_prof_wireframe_s.png"), ResImg3D.loadIcon("i_prof_wireframe_h.png"),
				ResImg3D.TIP_WIREFRAME, isModeButton, toggleButton);
		buttonList.add(m_WireframeButton);

		// Surface:
		action = new AbstractAction() {
			// When selected, the toggle hides the texture on every SurfaceModel shape; the flag is
			// the inverse of the toggle.
			public void actionPerformed(ActionEvent e) {
				JToggleButton surfaceButton = (JToggleButton) e.getSource();
				LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

				for (ControllableShape3D cs : controlledShapes) {
					if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
						SurfaceModel sm = (SurfaceModel) cs.getUserData();
						if (sm != null) {
							sm.setShowTexture(!surfaceButton.isSelected());
							Appearance app = sm.getAppearance();
							if (app != null && cs.getShape() != null) {
								cs.getShape().setAppearance(app);
							}
						}
					}
				}
			}
		};

		m_SurfaceButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_surface.png"),
				ResImg3D.loadIcon("i_prof_surface_s.png"), ResImg3D.loadIcon("i_prof_surface_h.png"),
				ResImg3D.TIP_SURFACE, isModeButton, toggleButton);
		buttonList.add(m_SurfaceButton);

		// Parallel projection:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton parallelProjectionButton = (JToggleButton) e.getSource();
				if (parallelProjectionButton.isSelected()) {
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
				} else {
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
				}
			}
		};

		// This toggle is kept only in the button list; no field refers to it, so other code does
		// not read its state.
		JToggleButton parallelProjectionButton = (JToggleButton) createButton(action,
				ResImg3D.loadIcon("i_show_vbox.png"), ResImg3D.loadIcon("i_show_vbox_s.png"),
				ResImg3D.loadIcon("i_show_vbox_h.png"), "Parallel Projection", isModeButton, toggleButton);
		buttonList.add(parallelProjectionButton);

		int buttonsPerRow = 2;

		// Add buttons to panels:
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);

		buttonPanel.setOpaque(false);

		// Add all the buttons to the global button list:
		m_ButtonList.add(new String(ResImg3D.L_REND_MODE));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return panel;
	}

	/**
	 * Creates the panel for measurement controls (as well as the buttons).
	 */
	protected JPanel createMeasurementControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);

		Action action = null;

		boolean isModeButton = true; // is a mode button
		boolean toggleButton = true; // is a toggle button

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Showing measurements is a canvas mode like the others, so turning it on switches
				// the other mode buttons off.
				if (m_ShowMeasButton.isSelected()) {
					untoggleModeButtons(m_ShowMeasButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);
					m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_MEASUREMENTS;
				} else {
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_ShowMeasButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measureshow.png"),
				ResImg3D.loadIcon("i_prof_measureshow_s.png"), ResImg3D.loadIcon("i_prof_measureshow_h.png"),
				ResImg3D.L_SHOW_MEASUREMENTS, isModeButton, toggleButton);
		buttonList.add(m_ShowMeasButton);

		// Add Measurement:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_MeasureButton.isSelected()) {
					untoggleModeButtons(m_MeasureButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE);
					m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE;
				} else {
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_MeasureButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measadd.png"),
				ResImg3D.loadIcon("i_prof_measadd_s.png"), ResImg3D.loadIcon("i_prof_measadd_h.png"),
				ResImg3D.TIP_POLYLINE_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(m_MeasureButton);

		// Two surface measurement:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Two-surface measuring needs two visible shapes. With exactly one shape the
				// button is reset. With two or more shapes but fewer than two visible, the user
				// may make them all visible, and declining resets the button. A scene with no
				// shapes passes both checks.
				if (m_2SurfaceMeasButton.isSelected()) {
					// Check that we have at least two visible surfaces:
					LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
					ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
					int visibleCount = 0;
					for (ControllableShape3D cs : controlledShapes) {
						if (cs.isVisible()) {
							visibleCount++;
						}
					}
					if (visibleCount < 2 && controlledShapes.size() == 1) {
						// Here we have only one surface present:
						JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES,
								ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						// Un-toggle the button again, because we don't want to do
						// the switch...
						m_2SurfaceMeasButton.setSelected(false);
						controlledShapes.clear();
						return;
					} else if (visibleCount < 2 && controlledShapes.size() >= 2) {
						// Here we have at least two present but too few visible:
						if (JOptionPane.showConfirmDialog(SurfaceScanUI.this,
								ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES + " "
										+ ResImg3D.MSG_DO_YOU_WANT_TO_SET_ALL_IMAGES_VISIBLE,
								ResImg3D.MSG_WARNING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.NO_OPTION) {
							// All visible is OK:
							for (ControllableShape3D cs : controlledShapes) {
								cs.setVisible(true); // make not ghosted
								Object object = cs.getAttachedObject();
								if (object != null && object instanceof JPanel) {
									// Check the checkbox if not checked:
									JPanel panel = (JPanel) object;
									// The checkbox is the first component of the row panel built
									// by createOBTreeLeafPanel. doClick runs ChkBoxAction, so the
									// stored visibility follows.
									JCheckBox cb = (JCheckBox) panel.getComponent(0);
									if (cb != null && !cb.isSelected()) {
										cb.doClick(); // make visible
									}
								}
							}
						} else {
							// Not OK:
							// Un-toggle the button again, because we don't want to
							// do the switch...
							m_2SurfaceMeasButton.setSelected(false);
							controlledShapes.clear();
							return;
						}
					}
					untoggleModeButtons(m_2SurfaceMeasButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE_2SURF);
					m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE_2SURF;
				} else {
					m_Canvas.resetHiddenCS();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_2SurfaceMeasButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measure2face.png"),
				ResImg3D.loadIcon("i_prof_measure2face_s.png"), ResImg3D.loadIcon("i_prof_measure2face_h.png"),
				ResImg3D.TIP_TWO_SURFACE_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(m_2SurfaceMeasButton);

		// Edit measurements
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_SelectMeasButton.isSelected()) {
					untoggleModeButtons(m_SelectMeasButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SELECT_MEASUREMENT);
					m_LastGUIMode = PMCanvas3D.GUIMode.SELECT_MEASUREMENT;
				} else {
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_SelectMeasButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measedit.png"),
				ResImg3D.loadIcon("i_prof_measedit_s.png"), ResImg3D.loadIcon("i_prof_measedit_h.png"),
				ResImg3D.TIP_SELECT_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(m_SelectMeasButton);

		isModeButton = false; // NOT a mode button
		toggleButton = false; // NOT a toggle button

		// Delete selected measurements:
		action = new AbstractAction() {
			// Marks every selected measurement of every model with status 3 and drops its shapes.
			// startMeasurement runs only on models where something was marked.
			public void actionPerformed(ActionEvent e) {
				LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
				if (csList != null) {
					// Just remove all measurements that are marked selected.
					for (ControllableShape3D cs : csList) {
						if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
							boolean dirty = false;
							SurfaceModel sm = (SurfaceModel) cs.getUserData();
							// Remove all selected measurements:
							LinkedList<CAnnotation> measurements = sm.getMeasurements();
							for (CAnnotation cann : measurements) {
								if (cann.isSelected()) {
									cann.getAnnotation().setStatus(3); // to be
									// removed
									cann.setShapes(null);
									dirty = true;
								}
							}
							if (dirty) {
								sm.startMeasurement();
							}
						}
					}
					csList.clear();
					csList = null;
					// Update 3D view:
					m_Canvas.updateView();
				}
			}
		};
		AbstractButton button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_measdel.png"),
				ResImg3D.loadIcon("i_prof_measdel_s.png"), ResImg3D.loadIcon("i_prof_measdel_h.png"),
				ResImg3D.TIP_DELETE_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(button);

		// Clear All Measurements:
		action = new AbstractAction() {
			// Any answer other than Yes, including closing the dialog, cancels the clear.
			public void actionPerformed(ActionEvent e) {
				// Confirm deletion:
				if (JOptionPane.showConfirmDialog(SurfaceScanUI.this, ResImg3D.L_CLEAR_ALL_MEASUREMENTS + "?",
						ResImg3D.L_MEASUREMENTS.toUpperCase(), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}

				LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
				if (csList != null) {
					for (ControllableShape3D cs : csList) {
						if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
							SurfaceModel sm = (SurfaceModel) cs.getUserData();
							// Remove all measurements:
							sm.clearMeasurements();
						}
					}
					csList.clear();
					csList = null;
					// Update 3D view:
					m_Canvas.updateView();
				}
			}
		};
		button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_measdelall.png"),
				ResImg3D.loadIcon("i_prof_measdelall_s.png"), ResImg3D.loadIcon("i_prof_measdelall_h.png"),
				ResImg3D.L_CLEAR_ALL_MEASUREMENTS, isModeButton, toggleButton);
		buttonList.add(button);

		// Calculate area within ROI:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Computes the area of the visible triangles inside the ROI of the selected model,
				// passing the mesh without copying, and prints it with one decimal: 123.456 shows
				// as "123.5 mm²".
				ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				if (selectedCS == null) {
					return;
				}

				SurfaceModel sm = null;

				if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
					sm = (SurfaceModel) selectedCS.getUserData();
					if (!sm.getSupportsROIOperations()) {
						showROIOpsNotSupportedError();
						return;
					}

					Point3d[] mesh = sm.getMesh();
					int[] indices = sm.getIndices();

					Transform3D tfxLocalInWorld = new Transform3D();
					selectedCS.getTransform(tfxLocalInWorld);

					boolean selectOnlyVisible = true;

					// Get the triangles visible *and* inside ROI:
					int[] visibleTriangles = m_Canvas.getTrianglesWithinROI(indices, mesh, selectOnlyVisible,
							tfxLocalInWorld);

					boolean copyData = false;
					TriangleAreaCalculator tac = new TriangleAreaCalculator(mesh, visibleTriangles, copyData);

					double area = tac.calculateArea();

					JOptionPane.showMessageDialog(m_DialogOwner,
							"Area within ROI: " + m_AreaDecFormat.format(area) + " mm\u00b2", "Area Measurement",
							JOptionPane.INFORMATION_MESSAGE);

					System.out.println("AREA: " + m_AreaDecFormat.format(area) + " mm\u00b2");
				}
			}
		};
		button = createButton(action, ResImg3D.loadIcon("i_prof_drawroi.png"),
				ResImg3D.loadIcon("i_prof_drawroi_s.png"), ResImg3D.loadIcon("i_prof_drawroi_h.png"),
				"Calculate Area", isModeButton, toggleButton);
		buttonList.add(button);

		int buttonsPerRow = 2;

		// Add buttons to panels:
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);

		buttonPanel.setOpaque(false);

		// Add all the buttons to the global button list:
		m_ButtonList.add(new String(ResImg3D.L_MEAS));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return panel;
	}

	
	protected JPanel createFittingControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);
		
		Action action = null;
		ImageIcon iconNormal = null;
		ImageIcon iconSelected = null;
		ImageIcon iconHover = null;
		String tip = null;
		boolean isModeButton = false;
		boolean toggleButton = false;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		// Puts the selected shape into group B: the model is tagged, its point selection cleared
		// and marked active in blue, and the selection is shown through the model's appearance or
		// a separate selection shape. Any other shape previously tagged B is then reset by
		// removeGrouping.
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
                    sm.setToGroup(FITGroup.B.ordinal());
					setM_GroupB(cs);
					sm.clearPointSelection();
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.BLUE);
					cs.removeSelectionShape();
					cs.showSelection(false);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.BLUE));
                    	cs.showSelection(true);
                    }
                    
                    // if any shape was previously assigned as B, remove the grouping
                    removeGrouping(FITGroup.B, cs);
                }
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addblue.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addblue_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addblue_h.png");
        tip = ResImg3D.TIP_ADD_TO_BEFORE_GROUP;
        AbstractButton button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		// Same steps as the blue button, but for group A, in green.
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
                    sm.setToGroup(FITGroup.A.ordinal());
					setM_GroupA(cs);
					sm.clearPointSelection();
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.GREEN);
					cs.removeSelectionShape();
					cs.showSelection(false);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.GREEN));
                    	cs.showSelection(true);
                    }

                    // if any shape was previously assigned as A, remove the grouping
                    removeGrouping(FITGroup.A, cs);
				}
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addgreen.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addgreen_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addgreen_h.png");
        tip = ResImg3D.TIP_ADD_TO_AFTER_GROUP;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		// Like the blue button, but the selection is filled with the visible vertices inside the
		// ROI, tested in world coordinates, instead of being cleared. Models without ROI support
		// get a warning.
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
					if(!sm.getSupportsROIOperations()) {
						showROIOpsNotSupportedError();
						return;
					}
                                    
                    sm.setToGroup(FITGroup.B.ordinal());
					setM_GroupB(cs);
					Point3d mesh[] = sm.getMesh();
					int indices[] = sm.getIndices();
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					boolean selectOnlyVisible = true;
                    int visiblePoints[] = m_Canvas.getPointsWithinROI(indices, mesh, selectOnlyVisible, tfxLocalInWorld);
					sm.setPointsInSelection(visiblePoints);
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.BLUE);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.BLUE));
                    	cs.showSelection(true);
                    }

                    // if any shape was previously assigned as B, remove the grouping
                    removeGrouping(FITGroup.B, cs);
                }
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addroiblue.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addroiblue_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addroiblue_h.png");
        tip = ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);

		// Green counterpart of the ROI button above, tagging the shape as group A.
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
					if(!sm.getSupportsROIOperations()) {
						showROIOpsNotSupportedError();
						return;
					}
				            
                    sm.setToGroup(FITGroup.A.ordinal());
					setM_GroupA(cs);
					Point3d mesh[] = sm.getMesh();
					int indices[] = sm.getIndices();
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					boolean selectOnlyVisible = true;
                    int visiblePoints[] = m_Canvas.getPointsWithinROI(indices, mesh, selectOnlyVisible, tfxLocalInWorld);
					sm.setPointsInSelection(visiblePoints);
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.GREEN);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.GREEN));
                    	cs.showSelection(true);
                    }

                    // if any shape was previously assigned as A, remove the grouping
                    removeGrouping(FITGroup.A, cs);
				}
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addroigreen.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addroigreen_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addroigreen_h.png");
        tip = ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		// Ungroups only the group of the selected shape, if it has one.
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                onRemoveGrouping(cs);            	
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_removegroup.png");
        iconSelected = ResImg3D.loadIcon("i_prof_removegroup_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_removegroup_h.png");
        tip = ResImg3D.TIP_REMOVE_GROUPING;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onRemoveAllGroupings();
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_removeallgroups.png");
        iconSelected = ResImg3D.loadIcon("i_prof_removeallgroups_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_removeallgroups_h.png");
        tip = ResImg3D.TIP_REMOVE_ALL_GROUPINGS;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);

		// Runs the fit on its own thread.
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {				
				onFitAfterToBefore(true);
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_fitgreento.png");
        iconSelected = ResImg3D.loadIcon("i_prof_fitgreento_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_fitgreento_h.png");
        tip = ResImg3D.TIP_FIT_AFTER_TO_BEFORE;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		// The deviation map button is the only toggle in this section, and onShowDeviation reads
		// its state.
		toggleButton = true;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				// The settings value is the half width of the colour scale; 2 gives a scale from
				// -2 to 2.
				int spectrumWidth = m_ShowDeviationSettingsDlg.getMaxDeviation();
				onShowDeviation(spectrumWidth);
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_deviation.png");
		iconSelected = ResImg3D.loadIcon("i_prof_deviation_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_deviation_h.png");
		tip = ResImg3D.TIP_SHOW_DEVIATION_MAP;
		m_DeviationButton = (JToggleButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(m_DeviationButton);
		
		toggleButton = false;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				m_FittingSettingsDlg.setVisible(true);
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_fittingset.png");
		iconSelected = ResImg3D.loadIcon("i_prof_fittingset_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_fittingset_h.png");
		tip = ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);

		toggleButton = false;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				m_ShowDeviationSettingsDlg.setVisible(true);
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_deviationset.png");
		iconSelected = ResImg3D.loadIcon("i_prof_deviationset_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_deviationset_h.png");
		tip = ResImg3D.TIP_SHOW_DEVIATION_SETTINGS_DIALOG;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);
        
		toggleButton = false;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				onSaveRenderingSnapshot();
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_snapshot.png");
		iconSelected = ResImg3D.loadIcon("i_prof_snapshot_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_snapshot_h.png");
		tip = ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				saveOverlayOffset();
			}
		};
		iconNormal = ResImg3D.loadIcon("i_overlay_offset.png");
		iconSelected = ResImg3D.loadIcon("i_overlay_offset_s.png");
		iconHover = ResImg3D.loadIcon("i_overlay_offset_h.png");
		tip = ResImg3D.TIP_SAVE_OVERLAY_OFFSET;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);

		int buttonsPerRow = 2;
		//add buttons to panel
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);

		// add buttons to master list
		m_ButtonList.add(new String(ResImg3D.L_FITTING));
		m_ButtonList.addAll(buttonList);
		//add button panel to the bottom of this panel
		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);
		
		return panel;
	}

	
	/**
	 * With the toggle on and both groups holding ProFaceImage models, colours group A by its
	 * distance to group B. Mesh copies go into world space through each shape's matrix, disabled
	 * and isolated B vertices are dropped, and group A is rebuilt with per-vertex colours at its
	 * old index. With the toggle off, m_DeviationControl gets its plain appearance back.
	 */
	public void onShowDeviation(int spectrumWidth) {

		FITGroup fitGrp = FITGroup.NONE;

        if(m_DeviationButton.isSelected()) {
            
			if(m_Canvas != null) {
				m_Canvas.setShowUpperLeftImage(true);
			}
			
			// Without both groups, only the scale image display is switched on.
			if(getM_GroupA() != null && getM_GroupB() != null) {
			
				SurfaceModel sm = null;
				sm = (SurfaceModel) getM_GroupA().getUserData();
				SurfaceModel smX = null;
				smX = (SurfaceModel) getM_GroupB().getUserData();
				if(sm == null || smX == null) {
					return;
				}
				
				if(!(sm instanceof ProFaceImage) || !(smX instanceof ProFaceImage)) {
					return;
				}

				m_DeviationControl = getM_GroupA();
				
				sm.setShowColorMap(true);
				
				Point3d pOrig[] = sm.getMesh();		// groups A and B are P and X of the deviation algorithm
				Point3d xOrig[] = smX.getMesh();
				Vector3f nOrig[] = sm.getNormals();

				boolean disabledVerticesX[] = ((ProFaceImage) smX).getDisabledVerticesArray();
				
				// local copies where we can remove vertices
				Point3d p[] = new Point3d[pOrig.length];
				Point3d x[] = new Point3d[xOrig.length];
				Vector3f normals[] = new Vector3f[nOrig.length];

				// copy the existing vertices; disabled X vertices are left out
				for(int i=0; i < pOrig.length; i++) {
					if(pOrig[i] != null) {
						p[i] = new Point3d(pOrig[i]);
					}
				}
				
				for(int i=0; i < xOrig.length; i++) {
					// Disabled B vertices stay null, and the copy keeps the original length, so
					// indices still match the grid.
					if(!disabledVerticesX[i] && xOrig[i] != null) {
						x[i] = new Point3d(xOrig[i]);
					}
				}

				// remove single points from x vertices
				((ProFaceImage) smX).removeSinglePoints(x);
				
				// copy the normal vectors
				for(int i=0; i < nOrig.length; i++) {
					if(nOrig[i] != null) {
						normals[i] = new Vector3f(nOrig[i]);
					}
				}
				
				// get the actual transformations
				Matrix4d pTfx = getM_GroupA().getMatrix();
				Matrix4d xTfx = getM_GroupB().getMatrix();

				// transform the copies using the tfx matrices - normals for p only
				for(int i=0; i<p.length; i++) {
					if(p[i] != null) {
						// Points get the full transform. For a Vector3f, vecmath's
						// Matrix4d.transform applies only the upper 3 × 3 part, so normals are
						// rotated but not moved.
						pTfx.transform(p[i]);
						pTfx.transform(normals[i]);
					}
				}
				
				for(int i=0; i<x.length; i++) {
					if(x[i] != null) {
						xTfx.transform(x[i]);
					}
				}

				// Read before the rebuild so the new shape can take over the current-shape role if
				// group A had it.
				boolean isCurCS = ((Object) getM_GroupA()).equals(m_Canvas.getCurrentCS());
				SurfaceDeviationCalculator sdc = null;
				Cursor oldCursor = getCursor();
				try {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
					// Grid sizes of group B are passed before those of group A.
					sdc = new SurfaceDeviationCalculator(normals, p, x, ((ProFaceImage) smX).getGridWidth(), ((ProFaceImage) smX).getGridHeight(), ((ProFaceImage) sm).getGridWidth(), ((ProFaceImage) sm).getGridHeight());
				
				} catch(Exception ex) {
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map " + " - " + ex.getMessage(), true);
					return;
				} finally {
					setCursor(oldCursor);
				}

				// The scale image spans from -spectrumWidth to spectrumWidth and is drawn in the
				// canvas's upper left corner.
				m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteImage, -spectrumWidth, spectrumWidth);
				m_Canvas.setUpperLeftImage(m_DeviationScaleImage);
				
				// get the colors
				Color3f colors[] = sdc.getDeviationColorArray(spectrumWidth, null);

				// local-to-world transform of group A, used for the rebuilt branch group
				Transform3D tfxLocalInWorld = new Transform3D();
				// Group A's world transform is kept so the coloured shape appears in the same
				// place.
				getM_GroupA().getTransform(tfxLocalInWorld);

				fitGrp = FITGroup.A;
				
				// detach the old branch group, remembering its position in the parent
				Group parent = null;
				int childIndex = 0;
				try {
					BranchGroup bg = (BranchGroup) getM_GroupA().getParent();
					parent = (Group) bg.getParent();
					childIndex = parent.indexOfChild(bg);
					parent.removeChild(bg);
				} catch(Exception ex) {}
				
				// After the old shape's user data is cleared, getImageBranchGroup makes the new
				// shape group A and, since the model's colour map flag is now set,
				// m_DeviationControl too.
				getM_GroupA().setUserData(null);
				
				BranchGroup bg = getImageBranchGroup(sm, tfxLocalInWorld, colors, fitGrp, isCurCS);
				
				parent.insertChild(bg, childIndex);
				
				sdc.cleanUp();
				p = null;
				x = null;
				normals = null;
			}
			
        } else {
			if(m_Canvas != null) {
				m_Canvas.setShowUpperLeftImage(false);
			}
			
			ControllableShape3D cs = null;
			SurfaceModel sm = null;
			// shape that currently shows the deviation map
			cs = m_DeviationControl;

			if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                sm = (SurfaceModel) cs.getUserData();
				// Texture and fill follow the current rendering mode toggles when the colour map
				// is switched off.
				sm.setShowTexture(!m_SurfaceButton.isSelected());
				sm.setFill(!m_WireframeButton.isSelected());
				sm.setShowColorMap(false);
				if(sm.getShowSelectionAsAppearance()) {
					Shape3D shape = cs.getShape();
					shape.setAppearance(sm.getAppearance());
				} else {
					cs.setSelectionShape(new Shape3D());
					cs.showSelection(false);
				}
			}
		}

		if(m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}

	/**
	 * Clears both group fields and resets every shape tagged A or B; a null exception shape means
	 * none is skipped.
	 */
	public void onRemoveAllGroupings() {
		setM_GroupA(null);
		setM_GroupB(null);
		
		removeGrouping(FITGroup.A, null);
		removeGrouping(FITGroup.B, null);
	}

	
	/**
	 * Resets only the group of the given shape. A null shape, one without a SurfaceModel, or an
	 * ungrouped one changes nothing.
	 */
	public void onRemoveGrouping(ControllableShape3D cs) {
		SurfaceModel sm = null;
		
		if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
            sm = (SurfaceModel) cs.getUserData();
			int group = sm.getGroup();
			if(group == FITGroup.A.ordinal()) {
				setM_GroupA(null);
				removeGrouping(FITGroup.A, null);
			} else if(group == FITGroup.B.ordinal()) {
				setM_GroupB(null);
				removeGrouping(FITGroup.B, null);
			}
        }
	}

	
	/**
	 * Saves the renderer's snapshot when one is returned. Otherwise a renderer of rendering type 1
	 * in a mode below 2 gets the wrong-mode message, other modes of that type get
	 * MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT, and every other case gets the wrong-mode message.
	 */
	protected void onSaveRenderingSnapshot() {
		ProFaceImage pfiSnapshot = (m_RendererPanel != null) ? m_RendererPanel.getRenderingSnapshot() : null;
		
		if(pfiSnapshot != null) {
			saveRenderingSnapshot(pfiSnapshot);
		} else if(m_RendererPanel != null && m_RendererPanel.getRenderingType() == 1) {
			if(((RendererPanelRT) m_RendererPanel).getMode() < 2) {
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	

	/**
	 * Grades both fit errors against fixed thresholds and asks whether to save. It returns 0 for
	 * Yes, 1 for No, or -1 when the dialog is closed. For example pfMSE 0.05 and ctMSE 0.025 both
	 * grade OK; values from 0.1 and 0.03 up stay FAIL.
	 */
	public int viewCalibrationResult(double pfMSE, double ctMSE){
		
		String pfGoodness = "FAIL";
		String ctGoodness = "FAIL";
				
		if(pfMSE < 0.042)
			pfGoodness = "Very Good";
		else if(pfMSE < 0.075)
			pfGoodness = "OK";
		else if(pfMSE < 0.1)
			pfGoodness = "Bad";
		
		
		if(ctMSE < 0.023)
			ctGoodness = "Very Good";
		else if(ctMSE < 0.026)
			ctGoodness = "OK";
		else if(ctMSE < 0.03)
			ctGoodness = "Bad";
		
			
			Object[] options = {"Yes", "No"};
			
			
			int n = JOptionPane.showOptionDialog(m_DialogOwner, 
				    "Proface Scan Fitting: " + pfGoodness + " (" + m_FitDecFormat.format(pfMSE) + ")\n" +
					"Xray Scan Fitting: " + ctGoodness + " (" + m_FitDecFormat.format(ctMSE) + ")\n\n" +
					"Would you like to save the calibration result?",
				    "Calibration Result",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,     //do not use a custom Icon
				    options,  //the titles of buttons
				    options[0]); //default button title
			
		return n;
	}

	
	/**
	 * Fits group A's selected points (P, starting from A's matrix) onto group B's (X, moved into
	 * world space by B's matrix) with JICP. It returns -1 unless called with separateThread false;
	 * then it waits for the fit to finish and returns the mean square error.
	 */
	public double onFitAfterToBefore(boolean separateThread){
		
		double mse = -1.0;

		if(getM_GroupA() != null){
			if(getM_GroupB() != null){

				SurfaceModel smP, smX;

				smP = ((SurfaceModel) getM_GroupA().getUserData());
				smX = ((SurfaceModel) getM_GroupB().getUserData());

				if(smP == null || smX == null) 
					return mse;

				// Remember calibration objects, if the groups contain any
				checkForCalibrationObjects(getM_GroupB(), getM_GroupA());

				// Fitting uses only each model's selected points, not the full mesh.
				Point3d [] p = smP.getPointsInSelection();
				Point3d [] x = smX.getPointsInSelection();

				if( (p.length==0) || (x.length==0) ){
					JOptionPane.showMessageDialog(m_DialogOwner, 
							"Both point sets must contain points", 
							ResImg3D.MSG_WARNING, 
							JOptionPane.INFORMATION_MESSAGE);
					return mse;
				}

				// P must not have more points than X.
				if(p.length > x.length){
					JOptionPane.showMessageDialog(m_DialogOwner, 
							ResImg3D.MSG_BEFORE_GROUP_HAS_LESS_POINTS, 
							ResImg3D.MSG_WARNING, 
							JOptionPane.INFORMATION_MESSAGE);
					return mse;
				}

				if(m_FittingSettingsDlg.getUseEverySecondPnt()){
					//Use only every second point

					if(p.length > 1){ //minimum length
						// Halving keeps indices 0, 2, 4 and so on: 7 points give ceil(3.5) = 4
						// points, taken from 0, 2, 4 and 6.
						Point3d [] pHalf = new Point3d[(int)Math.ceil(p.length/2.0)];
						for(int i = 0; i < p.length; i += 2) pHalf[i/2] = p[i]; 
						p = pHalf; 
					}

					if(x.length > 1){ //minimum length
						Point3d [] xHalf = new Point3d[(int)Math.ceil(x.length/2.0)];
						for(int i = 0; i < x.length; i += 2) xHalf[i/2] = x[i];
						x = xHalf; 

					}
				}


				m_Progress = 0;

				//Make sure there is no old progress bar shown
				while(m_ProgressMonitor != null){
					// The wait ends only when reportFinalResult or a cancellation sets the monitor
					// field to null.
					try {
						Thread.sleep(100); //Just wait until old progressmonitor instance is cleared
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The monitor hangs off the move button, and its range is the iteration limit.
				m_ProgressMonitor = new ProgressMonitor(m_MoveButton,
						"Fitting data sets",
						"", 0, m_FittingSettingsDlg.getMaxIterations());
				m_ProgressMonitor.setNote("Please wait..");
				m_ProgressMonitor.setMillisToDecideToPopup(0); // Always show progress dlg
				m_ProgressMonitor.setProgress(0);

				// JICP gets the iteration limit, two fixed tolerance values and this UI as
				// reporter, so progress and the result arrive through reportIntermediateResult and
				// reportFinalResult.
				m_JICP = new JICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 1e-14, this);
				Matrix4d initTfx = getM_GroupA().getMatrix();
				Matrix4d xTfx = getM_GroupB().getMatrix();
				Matrix4d resultMatrix = new Matrix4d();

				// Final references for the thread. They point at the same arrays as p and x, so
				// the X transform below also reaches the thread's data.
				final Point3d[] P = p;
				final Point3d[] X = x;

				// X is moved into world space once, before the fit starts.
				for(int i  = 0; i < x.length; i++){
					xTfx.transform(x[i]);
				}

				System.out.println("p size = " + String.valueOf(p.length));
				System.out.println("x size = " + String.valueOf(x.length));


				// The visible glass pane blocks input to the frame while the fit runs.
				m_OldGlassPane.setVisible(true);

				Thread fittingThread = new Thread("CBVT Fitting Thread"){


					@Override
					public void run(){
						try{
							// doICP starts from A's matrix, and the poses reach the scene only
							// through the reporter callbacks.
							m_JICP.doICP(P, X, initTfx, resultMatrix, m_FittingSettingsDlg.getOverlap());	


							System.out.println("JICP end reason: " + m_JICP.getEndReason());

						} catch (Exception ex){

							JOptionPane.showMessageDialog(m_DialogOwner, 
									ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS, 
									ResImg3D.MSG_WARNING, 
									JOptionPane.INFORMATION_MESSAGE);
							RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - " +
									"Failed to fit chosen objects  - " + 
									ex.getMessage(), true);
							if(m_ProgressMonitor != null){
								m_ProgressMonitor.close();
								m_ProgressMonitor = null;
							}
							m_OldGlassPane.setVisible(false);

						}
					}

				};

				// With separateThread false the fit runs on the calling thread through run(). The
				// method then waits for the monitor to be cleared and reads the error.
				if(separateThread){
					fittingThread.start(); //Run in own thread
				}
				else{
					fittingThread.run();
					while(m_ProgressMonitor != null){
						try {
							Thread.sleep(100); //Just wait until old progressmonitor instance is cleared
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				
					mse = m_JICP.getMSEError();
				}

				p = null; x = null;

			}
		}

		return mse;
	}

	
	
	/*
	 * Check for CBVT and ProFace calibration objects for future use
	 */
	private void checkForCalibrationObjects(ControllableShape3D csB,
			ControllableShape3D csA) {
		
		// Checks B before A for a CBVT phantom, then for a PROFACE phantom. The phantom becomes
		// the STL entry and the other shape the scan. A fit between two shapes that are not
		// phantoms changes nothing.
		SurfaceModel smB = (SurfaceModel) csB.getUserData();
		SurfaceModel smA = (SurfaceModel) csA.getUserData();
		
		if(smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT){
			m_CALIB_STLCBVTCS = csB;
			m_CALIB_CBVTCS = csA;
		}
		else if(smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT){
			m_CALIB_STLCBVTCS = csA;
			m_CALIB_CBVTCS = csB;
		}
		else if(smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE){
			m_CALIB_STLProFaceCS = csB;
			m_CALIB_ProFaceCS = csA;
		}
		else if(smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE){
			m_CALIB_STLProFaceCS = csA;
			m_CALIB_ProFaceCS = csB;
		}
	}


	/* Get Transform from ProFace to CBVT model
	 * 
	 * Calculate  ProFace in STLProFace Space
	 * Calculate  CBVT in STLCBVT Space
	 * 
	 * Combine them to get ProFaceInCBVT
	 */
	public Matrix4d getProFaceInCBVTTransform(
			Matrix4d ProFaceInWorld,	// not changed
			Matrix4d STLproInWorld,		// not changed
			Matrix4d CBVTInWorld,		// not changed
			Matrix4d STLcbvtInWorld		// not changed
			){

		//Step 1: WorldInSTLcbvt
		Matrix4d WorldInSTLcbvt = new Matrix4d(STLcbvtInWorld);
		// Each step works on a copy, so the four input matrices are left unchanged.
		WorldInSTLcbvt.invert();
		
		//Step 2: CBVTInSTL = WorldInSTLcbvt * CBVTInWorld
		Matrix4d CBVTInSTL = new Matrix4d();
		// CBVTInSTL = STLcbvtInWorld⁻¹ × CBVTInWorld.
		CBVTInSTL.mul(WorldInSTLcbvt, CBVTInWorld);
			
		
		//Step 3: WorldInSTLpro
		Matrix4d WorldInSTLpro = new Matrix4d(STLproInWorld);
		WorldInSTLpro.invert();
		
		//Step 4: ProFaceInSTL
		Matrix4d ProFaceInSTL = new Matrix4d();
		// ProFaceInSTL = STLproInWorld⁻¹ × ProFaceInWorld.
		ProFaceInSTL.mul(WorldInSTLpro, ProFaceInWorld);
		
		
		//Step 5: ProfaceInCBVT
		Matrix4d STLinCBVT = new Matrix4d(CBVTInSTL);
		STLinCBVT.invert();
		
		Matrix4d ProFaceInCBVT = new Matrix4d();
		// The result is CBVTInSTL⁻¹ × ProFaceInSTL, treating the two phantom frames as one. With
		// both phantom poses at identity it reduces to CBVTInWorld⁻¹ × ProFaceInWorld.
		ProFaceInCBVT.mul(STLinCBVT, ProFaceInSTL);
		
		return ProFaceInCBVT;
	}

	
	private BufferedImage getDeviationScaleImage(BufferedImage deviationPalette,
			int minValue, int maxValue) {
		
		// The result adds a 10-pixel margin above and below the palette and 40 pixels on the right
		// for the labels. A 20 × 200 palette gives a 60 × 220 image.
		BufferedImage resImage = new BufferedImage(deviationPalette.getWidth() + 40, deviationPalette.getHeight() + 20,  BufferedImage.TYPE_4BYTE_ABGR);
		
		Graphics2D g2d = (Graphics2D) resImage.getGraphics();
		
		// Paint scale image to normal image
		g2d.drawImage(deviationPalette, 0, 10, deviationPalette.getWidth(), deviationPalette.getHeight(), null);
		
		g2d.setColor(Color.WHITE);

		// Top, middle and bottom lines
		g2d.drawLine(0, 10, deviationPalette.getWidth() + 5, 10);
		// The lines mark max, 0 and min at y = 10, height/2 + 10 and height + 10, which is 10, 110
		// and 210 for a palette 200 pixels high.
		g2d.drawLine(0, deviationPalette.getHeight()/2 + 10, deviationPalette.getWidth() + 5, deviationPalette.getHeight()/2 + 10);
		g2d.drawLine(0, deviationPalette.getHeight() + 10, deviationPalette.getWidth() + 5, deviationPalette.getHeight() + 10);
		
		// Add texts
		
		g2d.drawString(" " + String.valueOf(maxValue), 
						deviationPalette.getWidth() + 7, 
						14);
		
		g2d.drawString(" " + "0", 
				deviationPalette.getWidth() + 7, 
				deviationPalette.getHeight()/2 + 14);
		
		g2d.drawString(String.valueOf(minValue), 
				deviationPalette.getWidth() + 7, 
				deviationPalette.getHeight() + 14);

		g2d.dispose();
		
		return resImage;
		
	}

	/**
	 * Resets every shape tagged with the given group except exceptionCS, compared by reference.
	 * Texture and fill return to the current toggles, the tag becomes NONE, the selection is
	 * deactivated and its display removed. A null exceptionCS resets all.
	 */
	private void removeGrouping(FITGroup group, ControllableShape3D exceptionCS) {

		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

		for(ControllableShape3D cs : controlledShapes){
			if(cs != null){
				if(cs != exceptionCS){
					if(cs.getUserData() != null){
						if( cs.getUserData() instanceof SurfaceModel){

							SurfaceModel sm = (SurfaceModel)cs.getUserData();

							if( sm.getGroup() == group.ordinal()){

								sm.setShowTexture(!m_SurfaceButton.isSelected());
								sm.setFill(!m_WireframeButton.isSelected());
								sm.setToGroup(FITGroup.NONE.ordinal());
								sm.setIsSelectionActive(false);

								if(sm.getShowSelectionAsAppearance()){
									Shape3D shape = cs.getShape(); //Get default shape (that contains the mesh)
									shape.setAppearance(sm.getAppearance());	//Set the model's default appearance	
								}
								else{
									cs.setSelectionShape(new Shape3D());
									cs.showSelection(false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no selected or only shape, when it holds no SurfaceModel, or when
	 * the model has no parameters.
	 */
	public int getCImageIDForSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		
		if(selectedCS == null)
			return 0;
		
		SurfaceModel sm = null;
		if(selectedCS.getUserData() != null){
			if( selectedCS.getUserData() instanceof SurfaceModel){
				sm = (SurfaceModel) selectedCS.getUserData();
				if(sm.getSurfaceParams() != null){
					return sm.getSurfaceParams().getImageID();
				}
			}
		}
		
		return 0; 
	}

	
	public boolean isShapeSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return (selectedCS != null);
	}

	/**
	 * Only ProFaceImage shapes can be exported.
	 */
	public boolean isShapeExportable() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		
		if(selectedCS != null){
			if(selectedCS.getUserData() != null){
				if( selectedCS.getUserData() instanceof ProFaceImage){
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Writes the selected ProFaceImage as type 0, a .pro file, or type 1, an .obj file that is
	 * always reported as success. With the overlay option, the .pro file carries the pose of
	 * overlay 1, or of a new Overlay when none exists. Other types and other shapes return false.
	 */
	public boolean exportSurfaceScan(
			String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset) {
		
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		
		if(selectedCS == null)
			return false;
		
		SurfaceModel sm = null;
		if(selectedCS.getUserData() != null){
			if( selectedCS.getUserData() instanceof ProFaceImage){
				sm = (SurfaceModel) selectedCS.getUserData();
				boolean success = false;
				ProFaceImage pfi = (ProFaceImage)sm;
				
				if(type == 0){ // *.pro file
					ProFaceImageWriter pfiw = new ProFaceImageWriter();
					if(useActiveOverlayOffset && (m_ImageController != null)){
						Overlay overlay = m_ImageController.getOverlay(1);
						 if(overlay == null){
							 overlay = new Overlay();
						 }
						 success = pfiw.writeFile(path + FileTools.getFileSeparator() +
								filenameWithoutExt + "." + "pro", pfi,
								overlay.getX(),
								overlay.getY(),
								overlay.getZ(),
								overlay.getRotX(),
								overlay.getRotY(),
								overlay.getRotZ());
					}else{
						success = pfiw.writeFile(path + FileTools.getFileSeparator() +
								filenameWithoutExt + "." + "pro", pfi);
					}

				}else if(type == 1){ // .obj file
					ProFaceToOBJConverter objConverter = new ProFaceToOBJConverter();
					objConverter.convert(pfi, path, filenameWithoutExt);
					success = true;
				}
				
				return success;
			}
		}
		
		return false;
	}

	
	/**
	 * export ProFace image to a pro file
	 * @param filePath file's full path
	 * @param imgCtrl image controller, can  not be null
	 * @return if export successful
	 */
	public static boolean exportProFace(String filePath, ImageController imgCtrl){
		
		// Fetches the active overlay and its scan through the controller and writes that scan with
		// the overlay's pose. A failed lookup or write is logged and returns false.
		boolean successed = false;
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		Overlay activeOverlay;
		CImage cimage;
		try {
			activeOverlay = imgCtrl.getActiveOverlay();
			cimage = imgCtrl.getProFaceCImage(activeOverlay);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return false;
		}
		
		
		ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
		ProFaceImage pfi = pfir.getProFaceImage();
		try {
			pfiw.writeFile(filePath, pfi, 
					activeOverlay.getX(),
					activeOverlay.getY(),
					activeOverlay.getZ(),
					activeOverlay.getRotX(),
					activeOverlay.getRotY(),
					activeOverlay.getRotZ());
			successed = true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error writing overlay: " + e.getMessage());
		}

		return successed;
	}

	public BranchGroup createSceneGraph(BranchGroup objRoot) {

		// Set AxisControl to "Object Follow" mode
		ControllableShape3D.setAxisControlMode(ControllableShape3D.AxisControlMode.OBJECT);

		// Add control widget switch
		m_ControlWidgetSwitch = ControllableShape3D.getControlWidget();
		// The control widget switch is the first child of the scene root.
		objRoot.addChild(m_ControlWidgetSwitch);

		// Add translation Transform3D
		m_T3d = new Transform3D();
		Transform3D rotation = new Transform3D();
		rotation.setRotation(new AxisAngle4d(0.57,0.57,-0.57,Math.PI/4.0));

		// m_T3d is identity times m_Translation, which is also identity, so m_RootTG starts
		// untransformed.
		m_T3d.mul(m_Translation);

		// Create View TransformGroup
		m_RootTG = new TransformGroup(m_T3d);
		
		// These capabilities let the transform and children of m_RootTG change after the scene is
		// live, which adding and removing scans needs.
		m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		
		// Add group to root
		objRoot.addChild(m_RootTG);


		// Add light
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

		// The directional light shines along -z at 85% grey within a radius of 1000 around the
		// origin; a full white ambient light is added below.
		Color3f light1Color = new Color3f(0.85f,0.85f,0.85f);
		Vector3f light1Direction = new Vector3f(0.0f, 0.0f, -1.0f);

		m_Light1 = new DirectionalLight(light1Color, light1Direction);
		m_Light1.setInfluencingBounds(bounds);
		m_Light1.setCapability(19);

		//Add the lights to the root
		objRoot.addChild(m_Light1);
		
		Color3f ambientColor = new Color3f(1.0f, 1.0f, 1.0f);
		AmbientLight ambientLightNode = new AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(bounds);
		objRoot.addChild(ambientLightNode);

		// Allow children to be added later
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// Add Background
		m_Background = new Background(new Color3f((Color.BLACK)));
		// The background bounds reach radius 100000, so the black background applies wherever the
		// view goes.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
		m_Background.setApplicationBounds(sphere);

		// Allow to change these at later state
		m_Background.setCapability(16);
		m_Background.setCapability(17);

		// Add the background node to scene's root group
		objRoot.addChild(m_Background);

		// Compiled here, before the canvas and universe receive the scene in createGUI.
		objRoot.compile();

		return objRoot;
	}

	/**
	 * Get the offset matrix stored in the image attributes
	 * @param cimage image to read the offset from
	 * @return the stored offset, or the identity matrix if there is none
	 */
	protected Matrix4d getResetOffsetFromCImage(CImage cimage) {
		// Starts from identity and, only for subtype 110 images with attribute 301, builds the
		// rotation from attributes 304 to 306 and the translation from 301 to 303. x = 5, y = 0, z
		// = -2 with zero angles gives identity rotation and translation (5, 0, -2).
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		
		if(cimage.getImageSubType() == 110){
			if(cimage.getAttrib(301) != null){
				double x     = cimage.getDoubleAttrib(301);
				double y     = cimage.getDoubleAttrib(302);
				double z     = cimage.getDoubleAttrib(303);
				double rot_x = cimage.getDoubleAttrib(304);
				double rot_y = cimage.getDoubleAttrib(305);
				double rot_z = cimage.getDoubleAttrib(306);

				Transform3D tfxOffset = new Transform3D();
				// setEuler resets the translation, so the translation must be set afterwards.
				tfxOffset.setEuler(new Vector3d(rot_x, rot_y, rot_z));
				tfxOffset.setTranslation(new Vector3d(x, y, z));
				
				tfxOffset.get(offset);
			}
		}
		
		return offset;
	}

    
    /**
   * Callback to load CImage into this UI
   * @param cimage image to load, may not be a surface scan image!
   */
  public void setCImage(CImage cimage)
  {
    // Adjustment values start at 0 on every call; a surface scan may replace them with stored
    // attributes, and the sliders are set to them at the end either way.
    m_Contrast = m_Brightness = m_Sharpen = 0;
    m_WindowSlider.setEnabled(true);
    m_LevelSlider.setEnabled(true);
    m_SharpenSlider.setEnabled(true);

    setImageVisible();
    
    // Other image kinds only reset the sliders and refresh the tree.
    if (cimage!=null && cimage.isSurfaceScanImage() )
    {
      if (m_DeviationButton != null)
        m_DeviationButton.setSelected(false);

      if (m_Canvas != null)
        m_Canvas.setShowUpperLeftImage(false);

      // A new scan drops the fitting groups, calibration pairs and deviation shape, which refer to
      // shapes that are about to be removed.
      setM_GroupA(null);
      setM_GroupB(null);
      m_CALIB_STLCBVTCS = null;
      m_CALIB_CBVTCS = null;
      m_CALIB_STLProFaceCS = null;
      m_CALIB_ProFaceCS = null;
      m_DeviationControl = null;
      
      LinkedList<SurfaceParams> surfaceParamsList = cimage.getSurfaceParamsList();
      SurfaceParams curSurfaceParams = cimage.getSurfaceParamsWithImageID(cimage.getImageID());
      // When the scan has no parameters for itself, or an empty list, it gets new ones that refer
      // to itself and are added to its list.
      if (curSurfaceParams == null || surfaceParamsList.isEmpty())
      {
        curSurfaceParams = new SurfaceParams();
        curSurfaceParams.setImageID(cimage.getImageID());
        curSurfaceParams.setRefImageID(cimage.getImageID());
        curSurfaceParams.setName("");

        // add a loaded image to its surface params list
        cimage.addSurfaceParams( curSurfaceParams );
      }

      LinkedList<CAnnotation> measurements = new LinkedList<CAnnotation>();
      if (cimage.getCAnnotations() != null)
      {
        for (CAnnotation anno : cimage.getCAnnotations())
        {
          // Only annotations of type 20 are handed to the model as measurements.
          if (anno.getType() == 20)
            measurements.add(anno);
        }
      }
      
      ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
      SurfaceModel sm = pfir.getProFaceImage();
      sm.setSurfaceParams(curSurfaceParams);
      sm.setResetOffset( getResetOffsetFromCImage(cimage) );
      sm.setMeasurements(measurements);
      sm.setName(cimage.getImageDateTime());
      
      if (sm instanceof  ProFaceImage)
      {
        ProFaceImage pfi = (ProFaceImage) sm;
        pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110);

      	boolean[] disableTriangleArray = null;
      	try
        {
          // The disabled-triangle mask is read from the scan's binary file 300 and unpacked
          // against the grid size. A failed read is logged and the scan loads untrimmed.
          byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy
                  .getImageSpecificBinaryFile(cimage, 300);
          
          if (triangleBitArray != null)
          {
            disableTriangleArray =
                    ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);

            if (disableTriangleArray != null)
              pfi.setDisabledTriangleArray(disableTriangleArray);
          }
        }
        catch (Exception e)
        {
          RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
        }
      }

      BranchGroup bg = new BranchGroup();
      bg.setCapability(14);
      bg.setCapability(17);
       
      // New models follow the current wireframe and surface toggles.
      sm.setFill(!m_WireframeButton.isSelected());
      sm.setShowTexture(!m_SurfaceButton.isSelected());
      sm.setColor(Color.BLACK);
      Shape3D shape = sm.getShape3D();

      ControllableShape3D cs = new ControllableShape3D(m_Universe.getViewer().getView(),
          m_Canvas, m_Universe.getViewingPlatform().getViewPlatformTransform(),
          m_ControlInWorldTfxGrp, shape, sm.getName(), Color.GRAY);
      cs.setUserData(sm);
      cs.setSkipControlVolume(true);
      // The main scan starts selected, with a gray box and white label.
      cs.setSelected(true);
      
      boolean visible = true;
      if(sm.getSurfaceParams() != null)
      {
        visible = (sm.getSurfaceParams().getVisible() == 0);
        
        if(!visible) // hide cs
          cs.setVisible(visible);
      }
      
      createOBTreeLeafPanel(cs, sm.getName(), Color.WHITE, visible);

      // Both the selected and the main image ID become this scan's, which enables the sliders for
      // it in CSListener.
      m_SelectedImageId = sm.getSurfaceParams().getImageID();
      m_MainImageId = m_SelectedImageId;
      
      m_Canvas.setCurrentCS(cs);
      
      Transform3D offset = new Transform3D();
      
      // The rotation goes in first because setEuler clears the translation that setTranslation
      // then sets.
      offset.setEuler(new Vector3d(curSurfaceParams.getRotX(), curSurfaceParams.getRotY(), curSurfaceParams.getRotZ()));
      offset.setTranslation(new Vector3d(curSurfaceParams.getX(), curSurfaceParams.getY(), curSurfaceParams.getZ()));
      cs.setTransform(offset);

      bg.addChild(cs);
      bg.compile();
      // The previous scene content is removed only after the new shape is ready.
      m_RootTG.removeAllChildren();
      m_RootTG.addChild(bg);
      m_CurrentScan = cimage;  
      
      // Every other scan in the parameter list is reloaded by image ID and added with its own
      // parameters; scans that fail to load are skipped.
      if(surfaceParamsList != null)
      {
        // Now add the other images of the surface params list
        for (SurfaceParams surfaceParams : surfaceParamsList)
        {
          if(surfaceParams.getImageID() != cimage.getImageID())
          {
            CImage additionalCImage = null;
            try
            {
              boolean getPixels = true;
              boolean getThumbnail = false;
              ImageInfo ii = new ImageInfo(); 
              ii.setImageID(surfaceParams.getImageID()); 
              additionalCImage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
            }
            catch (Exception e) 
            {
              // images that cannot be loaded are skipped
            }
            if(additionalCImage != null){
              addCImage(additionalCImage, surfaceParams); 
            }
          }
        }
      }
      
      // When attribute 310 is present, the camera is restored from attributes 310 to 317, read as
      // pan, tilt, distance, field of view, zoom and the centre of interest x, y, z. Otherwise the
      // camera is reset.
      if (cimage.getAttrib(310) != null)
      {
        double pan = cimage.getDoubleAttrib(310);
        double tilt = cimage.getDoubleAttrib(311);
        double dist = cimage.getDoubleAttrib(312);
        double fov = cimage.getDoubleAttrib(313);
        double zoom = cimage.getDoubleAttrib(314);

        double coiX = cimage.getDoubleAttrib(315);
        double coiY = cimage.getDoubleAttrib(316);
        double coiZ = cimage.getDoubleAttrib(317);
        
        if (m_Canvas != null)
          m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
      }
      else
        m_Canvas.resetCamera();
      
      // A stored value of -1 counts as not set and keeps 0.
      if (m_CurrentScan.getIntAttrib(730) != -1)
        m_Contrast = m_CurrentScan.getIntAttrib(730);
      
      if (m_CurrentScan.getIntAttrib(731) != -1)
        m_Brightness = m_CurrentScan.getIntAttrib(731);
      
      if (m_CurrentScan.getIntAttrib(732) != -1)
        m_Sharpen = m_CurrentScan.getIntAttrib(732);
    }
    // setValue fires the slider listeners whenever the value changes, so those changes may already
    // apply to the selected model.
    m_SharpenSlider.setValue(m_Sharpen);
    m_SharpenLabel.setText(Integer.toString(m_Sharpen));
    m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
    m_WindowSlider.setValue(m_Contrast);
    m_WindowLabel.setText(Integer.toString(m_Contrast));
    m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
    m_LevelSlider.setValue(m_Brightness);
    m_LevelLabel.setText(Integer.toString(m_Brightness));
    m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
    // Later on the event thread, any non-zero values are applied through the existing image
    // control, sharpen before contrast and brightness.
    SwingUtilities.invokeLater( new Runnable(){
      public void run()
      {  
        if (null != m_ProfaceImageControl)
        {
          if (m_Sharpen != 0)
            m_ProfaceImageControl.updateImage(m_Sharpen);
            
          if (m_Contrast != 0 || m_Brightness != 0 )
            m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
        }  
      } }
    );
    
    if(m_OBTree != null && m_OBTree.isVisible())
      SwingUtilities.invokeLater(m_OBTreeUpdater);
    
  }

  
  
  /**
   * Save overlay offset to image
   */
  public void saveOverlayOffset() 
  {
    // Both fitting groups must be set before an offset can be derived.
    if ( getM_GroupA()==null || getM_GroupB()==null )
    {
      JOptionPane.showMessageDialog( m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR,
          JOptionPane.INFORMATION_MESSAGE );
      return;
    }
    else
    {
      // By default A is the moving scan and B the reference. When A's model is a subtype 110
      // snapshot (isCBVTSnapshot), the two matrices swap roles.
      Matrix4d tfxMatrixA = getM_GroupA().getMatrix();
      Matrix4d tfxMatrixBInv = getM_GroupB().getMatrix();
      
      if(getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel)
      {
        SurfaceModel sm = (SurfaceModel) getM_GroupA().getUserData();
        if(sm.isCBVTSnapshot())
        {
          tfxMatrixBInv = getM_GroupA().getMatrix();
          tfxMatrixA = getM_GroupB().getMatrix();
        }
      }
      
      tfxMatrixBInv.invert();
      // The result is B⁻¹ × A, where B and A are the matrices after the swap; with B at identity
      // the offset is simply A's matrix.
      tfxMatrixA.mul( tfxMatrixBInv, tfxMatrixA );
      
      Overlay overlay = m_ImageController.getOverlay( 1 );
      if ( overlay != null )
      {
        Vector3d eulerAngles = new Vector3d();
        MatrixOp.getEulerAngles( tfxMatrixA, eulerAngles );
        
        // Copies overlay 1 with the new translation and Euler angles. The server gets the old and
        // new overlays, and the renderer receives what the server returns, or the unsaved copy
        // when the update throws.
        Overlay sOverlay = new Overlay( overlay );
       
        sOverlay.setX( tfxMatrixA.m03 );
        sOverlay.setY( tfxMatrixA.m13 );
        sOverlay.setZ( tfxMatrixA.m23 );
        sOverlay.setRotX( eulerAngles.x );
        sOverlay.setRotY( eulerAngles.y );
        sOverlay.setRotZ( eulerAngles.z );
        
        try
        {
        	
          sOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay( overlay, sOverlay ); // save data into server       	
        	
        }
        catch (Exception e)
        {
          RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + 
                  overlay.getOverlayID() + ") - " + e.getMessage(), true);
        }

        if ( m_RendererPanel != null ) /* Update local parameter */
          m_RendererPanel.updateOverlay(sOverlay, true);
      }
      else // overlay is null
      {
        JOptionPane.showMessageDialog( m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY,
                ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE );
      }
    }
  }

  
  
  /**
   * Save current rendering to image database 
   */
  public void saveRenderingSnapshot(ProFaceImage pfi) 
  {
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setPatientID( m_Img3DModule.m_CPatient.getPerson().getPersonID() );
    if (m_Img3DModule.getCUser()!=null)
    {
      imageInfo.setUpdatedBy( m_Img3DModule.getCUser().getPersonID() );
      imageInfo.setOperatorID( m_Img3DModule.getCUser().getPersonID() );
    }
      
    // The snapshot is stored as type 8, subtype 110, 8 bit, format "pro", source 7. Subtype 110 is
    // what getResetOffsetFromCImage and setIsCBVTSnapshot test for, so the snapshot later gets its
    // stored offset back.
    imageInfo.setImageType(8);
    imageInfo.setImageSubType(110);
    imageInfo.setBitDepth(8);
    imageInfo.setImageFormat("pro");
    imageInfo.setImageSource(7);
    
    
    byte[] profaceData = ProFaceImageWriter.getImageAsByteArray(pfi); // convert snapshot to byte array
    try {
      LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
      CStudy cstudy = null;
      CImage cimage = new CImage(imageInfo, null);
      cimage.setSurfaceScanImage( profaceData );
      cimage.setImageParams( imageParams );
      // Grid width and height are kept in attributes 600 and 601.
      cimage.replaceAttribute( 600, pfi.getGridWidth() );
      cimage.replaceAttribute( 601, pfi.getGridHeight() );
        
      Overlay overlay = m_ImageController.getOverlay( 1 );
      
      Matrix4d offset = new Matrix4d();
      offset.setIdentity();
      Vector3d eulerAngles = new Vector3d();
      
      // The stored offset is the inverse of overlay 1's pose; an overlay at (10, 0, 0) without
      // rotation gives (-10, 0, 0). Without an overlay the offset stays identity and attributes
      // 301 to 306 are not written.
      if (overlay != null)
      {
        Transform3D tfxOffset = new Transform3D();
        tfxOffset.setEuler( new Vector3d( overlay.getRotX(), overlay.getRotY(), overlay.getRotZ() ) );
        tfxOffset.setTranslation( new Vector3d( overlay.getX(), overlay.getY(), overlay.getZ() ) );
        tfxOffset.get(offset);
        offset.invert();
        MatrixOp.getEulerAngles( offset, eulerAngles );
        
        cimage.replaceAttribute( 301, offset.m03 );
        cimage.replaceAttribute( 302, offset.m13 );
        cimage.replaceAttribute( 303, offset.m23 );
        cimage.replaceAttribute( 304, eulerAngles.x );
        cimage.replaceAttribute( 305, eulerAngles.y );
        cimage.replaceAttribute( 306, eulerAngles.z );
        
        pfi.setResetOffset(offset);
      }
      
      if(m_Img3DModule.getCUser()!=null)
      {
        cimage.replaceAttribute(23, m_Img3DModule.getCUser().getPersonID());  
      }

      if (m_Img3DModule.m_ImagingProxy != null)
      {
        // The CImage returned by insertImage replaces the local one, and its image ID is used for
        // the parameters below.
        cimage =  m_Img3DModule.insertImage(cimage);

        if(pfi.getThumbnail() != null)
          m_Img3DModule.updateProFaceThumbnail(cimage, pfi.getThumbnail());
        
      }
      
      // The scan bytes are set again on the returned image so that addCImage can read them.
      cimage.setSurfaceScanImage( profaceData );
      
      // create surface params object for record
      SurfaceParams surfaceParams = new SurfaceParams();
      surfaceParams.setX( offset.m03);
      surfaceParams.setY( offset.m13);
      surfaceParams.setZ( offset.m23);
      surfaceParams.setRotX( eulerAngles.x);
      surfaceParams.setRotY( eulerAngles.y);
      surfaceParams.setRotZ( eulerAngles.z);
      surfaceParams.setImageID( cimage.getImageID() );
      surfaceParams.setName( "" );

      // Linking the snapshot to the main scan's parameter list lets setCImage load it again with
      // that scan.
      if(m_CurrentScan != null)
      {
        surfaceParams.setRefImageID( m_CurrentScan.getImageID() );
        m_CurrentScan.addSurfaceParams( surfaceParams ); // add orientation and offset parameters for older image
      }

      addCImage(cimage, surfaceParams); // add new snapshot to 3D view
      
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
      RxLogWriter.writeLogMsg(
              "SurfaceScanUI:saveRenderingSnapshot() - Failed to save rendering snapshot  - " +
              e.getMessage(), true);
    }
  }

  
  /** 
   * Store view settings and pending changes of the current scan, then clear the scene
   */ 
  public void clearAllSurfaceScans()
  {
    if(m_CurrentScan != null)
    {
      if (m_Canvas != null)
      {
        // Camera pose goes into attributes 310 to 317, the same ones setCImage reads back.
        m_CurrentScan.replaceAttribute( 310, m_Canvas.getCamPan() );
        m_CurrentScan.replaceAttribute( 311, m_Canvas.getCamTilt() );
        m_CurrentScan.replaceAttribute( 312, m_Canvas.getCamDist() );
        m_CurrentScan.replaceAttribute( 313, m_Canvas.getCamFOV() );
        m_CurrentScan.replaceAttribute( 314, m_Canvas.getCamZoom() );
        m_CurrentScan.replaceAttribute( 315, m_Canvas.getCOI_X() );
        m_CurrentScan.replaceAttribute( 316, m_Canvas.getCOI_Y() );
        m_CurrentScan.replaceAttribute( 317, m_Canvas.getCOI_Z() );
        
        // Each adjustment value is saved to the scan and then zeroed.
        m_CurrentScan.replaceAttribute(730, m_Contrast );
        m_Contrast = 0;
        
        m_CurrentScan.replaceAttribute(731, m_Brightness );
        m_Brightness = 0;
        
        m_CurrentScan.replaceAttribute(732, m_Sharpen );
        m_Sharpen = 0;
        
        if (null != m_ProfaceImageControl)
          remove(m_ProfaceImageControl);
        
        // Makes the slider listeners bind a new image control for the next scan.
        m_ImageChanged = true;
      }
      
      boolean dirty = m_CurrentScan.isDirty(); 
     
      SurfaceModel sm = null;
      ControllableShape3D cs = m_Canvas.getCurrentCS();
      if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
      {
        sm = (SurfaceModel) cs.getUserData();
        
        // Measurements move from the model into the scan's annotations. The model gets an empty
        // list, and only measurements not already present are added, each marking the scan dirty.
        LinkedList<CAnnotation> measurements = sm.getMeasurements();
        LinkedList<CAnnotation> emptyList = new LinkedList<CAnnotation>();
        sm.setMeasurements(emptyList);
       
        LinkedList<CAnnotation> annotations = m_CurrentScan.getCAnnotations();
        if (measurements != null && annotations != null)
        {
          synchronized(measurements)
          {
            for( CAnnotation measurement : measurements)
            {
              if(!annotations.contains(measurement))
              {
                annotations.add(measurement);
                dirty = true;
              }
              
            }
          }
        }
      }
      
      // If cut as changed always save it to database
      if(sm != null && sm instanceof ProFaceImage)
      {
        ProFaceImage pfi = (ProFaceImage) sm;

        // A changed cut marks the scan dirty and saves the disabled-triangle mask as binary file
        // 300; any failure while saving is ignored.
        if(pfi.isCutDirty())
        {
          dirty = true;
          try
          {
            boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
            if (disabledTriangleArray != null)
            {
              // Convert boolean[] to byte[] where each bit mask
              // false = 0 and true = 1
              byte[] triangleBitArray =
              ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(),
                                                             pfi.getGridHeight(),
                                                             disabledTriangleArray);

              if (triangleBitArray != null)
              {
                int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
                ImageAttrib attrib = m_Img3DModule.m_ImagingProxy
                              .saveImageSpecificBinaryFile(userID, m_CurrentScan, 300, triangleBitArray);

                if (attrib != null)
                  m_CurrentScan.replaceAttribute(attrib); // keep the saved attribute in the client copy
              }
            }
          }
          catch (Exception e) {} // ignore and do nothing
        }
      }
      
      // A failed update is reported. The scan reference is cleared either way, and unsaved
      // changes are dropped.
      if(dirty)
      {
        try
        {
          // One update saves the camera, adjustment and annotation changes together.
          m_Img3DModule.m_ImagingProxy.updateImage(m_CurrentScan);
        }
        catch (Exception e)
        {
          String msg = ResImg.E_UPDATE_IMAGE + " " + m_CurrentScan.getImageID() + "\n" + e;
          RxLogWriter.writeLogMsg(msg, true);
          JOptionPane.showMessageDialog(m_DialogOwner, msg, ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
        }
      } 
      m_CurrentScan = null;
    }
    
    // The scene is emptied and the camera reset even when no scan was loaded.
    m_RootTG.removeAllChildren();
    m_Canvas.resetCamera();
    if(m_OBTree != null && m_OBTree.isVisible())
      SwingUtilities.invokeLater(m_OBTreeUpdater);
  }

	
	/**
	 * Adds another scan beside the main one. The model gets the given parameters and reset offset,
	 * its trim mask is loaded as in setCImage, and its stored contrast, brightness and sharpen
	 * (attributes 730 to 732, 0 when -1) are applied through its own image control. Other image
	 * kinds are ignored.
	 */
	public void addCImage(CImage cimage, SurfaceParams surfaceParams) {
		if (cimage.isSurfaceScanImage()) {
			ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
			SurfaceModel sm = pfir.getProFaceImage();
			sm.setName(cimage.getImageDateTime());
			sm.setSurfaceParams(surfaceParams);
			sm.setResetOffset(getResetOffsetFromCImage(cimage));
			
			ProFaceImage pfi = null;
			if (sm instanceof ProFaceImage) {
				pfi = (ProFaceImage) sm;
				pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110);
				boolean[] disableTriangleArray = null;
				try {
					byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
					if (triangleBitArray != null) {
						disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(
								pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
						if (disableTriangleArray != null) {
							pfi.setDisabledTriangleArray(disableTriangleArray);
						}
					}
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("SurfaceScanUI:addCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
					// Continue...
				}
			}

			BranchGroup bg = new BranchGroup();
			bg.setCapability(14);
			bg.setCapability(17);


			sm.setShowTexture(!m_SurfaceButton.isSelected());
			sm.setFill(!m_WireframeButton.isSelected()); // Wireframe means not fill
			sm.setColor(Color.BLACK);
			Shape3D shape = sm.getShape3D();
			ControllableShape3D cs = new ControllableShape3D(m_Universe.getViewer().getView(), m_Canvas, m_Universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, shape, sm.getName(), Color.DARK_GRAY);
			cs.setUserData(pfi);
			cs.setSkipControlVolume(true);
			
			
			boolean visible = true;
			if (sm.getSurfaceParams() != null) {
				visible = (sm.getSurfaceParams().getVisible()==0);
				if (!visible) {
					cs.setVisible(false);
				}
			}
						
			
			int contrast = 0;
			int brightness = 0;
			int sharpen = 0;
			
			if (cimage.getIntAttrib(730)!=-1) {
				contrast = cimage.getIntAttrib(730);
			}
			
			if (cimage.getIntAttrib(731)!=-1) {
				brightness = cimage.getIntAttrib(731);
			}
			
			if (cimage.getIntAttrib(732)!=-1) {
				sharpen = cimage.getIntAttrib(732);
			}
			
			Appearance app = sm.getAppearance();
			if (app != null && cs.getShape() != null) {
				cs.getShape().setAppearance(app);
				
				// set images
				ProFaceImageControl profaceImageControl = new ProFaceImageControl();
				Texture2D texture = (Texture2D)app.getTexture();
				BufferedImage bImage = sm.getTexture();
				profaceImageControl.setFields(texture, app, bImage);
			
				// Sharpness is applied before contrast and brightness.
				profaceImageControl.updateImage(sharpen);
				profaceImageControl.updateImage(contrast, brightness);
				
				// The local control is left behind; the flag makes the sliders bind a new shared
				// control to whichever model they adjust next.
				m_ImageChanged = true;
				
			}

			// Create OBTree panel
			{
				// Added scans get a gray label and start unselected.
				createOBTreeLeafPanel(cs, sm.getName(), Color.GRAY, visible);
			}

			// Without parameters the shape stays at identity.
			if (surfaceParams != null) {
				Transform3D offset = new Transform3D();
				offset.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ()));
				offset.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
				cs.setTransform(offset);
			}

			bg.addChild(cs);
			bg.compile();

			m_RootTG.addChild(bg);
			
			if (m_OBTree != null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}

		}
	}

	/**
	 * Builds a scan group for a model already in memory. The caller supplies the title and
	 * transform and adds the returned group to the scene; no texture adjustment or trim mask is
	 * loaded.
	 */
	private BranchGroup addObjectToView(String title, SurfaceModel sm, Transform3D offset) {

		BranchGroup bg = new BranchGroup();
		bg.setCapability(14);
		bg.setCapability(17);

		sm.setShowTexture(!m_SurfaceButton.isSelected());
		sm.setFill(!m_WireframeButton.isSelected()); // Wireframe means not fill
		ControllableShape3D cs = new ControllableShape3D(m_Universe.getViewer().getView(), m_Canvas, m_Universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, sm.getShape3D(), title, Color.DARK_GRAY);
		cs.setUserData(sm);
		cs.setSkipControlVolume(true);
		
		if (offset != null) {
			cs.setTransform(offset);
		}
		
		boolean visible = true;
		if (sm.getSurfaceParams() != null) {
			visible = (sm.getSurfaceParams().getVisible()==0);
			if (!visible) {
				cs.setVisible(false);
			}
		}
		
		{
			createOBTreeLeafPanel(cs, title, Color.GRAY, visible);
		}
		
		bg.addChild(cs);
		bg.compile();

		return bg;
	}

	public CImage getCurrentScan() {
		return m_CurrentScan;
	}

	/**
	 * Prepares automatic calibration. It sets the renderer view and threshold and fixed fit and
	 * deviation settings, removes every shape except the current one, and adds both phantoms at
	 * identity. A background thread then saves a snapshot on the event thread, checks for four
	 * shapes, sets start poses and runs pfOLCalibrator on another thread.
	 */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		try {

			// Remove all existing surface scans from scene graph
			// Create BranchGroup and TransformGroup

			m_RendererPanel.panTiltZoom(Math.PI/2d, 0d, 1d); // Front view
			m_RendererPanel.setThreshold(200, false);

			// Fixed settings for the calibration fit: maximum deviation 1, overlap 100 and 500
			// iterations.
			m_ShowDeviationSettingsDlg.setMaxDeviation(1);
			m_FittingSettingsDlg.setOverlap(100);
			m_FittingSettingsDlg.setMaxIterations(500);
			((RendererPanelRT)m_RendererPanel).m_RayTracingPanel.paint(null);
			
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			// Every shape except the canvas's current one gets status 3 and is detached, as with
			// the remove button.
			for (ControllableShape3D cs : controlledShapes){
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && m_Canvas.getCurrentCS().equals(cs)) {
					continue; // Skip current
				}
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				if (sm!=null) {
					SurfaceParams sp = sm.getSurfaceParams();
					if (sp!=null) {
						sp.setStatus(3);
					}
				}
				if (cs==null) {
					continue;
				}
					
				cs.setUserData(null);

				BranchGroup bg = null;
				Group bgParent = null;
				try {
					bg = (BranchGroup) cs.getParent();
					bgParent = (Group)bg.getParent();
					bgParent.removeChild(bg);
				} catch (Exception ex) {
					// Nothing
				}
				cs = null; 
			}
			
			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			
			if (useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
				if (stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (CAD)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace, xyzFileProFace, new Color(.2f, .2f, .2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT, xyzFileCBVT, new Color(.2f, .2f, .2f));
			} else {
				// Both phantom files come from the server's tools/proface/ folder. If either is
				// missing, the user is told and the method returns false.
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");
				if (fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (ProFace)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
			// The calibration type lets checkForCalibrationObjects tell each phantom from the scan
			// fitted to it.
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());

			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			Transform3D tfxProFace = new Transform3D();
			
			Transform3D tfxCBVT = new Transform3D();
			
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)", calObjProFace, tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)", calObjCBVT, tfxCBVT);
			
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);

			Thread calibrationThread = new Thread("CalibrationThread") {
				
				ControllableShape3D csPFScan = null;
				ControllableShape3D csPFPhantom = null;

				ControllableShape3D csCTScan = null;
				ControllableShape3D csCTPhantom = null;
				
				public void run() {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								onSaveRenderingSnapshot();
								if (m_OBTree!=null && m_OBTree.isVisible()) {
									SwingUtilities.invokeLater(m_OBTreeUpdater);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Roles follow the order of the scene walk: the first, second, third and
					// fourth shapes become csPFScan, csPFPhantom, csCTPhantom and csCTScan. Any
					// count other than four aborts.
					int count = 0;
					LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
					controlledShapes.clear();
					ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
					for (ControllableShape3D cs : controlledShapes){
						if (++count==1) {
							csPFScan = cs;
						}
						if (count==2) {
							csPFPhantom = cs;
						}
						if (count==3) {
							csCTPhantom = cs;
						}
						if (count==4) {
							csCTScan = cs;
						}
					}
					
					if (count != 4) {	
						JOptionPane.showMessageDialog(m_DialogOwner, "ProFace scan image is missing!", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Set initial transform for ProFace scan
				
					Transform3D tfxPFScan = new Transform3D();
					// Fixed start poses for the two scans are set before the calibrator runs.
					tfxPFScan.setEuler(new Vector3d(0d, 0d, 3.14d));
					tfxPFScan.setTranslation(new Vector3d(-1.0905222990268064d, -2.6248544649809156d, -16.794473075847744d));
					Matrix4d matPFScan = new Matrix4d();
					tfxPFScan.get(matPFScan);
					csPFScan.setMatrix(matPFScan);		
					
					// Set initial transform for CT scan
				
					Transform3D tfxCTScan = new Transform3D();
					tfxCTScan.setEuler(new Vector3d(0d, 0d, 0d));
					tfxCTScan.setTranslation(new Vector3d(-3.310827491450329d, 0.14204336766767717d, -5.100057861651258d));
					Matrix4d matCTScan = new Matrix4d();
					tfxCTScan.get(matCTScan);
					csCTScan.setMatrix(matCTScan);		
					
					// Auto Calibration

					Thread runner = new Thread() {
						public void run() {
							// m_calibrating stops tree refreshes while the calibrator moves
							// shapes, and it is cleared after the renderer view is turned.
							m_calibrating = true;

							pfOLCalibrator.calibrateOverlay(
										csPFScan, csPFPhantom, csCTScan, csCTPhantom);

							m_RendererPanel.panTiltZoom(-Math.PI/2d, 0d, 3d);
							m_calibrating = false;
						}
					};

					runner.start();
				}
			};
					
			if (m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}

			// The method returns at once; calibration continues on the threads started from here.
			calibrationThread.start();
				
			return true;
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModelsAndAutocalibrate() - Failed to load ProFace calibration models - " + ex.getMessage(), true);
			ex.printStackTrace();
			m_calibrating = false;
			JOptionPane.showMessageDialog(m_DialogOwner, "Failed to load ProFace calibration models - " + ex.getMessage(), ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	
	/**
	 * Manual variant with the same cleanup and phantom loading. The snapshot is saved from a
	 * separate thread while loading continues, and the phantoms get fixed reset offsets with no
	 * calibrator run.
	 */
	public boolean loadProFaceCalibrationModels() {
		try {
			// Remove all existing surface scans from scene graph
			// Create BranchGroup and TransformGroup
	
			m_RendererPanel.panTiltZoom(Math.PI/2d, 0d, 1d); // Front view
			m_RendererPanel.setThreshold(200, false);

			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			for (ControllableShape3D cs : controlledShapes){
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && m_Canvas.getCurrentCS().equals(cs)) {
					continue; // Skip current
				}
				
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				if (sm!=null) {
					SurfaceParams sp = sm.getSurfaceParams();
					if (sp!=null) {
						sp.setStatus(3);
					}
				}
				
				if (cs==null) {
					continue;
				}

				cs.setUserData(null);
				
				BranchGroup bg = null;
				Group bgParent = null;
				try {
				bg = (BranchGroup) cs.getParent();
				bgParent = (Group)bg.getParent();
				bgParent.removeChild(bg);
				} catch (Exception ex) {
					
				}
				cs = null; 
			}
			
			
			Thread snapshotThread = new Thread("SnapshotThread") {
				public void run() {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								onSaveRenderingSnapshot();
								if (m_OBTree!=null && m_OBTree.isVisible()) {
									SwingUtilities.invokeLater(m_OBTreeUpdater);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			snapshotThread.start();

			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			
			if (useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
				if (stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (CAD)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace, xyzFileProFace, new Color(.2f, .2f, .2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT, xyzFileCBVT, new Color(.2f, .2f, .2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");

				if (fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (ProFace)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());

			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			Transform3D tfxProFace = new Transform3D();
			tfxProFace.setTranslation(new Vector3d(0d, 0d, 0d));
			
			Transform3D tfxCBVT = new Transform3D();
			Transform3D matOffSet2 = new Transform3D();
			// rotZ and then setTranslation keeps the 180° rotation about z and puts the
			// translation at (125, 0, 0), 125 units along x from the first phantom.
			matOffSet2.rotZ(Math.PI); // 180 degrees
			tfxCBVT.mul(matOffSet2);
			tfxCBVT.setTranslation(new Vector3d(125d, 0d, 0d));
			
			Matrix4d matProFace = new Matrix4d();
			tfxProFace.get(matProFace);
			Matrix4d matCBVT = new Matrix4d();
			tfxCBVT.get(matCBVT);
			
			// Reset offsets let the reset button put each phantom back at this pose.
			calObjProFace.setResetOffset(matProFace);
			calObjCBVT.setResetOffset(matCBVT);
			
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)", calObjProFace, tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)", calObjCBVT, tfxCBVT);
			
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);
			
			
			if (m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}

			return true;
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModels() - Failed to load ProFace calibration models - " + ex.getMessage(), true);
			ex.printStackTrace();
			return false;
		}
	}

    
    /**
     * Needs all four calibration shapes from earlier fits, otherwise it names the missing pair and
     * returns false. It computes the first scan in the second scan's frame, adjusts the
     * translation by the model's target difference, and sends it with the Euler angles through
     * norreVia. Once the four shapes exist, it returns true whatever the save result.
     */
    public boolean saveProFaceCalibration(NorreVia norreVia) {
    	if( m_CALIB_ProFaceCS == null || m_CALIB_STLProFaceCS == null ||
    		 m_CALIB_CBVTCS == null || m_CALIB_STLCBVTCS == null )
    	{
    		if( m_CALIB_ProFaceCS == null || m_CALIB_STLProFaceCS == null ) {
    			JOptionPane.showMessageDialog(m_DialogOwner,
        				"ProFace/CAD calibration is not done. Please fit models.",
    					"Calibration",
    					JOptionPane.INFORMATION_MESSAGE);
    		} else if( m_CALIB_CBVTCS == null || m_CALIB_STLCBVTCS == null ) {
    			JOptionPane.showMessageDialog(m_DialogOwner,
    				"CBVT/CAD calibration is not done. Please fit models.",
					"Calibration",
					JOptionPane.INFORMATION_MESSAGE);
    		}
    		return false;
    	}
    	
    	Matrix4d offset = getProFaceInCBVTTransform(
    		m_CALIB_ProFaceCS.getMatrix(),
    		m_CALIB_STLProFaceCS.getMatrix(),
    		m_CALIB_CBVTCS.getMatrix(),
    		m_CALIB_STLCBVTCS.getMatrix() );
    	
    	String sensorId = "";
    	if( m_CALIB_ProFaceCS.getUserData()!=null &&
    		 m_CALIB_ProFaceCS.getUserData() instanceof ProFaceImage ) {
    		ProFaceImage pfi = (ProFaceImage)m_CALIB_ProFaceCS.getUserData();
    		sensorId = pfi.getSerialNumber();
    		
    		//Convert offset matrix to calibration values: translation xyz and rotation angles xyz
    		Vector3d eulerAngles = MatrixOp.getEulerAngles(offset);
    		double x = offset.m03;
    		double y = offset.m13;
    		double z = offset.m23;
  			double dx = pfi.getTargetX()-pfi.getXRayTargetX();
  			double dy = pfi.getTargetY()-pfi.getXRayTargetY();
  			double dz = pfi.getTargetZ()-pfi.getXRayTargetZ();
  			// Subtracts the difference between the two target positions. For example x 10 with
  			// target x 3 and x-ray target x 1 gives 10 − 2 = 8.
  			x -= dx; y -= dy; z -= dz;
    		CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
    		// Host and port both come from the local settings under key 1.
    		String host = CLocalSettings.getStringVal(1);
    		m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
    		int port = CLocalSettings.getIntVal(1);
    		boolean result = norreVia.saveProFaceOverlayCalibration(
    			host, port,
    			sensorId,
    			x, y, z,
    			eulerAngles.x, eulerAngles.y, eulerAngles.z );
    		if( result) {
      			JOptionPane.showMessageDialog(m_DialogOwner,
      				"Calibration values saved succesfully.",
    					"Calibration",
    					JOptionPane.INFORMATION_MESSAGE);
    		} else {
      			JOptionPane.showMessageDialog(m_DialogOwner,
      				"Failed to save calibration values.",
    					"Calibration",
    					JOptionPane.INFORMATION_MESSAGE);
    		}
    	}
    	System.out.println(offset);
    	
    	return true;
	}

	 
	 ////////////////////////////
	
	 @Override
   protected void setImageVisible()
   {
		 
		 // Runs on every setCImage and reopens the three default sections.
		 openDefaultPanels();
		 
		 if (m_VoxelCube.dataAvailable()) {
		 }
   }

	

   // ************************************************************************
   // ***** AbstractUI ***** AbstractUI ***** AbstractUI ***** AbstractUI *****
   // ************************************************************************
	
		 
   // ***** setDefaultEditState() *****

   @Override
   public void setDefaultEditState()
   {
   }

		 
   // ***** updateViews() *****

   @Override
   public void updateViews()
   {
   }


   // ***** resetView() *****

   @Override
   public void resetView()
   {
   }


   // ***** setView() *****
   @Override
   public void setView(CView3d cview, boolean updateLastGoodView, boolean handleSlidersState)
   {  
   }

		
   // ***** setViews() *****

   @Override
   public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu)
   {
		// Builds the view menu. Annotation views qualify when the second name field is TA or ends
		// in L or R, and user views when that field equals this UI's key "S". Items are grouped
		// and added in the order user, TA, R, L, with separators between non-empty groups. With
		// deleteMenu each item deletes its view, otherwise it applies it.
		String name = null, key1 = null;
		boolean show = false;
		String groupKey = null;
		Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		JRadioButtonMenuItem item = null;
		
		// build the first part of the menu
		for(CView3d view : views) {
			final CView3d menuview = view;
			show = false;
			// 4: TMJ 3D view
			if(view.getViewType() == ImageController.VIEW_ANNOTATION) {
				// Annotation names split on ':' need at least three fields. Field 0 starts the
				// label and field 2 ends it, so "A:TA:3" becomes "A", the axial label, ": 3".
				String[] sp = view.getViewName().split(":");
				name = sp[1];
				if (name.equals("TA")) {
					groupKey = name;
					name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
					show = true;
				}
				else if (name.endsWith("L")) {
					groupKey = "L";
					name = sp[0] + " Left: " + sp[2];
					show = true;
				}
				else if (name.endsWith("R")) {
					groupKey = "R";
					name = sp[0] + " Right: " + sp[2];
					show = true;
				}
			// 1: user defined 3D view
			} else if (view.getViewType() == ImageController.VIEW_USER) {
				groupKey = "user";
				// A user view name without ':' is skipped; otherwise its second field must equal
				// getUIKey.
				String[] sp = view.getViewName().split(":");
				if (sp.length > 1) {
					if(sp[1].equals(getUIKey())) {
						name = sp[0];
						show = true;
					} else
						show = false;
				}
			}
		
		    if (show) {
			 	AbstractAction menuaction = null;
		   		if (deleteMenu == true){
	    	  		menuaction = new AbstractAction(name) {
	    		  		public void actionPerformed(ActionEvent e) {
	    					deleteView(menuview);
	    	  			}
	    	  		};
		   		} else {
	    	  		menuaction = new AbstractAction(name) {
	    		  		public void actionPerformed(ActionEvent e) {
	    					setView(menuview, true, true);
	    	  			}
	    	  		};
		   		}
		   		item = new JRadioButtonMenuItem(menuaction);
		   		if (groupKey != null) {
		   			Vector<JRadioButtonMenuItem> items;
		   			if (!cache.containsKey(groupKey)) {
		   				items = new Vector<JRadioButtonMenuItem>();
		   				cache.put(groupKey, items);
		   			} else {
		   				items = cache.get(groupKey);
		   			}
		   			items.add(item);
		   		}
		    }
		}
		
		// first keeps a separator from preceding the first group that is present.
		boolean first = true;
		Vector<JRadioButtonMenuItem> items;
		
		key1 = "user";
		if (cache.containsKey(key1)) {
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
		
		key1 = "TA";
		if (cache.containsKey(key1)) {
			if (!first)
				viewmenu.addSeparator();
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
		
		key1 = "R";
		if (cache.containsKey(key1)) {
			if (!first)
				viewmenu.addSeparator();
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
		
		key1 = "L";
		if (cache.containsKey(key1)) {
			if (!first)
				viewmenu.addSeparator();
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
   }


   // ***** onMeasureMode() *****

   @Override
   public void onMeasureMode(boolean on, int measurementType) 
   {
		
   }   

	
	public void deleteView(CView3d view) 
	{
	   // Removes the view from voxel cube view 1 by name; annotation views also trigger
	   // updateViews.
	   m_ImageController.removeVoxelCubeView (m_VoxelCube, 1, view.getViewName());
		if (view.getViewType() == ImageController.VIEW_ANNOTATION)
			updateViews();
	}

	
	
	// ***** getCurrentModel2D() *****
	
	@Override
	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	// ***** deleteCurrentModel2D() *****
	
	@Override
	public void deleteCurrentModel2D()
	{
	  	// Only a model tied to a view is deleted, through the view the controller finds for its
	  	// annotation number.
	  	if (m_CurrentModel2D != null) {
			if (m_CurrentModel2D.viewType()) {
				CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
				deleteView(view);
			}
		}
   }


   // ***** setGenerationState() *****

   @Override
   public void setGenerationState(boolean state)
   {
   }

	
   // ***** getViewAttributes() *****

   @Override
   public LinkedList<ViewAttrib> getViewAttributes(int viewtype, boolean threeDButtonState)
   {
	   return null;
   }

   
   

	// ************************************************************************
   // ***** IFittingReporter ***** IFittingReporter ***** IFittingReporter *****
   // ************************************************************************
	
	@Override
	public void reportIntermediateResult( int iterations, double mse, Matrix4d offset )
   {
		//move group A model so the user sees the change
		if( offset!=null && offset.determinant()!=0.0 ) {
			// A singular offset (determinant 0) is skipped. Otherwise group A moves to it and its
			// parameters take the offset's translation and Euler angles, so the shown pose is
			// current even if the fit is cancelled.
			getM_GroupA().setMatrix(offset);
			MatrixOp.getEulerAngles(offset, m_EulerAngles);
			if( getM_GroupA().getUserData() != null &&
					getM_GroupA().getUserData() instanceof SurfaceModel ) {
				SurfaceModel sm = (SurfaceModel)getM_GroupA().getUserData();
				if( sm.getSurfaceParams()!= null ) {
					sm.getSurfaceParams().setX( offset.m03 );
					sm.getSurfaceParams().setY( offset.m13 );
					sm.getSurfaceParams().setZ( offset.m23 );
					sm.getSurfaceParams().setRotX( m_EulerAngles.x );
					sm.getSurfaceParams().setRotY( m_EulerAngles.y );
					sm.getSurfaceParams().setRotZ( m_EulerAngles.z );
				}
			}
		}
		
		//update ui progress status
		if( m_ProgressMonitor != null ) {
			// Cancellation is noticed on the next report: JICP is cancelled, the glass pane hidden
			// and the monitor field cleared, which ends any wait in onFitAfterToBefore.
			if( m_ProgressMonitor.isCanceled() && m_JICP != null ) {
				m_JICP.cancel();
				m_OldGlassPane.setVisible(false);
				m_ProgressMonitor = null;
				return;
			}
			m_ProgressMonitor.setNote("Iteration " +
					String.valueOf(iterations) + "/" + 
					String.valueOf( m_FittingSettingsDlg.getMaxIterations()));
			// Progress counts reports, not the reported iteration number.
			m_Progress++;
			m_ProgressMonitor.setProgress( m_Progress );
		}
   }

	
	@Override
	public void reportFinalResult( int iterations, double mse, Matrix4d offset )
	{
		// The final pose is applied like an intermediate one, and the error is shown with three
		// decimals: 0.01234 shows as 0.012. Clearing the monitor at the end releases the wait in
		// onFitAfterToBefore.
		if( m_ProgressMonitor!=null ){
			m_ProgressMonitor.close();
		}
		//move group A model so the user sees the change
		if( offset.determinant()!=0.0 ) {
			getM_GroupA().setMatrix(offset);
			MatrixOp.getEulerAngles(offset, m_EulerAngles);
			if( getM_GroupA().getUserData() != null &&
					getM_GroupA().getUserData() instanceof SurfaceModel ) {
				SurfaceModel sm = (SurfaceModel)getM_GroupA().getUserData();
				if( sm.getSurfaceParams()!= null ) {
					sm.getSurfaceParams().setX( offset.m03 );
					sm.getSurfaceParams().setY( offset.m13 );
					sm.getSurfaceParams().setZ( offset.m23 );
					sm.getSurfaceParams().setRotX( m_EulerAngles.x );
					sm.getSurfaceParams().setRotY( m_EulerAngles.y );
					sm.getSurfaceParams().setRotZ( m_EulerAngles.z );
				}
			}
		}
		JOptionPane.showMessageDialog(m_DialogOwner,
   			ResImg3D.MSG_FITTING_READY + ", " + ResImg3D.MSG_MSE + ": " + 
   				m_FitDecFormat.format(m_JICP.getMSEError()),
   				ResImg3D.MSG_FITTING_RESULT,
					JOptionPane.INFORMATION_MESSAGE);
	   m_OldGlassPane.setVisible(false);
	 	if( m_ProgressMonitor!=null ){
	 		m_ProgressMonitor.close();
	 		m_ProgressMonitor = null;
	 	}
	}

	
	// ***** getButtonList() *****
	
	@Override
	public LinkedList getButtonList()
	{
		return m_ButtonList;
	}


	// ***** getController() *****
	
	@Override
	public SurfaceScanActionController getController()
	{
		return m_Controller;
	}

	
	
   // ******************************
   // ***** Working subroutines *****
   // ******************************
	
   // ***** getUIKey() *****

   @Override
   public String getUIKey()
   {
      // Same key that the controller was built with and that setViews matches against user view
      // names.
      return ("S");
   }

	
	
	// ***** onShowAxial() *****
	
	@Override
	protected void onShowAxial()
	{
		// The Z plane button drives the axial overlay. The all-planes button stays selected only
		// while all three plane buttons are.
		m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
		m_RendererPanel.doUpdate();		
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}

	
	
	// ***** onShowCoronal() *****
	
	@Override
	protected void onShowCoronal()
	{
		// The Y plane button drives both PA overlays, left and right together.
		m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.doUpdate();		
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}

	
	// ***** onShowSagittal() *****
	
	@Override
	protected void onShowSagittal()
	{
		// The X plane button drives both cross overlays, left and right together.
		m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
		m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());		
		m_RendererPanel.doUpdate();		
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}	

	
	
	// ***** onShowAll() *****
	
	@Override
	protected void onShowAll()
	{
		// Applies all three plane buttons at once; moduleChangePerformed calls this when the
		// module becomes active.
		m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
		m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
		m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());
		m_RendererPanel.doUpdate();
	}

	
	// save snap shot image
	public LinkedList<CDecodedImage> onProfaceQuickshot( final BufferedImage buffImage ) {
		// Turns a canvas snapshot into a decoded 2D image and passes it to process2DImage on a
		// worker thread, joining any worker still running first. It always returns null.
		if( buffImage == null )
			return null;
		
		if( m_GeneratePrintImages!=null && m_GeneratePrintImages.isAlive() ){
			try { m_GeneratePrintImages.join(); } catch( InterruptedException e ) {}
		}
		m_GeneratePrintImages =
			new Thread( new Runnable() {
    				@Override
    				public void run()
    				{
    					 m_PrintedCDimages = new LinkedList<CDecodedImage>();
    					 CImage image = new CImage(new ImageInfo(), null);
					 
    					 ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
    					 // The image gets ID 0, type 5 and subtype 2, the attributes of a fresh
    					 // image, attribute 8 set to that image's ID and attribute 190 set to 13.
    					 imageInfo.setImageID(0);
    					 imageInfo.setImageType(5);
    					 imageInfo.setImageSubType(2);
					
    					 CImage cimage = new CImage(imageInfo, null);
					 
    					 LinkedList<ImageAttrib> attribs = image.cloneAttributes();
    					 cimage.setAttributes(attribs);
    					 cimage.replaceAttribute(8, image.getImageInfo().getImageID());
    					 cimage.replaceAttribute(190, 13);
					 
    					 LinkedList<ImageParam> params = image.getImageParams();
    					 cimage.setImageParams(params);
					
    					 CDecodedImage cdimage = new CDecodedImage(cimage);
    					 cdimage.setImage(buffImage);
					
    					 m_PrintedCDimages.add(cdimage);
					
    					 m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
    					 m_PrintedCDimages = null;
    				}
    			}
    		);
			m_GeneratePrintImages.start();
		//quick progress..
		final Thread progress = new Thread( new Runnable() {
    			@Override
    	      public void run() {
    				try {
    					int progress = 10;
    					// Polls every 100 ms and stops after 89 steps (10 up to 99) or as soon as
    					// the worker has ended.
    					while( progress != 99 ) {
    						Thread.sleep(100);
    						progress++;
    					if( m_GeneratePrintImages==null || !m_GeneratePrintImages.isAlive() ) {
    						if( m_GeneratePrintImages!=null && !m_GeneratePrintImages.isAlive() ) {
    						}
    						break;
    					}
    					}
    				} catch( Exception e ) {}
    				
    			}
    		} 
		);
		progress.start();
    	
		return null;
	}

	

   // ***** onAdjustLevels() *****
	
	@Override
	public void onAdjustLevels()
	{
		// At most one levels dialog: nothing happens while Levels3dDlg.instance is set.
		if (Levels3dDlg.instance != null)
			return;
		
		Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
		dlg.setVisible(true);
	}

	
	
	// ************************************************************************
	// ***** Callback methods ***************** Callback methods ***************** 
	// ************************************************************************
	
	
	// ***** actionModeChangePerformed() *****
	
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		super.actionModeChangePerformed (event);

		int id = event.getID();
		event.on();

		// 70: snapshot captured
		if(id == 70) {
			// The event source is the canvas that took the snapshot.
			PMCanvas3D pmc = (PMCanvas3D)event.getSource();
			onProfaceQuickshot(pmc.getSnapShot());
		}

	}

	
 
   // ***** ModuleChanged *****

   public void moduleChangePerformed(ModuleChangeEvent event) 
   {
		int id = event.getID();
		boolean on = event.on();

      // 1: zoom, 2: annotation, 3: module changed
      if (id == 1) 
      	m_Controller.setZoomMode(on);
      
      else if (id == 2) {
		  	// Turning annotations off also deselects the arrow and text buttons.
		  	m_Controller.showOverlay(on);
		  	if (!on) {
			  	m_DrawArrowButton.setSelected(false);
			  	m_DrawTextButton.setSelected(false);
		  	}
      }
      else if (id == 3) {
		  	// A module change resets annotation buttons and edit state and applies the show/hide
		  	// button's overlay state.
		  	unselectAnnotationButtons();
		  	m_Controller.setDefaultEditState();
		  	m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
			m_CurrentModel2D = null;
			
		   String moduleKey = event.getModuleKey();
					 
			if(m_RendereringEnabled) {
				// Entering this module moves the shared renderer panel into the lower right area,
				// adds the maximize and restore actions, and enables generation only when the
				// voxel cube has data. Leaving removes the panel and switches off all five plane
				// overlays.
				if (getUIKey().equals(moduleKey)) {
					m_LowerRightPanel.add(m_RendererPanel);
					m_RendererPanel.setGenerationState(getUIKey());
					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_Selected = true;
					m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
					if (m_FirstVisit) {
						m_FirstVisit = false;
					}
					revalidate();
					
					// The renderer starts at 300 × 300 each time the module is entered.
					m_RendererPanel.setCanvasSize(new Dimension(300,300));
					
					updateRendButtonStates();
					updateRendSliderValues();
					onShowAll();
					if( m_Threshold1Slider!=null ) m_Threshold1Slider.requestFocus();
				 } else {
					 m_Selected = false;
					 m_Controller.setGenerationState(false);
					 m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
					 m_LowerRightPanel.remove(m_RendererPanel);
					 m_RendererPanel.setShowTMJAxial(false);
					 m_RendererPanel.setShowRightPA(false);
					 m_RendererPanel.setShowLeftPA(false);
					 m_RendererPanel.setShowRightCross(false);
					 m_RendererPanel.setShowLeftCross(false);
					 m_RendererPanel.doUpdate();		
				 }
			} else {
				// Without a renderer, generation is simply on for this module and off for others.
				if (getUIKey().equals(moduleKey)) {
					m_Controller.setGenerationState(true);
					if (m_FirstVisit) {
						m_FirstVisit = false;
					}
				} else
					m_Controller.setGenerationState(false);
			}
		}
   }

   
   
   // ***** ImageChanged *****

   public void imageChangePerformed(ImageChangeEvent event)
   {
		
   }

	
	// ***** setPrintablePanels() *****
	
	@Override
	protected void setPrintablePanels ()
	{
	}

	

   // ************************************************************************
   // ***** Overridden methods *****
   // ************************************************************************
	
	  // ***** setVisible() *****
	
		@Override
		public void setVisible(boolean aFlag)
		{
			super.setVisible(aFlag);
		}

		
	// ************************************************************************
	// ***** Unimplemented methods ***** ***** ***** ***** *****
	// ************************************************************************
	
	
   // ***** getPanel() *****
	
	@Override
	public SlicePanel getPanel(Object dir)
	{
		// Returns null for X and Z and throws for any other direction, including Y.
		if (dir == CubeOrientation.DIR_X)
			return null;
		else if (dir == CubeOrientation.DIR_Z)
			return null;
		else
			throw new IllegalArgumentException ();
	}

	
   // ***** getSlice *****

   @Override
   public int getSlice(Object dir)
   {
		// Each of the three axes gives slice 0; any other direction throws.
		if (dir == CubeOrientation.DIR_X)
			return 0;
		else if (dir == CubeOrientation.DIR_Y)
			return 0;
		else if (dir == CubeOrientation.DIR_Z)
			return 0;
		else
			throw new IllegalArgumentException ();
   }

   
  
   // ***** getHelpCode() *****
	
	@Override
	public int getHelpCode ()
	{
		return 0;
	}

	
	//Getter and setter methods for generating calibration values
	public void setM_GroupA(ControllableShape3D m_GroupA) {
		// Set by the fitting buttons, getImageBranchGroup and setCImage, and read by the fit,
		// deviation map, overlay saving and fitting callbacks.
		this.m_GroupA = m_GroupA;
	}

	public ControllableShape3D getM_GroupA() {
		return m_GroupA;
	}

	public void setM_GroupB(ControllableShape3D m_GroupB) {
		this.m_GroupB = m_GroupB;
	}

	public ControllableShape3D getM_GroupB() {
		return m_GroupB;
	}

	public void saveOverlayOffset( Matrix4d tfxMatrixA ) {
		// Stores the given matrix as overlay 1's offset instead of deriving it from the two
		// groups. When the server update throws, the renderer receives the unsaved copy, as in the
		// no-argument version.
		Overlay overlay = m_ImageController.getOverlay(1);
		if( overlay != null ) {
			Vector3d eulerAngles = new Vector3d();
			MatrixOp.getEulerAngles(tfxMatrixA, eulerAngles);
			Overlay newOverlay = new Overlay(overlay);//Clone old overlay and update values
			newOverlay.setX(tfxMatrixA.m03);
			newOverlay.setY(tfxMatrixA.m13);
			newOverlay.setZ(tfxMatrixA.m23);
			newOverlay.setRotX(eulerAngles.x);
			newOverlay.setRotY(eulerAngles.y);
			newOverlay.setRotZ(eulerAngles.z);
			try {
			   newOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(overlay, newOverlay);				   
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id="
					+String.valueOf(overlay.getOverlayID())+") - "+e.getMessage(), true);
			}
			if (m_RendererPanel != null ) {
				m_RendererPanel.updateOverlay(newOverlay, true);
			}
		} else
			JOptionPane.showMessageDialog(m_DialogOwner,
				ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY,
				ResImg3D.MSG_ERROR,
				JOptionPane.INFORMATION_MESSAGE);
	}
    
}
