package renvitec.module;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveRetriever;
import belsatec.archive.ArchiveTools;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudyPreviewDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import romexis_lib_dicom.pmdicom.MppsSenderThread;
import romexis_lib_dicom.service.DcmMppsScu;
import romexis_lib_dicom.types.CSeries;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_dicom.types.PerformedProcedureStep;
import romexis_lib_dicom.types.Series;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class XRayModule
  extends RxPanel  
  implements IRxImagingModule, IImagingServices, IImgOverviewListener
{

  
  /** The remote interface to the imaging server */
  protected IImagingProxy m_ImagingProxy;
  
  /** The client PC on which we are running */
  private Device m_ClientWorkstation;
  
  protected IRxApplication m_App;
  
  /** The bounding frame of this panel */
  protected Frame m_MainFrame;
  
  /** A handler for Local Settings used by the imaging application */
  public CLocalSettings m_CLocalSettings;
  
  /** The information about the current patient */
  protected CPatient m_CPatient;
  
  /** The medical images belonging to current patient */
  protected ImgLoader m_ImgContext;
  
  /** The user who has logged in */
  protected CUser m_CUser;
  
  /** The Worklist entry (if any) currently loaded */
  public CWorklistEntry m_WorklistEntry;
  
   /** The 'Overview' dialog used for all Overview activities */
  private JDialog m_OverviewDialog;
   
  /** The overview popup panel to display all images belonging to this patient */
  private ImgOverviewPanel     m_OverviewPopup; 
  
  /** The overview panel to display all images belonging to this patient 
   * in the main window */
  protected ImgOverviewPanel2    m_OverviewPanel; 
  protected MainImageFrame m_ImageFrame;


  /**
   * Shows the study found for the imaging plan in a dialog
   * @param parent    Parent component
   * @param cplan     imaging plan
   */
  public void viewStudyForImagingPlan(Component parent, CImagingPlan cplan)
  {
    // When no study is found, a message is printed to the console and no dialog opens.
    CStudy cstudy = getStudyForImagingPlan(cplan);
    if (cstudy != null) {
      StudyPreviewDlg studyPreviewDlg = 
          new StudyPreviewDlg(m_MainFrame, parent, "Study Preview",cstudy);
      studyPreviewDlg.setVisible(true);
    } else {
      System.out.println("No study found for the imaging plan");
    }
  }

  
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
  
  public boolean authorizedForDelete(Component source)
  {
    // This is the same approval rule using permission 75. The approval dialog is placed relative
    // to the component that asked for the delete.
    boolean ok = true;
    if (!m_CUser.hasPermission(75)) {
      LoginDialog approveDlg = new LoginDialog(m_MainFrame, 
                                               m_App.getResourceProxy(), 
                                               true, true, 
                                               ResImg.L_APPROVAL_FOR_DELETE_IMAGE, 
                                               RxText.T_ERR_APPROVAL, 
                                               true, false);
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
    
    // MPPS is considered only with a DICOM licence and when RxSettings.getGN(192, 0) returns 1.
    if (bDicomLicensed) {
      bMppsEnabled = (RxSettings.getGN(192, 0) == 1);
    }
    
    // Without a worklist entry, MPPS is switched off for the whole import.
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
      cAe = DbTools.getDicomAE(m_ImagingProxy, this, 
          191, "DICOM MPPS");
    }
    // MPPS messages need both DICOM MPPS enabled and a worklist entry. The N-CREATE thread is
    // started before the import dialog opens, so it runs while the user works in the dialog.
    if(bMppsEnabled && (m_WorklistEntry != null) )
    { 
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
      // CR is only the initial modality. It is replaced from the imported image's type once an
      // image has been added to the series.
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

        mppsSenderThread.startThread();

      }
      catch (Exception exx) {
        System.out.println("DICOM MPPS set, but DICOM Mpps AE title " +
            "not created??\r\n");
      }
    }
    
    boolean bSaveStatus = true;
    if(showdialog) {
      // In auto mode the dialog is shown only if it already holds an image. When showdialog is
      // false, onOK is called directly and no dialog appears.
      if (!auto || importDlg.getImage() != null) {
        importDlg.setVisible(true);
      }
      // The save status is read from the dialog only on OK. Otherwise the initial value, true, is
      // returned.
      if (importDlg.getReturnValue() == JOptionPane.OK_OPTION) {
        CDecodedImage cdimage = importDlg.getImage();
        bSaveStatus = importDlg.getSaveStatus();
        if (cdimage != null) {

          m_ImgContext.addImage(cdimage);
          // The context is sorted after each addition, before the image is placed in the frame.
          m_ImgContext.sortData();
          m_ImageFrame.addImageToFrame(cdimage);
          revalidate();
          
         if(bMppsEnabled)
         {                              
           // Image type 2 maps to DX and 1 to PX, and any other type maps to IO. The modality is
           // set only when the series was created.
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
    
    boolean bMppsCreated =true;
    if (bMppsEnabled && ( m_WorklistEntry != null)) {

      // The N-CREATE thread is interrupted whether or not it succeeded. N-SET is skipped only when
      // that thread reports that the create was not OK.
      if(mppsSenderThread != null) { //Then mpps sent N_CREATE 
        if(mppsSenderThread.getCreateOK() == false) {
        /* discontinued if were rejected by MPPS server. */
          bMppsCreated = false;
        }
        mppsSenderThread.interruptThread();
      }      

      //Send N_SET message
      String discontinuationCode = null; //Set, no code in this case.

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
    
    return bSaveStatus;
  }

  /**
   * Returns false without prompting when there is no CImage. Attribute 131 supplies the archive ID
   * shown, and "unknown" is shown when it is missing.
   */
  private boolean askForImageRetrieval(CDecodedImage cdimage, boolean selectAfterRetrieval)
  {    
    boolean success = false;
    CImage cimage = cdimage.getCImage();
    if (cimage == null)
      return false;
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
      // Success means at least one image was retrieved. Only then is a listener registered and the
      // list refreshed.
      int successCount = retrieveImages(list);
      if (successCount > 0) {
        success = true;
        
        // The images already open are listed as well, so they are added back to the frame once the
        // reloaded context arrives.
        LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
        if (selectAfterRetrieval)
          imagesToSelect.add(cdimage.getImageInfo());
        LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
        if (openImages != null) {
          for (CDecodedImage openIm : openImages) {
            imagesToSelect.add(openIm.getImageInfo());
          }
        }
        
        // The image list is captured here, before refreshImageList is called.
        LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
        registerImageLoadListener(listener);
        
        refreshImageList();
      }
    }
    return success;
  }
  
  private class LTARetrieveListener implements IImageLoadListener
  {
    private LinkedList<ImageInfo> m_imageList;
    
    public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve)
    {
      m_imageList = imagesToRetrieve;
    }

    public void imagesLoaded(ImgContext ctx)
    {
      
      for (ImageInfo ii : m_imageList) {
        CDecodedImage existingImage = ctx.findImage(ii.getImageID());
        if (existingImage == null) {
          System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
          continue;
        }        
        // Images that are still archived after the reload are not opened. Images missing from the
        // new context are logged and skipped.
        if (!existingImage.getCImage().isArchived()) {
          XRayModule.this.addImageToFrame(existingImage);
        }
      }
      // The listener removes itself after its first load event, so it acts on one reload only.
      XRayModule.this.removeImageLoadListener(this);
    }
  }
  
  private int retrieveImages(LinkedList<CDecodedImage> cdImageList)
  {
    int successCount = 0;
    // A null or empty list returns 0 without opening any chooser. Entries with no CImage are
    // dropped before sorting.
    if (cdImageList == null || cdImageList.size() == 0)
      return 0;
    try {            
      LinkedList<CImage> imageList = new LinkedList<CImage>();
      for (CDecodedImage cd : cdImageList) {
        CImage cimage = cd.getCImage();
        if (cimage != null)
          imageList.add(cimage);
      }
      
      // Sorting decides how often the chooser appears, because a chosen directory is reused only
      // across adjacent images with the same archive ID.
      Collections.sort(imageList, ArchiveTools.getArchiveComparator());
      ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);
      
      int lastArchiveId = -1;
      File archiveDir = null;
      for (CImage cimage : imageList) {
        
        ImageAttrib attID = cimage.getAttrib(131);
        // Images without attribute 131 are skipped and not counted.
        if (attID == null)
          continue;
        int archiveId = attID.getIntValue();
        boolean showFileChooser = true;
        // The chooser is skipped only when the previous image had the same archive ID and a
        // directory was chosen for it. After a cancelled chooser, archiveDir is null, so the next
        // image of that archive asks again.
        if (archiveId == lastArchiveId && archiveDir != null)
          showFileChooser = false;
        lastArchiveId = archiveId;
        if (showFileChooser) {
          // Attribute 132, when present, gives the chooser's starting directory. Otherwise the
          // chooser starts at ".".
          ImageAttrib attDefPath = cimage.getAttrib(132);
          String strDefPath = ".";
          if (attDefPath != null)
            strDefPath = attDefPath.getStringValue();
          archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
          System.out.println("Archive dir = " + archiveDir);
        }
        if (archiveDir == null)
          continue;
        
        boolean returnData = false;
        try {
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
      RxLogWriter.writeLogMsg("XRayModule, retrieveImages:",e);
      RxLogWriter.writeAllStackTraces();
    }
    return successCount;
  }
  
  public void selectionChanged() 
  {  
    m_OverviewPanel.selectionChanged();
  }
  
  /**
   * The retrieved image is not added to the selection here. Only the images already open are
   * restored after the reload.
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
   * If any double-clicked image is archived, retrieval is offered and nothing is opened, even the
   * non-archived images in a stack.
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
      // A stack is assumed to be an ArrayList of CDecodedImage.
      ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)image;
      for (CDecodedImage cdimage : imageStack) {
        if (cdimage.getCImage().isArchived()) { 
          askForImageRetrieval(cdimage, selectAfterRetrieve);
          isArchived = true;
        }
      }
    }
    if (isArchived)
      return;
    // The frame cursor is reset first so that the wait cursor set on this panel is the one shown.
    m_ImageFrame.resetCursor();
    setCursor(UITools.WAIT_CURSOR);
    if (image instanceof CDecodedImage) {
      CDecodedImage cdimage = (CDecodedImage)image;
      addImageToFrame(cdimage);
      cdimage.setSelected(false);
    } else if (image instanceof Collection) {  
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
    if (m_OverviewPopup != null) {
      m_OverviewDialog.setVisible(false);
      // The main frame is restored and raised on a later event-queue pass, after the overview
      // dialog has been hidden.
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
    if (cdimages == null || cdimages.size() == 0) {
      JOptionPane.showMessageDialog(this, "Select at least one image to export", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Archived images are left out of the export. If every image is archived, the export stops
    // with a warning.
    LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
    if (notArchived == null || notArchived.size() == 0) {
      JOptionPane.showMessageDialog(this, "Retrieve archived images before exporting them", 
                                    ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    try {
      setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
      LinkedList<CDecodedImage> imagesToExport = new LinkedList<CDecodedImage>();
      for (CDecodedImage cdimage : notArchived) {
        // Only images for which getFullSizedImage returns true are exported, and the others are
        // skipped silently.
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
    if (images != null) {
      for (CDecodedImage cdimage : images) {
        // Each selected image is opened and deselected, so a repeated call does not open it again.
        // A null list does nothing.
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
  
  /**
   * Returns null for null input, and otherwise a new list, possibly empty, that keeps the selected
   * images in their original order.
   */
  private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images)
  {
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
}
