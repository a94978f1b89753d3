/*
 * A plain serializable annotation row with no logic beyond its accessors. It holds the ids of its
 * image and view, its type, number, size, colour and text, two end points and a status. The copy
 * constructor duplicates every field, so edits to either object afterwards leave the other
 * unchanged.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the annotation table: a measurement, line, label or nerve drawn on an image; points in thousandths for volumes.
 */
public class Annotation implements Serializable {
	/**
	 * Setters store values without checks and, unlike ImageAttrib and ImageInfo, keep no dirty
	 * flag.
	 */
	private int m_AnnotationID;
	private int m_ImageID;
	private int m_ViewID;
	private int m_AnnotationType;
	private int m_AnnotationNumber;
	private int m_AnnotationSize;
	private int m_Color;
	private String m_Text;
	/**
	 * Coordinates are ints, so in thousandths a position of 12.345 is stored as 12345.
	 */
	private int m_X1;
	private int m_Y1;
	private int m_Z1;
	private int m_X2;
	private int m_Y2;
	private int m_Z2;
	private int m_Status;

	public Annotation() {
	}

	/**
	 * Field-by-field copy; the text String is shared, and the rest are primitives.
	 */
	public Annotation(Annotation o) {
		m_AnnotationID = o.m_AnnotationID;
		m_ImageID = o.m_ImageID;
		m_ViewID = o.m_ViewID;
		m_AnnotationType = o.m_AnnotationType;
		m_AnnotationNumber = o.m_AnnotationNumber;
		m_AnnotationSize = o.m_AnnotationSize;
		m_Color = o.m_Color;
		m_Text = o.m_Text;
		m_X1 = o.m_X1;
		m_Y1 = o.m_Y1;
		m_Z1 = o.m_Z1;
		m_X2 = o.m_X2;
		m_Y2 = o.m_Y2;
		m_Z2 = o.m_Z2;
		m_Status = o.m_Status;
	}

	public int getAnnotationID() { return m_AnnotationID; }
	public void setAnnotationID(int v) { m_AnnotationID = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getViewID() { return m_ViewID; }
	public void setViewID(int v) { m_ViewID = v; }
	public int getAnnotationType() { return m_AnnotationType; }
	public void setAnnotationType(int v) { m_AnnotationType = v; }
	public int getAnnotationNumber() { return m_AnnotationNumber; }
	public void setAnnotationNumber(int v) { m_AnnotationNumber = v; }
	public int getAnnotationSize() { return m_AnnotationSize; }
	public void setAnnotationSize(int v) { m_AnnotationSize = v; }
	public int getColor() { return m_Color; }
	public void setColor(int v) { m_Color = v; }
	public String getText() { return m_Text; }
	public void setText(String v) { m_Text = v; }
	public int getX1() { return m_X1; }
	public void setX1(int v) { m_X1 = v; }
	public int getY1() { return m_Y1; }
	public void setY1(int v) { m_Y1 = v; }
	public int getZ1() { return m_Z1; }
	public void setZ1(int v) { m_Z1 = v; }
	public int getX2() { return m_X2; }
	public void setX2(int v) { m_X2 = v; }
	public int getY2() { return m_Y2; }
	public void setY2(int v) { m_Y2 = v; }
	public int getZ2() { return m_Z2; }
	public void setZ2(int v) { m_Z2 = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
}
