/*
 * Shows a modal dialog that collects the options for a volume export and keeps them for the caller
 * to read after it closes. The constructor loads the stored export type and folder and builds a
 * default file name from the current patient. create_GUI then builds the controls and wires
 * listeners that keep the viewer, ISO and CD check boxes exclusive and switch the folder field on
 * and off. onOK checks the folder and name, builds the output path and copies the control states
 * into static fields, which most getters read. After the export, updateSettings writes back any
 * type, folder or name that changed.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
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

/**
 * The dialog result is read through the getters once the modal dialog has been disposed; most of
 * it lives in static fields, so values persist from one instance to the next.
 */
public class ExportProFaceDlg extends RxDialog
{	
	// dialog result ..
	public static final int TYPE_DICOM_ENH_CT = 0;
	public static final int TYPE_DICOM_STD_CT = 1;
	// local settings ..
	private CLocalSettings	m_CLocalSettings;
	// parent module ..
	private Img3DModule m_Module;
	
	/**
	 * The order must match the TYPE_ constants; index 0 is the only type for which the viewer, ISO
	 * and CD options are enabled.
	 */
	private final String[] EXPORT_TYPES = new String[] { ResImg3D.L_EXP_SMFDF,
	    ResImg3D.L_EXP_SSFDF };
	private final JRadioButton[] m_ExportTypeButtons = new JRadioButton[EXPORT_TYPES.length];
	
	private JComboBox m_ComboResolution;
	private JComboBox m_ComboBitDepth;

	private JCheckBox m_CheckExportViewer;
	private JCheckBox m_CheckExportViewerToCD;
	private JCheckBox m_CheckExportISOImage;
	private JCheckBox m_CheckExportOriginal;
	private JCheckBox m_CheckExportNerves;
	private JCheckBox m_CheckExportImplants;
	private JCheckBox m_CheckExportCropped;
	private JCheckBox m_CheckAnonymize;

	private RxTextField m_FolderField;
	private JButton m_ButtonBrowseFolder;
	private RxTextField m_NameField;

	private final static String[] VIEWS_2D = new String[] { ResImg3D.L_CORONAL,
	    ResImg3D.L_SAGITTAL, ResImg3D.L_AXIAL };

	private final JCheckBox[] m_ViewCheckBoxes = new JCheckBox[VIEWS_2D.length];

	/**
	 * Defaults to the second type, is replaced in the constructor by the stored value, and is
	 * replaced again in onOK before validation runs.
	 */
	private int m_ExportType = TYPE_DICOM_STD_CT;

	// result
	private final static boolean[] m_2DViewSelection = new boolean[] { true, true,
	    true };

	/**
	 * Static, so the values outlive the dialog; onOK writes m_Folder and m_FileName before
	 * validating, and all the other result fields only after every check has passed.
	 */
	private static String m_Folder;
	private static String m_FileName;
	private static String m_Path;

	/**
	 * Combo indices from the last confirmed export, restored into the combos on the next open.
	 */
	private static int m_ResolutionIndex = 0;
	private static int m_BitDepthIndex = 0;

	private static boolean m_ExportWithViewer = false;
	private static boolean m_ExportWithViewerToCD = false;
	private static boolean m_ExportWithViewerToISOImage = false;
	private static boolean m_ExportOriginal = false;
	private static boolean m_ExportNerves = false;
	private static boolean m_ExportImplants = false;
	private static boolean m_ExportCropped = false;
	private static boolean m_Anonymize = false;

	/**
	 * Constructor.
	 * 
	 * @param module: parent module
	 * @param source: component the dialog is placed relative to
	 * @param clocalSettings: local settings
	 * @param pixelSizeMM: pixel size in mm
	 */
	public ExportProFaceDlg(Img3DModule module, Component source, CLocalSettings clocalSettings, double pixelSizeMM) {
		// module must not be null, because its m_App is read here before any null check.
		super(module.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);

		// save local values
		
		m_CLocalSettings = clocalSettings;
		m_Module = module;

		// The stored entries are read through static calls on CLocalSettings and not through the
		// instance; without local settings the type keeps its default and the folder keeps its
		// previous static value.
		if (m_CLocalSettings != null) {
			m_ExportType = CLocalSettings.getIntVal(7, TYPE_DICOM_STD_CT);
			m_Folder = CLocalSettings.getStringVal(5);
		}

		// The name is cleared on every open and filled from the patient only when global setting
		// 56 is positive. For example, last name " ab " and first name "cd" give "AB_CD", while a
		// missing last name gives "_CD".
		m_FileName = "";
		CPatient pat = null;
		if (m_Module != null && m_Module.m_App != null) {
			pat = m_Module.m_App.getCurrentPatient();
		}
		if (pat != null && RxSettings.getGN(56, 0) > 0) {
			if (pat.getLastName() != null)
				m_FileName += pat.getLastName().toUpperCase().trim();
			if (pat.getFirstName() != null)
				m_FileName += "_" + pat.getFirstName().toUpperCase().trim();
		}

		// Must run after m_ExportType and m_FileName are set, because the GUI selects the radio
		// button and fills the name field from them.
		create_GUI(source, pixelSizeMM);

		System.gc();
	}

