/*
 * Shows that a provider saved without a cloud account gets an empty cloud login, and that the
 * account can be added through the Cloud setup button, which opens the user dialog. After a second
 * save with no changes, the login dialog must come up filled and log in. CloudServices is
 * registered on the client against CloudStandIn's port. loginCarl must run before each
 * CloudLoginDlg so that the dialog reads that user's account.
 */
package vallanix.cloud;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;

import renvitec.Fixture;
import rxserver.StandIn;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.admin.resource.UserAdmDlgTest;
import vallanix.module.LoginModule;

import romexis_lib_resource.typesg.User;

public class CloudLoginDlgTest {

	@Test(timeout = 60000)
	public void cloudAccountAddedFromTheEmptyLoginLogsIn() throws Exception {
		RxClient app = StandIn.loggedIn();
		CloudServices services = new CloudServices("localhost", port(), null, 0);
		app.registerService(ICloudServices.class, services);
		// a provider added in the user dialog without a cloud account: his cloud login opens empty
		UserAdmDlg dlg = UserAdmDlgTest.newUserDlg(app, "carl", "Carl", "Cloud");
		((JCheckBox) field(dlg, UserAdmDlg.class, "m_CheckBoxIsProvider")).setSelected(true);
		((JButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();
		loginCarl(app);
		CloudLoginDlg login = new CloudLoginDlg(app, "Cloud Login", false);
		assertEquals("", login.getUsername());
		// its Cloud setup opens his user dialog, where the account is added; then saved a second time unchanged
		JButton setup = StandIn.find(login.getContentPane(), JButton.class).stream()
				.filter(b -> ResBase.L_CLOUD_SETUP.equals(b.getText())).findFirst().get();
		// Posted with invokeLater so the test thread is not held while the dialog the click opens
		// is showing; Fixture.showing hands over that UserAdmDlg.
		SwingUtilities.invokeLater(setup::doClick);
		dlg = Fixture.showing(UserAdmDlg.class);
		// The account array holds the username at index 0 and the password at index 1.
		JTextField[] account = (JTextField[]) field(dlg, UserAdmDlg.class, "m_entryFieldsOnlineAccount");
		account[0].setText(ALICE);
		account[1].setText(PWD);
		JButton ok = (JButton) field(dlg, RxDialog.class, "m_ButtonOK");
		SwingUtilities.invokeAndWait(ok::doClick);
		// A new dialog on the saved CUser is saved again without changes; the asserts that follow
		// show that the account survives it.
		dlg = new UserAdmDlg(app.getMainFrame(), dlg.getCUser(), app.getResourceProxy(), app);
		((JButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();

		loginCarl(app);
		login = new CloudLoginDlg(app, "Cloud Login", false);
		assertEquals(ALICE, login.getUsername());
		assertEquals(PWD, login.getPassword());
		((JButton) field(login, CloudLoginDlg.class, "btnLogin")).doClick();
		assertTrue(login.isSucceeded());
	}

	private static void loginCarl(RxClient app) throws Exception {
		User user = new User();
		user.setUsername("carl");
		user.setPassword("pw1");
		app.loginDone(LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user));
	}

	private static Object field(Object ob, Class<?> type, String name) throws Exception {
		// getDeclaredField sees only the fields declared by the class given, private ones
		// included, so an inherited field such as m_ButtonOK is looked up on RxDialog;
		// setAccessible lets get read it.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(ob);
	}
}
