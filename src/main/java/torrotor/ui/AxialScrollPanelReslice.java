package torrotor.ui;

import torrotor.implant.PlanActionController;
import torrotor.panoramic.AxialScrollPanel;

/**
 * The axial slices of the reslicer, on which its curve is drawn.
 */
public class AxialScrollPanelReslice extends AxialScrollPanel {

	public AxialScrollPanelReslice(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
			PlanActionController controller, String moduleKey, ReslicerDlg dialog) {
		super(cube, orientation, container, controller, moduleKey);
	}
}
