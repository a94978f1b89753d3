/*
 * Drives the TMJ view over a module that PanoramicUITest builds from a 64-slice volume whose
 * values rise only along x, so a section's grey changes only where it runs along x. setUp gives
 * each test a fresh module, frame and TMJUI, and tearDown disposes both frames. The tests draw PA
 * lines by dragging on the axial panel, then check the refused short lines, section thickness,
 * turning and moving a line by its handle, lock mode, saved views and an ROI on a cross section.
 * Code that touches Swing runs inside invokeAndWait.
 */
package torrotor.tmj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rxserver.StandIn;

import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/** The TMJ view as Img3DModule.initCBCTPanels joins it, from behind the licence check. */
public class TMJUITest {

	private JFrame m_Frame = new JFrame();
	private JFrame m_ModuleFrame = new JFrame();
	private Img3DModule m_Module;
	private TMJUI m_UI;
	private AxialTMJSlicePanel m_Axial;

	@Before
	public void setUp() throws Exception {
		// HU 10 * x in 0.4 mm voxels: 10 mm is 25 voxels
		short[][] d = new short[64][64 * 64];
		// Each value is 1000 plus 10 times its column in the slice, so it varies along x and stays
		// the same along y and z.
		for (short[] s : d)
			for (int i = 0; i < s.length; i++)
				s[i] = (short) (1000 + 10 * (i % 64));
		Img3DModule m = m_Module = PanoramicUITest.module(d, 400, m_ModuleFrame);
		SwingUtilities.invokeAndWait(() -> {
			// The view is built on the event thread, sharing the module's voxel cube and image
			// controller with its slice controller.
			CubeOrientation orient = new CubeOrientation(m.m_VoxelCube);
			m_UI = new TMJUI(m_Frame, m.m_VoxelCube, orient, false, null, m, m.m_ImageController,
					new SliceControllerTMJ(m.m_ImageController, orient, m.m_VoxelCube));
			PanoramicUITest.show(m, m_UI, m_Frame);
			// The first axial panel found is where every PA line is drawn.
			m_Axial = StandIn.find(m_UI, AxialTMJSlicePanel.class).get(0);
		});
	}

	@After
	public void tearDown() {
		m_Frame.dispose();
		m_ModuleFrame.dispose();
	}

	/** draws a PA line of the side from its middle point, dragged (dx, dy) */
	private void drawPA(boolean right, int x, int y, int dx, int dy) {
		// The side is chosen first, and the drag then runs from (x, y) to (x + dx, y + dy).
		m_UI.getController().setPADrawingMode(true, right);
		PanoramicUITest.drag(m_Axial, x, y, x + dx, y + dy);
	}

	private double length(String side) {
		// The end points come as x1, y1, x2, y2, and the length is the hypotenuse of their
		// differences. The method returns null when the side has no line.
		double[] e = m_UI.getController().getPAEndPoints(side);
		return Math.hypot(e[2] - e[0], e[3] - e[1]);
	}

