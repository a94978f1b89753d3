/*
 * Presents a list of CCloudCase records as a table whose visible columns, and their order, come
 * from a header array of title and visibility pairs. createColumns maps each header title to a
 * column id and a width, builds ColumnData for the visible headers, and keeps a
 * visible-index-to-id array. getValueAt, setValueAt and the sort comparator all read that array to
 * pick which CCloudCase getter or setter applies. Edits write straight into the records held by
 * the list. setData and sortData reorder that same list in place, so row indices refer to the
 * current sorted order.
 */
package belsatec.cloud;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import romexis_lib_resource.types.CCloudCase;

public class TableModelCloudCase extends RxTableModel
{
	/**
	 * Column ids start at 1, so the 0 left in an unmapped m_ColNumbers slot matches no branch in
	 * getValueAt, setValueAt or the comparator.
	 */
	private static final int COL_CasePatientName    = 1;
	private static final int COL_CaseURL	        = 2;
    private static final int COL_CaseName 		    = 3;
    private static final int COL_CreateDate		    = 4;
    private static final int COL_CreateTime	    	= 5;
    private static final int COL_DownloadDate		= 6;
    private static final int COL_DownloadTime		= 7;
    private static final int COL_CaseStatus		    = 8;
    private static final int COL_FileSize 	  		= 9;
    private static final int COL_Receive_Email	    = 10;
    private static final int COL_Send_Email	        = 11;
    private static final int COL_Notes	            = 12;
    private static final int COL_CaseFileType	    = 13;

	
    /**
     * Width hints passed to ColumnData for each kind of column; the patient name column reuses
     * CW_SIZE.
     */
    private static final int CW_NAME_PART        = 100;
    private static final int CW_ID              =  60;
    private static final int CW_DATE            =  20;
    private static final int CW_TIME            =  20;
    private static final int CW_STATUS          =  10;
    private static final int CW_SIZE            =  40;
    
    /**
     * After createColumns, entry k holds the column id shown in visible column k. Entries at or
     * past the visible count are left over from the mapping pass and are not reached through a
     * visible column index.
     */
    private int[]   m_ColNumbers;
    private int     m_PidUsage;
    private int     m_PidSorting;


