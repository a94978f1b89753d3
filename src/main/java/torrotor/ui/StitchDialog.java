/*
 * Lets the user pick two volumes and joins them, either stacking their frames along Z or widening
 * each frame along X. onOK() only stores the work as a thread in the static m_StitchThread and
 * closes the dialog; the thread is not started here. The thread reads both images, calls stitch(),
 * inserts the result and reports through m_StitchReturnCode and m_SavedImage. stitch() gets the
 * overlap from bestOverlap(), which scores candidate overlaps with diff() or colDiff() as a mean
 * absolute difference, and averages the overlapping voxels.
 */
package torrotor.ui;

import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import torrotor.module.Img3DModule;

/**
 * Stitches two volumes of the same width and height into one, stacked along Z (vertical) or
 * side by side along X. The overlap is where the last slices of the first volume best match
 * (least mean difference) the first slices of the second; the overlapping slices are averaged.
 * OK leaves the work in m_StitchThread for the module to run; the new volume is stored and
 * returned by getSavedImage(), m_StitchReturnCode is negative on failure.
 */
public class StitchDialog extends RxDialog {

	/**
	 * Static, so it holds one pending stitch; the constructor resets it to null so that a
	 * cancelled dialog leaves no work behind.
	 */
	public static Thread m_StitchThread;
	/**
	 * The thread sets this to -1 at its start and to 0 only after the result is inserted; it stays
	 * -1 on a null stitch or an exception.
	 */
	public static int m_StitchReturnCode;

	private final Img3DModule m_Module;
	private final LinkedList<ImageInfo> m_Images;
	private final boolean m_Vertical;
	private final JComboBox<String> m_First = new JComboBox<String>();
	private final JComboBox<String> m_Second = new JComboBox<String>();
	private CImage m_SavedImage;

	public StitchDialog(Img3DModule module, JFrame owner, LinkedList<ImageInfo> images, JComboBox<?> imageList,
			CPatient cpatient, CUser cuser, CWorklistEntry worklistEntry, int deviceID, LinkedList<Integer> imagesToOpen,
			boolean vertical) {
		super(owner, ResImg.L_TB_3DH_STITCHING, true);
		m_Module = module;
		m_Images = images;
		m_Vertical = vertical;
		m_StitchThread = null;
		// Both boxes list the same items in the same order, so a selected index is later used
		// directly as a position in m_Images.
		for (int i = 0; i < imageList.getItemCount(); i++) {
			m_First.addItem(String.valueOf(imageList.getItemAt(i)));
			m_Second.addItem(String.valueOf(imageList.getItemAt(i)));
		}
		// The first two entries of imagesToOpen preselect the two volumes by index.
		if (imagesToOpen != null && imagesToOpen.size() >= 2) {
			m_First.setSelectedIndex(imagesToOpen.get(0));
			m_Second.setSelectedIndex(imagesToOpen.get(1));
		}
		JPanel p = new JPanel(new GridLayout(2, 2, 4, 4));
		p.add(new JLabel("1"));
		p.add(m_First);
		p.add(new JLabel("2"));
		p.add(m_Second);
		getContentPane().add(p);
		addOkCancelPanel();
		pack();
	}

	public CImage getSavedImage() {
		return m_SavedImage;
	}

