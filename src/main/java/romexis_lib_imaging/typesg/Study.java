/*
 * Holds one study record: its id, the patient and template ids, the study instance UID and
 * accession number strings, a date and a time as ints, and the updating user. Accessors store
 * values unchanged, and a new object starts with zeros and nulls.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the study table: a patient's study made from a template.
 */
public class Study implements Serializable {
	private int m_StudyID;
	private int m_PatientID;
	private int m_TemplateID;
	/**
	 * Kept as an opaque String; nothing here checks its format or uniqueness.
	 */
	private String m_StudyInstanceUID;
	private String m_AccessionNumber;
	/**
	 * Date and time are separate ints; this class does not combine or validate them.
	 */
	private int m_StudyDate;
	private int m_StudyTime;
	private int m_UpdatedBy;

	public Study() {
	}

	public int getStudyID() { return m_StudyID; }
	public void setStudyID(int v) { m_StudyID = v; }
	public int getPatientID() { return m_PatientID; }
	public void setPatientID(int v) { m_PatientID = v; }
	public int getTemplateID() { return m_TemplateID; }
	public void setTemplateID(int v) { m_TemplateID = v; }
	public String getStudyInstanceUID() { return m_StudyInstanceUID; }
	public void setStudyInstanceUID(String v) { m_StudyInstanceUID = v; }
	public String getAccessionNumber() { return m_AccessionNumber; }
	public void setAccessionNumber(String v) { m_AccessionNumber = v; }
	public int getStudyDate() { return m_StudyDate; }
	public void setStudyDate(int v) { m_StudyDate = v; }
	public void setStudyTime(int v) { m_StudyTime = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
}
