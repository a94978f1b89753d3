/*
 * Walks the image grid twice. The first pass writes one vertex, plus a texture coordinate, per
 * present node and records its OBJ number. The second pass writes each grid cell's two triangles
 * through those numbers. The material and PNG are written before the first vertex, so the obj file
 * names them up front.
 */
package torrotor.surfacescan;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

/**
 * Exports a ProFace image as a Wavefront .obj mesh (one vertex per grid point present, two
 * triangles per grid cell as ProFaceImage builds them, cut triangles left out), with its texture
 * as a .png named by a .mtl file.
 */
public class ProFaceToOBJConverter {

	/** Writes dir/name.obj, and dir/name.mtl and dir/name.png when the image has a texture. */
	public boolean convert(ProFaceImage pfi, String dir, String name) {
		int c = pfi.getGridWidth(), r = pfi.getGridHeight();
		Point3d[] mesh = pfi.getCoordinates();
		boolean[] cut = pfi.getDisabledTriangleArray();
		boolean texture = pfi.getTexture() != null;
		try (PrintWriter obj = new PrintWriter(new File(dir, name + ".obj"), "UTF-8")) {
			if (texture) {
				ImageIO.write(pfi.getTexture(), "png", new File(dir, name + ".png"));
				try (PrintWriter mtl = new PrintWriter(new File(dir, name + ".mtl"), "UTF-8")) {
					mtl.println("newmtl texture");
					mtl.println("map_Kd " + name + ".png");
				}
				obj.println("mtllib " + name + ".mtl");
				obj.println("usemtl texture");
			}
			// OBJ numbers vertices from 1, in the order written
			int[] number = new int[mesh.length];
			int n = 0;
			for (int i = 0; i < mesh.length; i++) {
				if (mesh[i] != null) {
					number[i] = ++n;
					obj.printf(Locale.ROOT, "v %f %f %f%n", mesh[i].x, mesh[i].y, mesh[i].z);
					if (texture) {
						// One vt is written per v, so vertex k and texture vertex k share a
						// number. u is the column over c and v is one minus the row over r. For c
						// = 4 and r = 3, node 6 is column 2, row 1, giving 0.5 and about 0.667.
						// Locale.ROOT keeps the decimal point a dot.
						obj.printf(Locale.ROOT, "vt %f %f%n", (i % c) / (float) c, 1 - (i / c) / (float) r);
					}
				}
			}
			for (int i = 0; i < r - 1; i++) {
				for (int j = 0; j < c - 1; j++) {
					// Each cell owns two consecutive flags, matching the 2 * (w - 1) * (h - 1)
					// layout. With no flag array, every triangle is written.
					int cell = 2 * (i * (c - 1) + j);
					if (cut == null || !cut[cell]) {
						// The first triangle runs top-right, top-left, bottom-left of the cell;
						// the second runs bottom-right, top-right, bottom-left.
						face(obj, number, texture, i * c + j + 1, i * c + j, (i + 1) * c + j);
					}
					if (cut == null || !cut[cell + 1]) {
						face(obj, number, texture, (i + 1) * c + j + 1, i * c + j + 1, (i + 1) * c + j);
					}
				}
			}
			return true;
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("ProFaceToOBJConverter: failed to write " + name, e);
			return false;
		}
	}

	private static void face(PrintWriter obj, int[] number, boolean texture, int a, int b, int c) {
		if (number[a] == 0 || number[b] == 0 || number[c] == 0) {
			return;
		}
		if (texture) {
			obj.printf("f %d/%d %d/%d %d/%d%n", number[a], number[a], number[b], number[b], number[c], number[c]);
		} else {
			obj.printf("f %d %d %d%n", number[a], number[b], number[c]);
		}
	}
}
