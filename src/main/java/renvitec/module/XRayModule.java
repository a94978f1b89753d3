/*
 * Runs the 2D X-ray imaging panel. A background thread loads the current patient's images into one
 * image context, which the main image frame, the docked overview panel and an optional overview
 * popup all share. Capture, import, archive retrieval, move, delete and inactivate actions change
 * that context and then refresh the overviews and notify the listeners added through
 * registerImageLoadListener. Capture runs through DIDAPI dialogs, an external camera process
 * reached over RMI, or an external scanner process that leaves file lists in the temp folder.
 * initModule must run before createUI, and both must run before setPatient, setUser or any toolbar
 * handler, because those use the proxies, frame and panels built there.
 */
package renvitec.module;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import garrerex.DentalUnit;
import garrerex.IntraCamComm;
import belsatec.cloud.ICloudServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.res.img.ResImg;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import romexis_client_dr.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;

import vallanix.cloud.CloudLoginDlg;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;

import romexis_lib_dicom.iserver.IDicomProxy;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.SmartPanLayerComparator;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImagingPlan;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

import romexisdidapiw.DidapiWrapper;

import romexistwain.TwainWrapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.AbstractAction;
import belsatec.archive.ArchiveTools;
import belsatec.tools.DbTools;
import romexis_client_dr.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.StudySelectionDlg;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.PlanImage;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import belsatec.archive.ArchiveRetriever;
import belsatec.res.ResBase;
import belsatec.ui.ImageParamDlg;
import renvitec.tools.ImgExporter;
import renvitec.ui.StudyPreviewDlg;
import vallanix.tools.LoginDialog;
import ralradex.types.RxSettings;
import romexis_lib_dicom.pmdicom.MppsSenderThread;
import romexis_lib_dicom.service.DcmMppsScu;
import romexis_lib_dicom.types.CSeries;
import romexis_lib_dicom.types.PerformedProcedureStep;
import romexis_lib_dicom.types.Series;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.typesg.ImageAttrib;
import vallanix.patient.PatientSelectionDlg;
import romexis_lib_imaging.typesg.Study;
import java.awt.Graphics;
import java.awt.Image;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import belsatec.ui.RomexisToolBar;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import belsatec.ui.LayoutChooserDlg;
import belsatec.uikit.RxFileFilter;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiCapturePanDlg;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;
import romexis_lib_imaging.types.DidapiParams;
import romexis_lib_imaging.types.ImageLayout;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.UUID;
import renvitec.cam.IRMIEventListener;
import renvitec.capture.DidapiPspExposureDlg;
import vallanix.res.ResResource;
import ralradex.tools.FileTools;
import romexis_lib_imaging.tools.CImageOpPOJO;
import romexis_lib_imaging.tools.CImagePOJO;
import romexis_lib_imaging.tools.CImagePOJOLists;
import romexis_lib_imaging.tools.CloudContent;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.typesg.Person;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import javax.imageio.ImageIO;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import ralradex.types.RxProperties;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.IllegalFormatException;
import javax.swing.ProgressMonitor;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxDialog;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.SendToiPhoneDlg;
import ralradex.tools.RxDateTime;
import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import renvitec.types.IImgLoaderListener;
import renvitec.ui.PlanChooserDlg;
import romexis_lib_imaging.types.CStudyImage;

