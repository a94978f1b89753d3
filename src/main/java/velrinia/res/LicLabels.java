/*
 * Loads the text of labels and tooltips for license, feature, user and permission fields from one
 * resource bundle when the class is first initialized, and exposes each text as a public static
 * final constant. The static block opens the bundle and fills every constant from the key spelled
 * the same as the constant. To add a label, declare the field, add its assignment line and add the
 * key to the bundle files.
 */
package velrinia.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Holds static constants only; the look-ups and the bundle handling come from the inherited RxRes
 * helpers getResBundle and getResString.
 */
public class LicLabels extends RxRes {
	/**
	 * Every field below is a blank final, so the static block must assign each one exactly once,
	 * or the class will not compile.
	 */
	public static final String L_FeatureID;
	public static final String L_HistoryID;
	public static final String L_UpdatedBy;
	public static final String L_UpdatedDate;
	public static final String L_UpdatedTime;
	public static final String L_ModuleID;
	public static final String L_FeatureCode;
	public static final String L_FeatureParam;
	public static final String L_LicenseID;
	public static final String L_ExpiryDate;
	public static final String L_NumberUsers;
	public static final String L_Name;
	public static final String L_Email;
	public static final String L_Dealer;
	public static final String L_Country;
	public static final String L_Comments;
	public static final String L_SoftwareID;
	public static final String L_OrderNumber;
	public static final String L_SerialNumber;
	public static final String L_UserID;
	public static final String L_FirstName;
	public static final String L_LastName;
	public static final String L_Username;
	public static final String L_Password;
	public static final String L_PermissionID;
	public static final String L_PermissionCode;
	public static final String L_ModuleCode;
	public static final String L_Tooltip_Users;
	public static final String L_Tooltip_3DBox;
	public static final String L_Tooltip_SerialInput;
	public static final String L_Tooltip_SerialAddButton;
	static {
		// The base name given to getResBundle is this class's package-qualified name, so the
		// bundle files are expected under the matching resource path.
		String MESSAGE_FILE = "velrinia.res.LicLabels";
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// Each key string is written out by hand and must match its bundle entry; a misspelt key
		// is not caught at compile time, only when the look-up runs.
		L_FeatureID = getResString(bundle, "L_FeatureID");
		L_HistoryID = getResString(bundle, "L_HistoryID");
		L_UpdatedBy = getResString(bundle, "L_UpdatedBy");
		L_UpdatedDate = getResString(bundle, "L_UpdatedDate");
		L_UpdatedTime = getResString(bundle, "L_UpdatedTime");
		L_ModuleID = getResString(bundle, "L_ModuleID");
		L_FeatureCode = getResString(bundle, "L_FeatureCode");
		L_FeatureParam = getResString(bundle, "L_FeatureParam");
		L_LicenseID = getResString(bundle, "L_LicenseID");
		L_ExpiryDate = getResString(bundle, "L_ExpiryDate");
		L_NumberUsers = getResString(bundle, "L_NumberUsers");
		L_Name = getResString(bundle, "L_Name");
		L_Email = getResString(bundle, "L_Email");
		L_Dealer = getResString(bundle, "L_Dealer");
		L_Country = getResString(bundle, "L_Country");
		L_Comments = getResString(bundle, "L_Comments");
		L_SoftwareID = getResString(bundle, "L_SoftwareID");
		L_OrderNumber = getResString(bundle, "L_OrderNumber");
		L_SerialNumber = getResString(bundle, "L_SerialNumber");
		L_UserID = getResString(bundle, "L_UserID");
		L_FirstName = getResString(bundle, "L_FirstName");
		L_LastName = getResString(bundle, "L_LastName");
		L_Username = getResString(bundle, "L_Username");
		L_Password = getResString(bundle, "L_Password");
		L_PermissionID = getResString(bundle, "L_PermissionID");
		L_PermissionCode = getResString(bundle, "L_PermissionCode");
		L_ModuleCode = getResString(bundle, "L_ModuleCode");
		L_Tooltip_Users = getResString(bundle, "L_Tooltip_Users");
		L_Tooltip_3DBox = getResString(bundle, "L_Tooltip_3DBox");
		L_Tooltip_SerialInput = getResString(bundle, "L_Tooltip_SerialInput");
		L_Tooltip_SerialAddButton = getResString(bundle,
				"L_Tooltip_SerialAddButton");
	}

	/**
	 * A private constructor as the only constructor also blocks subclasses from outside this
	 * class.
	 */
	private LicLabels() {
		// do not instantiate this class
	}

}
