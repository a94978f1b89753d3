/*
 * Holds the rows stored with one image: parameters, attributes, annotations mapped to their vertex
 * lists, and operations as CImageOpPOJO beans. Each field starts as an empty collection, and a
 * setter replaces that object, so passing null makes the matching getter return null.
 */
package romexis_lib_imaging.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageParam;

/**
 * The rows kept with an image, as a bean, for the XML of a cloud case.
 */
public class CImagePOJOLists {
	// empty, not null, where the image has none: the sender sets only the lists it has
	private LinkedList<ImageParam> m_ImageParams = new LinkedList<ImageParam>();
	private LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();
	/**
	 * Hashtable takes no null key or value, so every annotation needs a vertex list, empty if it
	 * has no vertices.
	 */
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	private LinkedList<CImageOpPOJO> m_ImageOpPOJOs = new LinkedList<CImageOpPOJO>();

	public LinkedList<ImageParam> getImageParams() { return m_ImageParams; }
	public void setImageParams(LinkedList<ImageParam> v) { m_ImageParams = v; }
	public LinkedList<ImageAttrib> getImageAttribs() { return m_ImageAttribs; }
	public void setImageAttribs(LinkedList<ImageAttrib> v) { m_ImageAttribs = v; }
	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() { return m_Annotations; }
	public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> v) { m_Annotations = v; }
	public LinkedList<CImageOpPOJO> getImageOpPOJOs() { return m_ImageOpPOJOs; }
	public void setImageOpPOJOs(LinkedList<CImageOpPOJO> v) { m_ImageOpPOJOs = v; }
}
