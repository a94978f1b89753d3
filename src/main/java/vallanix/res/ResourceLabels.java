/*
 * Loads localized field labels into public static fields, assigned one by one in reload from keys
 * spelled like the fields. The static block fills them on first initialization. TableModelPatient
 * matches headers against L_PersonID, L_LastName, L_FirstName, L_DateOfBirth and L_Gender, and
 * ChangePasswordDlg builds its labels from L_Username and L_Password.
 */
package vallanix.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Field labels of persons, users and devices, read from their bundle by reload().
 */
public class ResourceLabels extends RxRes {

	public static String L_DateOfBirth;
	public static String L_DeviceName;
	public static String L_EndDate;
	public static String L_EventDate;
	public static String L_EventType;
	public static String L_FirstName;
	public static String L_Gender;
	public static String L_IsPrimary;
	public static String L_LastName;
	public static String L_Password;
	public static String L_PersonID;
	public static String L_SerialNumber;
	public static String L_Title;
	public static String L_Username;

	static final String MESSAGE_FILE = "vallanix.res.ResourceLabels";

	private ResourceLabels() {
	}

	static {
		reload();
	}

	/**
	 * Reload the resources.
	 */
	public static void reload() {
		// A field left out of the list below stays null after reload.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		L_DateOfBirth = getResString(bundle, "L_DateOfBirth");
		L_DeviceName = getResString(bundle, "L_DeviceName");
		L_EndDate = getResString(bundle, "L_EndDate");
		L_EventDate = getResString(bundle, "L_EventDate");
		L_EventType = getResString(bundle, "L_EventType");
		L_FirstName = getResString(bundle, "L_FirstName");
		L_Gender = getResString(bundle, "L_Gender");
		L_IsPrimary = getResString(bundle, "L_IsPrimary");
		L_LastName = getResString(bundle, "L_LastName");
		L_Password = getResString(bundle, "L_Password");
		L_PersonID = getResString(bundle, "L_PersonID");
		L_SerialNumber = getResString(bundle, "L_SerialNumber");
		L_Title = getResString(bundle, "L_Title");
		L_Username = getResString(bundle, "L_Username");
	}
}
