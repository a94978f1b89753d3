/*
 * A JList whose renderer draws each image's display picture as an icon scaled to fit the cell,
 * with the label text left empty. setCellSize changes both the scaling target and the fixed cell
 * size.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * A list of images shown as pictures scaled into cells of one size.
 */
public class ImageList extends JList<CDecodedImage> {
	private int m_CellWidth = 120, m_CellHeight = 90;

	public ImageList() {
		setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				// An empty string is passed as the value, so the label shows only the icon.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, sel, focus);
				BufferedImage image = ((CDecodedImage) value).getDisplayImage(true);
				if (image != null) {
					// The factor fits the image inside the cell and keeps its aspect ratio: a
					// 240×90 image in a 120×90 cell gets 0.5 and is drawn 120×45.
					double scale = Math.min((double) m_CellWidth / image.getWidth(), (double) m_CellHeight / image.getHeight());
					// Each side is at least 1 px, so very thin images still scale.
					label.setIcon(new ImageIcon(image.getScaledInstance(Math.max(1, (int) (image.getWidth() * scale)),
							Math.max(1, (int) (image.getHeight() * scale)), Image.SCALE_SMOOTH)));
				}
				label.setHorizontalAlignment(CENTER);
				return label;
			}
		});
	}

	public void setCellSize(int width, int height) {
		m_CellWidth = width;
		m_CellHeight = height;
		// The cells are 4 px larger than the picture area.
		setFixedCellWidth(width + 4);
		setFixedCellHeight(height + 4);
	}

	public void setImages(List<CDecodedImage> images) {
		setListData(images.toArray(new CDecodedImage[0]));
	}
}
