/*
 * Stores one patient, then uses PatientSelectionDlg the way a user would: a search text ending in
 * * in the first text field, onFind, the first table row selected, then onOK. The callback given
 * to the dialog collects what was picked, and the test checks that it holds the very object
 * getSelectedPatient returns.
 */
package vallanix.patient;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import rxserver.StandIn;

import romexis_lib_resource.types.CPatient;

public class PatientSelectionDlgTest {

	@Test(timeout = 60000)
	public void pickAPatient() throws Exception {
		RxClient app = StandIn.loggedIn();
		PatientSelectionPanelTest.create(app, "Q-200", "Dora", "Quinn");
		LinkedList<CPatient> picked = new LinkedList<CPatient>();
		PatientSelectionDlg dlg = new PatientSelectionDlg(app.getMainFrame(), app.getResourceProxy(), picked::addAll);
		StandIn.find(dlg.getContentPane(), RxTextField.class).get(0).setText("Q-2*");
		dlg.onFind();
		StandIn.find(dlg.getContentPane(), RxTable.class).get(0).setRowSelectionInterval(0, 0);
		dlg.onOK();
		assertEquals("Dora", picked.getFirst().getFirstName());
		assertSame(picked.getFirst(), dlg.getSelectedPatient());
	}
}
