/*
 * Renders a view's overlays onto a copy of an image. The display image is drawn into a new RGB
 * image, then the annotations are drawn when the view shows them, then the view's implant shapes.
 */
package renvitec.tools;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.tools.ImplantShape2D;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.typesg.AnnotationVertex;

/**
 * Paints what a view shows over an image: its annotations (lines, and polylines through their
 * vertices, with their text) and implants.
 */
public class ImagePaintTools {
	private ImagePaintTools() {
	}

	/** A colour copy of the display image with the view's annotations and implants painted in. */
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view) {
		BufferedImage display = cdimage.getDisplayImage(true);
		// No display image gives null rather than a blank picture.
		if (display == null)
			return null;
		// An RGB copy, so coloured annotations can be drawn even over a grey display image, and
		// the display image itself stays unchanged.
		BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(display, 0, 0, null);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (view.getShowAnnotationsMode() && cdimage.getCImage().getCAnnotations() != null) {
			// The line width grows with the image and never goes below 1: an image 2000 pixels
			// wide gives 5.
			g.setStroke(new BasicStroke(Math.max(1, display.getWidth() / 400f)));
			for (CAnnotation canno : cdimage.getCImage().getCAnnotations()) {
				// Annotations with status 3 are not painted.
				if (canno.getStatus() == 3)
					continue;
				g.setColor(canno.getColor());
				int x1 = canno.getAnnotation().getX1(), y1 = canno.getAnnotation().getY1();
				// A polyline starts at the first point and runs through the vertices in order,
				// each segment starting where the previous one ended.
				if (canno.canHaveVertices() && !canno.getVertices().isEmpty()) {
					for (AnnotationVertex v : canno.getVertices()) {
						g.drawLine(x1, y1, v.getX(), v.getY());
						x1 = v.getX();
						y1 = v.getY();
					}
				}
				else
					g.drawLine(x1, y1, canno.getAnnotation().getX2(), canno.getAnnotation().getY2());
				// The text is placed at the annotation's first point, not at the end of the
				// polyline, because x1 and y1 were moved along the vertices.
				if (canno.getText() != null)
					g.drawString(canno.getText(), canno.getAnnotation().getX1(), canno.getAnnotation().getY1());
			}
		}
		// Implants are painted whatever the annotation mode, on top of the annotations.
		for (ImplantShape2D implant : view.getImplants())
			implant.paint(g);
		g.dispose();
		return image;
	}
}
