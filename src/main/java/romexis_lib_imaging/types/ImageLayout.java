/*
 * An immutable grid of rows by columns; toString gives e.g. "2 x 3" for two rows and three
 * columns.
 */
package romexis_lib_imaging.types;

/**
 * A layout of the image frame: rows and columns of image cells.
 */
public class ImageLayout {
	private final int m_Rows;
	private final int m_Columns;

	public ImageLayout(int rows, int columns) {
		m_Rows = rows;
		m_Columns = columns;
	}

	public int getRows() { return m_Rows; }
	public int getColumns() { return m_Columns; }
	public String toString() { return m_Rows + " x " + m_Columns; }
}
