/*
 * Holds the application's toolbar and icon image file names as fixed constants, and its
 * user-visible text as public static strings that the rest of the program reads directly. The
 * image names are passed to loadIcon, which hands them with this class to the image factory. The
 * text fields start out null. The static initializer runs reload once, when the class is first
 * initialized. reload fetches the bundle named by MESSAGE_FILE through the inherited getResBundle,
 * then copies one entry into each field through getResString, using a key equal to the field's own
 * name. Calling reload again reassigns the text fields from a newly fetched bundle, and the
 * private constructor keeps the class from being instantiated.
 */
package belsatec.res.app;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

// **********************************************************
// 1. General
// **********************************************************
public class ResApp extends RxRes {

	// **********************************************************
	// 2. Toolbar Buttons
	// **********************************************************

	// Default

	public static final String		ICON_TB_LOGIN									= "tb_login.png";
	/**
	 * Default-state toolbar images, each a tb_ stem plus .png. The selected and disabled blocks
	 * below repeat the same stems with _s and _d suffixes, so one button that shows all three
	 * states takes one constant from each block.
	 */
	public static final String		ICON_TB_LOGOUT									= "tb_logout.png";
	public static final String		ICON_TB_OPTIONS									= "tb_options.png";

	/**
	 * These four, like the groups after them, are only visually grouped; nothing in the code ties
	 * a constant to its neighbours.
	 */
	public static final String		ICON_TB_PATIENTS								= "tb_patients.png";
	public static final String		ICON_TB_FILES									= "tb_files.png";
	public static final String		ICON_TB_APP_BOOK								= "tb_app_book.png";
	public static final String		ICON_TB_CLINIC									= "tb_clinic.png";

	public static final String		ICON_TB_XRAY									= "tb_xray.png";
	public static final String		ICON_TB_IMG3D									= "tb_img3d.png";
	public static final String		ICON_TB_RADIOLOGY								= "tb_radiology.png";
	public static final String		ICON_TB_RECORD									= "tb_record.png";

	/**
	 * From ICON_TB_CC_OVERVIEW on, the file names do not follow the constant names. CC_OVERVIEW
	 * points to tb_clinic_layout, and the other CC_ constants drop the cc part, so search by the
	 * string value when tracing a file on disk.
	 */
	public static final String		ICON_TB_IMPLANT									= "tb_implant.png";
	public static final String		ICON_TB_EDU										= "tb_edu.png";
	public static final String		ICON_TB_SCHEDULING								= "tb_scheduling.png";
	public static final String		ICON_TB_CC_OVERVIEW								= "tb_clinic_layout.png";
	public static final String		ICON_TB_CC_UNIT									= "tb_unit.png";
	public static final String		ICON_TB_CC_LOG									= "tb_log.png";
	public static final String		ICON_TB_CC_SUMMARY								= "tb_summary.png";
	public static final String		ICON_TB_CC_INFO									= "tb_info.png";

	// Selected

	public static final String		ICON_TB_LOGIN_S									= "tb_login_s.png";
	/**
	 * Selected-state variants: each value is the default name with _s inserted before .png, so
	 * tb_login.png becomes tb_login_s.png. When adding a toolbar image, add it here and in the
	 * disabled block too, so every state has a file name.
	 */
	public static final String		ICON_TB_LOGOUT_S								= "tb_logout_s.png";
	public static final String		ICON_TB_OPTIONS_S								= "tb_options_s.png";

	public static final String		ICON_TB_PATIENTS_S								= "tb_patients_s.png";
	public static final String		ICON_TB_FILES_S									= "tb_files_s.png";
	public static final String		ICON_TB_APP_BOOK_S								= "tb_app_book_s.png";
	public static final String		ICON_TB_CLINIC_S								= "tb_clinic_s.png";

	/**
	 * Same stems as the default xray, img3d, radiology and record entries, in the same order,
	 * which makes the three blocks easy to compare line by line.
	 */
	public static final String		ICON_TB_XRAY_S									= "tb_xray_s.png";
	public static final String		ICON_TB_IMG3D_S									= "tb_img3d_s.png";
	public static final String		ICON_TB_RADIOLOGY_S								= "tb_radiology_s.png";
	public static final String		ICON_TB_RECORD_S								= "tb_record_s.png";

