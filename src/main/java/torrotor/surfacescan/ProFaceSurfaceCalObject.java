/*
 * Adapts an STL model and a list of fit points to the SurfaceModel interface. Rendering and mesh
 * queries pass through to the STL object, while fits use the separately loaded points rather than
 * the STL vertices. The shape is always the STL shape, with no texture and no colour map.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.STLObjectJ3D;

/**
 * The face-scan calibration phantom as a CAD model: its surface from STL data, and its fit
 * points from .xyz data (one "x y z" line a point).
 */
public class ProFaceSurfaceCalObject extends SurfaceModel {

	private final STLObjectJ3D m_STL;
	private final Point3d[] m_FitPoints;
	private int[] m_Indices;

	public ProFaceSurfaceCalObject(byte[] stl, byte[] xyz, Color color) {
		m_STL = new STLObjectJ3D(stl, new Color3f(color));
		// m_Color and m_UseTexture are SurfaceModel fields, so the phantom is drawn in one colour
		// with no texture.
		m_Color = color;
		m_UseTexture = false;
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(xyz), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				// Trimming first avoids an empty leading field. Fields split at runs of
				// whitespace, commas or semicolons, so "1.5, -2 ;3" gives 1.5, -2 and 3. Lines
				// with fewer than three fields, such as blank ones, are skipped, and any fields
				// after the third are ignored.
				String[] v = line.trim().split("[\\s,;]+");
				if (v.length >= 3) {
					points.add(new Point3d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])));
				}
			}
		} catch (IOException | NumberFormatException e) {
			// A non-numeric field among the first three fails the whole construction rather than
			// skipping that line.
			throw new IllegalArgumentException("Bad calibration point data", e);
		}
		m_FitPoints = points.toArray(new Point3d[points.size()]);
	}

	@Override
	public Shape3D getShape3D() {
		return m_STL.getShape();
	}

	@Override
	public Shape3D getShape3D(Color3f[] colors) {
		// The colours are ignored, so a colour map returns the same plain STL shape.
		return m_STL.getShape();
	}

	@Override
	public Appearance getAppearance() {
		Shape3D shape = m_STL.getShape();
		return shape == null ? null : shape.getAppearance();
	}

	@Override
	public String getModelType() {
		return "CALIBRATION_PROFACE";
	}

	/** The STL triangles' corners, three a triangle. */
	@Override
	public Point3d[] getMesh() {
		return m_STL.getVertices();
	}

	@Override
	public int[] getIndices() {
		// Built once, on the first call. The mesh lists every triangle's corners in order, so
		// index i is simply vertex i; for example, the second triangle is 3, 4, 5.
		if (m_Indices == null) {
			m_Indices = new int[getMesh() == null ? 0 : getMesh().length];
			for (int i = 0; i < m_Indices.length; i++) {
				m_Indices[i] = i;
			}
		}
		return m_Indices;
	}

	@Override
	public Vector3f[] getNormals() {
		return m_STL.getNormals();
	}

	@Override
	public Point3d[] getPointsInSelection() {
		// Returns fresh copies, so a caller can transform them without moving the model's own fit
		// points.
		Point3d[] copy = new Point3d[m_FitPoints.length];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = new Point3d(m_FitPoints[i]);
		}
		return copy;
	}
}