	public int getExportType() {
		return this.m_ExportType;
	}

	public boolean[] getViewSelection() {
		return m_2DViewSelection;
	}

	public String getPath() {
		return m_Path;
	}

	/**
	 * Combo index 0..3 maps to factor 1..4, matching the labels, where each option shows
	 * pixelSizeMM times (index + 1).
	 */
	public int getRescaleFactor() {
		return (m_ResolutionIndex + 1);
	}

	/* returns 12 or 15 */
	public int getBitDepth() {
		// Reads the live combo and not m_BitDepthIndex, so it reports the combo state even after
		// Cancel.
		int index = m_ComboBitDepth.getSelectedIndex();
		return index == 0 ? 12 : 15;
	}

	public boolean getIncludeNerves() {
		return m_ExportNerves;
	}

	public boolean getIncludeImplants() {
		return m_ExportImplants;
	}

	public boolean getExportCropped() {
		return m_ExportCropped;
	}

	public boolean getExportWithViewer() {
		return m_ExportWithViewer;
	}

	public boolean getExportWithViewerToISOImage() {
		return m_ExportWithViewerToISOImage;
	}
	
	public boolean getExportWithViewerToCD() {
		return m_ExportWithViewerToCD;
	}

	public boolean getExportOriginal() {
		return m_ExportOriginal;
	}

	public boolean getAnonymize() {
		return m_Anonymize;
	}

	public String getFolder() {
		return m_Folder;
	}

	/**
	 * Updates local settings. Shall be called AFTER successful execution of export
	 */
	public void updateSettings(IBaseProxy baseProxy, int clientWsID) throws Exception {
		// The default of -1 makes a missing stored type count as changed, so the type is written.
		int oldType = CLocalSettings.getIntVal(7, -1);
		if (m_ExportType != oldType) {
			LocalSetting ls = new LocalSetting();
			ls.setIntValue(m_ExportType);
			DbTools.updateSetting(baseProxy, m_CLocalSettings, 7, clientWsID, ls);
		}

		// m_Folder is dereferenced here and so must be non-null; a successful onOK sets it from
		// the folder field.
		String oldFolder = CLocalSettings.getStringVal(5);
		if (!m_Folder.equals(oldFolder)) {
			LocalSetting ls = new LocalSetting();
			ls.setStringValue(m_Folder);
			DbTools.updateSetting(baseProxy, m_CLocalSettings, 5, clientWsID, ls);
		}

		// An empty name is never stored, so a blank field leaves the stored name as it was.
		if (m_FileName != null && m_FileName.length() > 0) {
			String oldFileName = CLocalSettings.getStringVal(6);
			if (!m_FileName.equals(oldFileName)) {
				LocalSetting ls = new LocalSetting();
				ls.setStringValue(m_FileName);
				DbTools.updateSetting(baseProxy, m_CLocalSettings, 6, clientWsID, ls);
			}
		}
	}

