/*
 * Renders a table cell whose value is a Color as a filled label, optionally framed in the table's
 * background or selection colour so that the row's selection still shows.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell as a swatch of that colour, optionally framed by the table's background
 * (or selection) colour.
 */
public class TableColorRenderer extends JLabel implements TableCellRenderer
{
    private final boolean m_Bordered;

    public TableColorRenderer(boolean bordered)
    {
        m_Bordered = bordered;
        // Without this, JLabel would not paint its background, and the swatch would not show.
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // The value must be a Color, or the cast throws ClassCastException.
        setBackground((Color) value);
        if (m_Bordered) {
            Color frame = isSelected ? table.getSelectionBackground() : table.getBackground();
            // 2 pixels top and bottom and 5 at the sides; the border is set again on every call
            // because one label serves every cell.
            setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, frame));
        }
        return this;
    }
}
