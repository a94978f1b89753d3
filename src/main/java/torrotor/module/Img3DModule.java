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

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
    public IImagingProxy m_ImagingProxy;
    public IBaseProxy m_BaseProxy;
    public IDicomProxy m_DicomProxy;
    private ICloudServices m_CloudServices;
    protected CloudSenderDlg m_cloudSenderDlg = null;
    protected CloudLoginDlg m_cloudLoginDlg = null;
    public LinkedList<ImageInfo> m_CTImages;
    public IRxApplication m_App;
    public CLocalSettings m_CLocalSettings;
    public Device m_ClientWorkstation;
    protected CWorklistEntry m_WorklistEntry;
    private File m_ImportFolder;
    private IImagingServices m_ImagingServices;
    private LaunchTarget m_LaunchTarget;
    
    // UIs: 
    public VoxelCubeUI m_VoxelCubeUI;
    public PanoramicUI m_PanoramicUI;
    public SectionUI m_SectionUI;
    public ImplantUI m_ImplantUI;
    
    public TMJUI m_TMJUI;
    public SurfaceScanUI m_SurfaceScanUI;
    
    private JPanel m_MainPanel;
    public ImageController m_ImageController;
    public VoxelCube m_VoxelCube;
    protected CubeOrientation m_ExplorerOrientation; // Explorer UI orientation
    protected CubeOrientation m_PanoramicOrientation; // Panoramic orientation
    protected AbstractRenderingPanel m_RendererPanel;
    protected CubeRenderer m_CubeRenderer;    
    protected JTabbedPane m_TabbedPane;
    public AbstractUI m_CurrentUI;
    private NorreVia m_NORREVIA;
    public CPatient m_CPatient;
    protected CUser m_CUser;
    // Buttons:
    protected AbstractButton m_ButtonExport;
    protected AbstractButton m_ButtonPrint;
    protected AbstractButton m_ButtonSelect3DView;
    protected AbstractButton m_ButtonDelete3DView;
    protected AbstractButton m_ButtonReset3DView;
    protected AbstractButton m_ButtonShowOLns;
    protected AbstractButton m_ButtonHistogram;
    public AbstractButton m_ButtonProperties;
    public AbstractButton m_ButtonMeasureLength;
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
    protected AbstractButton m_SelectImage;
    protected AbstractButton m_ButtonViewImage;
    protected AbstractButton m_ButtonDeleteImage;
    
    protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_MeasureButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
    protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();
    
    protected AbstractButton[] m_ImagingButtons;
    protected AbstractButton[] m_ExplorerButtons;
    protected AbstractButton[] m_ProFaceButtons;
    public JComboBox m_ComboImageList;
    protected JPanel m_ToolBarPanel;
    // Vertical stitching:
    protected boolean m_VerticalStitchingMode = false;
    private double m_MinStitchX = 1000, m_MinStitchY = 1000;
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public ProgressMonitor m_ProgressMonitor;
    private VolumePreview m_VolumePreview;
    
    public static final String TEMP_VOLUME_NAME = "Rx3D.DCM";
    private static final String JRE_FOLDER = "jre/";
    private static final String TEMP_ISO_FILE = "temp.iso";
    private static final String ROMEXIS_LIC_FILE = "Romexis.lic";
    protected boolean m_PanoramicEnabled = false;
    protected boolean m_SectionalEnabled = false;
    protected boolean m_ImplantEnabled = false;
    protected boolean m_TMJEnabled = true;
    protected boolean m_SurfaceScanEnabled = true;
    
    /**
     * These defaults stay in effect only for features that initModule finds unlicensed. A licensed
     * feature gets its index reassigned there.
     */
    protected int m_PanoramicIndex = 2;
    protected int m_SectionIndex = 3;
    protected int m_ImplantIndex = 3; //Shares panel with SectionUI
    protected int m_TMJIndex = 4;
    protected int m_SurfaceScanIndex = 5;
    public boolean m_RenderingEnabled = false, m_NewRenderingEnabled = false;
    public static boolean m_UsePreview = false;
    private ImgPrintSetupDlg m_SetupDlg;
    private String m_CurrentImage;
    private boolean m_PolyMode = false;
    private RadiologyDlg m_RadiologyDlg;
    private RadiologyCtrl3d m_RadiologyCtrl;
    

    public Img3DModule()
    {
        super(1, null);
    }
    
    @Override
    public void initModule(IRxApplication app) throws Exception
    {
        this.m_App = app;
        this.m_App.registerService(I3DImagingServices.class, this);
        
        this.m_BaseProxy = this.m_App.getBaseProxy();
        this.m_ImagingProxy = this.m_App.getImagingProxy();
        this.m_DicomProxy = this.m_App.getDicomProxy();
        this.m_CLocalSettings = this.m_App.getLocalSettings();
        this.m_ClientWorkstation = this.m_App.getClientWorkstation();

        this.m_RenderingEnabled = CLocalSettings.getIntVal(9) == 1;
        this.m_NewRenderingEnabled = false;
        m_UsePreview = CLocalSettings.getIntVal(62) == 1;

        if (m_App != null)
        {
            // The application can only switch rendering off. Turning it on also requires the local
            // setting to be 1.
            if (!m_App.isRenderingEnabled())
            {
                this.m_RenderingEnabled = false;
            }
            this.m_NewRenderingEnabled = m_App.isNewRenderingEnabled();
        }
        // initialize image controller with CUser parameters 
        this.m_VoxelCube = new VoxelCube();
        // m_CUser is whatever setUser stored before initModule ran, and is null if setUser has not
        // been called yet.
        this.m_ImageController = new ImageController(this.m_App.getMainFrame(), this.m_VoxelCube, this.m_ImagingProxy, this.m_BaseProxy, this.m_CUser, this.m_NewRenderingEnabled, this);
       m_SetupDlg = new ImgPrintSetupDlg(
                 m_App.getMainFrame(), m_App.getMainFrame(), m_ClientWorkstation, m_BaseProxy, m_CLocalSettings, false);
        // Tabs 0 and 1 are always present, so feature tabs are numbered from 2 in a fixed order:
        // Panoramic, Section or Implant, TMJ, then Surface Scan. Each licensed feature takes the
        // next free index. For example, if Panoramic, Sectional, Implant and Surface Scan are
        // licensed and TMJ is not, the indexes are 2, 3, 3 and 4.
        int indexCnt = 2;
        this.m_PanoramicEnabled = app.isModuleOrFeatureLicensed(2);
        if (this.m_PanoramicEnabled)
        {
            this.m_PanoramicIndex = indexCnt;
            indexCnt ++;
        }
        this.m_SectionalEnabled = app.isModuleOrFeatureLicensed(3);
        if (this.m_SectionalEnabled)
        {
            this.m_SectionIndex = indexCnt;
            indexCnt ++;
        }
        this.m_ImplantEnabled = app.isModuleOrFeatureLicensed(4);
        if (this.m_ImplantEnabled)
        {
            // In this case the Section- and Implant-UI share the same panel:
            if (this.m_SectionalEnabled) // if section is enabled, Implant panel is the same
            {
                // Clearing this flag after the Section index has been assigned leaves Implant
                // reusing index 3 instead of adding a new tab. Code elsewhere that checks
                // m_SectionalEnabled will then see false even though Sectional is licensed.
                this.m_SectionalEnabled = false; // Section-UI should not be used
                this.m_ImplantIndex = this.m_SectionIndex;
            }
            else // otherwise a separate panel is created
            {
                this.m_ImplantIndex = indexCnt;
                indexCnt ++;
            }
        }

        this.m_TMJEnabled = app.isModuleOrFeatureLicensed(22);
        if (this.m_TMJEnabled)
        {
            this.m_TMJIndex = indexCnt;
            indexCnt ++;
        }

        this.m_SurfaceScanEnabled = app.isModuleOrFeatureLicensed(27);
        // Surface scans need both the licence and rendering. This runs after the rendering flag is
        // final, so a rendering setting that is off, or an application that disables rendering,
        // also removes the Surface Scan tab.
        this.m_SurfaceScanEnabled = this.m_SurfaceScanEnabled && this.m_RenderingEnabled;
        if (this.m_SurfaceScanEnabled)
        {
            this.m_SurfaceScanIndex = indexCnt++;
        }

        // Cancels the levels dialog once this panel is no longer showing, so the dialog never
        // outlives the visible module.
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

        // Any module switch hides the radiology dialog.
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
     * Returns null both when no image is loaded and when the server call fails. Callers must
     * handle null.
     */
    public LinkedList<Implant> getCurrentImplants()
    {
        if (this.m_VoxelCube.getCImage() == null) return null;
        LinkedList<Implant> implants = null;
        try
        {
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
     * Returns -1 when no overlay is active.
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
     * Must run after initModule, which sets m_App. If the cloud feature is unlicensed,
     * m_CloudServices stays null.
     */
    public void loadServices()
    {
        this.m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        this.m_ImagingServices.registerImageLoadListener(this);
        if( m_App.isModuleOrFeatureLicensed(28) ){
        	this.m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
        }
        
    }
    
    public void exitModule()
    {
        // The edit state of the current UI is reset before the image is cleared, so no edit stays
        // attached to a removed image.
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
        int[] version = {0, 0, 0, 1};
        return version;
    }

    @Override
    public int getHelpCode()
    {
        // Requires m_CurrentUI to be set.
        return this.m_CurrentUI.getHelpCode();
    }

    @Override
    public void setSelected()
    {
        // A launch target is cleared each time the module is selected.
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
        // Closing is blocked only while the voxel cube UI is busy. Before that UI exists, closing
        // is always allowed.
        if (this.m_VoxelCubeUI == null) return true;
        return !this.m_VoxelCubeUI.isBusy();
    }

    @Override
    public boolean needsPatient()
    {
        return true;
    }

    public void setPatient(CPatient cpatient)
    {
        // Without a tab pane or any tabs this returns before storing the patient, so m_CPatient
        // keeps its previous value.
        if (this.m_TabbedPane == null) return;
        if (this.m_TabbedPane.getTabCount() < 1) return;
        try
        {
            this.m_TabbedPane.setSelectedIndex(0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
        // Reset on every patient change, so a worklist entry never outlives the patient it was set
        // with.
        this.m_WorklistEntry = null;
        this.m_CPatient = cpatient;        
        boolean TOGGLE_CONFIRMED = false;
        
        final boolean enabled = (this.m_CPatient != null);
        // Every registered button follows whether a patient is present. Null slots are skipped
        // because some buttons may never be created.
        for (AbstractButton button : this.m_Buttons)
        {
            if (button == null) continue;
            button.setEnabled(enabled);
        }
        TOGGLE_CONFIRMED = true;
        m_ButtonShowOLns.setSelected(TOGGLE_CONFIRMED);        
        boolean resetCurrentImage = true;
        // Return if no patient is selected:
        if (!enabled)
        {
            System.out.println("Img3DModule:setPatient");
            setImageList(null, false, resetCurrentImage);
            return;
        }
        updateImageList(resetCurrentImage);
        System.gc();
        System.gc();
    }
    
    public void setWorklistEntry(CWorklistEntry worklistEntry)
    {
        CPatient cpatient = worklistEntry.getCPatient();
        this.setPatient(cpatient);
        // This must come after setPatient, because setPatient resets m_WorklistEntry to null.
        // worklistEntry must not be null.
        this.m_WorklistEntry = worklistEntry;
    }
    
    public void setLocalSettingValue(int key, int value)
    {
        try
        {
            // A missing key reads as -1, and a write happens only when the value differs. Writing
            // -1 for a missing key therefore stores nothing. Any failure is printed and not passed
            // to the caller.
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

    private void updateImageList(boolean resetCurrentImage)
    {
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
            // After the error dialog, execution continues and setImageList receives whatever list
            // is held at that point.
            JOptionPane.showMessageDialog(this.m_App.getMainFrame(),
                        ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);            
        }
        RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        // If surface scans are enabled, query the database for face scans too:
        if(this.m_SurfaceScanEnabled)
        {
            try
            {
                // The same query object is reused for the second query, with only the type and
                // subtype changed, so the patient filter carries over.
                imageInfo.setImageType(8);
                imageInfo.setImageSubType(0);                
                LinkedList<ImageInfo> listFaceImageInfo = this.m_ImagingProxy.getImageInfos(imageInfo);
                listImageInfo.addAll(listFaceImageInfo);
                // Sorts the merged list by image ID in descending order, so IDs 3, 7, 5 become 7,
                // 5, 3. Equal IDs compare as 0. Without surface scans the list stays in the order
                // the server returned it.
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
       this.setImageList(listImageInfo, true, resetCurrentImage);
    }

    /**
     * Keeps every entry whose subtype is not 110 and then clears the input list. The caller's list
     * is empty after this call.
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
        list.clear();
        return profaceList;
    }

    public void setUser(CUser cuser)
    {
        this.m_CUser = cuser;
    }
      public CUser getCUser()
    {
        return this.m_CUser;
    }

}
