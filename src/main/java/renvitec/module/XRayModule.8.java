package renvitec.module;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.cam.IRMIEventListener;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import romexis_lib_dicom.pmdicom.MppsSenderThread;
import romexis_lib_dicom.service.DcmMppsScu;
import romexis_lib_dicom.types.CSeries;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_dicom.types.PerformedProcedureStep;
import romexis_lib_dicom.types.Series;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

import romexistwain.TwainWrapper;

/**
 * Standard panel for the X-ray module.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener   {

	/** imaging proxy. */
	protected IImagingProxy m_ImagingProxy;
	
	/** the local device. */
	private Device m_ClientWorkstation;
	
	/** the main form. */
	protected Frame m_MainFrame;
		
	/** the local settings */
	public CLocalSettings m_CLocalSettings;
	
	/** the current patient */
	protected CPatient m_CPatient;
	
	/** the current user */
	protected CUser m_CUser;
	
	public CWorklistEntry m_WorklistEntry;
	
	/** the TwainWrapper to access the Twain library. */
	private static TwainWrapper m_TwainWrapper = null;

	IRMIEventListener m_RMIEventListener = null;
	Process m_IntraCamProcess;
	volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;

	/**
	 * Launches the intraoral camera process, waits for it to end and stores the captured images.
	 */
	public void onCaptureCamThread() {
		CDicomAe cAe = null;
		boolean m_MppsEnabled = false;
		
		CStudy cStudy = null;
		MppsSenderThread m_MppsSenderThread = null;
		CSeries cSeries = null;
		PerformedProcedureStep m_PerformedProcedureStep = null;

		try {
			// start the camera application
			m_IntraCamLaunching = true;
			
			int port = 6910;
			port = CLocalSettings.getIntVal(44, port);
	
			String filename = "IntraCamExe.jar";
			if (UITools.isMac()) {
				filename = "IntraCamQTExe.jar";
			}
			
			// if startup thru web start, download jar to temp and start from there
			URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
			String urlstring = location.toString();
			boolean webstart = false;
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
			
			String tempdir = System.getProperty("java.io.tmpdir");
				
			String execs;
			if (!UITools.isMac()) {
				String jvmCmd = RxClientTools.get32bitJavaCmd();
				if (jvmCmd == null) {
					jvmCmd = "java";
				}
				
				if (webstart) {
					execs = "cmd /C cd " + tempdir + " & ";
					execs += jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
				} else {
					execs = jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
				}
			}
			else {
				String jvmCmd = "java -d32";
				if (webstart) {
					execs = "cmd /C cd " + tempdir + " & ";
					execs += jvmCmd + " -Xmx300m -jar " + filename + " " + port;
				} else {
					execs = jvmCmd + " -Xmx300m -jar " + filename + " " + port;
				}
			}
			
			// check MPPS via DICOM
			int value = RxSettings.getGN(192, 0);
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
				if (cAe == null) {
					RxLogWriter.writeLogMsg("MPPS enabled but AE not defined!");
					return;
				}

				Series series = new Series();
				series.setSeriesNumber(10);
				if (cStudy != null) {
					series.setStudyID(cStudy.getStudy().getStudyID());
				}
				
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
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, 
						m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, 
						clientWsID, cAe, m_CLocalSettings);
				m_MppsSenderThread.startThread();
			}
			
			m_IntraCamActive = true;
			m_IntraCamLaunching = false;
			m_IntraCamProcess = Runtime.getRuntime().exec(execs);
			System.out.println("XRayModule:onCaptureCam:starting intracam process:");
			System.out.println(execs);
			
			try {
				// wait for registry, IntraCam process needs time for startup
				Thread.sleep(1000);
				
				Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, new RMISSLClientSocketFactory());
				Remote remote = registry.lookup("ROMEXIS_INTRACAM");
				System.out.println("XRayModule:onCaptureCam:remote:" + remote.getClass().getName());

				m_RMIEventListener = (IRMIEventListener) remote;
			}
			catch (Exception exx) {
				System.out.println("XRayModule:onCaptureCam:error looking up remote in registry1:" + exx);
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
			
			m_IntraCamProcess.waitFor();
			System.out.println("XRayModule:onCaptureCam:intracam process ended");
			m_IntraCamActive = false;
			m_RMIEventListener = null;
			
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

		    int imageno = 0;
		    BufferedImage image;
		    AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();
		    
		    while (true) {
		    	image = null;
		    	try {
		    		String path = FileTools.getTempDir() + "PmIntraCam" + imageno + ".png";
		    		image = ImageIO.read(new File(path));
		    		new File(path).delete();
		    	} catch (Exception e) {
					System.out.println("XRayModule:onCaptureCam:no image from intracam:" + e);
					
					// set images in GUI
					if (!capturedImages.isEmpty()) {
						boolean studyView = false;
						setCapturedImages(capturedImages, null, studyView, 2);
					}

		    		break;
		    	}
		    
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
					imageInfo.setImageType(4);
					imageInfo.setImageSource(2);
					
					LinkedList imageParams = null;
			
					// save the image in the database
					try {
						byte[] arrImage;
						CImage capturedImage;
						arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
						capturedImage = new CImage(imageInfo, arrImage);
				
						if (m_CUser != null) {
							capturedImage.replaceAttribute(23, m_CUser.getPersonID());
							// put operator name into image info as well
							imageInfo.setOperatorID(m_CUser.getPersonID());
						}
						
						// insert image into database
						boolean returnData = false;
						CStudy cstudy = null;
						capturedImage = m_ImagingProxy.insertImage(this.m_CPatient, cstudy, capturedImage, arrImage, m_ClientWorkstation.getDeviceID(), returnData);
					
						// create decoded image
						CDecodedImage cdimage = new CDecodedImage(capturedImage);
						// set the captured image
						cdimage.setImage(image);
						capturedImages.add(cdimage);
						if (m_MppsEnabled) {
							cSeries.addImage(cdimage);
						}
					} catch (Throwable e) {
						e.printStackTrace(System.out);
						JOptionPane.showMessageDialog(this, "Failed to save image\n" +
								e.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
					}
		    	}
		    	imageno++;
		    }
		}
		catch (Exception cx) {
			cx.printStackTrace(System.out);
			m_IntraCamLaunching = false;
		}
		
		if (m_MppsEnabled) {
			if (m_MppsSenderThread != null) {
				m_MppsSenderThread.interruptThread();
			}
			String discontinuationCode = null;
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
}