	/**
	 * Creates the GUI
	 */
	private void create_GUI(Component source, double pixelSizeMM) {
		Container cp = this.getContentPane();
		JPanel rbPanel;
		JPanel rsPanel;
		JPanel bdPanel;
		JPanel panel;

		JLabel label;

		JComponent[] jcl;
		AbstractAction aa_FileExport;
		AbstractAction aa_ISOExport;
		AbstractAction aa_FileBurnISOExport;

		AbstractAction browseAA;

		// radio buttons regarding the export type
		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// Button i is selected when i equals m_ExportType; a stored value outside 0..1 leaves
		// neither button selected.
		for (int i = 0; i < EXPORT_TYPES.length; i++) {
			m_ExportTypeButtons[i] = new JRadioButton(EXPORT_TYPES[i]);
			if (i == m_ExportType) {
				m_ExportTypeButtons[i].setSelected(true);
			}
			// Both buttons share this logic, which checks button 0 and not the event source. It
			// then refreshes the folder field, because the CD box's enabled state decides whether
			// the folder is needed.
			m_ExportTypeButtons[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (m_ExportTypeButtons[0].isSelected()) {
						// enable export to cd option
						m_CheckExportViewer.setEnabled(true);
						m_CheckExportISOImage.setEnabled(true);
						m_CheckExportViewerToCD.setEnabled(true);
					}
					else {
						// disable export to cd option
						m_CheckExportViewer.setEnabled(false);
						m_CheckExportISOImage.setEnabled(false);
						m_CheckExportViewerToCD.setEnabled(false);
					}
					setFolderEnabledIfNecessery();					
				}
			});

		}
		rbPanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_FILETYPE, m_ExportTypeButtons);
		panel.add(rbPanel);
		panel.add(PanelFactory.createFillerX());

		m_ComboResolution = new JComboBox<String>();
		String s2;
		// Builds four options whose size is pixelSizeMM times (i + 1); with 0.25 mm they read
		// "Orig 0.25 mm ", "    ½ 0.50 mm " and so on up to ¼ at 1.00 mm. String.format uses the
		// default locale, so the decimal separator can differ.
		for (int i = 0; i < 4; i++) {
			if (i == 0)
				m_ComboResolution.addItem(String.format("Orig %.2f mm ", pixelSizeMM * (i + 1)));
			else {
				s2 = "    ";
				if (i == 1)
					s2 += "½";
				if (i == 2)
					s2 += "⅓";
				if (i == 3)
					s2 += "¼";
				m_ComboResolution.addItem(String.format(s2 + " %.2f mm ", pixelSizeMM * (i + 1)));
			}
		}
		rsPanel = PanelFactory.createComboBoxPanel(ResImg3D.L_RESOLUTION, m_ComboResolution);

		m_ComboBitDepth = new JComboBox<String>();
		m_ComboBitDepth.addItem("12");
		m_ComboBitDepth.addItem("15");
		bdPanel = PanelFactory.createComboBoxPanel(ImagingLabels.L_BitDepth, m_ComboBitDepth);
		// Restores the bit depth chosen at the last confirmed export.
		m_ComboBitDepth.setSelectedIndex(m_BitDepthIndex);

		panel.add(rsPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 8)));

		// export with viewer
		m_ComboResolution.setSelectedIndex(m_ResolutionIndex);
		m_CheckExportViewer = new JCheckBox(ResImg3D.L_EXP_VWMI);
		m_CheckExportViewer.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckExportISOImage = new JCheckBox(ResImg3D.L_CREATE_ISO_IMAGE);
		m_CheckExportISOImage.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckExportViewerToCD = new JCheckBox(ResImg3D.L_BURNVIEWER);
		m_CheckExportViewerToCD.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Viewer, ISO and CD options apply only to the first export type.
		m_CheckExportViewer.setEnabled(m_ExportTypeButtons[0].isSelected());
		m_CheckExportISOImage.setEnabled(m_ExportTypeButtons[0].isSelected());
		m_CheckExportViewerToCD.setEnabled(m_ExportTypeButtons[0].isSelected());

		// Without a burner the ISO and CD boxes are cleared and hidden so they cannot be chosen;
		// onOK still checks the burner again for CD.
		if (!RxBurner.isBurnerAvailable()) {
			m_CheckExportISOImage.setSelected(false);
			m_CheckExportISOImage.setVisible(false);
			m_CheckExportViewerToCD.setSelected(false);
			m_CheckExportViewerToCD.setVisible(false);
		}

		// Together the three listeners make viewer, ISO and CD exclusive on click, as selecting
		// one clears the other two. Each one refreshes the folder field, because clearing CD can
		// make the folder needed again.
		aa_FileExport = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_CheckExportViewer.isSelected()) { // unselect CD_burned if exp to file
					m_CheckExportViewerToCD.setSelected(false);
					m_CheckExportISOImage.setSelected(false);
				}
				setFolderEnabledIfNecessery();
			}
		};
		m_CheckExportViewer.addActionListener(aa_FileExport);

		aa_ISOExport = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_CheckExportISOImage.isSelected()) { // unselect file and CD_burned if exp to ISO
					m_CheckExportViewer.setSelected(false);
					m_CheckExportViewerToCD.setSelected(false);
				}
				setFolderEnabledIfNecessery();
			}
		};
		m_CheckExportISOImage.addActionListener(aa_ISOExport);

		aa_FileBurnISOExport = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_CheckExportViewerToCD.isSelected()) { // unselect file and ISO if burning to CD
					m_CheckExportViewer.setSelected(false);
					m_CheckExportISOImage.setSelected(false);
				}
				setFolderEnabledIfNecessery();
			}
		};
		m_CheckExportViewerToCD.addActionListener(aa_FileBurnISOExport);

		m_CheckExportOriginal = new JCheckBox(ResImg3D.L_ORIG_ORIENTATION);
		m_CheckExportOriginal.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Starts checked on every open and is not restored from m_ExportOriginal. Checking it
		// resets the resolution to index 0, the original pixel size, but the combo stays editable.
		m_CheckExportOriginal.setSelected(true);
		m_ComboResolution.setEnabled(true);
		m_CheckExportOriginal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (m_CheckExportOriginal.isSelected())
					m_ComboResolution.setSelectedIndex(0);
			}
		});

		JPanel expPanelO = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel expPanelI = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		expPanelI.add(m_CheckExportViewer);
		expPanelI.add(m_CheckExportISOImage);
		expPanelI.add(m_CheckExportViewerToCD);
		expPanelI.add(Box.createRigidArea(new Dimension(8, 4)));
		expPanelO.add(expPanelI);
		rbPanel.add(expPanelO, 1);
		rbPanel.add(Box.createVerticalGlue());
		expPanelI.add(Box.createVerticalStrut(1));
		rsPanel.add(bdPanel);
		rsPanel.add(m_CheckExportOriginal);

		m_CheckExportNerves = new JCheckBox(ResImg3D.L_INCLUDE_NERVES);
		m_CheckExportNerves.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckExportNerves.setSelected(m_ExportNerves);
		rsPanel.add(m_CheckExportNerves);
		// Nerves are enabled only when CBCT init is done and feature 3 is licensed; the previous
		// selection is restored even into a disabled box.
		if (m_Module.m_CBCTInitDone && m_Module.m_App.isModuleOrFeatureLicensed(3)) {
			m_CheckExportNerves.setEnabled(true);
		}
		else {
			m_CheckExportNerves.setEnabled(false);
		}

		m_CheckExportImplants = new JCheckBox(ResImg3D.L_INCLUDE_IMPLANTS);
		m_CheckExportImplants.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckExportImplants.setSelected(false);
		if (m_Module.m_CBCTInitDone && m_Module.m_App.isModuleOrFeatureLicensed(4)) {
		}

		m_CheckExportCropped = new JCheckBox(ResImg3D.L_EXPORT_CROPPED);
		m_CheckExportCropped.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The selection is restored before the enabled check, so a box disabled because rendering
		// is off can still report true.
		m_CheckExportCropped.setSelected(m_ExportCropped);
		rsPanel.add(m_CheckExportCropped);
		if (!m_Module.m_RenderingEnabled)
			m_CheckExportCropped.setEnabled(false);

		m_CheckAnonymize = new JCheckBox(ResImg3D.L_ANONYMIZE);
		m_CheckAnonymize.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckAnonymize.setSelected( m_Anonymize );
		rsPanel.add(m_CheckAnonymize);
		
		
		panel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PROPERTIES));
		cp.add(panel);
		cp.add(PanelFactory.createFillerY());

		// folder export options:
		// folder with browse button and a filename
		browseAA = new AbstractAction("...") {
			public void actionPerformed(ActionEvent ae) {
				selectFolder();
			}
		};
		// Limited to 256 characters and prefilled with the stored or previously confirmed folder.
		m_FolderField = new RxTextField(35);
		m_FolderField.setMaxLength(256);
		if (m_Folder != null)
			m_FolderField.setText(m_Folder);
		m_ButtonBrowseFolder = new JButton(browseAA);
		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		label = new JLabel("" + ResImg3D.L_FOLDER + ": ");
		label.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(label);
		panel.add(m_FolderField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonBrowseFolder);
		cp.add(panel);
		cp.add(PanelFactory.createFillerY());
		// Applies the initial enabled state now that the folder field, the browse button and the
		// CD box all exist.
		setFolderEnabledIfNecessery();

		// file name
		this.m_NameField = new RxTextField(20);
		// Limited to 50 characters; prefilled with the patient-based default built in the
		// constructor.
		this.m_NameField.setMaxLength(50);
		if (m_FileName != null)
			this.m_NameField.setText(m_FileName);

		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME + ": ");
		labelN.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(labelN);
		panel.add(this.m_NameField);
		cp.add(panel);
		cp.add(PanelFactory.createFillerY());

		// Make all panels/buttons etc same size
		jcl = new JComponent[] { label, labelN };
		// Gives the folder and file-name labels the same size so their text fields line up.
		LayoutTools.makeSameSize(jcl, (short) 1);

		cp.add(PanelFactory.createFillerY());
		addOkCancelPanel();

		// dlg is ready
		if (source != null)
			setLocationRelativeTo(source);
		pack();
	}

	/**
	 * Enables/disables the filename/folder part if it is necessery ..
	 */
	private void setFolderEnabledIfNecessery() {
		if (m_CheckExportViewerToCD != null && m_FolderField != null && m_ButtonBrowseFolder != null
		    ) {

			// The folder is disabled only when burning, meaning CD is both selected and enabled,
			// which happens only for the first export type.
			boolean burn = m_CheckExportViewerToCD.isSelected()
			    && m_CheckExportViewerToCD.isEnabled();

			m_FolderField.setEnabled(!burn);
			m_ButtonBrowseFolder.setEnabled(!burn);
		}
	}

	/**
	 * @see belsatec.uikit.RxDialog#getHelpCode()
	 */
	@Override
	protected int getHelpCode() {
		return 521;
	}

	@Override
	protected void onOK() {
		String suffix = null;

		// The new type is kept even if a later check returns early and the dialog stays open.
		m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);

		// The CD choice is rejected when no burner is available; the dialog stays open and the
		// static options are left unchanged.
		if (m_ExportType == TYPE_DICOM_ENH_CT
		    && m_CheckExportViewerToCD.isSelected()
		    && !RxBurner.isBurnerAvailable()) {
			JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, getTitle(),
			    JOptionPane.WARNING_MESSAGE);
			return;
		}

		m_Folder = m_FolderField.getText();
		m_FileName = m_NameField.getText();

		//check the selections and folder properties
		if (!(m_ExportType == TYPE_DICOM_ENH_CT && m_CheckExportViewerToCD
		    .isSelected())) {
			// check folder property
			if (m_Folder == null || m_Folder.length() == 0) {
				// Folder and name checks are skipped only for the first type with CD burning. The
				// second type needs a folder, but its name may be empty, since the name serves
				// only as a prefix.
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_SPECIFY_FOLDER,
				    getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// check filename property
			if (m_ExportType != TYPE_DICOM_STD_CT
			    && (m_FileName == null || m_FileName.length() == 0)) {
				JOptionPane.showMessageDialog(this,
				    ResImg.MSG_FILENAME_REQUIRED, getTitle(),
				    JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// The suffix is used only in the first-type path: ".ISO" when the ISO box is checked,
		// otherwise ".dcm".
		if (m_CheckExportISOImage.isSelected())
			suffix = ".ISO";
		else
			suffix = ".dcm";

		// create the path
		if (m_ExportType == TYPE_DICOM_STD_CT) {
			// For the second type the path is a prefix: folder "/exp" and name "SCAN" give
			// "/exp/SCAN_", and an empty name gives "/exp/"; no overwrite check is made.
			if (m_FileName != null && m_FileName.length() > 0)
				m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName + "_";
			else
				m_Path = m_Folder + FileTools.getFileSeparator();
		}
		else if (m_ExportType != TYPE_DICOM_ENH_CT
		    || !m_CheckExportViewerToCD.isSelected()) {
			// Folder "/exp" and name "scan" give "/exp/scan.dcm", while "scan.DCM" is kept as it
			// is. For the first type with CD burning this branch is skipped and m_Path keeps its
			// previous static value.
			m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName;
			// append the suffix unless the name already ends with it (case-insensitive)
			if (!m_Path.toLowerCase().endsWith(suffix.toLowerCase())) {
				m_Path += suffix;
			}
			// check filename and ask for overwriting
			File file = new File(m_Path);
			if (file.exists()) {
				int opt = JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE
				    + "\n\n" + m_Path, getTitle(), JOptionPane.YES_NO_OPTION);
				// YES_OPTION and OK_OPTION share one value, so Yes goes ahead, while No or closing
				// the prompt keeps the dialog open.
				if (opt != JOptionPane.OK_OPTION)
					return;
			}
		}

		// all ok, store settings and close dialog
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
		dispose();
	}

	@Override
	protected void onCancel() {
		dispose();
	}

	private void selectFolder() {
		// The system look and feel is switched on for the chooser and switched back once it
		// returns, whatever the user picked.
		UITools.setSystemLookAndFeel();
		File currentDirectory = null;
		// The chooser opens at the typed folder, or at its default directory when the field is
		// empty.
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

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = folderChooser.getSelectedFile();
			// When the selection is not an existing directory, for example a newly typed name, the
			// chooser's current directory is used.
			if (!file.exists() || !file.isDirectory())
				file = folderChooser.getCurrentDirectory();
			folder = file.getAbsolutePath();
			m_FolderField.setText(folder);
		}
	}
}
