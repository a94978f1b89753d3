/*
 * Holds one volume's data for XML: the patient row, one ImageInfo with its ImageAttrib list, each
 * View3d mapped to its ViewAttrib list, and each Annotation mapped to its AnnotationVertex list.
 * Unlike CImagePOJOLists, every field starts null, so a reader must check each getter. The maps
 * are Hashtables, which refuse null keys and values, so a view or annotation without entries needs
 * an empty list.
 */
package romexis_lib_imaging.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

import romexis_lib_resource.typesg.Person;

/**
 * A volume's values as a bean, written as XML (cloud case or beside an exported volume): the
 * patient, the image info and attributes, the views with their attributes and the annotations
 * with their vertices.
 */
public class CloudContent3D {
	private Person m_Patient;
	private ImageInfo m_ImageInfo;
	private LinkedList<ImageAttrib> m_ImageAttribs;
	private Hashtable<View3d, LinkedList<ViewAttrib>> m_CViews;
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations;

	public Person getPatient() { return m_Patient; }
	public void setPatient(Person v) { m_Patient = v; }
	public ImageInfo getImageInfo() { return m_ImageInfo; }
	public void setImageInfo(ImageInfo v) { m_ImageInfo = v; }
	public LinkedList<ImageAttrib> getImageAttribs() { return m_ImageAttribs; }
	public void setImageAttribs(LinkedList<ImageAttrib> v) { m_ImageAttribs = v; }
	public Hashtable<View3d, LinkedList<ViewAttrib>> getCViews() { return m_CViews; }
	public void setCViews(Hashtable<View3d, LinkedList<ViewAttrib>> v) { m_CViews = v; }
	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() { return m_Annotations; }
	public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> v) { m_Annotations = v; }
}
