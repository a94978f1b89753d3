/*
 * Bundles a template row with its ordered image slots and finds the slot where the next image of a
 * given kind should go.
 */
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
	public Template getTemplate() { return m_Template; }
	/**
	 * The row stores the flag as an int, and only the value 1 counts as a selection template.
	 */
	public boolean isSelection() { return m_Template.getIsSelection() == 1; }

	/**
	 * The first slot after the given one (null: from the start) for this image type that holds no
	 * image yet, of the tooth mask when it is not 0; null when none.
	 */
	public CTemplateImage getNextFree(int imageType, int toothMask, CTemplateImage after) {
		if (m_CTemplateImages == null) return null;
		// With after null the scan starts at the first slot; otherwise slots up to and including
		// after (matched by reference) are skipped, and an after not in the list finds nothing.
		boolean started = after == null;
		for (CTemplateImage ctimage : m_CTemplateImages) {
			if (!started) {
				started = ctimage == after;
				continue;
			}
			if (ctimage.getImageType() != imageType || ctimage.isVoid()) continue;
			// A mask of 0 accepts any slot; otherwise at least one tooth bit must be shared, e.g.
			// a slot mask of 0b0110 and a mask of 0b0010 match.
			if (toothMask != 0 && (ctimage.getToothMask() & toothMask) == 0) continue;
			if (ctimage.getCStudyImages() == null || ctimage.getCStudyImages().isEmpty()) return ctimage;
		}
		return null;
	}
}
