/*
 * Edits a rendering panel's mode, threshold, transparency and smoothing, with the widgets starting
 * from the panel's values. OK collects them, together with the controller's current brightness and
 * contrast, into a preset and applies it through setPreset, which also applies any stored preset.
 * The default preset is shared by all dialogs and is only replaced by the set-default button.
 */
package torrotor.renderer;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;

/**
 * The rendering options of the ray-traced view: mode, threshold, transparency and smoothing,
 * applied as a preset; the current values can be made the default preset.
 */
public class RendOptions extends RxDialog {

	/** the preset new volumes start with, null until one is set. */
	private static RendPreset m_DefaultPreset;

	private final AbstractRenderingPanel m_Panel;
	private final AbstractUI m_UI;
	private final JComboBox<Integer> m_Mode = new JComboBox<Integer>(new Integer[] {0, 1, 2, 3, 4, 5});
	private final JSlider m_Threshold = new JSlider(0, 4095);
	/**
	 * Whole steps 0..10; the panel's transparency is rounded to fit.
	 */
	private final JSlider m_Transparency = new JSlider(0, 10);
	private final JCheckBox m_Smoothing = new JCheckBox();

	public RendOptions(IRxApplication app, AbstractRenderingPanel panel, AbstractUI ui) {
		super(app.getMainFrame(), ResImg3D.L_SET_RENDERING_OPTIONS, false);
		m_Panel = panel;
		m_UI = ui;
		m_Mode.setSelectedItem(panel.getMode());
		m_Threshold.setValue(panel.getThreshold());
		m_Transparency.setValue((int) Math.round(panel.getTransparency()));
		m_Smoothing.setSelected(panel.getSmoothing());
		// Five rows of two cells hold the four labelled widgets and the set-default button; the
		// last cell stays empty.
		JPanel p = new JPanel(new GridLayout(5, 2, 4, 4));
		p.add(new JLabel("Mode"));
		p.add(m_Mode);
		p.add(new JLabel("Threshold"));
		p.add(m_Threshold);
		p.add(new JLabel("Transparency"));
		p.add(m_Transparency);
		p.add(new JLabel("Smoothing"));
		p.add(m_Smoothing);
		JButton def = new JButton(ResImg.L_SET_DEFAULT);
		// Only stores the current values as the default; nothing is applied to the panel.
		def.addActionListener(e -> m_DefaultPreset = current());
		p.add(def);
		getContentPane().add(p);
		addOkCancelPanel();
		pack();
	}

	private RendPreset current() {
		RendPreset rp = new RendPreset();
		rp.setMode((Integer) m_Mode.getSelectedItem());
		rp.setThreshold(m_Threshold.getValue());
		rp.setTransparency(m_Transparency.getValue());
		// Brightness and contrast are not edited here, so the controller's present values are
		// taken.
		rp.setBrightness(m_UI.m_ImageController.getRendBrightness());
		rp.setContrast(m_UI.m_ImageController.getRendContrast());
		rp.setSmoothing(m_Smoothing.isSelected());
		return rp;
	}

	public static RendPreset getDefaultPreset() {
		return m_DefaultPreset;
	}

	/** puts the preset's values into the UI's image controller and the rendering panel. */
	public static void setPreset(AbstractUI ui, AbstractRenderingPanel panel, RendPreset rp) {
		ImageController c = ui.m_ImageController;
		// The controller gets everything but smoothing; the panel gets everything but brightness
		// and contrast, then updateImage redraws.
		c.setRendMode(rp.getMode());
		c.setRendThreshold(rp.getThreshold());
		c.setRendTransparency(rp.getTransparency());
		c.setRendBrightness(rp.getBrightness());
		c.setRendContrast(rp.getContrast());
		panel.setMode(rp.getMode());
		panel.setThreshold(rp.getThreshold(), false);
		panel.setTransparency(rp.getTransparency(), false);
		panel.setSmoothing(rp.getSmoothing());
		panel.updateImage();
	}

	protected void onOK() {
		setPreset(m_UI, m_Panel, current());
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
