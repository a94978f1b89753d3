/*
 * Traces a 16³ volume that is empty except for a bright 6³ block in the middle, using a grey ramp
 * from black to white. Rays through the middle of a 32 x 32 image must reach the block and rays
 * through the corner must miss it. This holds for maximum intensity, surface mode above a
 * threshold, and a perspective view of a volume with small voxels.
 */
package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Point2D;

import org.junit.Test;

public class RayTracingPanelTest {

	/** a 16^3 volume, empty but for a bright 6^3 block in the middle. */
	static RayTracingPanel panel() {
		short[][] d = new short[16][256];
		// Indices 5..10 in each direction: the six middle voxels of 16.
		for (int z = 5; z < 11; z++) {
			for (int y = 5; y < 11; y++) {
				for (int x = 5; x < 11; x++) {
					d[z][y * 16 + x] = 3000;
				}
			}
		}
		RayTracingPanel p = new RayTracingPanel(null, null, null);
		p.init(d, 16, 16, 16, 16, 16, 16, new Point2D[] {new Point2D.Double(0, 0), new Point2D.Double(1, 1)},
				new Color[] {Color.BLACK, Color.WHITE});
		return p;
	}

	@Test
	public void maximumIntensityShowsTheBlockOnlyInTheMiddle() {
		RayTracingPanel p = panel();
		p.m_RendMode = 3;
		p.trace(32, 32);
		// Index 16 × 32 + 16 is pixel (16, 16), the middle of the 32 x 32 buffer; index 0 is the
		// corner.
		assertEquals(3000, p.m_GrayBuffer[16 * 32 + 16]);
		assertEquals(0, p.m_GrayBuffer[0]);
	}

	@Test
	public void surfaceIsHitInTheMiddleAndBackgroundStaysBlack() {
		RayTracingPanel p = panel();
		p.m_RendMode = 5;
		p.m_Threshold = 1500;
		p.trace(32, 32);
		// Only the RGB bits are compared; the alpha byte is masked off.
		assertTrue((p.m_BufImgDbl.getRGB(16, 16) & 0xffffff) != 0);
		assertEquals(0, p.m_BufImgDbl.getRGB(0, 0) & 0xffffff);
	}

	@Test
	public void perspectiveViewOfSubMillimetreVoxelsShowsTheBlock() {
		RayTracingPanel p = panel();
		// 0.1 mm voxels put the eye 6000 voxels from the centre
		p.init(p.m_Data, 16, 16, 16, 1.6, 1.6, 1.6, new Point2D[] {new Point2D.Double(0, 0), new Point2D.Double(1, 1)},
				new Color[] {Color.BLACK, Color.WHITE});
		p.showPerspective(true);
		p.m_RendMode = 3;
		p.trace(32, 32);
		assertEquals(3000, p.m_GrayBuffer[16 * 32 + 16]);
	}
}
