/*
 * Holds one study image record: the study and template slot ids that place an image, the image id,
 * and update stamps. Accessors store values unchanged.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the study image table: an image placed in a template image slot of a study.
 */
public class StudyImage implements Serializable {
	private int m_StudyID;
	private int m_TemplateImageID;
	private int m_ImageID;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public StudyImage() {
	}

	/**
	 * Copies all six fields of o into a separate row, so the copy can be changed without affecting
	 * o; a null o throws NullPointerException.
	 */
	public StudyImage(StudyImage o) {
		m_StudyID = o.m_StudyID;
		m_TemplateImageID = o.m_TemplateImageID;
		m_ImageID = o.m_ImageID;
		m_UpdatedBy = o.m_UpdatedBy;
		m_UpdatedDate = o.m_UpdatedDate;
		m_UpdatedTime = o.m_UpdatedTime;
	}

	public int getStudyID() { return m_StudyID; }
	public void setStudyID(int v) { m_StudyID = v; }
	public int getTemplateImageID() { return m_TemplateImageID; }
	public void setTemplateImageID(int v) { m_TemplateImageID = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; }
}