    /**
     * Constructor
     * @param headers
     * @param tableList
     */
    public TableModelCloudCase( String[][] headers, ArrayList<CCloudCase> tableList)
    {
    	super( );
    	
        // The list is stored by reference, not copied, so edits and sorting act on the caller's
        // list.
        m_listData      = tableList;
        // patient id usage and sorting settings
        m_PidUsage      = RxSettings.getGN( 52, 0 );
        m_PidSorting    = RxSettings.getGN( 55, 0 );
        
        // Calls the two-dimensional overload; the one-dimensional overload is overridden to do
        // nothing.
        createColumns( headers );    	
    }

    
    /**
     * Overloaded, not to be used.
     */
    @Override
    protected void createColumns(String[] columnTitles)
    {
    }


    
    /**
     * Creates columns for the table model
     * @param headers rows of { column name, visibility }
     */
    protected void createColumns( String[][] headers )
    {
        // Count visible cols
        // row[0] = column name 
        // row[1] = visibility: 0 = invisible, 1 = visible
		int 			visibleColCount = 0;
	    int 			i;
	    
	    // The first pass only counts visible headers so that the ColumnData array can be sized
	    // exactly.
	    for ( i=0; i < headers.length; i++ )
	    {
	    	// Visibility must be exactly the string "1"; any other value, such as "true" or "01",
	    	// counts as hidden.
	    	if ( headers[i][1].equals( "1" ) )
	    	{
	    		visibleColCount++;
	    	}
	    }
	    
		// Indexed by visible column and holds the COL_ number for that column. A title that matches
		// none of the known names keeps 0, which no branch handles, so its cells show an empty
		// string.
		m_ColNumbers        = new int[headers.length];
		// cols is filled by visible position, while m_ColNumbers is sized by all headers because
		// the loop first writes each header's id at that header's own index and compacts
		// afterwards.
		ColumnData[] cols   = new ColumnData[visibleColCount];
		int          nVisible = 0;
		int          nWidth = 0;
		int	         nAlign = 0;
		String       strTitle  = null;
        boolean      visible;
		
        for ( i=0; i < headers.length; i++ ) 
        {
    	    // Only the alignment is reset for each header. nWidth is not, so an unmatched title
    	    // reuses the width of the last matched header, or 0 if none has matched yet.
    	    nAlign = 2; // left
    	    //headers[i][0] = column name.
    	    strTitle = headers[i][0]; 
    	    
    	    visible = headers[i][1].equals("1");
    	    
    	    // Map the column name to its column number and width
			if (headers[i][0].equals(ResImg.L_CloudCasePatientName) )   {   m_ColNumbers[i] = COL_CasePatientName;    nWidth = CW_SIZE;        }
			else if (headers[i][0].equals(ResImg.L_CloudCaseURL) )      {   m_ColNumbers[i] = COL_CaseURL;              nWidth = CW_NAME_PART;   }
			else if (headers[i][0].equals(ResImg.L_CloudCaseName) )     {   m_ColNumbers[i] = COL_CaseName;             nWidth = CW_NAME_PART;   }
			else if (headers[i][0].equals(ResImg.L_CloudCaseCreateDate) )   {   m_ColNumbers[i] = COL_CreateDate;       nWidth = CW_DATE;        } 
			else if (headers[i][0].equals(ResImg.L_CloudCaseCreateTime) )   {   m_ColNumbers[i] = COL_CreateTime;       nWidth = CW_TIME;        } 
			else if (headers[i][0].equals(ResImg.L_CloudCaseDownloadDate) ) {   m_ColNumbers[i] = COL_DownloadDate;     nWidth = CW_DATE;        }
			else if (headers[i][0].equals(ResImg.L_CloudCaseDownloadTime) ) {   m_ColNumbers[i] = COL_DownloadTime;     nWidth = CW_TIME;        }
			else if (headers[i][0].equals(ResImg.L_CloudCaseStatus) )       {   m_ColNumbers[i] = COL_CaseStatus;        nWidth = CW_STATUS    ;     }
			else if (headers[i][0].equals(ResImg.L_CloudCaseFileSize) )     {   m_ColNumbers[i] = COL_FileSize;          nWidth = CW_SIZE      ;     }
			else if (headers[i][0].equals(ResImg.L_CloudCaseReceiverEmail) ){   m_ColNumbers[i] = COL_Receive_Email;     nWidth = CW_NAME_PART;   }
			else if (headers[i][0].equals(ResImg.L_CloudCaseSenderEmail) )  {   m_ColNumbers[i] = COL_Send_Email;        nWidth = CW_NAME_PART;   }
			else if (headers[i][0].equals(ResImg.L_CloudCaseNotes) )        {   m_ColNumbers[i] = COL_Notes;             nWidth = CW_NAME_PART;   }
	    	else if (headers[i][0].equals(ResImg.L_CloudCaseFileType) )     {    m_ColNumbers[i] =  COL_CaseFileType;    nWidth = CW_SIZE  ;  }
			
    	    // Invisible headers get no ColumnData and no slot in m_ColNumbers.
    	    if ( visible )
    	    {
    	    	// Compaction writes slot nVisible, which is never above i, so it never overwrites
    	    	// an id that a later header still needs. Example: headers
    	    	// {Name,1},{URL,0},{Status,1} make m_ColNumbers [3,2,8] during the loop and
    	    	// [3,8,8] at the end, so visible column 1 shows the status.
    	    	cols[nVisible] = new ColumnData( strTitle, nWidth, nAlign );
    	    	m_ColNumbers[nVisible++] = m_ColNumbers[i];
    	    }
    	    
    	}  // for
    	
    	// Publishes only the visible columns to the base model's m_columns field.
    	m_columns = cols;
   }

