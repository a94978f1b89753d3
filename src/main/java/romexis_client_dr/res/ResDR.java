/*
 * Loads an icon that ships beside this class, through ImageFactory.
 */
package romexis_client_dr.res;

import javax.swing.ImageIcon;

import romexis_laf.ImageFactory;

/**
 * Icons of the dental record.
 */
public class ResDR {
	public static ImageIcon loadIcon(String strIconName) {
		return ImageFactory.loadIcon(ResDR.class, strIconName);
	}
}
