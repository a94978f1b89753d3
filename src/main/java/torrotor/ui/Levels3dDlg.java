/*
 * Edits the cube's window, level and gamma with three sliders. Every slider change reapplies all
 * three to the cube and refreshes the 2D views through the image controller. When the dialog was
 * opened for rendering, it also pushes the new RGB table to the 3D panel. The static instance
 * points at the open dialog and is cleared on OK or Cancel.
 */
package torrotor.ui;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

/**
 * Window, level and gamma of the volume's lookup table. One dialog at a time (instance);
 * Cancel puts the levels back. With rendering set, the 3D rendering follows the levels too.
 */
public class Levels3dDlg extends RxDialog implements ChangeListener {

	/** the open dialog, or null. */
	public static Levels3dDlg instance;

	private final VoxelCube m_Cube;
	private final AbstractUI m_UI;
	private final boolean m_Rendering;
	private final int m_OldWindow, m_OldLevel;
	private final double m_OldGamma;
	private final JSlider m_Window = new JSlider(1, VoxelCube.MAX_VAL);
	private final JSlider m_Level = new JSlider(0, VoxelCube.MAX_VAL);
	/** gamma in hundredths. */
	private final JSlider m_Gamma = new JSlider(10, 300);

	public Levels3dDlg(JFrame owner, VoxelCube cube, AbstractUI ui, boolean rendering) {
		super(owner, ResImg3D.L_ADJUST, false);
		m_Cube = cube;
		m_UI = ui;
		m_Rendering = rendering;
		m_OldWindow = cube.getWindowValue();
		m_OldLevel = cube.getLevelValue();
		m_OldGamma = cube.getGammaValue();
		m_Window.setValue(m_OldWindow);
		m_Level.setValue(m_OldLevel);
		// Gamma 1.0 puts the slider at 100; the slider clamps values outside 0.10..3.00 to its
		// range.
		m_Gamma.setValue((int) Math.round(m_OldGamma * 100));
		JPanel p = new JPanel(new GridLayout(3, 2, 4, 4));
		p.add(new JLabel("W"));
		p.add(m_Window);
		p.add(new JLabel("L"));
		p.add(m_Level);
		p.add(new JLabel("\u03b3"));
		p.add(m_Gamma);
		getContentPane().add(p);
		addOkCancelPanel();
		// The listeners are attached only after the initial values are set, so opening the dialog
		// applies nothing.
		m_Window.addChangeListener(this);
		m_Level.addChangeListener(this);
		m_Gamma.addChangeListener(this);
		instance = this;
		pack();
		setLocationRelativeTo(owner);
	}

	public void stateChanged(ChangeEvent e) {
		apply(m_Window.getValue(), m_Level.getValue(), m_Gamma.getValue() / 100.0);
	}

	private void apply(int window, int level, double gamma) {
		// Gamma goes into the cube first, and the table is rebuilt afterwards from window and
		// level.
		m_Cube.setGammaValue(gamma);
		m_Cube.updateLookupTable(window, level);
		m_UI.m_ImageController.lookupTableChanged();
		if (m_Rendering && m_UI.m_RendererPanel != null) {
			m_UI.m_RendererPanel.setLookupTable(m_Cube.getRGBLookupTable());
			m_UI.m_RendererPanel.updateImage();
		}
	}

	protected void onOK() {
		instance = null;
		dispose();
	}

	public void onCancel() {
		// Cancel restores through the same apply path, using the values read at construction.
		apply(m_OldWindow, m_OldLevel, m_OldGamma);
		instance = null;
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
