package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import renvitec.Fixture;
import rxserver.StandIn;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ViewAttrib;

import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.module.Img3DModule;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/** The panoramic view as Img3DModule.initCBCTPanels joins it, from behind the licence check. */
public class PanoramicUITest {

	private JFrame m_Frame = new JFrame();
	private JFrame m_ModuleFrame = new JFrame();
	private Img3DModule m_Module;
	private PanoramicUI m_UI;

	/**
	 * a logged-in module shown in the frame on its Explorer tab, then holding a 64 x 64 x 64 volume
	 * of the data and voxel size (um)
	 */
	public static Img3DModule module(short[][] d, int pixelSize, JFrame f) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setImageType(5);
		info.setPixelSize(pixelSize);
		CImage ci = new CImage(info, null);
		int n = (int) Math.sqrt(d[0].length);
		ci.setRawImage(new RawImage(n, n, d.length, d, null));
		Img3DModule m = new Img3DModule();
		m.initModule(StandIn.loggedIn());
		m.loadServices();
		m.createUI();
		SwingUtilities.invokeAndWait(() -> {
			f.add(m.getMainPanel());
			f.setSize(1000, 800);
			f.setVisible(true);
			StandIn.find(f, JTabbedPane.class).get(0).setSelectedIndex(1);
		});
		for (int i = 0; i < 200 && !m.m_CBCTInitDone; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> m.setCImage(ci, false));
		return m;
	}

	/** listens, opens the image and selects the view as the module does, shown in the frame */
	public static void show(Img3DModule m, AbstractUI ui, JFrame f) {
		m.addModuleChangeListener((ModuleChangeListener) ui);
		m.m_ImageController.addImageChangeListener(ui);
		f.add(ui);
		f.setSize(1000, 800);
		f.setVisible(true);
		m.m_ImageController.openImage();
		m.m_ImageController.setInitDone();
		((ModuleChangeListener) ui).moduleChangePerformed(new ModuleChangeEvent(m, 3, ui.getUIKey()));
	}

	/** a mouse event of the button (clicks: its click count) at data point (x, y) of a w x h slice, fitted in the panel as setScale fits it */
	public static void mouse(JComponent p, int id, double x, double y, int w, int h, int button, int clicks) {
		double s = Math.min((p.getWidth() - 2.0) / w, (p.getHeight() - 2.0) / h);
		int sx = (int) ((x + 0.5) * s) + (int) (p.getWidth() - 2 - w * s) / 2 + 1;
		int sy = (int) ((y + 0.5) * s) + (int) (p.getHeight() - 2 - h * s) / 2 + 1;
		p.dispatchEvent(new MouseEvent(p, id, 0, InputEvent.getMaskForButton(button), sx, sy, clicks, false, button));
	}

	/** a press of the button at the first point of a w x h slice, dragged to the second and released there */
	public static void drag(JComponent p, int button, int w, int h, double x0, double y0, double x1, double y1) {
		mouse(p, MouseEvent.MOUSE_PRESSED, x0, y0, w, h, button, 1);
		mouse(p, MouseEvent.MOUSE_DRAGGED, x1, y1, w, h, button, 1);
		mouse(p, MouseEvent.MOUSE_RELEASED, x1, y1, w, h, button, 1);
	}

	/** the same with the left button */
	public static void drag(JComponent p, int w, int h, double x0, double y0, double x1, double y1) {
		drag(p, MouseEvent.BUTTON1, w, h, x0, y0, x1, y1);
	}

	/** the same on a 64 x 64 slice */
	public static void drag(JComponent p, double x0, double y0, double x1, double y1) {
		drag(p, 64, 64, x0, y0, x1, y1);
	}

	@Before
	public void setUp() throws Exception {
		m_Module = module(new short[64][64 * 64], 200, m_ModuleFrame);
		SwingUtilities.invokeAndWait(() -> {
			CubeOrientation orient = new CubeOrientation(m_Module.m_VoxelCube);
			m_UI = new PanoramicUI(m_Frame, m_Module.m_VoxelCube, orient, false, null, m_Module, m_Module.m_ImageController,
					new SliceControllerPan(m_Module.m_ImageController, orient, m_Frame, false));
			show(m_Module, m_UI, m_Frame);
		});
	}

	@After
	public void tearDown() {
		m_Frame.dispose();
		m_ModuleFrame.dispose();
	}

	/** draws a curve through four points on a line across the axial slice */
	private void drawCurve() {
		AxialSlicePanel axial = StandIn.find(m_UI, AxialSlicePanel.class).get(0);
		m_UI.getController().setPanoramicDrawingMode(true);
		for (int x : new int[] {10, 25, 40, 54})
			drag(axial, x, 32, x, 32);
		m_UI.getController().setPanoramicDrawingMode(false);
	}

	@Test
	public void curveThroughFourPointsGivesPanoramaOfItsLength() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			assertEquals(4, m_UI.getController().getPanoramicCtrlPoints().size());
			// one column a voxel along the 44 voxels of the curve, the whole height of the volume
			BufferedImage pan = StandIn.find(m_UI, PanoramicPanel.class).get(0).getImage();
			assertEquals(44, pan.getWidth());
			assertEquals(64, pan.getHeight());
		});
	}

	@Test
	public void dataRangeAndThicknessShapeThePanorama() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			PanActionController c = m_UI.getController();
			c.setDataRange(10, 50);
			c.adjustPanoramaThickness(3.0, false);
			PanoramicPanel pan = StandIn.find(m_UI, PanoramicPanel.class).get(0);
			assertEquals(40, pan.getImage().getHeight());
			assertEquals(3.0, pan.getThickness(), 0);
		});
	}

	@Test
	public void gridOfThreeAxialSlicesAtTheSetDistance() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			StandIn.find(m_UI, AxialScrollPanel.class).get(0).setGridSize(3, 1);
			m_UI.getController().adjustAxialDistance(2.0, false);
			List<AxialSlicePanel> axial = StandIn.find(m_UI, AxialSlicePanel.class);
			assertEquals(3, axial.size());
			assertEquals(3, m_UI.getController().getPanelGrid("PA").getPanelCnt());
			// 10 voxels of 0.2 mm beside the focus
			assertEquals(2.0, axial.get(0).getDistance(), 1e-9);
		});
	}

	@Test
	public void panoramasKeptInAGridWidenedWhileTheFocusIsHeldShowTheirNewSlices() throws Exception {
		// each row of voxels across the curve a value of its own
		for (short[] z : m_Module.m_VoxelCube.getData())
			for (int i = 0; i < z.length; i++)
				z[i] = (short) (i / 64 * 50);
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			PanoramicScrollPanel ps = StandIn.find(m_UI, PanoramicScrollPanel.class).get(0);
			ps.setGridSize(3, 1);
			// the focus scroll bar dragged on and still held while the grid is widened to five
			JScrollBar bar = StandIn.find(ps, JScrollBar.class).get(0);
			bar.setValueIsAdjusting(true);
			bar.setValue(bar.getValue() + 10);
			ps.setGridSize(5, 1);
			List<PanoramicPanel> pans = StandIn.find(m_UI, PanoramicPanel.class);
			int[] held = new int[pans.size()];
			for (int i = 0; i < held.length; i++)
				held[i] = pans.get(i).getImage().getRGB(20, 32);
			// released: each panel resampled at the slice it already shows
			bar.setValueIsAdjusting(false);
			for (int i = 0; i < held.length; i++)
				assertEquals(pans.get(i).getImage().getRGB(20, 32), held[i]);
		});
	}

	@Test
	public void savedViewKeepsTheSagittalDistance() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			PanActionController c = m_UI.getController();
			c.adjustAxialDistance(2.0, false);
			c.adjustSagittalDistance(3.0, false);
			double saved = -1;
			for (ViewAttrib a : m_UI.getViewAttributes(0, false))
				if (a.getAttribType() == 5 && a.getModuleKey().equals("PS"))
					saved = a.getDoubleValue();
			assertEquals(3.0, saved, 1e-9);
		});
	}

	/** the ROI drawn on the panorama from the first point to the second, pressed, dragged through the third and released */
	private ROI2D roi(double x0, double y0, double x1, double y1, double x2, double y2) {
		PanoramicPanel pan = StandIn.find(m_UI, PanoramicPanel.class).get(0);
		m_UI.getController().setAddRectangleMode(true);
		mouse(pan, MouseEvent.MOUSE_PRESSED, x0, y0, 44, 64, MouseEvent.BUTTON1, 1);
		mouse(pan, MouseEvent.MOUSE_DRAGGED, x1, y1, 44, 64, MouseEvent.BUTTON1, 1);
		mouse(pan, MouseEvent.MOUSE_DRAGGED, x2, y2, 44, 64, MouseEvent.BUTTON1, 1);
		mouse(pan, MouseEvent.MOUSE_RELEASED, x2, y2, 44, 64, MouseEvent.BUTTON1, 1);
		return pan.m_CurrentROI;
	}

	@Test
	public void roiWithoutPixelsGivesStatisticsOfNone() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			// dragged along a row: no height
			ROI2D roi = roi(10, 20, 30, 20, 30, 20);
			assertEquals(-1000, roi.getMean(), 0);
			assertEquals(-1000, roi.getMax());
		});
	}

	@Test
	public void roiDeviationOfLargeContrastAndOfOnePixel() throws Exception {
		// the upper half of the volume 3000 (2000 HU), the lower half 0 (-1000 HU)
		short[][] d = m_Module.m_VoxelCube.getData();
		for (int z = 0; z < 32; z++)
			java.util.Arrays.fill(d[z], (short) 3000);
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			// 40 x 40 pixels, half of each
			assertEquals(1500.5, roi(2, 12, 42, 52, 42, 52).getStd(), 0.1);
			// dragged out and back to half a pixel
			assertEquals(0, roi(5, 5, 15, 15, 5.5, 5.5).getStd(), 0);
		});
	}

	/** the text "apex" entered at row 35 of the 40 rows of a panorama of the data range 10..50 */
	private PanoramicPanel textLowInARaisedRange() throws Exception {
		PanoramicPanel pan = StandIn.find(m_UI, PanoramicPanel.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			m_UI.getController().setDataRange(10, 50);
			m_UI.getController().setAddTextMode(true);
		});
		SwingUtilities.invokeLater(() -> mouse(pan, MouseEvent.MOUSE_PRESSED, 20, 35, 44, 40, MouseEvent.BUTTON1, 1));
		JOptionPane input = Fixture.showingPane();
		assertTrue(input != null);
		SwingUtilities.invokeAndWait(() -> {
			StandIn.find(input, JTextField.class).get(0).setText("apex");
			StandIn.find(input, JButton.class).get(0).doClick();
		});
		return pan;
	}

	@Test(timeout = 60000)
	public void textClickedLowInAPanoramaOfARaisedRange() throws Exception {
		PanoramicPanel pan = textLowInARaisedRange();
		SwingUtilities.invokeAndWait(() -> assertEquals("apex", pan.m_CurrentText.getValue()));
	}

	@Test(timeout = 60000)
	public void textDoubleClickedInAPanoramaOfARaisedRangeOpensItsDialog() throws Exception {
		PanoramicPanel pan = textLowInARaisedRange();
		SwingUtilities.invokeAndWait(() -> m_UI.getController().setAddTextMode(false));
		SwingUtilities.invokeLater(() -> {
			mouse(pan, MouseEvent.MOUSE_PRESSED, 20, 35, 44, 40, MouseEvent.BUTTON1, 1);
			mouse(pan, MouseEvent.MOUSE_RELEASED, 20, 35, 44, 40, MouseEvent.BUTTON1, 1);
			mouse(pan, MouseEvent.MOUSE_PRESSED, 20, 35, 44, 40, MouseEvent.BUTTON1, 2);
		});
		JOptionPane edit = Fixture.showingPane();
		assertTrue(edit != null);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("apex", edit.getInitialSelectionValue());
			StandIn.find(edit, JButton.class).get(1).doClick();
		});
	}

	@Test
	public void layerWheelSendsNoSliceBeyondTheEnds() throws Exception {
		PanoramicPanel pan = StandIn.find(m_UI, PanoramicPanel.class).get(0);
		int[] events = {0};
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			PanActionController c = m_UI.getController();
			c.setZoomMode(false);
			c.addSliceChangeListener(e -> events[0]++);
			int notches = ((SliceControllerPan) c.getSliceController()).getSplineCount() / 4;
			// 4 slices a notch to either end, then a notch more
			for (int rotation : new int[] {1, -1}) {
				for (int i = 0; i <= notches; i++) {
					events[0] = 0;
					pan.dispatchEvent(new MouseWheelEvent(pan, MouseEvent.MOUSE_WHEEL, 0, 0, 20, 20, 0, false,
							MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
				}
				assertEquals(0, events[0]);
			}
		});
	}

	@Test
	public void splineTurnedAndMovedIsUnrotatedBack() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			drawCurve();
			// a quarter turn about z, the center moved 8 voxels along x
			CubeOrientation o = m_UI.getOrientation();
			o.setOrientation(new Vec3(0, 1, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(40, 32, 32));
			SliceControllerPan sc = (SliceControllerPan) m_UI.getController().getSliceController();
			Vec3 p = sc.getVec3Spline(0).get(0)[0];
			Vec3 back = o.getRotationMatrix().unrotateVecPoints(sc.getRotatedVec3Spline(true, 0)).get(0)[0];
			assertEquals(0, back.sub(p).len(), 1e-9);
		});
	}

	@Test
	public void lengthAndAngleMeasuredOnTheAxialSlice() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AxialSlicePanel axial = StandIn.find(m_UI, AxialSlicePanel.class).get(0);
			PanActionController c = m_UI.getController();
			c.setLengthMeasureMode(true);
			// 30 x 40 voxels of 0.2 mm
			drag(axial, 10, 10, 40, 50);
			CImage ci = m_Module.m_VoxelCube.getCImage();
			assertTrue(ci.get3DViews().getLast().getViewName().endsWith(":PA:Length 10.00 mm"));
			c.setAngleMeasureMode(true);
			// the first arm is dragged, the third point pressed
			drag(axial, 50, 10, 10, 10);
			drag(axial, 10, 60, 10, 60);
			assertTrue(ci.get3DViews().getLast().getViewName().endsWith(":PA:Angle 90.0\u00b0"));
		});
	}
}
