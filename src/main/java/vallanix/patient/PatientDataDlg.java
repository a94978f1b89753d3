/*
 * Modal dialog that creates a patient, or edits the one passed in. When editing, the constructor
 * fills the person, address and contact panels from the patient and adds a photo tab. OK runs
 * save, and the dialog closes only if save succeeds; otherwise the error is shown and the dialog
 * stays open for corrections. save checks the names and ID, fills in a missing language and
 * collects attributes and the address. It then inserts or updates through the resource proxy and
 * keeps the result in m_CPatient, which getCPatient returns only after OK.
 */
package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * Creates a patient, or edits one: personal data, address and contact data, and the photo.
 */
public class PatientDataDlg extends RxDialog
{
	private final IResourceProxy m_ResourceProxy;
	/**
	 * Null for a new patient until the first insert. After that it holds the patient the proxy
	 * returned, so a second save updates instead of inserting again.
	 */
	private CPatient m_CPatient;
	final InputPanelPerson m_InputPanelPerson;
	/**
	 * Type 1 is the home address, the same one read with getAddress(1) when editing.
	 */
	private final InputPanelAddress m_InputPanelAddress = new InputPanelAddress(1);
	private final InputPanelContact m_InputPanelContact = new InputPanelContact();

	/**
	 * @param cpatient the patient to edit, or null for a new one
	 */
	public PatientDataDlg(Frame owner, IRxApplication app, IResourceProxy resourceProxy, CPatient cpatient)
	{
		super(owner, cpatient == null ? "New patient" : "Edit patient", true);
		m_ResourceProxy = resourceProxy;
		m_CPatient = cpatient;
		m_InputPanelPerson = new InputPanelPerson(false, owner);

		JPanel contact = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		contact.add(m_InputPanelAddress);
		contact.add(m_InputPanelContact);
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(ResResource.L_REG_PERSONAL, m_InputPanelPerson);
		tabs.add(ResResource.L_REG_CONTACT, contact);
		if (cpatient != null)
		{
			m_InputPanelPerson.setPerson(cpatient.getPerson());
			m_InputPanelAddress.setAddress(cpatient.getAddress(1));
			m_InputPanelContact.setAttributeTexts(cpatient);
			tabs.add(ResResource.L_PHOTO, new InputPanelPhoto(app, app.getCurrentUser(), cpatient));
		}
		getContentPane().add(tabs);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** The saved patient, or null when nothing was saved. */
	public CPatient getCPatient()
	{
		// After a cancel this is null, even when editing an existing patient.
		return getReturnValue() == JOptionPane.OK_OPTION ? m_CPatient : null;
	}

	@Override
	protected int getHelpCode()
	{
		return 104;
	}

	@Override
	protected void onOK()
	{
		try
		{
			save();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			// Returning without dispose keeps the dialog open so the user can correct the input.
			return;
		}
		dispose();
	}

	/**
	 * Checks the names and that no other person has the ID, then inserts or updates the patient.
	 */
	public CPatient save() throws Exception
	{
		Person oldPerson = m_CPatient != null ? m_CPatient.getPerson() : null;
		Person person = m_InputPanelPerson.getPerson(oldPerson);
		if (person.getFirstName().length() == 0 || person.getLastName().length() == 0)
			throw new Exception(RxText.E_REQ_FIELD_MISSING + "\n" + ResourceLabels.L_FirstName + ", " + ResourceLabels.L_LastName);
		// String.valueOf turns null into "null", so an unchanged ID, null or not, skips the
		// lookup. A new patient is always checked. For example, changing "A12" to "A13" runs the
		// lookup for "A13".
		if (oldPerson == null || !String.valueOf(person.getExternalID()).equals(String.valueOf(oldPerson.getExternalID())))
		{
			if (ResTools.findPersonByExtID(m_ResourceProxy, person.getExternalID(), null) != null)
				throw new Exception(ResResource.E_PERSON_EXISTS);
		}
		if (person.getLanguageID() == null)
			person.setLanguageID(RxSettings.getGS(60, " "));
		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
		m_InputPanelContact.getAttributes(attributes);
		LinkedList<Address> addresses = new LinkedList<Address>();
		Address address = m_InputPanelAddress.getAddress();
		if (address != null)
			addresses.add(address);
		// InputPanelPerson adds no attributes, so the attributes here are only the contact ones.
		// The address list holds at most the one home address.
		CPatient cpatient = new CPatient(new CPerson(person, attributes, addresses));
		if (m_CPatient == null)
			m_CPatient = m_ResourceProxy.insertCPatient(cpatient);
		else
			m_CPatient = m_ResourceProxy.updateCPatient(m_CPatient, cpatient);
		return m_CPatient;
	}
}
