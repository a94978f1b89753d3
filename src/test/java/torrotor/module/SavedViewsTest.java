/*
 * Saves a turned Explorer view under a name, resets the orientation, selects the saved view from
 * its menu and deletes it. Each step is driven through the module's own handlers and the prompts
 * and menus they show. The orientation is checked through the x part of the cube's X base vector.
 * saveView is shared with Img3DModuleTest.
 */
package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import renvitec.Fixture;
import rxserver.StandIn;

import romexis_lib_imaging.types.CView3d;

import torrotor.panoramic.PanoramicUITest;
import torrotor.ui.CubeOrientation;

/** A turned Explorer view saved by name, reset, selected again and deleted. */
public class SavedViewsTest {

	private JFrame m_Frame = new JFrame();

	@After
	public void tearDown() {
		m_Frame.dispose();
	}

	/** clicks the showing menu item of the text */
	private static void click(String text) throws Exception {
		// Polls up to 100 x 50 ms across all windows for a showing item with this text and clicks
		// only the first one found.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				for (JMenuItem item : StandIn.find(w, JMenuItem.class))
					if (item.isShowing() && text.equals(item.getText())) {
						SwingUtilities.invokeAndWait(item::doClick);
						return;
					}
			Thread.sleep(50);
		}
		throw new AssertionError(text);
	}

	/**
	 * Turning by an angle about Z makes this cos(angle): 1 when unturned and cos(pi / 3) = 0.5
	 * after the rotation below.
	 */
	private static double baseXX(Img3DModule m) {
		return m.m_VoxelCubeUI.getOrientation().getBaseVec(CubeOrientation.DIR_X).x;
	}

	/** saves the current view of the module under the name, as asked for */
	static void saveView(Img3DModule m, String name) throws Exception {
		// onSave3DView waits on a name prompt, so it is queued with invokeLater and
		// Fixture.showingPane waits for the pane to appear.
		SwingUtilities.invokeLater(m::onSave3DView);
		JOptionPane p = Fixture.showingPane();
		SwingUtilities.invokeAndWait(() -> {
			p.setInputValue(name);
			p.setValue(JOptionPane.OK_OPTION);
		});
		// Lets the events queued by closing the pane run before the caller reads the saved views.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test(timeout = 60000)
	public void saveResetSelectDelete() throws Exception {
		Img3DModule m = PanoramicUITest.module(new short[64][64 * 64], 200, m_Frame);
		SwingUtilities.invokeAndWait(() -> {
			m.m_VoxelCubeUI.getOrientation().rotate(CubeOrientation.DIR_Z, Math.PI / 3);
			m.m_VoxelCubeUI.getOrientation().cubeTurned();
		});
		assertEquals(0.5, baseXX(m), 1e-6);
		saveView(m, "Front");
		CView3d saved = m.m_ImageController.getViews(m.m_VoxelCube, true).getLast();
		// The view is stored with ":E" appended to the name that was typed.
		assertEquals("Front:E", saved.getViewName());

		SwingUtilities.invokeAndWait(m::onResetView);
		assertEquals(1, baseXX(m), 1e-6);
		// onSelectView opens a menu of saved view names; click picks "Front" from it.
		SwingUtilities.invokeAndWait(() -> m.onSelectView(m.getMainPanel()));
		click("Front");
		assertEquals(0.5, baseXX(m), 1e-6);

		// Delete also offers the views by name, and the final check finds no view whose name
		// starts with "Front".
		SwingUtilities.invokeAndWait(() -> m.onDeleteView(m.getMainPanel()));
		click("Front");
		for (CView3d v : m.m_ImageController.getViews(m.m_VoxelCube, true))
			assertTrue(!v.getViewName().startsWith("Front"));
	}
}
