/*
 * Mouse dragging that moves the rendered volume and reports each move to the renderer. The setter
 * replaces only the translation of the transform group and keeps its rotation and scale.
 */
package torrotor.renderer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;

/**
 * The mouse translation of the rendered volume; the renderer is told of every move, and the
 * translation can be set from outside (a stored view).
 */
public class MyMouseTranslate extends MouseTranslate {

	public MyMouseTranslate(CubeRenderer renderer) {
		// Registers the renderer as the behavior's callback, so it is notified on every drag.
		setupCallback(renderer);
	}

	public void setTranslation(Vector3d translation) {
		Transform3D t = new Transform3D();
		getTransformGroup().getTransform(t);
		t.setTranslation(translation);
		getTransformGroup().setTransform(t);
	}
}
