/*
 * Border that draws a rounded rectangle with a set corner radius, stroke width and colour. The
 * insets leave room for both the stroke and the corner curve, so the content stays clear of the
 * line.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A line border with rounded corners: corner radius, line width and color.
 */
public class RoundedBorder extends AbstractBorder {

	private final int m_Radius;
	private final float m_Width;
	private final Color m_Color;

	public RoundedBorder(int radius, float width, Color color) {
		m_Radius = radius;
		m_Width = width;
		m_Color = color;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// Drawing goes to a copy of the Graphics, so the stroke, colour and antialiasing hint do
		// not carry over to the caller's later painting; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(m_Color);
		g2.setStroke(new BasicStroke(m_Width));
		// The stroke is centred on the path, so the rectangle is moved in by half the width,
		// rounded up, to keep the whole line inside the bounds. A width of 3 gives o = 2 and a
		// rectangle w - 5 wide; the extra - 1 is there because drawRoundRect covers width + 1
		// pixels.
		int o = (int) Math.ceil(m_Width / 2);
		g2.drawRoundRect(x + o, y + o, w - 2 * o - 1, h - 2 * o - 1, m_Radius, m_Radius);
		g2.dispose();
	}

	public Insets getBorderInsets(Component c) {
		// Half the radius plus the whole stroke width: a radius of 10 with width 2 gives insets of
		// 7 on each side.
		int i = m_Radius / 2 + (int) Math.ceil(m_Width);
		return new Insets(i, i, i, i);
	}
}
