/*
 * Table model listing license users, whose rows may be plain LicUser objects or CLicUser wrappers.
 * getValueAt, removeRow and the comparator unwrap the wrappers with getUser. createColumns maps
 * each header label to an internal column id kept in m_colNumbers, and every cell lookup and sort
 * goes through that mapping, so column order follows the header array. setData replaces the rows
 * and sorts them by the sort column and direction held in the base class. Null text values are
 * shown and compared as empty strings.
 */
package velrinia.ui;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import velrinia.res.LicLabels;

import obrera.types.CLicUser;
import obrera.typesg.LicUser;

public class TableModelLicUser extends RxTableModel {
    /**
     * These are internal column ids, independent of on-screen position. The value 0 is left for
     * headers that match none of them.
     */
    private static final int COL_UserID             = 1;
    private static final int COL_FirstName          = 2;
    private static final int COL_LastName           = 3;
    private static final int COL_Username           = 4;

    private static final int CW_UserID              = 80;   // Column width
    private static final int CW_FirstName           = 80;
    private static final int CW_LastName            = 80;
    private static final int CW_Username            = 80;

    /**
     * Parallel to the header array: entry n is the internal id for table column n.
     */
    private int[] m_colNumbers;
    private String[] m_ColumnHeaders = {
            LicLabels.L_UserID, LicLabels.L_FirstName, LicLabels.L_LastName, LicLabels.L_Username
    };

    public TableModelLicUser() {
        super();
        createColumns(m_ColumnHeaders);
    }

    /**
     * licenses must hold LicUser or CLicUser elements. It becomes the row list directly and is not
     * sorted here.
     */
    public TableModelLicUser(String[] columnHeaders, LinkedList licenses) {
        super();
        m_listData = licenses;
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
            // A header matching none of the four labels keeps id 0, so getValueAt shows an empty
            // cell for it. It also takes the width left from the previous header, or 0 if it is
            // the first.
            if (columnHeaders[n].equals(LicLabels.L_UserID)) {
                m_colNumbers[n] = COL_UserID;
                nWidth = CW_UserID;
            } else if (columnHeaders[n].equals(LicLabels.L_FirstName)) {
                m_colNumbers[n] = COL_FirstName;
                nWidth = CW_FirstName;
            } else if (columnHeaders[n].equals(LicLabels.L_LastName)) {
                m_colNumbers[n] = COL_LastName;
                nWidth = CW_LastName;
            } else if (columnHeaders[n].equals(LicLabels.L_Username)) {
                m_colNumbers[n] = COL_Username;
                nWidth = CW_Username;
            }
            // --- ALTOGETHER ---
            columns[n] = new ColumnData(strTitle, nWidth, nAlign);
        }
        m_columns = columns;
    }

    /**
     * Returns an empty string for a missing list or a null field, never null.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (m_listData == null)
            return "";

        Object obj = m_listData.get(rowIndex);
        LicUser item;
        if (m_listData.get(rowIndex) instanceof CLicUser) {
            item = ((CLicUser) obj).getUser();
        } else {
            item = (LicUser) obj;
        }
        String str = null;

        if (m_colNumbers[columnIndex] == COL_UserID) {
            str = Integer.toString(item.getUserID());
        } else if (m_colNumbers[columnIndex] == COL_FirstName) {
            str = item.getFirstName();
        } else if (m_colNumbers[columnIndex] == COL_LastName) {
            str = item.getLastName();
        } else if (m_colNumbers[columnIndex] == COL_Username) {
            str = item.getUsername();
        }
        return str != null ? str : "";
    }

    /**
     * Matches rows by user id. The id is read from the argument, and every row is cast to the
     * argument's own kind, so the list must not mix LicUser and CLicUser. Only the first matching
     * row is removed, and any other argument type returns false.
     */
    public boolean removeRow(Object object) {
        boolean bRemoved = false;

        if (m_listData != null) {
            int nSize = m_listData.size();
            int nID;
            if (object instanceof CLicUser) {
                nID = ((CLicUser) object).getUserID();
            } else if (object instanceof LicUser) {
                nID = ((LicUser) object).getUserID();
            } else {
                return false;
            }
            for (int n = 0; !bRemoved && n < nSize; n++) {
                LicUser item;
                if (object instanceof CLicUser) {
                    item = ((CLicUser) m_listData.get(n)).getUser();
                } else {
                    item = (LicUser) m_listData.get(n);
                }
                if (item.getUserID() == nID) {
                    // Removing by index inside the loop works only because bRemoved ends the loop
                    // at once, so the shifted indices are never read.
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

    /**
     * Sorts in place by the inherited sort column and direction. A null or empty list is left
     * alone.
     */
    public void sortData() {
        if (m_listData != null && m_listData.size() > 0) {
            Collections.sort(m_listData, new LicUserComparator(m_nSortCol, m_bSortAsc));
        }
    }

    private class LicUserComparator implements Comparator {
        protected int m_nSortCol;
        protected boolean m_bSortAsc;

        public LicUserComparator(int nSortCol, boolean bSortAsc) {
            m_nSortCol = nSortCol;
            m_bSortAsc = bSortAsc;
        }

        /**
         * Rows of different kinds, or anything other than LicUser and CLicUser, compare as equal.
         * m_nSortCol is a table column index translated through m_colNumbers. User ids are
         * compared by subtraction, so ids 7 and 3 give 4 ascending and -4 descending.
         */
        public int compare(Object o1, Object o2) {
            if ( !(o1 instanceof LicUser) && !(o1 instanceof CLicUser) || !(o2 instanceof LicUser) && !(o2 instanceof CLicUser)) {
                return 0;
            }
            LicUser item1;
            LicUser item2;
            if (o1 instanceof CLicUser && o2 instanceof CLicUser) {
                item1 = ((CLicUser) o1).getUser();
                item2 = ((CLicUser) o2).getUser();
            } else if (o1 instanceof LicUser && o2 instanceof LicUser) {
                item1 = (LicUser) o1;
                item2 = (LicUser) o2;
            } else {
                return 0;
            }

            int result = 0;
            if (m_colNumbers[m_nSortCol] == COL_UserID) {
                result = item1.getUserID() - item2.getUserID();
            } else if (m_colNumbers[m_nSortCol] == COL_FirstName) {
                result = (item1.getFirstName() != null ? item1.getFirstName() : "").compareTo(item2.getFirstName() != null ? item2.getFirstName() : "");
            } else if (m_colNumbers[m_nSortCol] == COL_LastName) {
                result = (item1.getLastName() != null ? item1.getLastName() : "").compareTo(item2.getLastName() != null ? item2.getLastName() : "");
            } else if (m_colNumbers[m_nSortCol] == COL_Username) {
                result = (item1.getUsername() != null ? item1.getUsername() : "").compareTo(item2.getUsername() != null ? item2.getUsername() : "");
            }
            if (!m_bSortAsc)
                result = -result;
            return result;
        }
    }
}
