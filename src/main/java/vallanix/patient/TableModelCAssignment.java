/*
 * Shows CAssignment rows as columns of provider data plus the assignment's end date and primary
 * flag. createColumns maps each header string to an internal column code in m_colNumbers together
 * with a width, so the order of the headers passed in decides the display order. getValueAt and
 * the comparator both dispatch on m_colNumbers for a view column. m_PidUsage is read once from
 * setting 52 when the model is built and selects how provider IDs are formatted. sortData sorts
 * the backing list in place, using the sort column and direction held by the base class.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import romexis_lib_resource.types.CAssignment;
import romexis_lib_resource.types.CPerson;

/**
 * Table Model class used for displaying CAssignment objects
 */
public class TableModelCAssignment extends RxTableModel
{
	// Column constants
	private static final int COL_ID 			= 1;
	/**
	 * Codes start at 1, so a header that matches no label keeps code 0 in m_colNumbers and always
	 * displays "".
	 */
	private static final int COL_Title 			= 2;
	private static final int COL_LastName 		= 3;
	private static final int COL_FirstName 		= 4;
	private static final int COL_PhoneNumber	= 5;
	private static final int COL_EndDate		= 6;
	private static final int COL_IsPrimary		= 7;
	
	// Column widths constants
	private static final int CW_NAME_PART		= 150;
	private static final int CW_ID            	= 80;
	private static final int CW_DATE          	= 100;	
	private static final int CW_PHONE			= 100;	
	private static final int CW_TITLE			= 50;	
	private static final int CW_IS_PRIMARY		= 80;

	// holds column numbers
	private int[] m_colNumbers;

	// id usage for displayed person IDs
	private int m_PidUsage;

	// hide basic constructor
	private TableModelCAssignment()
	{
	}
	 
	/**
	 * Constructor. Creates table model instance.
	 * @param columnHeaders Column headers.
	 * @param cassignments Assignments.
	 */
	public TableModelCAssignment(String[] columnHeaders, ArrayList<CAssignment> cassignments)
	{
		super();
		m_listData = cassignments;
		// Setting 52 defaults to 0 and is passed to getDispID for both display and sorting of the
		// ID column.
		m_PidUsage = RxSettings.getGN(52,0);
		createColumns(columnHeaders);
	}

	/**
	 * Returns the cell value at mRow and mColumn.
	 * @return Object value.
	 */
	public Object getValueAt(int nRow, int nCol)
	{
		if(m_listData == null)
			return "";
				
		String str = null;			
		
		// nRow must be a valid index into m_listData, and every element must be a CAssignment for
		// this cast to succeed.
		CAssignment cassignment = (CAssignment)m_listData.get(nRow);
		CPerson provider = cassignment.getProvider();
		
		// Return value appropriate to nCol.
		if(m_colNumbers[nCol] == COL_ID)
		{
			str = provider.getDispID(m_PidUsage);
		} 
		else if(m_colNumbers[nCol] == COL_Title)
		{
			str = provider.getTitle();
		}
		else if(m_colNumbers[nCol] == COL_LastName)
		{
			str = provider.getLastName();
		}
		else if(m_colNumbers[nCol] == COL_FirstName)
		{
			str = provider.getFirstName();
		}
		else if(m_colNumbers[nCol] == COL_EndDate)
		{
			str = cassignment.getAssignmentEndDate();
		}
		else if(m_colNumbers[nCol] == COL_PhoneNumber)
		{
			str = provider.getPhoneNumber();
		}		
		else if(m_colNumbers[nCol] == COL_IsPrimary)
		{
			// An isPrimary value of 0 shows a single space; any other value shows the "yes" text.
			str = cassignment.getIsPrimary() == 0 ? " " : RxText.L_YES;
		}
		// Null fields and unmatched columns display as an empty string.
		return str != null ? str : "";
	}

	/** 
	 * Removes given row from the table - not supported
	 * @param ob Object
	 * @return Removal state.
	 */
	@Override
	public boolean removeRow(Object ob)
	{
		// Always returns false, so rows are never removed through this model.
		return false;
    }

