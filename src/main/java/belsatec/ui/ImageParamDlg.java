/*
 * The constructor decodes the file with decode(), fills the image's ImageInfo from the arguments
 * (source, type, pixel size from resolution), then builds type radio buttons and a pixel size
 * field. onOK copies those inputs back into the ImageInfo, adds patient, user and date, and
 * inserts the image through the imaging proxy, recording the outcome for getSaveStatus. When
 * decoding fails the image stays null and OK stays disabled; getImage lets the caller take the
 * decoded image afterwards.
 */
package belsatec.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_dicom.service.DcmImage;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Imports an image file (DICOM or a raster format) for the patient: the file is decoded when the
 * dialog is made, the user sets its type and pixel size, and OK saves it to the server.
 */
public class ImageParamDlg extends RxDialog {
	/**
	 * Types offered for a flat image; createUI indexes its labels by type - 1, so these pick the
	 * first four labels and type 5 the last.
	 */
	private static final int[] TYPES = { 1, 2, 3, 4 };

	private final IImagingProxy m_ImagingProxy;
	private final CPatient m_CPatient;
	private final CUser m_CUser;
	private final int m_ClientWsID;
	private final LinkedList<ImageParam> m_ImageParams;
	private CDecodedImage m_CDImage;
	private boolean m_SaveStatus = false;
	private int m_ImageType;
	private RxTextField m_PixelSizeField;

	public ImageParamDlg(Frame owner, String title, File file, boolean isDicom, IImagingProxy imagingProxy,
			CPatient cpatient, CUser cuser, int clientWsID, boolean auto, boolean readOnly, int defType,
			String scannerID, double resolution, CWorklistEntry worklistEntry) {
		this(owner, title, file, isDicom, imagingProxy, cpatient, cuser, clientWsID, auto, readOnly, defType,
				scannerID, resolution, worklistEntry, false, null);
	}

	/**
	 * defType, when not -1, preselects the image type; resolution (dpi), when positive, gives the
	 * pixel size. twain marks the image as scanned through TWAIN.
	 */
	public ImageParamDlg(Frame owner, String title, File file, boolean isDicom, IImagingProxy imagingProxy,
			CPatient cpatient, CUser cuser, int clientWsID, boolean auto, boolean readOnly, int defType,
			String scannerID, double resolution, CWorklistEntry worklistEntry, boolean twain,
			LinkedList<ImageParam> imageParams) {
		super(owner, title, true, true);
		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_ClientWsID = clientWsID;
		m_ImageParams = imageParams;
		// Decoding runs before the UI exists; a null result leaves m_ImageType and pixelSize at 0.
		m_CDImage = decode(file, isDicom);
		int pixelSize = 0;
		if (m_CDImage != null) {
			ImageInfo info = m_CDImage.getImageInfo();
			// The source value depends on how the file arrived: DICOM first, then TWAIN, else a
			// plain file.
			info.setImageSource(isDicom ? 6 : (twain ? 5 : 3));
			// This check comes first, so a volume overrides defType.
			if (m_CDImage.getCImage().getRawImage() != null) {
				// a multi-frame file decodes to a volume: a 3D image
				info.setImageType(5);
				info.setImageSubType(1);
			} else if (defType != -1) {
				info.setImageType(defType);
			}
			if (resolution > 0) {
				// An inch is 25400 micrometres, so 300 dpi gives 25400/300 = 84.67, rounded to 85;
				// with resolution 0 or below the decoded value stays.
				info.setPixelSize((int) Math.round(25400.0 / resolution));
			}
			// m_ImageType starts from the info so the matching radio button is preselected; a type
			// outside the offered list leaves no button selected.
			m_ImageType = info.getImageType();
			pixelSize = info.getPixelSize();
		}
		setHelpText(file.getName() + (scannerID != null ? " (" + scannerID + ")" : ""));
		createUI(pixelSize, readOnly);
		pack();
		setLocationRelativeTo(owner);
	}

