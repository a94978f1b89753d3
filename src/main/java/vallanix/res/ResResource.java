/*
 * Loads the localized strings of the patient, user and login screens into public static fields,
 * and loads icons relative to this class. reload assigns each field by hand from a key spelled
 * like the field, so a new string needs both a field and a line in reload. The static block runs
 * reload on first initialization, and later calls refresh all values from a newly fetched bundle.
 * Other classes read the fields directly: TableModelPatient matches column headers against L_AGE
 * and L_PHONE_NUMBER, and ChangePasswordDlg takes its title, labels and error messages from here.
 */
package vallanix.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

import romexis_laf.ImageFactory;

/**
 * Strings and icons of the patient, user and clinic parts, read from their bundle by reload().
 */
public class ResResource extends RxRes {

	public static String E_CHANGE_PASSWORD;
	public static String E_FIND_PATIENT;
	public static String E_INCORRECT_PASSWORD;
	public static String E_INSERT_PATIENT;
	public static String E_MSG_INVALID_SSN_NUMBER;
	/**
	 * ChangePasswordDlg throws this when the new and retyped passwords differ. It uses
	 * E_PASSWORD_REQUIRED for an empty new password and E_INCORRECT_PASSWORD for a wrong current
	 * one.
	 */
	public static String E_PASSWORDS_DONT_MATCH;
	public static String E_PASSWORD_REQUIRED;
	public static String E_PERSON_EXISTS;
	public static String E_PWD_UPDATE_MISSED;
	public static String E_TOO_MANY_WRONG_PASSWORDS;
	public static String E_UPDATE_PATIENT;
	public static String E_USERNAME_REQUIRED;
	public static String L_AD_USERNAME;
	/**
	 * TableModelPatient also uses this as the title that selects its age column, so a header must
	 * equal this text exactly.
	 */
	public static String L_AGE;
	public static String L_ALL_PATIENTS;
	public static String L_ASSIGNMENTS;
	/**
	 * This is also the title of ChangePasswordDlg.
	 */
	public static String L_CHANGE_PASSWORD;
	public static String L_DICOM_QR;
	public static String L_DICOM_WORKLIST;
	public static String L_DOCTOR;
	public static String L_FIND_BY;
	public static String L_FIND_BY_IMAGE;
	public static String L_FIND_PATIENTS;
	public static String L_HYGIENIST;
	public static String L_LOGIN;
	public static String L_NAME;
	public static String L_ONLINE_ACCOUNT_GB;
	public static String L_ONLINE_CB_OTHER_ACC;
	public static String L_ONLINE_DESCRIPTION1;
	public static String L_ONLINE_DESCRIPTION2;
	public static String L_ONLINE_SHOP_LINK;
	public static String L_ONLINE_SUBSCRIPTION_GB;
	public static String L_ONLINE_SUBSCR_USER;
	public static String L_ONLINE_TAB;
	public static String L_ONLINE_USER;
	public static String L_ONLINE_VERIFY;
	/**
	 * TableModelPatient matches headers against this title to find its phone column, and the match
	 * must be exact.
	 */
	public static String L_PHONE_NUMBER;
	public static String L_PHOTO;
	public static String L_PLEASE_SPECIFY_CRITERIA;
	public static String L_PROVIDER;
	public static String L_REG_ADDRESS;
	public static String L_REG_CONTACT;
	public static String L_REG_PERSONAL;
	/**
	 * ChangePasswordDlg uses this as the label of its fourth field.
	 */
	public static String L_RETYPE_PASSWORD;
	public static String L_SELECT_PATIENT;
	public static String L_STUDENT;
	public static String L_TYPE;
	public static String MSG_ANOTHER_INTRACAM_PROCESS;
	public static String MSG_NO_PATIENTS_FOUND;
	public static String MSG_PLEASE_SELECT_PATIENT;
	public static String Q_SAVE_ANYWAY;
	/**
	 * ChangePasswordDlg uses this as the title of every error box it shows, whatever the failure.
	 */
	public static String T_ERR_LOGIN;
	public static String T_MULTIPLE_PROCESS;
	public static String T_PERSON_EXISTS;

	/**
	 * This base name is handed to getResBundle on every reload.
	 */
	static final String MESSAGE_FILE = "vallanix.res.ResResource";

	private ResResource() {
	}

	static {
		// This runs when the class is initialized, so the fields are filled before another class
		// can read them.
		reload();
	}

