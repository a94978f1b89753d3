/*
 * Only panel creation is overridden here, so each grid slot holds a plan panel bound to the plan
 * controller and registered with it. Layout, scrolling and selection are inherited unchanged.
 */
package torrotor.implant;

import java.awt.Color;

import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.PanoramicScrollPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * The panoramic slice grid of the plan views: panoramic panels that also show and edit implants
 * and nerves.
 */
public class PanoramicScrollPanelPlan extends PanoramicScrollPanel {

	public PanoramicScrollPanelPlan(VoxelCube cube, CubeOrientation orient, AbstractUI container,
			PlanActionController controller, String moduleKey) {
		super(cube, orient, container, controller, moduleKey);
	}

	/** As the panoramic grid builds its panels (offset 0 at m_Focus), with plan panels. */
	@Override
	protected void createPanels() {
		// Offsets run from -m_Focus to 15 - m_Focus, always 16 panels, and they are added in
		// order, so the panel for offset i is the (i + m_Focus)-th one added. Only offset 0 gets
		// the primary panorama colour.
		for (int i = -m_Focus; i < 16 - m_Focus; i++) {
			Color color = i == 0 ? CubeOrientation.PANORAMA : CubeOrientation.SECONDARY_PANORAMA;
			PanoramicPanel panel = new PanoramicPlanPanel(m_Cube, m_Orientation, m_CubeContainer,
					(PlanActionController) m_Controller, color, CubeOrientation.PANORAMA, i, m_ModuleKey);
			m_Controller.addListeningPanel(panel);
			m_Panels.add(panel);
		}
	}
}
