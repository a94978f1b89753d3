/*
 * Holds the view state of one decoded image: zoom, pixel offset, annotation and measurement
 * display flags, and the implant shapes drawn over it. addVertLineAnnotation maps a view x back to
 * image x by inverting view = zoom * image + offset. It then adds the line to the image.
 */
package romexis_lib_imaging.tools;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;

/**
 * How an image is viewed: zoom, offset of the image in the view, and whether annotations and
 * measurements are shown. View x is zoom * image x + offset x.
 */
public class ImageView {
	private CDecodedImage m_ViewImage;
	private double m_Zoom = 1.0;
	private Point m_Offset = new Point(0, 0);
	private boolean m_bShowAnnotations;
	private boolean m_bShowMeasurements;
	/**
	 * Starts empty. updateImplants replaces it with the caller's own Vector, so later changes the
	 * caller makes to that Vector show here.
	 */
	private java.util.Vector<ImplantShape2D> m_Implants = new java.util.Vector<ImplantShape2D>();

	public ImageView(CDecodedImage cdimage) {
		m_ViewImage = cdimage;
	}

	public CDecodedImage getViewImage() { return m_ViewImage; }
	public CImage getCImage() { return m_ViewImage.getCImage(); }
	public BufferedImage getDisplayImage() { return m_ViewImage.getDisplayImage(true); }
	public void resetDisplayImage() { m_ViewImage.resetDisplayImage(); }
	public double getZoomFactor() { return m_Zoom; }
	/**
	 * This gives the same value as getZoomFactor.
	 */
	public double getImageScale() { return m_Zoom; }
	public Point getOffset() { return m_Offset; }
	public boolean getShowAnnotationsMode() { return m_bShowAnnotations; }
	public void setShowAnnotationsMode(boolean show) { m_bShowAnnotations = show; }
	public void setShowMeasurementsMode(boolean show) { m_bShowMeasurements = show; }
	/** The implants drawn over the image. */
	public java.util.Vector<ImplantShape2D> getImplants() { return m_Implants; }
	public void updateImplants(java.util.Vector<ImplantShape2D> implants) { m_Implants = implants; }

	/**
	 * Adds to the image a line (annotation type 1) across its full height at view x, and returns
	 * it.
	 */
	public CAnnotation addVertLineAnnotation(int viewX, Color color) {
		// With zoom 2, offset x 10 and view x 50, image x is (50 - 10) / 2 = 20.
		int x = (int) Math.round((viewX - m_Offset.x) / m_Zoom);
		CAnnotation line = new CAnnotation(getCImage().getImageID(), 1);
		line.setPoint1(x, 0);
		// The line ends at row height - 1, the last row inside the image.
		line.setPoint2(x, m_ViewImage.getHeight() - 1);
		line.setColor(color);
		getCImage().addAnnotation(line);
		return line;
	}
}