	@Test
	public void shortPAIsRefusedAndLongerMakesSectionsOfTheSetThickness() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TMJActionController c = m_UI.getController();
			c.adjustThickness(2.0, false, SliceControllerTMJ.RIGHTSEC);
			// 2 x 12 voxels: 9.6 mm
			drawPA(true, 20, 30, 12, 0);
			assertNull(c.getPAEndPoints("R"));
			// A 15-voxel drag gives a line of 30 voxels, or 12 mm, which is kept, and the PA
			// section's image is then 30 pixels wide.
			drawPA(true, 20, 30, 15, 0);
			assertEquals(30, length("R"), 1e-9);
			// the PA section along the line, then the five cross sections of the right side
			List<SectionalTMJPanel> panels = StandIn.find(m_UI, SectionalTMJPanel.class);
			assertEquals(30, panels.get(0).getImage().getWidth());
			// Panels 2 to 6 are the five right cross sections, and each must carry the 2.0
			// thickness set above.
			for (int i = 2; i < 7; i++)
				assertEquals(2.0, panels.get(i).getThickness(), 0);
		});
	}

	/** A right-drag a quarter turn about the right line's handle (its middle) stands it upright, a left-drag moves it; the cross sections follow. */
	@Test
	public void paLineTurnedAndMovedByItsHandle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TMJActionController c = m_UI.getController();
			drawPA(true, 20, 30, 15, 0);
			// the focus cross section, across the line: one grey along it
			SectionalTMJPanel cross = StandIn.find(m_UI, SectionalTMJPanel.class).get(4);
			// With the line along x, this section runs along y, where the values do not change, so
			// both of its ends show the same grey.
			assertEquals(cross.getImage().getRGB(0, 32), cross.getImage().getRGB(29, 32));
			ArrayList<Vec3[]> pa = c.m_SliceController.getRightPASections();
			// The middle entry of the right PA sections gives the handle, taken from its first
			// point h.
			Vec3 h = pa.get(pa.size() / 2)[0];
			// pressed 10 voxels right of the handle, dragged to 10 below it (drag aims at voxel middles)
			PanoramicUITest.drag(m_Axial, MouseEvent.BUTTON3, 64, 64, h.x + 9.5, h.y - 0.5, h.x - 0.5, h.y + 9.5);
			// After the quarter turn, the two end x values agree within half a voxel, so the line
			// stands upright, and its length stays at 30 voxels.
			double[] e = c.getPAEndPoints("R");
			assertEquals(e[0], e[2], 0.5);
			assertEquals(30, length("R"), 1e-9);
			// now along x: HU 10 * x rises across it
			int left = cross.getImage().getRGB(0, 32) & 255;
			assertTrue((cross.getImage().getRGB(29, 32) & 255) < left - 10);
			// A left-drag of 10 voxels in x from the handle must shift both ends by 10 in x and
			// leave y alone, within 0.1, and the left end's grey then rises.
			PanoramicUITest.drag(m_Axial, MouseEvent.BUTTON1, 64, 64, h.x, h.y, h.x + 10, h.y);
			double[] m = c.getPAEndPoints("R");
			assertArrayEquals(new double[] {e[0] + 10, e[1], e[2] + 10, e[3]}, m, 0.1);
			assertTrue((cross.getImage().getRGB(0, 32) & 255) > left);
		});
	}

	@Test
	public void lockingGivesBothSidesOneLength() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// With lock on, the left line drawn 20 voxels down, which would be 40 long, takes the
			// right line's length of 30.
			m_UI.getController().setTMJLockMode(true);
			drawPA(true, 20, 30, 15, 0);
			drawPA(false, 44, 30, 0, 20);
			assertEquals(30, length("L"), 1e-9);
		});
	}

	/** A view saved in the TMJ tab (a slanted line, turned and moved), selected after the lines changed, gives them back; deleted, it is gone. */
	@Test(timeout = 60000)
	public void savedViewRestoresThePALinesAndSections() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The view is made the module's current view before saving, so the save refers to this
			// TMJ view.
			m_Module.m_CurrentUI = m_UI;
			m_UI.getController().setTMJLockMode(false);
			m_UI.getController().adjustThickness(2.0, false, SliceControllerTMJ.RIGHTSEC);
			// The saved state is a slanted right line at 2.0 thickness, turned by 0.2 and shifted
			// by (2, -1), plus a left line of 40.
			drawPA(true, 20, 30, 12, 9);
			m_UI.getController().rotateRightPA(0.2);
			m_UI.getController().translateRight(2, -1);
			drawPA(false, 44, 30, 0, 20);
		});
		double[] right = m_UI.getController().getPAEndPoints("R");
		// The save is queued later because it asks for a name, and the loop polls up to about 10
		// seconds for that input dialog.
		SwingUtilities.invokeLater(m_Module::onSave3DView);
		JOptionPane pane = null;
		for (int i = 0; i < 200 && pane == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && !StandIn.find(w, JOptionPane.class).isEmpty())
					pane = StandIn.find(w, JOptionPane.class).get(0);
		}
		JOptionPane input = pane;
		SwingUtilities.invokeAndWait(() -> {
			// The view is named "condyles", and the dialog's first button is pressed.
			StandIn.find(input, JTextField.class).get(0).setText("condyles");
			StandIn.find(input, JButton.class).get(0).doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			TMJActionController c = m_UI.getController();
			// The thickness and the right line are changed, so that restoring has something to
			// undo.
			c.adjustThickness(3.0, false, SliceControllerTMJ.RIGHTSEC);
			drawPA(true, 30, 40, 20, 5);
			JPopupMenu menu = new JPopupMenu();
			// With false, setViews lists the saved views as menu items. Clicking the single item
			// must restore the right end points, the left length of 40, the 30-pixel PA section
			// and the 2.0 thickness.
			m_UI.setViews(m_Module.m_ImageController.getViews(m_Module.m_VoxelCube, true), menu, false);
			assertEquals(1, menu.getComponentCount());
			((JMenuItem) menu.getComponent(0)).doClick();
			assertArrayEquals(right, c.getPAEndPoints("R"), 1e-9);
			assertEquals(40, length("L"), 1e-9);
			List<SectionalTMJPanel> panels = StandIn.find(m_UI, SectionalTMJPanel.class);
			assertEquals(30, panels.get(0).getImage().getWidth());
			assertEquals(2.0, panels.get(2).getThickness(), 0);

			menu.removeAll();
			// With true, the item deletes the view instead, and the rebuilt list is then empty.
			m_UI.setViews(m_Module.m_ImageController.getViews(m_Module.m_VoxelCube, true), menu, true);
			((JMenuItem) menu.getComponent(0)).doClick();
			menu.removeAll();
			m_UI.setViews(m_Module.m_ImageController.getViews(m_Module.m_VoxelCube, true), menu, false);
			assertEquals(0, menu.getComponentCount());
		});
	}

	@Test
	public void roiOnACrossSectionHasTheHUThere() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			drawPA(true, 20, 30, 15, 0);
			SectionalTMJPanel focus = StandIn.find(m_UI, SectionalTMJPanel.class).get(4);
			m_UI.getController().setAddRectangleMode(true);
			// The drag on the focus section runs from (5, 10) to (25, 30) in rectangle mode.
			PanoramicUITest.drag(focus, 30, 64, 5, 10, 25, 30);
			// 20 x 20 voxels of 0.4 mm; the current section is the one past the middle, at x = 21
			String name = m_Module.m_VoxelCube.getCImage().get3DViews().getLast().getViewName();
			// The ROI is stored as the cube's newest 3D view, so its measured values are checked
			// at the end of that view's name.
			assertTrue(name.endsWith(":CR:ROI 64.00:210.0:0.0:210:210"));
		});
	}
}
