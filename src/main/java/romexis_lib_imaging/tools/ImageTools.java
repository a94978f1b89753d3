/*
 * Static helpers around BufferedImage: preprocessing operations added to a CImage from global
 * settings, then creating, copying, inverting and scaling images, encoding them to and from bytes,
 * sampling a line profile, and reaching the backing pixel arrays. getArray16 and getArray24 may
 * return the live arrays, so writes through them change the image. createMFCImageFromSingleFrames
 * clones those arrays, so the volume shares no pixels with its frames.
 */
package romexis_lib_imaging.tools;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;

/**
 * BufferedImage helpers: creating, copying, converting to and from bytes, and access to the
 * pixel arrays behind 16-bit gray and int RGB images.
 */
public class ImageTools {

	/**
	 * Adds the levels operation (code 2) of the capture's preprocessing when the global setting
	 * keyOn is 1: minimum, maximum and gamma from the settings keyMin, keyMax and keyGamma, the
	 * filter strength from keyFilter as the fourth parameter.
	 */
	public static void addPreprocessOp(CImage cimage, int keyOn, int keyMin, int keyMax, int keyGamma, int keyFilter) {
		// Missing settings use the defaults given: off, a range of 0..65535, gamma 1.0 and filter
		// 0.
		if (ralradex.types.RxSettings.getGN(keyOn, 0) != 1) return;
		CImageOp op = new CImageOp(2);
		op.setMinVal(ralradex.types.RxSettings.getGN(keyMin, 0));
		op.setMaxVal(ralradex.types.RxSettings.getGN(keyMax, 65535));
		op.setGamma(ralradex.types.RxSettings.getGD(keyGamma, 1.0));
		// Slot 3 of the parameter array holds the filter strength.
		op.getOpParams()[3] = ralradex.types.RxSettings.getGD(keyFilter, 0);
		cimage.addImageOp(op);
	}

	/**
	 * Adds the custom preprocessing operations of global setting 1304 to the image: entries
	 * "code:p1,p2,p3,p4" separated by ';'.
	 */
	public static void applyCustomPreprocessOps(CImage cimage) {
		// An empty setting splits into one empty entry, which has no ':' and is skipped, so
		// nothing is added.
		String ops = ralradex.types.RxSettings.getGS(1304, "");
		for (String entry : ops.split(";")) {
			String[] codeParams = entry.trim().split(":");
			// Entries without exactly one ':' are skipped, such as "5" or "5:1:2". A non-numeric
			// code or parameter throws NumberFormatException, and the ops already added stay on
			// the image.
			if (codeParams.length != 2) continue;
			CImageOp op = new CImageOp(Integer.parseInt(codeParams[0].trim()));
			String[] params = codeParams[1].split(",");
			// Parameters past the fourth are ignored. For "3:1.5, 2", slots 0 and 1 get 1.5 and
			// 2.0 and slots 2 and 3 keep what CImageOp gave them.
			for (int i = 0; i < params.length && i < 4; i++) op.getOpParams()[i] = Double.parseDouble(params[i].trim());
			cimage.addImageOp(op);
		}
	}

