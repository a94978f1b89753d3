/*
 * Declares the calls the imaging side makes into the dental record module: pregnancy and primary
 * teeth of the patient, evaluation text for an image, a history note after an export, selection by
 * image, and adding an attachment.
 */
package romexis_lib_dr.iclient;

import java.util.ArrayList;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_resource.types.CUser;

/**
 * What the dental record module offers the imaging modules, registered as a service under this
 * interface's class.
 */
public interface IDentalRecordServices {
	/** The dental record panel (a romexis_client_dr.ui.DentalRecord), or null. */
	public Object getDentalRecord();
	public boolean isPatientPregnant();
	/** Bit mask of the current patient's primary teeth. */
	public int getPrimaryTeethMask();
	/** Short text of the evaluations written for the image, or null. */
	public String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies);
	public void insertImageExportedCaseHistoryNote(CImage cimage, CUser cuser);
	/** Selects in the dental record the entries made with the image. */
	public void setSelectedWith(CImage cimage);
	public void addAttachment();
}
