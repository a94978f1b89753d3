/*
 * Arranges sectional plan panels in an x by y grid for the reslicer, creating panels on demand and
 * keeping them across grid changes. Panel 0 is the focus and is built with SAGITTAL; the others
 * are built with SECONDARY_SAGITTAL and take their index as position. Every panel is registered
 * with the plan controller once, when it is created. Action mode changes only trigger a repaint.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.PlanActionController;
import torrotor.implant.SectionalPlanPanel;

/**
 * The resliced sections: a grid of sectional panels around the focused one.
 */
public class SectionalScrollPanelReslice extends JPanel implements ActionModeChangeListener {

	private final Vector<SectionalPlanPanel> m_Panels = new Vector<SectionalPlanPanel>();
	private final JPanel m_BasePanel = new JPanel();
	private final VoxelCube m_Cube;
	private final CubeOrientation m_Orientation;
	private final AbstractUI m_Container;
	private final PlanActionController m_Controller;
	private final String m_ModuleKey;

	public SectionalScrollPanelReslice(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
			PlanActionController controller, String moduleKey, ReslicerDlg dialog) {
		super(new BorderLayout());
		m_Cube = cube;
		m_Orientation = orientation;
		m_Container = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		add(m_BasePanel, BorderLayout.CENTER);
		setGridSize(1, 1);
	}

	/** shows x times y sections, the focused one first. */
	public void setGridSize(int x, int y) {
		m_BasePanel.removeAll();
		// GridLayout takes rows first and then columns, so the arguments are (y, x).
		m_BasePanel.setLayout(new GridLayout(y, x));
		// Only panels beyond those already made are created: going from 1×1 to 2×3 adds positions
		// 1..5. Shrinking the grid keeps the extra panels, still registered, for reuse.
		for (int i = m_Panels.size(); i < x * y; i++) {
			SectionalPlanPanel p = new SectionalPlanPanel(m_Cube, m_Orientation, m_Container, m_Controller,
					i == 0 ? CubeOrientation.SAGITTAL : CubeOrientation.SECONDARY_SAGITTAL, i, m_ModuleKey);
			m_Controller.addListeningPanel(p);
			m_Panels.add(p);
		}
		for (int i = 0; i < x * y; i++) {
			m_BasePanel.add(m_Panels.get(i));
			// shown panels follow the controller's generation state (event 31)
			m_Panels.get(i).setSelected(true, false);
		}
		revalidate();
	}

	public SectionalPlanPanel getFocusPanel() {
		return m_Panels.get(0);
	}

	public IPrintablePanel[] getVisiblePanels() {
		// Returns only the panels currently on the grid, in grid order; the cast requires every
		// grid component to implement IPrintablePanel.
		IPrintablePanel[] p = new IPrintablePanel[m_BasePanel.getComponentCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = (IPrintablePanel) m_BasePanel.getComponent(i);
		}
		return p;
	}

	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		repaint();
	}
}
