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

	@Test
	public void addToDateTimeTakesHoursMinutesSeconds() {
		long dt = RxTimeTools.dateTimeToLong(20240301, 1000000); // 00:10:00.000
		long back = RxTimeTools.addToDateTime(dt, 0, -30, 0);
		assertEquals(RxTimeTools.dateTimeToLong(20240229, 234000000), back); // leap day
		assertEquals(RxTimeTools.dateTimeToLong(20240301, 11101000), RxTimeTools.addToDateTime(dt, 1, 1, 1));
	}
}
