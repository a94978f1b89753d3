/*
 * Turns a byte array into a ProFaceImage by reading the fields strictly in the order the writer
 * emits them, so each read depends on all the reads before it. getProFaceImage drives the whole
 * parse, and readBlock reads the length-prefixed blobs for the triangle bits and the images. The
 * two static bit helpers are shared with ProFaceImageWriter, so the packing is the same on both
 * sides. A read past the end or bad image data ends the parse with a logged null.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

/**
 * Decodes ProFace surface scan data (.pro). Layout, big-endian as DataOutputStream writes it:
 * int version, int date, int time, UTF serial number, int grid width, int grid height; per grid
 * node (row-major) a byte 1 followed by float x, y, z, or a byte 0 for a missing point; int
 * length + the disabled-triangle bits (as getDisabledTriangleBitArray packs them); double target
 * x, y, z and x-ray target x, y, z; 16 doubles of the offset matrix, row by row; int length +
 * texture image file bytes, int length + thumbnail image file bytes (length 0: none).
 */
public class ProFaceImageReader {

	private final byte[] m_Data;

	public ProFaceImageReader(byte[] data) {
		m_Data = data;
	}

	/** The decoded image, or null when the data can't be read. */
	public ProFaceImage getProFaceImage() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_Data));
			int version = in.readInt();
			int date = in.readInt();
			int time = in.readInt();
			String serial = in.readUTF();
			int w = in.readInt();
			int h = in.readInt();
			// There is one slot per grid node, row-major. A node whose marker is 0 stays null and
			// has no coordinates in the stream, so the marker must be read before any floats.
			Point3d[] mesh = new Point3d[w * h];
			for (int i = 0; i < mesh.length; i++) {
				if (in.readByte() != 0) {
					mesh[i] = new Point3d(in.readFloat(), in.readFloat(), in.readFloat());
				}
			}
			// The block is always consumed, even when its bits are unusable, so the reads after it
			// stay aligned. With too few bits, every triangle is taken as enabled.
			boolean[] disabled = getDisabledTriangleArray(w, h, readBlock(in));
			if (disabled == null) {
				disabled = new boolean[2 * (w - 1) * (h - 1)];
			}
			// The order is target x, y, z, then X-ray target x, y, z, matching the constructor
			// arguments t[0] to t[5].
			double[] t = new double[6];
			for (int i = 0; i < 6; i++) {
				t[i] = in.readDouble();
			}
			// Read row by row, which is the order the Matrix4d(double[]) constructor takes.
			double[] m = new double[16];
			for (int i = 0; i < 16; i++) {
				m[i] = in.readDouble();
			}
			BufferedImage texture = readImage(readBlock(in));
			BufferedImage thumb = readImage(readBlock(in));
			return new ProFaceImage(version, date, time, serial, w, h, mesh, null, disabled, texture, thumb,
					t[0], t[1], t[2], t[3], t[4], t[5], new Matrix4d(m));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ProFaceImageReader: failed to read ProFace data", e);
			return null;
		}
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static BufferedImage readImage(byte[] b) throws IOException {
		// A zero length means no image was stored, which is what the writer emits for a null
		// image.
		return b.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(b));
	}

	/**
	 * Unpacks one flag per triangle, 2 * (w - 1) * (h - 1) of them, from bits (flag i is bit i % 8
	 * of byte i / 8). Null when the bytes are too few.
	 */
	public static boolean[] getDisabledTriangleArray(int w, int h, byte[] bits) {
		// Example: a 3 by 2 grid has 2 * 2 * 1 = 4 triangles, which need (4 + 7) / 8 = 1 byte. In
		// a larger grid, flag 9 would be bit 1 of byte 1.
		int n = 2 * (w - 1) * (h - 1);
		if (bits == null || bits.length < (n + 7) / 8) {
			return null;
		}
		boolean[] flags = new boolean[n];
		for (int i = 0; i < n; i++) {
			flags[i] = (bits[i >> 3] & (1 << (i & 7))) != 0;
		}
		return flags;
	}

	/** Packs the triangle flags into bits; null when the array does not fit the grid. */
	public static byte[] getDisabledTriangleBitArray(int w, int h, boolean[] flags) {
		int n = 2 * (w - 1) * (h - 1);
		if (flags == null || flags.length != n) {
			return null;
		}
		// Unset bits stay zero, so the byte count rounds up and the spare high bits of the last
		// byte are always 0.
		byte[] bits = new byte[(n + 7) / 8];
		for (int i = 0; i < n; i++) {
			if (flags[i]) {
				bits[i >> 3] |= 1 << (i & 7);
			}
		}
		return bits;
	}
}
