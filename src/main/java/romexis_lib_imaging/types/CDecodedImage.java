/*
 * Turns an image's stored bytes into pixels and keeps the images derived from them, each made only
 * when needed and dropped when what it depends on changes. decode fills the original image.
 * regenerateImage then builds the processed image from the stored ceph operation, windows deep
 * data down to 8 bits and applies the rotation and mirroring of the shared ImageInfo to give the
 * display image. Setting a new original or inverting it drops the processed and display images, so
 * the next getDisplayImage rebuilds them. The CImage underneath is read at every regeneration, and
 * mirrorAndRegen, rotateAndRegen and addImageOp write to it before rebuilding.
 */
package romexis_lib_imaging.types;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import romexis_lib_imaging.tools.CephFilter;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.typesg.ImageInfo;

/**
 * An image with its pixels decoded: the original image decoded from the stored bytes, an
 * optional processed image (filters applied to the original), the display image made from them
 * and a thumbnail. The display image is 8 bits per sample: images of more bits are windowed with
 * m_WindowCenter and m_WindowWidth (when the width is 0, with attributes 181 and 180, else over
 * the whole value range), then mirrored and rotated as the image info says.
 */
public class CDecodedImage {
	/**
	 * The window takes priority over attributes 181 and 180, but only when the width is positive.
	 * A change shows only after regenerateImage runs or the display image is reset.
	 */
	public int m_WindowCenter;
	public int m_WindowWidth;

	/**
	 * Every accessor below forwards to this object, so it must not be null.
	 */
	private CImage m_CImage;
	private BufferedImage m_OrigImage;
	/**
	 * Null before the first regeneration and whenever no active ceph operation exists; in that
	 * case the display image is built from the original.
	 */
	private BufferedImage m_ProcessedImage;
	/**
	 * Cache cleared by setImage, invertOrig and resetDisplayImage, and filled by regenerateImage.
	 */
	private BufferedImage m_DisplayImage;
	private BufferedImage m_ImageThumbnail;
	/**
	 * Set by setImage(image) and setModifiedFlag but never by decode, so a freshly decoded image
	 * reads as unmodified.
	 */
	private boolean m_bModified;
	private boolean m_bSelected;
	private String m_EvaluationText;
	/** The largest value of the data when written out, 0 for the data's own. */
	private int m_MaxValue;

	public CDecodedImage(CImage cimage) {
		m_CImage = cimage;
	}

	public CDecodedImage(ImageInfo info, byte[] arrImage) {
		this(new CImage(info, arrImage));
	}

	public CImage getCImage() { return m_CImage; }
	public ImageInfo getImageInfo() { return m_CImage.getImageInfo(); }
	public int getImageID() { return m_CImage.getImageID(); }
	public int getImageType() { return m_CImage.getImageType(); }
	public String getImageDateTime() { return m_CImage.getImageDateTime(); }
	public boolean isArchived() { return m_CImage.isArchived(); }

	/**
	 * Decodes the stored image bytes into the original image. False when there are no bytes or
	 * their format cannot be read here (the server can decode those). With bResetImageArr the
	 * bytes are dropped once decoded.
	 */
	public boolean decode(boolean bResetImageArr) throws IOException {
		// Null after resetImageArr, so a later decode returns false while the image already
		// decoded stays.
		byte[] arr = m_CImage.getArrImage();
		if (arr == null) return false;
		// ImageIO.read yields null rather than an exception when no installed reader recognises
		// the bytes; corrupt data can still throw IOException.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(arr));
		if (image == null) return false;
		// Passing false leaves the modified flag alone, because decoding restores the stored state
		// rather than editing it.
		setImage(image, false);
		// The bytes are dropped only after a successful decode, so a failure keeps them for
		// another attempt.
		if (bResetImageArr) m_CImage.resetImageArr();
		return true;
	}

	public boolean decode() throws IOException {
		return decode(false);
	}

	public BufferedImage getOrigImage() { return m_OrigImage; }
	public BufferedImage getImage() { return m_OrigImage; }

	/** A new original image; the processed and display images are dropped. */
	public void setImage(BufferedImage image, boolean setModified) {
		// Both derived images are built from this one, so they are cleared rather than left stale.
		m_OrigImage = image;
		m_ProcessedImage = null;
		m_DisplayImage = null;
		if (setModified) m_bModified = true;
	}

	public void setImage(BufferedImage image) {
		setImage(image, true);
	}

	/** The image the display image is made from instead of the original; null to make it from the stored operations. */
	public void setProcessedImage(BufferedImage image) { m_ProcessedImage = image; }

