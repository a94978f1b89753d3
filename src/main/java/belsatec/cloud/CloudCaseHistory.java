/*
 * Builds a Swing panel with a ten-column case table above a read-only text area, and fills that
 * table from CloudFileXML records. setSentCases turns each record into a CCloudCase by decrypting
 * the patient name and description, formatting the dates and times, and mapping the numeric status
 * to text. It then hands the list to the table. Clicking a row copies column 8 into the text area,
 * while getFileName and setDeletingState read or change the selected row. createCaseHistoryPanel
 * must run before the other methods, because it creates the table, the table panel and the text
 * area they use. YearMonthPanel is a separate row of year and month entry fields that parses its
 * text back to ints.
 */
package belsatec.cloud;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;
import belsatec.uikit.RxTextField;

import ralradex.tools.CloudFileXML;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TxtEncrypter;

import romexis_lib_resource.types.CCloudCase;

public class CloudCaseHistory {
	
	JPanel m_TablePanel = null;
	JPanel m_ImagesPanel = null;
	RxTable m_HistoryTable = null;
	JTextArea    m_HistoryDetailTextArea;
    JTextArea    m_NotesTextArea;

    private ArrayList<CCloudCase> m_caseList;
    
    private Dimension m_TextAreaSize = new Dimension(100, 50);
    private Dimension m_TableSize = new Dimension(100, 80);
    
    /**
     * Both sizes replace the defaults above. They are read when the panel is built: the table's
     * viewport and scroll pane use tableSize, and the detail scroll pane uses textAreaSize.
     */
    public CloudCaseHistory(Dimension tableSize, Dimension textAreaSize) {
    	m_TableSize = tableSize;
    	m_TextAreaSize = textAreaSize;
    }
    
    public String getFileName()
    {
    	String filename = null;
    	int selectedRow;
    	RxTableModel model;
    			
    	// Returns null when no row is selected (getSelectedRow gives -1). Otherwise it returns the
    	// String in column 9, the last header; the cast fails if that cell holds another type.
    	selectedRow = m_HistoryTable.getSelectedRow();
    	if (selectedRow > -1) {
    	  model = m_HistoryTable.getTableModel();
    	  filename = (String) model.getValueAt(selectedRow,9);
    	}
    	
    	return filename;
    	
    }
    
    public void setDeletingState()
    {
    	int selectedRow;
    	RxTableModel model;
    			    	
    	selectedRow = m_HistoryTable.getSelectedRow();
    	if (selectedRow > -1) {
    	  model = m_HistoryTable.getTableModel();
    	  // Only the status cell (column 1) of the selected row is overwritten; nothing else is
    	  // changed. The next setSentCases call rebuilds every row from the records.
    	  model.setValueAt("Delete in progress",selectedRow,1);

          // After the data-changed event, the same model is set again and the table and its panel
          // are revalidated so the new status is laid out and drawn.
          model.fireTableDataChanged();
          m_HistoryTable.setModel(model);
          
          m_HistoryTable.onTableChanged();
          m_HistoryTable.validate();
          m_TablePanel.validate();
    	}
    	    	
    }
    
