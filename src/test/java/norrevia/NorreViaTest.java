package norrevia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.server.ExportException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import pmremote3d.ReconstructionPCStandIn;

public class NorreViaTest {
	static final int PORT = 15050;

	@BeforeClass
	public static void startReconstructionPC() throws Exception {
		try {
			ReconstructionPCStandIn.start(PORT);
		} catch (ExportException alreadyRunning) {
		}
	}

	/** Records the callbacks of a session. */
	static class Ui implements PmCBCTStatus {
		List<Integer> general = new ArrayList<Integer>(), progress = new ArrayList<Integer>();
		String error = null;
		CountDownLatch end = new CountDownLatch(1);
		public void statusChanged(StatusType type, int value) {
			if (type == StatusType.GeneralStatus) general.add(value);
			if (type == StatusType.RecProgress) progress.add(value);
		}
		public void userActionNeededToProceed(int code, String help) {}
		public void error(int code, String text) { error = code + " " + text; end.countDown(); }
		public void done() { end.countDown(); }
		public void setImage(int n, int w, int h, short[] data, int type) {}
		public void setScanImage(int n, int w, int h, byte[] data) {}
		public void setColorImage(int n, int w, int h, int[] data) {}
	}

	@Test
	public void mainCapturesAndReportsTheVolumeSize() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		System.setOut(new PrintStream(out, true));
		// Enter is pressed once the capture has ended
		System.setIn(new InputStream() {
			public int read() {
				for (int i = 0; i < 200 && !out.toString().contains("Operation Completed"); i++)
					try { Thread.sleep(100); } catch (InterruptedException e) {}
				return '\n';
			}
		});
		try {
			NorreVia.main(new String[] {"i=localhost", "p=" + PORT});
		} finally {
			System.setOut(stdout);
			System.setIn(stdin);
		}
		assertTrue(out.toString(), out.toString().contains("Got 16 x 16 x 8"));
		assertTrue(out.toString().contains("3D Capture completed successfully"));
	}

	@Test
	public void captureThenReconstructAgainThroughTheApi() throws Exception {
		Ui ui = new Ui();
		NorreVia api = new NorreVia(ui);
		api.captureNewImage("img", "localhost", PORT);
		assertTrue(ui.end.await(30, TimeUnit.SECONDS));
		assertNull(ui.error);
		// the general status walks forward through capture and reconstruction to the download
		for (int i = 1; i < ui.general.size(); i++)
			assertTrue(ui.general.toString(), ui.general.get(i) > ui.general.get(i - 1));
		assertEquals(PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal(), (int) ui.general.get(ui.general.size() - 1));
		assertTrue(ui.progress.contains(100));

		assertEquals(api.getZ(), api.getDataArray2D().length);
		assertEquals(api.getX() * api.getY(), api.getDataArray2D()[0].length);
		String id = api.getImageID();
		boolean idParam = false;
		for (P3DParam p : api.getP3DParams())
			idParam |= p.getID() == NorreVia.PTAG_3D_REC_PC_IMAGE_ID && id.equals(p.getString());
		assertTrue(idParam);

		Ui reco = new Ui();
		api.setUI(reco);
		api.rereconstruction("localhost", PORT, true, 0.5, id);
		assertTrue(reco.end.await(30, TimeUnit.SECONDS));
		assertNull(reco.error);
		assertTrue(reco.general.contains(PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal()));
	}

	@Test
	public void captureWithoutReconstructionPcReportsError() throws Exception {
		Ui ui = new Ui();
		new NorreVia(ui).captureNewImage("img", "localhost", PORT + 1);
		assertTrue(ui.end.await(30, TimeUnit.SECONDS));
		assertEquals("0 Unable to connect localhost: " + (PORT + 1), ui.error);
	}
}
