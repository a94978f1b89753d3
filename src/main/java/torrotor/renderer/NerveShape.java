/*
 * Builds a Java 3D shape for a nerve canal. Each pair of neighbouring control points is swept into
 * an eight-sided open cylinder of flat-shaded triangles with one face normal each, and the shape
 * gets a diffuse material of the given color. The coordinate array is kept so the STL export
 * writes exactly the rendered triangles. changed lets a caller decide whether a new shape is
 * needed.
 */
package torrotor.renderer;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import torrotor.panoramic.tools.RxPoint3d;

/**
 * A nerve canal: a tube of the given diameter (voxels) along the control points, z counted from
 * the top (maxZ - z - 1), in rendering units (voxels times dataDim).
 */
public class NerveShape {

	static final int SIDES = 8;

	private final LinkedList<RxPoint3d> m_CtrlPnts = new LinkedList<RxPoint3d>();
	private final float m_Diameter;
	private final Color m_Color;
	private final int m_MaxZ;
	private final float[] m_Coords;
	private final Shape3D m_Shape;

	public NerveShape(LinkedList<RxPoint3d> ctrlPnts, double pixelSize, float diameter, Color color, double dataDim,
			int maxZ) {
		m_Diameter = diameter;
		m_Color = color;
		m_MaxZ = maxZ;
		for (RxPoint3d p : ctrlPnts) {
			m_CtrlPnts.add(new RxPoint3d(p));
		}
		m_Coords = tube(dataDim);
		// A TriangleArray needs at least three vertices, so with fewer than two points an empty
		// three-vertex array is made and left without data.
		TriangleArray ta = new TriangleArray(Math.max(3, m_Coords.length / 3), GeometryArray.COORDINATES | GeometryArray.NORMALS);
		if (m_Coords.length > 0) {
			ta.setCoordinates(0, m_Coords);
			float[] n = new float[m_Coords.length];
			for (int t = 0; t < m_Coords.length / 9; t++) {
				Vector3d v = normal(t);
				for (int k = 0; k < 3; k++) {
					n[t * 9 + k * 3] = (float) v.x;
					n[t * 9 + k * 3 + 1] = (float) v.y;
					n[t * 9 + k * 3 + 2] = (float) v.z;
				}
			}
			ta.setNormals(0, n);
		}
		Appearance app = new Appearance();
		Material m = new Material();
		m.setDiffuseColor(new Color3f(color));
		app.setMaterial(m);
		m_Shape = new Shape3D(ta, app);
	}

	private float[] tube(double dataDim) {
		int n = m_CtrlPnts.size();
		if (n < 2) {
			return new float[0];
		}
		// Radius in rendering units, e.g. diameter 4 voxels with dataDim 0.5 gives 1.
		double r = m_Diameter / 2 * dataDim;
		Vector3d[] c = new Vector3d[n];
		for (int i = 0; i < n; i++) {
			RxPoint3d p = m_CtrlPnts.get(i);
			// z is flipped so slice 0 is on top: with maxZ 100, a point at z 0 goes to 99 *
			// dataDim.
			c[i] = new Vector3d(p.m_X * dataDim, p.m_Y * dataDim, (m_MaxZ - p.m_Z - 1) * dataDim);
		}
		// Each segment has SIDES quads of two triangles of 9 floats each: 8 * 18 = 144 floats per
		// segment.
		float[] out = new float[(n - 1) * SIDES * 18];
		int k = 0;
		for (int i = 0; i + 1 < n; i++) {
			Vector3d d = new Vector3d();
			d.sub(c[i + 1], c[i]);
			// The helper axis is x, unless the segment lies within about 26 degrees of x; then y
			// is used so the cross product below keeps a usable length.
			Vector3d a = new Vector3d(Math.abs(d.x) < 0.9 * d.length() ? 1 : 0, Math.abs(d.x) < 0.9 * d.length() ? 0 : 1, 0);
			Vector3d u = new Vector3d(), w = new Vector3d();
			// u and w are unit vectors at right angles to the segment and to each other. Each
			// segment has its own frame and no end caps.
			u.cross(d, a);
			u.normalize();
			w.cross(d, u);
			w.normalize();
			for (int s = 0; s < SIDES; s++) {
				double a0 = 2 * Math.PI * s / SIDES, a1 = 2 * Math.PI * (s + 1) / SIDES;
				Vector3d[] q = {ring(c[i], u, w, r, a0), ring(c[i], u, w, r, a1), ring(c[i + 1], u, w, r, a1),
						ring(c[i + 1], u, w, r, a0)};
				// The quad's corners run a0, a1 on the first ring and a1, a0 on the second, split
				// into 0-1-2 and 0-2-3. This winding makes normal() point away from the axis.
				for (int idx : new int[] {0, 1, 2, 0, 2, 3}) {
					out[k++] = (float) q[idx].x;
					out[k++] = (float) q[idx].y;
					out[k++] = (float) q[idx].z;
				}
			}
		}
		return out;
	}

