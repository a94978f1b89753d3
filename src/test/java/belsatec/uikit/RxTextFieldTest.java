/*
 * Checks RxTextField's length cut and its min/max focus listener; focus loss is simulated by
 * calling the listeners directly.
 */
package belsatec.uikit;

import static org.junit.Assert.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;

import org.junit.Test;

public class RxTextFieldTest {

	@Test
	public void inputIsCutToTheMaximumLength() {
		// The second argument is the maximum length; 0 removes the limit.
		RxTextField year = new RxTextField(6, 4);
		year.setText("202412");
		assertEquals("2024", year.getText());
		year.setMaxLength(0);
		year.setText("202412");
		assertEquals("202412", year.getText());
	}

	@Test
	public void leavingTheFieldLimitsTheNumber() {
		RxTextField month = new RxTextField(6, 2);
		month.addMinMaxFocusListener(1.0, 12.0, new JPanel());
		// 13 is clamped to the maximum of 12, and text that is not a number is cleared.
		month.setText("13");
		loseFocus(month);
		assertEquals("12", month.getText());
		month.setText("x");
		loseFocus(month);
		assertEquals("", month.getText());
	}

	private static void loseFocus(RxTextField field) {
		for (FocusListener l : field.getFocusListeners()) {
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		}
	}
}
