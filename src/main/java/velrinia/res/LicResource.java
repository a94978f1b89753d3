/*
 * Loads the texts the license tool uses for search options, dialog titles, prompts and error
 * messages from its own resource bundle, once, at class initialization. Each public static final
 * constant is filled from the key with the same name. The prefixes group the texts: L_ for labels
 * and titles, MSG_ for prompts and notices, E_ for error texts. Some names, such as L_FeatureCode
 * and L_NumberUsers, also exist in LicLabels, but they are read from this class's separate bundle
 * and can hold different text.
 */
package velrinia.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Unlike LicLabels, which names data fields, these constants cover actions, searches and
 * user-facing messages.
 */
public class LicResource extends RxRes {
	/**
	 * All fields are blank finals, and each needs exactly one assignment in the static block below
	 * for the class to compile.
	 */
	public static final String L_EndUser;
	public static final String L_SupportedFeatures;
	public static final String L_Permissions;
	public static final String L_FeatureCode;
	public static final String L_FindByEndUser;
	public static final String L_FindByDealer;
	public static final String L_FindByCountry;
	public static final String L_FindByOrderNumber;
	public static final String L_NumberUsers;
	public static final String MSG_SelectLicense;
	public static final String MSG_CreateLicenseFile;
	public static final String MSG_FileExists;
	public static final String MSG_OverwriteFile;
	public static final String MSG_NumberUsersRequired;
	public static final String E_CreateFile;
	public static final String E_InvalidUser;
	public static final String E_InvalidUsername;
	public static final String E_InvalidPassword;
	public static final String E_LoginError;
	public static final String L_Find;
	public static final String L_NewLicense;
	public static final String L_EditLicense;
	public static final String L_CreateLicenseFile;
	public static final String L_FindByFeature;
	public static final String L_FindByComments;
	public static final String L_FindBySerialNumber;
	public static final String L_FindByUser;
	public static final String L_FindByActive;
	public static final String L_LicenseHistory;
	public static final String L_DeleteLicense;
	/**
	 * LicenseApp uses this text as the title of the warning it shows when the second remote proxy
	 * cannot be obtained after login.
	 */
	public static final String E_LeanConnection;
	public static final String MSG_InsertOrderNumber;
	public static final String E_RemoteConnection;
	static {
		// The base name matches this class's qualified name and is resolved through the inherited
		// getResBundle helper.
		String MESSAGE_FILE = "velrinia.res.LicResource";
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// The assignment order does not follow the declaration order; this is harmless, since each
		// assignment is independent of the others.
		L_EndUser = getResString(bundle, "L_EndUser");
		L_SupportedFeatures = getResString(bundle, "L_SupportedFeatures");
		L_Permissions = getResString(bundle, "L_Permissions");
		L_FeatureCode = getResString(bundle, "L_FeatureCode");
		L_FindByEndUser = getResString(bundle, "L_FindByEndUser");
		L_FindByDealer = getResString(bundle, "L_FindByDealer");
		L_FindByCountry = getResString(bundle, "L_FindByCountry");
		L_FindByOrderNumber = getResString(bundle, "L_FindByOrderNumber");
		L_FindByComments = getResString(bundle, "L_FindByComments");
		L_NumberUsers = getResString(bundle, "L_NumberUsers");
		MSG_SelectLicense = getResString(bundle, "MSG_SelectLicense");
		MSG_CreateLicenseFile = getResString(bundle, "MSG_CreateLicenseFile");
		MSG_FileExists = getResString(bundle, "MSG_FileExists");
		MSG_OverwriteFile = getResString(bundle, "MSG_OverwriteFile");
		// The argument wraps onto a second line only for length; the key is still identical to the
		// field name.
		MSG_NumberUsersRequired = getResString(bundle,
				"MSG_NumberUsersRequired");
		E_CreateFile = getResString(bundle, "E_CreateFile");
		E_InvalidUser = getResString(bundle, "E_InvalidUser");
		E_InvalidUsername = getResString(bundle, "E_InvalidUsername");
		E_InvalidPassword = getResString(bundle, "E_InvalidPassword");
		E_LoginError = getResString(bundle, "E_LoginError");
		L_Find = getResString(bundle, "L_Find");
		L_NewLicense = getResString(bundle, "L_NewLicense");
		L_EditLicense = getResString(bundle, "L_EditLicense");
		L_CreateLicenseFile = getResString(bundle, "L_CreateLicenseFile");
		L_FindByFeature = getResString(bundle, "L_FindByFeature");
		L_FindBySerialNumber = getResString(bundle, "L_FindBySerialNumber");
		L_FindByActive = getResString(bundle, "L_FindByActive");
		L_FindByUser = getResString(bundle, "L_FindByUser");
		L_LicenseHistory = getResString(bundle, "L_LicenseHistory");
		L_DeleteLicense = getResString(bundle, "L_DeleteLicense");
		E_LeanConnection = getResString(bundle, "E_LeanConnection");
		MSG_InsertOrderNumber = getResString(bundle, "MSG_InsertOrderNumber");
		E_RemoteConnection = getResString(bundle, "E_RemoteConnection");
	}

	/**
	 * Only static members are used, so the class needs no instances, and the private constructor
	 * also blocks outside subclasses.
	 */
	private LicResource() {
		// do not instantiate this class
	}

}
