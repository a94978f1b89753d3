/*
 * Encodes an image to PNG bytes when constructed and decodes them again on demand, so only the
 * byte array is serialized.
 */
package romexis_lib_imaging.types;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * A BufferedImage in a form that can be sent: its pixels kept losslessly as PNG.
 */
public class TransferImage implements Serializable {
	private byte[] m_Png;

	public TransferImage(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			m_Png = out.toByteArray();
		} catch (IOException e) {
			// I/O errors are rethrown unchecked, both here and in getAsBufferedImage, so callers
			// need no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	public BufferedImage getAsBufferedImage() {
		try {
			return ImageIO.read(new ByteArrayInputStream(m_Png));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
