package belsatec.cloud;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JFrame;

import org.junit.Test;

import ralradex.tools.TxtEncrypter;

public class CloudFileReceiverTest {

	/** The receiver program (its own process, the cloud named in its folder's PMCloudSettings.ini) fetches what the sender uploaded. */
	@Test(timeout = 120000)
	public void receiverFetchesTheSentCase() throws Exception {
		File tmp = Files.createTempDirectory("fetch").toFile();
		// While the sender runs, the temp directory points at tmp, where the c9 images and the
		// case XML are written; the old value is restored before the receiver starts, and the
		// receiver gets its own temp directory through -D.
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		String name = "fetch" + System.nanoTime();
		byte[] image = new byte[20000];
		// A fixed seed gives known bytes to compare after the round trip.
		new Random(1).nextBytes(image);
		File png = new File(tmp, "c9/images/u1.png");
		png.getParentFile().mkdirs();
		Files.write(png.toPath(), image);
		Files.writeString(new File(tmp, name + ".xml").toPath(), "<content/>");
		CloudServices alice = login(ALICE);
		assertEquals(200, alice.createCase(name + ".zip", BOB, 200, "c9"));
		File zip = new File(tmp, name + ".zip");
		// the programs take the password on their standard input
		System.setIn(new ByteArrayInputStream((alice.getPassword() + "\n").getBytes()));
		new CloudFileSender(new JFrame(), new String[] { ALICE, "-", zip.getPath(), "200", "c9", "false",
				"zipPwd", "localhost", Integer.toString(port()) });
		// packed (the images removed), then uploaded (the case file removed)
		for (int i = 0; i < 200 && (png.exists() || zip.exists()); i++)
			Thread.sleep(100);
		assertFalse(zip.exists());
		System.setProperty("java.io.tmpdir", tmpdir);

		File dir = new File(tmp, "receiver");
		dir.mkdir();
		Files.writeString(new File(dir, "PMCloudSettings.ini").toPath(), "[General]\nPort=" + port() + "\n");
		Process receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir + File.separator, CloudFileReceiver.class.getName(),
				BOB, "-", zip.getPath(), "200", ALICE, "20").directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "receiver.out")).start();
		try (OutputStream in = receiver.getOutputStream()) {
			// Closing the stream after the encrypted password line ends the receiver's input.
			in.write((new TxtEncrypter(20, null).encrypt(PWD) + "\n").getBytes());
		}
		try {
			// the program ends once the case is fetched
			assertTrue(receiver.waitFor(60, TimeUnit.SECONDS));
		}
		finally {
			receiver.destroy();
		}
		// The receiver writes to the same path the sender's zip was removed from.
		try (ZipFile received = new ZipFile(zip)) {
			assertArrayEquals(image, received.getInputStream(received.getEntry("u1.png")).readAllBytes());
		}
	}
}
