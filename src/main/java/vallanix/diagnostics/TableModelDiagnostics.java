/*
 * Presents a list of DiagnosticItems as table rows. value maps a column to a field and is used
 * both for display and for sorting. The list passed in is kept and sorted in place, not copied.
 */
package vallanix.diagnostics;

import java.util.Collections;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

/**
 * Rows of the diagnostic log. The columns are, in the order of the headers given: date, off
 * time, unit, event type, diagnostic code, diagnostic text and user.
 */
public class TableModelDiagnostics extends RxTableModel {

	public TableModelDiagnostics(String[] columnHeaders, LinkedList<DiagnosticItem> items) {
		m_listData = items;
		createColumns(columnHeaders);
	}

	@Override
	protected void createColumns(String[] columnHeaders) {
		// Widths exist for seven columns only, so at most seven headers can be passed.
		int[] widths = { 150, 150, 150, 120, 80, 400, 100 };
		m_columns = new ColumnData[columnHeaders.length];
		for (int n = 0; n < columnHeaders.length; n++)
			m_columns[n] = new ColumnData(columnHeaders[n], widths[n], JLabel.LEFT);
	}

	public Object getValueAt(int row, int column) {
		return value(getItemAt(row), column);
	}

	private static String value(DiagnosticItem item, int column) {
		switch (column) {
		case 0: return item.getDateTime(true, true);
		case 1: return item.getOffEventDateTime(true, true);
		case 2: return item.getUnitName();
		case 3: return item.getEventType();
		case 4: return item.getDiagnosticCode();
		case 5: return item.getDiagnosticText();
		// Every column past 5 shows the user name.
		default: return item.getUserName();
		}
	}

	public DiagnosticItem getItemAt(int row) {
		return (DiagnosticItem) m_listData.get(row);
	}

	public LinkedList<DiagnosticItem> getData() {
		return (LinkedList<DiagnosticItem>) m_listData;
	}

	@Override
	public void sortData() {
		if (m_listData == null)
			return;
		Collections.sort(getData(), (a, b) -> {
			// Sorts on the text shown. For example codes "100" and "27" sort as text, so "100"
			// comes first, and a null value becomes "null".
			String s1 = String.valueOf(value(a, m_nSortCol)), s2 = String.valueOf(value(b, m_nSortCol));
			return m_bSortAsc ? s1.compareTo(s2) : s2.compareTo(s1);
		});
	}

	@Override
	public boolean removeRow(Object object) {
		// False when there is no list or the row is not in it.
		return m_listData != null && m_listData.remove(object);
	}
}
