/*
 * Loads three tool tip strings from the bundle into public static fields when the class is first
 * used.
 */
package beltalio.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/** Tool tips of the control panel buttons. */
public class ControlPanelRes extends RxRes {
	public static String SAVE_UNIT_SETTINGS;
	public static String LOAD_UNIT_SETTINGS;
	public static String DELETE_UNIT_SETTINGS;

	static {
		reload();
	}

	/**
	 * Can be called again to refill the fields; code that reads the static fields afterwards sees
	 * the new strings.
	 */
	public static void reload() {
		ResourceBundle bundle = getResBundle("beltalio.res.ControlPanelRes");
		SAVE_UNIT_SETTINGS = getResString(bundle, "SAVE_UNIT_SETTINGS");
		LOAD_UNIT_SETTINGS = getResString(bundle, "LOAD_UNIT_SETTINGS");
		DELETE_UNIT_SETTINGS = getResString(bundle, "DELETE_UNIT_SETTINGS");
	}
}
