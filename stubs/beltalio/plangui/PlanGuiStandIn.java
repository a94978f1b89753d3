/*
 * main reads its key=value arguments, serves the control port, connects back to the listen port,
 * then reports each three-short command as a text line until command 1.
 */
package beltalio.plangui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the plan GUI executable (a native program that can't be had here). Started by
 * GuiLauncher through an executable script in plangui.dir that runs this class with the
 * arguments it gets (listenport= ctrlport= x= y=). It connects to the launcher's listen port,
 * serves the control port, and reports its window state ("open", then each command decoded as
 * LaunchData encodes it, e.g. "move 187 181") as text lines over the listen-port connection.
 * Shutdown (command 1) ends it.
 */
public class PlanGuiStandIn {
	static final String[] COMMANDS = {"?", "shutdown", "minimize", "restore", "move"};

	public static void main(String[] args) throws IOException {
		int listenPort = 0, ctrlPort = 0, x = 0, y = 0;
		for (String a : args) {
			String[] kv = a.split("=");
			int v = Integer.parseInt(kv[1]);
			if (kv[0].equals("listenport")) listenPort = v;
			else if (kv[0].equals("ctrlport")) ctrlPort = v;
			else if (kv[0].equals("x")) x = v;
			else if (kv[0].equals("y")) y = v;
		}
		InetAddress local = InetAddress.getLoopbackAddress();
		ServerSocket control = new ServerSocket(ctrlPort, 0, local);
		OutputStream toUnit = new Socket(local, listenPort).getOutputStream();
		DataInputStream in = new DataInputStream(control.accept().getInputStream());
		report(toUnit, "open " + x + " " + y);
		for (;;) {
			int cmd = in.readShort();
			report(toUnit, (cmd > 0 && cmd < COMMANDS.length ? COMMANDS[cmd] : "?") + " " + in.readShort() + " " + in.readShort());
			if (cmd == 1)
				System.exit(0);
		}
	}

	private static void report(OutputStream out, String state) throws IOException {
		System.out.println(state);
		out.write((state + "\n").getBytes("UTF-8"));
		out.flush();
	}
}
