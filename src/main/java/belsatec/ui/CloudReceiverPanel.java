/*
 * Lists the cloud cases waiting for the user in a table and downloads the selected one.
 * onGetReceivingCases has the cloud service write the case list to CloudCase.xml, parses it with
 * the Simple XML Persister, keeps only some statuses and fills the table. Clicking a row shows its
 * notes in the text area. onDownload then either fetches the case's numbered zip parts on a
 * background thread, with a TaskProg whose progress events reach propertyChange and move the bar,
 * or passes an already fetched case to the cloud steward. The table stays empty until
 * onGetReceivingCases has filled it.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import belsatec.cloud.ICloudServices;
import belsatec.cloud.ICloudSteward;
import belsatec.cloud.TableModelCloudCase;
import belsatec.cloud.TaskProg;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;
import belsatec.uikit.RxTextField;

import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudFilesInventoryXML;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TxtEncrypter;

import romexis_lib_resource.types.CCloudCase;

public class CloudReceiverPanel extends JPanel implements PropertyChangeListener
{

	Frame						m_Frame;
	Rectangle					m_RectBounds;
	RxTextField				m_CloudUser;
	JTextArea					m_log;
	JPanel						m_TablePanel=null;
	RxTable						m_caseTable=null;
	JTextArea					m_DetailTextArea;
	/**
	 * Replaced on every successful case-list fetch and handed to the table as its data.
	 */
	private ArrayList<CCloudCase>	m_caseList;

	JPanel						m_BasePanel;
	/**
	 * Range 0 to 100. receiveFile sets it to 3 so it shows at once, and resets it to 0 when a
	 * download ends or fails.
	 */
	protected JProgressBar		m_progressBar = new JProgressBar(0, 100);
	/**
	 * A new TaskProg is made for each download. importFile receives it, and propertyChange reads
	 * its m_Count as the byte count so far.
	 */
	private TaskProg			m_taskProg;

	private ICloudServices		m_CloudServices;
	private ICloudSteward		m_CloudSteward;
	private Dimension			m_TextAreaSize=new Dimension(100,50);
	private Dimension			m_TableSize=new Dimension(100,80);
	/**
	 * m_time is written only after all parts of a download arrive. receiveFile copies its value
	 * into m_startTime when a new download starts.
	 */
	private int					m_time=0;
	/**
	 * m_prevtime and m_prevBytes are the baseline of the last rate sample in propertyChange.
	 */
	private int					m_prevtime=0;
	private int					m_prevBytes=0;
	private int					m_FileSize=0;
	private int					m_startTime=0;
	private final JFrame 		m_MainFrame;
	
	/**
	 * The UI is built before the services are assigned. Building calls no service, so the order
	 * holds. The cloud service is looked up from the application by its interface class.
	 */
	public CloudReceiverPanel(IRxApplication app, ICloudSteward cloudSteward)
	{
		createBasePanel();

		m_MainFrame = app.getMainFrame();
		m_CloudSteward = cloudSteward;
		
		m_CloudServices = (ICloudServices) app.getServiceProvider(ICloudServices.class);
		
		return;

	}

	public JPanel getBasePanel()
	{
		return m_BasePanel;

	}

	/**
	 * Each call builds a new panel tree and replaces m_BasePanel and the table and text-area
	 * fields that createCasePanel sets.
	 */
	public JPanel createBasePanel()
	{
		
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel casesGBPanel=createCasePanel();
		m_BasePanel.add(casesGBPanel);
		
		m_BasePanel.add( PanelFactory.createSeparatorY() );
		
		return m_BasePanel;

	}

	private JPanel createCasePanel()
	{
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createTitledBorder("Active Cases"));

		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		
		// Each entry pairs a column label with a flag string that is passed to
		// TableModelCloudCase. The row reads below use these indices: 1 status, 2 sender email, 7
		// size, 8 notes, 9 file name, 10 file type.
		String[][] columnHeaders =
				{
					{ ResImg.L_CloudCasePatientName, "1" },//0
					{ ResImg.L_CloudCaseStatus, "1" },//1
					{ ResImg.L_CloudCaseSenderEmail, "1" },//2
					{ ResImg.L_CloudCaseCreateDate, "1" },//3
					{ ResImg.L_CloudCaseCreateTime, "1" },//4
					{ ResImg.L_CloudCaseDownloadDate, "1" },//5
					{ ResImg.L_CloudCaseDownloadTime, "1" },//6
					{ ResImg.L_CloudCaseFileSize, "1" },//7
					{ ResImg.L_CloudCaseNotes, "1" },//8
					{ ResImg.L_CloudCaseName, "0" },//9
					{ ResImg.L_CloudCaseFileType, "0" }//10
				};

		// No rows yet. onGetReceivingCases supplies the data later through setTableData.
		TableModelCloudCase tableModel=new TableModelCloudCase(columnHeaders,null);
		m_caseTable=new RxTable(tableModel);
				
		m_caseTable.setCursor(null);
		m_caseTable.setPreferredScrollableViewportSize(m_TableSize);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground( m_caseTable.getBackground() );
		sp.getViewport().add(m_caseTable);
		sp.setCursor(null);
		sp.setPreferredSize(m_TableSize);
		m_TablePanel.add(sp);
		
		// Column 8 holds the decrypted case description. It is copied into the notes area, so a
		// click replaces any status message shown there.
		MouseListener mouseListener = new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent e) 
			{
				int selectedRow=m_caseTable.getSelectedRow();
				RxTableModel model=m_caseTable.getTableModel();
				String desc=(String)model.getValueAt(selectedRow,8);
				String filename=(String)model.getValueAt(selectedRow,9);
				System.out.println(" case element selected "+selectedRow+" "+desc+" file "+filename);
				m_DetailTextArea.setText(desc);
			}
		};
		
		m_caseTable.addMouseListener(mouseListener);

		basePanel.add(m_TablePanel);
		basePanel.add( PanelFactory.createSeparatorY() );
				
		// Widths come from the table panel's preferred width at this point, which follows from the
		// scroll pane's m_TableSize.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

		JPanel notesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JScrollPane scrPanel = new JScrollPane();
		// 10 rows by 30 columns, read-only. Both case notes and list errors are written here.
		m_DetailTextArea = new JTextArea(10,30);
		m_DetailTextArea.setEditable(false);
		// the case list's errors are shown in the notes area
		m_log = m_DetailTextArea;
		scrPanel.getViewport().add(m_DetailTextArea);
		scrPanel.setPreferredSize(m_TextAreaSize);
		notesPanel.add(scrPanel);
		basePanel.add(notesPanel);

		JPanel downloadPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton downloadButton = new JButton("Download");
		// Runs on the Swing event thread. The transfer itself moves to a separate thread in
		// receiveFile.
		downloadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				onDownload();
			}
		});

		downloadPanel.add(PanelFactory.createFillerX());
		downloadPanel.add( m_progressBar );
		downloadPanel.add(PanelFactory.createFillerX(10));
		downloadPanel.add(downloadButton);
		downloadPanel.add(PanelFactory.createFillerX());
		
		basePanel.add( PanelFactory.createSeparatorY() );
		basePanel.add(downloadPanel);
		basePanel.add( PanelFactory.createSeparatorY() );

		return basePanel;
		
	}

	/**
	 * Nothing happens when no row is selected (-1). Type and size are stored as text, and
	 * Integer.valueOf throws if they are not whole numbers. Only the status "Uploaded", set for
	 * file status 2, starts a transfer. Any other shown status, such as "Downloaded", goes to
	 * openDownlodedCloudCase.
	 */
	public void onDownload()
	{
		
		int selectedRow=m_caseTable.getSelectedRow();
		if (selectedRow>-1)
		{
			RxTableModel model=m_caseTable.getTableModel();
			String filename=(String)model.getValueAt(selectedRow,9);
			String email=(String)model.getValueAt(selectedRow,2);
			String s=(String)model.getValueAt(selectedRow,10);
			int fileType=Integer.valueOf(s);
			s=(String)model.getValueAt(selectedRow,7);
			int fileSize=Integer.valueOf(s);
			String status=(String)model.getValueAt(selectedRow,1);
			System.out.println("file to download "+filename+" email "+email+" fileType "+fileType+" fileSize "+fileSize+" status "+status);

			if ( status.equals("Uploaded") )
				receiveFile(fileSize,email,filename,fileType);
			else
				m_CloudSteward.openDownlodedCloudCase(filename,fileType);
			
		}
		
		return;

	}

	/**
	 * Starts the progress task, then fetches each part of the case on a new thread, so the caller
	 * returns at once.
	 */
	protected void receiveFile(final int fileSize, final String email, final String fileName, final int fileType)
	{

		m_progressBar.setValue(3);
		m_progressBar.setStringPainted(true);

		m_taskProg = new TaskProg();
		m_taskProg.SetFileSize(fileSize);
		m_taskProg.addPropertyChangeListener(this);			
		m_taskProg.execute();
		m_startTime = m_time;

		Thread send = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					int fileNum=0;
					// The part count is the last two digits of the file type. For example, 203
					// gives 203-200 = 3.
					int fileNums=fileType-(fileType/100)*100;
					if ( fileNums>99 ) fileNums-=100;
					int nRes=0;
					String fileNameStr=null;

					int numSuff=fileName.lastIndexOf(".");
					// A name without a dot gives -1 here, and substring then throws. The catch
					// below cancels the task, shows the error and resets the bar.
					String fileNamebase=fileName.substring(0,numSuff);

					boolean downloadOK=true;
					// fileNums+1 parts are fetched. Part 0 is .zip, parts 1 to 9 are .z01 to .z09,
					// and from 10 on the number is appended as is. For a file type of 203 the
					// parts are .zip, .z01, .z02 and .z03.
					for (int i = 0; i <= fileNums; i++)
					{
						if ( i == 0 )
							fileNameStr = fileNamebase + ".zip";
						else if ( i>0 && i<10 )
							fileNameStr = fileNamebase + ".z0" + Integer.toString(i);
						else
							fileNameStr = fileNamebase + ".z" + Integer.toString(i);
						RxLogWriter.writeLogMsg("Receiving file: "+fileNameStr ,true);
						
						
						// The result is treated as an HTTP status. Any value other than 200 stops
						// the loop at that part, cancels the task, reports the code and resets the
						// bar.
						nRes = m_CloudServices.importFile(email, fileNameStr, fileNum,m_taskProg);
						if ( nRes != 200 )
						{
							System.out.println(" Error when receiving file : "+fileNameStr+" Err: "+Integer.toString(nRes));
							m_taskProg.cancel(true);
							downloadOK=false;
							JOptionPane.showMessageDialog(null, "Cloud connection error? Http error =" + Integer.toString(nRes), "", JOptionPane.ERROR_MESSAGE);
							m_progressBar.setValue(0);
							break;
						}
						
					}						

					if (downloadOK)
					{
						// Records the end time after the last part arrives.
						m_time = RxTimeTools.getTimeInt();
						RxLogWriter.writeLogMsg("End time "+Integer.toString(m_time),true);
						// YES_OPTION is 0, so only Yes opens the case after processing. No or
						// closing the dialog still processes it, passing false.
						int opt=JOptionPane.showConfirmDialog(m_MainFrame,"Open?","Download completed",JOptionPane.YES_NO_OPTION);
						if (opt==0)
							m_CloudSteward.processCloudDownload(fileName,fileType, true);
						else
							m_CloudSteward.processCloudDownload(fileName,fileType, false);

						m_progressBar.setValue(0);
						// The task may still be running after every part is in, so it is cancelled
						// here.
						if (!m_taskProg.isDone())
						{
							m_taskProg.cancel(true);
							System.out.println("Try to cancel task");
						}
						
						File fReceived=new File(fileName);
						if (fReceived!=null)
						{
							RxLogWriter.writeLogMsg("Deleting file:"+fileName);
						}
						else
						{
							RxLogWriter.writeLogMsg("Could not find file \""+fileName+"\" for deleting!");
						}
					}						
				}
				catch (Exception ex)
				{
					if ( !m_taskProg.isDone() )
					{
						m_taskProg.cancel(true);
						System.out.println("Try to cancel task");
					}
					JOptionPane.showMessageDialog(null, "Cloud download failed: " + ex, "", JOptionPane.ERROR_MESSAGE);
					m_progressBar.setValue(0);
				}
			}
		});

		send.start();

	}	

	/**
	 * The service writes the list to CloudCase.xml, a path relative to the working directory. A
	 * 401 asks the user to log in, and any other non-200 code is reported. Both leave the table as
	 * it was.
	 */
	public void onGetReceivingCases()
	{

		String strFileName = "CloudCase.xml";
		int nRes = m_CloudServices.getReceivingCases(strFileName);
		if (nRes != 200)
		{
			if (nRes == 401)
				m_log.append("Unauthorized. Please log in.\n");
			else
				m_log.append("Transfer error. Http error code:" + Integer.toString(nRes) + "\n");
			return;
		}
						
		// The list is replaced before the file check. If the file is missing, the table keeps its
		// old rows.
		m_caseList = new ArrayList<CCloudCase>();
		Serializer persister = new Persister();
		File source = new File( strFileName );
		if ( source.exists() )
		{
			CloudFilesInventoryXML inventory = new CloudFilesInventoryXML();
			try
			{
				// The parsed inventory replaces the default instance made above.
				inventory = persister.read(CloudFilesInventoryXML.class, source);
								
				List<CloudFileXML> cloudFiles = inventory.getCloudFiles();
				System.out.println("User = "+inventory.getUser());
				ListIterator itr = cloudFiles.listIterator();
				CloudFileXML file = null;
				CCloudCase cCase = null;
				boolean show=false;
				while (itr.hasNext())
				{
					file = (CloudFileXML) itr.next();
					int fileType=file.getFileType();
					show=false;
					// Only file types below 400 become cases. Higher types are skipped.
					if ( fileType < 400 )
					{
						cCase = new CCloudCase();
						cCase.setFileType(fileType);
						System.out.println(file.getFileName());
						String strText = file.getURLpath() + " " + file.getFileName() + "  " + Integer.toString(file.getCreateDate()) + "  " 
								+ Integer.toString(file.getCreateTime()) + "  " + Integer.toString(file.getDownloadDate()) + "  " 
								+ Integer.toString(file.getDownloadTime()) + " FileStatus=" + file.getFileStatus() + " FileSize="
								+ file.getFileSize() + "Notes *" + file.getCaseDescription() + "*";
						System.out.println(strText);
												
						String patientName = file.getPatientName();
						String decryptedName = "";
						// "None" marks a missing name. The field then stays an empty string rather
						// than being decrypted.
						if (!patientName.equals("None"))
						{
							String keyC = "";
							TxtEncrypter encrypterC = new TxtEncrypter(keyC);
							decryptedName = encrypterC.decrypt(patientName);
						}

						String description = file.getCaseDescription();
						String decryptedDesc = "";
						if (!description.equals("None"))
						{
							String keyC = "";
							TxtEncrypter encrypterC = new TxtEncrypter(keyC);
							decryptedDesc = encrypterC.decrypt(description);
						}
						// The size is converted through a double and truncated, so 1234.9 becomes
						// 1234.
						int fileSize = (int)(Double.valueOf(file.getFileSize()).doubleValue());
						cCase.setPatientName(decryptedName);
						
						// Status 2 shows "Uploaded", 3 "Download in Progress" and 4 "Downloaded".
						// Statuses 5 and 6 show only when a download date is set. Values below 2
						// and all other values are built but not added.
						int fileStatus=file.getFileStatus();
						if (fileStatus == 2)
						{
							show=true;
							cCase.setFileStatus("Uploaded");
						}
						else
						if (fileStatus < 1)
						{
							show=false;
						}
						else
						if (fileStatus == 1)
						{
							show=false;
						}
						else
						if (fileStatus == 4)
						{
							show=true;
							cCase.setFileStatus("Downloaded");
						}
						else
						if (fileStatus == 3)
						{
							show=true;
							cCase.setFileStatus("Download in Progress");
						}
						else
						if (fileStatus == 5 && file.getDownloadDate()>0 )
						{
							show=true;
							cCase.setFileStatus("Deleted");
						}
						else
						if (fileStatus == 6 && file.getDownloadDate()>0 )
						{
							show=true;
							cCase.setFileStatus("Delete in Progress");
						}
						
						if ( show )
						{
							cCase.setReceiverEmail(file.getReceiverEmail());
							// Dates and times of zero or less stay blank. Positive values are
							// formatted by RxTimeTools.
							int timeElem=file.getCreateDate();
							String val="";
							if (timeElem>0) val=RxTimeTools.formatDate(timeElem);
							cCase.setCreateDate(val);
							timeElem=file.getCreateTime();
							val="";
							if (timeElem>0) val=RxTimeTools.formatTime(timeElem);
							cCase.setCreateTime(val);

							timeElem=file.getDownloadDate();
							val="";
							if (timeElem>0) val=RxTimeTools.formatDate(timeElem);
							cCase.setDownloadDate(val);
							timeElem=file.getDownloadTime();
							val="";
							if (timeElem>0) val=RxTimeTools.formatTime(timeElem);
							cCase.setDownloadTime(val);

							cCase.setFileSize(fileSize);
							cCase.setCaseDescription(decryptedDesc);
							cCase.setFileName(file.getFileName());
							m_caseList.add(cCase);						
						}
					}						

				}
			}
			catch (Exception ex)
			{
				// A parse failure returns before the table update, so the table keeps its previous
				// rows.
				ex.printStackTrace();
				System.out.println("Failed to handle serializer");
				return;
			}

			if (m_caseList.isEmpty())
			{
				System.out.println("(DEBUG) case list empty!!!");
			}
					
			// The table gets the new list and then the table and panel are revalidated, so an
			// empty result also reaches the table.
			m_caseTable.setTableData(m_caseList);
			m_caseTable.validate();
			m_TablePanel.validate();
					
		}

		return;
	}
	
	/**
	 * A year and month entry row. The focus listeners limit the year to 1970 to 2100 and the month
	 * to 1 to 12.
	 */
	class YearMonthPanel extends JPanel
	{
		private static final int TEXT_LENGTH = 6;

		RxTextField m_Year;

		RxTextField m_Month;

		public YearMonthPanel()
		{

			BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
			setLayout(layout);

			int FILL_WIDTH = 8;

			m_Year = new RxTextField(TEXT_LENGTH, 4);
			m_Year.setMaxLength(4);
			m_Year.addMinMaxFocusListener(1970.0, 2100.0, this);
			add(m_Year);
			add(Box.createHorizontalStrut(FILL_WIDTH));

			JLabel yearLabel = new JLabel("YEAR");
			add(yearLabel);
			add(Box.createHorizontalStrut(FILL_WIDTH));

			m_Month = new RxTextField(TEXT_LENGTH, 4);
			m_Month.setMaxLength(2);
			m_Month.addMinMaxFocusListener(1.0, 12.0, this);
			add(m_Month);
			add(Box.createHorizontalStrut(FILL_WIDTH));

			JLabel monthLabel = new JLabel("MONTH");
			add(monthLabel);
			add(Box.createHorizontalStrut(FILL_WIDTH));

		}

		/**
		 * Returns -1 when the text is not an integer, for example an empty field. "07" gives 7.
		 */
		public int getMonth()
		{
			int month = -1;
			try
			{
				String strMonth = m_Month.getText();
				month = Integer.parseInt(strMonth);
			}
			catch (Exception ignore)
			{
			}

			return month;
		}

		/**
		 * Returns -1 for text that does not parse, as getMonth does.
		 */
		public int getYear()
		{
			int year = -1;
			try
			{
				String strYear = m_Year.getText();
				year = Integer.parseInt(strYear);
			}
			catch (Exception ignore)
			{
			}

			return year;
		}

		/**
		 * Writes plain decimal text with no padding, so 3 becomes "3".
		 */
		public void setYear(int year)
		{
			m_Year.setText(Integer.toString(year));
		}

		public void setMonth(int month)
		{
			m_Month.setText(Integer.toString(month));
		}

	}
		
	/**
	 * Invoked when property changes, updates JProgress bar
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		
		System.out.println("Property changed event");
		// Only events named progress update the bar and the rate log. All other events are only
		// printed.
		if ("progress" == evt.getPropertyName())
		{

			// The task reports percent done, which fits the bar's 0 to 100 range directly.
			int progress = (Integer) evt.getNewValue();
			m_progressBar.setValue(progress);

			int m_time = RxTimeTools.getTimeInt();
			// The time since the last sample is divided by 1000 into whole seconds. Under one
			// second this gives 0, and no rate is computed. For example, 2500 elapsed gives 2
			// seconds, and 200000 new bytes then give 100000 bytes per second.
			int deltaS = (m_time-m_prevtime)/1000;
			int BytesPerSecond=0;
			if (deltaS>0)
				BytesPerSecond=(m_taskProg.m_Count-m_prevBytes)/deltaS;
			if (BytesPerSecond>0)
			{
				// Remaining bytes divided by the rate give the seconds left. 125 seconds splits
				// into 2 minutes and 5 seconds, and the "#00.###" format pads the 5 to "05".
				int timeLeft=(m_FileSize - m_taskProg.m_Count)/(BytesPerSecond);
				int nMinutes=timeLeft/60;
				int nSeconds=timeLeft-nMinutes*60;
				DecimalFormat nft = new DecimalFormat("#00.###");
				nft.setDecimalSeparatorAlwaysShown(false);
				String szSeconds=nft.format(nSeconds);
				int nDeltaTimeS = (m_time-m_startTime)/1000;
				int nRunMinutes=nDeltaTimeS/60;
				int nRunSecs=nDeltaTimeS-nRunMinutes*60;
				String szSecondsRun=nft.format(nRunSecs);
				System.out.println(String.format("Run time %d:%s   Time left %d:%s" ,nRunMinutes, szSecondsRun, nMinutes, szSeconds));
				System.out.println(String.format("Completed %d kB.   Transfer Rate %d kB/s. \n", m_taskProg.m_Count/1024, BytesPerSecond/1024));
				// The baseline moves only when a positive rate was found. Slow intervals therefore
				// add up into the next sample instead of being lost.
				m_prevtime = m_time;
				m_prevBytes = m_taskProg.m_Count;
				
				validate();
			}
		}
		
	}
}
