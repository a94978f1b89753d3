/*
 * Builds a modeless dialog that plots band 0 of the first row of a profile image as a polyline.
 * The sample values are copied into an array once, so later repaints only rescale them to the
 * panel size. When pseudo colors are asked for and given, each segment takes its color from a
 * 256-entry table filled by Lut.calculatePseudoLUT.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.tools.Lut;

/**
 * A modeless plot of the values along a measured line (the profile image, one pixel high),
 * colored by the pseudo colors when they are shown.
 */
public class LineProfileDlg extends JDialog {

	public LineProfileDlg(JFrame owner, Component source, Point2D[] pseudoPoints, BufferedImage profile,
			ImageView view, Color[] pseudoColors, boolean showPseudos) {
		super(owner, false);
		Raster r = profile.getRaster();
		final int n = profile.getWidth();
		final int[] v = new int[n];
		// The maximum starts at 1, so an all-zero profile still has a non-zero divisor and draws
		// as a flat line along the bottom.
		int max = 1;
		for (int i = 0; i < n; i++) {
			v[i] = r.getSample(i, 0, 0);
			max = Math.max(max, v[i]);
		}
		final int top = max;
		final int[] lut = (showPseudos && pseudoPoints != null && pseudoColors != null) ? new int[256] : null;
		if (lut != null) {
			Lut.calculatePseudoLUT(lut, pseudoPoints, pseudoColors);
		}
		JPanel plot = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				int w = getWidth(), h = getHeight();
				for (int i = 1; i < n; i++) {
					// The end value of the segment is mapped to 0..255 for the table: v = top
					// gives 255, and v = top / 2 gives about 127.
					g.setColor(lut != null ? new Color(lut[v[i] * 255 / top]) : Color.BLUE);
					// X spreads n samples over the width, and y is flipped so the largest value
					// touches the top edge; with n = 200 and w = 400, segment i runs from x = 2(i
					// - 1) to x = 2i.
					g.drawLine((i - 1) * w / n, h - v[i - 1] * h / top, i * w / n, h - v[i] * h / top);
				}
			}
		};
		plot.setBackground(Color.WHITE);
		plot.setPreferredSize(new Dimension(400, 200));
		getContentPane().add(plot);
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}
}
