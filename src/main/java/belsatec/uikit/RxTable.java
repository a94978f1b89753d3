/*
 * Wires an RxTableModel to a JTable. The constructor gives the model a back reference, hooks
 * header clicks to the model's sortByColumn and installs a renderer that styles every cell through
 * setLabelStyle; onTableChanged then asks the model to size the columns. The casts in
 * getTableModel, setTableData and resetTable need an RxTableModel, while other models get a plain
 * JTable with optional data tips.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Table for an RxTableModel: column widths and alignments come from the model, a header click
 * sorts by that column, and with data tips a cell's text is its tool tip.
 */
public class RxTable extends JTable
{
	private final boolean	m_DataTips;

	public RxTable(TableModel model)
	{
		this(model, true);
	}

	public RxTable(TableModel model, boolean dataTips)
	{
		super(model);
		m_DataTips = dataTips;
		if (model instanceof RxTableModel) {
			((RxTableModel) model).m_Table = this;
			getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					// The clicked view column is mapped to the model index, so sorting stays right
					// after the user drags columns around. A click beside all columns gives -1 and
					// is ignored.
					int column = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
					if (column >= 0) {
						getTableModel().sortByColumn(column);
					}
				}
			});
			setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column)
				{
					// The superclass call fills the label's text from the value; the style is
					// applied afterwards so it overrides the superclass colours and border.
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					setLabelStyle(table, this, isSelected, hasFocus, row, column);
					return this;
				}
			});
		}
		onTableChanged();
	}

	public RxTableModel getTableModel()
	{
		return (RxTableModel) getModel();
	}

	public void setTableData(AbstractList data)
	{
		getTableModel().setData(data);
	}

	/** Empties the table. */
	public void resetTable()
	{
		clearSelection();
		setTableData(null);
	}

	/** Applies the model's column widths again, e.g. after setModel rebuilt the columns. */
	public void onTableChanged()
	{
		if (getModel() instanceof RxTableModel) {
			getTableModel().setColumnWidths(getPreferredScrollableViewportSize().width);
		}
		revalidate();
		repaint();
	}

	public String getToolTipText(MouseEvent e)
	{
		if (!m_DataTips) {
			return super.getToolTipText(e);
		}
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		if (row < 0 || column < 0) {
			return null;
		}
		Object value = getValueAt(row, column);
		// An empty text yields null, which shows no tip at all instead of an empty box.
		return value == null || value.toString().length() == 0 ? null : value.toString();
	}

	/**
	 * Colours a cell label for its selection and focus state and aligns it as its column of an
	 * RxTableModel says.
	 */
	public static void setLabelStyle(JTable table, JLabel label, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		// The label must be opaque for the background colour to be painted.
		label.setOpaque(true);
		label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		label.setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder")
				: BorderFactory.createEmptyBorder(1, 1, 1, 1));
		if (table.getModel() instanceof RxTableModel) {
			label.setHorizontalAlignment(((RxTableModel) table.getModel()).getAlignment(
					table.convertColumnIndexToModel(column)));
		}
	}
}
