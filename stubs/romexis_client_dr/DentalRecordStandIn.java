/*
 * Stand-in for the dental record module, a module of the client that this project does not hold:
 * it keeps no dental record, so there is nothing to select, no note to write and no evaluation,
 * pregnancy or primary teeth to tell. It adds attachments: the file the user picks is stored for
 * the current patient as a binary image (type 9), its name as the attachment type (attribute 620)
 * and its path (attribute 623), and the 2D module reads the patient's images again.
 */
package romexis_client_dr;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;

import renvitec.module.XRayModule;

import romexis_lib_dr.iclient.IDentalRecordServices;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Holds no dental record: the getters give null, false or 0 whatever the patient, and the note and
 * selection calls do nothing. Only addAttachment acts: it stores the picked file as an image of
 * the current patient and then refreshes the 2D module's image list.
 */
public class DentalRecordStandIn implements IDentalRecordServices {
	private final IRxApplication m_App;

	public DentalRecordStandIn(IRxApplication app) {
		m_App = app;
	}

	public Object getDentalRecord() {
		return null;
	}

	public boolean isPatientPregnant() {
		return false;
	}

	public int getPrimaryTeethMask() {
		return 0;
	}

	public String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies) {
		return null;
	}

	public void insertImageExportedCaseHistoryNote(CImage cimage, CUser cuser) {
	}

	public void setSelectedWith(CImage cimage) {
	}

	public void addAttachment() {
		CPatient cpatient = m_App.getCurrentPatient();
		if (cpatient == null)
			return;
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(m_App.getMainFrame()) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			ImageInfo info = new ImageInfo();
			info.setImageType(9);
			info.setImageFormat(dot < 0 ? "" : name.substring(dot + 1).toLowerCase());
			info.setOperatorID(m_App.getCurrentUser().getPersonID());
			CImage cimage = new CImage(info, data);
			cimage.replaceAttribute(620, dot < 0 ? name : name.substring(0, dot));
			cimage.replaceAttribute(623, file.getPath());
			m_App.getImagingProxy().insertImage(cpatient, null, cimage, data, m_App.getClientWorkstation().getDeviceID(), false);
			((XRayModule) m_App.getServiceProvider(IImagingServices.class)).refreshImageList(false);
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(m_App.getMainFrame(), e.toString(), "Attachment", JOptionPane.ERROR_MESSAGE);
		}
	}
}
