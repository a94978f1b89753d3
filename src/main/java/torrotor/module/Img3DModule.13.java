package torrotor.module;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.RemoteException;
import java.util.LinkedList;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import romexis_lib_dicom.service.DcmImage;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.types.TransferImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * this panel sets up the UI for 3D voxel image application module
 */
public class Img3DModule extends RxPanel
	implements IRxImagingModule, IImageLoadListener, I3DImagingServices {

	public IImagingProxy m_ImagingProxy;
	public LinkedList<ImageInfo> m_CTImages;

	public IRxApplication m_App;
	
	public Device m_ClientWorkstation;
	protected CWorklistEntry m_WorklistEntry;
	private File m_ImportFolder; //last import folder

	private IImagingServices m_ImagingServices;
	public VoxelCubeUI m_VoxelCubeUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public ImageController m_ImageController;
	
	public CPatient m_CPatient;
	protected CUser m_CUser;
	public JComboBox m_ComboImageList;
  protected static final Cursor DEFAULT_CURSOR = 
    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public ProgressMonitor m_ProgressMonitor;
	private VolumePreview m_VolumePreview;
	/** Controls where the surface scan subpanel is placed on the viewer interface. */
	protected int m_SurfaceScanIndex = 5;
	private String m_CurrentImage;
	public boolean m_SurfaceScanInitDone = false; //flag of SurfaceScanUI

	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	
	/**
	 * Import ProFace image files. 
   */
	public void onImportProFaceImage() {
		Frame parentFrame = m_App.getMainFrame();
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null) { //if the last import folder exists use as default
			chooser = new JFileChooser(m_ImportFolder);
		} else {
			chooser = new JFileChooser();
		}
		chooser.setMultiSelectionEnabled(false);
		int returnVal = chooser.showOpenDialog(parentFrame);
		// The system look and feel is used only while the chooser is open and is restored before
		// any further UI.
		UITools.setRomexisLookAndFeel();

		File file = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The folder is remembered as the start folder for the next import.
			m_ImportFolder = chooser.getCurrentDirectory();
			file = chooser.getSelectedFile();

			CImage savedProFaceCImage = importProFaceImage(file, m_CPatient);
			//ProFaces (only) are shown on the surfacescan UI location,
			if (!m_SurfaceScanInitDone) {
				initSurfaceScanPanel(m_SurfaceScanIndex); //Create SurfaceScan UI if not already done.
			}
			boolean addToList = true;
			setCImage(null, false);
			setCImage(savedProFaceCImage, addToList);
		}
	} //end of onImportProFaceImage()


	/**
	 * Actually imports the provided ProFace image file into database and server.
   * @param proFile the ProFace image data file
   * @param cpatient target patient for the import
   * @return CImage the imported ProFace image as CImage for given patient
	 */
	public CImage importProFaceImage(File proFile, CPatient cpatient) {
		byte[] profaceData = null; //profaceData is data as read from a ProFace image file.
		ProFaceImage pfi = null;
		try {
			profaceData = FileTools.readAsBytes(proFile);
			ProFaceImageReader pfReader = new ProFaceImageReader(profaceData);
			pfi = pfReader.getProFaceImage();
			if (pfi == null) {
				throw new Exception("ProFaceImage Error");
			}
		} catch (Exception e) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
		}

		// The thumbnail is taken before the save so it can be stored once the image has an ID.
		BufferedImage thumbImage = pfi.getThumbnail();
		CImage savedProFaceCImage = null;
		try { // createCImage
			CImage cimage = //profaceData is passed so CImage conversion info is incl. in SurfaceScanImage
				//pfi has the ProFace image data (serial number, scanning day&time)
				createCImageFromProfaceData(profaceData, pfi, m_CPatient, m_CUser);
			if (m_ImagingProxy != null) {
				savedProFaceCImage = insertImage(cimage, cpatient);
				// The disabled triangles are saved only after the insert, since the binary file is
				// attached to the saved image. They are packed bitwise, so the byte array is
				// smaller than the boolean array.
				boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
				//saving data for excluded triangles
				if (disabledTriangleArray != null) {
					byte[] triangleBitArray =	ProFaceImageReader.getDisabledTriangleBitArray
					   (pfi.getGridWidth(), pfi.getGridHeight(), disabledTriangleArray);
					//triangleBitArray has different size to disabledTriangleArray as it bitwise
					if (triangleBitArray != null) {
						int userID = m_CUser.getPersonID();
						ImageAttrib attrib = 
						//image header attribute savedProFaceCImage with updated content triangleBitArray
							m_ImagingProxy.saveImageSpecificBinaryFile
						    (userID, savedProFaceCImage, 300, triangleBitArray);
						if (attrib != null) {
							savedProFaceCImage.replaceAttribute(attrib);
						}
					}
				}
				// updateImage runs after the attribute replacement so the server stores it. Its
				// result replaces the local reference.
				savedProFaceCImage = m_ImagingProxy.updateImage(savedProFaceCImage); 
				
				if (thumbImage != null) {
					// The thumbnail goes last. updateProFaceThumbnail takes the attributes of the
					// updated image and writes the server's attributes back into it.
					updateProFaceThumbnail(savedProFaceCImage, thumbImage);
				}
			}
			// The returned image carries the raw ProFace bytes for display.
			savedProFaceCImage.setSurfaceScanImage(profaceData);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return savedProFaceCImage;
	} //end of importProFaceImage()


	/**
	 * Creates a CImage out of the ProFace image file data
   * @param profaceData raw data as read from the ProFace image file
   * @param pfi ProFaceImage has ProFace image data as decoded (includes thumbnail image data)
   * @param patient is the CPatient object for the patient
   * @param cuser the user that is loggen in the app.
	 * @return CImage (partially) created from the ProFace image file data
   * @throws Exception 
	 */
	private CImage createCImageFromProfaceData(byte[] profaceData, 
		 ProFaceImage pfi, CPatient patient, CUser cuser) throws Exception {
		CImage cimage = null;

		ImageInfo imageInfo = new ImageInfo();
		// A null patient or user leaves these ID fields unset.
		if (patient != null) {
			imageInfo.setPatientID(patient.getPerson().getPersonID());
		}
		if (cuser != null) {
			imageInfo.setUpdatedBy(cuser.getPersonID());
		}
		imageInfo.setImageType(8);
		imageInfo.setImageSubType(100);
		imageInfo.setBitDepth(8);
		imageInfo.setImageFormat("pro");
		imageInfo.setImageSource(7);

		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		//sensor serial number is used to identify the scanner producing the image
		ImageParam sensorSerialNumber = new ImageParam();
		sensorSerialNumber.setParamNumber(500);
		sensorSerialNumber.setStringValue(pfi.getSerialNumber());
		imageParams.add(sensorSerialNumber);

		// No pixel data is given; the ProFace bytes set next hold the image content.
		cimage = new CImage(imageInfo, null);
		cimage.setSurfaceScanImage(profaceData);
		cimage.setImageParams(imageParams); //the ProFace serial is stored here
		//image date and time from the scanning
		imageInfo.setImageDate(pfi.getDate());
		imageInfo.setImageTime(pfi.getTime());
		//grid width and height
		cimage.replaceAttribute(600, pfi.getGridWidth());
		cimage.replaceAttribute(601, pfi.getGridHeight());
		//setting manipulation values from the current transform matrice
		Matrix4d offset = pfi.getOffset();
		Vector3d eulerAngles = new Vector3d();
		if (offset != null) {
			// The translation comes from the last column of the 4x4 offset and the rotation from
			// its Euler angles. Attributes 301-303 hold x, y, z and 304-306 the angles. Without an
			// offset no position attributes are set.
			MatrixOp.getEulerAngles(offset, eulerAngles);
			cimage.replaceAttribute(301, offset.m03);
			cimage.replaceAttribute(302, offset.m13);
			cimage.replaceAttribute(303, offset.m23);
			cimage.replaceAttribute(304, eulerAngles.x);
			cimage.replaceAttribute(305, eulerAngles.y);
			cimage.replaceAttribute(306, eulerAngles.z);
			//position of the image is imported as attributes
		}
		return cimage;
	} //end of createCImageFromProfaceData()


  /**
   * Inserts ProFace thumbnail image into database.
   * @param cimage the corresponding CImage
   * @param thumbImg the ProFace thumbnail image
   * @return true if succesful
   */
	public boolean updateProFaceThumbnail(CImage cimage, BufferedImage thumbImg) {
		// Builds a separate CImage with a copied ImageInfo and the same attributes, so only the
		// thumbnail is sent. On failure cimage is left unchanged and false is returned.
		ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
		LinkedList<ImageAttrib> attribs = cimage.getAttributes();
		TransferImage transferImage = new TransferImage(thumbImg);
		CImage tcimage = new CImage(imageInfo, null);
		tcimage.setTransferImage(transferImage);
		tcimage.setAttributes(attribs);
		try {
			CImage updatedImage = m_ImagingProxy.replaceThumbnail(tcimage);
			attribs = updatedImage.getAttributes();
			// The attributes from the server replace those of cimage.
			cimage.setAttributes(attribs);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this,
				ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE
				+ "\n\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.out);
			return false;
		}

		return true;
	}

	/**
	 * Inserts for the current patient.
	 */
	public CImage insertImage(CImage cimage) throws Exception {
		return insertImage(cimage, m_CPatient);
	}

	public CImage insertImage(CImage cimage, CPatient cpatient) throws Exception {
		CImage savedImage = null;
		if (cimage.getImageInfo().getImageType() == 5) {
			int bitdepth =
				RxSettings.getGN(185, 0);
			// The clamp runs only when setting 185 is 0, which is also its value when unset.
			if (bitdepth == 0) {
				System.out.println("Img3DModule:insertImage:12-bit check on");
				//check image for 12 bit validity
				RawImage ri = cimage.getRawImage();
				if (ri != null) {
					short[][] data = ri.getData16();
					if (data != null) {
						// Walks every frame from the last row backwards and clamps samples in
						// place. The 0xffff mask reads the short as unsigned, so a stored -1 is
						// seen as 65535 and becomes 4095, while 4000 stays as it is.
						for (int i = data.length; --i >= 0;) {
							for (int j = data[i].length; --j >= 0;) {
								int d = data[i][j] & 0xffff;
								if (d > 4095) {
									data[i][j] = 4095;
								}
							}
						}
					}
				}
			}

			//find full path for image
			String path = null;
			try {
				path = m_ImagingProxy.getImagePath(cimage.getImageInfo());
			} catch (Exception ex) {
			}

			// The server write is the fallback when no path came back, the lookup threw (path
			// stays null) or the path does not exist on this machine.
			boolean serverWrite = true;
			if (path != null) {
				File p = new File(path);
				if (p.exists()) {
					serverWrite = false;
					RawImage orig = cimage.getRawImage();
					// The record is inserted with an empty raw image so no pixel data goes through
					// the insert call. The original is put back right after, because the
					// CDecodedImage written locally is built from cimage and needs the pixels.
					RawImage dummy = new RawImage(0, 0, 0, (short[][]) null, null);
					cimage.setRawImage(dummy);
					//insert the image record with empty pixel data, the pixels are written locally below
					savedImage = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
						m_ClientWorkstation.getDeviceID(), false, path);
					cimage.setRawImage(orig);
					//create cdecodedimage and export to local path
					String fileName = savedImage.getStringAttrib(1);
					// A blank file name stops before the local write, but by then the record has
					// already been inserted.
					if (fileName == null || fileName.trim().length() < 1) {
						throw new Exception("Could Not Get FileName Attr From Server");
					}
					CDecodedImage cdimage = new CDecodedImage(cimage);
					String clientAeTitle = "ROMEXIS";
					boolean sendAnnotations = false;
					boolean sendLUT = false;
					String[] forcedSOPClasses = null;
					String[] forcedModalities = null;
					System.out.println("Img3DModule:insertImage:writing image to local file:" + fileName);
					// The pixels go to the server-provided file name as a DICOM file, without
					// annotations or LUT.
					DcmImage.saveImage(clientAeTitle, cpatient, 
						cdimage, false, true, null, fileName, null, 
						sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities);
				}
			}
			if (serverWrite) {
				savedImage = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
					m_ClientWorkstation.getDeviceID(), false);
			}
		} else { //not imageType CT
			savedImage = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
				m_ClientWorkstation.getDeviceID(), false);
		}
		return savedImage;
	}

	/** duplicate code to import to multiframe dicom images */
	private void onImportDicomImageMF() {
		// Import needs services that allow it and a voxel view that is not busy.
		if (m_ImagingServices == null || !m_ImagingServices.authorizedForImport()) {
			return;
		} else if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog
				(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		boolean isDicom = true;
		boolean multiSelectionEnabled = false;
		File[] files = chooseDicomFiles(false);
		if (files == null || files.length <= 0) {
			return;
		}
		// Only the first chosen file is imported.
		File file = files[0];

		// The current volume is dropped and collection requested so its memory can be freed before
		// the dialog decodes a new file.
		setCImage(null, false);
		System.runFinalization();
		System.gc();
		ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), 
			ResImg.L_IMPORT_DICOM,
			file, true,
			m_ImagingProxy, m_CPatient, m_CUser, m_ClientWorkstation.getDeviceID(),
			false, false,
			-1, null, -1.0, m_WorklistEntry);
		importDlg.setVisible(true);

		int returnValue = importDlg.getReturnValue();
		if (returnValue == JOptionPane.OK_OPTION) {
			CDecodedImage cdimage = importDlg.getImage();

			if (cdimage != null) {
				boolean addToList = true;
				CImage cimage = cdimage.getCImage();
				// Values from the file path are set only after the dialog has produced the image.
				DicomTools.setCImageValues(cimage, file.getAbsolutePath());
 
				setCImage(cimage, addToList);
			}

			//free cdicommImage resources
			importDlg.resetImage();

		}
	} //end of onImportDicomImageMF()


	/**
	 * Interface to read image data from database/server
   * @param info images as ImageIngo to be read
   * @return CImage containing the read CImage
	 */
	public CImage readImageDataForStitching(ImageInfo info) {
		return readImageFromDB(info, false);
	}

	/**
	 * Reads an image from server/database, imageinfo can be null
	 * and if not then read is done for that image otherwise
	 * the image selected in the image list is read
   * @param info images as ImageIngo to be read
   * @return CImage containing the read CImage
   * @param set if true sets the image to GUI
	 */
	public CImage readImageFromDB(ImageInfo info, boolean set) {
		//return an image if read, null if not
		CImage im = null;
		//no progress monitor? then create one
		if (m_ProgressMonitor == null) {
			// The monitor is created lazily. Zero delays make it pop up immediately, and progress
			// 1 shows it is running.
			m_ProgressMonitor =
				new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE,
				ResImg3D.MSG_IMAGE_PROGRESS_0,
				0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0); //popups immediately
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1); //shows the progress is functional
		}

		if (m_ImagingProxy != null && m_CTImages != null) {
			//component information of the active image

			int index = m_ComboImageList.getSelectedIndex();
			// With no info and no selection nothing is read and null is returned.
			if (index >= 0 || info != null) {
				// The combo index is used directly as the list index, so the combo entries must
				// stay in m_CTImages order. A given info overrides the selection.
				ImageInfo imageInfo = info != null ? info : m_CTImages.get(index);

				try {
					m_CurrentImage = (String) m_ComboImageList.getSelectedItem();

					// The first fetch is without pixels. It only serves to check the archive state
					// and the local file attribute before any heavy read.
					im = m_ImagingProxy.getCImage(imageInfo, false, false);
					if (im != null) {
						if (im.isArchived()) {
							m_CurrentImage = null;
							if (m_ProgressMonitor != null) {
								m_ProgressMonitor.close();
							}
							String strArchiveID = "unknown";
							ImageAttrib attId =
								im.getAttrib(131);
							if (attId != null) {
								strArchiveID = Integer.toString(attId.getIntValue());
							}
							int option =
								JOptionPane.showConfirmDialog(this,
									ResImg.L_IMAGE_ARHIVED_INTO
									+ " ID " + strArchiveID + ". "
									+ ResImg.L_RETRIEVE_IMAGE_QUERY,
									ResBase.L_LTA,
									JOptionPane.YES_NO_OPTION);
							if (option == JOptionPane.YES_OPTION) {
								// The flags are set before the thread starts. The thread clears
								// m_RetreavingImage on both success and failure.
								m_RetreavingImage = true;
								m_ReadingImage = false;
								final CImage cimage = im;
								//start retreave process in new thread
								Thread retrieveThread =
									new Thread("ImageRetrieveThread " +
									RxTimeTools.getDateTimeString()) {
									public void run() {
										try {
											CImage retrievedImage =
												retrieveImage(cimage);
											m_RetreavingImage = false;
											if (retrievedImage == null ||
												retrievedImage.isArchived()) {
												throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);
											}
											m_VolumePreview.setVolumeImagesToVolumesTab();
											onViewImage();
											m_CurrentImage = (String) m_ComboImageList.getSelectedItem();
										} catch (Exception e) {
											m_RetreavingImage = false;
											RxLogWriter.writeLogMsg("Img3DModule: retrieveThread: ", e);
											RxLogWriter.writeAllStackTraces();
											String msg = e.getMessage();
											JOptionPane.showMessageDialog(m_App.getMainFrame(), msg,
												ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);

											imageLoadFinished();
										} //catch
									} //run
								}; //thread
								retrieveThread.start();
								// Returns the still archived image at once. The retrieved image is
								// shown later by the thread through onViewImage.
								return im;
							} else { //option is not yes
								m_RetreavingImage = false;
								m_ReadingImage = false;
								m_ImageController.resetCursor();
								setCursor(DEFAULT_CURSOR);
								return im;
							}
						} else { //im is not archived
							// When attribute 1 names an existing file, the image is read from that
							// file instead of from the server.
							ImageAttrib ia = im.getAttrib(1);
							if (ia != null && ia.getStringValue() != null) {
								File pf = new File(ia.getStringValue());
								if (pf.exists()) {

									// Images other than type 5 that have a local file are handled
									// as ProFace surface scans.
									if (im.getImageType() != 5) {
										byte[] proFaceImage = null;
										try {
											proFaceImage = FileTools.readAsBytes(ia.getStringValue());
										} catch (Exception e) {
											e.printStackTrace();
										}
										im.setSurfaceScanImage(proFaceImage);
										boolean addToList = false;
										if (!m_SurfaceScanInitDone) {
											initSurfaceScanPanel(m_SurfaceScanIndex);
										}
										setCImage(im, false); //don't add
										enableImagingButtons(false);
										// ProFace buttons are enabled only once the surface scan
										// panel holds a scan.
										enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
										return im;
									} else {
										System.out.println("Img3DModule:readImageFromDB:reading local file:"
											+ ia.getStringValue());
										RawImage ri = null;
										ri = readDicomFile(pf);

										if (ri != null) {
											System.out.println("Img3DModule:readImageFromDB:frames in buffer:"
												+ ri.getData16().length + ":framel:"
												+ ri.getData16()[0].length + ":header frames:" + ri.getNumFrames()
												+ ":header framel:"
												+ ri.getWidth() * ri.getHeight()
												);
											m_ProgressMonitor.setProgress(90);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
											im.setRawImage(ri);
											if (set) {
												boolean addToList = false;
												setCImage(im, false);
												enableImagingButtons(im != null);
											}
											m_ProgressMonitor.close();
											return im;
										} //ri found
										else {
											// An unreadable local DICOM file falls through to the
											// server read below.
											m_CurrentImage = null;
										}
									} //ct-image
								} //file exists
							} //file name attribute found
						}
					} else {
						System.out.println("Img3DModule:readImageFromDB:no cimages");
					}
					//now the image is not read from a local file but it is
					//to be read from the server

					//start a thread to update progressmonitor according to imageprogress
					//the thread ends when the server progress reaches 60 or an unknown value
					Thread progressthread =
						new Thread("ImageProgressUpdaterThread "
						+ RxTimeTools.getDateTimeString()) {
						public void run() {
							while (true) {
								if (m_ProgressMonitor != null) {
									int server_progress = -1;
									try {
										server_progress =
											m_ImagingProxy.getCImageProgress(imageInfo.getImageID());
									} catch (RemoteException e) {
									} catch (Exception e) {
									}
									switch (server_progress) {
										case 0:
											m_ProgressMonitor.setProgress(5);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
											break;
										case 10: {
											m_ProgressMonitor.setProgress(10);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
										}
										break;
										case 20: {
											m_ProgressMonitor.setProgress(15);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
										}
										break;
										case 30: {
											m_ProgressMonitor.setProgress(40);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
										}
										break;
										case 40: {
											m_ProgressMonitor.setProgress(50);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
										}
										break;
										case 50: {
											m_ProgressMonitor.setProgress(60);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
										}
										break;
										case 60: { //at 60 the progress is set to 70 and the thread ends
											m_ProgressMonitor.setProgress(70);
											m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
										}
										return;
										default: {
										}
										return;
									} //switch
								}
								try {
									sleep(100);
								} catch (InterruptedException e) {
								}
							} //while
						} //run
					}; //thread

					progressthread.start();

					boolean getPixels = true;
					boolean getThumbnail = false;
					// The second fetch includes pixels and blocks until done. The monitor then
					// jumps to 95.
					im = m_ImagingProxy.getCImage(imageInfo, true, false);
					if (m_ProgressMonitor != null) {
						m_ProgressMonitor.setProgress(95);
						m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
					}
					if (set) {
						boolean addToList = false;
						setCImage(im, false);
						enableImagingButtons(im != null);
					}
				} catch (Throwable e) {
					System.out.println("Img3DModule:readImageFromDB:" + e);
					StackTraceElement ste[] = e.getStackTrace();
					for (StackTraceElement ste1 : ste) {
						System.out.println(ste1);
					}
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e,
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					m_CurrentImage = null;
				}
			} //index
		} //m_ImagingProxy null || m_CTImages null
		// The monitor is closed on every path that reaches here. It is created again on the next
		// read.
		if (m_ProgressMonitor != null) {
			m_ProgressMonitor.close();
		}
		return im;
	} //end of readImageFromDB()

	
} //end of class Img3DModule
