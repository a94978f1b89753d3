/*
 * Adds to CPerson the reason for opening the patient and a cache of its image infos. All person
 * data comes from the CPerson state it is built on.
 */
package romexis_lib_resource.types;

import java.util.LinkedList;
import java.util.List;

import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
  * A person in the patient role.
  */
public class CPatient extends CPerson {

	/** Why the user opened this patient; logged with the patient access events. */
	private String m_AccessReason;
	/** The patient's image infos when already fetched, else null. */
	private List<?> m_ImageList;

	/**
	 * Shares the person and the lists of cperson.
	 */
	public CPatient(CPerson cperson) {
		// Changes made through this patient also show in cperson, since both hold the same Person
		// and lists.
		super(cperson);
	}

	public CPatient(Person person, LinkedList<PersonAttrib> attribs) {
		// The null addresses become an empty list in CPerson.
		super(person, attribs, null);
	}

	/** Date of birth as yyyymmdd, 0 when not known. */
	public int getBirthDateAsInt() {
		return getPerson().getDateOfBirth();
	}

	public String getAccessReason() { return m_AccessReason; }
	public List<?> getImageList() { return m_ImageList; }
	public void setImageList(List<?> list) { m_ImageList = list; }
}
