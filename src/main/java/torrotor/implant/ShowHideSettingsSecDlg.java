/*
 * Each checkbox owns one bit of the mask. Changing a box calls the matching plan controller method
 * and sets or clears the bit in m_Values. setValues pushes a mask back into the boxes, and boxes
 * that change state then run the same listeners, which updates the views. OK tells the controller
 * through localSettingsChange and disposes the dialog.
 */
package torrotor.implant;

import java.awt.Frame;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ShowHideSettingDlg;
import torrotor.res.ResImg3D;

/**
 * Show/hide settings of the implant and cross-section views, mirrored in the bit mask m_Values:
 * 1 rulers, 2 values, 4 axial line, 8 panoramic line, 0x10 cross-section lines, 0x20 all
 * cross-section lines, 0x40 cross-section labels, 0x80 implants, 0x100 nerves, 0x200 every 5th
 * cross-section. 0x3FF shows everything. The implants box is offered only in implant planning.
 */
public class ShowHideSettingsSecDlg extends ShowHideSettingDlg {

	private final PlanActionController m_PlanController;
	private final boolean m_Implants;
	private JCheckBox[] m_Boxes;

	public ShowHideSettingsSecDlg(Frame frameParent, PlanActionController controller, boolean implants, int values) {
		super(frameParent, controller, values, false);
		m_PlanController = controller;
		m_Implants = implants;
		// createGUI reads m_PlanController and m_Implants, so it runs only after both are set.
		createGUI();
		// The boxes start out checked whatever this mask says; only setValues makes them match it.
		m_Values = values;
	}

	@Override
	public void createGUI() {
		final PlanActionController c = m_PlanController;
		String[] labels = {ResImg3D.L_RULERS, ResImg3D.L_VALUES, ResImg3D.L_AXIAL_LINE, ResImg3D.L_PANORAMIC_LINE,
				ResImg3D.L_CROSS_SECTION_LINES, "All " + ResImg3D.L_CROSS_SECTION_LINES, ResImg3D.L_CROSS_SECTION_LABELS_TMJ,
				"Implants", "Nerves", "Every 5th " + ResImg3D.L_CROSS_SECTION};
		@SuppressWarnings("unchecked")
		Consumer<Boolean>[] actions = new Consumer[] {
				(Consumer<Boolean>) c::showScale, (Consumer<Boolean>) c::showNumbers,
				(Consumer<Boolean>) c::showAxialCursor, (Consumer<Boolean>) c::showPanoramicCursor,
				(Consumer<Boolean>) c::showSections, (Consumer<Boolean>) c::showAllSections,
				(Consumer<Boolean>) c::showOrdinalSectionLabels, (Consumer<Boolean>) c::showImplants,
				(Consumer<Boolean>) c::showNerves, (Consumer<Boolean>) c::showEvery5th};
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_Boxes = new JCheckBox[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Box i owns bit 1 << i: index 7 is 0x80 for implants and index 9 is 0x200.
			final int bit = 1 << i;
			final Consumer<Boolean> action = actions[i];
			final JCheckBox box = new JCheckBox(labels[i], true);
			// checked before the listener is attached, so building makes no controller call
			box.addItemListener(e -> {
				// The controller call runs before the mask update. Both run on every state change,
				// including changes made by setValues.
				action.accept(box.isSelected());
				m_Values = box.isSelected() ? m_Values | bit : m_Values & ~bit;
			});
			m_Boxes[i] = box;
			// The implants box is always created and kept in m_Boxes, so its bit still follows
			// setValues even when the box is not shown.
			if (bit != 0x80 || m_Implants) {
				panel.add(box);
			}
		}
		getContentPane().add(panel);
		addOkCancelPanel();
		// Only a close button remains; it runs onOK.
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		pack();
	}

	/** Applies the mask to the boxes (and so to the views). */
	public void setValues() {
		for (int i = 0; i < m_Boxes.length; i++) {
			// Only boxes whose state changes fire item events, so bits that already match cause no
			// controller call.
			m_Boxes[i].setSelected((m_Values & (1 << i)) != 0);
		}
	}

	public int getValues() {
		return m_Values;
	}

	@Override
	protected void onOK() {
		m_PlanController.localSettingsChange();
		dispose();
	}
}
