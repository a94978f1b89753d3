/*
 * Stand-in for a Sovereign dental unit (a device that can't be had here): it listens on a port of
 * this machine and speaks the unit's line protocol. On "req.config.unit" it sends its
 * configuration (name, protocol, mainboard and GUI versions, the dentist console and the
 * instrument in each of its slots) and "rep.config.eof:"; it sends "event.heartbeat" every second,
 * and each line given to send (in main: each line typed on standard input, e.g.
 * "event.status.chair: source=backrestangle val=300" or "event.fault.on: code=4-10") to every
 * connected client.
 * Start: java -cp CLASSES sovereignunit.SovereignUnitStandIn port=6813 [name=NAME]
 */
package sovereignunit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class SovereignUnitStandIn {
	/** The unit's own instrument ids in slots 1 to 5: micromotor, turbine, scaler, syringe, intraoral camera */
	private static final int[] INSTRUMENTS = { 5, 10, 6, 7, 14 };

	private final ServerSocket m_Server;
	private final String m_Name;
	private final CopyOnWriteArrayList<PrintWriter> m_Clients = new CopyOnWriteArrayList<PrintWriter>();
	private final Timer m_Heartbeat = new Timer(true);
	private final Thread m_Accept;

	public SovereignUnitStandIn(int port, String name) throws IOException {
		m_Name = name;
		m_Server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		m_Accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = m_Server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// closed
			}
		}, "SovereignUnitStandIn");
		m_Accept.setDaemon(true);
		m_Accept.start();
		m_Heartbeat.schedule(new TimerTask() {
			public void run() {
				send("event.heartbeat");
			}
		}, 1000, 1000);
	}

	public int getPort() {
		return m_Server.getLocalPort();
	}

	/** Sends the line to every connected client. */
	public void send(String line) {
		for (PrintWriter out : m_Clients)
			write(out, line);
	}

	private static void write(PrintWriter out, String line) {
		synchronized (out) {
			out.print(line + "\n");
			out.flush();
		}
	}

	public void close() throws Exception {
		m_Heartbeat.cancel();
		m_Server.close();
		// the port is free only once the accepting thread has left accept()
		m_Accept.join();
		for (PrintWriter out : m_Clients)
			out.close();
	}

	private void serve(Socket socket) {
		try (socket) {
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			// a client that is not speaking this protocol (an RMI probe) fails on the first line
			write(out, "event.heartbeat");
			m_Clients.add(out);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("received: " + line);
				if (line.startsWith("req.config.unit"))
					sendConfiguration(out);
			}
			m_Clients.remove(out);
		} catch (IOException e) {
			// client gone
		}
	}

	private void sendConfiguration(PrintWriter out) {
		write(out, "rep.config.unit.name: " + m_Name);
		write(out, "rep.config.unit: info=protocol version=1.0");
		write(out, "rep.config.unit: info=mainboard version=2.4.1");
		write(out, "rep.config.unit: info=gui version=1.9");
		write(out, "rep.config.unit: info=console type=dentist slots=" + INSTRUMENTS.length + " min=1 max=" + INSTRUMENTS.length);
		for (int i = 0; i < INSTRUMENTS.length; i++)
			write(out, "rep.config.unit: info=console slot=" + (i + 1) + " id=" + INSTRUMENTS[i]);
		write(out, "rep.config.eof:");
	}

	public static void main(String[] args) throws Exception {
		int port = 6813;
		String name = "Sovereign";
		for (String arg : args) {
			if (arg.startsWith("port=")) port = Integer.parseInt(arg.substring(5));
			if (arg.startsWith("name=")) name = arg.substring(5);
		}
		SovereignUnitStandIn unit = new SovereignUnitStandIn(port, name);
		System.out.println("Sovereign unit stand-in on localhost:" + unit.getPort() + "; type protocol lines to send them");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			if (!line.isBlank())
				unit.send(line.trim());
		// no more input: keep serving until killed
		Thread.currentThread().join();
	}
}