        /**
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt(int nRow, int nCol)
        {
                // With no list attached, every cell reads as an empty string.
                if ( m_listData == null )
                {
                	System.out.println("(DEBUG)list data NULL");
                        return "";
                }
                
                // nRow indexes the list in its current sorted order. nCol is a visible column
                // index and is translated to a column id through m_ColNumbers.
                CCloudCase    		cCase = (CCloudCase)m_listData.get(nRow);
                String             str  = null;

                if ( m_ColNumbers[nCol] == COL_CasePatientName )     {   str = cCase.getPatientName();         }
                else if ( m_ColNumbers[nCol] == COL_CaseURL )       {   str = cCase.getURLpath();            }
        		else if ( m_ColNumbers[nCol] == COL_CaseName )     	{   str = cCase.getFileName();        } 
        		else if ( m_ColNumbers[nCol] == COL_CreateDate )    {   str = cCase.getCreateDate();               } 
        		else if ( m_ColNumbers[nCol] == COL_CreateTime )    {   str = cCase.getCreateTime();        } 
        		else if ( m_ColNumbers[nCol] == COL_DownloadDate )  {   str = cCase.getDownloadDate();    }
        		else if ( m_ColNumbers[nCol] == COL_DownloadTime )  {   str = cCase.getDownloadTime();    }
                else if ( m_ColNumbers[nCol] == COL_CaseStatus )     {   str = cCase.getFileStatus();            }
                else if ( m_ColNumbers[nCol] ==  COL_FileSize )     {   str = cCase.getFileSize();         }
                else if ( m_ColNumbers[nCol] == COL_Receive_Email || m_ColNumbers[nCol] == COL_Send_Email )     {   str = cCase.getReceiverEmail();       	  }
                else if ( m_ColNumbers[nCol] == COL_Notes )         {   str = cCase.getCaseDescription();   	}
                
                else if ( m_ColNumbers[nCol] == COL_CaseFileType ) 
                {    
                    str = cCase.getFileType();
                }
                
                
                // A null from a getter, or an id that matched no branch, becomes an empty string,
                // so the view never receives null.
                if ( str == null )
                {
                        str = "";
                }

                return str;
        }

        @Override
        public void setValueAt(Object aVal, int nRow, int nCol)
        {
                // A null value is ignored and the record keeps its old content.
                if ( aVal == null )
                {
                        return;
                }
                
        		// The value must be a String, or the cast throws ClassCastException. For the file
        		// type column the text goes through Integer.valueOf, so non-numeric text throws
        		// NumberFormatException.
        		String                aValue = (String) aVal;
                // Writes into the record object held by the list, so the change is seen by every
                // holder of that list.
                CCloudCase    cCase = (CCloudCase)m_listData.get(nRow);

                if ( m_ColNumbers[nCol] == COL_CasePatientName )    {   cCase.setPatientName( aValue );}
        		else if ( m_ColNumbers[nCol] == COL_CaseURL )       {   cCase.setURLpath( aValue );} 
        		else if ( m_ColNumbers[nCol] == COL_CaseName )      {   cCase.setFileName( aValue );} 
        		else if ( m_ColNumbers[nCol] == COL_CreateDate )    {   cCase.setCreateDate( aValue );} 
        		else if ( m_ColNumbers[nCol] == COL_CreateTime )    {   cCase.setCreateTime( aValue );} 
        		else if ( m_ColNumbers[nCol] == COL_DownloadDate )  {   cCase.setDownloadDate( aValue );} 
        		else if ( m_ColNumbers[nCol] == COL_DownloadTime )  {   cCase.setDownloadTime( aValue );} 
        		else if ( m_ColNumbers[nCol] ==  COL_CaseStatus)    {   cCase.setFileStatus( aValue );}
                else if ( m_ColNumbers[nCol] == COL_FileSize)      
                {
                    cCase.getFileSize();
                }
                else if ( m_ColNumbers[nCol] == COL_Receive_Email || m_ColNumbers[nCol] == COL_Send_Email )         {   cCase.setReceiverEmail( aValue );       }
                else if ( m_ColNumbers[nCol] == COL_Notes )         {   cCase.setCaseDescription(aValue);   }  
                else if ( m_ColNumbers[nCol] == COL_CaseFileType ) {   cCase.setFileType(Integer.valueOf(aValue)); }

        }
        
        
        /**
         * @see belsatec.uikit.RxTableModel#removeRow(java.lang.Object)
         */
        @Override
        public boolean removeRow(Object ob)
        {
                boolean         bRemoved = false;

                return bRemoved;
        }
        
        
        
