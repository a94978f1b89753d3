/*
 * Holds the single Java 3D universe with an off-screen canvas. It is built in the static
 * initializer, so it is created once, on the first access to either field. The canvas's Screen3D
 * gets a fixed 1024 x 1024 pixel size and a 0.36 x 0.36 metre physical size, which Java 3D uses to
 * map pixels to physical units, about 0.35 mm per pixel.
 */
package belsatec.uikit;

import java.awt.GraphicsEnvironment;

import javax.media.j3d.GraphicsConfigTemplate3D;

import com.sun.j3d.utils.universe.SimpleUniverse;

import torrotor.renderer.OffScreenCanvas3D;

/**
 * The one Java 3D universe with an off-screen canvas that the ray-traced views render their
 * scene objects through, made when first used.
 */
public class RenderInit {

	public static OffScreenCanvas3D offScreenCanvas3D;
	public static SimpleUniverse u;

	static {
		// Left at its defaults, the template lets the default screen device pick its best matching
		// 3D configuration.
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		offScreenCanvas3D = new OffScreenCanvas3D(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getBestConfiguration(template), true);
		offScreenCanvas3D.getScreen3D().setSize(1024, 1024);
		offScreenCanvas3D.getScreen3D().setPhysicalScreenWidth(0.36);
		offScreenCanvas3D.getScreen3D().setPhysicalScreenHeight(0.36);
		// The universe is built around the already sized canvas, so the screen size is set before
		// the view is attached.
		u = new SimpleUniverse(offScreenCanvas3D);
	}
}
