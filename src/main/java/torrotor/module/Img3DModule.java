/*
 * Acts as the 3D imaging module. It builds a toolbar whose buttons sit in lists for layout and in
 * arrays for enabling, and a left-hand tabbed pane in which the volume list and the explorer exist
 * from the start, while the later view tabs get their UIs on a worker thread the first time one is
 * chosen. Images flow from the combo list through readImageFromDB into setCImage, which writes
 * back the previous image and routes the new one to the shared VoxelCube or to the surface scan
 * UI. The cube, the ImageController, m_CurrentUI and the init flags are shared by the tab
 * listener, the worker threads and the toolbar handlers. initModule must run before createUI, and
 * loadServices must run before importing, deleting or saving 2D images.
 */
package torrotor.module;
import java.awt.Cursor;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;

import norrevia.NorreVia;
import belsatec.cloud.ICloudServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.tools.DbTools;
import belsatec.ui.CloudSenderDlg;
import belsatec.uikit.RxPanel;
import renvitec.ui.ImgPrintSetupDlg;
import torrotor.implant.ImplantUI;
import torrotor.implant.SectionUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.renderer.CubeRenderer;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import vallanix.cloud.CloudLoginDlg;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

import romexis_lib_dicom.iserver.IDicomProxy;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.Overlay;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.SliceController;
import torrotor.renderer.RendererPanel;
import torrotor.renderer.RendererPanelRT;
import romexis_lib_imaging.types.CImage;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import belsatec.res.ResBase;
import belsatec.ui.GradientJPanel;
import belsatec.ui.RomexisToolBar;
import torrotor.panoramic.SliceControllerPan;
import torrotor.surfacescan.SliceControllerSurfaceScan;
import torrotor.tmj.SliceControllerTMJ;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.res.app.ResApp;
import renvitec.module.XRayModule;
import java.awt.Image;
import java.awt.Point;
import javax.swing.JToggleButton;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import vallanix.tools.LoginDialog;
import ralradex.types.RxSettings;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;
import javax.imageio.ImageIO;
import belsatec.types.CommandLine;
import renvitec.tools.ImgExporter;
import renvitec.ui.SendToiPhoneDlg;
import torrotor.dicom.DicomStorage3DDlg;
import ralradex.tools.FileTools;
import romexis_lib_dicom.service.DcmImage;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageStatistics;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;
import romexis_lib_resource.types.CPerson;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import torrotor.capture.IArtefactCtrl;
import romexis_lib_imaging.tools.CloudContent3D;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;
import romexis_lib_resource.typesg.Person;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.ui.Vec3;
import romexis_lib_imaging.typesg.ImageParam;
import java.awt.Frame;
import torrotor.capture.SmartPanRecoverer;
import torrotor.ui.CephDialog;
import torrotor.ui.STLImportDialog;
import romexis_lib_dr.iclient.IDentalRecordServices;
import javax.swing.JFrame;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import vallanix.patient.PatientSelectionDlg;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CImageOp;
import belsatec.tools.ExportTools;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSurfaceScanDlg;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import javax.swing.JSlider;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.ProModel;
import ralradex.tools.Obfuscator;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import belsatec.ui.ImageParamDlg;
import torrotor.renderer.MatrixOp;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageReader;
import romexis_lib_imaging.types.TransferImage;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.OtherWordAttributeMultipleFrameArrays;
import com.pixelmed.dicom.TagFromName;
import java.io.FileInputStream;
import javax.swing.event.EventListenerList;
import belsatec.archive.ArchiveRetriever;
import belsatec.uikit.RxFileFilter;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import ralradex.tools.RxDateTime;
import romexis_lib_imaging.types.ImgContext;

