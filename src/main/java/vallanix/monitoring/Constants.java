/*
 * Holds shared colors and fonts for the monitoring views and turns a numeric device status into
 * its DiagResource label.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Font;

import vallanix.res.DiagResource;

import romexis_laf.RomexisLookAndFeel;

public class Constants {
	
	/**
	 * Several constants repeat the same RGB values: this one matches INSTRUMENT_BACKGROUND,
	 * COLOR_SELECTED matches ROMEXIS_BLUE_DARK, and COLOR_IMAGE_BORDER matches
	 * ROMEXIS_BLUE_MEDIUM.
	 */
	public static final Color COLOR_BACKGROUND = new Color(238, 238, 230);
	public static final Color COLOR_SELECTED = new Color(95,  117, 169);
	public static final Color INSTRUMENT_BACKGROUND = new Color(238, 238, 230);
	public static final Color COLOR_IMAGE_BACKGROUND = new Color(245, 245, 241);
	public static final Color COLOR_IMAGE_BORDER = new Color(151, 169, 207);
	public static final Color SETTING_BACKGROUND   = INSTRUMENT_BACKGROUND;
	public static final Color ROMEXIS_BLUE_DARK = new Color(  95 ,  117,  169 );
	public static final Color ROMEXIS_BLUE_MEDIUM = new Color( 151,  169,  207 );
	/**
	 * The font family is taken from the look and feel when the class loads, while FONT_BOLD always
	 * uses Verdana.
	 */
	public static final Font FONT_SMALL = new Font (RomexisLookAndFeel.getFontName(), Font.PLAIN, 10);
	public static final Font FONT_BOLD = new Font ("Verdana", Font.BOLD, 12);

	/**
	 * Returns the display string for the given device status code,
	 * or an empty string for an unknown code.
	 */
	public static String getDeviceStatusStr(int status) {
		// Code 0 returns the unknown-status label rather than the empty string; only values
		// outside 0 to 6, such as 7 or -1, get "".
		switch (status) {

		case 0:
			return DiagResource.L_STATUS_UNKNOWN;
		case 1:
			return DiagResource.L_STATUS_NO_CONNECTION;
		case 2:
			return DiagResource.L_STATUS_OK;
		case 3:
			return DiagResource.L_STATUS_ERROR;
		case 4:
			return DiagResource.L_STATUS_USER_LOGGED_IN;
		case 5:
			return DiagResource.L_STATUS_PATIENT_SELECTED;
		case 6:
			return DiagResource.L_STATUS_TRIGGERED;
		}
		return "";
	}

}
