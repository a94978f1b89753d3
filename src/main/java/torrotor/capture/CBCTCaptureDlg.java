/*
 * Runs one CBCT capture or re-reconstruction as a modal dialog that registers itself with
 * m_NorreVia as the status receiver. onOK starts the job, and the PmCBCTStatus callbacks then post
 * status text, progress and preview images to the Swing thread. done fetches the volume, builds a
 * CImage with the device's parameters and dimensions, saves it through the module and closes the
 * dialog. error and onCancel end the run in other ways. m_ReturnValue stays CANCEL unless done
 * gets through the fetch and save.
 */
package torrotor.capture;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxDialog;

import norrevia.NorreVia;
import norrevia.P3DParam;
import norrevia.PmCBCTStatus;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.Overlay;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * Takes a CBCT volume from the reconstruction PC at host:port: a new exposure, or with
 * artefactElim a new reconstruction of dataset datasetID with artefact removal at the level the
 * slider sets. The volume that the device reports done is saved for the patient through the
 * module; getSavedImages gives the saved images.
 */
public class CBCTCaptureDlg extends RxDialog implements PmCBCTStatus {
	private final Img3DModule m_Module;
	private final NorreVia m_NorreVia;
	private final String m_Host;
	private final int m_Port;
	private final CPatient m_CPatient;
	private final CUser m_CUser;
	private final CWorklistEntry m_WorklistEntry;
	private final boolean m_ArtefactElim;
	private final String m_DatasetID;
	/**
	 * Filled only by done. Callers read it after the dialog closes.
	 */
	private final LinkedList<CImage> m_SavedImages = new LinkedList<CImage>();
	private final JLabel m_StatusLabel = new JLabel(" ");
	private final JProgressBar m_Progress = new JProgressBar(0, 100);
	/**
	 * Created only in artefact-removal mode, and only that branch of onOK reads it.
	 */
	private JSlider m_ArtefactLevel;
	/**
	 * The longer side of every preview is scaled to this many pixels.
	 */
	private static final int PREVIEW_SIZE = 160;
	/** The preview, scout, scan and camera images shown during the capture, by kind and number */
	private final JPanel m_PreviewPanel = new JPanel();
	/**
	 * One label per key ("pre"+number, "scan", "color"+number). A new image under a key replaces
	 * the old one in place.
	 */
	private final Map<String, JLabel> m_Previews = new HashMap<String, JLabel>();

	public CBCTCaptureDlg(Frame owner, Component parent, Img3DModule module, NorreVia norreVia,
			IImagingProxy imagingProxy, String host, int port, CPatient cpatient, CUser cuser,
			CWorklistEntry worklistEntry, int clientWsID, boolean artefactElim, IArtefactCtrl artefactCtrl,
			String datasetID, boolean dicomFullEnabled) {
		// The title and, further down, the OK text both follow the mode.
		super(owner, artefactElim ? ResImg3D.L_ELIMINATE_ARTIFACTS : ResImg3D.L_CBCT_CAPTURE, true, true);
		m_Module = module;
		m_NorreVia = norreVia;
		m_Host = host;
		m_Port = port;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_WorklistEntry = worklistEntry;
		m_ArtefactElim = artefactElim;
		m_DatasetID = datasetID;
		// Starting at cancel means closing by any other path reports a cancel.
		m_ReturnValue = JOptionPane.CANCEL_OPTION;

		getContentPane().add(m_StatusLabel);
		getContentPane().add(m_Progress);
		getContentPane().add(m_PreviewPanel);
		if (artefactElim) {
			// Range 0 to 100, starting at 50. onOK divides by 100, so the start level sent is 0.5.
			m_ArtefactLevel = new JSlider(0, 100, 50);
			getContentPane().add(m_ArtefactLevel);
		}
		addOkCancelPanel();
		m_ButtonOK.setText(artefactElim ? ResImg3D.L_ELIMINATE_ARTIFACTS : ResImg3D.L_CBCT_CAPTURE);
		pack();
		setLocationRelativeTo(parent != null ? parent : owner);
		// From here on, device callbacks reach this dialog. onCancel and a successful done detach
		// it with setUI(null).
		m_NorreVia.setUI(this);
	}

