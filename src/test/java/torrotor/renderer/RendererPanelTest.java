package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Locale;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import org.junit.After;
import org.junit.Test;

import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import rxserver.StandIn;

import torrotor.module.Img3DModule;
import torrotor.panoramic.OrthoSlicePanel;
import torrotor.panoramic.PanoramicUITest;
import torrotor.ui.DigitalCast;
import torrotor.ui.IPrintablePanel;

/** Rendering in the Explorer when local setting 9 and the display allow it: quickshot, crop, digital cast. */
public class RendererPanelTest {

	private JFrame m_Frame = new JFrame();

	@After
	public void tearDown() {
		m_Frame.dispose();
		System.clearProperty("rx.newrendering");
	}

	/** a ball of radius 20 */
	private static short[][] ball() {
		return ball(64, 32, 20);
	}

	/** 64 x 64 x frames voxels, a ball of the radius round the middle of frame cz */
	private static short[][] ball(int frames, int cz, int radius) {
		short[][] d = new short[frames][64 * 64];
		for (int z = 0; z < frames; z++)
			for (int i = 0; i < 64 * 64; i++)
				d[z][i] = (short) (Math.hypot(Math.hypot(i % 64 - 32, i / 64 - 32), z - cz) < radius ? 3000 : 0);
		return d;
	}

	/** a module with rendering on, holding the volume, with a patient to store images for */
	private Img3DModule module(short[][] d) throws Exception {
		LocalSetting on = new LocalSetting();
		on.setIntValue(1);
		CLocalSettings.setSetting(9, on);
		Img3DModule m = PanoramicUITest.module(d, 200, m_Frame);
		Person person = new Person();
		person.setExternalID("R3D" + System.nanoTime());
		person.setLastName("Render");
		m.m_CPatient = m.m_App.getResourceProxy().insertCPatient(new CPatient(person, null));
		m.setUser(m.m_App.getCurrentUser());
		return m;
	}

