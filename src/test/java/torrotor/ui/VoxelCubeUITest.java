/*
 * Drives the Explorer panels of a module built on a 64 × 64 × 64 volume holding one bright bar
 * along x, and reads back what they draw. Slice pixels come from the axial SlicePanel's image;
 * lengths and texts are checked through the name of the last 3D view stored on the CImage. The
 * reslicer is checked through its painted focus panel and through the images it passes to
 * storeImages. Anything that opens an input dialog is posted with invokeLater while answer() fills
 * that dialog from the test thread.
 */
package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rxserver.StandIn;

import torrotor.implant.AxialPlanPanel;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;

/** The Explorer of the module: levels, cube orientation, reslice. */
public class VoxelCubeUITest {

	private JFrame m_Frame = new JFrame();
	private Img3DModule m_Module;
	private VoxelCubeUI m_UI;

	@Before
	public void setUp() throws Exception {
		// a bar along x through the middle of the volume
		short[][] d = new short[64][64 * 64];
		// The bar fills z and y 28..35 and x 4..59 with 3000, so an axial slice through it is
		// bright at (32, 32) and (10, 32) and black at (32, 10).
		for (int z = 28; z < 36; z++)
			for (int y = 28; y < 36; y++)
				for (int x = 4; x < 60; x++)
					d[z][y * 64 + x] = 3000;
		m_Module = PanoramicUITest.module(d, 200, m_Frame);
		m_UI = m_Module.m_VoxelCubeUI;
	}

	@After
	public void tearDown() {
		m_Frame.dispose();
	}

	private int axial(int x, int y) {
		// Low byte of the packed RGB, 0..255.
		return m_UI.getPanel(CubeOrientation.DIR_Z).getImage().getRGB(x, y) & 255;
	}

