/*
 * Drives HttpClientTools.main as the command line would, against the CloudStandIn server. It
 * creates a case, uploads a 100-byte zip, then lists the sent files. It checks that the zip's name
 * appears with status 2 and size 100, reading each run's output from System.out.
 */
package ralradex.tools;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;

public class HttpClientToolsTest {

	@Test
	public void commandLineClientCreatesUploadsAndListsACase() throws Exception {
		String app = "http://localhost:" + port() + "/rmxcloud/app/";
		File zip = File.createTempFile("cli", ".zip");
		Files.write(zip.toPath(), new byte[100]);
		run("-tt2", "-es" + app + "createCase/" + zip.getName() + "/" + BOB + "/200/c1");
		run("-tt1", "-es" + app + "fileupload/200", "-fl" + zip);
		String out = run("-tt4", "-es" + app + "getSentFilesData", "-fl" + File.createTempFile("sent", ".xml"));
		// The size 100 is the count of zero bytes written into the zip above.
		assertTrue(out, out.contains(zip.getName() + "  ") && out.contains("FileStatus=2 FileSize=100"));
	}

	private static String run(String... args) throws Exception {
		// Every call gets the server port, ALICE's user name and PWD prepended as -sp, -us and
		// -pw, ahead of the test's own -tt, -es and -fl options.
		String[] all = Stream.concat(Stream.of("-sp" + port(), "-us" + ALICE, "-pw" + PWD), Stream.of(args)).toArray(String[]::new);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			HttpClientTools.main(all);
		} finally {
			// Restored in finally, so a throwing main does not leave System.out pointing at the
			// buffer.
			System.setOut(out);
		}
		return bytes.toString();
	}
}
