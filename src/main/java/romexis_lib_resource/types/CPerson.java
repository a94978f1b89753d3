/*
 * Keeps one Person row together with its attribute and address rows and answers questions over all
 * three: dirty state, display name and ID, first match by type, and typed attribute values with
 * defaults. setAttrib and replaceAttrib add a row when none of the type exists, and nothing here
 * removes one. The copy constructor shares all three with the source while clone copies them, so
 * the caller chooses sharing or independence by which one it calls.
 */
package romexis_lib_resource.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
  * Wrapper for generated type Person together with its attributes and addresses.
  */
public class CPerson implements Serializable {

	public static final int ATTR_PUBLIC_KEY  = 112;
	public static final int ATTR_PRIVATE_KEY = 113;

	private Person m_Person;
	/**
	 * getAttribs hands out this live list, so callers can change it directly.
	 */
	private LinkedList<PersonAttrib> m_Attribs;
	private LinkedList<Address> m_Addresses;

	/**
	 * Null lists are taken as empty ones.
	 */
	public CPerson(Person person, LinkedList<PersonAttrib> attribs, LinkedList<Address> addresses) {
		m_Person = person;
		m_Attribs = attribs != null ? attribs : new LinkedList<PersonAttrib>();
		m_Addresses = addresses != null ? addresses : new LinkedList<Address>();
	}

	/**
	 * Shares the same Person and lists. Use clone for an independent object.
	 */
	public CPerson(CPerson cperson) {
		this(cperson.m_Person, cperson.m_Attribs, cperson.m_Addresses);
	}

	/**
	 * Copies the person, every attribute and every address.
	 */
	public CPerson clone() {
		// New attribute and address objects come from their copy constructors; Address and Person
		// keep the source's dirty flag, so a clone of a dirty person is dirty too.
		LinkedList<PersonAttrib> attribs = new LinkedList<PersonAttrib>();
		for (PersonAttrib attrib : m_Attribs)
			attribs.add(new PersonAttrib(attrib));
		LinkedList<Address> addresses = new LinkedList<Address>();
		for (Address address : m_Addresses)
			addresses.add(new Address(address));
		return new CPerson(new Person(m_Person), attribs, addresses);
	}

	/**
	 * Dirty if the person, any attribute or any address is dirty.
	 */
	public boolean isDirty() {
		// Every element is visited and the result is the OR of all flags, so one dirty address
		// alone makes the whole person dirty.
		boolean bDirty = m_Person.isDirty();
		for (PersonAttrib attrib : m_Attribs)
			bDirty |= attrib.isDirty();
		for (Address address : m_Addresses)
			bDirty |= address.isDirty();
		return bDirty;
	}

	/**
	 * Equal when both hold as many attributes and each of ours has an equal one of the same type
	 * in cperson (the first of that type). With setClean, cperson's matching ones are cleaned.
	 */
	public boolean attributesEqual(CPerson cperson, boolean setClean) {
		// Different sizes fail at once, so an extra attribute on either side counts as a
		// difference.
		if (m_Attribs.size() != cperson.m_Attribs.size())
			return false;
		for (PersonAttrib a1 : m_Attribs) {
			// Only the first attribute of a type in cperson is looked at; if ours holds two of one
			// type, both are compared against that same one.
			PersonAttrib a2 = cperson.getAttrib(a1.getAttribType());
			if (a2 == null || !a1.isEqual(a2))
				return false;
			// Cleaning happens as the loop goes, so matches cleaned before a later mismatch stay
			// clean even though false is returned.
			if (setClean)
				a2.setClean();
		}
		return true;
	}

	public Person getPerson() { return m_Person; }
	public LinkedList<PersonAttrib> getAttribs() { return m_Attribs; }
	public LinkedList<Address> getAddresses() { return m_Addresses; }
	public int getPersonID() { return m_Person.getPersonID(); }
	public String getExternalID() { return m_Person.getExternalID(); }
	public String getFirstName() { return m_Person.getFirstName(); }
	public String getLastName() { return m_Person.getLastName(); }
	public String getTitle() { return m_Person.getTitle(); }
	public String getGender() { return m_Person.getGender(); }

	/**
	 * The ID to show: pidUsage 0 gives the external (clinic's) ID, any other value the person ID.
	 */
	public String getDispID(int pidUsage) {
		// Example: an external ID "A12" and a person ID 57 give "A12" for 0 and "57" for 1 or 2.
		if (pidUsage == 0)
			return m_Person.getExternalID();
		return Integer.toString(m_Person.getPersonID());
	}

