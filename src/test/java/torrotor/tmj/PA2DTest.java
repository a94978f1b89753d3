package torrotor.tmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

public class PA2DTest {

	/** 0.2 mm voxels: the 10 mm minimum is 50 voxels, as AxialTMJSlicePanel sets it */
	private PA2D draw(int dragX) {
		PA2D pa = new PA2D(0.2, "R", 10 / 0.2, 500);
		pa.setDataDimensions(400, 400);
		pa.setMiddlePoint(new Point(200, 200));
		pa.replacePnt(new Point(dragX, 200));
		return pa;
	}

	@Test
	public void lineShorterThanTenMmIsRefused() {
		assertFalse(draw(224).done());
		PA2D pa = draw(230);
		assertTrue(pa.done());
		assertEquals(170, pa.getCtrlPnt1().m_X, 0);
		assertEquals(230, pa.getCtrlPnt2().m_X, 0);
	}

	@Test
	public void lockedLengthIsTheMaximum() {
		PA2D pa = new PA2D(0.2, "L", 80, 80);
		pa.setDataDimensions(400, 400);
		pa.setMiddlePoint(new Point(200, 200));
		pa.replacePnt(new Point(200, 290));
		assertTrue(pa.done());
		assertEquals(80, pa.getCtrlPnt1().distance(pa.getCtrlPnt2()), 1e-9);
		assertEquals("L", pa.getPASide());
	}
}