	public static final String		ICON_TB_IMPLANT_S								= "tb_implant_s.png";
	public static final String		ICON_TB_EDU_S									= "tb_edu_s.png";
	public static final String		ICON_TB_SCHEDULING_S							= "tb_scheduling_s.png";
	/**
	 * Keeps the tb_clinic_layout stem of the default overview image rather than one built from the
	 * constant's name.
	 */
	public static final String		ICON_TB_CC_OVERVIEW_S							= "tb_clinic_layout_s.png";
	public static final String		ICON_TB_CC_UNIT_S								= "tb_unit_s.png";
	public static final String		ICON_TB_CC_LOG_S								= "tb_log_s.png";
	public static final String		ICON_TB_CC_SUMMARY_S							= "tb_summary_s.png";
	public static final String		ICON_TB_CC_INFO_S								= "tb_info_s.png";

	// Disabled

	public static final String		ICON_TB_LOGIN_D									= "tb_login_d.png";
	/**
	 * Disabled-state variants: _d goes before .png, so tb_xray.png becomes tb_xray_d.png. These
	 * names are plain strings, and the compiler does not check that a matching file exists.
	 */
	public static final String		ICON_TB_LOGOUT_D								= "tb_logout_d.png";
	public static final String		ICON_TB_OPTIONS_D								= "tb_options_d.png";

	public static final String		ICON_TB_PATIENTS_D								= "tb_patients_d.png";
	public static final String		ICON_TB_FILES_D									= "tb_files_d.png";
	public static final String		ICON_TB_APP_BOOK_D								= "tb_app_book_d.png";
	public static final String		ICON_TB_CLINIC_D								= "tb_clinic_d.png";

	public static final String		ICON_TB_XRAY_D									= "tb_xray_d.png";
	public static final String		ICON_TB_IMG3D_D									= "tb_img3d_d.png";
	public static final String		ICON_TB_RADIOLOGY_D								= "tb_radiology_d.png";
	public static final String		ICON_TB_RECORD_D								= "tb_record_d.png";

	public static final String		ICON_TB_IMPLANT_D								= "tb_implant_d.png";
	public static final String		ICON_TB_EDU_D									= "tb_edu_d.png";
	public static final String		ICON_TB_SCHEDULING_D							= "tb_scheduling_d.png";
	/**
	 * Like its default and selected counterparts, this uses the tb_clinic_layout stem.
	 */
	public static final String		ICON_TB_CC_OVERVIEW_D							= "tb_clinic_layout_d.png";
	public static final String		ICON_TB_CC_UNIT_D								= "tb_unit_d.png";
	public static final String		ICON_TB_CC_LOG_D								= "tb_log_d.png";
	public static final String		ICON_TB_CC_SUMMARY_D							= "tb_summary_d.png";
	public static final String		ICON_TB_CC_INFO_D								= "tb_info_d.png";

	// **********************************************************
	// 5. Icons
	// **********************************************************

	public static final String		ICON_ROME										= "i_rome.gif";
	/**
	 * Unlike the toolbar names these use an i_ prefix. ICON_ROME above is the only .gif here, and
	 * this name keeps mixed case, so the shipped file must be spelled exactly i_ClinicCare.png
	 * wherever file names are case-sensitive.
	 */
	public static final String		ICON_CLINIC_CARE								= "i_ClinicCare.png";
	/**
	 * Each quick-launch image comes as a triple: the base name, an _h variant and an _s variant,
	 * all with the i_quick_launch_ stem. Keep the three together when adding or renaming an entry.
	 */
	public static final String		ICON_QUICK_LAUNCH_NOBEL							= "i_quick_launch_nobel.png";
	public static final String		ICON_QUICK_LAUNCH_NOBEL_H						= "i_quick_launch_nobel_h.png";
	public static final String		ICON_QUICK_LAUNCH_NOBEL_S						= "i_quick_launch_nobel_s.png";
	public static final String		ICON_QUICK_LAUNCH_DOLPHIN						= "i_quick_launch_dolphin.png";
	public static final String		ICON_QUICK_LAUNCH_DOLPHIN_H						= "i_quick_launch_dolphin_h.png";
	public static final String		ICON_QUICK_LAUNCH_DOLPHIN_S						= "i_quick_launch_dolphin_s.png";
	public static final String		ICON_QUICK_LAUNCH_NLITEN						= "i_quick_launch_nliten.png";
	public static final String		ICON_QUICK_LAUNCH_NLITEN_H						= "i_quick_launch_nliten_h.png";
	public static final String		ICON_QUICK_LAUNCH_NLITEN_S						= "i_quick_launch_nliten_s.png";
	/**
	 * Same triple pattern as the entries above; only the stem between i_quick_launch_ and the
	 * suffix changes.
	 */
	public static final String		ICON_QUICK_LAUNCH_SIMPLANT						= "i_quick_launch_simplant.png";
	public static final String		ICON_QUICK_LAUNCH_SIMPLANT_H					= "i_quick_launch_simplant_h.png";
	public static final String		ICON_QUICK_LAUNCH_SIMPLANT_S					= "i_quick_launch_simplant_s.png";
	public static final String		ICON_QUICK_LAUNCH_CODIAGNOSTIX					= "i_quick_launch_codiagnostix.png";
	public static final String		ICON_QUICK_LAUNCH_CODIAGNOSTIX_H				= "i_quick_launch_codiagnostix_h.png";
	public static final String		ICON_QUICK_LAUNCH_CODIAGNOSTIX_S				= "i_quick_launch_codiagnostix_s.png";

