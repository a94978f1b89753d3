/*
 * Wraps a stored Annotation bean with an optional vertex list and child annotations. It also holds
 * drawing shapes and a selection flag that serialization leaves out. The accessors read and write
 * straight through to the bean, so the object getAnnotation returns is the one the setters change.
 * clone copies the whole child tree, and addVertex and addChild create their lists on first use,
 * so getVertices and getChildren can return null.
 */
package romexis_lib_imaging.types;

import java.awt.Color;
import java.awt.Shape;
import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;

/**
 * An annotation with its vertices and child annotations (labels). The shapes drawn for it and
 * its selection are kept on the client only.
 */
public class CAnnotation implements Serializable {
	private Annotation m_Annotation;
	private LinkedList<AnnotationVertex> m_Vertices;
	private LinkedList<CAnnotation> m_Children;
	/**
	 * These are transient, so after deserialization the shapes are null and the selection is
	 * false.
	 */
	private transient Shape[] m_Shapes;
	private transient boolean m_bSelected;

	public CAnnotation(Annotation annotation, LinkedList<AnnotationVertex> vertices) {
		m_Annotation = annotation;
		// vertices may be null, and canHaveVertices then returns false.
		m_Vertices = vertices;
	}

	/** A new active annotation of this type on the image. */
	public CAnnotation(int imageID, int type) {
		// No vertex list is made here, so canHaveVertices stays false until addVertex is called.
		m_Annotation = new Annotation();
		m_Annotation.setImageID(imageID);
		m_Annotation.setAnnotationType(type);
		m_Annotation.setStatus(1);
	}

	/** Copies the annotation, its vertices and its children. */
	public CAnnotation clone() {
		LinkedList<AnnotationVertex> vertices = null;
		if (m_Vertices != null) {
			vertices = new LinkedList<AnnotationVertex>();
			// Each vertex goes through the copy constructor, so edits to the clone do not reach
			// this annotation.
			for (AnnotationVertex v : m_Vertices) vertices.add(new AnnotationVertex(v));
		}
		// The shapes and the selection flag are not copied.
		CAnnotation c = new CAnnotation(new Annotation(m_Annotation), vertices);
		if (m_Children != null) {
			// Children are cloned recursively, so the clone shares no child with this annotation.
			for (CAnnotation child : m_Children) c.addChild(child.clone());
		}
		return c;
	}

	public Annotation getAnnotation() { return m_Annotation; }
	public int getType() { return m_Annotation.getAnnotationType(); }
	public int getStatus() { return m_Annotation.getStatus(); }
	public int getAnnotationNumber() { return m_Annotation.getAnnotationNumber(); }
	public void setAnnotationNumber(int number) { m_Annotation.setAnnotationNumber(number); }
	public String getText() { return m_Annotation.getText(); }
	public void setText(String text) { m_Annotation.setText(text); }
	/**
	 * new Color(int) sets alpha to 255, so any alpha stored by setColor is dropped when read back.
	 */
	public Color getColor() { return new Color(m_Annotation.getColor()); }
	public void setColor(Color color) { m_Annotation.setColor(color.getRGB()); }

	/** Only annotations that hold a vertex list have vertices. */
	public boolean canHaveVertices() { return m_Vertices != null; }
	public LinkedList<AnnotationVertex> getVertices() { return m_Vertices; }

	/** The list is created on first add. */
	public void addVertex(int x, int y, int z) {
		// After the first addVertex, canHaveVertices returns true.
		if (m_Vertices == null) m_Vertices = new LinkedList<AnnotationVertex>();
		AnnotationVertex v = new AnnotationVertex();
		// The vertex takes the annotation's ID at the time of the call, so a vertex added before
		// the annotation gets its ID keeps the old value.
		v.setAnnotationID(m_Annotation.getAnnotationID());
		v.setX(x);
		v.setY(y);
		v.setZ(z);
		m_Vertices.add(v);
	}

	public LinkedList<CAnnotation> getChildren() { return m_Children; }

	public void addChild(CAnnotation child) {
		if (m_Children == null) m_Children = new LinkedList<CAnnotation>();
		m_Children.add(child);
	}

	public void setPoint1(int x, int y) {
		m_Annotation.setX1(x);
		m_Annotation.setY1(y);
	}

	public void setPoint1(int x, int y, int z) {
		setPoint1(x, y);
		m_Annotation.setZ1(z);
	}

	public void setPoint2(int x, int y) {
		m_Annotation.setX2(x);
		m_Annotation.setY2(y);
	}

	/** The first point's coordinates times scale. */
	public int getX1(double scale) { return (int) (m_Annotation.getX1() * scale); }
	/**
	 * The cast truncates toward zero: 15 at scale 0.5 gives 7, not 8.
	 */
	public int getY1(double scale) { return (int) (m_Annotation.getY1() * scale); }
	public int getZ1(double scale) { return (int) (m_Annotation.getZ1() * scale); }

	public Shape[] getShapes() { return m_Shapes; }
	public void setShapes(Shape[] shapes) { m_Shapes = shapes; }
	public boolean isSelected() { return m_bSelected; }
	public void setSelected(boolean selected) { m_bSelected = selected; }
}