	/**
	 * The name to show: order 0 gives "Last First", any other value "First Last"; a missing
	 * part is left out.
	 */
	public String getName(int order) {
		String first = m_Person.getFirstName();
		String last = m_Person.getLastName();
		// After the swap, "last" holds the first name, so the code below always puts "last" first;
		// first Anna and last Berg give "Berg Anna" for 0 and "Anna Berg" for 1.
		if (order != 0) {
			String s = first;
			first = last;
			last = s;
		}
		// A null or empty leading part returns the other part alone, or "" when that is null; an
		// empty trailing part gives the leading part without a trailing space.
		if (last == null || last.length() == 0)
			return first != null ? first : "";
		if (first == null || first.length() == 0)
			return last;
		return last + " " + first;
	}

	/** Phone number of the home address, or null. */
	public String getPhoneNumber() {
		// Only the first type 1 address is read, and a null phone number there is returned as
		// null.
		Address address = getAddress(1);
		return address != null ? address.getPhoneNumber() : null;
	}

	/** The first address of the given type, or null. */
	public Address getAddress(int type) {
		for (Address address : m_Addresses) {
			if (address.getAddressType() == type)
				return address;
		}
		return null;
	}

	/** The first attribute of the given type whatever its status, or null. */
	public PersonAttrib getAttrib(int type) {
		for (PersonAttrib attrib : m_Attribs) {
			if (attrib.getAttribType() == type)
				return attrib;
		}
		return null;
	}

	/** Int value of the attribute, or def when there is none. */
	public int getAttribInt(int type, int def) {
		PersonAttrib attrib = getAttrib(type);
		return attrib != null ? attrib.getIntValue() : def;
	}

	/** Int value of the attribute, or 0 when there is none. */
	public int getAttribInteger(int type) {
		return getAttribInt(type, 0);
	}

	/** String value of the attribute, or "" when there is none. */
	public String getAttribString(int type) {
		PersonAttrib attrib = getAttrib(type);
		// An attribute that exists but has a null string value also gives "", so this method never
		// returns null.
		return attrib != null && attrib.getStringValue() != null ? attrib.getStringValue() : "";
	}

	/** Sets the value of the attribute of this type, adding the attribute if there is none. */
	public void setAttrib(int type, int value) {
		getOrAddAttrib(type).setIntValue(value);
	}

	public void setAttrib(int type, String value) {
		getOrAddAttrib(type).setStringValue(value);
	}

	private PersonAttrib getOrAddAttrib(int type) {
		PersonAttrib attrib = getAttrib(type);
		if (attrib == null) {
			attrib = new PersonAttrib();
			// A new attribute takes the current person ID and joins the live list at once, so the
			// next getAttrib of this type finds it instead of adding another.
			attrib.setPersonID(m_Person.getPersonID());
			attrib.setAttribType(type);
			m_Attribs.add(attrib);
		}
		return attrib;
	}

	public void addAttrib(PersonAttrib attrib) {
		// Added with no type check, so a second attribute of the same type can follow; getAttrib
		// still returns the earlier one.
		m_Attribs.add(attrib);
	}

	/** Puts attrib in place of the first attribute of its type, or adds it. */
	public void replaceAttrib(PersonAttrib attrib) {
		// With no attribute of the type, getAttrib gives null, and indexOf of null is -1 while the
		// list holds no null element, so the new one is appended.
		int n = m_Attribs.indexOf(getAttrib(attrib.getAttribType()));
		if (n < 0)
			m_Attribs.add(attrib);
		else
			m_Attribs.set(n, attrib);
	}

	/** The key pair of the cloud service is kept as string attributes; null when not made. */
	public String getPublicKey() {
		PersonAttrib attrib = getAttrib(ATTR_PUBLIC_KEY);
		// A missing key attribute gives null here, where getAttribString would give "".
		return attrib != null ? attrib.getStringValue() : null;
	}

	public void setPublicKey(String key) {
		// Goes through setAttrib, so the attribute is created with the person's ID on first use.
		setAttrib(ATTR_PUBLIC_KEY, key);
	}

	public String getPrivateKey() {
		PersonAttrib attrib = getAttrib(ATTR_PRIVATE_KEY);
		return attrib != null ? attrib.getStringValue() : null;
	}

	public void setPrivateKey(String key) {
		setAttrib(ATTR_PRIVATE_KEY, key);
	}
}
