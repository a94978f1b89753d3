/*
 * Form for a person's ID, title, names, date of birth and gender. setPerson copies a Person into
 * the fields. getPerson starts from a copy of the old person, so fields not shown here survive,
 * and overwrites it with the trimmed field values. getAttributes and isPinValid answer for a panel
 * that keeps everything in Person and asks for no personal number.
 */
package vallanix.patient;

import java.awt.Frame;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResourceLabels;

import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * Input of a person's own data: ID, title, names, date of birth and gender.
 */
public class InputPanelPerson extends RxPanel
{
	/**
	 * The empty entry means no gender. setPerson selects it when the person has none.
	 */
	private static final String[] GENDERS = { "", "F", "M", "O" };

	private final RxTextField m_IdField = new RxTextField(20, 64);
	private final RxTextField m_TitleField = new RxTextField(10, 32);
	private final RxTextField m_FirstNameField = new RxTextField(32, 64);
	private final RxTextField m_LastNameField = new RxTextField(32, 64);
	/**
	 * Years run from 1900 up to the current year at the time the panel is built.
	 */
	private final DateComboBox m_DateOfBirth = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true, true);
	private final JComboBox<String> m_Gender = new JComboBox<String>(GENDERS);

	/**
	 * @param isProvider a provider (user) has no date of birth to give
	 */
	public InputPanelPerson(boolean isProvider, Frame frameParent)
	{
		super(BoxLayout.Y_AXIS, null);
		String[] labels = { ResourceLabels.L_PersonID, ResourceLabels.L_Title, ResourceLabels.L_FirstName,
		                    ResourceLabels.L_LastName, ResourceLabels.L_DateOfBirth, ResourceLabels.L_Gender };
		JComponent[] fields = { m_IdField, m_TitleField, m_FirstNameField, m_LastNameField, m_DateOfBirth, m_Gender };
		add(PanelFactory.createInputPanel(labels, fields, null));
		// Only hidden for providers. getPerson still reads the date of birth from it either way.
		m_DateOfBirth.setVisible(!isProvider);
	}

	public void setPerson(Person person)
	{
		m_IdField.setText(person.getExternalID());
		m_TitleField.setText(person.getTitle());
		m_FirstNameField.setText(person.getFirstName());
		m_LastNameField.setText(person.getLastName());
		m_DateOfBirth.setDateInt(person.getDateOfBirth());
		// The combo box is not editable, so a gender value not in GENDERS leaves the previous
		// selection in place.
		m_Gender.setSelectedItem(person.getGender() != null ? person.getGender() : "");
	}

	/** The person as given, over a copy of oldPerson (or a new one). */
	public Person getPerson(Person oldPerson)
	{
		Person person = oldPerson != null ? new Person(oldPerson) : new Person();
		String id = m_IdField.getText().trim();
		// An empty ID is stored as null, not as "". PatientDataDlg.save compares IDs in a way that
		// treats two nulls as equal.
		person.setExternalID(id.length() > 0 ? id : null);
		person.setTitle(m_TitleField.getText().trim());
		// Names may come back empty here. PatientDataDlg.save is what rejects an empty first or
		// last name.
		person.setFirstName(m_FirstNameField.getText().trim());
		person.setLastName(m_LastNameField.getText().trim());
		person.setDateOfBirth(m_DateOfBirth.getDateInt());
		// The model holds only GENDERS strings, so the cast to String holds.
		person.setGender((String) m_Gender.getSelectedItem());
		return person;
	}

	/** This panel keeps everything in Person: it adds no attributes. */
	public void getAttributes(LinkedList<PersonAttrib> attributes)
	{
	}

	/** No personal identity number is asked for here, so there is none to be invalid. */
	public boolean isPinValid()
	{
		return true;
	}

	@Override
	public void setInitialFocus()
	{
		// Focus goes to the first name rather than to the ID, the first field.
		m_FirstNameField.requestFocusInWindow();
	}
}
