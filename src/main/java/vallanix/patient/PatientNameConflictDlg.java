package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Shown when a saved patient and a conflicting patient disagree. The user either keeps the saved
 * patient or inserts the conflicting one under a new ID typed into this dialog.
 */
public class PatientNameConflictDlg extends RxDialog {
	// solutions
	private static final int SOL_USE_EXISTING = 0;
	private static final int SOL_NEW_ID = 1;
	
	private IResourceProxy m_ResourceProxy;
	private Person m_SavedPatient;
	private Person m_ConflictingPatient;
	/**
	 * Set only when OK succeeds. It stays null after Cancel.
	 */
	private Person m_SolvedPatient;
	
	private RxTextField m_SavedPersonIdField;
	private RxTextField m_FirstNameField;
	private RxTextField m_LastNameField;
	private RxTextField m_DateOfBirthField;
	private RxTextField m_ConflictingPersonIdField;
	private RxTextField m_NewPersonIdField;
	/**
	 * Index i holds the button for solution constant i (SOL_USE_EXISTING 0, SOL_NEW_ID 1), so
	 * createSolutionPanel must fill it in that order.
	 */
	private JRadioButton[] m_SolutionButtons = new JRadioButton[2];
	
	public PatientNameConflictDlg(Frame owner, JComponent source, IResourceProxy resourceProxy, Person savedPatient, Person conflictingPatient) {
		super(owner, "Potential Patient ID / name mismatch", true, true);
		
		m_ResourceProxy = resourceProxy;
		m_SavedPatient = savedPatient;
		m_ConflictingPatient = conflictingPatient;
		create_GUI();
		if (source != null)
			setLocationRelativeTo(source);
	}
	
	public Person getSolvedPatient() {
		return m_SolvedPatient;
	}
	
	/*------------------------------------------------------------
	getHelpCode()
		Returns the help code.
	--------------------------------------------------------------*/
	protected int getHelpCode() {
		return 102;
	}
	

	/*------------------------------------------------------------
	create_GUI()
		Creates the GUI
	--------------------------------------------------------------*/
	private void create_GUI() {
		m_SavedPersonIdField = new RxTextField(20);
		m_FirstNameField = new RxTextField(32);
		m_LastNameField = new RxTextField(32);
		m_DateOfBirthField = new RxTextField(20);
		m_ConflictingPersonIdField = new RxTextField(20);
		m_NewPersonIdField = new RxTextField(20);
		
		// conflicting person id field is not editable
		m_ConflictingPersonIdField.setText(m_ConflictingPatient.getExternalID());
		m_ConflictingPersonIdField.setEditable(false);
		m_ConflictingPersonIdField.setFocusable(false);
		
		// create panels for saved person
		boolean personIdReadOnly = true;
		// Only the saved patient's names and birth date are shown. The conflicting patient's own
		// fields appear nowhere in this dialog.
		JPanel savedPersonPanel = createPersonPanel(m_SavedPersonIdField, m_FirstNameField, m_LastNameField, m_DateOfBirthField, m_SavedPatient, personIdReadOnly);
		savedPersonPanel.setBorder(BorderFactory.createTitledBorder("Patient information in database"));
		add(savedPersonPanel);
		add(PanelFactory.createFillerY());
		
		// create name conflict solution buttons and add them in a panel
		JPanel solutionPanel = createSolutionPanel();
		add(solutionPanel);
		add(PanelFactory.createFillerY());
		
		// create a panel showing conflicting person id
		personIdReadOnly = false;
		JComponent[] fields2 = {
				m_ConflictingPersonIdField,
				m_NewPersonIdField			
				};
		String[] labels2 = {
				"Conflicting " + ResourceLabels.L_PersonID,
				"New " + ResourceLabels.L_PersonID
				};
		JPanel conflictingPersonPanel =  PanelFactory.createInputPanel(labels2, fields2, null);
		conflictingPersonPanel.setBorder(BorderFactory.createTitledBorder("Conflicting ID"));
		conflictingPersonPanel.setAlignmentX(LEFT_ALIGNMENT);
		add(conflictingPersonPanel);
		
		// make the three panels the same size
		JComponent[] panels = {savedPersonPanel, conflictingPersonPanel, solutionPanel};
		LayoutTools.makeSameSize(panels, (short) 1);
		
		addOkCancelPanel();
		pack();
	}
	
