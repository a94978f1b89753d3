/*
 * Shows the image's capture date and time as a label and its exposure date in an editable field.
 * onOK parses the field and writes a changed date into the CImage in place. Saving the image is
 * left to the caller.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;

/**
 * Properties of a surface scan image: its capture time, and its exposure date (yyyymmdd), which
 * OK writes into the image for the caller to save.
 */
public class SurfaceScanPropertiesDlg extends RxDialog {

	private final CImage m_CImage;
	private final JTextField m_DateField;

	public SurfaceScanPropertiesDlg(Frame owner, Component source, IImagingProxy imagingProxy, CImage cimage) {
		super(owner, ResBase.L_IMAGE_PROPERTIES, true);
		m_CImage = cimage;
		// Set to cancel before the controls are built; a failed parse in onOK sets it to cancel
		// again.
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(new JLabel(cimage.getImageDateTime()));
		m_DateField = new JTextField(String.valueOf(cimage.getImageInfo().getImageDate()), 10);
		panel.add(m_DateField);
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		// Centred on the source component rather than on the owner frame.
		setLocationRelativeTo(source);
	}

	@Override
	protected void onOK() {
		try {
			int date = Integer.parseInt(m_DateField.getText().trim());
			// The image is changed only when the date differs, so an unchanged field leaves it
			// untouched.
			if (date != m_CImage.getImageInfo().getImageDate()) {
				m_CImage.getImageInfo().setImageDate(date);
			}
			dispose();
		} catch (NumberFormatException e) {
			// On a non-number the dialog stays open with a message, so the user can correct the
			// field.
			m_ReturnValue = JOptionPane.CANCEL_OPTION;
			JOptionPane.showMessageDialog(this, ResImg.MSG_INVALID_INPUT + ": " + m_DateField.getText());
		}
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
