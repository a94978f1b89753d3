/*
 * Turns any AWT image into an ARGB BufferedImage that other code can draw into or read pixels
 * from.
 */
package vallanix.monitoring;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Image helpers of the monitoring views. */
public class ScalableImage {

	/** The image, loaded fully, as a buffered image. */
	public static BufferedImage toBufferedImage(Image image) {
		// Wrapping the image in ImageIcon waits for it to load, so its width and height are known.
		Image loaded = new ImageIcon(image).getImage();
		// getWidth and getHeight return -1 when the size is unknown. The minimum of 1 is there
		// because BufferedImage rejects sizes below 1.
		BufferedImage bi = new BufferedImage(Math.max(1, loaded.getWidth(null)), Math.max(1, loaded.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(loaded, 0, 0, null);
		return bi;
	}
}
