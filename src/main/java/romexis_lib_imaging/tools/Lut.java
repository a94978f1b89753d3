/*
 * Builds and fills lookup tables for gray windowing, contrast and brightness, and pseudo colors.
 * calcContrastLut changes AWT tables in place, so an operation built on them picks up the new
 * values. calcLut16 and calculatePseudoLUT fill plain arrays.
 */
package romexis_lib_imaging.tools;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

/**
 * Lookup tables for gray levels and pseudo colors.
 */
public class Lut {

	/** An identity table for samples of this many bits per pixel (color: 8 per band). */
	public static LookupTable createLookupTable(int bitDepth) {
		// From 9 to 16 bits the table has 2^bits short entries, so 12 bits gives 4096. Any other
		// depth, color included, gets one 256-entry byte table, which ByteLookupTable applies to
		// every band.
		if (bitDepth > 8 && bitDepth <= 16) {
			short[] table = new short[1 << bitDepth];
			// Values above 32767 are stored as negative shorts, which the table reads back as
			// unsigned.
			for (int i = 0; i < table.length; i++) table[i] = (short) i;
			return new ShortLookupTable(0, table);
		}
		byte[] table = new byte[256];
		for (int i = 0; i < 256; i++) table[i] = (byte) i;
		return new ByteLookupTable(0, table);
	}

	/**
	 * Fills the table in place for contrast and brightness, both -50..50 with 0 neutral: values
	 * are stretched around the middle by (50 + contrast) / 50 and shifted by brightness percent of
	 * the range, then clipped to 0..maxVal.
	 */
	public static void calcContrastLut(LookupTable lut, int contrast, int brightness, int maxVal) {
		double mid = maxVal / 2.0;
		double factor = (50 + contrast) / 50.0;
		// With maxVal 255, contrast 25 and brightness 10, factor is 1.5 and shift is 25.6. Then i
		// = 100 maps to (100 - 127.5) * 1.5 + 127.5 + 25.6 = 111.85, which rounds to 112.
		double shift = brightness * (maxVal + 1) / 100.0;
		// The size is taken from the first band. The loop writes every band at the same index.
		int size = lut instanceof ShortLookupTable ? ((ShortLookupTable) lut).getTable()[0].length
				: ((ByteLookupTable) lut).getTable()[0].length;
		for (int i = 0; i < size; i++) {
			// Entries above maxVal are treated as maxVal.
			int v = (int) Math.round((Math.min(i, maxVal) - mid) * factor + mid + shift);
			v = Math.max(0, Math.min(maxVal, v));
			if (lut instanceof ShortLookupTable) {
				for (short[] band : ((ShortLookupTable) lut).getTable()) band[i] = (short) v;
			} else {
				for (byte[] band : ((ByteLookupTable) lut).getTable()) band[i] = (byte) v;
			}
		}
	}

	/**
	 * Fills lut[0..maxVal] with a window: 0 up to low, maxVal from high, between them
	 * maxVal * t^(1/gamma) for t going from 0 to 1. Not positive gives the inverse.
	 */
	public static void calcLut16(short[] lut, int maxVal, boolean positive, int low, int high, double gamma) {
		// The minimum of 1 keeps high <= low from dividing by zero; the window is then a step at
		// low.
		double range = Math.max(1, high - low);
		for (int i = 0; i <= maxVal; i++) {
			// With low 1000, high 3000 and i 2000, t is 0.5. Gamma 2 then gives maxVal * 0.707.
			double t = Math.max(0, Math.min(1, (i - low) / range));
			int v = (int) Math.round(maxVal * Math.pow(t, 1.0 / gamma));
			// lut must have at least maxVal + 1 entries.
			lut[i] = (short) (positive ? v : maxVal - v);
		}
	}

	/**
	 * Fills lut with RGB colors blended between the control colors, the points' x giving their
	 * place along the table from 0 to 1 in rising order. Entries before the first point take its
	 * color, after the last its color.
	 */
	public static void calculatePseudoLUT(int[] lut, Point2D[] points, Color[] colors) {
		int last = lut.length - 1;
		for (int i = 0; i <= last; i++) {
			double x = (double) i / last;
			int k = 0;
			while (k < points.length - 1 && points[k + 1].getX() <= x) k++;
			Color c = colors[k];
			// Before the first point, or at or after the last, the color is used as it is, without
			// blending.
			if (k < points.length - 1 && x > points[k].getX()) {
				// With points at 0.2 and 0.4 and x at 0.3, f is 0.5, which is halfway between the
				// two colors.
				double f = (x - points[k].getX()) / (points[k + 1].getX() - points[k].getX());
				Color d = colors[k + 1];
				c = new Color((int) Math.round(c.getRed() + f * (d.getRed() - c.getRed())),
						(int) Math.round(c.getGreen() + f * (d.getGreen() - c.getGreen())),
						(int) Math.round(c.getBlue() + f * (d.getBlue() - c.getBlue())));
			}
			// Alpha is dropped, leaving 0xRRGGBB.
			lut[i] = c.getRGB() & 0xffffff;
		}
	}
}
