/*
 * Lets the user search patients by ID or by name, lists the matches in a table and returns the one
 * chosen. Both constructors call init, which builds the GUI, packs the dialog and widens it to the
 * parent frame's width. onFind queries the resource proxy and fills both m_PatientList and the
 * table. onOK, reached from the OK button or a double-click, maps the selected row back into that
 * list, stores the patient, passes it to the optional IPatientSelection callback and disposes the
 * dialog. getSelectedPatient returns null if OK never succeeded.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import romexis_laf.LAFConstants;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

/**
 * Dialog used for patient selection
 */
public class PatientSelectionDlg extends RxDialog
{

	// LIGHT_BLUE color of text fields
	private static final Color LIGHT_BLUE = new Color(242,242,255);
	
	// LIGHT_GRAY color of text fields
	private static final Color LIGHT_GRAY = new Color(245,245,245);

	private RxTextField m_NameOrIDField;
	private JComboBox   m_SelectionCombo;
	private DateComboBox m_DateOfBirthCombo;
	
	/**
	 * These indices must match the order of labelStrings in create_GUI: ID first, then name.
	 */
	private static final int IDX_ID   = 0;
	private static final int IDX_NAME = 1;

	// list of patients
	private AbstractList<CPatient> m_PatientList;

	// list of users
	private LinkedList<CUser> m_CUsers;

	// current user
	private CUser m_CUser;
	
	// selected patient
	private CPatient m_SelectedPatient;

	/**
	 * Holds the scroll pane with the results table and is the basis for the table's column widths.
	 */
	private JPanel m_TablePanel;
	private RxTable m_PatientTable;

	private IResourceProxy m_ResourceProxy;
	/**
	 * This optional callback is null when the two-argument constructor is used, and onOK then only
	 * stores the result.
	 */
	private IPatientSelection m_PatientSelection;
	
	public PatientSelectionDlg(Frame frameParent, IResourceProxy resourceProxy, IPatientSelection patientSelection)
	{
		super(frameParent, ResResource.L_SELECT_PATIENT, true, true);
		init(frameParent, resourceProxy);
		// Assigned after init, which is fine because building the GUI does not read the callback.
		m_PatientSelection = patientSelection;
	}

	/**
	 * Constructor. Creates dialog for patient selection.
	 * @param frameParent Parent window.
	 * @param resourceProxy Resource proxy.
	 */
	public PatientSelectionDlg(Frame frameParent, 
	                           IResourceProxy resourceProxy)
	{
		super(frameParent, ResResource.L_SELECT_PATIENT, true, true);
		init(frameParent, resourceProxy);		
	}
	
	private void init(Frame frameParent, IResourceProxy resourceProxy)
	{
		m_ResourceProxy = resourceProxy;

		create_GUI();
		pack();
		m_NameOrIDField.requestFocusInWindow();

		// frameParent must not be null. The width comes from the parent and the height from the
		// packed dialog.
		int width  = frameParent.getWidth();
		int height = this.getHeight();	
		resizeDlg(frameParent, width, height);
	}
	
	
	/**
	 * Returns CPatient which has been selected in this dialog.
	 * @return CPatient.
	 */
	public CPatient getSelectedPatient()
	{
		return m_SelectedPatient;
	}

	/**
	 * Returns help code
	 */
	@Override
	protected int getHelpCode()
	{
		return 103;
	}

	/**
	 * Handles "Ok" button activation
	 */
	@Override
	protected void onOK()
	{
		// If no row is selected, the helper has already shown a prompt; returning keeps the dialog
		// open so the user can pick a row.
		CPatient cpatient = getSelectedPatient(m_ButtonOK);
		if(cpatient == null)
			return;

		m_SelectedPatient = cpatient;
		
		if(m_PatientSelection != null)
		{
			// The callback takes a list, so the single chosen patient is wrapped in a one-element
			// list.
			LinkedList<CPatient> selected = new LinkedList<CPatient>();
			selected.add(cpatient);
			m_PatientSelection.processPatientSelection(selected);			
		}
		
		dispose();
	}

