/*
 * Starts servers for client tests and finds Swing components. startClient starts the first
 * RxServer lazily, once per JVM, and every call returns a fresh RxClient on its port. otherClinic
 * starts a second server on copies of the first folder's key and settings files, and login and
 * loggedIn add the administrator's login. s_Units and s_Dir are shared by all tests in the JVM:
 * s_Units is read only when the first server starts, and s_Dir holds that server's folder, where
 * tests may write further settings files.
 */
package rxserver;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import belsatec.client.RxClient;
import belsatec.client.RxConnection;

import romexis_lib_resource.typesg.User;
import vallanix.module.LoginModule;

/**
 * The server stand-in of the tests: one per JVM (the SSL key and trust stores are the JVM's),
 * on a free port with a temporary data folder; a password may be wrong 3 times and lasts 90 days.
 */
public class StandIn {
	/**
	 * Stays 0 until the first server is started; it is the marker that the server is running.
	 */
	private static int s_Port;
	/** The lines of units.txt the stand-in starts with (set before the first client) */
	public static String s_Units = "";
	/** The stand-in's data folder */
	public static File s_Dir;

	/** A new client application connected to the stand-in. */
	public static synchronized RxClient startClient() throws Exception {
		if (s_Port == 0) {
			// The settings and units files are written before RxServer is constructed on the
			// folder.
			File dir = s_Dir = Files.createTempDirectory("rxdata").toFile();
			Files.writeString(new File(dir, "settings.properties").toPath(), "17=3\n3=90\n");
			Files.writeString(new File(dir, "units.txt").toPath(), s_Units);
			// Port 0 lets the system pick a free port; the socket is closed again so that RxServer
			// can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				s_Port = socket.getLocalPort();
			}
			// Points the JVM's SSL trust store at truststore.jks in the data folder, for the
			// clients that connect afterwards.
			System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.jks").getPath());
			new RxServer(s_Port, dir);
		}
		return new RxClient(new RxConnection("localhost", Integer.toString(s_Port), "test"));
	}

	/**
	 * Another clinic: a second server stand-in on a free port with its own data folder (the first
	 * one's key store and settings) and a client of it with the administrator logged in.
	 */
	public static RxClient otherClinic() throws Exception {
		// Makes sure the first server exists and s_Dir is set before its files are copied.
		startClient();
		File dir = Files.createTempDirectory("rxdata").toFile();
		// Copying the key and trust stores lets the trust store shared by the JVM accept this
		// server too.
		for (String name : new String[] { "keystore.pwd", "server.p12", "truststore.jks", "settings.properties", "units.txt" })
			Files.copy(new File(s_Dir, name).toPath(), new File(dir, name).toPath());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new RxServer(port, dir);
		return login(new RxClient(new RxConnection("localhost", Integer.toString(port), "test")));
	}

	/** A client with the administrator logged in. */
	public static RxClient loggedIn() throws Exception {
		return login(startClient());
	}

	/** The administrator logged in to the client. */
	public static RxClient login(RxClient app) throws Exception {
		User user = new User();
		user.setUsername("admin");
		user.setPassword("admin");
		// The result of LoginModule.login is handed to loginDone to complete the client's login.
		app.loginDone(LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), true, user));
		return app;
	}

	/** The components of the type in the container, in tree order. */
	public static <T> ArrayList<T> find(Container container, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		// Depth first: each component is listed before the components inside it, so get(0) is the
		// first match in that order.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Container)
				list.addAll(find((Container) c, type));
		}
		return list;
	}
}
