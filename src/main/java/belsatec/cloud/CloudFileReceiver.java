package belsatec.cloud;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;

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

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TxtEncrypter;

// Shows xfer rates and time left

public class CloudFileReceiver extends JPanel
                             implements PropertyChangeListener    
{
  private int m_time = 0;
  private int m_prevtime = 0;
  private int m_prevBytes = 0;
  private int m_FileSize = 0;
  private int m_startTime = 0;
  private JProgressBar m_progressBar;
  private JLabel m_taskOutputField;
  private JLabel m_taskOutputField2;
  private JLabel m_taskOutputField3;
  private TaskProg m_taskProg;
  private JFrame m_frame;
  private String m_user = null;
  private String m_userp = null;  // DECRYPTED
  private String m_email = null;
  private String m_fileName = null;
  private String m_receiver = null;
  private int    m_caseType = 0;
  private boolean m_bError = false;
  private String m_ErrorStr = "";
  private String m_ErrorStr2 = "";
  private RxLogWriter m_logWr;
  
  /**
   * Expected args: 0 user, 1 "-" (the encrypted password comes as a line on standard input), 2 file
   * name, 3 case type, 4 email, 5 file size in kB. With fewer than six, only the error text is shown.
   */
  public CloudFileReceiver(JFrame frame, String[] args)
  {
    super(new BorderLayout());
    String logFile = "C:\\Documents and Settings\\user.EXAMPLE\\Local Settings\\Temp\\XXXX.log";
    RxLogWriter.openLogFile(logFile, true);
    RxLogWriter.writeLogMsg("Konstruktorin kutsu",false);   
    m_frame = frame;
    // args[0..5] are all read below
    if (args.length <6) {
      m_ErrorStr = "Arguments missing"; 
      m_bError = true;
    }
    else {
      m_user = args[0];
      try {
        TxtEncrypter encrypter = new TxtEncrypter(20, null);
        m_userp = encrypter.decrypt(new java.io.BufferedReader(new java.io.InputStreamReader(System.in, "UTF-8")).readLine());
      }
      catch (Exception ex) {
        m_ErrorStr = "Password problem";
        m_bError = true;
      }
      m_fileName = args[2];
      // Collapses doubled backslashes, so a\\b becomes a\b.
      if (m_fileName.contains("\\\\")) {
        m_fileName = m_fileName.replace("\\\\", "\\");
      }
      try {
        m_caseType = Integer.parseInt(args[3]); 
        // kB to bytes, e.g. 500 gives 512000. Values of 2097152 kB or more overflow int.
        m_FileSize = Integer.parseInt(args[5])*1024;
      }
      catch (NumberFormatException ex) {
        // Only the first error is kept, so a password error wins. When args[3] fails, args[5] is
        // never parsed and m_FileSize stays 0.
        if (!m_bError) {
          m_ErrorStr = "Argument 4 is not an integer";
          m_bError = true;
        } 
      }
      m_email = args[4];
      RxLogWriter.writeLogMsg(m_ErrorStr,false);  
    }
    
    createGUI();                
  }
  
  void createGUI()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(20,55,25,25));
    
    JLabel operatingSystem = new JLabel("Operating System:   " );
    
    JPanel panelVersion = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);   
    JLabel versionNumber = new JLabel("Program Version:  2.9.0.R   build 1");
    panelVersion.add(versionNumber);
    add(panelVersion);
    add(Box.createVerticalStrut(10));

    Dimension dim = new Dimension(10,200);
    m_taskOutputField = new JLabel("---");
    m_taskOutputField.setMinimumSize(dim);
    m_taskOutputField2 = new JLabel("---");
    m_taskOutputField3 = new JLabel("...");
    add(m_taskOutputField);
    add(Box.createVerticalStrut(2));  // Otherwise they come together
    add(m_taskOutputField2);
    add(Box.createVerticalStrut(4));
    add(m_taskOutputField3);
    add(Box.createVerticalStrut(4));
    m_taskOutputField3.setVisible(false);
    
    m_progressBar = new JProgressBar(0, 100);
    m_progressBar.setValue(0);
    m_progressBar.setStringPainted(true);

    // On error neither the progress bar nor the fetch is started.
    if (m_bError) {
      m_taskOutputField.setText(m_ErrorStr);
      m_taskOutputField2.setText(m_ErrorStr2);
    } 
    else {
      add(m_progressBar);
      add(Box.createVerticalStrut(4));
     
      startFileFetch();
    }
    
  }
  
  /**
   * Starts the progress task, then fetches the parts of the case on a separate thread (into the
   * folder of the file name when it names one, else into the temp folder) from the cloud that
   * PMCloudSettings.ini names, else from localhost:8080.
   */
  private void startFileFetch()
  {
    m_time = RxTimeTools.getTimeInt();
    m_prevtime = m_time;
    m_startTime = m_time;
    m_prevBytes = 0;
    m_taskProg = new TaskProg();
    m_taskProg.SetFileSize(m_FileSize);
    m_taskProg.addPropertyChangeListener(this);
    m_taskProg.execute();
    final CloudServices cloudServices = new CloudServices("localhost", CloudServices.nUnSecurePort, null, 0);

    Thread fetch = new Thread(new Runnable() {
      public void run() {
        try {
          m_taskOutputField.setText("Start time " + Integer.toString(m_time));
          RxLogWriter.writeLogMsg("Start time " + Integer.toString(m_time), true);
          // TaskProg shows no progress for a size below 1; the parts are fetched all the same.
          if (m_FileSize < 1) {
            m_taskOutputField2.setText("File size null! No progress shown.");
          }
          if (cloudServices.authenticate(m_user, m_userp) != 200) {
            m_taskProg.cancel(true);
            m_taskOutputField.setText("Authentication of user " + m_user + " failed!");
            m_taskOutputField2.setText("Can not receive file! Wrong password? Or cloud server down? ");
            RxLogWriter.writeLogMsg("Authentication of user " + m_user + " failed!", true);
            return;
          }
          // As in the sender: the last two digits of the case type give the number of parts
          // after the .zip (.z01 ...).
          int fileNums = (m_caseType - (m_caseType / 100) * 100);
          if (fileNums > 99) {
            fileNums = fileNums - 100;
          }
          File target = new File(m_fileName);
          String fileNamebase = target.getName().substring(0, target.getName().lastIndexOf("."));
          for (int i = 0; i <= fileNums; i++) {
            String partName = fileNamebase + (i == 0 ? ".zip" : i < 10 ? ".z0" + i : ".z" + i);
            RxLogWriter.writeLogMsg("Receiving file: " + partName, true);
            int nRes = cloudServices.importFile(m_email, partName, i, m_taskProg);
            if (nRes != 200) {
              m_taskOutputField.setText("Error when receiving file :" + Integer.toString(nRes));
              m_taskOutputField2.setText(partName + " not found?");
              RxLogWriter.writeLogMsg(" Error when receiving file : " + partName + " Err: " + Integer.toString(nRes), true);
              m_taskProg.cancel(true);
              return;
            }
            if (target.getParentFile() != null) {
              Files.move(new File(System.getProperty("java.io.tmpdir") + partName).toPath(),
                  new File(target.getParentFile(), partName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
          }
          m_time = RxTimeTools.getTimeInt();
          RxLogWriter.writeLogMsg("End time " + Integer.toString(m_time), true);
          Thread.sleep(2000);
          m_frame.dispose();
          if (!m_taskProg.isDone()) {
            m_taskProg.cancel(true);
          }
        }
        catch (Exception ex) {
          RxLogWriter.writeLogMsg(ex.getMessage(), true);
          m_taskProg.cancel(true);
          m_taskOutputField.setText("ERROR: Receiving the case failed!");
          m_taskOutputField2.setText("Can not receive file!");
        }
      }
    });
    fetch.start();
  }
  
  /**
   * Invoked when task's progress property changes.
   */
  public void propertyChange(PropertyChangeEvent evt) 
  {
    System.out.println("Property changed event");
    // This is an identity comparison, so it matches only when the property name is the same
    // interned string as this literal.
    if ("progress" == evt.getPropertyName()) {
      int progress = (Integer) evt.getNewValue();
      m_progressBar.setValue(progress);
      m_time = RxTimeTools.getTimeInt();
      // Whole seconds only: events less than a second apart give 0, and the rate below is then
      // taken as 0.
      int deltaS = ((m_time - m_prevtime)/1000);
      int BytesPerSecond = 1;
      BytesPerSecond = deltaS > 0 ? (m_taskProg.m_Count - m_prevBytes)/deltaS : 0;
      // A zero rate skips the update and keeps the previous values, so the next rate covers the
      // longer interval.
      if (BytesPerSecond > 0) {
        // E.g. size 512000, count 102400, rate 20480 gives 20 s, shown as 0:20.
        int timeLeft = (m_FileSize-m_taskProg.m_Count)/BytesPerSecond;
        int nMinutes = timeLeft/60;
        int nSeconds  = timeLeft - nMinutes*60;
        // Pads to at least two digits, so 5 prints as 05.
        DecimalFormat nft = new DecimalFormat("#00.###");
        nft.setDecimalSeparatorAlwaysShown(false);
        String szSeconds = nft.format(nSeconds);
        // Time run
        int nDeltaTimeS = (m_time - m_startTime)/1000;
        int nRunMinutes = (nDeltaTimeS)/60;
        int nRunSecs  = nDeltaTimeS - nRunMinutes*60;
        String szSecondsRun = nft.format(nRunSecs);
        
        m_taskOutputField.setText(String.format("Run time %d:%s   Time left %d:%s", nRunMinutes, szSecondsRun, nMinutes, szSeconds));
        // Both kB figures use integer division and are rounded down.
        m_taskOutputField2.setText(String.format("Completed %d kB.   Transfer Rate %d kB/s. \n", m_taskProg.m_Count/1024, BytesPerSecond/1024));
        m_prevtime = m_time;
        m_prevBytes = m_taskProg.m_Count;
        this.validate();
      } 
    }
  }

  /**
   * Create the GUI and show it.  For thread safety,
   * this method should be invoked from the
   * event-dispatching thread.
   */
  private static void createAndShowGUI(String[] args) {
      //Create and set up the window.
      JFrame frame = new JFrame("File Cloud Downloader");
      // Closing the window ends the whole JVM.
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      //Create and set up the content pane.
      JComponent newContentPane = new CloudFileReceiver(frame, args);
      newContentPane.setOpaque(true); //content panes must be opaque
      frame.setContentPane(newContentPane);

      //Display the window.
      frame.pack();
      frame.setVisible(true);
  }

  public static void main(final String[] args) {
    //Schedule a job for the event-dispatching thread:
      //creating and showing this application's GUI.
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
              createAndShowGUI(args);
          }
      });
    }
}
