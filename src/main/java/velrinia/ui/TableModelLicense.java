/*
 * Presents a list of license records as table rows, one column per chosen header label.
 * createColumns maps each header label to a column identifier and width, and stores the
 * identifiers in m_colNumbers. getValueAt and the sort comparator both read m_colNumbers to decide
 * which license field a column shows or orders by. Rows may be CLicense wrappers, unwrapped
 * through getLicense, or plain License objects. setData hands the list to the base model and then
 * sorts it in place by the model's sort column and direction, while removeRow deletes the first
 * row whose license ID matches.
 */
package velrinia.ui;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import ralradex.tools.RxTimeTools;

import obrera.types.CLicense;
import obrera.types.LicenseConstants;
import obrera.typesg.License;

/**
 *	Table model data adapter to the JTable control.
 */

public class TableModelLicense extends RxTableModel
{
 	//==========================================================================
	// identifiers for the table columns
	private static final int COL_Software      		= 1;
	private static final int COL_OrderNumber 		= 2;
	private static final int COL_SerialNumber 		= 3;
	private static final int COL_Name 				= 4;
	private static final int COL_Email 				= 5;
	private static final int COL_Dealer 			= 6;
	private static final int COL_Country 			= 7;
	private static final int COL_ExpiryDate 		= 8;
	private static final int COL_NumberUsers 		= 9;
	private static final int COL_Comments 			= 10;
		
	// column widths
	private static final int CW_Software 			= 10;
	private static final int CW_OrderNumber     	= 15;
	private static final int CW_SerialNumber 		= 15;
	private static final int CW_Name 				= 60;
	private static final int CW_Email 				= 60;
	private static final int CW_Dealer 				= 60;
	private static final int CW_Country 		= 5;
	private static final int CW_ExpiryDate 			= 10;
	private static final int CW_NumberUsers 		= 5;
	private static final int CW_Comments 			= 60;
		
    //==========================================================================
	// Table column headers
	private String[] m_ColumnHeaders =
		{
		LicLabels.L_SoftwareID,
		LicLabels.L_OrderNumber,
		LicLabels.L_SerialNumber,
		LicLabels.L_Name,
		LicLabels.L_Email,
		LicLabels.L_Dealer,
		LicLabels.L_Country,
		LicLabels.L_ExpiryDate,
		LicLabels.L_NumberUsers,
		LicLabels.L_Comments
		};
			
	// identifier depending on column
	private int[] m_colNumbers;
	
	/**
	 *	Constructor
	 *
	 */
	public TableModelLicense()
	{
		super();

		// m_ColumnHeaders is filled by its field initializer, which runs once super() returns, so
		// the default label list is ready when it is passed here.
		createColumns(m_ColumnHeaders);
	}

	/**
	 * Uses the caller's header labels and list instead of the defaults. The list object itself
	 * becomes the row data, so later sortData and removeRow calls reorder and shrink that same
	 * list.
	 */
	public TableModelLicense(String[] columnHeaders, LinkedList licenses)
	{
		super();
		m_listData = licenses;
		
		createColumns(columnHeaders);
	}
	
