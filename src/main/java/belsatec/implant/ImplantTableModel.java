/*
 * Supplies table data for implant lists in one of three column layouts, chosen by the
 * constructor's type constant. Rows are held as one array that setData replaces and announces to
 * listeners. getValueAt indexes that array directly, so each row must have at least as many
 * entries as the layout has columns.
 */
package belsatec.implant;

import javax.swing.table.AbstractTableModel;

import belsatec.res.img.ResImg;

public class ImplantTableModel extends AbstractTableModel {

    public static final int IMPLANT_LIST = 1;
    public static final int IMPLANT_LIB_SEARCH = 2;
    public static final int IMPLANT_LIB_LIST = 3;

    private String[] columnNames;
    private Object[][] m_Data;

    /**
     * Each layout starts with zero rows. Both library layouts show the model instead of the name,
     * and the search layout adds product and manufacturer to the four-column list.
     */
    public ImplantTableModel(int tableType) {
        if (tableType == IMPLANT_LIB_SEARCH) {
            m_Data = new Object[0][6];
            columnNames = new String[6];
            columnNames[0] = ResImg.L_MODEL;
            columnNames[1] = ResImg.L_COLOR;
            columnNames[2] = ResImg.L_LENGTH + " mm";
            columnNames[3] = ResImg.L_DIAMETER + " mm";
            columnNames[4] = ResImg.L_PRODUCT;
            columnNames[5] = ResImg.L_MANUFACTURER;
        } else if (tableType == IMPLANT_LIB_LIST) {
            m_Data = new Object[0][4];
            columnNames = new String[4];
            columnNames[0] = ResImg.L_MODEL;
            columnNames[1] = ResImg.L_COLOR;
            columnNames[2] = ResImg.L_LENGTH + " mm";
            columnNames[3] = ResImg.L_DIAMETER + " mm";
        } else if (tableType == IMPLANT_LIST) {
            m_Data = new Object[0][7];
            columnNames = new String[7];
            columnNames[0] = ResImg.L_NAME;
            columnNames[1] = ResImg.L_COLOR;
            columnNames[2] = ResImg.L_LENGTH + " mm";
            columnNames[3] = ResImg.L_DIAMETER + " mm";
            columnNames[4] = ResImg.L_MODEL;
            columnNames[5] = ResImg.L_PRODUCT;
            columnNames[6] = ResImg.L_MANUFACTURER;
        } else {
            // Any other value, e.g. 0, throws NumberFormatException with the value in its message.
            throw new NumberFormatException("Invalid Implant table type: " + tableType);
        }
    }

    public void setData(Object[][] data) {
        m_Data = data;
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        // setData accepts null, which then counts as zero rows.
        if (m_Data == null) {
            return 0;
        } else {
            return m_Data.length;
        }
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        return m_Data[row][col];
    }

    /**
     * JTable uses this method to determine the default renderer editor for each
     * cell
     */
    @Override
    public Class getColumnClass(int c) {
        // The class comes from the first row only: a Double in row 0 of the length column gives
        // Double.class and JTable's number renderer, while an empty table or a null cell gives
        // Object.class.
        Object value = getRowCount() == 0 ? null : getValueAt(0, c);
        return value == null ? Object.class : value.getClass();
    }

    /**
     * Cells are not editable.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Writes the cell even though isCellEditable always returns false, so updates from code
        // still reach the data and notify listeners.
        m_Data[row][col] = value;
        fireTableCellUpdated(row, col);
    }
}
