package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.AbstractList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import renvitec.ui.SendToiPhoneDlg;
import renvitec.ui.StudySelectionDlg;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

import romexis_lib_dr.iclient.IDentalRecordServices;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.Study;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public
class 
XRayModule
    extends RxPanel
    implements IRxImagingModule, IImagingServices, IImgOverviewListener
{
    protected IImagingProxy m_ImagingProxy;
    private   IResourceProxy m_ResourceProxy;


    private IBaseProxy m_BaseProxy;
    private Device m_ClientWorkstation;




    protected  IRxApplication   m_App;
    protected Frame  m_MainFrame;

    /**
     * This is null until a file import succeeds. It is then the chooser's starting folder.
     */
    private File   m_ImportFolder;

                       public CLocalSettings m_CLocalSettings;

    protected CPatient    m_CPatient;

    protected ImgLoader   m_ImgContext;
    protected CUser       m_CUser;
    /**
     * This is null when no patient or user is set, or when the last lookup failed.
     */
    private   LinkedList<CImagingPlan> m_AcceptedPlans;
    private   CDicomAe m_StorageAE;


    /**
     * This caches the launch target after the first successful lookup.
     */
    private LaunchTarget m_LaunchTarget;


    protected ImgOverviewPanel2 m_OverviewPanel;

    protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

    protected MainImageFrame m_ImageFrame;

    public IDentalRecordServices m_DentalRecordServices;


    /**
     * m_Owner and m_ClientWS are read only by updateSetting. The other methods use m_MainFrame and
     * m_ClientWorkstation.
     */
    private java.awt.Frame m_Owner;
    private Device m_ClientWS;

    
    
    /**
     * Failures are shown in a dialog owned by m_Owner and are not rethrown.
     */
    private void updateSetting(int type, LocalSetting newSetting)
    {
    	try
    	{
    		DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, type, m_ClientWS.getDeviceID(), newSetting);
		} 
    	catch (Throwable e) 
		{
    		JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE);
		}    	
    }





    /**
     * A cancelled chooser returns initfolder unchanged. If the chosen entry is not an existing
     * directory, its parent folder is returned.
     */
    private String selectFolder(Component parent, String initfolder, String title)
	{
		File [] files = UITools.openFileChooser(m_MainFrame,null,initfolder != null && initfolder.length() > 0 ? new File(initfolder) : null,title,RxText.L_OK,false,false,false,true,true);
        if (files != null)
			{
        	File file = files[0];
        	if (!file.exists() || !file.isDirectory())
        		file = file.getParentFile();
            initfolder = file.getAbsolutePath();
			}
        return (initfolder);
	}





    /**
     * Errors from applying the TWAIN settings are shown in a dialog, not propagated.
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
     * The call stops when fill returns false or the dialog closes with a value other than 0.
     */
    private void onNewStudy()
        {
        Frame frame = m_MainFrame;
        StudySelectionDlg dlg = new StudySelectionDlg(frame,ResImg.L_SELECT_TEMPLATE,false,false);
        if (!dlg.fill(m_ImagingProxy,m_ImgContext,false,true))
            return;

        dlg.setVisible(true);
        if (dlg.getReturnValue() != 0)
            return;

        CStudy cstudy = dlg.getSelectedStudy();

        insertNewStudy(cstudy);
        }

    /**
     * The study UID is generated from the patient's person ID, and date and time are taken from
     * the current clock. The study returned by insertStudy replaces the one in cstudy. On a
     * database error the failure is printed, shown and logged, and no layout is applied.
     */
    private void insertNewStudy(CStudy cstudy)
        {
        Study study = cstudy.getStudy();
        try
            {
            study.setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            study.setPatientID(m_CPatient.getPersonID());
            study.setUpdatedBy(m_CUser.getPersonID());

            RxDateTime sdt = RxTimeTools.getRxDateTime();
            study.setStudyDate(sdt.m_Date);
            study.setStudyTime(sdt.m_Time);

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

        // The new study is registered with an empty image list before its layout is set.
        AbstractList<CDecodedImage> emptyList = new LinkedList <>();
        setCapturedImages(emptyList,cstudy,true,-1);

        m_ImageFrame.setStudyLayout(cstudy);
        }

    /**
     * Without permission 63, another user can approve through a login dialog. Returns the
     * approving user, the logged-in user when no approval is needed, or null after a warning.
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
     * This is the same approval flow as printing, but with permission 80.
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
     * The folder of the first successfully imported file becomes the next starting folder; later
     * files do not move it. If one file fails, the user is asked whether to continue, except after
     * the last file. Listeners and the overview are refreshed even when the chooser is cancelled.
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

        File [] files = UITools.openFileChooser(m_MainFrame,filter,m_ImportFolder,null,null,true,true,true,false,true);

        boolean isDicom = false;
        boolean dirSaved = false;

        // The licence flag is read once for the whole batch, not per file.
        boolean dicomfullEnabled =  m_App.isModuleOrFeatureLicensed(8);

        if (files != null)
            for(int n=0; n<files.length; n++)
                {
                if (!importImage(ResImg.L_IMPORT,files[n],isDicom,new ImageInfo(),false,-1,null,-1.0,true,false,dicomfullEnabled,null))
                    {
                    if (n<files.length-1)
                        {
                        int ret = JOptionPane.showConfirmDialog(m_MainFrame,ResImg.Q_CONTINUE_IMPORTING_IMAGES,ResImg.L_IMPORT,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                        if (ret != JOptionPane.YES_OPTION)
                            break;
                        }
                    }
                else
                    {
                    if (!dirSaved)
                        {
                        m_ImportFolder = files[n].getParentFile();
                        dirSaved = true;
                        }
                    }
                }

        notifyImageLoadListeners();
        
        boolean allImages = false;
		setOverviewImages(allImages);
        }

    
    /**
     * Only images of the currently open patient are taken. An image whose ID is already loaded is
     * not added twice, but the data is still re-sorted and listeners and the overview are
     * refreshed.
     */
    public void addImage(CDecodedImage img) {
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
     * This works like onImportImage but with no extension filter and no remembered folder. Every
     * chosen file is imported as DICOM.
     */
    protected void onImportDicomImage()
        {
        if (!authorizedForImport())
            return;

        Frame   parent      = m_MainFrame;
        File [] files       = UITools.openFileChooser(m_MainFrame,null,null,null,null,true,true,true,false,true);

        boolean isDicom     = true;


        if (files != null)
            {
            boolean dicomfullEnabled =  m_App.isModuleOrFeatureLicensed(8);


            for(int n=0; n<files.length; n++)
                {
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
     * Permission 57 must belong to the logged-in user, with no approval dialog. The import
     * approval is checked only after that. Listeners and the overview are refreshed once
     * setVisible returns.
     */
    protected void onImportDicomDirImages()
        {
        Frame parent = m_MainFrame;
        if (!m_CUser.hasPermission(57))
            {
            JOptionPane.showMessageDialog(parent,ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,ResImg.L_IMPORT,JOptionPane.WARNING_MESSAGE);
            return;
            }

        if (!authorizedForImport())
            return;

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
        ddid.setVisible(true);
        
        notifyImageLoadListeners();
        boolean allImages = false;
		setOverviewImages(allImages);
        }

    /**
     * Unlike the import, this passes the dental record services and swaps the last two flags to
     * true, false.
     */
    private void onExportDicomDir()
        {
        if (!authorizedForExport())
            return;
     
        Frame parent                      = m_MainFrame;
        String clientAeTitle              = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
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




    protected void onPrint()
        {
        CUser au = authorizedForPrinting();
        if (au == null)
            return;

        m_ImageFrame.wsPrint(m_MainFrame,m_CLocalSettings,m_CPatient,m_DentalRecordServices,au);
        }


    protected void onPrintSetup()
        {
        CUser au = authorizedForPrinting();
        if (au == null)
            return;

        ImgPrintSetupDlg dlg = new ImgPrintSetupDlg(m_MainFrame,m_ImageFrame.getMainPanel(),m_ClientWorkstation,m_BaseProxy,m_CLocalSettings,true);
        dlg.setVisible(true);
        }




   /**
    * The editor needs the overview panel, so the panel is shown and laid out first. The editor
    * itself is built in a later event-queue task, after the revalidate and repaint already queued.
    * The radiology-tab check runs inside that task, so it sees the tab selected at that moment.
    */
   private void onPrintEditor(final boolean dicom)
       {
       CUser au = authorizedForPrinting();
       if (au == null)
           return;
       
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
               if(m_OverviewPanel.isRadiologyTabSelected()){
            	   dlg.addRadiologicalFindingsToLayout();
               }

               dlg.setVisible(true);
	           }
           };
       
       SwingUtilities.invokeLater(r);
   }

    /**
     * The first image is always sent. When more than one image is open, the whole frame is also
     * sent, composed as a single image.
     */
    private void onSendToiPhone()
        {
        if ((m_ImageFrame.getImageList() == null) || m_ImageFrame.getImageList().isEmpty())
            return;

        SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App,m_MainFrame,m_ImageFrame.getImageList().getFirst(),
        										  m_ImageFrame.getImageList().size()>1 ? m_ImageFrame.getFrameAsSingleImage() : null,
                                                  m_CLocalSettings,m_CPatient);
        dlg.setVisible(true);
        }

    /**
     * For the phone the storage AE lookup gets a null parent instead of this module. When it finds
     * none, a fallback AE is built from local settings 400 (host, default "myphone.addr"), 402 (AE
     * title, default "iPhone") and 401 (port, default 4096), with an empty attribute list. Outside
     * the phone path, a missing AE ends the call.
     */
    private void onDicomStorage(boolean forIPhone)
        {
        // for the phone, a storage AE is built from the local settings when none is configured
        if (forIPhone){
        	if(getStorageAE(forIPhone?null:this)==null){
        		DicomAe ae = new DicomAe();
        		String hostname = m_CLocalSettings.getStringVal(400, "myphone.addr");
        		String aetitle = m_CLocalSettings.getStringVal(402, "iPhone");
       			int port = m_CLocalSettings.getIntVal(401, 4096);
        		ae.setAeTitle(aetitle);
        		ae.setHostName(hostname);
        		ae.setPortNumber(port);
        		LinkedList<DicomAeAttrib> list = new LinkedList<DicomAeAttrib>();
        		// The fallback is stored in m_StorageAE, the field that dicomStorage receives
        		// below.
        		m_StorageAE = new CDicomAe(ae,list); 
        	}

        }
        else {
        	if(getStorageAE(this)==null)
        		return;
        }
        
        String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        m_ImageFrame.dicomStorage(m_App,m_StorageAE,clientAeTitle,m_CPatient,forIPhone);
        }

    /**
     * The default launch target is fetched once and cached. While the lookup yields null, it is
     * retried on each call and a warning is shown.
     */
    private void onLaunchApp()
    {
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
	 * With onlyImagesInView, a fresh list is handed in to collect the viewed images. Otherwise the
	 * frame's own image list is returned.
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean onlyImagesInView) {
		if(onlyImagesInView){
			return m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>()); 			
		}
		return m_ImageFrame.getImageList();
	}	
	

    /**
     * The result is false on every path, including after a successful export. The flow matches
     * onExportImage except that exportImages gets true here and false there.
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

           
           int imageCnt = m_ImageFrame.getImageCount();
           if (imageCnt == 0){
               JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(),ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT,JOptionPane.WARNING_MESSAGE);
               return bRes;
           }
            
           ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CLocalSettings, au,
			                                                     m_CPatient, m_App, true, m_ImageFrame, m_ImageFrame.getSTLSplitter());
            
            
            }
    	
    	
    	return bRes;
    }    
    
    
    
    
    
    
    
    /**
     * An XRayViewerModule skips the permission check and the null user and patient check. It
     * exports with au left null.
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
     * Export follows the same approval rule as onExportImage (permission 73). There is no check
     * for an empty image count here.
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


        ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient,
                                                                   m_CLocalSettings,
                                                                   au,m_App,m_ImageFrame);
        }

    /**
     * The plans are cleared first, so a skipped or failed lookup leaves null rather than the
     * previous patient's plans. Only accepted plans are requested.
     */
    private void getAcceptedImagingPlans()
        {
        m_AcceptedPlans = null;

        if ((m_CPatient == null) || (m_CUser == null))
            return;


        try
            {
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
}
