package vallanix.admin.resource;

import static org.junit.Assert.*;

import javax.swing.JCheckBox;

import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import rxserver.StandIn;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelPerson;

import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.User;

public class UserAdmDlgTest {

	@Test(timeout = 60000)
	public void addedUserLogsIn() throws Exception {
		RxClient app = StandIn.loggedIn();
		UserAdmDlg dlg = newUserDlg(app, "nina", "Nina", "Nurse");
		dlg.onOK();
		// A non-null user after onOK is the sign that the dialog saved.
		assertNotNull(dlg.getCUser());
		User user = new User();
		user.setUsername("nina");
		user.setPassword("pw1");
		assertEquals("Nurse", LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user)
				.getCPerson().getLastName());
	}

	/** A user locked by wrong passwords stays locked when the user is saved with the lock box as shown. */
	@Test(timeout = 60000)
	public void savedLockedUserStaysLocked() throws Exception {
		RxClient app = StandIn.loggedIn();
		UserAdmDlg dlg = newUserDlg(app, "lena", "Lena", "Locked");
		dlg.onOK();
		// Three wrong passwords in a row should lock the account; the last assertion shows whether
		// the lock held.
		for (int i = 0; i < 3; i++)
			assertRefused(app, "lena", "wrong");
		// Reopening the dialog on the saved user and pressing OK with nothing changed saves it
		// with the lock box as the dialog shows it.
		new UserAdmDlg(app.getMainFrame(), dlg.getCUser(), app.getResourceProxy(), app).onOK();
		// Even the right password must now be refused.
		assertRefused(app, "lena", "pw1");
	}

	private static void assertRefused(RxClient app, String username, String password) throws Exception {
		User user = new User();
		user.setUsername(username);
		user.setPassword(password);
		try {
			LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user);
			// Any exception other than IncorrectUserException is not caught and fails the test.
			fail("logged in with " + password);
		} catch (IncorrectUserException ex) {
		}
	}

	/** The add-user dialog filled in for a user of the second group with the password pw1 (not saved yet). */
	public static UserAdmDlg newUserDlg(RxClient app, String username, String firstName, String lastName) {
		// A null user makes this the dialog for adding a new one.
		UserAdmDlg dlg = new UserAdmDlg(app.getMainFrame(), null, app.getResourceProxy(), app);
		StandIn.find(dlg.getContentPane(), RxTextField.class).get(0).setText(username);
		// The first two password fields both get pw1, so the two entries agree.
		for (RxPasswordField field : StandIn.find(dlg.getContentPane(), RxPasswordField.class).subList(0, 2))
			field.setText("pw1");
		Person person = new Person();
		person.setFirstName(firstName);
		person.setLastName(lastName);
		StandIn.find(dlg.getContentPane(), InputPanelPerson.class).get(0).setPerson(person);
		StandIn.find(dlg.getContentPane(), JCheckBox.class).get(1).setSelected(true);
		return dlg;
	}
}
