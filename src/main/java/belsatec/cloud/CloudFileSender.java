/*
 * Uploads a case file to a cloud service from a small Swing window driven by command-line
 * arguments. The constructor parses the arguments and reads an encrypted password line from
 * standard input, and it records any problem in a shared error flag and text. createGUI then
 * either shows that error or starts the send. Sending runs on its own thread: it can wait for a
 * viewer export folder, then zips the case folder, authenticates, uploads each split zip part and
 * deletes each part locally. A TaskProg worker fires progress events, and propertyChange turns
 * them into the bar value, run time, time left and transfer rate using the worker's byte count
 * m_Count.
 */
package belsatec.cloud;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TxtEncrypter;
import ralradex.tools.zip4jWrapper;

public class CloudFileSender extends JPanel implements PropertyChangeListener {

	/**
	 * Latest time from RxTimeTools.getTimeInt; time differences are divided by 1000 to get
	 * seconds, so values are used as milliseconds.
	 */
	private int						m_time			= 0;
	/**
	 * Time and worker byte count at the previous rate sample; propertyChange measures the rate
	 * against these and then moves both forward.
	 */
	private int						m_prevtime		= 0;
	private int						m_prevBytes		= 0;
	/**
	 * Total bytes of m_fileName, read after zipping; it is the total for the time-left estimate.
	 */
	private int						m_FileSize 		= 0;
	/**
	 * Base for the run time shown by propertyChange, copied from m_time when the send thread
	 * starts.
	 */
	private int						m_startTime		= 0;
	
	private JProgressBar			m_progressBar;
	private JLabel					m_taskOutputField;
	private JLabel					m_taskOutputField2;
	private JLabel					m_taskOutputField3;
	/**
	 * Worker whose progress events drive propertyChange; its m_Count is read as bytes sent so far,
	 * and it is handed to each exportFile call.
	 */
	private TaskProg				m_taskProg;
	private String					m_user			= null;
	private String					m_userp			= null;
	private String					m_ZipPwd		= null;
	private String					m_fileName		= null;
	private String					m_receiver		= null;
	/**
	 * From args[3]; its last two decimal digits give the index of the last split zip part to
	 * upload.
	 */
	private int						m_caseType		= 0;
	private String					m_CaseId;
	private boolean					m_IncludeViewer	= false;
	/**
	 * Written by the constructor, the viewer export timeout and the send thread; the integer parse
	 * checks write m_ErrorStr only when no error is set yet, so the first of those failures is the
	 * one shown.
	 */
	private boolean					m_bError		= false;
    private String					m_ErrorStr		= "";
    private String					m_ErrorStr2		= "";
    private RxLogWriter 			m_logWr;
	
    /**
     * Defaults used unless at least nine arguments are given.
     */
    private String					m_hostName		= "localhost";
    private int						m_nHostPort		= 8080;
	
    /**
     * With fewer than eleven arguments, CloudServices receives a null proxy name and port 0.
     */
    private String					m_ProxyName		= null;
    private int						m_ProxyPort		= 0;
    
    /**
     * Disposed once every part has been uploaded.
     */
    private JFrame 					m_Frame;
    private CloudServices			m_CloudServices;

