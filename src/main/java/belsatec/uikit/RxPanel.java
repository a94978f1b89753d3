/*
 * Gives module panels a common base: the constructor sets a BoxLayout bound to this panel along
 * the given axis, and subclasses fill in the OK, Cancel and initial focus behaviour.
 */
package belsatec.uikit;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Base panel of the modules: a box panel along one axis with an optional border.
 */
public class RxPanel extends JPanel
{
	/**
	 * @param axis   BoxLayout.X_AXIS or BoxLayout.Y_AXIS
	 * @param border border, or null for none
	 */
	public RxPanel(int axis, Border border)
	{
		// BoxLayout is tied to its target, so it is made for this panel and cannot be shared with
		// another.
		setLayout(new BoxLayout(this, axis));
		if (border != null) {
			setBorder(border);
		}
	}

	/** Gives the keyboard focus to the panel; modules point it at their first input. */
	public void setInitialFocus()
	{
		requestFocusInWindow();
	}

	/** Handles the OK action of the panel; subclasses override it. */
	protected void onOK()
	{
	}

	/** Handles the Cancel action of the panel; subclasses override it. */
	protected void onCancel()
	{
	}
}
