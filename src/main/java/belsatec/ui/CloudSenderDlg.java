/*
 * Builds and runs a Swing dialog that packages the current patient's images into a cloud case and
 * hands the upload to a separate Java process. The host application supplies the patient and cloud
 * services at construction. It then fills the image table through setImageData and passes the
 * prepared case through setCaseFiles. setVisible disables Send, and only setCaseFiles enables it
 * again. onSend registers the case and its metadata with the cloud services, starts the external
 * sender on a background thread and closes the dialog. updateSentCases refreshes the Case History
 * section on its own thread, along with the recent-recipient menu and the account space display.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import belsatec.cloud.CloudCaseHistory;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.ProgressTask;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import romexis_laf.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudFilesInventoryXML;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;

import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;

public class CloudSenderDlg extends RxDialog {

    Frame m_Frame;
    
    RxTextField m_SpaceField;
    RxTextField m_CloudUser;
    
    JTextArea m_log;

    
    JButton m_btnTest;
    JButton m_btnUpdateSize;
    JButton m_DeleteButton;
    JButton m_ResentButton;
    JButton m_btnSend;
    
    JButton m_SendButton;
    
    RxTextField m_PackageIdField = null;
    RxTextField m_SendToField = null;
    RxTextField m_TotalSzField = null;
    
    RxTextField m_PatientNameField = null;
    RxTextField m_PatientIDField = null;
    
    JPanel m_ImagesPanel = null;
    JTextArea m_NotesTextArea;
    
    private DefaultTableModel m_NewCaseTableModel;
    private String[] m_NewCaseTableHeaders = new String[]
    {
        RxText.L_IMAGE_TYPE, 
        "Size (KB)",
        "Exposure date",
        "Updated date",
        "Comment"
    };
    private JTable m_ImageTable;
    
    
    String m_strUserName;
    CPatient m_curPatient;
    boolean m_bLogged;
    
    ArrayList m_filesToAdd = null;
    
    /**
     * Base name of the case zip and XML paths built in onSend; setCaseFiles replaces this default.
     */
    String m_CaseName = "no_pm_cloud_case";
    /**
     * Case identifier passed to createCase and to the sender process, and used as the temp
     * subfolder for the viewer export; it stays "none" until setCaseFiles sets it.
     */
    String m_CaseId = "none";

    ImageInfo[] m_ImageInfos;
    
    JPanel m_BasePanel;
    
    private JProgressBar m_ProgressBar = new JProgressBar(0,100);

    private ProgressTask m_task = null;

    private ICloudServices m_CloudServices;

    private JPopupMenu m_EmailList;

    private ActionListener m_MenuListener;

    private JCheckBox m_IncludeViewerBox;

    private IRxApplication m_App;

    /**
     * True selects the 2D type codes (200 or 400) and shows only history cases whose type starts
     * with 2 or 4; false uses 300 or 500 and shows types starting with 3 or 5.
     */
    private boolean m_2DSend = true;

    /**
     * Preferred size shared by the notes area, the log area and the CloudCaseHistory panel.
     */
    private Dimension m_TextAreaSize = new Dimension(100, 50);

    /**
     * Preferred size shared by the image table's scroll pane and the CloudCaseHistory panel.
     */
    private Dimension m_TableSize = new Dimension(100, 80);

    private CloudCaseHistory m_CaseHistory;

    /**
     * Estimated zipped size of the images in KB; each setImageData call rebuilds it from zero.
     */
    private int m_ImageZipEstimate = 0;

    /**
     * Fixed estimate in KB that is added to the package total while Include viewer is ticked.
     */
    private int m_ViewerZipEstimate = 126270;
    
    
    /**
     * Requires the application to have a current patient, because createNewCasePanel reads its ID
     * and name while the GUI is built. The cloud services and the case history are set up before
     * createGUI, because the panels it builds use them.
     */
    public CloudSenderDlg(IRxApplication app, 
            Frame frameOwner, 
            String title, 
            boolean modal, 
            String user,
            boolean show2D)
    {
        super(frameOwner, title, modal);
        
        m_App = app;
    	m_strUserName = user;
    	m_2DSend = show2D;

        m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
    	m_curPatient = m_App.getCurrentPatient();
    	m_CaseHistory = new CloudCaseHistory(m_TableSize, m_TextAreaSize);

        m_Frame = frameOwner;
        getContentPane().setLayout( new BoxLayout(getContentPane(), BoxLayout.Y_AXIS ));
        
        createGUI();

    	setLocationRelativeTo(this);
    }
    
    /**
     * Re-applies the vertical content layout and positions the dialog relative to the given owner
     * frame.
     */
    void intidlg(Frame owner)
    {
        getContentPane().setLayout( new BoxLayout(getContentPane(), BoxLayout.Y_AXIS ));
    	setLocationRelativeTo(owner);
    }

    public JPanel getBasePanel() 
    {
    	return m_BasePanel;    	
    }
       
    /**
     * Stacks four sections top to bottom: New Case, Case History, User Account and Log. The last
     * three each have a header button that hides or shows the section and calls pack, so the
     * dialog shrinks or grows to fit. New Case has a header label but no toggle.
     */
    private void createBasePanel() 
    {
    	m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	m_BasePanel.setBorder( PanelFactory.createFillerBorder(5) );
        
    	// Panel / New Case
        JPanel newCaseGBPanel = createNewCasePanel();
        
        JLabel newCaseLabel = new JLabel("New Case");
        newCaseLabel.setOpaque(false);
        newCaseLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        
        JPanel expNewCasePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expNewCasePanel.setOpaque(false);
        expNewCasePanel.add(newCaseLabel);
       
        
        m_BasePanel.add(expNewCasePanel);
        m_BasePanel.add(newCaseGBPanel);
        m_BasePanel.add(PanelFactory.createSeparatorY());
        
        
        // Panel / Case History
        
        Icon icon = ResImg.loadIcon("i_expand_down.png");
        final JButton expandCaseHistoryButton = new JButton(icon);
        expandCaseHistoryButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        expandCaseHistoryButton.setOpaque(false);
        
        JLabel caseHistoryLabel = new JLabel("Case History");
        caseHistoryLabel.setOpaque(false);
        caseHistoryLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        
        JPanel expCaseHistoryPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expCaseHistoryPanel.setOpaque(false);
        expCaseHistoryPanel.add(caseHistoryLabel);        
        expCaseHistoryPanel.add(expandCaseHistoryButton);
        
        final JPanel casesGBPanel = createCaseHistoryPanel();
        
        m_BasePanel.add(expCaseHistoryPanel);
        m_BasePanel.add(casesGBPanel);
        m_BasePanel.add(PanelFactory.createSeparatorY());
        
        
        expandCaseHistoryButton.addActionListener(new ActionListener()
        {			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// A visible section is hidden and its button gets the down arrow; a hidden one is
				// shown with the up arrow. pack resizes the dialog to the new content either way.
				if(casesGBPanel.isVisible())
	        	{
					expandCaseHistoryButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
					casesGBPanel.setVisible(false);
					pack();
	        	}
	        	else
	        	{
	        		expandCaseHistoryButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
	        		casesGBPanel.setVisible(true);
	        		pack();
	        	}				
			}
		});
        
        // Panel / User Account   
        
        final JButton accountButton = new JButton(icon);
        accountButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        accountButton.setOpaque(false);
        
        JLabel accountLabel = new JLabel("User Account");
        accountLabel.setOpaque(false);
        accountLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        
        JPanel expAccountPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expAccountPanel.setOpaque(false);
        expAccountPanel.add(accountLabel);        
        expAccountPanel.add(accountButton);
        
        final JPanel userAccountGBPanel = createUserAccountPanel();
        
        m_BasePanel.add(expAccountPanel);
        m_BasePanel.add(userAccountGBPanel);
        m_BasePanel.add(PanelFactory.createSeparatorY());
        
        accountButton.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Same toggle rule as Case History, applied to the User Account section.
				if(userAccountGBPanel.isVisible())
	        	{
					accountButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
					userAccountGBPanel.setVisible(false);
					pack();
	        	}
	        	else
	        	{
	        		accountButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
	        		userAccountGBPanel.setVisible(true);
	        		pack();
	        	}				
			}
		});
        
        // Panel / Log
        
        final JButton expandLogButton = new JButton(icon);
        expandLogButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        expandLogButton.setOpaque(false);
        
        JLabel logLabel = new JLabel("Log List");
        logLabel.setOpaque(false);
        logLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
        
        JPanel expLogPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expLogPanel.setOpaque(false);
        expLogPanel.add(logLabel);        
        expLogPanel.add(expandLogButton);        
        
        final JPanel logGBPanel = createLogPanel();
        
        m_BasePanel.add(expLogPanel);
        m_BasePanel.add(logGBPanel);
        
        
        expandLogButton.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				
				// Same toggle rule, applied to the log section.
				if(logGBPanel.isVisible())
	        	{
					expandLogButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
					logGBPanel.setVisible(false);
					pack();
	        	}
	        	else
	        	{
	        		expandLogButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
	        		logGBPanel.setVisible(true);
	        		pack();
	        	}
			}
		});
    }


    /**
     * The OK button is hidden and Cancel is relabelled as close, so the button row offers only
     * onCancel, which disposes the dialog.
     */
    private void createGUI() 
    {
    	// The bar must exist before createBasePanel, because createNewCasePanel adds this instance
    	// to the Send row; setProgress, setCaseFiles and setVisible update it later.
    	m_ProgressBar = new JProgressBar(0,100);
    	createBasePanel();

        getContentPane().add(m_BasePanel);
        addOkCancelPanel();
        m_ButtonOK.setVisible(false);
        m_ButtonCancel.setText(ResImg.L_CLOSE);
        pack();
        validate();
    }

    /**
     * Builds the recipient row, the read-only patient fields, the image table, the notes area, the
     * package size row and the Send row. It dereferences m_curPatient, so a current patient must
     * be set before it runs.
     */
    private JPanel createNewCasePanel() 
    {
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
   
        // Send To / Recent
        
        JPanel sendPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel sendLabel = new JLabel("Send to:");
        m_SendToField = new RxTextField( 40, BoxLayout.X_AXIS);
        m_SendToField.setEditable(true);
        
        m_EmailList = new JPopupMenu();
        
        // One listener is shared by every recent-recipient menu item: choosing an item copies its
        // text into Send to. updateEmailList attaches it to each item it creates.
        m_MenuListener = new ActionListener() 
        {
        	@Override
        	public void actionPerformed(ActionEvent e)
			{
        		JMenuItem menuItem = (JMenuItem) e.getSource();
				m_SendToField.setText(menuItem.getText());
			}
		};
        
        JButton recentButton = new JButton(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				JButton button = (JButton) e.getSource();

				// Opens the recent-recipient popup directly below the button.
				m_EmailList.show(button, 0, button.getHeight());
			}
		});
        
        recentButton.setText("Recent");
        
        sendPanel.add(sendLabel);
        sendPanel.add(PanelFactory.createFillerX(10));
        sendPanel.add(m_SendToField);
        sendPanel.add(PanelFactory.createFillerX(20));
        sendPanel.add(recentButton);
        
        basePanel.add(sendPanel);
        
        basePanel.add(PanelFactory.createFillerY(30));
        
        
        // Patient    
        
        JPanel patientPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel patientLabel = new JLabel("Patient");

        patientPanel.add(patientLabel);
        patientPanel.add(PanelFactory.createFillerX(20));
        
        m_PatientIDField = new RxTextField(20, BoxLayout.X_AXIS);
        m_PatientIDField.setEditable(false);

        String strPatientID = m_curPatient.getExternalID();
        m_PatientIDField.setText(strPatientID);
        
        patientPanel.add(m_PatientIDField);
        patientPanel.add(PanelFactory.createFillerX(20));
        
        m_PatientNameField = new RxTextField(40, BoxLayout.X_AXIS);
        m_PatientNameField.setEditable(false);

        // The name is shown as last name, a space, then first name; onSend and setVisible build it
        // the same way.
        String strPatient = m_curPatient.getLastName() + " " + m_curPatient.getFirstName();
        m_PatientNameField.setText(strPatient);
        
        patientPanel.add(m_PatientNameField);
        
        
        basePanel.add(patientPanel);
        basePanel.add(PanelFactory.createSeparatorY());
        
        // Images table
        
        m_ImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ImagesPanel.setCursor(null);
        
        // Starts with no rows; setImageData replaces the whole data vector and keeps these five
        // column headers.
        m_NewCaseTableModel = new DefaultTableModel(
	            (Object[][]) null,
	            m_NewCaseTableHeaders);
        
        m_ImageTable = new JTable(m_NewCaseTableModel);
        m_ImageTable.setCursor(null);

        m_ImageTable.setPreferredScrollableViewportSize(m_TableSize);
        
        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_ImageTable.getBackground());
        sp.getViewport().add(m_ImageTable);
        sp.setPreferredSize(m_TableSize);
        sp.setCursor(null);
        m_ImagesPanel.add( sp );

        MouseListener mouseListener = new MouseAdapter() 
        {
            @Override
            public void mouseClicked(MouseEvent e) 
            {
                System.out.println("Image selected ");
            }
        };

        m_ImageTable.addMouseListener(mouseListener);

        basePanel.add(m_ImagesPanel);
        basePanel.add(PanelFactory.createSeparatorY());
        
        // Notes
        
        JPanel notesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        JScrollPane scrPanel = new JScrollPane(); 
        m_NotesTextArea = new JTextArea(15,10);
        scrPanel.getViewport().setBackground(m_ImageTable.getBackground());
        scrPanel.getViewport().add(m_NotesTextArea);
        scrPanel.setPreferredSize(m_TextAreaSize);
        
        notesPanel.add(scrPanel);

        basePanel.add(notesPanel);
        basePanel.add(PanelFactory.createSeparatorY());
        
        // Include viewer / package size estimate
        
        JPanel packagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_IncludeViewerBox = new JCheckBox("Include viewer");
        // Recomputes the total whenever the box changes. With images estimated at 800 KB, ticking
        // shows 127070 (800 + 126270) and unticking shows 800 again.
        m_IncludeViewerBox.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				m_TotalSzField.setText(
						String.valueOf(
								m_IncludeViewerBox.isSelected()? 
										m_ViewerZipEstimate+m_ImageZipEstimate:
										m_ImageZipEstimate)
				);
			}
		});
        
        m_IncludeViewerBox.setSelected(false);
        
        packagePanel.add(m_IncludeViewerBox);
        packagePanel.add(Box.createHorizontalGlue());

        JLabel totalSzLabel = new JLabel("Package size estimate");
        packagePanel.add(totalSzLabel);

        m_TotalSzField = new RxTextField(20, BoxLayout.X_AXIS);
        m_TotalSzField.setEditable(false);
        
        // Stays blank until setImageData fills in the estimate; setVisible clears it again.
        m_TotalSzField.setText("");

        packagePanel.add(m_TotalSzField);
        packagePanel.add(PanelFactory.createFillerX(5));
        
        packagePanel.add( new JLabel("KB") );

        basePanel.add(packagePanel);
        basePanel.add(PanelFactory.createSeparatorY());
        
        // Send button
        
        JPanel downloadPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_SendButton = new JButton("Send");
        m_SendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
            	onSend();
            }
        });
         
        downloadPanel.add(PanelFactory.createFillerX());
        downloadPanel.add(m_ProgressBar);     
        downloadPanel.add(PanelFactory.createFillerX(10));
        downloadPanel.add(m_SendButton);
        downloadPanel.add(PanelFactory.createFillerX());

        basePanel.add(PanelFactory.createSeparatorY());
        basePanel.add(downloadPanel);
        basePanel.add(PanelFactory.createSeparatorY());

        return basePanel;
    }
    
    /**
     * Takes the table panel from CloudCaseHistory and appends a right-aligned Delete row below a
     * vertical filler.
     */
    private JPanel createCaseHistoryPanel()
    {	
    	JPanel basePanel = m_CaseHistory.createCaseHistoryPanel();

        m_ResentButton = new JButton("Resent");
        m_ResentButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onResent();
                }
            });

        m_DeleteButton = new JButton(ResImg.L_DELETE);
        m_DeleteButton.addActionListener(new ActionListener()
        {


            @Override
            public void actionPerformed(ActionEvent e) 
            {
            	
                // The file name comes from the current selection in the case history; null means
                // nothing is selected, and then the click does nothing.
                final String filename = m_CaseHistory.getFileName();
                if(filename != null) {
                    int opt = JOptionPane.showConfirmDialog(m_App.getMainFrame(), "Delete file from cloud?", 
                            RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
                    if(opt==JOptionPane.YES_OPTION){
                    	// The case history is put into its deleting state before the request, so
                    	// the view reflects the pending delete while the thread runs.
                    	m_CaseHistory.setDeletingState();                     
                		// The delete request runs on its own thread, so the confirm handler
                		// returns at once. On HTTP 200 it logs success and calls updateSentCases,
                		// which refetches the list on yet another thread. Any other code shows an
                		// error dialog, and exceptions are only printed.
                		Thread deleteThread = new Thread()
		                {
                			@Override
                			public void run() 
			                {
                				try 
		                        {
		                        	int nRes = m_CloudServices.deleteFile(filename);
		                        	if(nRes == 200) 
		                        	{
		                        		m_log.append("Deleted successfully\n");
		                            	updateSentCases();
		                            } 
		                        	else 
		                            {
		                                JOptionPane.showMessageDialog(null, "Cloud connection error? Http error ="+Integer.toString(nRes), "", 
		                                        JOptionPane.ERROR_MESSAGE);
		                            }
		                        } 
		                        catch (Exception e) 
		                        {
		                            e.printStackTrace(System.out);
		                        }
		                   }                           
		                };
		                deleteThread.start();
                    }
                }
            }
        });
        
        JPanel deletePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        deletePanel.add(Box.createHorizontalGlue());
        deletePanel.add(m_DeleteButton);

        basePanel.add(PanelFactory.createFillerY());
        basePanel.add(deletePanel);

    	return basePanel;
    }
    
    
    /**
     * 
     * @return the user name and package space 
     * for the cloud sender account
     */
    private JPanel createUserAccountPanel()
    {
    	
    	JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	
    	JPanel userPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        userPanel.add(new JLabel("User"));
        
        userPanel.add(PanelFactory.createFillerX(10));
        m_CloudUser = new RxTextField(30, BoxLayout.X_AXIS);
        m_CloudUser.setEditable(false);
        
        m_CloudUser.setText(m_strUserName);
        
        userPanel.add(m_CloudUser);
        
        m_btnTest = new JButton("Test Connection");
        m_btnTest.addActionListener(new ActionListener() {
        	
            // Logs two results in turn. The first is the text from onTestConnButton: "Connection
            // OK" on success, otherwise null, which appends as "null". The second is the raw code
            // returned by testCloudContainer.
            public void actionPerformed(ActionEvent e) 
            {
                String ret = onTestConnButton();

                System.out.println(ret);
                m_log.append(ret + "\n");

                int nRes = m_CloudServices.testCloudContainer();
                System.out.println(nRes);
                m_log.append(nRes + "\n");
                validate();
            }
                    
        });
        
        userPanel.add(Box.createHorizontalGlue());
        userPanel.add(m_btnTest);
        basePanel.add(userPanel);
        basePanel.add(PanelFactory.createSeparatorY());
        
        JPanel spacePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);  
        spacePanel.add(new JLabel("Space Size"));
        spacePanel.add(PanelFactory.createFillerX(10));
        m_SpaceField = new RxTextField(30, BoxLayout.X_AXIS);
        m_SpaceField.setEditable(false);
        
        // Placeholder text shown until onGetAccountSize writes the real used / total figures.
        m_SpaceField.setText("650 / 2000");

        spacePanel.add(m_SpaceField);
        spacePanel.add(PanelFactory.createFillerX(5));
        spacePanel.add( new JLabel("KB") );
        
        basePanel.add(spacePanel);
        
        return basePanel;
    }
    
    /**
     * 
     * @return
     * the panel for the log messages
     */
    private JPanel createLogPanel()
    {
        // The log area is read-only for the user; the send, delete, test and sent-case routines
        // append status lines to it.
        JPanel logGBPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
 
        m_log = new JTextArea(15,30);        
        m_log.setEditable(false);

        JScrollPane js = new JScrollPane();
        js.getViewport().add(m_log);
    	js.setPreferredSize(m_TextAreaSize);    	
        
        logGBPanel.add(js);
     
        return logGBPanel;
    }

    @Override
    protected void onOK() {
    }

    @Override
    protected void onCancel() {
        // The relabelled Cancel button ends up here and disposes the dialog.
        close();
    }

    private void close() {
        dispose();
    }

    /**
     * Steps, in order: require a recipient, work out the zip path, pick a case type code, create
     * the case, attach notes, patient name and XML file, then start the background send and
     * dispose the dialog. If createCase does not return 200, none of the later steps run and the
     * dialog stays open with the code in the log.
     */
    protected void onSend() 
    {
        if(m_SendToField.getText().isEmpty()) 
        {
            m_log.append("Set the cloud receiver ID (email address)\n");
            return;
        }

        String caseFileName = null;

        // On Windows the zip goes to a vendor folder under ALLUSERSPROFILE; elsewhere it goes to
        // the Java temp directory. Either way it is named m_CaseName plus .zip.
        if(RxTools.isWindowsOS())
        	caseFileName = System.getenv("ALLUSERSPROFILE")+"\\ExampleVendor\\CloudSender\\"+m_CaseName+".zip";
        else
        	caseFileName = new File(System.getProperty("java.io.tmpdir"), m_CaseName+".zip").getPath();
        
        File caseFile = new File(caseFileName);
        
        // The type code comes from two flags. With the viewer ticked it is 400 for 2D and 500
        // otherwise; unticked it is 200 or 300. onGetSentCases filters the history by the same
        // leading digits.
        int fileType = 0;

        if(m_IncludeViewerBox.isSelected()) 
        {
            if(m_2DSend) 
            {
                fileType = 400;
            }
            else 
            {
                fileType = 500;
            }
        } 
        else 
        {
            if(m_2DSend) 
            {
                fileType = 200;
            }
            else 
            {
                fileType = 300;
            }
        }
        
        // Create new cloud case and upload to cloud server
        
        int nRet = m_CloudServices.createCase(caseFile.getName(), m_SendToField.getText(), fileType, m_CaseId);
        if(nRet == 200)
        {
            System.out.print("Case created");
            m_log.append("Case created\n");

            String notes = m_NotesTextArea.getText();
        	// A description is set only for non-empty notes; its result is printed and does not
        	// stop the send.
        	if(notes.length() > 0) 
            {
        		nRet = m_CloudServices.setDescription(notes, caseFile.getName());
        		if(nRet == 200)
        			System.out.print("Descreption added ok");
        	}

        	nRet = m_CloudServices.setPatientName(m_curPatient.getLastName() + " " + m_curPatient.getFirstName(), caseFile.getName());
            if(nRet == 200)
            	System.out.print("Name added ok");            
            
        	// The XML path is the temp directory string with the case name and .xml appended
        	// directly to it.
        	String XMLFileName = System.getProperty("java.io.tmpdir")+m_CaseName+".xml";
            nRet = m_CloudServices.setXMLFile(caseFile.getName(), XMLFileName);
            
        	// The sender starts on a background thread and the dialog is disposed right
        	// afterwards, so the upload carries on after this window closes.
        	downloadViewerAndSend(caseFileName, fileType);
                
        	dispose();
        }
        else
        {
            System.out.print("Case creation FAILED: " + Integer.toString(nRet));
            m_log.append("Case creation FAILED:  " + Integer.toString(nRet) + "\n");
        }
    }

    /**
     * Runs sendFile first. Then, if Include viewer is ticked and the viewer executable is not yet
     * in the temp subfolder named after the case ID, it exports the case with the viewer into that
     * folder. sendFile returns once the process has started, so the export runs while the sender
     * may still be working. Exceptions are printed and end the thread.
     */
    private void downloadViewerAndSend(final String caseFileName, final int fileType){
        Thread sendThread = new Thread() 
        {
            @Override
            public void run() 
            {
                try 
                {
                    sendFile(caseFileName, fileType);
                    if(m_IncludeViewerBox.isSelected()) 
                    {
                    	String folder = System.getProperty("java.io.tmpdir")+FileTools.getFileSeparator()+m_CaseId;
                    	
                        File prv = new File(folder+FileTools.getFileSeparator()+"Romexis_Viewer.exe");
                        
                        if(!prv.exists()) 
                        {
                            ExportTools.exportWithViewer(CloudSenderDlg.this, folder, m_App, null, 0,1);
                        }
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace(System.out);
                }
            }
        };
        sendThread.start();
    }

    /**
     * Starts the external sender jar as a separate JVM and returns without waiting for it to
     * finish. It returns false only when starting the process or writing the password to it throws
     * IOException, so true means the process was started, not that the upload succeeded.
     */
    protected boolean sendFile(String caseFileName, int fileType) 
    {
        boolean bRet = true;
        
        // The location this class was loaded from decides how the sender jar is found. An http URL
        // means the application was started from the web, so the jar is downloaded into the temp
        // directory.
        URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
        String urlstring = location.toString();
        boolean webstart = false;
        String execJar = "CloudFileSender.jar";

        if(urlstring.toLowerCase().startsWith("http"))
        {
        	System.out.println("CloudSenderDlg::WebStart detected, check for "+execJar);
            // The sender's URL is made by replacing the first occurrence of the main jar's file
            // name in the code-source URL with the sender jar's name; the download target is the
            // temp directory path with that name appended.
            urlstring = urlstring.replaceFirst("Romexis.jar", execJar);

            File local = new File(System.getProperty("java.io.tmpdir") + execJar);
            execJar = local.getAbsolutePath();
            System.out.println("CloudSenderDlg:downloading "+execJar+" to temp from:"+urlstring);
            FileTransfer tf = new FileTransfer();
            try 
            {
				tf.download(new URL(urlstring), local);
			} 
            catch (MalformedURLException ex1) 
            {
				System.out.println("URL not correct: "+urlstring);
			}

            // In the local case execJar stays a bare file name, resolved against the process
            // working directory. In the web case it is the absolute temp path, and the process
            // also gets the temp directory as its working directory.
            webstart = true;
        }

        List<String> command = new ArrayList<String>();

        // The server host and port and the client proxy come from global settings, with localhost,
        // 8080, no proxy and port 0 as defaults. String.valueOf turns an absent proxy address into
        // the text "null" on the command line.
        String hostname = RxSettings.getGS(900, "localhost");
        String hostPort = RxSettings.getGS(901, "8080");

        String clientProxyAddress = RxSettings.getGS(903, null);
        String clientProxyPort = RxSettings.getGS(904, "0");
        
        String tempdir = System.getProperty("java.io.tmpdir");

        // Outside macOS, a 32-bit Java command is preferred, falling back to plain java on the
        // PATH, with a 500 MB heap. On macOS, plain java runs with -d32 and a 300 MB heap.
        if(!UITools.isMac()) 
        {
        	String jvmCmd = RxClientTools.get32bitJavaCmd();

        	if(jvmCmd==null){
        		jvmCmd = "java";
        	}

            command.add(jvmCmd);
            command.add("-Xmx500m");
        }
        else
        {
            command.add("java");
            command.add("-d32");
            command.add("-Xmx300m");
        }

        // the sender packs the case from this client's temp folder
        command.add("-Djava.io.tmpdir=" + tempdir);
        command.add("-jar");
        command.add(execJar);
        // Arguments after the jar are added in this fixed order: user name, "-" in place of the
        // password, case zip path, type code, case ID, viewer flag, a fixed literal, host, port,
        // proxy address and proxy port. Changing the order changes which value lands in each
        // position.
        command.add(String.valueOf(m_CloudServices.getUserName()));
        // the password goes to the sender's standard input, not onto its command line
        command.add("-");
        command.add(String.valueOf(caseFileName));
        command.add(Integer.toString(fileType));
        command.add(String.valueOf(m_CaseId));
        command.add(Boolean.toString(m_IncludeViewerBox.isSelected()));
        command.add("zipPwd");
        command.add(String.valueOf(hostname));
        command.add(String.valueOf(hostPort));
        command.add(String.valueOf(clientProxyAddress));
        command.add(String.valueOf(clientProxyPort));

        // The joined string is used only for the log line. The process is started from the list
        // itself, so an argument containing spaces stays a single argument.
        StringBuilder execsBuilder = new StringBuilder();
        for(String arg : command)
        {
            if(execsBuilder.length() > 0)
                execsBuilder.append(' ');
            execsBuilder.append(arg);
        }
        String execs = execsBuilder.toString();

        try 
        {
            System.out.println("Starting sender process:");
            // Keep the password out of the log output
            String logExecs = execs;
            // Every occurrence of the password in the printed command line is replaced with
            // asterisks before printing.
            String password = m_CloudServices.getPassword();
            if(password != null && !password.isEmpty())
            	logExecs = execs.replace(password, "****");
            System.out.println(logExecs);
            ProcessBuilder pb = new ProcessBuilder(command);
            if(webstart && tempdir != null)
                pb.directory(new File(tempdir));
            Process sender = pb.start();
            // The password and a newline are written as UTF-8 to the sender's standard input. The
            // try block closes the stream afterwards, which ends that input for the child process.
            try (OutputStream in = sender.getOutputStream())
            {
            	in.write((String.valueOf(password) + "\n").getBytes("UTF-8"));
            }
        } 
        catch (IOException ex) 
        {
            System.out.println("FAILED!!!");
            bRet = false;
        }
        return bRet;
    }


    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    /**
     * Rebuilds the recent-recipient popup from scratch, one item per entry, each wired to the
     * shared m_MenuListener. Duplicate entries would give duplicate items; onGetSentCases passes a
     * list that is already de-duplicated.
     */
    public void updateEmailList(ArrayList<String> emailList) {
        m_EmailList.removeAll();
        ButtonGroup group = new ButtonGroup();
        for(String email: emailList) {
            JMenuItem item = new JMenuItem(email);
            group.add(item);
            m_EmailList.add(item);
            item.addActionListener(m_MenuListener);
        }
    }
    
    protected String onTestConnButton() 
    {
        // Returns "Connection OK" only when testConnection reports
        // HttpClientTools.E_HTTPCLIENT_OK, and null for any other code.
        int nRes = m_CloudServices.testConnection();
        String respStr = null;
        
        if(nRes == HttpClientTools.E_HTTPCLIENT_OK) 
        {
            respStr = "Connection OK";
        }
        
        return respStr;
    }

    /**
     * Getting account size from WebServer Cloud Interface
     */
    protected void onGetAccountSize() {
        // Expects the answer "used;total", and divides each part by 1024 for the KB display. For
        // "665600;2048000" the field shows "650 / 2000    (32 %)", because 100 * 0.325 is
        // truncated to 32. At 100 % or more a warning is shown and the dialog is disposed. A null
        // answer only logs a message.
        m_log.append("Get account size from Cloud...\n");
        String respStr = null;
        
        respStr = m_CloudServices.getAccountSize();
        
        if(respStr != null) 
        {
    		double accountSizeDb = Double.valueOf(respStr.split(";")[0]);
    		double fullSizeDb = Double.valueOf(respStr.split(";")[1]);
    		int accountSize = (int)(accountSizeDb / 1024);
    		int fullSize = (int)(fullSizeDb / 1024);
    		int procent = (int) (100 * (accountSizeDb / fullSizeDb));

    		m_SpaceField.setText(accountSize + " / " + fullSize+"    ("+procent+" %)");
    		if(procent >= 100) 
    		{
    		    JOptionPane.showMessageDialog(m_App.getMainFrame(), "You have reached the monthly transfer limit of your account\n" +
    		                                "and your account has been temporarily inactivated.\n" +
    		                                "Please refer to http://online.vendor.example for information\n" +
    		                                "on how to continue using the service.",
    		                                "Cloud warning", JOptionPane.WARNING_MESSAGE);
    		    dispose();
    		}
        }
        else
        {
            m_log.append("Null account size from Cloud!!\n");
        }
        validate();
    }
    
    protected void onResent() 
    {

    }

    protected void onGetSentCases() 
    {
        // Fetch the sent cases list from the cloud into an XML file
        m_log.append("Get sent cases from Cloud...\n");
        // Runs on the updateSentCases thread. It downloads the sent-case inventory to
        // CloudCase.xml in the working directory, then logs 401 as a login prompt and any other
        // non-200 code as a transfer error.
        validate();
        String strFileName = "CloudCase.xml";
              
        int nRes = m_CloudServices.getSentCases(strFileName);
		
        // Check if there is communication error.
        
        if(nRes != 200) {
        	if(nRes == 401){
        		m_log.append("Unauthorized. Please log in.\n");
        	} else {
        		m_log.append("Transfer error. Http error code:"+Integer.toString(nRes)+"\n");
        	}
        	return;
        }
        
        // Convert XML file to CloudFiles object
        
        Serializer persister = new Persister();
        File source = new File(strFileName);
        
        // If the download reported 200 but no file exists, nothing further is updated.
        if(source.exists()) 
        {
        	ArrayList<String> emailList = new ArrayList<String>();
        	CloudFilesInventoryXML inventory = new CloudFilesInventoryXML();

            try 
            {
                inventory = persister.read(CloudFilesInventoryXML.class, source);
                List<CloudFileXML> cloudFiles = inventory.getCloudFiles();

                ListIterator itr = cloudFiles.listIterator();
                ArrayList<CloudFileXML> filesToShow = new ArrayList<CloudFileXML>();
                
                CloudFileXML cfile = null;
                String email = null;
                
               
                // Every entry whose status is not 5 adds its receiver email once, whatever its
                // type, so the recent list covers both kinds of send. Only entries matching
                // m_2DSend's type digits go to the history table.
                while(itr.hasNext()) 
                {
                    cfile = (CloudFileXML) itr.next();
                    //Deleted file
                    int fileStatus = cfile.getFileStatus();
                    if(fileStatus == 5){
                        continue;
                    }
                    
                    email = cfile.getReceiverEmail();
                    if(!emailList.contains(email))
                    	emailList.add(email);
                    
                    String fileType = String.valueOf(cfile.getFileType());
                    if(m_2DSend) 
                    {
                    	// For example, a type 400 case appears in 2D mode, and a type 500 case
                    	// appears only when m_2DSend is false.
                    	if(fileType.startsWith("2") || fileType.startsWith("4"))
                        {
                                filesToShow.add(cfile);
                        }
                    } 
                    else 
                    {
                    	if(fileType.startsWith("3") || fileType.startsWith("5"))
                    	{
                    		filesToShow.add(cfile);
                    	}
                    }
                }

                m_CaseHistory.setSentCases(filesToShow);
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace(System.out);
                System.out.println("Failed to handle serializer");
                return;
            }
            validate();

            updateEmailList(emailList);
            onGetAccountSize();
        }
    }

    /**
     * Send sorted images data from Main App
     * @param imageInfos
     * @param imageAttribs
     */
    public void setImageData(ImageInfo[] imageInfos, LinkedList[] imageAttribs) 
    {
        // imageInfos and imageAttribs are parallel arrays, and index i in each describes the same
        // image. The method rebuilds every table row and recomputes m_ImageZipEstimate from zero.
        m_ImageInfos = imageInfos;

        String data[][] = new String[m_ImageInfos.length][5];
        
        double size = 0;
        m_ImageZipEstimate = 0;
        
        for(int i=0; i<m_ImageInfos.length; i++) 
        {
        	ImageInfo info = m_ImageInfos[i];
        	LinkedList attribList = imageAttribs[i];
        	
            String comment = null;
            
            // The first attribute of type 2 supplies the Comment column; without one the column is
            // left empty.
            if(attribList != null) 
            {
                for(int a=0; a<attribList.size(); a++) 
                {
                    ImageAttrib att = (ImageAttrib) attribList.get(a);
                    if(att.getAttribType()==2) 
                    {
                        comment = att.getStringValue();
                        break;
                    }
                }
            }
            
            int imType;
            size = 0;
            
            // A null ImageInfo gets type 5 and size 0, so it shows as a CBCT row with no size and
            // empty dates.
            if(info != null) 
            {
            	imType = info.getImageType();
            	size = info.getImageSize() / 1024;        	
            } 
            else
            {
            	imType = 5;
        	}

            String type;

            // Codes 1 to 4 map to panoramic, cephalometric, intraoral and photo. Any other code,
            // including the 5 used for a missing ImageInfo, is labelled CBCT.
            if(imType == 1)
            {
            	type = RxText.L_PANORAMIC;
            }
            else if(imType == 2)
            {
            	type = RxText.L_CEPHALOMETRIC;
            }
            else if(imType == 3)
            {
            	type = RxText.L_INTRAORAL;
            }
            else if(imType == 4)
            {
            	type = RxText.L_PHOTO;
            }
            else
            {
            	// Set default type as CBCT
            	type = RxText.L_CBCT;
            }
            
            String[] d = new String[5];
            
            d[0] = type;
            
            // Update the estimate size (KB) of the zip package 
            // which will be transferred to the cloud by the sender program
            
            if(size == 0)
            {
            	d[1] = "Calculating...";
            	m_TotalSzField.setText("Calculating...");
            }
            else
            {
            	d[1] = ""+size;

            	String format = info.getImageFormat();
            	
            	// Check zipping ratios
            	
            	if(format.equals("bmp")) 
            	{
            		m_ImageZipEstimate += (int)(0.5*size);
            	}
            	else if(format.equals("dcm"))
            	{
            		m_ImageZipEstimate += (int)(0.5*size);
            	}
            	else 
            	{
                    m_ImageZipEstimate += size;
                }
            }

            // Exposure date and updated date
            
            d[2] = info != null ? RxTimeTools.formatDate(info.getImageDate()) : "";
            
            // An updated date of zero or less counts as none and leaves the column empty.
            int date = info != null ? info.getUpdatedDate() : 0;
            
            String dateStr = "";
            
            if(date>0)
            	dateStr = RxTimeTools.formatDate(date);
            
            d[3] = dateStr;
            
            if(comment == null)
            	comment = "";
            
            d[4] = comment;
            
            data[i] = d;
        }
 
        // The total follows the current Include viewer state, using the same rule as the checkbox
        // listener.
        m_TotalSzField.setText(
				String.valueOf(
						m_IncludeViewerBox.isSelected()? m_ViewerZipEstimate+m_ImageZipEstimate:m_ImageZipEstimate)
		);
        m_NewCaseTableModel.setDataVector(data, m_NewCaseTableHeaders);
        m_ImageTable.validate();
        m_ImagesPanel.validate();
    }

    public boolean getLoggedStatus()
    {
    	return m_bLogged;
    }
    /** 
     * Sets files added to case and the status from cloud service
     * @param filesToAdd an ArrayList<File>
     * @param caseName
     * @param caseId
     * @param testStatus 
     */
    public void setCaseFiles(ArrayList<File> filesToAdd, String caseName, String caseId, int testStatus) 
    {
    	m_filesToAdd = filesToAdd;
        m_CaseName = caseName;
        m_CaseId = caseId;
        
        m_ProgressBar.setValue(100);
    
        if(testStatus == 200)
        {
        	m_SendButton.setEnabled(true);
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Cloud connection error? Http error ="+Integer.toString(testStatus), "", 
                    JOptionPane.ERROR_MESSAGE);        	
        }

    }

    @Override
    public void setVisible(boolean flag) 
    {
        // Whether showing or hiding, the resets below run after super.setVisible returns. They
        // reload the current patient, clear notes, the viewer box and the size estimate text,
        // reset the bar, and disable Send, undoing any estimate or Send state set earlier by
        // setImageData or setCaseFiles.
        super.setVisible(flag);
        m_curPatient = m_App.getCurrentPatient();
        m_PatientIDField.setText(m_curPatient.getExternalID());
        m_PatientNameField.setText(m_curPatient.getLastName() + " " + m_curPatient.getFirstName());
        m_NotesTextArea.setText("");
        m_IncludeViewerBox.setSelected(false);
        m_TotalSzField.setText("");
        m_SendButton.setEnabled(false);
        
        m_ProgressBar.setValue(0);
    }
    
    public void updateSentCases() 
    {
        // Fetches the sent-case list on a new thread, so the network call and XML parsing do not
        // block the caller; exceptions are printed.
        Thread getsentCases = new Thread()
        {
            @Override
            public void run() 
            {
                try 
                {
                	onGetSentCases();
                } 
                catch (Exception e) 
                {
                	e.printStackTrace(System.out);
                }
            }                           
        };
        getsentCases.start();        	
    }

    public void setProgress(int val) 
    {
    	// Reports preparation progress on a bar whose range is 0 to 100.
    	m_ProgressBar.setValue(val);
    }
    
    /**
     * Pair of text fields for a year and a month. The year takes up to four characters and the
     * month up to two. The focus listeners are given the ranges 1970 to 2100 and 1 to 12.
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

        public int getMonth() 
        {
            // Returns -1 when the month text is empty or not an integer; the range is not checked
            // again here.
            int month = -1;
            
            try 
            {
                String strMonth = m_Month.getText();
                month = Integer.parseInt(strMonth);
            } catch (Exception ignore) 
            {
            }
            
            return month;
        }

        public int getYear() 
        {
            // Same rule as getMonth: returns -1 for text that does not parse as an integer.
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

        public void setYear(int year) 
        {
            m_Year.setText(Integer.toString(year));
        }

        public void setMonth(int month) 
        {
            m_Month.setText(Integer.toString(month));
        }
    }
}
