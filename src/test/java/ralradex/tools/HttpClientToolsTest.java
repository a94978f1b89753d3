package ralradex.tools;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpClientToolsTest {

	@Test
	public void commandLineClientCreatesUploadsAndListsACase() throws Exception {
		String app = "http://localhost:" + port() + "/rmxcloud/app/";
		File zip = File.createTempFile("cli", ".zip");
		// 100 zero bytes, so the listing can be checked for FileSize=100.
		Files.write(zip.toPath(), new byte[100]);
		// The case is named after the zip, so the listing below can be matched by that name; the
		// same 200 appears in the create and upload paths.
		run("-tt2", "-es" + app + "createCase/" + zip.getName() + "/" + BOB + "/200/c1");
		run("-tt1", "-es" + app + "fileupload/200", "-fl" + zip);
		// The listing is asserted on the printed output: the zip name followed by two spaces, and
		// the status and size pair.
		String out = run("-tt4", "-es" + app + "getSentFilesData", "-fl" + File.createTempFile("sent", ".xml"));
		assertTrue(out, out.contains(zip.getName() + "  ") && out.contains("FileStatus=2 FileSize=100"));
	}

	/** The HTTPS setup (port 8443) trusts a server's own certificate only once the trust store holds it. */
	@Test
	public void httpsSetupTrustsTheTrustStore() throws Exception {
		File p12 = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
		// Uses the keytool of the running JDK; a nonzero exit would leave no store for the load
		// below, so it is asserted first.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", p12.getPath(), "-storepass", "secret")
				.inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(p12), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "secret".toCharArray());
		// Only key managers are given: the server presents its key, and trust is left to the
		// client side's defaults.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Every path answers 200 with no body (length -1).
		server.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		server.start();
		try {
			// With no trust store set, the self-signed certificate fails the handshake, and
			// authenticate returns the error constant instead of an HTTP status.
			assertEquals(HttpClientTools.E_HTTPCLIENT_RESPONSE, httpsTest());
			// The key store doubles as the trust store, since it holds the server's own
			// certificate.
			System.setProperty("javax.net.ssl.trustStore", p12.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			assertEquals(200, httpsTest());
		} finally {
			// stop(0) releases port 8443 at once, so a later bind does not fail.
			server.stop(0);
		}
	}

	/**
	 * Client for localhost:8443; TestNonSignedCertificacation runs before authenticate, whose
	 * status or error code is returned.
	 */
	private static int httpsTest() {
		HttpClientTools tools = new HttpClientTools("localhost", 8443, null, 0);
		tools.TestNonSignedCertificacation();
		return tools.authenticate(ALICE, PWD);
	}

	private static String run(String... args) throws Exception {
		// Port, user and password options go in front of every call, so callers pass only the
		// operation's options.
		String[] all = Stream.concat(Stream.of("-sp" + port(), "-us" + ALICE, "-pw" + PWD), Stream.of(args)).toArray(String[]::new);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			HttpClientTools.main(all);
		} finally {
			// Restored in finally, so an exception from main does not leave later tests printing
			// into the buffer.
			System.setOut(out);
		}
		return bytes.toString();
	}
}
