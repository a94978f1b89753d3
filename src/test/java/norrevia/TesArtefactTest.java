/*
 * Runs the TesArtefact command-line client against the ReconstructionPCStandIn RMI server on
 * NorreViaTest.PORT with eight jobs. It captures everything the client prints and checks that
 * every job finishes, none fails and the run time is reported.
 */
package norrevia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.server.ExportException;

import org.junit.Test;

import pmremote3d.ReconstructionPCStandIn;

public class TesArtefactTest {

	@Test
	public void queuesEveryFrameSetAndPollsUntilDone() throws Exception {
		// An ExportException from start is swallowed, so the test goes on against a server already
		// listening on that port.
		try {
			ReconstructionPCStandIn.start(NorreViaTest.PORT);
		} catch (ExportException alreadyRunning) {
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			TesArtefact.main(new String[] {"host=localhost", "port=" + NorreViaTest.PORT, "jobs=8"});
		} finally {
			// Restored in finally, so a main that throws does not leave later output going into
			// the buffer.
			System.setOut(stdout);
		}
		String s = out.toString();
		assertTrue(s, s.contains("Finished. Getting parameters and data... - Success"));
		assertFalse(s, s.contains("Failed"));
		assertTrue(s.contains("Took: "));
	}
}