	// **********************************************************
	// 6. Strings |General|Menu|Messages|Titles|Labels|
	// **********************************************************

	public static String			TIP_LOGIN;
	/**
	 * Text fields are neither final nor initialized, so each holds null until reload assigns it,
	 * and reload may replace it later. They sit above the static block on purpose. Static
	 * initializers run in source order, so an initializer on a field declared after that block
	 * would run after reload and overwrite the loaded text.
	 */
	public static String			TIP_LOGOUT;
	public static String			TIP_ADMIN;
	public static String			TIP_PATIENTS;
	public static String			TIP_FILES;
	public static String			TIP_APP_BOOK;
	public static String			TIP_CLINIC;
	public static String			TIP_RECORD;
	public static String			TIP_XRAY;
	public static String			TIP_IMG3D;
	public static String			TIP_IMPLANT;
	public static String			TIP_EDU;
	public static String			TIP_RADIOLOGY;
	public static String			TIP_FLOORPLAN;
	public static String			TIP_DEV_MONITORING;
	public static String			TIP_ERGO_GRAPH;
	public static String			TIP_LOG;
	public static String			TIP_DEV_SUMMARY;
	public static String			TIP_INSTRUCTIONS;

	/**
	 * Loaded directly after the tooltips in reload; like every text field, its bundle key is the
	 * field name spelled exactly.
	 */
	public static String			TT_RECOVER_VOL;
	public static String			TT_SELECT_PATIENT_FOR_RECOVERY;
	public static String			TT_SELECT_IMG_IN_2DMODULE;

	/**
	 * File-menu labels. The field name doubles as the key string in reload, so renaming a field
	 * means changing the key string and the bundle entry together. Otherwise the field keeps
	 * reading the old entry.
	 */
	public static String			L_FILE_MENU;
	public static String			L_EXIT_MENU;
	public static String			L_EXIT_TEXT;
	public static String			L_EXIT_TITLE;
	public static String			L_IMPORT_DICOM;
	public static String			L_IMPORT_DICOMDIR;
	public static String			L_MENU_CAPTURE;
	public static String			L_RECOVER_VOL;
	public static String			L_PARTIAL_RECONSTRUCTION;

	/**
	 * Loaded in reload between L_PARTIAL_RECONSTRUCTION and the two TIP_SELECT_ fields, mirroring
	 * this declaration order.
	 */
	public static String			L_RERECONSTRUCTION;

	/**
	 * These TIP_ fields are declared and loaded here, apart from the tooltip block at the top of
	 * the class and after the file-menu labels.
	 */
	public static String			TIP_SELECT_3D_MODULE;
	public static String			TIP_SELECT_IMAGING_MODULE;

	public static String			TIP_RECOVER_SMARTPAN;
	public static String			L_IMPORT_VOLUME;
	public static String			L_RECOVER_SMARTPAN;