/**
 * The X-ray imaging module. It keeps the patient's image context, opens images in the main image
 * frame, shows the overview popup, looks up DICOM AEs, handles imaging plans and notifies image
 * load listeners.
 *
 * Imaging module that owns the image context, the main image frame and the overview panels. It
 * keeps them in step after view, move, delete and inactivate actions.
 *
 * Panel of the 2D imaging module. The code here builds its horizontal toolbar, which has up to
 * four sections: capture, input, view and output. Each section is filled from its own button list.
 *
 * XRayModule serves for various functions related to the X-ray controller
 *
 * Imaging panel that starts intraoral, PSP and camera captures for the current patient and
 * packages open images for cloud export.
 *
 * Standard panel for the X-ray module.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {
   /**
    * Study-usage codes for the studyUsage argument of getPlanForImageType: 1 keeps only plans with
    * a template, 2 keeps only plans without one, and 0 keeps every plan. Callers pass the literal
    * numbers.
    */
   private static final int PLAN_ANY = 0;
   private static final int PLAN_WITH_STUDY = 1;
   private static final int PLAN_NO_STUDY = 2;
	// ===================== data  ============================
	// required parent components
   protected IImagingProxy m_ImagingProxy;
   /**
    * Resource proxy used for patient lookups in getTwaintempFiles and passed to the DICOMDIR
    * dialogs.
    */
   private IResourceProxy m_ResourceProxy;
   private IBaseProxy m_BaseProxy;
   private IDicomProxy m_DicomProxy;
  
  /** The client PC on which we are running */
   private Device m_ClientWorkstation;
   /**
    * Host application that supplies proxies, settings, services and module switching. It is set
    * once in initModule and used by almost every method, so nothing here works before that call.
    */
   protected IRxApplication m_App;
   /**
    * Admin module created in initModule from the main frame and the proxies. setUser passes the
    * logged-in user on to it.
    */
   private IAdminModule m_AdminModule;
  
  /** The bounding frame of this panel */
   protected Frame m_MainFrame;
   /**
    * Static handle to the most recently constructed module. Each constructor call overwrites it,
    * so with several instances it points to the last one.
    */
   public static XRayModule m_Instance;
   /**
    * Dental unit connection. It comes from the app in createUI, or later through
    * dentalUnitConnected, and GarreRexListener clears it when event 13 reports the connection
    * lost.
    */
   private DentalUnit m_GarreRexUnit;
   /**
    * Camera communication channel taken from the app in initModule. createUI attaches a
    * GarreRexListener to it when it exists.
    */
   private IntraCamComm m_IntraCamComm;

   /**
    * Start folder of the image-import file chooser. onImportImage sets it from the first file of a
    * batch that imports successfully.
    */
   private File m_ImportFolder;
  
  /** A handler for Local Settings used by the imaging application */
   public CLocalSettings m_CLocalSettings;
	
   /**
    * Listeners told after the image context changes. Registration order is notification order.
    * Duplicates are kept, so a listener added twice is called twice, and removeImageLoadListener
    * drops only its first occurrence.
    */
   private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<>();
  
  /** The information about the current patient */
   protected CPatient m_CPatient;
  
  /** The medical images belonging to current patient */
   protected ImgLoader m_ImgContext;
  
  /** The user who has logged in */
   protected CUser m_CUser;
  
  /** The Worklist entry (if any) currently loaded */
   public CWorklistEntry m_WorklistEntry;
   /**
    * Accepted imaging plans for the current patient and user. setSelected fills it through
    * getAcceptedImagingPlans and setPatient clears it. While it is null, getPlanForImageType
    * returns null without asking the user.
    */
   private LinkedList<CImagingPlan> m_AcceptedPlans;
	
   /**
    * Static, so all module instances share it. initModule creates it once when capture is enabled.
    * Whether it is null decides if createButtons builds capture buttons, if setPatient enables
    * them, and if createToolBar shows the capture group.
    */
   public static DidapiWrapper m_DidapiWrapper = null;
	
	/** the TwainWrapper to access the Twain library. */
   private static TwainWrapper m_TwainWrapper = null;
   /**
    * Cached DICOM print AE. getPrinterAE fills it on first use, and setSelected and canClose clear
    * it, so the user picks again after the module is reselected or closed.
    */
   private CDicomAe m_PrinterAE;
   /**
    * Last storage AE. getStorageAE fetches it again on every call, and onDicomStorage may replace
    * it with one built from local settings.
    */
   private CDicomAe m_StorageAE;


   /**
    * Launch target. onLaunchApp looks it up on first use and setSelected clears it, so a changed
    * default is picked up after reselecting the module.
    */
   private LaunchTarget m_LaunchTarget;
	
	// toolbar buttons, all of them and grouped by toolbar section
   private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
   /**
    * Holds every toolbar button, whatever its section, and setPatient enables or disables all of
    * them together. Each button is also in one section list (capture, input, view or output), and
    * createToolBar builds one toolbar group from each list.
    */
   protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
   protected HttpClientTools m_httpclient;
   /**
    * Cloud sender dialog, created on the first cloud export and reused afterwards.
    * createCloudPackage reports progress and hands the case files to it from a worker thread.
    */
   protected CloudSenderDlg m_cloudSenderDlg = null;
   protected CloudLoginDlg m_cloudLoginDlg = null;
   protected String m_strCloudUser;
   protected AbstractButton m_ButtonPrint;
   protected AbstractButton m_ButtonPrintSetup;
   private AbstractButton m_ButtonPrintEditor;
   private AbstractButton m_ButtonDicomPrint;
   private AbstractButton m_ButtonDicomPrintEditor;
   private AbstractButton m_ButtonDicomStorage;
   private AbstractButton m_ButtonExport;
   private AbstractButton m_ButtonLaunchApp;
   private AbstractButton m_ButtonSendiPhone;
   /**
    * Toggle button whose selected state decides in onShowOverview whether the docked overview is
    * visible.
    */
   protected AbstractButton m_ButtonShowOverview;
	// sub-panels
   protected JPanel m_ToolBarPanel;
  
   /** The 'Overview' dialog used for all Overview activities */
   private JDialog m_OverviewDialog;
   
  /** The overview popup panel to display all images belonging to this patient */
   private ImgOverviewPanel m_OverviewPopup;
   /**
    * Container holding the toolbar, the image frame and the side buttons. Its height is the module
    * height minus the overview height, recomputed by the drag listener, expandCollapseOverview,
    * ModuleAdapter and onShowOverview.
    */
   protected JPanel m_UpperPanel;
  
  /** The overview panel to display all images belonging to this patient 
   * in the main window */
   protected ImgOverviewPanel2 m_OverviewPanel;
   /**
    * Navigator state shared by both overview panels and the print editors. clearUI and
    * setOverviewImages(true) reset it with initState.
    */
   protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
   /**
    * Main image frame. createUI creates it, and most view, print and export actions go through it.
    */
   protected MainImageFrame m_ImageFrame;
   /**
    * Set only when createRadiologyModule finds feature 25 licensed. setOverviewImages then
    * refreshes its thumbnails whenever the overviews are refreshed.
    */
   private RadiologyController m_RadiologyController;
	// services offered by other modules
   public IDentalRecordServices m_DentalRecordServices;
   /**
    * 3D imaging services looked up in loadServices.
    */
   public I3DImagingServices m_3DImagingServices;
   /**
    * Looked up only when feature 28 is licensed, otherwise it stays null. createButtons adds the
    * cloud export button under the same license check.
    */
   private ICloudServices m_CloudServices;


	/** Smart Pan comparator */
   private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
   /**
    * Vertical panel beside the image frame, returned by getSideButtonPanel.
    */
   JPanel m_SideButtonPanel;
   /**
    * True while a scanner acquisition runs. canClose refuses to close the module while it is set.
    */
   boolean m_TWAINScanning;


	/**
	 * Parent frame for some error dialogs. Only setSettings assigns it.
	 */
	private Frame m_Owner;

	// DEBUG: if set, all GARREREXEvents are sent to remote machine running cam server via RMI
	IRMIEventListener m_RMIEventListener = null;
	/**
	 * The IntraCam process
	 */
	Process m_IntraCamProcess;
	/**
	 * Written by the camera worker thread and read on the event thread by onCaptureCam and
	 * GarreRexListener, which is why it is volatile.
	 */
	volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;
	/**
	 * Scanner process started by onTwainAcquire or by the source-selection button of the TWAIN
	 * settings dialog.
	 */
	Process m_TWAINProcess;
	/**
	 * Modal information dialog shown while scanning. The scanner thread disposes it when the
	 * process ends.
	 */
	JDialog m_ScannerDialog;
	/**
	 * Loop flag of the polling runnable in onTwainAcquire. It is set before the scan starts and
	 * cleared once the scanner process has exited or the wait for it ends.
	 */
	boolean m_bTwainProcess ;
	/**
	 * When true, the waits in onTwainAcquire also join the scanner thread before returning.
	 */
	boolean m_bCalledByPmBridge;
	/**
	 * Thread that runs the scanner process and imports the file list it leaves behind.
	 */
	Thread 	m_scannerThread;
	/**
	 * Workstation passed to setSettings. updateSetting reads its device ID when writing local
	 * settings.
	 */
	private Device m_ClientWS;

   /**
    * Passes 1 and null to the panel base class and publishes this instance in m_Instance.
    * initModule and createUI set up the proxies and the UI later.
    */
   public XRayModule() {
      super(1, null);
      m_Instance = this;
   }

   /**
    * When the panel is hidden, the image frame goes back to its default mode and the overview
    * selection is dropped, so nothing stays half-active while another module is shown.
    */
   public void setVisible(boolean set) {
      super.setVisible(set);
      if (!set && this.m_ImageFrame != null) {
         this.m_ImageFrame.setDefaultMode();
         this.m_ImageFrame.deselectOverview();
      }

   }

   /**
    * Registers this module as the IImagingServices provider, caches the proxies, workstation and
    * settings, and creates the admin module. DIDAPI is loaded only when local setting 34 is 1,
    * this is not a viewer module and no wrapper exists yet, so the static wrapper is loaded at
    * most once per process.
    */
   public void initModule(IRxApplication app) throws Exception {
      this.m_App = app;
      this.m_App.registerService(IImagingServices.class, this);
      this.m_ImagingProxy = this.m_App.getImagingProxy();
      this.m_ResourceProxy = this.m_App.getResourceProxy();
      this.m_BaseProxy = this.m_App.getBaseProxy();
      this.m_DicomProxy = this.m_App.getDicomProxy();
      this.m_ClientWorkstation = this.m_App.getClientWorkstation();
      this.m_CLocalSettings = this.m_App.getLocalSettings();
      this.m_IntraCamComm = this.m_App.getIntraCamComm();
      IBaseProxy baseProxy = this.m_App.getBaseProxy();
      this.m_MainFrame = this.m_App.getMainFrame();
      this.m_AdminModule = new AdminModuleImg(this.m_MainFrame, this.m_App, baseProxy, this.m_ImagingProxy);
      CLocalSettings localSettings = this.m_CLocalSettings;
      // Local setting 34 is read once here. isDidapiAvailable reads it again on every call.
      boolean captureEnabled = CLocalSettings.getIntVal(34) == 1;
      // A viewer subclass never captures, whatever the setting says.
      if (this instanceof XRayViewerModule) {
         captureEnabled = false;
      }

      if (captureEnabled && m_DidapiWrapper == null) {
         try {
            m_DidapiWrapper = new DidapiWrapper();
            // A return other than 1 is only printed. The wrapper stays set, so createButtons still
            // builds the capture buttons.
            short[] versnr = new short[]{(short)0};
            short ret = m_DidapiWrapper.Initialize(versnr);
            if (ret != 1) {
               System.out.println("Failed to initialize DIDAPI. Error code: " + ret);
            }
         } catch (UnsatisfiedLinkError err) {
            String msg = "Could not load the wrapper module for DIDAPI";
            RxLogWriter.writeLogMsg(msg, false);
            // Clearing the wrapper makes setPatient keep the capture buttons disabled.
            m_DidapiWrapper = null;
            err.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this.m_App.getMainFrame(), ResImg.E_MSG_LOADING_DIDAPI, ResImg.E_LOADING_DIDAPI, JOptionPane.ERROR_MESSAGE);
         } catch (Throwable ex) {
            // Other failures are only printed. If the constructor threw, the wrapper stays null.
            // If Initialize threw, it stays set.
            System.out.println(ex);
         }
      }

   }

   /**
    * Looks up services of other modules, so it must run after they have registered. The cloud
    * service is fetched only with feature 28 licensed.
    */
   public void loadServices() {
      this.m_DentalRecordServices = (IDentalRecordServices)this.m_App.getServiceProvider(IDentalRecordServices.class);
      this.m_3DImagingServices = (I3DImagingServices)this.m_App.getServiceProvider(I3DImagingServices.class);
      // Without the license m_CloudServices stays null, and no cloud button exists to reach it.
      if (this.m_App.isModuleOrFeatureLicensed(28)) {
         this.m_CloudServices = (ICloudServices)this.m_App.getServiceProvider(ICloudServices.class);
      }

   }

   /**
    * Exits DIDAPI through the shared static wrapper, saves pending changes in the image frame and
    * empties the docked overview.
    */
   public void exitModule() {
      if (m_DidapiWrapper != null) {
         m_DidapiWrapper.Exit();
      }

      if (this.m_ImageFrame != null) {
         // Saving comes before clearing the overview, so modified images are written while they
         // are still open.
         this.m_ImageFrame.saveModified();
      }

      if (this.m_OverviewPanel != null) {
         this.m_OverviewPanel.clearImages();
      }

   }

   public String getName() {
      return "2D Imaging";
   }

   public int[] getVersion() {
      return new int[]{0, 0, 0, 1};
   }

   public int getHelpCode() {
      return 400;
   }

   /**
    * Runs when the module becomes active. It focuses the panel, resets the thumbnails, reloads the
    * accepted plans for the current patient and user, forgets the print AE and launch target so
    * they are fetched again, and refreshes the overview selection.
    */
   public void setSelected() {
      this.setInitialFocus();
      if (this.m_ImgContext != null) {
         boolean deselect = true;
         this.m_ImgContext.resetThumbnails(true);
      }

      // Plans are reloaded on each selection, so plans accepted elsewhere in the meantime show up
      // in the capture flows.
      this.getAcceptedImagingPlans();
      this.m_PrinterAE = null;
      this.m_LaunchTarget = null;
      this.selectionChanged();
   }

   public void frameMoved() {
      if (this.m_ImageFrame != null) {
         this.m_ImageFrame.frameMoved();
      }

   }

   public JComponent getMainPanel() {
      return this;
   }

   public IAdminModule getAdminModule() {
      return this.m_AdminModule;
   }

   /**
    * Refuses to close while a scan runs. Otherwise it drops both cached AEs and allows the close.
    */
   public boolean canClose() {
      if (this.m_TWAINScanning) {
         return false;
      } else {
         this.m_PrinterAE = null;
         this.m_StorageAE = null;
         return true;
      }
   }

   public boolean needsPatient() {
      return true;
   }

   /**
    * Switches patient. It drops the image context, worklist entry and accepted plans, enables the
    * buttons only when a patient is given, keeps capture buttons disabled without DIDAPI, clears
    * the panels and starts a background load. With a null patient everything stays cleared and
    * disabled and nothing is loaded.
    */
   public void setPatient(CPatient cpatient) {
      this.m_ImgContext = null;
      System.out.println("XRayModule:setPatient:setting worklist to null");
      this.m_WorklistEntry = null;
      this.m_CPatient = cpatient;
      boolean enabled = this.m_CPatient != null;
      this.m_AcceptedPlans = null;
      for (AbstractButton button : this.m_Buttons) {
         button.setEnabled(enabled);
      }

      // Runs after the enabling loop and overrides it for the capture buttons only.
      if (m_DidapiWrapper == null) {
         for (AbstractButton button : this.m_CaptureButtons) {
            button.setEnabled(false);
         }
      }

      this.clearUI();
      // The frame receives the new patient even when it is null, so it clears its own patient
      // state too.
      this.m_ImageFrame.setPatient(cpatient);
      if (cpatient != null) {
         boolean refresh = false;
         // The false argument lets the loader use its cache. refreshImageList passes true to read
         // from the database instead.
         this.startImageLoader(false);
      }

   }

   /**
    * Resets the navigator state, sets the frame to layout 2 and empties both overviews. Each part
    * is skipped when it does not exist yet, as before createUI.
    */
   protected void clearUI() {
      if (this.m_IntraNavigatorState != null) {
         this.m_IntraNavigatorState.initState();
      }

      if (this.m_ImageFrame != null) {
         this.m_ImageFrame.resetLayout(2);
      }

      if (this.m_OverviewPanel != null) {
         this.m_OverviewPanel.clearImages();
      }

      if (this.m_OverviewPopup != null) {
         this.m_OverviewPopup.clearImages();
      }

   }

   /**
    * Passes the user to the admin module, the image frame and the overview, which must all exist,
    * so initModule and createUI come first.
    */
   public void setUser(CUser cuser) {
      this.m_CUser = cuser;
      this.m_AdminModule.setUser(cuser);
      this.m_ImageFrame.setUser(cuser);
      this.m_OverviewPanel.setUser(cuser);
   }

   /**
    * setPatient clears m_WorklistEntry, so the entry is stored only after that call. Swapping the
    * two lines would lose it.
    */
   public void setWorklistEntry(CWorklistEntry worklistEntry) {
      System.out.println("XRayModule:setWorklistEntry:setting worklist to:" + worklistEntry);
      CPatient cpatient = worklistEntry.getCPatient();
      // The patient comes from the worklist entry, and the image load starts exactly as for a
      // normal patient switch.
      this.setPatient(cpatient);
      this.m_WorklistEntry = worklistEntry;
   }

   public JPanel getSideButtonPanel() {
      return this.m_SideButtonPanel;
   }

   /**
    * Builds the layout: an upper container with toolbar, image frame and side buttons, above the
    * overview panel. It then installs an application-wide mouse listener for resizing the overview
    * and hooks up dental unit and camera events.
    */
   public void createUI() {
      // With a null layout, children are placed only by setBounds, here, in ModuleAdapter, in
      // expandCollapseOverview, in onShowOverview and in the drag listener.
      this.setLayout(null);
      JPanel upperContainer = PanelFactory.createEmptyPanel(0);
      JPanel imageContainer = PanelFactory.createEmptyPanel(1);
      // Side panel with a gradient background. The same color is used for the toolbar panel.
      this.m_SideButtonPanel = new GradientJPanel(new Color(222, 228, 241), false, true);
      // The side buttons are stacked vertically.
      this.m_SideButtonPanel.setLayout(new BoxLayout(this.m_SideButtonPanel, BoxLayout.Y_AXIS));
      this.m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
      this.m_SideButtonPanel.setAlignmentX(0.0F);
      this.m_SideButtonPanel.setAlignmentY(0.0F);
      upperContainer.add(imageContainer);
      upperContainer.add(this.m_SideButtonPanel);
      upperContainer.setOpaque(false);
      // The toolbar must exist before it is added to imageContainer below, and the drag listener
      // reads its height.
      this.createToolBar();
      this.m_ImageFrame = new MainImageFrame(this.m_MainFrame, this.m_ImagingProxy, this.m_BaseProxy, this, this.m_App);
      this.m_IntraNavigatorState.initState();
      boolean xrayModule = true;
      // Needs m_ImageFrame, created just above, because the radiology module is built with it.
      // Without the license this is null.
      RadiologyModule module = this.createRadiologyModule();
      this.m_OverviewPanel = new ImgOverviewPanel2(this.m_App, this.m_IntraNavigatorState, this, module, true, false);
      this.m_OverviewPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      this.m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      this.m_SideButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      upperContainer.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      imageContainer.add(this.m_ToolBarPanel);
      imageContainer.add((this.m_ImageFrame.getMainPanel()));
      this.add(upperContainer);
      this.add(this.m_OverviewPanel);
      this.m_UpperPanel = upperContainer;
      int overviewPreferredHeight = this.m_OverviewPanel.getPreferredSize().height;
      int overviewMinHeight = this.m_OverviewPanel.getMinimumSize().height;
      // The panel size may still be zero here, so these bounds are provisional. ModuleAdapter
      // computes them again on the first resize.
      Dimension size = this.getSize();
      Dimension lower = new Dimension(size.width, overviewMinHeight);
      Dimension upper = new Dimension(size.width, size.height - overviewMinHeight);
      upperContainer.setBounds(0, 0, upper.width, upper.height);
      this.m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
      // Lets the user drag the top edge of the overview panel to resize it
      Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
         // True from the press that starts a resize until the left button is no longer down.
         boolean dragon = false;
         // Screen point where the current resize started.
         Point dragstart = null;
         // Set after any exception. From then on the listener ignores every event.
         boolean notsupported = false;
         // Overview bounds at the start of the drag. Every drag position is applied to these, not
         // to the current bounds.
         Rectangle origbounds = null;

         // Called for every mouse and mouse-motion event in the application, so it returns at once
         // unless this panel and its overview are both showing.
         public void eventDispatched(AWTEvent e) {
            if (!this.notsupported) {
               try {
                  // The check also keeps the screen-location calls below from running on a hidden
                  // overview.
                  if (!XRayModule.this.isShowing() || !XRayModule.this.m_OverviewPanel.isShowing()) {
                     return;
                  }

                  if (!(e instanceof MouseEvent)) {
                     return;
                  }

                  MouseEvent me = (MouseEvent)e;
                  // Drags and moves are passed to the overview panel wherever the pointer is.
                  if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED) {
                     XRayModule.this.m_OverviewPanel.trackMouse(me.getLocationOnScreen());
                  }

                  Point overp;
                  // Drag, exit and enter events are skipped unless a resize drag
                  // has already started. So a drag can only begin on another event, such as a
                  // press in the band.
                  if (me.getID() != MouseEvent.MOUSE_DRAGGED && me.getID() != MouseEvent.MOUSE_EXITED && me.getID() != MouseEvent.MOUSE_ENTERED || this.dragon) {
                     // The grab band runs from 5 pixels above to 5 pixels below the overview's top
                     // edge on screen. With the top at y=600, pointer y from 596 to 604 is inside.
                     overp = XRayModule.this.m_OverviewPanel.getLocationOnScreen();
                     boolean left = SwingUtilities.isLeftMouseButton(me);
                     // Once a drag has started the band test is skipped, so the pointer may move
                     // far outside the band while resizing.
                     if (left && this.dragon || overp.y - 5 < me.getYOnScreen() && overp.y + 5 > me.getYOnScreen()) {
                        XRayModule.this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        if (left) {
                           Rectangle bounds;
                           // The first event with the left button inside the band records the
                           // start point and the original bounds.
                           if (!this.dragon) {
                              this.dragstart = me.getLocationOnScreen();
                              this.origbounds = XRayModule.this.m_OverviewPanel.getBounds();
                              this.dragon = true;
                           }

                           Point dragpos = me.getLocationOnScreen();
                           // ydiff is positive when dragging up. The top moves by ydiff and the
                           // height changes by the same amount, so the bottom stays fixed.
                           // Dragging from y=600 to 550 gives ydiff=50, and a panel at y=400 with
                           // height 200 becomes y=350 with height 250.
                           int ydiff = this.dragstart.y - dragpos.y;
                           bounds = new Rectangle(this.origbounds);
                           bounds.y -= ydiff;
                           bounds.height += ydiff;
                           // The top edge may not go above the toolbar's height.
                           if (bounds.y < XRayModule.this.m_ToolBarPanel.getHeight()) {
                              bounds.y = XRayModule.this.m_ToolBarPanel.getHeight();
                           }

                           // The height is capped at the module height minus the toolbar height.
                           if (bounds.height > XRayModule.this.getHeight() - XRayModule.this.m_ToolBarPanel.getHeight()) {
                              bounds.height = XRayModule.this.getHeight() - XRayModule.this.m_ToolBarPanel.getHeight();
                           }

                           // Minimum height 245: a smaller result grows back upward by the
                           // difference. A height of 200 becomes 245 and y moves up by 45.
                           if (bounds.height < 245) {
                              int diff = 245 - bounds.height;
                              bounds.height += diff;
                              bounds.y -= diff;
                           }

                           XRayModule.this.m_OverviewPanel.setBounds(bounds);
                           // The upper panel takes whatever height is left above the overview.
                           XRayModule.this.m_UpperPanel.setBounds(0, 0, XRayModule.this.getWidth(), XRayModule.this.getHeight() - bounds.height);
                           XRayModule.this.m_UpperPanel.revalidate();
                           XRayModule.this.m_OverviewPanel.revalidate();
                           XRayModule.this.m_OverviewPanel.resize();
                           // Stored so onShowOverview restores this height when the overview is
                           // shown again.
                           XRayModule.this.m_OverviewPanel.m_StoredHeight = bounds.height;
                        } else {
                           // Inside the band without the left button: the resize cursor stays, but
                           // any running drag ends.
                           this.dragon = false;
                        }
                     } else {
                        // Outside the band with no drag running: default cursor, and the drag
                        // state is cleared.
                        XRayModule.this.setCursor(Cursor.getDefaultCursor());
                        this.dragon = false;
                     }
                  }
               } catch (Throwable ex) {
                  // Any failure disables the listener for the rest of the session.
                  this.notsupported = true;
               }

            }
         }
      }, 131120L);
      // Lays the two panels out again on every resize of the module.
      ModuleAdapter adapter = new ModuleAdapter();
      this.addComponentListener(adapter);
      // If the dental unit is already connected, the listener is attached now. Otherwise an app
      // listener attaches it when a unit connects later.
      this.m_GarreRexUnit = this.m_App.getGarreRexUnit();
      if (this.m_GarreRexUnit != null) {
         RxLogWriter.writeLogMsg("Connected to dental unit " + this.m_GarreRexUnit.getUnitAddress());
         this.m_GarreRexUnit.addEventListener(new GarreRexListener());
      } else {
         // Only connections reported after this call are caught here.
         this.m_App.addAppListener(new RxAppListenerAdapter() {
            public void dentalUnitConnected(DentalUnit unit) {
               XRayModule.this.m_GarreRexUnit = unit;
               if (XRayModule.this.m_GarreRexUnit != null) {
                  RxLogWriter.writeLogMsg("Connected to dental unit " + XRayModule.this.m_GarreRexUnit.getUnitAddress());
                  // XRayModule.this.new creates an inner listener bound to this module from inside
                  // the anonymous adapter.
                  XRayModule.this.m_GarreRexUnit.addEventListener(XRayModule.this.new GarreRexListener());
               }

            }
         });
      }

      // Camera events go to the same listener type, whose event 20 starts the camera capture.
      if (this.m_IntraCamComm != null) {
         this.m_IntraCamComm.addListener(new GarreRexListener());
      }

   }

   /**
    * Toggles the overview between its minimum height at the bottom and the full height below the
    * toolbar. Any height above the minimum counts as expanded, so a dragged height collapses on
    * the next call. The result is stored like a dragged height.
    */
   public void expandCollapseOverview() {
      int overviewMinHeight = this.m_OverviewPanel.getMinimumSize().height;
      Rectangle bounds = this.m_OverviewPanel.getBounds();
      if (bounds.height > overviewMinHeight) {
         bounds.height = overviewMinHeight;
         bounds.y = this.getHeight() - overviewMinHeight;
      } else {
         bounds.y = this.m_ToolBarPanel.getHeight();
         bounds.height = this.getHeight() - this.m_ToolBarPanel.getHeight();
      }

      this.m_OverviewPanel.setBounds(bounds);
      this.m_UpperPanel.setBounds(0, 0, this.getWidth(), this.getHeight() - bounds.height);
      this.m_UpperPanel.revalidate();
      this.m_OverviewPanel.revalidate();
      this.m_OverviewPanel.resize();
      this.m_OverviewPanel.m_StoredHeight = bounds.height;
   }

   /**
    * Hides and forgets the popup, then hides, disposes and forgets its dialog, so the next
    * overviewPopup call builds both again.
    */
   public void closeOverviewPopup() {
      if (this.m_OverviewPopup != null) {
         this.m_OverviewPopup.setVisible(false);
         this.m_OverviewPopup = null;
      }

      if (this.m_OverviewDialog != null) {
         this.m_OverviewDialog.setVisible(false);
         this.m_OverviewDialog.dispose();
         this.m_OverviewDialog = null;
      }

   }

   /**
    * Acts only when both the popup and its dialog exist.
    */
   public void setOverviewPopupAlwaysOnTop(boolean set) {
      if (this.m_OverviewPopup != null && this.m_OverviewDialog != null) {
         this.m_OverviewDialog.setAlwaysOnTop(set);
      }

   }

	/** inner class handling resize of module frame */
	protected class ModuleAdapter extends ComponentAdapter {

		/**
		 * called if the main frame is resized; recalculates sizes of overview and image panels
		 * @param e
		 */
		public void componentResized(ComponentEvent e) {
			if (XRayModule.this.m_ImageFrame != null) {
			}

			// A resize always puts the overview back at its minimum height. A dragged height is
			// not applied here, although m_StoredHeight keeps it for onShowOverview.
			int ho = XRayModule.this.m_OverviewPanel.getMinimumSize().height; // lower panel fixed height
			Dimension size = XRayModule.this.getSize();
			Dimension lower = new Dimension(size.width, ho);
			Dimension upper = new Dimension(size.width, size.height - ho);

			XRayModule.this.m_UpperPanel.setBounds(0,0,upper.width,upper.height);
			XRayModule.this.m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
			// validate lays the children out again after the new bounds.
			XRayModule.this.validate();
		}

		public void componentMoved(ComponentEvent e) {
			System.out.println("XRayModule / Component Moved");
		}
	}

	
		
	/**
	 * Shows all images in a non-modal, always-on-top dialog at the bottom of the main frame, with
	 * the popup's minimum height. A second call only places and shows the existing dialog again.
	 * Closing the window clears m_OverviewPopup, so a later call builds a new one.
	 */
	public void overviewPopup()
	{
		Rectangle mainr = m_MainFrame.getBounds();		
		if(m_OverviewPopup != null)
		{
			// The dialog's y is the frame height minus the popup height, without the frame's own
			// y. A frame at (0,0) that is 1000 high, with a popup 250 high, gives a dialog at
			// y=750 with height 250.
			int h = m_OverviewPopup.getMinimumSize().height;
			int o = mainr.height - h;
			mainr.height = h;
			mainr.y = o;
				
			m_OverviewDialog.setBounds(mainr);
			m_OverviewDialog.setVisible(true);
		}
		else
		{
			// Non-modal, so the user can keep working in the main frame while the dialog is open.
			m_OverviewDialog = new JDialog(m_MainFrame, "Planmeca Romexis",
								false); 
			// This sets a static default that applies to dialogs created afterwards. The dialog
			// above already exists.
			JDialog.setDefaultLookAndFeelDecorated(false);
			Container c = m_OverviewDialog.getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.X_AXIS));
			c.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			
			// The popup shares the navigator state with the docked overview, and this module
			// receives its clicks through IImgOverviewListener.
			m_OverviewPopup = new ImgOverviewPanel(
								m_App,
								m_IntraNavigatorState,
								this,
								true,
								false);
			
			m_OverviewDialog.add(m_OverviewPopup);
			
			int h = m_OverviewPopup.getMinimumSize().height;
			int o = mainr.height - h;
			mainr.height = h;
			mainr.y = o;
			
				new AbstractAction("Close") {
					public void actionPerformed(ActionEvent e)
					{
						m_OverviewDialog.setVisible(false);
						m_OverviewPopup = null;
					}
				};
				// Only windowClosed acts. After dispose it drops the popup reference, so
				// overviewPopup rebuilds the popup next time.
				m_OverviewDialog.addWindowListener(new java.awt.event.WindowListener()
				{
					public void windowDeactivated(java.awt.event.WindowEvent e)
					{
					}
					public void windowActivated(java.awt.event.WindowEvent e)
					{
					}
					public void windowDeiconified(java.awt.event.WindowEvent e)
					{
					}
					public void windowIconified(java.awt.event.WindowEvent e)
					{
					}
					public void windowClosing(java.awt.event.WindowEvent e)
					{
					}
					public void windowOpened(java.awt.event.WindowEvent e)
					{
					}
					public void windowClosed(java.awt.event.WindowEvent e)
					{
						m_OverviewPopup = null;
					}
				});
				
			// pack first, then setBounds: the computed bounds replace the packed size.
			m_OverviewDialog.pack();
			m_OverviewDialog.setBounds(mainr);			
			// Images are set only once loading has finished. Otherwise the popup gets them through
			// setOverviewImages when the loader ends.
			if(m_ImgContext != null && m_ImgContext.imagesLoaded())
						m_OverviewPopup.setImages(m_ImgContext, true); 			
			// Always on top, so the dialog stays visible over the main frame.
			// setOverviewPopupAlwaysOnTop can change this later.
			m_OverviewDialog.setAlwaysOnTop(true);
			m_OverviewDialog.setVisible(true);
		}
	}

	
	
	/**
	 * Passes the module's current context, which is null before the first load has finished.
	 */
	private void notifyImageLoadListeners()
	{
		notifyImageLoadListeners(m_ImgContext);
	}


	/**
	 * Every registered listener is called on the caller's thread with the same context.
	 */
	private void notifyImageLoadListeners(final ImgContext context)
	{
		// Notify from a copy of the list because a listener
		// may unregister itself during the notification.
		LinkedList<IImageLoadListener> notifyList = new LinkedList<IImageLoadListener>(
					m_ImgLoadListeners);
		for(IImageLoadListener listener : notifyList)
		{
			listener.imagesLoaded(context);
		}
	}

	
	
	/**
	 * Tells whether capture through DIDAPI is available: it is enabled in
	 * the local settings, this is not a viewer module and a wrapper exists.
	 * 
	 * @return true when available, false otherwise.
	 */
	public boolean isDidapiAvailable()
	{
		// Reads local setting 34 on each call, unlike initModule, which reads it once.
		boolean b = (CLocalSettings.getIntVal(34) == 1);
		return (this instanceof XRayViewerModule) == false && m_DidapiWrapper != null && b;
	}

	
	
	/**
	 * Reprocesses the given raw image file into the processed file
	 * with the given format. A failure is logged.
	 */
	public int applyImageReprocessing(String rawfilename, String processedfilename, short format)
	{
		// Needs the DIDAPI wrapper to exist, so callers check isDidapiAvailable first. DIDAPI's
		// code is returned unchanged; 1 counts as success, and any other code is logged.
		int ret = m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format);
		if(ret != 1)
			RxLogWriter.writeLogMsg("Image reprocessing " +
					"for file " + rawfilename + " failed with errorcode: " + ret);

		return ret;
	}

	
	
	/**
	 * Use the tools method to get the params from didapi.
	 */
	public LinkedList<ImageParam> getParamsFromDidapi()
	{
		// Reads the image parameters from DIDAPI through the shared wrapper.
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}


	@Override
	public void registerImageLoadListener(IImageLoadListener listener)
	{
		// Not checked for duplicates. The caller removes the listener again with
		// removeImageLoadListener.
		m_ImgLoadListeners.add(listener);
	}


	@Override
	public void removeImageLoadListener(IImageLoadListener listener)
	{
		m_ImgLoadListeners.remove(listener);
	}


	/**
	 * Reloads from the database and, when changeModule is set, forces the application to switch to
	 * this module.
	 */
	public void refreshImageList(boolean changeModule)
	{
		refreshImageList();
		if(changeModule)
		{
			boolean force = true;
			m_App.selectModule(this, force);
		}
	}


	public void refreshImageList()	
	{
        boolean refresh = true;
        // The frame goes back to layout 2 before the reload starts, and the load itself finishes
        // later on a background thread.
        m_ImageFrame.resetLayout(2);
		startImageLoader(refresh);
	}


	/**
	 * Replaces a thumbnail-only image with its full pixels from the server, decodes them, puts
	 * them into the shared CDecodedImage, regenerates the display, and repaints the overview here
	 * and the one in the dental record module. Full-sized or archived images are left alone and
	 * count as success. A server, decode or regeneration failure is logged and shown, and false is
	 * returned so callers leave the image out.
	 */
	public boolean getFullSizedImage(CDecodedImage cdimage)
	{
		{	
			CImage cimage = cdimage.getCImage();
			// Archived images have no pixels on the server to fetch, so they are never expanded
			// here.
			if(cimage.isThumbnail() && ! cimage.isArchived())
			{
				// keep the old thumbnail here,
				//	it may be re-used.
				cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
				boolean getPixels = true;
				boolean getThumbnail = false;
				CImage fullSizedImage = null;
				try {
					// getPixels true and getThumbnail false: only the full pixel data is
					// requested.
					fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
				}
				catch(Throwable e) {
					String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(m_MainFrame, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// The full image is decoded in its own CDecodedImage first, and only its original
				// pixels are copied over afterwards.
				CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
				try {
					boolean resetImageArr = true;
					cdimageFS.decode(resetImageArr);
				}catch (Throwable e) {
					String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(m_MainFrame, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
	
				// The CImage is updated only after decoding has succeeded, so a decode failure
				// leaves the original record as it was.
				cimage.updateContents(fullSizedImage);
				
				BufferedImage image = cdimageFS.getOrigImage();
				cdimage.setImage(image);
				// Cleared before regenerating. If regeneration then fails, the image already
				// counts as full-sized on later calls.
				cimage.setIsThumbnail(false);
				// re-generate the image from the full-sized pixels
				try {
					System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
					cdimage.regenerateImage();
				}catch (Throwable e) {
					String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(m_MainFrame, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// Sets the overview's m_Resize flag and repaints it, so the new image state shows.
				m_OverviewPanel.m_Resize = true;
				m_OverviewPanel.repaint();

				// Refresh the overview of the dental record module also.
				//  NOTE: IT'S ANOTHER OVERVIEW PANEL INSTANCE - NOT SAME AS IN ABOVE.
				if(m_DentalRecordServices != null)
				{
					// The dental record module keeps its own overview instance, which also shows
					// this image.
					DentalRecord dr = (DentalRecord)m_DentalRecordServices.getDentalRecord();
					if(dr != null)
					{
						// That overview may be either of the two panel classes, so both are
						// checked.
						Object ov = dr.getDRImaginServices().getOverview();

						if(ov instanceof ImgOverviewPanel)
						{
							ImgOverviewPanel droverview = (ImgOverviewPanel)ov;
							if(droverview != null)
							{
								droverview.m_Resize = true;
								droverview.repaint();							
							}
						}

						if(ov instanceof ImgOverviewPanel2)
						{
							ImgOverviewPanel2 droverview = (ImgOverviewPanel2)ov;
							if(droverview != null)
							{
								droverview.m_Resize = true;
								droverview.repaint();								
							}
						}
					}
				}
			}
		}
		
		return true;
	}


	/**
	 * Opens an already known image by ID, closing the others first if asked. Archived images go
	 * through the retrieval prompt instead. An ID not in the context is ignored. A context created
	 * here before loading has finished is empty, so lookups find nothing until the loader replaces
	 * it.
	 */
	@Override
	public void addImageToView(int imageId, boolean closeOthers)
	{
		// there is the possibility that the
		// images haven't been loaded yet. In this
		// case just create the context.
		if(m_ImgContext == null && m_CPatient != null)
			m_ImgContext = new ImgLoader(m_CPatient);	
		
		// The context is still null only when no patient is set.
		if(m_ImgContext != null)
		{
			CDecodedImage existingImage = m_ImgContext
				.findImage(imageId);
			if (existingImage != null)
			{
				if (closeOthers)
					m_ImageFrame.closeAll();
				
				// For an archived image the others are already closed before the user answers the
				// retrieval prompt.
				if(existingImage.isArchived())
				{
					boolean selectAfterRetrieval = true;
					askForImageRetrieval(existingImage, selectAfterRetrieval);
				}
				else
				{
					addImageToFrame(existingImage);
					selectionChanged();
				}
			}
		}
	}


	/**
	 * Opens the SmartPan stack with the given UID as one image. An unknown UID is only printed.
	 */
	@Override
	public void addImageToView(String smartpanUID, boolean closeOthers)
	{
		// there is the possibility that the
		// images haven't been loaded yet. In this
		// case just create the context.
		if(m_ImgContext == null && m_CPatient != null)
			m_ImgContext = new ImgLoader(m_CPatient);
		
		if(m_ImgContext != null)
		{
			// The stack comes from the context, and each member is loaded full-sized inside
			// addImageToFrame.
			ArrayList<CDecodedImage> stack = m_ImgContext
				.findSmartpanStack(smartpanUID);
			if (stack != null)
			{
				if (closeOthers)
					m_ImageFrame.closeAll();

				addImageToFrame(stack);
				selectionChanged();
			}
			else
			{
				System.out.println("Could not find stack for uid : " + smartpanUID);
			}
		}
	}


	/**
	 * Asks the frame, with no second argument, whether this image is open.
	 */
	@Override
	public boolean isImageOpen(CDecodedImage cdimage)
	{
		return m_ImageFrame.isImageOpen(cdimage, null);
	}


	/**
	 * Same as setSelectedWithImage with a module switch.
	 */
	public void setSelectedWithImage(CDecodedImage cdimage)
	{
		setSelectedWithImage(cdimage, true);
	}


	/**
	 * For an archived image the retrieval prompt runs, and if retrieval is declined or fails the
	 * module switch is dropped. Otherwise an image unknown to the context is added and the
	 * overviews are reset, and it then replaces everything open in the frame.
	 */
	public void setSelectedWithImage(CDecodedImage cdimage, boolean changemodule)
	{
		// there is the possibility that the
		// images haven't been loaded yet. In this
		// case just create the context.
		if(m_ImgContext == null && m_CPatient != null)
			m_ImgContext = new ImgLoader(m_CPatient);
		
		// The archive check uses the given object, not the one from the context.
		CImage cimage = cdimage.getCImage();
		if(cimage.isArchived())
		{
			boolean selectIn2dModule = true;
			boolean startedRetrieving = askForImageRetrieval(cdimage, selectIn2dModule);
			// The switch is dropped so the user is not taken to an empty module after declining
			// retrieval.
			if(startedRetrieving == false)
				changemodule = false;
		}
		else
		{
			if(m_ImgContext != null)
			{
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage
					.getImageInfo()
					.getImageID());
				// Only a new image is added and sorted. Opening always uses the object passed in.
				if(existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				
				// Everything open is closed, so this image is shown alone.
				m_ImageFrame.closeAll();
				addImageToFrame(cdimage);
			}
		}
		
		// force true makes the application switch even when another module is active.
		if(changemodule)
		{
			boolean force = true;
			m_App.selectModule(this, force);
		}
		
		selectionChanged();
	}

	
	/**
	 * Forwards the browser mode to the docked overview only.
	 */
	public void setBrowserMode(int mode)
	{
		m_OverviewPanel.setBrowserMode(mode);
	}


	/**
	 * A null list only switches to this module. Otherwise archived images are dropped without
	 * notice, the frame is cleared, each remaining image is added to the context if new and
	 * opened, and the module is selected.
	 */
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages)
	{
		if(cdimages == null)
		{
			boolean force = true;
			m_App.selectModule(this, force);
			return;
		}
		
		// Archived images are filtered out before anything is closed, so an all-archived list
		// still empties the frame.
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		
		m_ImageFrame.closeAll();
		
		for(CDecodedImage cdimage : validImages)
		{
			// there is the possibility that the
			// images haven't been loaded yet. In this
			// case just create the context.
			if(m_ImgContext == null && m_CPatient != null)
				m_ImgContext = new ImgLoader(m_CPatient);
			
			if(m_ImgContext != null)
			{
				CDecodedImage existingImage = m_ImgContext
					.findImage(cdimage
						.getImageInfo()
						.getImageID());
				if(existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					// false keeps the frame and saves the navigator state, so images opened
					// earlier in this loop stay open.
					setOverviewImages(false);
				}
				addImageToFrame(cdimage);
			}
		}
		
		boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();
	}


	/**
	 * Like setSelectedWithCDImages, except that closing the frame is optional and the module is
	 * not switched.
	 */
	public void insertCDImages(LinkedList<CDecodedImage> cdimages,
				boolean closePrevious)
	{
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		
		if(closePrevious)
			m_ImageFrame.closeAll();
		
		for(CDecodedImage cdimage : validImages)
		{
			// there is the possibility that the
			// images haven't been loaded yet. In this
			// case just create the context.
			if(m_ImgContext == null && m_CPatient != null)
				m_ImgContext = new ImgLoader(m_CPatient);
			
			if(m_ImgContext != null)
			{
				CDecodedImage existingImage = m_ImgContext
					.findImage(cdimage
						.getImageInfo()
						.getImageID());
				if(existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				addImageToFrame(cdimage);
			}
		}
	}


	/**
	 * Opens the print editor on a later turn of the event thread, with the given images
	 * preselected. dicom selects the DICOM print variant. Fields are read when the runnable runs,
	 * not when this method is called.
	 */
	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, 
						m_ImageFrame.getMainPanel(),
						m_ClientWorkstation,
						m_BaseProxy,
						m_ImagingProxy,
						m_DentalRecordServices,
						m_CLocalSettings,
						dicom,
						m_App,
						m_IntraNavigatorState, 
						m_ImgContext,
						m_ImageFrame,
						XRayModule.this,
						m_CPatient,
						m_CUser,
						cdimages,
						m_ImageFrame.getSTLSplitter());							
				setupDlg.setVisible(true);
			}
		});
	}

	

	/**
	 * Opens images given by info. IDs missing from the context are printed and skipped, and
	 * archived ones are skipped without a prompt. The module is selected in both branches.
	 */
	@Override
	public void setSelectedWithImages(final LinkedList<ImageInfo> images)
	{			
		// When no context exists yet, the images are opened by a listener once loading reports.
		// The listener removes itself after its first run, which closes all open images first.
		if(m_ImgContext == null)
		{
			// The empty context created here is replaced when a background load ends. That load's
			// notification runs the listener below with the loaded context.
			m_ImgContext = new ImgLoader(m_CPatient);
			registerImageLoadListener(new IImageLoadListener()
			{
				@Override
				public void imagesLoaded(ImgContext ctx)
				{
					m_ImageFrame.closeAll();
					for(ImageInfo ii : images)
					{
						CDecodedImage existingImage = ctx.findImage(ii.getImageID());
						if(existingImage != null)
						{
							if(existingImage.getCImage().isArchived()) continue;
							
							addImageToFrame(existingImage);
						}
						else 
						{
							System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
						}
					}
					removeImageLoadListener(this);
				}
			});
		}
		else
		{		
			// With a loaded context, images are added to what is open without closing it first.
			for(ImageInfo ii : images)
			{
				CDecodedImage existingImage = m_ImgContext.findImage(ii.getImageID());
				if(existingImage != null)
				{
					if(existingImage.getCImage().isArchived()) continue;
					
					addImageToFrame(existingImage);
				}
				else 
				{
					System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
				}
			}
		}
		
		boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();
	}

	
	
	/**
	 * Closes every image in the frame. The context and the overviews are unchanged.
	 */
	@Override
	public void closeAllImages()
	{
		m_ImageFrame.closeAll();
	}

	
	
	/**
	 * Asks once through DbTools (type 171) and caches a clone until setSelected or canClose clears
	 * it. A null result is not cached, so the next call asks again.
	 */
	public CDicomAe getPrinterAE(Component source)
	{
		if(m_PrinterAE == null)
		{
			m_PrinterAE = DbTools.getDicomAE(
				m_ImagingProxy,
				source,
				171,
				ResImg.L_DICOM_PRINT);
			
			// Keeping a clone means later changes to the fetched object do not reach the cached
			// AE.
			if(m_PrinterAE != null)
			{
				// keep a clone of the fetched AE
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);	
			}
		}
		
		return m_PrinterAE;
	}

	
	
	/**
	 * Unlike the printer AE, the storage AE is fetched on every call (type 170) and only
	 * remembered for onDicomStorage.
	 */
	public CDicomAe getStorageAE(Component source)
	{
		m_StorageAE = DbTools.getDicomAE(
			m_ImagingProxy,
			source,
			170,
			ResImg.L_DICOM_STORAGE);
		
		return m_StorageAE;
	}

	
	
	/**
	 * Asks the imaging plan creation template from user and returns
	 * the created CImagingPlan when OK was pressed, null when otherwise.
	 * 
	 * @return The created CImagingPlan or null.
	 */
	public CImagingPlan requestTemplate(Frame parent, Component source)
	{
		// This local and getStudies and getTemplates below only name values. fill and the dialog
		// constructor receive literals.
		boolean siteSelectionEnabled = true;
		
		StudySelectionDlg studySelectionDlg = new StudySelectionDlg(
				parent,
				"Select Template for Imaging Plan",
				true,
				false);
		if (source != null) studySelectionDlg.setLocationRelativeTo(source);
		
		boolean getStudies = false;
		boolean getTemplates = true;
		// fill with false and true lists templates only. If filling finds nothing the dialog is
		// not shown and null is returned.
		if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true))
		{
			studySelectionDlg.setVisible(true);
			
			if(studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION)
			{
				CStudy cstudy = studySelectionDlg.getSelectedStudy();
				if(cstudy != null)
				{					
					CTemplate ctemplate = cstudy.getCTemplate();
					
					ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());
					LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					
					// For a selection template only the ticked template images become plan images,
					// otherwise all of them do. A template without an image list yields null, and
					// one with an empty list yields a plan without images.
					boolean selection = ctemplate.isSelection();
					LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					if(ctemplateImages != null)
					{
						for(CTemplateImage ctimage : ctemplateImages)
						{
							if(selection && ! ctimage.isSelected()) continue;
							
							PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							
							planImages.add(planImage);
						}
						
						// The plan has no ID yet. insertImagingPlan, or updatePlan through it,
						// stores it later.
						return new CImagingPlan(plan, planImages);
					}
				}
			}
		}
		
		return null;
	}


	/**
	 * Inserts the given CImagingPlan to server.
	 * 
	 * @param cplan The plan to insert
	 */
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cplan)
	{
		// Returns the server's copy of the plan, or null after the error has been printed and
		// shown.
		try
		{
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		return null;
	}


	/**
	 * Updates the imaging plan info with the given values at server.
	 * 
	 * @param old_cplan The plan before the update
	 * @param new_cplan The updated plan
	 */
	public CImagingPlan updateImagingPlan(Frame parent,
				CImagingPlan old_cplan,
				CImagingPlan new_cplan)
	{
		try
		{
			ImagingPlan plan = new_cplan.getPlan();
			// An expiry date of 0 is replaced by today's date before sending, which changes
			// new_cplan's plan itself.
			if(plan.getExpiryDate() == 0)
				plan.setExpiryDate(RxTimeTools.getDateInt());
			
			new_cplan = m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		return null;
	}


	/**
	 * Selects imaging plans based on the given filter values.
	 * 
	 * @param plan The filter values, see ImagingPlan-struct
	 * @return List of imaging plans or null on error.
	 */
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent,
				ImagingPlan plan)
	{
		LinkedList<CImagingPlan> cplan = null;
		try
		{
			// All plans matching the filter are returned, not only accepted ones.
			// getAcceptedImagingPlans passes true instead.
			final boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS + "\n" +
								e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		return null;
	}


	/**
	 * Null until a context exists. Otherwise the context's current studies.
	 */
	@Override
	public ArrayList<CStudy> getStudies()
	{
		if(m_ImgContext == null)
			return null;
		
		return m_ImgContext.getCStudies();
	}

	
	
	@Override
	public String getTemplateName(int templateID)
	{
		// IDs of 0 or below mean no template, which gives an empty string without a server call.
		if(m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateName(templateID, m_ImagingProxy);
		
		return "";
	}

	
	
	@Override
	public int getTemplateImageCount(int templateID)
	{
		// Same rule as getTemplateName. The count is 0 without a template or context.
		if(m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateImageCount(templateID, m_ImagingProxy);
		
		return 0;
	}


  /**
   * Shows the study found for the imaging plan in a dialog
   * @param parent    Parent component
   * @param cplan     imaging plan
   */
  public void viewStudyForImagingPlan(Component parent, CImagingPlan cplan)
  {
    // The study is the plan's existing one, or a new unsaved one built from its template; see
    // getStudyForImagingPlan.
    CStudy cstudy = getStudyForImagingPlan(cplan);
    if (cstudy != null) {
      StudyPreviewDlg studyPreviewDlg = 
          new StudyPreviewDlg(m_MainFrame, parent, "Study Preview",cstudy);
      studyPreviewDlg.setVisible(true);
    } else {
      System.out.println("No study found for the imaging plan");
    }
  }

  
  /**
   * Returns true when the logged-in user has permission 73. Otherwise another user must log in
   * through the approval dialog and hold 73. The approving user is only checked, not returned,
   * unlike authorizedForPrinting.
   */
  public boolean authorizedForExport()
  {
    // authorization check
    if (!m_CUser.hasPermission(73)) {
      LoginDialog approveDlg = new LoginDialog(m_MainFrame, 
                                               m_App.getResourceProxy(), 
                                               true, true, 
                                               ResImg.L_APPROVAL_FOR_EXPORT, 
                                               RxText.T_ERR_APPROVAL, 
                                               true, false);
      // getApproval returns the user who logged in, or null when the dialog is cancelled.
      CUser cuser = approveDlg.getApproval(this);
      if (cuser == null || !cuser.hasPermission(73)) {
        JOptionPane.showMessageDialog(this, 
                                      ResImg.M_NO_APPROVAL_FOR_EXPORT, 
                                      ResImg.L_EXPORT, 
                                      JOptionPane.WARNING_MESSAGE);
          return false;
      }
    }
    return true;
  }  

  
  /**
   * Same flow as authorizedForExport, using permission 72 and the import texts.
   */
  public boolean authorizedForImport()
  {
    // authorization check
    if (!m_CUser.hasPermission(72)) {
      LoginDialog approveDlg = new LoginDialog(m_MainFrame, 
                                               m_App.getResourceProxy(), 
                                               true, true, 
                                               ResImg.L_APPROVAL_FOR_IMPORT, 
                                               RxText.T_ERR_APPROVAL, 
                                               true, false);
      CUser cuser = approveDlg.getApproval(this);
      if (cuser == null || !cuser.hasPermission(72)) {
        JOptionPane.showMessageDialog(this, 
                                      ResImg.M_NO_APPROVAL_FOR_IMPORT, 
                                      ResImg.L_IMPORT, 
                                      JOptionPane.WARNING_MESSAGE);
          return false;
      }
    }
    return true;
  }  

  
  /**
   * Same flow using permission 75, with the approval dialog placed relative to source. The warning
   * itself is parented to this panel.
   */
  public boolean authorizedForDelete(Component source)
  {
    boolean ok = true;
    if (!m_CUser.hasPermission(75)) {
      LoginDialog approveDlg = new LoginDialog(m_MainFrame, 
                                               m_App.getResourceProxy(), 
                                               true, true, 
                                               ResImg.L_APPROVAL_FOR_DELETE_IMAGE, 
                                               RxText.T_ERR_APPROVAL, 
                                               true, false);
      // The dialog is placed near the component the delete was started from.
      approveDlg.setLocationRelativeTo(source);
      CUser cuser = approveDlg.getApproval(source);
      if (cuser == null || !cuser.hasPermission(75)) {
        JOptionPane.showMessageDialog(this, 
                                      ResImg.M_NO_APPROVAL_FOR_DELETE, 
                                      RxText.L_DELETE, 
                                      JOptionPane.WARNING_MESSAGE);
        ok = false;
      }
    }
    return ok;
  }

  /**
   * Imports an image file to Imaging server as a new image for the patient
   * 
   * @param file - used for the new image
   * @param showdialog - if false, no dialog opened
   * @param auto - if true, the dialog is shown only when it already has an image
   * @param defType - pre-selected type
   * @param scannerid - pre-selected scanner id
   * @param resolution - pre-selected resolution
   * @return the save status of the import dialog
   */
  public boolean importImage(String title, File file, boolean isDicom,
                             ImageInfo imageInfo, boolean auto, int defType, 
                             String scannerid, double resolution, 
                             boolean showdialog, boolean twain,
                             boolean bDicomLicensed, 
                             LinkedList<ImageParam> imageParams)
  {   
    // The dialog is built before any MPPS work. In auto mode it may already hold an image before
    // it is shown, which the showdialog branch checks below.
    ImageParamDlg importDlg = 
        new ImageParamDlg(m_MainFrame, title, file, isDicom, m_ImagingProxy, 
                          m_CPatient, m_CUser, 
                          m_ClientWorkstation.getDeviceID(),
                          auto, false, defType, scannerid, resolution,
                          m_WorklistEntry, twain, imageParams);
    CDicomAe cAe = null;
    boolean bMppsEnabled = false;
    CStudy cStudy = null;
    MppsSenderThread mppsSenderThread = null;
    CSeries cSeries = null;
    PerformedProcedureStep performedProcedureStep = null;
    
    // MPPS messages are considered only with a DICOM license and global setting 192 equal to 1.
    if (bDicomLicensed) {
      bMppsEnabled = (RxSettings.getGN(192, 0) == 1);
    }
    
    // Without a worklist entry there is no procedure to report, so MPPS is switched off for this
    // import.
    if(( m_WorklistEntry == null) && bMppsEnabled)
    {
      System.out.println("DICOM Mpps enabled, but no worklist set. " +
      		               "Worlist/MPPS server not running? NOT sending " +
      		               "MPSS messages\r\n");
      bMppsEnabled = false;
    }
    
    //Create the MPPS object.
    if(bMppsEnabled)
    {
      System.out.println("Sending DICOM MPPS messages");
      // The MPPS AE is looked up with type 191.
      cAe = DbTools.getDicomAE(m_ImagingProxy, this, 
          191, "DICOM MPPS");
    }
    if(bMppsEnabled && (m_WorklistEntry != null) )
    { 
      // One series per import call. Its instance UID is generated from the patient's person ID,
      // and its date and time are the current ones.
      Series series = new Series();
      series.setSeriesNumber(10);
      if(cStudy != null) {
        series.setStudyID(cStudy.getStudy().getStudyID());
      }
      series.setSeriesInstanceUID(DicomTools.generateUID(
                                             m_CPatient.getPersonID()));
      int date = RxTimeTools.getDateInt();
      int time = RxTimeTools.getTimeInt();
      series.setSeriesDate(date);
      series.setSeriesTime(time);
      // CR is only the first modality. It is replaced per imported image below.
      series.setModality("CR");

      cSeries = new CSeries(series);

      RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");            

      performedProcedureStep = new PerformedProcedureStep();

      /* Clean up the connection to the server if needed. */ 
      if(mppsSenderThread != null) 
        mppsSenderThread.interruptThread();

      int clientWsID = m_ClientWorkstation.getDeviceID();
      try {           

        mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null,
                                                performedProcedureStep, 
                                                m_CPatient, m_WorklistEntry, 
                                                cStudy, cSeries, 
                                                clientWsID, cAe,                                                                            
                                                m_CLocalSettings);

        // N-CREATE is sent on its own thread while the import dialog runs. Failing to create the
        // sender is only printed, and the import goes on.
        mppsSenderThread.startThread();

      }
      catch (Exception exx) {
        System.out.println("DICOM MPPS set, but DICOM Mpps AE title " +
            "not created??\r\n");
      }
    }
    
    boolean bSaveStatus = true;
    // With showdialog the dialog opens unless auto is set and it has no image yet. In both cases
    // only an OK return adds the image. Without showdialog, onOK saves directly with the preset
    // values.
    if(showdialog) {
      if (!auto || importDlg.getImage() != null) {
        importDlg.setVisible(true);
      }
      if (importDlg.getReturnValue() == JOptionPane.OK_OPTION) {
        CDecodedImage cdimage = importDlg.getImage();
        bSaveStatus = importDlg.getSaveStatus();
        if (cdimage != null) {

          // The image is added to the context, sorted and opened in the frame. Callers refresh the
          // overviews and notify listeners afterwards.
          m_ImgContext.addImage(cdimage);
          m_ImgContext.sortData();
          m_ImageFrame.addImageToFrame(cdimage);
          revalidate();
          
         if(bMppsEnabled)
         {                              
           // Image type 2 maps to modality DX, type 1 to PX, and any other type to IO.
           int nType = cdimage.getImageType();
           
           String strModality = "IO";
           if(nType == 2) strModality = "DX";
           else if(nType == 1) strModality = "PX";
         
           if(cSeries != null)
           {
             cSeries.getSeries().setModality(strModality);
             cSeries.addImage(cdimage);
           }
         }
        }
      }
    }
    else {
      // No dialog: onOK saves with the values given to the constructor.
      importDlg.onOK();
      bSaveStatus = importDlg.getSaveStatus();
      CDecodedImage cdimage = importDlg.getImage();
      if (cdimage != null) {

        m_ImgContext.addImage(cdimage);
        m_ImgContext.sortData();
        m_ImageFrame.addImageToFrame(cdimage);
        revalidate();
        
        if(bMppsEnabled)
        {                              
          int nType = cdimage.getImageType();
          
          String strModality = "IO";
          if(nType == 2) strModality = "DX";
          else if(nType == 1) strModality = "PX";
        
          if(cSeries != null)
          {
            cSeries.getSeries().setModality(strModality);
            cSeries.addImage(cdimage);
          }
        }
      }
    }
    
    // Stays true unless the N-CREATE sender reports a rejection.
    boolean bMppsCreated =true;
    if (bMppsEnabled && ( m_WorklistEntry != null)) {

      // A rejected N-CREATE suppresses the N-SET. Either way the create thread is stopped first.
      if(mppsSenderThread != null) { //Then mpps sent N_CREATE 
        if(mppsSenderThread.getCreateOK() == false) {
        /* discontinued if were rejected by MPPS server. */
          bMppsCreated = false;
        }
        mppsSenderThread.interruptThread();
      }      

      //Send N_SET message
      String discontinuationCode = null; //Set, no code in this case.

      // N-SET with a null discontinuation code reports the step for the images added to cSeries.
      if(bMppsCreated) {       

        mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, 
                                                discontinuationCode,
                                                performedProcedureStep, 
                                                m_CPatient, m_WorklistEntry, 
                                                cStudy, cSeries, 
                                                m_ClientWorkstation.getDeviceID(), 
                                                cAe, m_CLocalSettings);          
        mppsSenderThread.startThread();
      }      
    }
    
    // Initialised to true and overwritten only after an OK return or onOK, so a cancelled dialog
    // also returns true.
    return bSaveStatus;
  }

  /**
   * Asks whether to retrieve one archived image, naming its archive ID from attribute 131 (or
   * unknown), and retrieves it on yes. If something came back, a one-shot LTARetrieveListener is
   * queued for that image (when selectAfterRetrieval is set) plus every currently open image, and
   * the list is reloaded so the listener reopens them. Returns true only when retrieval succeeded.
   */
  private boolean askForImageRetrieval(CDecodedImage cdimage, boolean selectAfterRetrieval)
  {    
    boolean success = false;
    CImage cimage = cdimage.getCImage();
    if (cimage == null)
      return false;
    // Attribute 131 holds the archive ID shown to the user.
    String strArchiveID = "unknown";
    ImageAttrib  attID = cimage.getAttrib(131);
    if (attID != null) {
      strArchiveID = Integer.toString(attID.getIntValue());
    }
    int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResImg.L_IMAGE_ARHIVED_INTO + " ID " 
                     + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY , 
                       ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
    if (option == JOptionPane.YES_OPTION) {
      LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
      list.add(cdimage);
      // Reuses the batch retrieval with a one-element list, so a folder chooser is shown once.
      int successCount = retrieveImages(list);
      if (successCount > 0) {
        success = true;
        
        LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
        if (selectAfterRetrieval)
          imagesToSelect.add(cdimage.getImageInfo());
        // Open images are listed too, so the listener reopens them after the reload, which begins
        // with resetLayout on the frame.
        LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
        if (openImages != null) {
          for (CDecodedImage openIm : openImages) {
            imagesToSelect.add(openIm.getImageInfo());
          }
        }
        
        // Registered before refreshImageList, so the load that call starts notifies it.
        LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
        registerImageLoadListener(listener);
        
        refreshImageList();
      }
    }
    return success;
  }

    
    // adds the retrieved images to the image frame once the image list has been reloaded
    private class LTARetrieveListener implements IImageLoadListener {

        /**
         * Image infos to reopen. They are looked up again in the reloaded context, because that
         * context holds new objects.
         */
        private LinkedList<ImageInfo> m_imageList;
        
        public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve) {
            m_imageList = imagesToRetrieve;
        }
        /**
         * Images missing from the reloaded context are printed and skipped. Those still archived
         * are skipped silently. Then the listener removes itself, so it runs once.
         */
        @Override
        public void imagesLoaded(ImgContext ctx) {
            for (ImageInfo ii : m_imageList) {
                CDecodedImage existingImage = ctx.findImage(ii.getImageID());
                if (existingImage == null) {
                    // could not be found from the context, skip it
                    System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());                
                } else {
                    // only images that are no longer archived are added
                    if (!existingImage.getCImage().isArchived()) {                    
                        addImageToFrame(existingImage);                    
                    }
                }
            }
            // the listener is used only once
            removeImageLoadListener(this);
        }        
    }

  
  /**
   * Retrieves archived images one by one, sorted by the archive comparator. The folder chooser is
   * shown once for each run of equal archive IDs and then reused, so archives 3, 3, 5 ask twice. A
   * cancelled chooser skips that image, and the next image of the same archive asks again. Returns
   * how many images came back.
   */
  private int retrieveImages(LinkedList<CDecodedImage> cdImageList)
  {
    int successCount = 0;
    if (cdImageList == null || cdImageList.size() == 0)
      return 0;
    try {            
      LinkedList<CImage> imageList = new LinkedList<CImage>();
      for (CDecodedImage cd : cdImageList) {
        CImage cimage = cd.getCImage();
        if (cimage != null)
          imageList.add(cimage);
      }
      
      // Sorting brings images of the same archive next to each other, which is what lets one
      // chooser answer cover a whole run.
      Collections.sort(imageList, ArchiveTools.getArchiveComparator());
      ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);
      
      int lastArchiveId = -1;
      File archiveDir = null;
      for (CImage cimage : imageList) {
        
        ImageAttrib attID = cimage.getAttrib(131);
        if (attID == null)
          continue;
        int archiveId = attID.getIntValue();
        // A new archive ID, or no folder yet, means asking again.
        boolean showFileChooser = true;
        if (archiveId == lastArchiveId && archiveDir != null)
          showFileChooser = false;
        lastArchiveId = archiveId;
        if (showFileChooser) {
          ImageAttrib attDefPath = cimage.getAttrib(132);
          String strDefPath = ".";
          if (attDefPath != null)
            strDefPath = attDefPath.getStringValue();
          archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
          System.out.println("Archive dir = " + archiveDir);
        }
        // Skipped images do not count toward the result.
        if (archiveDir == null)
          continue;
        
        boolean returnData = false;
        try {
          // returnData false: only success matters, and the pixels are reloaded later by
          // refreshImageList.
          CImage retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
          if (retrievedImage != null)
            successCount++;
        } catch (Exception ex) {
          RxLogWriter.writeLogMsg("XRayModule: retrieveImages: retrieveImage: imageID: " + cimage.getImageID(),ex);
          ex.printStackTrace();
          String msg = ex.getMessage();
          JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    catch (Exception e) {
      // A failure outside the per-image block ends the loop. The count so far is still returned.
      RxLogWriter.writeLogMsg("XRayModule, retrieveImages:",e);
      RxLogWriter.writeAllStackTraces();
    }
    return successCount;
  }

  
  /**
   * Tells the docked overview to update its selection display.
   */
  public void selectionChanged() 
  {  
    m_OverviewPanel.selectionChanged();
  }

  
  /**
   * Public form that retrieves without opening the image afterwards.
   */
  public boolean askForImageRetrieval(CDecodedImage cdimage)
  {
    boolean selectIn2dModule = false;
    return askForImageRetrieval(cdimage, selectIn2dModule);
  }

  
  public void imageRightClicked(Object cdimage, int x, int y)
  {
    
  }

  
  /**
   * Handles a double-click on one image or a stack. If any image is archived, retrieval is offered
   * for each archived one and nothing opens now. Otherwise a single image opens, and a stack asks:
   * yes opens it as one stack, no opens each image separately, cancel does nothing. Afterwards an
   * open popup is hidden and the main frame brought forward.
   */
  public void imageDblClicked(Object image)
  {
    boolean isArchived = false;
    boolean selectAfterRetrieve = true;
    if (image instanceof CDecodedImage) {
      CDecodedImage cdimage = (CDecodedImage)image;
      if (cdimage.getCImage().isArchived()) { 
        askForImageRetrieval(cdimage, selectAfterRetrieve);
        isArchived = true;
      }
    } else if (image instanceof ArrayList) {
      ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
      for (CDecodedImage cdimage : imageStack) {
        if (cdimage.getCImage().isArchived()) { 
          askForImageRetrieval(cdimage, selectAfterRetrieve);
          isArchived = true;
        }
      }
    }
    // With any archived image in a stack, the non-archived ones are not opened either.
    if (isArchived)
      return;
    // The frame's cursor is reset first, so the wait cursor set next is the one that shows.
    m_ImageFrame.resetCursor();
    setCursor(UITools.WAIT_CURSOR);
    if (image instanceof CDecodedImage) {
      CDecodedImage cdimage = (CDecodedImage)image;
      addImageToFrame(cdimage);
      cdimage.setSelected(false);
    } else if (image instanceof Collection) {  
      // A stack arrives as an ArrayList of images.
      int ret = JOptionPane.showConfirmDialog(this, ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, 
                                              JOptionPane.YES_NO_CANCEL_OPTION);
      if (ret == JOptionPane.YES_OPTION) {
        ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
        addImageToFrame(imageStack);
        for (CDecodedImage cdimage : imageStack)
          cdimage.setSelected(false);
      } else if (ret == JOptionPane.NO_OPTION) {
        ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
        for (CDecodedImage cdimage : imageStack) {
          addImageToFrame(cdimage);
          cdimage.setSelected(false);
        }
      } else {
        setCursor(UITools.DEFAULT_CURSOR);
        return;
      }
    }
    
    selectionChanged();
    setCursor(UITools.DEFAULT_CURSOR);
    // Hiding the popup hands the screen back to the main frame, where the image just opened.
    if (m_OverviewPopup != null) {
      m_OverviewDialog.setVisible(false);
      // Deferred, so the frame is restored and raised after the dialog has hidden.
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            m_MainFrame.setExtendedState(Frame.NORMAL);            
            m_MainFrame.toFront();
          }
        });
    }
  }

  
  /**
   * Exports the selected list of images to disk
   * @param cdimages - images to export
   */
  public void exportImages(AbstractList<CDecodedImage> cdimages)
  {
    // An empty selection warns. If every image is archived it warns to retrieve first, while
    // archived ones in a mixed list are dropped without notice. Each remaining image is loaded
    // full-sized first, and those that fail are left out of the export.
    if (cdimages == null || cdimages.size() == 0) {
      JOptionPane.showMessageDialog(this, "Select at least one image to export", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Filtering happens before any server access, so archived images never reach
    // getFullSizedImage.
    LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
    if (notArchived == null || notArchived.size() == 0) {
      JOptionPane.showMessageDialog(this, "Retrieve archived images before exporting them", 
                                    ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    try {
      setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
      LinkedList<CDecodedImage> imagesToExport = new LinkedList<CDecodedImage>();
      // Full pixels are fetched here because overview images may be thumbnails only.
      for (CDecodedImage cdimage : notArchived) {
        if (getFullSizedImage(cdimage))
          imagesToExport.add(cdimage);
      }
      ImgExporter.exportImages(this, m_CLocalSettings, m_CUser, m_CPatient, m_App, imagesToExport);
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("XRayModule: exportImages: ",e);
      RxLogWriter.writeStackTrace(e);
      e.printStackTrace();
      return;
    } finally {
      setCursor(Cursor.getDefaultCursor());
    }
  }

 
  /**
   * View the selected list of images in the image frame
   * @param images - list of images 
   */
  private void viewSelected(AbstractList<CDecodedImage> images)
  {
    // Opens only images whose selected flag is set and clears the flag as it goes, so a second
    // call opens nothing.
    if (images != null) {
      for (CDecodedImage cdimage : images) {
        if (cdimage.isSelected()) {
          addImageToFrame(cdimage);
          cdimage.setSelected(false);
        }
      }
      if (m_OverviewPopup != null) {
        m_OverviewDialog.setVisible(false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              m_MainFrame.setExtendedState(Frame.NORMAL);            
              m_MainFrame.toFront();
            }
          });
      }
    }
  }

  
  private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images)
  {
    // Null in, null out. Otherwise a new list of the selected images in their original order.
    if (images == null)
      return null;
    LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
    for (CDecodedImage cdimage : images) {
      if (cdimage.isSelected()) {
        selected.add(cdimage);
      }
    }
    return selected;
  }

    /**
     * Collects images of types 1, 2, 4, 7 and 5, plus either type 3 (studyView) or the navigator's
     * selection, keeps the selected ones and opens them. If some are archived and the user agrees,
     * only those are retrieved and reopened through LTARetrieveListener together with what is open
     * now, and the rest of the selection is not opened in that path. Declining opens the
     * non-archived ones and clears the overview selections.
     */
    public void viewSelected(boolean studyView) {
        if (m_ImgContext != null && m_ImgContext.imagesLoaded()) {
            try {
                // create a new array for all images
                LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
                // The lists are copied into one new list, so filtering below never changes the
                // context.
                allImages.addAll(m_ImgContext.getImages(1));
                allImages.addAll(m_ImgContext.getImages(2));
                allImages.addAll(m_ImgContext.getImages(4));
                allImages.addAll(m_ImgContext.getImages(7));
                allImages.addAll(m_ImgContext.getImages(5));

                // In study view, type 3 images come from the context. Otherwise they come from the
                // navigator's own selection.
                if (studyView) {
                    allImages.addAll(m_ImgContext.getImages(3));
                } else { 
                    allImages.addAll(m_IntraNavigatorState.getImageSelection());
                }
                // keep only the selected images
                allImages = keepOnlySelected(allImages);
                // check for archived images
                LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
                // ask if the user wants to retrieve them
                boolean retrieve = false;
                // Without archived images no question is asked, and retrieve stays false.
                if (archivedImages.size() > 0) {
                    String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
                    if (JOptionPane.showConfirmDialog(this, msg, ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        retrieve = true;
                    }
                } 
                // attempt retrieval and build the selection list
                if (retrieve){
                    // Only the archived images are retrieved. The selected non-archived images are
                    // not opened in this branch.
                    int successCount = retrieveImages(archivedImages);                    
                    // When nothing came back, nothing opens and the selection flags stay set.
                    if (successCount > 0){
                        LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
                        // first the archived images
                        for (CDecodedImage cdi: archivedImages) {
                            imagesToSelect.add(cdi.getImageInfo()); 
                        }	
                        // then the images already open in the frame
                        LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
                        if (openImages != null) {
                            for (CDecodedImage openIm : openImages) {
                                imagesToSelect.add(openIm.getImageInfo());
                            }
                        }
                        // register the listener to add the images after loading is complete
                        LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
                        registerImageLoadListener(listener);
                        refreshImageList(); 
                    } 
                } else {
                    // Declined or nothing archived: open the non-archived selection and clear the
                    // overview selection marks.
                    allImages = ArchiveTools.removeArchivedImages(allImages);
                    m_ImageFrame.resetCursor();
                    setCursor(UITools.WAIT_CURSOR);
                    viewSelected(allImages);                            
                    // clear overview selection
                    m_OverviewPanel.clearSelection();
                    if (m_OverviewPopup != null) {
                        m_OverviewPopup.clearSelection();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }  
            repaint();
            setCursor(UITools.DEFAULT_CURSOR);        
        }
    }    


    /**
     * Loads full-size images for the study layout, then hides the popup and raises the main frame.
     * A null study does nothing.
     */
    public void viewStudy(CStudy cstudy) {
        if (cstudy != null) {
            setStudyLayout(cstudy);
            // make sure we bring the main frame into view
            if (m_OverviewPopup != null) {
                m_OverviewDialog.setVisible(false);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_MainFrame.setExtendedState(Frame.NORMAL);
                        m_MainFrame.toFront();
                    }
                });
            }               
        }
    }

    /**
     * A user with permission 78 answers a yes/no question. A user without it needs approval from
     * one who has it, and is not asked to confirm after that. The study is then deleted on the
     * server, removed from the context, the frame and overviews are reset, and listeners are
     * notified.
     */
    public boolean deleteStudy(CStudy cstudy) {
        // check general permission
        if (!m_CUser.hasPermission(78)) {
            LoginDialog approveDlg = new LoginDialog(m_MainFrame,
                    m_App.getResourceProxy(), true, true,
                    ResImg.L_APPROVAL_FOR_DELETE_STUDY,
                    RxText.T_ERR_APPROVAL, true, false);
            CUser cuser = approveDlg.getApproval(this);
            if ((cuser == null) || (!cuser.hasPermission(78))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY,
                        RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } else {
            // Only the user who already holds the permission sees this confirmation.
            int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        // delete study with images
        try {
            Study study = cstudy.getStudy();
            // The server goes first, so a failure leaves the local context as it was.
            m_ImagingProxy.deleteStudy(study);
            m_ImgContext.removeStudy(study.getStudyID());
            // remove images from thumbnailpanel and mainimageframe
            m_ImageFrame.resetLayout(2);
            // false saves the overview's navigator state, although the frame has just been reset.
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } catch (Throwable e) {
            String msg = ResImg.E_DELETE_STUDY + " " + cstudy.getStudy().getStudyID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Wraps the image in a one-element stack and uses the stack version.
     */
    public boolean moveImage(Component source, CDecodedImage cdimage) {
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = moveImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }

    
    /**
     * Moves images to another patient chosen in a dialog, after permission 76 or an approval. The
     * current patient is refused. For each image, the study and series UID attributes (4 and 16)
     * get status 3 and attribute 102 is set to 1, then the patient ID is updated and the image
     * detached from its studies. After the loop, studies are reloaded and the overviews refreshed.
     */
    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
        // check general permission
        if (!m_CUser.hasPermission(76)) {
            LoginDialog approveDlg = new LoginDialog(m_MainFrame,
                    m_App.getResourceProxy(), true, true,
                    ResImg.L_APPROVAL_FOR_MOVE_IMAGE,
                    RxText.T_ERR_APPROVAL, true, false);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if ((cuser == null) || (!cuser.hasPermission(76))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE,
                        ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }                
        // The patient dialog is modal, so setVisible returns once the user has finished.
        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy());
        patientSelectionDlg.setVisible(true);
        // Return value 0 means a patient was chosen. Anything else cancels without changes.
        if (patientSelectionDlg.getReturnValue() != 0) {
            return false;
        }
        // move image to the selected patient
        CPatient cpatient = patientSelectionDlg.getSelectedPatient();
        // Patients are compared by person ID.
        if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
            JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        // The loop is indexed so the last image can be recognised for the single confirmation
        // message.
        for(int i = 0; i < cdimageStack.size(); i++) {
        	CDecodedImage cdimage = cdimageStack.get(i);
			// clear also study attributes
			try {
				// Attribute 4 is the study instance UID, as the local names show. A copy with
				// status 3 and this user as updater is sent with the old version.
				ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib(4);
				if (aStudyInstanceUID != null) {
				    // The server update takes the old attribute and a modified copy. Date and time
				    // 0 are sent as they are.
				    ImageAttrib aNewStudyInstanceUID = new ImageAttrib(aStudyInstanceUID);
				    aNewStudyInstanceUID.setStatus(3);
				    aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
				    aNewStudyInstanceUID.setUpdatedDate(0);
				    aNewStudyInstanceUID.setUpdatedTime(0);
				    m_ImagingProxy.updateImageAttrib(aStudyInstanceUID, aNewStudyInstanceUID);
				}
			    ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib(16);
			    if (aSeriesInstanceUID != null) {
		            ImageAttrib aNewSeriesInstanceUID = new ImageAttrib(aSeriesInstanceUID);
		            aNewSeriesInstanceUID.setStatus(3);
		            aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
		            aNewSeriesInstanceUID.setUpdatedDate(0);
		            aNewSeriesInstanceUID.setUpdatedTime(0);
		            m_ImagingProxy.updateImageAttrib(aSeriesInstanceUID, aNewSeriesInstanceUID);
			    }
			    // set attribute 102 to 1
			    ImageAttrib attr =  cdimage.getCImage().getAttrib(102);
			    // Attribute 102 is updated only when present and not already 1, which avoids a
			    // redundant server call.
			    if (attr != null) {
			    	if (attr.getIntValue() != 1) {
					    ImageAttrib aNewattr = new ImageAttrib(attr);
					    aNewattr.setIntValue(1);
					    aNewattr.setUpdatedBy(m_CUser.getPersonID());
					    aNewattr.setUpdatedDate(0);
					    aNewattr.setUpdatedTime(0);
					    m_ImagingProxy.updateImageAttrib(attr, aNewattr);
			    	}	
			    }
			} catch (Throwable e) {
			    // Attribute failures are only logged, and the move itself goes on.
			    String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs";
			    RxLogWriter.writeLogMsg(msg, true);
			}
			    

			// change patient id
			ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			// A CImage without pixel data carries only the changed info to updateImage.
			CImage cimage = new CImage(imageInfo, null);
			try {
				m_ImagingProxy.updateImage(cimage);
				m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo());
				// The confirmation is shown once, after the last image has been moved.
				if ( i == cdimageStack.size() - 1 ) {
					String msg = ResImg.L_IMAGE_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
					JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
				}
				
			} catch (Throwable e) {
				// A failed update stops the loop and returns false. Images moved earlier were
				// already removed from the context, and studies and overviews are not refreshed
				// here.
				String msg = ResImg.E_UPDATE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// remove the old one
			if (m_ImgContext.removeImage(cdimage.getImageID())) {
			}
	
			
		}
        // refresh if files were moved
        m_ImgContext.loadStudies(m_ImagingProxy);
        // Studies are reloaded and images reattached, because the moved images were detached from
        // theirs on the server.
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        return true;
    }

    
    public ImgContext getImageContext() {
    	return m_ImgContext;
    }

    
    public IRxApplication getApp() {
    	return m_App;
    }

    
    /**
     * Needs permission 75 or an approval, then a confirmation parented to source. Shapes are reset
     * before the server delete. Locally the status becomes 3 and the image leaves the context, and
     * studies are reloaded only when it was found there.
     */
    public boolean deleteImage(Component source, CDecodedImage cdimage) {
    	if (!this.authorizedForDelete(this)) {
    		return false;
    	}
        int ret = JOptionPane.showConfirmDialog(source, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
        if (ret != JOptionPane.YES_OPTION) {
            return false;
        }
        // update image status
        try {
            // resetShapes runs before the server call, so the image's shapes are reset even if the
            // delete then fails.
            CImage cimage = cdimage.getCImage();
            cimage.resetShapes();
            m_ImagingProxy.deleteImage(cdimage.getCImage());
            // The local status is set to 3 so other holders of this object see it as deleted.
            cdimage.getCImage().getImageInfo().setStatus(3);
            // A failed removal means the image was not in the context, so there is nothing in the
            // studies to refresh.
            if (m_ImgContext.removeImage(cdimage.getImageID())) {
                // refresh if the file was deleted
                m_ImgContext.loadStudies(m_ImagingProxy);
                m_ImgContext.addImagesToStudies();
            }
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } catch (Throwable e) {
            String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Wraps one image in a stack for the main version.
     */
    public boolean inactivateImage(Component source, CDecodedImage cdimage) {
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = inactivateImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }

    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage) {
        return inactivateImage(source, cdimage, false);
    }

    /**
     * Inactivation needs permission 75 or 77. A user with neither needs approval from a user with
     * either, and is not asked to confirm afterwards. Everyone else confirms, with the question
     * naming the count when several images are given.
     */
    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment) {
        // check general permission
        if ((!m_CUser.hasPermission(75))
                && (!m_CUser.hasPermission(77))) {
            LoginDialog approveDlg = new LoginDialog(m_MainFrame,
                    m_App.getResourceProxy(), true, true,
                    ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE,
                    RxText.T_ERR_APPROVAL, true, false);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if ((cuser == null) || ((!cuser.hasPermission(75)) && (!cuser.hasPermission(77)))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_INACTIVATE,
                        RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } else {
            // ret starts at 0, which equals JOptionPane.YES_OPTION, but both branches overwrite it
            // before the check.
            int ret = 0;
            if (cdimageStack.size() > 1) {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGES1 , RxText.L_INACTIVATE + " " + cdimageStack.size() + " " + ResImg.Q_INACTIVATE_IMAGES2, JOptionPane.YES_NO_OPTION);
            } else {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
            }
            if (ret != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        // Becomes false if any image fails, while the loop still processes the rest.
        boolean retValue = true;
        for(CDecodedImage cdimage : cdimageStack) {
            // update image status
            try {
                ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
                ImageInfo oldImageInfo = new ImageInfo(imageInfo);
                // Status 5 is written through updateImageInfo with the old and new infos. The
                // returned info replaces the image's own, and the image leaves the context.
                imageInfo.setStatus(5);
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, imageInfo);
                cdimage.getCImage().setImageInfo(imageInfo);
                m_ImgContext.removeImage(cdimage.getImageID());
            } catch (Throwable e) {
                // The message uses the delete error texts, and the loop continues with the next
                // image.
                String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
                retValue = false;
            }
        }

        // refresh if files were inactivated
        m_ImgContext.loadStudies(m_ImagingProxy);
        // Studies are reloaded once after the loop, even if every update failed.
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        notifyImageLoadListeners();
        return retValue;
    }

	/**
	 * Always false: the overview does not get selected images as full-sized ones.
	 */
	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

    /**
     * Pushes the context to both overviews and to the radiology thumbnails. true resets the
     * navigator state and frame layout and shows the default state. false first saves each
     * overview's navigator state, so it survives the refresh. Without loaded images both overviews
     * are cleared.
     */
    public void setOverviewImages(boolean resetImageFrame) {
        if (resetImageFrame) {
            m_IntraNavigatorState.initState();
        }
        if (resetImageFrame) {
            m_ImageFrame.resetLayout(2);
        }
        // Before loading has finished, the overviews are cleared instead of showing partial data.
        if (m_ImgContext != null && m_OverviewPanel != null && m_ImgContext.imagesLoaded()) {
            m_ImgContext.resetThumbnails(false);
            // The default state is used exactly when the frame was reset.
            boolean setDefaultState = resetImageFrame;
            if (!setDefaultState) {
                m_OverviewPanel.saveNavigatorState();
                if (m_OverviewPopup != null) {
                    m_OverviewPopup.saveNavigatorState();
                }
            }
            m_OverviewPanel.setImages(m_ImgContext, setDefaultState);
            if (m_OverviewPopup != null) {
                m_OverviewPopup.setImages(m_ImgContext, setDefaultState);
            }  
            // The radiology view is refreshed from the same context as the overviews.
            if (m_RadiologyController != null) {
                m_RadiologyController.updateThumbnails(m_ImgContext);
            }
        } else {
            // Reached when the context is null or still loading.
            m_OverviewPanel.clearImages();
            if (m_OverviewPopup != null) {
                m_OverviewPopup.clearImages();
            }
        }
        repaint();
    }

    
    
    /**
     * Only with feature 25 licensed. Otherwise the overview receives null and no radiology
     * controller exists.
     */
    protected RadiologyModule createRadiologyModule() {
        RadiologyModule module = null;
        IRxApplication app = m_App;
        if (app.isModuleOrFeatureLicensed(25)) {
            RadiologyModule.createModule(app, this, m_ImageFrame, this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();            
        }
        return module;
    }


	/**
	 * Buttons are created first, because the toolbar groups are built from the section lists. The
	 * capture group appears only with the DIDAPI wrapper. Groups are separated by 2-pixel struts,
	 * and trailing glue pushes them to the left.
	 */
	protected void createToolBar() {
		createButtons(); // create buttons if module and license allow it.

		// init toolbar and register to toolbar manager
		final ImageIcon rc = ResBase.loadIcon("i_rounded_corner.png");
		// After normal painting, a corner icon is drawn at the toolbar's bottom-left.
		m_ToolBarPanel = new GradientJPanel(new Color(222,228,241), false, false) {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				rc.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - rc.getIconHeight());
			}
		};
		// The groups are laid out horizontally in the order they are added.
		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
		m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// register toolbar
		RomexisToolBar.registerMainToolBar(
				m_ToolBarPanel,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL
			);

		// add all panels to toolbar
		if ( m_DidapiWrapper != null ) {
			// Same condition as in createButtons, so the capture list is never shown empty.
			m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel (
					ResImg.L_TB_H_G0,
					m_CaptureButtons,
					0,
					RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
					RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1
				) );
		}
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );
		m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel (
				ResImg.L_TB_H_G1,
				m_InputButtons,
				0,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2
			) );
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );
		m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel (
				ResImg.L_TB_H_G2,
				m_ViewButtons,
				0,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S3
			) );
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );
		m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_H_G3,
				m_OutputButtons,
				0,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S4
			) );
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );

		// Glue takes the extra width at the right end.
		m_ToolBarPanel.add(Box.createHorizontalGlue());

		m_ToolBarPanel.setAlignmentX( Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1,0,0,0));
	}


	/**
	 * Create buttons
	 */
	protected void createButtons() {
		// Creates every toolbar button, binds it to its handler, and files it in m_Buttons plus
		// one section list. Licenses and settings decide which buttons are filed. A button left
		// out, such as DICOM storage without the full DICOM license, is still created but never
		// shown or enabled.
		Action action = null;
		AbstractButton button = null;
		
		// Capture buttons exist only when DIDAPI loaded. Without it the input section opens the
		// toolbar.
		if ( m_DidapiWrapper != null ) {
			// create pan, ceph and intra  buttons
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCapturePan();
				}
			};
			boolean isFirst = true;
			button = createButton(action,
					ResImg.loadIcon("icon_xpan.png"),
					ResImg.loadIcon("icon_xpan_s.png"),
					ResImg.loadIcon("icon_xpan_h.png"),
					ResImg.L_PANORAMIC_EXP,
					false,
					true,
				ResImg.L_TB_H_PAN_EXP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
			// create ceph button
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCeph();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_xceph.png"),
					ResImg.loadIcon("icon_xceph_s.png"),
					ResImg.loadIcon("icon_xceph_h.png"),
					ResImg.L_CEPHALOMETRIC_EXP,
					false,
					false,
				ResImg.L_TB_H_CEPH_EXP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
			// create intra study capture
			if ( m_App.isModuleOrFeatureLicensed(20) ) {
				// The intraoral study capture button exists only with feature 20 licensed.
				action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onCaptureIntra(true, false);
					}
				};
				button = createButton(action,
						ResImg.loadIcon("icon_xintra_study.png"),
						ResImg.loadIcon("icon_xintra_study_s.png"),
						ResImg.loadIcon("icon_xintra_study_h.png"),
						ResImg.L_INTRA_STUDY_EXP,
						false,
						false,
					ResImg.L_TB_H_INTRA_STUDY);
				m_Buttons.add(button);
				m_CaptureButtons.add(button);
			}
			// create intra capture
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureIntra(false, false);
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_xintra.png"),
					ResImg.loadIcon("icon_xintra_s.png"),
					ResImg.loadIcon("icon_xintra_h.png"),
					ResImg.L_INTRA_EXP,
					false,
					false,
				ResImg.L_TB_H_INTRA_EXP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
			// create intra PSP exposure only
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onExposePsp((Component)e.getSource());
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_xintra_psp.png"),
					ResImg.loadIcon("icon_xintra_psp_s.png"),
					ResImg.loadIcon("icon_xintra_psp_h.png"),
					ResImg.L_INTRA_PSP_EXP,
					false,
					false,
				ResImg.L_TB_H_INTRA_PSP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
		} 
		
		
		// create input buttons
		boolean isFirst = (m_DidapiWrapper == null) ;
		// Camera capture is independent of DIDAPI, so this button always exists.
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCaptureCam();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_cam.png"),
				ResImg.loadIcon("icon_cam_s.png"),
				ResImg.loadIcon("icon_cam_h.png"),
				ResImg.L_CAPTURE_CAM,
				false,
				isFirst,
			ResImg.L_TB_H_INTRA_CAM);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		// Opens the TWAIN settings dialog, which also offers source selection.
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onTwainSelectSource();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_twain_source.png"),
				ResImg.loadIcon("icon_twain_source_s.png"),
				ResImg.loadIcon("icon_twain_source_h.png"),
				ResImg.TIP_TWAIN_SOURCE,
				false,
				false,
			ResImg.L_TB_H_TWAIN_SETUP);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean bCalledByPmBR = false;
				onTwainAcquire( bCalledByPmBR );
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_twain.png"),
				ResImg.loadIcon("icon_twain_s.png"),
				ResImg.loadIcon("icon_twain_h.png"),
				ResImg.TIP_TWAIN,
				false,
				false,
			ResImg.L_TB_H_TWAIN_CAPTURE);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_import.png"),
				ResImg.loadIcon("icon_import_s.png"),
				ResImg.loadIcon("icon_import_h.png"),
				ResImg.TIP_IMPORT,
				false,
				false,
			ResImg.L_TB_H_IMPORT_IMAGE);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomImage();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_import_dicom.png"),
				ResImg.loadIcon("icon_import_dicom_s.png"),
				ResImg.loadIcon("icon_import_dicom_h.png"),
				ResImg.TIP_IMPORT_DICOM,
				false,
				false,
			ResImg.L_TB_H_DICOM_IMPORT);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomDirImages();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_import_dicomdir.png"),
				ResImg.loadIcon("icon_import_dicomdir_s.png"),
				ResImg.loadIcon("icon_import_dicomdir_h.png"),
				ResImg.TIP_IMPORT_DICOMDIR,
				false,
				false,
			ResImg.L_TB_H_DICOMDIR_IMPORT);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		if ( m_App.isModuleOrFeatureLicensed(20) ) {
			// New study, also tied to feature 20, is filed in the view section.
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onNewStudy();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_new_study.png"),
					ResImg.loadIcon("icon_new_study_s.png"),
					ResImg.loadIcon("icon_new_study_h.png"),
					ResImg.TIP_NEW_STUDY,
					false,
					true,
				ResImg.L_TB_H_NEW_STUDY);
			m_Buttons.add(button);
			m_ViewButtons.add(button);
		}

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};
		// A toggle button, so its selected state tracks whether the overview is shown.
		m_ButtonShowOverview = createButton(action,
				ResImg.loadIcon("icon_navigator.png"),
				ResImg.loadIcon("icon_navigator_s.png"),
				ResImg.loadIcon("icon_navigator_h.png"),
				ResImg.TIP_IMAGE_BROWSER,
				true,
				false,
			ResImg.L_TB_H_IMAGE_BROWSER);
		// Selected at start, because the overview is visible after createUI.
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_layout.png"),
				ResImg.loadIcon("icon_layout_s.png"),
				ResImg.loadIcon("icon_layout_h.png"),
				ResImg.TIP_SET_LAYOUT,
				false,
				false,
			ResImg.L_TB_H_SET_LAYOUT);
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_close_all.png"),
				ResImg.loadIcon("icon_close_all_s.png"),
				ResImg.loadIcon("icon_close_all_h.png"),
				ResImg.TIP_CLOSE_ALL,
				false,
				false,
			ResImg.L_TB_H_CLOSE_ALL);
		m_Buttons.add(button);
		m_ViewButtons.add(button);


		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("icon_export.png"),
				ResImg.loadIcon("icon_export_s.png"),
				ResImg.loadIcon("icon_export_h.png"),
				ResImg.TIP_EXPORT,
				false,
				true,
			ResImg.L_TB_H_EXPORT_IMAGE);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomImage();
			}
		};
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("icon_export_dicom.png"),
				ResImg.loadIcon("icon_export_dicom_s.png"),
				ResImg.loadIcon("icon_export_dicom_h.png"),
				ResImg.TIP_EXPORT_DICOM,
				false,
				true,
			ResImg.L_TB_H_DICOM_EXPORT);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomDir();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_export_dicomdir.png"),
				ResImg.loadIcon("icon_export_dicomdir_s.png"),
				ResImg.loadIcon("icon_export_dicomdir_h.png"),
				ResImg.TIP_EXPORT_DICOMDIR,
				false,
				false,
			ResImg.L_TB_H_DICOMDIR_EXPORT);
		m_Buttons.add(button);
		m_OutputButtons.add(button);


		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(false);
			}
		};
		m_ButtonPrintEditor = createButton(action,
				ResImg.loadIcon("icon_print_editor.png"),
				ResImg.loadIcon("icon_print_editor_s.png"),
				ResImg.loadIcon("icon_print_editor_h.png"),
				ResImg.TIP_PRINT_EDITOR,
				false,
				false,
			ResImg.L_TB_H_PRINT_EDITOR);
		m_Buttons.add(m_ButtonPrintEditor);
		m_OutputButtons.add(m_ButtonPrintEditor);

		// create dicom editor (will be added if license available)
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(true);
			}
		};
		// Always built, but filed only with the DICOM print (7) or full DICOM (8) license.
		m_ButtonDicomPrintEditor = createButton(action,
				ResImg.loadIcon("icon_dicom_print_editor.png"),
				ResImg.loadIcon("icon_dicom_print_editor_s.png"),
				ResImg.loadIcon("icon_dicom_print_editor_h.png"),
				ResImg.TIP_DICOM_PRINT_EDITOR,
				false,
				false,
			ResImg.L_TB_H_DICOM_PRINT);

		// Checked once here, so the button set is fixed for this session.
		boolean dicomprintEnabled = m_App.isModuleOrFeatureLicensed(7);
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		if (dicomprintEnabled || dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomPrintEditor);
			m_OutputButtons.add(m_ButtonDicomPrintEditor);
		}

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDicomStorage(false);
			}
		};
		// DICOM storage is filed only with the full DICOM license (8).
		m_ButtonDicomStorage = createButton(action,
				ResImg.loadIcon("icon_dicom_storage.png"),
				ResImg.loadIcon("icon_dicom_storage_s.png"),
				ResImg.loadIcon("icon_dicom_storage_h.png"),
				ResImg.TIP_DICOM_STORAGE,
				false,
				false,
			ResImg.L_TB_H_DICOM_STORAGE);
		if (dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLaunchApp();
			}
		};
		m_ButtonLaunchApp = createButton(action,
				ResImg.loadIcon("icon_launch_app.png"),
				ResImg.loadIcon("icon_launch_app_s.png"),
				ResImg.loadIcon("icon_launch_app_h.png"),
				ResImg.TIP_LAUNCH_APP,
				false,
				false,
			ResImg.L_TB_H_LAUNCH);
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// The default launch target (4, 33) is looked up only for the tooltip. onLaunchApp looks
		// it up again when needed.
		LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 
				4, 
				null, 
				m_CLocalSettings, 
				33);
		if( target != null && target.getName() != null) {
			launchToolTip = target.getName();
		}
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSendToiPhone();
			}
		};
		
		m_ButtonSendiPhone = createButton(action,
				ResImg.loadIcon("i_send_iphone.png"),
				ResImg.loadIcon("i_send_iphone_s.png"),
				ResImg.loadIcon("i_send_iphone_h.png"),
				ResImg.TIP_SEND_TO_IPHONE,
				false,
				false,
			ResImg.L_SEND_TO_IPHONE);
		
		// The phone-send button is filed only when local setting 403 is 1.
		if ( CLocalSettings.getIntVal( 403 ) == 1 ) {			
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}
		
		// Cloud export needs feature 28, the same license that makes loadServices fetch the cloud
		// service.
		if (m_App.isModuleOrFeatureLicensed(28)) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCloudExport();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("i_cloud_export.png"),
					ResImg.loadIcon("i_cloud_export_s.png"),
					ResImg.loadIcon("i_cloud_export_h.png"),
					ResImg.TIP_EXPORT_CLOUD,
					false,
					false,
				ResImg.L_TB_H_CLOUD_EXPORT);
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}
	}

	
	/**
	 * Builds a plain icon button, or a JToggleButton when toggleButton is set. It starts disabled
	 * until setPatient enables it, and its size is fixed to the icon's. The icon must not be null,
	 * because its image gives the size. The selected and rollover icons may be null.
	 */
	public static AbstractButton createButton(
			Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String toolTip, boolean toggleButton, boolean isFirst, String textTitle)
	{
		action.putValue(AbstractAction.SHORT_DESCRIPTION, toolTip);
		AbstractButton button;
		// A toggle button keeps its pressed state, which the overview button needs.
		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);
		if (icon != null)
			button.setIcon(icon);
		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);
		// A client property read by the look and feel, plus an optional button title.
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setEnabled(false);
		// set button size from the icon
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Minimum, preferred and maximum are all the icon size, so the box layout never stretches
		// the button.
		button.setMinimumSize( new Dimension(w, h) );
		button.setPreferredSize( new Dimension(w, h) );
		button.setMaximumSize( new Dimension(w, h) );

		// The title is stored as a client property, not as button text.
		if (textTitle != null)
			button.putClientProperty("Romexis.ButtonTitle", textTitle);
		
		return button;
	}

	/** Adds the captured images to the image context and shows them either in the study layout or in the given layout
     * @param images The captured images, can be null
     * @param cstudy Can be null, if the images have not been added to any study
     * @param studyView If true and cstudy is not null, the study layout is shown
     * @param layoutType The layout used when the study layout is not shown
     */
    private void setCapturedImages(AbstractList<CDecodedImage> images, CStudy cstudy,
    		boolean studyView, int layoutType) {
        // Adds captured images and an optional study to the context, notifies listeners and resets
        // the overviews. It then shows either the study layout or the frame reset to layoutType
        // with each non-null image opened. A null image list does nothing, even when a study is
        // given.
        Frame frame = m_MainFrame;
        // An empty list still adds the study and resets the view, which insertNewStudy relies on.
        if (images != null) {
        	m_ImgContext.addImages(images);
            if (cstudy != null) m_ImgContext.addCStudy(cstudy);
            m_ImgContext.sortData();
            notifyImageLoadListeners();
            boolean resetImageFrame = true;
    		setOverviewImages(resetImageFrame);

    		// The study layout is used only when a study exists and studyView asks for it.
    		if (cstudy != null && studyView) {
    			setStudyLayout(cstudy);
    		}else{
    			m_ImageFrame.resetLayout(layoutType);
				for (CDecodedImage cdimage : images) {
        		    if (cdimage != null) addImageToFrame(cdimage);
				}
    		}
			revalidate();
        }
    }

    /**
     * Runs a panoramic (1) or cephalometric (2) exposure for the current patient. Without a plan
     * having a free slot of this type, the user needs permission 74, or permission 79 for a
     * patient whose attribute 5 is 2. If local setting 40 is 1, reprocessing replaces the capture.
     * A SmartPan capture adds all slices, possibly into a study made automatically from a matching
     * template. Other captures add each image to the context and study. A captured image then
     * updates the plan.
     */
    private CDecodedImage captureImage(int imageType, CStudy cstudy) {
        Frame frame = m_MainFrame;
        CDecodedImage cdimage = null;
        boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);

        /*
         * Get the X-ray machine type used (panoramic vs cephalometric).
         */
        String title;//title bar of the capture dialog
        short deviceType;//panoramic = 1 or cephalometric = 2
        short resolutionMode = 0;

        // Only type 2 selects cephalometric. Any other type runs as panoramic, with resolution
        // from global setting 111 instead of 126.
        if (imageType == 2) {
        	title = ResImg.L_CEPHALOMETRIC_EXP;
        	deviceType = 2;
        	resolutionMode = (short) RxSettings.getGN(126, 0);
        } else {
        	title = ResImg.L_PANORAMIC_EXP;
        	deviceType = 1;
        	resolutionMode = (short) RxSettings.getGN(111, 0);
        }
        title += " - " + getPatientNameString(m_CPatient);

		/*
		 * Check for CImagingPlan.
		 */
        CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);

        // A plan permits the capture by itself. Without one, permission 74 or the patient-type
        // rule below is needed.
        if (cimagingPlan == null && !m_CUser.hasPermission(74)) {
        	//not having right to capture anything produces error message
        	int patientType = -1;//patient is of this type
			if (m_CPatient != null) patientType = m_CPatient.getAttribInt(5, -1);
			if (m_CPatient == null || patientType != 2
					|| !m_CUser.hasPermission(79)) {
				JOptionPane.showMessageDialog( this, ResImg.M_NO_APPROVAL_FOR_XRAY, title, JOptionPane.WARNING_MESSAGE );
				return null;
			} else {
				System.out.println("XRayModule:captureImage:permission for virtual patients");
			}
        }

        // The plan's study is used only when the caller passed none.
        if (cimagingPlan != null && cstudy == null) cstudy = getStudyForImagingPlan(cimagingPlan);

        // Local setting 40 switches between normal capture and reprocessing of existing exposures.
        int intVal = CLocalSettings.getIntVal(40);

        // Reprocessing skips the capture dialog entirely, and its result is returned as it is.
        if (intVal == 1){
        	return onDidapiReprocessing(deviceType);
        }



        /**
         *
         * Show the capture dialog for panoramic image
         **/
        DidapiCapturePanDlg panCaptureDlg = new DidapiCapturePanDlg(
		        frame,
                title,
                m_ImagingProxy,
                m_CPatient,
			    isPatientPregnant(),
				m_WorklistEntry,
				m_CUser,
				m_ClientWorkstation.getDeviceID(),
				cimagingPlan,
				m_DidapiWrapper,
                deviceType,
                resolutionMode,
                m_CLocalSettings,
                dicomfullEnabled
		);
		// Modal, so the code below runs after the exposure dialog has closed.
		panCaptureDlg.setVisible(true);


		// if the image has been taken, show it and add it to our image list
		if (panCaptureDlg.getReturnValue() == 0) {
			// The dialog's last capture path is saved to setting 43, which onDidapiReprocessing
			// reads as the latest exposure. A failure to save is only printed.
			try {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(DidapiCapturePanDlg.m_LastCapture);
				DbTools.updateSetting(m_BaseProxy,m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
			}catch(Throwable t) { t.printStackTrace(System.out); }

			boolean first = true;
			// Return value 0 means images were taken. They are listed here in capture order.
			LinkedList<CDecodedImage> cdimages = panCaptureDlg.getImages();

			// if a smartpan was taken
			if (panCaptureDlg.isSmartPan()) {

				boolean autoStudy = false;

				// SmartPan slices go into the context together before any study handling.
				m_ImgContext.addImages(cdimages);
				if (cstudy != null) {
					m_ImgContext.addCStudy(cstudy);
				} else {
					// Without a given study, image parameter 1000 holds the program number. If it
					// equals a key of m_SmartPanModes, the first template whose description equals
					// that mode's name becomes a new saved study. When no key matches, match stays
					// false and no study is made.
					ImageParam prog = cdimages.getFirst().getCImage().getImageParam(1000);

					Enumeration<Integer> prognos = DidapiParams.m_SmartPanModes.keys();

					if (prog != null) {
						boolean match = false;
						// The parameter is a double, and the cast truncates: 12.0 becomes 12.
						int curprogno = (int)prog.getDoubleValue();
						String progname = "SmartPan + TMJ";
						while (prognos.hasMoreElements()) {
							Integer progno = prognos.nextElement();
							if (curprogno == progno) {
								match = true;
								progname = DidapiParams.m_SmartPanModes.get(progno);
								break;
							}
						}

						System.out.println("XRayModule:captureImage:auto template:"+match+":"+progname);

						// The null test is written twice and checks the same variable.
						if (match && progname != null && progname != null) {
							ArrayList<CTemplate> ctemplates = null;
							//select all templates from database
							try {
								// A failed template query is shown, and the capture goes on
								// without an automatic study.
								ctemplates = m_ImagingProxy.selectCTemplates();
							} catch (Throwable t) {
								t.printStackTrace(System.out);
								JOptionPane.showMessageDialog(m_Owner, t.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
							}

							if (ctemplates != null && !ctemplates.isEmpty()) {

								for (Iterator<CTemplate> ctemplateIterator = ctemplates.iterator(); ctemplateIterator.hasNext(); ) {
									CTemplate ctemp = ctemplateIterator.next();
									// select the first template whose description matches the program name
									if (ctemp.getDescription().equals(progname)) {
										Study study = new Study();
										study.setTemplateID(ctemp.getTemplateID());
										CStudy ncstudy = new CStudy(study, ctemp);

										// The study is inserted on the server first, and then the
										// slices are added to it below.
										insertNewStudy(ncstudy);

										cstudy = ncstudy;
										autoStudy = true;
										break;
									}
								}
							}
						}
					}
				}
				// Sorted and announced before the slices are put into the study slots.
				m_ImgContext.sortData();
				notifyImageLoadListeners();
				if (cstudy != null) {
					int slices = panCaptureDlg.getSmartPanSlices();

					// Slice i takes the next free template slot for the type at index i. An error
					// clears cstudy, which stops further slots and the automatic-study view.
					for (int i=0;i<slices;i++) {
						CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, i, null);
						System.out.println("XRayModule:captureImage:slot:"+i+":"+(ctimage!=null));
						if (ctimage != null) {
							if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i)) {
								//in case of an error disable adding images to study
								cstudy = null;
							}
						}
					}
				}
				// With an automatic study the overview keeps its state, and the frame shows the
				// study zoomed uniformly. Otherwise every slice is sorted by layer and opened as
				// one stack.
				boolean resetImageFrame = true;
				if (autoStudy) resetImageFrame = false;
				setOverviewImages(resetImageFrame);
				if (!autoStudy) {
					ArrayList<CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();

					// The layer comparator fixes the slice order within the stack.
					Collections.sort(cdimageStack, smartPanComparator);

					// add all smart pan slices to the same image on the canvas
					m_ImageFrame.addImageToFrame(cdimageStack);
					cdimageStack.clear();
				} else {
					m_ImageFrame.setStudyLayout(cstudy);
					m_ImageFrame.onZoomUniform();
				}
			}
			else {
				for (CDecodedImage cdimageItem : cdimages) {
					// cdimage ends up holding the last non-null image, which the plan update after
					// the loop uses.
					cdimage = cdimageItem;
					if (cdimage != null) {
						m_ImgContext.addImage(cdimage);

						// The study is added to the context once, with the first list element (unless
						// it is there already). first turns false after that element even if it is null.
						if (cstudy != null && first && (m_ImgContext.getCStudies() == null || !m_ImgContext.getCStudies().contains(cstudy))) {
							m_ImgContext.addCStudy(cstudy);
						}
						m_ImgContext.sortData();
						notifyImageLoadListeners();

						//if 'cstudy' is not null, the image is added to it automatically
						if (cstudy !=null) {
							// Non-SmartPan images all use slot index 0.
							CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, 0, null);

							if (ctimage != null) {
								if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0)) {
									//in case of an error disable adding images to study
									cstudy = null;
								}
							}
						}
						// The overview and frame reset runs for each image, just before that image
						// is added to the frame.
						boolean resetImageFrame = true;
				    	setOverviewImages(resetImageFrame);
				    	// update image layout and view
						m_ImageFrame.addImageToFrame(cdimage);
					}
					first = false;
				}
			}
		}

		// updatePlan receives a one-element list holding cdimage, together with the study used
		// above.
		if (cdimage != null && cimagingPlan != null) {
			LinkedList<CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
			capturedImages.add(cdimage);
			cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
		}
		return cdimage;
    }

    /**
     * Offers four choices: reprocess the latest exposure, choose a file, open the DIDAPI
     * configuration, or turn reprocessing off. On a Mac the first choice is missing. Reprocessing
     * writes Repro.tif or Repro.jpg into the temp folder, and if that file exists it is imported
     * through the import dialog.
     */
    private CDecodedImage onDidapiReprocessing(short deviceType) {
		CDecodedImage cdimage = null;
    	// first ask whether the user wants to choose a specific image for reprocessing or just use the latest
    	String[] options = null;

    	// On a Mac only three options are listed. The selection is shifted afterwards so the
    	// numbers line up.
    	boolean mac = UITools.isMac();

    	if (mac) {
        	options = new String[] {
    			ResImg.L_REPROCESS_CHOOSE,
	    		ResImg.L_REPROCESS_CALL_DIDAPI,
	    		ResImg.L_REPROCESS_TURN_OFF
    		};
    	} else {
        	options = new String[] {
        			ResImg.L_REPROCESS_LATEST,
        			ResImg.L_REPROCESS_CHOOSE,
    	    		ResImg.L_REPROCESS_CALL_DIDAPI,
    	    		ResImg.L_REPROCESS_TURN_OFF
        		};
    	}

	    // After the dialog, a Mac selection is shifted by one so it matches the Windows list.
	    // Choosing the first Mac option (choose a file) then gives 1.
	    int selection = JOptionPane.showOptionDialog(this, ResImg.MSG_REPROCESSING_ON, ResImg.MSG_REPROCESSING_TITLE,
	    		JOptionPane.YES_NO_CANCEL_OPTION,
	    	    JOptionPane.QUESTION_MESSAGE,
	    	    null,
	    	    options,
	    	    options[0]);

	    // on Mac the first option is not available
	    if (mac) selection += 1;

	    // Setting 43 holds the path of the last capture, written by the capture dialogs.
	    String last = m_CLocalSettings.getStringVal(43);

	    // fmts[0] equal to 1 gives the jpg extension, anything else tif. fmts[1] is the format
	    // code passed to DIDAPI.
	    int[] fmts = DidapiCaptureDlg.getImageFormat(deviceType);

	    String separator = System.getProperty("file.separator");
	    String ext = "tif";
	    if (fmts[0] == 1) ext = "jpg";

	    // The temp property is joined without a separator, so the output sits directly in the temp
	    // folder path as the JVM reports it.
	    String repro = System.getProperty("java.io.tmpdir") +"Repro."+ext;

        // Old output is deleted first, so the existence check below only sees a file from this
        // run.
        try{new File(repro).delete();}catch (Exception deleteEx){}

	    // if the user wants to use last exposure
	    if (selection == 0) {
    		// With no stored path, the user is sent to the file chooser.
    		if (last == null  || last.length() < 1) {
    			selection = 1;
    		} else {
    			// A stored path that is missing or contains LastExp is replaced by the newest file
    			// in the temp Images folder. For a .txt file its name without the extension is
    			// used, so exp1.raw.txt gives exp1.raw.
    			File f = new File(last);
    			// check whether the stored path can still be used
    			if (!f.exists() || last.contains("LastExp")) {
    				// find the latest modified file in the DIDAPI output folder
					File dir = new File(System.getProperty("java.io.tmpdir")+"Images");
					// If that folder does not exist, last keeps the stored value.
					if (dir.exists() && dir.isDirectory()) {
						long lastmod = 0;
						File latest = null;
						for (File file : dir.listFiles()) {
							if (file.lastModified() > lastmod) {
								lastmod = file.lastModified();
								latest = file;
							}
						}
						// An empty folder leaves latest null, which sends the user to the chooser.
						if (latest != null) {
							if (latest.getAbsolutePath().endsWith(".txt")) {
								int pos = latest.getAbsolutePath().lastIndexOf(".");
								if (pos > 0) {
									last = latest.getAbsolutePath().substring(0, pos);
								} else {
									last = null;
								}
							} else {
								last = latest.getAbsolutePath();
							}
						} else {
							last = null;
						}
					}
    			}
    			// now we should have either the stored path or the latest exposure in the temp folder
    			if (last == null) {
    				// No usable exposure was found, so the choose-a-file branch below runs.
    				selection = 1;
    			} else {
    				// DIDAPI reprocesses the exposure into the temp output in format fmts[1].
    				short ret = m_DidapiWrapper.ReprocessImage(last, repro, (short) fmts[1]);
    			}
    		}
	    }

	    // if the user wants to choose specific exposure
		if(selection == 1){
			// The chooser starts in the temp Images folder when there is no usable stored path.
			if (last == null || last.contains("LastExp")) {
				last = System.getProperty("java.io.tmpdir")+"Images";
			}
			File lastf = new File(last);

			// Only jpg, tif, png and bmp files are offered.
			RxFileFilter f = new RxFileFilter();
			f.addExtension("jpg");
			f.addExtension("tif");
			f.addExtension("png");
			f.addExtension("bmp");
			f.setDescription("JPG, TIF, PNG & BMP Images");

			// files is null when the chooser was cancelled. Otherwise the first entry is used.
			File[] files = UITools.openFileChooser(m_MainFrame, f, lastf, null, null, false, true, true, false, true);

			String newsel = null;

			// null if the dialog was cancelled by user
			if (files != null) {
				File file = files[0];

				if (file != null) {

					newsel = file.getAbsolutePath();

					System.out.println("XRayModule:captureImage:reprocessed fileChooser:sel:"+newsel);

					short ret = m_DidapiWrapper.ReprocessImage(newsel, repro, (short) fmts[1]);

					// Codes above 1 are shown through DIDAPI's error message. The import below
					// still runs if a file appeared.
					if (ret > 1) {
						// show Didapi error message
						DidapiCaptureDlg.showErrorMsg(this, ResImg.MSG_REPROCESSING_ERROR, null, ret);
					}

					try {
						LocalSetting setting = new LocalSetting();

						// The chosen file becomes the stored last capture, so the next
						// latest-exposure choice finds it.
						setting.setStringValue(newsel);

						DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
					}catch(Throwable t) { t.printStackTrace(System.out); }
				}
			} else {
				System.out.println("XRayModule:captureImage:reprocessed fileChooser cancelled");
			}
		}

		// check if file created by Reprocess actually exists
	    File file = new File(repro);

	    // Choices 0 and 1 end here when the output exists: it goes through the import dialog, and
	    // if it is saved the method returns.
	    if (file.exists()) {
    	    LinkedList<ImageParam> imageParams = null;
    	    // The import dialog is shown with default type and resolution, and without TWAIN or
    	    // MPPS.
    	    if (importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), false, -1, null, -1.0, true, false, false, imageParams)) {
    			notifyImageLoadListeners();
    			boolean resetImageFrame = false;
    			setOverviewImages(resetImageFrame);
    			return cdimage;
    	    }
	    } else {
	    	System.out.println("XRayModule:captureImage:reprocessed file does not exist:"+repro);
	    }

	    // if the user wants to access the configuration interface
		if (selection == 2){
			// Choice 2 starts the configuration tool as a separate process: a jar on a Mac, the
			// 64-bit executable in a 64-bit Windows process, and the 32-bit one otherwise.
			try{
				if (mac) {
					Runtime rt = Runtime.getRuntime();
		            rt.exec("java -jar /Applications/Planmeca/DIDAPI/DidapiConfigJ.jar");
				} else if (RxTools.is64bitWindowsProcess()){
					// show 64-bit version of Didapi Config if there is a 64-bit window process running
					Runtime rt=Runtime.getRuntime();
					rt.exec("DidapiConfig_64.exe");
				} else {
					Runtime rt = Runtime.getRuntime();
		            rt.exec("DidapiConfig.exe");
				}
			}catch(IOException e) {
				JOptionPane.showMessageDialog( m_Owner, e.getMessage(), ResImg.MSG_REPROCESSING_LAUNCH_ERROR, JOptionPane.ERROR_MESSAGE );
			}
		} else if (selection == 3) {
			// turn off reprocessing
			try {
				// Choice 3 writes 0 to setting 40, so the next capture shows the capture dialog
				// again.
				LocalSetting setting = new LocalSetting();
				setting.setIntValue(0);
				DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 40, m_ClientWorkstation.getDeviceID(), setting);
			}catch(Throwable t) { t.printStackTrace(System.out); }
		}

		return cdimage;
    }

	/** Creates a name string for the patient, optionally prefixed with the patient ID, in the configured name display order */
    public static String getPatientNameString(CPatient cpatient) {
    	// Global setting 52 picks the ID form and 51 the name order. The ID prefix is added only
    	// when setting 57 is 1.
    	int m_PidUsage = RxSettings.getGN(52, 0);
    	int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
    	String strIdName;
    	// For example, ID A12 and name Doe John give "A12 Doe John" with the prefix enabled.
    	if (RxSettings.getGN(57, 0)==1)
    		strIdName = cpatient.getDispID(m_PidUsage) + " " + cpatient.getName(m_nNameDisplayOrder);
    	else
    		strIdName = cpatient.getName(m_nNameDisplayOrder);
    	return strIdName;
    }

    private LinkedList<CDecodedImage> captureIntra(CStudy cstudy, CImagingPlan cplan) {
        // Opens the intraoral capture dialog with the study and plan, saves its last capture path
        // to setting 43, and shows the captured images. A dialog result other than 0 returns null.
        Frame frame = m_MainFrame;
        LinkedList<CDecodedImage> capturedImages = null;
        // Intraoral resolution comes from global setting 141.
        short resolutionMode = (short) RxSettings.getGN(141, 0);
        boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);

        /**
         * Show the capture dialog for intraoral images.
		 */
        DidapiCaptureIntraDlg intraCaptureDlg = new DidapiCaptureIntraDlg(
        		frame,
                ResImg.L_INTRA_EXP + " - " + getPatientNameString(m_CPatient),
                m_ImagingProxy,
                m_CPatient,
			    isPatientPregnant(),
			    getPrimaryToothMask(),
				m_WorklistEntry,
				m_CUser,
				m_ClientWorkstation.getDeviceID(),
				cstudy,
				cplan,
				m_DidapiWrapper,
				resolutionMode,
				m_CLocalSettings,
				dicomfullEnabled
        );
        intraCaptureDlg.setVisible(true);
        // Any value other than 0 means cancelled, and nothing is saved or shown.
        int returnValue = intraCaptureDlg.getReturnValue();
		if (returnValue != 0) {
        	return null;
        }


		// Saved so reprocessing can find this capture later. Failures are only printed.
		try {
			LocalSetting setting = new LocalSetting();
			setting.setStringValue(DidapiCaptureIntraDlg.m_LastCapture);
			DbTools.updateSetting(m_BaseProxy,m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
		}catch(Throwable t) { t.printStackTrace(System.out); }

        capturedImages = intraCaptureDlg.getCapturedImages();

		// when capturing an intraoral retake image, add the image to the study of the corresponding old image
        if (capturedImages != null && cplan != null && cstudy == null) {
			// For plan images marked as retakes (retake ID and image ID both set), the captured
			// image with that image ID joins the study of the old image. The last match decides
			// cstudy.
			LinkedList<PlanImage> planImages = cplan.getPlanImages();
			for (PlanImage planImage : planImages) {
				int retakeFromID = planImage.getRetakeOfImageID();
				int imageID = planImage.getImageID();
				if (retakeFromID > 0 && imageID > 0) {
					for (CDecodedImage cdimage : capturedImages) {
						if (cdimage.getImageID() == imageID) {
							try {
								cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID());
							} catch (Throwable e) {
								JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n"+e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			}
        }

		// drop a study that has not been saved
		if (cstudy != null && (cstudy.getStudy() == null || cstudy.getStudy().getStudyID() == 0)) {
			cstudy = null;
		}
		// The study layout is used only for a saved study. Otherwise the frame is reset to layout
		// 2 with the images.
		setCapturedImages(capturedImages, cstudy, cstudy != null, 2);

        return capturedImages;
    }

    /**
     * Sets the toggle and runs its handler directly, as a click would.
     */
    public void showOverview(boolean isShown) {
    	m_ButtonShowOverview.setSelected(isShown);
        onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
        revalidate();
        repaint();
    }

    /**
     * Called when the "show overview" button is pressed. Makes the overview panel visible or hides it.
     * @param e
     */
    protected void onShowOverview(ActionEvent e) {
    	// The source must be an AbstractButton. showOverview passes the toggle itself.
    	AbstractButton source = (AbstractButton) e.getSource();
    	m_OverviewPanel.setVisible(source.isSelected());
    	if (source.isSelected()) {
        	int ho = m_OverviewPanel.getMinimumSize().height; // overView height
        	// A height dragged earlier takes priority over the minimum height.
        	if (m_OverviewPanel.m_StoredHeight > 0) {
        		ho = m_OverviewPanel.m_StoredHeight;
        		System.out.println("XRayModule:onShowOverview:using stored height:"+ho);
        	}
        	Dimension size = this.getSize();
            Dimension lower = new Dimension(size.width, ho);
            Dimension upper = new Dimension(size.width, size.height - ho);
            m_UpperPanel.setBounds(0, 0, upper.width, upper.height);
            m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
        } else {
        	int ho = m_OverviewPanel.getPreferredSize().height; // overView height
        	Dimension size = this.getSize();
        	// With the overview hidden, the upper panel fills the module. The overview keeps its
        	// old bounds, ready for the next show.
        	m_UpperPanel.setBounds(0, 0, size.width, size.height);
        }
        repaint();
    }


    /**
     * Shows the layout chooser for the current layout. Return value 0 applies the chosen layout
     * fresh, and errors are only printed.
     */
    protected void onSelectLayout() {
        ImageLayout layout = m_ImageFrame.getCurrentLayout();
        LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_MainFrame, layout);

        layoutDlg.setVisible(true);
        // resetTemplate true makes the frame drop the previous template when applying the new
        // layout.
        if (layoutDlg.getReturnValue() == 0) {
            try {
            	layout = layoutDlg.getSelectedLayout();

            	if (layout != null) {
                	boolean resetTemplate = true;
                	m_ImageFrame.setImageLayout(layout, resetTemplate);
                	this.repaint();
            	}
            } catch (Throwable t) {t.printStackTrace(System.out);}
        }
    }

    /**
     * Closing all images also shows a hidden overview, so new images can be picked from it.
     */
    protected void onCloseAll() {
        m_ImageFrame.closeAll();
        if (!m_OverviewPanel.isVisible()) {
        	showOverview(true);
        }
    }

    // called from ToolBar buttons
    public void onCapturePan() {
    	captureImage(1, null);//1:panoramic
    }

    public void onCaptureCeph() {
        captureImage(2, null);//2:cephalometric
    }

    /***
     * Event handler for the capture intra oral image button
     * @param useStudy
     * @param allowWithoutStudy
     */
    public void onCaptureIntra(boolean useStudy, boolean allowWithoutStudy)
    {
        // Study usage 1 for study capture, which wants plans with templates, and 2 otherwise,
        // which wants plans without.
        int intUseStudy = useStudy ? 1 : 2;
        CImagingPlan cimagingPlan = getPlanForImageType(3, intUseStudy);
        // Same permission rule as captureImage: a plan, or permission 74, or a patient of type 2
        // with permission 79.
        if (cimagingPlan == null && !m_CUser.hasPermission(74))
    	{	
	        int patType = -1;
	        if(m_CPatient != null)
	        {
	            patType = m_CPatient.getAttribInt(5, -1);
	        }
    	    if (m_CPatient == null || !(patType == 2 && m_CUser.hasPermission(79)))
    	    {
	            JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, ResImg.L_INTRA_EXP, JOptionPane.WARNING_MESSAGE);
	            return;
    	    }
	        System.out.println("XRayModule:captureImage:permission for virtual patients");
    	}
        Frame frame = m_MainFrame;
        CStudy cstudy = null;
        // A plan with a study or template supplies the study directly.
        if (cimagingPlan != null)	//we have an imaging plan for a study
            cstudy = getStudyForImagingPlan(cimagingPlan);
        //There is no imaging plan for the current patient. The user must be asked for a study
        if (useStudy && cstudy == null)
        {
            boolean getStudies = true;
            boolean getTemplates = true;
            if(getStudies)
            {
                // bAllAreTemplates is false, so studies and templates are both listed.
                boolean bAllAreTemplates = getStudies && !getTemplates;
                StudySelectionDlg sSelection = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, bAllAreTemplates, allowWithoutStudy);
                // If fill finds nothing, no dialog opens and capture goes on without a study.
                if(sSelection.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
                {
                    sSelection.setVisible(true);
                    // Return value 0 takes the chosen study, 3 continues without one, and anything
                    // else cancels the capture.
                    if(sSelection.getReturnValue() == 0)
                    {
                        cstudy = sSelection.getSelectedStudy();
                    }
                    else if(sSelection.getReturnValue() == 3)
                    {
                        cstudy = null;
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }
        // cstudy may still be null here, and captureIntra then looks for retake studies in the
        // plan.
        captureIntra(cstudy, cimagingPlan);
    }

    /***
     * Event handler for the PSP exposure
     */
    private void onExposePsp(Component source)
    {
    	// Usage 0 accepts any plan with a free slot of image type 3, the same type as intraoral
    	// capture.
    	int intUseStudy = 0;
        CImagingPlan cimagingPlan = getPlanForImageType(3, intUseStudy);
        if (cimagingPlan == null && !m_CUser.hasPermission(74))
    	{	
	        int patType = -1;
	        if(m_CPatient != null)
	        {
	            patType = m_CPatient.getAttribInt(5, -1);
	        }
    	    if (m_CPatient == null || !(patType == 2 && m_CUser.hasPermission(79)))
    	    {
	            JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, ResImg.L_INTRA_EXP, JOptionPane.WARNING_MESSAGE);
	            return;
    	    }
	        System.out.println("XRayModule:captureImage:permission for virtual patients");
    	}
    	// The PSP dialog handles the exposure itself, and nothing is added to the context here.
    	DidapiPspExposureDlg pspExposer = new DidapiPspExposureDlg(m_MainFrame, m_ImageFrame.getMainPanel(), ResImg.L_INTRA_PSP_EXP, m_ImagingProxy,
    		cimagingPlan, m_CPatient, m_CUser, m_DidapiWrapper);
	pspExposer.setVisible(true);
    }

    /**
     * Starts the camera session on a worker thread, so waiting for the camera process does not
     * block the event thread. While a session is active, a message refuses a second one.
     */
    public void onCaptureCam()
    {
    	if (!m_IntraCamActive)
    	{
		// The thread ends when the camera process exits and its images are stored.
		Thread capThread = new Thread(new Runnable()
		{
			public void run() {
	    		onCaptureCamThread();
			}
		});
		capThread.start();
    	}
	    	else
	{
		System.out.println("IntraCam process already running");
		JOptionPane.showMessageDialog(m_MainFrame, ResResource.MSG_ANOTHER_INTRACAM_PROCESS, ResResource.T_MULTIPLE_PROCESS, JOptionPane.OK_OPTION);
	}
    }

    /**
     * Needs at least one open image. When not yet authenticated, a login dialog opens. If
     * authenticated afterwards, the sender dialog is filled and shown, and the open images are
     * packaged on a separate thread. A cancelled login ends without a message.
     */
    public void onCloudExport()
    {
	// The check runs before any cloud call, so no login is asked for with nothing to send.
	int imageCnt = m_ImageFrame.getImageCount();
	if(imageCnt == 0)
	{
		JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
		return;
	}
		System.out.println("onCloudServices");
		// The login dialog is modal, so authentication is checked again right after it closes.
		if(!m_CloudServices.authenticated())	//start cloud login screen
		{
			m_cloudLoginDlg = new CloudLoginDlg(m_App, "Cloud Login", true);
			m_cloudLoginDlg.setVisible(true);
		}
		if(m_CloudServices.authenticated())		
		{
			LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();
			boolean bEmpty = imgList.isEmpty();
	
			int imageCntInFrame = m_ImageFrame.getImageCount();
			// One entry per open image, taken in frame order.
			ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
			LinkedList[] imageAttribs = new LinkedList[imageCntInFrame];
			if(imgList.size() != 0 || !bEmpty)
			{
			for(int i=0; i < imageCntInFrame; i++)
			{
				CDecodedImage dImg = imgList.get(i);
				CImage img = dImg.getCImage();
				imageInfos[i] = img.getImageInfo();
				imageAttribs[i] = img.getAttributes();
			}
			}
			// The dialog is created once and reused, so sent cases stay listed between exports.
			if(m_cloudSenderDlg == null)
			{
				m_cloudSenderDlg = new CloudSenderDlg(m_App, m_MainFrame, "Cloud Export", false, m_CloudServices.getUserName(), true);
			}
			m_cloudSenderDlg.setImageData(imageInfos, imageAttribs);
			m_cloudSenderDlg.setVisible(true);

			m_cloudSenderDlg.updateSentCases();

			// Packaging reads image data from the server, so it runs off the event thread and
			// reports progress to the dialog.
			Thread imageWriterThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						createCloudPackage(m_CloudServices.getKonakartId());
					}
					catch(Exception ex)
					{
						System.out.println(ex);
					}
				}
			});
			imageWriterThread.start();
			//created xml file is in System.getProperty("java.io.tmpdir")
		}

    }


