package garrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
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
			// Event code 4 carries the backrest value; next() skips events with other codes.
			assertEquals(next(events, 4).getValue(), 300);
			standIn.send("event.status.instr: info=open slot=2 id=10");
			assertEquals(2, next(events, 30).getValue());
			assertEquals(105, unit.getMainInstrConsole().getInstrCodeForSlot(2));
			standIn.send("event.fault.on: code=4-10");
			// The fault code "4-10" is reported as 4010.
			assertEquals(4010, next(events, 8).getValue());
			assertTrue(GARREREX.getDiagnosticText(3, 4010).startsWith("Container missing."));
			unit.closeConnection();
			// Closing the connection must raise event 13.
			next(events, 13);
		} finally {
			standIn.close();
		}
	}

	/** A unit announcing itself on the listening port is reached at the address it connected from, not at the host its line names. */
	@Test(timeout = 30000)
	public void acceptedUnitIsReachedAtItsOwnAddress() throws Exception {
		try (ServerSocket own = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				ServerSocket named = new ServerSocket(own.getLocalPort(), 1, InetAddress.getByName("127.0.0.2"))) {
			int port;
			// Opening and closing a socket finds a free port for acceptConnection.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			FutureTask<UnitConnection> accepted = new FutureTask<UnitConnection>(() -> GARREREX.acceptConnection(port, 10000));
			new Thread(accepted).start();
			// Retries every 100 ms until acceptConnection is listening.
			for (boolean sent = false; !sent; Thread.sleep(100)) {
				try (Socket unit = new Socket("127.0.0.1", port)) {
					new PrintWriter(unit.getOutputStream(), true).println(GARREREX.CONNECTION_STRING + " source=sovereign host=127.0.0.2 port=" + own.getLocalPort());
					sent = true;
				} catch (ConnectException ex) {
				}
			}
			accepted.get();
			own.setSoTimeout(5000);
			// Times out after 5 s, failing the test, if GARREREX connected to the named host
			// instead.
			own.accept().close();
		}
	}

	/**
	 * Waits up to 5 s for each event, dropping those with other codes, and throws AssertionError
	 * once the queue stays empty.
	 */
	private static DentalUnitEvent next(LinkedBlockingQueue<DentalUnitEvent> events, int what) throws InterruptedException {
		for (DentalUnitEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null;)
			if (e.getWhat() == what)
				return e;
		throw new AssertionError("no event " + what);
	}
}
