/*
 * Sums the areas of the triangles in a mesh, where each three consecutive entries of the index
 * array select three points of the point array.
 */
package torrotor.surfacescan;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The surface area of a set of mesh triangles, given as vertex index triples.
 */
public class TriangleAreaCalculator {

	private final Point3d[] m_Mesh;
	private final int[] m_Triangles;

	/** copyData: work on copies, so later changes to the arrays don't reach the result. */
	public TriangleAreaCalculator(Point3d[] mesh, int[] triangles, boolean copyData) {
		// Only the arrays are copied. The Point3d objects stay shared, so moving a point after
		// construction still changes the area.
		m_Mesh = copyData ? mesh.clone() : mesh;
		m_Triangles = copyData ? triangles.clone() : triangles;
	}

	/** The summed area (half the cross product's length of each triangle's two edges). */
	public double calculateArea() {
		double area = 0;
		Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
		// Indices are read in threes, so one or two trailing entries are ignored; an empty index
		// array gives 0.
		for (int i = 0; i + 2 < m_Triangles.length; i += 3) {
			Point3d a = m_Mesh[m_Triangles[i]], b = m_Mesh[m_Triangles[i + 1]], c = m_Mesh[m_Triangles[i + 2]];
			u.sub(b, a);
			v.sub(c, a);
			n.cross(u, v);
			// Example: (0,0,0), (1,0,0), (0,1,0) gives u=(1,0,0), v=(0,1,0), n=(0,0,1), length 1,
			// so the area is 0.5.
			area += n.length() / 2;
		}
		return area;
	}
}
