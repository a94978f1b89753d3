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

/*
 * Surface scan user interface: its panels, toolbar buttons, 3D scene objects
 * and calibration model settings.
 */
public class SurfaceScanUI extends AbstractUI implements
	  ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

    SurfaceScanActionController m_Controller;
    private JPanel m_ControlPanel;

    // UI window layout
    protected JPanel m_BufferPanelLeft; // left of canvas buffer panel
    protected JPanel m_BufferPanelRight; // right of canvas buffer panel
    protected JSplitPane m_CenterPanel; // Center split panel
    protected JPanel m_UpperPanel; // Upper part of center split panel
    protected JSplitPane m_LowerPanel; // Lower part of center split panel
    protected JPanel m_LowerLeftPanel;
    protected JPanel m_LowerRightPanel;
    protected JPanel m_RendControlsPanel; // rendering controls
    protected JPanel m_RendLabelPanel; // renderer title label
    
    protected AbstractUI.PanelFiFo m_PanelFiFo;
    protected AbstractRenderingPanel m_RendererPanel;
    protected FittingSettingsDlg m_FittingSettingsDlg;
    protected ShowDeviationSettingsDlg m_ShowDeviationSettingsDlg;

    protected PropertyChangeListener m_LowerPanelListener;

    // Proface image adjustment for output
    protected ProFaceImageControl m_ProfaceImageControl = null;
    /**
     * Contrast, brightness and sharpen all start at 0.
     */
    private int m_Contrast = 0;
    private int m_Brightness = 0;
    private int m_Sharpen = 0;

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
     * The UI starts in view mode.
     */
    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

    // UI panel controls
    protected JToggleButton m_MoveButton;
    protected JToggleButton m_ROIButton;
    protected JToggleButton m_WireframeButton;
    protected JToggleButton m_SurfaceButton;
    protected JToggleButton m_ShowMeasButton;
    protected JToggleButton m_MeasureButton;
    protected JToggleButton m_2SurfaceMeasButton;
    protected JToggleButton m_SelectMeasButton;
    protected JToggleButton m_DeviationButton;

    protected java.util.LinkedList<Object> m_ButtonList = new java.util.LinkedList<Object>();

    // ====================================================================
    // Java3D Variables

    private SimpleUniverse m_Universe = null;
    private PMCanvas3D m_Canvas; // Canvas 3D that is used to display 3D object
    private Transform3D m_T3d; // Transform3D that is used to transform 3D object
    /**
     * A new Transform3D is the identity, so no translation applies until one is set.
     */
    private Transform3D m_Translation = new Transform3D();
    private TransformGroup m_RootTG; // 3D object that is added to the scene
    private DirectionalLight m_Light1; //Light source
    private BranchGroup m_Scene;
    private Background m_Background;
    private Switch m_ControlWidgetSwitch;

    // Java 3D Transform that maps coordinate data from the control space to the
    // virtual world space
    private TransformGroup m_ControlInWorldTfxGrp = null;
    
    // this flag shows if UI is in calibration mode
    private boolean m_calibrating = false;

    // Tree visualization
    private JTree m_OBTree;
    private ObjectBrowserModel m_OBModel;
    public RootNode m_ROOT = new RootNode();
    private Runnable m_OBTreeUpdater;
    JPanel m_ChkBoxPanel;
    JLabel m_ChkBoxLabel;

    // Current image
    CImage m_CurrentScan;
    /**
     * Both image ids start at 0 until an image is assigned.
     */
    int m_MainImageId = 0;
    int m_SelectedImageId = 0;
    /**
     * Starts as the zero vector, which means no rotation.
     */
    Vector3d m_EulerAngles = new Vector3d();

    JToggleButton[] m_ModeButtons = null;

    /**
     * Fit values are shown with three decimals (1.23456 gives "1.235") and areas with one (12.34
     * gives "12.3"). DecimalFormat is not thread-safe, so these should be used from one thread.
     */
    DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
    DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");

    Cursor m_OldCursor = null;

    // JICP fit related variables
    JICP m_JICP = null;
    Component m_OldGlassPane = null;
    ProgressMonitor m_ProgressMonitor = null;
    int m_Progress = 0;
    private ControllableShape3D m_GroupA = null;
    private ControllableShape3D m_GroupB = null;
    private ControllableShape3D m_DeviationControl = null;

    public enum FITGroup {
	NONE,
	A,
	B
    }

    // Calibration phantom models
    private ControllableShape3D m_CALIB_ProFaceCS = null;
    private ControllableShape3D m_CALIB_STLProFaceCS = null;
    private ControllableShape3D m_CALIB_CBVTCS = null;
    private ControllableShape3D m_CALIB_STLCBVTCS = null;
    /**
     * The folder ends with a slash, so a model file name can be appended to it directly.
     */
    private final String CALIBRATION_MODEL_FOLDER = "tools/proface/";
    private final String CALIBRATION_MODEL_FILE_PROFACE_STL = "phantom_proface.stl";
    private final String CALIBRATION_MODEL_FILE_PROFACE_XYZ = "phantom_proface.xyz";
    private final String CALIBRATION_MODEL_FILE_CBVT_STL = "phantom_cbvt.stl";
    private final String CALIBRATION_MODEL_FILE_CBVT_XYZ = "phantom_cbvt.xyz";
    private final String CALIBRATION_MODEL_FILE_PROFACE_PRO = "phantom_proface.pro";
    private final String CALIBRATION_MODEL_FILE_CBVT_PRO = "phantom_cbvt.pro";
    /**
     * The calibrator receives this before the constructor body has run, so m_Controller,
     * m_PanelFiFo and the m_xDim, m_yDim and m_zDim values are still null or zero at that moment.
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
	// Field initializers such as m_ButtonList, m_ROOT and pfOLCalibrator run only after this super
	// call returns. If the superclass constructor calls a method overridden here, those fields are
	// still null at that point.
	super(owner, voxelCube, orientation, rendererEnabled, rendererPanel,
	      parentModule, imgController);
	m_Controller = new SurfaceScanActionController(sliceController,
		imgController, voxelCube, orientation, "S");
	m_PanelFiFo = new AbstractUI.PanelFiFo();
	m_RendererPanel = rendererPanel;
	m_FittingSettingsDlg = new FittingSettingsDlg(owner);
	m_ShowDeviationSettingsDlg = new ShowDeviationSettingsDlg(owner);
	
	// Cube dimensions are copied once here and are not read again from voxelCube in this
	// constructor.
	m_xDim = voxelCube.getSizeX();
	m_yDim = voxelCube.getSizeY();
	m_zDim = voxelCube.getSizeZ();
	// Called last, so every field assigned above is already set when it runs.
	createGUI();
    }
    
}
