package belsatec.ui;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import belsatec.client.RxClient;
import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.RxApplicationAdapter;

import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudFilesInventoryXML;
import ralradex.tools.TxtEncrypter;
import ralradex.types.RxSettings;

import renvitec.Fixture;
import renvitec.module.XRayModule;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import rxserver.StandIn;
import vallanix.patient.CloudManagementTabPanel;

public class CloudSenderDlgTest {

	@Test
	public void sentCaseIsCreatedPackedAndUploaded() throws Exception {
		File tmp = Files.createTempDirectory("send").toFile();
		// The dialog and sender look for the c7 images and the case XML under this temp directory;
		// the old value is restored at the end.
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		String caseName = "send" + System.nanoTime();
		new File(tmp, "c7/images").mkdirs();
		Files.write(new File(tmp, "c7/images/u1.png").toPath(), new byte[5000]);
		Files.writeString(new File(tmp, caseName + ".xml").toPath(), "<content/>");
		Person person = new Person();
		person.setFirstName("Jane");
		person.setLastName("Doe");
		final CPatient patient = new CPatient(person, null);
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public CPatient getCurrentPatient() { return patient; }
		};
		CloudServices alice = login(ALICE);
		app.registerService(ICloudServices.class, alice);

		CloudSenderDlg dlg = new CloudSenderDlg(app, null, "Cloud Export", false, ALICE, true);
		dlg.setCaseFiles(new ArrayList<File>(), caseName, "c7", 200);
		dlg.m_SendToField.setText(BOB);
		dlg.m_NotesTextArea.setText("please check");
		RxSettings.setGS(901, Integer.toString(port()));
		// the sender program (CloudFileSender.jar, built by the build) packs and uploads
		dlg.onSend();

		CloudFileXML sent = uploaded(alice, caseName + ".zip");
		assertTrue(Long.parseLong(sent.getFileSize()) > 0);
		assertEquals(BOB, sent.getReceiverEmail());
		// The patient name is stored encrypted and decrypts to last name then first name.
		assertEquals("Doe Jane", new TxtEncrypter("").decrypt(sent.getPatientName()));
		assertEquals("please check", alice.getDescription(caseName + ".zip"));
		// Packing removes the case's images.
		assertFalse(new File(tmp, "c7/images/u1.png").exists());
		dlg.onGetAccountSize();
		assertTrue(dlg.m_SpaceField.getText(), dlg.m_SpaceField.getText().contains(" / 1048576    ("));
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/** The sender process gets the cloud password on its standard input, not on its command line. */
	@Test
	public void senderCommandLineHoldsNoPassword() throws Exception {
		final CPatient patient = new CPatient(new Person(), null);
		RxApplicationAdapter app = new RxApplicationAdapter() {
			public CPatient getCurrentPatient() { return patient; }
		};
		CloudServices alice = login(ALICE);
		app.registerService(ICloudServices.class, alice);
		// sendFile starts the sender process, and the test then inspects the arguments of this
		// process's descendants.
		new CloudSenderDlg(app, null, "Cloud Export", false, ALICE, true).sendFile(File.createTempFile("pwd", ".zip").getPath(), 200);
		List<String> args = new ArrayList<String>();
		// Polls up to 200 × 20 ms = 4 s until the sender's jar shows up among the descendants'
		// arguments.
		for (int i = 0; i < 200 && !args.contains("CloudFileSender.jar"); i++, Thread.sleep(20))
			args = ProcessHandle.current().descendants().flatMap(p -> Stream.of(p.info().arguments().orElse(new String[0]))).collect(Collectors.toList());
		// Children are ended before the assertions, so a failure does not leave them running.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		assertTrue(args.toString(), args.contains(ALICE));
		// Each argument is tried as an encrypted value; arguments that fail to decrypt throw and
		// are skipped, and those that do decrypt must not equal PWD.
		for (String arg : args)
			try {
				assertNotEquals(PWD, new TxtEncrypter(20, null).decrypt(arg));
			} catch (Exception notEncrypted) {
			}
	}

