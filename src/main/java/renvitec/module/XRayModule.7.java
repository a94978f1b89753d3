package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.cam.IRMIEventListener;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;

import vallanix.cloud.CloudLoginDlg;
import vallanix.res.ResResource;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.CImageOpPOJO;
import romexis_lib_imaging.tools.CImagePOJO;
import romexis_lib_imaging.tools.CImagePOJOLists;
import romexis_lib_imaging.tools.CloudContent;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Person;

import romexisdidapiw.DidapiWrapper;

/**
 * Imaging panel that starts intraoral, PSP and camera captures for the current patient and
 * packages open images for cloud export.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener
{
    protected IImagingProxy m_ImagingProxy;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    protected CPatient m_CPatient;		// the patient for which we want to capture images
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    /**
     * Static, so every instance of this module shares one wrapper.
     */
    public  static DidapiWrapper m_DidapiWrapper = null;
    protected CloudSenderDlg m_cloudSenderDlg=null;
	protected CloudLoginDlg m_cloudLoginDlg=null;
	protected MainImageFrame m_ImageFrame;
	private ICloudServices m_CloudServices;
    /***
     * Event handler for the capture intra oral image button
     * @param useStudy
     * @param allowWithoutStudy
     */
    public void onCaptureIntra(boolean useStudy, boolean allowWithoutStudy)
    {
        // Maps the flag to the plan lookup's mode: true gives 1, false gives 2; onExposePsp passes
        // 0.
        int intUseStudy = useStudy ? 1 : 2;
        CImagingPlan cimagingPlan = getPlanForImageType(3, intUseStudy);
        // With no imaging plan, permission 74 is needed, unless the patient's attribute 5 is 2 and
        // the user holds permission 79. A missing patient is always refused.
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
        if (cimagingPlan != null)	//we have an imaging plan for a study
            cstudy = getStudyForImagingPlan(cimagingPlan);
        //There is no imaging plan for the current patient. The user must be asked for a study
        if (useStudy && cstudy == null)
        {
            boolean getStudies = true;
            boolean getTemplates = true;
            if(getStudies)
            {
                // Both flags are true here, so this is always false and the dialog lists studies
                // as well as templates.
                boolean bAllAreTemplates = getStudies && !getTemplates;
                StudySelectionDlg sSelection = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, bAllAreTemplates, allowWithoutStudy);
                if(sSelection.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
                {
                    sSelection.setVisible(true);
                    // A return of 0 takes the chosen study, and 3 goes on with no study. Any other
                    // value ends without capturing.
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
        captureIntra(cstudy, cimagingPlan);
    }
    /***
     * Event handler for the PSP exposure
     */
    private void onExposePsp(Component source)
    {
    	// Mode 0, unlike the 1 or 2 used by onCaptureIntra.
    	int intUseStudy = 0;
        CImagingPlan cimagingPlan = getPlanForImageType(3, intUseStudy);
        // Same approval rule as onCaptureIntra: no plan and no permission 74 is allowed only for
        // attribute 5 equal to 2 with permission 79.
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
    	DidapiPspExposureDlg pspExposer = new DidapiPspExposureDlg(m_MainFrame, m_ImageFrame.getMainPanel(), ResImg.L_INTRA_PSP_EXP, m_ImagingProxy,
    		cimagingPlan, m_CPatient, m_CUser, m_DidapiWrapper);
	pspExposer.setVisible(true);
    }
	IRMIEventListener m_RMIEventListener = null;
	/**
	 * The IntraCam process
	 */
	Process m_IntraCamProcess;
	/**
	 * Volatile so a flag set on another thread is seen by the check in onCaptureCam.
	 */
	volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;
	Process m_TWAINProcess;
	JDialog m_ScannerDialog;
	boolean m_TWAINScanning;
	boolean m_bTwainProcess ;
	boolean m_bCalledByPmBridge;
	Thread 	m_scannerThread;
	private Frame m_Owner;
	private Device m_ClientWS;
    public void onCaptureCam()
    {
    	// The capture runs on its own thread so the caller is not held while the camera process
    	// works; a second request while active only shows a message.
    	if (!m_IntraCamActive)
    	{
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

    public void onCloudExport()
    {
	int imageCnt = m_ImageFrame.getImageCount();
	if(imageCnt == 0)
	{
		JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
		return;
	}
		System.out.println("onCloudServices");
		// Authentication is checked again after the login dialog, so closing it without logging in
		// ends the export.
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
			// Arrays are sized by the frame's count but filled from the list, so the list must
			// hold at least that many images.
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
			// The sender dialog is created once and reused on later exports.
			if(m_cloudSenderDlg == null)
			{
				m_cloudSenderDlg = new CloudSenderDlg(m_App, m_MainFrame, "Cloud Export", false, m_CloudServices.getUserName(), true);
			}
			m_cloudSenderDlg.setImageData(imageInfos, imageAttribs);
			m_cloudSenderDlg.setVisible(true);

			m_cloudSenderDlg.updateSentCases();

			// The package is written off the calling thread; any exception there is only printed,
			// and the dialog keeps whatever data it already had.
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
	// Example: date 20240131 and time 93000 give "20240131_93000", then "<uuid>_20240131_93000" as
	// the case name.
	String timeStamp = "" + Integer.toString(RxTimeTools.getDateInt()) + "_" + Integer.toString(RxTimeTools.getTimeInt());
	//create dir with random name in the temp dir
	String caseId = UUID.randomUUID().toString();//to send to cloud
	String strCaseName = caseId + "_" + timeStamp;
	// The XML sits directly in the temp dir, outside the case folder that holds the images.
	String strContXMLFile = System.getProperty("java.io.tmpdir") + strCaseName + ".xml";
	
	File folders = new File(System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images");
	folders.mkdirs();

	LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();
	boolean bEmpty = imgList.isEmpty();
	ArrayList<File> filesToAdd = new ArrayList<>();
	if(imgList.size() != 0 || !bEmpty)
	{
		m_cloudSenderDlg.setProgress(10);

        int nRes = m_CloudServices.testCloudContainer();

		System.out.println("Images opened. Send to cloud...");
		//create XML file
		File xmlFile = new File(strContXMLFile);
		FileOutputStream xmlStream=null;

		int imageCntInFrame = m_ImageFrame.getImageCount();
		ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
		LinkedList[] imageAttribs = new LinkedList[imageCntInFrame];

		try
		{
			xmlStream = new FileOutputStream( xmlFile );
			XMLEncoder  encoder = new XMLEncoder( new BufferedOutputStream( xmlStream ));
			//generate the CloudContainer
			CloudContent cCont = new CloudContent();

			Person person = m_CPatient.getPerson();
			// External ID "A7" with id "42" becomes "pmc42_A7". This is set on the patient's own
			// Person object.
			person.setExternalID("pmc" + konakartId + "_" + person.getExternalID());
			cCont.setPatient(person);

			LinkedList<ImageInfo> iis = new LinkedList<ImageInfo>();
			LinkedList<CImagePOJO> pojos = new LinkedList<CImagePOJO>();
			LinkedList<CImagePOJOLists> pojoLists = new LinkedList<CImagePOJOLists>();

			// Example: 3 images give 30.0 / 3 = 10.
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
				LinkedList<ImageParam> params = img.getImageParams();

				if(params != null)
				{
					LinkedList<ImageParam> cloudParams = new LinkedList<ImageParam>();
					for(ImageParam p : params)
					{
						ImageParam newParam = new ImageParam(p);
						// Copies carry ID 0 so no local image ID goes into the package.
						newParam.setImageID(0);
						cloudParams.add(newParam);
					}
					pojoList.setImageParams(cloudParams);
				}

				// Used when no type 3 attribute exists; if several exist, the last one names the
				// files.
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
					ImageAttrib newAttrib = new ImageAttrib(att);
					newAttrib.setAttribID(0);
					newAttrib.setImageID(0);
					cloudAttrib.add(newAttrib);
					if(type == 3)
				{
					fileName = att.getStringValue();
					}
					}
					// Each image also gets a type 105 attribute holding the case name.
					ImageAttrib ia = new ImageAttrib();
					ia.setAttribType(105);
					ia.setStringValue(strCaseName);
					cloudAttrib.add(ia);

				// DICOM images are exported under a png suffix, and the image info's format is
				// changed to match.
				if(suff.equals("dcm"))
				{
					suff = "png";
					cur.setImageFormat(suff);
				}
				
				pojoList.setImageAttribs(cloudAttrib);

				LinkedList<CAnnotation> cannos = img.getCAnnotations();

				if(cannos != null)
				{
					Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

					for(CAnnotation canno : cannos)
					{
						Annotation anno = canno.getAnnotation();
						// IDs are set to 0 on the objects the annotation accessors return, not on
						// copies.
						anno.setAnnotationID(0);
						anno.setImageID(0);
						LinkedList<AnnotationVertex> vertices;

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

				String outname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + "." + suff;


				String infoname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + ".txt";

				String imagesDir = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images";
				// Canonical paths resolve ".." and links, so a type 3 name like "../x" is
				// rejected. The throw lands in the catch below, skipping later images and the XML,
				// but setCaseFiles still gets the files gathered so far.
				checkInsideFolder(imagesDir, outname);
				checkInsideFolder(imagesDir, infoname);

				byte[] arrImage = m_ImagingProxy.getOrigImageData(img);
				FileTools.writeByteArr(outname, arrImage, false);
				CPerson provider = m_CUser.getCPerson();
				ImgExporter.writeInfoFile(dImg, suff, m_CPatient, provider, infoname, false, false, null);

				//get size of newly created file
				File file = new File(outname);
				System.out.println(file.getName() + " FILE SIZE " + file.length());
				// Size comes from the written file and is cast to int.
				cur.setImageSize((int)file.length());
				
				imageInfos[i] = cur;
				// The dialog gets the image's own attribute list, not the cloud copy with IDs
				// cleared.
				imageAttribs[i] = attribs;
				filesToAdd.add(file);
				m_cloudSenderDlg.setProgress(60+progPortion);

			}

			cCont.setImageInfos(iis);
			cCont.setImagePOJOs(pojos);
			cCont.setImagePOJOLists(pojoLists);

			encoder.writeObject( cCont );
			// Closing the encoder flushes the XML and closes the stream; the close in finally
			// covers the path where an exception stops before this line.
			encoder.close();
			filesToAdd.add(xmlFile);
			m_cloudSenderDlg.setProgress(90);
		}//try
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		finally
		{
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

		// Runs even after a failure, so entries for images never reached stay null.
		m_cloudSenderDlg.setImageData(imageInfos, imageAttribs);
		m_cloudSenderDlg.setCaseFiles(filesToAdd, strCaseName, caseId, nRes);
	}
}
  private static void checkInsideFolder(String baseDir, String path) throws IOException
  {
    File base = new File(baseDir).getCanonicalFile();
    File target = new File(path).getCanonicalFile();
    // Path.startsWith compares whole name parts, so ".../images2/a.png" is not inside
    // ".../images". The folder itself is refused too.
    if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
      throw new IOException("Invalid image file name: " + path);
  }

  public int login(String username, String password)
  {
    // Returns the cloud service's result unchanged.
    return m_CloudServices.authenticate(username, password);
  }
}