	/**
	 * Reload the resources.
	 */
	public static void reload() {
		// Unlike DiagResource, the fields are assigned one by one, so a field left out of this
		// list stays null.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		E_CHANGE_PASSWORD = getResString(bundle, "E_CHANGE_PASSWORD");
		E_FIND_PATIENT = getResString(bundle, "E_FIND_PATIENT");
		E_INCORRECT_PASSWORD = getResString(bundle, "E_INCORRECT_PASSWORD");
		E_INSERT_PATIENT = getResString(bundle, "E_INSERT_PATIENT");
		E_MSG_INVALID_SSN_NUMBER = getResString(bundle, "E_MSG_INVALID_SSN_NUMBER");
		E_PASSWORDS_DONT_MATCH = getResString(bundle, "E_PASSWORDS_DONT_MATCH");
		E_PASSWORD_REQUIRED = getResString(bundle, "E_PASSWORD_REQUIRED");
		E_PERSON_EXISTS = getResString(bundle, "E_PERSON_EXISTS");
		E_PWD_UPDATE_MISSED = getResString(bundle, "E_PWD_UPDATE_MISSED");
		E_TOO_MANY_WRONG_PASSWORDS = getResString(bundle, "E_TOO_MANY_WRONG_PASSWORDS");
		E_UPDATE_PATIENT = getResString(bundle, "E_UPDATE_PATIENT");
		E_USERNAME_REQUIRED = getResString(bundle, "E_USERNAME_REQUIRED");
		L_AD_USERNAME = getResString(bundle, "L_AD_USERNAME");
		L_AGE = getResString(bundle, "L_AGE");
		L_ALL_PATIENTS = getResString(bundle, "L_ALL_PATIENTS");
		L_ASSIGNMENTS = getResString(bundle, "L_ASSIGNMENTS");
		L_CHANGE_PASSWORD = getResString(bundle, "L_CHANGE_PASSWORD");
		L_DICOM_QR = getResString(bundle, "L_DICOM_QR");
		L_DICOM_WORKLIST = getResString(bundle, "L_DICOM_WORKLIST");
		L_DOCTOR = getResString(bundle, "L_DOCTOR");
		L_FIND_BY = getResString(bundle, "L_FIND_BY");
		L_FIND_BY_IMAGE = getResString(bundle, "L_FIND_BY_IMAGE");
		L_FIND_PATIENTS = getResString(bundle, "L_FIND_PATIENTS");
		L_HYGIENIST = getResString(bundle, "L_HYGIENIST");
		L_LOGIN = getResString(bundle, "L_LOGIN");
		L_NAME = getResString(bundle, "L_NAME");
		L_ONLINE_ACCOUNT_GB = getResString(bundle, "L_ONLINE_ACCOUNT_GB");
		L_ONLINE_CB_OTHER_ACC = getResString(bundle, "L_ONLINE_CB_OTHER_ACC");
		L_ONLINE_DESCRIPTION1 = getResString(bundle, "L_ONLINE_DESCRIPTION1");
		L_ONLINE_DESCRIPTION2 = getResString(bundle, "L_ONLINE_DESCRIPTION2");
		L_ONLINE_SHOP_LINK = getResString(bundle, "L_ONLINE_SHOP_LINK");
		L_ONLINE_SUBSCRIPTION_GB = getResString(bundle, "L_ONLINE_SUBSCRIPTION_GB");
		L_ONLINE_SUBSCR_USER = getResString(bundle, "L_ONLINE_SUBSCR_USER");
		L_ONLINE_TAB = getResString(bundle, "L_ONLINE_TAB");
		L_ONLINE_USER = getResString(bundle, "L_ONLINE_USER");
		L_ONLINE_VERIFY = getResString(bundle, "L_ONLINE_VERIFY");
		L_PHONE_NUMBER = getResString(bundle, "L_PHONE_NUMBER");
		L_PHOTO = getResString(bundle, "L_PHOTO");
		L_PLEASE_SPECIFY_CRITERIA = getResString(bundle, "L_PLEASE_SPECIFY_CRITERIA");
		L_PROVIDER = getResString(bundle, "L_PROVIDER");
		L_REG_ADDRESS = getResString(bundle, "L_REG_ADDRESS");
		L_REG_CONTACT = getResString(bundle, "L_REG_CONTACT");
		L_REG_PERSONAL = getResString(bundle, "L_REG_PERSONAL");
		L_RETYPE_PASSWORD = getResString(bundle, "L_RETYPE_PASSWORD");
		L_SELECT_PATIENT = getResString(bundle, "L_SELECT_PATIENT");
		L_STUDENT = getResString(bundle, "L_STUDENT");
		L_TYPE = getResString(bundle, "L_TYPE");
		MSG_ANOTHER_INTRACAM_PROCESS = getResString(bundle, "MSG_ANOTHER_INTRACAM_PROCESS");
		MSG_NO_PATIENTS_FOUND = getResString(bundle, "MSG_NO_PATIENTS_FOUND");
		MSG_PLEASE_SELECT_PATIENT = getResString(bundle, "MSG_PLEASE_SELECT_PATIENT");
		Q_SAVE_ANYWAY = getResString(bundle, "Q_SAVE_ANYWAY");
		T_ERR_LOGIN = getResString(bundle, "T_ERR_LOGIN");
		T_MULTIPLE_PROCESS = getResString(bundle, "T_MULTIPLE_PROCESS");
		T_PERSON_EXISTS = getResString(bundle, "T_PERSON_EXISTS");
	}

	/**
	 * Loads an icon that ships next to this class; a blank placeholder when it is missing.
	 */
	public static ImageIcon loadIcon(String strIconName) {
		// This passes the class as the anchor, so ImageFactory decides both how the name is
		// resolved and what a missing icon gives.
		return ImageFactory.loadIcon(ResResource.class, strIconName);
	}

	/**
	 * As loadIcon, but a missing icon gives null when bBlankIfMissing is false.
	 */
	public static ImageIcon loadIcon(String strIconName, boolean bBlankIfMissing) {
		// Class.getResource looks up a relative name beside this class and a name with a leading
		// slash from the classpath root. When bBlankIfMissing is true, this check is skipped.
		if (!bBlankIfMissing && (strIconName == null || ResResource.class.getResource(strIconName) == null)) {
			return null;
		}
		// A null name can reach this point only when bBlankIfMissing is true.
		return loadIcon(strIconName);
	}
}
