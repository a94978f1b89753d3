/*
 * Runs the intraoral capture on top of DidapiCaptureDlg, which drives the sensor and calls
 * imageReady or imageMissed. Each ready image is matched to the next free template slot of the
 * study and to a free plan image, then saved and placed in the study. After every image,
 * successful or not, the sensor is re-armed with initExp, so capturing continues until the dialog
 * is closed.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.LinkedList;

import belsatec.res.img.ResImg;

import ralradex.types.CLocalSettings;

import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.PlanImage;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import romexisdidapiw.DidapiWrapper;

/**
 * Capture of intraoral images (device type 3): after each image the sensor is armed again until
 * Done. Each image takes the next free slot of the study (its tooth mask) and of the plan.
 */
public class DidapiCaptureIntraDlg extends DidapiCaptureDlg {
	private final CStudy m_Study;

	public DidapiCaptureIntraDlg(Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient,
			boolean isPregnant, int primaryToothMask, CWorklistEntry worklistEntry, CUser cuser, int clientWsID,
			CStudy cstudy, CImagingPlan cimagingPlan, DidapiWrapper didapiWrapper, short resolutionMode,
			CLocalSettings localSettings, boolean bDicomLicensed) {
		super(frameOwner, title, imagingProxy, cpatient, isPregnant, worklistEntry, cuser, clientWsID, cimagingPlan,
				didapiWrapper, (short) 3, resolutionMode, localSettings, bDicomLicensed);
		m_Study = cstudy;
		// Also sets the base-class field, so m_Study and m_CStudy name the same study.
		m_CStudy = cstudy;
		getContentPane().add(m_PreviewPanel, BorderLayout.CENTER);
		addWindowListener(new DCaptureAdapter());
	}

	/** The images stored, in the order taken. */
	public LinkedList<CDecodedImage> getCapturedImages() {
		// Returns the base class's list itself, so it also reflects later captures.
		return m_SavedImages;
	}

	protected void imageReady() {
		// Type 3 asks the study's template for its next free intraoral slot. No study or no
		// template gives null.
		CTemplateImage slot = m_Study == null || m_Study.getCTemplate() == null ? null
				: m_Study.getCTemplate().getNextFree(3, 0, null);
		// Searches the plan for a free intraoral image, passing the slot's template image id, or 0
		// when there is no slot.
		PlanImage planImage = m_CImagingPlan == null ? null
				: m_CImagingPlan.findFreeImage(3, 0, slot == null ? 0 : slot.getTemplateImageID());
		ImageInfo info = new ImageInfo();
		// The tooth mask comes from the slot, else from the plan image, else it is 0.
		info.setToothMask(slot != null ? slot.getToothMask() : planImage != null ? planImage.getToothMask() : 0);
		if (slot != null)
			info.setRotationAngle(slot.getOrientation());
		// The image joins the study only when it was saved and a slot was found. An image saved
		// without a slot stays out of the study's slots.
		if (saveImage(info, planImage) && slot != null)
			addSavedImageToStudy(m_FrameOwner, m_Study, slot, 0);
		// Re-arms the sensor for the next image whether saving worked or not.
		initExp();
	}

	protected void imageMissed() {
		// A missed exposure only warns; the sensor is armed again for another try.
		showWarningMsg(this, ResImg.MSG_CANCEL_EXPOSURE);
		initExp();
	}
}