	/*------------------------------------------
	createPersonPanel()
		Creates a panel showing Person information
	--------------------------------------------*/
	private JPanel createPersonPanel(JTextField personIdField, JTextField firstNameField, JTextField lastNameField, JTextField dateOfBirthField, Person person, boolean personIdReadOnly) {
		String[] labels = {
				ResourceLabels.L_PersonID,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_LastName,
				ResourceLabels.L_DateOfBirth
				};
			JComponent[] fields = {
				personIdField,
				firstNameField,
				lastNameField,
				dateOfBirthField			
				};
			
			// copy person entry to text fields and make them read-only to prevent modifications
			personIdField.setText(person.getExternalID());
			firstNameField.setText(person.getFirstName());
			lastNameField.setText(person.getLastName());
			int dob = person.getDateOfBirth();
			// A date of birth of 1000 or less is not formatted and leaves the field empty.
			if (dob > 1000) {
				String date = RxTimeTools.formatDate(dob);
				dateOfBirthField.setText(date);
			}
			
			if (personIdReadOnly) {
				personIdField.setEditable(false);
				personIdField.setFocusable(false);
			}
			
			firstNameField.setEditable(false);
			firstNameField.setFocusable(false);
			lastNameField.setEditable(false);
			lastNameField.setFocusable(false);
			dateOfBirthField.setEditable(false);
			dateOfBirthField.setFocusable(false);
			
			JPanel panel = PanelFactory.createInputPanel(labels,fields, null);
			// left-aligned like the dialog's other panels, so the fields get their width
			panel.setAlignmentX(LEFT_ALIGNMENT);
			return panel;
	}
	
	/*-------------------------------------------------
	createSolutionPanel()
		Creates a panel with the suggested solutions
	---------------------------------------------------*/
	private JPanel createSolutionPanel() {
		String caption = "Solution";
		// The button order must match the SOL_ constants. The first button is the default, so OK
		// with no change keeps the saved patient.
		m_SolutionButtons[0] = new JRadioButton("Use existing patient ID");
		m_SolutionButtons[1] = new JRadioButton("Create new patient with new ID");
		m_SolutionButtons[0].setSelected(true);
		
		return PanelFactory.createRadioButtonPanel(caption, m_SolutionButtons);
	}
	
	/*------------------------------------------------------------
	onOK()
		Called when OK is pressed.
	--------------------------------------------------------------*/
	protected void onOK() {
		int index = UITools.getSelectedRadioButton(m_SolutionButtons);
		// Any index other than SOL_NEW_ID keeps the saved patient and always closes the dialog.
		if (index == SOL_NEW_ID) {
			if (solveWithNewID() == false)
				return;
		}
		else {
			m_SolvedPatient = m_SavedPatient;
		}
		
		dispose();
	}
	
	
	/*------------------------------------------------------------
	onCancel()
		Called when Cancel is pressed.
	--------------------------------------------------------------*/
	protected void onCancel() {
		dispose();
	}
	
	/*------------------------------------------------------------
	solveWithNewID()
		Solves the conflict by inserting the conflicting patient
		with a new patient id.
		Checks that a patient with this id does not already exists.
		Returns true on success.
	--------------------------------------------------------------*/
	private boolean solveWithNewID() {
		// check that we have a new patient id
		String savedPid = m_SavedPersonIdField.getText();
		String newPid = m_NewPersonIdField.getText();
		// The check compares against the saved ID only. For example, "7" or the saved ID is
		// refused.
		if (newPid == null || newPid.length() < 2 || newPid.equals(savedPid) == true) {
			JOptionPane.showMessageDialog(this, "New patient ID is required", null, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		try {
			// check if new ID exists in the database
			LinkedList<Person> patients = ResTools.findPersonByExtID(m_ResourceProxy, newPid, null);
			// A null or empty result means the ID is free, so control goes straight to the insert
			// below.
			if (patients != null && patients.isEmpty() == false) {
				if (patients.size() > 1) {
					// more than one match should not happen
					String strTitle = ResResource.T_PERSON_EXISTS;
					JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
					return false;
				}
				
				// patient ID exists, check if matching by name and date of birth
				Person savedPerson = patients.getFirst();
				// When the found person does not match, a warning is shown and nothing is inserted.
				if (ResTools.matchesByNameAndBirthDate(m_ConflictingPatient, savedPerson)) {
					// possible match found, query user				
					int ret = JOptionPane.showConfirmDialog(this, "Person with same name and ID found. Use existing person?", null, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (ret == JOptionPane.CANCEL_OPTION)
						return false;
					// OK_OPTION has the same value (0) as YES_OPTION, so this branch is taken on
					// Yes. No falls through to the insert.
					if (ret == JOptionPane.OK_OPTION) {
						m_SolvedPatient = savedPerson;
						return true;
					}
				}
				else {
					String strTitle = ResResource.T_PERSON_EXISTS;
					JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}
		catch(Throwable e) {
			// Any Throwable from the lookup is logged and shown. Returning false keeps the dialog
			// open.
			RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);			
			String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// new patient ID does not exists or
		// user wants to force insert of new person with conflicting personid
		Person newPerson = new Person(m_ConflictingPatient);
		newPerson.setExternalID(newPid);
		// The insert is never given a null language ID. A missing one is taken from global setting
		// 60, with " " as the default.
		if (newPerson.getLanguageID() == null) {
			String strLanguage = RxSettings.getGS(60, " ");
			newPerson.setLanguageID(strLanguage);
		}
		
		CPatient cpatient = new CPatient(newPerson, null);
		try {
			// m_SolvedPatient takes the person from the CPatient returned by the server, not
			// newPerson itself.
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			m_SolvedPatient = cpatient.getPerson();
			return true;
		}
		catch(Throwable e) {
			RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, e);			
			String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
}
