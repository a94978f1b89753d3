/*
 * Holds the shared colours of the look and feel as constants; the class is never instantiated.
 */
package romexis_laf;

import java.awt.Color;

/**
 * Colours of the look and feel.
 */
public class LAFConstants
{
	/** Background of tab pages and tool panels. */
	public static final Color	TAB_BLUE					= new Color(71, 93, 150);
	/** Text on the dark navigator bar. */
	public static final Color	NAVIGATO_BUTTON_FONT_COLOR	= new Color(230, 230, 230);

	private LAFConstants()
	{
	}
}
