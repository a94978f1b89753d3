/*
 * Pairs a DICOM node row with its attribute list and can produce a copy of both.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;

/**
 * A DICOM node together with its attributes.
 */
public class CDicomAe implements Serializable {
	private DicomAe m_DicomAe;
	private LinkedList<DicomAeAttrib> m_Attribs;

	public CDicomAe(DicomAe ae, LinkedList<DicomAeAttrib> attribs) {
		m_DicomAe = ae;
		m_Attribs = attribs;
	}

	public DicomAe getDicomAe() { return m_DicomAe; }

	/** Copies the node and each attribute. */
	public static CDicomAe cloneAe(CDicomAe cae) {
		LinkedList<DicomAeAttrib> attribs = new LinkedList<DicomAeAttrib>();
		// Each attribute goes through its copy constructor, so editing the clone leaves the source
		// list untouched; the source list must not be null.
		for (DicomAeAttrib a : cae.m_Attribs) attribs.add(new DicomAeAttrib(a));
		return new CDicomAe(new DicomAe(cae.m_DicomAe), attribs);
	}
}
