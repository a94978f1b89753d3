/*
 * Builds the plan-view axial grid by overriding the superclass's panel factory method, so every
 * axial panel the grid creates is an AxialPlanPanel bound to the same PlanActionController.
 */
package torrotor.implant;

import java.awt.Color;

import torrotor.panoramic.AxialScrollPanel;
import torrotor.panoramic.AxialSlicePanel;
import torrotor.panoramic.PanActionController;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * The axial slice grid of the plan views: axial panels that also show and edit implants and
 * nerves.
 */
public class AxialScrollPanelPlan extends AxialScrollPanel {

	public AxialScrollPanelPlan(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
			PlanActionController controller, String moduleKey) {
		super(cube, orientation, container, controller, moduleKey);
	}

	@Override
	protected AxialSlicePanel createPanel(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
			PanActionController controller, int position, String moduleKey, Color color) {
		// The cast throws ClassCastException if any controller other than a PlanActionController
		// is passed in.
		return new AxialPlanPanel(cube, orientation, container, (PlanActionController) controller, position,
				moduleKey, color);
	}
}
