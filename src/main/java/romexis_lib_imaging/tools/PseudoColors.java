/*
 * Default pseudo color scales given as control points and colors in the form
 * Lut.calculatePseudoLUT takes. The 3D points are evenly spaced at fifths, one for each color of
 * scale 0.
 */
package romexis_lib_imaging.tools;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Default pseudo color scales: control points along the value range (0..1) and their colors,
 * as Lut.calculatePseudoLUT takes them.
 */
public class PseudoColors {

	/** scale 0: black, blue, green, yellow, red, white; any other scale: gray. */
	public static Color[] getDefaultPseudoColors(int scale) {
		if (scale != 0) {
			// Two colors give a plain ramp from black to white.
			return new Color[] {Color.BLACK, Color.WHITE};
		}
		return new Color[] {Color.BLACK, Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED, Color.WHITE};
	}

	/** the points of scale 0 for volume data. */
	public static Point2D[] getDefaultPseudoPointsFor3D() {
		double[] x = {0, .2, .4, .6, .8, 1};
		Point2D[] p = new Point2D[x.length];
		for (int i = 0; i < x.length; i++) {
			// y equals x. calculatePseudoLUT reads only x.
			p[i] = new Point2D.Double(x[i], x[i]);
		}
		return p;
	}
}
