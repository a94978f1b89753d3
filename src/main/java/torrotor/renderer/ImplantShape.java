/*
 * Builds the Java 3D pieces for one implant defined by two control points: a solid body (a
 * supplied shape or a generated 16-sided tapered cylinder), a fixed-length guide line, and two
 * transforms. The constructor flips each point's z against maxZ and derives physical radii and
 * length from pixelSize. Unless the data is a surface scan, it fills the placement transform
 * through setOrientation and the geometry transform that stands the +y-built geometry along +z at
 * data scale. changed reports whether new inputs differ enough to need a rebuild, and getSTL
 * writes the generated cylinder's triangles as ASCII STL.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.panoramic.tools.RxPoint3d;

public class ImplantShape extends Shape3D {

	/**
	 * Placement written by setOrientation: translation to the top point and rotation of +z onto
	 * the top-to-bottom direction; stays identity for surface scans.
	 */
	Transform3D m_Transform = new Transform3D();
	/**
	 * Quarter turn about x, so geometry built along +y ends up along +z, plus a dataDim /
	 * pixelSize scale; stays identity for surface scans.
	 */
	Transform3D m_GeometryTfx = new Transform3D();
	GeometryArray implantGeom;
	Shape3D m_Shape, m_Line;
	String m_ShapeKey;
	Color3f m_Color;
	/**
	 * Flipped copies of the caller's points; index 0 is the bottom and index 1 the top, so at
	 * least two points are required.
	 */
	private LinkedList<RxPoint3d> m_CtrlPnts;
	private double m_PixelSize;
	/**
	 * Half of each diameter times pixelSize, in the same units as the implant length.
	 */
	private float m_OcclusalRadius, m_ApicalRadius;
	private double m_DataDim;
	private int m_MaxZ;
	private double m_LineLength = 40;
	public final static double dPI_2 = Math.PI / 2;

	/**
	 * Triangle corners of the generated cylinder, three per triangle, kept for getSTL.
	 */
	Point3f[] m_Coords;
	private boolean m_SurfaceScan;

	/*
	 * initial vector is (0,0,1). The vector is then rotated in order to get to
	 * the implant orientation.
	 */
	public ImplantShape(LinkedList<RxPoint3d> ctrlPnts, double pixelSize,
			float occluDiam, float apiDiam, Color color, double dataDim,
			int maxZ, Shape3D implantShape, String shapeKey,
			boolean surfaceScan) {
		m_DataDim = dataDim;
		m_MaxZ = maxZ;
		m_ShapeKey = shapeKey;
		m_SurfaceScan = surfaceScan;
		m_CtrlPnts = new LinkedList<RxPoint3d>();
		// New points are created, so the caller's points are not altered here; with maxZ 100, a
		// point at z 10 is stored at z 89.
		for (RxPoint3d p : ctrlPnts) {
			// revert the z-axis so that the implant position is correct
			m_CtrlPnts.add(new RxPoint3d(p.m_X, p.m_Y, m_MaxZ - p.m_Z - 1));
		}
		m_PixelSize = pixelSize;
		// Occlusal diameter 20 with pixelSize 0.2 gives a radius of 2.0.
		m_OcclusalRadius = occluDiam / 2 * (float) m_PixelSize;
		m_ApicalRadius = apiDiam / 2 * (float) m_PixelSize;
		m_Color = new Color3f(color);

		RxPoint3d top = m_CtrlPnts.get(1); // this is the control point for the
											// implant top
		RxPoint3d bottom = m_CtrlPnts.get(0);

		if (!surfaceScan)
			setOrientation(top, bottom);

		// create the implant line
		LineArray line = new LineArray(2, LineArray.COORDINATES
				| LineArray.COLOR_3);
		line.setColor(0, m_Color);
		line.setColor(1, m_Color);

		if (implantShape != null) {
			m_Shape = implantShape;
		} else
			m_Shape = createCylinderImplantShape();

		// The line covers the implant's 0..len span along y and reaches diff past each end, so its
		// total is m_LineLength. With len 10, diff is 15 and the ends are y 25 and y -15. When len
		// exceeds 40, diff is negative and the line lies inside the span.
		double len = top.distance(bottom) * m_PixelSize;
		double diff = (m_LineLength - len) / 2;
		double[] coords = { 0, len + diff, 0, 0, -diff, 0 };
		line.setCoordinates(0, coords);
		// Line and body each get their own Appearance, so changing one Material leaves the other
		// alone.
		m_Line = new Shape3D(line, createAppearance());
		m_Shape.setAppearance(createAppearance());

		if (!surfaceScan) {
			/*
			 * need to flip the geometry so that we view the implant from the
			 * right way
			 */
			m_GeometryTfx.rotX(dPI_2);
			// setScale keeps the rotation just set. The factor brings pixelSize-scaled geometry
			// into the units of setOrientation's translation, which multiplies point coordinates
			// by dataDim.
			m_GeometryTfx.setScale(m_DataDim / m_PixelSize);
		}
	}

	/**
	 * Copies values into the stored points as given, without the constructor's z flip; a null
	 * argument leaves that point alone. Transforms, line and geometry are not recomputed.
	 */
	public void updateControlPoints(RxPoint3d bottom, RxPoint3d top) {
		if (bottom != null)
			m_CtrlPnts.get(0).set(bottom.m_X, bottom.m_Y, bottom.m_Z);

		if (top != null)
			m_CtrlPnts.get(1).set(top.m_X, top.m_Y, top.m_Z);
	}

	public Shape3D getImplantShape3D() {
		return m_Shape;
	}

	public Shape3D getLineShape3D() {
		return m_Line;
	}

	public Transform3D getImplantTfx() {
		return m_Transform;
	}

	public Transform3D getGeometryTfx() {
		return m_GeometryTfx;
	}

	/**
	 * True on a different point count, or any point more than 1E-6 off on an axis after the
	 * constructor's z flip. It is also true on a different shape key (null-aware), radius or
	 * color. Radii use the constructor's exact expression, so identical diameters give identical
	 * floats and exact comparison works.
	 */
	public boolean changed(LinkedList<RxPoint3d> ctrlPnts, float occluDiam,
			float apiDiam, Color color, String shapeKey) {
		boolean changed = false;
		if (ctrlPnts.size() == m_CtrlPnts.size()) {
			for (int i = 0; i < ctrlPnts.size(); i++) {
				RxPoint3d pnt = m_CtrlPnts.get(i);
				RxPoint3d refPnt = ctrlPnts.get(i);
				if (Math.abs(pnt.m_X - refPnt.m_X) > 1E-6
						|| Math.abs(pnt.m_Y - refPnt.m_Y) > 1E-6
						|| Math.abs(pnt.m_Z - (m_MaxZ - refPnt.m_Z - 1)) > 1E-6) {
					changed = true;
					break;
				}
			}
		} else
			changed = true;

		if (m_ShapeKey != null && !m_ShapeKey.equals(shapeKey))
			changed = true;
		else if (m_ShapeKey == null && shapeKey != null)
			changed = true;

		if (!changed
				&& m_OcclusalRadius != (occluDiam / 2 * (float) m_PixelSize))
			changed = true;

		if (!changed && m_ApicalRadius != (apiDiam / 2 * (float) m_PixelSize))
			changed = true;

		// Color3f.get yields an AWT Color, so equals compares RGB values rounded from the stored
		// floats.
		if (!changed && !m_Color.get().equals(color))
			changed = true;

		return changed;
	}

	/**
	 * The translation is the top point times dataDim, and the rotation turns (0,0,1) onto bottom
	 * minus top about their cross product. A direction parallel or opposite to +z gives a zero
	 * cross product, so x is used. For example, bottom straight below top gives angle pi about x,
	 * turning +z into -z. setRotation keeps the translation set first.
	 */
	public void setOrientation(RxPoint3d top, RxPoint3d bottom) {
		Vector3f initOrientation = new Vector3f(0, 0, 1);
		m_Transform.setTranslation(new Vector3f((float) (top.m_X * m_DataDim),
				(float) (top.m_Y * m_DataDim), (float) (top.m_Z * m_DataDim)));
		Vector3f orientation = new Vector3f((float) (bottom.m_X - top.m_X),
				(float) (bottom.m_Y - top.m_Y), (float) (bottom.m_Z - top.m_Z));
		float angle = orientation.angle(initOrientation);
		Vector3f axis = new Vector3f();
		axis.cross(initOrientation, orientation);
		if (axis.lengthSquared() == 0)
			axis.set(1, 0, 0);
		AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
		m_Transform.setRotation(rotation);
	}

	private Appearance createAppearance() {

		Appearance appear = new Appearance();

		Material material = new Material();
		if (m_Color == null) {
			material.setAmbientColor(1.0f, 0.0f, 0.0f);
			material.setDiffuseColor(0.3f, 0.8f, 0.2f);
			material.setSpecularColor(1.0f, 1.0f, 1.0f);
		} else {

			// AWT darker scales each channel by 0.7. Ambient darkens red twice but green and blue
			// once, and diffuse darkens each once. Red 200 becomes 98 for ambient and 140 for
			// diffuse.
			Color color = new Color(m_Color.x, m_Color.y, m_Color.z);
			Color3f ambientColor = new Color3f(color.darker().darker()
					.getRed() / 255.0f, color.darker().getGreen() / 255.0f,
					color.darker().getBlue() / 255.0f);
			Color3f diffuseColor = new Color3f(
					color.darker().getRed() / 255.0f, color.darker()
							.getGreen() / 255.0f,
					color.darker().getBlue() / 255.0f);
			Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);;

			material.setShininess(20.5f);
			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);
		}
		// Lets Material colors be read and changed after the shape is live.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appear.setMaterial(material);

		PolygonAttributes po = new PolygonAttributes();
		// Both sides are drawn and back faces are lit with flipped normals, whatever the triangle
		// winding.
		po.setCullFace(PolygonAttributes.CULL_NONE);
		po.setBackFaceNormalFlip(true);
		appear.setPolygonAttributes(po);

		return appear;
	}

	/**
	 * Builds a 16-sided tapered cylinder along +y from y 0 (apical radius) to y length (occlusal
	 * radius). Each side adds four triangles: one top cap piece, one bottom cap piece and two for
	 * the side panel, giving 192 corners. Rim points lie in the xz-plane at angle 2*pi*x/16, with
	 * sin on x and cos on z.
	 */
	private Shape3D createCylinderImplantShape() {
		int segments = 16;
		double length = m_CtrlPnts.get(0).distance(m_CtrlPnts.get(1))
				* m_PixelSize;

		Point3f[] topEdge = new Point3f[segments + 1];
		Point3f[] botEdge = new Point3f[segments + 1];
		m_Coords = new Point3f[((4 * 3) * segments)];

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		Point3f topCentre = new Point3f(0, (float) length, 0);
		Point3f botCentre = new Point3f(0, 0, 0);

		int n = 0;
		for (int x = 0; x < segments; x++) {

			topEdge[x] = new Point3f((float) (m_OcclusalRadius * Math.sin((2
					* x * Math.PI) / segments)), topCentre.y,
					(float) (m_OcclusalRadius * Math.cos((2 * x * Math.PI)
							/ segments)));
			botEdge[x] = new Point3f((float) (m_ApicalRadius * Math.sin((2 * x
					* Math.PI) / segments)), botCentre.y,
					(float) (m_ApicalRadius * Math.cos((2 * x * Math.PI)
							/ segments)));
		}
		// Repeating the first rim point closes the ring, so x + 1 stays valid for the last side.
		topEdge[segments] = topEdge[0];
		botEdge[segments] = botEdge[0];

		n = 0;
		for (int x = 0; x < segments; x++) {
			m_Coords[n++] = topEdge[x + 1];
			m_Coords[n++] = topCentre;
			m_Coords[n++] = topEdge[x];

			m_Coords[n++] = botEdge[x];
			m_Coords[n++] = botCentre;
			m_Coords[n++] = botEdge[x + 1];

			m_Coords[n++] = topEdge[x + 1];
			m_Coords[n++] = topEdge[x];
			m_Coords[n++] = botEdge[x + 1];

			m_Coords[n++] = botEdge[x + 1];
			m_Coords[n++] = topEdge[x];
			m_Coords[n++] = botEdge[x];
		}

		gi.setCoordinates(m_Coords);
		// Normals are derived from the corners already set in gi.
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray result = gi.getGeometryArray();

		return new Shape3D(result);

	}

	/**
	 * Writes m_Coords, which the constructor fills only when it builds the cylinder itself, in the
	 * local frame with neither transform applied. Each coordinate is multiplied by pixelSize /
	 * dataDim, so y 10 with pixelSize 0.2 and dataDim 0.5 becomes 4.
	 */
	public void getSTL() throws Exception {
		PrintWriter stlFile = new PrintWriter(new FileOutputStream(
				"C:/MIRA/implantStl"), true);
		stlFile.println("solid ascii");

		Vector3f normal = new Vector3f();

		// each consecutive triple of coordinates forms one triangle
		for (int i = 0; i < m_Coords.length - 2; i += 3) {
			double x1 = (m_Coords[i].x / m_DataDim) * m_PixelSize;
			double y1 = (m_Coords[i].y / m_DataDim) * m_PixelSize;
			double z1 = (m_Coords[i].z / m_DataDim) * m_PixelSize;

			double x2 = (m_Coords[i + 1].x / m_DataDim) * m_PixelSize;
			double y2 = (m_Coords[i + 1].y / m_DataDim) * m_PixelSize;
			double z2 = (m_Coords[i + 1].z / m_DataDim) * m_PixelSize;

			double x3 = (m_Coords[i + 2].x / m_DataDim) * m_PixelSize;
			double y3 = (m_Coords[i + 2].y / m_DataDim) * m_PixelSize;
			double z3 = (m_Coords[i + 2].z / m_DataDim) * m_PixelSize;

			Vector3f v1 = new Vector3f((float) (x1 - x2), (float) (y1 - y2),
					(float) (z1 - z2));
			Vector3f v2 = new Vector3f((float) (x3 - x1), (float) (y3 - y1),
					(float) (z3 - z1));
			// The normal is (p1 - p2) x (p3 - p1), normalized, so its sign follows the stored
			// corner order.
			normal.cross(v1, v2);
			normal.normalize();
			stlFile.println("facet normal " + normal.x + " " + normal.y + " "
					+ normal.z);
			stlFile.println(" outer loop");
			stlFile.println("  vertex " + x1 + " " + y1 + " " + z1);
			stlFile.println("  vertex " + x2 + " " + y2 + " " + z2);
			stlFile.println("  vertex " + x3 + " " + y3 + " " + z3);
			stlFile.println(" endloop");
			stlFile.println("endfacet");
		}

		stlFile.println("endsolid");
		stlFile.close();
	}

}
