/*
 * Measures an angle on the Explorer's first orthogonal slice panel of a freshly opened module. In
 * angle mode two drags make a right angle. Out of that mode a drag of the third point changes it
 * to 45 degrees. The value must also come back after the module is reopened. Every check polls the
 * annotation controller's stored angles rather than reading them once.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

import rxserver.StandIn;

import torrotor.module.Img3DModule;
import torrotor.module.Img3DModuleTest;

/** An angle measured in the Explorer, from behind the licence check. */
public class ExplorerAngleTest {

	/**
	 * waits up to 10 s for the labels of the stored angles to read the text; the Explorer rebuilds
	 * them from the image's views on a thread of its own after each change
	 */
	private static void assertLabels(String text, AnnotationController c) throws Exception {
		String s = null;
		// Stops as soon as the joined labels equal the text; otherwise the last reading goes to
		// the assertion, so its message shows what was there.
		for (int i = 0; i < 200 && !text.equals(s); i++) {
			Thread.sleep(50);
			s = "";
			for (Vector<Angle2D> v : c.m_AngleStorage.values())
				for (Angle2D a : new Vector<Angle2D>(v))
					s += a.getLabelText(a.m_Labels.get(0));
		}
		assertEquals(text, s);
	}

	@Test(timeout = 180000)
	public void angleLabelledWithOneDegreeSignDrawnDraggedAndRestored() throws Exception {
		Img3DModule m = Img3DModuleTest.opened(new short[64][64 * 64], 64);
		OrthoSlicePanel panel = StandIn.find(m.m_VoxelCubeUI, OrthoSlicePanel.class).get(0);
		ActionController ac = m.m_VoxelCubeUI.getController();
		// the slices take the volume from the controller
		for (int i = 0; i < 200 && panel.getPositionInMM() == 0; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			ac.setAngleMeasureMode(true);
			// the first arm is dragged, the third point pressed
			PanoramicUITest.drag(panel, 50, 10, 10, 10);
			PanoramicUITest.drag(panel, 10, 60, 10, 60);
		});
		// The vertex is at (10, 10), with arms towards (50, 10) and (10, 60): a right angle,
		// labelled with one decimal and the degree sign.
		assertLabels("90.0\u00b0", ac.m_AnnoController);
		SwingUtilities.invokeAndWait(() -> {
			ac.setAngleMeasureMode(false);
			// the third point dragged to 45 degrees from the first arm
			PanoramicUITest.drag(panel, 10, 60, 60, 60);
		});
		// (60, 60) lies on the diagonal from the vertex (10, 10), 45 degrees from the arm along x.
		assertLabels("45.0\u00b0", ac.m_AnnoController);
		Img3DModuleTest.reopen(m);
		// The controller is read through the module again, so the angle must come back from what
		// was stored.
		assertLabels("45.0\u00b0", m.m_VoxelCubeUI.getController().m_AnnoController);
		m.m_App.getMainFrame().dispose();
	}
}
