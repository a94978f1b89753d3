/*
 * Callback that ColorChooserDlg uses to deliver each chosen colour.
 */
package belsatec.ui;

import java.awt.Color;

/**
 * Takes the color chosen in a ColorChooserDlg.
 */
public interface IColorReceiver {

	public void setColor(Color color);
}
