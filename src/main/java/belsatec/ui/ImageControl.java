/*
 * Draws a decoded image scaled to fit the panel with its aspect ratio kept and centred. The image
 * is shifted by a pan offset that mouse drags change while pan mode is on.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import belsatec.uikit.UITools;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * Shows one image fitted in the control; in pan mode dragging moves the image.
 */
public class ImageControl extends JPanel {
	private final CDecodedImage m_Image;
	private final Point m_Offset = new Point();
	private Point m_DragPoint;
	private boolean m_PanMode;

	public ImageControl(CDecodedImage cdimage) {
		m_Image = cdimage;
		setBackground(Color.BLACK);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Outside pan mode the drag point is cleared, so dragging does nothing.
				m_DragPoint = m_PanMode ? e.getPoint() : null;
			}

			public void mouseDragged(MouseEvent e) {
				if (m_DragPoint != null) {
					m_Offset.translate(e.getX() - m_DragPoint.x, e.getY() - m_DragPoint.y);
					// The drag point moves with each event, so the offset grows only by the new
					// movement.
					m_DragPoint = e.getPoint();
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void setPanMode(boolean pan) {
		m_PanMode = pan;
		setCursor(pan ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : UITools.DEFAULT_CURSOR);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage image = m_Image.getDisplayImage(true);
		if (image == null)
			return;
		// Example: a 400x300 panel and an 800x400 image give scale min(0.5, 0.75) = 0.5, so the
		// image is drawn 400x200, 50 pixels from the top.
		double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
		int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
		g.drawImage(image, (getWidth() - w) / 2 + m_Offset.x, (getHeight() - h) / 2 + m_Offset.y, w, h, null);
	}
}
