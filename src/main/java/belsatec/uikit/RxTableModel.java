/*
 * Holds the rows and column descriptions of a table and the current sort state. Subclasses create
 * the columns and implement sortData, while RxTable calls sortByColumn on header clicks and
 * setColumnWidths when the layout changes. A null data list or column array counts as zero rows or
 * columns.
 */
package belsatec.uikit;

import java.util.AbstractList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Base of the list table models: rows are the objects of m_listData, columns are described by
 * m_columns. RxTable sorts by a header click through m_nSortCol, m_bSortAsc and sortData().
 */
public abstract class RxTableModel extends AbstractTableModel
{
	/** Title, relative width and horizontal alignment (a JLabel constant) of one column. */
	public static class ColumnData
	{
		public String	m_strTitle;
		public int		m_nWidth;
		public int		m_nAlignment;

		public ColumnData(String title, int width, int alignment)
		{
			m_strTitle = title;
			m_nWidth = width;
			m_nAlignment = alignment;
		}
	}

	protected AbstractList	m_listData;
	protected ColumnData[]	m_columns;
	protected int			m_nSortCol	= 0;
	protected boolean		m_bSortAsc	= true;

	/** The table that shows this model, for setColumnWidths. */
	JTable					m_Table;

	protected abstract void createColumns(String[] columnHeaders);

	public abstract void sortData();

	/** Removes the row of the given object; returns whether one was removed. */
	public abstract boolean removeRow(Object object);

	public int getRowCount()
	{
		return m_listData == null ? 0 : m_listData.size();
	}

	public int getColumnCount()
	{
		return m_columns == null ? 0 : m_columns.length;
	}

	public String getColumnName(int column)
	{
		return m_columns[column].m_strTitle;
	}

	public void setData(AbstractList data)
	{
		m_listData = data;
		fireTableDataChanged();
	}

	/** Sorts by the column, toggling the direction when it already is the sort column. */
	public void sortByColumn(int column)
	{
		// Clicking the current sort column flips the direction, and any other column starts
		// ascending. When sorted on column 0 ascending, a click on 0 gives descending, another
		// click gives ascending again, and a click on 2 gives ascending.
		m_bSortAsc = column != m_nSortCol || !m_bSortAsc;
		m_nSortCol = column;
		sortData();
		fireTableDataChanged();
	}

	/** Shares the total width among the table columns in proportion to their column widths. */
	public void setColumnWidths(int totalWidth)
	{
		if (m_Table == null || m_columns == null) {
			return;
		}
		int sum = 0;
		for (ColumnData column : m_columns) {
			sum += column.m_nWidth;
		}
		TableColumnModel columnModel = m_Table.getColumnModel();
		// Widths 1, 2 and 1 over 400 pixels give 100, 200 and 100. Integer division may leave a
		// few pixels unassigned, a zero sum sets nothing, and surplus columns on either side are
		// skipped.
		for (int i = 0; sum > 0 && i < m_columns.length && i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(totalWidth * m_columns[i].m_nWidth / sum);
		}
	}

	int getAlignment(int column)
	{
		return m_columns[column].m_nAlignment;
	}
}
