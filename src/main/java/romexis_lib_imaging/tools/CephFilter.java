/*
 * Finds and brightens the soft tissue band of a cephalometric image. findCephWedge takes the mean
 * gray value of each column, picks the steepest drop in the right half as the band's start,
 * follows the falling means to its end, and writes both columns into wedges. apply scales each
 * column by a gain ramped across a given band. The 8 and 16 bit entry points run the same code,
 * which reads the bit depth from the color model.
 */
package romexis_lib_imaging.tools;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The soft tissue filter of cephalometric images: the soft tissue profile lies in a band of
 * columns (the wedge) that shows much darker than the bone. The filter raises the gray values in
 * the band with a gain that grows from 1 at its inner edge to the gamma at its outer edge (the
 * right edge, or the left one when the wedge is on the left), and by the gamma beyond it.
 */
public class CephFilter {
	private CephFilter() {
	}

	public static boolean findCephWedge8(BufferedImage image, int minStep, int[] wedges) {
		return findCephWedge(image, minStep, wedges);
	}

	public static boolean findCephWedge16(BufferedImage image, int minStep, int[] wedges) {
		return findCephWedge(image, minStep, wedges);
	}

	public static void cephWedgeApplyWithLevels8(BufferedImage src, BufferedImage dst, int left, int right, double gamma,
			boolean wedgeOnLeft) {
		apply(src, dst, left, right, gamma, wedgeOnLeft);
	}

	public static void cephWedgeApplyWithLevels16(BufferedImage src, BufferedImage dst, int left, int right, double gamma,
			boolean wedgeOnLeft) {
		apply(src, dst, left, right, gamma, wedgeOnLeft);
	}

	/**
	 * The wedge is the band from the steepest drop of the mean column gray value in the right
	 * half of the image to where the mean stops falling; false when the drop is under minStep a
	 * column.
	 */
	private static boolean findCephWedge(BufferedImage image, int minStep, int[] wedges) {
		Raster r = image.getRaster();
		int w = r.getWidth(), h = r.getHeight();
		if (w < 8) return false;
		double[] mean = new double[w];
		// Only the middle half of the rows feeds each column mean; for h = 100 that is rows 25 to
		// 74.
		int[] col = new int[h / 2];
		for (int x = 0; x < w; x++) {
			r.getSamples(x, h / 4, 1, h / 2, 0, col);
			long sum = 0;
			for (int v : col) sum += v;
			mean[x] = (double) sum / col.length;
		}
		int edge = -1;
		double best = 0;
		// A centred difference over two columns; x stops at w - 3 so x + 1 stays in range, and
		// only falling means count, so with no drop edge stays -1.
		for (int x = w / 2; x < w - 2; x++) {
			double step = mean[x - 1] - mean[x + 1];
			if (step > best) {
				best = step;
				edge = x;
			}
		}
		// The step spans two columns, so half of it is the drop per column compared with minStep;
		// means of 200 and 140 around edge give 30 a column, which passes a minStep of 25.
		if (edge < 0 || best / 2 < minStep) return false;
		int end = edge;
		while (end < w - 1 && mean[end + 1] < mean[end]) end++;
		wedges[0] = edge;
		// Since edge is at most w - 3, the second column is at least edge + 1, so the band has
		// width even when the mean rises right after edge.
		wedges[1] = Math.max(end, Math.min(w - 1, edge + 1));
		return true;
	}

	private static void apply(BufferedImage src, BufferedImage dst, int left, int right, double gamma, boolean wedgeOnLeft) {
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		// The largest sample for the first component's size (255 for 8 bits, 65535 for 16) caps
		// the scaled values.
		int max = (1 << src.getColorModel().getComponentSize(0)) - 1;
		int[] col = new int[h];
		for (int x = 0; x < w; x++) {
			// 0 at the inner edge of the wedge, 1 at its outer edge and beyond
			double t = wedgeOnLeft ? (double) (right - x) / Math.max(1, right - left) : (double) (x - left) / Math.max(1, right - left);
			// With left 100, right 200, gamma 1.5 and the wedge on the right, column 150 gets t
			// 0.5 and gain 1.25, columns up to 100 keep 1 and columns from 200 get 1.5;
			// Math.max(1, ...) guards a zero-width band.
			double gain = 1 + (gamma - 1) * Math.max(0, Math.min(1, t));
			for (int b = 0; b < bands; b++) {
				in.getSamples(x, 0, 1, h, b, col);
				// Columns with gain 1 are still copied, so dst receives every column; dst must
				// match src in size and bands.
				if (gain != 1)
					for (int y = 0; y < h; y++) col[y] = (int) Math.min(max, Math.round(col[y] * gain));
				out.setSamples(x, 0, 1, h, b, col);
			}
		}
	}
}
