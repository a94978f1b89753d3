/*
 * Holds one template record: an id, a description and a selection flag, all stored unchanged by
 * the accessors.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the template table: a layout of image slots that studies are made from.
 */
public class Template implements Serializable {
	private int m_TemplateID;
	private String m_Description;
	/**
	 * An int flag; a new object starts at 0, not at the value 1 that marks a selecting template.
	 */
	private int m_IsSelection;

	public Template() {
	}

	public int getTemplateID() { return m_TemplateID; }
	public void setTemplateID(int v) { m_TemplateID = v; }
	public String getDescription() { return m_Description; }
	public void setDescription(String v) { m_Description = v; }
	/** 1: the user picks which of its images are taken */
	public int getIsSelection() { return m_IsSelection; }
	public void setIsSelection(int v) { m_IsSelection = v; }
}
