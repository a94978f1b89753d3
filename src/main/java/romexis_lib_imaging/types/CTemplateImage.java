/*
 * Couples a template slot row with the study images placed in it and a client-only selection flag
 * that is not serialized.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.TemplateImage;

/**
 * An image slot of a template together with the study images placed in it.
 */
public class CTemplateImage implements Serializable {
	private TemplateImage m_TemplateImage;
	private LinkedList<CStudyImage> m_CStudyImages;
	/**
	 * Transient, so it is false again after deserialization.
	 */
	private transient boolean m_bSelected;

	public CTemplateImage(TemplateImage templateImage, LinkedList<CStudyImage> cstudyImages) {
		m_TemplateImage = templateImage;
		m_CStudyImages = cstudyImages;
	}

	public int getTemplateImageID() { return m_TemplateImage.getTemplateImageID(); }
	public int getImageType() { return m_TemplateImage.getImageType(); }
	public int getToothMask() { return m_TemplateImage.getToothMask(); }
	public LinkedList<CStudyImage> getCStudyImages() { return m_CStudyImages; }
	public int getOrientation() { return m_TemplateImage.getOrientation(); }
	/** A void slot (image type 0) only keeps a place in the layout. */
	public TemplateImage getTemplateImage() { return m_TemplateImage; }
	/**
	 * CTemplate.getNextFree skips void slots, so they never receive images through it.
	 */
	public boolean isVoid() { return m_TemplateImage.getImageType() == 0; }
	/** Chosen by the user in a selection template. */
	public boolean isSelected() { return m_bSelected; }
	public void setSelected(boolean selected) { m_bSelected = selected; }

	/** The list is created on first add. */
	public void addCStudyImage(CStudyImage cstudyImage) {
		// The constructor may be given null, so getCStudyImages can return null until the first
		// add creates the list here.
		if (m_CStudyImages == null) m_CStudyImages = new LinkedList<CStudyImage>();
		m_CStudyImages.add(cstudyImage);
	}
}
