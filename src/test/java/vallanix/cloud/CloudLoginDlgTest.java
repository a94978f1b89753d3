package vallanix.cloud;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.swing.JButton;

import org.junit.Test;

import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.RxApplicationAdapter;

import ralradex.tools.TxtEncrypter;

import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.User;

public class CloudLoginDlgTest {

	@Test
	public void storedCloudAccountLogsIn() throws Exception {
		// the cloud account as the user dialog stores it: 110 name, 111 encrypted password
		CPerson cperson = new CPerson(new Person(), null, null);
		cperson.setAttrib(110, ALICE);
		cperson.setAttrib(111, new TxtEncrypter(20, "ENCRYPTION_KEY_PLACEHOLDER").encrypt(PWD));
		final CUser user = new CUser(cperson, new User(), null, null);
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public CUser getCurrentUser() { return user; }
		};
		CloudServices services = new CloudServices("localhost", port(), null, 0);
		app.registerService(ICloudServices.class, services);

		CloudLoginDlg dlg = new CloudLoginDlg(app, "Cloud Login", false);
		assertEquals(ALICE, dlg.getUsername());
		assertEquals(PWD, dlg.getPassword());
		Field login = CloudLoginDlg.class.getDeclaredField("btnLogin");
		login.setAccessible(true);
		((JButton) login.get(dlg)).doClick();
		assertTrue(dlg.isSucceeded());
		assertTrue(services.authenticated());
		assertEquals(ALICE, services.getUserName());
	}
}