	// Place components to create GUI of this dialog
	private void create_GUI()
	{		
		// The entry order fixes the combo indices IDX_ID and IDX_NAME.
		String[] labelStrings =
		{
			ResResource.L_FIND_BY+" "+ResourceLabels.L_PersonID,	
			ResResource.L_FIND_BY+" "+ResResource.L_NAME
		};

		m_NameOrIDField = new RxTextField(32);
		m_NameOrIDField.setMaxLength(64);
		Action actionFind = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e)
			{
				onFind();
			}
		};
		// Pressing Enter in the field runs the same search as the Find button.
		m_NameOrIDField.addActionListener(actionFind);
		
		RxTextField[] fields = {m_NameOrIDField};
		m_Fields = fields;

		// Create combo box
		m_SelectionCombo = new JComboBox(labelStrings);
		m_SelectionCombo.setEditable(false);
		m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
			
		m_SelectionCombo.setAlignmentX(Component.LEFT_ALIGNMENT);

		Action action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e)
			{
				selectionTypeChanged();
			}
		};
		m_SelectionCombo.addActionListener(action);
		// Because the listener is registered first, this initial selection runs
		// selectionTypeChanged and gives the field its ID-mode background.
		m_SelectionCombo.setSelectedIndex(0);

		// Create panel containing input fields
		JPanel inputPanel = PanelFactory.createEmptyPanel(0);
		inputPanel.add(m_SelectionCombo);
		inputPanel.add(PanelFactory.createFillerX());
		inputPanel.add(m_NameOrIDField);
		inputPanel.add(PanelFactory.createFillerX());	
		m_DateOfBirthCombo = new DateComboBox(1900,Calendar.getInstance().get(Calendar.YEAR),true);
			
		m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo.getPreferredSize());
		
		// Add buttons "Find" and "Clear"
		JButton[] buttons = createButtons();
			
		for(int n=0; n<buttons.length; n++)
		{
			inputPanel.add(PanelFactory.createFillerX());				
			inputPanel.add(buttons[n]);				

			if(n == 3)
				inputPanel.add(Box.createHorizontalGlue());
		}

		inputPanel.setCursor(null);
		getContentPane().add(inputPanel);
		
		// Add table showing found patients
		m_TablePanel = PanelFactory.createEmptyPanel(1); 
		m_TablePanel.setCursor(null);
		
		// add table panel
		String[] columnHeaders = { ResourceLabels.L_PersonID,
		                           ResourceLabels.L_LastName,
		                           ResourceLabels.L_FirstName,
		                           ResourceLabels.L_DateOfBirth,
		                           ResResource.L_AGE,
		                           ResourceLabels.L_Gender, 
		                           ResResource.L_PHONE_NUMBER,
		                           ResResource.L_PROVIDER,
		                           ResResource.L_TYPE,
		                           ResResource.L_ASSIGNMENTS};
		
		// The model starts with no data; rows arrive later through setTableData in onFind.
		TableModelPatient tableModel = new TableModelPatient(columnHeaders,null);
		
		
		// create table
		m_PatientTable = new RxTable(tableModel);
		m_PatientTable.setCursor(null);
		
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_PatientTable.getBackground());
		sp.getViewport().add(m_PatientTable);
		sp.setCursor(null);
		
		m_TablePanel.add(sp);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);
		
		MouseListener mouseListener = new MouseAdapter() 
		{
  			 @Override
			 public void mouseClicked(MouseEvent e) 
			 {
  			 	// A double-click behaves like OK, including the prompt when no row is selected.
  			 	if(e.getClickCount() == 2)
  			 	{			
					onOK();
	  			 }
			 }
		};
		m_PatientTable.addMouseListener(mouseListener);
						
		// add filler between input panel and table
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(m_TablePanel);		
		// Called after the table panel is added, so its preferred width reflects the scroll pane
		// and table.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

		addOkCancelPanel();
	}

	// Handles change of selection type
	private void selectionTypeChanged()
	{
		// The background signals the mode: gray for ID, light blue for name. Any other index
		// leaves the colour unchanged.
		int index = m_SelectionCombo.getSelectedIndex();			
		if(index == IDX_ID)
			m_NameOrIDField.setBackground(LIGHT_GRAY);
		else if(index == IDX_NAME)
			m_NameOrIDField.setBackground(LIGHT_BLUE);
	}

	// Create buttons "Find" and "Clear"
	private JButton[] createButtons()
	{
		Action actionFind = new AbstractAction(RxText.L_FIND)
		{
			public void actionPerformed(ActionEvent e)
			{
				onFind();
			}
		};

		Action actionClear = new AbstractAction(RxText.L_CLEAR) 
		{
			public void actionPerformed(ActionEvent e)
			{
				onClear();
			}
		};

		JButton buttonFind   = new JButton(actionFind);
		JButton buttonClear  = new JButton(actionClear);
			
		JButton[] buttons = {buttonFind, buttonClear};
		return buttons;
	}

	/**
	 * Returns the selected patient, or prompts the user to make a selection
	 */
	private CPatient getSelectedPatient(Component source)
	{
		// The selected row is used directly as an index into m_PatientList, which assumes the
		// table shows that list row for row as set in onFind. Before any search the list is null,
		// so the user is prompted instead.
		int nIndex = m_PatientTable.getSelectedRow();
       	if(nIndex >= 0 && m_PatientList != null){
       		CPatient cpatient = m_PatientList.get(nIndex);
       		if(cpatient != null)
       			return cpatient;
       	}

		String strMessage = ResResource.MSG_PLEASE_SELECT_PATIENT;
		// The prompt is parented on the source component so it appears over the control that
		// triggered it.
		JOptionPane.showMessageDialog(source, strMessage, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/**
	 * Handles clear button activation
	 */
	protected void onClear()
	{
		// Only the table and the input fields are reset here; the search mode is not changed.
		if(m_PatientTable != null)
			m_PatientTable.resetTable();
		
		clearFields();
	}

	// Handles "Find" button activation
	protected void onFind()
	{
		boolean bFoundPatients = false;
		String strTitle = ResResource.L_FIND_PATIENTS;
		boolean bEnableSelectAll = RxSettings.getGN(54, 0) == 1;

		String str = m_NameOrIDField.getText();
		if(str == null)
		{
			String strMessage = ResResource.L_PLEASE_SPECIFY_CRITERIA;
			JOptionPane.showMessageDialog(this, strMessage, strTitle, JOptionPane.WARNING_MESSAGE);	
			return;
		}
		int index = m_SelectionCombo.getSelectedIndex();
						
		Person person = new Person();

		// The wait cursor is reset on each way out: in the catch block and at the end.
		setCursor(UITools.WAIT_CURSOR);
		// clear table
		m_PatientTable.setTableData(null);
		repaint(0);
			
		// replace asterisk with SQL wildcard
		str = str.replaceAll("[*]","%");

		if(index == IDX_ID)
			person = PatientSelectionPanel.getPersonWithID(person, str);
		else
		{
			person = PatientSelectionPanel.getPersonWithName(person, str);
			// In name mode, an empty search string sets the last name to null rather than an empty
			// criterion.
			if(str.length() == 0)
				person.setLastName(null);
		}
		
		try
		{
			// Only ID searches are case sensitive; name searches are not.
			boolean bCaseSensitive = index == IDX_ID;

			// fetch patients
			if(person != null)
				m_PatientList = m_ResourceProxy.selectCPatient(person, bCaseSensitive, null);
			else
				m_PatientList = m_ResourceProxy.getCPatients();	

			// if failed and last name specified, try % wildcard
			if(m_PatientList == null || m_PatientList.isEmpty())
			{
				// On an empty result, a non-empty last name is retried as a prefix, so "Smi"
				// becomes "Smi%%" and can match "Smith".
				str = person.getLastName();
				if(str != null && str.length() > 0)
				{
					str += "%%";
					person.setLastName(str);
					m_PatientList = m_ResourceProxy.selectCPatient(person,bCaseSensitive,null);
				}
			}
			
			// m_PatientList and the table are filled from the same list, which getSelectedPatient
			// relies on.
			if(m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable != null)
			{
				// found patients
				m_PatientTable.setTableData(m_PatientList);
				bFoundPatients = true;
			}	
		}			
		catch(Exception ex)
		{						
			// The cursor is reset before the error dialog, and the method returns early so the "no
			// patients" warning is not shown as well.
			setCursor(null);
			String strMessage1 = RxText.T_ERR_DB;
			ex.printStackTrace();
						
			JOptionPane.showMessageDialog(this,
			                              "Failed to find patients\n\n"+ex.getMessage(),
			                              strMessage1, 
			                              JOptionPane.ERROR_MESSAGE);
			return;
		}

		// This warning also covers the case where the prefix retry returns nothing.
		if(!bFoundPatients)
		{
			String strMessage = ResResource.MSG_NO_PATIENTS_FOUND;
			JOptionPane.showMessageDialog(this, strMessage, strTitle, JOptionPane.WARNING_MESSAGE);
			
		}
		setCursor(null);
		getContentPane().repaint();							
	}	

}
