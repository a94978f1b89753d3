/*
 * Edits only the phone number of one address. setAddress keeps the loaded address and shows its
 * phone. getAddress builds the result on top of the loaded address, so its other fields carry
 * over, and it stamps the panel's address type and the trimmed phone.
 */
package vallanix.patient;

import javax.swing.BoxLayout;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;

import romexis_lib_resource.typesg.Address;

/**
 * Input of one address of a person (of the type given, 1 the home address).
 */
public class InputPanelAddress extends RxPanel
{
	private final int m_AddressType;
	private final RxTextField m_PhoneField = new RxTextField(20, 32);
	/**
	 * The address last passed to setAddress, and never changed here. It is null for a new person.
	 */
	private Address m_Address;

	public InputPanelAddress(int addressType)
	{
		super(BoxLayout.Y_AXIS, null);
		m_AddressType = addressType;
		String[] labels = { ResResource.L_PHONE_NUMBER };
		JComponent[] fields = { m_PhoneField };
		add(PanelFactory.createInputPanel(labels, fields, null));
	}

	public void setAddress(Address address)
	{
		m_Address = address;
		m_PhoneField.setText(address != null ? address.getPhoneNumber() : "");
	}

	/** The address as given, or null when nothing is. */
	public Address getAddress()
	{
		String phone = m_PhoneField.getText().trim();
		// An empty phone gives an address only when one was loaded. In that case it keeps an empty
		// phone number instead of disappearing.
		if (phone.length() == 0 && m_Address == null)
			return null;
		// A new object is built each time, from the loaded address if there is one and a blank one
		// otherwise.
		Address address = m_Address != null ? new Address(m_Address) : new Address();
		address.setAddressType(m_AddressType);
		address.setPhoneNumber(phone);
		return address;
	}
}
