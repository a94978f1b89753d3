package torrotor.surfacescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.RxClient;
import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import renvitec.Fixture;
import rxserver.StandIn;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.SurfaceParams;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;

/** The surface scan view as the 3D module builds it, from behind the licence check. */
public class SurfaceScanUITest {

	/**
	 * A 20 x 20 grid of mesh points gives 19 x 19 cells, and the flag array passed to ProFaceImage
	 * is sized at two per cell, 722 here.
	 */
	private static final int W = 20, H = 20;
	/**
	 * These are shared by all tests and never reset between them, so test order changes how many
	 * scans are shown at the start of each.
	 */
	private static RxClient s_App;
	private static Img3DModule s_Module;
	private static CPatient s_Patient;
	private static SurfaceScanUI s_UI;

	@BeforeClass
	public static void setUp() throws Exception {
		RxClient app = s_App = StandIn.loggedIn();
		Person person = new Person();
		person.setExternalID("PSS");
		person.setLastName("Face");
		s_Patient = app.getResourceProxy().insertCPatient(new CPatient(person, null));
		s_Module = new Img3DModule();
		s_Module.initModule(app);
		s_Module.setUser(app.getCurrentUser());
		s_Module.createUI();
		s_Module.setPatient(s_Patient);
		CubeOrientation orient = new CubeOrientation(s_Module.m_VoxelCube);
		s_UI = new SurfaceScanUI(s_Module.getAppFrame(), s_Module.m_VoxelCube, orient, false, null, s_Module,
				s_Module.m_ImageController, new SliceControllerSurfaceScan(s_Module.m_ImageController, orient));
		s_Module.m_ImageController.addImageChangeListener(s_UI);
		s_UI.openDefaultPanels();
	}

	/**
	 * Point i sits at column i % W and row i / W, shifted by half the grid so the bowl z = 0.05x²
	 * + 0.03y² is centred; for example, i = 0 gives x = y = -10 and z = 5 + 3 = 8.
	 */
	private static ProFaceImage scan() {
		Point3d[] mesh = new Point3d[W * H];
		for (int i = 0; i < mesh.length; i++) {
			double x = i % W - W / 2.0, y = i / W - H / 2.0;
			mesh[i] = new Point3d(x, y, 0.05 * x * x + 0.03 * y * y);
		}
		return new ProFaceImage(3, 20240131, 101500, "PF-1", W, H, mesh, null, new boolean[2 * (W - 1) * (H - 1)],
				null, null, null);
	}

	/** the scans in the object browser (asked on the event thread, which the browser shares its list with) */
	private static ControllableShape3D[] shown() throws Exception {
		JTree tree = StandIn.find(s_UI, JTree.class).get(0);
		// A one-element holder lets the lambda hand its result out, and invokeAndWait guarantees
		// it is filled before the return.
		ControllableShape3D[][] shapes = new ControllableShape3D[1][];
		SwingUtilities.invokeAndWait(() -> {
			Object root = tree.getModel().getRoot();
			shapes[0] = new ControllableShape3D[tree.getModel().getChildCount(root)];
			for (int i = 0; i < shapes[0].length; i++) {
				shapes[0][i] = (ControllableShape3D) tree.getModel().getChild(root, i);
			}
		});
		return shapes[0];
	}

	@Test
	public void anImportedTrimmedScanIsShownHiddenMovedBackAndExported() throws Exception {
		ProFaceImage pfi = scan();
		// The triangles are counted before trimming; cutting the first six indices removes two
		// triangles of three indices each, which the checks below expect.
		int triangles = pfi.createGeometryInfo(false, null).getCoordinateIndices().length / 3;
		pfi.cutData(java.util.Arrays.copyOf(pfi.getIndices(), 6));
		File pro = File.createTempFile("face", ".pro");
		pro.deleteOnExit();
		new ProFaceImageWriter().writeFile(pro.getPath(), pfi);

		CImage imported = s_Module.importProFaceImage(pro, s_Patient);
		SurfaceParams params = new SurfaceParams();
		s_UI.addCImage(imported, params);
		ControllableShape3D[] shapes = shown();
		// The scan just added is taken to be the tree's last child.
		ControllableShape3D cs = shapes[shapes.length - 1];
		ProFaceImage shown = (ProFaceImage) cs.getUserData();
		// the trimmed triangles stay off
		assertEquals(triangles - 2, shown.createGeometryInfo(false, null).getCoordinateIndices().length / 3);

		// object browser: unchecking hides the scan and records it
		((JCheckBox) ((JPanel) cs.getAttachedObject()).getComponent(0)).doClick();
		assertFalse(cs.isVisible());
		assertEquals(1, params.getVisible());

		// a moved scan goes back to where it was taken
		Matrix4d moved = new Matrix4d();
		moved.rotZ(0.3);
		moved.setTranslation(new Vector3d(5, -2, 1));
		cs.setMatrix(moved);
		// Resetting after an arbitrary rotation and translation must restore the identity matrix
		// and clear the stored x offset.
		s_UI.onResetImageOffset();
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		assertTrue(identity.epsilonEquals(cs.getMatrix(), 1e-9));
		assertEquals(0, params.getX(), 1e-9);

		// Format 0 writes face.pro, which is read back to confirm the trim survived; format 1
		// writes face.obj, checked only for being non-empty.
		File dir = Files.createTempDirectory("export").toFile();
		assertTrue(s_UI.exportSurfaceScan(dir.getPath(), "face", 0, false));
		ProFaceImage read = new ProFaceImageReader(Files.readAllBytes(new File(dir, "face.pro").toPath())).getProFaceImage();
		assertEquals(triangles - 2, read.createGeometryInfo(false, null).getCoordinateIndices().length / 3);
		s_UI.exportSurfaceScan(dir.getPath(), "face", 1, false);
		assertTrue(new File(dir, "face.obj").length() > 0);
	}

