/*
 * A plain serializable row holding a node's AE title, host name and port; the copy constructor
 * copies all three fields and shares the strings.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the DICOM application entity table: a DICOM node the client sends to.
 */
public class DicomAe implements Serializable {
	private String m_AeTitle;
	private String m_HostName;
	private int m_PortNumber;

	public DicomAe() {
	}

	public DicomAe(DicomAe o) {
		m_AeTitle = o.m_AeTitle;
		m_HostName = o.m_HostName;
		m_PortNumber = o.m_PortNumber;
	}

	public String getAeTitle() { return m_AeTitle; }
	public void setAeTitle(String v) { m_AeTitle = v; }
	public String getHostName() { return m_HostName; }
	public void setHostName(String v) { m_HostName = v; }
	public int getPortNumber() { return m_PortNumber; }
	public void setPortNumber(int v) { m_PortNumber = v; }
}
