/*
 * Holds one template slot: its id, image type, tooth mask and orientation, all ints stored
 * unchanged by the accessors.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the template image table: one image slot of a template.
 */
public class TemplateImage implements Serializable {
	private int m_TemplateImageID;
	private int m_ImageType;
	/**
	 * Same name and type as PlanImage's m_ToothMask, so a slot's value can be carried into a
	 * planned image as is.
	 */
	private int m_ToothMask;
	private int m_Orientation;

	public TemplateImage() {
	}

	public int getTemplateImageID() { return m_TemplateImageID; }
	public void setTemplateImageID(int v) { m_TemplateImageID = v; }
	public int getImageType() { return m_ImageType; }
	public void setImageType(int v) { m_ImageType = v; }
	public int getToothMask() { return m_ToothMask; }
	public void setToothMask(int v) { m_ToothMask = v; }
	public int getOrientation() { return m_Orientation; }
	public void setOrientation(int v) { m_Orientation = v; }
}
