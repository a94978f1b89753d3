/*
 * Pairs a study row with the template that lays out its images, so callers reach the study's
 * images through the template's slots rather than through the study row.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.Study;

/**
 * A study together with the template it was made from; the template's image slots hold the
 * study's images.
 */
public class CStudy implements Serializable {
	private Study m_Study;
	private CTemplate m_CTemplate;

	public CStudy(Study study, CTemplate ctemplate) {
		m_Study = study;
		m_CTemplate = ctemplate;
	}

	public Study getStudy() { return m_Study; }
	public void setStudy(Study study) { m_Study = study; }
	public CTemplate getCTemplate() { return m_CTemplate; }

	/** The template's image slots, or null without a template. */
	public LinkedList<CTemplateImage> getCTemplateImages() {
		// Returns null here rather than an empty list, so callers must check before iterating.
		return m_CTemplate == null ? null : m_CTemplate.getCTemplateImages();
	}
}
