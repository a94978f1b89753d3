/*
 * A transform group placed at position that draws three coloured axis lines of the given length
 * from its origin.
 */
package torrotor.renderer;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * A coordinate system at a position: x red, y green, z blue axes of the given length.
 */
public class CoordSysTransformGroup extends TransformGroup {

	public CoordSysTransformGroup(double length, Vector3d position) {
		Transform3D t = new Transform3D();
		t.setTranslation(position);
		setTransform(t);
		LineArray la = new LineArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		float l = (float) length;
		la.setCoordinates(0, new float[] {0, 0, 0, l, 0, 0, 0, 0, 0, 0, l, 0, 0, 0, 0, 0, 0, l});
		Color3f[] c = {new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1)};
		for (int i = 0; i < 6; i++) {
			// i / 2 gives both ends of a line the same colour, so each axis has one solid colour.
			la.setColor(i, c[i / 2]);
		}
		addChild(new Shape3D(la));
	}
}