	/**
	 * Later in reload these run on without the blank-line breaks used here; the declaration
	 * grouping is only visual.
	 */
	public static String			L_MENU_EMAIL;
	public static String			L_ABOUT;
	public static String			L_FETCH_DATASET_FROM_RECO;
	public static String			L_SAVE_AS_DEFAULT_ENHANCEMENTS;
	public static String			L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE;
	public static String			L_LOAD_PROFACE_CALIBRATION_MODELS;
	public static String			L_SAVE_PROFACE_CALIBRATION;

	/**
	 * Module and volume failure messages. Their text comes entirely from the bundle, so whatever
	 * placeholders they contain is decided there, not here.
	 */
	public static String			MSG_3D_MODULE_NOT_INITIALIZED;
	public static String			MSG_2D_MODULE_NOT_INITIALIZED;
	public static String			MSG_FAILED_TO_RECOVER_VOLUME;
	public static String			MSG_FAILED_TO_IMPORT_RAW_VOLUME;

	public static String			MSG_FAILED_TO_SEND_EMAIL;
	/**
	 * Declared and loaded among the MSG_ fields, though its prefix is T_.
	 */
	public static String			T_CANNOT_SAVE_AUTO_ENHANCEMENTS;
	public static String			MSG_USER_HAS_NO_RIGHTS;
	public static String			MSG_OPEN_IMAGE_FIRST;
	public static String			MSG_OPEN_ONLY_ONE_IMAGE;
	public static String			MSG_ONLY_PAN_CEPH_INTRA;
	public static String			MSG_BITDEPTHS_DONT_MATCH;
	/**
	 * A label kept with the messages; reload also assigns it between MSG_BITDEPTHS_DONT_MATCH and
	 * MSG_SAVED_AS_CEPH_AUTO_ENH.
	 */
	public static String			L_DEFAULT_BIT_DEPTH;

	/**
	 * One message per image kind saved as an automatic enhancement, plus a shared failure text on
	 * the last line.
	 */
	public static String			MSG_SAVED_AS_CEPH_AUTO_ENH;
	public static String			MSG_SAVED_AS_INTRA_AUTO_ENH;
	public static String			MSG_SAVED_AS_PAN_BW_AUTO_ENH;
	public static String			MSG_SAVED_AS_PAN_AUTO_ENH;
	public static String			MSG_FAILED_TO_SAVE_AUTO_ENH;

	/**
	 * Most of these share a suffix with a TIP_ field, for example T_PATIENTS and TIP_PATIENTS.
	 * T_BOOK matches TIP_APP_BOOK, and TIP_IMPLANT and TIP_RADIOLOGY have no T_ field.
	 */
	public static String			T_PATIENTS;
	public static String			T_FILES;
	public static String			T_BOOK;
	public static String			T_RECORD;
	public static String			T_XRAY;
	public static String			T_IMG3D;
	public static String			T_CLINIC;
	public static String			T_EDU;
	public static String			T_LOGIN;
	public static String			T_LOGOUT;
	public static String			T_ADMIN;
	public static String			T_FLOORPLAN;
	public static String			T_DEV_MONITORING;
	public static String			T_ERGO_GRAPH;
	public static String			T_LOG;
	public static String			T_DEV_SUMMARY;
	public static String			T_INSTRUCTIONS;

	/**
	 * Close-patient texts. The two L_PATIENT_CUR_OPENED_BY fields are separate entries, each
	 * loaded with its own key.
	 */
	public static String			L_CLOSE_PATIENT;
	public static String			TIP_CLOSE_PATIENT;
	public static String			TIP_CLOSE_PATIENT_OPEN;
	public static String			L_PATIENT_CUR_OPENED_BY1;
	public static String			L_PATIENT_CUR_OPENED_BY2;
	public static String			L_UNKNOWN_USER;
	public static String			L_UNKNOWN_WS;

	/**
	 * Startup, licence, login and memory texts. reload assigns them in the same order as declared,
	 * which keeps the two lists easy to check against each other.
	 */
	public static String			MSG_STARTING_UP;
	public static String			MSG_MODULE_BUSY;
	public static String			T_CANT_CHANGE_MODULE;
	public static String			E_MSG_LICENSE_READ_FAILED;
	public static String			MSG_NO_FREE_LICENSES;
	public static String			T_CANT_GET_LICENSE;
	public static String			MSG_SPLASH_INIT_UI;
	public static String			MSG_SPLASH_INIT_MODULES;
	public static String			T_ERROR_CONNECTING_TO_SERVER;
	public static String			T_LOGGING_IN;
	public static String			T_UNABLE_LOGOUT;
	public static String			T_MULTIPLE_CLIENTS;
	public static String			T_LOW_MEMORY;
	public static String			T_IMPORT;

