/*
 * Presents a license change history as table rows, where each row is a CLicense and the columns
 * come from the header labels given to createColumns. createColumns maps each label to a column
 * identifier and width, held in m_colNumbers. getValueAt reads m_colNumbers to pick, for each
 * cell, the update stamp, the updating user, a license field or a joined list of licensed
 * features. setData passes the list to the base model and then sorts it in place. The comparator
 * orders rows by update date and then update time, whatever column is selected, and removeRow
 * deletes the first row with a matching license ID.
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
import obrera.types.LicensedFeature;
import obrera.typesg.LicUser;
import obrera.typesg.License;

/**
 *	Table model data adapter to the JTable control.
 */

public class TableModelLicenseHistory extends RxTableModel
{
 	//==========================================================================
	// identifiers for the table columns
	private static final int COL_UpdatedDate = 1;
	private static final int COL_UpdatedBy 	 = 2;
	private static final int COL_OrderNumber = 3;
	private static final int COL_SerialNumber = 4;
	private static final int COL_Name = 5;
	private static final int COL_Dealer = 6;
	private static final int COL_ExpiryDate = 7;
	private static final int COL_NumberUsers = 8;
	private static final int COL_Comments = 9;
	private static final int COL_Modules = 10;
	
	// column widths
	private static final int CW_UpdatedDate = 25;
	private static final int CW_UpdatedBy 	 = 15;
	private static final int CW_OrderNumber = 15;
	private static final int CW_SerialNumber = 5;
	private static final int CW_Name = 5;
	private static final int CW_Dealer = 5;
	private static final int CW_ExpiryDate = 1;
	private static final int CW_NumberUsers = 1;
	private static final int CW_Comments = 5;
	private static final int CW_Modules = 450;
	
    //==========================================================================
	// Table column headers
	private String[] m_ColumnHeaders =
		{
		LicLabels.L_UpdatedDate,
		LicLabels.L_UpdatedBy,
		LicLabels.L_OrderNumber,
		LicLabels.L_SerialNumber,
		LicLabels.L_Name,
		LicLabels.L_Dealer,
		LicLabels.L_ExpiryDate,
		LicLabels.L_NumberUsers,
		LicLabels.L_Comments,
		LicResource.L_SupportedFeatures,
		};
			
	// identifier depending on column
	private int[] m_colNumbers;
	
	/**
	 *	Constructor
	 *
	 */
	public TableModelLicenseHistory()
	{
		super();

		// m_ColumnHeaders is filled by its initializer after super() returns. The default labels,
		// including the feature-list header taken from LicResource, are therefore ready here.
		createColumns(m_ColumnHeaders);
	}

	public TableModelLicenseHistory(String[] columnHeaders, LinkedList licenses)
	{
		super();
		// The caller's list itself becomes the row data, so sorting and removeRow change that
		// list.
		m_listData = licenses;
		
		createColumns(columnHeaders);
	}
	
