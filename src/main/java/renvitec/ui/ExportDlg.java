/*
 * Shows a modal export dialog and turns the user's choices into values the caller reads through
 * getters. The constructor used picks the mode: standard, DICOM, print editor or e-mail. Each
 * constructor sets its mode flags and calls init, which loads defaults from the local settings
 * object. create_GUI then builds the radio buttons, checkboxes, format combo and folder and name
 * fields, and wires listeners that keep dependent checkboxes consistent. onOK copies the chosen
 * type, folder and name into fields and validates them before closing, and updateSettings then
 * writes each changed choice back through DbTools.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import romexis_lib_resource.types.CPatient;

public class ExportDlg extends RxDialog {

	/**
	 * Types 0 to 2 match the button array positions in normal mode, while types 3 and 4 are only
	 * used in print editor mode, where they sit at array positions 0 and 1.
	 */
	static public final  int TYPE_PROCESSED_IMAGES=0;
	static public final  int TYPE_ORIGINAL_IMAGES=1;
	static public final  int TYPE_VIEW=2;
	static public final  int TYPE_PRINT_EDITOR_SCREEN_DPI=3;
	static public final  int TYPE_PRINT_EDITOR_PRINT_DPI=4;
	

	private boolean 		m_DicomMode = false;
	private CPatient 		m_CPatient;
	private CLocalSettings	m_CLocalSettings;
	private boolean			m_disableWholeViewExport = false;

	/**
	 * Indexed by the type constants above: normal mode labels its buttons with entries 0 to 2 and
	 * print editor mode with entries 3 and 4.
	 */
	private final String[]	EXPORT_TYPES = { ResImg.L_EXP_TYPE_1, ResImg.L_EXP_TYPE_2, ResImg.L_EXP_TYPE_3, ResImg.L_EXP_TYPE_4, ResImg.L_EXP_TYPE_5};
	private ExportRadioButton[]  	m_ExportTypeButtons;
	private RxTextField				m_FolderField;
	private JButton					m_ButtonBrowseFolder;
	private RxTextField				m_NameField;
	private JComboBox 				m_ImageFormat;
 	private JCheckBox 				m_WriteInfoFile;
 	private JCheckBox 				m_BurnInfoFooter;
 	private JCheckBox 				m_BurnToCD;
 	private JCheckBox 				m_ExportToISO;
 	
	private JCheckBox 				m_AnonymizeDICOM;
	private JCheckBox 				m_RegenerateDICOMHeaders;
	
	
 	
	/**
	 * Holds the initially selected type until onOK overwrites it with the user's choice, which
	 * getExportType then returns.
	 */
	private int 					m_ExportType = TYPE_PROCESSED_IMAGES;
 	private boolean							m_PrintEditor = false;
	/**
	 * These are static, so every instance shares them and the values survive from one dialog to
	 * the next; getFormat, getFolder and getFileName read them.
	 */
	private static String		  	m_Format, m_Folder, m_FileName;
	
	/**
	 * These flags carry the checkbox states loaded in init to create_GUI, which passes them to the
	 * checkbox constructors.
	 */
	private boolean m_writeEnabledAtInit = false;
	private boolean m_cdBurnEnabledAtInit = false;
	private boolean m_burnEnabledAtInit = false;
	private boolean m_sendEmailAtInit = false;
	/**
	 * Defaults to true, so the regenerate option starts checked when no local settings object is
	 * given.
	 */
	private boolean m_regenerateHeadersAtInit = true;
	private boolean m_bEmail = false; // is export for E-mail?
	
	
	
	//---------------------------------------------------------------------------
	/**
	 * Creates a new export dialog, the export options are read from local settings
	 * in this constructor.
	 */
	public ExportDlg( Frame frameOwner, Component source, CPatient cpatient, CLocalSettings clocalSettings, int numImages, boolean dicomMode) {
		// DICOM mode always disables the whole working view type, whatever numImages is.
		super( frameOwner, ResImg.L_EXPORT_DICOM, true, true /* show help */);
		m_DicomMode = dicomMode;
		if (m_DicomMode) m_disableWholeViewExport = true;
		m_CPatient = cpatient;
		m_CLocalSettings = clocalSettings;
		init( source, clocalSettings, numImages);
	}

	public ExportDlg( Frame frameOwner, Component source, CPatient cpatient, CLocalSettings clocalSettings) {
		super( frameOwner, ResImg.L_EXPORT, true, true /* show help */);
		m_CPatient = cpatient;
		m_CLocalSettings = clocalSettings;
		m_PrintEditor=true;
		
		// Passing -1 images is harmless here because print editor mode skips the view type check
		// and never disables a view button.
		init( source, clocalSettings, -1);
	}

		/**
	 * Creates a new export dialog, the export options are read from local settings
	 * in this constructor.
	 */
	public ExportDlg( Frame frameOwner, Component source, CPatient cpatient, CLocalSettings clocalSettings, int numImages) {
		super( frameOwner, ResImg.L_EXPORT, true, true /* show help */);
		m_CLocalSettings = clocalSettings;
		m_CPatient = cpatient;
		init( source, clocalSettings, numImages);
	}

	/**
	 * Same as the standard constructor, except that the caller can disable the whole view export
	 * type directly.
	 */
	public ExportDlg( Frame frameOwner, Component source, boolean disableViewExport, int numImages, CPatient cpatient, CLocalSettings clocalSettings) {
		super( frameOwner, ResImg.L_EXPORT, true, true /* show help */);
		m_CLocalSettings = clocalSettings;
		m_CPatient = cpatient;
		m_disableWholeViewExport=disableViewExport;
		init( source, clocalSettings, numImages);
	}
	
	/**
	 * Creates an export dialog for sending images by E-mail.
	 */
	public ExportDlg( Frame frameOwner, Component source, CPatient cpatient, CLocalSettings clocalSettings, boolean bEmail, int numImages) {
		// In e-mail mode create_GUI hides the ISO, CD, folder and file name controls, and onOK
		// stops requiring a folder or name.
		super( frameOwner, ResImg.L_SEND_EMAIL_IMAGE, true, true /* show help */);
		m_CPatient = cpatient;
		m_CLocalSettings = clocalSettings;
		m_bEmail	 = bEmail;
		init( source, clocalSettings, numImages);
	}

	
	/**
	 * Reads the export options from local settings and creates the GUI.
	 */
	private void init( Component source, CLocalSettings clocalSettings, int numImages) {
		// Without a settings object every default below is skipped: the type stays
		// TYPE_PROCESSED_IMAGES and the folder and file name keep whatever static values an
		// earlier dialog left.
		if(m_CLocalSettings != null){
			
			if(m_PrintEditor){
				// The print editor keeps its type and folder under keys 152 and 150, separate from
				// the keys 31 and 29 used by the other modes; updateSettings writes back to the
				// same keys.
				m_ExportType = m_CLocalSettings.getIntVal(152, TYPE_PRINT_EDITOR_SCREEN_DPI);
				m_Folder 	= m_CLocalSettings.getStringVal(150);
			}else {
				if (m_DicomMode) {
					m_ExportType = m_CLocalSettings.getIntVal(31, TYPE_PROCESSED_IMAGES);
					// DICOM mode cannot export the whole view, so a stored TYPE_VIEW falls back to
					// processed images.
					if (m_ExportType==TYPE_VIEW) m_ExportType=TYPE_PROCESSED_IMAGES;
					m_Folder 	= m_CLocalSettings.getStringVal(29);
				}
				else {
					m_ExportType = m_CLocalSettings.getIntVal(31, TYPE_PROCESSED_IMAGES);
					m_Folder 	= m_CLocalSettings.getStringVal(29);
				}
			}
			
			// The name is built from the patient only when the global setting 56 is positive. For
			// example, a last name "ab " and a first name "cd" give "AB_CD". If only the first
			// name is set, the result starts with "_".
			m_FileName 	= "";
			if (m_CPatient != null && RxSettings.getGN( 56, 0) > 0) {
				if (m_CPatient.getLastName()!=null) m_FileName += m_CPatient.getLastName().toUpperCase().trim();
				if (m_CPatient.getFirstName()!=null) m_FileName += "_"+m_CPatient.getFirstName().toUpperCase().trim();
			}

			int writeVal = m_CLocalSettings.getIntVal(41, 0);
			if (writeVal > 0) this.m_writeEnabledAtInit = true;
			
			int burnVal = m_CLocalSettings.getIntVal(42, 0);
			if(burnVal > 0) this.m_burnEnabledAtInit = true;
			
			
			int cdVal = m_CLocalSettings.getIntVal(305, 0);
			if (cdVal > 0) this.m_cdBurnEnabledAtInit = true;
			
			// The default -1 marks a key that was never stored and counts as enabled, so only a
			// stored 0 or a negative value other than -1 leaves the option unchecked.
			int regenerateVal= m_CLocalSettings.getIntVal(304, -1);
			if(regenerateVal == -1 || regenerateVal > 0){
				this.m_regenerateHeadersAtInit = true;
			} else{
				this.m_regenerateHeadersAtInit = false;
			}
			
			
		}
		
		// is full working view exportable
		if (m_ExportType==TYPE_VIEW && (numImages<2 || m_disableWholeViewExport)) m_ExportType=TYPE_PROCESSED_IMAGES;

  	// create dialog GUI
    create_GUI( source);
    
    // update GUI
		updateFolderSelectionEnabled();
    
		// The check is skipped in print editor mode because its button array has only two entries,
		// and index TYPE_VIEW would be out of range.
		if (!m_PrintEditor) {
			// disable whole working view if less than 2 images or if it is disabled
			if (numImages<2 || m_disableWholeViewExport) m_ExportTypeButtons[TYPE_VIEW].setEnabled( false);
		}

  }



 	//---------------------------------------------------------------------------
	/**
	 * @return the type of export which was chosen by the user.
	 */
 	public int getExportType() { return m_ExportType; }

 	//---------------------------------------------------------------------------
	/**
	 * @return the format to use for the export.
	 */
 	public String getFormat() { return m_Format; }

 	//---------------------------------------------------------------------------
	/**
	 * @return the folder to use for the export.
	 */
 	public String getFolder() { return m_Folder; }

 	//---------------------------------------------------------------------------
	/**
	 * @return the file name to use for the export.
	 */
 	public String getFileName() { return m_FileName; }

 	//---------------------------------------------------------------------------
	/**
	 * @return whether to anonymize the DICOM files or not.
	 */
 	public boolean isAnonymizeDICOMSelected() { return m_AnonymizeDICOM.isSelected(); }
 	
 	//---------------------------------------------------------------------------
	/**
	 * @return whether to write an info file or not.
	 */
 	public boolean isWriteInfoFileSelected() { return m_WriteInfoFile.isSelected(); }
 	
 	//---------------------------------------------------------------------------
	/**
	 * @return whether to burn an info footer or not.
	 */
 	public boolean isBurnFooterSelected() { return m_BurnInfoFooter.isSelected(); }
 	
 	//---------------------------------------------------------------------------
	/**
	 * @return whether to burn image and viewer to CD or not.
	 */
 	public boolean isBurnToCDSelected() { return m_BurnToCD.isSelected(); }

 	
 	//---------------------------------------------------------------------------
	/**
	 * @return whether to export the image and viewer to ISO or not.
	 */
 	public boolean isExportToISOSelected() {return m_ExportToISO.isSelected(); }
 	
 	//---------------------------------------------------------------------------
	/**
	 * @return whether to regenerate DICOM Headers
	 */
 	public boolean isRegenerateDICOMHeadersSelected() { return m_RegenerateDICOMHeaders.isSelected(); }
 	
	//---------------------------------------------------------------------------
	/**
	 * Updates the local settings of the dialog with the values the user selected.
	 */
	public void updateSettings( IBaseProxy baseProxy, int clientWsID) throws Exception {
		// Expects create_GUI and onOK to have run, since it reads the checkboxes and the folder
		// and name copied in onOK. Each value is written only when it differs from the stored one.
		// Integer keys are read with -1 as the default, so a key never stored always differs from
		// 0 or 1 and gets written.
		int i, j;
		String s;
		LocalSetting localSetting;
		if (m_PrintEditor) {
			i=m_CLocalSettings.getIntVal( 152, -1);
			if (m_ExportType!=i) {
				localSetting = new LocalSetting();
				localSetting.setIntValue( m_ExportType);
				DbTools.updateSetting( baseProxy, m_CLocalSettings, 152, clientWsID, localSetting);
			}

			s = m_CLocalSettings.getStringVal( 150);
			if (!m_Folder.equals(s)) {
				localSetting = new LocalSetting();
				localSetting.setStringValue( m_Folder);
				DbTools.updateSetting( baseProxy, m_CLocalSettings, 150, clientWsID, localSetting);
			}
			
			// An empty or null file name is never stored, so the last saved name is kept.
			if (m_FileName!=null && m_FileName.length()>0) {
				s = m_CLocalSettings.getStringVal( 151);
				if (!m_FileName.equals(s)) {
					localSetting = new LocalSetting();
					localSetting.setStringValue( m_FileName);
					DbTools.updateSetting( baseProxy, m_CLocalSettings, 151, clientWsID, localSetting);
				}
			}


		}else {
			i=m_CLocalSettings.getIntVal( 31, -1);
			if (m_ExportType!=i) {
				localSetting = new LocalSetting();
				localSetting.setIntValue( m_ExportType);
				DbTools.updateSetting( baseProxy, m_CLocalSettings, 31, clientWsID, localSetting);
			}

			s = m_CLocalSettings.getStringVal( 29);
			if (!m_Folder.equals(s)) {
				localSetting = new LocalSetting();
				localSetting.setStringValue( m_Folder);
				DbTools.updateSetting( baseProxy, m_CLocalSettings, 29, clientWsID, localSetting);
			}

			if (m_FileName!=null && m_FileName.length()>0) {
				s = m_CLocalSettings.getStringVal( 30);
				if (!m_FileName.equals(s)) {
					localSetting = new LocalSetting();
					localSetting.setStringValue( m_FileName);
					DbTools.updateSetting( baseProxy, m_CLocalSettings, 30, clientWsID, localSetting);
				}
			}
			
			// The regenerate option is saved only in DICOM mode, the only mode that shows its
			// checkbox.
			if(m_DicomMode){
				int regenerateValue = m_RegenerateDICOMHeaders.isSelected()?  1 : 0;
				int regenerateOldValue = m_CLocalSettings.getIntVal(304, -1);
				if(regenerateValue != regenerateOldValue){
					localSetting = new LocalSetting();
					localSetting.setIntValue( regenerateValue );
					DbTools.updateSetting( baseProxy, m_CLocalSettings, 304, clientWsID, localSetting);
				}
			}
		}

		// The checkbox settings below are written in every mode, including for checkboxes the mode
		// hid or never added to the panel.
		i = m_WriteInfoFile.isSelected() ? 1 : 0;
		j = m_CLocalSettings.getIntVal( 41, -1);
		if (i != j) {
			localSetting = new LocalSetting();
			localSetting.setIntValue( i);
			DbTools.updateSetting( baseProxy, m_CLocalSettings, 41, clientWsID, localSetting);
		}				
		
		i = m_ExportToISO.isSelected() ? 1 : 0;
		j = m_CLocalSettings.getIntVal( 306, -1);
		if (i != j) {
			localSetting = new LocalSetting();
			localSetting.setIntValue( i);
			DbTools.updateSetting( baseProxy, m_CLocalSettings, 306, clientWsID, localSetting);
		}				
		
		i = m_BurnToCD.isSelected() ? 1 : 0;
		j = m_CLocalSettings.getIntVal( 305, -1);
		if (i != j) {
			localSetting = new LocalSetting();
			localSetting.setIntValue( i);
			DbTools.updateSetting( baseProxy, m_CLocalSettings, 305, clientWsID, localSetting);
		}		
		
		i = m_BurnInfoFooter.isSelected() ? 1 : 0;
		j = m_CLocalSettings.getIntVal( 42, -1);
		if (i != j) {
			localSetting = new LocalSetting();
			localSetting.setIntValue( i);
			DbTools.updateSetting( baseProxy, m_CLocalSettings, 42, clientWsID, localSetting);
		}			
		
		i = m_AnonymizeDICOM.isSelected() ? 1 : 0;
		j = m_CLocalSettings.getIntVal( 300, -1);
		if (i != j) {
			localSetting = new LocalSetting();
			localSetting.setIntValue( i);
			DbTools.updateSetting( baseProxy, m_CLocalSettings, 300, clientWsID, localSetting);
		}				

	}



 	//---------------------------------------------------------------------------
 	/**
 	 * Create the dialogs GUI items.
 	 */
 	private void create_GUI( Component source) {
		// The checkboxes are created before the radio buttons because checkBurnInfoCB and
		// checkAnonymizeCB, called while the initially selected button is set up, read
		// m_BurnInfoFooter, m_AnonymizeDICOM and m_RegenerateDICOMHeaders.
		JPanel panel;

 		// content panel
		Container contentPane = getContentPane();

		// export type with format
		panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);
		
		//action which updates the dependent check boxes
		AbstractAction rbAction = new AbstractAction(){
			// A radio button fires its action when the user clicks it, so the source is a button;
			// each check tests whether it is selected and is the original images type.
			public void actionPerformed( ActionEvent e) {
				
				ExportRadioButton rb = (ExportRadioButton)e.getSource();
				
				
			
				checkAnonymizeCB(rb);
	
				checkBurnInfoCB(rb);
	
				
				
			}
	
		};
		
		m_AnonymizeDICOM = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE);
		
		m_WriteInfoFile = new JCheckBox( ResImg.L_CREATE_INFO_FILE ,m_writeEnabledAtInit);
		
		m_BurnInfoFooter = new JCheckBox( ResImg.L_BURN_INFO_TO_IMAGE, m_burnEnabledAtInit);
		
		m_ExportToISO = new JCheckBox( ResImg.L_EXPORT_IMAGE_AND_VIEWER_TO_ISO);
		// ISO export is hidden in case of E-mail
		if (m_bEmail)m_ExportToISO.setVisible(false);
		
		// ISO export and CD burning exclude each other. Calling setSelected in code does not fire
		// the other box's action listener, so the folder state is refreshed here directly.
		m_ExportToISO.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae) {
				if (m_ExportToISO.isSelected()&& m_BurnToCD!=null) m_BurnToCD.setSelected( false);
				updateFolderSelectionEnabled();
			}
		});
		
		
		m_BurnToCD = new JCheckBox( ResImg.L_BURN_IMAGE_AND_VIEWER_TO_CD, m_cdBurnEnabledAtInit);
		// CD burning is hidden in case of E-mail
		if (m_bEmail)m_BurnToCD.setVisible(false);
		m_BurnToCD.addActionListener( new AbstractAction() {
			public void actionPerformed( ActionEvent ae) {
				if (m_BurnToCD.isSelected()&& m_ExportToISO!=null) m_ExportToISO.setSelected(false);
				updateFolderSelectionEnabled();
			}
		});
		
		
	m_RegenerateDICOMHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS,m_regenerateHeadersAtInit);
	m_RegenerateDICOMHeaders.addActionListener(
					new AbstractAction() { 
							public void actionPerformed( ActionEvent ev) {
								// Unchecking regeneration clears and disables anonymization
								// whatever export type is selected, while checking it again
								// re-enables anonymization even if original images are selected.
								if ((ev!=null) && (ev.getSource() instanceof JCheckBox)) {
									JCheckBox b= (JCheckBox)ev.getSource();
									if(!b.isSelected()){
									   m_AnonymizeDICOM.setSelected(false);
									   m_AnonymizeDICOM.setEnabled(false);
									} else {
										m_AnonymizeDICOM.setEnabled(true);
									}
								}
							}
					});




		
