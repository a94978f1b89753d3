/*
 * Talks to CompactUnitStandIn servers on fixed local ports. One test sends an S-record firmware
 * file through UpdatableUnit.update and reads the new version back over a GARREREX connection. The
 * other stores a unit's user settings through ClinicCareModule, overwrites them on the unit, sends
 * the stored copy back with updateSettings and then deletes it. The update results arrive through
 * a callback that puts them in a queue.
 */
package vallanix.monitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garrerex.DentalUnit;
import garrerex.GARREREX;

import romexis_lib_resource.types.CUnitSett;

import garrerex_proxy.CompactUnitStandIn;

/** Firmware and settings sent to a compact unit (its stand-in), the settings stored on the server stand-in. */
public class UpdatableUnitTest {

	@Test(timeout = 20000)
	public void updatesFirmware() throws Exception {
		// Each test uses its own port, 47311 or 47312, and closes its server in finally.
		CompactUnitStandIn standIn = new CompactUnitStandIn(47311, "Room 2");
		try {
			File image = File.createTempFile("unit", ".mot");
			// S0 header "2.5", one data record, end record
			Files.writeString(image.toPath(), "S0060000322E3564\nS107000001020304EE\nS9030000FC\n");
			UpdatableUnit unit = new UpdatableUnit(7, "Room 2", "localhost", 47311, "1.0", 0, true);
			unit.getProgressPanel();
			assertTrue(unit.acceptFile(image.getPath()));
			LinkedBlockingQueue<Boolean> done = new LinkedBlockingQueue<Boolean>();
			unit.update(image.getPath(), (u, success) -> done.add(success));
			// poll waits at most 5 s; a callback that never comes yields null, and unboxing it for
			// assertTrue throws NullPointerException rather than an assertion failure.
			assertTrue(done.poll(5, TimeUnit.SECONDS));
			assertEquals("2.5", GARREREX.createDentalUnit(GARREREX.getConnection("localhost", 47311)).getFirmwareVersion());
		} finally {
			standIn.close();
		}
	}

	@Test(timeout = 20000)
	public void storesSendsAndDeletesSettings() throws Exception {
		CompactUnitStandIn standIn = new CompactUnitStandIn(47312, "Room 3");
		try {
			DentalUnit unit = GARREREX.createDentalUnit(GARREREX.getConnection("localhost", 47312));
			// 374 bytes is the length createUserSettings accepts here; the last test shows that
			// 373 is refused.
			byte[] data = new byte[374];
			Arrays.fill(data, (byte) 5);
			unit.setUserSettings(GARREREX.createUserSettings(data, 1, "1.0"));
			ClinicCareModule module = new ClinicCareModule();
			module.initModule(new TestClinic(""));
			module.createUI();
			module.saveUserSettings(unit.getUserSettings(), unit.getConfigurationSettings());
			CUnitSett stored = module.getUserSettings().getFirst();
			assertArrayEquals(data, stored.getData());

			// The unit's settings are zeroed so that only the send of stored can bring the fives
			// back.
			unit.setUserSettings(GARREREX.createUserSettings(new byte[374], 1, "1.0"));
			LinkedBlockingQueue<Boolean> done = new LinkedBlockingQueue<Boolean>();
			new UpdatableUnit(8, "Room 3", "localhost", 47312, "1.0", 0, true).updateSettings(stored, null, (u, success) -> done.add(success));
			assertTrue(done.poll(5, TimeUnit.SECONDS));
			assertArrayEquals(data, unit.getUserSettings().getSettings());

			module.deleteUserSetting(stored);
			// Deleting the one stored entry leaves the module's list empty.
			assertTrue(module.getUserSettings().isEmpty());
			module.exitModule();
		} finally {
			standIn.close();
		}
	}

	/** A block of the wrong size is no compact unit's settings. */
	@Test(expected = Exception.class)
	public void rejectsSettingsOfWrongSize() throws Exception {
		GARREREX.createUserSettings(new byte[373], 1, "1.0");
	}
}
