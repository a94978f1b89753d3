package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import belsatec.client.RxClient;
import belsatec.cloud.CloudServices;
import belsatec.imodule.IRxApplication;
import belsatec.ui.ImageParamDlg;
import rxserver.StandIn;
import cloudserver.CloudStandIn;

import romexis_lib_dicom.service.DcmImage;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import torrotor.implant.ImplantUI;
import torrotor.implant.PlanActionController;
import torrotor.panoramic.OrthoSlicePanel;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.renderer.RendererPanel;
import torrotor.ui.VolumePreview;

public class Img3DModuleTest {

	/** a new patient of the client's server */
	private static CPatient patient(IRxApplication app, String name) throws Exception {
		Person person = new Person();
		person.setExternalID(name + System.nanoTime());
		person.setLastName(name);
		return app.getResourceProxy().insertCPatient(new CPatient(person, null));
	}

	/** the patient's first volume opened with a double-click in the Volumes tab */
	private static void open(Img3DModule m, CPatient patient) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			m.setPatient(patient);
			for (JTable t : StandIn.find(m, JTable.class))
				if (t.getModel() instanceof VolumePreview.VolumeTableModel) {
					t.setRowSelectionInterval(0, 0);
					t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
				}
		});
		for (int i = 0; i < 200 && m.m_VoxelCube.getCImage() == null; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * a logged-in module shown in the client's main frame, holding an n x n x n volume of the
	 * data (0.2 mm voxels) that a new patient has on the server, opened from the patient's
	 * Volumes tab, with the Explorer's views built
	 */
	public static Img3DModule opened(short[][] d, int n) throws Exception {
		RxClient app = StandIn.loggedIn();
		CPatient patient = patient(app, "Volume");
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(200);
		CImage ci = new CImage(info, null);
		ci.setRawImage(new RawImage(n, n, n, d, null));
		app.getImagingProxy().insertImage(patient, null, ci, null, 0, false);

		Img3DModule m = new Img3DModule();
		m.initModule(app);
		m.loadServices();
		m.createUI();
		m.setUser(app.getCurrentUser());
		SwingUtilities.invokeAndWait(() -> {
			app.selectModule(m, true);
			app.getMainFrame().setSize(1200, 800);
			app.getMainFrame().setVisible(true);
		});
		open(m, patient);
		for (int i = 0; i < 200 && !m.m_CBCTInitDone; i++)
			Thread.sleep(50);
		return m;
	}

	/** the user leaves the volume for another patient, comes back and opens it again */
	public static void reopen(Img3DModule m) throws Exception {
		CPatient patient = m.m_CPatient, other = patient(m.m_App, "Other");
		SwingUtilities.invokeAndWait(() -> m.setPatient(other));
		assertEquals(null, m.m_VoxelCube.getCImage());
		open(m, patient);
	}

	/** the module's implant view, built as the module builds it behind the licence check, shown in g (on the event thread) */
	static ImplantUI implantUI(Img3DModule m, JFrame g) {
		ImplantUI ui = new ImplantUI(m.getAppFrame(), m.m_VoxelCube, m.m_PanoramicOrientation, true, m.m_RendererPanel, m,
				m.m_ImageController, new SliceControllerPan(m.m_ImageController, m.m_PanoramicOrientation, g, false));
		m.m_ImplantUI = ui;
		ui.addAnnotationListener(m.m_RendererPanel);
		PanoramicUITest.show(m, ui, g);
		return ui;
	}

	/** A volume stored on the server is listed, opened, and shown in the Explorer's slices. */
	@Test(timeout = 120000)
	public void opensVolumeFromServerInExplorer() throws Exception {
		int n = 32;
		short[][] d = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				d[z][i] = (short) (Math.hypot(Math.hypot(i % n - 16, i / n - 16), z - 16) < 10 ? 3000 : 0);
		Img3DModule m = opened(d, n);
		assertEquals(1, m.m_CTImages.size());
		assertEquals(n, m.m_VoxelCube.getSizeZ());
		assertEquals(0.2, m.m_VoxelCube.getPixelSizeMM(), 1e-9);
		OrthoSlicePanel panel = StandIn.find(m, OrthoSlicePanel.class).get(0);
		// the panels take their slice from the controller once it has the volume
		for (int i = 0; i < 100 && (panel.getImage().getRGB(16, 16) & 255) < 200; i++)
			Thread.sleep(50);
		BufferedImage slice = panel.getImage();
		assertTrue((slice.getRGB(16, 16) & 255) > 200);
		assertEquals(0, slice.getRGB(1, 1) & 255);
		m.m_App.getMainFrame().dispose();
	}

	/**
	 * With rendering on, three implants and a nerve placed in the implant view (built as the module
	 * builds it behind the licence check) and an Explorer view saved are back after a patient
	 * change and the volume reopened.
	 */
	@Test(timeout = 180000)
	public void plannedImplantsNerveAndSavedViewAreStored() throws Exception {
		LocalSetting on = new LocalSetting();
		on.setIntValue(1);
		CLocalSettings.setSetting(9, on);
		JFrame g = new JFrame();
		Img3DModule m = opened(new short[64][64 * 64], 64);
		assertTrue(m.m_RendererPanel instanceof RendererPanel);
		SavedViewsTest.saveView(m, "Front");

		ImplantUI[] ui = new ImplantUI[1];
		SwingUtilities.invokeAndWait(() -> ui[0] = implantUI(m, g));
		PlanActionController ctrl = ui[0].getController();
		SwingUtilities.invokeAndWait(() -> {
			for (int x : new int[] {20, 32, 44})
				ctrl.addImplant(new RxPoint3d(x, 30, 20), 20, 50);
			ctrl.setNerveDrawing(true);
			ctrl.addNervePoint(new RxPoint3d(10, 40, 30));
			ctrl.addNervePoint(new RxPoint3d(50, 40, 30));
			ctrl.setNerveDrawing(false);
		});
		// the renderer shows them
		assertEquals(3, m.m_RendererPanel.getCubeRenderer().getImplantSwitch().numChildren());

		reopen(m);
		assertEquals(3, m.m_ImageController.getImplants(m.m_PanoramicOrientation).size());
		assertEquals(1, m.m_ImageController.getNerves(m.m_PanoramicOrientation).size());
		boolean saved = false;
		for (CView3d v : m.m_ImageController.getViews(m.m_VoxelCube, true))
			saved |= v.getViewName().equals("Front:E");
		assertTrue(saved);
		g.dispose();
		m.m_App.getMainFrame().dispose();
	}

	/**
	 * The volume sent to the cloud twice: each package names the patient with the customer's
	 * prefix once, and the patient keeps its own external id.
	 */
	@Test(timeout = 180000)
	public void cloudPackagesKeepThePatientsId() throws Exception {
		File tmp = Files.createTempDirectory("cloud3d").toFile();
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		Img3DModule m = opened(new short[16][16 * 16], 16);
		// as a captured or imported volume is
		m.m_VoxelCube.getCImage().getImageInfo().setImageFormat("dcm");
		String id = m.m_CPatient.getPerson().getExternalID();
		((RxClient) m.m_App).setActivePatient(m.m_CPatient);
		// the module's cloud services come with licence 28
		CloudServices alice = CloudStandIn.login(CloudStandIn.ALICE);
		Field services = Img3DModule.class.getDeclaredField("m_CloudServices");
		services.setAccessible(true);
		services.set(m, alice);
		Method export = Img3DModule.class.getDeclaredMethod("onCloudExport");
		export.setAccessible(true);
		String prefixed = "pmc" + alice.getKonakartId() + "_" + id;
		for (int n = 1; n <= 2; n++) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					export.invoke(m);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			File[] xml = {};
			for (int i = 0; i < 400 && xml.length < n; i++, Thread.sleep(50))
				xml = tmp.listFiles((dir, name) -> name.endsWith(".xml"));
			assertEquals(n, xml.length);
		}
		Thread.sleep(500);
		for (File xml : tmp.listFiles((dir, name) -> name.endsWith(".xml")))
			assertTrue(Files.readString(xml.toPath()).contains("<string>" + prefixed + "</string>"));
		assertEquals(id, m.m_CPatient.getPerson().getExternalID());
		System.setProperty("java.io.tmpdir", tmpdir);
		m.m_App.getMainFrame().dispose();
	}

	/** A 16-bit multi-frame DICOM file is read frame by frame, shifted by 1000 for intercept 0. */
	@Test
	public void readsMultiFrameDicomVolume() throws Exception {
		int w = 4, h = 3, n = 5;
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, SOPClass.CTImageStorage);
		put(list, TagFromName.SOPInstanceUID, "1.2.3.4");
		put(list, TagFromName.Columns, "" + w);
		put(list, TagFromName.Rows, "" + h);
		put(list, TagFromName.NumberOfFrames, "" + n);
		put(list, TagFromName.BitsAllocated, "16");
		put(list, TagFromName.RescaleIntercept, "0");
		short[] px = new short[w * h * n];
		for (int i = 0; i < px.length; i++)
			px[i] = (short) i;
		OtherWordAttribute pd = new OtherWordAttribute(TagFromName.PixelData);
		pd.setValues(px);
		list.put(pd);
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		File file = File.createTempFile("vol", ".dcm");
		file.deleteOnExit();
		list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);

		Img3DModule m = new Img3DModule();
		m.m_ProgressMonitor = new ProgressMonitor(null, "", "", 0, 100);
		RawImage r = m.readDicomFile(file);
		assertEquals(n, r.getNumFrames());
		// frame 2, pixel 5: stored 2 * 12 + 5
		assertEquals(1029, r.getData16()[2][5]);
	}

	/** A 40-frame CT imported through the file chooser and the import dialog opens as a volume and is stored as one. */
	@Test(timeout = 120000)
	public void importsMultiFrameDicomAsVolume() throws Exception {
		RxClient app = StandIn.loggedIn();
		CPatient patient = patient(app, "Import");
		short[][] d = new short[40][32 * 32];
		for (int z = 0; z < 40; z++)
			d[z][z] = (short) (1000 + z);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage ci = new CImage(info, null);
		ci.setRawImage(new RawImage(32, 32, 40, d, null));
		File file = File.createTempFile("ct40", ".dcm");
		file.deleteOnExit();
		DcmImage.saveImage("TEST", patient, new CDecodedImage(ci), false, true, null, file.getPath(), null, false, false, null, null);

		Img3DModule m = new Img3DModule();
		m.initModule(app);
		m.loadServices();
		m.createUI();
		JFrame f = new JFrame();
		f.add(m.getMainPanel());
		f.setSize(1200, 800);
		f.setVisible(true);
		m.setPatient(patient);
		Method importMF = Img3DModule.class.getDeclaredMethod("onImportDicomImageMF");
		importMF.setAccessible(true);
		SwingUtilities.invokeLater(() -> {
			try {
				importMF.invoke(m);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JFileChooser chooser = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// the user takes the first image type offered
		ImageParamDlg dlg = showing(ImageParamDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			StandIn.find(dlg, JRadioButton.class).get(0).doClick();
			dlg.onOK();
		});
		for (int i = 0; i < 200 && (m.m_VoxelCube.getCImage() == null || m.m_VoxelCube.getSizeZ() != 40); i++)
			Thread.sleep(50);
		assertEquals(40, m.m_VoxelCube.getSizeZ());
		assertEquals(1039, m.m_VoxelCube.getCImage().getRawImage().getData16()[39][39]);
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patient.getPersonID());
		ImageInfo stored = app.getImagingProxy().getImageInfos(filter).getFirst();
		assertEquals(5, stored.getImageType());
		assertEquals(40, app.getImagingProxy().getCImage(stored, true, false).getRawImage().getNumFrames());
		f.dispose();
	}

	/** the showing window, or the one holding the component, of the type, waited for */
	private static <T> T showing(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
				if (w.isShowing() && !StandIn.find(w, type).isEmpty())
					return StandIn.find(w, type).get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError(type);
	}

	private static void put(AttributeList list, AttributeTag tag, String v) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(v);
		list.put(a);
	}
}
