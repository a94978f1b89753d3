/*
 * Builds a TestClinic from a one-line unit description and passes its resource proxy to the
 * diagnostics, monitoring and maintenance polls that ErgoDataPanel.init takes. The first test
 * saves a maintenance text through the panel's MaintenancePanel and reads it back from the
 * clinic's store and from the list. The second test lets SovereignUnitStandIn send events over its
 * port, then waits for them in the DiagnosticsPanel log and in two DataSummaryPanel values. The
 * panels fill in the background, so every check comes after a wait.
 */
package vallanix.summaries;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import vallanix.diagnostics.DiagnosticsPanel;
import vallanix.diagnostics.DiagnosticsPoll;
import vallanix.monitoring.MonitoringPoll;
import vallanix.monitoring.TestClinic;

import ralradex.res.RxText;

import sovereignunit.SovereignUnitStandIn;

/** A unit's service history: an entry added for the unit chosen is stored and listed. */
public class ErgoDataPanelTest {

	@Test
	public void addsServiceEntry() throws Exception {
		TestClinic clinic = new TestClinic("Unit A;localhost:1;3;Room 1;100;80\n");
		MonitoringPoll monPoll = new MonitoringPoll(clinic, clinic.getResourceProxy(), 3600000);
		MaintenancePoll maintenancePoll = new MaintenancePoll(null, clinic.getResourceProxy());
		ErgoDataPanel panel = new ErgoDataPanel((id, filter) -> { }, null);
		panel.init(new DiagnosticsPoll(null, clinic.getResourceProxy()), monPoll, maintenancePoll);
		JComboBox<?> units = find(panel, JComboBox.class).getFirst();
		// Picks the last unit in the combo box on the event thread. The loop below then waits up
		// to 50 tries of 100 ms for the save button to become enabled; if it never does, the click
		// has no effect and the assertions fail.
		SwingUtilities.invokeAndWait(() -> units.setSelectedIndex(units.getItemCount() - 1));
		MaintenancePanel maintenance = find(panel, MaintenancePanel.class).getFirst();
		// The save button is picked by its RxText.L_SAVE label, because the maintenance panel can
		// hold other buttons.
		JButton save = find(maintenance, JButton.class).stream().filter(b -> RxText.L_SAVE.equals(b.getText())).findFirst().get();
		for (int i = 0; i < 50 && !save.isEnabled(); i++)
			Thread.sleep(100);
		find(maintenance, JTextField.class).getFirst().setText("Suction filter changed");
		SwingUtilities.invokeAndWait(save::doClick);
		// The one-line clinic has a single unit, so the monitoring poll's first device gives its
		// ID.
		int unitID = monPoll.getCDevices().getFirst().getDeviceID();
		assertEquals("Suction filter changed", clinic.m_Store.getMaintenanceEntries(unitID).getFirst().m_text);
		assertEquals(1, find(maintenance, JList.class).getFirst().getModel().getSize());
	}

	/** What a unit sends, stored by the server stand-in: its fault in the Log, its chair move and instrument picked up in the Summary. */
	@Test(timeout = 30000)
	public void showsWhatTheUnitSent() throws Exception {
		SovereignUnitStandIn standIn = new SovereignUnitStandIn(0, "Unit B");
		try {
			TestClinic clinic = new TestClinic("Unit B;localhost:" + standIn.getPort() + ";3;Room 1;100;80\n");
			MonitoringPoll monPoll = new MonitoringPoll(clinic, clinic.getResourceProxy(), 3600000);
			// The wait below has no bound of its own; if the unit never connects, only the 30 s
			// test timeout ends it.
			int unitID = monPoll.getCDevices().getFirst().getDeviceID();
			// connected: the server has stored the unit's connection event
			while (clinic.m_Store.getErgoEvents(unitID, 0, Long.MAX_VALUE).isEmpty())
				Thread.sleep(100);
			standIn.send("event.fault.on: code=4-10");
			standIn.send("event.status.chair: source=backrestangle val=300");
			standIn.send("event.status.instr: info=open slot=2 id=10");
			standIn.send("event.fault.off: code=4-10");

			DiagnosticsPoll diagPoll = new DiagnosticsPoll(null, clinic.getResourceProxy());
			DiagnosticsPanel log = new DiagnosticsPanel();
			JTable table;
			// Each pass runs init again and looks up the table anew, until the log shows at least
			// one row.
			do {
				Thread.sleep(100);
				log.init(diagPoll, monPoll);
				table = find(log, JTable.class).getFirst();
			} while (table.getRowCount() == 0);
			// Column 5 of the first row holds the text the log gives for the only fault sent,
			// 4-10.
			assertEquals("Container missing.  Container is not in place.", table.getValueAt(0, 5));

			ErgoDataPanel panel = new ErgoDataPanel((id, filter) -> { }, null);
			panel.init(diagPoll, monPoll, new MaintenancePoll(null, clinic.getResourceProxy()));
			JComboBox<?> units = find(panel, JComboBox.class).getFirst();
			SwingUtilities.invokeAndWait(() -> units.setSelectedIndex(units.getItemCount() - 1));
			// The summary panels are told apart only by their category number.
			DataSummaryPanel backrest = find(panel, DataSummaryPanel.class).stream().filter(p -> p.getCategory() == 201).findFirst().get();
			DataSummaryPanel turbine = find(panel, DataSummaryPanel.class).stream().filter(p -> p.getCategory() == 402).findFirst().get();
			// Only the backrest value gets a wait of up to five seconds; the turbine value is read
			// right after it, without a wait of its own.
			for (int i = 0; i < 50 && backrest.getValue() == 0; i++)
				Thread.sleep(100);
			assertEquals(1.0, backrest.getValue(), 0);
			// the unit's own turbine code counts under the Summary's turbines
			assertEquals(1.0, turbine.getValue(), 0);
		} finally {
			// Runs even when an assertion fails, so the unit's socket and port are closed after
			// every run.
			standIn.close();
		}
	}

	/**
	 * Depth-first search of the component tree: a match is added before its own children, so
	 * getFirst is the first match in that order. A container that matches is still searched
	 * inside.
	 */
	private static <T> LinkedList<T> find(Container c, Class<T> type) {
		LinkedList<T> list = new LinkedList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				list.add(type.cast(child));
			if (child instanceof Container)
				list.addAll(find((Container) child, type));
		}
		return list;
	}
}
