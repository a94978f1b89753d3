/*
 * Runs the client end to end through StandIn: each test starts or logs in an RxClient and checks
 * what shows in its main frame or what reached the server proxies. One SovereignUnitStandIn,
 * started once for the class, is registered in StandIn.s_Units so that clients find a dental unit
 * in Room 1. Tests that wait on background work poll with sleeps inside a bound and rely on the
 * JUnit timeouts. Swing actions go through invokeAndWait, so their effects are done before the
 * asserts run.
 */
package belsatec.client;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.res.app.ResApp;

import ralradex.typesg.LocalSetting;

import renvitec.Fixture;
import renvitec.module.XRayModule;

import telravex.dicom.DicomImportDlgTest;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import romexis_lib_resource.typesg.Device;

import rxserver.StandIn;
import sovereignunit.SovereignUnitStandIn;
import vallanix.diagnostics.DiagnosticsPanel;
import vallanix.tools.DeviceFinder;

import torrotor.module.Img3DModule;

public class RxClientTest {
	private static SovereignUnitStandIn s_Unit;

	@BeforeClass
	public static void startUnit() throws Exception {
		s_Unit = new SovereignUnitStandIn(0, "Room 1");
		// The started unit's own port goes into the unit list, so clients connect to this unit.
		StandIn.s_Units = "Unit 1;localhost:" + s_Unit.getPort() + ";3;Room 1;10;10\n";
	}

	/** The workstation's stored local settings hold from the next start: capture on (34) opens the 2D capture. */
	@Test(timeout = 60000)
	public void loadsLocalSettings() throws Exception {
		RxClient app = StandIn.startClient();
		// Checked on the first start, to show the setting is off before it is written.
		assertFalse(XRayModule.m_Instance.isDidapiAvailable());
		LocalSetting on = new LocalSetting();
		on.setIntValue(1);
		// Stored under this workstation's device ID, so the next start of the same workstation
		// reads it.
		app.getBaseProxy().updateLocalSetting(app.getClientWorkstation().getDeviceID(), 34, on);
		StandIn.startClient();
		assertTrue(XRayModule.m_Instance.isDidapiAvailable());
	}

	/** The room's unit is connected for the status strip; the clinic-care buttons show their views. */
	@Test(timeout = 60000)
	public void connectsRoomUnitAndSelectsClinicCareViews() throws Exception {
		RxClient app = StandIn.loggedIn();
		Device ws = app.getClientWorkstation();
		// Moves the workstation into the room of the first dental unit found, then logs in again
		// so that the new room is used.
		ws.setRoomID(DeviceFinder.getDentalUnits(app.getResourceProxy()).getFirst().getRoomID());
		app.getResourceProxy().updateDevice(ws, ws);
		RxClient client = StandIn.loggedIn();
		// Polls up to 100 times at 50 ms, about 5 s, for the unit connection to come up.
		for (int i = 0; i < 100 && client.getGarreRexUnit() == null; i++)
			Thread.sleep(50);
		assertNotNull(client.getGarreRexUnit());
		s_Unit.send("event.fault.on: code=4-10");
		String shown = "";
		// Label texts are appended on every pass, so the text only has to appear once in up to 50
		// passes of 100 ms.
		for (int i = 0; i < 50 && !shown.contains("Container missing"); i++, Thread.sleep(100))
			for (JLabel label : StandIn.find(client.getMainFrame().getContentPane(), JLabel.class))
				shown += label.getText();
		assertTrue(shown.contains("Container missing"));

		AbstractButton clinic = button(client, ResApp.TIP_CLINIC), log = button(client, ResApp.TIP_LOG);
		// The log button stays hidden until the clinic button has been clicked.
		assertFalse(log.isVisible());
		SwingUtilities.invokeAndWait(clinic::doClick);
		SwingUtilities.invokeAndWait(log::doClick);
		assertTrue(log.isSelected() && button(client, ResApp.TIP_FLOORPLAN).isVisible());
		assertTrue(StandIn.find(client.getMainFrame().getContentPane(), DiagnosticsPanel.class).get(0).isVisible());
	}

	/** Every text the host reads from ResApp.properties is there (a missing one shows as its key). */
	@Test
	public void hostTextsAreThere() throws Exception {
		// Final fields are constants rather than texts read from the properties, so only non-final
		// String fields are checked; a value equal to the field's own name means the text was not
		// found.
		for (Field f : ResApp.class.getFields())
			if (f.getType() == String.class && !Modifier.isFinal(f.getModifiers()))
				assertNotEquals(f.getName(), f.get(null));
	}

	/** Resizing the main window after the log in: the login module's parent listeners throw nothing. */
	@Test(timeout = 60000)
	public void resizesAfterLogin() throws Exception {
		RxClient app = StandIn.startClient();
		ArrayList<Throwable> thrown = new ArrayList<Throwable>();
		// The default handler collects uncaught exceptions from any thread, the event thread
		// included.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		JFrame frame = app.getMainFrame();
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		// The sleeps let the events queued by showing, logging in and resizing run before the
		// final check.
		Thread.sleep(500);
		StandIn.login(app);
		SwingUtilities.invokeAndWait(() -> frame.setSize(1000, 700));
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		assertTrue(thrown.toString(), thrown.isEmpty());
	}

