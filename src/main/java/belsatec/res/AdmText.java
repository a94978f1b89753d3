/*
 * Holds the administration dialogs' texts in public static fields. reload() assigns each one from
 * the bundle named by MESSAGE_FILE, under a key equal to the field's own name. The static block
 * fills them when the class is first used. A later reload() reassigns every field, so code that
 * wants the new text must read the field at each use rather than keep a copy.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Strings of the administration dialogs, read from their bundle by reload().
 */
public class AdmText extends RxRes {

	public static String L_ADD_USER;
	public static String L_ALIGN_BOTTOM;
	public static String L_ALIGN_CENTER;
	public static String L_ALIGN_LEFT;
	public static String L_ALIGN_RIGHT;
	public static String L_ALIGN_TOP;
	public static String L_LISTENS_DEV_ALERTS;
	public static String L_MEMBER_OF_GROUPS;
	public static String L_PROPERTIES;
	public static String L_PROVIDER_TYPE;
	public static String L_ROLES;
	public static String L_STORAGE;
	public static String L_UNLOCK_USER;
	public static String L_UPDATE_USER;
	public static String L_USER;
	public static String L_USER_IS_PATIENT;
	public static String L_USER_IS_PROVIDER;
	public static String L_USER_LOCKING;
	public static String M_ADUSER_EXISTS;
	public static String M_GROUP_REQUIRED;
	public static String M_USER_EXISTS;
	public static String M_USER_WAS_NOT_FOUND;
	public static String T_USER_EXISTS;

	/**
	 * Bundle base name passed to getResBundle() on every reload.
	 */
	static final String MESSAGE_FILE = "belsatec.res.AdmText";

	/**
	 * Private, since the class holds only static members.
	 */
	private AdmText() {
	}

	static {
		// Runs once on class initialisation, so the fields are set before any outside code can
		// read them.
		reload();
	}

	/**
	 * Reload the resources.
	 */
	public static void reload() {
		// The bundle is fetched once per reload, and every key is read from it.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// Each key string matches its field name; renaming a field means renaming it here and in
		// the bundle, and a field with no line here stays null.
		L_ADD_USER = getResString(bundle, "L_ADD_USER");
		L_ALIGN_BOTTOM = getResString(bundle, "L_ALIGN_BOTTOM");
		L_ALIGN_CENTER = getResString(bundle, "L_ALIGN_CENTER");
		L_ALIGN_LEFT = getResString(bundle, "L_ALIGN_LEFT");
		L_ALIGN_RIGHT = getResString(bundle, "L_ALIGN_RIGHT");
		L_ALIGN_TOP = getResString(bundle, "L_ALIGN_TOP");
		L_LISTENS_DEV_ALERTS = getResString(bundle, "L_LISTENS_DEV_ALERTS");
		L_MEMBER_OF_GROUPS = getResString(bundle, "L_MEMBER_OF_GROUPS");
		L_PROPERTIES = getResString(bundle, "L_PROPERTIES");
		L_PROVIDER_TYPE = getResString(bundle, "L_PROVIDER_TYPE");
		L_ROLES = getResString(bundle, "L_ROLES");
		L_STORAGE = getResString(bundle, "L_STORAGE");
		L_UNLOCK_USER = getResString(bundle, "L_UNLOCK_USER");
		L_UPDATE_USER = getResString(bundle, "L_UPDATE_USER");
		L_USER = getResString(bundle, "L_USER");
		L_USER_IS_PATIENT = getResString(bundle, "L_USER_IS_PATIENT");
		L_USER_IS_PROVIDER = getResString(bundle, "L_USER_IS_PROVIDER");
		L_USER_LOCKING = getResString(bundle, "L_USER_LOCKING");
		M_ADUSER_EXISTS = getResString(bundle, "M_ADUSER_EXISTS");
		M_GROUP_REQUIRED = getResString(bundle, "M_GROUP_REQUIRED");
		M_USER_EXISTS = getResString(bundle, "M_USER_EXISTS");
		M_USER_WAS_NOT_FOUND = getResString(bundle, "M_USER_WAS_NOT_FOUND");
		T_USER_EXISTS = getResString(bundle, "T_USER_EXISTS");
	}
}
