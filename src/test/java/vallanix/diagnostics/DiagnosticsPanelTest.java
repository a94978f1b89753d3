/*
 * Inserts two diagnostic events for the single unit of a TestClinic through MonitoringPoll. It
 * then builds a DiagnosticsPanel from a DiagnosticsPoll on the same resource proxy and reads the
 * panel's table. The pair must become one row carrying the fault's text, and both polls are
 * stopped at the end.
 */
package vallanix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;

import org.junit.Test;

import vallanix.monitoring.MonitoringPoll;
import vallanix.monitoring.TestClinic;

import ralradex.tools.RxTimeTools;

import romexis_lib_resource.typesg.DiagnosticEvent;

/** The event log: a fault and its end make one row with the fault's text. */
public class DiagnosticsPanelTest {

	@Test
	public void pairsFaultWithItsEnd() throws Exception {
		TestClinic clinic = new TestClinic("Unit A;localhost:1;3;Room 1;100;80\n");
		MonitoringPoll monPoll = new MonitoringPoll(clinic, clinic.getResourceProxy(), 3600000);
		int unitID = monPoll.getCDevices().getFirst().getDeviceID();
		// Both events share code 4010 and today's date and differ in type, 8 then 9, and in time.
		monPoll.insertDiagnosticEvent(event(unitID, 8, 100000000));
		monPoll.insertDiagnosticEvent(event(unitID, 9, 101500000));
		DiagnosticsPoll diagPoll = new DiagnosticsPoll(null, clinic.getResourceProxy());
		DiagnosticsPanel panel = new DiagnosticsPanel();
		panel.init(diagPoll, monPoll);
		JTable table = find(panel);
		assertEquals(1, table.getRowCount());
		assertTrue(table.getValueAt(0, 1).toString().contains("10:15"));
		// This is the same text MonitoringUnitTest expects for a unit's fault code 4-10.
		assertEquals("Container missing.  Container is not in place.", table.getValueAt(0, 5));
		diagPoll.stopPolling();
		monPoll.stopPolling();
	}

	private static DiagnosticEvent event(int unitID, int type, int time) {
		DiagnosticEvent e = new DiagnosticEvent();
		e.setDeviceID(unitID);
		e.setEventType(type);
		e.setDiagnosticCode(4010);
		e.setEventDate(RxTimeTools.getDateInt());
		e.setEventTime(time);
		return e;
	}

	private static JTable find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable)
				return (JTable) child;
			// Depth first, the first JTable among the children or their descendants; null when
			// there is none.
			if (child instanceof Container && find((Container) child) != null)
				return find((Container) child);
		}
		return null;
	}
}
