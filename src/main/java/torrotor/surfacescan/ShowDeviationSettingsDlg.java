/*
 * Keeps one confirmed maximum deviation apart from its spinner. onOK copies the spinner into the
 * field, onCancel copies the field back, and getMaxDeviation always returns the confirmed value.
 */
package torrotor.surfacescan;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

/**
 * Settings of the deviation map: the deviation (mm) shown at the ends of the colour spectrum.
 * OK keeps the value, Cancel restores the kept one.
 */
public class ShowDeviationSettingsDlg extends RxDialog {

	private int m_MaxDeviation = 5;
	/**
	 * Starts from the field's default of 5, with values from 1 to 100 mm in steps of 1.
	 */
	private final JSpinner m_Spinner = new JSpinner(new SpinnerNumberModel(m_MaxDeviation, 1, 100, 1));

	public ShowDeviationSettingsDlg(Frame owner) {
		super(owner, "Deviation map", true);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(new JLabel("Maximum deviation (mm)"));
		panel.add(m_Spinner);
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	public int getMaxDeviation() { return m_MaxDeviation; }

	/**
	 * Sets both the kept value and the spinner, so a later Cancel returns to this value.
	 */
	public void setMaxDeviation(int mm) {
		m_MaxDeviation = mm;
		m_Spinner.setValue(mm);
	}

	@Override
	protected void onOK() {
		// The model was built from int values, so its value is an Integer.
		m_MaxDeviation = (Integer) m_Spinner.getValue();
		setVisible(false);
	}

	@Override
	protected void onCancel() {
		m_Spinner.setValue(m_MaxDeviation);
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