	@Test(timeout = 60000)
	public void levelsAndOrientationChangeTheAxialSlice() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(axial(32, 32) > 200);
			assertTrue(axial(10, 32) > 200);
			assertEquals(0, axial(32, 10));
			// a window above the bar darkens it; Cancel puts the levels back
			Levels3dDlg dlg = new Levels3dDlg(m_Frame, m_Module.m_VoxelCube, m_UI, false);
			List<JSlider> s = StandIn.find(dlg.getContentPane(), JSlider.class);
			s.get(0).setValue(100);
			s.get(1).setValue(4000);
			assertEquals(0, axial(32, 32));
			dlg.onCancel();
			assertTrue(axial(32, 32) > 200);
			// a quarter turn about z stands the bar upright
			CubeOrientation o = m_UI.getOrientation();
			o.rotate(CubeOrientation.DIR_Z, Math.PI / 2);
			// The pixels are read only after cubeTurned; after a quarter turn the bar runs along
			// y, bright at (32, 10) and black at (10, 32).
			o.cubeTurned();
			assertTrue(axial(32, 10) > 200);
			assertEquals(0, axial(10, 32));
		});
	}

	/** the text of the input dialog showing within 5 s, answered with the text */
	private static String answer(String text) throws Exception {
		JOptionPane[] pane = {null};
		// Up to 100 tries 50 ms apart, about 5 s; each scan runs on the event thread and keeps the
		// first JOptionPane found in a showing window.
		for (int i = 0; i < 100 && pane[0] == null; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && !StandIn.find(w, JOptionPane.class).isEmpty())
						pane[0] = StandIn.find(w, JOptionPane.class).get(0);
			});
		}
		assertNotNull(pane[0]);
		String[] old = {null};
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = StandIn.find(pane[0], JTextField.class).get(0);
			old[0] = field.getText();
			field.setText(text);
			// The first text field gets the answer and the first button is clicked; the field's
			// previous text is returned so a caller can check what the dialog showed.
			StandIn.find(pane[0], JButton.class).get(0).doClick();
		});
		return old[0];
	}

	private String lastView() {
		// Lengths and texts are stored as 3D views of the image; the newest one carries the ":Z:"
		// name the test matches.
		return m_Module.m_VoxelCube.getCImage().get3DViews().getLast().getViewName();
	}

	/** A length measured on the axial slice, grabbed by its end and dragged; a text put there opens its dialog on a double-click. */
	@Test(timeout = 60000)
	public void lengthGrabbedByItsEndAndTextOpenedByDoubleClick() throws Exception {
		SlicePanel axial = m_UI.getPanel(CubeOrientation.DIR_Z);
		// the slices take the volume from the controller and draw it once generation is on
		for (int i = 0; i < 200 && (axial.getPositionInMM() == 0 || !axial.m_GenerationState || axial.getImage() == null); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			m_UI.getController().setLengthMeasureMode(true);
			// 30 x 40 voxels of 0.2 mm
			PanoramicUITest.drag(axial, 10, 10, 40, 50);
			m_UI.getController().setLengthMeasureMode(false);
		});
		// the Explorer rebuilds its lengths from the image's views on a thread of its own after the
		// store, so the end is grabbed again, for up to 10 s, until a drag finds the rebuilt length
		boolean[] moved = {false};
		for (int i = 0; i < 200 && !moved[0]; i++) {
			if (i > 0)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				// the end pulled up to 30 voxels from the start
				PanoramicUITest.drag(axial, 40, 50, 40, 10);
				moved[0] = lastView().endsWith(":Z:Length 6.00 mm");
			});
		}
		assertTrue(moved[0]);
		// invokeLater rather than invokeAndWait, because the click in text mode opens an input
		// dialog that the test thread must answer.
		SwingUtilities.invokeLater(() -> {
			m_UI.getController().setAddTextMode(true);
			PanoramicUITest.drag(axial, 20, 30, 20, 30);
		});
		answer("tooth");
		SwingUtilities.invokeLater(() -> {
			// n is the click count, 1 then 2, so the second press and release form the
			// double-click; the dialog it opens shows "tooth", which answer returns.
			for (int n = 1; n < 3; n++)
				for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
					PanoramicUITest.mouse(axial, id, 20, 30, 64, 64, MouseEvent.BUTTON1, n);
		});
		assertEquals("tooth", answer("root"));
		// The edited text becomes the name of the last view.
		SwingUtilities.invokeAndWait(() -> assertTrue(lastView().endsWith(":Z:root")));
	}

	/** A curve drawn across the bar in the reslicer: the section panel beside it shows the bar along the section. */
	@Test(timeout = 60000)
	public void reslicerShowsTheSectionsOfADrawnCurve() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ReslicerDlg dlg = new ReslicerDlg(m_Frame, m_Module.m_VoxelCube, m_UI, m_Module, new JToggleButton(),
					m_Module.m_ImageController);
			dlg.setVisible(true);
			// a curve along y at x = 32, across the bar; the draw button let go ends it
			AxialPlanPanel axial = StandIn.find(dlg.getContentPane(), AxialPlanPanel.class).get(0);
			// Each zero-length drag adds one point; the points at y 25 and 40 lie on either side
			// of the bar's y 28..35.
			for (int y : new int[] {10, 25, 40, 54})
				PanoramicUITest.drag(axial, 32, y, 32, y);
			StandIn.find(dlg.getContentPane(), JToggleButton.class).get(0).doClick();
			// the focus section as the panel paints it: the bar across it, dark above
			JPanel focus = StandIn.find(dlg.getContentPane(), SectionalScrollPanelReslice.class).get(0).getFocusPanel();
			BufferedImage shown = new BufferedImage(focus.getWidth(), focus.getHeight(), BufferedImage.TYPE_INT_RGB);
			focus.paint(shown.getGraphics());
			// Points 60 px right and left of the centre (width − x mirrors x) and 15 px above it
			// must be bright, while a point a sixth of the way down must be dark.
			int x = focus.getWidth() / 2 + 60, y = focus.getHeight() / 2 - 15;
			assertTrue((shown.getRGB(x, y) & 255) > 100);
			assertTrue((shown.getRGB(focus.getWidth() - x, y) & 255) > 100);
			assertTrue((shown.getRGB(x, focus.getHeight() / 6) & 255) < 30);
			dlg.dispose();
		});
	}

	@Test(timeout = 60000)
	public void reslicerCutsSectionsAlongTheDefaultLine() throws Exception {
		BufferedImage[][] out = new BufferedImage[1][];
		SwingUtilities.invokeAndWait(() -> {
			ReslicerDlg dlg = new ReslicerDlg(m_Frame, m_Module.m_VoxelCube, m_UI, m_Module, new JToggleButton(),
					m_Module.m_ImageController) {
				// Overridden so that the cut sections are captured in out rather than stored.
				protected void storeImages(BufferedImage[] images) {
					out[0] = images;
				}
			};
			dlg.setVisible(true);
			dlg.onOK();
		});
		// sections 2 mm apart through 64 slices of 0.2 mm, the bar crossing each
		assertTrue(out[0].length >= 6);
		// 64 slices of 0.2 mm are 12.8 mm, which at 2 mm apart gives at least 6 sections; section
		// 3 must hold some non-zero sample in band 0.
		BufferedImage b = out[0][3];
		int max = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				max = Math.max(max, b.getRaster().getSample(x, y, 0));
		assertTrue(max > 0);
	}
}
