/*
 * Keeps one image operation record in six int fields. Each field has a getter and a setter that
 * store the value as given, with no range checks, so zero or negative codes pass through
 * unchanged. The class is Serializable and holds only ints, so a whole row travels as a single
 * object.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the image operation table: an adjustment applied to an image when it is shown.
 */
public class ImageOperation implements Serializable {
	private int m_ImageID;
	private int m_OperationCode;
	private int m_Status;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public ImageOperation() {
	}

	/**
	 * Copies all six fields of o into a separate object; a null o throws NullPointerException.
	 */
	public ImageOperation(ImageOperation o) {
		m_ImageID = o.m_ImageID;
		m_OperationCode = o.m_OperationCode;
		m_Status = o.m_Status;
		m_UpdatedBy = o.m_UpdatedBy;
		m_UpdatedDate = o.m_UpdatedDate;
		m_UpdatedTime = o.m_UpdatedTime;
	}

	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getOperationCode() { return m_OperationCode; }
	public void setOperationCode(int v) { m_OperationCode = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; }
}
