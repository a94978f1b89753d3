/*
 * Serializes a ProFaceImage into the byte layout the reader expects, either to a file or to a byte
 * array. Both public paths end in toBytes, which takes the offset matrix separately. A file can
 * therefore carry either the image's own offset or one built from a shift and Euler angles. The
 * triangle bits come from ProFaceImageReader's packing helper and images are stored as PNG, so
 * both sides agree on every field's order and encoding.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

/**
 * Writes a ProFace image as .pro data, in the layout ProFaceImageReader reads.
 */
public class ProFaceImageWriter {

	/** Writes the image with its own offset; false when the file can't be written. */
	public boolean writeFile(String path, ProFaceImage pfi) {
		return write(path, pfi, pfi.getOffset());
	}

	/** Writes the image with the offset given as a shift and Euler angles (radians). */
	public boolean writeFile(String path, ProFaceImage pfi, double x, double y, double z,
			double rotX, double rotY, double rotZ) {
		// setEuler resets the non-rotational part as for an identity matrix, so the translation
		// must be set after it or it would be lost.
		Transform3D t = new Transform3D();
		t.setEuler(new Vector3d(rotX, rotY, rotZ));
		t.setTranslation(new Vector3d(x, y, z));
		Matrix4d offset = new Matrix4d();
		t.get(offset);
		return write(path, pfi, offset);
	}

	private boolean write(String path, ProFaceImage pfi, Matrix4d offset) {
		// The file is opened, and so created or truncated, before the image is encoded.
		// Try-with-resources closes it on both the success and the failure path.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(toBytes(pfi, offset));
			return true;
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("ProFaceImageWriter: failed to write " + path, e);
			return false;
		}
	}

	public static byte[] getImageAsByteArray(ProFaceImage pfi) {
		try {
			return toBytes(pfi, pfi.getOffset());
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("ProFaceImageWriter: failed to encode the image", e);
			return null;
		}
	}

	private static byte[] toBytes(ProFaceImage pfi, Matrix4d offset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int w = pfi.getGridWidth(), h = pfi.getGridHeight();
		out.writeInt(pfi.getVersion());
		out.writeInt(pfi.getDate());
		out.writeInt(pfi.getTime());
		// writeUTF throws on null, so a missing serial number is written as an empty string.
		out.writeUTF(pfi.getSerialNumber() == null ? "" : pfi.getSerialNumber());
		out.writeInt(w);
		out.writeInt(h);
		// Each node gets a marker byte: 0 for a missing point, with nothing after it, or 1
		// followed by three floats. The coordinates are narrowed from double to float.
		for (Point3d p : pfi.getCoordinates()) {
			out.writeByte(p == null ? 0 : 1);
			if (p != null) {
				out.writeFloat((float) p.x);
				out.writeFloat((float) p.y);
				out.writeFloat((float) p.z);
			}
		}
		// When the flags don't fit the grid, the packer returns null and a zero length is written,
		// which the reader turns back into all triangles enabled.
		writeBlock(out, ProFaceImageReader.getDisabledTriangleBitArray(w, h, pfi.getDisabledTriangleArray()));
		double[] t = {pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
				pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ()};
		for (double d : t) {
			out.writeDouble(d);
		}
		// Written row by row, matching the reader's Matrix4d(double[]) constructor.
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				out.writeDouble(offset.getElement(r, c));
			}
		}
		// A missing texture or thumbnail becomes a zero-length block.
		writeBlock(out, png(pfi.getTexture()));
		writeBlock(out, png(pfi.getThumbnail()));
		out.flush();
		return bytes.toByteArray();
	}

	private static void writeBlock(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b == null ? 0 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static byte[] png(BufferedImage img) throws IOException {
		if (img == null) {
			return null;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}
}
