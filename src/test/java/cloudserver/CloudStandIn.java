/*
 * Both users share one password and are registered when the server is created. Every login goes
 * through port(), so whichever test runs first starts the server.
 */
package cloudserver;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.BindException;

import belsatec.cloud.CloudServices;

/** The cloud server stand-in of the tests: one per JVM, on the first free port from 18080. */
public class CloudStandIn {
	public static final String ALICE = "alice@mail.example", BOB = "bob@mail.example", PWD = "pw";
	private static CloudServer s_Server;

	/**
	 * Synchronized so two tests cannot both start a server. A BindException moves on to the next
	 * port, and once a server exists the loop is skipped and its port is returned.
	 */
	public static synchronized int port() throws IOException {
		for (int port = 18080; s_Server == null; port++) {
			try {
				s_Server = new CloudServer(port, new String[] { ALICE + ":" + PWD, BOB + ":" + PWD });
			} catch (BindException ex) {
			}
		}
		return s_Server.getPort();
	}

	/** Cloud services logged in as the user. */
	public static CloudServices login(String user) throws IOException {
		// Each call makes a new CloudServices authenticated as the user; any status other than 200
		// fails the calling test.
		CloudServices services = new CloudServices("localhost", port(), null, 0);
		assertEquals(200, services.authenticate(user, PWD));
		return services;
	}
}
