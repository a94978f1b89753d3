/*
 * Runs the 3D module's export paths end to end through their real dialogs and reads each result
 * back. setUp loads a 64 x 64 x 64 volume holding a bright cube and a new patient into a module.
 * Most tests open a dialog, fill it in by searching its components, press a button and then check
 * the written file or the stored image. The export entry points wait on modal dialogs, so they are
 * started on their own thread or with invokeLater. The tests then poll for windows, files and
 * server records with short sleeps instead of blocking.
 */
package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import rxserver.StandIn;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.CephDialog;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSTLDlg;

/** The volume exported as DICOM and as STL, each read back; a ceph made from it stored as a 2D image. */
public class ExportTest {

	/**
	 * Parent frame for the module that setUp builds; tearDown disposes it after each test.
	 */
	private JFrame m_Frame = new JFrame();
	private Img3DModule m_Module;
	/**
	 * Each test gets a new temporary folder from setUp as the target for its exported files.
	 */
	private File m_Dir;

	@Before
	public void setUp() throws Exception {
		// Local setting 9 is set to 1 and the rx.newrendering property is set to true, both before
		// the module is built.
		LocalSetting on = new LocalSetting();
		on.setIntValue(1);
		CLocalSettings.setSetting(9, on);
		System.setProperty("rx.newrendering", "true");
		// a 20 x 20 x 20 block of 2000
		short[][] d = new short[64][64 * 64];
		// Indices 22 .. 41 on each axis give 20 voxels of 2000 around the centre voxel 32, for
		// example frame 32, index 32 * 64 + 32 = 2080; every other voxel stays 0.
		for (int z = 22; z < 42; z++)
			for (int y = 22; y < 42; y++)
				for (int x = 22; x < 42; x++)
					d[z][y * 64 + x] = 2000;
		// The value 200 is the voxel size, which the STL check below reads as 0.2 mm.
		m_Module = PanoramicUITest.module(d, 200, m_Frame);
		Person person = new Person();
		person.setExternalID("E3D");
		person.setLastName("Export");
		// The patient is set on the module directly, so the ceph is stored under this person's ID,
		// which cephIsStoredAs2DImage filters on.
		m_Module.m_CPatient = m_Module.m_App.getResourceProxy().insertCPatient(new CPatient(person, null));
		m_Module.setUser(m_Module.m_App.getCurrentUser());
		m_Dir = Files.createTempDirectory("export").toFile();
	}

	@After
	public void tearDown() {
		m_Frame.dispose();
	}

	/** the showing window of the type, waited for */
	private static <T extends Window> T window(Class<T> type) throws Exception {
		// Polls up to 200 times, 50 ms apart, about 10 s in all, and fails with the type as the
		// message.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError(type);
	}

	/** presses the button later on the event thread (it may open a modal dialog) */
	private static void press(Window w, String text) {
		// Every button whose text matches is clicked. Running on the event thread later means the
		// caller is not held up while a modal dialog opened by the click is showing.
		SwingUtilities.invokeLater(() -> {
			for (JButton b : StandIn.find(w, JButton.class))
				if (text.equals(b.getText()))
					b.doClick();
		});
	}

	/** chooses one multi-frame file of the name in the test's folder */
	private void multiFrameFile(Export3DDlg dlg, String name) {
		// Clicks the first radio button found in the dialog.
		StandIn.find(dlg, JRadioButton.class).get(0).doClick();
		// Editable fields are told apart by width: the 35-column field gets the folder path and
		// any other editable field gets the name. The cast needs every editable text component to
		// be a JTextField.
		for (JTextComponent t : StandIn.find(dlg, JTextComponent.class))
			if (t.isEditable())
				t.setText(((javax.swing.JTextField) t).getColumns() == 35 ? m_Dir.getPath() : name);
	}