	private CDecodedImage decode(File file, boolean isDicom) {
		try {
			if (isDicom) {
				DcmImage dcmImage = new DcmImage();
				dcmImage.loadFile(file);
				// Keeps the file's own bytes in the image next to the decoded DICOM data.
				dcmImage.getCDImage().getCImage().setImageArr(FileTools.readAsBytes(file));
				return dcmImage.getCDImage();
			}
			byte[] data = FileTools.readAsBytes(file);
			String name = file.getName();
			ImageInfo info = new ImageInfo();
			// The format is the lower-cased extension; a name without a dot gives the whole name,
			// because lastIndexOf returns -1.
			info.setImageFormat(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
			CDecodedImage cdimage = new CDecodedImage(info, data);
			// a new instance UID, as a DICOM file brings its own
			cdimage.getCImage().replaceAttribute(3, DicomTools.generateImageInstanceUID(cdimage.getCImage()));
			BufferedImage image = ImageTools.loadFromByteArr(data, info.getImageFormat());
			// An unreadable raster file reaches the catch below like any other failure.
			if (image == null)
				throw new IOException("not an image");
			cdimage.setImage(image, false);
			info.setBitDepth(ImageTools.getBitDepth(image));
			return cdimage;
		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("ImageParamDlg: could not decode " + file, e);
			JOptionPane.showMessageDialog(getOwner(), ResImg.E_DECODE_IMAGE + "\n" + file + "\n" + e,
					ResImg.L_IMPORT, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private void createUI(int pixelSize, boolean readOnly) {
		String[] labels = { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
		// a volume is offered as a volume only
		int[] types = m_CDImage != null && m_CDImage.getCImage().getRawImage() != null ? new int[] { 5 } : TYPES;
		JRadioButton[] buttons = new JRadioButton[types.length];
		ButtonGroup group = new ButtonGroup();
		for (int n = 0; n < types.length; n++) {
			final int type = types[n];
			// Indexed by type - 1: type 1 takes L_PANORAMIC and type 5 takes L_CBCT.
			Action action = new AbstractAction(labels[type - 1]) {
				public void actionPerformed(ActionEvent e) {
					m_ImageType = type;
				}
			};
			buttons[n] = new JRadioButton(action);
			buttons[n].setSelected(m_ImageType == type);
			buttons[n].setEnabled(!readOnly);
			group.add(buttons[n]);
		}
		getContentPane().add(PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, buttons));
		m_PixelSizeField = new RxTextField(6);
		// A pixel size of 0 leaves the field empty, and onOK turns an empty field back into 0.
		if (pixelSize > 0) {
			m_PixelSizeField.setText(Integer.toString(pixelSize));
		}
		m_PixelSizeField.setEditable(!readOnly);
		getContentPane().add(PanelFactory.createInputPanel(new String[] { ResImg.L_PIXEL_SIZE },
				new JComponent[] { m_PixelSizeField }, null));
		addOkCancelPanel();
		// Without a decoded image there is nothing to save.
		m_ButtonOK.setEnabled(m_CDImage != null);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Saves the image with the chosen type and pixel size for the patient. getSaveStatus tells
	 * whether that worked.
	 */
	@Override
	public void onOK() {
		// Reset first so the status always describes this call.
		m_SaveStatus = false;
		if (m_CDImage != null) {
			ImageInfo info = m_CDImage.getImageInfo();
			try {
				String pixelSize = m_PixelSizeField.getText().trim();
				info.setPixelSize(pixelSize.length() == 0 ? 0 : Integer.parseInt(pixelSize));
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, RxText.E_INVALID_INPUT + ": " + ResImg.L_PIXEL_SIZE, getTitle(),
						JOptionPane.ERROR_MESSAGE);
				// Returns before dispose, so the dialog stays open for the user to correct the
				// value.
				return;
			}
			info.setImageType(m_ImageType);
			info.setPatientID(m_CPatient.getPersonID());
			if (m_CUser != null) {
				info.setOperatorID(m_CUser.getPersonID());
				info.setUpdatedBy(m_CUser.getPersonID());
			}
			// A date already in the info is kept; only an image without one gets the current date
			// and time.
			if (info.getImageDate() == 0) {
				info.setImageDate(RxTimeTools.getDateInt());
				info.setImageTime(RxTimeTools.getTimeInt());
			}
			CImage cimage = m_CDImage.getCImage();
			if (m_ImageParams != null) {
				cimage.setImageParams(m_ImageParams);
			}
			try {
				CImage saved = m_ImagingProxy.insertImage(m_CPatient, null, cimage, cimage.getArrImage(),
						m_ClientWsID, false);
				// The ID the server assigned is copied back, so callers of getImage see the stored
				// image's ID.
				info.setImageID(saved.getImageID());
				m_SaveStatus = true;
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("ImageParamDlg: saving the image failed", e);
				JOptionPane.showMessageDialog(this, ResImg.E_UPDATE_IMAGE + "\n" + e, ResBase.L_IMAGE_PARAMETERS,
						JOptionPane.ERROR_MESSAGE);
			}
		}
		// Set even when saving failed, so callers must check getSaveStatus and not only the return
		// value.
		m_ReturnValue = JOptionPane.OK_OPTION;
		dispose();
	}

	public CDecodedImage getImage() {
		return m_CDImage;
	}

	public boolean getSaveStatus() {
		return m_SaveStatus;
	}

	/** Drops the decoded image, freeing its memory. */
	public void resetImage() {
		// After this, getImage returns null.
		m_CDImage = null;
	}
}
