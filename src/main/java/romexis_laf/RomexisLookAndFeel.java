/*
 * A Metal look and feel that also supplies the application's font, 12-point plain sans serif, and
 * the hint value for antialiased text, for code that draws text itself.
 */
package romexis_laf;

import java.awt.Font;
import java.awt.RenderingHints;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The application look and feel, on the Metal look and feel, with its font and text
 * antialiasing.
 */
public class RomexisLookAndFeel extends MetalLookAndFeel
{
	private static final String	FONT_NAME	= Font.SANS_SERIF;
	private static final Font	FONT		= new Font(FONT_NAME, Font.PLAIN, 12);

	public static String getFontName()
	{
		return FONT_NAME;
	}

	public static Font getFont()
	{
		return FONT;
	}

	/** The RenderingHints value for KEY_TEXT_ANTIALIASING. */
	public static Object getTextAntialias()
	{
		return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	}
}