	@Test(timeout = 120000)
	public void dicomExportReadsBack() throws Exception {
		// onExportImage does not return while its modal dialog is open, so it runs on its own
		// thread while window() looks for the dialog.
		new Thread(m_Module::onExportImage).start();
		Export3DDlg dlg = window(Export3DDlg.class);
		SwingUtilities.invokeAndWait(() -> multiFrameFile(dlg, "vol"));
		press(dlg, RxText.L_OK);
		File file = new File(m_Dir, "vol.dcm");
		// Waits up to 400 x 50 ms for the file to pass the raw pixel size, 64 * 64 * 64 * 2 =
		// 524288 bytes. The extra 500 ms gives the writer time to finish.
		for (int i = 0; i < 400 && !(file.length() > 64 * 64 * 64 * 2); i++)
			Thread.sleep(50);
		Thread.sleep(500);
		Img3DModule reader = new Img3DModule();
		// A new module with only a progress monitor set acts as the reader.
		reader.m_ProgressMonitor = new ProgressMonitor(null, "", "", 0, 100);
		RawImage r = reader.readDicomFile(file);
		assertEquals(64, r.getNumFrames());
		// Both values are taken relative to voxel [0][0], which is background, so any offset added
		// on write or read cancels out. Voxel (10, 10) of frame 32 lies outside the block, so the
		// difference is 0. The centre must be at least 1900 above, which leaves room for scaling
		// below 2000.
		assertEquals(0, r.getData16()[32][10 * 64 + 10] - r.getData16()[0][0]);
		assertTrue(r.getData16()[32][32 * 64 + 32] - r.getData16()[0][0] >= 1900);
	}

