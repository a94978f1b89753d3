package belsatec.ui;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.RxApplicationAdapter;

import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudFilesInventoryXML;
import ralradex.tools.TxtEncrypter;
import ralradex.types.RxSettings;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

public class CloudSenderDlgTest {

	@Test
	public void sentCaseIsCreatedPackedAndUploaded() throws Exception {
		File tmp = Files.createTempDirectory("send").toFile();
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

		File list = new File(tmp, "sent.xml");
		CloudFileXML sent = null;
		for (int i = 0; i < 150 && (sent == null || sent.getFileStatus() != 2); i++) {
			Thread.sleep(200);
			assertEquals(200, alice.getSentCases(list.getPath()));
			for (CloudFileXML file : new Persister().read(CloudFilesInventoryXML.class, list).getCloudFiles())
				if (file.getFileName().equals(caseName + ".zip"))
					sent = file;
		}
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		assertEquals(2, sent.getFileStatus());
		assertTrue(Long.parseLong(sent.getFileSize()) > 0);
		assertEquals(BOB, sent.getReceiverEmail());
		assertEquals("Doe Jane", new TxtEncrypter("").decrypt(sent.getPatientName()));
		assertEquals("please check", alice.getDescription(caseName + ".zip"));
		assertFalse(new File(tmp, "c7/images/u1.png").exists());
		dlg.onGetAccountSize();
		assertTrue(dlg.m_SpaceField.getText(), dlg.m_SpaceField.getText().contains(" / 1048576    ("));
		System.setProperty("java.io.tmpdir", tmpdir);
	}
}
