/*
 * Holds texts shared across modules in public static fields and loads icons from this class's
 * package. reload() fetches the bundle named by MESSAGE_FILE and assigns each field from the key
 * that has its own name. The static block runs it on first use, so fields are filled before
 * outside code reads them. Another reload() reassigns all of them. loadIcon() is independent of
 * the bundle.
 */
package belsatec.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

import romexis_laf.ImageFactory;

/**
 * Strings and icons shared by the modules, read from their bundle by reload().
 */
public class ResBase extends RxRes {

	/**
	 * The fields are not final so reload() can reassign them; each is declared in alphabetical
	 * order and assigned in the same order below, which makes a missing assignment easy to spot.
	 */
	public static String E_IMAGE_RETRIEVE_FAILED;
	public static String L_ALL_PARAMETERS;
	public static String L_AVERAGE;
	public static String L_CAPTURE_WORKSTATION;
	public static String L_CHILD_MODE;
	public static String L_CLOUD_SETUP;
	public static String L_CLOUD_SOURCE;
	public static String L_COMMENTS;
	public static String L_COMMITMENT;
	public static String L_CR_SCANNER;
	public static String L_DESTINATION;
	public static String L_DEVICE_NAME;
	public static String L_DICOM;
	public static String L_DICOM_PARAMETERS;
	public static String L_DIDAPI_PARAMETERS;
	public static String L_EQN_VALUE;
	public static String L_EXPOSURE_DATE;
	public static String L_FAILED;
	public static String L_FAILURE;
	public static String L_FILENAME;
	public static String L_FILE_INFO;
	public static String L_FLIP_HORIZONTALLY;
	public static String L_FOLDER;
	public static String L_FRAME;
	public static String L_IMAGE_CAPTURER;
	public static String L_IMAGE_INSTANCE_UID;
	public static String L_IMAGE_IS_SCHEDULED_TO_BE_STORED;
	public static String L_IMAGE_PARAMETERS;
	public static String L_IMAGE_PROPERTIES;
	public static String L_IMAGE_SOURCE;
	public static String L_IMPORTED;
	public static String L_JAW_SHAPE;
	public static String L_JAW_SHAPE_NORMAL;
	public static String L_JAW_SHAPE_PROTRUSIVE;
	public static String L_JAW_SHAPE_SQUARE;
	public static String L_JAW_SIZE;
	public static String L_JAW_SIZE_LARGE;
	public static String L_JAW_SIZE_NARROW;
	public static String L_JAW_SIZE_NORMAL;
	public static String L_LAYER;
	public static String L_LAYER_POSITION;
	public static String L_LEFT_ANGLE;
	public static String L_LEFT_POS;
	public static String L_LTA;
	public static String L_MAGNIFICATION;
	public static String L_MIRROR;
	public static String L_MIRRORED;
	public static String L_NUMBER_OF_FRAMES;
	public static String L_OK;
	public static String L_ORIENTATION;
	public static String L_PA_RULER;
	public static String L_PM_CAMERA;
	public static String L_PM_SENSOR;
	public static String L_PREGNANT_DURING_EXPOSURE;
	public static String L_PROGRAM;
	public static String L_PROGRAM_MAIN_NAME;
	public static String L_PROGRAM_SUB_NAME;
	public static String L_RESOLUTION;
	public static String L_RIGHT_ANGLE;
	public static String L_RIGHT_POS;
	public static String L_ROTATION_ANGLE;
	public static String L_SEGMENTATION_MASK_X;
	public static String L_SEGMENTATION_MASK_Y;
	public static String L_SENSOR_TYPE;
	public static String L_SERIES_INSTANCE_UID;
	public static String L_STATUS;
	public static String L_STD_DEV;
	public static String L_STORAGE_STATUS;
	public static String L_STUDY_INSTANCE_UID;
	public static String L_SUCCESS;
	public static String L_SW_VERSION;
	public static String L_TOMO_ANGLE;
	public static String L_TOMO_DISTANCE;
	public static String L_TOMO_JAW;
	public static String L_TOMO_JAW_BOTH;
	public static String L_TOMO_JAW_LOWER;
	public static String L_TOMO_JAW_UPPER;
	public static String L_TOMO_LAYER_THICKNESS;
	public static String L_TOMO_LEFT;
	public static String L_TOMO_NARROW;
	public static String L_TOMO_RIGHT;
	public static String L_TOMO_SIDE;
	public static String L_TOMO_SIZE;
	public static String L_TOMO_SIZE_FULL;
	public static String L_TOMO_SIZE_STANDARD;
	public static String L_TOMO_TARGET;
	public static String L_TOMO_TRANS;
	public static String L_TOMO_TYPE;
	public static String L_TOMO_X;
	public static String L_TOMO_Y;
	public static String L_TOOLBAR_2DIMAGING_HORIZONTAL;
	public static String L_TOOLBAR_3DIMAGING_HORIZONTAL;
	public static String L_TOOTH_SITES;
	public static String L_TWAIN;
	public static String L_XRAY_PARAMETERS;
	public static String T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE;
	public static String T_IMAGE_OPEN;
	public static String T_IMAGE_STACK;
	public static String T_OPEN_AS_A_STACK;
	public static String T_SC_CLASS_INSTANCE_CONFLICT;
	public static String T_SC_DUPLICATE_TRANSACTION_UID;
	public static String T_SC_NO_SUCH_OBJECT_INSTANCE;
	public static String T_SC_PROCESSING_FAILURE;
	public static String T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
	public static String T_SC_RESOURCE_LIMITATION;
	public static String T_SC_SUCCESS;
	/**
	 * A field added to this list without a matching line in reload() stays null for every reader.
	 */
	public static String T_SC_UNKNOWN_FAILURE;

