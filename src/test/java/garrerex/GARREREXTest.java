/*
 * Connects to a SovereignUnitStandIn on a local port and checks the unit name, the firmware
 * version and the events produced by the lines it sends. Events go into a queue, and next reads
 * from it until the wanted kind appears.
 */
package garrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sovereignunit.SovereignUnitStandIn;

public class GARREREXTest {

	/** The unit's chair, instrument and fault lines become events through the connection. */
	@Test
	public void connectsToSovereignUnit() throws Exception {
		SovereignUnitStandIn standIn = new SovereignUnitStandIn(0, "Room 1");
		try {
			DentalUnit unit = GARREREX.createDentalUnit(GARREREX.getConnection("localhost", standIn.getPort()));
			assertEquals("Room 1", unit.getUnitName());
			assertEquals("2.4.1", unit.getFirmwareVersion());
			LinkedBlockingQueue<DentalUnitEvent> events = new LinkedBlockingQueue<DentalUnitEvent>();
			unit.addEventListener(events::add);
			standIn.send("event.status.chair: source=backrestangle val=300");
			// A chair line gives a kind-4 event carrying the value 300.
			assertEquals(next(events, 4).getValue(), 300);
			standIn.send("event.status.instr: info=open slot=2 id=10");
			assertEquals(2, next(events, 30).getValue());
			// After the open on slot 2 with id 10, the console reports code 105 for that slot.
			assertEquals(105, unit.getMainInstrConsole().getInstrCodeForSlot(2));
			standIn.send("event.fault.on: code=4-10");
			assertEquals(4010, next(events, 8).getValue());
			assertTrue(GARREREX.getDiagnosticText(3, 4010).startsWith("Container missing."));
			unit.closeConnection();
			// Closing the connection produces a kind-13 event.
			next(events, 13);
		} finally {
			standIn.close();
		}
	}

	/**
	 * Skips events of other kinds. It fails once 5 s pass with no event at all, so the timer
	 * restarts after every event.
	 */
	private static DentalUnitEvent next(LinkedBlockingQueue<DentalUnitEvent> events, int what) throws InterruptedException {
		for (DentalUnitEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null;)
			if (e.getWhat() == what)
				return e;
		throw new AssertionError("no event " + what);
	}
}
