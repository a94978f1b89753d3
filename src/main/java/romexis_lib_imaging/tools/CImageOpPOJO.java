/*
 * A bean with a default constructor and a getter and setter per field, holding an operation's
 * code, status, who updated it and when (as ints), and its numeric parameters. The params array is
 * kept and returned as given.
 */
package romexis_lib_imaging.tools;

/**
 * An image operation as a bean, for the XML of a cloud case.
 */
public class CImageOpPOJO {
	private int m_OperationCode;
	private int m_Status;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private double[] m_ImageOpParams;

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
	public double[] getImageOpParams() { return m_ImageOpParams; }
	public void setImageOpParams(double[] v) { m_ImageOpParams = v; }
}
