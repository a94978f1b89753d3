/*
 * Edits threshold, transparency, color and visibility of surface overlays. In new mode the list
 * stays empty, so OK builds a fresh Overlay, registers it with the image controller, adds it to
 * the rendering panel and switches overlay display on. In edit mode the list holds the
 * controller's overlays for the orientation, and selecting one loads its values. OK then sends a
 * modified copy to controller and panel. Delete removes the selected overlay from controller,
 * panel and list at once.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_resource.types.CPatient;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

/**
 * Threshold surface overlays (type 0) of the volume: a new one, or the existing ones to change,
 * hide or delete. The rendering panel shows them.
 */
public class OverlayPropertiesDlg extends RxDialog {

	private final ImageController m_Controller;
	private final AbstractRenderingPanel m_Panel;
	private final JToggleButton m_ShowButton;
	private final JComboBox<Overlay> m_List = new JComboBox<Overlay>();
	/**
	 * Defaults for a new overlay are threshold 1300 of 0..4095 and transparency 0 percent.
	 */
	private final JSlider m_Threshold = new JSlider(0, 4095, 1300);
	private final JSlider m_Transparency = new JSlider(0, 100, 0);
	private final JCheckBox m_Enabled = new JCheckBox(ResImg3D.L_SHOW_OVERLAY, true);
	/**
	 * Starts white and changes only when the color chooser returns a color.
	 */
	private Color m_Color = Color.WHITE;

	public OverlayPropertiesDlg(JFrame owner, JComponent source, IImagingProxy proxy, CImage cimage, CPatient cpatient,
			ImageController controller, AbstractRenderingPanel panel, CubeOrientation orientation, boolean isNew,
			JToggleButton showButton) {
		super(owner, ResImg3D.L_OVERLAY_PROPERTIES, isNew);
		m_Controller = controller;
		m_Panel = panel;
		m_ShowButton = showButton;
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		if (!isNew) {
			LinkedList<Overlay> overlays = controller.getOverlays(orientation);
			for (Overlay o : overlays) {
				m_List.addItem(o);
			}
			// The listener is added after the list is filled, so loading the items does not call
			// show; the first item is shown explicitly further down.
			m_List.addActionListener(e -> show((Overlay) m_List.getSelectedItem()));
			p.add(new JLabel(ResImg3D.L_OVERLAY));
			p.add(m_List);
		}
		JButton color = new JButton(ResImg.L_COLOR);
		color.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, ResImg.L_COLOR, m_Color);
			if (c != null) {
				m_Color = c;
			}
		});
		p.add(new JLabel(ResImg3D.L_THRESHOLD));
		p.add(m_Threshold);
		p.add(new JLabel(ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY));
		p.add(m_Transparency);
		p.add(color);
		p.add(m_Enabled);
		if (!isNew) {
			JButton delete = new JButton(ResImg.L_DELETE);
			delete.addActionListener(e -> onDelete());
			p.add(delete);
			show((Overlay) m_List.getSelectedItem());
		}
		getContentPane().add(p);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	private void show(Overlay o) {
		if (o != null) {
			m_Threshold.setValue(o.getThreshold());
			// Transparency is stored as 0..1 and shown as a percentage, so 0.35 becomes 35.
			m_Transparency.setValue((int) Math.round(o.getTransparency() * 100));
			m_Enabled.setSelected(o.getEnabled() > 0);
			m_Color = new Color(o.getColor());
		}
	}

	private void onDelete() {
		Overlay o = (Overlay) m_List.getSelectedItem();
		if (o != null) {
			m_Controller.deleteOverlay(o);
			m_Panel.deleteOverlay(o, true);
			m_List.removeItem(o);
		}
	}

	protected void onOK() {
		Overlay old = (Overlay) m_List.getSelectedItem();
		// The selected overlay is copied rather than edited in place, so updateOverlay receives
		// the old and the new values.
		Overlay o = (old != null) ? new Overlay(old) : new Overlay();
		o.setThreshold(m_Threshold.getValue());
		o.setTransparency(m_Transparency.getValue() / 100.0);
		o.setEnabled(m_Enabled.isSelected() ? 1 : 0);
		// The alpha bits are masked off, leaving 0xRRGGBB.
		o.setColor(m_Color.getRGB() & 0xffffff);
		try {
			if (old == null) {
				o = m_Controller.addOverlay(o);
				m_Panel.addOverlay(o, true);
				m_ShowButton.setSelected(true);
				m_Panel.setShowOverlays(true);
			}
			else {
				Overlay u = m_Controller.updateOverlay(old, o);
				// Falls back to the edited copy when the controller returns null.
				m_Panel.updateOverlay(u != null ? u : o, true);
			}
		}
		catch (Exception e) {
			// Errors are printed and the dialog still closes.
			e.printStackTrace(System.out);
		}
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
