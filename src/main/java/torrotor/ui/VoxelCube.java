/*
 * Holds a CImage's volume and its sizes, and turns the data into gray pixels through a
 * window/level/gamma lookup table. It also samples planes and panoramic curves, reads HU values
 * and area statistics, and makes rotated, scaled or downsampled copies. All sampling goes through
 * voxel(), which returns 0 outside the cube and caps values at MAX_VAL, and through sample(),
 * which adds nearest or trilinear lookup. Until setCImage() gives it data, the sizes are 0 and
 * every voxel reads as 0.
 */
package torrotor.ui;

import java.util.ArrayList;

import torrotor.panoramic.tools.RxPoint3d;

import romexis_lib_imaging.tools.Lut;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;

/**
 * The loaded volume over a CImage: data[z][y * sizeX + x] in 12-bit steps (0..4095, HU + 1000),
 * and the window/level/gamma lookup table that turns them into gray RGB.
 */
public class VoxelCube {

	public static final int DEFAULT_WINDOW = 3200;
	public static final int DEFAULT_LEVEL = 1600;
	public static final int DEFAULT_SHARPEN = 0;
	/** data value of HU 0. */
	static final int HU_OFFSET = 1000;
	static final int MAX_VAL = 4095;

	private CImage m_CImage;
	private short[][] m_Data;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private int m_Window = DEFAULT_WINDOW;
	private int m_Level = DEFAULT_LEVEL;
	private double m_Gamma = 1.0;
	/**
	 * m_Lut holds the library's table per data value and m_RGBLut its gray ARGB form;
	 * updateLookupTable() rebuilds both together.
	 */
	private final short[] m_Lut = new short[MAX_VAL + 1];
	private final int[] m_RGBLut = new int[MAX_VAL + 1];

	public VoxelCube() {
		updateLookupTable(m_Window, m_Level);
	}

	/** takes the volume of the image's RawImage; null clears the cube. */
	public void setCImage(CImage cimage) {
		m_CImage = cimage;
		RawImage raw = (cimage != null) ? cimage.getRawImage() : null;
		if (raw == null || raw.getData16() == null) {
			m_Data = null;
			m_SizeX = m_SizeY = m_SizeZ = 0;
			return;
		}
		// The cube keeps the RawImage's arrays, not a copy, and takes its depth from the number of
		// slice arrays.
		m_Data = raw.getData16();
		m_SizeX = raw.getWidth();
		m_SizeY = raw.getHeight();
		m_SizeZ = m_Data.length;
	}

	public CImage getCImage() {
		return m_CImage;
	}

	public boolean dataAvailable() {
		return m_Data != null;
	}

	public short[][] getData() {
		return m_Data;
	}

	public int getSizeX() {
		return m_SizeX;
	}

	public int getXSize() {
		return m_SizeX;
	}

	public int getSizeY() {
		return m_SizeY;
	}

	public int getSizeZ() {
		return m_SizeZ;
	}

	/** voxel size in mm, from the image info or else the raw image. */
	public double getPixelSizeMM() {
		if (m_CImage == null) {
			return 0;
		}
		double ps = m_CImage.getImageInfo() != null ? m_CImage.getPixelSize_mm() : 0;
		// A missing or non-positive size from the image info falls back to the raw image's value
		// divided by 1000; with neither, the result is 0.
		if (ps <= 0 && m_CImage.getRawImage() != null) {
			ps = m_CImage.getRawImage().getRawPixelSize() / 1000.0;
		}
		return ps;
	}

	//----- levels

	public static void calcLut16(short[] lut, int maxVal, boolean positive, int low, int high, double gamma) {
		Lut.calcLut16(lut, maxVal, positive, low, high, gamma);
	}

	public int getWindowValue() {
		return m_Window;
	}

	public int getLevelValue() {
		return m_Level;
	}

	public double getGammaValue() {
		return m_Gamma;
	}

	public void setGammaValue(double gamma) {
		m_Gamma = gamma;
	}

