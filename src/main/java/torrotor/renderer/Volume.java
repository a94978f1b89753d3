/*
 * Holds the raw slices and derives from them the sizes the texture classes use. setRawData must
 * come before any call to value, and every data change bumps editId so that Texture2DVolume.update
 * drops its textures.
 */
package torrotor.renderer;

import javax.media.j3d.Geometry;
import javax.media.j3d.LineArray;

import torrotor.renderer.attributes.Context;

/**
 * The volume data of the texture renderer: the 12-bit samples reduced by the renderer factor
 * (xVox x yVox x zVox) in the unit cube, and the texture sizes and slice counts (texFactor
 * slices per voxel) of each axis.
 */
public class Volume {

	/** set when new data came, cleared when the textures are rebuilt. */
	public static boolean m_TextureDataChanged;
	/** how often each value 0..4095 occurs in the data. */
	public static int[] m_RenderedHistogram = new int[4096];

	final Context m_Context;
	short[][] m_Data;
	/**
	 * The row length of the raw data, used to find a sample within a frame.
	 */
	int m_Cols;
	int m_Factor = 1;
	int xVox, yVox, zVox;
	/** slices per axis. */
	int xDim, yDim, zDim;
	/** power-of-two texture sizes, 0 without data. */
	int xTexSize, yTexSize, zTexSize;
	/** share of the texture the volume fills. */
	float xTexGenScale, yTexGenScale, zTexGenScale;
	int texFactor = 1;
	int editId;

	public Volume(Context context) {
		m_Context = context;
	}

	public boolean hasData() {
		return m_Data != null;
	}

	public void resetData() {
		m_Data = null;
		xTexSize = yTexSize = zTexSize = 0;
		editId++;
	}

	/** the data (rows x cols x frames), reduced by factor, with quality slices per voxel. */
	public void setRawData(short[][] data, int rows, int cols, int frames, int factor, int quality) {
		m_Data = data;
		m_Cols = cols;
		m_Factor = Math.max(1, factor);
		texFactor = Math.max(1, quality);
		// Integer division drops any remainder: rows 512, cols 512, frames 400, factor 2 and
		// quality 2 give 256 x 256 x 200 voxels, 512 x 512 x 400 slices, 256 x 256 x 256 texture
		// and a z scale of 0.78125.
		xVox = cols / m_Factor;
		yVox = rows / m_Factor;
		zVox = frames / m_Factor;
		xDim = xVox * texFactor;
		yDim = yVox * texFactor;
		zDim = zVox * texFactor;
		xTexSize = pow2(xVox);
		yTexSize = pow2(yVox);
		zTexSize = pow2(zVox);
		xTexGenScale = (float) xVox / xTexSize;
		yTexGenScale = (float) yVox / yTexSize;
		zTexGenScale = (float) zVox / zTexSize;
		java.util.Arrays.fill(m_RenderedHistogram, 0);
		// The histogram counts every raw sample, not only the reduced ones; values are read as
		// unsigned, and any above 4095 count as 4095.
		for (short[] f : data) {
			for (short s : f) {
				m_RenderedHistogram[Math.min(4095, s & 0xffff)]++;
			}
		}
		m_TextureDataChanged = true;
		editId++;
	}

	private static int pow2(int n) {
		// Finds the smallest power of two not below n, at least 1: 200 gives 256, and 256 stays
		// 256.
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/** the value of reduced voxel (x, y, z), 0..4095. */
	int value(int x, int y, int z) {
		int f = m_Factor;
		// Takes every factor-th sample without averaging; the data is indexed [frame][row * cols +
		// col].
		return Math.min(4095, m_Data[z * f][(y * f) * m_Cols + x * f] & 0xffff);
	}

	/** the edges of the unit cube the volume fills. */
	public Geometry getVoiCoordinates() {
		LineArray la = new LineArray(24, LineArray.COORDINATES);
		float[] c = new float[72];
		int k = 0;
		// There are four edges parallel to each axis a, one for each corner of the other two
		// coordinates; e.g. a 0, i 3 gives the edge (0,1,1)-(1,1,1), 24 vertices in all.
		for (int a = 0; a < 3; a++) {
			for (int i = 0; i < 4; i++) {
				float[] p = new float[3];
				p[(a + 1) % 3] = i & 1;
				p[(a + 2) % 3] = i >> 1;
				for (int e = 0; e < 2; e++) {
					p[a] = e;
					c[k++] = p[0];
					c[k++] = p[1];
					c[k++] = p[2];
				}
			}
		}
		la.setCoordinates(0, c);
		return la;
	}
}
