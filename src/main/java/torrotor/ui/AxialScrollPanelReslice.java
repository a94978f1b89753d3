/*
 * Builds the reslicer's axial slice panel by passing cube, orientation, container, controller and
 * module key unchanged to AxialScrollPanelPlan.
 */
package torrotor.ui;

import torrotor.implant.AxialScrollPanelPlan;
import torrotor.implant.PlanActionController;

/**
 * The axial slices of the reslicer, on which its curve is drawn.
 */
public class AxialScrollPanelReslice extends AxialScrollPanelPlan {

	public AxialScrollPanelReslice(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
			PlanActionController controller, String moduleKey, ReslicerDlg dialog) {
		super(cube, orientation, container, controller, moduleKey);
	}
}
