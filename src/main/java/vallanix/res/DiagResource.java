/*
 * Loads localized diagnostic and summary strings into public static fields by reflection. reload
 * fetches the bundle and sets every public field from the key that has the field's own name.
 * Adding a string therefore needs only a new public static field and a matching key, with no line
 * in reload. The static block fills the fields when the class is first initialized. A later call
 * to reload replaces every value from a freshly fetched bundle.
 */
package vallanix.res;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Strings of the dental unit monitoring, diagnostics and summaries, each field read by reload()
 * from the key of its own name.
 */
public class DiagResource extends RxRes {

	public static String E_MSG_FIRMWARE_FILE;
	public static String L_ALL;
	public static String L_BTN_SHOW_GRAPH;
	public static String L_CAPTION_CLEANINGS;
	public static String L_CAPTION_INSTRUMENTS;
	public static String L_CAPTION_SERVICE_HISTORY;
	public static String L_CAPTION_UNIT;
	public static String L_CLEAR;
	public static String L_CURRENT;
	public static String L_DELETE_SETTING;
	public static String L_DIAGNOSTIC_CODE;
	public static String L_DIAGNOSTIC_CONDITION_ASSERTED;
	public static String L_DIAGNOSTIC_CONDITION_NEGATED;
	public static String L_DIAGNOSTIC_TEXT;
	public static String L_EVENTS_FOUND;
	public static String L_EVENT_OFF_TIME;
	public static String L_EVENT_TYPE;
	public static String L_FIND_FILES;
	public static String L_FLUSH_FINISHED;
	public static String L_FLUSH_STARTED;
	public static String L_FROM_DATE;
	public static String L_GRAPH_BACKREST;
	public static String L_GRAPH_INSTR;
	public static String L_GRAPH_NO_DATA;
	public static String L_GRAPH_OPLIGHT;
	public static String L_GRAPH_SEAT;
	public static String L_GRAPH_SHOWING;
	public static String L_GRAPH_SUCTION;
	public static String L_GRAPH_SYRINGE;
	public static String L_HELP_EVENT;
	public static String L_INSTR_FLUSH;
	public static String L_INSTR_FLUSH_FINISHED;
	public static String L_LIMIT;
	public static String L_LONG_INSTR_FLUSH_FINISHED;
	public static String L_ROOM_NAME;
	public static String L_SELECT_DENTAL_UNITS;
	public static String L_SELECT_FIRMWARE;
	public static String L_SELECT_SETTING;
	public static String L_SELECT_UNIT;
	public static String L_SHORT_INSTR_FLUSH_FINISHED;
	public static String L_STATUS_ERROR;
	public static String L_STATUS_NO_CONNECTION;
	public static String L_STATUS_OK;
	public static String L_STATUS_PATIENT_SELECTED;
	public static String L_STATUS_TRIGGERED;
	public static String L_STATUS_UNKNOWN;
	public static String L_STATUS_USER_LOGGED_IN;
	public static String L_SUCTION_CLEANING;
	public static String L_SUCTION_FLUSH_CONFIRMED;
	public static String L_TOTAL;
	public static String L_TT_CLOSE_GRAPH;
	public static String L_UNIT;
	public static String L_UNTIL_DATE;
	public static String L_UPDATE_SELECTED_UNITS;
	public static String L_VIEW_DIAGN_LOG_ALL;
	public static String L_VIEW_DIAGN_LOG_WCS;
	public static String L_WATERLINE_CLEANING;
	public static String MSG_CLOSE_UPDATE_DLG;
	public static String TT_GRAPH_BACKREST_ANGLE;
	public static String TT_GRAPH_NO_INSTR_SELECTED;
	public static String TT_GRAPH_OPLIGHT_LEVEL;
	public static String TT_GRAPH_SEAT_HEIGHT;
	public static String TT_GRAPH_SUCTION;
	public static String TT_GRAPH_SYRINGE;
	public static String T_HEADER_NO_ERGODATA;
	public static String T_MSG_NO_ERGODATA;
	public static String T_MSG_NO_SUMMARYDATA;
	public static String T_MSG_UNABLE_TO_CONNECT;

	/**
	 * This is package-private, so getFields does not return it and reload never overwrites it.
	 */
	static final String MESSAGE_FILE = "vallanix.res.DiagResource";

	/**
	 * The private constructor means no instance can be made; all members are static.
	 */
	private DiagResource() {
	}

	static {
		reload();
	}

	public static void reload() {
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		try {
			// getFields returns every public field, including public ones inherited from RxRes,
			// and all of them get set. A public final field would make set throw
			// IllegalAccessException.
			for (Field f : DiagResource.class.getFields())
				f.set(null, getResString(bundle, f.getName()));
		} catch (IllegalAccessException e) {
			// The wrapping makes the exception unchecked. When thrown from the static block, it
			// reaches the first user of the class as ExceptionInInitializerError.
			throw new IllegalStateException(e);
		}
	}
}