	protected void onOK() {
		final int a = m_First.getSelectedIndex(), b = m_Second.getSelectedIndex();
		// A missing selection or the same volume chosen twice keeps the dialog open and does
		// nothing.
		if (a < 0 || b < 0 || a == b) {
			return;
		}
		m_StitchThread = new Thread("Stitch") {
			public void run() {
				m_StitchReturnCode = -1;
				try {
					CImage c1 = m_Module.readImageDataForStitching(m_Images.get(a));
					CImage c2 = m_Module.readImageDataForStitching(m_Images.get(b));
					RawImage r = stitch(c1.getRawImage(), c2.getRawImage(), m_Vertical);
					if (r != null) {
						// The new image copies the first volume's data, and only its raw voxels
						// are replaced.
						CImage ci = new CImage(c1);
						ci.setRawImage(r);
						m_SavedImage = m_Module.insertImage(ci);
						m_StitchReturnCode = 0;
					}
				}
				catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		};
		// The dialog closes before the thread has run.
		dispose();
	}

	/** the two volumes joined (null when their sizes differ across the join). */
	public static RawImage stitch(RawImage r1, RawImage r2, boolean vertical) {
		int w = r1.getWidth(), h = r1.getHeight();
		if (vertical) {
			if (w != r2.getWidth() || h != r2.getHeight()) {
				return null;
			}
			short[][] d1 = r1.getData16(), d2 = r2.getData16();
			// The value ov is the number of final frames of d1 that overlap the first frames of
			// d2.
			int ov = bestOverlap(d1.length, d2.length, (i, j) -> diff(d1[i], d2[j]));
			short[][] out = new short[d1.length + d2.length - ov][];
			for (int z = 0; z < out.length; z++) {
				// Example: 10 and 8 frames with ov 3 give 15 frames. Frames 0 to 6 come from d1,
				// frames 7 to 9 average d1[7..9] with d2[0..2], and frames 10 to 14 are d2[3..7].
				// Frames outside the overlap share the input arrays without copying.
				int j = z - (d1.length - ov);
				out[z] = (j < 0) ? d1[z] : (z < d1.length) ? mean(d1[z], d2[j]) : d2[j];
			}
			return new RawImage(w, h, out.length, out, null);
		}
		// Side by side, only the height and the frame count must match; the widths may differ.
		if (h != r2.getHeight() || r1.getNumFrames() != r2.getNumFrames()) {
			return null;
		}
		int w2 = r2.getWidth();
		short[][] d1 = r1.getData16(), d2 = r2.getData16();
		int ov = bestOverlap(w, w2, (i, j) -> colDiff(d1, w, i, d2, w2, j, h));
		int nw = w + w2 - ov;
		short[][] out = new short[d1.length][nw * h];
		for (int z = 0; z < d1.length; z++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < nw; x++) {
					int j = x - (w - ov);
					// Samples are read as unsigned. Example: w 100, w2 80 and ov 10 give nw 170.
					// Columns 0 to 89 come from d1, 90 to 99 average d1 with d2 columns 0 to 9,
					// and 100 to 169 are d2 columns 10 to 79.
					int v1 = (x < w) ? d1[z][y * w + x] & 0xffff : 0, v2 = (j >= 0) ? d2[z][y * w2 + j] & 0xffff : 0;
					out[z][y * nw + x] = (short) ((j < 0) ? v1 : (x < w) ? (v1 + v2) / 2 : v2);
				}
			}
		}
		return new RawImage(nw, h, d1.length, out, null);
	}

	interface Diff {
		double of(int i, int j);
	}

	/** the overlap 1..n/2 whose slice pairs differ least on average. */
	static int bestOverlap(int n1, int n2, Diff d) {
		int best = 1;
		double bestDiff = Double.MAX_VALUE;
		for (int ov = 1; ov <= Math.min(n1, n2) / 2; ov++) {
			double s = 0;
			for (int k = 0; k < ov; k++) {
				s += d.of(n1 - ov + k, k);
			}
			if (s / ov < bestDiff) {
				bestDiff = s / ov;
				best = ov;
			}
		}
		return best;
	}

	/**
	 * The mean absolute unsigned difference per voxel of two equally sized frames.
	 */
	private static double diff(short[] a, short[] b) {
		long s = 0;
		for (int i = 0; i < a.length; i++) {
			s += Math.abs((a[i] & 0xffff) - (b[i] & 0xffff));
		}
		return (double) s / a.length;
	}

	/**
	 * The mean absolute difference between column i of the first volume and column j of the
	 * second, taken over all rows of all frames.
	 */
	private static double colDiff(short[][] d1, int w1, int i, short[][] d2, int w2, int j, int h) {
		long s = 0;
		for (int z = 0; z < d1.length; z++) {
			for (int y = 0; y < h; y++) {
				s += Math.abs((d1[z][y * w1 + i] & 0xffff) - (d2[z][y * w2 + j] & 0xffff));
			}
		}
		return (double) s / (d1.length * h);
	}

	/** the data (frames of rows xs wide) at (x, y, z), interpolated between the 8 voxels around; 0 outside. */
	public static double interpBIL(double x, double y, double z, int xs, short[][] data) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		int ys = data.length > 0 ? data[0].length / xs : 0;
		if (x0 < 0 || y0 < 0 || z0 < 0 || x0 + 1 >= xs || y0 + 1 >= ys || z0 + 1 >= data.length) {
			return 0;
		}
		double fx = x - x0, fy = y - y0, fz = z - z0, v = 0;
		for (int k = 0; k < 2; k++) {
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < 2; i++) {
					v += (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy) * (k == 0 ? 1 - fz : fz)
							* (data[z0 + k][(y0 + j) * xs + x0 + i] & 0xffff);
				}
			}
		}
		return v;
	}

	/**
	 * Integer division truncates, so (3+4)/2 gives 3; unsigned reading makes 65535 and 1 average
	 * to 32768.
	 */
	private static short[] mean(short[] a, short[] b) {
		short[] m = new short[a.length];
		for (int i = 0; i < a.length; i++) {
			m[i] = (short) (((a[i] & 0xffff) + (b[i] & 0xffff)) / 2);
		}
		return m;
	}

	protected int getHelpCode() {
		return 0;
	}
}
