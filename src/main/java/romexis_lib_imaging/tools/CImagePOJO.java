/*
 * A bean with a default constructor and paired accessors for the image date time as text, the
 * radiological findings, a thumbnail flag, and who updated it and when as ints. Both flag
 * accessors use the name IsThumbnail, so a bean tool sees one isThumbnail property; renaming only
 * one of them splits it.
 */
package romexis_lib_imaging.tools;

/**
 * The values of an image beside its info row, as a bean, for the XML of a cloud case.
 */
public class CImagePOJO {
	private String m_ImageDateTime;
	private String m_RadiologicalFindings;
	private boolean m_bIsThumbnail;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public String getImageDateTime() { return m_ImageDateTime; }
	public void setImageDateTime(String v) { m_ImageDateTime = v; }
	public String getRadiologicalFindings() { return m_RadiologicalFindings; }
	public void setRadiologicalFindings(String v) { m_RadiologicalFindings = v; }
	public boolean getIsThumbnail() { return m_bIsThumbnail; }
	public void setIsThumbnail(boolean v) { m_bIsThumbnail = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; }
}