	@Test(timeout = 180000)
	public void importedImagesSentReachTheOtherClinic() throws Exception {
		File tmp = Files.createTempDirectory("clinicA").toFile();
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		// A unique family name keeps clinic B's patient and the image filter specific to this run.
		String name = "Cloud" + System.nanoTime();
		// clinic A: a JPEG imported at the start, a PNG and a DICOM file imported in the 2D module
		File jpg = new File(tmp, "a.jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR), "jpg", jpg);
		Files.writeString(new File(tmp, "a.txt").toPath(), "[PATIENT]\nEXTERNAL_ID=" + name + "\nFAMILYNAME=" + name
				+ "\nFIRST_NAME=Ann\n[IMAGE]\nIMAGE_TYPE=4\n");
		RxClient a = StandIn.startClient();
		a.setAutoImport(jpg.getPath(), null);
		StandIn.login(a);
		// Waits for the auto-import to open its patient, then for the module's images to load.
		for (int i = 0; i < 200 && a.getCurrentPatient() == null; i++)
			Thread.sleep(50);
		XRayModule module = XRayModule.m_Instance;
		for (int i = 0; i < 200 && (module.getImageContext() == null || !module.getImageContext().imagesLoaded()); i++)
			Thread.sleep(50);
		File png = new File(tmp, "b.png");
		Files.write(png.toPath(), Fixture.png(30, 20));
		assertTrue(module.importImage("Import", png, false, new ImageInfo(), false, 4, null, -1, false, false, false, null));
		BufferedImage gray = new BufferedImage(64, 48, BufferedImage.TYPE_USHORT_GRAY);
		// A single non-zero sample keeps the DICOM image from being blank.
		gray.getRaster().setSample(10, 10, 0, 4000);
		assertTrue(Fixture.importAsDicom(a.getCurrentPatient(), gray, 2));
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(a.getCurrentPatient().getPersonID());
		for (ImageInfo stored : a.getImagingProxy().getImageInfos(filter))
			SwingUtilities.invokeAndWait(() -> module.addImageToView(stored.getImageID(), false));
		// All three images (the JPEG, PNG and DICOM) must be open before sending.
		assertEquals(3, module.getOpenImages(false).size());

		// sent from the 2D module (its cloud services come with licence 28)
		CloudServices alice = login(ALICE);
		a.registerService(ICloudServices.class, alice);
		// The module's private cloud service is replaced through reflection.
		Field services = XRayModule.class.getDeclaredField("m_CloudServices");
		services.setAccessible(true);
		services.set(module, alice);
		SwingUtilities.invokeAndWait(module::onCloudExport);
		CloudSenderDlg dlg = Fixture.showing(CloudSenderDlg.class);
		// Send stays disabled until the dialog has prepared the case.
		for (int i = 0; i < 200 && !dlg.m_SendButton.isEnabled(); i++)
			Thread.sleep(50);
		dlg.m_SendToField.setText(BOB);
		RxSettings.setGS(901, Integer.toString(port()));
		SwingUtilities.invokeAndWait(dlg::onSend);
		String caseName = dlg.m_CaseName + ".zip";
		CloudFileXML sent = uploaded(alice, caseName);

		// received by clinic B: stored under its patient of that name and opened in its 2D module
		RxClient b = StandIn.otherClinic();
		Person person = new Person();
		person.setFirstName("Ann");
		person.setLastName(name);
		filter.setPatientID(b.getResourceProxy().insertCPatient(new CPatient(person, null)).getPersonID());
		CloudServices bob = login(BOB);
		b.registerService(ICloudServices.class, bob);
		// Clinic B gets its own temp directory, so its download does not mix with clinic A's
		// files.
		System.setProperty("java.io.tmpdir", Files.createTempDirectory("clinicB") + File.separator);
		assertEquals(200, bob.importFile(ALICE, caseName, 0, null));
		new CloudManagementTabPanel(b, b.getResourceProxy(), b.getImagingProxy()).processCloudDownload(caseName, sent.getFileType(), true);
		LinkedList<ImageInfo> received = b.getImagingProxy().getImageInfos(filter);
		assertEquals(3, received.size());
		// Each stored original must decode as an image.
		for (ImageInfo image : received)
			assertNotNull(ImageIO.read(new ByteArrayInputStream(b.getImagingProxy().getOrigImageData(new CImage(image, null)))));
		for (int i = 0; i < 200 && XRayModule.m_Instance.getOpenImages(false).size() < 3; i++)
			Thread.sleep(50);
		assertEquals(3, XRayModule.m_Instance.getOpenImages(false).size());
		System.setProperty("java.io.tmpdir", tmpdir);
		new File("CloudCase.xml").delete();
	}

	/** The sent case once uploaded (waits up to 30 s); the sender processes are ended. */
	private static CloudFileXML uploaded(CloudServices sender, String caseName) throws Exception {
		File list = new File(System.getProperty("java.io.tmpdir"), "sent.xml");
		CloudFileXML sent = null;
		for (int i = 0; i < 150 && (sent == null || sent.getFileStatus() != 2); i++) {
			Thread.sleep(200);
			assertEquals(200, sender.getSentCases(list.getPath()));
			for (CloudFileXML file : new Persister().read(CloudFilesInventoryXML.class, list).getCloudFiles())
				if (file.getFileName().equals(caseName))
					sent = file;
		}
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		assertEquals(2, sent.getFileStatus());
		return sent;
	}
}
