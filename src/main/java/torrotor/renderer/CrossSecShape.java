/*
 * Builds a half-transparent quad from a spline point and two direction points. setValues can
 * replace the quad later because ALLOW_GEOMETRY_WRITE is set.
 */
package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;

import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.ui.Vec3;

/**
 * A cross-section plane: at the spline point, width wide along its normal and from min to max
 * along its up direction, in volume units (voxels / data dimension), seen from both sides.
 */
public class CrossSecShape {

	private final Shape3D m_Plane = new Shape3D();

	public CrossSecShape(CrossSecShapeAttr attr) {
		Appearance app = new Appearance();
		Color c = attr.getColor();
		// AWT colour components 0–255 are scaled to Java 3D's 0–1 range.
		app.setColoringAttributes(new ColoringAttributes(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f,
				ColoringAttributes.FASTEST));
		app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f));
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		m_Plane.setAppearance(app);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		setValues(attr);
	}

	public Shape3D getShape() {
		return m_Plane;
	}

	public void setValues(CrossSecShapeAttr attr) {
		// p holds at least three points: p[0] is the centre, p[1] gives the width direction, and
		// p[2] gives the up direction.
		Vec3[] p = attr.getSplinePoint();
		double dim = attr.getDataDimension();
		if (p == null || p[0] == null || dim <= 0) {
			// Missing or degenerate input returns early and keeps the previous quad.
			return;
		}
		Vec3 n = p[1].sub(p[0]);
		Vec3 up = p[2].sub(p[0]);
		if (n.len() == 0 || up.len() == 0) {
			return;
		}
		// The width direction is scaled to half the width, so the quad spans width in total.
		n = n.scale(attr.getWidth() / 2 / n.len());
		up = up.scale(1 / up.len());
		Vec3 lo = p[0].add(up.scale(attr.getMin())), hi = p[0].add(up.scale(attr.getMax()));
		// For example, with p[0] (64, 64, 32), width 10 along x, min −5 and max 15 along z, and
		// dim 128, the x corners are 59/128 = 0.461 and 69/128 = 0.539, and the z corners are
		// 27/128 and 47/128.
		Vec3[] q = {lo.sub(n), lo.add(n), hi.add(n), hi.sub(n)};
		float[] c = new float[12];
		for (int i = 0; i < 4; i++) {
			c[i * 3] = (float) (q[i].x / dim);
			c[i * 3 + 1] = (float) (q[i].y / dim);
			c[i * 3 + 2] = (float) (q[i].z / dim);
		}
		QuadArray qa = new QuadArray(4, QuadArray.COORDINATES);
		qa.setCoordinates(0, c);
		m_Plane.setGeometry(qa);
	}
}
