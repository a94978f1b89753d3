/*
 * Holds 16-bit samples as one short array per frame, each width*height long, and renders a single
 * frame as a BufferedImage. Data arrives as ready frames, as one flat array that the second
 * constructor splits, or from a file through readRawImage, which infers a cube from the byte
 * count. The 8-bit rendering needs the min and max values set beforehand; both start at 0.
 */
package romexis_lib_imaging.types;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * 16-bit image data of one or more frames of equal size, such as the slices of a volume.
 */
public class RawImage implements Serializable {
	private int m_Width;
	private int m_Height;
	private int m_NumFrames;
	/**
	 * Indexed [frame][y*width + x]; the samples are unsigned and are read back with & 0xffff.
	 */
	private short[][] m_Data16;
	private int m_MinValue;
	private int m_MaxValue;
	private int m_RawPixelSize;
	/** Where the data came from, or null. */
	private String m_Source;

	public RawImage(int width, int height, int numFrames, short[][] data, String source) {
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = data;
		m_Source = source;
	}

	/** The frames follow each other in data. */
	public RawImage(int width, int height, int numFrames, short[] data, String source) {
		// Allocates only the outer array; the loop then fills each frame from its slice of data.
		this(width, height, numFrames, new short[numFrames][], source);
		int size = width * height;
		for (int i = 0; i < numFrames; i++) {
			m_Data16[i] = new short[size];
			// Frame i starts at i*width*height, e.g. with 512x512 frames frame 2 starts at 524288;
			// data shorter than numFrames*width*height makes the copy throw.
			System.arraycopy(data, i * size, m_Data16[i], 0, size);
		}
	}

	/**
	 * Reads a reconstructed volume written as bare 16-bit samples, frame after frame (the device
	 * writes them big-endian). The volume is taken as a cube. Its voxel size is not in the file:
	 * it gets the 160 um that the 3D module's slice import gives images that carry none.
	 */
	public static RawImage readRawImage(String fileName, boolean bigEndian) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(fileName).toPath());
		// An odd trailing byte is dropped by the division; an empty file passes as a 0-sided cube
		// with no frames.
		int n = bytes.length / 2;
		// Rounding the cube root and cubing it back rejects counts that are not exact cubes, e.g.
		// 16777216 samples give side 256, but 16777217 samples fail.
		int side = (int) Math.round(Math.cbrt(n));
		if (side * side * side != n) throw new IOException("Not a cubic 16-bit volume: " + fileName);
		short[] data = new short[n];
		ByteBuffer.wrap(bytes).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer().get(data);
		RawImage image = new RawImage(side, side, side, data, fileName);
		image.m_RawPixelSize = 160;
		return image;
	}

	public int getWidth() { return m_Width; }
	public void setWidth(int w) { m_Width = w; }
	public int getHeight() { return m_Height; }
	public void setHeight(int h) { m_Height = h; }
	public int getNumFrames() { return m_NumFrames; }
	public void setNumFrames(int n) { m_NumFrames = n; }
	public short[][] getData16() { return m_Data16; }
	public void setData16(short[][] data) { m_Data16 = data; }
	public void setMinValue(int v) { m_MinValue = v; }
	public int getMaxValue() { return m_MaxValue; }
	public void setMaxValue(int v) { m_MaxValue = v; }
	/** Voxel size in micrometres, 0 when not known. */
	public int getRawPixelSize() { return m_RawPixelSize; }

	/**
	 * Frame number frame (counted from 1) as a gray image: 16 bits per pixel as stored, else 8
	 * bits scaled from the value range.
	 */
	public BufferedImage getFrameAsBufferedImage(int frame, int bits) {
		// frame counts from 1, so 0 or a value above the frame count throws.
		short[] src = m_Data16[frame - 1];
		if (bits > 8) {
			BufferedImage bi = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_USHORT_GRAY);
			bi.getRaster().setDataElements(0, 0, m_Width, m_Height, src);
			return bi;
		}
		// Kept at least 1 so that an unset or flat range does not divide by zero.
		int range = Math.max(1, m_MaxValue - m_MinValue);
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			// E.g. with min 0 and max 4095, a sample of 2048 gives 2048*255/4095 = 127 by integer
			// division; values outside the range clamp to 0 or 255.
			int v = ((src[i] & 0xffff) - m_MinValue) * 255 / range;
			dst[i] = (byte) Math.max(0, Math.min(255, v));
		}
		BufferedImage bi = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setDataElements(0, 0, m_Width, m_Height, dst);
		return bi;
	}
}
