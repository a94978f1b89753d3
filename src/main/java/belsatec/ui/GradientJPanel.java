/*
 * Paints its whole area with a two-colour linear gradient instead of a flat background.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel painted with a gradient from its background colour to a second colour (a darker
 * background when none is given): top to bottom, or left to right when horizontal.
 */
public class GradientJPanel extends JPanel {
	private final Color m_Color;
	private final boolean m_Reversed;
	private final boolean m_Horizontal;

	public GradientJPanel(Color color, boolean reversed, boolean horizontal) {
		m_Color = color;
		m_Reversed = reversed;
		m_Horizontal = horizontal;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Color c1 = getBackground();
		// The second colour defaults to the background darkened; reversed swaps the two ends.
		Color c2 = (m_Color != null) ? m_Color : c1.darker();
		if (m_Reversed) {
			Color c = c1;
			c1 = c2;
			c2 = c;
		}
		int w = getWidth();
		int h = getHeight();
		// Paints on a copy of the Graphics so the paint set here doesn't carry over to later
		// painting.
		Graphics2D g2 = (Graphics2D) g.create();
		// The gradient runs from (0,0) to (w,0) when horizontal, else from (0,0) to (0,h).
		g2.setPaint(new GradientPaint(0, 0, c1, m_Horizontal ? w : 0, m_Horizontal ? 0 : h, c2));
		g2.fillRect(0, 0, w, h);
		g2.dispose();
	}
}
