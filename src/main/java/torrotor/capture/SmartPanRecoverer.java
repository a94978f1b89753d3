/*
 * Recovers a dataset's SmartPan layers in one background pass. It asks m_NorreVia for the
 * dataset's file list, downloads each file into a temp folder named after the id, and stores each
 * one through store as a patient image under one shared UID. The progress monitor is updated from
 * the worker thread. The final selection, stack view and result message run on the Swing thread
 * after the loop. A file that fails to fetch or store is logged and counted, and the remaining
 * files are still processed.
 */
package torrotor.capture;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;

import norrevia.NorreVia;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;

import torrotor.module.Img3DModule;

/**
 * Fetches the SMART pan images of a dataset from the reconstruction PC into a folder of the
 * temporary directory named after the dataset, on a thread of its own, stores them as the
 * patient's panoramic images (the layers of one SmartPan stack), shows them in the 2D module and
 * tells the user how many came.
 */
public class SmartPanRecoverer {

	private final NorreVia m_NorreVia;
	private final IImagingServices m_ImagingServices;
	private final IImagingProxy m_ImagingProxy;
	private final Img3DModule m_Module;
	private final String m_Host;
	private final int m_Port;
	private final int m_DeviceID;

	public SmartPanRecoverer(NorreVia norreVia, IImagingServices services, IImagingProxy proxy, Img3DModule module,
			String host, int port, int deviceID) {
		m_NorreVia = norreVia;
		m_ImagingServices = services;
		m_ImagingProxy = proxy;
		m_Module = module;
		m_Host = host;
		m_Port = port;
		m_DeviceID = deviceID;
	}

	/**
	 * Returns at once. All work happens on the new thread, and the Swing thread only handles the
	 * closing steps.
	 */
	public void startRecovery(final String id, final int personID, final CPatient cpatient, final boolean pregnant) {
		final ProgressMonitor pm = new ProgressMonitor(m_Module, ResImg.L_RETRIEVING_SMARTPAN_LAYERS, null, 0, 1);
		new Thread("SmartPanRecovery " + id) {
			public void run() {
				ArrayList<String> files = m_NorreVia.parseSmartPanImagesFromFileList(
						m_NorreVia.getFileListForFrameSet(m_Host, m_Port, id));
				// A null list becomes empty, so the run still ends with a "0/0" error message
				// instead of an exception.
				if (files == null)
					files = new ArrayList<String>();
				File dir = new File(FileTools.getTempDir(), id);
				dir.mkdirs();
				// One UID for the whole run. It goes to every stored layer and to addImageToView,
				// which ties the layers together.
				final String uid = DicomTools.generateUID(1);
				final LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
				// At least 1, so the monitor still has a valid range when the list is empty.
				pm.setMaximum(Math.max(1, files.size()));
				for (String f : files) {
					String path = new File(dir, f).getPath();
					try {
						// A fetch that returns false stores nothing and counts as a failed file.
						if (m_NorreVia.fetchSmartPanFile(m_Host, m_Port, f, id, path))
							cdimages.add(store(f, FileTools.readAsBytes(path), uid, personID, cpatient, pregnant));
					}
					catch (Throwable t) {
						// Throwable is caught per file, so one bad layer cannot stop the loop.
						RxLogWriter.writeLogMsg("SmartPanRecoverer: failed to store " + f, t);
					}
					pm.setNote(cdimages.size() + "/" + files.size() + " " + ResImg.L_SMARTPANS_CALCULATED);
					// Progress is the number stored so far, not the number tried.
					pm.setProgress(cdimages.size());
				}
				// Listed minus stored; for example, 10 listed and 8 stored gives 2 failed.
				final int failed = files.size() - cdimages.size();
				final String done = cdimages.size() + "/" + files.size() + " " + ResImg.L_SMARTPANS_CALCULATED;
				// Selection, view and dialogs run on the Swing thread once every file has been
				// tried.
				SwingUtilities.invokeLater(() -> {
					pm.close();
					if (!cdimages.isEmpty()) {
						m_ImagingServices.setSelectedWithCDImages(cdimages);
						// the layers as one stack, as the 2D module shows a SmartPan
						if (m_ImagingServices instanceof IImgOverviewListener)
							((IImgOverviewListener) m_ImagingServices).addImageToView(uid, true);
					}
					// An error is shown when any file failed and also when nothing came at all.
					if (failed > 0 || cdimages.isEmpty())
						JOptionPane.showMessageDialog(m_Module, done + "\n" + ResImg.L_ERROR_RETRIEVING + " " + failed + " "
								+ ResImg.L_SMARTPAN_LAYERS, null, JOptionPane.ERROR_MESSAGE);
					else
						JOptionPane.showMessageDialog(m_Module, done);
				});
			}
		}.start();
	}

	/**
	 * Stores a layer (its number and format from the file name, e.g. 2DPanImageIPlayer5.tif) as a
	 * panoramic image of the patient, as the capture dialog stores a SmartPan layer, and returns it decoded.
	 */
	private CDecodedImage store(String file, byte[] arrImage, String uid, int personID, CPatient cpatient,
			boolean pregnant) throws Exception {
		// The last dot separates the layer number from the format.
		int dot = file.lastIndexOf('.');
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(1);
		// For example, "tif" from a name ending in ".tif". Without a dot, dot is -1 and the whole
		// name becomes the format.
		imageInfo.setImageFormat(file.substring(dot + 1));
		imageInfo.setImageSize(arrImage.length);
		imageInfo.setPatientID(cpatient.getPersonID());
		imageInfo.setUpdatedBy(personID);
		imageInfo.setOperatorID(personID);
		CImage cimage = new CImage(imageInfo, arrImage);
		if (pregnant)
			cimage.replaceAttribute(50, 1);
		cimage.replaceAttribute(23, personID);
		cimage.replaceAttribute(174, 0);
		cimage.replaceAttribute(172, 0);
		cimage.replaceAttribute(171, uid);
		// The text between the prefix and the dot must parse as an int. A name without a dot or
		// with non-digits there throws, and the caller's catch logs that file and counts it as
		// failed.
		cimage.replaceAttribute(170, Integer.parseInt(file.substring(NorreVia.SMARTPAN_IMAGE_PREFIX.length(), dot)));
		// The image the proxy returns is wrapped, then decoded and regenerated, so the caller gets
		// it ready to show.
		CDecodedImage cdimage = new CDecodedImage(m_ImagingProxy.insertImage(cpatient, null, cimage, arrImage,
				m_DeviceID, true));
		cdimage.decode(true);
		cdimage.regenerateImage();
		return cdimage;
	}
}
