/*
 * Shows a read-only preview of a study: one fixed-size panel per template slot in a roughly square
 * grid, each drawing the newest image of its slot. Only the OK button is visible, and it just
 * closes the dialog.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CStudyImage;
import romexis_lib_imaging.types.CTemplateImage;

/**
 * Shows a study's slots in a grid, each with the thumbnail of its last image (empty when none).
 */
public class StudyPreviewDlg extends RxDialog {
	private static final int CELL = 120;

	public StudyPreviewDlg(Frame owner, Component source, String title, CStudy cstudy) {
		super(owner, title, true);
		LinkedList<CTemplateImage> slots = cstudy.getCTemplateImages();
		int n = slots == null ? 0 : slots.size();
		// Example: 5 slots give 3 columns, and a GridLayout with 0 rows adds rows as needed, here
		// 2. No slots still give 1 column.
		int cols = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
		JPanel grid = new JPanel(new GridLayout(0, cols, 2, 2));
		if (slots != null)
			for (CTemplateImage slot : slots)
				grid.add(new Cell(slot));
		getContentPane().add(grid);
		addOkCancelPanel();
		// Hides Cancel, leaving OK to close the preview.
		m_ButtonCancel.setVisible(false);
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	protected void onOK() {
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}

	private static class Cell extends JPanel {
		private final CDecodedImage m_Image;

		Cell(CTemplateImage slot) {
			LinkedList<CStudyImage> images = slot.getCStudyImages();
			// Takes the last study image of the slot; an empty or null list leaves the cell blank.
			m_Image = images == null || images.isEmpty() ? null : images.getLast().getCDecodedImage();
			setPreferredSize(new Dimension(CELL, CELL));
			// Void slots are drawn dark grey, the others black.
			setBackground(slot.isVoid() ? Color.DARK_GRAY : Color.BLACK);
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (m_Image == null)
				return;
			// Prefers the stored thumbnail and falls back to the display image.
			BufferedImage image = m_Image.getImageThumbnail() != null ? m_Image.getImageThumbnail() : m_Image.getDisplayImage(true);
			if (image == null)
				return;
			// Fits and centres the image, enlarging small ones: a 64 x 48 thumbnail in a 120 x 120
			// cell scales by 1.875 to 120 x 90 at y = 15.
			double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
			int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