        /**
         * @see belsatec.uikit.RxTableModel#setData(java.util.AbstractList)
         */
        @Override
        public void setData(AbstractList data)
        {
            // Sorting runs only after the base class has handled the new list, and is skipped when
            // data is null. A newly set list is therefore shown already ordered by the current
            // sort column.
            super.setData(data);

            if ( data != null ) 
            {
                sortData();
            }
        }

    
    
    /**
     * @see belsatec.uikit.RxTableModel#sortData()
     */
    @Override
    public void sortData()
    {
            // Reorders m_listData in place and leaves a null or empty list alone. Each call builds
            // a fresh comparator that captures m_nSortCol and m_bSortAsc at that moment, so
            // changing either later needs another sortData call.
            if ( m_listData != null && m_listData.size() > 0 )
            {
                    // Collections.sort is stable, so records that compare equal keep their
                    // previous relative order.
                    Collections.sort( m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc) );
            }
    }
    
    

    /**
     * Inner class CCaseComparator
     *
     */
    private class CCaseComparator implements Comparator
    {
            /**
             * Copies of the sort settings taken at construction. They shadow the outer model's
             * fields of the same names, so only these copies are used during compare.
             */
            protected int m_nSortCol;
            protected boolean m_bSortAsc;

            /**
             * Constructor
             * @param nSortCol
             * @param bSortAsc
             */
            public CCaseComparator(int nSortCol, boolean bSortAsc)
            {
                    m_nSortCol = nSortCol;
                    m_bSortAsc = bSortAsc;
            }

            /**
             * @see java.util.Comparator#compare(java.lang.Object,
             *          java.lang.Object)
             */
            public int compare(Object o1, Object o2)
            {
                // Anything other than two CCloudCase records compares as equal.
                if ( !(o1 instanceof CCloudCase ) ||
                     !(o2 instanceof CCloudCase) )
                {
                        return 0;
                }
                
         		CCloudCase  c1 = (CCloudCase) o1;
                CCloudCase  c2 = (CCloudCase) o2;
                     
                int         result = 0;

				// m_nSortCol is a visible column index and is translated through m_ColNumbers, as
				// in getValueAt. Both values are lowercased before StrTools.safeCompare, so letter
				// case does not affect the order. The file type column and any unmapped id have no
				// branch here, leave result at 0, and keep their existing order.
				if ( m_ColNumbers[m_nSortCol] == COL_CasePatientName )      {   result = StrTools.safeCompare( c1.getPatientName().toLowerCase(),      c2.getPatientName().toLowerCase());            }
				else if ( m_ColNumbers[m_nSortCol] == COL_CaseURL )         {   result = StrTools.safeCompare( c1.getURLpath().toLowerCase(),         c2.getURLpath().toLowerCase());                }
				else if ( m_ColNumbers[m_nSortCol] == COL_CaseName )        {   result = StrTools.safeCompare( c1.getFileName().toLowerCase(),        c2.getFileName().toLowerCase());               }
				else if ( m_ColNumbers[m_nSortCol] == COL_CreateDate )      {   result = StrTools.safeCompare( c1.getCreateDate().toLowerCase(),        c2.getCreateDate().toLowerCase());             }
				else if ( m_ColNumbers[m_nSortCol] == COL_CreateTime )      {   result = StrTools.safeCompare( c1.getCreateTime().toLowerCase(),        c2.getCreateTime().toLowerCase());             }
				else if ( m_ColNumbers[m_nSortCol] == COL_DownloadDate )    {   result = StrTools.safeCompare( c1.getDownloadDate().toLowerCase(),  c2.getDownloadDate().toLowerCase());      }
				else if ( m_ColNumbers[m_nSortCol] == COL_DownloadTime )    {   result = StrTools.safeCompare( c1.getDownloadTime().toLowerCase(),  c2.getDownloadTime().toLowerCase());        }
                else if ( m_ColNumbers[m_nSortCol] == COL_CaseStatus )      {   result = StrTools.safeCompare( c1.getFileStatus().toLowerCase(),        c2.getFileStatus().toLowerCase());             }
                else if ( m_ColNumbers[m_nSortCol] == COL_FileSize )        {   result = StrTools.safeCompare( c1.getFileSize().toLowerCase(),          c2.getFileSize().toLowerCase());               }
		        else if ( m_ColNumbers[m_nSortCol] == COL_Receive_Email || m_ColNumbers[m_nSortCol] == COL_Send_Email )  {   result = StrTools.safeCompare( c1.getReceiverEmail().toLowerCase(), c2.getReceiverEmail().toLowerCase());   }
		        else if ( m_ColNumbers[m_nSortCol] == COL_Notes )           {   result = StrTools.safeCompare( c1.getCaseDescription().toLowerCase(),        c2.getCaseDescription().toLowerCase());        }
		    

                // Descending order comes from negating the ascending result; for example, 3
                // becomes -3.
                if ( !m_bSortAsc )
                {
                        result = -result;
                }

                return result;
            }


            
            /**
             *
             * Uses pid's of type XI-999  or 999-XL
             */
 			private int comparePidWithPrefix( String id1, String id2 )
            {
            	int         res   = 0;
                
            	PrefixNumericPair   pair1  = parse( id1 );
                PrefixNumericPair   pair2  = parse( id2 );
                
                if ( pair1 == null )
                {
                    if ( pair2 == null )
                    {
                        return 0;
                    }
                    else
                    {
                        return -1;
                    }   
                }
                else if ( pair2 == null )
                {
                	return 1;
                }

                res = StrTools.safeCompare( pair1.prefix, pair2.prefix );

                if ( res == 0 )
                {
                    res = pair1.numeric - pair2.numeric;
                }

                return res;
            }

                
           
            /**
             * Splits str into its non-numeric prefix and the number following it.
             * @param str
             * @return null for a null or empty string
             */
 			private PrefixNumericPair parse( String str )
            {
            	PrefixNumericPair    retVal = null;       
            	int   				firstNumericIndex = -1;
            	
                if ( str == null || str.length() == 0 )
				{
                    return null;
                }

                firstNumericIndex = findFirstIndex( str, true );           
                retVal            = new PrefixNumericPair();
   
        		if ( firstNumericIndex >= 0 )
                {
           			String       prefixRemoved = str.substring( firstNumericIndex );
           			int          nextChar      = findFirstIndex( prefixRemoved, false );
                	String       strNumber;
               			 
                	if ( nextChar >= 0 )
                	{
                        strNumber = prefixRemoved.substring( 0, nextChar );
                	}
                	else
                	{
                        strNumber = prefixRemoved;
                	}
                    
                	int numVal = -1;
                    try
                	{
                        numVal = Integer.parseInt( strNumber );
                	}
                	catch ( NumberFormatException e )
                	{
                    //not a numerical string
               	 	}
                
                    retVal.prefix  = str.substring(0, firstNumericIndex);
                    retVal.numeric = numVal;
                }

                else
                {
            		retVal.prefix  = str;
                    retVal.numeric = -1;
                }
                            
                return retVal;
            }
            
            
            /**
             * Returns the index of the first digit (findDigit) or the first non-digit, -1 if none.
             */
           private int findFirstIndex( String str, boolean findDigit )
            {
            	StringBuffer    buf  = new StringBuffer( str );
            	char			c;

                for ( int i=0; i < buf.length(); i++ )
                {
                    c = buf.charAt( i );
                    if ( Character.isDigit( c ))
                    {
                        if ( findDigit )
                        {
                           	return i; 
                        }   
                    }
                    else
                    {
                        if ( !findDigit )
                        {
                            return i;
                        }   
                    }   
                }

                return -1;
            }

            
            
           private class PrefixNumericPair
           {
           		String	prefix;
           		int		numeric;    
           
           		
           		public PrefixNumericPair()
           		{
           			prefix  = "";
           			numeric = -1;   
           		}

           }
            
    }  // CCaseComparator

 }  // TableModelCloudCase
