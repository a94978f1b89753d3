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

import java.awt.image.BufferedImage;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.res.app.ResApp;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import renvitec.Fixture;
import renvitec.module.XRayModule;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;
import pmremote3d.ReconstructionPCStandIn;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import rxserver.StandIn;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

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

	/** A capture through the 3D module's dialog shows the reconstruction PC's pre-images and saves the volume. */
	@Test(timeout = 60000)
	public void captureDialogShowsThePreImagesAndSavesTheVolume() throws Exception {
		RxClient app = StandIn.loggedIn();
		Person person = new Person();
		person.setExternalID("PCAP");
		person.setLastName("Capture");
		CPatient patient = app.getResourceProxy().insertCPatient(new CPatient(person, null));
		Img3DModule m = new Img3DModule();
		m.initModule(app);
		m.loadServices();
		m.m_CPatient = patient;
		CBCTCaptureDlg[] dlg = new CBCTCaptureDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new CBCTCaptureDlg(null, null, m, new NorreVia(null), app.getImagingProxy(), "localhost", PORT, patient,
					app.getCurrentUser(), null, 0, false, null, null, false);
			StandIn.find(dlg[0].getContentPane(), JButton.class).get(0).doClick();
		});
		for (int i = 0; i < 300 && dlg[0].getSavedImage() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
		// stored, and kept with its voxels for the module to open
		assertEquals(8, app.getImagingProxy().getCImage(dlg[0].getSavedImage().getImageInfo(), true, false).getRawImage().getNumFrames());
		assertEquals(8, dlg[0].getSavedImage().getRawImage().getNumFrames());
		// the frontal and the lateral projection: the phantom's cylinder brighter than the air beside it
		int previews = 0;
		for (JLabel l : StandIn.find(dlg[0].getContentPane(), JLabel.class)) {
			if (l.getIcon() instanceof ImageIcon) {
				BufferedImage b = new BufferedImage(l.getIcon().getIconWidth(), l.getIcon().getIconHeight(), BufferedImage.TYPE_INT_RGB);
				l.getIcon().paintIcon(l, b.getGraphics(), 0, 0);
				assertTrue((b.getRGB(b.getWidth() / 2, b.getHeight() / 2) & 255) > (b.getRGB(0, b.getHeight() / 2) & 255) + 100);
				previews++;
			}
		}
		assertEquals(2, previews);
	}

	/** The client logged in, the reconstruction PC its local setting 1, with a new patient of the name open. */
	private static RxClient withPatient(String name) throws Exception {
		LocalSetting pc = new LocalSetting();
		pc.setIntValue(PORT);
		pc.setStringValue("localhost");
		CLocalSettings.setSetting(1, pc);
		RxClient app = StandIn.loggedIn();
		Person person = new Person();
		person.setExternalID("P" + name);
		person.setLastName(name);
		CPatient patient = app.getResourceProxy().insertCPatient(new CPatient(person, null));
		SwingUtilities.invokeAndWait(() -> app.setActivePatient(patient));
		return app;
	}

	/** Recover volume (File menu): the chosen frame set is reconstructed again on the PC, downloaded, stored and opened. */
	@Test(timeout = 120000)
	public void recoverVolumeStoresAndOpensTheReconstruction() throws Exception {
		RxClient app = withPatient("Recover");
		Img3DModule m = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		Fixture.answer("OK", ResImg3D.L_ELIMINATE_ARTIFACTS); // the frame set, then the start
		SwingUtilities.invokeLater(m::reconstructVolume);
		for (int i = 0; i < 300 && m.m_VoxelCube.getCImage() == null; i++)
			Thread.sleep(100);
		assertEquals(8, m.m_VoxelCube.getSizeZ());
		assertEquals(5, patientImages(app).getFirst().getImageType());
	}

	/** Partial reconstruction (File menu) of a volume captured through the 3D module: the ROI at half the voxel size is stored and opened. */
	@Test(timeout = 120000)
	public void partialReconstructionOfACapturedVolumeStoresAndOpensTheRoi() throws Exception {
		RxClient app = withPatient("Roi");
		Img3DModule m = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		Fixture.answer(ResImg3D.L_CBCT_CAPTURE);
		SwingUtilities.invokeLater(() -> m.onCaptureCBCT(false, false, null));
		for (int i = 0; i < 300 && m.m_VoxelCube.getCImage() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeLater(m::partialReconstruction);
		CImage roi = m.m_VoxelCube.getCImage();
		for (int i = 0; i < 300 && (roi == null || roi.getIntAttrib(610) != 1); i++) {
			Thread.sleep(100);
			roi = m.m_VoxelCube.getCImage();
		}
		assertEquals(100, roi.getImageInfo().getPixelSize());
		// half the 16 x 16 x 8 volume on each axis at half the voxel size, stored with its voxels
		CImage stored = app.getImagingProxy().getCImage(roi.getImageInfo(), true, false);
		assertEquals(1, stored.getIntAttrib(610));
		assertEquals(8, stored.getRawImage().getNumFrames());
		assertEquals(16, stored.getRawImage().getWidth());
		// x 4-12, z 2-6 of the phantom: ROI slice 5 is its slice 4 with the metal filling in the middle, soft tissue at x 4
		assertEquals(4000, stored.getRawImage().getData16()[5][8 * 16 + 8]);
		assertEquals(1040, stored.getRawImage().getData16()[5][8 * 16]);
	}

	/** Recover SmartPan (File menu): the frame set's pan layers are stored as the patient's panoramic images and shown in the 2D module. */
	@Test(timeout = 120000)
	public void recoverSmartPanStoresAndShowsThePanImages() throws Exception {
		LocalSetting on = new LocalSetting();
		on.setIntValue(1);
		CLocalSettings.setSetting(34, on); // 2D capture, which the recovery asks for
		RxClient app = withPatient("Pan");
		XRayModule x = (XRayModule) app.getServiceProvider(IImagingServices.class);
		Fixture.answer("OK", "OK"); // the frame set, then the result
		for (Component c : app.getMainFrame().getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && ResApp.L_RECOVER_SMARTPAN.equals(((JMenuItem) c).getText()))
				SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
		for (int i = 0; i < 300 && (x.getImageContext() == null || x.getImageContext().getImages(1).size() < 9); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(9, x.getImageContext().getImages(1).size());
		for (CDecodedImage pan : x.getImageContext().getImages(1))
			assertTrue(x.isImageOpen(pan));
		assertEquals(9, patientImages(app).size());
		for (ImageInfo info : patientImages(app))
			assertEquals(1, info.getImageType());
	}

	private static java.util.LinkedList<ImageInfo> patientImages(RxClient app) throws Exception {
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(app.getCurrentPatient().getPersonID());
		return app.getImagingProxy().getImageInfos(filter);
	}

	@Test
	public void captureWithoutReconstructionPcReportsError() throws Exception {
		Ui ui = new Ui();
		new NorreVia(ui).captureNewImage("img", "localhost", PORT + 1);
		assertTrue(ui.end.await(30, TimeUnit.SECONDS));
		assertEquals("0 Unable to connect localhost: " + (PORT + 1), ui.error);
	}
}
