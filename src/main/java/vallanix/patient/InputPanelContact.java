/*
 * Edits e-mail and mobile phone, which are stored as string person attributes of types 30 and 31.
 * setAttributeTexts fills the two fields from a person. getAttributes appends one attribute for
 * each non-blank field to the caller's list, which PatientDataDlg then saves along with the
 * person.
 */
package vallanix.patient;

import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * Input of a person's contact data, kept as string attributes.
 */
public class InputPanelContact extends RxPanel
{
	/** attribute types of the e-mail address and the mobile phone */
	static final int ATTR_EMAIL = 30, ATTR_MOBILE = 31;

	private final RxTextField m_EmailField = new RxTextField(32, 64);
	private final RxTextField m_MobileField = new RxTextField(20, 32);

	public InputPanelContact()
	{
		super(BoxLayout.Y_AXIS, null);
		String[] labels = { "E-mail", "Mobile phone" };
		JComponent[] fields = { m_EmailField, m_MobileField };
		add(PanelFactory.createInputPanel(labels, fields, null));
	}

	public void setAttributeTexts(CPerson cperson)
	{
		// cperson must not be null.
		m_EmailField.setText(cperson.getAttribString(ATTR_EMAIL));
		m_MobileField.setText(cperson.getAttribString(ATTR_MOBILE));
	}

	/** Adds the given contact data as attributes. */
	public void getAttributes(LinkedList<PersonAttrib> attributes)
	{
		// types and fields are parallel arrays: index n pairs a type with its field, so a new
		// field needs an entry in both.
		int[] types = { ATTR_EMAIL, ATTR_MOBILE };
		RxTextField[] fields = { m_EmailField, m_MobileField };
		for (int n = 0; n < types.length; n++)
		{
			String text = fields[n].getText().trim();
			// A blank field adds nothing, so clearing a field leaves that attribute out of the
			// saved list.
			if (text.length() > 0)
			{
				PersonAttrib attrib = new PersonAttrib();
				attrib.setAttribType(types[n]);
				attrib.setStringValue(text);
				// The attribute is appended to the list. Entries the caller already put in the
				// list are kept.
				attributes.add(attrib);
			}
		}
	}
}
