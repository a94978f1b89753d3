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
 *  This dialog is shown when a patient with same external ID is found
 *  in the database, but the information does not match the conflicting
 *  patient data.
 */
public class PatientIdConflictDlg extends RxDialog {
	// solutions
	private static final int SOL_NEW_ID = 0;
	private static final int SOL_UPDATE_SAVED = 1;
	private static final int SOL_USE_EXISTING = 2;
	
	private IResourceProxy m_ResourceProxy;
	private Person m_SavedPatient;
	private Person m_ConflictingPatient;
	/**
	 * Set only when OK succeeds. It stays null after Cancel, so callers of getSolvedPatient must
	 * handle null.
	 */
	private Person m_SolvedPatient;
	
	private RxTextField m_SavedPersonIdField;
	private RxTextField m_SavedFirstNameField;
	private RxTextField m_SavedLastNameField;
	private RxTextField m_SavedDateOfBirthField;
	private RxTextField m_ConflictingPersonIdField;
	private RxTextField m_ConflictingFirstNameField;
	private RxTextField m_ConflictingLastNameField;
	private RxTextField m_ConflictingDateOfBirthField;
	/**
	 * Index i holds the button for solution constant i (SOL_NEW_ID 0, SOL_UPDATE_SAVED 1,
	 * SOL_USE_EXISTING 2), so createSolutionPanel must fill it in that order.
	 */
	private JRadioButton[] m_SolutionButtons = new JRadioButton[3];
	
	public PatientIdConflictDlg(Frame owner, JComponent source, IResourceProxy resourceProxy, Person savedPatient, Person conflictingPatient) {
		super(owner, "Solve Patient ID conflict", true, true);
		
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
	create_GUI()
		Creates the GUI
	--------------------------------------------------------------*/
	private void create_GUI() {
		// create input fields
		m_SavedPersonIdField = new RxTextField(20);
		m_SavedFirstNameField = new RxTextField(32);
		m_SavedLastNameField = new RxTextField(32);
		m_SavedDateOfBirthField = new RxTextField(20);
		m_ConflictingPersonIdField = new RxTextField(20);
		m_ConflictingFirstNameField = new RxTextField(32);
		m_ConflictingLastNameField = new RxTextField(32);
		m_ConflictingDateOfBirthField = new RxTextField(20);
		
		// create panels for saved and conflicting person
		boolean personIdReadOnly = true;
		JPanel savedPersonPanel = createPersonPanel(m_SavedPersonIdField, m_SavedFirstNameField, m_SavedLastNameField, m_SavedDateOfBirthField, m_SavedPatient, personIdReadOnly);
		savedPersonPanel.setBorder(BorderFactory.createTitledBorder("Patient information in database"));
		add(savedPersonPanel);
		add(PanelFactory.createFillerY());
		
		// create name conflict solution buttons and add them in a panel
		JPanel solutionPanel = createSolutionPanel();
		add(solutionPanel);
		add(PanelFactory.createFillerY());
		
		// The conflicting ID field stays editable. solveWithNewID reads the new ID the user types
		// into it.
		personIdReadOnly = false;
		JPanel conflictingPersonPanel = createPersonPanel(m_ConflictingPersonIdField, m_ConflictingFirstNameField, m_ConflictingLastNameField, m_ConflictingDateOfBirthField, m_ConflictingPatient, personIdReadOnly);
		conflictingPersonPanel.setBorder(BorderFactory.createTitledBorder("Conflicting patient"));
		add(conflictingPersonPanel);
		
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
		
		// Only the ID field can stay editable. Name and birth date are always read-only.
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
		// with no change tries a new ID.
		m_SolutionButtons[0] = new JRadioButton("Give new ID for the conflicting patient");
		m_SolutionButtons[1] = new JRadioButton("Update database with the new patient information");
		m_SolutionButtons[2] = new JRadioButton("Use existing patient, ignore conflicting information");
		m_SolutionButtons[0].setSelected(true);
		
		return PanelFactory.createRadioButtonPanel(caption, m_SolutionButtons);
	}
	
	
	/*------------------------------------------------------------
	onOK()
		Called when OK is pressed.
	--------------------------------------------------------------*/
	protected void onOK() {
		// Any index other than SOL_NEW_ID and SOL_UPDATE_SAVED takes the last branch and keeps the
		// saved patient.
		int index = UITools.getSelectedRadioButton(m_SolutionButtons);
		if (index == SOL_NEW_ID) {
			if (solveWithNewID() == false)
				return;
		}
		else if (index == SOL_UPDATE_SAVED) {		
			if (updateExistingPatient() == false)
				return;
		}
		else {
			m_SolvedPatient = m_SavedPatient;
		}
		
		// Reached only on success. A false return above keeps the dialog open for another choice.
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
	getHelpCode()
		Returns the help code.
	--------------------------------------------------------------*/
	protected int getHelpCode() {
		return 101;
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
		String conflictingPid = m_ConflictingPersonIdField.getText();
		// Rejects a missing ID, an ID shorter than two characters, and an ID still equal to the
		// saved one. For example, "7" or an unchanged ID is refused.
		if (conflictingPid == null || conflictingPid.length() < 2 || conflictingPid.equals(savedPid) == true) {
			JOptionPane.showMessageDialog(this, "New patient ID is required", null, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		try {
			// check if new ID exists in the database
			LinkedList<Person> patients = ResTools.findPersonByExtID(m_ResourceProxy, conflictingPid, null);
			// A null or empty result means the ID is free, so control goes straight to the insert
			// below.
			if (patients != null && patients.isEmpty() == false) {
				// Two or more persons under one external ID is refused rather than guessing which
				// to use.
				if (patients.size() > 1) {
					// more than one match should not happen
					String strTitle = ResResource.T_PERSON_EXISTS;
					JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
					return false;
				}
				
				// patient ID exists, check if matching by name and date of birth
				Person savedPerson = patients.getFirst();
				// When the found person does not match, the ID belongs to someone else and is
				// refused.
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
		newPerson.setExternalID(conflictingPid);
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
	
	/*------------------------------------------------------------
	updateExistingPatient()
		Solves the conflict by updating the existing patient record 
		with the new conflicting data.
		Returns true on success.
	--------------------------------------------------------------*/
	private boolean updateExistingPatient() {
		// make sure modified record has same externalid and id as existing record
		m_ConflictingPatient.setExternalID(m_SavedPatient.getExternalID());
		// With the external ID set above, this points the update at the saved record. These
		// setters change the conflictingPatient object passed to the constructor.
		m_ConflictingPatient.setPersonID(m_SavedPatient.getPersonID());
		// A missing language is taken from the saved record so the update does not send null.
		if (m_ConflictingPatient.getLanguageID() == null) {
			m_ConflictingPatient.setLanguageID(m_SavedPatient.getLanguageID());
		}
		
		// update existing patient
		CPatient oldPatient = new CPatient(m_SavedPatient, null);
		CPatient newPatient = new CPatient(m_ConflictingPatient, null);
		
		try {
			// The saved patient is passed as the old state and the conflicting data as the new
			// state.
			CPatient cpatient = m_ResourceProxy.updateCPatient(oldPatient, newPatient);
			m_SolvedPatient = cpatient.getPerson();
			return true;
		}
		catch(Throwable e) {
			RxLogWriter.writeLogMsg(ResResource.E_UPDATE_PATIENT, e);			
			String strMsg = ResResource.E_UPDATE_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
}