public void createCloudPackage(String konakartId)
{
	// The case name joins a random UUID with the current date and time. The XML goes into the temp
	// folder under that name, and the image files into <temp>/<uuid>/images.
	String timeStamp = "" + Integer.toString(RxTimeTools.getDateInt()) + "_" + Integer.toString(RxTimeTools.getTimeInt());
	//create dir with random name in the temp dir
	String caseId = UUID.randomUUID().toString();//to send to cloud
	String strCaseName = caseId + "_" + timeStamp;
	String strContXMLFile = System.getProperty("java.io.tmpdir") + strCaseName + ".xml";
	
	// mkdirs creates the case and images folders in one step.
	File folders = new File(System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images");
	folders.mkdirs();

	LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();
	boolean bEmpty = imgList.isEmpty();
	ArrayList<File> filesToAdd = new ArrayList<>();
	if(imgList.size() != 0 || !bEmpty)
	{
		m_cloudSenderDlg.setProgress(10);

        // The container test result is handed on unchanged to setCaseFiles at the end.
        int nRes = m_CloudServices.testCloudContainer();

		System.out.println("Images opened. Send to cloud...");
		//create XML file
		File xmlFile = new File(strContXMLFile);
		FileOutputStream xmlStream=null;
		Person person = null;
		String origExternalID = null;

		int imageCntInFrame = m_ImageFrame.getImageCount();
		ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
		LinkedList[] imageAttribs = new LinkedList[imageCntInFrame];

		try
		{
			// The XML encoder writes through a buffered stream on this file.
			xmlStream = new FileOutputStream( xmlFile );
			XMLEncoder  encoder = new XMLEncoder( new BufferedOutputStream( xmlStream ));
			//generate the CloudContainer
			CloudContent cCont = new CloudContent();

			// The patient's own Person object is changed here, and the finally block restores its
			// external ID.
			person = m_CPatient.getPerson();
			origExternalID = person.getExternalID();
			// External ID "A7" with id "42" becomes "pmc42_A7". This is set on the patient's own
			// Person object until the package has been written.
			person.setExternalID("pmc" + konakartId + "_" + origExternalID);
			cCont.setPatient(person);

			LinkedList<ImageInfo> iis = new LinkedList<ImageInfo>();
			LinkedList<CImagePOJO> pojos = new LinkedList<CImagePOJO>();
			LinkedList<CImagePOJOLists> pojoLists = new LinkedList<CImagePOJOLists>();

			// Each image's share of progress is 30 divided by the image count, truncated, so 4
			// images give 7. Each image sets the progress to 60 plus that share, not to a running
			// total.
			int progPortion = (int)(30.0 / imageCntInFrame);

			for(int i=0; i < imageCntInFrame; i++)
			{
				CImagePOJO pojo = new CImagePOJO();
				CImagePOJOLists pojoList = new CImagePOJOLists();

				CDecodedImage dImg = imgList.get(i);
				CImage img = dImg.getCImage();

				ImageInfo cur = dImg.getImageInfo();

				String suff = cur.getImageFormat();

				pojo.setImageDateTime(img.getImageDateTime());
				pojo.setUpdatedDate(img.getUpdatedDate());
				pojo.setUpdatedTime(img.getUpdatedTime());
				
				pojo.setIsThumbnail(img.isThumbnail());
				pojo.setRadiologicalFindings(img.getRadiologicalFindings());
				pojo.setUpdatedBy(img.getUpdatedBy());
				// The image's parameters are copied with image ID 0, and the originals stay
				// unchanged.
				LinkedList<ImageParam> params = img.getImageParams();

				if(params != null)
				{
					LinkedList<ImageParam> cloudParams = new LinkedList<ImageParam>();
					for(ImageParam p : params)
					{
						// Copies are needed because the ID of each packaged parameter is set to 0.
						ImageParam newParam = new ImageParam(p);
						newParam.setImageID(0);
						cloudParams.add(newParam);
					}
					pojoList.setImageParams(cloudParams);
				}

				// image is the file name used when no type 3 attribute is present.
				String fileName = "image";
				LinkedList<ImageAttrib> attribs = img.getAttributes();
				LinkedList<ImageAttrib> cloudAttrib = new LinkedList<ImageAttrib>();
				for(ImageAttrib att:attribs)
				{
					int type = att.getAttribType();
					// the two checks exclude each other, so no attribute is skipped
					if(type == 1)
						if(type == 101)
						continue;
					// Copies with attribute ID and image ID 0 are packaged. A type 3 attribute's
					// string value becomes the file name.
					ImageAttrib newAttrib = new ImageAttrib(att);
					newAttrib.setAttribID(0);
					newAttrib.setImageID(0);
					cloudAttrib.add(newAttrib);
					if(type == 3)
				{
					fileName = att.getStringValue();
					}
					}
					// An extra attribute of type 105 carries the case name with each image.
					ImageAttrib ia = new ImageAttrib();
					ia.setAttribType(105);
					ia.setStringValue(strCaseName);
					cloudAttrib.add(ia);

				// DICOM images are exported as PNG (the decoded image), and the image info's format
				// is changed to match.
				byte[] arrImage = null;
				// Only dcm images get their bytes here. For every other format arrImage stays
				// null, and the server's original data is written below.
				if(suff.equals("dcm"))
				{
					suff = "png";
					cur.setImageFormat(suff);
					arrImage = ImageTools.getImageAsByteArr(dImg.getOrigImage(), suff);
				}
				
				pojoList.setImageAttribs(cloudAttrib);

				LinkedList<CAnnotation> cannos = img.getCAnnotations();

				if(cannos != null)
				{
					Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

					for(CAnnotation canno : cannos)
					{
						Annotation anno = canno.getAnnotation();
						// Unlike parameters and attributes, annotations and their vertices get ID
						// 0 on the image's own objects, not on copies.
						anno.setAnnotationID(0);
						anno.setImageID(0);
						LinkedList<AnnotationVertex> vertices;

						// Annotations that cannot have vertices are stored with an empty vertex
						// list.
						if(canno.canHaveVertices())
						{
							vertices = canno.getVertices();


							for(AnnotationVertex v : vertices)
							{
								v.setVertexID(0);
								v.setAnnotationID(0);
							}
						}
						else
						{
							vertices = new LinkedList<AnnotationVertex>();
						}

						// Each annotation maps to its vertices in the hashtable given to the POJO
						// lists.
						annoHash.put(anno, vertices);
					}

					pojoList.setAnnotations(annoHash);
				}

				LinkedList<CImageOp> cimaops = img.getImageOps();

				if(cimaops != null)
				{
					LinkedList<CImageOpPOJO> oppojos = new LinkedList<CImageOpPOJO>();
					for(CImageOp cimop : cimaops)
					{
						// Image operations are copied field by field into plain objects.
						CImageOpPOJO oppojo = new CImageOpPOJO();
						oppojo.setImageOpParams(cimop.getOpParams());
						oppojo.setUpdatedBy(cimop.getUpdatedBy());
						oppojo.setOperationCode(cimop.getOperationCode());
						oppojo.setUpdatedDate(cimop.getUpdatedDate());
						oppojo.setUpdatedTime(cimop.getUpdatedTime());
						oppojo.setStatus(cimop.getStatus());

						oppojos.add(oppojo);
					}
					pojoList.setImageOpPOJOs(oppojos);
				}

				iis.add(cur);
				pojos.add(pojo);
				pojoLists.add(pojoList);
				dImg.getOrigImage();

				// Image and info files share the base name, with the image format or .txt as
				// extension.
				String outname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + "." + suff;


				String infoname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + ".txt";

				String imagesDir = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images";
				// Both output paths must lie inside the images folder. A file name such as ../x
				// from attribute 3 makes checkInsideFolder throw, and the catch below then skips
				// the rest of the package.
				checkInsideFolder(imagesDir, outname);
				checkInsideFolder(imagesDir, infoname);

				// Fetched only when no PNG was encoded from a DICOM image above.
				if(arrImage == null)
					arrImage = m_ImagingProxy.getOrigImageData(img);
				FileTools.writeByteArr(outname, arrImage, false);
				CPerson provider = m_CUser.getCPerson();
				ImgExporter.writeInfoFile(dImg, suff, m_CPatient, provider, infoname, false, false, null);

				//get size of newly created file
				File file = new File(outname);
				System.out.println(file.getName() + " FILE SIZE " + file.length());
				// The image size becomes the written file's length in bytes, cast to int.
				cur.setImageSize((int)file.length());
				
				imageInfos[i] = cur;
				imageAttribs[i] = attribs;
				filesToAdd.add(file);
				// Progress for this image. The XML step later sets 90.
				m_cloudSenderDlg.setProgress(60+progPortion);

			}

			cCont.setImageInfos(iis);
			cCont.setImagePOJOs(pojos);
			cCont.setImagePOJOLists(pojoLists);

			// Closing the encoder also closes the buffered stream and the file stream under it.
			encoder.writeObject( cCont );
			encoder.close();
			filesToAdd.add(xmlFile);
			m_cloudSenderDlg.setProgress(90);
		}//try
		catch(Exception ex)
		{
			// Any failure is only printed. The dialog still receives the infos and files collected
			// so far.
			ex.printStackTrace(System.out);
		}
		finally
		{
			// The external ID is restored whether or not writing succeeded, because the change was
			// made on the patient's shared Person.
			if(person != null)
				person.setExternalID(origExternalID);
			try
			{
				if(xmlStream != null)
					xmlStream.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace(System.out);
			}
		}

		// The infos now carry sizes of the written files and, for DICOM images, the png format.
		m_cloudSenderDlg.setImageData(imageInfos, imageAttribs);
		m_cloudSenderDlg.setCaseFiles(filesToAdd, strCaseName, caseId, nRes);
	}
}

  /**
   * Throws when path is not strictly inside baseDir. Canonical paths resolve "..", so images/x.png
   * passes, while images/../x.png and images itself are rejected.
   */
  private static void checkInsideFolder(String baseDir, String path) throws IOException
  {
    // Both sides are canonical, so the prefix test compares resolved paths.
    File base = new File(baseDir).getCanonicalFile();
    File target = new File(path).getCanonicalFile();
    if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
      throw new IOException("Invalid image file name: " + path);
  }

  /**
   * Returns the cloud service's result code unchanged.
   */
  public int login(String username, String password)
  {
    return m_CloudServices.authenticate(username, password);
  }

	/**
	 * Launches the intraoral camera process, waits for it to end and stores the captured images.
	 */
	public void onCaptureCamThread() {
		// These are locals, unlike the similar names in importImage. Each camera session has its
		// own MPPS state.
		CDicomAe cAe = null;
		boolean m_MppsEnabled = false;
		
		CStudy cStudy = null;
		MppsSenderThread m_MppsSenderThread = null;
		CSeries cSeries = null;
		PerformedProcedureStep m_PerformedProcedureStep = null;

		// Builds the camera command, optionally starts an MPPS step, launches the process and
		// links to it over RMI on localhost. After the process ends, it reads PmIntraCam0.png,
		// PmIntraCam1.png and so on from the temp folder until one cannot be read, storing each as
		// a new image. An MPPS N-SET follows when MPPS is enabled.
		try {
			// start the camera application
			m_IntraCamLaunching = true;
			
			// The port is 6910 unless local setting 44 holds another value.
			int port = 6910;
			port = CLocalSettings.getIntVal(44, port);
	
			String filename = "IntraCamExe.jar";
			if (UITools.isMac()) {
				filename = "IntraCamQTExe.jar";
			}
			
			// if startup thru web start, download jar to temp and start from there
			URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
			// A code source URL starting with http means the client was downloaded. The camera
			// jar, and on Windows its libraries and ini, are then downloaded into the temp folder
			// by replacing the jar name in the URL.
			String urlstring = location.toString();
			boolean webstart = false;
			// When started from a file, the camera jar is expected beside the client.
			if (urlstring.toLowerCase().startsWith("http")) {
				System.out.println("XRayModule:onCaptureCam:WebStart detected, check for " + filename);
				urlstring = urlstring.replaceFirst("Romexis.jar", filename);
				File local = new File(System.getProperty("java.io.tmpdir") + filename);

				// ini file in the temp folder
				File iniFile = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");

				{
					filename = local.getAbsolutePath();
					System.out.println("XRayModule:onCaptureCam:downloading " + filename + " to temp from:" + urlstring);
					FileTransfer	tf = new FileTransfer();
					tf.download(new URL(urlstring), local);
					
					// On a Mac only the jar is downloaded.
					if (!UITools.isMac()) {
						local = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
						urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
						tf.download(new URL(urlstring), local);
		
						local = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
						urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
						tf.download(new URL(urlstring), local);
						
						local = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
						urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
						tf.download(new URL(urlstring), local);
					}
					webstart = true;
				}
			}
			
			// In the download case the command changes to the temp folder first, so the downloaded
			// files are found.
			String tempdir = System.getProperty("java.io.tmpdir");
			// the camera process writes to this client's temp folder and serves RMI over SSL to it;
			// the key store password goes in its environment (RX_KEYSTORE_PASSWORD), off its command line
			String props = "";
			for (String key : new String[] { "java.io.tmpdir", "javax.net.ssl.keyStore", "javax.net.ssl.trustStore" })
				if (System.getProperty(key) != null)
					props += " -D" + key + "=" + System.getProperty(key);
				
			String execs;
			if (!UITools.isMac()) {
				// A 32-bit JVM is preferred, with plain java as the fallback. The -D options
				// collected above are appended.
				String jvmCmd = RxClientTools.get32bitJavaCmd();
				if (jvmCmd == null) {
					jvmCmd = "java";
				}
				jvmCmd += props;
				
				// The port and the KEY_N_MONITOR property become the program's arguments.
				if (webstart) {
					execs = "cmd /C cd " + tempdir + " & ";
					execs += jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
				} else {
					execs = jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
				}
			}
			else {
				// On a Mac, -d32 asks for a 32-bit JVM, and only the port is passed.
				String jvmCmd = "java -d32" + props;
				if (webstart) {
					execs = "cmd /C cd " + tempdir + " & ";
					execs += jvmCmd + " -Xmx300m -jar " + filename + " " + port;
				} else {
					execs = jvmCmd + " -Xmx300m -jar " + filename + " " + port;
				}
			}
			
			// check MPPS via DICOM
			int value = RxSettings.getGN(192, 0);
			// MPPS needs global setting 192 equal to 1 and a loaded worklist entry.
			m_MppsEnabled = (value == 1);
			if (m_WorklistEntry == null) {
				m_MppsEnabled = false;
			}

			if (m_MppsEnabled) {
				System.out.println("Sending DICOM MPPS messages");
				// DICOM communication parameters 
				cAe = DbTools.getDicomAE(m_ImagingProxy, this,
									191,
									"DICOM MPPS");
				// A missing MPPS AE is logged, and the method returns before the camera process
				// starts.
				if (cAe == null) {
					RxLogWriter.writeLogMsg("MPPS enabled but AE not defined!");
					return;
				}

				// Series number 10, a new instance UID from the patient ID, the current date and
				// time, and modality XC.
				Series series = new Series();
				series.setSeriesNumber(10);
				if (cStudy != null) {
					series.setStudyID(cStudy.getStudy().getStudyID());
				}
				
				// The UID generation uses the patient's person ID, so m_CPatient must be set.
				String seriesInstanceUID = DicomTools.generateUID(m_CPatient.getPersonID());
				// set instance uid
				series.setSeriesInstanceUID(seriesInstanceUID);
						
				// set the date/time into the series
				int date = RxTimeTools.getDateInt();
				int time = RxTimeTools.getTimeInt();
				series.setSeriesDate(date);
				series.setSeriesTime(time);
		
				// XC = external-camera photography
				series.setModality("XC");
				// Holds study, patient etc. for convenience
				cSeries = new CSeries(series);
	
				RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
				m_PerformedProcedureStep = new PerformedProcedureStep();
			
				// stop the previous MPPS sender if still active
				if (m_MppsSenderThread != null) {
					m_MppsSenderThread.interruptThread();
				}
				
				// Client Workstation, send N-CREATE
				int clientWsID = m_ClientWorkstation.getDeviceID();
				// N-CREATE goes out on its own thread before the camera starts, and images are
				// added to cSeries as they are stored.
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, 
						m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, 
						clientWsID, cAe, m_CLocalSettings);
				m_MppsSenderThread.startThread();
			}
			
			// Active is set and launching cleared just before the start. onCaptureCam and the
			// dental unit listener refuse a new launch while either flag is set.
			m_IntraCamActive = true;
			m_IntraCamLaunching = false;
			// The command is split on whitespace into arguments, so paths in it must not contain
			// spaces.
			ProcessBuilder builder = new ProcessBuilder(execs.split("\\s+"));
			if (System.getProperty("javax.net.ssl.keyStorePassword") != null)
				builder.environment().put("RX_KEYSTORE_PASSWORD", System.getProperty("javax.net.ssl.keyStorePassword"));
			m_IntraCamProcess = builder.start();
			System.out.println("XRayModule:onCaptureCam:starting intracam process:");
			System.out.println(execs);
			
			// The first lookup comes after one second. If it fails, a second try follows after ten
			// more seconds.
			try {
				// wait for registry, IntraCam process needs time for startup
				Thread.sleep(1000);
				
				Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, new RMISSLClientSocketFactory());
				Remote remote = registry.lookup("ROMEXIS_INTRACAM");
				System.out.println("XRayModule:onCaptureCam:remote:" + remote.getClass().getName());

				// Once the link exists, GarreRexListener forwards every dental unit event to the
				// camera process instead of handling it.
				m_RMIEventListener = (IRMIEventListener) remote;
			}
			catch (Exception exx) {
				System.out.println("XRayModule:onCaptureCam:error looking up remote in registry1:" + exx);
				// If both lookups fail the link stays null, and events are handled locally.
				try {
					Thread.sleep(10000);
					Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, new RMISSLClientSocketFactory());
					Remote remote = registry.lookup("ROMEXIS_INTRACAM");
					System.out.println("XRayModule:onCaptureCam:remote:" + remote.getClass().getName());
	
					m_RMIEventListener = (IRMIEventListener) remote;				
				}
				catch (Exception exxz) {
					System.out.println("XRayModule:onCaptureCam:error looking up remote in registry:" + exxz);
					exxz.printStackTrace(System.out);
				}
			}
			
			// Blocks this worker thread until the camera process exits. The active flag and the
			// RMI link are then cleared.
			m_IntraCamProcess.waitFor();
			System.out.println("XRayModule:onCaptureCam:intracam process ended");
			m_IntraCamActive = false;
			m_RMIEventListener = null;
			
			// Only bytes already available are copied to standard output.
			int blen = m_IntraCamProcess.getInputStream().available();
			if (blen > 0) {
				byte[] buf = new byte[blen];
				m_IntraCamProcess.getInputStream().read(buf);
				System.out.write(buf);
			}
			blen = m_IntraCamProcess.getErrorStream().available();
			if (blen > 0) {
				byte[] buf = new byte[blen];
				m_IntraCamProcess.getErrorStream().read(buf);
				System.out.write(buf);
			}

		    // Images are read from index 0 upward. Each file is deleted after reading, so a later
		    // session does not pick it up again.
		    int imageno = 0;
		    BufferedImage image;
		    AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();
		    
		    // ImageIO.read throws for a missing file, which ends the loop. Everything collected so
		    // far is then shown with layout 2.
		    while (true) {
		    	image = null;
		    	try {
		    		// The temp folder is the one the camera process received through
		    		// java.io.tmpdir.
		    		String path = FileTools.getTempDir() + "PmIntraCam" + imageno + ".png";
		    		image = ImageIO.read(new File(path));
		    		new File(path).delete();
		    	} catch (Exception e) {
					System.out.println("XRayModule:onCaptureCam:no image from intracam:" + e);
					
					// set images in GUI
					if (!capturedImages.isEmpty()) {
						// Camera images never use the study layout.
						boolean studyView = false;
						setCapturedImages(capturedImages, null, studyView, 2);
					}

		    		break;
		    	}
		    
		    	// A file that ImageIO cannot decode gives null. It is skipped and the index moves
		    	// on.
		    	if (image != null) {
		    		// now create image info from BufferedImage
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setBitDepth(ImageTools.getBitDepth(image));
					imageInfo.setImageFormat("jpg");
					
					if (m_CPatient != null) {
						imageInfo.setPatientID(m_CPatient.getPersonID());
					}
					if (m_CUser != null) {
						imageInfo.setUpdatedBy(m_CUser.getPersonID());
					}
					// Type 4 and source 2 mark camera images in the same numbering the rest of the
					// module uses.
					imageInfo.setImageType(4);
					imageInfo.setImageSource(2);
					
					LinkedList imageParams = null;
			
					// save the image in the database
					try {
						byte[] arrImage;
						CImage capturedImage;
						// The image is encoded once, and the same bytes go into the CImage and the
						// insert call.
						arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
						capturedImage = new CImage(imageInfo, arrImage);
				
						if (m_CUser != null) {
							// Attribute 23 and the operator ID both get the user's person ID.
							capturedImage.replaceAttribute(23, m_CUser.getPersonID());
							// put operator name into image info as well
							imageInfo.setOperatorID(m_CUser.getPersonID());
						}
						
						// insert image into database
						boolean returnData = false;
						CStudy cstudy = null;
						// Inserted without a study and without returned data. The decoded image
						// below reuses the read pixels.
						capturedImage = m_ImagingProxy.insertImage(this.m_CPatient, cstudy, capturedImage, arrImage, m_ClientWorkstation.getDeviceID(), returnData);
					
						// create decoded image
						CDecodedImage cdimage = new CDecodedImage(capturedImage);
						// set the captured image
						cdimage.setImage(image);
						// Only images stored successfully are shown at the end.
						capturedImages.add(cdimage);
						if (m_MppsEnabled) {
							cSeries.addImage(cdimage);
						}
					} catch (Throwable e) {
						// A failed insert is shown, and reading continues with the next index.
						e.printStackTrace(System.out);
						JOptionPane.showMessageDialog(this, "Failed to save image\n" +
								e.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
					}
		    	}
		    	imageno++;
		    }
		}
		catch (Exception cx) {
			// Any launch or read failure clears both flags, so a new camera start is possible.
			cx.printStackTrace(System.out);
			m_IntraCamLaunching = false;
			m_IntraCamActive = false;
		}
		
		// The MPPS step is completed whenever MPPS was enabled, also after a failure caught above.
		if (m_MppsEnabled) {
			if (m_MppsSenderThread != null) {
				m_MppsSenderThread.interruptThread();
			}
			String discontinuationCode = null;
			// The N-SET carries the series with every image added during the session.
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, 
					discontinuationCode, m_PerformedProcedureStep, 
					m_CPatient, m_WorklistEntry, cStudy, cSeries, 
					m_ClientWorkstation.getDeviceID(), cAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		}
	}

    
	/**
	 * Initialize the Twain library. Must be called before lib is used.
	 * 
	 * @return true if the library is loaded and initialized
	 */
	private boolean initTwainLib() {
		// init Twain library
		if (m_TwainWrapper == null) {
			// first call
			if (!TwainWrapper.isLoaded()) {
				 // When the native library is not loaded, an error is shown and false is returned
				 // without creating a wrapper.
				 JOptionPane.showMessageDialog(m_MainFrame,
					               "Failed to load library PmTwainJ\n", ResImg.T_TWAIN_ERROR,
					               JOptionPane.ERROR_MESSAGE);
					 return false;
			}
			m_TwainWrapper = new TwainWrapper();
			try {
				m_TwainWrapper.init();
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainFrame,
		               "Failed to initialize TWAIN\n" + e.getMessage(), ResImg.T_TWAIN_ERROR,
		               JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}   		
		return true;
	} 

	/**
	 * Scans images through an external scanner process. It checks permission 80, first imports
	 * leftover scans of this patient, then starts a thread that runs the scanner and imports the
	 * file list it leaves. The event thread waits either in a modal info dialog (setting 85) or in
	 * a polling loop, and a process still running after the dialog closes can be killed on
	 * request.
	 */
	public void onTwainAcquire(boolean bCalledByPmBridge) {
		CUser au = authorizedForTWAIN();
		if (au == null)
			return;
		m_bCalledByPmBridge = bCalledByPmBridge;
		m_TWAINProcess = null;
		// Local settings 85 (launch dialog), 80 (auto import), 83 (wait for close) and 84 (memory
		// transfer) are read once. The last two become arguments of the scanner process.
		boolean showLaunchDialog = CLocalSettings.getIntVal(85, 1) != 0;
		final boolean autoImport = CLocalSettings.getIntVal(80, 0) != 0;
		final boolean waitForClose = CLocalSettings.getIntVal(83, 0) != 0;
		final boolean preferMemxfer = CLocalSettings.getIntVal(84, 0) != 0;
		final String td = System.getProperty("java.io.tmpdir");
		String fileNames = null;
		// Leftover scans block a new one: when getTwaintempFiles imports them or the user cancels,
		// this run stops.
		if (!getTwaintempFiles(td,autoImport)) return;

		// The scanner thread runs the process, waits for it, reads its file list and imports the
		// files.
		m_scannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String fileNames = null;
					// Quotes are stripped from the library path into lpo.
					String lpo = System.getProperty("java.library.path");
					String classpath = System.getProperty("java.class.path");
					StringBuffer sb = new StringBuffer(lpo.length());
					for (int i = 0; i < lpo.length(); i++) {
						if (lpo.charAt(i) != '"')
							sb.append(lpo.charAt(i));
					}
					lpo = sb.toString();
					// The scanner process writes its file list to twainfiles.txt. The old one is
					// deleted first, so a stale list is never imported.
					File f = new File(td + "twainfiles.txt");
					f.delete();
					String filename = "TwainLoader.jar";
					URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();

					String urlstring = location.toString();
					boolean webstart = false;
					// An http code source means the client was downloaded, so the loader jar and
					// its libraries are fetched into the temp folder.
					if (urlstring.toLowerCase().startsWith("http")) {
						System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");

						File local = new File(System.getProperty("java.io.tmpdir") + "TwainLoader.jar");
						File local2 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
						filename = local.getAbsolutePath();
						// Downloads only when one of the three checked files is missing.
						if (!local.exists() || !local2.exists() || !local3.exists()) {
							System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + urlstring);
							FileTransfer tf = new FileTransfer();
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
						}
						webstart = true;
					}
					String tempdir = System.getProperty("java.io.tmpdir");
					// A 32-bit JVM is preferred for the scanner process, with plain java as the
					// fallback.
					String jvmCmd = RxClientTools.get32bitJavaCmd();
					if (jvmCmd == null)
						jvmCmd = "java";
					String execs;
					// The patient ID goes to the scanner as patid, which names leftover files the
					// way getTwaintempFiles expects.
					int nPersonID = m_CPatient.getPersonID();
					if (webstart) {
						execs = "cmd /C cd " + tempdir + " & ";
						execs += jvmCmd + " -Xss10m -Xmx300m -jar TwainLoader.jar " + "waitforclose=" + waitForClose + " " + "prefermemxfer=" + preferMemxfer + " patid=" + nPersonID;
					} else {
						// quoted for the Windows command line only (exec(String) splits at blanks and keeps quotes)
						String q = File.pathSeparator.equals(";") ? "\"" : "";
						// the scanner process writes its file list under the temp folder this module reads,
						// and scans the image twain.image names (the scanner stand-in's page) when set
						String image = System.getProperty("twain.image");
						execs = jvmCmd + " -Xss10m -Xmx300m -Djava.io.tmpdir=" + q + tempdir + q
								+ (image != null ? " -Dtwain.image=" + q + image + q : "") + " -classpath " + q + classpath + File.pathSeparator + filename
								+ q + "  renvitec.ui.twainloader.TwainLoader " + "waitforclose=" + waitForClose + " " + "prefermemxfer=" + preferMemxfer + " patid=" + nPersonID;
					}
					m_TWAINProcess = Runtime.getRuntime().exec(execs);
					System.out.println("XRayModule:onTwainAcquire:starting scanner process");
					System.out.println(execs);
					// Blocks the scanner thread until the scanner process exits.
					m_TWAINProcess.waitFor();
					System.out.println("XRayModule:onTwainAcquire:scanner process ended");
					// Only bytes already available from the process output are copied.
					int blen = m_TWAINProcess.getInputStream().available();
					if (blen > 0) {
						byte[] buf = new byte[blen];
						m_TWAINProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_TWAINProcess.getErrorStream().available();
					if (blen > 0) {
						byte[] buf = new byte[blen];
						m_TWAINProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
					// Only the first line is read. It holds the folder and the file names
					// separated by semicolons, as fetchTWAINFiles expects.
					f = new File(td + "twainfiles.txt");
					if (f.exists() && (f.length() > 0L)) {
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						// A missing or empty list leaves fileNames null, and fetchTWAINFiles may
						// then fall back to auto import.
						fileNames = br.readLine();
						System.out.println("XRayModule:onTwainAcquire:fileNames:" + fileNames);
						try {
							br.close();
							fr.close();
						} catch (Exception ee) {
						}
						f.delete();
					} else {
						System.out.println("XRayModule:onTwainAcquire:no file list from scanner process");
					}
					// The info dialog is closed before the import starts.
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}
					// Imports on the scanner thread, so any import dialogs open from here.
					fetchTWAINFiles(fileNames, autoImport);
				} catch (Throwable e) {
					// Any failure is logged and shown. The finally block still closes the info
					// dialog.
					RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				} finally {
					// m_TWAINScanning is cleared here only when the dialog was still showing. The
					// event thread clears it as well when its wait ends.
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("Fetchprocess started...\r\n");
				File folder = new File(td);
				String strBegin = "twainfiles_";
				LinkedList<File> tempFiles;
				boolean bSecondCheck = true;
				while (m_bTwainProcess && bSecondCheck) {
					String fileNames = null;
					Integer ret;
					ret = null;

					try {
						tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
						if ((tempFiles != null) && (tempFiles.size() > 0)) {
							fileNames = null;
							for (int i = 0; i < tempFiles.size(); i++) {
								File f = tempFiles.get(i);
								if (f.exists() && (f.length() > 0L)) {
									FileReader fr = new FileReader(f);
									BufferedReader br = new BufferedReader(fr);
									fileNames = br.readLine();
									System.out.println("XRayModule:onTwainAcquire(fetch):fileNames:" + fileNames);
									try {
										br.close();
										fr.close();
									} catch (Exception ee) {
									}
									f.delete();
									Thread.yield();
									fetchTWAINFiles(fileNames, autoImport);
								}
							}
						}
					} catch (Exception ex) {
					}
					try {
						Thread.yield();
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					if (!m_bTwainProcess)
						bSecondCheck = false;
					if (m_TWAINProcess != null) {
						try {
							ret = m_TWAINProcess.exitValue();
						} catch (Exception xx) {
						}
						if (ret != null)
							m_bTwainProcess = false;
					}
				}
				if (m_bCalledByPmBridge)
					try {
						m_scannerThread.join();
					} catch (InterruptedException ex) {
					}
				System.out.println("Fetchprocess ended\r\n");
			} // run
		});
		// create a JOptionPane to display the scanner progress
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// we create a JDialog from JOptionPane
		JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);
		// The dialog's button is hidden below. The dialog closes when the scanner thread disposes
		// it or the user closes the window.
		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		// hideButtons walks the whole content pane, so the OK button is hidden wherever it is
		// nested.
		hideButtons(m_ScannerDialog.getContentPane());
		// Both flags are set before the thread starts, so canClose refuses at once.
		m_TWAINScanning = true;
		m_bTwainProcess = true;

		// With the dialog, setVisible blocks here because the dialog is modal, until the thread
		// disposes it or the user closes it.
		if (showLaunchDialog) {
			m_scannerThread.start();
			m_ScannerDialog.setVisible(true);
		} else {
			m_scannerThread.start();
		}
		// the scanner thread has already ended without starting a scanner process
		if (!m_scannerThread.isAlive() && (m_TWAINProcess == null)) {
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bTwainProcess = false;
			m_TWAINScanning = false;
			return;
		}
		// wait for the scanner to finish or the modal dialog to be closed
		if (!showLaunchDialog) {
			// Without the dialog, this loop polls the scanner process every 200 ms until it exits.
			while (true) {
				Integer ret = null;
				try {
					ret = m_TWAINProcess.exitValue();
				} catch (Exception xx) {
				}
				if (ret != null) {
					// wait for finishing the thread
					if (m_bCalledByPmBridge)
						try {
							m_scannerThread.join();
						} catch (InterruptedException ex) {
						}
					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			// After the modal dialog has closed, a process that is still running triggers an abort
			// question.
			Integer ret = null;
			try {
				ret = m_TWAINProcess.exitValue();
			} catch (Exception xx) {
			}
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (ret == null) {
				System.out.println("XRayModule:onTwainAcquire:Scanner Process still running");
				// OK kills the process. Cancel leaves it running and only ends the wait.
				int i = JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT, ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (i == JOptionPane.OK_OPTION) {
					System.out.println("XRayModule:onTwainAcquire:Killing scanner process");
					// The monitor shows from the start, because both popup delays are 0.
					final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
					// Each round destroys the process, checks the exit value and waits 500 ms
					// while the process is still alive, raising the progress by 5. After at most
					// 20 rounds, about ten seconds, it stops.
					Thread destroyThread = new Thread(new Runnable() {
						public void run() {
							int i = 1;
							Integer ret;
							ret = null;
							do {
								m_TWAINProcess.destroy();
								ret = null;
								try {
									ret = m_TWAINProcess.exitValue();
									System.out.println("XRayModule:onTwainAcquire:TWAIN Process exit value:" + ret);
								} catch (Exception xx) {
								}
								i += 5;
								m_Monitor.setProgress(i);
								if (ret == null) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException ex) {
									}
								}
							} while ((i < 100) && (ret == null));
							m_Monitor.close();
						}
					});
					// run is called directly, so the abort loop executes on the current thread.
					destroyThread.run();
				}
			}
			// wait for finishing the thread
			if (m_bCalledByPmBridge)
				try {
					m_scannerThread.join();
				} catch (InterruptedException ex) {
				}
			// Stops the polling loop once the wait is over.
			m_bTwainProcess = false;
		}
		// Reached in every non-returning path, so canClose allows closing again.
		m_TWAINScanning = false;
	}

	/**
	 * Looks in the temp folder for leftover scans named _pm_twain_<personID>..., ignoring text
	 * files. Files of the current patient are imported at once, and false is returned so the new
	 * scan waits. Files of other patients only produce a notice listing those patients' external
	 * IDs, where Cancel returns false and OK true. Without leftovers it returns true.
	 */
	public boolean getTwaintempFiles(String td,boolean autoImport) {
		String fileNames = null;
		File folder = new File(td);
		// The prefix is matched in the temp folder, and the patient ID is appended only for the
		// current-patient test.
		String strBegin = "_pm_twain_";
		LinkedList<Integer> llOtherIDs = new LinkedList<Integer>();
		LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
		if ((tempFiles != null) && (tempFiles.size() > 0)) {
			boolean bCurPat = false;
			boolean bCurPatFound = false;
			// Requires a current patient, whose ID identifies this patient's files.
			int nID = m_CPatient.getPersonID();
			strBegin += Integer.toString(nID);
			int nFilesOther = 0;
			int nFilesCur = 0;
			for (int i = 0; i < tempFiles.size(); i++) {
				bCurPat = false;
				File file = tempFiles.get(i);
				String strName = file.getName();
				// Text files are sidecars of the scans and are skipped.
				if (!strName.endsWith(".txt")) { // text files are ignored
					// A contains test after appending the ID: for ID 12, the name _pm_twain_123_x
					// also matches.
					if (strName.contains(strBegin)) {
						bCurPatFound = true;
						nFilesCur++;
						bCurPat = true;
					} else {
						nFilesOther++;
						String strTemp = "";
						// For other files, the patient ID sits between index 10, right after
						// _pm_twain_, and the next underscore, so _pm_twain_57_a.png gives 57.
						// Integer.decode also accepts hex such as 0x1F.
						int nFound = strName.indexOf("_", 10);
						if (nFound > 0) {
							strTemp = strName.substring(10, nFound);
							try {
								int nIDOther = Integer.decode(strTemp).intValue();
								Integer iE = new Integer(nIDOther);
								llOtherIDs.add(iE);
							} catch (NumberFormatException ex) {
							}
						}
					}
					// fileNames starts as folder;first name, and every name gets a trailing
					// semicolon. Folder T with files a and b gives T;a;b;.
					if (bCurPat && nFilesCur == 1) {
						fileNames = td + ";" + strName;
					} else if (bCurPat) {
						fileNames += strName;
					}
					if (bCurPat) {
						fileNames += ";";
					}
				}
			}
			String strMessage = new String();
			int iOption = 0;
			// Leftovers of the current patient take priority over those of other patients.
			if (bCurPatFound && (nFilesCur > 0)) {
				Object[] options = {RxText.L_OK};
				try {
					strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur);
				} catch (IllegalFormatException ex) {
					strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\nImages are imported now. After that please start TWAIN scanning again!";
				}
				iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				System.out.println("XRayModule:onTwainAqcuire: Import unsaved TWAIN images");
				try {
					// Imports the leftovers before refusing the new scan.
					fetchTWAINFiles(fileNames, autoImport);
				} catch (Throwable e) {
					RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				// False makes onTwainAcquire stop, so the user starts the scan again after this
				// import.
				return false;
			} else if (nFilesOther > 0) {
				// The notice about other patients offers OK and Cancel.
				Object[] options = {RxText.L_OK, RxText.L_CANCEL};
				AbstractList<CPatient> m_PatientList = null;
				boolean caseSensitive = false;
				final Person m_Patient = new Person();
				int lenOtherIDs = llOtherIDs.size();
				String strOtherExtIDs = "";
				int nPrevIDO = -1;
				// Equal IDs in a row are looked up only once.
				for (int i = 0; i < lenOtherIDs; i++) {
					Integer intID = llOtherIDs.get(i);
					int nIDO = intID.intValue();
					// Equal to the previous ID means the lookup is skipped.
					if (nIDO != nPrevIDO) {
						nPrevIDO = nIDO;
						m_Patient.setPersonID(nIDO);
						try {
							// Looks patients up by person ID. Each found patient's external ID is
							// added in quotes.
							m_PatientList = m_ResourceProxy.selectCPatient(m_Patient, caseSensitive, null);
						} catch (Exception exx) {
							System.out.println("Could not initialize patientlist\r\n");
							// A failed lookup returns true, so the scan can go ahead.
							return true;
						}
						// collect the external IDs of the found patients
						int nPat = m_PatientList.size();
						CPatient cpatient = null;
						String strExtID = "";
						if ((nPat >= 0) && (m_PatientList != null)) {
							for (int j = 0; j < nPat; j++) {
								cpatient = m_PatientList.get(j);
								strExtID = cpatient.getExternalID();
								strOtherExtIDs += "\"" + strExtID + "\" ";
							}
						}
					}
				}
				try {
					// A format error in the text falls back to a fixed message.
					strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
				} catch (IllegalFormatException ex) {
					strMessage = "Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\nhaving following external ID:\nYou may continue with this patient!";
				}
				// The notice appears only when some ID could be read from a file name.
				if (lenOtherIDs > 0) {
					new JOptionPane();
					iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					// Option 1 is Cancel, which stops the new scan.
					if (iOption == 1) // Cancel
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Hides all the buttons in the container and its sub-containers
	 */
	private void hideButtons(Container container) {
		// Recurses into every nested container, so JButtons are hidden at any depth.
		int c = container.getComponentCount();
		for (int i = 0; i < c; i++) {
			Component com = container.getComponent(i);
			if (com instanceof JButton)
				com.setVisible(false);
			if (com instanceof Container)
				hideButtons((Container) com);
		}
	}

    // <editor-fold desc="fetchTWAINFiles">

    private void fetchTWAINFiles(String fileName, boolean autoImport) throws Exception {

        // The local shadows the field, and each assignment below copies the field into it again.
        CLocalSettings m_CLocalSettings;
        int auto;
        boolean showImportDialog;
        boolean isDicom;

        m_CLocalSettings = this.m_CLocalSettings;
        // fileName is a semicolon list, folder first and then file names, as in T;a.png;b.png;.
        // Local setting 86 (default 1) not equal to 0 shows the import dialog for each image,
        // while 0 imports quietly under a progress monitor.
        auto = CLocalSettings.getIntVal(86, 1);
        showImportDialog = (auto != 0);

        // No list and no auto import means there is nothing to import.
        if (fileName == null && autoImport == false) {
            System.out.println("XRayModule:onTwainAcquire:No new files");
            return;
        }

        // check if DICOM full is licensed
        boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);

        m_CLocalSettings = this.m_CLocalSettings;
        // Setting 81 is the auto-import folder and setting 82 the folder for failed imports.
        String t_Tempdir = CLocalSettings.getStringVal(81, "");
        m_CLocalSettings = this.m_CLocalSettings;
        String t_ErrorDir = CLocalSettings.getStringVal(82, "");

        boolean TWAINAutoImport = false;
        // Without a list but with auto import, every plain file in folder 81 becomes the list.
        if (fileName == null && autoImport == true) {
            TWAINAutoImport = true;
            System.out.println("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + t_Tempdir + "'");
            if (t_Tempdir == null || t_Tempdir.trim().length() < 1) {
                System.out.println("XRayModule:onTwainAcquire:bad auto import dir");
            } else {
                try {
                    File dir = new File(t_Tempdir);
                    String files[] = dir.list();
                    for (String file : files) {
                        // Paths use the canonical folder plus a forward slash.
                        String cn = dir.getCanonicalPath() + "/" + file;
                        File f = new File(cn);
                        if (f.isFile()) {
                            System.out.println("XRayModule:onTwainAcquire:auto import:" + cn);
                            // The folder goes first, in the same format the scanner process
                            // writes.
                            if (fileName == null) {
                                fileName = dir.getCanonicalPath() + ";";
                            }
                            fileName += file + ";";
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("XRayModule:onTwainAcquire:auto import failed");
                    ex.printStackTrace(System.out);
                    // A failed listing clears the list, so nothing is imported.
                    fileName = null;
                }
            }
        }
        ProgressMonitor m_Monitor = null;
        // Without the import dialog, a monitor shows progress. It starts with maximum 1 and is
        // resized once the count is known.
        if (!showImportDialog) {
            m_Monitor = new ProgressMonitor(this, "Processing Images from TWAIN", "Inserting Images To Database (0/0)         ", 1, 1);
        }
        isDicom = false;
        // A name without semicolons is treated as one file path and imported with the dialog.
        if (fileName != null && fileName.contains(";")) {
            StringTokenizer tokenizer = new StringTokenizer(fileName, ";");
            if (!tokenizer.hasMoreTokens()) {
                return;      // no file means nothing to do
            }

            // The first token is the folder, and the remaining tokens are file names.
            String folderName = tokenizer.nextToken();
            String name;
            File file, paramFile;
            double xRes = -1;
            Properties p;
            String deviceName;

            // Counted after the folder was taken, so this is the number of files.
            int images = tokenizer.countTokens(), curimage = 1;
            if (!showImportDialog) {
                m_Monitor.setMaximum(images);
                m_Monitor.setMillisToDecideToPopup(0);
                m_Monitor.setMillisToPopup(0);
                m_Monitor.setProgress(1);
            }
            FileInputStream stream;
            boolean result;
            while (tokenizer.hasMoreTokens()) {
                if (!showImportDialog) {
                    System.out.println("XRayModule:fetchTWAINFiles:image:" + curimage + ":" + images);
                    m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
                    m_Monitor.setProgress(curimage - 1);
                    curimage++;
                }
                name = tokenizer.nextToken();
                file = new File(folderName + "/" + name);

                // Missing files are logged and skipped.
                if (!file.exists()) {
                    RxLogWriter.writeLogMsg("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                    continue;
                } else {
                    m_CLocalSettings = this.m_CLocalSettings;
                    // The default type is setting 87 plus one, turning the settings dialog's index
                    // 0 to 4 into types 1 to 5. The default index 2 gives type 3.
                    int defaultType = CLocalSettings.getIntVal(87, 2);
                    defaultType++;

                    deviceName = null;
                    xRes = -1;
                    // An optional sidecar <name>.txt in properties format may set Device,
                    // Resolution and Imagetype. A missing or malformed Resolution leaves xRes at
                    // -1.
                    paramFile = new File(folderName + "/" + name + ".txt");
                    if (paramFile.exists()) {
                        p = new Properties();
                        stream = new FileInputStream(paramFile);
                        p.load(stream);

                        deviceName = p.getProperty("Device");
                        String res = p.getProperty("Resolution");
                        try {
                            xRes = Double.parseDouble(res);
                        } catch (NumberFormatException | NullPointerException ex) {
                        }

                        // An unparsable Imagetype leaves type 0, which keeps the default.
                        String types = p.getProperty("Imagetype");
                        int type = 0;
                        try {
                            type = Integer.parseInt(types);
                        } catch (NumberFormatException ex) {
                        }
                        // Imagetype 1 gives type 3, 16 gives type 1, and 32 gives type 2. Other
                        // values keep the default.
                        switch (type) {
                            case 1: {
                                defaultType = 3;
                                break;
                            }
                            case 16: {
                                defaultType = 1;
                                break;
                            }
                            case 32: {
                                defaultType = 2;
                                break;
                            }
                        }
                        System.out.println("XRayModule:fetchTWAINFiles:param file:type:" + defaultType + "/" + type + ":device:" + deviceName + ":resolution:" + xRes);
                        stream.close();
                    }

                    isDicom = false;

                    result = false;
                    try {
                        // Imported as a TWAIN image with autoImport passed as auto. An exception
                        // counts as a failed import.
                        result = importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), autoImport, defaultType, deviceName, xRes, showImportDialog, true, dicomfullEnabled, null);
                    } catch (Exception ex) {
                        RxLogWriter.writeLogMsg("XRayModule: importImage(): ", ex);
                        result = false;
                    }
                    // Only files from the auto-import folder go to the error folder on failure,
                    // replacing a file of the same name there.
                    if (TWAINAutoImport == true && result == false) {
                        if (t_ErrorDir == null || t_ErrorDir.trim().length() < 1) {
                            System.out.println("XRayModule:onTwainAcquire:bad auto import dir");
                        } else {
                            try {
                                File errDir = new File(t_ErrorDir);
                                String newName = errDir.getCanonicalPath() + File.separatorChar + file.getName();
                                System.out.println("XRayModule:onTwainAcquire:moving failed import to error dir:" + newName);
                                File newDir = new File(newName);
                                if (newDir.exists()) {
                                    try {
                                        newDir.delete();
                                    } catch (Exception ex) {
                                    }
                                }
                                // renameTo moves the file, and its result is not checked.
                                file.renameTo(new File(newName));
                            } catch (Exception ex) {
                                System.out.println("XRayModule:onTwainAcquire:moving to error dir failed");
                                ex.printStackTrace(System.out);
                            }
                        }
                    } else if (result == true) {
                        // After a successful import, the scan and its sidecar are deleted so
                        // getTwaintempFiles does not find them again.
                        try {
                            file.delete();

                            String strTxtFile = folderName + "/" + name + ".txt";
                            System.out.println("Text file: " + strTxtFile);
                            file = new File(strTxtFile);
                            if (file.exists()) {
                                if (!file.delete()) {
                                    System.out.println("Could not delete TWAIN text file :" + strTxtFile);
                                }
                            } else {
                                RxLogWriter.writeLogMsg("Text file from scanner in temp folder does not exist\n" + file.getCanonicalPath(), false);
                            }
                        } catch (Exception ex) {
                            System.out.println("XRayModule:onTwainAcquire:error deleting TWAIN file:" + file.getCanonicalFile());
                            ex.printStackTrace(System.out);
                        }
                    } else {
                        // A failed import from the scanner's list leaves the file in place, where
                        // the next scan's leftover check finds it.
                        RxLogWriter.writeLogMsg("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                    }
                }
            }
        } else if (fileName != null) {
            // A single file is always imported with the dialog shown.
            isDicom = false;
            importImage(ResImg.L_IMPORT, new File(fileName), false, new ImageInfo(), autoImport, -1, null, -1, true, true, dicomfullEnabled, null);
        }

        // Listeners and overviews are refreshed once after all files. resetImageFrame is false
        // here, so open images stay.
        notifyImageLoadListeners();
        boolean resetImageFrame = isDicom;
        setOverviewImages(resetImageFrame);
        // The monitor exists only when the import dialog was off.
        if (!showImportDialog) {
            m_Monitor.close();
        }


    }

    // </editor-fold>

    public void setSettings(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy, CLocalSettings clocalSettings) {
        // Stores the owner and workstation for updateSetting, then shows a modal dialog for
        // scanner settings 80 to 88. OK writes only the values that changed.
        m_Owner = owner;
        m_ClientWS = clientWorkstation;

        // Local class, so the dialog can use source and owner from the enclosing call.
        class TwainSettings extends RxDialog {
            JTextField m_InputDir;
            JTextField m_ErrorDir;
            JCheckBox m_AutoImport;
            JCheckBox m_WaitForClose;
            JCheckBox m_PreferMemoryXfer;
            JCheckBox m_ShowLaunchDialog;
            JCheckBox m_ShowImportDialog;
            JComboBox m_DefaultType;
            JComboBox m_DefaultOrientation;


            /**
             * Fills the controls from current settings after packing. Missing settings fall back
             * to the defaults the scanner code uses: 85 and 86 default to 1, 87 to 2, 88 to 3, and
             * the folders to empty strings.
             */
            public TwainSettings(Frame frame) {
                super(frame, ResImg.L_TWAIN_SETTINGS, true, true);
                Container contentPane = getContentPane();
                String indir;
                JPanel panel = null;
                m_InputDir = new JTextField(256);
                m_ErrorDir = new JTextField(256);
                // Both folder fields are fixed to 300 pixels wide at the field's normal height.
                Dimension d = new Dimension(300, m_InputDir.getPreferredSize().height);
                m_InputDir.setSize(d);
                m_InputDir.setMinimumSize(d);
                m_InputDir.setPreferredSize(d);
                m_InputDir.setMaximumSize(d);

                m_ErrorDir.setSize(d);
                m_ErrorDir.setMinimumSize(d);
                m_ErrorDir.setPreferredSize(d);
                m_ErrorDir.setMaximumSize(d);

                // The ... buttons open a folder chooser at the field's current text and write the
                // result back.
                AbstractAction chooseInput = new AbstractAction("...") {
                    public void actionPerformed(ActionEvent ae) {
                        String out = selectFolder(m_InputDir, m_InputDir.getText(), ResImg.L_TWAIN_SELECT_INPUT_DIR);
                        m_InputDir.setText(out);
                    }
                };
                JButton chooseInputButton = new JButton(chooseInput);
                JPanel inputPanel = PanelFactory.createEmptyPanel(0);
                inputPanel.add(m_InputDir);
                inputPanel.add(chooseInputButton);
                chooseInputButton.setPreferredSize(new Dimension(chooseInputButton.getPreferredSize().width, d.height));

                AbstractAction chooseError = new AbstractAction("...") {
                    public void actionPerformed(ActionEvent ae) {
                        String out = selectFolder(m_ErrorDir, m_ErrorDir.getText(), ResImg.L_TWAIN_SELECT_ERROR_DIR);
                        m_ErrorDir.setText(out);
                    }
                };
                JButton chooseErrorButton = new JButton(chooseError);
                JPanel errorPanel = PanelFactory.createEmptyPanel(0);
                errorPanel.add(m_ErrorDir);
                errorPanel.add(chooseErrorButton);
                chooseErrorButton.setPreferredSize(new Dimension(chooseErrorButton.getPreferredSize().width, d.height));

                String[] labels = {ResImg.L_TWAIN_INPUT_DIR,
                        ResImg.L_TWAIN_ERROR_DIR};

                JComponent[] fields = {inputPanel,
                        errorPanel};
                panel = PanelFactory.createInputPanel(labels, fields, null);

                m_AutoImport = new JCheckBox(ResImg.L_TWAIN_AUTO_IMPORT);
                JPanel autopanel = PanelFactory.createEmptyPanel(1);
                autopanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS));
                LayoutTools.setComponentSize(panel, 380, panel.getPreferredSize().height);
                autopanel.add(panel);
                autopanel.add(m_AutoImport);

                // Select source runs the scanner loader with selectSource=true as a separate
                // process and waits for it on the event thread. Errors are ignored.
                AbstractAction selectSource = new AbstractAction(ResImg.L_TWAIN_SELECT_SOURCE) {
                    public void actionPerformed(ActionEvent ae) {
                        try {

                            String classpath = System.getProperty("java.class.path");
                            String tempdir = System.getProperty("java.io.tmpdir");
                            String jvmCmd = RxClientTools.get32bitJavaCmd();
                            if (jvmCmd == null) {
                                jvmCmd = "java";
                            }
                            boolean webstart = false;
                            String execs;
                            if (webstart) {

                                execs = "cmd /C cd " + tempdir + " & ";
                                execs += jvmCmd + " -Xss10m -Xmx300m -jar TwainLoader.jar selectSource=true";
                            } else {
                                // Classpath and loader jar are joined with a semicolon inside
                                // quotes.
                                execs = jvmCmd + " -Xss10m -Xmx300m -classpath  \"" + classpath + ";TwainLoader.jar\"  renvitec.ui.twainloader.TwainLoader selectSource=true";
                            }


                            m_TWAINProcess = Runtime.getRuntime().exec(execs);
                            System.out.println("XRayModule:setSettings: Starting TwainSettings process");
                            System.out.println(execs);
                            m_TWAINProcess.waitFor();
                            System.out.println("XRayModule:setSettings: TwainSettings process ended");

                        } catch (Exception ex) {
                        }
                    }
                };

                JButton button = new JButton(selectSource);

                m_WaitForClose = new JCheckBox(ResImg.L_TWAIN_WAIT_FOR_CLOSE);
                m_PreferMemoryXfer = new JCheckBox(ResImg.L_TWAIN_PREFER_MEMXFER);
                m_ShowLaunchDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_LAUNCH_DIALOG);
                m_ShowImportDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_IMPORT_DIALOG);

                JPanel sourcepanel = PanelFactory.createEmptyPanel(1);
                sourcepanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SOURCE_SETTINGS));
                sourcepanel.add(m_WaitForClose);
                sourcepanel.add(m_PreferMemoryXfer);
                sourcepanel.add(m_ShowLaunchDialog);
                sourcepanel.add(m_ShowImportDialog);

                final String[] itlabels = {RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT};
                m_DefaultType = new JComboBox(itlabels);
                JPanel typepanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + RxText.L_IMAGE_TYPE, m_DefaultType);
                sourcepanel.add(typepanel);

                final String[] rotlabels = {"\u21e7", "\u21e6", "\u21e9", "\u21e8"};
                m_DefaultOrientation = new JComboBox(rotlabels);
                JPanel orientpanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + ResBase.L_ORIENTATION, m_DefaultOrientation);
                sourcepanel.add(orientpanel);

                contentPane.add(button);
                contentPane.add(Box.createVerticalStrut(8));
                contentPane.add(sourcepanel);
                contentPane.add(Box.createVerticalStrut(8));
                contentPane.add(autopanel);

                // addOkCancelPanel comes before pack, so the buttons count in the packed size.
                addOkCancelPanel();
                pack();

                // Values are loaded after packing, so long texts do not widen the dialog.
                indir = CLocalSettings.getStringVal(81, "");
                m_InputDir.setText(indir);
                indir = CLocalSettings.getStringVal(82, "");
                m_ErrorDir.setText(indir);
                int auto = CLocalSettings.getIntVal(80, 0);
                m_AutoImport.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(83, 0);
                m_WaitForClose.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(84, 0);
                m_PreferMemoryXfer.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(85, 1);
                m_ShowLaunchDialog.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(86, 1);
                m_ShowImportDialog.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(87, 2);
                // Stored indexes are used as they are. The type combo has 5 entries and the
                // orientation combo 4.
                m_DefaultType.setSelectedIndex(auto);
                auto = CLocalSettings.getIntVal(88, 3);
                m_DefaultOrientation.setSelectedIndex(auto);


                // Placed near the source component when one is given, otherwise near the owner.
                if (source != null) {
                    setLocationRelativeTo(source);
                } else {
                    setLocationRelativeTo(owner);
                }
            }

            @Override
            protected int getHelpCode() {
                return 412;
            }

            /**
             * Compares each control with its stored value and writes it through updateSetting only
             * when different. The dialog then closes, even if an update failed, after the failure
             * has been shown.
             */
            @Override
            public void onOK() {
                int autoImport1;
                int autoImport2;
                String indir1, indir2, errorDir1, errorDir2;
                LocalSetting setting;

                // Check boxes are stored as 1 or 0.
                autoImport1 = (m_AutoImport.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(80, 0);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(80, setting);
                }

                indir1 = m_InputDir.getText();
                indir2 = CLocalSettings.getStringVal(81, "");
                if (!indir1.equals(indir2)) {
                    setting = new LocalSetting();
                    setting.setStringValue(indir1);
                    updateSetting(81, setting);
                }
                errorDir1 = m_ErrorDir.getText();
                errorDir2 = CLocalSettings.getStringVal(82, "");
                if (!errorDir1.equals(errorDir2)) {
                    setting = new LocalSetting();
                    setting.setStringValue(errorDir1);
                    updateSetting(82, setting);
                }


                autoImport1 = (m_WaitForClose.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(83, 0);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(83, setting);
                }
                autoImport1 = (m_PreferMemoryXfer.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(84, 0);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(84, setting);
                }
                autoImport1 = (m_ShowLaunchDialog.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(85, 1);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(85, setting);
                }
                autoImport1 = (m_ShowImportDialog.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(86, 1);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(86, setting);
                }

                autoImport1 = m_DefaultType.getSelectedIndex();
                autoImport2 = CLocalSettings.getIntVal(87, 2);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(87, setting);
                }
                autoImport1 = m_DefaultOrientation.getSelectedIndex();
                // same default as used when the dialog is filled
                autoImport2 = CLocalSettings.getIntVal(88, 3);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(88, setting);
                }

                // The dialog closes after all comparisons.
                dispose();
            }
        }
        // Modal, so setSettings returns after the dialog closes.
        TwainSettings ts = new TwainSettings(owner);
        ts.setVisible(true);
    }

    
    
    /**
     * Writes one local setting for the workstation stored by setSettings, which must run first
     * because m_ClientWS is read here. Errors are shown with m_Owner as parent.
     */
    private void updateSetting(int type, LocalSetting newSetting)
    {
    	try
    	{
    		// DbTools updates both the server and the in-memory settings through m_CLocalSettings.
    		DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, type, m_ClientWS.getDeviceID(), newSetting);
		} 
    	catch (Throwable e) 
		{
    		JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE);
		}    	
    }





    /**
     * Opens a folder chooser at initfolder, or with no start folder when initfolder is empty. A
     * choice that is not an existing directory is replaced by its parent. Cancel returns
     * initfolder unchanged.
     */
    private String selectFolder(Component parent, String initfolder, String title)
	{
		// The chooser is parented to the main frame.
		File [] files = UITools.openFileChooser(m_MainFrame,null,initfolder != null && initfolder.length() > 0 ? new File(initfolder) : null,title,RxText.L_OK,false,false,false,true,true);
        if (files != null)
			{
        	File file = files[0];
        	// A chosen file yields its parent folder.
        	if (!file.exists() || !file.isDirectory())
        		file = file.getParentFile();
            initfolder = file.getAbsolutePath();
			}
        return (initfolder);
	}





    /**
     * Needs TWAIN permission 80 or an approval, then opens the settings dialog anchored at the
     * image frame.
     */
    private void onTwainSelectSource()
    {
        CUser au = authorizedForTWAIN();
        if (au == null)
            return;
        try
        {
            setSettings(m_MainFrame,m_ImageFrame.getMainPanel(),m_ClientWorkstation,m_BaseProxy,m_CLocalSettings);
        } 
        catch (Throwable e) 
        {
            JOptionPane.showMessageDialog(m_MainFrame,e.getMessage(),ResImg.T_TWAIN_ERROR,JOptionPane.ERROR_MESSAGE);
        }
    }








    /**
     * Lets the user pick a template (templates only), inserts a new study from it and shows its
     * layout. Cancel, or no templates to fill the dialog with, does nothing.
     */
    private void onNewStudy()
        {
        Frame frame = m_MainFrame;
        StudySelectionDlg dlg = new StudySelectionDlg(frame,ResImg.L_SELECT_TEMPLATE,false,false);
        // fill with false and true lists templates only.
        if (!dlg.fill(m_ImagingProxy,m_ImgContext,false,true))
            return;

        dlg.setVisible(true);
        if (dlg.getReturnValue() != 0)
            return;

        CStudy cstudy = dlg.getSelectedStudy();

        insertNewStudy(cstudy);
        }

    /**
     * Fills the study with a new instance UID, the patient, the user and the current date and
     * time, inserts it, and stores the saved copy in cstudy. On failure the error is shown and
     * nothing else changes. On success an empty image list still adds the study to the context
     * with layout -1, then the study layout is shown.
     */
    private void insertNewStudy(CStudy cstudy)
        {
        Study study = cstudy.getStudy();
        try
            {
            // The UID is generated from the patient's person ID, so a patient must be set.
            study.setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            study.setPatientID(m_CPatient.getPersonID());
            study.setUpdatedBy(m_CUser.getPersonID());

            RxDateTime sdt = RxTimeTools.getRxDateTime();
            study.setStudyDate(sdt.m_Date);
            study.setStudyTime(sdt.m_Time);

            // The server returns the stored study with its ID, which replaces the one in cstudy.
            study = m_ImagingProxy.insertStudy(study);
            cstudy.setStudy(study);
            }
        catch (Throwable e)
            {
            e.printStackTrace();
            String msg = ("Failed to save study\n")+e;
            JOptionPane.showMessageDialog(this,msg,RxText.T_ERR_DB,JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg(msg,true);
            return;
            }

        // An empty list, not null, so setCapturedImages still adds the study and shows it.
        AbstractList<CDecodedImage> emptyList = new LinkedList <>();
        setCapturedImages(emptyList,cstudy,true,-1);

        m_ImageFrame.setStudyLayout(cstudy);
        }

    /**
     * Returns the user allowed to print: the logged-in user with permission 63, or an approving
     * user who holds it. After a warning it returns null.
     */
    protected CUser authorizedForPrinting()
        {
        if (!m_CUser.hasPermission(63))
            {
            LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, true, ResImg.L_APPROVAL_FOR_PRINTING, RxText.T_ERR_APPROVAL, true, false);
            CUser cuser = dlg.getApproval(this);
            if ((cuser != null) && cuser.hasPermission(63))
                return (cuser);

            JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_PRINTING, ResImg.L_IMPORT,JOptionPane.WARNING_MESSAGE);
            return (null);
            }
        return (m_CUser);
        }


    /**
     * Same pattern as printing, with permission 80.
     */
    protected CUser authorizedForTWAIN()
        {
        if (!m_CUser.hasPermission(80))
            {
            LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, true, ResImg.L_APPROVAL_FOR_TWAIN, RxText.T_ERR_APPROVAL,true, false);
            CUser cuser = dlg.getApproval(this);
            if ((cuser != null) && cuser.hasPermission(80))
                return (cuser);

            JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_TWAIN, ResImg.L_TWAIN_SETTINGS,JOptionPane.WARNING_MESSAGE);
            return (null);
            }
        return (m_CUser);
        }

    /**
     * Imports the image files chosen by the user, each through importImage with its dialog. After
     * a failed import the user is asked whether to go on, except after the last file. The folder
     * of the first successful file becomes the next start folder. Overviews are refreshed once at
     * the end.
     */
    protected void onImportImage()
        {
        if (!authorizedForImport())
            return;

        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("jpg");
        filter.addExtension("tif");
        filter.addExtension("png");
        filter.addExtension("bmp");
        filter.setDescription("JPG, TIF, PNG & BMP Images");

        // Several files can be chosen, starting in the remembered import folder.
        File [] files = UITools.openFileChooser(m_MainFrame,filter,m_ImportFolder,null,null,true,true,true,false,true);

        boolean isDicom = false;
        boolean dirSaved = false;

        boolean dicomfullEnabled =  m_App.isModuleOrFeatureLicensed(8);

        if (files != null)
            for(int n=0; n<files.length; n++)
                {
                // importImage returns false only when the dialog was confirmed but saving failed.
                if (!importImage(ResImg.L_IMPORT,files[n],isDicom,new ImageInfo(),false,-1,null,-1.0,true,false,dicomfullEnabled,null))
                    {
                    // No question after the last file, because nothing is left to continue with.
                    if (n<files.length-1)
                        {
                        int ret = JOptionPane.showConfirmDialog(m_MainFrame,ResImg.Q_CONTINUE_IMPORTING_IMAGES,ResImg.L_IMPORT,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                        if (ret != JOptionPane.YES_OPTION)
                            break;
                        }
                    }
                else
                    {
                    // Only the first success sets the folder.
                    if (!dirSaved)
                        {
                        m_ImportFolder = files[n].getParentFile();
                        dirSaved = true;
                        }
                    }
                }

        // Runs even when nothing was imported or the chooser was cancelled.
        notifyImageLoadListeners();
        
        boolean allImages = false;
		setOverviewImages(allImages);
        }

    
    /**
     * Adds an image pushed from elsewhere when it belongs to the current patient, which must be
     * set. An ID already present is not added twice, but the context is still sorted again and the
     * overviews refreshed.
     */
    public void addImage(CDecodedImage img) {
        // The patient check compares the current person ID with the image's patient ID.
        if((img != null) && (m_ImgContext != null) && (m_CPatient.getPersonID() == img.getImageInfo().getPatientID())) {
            if (m_ImgContext.findImage(img.getImageID()) == null)
                m_ImgContext.addImage(img);
            m_ImgContext.sortData();
            revalidate();
            notifyImageLoadListeners();
            boolean allImages = false;
            setOverviewImages(allImages);
        }
    }

    /**
     * Imports DICOM files one by one, with no file filter and no remembered folder. A failure asks
     * whether to go on, except after the last file.
     */
    protected void onImportDicomImage()
        {
        if (!authorizedForImport())
            return;

        Frame   parent      = m_MainFrame;
        // Without a filter, every file is offered.
        File [] files       = UITools.openFileChooser(m_MainFrame,null,null,null,null,true,true,true,false,true);

        boolean isDicom     = true;


        if (files != null)
            {
            boolean dicomfullEnabled =  m_App.isModuleOrFeatureLicensed(8);


            for(int n=0; n<files.length; n++)
                {
                // isDicom true makes the import dialog read the files as DICOM.
                if (!importImage(ResImg.L_IMPORT_DICOM,files[n],isDicom,new ImageInfo(),false,-1,null,-1.0,true,false,dicomfullEnabled,null))
                    if (n<files.length-1)
                        {
                        int ret = JOptionPane.showConfirmDialog(m_MainFrame,ResImg.Q_CONTINUE_IMPORTING_IMAGES,ResImg.L_IMPORT_DICOM,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                        if (ret != JOptionPane.YES_OPTION)
                            break;
                        }
                }
	    }
	
	    notifyImageLoadListeners();
	    
	    boolean allImages = false;
		setOverviewImages(allImages);
        }


    /**
     * Requires permission 57 outright, with no approval fallback, as well as import authorization.
     * The refusal message names adding patients.
     */
    protected void onImportDicomDirImages()
        {
        Frame parent = m_MainFrame;
        // Checked before import authorization, so no approval dialog appears without it.
        if (!m_CUser.hasPermission(57))
            {
            JOptionPane.showMessageDialog(parent,ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,ResImg.L_IMPORT,JOptionPane.WARNING_MESSAGE);
            return;
            }

        if (!authorizedForImport())
            return;

        // The client AE title comes from local settings for this workstation.
        String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        DicomDirDlg ddid  = new DicomDirDlg(
                                                    parent,
                                                    m_ImgContext,
                                                    m_CUser,
                                                    m_CPatient,
                                                    m_ImageFrame,
                                                    m_App,
                                                    m_ImagingProxy,
                                                    m_ResourceProxy,
                                                    m_BaseProxy,
                                                    null,
                                                    this,
                                                    clientAeTitle,
                                                    m_ClientWorkstation.getDeviceID(),
                                                    false,
                                                    true);
        // The modal DICOMDIR dialog does the import. Listeners and overviews are refreshed after
        // it closes.
        ddid.setVisible(true);
        
        notifyImageLoadListeners();
        boolean allImages = false;
		setOverviewImages(allImages);
        }

    /**
     * Exports through the DICOMDIR dialog in export mode after export authorization, and passes
     * the dental record services as well.
     */
    private void onExportDicomDir()
        {
        if (!authorizedForExport())
            return;
     
        Frame parent                      = m_MainFrame;
        String clientAeTitle              = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        // The services are looked up again here instead of using the field.
        IDentalRecordServices drservices  = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
        DicomDirDlg ddid            = new DicomDirDlg(parent,
        		                                        m_ImgContext,
        		                                        m_CUser,
        		                                        m_CPatient,
        		                                        m_ImageFrame,
                                                          m_App,
                                                          m_ImagingProxy,
                                                          m_ResourceProxy,
                                                          m_BaseProxy,
                                                          drservices,
                                                          this,
                                                          clientAeTitle,
                                                          m_ClientWorkstation.getDeviceID(),
                                                          true,
                                                          false);
        ddid.setVisible(true);
        
        notifyImageLoadListeners();
        boolean allImages = false;
		setOverviewImages(allImages);
        }




    /**
     * Prints the frame on the workstation printer, on behalf of the user returned by the print
     * check.
     */
    protected void onPrint()
        {
        CUser au = authorizedForPrinting();
        if (au == null)
            return;

        // The approving user, not necessarily the logged-in one, is passed on.
        m_ImageFrame.wsPrint(m_MainFrame,m_CLocalSettings,m_CPatient,m_DentalRecordServices,au);
        }


    /**
     * Opens the print setup after the same authorization check.
     */
    protected void onPrintSetup()
        {
        CUser au = authorizedForPrinting();
        if (au == null)
            return;

        ImgPrintSetupDlg dlg = new ImgPrintSetupDlg(m_MainFrame,m_ImageFrame.getMainPanel(),m_ClientWorkstation,m_BaseProxy,m_CLocalSettings,true);
        dlg.setVisible(true);
        }




   /**
    * Makes the overview visible first if it is hidden, then opens the print editor on a later
    * event-thread turn. Radiological findings are added when the overview's radiology tab is
    * selected.
    */
   private void onPrintEditor(final boolean dicom)
       {
       CUser au = authorizedForPrinting();
       if (au == null)
           return;
       
       // The overview is shown again only when it was hidden.
       if(m_OverviewPanel.isVisible() == false){
    	   m_OverviewPanel.setVisible(true);
    	   revalidate();
    	   repaint();
       }
       
       Runnable r = new Runnable()
           {
           public void run()
               {
               ImgPrintEditor dlg = new ImgPrintEditor(
            		   						m_MainFrame,
								            m_ImageFrame.getMainPanel(),
								            m_ClientWorkstation,
								            m_BaseProxy,
								            m_ImagingProxy,
								            m_DentalRecordServices,
								            m_CLocalSettings,
								            dicom,
								                        m_App,
								                        m_IntraNavigatorState,
								                        m_ImgContext,
								                        m_ImageFrame,
								                        XRayModule.this,
								                        m_CPatient,
								                        m_CUser,
								                        null,m_ImageFrame.getSTLSplitter());
               // The tab is read when the runnable runs.
               if(m_OverviewPanel.isRadiologyTabSelected()){
            	   dlg.addRadiologicalFindingsToLayout();
               }

               dlg.setVisible(true);
	           }
           };
       
       // Deferred, so the overview becomes visible before the editor opens.
       SwingUtilities.invokeLater(r);
   }

    /**
     * Needs an open image. The first open image is sent, together with the whole frame as one
     * image when more than one image is open.
     */
    private void onSendToiPhone()
        {
        if ((m_ImageFrame.getImageList() == null) || m_ImageFrame.getImageList().isEmpty())
            return;

        // The frame image is created only when more than one image is open.
        SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App,m_MainFrame,m_ImageFrame.getImageList().getFirst(),
        										  m_ImageFrame.getImageList().size()>1 ? m_ImageFrame.getFrameAsSingleImage() : null,
                                                  m_CLocalSettings,m_CPatient);
        dlg.setVisible(true);
        }

    /**
     * Sends the open images by DICOM storage. For the phone, a missing storage AE is built from
     * local settings 400, 401 and 402 (host, port, title, with port default 4096). Otherwise the
     * user must pick an AE, or the action ends.
     */
    private void onDicomStorage(boolean forIPhone)
        {
        // for the phone, a storage AE is built from the local settings when none is configured
        if (forIPhone){
        	// The ternary always gives null here, because this branch runs only when forIPhone is
        	// true.
        	if(getStorageAE(forIPhone?null:this)==null){
        		DicomAe ae = new DicomAe();
        		String hostname = m_CLocalSettings.getStringVal(400, "myphone.addr");
        		String aetitle = m_CLocalSettings.getStringVal(402, "iPhone");
       			int port = m_CLocalSettings.getIntVal(401, 4096);
        		ae.setAeTitle(aetitle);
        		ae.setHostName(hostname);
        		ae.setPortNumber(port);
        		LinkedList<DicomAeAttrib> list = new LinkedList<DicomAeAttrib>();
        		m_StorageAE = new CDicomAe(ae,list); 
        	}

        }
        else {
        	// Without an AE the storage is cancelled.
        	if(getStorageAE(this)==null)
        		return;
        }
        
        String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        m_ImageFrame.dicomStorage(m_App,m_StorageAE,clientAeTitle,m_CPatient,forIPhone);
        }

    private void onLaunchApp()
    {
        // Looked up on first use and kept until setSelected clears it.
        if (m_LaunchTarget == null)
            m_LaunchTarget = DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 4, null, m_CLocalSettings, 33);

        if (m_LaunchTarget == null)
        {
            JOptionPane.showMessageDialog(this,ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED,
                                            ResImg.L_LAUNCH_APP,JOptionPane.WARNING_MESSAGE);
            return;
        }

        m_ImageFrame.launchApplication(m_LaunchTarget,this,m_CPatient);
    }

 
	/**
	 * Returns either the images in view or every open image in the frame.
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean onlyImagesInView) {
		if(onlyImagesInView){
			return m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>()); 			
		}
		return m_ImageFrame.getImageList();
	}	

	

    /**
     * Checks export permission 73 (or an approval) and that images are open, then runs the
     * exporter with the true flag and the approving user.
     */
    public boolean sendEmail() {
    	
    	boolean bRes = false;
    	
        if ((m_CUser != null) && (m_CPatient != null))
            {
           CUser au = null;
           if (!m_CUser.hasPermission(73))
               {
               String caption = ResImg.L_APPROVAL_FOR_EXPORT;
               LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, true, caption, RxText.T_ERR_APPROVAL, true, false);
               CUser cuser = dlg.getApproval(this);
               if ((cuser == null) || !cuser.hasPermission(73))
               {
                   JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_EXPORT,ResImg.L_EXPORT,JOptionPane.WARNING_MESSAGE);
                   return bRes;
               }

               au = cuser;
               }
           else
           	   au = m_CUser;

           
           // An empty frame gives a warning and no export.
           int imageCnt = m_ImageFrame.getImageCount();
           if (imageCnt == 0){
               JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(),ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT,JOptionPane.WARNING_MESSAGE);
               return bRes;
           }
            
           // Passes the frame and its splitter, like onExportImage but with true instead of false.
           ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au,
			                                                     m_CPatient, m_App, true, m_ImageFrame, m_ImageFrame.getSTLSplitter());
            
            
            }
    	
    	
    	return bRes;
    }    

    
    
    
    
    
    
    
    /**
     * The viewer subclass skips the patient and permission checks and exports with a null user.
     * Otherwise export permission 73 or an approval is needed. At least one image must be open.
     */
    protected void onExportImage()
        {
        CUser au = null;
        
        // the viewer module exports without the permission check
        if (!(this instanceof XRayViewerModule)) 
        {
        	if ((m_CUser == null) || (m_CPatient == null))
        		return;
        	if (!m_CUser.hasPermission(73))
        	{
        		String caption = ResImg.L_APPROVAL_FOR_EXPORT;
        		LoginDialog dlg = new LoginDialog(m_MainFrame, 
        				m_App.getResourceProxy(), 
        				true, true, caption, RxText.T_ERR_APPROVAL, true, false);
        		CUser cuser = dlg.getApproval(this);
        		if ((cuser == null) || !cuser.hasPermission(73))
        		{
        			JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_EXPORT,ResImg.L_EXPORT,JOptionPane.WARNING_MESSAGE);
        			return;
        		}

        		au = cuser;
        	}
        	else
        		au = m_CUser;
        }
            
        // The image count check applies to the viewer subclass too.
        int imageCnt = m_ImageFrame.getImageCount();
        if (imageCnt == 0)
            {
            JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(),ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                                                                           ResImg.L_EXPORT,JOptionPane.WARNING_MESSAGE);
            return;
            }

        ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au,
					                                          m_CPatient, m_App, false, m_ImageFrame, m_ImageFrame.getSTLSplitter());
        }

    /**
     * Exports DICOM images after the export check. It has no viewer exception and no check for
     * open images.
     */
    private void onExportDicomImage()
        {
        if ((m_CUser == null) || (m_CPatient == null))
            return;

        CUser au = null;
        if (!m_CUser.hasPermission(73))
            {
            String caption = ResImg.L_APPROVAL_FOR_EXPORT;
            LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, true, caption, RxText.T_ERR_APPROVAL, true, false);
            CUser cuser = dlg.getApproval(this);
            if ((cuser == null) || !cuser.hasPermission(73))
            {
                JOptionPane.showMessageDialog(this,ResImg.M_NO_APPROVAL_FOR_EXPORT,ResImg.L_EXPORT,JOptionPane.WARNING_MESSAGE);
                return;
            }

            au = cuser;
            }
        else
        	au = m_CUser;


        // The exporter works on the frame's images.
        ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient,
                                                                   m_CLocalSettings,
                                                                   au,m_App,m_ImageFrame);
        }

    /**
     * Loads the plans accepted for the current patient, filtered by the current user as updater.
     * Without both patient and user, or on error, the list stays null.
     */
    private void getAcceptedImagingPlans()
        {
        m_AcceptedPlans = null;

        if ((m_CPatient == null) || (m_CUser == null))
            return;


        try
            {
            // acceptedOnly true limits the query to accepted plans.
            boolean acceptedOnly = true;

            ImagingPlan plan = new ImagingPlan();
            plan.setPatientID(m_CPatient.getPersonID());
            plan.setUpdatedBy(m_CUser.getPersonID());
            m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan,acceptedOnly);
            }
        catch (Throwable e)
            {
            e.printStackTrace();
            String msg = ResImg.E_GET_IMAGING_PLANS+"\n"+e;
            JOptionPane.showMessageDialog(this,msg,RxText.T_ERR_DB,JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg(msg,true);
            }
        }

	/**
	 * Returns null when there are no accepted plans, no plan has a free image of the type (and the
	 * user may not make one), or the chooser is cancelled. The chooser is shown even for a single match.
	 */
	private CImagingPlan getPlanForImageType(int imageType, int studyUsage) {
		// With no accepted plans loaded, nothing is offered, even to users who could create a
		// plan.
		if (m_AcceptedPlans == null)
			return null;
		int toothMask = 0;
		int templateImageID = 0;

		CImagingPlan cimagingPlan = null;
		ArrayList<CImagingPlan> cplans = new ArrayList<CImagingPlan>(m_AcceptedPlans.size());
		// A plan qualifies when its template usage fits studyUsage and findFreeImage finds an
		// unused slot of the type.
		for (CImagingPlan cplan : m_AcceptedPlans) {
			// skip plans whose template usage does not match the requested study usage
			if ((studyUsage == 1 && cplan.getPlan().getTemplateID() == 0) ||
				(studyUsage == 2 && cplan.getPlan().getTemplateID() > 0))
				continue;
			// The extra arguments of 0 ask for any free slot of the type.
			PlanImage planImage = cplan.findFreeImage(imageType, 0, 0);
			if (planImage != null) {
				cimagingPlan = cplan;
				cplans.add(cplan);
			}
		}
		// a user who may capture without a plan can also make one from a template
		if (cplans.size() > 0 || m_CUser.hasPermission(74))
			cimagingPlan = getSelectedPlan(cplans);
		// Without a match and without permission 74 no chooser opens and the result is null.
		// Otherwise the chooser's result replaces the last match.
		return cimagingPlan;
	}

	/**
	 * Shows the plan chooser. Users with permission 74 can also create a plan from a template
	 * there. Return value 0 means a plan was picked.
	 */
	private CImagingPlan getSelectedPlan(ArrayList<CImagingPlan> cplans) {
		PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame,null,cplans,
				m_CUser.hasPermission(74) ? this::newPlanFromTemplate : null);
		planChooserDlg.setVisible(true);
		// Any other return value means cancelled, which gives null.
		if (planChooserDlg.getReturnValue() == 0)
			return planChooserDlg.getSelectedPlan();
		else
			return null;
	}

	/**
	 * A plan for the patient made from a template the user selects, kept with the accepted plans
	 * until updatePlan stores it with the captured images; null when cancelled.
	 */
	private CImagingPlan newPlanFromTemplate() {
		// m_AcceptedPlans is not null here, because getPlanForImageType returns before any chooser
		// opens when it is null.
		CImagingPlan cplan = requestTemplate(m_MainFrame, null);
		if (cplan != null) {
			cplan.getPlan().setPatientID(m_CPatient.getPersonID());
			cplan.getPlan().setUpdatedBy(m_CUser.getPersonID());
			// The new plan has ID 0 until updatePlan inserts it on the server.
			m_AcceptedPlans.add(cplan);
		}
		return cplan;
	}

	/**
	 * update imaging plan in database and in the list of accepted plans
	 * @param capturedImages list of captured images
	 * @param cplan imaging plan to be updated
	 * @return the updated imaging plan
	 */
	private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages, CImagingPlan cplan, CStudy cstudy) {
		// update plan in database
		int planID = cplan.getPlan().getPlanID();
		// Plan ID 0 means not yet stored, so the plan is inserted. Otherwise a clone is sent as
		// the new version, with today as expiry date when it had none.
		if (planID == 0)
			cplan = insertImagingPlan(m_MainFrame, cplan);
		else {
			CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
			cplan = updateImagingPlan(m_MainFrame, cplan, newCPlan);
		}
		CImagingPlan oldPlan = null;
		// The labelled block stops at the first accepted plan with the old ID. That entry is then
		// replaced by the returned plan at the front of the list.
		search:
		{
			if (m_AcceptedPlans != null) {
				CImagingPlan cp;
				for (Iterator iterator = m_AcceptedPlans.iterator(); iterator.hasNext();) {
					cp = (CImagingPlan) iterator.next();
					if (cp.getPlan().getPlanID() == planID) {
						oldPlan = cp;
						break search;
					}
				}
			}
		}
		// When no entry matches, the list is left as it is.
		if (oldPlan != null) // remove old plan from accepted (e.g., previous images) and add new
		{
			m_AcceptedPlans.remove(oldPlan);
			m_AcceptedPlans.addFirst(cplan);
		}
		return cplan;
	}

	/**
	 * Prefers the plan's study from the context. Otherwise it builds an unsaved study (ID 0) for
	 * the patient from the plan's template. A plan with a study ID needs a loaded context.
	 */
	private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
		CStudy cstudy = null;
		ImagingPlan plan = cimagingPlan.getPlan();
		int studyID = plan.getStudyID();
		int templateID = plan.getTemplateID();
		// Study IDs of 0 or below mean the plan has no study yet.
		if (studyID > 0)
			cstudy = m_ImgContext.getCStudy(studyID);
		// The template route runs only when no study came from the context.
		if (cstudy == null && templateID > 0) {
			try {
				CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
				if (ctemplate != null) {
					Study study = new Study();
					study.setPatientID(m_CPatient.getPersonID());
					study.setTemplateID(templateID);
					cstudy = new CStudy(study, ctemplate);
				}
			}
			catch (Throwable e) {
				JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		return cstudy;
	}

	/**
	 * False without a patient or without the dental record services.
	 */
	private boolean isPatientPregnant() {
		boolean isPregnant = false;

		if (m_CPatient != null && m_DentalRecordServices != null)
			isPregnant = m_DentalRecordServices.isPatientPregnant();
		return isPregnant;
	}

	/**
	 * Returns the primary teeth mask from the dental record, or 0 when it is not available.
	 */
	private int getPrimaryToothMask() {
		int mask = 0;

		if (m_CPatient != null && m_DentalRecordServices != null)
			mask = m_DentalRecordServices.getPrimaryTeethMask();
		return mask;
	}

	/**
	 * set study layout for image frame
	 * @param cstudy selected study
	 */
	public void setStudyLayout(CStudy cstudy) {
		// Every image in the study is loaded full-sized first, under a wait cursor. Images whose
		// load fails stay as thumbnails in the layout.
		CTemplate ctemplate = cstudy.getCTemplate();
		LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();

		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);
		// first load full sized images of all study images
		for (CTemplateImage ctimage : ctimages) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();

			if (cstudyImages != null) {
				for (CStudyImage csimage : cstudyImages) {
					CDecodedImage cdimage = csimage.getCDecodedImage();

					if (cdimage != null)
						getFullSizedImage(cdimage);
				}
			}
		}
		// The frame lays out the study after all images were expanded.
		m_ImageFrame.setStudyLayout(cstudy);
		setCursor(UITools.DEFAULT_CURSOR);
	}

	/**
	 * add single image to current study in master frame
	 * @param cdimage the image to be added
	 */
	private void addImageToFrame(CDecodedImage cdimage) {
		// Images whose full-size load failed are not opened.
		if (getFullSizedImage(cdimage))
			m_ImageFrame.addImageToFrame(cdimage);
	}

	/**
	 * add several images to current study in master frame
	 * @param cdimageStack the stack of image to be added
	 */
	private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
		// A stack opens even when some of its members failed to load.
		boolean ok = true;

		for (CDecodedImage cdimage : cdimageStack) {
			if (!getFullSizedImage(cdimage))
				ok = false;
		}
		m_ImageFrame.addImageToFrame(cdimageStack);
	}

	/**
	 * get image evaluation abbr. (akze) from dental record service for image set
	 * @param images array of imagaes
	 * @see #setImageEvaluations()
	 */
	private void setImageEvaluations(ArrayList<CDecodedImage> images) {
		// Each image gets its abbreviation text from the dental record service. Without that
		// service nothing changes.
		if (images != null && m_DentalRecordServices != null) {
			for (CDecodedImage cdimage : images) {
				String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(), m_ImgContext.getCStudies());
				cdimage.setEvaluationText(text);
			}
		}
	}

	/**
	 * get image evaluation abbr. (akze) from dental record service for all images in all set
	 * @see #setImageEvaluations(ArrayList)
	 */
	private void setImageEvaluations() {
		// Called on the loader thread before the overviews are filled. It covers image types 1, 3,
		// 7, 2 and 4.
		setImageEvaluations(m_ImgContext.getImages(1));
		setImageEvaluations(m_ImgContext.getImages(3));
		setImageEvaluations(m_ImgContext.getImages(7));
		setImageEvaluations(m_ImgContext.getImages(2));
		setImageEvaluations(m_ImgContext.getImages(4));
	}

	// ==================== inner classes ===========================

	/**
	 * inner class listening to GARREREX events
	 * this listener runs when there is a running GARREREX connection only!
	 * it will filter all interesting events and map it into interest of this imaging module
	 */
	class GarreRexListener implements DentalUnitEventListener {

		/**
		 * Handles dental unit and camera events. While a camera RMI link exists, every event is
		 * forwarded to it and nothing else happens. Otherwise event 13 detaches from the lost
		 * unit, and event 20 starts the camera on the event thread if a patient is set and no
		 * camera is active or launching.
		 */
		public void eventReceived(DentalUnitEvent de) {
			// extra debug mode for RMI: send all events
			if (XRayModule.this.m_RMIEventListener != null) {
				try {
					System.out.println("XRayModule:GarreRexListener:Sending DentalUnitEvent through RMI:" + de.getWhat());
					XRayModule.this.m_RMIEventListener.eventReceived(de.getSource(), de.getWhat(), de.getValue(), de.isUpdateEvent());
				}
				catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				return;
			}
			// determine if this is an event we are running for
			int type = de.getWhat();

			// All other event types are ignored.
			switch (type) {
				case 13:
					// connection to the dental unit lost
					if (XRayModule.this.m_GarreRexUnit != null)
						XRayModule.this.m_GarreRexUnit.removeEventListener(this);
					// The connection is dropped locally, and a later dentalUnitConnected may
					// attach again.
					XRayModule.this.m_GarreRexUnit = null;
					RxLogWriter.writeLogMsg("Connection to dental unit lost", true);
					break;
				case 20:
					// launch the intra oral cam client
					SwingUtilities.invokeLater(new Runnable() {
						// The flags and the patient are checked when the runnable runs on the
						// event thread, not when the event arrived.
						public void run() {
							if (XRayModule.this.m_CPatient != null) {
								// Either flag blocks a second launch while one is in progress.
								if (XRayModule.this.m_IntraCamActive || XRayModule.this.m_IntraCamLaunching) {
									System.out.println("XRayModule:GarreRexListener: intra cam already launching or currently active");
									return; // launch is already in processing procedure
								}
								XRayModule.this.onCaptureCam();
							}
						}
					});
					break;
				default:
					break;
			}
		}
	}

	/**
	 * helper method: start new thread to load the images for the current patient.
	 * if the new thread gets the data, the panel observing image changes in XRayModule will be updated.
	 * @param refresh if set, load images from database, not cache
	 */
	private void startImageLoader(boolean refresh) {
		// The toolbar stays hidden until the loader thread ends, and each of its exit paths shows
		// it again.
		m_ToolBarPanel.setVisible(false);
		final boolean bRefresh = refresh;
		// The patient is captured now. At the end the thread compares its ID with m_CPatient and
		// drops the result if the patient has changed.
		CPatient patientToLoad = m_CPatient;
		if (patientToLoad == null)
			return;
		// Creating the ImgLoader and calling initLoading happens on the event thread, and the
		// loading itself on the new thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					ImageLoaderThread loaderThread = new ImageLoaderThread(patientToLoad, bRefresh);
					loaderThread.start();
				}
				catch (Throwable e) {
					RxLogWriter.writeLogMsg("Failed to create image loader thread", e);
					RxLogWriter.writeAllStackTraces();
				}
			}
		});
	}

	/**
	 * inner class for loading images in an extra thread
	 */
	private class ImageLoaderThread extends Thread implements IImgLoaderListener {
		/**
		 * The loader that becomes m_ImgContext when loading finishes for the same patient.
		 */
		private ImgLoader m_ImgLoader;
		/**
		 * Created only once the image count is known and greater than 0.
		 */
		private ProgressMonitor m_ProgressMonitor;
		private boolean m_Refresh; // load images from database, not cache

		/**
		 * The thread is named with the current date and time and runs at normal priority.
		 */
		ImageLoaderThread(CPatient cpatient, boolean refresh) {
			super("ImageLoaderThread " + RxTimeTools.getDateTimeString());
			m_ImgLoader = new ImgLoader(cpatient);
			// initLoading is called before the thread starts, so the loader's state is prepared
			// first.
			m_ImgLoader.initLoading();
			m_Refresh = refresh;
			setPriority(Thread.NORM_PRIORITY);
		}

		/**
		 * Called back by the loader with the total. A progress monitor from 0 to the total is
		 * created only when there are images.
		 */
		public void setNumImages(int nImg) {
			if (nImg > 0) {
                m_ProgressMonitor = new ProgressMonitor(XRayModule.this.getMainPanel()
                        , ResImg.L_LOADING_IMAGES
                        , ResImg.L_PLEASE_WAIT
                        , 0
                        , nImg);
			}
		}

		/**
		 * Updates the monitor if there is one, and previews the partly loaded images in the docked
		 * overview on each step.
		 */
		public void setNumImagesLoaded(int nLoaded) {
			if (m_ProgressMonitor != null)
				m_ProgressMonitor.setProgress(nLoaded);
			// The overview shows partial results while loading continues.
			XRayModule.this.m_OverviewPanel.previewImages(m_ImgLoader); // preview in all instances
		}

		@Override
		public void run() {
			// Patient ID at the start. It is compared with m_CPatient afterwards to detect a
			// patient change during loading.
			int nPatientID = m_ImgLoader.getPatientID(); // this is used to check if someone changed patients in between
			try {
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			}
			catch (Throwable ex) {
				// On failure, a partly loaded context is still installed for the same patient. No
				// listeners are notified, and the overview keeps its preview.
				if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
					m_ImgContext = m_ImgLoader; // partial objects
				Frame frame = m_MainFrame;
				ex.printStackTrace(System.out);
				// The toolbar comes back even after a failure.
				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The result is used only if the same patient is still selected.
			if (m_CPatient != null && nPatientID == m_CPatient.getPersonID()) // still on the same patient
			{
				// The context is set on the loader thread, and the overview update and
				// notification follow on the event thread.
				XRayModule.this.m_ImgContext = m_ImgLoader;
				setImageEvaluations(); // set images eval flag
				// Overviews, toolbar and listeners are updated together on the event thread, with
				// resetImageFrame true.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						boolean resetImageFrame = true;
						setOverviewImages(resetImageFrame);
						XRayModule.this.m_ToolBarPanel.setVisible(true);
						notifyImageLoadListeners(m_ImgLoader);
					}
				});
			}
			else
				XRayModule.this.m_ToolBarPanel.setVisible(true);
		}
	}
}
