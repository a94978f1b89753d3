package vallanix.cloud;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.uikit.RxDialog;

import rxserver.StandIn;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.admin.resource.UserAdmDlgTest;
import vallanix.module.LoginModule;

import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;

public class CloudLoginDlgTest {

	@Test(timeout = 60000)
	public void cloudAccountSavedWithTheUserLogsIn() throws Exception {
		RxClient app = StandIn.loggedIn();
		CloudServices services = new CloudServices("localhost", port(), null, 0);
		app.registerService(ICloudServices.class, services);
		// a provider with a cloud account, added in the user dialog, then saved a second time unchanged
		UserAdmDlg dlg = UserAdmDlgTest.newUserDlg(app, "carl", "Carl", "Cloud");
		((JCheckBox) field(dlg, UserAdmDlg.class, "m_CheckBoxIsProvider")).setSelected(true);
		JTextField[] account = (JTextField[]) field(dlg, UserAdmDlg.class, "m_entryFieldsOnlineAccount");
		account[0].setText(ALICE);
		account[1].setText(PWD);
		((JButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();
		dlg = new UserAdmDlg(app.getMainFrame(), dlg.getCUser(), app.getResourceProxy(), app);
		((JButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();

		User user = new User();
		user.setUsername("carl");
		user.setPassword("pw1");
		CUser carl = LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user);
		app.loginDone(carl);
		CloudLoginDlg login = new CloudLoginDlg(app, "Cloud Login", false);
		assertEquals(ALICE, login.getUsername());
		assertEquals(PWD, login.getPassword());
		((JButton) field(login, CloudLoginDlg.class, "btnLogin")).doClick();
		assertTrue(login.isSucceeded());
	}

	private static Object field(Object ob, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(ob);
	}
}