	/** The overlay that places a surface photo on a volume: its offset and rotation angles. */
	public static Overlay createDefaultProfaceOverlay(int cbctImageID, int pfImageID, int personID, Matrix4d offset,
			Vector3d eulerAngles) {
		Overlay overlay = new Overlay();
		overlay.setImageID(cbctImageID);
		overlay.setPfImageID(pfImageID);
		overlay.setType(1);
		overlay.setEnabled(1);
		overlay.setColor(0xFFFFFF);
		overlay.setGeometryPath("");
		overlay.setTexturePath("");
		// The translation is read from the matrix's last column (m03, m13, m23), so an offset with
		// m03 = 12 gives X = 12.
		overlay.setX(offset.m03);
		overlay.setY(offset.m13);
		overlay.setZ(offset.m23);
		overlay.setRotX(eulerAngles.x);
		overlay.setRotY(eulerAngles.y);
		overlay.setRotZ(eulerAngles.z);
		overlay.setUpdatedBy(personID);
		return overlay;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/** Starts the exposure or the reconstruction; the device then reports through PmCBCTStatus. */
	@Override
	protected void onOK() {
		// Turned off so the job cannot start twice. Only error turns it back on.
		m_ButtonOK.setEnabled(false);
		if (m_ArtefactElim) {
			// For example, a slider at 75 sends a level of 0.75.
			m_NorreVia.rereconstruction(m_Host, m_Port, true, m_ArtefactLevel.getValue() / 100.0, m_DatasetID);
		} else {
			m_NorreVia.captureNewImage("", m_Host, m_Port);
		}
	}

	@Override
	protected void onCancel() {
		// Cancels the device job first, then detaches the UI so no later callback reaches a
		// disposed dialog.
		m_NorreVia.cancel();
		m_NorreVia.setUI(null);
		dispose();
	}

	public LinkedList<CImage> getSavedImages() {
		return m_SavedImages;
	}

	/** The last saved image, or null. */
	public CImage getSavedImage() {
		return m_SavedImages.isEmpty() ? null : m_SavedImages.getLast();
	}

	public void resetSavedImage() {
		m_SavedImages.clear();
	}

	/**
	 * Posts to the Swing event thread, so any thread may call it. A negative progress changes only
	 * the text and leaves the bar as it was.
	 */
	private void showStatus(final String text, final int progress) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_StatusLabel.setText(text);
				if (progress >= 0) {
					m_Progress.setValue(progress);
				}
			}
		});
	}

	public void statusChanged(StatusType statusType, int value) {
		// A GeneralStatus value inside the enum's range shows as that constant's name. Any other
		// status shows as "type: value", and only RecProgress also moves the bar; for example,
		// RecProgress 40 shows "RecProgress: 40" and sets the bar to 40.
		GeneralStatusValue[] general = GeneralStatusValue.values();
		if (statusType == StatusType.GeneralStatus && value >= 0 && value < general.length) {
			showStatus(general[value].toString(), -1);
		} else {
			showStatus(statusType + ": " + value, statusType == StatusType.RecProgress ? value : -1);
		}
	}

	public void userActionNeededToProceed(int code, String optionalHelpString) {
		// Shows the help text when there is one, otherwise the bare code.
		showStatus(optionalHelpString != null ? optionalHelpString : String.valueOf(code), -1);
	}

	public void error(final int code, final String optionalString) {
		// Logged first, then shown on the Swing thread. OK is turned back on so the user can start
		// again without reopening the dialog.
		RxLogWriter.writeLogMsg("CBCTCaptureDlg: device error " + code + " " + optionalString);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(CBCTCaptureDlg.this, optionalString, getTitle(), JOptionPane.ERROR_MESSAGE);
				m_ButtonOK.setEnabled(true);
			}
		});
	}

	/** The volume is ready on the device: it is fetched and saved, then the dialog closes. */
	public void done() {
		try {
			// a new reconstruction stays on the device until it is downloaded
			short[][] data = m_ArtefactElim ? m_NorreVia.getolderReconstruction2D(m_Host, m_Port, m_DatasetID) : m_NorreVia.getDataArray2D();
			// A null array saves nothing, but the dialog still closes with OK, so callers should
			// check getSavedImage for null.
			if (data != null) {
				// the stored copy comes back without its voxels: the volume keeps them
				CImage volume = createVolume(data);
				volume.updateContents(m_Module.insertImage(volume));
				m_SavedImages.add(volume);
			}
			// Set only after the save went through, so a failed save leaves CANCEL.
			m_ReturnValue = JOptionPane.OK_OPTION;
		} catch (Exception e) {
			// On failure the error path shows the message and turns OK back on. The early return
			// skips setUI(null) and dispose, so the dialog stays open and registered for another
			// try.
			RxLogWriter.writeLogMsg("CBCTCaptureDlg: saving the volume failed", e);
			error(0, e.getMessage());
			return;
		}
		// Detached before closing so no later status reaches the disposed dialog.
		m_NorreVia.setUI(null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dispose();
			}
		});
	}

	private CImage createVolume(short[][] data) {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageSource(1);
		info.setImageFormat("dcm");
		info.setBitDepth(16);
		info.setPatientID(m_CPatient.getPersonID());
		// The voxel size times 1000, rounded; for example, 0.2 gives 200.
		info.setPixelSize((int) Math.round(m_NorreVia.getVoxelSize() * 1000));
		info.setImageDate(RxTimeTools.getDateInt());
		info.setImageTime(RxTimeTools.getTimeInt());
		// Without a user, operator and updater stay at their defaults.
		if (m_CUser != null) {
			info.setOperatorID(m_CUser.getPersonID());
			info.setUpdatedBy(m_CUser.getPersonID());
		}
		// the exposure's parameters, its data-set ID (605) among them, as the volume's
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		// Every parameter the device reports is copied as a number and as a string.
		for (P3DParam p : m_NorreVia.getP3DParams()) {
			ImageParam param = new ImageParam();
			param.setParamNumber(p.getID());
			param.setDoubleValue(p.getValue());
			param.setStringValue(p.getString());
			params.add(param);
		}
		CImage cimage = new CImage(info, params, null, null, null, null, null, null);
		// The voxel array goes in together with the X, Y and Z sizes that m_NorreVia reports.
		cimage.setRawImage(new RawImage(m_NorreVia.getX(), m_NorreVia.getY(), m_NorreVia.getZ(), data, null));
		// Without a worklist entry these two attributes are not set.
		if (m_WorklistEntry != null) {
			cimage.replaceAttribute(4, m_WorklistEntry.getStudyInstanceUID());
			cimage.replaceAttribute(5, m_WorklistEntry.getAccessionNumber());
		}
		return cimage;
	}

	/** A preview or scout image (a 2D image on the 3D sensor with type 1), windowed on its values. */
	public void setImage(int imageNumber, int width, int height, short[] data, int type) {
		// Starting min at the highest unsigned value and max at 0 lets the first sample set both.
		// With no data at all, max stays below min and every pixel comes out 0.
		int min = 0xffff, max = 0;
		for (short v : data) {
			// The mask reads each short as unsigned, 0 to 65535, so values above 32767 do not turn
			// negative.
			min = Math.min(min, v & 0xffff);
			max = Math.max(max, v & 0xffff);
		}
		int[] rgb = new int[width * height];
		// The loop stops at the shorter of the pixel count and the data, and any pixel left over
		// stays black.
		for (int i = 0; i < rgb.length && i < data.length; i++) {
			// A linear stretch of min..max to 0..255: with min 100 and max 1100, a value of 600
			// gives 500*255/1000 = 127. A flat image, where max equals min, comes out all 0.
			int g = max > min ? ((data[i] & 0xffff) - min) * 255 / (max - min) : 0;
			// The same grey goes into red, green and blue.
			rgb[i] = (g << 16) | (g << 8) | g;
		}
		showImage("pre" + imageNumber, width, height, rgb);
	}

	/** A frame of the scan as it is taken, shown in one place that each new frame replaces. */
	public void setScanImage(int imageNumber, int width, int height, byte[] data) {
		// Bytes are read unsigned and used as grey directly, with no windowing, unlike setImage.
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length && i < data.length; i++) {
			int g = data[i] & 0xff;
			rgb[i] = (g << 16) | (g << 8) | g;
		}
		// A fixed key, so each frame replaces the one before.
		showImage("scan", width, height, rgb);
	}

	/** A camera frame (0 left, 1 right) of the face photo. */
	public void setColorImage(int imageNumber, int width, int height, int[] data) {
		// The data is already packed RGB ints and is passed on unchanged.
		showImage("color" + imageNumber, width, height, data);
	}

	/** Shows the image in the preview row under its key, replacing the one shown there. */
	private void showImage(final String key, int width, int height, int[] rgb) {
		// The image is built on the calling thread, and only the label work is posted to the Swing
		// thread.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, rgb, 0, width);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JLabel label = m_Previews.get(key);
				// The first image under a key creates its label and appends it to the panel.
				if (label == null) {
					label = new JLabel();
					m_Previews.put(key, label);
					m_PreviewPanel.add(label);
				}
				// Fits the longer side to PREVIEW_SIZE: 640x480 gives a scale of 0.25 and a
				// 160x120 icon.
				double scale = PREVIEW_SIZE / (double) Math.max(image.getWidth(), image.getHeight());
				label.setIcon(new ImageIcon(image.getScaledInstance((int) Math.round(image.getWidth() * scale),
						(int) Math.round(image.getHeight() * scale), Image.SCALE_SMOOTH)));
				// Repacked so the dialog grows when a new preview label appears.
				pack();
			}
		});
	}
}
