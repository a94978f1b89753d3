/*
 * Table model over a shared list of decoded images. getValueAt maps each column index from 0 to 5
 * to one field of the image in that row, and sortData reorders the list itself using the inherited
 * sort column and direction.
 */
package renvitec.ui;

import java.util.AbstractList;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * Images as table rows: the image itself (its renderer shows the type), its format, its date,
 * the date it was stored, who stored it and its comment (diagnosis), in the order of the headers.
 */
public class TableModelImages extends RxTableModel {

	public TableModelImages(String[] columnHeaders, AbstractList<CDecodedImage> data) {
		m_listData = data;
		createColumns(columnHeaders);
	}

	protected void createColumns(String[] columnHeaders) {
		m_columns = new ColumnData[columnHeaders.length];
		// Columns 0 and 5 are created with 3 where the others get 2, and all are left aligned.
		for (int n = 0; n < columnHeaders.length; n++)
			m_columns[n] = new ColumnData(columnHeaders[n], n == 0 || n == 5 ? 3 : 2, JLabel.LEFT);
	}

	@SuppressWarnings("unchecked")
	public AbstractList<CDecodedImage> getData() {
		return m_listData;
	}

	public Object getValueAt(int row, int column) {
		return value((CDecodedImage) m_listData.get(row), column);
	}

	private static Object value(CDecodedImage cdimage, int column) {
		switch (column) {
		case 0: return cdimage;
		case 1: return cdimage.getImageInfo().getImageFormat();
		case 2: return RxTimeTools.formatDate(cdimage.getImageInfo().getImageDate());
		case 3: return RxTimeTools.formatDate(cdimage.getImageInfo().getUpdatedDate());
		case 4: return Integer.toString(cdimage.getImageInfo().getUpdatedBy());
		// Any column from 5 on shows the comment.
		default: return cdimage.getCImage().getDiagnose();
		}
	}

	@SuppressWarnings("unchecked")
	public void sortData() {
		if (m_listData == null) return;
		Comparator<Object> byText = Comparator.comparing(o -> {
			// Column 0 sorts by the image type and the others by the shown value. All are compared
			// as text with null as empty, so user ids 10 and 9 sort as "10" before "9".
			Object v = m_nSortCol == 0 ? ((CDecodedImage) o).getImageType() : value((CDecodedImage) o, m_nSortCol);
			return v == null ? "" : v.toString();
		});
		m_listData.sort(m_bSortAsc ? byText : byText.reversed());
	}

	public boolean removeRow(Object object) {
		return m_listData != null && m_listData.remove(object);
	}
}
