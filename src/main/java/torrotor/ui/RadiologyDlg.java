/*
 * Creates a modeless dialog titled with the volumes label. It holds one empty BorderLayout panel
 * that others fill through getPanel, and starts at 300×400 pixels centred on the module.
 */
package torrotor.ui;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * The modeless radiology window of the 3D module; its panel is filled by RadiologyCtrl3d.
 */
public class RadiologyDlg extends JDialog {

	private final JPanel m_Panel = new JPanel(new BorderLayout());

	public RadiologyDlg(JFrame owner, Img3DModule module, IRxApplication app) {
		super(owner, ResImg3D.L_VOLUMES, false);
		getContentPane().add(m_Panel);
		setSize(300, 400);
		setLocationRelativeTo(module);
	}

	public JPanel getPanel() {
		return m_Panel;
	}
}
