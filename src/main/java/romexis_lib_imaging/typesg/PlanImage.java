/*
 * Holds one planned image of a plan: the plan id, the template slot id, image type and tooth mask,
 * the image id, and the id of an image it retakes. All values are stored as given.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the plan image table: one planned image of an imaging plan.
 */
public class PlanImage implements Serializable {
	private int m_PlanID;
	private int m_TemplateImageID;
	/**
	 * Image type and tooth mask have the same names and types as in TemplateImage, so a slot's
	 * values can be copied straight in.
	 */
	private int m_ImageType;
	private int m_ToothMask;
	private int m_ImageID;
	private int m_RetakeOfImageID;

	public PlanImage() {
	}

	/**
	 * Copies all six fields of o, so the planned image can be edited without changing o.
	 */
	public PlanImage(PlanImage o) {
		m_PlanID = o.m_PlanID;
		m_TemplateImageID = o.m_TemplateImageID;
		m_ImageType = o.m_ImageType;
		m_ToothMask = o.m_ToothMask;
		m_ImageID = o.m_ImageID;
		m_RetakeOfImageID = o.m_RetakeOfImageID;
	}

	public int getPlanID() { return m_PlanID; }
	public void setPlanID(int v) { m_PlanID = v; }
	public int getTemplateImageID() { return m_TemplateImageID; }
	public void setTemplateImageID(int v) { m_TemplateImageID = v; }
	public int getImageType() { return m_ImageType; }
	public void setImageType(int v) { m_ImageType = v; }
	public int getToothMask() { return m_ToothMask; }
	public void setToothMask(int v) { m_ToothMask = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getRetakeOfImageID() { return m_RetakeOfImageID; }
}
