/*
 * Holds one implant as the single Shape3D child of this TransformGroup. The constructor sets the
 * appearance and capabilities, computes the transform from the two centres, installs it with
 * setTransform, attaches the shape and fills its geometry from cylinderImplant. resize swaps only
 * the geometry. Cylinders are built in a local frame along +z from the origin, with flat
 * per-triangle normals from normVal.
 */
package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ImplantTransformGroup extends TransformGroup {

	/**
	 * Reference direction for setOrientation; starts at (0,0,-1) and is replaced by the last
	 * computed direction.
	 */
	Vector3f initOrientation = new Vector3f(0,0,-1);
	Transform3D transform = new Transform3D();
	Geometry implantGeom;
	PointArray pointArray;
	Shape3D implant = new Shape3D();
	Shape3D nerve;

	public ImplantTransformGroup(Point3f topCenter, Point3f bottomCenter, float radius) {

		implant.setAppearance(createAppearance());
		implant.setCapability(13);
	    implant.setCapability(19);
	    implant.setCapability(15);

		// setOrientation fills only the field; setTransform copies it into the group, so later
		// setOrientation calls do not move the group until setTransform runs again.
		setOrientation(topCenter, bottomCenter);
		this.setTransform(transform);

		addChild(implant);

		implantGeom = cylinderImplant(topCenter, bottomCenter, radius);

		addImplant();

	}

	/**
	 * Installs whatever implantGeom holds, so it must be built first, as the constructor and
	 * resize do.
	 */
	public void addImplant() {
		implant.setGeometry(implantGeom);
	}

    /*
     * The current reference orientation (initially (0,0,-1)) is rotated in order to get to the implant orientation.
     */
	public void setOrientation(Point3f top, Point3f bottom) {

		// The origin goes to the bottom point, and no scaling is applied.
		transform.setTranslation(new Vector3f(bottom));
		Vector3f orientation = new Vector3f(bottom.x - top.x, bottom.y - top.y, bottom.z - top.z);
		float angle = orientation.angle(initOrientation);
		Vector3f axis = new Vector3f();
		// Parallel or opposite directions give a zero cross product, so x is used. With the
		// reference (0,0,-1) and top directly above bottom, the direction is also along -z and the
		// angle is 0.
		axis.cross(initOrientation,orientation);
		if (axis.lengthSquared() == 0)
			axis.set(1, 0, 0);
		AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
		transform.setRotation(rotation);
		// Later calls measure the angle from this stored direction, while setRotation replaces the
		// whole rotation. A second call with the same points therefore computes angle 0 and sets
		// the identity rotation.
		initOrientation = orientation;
	}

	/**
	 * Only the geometry is rebuilt and the group transform is unchanged. The shape keeps its place
	 * in the group, so this works on a live scene graph through the geometry-write capability set
	 * in the constructor.
	 */
	public void resize(Point3f top, Point3f bottom, float radius) {
		// Only the distance between the points and the radius shape the new geometry; the points'
		// positions do not move it.
		implantGeom = cylinderImplant(top, bottom, radius);
		addImplant();
	}


	private Appearance createAppearance() {

		Appearance appear = new Appearance();

		Material material = new Material();
		material.setAmbientColor(0.2f, 0.7f, 0.1f);
		material.setDiffuseColor(0.3f, 0.8f, 0.2f);
		material.setSpecularColor(1.0f, 1.0f, 1.0f);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appear.setMaterial(material);

		return appear;
	}

	/**
	 * Builds a four-sided prism of the given radius along +z from z 0 to the distance between the
	 * points. It has 48 vertices sharing one color, and each triangle's vertices share one normal
	 * from normVal.
	 */
	public Geometry cylinderImplant(Point3f top, Point3f bottom, float radius) {

		int segments=4;
		float length = top.distance(bottom);
		System.out.println("len " + length);
		Color3f c = new Color3f(0.5f,0.0f,1.f);

		Point3f[] topEdge = new Point3f[segments + 1];
		Point3f[] botEdge = new Point3f[segments + 1];

		TriangleArray triangleArray = new TriangleArray(((3 * 4) * segments), 71);

		Point3f topCentre = new Point3f(0, 0, length);
        Point3f botCentre = new Point3f(0, 0, 0);

		int n = 0;

		// rim points of the top and bottom caps
		for (int x = 0; x < segments; x++) {
			// Rim points are at angle 2*pi*x/4, with cos on x and sin on y: for radius r they are
			// (r,0), (0,r), (-r,0), (0,-r).
			topEdge[x] = new Point3f(radius * (float) Math.cos((2 * x * Math.PI) / segments), radius * (float) Math.sin((2 * x * Math.PI)
					/ segments),topCentre.z);
			botEdge[x] = new Point3f(radius * (float) Math.cos((2 * x * Math.PI) / segments), radius * (float) Math.sin((2 * x * Math.PI) / segments),
					 botCentre.z);
		}

		topEdge[segments] = topEdge[0];
		botEdge[segments] = botEdge[0];
		n = 0;

		Vector3f v = null;
		for (int x = 0; x < segments; x++) {

            // For x 0, normVal gives (r,0,0) x (0,r,0) = (0,0,r^2), along +z.
            v = normVal(topCentre, topEdge[x], topEdge[x+1]);
            triangleArray.setCoordinate(n, topCentre);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, topEdge[x+1]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, topEdge[x]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);

			// The rim points are swapped, so for x 0 the normal is (0,r,0) x (r,0,0) = (0,0,-r^2),
			// along -z.
			v = normVal(botCentre, botEdge[x+1], botEdge[x]);
			triangleArray.setCoordinate(n, botCentre);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, botEdge[x]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, botEdge[x+1]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);

			//draw normals for faces
			v = normVal(topEdge[x+1], botEdge[x+1], topEdge[x]);

			triangleArray.setCoordinate(n, topEdge[x]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, topEdge[x+1]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, botEdge[x+1]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);


			v = normVal(botEdge[x+1], botEdge[x], topEdge[x]);

			triangleArray.setCoordinate(n, topEdge[x]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, botEdge[x+1]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
			triangleArray.setCoordinate(n, botEdge[x]);
			triangleArray.setNormal(n, v);
			triangleArray.setColor(n++, c);
		}

		return triangleArray;
	}

	/**
	 * Builds a 750-sided cylinder whose rims are radius-r circles in the xz-plane at fixed heights
	 * y 0.7 and -0.7, while the cap fans meet at the passed centres.
	 */
	private Geometry implantCylinder(Point3f topCenter, Point3f bottomCenter, float radius) {

		int segments = 750;
        float r = radius;
        Color3f c1 = new Color3f(1.0f,0.5f,0.5f);
        Color3f c = new Color3f(1.0f,0.0f,1.f);

        Point3f[] topEdge = new Point3f[segments + 1];
        Point3f[] botEdge = new Point3f[segments + 1];

        TriangleArray triangleArray = new TriangleArray(((3 * 4) * segments), 39);

        Point3f topCentre = topCenter;
        Point3f botCentre = bottomCenter;

        // segments / 2 is integer division: 750 gives exactly 375, so the angle is 2*pi*x/750, but
        // an odd count would truncate the divisor.
        for (int x = 0; x < segments; x++) {			  topEdge[x] = new Point3f(r * (float) Math.cos(x * Math.PI / (segments / 2)), 0.7f,
					r * (float) Math.sin(x * Math.PI / (segments / 2)));
			  botEdge[x] = new Point3f(r * (float) Math.cos(x * Math.PI
					/ (segments / 2)),
					-0.7f,
					r * (float) Math.sin(x * Math.PI / (segments / 2)));
        }
        topEdge[segments] = topEdge[0];
        botEdge[segments] = botEdge[0];

        int n = 0;
        for (int x = 0; x < segments; x++) {
          // Add top surface.
          triangleArray.setCoordinate(n,topCentre);
				triangleArray.setNormal(n, normVal(topCentre, topEdge[x+1], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,topEdge[x+1]);
				triangleArray.setNormal(n, normVal(topCentre, topEdge[x+1], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,topEdge[x]);
				triangleArray.setNormal(n, normVal(topCentre, topEdge[x+1], topEdge[x]));
				triangleArray.setColor(n++, c);

				// Add lower surface.
				triangleArray.setCoordinate(n,botCentre);
				triangleArray.setNormal(n, normVal(botCentre, botEdge[x], botEdge[x+1]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,botEdge[x]);
				triangleArray.setNormal(n, normVal(botCentre, botEdge[x], botEdge[x+1]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,botEdge[x+1]);
				triangleArray.setNormal(n, normVal(botCentre, botEdge[x], botEdge[x+1]));
				triangleArray.setColor(n++, c);

				// Add rib panel quadrilateral.
				triangleArray.setCoordinate(n,topEdge[x]);
				triangleArray.setNormal(n, normVal(topEdge[x+1], botEdge[x+1], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,topEdge[x+1]);
				triangleArray.setNormal(n, normVal(topEdge[x+1], botEdge[x+1], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,botEdge[x+1]);
				triangleArray.setNormal(n, normVal(topEdge[x+1], botEdge[x+1], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,topEdge[x]);

				triangleArray.setNormal(n, normVal(botEdge[x+1], botEdge[x], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,botEdge[x+1]);
				triangleArray.setNormal(n, normVal(botEdge[x+1], botEdge[x], topEdge[x]));
				triangleArray.setColor(n++, c);
				triangleArray.setCoordinate(n,botEdge[x]);
				triangleArray.setNormal(n, normVal(botEdge[x+1], botEdge[x], topEdge[x]));
				triangleArray.setColor(n++, c);
			}

		  return triangleArray;
    }

	/**
	 * Returns (w - o) x (u - o) unnormalized, so its length is twice the triangle's area. With o
	 * at the origin, w on x and u on y, it points along +z.
	 */
	private Vector3f normVal(Point3f o, Point3f w, Point3f u) {

		float[] oV = new float[3];
		float[] wV = new float[3];
		float[] uV = new float[3];

		o.get(oV);
		w.get(wV);
        u.get(uV);

		Vector3f vw = new Vector3f(wV[0] - oV[0], wV[1] - oV[1], wV[2] - oV[2]);
		Vector3f vu = new Vector3f(uV[0] - oV[0], uV[1] - oV[1], uV[2] - oV[2]);
		vu.cross(vw, vu);
		return vu;
	}

}
