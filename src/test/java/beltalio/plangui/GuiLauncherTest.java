/*
 * Launches the plan GUI through GuiLauncher with a shell script that starts PlanGuiStandIn with
 * this JVM's Java and class path. The GUI's messages come back through the broker's pipe as lines
 * in a queue. A reflective DentalUnit keeps only the listener GuiLauncher registers, so the test
 * can send the unit event that closes the GUI. The launch reports the frame's position, and moving
 * the frame repeats it once the control socket is up.
 */
package beltalio.plangui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;

public class GuiLauncherTest {

	@Test
	public void launchesThePlanGuiAndSendsMoves() throws Exception {
		// the plan GUI executable: a script that runs the stand-in
		File dir = Files.createTempDirectory("plangui").toFile();
		File exe = new File(dir, "plangui");
		// The script passes its arguments on with "$@" and uses exec, so the started Java replaces
		// the shell process.
		Files.write(exe.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '" + System.getProperty("java.class.path")
				+ "' beltalio.plangui.PlanGuiStandIn \"$@\"\n").getBytes());
		exe.setExecutable(true);
		System.setProperty("plangui.dir", dir.getPath());

		// A one-element array lets the anonymous handler store the listener for the finally block.
		final DentalUnitEventListener[] listener = new DentalUnitEventListener[1];
		final DentalUnit unit = (DentalUnit) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DentalUnit.class}, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						if (m.getName().equals("addEventListener"))
							listener[0] = (DentalUnitEventListener) args[0];
						return null;
					}
				});
		final LinkedBlockingQueue<String> fromGui = new LinkedBlockingQueue<String>();
		PlanGuiMsgBroker broker = new PlanGuiMsgBroker(new IPlanGuiPipe() {
			public void routeMessage(byte[] message, int offset, int length) {
				for (String line : new String(message, offset, length).split("\n"))
					fromGui.add(line);
			}
		});
		JFrame frame = new JFrame();
		frame.setBounds(100, 50, 300, 200);
		frame.setVisible(true);
		try {
			assertTrue(GuiLauncher.getInstance(frame).launch(dir, broker, unit, new JPanel(), null, new LaunchData("plangui")));
			Point at = frame.getLocationOnScreen();
			// The position sent is the frame's screen location plus 87 and 131; the first message
			// may take up to 20 s.
			assertEquals("open " + (at.x + 87) + " " + (at.y + 131), fromGui.poll(20, TimeUnit.SECONDS));
			// the control socket connects in its own thread: move until the GUI reports it
			String move = null;
			// Up to 50 moves, 200 ms apart.
			for (int i = 0; i < 50 && move == null; i++) {
				frame.dispatchEvent(new ComponentEvent(frame, ComponentEvent.COMPONENT_MOVED));
				move = fromGui.poll(200, TimeUnit.MILLISECONDS);
			}
			assertEquals("move " + (at.x + 87) + " " + (at.y + 131), move);
		} finally {
			// a lost unit connection kills the GUI
			if (listener[0] != null)
				listener[0].eventReceived(new DentalUnitEvent(unit, 13, 0, false));
			frame.dispose();
		}
		// After the unit event the launcher no longer reports the GUI open.
		assertFalse(GuiLauncher.getInstance(null).isAppOpen());
	}
}
