/*
 * Holds imaging label texts in static fields, filled from the ImagingLabels bundle when the class
 * loads and again on each call to reload.
 */
package renvitec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Labels of the imaging views, read from their bundle by reload().
 */
public class ImagingLabels extends RxRes {

	public static String L_AnnotationText;
	public static String L_BitDepth;

	static final String MESSAGE_FILE = "renvitec.res.ImagingLabels";

	private ImagingLabels() {
	}

	static {
		// Runs at class load, so the fields are set before any code reads them.
		reload();
	}

	public static void reload() {
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		L_AnnotationText = getResString(bundle, "L_AnnotationText");
		L_BitDepth = getResString(bundle, "L_BitDepth");
	}
}
