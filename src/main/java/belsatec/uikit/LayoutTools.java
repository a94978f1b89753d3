/*
 * Static sizing helpers for BoxLayout panels, which respect preferred and maximum sizes.
 * makeSameSize gives a group of components a common preferred size, and setComponentSize fixes one
 * component's size.
 */
package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Sizing helpers for box layouts.
 */
public class LayoutTools
{
	public static final short	SAME_WIDTH	= 1;
	public static final short	SAME_HEIGHT	= 2;
	public static final short	SAME_SIZE	= 4;

	private LayoutTools()
	{
	}

	/**
	 * Gives the components the largest preferred width (SAME_WIDTH), height (SAME_HEIGHT) or both
	 * (SAME_SIZE) among them, as preferred and maximum size. Null entries are skipped.
	 */
	public static void makeSameSize(JComponent[] comps, short mode)
	{
		int width = 0;
		int height = 0;
		// First pass: the largest preferred width and height among the non-null components; an
		// empty array changes nothing.
		for (JComponent comp : comps) {
			if (comp != null) {
				Dimension d = comp.getPreferredSize();
				width = Math.max(width, d.width);
				height = Math.max(height, d.height);
			}
		}
		for (JComponent comp : comps) {
			if (comp != null) {
				Dimension d = comp.getPreferredSize();
				// Modes are tested by inequality, so SAME_SIZE, or any value other than the two
				// single modes, sets both. For example, buttons of 60 x 25 and 80 x 20 with
				// SAME_WIDTH both become 80 wide and keep their heights of 25 and 20.
				if (mode != SAME_HEIGHT) {
					d.width = width;
				}
				if (mode != SAME_WIDTH) {
					d.height = height;
				}
				comp.setPreferredSize(d);
				// Setting the maximum too stops a box layout from stretching the components beyond
				// the common size.
				comp.setMaximumSize(d);
			}
		}
	}

	/** Fixes the preferred, minimum and maximum size of the component. */
	public static void setComponentSize(JComponent comp, int width, int height)
	{
		Dimension d = new Dimension(width, height);
		comp.setPreferredSize(d);
		comp.setMinimumSize(d);
		comp.setMaximumSize(d);
	}
}