	@Test
	public void aRenderingSnapshotIsStoredAsANewScanAndTheOverlayOffsetIsSaved() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageID(77);
		info.setImageType(5);
		info.setPixelSize(200);
		// The voxel cube holds image 77, so the overlay inserted for 77 with x = 5 is the one the
		// snapshot and the offset save work against.
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(8, 8, 8, new short[8][64], "test"));
		s_Module.m_VoxelCube.setCImage(volume);
		Overlay overlay = new Overlay();
		overlay.setImageID(77);
		overlay.setType(1);
		overlay.setX(5);
		s_App.getImagingProxy().insertOverlay(overlay);
		// Shown and stored counts are taken before the snapshot so the checks below work whatever
		// earlier tests left behind.
		int shown = shown().length;
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(s_Patient.getPerson().getPersonID());
		int stored = s_App.getImagingProxy().getImageInfos(filter).size();

		ProFaceImage snapshot = scan();
		s_UI.saveRenderingSnapshot(snapshot);

		ControllableShape3D[] shapes = shown();
		assertEquals(shown + 1, shapes.length);
		assertTrue(((ProFaceImage) shapes[shown].getUserData()).isCBVTSnapshot());
		assertEquals(stored + 1, s_App.getImagingProxy().getImageInfos(filter).size());
		// The snapshot's reset offset takes the negated overlay x: 5 becomes -5.
		assertEquals(-5, snapshot.getResetOffset().m03, 1e-9);

		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		offset.setTranslation(new Vector3d(1, 2, 3));
		s_UI.saveOverlayOffset(offset);
		// The translation (1, 2, 3) is saved into the overlay, so its y reads back as 2.
		assertEquals(2, s_App.getImagingProxy().getOverlays(77).getFirst().getY(), 1e-9);
	}

	/** "Add model" lists the patient's scans only, not the volume, and adds the one picked. */
	@Test(timeout = 60000)
	public void addModelListsOnlyScansAndAddsThePickedOne() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(8, 8, 8, new short[8][64], null));
		// The volume is stored for the patient only so its ID can be shown to be absent from the
		// dialog's list.
		int volumeID = s_App.getImagingProxy().insertImage(s_Patient, null, volume, null, 0, false).getImageID();
		File pro = File.createTempFile("model", ".pro");
		pro.deleteOnExit();
		new ProFaceImageWriter().writeFile(pro.getPath(), scan());
		s_Module.importProFaceImage(pro, s_Patient);
		int shown = shown().length;
		AbstractButton add = StandIn.find(s_UI, AbstractButton.class).stream()
				.filter(b -> ResImg3D.TIP_ADD_PROFACE_IMAGE.equals(b.getToolTipText())).findFirst().get();
		// The click is queued rather than run in place, and the loop polls for up to 10 s (200 ×
		// 50 ms) until the selection dialog shows.
		SwingUtilities.invokeLater(add::doClick);
		SurfaceScanSelectionDlg dlg = null;
		for (int i = 0; i < 200 && dlg == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof SurfaceScanSelectionDlg)
					dlg = (SurfaceScanSelectionDlg) w;
		}
		JList<?> list = StandIn.find(dlg, JList.class).get(0);
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(s_Patient.getPersonID());
		// Image type 8 picks out the patient's scans, and the list must hold exactly that many.
		filter.setImageType(8);
		int scans = s_App.getImagingProxy().getImageInfos(filter).size();
		assertEquals(scans, list.getModel().getSize());
		for (int i = 0; i < scans; i++)
			assertFalse(list.getModel().getElementAt(i).toString().startsWith(volumeID + " "));
		SurfaceScanSelectionDlg d = dlg;
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(scans - 1);
			StandIn.find(d, JButton.class).stream().filter(b -> RxText.L_OK.equals(b.getText())).findFirst().get().doClick();
		});
		// An empty task on the event thread waits for the work queued by OK to finish before the
		// count is checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(shown + 1, shown().length);
	}

	/** A shown scan whose changes the server can't store when the scene is cleared says so. */
	@Test(timeout = 60000)
	public void aScanTheServerNoLongerHoldsReportsTheFailedStoreWhenCleared() throws Exception {
		File pro = File.createTempFile("gone", ".pro");
		pro.deleteOnExit();
		new ProFaceImageWriter().writeFile(pro.getPath(), scan());
		CImage cimage = s_Module.importProFaceImage(pro, s_Patient);
		s_UI.setCImage(cimage);
		IImagingProxy proxy = s_Module.m_ImagingProxy;
		// a server that doesn't hold the scan
		s_Module.m_ImagingProxy = StandIn.otherClinic().getImagingProxy();
		try {
			// Clearing is queued because it raises a message pane, which Fixture.showingPane waits
			// for.
			SwingUtilities.invokeLater(s_UI::clearAllSurfaceScans);
			JOptionPane pane = Fixture.showingPane();
			assertTrue(pane != null);
			SwingUtilities.getWindowAncestor(pane).dispose();
			assertTrue(pane.getMessage().toString().startsWith(ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID()));
		} finally {
			s_Module.m_ImagingProxy = proxy;
		}
	}

	@Test(timeout = 60000)
	public void theAreaInAnROIDrawnOnTheShownScanIsMeasured() throws Exception {
		// a flat, textured scan of 190 x 190 mm facing the camera
		Point3d[] mesh = new Point3d[W * H];
		for (int i = 0; i < mesh.length; i++)
			mesh[i] = new Point3d(10 * (i % W) - 95, 0, 10 * (i / W) - 45);
		ProFaceImage pfi = new ProFaceImage(3, 20240131, 101500, "PF-1", W, H, mesh, null, new boolean[2 * (W - 1) * (H - 1)],
				new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), null, null);
		File pro = File.createTempFile("flat", ".pro");
		pro.deleteOnExit();
		new ProFaceImageWriter().writeFile(pro.getPath(), pfi);
		s_UI.addCImage(s_Module.importProFaceImage(pro, s_Patient), new SurfaceParams());
		ControllableShape3D[] shapes = shown();
		for (ControllableShape3D cs : shapes)
			cs.setSelected(cs == shapes[shapes.length - 1]);
		JFrame f = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			f.add(s_UI);
			f.setSize(800, 900);
			f.setVisible(true);
		});
		PMCanvas3D c = StandIn.find(s_UI, PMCanvas3D.class).get(0);
		// This waits for up to 10 s until the view has rendered three frames, so the canvas has a
		// size and a scene to pick on.
		for (int i = 0; i < 200 && c.getView().getFrameNumber() < 3; i++)
			Thread.sleep(50);
		// an ROI round the canvas's left half, through the scan's middle column: four presses, the last a double click
		SwingUtilities.invokeAndWait(() -> {
			s_UI.m_ROIButton.doClick();
			int w = c.getWidth() / 2, h = c.getHeight() - 2;
			int[][] corner = {{1, 1}, {w, 1}, {w, h}, {1, h}};
			for (int i = 0; i < 4; i++)
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, corner[i][0], corner[i][1], i / 3 + 1,
						false, MouseEvent.BUTTON1));
		});
		AbstractButton area = StandIn.find(s_UI, AbstractButton.class).stream()
				.filter(b -> "Calculate Area".equals(b.getToolTipText())).findFirst().get();
		// Queued, since the area result comes in a message dialog that the loop below polls for.
		SwingUtilities.invokeLater(area::doClick);
		// 10 of the 19 columns, the middle one cut: the area shows in a message
		JOptionPane pane = null;
		for (int i = 0; i < 200 && pane == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && !StandIn.find(w, JOptionPane.class).isEmpty())
					pane = StandIn.find(w, JOptionPane.class).get(0);
		}
		Object message = pane.getMessage();
		// The dialog and frame are disposed before the assertion, so a mismatch leaves no window
		// open; 19000 equals 10 cells of 10 mm across the full 190 mm height.
		SwingUtilities.getWindowAncestor(pane).dispose();
		SwingUtilities.invokeAndWait(f::dispose);
		assertEquals("Area within ROI: 19000.0 mm\u00b2", message);
	}
}
