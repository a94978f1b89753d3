package belsatec.ui;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.RxTableModel;

import renvitec.Fixture;

public class CloudReceiverPanelTest {

	@Test
	public void receivedCaseIsListedUntilTheSenderDeletesIt() throws Exception {
		CloudServices alice = login(ALICE);
		File part = new File(Files.createTempDirectory("recv").toFile(), "list" + System.nanoTime() + ".zip");
		// 2048 zero bytes make the size column predictable.
		Files.write(part.toPath(), new byte[2048]);
		String name = part.getName();
		assertEquals(200, alice.createCase(name, BOB, 200, "c3"));
		assertEquals(200, alice.setPatientName("Doe Jane", name));
		assertEquals(200, alice.exportFile(part.getPath(), 200, 0, null));

		RxApplicationAdapter app = new RxApplicationAdapter();
		app.registerService(ICloudServices.class, login(BOB));
		CloudReceiverPanel panel = new CloudReceiverPanel(app, null);
		panel.onGetReceivingCases();
		assertEquals("Doe Jane|Uploaded|" + ALICE + "|2048", row(panel, name));
		// deleted before the download: no longer offered
		assertEquals(200, alice.deleteFile(name));
		panel.onGetReceivingCases();
		assertNull(row(panel, name));
		new File("CloudCase.xml").delete();
	}

	@Test
	public void refusedListIsReported() throws Exception {
		RxApplicationAdapter app = new RxApplicationAdapter();
		// This service is built without logging in, so the list request is refused.
		app.registerService(ICloudServices.class, new CloudServices("localhost", port(), null, 0));
		CloudReceiverPanel panel = new CloudReceiverPanel(app, null);
		panel.onGetReceivingCases();
		assertEquals("Unauthorized. Please log in.\n", panel.m_log.getText());
	}

	@Test
	public void failedDownloadIsReported() throws Exception {
		RxApplicationAdapter app = new RxApplicationAdapter();
		app.registerService(ICloudServices.class, login(BOB));
		CloudReceiverPanel panel = new CloudReceiverPanel(app, null);
		Fixture.answer("OK");
		// a name without a dot: no part name can be made of it
		panel.receiveFile(100, ALICE, "nodot", 200);
		// Waits up to 200 × 50 ms = 10 s for the bar to return to 0.
		for (int i = 0; i < 200 && panel.m_progressBar.getValue() != 0; i++)
			Thread.sleep(50);
		assertEquals(0, panel.m_progressBar.getValue());
	}

	/**
	 * Finds the row whose column 9 equals name and joins columns 0, 1, 2 and 7 with "|"; returns
	 * null when no row matches.
	 */
	private static String row(CloudReceiverPanel panel, String name) {
		RxTableModel model = panel.m_caseTable.getTableModel();
		for (int r = 0; r < model.getRowCount(); r++)
			if (name.equals(model.getValueAt(r, 9)))
				return model.getValueAt(r, 0) + "|" + model.getValueAt(r, 1) + "|" + model.getValueAt(r, 2) + "|" + model.getValueAt(r, 7);
		return null;
	}
}
