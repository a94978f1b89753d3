/*
 * Data holder that the Simple XML framework fills from one CloudFile element; with no setters,
 * values come only from deserialization, which writes the private fields directly. Every field
 * uses @Element with the default required setting, so a CloudFile missing any of its twelve child
 * elements fails to read instead of giving null or zero.
 */
package ralradex.tools;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One case of the cloud server's file list (see CloudFilesInventoryXML). Patient name and
 * description come encrypted, or as "None" when not set; dates are yyyymmdd, times hhmmss.
 */
@Root(name = "CloudFile")
public class CloudFileXML
{
	@Element(name = "URLpath")
	private String m_URLpath;
	@Element(name = "FileName")
	private String m_FileName;
	/**
	 * File type and status come as bare int codes whose meanings are not defined in this class.
	 */
	@Element(name = "FileType")
	private int m_FileType;
	@Element(name = "FileStatus")
	private int m_FileStatus;
	/**
	 * Kept as text, as the server sends it, and not parsed into a number here.
	 */
	@Element(name = "FileSize")
	private String m_FileSize;
	@Element(name = "ReceiverEmail")
	private String m_ReceiverEmail;
	@Element(name = "PatientName")
	private String m_PatientName;
	@Element(name = "CaseDescription")
	private String m_CaseDescription;
	@Element(name = "CreateDate")
	private int m_CreateDate;
	/**
	 * As an int the leading zero is lost: 09:30:05 arrives as 93005, so pad to six digits before
	 * splitting it into hours, minutes and seconds.
	 */
	@Element(name = "CreateTime")
	private int m_CreateTime;
	@Element(name = "DownloadDate")
	private int m_DownloadDate;
	@Element(name = "DownloadTime")
	private int m_DownloadTime;

	public String getURLpath() { return m_URLpath; }
	public String getFileName() { return m_FileName; }
	public int getFileType() { return m_FileType; }
	public int getFileStatus() { return m_FileStatus; }
	public String getFileSize() { return m_FileSize; }
	public String getReceiverEmail() { return m_ReceiverEmail; }
	public String getPatientName() { return m_PatientName; }
	public String getCaseDescription() { return m_CaseDescription; }
	public int getCreateDate() { return m_CreateDate; }
	public int getCreateTime() { return m_CreateTime; }
	public int getDownloadDate() { return m_DownloadDate; }
	public int getDownloadTime() { return m_DownloadTime; }
}
