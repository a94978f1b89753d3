/*
 * Passes its arguments on to ActionController, with the slice controller moved to fourth place,
 * and adds nothing of its own. Its parameter type requires a surface scan slice controller.
 */
package torrotor.surfacescan;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * The action controller of the surface scan view: the common actions (modes, overlays, views)
 * over its slice controller.
 */
public class SurfaceScanActionController extends ActionController {

	public SurfaceScanActionController(SliceControllerSurfaceScan sliceController, ImageController imgController,
			VoxelCube voxelCube, CubeOrientation orient, String id) {
		super(imgController, voxelCube, orient, sliceController, id);
	}
}
