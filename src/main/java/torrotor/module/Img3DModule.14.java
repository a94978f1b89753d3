package torrotor.module;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.PixelDataAttribute;
import com.pixelmed.dicom.TagFromName;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.event.EventListenerList;

import belsatec.archive.ArchiveRetriever;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Imaging module for 3D image visualization.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule,
		IImageLoadListener, I3DImagingServices {

	protected static final Cursor WAIT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	public IImagingProxy m_ImagingProxy;
	public IRxApplication m_App;

	/** - The Client workstation. */
	public Device m_ClientWorkstation;
	public ImageController m_ImageController;

	/** Current patient. */
	public CPatient m_CPatient;
	/** Current user. */
	protected CUser m_CUser;
	public ProgressMonitor m_ProgressMonitor;

	/**
	 * Retrieve 3D image from archive. The archive location information is
	 * contained in the image attributes of the input image passed in.
	 */
	private CImage retrieveImage(CImage inputImage) throws Exception {
		CImage outputImage = null;

		// Null input yields null. A missing archive id, or a cancelled folder choice, is reported
		// by throwing.
		if (inputImage == null)
			return null;

		ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);

		// archive device id
		ImageAttrib attID = inputImage.getAttrib(131);

		if (attID == null)
			throw new Exception(
					"Could not find Archive ID. Cannot retrieve image.");

		int archiveId = attID.getIntValue();
		// default archive folder
		ImageAttrib attDefPath = inputImage.getAttrib(132);
		// The current directory is the starting folder when the image has no default archive
		// folder attribute.
		String strDefPath = ".";
		if (attDefPath != null)
			strDefPath = attDefPath.getStringValue();

		File archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
		if (archiveDir == null)
			throw new Exception("Select folder to retrieve image.");

		boolean returnData = false;

		outputImage = retriever.retrieveImage(this.m_CPatient, inputImage,
				archiveDir, returnData);

		return outputImage;
	}

	/**
	 * Read 3D volume image from Dicom file.
	 */
	protected RawImage readDicomFile(File file) {
		// Read Dicom using Pixelmed Libraries into memory image
		CDecodedImage m_CDImage = null;
		DcmImage dimg = new DcmImage();
		RawImage rawImage = null;

		try {
			m_ProgressMonitor.setProgress(10);
			m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
			// The progress monitor is shared through a static field and is cleared only when
			// reading completes without throwing. m_ProgressMonitor must be set before this method
			// is called.
			DcmImage.m_ProgressMonitor = m_ProgressMonitor;
			FileInputStream fis = new FileInputStream(file);
			DicomInputStream dicomStream = new DicomInputStream(fis);

			AttributeList list = new AttributeList();
			list.read(dicomStream);
			dicomStream.close();

			m_ProgressMonitor.setProgress(90);

			int width = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.Columns, 0); // get image columns
			int height = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.Rows, 0); // get image rows
			int depth = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.BitsAllocated, 0);
			int numFrames = Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.NumberOfFrames, 1);

			// Only multi-frame files with 16 bits allocated produce a volume. Any other file
			// returns null without an error dialog. A missing BitsAllocated reads as 0, and a
			// missing NumberOfFrames reads as 1.
			if (numFrames > 1 && depth == 16) {
				Attribute px = list.get(TagFromName.PixelData);
				// A PixelDataAttribute gives one array per frame. Otherwise the pixel values come
				// back as one flat array.
				if (px instanceof PixelDataAttribute) {
					short[][] data = ((PixelDataAttribute) px)
							.getPixelValues();
					rawImage = new RawImage(width, height, numFrames, data,
							null);
					double rescale = Attribute
							.getSingleDoubleValueOrDefault(list,
									TagFromName.RescaleIntercept, -1.);
					// The shift runs only when the file states an intercept of exactly zero. The
					// default of -1 keeps files without the attribute unshifted.
					if (rescale == 0.) {
						System.out
								.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
						for (int ii = 0; ii < data.length; ++ii)
							for (int jj = 0; jj < data[ii].length; ++jj) {
								// Adds 1000 to every sample in place, so stored 0 becomes 1000 and
								// -1000 becomes 0. The cast back to short wraps any sum above
								// 32767 to a negative value.
								data[ii][jj] = (short) (1000 + (int) data[ii][jj]);
							}
					}
				} else {
					short[] data = px.getShortValues();

					rawImage = new RawImage(width, height, numFrames, data,
							null);
					double rescale = Attribute
							.getSingleDoubleValueOrDefault(list,
									TagFromName.RescaleIntercept, -1.);
					if (rescale == 0.) {
						System.out
								.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
						for (int ii = 0; ii < data.length; ++ii) {
							data[ii] = (short) (1000 + (int) data[ii]);
						}
					}
				}
				// The value range is fixed at 0 to 4095 and is not measured from the data.
				rawImage.setMinValue(0);
				rawImage.setMaxValue(4095);

			}

			DcmImage.m_ProgressMonitor = null;
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_READ_DICOM
					+ "\n" + t.getMessage(), "", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return rawImage;
	}

	/**
	 * importRawImage() logic to select file (rawImage) and call
	 * saveImageToDB(path) to save raw image in db
	 */
	public void importRawImage() {

		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("rec");
		filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
		JFrame parent = m_App.getMainFrame();

		// The chooser is shown in the system look and feel. The application look and feel is
		// restored only after the dialog closes.
		UITools.setSystemLookAndFeel();

		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(true);

		int returnVal = chooser.showOpenDialog(parent);

		UITools.setRomexisLookAndFeel();

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String path = f.getAbsolutePath();

			// The wait cursor is set before the blocking read and insert and reset afterwards on
			// both the success and failure paths.
			m_ImageController.resetCursor();
			this.setCursor(WAIT_CURSOR);
			CImage image = saveImageToDB(path);

			// AddImagesToModule
			boolean addToList = true;
			this.setCImage(image, addToList);
			this.setCursor(DEFAULT_CURSOR);

		}
	}

	private CImage saveImageToDB(String f) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
		if (m_CUser != null) {
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
		}
		// Same image type value that imagesLoaded queries with getImages.
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		imageInfo.setBitDepth(16);

		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(1);

		// Create list of image params
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		ImageParam param = new ImageParam();
		param.setParamNumber(106);
		param.setDoubleValue(100.0);
		imageParams.add(param);

		RawImage rawImage = null;
		try {
			// On a read failure the user sees a dialog and null is returned. importRawImage passes
			// that null on to setCImage.
			rawImage = RawImage.readRawImage(f, true);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " " + f + "\n" + t,
					"", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		imageInfo.setPixelSize(rawImage.getRawPixelSize());
		CImage image = new CImage(imageInfo, null);
		image.setRawImage(rawImage);
		image.setImageParams(imageParams);

		try {
			// TODO: - check do we need to transfer raw pixel data ?
			CStudy cstudy = null;
			// With returnData false, the proxy reply carries image metadata but no pixel data.
			boolean returnData = false;
			CImage imageNoData = m_ImagingProxy.insertImage(m_CPatient, cstudy,
					image, image.getArrImage(), m_ClientWorkstation
							.getDeviceID(), returnData);
			image.updateContents(imageNoData);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + t, "",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Re-attached after updateContents, so the returned image holds the raw data read from the
		// file.
		image.setRawImage(rawImage);
		return image;
	}

	/** IImageLoadListener */
	public void imagesLoaded(ImgContext imgContext) {

		ArrayList<CDecodedImage> ctimages = imgContext
				.getImages(5);

		if ((ctimages == null) || (ctimages.isEmpty())) {
			return;
		} else {
			RxDateTime dateTime = RxTimeTools.getRxDateTime();

			boolean newCT = false;
			Iterator<CDecodedImage> iterator = ctimages.iterator();
			while (iterator.hasNext()) {
				CDecodedImage cdimage = iterator.next();

				int date = cdimage.getImageInfo().getImageDate();
				// A batch counts as new only when at least one image is dated today. Only then is
				// the list refreshed, and the current image is kept.
				if (date == dateTime.m_Date) {
					newCT = true;
					break;
				}
			}

			if (newCT) {
				// Update image list and set images into tree
				boolean resetCurrentImage = false;

				this.updateImageList(resetCurrentImage);
			}
		}
	}

	/**
	 * Sort CT images by series ID and deletes them other than the series ID of
	 * the first image
	 */
	private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {

		// sort by series id
		boolean bSortAsc = false;
		// Descending order by series UID. Whatever lands first after sorting decides which series
		// is kept. getFirst throws on an empty list, so callers must pass at least one image.
		Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc));

		// get the ID series
		String seriesInstanceUID = cdimages.getFirst().getCImage()
				.getStringAttrib(16);

		// Seems like series uid is not present, get for second image
		if (seriesInstanceUID == null) {
			// This walk starts again from the first image and takes the first non-null series UID
			// it finds.
			Iterator<CDecodedImage> iterator = cdimages.iterator();
			while (iterator.hasNext()) {
				CDecodedImage cdimage = iterator.next();
				seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
				if (seriesInstanceUID != null) {
					break;
				}
			}
		}

		// go through the vector and remove all images other than the
		// series_id
		boolean done = false;
		// The scan restarts after each removal so the list is never changed while an iterator is
		// walking it. If no image has a series UID, every image is removed and null is returned.
		while (!done) {
			CDecodedImage cdimageToBeRemoved = null;

			Iterator<CDecodedImage> iterator = cdimages.iterator();
			while (iterator.hasNext()) {
				CDecodedImage cdimage = iterator.next();
				String suid = cdimage.getCImage().getStringAttrib(16);
				if (seriesInstanceUID == null
						|| !seriesInstanceUID.equals(suid)) {
					cdimageToBeRemoved = cdimage;
					break;
				}
			}
			if (cdimageToBeRemoved != null)
				cdimages.remove(cdimageToBeRemoved);
			else
				done = true;
		}

		return seriesInstanceUID;
	}

	/** Compare CDecodedImage by Z */
	protected class CDecodedImageZComparator implements Comparator {
		protected boolean m_bSortAsc;

		public CDecodedImageZComparator(boolean bSortAsc) {
			m_bSortAsc = bSortAsc;
		}

		/** Compare two objects. */
		public int compare(Object o1, Object o2) {
			if (o1 instanceof CDecodedImage && (o2 instanceof CDecodedImage)) {
				CDecodedImage cdimage1 = (CDecodedImage) o1;
				CDecodedImage cdimage2 = (CDecodedImage) o2;

				// Prints on every comparison, so sorting n slices writes roughly n log n lines.
				System.out.println("Z1 " + cdimage1.getZCoord() + " Z2 "
						+ cdimage2.getZCoord() + "  Thickness "
						+ cdimage1.getCImage().getDoubleAttrib(15));
				CImage cimage1 = cdimage1.getCImage();
				CImage cimage2 = cdimage2.getCImage();
				System.out.println("I1 "
						+ cimage1.getStringAttrib(16) + " "
						+ cimage1.getStringAttrib(17)
						+ "I2 "
						+ cimage2.getStringAttrib(16) + " "
						+ cimage2.getStringAttrib(17));
				double z1 = cdimage1.getZCoord();
				double z2 = cdimage2.getZCoord();
				int result = 0;
				if (z1 < z2)
					result = -1;
				else if (z1 > z2)
					result = 1;
				// With m_bSortAsc false the order is reversed, giving larger Z first. Objects that
				// are not CDecodedImage compare as equal.
				if (!m_bSortAsc)
					result = -result;

				return result;
			} else
				return 0;
		}
	}

	/** Compares CDecodedImages by series ID */
	protected class CDecodedImageSeriesComparator implements Comparator {
		protected boolean m_bSortAsc;

		public CDecodedImageSeriesComparator(boolean bSortAsc) {
			m_bSortAsc = bSortAsc;
		}

		/** Compare two objects. */
		public int compare(Object o1, Object o2) {
			if (o1 instanceof CDecodedImage && (o2 instanceof CDecodedImage)) {
				CDecodedImage cdimage1 = (CDecodedImage) o1;
				CDecodedImage cdimage2 = (CDecodedImage) o2;

				String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);
				String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);

				int result = 0;
				// A null UID on either side compares equal to anything, so such images stay
				// wherever the stable sort leaves them.
				if (seriesUID_1 != null && seriesUID_2 != null)
					result = seriesUID_1.compareTo(seriesUID_2);
				if (!m_bSortAsc)
					result = -result;
				return result;
			} else
				return 0;
		}
	}

	public JFrame getAppFrame() {
		return m_App.getMainFrame();
	}

	protected EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * A listener already present, by equals, is logged and not added twice. The scan also compares
	 * against the class entries in the list.
	 */
	public void addModuleChangeListener(ModuleChangeListener mcl) {
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object object : listeners) {
			if (object.equals(mcl)) {
				System.out
						.println("ActionController:addModeChangeListener:already a listener:"
								+ mcl.getClass().getName());
				return;
			}
		}

		m_EventListeners.add(ModuleChangeListener.class, mcl);
	}

	public void removeModuleChangeListener(ActionModeChangeListener mcl) {
		m_EventListeners.remove(ActionModeChangeListener.class, mcl);
	}

	protected void fireModuleChangeEvent(int id, boolean on) {

		// An exception from one listener stops delivery to the remaining listeners. It is printed
		// and not rethrown.
		try {
			ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, on);
			// The listener list contains two entries for each registered
			// listener, the listener class and the listener object.
			// We process the listener array in reverse order so that the most
			// recently registered listeners receive events first.
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ModuleChangeListener.class) {
					((ModuleChangeListener) listeners[i + 1])
							.moduleChangePerformed(changeEvent);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	protected void fireModuleChangeEvent(int id, String moduleKey) {

		// An exception from one listener stops delivery to the remaining listeners. It is printed
		// and not rethrown.
		try {
			ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id,
					moduleKey);
			// The listener list contains two entries for each registered
			// listener, the listener class and the listener object.
			// We process the listener array in reverse order so that the most
			// recently registered listeners receive events first.
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ModuleChangeListener.class) {
					((ModuleChangeListener) listeners[i + 1])
							.moduleChangePerformed(changeEvent);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	/**
	 * Moving, resizing adapter for lightweight components.
	 */
	protected class ModuleAdapter extends ComponentAdapter {

		public void componentResized(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}
	}

}