	/** the table spans level - window/2 .. level + window/2. */
	public void updateLookupTable(int window, int level) {
		m_Window = window;
		m_Level = level;
		// Example: the defaults, window 3200 and level 1600, give the range 0..3200; with an odd
		// window, half a step is lost to integer division.
		calcLut16(m_Lut, MAX_VAL, true, level - window / 2, level + window / 2, m_Gamma);
		for (int i = 0; i <= MAX_VAL; i++) {
			// The table entry shifted right by 4 bits becomes the gray level for red, green and
			// blue alike.
			int g = m_Lut[i] >> 4;
			// opaque: the section panels draw the table's colours into ARGB images
			m_RGBLut[i] = 0xff000000 | (g << 16) | (g << 8) | g;
		}
	}

	/** the table from low to high with the given gamma. */
	public void updateLookupTable(int low, int high, double gamma) {
		m_Gamma = gamma;
		// Converts the range to window and level: low 200 and high 1000 give window 800 and level
		// 600, which maps back to 200..1000. Gamma is stored first because the other overload
		// reads m_Gamma.
		updateLookupTable(high - low, (low + high) / 2);
	}

	/** opaque gray ARGB for each data value 0..4095. */
	public int[] getRGBLookupTable() {
		return m_RGBLut;
	}

	//----- sampling

	/** the value at (x, y, z), 0 outside the cube. */
	int voxel(int x, int y, int z) {
		if (x < 0 || y < 0 || z < 0 || x >= m_SizeX || y >= m_SizeY || z >= m_SizeZ) {
			return 0;
		}
		// Read unsigned and capped at MAX_VAL, so every result can index the lookup tables.
		return Math.min(m_Data[z][y * m_SizeX + x] & 0xffff, MAX_VAL);
	}