	/** A cropped 15-bit export at the original size leaves the loaded volume whole. */
	@Test(timeout = 120000)
	public void croppedExportKeepsTheLoadedVolume() throws Exception {
		SliceController sc = m_Module.m_VoxelCubeUI.getController().getSliceController();
		sc.setCropInit(CubeOrientation.DIR_Z, 10, 10, 10, 10, 1);
		sc.setCropDx(CubeOrientation.DIR_Z, 40, 40, 40, 40);
		// This reference is kept so the wait and the final check can tell whether the export
		// replaced the module's raw image.
		RawImage loaded = m_Module.m_VoxelCube.getCImage().getRawImage();
		new Thread(m_Module::onExportImage).start();
		Export3DDlg dlg = window(Export3DDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			multiFrameFile(dlg, "crop");
			// In the combo box whose last entry is "15", the second entry is selected.
			for (JComboBox<?> c : StandIn.find(dlg, JComboBox.class))
				if ("15".equals(c.getItemAt(c.getItemCount() - 1)))
					c.setSelectedIndex(1);
			for (JCheckBox c : StandIn.find(dlg, JCheckBox.class))
				if (ResImg3D.L_EXPORT_CROPPED.equals(c.getText()))
					c.setSelected(true);
		});
		press(dlg, RxText.L_OK);
		File file = new File(m_Dir, "crop.dcm");
		// Waits until the file is larger than one 40 x 40 16-bit slice (3200 bytes) while the
		// module still holds the same raw image object.
		for (int i = 0; i < 400 && !(file.length() > 40 * 40 * 2 && m_Module.m_VoxelCube.getCImage().getRawImage() == loaded); i++)
			Thread.sleep(50);
		Thread.sleep(500);
		Img3DModule reader = new Img3DModule();
		reader.m_ProgressMonitor = new ProgressMonitor(null, "", "", 0, 100);
		assertEquals(40, reader.readDicomFile(file).getWidth());
		assertEquals(64, m_Module.m_VoxelCube.getCImage().getRawImage().getWidth());
	}

	@Test(timeout = 120000)
	public void stlExportReadsBack() throws Exception {
		// exportSTL opens the modal ExportSTLDlg, so it is queued on the event thread with
		// invokeLater.
		SwingUtilities.invokeLater(m_Module::exportSTL);
		press(window(ExportSTLDlg.class), RxText.L_OK);
		JFileChooser fc = null;
		// The chooser that appears after OK is searched for inside each showing window, up to 200
		// times.
		for (int i = 0; i < 200 && fc == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && !StandIn.find(w, JFileChooser.class).isEmpty())
					fc = StandIn.find(w, JFileChooser.class).get(0);
		}
		File file = new File(m_Dir, "vol.stl");
		JFileChooser c = fc;
		SwingUtilities.invokeAndWait(() -> {
			c.setSelectedFile(file);
			c.approveSelection();
		});
		// An empty task run with invokeAndWait makes sure events queued earlier have finished
		// before the file is read.
		SwingUtilities.invokeAndWait(() -> { });
		// binary STL: 80 byte header, the triangle count, 50 bytes a triangle
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// In a binary STL the triangle count is a little-endian int at byte 80.
		int n = b.getInt(80);
		assertTrue(n > 0);
		// The size must match exactly; for example, n = 12 gives 84 + 600 = 684 bytes.
		assertEquals(84 + 50 * n, b.capacity());
		// the block's faces lie within 22 .. 42 voxels of 0.2 mm
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		// Each record is 12 floats and 2 spare bytes. Floats k = 0 .. 2 are the normal and are
		// skipped; k = 3 .. 11 are the x, y, z of the three vertices.
		for (int i = 0; i < n; i++)
			for (int k = 3; k < 12; k++) {
				float v = b.getFloat(84 + i * 50 + k * 4);
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		// 22 x 0.2 = 4.4 and 42 x 0.2 = 8.4. The 0.3 tolerance is 1.5 voxels, which allows for
		// where the surface is placed.
		assertEquals(4.4, min, 0.3);
		assertEquals(8.4, max, 0.3);
	}

	@Test(timeout = 120000)
	public void cephIsStoredAs2DImage() throws Exception {
		// CephDialog is modal, so onCreateCeph is queued with invokeLater and Save is pressed from
		// this thread.
		SwingUtilities.invokeLater(() -> m_Module.onCreateCeph(null));
		press(window(CephDialog.class), RxText.L_SAVE);
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(m_Module.m_CPatient.getPersonID());
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		// Polls up to 20 s for any image stored under the patient.
		for (int i = 0; i < 400 && infos.isEmpty(); i++) {
			Thread.sleep(50);
			infos = m_Module.m_ImagingProxy.getImageInfos(filter);
		}
		assertEquals(2, infos.getFirst().getImageType());
		BufferedImage b = ImageIO.read(new ByteArrayInputStream(
				m_Module.m_ImagingProxy.getCImage(infos.getFirst(), true, false).getArrImage()));
		assertEquals(1024, b.getWidth());
		assertEquals(1024, b.getHeight());
		// the block in the middle, the background at the corner
		assertTrue(b.getRaster().getSample(512, 512, 0) != b.getRaster().getSample(0, 0, 0));
	}

	/**
	 * An implant planned in the volume is burned into the exported data as its label when implants
	 * are included and nerves left out (the step the export runs behind licence 4).
	 */
	@Test(timeout = 120000)
	public void includedImplantIsBurnedWithoutNerves() throws Exception {
		// Separate frame for the implant view; it is disposed at the end of the test.
		JFrame g = new JFrame();
		SwingUtilities.invokeAndWait(() ->
			Img3DModuleTest.implantUI(m_Module, g).getController().addImplant(new RxPoint3d(32, 32, 32), 20, 50));
		CImage image = m_Module.m_VoxelCube.getCImage();
		// Called directly, not through the export dialog. The check reads the module's current
		// CImage afterwards, so the burned values have to land in its raw data.
		m_Module.burnNerves(image, 16, false, true, true, 1, false);
		int labels = 0;
		// The block holds 2000 and the background 0, so any voxel equal to 32767 comes from the
		// burn.
		for (short[] frame : image.getRawImage().getData16())
			for (short v : frame)
				labels += v == 32767 ? 1 : 0;
		assertTrue(labels > 0);
		g.dispose();
	}
}
