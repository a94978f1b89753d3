package romexis_lib_dicom.types;

/**
 * A modality performed procedure step: its instance UID is given by the N-CREATE and named by the
 * N-SET that completes or discontinues it.
 */
public class PerformedProcedureStep {
	private String m_InstanceUID;
	private int m_StartDate;
	private int m_StartTime;

	public String getInstanceUID() { return m_InstanceUID; }
	public void setInstanceUID(String v) { m_InstanceUID = v; }
	public int getStartDate() { return m_StartDate; }
	public int getStartTime() { return m_StartTime; }
	public void setStart(int date, int time) { m_StartDate = date; m_StartTime = time; }
}
