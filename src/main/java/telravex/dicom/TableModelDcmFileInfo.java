/*
 * Table model that shows DcmFileInfo rows in columns chosen by header title. createColumns maps
 * each given header to an internal column code and a fixed width. getValueAt uses that map to
 * return the patient name, formatted date, formatted time or file name. A missing list or any
 * error gives an empty string. sortData is empty, so rows keep the order in which they were
 * loaded.
 */
package telravex.dicom;

import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.ResViewer;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;

public class TableModelDcmFileInfo extends RxTableModel {
    
    private static final int CW_PatientName = 320;
    private static final int CW_ImageDate = 140;
    private static final int CW_ImageTime = 140;
    private static final int CW_FileName = 400;
	
    /**
     * Codes start at 1. An unmatched header keeps the default 0 in m_colNumbers, matches none of
     * them, and shows empty text.
     */
    private static final int COL_PatientName = 1;
    private static final int COL_ImageDate = 2;
    private static final int COL_ImageTime = 3;
    private static final int COL_FileName = 4;

    public static final String TITLE_PATIENT = ResViewer.L_PATIENT_NAME;
    public static final String TITLE_DATE = RxText.L_DATE;
    public static final String TITLE_TIME = RxText.L_TIME;
    public static final String TITLE_FILENAME = RxText.L_FILENAME;
    
    /**
     * Column code for each visible column index, filled by createColumns.
     */
    private int[] m_colNumbers;
    
    public TableModelDcmFileInfo(String[] columnHeaders, LinkedList<DcmFileInfo> dcmInfos) {
        super();
        m_listData = dcmInfos;
	createColumns(columnHeaders);
    }

    @Override
    protected void createColumns(String[] columnHeaders) {
        m_colNumbers = new int[columnHeaders.length];
        
        ColumnData[] columns = new ColumnData[columnHeaders.length];
        int nWidth = 0;
        int nAlign = 0;
        String strTitle = null;
        
	for (int n = 0; n < columnHeaders.length; n++) {
            nAlign = JLabel.LEFT;
            strTitle = columnHeaders[n];

            //patient name
            if (columnHeaders[n].equals(TITLE_PATIENT)) {
                m_colNumbers[n] = COL_PatientName;
                nWidth = CW_PatientName;
                strTitle = TITLE_PATIENT;
            //date
            } else if (columnHeaders[n].equals(TITLE_DATE)) {
                m_colNumbers[n] = COL_ImageDate;
                nWidth = CW_ImageDate;
                strTitle = TITLE_DATE;
            //time
            } else if (columnHeaders[n].equals(TITLE_TIME)) {
                m_colNumbers[n] = COL_ImageTime;
                nWidth = CW_ImageTime;
                strTitle = TITLE_TIME;
            //file name
            } else if (columnHeaders[n].equals(TITLE_FILENAME)) {
                m_colNumbers[n] = COL_FileName;
                nWidth = CW_FileName;
                strTitle = TITLE_FILENAME;
            }
            
            columns[n] = new ColumnData(strTitle, nWidth, nAlign);            
	}
	
        m_columns = columns;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            if (m_listData == null) {
		return "";
            }
            
            // The cast expects every element to be a DcmFileInfo. A bad index or cast is caught,
            // printed and shown as empty text.
            DcmFileInfo dcm = (DcmFileInfo) m_listData.get(rowIndex);
            String value = null;
            
            if (m_colNumbers[columnIndex] == COL_PatientName) {
                value = dcm.getPatientName();
            } else if (m_colNumbers[columnIndex] == COL_ImageDate) {
                value = dcm.getDateAsString();
            } else if (m_colNumbers[columnIndex] == COL_ImageTime) {
                value = dcm.getTimeAsString();
            } else if (m_colNumbers[columnIndex] == COL_FileName) {
                value = dcm.getFileName();
            }
            return value != null ? value: "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void sortData() {
    }

    public DcmFileInfo getItemAt(int rowIndex) {
        if (m_listData == null) {
            return null;
        }
        return (DcmFileInfo) m_listData.get(rowIndex);
    }

    @Override
    public boolean removeRow(Object object) {
        boolean bRemoved = false;
        if (object instanceof DcmFileInfo && m_listData != null) {
            bRemoved = m_listData.remove(object);
        }
        return bRemoved;
    }

    @Override
    public void setData(AbstractList data) {
        // sortData runs after each new list is stored; because it is empty here, the order is left
        // unchanged.
        super.setData(data);
        sortData();
    }
}
