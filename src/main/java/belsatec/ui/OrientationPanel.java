/*
 * Shows four toggle buttons for 0, 90, 180 and 270 degrees in a ButtonGroup, so at most one is
 * pressed at a time. Pressing a button writes its angle into the template image first, then tells
 * the listener if one was given.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import romexis_lib_imaging.typesg.TemplateImage;

/**
 * The four orientations of an image (0, 90, 180 and 270 degrees) as buttons; the chosen one is
 * set on the template image and told to the listener.
 */
public class OrientationPanel extends JPanel {
	private final JToggleButton[] m_Buttons = new JToggleButton[4];

	public OrientationPanel(final TemplateImage templateImage, int imgSize, final IImageParamListener listener) {
		super(new GridLayout(1, 4, 2, 2));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 4; i++) {
			final int angle = i * 90;
			// The button starts pressed when its angle equals the template's orientation; any
			// other orientation value leaves all four unpressed.
			JToggleButton button = new JToggleButton(angle + "\u00b0", angle == templateImage.getOrientation());
			// Each button is imgSize wide and half as tall.
			button.setPreferredSize(new Dimension(imgSize, imgSize / 2));
			button.addActionListener(e -> {
				templateImage.setOrientation(angle);
				if (listener != null)
					listener.orientationChanged(angle);
			});
			group.add(button);
			m_Buttons[i] = button;
			add(button);
		}
	}

	/**
	 * Only the buttons are disabled; the orientation already set on the template image stays as it
	 * is.
	 */
	public void setReadOnly(boolean readOnly) {
		for (JToggleButton button : m_Buttons)
			button.setEnabled(!readOnly);
	}
}
