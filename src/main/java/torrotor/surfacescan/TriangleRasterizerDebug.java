/*
 * Paints every pixel a triangle covers in a chosen grey, for looking at rasterizer output. It does
 * this by overriding fill, which markTriangle calls for each covered pixel, then shows the grey
 * image in a window.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Debug aid: rasterizes triangles like TriangleRasterizer and paints each in its grey shade, then
 * shows the picture in a window.
 */
public class TriangleRasterizerDebug extends TriangleRasterizer {

	private final BufferedImage m_Image;
	private byte m_Shade;

	public TriangleRasterizerDebug(int width, int height) {
		super(width, height);
		// A BufferedImage needs width and height of at least 1, so a zero-sized canvas still gets
		// a one-pixel image.
		m_Image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_BYTE_GRAY);
	}

	public void drawTriangle(byte shade, int[] pixelOwner, int triangle, int x1, int y1, int x2, int y2, int x3,
			int y3) {
		// Must be set before markTriangle, because fill reads it for every pixel.
		m_Shade = shade;
		// No region and ownPixels true, so every covered pixel is both owned and painted.
		markTriangle(pixelOwner, triangle, x1, y1, x2, y2, x3, y3, null, true);
	}

	@Override
	protected void fill(int[] pixelOwner, int triangle, int x, int y) {
		super.fill(pixelOwner, triangle, x, y);
		// The mask turns the signed byte into 0..255, for example (byte)-56 into 200, which is
		// then copied into red, green and blue.
		int g = m_Shade & 0xff;
		m_Image.setRGB(x, y, (g << 16) | (g << 8) | g);
	}

	public void drawTriangleImage() {
		JFrame frame = new JFrame("Triangles");
		frame.getContentPane().add(new JLabel(new ImageIcon(m_Image)));
		frame.pack();
		frame.setVisible(true);
	}
}
