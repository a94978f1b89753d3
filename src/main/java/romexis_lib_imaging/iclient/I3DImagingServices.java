/*
 * Lets other modules select an image in the 3D view by its ID, and import a surface scan file as a
 * new image of a patient.
 */
package romexis_lib_imaging.iclient;

import java.io.File;

import romexis_lib_imaging.types.CImage;

import romexis_lib_resource.types.CPatient;

/**
 * What the 3D imaging module offers other modules.
 */
public interface I3DImagingServices {
	public void setSelectedWithImage(int imageID);
	/** Stores a surface scan file for the patient; null when it fails. */
	public CImage importProFaceImage(File file, CPatient cpatient);
}
