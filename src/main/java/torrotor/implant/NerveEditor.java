/*
 * Manages the nerve tool panel and its properties dialog, both driven through
 * PlanActionController. The draw toggle starts and stops nerve drawing and follows the
 * controller's action-mode events back. The delete toggle acts once and pops back up, and the
 * properties toggle shows or hides a dialog whose OK passes name, diameter and colour to
 * updateNerve. m_Activated records that the tools were used, so conclude stops drawing and hides
 * the dialog at most once per activation.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Nerve canals: the buttons to draw a nerve (points placed one by one in the plan views), to
 * delete the current nerve and to edit its name, diameter and colour (with no current nerve,
 * those of the next nerve drawn).
 */
public class NerveEditor implements ActionModeChangeListener {

	private final PlanActionController m_Controller;
	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
	private final JToggleButton m_DrawButton;
	private final JToggleButton m_PropButton;
	private final NervePropertiesDlg m_PropDlg;
	/**
	 * Set by any use of the tools, including getPanel, and cleared only by conclude.
	 */
	private boolean m_Activated = false;

	public NerveEditor(Frame dialogOwner, PlanActionController controller) {
		m_Controller = controller;
		// Drawing follows the toggle's new state, on when it is selected and off when it is not.
		m_DrawButton = button("i_draw_nerve", "Draw nerve", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_Activated = true;
				m_Controller.setNerveDrawing(m_DrawButton.isSelected());
			}
		});
		// Created without a listener because the listener refers to delete, and a final local
		// cannot be used in its own initializer.
		final JToggleButton delete = button("i_delete_nerve", "Delete nerve", null);
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// a one-shot: the toggle is released at once
				m_Controller.deleteCurrentNerve();
				delete.setSelected(false);
			}
		});
		// Selecting the toggle opens the dialog with fresh values. Deselecting it only hides the
		// dialog.
		m_PropButton = button("i_nerve_properties", ResImg.L_PROPERTIES, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_PropButton.isSelected()) {
					openPropertiesDlg();
				} else {
					m_PropDlg.setVisible(false);
				}
			}
		});
		m_PropDlg = new NervePropertiesDlg(dialogOwner);
		// Two columns, so the three buttons take two rows.
		m_ButtonPanel.setLayout(new GridLayout(0, 2));
		m_ButtonPanel.add(m_DrawButton);
		m_ButtonPanel.add(delete);
		m_ButtonPanel.add(m_PropButton);
		m_ButtonPanel.setBackground(new Color(151, 168, 203));
		m_ButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	}

	private static JToggleButton button(String icon, String tip, ActionListener l) {
		// Each button loads three icons from one base name: plain, "_s" for selected and "_h" for
		// rollover.
		JToggleButton b = new JToggleButton(ResImg3D.loadIcon(icon + ".png"));
		b.setSelectedIcon(ResImg3D.loadIcon(icon + "_s.png"));
		b.setRolloverIcon(ResImg3D.loadIcon(icon + "_h.png"));
		b.setToolTipText(tip);
		b.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE);
		if (l != null) {
			b.addActionListener(l);
		}
		return b;
	}

	/** Keeps the draw button in step: 1 nerve drawing, 32 and 27 end every mode. */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		if (id == 1) {
			// Mode 1 sets the toggle to the event's on state, so drawing started or ended
			// elsewhere shows on the button.
			m_DrawButton.setSelected(event.on());
		} else if (id == 32 || id == 27) {
			// These two modes always clear the toggle, whatever their state.
			m_DrawButton.setSelected(false);
		}
	}

	/** Shows the properties of the current nerve (or of the next one). */
	public void openPropertiesDlg() {
		m_Activated = true;
		m_PropButton.setSelected(true);
		SplineModel nerve = m_Controller.getPlanController().getCurrentNerve();
		if (nerve != null) {
			// With no current nerve, the dialog shows an empty name, a 1.0 mm diameter and the
			// controller's default colour.
			m_PropDlg.setValues(nerve.getName(), nerve.getDiameter(), nerve.getColor());
		} else {
			m_PropDlg.setValues("", 1.0f, m_Controller.getPlanController().getDefaultNerveColor());
		}
		m_PropDlg.setVisible(true);
	}

	public JPanel getPanel() {
		m_Activated = true;
		return m_ButtonPanel;
	}

	/** Ends nerve drawing and closes the dialog, once per activation. */
	public void conclude() {
		if (m_Activated) {
			m_Activated = false;
			// Drawing is switched off only when the toggle shows it on, so the controller is not
			// told twice.
			if (m_DrawButton.isSelected()) {
				m_Controller.setNerveDrawing(false);
				m_DrawButton.setSelected(false);
			}
			m_PropButton.setSelected(false);
			m_PropDlg.setVisible(false);
		}
	}

	/** Name, diameter (mm) and colour of a nerve; OK hands them to the controller. */
	private class NervePropertiesDlg extends RxDialog {
		private final JTextField m_NameField = new JTextField(12);
		private final JTextField m_DiameterField = new JTextField(6);
		private final JButton m_ColorButton = new JButton(" ");

		NervePropertiesDlg(Frame owner) {
			super(owner, ResImg3D.L_NERVE, false);
			m_ColorButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chooser starts from the button's colour. Cancel returns null and leaves
					// the colour as it was.
					Color c = JColorChooser.showDialog(NervePropertiesDlg.this, ResImg.L_CHOOSE_COLOR,
							m_ColorButton.getBackground());
					if (c != null) {
						m_ColorButton.setBackground(c);
					}
				}
			});
			JPanel panel = new JPanel(new GridLayout(0, 2, 6, 4));
			panel.add(new JLabel(ResImg.L_NAME));
			panel.add(m_NameField);
			panel.add(new JLabel(ResImg.L_DIAMETER + " mm"));
			panel.add(m_DiameterField);
			panel.add(new JLabel(ResImg.L_COLOR));
			panel.add(m_ColorButton);
			getContentPane().add(panel);
			addOkCancelPanel();
			pack();
		}

		void setValues(String name, float diameter, Color color) {
			m_NameField.setText(name);
			m_DiameterField.setText(String.valueOf(diameter));
			m_ColorButton.setBackground(color);
		}

		@Override
		protected void onOK() {
			try {
				// A value such as "1,5" fails to parse. The message is shown, and the dialog stays
				// open with nothing sent.
				float diameter = Float.parseFloat(m_DiameterField.getText().trim());
				m_Controller.updateNerve(diameter, m_NameField.getText().trim(), m_ColorButton.getBackground());
				// Closing through onCancel also deselects the properties toggle, keeping it in
				// step with the dialog.
				onCancel();
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, ResImg.MSG_INVALID_INPUT + ": " + m_DiameterField.getText() + "!",
						ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		}

		@Override
		protected void onCancel() {
			// Deselecting here keeps the panel's toggle in step however the dialog closes.
			m_PropButton.setSelected(false);
			setVisible(false);
		}

		@Override
		protected int getHelpCode() {
			return 0;
		}
	}
}