	public CloudFileSender(JFrame frame, String[] args) {
		super(new BorderLayout());
		
		m_Frame = frame;
		
		// arguments:
		// args[0] = name of cloud user
		// args[1] = "-": the (encrypted) password of cloud user comes as a line on standard input
		// args[2] = full file path + name to be sent
		// args[3] = type
		// args[4] = case Id
		// args[5]  = boolean Include viewer
		// args[6]  = Password to zip file
		//
		// optional
		// args[7]  = hostname
		// args[8]  = hostport
		//
		// optional proxy
		// args[9]  = proxyname
		// args[10]  = proxyport
		//
		
		if(args.length < 7)
		{
			// Nothing else is parsed, and the host and proxy checks below need 9 or 11 arguments,
			// so createGUI only shows this text.
			m_ErrorStr = "Arguments missing";
			m_bError = true;
		}
		else
		{
			m_user = args[0];
			try
			{
				TxtEncrypter encrypter = new TxtEncrypter(20, null);
				// Takes one UTF-8 line from standard input and decrypts it; args[1] is not read.
				// Any exception marks a password error, but parsing goes on.
				m_userp = encrypter.decrypt(new BufferedReader(new InputStreamReader(System.in, "UTF-8")).readLine());	
				
			}
			catch (Exception ex)
			{
				m_ErrorStr = "Password problem";
				m_bError = true;
			}
			
			m_fileName = args[2];
			// Turns each doubled backslash into a single one, e.g. C:\\tmp\\case.zip becomes
			// C:\tmp\case.zip.
			if(m_fileName.contains("\\\\"))
				m_fileName = m_fileName.replace("\\\\", "\\");
			
	        try
	        {
	        	// A non-integer keeps type 0 and records an error only if none was recorded
	        	// before.
	        	m_caseType = Integer.parseInt(args[3]);
	        }
	        catch (NumberFormatException ex)
	        {
	            if(!m_bError)
	            {	
		            m_ErrorStr = "Argument 4 is not an integer " + args[3];
            	    m_bError = true;
		        }
	        }
	        
	        m_CaseId = args[4];
	        
	        try
	        {
	        	m_IncludeViewer = Boolean.valueOf(args[5]);
	        }
	        catch (Exception ex)
	        {
            	m_ErrorStr = "Argument 6 is not an boolean";
	        	m_bError = true;
	        }
	        
	        String logFile = m_fileName + ".log";
	        // The log sits beside the case file, e.g. case.zip gives case.zip.log, and is opened
	        // before the send writes to it.
	        RxLogWriter.openLogFile(logFile, false);
			
			m_ZipPwd = args[6];
		}
		
		// Host and port are read together; a port that fails to parse leaves 8080.
		if(args.length >= 9)
		{
			m_hostName = args[7];
			
	        try
	        {
	        	m_nHostPort = Integer.parseInt(args[8]);
	        }
	        catch (NumberFormatException ex)
	        {
	            if(!m_bError)
	            {	
		            m_ErrorStr = "Argument 8 is not an integer. Host port";
            	    m_bError = true;
		        }
	        }
		}
		
		// Proxy name and port are read together; a port that fails to parse leaves 0.
		if(args.length >= 11)
		{
			m_ProxyName = args[9];
			
	        try
	        {
	        	m_ProxyPort = Integer.parseInt(args[10]);
	        }
	        catch (NumberFormatException ex)
	        {
	            if(!m_bError)
	            {	
		            m_ErrorStr = "Argument 10 is not an integer. Proxy port";
            	    m_bError = true;
		        }
	        }
		}
		
		// Besides building the panel, this starts the upload when no argument error was found.
		createGUI();
	}

	void createGUI() 
	{
		// Stacks the version row, the three status labels and the progress bar vertically with
		// fixed gaps.
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(25,25,25,25));

	    JLabel myOSName = new JLabel("Operating System:   ");
        
	    JPanel panelVersion = PanelFactory.createEmptyPanel(0);
	      
	   	   JLabel versionNumber = new JLabel("Program Version:  3.0.0.B   build 1");
	       
	       panelVersion.add(versionNumber);

	       add(panelVersion);
	       
	       add(Box.createVerticalStrut(10));
		Dimension dim = new Dimension(10,200);
	    	m_taskOutputField = new JLabel("---");
	    	m_taskOutputField.setMinimumSize(dim);
	    	m_taskOutputField2 = new JLabel("---");
	    	m_taskOutputField3 = new JLabel("...");
		add(m_taskOutputField);
		add(Box.createVerticalStrut(2));
		add(m_taskOutputField2);
		add(Box.createVerticalStrut(4));
		add(m_taskOutputField3);
		add(Box.createVerticalStrut(4));
		m_taskOutputField3.setVisible(false);
		    
	        m_progressBar = new JProgressBar(0, 100);
	        m_progressBar.setValue(0);
	        m_progressBar.setStringPainted(true);

	        // On an argument error the texts are shown and the method returns before the bar is
	        // added, so no upload starts and the window stays open.
	        if(m_bError)
	        {
	        		m_taskOutputField.setText(m_ErrorStr);
	        		m_taskOutputField2.setText(m_ErrorStr2);
	        		
	        		return;
	        }

