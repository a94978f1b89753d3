/*
 * Passes its image controller and cube orientation straight to SliceController and adds nothing,
 * so all its behaviour comes from that class.
 */
package torrotor.surfacescan;

import torrotor.module.ImageController;
import torrotor.panoramic.SliceController;
import torrotor.ui.CubeOrientation;

/**
 * The slice controller of the surface scan view. The view shows no slices of its own, so the
 * common slice handling is all it needs.
 */
public class SliceControllerSurfaceScan extends SliceController {

	public SliceControllerSurfaceScan(ImageController imageController, CubeOrientation orient) {
		super(imageController, orient);
	}
}