	public int getWidth() { return m_OrigImage == null ? 0 : m_OrigImage.getWidth(); }
	public int getHeight() { return m_OrigImage == null ? 0 : m_OrigImage.getHeight(); }
	public int getBitsPerPixel() { return ImageTools.getBitDepth(m_OrigImage); }

	/** Inverts the original image in place. */
	public void invertOrig() {
		WritableRaster r = m_OrigImage.getRaster();
		// Full scale of the first band: 255 for 8-bit and 65535 for 16-bit samples, so 200 becomes
		// 55 in an 8-bit image.
		int max = (1 << r.getSampleModel().getSampleSize(0)) - 1;
		// the gray band only: a gray+alpha image has a second band
		int[] px = r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[]) null);
		for (int i = 0; i < px.length; i++) px[i] = max - px[i];
		r.setSamples(0, 0, r.getWidth(), r.getHeight(), 0, px);
		// The inverted pixels make both derived images stale; they are rebuilt on the next
		// getDisplayImage.
		m_ProcessedImage = null;
		m_DisplayImage = null;
	}

	/** The display image, made when missing; readOnly false gives a copy. */
	public BufferedImage getDisplayImage(boolean readOnly) {
		// Regeneration may decode the stored bytes and throw UncheckedIOException; the result
		// stays null when there is no image at all.
		if (m_DisplayImage == null) regenerateImage();
		// The read-only result is the cached object itself, so drawing on it changes the cache.
		if (readOnly || m_DisplayImage == null) return m_DisplayImage;
		return ImageTools.copyImageData(m_DisplayImage, null, 0);
	}

	public void resetDisplayImage() { m_DisplayImage = null; }

	/**
	 * Makes the display image anew, decoding the stored bytes first when not yet decoded; none
	 * without an image.
	 */
	public void regenerateImage() {
		// A display image can be asked for before decode was called, as long as the bytes are
		// still held.
		if (m_OrigImage == null && m_CImage.getArrImage() != null) {
			try {
				decode(false);
			} catch (IOException e) {
				// Wrapped because this method and its callers declare no checked exception.
				throw new UncheckedIOException(e);
			}
		}
		// a thumbnail is made from the display image: the operations are in it already
		if (m_ProcessedImage == null && m_OrigImage != null && !m_CImage.isThumbnail())
			m_ProcessedImage = applyImageOps(m_OrigImage);
		BufferedImage src = m_ProcessedImage != null ? m_ProcessedImage : m_OrigImage;
		if (src == null) {
			m_DisplayImage = null;
			return;
		}
		// Only samples deeper than 8 bits are windowed; an 8-bit source is transformed as it
		// stands.
		BufferedImage image = src.getColorModel().getComponentSize(0) > 8 ? window(src) : src;
		ImageInfo info = getImageInfo();
		AffineTransform t = new AffineTransform();
		int w = image.getWidth(), h = image.getHeight();
		// Degrees become quarter turns in 0..3, negative angles included: -90 gives ((-1 % 4) + 4)
		// % 4 = 3 and 450 gives 1. An angle that is not a multiple of 90 is truncated toward zero
		// by the division.
		int quarters = ((info.getRotationAngle() / 90) % 4 + 4) % 4;
		t.quadrantRotate(quarters);
		// translate so that the rotated image starts at the origin
		if (quarters == 1) t.preConcatenate(AffineTransform.getTranslateInstance(h, 0));
		// A quarter turn maps (x, y) to (h - y, x), a half turn to (w - x, h - y) and three
		// quarters to (y, w - x), so every result lies in the positive quadrant.
		if (quarters == 2) t.preConcatenate(AffineTransform.getTranslateInstance(w, h));
		if (quarters == 3) t.preConcatenate(AffineTransform.getTranslateInstance(0, w));
		// Mirroring is concatenated so that it acts first, in the source's own axes: x becomes w -
		// x before the rotation, so column 0 of a 100-wide image moves to 100.
		if (info.getIsMirrored() != 0) {
			t.concatenate(AffineTransform.getTranslateInstance(w, 0));
			t.concatenate(AffineTransform.getScaleInstance(-1, 1));
		}
		// With no rotation and no mirroring the image is used directly, so the display image can
		// be the very object held as the processed or original image.
		if (!t.isIdentity()) {
			// Nearest neighbour keeps sample values unchanged; a null destination lets the op
			// create an image of the needed size.
			image = new AffineTransformOp(t, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
		}
		m_DisplayImage = image;
	}

	/**
	 * The original filtered by the last active ceph filter (operation 12) of the stored operations,
	 * as CephFilterDlg applies it; null when there is none.
	 */
	private BufferedImage applyImageOps(BufferedImage orig) {
		// The loop keeps overwriting, so the last active code-12 operation in list order wins;
		// operations whose status is not 1 are ignored.
		CImageOp ceph = null;
		if (m_CImage.getImageOps() != null)
			for (CImageOp op : m_CImage.getImageOps())
				if (op.getOperationCode() == 12 && op.getStatus() == 1)
					ceph = op;
		if (ceph == null)
			return null;
		double[] p = ceph.getOpParams();
		BufferedImage dst = ImageTools.createCompatibleImage(orig);
		// The bit depth is read from the held original, which is the image regenerateImage passes
		// in. Parameter 0 is the gamma, 1 and 2 are the wedge edges and 3 is the side flag, at the
		// positions CImageOp writes them.
		if (getBitsPerPixel() == 8)
			CephFilter.cephWedgeApplyWithLevels8(orig, dst, (int) p[1], (int) p[2], p[0], p[3] != 0);
		else
			CephFilter.cephWedgeApplyWithLevels16(orig, dst, (int) p[1], (int) p[2], p[0], p[3] != 0);
		return dst;
	}

	/** The gray values of a deep image mapped through the window to 8 bits. */
	private BufferedImage window(BufferedImage src) {
		WritableRaster r = src.getRaster();
		// the gray band only: a gray+alpha image has a second band
		int[] px = r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[]) null);
		int low, high;
		// The window fields come first, then the stored attributes, then the data's own range.
		// getIntAttrib gives -1 for a missing attribute, so only a positive stored width counts.
		if (m_WindowWidth > 0) {
			// Center 2048 and width 1000 give low 1548 and high 2548.
			low = m_WindowCenter - m_WindowWidth / 2;
			high = low + m_WindowWidth;
		} else if (m_CImage.getIntAttrib(180) > 0) {
			low = m_CImage.getIntAttrib(181) - m_CImage.getIntAttrib(180) / 2;
			high = low + m_CImage.getIntAttrib(180);
		} else {
			low = Integer.MAX_VALUE;
			high = Integer.MIN_VALUE;
			// The automatic window spans the actual minimum and maximum, so the darkest pixel
			// becomes 0 and the brightest 255.
			for (int v : px) {
				low = Math.min(low, v);
				high = Math.max(high, v);
			}
		}
		// At least 1, so a flat image with all values equal does not divide by zero.
		int range = Math.max(1, high - low);
		BufferedImage dst = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// A linear map clamped to 0..255. With low 1548 and range 1000, the value 2048 gives 500 *
		// 255 / 1000 = 127; values below low give 0 and values above high give 255.
		for (int i = 0; i < px.length; i++) px[i] = Math.max(0, Math.min(255, (px[i] - low) * 255 / range));
		// The one-band gray destination takes exactly one sample per pixel, which matches px.
		dst.getRaster().setPixels(0, 0, r.getWidth(), r.getHeight(), px);
		return dst;
	}

	/**
	 * Any non-zero value mirrors; the flag is stored in the shared ImageInfo, so it persists with
	 * the image.
	 */
	public void mirrorAndRegen(int mirror) {
		getImageInfo().setIsMirrored(mirror);
		regenerateImage();
	}

	/**
	 * The display image is rebuilt from the unrotated source, so the angle is absolute, not added
	 * to the previous one.
	 */
	public void rotateAndRegen(int angle) {
		getImageInfo().setRotationAngle(angle);
		regenerateImage();
	}

	/**
	 * The operation is always stored. Only with regenerate is the processed image cleared so a new
	 * ceph operation takes effect; otherwise the cached images keep showing the previous state.
	 */
	public void addImageOp(CImageOp op, boolean regenerate) {
		m_CImage.addImageOp(op);
		if (regenerate) {
			m_ProcessedImage = null;
			regenerateImage();
		}
	}

	public BufferedImage getImageThumbnail() { return m_ImageThumbnail; }
	public void setImageThumbnail(BufferedImage image) { m_ImageThumbnail = image; }

	public void setModifiedFlag() { m_bModified = true; }
	public void resetModifiedFlag() { m_bModified = false; }
	public boolean isModified() { return m_bModified; }
	public boolean isSelected() { return m_bSelected; }
	public void setSelected(boolean selected) { m_bSelected = selected; }
	public void setEvaluationText(String text) { m_EvaluationText = text; }
	public void setMaxValue(int max) { m_MaxValue = max; }

	/** The z of the image position (attribute 17, "x\y\z"), 0 when not known. */
	public double getZCoord() {
		String pos = m_CImage.getStringAttrib(17);
		// Splits on a single backslash, so "1.5\2\-30.25" gives -30.25. Any other part count
		// yields 0, while a non-numeric third part throws NumberFormatException.
		String[] xyz = pos == null ? new String[0] : pos.split("\\\\");
		return xyz.length == 3 ? Double.parseDouble(xyz[2].trim()) : 0;
	}
}
