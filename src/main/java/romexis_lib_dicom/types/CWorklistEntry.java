/*
 * Holds one worklist item: the patient, plus the study instance UID and accession number that
 * DcmMppsScu copies into the scheduled step of its create message, and descriptive texts and IDs.
 * Only the patient, study UID, accession number and description have setters. The physician names
 * and the provider, scanner and clinic IDs have getters only, so nothing shown here sets them.
 */
package romexis_lib_dicom.types;

import java.io.Serializable;

import romexis_lib_resource.types.CPatient;

/**
 * An entry of the DICOM modality worklist: the patient and the requested procedure.
 */
public class CWorklistEntry implements Serializable {
	private CPatient m_CPatient;
	private String m_StudyInstanceUID;
	private String m_AccessionNumber;
	private String m_StudyDescription;
	private String m_ReferringPhysiciansName;
	private String m_PerformingPhysiciansName;
	private String m_RequestingPhysiciansName;
	private String m_ProviderID;
	private String m_ScannerID;
	private String m_ClinicID;

	public CPatient getCPatient() { return m_CPatient; }
	public void setCPatient(CPatient v) { m_CPatient = v; }
	public String getStudyInstanceUID() { return m_StudyInstanceUID; }
	public void setStudyInstanceUID(String v) { m_StudyInstanceUID = v; }
	public String getAccessionNumber() { return m_AccessionNumber; }
	public void setAccessionNumber(String v) { m_AccessionNumber = v; }
	public String getStudyDescription() { return m_StudyDescription; }
	public void setStudyDescription(String v) { m_StudyDescription = v; }
	public String getReferringPhysiciansName() { return m_ReferringPhysiciansName; }
	public String getPerformingPhysiciansName() { return m_PerformingPhysiciansName; }
	public String getRequestingPhysiciansName() { return m_RequestingPhysiciansName; }
	public String getProviderID() { return m_ProviderID; }
	public String getScannerID() { return m_ScannerID; }
	public String getClinicID() { return m_ClinicID; }
}
