package torrotor.module;
import java.awt.Component;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import norrevia.NorreVia;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.ui.CloudSenderDlg;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.capture.IArtefactCtrl;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.tools.CloudContent3D;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Module for the Romexis image viewer
 */
public class Img3DModule extends RxPanel 
	implements IRxImagingModule, IImageLoadListener, I3DImagingServices { 

	/**  
	 * The cloud service connection proxy 
     */  
	private ICloudServices m_CloudServices;	

	/**
	 * Dialog for transfer to the cloud 
	 */
	protected CloudSenderDlg m_cloudSenderDlg = null;

	/** The application hosting this module */
    public IRxApplication m_App;

    public CLocalSettings m_CLocalSettings;
    public VoxelCubeUI m_VoxelCubeUI; 
    public VoxelCube m_VoxelCube;
    private NorreVia m_NORREVIA;

    /**
     * The patient for which the images are displayed.
     */
    public CPatient m_CPatient;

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
		// The result is not checked here. It is only passed on to the sender dialog with the case
		// files.
		int nRes = m_CloudServices.testCloudContainer();
		
		//this is the cloud case ID name
		String timeStamp = 
			Integer.toString(RxTimeTools.getDateInt()) + "_" + 
			Integer.toString(RxTimeTools.getTimeInt());
		// The case name is the case id plus the date and time integers, joined by underscores. It
		// also names the XML file and is stored as an image attribute.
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
		
		// These arrays have one slot each because exactly one image goes into the package.
		ImageInfo[] 	imageInfos 	= new ImageInfo[1];
		LinkedList[]	imageAttribs= new LinkedList[1];
		
		ImageInfo		imgInfo			= img.getImageInfo(); 
		LinkedList<ImageAttrib> attribs	= img.getAttributes();
		
		//filter particular attributes 
		LinkedList<ImageAttrib> cloudAttrib = new LinkedList<ImageAttrib>();
		
		// Attributes of types 1 and 101 are left out. The rest get ID 0, which changes the image's
		// own attribute objects in place.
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
		// The case name travels as a type 105 attribute. It is added only to the filtered list
		// given to the dialog.
		ia.setAttribType(105);
		ia.setStringValue(strCaseName);
		cloudAttrib.add(ia);
			
		imageAttribs[0]	= cloudAttrib;
		
		//----------------------------------------------------------
		//save cloud content to xml 
		//----------------------------------------------------------
		
		//compile cloud content 
		CloudContent3D cCont = new CloudContent3D();
		
		//patient 
		Person person = m_CPatient.getPerson();
		
		//add customer prefix 
		person.setExternalID("pmc" + konakartId + "_" + 
				person.getExternalID());
		
		// The prefix gives an external id such as "pmc42_P1" for customer id "42" and external id
		// "P1".
		cCont.setPatient(person);
		
		//set image info 
		cCont.setImageInfo(imgInfo);

		try {
			//add file to the set 
			File file = new File(outname);	
			filesToAdd.add(file);
			System.out.println(file.getName()+" FILE SIZE "+file.length());
			// File.length() returns 0 for a missing file. The long size is narrowed to int here.
			imgInfo.setImageSize((int) file.length());
			
			imageInfos[0] 	= imgInfo;
			filesToAdd.add(file);

			//user camera 
			LinkedList<CView3d> cviews = img.get3DViews();

			ListIterator itr = cviews.listIterator();

			Hashtable<View3d, LinkedList<ViewAttrib>> viewHash =
				new Hashtable<View3d, LinkedList<ViewAttrib>>();

			while ( itr.hasNext() ) {

				CView3d view = (CView3d) itr.next();

				// The views are keyed by View3d, so an equal view replaces an earlier one.
				// Hashtable throws on a null key or value, and the outer catch then ends the whole
				// build.
				viewHash.put(view.getView3d(), view.getViewAttributes());
			}

			cCont.setCViews(viewHash);
			cCont.setImageAttribs(attribs);

			//annotations 
			LinkedList<CAnnotation> annotations = img.getCAnnotations();

			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = 
				new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

			for (CAnnotation canno : annotations) {

				Annotation anno = canno.getAnnotation();
				// The annotation and vertex IDs are reset to 0 on the image's own objects.
				anno.setAnnotationID(0);

				LinkedList<AnnotationVertex> vertices  = null;

				// Annotations without vertices get an empty list, because Hashtable does not
				// accept null values.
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
			
			xmlStream = new FileOutputStream(xmlFile);
			XMLEncoder encoder = new XMLEncoder(
					new BufferedOutputStream(xmlStream));
			
			encoder.writeObject(cCont);
			// Closing the encoder writes the end of the document and closes the file stream. The
			// finally block covers failures that happen before this point.
			encoder.close();

			filesToAdd.add(xmlFile);

			//----------------------------------------------------------
			//all parts ready, hand them to the sender dialog 
			//----------------------------------------------------------
			
			m_cloudSenderDlg.setProgress(60);
			
			//set data 
			m_cloudSenderDlg.setCaseFiles(filesToAdd, strCaseName, caseId, nRes);
			m_cloudSenderDlg.setImageData(imageInfos, imageAttribs);

		} catch(Exception ex) {
			// Any failure is only printed. The dialog then gets no files, and progress stays at
			// 10.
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

    public void fetchDataSet(){
        final String host=CLocalSettings.getStringVal(1);
        final int port=CLocalSettings.getIntVal(1);
        // An empty or missing host, or a negative port, counts as not configured. Port 0 passes
        // this check.
        if(host==null || host.length()==0 || port<0){
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
        } else if(m_VoxelCubeUI.isBusy()){
        	JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
        } else {
            IArtefactCtrl artefactCtrl=null;
            Component parent=null;
            // The API is created on first use and reused by later fetches.
            if(m_NORREVIA==null){
                m_NORREVIA = new NorreVia(null);
            }
    		m_VoxelCubeUI.m_ReReconstruct=true;
            final String datasetID=getDataSetID(m_VoxelCube.getCImage(),m_NORREVIA,host,port,false,true);
            if(datasetID==null || datasetID.length()<1){
                JOptionPane.showMessageDialog(this, "No DataSet ID selected.", "Unable to Fetch DataSet", JOptionPane.ERROR_MESSAGE);
            } else {
                // The download runs on its own thread so this method returns at once.
                Thread fetcher=new Thread(new Runnable(){
                    public void run(){
                        JOptionPane pleaseWait=new JOptionPane("Please Wait...",JOptionPane.INFORMATION_MESSAGE);
                        JDialog d=pleaseWait.createDialog(m_App.getMainFrame(), "Fetching DataSet");
                        // The dialog is non-modal, so setVisible returns and the fetch continues
                        // while it is shown.
                        d.setModal(false);
                        d.setVisible(true);
                        final long starttime=System.nanoTime();
                        System.out.println("Img3DModule:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+", "+datasetID+")");
                        byte[] data=m_NORREVIA.getDebugDataset(host, port, datasetID);
                        // The nanosecond difference is divided by 1e9 to give seconds, so 2.5e9 ns
                        // prints as 2.5 s.
                        System.out.println("Img3DModule:fetchDataSet:NORREVIA:getDebugDataset() took:"+((System.nanoTime()-starttime)/1.0E9f)+" s");
                        d.setVisible(false);
                        if(data!=null){
                            // The system look and feel is used only while the file chooser is
                            // shown, and the Romexis one is restored right after.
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
                                if(file.exists()){
                                    int opt=JOptionPane.showConfirmDialog(Img3DModule.this, RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+file.getPath(), "Fetch DataSet from RecoPC", JOptionPane.YES_NO_OPTION);
                                    // Declining the overwrite ends the thread, and the data is not
                                    // written.
                                    if(opt!=JOptionPane.YES_OPTION)
                                        return;
                                }
                                try{
                                    FileOutputStream output=new FileOutputStream(file);
                                    // write in 1MB chunks
                                    final int bufsize=1024*1024; // 1MB per write operation
                                    // For 2,621,440 bytes, steps is 2 and written reaches
                                    // 2,097,152. The remaining 524,288 bytes go in one final
                                    // write. Empty data creates an empty file.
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
                            JOptionPane.showMessageDialog(Img3DModule.this, null, "No DataSet Received from RecoPC", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
                fetcher.start();
            }
        }
    }

}
