/*
 * Holds a colour shared as the instrument views' background.
 */
package beltalio;

import java.awt.Color;

public class UIConstants {
	public static final Color INSTRUMENT_BACKGROUND = new Color(238, 238, 230);
}
