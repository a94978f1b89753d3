/*
 * Runs MonitoringPoll over a TestClinic whose one unit line points at a SovereignUnitStandIn on a
 * local port, and records every PollEvent it sends. After each updateData call the last event's
 * device status is read: 2 while the unit is reachable and 1 once it is closed. Meanwhile a
 * MonitoringPanel's first JList shows the firmware entries.
 */
package vallanix.monitoring;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import vallanix.diagnostics.PollEvent;

import romexis_lib_resource.types.CDevice;

import rxserver.StandIn;

import sovereignunit.SovereignUnitStandIn;

/** The clinic's units as the server stand-in finds them: connected (in the Overview's firmware list), then gone. */
public class MonitoringPollTest {

	@Test
	public void reportsUnitStateChanges() throws Exception {
		SovereignUnitStandIn standIn = new SovereignUnitStandIn(0, "Unit A");
		TestClinic clinic = new TestClinic("Unit A;localhost:" + standIn.getPort() + ";3;Room 1;100;80\n");
		MonitoringPoll poll = new MonitoringPoll(clinic, clinic.getResourceProxy(), 3600000);
		LinkedList<PollEvent> events = new LinkedList<PollEvent>();
		poll.addPollListener(events::add);
		assertEquals("Room 1", poll.getRooms(1).getFirst().getRoomName());
		JList<?> versions = StandIn.find(new MonitoringPanel(null, poll), JList.class).get(0);
		assertEquals(0, versions.getModel().getSize());

		poll.updateData();
		assertEquals(2, state(events));
		// the Overview's firmware list shows the unit that came up
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, versions.getModel().getSize());
		standIn.close();
		poll.updateData();
		assertEquals(1, state(events));
		poll.stopPolling();
	}

	/** The state of the unit in the last status change (5) event. */
	private static int state(LinkedList<PollEvent> events) {
		PollEvent e = events.removeLast();
		assertEquals(5, e.getWhat());
		return ((CDevice) e.getList().getFirst()).getDeviceStatus();
	}
}
