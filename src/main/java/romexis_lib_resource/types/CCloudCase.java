/*
 * Holds one cloud case as twelve text values that the case tables show as they are. The two int
 * setters turn their numbers into decimal text, so every getter returns a String and no number is
 * kept.
 */
package romexis_lib_resource.types;

/**
 * One cloud case as a row of the case tables; all values held as display text.
 */
public class CCloudCase
{
	/**
	 * Every field starts as "", so a getter returns empty text rather than null unless a setter
	 * was given null.
	 */
	private String m_PatientName = "";
	private String m_URLpath = "";
	private String m_FileName = "";
	private String m_FileType = "";
	private String m_FileStatus = "";
	private String m_FileSize = "";
	private String m_ReceiverEmail = "";
	private String m_CaseDescription = "";
	private String m_CreateDate = "";
	private String m_CreateTime = "";
	private String m_DownloadDate = "";
	private String m_DownloadTime = "";

	public String getPatientName() { return m_PatientName; }
	public void setPatientName(String name) { m_PatientName = name; }
	public String getURLpath() { return m_URLpath; }
	public void setURLpath(String path) { m_URLpath = path; }
	public String getFileName() { return m_FileName; }
	public void setFileName(String name) { m_FileName = name; }
	public String getFileType() { return m_FileType; }
	/**
	 * Stores the type as its decimal text, so 3 becomes "3" and the int itself is not kept.
	 */
	public void setFileType(int type) { m_FileType = Integer.toString(type); }
	public String getFileStatus() { return m_FileStatus; }
	public void setFileStatus(String status) { m_FileStatus = status; }
	public String getFileSize() { return m_FileSize; }
	/**
	 * Uses the same conversion as the type: a size of 2048 is held and returned as "2048", so any
	 * numeric use must parse the text again.
	 */
	public void setFileSize(int size) { m_FileSize = Integer.toString(size); }
	public String getReceiverEmail() { return m_ReceiverEmail; }
	public void setReceiverEmail(String email) { m_ReceiverEmail = email; }
	public String getCaseDescription() { return m_CaseDescription; }
	public void setCaseDescription(String desc) { m_CaseDescription = desc; }
	public String getCreateDate() { return m_CreateDate; }
	public void setCreateDate(String date) { m_CreateDate = date; }
	public String getCreateTime() { return m_CreateTime; }
	public void setCreateTime(String time) { m_CreateTime = time; }
	public String getDownloadDate() { return m_DownloadDate; }
	public void setDownloadDate(String date) { m_DownloadDate = date; }
	public String getDownloadTime() { return m_DownloadTime; }
	public void setDownloadTime(String time) { m_DownloadTime = time; }
}