	/**
	 * Tray labels and dialog option texts, followed by the server-connection and session messages.
	 */
	public static String			L_TRAY_EXIT_CE;
	public static String			L_TRAY_OPEN_CE;
	public static String			L_DONT_WARN_AGAIN;
	public static String			L_TRY_TO_RECONNECT;
	public static String			L_LICENSED_TO;
	public static String			L_INITIALIZING;

	public static String			MSG_MAX_NUM_USERS_REACHED;
	public static String			MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS;
	public static String			MSG_WAIT;
	public static String			MSG_SPLASH_CONNECTING_TO_SERVER;
	public static String			MSG_LOW_MEMORY;

	/**
	 * The E_MSG_ prefix is kept unchanged in each key string, so the bundle entries must use it
	 * too.
	 */
	public static String			E_MSG_SESSION_TIMED_OUT_BY_SERVER;
	public static String			E_MSG_REESTABLISH_CONNECTION;
	public static String			E_MSG_UNABLE_RECONNECT;
	public static String			E_MSG_SERVER_CONNECTION_LOST;
	public static String			E_MSG_INIT_SESSION;

	/**
	 * Final group. In reload, MSG_CONTINUE_IMPORT is assigned separately after the other three.
	 */
	public static String			MSG_CANT_LOGOUT;
	public static String			E_MSG_MODULE_INIT_FAILED;
	public static String			E_MSG_OPEN_DICOM_FILE;
	public static String			MSG_CONTINUE_IMPORT;

	// **********************************************************
	// 8. Private members
	// **********************************************************

	static final String				MESSAGE_FILE									= "belsatec.res.app.ResApp";

	// **********************************************************
	// 9. Constructors
	// **********************************************************

	// Hidden constructor
	private ResApp() {};

	// **********************************************************
	// 10. Initialization
	// **********************************************************

	static
	{
		// Load the resources
		reload();
	}

	// **********************************************************
	// 13. Public methods
	// **********************************************************

