/*
 * RxTableModel subclass whose overrides hold no data: sorting and column setup do nothing, every
 * cell reads as null, and removeRow always returns true without removing anything.
 */
package belsatec.cloud;

import belsatec.uikit.RxTableModel;

public class TableModelCaseImage extends RxTableModel {

    @Override
    public void sortData() {
            
    }

    @Override
    protected void createColumns(String[] columnHeaders) {
        }

    public Object getValueAt(int nRow, int nCol) {

        return null;
    }

    @Override
    public boolean removeRow(Object object) {
    return true;
    }
}