	/**
	 * Bundle base name passed to getResBundle() on every reload.
	 */
	static final String MESSAGE_FILE = "belsatec.res.ResBase";

	/**
	 * Private, since the class holds only static members.
	 */
	private ResBase() {
	}

	static {
		// This block follows every field declaration, so a field later given an initializer is set
		// before reload() and then overwritten by it; an initializer placed after this block would
		// overwrite the loaded text instead.
		reload();
	}

	/**
	 * Reload the resources.
	 */
	public static void reload() {
		// The bundle is fetched once per reload, and every key below is read from it.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// Each key string equals its field name; renaming either one breaks the lookup for that
		// field.
		E_IMAGE_RETRIEVE_FAILED = getResString(bundle, "E_IMAGE_RETRIEVE_FAILED");
		L_ALL_PARAMETERS = getResString(bundle, "L_ALL_PARAMETERS");
		L_AVERAGE = getResString(bundle, "L_AVERAGE");
		L_CAPTURE_WORKSTATION = getResString(bundle, "L_CAPTURE_WORKSTATION");
		L_CHILD_MODE = getResString(bundle, "L_CHILD_MODE");
		L_CLOUD_SETUP = getResString(bundle, "L_CLOUD_SETUP");
		L_CLOUD_SOURCE = getResString(bundle, "L_CLOUD_SOURCE");
		L_COMMENTS = getResString(bundle, "L_COMMENTS");
		L_COMMITMENT = getResString(bundle, "L_COMMITMENT");
		L_CR_SCANNER = getResString(bundle, "L_CR_SCANNER");
		L_DESTINATION = getResString(bundle, "L_DESTINATION");
		L_DEVICE_NAME = getResString(bundle, "L_DEVICE_NAME");
		L_DICOM = getResString(bundle, "L_DICOM");
		L_DICOM_PARAMETERS = getResString(bundle, "L_DICOM_PARAMETERS");
		L_DIDAPI_PARAMETERS = getResString(bundle, "L_DIDAPI_PARAMETERS");
		L_EQN_VALUE = getResString(bundle, "L_EQN_VALUE");
		L_EXPOSURE_DATE = getResString(bundle, "L_EXPOSURE_DATE");
		L_FAILED = getResString(bundle, "L_FAILED");
		L_FAILURE = getResString(bundle, "L_FAILURE");
		L_FILENAME = getResString(bundle, "L_FILENAME");
		L_FILE_INFO = getResString(bundle, "L_FILE_INFO");
		L_FLIP_HORIZONTALLY = getResString(bundle, "L_FLIP_HORIZONTALLY");
		L_FOLDER = getResString(bundle, "L_FOLDER");
		L_FRAME = getResString(bundle, "L_FRAME");
		L_IMAGE_CAPTURER = getResString(bundle, "L_IMAGE_CAPTURER");
		L_IMAGE_INSTANCE_UID = getResString(bundle, "L_IMAGE_INSTANCE_UID");
		L_IMAGE_IS_SCHEDULED_TO_BE_STORED = getResString(bundle, "L_IMAGE_IS_SCHEDULED_TO_BE_STORED");
		L_IMAGE_PARAMETERS = getResString(bundle, "L_IMAGE_PARAMETERS");
		L_IMAGE_PROPERTIES = getResString(bundle, "L_IMAGE_PROPERTIES");
		L_IMAGE_SOURCE = getResString(bundle, "L_IMAGE_SOURCE");
		L_IMPORTED = getResString(bundle, "L_IMPORTED");
		L_JAW_SHAPE = getResString(bundle, "L_JAW_SHAPE");
		L_JAW_SHAPE_NORMAL = getResString(bundle, "L_JAW_SHAPE_NORMAL");
		L_JAW_SHAPE_PROTRUSIVE = getResString(bundle, "L_JAW_SHAPE_PROTRUSIVE");
		L_JAW_SHAPE_SQUARE = getResString(bundle, "L_JAW_SHAPE_SQUARE");
		L_JAW_SIZE = getResString(bundle, "L_JAW_SIZE");
		L_JAW_SIZE_LARGE = getResString(bundle, "L_JAW_SIZE_LARGE");
		L_JAW_SIZE_NARROW = getResString(bundle, "L_JAW_SIZE_NARROW");
		L_JAW_SIZE_NORMAL = getResString(bundle, "L_JAW_SIZE_NORMAL");
		L_LAYER = getResString(bundle, "L_LAYER");
		L_LAYER_POSITION = getResString(bundle, "L_LAYER_POSITION");
		L_LEFT_ANGLE = getResString(bundle, "L_LEFT_ANGLE");
		L_LEFT_POS = getResString(bundle, "L_LEFT_POS");
		L_LTA = getResString(bundle, "L_LTA");
		L_MAGNIFICATION = getResString(bundle, "L_MAGNIFICATION");
		L_MIRROR = getResString(bundle, "L_MIRROR");
		L_MIRRORED = getResString(bundle, "L_MIRRORED");
		L_NUMBER_OF_FRAMES = getResString(bundle, "L_NUMBER_OF_FRAMES");
		L_OK = getResString(bundle, "L_OK");
		L_ORIENTATION = getResString(bundle, "L_ORIENTATION");
		L_PA_RULER = getResString(bundle, "L_PA_RULER");
		L_PM_CAMERA = getResString(bundle, "L_PM_CAMERA");
		L_PM_SENSOR = getResString(bundle, "L_PM_SENSOR");
		L_PREGNANT_DURING_EXPOSURE = getResString(bundle, "L_PREGNANT_DURING_EXPOSURE");
		L_PROGRAM = getResString(bundle, "L_PROGRAM");
		L_PROGRAM_MAIN_NAME = getResString(bundle, "L_PROGRAM_MAIN_NAME");
		L_PROGRAM_SUB_NAME = getResString(bundle, "L_PROGRAM_SUB_NAME");
		L_RESOLUTION = getResString(bundle, "L_RESOLUTION");
		L_RIGHT_ANGLE = getResString(bundle, "L_RIGHT_ANGLE");
		L_RIGHT_POS = getResString(bundle, "L_RIGHT_POS");
		L_ROTATION_ANGLE = getResString(bundle, "L_ROTATION_ANGLE");
		L_SEGMENTATION_MASK_X = getResString(bundle, "L_SEGMENTATION_MASK_X");
		L_SEGMENTATION_MASK_Y = getResString(bundle, "L_SEGMENTATION_MASK_Y");
		L_SENSOR_TYPE = getResString(bundle, "L_SENSOR_TYPE");
		L_SERIES_INSTANCE_UID = getResString(bundle, "L_SERIES_INSTANCE_UID");
		L_STATUS = getResString(bundle, "L_STATUS");
		L_STD_DEV = getResString(bundle, "L_STD_DEV");
		L_STORAGE_STATUS = getResString(bundle, "L_STORAGE_STATUS");
		L_STUDY_INSTANCE_UID = getResString(bundle, "L_STUDY_INSTANCE_UID");
		L_SUCCESS = getResString(bundle, "L_SUCCESS");
		L_SW_VERSION = getResString(bundle, "L_SW_VERSION");
		L_TOMO_ANGLE = getResString(bundle, "L_TOMO_ANGLE");
		L_TOMO_DISTANCE = getResString(bundle, "L_TOMO_DISTANCE");
		L_TOMO_JAW = getResString(bundle, "L_TOMO_JAW");
		L_TOMO_JAW_BOTH = getResString(bundle, "L_TOMO_JAW_BOTH");
		L_TOMO_JAW_LOWER = getResString(bundle, "L_TOMO_JAW_LOWER");
		L_TOMO_JAW_UPPER = getResString(bundle, "L_TOMO_JAW_UPPER");
		L_TOMO_LAYER_THICKNESS = getResString(bundle, "L_TOMO_LAYER_THICKNESS");
		L_TOMO_LEFT = getResString(bundle, "L_TOMO_LEFT");
		L_TOMO_NARROW = getResString(bundle, "L_TOMO_NARROW");
		L_TOMO_RIGHT = getResString(bundle, "L_TOMO_RIGHT");
		L_TOMO_SIDE = getResString(bundle, "L_TOMO_SIDE");
		L_TOMO_SIZE = getResString(bundle, "L_TOMO_SIZE");
		L_TOMO_SIZE_FULL = getResString(bundle, "L_TOMO_SIZE_FULL");
		L_TOMO_SIZE_STANDARD = getResString(bundle, "L_TOMO_SIZE_STANDARD");
		L_TOMO_TARGET = getResString(bundle, "L_TOMO_TARGET");
		L_TOMO_TRANS = getResString(bundle, "L_TOMO_TRANS");
		L_TOMO_TYPE = getResString(bundle, "L_TOMO_TYPE");
		L_TOMO_X = getResString(bundle, "L_TOMO_X");
		L_TOMO_Y = getResString(bundle, "L_TOMO_Y");
		L_TOOLBAR_2DIMAGING_HORIZONTAL = getResString(bundle, "L_TOOLBAR_2DIMAGING_HORIZONTAL");
		L_TOOLBAR_3DIMAGING_HORIZONTAL = getResString(bundle, "L_TOOLBAR_3DIMAGING_HORIZONTAL");
		L_TOOTH_SITES = getResString(bundle, "L_TOOTH_SITES");
		L_TWAIN = getResString(bundle, "L_TWAIN");
		L_XRAY_PARAMETERS = getResString(bundle, "L_XRAY_PARAMETERS");
		T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE = getResString(bundle, "T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE");
		T_IMAGE_OPEN = getResString(bundle, "T_IMAGE_OPEN");
		T_IMAGE_STACK = getResString(bundle, "T_IMAGE_STACK");
		T_OPEN_AS_A_STACK = getResString(bundle, "T_OPEN_AS_A_STACK");
		T_SC_CLASS_INSTANCE_CONFLICT = getResString(bundle, "T_SC_CLASS_INSTANCE_CONFLICT");
		T_SC_DUPLICATE_TRANSACTION_UID = getResString(bundle, "T_SC_DUPLICATE_TRANSACTION_UID");
		T_SC_NO_SUCH_OBJECT_INSTANCE = getResString(bundle, "T_SC_NO_SUCH_OBJECT_INSTANCE");
		T_SC_PROCESSING_FAILURE = getResString(bundle, "T_SC_PROCESSING_FAILURE");
		T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED = getResString(bundle, "T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED");
		T_SC_RESOURCE_LIMITATION = getResString(bundle, "T_SC_RESOURCE_LIMITATION");
		T_SC_SUCCESS = getResString(bundle, "T_SC_SUCCESS");
		T_SC_UNKNOWN_FAILURE = getResString(bundle, "T_SC_UNKNOWN_FAILURE");
	}

	/**
	 * Loads an icon that ships next to this class; a blank placeholder when it is missing.
	 */
	public static ImageIcon loadIcon(String strIconName) {
		// Passing ResBase.class makes the name resolve relative to this class's package.
		return ImageFactory.loadIcon(ResBase.class, strIconName);
	}
}
