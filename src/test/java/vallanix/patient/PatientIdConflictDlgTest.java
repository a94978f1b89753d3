/*
 * Tests PatientIdConflictDlg with two patients who share an external ID: a stored one and a copy
 * of it with person ID 0 and another first name. One test types a free ID into the fifth
 * RxTextField that StandIn.find returns, and expects the copy to be stored under that ID. The
 * other test types the ID of a third stored patient and answers any warning box from this thread.
 * It then expects nothing stored under that ID and no solved patient.
 */
package vallanix.patient;

import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
		// Zeroing the person ID, along with the new first name, sets the copy apart from saved;
		// the last assertion then finds the copy stored as Emil under the new ID.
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

	@Test(timeout = 60000)
	public void idOfAnotherPatientIsRefused() throws Exception {
		RxClient app = StandIn.loggedIn();
		Person saved = PatientSelectionPanelTest.create(app, "C-400", "Eva", "Cole").getPerson();
		PatientSelectionPanelTest.create(app, "C-401", "Ann", "Bell");
		Person conflicting = new Person(saved);
		conflicting.setPersonID(0);
		conflicting.setFirstName("Emil");
		PatientIdConflictDlg dlg = new PatientIdConflictDlg(app.getMainFrame(), null, app.getResourceProxy(), saved, conflicting);
		StandIn.find(dlg.getContentPane(), RxTextField.class).get(4).setText("C-401");
		// onOK is queued on the event thread so that a modal warning it may show does not block
		// this thread, which has to find and answer that warning.
		SwingUtilities.invokeLater(dlg::onOK);
		// the warning, if one is shown, is answered
		boolean warned = false;
		// Polls at most 40 times, 50 ms apart (about two seconds), for a showing window that holds
		// a JOptionPane, and clicks the first JButton in it on the event thread.
		for (int i = 0; i < 40 && !warned; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && !StandIn.find(w, JOptionPane.class).isEmpty()) {
					SwingUtilities.invokeAndWait(StandIn.find(w, JButton.class).get(0)::doClick);
					warned = true;
				}
		// An empty task run with invokeAndWait returns only after the event-thread work queued
		// before it, onOK included, so the checks below see its outcome.
		SwingUtilities.invokeAndWait(() -> { });
		Person query = new Person();
		query.setExternalID("C-401");
		// Only the third patient holds C-401, so the copy was not stored under that ID.
		assertEquals(1, app.getResourceProxy().selectPerson(query).size());
		assertNull(dlg.getSolvedPatient());
	}
}
