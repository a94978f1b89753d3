/*
 * Shows three fit settings in a modal dialog and keeps a confirmed copy of each in fields apart
 * from the controls. The getters always return the confirmed copies, so a caller reads them after
 * the dialog closes. onOK copies the controls into the fields, and onCancel copies the fields back
 * into the controls, so a cancelled edit is gone the next time the dialog opens.
 */
package torrotor.surfacescan;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

/**
 * Settings of the surface fit: the most iterations, the share of point pairs (percent, nearest
 * first) each iteration fits, and whether only every second point is used. OK keeps the values,
 * Cancel restores the kept ones.
 */
public class FittingSettingsDlg extends RxDialog {

	private int m_MaxIterations = 100;
	private int m_Overlap = 100;
	private boolean m_UseEverySecondPnt = false;

	/**
	 * The spinners start from the field defaults: iterations run from 1 to 10000 in steps of 10,
	 * and overlap from 1 to 100 percent in steps of 5.
	 */
	private final JSpinner m_IterationSpinner = new JSpinner(new SpinnerNumberModel(m_MaxIterations, 1, 10000, 10));
	private final JSpinner m_OverlapSpinner = new JSpinner(new SpinnerNumberModel(m_Overlap, 1, 100, 5));
	private final JCheckBox m_EverySecondBox = new JCheckBox("Use every second point");

	public FittingSettingsDlg(Frame owner) {
		super(owner, ResImg3D.L_FITTING, true);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(new JLabel("Maximum iterations"));
		panel.add(m_IterationSpinner);
		panel.add(new JLabel("Overlap (%)"));
		panel.add(m_OverlapSpinner);
		panel.add(m_EverySecondBox);
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	public int getMaxIterations() { return m_MaxIterations; }
	public int getOverlap() { return m_Overlap; }
	public boolean getUseEverySecondPnt() { return m_UseEverySecondPnt; }

	/**
	 * Sets both the kept value and the spinner, so the dialog opens showing it and a later Cancel
	 * returns to it.
	 */
	public void setMaxIterations(int n) {
		m_MaxIterations = n;
		m_IterationSpinner.setValue(n);
	}

	public void setOverlap(int percent) {
		m_Overlap = percent;
		m_OverlapSpinner.setValue(percent);
	}

	@Override
	protected void onOK() {
		// The models were built from int values, so their values are Integers and the casts hold.
		m_MaxIterations = (Integer) m_IterationSpinner.getValue();
		m_Overlap = (Integer) m_OverlapSpinner.getValue();
		m_UseEverySecondPnt = m_EverySecondBox.isSelected();
		setVisible(false);
	}

	@Override
	protected void onCancel() {
		m_IterationSpinner.setValue(m_MaxIterations);
		m_OverlapSpinner.setValue(m_Overlap);
		m_EverySecondBox.setSelected(m_UseEverySecondPnt);
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
