/*
 * Turns an implant's occlusal and apical positions and diameters, given in mm, into a closed
 * four-sided outline in pixels and draws it. The outline is built from the implant on every paint,
 * so changes to the implant show the next time it is drawn.
 */
package romexis_lib_imaging.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

import romexis_lib_imaging.typesg.Implant;

/**
 * An implant drawn on a 2D image: the outline from its occlusal to its apical end (positions and
 * diameters in mm, pixelSize mm a pixel).
 */
public class ImplantShape2D {
	private final Implant m_Implant;
	private final double m_PixelSize;
	private byte[] m_VoxelBytes;

	public ImplantShape2D(Implant implant, double pixelSize) {
		m_Implant = implant;
		// A pixel size of zero or less becomes 1, so mm count as pixels and the divisions below
		// never divide by zero.
		m_PixelSize = pixelSize > 0 ? pixelSize : 1;
	}

	/** The implant's model data, from its source file. */
	public void setVoxelBytes(byte[] bytes) {
		m_VoxelBytes = bytes;
	}

	/** The outline in image pixels. */
	public Path2D getOutline() {
		double ox = m_Implant.getOcclusalX() / m_PixelSize, oy = m_Implant.getOcclusalY() / m_PixelSize;
		double ax = m_Implant.getApicalX() / m_PixelSize, ay = m_Implant.getApicalY() / m_PixelSize;
		// The floor keeps a zero-length axis from dividing by zero. The normal is then (0, 0), and
		// the outline shrinks to a point.
		double len = Math.max(1e-6, Math.hypot(ax - ox, ay - oy));
		// unit normal of the axis
		double nx = -(ay - oy) / len, ny = (ax - ox) / len;
		// Radii are half the diameters; a 4 mm diameter at 0.1 mm a pixel gives a radius of 20
		// pixels.
		double ro = m_Implant.getOcclusalDiam() / m_PixelSize / 2, ra = m_Implant.getApicalDiam() / m_PixelSize / 2;
		Path2D p = new Path2D.Double();
		// The corners go occlusal side one, apical side one, apical side two, occlusal side two,
		// so the path does not cross itself.
		p.moveTo(ox + nx * ro, oy + ny * ro);
		p.lineTo(ax + nx * ra, ay + ny * ra);
		p.lineTo(ax - nx * ra, ay - ny * ra);
		p.lineTo(ox - nx * ro, oy - ny * ro);
		p.closePath();
		return p;
	}

	public void paint(Graphics2D g) {
		g.setColor(new Color(m_Implant.getColor()));
		g.setStroke(new BasicStroke(2));
		g.draw(getOutline());
	}
}
