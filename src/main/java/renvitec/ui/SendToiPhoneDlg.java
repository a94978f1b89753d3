/*
 * Asks for the host, port and DICOM AE title of a phone, prefilled from the workstation's local
 * settings, then sends the given image to it, optionally with a view image. onOK checks the port,
 * writes the three values back as local settings and builds the image list. It then closes the
 * dialog and opens a DicomStorageDlg with the phone as the storage node. saveSetting writes one
 * text or integer setting through DbTools.
 */
package renvitec.ui;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import renvitec.dicom.DicomStorageDlg;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;

/**
 * Sends an image to the viewer on a phone, a DICOM storage node whose host, port and AE title are
 * the workstation's local settings 400, 401 and 402. When a view image is given, it can be sent as
 * well.
 */
public class SendToiPhoneDlg extends RxDialog {
	private final IRxApplication m_App;
	private final CDecodedImage m_Image;
	private final BufferedImage m_ViewImage;
	private final CLocalSettings m_CLocalSettings;
	private final CPatient m_CPatient;
	private final RxTextField m_HostField = new RxTextField(20);
	private final RxTextField m_PortField = new RxTextField(6);
	private final RxTextField m_AeTitleField = new RxTextField(16);
	private final JCheckBox m_SendView;

	public SendToiPhoneDlg(IRxApplication app, Frame owner, CDecodedImage image, BufferedImage viewImage,
			CLocalSettings localSettings, CPatient cpatient) {
		super(owner, ResImg.L_SEND_TO_IPHONE, true, true);
		m_App = app;
		m_Image = image;
		m_ViewImage = viewImage;
		m_CLocalSettings = localSettings;
		m_CPatient = cpatient;
		// The second arguments act as the values shown when the workstation has no such setting.
		m_HostField.setText(localSettings.getStringVal(400, "myphone.addr"));
		m_PortField.setText(Integer.toString(localSettings.getIntVal(401, 4096)));
		m_AeTitleField.setText(localSettings.getStringVal(402, "iPhone"));
		getContentPane().add(PanelFactory.createInputPanel(
				new String[] { ResImg.L_PHONE_HOST, ResImg.L_PHONE_PORT, ResImg.L_PHONE_AE_TITLE },
				new JComponent[] { m_HostField, m_PortField, m_AeTitleField }, null));
		// The view image option is ticked and usable only when a view image was given.
		m_SendView = new JCheckBox(ResImg.L_SEND_VIEW_IMAGE, viewImage != null);
		m_SendView.setEnabled(viewImage != null);
		getContentPane().add(m_SendView);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/** Keeps the address as the workstation's settings, then opens the storage to the phone. */
	@Override
	protected void onOK() {
		DicomAe ae = new DicomAe();
		try {
			ae.setHostName(m_HostField.getText().trim());
			// A port that is not an integer stops here with a message and the dialog stays open;
			// nothing has been saved yet.
			ae.setPortNumber(Integer.parseInt(m_PortField.getText().trim()));
			ae.setAeTitle(m_AeTitleField.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, RxText.E_INVALID_INPUT + ": " + ResImg.L_PHONE_PORT, getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		int wsID = m_App.getClientWorkstation().getDeviceID();
		// A failure to save the address is only logged; the images are still sent.
		try {
			saveSetting(400, wsID, ae.getHostName(), 0, true);
			// The port is saved as an integer setting, the host and AE title as text.
			saveSetting(401, wsID, null, ae.getPortNumber(), false);
			saveSetting(402, wsID, ae.getAeTitle(), 0, true);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SendToiPhoneDlg: saving the phone address failed", e);
		}
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		images.add(m_Image);
		if (m_SendView.isSelected()) {
			// The view image goes as a second decoded image in PNG format, carrying the original
			// image's type.
			ImageInfo info = new ImageInfo();
			info.setImageFormat("png");
			info.setImageType(m_Image.getImageInfo().getImageType());
			CDecodedImage view = new CDecodedImage(info, null);
			view.setImage(m_ViewImage, false);
			images.add(view);
		}
		// The dialog is closed before the storage dialog opens; getOwner() is still used below as
		// that dialog's parent.
		dispose();
		// The phone node is given an empty list of AE attributes.
		CDicomAe phone = new CDicomAe(ae, new LinkedList<DicomAeAttrib>());
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(wsID);
		DicomStorageDlg storageDlg = new DicomStorageDlg(m_App, m_App.getImagingProxy(), getOwner(), m_CPatient,
				m_App.getCurrentUser(), phone, clientAeTitle, images, null, true, null);
		storageDlg.setVisible(true);
	}

	/**
	 * isText picks whether text or value is stored; the other argument is ignored.
	 */
	private void saveSetting(int id, int wsID, String text, int value, boolean isText) throws Exception {
		LocalSetting setting = new LocalSetting();
		if (isText) {
			setting.setStringValue(text);
		} else {
			setting.setIntValue(value);
		}
		DbTools.updateSetting(m_App.getBaseProxy(), m_CLocalSettings, id, wsID, setting);
	}
}