	/** Gray image of 8 bits per pixel up to 8 bits, else 16. */
	public static BufferedImage createGrayscaleImage(int width, int height, int bits) {
		// For example, bits 12 gives a TYPE_USHORT_GRAY image.
		return new BufferedImage(width, height,
				bits <= 8 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
	}

	/** 8-bit gray image holding a copy of data. */
	public static BufferedImage createGrayscaleImage(int width, int height, byte[] data) {
		BufferedImage image = createGrayscaleImage(width, height, 8);
		// data is copied into the raster row by row and must hold at least width * height bytes.
		image.getRaster().setDataElements(0, 0, width, height, data);
		return image;
	}

	/** Empty image of the same kind and size. */
	public static BufferedImage createCompatibleImage(BufferedImage image) {
		// The same color model gives the same sample layout. Image properties are not carried
		// over.
		WritableRaster r = image.getColorModel().createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		return new BufferedImage(image.getColorModel(), r, image.isAlphaPremultiplied(), null);
	}

	/** Copies the pixels of src into dst, a new compatible image when dst is null; returns dst. */
	public static BufferedImage copyImageData(BufferedImage src, BufferedImage dst, int bits) {
		if (dst == null) dst = createCompatibleImage(src);
		// setData copies src's raster samples into dst over their shared area. The two need
		// compatible sample layouts.
		dst.setData(src.getRaster());
		return dst;
	}

	/** Bits per pixel: 8 or 16 for gray, 24 or 32 for color; 0 without an image. */
	public static int getBitDepth(BufferedImage image) {
		// getPixelSize sums the bits of all bands, so TYPE_INT_RGB gives 24 and TYPE_INT_ARGB
		// gives 32.
		return image == null ? 0 : image.getColorModel().getPixelSize();
	}

	/** The 16-bit samples behind the buffer (not a copy). */
	public static short[] getArray16(DataBuffer buffer) {
		if (buffer instanceof DataBufferShort) return ((DataBufferShort) buffer).getData();
		// Any buffer type other than the two 16-bit kinds fails this cast with ClassCastException.
		return ((DataBufferUShort) buffer).getData();
	}

	public static short[] getArray16(BufferedImage image) {
		return getArray16(image.getRaster().getDataBuffer());
	}

	/** The int RGB pixels behind the image; for other kinds a copy of its RGB values. */
	public static int[] getArray24(BufferedImage image) {
		DataBuffer buffer = image.getRaster().getDataBuffer();
		if (buffer instanceof DataBufferInt) return ((DataBufferInt) buffer).getData();
		// getRGB returns a new array of packed ARGB in the default color space, so writes to it do
		// not reach the image.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	public static byte[] getImageAsByteArr(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer matches the format name. This turns that into
		// an exception, so callers never get an empty array.
		if (!ImageIO.write(image, format, out)) throw new IOException("No writer for " + format);
		return out.toByteArray();
	}

	/** Null when the format cannot be read here. */
	public static BufferedImage loadFromByteArr(byte[] arr, String format) throws IOException {
		// ImageIO picks the reader from the bytes themselves.
		return ImageIO.read(new ByteArrayInputStream(arr));
	}

	public static BufferedImage iconToBufferedImage(Icon icon) {
		// ARGB keeps the transparent parts of the icon transparent.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	/** Negative of the image, the largest value of its sample size minus each sample. */
	public static BufferedImage invertImage(BufferedImage image) {
		// The result shares the source's color model, so sample sizes per band match.
		BufferedImage inv = createCompatibleImage(image);
		Raster r = image.getRaster();
		int[] px = r.getPixels(0, 0, r.getWidth(), r.getHeight(), (int[]) null);
		int bands = r.getNumBands();
		for (int i = 0; i < px.length; i++) {
			// getPixels returns samples interleaved pixel by pixel, so i % bands gives the band.
			int band = i % bands;
			// alpha stays
			if (band == 3) continue;
			// A 16-bit sample of 1000 becomes 65535 - 1000 = 64535, and an 8-bit 0 becomes 255.
			px[i] = (1 << r.getSampleModel().getSampleSize(band)) - 1 - px[i];
		}
		inv.getRaster().setPixels(0, 0, r.getWidth(), r.getHeight(), px);
		return inv;
	}

	/** interpolation is an AffineTransformOp type. */
	public static BufferedImage scaleImage(BufferedImage image, double scale, int interpolation) {
		AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(scale, scale), interpolation);
		// A destination of the rounded size is passed in, so filter writes into an image of the
		// source's kind.
		return op.filter(image, createScaledImage(image, scale));
	}

	private static BufferedImage createScaledImage(BufferedImage image, double scale) {
		// For example, 512 * 0.25 = 128. The minimum of 1 keeps a tiny scale from asking for a
		// zero-sized raster.
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		WritableRaster r = image.getColorModel().createCompatibleWritableRaster(w, h);
		return new BufferedImage(image.getColorModel(), r, image.isAlphaPremultiplied(), null);
	}

	/**
	 * The samples along the line from (x1, y1) to (x2, y2), one per pixel step, as an image one
	 * pixel high of the source's kind. Null for a line of no length or one leaving the image.
	 */
	public static BufferedImage getProfileFromImage(BufferedImage image, int x1, int y1, int x2, int y2) {
		// The step count follows the longer axis, so each step moves at most one pixel along
		// either axis. From (0,0) to (10,4), n is 10 and there are 11 samples.
		int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		if (image == null || n == 0) return null;
		Raster src = image.getRaster();
		BufferedImage profile = new BufferedImage(image.getColorModel(),
				image.getColorModel().createCompatibleWritableRaster(n + 1, 1), image.isAlphaPremultiplied(), null);
		int[] px = null;
		for (int i = 0; i <= n; i++) {
			int x = x1 + (int) Math.round((x2 - x1) * (double) i / n);
			// At i = 5 on that line, x = 5 and y = round(2.0) = 2.
			int y = y1 + (int) Math.round((y2 - y1) * (double) i / n);
			// A point outside the image ends the whole profile with null rather than clipping it.
			if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return null;
			// The px array is reused for every sample.
			px = src.getPixel(x, y, px);
			profile.getRaster().setPixel(i, 0, px);
		}
		return profile;
	}

	/**
	 * One volume from single-frame images of the same size, in list order: the first frame's
	 * info (as a CT volume of the patient) and attributes, and the frames' 16-bit pixels.
	 */
	public static CImage createMFCImageFromSingleFrames(LinkedList<CDecodedImage> frames, CPatient cpatient) {
		// An empty list throws NoSuchElementException here.
		CDecodedImage first = frames.getFirst();
		int w = first.getWidth(), h = first.getHeight();
		short[][] data = new short[frames.size()][];
		int i = 0;
		for (CDecodedImage frame : frames) {
			BufferedImage image = frame.getOrigImage();
			if (image.getWidth() != w || image.getHeight() != h) throw new IllegalArgumentException("Frame sizes differ");
			// Each frame must be 16-bit for getArray16. The clone keeps later edits of the frames
			// out of the volume.
			data[i++] = getArray16(image).clone();
		}
		ImageInfo info = new ImageInfo(first.getImageInfo());
		// A copy of the first frame's info with ID 0 makes a new image rather than a reference to
		// the first frame's record.
		info.setImageID(0);
		info.setPatientID(cpatient.getPersonID());
		info.setImageType(5);
		info.setImageSubType(1);
		info.setBitDepth(16);
		CImage cimage = new CImage(info, null);
		cimage.setAttributes(first.getCImage().cloneAttributes());
		cimage.setImageParams(first.getCImage().getImageParams());
		// The frame count is the third size, in list order.
		cimage.setRawImage(new RawImage(w, h, data.length, data, null));
		return cimage;
	}
}