	/**
	 *	Prepare the columns according to the defined column widths and alignment
	 *
	 */
	protected void createColumns(String[] columnHeaders)
	{
		// Holds one identifier per header position. getValueAt and the comparator index this array
		// by column position, so its length must equal the number of table columns.
		m_colNumbers = new int[columnHeaders.length];
		
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		
		// define the properties of the columns
		int nWidth  = 0;
		// nWidth is declared outside the loop and never reset. A header that matches none of the
		// labels keeps identifier 0 and takes the width of the column before it, or 0 if it is the
		// first column.
		int nAlign  = 0;
		String strTitle = null;
		for ( int n = 0; n < columnHeaders.length; n++ )
		{
			// default alignment
			nAlign  = JLabel.LEFT;
			
			strTitle = columnHeaders[n];
			
			// Headers are matched by string equality against the LicLabels constants. A
			// caller-supplied header array must therefore use these same strings for its columns
			// to show license data.
			if ( columnHeaders[n].equals(LicLabels.L_SoftwareID) )
			{
				m_colNumbers[n] = COL_Software;
				nWidth =  CW_Software;
			}
			
			if ( columnHeaders[n].equals(LicLabels.L_OrderNumber) )
			{
				m_colNumbers[n] = COL_OrderNumber;
				nWidth =  CW_OrderNumber;
			}
			
			if ( columnHeaders[n].equals(LicLabels.L_SerialNumber) )
			{
				m_colNumbers[n] = COL_SerialNumber;
				nWidth =  CW_SerialNumber;
			}							
			else
			if ( columnHeaders[n].equals(LicLabels.L_Name) )
			{
				m_colNumbers[n] = COL_Name;
				nWidth =  CW_Name;
				// The shown title joins two resource strings, while L_Name remains the key that
				// was matched.
				strTitle = LicResource.L_EndUser + " " + LicLabels.L_Name;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_Email) )
			{
				m_colNumbers[n] = COL_Email;
				nWidth =  CW_Email;
				strTitle = LicResource.L_EndUser + " " + LicLabels.L_Email;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_Dealer) )
			{
				m_colNumbers[n] = COL_Dealer;
				nWidth =  CW_Dealer;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_Country) )
			{
				m_colNumbers[n] = COL_Country;
				nWidth =  CW_Country;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_ExpiryDate) )
			{
				m_colNumbers[n] = COL_ExpiryDate;
				nWidth =  CW_ExpiryDate;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_NumberUsers) )
			{
				m_colNumbers[n] = COL_NumberUsers;
				nWidth =  CW_NumberUsers;
				// The title is replaced by the LicResource text, while the LicLabels label is
				// still the key that was matched.
				strTitle = LicResource.L_NumberUsers;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_Comments) )
			{
				m_colNumbers[n] = COL_Comments;
				nWidth =  CW_Comments;
			}				
	
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		// m_columns is replaced in a single assignment, after every entry has been filled.
		m_columns = columns;	
	}

	/**
	 *	Return the value from the license 
	 *
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// With no data list set, every cell is blank instead of failing.
		if ( m_listData==null)
		{
			return "";
		}
		
		License item;
		// Each row is unwrapped on its own, so the list may mix CLicense and License items here.
		// Any other element type fails the cast with a ClassCastException.
		if ( (m_listData.get(rowIndex) instanceof CLicense) )
		{
			item = ((CLicense)m_listData.get(rowIndex)).getLicense();
		}
		else
		{
			item = (License)m_listData.get(rowIndex);
		}
		
		String str = null;
		
		if ( m_colNumbers[columnIndex]==COL_Software )
		{
			// The software ID is used directly as an index into SOFTWARE_ARRAY. It must lie
			// between 0 and the array length minus one, or the lookup throws
			// ArrayIndexOutOfBoundsException.
			str = LicenseConstants.SOFTWARE_ARRAY[ item.getSoftwareID() ];				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_OrderNumber )
		{
			str = item.getOrderNumber();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_SerialNumber )
		{
			str = item.getSerialNumber();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Name )
		{
			str = item.getName();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Email )
		{
			str = item.getEmail();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Dealer)
		{
			str = item.getDealer();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Country )
		{
			str = "";
			// A null country is shown as a blank cell.
			if ( item!=null && item.getCountry()!=null )
			{
				str = item.getCountry();				
			}
		}
		else
		if ( m_colNumbers[columnIndex]==COL_ExpiryDate )
		{
			int date = item.getExpiryDate();				
			// An expiry date of 0 means no date and shows as blank. Any other value is formatted
			// by RxTimeTools.formatDate.
			if ( date==0 )
			{
				str = "";
			}
			else
			{
				str = RxTimeTools.formatDate( date );				
			}
		}
		else
		if ( m_colNumbers[columnIndex]==COL_NumberUsers )
		{
			int number = item.getNumberUsers();				
			// Zero users shows as blank. For example, 0 gives "" and 25 gives "25".
			if ( number==0 )
			{
				str = "";
			}
			else
			{
				str = Integer.toString( number );
			}				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Comments )
		{
			str = item.getComments();				
		}				

		// A null field value ends as an empty string. So does a column identifier with no branch
		// above, such as 0 from an unmatched header.
		return ( str!=null ? str : "" );
	}

	/**
	 *	Remove the row with the license ID of the given object
	 *	and return whether a row was removed
	 */
	public boolean removeRow(Object object)
	{
		// Returns false when there is no list, or when the object is neither a CLicense nor a
		// License.
		boolean bRemoved = false;

		if ( m_listData!=null )
		{
			int nSize = m_listData.size();
			int nID;

			if ( object instanceof CLicense )
			{
				nID = ((CLicense)object).getLicenseID();
			}
			else
			if ( object instanceof License )
			{
				nID = ((License)object).getLicenseID();
			}
			else
			{
				return false;
			}

			// The loop stops right after the first removal. This keeps the index shift caused by
			// remove from skipping an element, and it means at most one matching row is removed.
			for ( int n=0; (!bRemoved)&&(n < nSize); n++ )
			{
				License item;
				// The row type is chosen from the argument's type, not from each element. A
				// CLicense argument casts every row to CLicense, so the list must hold the same
				// kind of object as the argument.
				if ( object instanceof CLicense )
				{
					item = ((CLicense)m_listData.get(n)).getLicense();
				}
				else
				{
					item = (License)m_listData.get(n);
				}
					
		        if ( item.getLicenseID() == nID )
				{
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}

		return bRemoved;
	}
 
	public void setData(AbstractList data)
	{
		// Sorting right after the base class takes the list shows new data in the current sort
		// order.
		super.setData(data);
		
		sortData();
	}

	/**
	 *	Sorts the table data in the list
	 *
	 */
	public void sortData()
	{
		// check if data list is initialized
		if ( m_listData!=null )
		{
			// Null and empty lists are left untouched. Collections.sort reorders m_listData in
			// place and is stable, so rows that compare as 0 keep their relative order.
			if ( m_listData.size() > 0 )
			{
				// Here m_nSortCol and m_bSortAsc are the model's inherited fields. Their values
				// are copied into the comparator at this moment.
				Collections.sort( m_listData, new LicenseComparator( m_nSortCol, m_bSortAsc) );
			}
		}
	}

	//***************************************************************************************
	//* Comparator Class
	//***************************************************************************************

	/**
	 *	Comparator class for sorting License items in the table
	 *
	 */
	private class LicenseComparator implements Comparator 
	{
		  /**
		   * These fields shadow the model's fields of the same names. The comparator keeps the
		   * values it was built with, even if the model's sort settings change later.
		   */
		  protected int m_nSortCol;
		  protected boolean m_bSortAsc;

		  public LicenseComparator(int nSortCol, boolean bSortAsc) 
		  { 
		    m_nSortCol = nSortCol; 
		    m_bSortAsc = bSortAsc; 
		  }

		  
		  /**
		   * Objects other than License or CLicense compare as 0, and so does a License paired with
		   * a CLicense. Such pairs keep their place under the stable sort.
		   */
		  public int compare(Object o1, Object o2) 
		  {
			  License item1, item2;
			  
			  if ( !((o1 instanceof License)||(o1 instanceof CLicense))||!((o2 instanceof License)||(o2 instanceof CLicense)) )
			  {
				  return 0;
			  }
			  			  
			  if ( (o1 instanceof CLicense)&&(o2 instanceof CLicense) )
			  {
				  item1 = ((CLicense)o1).getLicense();
				  item2 = ((CLicense)o2).getLicense();
			  }
			  else
			  if ( (o1 instanceof License)&&(o2 instanceof License) )
			  {
				  item1 = (License)o1;
				  item2 = (License)o2;
			  }
			  else
			  {
				  return 0;
			  }
			  
			  int result = 0;
			  
			  // m_nSortCol is a table column position. It is mapped through the enclosing model's
			  // m_colNumbers to a field. The software column and unmatched headers have no branch,
			  // so their rows compare as 0.
			  if ( m_colNumbers[m_nSortCol] == COL_OrderNumber )
			  {
				  result = item1.getOrderNumber().compareTo(item2.getOrderNumber());
			  }
			  
			  if ( m_colNumbers[m_nSortCol] == COL_SerialNumber )
			  {
				  result = item1.getSerialNumber().compareTo(item2.getSerialNumber());
			  }
			  else
			  if ( m_colNumbers[m_nSortCol] == COL_Name )
			  {
				  result = item1.getName().compareTo(item2.getName());
			  }
			  else
			  if ( m_colNumbers[m_nSortCol] == COL_Email )
			  {
				  result = item1.getEmail().compareTo(item2.getEmail());
			  }
			  else			  
			  if ( m_colNumbers[m_nSortCol] == COL_Dealer )
			  {
				  result = item1.getDealer().compareTo(item2.getDealer());
			  }
			  else			  
			  if ( m_colNumbers[m_nSortCol] == COL_Country )
			  {
				  String s1 = "";
				  String s2 = "";
				  if ( item1!=null && item1.getCountry()!=null )
				  {
					  s1 = item1.getCountry();
				  }
				  if ( item2!=null && item2.getCountry()!=null )
				  {
					  s2 = item2.getCountry();
				  }
				  
				  result = s1.compareTo(s2);
			  }
			  else
			  if ( m_colNumbers[m_nSortCol] == COL_ExpiryDate )
			  {
				  // Dates and user counts are compared by subtraction. Expiry values 20 and 10
				  // give 10, so the first license sorts after the second when ascending.
				  result = item1.getExpiryDate() - item2.getExpiryDate();
			  }
			  else
			  if ( m_colNumbers[m_nSortCol] == COL_NumberUsers )
			  {
				  result = item1.getNumberUsers() - item2.getNumberUsers();
			  }
			  else
			  if ( m_colNumbers[m_nSortCol] == COL_Comments )
			  {
				  result = item1.getComments().compareTo(item2.getComments());
			  }
			  
	          if ( !m_bSortAsc )
	          {
	            // Descending order comes from negating the result. For example, 10 becomes -10,
	            // and the first license moves ahead.
	            result = -result;
	          }
	          
	          return result;
			  
		  }
		}
}
