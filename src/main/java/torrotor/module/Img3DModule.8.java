package torrotor.module;
import java.awt.Component;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import ralradex.types.CLocalSettings;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices {

	/** Reference to the standard local settings. */
	public CLocalSettings m_CLocalSettings;

	/** The imaging proxy to access the image. */
	public IImagingProxy m_ImagingProxy;

	/**
	 * Created on first multi-volume capture. Newest entries come first.
	 */
	public LinkedList<ImageInfo> m_CTImages;

	protected boolean m_VerticalStitchingMode = false;

	protected CWorklistEntry m_WorklistEntry;
	private IImagingServices m_ImagingServices;
	/** Reference to the voxel cube UI component. */
	public VoxelCubeUI m_VoxelCubeUI;

	/** The image controller. */
	public ImageController m_ImageController;

	/** The voxel cube. */
	public VoxelCube m_VoxelCube;
	
	/** The tabbed pane. */
	protected JTabbedPane m_TabbedPane;

	/** Connection to the reconstruction PC. */
	private NorreVia m_NORREVIA;

	/** Reference to the currently selected patient. */
	public CPatient m_CPatient;

	/** Reference to the current user. */
	protected CUser m_CUser;

	protected JPanel m_ToolBarPanel;
	/** reference to the RxApplication. */
	public IRxApplication m_App;
	/** The selected client workstation. */
	public Device m_ClientWorkstation;

	/**
	 * Replaced on every ROI request. The worker thread closes it when it finishes.
	 */
	public ProgressMonitor m_ProgressMonitor;

	private VolumePreview m_VolumePreview;

	protected boolean m_SurfaceScanEnabled = true;
	
	public void partialReconstruction() {
		if (m_VoxelCube.getCImage() == null) {
			JOptionPane.showMessageDialog(this, 
					"Open the source volume for the ROI reconstruction first\nand then navigate to the desired location on screen.",
					"No Source Volume Open", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Volumes that already have attribute 610 set to 1 are refused. The new volume produced
		// below gets this value.
		int roi = m_VoxelCube.getCImage().getIntAttrib(610);
		if (roi == 1) {
			JOptionPane.showMessageDialog(this, 
					"Please open the original volume to do another ROI reconstruction.",
					"ROI Reconstruction not possible from ROI Volumes", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// A stitched volume is looked up by attribute 611; other volumes use parameter 605.
		String stitchedID = m_VoxelCube.getCImage().getStringAttrib(611);
		String datasetID = stitchedID == null ? m_VoxelCube.getCImage().getStringParam(605) : stitchedID; 
		System.out.println("Img3DModule:partialReconstruction:datasetID:" + datasetID + ":stitchedID:" + stitchedID);
		if (datasetID == null) {
			JOptionPane.showMessageDialog(this, 
					"ROI Reconstruction can only be performed for volumes captured on this workstation.",
					"No Source DataSet ID", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean cuon = m_VoxelCube.getCImage().getDoubleParam(619) > 0.0d;
		// The shared API object is created lazily. Whichever of this method or onCaptureCBCT runs
		// first decides which constructor builds it.
		if (m_NORREVIA == null) {
			m_NORREVIA = new NorreVia(null, 
					CLocalSettings.getStringVal(1), 
					CLocalSettings.getIntVal(1));
		}
		int []detailedResults = new int[10];
		if (!m_NORREVIA.fastPartialHighResPossible(datasetID, detailedResults)) {
			JOptionPane.showMessageDialog(this, 
					"ROI Reconstruction is not available for this Imaging Program.",
					"Non Supported Imaging Program", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		Thread partial = new Thread(new Runnable() {

			@Override
			public void run() {
				ImageInfo ii = m_VoxelCube.getCImage().getImageInfo();
				int sourceimageid = ii.getImageID();
				boolean fullskull = false;
				
				CImage cImage = m_VoxelCube.getCImage();
				NorreVia dapi = m_NORREVIA;
				
				if ((int)cImage.getDoubleParam(1000) == 211) {
					fullskull = true;
				}
				
				LinkedList<ImageAttrib> ia = m_VoxelCube.getCImage().cloneAttributes();
				LinkedList<ImageParam> ip = m_VoxelCube.getCImage().getImageParams();
				int origVoxelSize = ii.getPixelSize();
				// The ROI is requested at half the source voxel size, for example 200 becomes 100.
				int newVoxelSize = origVoxelSize / 2;
				int cx = m_VoxelCube.getSizeX();
				int cy = m_VoxelCube.getSizeY();
				int cz = m_VoxelCube.getSizeZ();
				int prestitchedframes = 0;
				int prestitchedwidth = 0;
				int prestitchedheight = 0;
				try {
					// The first image in the preview table with this ID, or with the same dataset
					// ID, supplies the pre-stitch sizes. If none matches or the lookup throws,
					// they stay 0 and no stitch correction is applied.
					int stitchedID = m_VoxelCube.getCImage().getIntAttrib(611);
					System.out.println("stitchedID:" + stitchedID);
					if (stitchedID > 0) {
						for (CImage ci : m_VolumePreview.m_VolumeTableModel.m_CImages) {
							System.out.println("ci:" + ci.getImageID());
							if (ci.getImageID() == stitchedID) {
								prestitchedframes = ci.getIntAttrib(142);
								prestitchedwidth = ci.getIntAttrib(140);
								prestitchedheight = ci.getIntAttrib(141);
								System.out.println("prestitchedframes:found1:" + prestitchedframes);
								break;
							}
							else if (datasetID.equals(ci.getStringParam(605))) {
								prestitchedframes = ci.getIntAttrib(142);
								prestitchedwidth = ci.getIntAttrib(140);
								prestitchedheight = ci.getIntAttrib(141);
								System.out.println("prestitchedframes:found2:" + prestitchedframes);
								break;
							}						
						}
					}
				}
				catch (Exception exx) {
					exx.printStackTrace(System.out);
				}
				Vec3 v = m_VoxelCubeUI.getOrientation().getCenter();
				int slicex = m_VoxelCubeUI.getController().getSliceController().getSlice(CubeOrientation.DIR_X);
				int slicey = m_VoxelCubeUI.getController().getSliceController().getSlice(CubeOrientation.DIR_Y);
				int slicez = m_VoxelCubeUI.getController().getSliceController().getSlice(CubeOrientation.DIR_Z);
				// Turns the view centre plus the current slice index into a position measured from
				// the cube origin. With v.x = 200, cx = 400 and slicex = 250, posx = 50.
				int posx = (int)v.x - cx / 2 + slicex;
				int posy = (int)v.y - cy / 2 + slicey;
				int posz = (int)v.z - cz / 2 + slicez;
				System.out.println("Img3DModule:partialReconstruction:cube center:x:" + v.x + ":y:" + v.y + ":z:" + v.z);
				System.out.println("Img3DModule:partialReconstruction:slices:x:" + slicex + ":y:" + slicey + ":z:" + slicez);
				System.out.println("Img3DModule:partialReconstruction:pos:x:" + posx + ":y:" + posy + ":z:" + posz);

				// When the frame, height or width attributes are set, the cube is larger than the
				// stored volume, so half the difference is removed. With cz = 400 and oframes =
				// 360, posz drops by 20.
				int oframes = (int)m_VoxelCube.getCImage().getIntAttrib(142);
				if (oframes > 0) {
					posz -= (cz - oframes) / 2;
				}
				int oheight = (int)m_VoxelCube.getCImage().getIntAttrib(141);
				if (oheight > 0) {
					posy -= (cy - oheight) / 2;
				}
				int owidth = (int)m_VoxelCube.getCImage().getIntAttrib(140);
				if (owidth > 0) {
					posx -= (cx - owidth) / 2;
				}
				System.out.println("Img3DModule:partialReconstruction:pos:x:" + posx + ":y:" + posy + ":z:" + posz +
						":oframes:" + oframes + ":oheight:" + oheight + ":owidth:" + owidth);
				// For a stitched volume, the part beyond the pre-stitch size is also removed, so
				// the request refers to the dataset that was reconstructed.
				if (prestitchedframes > 0) {
					posz -= oframes - prestitchedframes;
				}
				if (prestitchedwidth > 0) {
					posx -= owidth - prestitchedwidth;
				}
				if (prestitchedheight > 0) {
					posy -= oheight - prestitchedheight;
				}
				System.out.println("Img3DModule:partialReconstruction:pos:x:" + posx + ":y:" + posy + ":z:" + posz +
						":psframes:" + prestitchedframes + ":psheight:" + prestitchedheight + ":pswidth:" + prestitchedwidth);												

				// The ROI spans half the cube on each axis, starting a quarter cube before pos and
				// clamped so it stays inside. With cx = 400, posx = 50 gives nx = -50, clamped to
				// 0, range 0-200; posx = 390 gives nx = 290, clamped to 200, range 200-400.
				int nx = posx - cx / 4;
				if (nx < 0) {
					nx = 0;
				}
				if (nx > cx - cx / 2) {
					nx = cx - cx / 2;
				}
				int ny = posy - cy / 4;
				if (ny < 0) {
					ny = 0;
				}
				if (ny > cy - cy / 2) {
					ny = cy - cy / 2;
				}
				int nz = posz - cz / 4;
				if (nz < 0) {
					nz = 0;
				}
				if (nz >= cz - cz / 2) {
					nz = cz - cz / 2;
				}
				setCImage(null, false);
				m_TabbedPane.setSelectedIndex(0);
				m_App.selectModule(Img3DModule.this, false);
				System.out.println("Img3DModule:partialReconstruction:x:" + nx + "-" + (nx + cx / 2) + ":y:" + ny + "-" + (ny + cy / 2) +
						":z:" + nz + "-" + (nz + cz / 2) + ":vso:" + origVoxelSize + ":vsn:" + newVoxelSize + ":ID:" + datasetID);
				// retVal[0] carries the error code, and retVal[1] to retVal[3] carry the x, y and
				// z sizes of the returned data.
				int []retVal = new int[5];
				short[][] data = m_NORREVIA.getPartOfAnOldReconstruction(retVal, nx, nx + cx / 2, ny, ny + cy / 2, nz, nz + cz / 2, origVoxelSize, 
						newVoxelSize, datasetID);
				if (data != null) {
					System.out.println("Img3DModule:partialReconstruction:got data dimensions:x:" + retVal[1] + ":y:" + retVal[2] + ":z:" + retVal[3]);
					m_ProgressMonitor.setProgress(50);
					m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					RawImage ri = new RawImage(retVal[1], retVal[2], retVal[3], data, null);
					// Works on a copy with image ID 0 and the halved voxel size, so the source
					// ImageInfo is left unchanged.
					ii = new ImageInfo(ii); 
					ii.setPixelSize(newVoxelSize);
					ii.setImageID(0);
					if (m_CUser != null) {
						ii.setUpdatedBy(m_CUser.getPersonID());
						ii.setOperatorID(m_CUser.getPersonID());
					}
					// A new list is built so that dropping parameter 107 leaves ip itself
					// untouched.
					LinkedList<ImageParam> newpars = new LinkedList<ImageParam>();
					for (ImageParam par : ip) {
						if (par.getParamNumber() != 107) {
							newpars.add(par);
						}
					}
					CImage cimage = new CImage(ii, newpars, ia, 
							null, null, null, null, null);
					cimage.setRawImage(ri);
					// link the ROI volume to its source image
					cimage.replaceAttribute(8, sourceimageid);
					cimage.replaceAttribute(610, 1);
					try {
						if (m_CUser != null) {
							cimage.replaceAttribute(23, m_CUser.getPersonID());
						}
						if (m_WorklistEntry != null) {
							cimage.replaceAttribute(4, m_WorklistEntry.getStudyInstanceUID());
							cimage.replaceAttribute(5, m_WorklistEntry.getAccessionNumber());
							cimage.replaceAttribute(182,m_WorklistEntry.getReferringPhysiciansName());
							cimage.replaceAttribute(183,m_WorklistEntry.getPerformingPhysiciansName());
							cimage.replaceAttribute(184,m_WorklistEntry.getRequestingPhysiciansName());
							if (m_WorklistEntry.getProviderID() != null) {
								cimage.replaceAttribute(150, m_WorklistEntry.getProviderID());
							}
							if (m_WorklistEntry.getScannerID() != null) {
								cimage.replaceAttribute(151, m_WorklistEntry.getScannerID());
							}
							if (m_WorklistEntry.getClinicID() != null) {
								cimage.replaceAttribute(152, m_WorklistEntry.getClinicID());
							}
						}
						// The raw data is set again after merging the saved copy, so cimage holds
						// ri whatever updateContents did. If saving throws, the trace is printed
						// and the unsaved volume is still opened.
						CImage savedImage = Img3DModule.this.insertImage(cimage);
						cimage.updateContents(savedImage);
						cimage.setRawImage(ri);
					}
					catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
					setCImage(cimage, true);
				}
				else {
					System.out.println("Img3DModule:partialReconstruction:no data from recopc:" + retVal[0]);
					String errmsg1 = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String errmsg2 = "Code:" + retVal[0];
					// Codes -1 to -6 get a readable text. Any other code is shown as "Code:"
					// followed by its value.
					switch (retVal[0]) {
					case -1:
						errmsg2 = "Data no longer exists on the Reconstruction PC";
						break;
					case -2:
						errmsg2 = "Failed to open Metadata file";
						break;
					case -3:
						errmsg2 = "Requested voxel size too small";
						break;
					case -4:
						errmsg2 = "Voxel size not yet implemented";
						break;
					case -5:
						errmsg2 = "Invalid requested coordinates";
						break;
					case -6:
						errmsg2 = "Error reading reconstruction data";
						break;
					}
					JOptionPane.showMessageDialog(Img3DModule.this, errmsg2, errmsg1, JOptionPane.WARNING_MESSAGE);
				}
				m_ProgressMonitor.setProgress(100); // we're done
				m_ProgressMonitor.close();
			}
		});
		// The monitor must be assigned before partial.start(), because the worker thread reads
		// m_ProgressMonitor and would otherwise act on a previous monitor or on null. Zero popup
		// delays make it show at once.
		m_ProgressMonitor = new ProgressMonitor(
				this, "ROI Reconstruction", "Fetching New ROI Reconstruction", 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		partial.start();
	}
	
	public void reconstructVolume() {
		String datasetID = null;
		if (m_VoxelCube.getCImage() != null) {
			// The dataset ID is read before setCImage clears the current volume.
			datasetID = m_VoxelCube.getCImage().getStringParam(605);
		}
		setCImage(null, false);
		m_TabbedPane.setSelectedIndex(0);
		m_App.selectModule(this, false);
		onCaptureCBCT(false, true, datasetID);
		
	}
	
	public void reReconstructVolume() {
		String datasetID = null;
		if (m_VoxelCube.getCImage() != null) {
			datasetID = m_VoxelCube.getCImage().getStringParam(605);
		}
		setCImage(null, false);
		m_TabbedPane.setSelectedIndex(0);
		m_App.selectModule(this, false);
		onCaptureCBCT(true, true, datasetID);
	}
	
	/**
	 * on capture CBCT.
	 */
	public void onCaptureCBCT(boolean reReconstruct, boolean artefactElim, String datasetID) {
		String host = CLocalSettings.getStringVal(1);
		int port = CLocalSettings.getIntVal(1);
		// An empty host or a negative port stops the capture before any dialog or connection is
		// made.
		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		boolean multicapture = false;
		m_VerticalStitchingMode = false;
		LinkedList<Integer> imagesToOpen = new LinkedList<Integer> ();
		try {
			IArtefactCtrl artefactCtrl = null;
			Component parent = null;
			if (m_NORREVIA == null) {
				m_NORREVIA = new NorreVia(null);
			}
			// A fresh capture hides the tabs and toolbar while the dialog is open. They are shown
			// again once it returns.
			if (!artefactElim) {
				m_ImageController.clearImage();
				m_TabbedPane.setVisible(false);
				m_ToolBarPanel.setVisible(false);
			}
			else {
				CImage cimage = m_VoxelCube.getCImage();
				if (cimage != null) {
					m_VoxelCubeUI.m_ReReconstruct = false;
					// A volume with a positive attribute 8, the link to a source image, is refused
					// for artefact removal.
					int oldimageID = cimage.getIntAttrib(8);
					if (oldimageID > 0) {
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL,
								ResImg3D.L_ELIMINATE_ARTIFACTS,	JOptionPane.ERROR_MESSAGE);
						return;
					}
					datasetID = cimage.getStringParam(605);
					// A blank parameter 605 is treated like a missing one, and the ID is queried
					// instead.
					if (datasetID == null || datasetID.trim().length() < 1) {
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false,false);
					}
					if (datasetID == null) {
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID,
								ResImg3D.L_ELIMINATE_ARTIFACTS,	JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				else {
					m_VoxelCubeUI.m_ReReconstruct = true;				
					if (reReconstruct) {
						String [] opts = { "With HU Correction", "Without HU Correction" };
						Object o = JOptionPane.showInputDialog(
								m_VoxelCubeUI, 
								"Choose Reconstruction Options",
								"Redo Reconstruction",
								JOptionPane.QUESTION_MESSAGE,
								null, 
								opts,
								opts[0]);
						// Cancelling the option dialog aborts without any capture.
						if (o == null) {
							m_TabbedPane.setVisible(true);
							m_ToolBarPanel.setVisible(true);
							return;
						}
						if (o == opts[0]) {
							m_VoxelCubeUI.m_HUCorrection = true;
						}
						else {
							m_VoxelCubeUI.m_HUCorrection = false;
						}
						if (datasetID == null) {
							datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false,false);
						}
					}
					else {
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false,false);
					}
					if (datasetID == null) {
						return;
					}
				}
				artefactCtrl = m_VoxelCubeUI;
				parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z);
			}
			
			boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
			CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(
					m_App.getMainFrame(),
					parent,
					this, m_NORREVIA, m_ImagingProxy,
					host, port,
					m_CPatient, m_CUser, m_WorklistEntry, 
					m_ClientWorkstation.getDeviceID(), artefactElim, artefactCtrl, datasetID, dicomfullEnabled);
			captureDlg.setVisible(true);
			if (!artefactElim) {
				m_TabbedPane.setVisible(true);
				m_ToolBarPanel.setVisible(true);
			}
			// For a 2D result, the selection is cleared and nothing is opened. The finally block
			// still runs.
			if (m_NORREVIA.wasIt2DImage()) {
				m_VoxelCubeUI.setVisible(true);

				m_ImagingServices.setSelectedWithCDImages(null);
				return;
			}
			// Results are read only after setVisible returns. Any answer other than OK leaves the
			// module without an image.
			if (captureDlg.getReturnValue() != JOptionPane.OK_OPTION) {
				return;
			}

			if (captureDlg.getSavedImages().size() >= 1) {
				boolean multiload = false;
				setCImage(null, false);
				System.gc();
				multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);
				if (multicapture == false) { 
					System.out.println("Img3DModule:onCaptureCBCT:only one volume:calling setCImage");
					// Image type 8 is skipped while m_SurfaceScanEnabled is false. When it comes
					// first and more images exist, the second one is opened instead.
					if (captureDlg.getSavedImages().getFirst() != null && 
							captureDlg.getSavedImages().getFirst().getImageType() == 8 && !m_SurfaceScanEnabled) {
						// surface scans are not opened while they are disabled
					}
					else if (captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1) {
						setCImage(captureDlg.getSavedImages().get(1), true);						
					}
					else {
						setCImage(captureDlg.getSavedImages().getFirst(), true);
					}
				}
				else {
					System.out.println("Img3DModule:onCaptureCBCT:multiple volumes:adding to list:" + captureDlg.getSavedImages().size());					
					ImageInfo imageInfo; 
					for (CImage cVal : captureDlg.getSavedImages()) {
						imageInfo = new ImageInfo(cVal.getImageInfo());
						if (m_CTImages == null) {
							m_CTImages = new LinkedList<ImageInfo> ();
						}
						if (imageInfo.getImageType() == 8 && !m_SurfaceScanEnabled) {
							continue;
						}
						// addFirst puts the newest capture first and reverses the dialog order.
						// Entries accumulate across captures because the list is never cleared
						// here.
						m_CTImages.addFirst(imageInfo);
					}
					boolean resetCurrentImage = false;
					setImageList(m_CTImages, multiload, resetCurrentImage);
				}
				captureDlg.resetSavedImage();				
				captureDlg = null;
			}
			else {
				System.out.println("SAVED:" + captureDlg.getSavedImage());
				JOptionPane.showMessageDialog(this, 
						ResImg3D.MSG_CAPTURE_FAILED + "\n" + ResImg3D.MSG_NO_IMAGE_RECEIVED, 
						ResImg3D.L_CAPTURE_CBCT, 	JOptionPane.ERROR_MESSAGE);
				captureDlg.resetSavedImage();				
				captureDlg = null;
			}
		}
		catch (Throwable e) {
			e.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, 
					ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, 
					ResImg3D.L_CAPTURE_CBCT, 	JOptionPane.ERROR_MESSAGE);
		}
		finally {
			m_VoxelCubeUI.setVisible(true);
			if (multicapture) {
				// onStitch is deferred until this method has returned. m_VerticalStitchingMode is
				// read when the task runs, not when it is scheduled.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {				
						onStitch(imagesToOpen, m_VerticalStitchingMode);				
					}
				});				
			}
			m_VoxelCubeUI.lookupTableChanged();
		}
	}
}
