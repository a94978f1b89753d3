/*
 * Checks RxTimeTools' packed date-times, which keep the date in the high 32 bits. Adding 1.25 s to
 * 23:59:59.500 on a year's last day gives 00:00:00.750 on the next day, 1 whole second apart, or
 * -1 when reversed.
 */
package ralradex.tools;

import static org.junit.Assert.*;

import org.junit.Test;

public class RxTimeToolsTest {

	@Test
	public void secondsAddAcrossMidnightAndYear() {
		long dt = RxTimeTools.dateTimeToLong(20231231, 235959500); // 23:59:59.500
		long next = RxTimeTools.addSecsToLong(dt, 1.25);
		assertEquals(20240101, (int) (next >> 32));
		assertArrayEquals(new int[] { 0, 0, 0, 750 }, RxTimeTools.timeArrFromLong(next));
		assertEquals(1, RxTimeTools.getSecDiff(next, dt));
		assertEquals(-1, RxTimeTools.getSecDiff(dt, next));
	}
}