	/** the value at a point, trilinear when interpolate, else the nearest voxel. */
	int sample(double x, double y, double z, boolean interpolate) {
		if (!interpolate) {
			// Nearest voxel by rounding half up: 2.5 goes to 3 and -0.5 to 0.
			return voxel((int) Math.floor(x + .5), (int) Math.floor(y + .5), (int) Math.floor(z + .5));
		}
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		// Example: x = 2.25 weights voxel 2 by 0.75 and voxel 3 by 0.25. Neighbours outside the
		// cube count as 0, so values fade toward the border, and the weighted sum is rounded to
		// the nearest integer.
		double fx = x - x0, fy = y - y0, fz = z - z0;
		double v = 0;
		for (int k = 0; k < 2; k++) {
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < 2; i++) {
					double w = (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy) * (k == 0 ? 1 - fz : fz);
					if (w > 0) {
						v += w * voxel(x0 + i, y0 + j, z0 + k);
					}
				}
			}
		}
		return (int) (v + .5);
	}

	/**
	 * samples the plane corner + i * uw + j * uh into buf[j * w + i]; add sums into buf (for
	 * slabs), else overwrites.
	 */
	public void getSlicePixels(int[] buf, int w, int h, Vec3 corner, Vec3 uw, Vec3 uh, boolean interpolate, boolean add) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int v = sample(corner.x + i * uw.x + j * uh.x, corner.y + i * uw.y + j * uh.y,
						corner.z + i * uw.z + j * uh.z, interpolate);
				// With add, buf keeps its earlier contents and each sample is added to them, so it
				// must be cleared or hold earlier slice sums.
				buf[j * w + i] = add ? buf[j * w + i] + v : v;
			}
		}
	}

	/**
	 * the panoramic image along a spline: column x is spline.get(x) = {point, point + normal,
	 * point + up}; rows are z = zmin..zmax-1, each the mean over thickness steps along the
	 * normal. Null for an empty spline.
	 */
	public short[] getPanoramicPixels(ArrayList<Vec3[]> spline, boolean centered, int zmin, int zmax,
			int thickness, boolean interpolate, short[] buf) {
		int w = spline.size();
		int h = zmax - zmin;
		if (w == 0 || h <= 0) {
			return null;
		}
		// A buffer that is too small is replaced by a new one, so callers must use the returned
		// array.
		if (buf == null || buf.length < w * h) {
			buf = new short[w * h];
		}
		int n = Math.max(1, thickness);
		// Steps along the normal: thickness 3 centered gives offsets -1, 0, 1, and otherwise 0, 1,
		// 2; a thickness of 0 or less takes one step.
		double t0 = centered ? -(n - 1) / 2.0 : 0;
		for (int x = 0; x < w; x++) {
			Vec3[] c = spline.get(x);
			Vec3 nv = c[1].sub(c[0]);
			Vec3 up = c[2].sub(c[0]);
			for (int z = zmin; z < zmax; z++) {
				int sum = 0;
				for (int t = 0; t < n; t++) {
					// Height is z times the up vector from the spline point, so rows keep their
					// true z when zmin is not 0, while the row index is z - zmin; the mean is
					// truncated by integer division.
					Vec3 p = c[0].add(up.scale(z)).add(nv.scale(t0 + t));
					sum += sample(p.x, p.y, p.z, interpolate);
				}
				buf[x + (z - zmin) * w] = (short) (sum / n);
			}
		}
		return buf;
	}

	/** HU of the voxel at (x, y, z). */
	public int getHU(int x, int y, int z) {
		return voxel(x, y, z) - HU_OFFSET;
	}

	/** mean HU of the 3x3 voxels around p in the plane across dir. */
	public int getHU3x3(RxPoint3d p, Object dir) {
		// Coordinates are truncated toward zero, and dir is compared by identity with DIR_X and
		// DIR_Y, so anything else samples the XY plane; voxels outside count as 0 and the sum is
		// still divided by 9.
		int x = (int) p.m_X, y = (int) p.m_Y, z = (int) p.m_Z;
		int sum = 0;
		for (int a = -1; a <= 1; a++) {
			for (int b = -1; b <= 1; b++) {
				if (dir == CubeOrientation.DIR_X) {
					sum += voxel(x, y + a, z + b);
				}
				else if (dir == CubeOrientation.DIR_Y) {
					sum += voxel(x + a, y, z + b);
				}
				else {
					sum += voxel(x + a, y + b, z);
				}
			}
		}
		return sum / 9 - HU_OFFSET;
	}

	/** HU values of the w x h area from corner, all or only those inside the inscribed ellipse. */
	private ArrayList<Integer> areaHU(Vec3 corner, Vec3 uw, Vec3 uh, double w, double h, boolean ellipse) {
		ArrayList<Integer> vals = new ArrayList<Integer>();
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				// Cell centres map to -0.5..0.5 in each direction, and the ellipse keeps cells
				// within 0.5 of the middle. Sizes that are not whole numbers round the cell count
				// up: w = 4.5 gives 5 columns.
				double dx = (i + .5) / w - .5, dy = (j + .5) / h - .5;
				if (!ellipse || dx * dx + dy * dy <= .25) {
					Vec3 p = corner.add(uw.scale(i)).add(uh.scale(j));
					vals.add(sample(p.x, p.y, p.z, false) - HU_OFFSET);
				}
			}
		}
		return vals;
	}

	private static double[] stats(ArrayList<Integer> vals) {
		if (vals.isEmpty()) {
			// An empty area gives {0, 0, 0} instead of dividing by zero.
			return new double[] {0, 0, 0};
		}
		double sum = 0;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int v : vals) {
			sum += v;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return new double[] {sum / vals.size(), min, max};
	}

	private static double std(ArrayList<Integer> vals, double mean) {
		double s = 0;
		for (int v : vals) {
			s += (v - mean) * (v - mean);
		}
		// Sample standard deviation with n - 1; fewer than two values give 0.
		return vals.size() > 1 ? Math.sqrt(s / (vals.size() - 1)) : 0;
	}

	/** {mean, min, max} HU of a rectangle. */
	public double[] getRectangularHU(Vec3 corner, Vec3 uw, Vec3 uh, double w, double h) {
		return stats(areaHU(corner, uw, uh, w, h, false));
	}

	public double getRectangularHUStd(Vec3 corner, Vec3 uw, Vec3 uh, double w, double h, double mean) {
		return std(areaHU(corner, uw, uh, w, h, false), mean);
	}

	/** {mean, min, max} HU of the ellipse inscribed in the rectangle. */
	public double[] getEllipticalHU(Vec3 corner, Vec3 uw, Vec3 uh, double w, double h) {
		return stats(areaHU(corner, uw, uh, w, h, true));
	}

	public double getEllipticalHUStd(Vec3 corner, Vec3 uw, Vec3 uh, double w, double h, double mean) {
		return std(areaHU(corner, uw, uh, w, h, true), mean);
	}

	//----- derived volumes

	/**
	 * the volume resampled in the orientation's frame and reduced by factor: output voxel v maps to
	 * center + sum(base_d * (v_d * factor - size_d / 2)). Trilinear when interp is 2.
	 */
	private short[][] resample(CubeOrientation o, int factor, boolean interp) {
		// Sizes are the cube sizes divided by factor, rounded down. Each base vector is scaled by
		// factor, so one output step covers factor input voxels, and origin puts the output's
		// middle at the orientation's center: 512 columns with factor 2 give 256 columns, starting
		// 256 base steps before the center along X.
		int sx = m_SizeX / factor, sy = m_SizeY / factor, sz = m_SizeZ / factor;
		Vec3 c = o.getCenter();
		Vec3 bx = o.getBaseVec(CubeOrientation.DIR_X).scale(factor);
		Vec3 by = o.getBaseVec(CubeOrientation.DIR_Y).scale(factor);
		Vec3 bz = o.getBaseVec(CubeOrientation.DIR_Z).scale(factor);
		Vec3 origin = c.sub(bx.scale(sx / 2.0)).sub(by.scale(sy / 2.0)).sub(bz.scale(sz / 2.0));
		short[][] out = new short[sz][sx * sy];
		for (int z = 0; z < sz; z++) {
			for (int y = 0; y < sy; y++) {
				Vec3 p = origin.add(bz.scale(z)).add(by.scale(y));
				for (int x = 0; x < sx; x++) {
					out[z][y * sx + x] = (short) sample(p.x + bx.x * x, p.y + bx.y * x, p.z + bx.z * x, interp);
				}
			}
		}
		return out;
	}

	private CImage derived(short[][] data, int factor) {
		CImage ci = new CImage(m_CImage);
		// The copy of the current CImage gets the new data, with the sizes reduced the same way
		// resample() and getDownSampledInstance() reduce them.
		RawImage raw = new RawImage(m_SizeX / factor, m_SizeY / factor, data.length, data, null);
		ci.setRawImage(raw);
		return ci;
	}

	/** the data rotated into the orientation's frame. */
	public short[][] getRotateData(CubeOrientation o) {
		return resample(o, 1, true);
	}

	public CImage getRotatedInstance(CubeOrientation o) {
		return derived(resample(o, 1, true), 1);
	}

	/** the rotated volume binned by factor; interpolation 2 is trilinear. */
	public CImage getScaledInstance(int factor, int interpolation, CubeOrientation o) {
		// A factor below 1 counts as 1, and any interpolation value other than 2 means nearest
		// voxel.
		return derived(resample(o, Math.max(1, factor), interpolation == 2), Math.max(1, factor));
	}

	/** the unrotated volume, each factor^3 block averaged. */
	public CImage getDownSampledInstance(int factor) {
		// Sizes round down, so voxels that do not fill a whole block are dropped: 513 slices with
		// factor 2 give 256. The raw data is summed directly rather than through voxel().
		int sx = m_SizeX / factor, sy = m_SizeY / factor, sz = m_SizeZ / factor;
		short[][] out = new short[sz][sx * sy];
		int n = factor * factor * factor;
		for (int z = 0; z < sz; z++) {
			for (int y = 0; y < sy; y++) {
				for (int x = 0; x < sx; x++) {
					int sum = 0;
					for (int k = 0; k < factor; k++) {
						for (int j = 0; j < factor; j++) {
							for (int i = 0; i < factor; i++) {
								sum += m_Data[z * factor + k][(y * factor + j) * m_SizeX + x * factor + i];
							}
						}
					}
					out[z][y * sx + x] = (short) (sum / n);
				}
			}
		}
		return derived(out, factor);
	}
}
