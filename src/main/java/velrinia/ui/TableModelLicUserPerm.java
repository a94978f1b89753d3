/*
 * Table model for the permissions of a license user, with one LicUserPerm per row. Each cell shows
 * the PermissionCode name for the row's numeric code, with underscores widened to two spaces.
 * removeRow matches on permission id. Sorting, triggered by setData, orders rows by numeric
 * permission code in the inherited direction.
 */
package velrinia.ui;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import obrera.types.PermissionCode;
import obrera.typesg.LicUserPerm;

public class TableModelLicUserPerm extends RxTableModel {
    /**
     * This id is 0, the default value of m_colNumbers entries, so every column resolves to the
     * permission code whether or not its header matched. Only the column width depends on the
     * match.
     */
    private static final int COL_PermissionCode     = 0;
    private static final int CW_PermissionCode      = 120;   // Column width
    private int[] m_colNumbers;
    private String[] m_ColumnHeaders = {
            LicResource.L_Permissions
    };

    public TableModelLicUserPerm() {
        super();
        createColumns(m_ColumnHeaders);
    }

    /**
     * permissions must hold only LicUserPerm elements, since getValueAt and the comparator cast
     * each row.
     */
    public TableModelLicUserPerm(String[] columnHeaders, LinkedList permissions) {
        super();
        m_listData = permissions;
        createColumns(columnHeaders);
    }

    protected void createColumns(String[] columnHeaders) {
        m_colNumbers = new int[columnHeaders.length];
        ColumnData[] columns = new ColumnData[columnHeaders.length];
        int nWidth = 0;
        int nAlign = 0;
        String strTitle = null;

        for (int n = 0; n < columnHeaders.length; n++) {

            // --- ALIGN ---
            nAlign = JLabel.LEFT;
            // --- WIDTH ---
            strTitle = columnHeaders[n];
            // A header that is not LicLabels.L_PermissionCode keeps the width left from the
            // previous header, or 0 when it is the first.
            if (columnHeaders[n].equals(LicLabels.L_PermissionCode)) {
                m_colNumbers[n] = COL_PermissionCode;
                nWidth = CW_PermissionCode;
            }
            // --- ALTOGETHER ---
            columns[n] = new ColumnData(strTitle, nWidth, nAlign);
        }
        m_columns = columns;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (m_listData == null)
            return "";

        LicUserPerm item = (LicUserPerm) m_listData.get(rowIndex);
        String str = null;

        if (m_colNumbers[columnIndex] == COL_PermissionCode) {
            // For example, a code whose name is A_B is shown as A  B.
            String s = PermissionCode.fromInt(item.getPermissionCode()).toString();
            str = s.replaceAll("_", "  ");
        }
        return str != null ? str : "";
    }

    /**
     * Only a LicUserPerm argument can match. The first row with the same permission id is removed.
     */
    public boolean removeRow(Object object) {
        boolean bRemoved = false;

        if (object instanceof LicUserPerm && m_listData != null) {
            int nSize = m_listData.size();
            int nID = ((LicUserPerm) object).getPermissionID();
            for (int n = 0; !bRemoved && n < nSize; n++) {
                LicUserPerm item = (LicUserPerm) m_listData.get(n);
                if (item.getPermissionID() == nID) {
                    m_listData.remove(n);
                    bRemoved = true;
                }
            }
        }
        return bRemoved;
    }

    public void setData(AbstractList data) {
        super.setData(data);
        sortData();
    }

    public void sortData() {
        if (m_listData != null && m_listData.size() > 0) {
            Collections.sort(m_listData, new LicUserPermComparator(m_nSortCol, m_bSortAsc));
        }
    }

    private class LicUserPermComparator implements Comparator {
        protected int m_nSortCol;
        protected boolean m_bSortAsc;

        public LicUserPermComparator(int nSortCol, boolean bSortAsc) {
            m_nSortCol = nSortCol;
            m_bSortAsc = bSortAsc;
        }

        /**
         * Codes are compared by subtraction, so codes 5 and 2 give 3 ascending and -3 descending.
         * Arguments that are not LicUserPerm compare as equal.
         */
        public int compare(Object o1, Object o2) {
            if (o1 instanceof LicUserPerm && o2 instanceof LicUserPerm) {
                LicUserPerm item1 = (LicUserPerm) o1;
                LicUserPerm item2 = (LicUserPerm) o2;

                int result = 0;
                if (m_colNumbers[m_nSortCol] == COL_PermissionCode) {
                    result = item1.getPermissionCode() - item2.getPermissionCode();
                }
                if (!m_bSortAsc)
                    result = -result;
                return result;
            } 
            else {
                return 0;
            }
        }
    }
}
