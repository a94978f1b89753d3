/*
 * Checks that IntraCamComm turns bytes from its serial port into listener events, using socat to
 * link two pseudo-terminals in a per-process temp folder. The comm opens one end and the test
 * writes to the other; socat is destroyed in the finally block.
 */
package garrerex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The camera switch on a serial port: a socat pseudo-terminal pair stands for the cable. */
public class IntraCamCommTest {

	@Test
	public void framesBecomeEvents() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "intracam" + ProcessHandle.current().pid());
		dir.mkdirs();
		String port = dir + "/ttyCam", camera = dir + "/ttyUnit";
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + camera).start();
		try {
			// socat creates the links on its own schedule, so this waits up to 5 s.
			for (int i = 0; i < 50 && !new File(camera).exists(); i++)
				Thread.sleep(100);
			// Lists the link path as a serial port for RXTX.
			System.setProperty("gnu.io.rxtx.SerialPorts", port);
			IntraCamComm comm = IntraCamComm.getInstance(port);
			LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
			comm.addListener(e -> events.add(e.getWhat()));
			assertEquals(17, (int) events.poll(5, TimeUnit.SECONDS)); // the port is open
			try (FileOutputStream out = new FileOutputStream(camera)) {
				// a broken frame, then save, freeze and put back
				out.write("*AX?*AS~*AFq*AR}".getBytes("US-ASCII"));
			}
			// The broken frame gives no event; the three frames then arrive in order.
			assertEquals(18, (int) events.poll(5, TimeUnit.SECONDS));
			assertEquals(19, (int) events.poll(5, TimeUnit.SECONDS));
			assertEquals(21, (int) events.poll(5, TimeUnit.SECONDS));
			comm.close();
			// Closing gives event 13.
			assertEquals(13, (int) events.poll(5, TimeUnit.SECONDS));
		} finally {
			socat.destroy();
		}
	}
}
