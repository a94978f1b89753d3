/*
 * Static helpers for finding persons through IResourceProxy.selectPerson and comparing two
 * persons; the private constructor keeps the class from being instantiated.
 */
package vallanix.tools;

import java.util.LinkedList;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Person;

/**
 * Person look-ups shared by the patient and user dialogs.
 */
public class ResTools {

	private ResTools() {
	}

	/**
	 * The persons with the external (clinic's) ID, or null when there is none or no ID is given.
	 * @param query further values to match, or null
	 */
	public static LinkedList<Person> findPersonByExtID(IResourceProxy resourceProxy, String strExtID, Person query)
			throws Exception {
		if (strExtID == null || strExtID.length() == 0)
			return null;
		// The ID is set on a new Person, so the caller's query object never receives it.
		Person person = query != null ? new Person(query) : new Person();
		person.setExternalID(strExtID);
		LinkedList<Person> persons = resourceProxy.selectPerson(person);
		// An empty result becomes null as well, so callers only have to test for null.
		return persons == null || persons.isEmpty() ? null : persons;
	}

	/** True when both have the same first and last name (case ignored) and date of birth. */
	public static boolean matchesByNameAndBirthDate(Person person1, Person person2) {
		return equalsIgnoreCase(person1.getFirstName(), person2.getFirstName())
				&& equalsIgnoreCase(person1.getLastName(), person2.getLastName())
				&& person1.getDateOfBirth() == person2.getDateOfBirth();
	}

	private static boolean equalsIgnoreCase(String s1, String s2) {
		// Two nulls count as equal, null against a non-null does not; for example "ann" and "ANN"
		// match.
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}
}