	/**
	 *	Prepare the columns according to the defined column widths and alignment
	 *
	 */
	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		
		// define the properties of the columns
		int nWidth  = 0;
		// nWidth is not reset per column. A header that matches no label keeps identifier 0 and
		// takes the previous column's width, or 0 if it is the first column.
		int nAlign  = 0;
		String strTitle = null;
		for ( int n = 0; n < columnHeaders.length; n++ )
		{
			// default alignment
			nAlign  = JLabel.LEFT;
			
			strTitle = columnHeaders[n];
			
			// Each label is matched by equality in one else-if chain. The features column is the
			// only one keyed by a LicResource string instead of a LicLabels one.
			if ( columnHeaders[n].equals(LicLabels.L_UpdatedDate) )
			{
				m_colNumbers[n] = COL_UpdatedDate;
				nWidth =  CW_UpdatedDate;
			}
			else
			if ( columnHeaders[n].equals(LicLabels.L_UpdatedBy) )
			{
				m_colNumbers[n] = COL_UpdatedBy;
				nWidth =  CW_UpdatedBy;
			}
			else
			if ( columnHeaders[n].equals(LicLabels.L_OrderNumber) )
			{
				m_colNumbers[n] = COL_OrderNumber;
				nWidth =  CW_OrderNumber;
			}
			else									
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
				// The Name title gets the end-user prefix, while L_Name is still the matching key.
				strTitle = LicResource.L_EndUser + " " + LicLabels.L_Name;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_Dealer) )
			{
				m_colNumbers[n] = COL_Dealer;
				nWidth =  CW_Dealer;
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
				strTitle = LicResource.L_NumberUsers;
			}				
			else
			if ( columnHeaders[n].equals(LicLabels.L_Comments) )
			{
				m_colNumbers[n] = COL_Comments;
				nWidth =  CW_Comments;
			}
			else
			if ( columnHeaders[n].equals(LicResource.L_SupportedFeatures) )
			{
				m_colNumbers[n] = COL_Modules;
				// CW_Modules is 450, against values from 1 to 25 for the other columns.
				nWidth =  CW_Modules;
			}			

			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;	
	}

	/**
	 *	Return the value from the license 
	 *
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if ( m_listData==null)
		{
			return "";
		}
		
		// Every row must be a CLicense, because the updating user and the licensed features come
		// from the wrapper. A plain License row fails this cast.
		CLicense item = (CLicense)m_listData.get(rowIndex);
					
		String str = null;
			
		// The date and time are formatted separately and joined with one space.
		if ( m_colNumbers[columnIndex]==COL_UpdatedDate )
		{
			str = RxTimeTools.formatDate( item.getLicense().getUpdatedDate() )
				+ " " 
				+ RxTimeTools.formatTime( item.getLicense().getUpdatedTime() );				
		}			
		
		// This test and the one before it stand outside the else-if chain below. For their
		// identifiers none of the later branches match, so str keeps the value set here.
		if ( m_colNumbers[columnIndex]==COL_UpdatedBy )
		{
			LicUser user = item.getLicUser();
			// Without a LicUser object, the cell falls back to the license's numeric updated-by
			// value.
			if ( user!=null )
			{
				str = user.getFirstName() + " " + user.getLastName();					
			}
			else
			{
				str = Integer.toString( item.getLicense().getUpdatedBy() );
			}				
		}			
			
		if ( m_colNumbers[columnIndex]==COL_OrderNumber )
		{
			str = item.getLicense().getOrderNumber();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Name )
		{
			str = item.getLicense().getName();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Dealer)
		{
			str = item.getLicense().getDealer();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_ExpiryDate )
		{
			int date = item.getLicense().getExpiryDate();				
			// An expiry date of 0 shows as blank. Any other value is formatted as a date.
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
			int number = item.getLicense().getNumberUsers();				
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
			str = item.getLicense().getComments();				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_Modules )
		{
			LinkedList<LicensedFeature> modules = item.getLicensedFeatures();				
			// An empty feature list leaves str null, which gives an empty cell.
			if ( modules.size()!=0 )
			{		
				StringBuffer buf = new StringBuffer();
				boolean first = true;
				// The first code gets a leading space and later codes get ", " in front. A user
				// count above 0 is appended in parentheses followed by a space. For example, codes
				// X with 0 users and Y with 5 users give " X, Y(5) ".
				for ( LicensedFeature feature : modules )
				{
					if ( first )
					{
						buf.append( " " + feature.getFeatureCode() );
						first = false;
					}
					else
					{
						buf.append( ", " + feature.getFeatureCode() );					
					}

					if ( feature.getNumberUsers()>0 )
					{
						buf.append( "(" + feature.getNumberUsers() + ") " );					
					}
				}
				str = buf.toString();
			}
		}

		// A null value ends as an empty string, and so does a column identifier with no branch in
		// the tests above.
		return ( str!=null ? str : "" );
	}

	/**
	 *	Remove the row with the license ID of the given object
	 *	and return whether a row was removed
	 */
	public boolean removeRow(Object object)
	{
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

			// The loop stops right after the first removal. The index shift caused by remove is
			// therefore never reached, and at most one row is removed.
			for ( int n=0; (!bRemoved)&&(n < nSize); n++ )
			{
				License item;
				// The row type follows the argument's type. A CLicense argument casts every row to
				// CLicense, so the list must hold that same kind of object.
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
		super.setData(data);
		
		// Sorting right after the base class takes the list shows new data in update order.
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
			if ( m_listData.size() > 0 )
			{
				// Null and empty lists are skipped. The stable sort keeps the relative order of
				// rows with identical update stamps.
				Collections.sort( m_listData, new LicenseComparator( m_nSortCol, m_bSortAsc) );
			}
		}
	}

	//***************************************************************************************
	//* Comparator Class
	//***************************************************************************************

	/**
	 *	Comparator class for sorting License items in the table
	 *	by their update date and time
	 */
	private class LicenseComparator implements Comparator 
	{
		  /**
		   * These fields shadow the model's own fields and keep the values the comparator was
		   * built with. m_nSortCol is stored but not read in compare.
		   */
		  protected int m_nSortCol;
		  protected boolean m_bSortAsc;

		  public LicenseComparator(int nSortCol, boolean bSortAsc) 
		  { 
		    m_nSortCol = nSortCol; 
		    m_bSortAsc = bSortAsc; 
		  }

		  
		  public int compare(Object o1, Object o2) 
		  {
			  License item1, item2;
			  
			  // Non-license objects, or a License paired with a CLicense, compare as 0 and keep
			  // their place.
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
			  
			  // The subtraction is reversed, item2 minus item1. Dates 5 and 7 give 2, so with the
			  // ascending flag set the larger date sorts first.
			  int result = item2.getUpdatedDate() - item1.getUpdatedDate();
			  if ( result==0 )
			  {
				  // The update time only breaks ties between equal dates, using the same reversed
				  // subtraction.
				  result = item2.getUpdatedTime() - item1.getUpdatedTime();
			  }
			  
	          if ( !m_bSortAsc )
	          {
	            // Clearing the ascending flag flips the sign, so smaller dates and times come
	            // first.
	            result = -result;
	          }
	          
	          return result;
			  
		  }
		}
}
