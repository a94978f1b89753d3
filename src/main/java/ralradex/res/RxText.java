/*
 * Loads the user-interface texts into public static fields. The static block calls reload once,
 * when the class is first used. reload can be called again after the default locale changes, and
 * it then refills every field from the bundle of the new locale. Each field gets the bundle text
 * whose key equals its own name. When the bundle or key is missing, getResString logs it and the
 * field holds the key name, so the UI shows "L_CANCEL" rather than null.
 */
package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Common texts of the user interface (buttons, titles, labels), filled from the bundle
 * ralradex.res.RxText by reload().
 */
public class RxText extends RxRes
{
	/**
	 * Not final so that reload can reassign them; code that copies a field into its own variable
	 * keeps the old language after a reload.
	 */
	public static String	E_INVALID_INPUT;
	public static String	E_REQ_FIELD_MISSING;
	public static String	L_ACCESSION_NUMBER;
	public static String	L_CANCEL;
	public static String	L_CBCT;
	public static String	L_CEPHALOMETRIC;
	public static String	L_CLEAR;
	public static String	L_DATE;
	public static String	L_DEFAULT;
	public static String	L_DELETE;
	public static String	L_DONE;
	public static String	L_EDIT;
	public static String	L_FILENAME;
	public static String	L_FIND;
	public static String	L_HEIGHT;
	public static String	L_HIGH;
	public static String	L_IMAGE_TYPE;
	public static String	L_INACTIVATE;
	public static String	L_INTRAORAL;
	public static String	L_MEDIUM;
	public static String	L_MODALITY;
	public static String	L_NO;
	public static String	L_NORMAL;
	public static String	L_OK;
	public static String	L_PANORAMIC;
	public static String	L_PERFORMING_PHYSICIAN;
	public static String	L_PHOTO;
	public static String	L_REFERRING_PHYSICIAN;
	public static String	L_REQUESTING_PHYSICIAN;
	public static String	L_SAVE;
	public static String	L_SETUP;
	public static String	L_TIME;
	public static String	L_UPDATE;
	public static String	L_WIDTH;
	public static String	L_YES;
	public static String	Q_FILE_EXISTS_OVERWRITE;
	public static String	T_CONFIRMATION;
	public static String	T_CONFIRM_DELETE;
	public static String	T_ERR_APPROVAL;
	public static String	T_ERR_DB;

	/**
	 * Base name for ResourceBundle lookup; the lookup adds the locale suffix, so translations ship
	 * as RxText_ plus language .properties files in the same package.
	 */
	static final String		MESSAGE_FILE	= "ralradex.res.RxText";

	static {
		reload();
	}

	/**
	 * Private because the class is used only through its static members.
	 */
	private RxText()
	{
	}

	public static void reload()
	{
		// Null when the bundle does not ship; getResString then falls back to the key for every
		// field, so no field is left null.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// Adding a text needs both a new field and a line here with the same key; without the line
		// the field stays null.
		E_INVALID_INPUT = getResString(bundle, "E_INVALID_INPUT");
		E_REQ_FIELD_MISSING = getResString(bundle, "E_REQ_FIELD_MISSING");
		L_ACCESSION_NUMBER = getResString(bundle, "L_ACCESSION_NUMBER");
		L_CANCEL = getResString(bundle, "L_CANCEL");
		L_CBCT = getResString(bundle, "L_CBCT");
		L_CEPHALOMETRIC = getResString(bundle, "L_CEPHALOMETRIC");
		L_CLEAR = getResString(bundle, "L_CLEAR");
		L_DATE = getResString(bundle, "L_DATE");
		L_DEFAULT = getResString(bundle, "L_DEFAULT");
		L_DELETE = getResString(bundle, "L_DELETE");
		L_DONE = getResString(bundle, "L_DONE");
		L_EDIT = getResString(bundle, "L_EDIT");
		L_FILENAME = getResString(bundle, "L_FILENAME");
		L_FIND = getResString(bundle, "L_FIND");
		L_HEIGHT = getResString(bundle, "L_HEIGHT");
		L_HIGH = getResString(bundle, "L_HIGH");
		L_IMAGE_TYPE = getResString(bundle, "L_IMAGE_TYPE");
		L_INACTIVATE = getResString(bundle, "L_INACTIVATE");
		L_INTRAORAL = getResString(bundle, "L_INTRAORAL");
		L_MEDIUM = getResString(bundle, "L_MEDIUM");
		L_MODALITY = getResString(bundle, "L_MODALITY");
		L_NO = getResString(bundle, "L_NO");
		L_NORMAL = getResString(bundle, "L_NORMAL");
		L_OK = getResString(bundle, "L_OK");
		L_PANORAMIC = getResString(bundle, "L_PANORAMIC");
		L_PERFORMING_PHYSICIAN = getResString(bundle, "L_PERFORMING_PHYSICIAN");
		L_PHOTO = getResString(bundle, "L_PHOTO");
		L_REFERRING_PHYSICIAN = getResString(bundle, "L_REFERRING_PHYSICIAN");
		L_REQUESTING_PHYSICIAN = getResString(bundle, "L_REQUESTING_PHYSICIAN");
		L_SAVE = getResString(bundle, "L_SAVE");
		L_SETUP = getResString(bundle, "L_SETUP");
		L_TIME = getResString(bundle, "L_TIME");
		L_UPDATE = getResString(bundle, "L_UPDATE");
		L_WIDTH = getResString(bundle, "L_WIDTH");
		L_YES = getResString(bundle, "L_YES");
		Q_FILE_EXISTS_OVERWRITE = getResString(bundle, "Q_FILE_EXISTS_OVERWRITE");
		T_CONFIRMATION = getResString(bundle, "T_CONFIRMATION");
		T_CONFIRM_DELETE = getResString(bundle, "T_CONFIRM_DELETE");
		T_ERR_APPROVAL = getResString(bundle, "T_ERR_APPROVAL");
		T_ERR_DB = getResString(bundle, "T_ERR_DB");
	}
}
