/*
 * Modal dialog that collects an export file type, two export options, a destination folder and a
 * file name for a surface scan, then builds the full output path when OK is pressed. The
 * constructor loads the folder from local setting 5 and builds the controls. onOK copies the radio
 * choice and both text fields into fields, derives the suffix and path, and closes the dialog.
 * Callers then read getPath, getExportType and the checkbox getters, and may call updateSettings
 * to store a changed folder. Folder, name, path and suffix are static, so every instance shares
 * them and they outlive each dialog.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class ExportSurfaceScanDlg extends RxDialog
{
	/**
	 * Export format Planmeca proface
	 */
	public static final int TYPE_PROFACE				= 0;
	
	/**
	 *  Export format Wavefront obj
	 */
	public static final int TYPE_WAVEFRONT_OBJECT		= 1;

	private CLocalSettings 				m_CLocalSettings;
	
	private Img3DModule 				m_Module;
	
	private RxTextField 				m_FolderField;
	private JButton						m_ButtonBrowseFolder;
	
	private RxTextField					m_NameField;

    private JCheckBox 					exportWithViewerCB;
    private JCheckBox 					exportWithActiveOffsetCB;
	
    /**
     * Static, so the last confirmed folder stays in place when a new dialog is opened without a
     * settings object; the file name is cleared by each constructor.
     */
    private static String				m_Folder;
    private static String 				m_FileName;
    private static String 				m_Path;
    /**
     * Replaced in onOK according to the chosen export type; if the selected index matches neither
     * type constant, the previous suffix stays.
     */
    private static String 				m_Suffix			= ".pro";       

    /**
     * Label order must match the TYPE_ constants, because a radio button's index is used directly
     * as the export type (0 is ProFace, 1 is Wavefront).
     */
    private final String[]				EXPORT_TYPES		 = {
    	"Planmeca ProFace Image (.PRO)",
    	"Wavefront Object (.OBJ)"
    	};
    
	private int 						m_ExportType		= TYPE_PROFACE;
	private final JRadioButton[]		m_ExportTypeButtons	= new JRadioButton[ EXPORT_TYPES.length ];
	

	public ExportSurfaceScanDlg
	(
		Img3DModule 		module,
		Component 			source,
		CLocalSettings      clocalSettings
	) 
	{
		super(module.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);
		m_CLocalSettings = clocalSettings;
		m_Module = module;
		
		// The folder is read only when a settings object was given; otherwise the static value
		// from the previous dialog is kept.
		if (m_CLocalSettings != null) 
			{
			// setting 5: export folder
			m_Folder = CLocalSettings.getStringVal(5);
			}
	        
	        // Cleared before create_GUI runs so that the name field always starts empty.
	        m_FileName	= "";
	        
	        create_GUI(source);
	    }
	        
	 public int getExportType() 
	 	{
	        return m_ExportType;
	    }
	 
	 /**
	  * Null until some dialog's OK has been pressed; only onOK assigns it.
	  */
	 public String getPath()
	    {
	    	 return m_Path;
	    
	    }
	 
	 public String getFolder() 
	        {
	        return m_Folder;
	        }
	 
	 public String getFilename() 
	        {
	        return m_FileName;
	        }
	 
	 /**
	  * The checkboxes are created in create_GUI, so these getters work once the constructor has
	  * returned.
	  */
	 public boolean getExportWithActiveOffset()
		{
	    	return this.exportWithActiveOffsetCB.isSelected();
		}
	
	 public boolean getExportWithViewer()
		{
		return this.exportWithViewerCB.isSelected();
		}
	
	 /**
	  * Writes the folder back to setting 5 only when it is non-null and differs from the stored
	  * value; for example, stored "/a" and chosen "/b" trigger an update, while equal values skip
	  * the database call.
	  */
	 public void updateSettings(IBaseProxy baseProxy, int clientWSId) throws Exception 
	 	{
		 String oldFolder = CLocalSettings.getStringVal(5);
	        if ((m_Folder != null) && (!m_Folder.equals(oldFolder))) 
	        	{
	            LocalSetting ls = new LocalSetting();
	            ls.setStringValue(m_Folder);
	            DbTools.updateSetting(baseProxy, m_CLocalSettings, 5, clientWSId, ls);
	        	}
	        }
	 
	 /**
	  * The order of the adds to the content pane sets the vertical order: the file-type and
	  * options block, then the folder row, then the name row, then the OK/Cancel panel.
	  */
	 private void create_GUI(Component source) 
	 	{
		 Container contentPane = getContentPane();

		 JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		 for (int n = 0; n < EXPORT_TYPES.length; n++) 
		 	{
			 m_ExportTypeButtons[n] = new JRadioButton(EXPORT_TYPES[n]);

			 // The button whose index equals m_ExportType, which is ProFace when the dialog opens,
			 // starts out selected.
			 if (n == m_ExportType) 
			 	{
				 m_ExportTypeButtons[n].setSelected(true);
			 	}
			 
			 m_ExportTypeButtons[n].addActionListener(new ActionListener() 
			 			{
			     	public void actionPerformed(ActionEvent e) 
			     		{
			     		}
			     	});
		 	}
		 	
		 JPanel rbPanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_FILETYPE,m_ExportTypeButtons);

		 // Export option checkboxes
		 exportWithActiveOffsetCB 			= new JCheckBox("Export with overlay offset");	 
		 exportWithViewerCB 				= new JCheckBox("Export with Viewer");
		 
		 JPanel expPanelO = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 JPanel expPanelI = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		 expPanelI.add(exportWithActiveOffsetCB);
		 expPanelI.add(exportWithViewerCB);
		 expPanelI.add(Box.createRigidArea(new Dimension(8, 4)));
		                 
		 expPanelO.add(expPanelI);

		 // Inserts the options panel at child index 1 of the radio-button panel instead of
		 // appending it.
		 rbPanel.add(expPanelO,1);
		 rbPanel.add(Box.createVerticalGlue());                       
		 expPanelI.add(Box.createVerticalStrut(1));
		 
		 panel.add(rbPanel);
		 panel.add(PanelFactory.createFillerX());                         
		 contentPane.add(panel);
		 contentPane.add(PanelFactory.createFillerY());

		 // Folder and name             
		 m_NameField = new RxTextField(20);

		 // The name is limited to 50 characters and the folder to 256.
		 m_NameField.setMaxLength(50);
		 if (m_FileName != null) m_NameField.setText(m_FileName);

		 m_FolderField = new RxTextField(35);
		 m_FolderField.setMaxLength(256);
		 if (m_Folder != null) m_FolderField.setText(m_Folder);

		 // The "..." button opens the folder chooser, which writes its result into the folder
		 // field.
		 AbstractAction action = new AbstractAction("...") 
				 {
			     	public void actionPerformed(ActionEvent e) 
			     		{
			    		 selectFolder();
			     		}	         
			     };
		m_ButtonBrowseFolder = new JButton(action);

		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JLabel labelF = new JLabel("" + ResImg3D.L_FOLDER	+ ": ");

		labelF.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelF);
		panel.add(m_FolderField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonBrowseFolder);
		contentPane.add(panel);

		contentPane.add(PanelFactory.createFillerY());

		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 
		JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME	+ ": ");
		 
		labelN.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelN);
		panel.add(m_NameField);
		
		contentPane.add(panel);
		contentPane.add(PanelFactory.createFillerY());

		JComponent[] labels 				= { labelF, labelN };
		// Both labels get the same size so that the folder and name fields line up.
		LayoutTools.makeSameSize(labels,	(short) 1);
		 
		contentPane.add(PanelFactory.createFillerY());
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(null);  
	    }
	 
	 /**
	  * Opens the chooser in the folder currently typed in the field, or in the chooser's default
	  * directory when the field is empty. The look and feel is switched to the system one only
	  * while the chooser is shown.
	  */
	 private void selectFolder() 
	    {
		UITools.setSystemLookAndFeel();
        File currentDirectory = null;
        
        String folder = m_FolderField.getText();
        
        if ((folder != null) && folder.length() > 0)
        	{
        	currentDirectory = new File(folder);
        	}

        JFileChooser folderChooser = new JFileChooser(currentDirectory);

        folderChooser.setDialogType(JFileChooser.SAVE_DIALOG); 
        folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
        folderChooser.setApproveButtonText("OK");
        

        int returnVal = folderChooser.showSaveDialog(this);
        UITools.setRomexisLookAndFeel();
        
        // On cancel the folder field is left unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        	{
            File file = folderChooser.getSelectedFile();
            
            // If the selection does not exist or is not a directory, the chooser's current
            // directory is used instead.
            if (!file.exists() || !file.isDirectory()) 
            	{
                file = folderChooser.getCurrentDirectory();
            	}
            
            folder = file.getAbsolutePath();
            m_FolderField.setText(folder);
         }
        }

	@Override
   		 protected int getHelpCode() 
	    {
	        return 0;
	    }
	    
	@Override
	 protected void onOK() 
	    {
	        // The index of the selected radio button becomes the export type.
	        m_ExportType								= UITools.getSelectedRadioButton(m_ExportTypeButtons);
	        		
	        if(m_ExportType == TYPE_PROFACE)
	        	{
	        	m_Suffix								= ".pro";
	        	}
	        	
	        else if(m_ExportType == TYPE_WAVEFRONT_OBJECT)
	        	{
	        	m_Suffix	= ".OBJ";
	        	}
	                       
	        m_Folder				= this.m_FolderField.getText();
	        	m_FileName			= this.m_NameField.getText();
	        	// For example, folder "/data", name "scan1" and type 1 give "/data" + separator +
	        	// "scan1.OBJ". Neither field is checked for being empty.
	        	m_Path				= m_Folder + FileTools.getFileSeparator() + m_FileName + m_Suffix;
	        dispose();
	    	}
	    		
    @Override
    protected void onCancel() 
    	{
    	// Closes without touching the export type, path or suffix, so the getters still return the
    	// values from the last OK.
    	dispose();
    	}
	}
