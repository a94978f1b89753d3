package romexis_lib_imaging.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.Template;

/**
 * A template together with its image slots.
 */
public class CTemplate implements Serializable {
	private Template m_Template;
	private LinkedList<CTemplateImage> m_CTemplateImages;

	public CTemplate(Template template, LinkedList<CTemplateImage> ctemplateImages) {
		m_Template = template;
		m_CTemplateImages = ctemplateImages;
	}

	public int getTemplateID() { return m_Template.getTemplateID(); }
	public String getDescription() { return m_Template.getDescription(); }
	public LinkedList<CTemplateImage> getCTemplateImages() { return m_CTemplateImages; }
}
