/*
 * A plain serializable row for one vertex, tied to its annotation by m_AnnotationID; the copy
 * constructor copies all five ints.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the annotation vertex table: one point of an annotation, in thousandths.
 */
public class AnnotationVertex implements Serializable {
	private int m_VertexID;
	private int m_AnnotationID;
	/**
	 * Stored as ints, e.g. 1.5 is stored as 1500.
	 */
	private int m_X;
	private int m_Y;
	private int m_Z;

	public AnnotationVertex() {
	}

	public AnnotationVertex(AnnotationVertex o) {
		m_VertexID = o.m_VertexID;
		m_AnnotationID = o.m_AnnotationID;
		m_X = o.m_X;
		m_Y = o.m_Y;
		m_Z = o.m_Z;
	}

	public int getVertexID() { return m_VertexID; }
	public void setVertexID(int v) { m_VertexID = v; }
	public int getAnnotationID() { return m_AnnotationID; }
	public void setAnnotationID(int v) { m_AnnotationID = v; }
	public int getX() { return m_X; }
	public void setX(int v) { m_X = v; }
	public int getY() { return m_Y; }
	public void setY(int v) { m_Y = v; }
	public int getZ() { return m_Z; }
	public void setZ(int v) { m_Z = v; }
}
