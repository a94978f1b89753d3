/*
 * Stores a list of images on a DICOM node from a modal dialog that shows the image count and the
 * target AE. The constructor only builds the label; onOK does the work one image at a time. Each
 * image is written as a DICOM file, its SOP class and instance UIDs are read back, it is sent with
 * a PixelMed storage SCU, and the file is deleted. The dialog closes only when every image went
 * through; on the first failure it stays open and shows the error.
 */
package renvitec.dicom;

import java.awt.Component;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.StorageSOPClassSCU;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.DicomAe;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Sends images to a DICOM storage node: on OK each image is written as a DICOM file and stored
 * with C-STORE, from the client's AE title.
 */
public class DicomStorageDlg extends RxDialog {
	private final CPatient m_CPatient;
	private final CDicomAe m_ServerAe;
	private final String m_ClientAe;
	private final LinkedList<CDecodedImage> m_Images;
	private final CStudy m_CStudy;
	private final String[] m_ForcedSOPClasses;
	/**
	 * Reset to 0 at each OK, so after a failed attempt it holds how many images were stored before
	 * the failure.
	 */
	private int m_Sent;

	/** forcedSOPClasses, when not null, gives the SOP class the files are written as. */
	public DicomStorageDlg(IRxApplication app, IImagingProxy imagingProxy, Component parent, CPatient cpatient,
			CUser cuser, CDicomAe serverAe, String clientAe, LinkedList<CDecodedImage> images, CStudy cstudy,
			boolean phone, String[] forcedSOPClasses) {
		super(JOptionPane.getFrameForComponent(parent), ResImg.L_DICOM_STORAGE, true);
		m_CPatient = cpatient;
		m_ServerAe = serverAe;
		m_ClientAe = clientAe;
		m_Images = images;
		m_CStudy = cstudy;
		m_ForcedSOPClasses = forcedSOPClasses;
		DicomAe ae = serverAe.getDicomAe();
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		// Shows text such as "3 → PACS @ host:104". serverAe and its DicomAe must not be null.
		getContentPane().add(new JLabel(images.size() + " \u2192 " + ae.getAeTitle() + " @ " + ae.getHostName() + ":" + ae.getPortNumber()));
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(parent);
	}

	/** The number of images stored by the last OK. */
	public int getSentCount() {
		return m_Sent;
	}

	protected void onOK() {
		DicomAe ae = m_ServerAe.getDicomAe();
		m_Sent = 0;
		try {
			for (CDecodedImage cdimage : m_Images) {
				// A temporary file per image, because the storage SCU sends from a file path.
				File file = File.createTempFile("rxstore", ".dcm");
				try {
					DcmImage.saveImage(m_ClientAe, m_CPatient, cdimage, false, false, m_CStudy, file.getPath(), null,
							false, false, m_ForcedSOPClasses, null);
					AttributeList list = new AttributeList();
					// Reads the written file back to take the UIDs exactly as DcmImage wrote them.
					list.read(file);
					// m_ClientAe is used both in the file and as the calling AE title; the node's
					// title is the called one.
					new StorageSOPClassSCU(ae.getHostName(), ae.getPortNumber(), ae.getAeTitle(), m_ClientAe, file.getPath(),
							Attribute.getSingleStringValueOrNull(list, TagFromName.SOPClassUID),
							Attribute.getSingleStringValueOrNull(list, TagFromName.SOPInstanceUID), 0);
					m_Sent++;
				}
				finally {
					// Deleted whether or not storing worked, so no temporary files remain.
					file.delete();
				}
			}
			// Reached only when every image was stored.
			dispose();
		}
		catch (Exception e) {
			// The loop stops at the first failing image and later images are not tried. The dialog
			// stays open, and a new OK sends all images again from the first.
			RxLogWriter.writeLogMsg("DicomStorageDlg: storing failed", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), ResImg.L_DICOM_STORAGE, JOptionPane.ERROR_MESSAGE);
		}
	}

	protected int getHelpCode() {
		return 0;
	}
}