/**
 * Main panel of the 3D imaging module. The CBCT views and the surface scan view are built lazily
 * into a tabbed pane.
 *
 * Swing panel for the 3D imaging module. It owns the module's toolbar buttons and the lists that
 * group them for capture, input, output, measurement, view and per-image actions.
 *
 * Imaging module panel. Images of type 5 go to the voxel cube view; other images go to the surface
 * scan tab when that tab is enabled.
 *
 * Module for the Romexis image viewer
 *
 * 3D imaging module.
 *
 * Swing panel of the 3D imaging module: it shows and deletes saved views, moves images to another
 * patient, saves generated 2D images, and opens the STL and implant export dialogs.
 *
 * Imaging module panel for 3D volumes and surface scans. The export handler shows its dialog on
 * the calling thread, then does all file work on a separate thread so the panel stays responsive.
 *
 * This panel is the 3D imaging module. It holds the voxel cube, the explorer and panoramic
 * orientations and the current UI, and it imports and exports volumes.
 *
 * this panel sets up the UI for 3D voxel image application module
 *
 * Imaging module for 3D image visualization.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{

	/** The imaging proxy to access the image. */
    public IImagingProxy m_ImagingProxy;
    /**
     * Fetched from the application in initModule together with the imaging proxy, and null until
     * then; the base proxy is what the settings and launch-target lookups through DbTools receive.
     */
    public IBaseProxy m_BaseProxy;
    public IDicomProxy m_DicomProxy;

	/**  
	 * The cloud service connection proxy 
     */  
    private ICloudServices m_CloudServices;

	/**
	 * Dialog for transfer to the cloud 
	 */
    protected CloudSenderDlg m_cloudSenderDlg = null;
    /**
     * A new login dialog is built in onCloudExport each time the cloud service reports no
     * authenticated session; the sender dialog above is built once and then reused.
     */
    protected CloudLoginDlg m_cloudLoginDlg = null;
    /** The list of CT images currently used by this module to construct 3D images etc. */
    public LinkedList<ImageInfo> m_CTImages;
  //*******************************************************************************************************************
  // Fields
  //*******************************************************************************************************************

    public IRxApplication m_App;

	/** Reference to the standard local settings. */
    public CLocalSettings m_CLocalSettings;
	/** The selected client workstation. */
    public Device m_ClientWorkstation;
    /**
     * setPatient clears this, so setWorklistEntry assigns it only after switching the patient.
     * Capture, stitching and ROI reconstruction copy its study, accession and physician values
     * into the images they create.
     */
    protected CWorklistEntry m_WorklistEntry;
    //last import folder
    private File m_ImportFolder;
    /** Receives the 2D images generated by us, if we are running in integrated mode with the 2D module */
    private IImagingServices m_ImagingServices;
    /**
     * Cached target for onLaunchApp. setSelected clears it, so the default target is looked up
     * again after the module is reselected, and a named preset launch overwrites it.
     */
    private LaunchTarget m_LaunchTarget;
    
    // UIs: 
    public VoxelCubeUI m_VoxelCubeUI;
    /**
     * The panoramic, section, implant and TMJ UIs are built once by initCBCTPanels on its worker
     * thread and stay null until a tab after the explorer is chosen, so code outside the tab flow
     * has to test them for null.
     */
    public PanoramicUI m_PanoramicUI;
    public SectionUI m_SectionUI;
    public ImplantUI m_ImplantUI;
    
    public TMJUI m_TMJUI;
    /**
     * Built by initSurfaceScanPanel the first time a surface scan is shown or its tab is chosen;
     * callers check it for null before use.
     */
    public SurfaceScanUI m_SurfaceScanUI;
    
    /**
     * Holds the tabbed pane. The global Delete key handler acts only while this panel is showing
     * on screen.
     */
    private JPanel m_MainPanel;

	/** The image controller. */
    public ImageController m_ImageController;

	/** The voxel cube. */
    public VoxelCube m_VoxelCube;
    /**
     * Two orientations over the same cube. The explorer one drives VoxelCubeUI and its slice
     * controller, the panoramic one is shared by the panoramic, section, implant, TMJ and surface
     * scan UIs, and setCImage resets both.
     */
    protected CubeOrientation m_ExplorerOrientation; // Explorer UI orientation
    protected CubeOrientation m_PanoramicOrientation; // Panoramic orientation
    /**
     * Created in createUI only when rendering is enabled, as RendererPanelRT or RendererPanel, and
     * null otherwise; setCImage tests it before starting the overlay thread.
     */
    protected AbstractRenderingPanel m_RendererPanel;
    protected CubeRenderer m_CubeRenderer;    
	
	/** The tabbed pane. */
    protected JTabbedPane m_TabbedPane;
    /**
     * UI of the selected tab. The tab listener, setCImage and the init threads reassign it, and
     * print, save 2D, level, measure, view and export handlers forward their work to whichever UI
     * it holds.
     */
    public AbstractUI m_CurrentUI;

	/** Connection to the reconstruction PC. */
    private NorreVia m_NORREVIA;

    /**
     * The patient for which the images are displayed.
     */
    public CPatient m_CPatient;

	/** Reference to the current user. */
    protected CUser m_CUser;
    // Buttons:
    protected AbstractButton m_ButtonExport;
    protected AbstractButton m_ButtonPrint;
    protected AbstractButton m_ButtonSelect3DView;
    protected AbstractButton m_ButtonDelete3DView;
    protected AbstractButton m_ButtonReset3DView;

  // The Actions
    protected AbstractButton m_ButtonShowOLns;
    protected AbstractButton m_ButtonHistogram;
    public AbstractButton m_ButtonProperties;
    public AbstractButton m_ButtonMeasureLength;
    /**
     * Not placed in any toolbar list. Together with the polyline button it appears in the popup
     * built by showPopup, and the change listeners in createButtons keep both in step with the
     * main length button.
     */
    public AbstractButton m_ButtonMeasureLengthPopup;
    public AbstractButton m_ButtonMeasureLengthPoly;
    public AbstractButton m_ButtonMeasureAngle;
    public AbstractButton m_ButtonZoom;
    protected AbstractButton m_ButtonRadiology;
    private AbstractButton m_ButtonCaptureCBCT;
    private AbstractButton m_ButtonEliminateArtifacts;
    protected AbstractButton m_ButtonStitch;
    protected AbstractButton m_ButtonDicomPrint;
    private AbstractButton m_ButtonDicomStorage;    
    protected AbstractButton m_ButtonLaunchApp;
    protected AbstractButton m_ButtonLaunchCodiagnostix;
    protected AbstractButton m_ButtonLaunchDolphin;
    protected AbstractButton m_ButtonLaunchNliten;
    protected AbstractButton m_ButtonLaunchNobel;
    protected AbstractButton m_ButtonLaunchSimplant;
    private AbstractButton m_ButtonSendiPhone;
    protected AbstractButton m_ButtonSave2D;
    protected AbstractButton m_ButtonSave3DView;
    protected AbstractButton m_ButtonSendProModel;
    protected AbstractButton m_ButtonExportToMaterialise;
    protected AbstractButton m_ButtonCeph;
    protected AbstractButton m_ButtonCloud;
	// Image buttons
    protected AbstractButton m_SelectImage;
    protected AbstractButton m_ButtonViewImage;
    protected AbstractButton m_ButtonDeleteImage;

	// Button lists
    protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
    /**
     * Every button that setPatient enables or disables. It also holds null entries, which
     * setPatient skips.
     */
    protected LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();

  // The Button List
    protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
    /**
     * Each group list becomes one toolbar panel in createToolBar; a button created but not added
     * to a list is not shown on the toolbar.
     */
    protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_MeasureButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();
    
    /**
     * Filled by fillButtonArrays and walked by the three enable helpers. A button can sit in more
     * than one array, so the last enable call for it wins.
     */
    protected AbstractButton[] m_ImagingButtons;
    protected AbstractButton[] m_ExplorerButtons;
    protected AbstractButton[] m_ProFaceButtons;

    /**
     * Holds one label per entry of m_CTImages in the same order, which is why readImageFromDB and
     * setSelectedWithImage can use a combo index directly as a list index.
     */
    public JComboBox m_ComboImageList;

  // Toolbar
    protected JPanel m_ToolBarPanel;
    // Vertical stitching:
    protected boolean m_VerticalStitchingMode = false;

    /**
     * Smallest X and Y position parameters among the captured volumes, found by initStitching from
     * a starting value of 1000; the stitch button sets both to 0 before opening the dialog.
     */
    private double m_MinStitchX = 1000, m_MinStitchY = 1000;

  // Utils
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Shared by reading, importing, exporting, stitching and ROI reconstruction. Each flow
     * replaces it with its own monitor, and readImageFromDB creates one only when none exists yet.
     */
    public ProgressMonitor m_ProgressMonitor;
    private VolumePreview m_VolumePreview;
    
    public static final String TEMP_VOLUME_NAME = "Rx3D.DCM";
    private static final String JRE_FOLDER = "jre/";
    private static final String TEMP_ISO_FILE = "temp.iso";
    private static final String ROMEXIS_LIC_FILE = "Romexis.lic";

  // Enabled views and their tab indices
    protected boolean m_PanoramicEnabled = false;
    protected boolean m_SectionalEnabled = false;
    protected boolean m_ImplantEnabled = false;
    protected boolean m_TMJEnabled = true;
    protected boolean m_SurfaceScanEnabled = true;
    
    /**
     * Defaults used before initModule. initModule hands consecutive indices from 2 to the licensed
     * views in the order panoramic, section, implant, TMJ, surface scan; a view that is not
     * licensed keeps its default, which is why index tests are paired with the enabled flag or a
     * non-null UI. Example: with only panoramic and TMJ licensed, panoramic gets 2 and TMJ gets 3.
     */
    protected int m_PanoramicIndex = 2;
    protected int m_SectionIndex = 3;
    protected int m_ImplantIndex = 3; //Shares panel with SectionUI
    protected int m_TMJIndex = 4;
    protected int m_SurfaceScanIndex = 5;
    // use RendererPanelRT instead of RendererPanel
    public boolean m_RenderingEnabled = false, m_NewRenderingEnabled = false;
    public static boolean m_UsePreview = false;
    private ImgPrintSetupDlg m_SetupDlg;
    /**
     * Combo label of the image last read. onViewImage returns early when the selection is this
     * same String object, and a failed or archived read sets it back to null.
     */
    private String m_CurrentImage;

    /**
     * Chosen through the corner menu of the length button; it decides whether selecting that
     * button also selects the polyline button or the popup length button.
     */
    private boolean m_PolyMode = false;
    /**
     * Created only with the radiology license (feature 25); without it both stay null, and
     * setImageList and setRadiologyDlgVisible skip them.
     */
    private RadiologyDlg m_RadiologyDlg;
    private RadiologyCtrl3d m_RadiologyCtrl;

  // initialisation of CBCT panels done
	public boolean m_CBCTInitDone = false;
	/**
	 * Volatile because the init thread clears it while the tab listener on the event dispatch
	 * thread reads it.
	 */
	public volatile boolean m_CBCTInitInProgress = false;
	//flag of SurfaceScanUI
	public boolean m_SurfaceScanInitDone = false;

	// Tab the user selected while CBCT initialization was pending or in progress,
	// so that it can be selected once initialization has been done.
	public volatile int		m_GoToAfterCBCTInit = 1; 

  //*******************************************************************************************************************
  // Construction
  //*******************************************************************************************************************

  // progress monitor shown while the CBCT panels are initialised
	ProgressMonitor m_InitMonitor;
	/**
	 * Disposed and rebuilt on each call of showPopup, so the popup always reflects the current UI.
	 */
	RxDialog m_ToolPopUp;
	/**
	 * Kept in fields so that each listener can remove all four, change the selections, and add
	 * them back without triggering the others.
	 */
	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;

	/**
	 * True until setCImage receives an image of type 5; while it is true, setCImage clears the
	 * controller even when no previous image was loaded.
	 */
	protected boolean first = true;
	/**
	 * Kept while a stitch is pending, so a failed stitch reopens the same dialog; it is set to
	 * null after a successful stitch or when the dialog started no stitch thread.
	 */
	protected StitchDialog m_StitchDialog;
	/**
	 * A new properties dialog is built for each request unless the previous one is still showing,
	 * in which case the request is ignored.
	 */
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;

	/**
	 * Set while onViewImage's reader thread runs and while an archive retrieval runs; onViewImage
	 * refuses to start another read while either is true.
	 */
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;

	/**
	 * Holds ModuleChangeListener entries as class/listener pairs, as EventListenerList stores
	 * them; the two fire methods walk these pairs.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
    

    /**
     * Builds nothing beyond the base panel; initModule and createUI do the real setup in that
     * order.
     */
    public Img3DModule()
    {
        super(1, null);
    }
    
    /**
     * Caches proxies and settings, registers the module as the 3D imaging service, creates the
     * cube and the image controller, and decides from the licenses which view tabs exist and at
     * which index.
     */
    @Override
    public void initModule(IRxApplication app) throws Exception
    {
        // Stored first because everything below, and every later method, reads the application
        // through m_App.
        this.m_App = app;
        this.m_App.registerService(I3DImagingServices.class, this);
        
        this.m_BaseProxy = this.m_App.getBaseProxy();
        this.m_ImagingProxy = this.m_App.getImagingProxy();
        this.m_DicomProxy = this.m_App.getDicomProxy();
        this.m_CLocalSettings = this.m_App.getLocalSettings();
        this.m_ClientWorkstation = this.m_App.getClientWorkstation();

        // Local setting 9 equal to 1 turns rendering on; the application can still turn it off
        // just below, and the new renderer is used only when the application asks for it.
        this.m_RenderingEnabled = CLocalSettings.getIntVal(9) == 1;
        this.m_NewRenderingEnabled = false;
        m_UsePreview = CLocalSettings.getIntVal(62) == 1;

        if (m_App != null)
        {
            if (!m_App.isRenderingEnabled())
            {
                this.m_RenderingEnabled = false;
            }
            this.m_NewRenderingEnabled = m_App.isNewRenderingEnabled();
        }
        // initialize image controller with CUser parameters 
        this.m_VoxelCube = new VoxelCube();
        // The controller receives m_CUser as it is at this moment; setUser stores the user on this
        // module only.
        this.m_ImageController = new ImageController(this.m_App.getMainFrame(), this.m_VoxelCube, this.m_ImagingProxy, this.m_BaseProxy, this.m_CUser, this.m_NewRenderingEnabled, this);
       m_SetupDlg = new ImgPrintSetupDlg(
                 m_App.getMainFrame(), m_App.getMainFrame(), m_ClientWorkstation, m_BaseProxy, m_CLocalSettings, false);
        // Indices start at 2 because createUI always adds the volume list as tab 0 and the
        // explorer as tab 1 before any view tab.
        int indexCnt = 2;
        this.m_PanoramicEnabled = app.isModuleOrFeatureLicensed(2);
        if (this.m_PanoramicEnabled)
        {
            this.m_PanoramicIndex = indexCnt;
            indexCnt ++;
        }
        // Each licensed view takes the next free index. Example: panoramic, section and TMJ
        // licensed gives 2, 3 and 4, and surface scan, if enabled, 5.
        this.m_SectionalEnabled = app.isModuleOrFeatureLicensed(3);
        if (this.m_SectionalEnabled)
        {
            this.m_SectionIndex = indexCnt;
            indexCnt ++;
        }
        // Both section and implant licensed: the implant view replaces the section view on the
        // same index and section is switched off, so only one tab exists there.
        this.m_ImplantEnabled = app.isModuleOrFeatureLicensed(4);
        if (this.m_ImplantEnabled)
        {
            // In this case the Section- and Implant-UI share the same panel:
            if (this.m_SectionalEnabled) // if section is enabled, Implant panel is the same
            {
                this.m_SectionalEnabled = false; // Section-UI should not be used
                this.m_ImplantIndex = this.m_SectionIndex;
            }
            else // otherwise a separate panel is created
            {
                this.m_ImplantIndex = indexCnt;
                indexCnt ++;
            }
        }

        // TMJ and surface scan defaults are true, but the license checks here overwrite them.
        this.m_TMJEnabled = app.isModuleOrFeatureLicensed(22);
        if (this.m_TMJEnabled)
        {
            this.m_TMJIndex = indexCnt;
            indexCnt ++;
        }

        // Surface scans need their license (feature 27) and rendering; without rendering the tab
        // is not created even when licensed.
        this.m_SurfaceScanEnabled = app.isModuleOrFeatureLicensed(27);
        this.m_SurfaceScanEnabled = this.m_SurfaceScanEnabled && this.m_RenderingEnabled;
        if (this.m_SurfaceScanEnabled)
        {
            // Post-increment: the tab takes the current count, then the counter moves on.
            this.m_SurfaceScanIndex = indexCnt++;
        }

        // Any hierarchy change that leaves this panel hidden, such as switching to another module,
        // cancels an open levels dialog.
        addHierarchyListener(new HierarchyListener()
        {
            @Override
            public void hierarchyChanged(HierarchyEvent he)
            {
                if (!isShowing() && Levels3dDlg.instance != null)
                {
                    Levels3dDlg.instance.onCancel();
                }
            }
        });

        // Switching modules hides the radiology dialog and unpresses its toolbar button.
        m_App.addAppListener(new RxAppListenerAdapter()
        {
             @Override
             public void moduleChanged(String name)
             {
                 setRadiologyDlgVisible(false);
             }
        });
    }

    /**
     * Returns null when no volume is loaded or when the proxy call throws; the exception is
     * printed, so callers must treat null as either case.
     */
    public LinkedList<Implant> getCurrentImplants()
    {
        if (this.m_VoxelCube.getCImage() == null) return null;
        LinkedList<Implant> implants = null;
        try
        {
            // Implants are read from the database by image ID, not from the in-memory image.
            implants = this.m_ImagingProxy.getImplants(m_VoxelCube.getCImage().getImageID());
        }
        catch (RemoteException ex)
        {
             ex.printStackTrace(System.out);
        }
        catch (Exception ex)
        {             
             ex.printStackTrace(System.out);
        }
        return implants;
    }

    /**
     * Returns the surface scan image ID referenced by the active overlay, or -1 when no overlay is
     * active.
     */
    public int getCurrentProfaceID()
    {
        int ID;
        Overlay current = m_ImageController.getActiveOverlay();
        if (current != null)
        {
            ID = current.getPfImageID();
        }
        else ID = -1;

        return ID;
    }
    
    /**
     * Must run before the delete, import and 2D save paths, which use m_ImagingServices.
     * Registering as image load listener makes imagesLoaded fire when the 2D side loads images.
     */
    public void loadServices()
    {
        this.m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        this.m_ImagingServices.registerImageLoadListener(this);
        // The cloud service is looked up only with feature 28, matching the check that adds the
        // cloud button; without it m_CloudServices stays null.
        if( m_App.isModuleOrFeatureLicensed(28) ){
        	this.m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
        }
        
    }
    
    /**
     * Leaving the module resets the current UI's edit state, then unloads the image through
     * setCImage, which stores the view and writes the previous image back when it is dirty.
     */
    public void exitModule()
    {
        if (m_CurrentUI != null)
        {
            m_CurrentUI.setDefaultEditState();
        }
        setCImage(null, false);
    }
    
    @Override
    public String getName()
    {
        return "3D Imaging";
    }

    @Override
    public int[] getVersion()
    {
        // Fixed version array reported to the application.
        int[] version = {0, 0, 0, 1};
        return version;
    }

    @Override
    public int getHelpCode()
    {
        // Help code comes from the UI of the selected tab.
        return this.m_CurrentUI.getHelpCode();
    }

    @Override
    public void setSelected()
    {
        // Clearing the cached target makes the next plain launch look up the default target again.
        this.m_LaunchTarget = null;
        setInitialFocus();
    }

    @Override
    public void frameMoved()
    {
    }

    @Override
    public JComponent getMainPanel()
    {
        return this;
    }

    @Override
    public IAdminModule getAdminModule()
    {
        return null;
    }

    @Override
    public boolean canClose()
    {
        // Closing is allowed before the explorer UI exists, and afterwards only while it is not
        // busy.
        if (this.m_VoxelCubeUI == null) return true;
        return !this.m_VoxelCubeUI.isBusy();
    }

    @Override
    public boolean needsPatient()
    {
        return true;
    }

    /**
     * Resets the module for a new patient: selects the volume list tab, clears the worklist entry,
     * enables or disables every listed button and turns the orientation lines on. A null patient
     * clears the image list; otherwise the list is reloaded from the database. It does nothing
     * before createUI has added tabs.
     */
    public void setPatient(CPatient cpatient)
    {
        if (this.m_TabbedPane == null) return;
        if (this.m_TabbedPane.getTabCount() < 1) return;
        try
        {
            // Going to tab 0 runs the tab listener, which enables the explorer buttons and
            // disables the imaging buttons there.
            this.m_TabbedPane.setSelectedIndex(0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
        this.m_WorklistEntry = null;
        this.m_CPatient = cpatient;        
        boolean TOGGLE_CONFIRMED = false;
        
        // The patient decides the enabled state of every button in m_Buttons; null entries in that
        // list are skipped.
        final boolean enabled = (this.m_CPatient != null);
        for (AbstractButton button : this.m_Buttons)
        {
            if (button == null) continue;
            button.setEnabled(enabled);
        }
        // After a patient change the show-lines button is left selected; setSelected does not fire
        // its action, so no module event is sent here.
        TOGGLE_CONFIRMED = true;
        m_ButtonShowOLns.setSelected(TOGGLE_CONFIRMED);        
        boolean resetCurrentImage = true;
        // Return if no patient is selected:
        if (!enabled)
        {
            System.out.println("Img3DModule:setPatient");
            // Without a patient, setImageList clears the combo and the radiology list and unloads
            // the image.
            setImageList(null, false, resetCurrentImage);
            return;
        }
        // The current image is reset because it belongs to the previous patient.
        updateImageList(resetCurrentImage);
        System.gc();
        System.gc();
    }
    
    public void setWorklistEntry(CWorklistEntry worklistEntry)
    {
        // setPatient clears m_WorklistEntry, so the entry is stored only after it returns.
        CPatient cpatient = worklistEntry.getCPatient();
        this.setPatient(cpatient);
        this.m_WorklistEntry = worklistEntry;
    }
    
    /**
     * Writes a workstation setting only when it changes. The cached value reads as -1 when the key
     * is missing, so a new key is always written; e.g. key holding 1 and value 1 causes no
     * database call. Failures are printed and swallowed.
     */
    public void setLocalSettingValue(int key, int value)
    {
        try
        {
            int oldVal = CLocalSettings.getIntVal(key, -1);
            if (value != oldVal)
            {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setIntValue(value);
                DbTools.updateSetting(
                        this.m_BaseProxy, this.m_CLocalSettings, 
                        key, this.m_ClientWorkstation.getDeviceID(), localSetting);
            }
        }
        catch (Throwable e)
        {
             e.printStackTrace(System.out);
        }
    }

    /**
     * Rebuilds the image list from the database: volumes (type 5, subtype 1), plus type 8 subtype
     * 0 images when surface scans are enabled, merged and ordered by image ID from highest to
     * lowest. A failed first query leaves the list null, so setImageList receives null.
     */
    private void updateImageList(boolean resetCurrentImage)
    {
        // One query object is reused: its type and subtype are changed for the second query.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(m_CPatient.getPersonID());
        imageInfo.setImageType(5);
        imageInfo.setImageSubType(1);
        LinkedList<ImageInfo> listImageInfo = null;        
        try
        {
            listImageInfo = this.m_ImagingProxy.getImageInfos(imageInfo);      
        }
        catch (Throwable e)
        {
            e.printStackTrace(System.out);
            System.out.println("Img3DModule:updateImageList:" + e );            
            for (StackTraceElement ste : e.getStackTrace())
            {
                System.out.println(ste);
            }
            // The user sees a database error, but the method still goes on to update the list.
            JOptionPane.showMessageDialog(this.m_App.getMainFrame(),
                        ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);            
        }
        RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        // If surface scans are enabled, query the database for face scans too:
        if(this.m_SurfaceScanEnabled)
        {
            // The second query adds to the first list; the error message is shown again if it
            // fails.
            try
            {
                imageInfo.setImageType(8);
                imageInfo.setImageSubType(0);                
                LinkedList<ImageInfo> listFaceImageInfo = this.m_ImagingProxy.getImageInfos(imageInfo);
                listImageInfo.addAll(listFaceImageInfo);
                // Orders by image ID from highest to lowest; IDs 12, 40, 7 come out as 40, 12, 7,
                // and equal IDs compare as 0.
                Comparator comparator = new Comparator()
                {
                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        ImageInfo i1 = (ImageInfo)o1;
                        ImageInfo i2 = (ImageInfo)o2;
                        int res = 0;
                        if (i1.getImageID() < i2.getImageID())
                        {
                            res = 1;
                        }
                        else if (i1.getImageID() > i2.getImageID())
                        {
                            res = -1;
                        }
                        return res;
                    }
                };
                Collections.sort(listImageInfo, comparator);
                comparator = null;
            }
            catch (Throwable e)
            {
                e.printStackTrace(System.out);
                System.out.println("Img3DModule:updateImageList:" + e );
                for (StackTraceElement ste : e.getStackTrace())
                {
                    System.out.println(ste);
                }
                JOptionPane.showMessageDialog(this.m_App.getMainFrame(),
                            ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            }
        }       
       // selectFirst is true, so the first, highest-ID entry is selected in the combo.
       this.setImageList(listImageInfo, true, resetCurrentImage);
    }

    /**
     * Returns a new list with the entries whose subtype is not 110 and empties the list passed in.
     */
    private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list)
    {
        LinkedList<ImageInfo> profaceList = new LinkedList<ImageInfo>();

        int subtype;
        Iterator iter;
        ImageInfo ii;
        iter = list.iterator();

        while (iter.hasNext())
        {
            ii = (ImageInfo)iter.next();
            subtype = ii.getImageSubType();
            if(subtype != 110)
            {
                profaceList.add(ii);
            }
        }
        // The input list is cleared after copying, so the caller's list is left empty.
        list.clear();
        return profaceList;
    }

    /**
     * Stores the user only on this module; the controller kept the user it got in initModule.
     */
    public void setUser(CUser cuser)
    {
        this.m_CUser = cuser;
    }
      public CUser getCUser()
    {
        return this.m_CUser;
    }

	/**
	 * Moving, resizing adapter for lightweight components.
	 */
	protected class ModuleAdapter extends ComponentAdapter {

		/**
		 * Both handlers are empty, so the adapter registered in createUI reacts to nothing.
		 */
		public void componentResized(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}
	}

	/**
	 * Builds the visible module: toolbar, radiology dialog, combo panel, tabbed pane with the
	 * volume list and explorer, and placeholder tabs for the licensed views. It needs the cube and
	 * controller from initModule. The order matters: createToolBar creates the buttons,
	 * createComboPanel sizes itself from the toolbar width and creates the View Image button, and
	 * fillButtonArrays then gathers all of them.
	 */
	public void createUI()
	{
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// Must come before createComboPanel, which reads the toolbar panel's preferred width.
		createToolBar();
		// Needs m_ImageController from initModule, since the radiology controller registers as an
		// image change listener.
		create3dRadiologyModule();
		JPanel panel = createComboPanel();
		panel.setAlignmentY(Component.CENTER_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		add(m_ToolBarPanel, BorderLayout.NORTH);
		// Runs after createComboPanel so that m_ButtonViewImage already exists when the arrays are
		// filled.
		fillButtonArrays();

		// Tabs sit on the left; the order in which they are added fixes the indices computed in
		// initModule.
		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_TabbedPane.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// Both orientations wrap the same cube, so view UIs using different orientations still
		// show the same volume.
		m_ExplorerOrientation = new CubeOrientation(m_VoxelCube);
		m_PanoramicOrientation = new CubeOrientation(m_VoxelCube);

		// The renderer panel receives both orientations and is shared by every UI built later.
		if (m_RenderingEnabled)
		{
			if (m_NewRenderingEnabled)
				m_RendererPanel = new RendererPanelRT(this, m_ImageController, m_VoxelCube, m_ExplorerOrientation, m_PanoramicOrientation);
			else
				m_RendererPanel = new RendererPanel(this, m_ImageController, m_VoxelCube, m_ExplorerOrientation, m_PanoramicOrientation);
		}
		// Slice controller for the explorer only; the view UIs get their own controllers in
		// initCBCTPanels.
		SliceController sliceController = new SliceController(m_ImageController, m_ExplorerOrientation);
		
		// Panel for VoxelCubeUI
		m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), m_VoxelCube, m_ExplorerOrientation, m_RenderingEnabled, m_RendererPanel, this, m_ImageController, sliceController);
		// The explorer UI receives zoom, line and UI-change events as well as image changes from
		// the controller.
		this.addModuleChangeListener(m_VoxelCubeUI);
		m_ImageController.addImageChangeListener(m_VoxelCubeUI);
		// The explorer sits inside a plain panel, which is what the tab holds.
		JPanel cubePanel =  PanelFactory.createEmptyPanel(1);
		cubePanel.setLayout(new java.awt.BorderLayout());
		cubePanel.add(m_VoxelCubeUI);
		cubePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_VoxelCubeUI.setOpaque(false);

		// Main tab dispatcher. Before CBCT init is done, choosing any tab after the volume list
		// starts init; a view tab is swapped back to the explorer and remembered so the init
		// thread selects it when done. After init the chosen tab sets m_CurrentUI and which button
		// arrays are enabled.
		m_TabbedPane.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent ce)
			{			
				// Index 0 is the volume list, 1 the explorer, later indices the licensed views as
				// numbered in initModule.
				int index = m_TabbedPane.getSelectedIndex();

				// Example: tab 3 chosen before init. initCBCTPanels(3,false) starts the thread,
				// the pane is set back to 1, and that nested event calls initCBCTPanels again,
				// which returns false at once because init is in progress; 3 is stored and the
				// init thread selects it at the end.
				if(index > 0 && !m_CBCTInitDone )
				{
					initCBCTPanels(index, false);
					if (index > 1)
					{
						// The surface scan tab is not redirected; it stays selected while the CBCT
						// UIs are built, and is set up once the init thread selects it again.
						if(index != m_SurfaceScanIndex)
							m_TabbedPane.setSelectedIndex(1);
						m_GoToAfterCBCTInit = index;
					}

					// Nothing else runs for this event; the tab is handled again when the init
					// thread selects it.
					return;

				}
				// Guards the short span in which init is marked done but not yet finished; later
				// tabs are redirected and remembered as above.
				if(m_CBCTInitInProgress)
				{
					System.out.println("Img3DModule:CBCTInitInProgress");
					if (index > 1)
					{
						m_TabbedPane.setSelectedIndex(1);
						m_GoToAfterCBCTInit = index;	
					}
					return;
				}

				// Init (first time) 2D panels
				if(!m_CBCTInitDone && index == 0)
				{
					// On the volume list before init, explorer-type buttons work but nothing acts
					// on an image yet.
					enableExplorerButtons(true);
					enableImagingButtons(false);
				}
				if(!m_CBCTInitDone && index == 1)
				{
					enableExplorerButtons(true);
					enableImagingButtons(m_VoxelCube.getCImage() != null);
					initCBCTPanels(index, false);
				}
				if(!m_CBCTInitDone && index > 1 && index < m_SurfaceScanIndex)
				{
					m_TabbedPane.setSelectedIndex(1);
					initCBCTPanels(index, true);
				}
				if(!m_SurfaceScanInitDone && index == m_SurfaceScanIndex
						&& m_SurfaceScanEnabled)
				{
					// initSurfaceScanPanel also selects this tab; since it is already selected no
					// second event fires, and after it returns m_SurfaceScanInitDone is true, so
					// the surface scan block below runs in this same call.
					m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
					initSurfaceScanPanel(index);
					enableExplorerButtons(false);
					enableImagingButtons(false);
					// ProFace buttons are enabled only when the surface scan UI already holds a
					// scan.
					enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
				}

				// The volume list and the explorer both map to the explorer UI.
				if((index == 0 || index == 1))
				{
					m_CurrentUI = m_VoxelCubeUI;
				}

				// Handle UI change events
				if(m_CBCTInitDone && index != m_SurfaceScanIndex)
				{
					// Volume list: imaging buttons off, explorer buttons on.
					if(index == 0)
					{
						enableImagingButtons(false);
						enableExplorerButtons(true);
					}
					else if(index == 1)
					{
						enableImagingButtons(m_VoxelCube.getCImage() != null);
						enableExplorerButtons(true);
					}
					else
					{
						// With no volume loaded, the pane is switched back to the explorer.
						if(m_VoxelCube.getCImage() == null)
							m_TabbedPane.setSelectedIndex(1);
						// Each view index is tested together with its enabled flag, because
						// unlicensed views keep default indices that may equal a real tab.
						if(index == m_PanoramicIndex && m_PanoramicEnabled)
						{
							m_CurrentUI = m_PanoramicUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
						else if(index == m_SectionIndex && m_SectionalEnabled)
						{
							m_CurrentUI = m_SectionUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
						else if(index == m_ImplantIndex && m_ImplantEnabled)
						{		
							m_CurrentUI = m_ImplantUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
						else if(index == m_TMJIndex && m_TMJEnabled)
						{
							m_CurrentUI = m_TMJUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
					}
					// Any tab change outside surface scans unpresses the angle and length
					// measuring buttons.
					m_ButtonMeasureAngle.setSelected(false);
					m_ButtonMeasureLength.setSelected(false);
				}

				// Surface scan tab after its init: imaging and explorer buttons off, and the scan
				// shown is matched to the active volume's overlays.
				if(m_SurfaceScanInitDone && index == m_SurfaceScanIndex
						&& m_SurfaceScanEnabled)
				{
					m_CurrentUI = m_SurfaceScanUI;
					enableImagingButtons(false);
					enableExplorerButtons(false);

					// Check if a pro face was left unassigned
					if(m_VoxelCube.getCImage() != null && m_ImageController != null)
					{
						// null asks the controller for all overlays of the loaded volume.
						LinkedList<Overlay> overlays = m_ImageController.getOverlays(null);

						if(overlays != null && !overlays.isEmpty())
						{
							CImage profaceCImage;

							for(Overlay overlay : overlays)
							{
								// For each overlay of type 1, its image is fetched and given to
								// the surface scan UI unless the UI already shows an image with
								// that ID.
								if(overlay != null && overlay.getType() == 1)
								{
									profaceCImage = m_ImageController.getProFaceCImage(overlay);

									if(m_SurfaceScanUI.getCurrentScan() == null
											|| profaceCImage.getImageID() != m_SurfaceScanUI.getCurrentScan().getImageID())
										m_SurfaceScanUI.setCImage(profaceCImage);
								}
							}
						}
					}

					// ProFace buttons follow whether a scan ended up in the surface scan UI.
					enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
				}
				// Listeners learn the new UI key through event id 3, but only after one of the
				// inits has run.
				if(m_CBCTInitDone || m_SurfaceScanInitDone)
					fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
			}
		});

		// The tabbed pane goes in a plain panel placed in the center of this module.
		m_MainPanel = PanelFactory.createEmptyPanel(1);
		m_MainPanel.setLayout(new java.awt.BorderLayout());
		m_MainPanel.add(m_TabbedPane);
		m_MainPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Add VolumePreview panel
		JPanel volumePanel = PanelFactory.createEmptyPanel(1);
		// The volume preview fills the panel that becomes tab 0.
		m_VolumePreview = new VolumePreview(this);
		m_VolumePreview.addVolumeList(volumePanel);
		m_TabbedPane.addTab(ResImg3D.L_VOLUMES, volumePanel);

		// Tab 1 is the explorer, which is the current UI until another tab is chosen.
		m_TabbedPane.addTab(ResImg3D.L_EXPLORER, cubePanel);
		m_CurrentUI = m_VoxelCubeUI;

		// The EPanel is a dummy JPanel that displays "No image loaded".
		// It is displayed for all tabs where a real CBCT manipulation panel has not yet been created.
		class EPanel extends JPanel
		{
			/**
			 * Placeholder panel showing only the "no image loaded" label until initCBCTPanels
			 * swaps in the real UI.
			 */
			public EPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
				add(new JLabel(ResImg3D.MSG_NO_IMAGE_LOADED));
			}
			/**
			 * Showing or hiding the placeholder also shows or hides its label.
			 */
			public void setVisible(boolean v)
			{
				super.setVisible(v);
				try
				{
					if(getComponentCount() > 0)
					{
						Component c = getComponent(0);
						if(c != null)
							c.setVisible(v);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		}

		// Placeholders are added in the same order initModule numbered the views, so each tab
		// position equals its index field.
		if(m_PanoramicEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_PANORAMIC, new EPanel());
		}
		if(m_SectionalEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_CROSS_SECTION, new EPanel());
		}
		if(m_ImplantEnabled)
		{
			m_TabbedPane.addTab(ResImg.L_IMPLANT, new EPanel());
		}
		if(m_TMJEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_TMJ, new EPanel());
		}
		// The surface scan placeholder is replaced later by initSurfaceScanPanel, not by
		// initCBCTPanels.
		if(m_SurfaceScanEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_PROFACE, new EPanel());
		}
		add(m_MainPanel, BorderLayout.CENTER);

		// Registers the empty adapter defined above.
		this.addComponentListener(new ModuleAdapter());

		// The dispatcher is registered on the global keyboard focus manager, so it sees Delete
		// presses from every window; it acts only while the main panel is showing and then returns
		// true, which stops further dispatch of that key even when nothing is deleted.
		KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyManager.addKeyEventDispatcher(new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent ke)
			{
				if(ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED
						&& m_MainPanel.isShowing())
				{
					// The current UI decides which model is selected, if any.
					Model2D currentModel2D = m_CurrentUI.getCurrentModel2D();
					if(currentModel2D != null)
					{
						int opt = JOptionPane.NO_OPTION;
						// The prompt depends on the model: viewType() true asks about annotations,
						// type 1 about an implant, type 2 about a nerve; any other type leaves opt
						// at NO_OPTION, so nothing is deleted.
						if(currentModel2D.viewType())// View type
						{
							opt = JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						}
						else if(currentModel2D.getType() == 1)
						{
							opt = JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						}
						else if(currentModel2D.getType() == 2)
						{
							opt = JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_DELETE + " " + ResImg3D.L_NERVE + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						}
						if(opt == JOptionPane.YES_OPTION)
						{
							// After deleting, the selection is cleared so a second Delete press
							// finds no model.
							m_CurrentUI.deleteCurrentModel2D();

							// Clear the selected model
							m_CurrentUI.setCurrentModel2D(null);
						}
					}
					return true;
				}
				// Keys other than a Delete press while showing go on to normal dispatch.
				return false;
			}
		});
	}

	/**
	 * Builds the radiology dialog and its controller only with feature 25. It must run after
	 * initModule, since it reads the cube and registers the controller with the image controller.
	 */
	protected void create3dRadiologyModule()
	{
		boolean radiologyLicensed  = m_App.isModuleOrFeatureLicensed(25);
		if(!radiologyLicensed)
			return;
		
		m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
		// The controller works on the cube and the dialog's panel, and follows image changes
		// through the listener added next.
		m_RadiologyCtrl = new RadiologyCtrl3d(m_VoxelCube, m_RadiologyDlg.getPanel());
		m_ImageController.addImageChangeListener(m_RadiologyCtrl);
	}

  /**
   * Starts the one-time construction of the panoramic, section, implant and TMJ UIs on a new
   * thread. Returns false without starting anything when init is done or running, and true
   * otherwise, including when creating the thread threw.
   */
  private boolean initCBCTPanels(final int index, final boolean showprogress)
  {
    if (m_CBCTInitDone)
    {
      System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitDone == true");
      return false;
    }
    if (m_CBCTInitInProgress)
    {
      System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitInProgress == true");
      return false;
    }
    // Set before the thread starts, so a second call from the tab listener meanwhile returns
    // false.
    m_CBCTInitInProgress = true;
    try
    {
      if (showprogress)
      {
        // The monitor pops up at once, with progress reported in steps of 10 as each part is
        // built.
        m_InitMonitor = new ProgressMonitor(this, ResImg3D.MSG_INIT_PANSEC_VIEWS, null, 0, 100);
        m_InitMonitor.setMillisToDecideToPopup(0);
        m_InitMonitor.setMillisToPopup(0);
        m_InitMonitor.setProgress(1);
      }
      // The thread selects this tab when it finishes; the tab listener may overwrite it while init
      // runs.
      m_GoToAfterCBCTInit = index;
      // UIs are created and placed in the tabbed pane on this worker thread; only the final tab
      // selection is posted to the event dispatch thread.
      Thread progressthread = new Thread("InitPanAndSecThread " + RxTimeTools.getDateTimeString())
      {
        public void run()
        {
          System.out.println("Img3DModule:initCBCTPanels:init thread started");
          Img3DModule.this.setCursor(WAIT_CURSOR);
          if (showprogress)
            m_InitMonitor.setProgress(10);
          // One panoramic slice controller is shared by the panoramic, section and implant UIs;
          // the TMJ UI gets its own controller below.
          SliceControllerPan sliceCtrl = new SliceControllerPan(m_ImageController, m_PanoramicOrientation, Img3DModule.this.m_App.getMainFrame(), false);
          if (m_PanoramicEnabled)
          {
            m_PanoramicUI = new PanoramicUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled,
                m_RendererPanel, Img3DModule.this, m_ImageController, sliceCtrl);
            // Each UI is registered for module events and image changes before it is placed in a
            // tab.
            addModuleChangeListener(m_PanoramicUI);
            m_ImageController.addImageChangeListener(m_PanoramicUI);
            // With rendering on, annotations drawn in the view are passed to the renderer panel.
            if (m_RenderingEnabled)
              m_PanoramicUI.addAnnotationListener(m_RendererPanel);
            // The UI whose index was requested becomes current immediately.
            if (index == m_PanoramicIndex)
              m_CurrentUI = m_PanoramicUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(20);

          if (m_SectionalEnabled)
          {
            m_SectionUI = new SectionUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled,
                m_RendererPanel, Img3DModule.this, m_ImageController, sliceCtrl);
            addModuleChangeListener(m_SectionUI);
            m_ImageController.addImageChangeListener(m_SectionUI);
            if (m_RenderingEnabled)
              m_SectionUI.addAnnotationListener(m_RendererPanel);
            if (index == m_SectionIndex)
              m_CurrentUI = m_SectionUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(30);
          if (m_ImplantEnabled)
          {
            m_ImplantUI = new ImplantUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled,
                m_RendererPanel, Img3DModule.this, m_ImageController, sliceCtrl);
            addModuleChangeListener(m_ImplantUI);
            m_ImageController.addImageChangeListener(m_ImplantUI);
            if (m_RenderingEnabled)
              m_ImplantUI.addAnnotationListener(m_RendererPanel);
            if (index == m_ImplantIndex)
              m_CurrentUI = m_ImplantUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(40);

          if (m_TMJEnabled)
          {
            SliceControllerTMJ sliceCtrltmj = new SliceControllerTMJ(m_ImageController, m_PanoramicOrientation, m_VoxelCube);
            m_TMJUI = new TMJUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled, m_RendererPanel,
                Img3DModule.this, m_ImageController, sliceCtrltmj);
            addModuleChangeListener(m_TMJUI);
            m_ImageController.addImageChangeListener(m_TMJUI);
            if (index == m_TMJIndex)
              m_CurrentUI = m_TMJUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(50);


          // Fill Tab Pane
          int tc = m_TabbedPane.getTabCount();
          // Tabs 0 and 1 are left alone. From tab 2 on, except the surface scan tab, the
          // placeholder label is removed and the UI whose index matches is added. Example:
          // panoramic at 2 and TMJ at 3: tab 2 gets m_PanoramicUI and tab 3 gets m_TMJUI.
          for (int i = 2; i < tc; i++)
          {
            Component c = m_TabbedPane.getComponentAt(i);
            if (c instanceof JPanel)
            {
              JPanel panel = (JPanel) c;
              if (panel.getComponentCount() > 0 && i != m_SurfaceScanIndex)
              {
                try
                {
                  panel.remove(0);
                }
                catch (Exception e)
                {
                  e.printStackTrace(System.out);
                }
              }
              // The enabled flag is tested for each view except panoramic, whose UI is null unless
              // it is licensed.
              if (i == m_PanoramicIndex && m_PanoramicUI != null)
                panel.add(m_PanoramicUI);
              if (i == m_SectionIndex && m_SectionalEnabled && m_SectionUI != null)
                panel.add(m_SectionUI);
              if (i == m_ImplantIndex && m_ImplantEnabled && m_ImplantUI != null)
                panel.add(m_ImplantUI);
              if (i == m_TMJIndex && m_TMJEnabled && m_TMJUI != null)
                panel.add(m_TMJUI);
            }
          }
          if (showprogress)
            m_InitMonitor.setProgress(60);
          setCursor(DEFAULT_CURSOR);
          if (showprogress)
            m_InitMonitor.setProgress(70);
          // Opened after all UIs listen, so each receives the currently loaded volume.
          m_ImageController.openImage();

          // New UIs take the current zoom and orientation-line toggles through module events.
          onZoomMode(m_ButtonZoom.isSelected());
          onShowCursors(m_ButtonShowOLns.isSelected());
          if (showprogress)
            m_InitMonitor.setProgress(90);
          m_ImageController.addImageChangeListener(m_VoxelCubeUI);
          // The controller is told init is done before the flag is set for the tab listener.
          m_ImageController.setInitDone();
          m_CBCTInitDone = true;
          if (showprogress)
            m_InitMonitor.setProgress(100);
          // Listeners learn which UI is current after init.
          fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
          // Selecting the remembered tab runs the tab listener on the event dispatch thread, now
          // with init done.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              try
              {
                m_TabbedPane.setSelectedIndex(m_GoToAfterCBCTInit);
              }
              catch (Throwable t)
              {
                t.printStackTrace(System.out);
              }
            }
          });
          // Cleared last, after all UIs exist and the tab selection is posted.
          m_CBCTInitInProgress = false;
        }
      };
      // Without a monitor the thread runs at minimum priority; with one it keeps the default
      // priority.
      if (!showprogress)
        progressthread.setPriority(Thread.MIN_PRIORITY);
      progressthread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
    return true;
  }

  /**
   * Creates the surface scan UI once, swaps it into its tab, marks surface scan init done, opens
   * its default panels, announces the current UI and selects the tab. Any exception is logged and
   * the method returns normally.
   */
  private void initSurfaceScanPanel(int index)
  {
    try
    {
      if (m_SurfaceScanEnabled)
      {
        if (m_SurfaceScanUI == null)
        {
          // The surface scan UI has its own slice controller on the panoramic orientation.
          SliceControllerSurfaceScan sliceCtrlFS = new SliceControllerSurfaceScan(m_ImageController, m_PanoramicOrientation);
          m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled, m_RendererPanel,
              Img3DModule.this, m_ImageController, sliceCtrlFS);
          addModuleChangeListener(m_SurfaceScanUI);
          m_ImageController.addImageChangeListener(m_SurfaceScanUI);
        }
        // The surface scan UI becomes current only when the requested tab is its own.
        if (index == m_SurfaceScanIndex)
          m_CurrentUI = m_SurfaceScanUI;

        // A later call removes and re-adds the same UI, so repeating it leaves one UI in the tab.
        Component c = m_TabbedPane.getComponentAt(m_SurfaceScanIndex);
        if (c instanceof JPanel)
        {
          JPanel panel = (JPanel) c;
          if (panel.getComponentCount() > 0)
          {
            try
            {
              panel.remove(0);
              panel.add(m_SurfaceScanUI);
            }
            catch (Exception e)
            {
              e.printStackTrace(System.out);
            }
          }
        }
      }
      m_SurfaceScanInitDone = true;
      // Needs m_SurfaceScanUI; when surface scans are disabled this throws into the catch below.
      m_SurfaceScanUI.openDefaultPanels();
      fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
      m_TabbedPane.setSelectedIndex(index);
    }
    catch (Exception e)
    {
      RxLogWriter.writeLogMsg("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Builds the image combo and the View Image button, and sizes the combo to the screen width left
   * after the toolbar, the button and fixed margins.
   */
  private JPanel createComboPanel()
  {
    m_ComboImageList = new JComboBox();
    m_ComboImageList.setEditable(false);

    // Action&Button View Image
    Action action = new AbstractAction(ResImg3D.L_VIEW_IMAGE)
    {
      public void actionPerformed(ActionEvent e)
      {
        onViewImage();
      }
    };
    // The View Image button reads the combo's selection through onViewImage.
    m_ButtonViewImage = new JButton(action);
    // bw collects the button width plus the gaps that follow it.
    int bw = m_ButtonViewImage.getPreferredSize().width;

    // Properties action
    action = new AbstractAction(ResImg.L_PROPERTIES)
    {
      public void actionPerformed(ActionEvent e)
      {
        onShowProperties();
      }
    };

    // lay out
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // In small-X mode the combo is left out of the panel and only the button is laid out.
    if (!UITools.isInSmallXMode())
    {
      panel.add(m_ComboImageList);
      panel.add(Box.createRigidArea(new Dimension(4, 0)));
    }
    bw += 4;
    panel.add(m_ButtonViewImage);
    panel.add(Box.createHorizontalStrut(2));
    bw += 2;
    panel.add(Box.createRigidArea(new Dimension(10, 0)));
    bw += 10;

    int tbw = m_ToolBarPanel.getPreferredSize().width;

    Dimension scrs = UITools.getScreenSize(m_App.getMainFrame());
    // Example: screen 1920, toolbar 1200, button 90 gives bw 106 and d = 1920 - 70 - 1200 - 106 -
    // 26 = 518 pixels.
    int d = scrs.width - 70 - tbw - bw - 26;
    // Small-X mode fixes the combo width at 88 pixels.
    if (UITools.isInSmallXMode())
      d = 88;
    int h = m_ComboImageList.getMinimumSize().height;
    // Minimum, preferred and maximum are all set so the layout cannot stretch or shrink the combo.
    m_ComboImageList.setPreferredSize(new Dimension(d, h));
    m_ComboImageList.setMinimumSize(new Dimension(d, h));
    m_ComboImageList.setMaximumSize(new Dimension(d, h));

    return panel;
  }

  //*******************************************************************************************************************
  // Interface
  //*******************************************************************************************************************

  protected void createToolBar()
  {
    // Buttons are created first because createToolBar lays out the group lists that createButtons
    // fills.
    createButtons();
    final ImageIcon rc = ResBase.loadIcon("i_rounded_corner.png");
    // The gradient panel paints its children, then the rounded-corner icon over them.
    m_ToolBarPanel = new GradientJPanel(new Color(222, 228, 241), false, false)
    {
      @Override
      public void paint(Graphics g)
      {
        super.paint(g);
        // The icon is drawn at the bottom-left corner: y is the panel height minus the icon
        // height.
        rc.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - rc.getIconHeight());
      }
    };
    m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
    m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

    // Registers the panel as the module's main horizontal toolbar under its key.
    RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

    // lay out
    // acquire
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S1));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    // export
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S2));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    // measure
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_MeasureButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S3));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    // view
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ViewButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S4));

    // image default state
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));

    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S5));

    // Glue after the last group keeps all groups packed to the left.
    m_ToolBarPanel.add(Box.createHorizontalGlue());

    m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
  }


	/**
	 * Creates every toolbar button. Each goes into m_Buttons, for patient enabling, and into a
	 * group list, for layout, only when its license or setting allows; the fields are assigned
	 * either way so fillButtonArrays can refer to them.
	 */
	protected void createButtons()
	{
		Action action = null;
		AbstractButton button;

		// Plain capture: no reconstruction, no artefact elimination, no preselected data set.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ boolean artefactElim = false; onCaptureCBCT(false,false, null); }};
		m_ButtonCaptureCBCT = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xcbct.png"), ResImg3D.loadIcon("icon_xcbct_s.png"), ResImg3D.loadIcon("icon_xcbct_h.png"), ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE);
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);
		m_InputButtons.add(m_ButtonCaptureCBCT);

		// Same capture dialog with artefact elimination on, which makes onCaptureCBCT work on the
		// loaded volume's data set.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ boolean artefactElim = true; onCaptureCBCT(false,true, null); }};
		m_ButtonEliminateArtifacts = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), ResImg3D.loadIcon("icon_xartefact_h.png"), ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL);
		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);
		m_InputButtons.add(m_ButtonEliminateArtifacts);

		// The stitch button resets the minimum stitch positions to 0 and opens the dialog with no
		// preselected images and horizontal mode.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ m_MinStitchX = 0; m_MinStitchY = 0; onStitch(null,false); }};
		m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), ResImg3D.loadIcon("i_stitch_h.png"), ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING);
		m_Buttons.add(m_ButtonStitch);
		m_InputButtons.add(m_ButtonStitch);

		// Multi-frame DICOM import chooses one file; the single-frame import below chooses many.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportDicomImageMF(); }};
		button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), ResImg.loadIcon("icon_import_dicom_h.png"), ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF);
		m_Buttons.add(button);
		m_InputButtons.add(button);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportDicomImageSF(); }};
		button  = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), ResImg.loadIcon("icon_import_dicom_sf_h.png"), ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportProFaceImage(); }};
		button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_proface.png"), ResImg.loadIcon("icon_import_proface_s.png"), ResImg.loadIcon("icon_import_proface_h.png"), ResImg3D.L_IMPORT + " ProFace " + ResImg3D.L_IMAGE, false, false, "ProFace " + ResImg3D.L_IMPORT);
		// Only the surface scan license is checked here, while the surface scan tab also needs
		// rendering.
		boolean surfaceScanEnabled = m_App.isModuleOrFeatureLicensed(27);
		if(surfaceScanEnabled)
		{
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}


        action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportIOS(e); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), ResImg3D.loadIcon("i_imp_planscan_h.png"),
				"Import IntraOral Scan in .STL Format", false, false, "IO-Scan Import");
        // The implant license (feature 4) gates both this IO-scan import and the guide order
        // button further down.
        boolean implantEnabled = m_App.isModuleOrFeatureLicensed(4);
        if(implantEnabled)
		{
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}

        // A null entry in m_Buttons, skipped by setPatient.
        m_Buttons.add(null);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onExportImage(); }};
		m_ButtonExport = XRayModule.createButton(action, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"), ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onPrint(e); }};
		m_ButtonPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"), ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_PRINT_EDITOR);
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDicomPrint(); }};
		m_ButtonDicomPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), ResImg.loadIcon("icon_dicom_print_h.png"), ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_DICOM_PRINT);
		// DICOM print needs feature 7 or 8; DICOM storage below needs feature 8.
		boolean dicomprintEnabled = m_App.isModuleOrFeatureLicensed(7);
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		if(dicomprintEnabled || dicomfullEnabled)
		{
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDicomStorage(false); }};
		m_ButtonDicomStorage = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"), ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_3DH_DICOM_STORAGE);
		if(dicomfullEnabled)
		{
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onLaunchApp(null); }};
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// The default launch target is looked up for module 5, then 6; its name becomes the
		// tooltip. The click looks the target up again in onLaunchApp.
		LaunchTarget t = DbTools.getDefaultLaunchTarget(m_BaseProxy, 5, null, m_CLocalSettings, 8);
		if(t == null)
			t = DbTools.getDefaultLaunchTarget(m_BaseProxy, 6, null, m_CLocalSettings, 8);
		if(t != null && t.getName() != null)
			launchToolTip = t.getName();
		m_ButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH);
		// The tooltip set here replaces the one createButton put on the button.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSendToiPhone(); }};
		m_ButtonSendiPhone = XRayModule.createButton(action, ResImg.loadIcon("i_send_iphone.png"), ResImg.loadIcon("i_send_iphone_s.png"), ResImg.loadIcon("i_send_iphone_h.png"), ResImg.TIP_SEND_TO_IPHONE, false, false, ResImg.L_SEND_TO_IPHONE);
		// The send button is listed only when local setting 403 equals 1.
		if(CLocalSettings.getIntVal(403) == 1)
		{
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSendProModel(); }};
		m_ButtonSendProModel = XRayModule.createButton(action, ResImg3D.loadIcon("icon_3D-print.png"), ResImg3D.loadIcon("icon_3D-print_s.png"), ResImg3D.loadIcon("icon_3D-print_h.png"), ResImg3D.TIP_PROMODEL, false, false, ResImg.L_TB_3DH_PROMODEL);
		m_Buttons.add(m_ButtonSendProModel);
		m_OutputButtons.add(m_ButtonSendProModel);


		// Another null entry in m_Buttons.
		m_Buttons.add(null);

		// The levels button forwards to the current UI's onAdjustLevels.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onAdjustLevels(); }};
		m_ButtonHistogram = XRayModule.createButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.loadIcon("i_measure_histogram_h.png"), ResImg3D.TIP_ADJUST_LEVELS, false, false, ResImg.L_TB_3DH_ADJUST_LEVELS);
		button.setSelected(false);
		m_Buttons.add(m_ButtonHistogram);
		m_MeasureButtons.add(m_ButtonHistogram);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){onSave2D(e); }};
		m_ButtonSave2D = XRayModule.createButton(action, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), ResImg3D.loadIcon("i_2D_dlg_h.png"), ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW);
		m_Buttons.add(m_ButtonSave2D);
		m_OutputButtons.add(m_ButtonSave2D);

		// CEPH from 3D
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){onCreateCeph(e); }};
		m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_view_right.png"), ResImg3D.loadIcon("i_view_right_s.png"), ResImg3D.loadIcon("i_view_right_h.png"), ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH);
		m_Buttons.add(m_ButtonCeph);
		m_OutputButtons.add(m_ButtonCeph);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onCloudExport(); }};
		m_ButtonCloud = XRayModule.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT);
		// Same feature 28 check as in loadServices, so the button only appears when the cloud
		// service was looked up.
		if (m_App.isModuleOrFeatureLicensed(28))
		{
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}

		// materialise
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ exportImplantsToMaterialise(); }};
		m_ButtonExportToMaterialise = XRayModule.createButton(action, ResImg3D.loadIcon("i_materialise_order.png"), ResImg3D.loadIcon("i_materialise_order_s.png"), ResImg3D.loadIcon("i_materialise_order_h.png"), "Export Implant Plan to Materialise and order SurgiGuide", false, false, "Order Guide");
		if(implantEnabled)
		{
    		m_Buttons.add(m_ButtonExportToMaterialise);
    		m_OutputButtons.add(m_ButtonExportToMaterialise);
		}

		// measure mode buttons
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 2); } };
		m_ButtonMeasureLength = XRayModule.createButton(action, ResImg.loadIcon("i_measure_length.png"), ResImg.loadIcon("i_measure_length_s.png"), ResImg.loadIcon("i_measure_length_h.png"),
				ResImg3D.TIP_MEASURE_LENGTH, true, false, ResImg.L_TB_3DH_MEASURE_LENGTH);

		m_ButtonMeasureLength.setSelected(false);
		m_Buttons.add(m_ButtonMeasureLength);
		m_MeasureButtons.add(m_ButtonMeasureLength);
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 2); } };
		m_ButtonMeasureLengthPopup = XRayModule.createButton(action, ResImg.loadIcon("i_measure_length_nc.png"), ResImg.loadIcon("i_measure_length_s.png"), ResImg.loadIcon("i_measure_length_h.png"),
				ResImg3D.TIP_MEASURE_LENGTH, true, false, ResImg.L_TB_3DH_MEASURE_LENGTH);
		// The popup length button starts enabled, unlike the listed buttons, which setPatient
		// enables.
		m_ButtonMeasureLengthPopup.setSelected(false);
		m_ButtonMeasureLengthPopup.setEnabled(true);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 3); } };
		m_ButtonMeasureLengthPoly = XRayModule.createButton( action, ResImg.loadIcon( "i_measure_length_polyline_nc.png" ), ResImg.loadIcon( "i_measure_length_polyline_s.png" ), ResImg.loadIcon( "i_measure_length_polyline_h.png" ),
		ResImg.TIP_MEASURE_LENGTH_POLYLINE, true, false, ResImg.L_TB_3DH_MEASURE_LENGTH );
		m_ButtonMeasureLengthPoly.setEnabled(true);

		// A long press or a release in the lower right corner opens the length/polyline choice menu
		MouseListener ml1 = new MouseAdapter() {
			// Time of the last press, compared with the release time below.
			long down;
			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}
			public void mouseReleased(MouseEvent me) {
				// Example: releasing 600 ms after the press, or at x=30, y=30 on the button, opens
				// the menu; a quick click at x=10 does not.
				if (me.getWhen() - this.down > 500L || me.getX() > 25 && me.getY() > 25) {


					JPopupMenu pop= new JPopupMenu();
					JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon( ResImg.loadIcon( "i_measure_length.png" )));
					it1.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ){
						// The choice runs later on the event dispatch thread: it sets m_PolyMode
						// and the icon, selects the length button and starts mode 2 or 3.
						SwingUtilities.invokeLater( new Runnable() { public void run() {
							m_PolyMode = false;
							m_ButtonMeasureLength.setIcon( ResImg.loadIcon( "i_measure_length.png" ));
							m_ButtonMeasureLength.setSelected( true );
							onMeasureMode( m_ButtonMeasureLength, 2 );
						}} );
					}} );
					JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon( ResImg.loadIcon( "i_measure_length_polyline.png" )));
					it2.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ){
						SwingUtilities.invokeLater( new Runnable() { public void run() {
							m_PolyMode = true;
							m_ButtonMeasureLength.setIcon( ResImg.loadIcon( "i_measure_length_polyline.png" ));
							m_ButtonMeasureLength.setSelected( true );
							onMeasureMode( m_ButtonMeasureLength, 3 );
						}    } );
					}} );
					pop.add( it1 );
					pop.add( it2 );
					// The menu opens 25 pixels right and down from the button's top left.
					pop.show((Component) me.getSource(), 25, 25);
				}	}};
				// The listener is stored as a client property of the length button rather than
				// added as its mouse listener.
				m_ButtonMeasureLength.putClientProperty( "Romexis.cornerMenu", ml1 );




		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 1); } };
		m_ButtonMeasureAngle = XRayModule.createButton(action, ResImg.loadIcon("i_measure_angle.png"), ResImg.loadIcon("i_measure_angle_s.png"), ResImg.loadIcon("i_measure_angle_h.png"), ResImg3D.TIP_MEASURE_ANGLE, true, false, ResImg.L_TB_3DH_MEASURE_ANGLE);
		m_ButtonMeasureAngle.setSelected(false);
		// The angle button is named so it can be found by that name.
		m_ButtonMeasureAngle.setName("Angle");
		m_Buttons.add(m_ButtonMeasureAngle);
		m_MeasureButtons.add(m_ButtonMeasureAngle);


		// Each of the four listeners removes all four before changing selections and adds them
		// back afterwards, so its own setSelected calls do not trigger the others. Length pressed:
		// the popup or the polyline button follows, depending on m_PolyMode. Angle pressed: both
		// length variants clear. Popup or polyline pressed: the main length button is selected and
		// angle and the other variant clear; unpressed, the main length button clears.
		m_ButtonMeasureLengthCL = new ChangeListener() { public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (!m_ButtonMeasureLength.isSelected()) {  m_ButtonMeasureLengthPopup.setSelected(false);m_ButtonMeasureLengthPoly.setSelected(false);} else 
		if (m_PolyMode) {m_ButtonMeasureLengthPopup.setSelected(false);m_ButtonMeasureLengthPoly.setSelected(true); } else {m_ButtonMeasureLengthPopup.setSelected(true);m_ButtonMeasureLengthPoly.setSelected(false);}addMeasurementChangeListeners(); }};
		m_ButtonMeasureAngleCL = new ChangeListener() { public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (m_ButtonMeasureAngle.isSelected()) {m_ButtonMeasureLengthPopup.setSelected(false); m_ButtonMeasureLengthPoly.setSelected(false); }addMeasurementChangeListeners(); }};
		m_ButtonMeasureLengthPopupCL = new ChangeListener() {public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (m_ButtonMeasureLengthPopup.isSelected()) {m_ButtonMeasureLength.setSelected(true); m_ButtonMeasureAngle.setSelected(false);m_ButtonMeasureLengthPoly.setSelected(false);} else {m_ButtonMeasureLength.setSelected(false);}addMeasurementChangeListeners(); }};
		m_ButtonMeasureLengthPolyCL = new ChangeListener() {public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (m_ButtonMeasureLengthPoly.isSelected()) {m_ButtonMeasureLength.setSelected(true); m_ButtonMeasureAngle.setSelected(false);m_ButtonMeasureLengthPopup.setSelected(false);} else {m_ButtonMeasureLength.setSelected(false);}addMeasurementChangeListeners(); }};



		// Attached only after all four listeners exist.
		addMeasurementChangeListeners();

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSave3DView(); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_save2.png"), ResImg3D.loadIcon("i_xplor_save2_s.png"), ResImg3D.loadIcon("i_xplor_save2_h.png"), ResImg3D.TIP_SAVE_VIEW, false, false, ResImg.L_TB_3DH_SAVE_VIEW);
		m_Buttons.add(button);
		// The cast holds because non-toggle buttons are built as plain buttons.
		m_ButtonSave3DView = (JButton) button;
		m_ViewButtons.add(button);

		// The select-view handler shows its popup under the clicked button.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSelectView((Component) e.getSource()); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VIEW, false, false, ResImg.L_TB_3DH_SELECT_VIEW);
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonSelect3DView = (JButton) button;
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDeleteView((Component) e.getSource()); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_delete.png"), ResImg3D.loadIcon("i_xplor_delete_s.png"), ResImg3D.loadIcon("i_xplor_delete_h.png"), ResImg3D.TIP_DELETE_VIEW, false, false, ResImg.L_TB_3DH_DELETE_VIEW);
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonDelete3DView = (JButton) button;
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onResetView(); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), ResImg3D.loadIcon("i_xplor_reset_h.png"), ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW);
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonReset3DView = (JButton) button;
		m_ViewButtons.add(button);

		// The show-lines toggle sends its new state to all UIs through onShowCursors.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onShowCursors(((AbstractButton) e.getSource()).isSelected()); }};
		m_ButtonShowOLns = XRayModule.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"), ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.loadIcon("i_show_orient_lines_h.png"), ResImg3D.TIP_SHOW_ANNOS, true, false, ResImg.L_TB_3DH_SHOW_ANNOS);
		m_Buttons.add(m_ButtonShowOLns);
		m_ViewButtons.add(m_ButtonShowOLns);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onZoomMode(((AbstractButton) e.getSource()).isSelected()); }};
		m_ButtonZoom = XRayModule.createButton(action, ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_ZOOM_MODE, true, false, ResImg.L_TB_3DH_ZOOM_MODE);
		m_Buttons.add(m_ButtonZoom);
		// Zoom starts selected; initCBCTPanels passes this state on to the view UIs.
		m_ButtonZoom.setSelected(true);
		m_ViewButtons.add(m_ButtonZoom);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onRadiologyButton(); }};
		m_ButtonRadiology = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"), ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS);
        m_ButtonRadiology.setSelected(false);
		// The radiology button is listed only with feature 25, the same check that builds the
		// dialog.
		boolean radiologyLicensed = m_App.isModuleOrFeatureLicensed(25);
		if(radiologyLicensed)
		{
			m_Buttons.add(m_ButtonRadiology);
			m_ViewButtons.add(m_ButtonRadiology);
		}


		// Lists every combo entry as a radio item with the current selection checked; picking an
		// item only changes the combo selection.
		action = new AbstractAction(){ public void actionPerformed(ActionEvent e){ JPopupMenu viewmenu = new JPopupMenu(ResImg3D.L_VOLUMES);
					JMenuItem sel = new JMenuItem(ResImg3D.L_SELECT_VIEW);
					sel.setEnabled(false);
					viewmenu.add(sel);
					viewmenu.addSeparator();

					int i = m_ComboImageList.getItemCount();
					int selected = m_ComboImageList.getSelectedIndex();
					for(int j = 0; j < i; j++)
					{
						String item1 = m_ComboImageList.getItemAt(j).toString();
						final int index = j;
						// Each item captures its own index through the final copy made for the
						// inner class.
						AbstractAction action4 = new AbstractAction(item1) { public void actionPerformed(ActionEvent e){ m_ComboImageList.setSelectedIndex(index); }};
						JRadioButtonMenuItem mitem = new JRadioButtonMenuItem(action4);
						viewmenu.add(mitem);
						if(j == selected)
							mitem.setSelected(true);

					}


					viewmenu.show((Component) e.getSource(), 8*2, 8*2); } };
				// This select-image button is not added to any list, so it is not on the toolbar.
				m_SelectImage = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image");
				m_SelectImage.setSelected(false);
				m_SelectImage.setEnabled(true);


				action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onShowProperties(); }};
								button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES);
								// Properties and delete go only to the image group list, so
								// setPatient leaves them alone; their state comes from the imaging
								// and ProFace arrays.
								m_ImageButtons.add(button);
								m_ButtonProperties = button;

				action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDelete(); }};
								button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE);
								m_ImageButtons.add(button);
								m_ButtonDeleteImage = button;

			

			// Five quick-launch presets. Entry c uses settings key launch_keys[c], icons
			// launch_icons[3c] to [3c+2], label launch_button_texts[c] and target
			// launch_target_names[c]. Example: c = 2 reads key 412 and icons 6, 7 and 8.
			final int[] launch_keys =          { 410, 411, 412, 413, 414 };
			final String[] launch_icons =      { "i_quick_launch_codiagnostix.png", "i_quick_launch_codiagnostix_s.png", "i_quick_launch_codiagnostix_h.png", "i_quick_launch_dolphin.png", "i_quick_launch_dolphin_s.png", "i_quick_launch_dolphin_h.png", "i_quick_launch_nliten.png", "i_quick_launch_nliten_s.png", "i_quick_launch_nliten_h.png", "i_quick_launch_nobel.png", "i_quick_launch_nobel_s.png", "i_quick_launch_nobel_h.png", "i_quick_launch_simplant.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png" };
			final String[] launch_button_texts = { "Launch coDiagnostiX", "Launch Dolphin", "Launch N-Liten", "Launch NobelClinician", "Launch SimPlant" };
			final String[] launch_target_names = { "PRESET_CODIAGNOSTIX", "PRESET_DOLPHIN", "PRESET_NLITEN", "PRESET_NOBEL", "PRESET_SIMPLANT" };

			int c = 0;
			for(int launch_key : launch_keys)
			{
				// The loop counter is copied so the action keeps this entry's index after c moves
				// on.
				final int count = c;
				AbstractAction action2 = new AbstractAction() { public void actionPerformed(ActionEvent e){ onLaunchApp(launch_target_names[count]); }};
				AbstractButton buttonLaunchPreset = XRayModule.createButton(action2, ResApp.loadIcon(launch_icons[(c * 3) + 0]), ResApp.loadIcon(launch_icons[(c * 3) + 1]), ResApp.loadIcon(launch_icons[(c * 3) + 2]), ResImg.TIP_LAUNCH_APP, false, false, launch_button_texts[c]);

				// The button is listed only when its key holds 1, but its field is assigned in
				// every case.
				if(CLocalSettings.getIntVal(launch_key, 0) == 1)
				{
					m_Buttons.add(buttonLaunchPreset);
					m_OutputButtons.add(buttonLaunchPreset);
				}

				switch(c)
				{
				case 0: m_ButtonLaunchCodiagnostix = buttonLaunchPreset; break;
				case 1: m_ButtonLaunchDolphin = buttonLaunchPreset; break;
				case 2: m_ButtonLaunchNliten = buttonLaunchPreset; break;
				case 3: m_ButtonLaunchNobel = buttonLaunchPreset; break;
				case 4: m_ButtonLaunchSimplant = buttonLaunchPreset; break;
				}

				c++;
			}

			// A final null entry in m_Buttons.
			m_Buttons.add(null);

	}

	/**
	 * Called by the measurement change listeners around their own setSelected calls; adding and
	 * removing must stay paired, or a listener is added twice.
	 */
	public void removeMeasurementChangeListeners()
	{
		m_ButtonMeasureLength.removeChangeListener(m_ButtonMeasureLengthCL);
		m_ButtonMeasureLengthPopup.removeChangeListener(m_ButtonMeasureLengthPopupCL);
		m_ButtonMeasureAngle.removeChangeListener(m_ButtonMeasureAngleCL);
		m_ButtonMeasureLengthPoly.removeChangeListener(m_ButtonMeasureLengthPolyCL);
	}

	public void addMeasurementChangeListeners()
	{
		m_ButtonMeasureLength.addChangeListener(m_ButtonMeasureLengthCL);
		m_ButtonMeasureLengthPopup.addChangeListener(m_ButtonMeasureLengthPopupCL);
		m_ButtonMeasureAngle.addChangeListener(m_ButtonMeasureAngleCL);
		m_ButtonMeasureLengthPoly.addChangeListener(m_ButtonMeasureLengthPolyCL);
	}

	/**
	 * Rebuilds the tool popup with the popup length, polyline, angle and levels buttons plus the
	 * view buttons, and moves it up when it would pass the bottom of the usable screen.
	 */
	public void showPopup(Point point) {
		if (m_ToolPopUp != null && m_ToolPopUp.isShowing()) {
            m_ToolPopUp.dispose();
        }
        
        LinkedList<AbstractButton> measure = new LinkedList<AbstractButton>();
        measure.add(m_ButtonMeasureLengthPopup);
        measure.add(m_ButtonMeasureLengthPoly);
        measure.add(m_ButtonMeasureAngle);
        measure.add(m_ButtonHistogram);
        
        // The popup is built for the current UI, so its actions act on the selected tab.
        m_ToolPopUp = new ToolPopup(m_App, measure, m_ViewButtons, m_CurrentUI);
        int usableHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;
        // keep the popup inside the usable screen area
        if (point.y + m_ToolPopUp.getPreferredSize().height > usableHeight) {
            // Example: point.y 900, popup 300 high, usable height 1040 moves y up by 160 to 740,
            // so the popup ends exactly at 1040.
            point.y -= point.y + m_ToolPopUp.getPreferredSize().height - usableHeight;
        }
        m_ToolPopUp.setLocation(point);
        m_ToolPopUp.setVisible(true);
    }

	/**
	 * Builds a toggle or plain button from an action, with the tooltip as the action's short
	 * description, the optional icons, a disabled start state and a fixed size equal to the icon's
	 * pixel size; a 32x32 icon gives a 32x32 button.
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
			ImageIcon rolloverIcon, String toolTip, boolean toggleButton)
	{
		action.putValue("ShortDescription", toolTip);
		AbstractButton button;
		if (toggleButton)
		{
			button = new JToggleButton(action);
		}
		else
		{
			button = new JButton(action);
		}
		if (icon != null)
		{
			button.setIcon(icon);
		}
		// The selected icon also serves as the pressed icon.
		if (selectedIcon != null)
		{
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
		{
			button.setRolloverIcon(rolloverIcon);
		}
		button.setAlignmentX(0.0F);
		// Buttons start disabled; setPatient or the enable helpers turn them on.
		button.setEnabled(false);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		// the button is sized to its icon
		if (icon != null)
		{
			// Without an icon the button keeps its default size.
			Image image = icon.getImage();
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			button.setMinimumSize(new Dimension(w, h));
			button.setPreferredSize(new Dimension(w, h));
			button.setMaximumSize(new Dimension(w, h));
		}
		button.setOpaque(false);
		return button;
	}

	/**
	 * Gathers the button fields into three arrays for the enable helpers. It must run after
	 * createButtons and createComboPanel, since the arrays take the fields as they are then.
	 * Buttons left off the toolbar by licensing are still in the arrays.
	 */
	protected void fillButtonArrays()
	{
		AbstractButton[] imagingButtons = {m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp,
				m_ButtonSendiPhone, m_ButtonSendProModel, m_ButtonExportToMaterialise, m_ButtonLaunchCodiagnostix,
				m_ButtonLaunchDolphin, m_ButtonLaunchNliten, m_ButtonLaunchNobel, m_ButtonLaunchSimplant,
				m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint, m_ButtonProperties, m_ButtonDeleteImage,
				m_ButtonSelect3DView, m_ButtonSave3DView, m_ButtonDelete3DView, m_ButtonReset3DView, m_ButtonShowOLns,
				m_ButtonHistogram, m_ButtonMeasureLength, m_ButtonMeasureAngle, m_ButtonZoom, m_ButtonRadiology,
				m_ButtonCloud};
		// Imaging buttons act on a loaded volume; the tab listener and setCImage switch them as a
		// group.
		m_ImagingButtons = imagingButtons;
		// Explorer buttons are turned off on the view tabs and the surface scan tab.
		AbstractButton[] explorerButtons = {m_ButtonCaptureCBCT, m_ButtonEliminateArtifacts, m_ButtonStitch,
				m_ButtonViewImage};
		m_ExplorerButtons = explorerButtons;
		// Several of these also appear in the imaging array, so the order of the enable calls
		// decides their final state.
		AbstractButton[] profaceButtons = {m_ButtonCaptureCBCT, m_ButtonViewImage, m_ButtonProperties,
				m_ButtonDeleteImage, m_ButtonSendiPhone, m_ButtonExport};
		m_ProFaceButtons = profaceButtons;
	}

	/**
	 * Switches the displayed image. The previous image, when it has status 1 and is not type 8,
	 * gets its view stored and is written back if dirty. The controller is cleared; a new image
	 * can be put at the head of the list; then it goes to the surface scan UI (any type but 5) or
	 * to the cube (type 5 or null), both orientations are reset, and a tab is chosen. null unloads
	 * and shows tab 0.
	 */
	public void setCImage(CImage cimg, boolean addToList)
	{
		// Returns before createUI has built the explorer UI, so early calls change nothing.
		if (m_VoxelCubeUI == null)
		{
			return;
		}
		CImage preImg = m_VoxelCube.getCImage();
		if(preImg!=null && preImg.getImageInfo().getStatus()==1 && preImg.getImageType()!=8)
		{
			// With global setting 175 equal to 1, an image for which isPmImage is true and that
			// lacks attribute 102 gets attribute 102 with value 1 and the current user, or 0, as
			// updater.
			if((RxSettings.getGN(175, 0)==1) && preImg.isPmImage())
			{
				ImageAttrib iattr = preImg.getAttrib(102);
				if(iattr==null)
				{
					iattr = new ImageAttrib();
					iattr.setImageID(preImg.getImageID());
					iattr.setAttribType(102);
					iattr.setIntValue(1);
					if(m_CUser!=null)
					{
						iattr.setUpdatedBy(m_CUser.getPersonID());
					}
					else
					{
						iattr.setUpdatedBy(0);
					}
					preImg.replaceAttribute(iattr);
				}
			}
			System.out.println("Img3DModule:setCImage()");
			m_ImageController.storeCurrentView();
			
			// Only a dirty image is written back through the controller.
			if(preImg.isDirty()) 
			{
				System.out.println("Img3DModule:setCImage:updating image");
				m_ImageController.updateImage(this,preImg);
			} 
			else
			{
				System.out.println("Img3DModule:setCImage:no image update needed");
			}
		}
		
		// The controller is cleared when an image was loaded, or on the first call; a type-5 image
		// ends the first-call state.
		if(preImg!=null || this.first)
		{
			if(cimg!=null && cimg.getImageInfo()!=null && cimg.getImageInfo().getImageType()==5)
			{
				this.first = false;
			}
			this.m_ImageController.clearImage();
		}
		
		System.runFinalization();
		System.gc();
		
		// Adding prepends a copy of the image info to m_CTImages and rebuilds the combo with
		// resetCurrentImage true, so setImageList disables the imaging buttons and calls this
		// method with null before the new image is set below.
		if (cimg != null && addToList)
		{
			ImageInfo iim = new ImageInfo(cimg.getImageInfo());
			if (this.m_CTImages == null)
			{
				this.m_CTImages = new LinkedList<>();
			}
			this.m_CTImages.addFirst(iim);
			boolean selectFirst = true, resetCurrentImage = true;
			this.setImageList(this.m_CTImages, selectFirst, resetCurrentImage);
		}
		
		// A null info or any type other than 5 goes to the surface scan UI; when surface scans are
		// disabled such an image is handed to neither UI.
		if (cimg != null && (cimg.getImageInfo() == null || cimg.getImageInfo().getImageType() != 5))
		{
			if (m_SurfaceScanEnabled)
			{
				// The surface scan UI is built on demand the first time a scan arrives.
				if (!m_SurfaceScanInitDone || m_SurfaceScanUI == null)
				{
					initSurfaceScanPanel(m_SurfaceScanIndex);
				}
				m_SurfaceScanUI.setCImage(cimg);
			}
		}
		else
		{
			if (m_SurfaceScanUI != null)
			{
				// Loading a volume, or null, removes all scans from the surface scan UI.
				m_SurfaceScanUI.clearAllSurfaceScans();
			}
			m_VoxelCube.setCImage(cimg);
		}
		
		// Both orientations return to their default view for the new image.
		m_ExplorerOrientation.resetView();
		m_PanoramicOrientation.resetView();
		
		// Listeners are told about the new image, or about none.
		m_ImageController.openImage();
		
		// Imaging buttons follow the volume; a surface scan leaves them as they are.
		if (cimg == null || cimg.getImageType() == 5) 
		{
			enableImagingButtons(cimg != null);
		}

		// Tab choice: type 5 goes to the explorer; another type goes to the surface scan tab with
		// ProFace buttons on when scans are enabled, else to tab 0; null also gives tab 0.
		int tabindex = 0;
		if (cimg != null)
		{
			m_CurrentUI = m_VoxelCubeUI;
			if (cimg.getImageType() == 5)
			{
				tabindex = 1;
			}
			else if (m_SurfaceScanEnabled)
			{
				enableProFaceButtons(true);
				tabindex = m_SurfaceScanIndex;
			}
			else
			{
				m_TabbedPane.setSelectedIndex(0);
				tabindex = 0;
			}
			
			boolean isIDS = true;
			if(isIDS && m_CurrentUI!= null)
			{
				System.out.println("Img3DModule:setCImage:rescheduling showOverlays");
				// With a renderer, a helper thread polls m_InSetImageToRenderer every 100 ms, up
				// to 1000 times (about 100 s), then on the event dispatch thread shows the current
				// UI's overlays, updates the renderer and regenerates the explorer's slice
				// controller.
				if (this.m_RendererPanel != null)
				{
					// wait for the renderer to take the image, then show the overlays on the EDT
					Thread overlayShower = new Thread(new Runnable(){

						public void run()
						{
							int c=0;
							// The loop also ends once the renderer reports it has finished taking
							// the image.
							do {
								System.out.println("Img3DModule:setCImage:waiting for setImageToRenderer to finish:"+m_RendererPanel.m_InSetImageToRenderer);
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
								}
							} while(m_RendererPanel.m_InSetImageToRenderer && ++c<1000);
							SwingUtilities.invokeLater(new Runnable(){
								public void run()
								{
									// m_CurrentUI is read when this runs, so a tab change in the
									// meantime gets the overlays instead.
									m_CurrentUI.showOverlays(true);
									m_RendererPanel.update();
									//reapply slicer actions to the image cube
									m_VoxelCubeUI.getController().getSliceController().regenerate();
									System.out.println("Img3DModule:setCImage:showOverlays called");
								}
							});
						}
						
					});
					overlayShower.start();
				}
			}
		}
		else
		{
			tabindex = 0;
		}
		// Failures while selecting the tab are printed and ignored.
		try
		{
			m_TabbedPane.setSelectedIndex(tabindex);
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		
		cimg = null;
		System.gc();
		
		// An image added to the list also gets an immediate renderer update, before the helper
		// thread's update.
		if (addToList && this.m_RendererPanel != null)
		{
			System.out.println("Img3DModule:setCImage:RendererPanel.update()");
			this.m_RendererPanel.update();
		}
	}

	/**
	 * Adds one combo label for an image: its date and time with seconds, then " - " and attribute
	 * 2's text when that exists. A duplicate label gets "(2)" appended per match; e.g. with "A"
	 * and "A(2)" present, a new "A" becomes "A(2)", then "A(2)(2)".
	 */
	private void addImageToCombo(ImageInfo iminfo)
	{
		String lab = null;
		try
		{
			ImageAttrib at = new ImageAttrib();
			at.setImageID(iminfo.getImageID());
			at.setAttribType(2);
			// Attribute 2 is read from the database per image, so filling the combo costs one
			// query per entry; failures are logged and the label goes without the text.
			LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(at);
			if(attribs!= null && !attribs.isEmpty())
			{
				lab = attribs.getFirst().getStringValue();
			}
		}
		catch(Throwable e)
		{
			RxLogWriter.writeLogMsg("Failed to get 3D image attribute (comment)",e);
		}
		String lab2 = RxTimeTools.formatDate(iminfo.getImageDate()) + " "
				+ RxTimeTools.formatTimeWithSecs(iminfo.getImageTime());
		if(lab!=null)
		{
			lab2 = lab2  + " - "+lab;
		}
		int j = this.m_ComboImageList.getItemCount();
		for (int i = 0; i < j; i++)
		{
			String s = (String)this.m_ComboImageList.getItemAt(i);
			// The comparison runs against every existing label, and the label it grows is compared
			// to the rest of the list as well.
			if (s.equals(lab2))
			{
				lab2 = lab2 + "(2)";
			}
		}
		this.m_ComboImageList.addItem(lab2);
	}

	
	/**
	 * Replaces m_CTImages with the given list itself and refills the combo in list order, keeping
	 * indices aligned. With resetCurrentImage it disables the imaging buttons before and unloads
	 * the image after. A null or empty list leaves the combo empty. The volume tab is refreshed at
	 * the end.
	 */
	public void setImageList(LinkedList<ImageInfo> imgList, boolean selectFirst, boolean resetCurrentImage)
	{
		this.m_CTImages = imgList;
		this.m_ComboImageList.removeAllItems();
		if(resetCurrentImage)
		{
			enableImagingButtons(false);
		}
		
		// The radiology controller receives the same list, including null.
		if(this.m_RadiologyCtrl!=null)
		{
			this.m_RadiologyCtrl.set3DImageList(imgList);
		}
		
		if (imgList != null && !imgList.isEmpty())
		{
			for (ImageInfo iminfo : imgList)
			{
				this.addImageToCombo(iminfo);
			}
			
			// Selecting index 0 only changes the combo; nothing is loaded until onViewImage.
			if (selectFirst)
			{
				this.m_ComboImageList.setSelectedIndex(0);
			} 
		}
		if(resetCurrentImage) 
		{
			setCImage(null, false);
		}
		repaint();
		this.m_VolumePreview.setVolumeImagesToVolumesTab();
	}

    /**
     * Finds the position of rimageid in m_CTImages, selects that combo entry, loads it through
     * onViewImage and brings this module to the front. Example: IDs 40, 12, 7 and rimageid 12
     * select index 1. An unknown ID prints a message and returns.
     */
    public void setSelectedWithImage(int rimageid) {
        int nIndexFound = -1;
        int nIndex = -1;
        for (ImageInfo image : m_CTImages) {
            nIndex++;
            if (image.getImageID() == rimageid) {
                nIndexFound = nIndex;
                break;
            }
        }
        if (nIndexFound == -1) {
            System.out.println("(setSelectedWithImage) 3D image having the given ID NOT found!\r\n");
            return;
        }
        try
        {
            // The combo shares the list's order, so the list position is used directly as the
            // combo index.
            m_ComboImageList.setSelectedIndex(nIndexFound);
            
        } catch (Throwable x)
        {
            System.out.println("(setSelectedWithImage) The given 3D Combo box index out of range!\r\n");
            return;
        }

        onViewImage();

        boolean force = true;
        // force makes the application switch to this module.
        m_App.selectModule(this, force);
    }

    
    /**
     * Looks in the volume table for a non-archived image with this ID and returns its preview from
     * the database. If that throws, it reads the table's preview file instead, waiting one second
     * once when the file handle is not yet set. Returns null when the file is still missing or
     * when no image matches.
     */
    public CImage getPreviewImage(int rimageid)
    {
        CImage cim = null;
        int imageIndex = -1;
        ImageInfo iInfo = null;
        int nIndex = -1;
        for ( CImage im : m_VolumePreview.m_VolumeTableModel.m_CImages)
        {
            nIndex++;
            if (im != null && !im.isArchived())
            {
                int nI = im.getImageID();
                if(nI == rimageid)
                {
                    imageIndex = nIndex;
                    try
                    {
                        // -1 is passed through to the preview request as given.
                        cim = m_ImagingProxy.getPreviewCImage(m_VolumePreview.m_VolumeTableModel.m_CImages[imageIndex], -1);
                        return cim;
                    } catch(Exception ex) 
                    {
                        // fall back to the preview file
                        System.out.println("(getPreviewImage:3D) Can not get preview image from DB\r\n");
                        File pf = m_VolumePreview.m_VolumeTableModel.m_Files[imageIndex];
                        if(pf==null)
                        {
                            System.out.println("Img3DModule: getPreviewImage() - could not get file handle. Read  from database.");
                            try {
                                Thread.sleep(1000);
                             } catch (Exception ex2) { }
                             pf = m_VolumePreview.m_VolumeTableModel.m_Files[imageIndex];
                             if(pf==null)
                             {
                                return null;
                             }
                        }
                        RawImage ri = m_VolumePreview.readDicomPreview(pf, im, -1);
                        cim= new CImage(im);
                        // A failed file read still returns the image, just without pixel data.
                        if(ri!=null)
                        {
                            cim.setRawImage(ri);
                        }
                        return cim;
                    }
                }
            }
        }
        return cim;
    }

	/**
	 * Does nothing before fillButtonArrays has run.
	 */
	protected void enableImagingButtons(boolean enable)
	{
		if (m_ImagingButtons != null)
		{
			for (int n = 0; n < m_ImagingButtons.length; n++)
			{
				m_ImagingButtons[n].setEnabled(enable);
			}
		}
	}

	
	private void enableExplorerButtons(boolean enable)
	{
		if (m_ExplorerButtons != null)
		{
			for (int n = 0; n < m_ExplorerButtons.length; n++)
			{
				m_ExplorerButtons[n].setEnabled(enable);
			}
		}
	}

	
	private void enableProFaceButtons(boolean enable)
	{
		if (m_ProFaceButtons != null)
		{
			for (int n = 0; n < m_ProFaceButtons.length; n++)
			{
				m_ProFaceButtons[n].setEnabled(enable);
			}
		}
	}

	/**
	 * unselectAnnotationButtons
	 * Turns the length and angle measure buttons off.
	 */
	public void unselectAnnotationButtons()
	{
		// Only the two main measure buttons are cleared; their change listeners clear the popup
		// and polyline buttons.
		this.m_ButtonMeasureLength.setSelected(false);
		this.m_ButtonMeasureAngle.setSelected(false);
	}

	public AbstractButton getShowHideButton() {
        return this.m_ButtonShowOLns;
    }

	/**
	 * Shows the stitch dialog. When setVisible returns and the dialog has set up its static stitch
	 * thread, a helper thread starts that thread and waits for it under a progress monitor; a
	 * negative return code reopens the dialog on the event dispatch thread, otherwise the saved
	 * stitched image is loaded and the dialog dropped. Without a stitch thread the dialog is
	 * dropped.
	 */
	protected void onStitch(LinkedList<Integer> imagesToOpen, boolean vertical)
	{
		if (this.m_StitchDialog == null) 
		{
			// Constructor arguments are used only when the dialog is created, so a reused dialog
			// keeps the list and mode it was built with.
			this.m_StitchDialog = new StitchDialog(this, this.m_App.getMainFrame(), 
					this.m_CTImages, m_ComboImageList, this.m_CPatient,
					this.m_CUser, this.m_WorklistEntry, this.m_ClientWorkstation.getDeviceID(), imagesToOpen, vertical);
		}
		
		LoginDialog.centerOnComponent(this, m_StitchDialog);
		this.m_StitchDialog.setVisible(true);
		if (StitchDialog.m_StitchThread != null)
		{
			// run the stitching with a progress monitor, reopen the dialog if it failed
			Thread stitchwait = new Thread(new Runnable(){
				public void run()
				{
					m_ProgressMonitor = new ProgressMonitor(Img3DModule.this, ResImg3D.MSG_STITCHING_IMAGE + "                        ", ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
					m_ProgressMonitor.setMillisToDecideToPopup(0);
                    m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);
					
					// The helper thread starts the stitch thread itself, then blocks on join until
					// it ends.
					StitchDialog.m_StitchThread.start();
					try
					{
						StitchDialog.m_StitchThread.join();
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace(System.out);
					}
					m_ProgressMonitor.close();
					
					// Negative codes reopen the same dialog so the user can try again.
					if(StitchDialog.m_StitchReturnCode < 0)
					{
						SwingUtilities.invokeLater(new Runnable(){public void run()
						{
							onStitch(null, vertical);
						}});
					}else
					{
						// A successful stitch is added to the list and shown.
						if (m_StitchDialog.getSavedImage() != null)
						{
							setCImage(m_StitchDialog.getSavedImage(), true);
						}
						m_StitchDialog = null;
					}
				}
			});
			stitchwait.start();
		}
		else
		{
			this.m_StitchDialog = null;
		}
	}

	/**
	 * Inactivates the image after an authorization check and a confirmation: shapes and cached
	 * image data are cleared, the status becomes 5 with the current user and a zero update date
	 * and time, and the proxy gets the old and the new info. Past the prompts the image is always
	 * unloaded, then the list is reloaded without unloading again.
	 */
	public void deleteImage(CImage cimage){

		// A missing services object or a refusal returns silently.
		if( m_ImagingServices == null || m_ImagingServices.authorizedForDelete(this) != true )
			return;

		int ret = JOptionPane.showConfirmDialog(
				this,
				ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
		if( ret != JOptionPane.YES_OPTION )
			return;
		try {
			//--- delete visual objects
			cimage.resetShapes();
			
			//--- Free client preview image
			cimage.resetImageData();

			//--- update image info (status 5 = inactive)
			ImageInfo imageInfo = cimage.getImageInfo();
			// The copy keeps the values from before the change, for the proxy call below.
			ImageInfo oldImageInfo = new ImageInfo( imageInfo );
			imageInfo.setStatus( 5 );
			imageInfo.setUpdatedBy( m_CUser.getPersonID() );
			imageInfo.setUpdatedDate( 0 );
			imageInfo.setUpdatedTime( 0 );
			imageInfo = m_ImagingProxy.updateImageInfo( oldImageInfo, imageInfo );
			
			//--- Update CImage
			cimage.setImageInfo( imageInfo );
		}
		catch (Throwable e){
			// On failure the image ID and the error are logged and shown; the finally block still
			// unloads the image.
			String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID();
			RxLogWriter.writeLogMsg( msg, e );

			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog( this, msg, RxText.L_INACTIVATE, JOptionPane.ERROR_MESSAGE );
		}
		finally{
			setCImage( null, false );
		}
		updateImageList( false );
	} 

	//-------------------------------------------------------------------------------------------------
	/** 
	 * delete the current image 
	 */
	private void onDelete()
	//-------------------------------------------------------------------------------------------------
	{ 
		// Refuses while the explorer UI is busy. On the surface scan tab with a scan loaded, the
		// scan is inactivated instead of the volume.
		if( m_VoxelCubeUI.isBusy() ){
			JOptionPane.showMessageDialog( this, ResImg3D.MSG_ROMEXIS_BUSY );
			return;
		}

		//--- Get current image
		CImage cimage = m_VoxelCube.getCImage();
		if ( (m_SurfaceScanUI != null) && (m_SurfaceScanUI.getCurrentScan() != null) && (m_TabbedPane != null) && (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)) {
			cimage = m_SurfaceScanUI.getCurrentScan();
		}
		deleteImage( cimage );
	} 

	//-------------------------------------------------------------------------------------------------
	public void showProperties(CImage cimage) {

		// Volumes get the 3D properties dialog, made modal only while the volume list tab is
		// selected; type 8 images get the surface scan dialog, always modal. A return value of 0
		// tells the controller the image changed. null and other types do nothing.
		if(cimage == null){
			return;
		}
		
		if (cimage.is3dVolume() ){
			// A second request while the dialog is showing is ignored.
			if( m_PropertiesDlg != null && m_PropertiesDlg.isShowing() == true ){
				return;
			}
			m_PropertiesDlg = new Img3DPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			if (m_TabbedPane.getSelectedIndex() == 0) {
				m_PropertiesDlg.setModal(true);
			}
			m_PropertiesDlg.setVisible( true );
			if( m_PropertiesDlg.getReturnValue() == 0 ){
				//--- notify listeners
				m_ImageController.updateImage( this, cimage );
			}
		} else if (cimage.getImageType() == 8) {
			if ((m_SurfaceScanPropertiesDlg != null) && (m_SurfaceScanPropertiesDlg.isShowing()) ) {
				return;
			}
			m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			m_SurfaceScanPropertiesDlg.setModal(true);
			m_SurfaceScanPropertiesDlg.setVisible( true );
			if( m_SurfaceScanPropertiesDlg.getReturnValue() == 0 ){
				//--- notify listeners
				m_ImageController.updateImage( this, cimage );
			}
		}
	}

	//-------------------------------------------------------------------------------------------------
	private void onShowProperties()
	{
		// Picks the image for the properties dialog: the loaded volume, or on the surface scan tab
		// the selected shape's image, taken from the scan UI when the IDs match or fetched without
		// pixels and thumbnail otherwise. If nothing is found, the selected row of the volume
		// table is used.
		CImage cimage = m_VoxelCube.getCImage();
		if ((m_SurfaceScanUI != null) && (m_SurfaceScanUI.getCurrentScan() != null) && (m_TabbedPane != null) && (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)) {
			// On the surface scan tab a shape must be selected; otherwise the user is asked to
			// select one.
			if (m_SurfaceScanUI != null &&  m_SurfaceScanUI.isShapeSelected() != true ) {
				JOptionPane.showMessageDialog( m_App.getMainFrame(), "Please, select an image.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE );
				return;
			}
			int imageID =  m_SurfaceScanUI.getCImageIDForSelected();
			if (m_SurfaceScanUI.getCurrentScan().getImageID() == imageID) {
				cimage = m_SurfaceScanUI.getCurrentScan();	
			} else {
				ImageInfo ii = new ImageInfo();
				ii.setImageID(imageID);
				try {
					boolean getPixels = false;
					boolean getThumbnail = false;
					cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
				}
			}
		}
		if (cimage == null) {
			// A selected row index reads the table model's image array directly.
			if( m_VolumePreview.m_VolumeTable.getSelectedRow() >=0 )
				cimage = m_VolumePreview.m_VolumeTableModel.m_CImages[ m_VolumePreview.m_VolumeTable.getSelectedRow() ];

			if (cimage == null) {
				return;
			}
		}
		showProperties(cimage);
	}

	//-------------------------------------------------------------------------------------------------
	private void onLaunchApp( String target_name )
	//-------------------------------------------------------------------------------------------------
	{
		// Exports the loaded volume as DICOM to a temporary location and starts the configured
		// external program on it. A named preset is searched among all launch targets; otherwise
		// the cached target or the default for module 5, then 6, is used. Nothing happens without
		// a volume.
		CImage cimage = m_VoxelCube.getCImage();
		if( cimage == null ){
			return;
		}

		//--- Check if a custom launch target was specified
		if( target_name != null ){
			LaunchTarget t;
			// If no target has that name, m_LaunchTarget keeps its previous value.
			LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets( m_App.getBaseProxy(), 0 );
			Iterator iterator = targets.iterator();
			while( iterator.hasNext() ){
				t = (LaunchTarget)iterator.next();
				if( target_name.equals( t.getName() ) ){
					m_LaunchTarget = t;
					break;
				}
			}
		}
		else{
			//--- Get the default launch target
			if( m_LaunchTarget == null ){
				m_LaunchTarget = DbTools.getDefaultLaunchTarget( m_App.getBaseProxy(), 5, null, m_CLocalSettings, 8 );
			}
			//--- Fall back to the other default launch target
			if( m_LaunchTarget == null ){
				m_LaunchTarget = DbTools.getDefaultLaunchTarget( m_App.getBaseProxy(), 6, null, m_CLocalSettings, 8 );
			}
		}

		// With no target found, the user is told that no application is configured.
		if( m_LaunchTarget == null ){
			JOptionPane.showMessageDialog( this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE );
			return;
		}		

		//--- Get desired binning
		int binning = CLocalSettings.getIntVal( 10, 1 );
		// Setting 10 (default 1) is kept within 1..3; 0 becomes 1 and 5 becomes 3.
		if( binning < 1 ){
			binning = 1;
		}
		else if( binning > 3 ){
			binning = 3;
		}
		// Reset before the export, so the cursor shown on screen does not stay in the wait state.
		m_ImageController.resetCursor();

		this.setCursor( WAIT_CURSOR );
		try{
			//--- Create matrix for voxel export
			cimage = m_VoxelCube.getScaledInstance( binning, 2, m_ExplorerOrientation );

			//--- free memory
			Runtime.getRuntime().runFinalization();
			// Memory is reclaimed after building the scaled copy, which can be large.
			Runtime.getRuntime().gc();
			this.setCursor(null);

			//--- No scaled image
			if( cimage == null ){
				return;
			}
		} catch( Throwable e ){
			this.setCursor(null);
			String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
			RxLogWriter.writeLogMsg( msg, e );
			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog( this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
			return;
		}


		//--- check if we have to crop to 12 bit
		if( cimage.getRawImage() != null )
		{
			// If any voxel exceeds 4095, cropRawImageMSBTo12bit is applied; a failure is reported
			// and the launch goes on. Otherwise only the maximum is set to 4095.
			int[] min_max = ImageStatistics.getMinMax16A( cimage.getRawImage().getData16() );
			if( min_max[1] > 4095 )
			{
				if(!CImage.cropRawImageMSBTo12bit(cimage))
				{
					String msg = ResImg3D.MSG_LAUNCH_CROP_TO_12_BIT_FAILED;
					JOptionPane.showMessageDialog( this, msg, ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
				}
			}
			else
				cimage.getRawImage().setMaxValue(4095);
		}

		//--- export image
		boolean enhancedCT = m_LaunchTarget.getModuleID() == 5;
		// The three flags below are passed unchanged to DcmImage.saveImage.
		boolean useProcessedImage = true;
		boolean sendAnnotations = false;
		boolean sendLUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		boolean success = true;
		String fileName;
		// A module-5 target gets one file, <temp>123.dcm for image 123; any other target gets a
		// folder <temp>123 and the base name <temp>123/123_ for its files.
		if( enhancedCT == false ){

			//--- Create temporary directory
			File newdir = new File( FileTools.getTempDir() + Integer.toString(cimage.getImageID() ) );  //$NON-NLS-1$ //$NON-NLS-2$
			// The folder is created only when missing, and files left from an earlier launch stay
			// in it.
			if (!newdir.exists())
				newdir.mkdir();
			
			//--- Save image in directory
			fileName = FileTools.getTempDir() + Integer.toString(cimage.getImageID() )	//$NON-NLS-1$ //$NON-NLS-2$
					   + FileTools.getFileSeparator() + Integer.toString( cimage.getImageID() ) + "_";	// Add image id postfix to the .dcm file name	//$NON-NLS-1$	
		}
		else{
			fileName = FileTools.getTempDir() + Integer.toString( cimage.getImageID() ) + ".dcm";	 //$NON-NLS-1$
		}
		CStudy cstudy = null;

		m_ImageController.resetCursor();

		try{
			// The DICOM source AE title comes from this workstation's settings.
			String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );
			DcmImage.saveImage( clientAeTitle, m_CPatient, new CDecodedImage( cimage ), true, enhancedCT, cstudy, fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities );
		}
		catch( Throwable e ){
			String msg = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + fileName + "\n";
			RxLogWriter.writeLogMsg( msg, e );
			msg += e.getMessage();
			success = false;
			JOptionPane.showMessageDialog( this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
		}
		finally{
			this.setCursor(null);
		}
		//--- see whether we have to continue or not
		if( success == false ){
			return;
		}


		//--- Create launch command line
		if( enhancedCT == false ){
			// For the folder case the command receives the folder path, not the file prefix.
			fileName = FileTools.getTempDir() + Integer.toString( cimage.getImageID() ) + FileTools.getFileSeparator(); 
		}
		
		// The target's command line template gets the file or folder name filled in.
		String cmdLine = CommandLine.formatCommandLine( m_LaunchTarget.getCommandLine(), null, fileName );

		//--- Launch the target
		Runtime r = Runtime.getRuntime();
		try{

			// The program path is put in front before splitting, so a path containing spaces is
			// split as well.
			cmdLine = m_LaunchTarget.getPath() + " " + cmdLine;
			// the patient's values go in after the split, so a name with a space stays one argument
			String[] cmd = cmdLine.trim().split("\\s+");
			for( int i = 0; i < cmd.length; i++ )
				cmd[i] = CommandLine.fillPatient( cmd[i], m_CPatient );
			RxLogWriter.writeLogMsg( "Launching: " + String.join(" ", cmd) );

			// exec with an argument array starts the program directly, with no shell between.
			r.exec( cmd );
		}
		catch( Throwable e )
		{
			// Failure shows the target's name, path and the joined command line.
			String msg =  ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + m_LaunchTarget.getName() + "\n"
						+ m_LaunchTarget.getPath() + "\n"
						+ "Command Line: " + cmdLine + "\n";
			RxLogWriter.writeLogMsg( msg, e );
			msg += e.getMessage();
			JOptionPane.showMessageDialog( this, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE );
		}
	}

	
	/**
	 * Prepares an image and a thumbnail for the send dialog. On the surface scan tab the selected
	 * scan is fetched with its thumbnail, then fetched again with data when the scan data is
	 * missing; otherwise the loaded volume is used, with a thumbnail decoded from a thumbnail-only
	 * fetch. No dialog opens when no image could be built.
	 */
	private void onSendToiPhone() {

		CDecodedImage cdimage =null;
		BufferedImage thumb = null;

		if (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex) {
			//surface scan image send
			if (m_SurfaceScanUI != null) {
			
				int imageid = m_SurfaceScanUI.getCImageIDForSelected();
				
					// IDs below 1 mean no shape is selected.
					if (imageid < 1) {
						JOptionPane.showMessageDialog( m_App.getMainFrame(), "Please, select an image.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE );
						return;
					}

					ImageInfo ii = new ImageInfo();
					ii.setImageID(imageid);
					CImage ci = null;
					try {
						ci = m_App.getImagingProxy().getCImage(ii, false, true);
						
						//get thumbnail first
						thumb = ImageIO.read(new ByteArrayInputStream(ci.getArrImage()));
						
						if (ci.getSurfaceScanImage() == null) {
							ci = m_App.getImagingProxy().getCImage(ii, true, false);
						}
						
						cdimage = new CDecodedImage(ci);
						
					} catch (Exception ex) {
							ex.printStackTrace(System.out);
					}
				
			}
		}	
		else {
			//normal 3d image send
			
			CImage ci = m_VoxelCube.getCImage();
			ImageInfo ii = new ImageInfo();
			ii.setImageID(ci.getImageID());
			
			CImage ci2 = null;
			try {
				// The volume's thumbnail comes from a separate fetch; if that throws, the dialog
				// still opens with a null thumbnail.
				ci2 = m_App.getImagingProxy().getCImage(ii, false, true);
						
				thumb = new CDecodedImage(ci2).getDisplayImage(false);
				
			} catch (Exception ex) {
					ex.printStackTrace(System.out);
			}
		
			// The decoded image wraps the loaded volume itself.
			cdimage = new CDecodedImage(ci);

		}
		
		if (cdimage == null) {
			return;
		}
		
		SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_App.getMainFrame(), cdimage, thumb, m_CLocalSettings, m_CPatient);
		dlg.setVisible(true);
	}

	
	/**
	 * Sends the loaded volume to DICOM storage. With phone false, the storage AE chosen through
	 * the imaging services is required; with phone true, a missing AE is replaced by one built
	 * from settings 400, 401 and 402 (host, port, AE title, each with a default).
	 */
	private void onDicomStorage(boolean phone){
		
		//--- Get the storage AE
		CDicomAe stoargeAE = m_ImagingServices.getStorageAE( phone ? null : this );
		
		//fool proof
		if(stoargeAE == null && phone == false)
			return;
		
		if (stoargeAE == null) {
			//No storage device defined -> use 'my' phone 
			DicomAe da = new DicomAe();
			String hostname = m_CLocalSettings.getStringVal(400, "myphone.addr");
			String aetitle = m_CLocalSettings.getStringVal(402, "iPhone");
			int port = m_CLocalSettings.getIntVal(401, 4096);
			
			da.setAeTitle(aetitle);
			da.setHostName(hostname);
			da.setPortNumber(port);
			LinkedList<DicomAeAttrib> attrs = new LinkedList<DicomAeAttrib>();
			
			stoargeAE = new CDicomAe(da, attrs);
		}
		
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );

		CImage cimage = m_VoxelCube.getCImage();
		if(cimage == null)
			return;
		
		// Window center is the controller level minus 1000 and width the controller window; e.g.
		// level 1400 gives center 400.
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt ("-1000");
		cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();


		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
		cdimages.add(cdimage);

		CStudy cstudy = null;
		// The storage dialog gets a one-element list and no study.
		DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg( m_App, m_VoxelCubeUI, m_ImagingProxy, m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy, phone );
		dicomStorageDlg.setVisible( true ); 
	}

	

	public IImagingServices getImagingServices()
	{
		return m_ImagingServices;  
	}

	
	/**
	 * Print, DICOM print and save 2D all call the current UI's onSave2D and differ only in the
	 * three flags: (true,true,false) here, (true,false,true) for DICOM print and
	 * (false,true,false) for save 2D.
	 */
	protected void onPrint(ActionEvent event) {
		m_CurrentUI.onSave2D(m_ImagingServices, true, true, false);
	}

	
	protected void onDicomPrint() {
		m_CurrentUI.onSave2D(m_ImagingServices, true, false, true);
	}

	
	/**
	 * Passes straight through to the cloud service, which is null without feature 28.
	 */
	public int login(String username, String password)
	{
		return m_CloudServices.authenticate( username, password);
	}

	
	/**
	 * Sends the loaded volume to the cloud. It asks for a login once when needed and stops if
	 * still not authenticated. It stores the view, builds paths under a random case folder in the
	 * temp directory, named from attribute 3 (default "image") and the image format, refuses names
	 * that leave that folder, shows the sender dialog, and writes the files and package on a
	 * worker thread.
	 */
	private void onCloudExport() {
		
		if(!m_CloudServices.authenticated())
		{
			m_cloudLoginDlg = new CloudLoginDlg( m_App, "Cloud Login", true );
			m_cloudLoginDlg.setVisible( true );
		}
			
		if(!m_CloudServices.authenticated())
			return;
		// The current view is stored first so the image's views include it.
		m_ImageController.storeCurrentView();
			
		CImage img = m_VoxelCube.getCImage();
		ImageInfo imgInfo = img.getImageInfo();
		ImageInfo[] imageInfos = new ImageInfo[1];
		
		imageInfos[0] = imgInfo;
		
		LinkedList[] imageAttribs = new LinkedList[1];
		LinkedList<ImageAttrib> attribs = img.getAttributes();
		imageAttribs[0] = attribs;
		
		//get filename from ImageAttrib
    	String fileName = "image";
    	int nAttribLen = attribs.size();
    	for (int j = 0; j < nAttribLen; j++) 
    	{
    		ImageAttrib imgAtt = attribs.get(j);
    		// The first attribute of type 3 supplies the file name.
    		if (imgAtt.getAttribType() == 3)
    		{
    			fileName = imgAtt.getStringValue();
    			break;
    		}
    	}

		String suff = imgInfo.getImageFormat();
		
    	// A random UUID gives each export its own folder.
    	final String caseId = UUID.randomUUID().toString();

		final String outname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + "." + suff;
		final String infoname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + ".txt";
		File folders = new File(System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images");
		// isInFolder compares canonical paths; e.g. fileName "../x" makes the output resolve to
		// the case folder instead of its images folder, so the export is logged and stopped.
		if (!isInFolder(folders, outname) || !isInFolder(folders, infoname)) {
			RxLogWriter.writeLogMsg("Img3DModule:onCloudExport() - Invalid export file name: " + fileName + "." + suff);
			return;
		}
		// Folders are created only after both paths passed the check.
		folders.mkdirs();
		
		// The sender dialog is built once and reused for later exports.
		if(m_cloudSenderDlg == null)
		{
			m_cloudSenderDlg = new CloudSenderDlg(m_App,  getAppFrame(), "Cloud Export", false, m_CloudServices.getUserName(), false);	
		}
		
		m_cloudSenderDlg.setImageData(imageInfos, imageAttribs );
		m_cloudSenderDlg.updateSentCases();
		m_cloudSenderDlg.setVisible(true);
		
		final CDecodedImage cdimage = new CDecodedImage( img );		
		System.out.println("Img3DModule:insertImage:writing image to local file:" + fileName);
		// The worker writes the enhanced DICOM file, reports 30 %, writes the info file, stores
		// the image values next to it and builds the package; errors are only printed.
		Thread imageWriterThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
			
				String clientAeTitle = "ROMEXIS";
								
				boolean sendAnnotations = false;
				boolean sendLUT = false;
				String[]	forcedSOPClasses = null;
				String[] forcedModalities = null;

				try {
					// The file goes to the checked path with fixed AE title, no annotations and no
					// lookup table.
					DcmImage.saveImage( clientAeTitle, m_CPatient, cdimage, false, true, null, outname, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities );
					
					m_cloudSenderDlg.setProgress(30);

					CPerson provider = m_CUser.getCPerson();
					
			        ImgExporter.writeInfoFile(cdimage, "dcm", m_CPatient, provider, infoname, false, false, null );
			        
			        
			        DicomTools.storeCImageValues( cdimage.getCImage(), outname );
			        
			        // The package step gets the written file, the cloud customer ID and the case
			        // ID.
			        createCloudPackage(outname, m_CloudServices.getKonakartId(), caseId);
					
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
		});
		imageWriterThread.start();

	}	

	
	/**
	 * True only when the canonical path starts with the folder's canonical path plus a separator;
	 * e.g. folder /t/c/images accepts /t/c/images/a.dcm but not /t/c/imagesX/a.dcm. A
	 * canonicalization error gives false.
	 */
	private static boolean isInFolder(File folder, String path) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

    /**
	 * Builds the cloud package for the current 3D image: the image file and
	 * an XML file with patient, image info, views and annotations, and hands
	 * them together with the image data to the cloud sender dialog.
	 *  
	 * @param outname path of the image file to send
	 * @param konakartId customer id used as prefix of the patient's external id
	 * @param caseId cloud case id
	 */
	public void createCloudPackage(String outname, String konakartId, 
			String caseId) {

		//initialize progress indicator
		m_cloudSenderDlg.setProgress(10);
		// The container test result is passed on to the sender dialog with the case files.
		int nRes = m_CloudServices.testCloudContainer();
		
		//this is the cloud case ID name
		String timeStamp = 
			Integer.toString(RxTimeTools.getDateInt()) + "_" + 
			Integer.toString(RxTimeTools.getTimeInt());
		// The case name is the case ID, then the date and time integers, joined by underscores.
		String strCaseName = caseId + "_" + timeStamp;

		//----------------------------------------------------------
		//for all file transfer 
		ArrayList<File> filesToAdd = new ArrayList<File>();
		
		//----------------------------------------------------------
		//build xml file 
		//----------------------------------------------------------
		
		//xml file for cloud content 
		String strContXMLFile = 
			System.getProperty("java.io.tmpdir") + strCaseName + ".xml"; 
		FileOutputStream xmlStream = null;
		
		//----------------------------------------------------------
		//images attributes and info 
		//----------------------------------------------------------
		
		//get image infos for 3D images 
		CImage 			img 		= m_VoxelCube.getCImage();
		
		// One-element arrays match the shape the sender dialog expects.
		ImageInfo[] 	imageInfos 	= new ImageInfo[1];
		LinkedList[]	imageAttribs= new LinkedList[1];
		
		ImageInfo		imgInfo			= img.getImageInfo(); 
		LinkedList<ImageAttrib> attribs	= img.getAttributes();
		
		//filter particular attributes 
		LinkedList<ImageAttrib> cloudAttrib = new LinkedList<ImageAttrib>();
		
		// Attributes of types 1 and 101 are left out; every kept one has its attribute ID set to 0
		// before it goes into the list.
		for (ImageAttrib att : attribs) {
			
			int type = att.getAttribType();
			
			if (type != 1 && 
					type != 101) {
				
				att.setAttribID(0);
				cloudAttrib.add(att);
			}
		}

		//add the case name to the image attributes 
		ImageAttrib ia = new ImageAttrib();
		// Attribute 105 carries the case name to the cloud.
		ia.setAttribType(105);
		ia.setStringValue(strCaseName);
		cloudAttrib.add(ia);
			
		imageAttribs[0]	= cloudAttrib;
		
		//----------------------------------------------------------
		//save cloud content to xml 
		//----------------------------------------------------------
		
		//compile cloud content 
		CloudContent3D cCont = new CloudContent3D();
		
		//patient, a copy so that the prefix stays out of the patient's own record
		Person person = new Person(m_CPatient.getPerson());
		
		//add customer prefix 
		person.setExternalID("pmc" + konakartId + "_" + 
				person.getExternalID());
		
		cCont.setPatient(person);
		
		//set image info 
		cCont.setImageInfo(imgInfo);

		try {
			//add file to the set 
			File file = new File(outname);	
			filesToAdd.add(file);
			System.out.println(file.getName()+" FILE SIZE "+file.length());
			// The DICOM file's size is stored in the image info as an int.
			imgInfo.setImageSize((int) file.length());
			
			imageInfos[0] 	= imgInfo;
			filesToAdd.add(file);

			//user camera 
			LinkedList<CView3d> cviews = img.get3DViews();

			ListIterator itr = cviews.listIterator();

			// Views go into a table keyed by their View3d with their attributes as values.
			Hashtable<View3d, LinkedList<ViewAttrib>> viewHash =
				new Hashtable<View3d, LinkedList<ViewAttrib>>();

			while ( itr.hasNext() ) {

				CView3d view = (CView3d) itr.next();

				viewHash.put(view.getView3d(), view.getViewAttributes());
			}

			cCont.setCViews(viewHash);
			cCont.setImageAttribs(attribs);

			//annotations 
			LinkedList<CAnnotation> annotations = img.getCAnnotations();

			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = 
				new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

			// A volume without annotations holds none, and is sent with an empty table.
			if (annotations != null)
			for (CAnnotation canno : annotations) {

				Annotation anno = canno.getAnnotation();
				// Annotation and vertex IDs are set to 0 on the objects placed in the package.
				anno.setAnnotationID(0);

				LinkedList<AnnotationVertex> vertices  = null;

				// Annotations that cannot have vertices are stored with an empty vertex list.
				if (canno.canHaveVertices())
					vertices =  canno.getVertices();
				else
					vertices = new LinkedList<AnnotationVertex>();

				for (AnnotationVertex v : vertices){

					v.setVertexID(0);
					v.setAnnotationID(0);
				}

				annoHash.put(anno, vertices);
			}

			cCont.setAnnotations(annoHash);
			
			File xmlFile = new File(strContXMLFile);
			
			// XMLEncoder writes the content object as XML into this file; the finally block closes
			// the stream.
			xmlStream = new FileOutputStream(xmlFile);
			XMLEncoder encoder = new XMLEncoder(
					new BufferedOutputStream(xmlStream));
			
			encoder.writeObject(cCont);
			encoder.close();

			filesToAdd.add(xmlFile);

			//----------------------------------------------------------
			//all parts ready, hand them to the sender dialog 
			//----------------------------------------------------------
			
			m_cloudSenderDlg.setProgress(60);
			
			//set data 
			m_cloudSenderDlg.setCaseFiles(filesToAdd, strCaseName, caseId, nRes);
			// Image data is set again, now with the filtered attributes and the file size.
			m_cloudSenderDlg.setImageData(imageInfos, imageAttribs);

		} catch(Exception ex) {
			System.out.println(ex);
		} finally {
			
			try {
				if (xmlStream != null)
					xmlStream.close();
			} catch(IOException ioe) {
				ioe.printStackTrace(System.out);
			}
		}
	}

    /**
     * Downloads a data set from the reconstruction PC named by local settings 1 (host string and
     * port) and saves it where the user chooses. It needs a configured host and a non-busy
     * explorer; the user picks the data set ID, then a worker shows a non-modal wait dialog,
     * fetches the bytes and offers to save them as <id>.tar.gz.
     */
    public void fetchDataSet(){
        final String host=CLocalSettings.getStringVal(1);
        final int port=CLocalSettings.getIntVal(1);
        // An empty host or a negative port counts as not configured.
        if(host==null || host.length()==0 || port<0){
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
        } else if(m_VoxelCubeUI.isBusy()){
        	JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
        } else {
            IArtefactCtrl artefactCtrl=null;
            Component parent=null;
            // The connection object is created on first use and reused afterwards.
            if(m_NORREVIA==null){
                m_NORREVIA = new NorreVia(null);
            }
    		m_VoxelCubeUI.m_ReReconstruct=true;
            // Through getDataSetID the user chooses the data set; an exact date-time match is
            // taken without a dialog.
            final String datasetID=getDataSetID(m_VoxelCube.getCImage(),m_NORREVIA,host,port,false,true);
            if(datasetID==null || datasetID.length()<1){
                JOptionPane.showMessageDialog(this, "No DataSet ID selected.", "Unable to Fetch DataSet", JOptionPane.ERROR_MESSAGE);
            } else {
                Thread fetcher=new Thread(new Runnable(){
                    public void run(){
                        JOptionPane pleaseWait=new JOptionPane("Please Wait...",JOptionPane.INFORMATION_MESSAGE);
                        JDialog d=pleaseWait.createDialog(m_App.getMainFrame(), "Fetching DataSet");
                        // The wait dialog is non-modal so the fetch can run while it is showing.
                        d.setModal(false);
                        d.setVisible(true);
                        final long starttime=System.nanoTime();
                        System.out.println("Img3DModule:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+", "+datasetID+")");
                        byte[] data=m_NORREVIA.getDebugDataset(host, port, datasetID);
                        System.out.println("Img3DModule:fetchDataSet:NORREVIA:getDebugDataset() took:"+((System.nanoTime()-starttime)/1.0E9f)+" s");
                        d.setVisible(false);
                        if(data!=null){
                            // The file chooser uses the system look and feel, which is switched
                            // back right after it closes.
                            UITools.setSystemLookAndFeel();
                            JFileChooser chooser=null;
                            chooser=new JFileChooser();
                            chooser.setMultiSelectionEnabled(false);
                            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                            chooser.setSelectedFile(new File(datasetID+".tar.gz"));
                            int returnVal=chooser.showSaveDialog(m_App.getMainFrame());
                            UITools.setRomexisLookAndFeel();
                            if(returnVal == JFileChooser.APPROVE_OPTION) {
                                File file=chooser.getSelectedFile();
                                // An existing file is overwritten only after confirmation.
                                if(file.exists()){
                                    int opt=JOptionPane.showConfirmDialog(Img3DModule.this, RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+file.getPath(), "Fetch DataSet from RecoPC", JOptionPane.YES_NO_OPTION);
                                    if(opt!=JOptionPane.YES_OPTION)
                                        return;
                                }
                                try{
                                    FileOutputStream output=new FileOutputStream(file);
                                    // write in 1MB chunks
                                    final int bufsize=1024*1024; // 1MB per write operation
                                    // Example: 2.5 MB of data gives two full 1 MB writes and one
                                    // final write of 0.5 MB.
                                    int steps=data.length/bufsize;
                                    int written=0;
                                    for(int i=0; i<steps; i++){
                                        output.write(data, written, bufsize);
                                        written+=bufsize;
                                    }
                                    if(written<data.length)
                                        output.write(data, written, data.length-written);
                                    output.close();
                                } catch(Exception e){
                                    JOptionPane.showMessageDialog(Img3DModule.this, e.getMessage(), "Error Writing DataSet", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        } else {
                            // null data means nothing arrived from the reconstruction PC.
                            JOptionPane.showMessageDialog(Img3DModule.this, null, "No DataSet Received from RecoPC", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
                fetcher.start();
            }
        }
    }

	
	/**
	 * Requests a region of interest from the reconstruction PC around the current slice position:
	 * half the cube's size per axis at half the voxel size. The result is saved as a new image
	 * linked to its source and then loaded.
	 */
	public void partialReconstruction() {
		if (m_VoxelCube.getCImage() == null) {
			JOptionPane.showMessageDialog(this, 
					"Open the source volume for the ROI reconstruction first\nand then navigate to the desired location on screen.",
					"No Source Volume Open", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Attribute 610 equal to 1 marks an ROI volume, which this method sets on its own results,
		// so an ROI cannot be taken from one.
		int roi = m_VoxelCube.getCImage().getIntAttrib(610);
		if (roi == 1) {
			JOptionPane.showMessageDialog(this, 
					"Please open the original volume to do another ROI reconstruction.",
					"ROI Reconstruction not possible from ROI Volumes", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String stitchedID = m_VoxelCube.getCImage().getStringAttrib(611);
		// A stitched volume's attribute 611 takes precedence over the image's data set parameter.
		String datasetID = stitchedID == null ? m_VoxelCube.getCImage().getStringParam(NorreVia.PTAG_3D_REC_PC_IMAGE_ID) : stitchedID; 
		System.out.println("Img3DModule:partialReconstruction:datasetID:" + datasetID + ":stitchedID:" + stitchedID);
		if (datasetID == null) {
			JOptionPane.showMessageDialog(this, 
					"ROI Reconstruction can only be performed for volumes captured on this workstation.",
					"No Source DataSet ID", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean cuon = m_VoxelCube.getCImage().getDoubleParam(NorreVia.PTAG_3D_CU_FILTER_ON) > 0.0d;
		// Built with the configured host and port when no connection exists yet.
		if (m_NORREVIA == null) {
			m_NORREVIA = new NorreVia(null, 
					CLocalSettings.getStringVal(1), 
					CLocalSettings.getIntVal(1));
		}
		int []detailedResults = new int[10];
		// The reconstruction PC decides whether this data set supports the fast partial
		// reconstruction.
		if (!m_NORREVIA.fastPartialHighResPossible(datasetID, detailedResults)) {
			JOptionPane.showMessageDialog(this, 
					"ROI Reconstruction is not available for this Imaging Program.",
					"Non Supported Imaging Program", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The work runs on a worker thread while the monitor created below shows progress.
		Thread partial = new Thread(new Runnable() {

			@Override
			public void run() {
				ImageInfo ii = m_VoxelCube.getCImage().getImageInfo();
				int sourceimageid = ii.getImageID();
				boolean fullskull = false;
				
				CImage cImage = m_VoxelCube.getCImage();
				NorreVia dapi = m_NORREVIA;
				
				if ((int)cImage.getDoubleParam(NorreVia.PTAG_PROGRAM) == NorreVia.PROGRAM_3DMAX_SKULL) {
					fullskull = true;
				}
				
				LinkedList<ImageAttrib> ia = m_VoxelCube.getCImage().cloneAttributes();
				LinkedList<ImageParam> ip = m_VoxelCube.getCImage().getImageParams();
				int origVoxelSize = ii.getPixelSize();
				// Integer halving: 200 becomes 100, 150 becomes 75.
				int newVoxelSize = origVoxelSize / 2;
				int cx = m_VoxelCube.getSizeX();
				int cy = m_VoxelCube.getSizeY();
				int cz = m_VoxelCube.getSizeZ();
				int prestitchedframes = 0;
				int prestitchedwidth = 0;
				int prestitchedheight = 0;
				// For a stitched volume, the volume table is searched for the image with the ID in
				// attribute 611, or with the same data set ID, and its attributes 142, 140 and 141
				// are taken as the prestitched frame, width and height counts.
				try {
					int stitchedID = m_VoxelCube.getCImage().getIntAttrib(611);
					System.out.println("stitchedID:" + stitchedID);
					if (stitchedID > 0) {
						for (CImage ci : m_VolumePreview.m_VolumeTableModel.m_CImages) {
							System.out.println("ci:" + ci.getImageID());
							if (ci.getImageID() == stitchedID) {
								prestitchedframes = ci.getIntAttrib(142);
								prestitchedwidth = ci.getIntAttrib(140);
								prestitchedheight = ci.getIntAttrib(141);
								System.out.println("prestitchedframes:found1:" + prestitchedframes);
								break;
							}
							else if (datasetID.equals(ci.getStringParam(NorreVia.PTAG_3D_REC_PC_IMAGE_ID))) {
								prestitchedframes = ci.getIntAttrib(142);
								prestitchedwidth = ci.getIntAttrib(140);
								prestitchedheight = ci.getIntAttrib(141);
								System.out.println("prestitchedframes:found2:" + prestitchedframes);
								break;
							}						
						}
					}
				}
				catch (Exception exx) {
					exx.printStackTrace(System.out);
				}
				Vec3 v = m_VoxelCubeUI.getOrientation().getCenter();
				int slicex = m_VoxelCubeUI.getController().getSliceController().getSlice(CubeOrientation.DIR_X);
				int slicey = m_VoxelCubeUI.getController().getSliceController().getSlice(CubeOrientation.DIR_Y);
				int slicez = m_VoxelCubeUI.getController().getSliceController().getSlice(CubeOrientation.DIR_Z);
				// Position per axis is cube center minus half the cube size plus the slice index;
				// e.g. center 256, size 512 and slice 300 give 300.
				int posx = (int)v.x - cx / 2 + slicex;
				int posy = (int)v.y - cy / 2 + slicey;
				int posz = (int)v.z - cz / 2 + slicez;
				System.out.println("Img3DModule:partialReconstruction:cube center:x:" + v.x + ":y:" + v.y + ":z:" + v.z);
				System.out.println("Img3DModule:partialReconstruction:slices:x:" + slicex + ":y:" + slicey + ":z:" + slicez);
				System.out.println("Img3DModule:partialReconstruction:pos:x:" + posx + ":y:" + posy + ":z:" + posz);

				// When attributes 142, 141 and 140 are set, each position moves by half the gap
				// between cube size and that count; e.g. cz 512 and 400 frames lower posz by 56.
				int oframes = m_VoxelCube.getCImage().getIntAttrib(142);
				if (oframes > 0) {
					posz -= (cz - oframes) / 2;
				}
				int oheight = m_VoxelCube.getCImage().getIntAttrib(141);
				if (oheight > 0) {
					posy -= (cy - oheight) / 2;
				}
				int owidth = m_VoxelCube.getCImage().getIntAttrib(140);
				if (owidth > 0) {
					posx -= (cx - owidth) / 2;
				}
				System.out.println("Img3DModule:partialReconstruction:pos:x:" + posx + ":y:" + posy + ":z:" + posz +
						":oframes:" + oframes + ":oheight:" + oheight + ":owidth:" + owidth);
				// Prestitched counts move the position further by their difference from the
				// stitched counts.
				if (prestitchedframes > 0) {
					posz -= oframes - prestitchedframes;
				}
				if (prestitchedwidth > 0) {
					posx -= owidth - prestitchedwidth;
				}
				if (prestitchedheight > 0) {
					posy -= oheight - prestitchedheight;
				}
				System.out.println("Img3DModule:partialReconstruction:pos:x:" + posx + ":y:" + posy + ":z:" + posz +
						":psframes:" + prestitchedframes + ":psheight:" + prestitchedheight + ":pswidth:" + prestitchedwidth);												

				// Region start is the position minus a quarter of the size, clamped to 0..size -
				// size/2 so a half-size region fits. Example: cx 512, posx 300 gives nx 172 and
				// region 172..428; posx 50 gives -78, clamped to 0.
				int nx = posx - cx / 4;
				if (nx < 0) {
					nx = 0;
				}
				if (nx > cx - cx / 2) {
					nx = cx - cx / 2;
				}
				int ny = posy - cy / 4;
				if (ny < 0) {
					ny = 0;
				}
				if (ny > cy - cy / 2) {
					ny = cy - cy / 2;
				}
				int nz = posz - cz / 4;
				if (nz < 0) {
					nz = 0;
				}
				if (nz >= cz - cz / 2) {
					nz = cz - cz / 2;
				}
				// The current volume is unloaded and the volume list shown before the fetch.
				setCImage(null, false);
				m_TabbedPane.setSelectedIndex(0);
				m_App.selectModule(Img3DModule.this, false);
				System.out.println("Img3DModule:partialReconstruction:x:" + nx + "-" + (nx + cx / 2) + ":y:" + ny + "-" + (ny + cy / 2) +
						":z:" + nz + "-" + (nz + cz / 2) + ":vso:" + origVoxelSize + ":vsn:" + newVoxelSize + ":ID:" + datasetID);
				int []retVal = new int[5];
				// retVal[0] carries the error code and retVal[1..3] the received dimensions.
				short[][] data = m_NORREVIA.getPartOfAnOldReconstruction(retVal, nx, nx + cx / 2, ny, ny + cy / 2, nz, nz + cz / 2, origVoxelSize, 
						newVoxelSize, datasetID);
				if (data != null) {
					System.out.println("Img3DModule:partialReconstruction:got data dimensions:x:" + retVal[1] + ":y:" + retVal[2] + ":z:" + retVal[3]);
					// m_ProgressMonitor was assigned before this thread started.
					m_ProgressMonitor.setProgress(50);
					m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					RawImage ri = new RawImage(retVal[1], retVal[2], retVal[3], data, null);
					// A copy of the info with the halved voxel size and ID 0 makes the insert
					// create a new record.
					ii = new ImageInfo(ii); 
					ii.setPixelSize(newVoxelSize);
					ii.setImageID(0);
					if (m_CUser != null) {
						ii.setUpdatedBy(m_CUser.getPersonID());
						ii.setOperatorID(m_CUser.getPersonID());
					}
					// Parameter 107 is dropped from the copied parameters.
					LinkedList<ImageParam> newpars = new LinkedList<ImageParam>();
					for (ImageParam par : ip) {
						if (par.getParamNumber() != 107) {
							newpars.add(par);
						}
					}
					CImage cimage = new CImage(ii, newpars, ia, 
							null, null, null, null, null);
					cimage.setRawImage(ri);
					// link the ROI volume to its source image
					cimage.replaceAttribute(8, sourceimageid);
					// Marks the result as an ROI volume, which the check above reads.
					cimage.replaceAttribute(610, 1);
					try {
						if (m_CUser != null) {
							cimage.replaceAttribute(23, m_CUser.getPersonID());
						}
						// Worklist values are copied, and the three IDs only when present.
						if (m_WorklistEntry != null) {
							cimage.replaceAttribute(4, m_WorklistEntry.getStudyInstanceUID());
							cimage.replaceAttribute(5, m_WorklistEntry.getAccessionNumber());
							cimage.replaceAttribute(182,m_WorklistEntry.getReferringPhysiciansName());
							cimage.replaceAttribute(183,m_WorklistEntry.getPerformingPhysiciansName());
							cimage.replaceAttribute(184,m_WorklistEntry.getRequestingPhysiciansName());
							if (m_WorklistEntry.getProviderID() != null) {
								cimage.replaceAttribute(150, m_WorklistEntry.getProviderID());
							}
							if (m_WorklistEntry.getScannerID() != null) {
								cimage.replaceAttribute(151, m_WorklistEntry.getScannerID());
							}
							if (m_WorklistEntry.getClinicID() != null) {
								cimage.replaceAttribute(152, m_WorklistEntry.getClinicID());
							}
						}
						CImage savedImage = Img3DModule.this.insertImage(cimage);
						// updateContents takes the saved record's values, then the pixels are set
						// back on the image.
						cimage.updateContents(savedImage);
						cimage.setRawImage(ri);
					}
					catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
					// The image is loaded and listed even when the insert threw.
					setCImage(cimage, true);
				}
				else {
					System.out.println("Img3DModule:partialReconstruction:no data from recopc:" + retVal[0]);
					String errmsg1 = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String errmsg2 = "Code:" + retVal[0];
					// Known codes -1 to -6 get a text; any other code is shown as "Code:" plus its
					// number.
					switch (retVal[0]) {
					case -1:
						errmsg2 = "Data no longer exists on the Reconstruction PC";
						break;
					case -2:
						errmsg2 = "Failed to open Metadata file";
						break;
					case -3:
						errmsg2 = "Requested voxel size too small";
						break;
					case -4:
						errmsg2 = "Voxel size not yet implemented";
						break;
					case -5:
						errmsg2 = "Invalid requested coordinates";
						break;
					case -6:
						errmsg2 = "Error reading reconstruction data";
						break;
					}
					JOptionPane.showMessageDialog(Img3DModule.this, errmsg2, errmsg1, JOptionPane.WARNING_MESSAGE);
				}
				m_ProgressMonitor.setProgress(100); // we're done
				m_ProgressMonitor.close();
			}
		});
		// The monitor is created and shown before the thread starts.
		m_ProgressMonitor = new ProgressMonitor(
				this, "ROI Reconstruction", "Fetching New ROI Reconstruction", 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		partial.start();
	}

	
	/**
	 * Reads the loaded volume's data set ID, unloads it, shows the volume list and starts capture
	 * in artefact-elimination mode. With no volume loaded anymore, onCaptureCBCT takes its
	 * no-image branch and, with reReconstruct false, asks the user for a data set ID.
	 */
	public void reconstructVolume() {
		String datasetID = null;
		if (m_VoxelCube.getCImage() != null) {
			datasetID = m_VoxelCube.getCImage().getStringParam(NorreVia.PTAG_3D_REC_PC_IMAGE_ID);
		}
		setCImage(null, false);
		m_TabbedPane.setSelectedIndex(0);
		m_App.selectModule(this, false);
		onCaptureCBCT(false, true, datasetID);
		
	}

	
	/**
	 * Like reconstructVolume but with reReconstruct true, so onCaptureCBCT asks for the HU
	 * correction choice and keeps the passed data set ID unless it is null.
	 */
	public void reReconstructVolume() {
		String datasetID = null;
		if (m_VoxelCube.getCImage() != null) {
			datasetID = m_VoxelCube.getCImage().getStringParam(NorreVia.PTAG_3D_REC_PC_IMAGE_ID);
		}
		setCImage(null, false);
		m_TabbedPane.setSelectedIndex(0);
		m_App.selectModule(this, false);
		onCaptureCBCT(true, true, datasetID);
	}

	
	/**
	 * on capture CBCT.
	 */
	public void onCaptureCBCT(boolean reReconstruct, boolean artefactElim, String datasetID) {
		// Runs the capture dialog. A plain capture clears the image and hides tabs and toolbar
		// while the dialog is up. With artefact elimination, the loaded volume's data set is used,
		// or with no volume the user picks one. Afterwards one saved volume is loaded directly,
		// and several are listed and passed to the stitching dialog.
		String host = CLocalSettings.getStringVal(1);
		int port = CLocalSettings.getIntVal(1);
		// Same configuration and busy checks as fetchDataSet.
		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		boolean multicapture = false;
		// initStitching may set vertical mode for the saved images.
		m_VerticalStitchingMode = false;
		LinkedList<Integer> imagesToOpen = new LinkedList<Integer> ();
		try {
			IArtefactCtrl artefactCtrl = null;
			Component parent = null;
			if (m_NORREVIA == null) {
				m_NORREVIA = new NorreVia(null);
			}
			if (!artefactElim) {
				// Tabs and toolbar are hidden during a plain capture and shown again after the
				// dialog.
				m_ImageController.clearImage();
				m_TabbedPane.setVisible(false);
				m_ToolBarPanel.setVisible(false);
			}
			else {
				CImage cimage = m_VoxelCube.getCImage();
				if (cimage != null) {
					// m_ReReconstruct is false when a loaded volume is used and true when the user
					// picks a data set.
					m_VoxelCubeUI.m_ReReconstruct = false;
					int oldimageID = cimage.getIntAttrib(8);
					// A volume with attribute 8 above 0, as partialReconstruction sets for ROI
					// volumes, cannot be used for artefact elimination.
					if (oldimageID > 0) {
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL,
								ResImg3D.L_ELIMINATE_ARTIFACTS,	JOptionPane.ERROR_MESSAGE);
						return;
					}
					datasetID = cimage.getStringParam(NorreVia.PTAG_3D_REC_PC_IMAGE_ID);
					// When the image has no data set ID, the user is asked for one.
					if (datasetID == null || datasetID.trim().length() < 1) {
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false,false);
					}
					if (datasetID == null) {
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID,
								ResImg3D.L_ELIMINATE_ARTIFACTS,	JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				else {
					m_VoxelCubeUI.m_ReReconstruct = true;				
					if (reReconstruct) {
						// The input dialog returns one of these array elements, so the reference
						// comparison below tells which was chosen.
						String [] opts = { "With HU Correction", "Without HU Correction" };
						Object o = JOptionPane.showInputDialog(
								m_VoxelCubeUI, 
								"Choose Reconstruction Options",
								"Redo Reconstruction",
								JOptionPane.QUESTION_MESSAGE,
								null, 
								opts,
								opts[0]);
						// Cancel shows tabs and toolbar again and returns.
						if (o == null) {
							m_TabbedPane.setVisible(true);
							m_ToolBarPanel.setVisible(true);
							return;
						}
						if (o == opts[0]) {
							m_VoxelCubeUI.m_HUCorrection = true;
						}
						else {
							m_VoxelCubeUI.m_HUCorrection = false;
						}
						if (datasetID == null) {
							datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false,false);
						}
					}
					else {
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false,false);
					}
					// A cancelled data set choice ends here with nothing changed.
					if (datasetID == null) {
						return;
					}
				}
				// The explorer UI acts as artefact controller, and its Z panel parents the dialog.
				artefactCtrl = m_VoxelCubeUI;
				parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z);
			}
			
			// Full DICOM licensing (feature 8) is passed to the capture dialog.
			boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
			CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(
					m_App.getMainFrame(),
					parent,
					this, m_NORREVIA, m_ImagingProxy,
					host, port,
					m_CPatient, m_CUser, m_WorklistEntry, 
					m_ClientWorkstation.getDeviceID(), artefactElim, artefactCtrl, datasetID, dicomfullEnabled);
			captureDlg.setVisible(true);
			if (!artefactElim) {
				m_TabbedPane.setVisible(true);
				m_ToolBarPanel.setVisible(true);
			}
			// A 2D result makes the explorer visible and tells the 2D services to select images
			// with null, then returns.
			if (m_NORREVIA.wasIt2DImage()) {
				m_VoxelCubeUI.setVisible(true);

				m_ImagingServices.setSelectedWithCDImages(null);
				return;
			}
			// Anything other than OK ends without loading.
			if (captureDlg.getReturnValue() != JOptionPane.OK_OPTION) {
				return;
			}

			if (captureDlg.getSavedImages().size() >= 1) {
				boolean multiload = false;
				setCImage(null, false);
				System.gc();
				// initStitching returns true when two or more volumes with pixel data were saved,
				// filling imagesToOpen with their IDs.
				multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);
				if (multicapture == false) { 
					System.out.println("Img3DModule:onCaptureCBCT:only one volume:calling setCImage");
					// A single type-8 result is not opened while surface scans are disabled; a
					// type-8 first result followed by others opens the second one.
					if (captureDlg.getSavedImages().getFirst() != null && 
							captureDlg.getSavedImages().getFirst().getImageType() == 8 && !m_SurfaceScanEnabled) {
						// surface scans are not opened while they are disabled
					}
					else if (captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1) {
						setCImage(captureDlg.getSavedImages().get(1), true);						
					}
					else {
						setCImage(captureDlg.getSavedImages().getFirst(), true);
					}
				}
				else {
					System.out.println("Img3DModule:onCaptureCBCT:multiple volumes:adding to list:" + captureDlg.getSavedImages().size());					
					ImageInfo imageInfo; 
					// Every saved image is put at the head of the list, except type 8 while
					// surface scans are disabled; the list is then rebuilt with nothing selected
					// or unloaded.
					for (CImage cVal : captureDlg.getSavedImages()) {
						imageInfo = new ImageInfo(cVal.getImageInfo());
						if (m_CTImages == null) {
							m_CTImages = new LinkedList<ImageInfo> ();
						}
						if (imageInfo.getImageType() == 8 && !m_SurfaceScanEnabled) {
							continue;
						}
						m_CTImages.addFirst(imageInfo);
					}
					boolean resetCurrentImage = false;
					setImageList(m_CTImages, multiload, resetCurrentImage);
				}
				// The dialog's saved images are released after loading.
				captureDlg.resetSavedImage();				
				captureDlg = null;
			}
			else {
				System.out.println("SAVED:" + captureDlg.getSavedImage());
				JOptionPane.showMessageDialog(this, 
						ResImg3D.MSG_CAPTURE_FAILED + "\n" + ResImg3D.MSG_NO_IMAGE_RECEIVED, 
						ResImg3D.L_CAPTURE_CBCT, 	JOptionPane.ERROR_MESSAGE);
				captureDlg.resetSavedImage();				
				captureDlg = null;
			}
		}
		catch (Throwable e) {
			e.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, 
					ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, 
					ResImg3D.L_CAPTURE_CBCT, 	JOptionPane.ERROR_MESSAGE);
		}
		finally {
			// Runs on every exit: the explorer is shown again, a multi-capture opens the stitching
			// dialog later with the volume IDs, and the explorer's lookup table is refreshed.
			m_VoxelCubeUI.setVisible(true);
			if (multicapture) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {				
						onStitch(imagesToOpen, m_VerticalStitchingMode);				
					}
				});				
			}
			m_VoxelCubeUI.lookupTableChanged();
		}
	}

	/**
	 * Stitching for 3d view
	 * @param capturedimages list of CImages to stitch
	 * @param stitchedimages [out] returns list of ID numbers of stitched images
	 * return false if given list doesn't need stitching
	 */
	protected boolean initStitching(LinkedList<CImage> capturedimages, LinkedList<Integer> stitchedimages) {
		// Counts type-5 images with pixel data; fewer than two means no stitching and returns
		// false. Otherwise it sets vertical mode when any image's program parameter is 203, 216,
		// 225 or 320, keeps the smallest X and Y position parameters, and adds every image's ID to
		// the out list. Example: volumes A (x 12) and B (x 5) plus a scan give min X 5 and IDs A,
		// B, scan.
		try {
			int cbctcount = 0;
			for (CImage cimage : capturedimages) {
				if (cimage.getImageType() == 5 && cimage.getRawImage() != null)
					cbctcount++;
			}
			if (cbctcount <= 1)
				return false; // does not need stitch
			// Starting values of 1000 are lowered by any smaller position found.
			m_MinStitchX = 1000;
			m_MinStitchY = 1000;
			for (CImage cimage : capturedimages) {
				ImageParam ip = cimage.getImageParam(NorreVia.PTAG_PROGRAM);
				if (ip != null) {
					if (((int) ip.getDoubleValue()) == 203 || ((int) ip.getDoubleValue()) == 216
							|| ((int) ip.getDoubleValue()) == 225 || ((int) ip.getDoubleValue()) == 320) {
						m_VerticalStitchingMode = true;
					}
				}

				// this is for checking what is xpos and ypos of stitch images in 3d view
				ImageParam ipxpos = cimage.getImageParam(NorreVia.PTAG_3D_XPOS);
				ImageParam ipypos = cimage.getImageParam(NorreVia.PTAG_3D_YPOS);
				if (ipxpos != null && ipxpos.getDoubleValue() < m_MinStitchX) {
					m_MinStitchX = ipxpos.getDoubleValue();
				}
				if (ipypos != null && ipypos.getDoubleValue() < m_MinStitchY) {
					m_MinStitchY = ipypos.getDoubleValue();
				}

				// Every captured image is listed, including ones that are not volumes.
				stitchedimages.add(new Integer(cimage.getImageID()));
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("Init stitching failed!", ex);
		}
		// True is returned even when reading the parameters threw partway.
		return true;
	}

	/** Returns null. */
	public CImage stitchForViewer(LinkedList<CImage> cImages) {
		return null;
	}

	/**
	 * Checks the reconstruction configuration and that the given services report
	 * isDidapiAvailable, lets the user choose a frame set in smart-pan mode, and hands it to a
	 * recoverer with the user, patient and pregnancy flag.
	 */
	public void reconstructSmartPan(IImagingServices imagingServices) {
		// First check if reco has been configured

		String host = m_CLocalSettings.getStringVal(1);
		int port = m_CLocalSettings.getIntVal(1);

		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		boolean available = false;
		if (imagingServices != null)
			available = imagingServices.isDidapiAvailable();
		if (!available) {
			JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (m_NORREVIA == null)
			m_NORREVIA = new NorreVia(null);
		// null image: the chooser shows the plain list without a date match.
		String id = getDataSetID(null, m_NORREVIA, host, port, true, false);

		if (id != null && id.length() > 0) {
			SmartPanRecoverer recoverer = new SmartPanRecoverer(m_NORREVIA, imagingServices, m_ImagingProxy, this,
					host, port, m_ClientWorkstation.getDeviceID());
			recoverer.startRecovery(id, m_CUser.getPersonID(), m_CPatient, isPatientPregnant());
		}
	}

	/**
	 * Both calibration helpers delegate to the surface scan UI and return false before it exists.
	 */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		if (m_SurfaceScanUI != null) {
			return m_SurfaceScanUI.loadProFaceCalibrationModelsAndAutocalibrate();
		}
		return false;
	}

	public boolean loadProFaceCalibrationModels() {
		if (m_SurfaceScanUI != null) {
			return m_SurfaceScanUI.loadProFaceCalibrationModels();
		}
		return false;
	}

	/**
	 * Save ProFace calibration through the surface scan UI.
	 * @return false if the surface scan UI is not available
	 */
	public boolean saveProFaceCalibration() {
		// The reconstruction connection is created on demand before saving.
		if (m_SurfaceScanUI != null) {
			if (m_NORREVIA == null)
				m_NORREVIA = new NorreVia(null);
			return m_SurfaceScanUI.saveProFaceCalibration(m_NORREVIA);
		}
		
		return false;
	}

	
	/**
	 * False without a patient or without the dental record service; otherwise the service answers.
	 */
	private boolean isPatientPregnant() {

		boolean isPregnant = false;
		IDentalRecordServices dentalRecord = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		if (m_CPatient != null && dentalRecord != null){
			isPregnant = dentalRecord.isPatientPregnant();
		}
		return isPregnant;
	}

	/**
	 * Lets the user choose a frame set ID from the reconstruction PC. The image's date and time
	 * form a key: a frame set equal to the key is returned at once without a dialog; otherwise the
	 * one sharing the longest prefix is preselected in a combo sorted in reverse order. Returns
	 * the choice on OK, and null on cancel, on a failed list fetch or for the placeholder entry.
	 */
	private String getDataSetID(final CImage cimage, final NorreVia m_NORREVIA, final String host, final int port,
			boolean smartpan, boolean fetchDataSet) {

		final JComboBox cb = new JComboBox();

		// Example: time 93015123 has 8 digits, gets a leading 0 to 093015123 and is cut to 093015;
		// the key is the date digits followed by these six.
		String timestring = "" + (cimage == null ? "         " : cimage.getImageInfo().getImageTime());
		if (timestring.length() < 9)
			timestring = "0" + timestring; // pad single-digit hour
		timestring = timestring.substring(0, 6);
		final String imagedatetime = "" + (cimage == null ? "-       " : cimage.getImageInfo().getImageDate())
				+ timestring;
		String[] framesets = null;
	  try {
			// A failing list fetch shows its message and returns null.
			framesets = m_NORREVIA.getFrameSetList(host,port, smartpan);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// The reconstruction PC's clock is shown next to the image time to help the choice; "-"
		// when unknown.
		String recotime = m_NORREVIA.getRecPCTime(host, port);
		if (recotime == null) {
      recotime = "-";
    }
            
		final String recopctime = recotime;

		// closest matching frame set, preselected in the dialog
		String matched = null;

		// Dialog showing the reconstruction PC time, the image's date-time key and the combo; OK
		// only hides it.
		class FrameIDDialog extends RxDialog {
			public FrameIDDialog(Frame frame, String title, boolean modal, boolean largeTitle) {
				super(frame, title, modal, largeTitle);

				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);

				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);

				ci.setAlignmentX(LEFT_ALIGNMENT);
				cb.setAlignmentX(LEFT_ALIGNMENT);

				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);

				addOkCancelPanel();
				pack();
			}

			public void onOK() {
				setVisible(false);
			}

			protected int getHelpCode() {
				return 0;
			}
		}


		System.out.println("Img3DModule:getDataSetID:Reco PC Time:" + recopctime);

		if (framesets != null && framesets.length >= 1) {
			LinkedList<String> itemList = new LinkedList<String>();
			int maxmatch = 0;
			// exact frame id match is returned without showing the dialog
			for (String frameset : framesets) {
				// Example: key 1234567 against frame sets 12349 and 129 matches 4 and 2 leading
				// characters, so 12349 is preselected.
				if (frameset.equals(imagedatetime))
					return frameset;
				int matchingchars = 0;
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while (matchingchars < l1 && matchingchars < l2 && frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars)) {
					matchingchars++;
				}
				if (matchingchars > maxmatch) {
					matched = frameset;
					maxmatch = matchingchars;
				}
				itemList.add(frameset);
			}

			// Reverse order: b, c, a become c, b, a.
			Collections.sort(itemList, new Comparator<String>() {
				public int compare(String str1, String str2) {
					return -str1.compareTo(str2);
				}
			});

			for (String item : itemList)
				cb.addItem(item);
			if (matched != null)
				cb.setSelectedItem(matched);
		}
		else {
			// With no frame sets the combo holds only the placeholder message, and choosing it
			// returns null.
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		}
    String dialogTitle = (cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE);
    // The fetch variant only changes the title.
    if(fetchDataSet) {
      dialogTitle = "Fetch DataSet from RecoPC";
    }
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle , true, true) {
    };

		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);
		// A return value of 0 counts as OK.
		if (choose.getReturnValue() == 0) {
			if (!((String) cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)){
        return (String) cb.getSelectedItem();
      }
		}

		return null;

	}

	/**
	 * Loads the combo's selected image on a thread one priority step lower. It refuses while busy,
	 * reading or retrieving, and returns when the selection is the same String object as the last
	 * loaded label. Before starting it unloads the image and shows a progress monitor; the thread
	 * reads with readImageFromDB(null,true) and, unless an archive retrieval began, closes the
	 * monitor and finishes on the event dispatch thread.
	 */
	public void onViewImage() {

		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		if ((m_CurrentImage != null) && (m_CurrentImage == (String) m_ComboImageList.getSelectedItem()))
			return;

		m_ReadingImage = true;

		// The combo stays disabled until imageLoadFinished re-enables it.
		m_ComboImageList.setEnabled(false);

		m_ImageController.resetCursor();
		setCursor(WAIT_CURSOR);
		setCImage(null, false);
	  m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0,
				100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);

		m_ProgressMonitor.setProgress(1);

		try {

			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {

				public void run() {
					readImageFromDB(null, true);
					// A retrieval thread took over, so this thread leaves the flags and the combo
					// to it.
					if (m_RetreavingImage)
						return;
					if (m_ProgressMonitor != null) {
						try {
							m_ProgressMonitor.close();
						}
						catch (Exception ex) {
						}
					}
					m_ReadingImage = false;
					imageLoadFinished();
				}
			};
			// One below the caller's priority, but never below the minimum.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		}
		catch (Throwable t) {
			t.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create ImageReaderThread ", t);
			RxLogWriter.writeAllStackTraces();
			// A thread that could not be created resets the flags, combo and cursor at once.
			m_ReadingImage = false;
			m_ComboImageList.setEnabled(true);
			setCursor(DEFAULT_CURSOR);
		}

	}

	/**
	 * On the event dispatch thread: repaints, re-enables the combo, restores the cursor and
	 * selects the explorer for a loaded image that is not type 8, otherwise the surface scan tab
	 * when enabled.
	 */
	private void imageLoadFinished() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				repaint();
				m_ComboImageList.setEnabled(true);
				setCursor(DEFAULT_CURSOR);
				if (m_VoxelCube.getCImage() != null && m_VoxelCube.getCImage().getImageInfo() != null &&
						m_VoxelCube.getCImage().getImageInfo().getImageType() != 8) {
					m_TabbedPane.setSelectedIndex(1);
				} else if (m_SurfaceScanEnabled) {
					m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
				}
			}
		});
	}

	/**
	 * Save 2D passes (false,true,false) to the current UI.
	 */
	protected void onSave2D(ActionEvent evt) {
		m_CurrentUI.onSave2D(m_ImagingServices, false, true, false);
	}

	/**
	 * Needs a loaded volume and the implant UI. If initCBCTPanels has not built the implant UI
	 * yet, the calling thread polls every 100 ms, up to 1000 times, before showing an error. The
	 * import dialog then works on the explorer's controller and the cube, and the renderer is
	 * updated after it closes.
	 */
	protected void onImportIOS(ActionEvent evt) {

    if (m_VoxelCube.getCImage()==null){
			return;
		}
		if (m_ImplantUI==null) {
			int c = 0;
			do { try { Thread.sleep(100); } catch (InterruptedException e) {}; c++; }
			while(m_ImplantUI==null && c<1000);
			if (m_ImplantUI==null) {
				JOptionPane.showMessageDialog(this, "Initialize Implant Module by navigating to it at least once.", "Implant Module Not Initialized", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		STLImportDialog cd = new STLImportDialog(this, m_RendererPanel, m_VoxelCubeUI.m_ImageController, m_VoxelCube.getCImage(), m_VoxelCube, m_App.getMainFrame(), "STL Import", true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);m_RendererPanel.update();	
		cd = null;
	}

	
	/**
	 * Opens the modal ceph dialog on the explorer's controller and the loaded volume; nothing
	 * happens without a volume.
	 */
	protected void onCreateCeph(ActionEvent evt) {

		if (m_VoxelCube.getCImage()==null){
			return;
		}
		CephDialog cd = new CephDialog(this, m_VoxelCubeUI.m_ImageController, m_VoxelCube.getCImage(), m_VoxelCube, m_App.getMainFrame(),
		/* title */ ResImg3D.L_CEPH_DIALOG, /* modal */true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}

	
	
	/**
	 * Showing the lines unpresses the angle and length buttons; event id 2 then carries the flag
	 * to every UI.
	 */
	protected void onShowCursors(boolean show) {

		if (show){
			 m_ButtonMeasureAngle.setSelected(false);
			 m_ButtonMeasureLength.setSelected(false);
		}
		fireModuleChangeEvent(2, show);
	}

	
	/**
	 * Event id 1 carries the zoom flag to every UI.
	 */
	public void onZoomMode(boolean zoom) {
		fireModuleChangeEvent(1, zoom);
	}

	/**
	 * The button's new state decides whether the dialog is shown; failures are logged.
	 */
	private void onRadiologyButton() {
		try {
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("Img3DModule: onRadiologyButton: ", ex);
		}
	}

	
	/**
	 * The dialog is null without the radiology license and is then skipped; the button always
	 * mirrors the requested state.
	 */
	public void setRadiologyDlgVisible(boolean visible) {
		if (m_RadiologyDlg != null)
			m_RadiologyDlg.setVisible(visible);
		if (m_ButtonRadiology != null)
			m_ButtonRadiology.setSelected(visible);
	}

	/**
	 * Levels are adjusted by the UI of the selected tab.
	 */
	protected void onAdjustLevels() {
		m_CurrentUI.onAdjustLevels();
	}

	
	/**
	 * Turning a measurement on also turns the orientation lines on. Mode 1 comes from the angle
	 * button, 2 from length and 3 from polyline; any other mode unpresses both. Example: mode 3
	 * unpresses angle and keeps length.
	 */
	public void onMeasureMode(AbstractButton button, int mode) {
		
		if (button.isSelected())
			m_ButtonShowOLns.setSelected(true);
			
		// mode 1 keeps the angle button, modes 2 and 3 keep the length button
		if (mode != 1)
			m_ButtonMeasureAngle.setSelected(false);
		if (mode != 2 && mode != 3)
			m_ButtonMeasureLength.setSelected(false);
		
		// The current UI gets the button's state and the mode.
		m_CurrentUI.onMeasureMode(button.isSelected(), mode);
	}

	/**
	 * Returns null without a volume; otherwise the view built by the current UI is stored through
	 * the controller, and the controller's returned view is what the caller gets.
	 */
	public CView3d createRadiologyView(String radiologyFinding) {
		if (m_VoxelCube.getCImage() == null)
			return null;
		
		CView3d view =	m_CurrentUI.createRadiologyView(radiologyFinding);
		
		view = m_ImageController.addRadiologyView(view);
		
		return view;
	}

	/**
	 * Finds a view by ID in the loaded image. For a radiology view, the UI key in view attribute
	 * 28 chooses the tab: E gives 1, P gives 2, C gives 3, T gives 4, each only when that view is
	 * licensed. The current UI then applies the view. Returns whether a tab was chosen; errors are
	 * logged and give false.
	 */
	public boolean setRadiologyView(int viewID) {
		
		boolean success = false;
		
		try {
			CView3d  view = null;

			CImage curImage = m_VoxelCube.getCImage();
			if (curImage != null)
				view = curImage.getView3d(viewID);
			if (view != null) {
				if (view.getViewType() == ImageController.VIEW_RADIOLOGY) {
					ViewAttrib uiKeyAttr = view.getViewAttribute(28);
					String uiKey = uiKeyAttr.getStringValue();
					if (uiKey.equals("E")) {
						m_TabbedPane.setSelectedIndex(1);
						success = true;
					}
					else if (uiKey.equals("P") && m_PanoramicEnabled) {
						m_TabbedPane.setSelectedIndex(2);
						success = true;
					} else if (uiKey.equals("C") && m_SectionalEnabled) {
						m_TabbedPane.setSelectedIndex(3);
						success = true;
					} else if (uiKey.equals("C") && m_ImplantEnabled) {
						m_TabbedPane.setSelectedIndex(3);
						success = true;
					} else if (uiKey.equals("T") && m_TMJEnabled) {							
						m_TabbedPane.setSelectedIndex(4);
						success = true;
					}
					
					// setSelectedIndex runs the tab listener first, which after CBCT init sets
					// m_CurrentUI for the chosen tab.
					if (success)
						m_CurrentUI.setView(view, true, true);
				}
			} else {
				System.out.println("Img3dModule: setRadiologyView: cannot find radiology view ID " + viewID + " for current cimage");
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("Img3dModule: setRadiologyView, Exception : ", ex);
			RxLogWriter.writeAllStackTraces();
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * Stores the current view and pushes the loaded image through the controller's update, whether
	 * or not it is dirty.
	 */
	public void storeCurrentCImage() {

		if (m_VoxelCube != null)
			if (m_VoxelCube.getCImage() != null) {
				m_ImageController.storeCurrentView();
				m_ImageController.updateImage(this, m_VoxelCube.getCImage());
		}
	}

	/**
	 * Saves the current view under a user name. Colons become spaces and ":" plus the current UI
	 * key is appended, so "a:b" on the explorer is stored as "a b:E". A name already used by a
	 * saved view is refused with an error.
	 */
	public void onSave3DView() {

		String[] vals = null;
		String inputs = new String();

		Object input = JOptionPane.showInputDialog(this, ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,
				ResImg3D.MSG_SAVE_3D_VIEW_TITLE, JOptionPane.QUESTION_MESSAGE, null, vals, inputs);
		if (input != null) {
			input = ((String) input).replaceAll(":", " ");
			inputs = (String) input + ":" + m_CurrentUI.getUIKey();

			// An empty entry still becomes ":E" on the explorer, which passes this length check.
			if (inputs != null && inputs.trim().length() > 0) {

				LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);

				boolean dup = false;

				for (CView3d view : views) {

					if (view != null) {
						if (view.getViewName() != null) {
							if (view.getViewName().equals(inputs)) {
								dup = true;
								break;
							}
						}
					}
				}
				if (!dup) {

					// The view comes from the current UI's orientation, typed as a user view, with
					// the UI's view attributes.
					CView3d view = new CView3d(m_CurrentUI.getOrientation().getView(m_CurrentUI));
					view.setViewName(inputs);
					view.setViewType(ImageController.VIEW_USER);
					view.setViewAttributes(m_CurrentUI.getViewAttributes(view.getViewID(), true));

					m_ImageController.addVoxelCubeView(view, ImageController.VIEW_USER);
				}

				if (dup)
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME,
							JOptionPane.ERROR_MESSAGE);

			}

		}
	}

    /**
     * Click on select view button. Shows a list of 3D views saved with the current patient.
     */
    protected void onSelectView(Component source) 
    {
        // Lists the saved views in a popup built by the current UI; with no views, a help message
        // appears instead.
        LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);

        if (views == null || views.size() < 1) 
        {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
                    ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
            return;
        }

        JPopupMenu viewmenu = new JPopupMenu(ResImg3D.L_SAVED_3DVIEWS);
        JMenuItem sel = new JMenuItem(ResImg3D.L_SELECT_VIEW);
        sel.setEnabled(false);
        viewmenu.add(sel);
        viewmenu.addSeparator();

        // The current UI fills the menu, so only views it can show become entries.
        m_CurrentUI.setViews(views, viewmenu, false);

        int count = viewmenu.getComponentCount() - 1;

        if (count > 0) {
            viewmenu.show(source, 0, source.getHeight());
        } else {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
                    ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
        }

    }


     /**
      * Click on delete view button. Deletes the selected annotations if there are any,
      * otherwise shows a list of 3D views saved with the current patient to delete.
      */
     protected void onDeleteView(Component source)
     {
         // With a model selected in the current UI, confirms and deletes it. Otherwise it shows a
         // popup of saved views in delete mode, or the help message when the UI added no entry
         // after the title and separator.
         LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);

         if (views == null || views.size() < 1) 
         {
             JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
                     ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
             return;
         }

         //*** Find out if there are selected annotations
         Model2D currentModel = m_CurrentUI.getCurrentModel2D();

         //*** If yes delete them, otherwise show a list of views to delete
         if ( currentModel != null )
         {
             int opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?",
                     RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);

             if ( opt == JOptionPane.YES_OPTION )
                 m_CurrentUI.deleteCurrentModel2D();
         }
         else
         {
             JPopupMenu viewmenu = new JPopupMenu(ResImg3D.L_DELETE_VIEW);
             JMenuItem sel = new JMenuItem(ResImg3D.L_DELETE_VIEW);
             sel.setEnabled(false);
             viewmenu.add(sel);
             viewmenu.addSeparator();

             m_CurrentUI.setViews(views, viewmenu, true);

             // Two components, the title item and the separator, are subtracted from the count.
             int count = viewmenu.getComponentCount() - 2;

             if (count > 0) {
                 viewmenu.show(source, 0, source.getHeight());
             } else {
                 JOptionPane.showMessageDialog(this, ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS_HELP,
                         ResImg3D.MSG_EXPLORER_NO_SAVED_VIEWS, JOptionPane.ERROR_MESSAGE);
             }
         }
     }



    /**
     * Selects zoom and lines and fires both events before the UI resets, so every listener sees
     * both on.
     */
    protected void onResetView() 
    {
        m_ButtonZoom.setSelected(true);
        m_ButtonShowOLns.setSelected(true);
        onZoomMode(true);
        onShowCursors(true);
        m_CurrentUI.resetView();
    }

    /**
     * Moves an image record to another patient. A user without permission 76 needs an approval
     * from one who has it; the chosen patient must differ from the current one. Only the record's
     * patient, updater and update date and time are changed; then the image leaves the local list
     * and the list is rebuilt with the current image unloaded.
     */
    public void onMoveImageToOtherPatient(CImage cimage) 
    {
        JFrame mainFrame = m_App.getMainFrame();
        //*** 76: permission to move images
        if (!m_CUser.hasPermission(76)) 
        {
            LoginDialog approveDlg = new LoginDialog(mainFrame, m_App.getResourceProxy(),
                            true, true, ResImg.L_APPROVAL_FOR_MOVE_IMAGE, RxText.T_ERR_APPROVAL, true, false);
            approveDlg.setLocationRelativeTo(this);
            
            CUser cuser = approveDlg.getApproval(this);
            if (cuser==null || !cuser.hasPermission(76)) 
            {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, 
                                ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        //*** Show the patient selection dialog
        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy());
        patientSelectionDlg.setVisible(true);

        // A return value other than 0 means the selection was cancelled.
        if (patientSelectionDlg.getReturnValue() != 0) 
            return;

        CPatient cpatient = patientSelectionDlg.getSelectedPatient();
        if (cpatient.getPersonID() == m_CPatient.getPersonID()) 
        {
            JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return;
        }

        //*** Move the image to the selected patient
        ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
        imageInfo.setPatientID(cpatient.getPersonID());
        imageInfo.setUpdatedBy(m_CUser.getPersonID());
        imageInfo.setUpdatedDate(0);
        imageInfo.setUpdatedTime(0);
        // The update is built from the edited info alone, with no pixel data.
        CImage updatedImage = new CImage(imageInfo, null);

        try 
        {
            m_ImagingProxy.updateImage(updatedImage);

            String msg = ResImg.MSG_IMG_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
            JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
        } 
        catch (Throwable e) 
        {
            String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID()+"\n"+e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
            return;
        }

        //*** Update the local client lists
        int imageId = cimage.getImageID();

        //Remove local image from the CT list
        if (m_CTImages!=null)
        {
            // Every local entry with the moved image's ID is removed.
            ListIterator<ImageInfo> itr = m_CTImages.listIterator();
            while (itr.hasNext()) 
            {
                ImageInfo info = itr.next();
                if (info.getImageID() == imageId) 
                {
                    itr.remove();
                }
            }
        }

        boolean resetCurrentImage = true;
        setImageList(m_CTImages, false, resetCurrentImage);
    }


    /**
     * Save to DB a list of 2D images.
     * Progress is reported to the given monitor, if any.
     */
    public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious) 
    {
        // Saves generated 2D images one by one. Each gets PNG data and bit depth, the patient and
        // user, ID 0 so the insert creates a record, a new instance UID, and the volume's study
        // UID unless it is a ProFace image or has its own. Grayscale images also get window
        // attributes and a level operation. The first failure shows a message and ends the batch;
        // at the end the 2D services select or insert the images.
        int count = 1;
        for (CDecodedImage cdimage : cdimages) 
        {
            if (pm!=null)
                pm.setNote("Image Compression "+count + "/" + cdimages.size());

            byte[] arrImage = null;
            try 
            {
                ImageInfo imageInfo = cdimage.getImageInfo();

                imageInfo.setImageFormat("png");
                imageInfo.setPatientID(m_CPatient.getPersonID());
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                //*** Reset the image ID before the image is inserted
                imageInfo.setImageID(0);
                
                BufferedImage origImage = cdimage.getOrigImage();
                // The original image, not a processed copy, is encoded as PNG.
                arrImage = ImageTools.getImageAsByteArr(origImage, "png");

                int bitDepth = ImageTools.getBitDepth(origImage);
                imageInfo.setBitDepth(bitDepth);
            } 
            catch (Throwable e) 
            {
                String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG+"\n"+e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Fill in the DICOM attributes, then insert the image to the database.
            try 
            {
                CImage cimage = cdimage.getCImage();
                
                //*** Generate an individual image UID !!!
                cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));
                // Attribute 16 is cleared on each saved image.
                cimage.replaceAttribute(16, null);
                
                String studyInstanceUID = cimage.getStringAttrib(4);

                if (!profaceImage && (studyInstanceUID == null || studyInstanceUID.length() == 0) && m_VoxelCube.getCImage() != null) 
                {
                    studyInstanceUID = m_VoxelCube.getCImage().getStringAttrib(4);
                    
                    // A volume without a study UID gets a newly generated one stored on it, so
                    // later 2D images share it.
                    if (studyInstanceUID==null || studyInstanceUID.length()==0)
                    {
                    	studyInstanceUID = DicomTools.generateUID(0);
                    	m_VoxelCube.getCImage().replaceAttribute(4,  studyInstanceUID);
                    	System.out.println( "Img3DModule:process2DImage:adding StudyInstanceUID to volume:" + studyInstanceUID );
                    }
                    
                    cimage.replaceAttribute(4,  studyInstanceUID);   
                }
                else
                	System.out.println( "Img3DModule:process2DImage:using volume original StudyInstanceUID:" + studyInstanceUID );

                cimage.replaceAttribute(102, 3);
                cimage.replaceAttribute(103, 0);
                cimage.replaceAttribute(103, 0.0);

                
                if (!colorImage)

                {
                	// Window center is the controller level minus 1000, not below -1000, and width
                	// is at least 1; e.g. level 500 gives -500 and level 0 gives -1000.
                	cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt ( "-1000" );
                	cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

                	if ( cdimage.m_WindowCenter < Integer.parseInt ( "-1000" ) )
                		cdimage.m_WindowCenter = Integer.parseInt ( "-1000" );
                	if ( cdimage.m_WindowWidth < 1 )
                		cdimage.m_WindowWidth = 1;

                    cimage.replaceAttribute( 181, cdimage.m_WindowCenter );
                    cimage.replaceAttribute(180, cdimage.m_WindowWidth );
                    
                    CImageOp cimageOp = new CImageOp(2);

                    cimageOp.setGamma( m_VoxelCube.getGammaValue() );
                    int level = m_VoxelCube.getLevelValue();
                    int window = m_VoxelCube.getWindowValue();
                    // The level operation's range is level plus and minus half the window, clamped
                    // to 1..4095; e.g. level 2000, window 1000 gives 1500..2500, and level 100,
                    // window 400 gives 1..300.
                    int minval = level - window / 2;
                    int maxval = level + window / 2;
                    
                    if ( minval < 1 )
                    	minval = 1;
                    if ( maxval > 4095 )
                    	maxval = 4095;
                    
                    cimageOp.setMinVal( minval );
                    cimageOp.setMaxVal( maxval );

                    cimage.addImageOp(cimageOp);
                }

                boolean returnData = false;
                if (pm!=null)
                    pm.setNote("Insert to Database "+count + "/" + cdimages.size());

                // returnData false: only the record values come back, which updateContents copies
                // onto the image.
                CImage savedImage = m_ImagingProxy.insertImage(m_CPatient, null, cimage,
                        arrImage, m_ClientWorkstation.getDeviceID(), returnData);
                // update the image information
                cdimage.getCImage().updateContents(savedImage);

                System.gc();
            } 
            catch (Throwable e) 
            {
                e.printStackTrace(System.out);

                String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE+"\n"+e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (m_ImagingServices != null)
            {
                if (pm!=null)
                    pm.setNote("Apply Levels "+count + "/" + cdimages.size());
                // With 2D services present, the displayed image is regenerated after its insert.
                cdimage.regenerateImage();
            }
            count++;
        }

        if (pm!=null)
            pm.close();
        
         //*** Notify XR and other modules
        if (m_ImagingServices != null) 
        {
            // With setSelected the 2D services select the images; otherwise the services object
            // must be an XRayModule, since it is cast to one to insert them.
            if (setSelected)
            {
                 m_ImagingServices.setSelectedWithCDImages(cdimages);
            }
            else {
                 ((XRayModule) m_ImagingServices).insertCDImages(cdimages, closePrevious);
            }
        }
    }


    /**
     * Opens the STL export dialog for the current volume.
     */
    public void exportSTL() 
    {
        // Opens the STL export dialog for the loaded volume. The renderer's mode, threshold and
        // transparency are saved and passed to the dialog; for modes below 3 a preset of mode 5,
        // opaque, threshold 1100, brightness 2500 and smoothing is applied first.
        if (m_VoxelCube.getCImage() == null) return;

        //***  Always store the original settings
        int oldmode = m_RendererPanel.getMode();
        int oldthres = m_RendererPanel.getThreshold();
        double oldtransp = m_RendererPanel.getTransparency();

        //***  Set export recommended parameters: opaque and higher threshold
        if ( oldmode < 3 )
        {
            RendPreset rp = new RendPreset();
            rp.setMode(5);
            rp.setTransparency(0);
            rp.setThreshold(1100);
            rp.setBrightness(2500);
            rp.setSmoothing(true);
            RendOptions.setPreset(m_VoxelCubeUI, m_RendererPanel, rp);
        }

        //***  Call the STL export dialog
        ExportSTLDlg exp = new ExportSTLDlg(m_App.getMainFrame(), m_VoxelCube.getCImage(), m_RendererPanel, oldmode, oldthres, oldtransp);
        exp.setVisible(true);
    }

    
    /*
     * Opens the guide order dialog for the implants of the current image.
     */
	public void exportImplantsToMaterialise() 
	{
		// Requires the implant UI. Implants whose manufacturer equals the STL surface marker are
		// imported surfaces and are not counted; with no real implant left an information message
		// appears, otherwise the guide order dialog opens.
		if ( m_ImplantUI != null )
		{			
			try
			{
				//*** Make sure there are implants in the current image
				LinkedList<Implant> imps = m_VoxelCube.getCImage().getImplants();
				if ( imps == null || imps.isEmpty() )
				{
					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, "There are no implants to export.", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
					
				//*** Count the implants that are not imported surfaces
				int impc = 0;
				for ( Implant i : imps )
				{
					if ( STLImportDialog.SURFACE_MANUFACTURER.equals( i.getManufacturer() ) == false )
						++impc;
				}
				
				//*** If there are no implants exit
				if ( impc <= 0 )
				{
					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, "There are no implants to export.", JOptionPane.INFORMATION_MESSAGE);
					return;		
				}
			
				// The guide order dialog works through the image controller.
				GuideOrder pm = new GuideOrder(this, m_ImageController);
				pm.setVisible( true );
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}	
		}
		else
			JOptionPane.showMessageDialog(m_App.getMainFrame(), null, "Implant Module has not been activated.", JOptionPane.INFORMATION_MESSAGE);
		
	}

    /**
     * Exports an image
     */
    protected void onExportImage() {
        // Exports the selected surface scan when its tab is selected, otherwise the volume. Each
        // shows its dialog on the calling thread and then runs the file work on a worker thread
        // with a progress monitor, saving the dialog's settings when done.
        m_CurrentUI.setDefaultEditState();

        if ( m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex ) {
            // export the surface scan

            ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg( this, m_ButtonExport, m_CLocalSettings );
            // A shape must be selected and exportable before the dialog opens.
            if (m_SurfaceScanUI != null) {
                if( !m_SurfaceScanUI.isShapeSelected() ) {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), "Please, select an image.",
                            ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                if( !m_SurfaceScanUI.isShapeExportable() ) {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), "This image can't be exported.",
                            ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }

            exportSurfaceScanDlg.setVisible(true);
            // A return value other than 0 cancels.
            if (exportSurfaceScanDlg.getReturnValue() != 0) return;

            final int exportType = exportSurfaceScanDlg.getExportType();
            final String folder = exportSurfaceScanDlg.getFolder();
            final String filename = exportSurfaceScanDlg.getFilename();
            exportSurfaceScanDlg.getPath();
            final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();

            final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();

            if (m_SurfaceScanUI != null) {
                m_ProgressMonitor = new ProgressMonitor( this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100 );
                m_ProgressMonitor.setMillisToDecideToPopup( 0 );
                m_ProgressMonitor.setMillisToPopup( 0 );
                m_ProgressMonitor.setProgress( 1 );

                Thread progressthread = new Thread( "ExportSurfaceScanThread " + RxTimeTools.getDateTimeString() ) {
                    @Override
                    public void run() {
                        try {
                            // With the viewer, the scan is written to an images subfolder and the
                            // viewer files are added around it.
                            if (exportWithViewer) {
                                String imagePath = folder + FileTools.getFileSeparator() + "images";
                                m_SurfaceScanUI.exportSurfaceScan(imagePath, filename, exportType, useActiveOverlayOffset);
                                ExportTools.exportWithViewer(Img3DModule.this, folder, m_App, m_ProgressMonitor, 2, 100);
                            } else {
                                m_SurfaceScanUI.exportSurfaceScan(folder, filename, exportType, useActiveOverlayOffset);
                            }

                            boolean addViewer = exportWithViewer;
                            String imagePath = folder;
                            if (addViewer) {
                                imagePath += FileTools.getFileSeparator() + "images";
                            }

                            // The info file describes the selected scan's image, fetched without
                            // pixels or thumbnail.
                            int imageID = m_SurfaceScanUI.getCImageIDForSelected();
                            // write the image information file
                            CImage cimage = null;
                            ImageInfo ii = new ImageInfo();
                            ii.setImageID(imageID);
                            try {
                                boolean getPixels = false;
                                boolean getThumbnail = false;
                                cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                            } catch (Exception e) {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
                            }

                            // Example: "scan.stl" gives "scan.txt", and "scan" gives "scan.txt"
                            // through the default path.
                            String infoPath = imagePath + FileTools.getFileSeparator() + filename + ".txt";
                            // exchange file extension
                            int suffixIndex = filename.lastIndexOf(".");
                            if (suffixIndex > 0) {
                                infoPath = imagePath + FileTools.getFileSeparator() + filename.substring(0, suffixIndex) + ".txt";
                            }
                            try {
                                ExportTools.writeImageInfoFile(cimage, m_CPatient, m_CUser.getCPerson(), infoPath, false);
                            } catch (Exception e) {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath, e);
                            }
                        }
                        catch ( Throwable e ) {
                            e.printStackTrace( System.out );
                            String msg = e.getMessage();
                            RxLogWriter.writeLogMsg(msg, true);
                            JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                        }
                        finally {
                            // The monitor is closed and the settings saved even after a failure.
                            m_ProgressMonitor.close();
                            try {
                                exportSurfaceScanDlg.updateSettings( m_BaseProxy, m_ClientWorkstation.getDeviceID() );
                            }
                            catch ( Throwable e ) {
                                e.printStackTrace( System.out );
                                String msg = e.getMessage();
                                RxLogWriter.writeLogMsg( msg, true );
                            }
                        }
                    }
                };
                progressthread.start();
            }
        }
        else {
            // export the voxel cube

            final Export3DDlg exportDlg = new Export3DDlg( this, m_ButtonExport, m_CLocalSettings, m_VoxelCube.getCImage().getPixelSize_mm() );
            // The dialog's choices are read first; the return value is checked after.
            exportDlg.setVisible( true );

            final int factor = exportDlg.getRescaleFactor();
            final int bitdepth = exportDlg.getBitDepth();
            final boolean includenerves = exportDlg.getIncludeNerves();
            final boolean includeimplants = exportDlg.getIncludeImplants();
            final boolean exportcropped = exportDlg.getExportCropped();
            final boolean anonymize = exportDlg.getAnonymize();
            final boolean includeproface = exportDlg.getExportProface();

            if ( exportDlg.getReturnValue() != 0 ) return;

            final int exportType = exportDlg.getExportType();
            String path = exportDlg.getPath();
            exportDlg.getViewSelection();
            boolean exportOriginal = exportDlg.getExportOriginal();

            final boolean exportOriginalFile = exportOriginal;

            // Export type 0 is written as a single enhanced DICOM file.
            final boolean exportEnhancedCT = (exportType == 0);

            final boolean createISOImage = exportDlg.getExportWithViewerToISOImage();
            final boolean writeToCD = exportDlg.getExportWithViewerToCD();
            final boolean exportWithViewer = exportDlg.getExportWithViewer();

            // An info file is written for the viewer, CD and ISO variants.
            final boolean createInfoFile = exportWithViewer || writeToCD || createISOImage;

            m_ProgressMonitor = new ProgressMonitor( this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100 );
            m_ProgressMonitor.setMillisToDecideToPopup( 0 );
            m_ProgressMonitor.setMillisToPopup( 0 );
            m_ProgressMonitor.setProgress( 1 );

            Thread progressthread = new Thread( "Export3DThread " + RxTimeTools.getDateTimeString() ) {

                @Override
                public void run() {
                    RawImage original = null;
                    boolean success = false;
                    boolean newalloc = false;
                    CImage cimage = null;
                    try {
                        // Original export at factor 1 uses the loaded volume itself; a higher
                        // factor uses a downsampled copy; otherwise a scaled copy in the current
                        // view's orientation (explorer for key E, else panoramic) is used.
                        // newalloc records whether a copy was made.
                        if ( exportOriginal ) {
                            if ( factor == 1 ) {
                                cimage = Img3DModule.this.m_VoxelCube.getCImage();
                            }
                            else {
                                // downsampled copy of the volume
                                System.out.println( "Img3DModule:onExportImage:getting downsampled:" + factor );
                                cimage = Img3DModule.this.m_VoxelCube.getDownSampledInstance( factor );
                                newalloc = true;
                            }
                        }
                        else {
                            // volume in the current view orientation
                            cimage = Img3DModule.this.m_VoxelCube.getScaledInstance( factor, 2, m_CurrentUI.getUIKey()
                                    .equals( "E" ) ? m_ExplorerOrientation : m_PanoramicOrientation );
                            newalloc = true;
                        }
                        m_ProgressMonitor.setProgress( 10 );
                    }
                    catch ( Throwable e ) {
                        e.printStackTrace( System.out );
                        String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
                        RxLogWriter.writeLogMsg( msg, e );
                        msg += "\n";
                        msg += e;
                        JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                    System.runFinalization();
                    System.gc();

                    if ( cimage != null ) {
                        // The image's RawImage before any change is kept so it can be put back at
                        // the end.
                        original = cimage.getRawImage();
                        // burn the nerves and implants if desired
                        if ( bitdepth == 12 || includenerves || includeimplants ) {
                            // burnNerves runs for a 12-bit export or when nerves or implants are
                            // included; otherwise only the maximum is set to 32767.
                            Img3DModule.this.burnNerves( cimage, bitdepth, includenerves, includeimplants, exportOriginalFile, factor, newalloc );
                        }
                        else {
                            cimage.getRawImage().setMaxValue( 32767 );
                        }

                        // crop to the slice controller's crop region
                        if(exportcropped){
                        	// Crop values are divided by the factor, and a negative extent moves
                        	// the start back. Example: factor 2, origin x 100, extent -40 gives
                        	// minX 30 and maxX 50.
                        	SliceController sc = Img3DModule.this.m_VoxelCubeUI.getController().getSliceController();
                        	int cox = (int) sc.getCropOriginX()/factor;
                        	int coy = (int) sc.getCropOriginY()/factor;
                        	int coz = (int) sc.getCropOriginZ()/factor;
                        	int cx = (int) sc.getCropX()/factor;
                        	int cy = (int) sc.getCropY()/factor;
                        	int cz = (int) sc.getCropZ()/factor;
                        	int minX = cox;
                        	if(cx<0){minX+=cx; cx=-cx;}
                        	int maxX = minX+cx;
                        	int minY = coy;
                        	if(cy<0){minY+=cy; cy=-cy;}
                        	int maxY = minY+cy;
                        	int minZ = coz;
                        	if(cz<0){minZ+=cz; cz=-cz;}
                        	int maxZ = minZ+cz;
                        	RawImage cur = cimage.getRawImage();
                        	if(minX<0) minX=0;
                        	if(minY<0) minY=0;
                        	if(minZ<0) minZ=0;
                        	// upper bounds are exclusive
                        	if(maxX>cur.getWidth()) maxX=cur.getWidth();
                        	if(maxY>cur.getHeight()) maxY=cur.getHeight();
                        	if(maxZ>cur.getNumFrames()) maxZ=cur.getNumFrames();
							System.out.println("Img3DModule:onExportImage:minX:" + minX + ":maxX:" + maxX + ":minY:"
									+ minY + ":maxY:" + maxY + ":minZ:" + minZ + ":maxZ:" + maxZ);
                        	// Cropping is skipped when the box covers the whole volume or is empty
                        	// in X or Y.
                        	if(!(minX==0 && maxX==cur.getWidth() && minY==0 && maxY==cur.getHeight() && minZ==0 && maxZ==cur.getNumFrames())&&!(minX==maxX)&&!(minY==maxY)){
								int ox = cur.getWidth();
								cur.getHeight();
								int nz = maxZ - minZ;
								int ny = maxY - minY;
								int nx = maxX - minX;
								short[] oframe;
								short[] nframe;
								short[][] newdata = new short[maxZ - minZ][];
								for (int i = minZ; i < maxZ; i++) {
									oframe = cur.getData16()[i];
									nframe = new short[ny * nx];
									newdata[i - minZ] = nframe;
									for (int y = minY; y < maxY; y++) {
										int sy = y - minY;
										int x;
										int sx;
										for (x = minX; x < maxX; x++) {
											sx = x - minX;
											// Source index is y * width + x in the full frame,
											// target index sy * nx + sx in the cropped frame.
											nframe[sy * nx + sx] = oframe[y * ox + x];
										}
									}
								}
								// The crop goes into a new RawImage, so the one cimage held (at
								// factor 1 the loaded volume's own) keeps its data and dimensions.
								cur = new RawImage(nx, ny, nz, newdata, null);
								cur.setMaxValue(cimage.getRawImage().getMaxValue());
								cimage.setRawImage(cur);
							}else{
								System.out.println("Img3DModule:onExportImage:no cropping needed");
							}
                        }
                        
                        // ---- Export the image ----
                        CStudy cstudy = null;
                        boolean useProcessedImage = true;

                        // The wait cursor stays until the finally block below.
                        Img3DModule.this.m_ImageController.resetCursor();
                        Img3DModule.this.setCursor( WAIT_CURSOR );

                        String filepath = path;

                        String viewerFolder = null;
                        String proFaceFilePath = "";
                        if (writeToCD || createISOImage) {
                            // For CD or ISO the temp viewer folder is wiped and recreated before
                            // writing.
                            viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
                            File fViewerFolder = new File(viewerFolder);
                            // delete existing images folder
                            if( fViewerFolder.exists()) {
                                FileTools.deleteAllFiles(fViewerFolder);
                            }
                            fViewerFolder.mkdirs();
                        }
                        else {
                        	viewerFolder = exportDlg.getFolder() + File.separator;
                        }

                        boolean addViewer = exportWithViewer || writeToCD || createISOImage;

                        try {
                            try {
                                String sourceAeTitle = m_CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );

                                CDecodedImage cdi = new CDecodedImage( cimage );
                                cdi.m_WindowCenter = Img3DModule.this.m_ImageController.getVoxelCubeLevel() + Integer.parseInt( "-1000" );

                                cdi.m_WindowWidth = Img3DModule.this.m_ImageController.getVoxelCubeWindow();
                                cdi.setMaxValue( cimage.getRawImage().getMaxValue() );
                                boolean sendVOI_LUT = false;

                                String[] forcedSOPClasses = null;
                                String[] forcedModalities = null;

                                if (!writeToCD && !createISOImage) {
                                    // write the image to disk if not burning to DVD/CD
                                    if ( addViewer ) {
                                        // With the viewer, the file moves into an images
                                        // subfolder: "/out/vol.dcm" becomes "/out/images/vol.dcm".
                                        int lastIndex = filepath.lastIndexOf( FileTools.getFileSeparator() );
                                        if ( lastIndex > 0 ) {
                                            String path1 = filepath.substring( 0, lastIndex );
                                            String filename = filepath.substring( lastIndex );

                                            path1 += FileTools.getFileSeparator() + "images";
                                            File f = new File( path1 );
                                            f.mkdirs();
                                            filepath = path1 + filename;
                                        }
                                    }

                                    if ( exportEnhancedCT ) {
                                        // Enhanced exports get ".dcm" appended when missing.
                                        if ( !filepath.toLowerCase().endsWith( ".dcm" ) ) {
                                            filepath += ".dcm";
                                        }
                                    }

                                    LinkedList<String> exportedNames = DcmImage.saveImage( sourceAeTitle, m_CPatient, cdi, true, exportEnhancedCT, cstudy, filepath, m_ProgressMonitor, false, anonymize, 1, sendVOI_LUT, forcedSOPClasses, forcedModalities );
                                    if(includeproface){
                                    	proFaceFilePath = filepath;
                                    	// The ProFace export path replaces ".dcm" with ".pro";
                                    	// e.g. "vol.dcm" becomes "vol.pro".
                                    	if(proFaceFilePath.toLowerCase().endsWith(".dcm")) proFaceFilePath = proFaceFilePath.substring(0, proFaceFilePath.length() - 4) + ".pro";
                                    	SurfaceScanUI.exportProFace(proFaceFilePath, m_ImageController);
                                    }
                                    String infofileImgPath = filepath;
                                    // A multi-file export names the info file after its first file
                                    // in sorted order.
                                    if(!exportEnhancedCT && exportedNames != null && exportedNames.size() > 0) { // get the name of the first slice
                                        // use filepath of first slice only
                                        Collections.sort(exportedNames);
                                        infofileImgPath = exportedNames.getFirst();
                                    }

                                    if (createInfoFile) {
                                        if(includeproface){
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, proFaceFilePath);
                                        }else{
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, null);
                                        }                                        
                                    }

                                    // An original export at factor 1 also stores the current view
                                    // and image values next to the file.
                                    if ( exportOriginalFile && factor == 1 ) {
                                        Img3DModule.this.m_ImageController.storeCurrentView();

                                        DicomTools.storeCImageValues( cimage, filepath );
                                    }
                                }
                                else {
                                    // create a temporary folder for writing the images into before burning directly to DVD/CD
                                    String newFolder = viewerFolder + "images" + FileTools.getFileSeparator();
                                    File f = new File(newFolder);
                                    f.mkdirs();

                                    // CD and ISO use "Rx3D.DCM", or a patient-based name when
                                    // global setting 56 is above 0.
                                    String fileName = "Rx3D.DCM";
                                    if(m_CPatient != null) {
                                        // use patient data in the file name if the setting is on
                                        if(RxSettings.getGN(56, 0) > 0) {
                                            fileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, null, "Rx3D.DCM");
                                        }
                                    }

                                    // we add the std filename Rx3D because we create a viewer and burn it to CD/DVD or ISO
                                    filepath = newFolder + fileName;
                                    if ( exportEnhancedCT ) {
                                        if ( !filepath.toLowerCase().endsWith( ".dcm" ) ) {
                                            filepath += ".dcm";
                                        }
                                    }
                                    // and now write to the ImageFolder
                                    m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);
                                    LinkedList<String> exportedNames = DcmImage.saveImage( sourceAeTitle, m_CPatient, cdi, true, exportEnhancedCT, cstudy, filepath, null, false, anonymize, 1, sendVOI_LUT, forcedSOPClasses, forcedModalities );
                                    if(includeproface){
                                    	proFaceFilePath = filepath;
                                    	if(proFaceFilePath.toLowerCase().endsWith(".dcm")) proFaceFilePath = proFaceFilePath.substring(0, proFaceFilePath.length() - 4) + ".pro";
                                    	RxLogWriter.writeLogMsg("Exporting ProFaces.");
                                    	SurfaceScanUI.exportProFace(proFaceFilePath, m_ImageController);
                                    }
                                    
                                    String infofileImgPath = filepath;
                                    if(!exportEnhancedCT && exportedNames != null && exportedNames.size() > 0) { // get the name of the first slice
                                        // use filepath of first slice only
                                        Collections.sort(exportedNames);
                                        infofileImgPath = exportedNames.getFirst();
                                    }

                                    if (createInfoFile) {
                                        if(includeproface){
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, proFaceFilePath);
                                        }else{
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, null);
                                        }                                        
                                    }

                                    if ( exportOriginalFile && factor == 1 ) {
                                        Img3DModule.this.m_ImageController.storeCurrentView();

                                        DicomTools.storeCImageValues( cimage, filepath );
                                    }
                                }

                                success = true;
                            }
                            catch ( Throwable e ) {
                                e.printStackTrace( System.out );
                                String msg = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + filepath + "\n" + e;
                                RxLogWriter.writeLogMsg( msg, true );
                                JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                            }
                        }
                        finally {
                            Img3DModule.this.setCursor( DEFAULT_CURSOR );
                        }

                        // CD burning reports 25..100 %, ISO writing to the chosen path 25..100 %,
                        // and the plain viewer 99..100 %; CD and ISO remove their temp files
                        // afterwards.
                        if ( addViewer ) {
                            if (writeToCD) {
                                // burn the prepared export folder to CD/DVD
                                ExportTools.exportWithViewerAndBurn(Img3DModule.this, viewerFolder, m_App, m_ProgressMonitor, 25, 100);
                                // remove temp files and folder
                                deleteExportTempFiles();
                            }
                            else if (createISOImage) {
                                // write the prepared export folder to an ISO image
                                String isoImageFilename = path;

                                ExportTools.exportWithViewerToISO(Img3DModule.this, isoImageFilename, viewerFolder, m_App, m_ProgressMonitor, 25, 100);
                                // remove temp files and folder
                                deleteExportTempFiles();
                            }
                            else if (exportWithViewer) {
                                ExportTools.exportWithViewer(Img3DModule.this, viewerFolder, m_App, m_ProgressMonitor, 99, 100);
                            }
                        }
                    }

                    m_ProgressMonitor.close();

                    // Reattaches the RawImage object that cimage held before burnNerves and the
                    // crop, which both put their result into a new object.
                    if ( original != null ) {
                        cimage.setRawImage( original );
                    }

                    // Settings are saved only after a successful write.
                    if ( success ) {
                        try {
                            exportDlg.updateSettings( m_BaseProxy, m_ClientWorkstation.getDeviceID() );
                        }
                        catch ( Throwable e ) {
                            e.printStackTrace( System.out );
                            String msg = e.getMessage();
                            RxLogWriter.writeLogMsg( msg, true );
                            JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                        }
                    }
                }
            };
            progressthread.start();
        }
    }

    /**
     * The info file path is the image path with its extension replaced by ".txt", or ".txt"
     * appended when there is none; e.g. "/x/a.dcm" gives "/x/a.txt".
     */
    private void writeImageInfoFile(String imgPath, CDecodedImage cdi, boolean anonymize, boolean enhancedCT, String proFaceFilePath)
    {
        String infoPath=imgPath+".txt";
        int suffixIndex = imgPath.lastIndexOf(".");
        if (suffixIndex>0)
            infoPath=imgPath.substring(0,suffixIndex) + ".txt";

        CPerson provider = m_CUser.getCPerson();

        ImgExporter.writeInfoFile(cdi, "dcm", m_CPatient, provider, infoPath, anonymize,enhancedCT, proFaceFilePath);
    }

    /**
     * Clamps voxel values below a ceiling and writes nerves and implants into the volume as label
     * values just above it, one value each. The ceiling is 4095 for 12 bits, otherwise 32767,
     * minus the number of included nerves and implants. Example: 12 bits, 2 nerves and 3 implants
     * give ceiling 4090, nerves 4091 and 4092, implants 4093 to 4095.
     */
    public void burnNerves(CImage cimage, int bitdepth, boolean includenerves, boolean includeimplants, boolean exportOriginal, int factor, boolean newalloc)
    {

        try
        {
            // Including nerves forces implants too, so labels for both are reserved together.
            // Implants are burned whenever they are included, nerves only when included.
            if (includenerves) includeimplants=true;
            // Unreachable for the callers in this class, which only call with 12 bits or with
            // nerves or implants.
            if (bitdepth!=12 && !includenerves && !includeimplants)
            {
                cimage.getRawImage().setMaxValue(32767);
                return;
            }

            RawImage original = cimage.getRawImage();
            short newdata[][]=null;
            // A copy made for the export is overwritten in place; otherwise new arrays are
            // allocated, so the loaded volume's data is not changed.
            if (newalloc)
                newdata=original.getData16();
            else
                newdata=new short[original.getNumFrames()]  [original.getWidth()*original.getHeight()];
            RawImage temp=new RawImage(original.getWidth(),original.getHeight(),original.getNumFrames(),newdata,null);
            short odata[][]=original.getData16();
            int max=32767;
            if (bitdepth==12) max=4095;

            CubeOrientation orientation;
            // Original exports use a fresh orientation over the cube, other exports the
            // orientation of the current view.
            if (exportOriginal)
                orientation = new CubeOrientation(m_VoxelCube);
            else
                orientation = m_CurrentUI.getUIKey().equals("E")? m_ExplorerOrientation :  m_PanoramicOrientation;

            Hashtable<Integer,SplineModel> nerves=m_ImageController.getNerves(orientation);
            if (includenerves)
                if (nerves!=null && !nerves.isEmpty())
                    max-=nerves.size();
            Hashtable<Integer, ImplantModel> implants=m_ImageController.getImplants(orientation);
            if (includeimplants)
                if (implants!=null && !implants.isEmpty())
                    max-=implants.size();

            for (int i=0; i<newdata.length; i++)
                for (int j=0; j<newdata[i].length; j++)
                {
                    // Values above the ceiling are lowered to it, freeing the label values.
                    int v=odata[i][j];
                    if (v>max)
                        v=max;
                    newdata[i][j]=(short)v;
                }

            //Image Data is of bitdepth 12
            if (bitdepth==12)
                temp.setMaxValue(4095);
            else
                temp.setMaxValue(32767);
            // The image now holds the clamped data; the caller restores the previous RawImage
            // after exporting.
            cimage.setRawImage(temp);

            double factord=factor;

            if (includenerves || includeimplants)
            {
                int cval=max+1;

                int xOrig=original.getWidth();
                int yOrig=original.getHeight();
                int zOrig=original.getNumFrames();

                if (includenerves)
                for (int key : nerves.keySet())
                {
                    SplineModel nerve=nerves.get(key);
                    // Radius in voxels is half the nerve diameter divided by the voxel size in mm;
                    // e.g. 2.5 mm at 0.2 mm gives 6.25, rounded to 6.
                    double hdiam = nerve.getDiameter()/2.0 / cimage.getPixelSize_mm();
                    int ir = (int)(hdiam + 0.5);

                    RxPoint3d[] coords=nerve.getSplineAsPoints(!exportOriginal);

                    for (RxPoint3d p: coords)
                    {
                        // Spline points are divided by the factor and rounded; e.g. x 101 at
                        // factor 2 gives 51.
                        int x=(int)(p.m_X/factord+0.5);
                        int y=(int)(p.m_Y/factord+0.5);
                        int z=(int)(p.m_Z/factord+0.5);

                        // Points outside the volume are skipped.
                        if (x>=0 && x<xOrig && y>=0 && y<yOrig && z>=0 && z<zOrig)
                        {
                            newdata[z][y*xOrig+x]=(short)cval;

                            // For radii above 1, a cube from -ir to ir - 1 around the point is
                            // scanned and voxels within the radius take the label.
                            if (ir>1)
                            {
                                for (int nz=z-ir; nz<z+ir; nz++)
                                    for (int ny=y-ir; ny<y+ir; ny++)
                                        for (int nx=x-ir; nx<x+ir; nx++)
                                        {
                                            double d = Math.sqrt( (nz-z)*(nz-z)+(ny-y)*(ny-y)+(nx-x)*(nx-x) );
                                            if (d<=hdiam)
                                                if (nx>=0 && nx<xOrig && ny>=0 && ny<yOrig && nz>=0 && nz<zOrig)
                                                    newdata[nz][ny*xOrig+nx] = (short)cval;
                                        }
                            }
                        }
                    }
                    // Each nerve gets the next label value.
                    cval++;
                }

                // Implants are rasterized slice by slice: an RGB image is cleared to black, the
                // implant's projection at z * factor is drawn scaled by 1/factor, and every
                // non-black pixel takes the implant's label in that slice.
                BufferedImage implant_draw=new BufferedImage(xOrig, yOrig, BufferedImage.TYPE_INT_RGB);

                Graphics2D g2=implant_draw.createGraphics();
                int[] datab = ((DataBufferInt) implant_draw.getRaster().getDataBuffer()).getData();

                for (int key : implants.keySet())
                {
                    ImplantModel implant = implants.get(key);

                    for (int z = 0; z < zOrig; z++)
                    {
                        try
                        {
                            // The implant's vox file bytes are read and handed to it on every
                            // slice; a failure is printed and that slice is still drawn.
                            String voxFile=m_ImageController.getVoxFile(implant.getSourceFile());
                            byte[] voxBytes= Obfuscator.getCryptedFileAsByteArray(voxFile);
                            implant.updateVoxelFile(voxBytes);
                        }
                        catch ( Exception e)
                        {
                            e.printStackTrace(System.out);
                        }

                        Implant2D imp2 = implant.getH2DProjection(z*factor);

                        if (imp2!=null)
                        {
                            g2.setColor(Color.BLACK);
                            g2.fillRect(0,0,xOrig,yOrig);
                            imp2.drawOnImage(implant_draw, true, false,1./factor, 0, 0, false);

                            int black = Color.BLACK.getRGB();

                            for (int by=0; by<yOrig; by++)
                            for (int bx=0; bx<xOrig; bx++)
                            if (datab[by*xOrig+bx]!=black)
                            {
                                newdata[z][by*xOrig+bx]=(short)cval;
                            }
                        }
                    }
                    cval++;
                }
                g2.dispose();
            }
        }
        catch (Throwable e)
        {
            // On failure a message is shown, and the image may keep the data already written.
            String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
            RxLogWriter.writeLogMsg(msg,e);
            msg+="\n"; msg+=e;
            JOptionPane.showMessageDialog(this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Removes the temp viewer folder used for CD and ISO exports and its jre subfolder; errors are
     * logged.
     */
    private void deleteExportTempFiles()
    {
        try
        {
            String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" +  File.separator;
            File fViewerFolder = new File(viewerFolder);
            if (fViewerFolder.exists())
                    FileTools.deleteAllFiles(fViewerFolder);

            File fJre = new File(viewerFolder + "jre/");
            if (fJre.exists())
                    FileTools.deleteAllFiles(fJre);
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("Img3DModule: deleteExportTempFiles: ",e);
        }
    }

    /**
     * Shows a file chooser in the system look and feel, starting in the last import folder. On
     * approval the folder is remembered and the chosen files are returned (one file wrapped in an
     * array when single selection); cancel returns null.
     */
    private File[] chooseDicomFiles(boolean multiSelectionEnabled)
    {
        Frame parentFrame = m_App.getMainFrame();

        UITools.setSystemLookAndFeel();

        JFileChooser chooser = null;
        if (m_ImportFolder != null)
            chooser = new JFileChooser(m_ImportFolder);
        else
            chooser = new JFileChooser();

        chooser.setMultiSelectionEnabled(multiSelectionEnabled);

        boolean isDicom = true;

        int returnVal = chooser.showOpenDialog(parentFrame);
        // The application look and feel is restored right after the chooser closes.
        UITools.setRomexisLookAndFeel();

        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            m_ImportFolder = chooser.getCurrentDirectory();

            if (multiSelectionEnabled)
            {
                //Multiframe
                return chooser.getSelectedFiles();
            }
            else
            {
                //Singleframe
                File file = chooser.getSelectedFile();
                File[] files = new File[] {  file };

                return files;
            }
        }

        return null;
    }

    protected void onSendProModel()
    {
        // The model dialog works through the image controller.
        ProModel pm=new ProModel(this, m_ImageController);
        pm.setVisible(true);
    }

    /**
     * Builds one volume from many single-frame files. It needs import authorization and a non-busy
     * explorer and unloads the current image. A worker reads each file: DICOM files are kept only
     * for modality CT or SC with 16 bits; TIFF, JPG and PNG files become frames with fixed pixel
     * size; an XML file is kept aside. Then it trims to one series, requires two frames, shows a
     * preview, merges, inserts and loads the volume.
     */
    protected void onImportDicomImageSF()
    {
        final Img3DModule cmodule = this;
        if (m_ImagingServices != null && m_ImagingServices.authorizedForImport() == true)
        {
            if (m_VoxelCubeUI.isBusy())
            {
                JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
                return;
            }

            final boolean multiSelectionEnabled = true;
            final File[] files = chooseDicomFiles(multiSelectionEnabled);

            if (files == null)
                return;

            //Unset previous image
            setCImage(null, false);

            m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(0);
            m_ProgressMonitor.setMillisToPopup(0);
            m_ProgressMonitor.setProgress(1);

            Thread progressthread = new Thread("Import3DThread " + RxTimeTools.getDateTimeString())
            {
                public void run()
                {
                    LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

                    int numRejected = 0;
                    // Reading uses 90 % of the monitor; e.g. 30 files advance 3 % each.
                    double step = 90.0 / files.length;
                    double proc = 0;
                    for (int n=0; n<files.length; n++)
                    {
                        m_ProgressMonitor.setProgress((int)proc);
                        proc += step;
                        m_ProgressMonitor.setNote(ResImg3D.L_FRAME + " " + (n+1) + "/" + files.length);

                        String fileName = files[n].getName();
                        // Anything not ending in .tiff, .tif, .jpg, .png or .xml is read as DICOM.
                        if (fileName.toLowerCase().endsWith(".tiff") == false
                            && fileName.toLowerCase().endsWith(".tif") == false
                            && fileName.toLowerCase().endsWith(".jpg") == false
                            && fileName.toLowerCase().endsWith(".png") == false
                            && fileName.toLowerCase().endsWith(".xml") == false
                          )
                        {

                            DcmImage dcmImage = new DcmImage();
                            dcmImage.m_DoGarbaceCollection = false;
                            try
                            {
                                dcmImage.loadFile(files[n]);
                            }
                            catch(Throwable e)
                            {
                                // An unreadable DICOM file asks whether to go on; no stops the
                                // whole import.
                                int ret = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                                                ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" +
                                                files[n].getAbsolutePath() + "\n" +
                                                e + ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
                                                ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                                if (ret != JOptionPane.YES_OPTION)
                                {
                                    m_ProgressMonitor.close();
                                    return;
                                }
                                else
                                    continue;
                            }

                            dcmImage.m_DoGarbaceCollection = true;
                            CDecodedImage cdimage = dcmImage.getCDImage();

                            String modality = cdimage.getCImage().getStringAttrib(6);
                            int depth = cdimage.getBitsPerPixel();

                            // A rejected file is counted, and the counts decide the warnings
                            // below.
                            if ((modality.equals("CT") == false && modality.equals("SC") == false) || depth != 16)
                                numRejected ++;
                            else
                                cdimages.add(dcmImage.getCDImage());
                        }
                        else
                        {
                            if (!fileName.toLowerCase().endsWith(".xml"))
                            {
                                byte[] arrImage=null;
                                try
                                {
                                    arrImage = FileTools.readAsBytes(files[n]);
                                }
                                catch (Throwable ex)
                                {
                                    ex.printStackTrace(System.out);
                                    return;
                                }

                                ImageInfo imageInfo = new ImageInfo();
                                String format = files[n].getName().toLowerCase();
                                imageInfo.setImageFormat("dcm");
                                // Image files get source 3, pixel size 160 and attribute 15 with
                                // 0.16.
                                imageInfo.setImageSource(3);
                                imageInfo.setPixelSize(160);
                                CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);
                                try
                                {
                                    BufferedImage m_OrigImage = ImageTools.loadFromByteArr(arrImage, imageInfo.getImageFormat());
                                    cdimage.setImage(m_OrigImage, false);
                                    cdimage.getCImage().resetImageArr();

                                }
                                catch (Throwable ex)
                                {
                                    ex.printStackTrace(System.out);
                                }

                                LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
                                if (attrs == null) attrs = new LinkedList<ImageAttrib>();
                                ImageAttrib at1 = new ImageAttrib();
                                at1.setAttribType(15);
                                at1.setDoubleValue(0.16);
                                attrs.add(at1);
                                cdimage.getCImage().setAttributes(attrs);
                                cdimages.add(cdimage);
                            }

                        }
                    }

                    // All files rejected stops the import; some rejected only warns.
                    if (numRejected > 0)
                    {
                        if (numRejected == files.length)
                        {
                            m_ProgressMonitor.close();
                            JOptionPane.showMessageDialog( cmodule, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES, ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        else
                            JOptionPane.showMessageDialog( cmodule, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED, ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                    }

                    /*
                     * There might be a chance of having different image series in folder.
                     * First try to sort and trim the images
                     */
                    String seriesInstanceUID = cdimages.isEmpty() ? null : cdimages.getFirst().getCImage().getStringAttrib(16);
                    // Series trimming runs only when the first frame carries a series UID.
                    if (seriesInstanceUID != null)
                    {
                        int sizeBefore = cdimages.size();
                        seriesInstanceUID = sortAndTrimBySeries(cdimages);
                        int sizeAfter = cdimages.size();
                        // A shorter list means frames from other series were dropped, which the
                        // user is told.
                        if (sizeBefore != sizeAfter)
                        {
                            JOptionPane.showMessageDialog( cmodule,
                                    ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + seriesInstanceUID + ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        }
                    }

                    int numFrames = cdimages.size();
                    // At least two frames are needed for a volume.
                    if (numFrames < 2)
                    {
                        m_ProgressMonitor.close();
                        JOptionPane.showMessageDialog( cmodule, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES, ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    CDecodedImage firstImage = cdimages.getFirst();
                    final int width = firstImage.getWidth();
                    final int height = firstImage.getHeight();

                    // Modal preview with a slider over the frames; OK only closes it, and the
                    // import goes on after it closes.
                    class SFImport extends RxDialog
                    {
                        public SFImport(String title)
                        {
                            super(m_App.getMainFrame(), title, true, true);

                            Dimension d = new Dimension(width,height);

                            Container co = getContentPane();
                            co.setLayout(new BoxLayout(co,BoxLayout.Y_AXIS));

                            // The paint code draws only indices inside the list, so the slider's
                            // top value numFrames shows nothing.
                            final JSlider frameSlider = new JSlider(0, 0, numFrames, numFrames / 2 - 1);

                            final JPanel framePanel = new JPanel()
                            {
                                public void paint(Graphics g)
                                {
                                    super.paint(g);

                                    int cframe = frameSlider.getValue();

                                    if (cframe >= 0 && cframe < cdimages.size())
                                    {
                                        CDecodedImage cd = cdimages.get(cframe);

                                        BufferedImage shownImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                                        short[] data = ((DataBufferUShort)shownImage.getRaster().getDataBuffer()).getData();

                                        BufferedImage image = cd.getImage();
                                        short[] buf = ImageTools.getArray16(image);
                                        int size = width * height;

                                        for (int i=0; i<size; i++)
                                        {
                                            int v = buf[i] & 0xffff;
                                            // Values are multiplied by 16 and capped at 65535 for
                                            // display; e.g. 4095 becomes 65520 and 5000 becomes
                                            // 65535.
                                            v *= 16;
                                            if (v > 65535) v = 65535;
                                            data[i] = (short)v;
                                        }


                                        g.drawImage(shownImage, 0, 0, null);
                                        g.setColor(Color.WHITE);
                                        g.drawString(cframe+"/"+numFrames, 20, 20);
                                    }
                                }
                            };

                            frameSlider.getModel().addChangeListener(new ChangeListener()
                            {
                                public void stateChanged(ChangeEvent e)
                                {
                                    framePanel.repaint();
                                }
                            });

                            co.add(framePanel);
                            co.add(frameSlider);

                            framePanel.setSize(d);
                            framePanel.setPreferredSize(d);
                            framePanel.setMaximumSize(d);
                            framePanel.setMinimumSize(d);

                            addOkCancelPanel();
                            pack();
                        }

                        public void onOK()
                        {
                            dispose();
                        }

                        protected int getHelpCode()
                        {
                            return 0;
                        }
                    }

                    RxDialog previewDlg = new SFImport(ResImg.L_IMPORT_DICOM_SF);
                    previewDlg.setVisible(true);

                    m_ProgressMonitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
                    m_ProgressMonitor.setProgress(90);

                    String xmlFile = null;

                    CImage cimage=null;
                    try
                    {
                        // The frames are merged into one multi-frame image for the current
                        // patient.
                        cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient);
                        xmlFile = null;
                        for (int i = 0; i < files.length; i++)
                        {
                            // The last file ending in "xml" is used for the image values; the file
                            // array is cleared as it goes.
                            if (files[i].getName().endsWith("xml"))
                                xmlFile = files[i].getAbsolutePath();

                            files[i] = null;
                        }

                        cdimages.clear();
                    }
                    catch (Throwable e)
                    {
                        for (int i = 0; i < files.length; i++)
                            files[i] = null;
                        cdimages.clear();
                        m_ProgressMonitor.close();
                        JOptionPane.showMessageDialog( cmodule,
                            ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + e,
                            ResImg.L_IMPORT_DICOM_SF,
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    m_ProgressMonitor.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
                    m_ProgressMonitor.setProgress(91);


                    try
                    {
                        RawImage rawImage = cimage.getRawImage();

                        CImage savedImage = insertImage(cimage);

                        //the inserted image will have only attrib values, so copy the RawImage back

                        cimage.updateContents(savedImage);
                        cimage.setRawImage(rawImage);

                        boolean addToList = true;

                        // The XML values are applied after the insert.
                        if (xmlFile != null)
                            DicomTools.setCImageValues(cimage, xmlFile);

                        setCImage(cimage, addToList);
                        m_ProgressMonitor.close();

                        // The explorer is selected to show the new volume.
                        m_TabbedPane.setSelectedIndex(1);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace(System.out);

                        m_ProgressMonitor.close();

                        JOptionPane.showMessageDialog(cmodule, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            progressthread.start();
        }
    }

	
	/**
	 * Import ProFace image files. 
   */
	public void onImportProFaceImage() {
		// Lets the user choose one file, imports it for the current patient, builds the surface
		// scan UI if needed, and loads the imported image, adding it to the list.
		Frame parentFrame = m_App.getMainFrame();
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null) { //if the last import folder exists use as default
			chooser = new JFileChooser(m_ImportFolder);
		} else {
			chooser = new JFileChooser();
		}
		chooser.setMultiSelectionEnabled(false);
		int returnVal = chooser.showOpenDialog(parentFrame);
		UITools.setRomexisLookAndFeel();

		File file = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			m_ImportFolder = chooser.getCurrentDirectory();
			file = chooser.getSelectedFile();

			CImage savedProFaceCImage = importProFaceImage(file, m_CPatient);
			//ProFaces (only) are shown on the surfacescan UI location,
			if (!m_SurfaceScanInitDone) {
				initSurfaceScanPanel(m_SurfaceScanIndex); //Create SurfaceScan UI if not already done.
			}
			boolean addToList = true;
			// Unloading first makes the previous image's write-back happen before the new image
			// loads.
			setCImage(null, false);
			setCImage(savedProFaceCImage, addToList);
		}
	} //end of onImportProFaceImage()


	/**
	 * Actually imports the provided ProFace image file into database and server.
   * @param proFile the ProFace image data file
   * @param cpatient target patient for the import
   * @return CImage the imported ProFace image as CImage for given patient
	 */
	public CImage importProFaceImage(File proFile, CPatient cpatient) {
		// Reads and parses the file, builds a type-8 image record, inserts it for cpatient, stores
		// the disabled-triangle bits as image file 300 when present, updates the record and
		// thumbnail, and attaches the raw file bytes. Errors after parsing are printed, and the
		// method returns whatever was saved, possibly null.
		byte[] profaceData = null; //profaceData is data as read from a ProFace image file.
		ProFaceImage pfi = null;
		try {
			profaceData = FileTools.readAsBytes(proFile);
			ProFaceImageReader pfReader = new ProFaceImageReader(profaceData);
			pfi = pfReader.getProFaceImage();
			if (pfi == null) {
				throw new Exception("ProFaceImage Error");
			}
		} catch (Exception e) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
		}

		BufferedImage thumbImage = pfi.getThumbnail();
		CImage savedProFaceCImage = null;
		try { // createCImage
			CImage cimage = //profaceData is passed so CImage conversion info is incl. in SurfaceScanImage
				//pfi has the ProFace image data (serial number, scanning day&time)
				createCImageFromProfaceData(profaceData, pfi, m_CPatient, m_CUser);
			if (m_ImagingProxy != null) {
				savedProFaceCImage = insertImage(cimage, cpatient);
				boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
				//saving data for excluded triangles
				if (disabledTriangleArray != null) {
					// The booleans are packed into a bit array for the grid's triangles.
					byte[] triangleBitArray =	ProFaceImageReader.getDisabledTriangleBitArray
					   (pfi.getGridWidth(), pfi.getGridHeight(), disabledTriangleArray);
					//triangleBitArray has different size to disabledTriangleArray as it bitwise
					if (triangleBitArray != null) {
						int userID = m_CUser.getPersonID();
						ImageAttrib attrib = 
						//image header attribute savedProFaceCImage with updated content triangleBitArray
							m_ImagingProxy.saveImageSpecificBinaryFile
						    (userID, savedProFaceCImage, 300, triangleBitArray);
						if (attrib != null) {
							savedProFaceCImage.replaceAttribute(attrib);
						}
					}
				}
				// The record is updated again so it includes the attribute added above.
				savedProFaceCImage = m_ImagingProxy.updateImage(savedProFaceCImage); 
				
				if (thumbImage != null) {
					updateProFaceThumbnail(savedProFaceCImage, thumbImage);
				}
			}
			savedProFaceCImage.setSurfaceScanImage(profaceData);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return savedProFaceCImage;
	} //end of importProFaceImage()


	/**
	 * Creates a CImage out of the ProFace image file data
   * @param profaceData raw data as read from the ProFace image file
   * @param pfi ProFaceImage has ProFace image data as decoded (includes thumbnail image data)
   * @param patient is the CPatient object for the patient
   * @param cuser the user that is loggen in the app.
	 * @return CImage (partially) created from the ProFace image file data
   * @throws Exception 
	 */
	private CImage createCImageFromProfaceData(byte[] profaceData, 
		 ProFaceImage pfi, CPatient patient, CUser cuser) throws Exception {
		// Builds the record: type 8, subtype 100, 8 bits, format "pro", source 7, the scanner
		// serial in parameter 500, the scan date and time, the grid size in attributes 600 and
		// 601, and, when an offset matrix exists, its translation (m03, m13, m23) in 301 to 303
		// and its Euler angles in 304 to 306.
		CImage cimage = null;

		ImageInfo imageInfo = new ImageInfo();
		if (patient != null) {
			imageInfo.setPatientID(patient.getPerson().getPersonID());
		}
		if (cuser != null) {
			imageInfo.setUpdatedBy(cuser.getPersonID());
		}
		imageInfo.setImageType(8);
		imageInfo.setImageSubType(100);
		imageInfo.setBitDepth(8);
		imageInfo.setImageFormat("pro");
		imageInfo.setImageSource(7);

		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		//sensor serial number is used to identify the scanner producing the image
		ImageParam sensorSerialNumber = new ImageParam();
		sensorSerialNumber.setParamNumber(500);
		sensorSerialNumber.setStringValue(pfi.getSerialNumber());
		imageParams.add(sensorSerialNumber);

		cimage = new CImage(imageInfo, null);
		cimage.setSurfaceScanImage(profaceData);
		cimage.setImageParams(imageParams); //the ProFace serial is stored here
		//image date and time from the scanning
		imageInfo.setImageDate(pfi.getDate());
		imageInfo.setImageTime(pfi.getTime());
		//grid width and height
		cimage.replaceAttribute(600, pfi.getGridWidth());
		cimage.replaceAttribute(601, pfi.getGridHeight());
		//setting manipulation values from the current transform matrice
		Matrix4d offset = pfi.getOffset();
		Vector3d eulerAngles = new Vector3d();
		if (offset != null) {
			MatrixOp.getEulerAngles(offset, eulerAngles);
			cimage.replaceAttribute(301, offset.m03);
			cimage.replaceAttribute(302, offset.m13);
			cimage.replaceAttribute(303, offset.m23);
			cimage.replaceAttribute(304, eulerAngles.x);
			cimage.replaceAttribute(305, eulerAngles.y);
			cimage.replaceAttribute(306, eulerAngles.z);
			//position of the image is imported as attributes
		}
		return cimage;
	} //end of createCImageFromProfaceData()


  /**
   * Inserts ProFace thumbnail image into database.
   * @param cimage the corresponding CImage
   * @param thumbImg the ProFace thumbnail image
   * @return true if succesful
   */
	public boolean updateProFaceThumbnail(CImage cimage, BufferedImage thumbImg) {
		// Sends a copy of the info with the thumbnail and attributes to replaceThumbnail and keeps
		// the attributes returned. A failure is shown and gives false.
		ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
		LinkedList<ImageAttrib> attribs = cimage.getAttributes();
		TransferImage transferImage = new TransferImage(thumbImg);
		CImage tcimage = new CImage(imageInfo, null);
		tcimage.setTransferImage(transferImage);
		tcimage.setAttributes(attribs);
		try {
			CImage updatedImage = m_ImagingProxy.replaceThumbnail(tcimage);
			attribs = updatedImage.getAttributes();
			cimage.setAttributes(attribs);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this,
				ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE
				+ "\n\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.out);
			return false;
		}

		return true;
	}

	/**
	 * Inserts for the current patient.
	 */
	public CImage insertImage(CImage cimage) throws Exception {
		return insertImage(cimage, m_CPatient);
	}

	/**
	 * Inserts an image. For type-5 volumes with global setting 185 equal to 0, voxels above 4095
	 * (read unsigned) are set to 4095 in place. If the proxy's path exists on this machine, the
	 * record is inserted with an empty RawImage, the pixels are put back, and the DICOM is written
	 * locally to the file name in attribute 1 of the saved record. Otherwise, and for all other
	 * types, the full image goes to the server.
	 */
	public CImage insertImage(CImage cimage, CPatient cpatient) throws Exception {
		CImage savedImage = null;
		if (cimage.getImageInfo().getImageType() == 5) {
			int bitdepth =
				RxSettings.getGN(185, 0);
			if (bitdepth == 0) {
				System.out.println("Img3DModule:insertImage:12-bit check on");
				//check image for 12 bit validity
				RawImage ri = cimage.getRawImage();
				if (ri != null) {
					short[][] data = ri.getData16();
					if (data != null) {
						for (int i = data.length; --i >= 0;) {
							for (int j = data[i].length; --j >= 0;) {
								// Example: 5000 becomes 4095, and a stored -1, read unsigned as
								// 65535, also becomes 4095.
								int d = data[i][j] & 0xffff;
								if (d > 4095) {
									data[i][j] = 4095;
								}
							}
						}
					}
				}
			}

			//find full path for image
			String path = null;
			try {
				path = m_ImagingProxy.getImagePath(cimage.getImageInfo());
			} catch (Exception ex) {
			}

			boolean serverWrite = true;
			if (path != null) {
				File p = new File(path);
				if (p.exists()) {
					serverWrite = false;
					RawImage orig = cimage.getRawImage();
					// The empty RawImage keeps pixel data out of the insert call.
					RawImage dummy = new RawImage(0, 0, 0, (short[][]) null, null);
					cimage.setRawImage(dummy);
					//insert the image record with empty pixel data, the pixels are written locally below
					savedImage = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
						m_ClientWorkstation.getDeviceID(), false, path);
					cimage.setRawImage(orig);
					//create cdecodedimage and export to local path
					String fileName = savedImage.getStringAttrib(1);
					// Without a file name the record already exists, yet the exception stops the
					// local write.
					if (fileName == null || fileName.trim().length() < 1) {
						throw new Exception("Could Not Get FileName Attr From Server");
					}
					CDecodedImage cdimage = new CDecodedImage(cimage);
					String clientAeTitle = "ROMEXIS";
					boolean sendAnnotations = false;
					boolean sendLUT = false;
					String[] forcedSOPClasses = null;
					String[] forcedModalities = null;
					System.out.println("Img3DModule:insertImage:writing image to local file:" + fileName);
					DcmImage.saveImage(clientAeTitle, cpatient, 
						cdimage, false, true, null, fileName, null, 
						sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities);
				}
			}
			if (serverWrite) {
				savedImage = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
					m_ClientWorkstation.getDeviceID(), false);
			}
		} else { //not imageType CT
			savedImage = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
				m_ClientWorkstation.getDeviceID(), false);
		}
		return savedImage;
	}

	/** duplicate code to import to multiframe dicom images */
	private void onImportDicomImageMF() {
		// Needs import authorization and a non-busy explorer. The user picks one file, the image
		// is unloaded, and the import dialog reads the file. On OK, the decoded image takes values
		// from that file through DicomTools and is loaded and listed; the dialog's image is then
		// released.
		if (m_ImagingServices == null || !m_ImagingServices.authorizedForImport()) {
			return;
		} else if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog
				(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		boolean isDicom = true;
		boolean multiSelectionEnabled = false;
		File[] files = chooseDicomFiles(false);
		if (files == null || files.length <= 0) {
			return;
		}
		File file = files[0];

		setCImage(null, false);
		System.runFinalization();
		System.gc();
		ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), 
			ResImg.L_IMPORT_DICOM,
			file, true,
			m_ImagingProxy, m_CPatient, m_CUser, m_ClientWorkstation.getDeviceID(),
			false, false,
			-1, null, -1.0, m_WorklistEntry);
		importDlg.setVisible(true);

		int returnValue = importDlg.getReturnValue();
		if (returnValue == JOptionPane.OK_OPTION) {
			CDecodedImage cdimage = importDlg.getImage();

			if (cdimage != null) {
				boolean addToList = true;
				CImage cimage = cdimage.getCImage();
				DicomTools.setCImageValues(cimage, file.getAbsolutePath());
 
				setCImage(cimage, addToList);
			}

			//free cdicommImage resources
			importDlg.resetImage();

		}
	} //end of onImportDicomImageMF()


	/**
	 * Interface to read image data from database/server
   * @param info images as ImageIngo to be read
   * @return CImage containing the read CImage
	 */
	public CImage readImageDataForStitching(ImageInfo info) {
		// Reads an image for stitching without showing it.
		return readImageFromDB(info, false);
	}

	/**
	 * Reads an image from server/database, imageinfo can be null
	 * and if not then read is done for that image otherwise
	 * the image selected in the image list is read
   * @param info images as ImageIngo to be read
   * @return CImage containing the read CImage
   * @param set if true sets the image to GUI
	 */
	public CImage readImageFromDB(ImageInfo info, boolean set) {
		//return an image if read, null if not
		CImage im = null;
		//no progress monitor? then create one
		if (m_ProgressMonitor == null) {
			// A monitor is created only when none exists; onViewImage has already made one.
			m_ProgressMonitor =
				new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE,
				ResImg3D.MSG_IMAGE_PROGRESS_0,
				0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0); //popups immediately
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1); //shows the progress is functional
		}

		// The metadata fetch without pixels decides the path. An archived image asks to retrieve;
		// yes starts a thread and returns the archived image at once. A non-archived image whose
		// attribute 1 names an existing local file is read from that file. Anything else is
		// fetched from the server with pixels while a thread reports server progress.
		if (m_ImagingProxy != null && m_CTImages != null) {
			//component information of the active image

			int index = m_ComboImageList.getSelectedIndex();
			// info takes precedence; otherwise the combo index is used as the list index.
			if (index >= 0 || info != null) {
				ImageInfo imageInfo = info != null ? info : m_CTImages.get(index);

				try {
					// The label is remembered before loading and reset on failure.
					m_CurrentImage = (String) m_ComboImageList.getSelectedItem();

					im = m_ImagingProxy.getCImage(imageInfo, false, false);
					if (im != null) {
						if (im.isArchived()) {
							m_CurrentImage = null;
							if (m_ProgressMonitor != null) {
								m_ProgressMonitor.close();
							}
							String strArchiveID = "unknown";
							ImageAttrib attId =
								im.getAttrib(131);
							if (attId != null) {
								strArchiveID = Integer.toString(attId.getIntValue());
							}
							int option =
								JOptionPane.showConfirmDialog(this,
									ResImg.L_IMAGE_ARHIVED_INTO
									+ " ID " + strArchiveID + ". "
									+ ResImg.L_RETRIEVE_IMAGE_QUERY,
									ResBase.L_LTA,
									JOptionPane.YES_NO_OPTION);
							if (option == JOptionPane.YES_OPTION) {
								// Retrieval takes over: onViewImage's thread sees
								// m_RetreavingImage and leaves its cleanup to the retrieval.
								m_RetreavingImage = true;
								m_ReadingImage = false;
								final CImage cimage = im;
								//start retreave process in new thread
								Thread retrieveThread =
									new Thread("ImageRetrieveThread " +
									RxTimeTools.getDateTimeString()) {
									public void run() {
										try {
											CImage retrievedImage =
												retrieveImage(cimage);
											m_RetreavingImage = false;
											if (retrievedImage == null ||
												retrievedImage.isArchived()) {
												throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);
											}
											m_VolumePreview.setVolumeImagesToVolumesTab();
											// After a successful retrieval onViewImage runs again
											// from this thread to load the image.
											onViewImage();
											m_CurrentImage = (String) m_ComboImageList.getSelectedItem();
										} catch (Exception e) {
											m_RetreavingImage = false;
											RxLogWriter.writeLogMsg("Img3DModule: retrieveThread: ", e);
											RxLogWriter.writeAllStackTraces();
											String msg = e.getMessage();
											JOptionPane.showMessageDialog(m_App.getMainFrame(), msg,
												ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);

											// On failure the combo and cursor are restored through
											// imageLoadFinished.
											imageLoadFinished();
										} //catch
									} //run
								}; //thread
								retrieveThread.start();
								return im;
							} else { //option is not yes
								m_RetreavingImage = false;
								m_ReadingImage = false;
								m_ImageController.resetCursor();
								setCursor(DEFAULT_CURSOR);
								return im;
							}
						} else { //im is not archived
							ImageAttrib ia = im.getAttrib(1);
							if (ia != null && ia.getStringValue() != null) {
								File pf = new File(ia.getStringValue());
								if (pf.exists()) {

									// A local file of any type but 5 is read as raw surface scan
									// data and shown in the surface scan UI.
									if (im.getImageType() != 5) {
										byte[] proFaceImage = null;
										try {
											proFaceImage = FileTools.readAsBytes(ia.getStringValue());
										} catch (Exception e) {
											e.printStackTrace();
										}
										im.setSurfaceScanImage(proFaceImage);
										boolean addToList = false;
										if (!m_SurfaceScanInitDone) {
											initSurfaceScanPanel(m_SurfaceScanIndex);
										}
										setCImage(im, false); //don't add
										enableImagingButtons(false);
										enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
										return im;
									} else {
										System.out.println("Img3DModule:readImageFromDB:reading local file:"
											+ ia.getStringValue());
										RawImage ri = null;
										// A volume is read from the local DICOM; a null result
										// falls through to the server read below.
										ri = readDicomFile(pf);

										if (ri != null) {
											System.out.println("Img3DModule:readImageFromDB:frames in buffer:"
												+ ri.getData16().length + ":framel:"
												+ ri.getData16()[0].length + ":header frames:" + ri.getNumFrames()
												+ ":header framel:"
												+ ri.getWidth() * ri.getHeight()
												);
											m_ProgressMonitor.setProgress(90);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
											im.setRawImage(ri);
											if (set) {
												boolean addToList = false;
												setCImage(im, false);
												enableImagingButtons(im != null);
											}
											m_ProgressMonitor.close();
											return im;
										} //ri found
										else {
											m_CurrentImage = null;
										}
									} //ct-image
								} //file exists
							} //file name attribute found
						}
					} else {
						System.out.println("Img3DModule:readImageFromDB:no cimages");
					}
					//now the image is not read from a local file but it is
					//to be read from the server

					//start a thread to update progressmonitor according to imageprogress
					//the thread ends when the server progress reaches 60 or an unknown value
					Thread progressthread =
						new Thread("ImageProgressUpdaterThread "
						+ RxTimeTools.getDateTimeString()) {
						// Maps server progress to the monitor: 0 to 5, 10 to 10, 20 to 15, 30 to
						// 40, 40 to 50, 50 to 60, and 60 to 70, which ends the thread. Any other
						// value, including -1 when the query fails, also ends it.
						public void run() {
							while (true) {
								if (m_ProgressMonitor != null) {
									int server_progress = -1;
									try {
										server_progress =
											m_ImagingProxy.getCImageProgress(imageInfo.getImageID());
									} catch (RemoteException e) {
									} catch (Exception e) {
									}
									switch (server_progress) {
										case 0:
											m_ProgressMonitor.setProgress(5);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
											break;
										case 10: {
											m_ProgressMonitor.setProgress(10);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
										}
										break;
										case 20: {
											m_ProgressMonitor.setProgress(15);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
										}
										break;
										case 30: {
											m_ProgressMonitor.setProgress(40);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
										}
										break;
										case 40: {
											m_ProgressMonitor.setProgress(50);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
										}
										break;
										case 50: {
											m_ProgressMonitor.setProgress(60);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
										}
										break;
										case 60: { //at 60 the progress is set to 70 and the thread ends
											m_ProgressMonitor.setProgress(70);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
										}
										return;
										default: {
										}
										return;
									} //switch
								}
								try {
									sleep(100);
								} catch (InterruptedException e) {
								}
							} //while
						} //run
					}; //thread

					progressthread.start();

					boolean getPixels = true;
					boolean getThumbnail = false;
					// Blocking fetch of the full image with pixels from the server.
					im = m_ImagingProxy.getCImage(imageInfo, true, false);
					if (m_ProgressMonitor != null) {
						m_ProgressMonitor.setProgress(95);
						m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
					}
					// With set, the image is shown and the imaging buttons follow it.
					if (set) {
						boolean addToList = false;
						setCImage(im, false);
						enableImagingButtons(im != null);
					}
				} catch (Throwable e) {
					System.out.println("Img3DModule:readImageFromDB:" + e);
					StackTraceElement ste[] = e.getStackTrace();
					for (StackTraceElement ste1 : ste) {
						System.out.println(ste1);
					}
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e,
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					// A failed read clears the remembered label so the same selection can be
					// loaded again.
					m_CurrentImage = null;
				}
			} //index
		} //m_ImagingProxy null || m_CTImages null
		// The monitor is closed on every path that reaches the end.
		if (m_ProgressMonitor != null) {
			m_ProgressMonitor.close();
		}
		return im;
	} //end of readImageFromDB()

	/**
	 * Retrieve 3D image from archive. The archive location information is
	 * contained in the image attributes of the input image passed in.
	 */
	private CImage retrieveImage(CImage inputImage) throws Exception {
		// Retrieves an archived image. The archive ID in attribute 131 is required, the default
		// folder is attribute 132 or ".", and the user picks the folder; a missing ID or a
		// cancelled chooser throws, and the caller shows the message.
		CImage outputImage = null;

		if (inputImage == null)
			return null;

		ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);

		// archive device id
		ImageAttrib attID = inputImage.getAttrib(131);

		if (attID == null)
			throw new Exception(
					"Could not find Archive ID. Cannot retrieve image.");

		int archiveId = attID.getIntValue();
		// default archive folder
		ImageAttrib attDefPath = inputImage.getAttrib(132);
		String strDefPath = ".";
		if (attDefPath != null)
			strDefPath = attDefPath.getStringValue();

		File archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
		if (archiveDir == null)
			throw new Exception("Select folder to retrieve image.");

		boolean returnData = false;

		outputImage = retriever.retrieveImage(this.m_CPatient, inputImage,
				archiveDir, returnData);

		return outputImage;
	}

	/**
	 * Read 3D volume image from Dicom file.
	 */
	protected RawImage readDicomFile(File file) {
		// Read Dicom using Pixelmed Libraries into memory image
		CDecodedImage m_CDImage = null;
		// Reads the whole file with the pixelmed library. Only multi-frame 16-bit data becomes a
		// RawImage; any other file returns null, which makes readImageFromDB read from the server.
		// A rescale intercept of exactly 0 raises every value by 1000, e.g. 24 to 1024; a missing
		// intercept reads as -1 and leaves the data alone. The value range is set to 0..4095.
		DcmImage dimg = new DcmImage();
		RawImage rawImage = null;

		try {
			m_ProgressMonitor.setProgress(10);
			m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
			// DcmImage reports progress to this monitor through a static field, cleared after
			// reading.
			DcmImage.m_ProgressMonitor = m_ProgressMonitor;
			FileInputStream fis = new FileInputStream(file);
			DicomInputStream dicomStream = new DicomInputStream(fis);

			AttributeList list = new AttributeList();
			list.read(dicomStream);
			dicomStream.close();

			m_ProgressMonitor.setProgress(90);

			int width = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.Columns, 0); // get image columns
			int height = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.Rows, 0); // get image rows
			int depth = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.BitsAllocated, 0);
			int numFrames = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.NumberOfFrames, 1);

			if (numFrames > 1 && depth == 16) {
				Attribute px = list.get(TagFromName.PixelData);
				// Per-frame arrays are used directly when the pixel attribute provides them;
				// otherwise one flat array is used.
				if (px instanceof OtherWordAttributeMultipleFrameArrays) {
					short[][] data = ((OtherWordAttributeMultipleFrameArrays) px)
							.getShortValuesPerFrame();
					rawImage = new RawImage(width, height, numFrames, data,
							null);
					double rescale = Attribute
							.getSingleDoubleValueOrDefault(list,
									TagFromName.RescaleIntercept, -1.);
					if (rescale == 0.) {
						System.out
								.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
						for (int ii = 0; ii < data.length; ++ii)
							for (int jj = 0; jj < data[ii].length; ++jj) {
								data[ii][jj] = (short) (1000 + (int) data[ii][jj]);
							}
					}
				} else {
					short[] data = px.getShortValues();

					double rescale = Attribute
							.getSingleDoubleValueOrDefault(list,
									TagFromName.RescaleIntercept, -1.);
					if (rescale == 0.) {
						System.out
								.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
						for (int ii = 0; ii < data.length; ++ii) {
							data[ii] = (short) (1000 + (int) data[ii]);
						}
					}
					rawImage = new RawImage(width, height, numFrames, data,
							null);
				}
				rawImage.setMinValue(0);
				rawImage.setMaxValue(4095);

			}

			DcmImage.m_ProgressMonitor = null;
		} catch (Throwable t) {
			// Read errors are shown and give null.
			t.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_READ_DICOM
					+ "\n" + t.getMessage(), "", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return rawImage;
	}

	/**
	 * importRawImage() logic to select file (rawImage) and call
	 * saveImageToDB(path) to save raw image in db
	 */
	public void importRawImage() {

		// Lets the user choose .rec files and imports the file returned by getSelectedFile through
		// saveImageToDB, then loads it with adding to the list; a failed save passes null, which
		// unloads.
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("rec");
		filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
		JFrame parent = m_App.getMainFrame();

		UITools.setSystemLookAndFeel();

		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(true);

		int returnVal = chooser.showOpenDialog(parent);

		UITools.setRomexisLookAndFeel();

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String path = f.getAbsolutePath();

			m_ImageController.resetCursor();
			this.setCursor(WAIT_CURSOR);
			CImage image = saveImageToDB(path);

			// AddImagesToModule
			boolean addToList = true;
			this.setCImage(image, addToList);
			this.setCursor(DEFAULT_CURSOR);

		}
	}

	/**
	 * Builds a type-5, subtype-1, 16-bit DICOM record for the current patient with parameter 106
	 * set to 100 and the pixel size taken from the raw file, inserts it, and returns the image
	 * with its pixels set back. Read and insert errors are shown and give null.
	 */
	private CImage saveImageToDB(String f) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
		if (m_CUser != null) {
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
		}
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		imageInfo.setBitDepth(16);

		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(1);

		// Create list of image params
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		ImageParam param = new ImageParam();
		param.setParamNumber(106);
		param.setDoubleValue(100.0);
		imageParams.add(param);

		RawImage rawImage = null;
		try {
			rawImage = RawImage.readRawImage(f, true);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " " + f + "\n" + t,
					"", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		imageInfo.setPixelSize(rawImage.getRawPixelSize());
		CImage image = new CImage(imageInfo, null);
		image.setRawImage(rawImage);
		image.setImageParams(imageParams);

		try {
			// TODO: - check do we need to transfer raw pixel data ?
			CStudy cstudy = null;
			boolean returnData = false;
			CImage imageNoData = m_ImagingProxy.insertImage(m_CPatient, cstudy,
					image, image.getArrImage(), m_ClientWorkstation
							.getDeviceID(), returnData);
			image.updateContents(imageNoData);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + t, "",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		image.setRawImage(rawImage);
		return image;
	}

	/** IImageLoadListener */
	public void imagesLoaded(ImgContext imgContext) {

		// Reacts to images loaded elsewhere: when any type-5 image has today's date, the list is
		// reloaded without unloading the current image.
		ArrayList<CDecodedImage> ctimages = imgContext
				.getImages(5);

		if ((ctimages == null) || (ctimages.isEmpty())) {
			return;
		} else {
			RxDateTime dateTime = RxTimeTools.getRxDateTime();

			boolean newCT = false;
			Iterator<CDecodedImage> iterator = ctimages.iterator();
			while (iterator.hasNext()) {
				CDecodedImage cdimage = iterator.next();

				int date = cdimage.getImageInfo().getImageDate();
				if (date == dateTime.m_Date) {
					newCT = true;
					break;
				}
			}

			if (newCT) {
				// Update image list and set images into tree
				boolean resetCurrentImage = false;

				this.updateImageList(resetCurrentImage);
			}
		}
	}

	/**
	 * Sort CT images by series ID and deletes them other than the series ID of
	 * the first image
	 */
	private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {

		// sort by series id
		boolean bSortAsc = false;
		// Sorts by series UID from highest to lowest, takes the first image's UID (or the first
		// non-null one), then removes every image with another UID. Example: UIDs b, a, b sort to
		// b, b, a, and a is removed. If no image has a UID, every image is removed.
		Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc));

		// get the ID series
		String seriesInstanceUID = cdimages.getFirst().getCImage()
				.getStringAttrib(16);

		// Seems like series uid is not present, get for second image
		if (seriesInstanceUID == null) {
			Iterator<CDecodedImage> iterator = cdimages.iterator();
			while (iterator.hasNext()) {
				CDecodedImage cdimage = iterator.next();
				seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
				if (seriesInstanceUID != null) {
					break;
				}
			}
		}

		// go through the vector and remove all images other than the
		// series_id
		boolean done = false;
		// One image is removed per pass, and each pass restarts the scan of the list.
		while (!done) {
			CDecodedImage cdimageToBeRemoved = null;

			Iterator<CDecodedImage> iterator = cdimages.iterator();
			while (iterator.hasNext()) {
				CDecodedImage cdimage = iterator.next();
				String suid = cdimage.getCImage().getStringAttrib(16);
				if (seriesInstanceUID == null
						|| !seriesInstanceUID.equals(suid)) {
					cdimageToBeRemoved = cdimage;
					break;
				}
			}
			if (cdimageToBeRemoved != null)
				cdimages.remove(cdimageToBeRemoved);
			else
				done = true;
		}

		return seriesInstanceUID;
	}

	/** Compare CDecodedImage by Z */
	protected class CDecodedImageZComparator implements Comparator {
		protected boolean m_bSortAsc;

		/**
		 * Orders by Z coordinate, ascending when m_bSortAsc is true and descending otherwise;
		 * arguments that are not CDecodedImage compare equal. Every comparison prints both Z
		 * values, the thickness and UIDs.
		 */
		public CDecodedImageZComparator(boolean bSortAsc) {
			m_bSortAsc = bSortAsc;
		}

		/** Compare two objects. */
		public int compare(Object o1, Object o2) {
			if (o1 instanceof CDecodedImage && (o2 instanceof CDecodedImage)) {
				CDecodedImage cdimage1 = (CDecodedImage) o1;
				CDecodedImage cdimage2 = (CDecodedImage) o2;

				System.out.println("Z1 " + cdimage1.getZCoord() + " Z2 "
						+ cdimage2.getZCoord() + "  Thickness "
						+ cdimage1.getCImage().getDoubleAttrib(15));
				CImage cimage1 = cdimage1.getCImage();
				CImage cimage2 = cdimage2.getCImage();
				System.out.println("I1 "
						+ cimage1.getStringAttrib(16) + " "
						+ cimage1.getStringAttrib(17)
						+ "I2 "
						+ cimage2.getStringAttrib(16) + " "
						+ cimage2.getStringAttrib(17));
				double z1 = cdimage1.getZCoord();
				double z2 = cdimage2.getZCoord();
				int result = 0;
				if (z1 < z2)
					result = -1;
				else if (z1 > z2)
					result = 1;
				if (!m_bSortAsc)
					result = -result;

				return result;
			} else
				return 0;
		}
	}

	/** Compares CDecodedImages by series ID */
	protected class CDecodedImageSeriesComparator implements Comparator {
		protected boolean m_bSortAsc;

		/**
		 * Compares series UIDs as strings, giving 0 when either is null; descending negates.
		 * Example descending: "b" against "a" gives -1, so "b" comes first.
		 */
		public CDecodedImageSeriesComparator(boolean bSortAsc) {
			m_bSortAsc = bSortAsc;
		}

		/** Compare two objects. */
		public int compare(Object o1, Object o2) {
			if (o1 instanceof CDecodedImage && (o2 instanceof CDecodedImage)) {
				CDecodedImage cdimage1 = (CDecodedImage) o1;
				CDecodedImage cdimage2 = (CDecodedImage) o2;

				String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);
				String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);

				int result = 0;
				if (seriesUID_1 != null && seriesUID_2 != null)
					result = seriesUID_1.compareTo(seriesUID_2);
				if (!m_bSortAsc)
					result = -result;
				return result;
			} else
				return 0;
		}
	}

	public JFrame getAppFrame() {
		return m_App.getMainFrame();
	}

	/**
	 * A listener already present is skipped; the check runs equals against every entry of the pair
	 * array, class entries included.
	 */
	public void addModuleChangeListener(ModuleChangeListener mcl) {
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object object : listeners) {
			if (object.equals(mcl)) {
				System.out
						.println("ActionController:addModeChangeListener:already a listener:"
								+ mcl.getClass().getName());
				return;
			}
		}

		// Stored under ModuleChangeListener.class, which both fire methods look for.
		m_EventListeners.add(ModuleChangeListener.class, mcl);
	}

	public void removeModuleChangeListener(ActionModeChangeListener mcl) {
		m_EventListeners.remove(ActionModeChangeListener.class, mcl);
	}

	/**
	 * Sends a boolean event: this class uses id 1 for zoom and id 2 for orientation lines. An
	 * exception in one listener ends delivery to the rest and is printed.
	 */
	protected void fireModuleChangeEvent(int id, boolean on) {

		try {
			ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, on);
			// The listener list contains two entries for each registered
			// listener, the listener class and the listener object.
			// We process the listener array in reverse order so that the most
			// recently registered listeners receive events first.
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ModuleChangeListener.class) {
					((ModuleChangeListener) listeners[i + 1])
							.moduleChangePerformed(changeEvent);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	/**
	 * Sends a string event: this class uses id 3 with the current UI key. Delivery runs from the
	 * last registered listener to the first.
	 */
	protected void fireModuleChangeEvent(int id, String moduleKey) {

		try {
			ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id,
					moduleKey);
			// The listener list contains two entries for each registered
			// listener, the listener class and the listener object.
			// We process the listener array in reverse order so that the most
			// recently registered listeners receive events first.
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ModuleChangeListener.class) {
					((ModuleChangeListener) listeners[i + 1])
							.moduleChangePerformed(changeEvent);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

}
