package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;

import org.junit.Test;

public class Length2DTest {

	@Test
	public void lengthIsTheDistanceInMm() {
		Length2D len = new Length2D(new BasicStroke(1), Color.RED, true, 0.2, "PA");
		len.setDataDimensions(200, 200, -1);
		len.addPoint(10, 20, null);
		len.replaceLastPnt(new Point(40, 60));
		// 50 pixels of 0.2 mm
		assertEquals("10.00", len.getValue());
		assertEquals(2, len.getCtrlCnt());
		// a point outside the image is not taken
		len.addPoint(250, 60, null);
		assertEquals(2, len.getCtrlCnt());
		assertTrue(len.getLabelPositions().size() == 1);
	}

	@Test
	public void angleAtTheMiddlePoint() {
		Angle2D ang = new Angle2D(new BasicStroke(1), Color.RED, true, 0.2, "PA");
		ang.setDataDimensions(200, 200, -1);
		ang.addPoint(50, 10, null);
		ang.addPoint(10, 10, null);
		ang.addPoint(10, 80, null);
		assertTrue(ang.done());
		assertEquals("90.0", ang.getValue());
	}
}
