/*
 * Shows a modal dialog that collects options for exporting the current 3D volume as DICOM and
 * gives them to the caller through getters. The constructor loads the last export type and folder
 * from local settings, pre-fills the file name from the current patient when a global setting
 * allows it, and builds the widgets in create_GUI. Listeners on the type radio buttons and the
 * four output checkboxes keep the dependent options and the folder field consistent. onOK
 * validates input, builds the output path and copies widget states into static fields, which
 * outlive the dialog and seed the next one. updateSettings can afterwards write a changed type,
 * folder and name back to local settings.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import romexis_lib_resource.types.CPatient;

public class Export3DDlg extends RxDialog
{
	/**
	 * Indexes into EXPORT_TYPES and m_ExportTypeButtons: 0 is the first radio button and 1 the
	 * second, and onOK and setCheckboxesEnabledIfNecessery branch on these values.
	 */
	public final static int TYPE_DICOM_ENH_CT = 0;
	public final static int TYPE_DICOM_STD_CT = 1;
	private CLocalSettings m_CLocalSettings;
	private Img3DModule m_Module;
	
	/**
	 * Labels for the type radio buttons, whose order must match TYPE_DICOM_ENH_CT and
	 * TYPE_DICOM_STD_CT.
	 */
	private final String[] EXPORT_TYPES = {ResImg3D.L_EXP_SMFDF, ResImg3D.L_EXP_SSFDF };

	private final JRadioButton[] m_ExportTypeButtons = new JRadioButton[EXPORT_TYPES.length];
	
	private JComboBox m_ComboResolution;
	private JComboBox m_ComboBitDepth;
	
	private JCheckBox m_checkExportImage;   
	private JCheckBox m_CheckExportViewer;   
	private JCheckBox m_CheckExportViewerToCD;
	private JCheckBox m_CheckExportISOImage;
	private JCheckBox m_CheckExportOriginal;
	private JCheckBox m_CheckExportNerves;
	private JCheckBox m_CheckExportImplants;
	private JCheckBox m_CheckExportCropped;
	private JCheckBox m_CheckAnonymize;
	private JCheckBox m_CheckExportProface;
	
	private RxTextField m_FolderField;                       
	private JButton m_ButtonBrowseFolder;                    
	private RxTextField m_NameField;
	
	private final static String[] VIEWS_2D = 
	{
		ResImg3D.L_CORONAL,
		ResImg3D.L_SAGITTAL,
		ResImg3D.L_AXIAL
	};
	
	private final JCheckBox[] m_ViewCheckBoxes = new JCheckBox[VIEWS_2D.length];

	/**
	 * Selected radio index. It is read from setting key 7 in the constructor, refreshed from the
	 * buttons whenever a type is clicked and in onOK, and written back under key 7 by
	 * updateSettings.
	 */
	private int m_ExportType = 0;  
	
	/**
	 * The static state below is shared by every dialog instance in the JVM, so values confirmed in
	 * onOK become the defaults of the next dialog. m_FileName is reset in every constructor, and
	 * m_Folder is reset whenever local settings are passed in.
	 */
	private final static boolean m_2DViewSelection[] = {true, true, true};
	private static String m_Folder;
	private static String m_FileName;
	private static String m_Path;
	private static int m_ResolutionIndex = 0; 
	private static int m_BitDepthIndex = 0;
	
	private static boolean m_ExportWithViewer;
	private static boolean m_ExportWithViewerToCD;
	private static boolean m_ExportWithViewerToISOImage;
	
	private static boolean m_ExportOriginal;
	private static boolean m_ExportNerves;         
	private static boolean m_ExportImplants;
	private static boolean m_ExportCropped;
	private static boolean m_Anonymize;
	private static boolean m_ExportProface;
	
  /**
   * module must be non-null: its application supplies the parent frame, and create_GUI reads its
   * CBCT and rendering flags.
   */
  public Export3DDlg(Img3DModule module, Component source, CLocalSettings clocalsettings, double pixelsizemm)
  {
  	super(module.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);
		m_CLocalSettings = clocalsettings;	
  	m_Module = module;
  	
  	// Without local settings the type stays at 0 and the folder keeps the value from the previous
  	// dialog.
  	if (m_CLocalSettings != null)
		{
  		m_ExportType = CLocalSettings.getIntVal(7, 1); 
			m_Folder = CLocalSettings.getStringVal(5);
		}
  	
  	// Reset on each construction so that the name offered comes only from the current patient.
  	m_FileName = "";
  	CPatient pat = null;
  	if (m_Module != null && 
  		m_Module.m_App != null)
  		pat = m_Module.m_App.getCurrentPatient();
  
  	if (pat != null)
  	{
			// The name is pre-filled only when global setting 56 is positive. For example, last
			// name " Doe" and first name "John" give "DOE_JOHN", and a null last name with first
			// name "John" gives "_JOHN".
			if (RxSettings.getGN(56, 0) > 0)
			{
				if (pat.getLastName() != null)
					m_FileName += pat.getLastName().toUpperCase().trim();
				if (pat.getFirstName() != null)
					m_FileName += "_" + pat.getFirstName().toUpperCase().trim();
			}
  	}
		create_GUI(source, pixelsizemm);
		System.gc();
    }

  public int getExportType()
  {
    return m_ExportType;
  }
  
  /**
   * Returns the static array itself, so a caller that changes an entry changes it for later
   * dialogs too.
   */
  public boolean[] getViewSelection()
  {
    return m_2DViewSelection;
  }
  
  /**
   * Path built by the last successful onOK; for standard CT it is a prefix ending in "_" or in a
   * separator.
   */
  public String getPath()
  {
		return m_Path;  
  }

	/**
	 * Turns the saved resolution index into a scale factor matching the pixel size shown as
	 * pixelsizemm*(index+1): index 0 (original) gives 1 and index 3 (quarter) gives 4.
	 */
	public int getRescaleFactor()
	{
		return m_ResolutionIndex + 1;
	}

	/**
	 * Reads the live combo rather than m_BitDepthIndex; index 0 gives 12 bits and any other index
	 * gives 15.
	 */
	public int getBitDepth()
	{
		int i = m_ComboBitDepth.getSelectedIndex();
		if (i == 0)
			return 12;
		return 15;
	}
	
	public boolean getIncludeNerves()
	{
		return m_ExportNerves;
	}
	
	public boolean getIncludeImplants()
	{
		return m_ExportImplants;
	}
	
	public boolean getExportCropped()
	{
		return m_ExportCropped;
	}
	
	public boolean getExportWithViewer()
	{
	  return m_ExportWithViewer;
	}
	
	public boolean getExportWithViewerToISOImage()
	{
	  return m_ExportWithViewerToISOImage;
	}

	public boolean getExportWithViewerToCD()
  {
    return m_ExportWithViewerToCD;
  }

	public boolean getExportOriginal()
	{
		return m_ExportOriginal;
	}
	
	public boolean getAnonymize()
	{
		return m_Anonymize;
	}
	
	public boolean getExportProface()
	{
		return m_ExportProface;
	}
	
	public String getFolder()
	{
		return m_Folder;
	}
	
  /**
   * Writes to local settings only the values that differ from what is stored, each through its own
   * DbTools.updateSetting call: key 7 takes the type, key 5 the folder and key 6 the file name,
   * and an empty file name is not stored. An exception from an earlier write propagates and stops
   * the later writes.
   */
  public void updateSettings(IBaseProxy proxy, int client_ws_ID) 
		throws Exception
	{
    int old_type = CLocalSettings.getIntVal(7, -1);
    if (m_ExportType != old_type)
    {
			LocalSetting localSetting = new LocalSetting();
			localSetting.setIntValue(m_ExportType);
			DbTools.updateSetting(proxy, m_CLocalSettings, 7, client_ws_ID, localSetting);
    }
    
    String old_Folder = CLocalSettings.getStringVal(5);
    if (!m_Folder.equals(old_Folder))
    {
			LocalSetting localSetting = new LocalSetting();
			localSetting.setStringValue(m_Folder);
			DbTools.updateSetting(proxy, m_CLocalSettings, 5, client_ws_ID, localSetting);
    }
    
		if (m_FileName != null && m_FileName.length() > 0)
		{
			String old_FileName = CLocalSettings.getStringVal(6);
			if (!m_FileName.equals(old_FileName))
			{
				LocalSetting localSetting = new LocalSetting();
				localSetting.setStringValue(m_FileName);
				DbTools.updateSetting(proxy, m_CLocalSettings, 6, client_ws_ID, localSetting);
			}
		}
  }

  /**
   * Builds the dialog from top to bottom: a row with the type choice, output checkboxes and
   * options, then the folder row, the file name row and OK/Cancel. pixelsizemm only labels the
   * resolution choices, and source only positions the dialog.
   */
  private void create_GUI(Component source, double pixelsizemm)
	{
		Container contentPane = getContentPane();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		for (int n = 0; n < EXPORT_TYPES.length; n++)
		{
			m_ExportTypeButtons[n] = new JRadioButton(EXPORT_TYPES[n]);
			// Preselects the button whose index equals the stored type; a stored value outside
			// 0..1 leaves no button selected.
			if (n == m_ExportType)
				m_ExportTypeButtons[n].setSelected(true);
			
			m_ExportTypeButtons[n].addActionListener(
					new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							// Runs before the folder update, because the folder enablement depends
							// on the CD checkbox's enabled state, which the type change may alter.
							setCheckboxesEnabledIfNecessery();
          		setFolderEnabledIfNecessery();
						}
					});			
		}

		JPanel typePanels = new JPanel();
		typePanels.setLayout(new GridLayout(2,1));

		JPanel imageTypePanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_IMAGETYPE, m_ExportTypeButtons);
		imageTypePanel.add(PanelFactory.createFillerX());
		typePanels.add(imageTypePanel);

		m_checkExportImage = new JCheckBox(ResImg3D.L_EXP_IMAGEONLY);
		m_checkExportImage.setAlignmentX(LEFT_ALIGNMENT);
		m_checkExportImage.setSelected(true);
		
		m_CheckExportViewer = new JCheckBox(ResImg3D.L_EXP_VWMI);
		m_CheckExportViewer.setAlignmentX(LEFT_ALIGNMENT);
		
		m_CheckExportISOImage = new JCheckBox(ResImg3D.L_CREATE_ISO_IMAGE);
		m_CheckExportISOImage.setAlignmentX(LEFT_ALIGNMENT);

		m_CheckExportViewerToCD = new JCheckBox(ResImg3D.L_BURNVIEWER);
		m_CheckExportViewerToCD.setAlignmentX(LEFT_ALIGNMENT);
		
		// if no burning device is available, hide the burning options
		if (!RxBurner.isBurnerAvailable())
		{
	    m_CheckExportISOImage.setSelected(false);
	    m_CheckExportISOImage.setVisible(false);
			m_CheckExportViewerToCD.setSelected(false);
      m_CheckExportViewerToCD.setVisible(false);
		}

		// Each output listener clears the other three boxes when its own box is checked. The
		// viewer, ISO and CD listeners also refresh the folder field.
		m_checkExportImage.addActionListener(new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (m_checkExportImage.isSelected())
				{
					m_CheckExportViewer.setSelected(false);
          m_CheckExportViewerToCD.setSelected(false);
          m_CheckExportISOImage.setSelected(false);
				}
			}
		});
		
		m_CheckExportViewer.addActionListener(new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (m_CheckExportViewer.isSelected())
				{
					m_checkExportImage.setSelected(false);
          m_CheckExportViewerToCD.setSelected(false);
          m_CheckExportISOImage.setSelected(false);
				}
        setFolderEnabledIfNecessery();
			}
		});


    m_CheckExportISOImage.addActionListener(new AbstractAction() 
    {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        if (m_CheckExportISOImage.isSelected())
        {
          m_checkExportImage.setSelected(false);
          m_CheckExportViewer.setSelected(false);
          m_CheckExportViewerToCD.setSelected(false);
        }
        setFolderEnabledIfNecessery();
      }
    });
    
    m_CheckExportViewerToCD.addActionListener(new AbstractAction() 
    {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        if (m_CheckExportViewerToCD.isSelected())
        {
          m_checkExportImage.setSelected(false);
          m_CheckExportViewer.setSelected(false);
          m_CheckExportISOImage.setSelected(false);
        }
        setFolderEnabledIfNecessery();
      }
    });
    
		// Putting the checkboxes in one ButtonGroup makes them act like radio buttons, so
		// selecting one deselects the rest.
		JCheckBox[] buttons = {m_checkExportImage, m_CheckExportViewer, m_CheckExportISOImage, m_CheckExportViewerToCD};
		JPanel exportTypePanel = new JPanel();
		ButtonGroup exportTypeGroup = new ButtonGroup();
		exportTypePanel.setLayout(new BoxLayout(exportTypePanel, BoxLayout.Y_AXIS));
		exportTypePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXP_EXPORTTYPE));
		
		for (int n = 0; n < buttons.length; n++)
		{
			exportTypeGroup.add(buttons[n]);
			exportTypePanel.add(buttons[n]);
			buttons[n].setMargin(new Insets(0,0,0,0));
		}

		typePanels.add(exportTypePanel);
		panel.add(typePanels);

		m_ComboResolution = new JComboBox<>();
		// Offers four resolution steps: index n shows the pixel size pixelsizemm*(n+1), marked ½,
		// ⅓ or ¼ for n=1..3. For pixelsizemm 0.2, index 2 reads "⅓ 0.60 mm" in a locale using a
		// decimal point, and getRescaleFactor later returns 3.
		for (int n = 0; n < 4; n++)
		{
			if (n == 0)
				m_ComboResolution.addItem(String.format("Orig %.2f mm ", pixelsizemm * (n+1)));
			else
			{
				String c = "    ";
				if (n == 1)
					c += "\u00BD";
				if (n == 2)
					c += "\u2153";
				if (n == 3)
					c += "\u00BC";
			  m_ComboResolution.addItem(String.format(c + " %.2f mm ", pixelsizemm * (n+1)));
			}
		}
		JPanel rsPanel= PanelFactory.createComboBoxPanel(ResImg3D.L_RESOLUTION, m_ComboResolution);
		
		m_ComboBitDepth = new JComboBox();
		m_ComboBitDepth.addItem("12");
		m_ComboBitDepth.addItem("15");
		JPanel bdPanel= PanelFactory.createComboBoxPanel(ImagingLabels.L_BitDepth, m_ComboBitDepth);
		// Restores the bit depth from the last confirmed export; the resolution index is restored
		// the same way below.
		m_ComboBitDepth.setSelectedIndex(m_BitDepthIndex);
		rsPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXP_OPTIONS));
		panel.add(rsPanel);
		panel.add(Box.createRigidArea(new Dimension(0,8)));
		m_ComboResolution.setSelectedIndex(m_ResolutionIndex);

		typePanels.setAlignmentY(0.0f);
		
		m_CheckExportOriginal = new JCheckBox(ResImg3D.L_ORIG_ORIENTATION);
		m_CheckExportOriginal.setAlignmentX(LEFT_ALIGNMENT);
		// Original orientation starts checked in every dialog, unlike the options restored from
		// static fields. Checking it by hand resets the resolution to index 0.
		m_CheckExportOriginal.setSelected(true);
		m_ComboResolution.setEnabled(true);
		
		m_CheckExportOriginal.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae) 
			{
				if (m_CheckExportOriginal.isSelected())
					m_ComboResolution.setSelectedIndex(0);
			}
		});

		rsPanel.add(bdPanel);
		rsPanel.add(m_CheckExportOriginal);

		m_CheckExportNerves = new JCheckBox(ResImg3D.L_INCLUDE_NERVES);
		m_CheckExportNerves.setAlignmentX(LEFT_ALIGNMENT);
		m_CheckExportNerves.setSelected(m_ExportNerves);
		rsPanel.add(m_CheckExportNerves);

		// Nerves can be included only after CBCT initialisation is done and only when feature 3 is
		// licensed.
		if (!m_Module.m_CBCTInitDone || !m_Module.m_App.isModuleOrFeatureLicensed(3))
			m_CheckExportNerves.setEnabled(false);
		else
			m_CheckExportNerves.setEnabled(true);
		
		m_CheckExportImplants = new JCheckBox(ResImg3D.L_INCLUDE_IMPLANTS);
		m_CheckExportImplants.setAlignmentX(LEFT_ALIGNMENT);
		m_CheckExportImplants.setSelected(false);
		
		if (m_Module.m_CBCTInitDone && m_Module.m_App.isModuleOrFeatureLicensed(4)) {}

		m_CheckExportCropped = new JCheckBox(ResImg3D.L_EXPORT_CROPPED);
		m_CheckExportCropped.setAlignmentX(LEFT_ALIGNMENT);
		m_CheckExportCropped.setSelected(m_ExportCropped);
		rsPanel.add(m_CheckExportCropped);
		// Cropped export is offered only when rendering is enabled in the module; the checkbox
		// still shows the stored choice.
		if (!m_Module.m_RenderingEnabled)
		  m_CheckExportCropped.setEnabled(false);
		
		m_CheckAnonymize = new JCheckBox(ResImg3D.L_ANONYMIZE);
		m_CheckAnonymize.setAlignmentX(LEFT_ALIGNMENT);
		m_CheckAnonymize.setSelected(m_Anonymize);
		rsPanel.add(m_CheckAnonymize);

		m_CheckExportProface = new JCheckBox(ResImg3D.L_INCLUDE_PROFACE);
		m_CheckExportProface.setAlignmentX(LEFT_ALIGNMENT);
		m_CheckExportProface.setSelected(m_ExportProface);
		rsPanel.add(m_CheckExportProface);
		
		contentPane.add(panel);
		contentPane.add(PanelFactory.createFillerY());

		AbstractAction action = new AbstractAction("...") 
		{
			public void actionPerformed(ActionEvent e) 
			{
				selectFolder();
			}
		};

		m_FolderField = new RxTextField(35);
    m_FolderField.setMaxLength(256);
		if (m_Folder != null)
			m_FolderField.setText(m_Folder);
		m_ButtonBrowseFolder = new JButton(action);
		
		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelF = new JLabel("" + ResImg3D.L_FOLDER + ": ");
		labelF.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelF);
		panel.add(m_FolderField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonBrowseFolder);
		contentPane.add(panel);
		contentPane.add(PanelFactory.createFillerY());

		// Runs only after the folder field and browse button exist, because
		// setFolderEnabledIfNecessery does nothing while they are null.
		// setCheckboxesEnabledIfNecessery then applies the stored type to the output checkboxes.
		setFolderEnabledIfNecessery();
		setCheckboxesEnabledIfNecessery();
		
		m_NameField = new RxTextField(20);
		m_NameField.setMaxLength(50);

		if (m_FileName != null)
			m_NameField.setText(m_FileName);

		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME + ": ");
		labelN.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelN);
		panel.add(m_NameField);
		contentPane.add(panel);
		contentPane.add(PanelFactory.createFillerY());

		// Gives both row labels the same size so that the folder and file name fields line up.
		JComponent[] labels = { labelF, labelN };
		LayoutTools.makeSameSize(labels, (short) 1);

		contentPane.add(PanelFactory.createFillerY());
		addOkCancelPanel();

		if (source != null)
			setLocationRelativeTo(source);
		
		pack();
	}
  
  /**
   * Disables the folder input only when the CD burn box is both checked and enabled, because CD
   * output skips the folder check in onOK. The null check makes this a no-op until create_GUI has
   * built all three components.
   */
  private void setFolderEnabledIfNecessery()
  {
  	if (m_CheckExportViewerToCD == null ||
  			m_FolderField == null ||
  			m_ButtonBrowseFolder == null)
  		return;
  	
    boolean enabled = !(m_CheckExportViewerToCD.isSelected() && m_CheckExportViewerToCD.isEnabled());
    m_FolderField.setEnabled(enabled);
    m_ButtonBrowseFolder.setEnabled(enabled);
  }

	/**
	 * Reads the selected type from the radio buttons and adjusts the dependent checkboxes.
	 * Enhanced CT enables viewer, ISO and CD output, and enables Proface only when the module's
	 * current Proface ID is not -1. Standard CT checks plain image export unless CD burning is
	 * checked, and it clears and disables viewer, ISO and Proface. Any other index leaves
	 * everything unchanged.
	 */
	private void setCheckboxesEnabledIfNecessery() 
	{
		m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
		// if dicom is selected as the exporttype, enable Viewer burning
		if (m_ExportType == TYPE_DICOM_ENH_CT)
		{
			m_CheckExportViewer.setEnabled(true);
			m_CheckExportISOImage.setEnabled(true);
			m_CheckExportViewerToCD.setEnabled(true);
			
			if (m_Module.getCurrentProfaceID() != -1)
			{
			m_CheckExportProface.setEnabled(true);
			}
			else
			{
				m_CheckExportProface.setEnabled(false);
			}
		} 
		else
		{
			if (m_ExportType == TYPE_DICOM_STD_CT)
			{
			  if (!m_CheckExportViewerToCD.isSelected())
    			m_checkExportImage.setSelected(true);
    			m_CheckExportViewer.setEnabled(false);
    			m_CheckExportViewer.setSelected(false);
    			m_CheckExportISOImage.setEnabled(false);
    			m_CheckExportISOImage.setSelected(false);
    			m_CheckExportViewerToCD.setEnabled(true);
    			m_CheckExportProface.setEnabled(false);
    			m_CheckExportProface.setSelected(false);
			}
		}
	}
	
	@Override
	protected int getHelpCode()
	{
		return 521;
	}

	/**
	 * Checks first that a burner exists for CD output in enhanced mode, then that a folder and
	 * file name are given when not burning. It returns without closing on any failure so the user
	 * can correct the input. m_Folder and m_FileName are taken from the fields before these
	 * checks, but the other statics are set only after every check and any overwrite confirmation
	 * have passed.
	 */
	@Override
	protected void onOK() 
	{
		m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
	  if(m_ExportType==0 && m_CheckExportViewerToCD.isSelected())
	  {
	    if(!RxBurner.isBurnerAvailable())
	    {
	      JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, getTitle(), JOptionPane.WARNING_MESSAGE);
	      return;
	    }
	  }
		 
		m_Folder = m_FolderField.getText();
		m_FileName = m_NameField.getText();
		String suf = null;

		boolean needsFolder=false;
		// A folder and file name are required except when burning to CD.
		if (m_ExportType==0)
		  needsFolder= !m_CheckExportViewerToCD.isSelected();
		else
		  needsFolder= !m_CheckExportViewerToCD.isSelected();
		
		if (needsFolder)
		{
  		if (m_Folder == null || m_Folder.length() == 0)
  		{
        JOptionPane.showMessageDialog(this, ResImg3D.MSG_SPECIFY_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE);
  			return;
  		}
  		
  		if (m_FileName == null || m_FileName.length() == 0)
  		{
  		  JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
  			return;
  		}
		}
		
    // ISO output uses the .ISO suffix, and every other output uses .dcm.
    if(m_CheckExportISOImage.isSelected())
      suf = ".ISO";
    else
      suf = ".dcm";
    
		// For standard CT the path serves as a prefix: folder "/exp" and name "DOE" give
		// "/exp/DOE_", and an empty name gives the folder plus a separator.
		if (m_ExportType == TYPE_DICOM_STD_CT)
		{
			if (m_FileName != null && m_FileName.length() > 0)
				m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName + "_";
			else
				m_Path = m_Folder + FileTools.getFileSeparator();
		}
		else if  (needsFolder)
		{
			// For a single output file the suffix is appended when missing: "scan" becomes
			// folder/scan.dcm, while "scan.DCM" already ends in .dcm after lowercasing and is kept
			// as typed.
			m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName;
			// add extension if not present
			if (!m_Path.toLowerCase().endsWith(suf))
				m_Path += suf;
			// verify
			File file = new File(m_Path);
			// Declining the overwrite prompt keeps the dialog open without saving the options.
			if (file.exists())
			{
				int result = JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" +  m_Path, getTitle(), JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION)
					return;
			}
		}
		
		// Reached only after all checks pass. These statics feed the getters and become the
		// defaults of the next dialog.
		m_ResolutionIndex = m_ComboResolution.getSelectedIndex();  
		m_BitDepthIndex = m_ComboBitDepth.getSelectedIndex();
		m_ExportWithViewer = m_CheckExportViewer.isSelected();
		m_ExportWithViewerToCD = m_CheckExportViewerToCD.isSelected();
		m_ExportWithViewerToISOImage = m_CheckExportISOImage.isSelected();
		m_ExportOriginal = m_CheckExportOriginal.isSelected();
		m_ExportNerves = m_CheckExportNerves.isSelected();
		m_ExportImplants = m_CheckExportImplants.isSelected();
		m_ExportCropped = m_CheckExportCropped.isSelected();
		m_Anonymize = m_CheckAnonymize.isSelected();
		m_ExportProface = m_CheckExportProface.isSelected();

		dispose();
	}
	
	@Override
	protected void onCancel() 
	{
		dispose();
	}

	/**
	 * Opens a directory chooser under the system look and feel and restores the application look
	 * and feel as soon as it closes, before the result is used. The chooser starts in the folder
	 * typed in the field when that field is not empty.
	 */
	private void selectFolder()
	{
		UITools.setSystemLookAndFeel();
		File currentDirectory = null;
    String folder = m_FolderField.getText();
    if (folder != null && folder.length() > 0)
      currentDirectory = new File(folder);
    JFileChooser folderChooser = new JFileChooser(currentDirectory);
    folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
    folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
    folderChooser.setApproveButtonText("OK");
		int returnVal = folderChooser.showSaveDialog(this);
		UITools.setRomexisLookAndFeel();
		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
      File file = folderChooser.getSelectedFile();
      // If the chosen entry does not exist or is not a directory, the chooser's current directory
      // is used instead.
      if (!file.exists() || !file.isDirectory())
        file = folderChooser.getCurrentDirectory();
			folder = file.getAbsolutePath();
			m_FolderField.setText(folder);
		}
	}
}
