/*
 * Builds a Swing tab that stacks a cloud receiver panel above a case history of sent cases, and
 * brings cloud cases into the local patient and image databases. The delete button removes a cloud
 * file on a worker thread and then refreshes the history through onGetSentCases, which reads the
 * sent-case inventory on the Swing thread. processCloudDownload unzips a downloaded case in the
 * temp folder, fetches its content XML and hands it to the 2D or 3D import by file type. Each
 * import checks the XML with checkContentXML, decodes it with XMLDecoder, matches or inserts the
 * patient, matches image UIDs against stored ones, inserts or updates the images and can open the
 * patient. openDownlodedCloudCase follows the same lookup path but writes nothing, only opening
 * stored images of an existing patient; all paths share the proxies and services fetched once in
 * the constructor.
 */
package vallanix.patient;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import belsatec.cloud.CloudCaseHistory;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.CloudReceiverPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import vallanix.cloud.CloudLoginDlg;

import ralradex.res.RxText;
import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudFilesInventoryXML;
import ralradex.tools.FileTools;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.CImageOpPOJO;
import romexis_lib_imaging.tools.CImagePOJO;
import romexis_lib_imaging.tools.CImagePOJOLists;
import romexis_lib_imaging.tools.CloudContent;
import romexis_lib_imaging.tools.CloudContent3D;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.types.TransferImage;
import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageOperation;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * Acts as the ICloudSteward for its CloudReceiverPanel and owns the case history view; every
 * database or cloud access goes through the proxies and services held in its fields.
 */
public class CloudManagementTabPanel extends RxPanel implements ICloudSteward {

    private IRxApplication m_App;
    private IResourceProxy m_ResourceProxy;
    private IImagingProxy m_ImagingProxy;
    /**
     * Created on demand in onCloudImport each time the cloud services report no authenticated
     * user.
     */
    private CloudLoginDlg m_cloudLoginDlg;
    private boolean m_bCloudUserLoggedIn;
    /**
     * Built in createGUI with this panel as its steward; onCloudImport asks it to fetch receiving
     * cases.
     */
    private CloudReceiverPanel m_ReceiverPanel;
      private ICloudServices m_CloudServices;
      private IImagingServices m_ImagingServices;
      private I3DImagingServices m_ImagingServices3D;
    /**
     * Size handed to CloudCaseHistory for its text area; read only by the constructor.
     */
    private Dimension m_TextAreaSize = new Dimension(100, 50);
    /**
     * Size handed to CloudCaseHistory for its table; read only by the constructor.
     */
    private Dimension m_TableSize = new Dimension(100, 80);
    /**
     * Supplies the selected file name for deletion and receives the filtered list of sent cases
     * from onGetSentCases.
     */
    private CloudCaseHistory m_CaseHistory;
     /**
      * Kept as a field so the delete handler can revalidate it after switching the history to its
      * deleting state.
      */
     private JPanel caseHistoryPanel;
    private JButton m_DeleteButton;

    public CloudManagementTabPanel(IRxApplication app, 
            IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
        super(1, null);
        m_App = app;
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = imagingProxy;
        // Services are looked up once here from the application's service provider and reused by
        // every import and open path.
        m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
        m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        m_ImagingServices3D = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
        // Must exist before createGUI, because createCaseHistoryPanel builds its panel from this
        // history object.
        m_CaseHistory = new CloudCaseHistory(m_TableSize, m_TextAreaSize);
         createGUI();
    }

    /**
     * Lays out the receiver panel, a vertical filler and the titled case history panel in one base
     * panel, then adds it to this tab.
     */
    private void createGUI() {
        
         JPanel basePanel = PanelFactory.createEmptyPanel(1);
         m_ReceiverPanel =  new CloudReceiverPanel(m_App,  this); 
         basePanel.add(m_ReceiverPanel.getBasePanel());
         basePanel.add(PanelFactory.createFillerY());
         
         caseHistoryPanel = createCaseHistoryPanel();
         caseHistoryPanel.setBorder(BorderFactory.createTitledBorder("Case History"));
       

        basePanel.add(caseHistoryPanel);
        add(basePanel);
        validate();
    }
   
