/*
 * Holds the header data read from one DICOM file (its file name, image date and time as integers,
 * and the patient) and turns the date and time into text through RxTimeTools.
 */
package telravex.dicom;

import ralradex.tools.RxTimeTools;

import romexis_lib_resource.types.CPatient;

public class DcmFileInfo {
    
    private String m_filename;
    private int m_date;
    private int m_time;
    private CPatient m_cpatient;
    
    public DcmFileInfo(String filename, int date, int time, CPatient cpatient) {
        this.m_filename = filename;
        this.m_date = date;
        this.m_time = time;
        this.m_cpatient = cpatient;
    }
    
    public String getFileName() {
        return m_filename;
    }
    
    public int getDate() {
        return m_date;
    }
    
    public String getDateAsString() {
        return RxTimeTools.formatDate(m_date);
    }
    
    public int getTime() {
        return m_time;
    }
    
    public String getTimeAsString() {
        return RxTimeTools.formatTime(m_time);
    }
    
    public CPatient getCPatient() {
        return m_cpatient;
    }
    
    public String getPatientName() {
        String name = "";
        // With no patient the result is an empty string, so a table cell shows blank. Otherwise
        // first and last name are joined by one space, and a null part prints as the text null.
        if (m_cpatient != null) {
            name = m_cpatient.getFirstName() + " " + m_cpatient.getLastName();
        }
        return name;
    }

}
