/*
 * Holds one series row: the study ID it belongs to, its number, instance UID, date and time as
 * ints, and modality. Number, date and time can be set but have no getters; DcmMppsScu reads only
 * the UID and the modality.
 */
package romexis_lib_dicom.types;

import java.io.Serializable;

/**
 * Row of a DICOM series: the images of one modality made in one session of a study.
 */
public class Series implements Serializable {
	private int m_StudyID;
	private int m_SeriesNumber;
	private String m_SeriesInstanceUID;
	private int m_SeriesDate;
	private int m_SeriesTime;
	private String m_Modality;

	public int getStudyID() { return m_StudyID; }
	public void setStudyID(int v) { m_StudyID = v; }
	public void setSeriesNumber(int v) { m_SeriesNumber = v; }
	public String getSeriesInstanceUID() { return m_SeriesInstanceUID; }
	public void setSeriesInstanceUID(String v) { m_SeriesInstanceUID = v; }
	public void setSeriesDate(int v) { m_SeriesDate = v; }
	public void setSeriesTime(int v) { m_SeriesTime = v; }
	public String getModality() { return m_Modality; }
	public void setModality(String v) { m_Modality = v; }
}