	/** the quickshot of the renderer, read back as the patient's n-th stored 2D image */
	private BufferedImage quickshot(Img3DModule m, int n) throws Exception {
		// the ray tracer traces as it paints, once it holds the volume
		RayTracingPanel p = m.m_VoxelCubeUI.getRenderer() instanceof RendererPanelRT
				? ((RendererPanelRT) m.m_VoxelCubeUI.getRenderer()).m_RayTracingPanel : null;
		for (int i = 0; i < 200 && p != null && p.m_Data == null; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			if (p != null)
				p.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
			m.m_VoxelCubeUI.onQuickshot(new IPrintablePanel[] {(IPrintablePanel) m.m_VoxelCubeUI.getRenderer()}, 1, false,
					true, false, false, false);
		});
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(m.m_CPatient.getPersonID());
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		for (int i = 0; i < 200 && infos.size() < n; i++) {
			Thread.sleep(50);
			infos = m.m_ImagingProxy.getImageInfos(filter);
		}
		return ImageIO.read(new ByteArrayInputStream(m.m_ImagingProxy.getCImage(infos.getLast(), true, false).getArrImage()));
	}

	/** the ball in the middle stands out of the background */
	private static boolean blank(BufferedImage b) {
		return b.getRGB(b.getWidth() / 2, b.getHeight() / 2) == b.getRGB(0, 0);
	}

	@Test(timeout = 120000)
	public void java3DRendererQuickshotIsNotBlank() throws Exception {
		Img3DModule m = module(ball());
		assertTrue(m.m_VoxelCubeUI.getRenderer() instanceof RendererPanel);
		assertTrue(!blank(quickshot(m, 1)));
	}

	@Test(timeout = 120000)
	public void rayTracedQuickshotIsNotBlank() throws Exception {
		System.setProperty("rx.newrendering", "true");
		Img3DModule m = module(ball());
		assertTrue(m.m_VoxelCubeUI.getRenderer() instanceof RendererPanelRT);
		assertTrue(!blank(quickshot(m, 1)));
	}

	/** the pixels other than the background */
	private static int shown(BufferedImage b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				n += b.getRGB(x, y) != b.getRGB(0, 0) ? 1 : 0;
		return n;
	}

	/** the Explorer's axial slice */
	private static OrthoSlicePanel axial(Img3DModule m) {
		return StandIn.find(m.m_VoxelCubeUI, OrthoSlicePanel.class).stream().filter(p -> p.getModuleKey().equals("Z"))
				.findFirst().get();
	}

	/** x0, y0, x1, y1 of the shown pixels in the ROI's red (roi) or in grey (not roi) */
	private static int[] bounds(BufferedImage b, boolean roi) {
		int[] r = {b.getWidth(), b.getHeight(), -1, -1};
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				Color c = new Color(b.getRGB(x, y));
				if (b.getRGB(x, y) != b.getRGB(0, 0) && c.getRed() > c.getGreen() + 64 == roi)
					r = new int[] {Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y)};
			}
		return r;
	}

	@Test(timeout = 120000)
	public void ballOfAFlatVolumeRendersRoundInItsROI() throws Exception {
		// 64 x 64 x 24 voxels, a ball of radius 6 round frame 7, off the middle in z
		Img3DModule m = module(ball(24, 7, 6));
		RendererPanel r = (RendererPanel) m.m_VoxelCubeUI.getRenderer();
		// the slices take the volume from the controller
		for (int i = 0; i < 200 && axial(m).getPositionInMM() == 0; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			// a 3D ROI round it, drawn on axial slice 7: 26..38 x 26..38 x 1..13
			m.m_VoxelCubeUI.getController().getSliceController().sliceChange(7, "Z", false);
			m.m_VoxelCubeUI.getController().setAddCubeMode(true);
			PanoramicUITest.drag(axial(m), 26, 26, 38, 38);
			// seen from the side: y across, z up
			m.m_ImageController.setRendRotation(0);
			m.m_ImageController.setRendTilt(0);
			r.updateViewOperations();
		});
		// the Explorer rebuilds its annotations from the stored views on a thread of its own: up
		// to 10 s for the rendering to show the ROI where the ball starts
		BufferedImage b = r.getImage();
		for (int i = 0; i < 100 && Math.abs(bounds(b, true)[0] - bounds(b, false)[0]) > 5; i++) {
			Thread.sleep(100);
			b = r.getImage();
		}
		int[] ball = bounds(b, false), roi = bounds(b, true);
		assertEquals(ball[2] - ball[0], ball[3] - ball[1], 2);
		// the ROI on the ball within a voxel (12 across the ball)
		double voxel = (ball[3] - ball[1]) / 12.0;
		for (int i = 0; i < 4; i++)
			assertEquals(roi[i], ball[i], voxel);
		// the volume's middle (frame 12) in the middle of the view: the ball 5 voxels above
		assertEquals(b.getHeight() / 2.0 - 5 * voxel, (ball[1] + ball[3]) / 2.0, voxel + 2);
	}

	@Test(timeout = 120000)
	public void rayTracerShowsFrame0OnTopAsTheSlices() throws Exception {
		System.setProperty("rx.newrendering", "true");
		// 64 x 64 x 24 voxels, a ball of radius 4 round frame 5
		Img3DModule m = module(ball(24, 5, 4));
		RayTracingPanel p = ((RendererPanelRT) m.m_VoxelCubeUI.getRenderer()).m_RayTracingPanel;
		for (int i = 0; i < 200 && p.m_Data == null; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			// seen from the side
			m.m_ImageController.setRendRotation(0);
			m.m_ImageController.setRendTilt(0);
			m.m_VoxelCubeUI.getRenderer().updateViewOperations();
			p.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
		});
		BufferedImage b = p.m_BufImgDbl;
		int bottom = -1;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				bottom = b.getRGB(x, y) != b.getRGB(0, 0) ? y : bottom;
		assertTrue(bottom >= 0 && bottom < b.getHeight() / 2);
	}

	@Test(timeout = 120000)
	public void cropInTheExplorerCutsTheRendering() throws Exception {
		System.setProperty("rx.newrendering", "true");
		Img3DModule m = module(ball());
		int whole = shown(quickshot(m, 1));
		SwingUtilities.invokeAndWait(() -> {
			m.m_VoxelCubeUI.onCropMode(true);
			// a quarter of the axial slice, dragged on it
			PanoramicUITest.drag(axial(m), 0, 0, 32, 32);
		});
		int octant = shown(quickshot(m, 2));
		assertTrue(octant < whole / 3);
	}

	@Test(timeout = 120000)
	public void digitalCastFillsTheImpression() throws Exception {
		System.setProperty("rx.newrendering", "true");
		// an impression tray from slice 4 up, its cavity open at the top
		short[][] d = new short[64][64 * 64];
		for (int z = 4; z < 64; z++)
			for (int y = 8; y < 56; y++)
				for (int x = 8; x < 56; x++)
					d[z][y * 64 + x] = (short) (z >= 20 && x >= 24 && x < 40 && y >= 24 && y < 40 ? 0 : 2000);
		Img3DModule m = module(d);
		SwingUtilities.invokeAndWait(() -> new DigitalCast(m.m_App.getMainFrame(), m.m_VoxelCube, m.m_VoxelCubeUI.getController(),
				m.m_VoxelCubeUI.getOrientation(), m.m_VoxelCubeUI) {
			{
				onOK();
			}
		});
		SwingUtilities.invokeAndWait(() -> { });
		// the cavity becomes the cast, the tray goes
		assertTrue(d[34][32 * 64 + 32] > 1000);
		assertTrue(d[34][32 * 64 + 12] < 1000);
		assertEquals(1000, m.m_VoxelCubeUI.getRenderer().getThreshold());
	}

	@Test(timeout = 120000)
	public void slicesAreSeenFacingAndDrawnFromTheFarEnd() throws Exception {
		// the ball, its half at y >= 32 darker
		short[][] d = ball();
		for (short[] f : d)
			for (int i = 32 * 64; i < 64 * 64; i++)
				f[i] = (short) Math.min(f[i], 1200);
		Img3DModule m = module(d);
		RendererPanel r = (RendererPanel) m.m_VoxelCubeUI.getRenderer();
		// level with it: from the dark side (+y), from between x and y, from the light side
		int[] rotations = {90, 45, -90};
		BufferedImage[] b = new BufferedImage[3];
		for (int k = 0; k < 3; k++) {
			int rotation = rotations[k];
			SwingUtilities.invokeAndWait(() -> {
				m.m_ImageController.setRendRotation(Math.toRadians(rotation));
				m.m_ImageController.setRendTilt(0);
				r.updateViewOperations();
			});
			b[k] = r.getImage();
		}
		// the near half over the far one
		int w = b[0].getWidth() / 2, h = b[0].getHeight() / 2;
		assertTrue(new Color(b[0].getRGB(w, h)).getGreen() + 64 < new Color(b[2].getRGB(w, h)).getGreen());
		// round and as wide as seen along y, within a voxel (40 across the ball)
		int[] along = bounds(b[0], false), between = bounds(b[1], false);
		double voxel = (along[3] - along[1]) / 40.0;
		assertEquals(along[3] - along[1], between[2] - between[0], voxel);
		assertEquals(along[3] - along[1], between[3] - between[1], voxel);
	}

	@Test
	public void implantOnALiveSceneGraphIsResized() {
		ImplantTransformGroup g = new ImplantTransformGroup(new Point3f(0, 0, 10), new Point3f(0, 0, 0), 2);
		BranchGroup b = new BranchGroup();
		b.setCapability(BranchGroup.ALLOW_DETACH);
		b.addChild(g);
		new Locale(new VirtualUniverse()).addBranchGraph(b);
		g.resize(new Point3f(0, 0, 12), new Point3f(0, 0, 0), 3);
		b.detach();
		// a rim point of the top cap: radius 3, 12 from the bottom
		Point3f p = new Point3f();
		((TriangleArray) g.implant.getGeometry()).getCoordinate(1, p);
		assertTrue(p.epsilonEquals(new Point3f(0, 3, 12), 1e-6f));
	}

	@Test
	public void implantPointingStraightUpHasItsTopWhereGiven() {
		// bottom above top: the opposite of the reference direction (0, 0, -1)
		ImplantTransformGroup g = new ImplantTransformGroup(new Point3f(0, 0, 0), new Point3f(0, 0, 10), 2);
		Transform3D t = new Transform3D();
		g.getTransform(t);
		Point3f top = new Point3f(0, 0, 10);
		t.transform(top);
		assertTrue(top.epsilonEquals(new Point3f(0, 0, 0), 1e-5f));
	}
}
