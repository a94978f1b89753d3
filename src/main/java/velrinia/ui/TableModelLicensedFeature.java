package velrinia.ui;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import velrinia.res.LicResource;

import obrera.types.FeatureCode;
import obrera.types.LicensedFeature;

/**
 *	Table model data adapter to the JTable control.
 */

public class TableModelLicensedFeature extends RxTableModel
{
 	//==========================================================================
	// identifiers for the table columns
	private static final int COL_FeatureCode 	= 1;
	private static final int COL_NumberUsers 	= 2;
		
	// column widths
	private static final int CW_FeatureCode 	= 100;
	private static final int CW_NumberUsers 	= 10;
	
			
    //==========================================================================
	// Table column headers
	private String[] m_ColumnHeaders =
		{
		LicResource.L_SupportedFeatures,
		LicResource.L_NumberUsers
		};
			
	// identifier depending on column
	private int[] m_colNumbers;
	
	/**
	 *	Constructor
	 *
	 */
	public TableModelLicensedFeature()
	{
		super();

		createColumns(m_ColumnHeaders);
	}

	public TableModelLicensedFeature(String[] columnHeaders, LinkedList<LicensedFeature> features )
	{
		super();
		// The given list is used as it is; this model never reorders its rows.
		m_listData = features;
		
		createColumns(columnHeaders);
	}
	
	/**
	 *	Prepare the columns according to the defined column widths and alignment
	 *
	 */
	protected void createColumns(String[] columnHeaders)
	{
		// m_colNumbers maps each view column index to a COL_ identifier. An unmatched header keeps
		// 0, and its cells show an empty string.
		m_colNumbers = new int[columnHeaders.length];
		
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		
		// define the properties of the columns
		int nWidth  = 0;
		int nAlign  = 0;
		String strTitle = null;
		for ( int n = 0; n < columnHeaders.length; n++ )
		{
			// default alignment
			nAlign  = JLabel.LEFT;
			
			strTitle = columnHeaders[n];
			
			if ( columnHeaders[n].equals(LicResource.L_SupportedFeatures) )
			{
				m_colNumbers[n] = COL_FeatureCode;
				nWidth =  CW_FeatureCode;
			}			
			else
			if ( columnHeaders[n].equals(LicResource.L_NumberUsers) )
			{
				m_colNumbers[n] = COL_NumberUsers;
				nWidth =  CW_NumberUsers;
			}							
	
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;	
	}

	/**
	 *	Return the value from the licensed feature 
	 *
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if ( m_listData==null)
		{
			return "";
		}
		
		LicensedFeature item = (LicensedFeature)m_listData.get(rowIndex);
		
		String str = null;
		
		if ( m_colNumbers[columnIndex]==COL_FeatureCode )
		{
			String s =  item.getFeatureCode().toString();
			// Each underscore becomes two spaces, so a code printing as "AB_CD" shows as "AB  CD".
			str = s.replaceAll("_", "  ");				
		}
		else
		if ( m_colNumbers[columnIndex]==COL_NumberUsers )
		{
			// A user count of zero or less leaves the cell blank.
			if (item.getNumberUsers()>0)
			{
			  str =  String.valueOf(item.getNumberUsers());
			}
		}
				

		return ( str!=null ? str : "" );
	}

	/**
	 *	Remove the row with the feature code of the given object
	 *	and return whether a row was removed
	 */
	public boolean removeRow(Object object)
	{
		boolean bRemoved = false;

		// Only LicensedFeature arguments are matched; anything else removes nothing.
		if ( (object instanceof LicensedFeature)&&(m_listData!=null) )
		{
			int nSize = m_listData.size();
			
			FeatureCode code = ((LicensedFeature)object).getFeatureCode();

			for ( int n=0; (!bRemoved)&&(n < nSize); n++ )
			{
				LicensedFeature item = (LicensedFeature)m_listData.get(n);
					
		        // Feature codes are compared with ==, not equals. Only the first matching row is
		        // removed.
		        if ( item.getFeatureCode() == code )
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
		// Unlike the license models, no sort follows here, so rows keep the order they were given
		// in.
		super.setData(data);
	}

	/**
	 *	The feature list keeps its given order and is not sorted
	 *
	 */
	public void sortData()
	{
	}

	//***************************************************************************************
	//* Comparator Class
	//***************************************************************************************

	/**
	 *	Comparator class for sorting licensed feature items in the table
	 *
	 */
	private class LicenseFeatureComparator implements Comparator 
	{
		  protected int m_nSortCol;
		  protected boolean m_bSortAsc;

		  public LicenseFeatureComparator(int nSortCol, boolean bSortAsc) 
		  { 
		    m_nSortCol = nSortCol; 
		    m_bSortAsc = bSortAsc; 
		  }

		  
		  public int compare(Object o1, Object o2) 
		  {
			  if ( !(o1 instanceof LicensedFeature)||!(o2 instanceof LicensedFeature) )
			  {
				  return 0;
			  }
			  			  
			  LicensedFeature item1, item2;
			  
			  item1 = (LicensedFeature)o1;
			  item2 = (LicensedFeature)o2;
			  
			  int result = 0;
			  
			  if ( m_colNumbers[m_nSortCol] == COL_FeatureCode )
			  {
				 return item1.getFeatureCode().toString().compareTo(item2.getFeatureCode().toString());
			  }
			  else
			  if ( m_colNumbers[m_nSortCol] == COL_NumberUsers )
			  {
				  return item1.getNumberUsers() - item2.getNumberUsers();
			  }
			  
	          if ( !m_bSortAsc )
	          {
	            result = -result;
	          }
	          
	          return result;
			  
		  }
		}

		
}