    /**
     * Takes the history panel built by m_CaseHistory and appends a right-aligned delete button
     * framed by vertical fillers.
     */
    private JPanel createCaseHistoryPanel() {
        JPanel basePanel = m_CaseHistory.createCaseHistoryPanel();

        m_DeleteButton = new JButton(ResImg.L_DELETE);
        m_DeleteButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
              // A null file name means no case is selected, so the click does nothing.
              final String filename = m_CaseHistory.getFileName();
              if (filename!= null){
                  int opt = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                              "Delete file from cloud?", RxText.T_CONFIRM_DELETE,
                              JOptionPane.YES_NO_OPTION);
                  if(opt ==  JOptionPane.YES_OPTION ){
                      // The history shows its deleting state before the request starts, so the
                      // user sees feedback while the network call runs.
                      m_CaseHistory.setDeletingState();
                      caseHistoryPanel.validate();
                      validate();
                      // The delete request runs off the event dispatch thread so the window stays
                      // responsive during the HTTP call.
                      Thread deleteThread = new Thread(){
                     @Override
                     public void run() {
                                 try {
                                        int nRes =  m_CloudServices.deleteFile(filename);
                                        // Only HTTP 200 triggers a refresh; onGetSentCases itself
                                        // posts its work back to the Swing thread.
                                        if (nRes ==  200) onGetSentCases();//refresh case history panel         
                                            else {
                                                // Any other status is reported with its code, for
                                                // example a 404 shows "Cloud connection error? Http
                                                // error =404"; exceptions are only printed.
                                                JOptionPane.showMessageDialog(null,
                                            "Cloud connection error? Http error ="+Integer.toString(nRes), "",JOptionPane.ERROR_MESSAGE); 
                                            }                          
                                 }
                                 catch (Exception e){ e.printStackTrace(System.out); }                    
                     }};
                        deleteThread.start();
              }
             }
            }
            });
        JPanel deletePanel = PanelFactory.createEmptyPanel(0);
        // The glue takes the free width, pushing the delete button to the right edge.
        deletePanel.add(Box.createHorizontalGlue());
        deletePanel.add(m_DeleteButton);

        basePanel.add(PanelFactory.createFillerY());
        basePanel.add(deletePanel);
        basePanel.add(PanelFactory.createFillerY());

        return basePanel;
    }

    /**
     * Refreshes the case history: fetches the sent-case inventory into a local XML file, reads it
     * with Simple XML and passes the entries to m_CaseHistory.
     */
    protected void onGetSentCases() {
            SwingUtilities.invokeLater(new Runnable() {  //Swing thread
            @Override
            public void run() {
            validate();
            // A relative name, so the inventory file lands in the process working directory and is
            // overwritten on each refresh.
            final String strFileName = "CloudCase.xml";
            int nRes = m_CloudServices.getSentCases(strFileName);
            // On any non-200 status the method returns silently and the history keeps its previous
            // contents.
            if (nRes!= 200) return;  

            Serializer persister = new Persister();
            File source = new File(strFileName);            
          // If the inventory file was not written, nothing is updated.
          if (source.exists ()){

         ArrayList< String > emailList = new ArrayList<String>(); 
          CloudFilesInventoryXML inventory= new CloudFilesInventoryXML();

          try {
                 // The Persister maps the XML onto CloudFilesInventoryXML and its CloudFileXML
                 // entries.
                 inventory = persister.read(CloudFilesInventoryXML.class, source);
                 
                 List <CloudFileXML> cloudFiles = inventory.getCloudFiles();
                 ListIterator itr = cloudFiles.listIterator();
                ArrayList<CloudFileXML> filesToShow = new ArrayList<CloudFileXML>();
                CloudFileXML cfile = null;
                 String email =null;
                 while(itr.hasNext()){
                     cfile = (CloudFileXML) itr.next();
                     
                     int fileStatus = cfile.getFileStatus();
                     // Entries with file status 5 are left out of the list; every other status is
                     // shown.
                     if (fileStatus !=  5 ) { 
                     filesToShow.add (cfile); 
                     email =  cfile.getReceiverEmail();
                     if (!emailList.contains(email))   {emailList.add (email);}
                   }
                 }
                 m_CaseHistory.setSentCases(filesToShow);
          }//try
                 catch (Exception ex){
                    ex.printStackTrace(System.out); 
                    System.out.println("Failed to handle serializer");
                    return;
                 }
                    validate();
           }//source.exist
         }
        });  
    }

        /**
         * Called through the steward interface; prompts for login only when needed, then asks the
         * receiver panel for incoming cases.
         */
        public void  onCloudImport(){
            System.out.println("onCloudImport");
                      if (!m_CloudServices.authenticated()) { 
                     // The login dialog is opened only when the cloud services report no
                     // authenticated user.
                     m_cloudLoginDlg = new CloudLoginDlg(m_App, "Cloud Login", true);
                     m_cloudLoginDlg.setVisible(true);
                 }
                      //if user is now logged in
                      if (m_CloudServices.authenticated()) {
                          // Authentication is checked again after the dialog, so receiving cases
                          // are fetched only when a session now exists.
                          m_ReceiverPanel.onGetReceivingCases();
                      }
    }


    /**
     * Expects the downloaded zip named caseName in the temp folder; returns at once if it is not
     * there.
     */
    public void processCloudDownload( final String caseName,
            final int fileType, final boolean openProcessed) { 

        String strExtractFolder = System.getProperty("java.io.tmpdir");
        File cloudCaseF = new File(System.getProperty("java.io.tmpdir")+caseName);
        if (!cloudCaseF.exists()) return;  
        try {
        // Extraction failures are only printed; the method continues, and the later file-existence
        // checks decide whether anything is imported.
        ZipFile zipFile = new ZipFile(cloudCaseF.getAbsolutePath());
                  //extract file to specified directory
                   zipFile.extractAll(strExtractFolder);
              } catch (Exception z) {
                   z.printStackTrace();
                   }
        // The content XML path swaps ".zip" for ".xml" in the case name, for example "case7.zip"
        // becomes temp folder plus "case7.xml".
        String strContXMLFile  = System.getProperty("java.io.tmpdir") + caseName.replace(".zip", ".xml");
        // The returned status is ignored; the import methods simply do nothing when the XML file
        // was not written.
        m_CloudServices.getXMLFile(caseName, strContXMLFile); // the zip holds it encrypted
        // The threshold splits the file types, so a type of 300 goes to the 3D import and 299 to
        // the 2D import.
        if (fileType >= 300){ //3D image
          process3DCloudDownload(strContXMLFile, openProcessed);
        } else {
        process2DCloudDownload(strContXMLFile, openProcessed);
        }
        }//processCloudDownload 

    /**
     * Imports every image in a 2D case: resolves the patient, decodes each image file, inserts new
     * images or reuses stored ones by UID, attaches annotations and operations, then optionally
     * opens the patient.
     */
    private void process2DCloudDownload(String strContXMLFile, boolean openProcessed) {
         
        //decode file on store here
        File xmlFile = new File(strContXMLFile);
        // Without the content XML there is nothing to import, so the method ends quietly.
        if (xmlFile.exists()) {          
             try {
          ImageInfo ii = null;
          // checkContentXML throws before XMLDecoder sees the bytes if they hold anything outside
          // the allowed elements and classes; the exception lands in the catch at the end of the
          // method.
          byte[] stream = checkContentXML(FileTools.readAsBytes(xmlFile));
          ByteArrayInputStream inputStream = new ByteArrayInputStream(stream);
          XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
          CDecodedImage cdimage = null;
          // A top-level object of another type fails this cast and is reported by the same catch
          // block.
          final CloudContent cCont = (CloudContent) decoder.readObject();
          decoder.close();
          //add patient   
          Person patient = cCont.getPatient();
          CPatient cpatient = null;
          boolean newPatient = false;
          // The patient is matched by first name, last name and date of birth; with no match a new
          // patient is inserted and flagged, so every image will be inserted rather than matched.
          if (null != patient) {                
                Person dbPatient = new Person();
                dbPatient.setFirstName(patient.getFirstName());
                dbPatient.setLastName(patient.getLastName());
                dbPatient.setDateOfBirth(patient.getDateOfBirth());
                LinkedList<Person> list = m_ResourceProxy.selectPerson(dbPatient);
                System.out.println("***  name " + dbPatient.getFirstName() + " " + dbPatient.getLastName() + " " +
                        dbPatient.getDateOfBirth() + " list size " + list.size());
                if (list.size() == 0) {
                    cpatient = new CPatient(patient, null);
                    cpatient = m_ResourceProxy.insertCPatient(cpatient);
                    newPatient = true;
                } else {
                    // When several people match, the first returned record is used.
                    patient = list.getFirst();
                    // Makes sure the matched person has a type 1 attribute, inserting one with
                    // value 1 and status 1 only when none is stored.
                    PersonAttrib attrib = new PersonAttrib();
                    attrib.setPersonID(patient.getPersonID());
                    attrib.setAttribType(1);
                    LinkedList<PersonAttrib> attribs = m_ResourceProxy.selectPersonAttrib(attrib);
                    if (0 == attribs.size()) {
                        attrib.setIntValue(1);
                        attrib.setStatus(1);
                        m_ResourceProxy.insertPersonAttrib(attrib);
                    }

                    cpatient = new CPatient(list.getFirst(), null);
                }

            }// any way add same patient             
            // Every image of the case is attached to this one patient ID.
            int patientId = cpatient.getPersonID();          
            LinkedList <CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
             int nSize = pojoLists.size();
             CImagePOJOLists pojoList = null;            
             String UIDFileName = null;            
             LinkedList<ImageInfo> iis = cCont.getImageInfos();
             final LinkedList<CDecodedImage> imagesToAdd = new LinkedList<CDecodedImage> ();

            // Image POJO lists and image infos are paired by index, so entry i of each list
            // describes the same image.
            for (int i=0; i< nSize; i++){                            
                  pojoList = pojoLists.get(i);
                  LinkedList <ImageAttrib> iattr = pojoList.getImageAttribs();
                  LinkedList <ImageParam> iparam =  pojoList.getImageParams();
            ii = iis.get(i);           
        ListIterator itrAttr = iattr.listIterator();
             ImageAttrib iatt = null;
             // Reset for each image, so a file name found for an earlier image is never reused.
             UIDFileName = null;
            // The first attribute of type 3 names the image file: temp folder plus its value, a
            // dot and the image format, for example value "u1" and format "jpg" give temp folder
            // plus "u1.jpg".
            while(itrAttr.hasNext()){
                iatt = (ImageAttrib)itrAttr.next();
                if(iatt != null && iatt.getAttribType() == 3 ){//file name  

            UIDFileName = System.getProperty("java.io.tmpdir") + iatt.getStringValue() +"."+ii.getImageFormat();   
            System.out.println(UIDFileName);
            break;              
                }
            }

            byte[] arrImage = null;
            File file = new File(UIDFileName);      
            try {
                arrImage = FileTools.readAsBytes(file);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // A read failure leaves the whole method before any database insert, because
                // inserts happen only after this loop finishes.
                return;
            }
            cdimage = new CDecodedImage(ii, arrImage);
            boolean bResetImageArr = false;
            try{
                   // Local decoding is tried first; when it returns false the raw bytes go to the
                   // imaging proxy, whose TransferImage is converted to a BufferedImage for the
                   // decoded image.
                   if (!cdimage.decode(bResetImageArr)){
                      System.out.println("Decoding by server");
                      try {
                      TransferImage timage = m_ImagingProxy.readAsTransferImage(arrImage, ii.getImageFormat());
                      java.awt.image.BufferedImage bimage = timage.getAsBufferedImage();
                      cdimage.setImage(bimage);
                      System.out.println("Decoded by server");
                      }catch (Throwable ex) {
                          ex.printStackTrace();
                          }                          
                   } else System.out.println("Decoded by client()");    
            } catch (Throwable ex) { ex.printStackTrace();}

               // The decoded image receives the case's parameters, attributes and info, and is
               // then re-pointed at the local patient ID.
               CImage ci = cdimage.getCImage();
               ci.setImageParams(iparam);
               ci.setAttributes(iattr);
               ci.setImageInfo(ii);
               ImageInfo info = ci.getImageInfo();
               info.setPatientID(patientId);

         imagesToAdd.add(cdimage);           
         } //for images

            //check if it's a new image version if patient is the same
            ImageAttrib attrib = new ImageAttrib();
            attrib.setAttribType(3);
            LinkedList<ImageAttrib> imageUIDList = m_ImagingProxy.selectImageAttrib(attrib);

            boolean exists = false;
                    int imageId = 0;
                    int i=0;
             // The counter keeps the POJO list index in step with imagesToAdd, which was filled in
             // the same order as pojoLists.
             for (CDecodedImage cdimg :  imagesToAdd){
                 pojoList = pojoLists.get(i); 
                 i++;
                 String imageUId = cdimg.getCImage().getStringAttrib(3);
                 exists = false;
                 // For an existing patient a stored image with the same UID is reused: its ID goes
                 // onto the image info and onto every image parameter.
                 if (newPatient == false) {
                    for (ImageAttrib imgAttrib : imageUIDList) {
                       String dbImageUId = imgAttrib.getStringValue();
                       if (imageUId.equals(dbImageUId)){
                       exists = true;
                       imageId = imgAttrib.getImageID();
                       cdimg.getCImage().getImageInfo().setImageID(imageId);
                       break;
                    }
                }
                 LinkedList <ImageParam> imageParams = cdimg.getCImage().getImageParams();
                 for(ImageParam param:imageParams){
                     param.setImageID(imageId);
                 }
             }
              // Images without a stored match, and all images of a newly inserted patient, are
              // inserted with their bytes and given the new database ID.
              if (exists == false || newPatient == true){
                    boolean returnImageData = true;
                    CImage image = m_ImagingProxy.insertImage(cpatient, null, 
                    cdimg.getCImage(),cdimg.getCImage().getArrImage(), 0, returnImageData);
                  imageId = image.getImageID();
                  cdimg.getCImage().getImageInfo().setImageID(imageId);
              }
                      // Each annotation key with its vertex list becomes a CAnnotation; the order
                      // follows the Hashtable enumeration, not the order in the file.
                      Hashtable <Annotation, LinkedList <AnnotationVertex> > annoHash = pojoList.getAnnotations();
                      LinkedList <CAnnotation> cannos = new LinkedList <CAnnotation> ();
                      Enumeration e = annoHash.keys();
                       while (e.hasMoreElements()) {
                            Annotation anno = (Annotation) e.nextElement();
                                LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
                                CAnnotation canno = new CAnnotation(anno, vertices );
                                cannos.add(canno);
                            }
                       cdimg.getCImage().setCAnnotations(cannos);

                  LinkedList <CImageOpPOJO> oppojos = pojoList.getImageOpPOJOs();
                  LinkedList <CImageOp> cimageOps = new LinkedList <CImageOp> ();
                  CImageOp cimop = null;
                    // Each operation POJO is rebuilt as an ImageOperation with its author, code,
                    // date, time and status, then wrapped with its parameters and added to the
                    // image.
                    for(CImageOpPOJO oppojo: oppojos){
                         ImageOperation imop = new ImageOperation();
                         imop.setUpdatedBy(oppojo.getUpdatedBy());
                         imop.setOperationCode(oppojo.getOperationCode());
                         imop.setUpdatedDate(oppojo.getUpdatedDate());
                         imop.setUpdatedTime(oppojo.getUpdatedTime());
                         imop.setStatus(oppojo.getStatus());
                            cimop = new CImageOp(imop, oppojo.getImageOpParams());
                            cimageOps.add(cimop);
                            cdimg.addImageOp(cimop, false);
                     }
                    // After the update, the annotations and a clone of the operations returned by
                    // the proxy replace the local ones, so the in-memory image carries what the
                    // proxy returned.
                    CImage updatedImg = m_ImagingProxy.updateImage(cdimg.getCImage());
                    cdimg.getCImage().setCAnnotations(updatedImg.getCAnnotations());
                    cdimg.getCImage().setImageOps(updatedImg.cloneImageOps());
              }

           if (openProcessed){
                 // registered before the patient is set: the 2D module may load its images before
                 // setActivePatient returns
                 IImageLoadListener imgLoadListener = new IImageLoadListener() {
                        @Override
                        public void imagesLoaded(ImgContext ctx) {
                     // The listener selects the imported images once and then unregisters itself,
                     // so later image loads do not reselect them.
                     m_ImagingServices.setSelectedWithCDImages(imagesToAdd);
                     m_ImagingServices.removeImageLoadListener(this);
                        }
                    };    
                 m_ImagingServices.registerImageLoadListener(imgLoadListener);
               m_App.setActivePatient(cpatient);

             } //open processed
         } catch (Exception ex) {
         ex.printStackTrace(System.out); 
         System.out.println("Can not read from XML file");
     } 
   }//xml exists
}

    /**
     * Imports the single image of a 3D case: builds its views, resolves the patient, loads the
     * DICOM file, inserts the image or reuses a stored one by UID, adds annotations and optionally
     * opens it.
     */
    private void process3DCloudDownload(String strContXMLFile, boolean openProcessed) {
                    
                //decode file on store here
        File xmlFile = new File(strContXMLFile);
        if (xmlFile.exists()) {          
             try { 
          byte[] stream = checkContentXML(FileTools.readAsBytes(xmlFile));
          ByteArrayInputStream inputStream = new ByteArrayInputStream(stream);
          XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
          CloudContent3D cCont = (CloudContent3D) decoder.readObject();
          decoder.close();
          ImageInfo imageInfo =  cCont.getImageInfo();
          LinkedList <ImageAttrib> imageAttribs =  cCont.getImageAttribs();
          Hashtable <View3d, LinkedList <ViewAttrib> > viewHash =  cCont.getCViews();
          LinkedList <CView3d> cviews = new LinkedList<CView3d>();
          // Each View3d key and its attribute list become one CView3d for the image.
          Enumeration e = viewHash.keys();
          while (e.hasMoreElements()) {
                            View3d view = (View3d) e.nextElement();
                            LinkedList <ViewAttrib> viewAttribs = viewHash.get(view);
                            CView3d cview = new CView3d(view);
                            cview.setViewAttributes(viewAttribs);
                            cviews.add(cview);                           
                            }

          //add patient   
          Person patient = cCont.getPatient();
          CPatient cpatient = null;
          boolean newPatient = false;
          // Patient matching and insertion follow the same rules as the 2D import.
          if (null != patient) {                
                Person dbPatient = new Person();
                dbPatient.setFirstName(patient.getFirstName());
                dbPatient.setLastName(patient.getLastName());   
                dbPatient.setDateOfBirth(patient.getDateOfBirth());
                LinkedList<Person> list = m_ResourceProxy.selectPerson(dbPatient);
                System.out.println("***  name " + dbPatient.getFirstName() + " " + dbPatient.getLastName() + " " +
                        dbPatient.getDateOfBirth() + " list size " + list.size());
                if (list.size() == 0) {
                    cpatient = new CPatient(patient, null);
                    cpatient = m_ResourceProxy.insertCPatient(cpatient);
                    newPatient = true;
                } else {
                    patient = list.getFirst();
                    PersonAttrib attrib = new PersonAttrib();
                    attrib.setPersonID(patient.getPersonID());
                    attrib.setAttribType(1);
                    LinkedList<PersonAttrib> attribs = m_ResourceProxy.selectPersonAttrib(attrib);
                    if (0 == attribs.size()) {
                        attrib.setIntValue(1);
                        attrib.setStatus(1);
                        m_ResourceProxy.insertPersonAttrib(attrib);
                    }
                    cpatient = new CPatient(list.getFirst(), null);
                    }
               }// any way add same patient           
              int patientId = cpatient.getPersonID();           
             ListIterator iterator = imageAttribs.listIterator();
             ImageAttrib imageAttr = null;
             String UIDFileName = null;
            while(iterator.hasNext()){
                imageAttr = (ImageAttrib)iterator.next();
                // The first attribute of type 3 names the DICOM file, built the same way as in the
                // 2D import.
                if(imageAttr != null && imageAttr.getAttribType() == 3 ){//file name  
            UIDFileName = System.getProperty("java.io.tmpdir") + imageAttr.getStringValue() +"."+ imageInfo.getImageFormat();   
            System.out.println(UIDFileName);
            break;              
                }
            } 
            final CDecodedImage cdimage;      
            // DcmImage loads the file and supplies the decoded image with its CImage.
            DcmImage m_DicomImage = new DcmImage();
            File file = new File(UIDFileName);
            m_DicomImage.loadFile(file);
            cdimage = m_DicomImage.getCDImage();
            RawImage rawImage = cdimage.getCImage().getRawImage();
                                    if (rawImage != null) {
                                    // A preview is taken from the middle frame, for example 5
                                    // frames give frame 3 and 4 frames give frame (4 + 1) / 2 = 2.
                                    int nFrame = (rawImage.getNumFrames() + 1) / 2;
                                    java.awt.image.BufferedImage bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                                    cdimage.setImage(bimage);
                                } else {
                                    // Without raw frames, the file bytes are stored on the image
                                    // only if it has no byte array yet.
                                    if (cdimage.getCImage().getArrImage() == null) {
                                        byte[] arrImage = FileTools.readAsBytes(file);
                                        cdimage.getCImage().setImageArr(arrImage);
                                    }
                                }

               CImage ci = cdimage.getCImage();
               ci.set3DViews(cviews);
               ci.setAttributes(imageAttribs);
               ci.setImageInfo(imageInfo);
               ImageInfo info = ci.getImageInfo();
               info.setPatientID(patientId);

            //check if it's a new image version if patient is the same
            ImageAttrib attrib = new ImageAttrib();
            attrib.setAttribType(3);
            LinkedList<ImageAttrib> imageUIDList = m_ImagingProxy.selectImageAttrib(attrib);
            boolean exists = false;
                    int imageId = 0;
                 String imageUId = cdimage.getCImage().getStringAttrib(3);
                 exists = false;
                // For an existing patient a stored image with the same UID is reused and its ID
                // copied onto the image info.
                if (newPatient== false) {
                    for (ImageAttrib imgAttrib : imageUIDList) {
                       String dbImageUId = imgAttrib.getStringValue();
                       if (imageUId.equals(dbImageUId)){
                       exists = true;
                       imageId = imgAttrib.getImageID();
                       cdimage.getCImage().getImageInfo().setImageID(imageId);
                       break;
                    }
                }
             }
              // Otherwise the image is inserted without asking the proxy to send image data back,
              // and the new ID is stored on the info.
              if (exists == false || newPatient == true){
                    boolean returnImageData = false;
                    CImage image = m_ImagingProxy.insertImage(cpatient, null, 
                            ci, ci.getArrImage(), 0, returnImageData);
                   imageId = image.getImageID();
                   ci.getImageInfo().setImageID(imageId);
              }

                //add annotations
                      Hashtable <Annotation, LinkedList <AnnotationVertex> > annoHash = cCont.getAnnotations();
                      LinkedList <CAnnotation> cannos = new LinkedList <CAnnotation> ();
                        Enumeration annoKeys = annoHash.keys();
                        while (annoKeys.hasMoreElements()) {
                            Annotation anno = (Annotation) annoKeys.nextElement();
                            // Each annotation gets the image ID decided above before it is wrapped
                            // with its vertices.
                            anno.setImageID(imageId); //set ID for new created record
                           LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
                           CAnnotation canno = new CAnnotation(anno, vertices );
                            cannos.add(canno);
                        }
                       ci.setCAnnotations(cannos);
                      //leave image operations empty for 3D
                      m_ImagingProxy.updateImage(ci);                                              
         // Unlike the 2D path, the image is selected directly after the patient becomes active,
         // with no load listener.
         if (openProcessed){             
             m_App.setActivePatient(cpatient);
             m_ImagingServices3D.setSelectedWithImage(ci.getImageID());
        } //open processed    
      } catch (Exception ex) {
         ex.printStackTrace(System.out); 
         System.out.println("Can not read from XML file");
     } 
   }//xml exists

}

     /**
      * Opens a case already known to the database: fetches its content XML, reports a 204 as an
      * empty or missing case and any other non-200 as a connection error, then opens 2D or 3D.
      */
     public void openDownlodedCloudCase(String fileName,  int fileType){
                 String xmlFile = System.getProperty("java.io.tmpdir") + fileName.replace(".zip", ".xml");
                 int nRet = m_CloudServices.getXMLFile(fileName,xmlFile);  
                 if (nRet !=  200) {
                     if (nRet ==   204) {
                        JOptionPane.showMessageDialog(null,
                         "Case content empty, or not found on database.", "",JOptionPane.ERROR_MESSAGE); }
                     else {
                     JOptionPane.showMessageDialog(null,
                         "Cloud connection error? Http error ="+Integer.toString(nRet), "",JOptionPane.ERROR_MESSAGE); }
                     return;
                 }
         // The same threshold as processCloudDownload decides between 3D and 2D.
         if (fileType >=  300){ //3D image
                openDownloaded3DCloudCase(xmlFile);
         } else {
                openDownloaded2DCloudCase(xmlFile);
            }     
         }

    /**
     * Opens the images of a 2D case for its patient without writing anything to the database; the
     * patient must already be stored.
     */
    private void openDownloaded2DCloudCase(String xmlFile) {

         try { 
          byte[] stream = checkContentXML(FileTools.readAsBytes(xmlFile));
          ByteArrayInputStream inputStream = new ByteArrayInputStream( stream );
          XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
          CloudContent cCont = (CloudContent) decoder.readObject();
          decoder.close();
        //find patient   
          Person patient = cCont.getPatient();
          CPatient cpatient = null;
          if (null != patient) {                
                Person dbPatient = new Person();
                dbPatient.setFirstName(patient.getFirstName());
                dbPatient.setLastName(patient.getLastName());
                dbPatient.setDateOfBirth(patient.getDateOfBirth());
                LinkedList<Person> list = m_ResourceProxy.selectPerson(dbPatient);
                System.out.println("***  name " + dbPatient.getFirstName() + " " + dbPatient.getLastName() + " " +
                        dbPatient.getDateOfBirth() + " list size " + list.size());
                // No stored patient means nothing can be opened, so the user is told and the
                // method returns.
                if (list.size() == 0) {
                JOptionPane.showMessageDialog(null,
                "Cloud patient not found.", "",JOptionPane.ERROR_MESSAGE);
                 return; 
                }
                    patient = list.getFirst();
                    cpatient = new CPatient(list.getFirst(), null);
           }//cloud patient
            LinkedList <ImageInfo> infos =  cCont.getImageInfos();
             LinkedList <CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
             int nSize = pojoLists.size();                  
             ImageAttrib attrib = new ImageAttrib();
             attrib.setAttribType(3);
             // Stored UIDs and this patient's image infos are both loaded so a match can be
             // limited to images of this patient.
             LinkedList<ImageAttrib> imageUIDList = m_ImagingProxy.selectImageAttrib(attrib);
             ImageInfo info = new ImageInfo();
             info.setPatientID(cpatient.getPersonID());
             LinkedList<ImageInfo> patientsImageInfos = m_ImagingProxy.selectImageInfo(info);
             CImagePOJOLists pojoList = null;             
             String fileUID = "";
             
            for (int i=0; i< nSize; i++){      
                pojoList = pojoLists.get(i);
                LinkedList <ImageAttrib> iattr = pojoList.getImageAttribs();              
                // The first type 3 attribute gives the UID of image i.
                for (ImageAttrib attr:iattr){
                    if (attr.getAttribType()==3){
                       fileUID=  attr.getStringValue();
                       break;
                    }
                 }
                // An image ID taken from a UID match is copied onto info i only when that ID
                // belongs to one of this patient's stored images.
                for (ImageAttrib imgAttrib : imageUIDList) {
                       String dbUID = imgAttrib.getStringValue();
                       if (fileUID.equals(dbUID)){
                       int imageID =  imgAttrib.getImageID();
                      for (ImageInfo inf:patientsImageInfos){
                          if (inf.getImageID() == imageID) {
                              infos.get(i).setImageID(imageID);
                              break;
                          }
                      }
              }
            }
        }//file processed
            // The infos, now carrying matched IDs, are selected once the 2D module reports its
            // images loaded after the patient is activated.
            final LinkedList <ImageInfo> imagesToOpen = infos; 
                 IImageLoadListener imgLoadListener = new IImageLoadListener() {
                        @Override
                        public void imagesLoaded(ImgContext ctx) {
                     m_ImagingServices.setSelectedWithImages(imagesToOpen);
                     m_ImagingServices.removeImageLoadListener(this);
                        }
                    };
                 m_ImagingServices.registerImageLoadListener(imgLoadListener);
            m_App.setActivePatient(cpatient);

               }
             catch (Exception ex) {
                  ex.printStackTrace(System.out); 
                  System.out.println("Can not read from XML file");
                } 
     }//file downloaded

    /**
     * Opens the image of a 3D case for an already stored patient, writing nothing; the image ID is
     * set only when its UID matches one of the patient's stored images.
     */
    private void openDownloaded3DCloudCase(String xmlFile) {
           try { 
          byte[] stream = checkContentXML(FileTools.readAsBytes(xmlFile));
          ByteArrayInputStream inputStream = new ByteArrayInputStream( stream );
          XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
          CloudContent3D cCont = (CloudContent3D) decoder.readObject();
          decoder.close();
        //find patient   
          Person patient = cCont.getPatient();
          CPatient cpatient = null;
          if (null != patient) {                
                Person dbPatient = new Person();                
                dbPatient.setFirstName(patient.getFirstName());
                dbPatient.setLastName(patient.getLastName());
                dbPatient.setDateOfBirth(patient.getDateOfBirth());
                LinkedList<Person> list = m_ResourceProxy.selectPerson(dbPatient);
                System.out.println("***  name " + dbPatient.getFirstName() + " " + dbPatient.getLastName() + " " +
                        dbPatient.getDateOfBirth() + " list size " + list.size());
                if (list.size() == 0) {
                JOptionPane.showMessageDialog(null,
                "Cloud patient not found.", "",JOptionPane.ERROR_MESSAGE);
                 return; 
                }
                    patient = list.getFirst();
                    cpatient = new CPatient(list.getFirst(), null);
           }//cloud patient
             ImageInfo imageInfo =  cCont.getImageInfo();
             ImageAttrib attrib = new ImageAttrib();
             attrib.setAttribType(3);
             LinkedList<ImageAttrib> imageUIDList = m_ImagingProxy.selectImageAttrib(attrib);
             ImageInfo info = new ImageInfo();
             info.setPatientID(cpatient.getPersonID());
             LinkedList<ImageInfo> patientsImageInfos = m_ImagingProxy.selectImageInfo(info);            
             String fileUID = "";             
                LinkedList <ImageAttrib> iattr = cCont.getImageAttribs();
                for (ImageAttrib attr:iattr){
                    if (attr.getAttribType()== 3){
                       fileUID=  attr.getStringValue();
                       break;
                    }
                 }
                for (ImageAttrib imgAttrib : imageUIDList) {
                       String dbUID = imgAttrib.getStringValue();
                       if (fileUID.equals(dbUID)){
                       int imageID =  imgAttrib.getImageID();
                      for (ImageInfo inf:patientsImageInfos){
                          if (inf.getImageID() == imageID) {
                              imageInfo.setImageID(imageID);
                              break;
                          }
                      }
            }
        }
            m_App.setActivePatient(cpatient);
            // Selection uses whatever ID the info holds, which is the stored ID when the UID
            // matched.
            m_ImagingServices3D.setSelectedWithImage(imageInfo.getImageID());
        } catch (Exception ex) {
           ex.printStackTrace(System.out);
           System.out.println("Can not read from XML file");
        }
    }

    /** The classes that XMLEncoder names in a case's content (CloudContent, CloudContent3D). */
    private static final List<String> CONTENT_CLASSES = Arrays.asList("java.beans.XMLDecoder", "java.util.LinkedList",
            "java.util.Hashtable", "double", CloudContent.class.getName(), CloudContent3D.class.getName(),
            CImagePOJO.class.getName(), CImagePOJOLists.class.getName(), CImageOpPOJO.class.getName(),
            Person.class.getName(), ImageInfo.class.getName(), ImageAttrib.class.getName(), ImageParam.class.getName(),
            Annotation.class.getName(), AnnotationVertex.class.getName(), View3d.class.getName(), ViewAttrib.class.getName());
    /**
     * Element names that XMLEncoder output may use; anything else fails the check, and the object,
     * void and array elements are further limited by their attributes.
     */
    private static final List<String> CONTENT_ELEMENTS = Arrays.asList("java", "object", "void", "array", "null",
            "string", "boolean", "byte", "char", "short", "int", "long", "float", "double");

    /**
     * Returns the content XML if it holds only what XMLEncoder writes for a case: objects of the classes above, set
     * through their properties, add and put. Anything else (another class, method or element, a DOCTYPE) throws, before
     * XMLDecoder would build or run it.
     */
    private static byte[] checkContentXML(byte[] xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The parser rejects any DOCTYPE declaration outright, so no external entity or DTD is
        // ever read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Parsing serves only as a check; the handler keeps no data and stops at the first element
        // that breaks a rule.
        factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                String cls = attributes.getValue("class");
                String method = attributes.getValue("method");
                String property = attributes.getValue("property");
                // An element fails if its name is not listed, it has a field attribute, its class
                // is not listed, its method is other than add or put, or its property is class in
                // any letter case; for example a void with method put passes, while an object with
                // class java.util.ArrayList fails.
                if (!CONTENT_ELEMENTS.contains(qName) || attributes.getValue("field") != null
                        || (cls != null && !CONTENT_CLASSES.contains(cls))
                        || (method != null && !method.equals("add") && !method.equals("put"))
                        || (property != null && property.equalsIgnoreCase("class"))) {
                    throw new SAXException("Not a case content element: " + qName);
                }
            }
        });
        // The same array comes back unchanged, so callers can feed it straight into XMLDecoder.
        return xml;
    }

 } //CloudManagementTabPanel
