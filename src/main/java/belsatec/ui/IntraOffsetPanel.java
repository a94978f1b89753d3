/*
 * Paints one decoded image on a black panel, scaled evenly so the whole image fits, and centred in
 * the space left over. setImage stores the image and asks for a repaint. paintComponent picks the
 * original or the display image anew on every paint, so a change of m_PaintOrigImage shows at the
 * next repaint.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * Shows one image scaled to fit and centred: the original pixels when m_PaintOrigImage is set,
 * else the display image.
 */
public class IntraOffsetPanel extends JPanel {
	protected CDecodedImage m_CDImage;
	protected boolean m_PaintOrigImage = false;

	public IntraOffsetPanel() {
		setBackground(Color.BLACK);
	}

	public void setImage(CDecodedImage cdimage) {
		m_CDImage = cdimage;
		repaint();
	}

	/** The image is shown anew from its current pixels. */
	public void replaceImage(CDecodedImage cdimage) {
		// The display image is reset before setImage, so the repaint that setImage asks for
		// already sees the reset image.
		if (cdimage != null)
			cdimage.resetDisplayImage();
		setImage(cdimage);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_CDImage == null)
			return;
		BufferedImage image = m_PaintOrigImage ? m_CDImage.getOrigImage() : m_CDImage.getDisplayImage(true);
		if (image == null)
			return;
		// The smaller ratio keeps the aspect ratio: an 800 x 400 image in a 400 x 300 panel gives
		// min(0.5, 0.75) = 0.5, so it is drawn 400 x 200 at (0, 50).
		double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
		int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
		g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}
}