    public JPanel createCaseHistoryPanel()
    {
    	JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	
    	m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	// Case History table
    	m_TablePanel.setCursor(null);
    	// Header order fixes the column indices used elsewhere: status is 1, notes/description is
    	// 8, and the name read by getFileName is 9. The second string of each pair is passed to
    	// TableModelCloudCase as given.
    	String[][] columnHeaders  = {
    			                     {ResImg.L_CloudCasePatientName,"1"},  
    			                     {ResImg.L_CloudCaseStatus,"1"},
    			                     {ResImg.L_CloudCaseReceiverEmail,"1"},
    			                     {ResImg.L_CloudCaseCreateDate,"1"},
    			                     {ResImg.L_CloudCaseCreateTime,"1"},
    			                     {ResImg.L_CloudCaseDownloadDate,"1"},
    			                     {ResImg.L_CloudCaseDownloadTime,"1"}, 
    			                     {ResImg.L_CloudCaseFileSize,"1"},
    			                     {ResImg.L_CloudCaseNotes,"1"},
    			                     {ResImg.L_CloudCaseName,"0"}};

    	TableModelCloudCase tableModel = new TableModelCloudCase(columnHeaders,null);
    	m_HistoryTable = new RxTable(tableModel);
    	
    	m_HistoryTable.setCursor(null);
    	
    	m_HistoryTable.setPreferredScrollableViewportSize(m_TableSize);
    	
    	JScrollPane sp = new JScrollPane();
    	sp.getViewport().setBackground(m_HistoryTable.getBackground());
    	sp.getViewport().add(m_HistoryTable);
    	sp.setPreferredSize(m_TableSize);
    	sp.setCursor(null);
    	
        m_TablePanel.add(sp);

        // Selected row shows its case description in the detail text area
        MouseListener mouseListener = new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
              // The listener reads m_HistoryDetailTextArea when a click happens, not when it is
              // built, so the area created further down is in place by the first click.
              int selectedRow = m_HistoryTable.getSelectedRow();
              if (selectedRow < 0) {
                return;
              }
              RxTableModel model = m_HistoryTable.getTableModel();
              String desc = (String) model.getValueAt(selectedRow, 8); // 8 case description.
              m_HistoryDetailTextArea.setText(desc);
          }
        };
        m_HistoryTable.addMouseListener(mouseListener);        
                 	
    	basePanel.add(m_TablePanel);
    	
    	// Widths are computed from the table panel's preferred width, which follows the scroll
    	// pane just added with size m_TableSize. This call must stay after m_TablePanel is filled.
    	tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width); // Column Widths

    	// Case History Detail info
    	JPanel notesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	JScrollPane scrPanel;
    	scrPanel = new JScrollPane();
    	
    	m_HistoryDetailTextArea = new JTextArea(10,50);
    	m_HistoryDetailTextArea.setEditable(false);
    	
    	scrPanel.getViewport().add(m_HistoryDetailTextArea);
    	scrPanel.setPreferredSize(m_TextAreaSize); // Fix size NOT relative to parent
    	notesPanel.add(scrPanel);
    	basePanel.add(PanelFactory.createSeparatorY());
    	basePanel.add(notesPanel);
    	
    	
    	
    	return basePanel;
    }
    
    public void setSentCases(ArrayList<CloudFileXML> filesToShow)
    {
    	CCloudCase cCase = null;
    	TxtEncrypter encrypterC;
    	
    	// Each call builds a fresh list, so earlier rows are dropped. An empty input list gives an
    	// empty table.
    	m_caseList = new ArrayList<CCloudCase>();
    	for (CloudFileXML file:filesToShow) {

    		cCase = new CCloudCase();
    		
        	String strText = file.getURLpath() + " " + file.getFileName() + "  " + Integer.toString(file.getCreateDate()) + "  " +
        					Integer.toString(file.getCreateTime()) + "  " + 
        					Integer.toString(file.getDownloadDate()) + "  " + Integer.toString(file.getDownloadTime()) + " FileStatus=" + file.getFileStatus() + 
        					" FileSize=" + file.getFileSize() + "Notes *" + file.getCaseDescription() + "*";
        	System.out.println(strText);
        	
    		// Decrypt patient name
    		String patientName = file.getPatientName();
    		String decryptedName = "";
    		// "None" marks an absent value and yields an empty cell without decrypting; any other
    		// text is decrypted.
    		if (!patientName.equals("None")) {
        		String keyC = "";
        		encrypterC = new TxtEncrypter(keyC);
        		decryptedName = encrypterC.decrypt(patientName);
    		}
    		
    		// Decrypt description
    		String description = file.getCaseDescription();
    		String decryptedDesc = "";
    		if (!description.equals("None")) {
        		String keyC = "";
        		encrypterC = new TxtEncrypter(keyC);
        		decryptedDesc = encrypterC.decrypt(description);
    		}
    		
    		cCase.setPatientName(decryptedName); 
    		cCase.setReceiverEmail(file.getReceiverEmail());
    		
    		int timeElem = file.getCreateDate();
    		String val = "";
    		// Zero or negative dates and times leave the cell empty, so a record with download
    		// date 0 shows a blank download date.
    		if (timeElem > 0) {
    		  val = RxTimeTools.formatDate(timeElem);
    		}
    		cCase.setCreateDate(val);
    		
    		timeElem = file.getCreateTime();
    		val = "";
    		if (timeElem > 0) {
    		  val = RxTimeTools.formatTime(timeElem);
    		}
    		cCase.setCreateTime(val);
    		
    		timeElem = file.getDownloadDate();
    		val = "";
    		if (timeElem > 0) {
    		  val = RxTimeTools.formatDate(timeElem);
    		}
    		cCase.setDownloadDate(val);
    		
    		timeElem = file.getDownloadTime();
    		val = "";
    		if (timeElem > 0) {
    		  val = RxTimeTools.formatTime(timeElem);
    		}
    		cCase.setDownloadTime(val);
    		
    		// The size goes through Double and is truncated toward zero, so 1234.7 becomes 1234.
    		int fileSize = (int) Double.valueOf(file.getFileSize()).doubleValue();
    		int fileStatus = file.getFileStatus();
    		cCase.setFileSize(fileSize);  
    		
    		// Map numeric file status to display text
    		if (fileStatus == 2) {
    			cCase.setFileStatus("Uploaded");
    		} else if (fileStatus < 1) {
    			cCase.setFileStatus("Case Created");
    		} else if (fileStatus == 1) {
    			cCase.setFileStatus("Transfer in Progress");
	  		} else if (fileStatus == 4) {
	  			cCase.setFileStatus("Downloaded");
    		} else if (fileStatus == 3) {
    			cCase.setFileStatus("Download In Progress");
    		} else if (fileStatus == 6) {
    			cCase.setFileStatus("Delete In Progress");
    		}
    		
    		cCase.setCaseDescription(decryptedDesc);
    		cCase.setFileName(file.getFileName());
    		
    		m_caseList.add(cCase);
    	}
    	if( m_caseList.isEmpty())
    		System.out.println("(DEBUG) case list empty!!!");
    	// The table gets the list itself, and onTableChanged is called after it so the table
    	// reflects the new rows.
    	m_HistoryTable.setTableData(m_caseList);
    	m_HistoryTable.onTableChanged();
    }
    
    class YearMonthPanel extends JPanel
    {
      /**
       * Column count for both fields. The visible width is set by this value, while the accepted
       * length is set separately below.
       */
      private static final int TEXT_LENGTH = 6;
      RxTextField m_Year;
      RxTextField m_Month;
      
      public YearMonthPanel() 
      {
        BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
        setLayout(layout);
        
        int FILL_WIDTH = 8;

            int rows = 4;
            int columns = TEXT_LENGTH;

        // The second argument and the max length both come from rows, so the year field takes at
        // most 4 characters.
        m_Year = new RxTextField(columns, rows);
        m_Year.setMaxLength(rows);
        // Bounds passed for the year are 1970 to 2100; the month below uses 1 to 12.
        m_Year.addMinMaxFocusListener(1970.0, 2100.0, this);
        add(m_Year);
        add(Box.createHorizontalStrut(FILL_WIDTH));
        JLabel yearLabel = new JLabel("YEAR");
        add(yearLabel);
        add(Box.createHorizontalStrut(FILL_WIDTH));
        
        columns = TEXT_LENGTH;
        rows = 4;
        m_Month = new RxTextField(columns, rows);
        m_Month.setMaxLength(2);
        m_Month.addMinMaxFocusListener(1.0, 12.0, this);
        add(m_Month);
        add(Box.createHorizontalStrut(FILL_WIDTH));
        JLabel monthLabel = new JLabel("MONTH");
        add(monthLabel);
        add(Box.createHorizontalStrut(FILL_WIDTH));
      }
      
      public int getMonth()
      {
        // -1 is returned whenever the text does not parse as an int, for example an empty field or
        // "ab".
        int month = -1;
        try {
          String strMonth = m_Month.getText();
          month = java.lang.Integer.parseInt(strMonth);
        }
        catch (Exception ignore) {}
        return month;
      }
      
      public int getYear()
      {
        // As with getMonth, a blank or non-numeric year field gives -1.
        int year = -1;
        try {
          String strYear = m_Year.getText();
          year = java.lang.Integer.parseInt(strYear);
        }
        catch (Exception ignore) {}
        return year;
      }
      
      public void setYear(int year)
      {
        // The value is written as plain decimal text without padding, so setMonth(3) shows "3",
        // not "03".
        m_Year.setText(Integer.toString(year));
      }
      
      public void setMonth(int month)
      {
        m_Month.setText(Integer.toString(month));
      }
    }
}
