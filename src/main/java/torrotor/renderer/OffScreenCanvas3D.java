/*
 * Renders a Java 3D view into an in-memory image instead of a window, one frame per call.
 */
package torrotor.renderer;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;

/**
 * A canvas that renders its view into an image instead of the screen.
 */
public class OffScreenCanvas3D extends Canvas3D {

	public OffScreenCanvas3D(GraphicsConfiguration gc, boolean offScreen) {
		super(gc, offScreen);
	}

	/** renders the view once into a width x height image and returns it. */
	public BufferedImage doRender(int width, int height) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Every call wraps a fresh ARGB image of the requested size. Rendering is then started and
		// waited on, so the returned image is complete.
		setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGBA, bi));
		renderOffScreenBuffer();
		waitForOffScreenRendering();
		return getOffScreenBuffer().getImage();
	}
}
