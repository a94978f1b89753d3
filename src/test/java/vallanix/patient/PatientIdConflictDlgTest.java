package vallanix.patient;

import static org.junit.Assert.*;

import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.uikit.RxTextField;
import rxserver.StandIn;

import romexis_lib_resource.typesg.Person;

public class PatientIdConflictDlgTest {

	@Test(timeout = 60000)
	public void conflictingPatientGetsANewID() throws Exception {
		RxClient app = StandIn.loggedIn();
		Person saved = PatientSelectionPanelTest.create(app, "C-300", "Eva", "Cole").getPerson();
		Person conflicting = new Person(saved);
		conflicting.setPersonID(0);
		conflicting.setFirstName("Emil");
		PatientIdConflictDlg dlg = new PatientIdConflictDlg(app.getMainFrame(), null, app.getResourceProxy(), saved, conflicting);
		RxTextField field = StandIn.find(dlg.getContentPane(), RxTextField.class).get(4);
		// the fields are laid out readable, at their full width
		assertTrue(field.getWidth() >= field.getPreferredSize().width);
		field.setText("C-301");
		dlg.onOK();
		assertEquals("C-301", dlg.getSolvedPatient().getExternalID());
		assertEquals("Emil", app.getResourceProxy().selectPerson(dlg.getSolvedPatient()).getFirst().getFirstName());
	}
}
