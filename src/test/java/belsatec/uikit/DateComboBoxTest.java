package belsatec.uikit;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateComboBoxTest {

	@Test
	public void dateIntRoundTripAndEmptyDateIsZero() {
		DateComboBox expiry = new DateComboBox(2006, 2030, true, true);
		expiry.setDateInt(20240229);
		assertEquals(20240229, expiry.getDateInt());
		expiry.setDateInt(0);
		assertEquals(0, expiry.getDateInt());
	}
}