	/**
	 * Create columns. 
	 * @param columnHeaders Column headers.
	 */
	@Override
	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for(int n=0; n<columnHeaders.length; n++)
		{
			// Every column is left-aligned. A header matching no label keeps the width set for the
			// previous header, or 0 if it is the first.
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];
			// set column names, widths and alignments
			if(columnHeaders[n].equals(ResourceLabels.L_PersonID))
			{
				m_colNumbers[n]	= COL_ID;
				nWidth   		= CW_ID;
			}
			else if(columnHeaders[n].equals(ResourceLabels.L_LastName))
			{				
				m_colNumbers[n]	= COL_LastName;
				nWidth   		= CW_NAME_PART;
			}
			else if(columnHeaders[n].equals(ResourceLabels.L_FirstName))
			{
				m_colNumbers[n]	= COL_FirstName;
				nWidth   		= CW_NAME_PART;
			}
			else if(columnHeaders[n].equals(ResourceLabels.L_EndDate))
			{
				m_colNumbers[n]	= COL_EndDate;
				nWidth   		= CW_DATE;
			}
			else if(columnHeaders[n].equals(ResResource.L_PHONE_NUMBER))
			{				
				m_colNumbers[n]	= COL_PhoneNumber;
				nWidth   		= CW_PHONE;
				strTitle 		= ResResource.L_PHONE_NUMBER;
			}
			else if(columnHeaders[n].equals(ResourceLabels.L_Title))
			{
				m_colNumbers[n]	= COL_Title;
				nWidth   		= CW_TITLE;
			}			
			else if(columnHeaders[n].equals(ResourceLabels.L_IsPrimary))
			{				
				m_colNumbers[n]	= COL_IsPrimary;
				nWidth   		= CW_IS_PRIMARY;
			}
			// strTitle is the header text, so the column title shown is the same string that was
			// matched.
			columns[n] = new ColumnData(strTitle,nWidth,nAlign);
		}		
		m_columns = columns;
	}

	/**
	 * Sorts the model's array list according to the supplied column. 
	 */
	@Override
	public void sortData()
	{
		if(m_listData != null && m_listData.size() > 0)
		{
			// The comparator takes the current sort column and direction at the moment of the
			// call.
			Collections.sort(m_listData, new CAssignmentComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * Inner class used for sorting
	 */
	private class CAssignmentComparator implements Comparator
	{
		/**
		 * These fields hide the outer model's sort fields of the same name. Compare reads these
		 * copies, while m_colNumbers and m_PidUsage come from the enclosing model.
		 */
		protected int     m_nSortCol;
		protected boolean m_bSortAsc;
		
		public CAssignmentComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol  = nSortCol;
			m_bSortAsc  = bSortAsc;
		}
		
		// Null text compares as an empty string, matching how it is displayed.
		private int compareText(String s1, String s2)
		{
			return (s1 != null ? s1 : "").compareTo(s2 != null ? s2 : "");
		}
		
		public int compare(Object o1, Object o2)
		{
			// Pairs that are not both CAssignment objects compare as equal.
			if(!(o1 instanceof CAssignment) || !(o2 instanceof CAssignment))
				return 0;
			CAssignment cassignment1 = (CAssignment)o1;
			CAssignment cassignment2 = (CAssignment)o2;
			
			int result = 0;

			CPerson cperson1 = cassignment1.getProvider();
			CPerson cperson2 = cassignment2.getProvider();
			
			if(m_colNumbers[m_nSortCol] == COL_ID)
			{
				// Unlike the text columns, IDs are compared directly with compareTo.
				result = cperson1.getDispID(m_PidUsage).compareTo(cperson2.getDispID(m_PidUsage));
			}
			else if(m_colNumbers[m_nSortCol] == COL_Title)
			{				
				result = compareText(cperson1.getTitle(), cperson2.getTitle());
			}
			else if(m_colNumbers[m_nSortCol] == COL_LastName)
			{				
				result = compareText(cperson1.getLastName(), cperson2.getLastName());
			}
			else if(m_colNumbers[m_nSortCol] == COL_FirstName)
			{				
				result = compareText(cperson1.getFirstName(), cperson2.getFirstName());
			}
			else if(m_colNumbers[m_nSortCol] == COL_EndDate)
			{
				// A plain difference: end dates 5 and 3 give 2, so the first assignment sorts
				// after the second in ascending order.
				result = cassignment1.getEndDate()-cassignment2.getEndDate();
			}
			else if(m_colNumbers[m_nSortCol] == COL_PhoneNumber)
			{				
				result = compareText(cperson1.getPhoneNumber(), cperson2.getPhoneNumber());
			}
			else if(m_colNumbers[m_nSortCol] == COL_IsPrimary)
			{				
				// With isPrimary values 1 and 0, the result is 1, so primary assignments sort
				// after the others in ascending order.
				result = cassignment1.getIsPrimary()-cassignment2.getIsPrimary();
			}
				
			// Descending order is produced by negating the ascending result.
			if(!m_bSortAsc)
				result = -result;

			return result;
		}
	}
}
