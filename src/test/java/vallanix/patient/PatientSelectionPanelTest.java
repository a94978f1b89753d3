/*
 * create stores a patient through PatientDataDlg by putting a Person on its input panel and
 * calling save; the other patient tests reuse it. The test checks
 * PatientSelectionPanel.findPatients. ID search is exact and case-sensitive, since "p-101" finds
 * nothing. Name search ignores case, takes a trailing * and a "last first" pair, and finds
 * Smithson from the bare "Smiths". A patient that was found can then be made the active one.
 */
package vallanix.patient;

import static org.junit.Assert.*;

import org.junit.Test;

import belsatec.client.RxClient;
import rxserver.StandIn;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

public class PatientSelectionPanelTest {

	static CPatient create(RxClient app, String id, String first, String last) throws Exception {
		PatientDataDlg dlg = new PatientDataDlg(app.getMainFrame(), app, app.getResourceProxy(), null);
		Person person = new Person();
		person.setExternalID(id);
		person.setFirstName(first);
		person.setLastName(last);
		dlg.m_InputPanelPerson.setPerson(person);
		return dlg.save();
	}

	@Test(timeout = 60000)
	public void createFindAndOpenPatients() throws Exception {
		RxClient app = StandIn.loggedIn();
		create(app, "P-100", "Anna", "Smithson");
		create(app, "P-101", "Bert", "Smith");
		// Storing a second patient under a taken external ID must make save throw; any exception
		// type passes.
		try {
			create(app, "P-101", "Carl", "Other");
			fail("the ID is taken");
		} catch (Exception ex) {
		}
		PatientSelectionPanel panel = new PatientSelectionPanel(app, app.getResourceProxy(), null, null);
		assertEquals("Bert", panel.findPatients(PatientSelectionPanel.IDX_ID, "P-101").get(0).getFirstName());
		assertEquals(0, panel.findPatients(PatientSelectionPanel.IDX_ID, "p-101").size());
		assertEquals(2, panel.findPatients(PatientSelectionPanel.IDX_NAME, "smith*").size());
		assertEquals(1, panel.findPatients(PatientSelectionPanel.IDX_NAME, "Smith Bert").size());
		CPatient anna = panel.findPatients(PatientSelectionPanel.IDX_NAME, "Smiths").get(0);
		app.setActivePatient(anna);
		assertEquals("P-100", app.getCurrentPatient().getExternalID());
	}
}
