/*
 * Password field that only passes its column count on to JPasswordField.
 */
package belsatec.uikit;

import javax.swing.JPasswordField;

/**
 * Password input field of the UI kit.
 */
public class RxPasswordField extends JPasswordField {

	public RxPasswordField(int columns) {
		super(columns);
	}
}