	private static Vector3d ring(Vector3d c, Vector3d u, Vector3d w, double r, double a) {
		return new Vector3d(c.x + r * (Math.cos(a) * u.x + Math.sin(a) * w.x), c.y + r * (Math.cos(a) * u.y + Math.sin(a) * w.y),
				c.z + r * (Math.cos(a) * u.z + Math.sin(a) * w.z));
	}

	/**
	 * Cross product of the triangle's two edges from its first vertex. A zero-area triangle keeps
	 * the zero vector, since normalizing it would divide by zero.
	 */
	private Vector3d normal(int t) {
		float[] c = m_Coords;
		int k = t * 9;
		Vector3d u = new Vector3d(c[k + 3] - c[k], c[k + 4] - c[k + 1], c[k + 5] - c[k + 2]);
		Vector3d v = new Vector3d(c[k + 6] - c[k], c[k + 7] - c[k + 1], c[k + 8] - c[k + 2]);
		Vector3d n = new Vector3d();
		n.cross(u, v);
		if (n.length() > 0) {
			n.normalize();
		}
		return n;
	}

	public Shape3D getShape() {
		return m_Shape;
	}

	/** whether points, diameter or color differ from this shape's. */
	public boolean changed(LinkedList<RxPoint3d> ctrlPnts, float diameter, Color color) {
		// Diameter is compared exactly and color with equals; after that, the points are compared
		// in list order within 1e-6 on each axis.
		if (ctrlPnts.size() != m_CtrlPnts.size() || diameter != m_Diameter || !color.equals(m_Color)) {
			return true;
		}
		for (int i = 0; i < ctrlPnts.size(); i++) {
			RxPoint3d a = ctrlPnts.get(i), b = m_CtrlPnts.get(i);
			if (Math.abs(a.m_X - b.m_X) > 1E-6 || Math.abs(a.m_Y - b.m_Y) > 1E-6 || Math.abs(a.m_Z - b.m_Z) > 1E-6) {
				return true;
			}
		}
		return false;
	}

	/** writes the tube as ASCII STL, to the same kind of fixed path as the other shapes. */
	public void getSTL() throws Exception {
		PrintWriter stl = new PrintWriter(new FileOutputStream("C:/MIRA/nerveStl"), true);
		stl.println("solid ascii");
		for (int t = 0; t < m_Coords.length / 9; t++) {
			Vector3d n = normal(t);
			stl.println("facet normal " + n.x + " " + n.y + " " + n.z);
			stl.println("outer loop");
			for (int k = 0; k < 3; k++) {
				stl.println("vertex " + m_Coords[t * 9 + k * 3] + " " + m_Coords[t * 9 + k * 3 + 1] + " " + m_Coords[t * 9 + k * 3 + 2]);
			}
			stl.println("endloop");
			stl.println("endfacet");
		}
		stl.println("endsolid");
		stl.close();
	}
}
