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

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {
   private static final int PLAN_ANY = 0;
   private static final int PLAN_WITH_STUDY = 1;
   private static final int PLAN_NO_STUDY = 2;
   protected IImagingProxy m_ImagingProxy;
   private IResourceProxy m_ResourceProxy;
   private IBaseProxy m_BaseProxy;
   private IDicomProxy m_DicomProxy;
   private Device m_ClientWorkstation;
   protected IRxApplication m_App;
   private IAdminModule m_AdminModule;
   protected Frame m_MainFrame;
   public static XRayModule m_Instance;
   private DentalUnit m_GarreRexUnit;
   private IntraCamComm m_IntraCamComm;
   private File m_ImportFolder;
   public CLocalSettings m_CLocalSettings;
   private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<>();
   protected CPatient m_CPatient;
   protected ImgLoader m_ImgContext;
   protected CUser m_CUser;
   public CWorklistEntry m_WorklistEntry;
   private LinkedList<CImagingPlan> m_AcceptedPlans;
   public static DidapiWrapper m_DidapiWrapper = null;
   private static TwainWrapper m_TwainWrapper = null;
   private CDicomAe m_PrinterAE;
   private CDicomAe m_StorageAE;
   private LaunchTarget m_LaunchTarget;
   private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
   protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
   protected HttpClientTools m_httpclient;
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
   protected AbstractButton m_ButtonShowOverview;
   protected JPanel m_ToolBarPanel;
   private JDialog m_OverviewDialog;
   private ImgOverviewPanel m_OverviewPopup;
   protected JPanel m_UpperPanel;
   protected ImgOverviewPanel2 m_OverviewPanel;
   protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
   protected MainImageFrame m_ImageFrame;
   private RadiologyController m_RadiologyController;
   public IDentalRecordServices m_DentalRecordServices;
   public I3DImagingServices m_3DImagingServices;
   private ICloudServices m_CloudServices;
   private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
   JPanel m_SideButtonPanel;
   boolean m_TWAINScanning;

   public XRayModule() {
      super(1, null);
      m_Instance = this;
   }

   public void setVisible(boolean set) {
      super.setVisible(set);
      if (!set && this.m_ImageFrame != null) {
         this.m_ImageFrame.setDefaultMode();
         this.m_ImageFrame.deselectOverview();
      }

   }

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
      // Capture is on only when local setting 34 equals 1. It is always off for XRayViewerModule.
      boolean captureEnabled = CLocalSettings.getIntVal(34) == 1;
      if (this instanceof XRayViewerModule) {
         captureEnabled = false;
      }

      // The DIDAPI wrapper is static, so it is created and initialized once and shared by every
      // instance of this module.
      if (captureEnabled && m_DidapiWrapper == null) {
         try {
            m_DidapiWrapper = new DidapiWrapper();
            short[] versnr = new short[]{(short)0};
            short ret = m_DidapiWrapper.Initialize(versnr);
            // A non-1 result is only printed; the wrapper stays set and the capture buttons remain
            // usable.
            if (ret != 1) {
               System.out.println("Failed to initialize DIDAPI. Error code: " + ret);
            }
         } catch (UnsatisfiedLinkError err) {
            String msg = "Could not load the wrapper module for DIDAPI";
            RxLogWriter.writeLogMsg(msg, false);
            // Clearing the wrapper makes setPatient keep the capture buttons disabled. Dialog type
            // 0 is JOptionPane.ERROR_MESSAGE.
            m_DidapiWrapper = null;
            err.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this.m_App.getMainFrame(), ResImg.E_MSG_LOADING_DIDAPI, ResImg.E_LOADING_DIDAPI, 0);
         } catch (Throwable ex) {
            System.out.println(ex);
         }
      }

   }

   public void loadServices() {
      this.m_DentalRecordServices = (IDentalRecordServices)this.m_App.getServiceProvider(IDentalRecordServices.class);
      this.m_3DImagingServices = (I3DImagingServices)this.m_App.getServiceProvider(I3DImagingServices.class);
      // m_CloudServices stays null unless feature 28 is licensed.
      if (this.m_App.isModuleOrFeatureLicensed(28)) {
         this.m_CloudServices = (ICloudServices)this.m_App.getServiceProvider(ICloudServices.class);
      }

   }

   public void exitModule() {
      // This exits the shared static wrapper but leaves the field set.
      if (m_DidapiWrapper != null) {
         m_DidapiWrapper.Exit();
      }

      if (this.m_ImageFrame != null) {
         // Modified images are saved before the overview's images are cleared.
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
      int[] version = new int[]{0, 0, 0, 1};
      return version;
   }

   public int getHelpCode() {
      return 400;
   }

   public void setSelected() {
      this.setInitialFocus();
      if (this.m_ImgContext != null) {
         boolean deselect = true;
         this.m_ImgContext.resetThumbnails(true);
      }

      // Accepted plans are reloaded and the printer and launch target are cleared, so each
      // selection starts from fresh choices.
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

   public boolean canClose() {
      // Closing is refused while a TWAIN scan is running. Only a successful check clears the DICOM
      // printer and storage targets.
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
    * This requires createUI to have run, because m_ImageFrame is dereferenced without a check. A
    * null patient disables all general buttons and loads no images.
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

      if (m_DidapiWrapper == null) {
         // Without a loaded DIDAPI wrapper, capture buttons stay disabled whatever the patient.
         for (AbstractButton button : this.m_CaptureButtons) {
            button.setEnabled(false);
         }
      }

      this.clearUI();
      this.m_ImageFrame.setPatient(cpatient);
      if (cpatient != null) {
         boolean refresh = false;
         this.startImageLoader(false);
      }

   }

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

   public void setUser(CUser cuser) {
      this.m_CUser = cuser;
      this.m_AdminModule.setUser(cuser);
      // This requires initModule and createUI to have run; the admin module, image frame and
      // overview panel are used without null checks.
      this.m_ImageFrame.setUser(cuser);
      this.m_OverviewPanel.setUser(cuser);
   }

   public void setWorklistEntry(CWorklistEntry worklistEntry) {
      System.out.println("XRayModule:setWorklistEntry:setting worklist to:" + worklistEntry);
      CPatient cpatient = worklistEntry.getCPatient();
      // setPatient clears m_WorklistEntry, so the entry must be stored after it, not before.
      this.setPatient(cpatient);
      this.m_WorklistEntry = worklistEntry;
   }

   public JPanel getSideButtonPanel() {
      return this.m_SideButtonPanel;
   }

   public void createUI() {
      // Null layout: children are placed only by setBounds, here, in ModuleAdapter, in the drag
      // listener and in expandCollapseOverview.
      this.setLayout(null);
      JPanel upperContainer = PanelFactory.createEmptyPanel(0);
      JPanel imageContainer = PanelFactory.createEmptyPanel(1);
      this.m_SideButtonPanel = new GradientJPanel(new Color(222, 228, 241), false, true);
      // Axis 1 is BoxLayout.Y_AXIS, stacking the side buttons vertically.
      this.m_SideButtonPanel.setLayout(new BoxLayout(this.m_SideButtonPanel, 1));
      this.m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
      this.m_SideButtonPanel.setAlignmentX(0.0F);
      this.m_SideButtonPanel.setAlignmentY(0.0F);
      upperContainer.add(imageContainer);
      upperContainer.add(this.m_SideButtonPanel);
      upperContainer.setOpaque(false);
      this.createToolBar();
      this.m_ImageFrame = new MainImageFrame(this.m_MainFrame, this.m_ImagingProxy, this.m_BaseProxy, this, this.m_App);
      this.m_IntraNavigatorState.initState();
      boolean xrayModule = true;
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
      // The overview starts at its minimum height along the bottom, with the rest above it.
      // Example: module 800 high, minimum 200 gives upper 0..600 and overview at y=600, height
      // 200.
      Dimension size = this.getSize();
      Dimension lower = new Dimension(size.width, overviewMinHeight);
      Dimension upper = new Dimension(size.width, size.height - overviewMinHeight);
      upperContainer.setBounds(0, 0, upper.width, upper.height);
      this.m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
      // Lets the user drag the top edge of the overview panel to resize it
      Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
         // The listener is registered with mask 131120, which is mouse (16), mouse-motion (32) and
         // mouse-wheel (131072) events. It sees these events for the whole application, not just
         // this panel. The fields keep the drag state between events.
         boolean dragon = false;
         Point dragstart = null;
         boolean notsupported = false;
         Rectangle origbounds = null;

         public void eventDispatched(AWTEvent e) {
            if (!this.notsupported) {
               try {
                  // Events are ignored unless both this module and the overview panel are on
                  // screen. This is also why getLocationOnScreen below can be called.
                  if (!XRayModule.this.isShowing() || !XRayModule.this.m_OverviewPanel.isShowing()) {
                     return;
                  }

                  if (!(e instanceof MouseEvent)) {
                     return;
                  }

                  MouseEvent me = (MouseEvent)e;
                  // 506 is MOUSE_DRAGGED and 503 is MOUSE_MOVED; both are passed to the overview
                  // panel wherever the pointer is.
                  if (me.getID() == 506 || me.getID() == 503) {
                     XRayModule.this.m_OverviewPanel.trackMouse(me.getLocationOnScreen());
                  }

                  Point overp;
                  // Drag (506), exit (505) and enter (504) events are skipped unless a resize drag
                  // has already started. So a drag can only begin on another event, such as a
                  // press in the band.
                  if (me.getID() != 506 && me.getID() != 505 && me.getID() != 504 || this.dragon) {
                     overp = XRayModule.this.m_OverviewPanel.getLocationOnScreen();
                     boolean left = SwingUtilities.isLeftMouseButton(me);
                     // The grab band is the overview's top edge on screen plus or minus 4 pixels.
                     // Once a left-button drag is active it continues even after the pointer
                     // leaves the band.
                     if (left && this.dragon || overp.y - 5 < me.getYOnScreen() && overp.y + 5 > me.getYOnScreen()) {
                        // 8 is Cursor.N_RESIZE_CURSOR.
                        XRayModule.this.setCursor(Cursor.getPredefinedCursor(8));
                        if (left) {
                           Rectangle bounds;
                           // The start point and bounds are captured once per drag. Every later
                           // event is measured against them, not against the previous event.
                           if (!this.dragon) {
                              this.dragstart = me.getLocationOnScreen();
                              this.origbounds = XRayModule.this.m_OverviewPanel.getBounds();
                              this.dragon = true;
                           }

                           Point dragpos = me.getLocationOnScreen();
                           // ydiff is positive when the pointer moves up, and the panel then grows
                           // upward. Example: start bounds y=500, h=250, dragged up 100 gives
                           // y=400, h=350.
                           int ydiff = this.dragstart.y - dragpos.y;
                           bounds = new Rectangle(this.origbounds);
                           bounds.y -= ydiff;
                           bounds.height += ydiff;
                           // The overview's top may not go above the toolbar's height.
                           if (bounds.y < XRayModule.this.m_ToolBarPanel.getHeight()) {
                              bounds.y = XRayModule.this.m_ToolBarPanel.getHeight();
                           }

                           // Height is capped at the module height minus the toolbar height.
                           if (bounds.height > XRayModule.this.getHeight() - XRayModule.this.m_ToolBarPanel.getHeight()) {
                              bounds.height = XRayModule.this.getHeight() - XRayModule.this.m_ToolBarPanel.getHeight();
                           }

                           // The minimum height is 245, and it is restored by moving the top edge
                           // up, so the bottom stays fixed. Example: y=600, h=200 becomes y=555,
                           // h=245.
                           if (bounds.height < 245) {
                              int diff = 245 - bounds.height;
                              bounds.height += diff;
                              bounds.y -= diff;
                           }

                           XRayModule.this.m_OverviewPanel.setBounds(bounds);
                           // The upper panel takes whatever height the overview leaves, keeping
                           // the two stacked with no gap.
                           XRayModule.this.m_UpperPanel.setBounds(0, 0, XRayModule.this.getWidth(), XRayModule.this.getHeight() - bounds.height);
                           XRayModule.this.m_UpperPanel.revalidate();
                           XRayModule.this.m_OverviewPanel.revalidate();
                           XRayModule.this.m_OverviewPanel.resize();
                           XRayModule.this.m_OverviewPanel.m_StoredHeight = bounds.height;
                        } else {
                           this.dragon = false;
                        }
                     } else {
                        XRayModule.this.setCursor(Cursor.getDefaultCursor());
                        this.dragon = false;
                     }
                  }
               } catch (Throwable ex) {
                  // After any failure the listener stays registered but ignores every later event.
                  this.notsupported = true;
               }

            }
         }
      }, 131120L);
      ModuleAdapter adapter = new ModuleAdapter();
      this.addComponentListener(adapter);
      this.m_GarreRexUnit = this.m_App.getGarreRexUnit();
      // If a dental unit is already connected its listener is attached now; otherwise it is
      // attached when the application reports a connection.
      if (this.m_GarreRexUnit != null) {
         RxLogWriter.writeLogMsg("Connected to dental unit " + this.m_GarreRexUnit.getUnitAddress());
         this.m_GarreRexUnit.addEventListener(new GarreRexListener());
      } else {
         this.m_App.addAppListener(new RxAppListenerAdapter() {
            public void dentalUnitConnected(DentalUnit unit) {
               XRayModule.this.m_GarreRexUnit = unit;
               if (XRayModule.this.m_GarreRexUnit != null) {
                  RxLogWriter.writeLogMsg("Connected to dental unit " + XRayModule.this.m_GarreRexUnit.getUnitAddress());
                  XRayModule.this.m_GarreRexUnit.addEventListener(XRayModule.this.new GarreRexListener());
               }

            }
         });
      }

      if (this.m_IntraCamComm != null) {
         this.m_IntraCamComm.addListener(new GarreRexListener());
      }

   }

   public void expandCollapseOverview() {
      int overviewMinHeight = this.m_OverviewPanel.getMinimumSize().height;
      Rectangle bounds = this.m_OverviewPanel.getBounds();
      // This toggles between the minimum height at the bottom and the full height below the
      // toolbar. Any height in between collapses to the minimum.
      if (bounds.height > overviewMinHeight) {
         bounds.height = overviewMinHeight;
         bounds.y = this.getHeight() - overviewMinHeight;
      } else {
         bounds.y = this.m_ToolBarPanel.getHeight();
         bounds.height = this.getHeight() - this.m_ToolBarPanel.getHeight();
      }

      this.m_OverviewPanel.setBounds(bounds);
      // This keeps the same stacking rule as the drag listener.
      this.m_UpperPanel.setBounds(0, 0, this.getWidth(), this.getHeight() - bounds.height);
      this.m_UpperPanel.revalidate();
      this.m_OverviewPanel.revalidate();
      this.m_OverviewPanel.resize();
      this.m_OverviewPanel.m_StoredHeight = bounds.height;
   }

   public void closeOverviewPopup() {
      if (this.m_OverviewPopup != null) {
         this.m_OverviewPopup.setVisible(false);
         this.m_OverviewPopup = null;
      }

      if (this.m_OverviewDialog != null) {
         this.m_OverviewDialog.setVisible(false);
         // The dialog is disposed, not just hidden, and the field is cleared so the next popup
         // builds a new one.
         this.m_OverviewDialog.dispose();
         this.m_OverviewDialog = null;
      }

   }

   public void setOverviewPopupAlwaysOnTop(boolean set) {
      // Always-on-top is applied only while both the popup panel and its dialog exist.
      if (this.m_OverviewPopup != null && this.m_OverviewDialog != null) {
         this.m_OverviewDialog.setAlwaysOnTop(set);
      }

   }

   /**
    * On every resize the split is recomputed with the overview at its minimum height. A dragged or
    * expanded height is not kept.
    */
   protected class ModuleAdapter extends ComponentAdapter {
      public void componentResized(ComponentEvent e) {
         if (XRayModule.this.m_ImageFrame != null) {
         }

         int overviewHeight = XRayModule.this.m_OverviewPanel.getMinimumSize().height;
         Dimension size = XRayModule.this.getSize();
         Dimension lower = new Dimension(size.width, overviewHeight);
         Dimension upper = new Dimension(size.width, size.height - overviewHeight);
         XRayModule.this.m_UpperPanel.setBounds(0, 0, upper.width, upper.height);
         XRayModule.this.m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
      }

      public void componentMoved(ComponentEvent e) {
         System.out.println("XRayModule / Component Moved");
      }
   }
}