	/** File > Import volume: the .rec file picked is stored for the open patient, with a voxel size, and shown. */
	@Test(timeout = 120000)
	public void fileMenuImportsRecVolume() throws Exception {
		Fixture fx = new Fixture("REC-1");
		// n by n by n shorts make 4096 values; in each row of 16, the first 8 hold 2000 and the
		// rest 0.
		int n = 16;
		File rec = File.createTempFile("vol", ".rec");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rec))) {
			for (int i = 0; i < n * n * n; i++)
				out.writeShort(i % n < 8 ? 2000 : 0);
		}
		fx.app.setActivePatient(fx.patient);
		Img3DModule m = (Img3DModule) fx.app.getServiceProvider(I3DImagingServices.class);
		// The menu click blocks while the modal file chooser is open, so a separate thread finds
		// the chooser and approves the file on the event thread.
		new Thread(() -> {
			try {
				JFileChooser chooser = StandIn.find(Fixture.showing(javax.swing.JDialog.class), JFileChooser.class).get(0);
				SwingUtilities.invokeLater(() -> {
					chooser.setSelectedFile(rec);
					chooser.approveSelection();
				});
			}
			catch (InterruptedException e) {
			}
		}).start();
		SwingUtilities.invokeAndWait(() -> menuItem(fx.app, ResApp.L_IMPORT_VOLUME).doClick());
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(fx.patient.getPersonID());
		assertEquals(1, fx.app.getImagingProxy().getImageInfos(filter).size());
		// The stored image carries the voxel size that the import set.
		assertEquals(160, fx.app.getImagingProxy().getImageInfos(filter).get(0).getPixelSize());
		assertEquals(1, m.m_CTImages.size());
		// The volume's depth equals n, the number of slices written.
		assertEquals(n, m.m_VoxelCube.getSizeZ());
	}

	/** Files named at the start (two images with their info files, a DICOM file) are imported after the log in and their patient opened; a .jpeg, tried as DICOM, is none and adds no nameless patient; a text file named .png, with its info file, adds neither image nor patient. */
	@Test(timeout = 60000)
	public void importsStartFilesAfterLogin() throws Exception {
		File dir = Files.createTempDirectory("autoimport").toFile();
		String paths = "";
		// b3bad is the text file named .png; its info file gives external ID AI-9, while a and b
		// get AI-1.
		for (String name : new String[] { "a", "b3bad", "b" }) {
			boolean bad = name.equals("b3bad");
			if (bad)
				Files.writeString(new File(dir, name + ".png").toPath(), "text, not an image");
			else
				ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", new File(dir, name + ".png"));
			Files.writeString(new File(dir, name + ".txt").toPath(), "[PATIENT]\nEXTERNAL_ID=AI-" + (bad ? 9 : 1) + "\nFAMILYNAME=Auto\nFIRST_NAME=Ann\n");
			// Paths are joined with '*'; the DICOM and .jpeg files are appended the same way
			// below.
			paths += new File(dir, name + ".png") + "*";
		}
		DicomImportDlgTest.writeDicom(new File(dir, "c.dcm"), "1.2.3.500", "Auto^Ann", "AI-1");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", new File(dir, "d.jpeg"));

		RxClient app = StandIn.startClient();
		app.setAutoImport(paths + new File(dir, "c.dcm") + "*" + new File(dir, "d.jpeg"), null);
		StandIn.login(app);
		// Polls up to 200 times at 50 ms, about 10 s, for the import to open a patient.
		for (int i = 0; i < 200 && app.getCurrentPatient() == null; i++)
			Thread.sleep(50);
		CPatient patient = app.getCurrentPatient();
		assertEquals("AI-1", patient.getExternalID());
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patient.getPersonID());
		// Three images: a.png, b.png and c.dcm; the text .png and the .jpeg add none.
		assertEquals(3, app.getImagingProxy().getImageInfos(filter).size());
		Person bad = new Person();
		bad.setExternalID("AI-9");
		// No patient was created from the bad file's info file.
		assertTrue(app.getResourceProxy().selectCPatient(bad, true, null).isEmpty());
	}

	private static JMenuItem menuItem(RxClient app, String text) {
		// Only the first menu of the menu bar is searched; null is returned when no item has the
		// text.
		for (java.awt.Component c : app.getMainFrame().getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		return null;
	}

	private static AbstractButton button(RxClient app, String tip) {
		// Returns the first button under the content pane with the tooltip, or null when there is
		// none.
		for (AbstractButton b : StandIn.find(app.getMainFrame().getContentPane(), AbstractButton.class))
			if (tip.equals(b.getToolTipText()))
				return b;
		return null;
	}
}
