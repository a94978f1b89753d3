/*
 * Holds one 2D cloud case as parallel lists: the patient's Person row and, per image, its
 * ImageInfo, its CImagePOJO values and its CImagePOJOLists rows. Nothing here keeps the three
 * lists aligned, so the code that fills them must add to all three in the same order; all fields
 * start null.
 */
package romexis_lib_imaging.tools;

import java.util.LinkedList;

import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.typesg.Person;

/**
 * A cloud case of 2D images as a bean, written as XML: the patient, and per image its info, its
 * values and its rows, at the same index in each list.
 */
public class CloudContent {
	private Person m_Patient;
	private LinkedList<ImageInfo> m_ImageInfos;
	private LinkedList<CImagePOJO> m_ImagePOJOs;
	private LinkedList<CImagePOJOLists> m_ImagePOJOLists;

	public Person getPatient() { return m_Patient; }
	public void setPatient(Person v) { m_Patient = v; }
	public LinkedList<ImageInfo> getImageInfos() { return m_ImageInfos; }
	public void setImageInfos(LinkedList<ImageInfo> v) { m_ImageInfos = v; }
	public LinkedList<CImagePOJO> getImagePOJOs() { return m_ImagePOJOs; }
	public void setImagePOJOs(LinkedList<CImagePOJO> v) { m_ImagePOJOs = v; }
	public LinkedList<CImagePOJOLists> getImagePOJOLists() { return m_ImagePOJOLists; }
	public void setImagePOJOLists(LinkedList<CImagePOJOLists> v) { m_ImagePOJOLists = v; }
}
