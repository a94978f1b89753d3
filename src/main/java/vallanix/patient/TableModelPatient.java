/*
 * Serves a table of patient rows whose columns are picked and ordered by the caller's header
 * texts. createColumns matches each header against seven localized titles and records a column
 * code per view column in m_colNumbers. getValueAt and sortData both read that array to turn a
 * view index into a code, and getText turns the code into text. Date of birth and age both come
 * from the integer birth date, and sorting on either one uses that integer, not the text.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import romexis_lib_resource.types.CPatient;

/**
 * Table Model class used for displaying CPatient objects; columns without data (provider, type,
 * assignments) stay empty.
 */
public class TableModelPatient extends RxTableModel
{
	/**
	 * Column codes start at 1, so 0 in m_colNumbers can mean a header that matched no title. Code
	 * c+1 belongs to index c of the titles and widths arrays in createColumns.
	 */
	private static final int COL_ID          = 1;
	private static final int COL_LastName    = 2;
	private static final int COL_FirstName   = 3;
	private static final int COL_DateOfBirth = 4;
	private static final int COL_Age         = 5;
	private static final int COL_Gender      = 6;
	private static final int COL_PhoneNumber = 7;

	/**
	 * Holds one column code per view column, indexed by the view column. It is built by
	 * createColumns.
	 */
	private int[] m_colNumbers;

	// id usage for displayed person IDs
	private int m_PidUsage;

	public TableModelPatient(String[] columnHeaders, AbstractList<CPatient> cpatients)
	{
		m_listData = cpatients;
		// This value is read once, when the model is built, and is passed to getDispID for every
		// ID cell.
		m_PidUsage = RxSettings.getGN(52, 0);
		createColumns(columnHeaders);
	}

	public Object getValueAt(int nRow, int nCol)
	{
		if (m_listData == null)
			return "";
		// nRow indexes straight into the list, so it must be in range. A column code of 0 matches
		// no case in getText and shows as empty.
		return getText((CPatient) m_listData.get(nRow), m_colNumbers[nCol]);
	}

	private String getText(CPatient cpatient, int col)
	{
		String str = null;
		int dob = cpatient.getBirthDateAsInt();
		switch (col)
		{
			case COL_ID:          str = cpatient.getDispID(m_PidUsage); break;
			case COL_LastName:    str = cpatient.getLastName(); break;
			case COL_FirstName:   str = cpatient.getFirstName(); break;
			// A birth date of 0 or below counts as unknown and shows empty. The same test guards
			// the age column.
			case COL_DateOfBirth: str = dob > 0 ? RxTimeTools.formatDate(dob) : null; break;
			// When both ints hold year*10000+month*100+day, the difference divided by 10000 counts
			// only completed years. For example, a difference of 439999, one day short of a
			// birthday, gives 43 and not 44.
			case COL_Age:         str = dob > 0 ? Integer.toString((RxTimeTools.getDateInt() - dob) / 10000) : null; break;
			case COL_Gender:      str = cpatient.getGender(); break;
			case COL_PhoneNumber: str = cpatient.getPhoneNumber(); break;
		}
		// Null patient fields and unknown column codes both end up as an empty string, so a cell
		// never holds null.
		return str != null ? str : "";
	}

	@Override
	public boolean removeRow(Object ob)
	{
		// The table is told to refresh only when the list actually removed the object.
		boolean bRemoved = m_listData != null && m_listData.remove(ob);
		if (bRemoved)
			fireTableDataChanged();
		return bRemoved;
	}

	@Override
	protected void createColumns(String[] columnHeaders)
	{
		String[] titles = { ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
		                    ResourceLabels.L_DateOfBirth, ResResource.L_AGE, ResourceLabels.L_Gender,
		                    ResResource.L_PHONE_NUMBER };
		int[] widths = { 80, 150, 150, 100, 40, 60, 100 };
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		for (int n = 0; n < columnHeaders.length; n++)
		{
			// A header that matches no title keeps this width and the array default code 0, which
			// gives a column that is always empty.
			int nWidth = 80;
			for (int c = 0; c < titles.length; c++)
			{
				// The loop does not break, so if two titles had the same text, the later one would
				// win.
				if (columnHeaders[n].equals(titles[c]))
				{
					m_colNumbers[n] = c + 1;
					nWidth = widths[c];
				}
			}
			columns[n] = new ColumnData(columnHeaders[n], nWidth, JLabel.LEFT);
		}
		m_columns = columns;
	}

	/**
	 * Sorts by the text of the sort column; dates of birth and ages by the date.
	 */
	@Override
	public void sortData()
	{
		if (m_listData == null || m_listData.size() == 0)
			return;
		// m_nSortCol is a view column index, so it is translated through m_colNumbers first.
		int col = m_colNumbers[m_nSortCol];
		Comparator<CPatient> comparator;
		if (col == COL_DateOfBirth || col == COL_Age)
			comparator = Comparator.comparingInt(CPatient::getBirthDateAsInt);
		else
			comparator = Comparator.comparing(p -> getText(p, col));
		if (!m_bSortAsc)
			comparator = comparator.reversed();
		Collections.sort(m_listData, comparator);
	}
}
