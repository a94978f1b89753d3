/*
 * Checks how CDecodedImage decodes encoded bytes and builds its 8-bit display image: PNG and JPEG
 * decoding, whether the encoded bytes are kept, windowing of 16-bit gray, rotation and mirroring,
 * stored ceph filter operations, and gray with alpha. Images are built with AWT, encoded by
 * ImageIO through encode, and passed as the bytes of a new CDecodedImage, so every test goes
 * through decode before anything is displayed.
 */
package romexis_lib_imaging.types;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import romexis_lib_imaging.typesg.ImageInfo;

public class CDecodedImageTest {

	private static byte[] encode(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fails the test if ImageIO has no writer for the format.
		assertTrue(ImageIO.write(image, format, out));
		return out.toByteArray();
	}

	@Test
	public void decodesPngAndJpegAndDropsTheBytes() throws Exception {
		BufferedImage rgb = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(1, 2, 0x123456);
		CDecodedImage png = new CDecodedImage(new ImageInfo(), encode(rgb, "png"));
		// decode(true) drops the encoded bytes after decoding and decode(false) keeps them, as the
		// two getArrImage checks show.
		assertTrue(png.decode(true));
		// PNG is lossless, so the exact colour comes back; JPEG is lossy, so only the width is
		// checked for it.
		assertEquals(0x123456, png.getOrigImage().getRGB(1, 2) & 0xffffff);
		assertNull(png.getCImage().getArrImage());

		CDecodedImage jpg = new CDecodedImage(new ImageInfo(), encode(rgb, "jpg"));
		assertTrue(jpg.decode(false));
		assertEquals(4, jpg.getWidth());
		assertNotNull(jpg.getCImage().getArrImage());

		// Three bytes that form no image make decode return false.
		assertFalse(new CDecodedImage(new ImageInfo(), new byte[] { 1, 2, 3 }).decode(true));
	}

	@Test
	public void sixteenBitImageIsWindowedRotatedAndMirroredForDisplay() throws Exception {
		BufferedImage gray = new BufferedImage(3, 2, BufferedImage.TYPE_USHORT_GRAY);
		// All six samples are 2000, then 1000 goes top-left and 3000 bottom-right, making them the
		// minimum and the maximum.
		for (int i = 0; i < 6; i++) gray.getRaster().setSample(i % 3, i / 3, 0, 2000);
		gray.getRaster().setSample(0, 0, 0, 1000);
		gray.getRaster().setSample(2, 1, 0, 3000);
		CDecodedImage cd = new CDecodedImage(new ImageInfo(), encode(gray, "png"));
		assertTrue(cd.decode(true));
		assertEquals(16, cd.getBitsPerPixel());

		// no window set: the whole value range spreads over 0..255
		BufferedImage display = cd.getDisplayImage(true);
		assertEquals(8, display.getColorModel().getPixelSize());
		assertEquals(0, display.getRaster().getSample(0, 0, 0));
		assertEquals(255, display.getRaster().getSample(2, 1, 0));

		// a window of 2000 +- 500 clips 1000 to 0 and 3000 to 255, 2000 lands mid way
		cd.m_WindowCenter = 2000;
		cd.m_WindowWidth = 1000;
		cd.regenerateImage();
		assertEquals(127, cd.getDisplayImage(true).getRaster().getSample(0, 1, 0));

		// a quarter turn swaps width and height: top-left goes to the top-right corner
		cd.m_WindowWidth = 0;
		cd.rotateAndRegen(90);
		display = cd.getDisplayImage(true);
		assertEquals(2, display.getWidth());
		assertEquals(0, display.getRaster().getSample(1, 0, 0));

		// Turning back to 0 first means only the mirror acts: the top-left sample moves to the
		// top-right, x 2 of 3.
		cd.rotateAndRegen(0);
		cd.mirrorAndRegen(1);
		assertEquals(0, cd.getDisplayImage(true).getRaster().getSample(2, 0, 0));
	}

	/** The last active ceph filter of the stored operations makes the processed image; an inactive one is passed over. */
	@Test
	public void storedCephFilterMakesTheProcessedImage() throws Exception {
		// Columns 0 to 69 are 200 and columns 70 to 99 are 40; the wedge set below runs from 70 to
		// 80.
		BufferedImage gray = new BufferedImage(100, 10, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 10; y++)
				gray.getRaster().setSample(x, y, 0, x < 70 ? 200 : 40);
		CDecodedImage cd = new CDecodedImage(new ImageInfo(), encode(gray, "png"));
		assertTrue(cd.decode(true));
		CImageOp op = new CImageOp(12);
		op.setCephGamma(3);
		op.setCephWedgeLeft(70);
		op.setCephWedgeRight(80);
		cd.addImageOp(op, true);
		// The filter raises the 40 at x 90 to 120 and leaves the 200 at x 10 unchanged.
		assertEquals(120, cd.getDisplayImage(true).getRaster().getSample(90, 0, 0));
		assertEquals(200, cd.getDisplayImage(true).getRaster().getSample(10, 0, 0));
		// a thumbnail (made from the display image) is not filtered again
		cd.getCImage().setIsThumbnail(true);
		// Clearing the processed image makes regenerateImage build it again, this time under the
		// thumbnail flag.
		cd.setProcessedImage(null);
		cd.regenerateImage();
		assertEquals(40, cd.getDisplayImage(true).getRaster().getSample(90, 0, 0));
		cd.getCImage().setIsThumbnail(false);

		romexis_lib_imaging.typesg.ImageOperation row = new romexis_lib_imaging.typesg.ImageOperation();
		row.setOperationCode(12); // status 0: not active
		// An operation built from a row with status 0 is not active, so the 40 stays even though
		// it is the only stored operation.
		CImageOp inactive = new CImageOp(row, new double[] { 5, 70, 80, 0 });
		cd.getCImage().setImageOps(new java.util.LinkedList<CImageOp>(java.util.List.of(inactive)));
		cd.setProcessedImage(null);
		cd.regenerateImage();
		assertEquals(40, cd.getDisplayImage(true).getRaster().getSample(90, 0, 0));
	}

	@Test
	public void grayAndAlphaImageIsWindowedOnItsGrayBand() throws Exception {
		// A gray band and an alpha band of 16 bits each; alpha is 65535 on every pixel.
		java.awt.image.ColorModel cm = new java.awt.image.ComponentColorModel(
				java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY), true, false,
				java.awt.Transparency.TRANSLUCENT, java.awt.image.DataBuffer.TYPE_USHORT);
		BufferedImage gray = new BufferedImage(cm, cm.createCompatibleWritableRaster(3, 1), false, null);
		gray.getRaster().setPixel(0, 0, new int[] { 1000, 65535 });
		gray.getRaster().setPixel(1, 0, new int[] { 3000, 65535 });
		gray.getRaster().setPixel(2, 0, new int[] { 2000, 65535 });
		CDecodedImage cd = new CDecodedImage(new ImageInfo(), encode(gray, "png"));
		assertTrue(cd.decode(true));
		BufferedImage display = cd.getDisplayImage(true);
		// If alpha were part of the value range, 65535 would be the maximum and 3000 could not
		// reach 255; the range 1000..3000 comes from the gray band alone.
		assertEquals(0, display.getRaster().getSample(0, 0, 0));
		assertEquals(255, display.getRaster().getSample(1, 0, 0));
		assertEquals(127, display.getRaster().getSample(2, 0, 0));
	}
}
