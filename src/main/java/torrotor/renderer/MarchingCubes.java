/*
 * Scans the cells of eight neighbouring voxels and skips cells that lie wholly inside or outside.
 * It cuts each of the six tetrahedra of the other cells with emit, storing three float vertices
 * per triangle in m_Coords, which doubles when full. Each GenerateSurface call replaces the
 * previous triangles. The getters copy from m_Coords and compute flat face normals. getShape3D
 * scales the copy and packs it into a TriangleArray.
 */
package torrotor.renderer;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;

/**
 * The iso-surface of volume data at a threshold, as triangles in mm. Each cell of eight voxels is
 * split into six tetrahedra (marching tetrahedra: no ambiguous cases), each cut by 0 to 2
 * triangles whose normals point out of the region at or above the threshold. With rotate set,
 * the vertices are turned back by the matrix's unrotation about the volume centre.
 */
public class MarchingCubes {

	/** the cube corners as (x, y, z) offsets. */
	private static final int[][] CORNER = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1},
			{0, 1, 1}};
	/** the six tetrahedra around the diagonal 0-6. */
	private static final int[][] TETRA = {{0, 6, 1, 2}, {0, 6, 2, 3}, {0, 6, 3, 7}, {0, 6, 7, 4}, {0, 6, 4, 5},
			{0, 6, 5, 1}};

	private final boolean m_Rotate;
	private final RotationMatrix m_Matrix;
	/** x, y, z of each vertex, three vertices a triangle. */
	private float[] m_Coords = new float[3 * 3 * 1024];
	private int m_Count;

	public MarchingCubes(boolean rotate, RotationMatrix matrix) {
		m_Rotate = rotate;
		m_Matrix = matrix;
	}

	/** the surface of the whole volume. */
	public void GenerateSurface2(short[][] data, short threshold, int cols, int rows, int frames, float cx, float cy,
			float cz) {
		GenerateSurface(data, threshold, cols, rows, frames, 0, cols, 0, rows, 0, frames, cx, cy, cz);
	}

	/**
	 * the surface within [minX, maxX) x [minY, maxY) x [minZ, maxZ) voxels; cells of cx x cy x cz mm.
	 * z (and minZ, maxZ) counts from the last frame up, so frame 0 is on top as in the slices.
	 */
	public void GenerateSurface(short[][] data, short threshold, int cols, int rows, int frames, int minX, int maxX,
			int minY, int maxY, int minZ, int maxZ, float cx, float cy, float cz) {
		m_Count = 0;
		double[] v = new double[8];
		double[][] p = new double[8][3];
		// A cell needs voxel n and n + 1, so the last index of each range only closes cells.
		for (int z = minZ; z + 1 < maxZ; z++) {
			for (int y = minY; y + 1 < maxY; y++) {
				for (int x = minX; x + 1 < maxX; x++) {
					int above = 0;
					for (int c = 0; c < 8; c++) {
						int[] o = CORNER[c];
						// Samples are read as unsigned 16-bit values minus the threshold, so v ≥ 0
						// means inside. data is indexed [frame][y · cols + x], and z is flipped:
						// with 48 frames, z = 0 reads frame 47 for o[2] = 0 and frame 46 for o[2]
						// = 1.
						v[c] = (data[frames - 1 - z - o[2]][(y + o[1]) * cols + x + o[0]] & 0xffff) - threshold;
						p[c][0] = (x + o[0]) * cx;
						p[c][1] = (y + o[1]) * cy;
						p[c][2] = (z + o[2]) * cz;
						if (v[c] >= 0) {
							above++;
						}
					}
					// A cell with all corners on one side holds no surface.
					if (above == 0 || above == 8) {
						continue;
					}
					for (int[] t : TETRA) {
						tetra(v, p, t);
					}
				}
			}
		}
		if (m_Rotate && m_Matrix != null) {
			Matrix3d m = m_Matrix.getUnrotationMatrix();
			// The turn is about the centre of the whole volume, even when only a sub-range was
			// scanned.
			double ox = cols * cx / 2.0, oy = rows * cy / 2.0, oz = frames * cz / 2.0;
			Point3d q = new Point3d();
			for (int i = 0; i < m_Count * 3; i += 3) {
				q.set(m_Coords[i] - ox, m_Coords[i + 1] - oy, m_Coords[i + 2] - oz);
				m.transform(q);
				m_Coords[i] = (float) (q.x + ox);
				m_Coords[i + 1] = (float) (q.y + oy);
				m_Coords[i + 2] = (float) (q.z + oz);
			}
		}
	}

	/** the triangles of one tetrahedron (corner indices t), inside being v >= 0. */
	private void tetra(double[] v, double[][] p, int[] t) {
		int[] in = new int[4], out = new int[4];
		int ni = 0, no = 0;
		for (int c : t) {
			if (v[c] >= 0) {
				in[ni++] = c;
			}
			else {
				out[no++] = c;
			}
		}
		if (ni == 0 || no == 0) {
			return;
		}
		// One corner apart from the other three gives one triangle across its three edges.
		if (ni == 1 || no == 1) {
			int[] lone = (ni == 1) ? in : out;
			int[] rest = (ni == 1) ? out : in;
			emit(cut(v, p, lone[0], rest[0]), cut(v, p, lone[0], rest[1]), cut(v, p, lone[0], rest[2]), p[in[0]], p[out[0]]);
		}
		else {
			// A 2-2 split cuts a quad a–b–d–c, which is drawn as the two triangles a, b, c and b,
			// d, c.
			double[] a = cut(v, p, in[0], out[0]), b = cut(v, p, in[0], out[1]);
			double[] c = cut(v, p, in[1], out[0]), d = cut(v, p, in[1], out[1]);
			emit(a, b, c, p[in[0]], p[out[0]]);
			emit(b, d, c, p[in[0]], p[out[0]]);
		}
	}

	/** the threshold crossing on the edge a-b. */
	private static double[] cut(double[] v, double[][] p, int a, int b) {
		// The ends of the edge lie on opposite sides, so v[a] − v[b] is never zero. For example,
		// v[a] 30 and v[b] −10 give f = 0.75.
		double f = v[a] / (v[a] - v[b]);
		return new double[] {p[a][0] + f * (p[b][0] - p[a][0]), p[a][1] + f * (p[b][1] - p[a][1]),
				p[a][2] + f * (p[b][2] - p[a][2])};
	}

	/** adds the triangle a, b, c, wound so that its normal points from inside towards outside. */
	private void emit(double[] a, double[] b, double[] c, double[] inside, double[] outside) {
		double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
		double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
		double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		// The sign of the normal along the inside-to-outside direction decides the winding. A
		// negative sign swaps b and c.
		double dot = nx * (outside[0] - inside[0]) + ny * (outside[1] - inside[1]) + nz * (outside[2] - inside[2]);
		// Doubling keeps room for the next triangle's 9 floats.
		if (m_Coords.length < (m_Count + 1) * 9) {
			m_Coords = java.util.Arrays.copyOf(m_Coords, m_Coords.length * 2);
		}
		double[][] tri = (dot >= 0) ? new double[][] {a, b, c} : new double[][] {a, c, b};
		int k = m_Count * 9;
		for (double[] q : tri) {
			m_Coords[k++] = (float) q[0];
			m_Coords[k++] = (float) q[1];
			m_Coords[k++] = (float) q[2];
		}
		m_Count++;
	}

	/** the number of triangles. */
	public int getTriangleCount() {
		return m_Count;
	}

	/** the triangle vertices: x, y, z, three a triangle. */
	public float[] getCoordinates() {
		return java.util.Arrays.copyOf(m_Coords, m_Count * 9);
	}

	/** the unit face normal of triangle i. */
	public Vector3f getNormal(int i) {
		float[] c = m_Coords;
		int k = i * 9;
		Vector3f u = new Vector3f(c[k + 3] - c[k], c[k + 4] - c[k + 1], c[k + 5] - c[k + 2]);
		Vector3f v = new Vector3f(c[k + 6] - c[k], c[k + 7] - c[k + 1], c[k + 8] - c[k + 2]);
		Vector3f n = new Vector3f();
		n.cross(u, v);
		// A triangle of zero area keeps the zero vector as its normal.
		if (n.length() > 0) {
			n.normalize();
		}
		return n;
	}

	/** the triangles as Java 3D geometry, coordinates multiplied by scale. */
	public Geometry getShape3D(float scale) {
		// The array always has at least 3 vertices. With no triangles those vertices stay unset
		// and the geometry is empty of surface.
		TriangleArray ta = new TriangleArray(Math.max(3, m_Count * 3), GeometryArray.COORDINATES | GeometryArray.NORMALS);
		float[] c = getCoordinates();
		float[] n = new float[c.length];
		for (int i = 0; i < c.length; i++) {
			// Scaling works on the copy from getCoordinates, so the stored mm coordinates stay
			// unchanged.
			c[i] *= scale;
		}
		for (int i = 0; i < m_Count; i++) {
			Vector3f nv = getNormal(i);
			for (int j = 0; j < 3; j++) {
				n[i * 9 + j * 3] = nv.x;
				n[i * 9 + j * 3 + 1] = nv.y;
				n[i * 9 + j * 3 + 2] = nv.z;
			}
		}
		if (m_Count > 0) {
			ta.setCoordinates(0, c);
			ta.setNormals(0, n);
		}
		return ta;
	}
}