	/**
	 * Reload the resources.
	 */
	public static void reload() {
		// 1. Create the resource bundle
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// 2. Load the strings
		// 2.1. Tooltips
		TIP_LOGIN = getResString(bundle, "TIP_LOGIN");
		// Every call passes the one bundle fetched above, so a single reload reads all entries
		// from the same bundle. What comes back for a key the bundle lacks is decided by the
		// inherited getResString.
		TIP_LOGOUT = getResString(bundle, "TIP_LOGOUT");
		TIP_ADMIN = getResString(bundle, "TIP_ADMIN");
		TIP_PATIENTS = getResString(bundle, "TIP_PATIENTS");
		TIP_FILES = getResString(bundle, "TIP_FILES");
		TIP_APP_BOOK = getResString(bundle, "TIP_APP_BOOK");
		TIP_CLINIC = getResString(bundle, "TIP_CLINIC");
		TIP_RECORD = getResString(bundle, "TIP_RECORD");
		TIP_XRAY = getResString(bundle, "TIP_XRAY");
		TIP_IMG3D = getResString(bundle, "TIP_IMG3D");
		// TIP_IMPLANT and TIP_RADIOLOGY are loaded here, but no T_ title is loaded for them
		// further down.
		TIP_IMPLANT = getResString(bundle, "TIP_IMPLANT");
		TIP_EDU = getResString(bundle, "TIP_EDU");
		TIP_RADIOLOGY = getResString(bundle, "TIP_RADIOLOGY");
		TIP_FLOORPLAN = getResString(bundle, "TIP_FLOORPLAN");
		TIP_DEV_MONITORING = getResString(bundle, "TIP_DEV_MONITORING");
		TIP_ERGO_GRAPH = getResString(bundle, "TIP_ERGO_GRAPH");
		TIP_LOG = getResString(bundle, "TIP_LOG");
		TIP_DEV_SUMMARY = getResString(bundle, "TIP_DEV_SUMMARY");
		TIP_INSTRUCTIONS = getResString(bundle, "TIP_INSTRUCTIONS");

		// The TT_ fields follow the tooltips immediately, matching their place in the
		// declarations.
		TT_RECOVER_VOL = getResString(bundle, "TT_RECOVER_VOL");
		TT_SELECT_PATIENT_FOR_RECOVERY = getResString(bundle, "TT_SELECT_PATIENT_FOR_RECOVERY");
		TT_SELECT_IMG_IN_2DMODULE = getResString(bundle, "TT_SELECT_IMG_IN_2DMODULE");

		// File menu
		L_FILE_MENU = getResString(bundle, "L_FILE_MENU");
		// Each key literal must equal its field name character for character, or the field is
		// filled from a different entry.
		L_EXIT_MENU = getResString(bundle, "L_EXIT_MENU");
		L_EXIT_TEXT = getResString(bundle, "L_EXIT_TEXT");
		L_EXIT_TITLE = getResString(bundle, "L_EXIT_TITLE");
		L_IMPORT_DICOM = getResString(bundle, "L_IMPORT_DICOM");
		L_IMPORT_DICOMDIR = getResString(bundle, "L_IMPORT_DICOMDIR");
		L_MENU_CAPTURE = getResString(bundle, "L_MENU_CAPTURE");
		L_RECOVER_VOL = getResString(bundle, "L_RECOVER_VOL");
		L_PARTIAL_RECONSTRUCTION = getResString(bundle, "L_PARTIAL_RECONSTRUCTION");

		// Loaded on its own, just as it is declared on its own line between the reconstruction
		// label and the module tooltips.
		L_RERECONSTRUCTION = getResString(bundle, "L_RERECONSTRUCTION");

		// These two tooltips are loaded here, not in the tooltip block above, matching where they
		// are declared.
		TIP_SELECT_3D_MODULE = getResString(bundle, "TIP_SELECT_3D_MODULE");
		TIP_SELECT_IMAGING_MODULE = getResString(bundle, "TIP_SELECT_IMAGING_MODULE");

		// From here through L_SAVE_PROFACE_CALIBRATION the assignments follow declaration order,
		// without the blank-line breaks the declarations use.
		TIP_RECOVER_SMARTPAN = getResString(bundle, "TIP_RECOVER_SMARTPAN");
		L_IMPORT_VOLUME = getResString(bundle, "L_IMPORT_VOLUME");
		L_RECOVER_SMARTPAN = getResString(bundle, "L_RECOVER_SMARTPAN");
		L_MENU_EMAIL = getResString(bundle, "L_MENU_EMAIL");
		L_ABOUT = getResString(bundle, "L_ABOUT");
		L_FETCH_DATASET_FROM_RECO = getResString(bundle, "L_FETCH_DATASET_FROM_RECO");
		L_SAVE_AS_DEFAULT_ENHANCEMENTS = getResString(bundle, "L_SAVE_AS_DEFAULT_ENHANCEMENTS");
		// The key literal sits on the next line only because of its length; it is the same string
		// as the field name.
		L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE = getResString(bundle,
				"L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE");
		L_LOAD_PROFACE_CALIBRATION_MODELS = getResString(bundle, "L_LOAD_PROFACE_CALIBRATION_MODELS");
		L_SAVE_PROFACE_CALIBRATION = getResString(bundle, "L_SAVE_PROFACE_CALIBRATION");

		// Module-state and failure messages, assigned in declaration order.
		MSG_3D_MODULE_NOT_INITIALIZED = getResString(bundle, "MSG_3D_MODULE_NOT_INITIALIZED");
		MSG_2D_MODULE_NOT_INITIALIZED = getResString(bundle, "MSG_2D_MODULE_NOT_INITIALIZED");
		MSG_FAILED_TO_RECOVER_VOLUME = getResString(bundle, "MSG_FAILED_TO_RECOVER_VOLUME");
		MSG_FAILED_TO_IMPORT_RAW_VOLUME = getResString(bundle, "MSG_FAILED_TO_IMPORT_RAW_VOLUME");
		MSG_FAILED_TO_SEND_EMAIL = getResString(bundle, "MSG_FAILED_TO_SEND_EMAIL");

		// T_CANNOT_SAVE_AUTO_ENHANCEMENTS is loaded among the messages here, just as it is
		// declared among them.
		T_CANNOT_SAVE_AUTO_ENHANCEMENTS = getResString(bundle, "T_CANNOT_SAVE_AUTO_ENHANCEMENTS");
		MSG_USER_HAS_NO_RIGHTS = getResString(bundle, "MSG_USER_HAS_NO_RIGHTS");
		MSG_OPEN_IMAGE_FIRST = getResString(bundle, "MSG_OPEN_IMAGE_FIRST");
		MSG_OPEN_ONLY_ONE_IMAGE = getResString(bundle, "MSG_OPEN_ONLY_ONE_IMAGE");
		MSG_ONLY_PAN_CEPH_INTRA = getResString(bundle, "MSG_ONLY_PAN_CEPH_INTRA");
		MSG_BITDEPTHS_DONT_MATCH = getResString(bundle, "MSG_BITDEPTHS_DONT_MATCH");
		L_DEFAULT_BIT_DEPTH = getResString(bundle, "L_DEFAULT_BIT_DEPTH");
		// The four saved-as messages and the failure message come right after L_DEFAULT_BIT_DEPTH.
		MSG_SAVED_AS_CEPH_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_CEPH_AUTO_ENH");
		MSG_SAVED_AS_INTRA_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_INTRA_AUTO_ENH");
		MSG_SAVED_AS_PAN_BW_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_PAN_BW_AUTO_ENH");
		MSG_SAVED_AS_PAN_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_PAN_AUTO_ENH");
		MSG_FAILED_TO_SAVE_AUTO_ENH = getResString(bundle, "MSG_FAILED_TO_SAVE_AUTO_ENH");

		// Title texts. Unlike the tooltips, these are loaded with T_BOOK and without implant or
		// radiology entries.
		T_PATIENTS = getResString(bundle, "T_PATIENTS");
		T_FILES = getResString(bundle, "T_FILES");
		T_BOOK = getResString(bundle, "T_BOOK");
		T_RECORD = getResString(bundle, "T_RECORD");
		T_XRAY = getResString(bundle, "T_XRAY");
		T_IMG3D = getResString(bundle, "T_IMG3D");
		T_CLINIC = getResString(bundle, "T_CLINIC");
		T_EDU = getResString(bundle, "T_EDU");
		T_LOGIN = getResString(bundle, "T_LOGIN");
		T_LOGOUT = getResString(bundle, "T_LOGOUT");
		T_ADMIN = getResString(bundle, "T_ADMIN");
		T_FLOORPLAN = getResString(bundle, "T_FLOORPLAN");
		T_DEV_MONITORING = getResString(bundle, "T_DEV_MONITORING");
		T_ERGO_GRAPH = getResString(bundle, "T_ERGO_GRAPH");
		T_LOG = getResString(bundle, "T_LOG");
		T_DEV_SUMMARY = getResString(bundle, "T_DEV_SUMMARY");
		T_INSTRUCTIONS = getResString(bundle, "T_INSTRUCTIONS");

		// Close-patient texts and the unknown-user and unknown-workstation fallbacks.
		L_CLOSE_PATIENT = getResString(bundle, "L_CLOSE_PATIENT");
		TIP_CLOSE_PATIENT = getResString(bundle, "TIP_CLOSE_PATIENT");
		TIP_CLOSE_PATIENT_OPEN = getResString(bundle, "TIP_CLOSE_PATIENT_OPEN");
		L_PATIENT_CUR_OPENED_BY1 = getResString(bundle, "L_PATIENT_CUR_OPENED_BY1");
		L_PATIENT_CUR_OPENED_BY2 = getResString(bundle, "L_PATIENT_CUR_OPENED_BY2");
		L_UNKNOWN_USER = getResString(bundle, "L_UNKNOWN_USER");
		L_UNKNOWN_WS = getResString(bundle, "L_UNKNOWN_WS");

		// Startup and licence texts, in the order declared.
		MSG_STARTING_UP = getResString(bundle, "MSG_STARTING_UP");
		MSG_MODULE_BUSY = getResString(bundle, "MSG_MODULE_BUSY");
		T_CANT_CHANGE_MODULE = getResString(bundle, "T_CANT_CHANGE_MODULE");
		E_MSG_LICENSE_READ_FAILED = getResString(bundle, "E_MSG_LICENSE_READ_FAILED");
		MSG_NO_FREE_LICENSES = getResString(bundle, "MSG_NO_FREE_LICENSES");
		T_CANT_GET_LICENSE = getResString(bundle, "T_CANT_GET_LICENSE");
		MSG_SPLASH_INIT_UI = getResString(bundle, "MSG_SPLASH_INIT_UI");
		MSG_SPLASH_INIT_MODULES = getResString(bundle, "MSG_SPLASH_INIT_MODULES");
		T_ERROR_CONNECTING_TO_SERVER = getResString(bundle, "T_ERROR_CONNECTING_TO_SERVER");
		T_LOGGING_IN = getResString(bundle, "T_LOGGING_IN");
		T_UNABLE_LOGOUT = getResString(bundle, "T_UNABLE_LOGOUT");
		T_MULTIPLE_CLIENTS = getResString(bundle, "T_MULTIPLE_CLIENTS");
		T_LOW_MEMORY = getResString(bundle, "T_LOW_MEMORY");
		T_IMPORT = getResString(bundle, "T_IMPORT");

		// Tray and dialog-option labels are followed without a break by the connection and session
		// messages, which are declared in separate groups.
		L_TRAY_EXIT_CE = getResString(bundle, "L_TRAY_EXIT_CE");
		L_TRAY_OPEN_CE = getResString(bundle, "L_TRAY_OPEN_CE");
		L_DONT_WARN_AGAIN = getResString(bundle, "L_DONT_WARN_AGAIN");
		L_TRY_TO_RECONNECT = getResString(bundle, "L_TRY_TO_RECONNECT");
		L_LICENSED_TO = getResString(bundle, "L_LICENSED_TO");
		L_INITIALIZING = getResString(bundle, "L_INITIALIZING");
		MSG_MAX_NUM_USERS_REACHED = getResString(bundle, "MSG_MAX_NUM_USERS_REACHED");
		MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS = getResString(bundle, "MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS");
		MSG_WAIT = getResString(bundle, "MSG_WAIT");
		MSG_SPLASH_CONNECTING_TO_SERVER = getResString(bundle, "MSG_SPLASH_CONNECTING_TO_SERVER");
		MSG_LOW_MEMORY = getResString(bundle, "MSG_LOW_MEMORY");
		// Session and connection error texts, loaded under their E_MSG_ keys.
		E_MSG_SESSION_TIMED_OUT_BY_SERVER = getResString(bundle, "E_MSG_SESSION_TIMED_OUT_BY_SERVER");
		E_MSG_REESTABLISH_CONNECTION = getResString(bundle, "E_MSG_REESTABLISH_CONNECTION");
		E_MSG_UNABLE_RECONNECT = getResString(bundle, "E_MSG_UNABLE_RECONNECT");
		E_MSG_SERVER_CONNECTION_LOST = getResString(bundle, "E_MSG_SERVER_CONNECTION_LOST");
		E_MSG_INIT_SESSION = getResString(bundle, "E_MSG_INIT_SESSION");

		// Logout, module-initialization and DICOM-open messages.
		MSG_CANT_LOGOUT = getResString(bundle, "MSG_CANT_LOGOUT");
		E_MSG_MODULE_INIT_FAILED = getResString(bundle, "E_MSG_MODULE_INIT_FAILED");
		E_MSG_OPEN_DICOM_FILE = getResString(bundle, "E_MSG_OPEN_DICOM_FILE");

		// Last assignment. A text field added to the declarations needs its own line in reload as
		// well, or it stays null on first load and keeps its old value on any later reload.
		MSG_CONTINUE_IMPORT = getResString(bundle, "MSG_CONTINUE_IMPORT");

	}

	/**
	 * Utility method to load the icon.
	 * @param strIconName
	 * @return ImageIcon
	 */
	public static ImageIcon loadIcon(String strIconName) {
		// getResource with a bare file name resolves against this class's package, so every icon
		// file must sit next to ResApp in belsatec/res/app. An icon that no file ships is a blank
		// placeholder. Each call builds a new ImageIcon; nothing here caches it.
		return romexis_laf.ImageFactory.loadIcon(ResApp.class, strIconName);
	}

}
