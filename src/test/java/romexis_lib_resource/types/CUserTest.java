/*
 * Checks two rules of the resource types: a CUser grants exactly the permission codes it was built
 * with, and a CPerson clone holds its own attributes, so counting in the clone leaves the stored
 * person unchanged until the two are compared.
 */
package romexis_lib_resource.types;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.Test;

import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.User;

public class CUserTest {

	@Test
	public void permissionsAreTheGrantedCodesOnly() {
		CPerson cperson = new CPerson(new Person(), null, null);
		CUser cuser = new CUser(cperson, new User(), new LinkedList<GroupMembership>(), new int[] {1, 168});
		// Membership in the array decides: 168 is listed and 141 is not.
		assertTrue(cuser.hasPermission(168));
		assertFalse(cuser.hasPermission(141));
		// a user saved without permissions (as the admin dialog builds it) has none
		assertFalse(new CUser(cperson, new User(), null, null).hasPermission(1));
	}

	@Test
	public void wrongPasswordCountLivesInTheClonedAttributes() {
		// as the log-in does: clone the stored person, count in the clone, compare with the stored one
		CPerson saved = new CPerson(new Person(), null, null);
		CPerson changed = saved.clone();
		assertNull(changed.getAttrib(108));
		changed.setAttrib(108, 0);
		changed.setAttrib(108, changed.getAttribInteger(108) + 1);
		assertEquals(1, changed.getAttribInteger(108));
		// The stored person has no such attribute, and getAttribInteger reads it as 0.
		assertEquals(0, saved.getAttribInteger(108));
		assertFalse(saved.attributesEqual(changed, true));

		CPerson same = changed.clone();
		PersonAttrib attrib = same.getAttrib(108);
		assertTrue(attrib.isDirty());
		// Comparing with true also clears the dirty flag of the compared attribute, as the next
		// check shows.
		assertTrue(changed.attributesEqual(same, true));
		assertFalse(attrib.isDirty());
	}
}
