/*
 * Holds one imaging plan record as nine int fields: its own id, the patient, template, study and
 * history ids it links to, an expiry value and the update stamps. Getters and setters store values
 * unchanged, and a new object starts with every field at 0.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the imaging plan table: images planned for a patient from a template.
 */
public class ImagingPlan implements Serializable {
	private int m_PlanID;
	private int m_PatientID;
	private int m_TemplateID;
	private int m_StudyID;
	private int m_HistoryID;
	/**
	 * Kept as a plain int like the update stamps; nothing in this class compares it with any date.
	 */
	private int m_ExpiryDate;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public ImagingPlan() {
	}

	/**
	 * Copies all nine fields of o, so the new plan can be edited without touching o.
	 */
	public ImagingPlan(ImagingPlan o) {
		m_PlanID = o.m_PlanID;
		m_PatientID = o.m_PatientID;
		m_TemplateID = o.m_TemplateID;
		m_StudyID = o.m_StudyID;
		m_HistoryID = o.m_HistoryID;
		m_ExpiryDate = o.m_ExpiryDate;
		m_UpdatedBy = o.m_UpdatedBy;
		m_UpdatedDate = o.m_UpdatedDate;
		m_UpdatedTime = o.m_UpdatedTime;
	}

	public int getPlanID() { return m_PlanID; }
	public void setPlanID(int v) { m_PlanID = v; }
	public int getPatientID() { return m_PatientID; }
	public void setPatientID(int v) { m_PatientID = v; }
	public int getTemplateID() { return m_TemplateID; }
	public void setTemplateID(int v) { m_TemplateID = v; }
	public int getStudyID() { return m_StudyID; }
	public void setStudyID(int v) { m_StudyID = v; }
	public int getHistoryID() { return m_HistoryID; }
	public void setHistoryID(int v) { m_HistoryID = v; }
	public int getExpiryDate() { return m_ExpiryDate; }
	public void setExpiryDate(int v) { m_ExpiryDate = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; }
}