	        add(m_progressBar);


		add(Box.createVerticalStrut(4));


	        startFileSend();
	}
	
	private void startFileSend()
	{
		// Both samples start at the same moment, so the first rate covers the time since this
		// call.
		m_time = RxTimeTools.getTimeInt();
		m_prevtime	= RxTimeTools.getTimeInt();
		m_prevBytes = 0;
		m_taskProg  = new TaskProg();
		
        // Instances of javax.swing.SwingWorker are not reusuable, so
        // we create new instances as needed.
		m_taskProg.setWaiting(true);
		// The listener is registered before execute, so events from the start of the worker reach
		// propertyChange.
		m_taskProg.addPropertyChangeListener(this);
		m_taskProg.execute();

		RxLogWriter.writeLogMsg("Hostname: " + m_hostName + " Hostport: " + m_nHostPort);
		
	    // Built before the thread starts, so the thread uses the host and proxy settings fixed by
	    // the constructor.
	    m_CloudServices = new CloudServices(m_hostName, m_nHostPort, m_ProxyName, m_ProxyPort);
		
		// The upload runs off the event dispatch thread so that the blocking steps below do not
		// freeze the window; each failure path cancels the worker and returns, which leaves the
		// window open with a message.
		Thread send = new Thread(new Runnable()
        {
			public void run()
			{
				try
				{
					Thread.sleep(500);
					
					m_taskOutputField.setText("Start time " + Integer.toString(m_time));
					RxLogWriter.writeLogMsg("Start time " + Integer.toString(m_time), true);
					// From here on, propertyChange computes run time as m_time minus this value.
					m_startTime = m_time;
					
					if(m_IncludeViewer)
					{
						// Blocks for up to 15 minutes; a timeout shows up only through m_bError.
						trackViewerExport();
						if(m_bError)
						{
							m_taskProg.cancel(true);
							m_taskOutputField.setText("Viewer export not completed");
							m_taskOutputField2.setText("Can not send file!");
							RxLogWriter.writeLogMsg("Viewer export not completed", true);
							return;
						}
					}
					
					// A false result means the images folder could not be listed. If the worker is
					// still running, it is cancelled and the thread waits 6 s before ending, so
					// the failure text from createZipFile stays on screen.
					if(!createZipFile() && !m_taskProg.isDone())
					{
		     			m_taskProg.cancel(true);
		     			System.out.println("Try to cancel task");
		     			Thread.sleep(6000);
					
						return;
					}

					
					File file;
					file = new File(m_fileName);
					
					if(file == null)
					{
				        m_ErrorStr = "File '" + m_fileName + "'";
				        m_ErrorStr2 = "NOT found! Can not send file!";
				        m_bError = true;
						return;						
					}
					
					// Read only after the zip has been written, so it is the size of the finished
					// case file.
					m_FileSize = (int)file.length();
					
					if(m_FileSize < 1)
					{
				        m_ErrorStr = "File '" + m_fileName + "'";
				        m_ErrorStr2 = "size null! Can not send file!";
				        m_bError = true;
					}

		     		
					// The worker gets the total and leaves its waiting state only once the size is
					// known.
					m_taskProg.SetFileSize(m_FileSize);
					m_taskProg.setWaiting(false);
					
					
					RxLogWriter.writeLogMsg("Starting uploading: " + m_fileName, true);
					RxLogWriter.writeLogMsg("File size (bytes): " + Integer.toString(m_FileSize), true);
					
			    	    // Only a result of 200 counts as success; any other code stops the send
			    	    // before any part is uploaded.
			    	    int nRet =  m_CloudServices.authenticate(m_user, m_userp);
			    	    
			    	    if(nRet != 200)
			    	    {
		         			System.out.println("Try to cancel task");
		         			m_taskProg.cancel(true);
			 			m_taskOutputField.setText("Authentication of user " + m_user + " failed!");
			 			m_taskOutputField2.setText("Can not send file! Wrong password? Or cloud server down? ");
			 			Thread.sleep(2000);

			 			RxLogWriter.writeLogMsg("Authentication of user " + m_user + " failed!", true);
			 			
			    		return;
			    	    }

			    	    //
			    	    //	file index 0     --> .zip
	    	          	//	file index 1-9   --> .z01 ...
			    	    //	file index >= 10 --> .z10 ...
			    	    //   	
			    	    
			    	    int fileNum		= 0;
			    	    // Index of the last part, i.e. the remainder of the type divided by 100:
			    	    // 1203 - 12*100 = 3, so parts 0 to 3 (four files) are sent; a negative
			    	    // type such as -5 gives -5 and is rejected below.
			    	    int fileNums	= (m_caseType - (m_caseType / 100) * 100);
			    	    
			    	    if(fileNums > 99)
			    	    	fileNums = fileNums - 100;  
			    	    
			    	    // More than ten extra parts only log a warning, e.g. 11 gives 12 files,
			    	    // and the upload continues.
			    	    if(fileNums > 10)
			    	    {
			    	    		RxLogWriter.writeLogMsg("Warning: total number of " + Integer.toString(fileNums + 1) + " files > 10");
			 			m_taskOutputField2.setText("Warning: Total number of  " + Integer.toString(fileNums + 1) + " files > 10");
			    	    }
			    	    
			    	    if(fileNums < 0)	// min 1
			    	    {
			    	    		RxLogWriter.writeLogMsg("ERROR: File nums < 1. Case type ID: " + Integer.toString(m_caseType));
				    	    		m_taskProg.cancel(true);
			 			m_taskOutputField.setText("ERROR: File nums < 1. Case type ID: " + Integer.toString(m_caseType));
			 			m_taskOutputField2.setText("Can not send file!");
			 			
						return;
			    	    }
		    	    		RxLogWriter.writeLogMsg("Sending total number of " + Integer.toString(fileNums + 1) + " files. Case type ID: " + Integer.toString(m_caseType));
				    	    
			    	    int nRes = 0;
		    	    		
		    	    		String sendFileName = null;
		    	    		
		    	    		// The base is cut at the last dot, so /tmp/case.zip gives /tmp/case
		    	    		// and part 3 becomes /tmp/case.z03; without a dot, lastIndexOf returns
		    	    		// -1 and substring throws, which lands in the catch below.
		    	    		int numSuff = m_fileName.lastIndexOf(".");
		    	    		String fileNamebase = m_fileName.substring(0, numSuff);
		    	    		
			    	    for(int i = 0; i <= fileNums; i++)
			    	    {
		    	    			if(i == 0)
		    	    				sendFileName = fileNamebase + ".zip";
		    	    			else if(i > 0 && i < 10)
		    	    				sendFileName = fileNamebase + ".z0" + Integer.toString(i);
		    	    			else
		    	    				sendFileName = fileNamebase + ".z" + Integer.toString(i);
		    	    				
		    	    		RxLogWriter.writeLogMsg("Sending file: " + sendFileName, true);
			    	    		
			    	    		
			    	    	    // Each part goes with the case type, its index i and the worker.
			    	    	    nRes =  m_CloudServices.exportFile(sendFileName, m_caseType, i, m_taskProg);
			    	    
			    	    	    // The first failed part stops the loop; earlier parts are already
			    	    	    // deleted locally, and later ones stay on disk.
			    	    	    if(nRes != 200)
			    	    	    {
			    	    	    		m_taskOutputField.setText("Error when sending file :" + Integer.toString(nRes));
			 		 			m_taskOutputField2.setText(sendFileName + " not found?");
			 		 			RxLogWriter.writeLogMsg(" Error when sending file : " + sendFileName + " Err: " + Integer.toString(nRes), true);
			 		 			m_taskProg.cancel(true);
			    	    	    		return;
			    	    	    }



			    	    
					File fSend;
					
					fSend = new File(sendFileName);
					if(fSend != null)
					{
						RxLogWriter.writeLogMsg("Deleting file: " + sendFileName);
						// A part is deleted only after its upload returned 200; a failed delete is
						// logged and the loop goes on.
						boolean bSucc = fSend.delete();
						if(!bSucc)
							RxLogWriter.writeLogMsg("Deleting FAILED");

			    	    		}
			    	    		else
			    	    			RxLogWriter.writeLogMsg("Could not find file \"" + sendFileName + "\" for deleting purpose");

				   }
					
		     		m_time = RxTimeTools.getTimeInt();

					RxLogWriter.writeLogMsg("End time " + Integer.toString(m_time), true);
					
					try
					{
						// The 2 s pause keeps the final state visible before the frame goes away.
						Thread.sleep(2000);
		    	    		m_Frame.dispose();
					}
					catch (InterruptedException ignore)
					{
					}
		    	    	
		     		// Stops the worker if it is still running after all parts are sent.
		     		if(!m_taskProg.isDone())
		     		{
		     			m_taskProg.cancel(true);
		     			System.out.println("Try to cancel task");
		     		}

				} 
				catch (Exception ex)
				{
					// Any exception from the steps above ends here, including an interrupted
					// sleep; the message is logged, and the failure text is shown for 2 s only
					// while the worker is still running.
					RxLogWriter.writeLogMsg(ex.getMessage(), true);
				    if(!m_taskProg.isDone())
				 	{
				 		m_taskProg.cancel(true);
				 		System.out.println("Try to cancel task");

				 		m_taskOutputField.setText("ERROR: Package generation failed!");
				 		m_taskOutputField2.setText("Can not send file!");
				 	    try
				 	    {
				 	    		Thread.sleep(2000);
				 		} 
				 	    catch (InterruptedException e)
				 	    {
				 	    }
				 }
		     		
		     		
				}
			}
        });
		
		send.start();
	}
	
	/**
	 * Polls the temp folder named after the case id every 4 s. An export counts as finished when
	 * the folder holds at least ten entries, one of them named config.ini. After 900000 ms (15
	 * min) it gives up and sets m_bError, which the send thread checks right after this returns.
	 */
	private void trackViewerExport()
	{
		Calendar c = Calendar.getInstance();

		//Set time in milliseconds
		long startTime = c.getTimeInMillis();
		int maxTime = 900000;	// 15 min
		// The case id is appended straight to the temp directory path, so the same folder is used
		// by createZipFile.
		String folderName = System.getProperty("java.io.tmpdir") + m_CaseId;
		
		 m_taskOutputField.setText("Exporting viewer");
  		 RxLogWriter.writeLogMsg("tracking viewer export", true);
	     
		 m_progressBar.setValue(0);
		 
		 boolean exportDone = false;
		 File folder = new File(folderName);
		 int fileCnt = 0;
		 
		 while(!exportDone)
		 {
			 long now = Calendar.getInstance().getTimeInMillis();
		     
			 RxLogWriter.writeLogMsg("time spent " + (now - startTime) + " maxTime " + maxTime, true);

			 
			 if(now - startTime < maxTime)
			 {
				 String[] list = folder.list();
				 
				 // the export folder may not exist yet
				 fileCnt = (list != null) ? list.length : 0;
				 
				 // Below ten entries the bar shows 10 per entry, e.g. 7 entries give 70; at ten or
				 // more the bar stays as it is and only config.ini ends the wait.
				 if(fileCnt >= 10)
				 {
					 int i = 0;
					 for(i = 0; i < list.length; i++)
					 {
						 
						 RxLogWriter.writeLogMsg("file " + i + " " + list[i], true);
						 System.out.println("file " + i + " " + list[i]);
						 
						 if(list[i].equals("config.ini"))
						 {
							 exportDone = true;
							 break;
						 }
							 
					 }
						 
				 }
				 else
					 m_progressBar.setValue(fileCnt * 10);
				 
			     try
				 {
					// The pause also runs after config.ini is found, so the method returns about 4
					// s after the export is seen.
					Thread.sleep(4000);
				 }
				 catch (InterruptedException e)
				 {
				 }
			 }
			 else
			 {
		         m_bError = true;
		         break;
			 }
		 }
		
	}
	
	/**
	 * Builds the zip at m_fileName from the case folder in the temp directory. With the viewer it
	 * adds the whole folder; otherwise it adds the images subfolder's files except .txt and .xml,
	 * plus the case XML. It returns false only when the images folder cannot be listed; failures
	 * to create or add entries are just logged.
	 */
	private boolean createZipFile()
	{
		boolean bResult = true;
		String folder = System.getProperty("java.io.tmpdir") + m_CaseId;
		RxLogWriter.writeLogMsg("folder " + folder, true);
		
		RxLogWriter.writeLogMsg("zip file creation " + m_fileName, true);
	     m_taskOutputField.setText("Creating zip file");
	     m_progressBar.setValue(0);
	      	
			zip4jWrapper zipWrap = null;
		    try
		    {
		        // If construction throws, zipWrap stays null, and each branch below checks for
		        // that before adding.
		        zipWrap = new zip4jWrapper(m_fileName);
	    	    		RxLogWriter.writeLogMsg("File creation done", true);
			}
		    catch (Exception exxZip)
		    {   
			    RxLogWriter.writeLogMsg("Could not create a case file: " + m_fileName, true);
			}
	        
		    
		    if(m_IncludeViewer == true)
		    {
		    	 	RxLogWriter.writeLogMsg("Viewer included", true);
		    	 	
		    	 	m_progressBar.setValue(50);
		    	 	
		    	 	if(zipWrap == null || !zipWrap.addFolder(folder))
		    	 		RxLogWriter.writeLogMsg("Failed to ZIP folder " + folder, true);
				
		    	 	m_progressBar.setValue(100);
		    }
		    else
		    {	
	    	    		RxLogWriter.writeLogMsg("File creation done", true);
			File imagesFolder = new File(folder + FileTools.getFileSeparator() + "images");
			
			RxLogWriter.writeLogMsg("Image folder " + imagesFolder.getAbsolutePath(), true);
			File[] files = imagesFolder.listFiles();
			
			if(files != null)
			{

				// Each image and the XML step move the bar by this much: 9 images give 100/10 =
				// 10, and 6 images give 100/7 = 14, i.e. 98 in total before the final 100.
				int progPart = 100 / (files.length + 1);
			     
				if(zipWrap != null)
				{
			  
				     for(int i = 0; i < files.length; i++)
				     {
				    	 	File f = files[i];
				    	 	
						RxLogWriter.writeLogMsg("Handling file " + f.getAbsolutePath(), true);
				    	 	
				    	 	try
				    	 	{
					    	 	// .txt and .xml files are not added, yet the loop below still
					    	 	// deletes them.
					    	 	if(!f.getName().endsWith(".txt") && !f.getName().endsWith(".xml"))
					    	 	{
						    	 	if(!zipWrap.addFile(f))
							    	    	{
								    	 	RxLogWriter.writeLogMsg("Failed to add image " + f.getName() + " to case file!", true);
							    	    	}
					    	 	}
				    	 	}
				    	 	catch (Exception exp)
				    	 	{
				    	 		RxLogWriter.writeLogMsg("Could not add file to zip \n" + exp.getMessage(), true);
				    	 	}
				    	 	
				    	 	m_progressBar.setValue(m_progressBar.getValue() + progPart);
				    }
			 
	
					File zipFile= new File(m_fileName);
					// The XML is expected in the temp directory under the zip's name, e.g.
					// case42.zip gives case42.xml there.
					File xmlFile = new File(System.getProperty("java.io.tmpdir") + zipFile.getName().replace(".zip", ".xml"));
					if(!zipWrap.addFile(xmlFile))
						RxLogWriter.writeLogMsg("Failed to add XML file " + xmlFile.getAbsolutePath() + " to case!", true);
				    m_progressBar.setValue(m_progressBar.getValue() + progPart);
				}
		    
			// When the case file exists, every file in the images folder is deleted, including those that failed to be added.
			for(int i = 0; zipWrap != null && i < files.length; i++)
			{
				File f = files[i];
				if(!f.delete())
					RxLogWriter.writeLogMsg("Could not remove content file", true);
			}
			
			m_taskOutputField.setText("Case file created");
			RxLogWriter.writeLogMsg("Case file created");
			}
			else
			{
				RxLogWriter.writeLogMsg("FAILURE: Case file not created.");
				RxLogWriter.writeLogMsg("because no files for the package!");
				m_taskOutputField.setText("FAILURE: Case file not created.");
				m_taskOutputField2.setText(" - No files for the package!");
				bResult = false;
			}

			// The bar ends at 100 even when integer division left a remainder or the folder could
			// not be listed.
			m_progressBar.setValue(100);
		    } // not viewer
		    
		    RxLogWriter.writeLogMsg("createZipFile method end", true);

		    return bResult;
	}
	
    /**
     * Invoked when the progress property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) 
    {
    	System.out.println("Property changed event");
    	
    		// Only progress events update the display; others only print the line above.
    		if ("progress" == evt.getPropertyName())
    		{
    	        int progress = (Integer) evt.getNewValue();
    	        
    	        m_progressBar.setValue(progress);
    	        m_time = RxTimeTools.getTimeInt();
    	        
    	        // The difference is turned into whole seconds, e.g. 2500 gives 2.
    	        int deltaS = (m_time - m_prevtime) / 1000;
    	        
    	        // Events less than a second apart would give 0 and a division by zero below, so 1
    	        // is used instead.
    	        if(deltaS == 0)
    	        		deltaS = 1;
    	        
    	        int	BytesPerSecond = 1;
    	        
    	        // Bytes per second since the last sample, e.g. 4,000,000 minus 2,000,000 over 2 s
    	        // gives 1,000,000.
    	        BytesPerSecond = (m_taskProg.m_Count - m_prevBytes) / deltaS;
    	        
    	        
    	        // With zero or negative progress nothing is shown and the samples are not moved,
    	        // so the next event measures over a longer span.
    	        if(BytesPerSecond > 0)
    	        {
    	        	
    	        	// Remaining bytes divided by the rate, e.g. (10,000,000 - 4,000,000) /
    	        	// 1,000,000 = 6 s, shown as 0:06.
    	        	int timeLeft = (m_FileSize - m_taskProg.m_Count) / BytesPerSecond;
    	        	int nMinutes = timeLeft / 60;
    	        	int nSeconds = timeLeft - nMinutes * 60;
    	        	
    	        	// Pads to at least two digits, so 6 seconds formats as 06.
    	        	DecimalFormat nft = new DecimalFormat("#00.###");
    	        	nft.setDecimalSeparatorAlwaysShown(false);
    	        	
    	        	String szSeconds = nft.format(nSeconds);
    	        	

    	        	// Run time counts from m_startTime, not from the last sample, e.g. 125 s shows
    	        	// as 2:05.
    	        	int nDeltaTimeS		= (m_time - m_startTime) / 1000;
		    int nRunMinutes		= nDeltaTimeS / 60;
		    int nRunSecs		= nDeltaTimeS - nRunMinutes * 60;
		    String szSecondsRun = nft.format(nRunSecs);

	    	        		m_taskOutputField.setText(String.format("Run time %d:%s   Time left %d:%s", nRunMinutes, szSecondsRun, nMinutes, szSeconds));
	        		
	        		// Bytes and rate become kB by integer division by 1024, so 1,000,000 B/s shows
	        		// as 976 kB/s.
	        		m_taskOutputField2.setText(String.format("Completed %d kB.   Transfer Rate %d kB/s. \n", 
		     			 			 	m_taskProg.m_Count / 1024,
		     			 			 	BytesPerSecond / 1024));
	     			
		     	
		     	// The current time and count become the base for the next rate.
		     	m_prevtime = m_time;
		     	m_prevBytes = m_taskProg.m_Count;
		     	
		     	// Re-lays out the panel after the label texts change length.
		     	validate();

    	        }
    	    } 

    	        
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    private static void createAndShowGUI(String[] args) 
    {
        //Make sure we have nice window decorations.
        UITools.setRomexisLookAndFeel();

        //Create and set up the window.
        JFrame frame = new JFrame("File Cloud Uploader");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Create and set up the content pane.
        JComponent newContentPane = new CloudFileSender(frame, args);
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);    
	}

    /**
     * Only schedules GUI creation on the event dispatch thread; the upload later moves to its own
     * thread.
     */
    public static void main(String[] args) 
    {
    	// Copied to a final local so that the anonymous Runnable can capture it.
    	final String[] argSS = args;
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run()
            {
                createAndShowGUI(argSS);
            }
        });
}
}
