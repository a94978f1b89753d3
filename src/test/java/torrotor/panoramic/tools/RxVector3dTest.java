/*
 * Checks RxVector3d.angle on a difference of points: (3, 4, 5) − (3, 1, 2) = (0, 3, 3).
 */
package torrotor.panoramic.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RxVector3dTest {

	@Test
	public void angleOfTheDifferenceOfTwoPoints() {
		RxVector3d dir = new RxVector3d(new RxPoint3d(3, 4, 5));
		dir.sub(new RxVector3d(new RxPoint3d(3, 1, 2)));
		// (0, 3, 3) is 45 degrees from the y and z axes and 90 from x
		assertEquals(Math.PI / 4, new RxVector3d(0, 1, 0).angle(dir), 1e-12);
		assertEquals(Math.PI / 2, new RxVector3d(1, 0, 0).angle(dir), 1e-12);
		// The opposite direction gives π; the looser tolerance allows for acos losing precision
		// near −1.
		assertEquals(Math.PI, new RxVector3d(0, -1, -1).angle(dir), 1e-7);
	}
}
