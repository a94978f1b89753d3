/*
 * Holds only the step's instance UID, which DcmMppsScu.send fills on the create and reads back for
 * the set.
 */
package romexis_lib_dicom.types;

/**
 * A modality performed procedure step: its instance UID is given by the N-CREATE and named by the
 * N-SET that completes or discontinues it.
 */
public class PerformedProcedureStep {
	private String m_InstanceUID;

	public String getInstanceUID() { return m_InstanceUID; }
	public void setInstanceUID(String v) { m_InstanceUID = v; }
}
