/*
 * Connects to a SovereignUnitStandIn twice. MonitoringUnit's instrument tray label must follow an
 * instrument event, and a GARREREX DentalUnit with a GlobalStatusText listener must show the text
 * of a fault event. Before that, DeviceFinder must pick the unit in the workstation's room. Labels
 * are polled with waitFor because the events arrive over the connection.
 */
package vallanix.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;
import java.util.function.Predicate;

import javax.swing.JLabel;

import org.junit.Test;

import garrerex.DentalUnit;
import garrerex.GARREREX;

import vallanix.tools.DeviceFinder;
import vallanix.tools.GlobalStatusText;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.typesg.Device;

import sovereignunit.SovereignUnitStandIn;

/** The live view of the room's unit and the status strip, with a unit stand-in. */
public class MonitoringUnitTest {

	@Test
	public void showsUnitChangesAndFaults() throws Exception {
		SovereignUnitStandIn standIn = new SovereignUnitStandIn(0, "Room 1");
		try {
			Device ws = device(1, 1, "", 5), other = device(2, 2, "localhost:1", 4), unit = device(3, 2, "localhost:" + standIn.getPort(), 5);
			LinkedList<Device> devices = new LinkedList<Device>(java.util.List.of(ws, other, unit));
			// ws and unit share room 5 while other sits in room 4, so unit is the only type-2
			// device in the room of ws.
			assertEquals(unit, DeviceFinder.getDentalUnitInCurRoom(ws, devices));

			CDevice cunit = new CDevice(unit);
			cunit.setDeviceStatus(2);
			MonitoringUnit view = new MonitoringUnit(null, null);
			assertTrue(view.setUnit(cunit));
			standIn.send("event.status.instr: info=open slot=2 id=10");
			waitFor(view.getComponentPanel(MonitoringUnit.INSTRUMENT_TRAY), t -> t.startsWith("2: Turbine"));

			DentalUnit roomUnit = GARREREX.createDentalUnit(GARREREX.getConnection("localhost", standIn.getPort()));
			GlobalStatusText status = new GlobalStatusText();
			roomUnit.addEventListener(status);
			standIn.send("event.fault.on: code=4-10");
			waitFor(status, t -> t.trim().equals("Dental Unit Room 1 Error:Container missing.  Container is not in place."));
			roomUnit.closeConnection();
			view.closeConnection();
		} finally {
			// Closing in finally releases the unit's server even when a wait ends in
			// AssertionError.
			standIn.close();
		}
	}

	private static Device device(int id, int type, String ip, int room) {
		Device d = new Device();
		d.setDeviceID(id);
		d.setDeviceType(type);
		d.setIpAddress(ip);
		d.setRoomID(room);
		return d;
	}

	private static void waitFor(Container c, Predicate<String> text) throws InterruptedException {
		// 50 passes, sleeping 100 ms after each pass that finds no match, so about 5 s before the
		// AssertionError.
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (Component l : labels(c))
				if (text.test(((JLabel) l).getText()))
					return;
		throw new AssertionError("not shown");
	}

	private static LinkedList<Component> labels(Container c) {
		LinkedList<Component> list = new LinkedList<Component>();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				list.add(child);
			// A JLabel is also a Container, so its own children are searched too.
			if (child instanceof Container)
				list.addAll(labels((Container) child));
		}
		return list;
	}
}
