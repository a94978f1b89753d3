/*
 * Modeless window that lays images out in one row, one grid column per image, each shown by its
 * own ImageControl. addImageToFrame skips images already present, wraps the control in a cell
 * (with a date and time label if m_ShowTitlePanel is set) and revalidates the grid. m_Images and
 * m_ImageControls are filled in step, so the same index refers to an image and its control.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;

/**
 * A window that shows images side by side, each in its own ImageControl. With m_ShowTitlePanel
 * set, images added after that get a title row (the image date and time) above them.
 */
public class MultiImageFrame extends JDialog {
	protected boolean m_ShowTitlePanel;
	protected LinkedList<ImageControl> m_ImageControls = new LinkedList<ImageControl>();
	protected LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	/**
	 * One row with any number of columns: each added cell becomes a new column, and all columns
	 * share the width equally.
	 */
	private final JPanel m_ImagePanel = new JPanel(new GridLayout(1, 0, 2, 2));

	/** The images come decoded, so imagingProxy is not needed here. */
	public MultiImageFrame(Frame parent, IImagingProxy imagingProxy) {
		super(parent, false);
		m_ImagePanel.setBackground(Color.BLACK);
		getContentPane().add(m_ImagePanel);
		setSize(800, 600);
	}

	/** Adds the image beside the others; an image already shown is not added again. */
	public void addImageToFrame(CDecodedImage cdimage) {
		// The duplicate test uses equals on the list, so an equal image object counts as already
		// shown.
		if (m_Images.contains(cdimage))
			return;
		ImageControl ctrl = new ImageControl(cdimage);
		m_Images.add(cdimage);
		m_ImageControls.add(ctrl);
		JPanel cell = new JPanel(new BorderLayout());
		if (m_ShowTitlePanel)
			cell.add(new JLabel(cdimage.getImageDateTime()), BorderLayout.NORTH);
		cell.add(ctrl);
		m_ImagePanel.add(cell);
		m_ImagePanel.revalidate();
	}

	/** Ends the pan mode of all image controls. */
	public void setDefaultMode() {
		for (ImageControl ctrl : m_ImageControls)
			ctrl.setPanMode(false);
	}
}
