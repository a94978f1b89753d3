/*
 * Exercises LoginModule.login against a fresh client from StandIn.startClient. It covers the lock
 * that follows three refused wrong passwords, a right password after two, and a login refused with
 * ChangePasswordException until ChangePasswordDlg sets a new password. Each test creates its own
 * user through newUser, and wrongPasswords requires an IncorrectUserException on every try.
 */
package vallanix.module;

import static org.junit.Assert.*;

import org.junit.Test;

import belsatec.client.RxClient;
import rxserver.StandIn;
import vallanix.tools.ChangePasswordDlg;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.ChangePasswordException;
import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.User;

public class LoginModuleTest {

	private static User user(String name, String pwd) {
		User user = new User();
		user.setUsername(name);
		user.setPassword(pwd);
		return user;
	}

	private static CUser newUser(IResourceProxy rp, String name, String pwd) throws Exception {
		// The admin's group memberships are copied to the new user, and the password is stored as
		// LoginModule.crPwd returns it.
		CUser admin = rp.getCUser(user("admin", null));
		CPerson cperson = new CPerson(new romexis_lib_resource.typesg.Person(), null, null);
		return rp.insertUser(new CUser(cperson, user(name, LoginModule.crPwd(pwd)), admin.getGroupMemberships(), null));
	}

	/** Tries to log name in with a wrong password the given number of times; each try must be refused. */
	private static void wrongPasswords(RxClient app, String name, int times) throws Exception {
		for (int n = 1; n <= times; n++) {
			try {
				LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user(name, "wrong"));
				// fail() throws AssertionError, which the IncorrectUserException catch does not
				// take, so an accepted wrong password fails the test.
				fail();
			} catch (IncorrectUserException ex) {
			}
		}
	}

	@Test
	public void wrongPasswordsAreCountedThenLock() throws Exception {
		RxClient app = StandIn.startClient();
		IResourceProxy rp = app.getResourceProxy();
		newUser(rp, "lock", "secret");
		wrongPasswords(app, "lock", 3);
		CPerson cperson = rp.getCUser(user("lock", null)).getCPerson();
		// After three refusals attribute 108 reads 3 and 107 reads 1, and the right password is
		// refused as well.
		assertEquals(3, cperson.getAttribInteger(108));
		assertEquals(1, cperson.getAttribInteger(107));
		try {
			LoginModule.login(rp, app.getClientWorkstation(), true, user("lock", "secret"));
			fail("locked");
		} catch (IncorrectUserException ex) {
		}
		// The admin still logs in; loginDone makes it the current user and logout sets that back
		// to null.
		CUser admin = LoginModule.login(rp, app.getClientWorkstation(), true, user("admin", "admin"));
		app.loginDone(admin);
		assertEquals("admin", app.getCurrentUser().getUser().getUsername());
		app.logout();
		assertNull(app.getCurrentUser());
	}

	@Test
	public void rightPasswordJustBeforeTheLimitLogsIn() throws Exception {
		RxClient app = StandIn.startClient();
		IResourceProxy rp = app.getResourceProxy();
		newUser(rp, "late", "secret");
		wrongPasswords(app, "late", 2);
		assertNotNull(LoginModule.login(rp, app.getClientWorkstation(), true, user("late", "secret")));
		// Two wrong tries stay below the lock, and the successful login sets attribute 107 back to
		// 0.
		assertEquals(0, rp.getCUser(user("late", null)).getCPerson().getAttribInteger(107));
	}

	@Test
	public void oldPasswordMustBeChanged() throws Exception {
		RxClient app = StandIn.startClient();
		IResourceProxy rp = app.getResourceProxy();
		CUser cuser = newUser(rp, "old", "first");
		CPerson cperson = cuser.getCPerson().clone();
		// A clone is edited and passed to updateCPerson with the stored person: 107 and 108 are
		// zeroed and 109 is set, after which the right password raises ChangePasswordException.
		cperson.setAttrib(107, 0);
		cperson.setAttrib(108, 0);
		cperson.setAttrib(109, 20000101);
		rp.updateCPerson(cuser.getCPerson(), cperson);
		try {
			LoginModule.login(rp, app.getClientWorkstation(), true, user("old", "first"));
			fail();
		} catch (ChangePasswordException ex) {
		}
		// changePassword takes the old password and then the new one twice.
		new ChangePasswordDlg(app.getMainFrame(), user("old", "first"), rp, app).changePassword("first", "second", "second");
		assertNotNull(LoginModule.login(rp, app.getClientWorkstation(), true, user("old", "second")));
	}
}
