/*
 * Tests receiving a cloud case in the patient panel. In the first test, one user builds a case
 * package: a PNG plus an XMLEncoder-written CloudContent, zipped and exported. A second user then
 * imports it, and the panel stores the image under the matching patient and opens it in the 2D
 * module. The second test checks that a content XML naming other classes and methods is not
 * decoded. Both tests point java.io.tmpdir at their own temporary folder while the panel runs.
 */
package vallanix.patient;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;

import ralradex.tools.zip4jWrapper;

import renvitec.module.XRayModule;

import romexis_lib_imaging.tools.CImagePOJOLists;
import romexis_lib_imaging.tools.CloudContent;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import rxserver.StandIn;

public class CloudManagementTabPanelTest {

	@Test
	public void receivedCaseStoresItsPatientAndImage() throws Exception {
		File tmp = Files.createTempDirectory("case").toFile();
		// setProperty returns the previous value, which is kept so it can be restored at the end.
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		// nanoTime makes the case and patient name unique, so the single-match queries below
		// cannot pick up an earlier run.
		String name = "case" + System.nanoTime();
		// the sender's package: image u4.png and the content, as the 2D module writes them
		File png = new File(tmp, "u4.png");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		byte[] pngBytes = Files.readAllBytes(png.toPath());
		Person person = new Person();
		person.setLastName(name);
		person.setDateOfBirth(19800101);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		ImageAttrib uid = new ImageAttrib();
		// The attribute carries the value u4, matching the file name u4.png inside the package.
		uid.setAttribType(3);
		uid.setStringValue("u4");
		CImagePOJOLists lists = new CImagePOJOLists();
		lists.setImageAttribs(new LinkedList<ImageAttrib>(List.of(uid)));
		lists.setImageParams(new LinkedList<>());
		lists.setAnnotations(new Hashtable<>());
		lists.setImageOpPOJOs(new LinkedList<>());
		CloudContent content = new CloudContent();
		content.setPatient(person);
		content.setImageInfos(new LinkedList<ImageInfo>(List.of(info)));
		content.setImagePOJOLists(new LinkedList<CImagePOJOLists>(List.of(lists)));
		File xml = new File(tmp, name + ".xml");
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(xml))) {
			encoder.writeObject(content);
		}
		CloudServices alice = login(ALICE);
		// Both calls answer with an HTTP-like status, and 200 is expected for each.
		assertEquals(200, alice.createCase(name + ".zip", BOB, 200, "c4"));
		assertEquals(200, alice.setXMLFile(name + ".zip", xml.getPath()));
		zip4jWrapper zip = new zip4jWrapper(tmp + "/" + name + ".zip");
		assertTrue(zip.addFile(png) && zip.addFile(xml));
		// The zip is built under tmp before it is exported, because the export reads it from that
		// path.
		assertEquals(200, alice.exportFile(tmp + "/" + name + ".zip", 200, 0, null));
		// Emptying tmp after the export means the receiving side can only work from what it
		// downloads, not from the sender's local files.
		for (File f : tmp.listFiles())
			f.delete();

		// received: the image goes to the matching patient of the server stand-in and opens in the 2D module
		RxClient app = StandIn.loggedIn();
		// The patient is inserted before the download so the case has a match; the later count of
		// 1 shows that no second patient was created.
		int patientID = app.getResourceProxy().insertCPatient(new CPatient(person, null)).getPersonID();
		CloudServices bob = login(BOB);
		// The panel's cloud calls go through this registered service, so they act as the receiving
		// user.
		app.registerService(ICloudServices.class, bob);
		CloudManagementTabPanel panel = new CloudManagementTabPanel(app, app.getResourceProxy(), app.getImagingProxy());
		assertEquals(200, bob.importFile(ALICE, name + ".zip", 0, null));
		panel.processCloudDownload(name + ".zip", 200, true);

		Person query = new Person();
		query.setLastName(name);
		query.setDateOfBirth(19800101);
		LinkedList<Person> found = app.getResourceProxy().selectPerson(query);
		assertEquals(1, found.size());
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patientID);
		LinkedList<ImageInfo> stored = app.getImagingProxy().getImageInfos(filter);
		assertEquals(1, stored.size());
		// The stored original must be byte for byte the PNG that was sent.
		assertArrayEquals(pngBytes, app.getImagingProxy().getOrigImageData(new CImage(stored.getFirst(), null)));
		assertEquals(1, shown(stored.getFirst().getImageID()));
		// opened again from the list once downloaded: the stored image of the patient
		app.closePatient();
		panel.openDownlodedCloudCase(name + ".zip", 200);
		assertEquals(1, shown(stored.getFirst().getImageID()));
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/** A content XML that names other classes and calls other methods than XMLEncoder writes for a case is not decoded. */
	@Test
	public void contentOfOtherClassesIsNotDecoded() throws Exception {
		File tmp = Files.createTempDirectory("other").toFile();
		String name = "other" + System.nanoTime();
		File made = new File(tmp, "made");
		File xml = new File(tmp, name + ".xml");
		// The XML builds a File and calls its mkdir method, so if it were decoded the folder made
		// would appear.
		Files.writeString(xml.toPath(), "<java class=\"java.beans.XMLDecoder\"><object class=\"java.io.File\"><string>" + made
				+ "</string><void method=\"mkdir\"/></object></java>");
		CloudServices alice = login(ALICE);
		assertEquals(200, alice.createCase(name + ".zip", BOB, 200, "c5"));
		assertEquals(200, alice.setXMLFile(name + ".zip", xml.getPath()));

		RxClient app = StandIn.loggedIn();
		app.registerService(ICloudServices.class, login(BOB));
		// tmpdir is switched only around the panel call and is restored before the check.
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		new CloudManagementTabPanel(app, app.getResourceProxy(), app.getImagingProxy()).openDownlodedCloudCase(name + ".zip", 200);
		System.setProperty("java.io.tmpdir", tmpdir);
		// The folder's absence shows that the content was not decoded.
		assertFalse(made.exists());
	}

	/** How often the image is open in the 2D module (waits up to 10 s for it). */
	private static int shown(int imageID) throws InterruptedException {
		int shown = 0;
		// Up to 200 passes 50 ms apart (about 10 s); the loop stops after the first pass that
		// finds the image, so the result counts the matching open images of that one pass.
		for (int i = 0; i < 200 && shown == 0; i++, Thread.sleep(50))
			for (CDecodedImage open : XRayModule.m_Instance.getOpenImages(false))
				if (open.getImageInfo().getImageID() == imageID)
					shown++;
		return shown;
	}
}
