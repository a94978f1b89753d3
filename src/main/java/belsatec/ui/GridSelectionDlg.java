/*
 * Lets the user pick a grid of up to cols x rows views by pointing. Mouse motion updates m_SelX
 * and m_SelY and repaints, and the paint code colours the cells inside that selection orange. A
 * click hides the popup, asks the receiver to remove its glass panel and then hands it the size.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Undecorated popup with a grid of cells: moving over it marks columns x rows, a click sends
 * that grid size to the receiver and closes the popup. An extra panel is shown below the grid.
 */
public class GridSelectionDlg extends JDialog
{
	private IGridSizeReceiver m_Receiver;
	private int m_Cols;
	private int m_Rows;
	private int m_Cell;
	/**
	 * Count of marked columns and rows; 0 until the mouse first moves over the grid, so no cell
	 * starts marked.
	 */
	private int m_SelX = 0;
	private int m_SelY = 0;

	/**
	 * @param owner dialog owner
	 * @param receiver receiver of the chosen grid size
	 * @param panel extra panel below the grid, may be null
	 * @param cols maximal number of columns
	 * @param rows maximal number of rows
	 * @param cell cell size in pixels
	 */
	public GridSelectionDlg(Frame owner, IGridSizeReceiver receiver, JPanel panel, int cols, int rows, int cell)
	{
		super(owner, false);
		m_Receiver = receiver;
		m_Cols = cols;
		m_Rows = rows;
		m_Cell = cell;
		setUndecorated(true);

		JPanel grid = new JPanel()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				for (int x = 0; x < m_Cols; x++)
				{
					for (int y = 0; y < m_Rows; y++)
					{
						g.setColor(x < m_SelX && y < m_SelY ? Color.ORANGE : Color.WHITE);
						// Each cell starts 2 pixels into the panel and is cell-2 wide, which
						// leaves a 2-pixel gap between cells.
						g.fillRect(x * m_Cell + 2, y * m_Cell + 2, m_Cell - 2, m_Cell - 2);
						g.setColor(Color.GRAY);
						g.drawRect(x * m_Cell + 2, y * m_Cell + 2, m_Cell - 2, m_Cell - 2);
					}
				}
			}
		};
		grid.setPreferredSize(new Dimension(cols * cell + 4, rows * cell + 4));
		MouseAdapter ma = new MouseAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// Example with cell 20: x=45 gives (45-2)/20+1 = 3 columns. The count is capped at
				// m_Cols and is at least 1, because integer division of a small negative number
				// gives 0.
				m_SelX = Math.min(m_Cols, (e.getX() - 2) / m_Cell + 1);
				m_SelY = Math.min(m_Rows, (e.getY() - 2) / m_Cell + 1);
				e.getComponent().repaint();
			}

			public void mouseClicked(MouseEvent e)
			{
				// Recomputes the selection from the click point, so a click without an earlier
				// move still sends the right size.
				mouseMoved(e);
				setVisible(false);
				m_Receiver.removeGlassPanel();
				m_Receiver.setGridSize(m_SelX, m_SelY);
			}
		};
		grid.addMouseListener(ma);
		grid.addMouseMotionListener(ma);

		getContentPane().add(grid, BorderLayout.CENTER);
		if (panel != null)
		{
			getContentPane().add(panel, BorderLayout.SOUTH);
		}
		pack();
	}
}
