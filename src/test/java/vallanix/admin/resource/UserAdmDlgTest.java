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

import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.User;

public class UserAdmDlgTest {

	@Test(timeout = 60000)
	public void addedUserLogsIn() throws Exception {
		RxClient app = StandIn.loggedIn();
		UserAdmDlg dlg = new UserAdmDlg(app.getMainFrame(), null, app.getResourceProxy(), app);
		StandIn.find(dlg.getContentPane(), RxTextField.class).get(0).setText("nina");
		for (RxPasswordField field : StandIn.find(dlg.getContentPane(), RxPasswordField.class).subList(0, 2))
			field.setText("pw1");
		Person person = new Person();
		person.setFirstName("Nina");
		person.setLastName("Nurse");
		StandIn.find(dlg.getContentPane(), InputPanelPerson.class).get(0).setPerson(person);
		StandIn.find(dlg.getContentPane(), JCheckBox.class).get(1).setSelected(true);
		dlg.onOK();
		assertNotNull(dlg.getCUser());
		User user = new User();
		user.setUsername("nina");
		user.setPassword("pw1");
		assertEquals("Nurse", LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user)
				.getCPerson().getLastName());
	}
}
