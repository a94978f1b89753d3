/*
 * Holds the viewer's DICOM import texts in public static fields that reload() fills from the
 * belsatec.res.ResViewer bundle through the RxRes helpers; calling reload() again re-reads every
 * field.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Strings of the viewer's DICOM import, read from their bundle by reload().
 */
public class ResViewer extends RxRes {
	public static String L_PATIENT_NAME;
	public static String MSG_SELECT_IMAGE;
	public static String T_SELECT_DICOM;
	public static String T_SELECT_FOLDER;

	static {
		// Runs once when the class loads, so the fields are filled before any code reads them.
		reload();
	}

	public static void reload() {
		ResourceBundle bundle = getResBundle("belsatec.res.ResViewer");
		L_PATIENT_NAME = getResString(bundle, "L_PATIENT_NAME");
		MSG_SELECT_IMAGE = getResString(bundle, "MSG_SELECT_IMAGE");
		T_SELECT_DICOM = getResString(bundle, "T_SELECT_DICOM");
		T_SELECT_FOLDER = getResString(bundle, "T_SELECT_FOLDER");
	}
}