// assign ExportRadioButton action 
		String title = ResImg.L_EXP_FILETYPE;
		if (!m_PrintEditor) {
			// Normal mode has three buttons whose array position equals their type, so the stored
			// type picks the button to preselect directly.
			m_ExportTypeButtons = new ExportRadioButton[3];
			for( int i = 0; i < 3; i++) {
				m_ExportTypeButtons[i] = new ExportRadioButton( EXPORT_TYPES[i], i);
				m_ExportTypeButtons[i].addActionListener( rbAction);
				if (i == m_ExportType) {
					m_ExportTypeButtons[i].setSelected( true);
					checkBurnInfoCB(m_ExportTypeButtons[i]);
					checkAnonymizeCB(m_ExportTypeButtons[i]);
				}
			}
		}else {
			title = ResImg.L_EXP_DPI;
			m_ExportTypeButtons = new ExportRadioButton[2];
			for( int i = 0; i < 2; i++) {
				// Print editor buttons stand for types 3 and 4 at positions 0 and 1, so the label
				// index and the type are offset by 3 and the comparison adds 3 back.
				m_ExportTypeButtons[i] = new ExportRadioButton( EXPORT_TYPES[i+3], i+3);
				m_ExportTypeButtons[i].addActionListener( rbAction);
				if (i+3 == m_ExportType) {
					m_ExportTypeButtons[i].setSelected( true);
					checkBurnInfoCB(m_ExportTypeButtons[i]);
					checkAnonymizeCB(m_ExportTypeButtons[i]);
				}
			}
		}

		JPanel rbPanel = PanelFactory.createRadioButtonPanel(title, m_ExportTypeButtons);
		// The regenerate panel goes in at index 2 before index 0 is removed, so it briefly moves
		// to index 1 and returns to index 2 once procpanel is inserted at 0 below.
		if(m_DicomMode){
			JPanel regCBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			regCBPanel.add(Box.createRigidArea(new Dimension(8, 4)));
			regCBPanel.add(m_RegenerateDICOMHeaders);
			rbPanel.add(regCBPanel,2);
		}
		// The factory's first component is removed, and procpanel, which shows the first export
		// type button beside the format combo, fills that slot at the end.
		rbPanel.remove(0);

		JPanel procpanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);
		procpanel.add(m_ExportTypeButtons[0]);
		procpanel.add(Box.createHorizontalGlue());
		
		// format to be exported
		LinkedList<String> formats = new LinkedList<String>();
		int 			j = 0, i, jpegopt = 0;
		
		// Writer names are reduced to one lowercase entry per format. For example, "image/x-png"
		// loses "image/" and then "x-", which leaves "png". Aliases such as jpg and jpeg, or tif
		// and tiff, keep whichever comes first, and the listed formats are dropped.
		String writers[]	= ImageIO.getWriterFormatNames();
		for( i = 0; i < writers.length; i++) {
			String lwr = writers[i].toLowerCase();
			if (lwr.startsWith("image/")) lwr = lwr.substring( 6, lwr.length());
			if (lwr.startsWith("x-")) lwr = lwr.substring( 2, lwr.length());
			if ((lwr.equals("tif")&&formats.contains("tiff"))||(lwr.equals("tiff")&&formats.contains("tif")))
				continue;
			if (lwr.equals("wbmp")) continue;
			if (lwr.equals("jpeg-ls")) continue;
			if (lwr.equals("jpeg-lossless")) continue;
			if (lwr.equals("jfif")) continue;
			if (lwr.equals("pnm")) continue;
			// keep only one of jpg and jpeg
			if (lwr.equals("jpeg")&&formats.contains("jpg"))
				continue;
			if (lwr.equals("jpg")&&formats.contains("jpeg"))
				continue;
			// keep only one of jpeg2000 and jpeg 2000
			if (lwr.equals("jpeg2000")&&formats.contains("jpeg 2000"))
				continue;
			if (lwr.equals("jpeg 2000")&&formats.contains("jpeg2000"))
				continue;
			if (formats.contains(lwr)) continue;
			// jpegopt stores the list position of the JPEG entry so the combo can preselect it; if
			// none is found, the first entry stays selected.
			if (lwr.equals("jpg")||lwr.equals("jpeg")) jpegopt = j;
			formats.add( lwr);
			
			j++;
		}

		final JComboBox format = new JComboBox( formats.toArray());
		format.setSelectedIndex( jpegopt);
		// The static format starts as "jpg" and changes only when the user picks an item, since
		// selecting the initial index happens before the listener is added.
		m_Format = "jpg";
		format.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent ae) {
				m_Format = new String( (String)format.getSelectedItem());
			}
		});
		
		if (!m_DicomMode) {
			procpanel.add(new JLabel(ResImg.L_IMAGE_FORMAT));
			procpanel.add(Box.createHorizontalStrut(2));
			procpanel.add(format);
			
			if (!m_PrintEditor) {
				// The format combo applies only to processed images and the whole view. The
				// listener sits on buttons 0 and 2, and deselecting one of them when original
				// images are chosen also fires it, which disables the combo.
				ChangeListener cl = new ChangeListener() {
					public void stateChanged( ChangeEvent ce) {
						if (m_ExportTypeButtons[0].isSelected()||m_ExportTypeButtons[2].isSelected()) {
							format.setEnabled(true);
						}else {
							format.setEnabled(false);
						}
					}
				};
				
				m_ExportTypeButtons[0].addChangeListener(cl);
				m_ExportTypeButtons[2].addChangeListener(cl);
			}
		}
		
		rbPanel.add(procpanel,0);
		
		panel.add( rbPanel);
		panel.add( PanelFactory.createFillerX());
		contentPane.add( panel);
		contentPane.add( PanelFactory.createFillerY());

		// folder selection
		AbstractAction action = new AbstractAction( "...") {
			public void actionPerformed( ActionEvent e) {
				selectFolder();
			}
		};
		
		// The folder field shows the static folder, which may still hold a value from an earlier
		// dialog when init loaded none.
		m_FolderField = new RxTextField( 35); m_FolderField.setMaxLength( 256);
		if (m_Folder!=null) m_FolderField.setText( m_Folder);
		m_ButtonBrowseFolder = new JButton( action);
		panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);
		JLabel labelF = new JLabel( ResBase.L_FOLDER); labelF.setHorizontalAlignment( JLabel.RIGHT);
		panel.add( labelF);
		panel.add( m_FolderField);
		panel.add( PanelFactory.createFillerX());
		panel.add( m_ButtonBrowseFolder);
		contentPane.add( panel);
		contentPane.add( PanelFactory.createFillerY());

		// file name
		m_NameField = new RxTextField( 20); m_NameField.setMaxLength( 50);
		if (m_FileName!=null) m_NameField.setText( m_FileName);
		panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);
		JLabel labelN = new JLabel( ResBase.L_FILENAME); labelN.setHorizontalAlignment( JLabel.RIGHT);
		panel.add( labelN);
		panel.add( m_NameField);
		contentPane.add( panel);
		contentPane.add( PanelFactory.createFillerY());
		JComponent[] labels = { labelF, labelN};
		// Both labels get the same size so the folder and file name fields line up.
		LayoutTools.makeSameSize( labels, (short) 1);
		
		
		contentPane.add( PanelFactory.createFillerY());
		
		// Burning options
		JPanel cbPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);
		//anonymize only in DICOM export
		if(m_DicomMode){
			cbPanel.add( m_AnonymizeDICOM);
		}
		cbPanel.add( m_WriteInfoFile);
		
		if (!m_DicomMode) {
			cbPanel.add( m_BurnInfoFooter);
		}
		
		
		// The ISO and CD options are offered only when a burner is present; otherwise they are
		// forced off so their getters return false.
		if (RxBurner.isBurnerAvailable()) {
			cbPanel.add( m_ExportToISO);
			cbPanel.add( m_BurnToCD);
		}else {
			m_ExportToISO.setSelected(false);
			m_BurnToCD.setSelected(false);
		}
		
		// hide folder and file name fields for E-mail as they are not used
		if (m_bEmail) {
			// In e-mail mode onOK does not require a folder or name, so these controls are hidden
			// rather than checked.
			m_FolderField.setVisible(false);
			m_NameField.setVisible(false);
			m_ButtonBrowseFolder.setVisible(false);
			labelF.setVisible(false);
			labelN.setVisible(false);
		}
		
		// The print editor gets no checkbox panel, but its checkboxes still exist, so the getters
		// and updateSettings can read them.
		if (!m_PrintEditor) {
			contentPane.add( cbPanel);
			contentPane.add( PanelFactory.createFillerY());
		}
		
		// ok, cancel
		addOkCancelPanel();

		// Do all layout stuff and position yourself on the source window
		pack(); if (source!=null) setLocationRelativeTo( source);
	}

	//---------------------------------------------------------------------------
 	/**
 	 * Update the enabled status of the folder selection items, depending on
 	 * the burn selection check box.
 	 */
	private void updateFolderSelectionEnabled() {
		// Only CD burning makes the folder unnecessary; ISO export still writes to the chosen
		// folder.
		boolean needFolder = !m_BurnToCD.isSelected();
		m_FolderField.setEnabled( needFolder);
		m_ButtonBrowseFolder.setEnabled( needFolder);
	}
	
	

 	//---------------------------------------------------------------------------
 	/**
 	 * Radiobutton for export dialog with additional type property which
 	 * defines the export type.
 	 */
 	private class ExportRadioButton extends JRadioButton {
 		/**
 		 * The initializer value is always replaced by the constructor's exportType.
 		 */
 		private int m_type = m_ExportType;

 		//---------------------------------------------------------------------------
 		/**
 		 * Creates a radio button for the given export type.
 		 */
 		ExportRadioButton( String name, int exportType) {
 			super( name); m_type = exportType;
 		}

 		//---------------------------------------------------------------------------
 		/**
 		 * gets the export type for the radiobutton.
 		 * @return the export type.
 		 */
 		protected int getExportType() { return m_type; }
 	}

 	//---------------------------------------------------------------------------
 	/**
 	 * checks the anonymize CB if the original image is export type
 	 */
 	private void checkAnonymizeCB(ExportRadioButton rb){
 		// Anonymizing original images depends on regenerated headers. With regeneration off, the
 		// box is cleared and disabled, and any other selected type enables it again.
 		if(rb.isSelected() && rb.getExportType()==TYPE_ORIGINAL_IMAGES){
			if( this.m_RegenerateDICOMHeaders.isSelected()){
				m_AnonymizeDICOM.setEnabled(true);
			} else {
				m_AnonymizeDICOM.setSelected(false);
				m_AnonymizeDICOM.setEnabled(false);
			}
		} else
			m_AnonymizeDICOM.setEnabled(true);
 		
 	}
 	
 	//---------------------------------------------------------------------------
 	/**
 	 * checks the burnInfo CB if the original image is selected
 	 */
 	private void checkBurnInfoCB(ExportRadioButton rb){
 		
 		// An info footer is burned only into processed output, so choosing original images clears
 		// and disables it.
 		if(rb.isSelected() && rb.getExportType() == TYPE_ORIGINAL_IMAGES){
			m_BurnInfoFooter.setSelected(false);
			m_BurnInfoFooter.setEnabled(false);
		}
		else
			m_BurnInfoFooter.setEnabled(true);
 		
 	}
 	
 	@Override
 	protected int getHelpCode() { 
 		return 32; 
 	}

 	//---------------------------------------------------------------------------
 	/**
 	 * Called when the user pressed the ok button
 	 */
 	@Override
 	protected void onOK() {
		// The selected button's value is taken from the helper. In print editor mode the buttons
		// are at positions 0 and 1 but stand for types 3 and 4, which the added offset of 3
		// matches.
		m_ExportType = UITools.getSelectedRadioButton( m_ExportTypeButtons);
		if (m_PrintEditor) m_ExportType+=3;
		m_Folder   	 = m_FolderField.getText();
		m_FileName 	 = m_NameField.getText();

 		// check for illegal file name either the folder that has to be set
 		// or the file name that has to be set
		// folder not required if export is for E-mail or burned to CD
		boolean folderNotRequired= m_bEmail || m_BurnToCD.isSelected();
		// Returning without dispose keeps the dialog open so the user can correct the input. Both
		// checks are skipped for e-mail and CD burning.
		if ((m_Folder == null || m_Folder.length() == 0) && !folderNotRequired) {
			JOptionPane.showMessageDialog( this, ResImg.T_CHOOSE_EXPORT_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

 		if ( ((m_FileName  == null || m_FileName.length() == 0) && !folderNotRequired) ) {
			JOptionPane.showMessageDialog( this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
 		
 		// A CD burn with no name gets the fallback name "image", while an e-mail export keeps an
 		// empty name.
 		if((m_BurnToCD.isSelected()) && (m_FileName==null || m_FileName.length()==0)){
 			m_FileName = "image";
 		}


 		// close dialog
 		dispose();
 	}

 	//---------------------------------------------------------------------------
 	/**
 	 * Called when the user pressed the cancel button.
 	 */
 	@Override
 	protected void onCancel() {
		// close dialog
		dispose();
	}

 	
	
	private void selectFolder() {
		// The system look and feel is set before the chooser is created so the chooser uses it,
		// and the application look and feel is restored right after the dialog closes.
		UITools.setSystemLookAndFeel();

		File currentDirectory = null;
 		String folder = m_FolderField.getText();
		// An empty field leaves the start directory null, and the chooser then opens at its
		// default location.
		if (folder != null && folder.length() > 0) currentDirectory = new File( folder);

 		final JFileChooser folderChooser = new JFileChooser( currentDirectory);
 		folderChooser.setDialogType( JFileChooser.SAVE_DIALOG);
 		folderChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
 		folderChooser.setDialogTitle( ResImg.T_CHOOSE_EXPORT_FOLDER);
 		folderChooser.setApproveButtonText( ResBase.L_OK);

 		int returnVal = folderChooser.showSaveDialog( this);

 		UITools.setRomexisLookAndFeel();

 		if (returnVal == JFileChooser.APPROVE_OPTION) {
 			File file = folderChooser.getSelectedFile();
 			
 			 	// If the chosen entry does not exist or is not a directory, the folder the chooser
 			 	// was showing is used instead. Cancelling leaves the field unchanged.
 			 	if(!file.exists() || !file.isDirectory()){
 	 			file = folderChooser.getCurrentDirectory();
 			}
 			
 			folder = file.getAbsolutePath();
 			m_FolderField.setText( folder);
 		}
	}
}
