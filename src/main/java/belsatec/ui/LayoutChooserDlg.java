/*
 * Modal dialog with one combo box of the 16 grid layouts, 1 x 1 to 4 x 4, preselected to match the
 * current layout. The caller shows the dialog, then reads getSelectedLayout, and uses
 * getReturnValue to tell OK from cancel.
 */
package belsatec.ui;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import romexis_lib_imaging.types.ImageLayout;

/**
 * Lets the user choose the layout of the image frame, from 1 x 1 to 4 x 4 cells.
 */
public class LayoutChooserDlg extends RxDialog {
	private final JComboBox<ImageLayout> m_Layouts = new JComboBox<ImageLayout>();

	public LayoutChooserDlg(Frame owner, ImageLayout current) {
		super(owner, ResImg.TIP_SET_LAYOUT, true);
		// Rows form the outer loop, so the list index is (rows - 1) * 4 + (cols - 1); for example,
		// 2 x 3 sits at index 6.
		for (int rows = 1; rows <= 4; rows++)
			for (int cols = 1; cols <= 4; cols++) {
				ImageLayout layout = new ImageLayout(rows, cols);
				m_Layouts.addItem(layout);
				// The current layout is a different object, so it is matched by rows and columns.
				// With no match the combo box keeps its first item, 1 x 1.
				if (current != null && current.getRows() == rows && current.getColumns() == cols)
					m_Layouts.setSelectedItem(layout);
			}
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(PanelFactory.createComboBoxPanel(ResImg.TIP_SET_LAYOUT, m_Layouts));
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	public ImageLayout getSelectedLayout() {
		return (ImageLayout) m_Layouts.getSelectedItem();
	}

	/**
	 * OK only closes the dialog; the choice stays readable through getSelectedLayout after the
	 * modal call returns.
	 */
	protected void onOK() {
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
