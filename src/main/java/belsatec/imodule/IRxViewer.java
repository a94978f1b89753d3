package belsatec.imodule;

import romexis_lib_imaging.types.CImage;

import romexis_lib_resource.types.CPatient;

/**
 * The viewer application as its importer sees it: it keeps the patients and images imported.
 */
public interface IRxViewer {
	/** Stores the image for the patient; its new id, negative when it failed. */
	public int insertImage(CImage cimage, CPatient cpatient);

	/** Stores the patient (null: a new empty one); the stored patient. */
	public CPatient createPatient(CPatient cpatient);
}
