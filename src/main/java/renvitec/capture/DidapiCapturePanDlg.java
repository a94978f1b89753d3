/*
 * Runs a single panoramic or cephalometric capture on top of DidapiCaptureDlg. The device type
 * chosen by the caller is also the image type looked up in the plan. imageReady saves once without
 * re-arming the device, and imageMissed marks the dialog's result as cancelled.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;

import ralradex.types.CLocalSettings;

import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import romexisdidapiw.DidapiWrapper;

/**
 * Capture of a panoramic (device type 1) or cephalometric (2) image: one exposure, stored as soon
 * as the driver has it (a SmartPan's layers on OK), and taken as the plan's image of that type.
 */
public class DidapiCapturePanDlg extends DidapiCaptureDlg {
	private final short m_ImageType;

	public DidapiCapturePanDlg(Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient,
			boolean isPregnant, CWorklistEntry worklistEntry, CUser cuser, int clientWsID, CImagingPlan cimagingPlan,
			DidapiWrapper didapiWrapper, short deviceType, short resolutionMode, CLocalSettings localSettings,
			boolean bDicomLicensed) {
		super(frameOwner, title, imagingProxy, cpatient, isPregnant, worklistEntry, cuser, clientWsID, cimagingPlan,
				didapiWrapper, deviceType, resolutionMode, localSettings, bDicomLicensed);
		// Kept so imageReady can look up a free plan image of the same type, 1 or 2.
		m_ImageType = deviceType;
		getContentPane().add(m_PreviewPanel, BorderLayout.CENTER);
		addWindowListener(new DCaptureAdapter());
	}

	protected void imageReady() {
		// No tooth mask or rotation applies. With no plan, the image is saved without a plan
		// image.
		saveImage(new ImageInfo(), m_CImagingPlan == null ? null : m_CImagingPlan.findFreeImage(m_ImageType, 0, 0));
	}

	protected void imageMissed() {
		showWarningMsg(this, ResImg.MSG_CANCEL_EXPOSURE);
		// Tells the caller, through the base class's return value, that no image was taken.
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
	}
}
