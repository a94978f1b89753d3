/*
 * Decides which integer pixels of a width by height canvas a screen-space triangle covers, using
 * edge functions over the triangle's bounding box. Each covered pixel that also lies in an
 * optional region counts as a hit. If asked, it also writes the triangle's index into an owner
 * array of one int per pixel, row by row. Subclasses can hook into fill to do more per covered
 * pixel.
 */
package torrotor.surfacescan;

import java.awt.Shape;

/**
 * Scan-converts screen triangles over a canvas of the given size, to find which triangles cover
 * pixels inside a region of interest. A pixel belongs to a triangle when its centre lies inside
 * or on the triangle's edges; a triangle smaller than a pixel covers the pixels of its corners.
 */
public class TriangleRasterizer {

	protected final int m_Width;
	protected final int m_Height;

	public TriangleRasterizer(int width, int height) {
		m_Width = width;
		m_Height = height;
	}

	/**
	 * Whether the triangle covers a pixel inside roi (any pixel when roi is null). With
	 * ownPixels, each such pixel of pixelOwner (one entry a canvas pixel, row by row) gets the
	 * triangle's index, so triangles drawn later (nearer) take the pixels over.
	 */
	public boolean markTriangle(int[] pixelOwner, int triangle, int x1, int y1, int x2, int y2, int x3, int y3,
			Shape roi, boolean ownPixels) {
		boolean marked = false;
		// The bounding box is clipped to the canvas. A triangle wholly outside gives minX > maxX
		// or minY > maxY, so the loops don't run and the result is false.
		int minX = Math.max(0, Math.min(x1, Math.min(x2, x3)));
		int maxX = Math.min(m_Width - 1, Math.max(x1, Math.max(x2, x3)));
		int minY = Math.max(0, Math.min(y1, Math.min(y2, y3)));
		int maxY = Math.min(m_Height - 1, Math.max(y1, Math.max(y2, y3)));
		// The sign of this doubled area gives the winding. Zero means the three corners are
		// collinear or equal.
		long area = edge(x1, y1, x2, y2, x3, y3);
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				boolean inside;
				if (area == 0) {
					// Degenerate triangle: only pixels that exactly equal a corner count.
					inside = (x == x1 && y == y1) || (x == x2 && y == y2) || (x == x3 && y == y3);
				} else {
					long a = edge(x2, y2, x3, y3, x, y), b = edge(x3, y3, x1, y1, x, y), c = edge(x1, y1, x2, y2, x, y);
					// The test accepts either winding: all three edge values must share the sign
					// of the area, and zero (on an edge) counts as inside. Example: (0,0), (4,0),
					// (0,4) has area 16, and (1,1) gives a=8, b=4, c=4, so it is inside.
					inside = area > 0 ? a >= 0 && b >= 0 && c >= 0 : a <= 0 && b <= 0 && c <= 0;
				}
				// The region is tested at the pixel centre (x+0.5, y+0.5). marked is set even when
				// ownPixels is false.
				if (inside && (roi == null || roi.contains(x + 0.5, y + 0.5))) {
					marked = true;
					if (ownPixels) {
						fill(pixelOwner, triangle, x, y);
					}
				}
			}
		}
		return marked;
	}

	protected void fill(int[] pixelOwner, int triangle, int x, int y) {
		// pixelOwner must hold at least width*height entries. Example: with width 640, pixel (3,2)
		// is entry 2*640+3 = 1283.
		pixelOwner[y * m_Width + x] = triangle;
	}

	/** Twice the signed area of (a, b, c). */
	private static long edge(int ax, int ay, int bx, int by, int cx, int cy) {
		// The products are taken in long, so large coordinate differences don't overflow int
		// multiplication.
		return (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
	}
}
