package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.LayoutChooserDlg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiCapturePanDlg;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.SmartPanLayerComparator;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.DidapiParams;
import romexis_lib_imaging.types.ImageLayout;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.PlanImage;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

import romexisdidapiw.DidapiWrapper;

/**
 *
 * XRayModule serves for various functions related to the X-ray controller
 *
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {

    protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
    protected IRxApplication m_App;

    protected Frame m_MainFrame;

	public CLocalSettings m_CLocalSettings;

	/**
     * The current patient.
     */
    protected CPatient m_CPatient;

    /**
     * Contains all loaded images with studies.
     */
    protected ImgLoader m_ImgContext;

	/** User information */
    protected CUser m_CUser;

	public CWorklistEntry m_WorklistEntry;

	/**
     * The shared DidapiWrapper object.
     */
    public static romexisdidapiw.DidapiWrapper m_DidapiWrapper = null;

    // graphical components
    /**
     * Image overview.
     */
    protected ImgOverviewPanel2 m_OverviewPanel;

    protected AbstractButton m_ButtonShowOverview;
	protected JPanel m_UpperPanel;

	protected MainImageFrame m_ImageFrame;


	/** Smart Pan comparator */
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

	private Frame m_Owner;

	/** Adds the captured images to the image context and shows them either in the study layout or in the given layout
     * @param images The captured images, can be null
     * @param cstudy Can be null, if the images have not been added to any study
     * @param studyView If true and cstudy is not null, the study layout is shown
     * @param layoutType The layout used when the study layout is not shown
     */
    private void setCapturedImages(AbstractList<CDecodedImage> images, CStudy cstudy,
    		boolean studyView, int layoutType) {
        Frame frame = m_MainFrame;
        // A null list changes nothing, not even the layout.
        if (images != null) {
        	// The context is filled, sorted and announced before the overview and frame are
        	// rebuilt, so both see the new images.
        	m_ImgContext.addImages(images);
            if (cstudy != null) m_ImgContext.addCStudy(cstudy);
            m_ImgContext.sortData();
            notifyImageLoadListeners();
            boolean resetImageFrame = true;
    		setOverviewImages(resetImageFrame);

    		if (cstudy != null && studyView) {
    			setStudyLayout(cstudy);
    		}else{
    			m_ImageFrame.resetLayout(layoutType);
				// Null entries are skipped; the others are placed one by one in the fresh layout.
				for (CDecodedImage cdimage : images) {
        		    if (cdimage != null) addImageToFrame(cdimage);
				}
    		}
			revalidate();
        }
    }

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

        // Type 2 selects the cephalometric device and resolution setting 126; every other type is
        // treated as panoramic and uses setting 111.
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

        // Without a plan and without permission 74, capture is refused, except for a patient whose
        // attribute 5 equals 2 when the user holds permission 79. The log line calls this the
        // virtual-patient case.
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

        int intVal = CLocalSettings.getIntVal(40);

        // In reprocessing mode the capture dialog is never shown, so the plan and study resolved
        // above are not used.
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
		panCaptureDlg.setVisible(true);


		// if the image has been taken, show it and add it to our image list
		if (panCaptureDlg.getReturnValue() == 0) {
			// A failure to store the last capture path is printed and the capture still proceeds.
			// Setting 43 is read as the "latest" exposure when reprocessing.
			try {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(DidapiCapturePanDlg.m_LastCapture);
				DbTools.updateSetting(m_BaseProxy,m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
			}catch(Throwable t) { t.printStackTrace(System.out); }

			boolean first = true;
			LinkedList<CDecodedImage> cdimages = panCaptureDlg.getImages();

			// if a smartpan was taken
			if (panCaptureDlg.isSmartPan()) {

				boolean autoStudy = false;

				m_ImgContext.addImages(cdimages);
				if (cstudy != null) {
					m_ImgContext.addCStudy(cstudy);
				} else {
					// cdimages must not be empty here, because getFirst throws on an empty
					// LinkedList. Image parameter 1000 holds the program number that is looked up
					// in m_SmartPanModes.
					ImageParam prog = cdimages.getFirst().getCImage().getImageParam(1000);

					Enumeration<Integer> prognos = DidapiParams.m_SmartPanModes.keys();

					if (prog != null) {
						boolean match = false;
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

						// A study is created automatically only when the program number matched a
						// mode. The template is the first one whose description equals the mode
						// name.
						if (match && progname != null && progname != null) {
							ArrayList<CTemplate> ctemplates = null;
							//select all templates from database
							try {
								ctemplates = m_ImagingProxy.selectCTemplates();
							} catch (Throwable t) {
								t.printStackTrace(System.out);
								// After a database error ctemplates stays null, so no automatic
								// study is made and the slices are shown stacked.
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
				m_ImgContext.sortData();
				notifyImageLoadListeners();
				if (cstudy != null) {
					int slices = panCaptureDlg.getSmartPanSlices();

					// Slice i goes into the template's next free slot for slice index i.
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
				boolean resetImageFrame = true;
				// An automatic study keeps the frame, so the study layout can be applied.
				// Otherwise the slices are sorted with the SmartPan comparator and drawn as one
				// stacked image.
				if (autoStudy) resetImageFrame = false;
				setOverviewImages(resetImageFrame);
				if (!autoStudy) {
					ArrayList<CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();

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
					cdimage = cdimageItem;
					if (cdimage != null) {
						m_ImgContext.addImage(cdimage);

						// The study is added to the context once, with the first list element.
						// first turns false after that element even if it is null.
						if (cstudy != null && first) {
							m_ImgContext.addCStudy(cstudy);
						}
						m_ImgContext.sortData();
						notifyImageLoadListeners();

						//if 'cstudy' is not null, the image is added to it automatically
						if (cstudy !=null) {
							CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, 0, null);

							if (ctimage != null) {
								if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0)) {
									//in case of an error disable adding images to study
									cstudy = null;
								}
							}
						}
						boolean resetImageFrame = true;
				    	setOverviewImages(resetImageFrame);
				    	// update image layout and view
						m_ImageFrame.addImageToFrame(cdimage);
					}
					first = false;
				}
			}
		}

		// cdimage is set only in the non-SmartPan branch and holds the last list element. So a
		// SmartPan capture, or a list ending in null, leaves the plan unchanged and returns null.
		if (cdimage != null && cimagingPlan != null) {
			LinkedList<CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
			capturedImages.add(cdimage);
			cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
		}
		return cdimage;
    }

    private CDecodedImage onDidapiReprocessing(short deviceType) {
		CDecodedImage cdimage = null;
    	// first ask whether the user wants to choose a specific image for reprocessing or just use the latest
    	String[] options = null;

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

	    // The Mac option list has no "latest" entry, so the index is shifted by one just after
	    // this dialog. After the shift, 0 means latest, 1 means choose, 2 means the configuration
	    // tool and 3 means turn off, on every platform. Closing the dialog elsewhere returns -1,
	    // which matches none of these branches.
	    int selection = JOptionPane.showOptionDialog(this, ResImg.MSG_REPROCESSING_ON, ResImg.MSG_REPROCESSING_TITLE,
	    		JOptionPane.YES_NO_CANCEL_OPTION,
	    	    JOptionPane.QUESTION_MESSAGE,
	    	    null,
	    	    options,
	    	    options[0]);

	    // on Mac the first option is not available
	    if (mac) selection += 1;

	    String last = m_CLocalSettings.getStringVal(43);

	    int[] fmts = DidapiCaptureDlg.getImageFormat(deviceType);

	    String separator = System.getProperty("file.separator");
	    String ext = "tif";
	    if (fmts[0] == 1) ext = "jpg";

	    String repro = System.getProperty("java.io.tmpdir") +"Repro."+ext;

        // Removes the previous output first, so the existence check further down sees only a file
        // written by this run's ReprocessImage call.
        try{new File(repro).delete();}catch (Exception deleteEx){}

	    // if the user wants to use last exposure
	    if (selection == 0) {
    		// With no stored path, "latest" falls through to the file chooser, because selection
    		// becomes 1 before that branch is tested.
    		if (last == null  || last.length() < 1) {
    			selection = 1;
    		} else {
    			File f = new File(last);
    			// check whether the stored path can still be used
    			if (!f.exists() || last.contains("LastExp")) {
    				// find the latest modified file in the DIDAPI output folder
					File dir = new File(System.getProperty("java.io.tmpdir")+"Images");
					// If the folder is missing, last keeps the stored value, even when that file
					// no longer exists.
					if (dir.exists() && dir.isDirectory()) {
						// Starting from 0 means a file whose lastModified is 0 is never chosen.
						// With an empty folder, latest stays null and the code falls back to
						// choosing a file.
						long lastmod = 0;
						File latest = null;
						for (File file : dir.listFiles()) {
							if (file.lastModified() > lastmod) {
								lastmod = file.lastModified();
								latest = file;
							}
						}
						if (latest != null) {
							if (latest.getAbsolutePath().endsWith(".txt")) {
								// A .txt file in the folder is treated as a sidecar, and the
								// exposure path is its name without the extension. For example,
								// ".../Images/exp1.txt" becomes ".../Images/exp1". The pos > 0
								// check keeps a name without a usable dot from producing an empty
								// or invalid path.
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
    				selection = 1;
    			} else {
    				short ret = m_DidapiWrapper.ReprocessImage(last, repro, (short) fmts[1]);
    			}
    		}
	    }

	    // if the user wants to choose specific exposure
		if(selection == 1){
			if (last == null || last.contains("LastExp")) {
				last = System.getProperty("java.io.tmpdir")+"Images";
			}
			File lastf = new File(last);

			RxFileFilter f = new RxFileFilter();
			f.addExtension("jpg");
			f.addExtension("tif");
			f.addExtension("png");
			f.addExtension("bmp");
			f.setDescription("JPG, TIF, PNG & BMP Images");

			File[] files = UITools.openFileChooser(m_MainFrame, f, lastf, null, null, false, true, true, false, true);

			String newsel = null;

			// null if the dialog was cancelled by user
			if (files != null) {
				File file = files[0];

				if (file != null) {

					newsel = file.getAbsolutePath();

					System.out.println("XRayModule:captureImage:reprocessed fileChooser:sel:"+newsel);

					short ret = m_DidapiWrapper.ReprocessImage(newsel, repro, (short) fmts[1]);

					// Return values 0 and 1 are not reported; only codes above 1 show the Didapi
					// error dialog.
					if (ret > 1) {
						// show Didapi error message
						DidapiCaptureDlg.showErrorMsg(this, ResImg.MSG_REPROCESSING_ERROR, null, ret);
					}

					try {
						LocalSetting setting = new LocalSetting();

						setting.setStringValue(newsel);

						// The chosen file becomes setting 43, which the next "latest" run reads as
						// its starting point.
						DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
					}catch(Throwable t) { t.printStackTrace(System.out); }
				}
			} else {
				System.out.println("XRayModule:captureImage:reprocessed fileChooser cancelled");
			}
		}

		// check if file created by Reprocess actually exists
	    File file = new File(repro);

	    // This import runs after either the "latest" or the "choose" path. The returned cdimage is
	    // null on every path; the imported image reaches the view through importImage and the
	    // overview refresh.
	    if (file.exists()) {
    	    LinkedList<ImageParam> imageParams = null;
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
				LocalSetting setting = new LocalSetting();
				setting.setIntValue(0);
				// Writing 0 to setting 40 makes the check in captureImage skip reprocessing from
				// the next capture on.
				DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 40, m_ClientWorkstation.getDeviceID(), setting);
			}catch(Throwable t) { t.printStackTrace(System.out); }
		}

		return cdimage;
    }

	/** Creates a name string for the patient, optionally prefixed with the patient ID, in the configured name display order */
    public static String getPatientNameString(CPatient cpatient) {
    	// cpatient must not be null. Setting 57 equal to 1 prefixes the display ID selected by
    	// setting 52.
    	int m_PidUsage = RxSettings.getGN(52, 0);
    	int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
    	String strIdName;
    	if (RxSettings.getGN(57, 0)==1)
    		strIdName = cpatient.getDispID(m_PidUsage) + " " + cpatient.getName(m_nNameDisplayOrder);
    	else
    		strIdName = cpatient.getName(m_nNameDisplayOrder);
    	return strIdName;
    }

    private LinkedList<CDecodedImage> captureIntra(CStudy cstudy, CImagingPlan cplan) {
        Frame frame = m_MainFrame;
        LinkedList<CDecodedImage> capturedImages = null;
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
        int returnValue = intraCaptureDlg.getReturnValue();
		// A cancelled or failed intraoral dialog returns null before setting 43 is touched.
		if (returnValue != 0) {
        	return null;
        }


		try {
			LocalSetting setting = new LocalSetting();
			setting.setStringValue(DidapiCaptureIntraDlg.m_LastCapture);
			DbTools.updateSetting(m_BaseProxy,m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
		}catch(Throwable t) { t.printStackTrace(System.out); }

        capturedImages = intraCaptureDlg.getCapturedImages();

		// when capturing an intraoral retake image, add the image to the study of the corresponding old image
        if (capturedImages != null && cplan != null && cstudy == null) {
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
		// The study view is requested exactly when a saved study remains.
		setCapturedImages(capturedImages, cstudy, cstudy != null, 2);

        return capturedImages;
    }

    public void showOverview(boolean isShown) {
    	m_ButtonShowOverview.setSelected(isShown);
        // onShowOverview reads the selection state from the event source, so the button itself is
        // passed as the source.
        onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
        revalidate();
        repaint();
    }

    /**
     * Called when the "show overview" button is pressed. Makes the overview panel visible or hides it.
     * @param e
     */
    protected void onShowOverview(ActionEvent e) {
    	AbstractButton source = (AbstractButton) e.getSource();
    	m_OverviewPanel.setVisible(source.isSelected());
    	if (source.isSelected()) {
        	int ho = m_OverviewPanel.getMinimumSize().height; // overView height
        	// A height stored from an earlier resize wins over the minimum height. For example,
        	// with a panel 800 high and ho = 200, the upper panel gets 0..600 and the overview
        	// gets 600..800.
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
        	// When the overview is hidden, the upper panel takes the whole area.
        	m_UpperPanel.setBounds(0, 0, size.width, size.height);
        }
        repaint();
    }


    protected void onSelectLayout() {
        ImageLayout layout = m_ImageFrame.getCurrentLayout();
        LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_MainFrame, layout);

        layoutDlg.setVisible(true);
        // 0 means the dialog was accepted. A null selection leaves the current layout and template
        // untouched.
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

    protected void onCloseAll() {
        m_ImageFrame.closeAll();
        // After everything is closed, the overview is reopened if it was hidden, so the images can
        // be selected again.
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
}
