/*
 * Builds a 64³ volume with two cubic blocks on its diagonal and opens it in the Explorer. It draws
 * a box ROI on the first slice panel and checks its statistics against counts of voxels. A region
 * is then grown from a seed inside the larger block. A second box is added, the module is
 * reopened, and both ROIs must come back as separate annotations, with the grown region's volume
 * unchanged.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rxserver.StandIn;

import torrotor.module.Img3DModule;
import torrotor.module.Img3DModuleTest;
import torrotor.ui.VoxelCubeUI;

/** The Explorer's 3D ROI and region grow, from behind the licence check. */
public class ExplorerRegionTest {

	/**
	 * Bounds are inclusive on both ends, so 28..35 spans 8 voxels.
	 */
	private static boolean in(int x, int y, int z, int from, int to) {
		return x >= from && x <= to && y >= from && y <= to && z >= from && z <= to;
	}

	@Test(timeout = 180000)
	public void cubeROIStatisticsAndRegionGrownFromSeedStored() throws Exception {
		// HU 0 with two bone blocks of HU 1000 on the diagonal, alike in every slice direction:
		// 8 x 8 x 8 voxels at 28..35 and 4 x 4 x 4 at 40..43
		short[][] d = new short[64][64 * 64];
		for (int z = 0; z < 64; z++)
			for (int i = 0; i < 64 * 64; i++)
				d[z][i] = (short) (in(i % 64, i / 64, z, 28, 35) || in(i % 64, i / 64, z, 40, 43) ? 2000 : 1000);
		Img3DModule m = Img3DModuleTest.opened(d, 64);
		VoxelCubeUI ui = m.m_VoxelCubeUI;
		OrthoSlicePanel[] panel = {StandIn.find(ui, OrthoSlicePanel.class).get(0)};
		// the slices take the volume from the controller
		for (int i = 0; i < 200 && panel[0].getPositionInMM() == 0; i++)
			Thread.sleep(50);
		// Lets pending event-thread work finish before the drag.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> {
			// a 20 x 20 box on slice 32 is 20 deep: 26..46 x 26..46 x 22..42
			ui.getController().setAddCubeMode(true);
			PanoramicUITest.drag(panel[0], 26, 26, 46, 46);
		});
		// The drawn box becomes the UI's current 2D model, read here as an ROI3D.
		ROI3D roi = (ROI3D) ui.getCurrentModel2D();
		// 512 + 4 x 4 x 3 bone voxels of 21 x 21 x 21
		assertEquals(560 * 1000.0 / 9261, roi.getMean(), 1e-9);
		assertEquals(0, roi.getMin());
		assertEquals(1000, roi.getMax());
		assertEquals("64.00", roi.getValue());

		SwingUtilities.invokeAndWait(() -> ui.getController().setRegionGrowMode(true));
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof RegionGrowDlg)
					// bone: values from 300 below the seed up
					StandIn.find(w, JComboBox.class).get(0).setSelectedIndex(1);
			// A press and release at (31, 31) seeds the grow inside the first block, which spans
			// 28..35.
			PanoramicUITest.drag(panel[0], 31, 31, 31, 31);
		});
		// the first block and nothing of the second
		assertEquals(11, roi.getType());
		// 8³ = 512 voxels. The second block starts at 40 and the first ends at 35, so the
		// background between them keeps the grow from reaching it.
		assertEquals(512, roi.getRegionVolume());

		// a second ROI; both are back, apart, after a patient change and the volume reopened
		SwingUtilities.invokeAndWait(() -> {
			ui.getController().setAddCubeMode(true);
			PanoramicUITest.drag(panel[0], 2, 2, 12, 12);
		});
		Img3DModuleTest.reopen(m);
		AnnotationController c = m.m_VoxelCubeUI.getController().m_AnnoController;
		// Up to 10 s for both ROIs to be rebuilt after reopening.
		for (int i = 0; i < 200 && c.get3DROIs().size() < 2; i++)
			Thread.sleep(50);
		assertEquals(2, c.get3DROIs().size());
		// The order of the rebuilt ROIs is not relied on; the grown one is picked by regionROI().
		ROI3D region = c.get3DROIs().get(0).regionROI() ? c.get3DROIs().get(0) : c.get3DROIs().get(1);
		assertEquals(512, region.getRegionVolume());
		assertTrue(c.get3DROIs().get(0).getAnnotationNumber() != c.get3DROIs().get(1).getAnnotationNumber());
		m.m_App.getMainFrame().dispose();
	}
}
