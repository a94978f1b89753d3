/*
 * A 2 x 16 grid of independent toggle buttons, one per tooth, each tied to one bit of a 32-bit
 * mask. The constructor presses the buttons whose bits are set in the given mask, and getToothMask
 * builds the mask again from the pressed buttons.
 */
package belsatec.ui;

import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The 32 teeth as toggle buttons in FDI numbering, upper jaw 18..11 21..28 over lower jaw
 * 48..41 31..38; the pressed ones make the tooth mask (see ToothMask).
 */
public class ToothRangePanel extends JPanel {
	private final JToggleButton[] m_Teeth = new JToggleButton[32];

	public ToothRangePanel(int toothMask) {
		super(new GridLayout(2, 16));
		for (int row = 0; row < 2; row++)
			for (int i = 0; i < 16; i++) {
				// right side of the patient (quadrants 1 and 4) first, from the back
				int quadrant = row == 0 ? (i < 8 ? 1 : 2) : (i < 8 ? 4 : 3);
				// Within a half row the tooth number runs down from 8 at i = 0 to 1 at i = 7, then
				// up from 1 at i = 8 to 8 at i = 15.
				int tooth = i < 8 ? 8 - i : i - 7;
				// Each quadrant takes 8 bits. For example, row 0, i = 0 is tooth 18 at bit 7, row
				// 0, i = 8 is tooth 21 at bit 8, and row 1, i = 0 is tooth 48 at bit 31, the sign
				// bit, so a mask with 48 set is negative.
				int bit = (quadrant - 1) * 8 + tooth - 1;
				JToggleButton button = new JToggleButton(Integer.toString(quadrant * 10 + tooth), (toothMask & (1 << bit)) != 0);
				button.setMargin(new Insets(1, 1, 1, 1));
				// The 32 grid cells map one to one onto bits 0..31, so every slot of m_Teeth is
				// filled before getToothMask reads it.
				m_Teeth[bit] = button;
				add(button);
			}
	}

	public int getToothMask() {
		int mask = 0;
		for (int bit = 0; bit < 32; bit++)
			if (m_Teeth[bit].isSelected())
				mask |= 1 << bit;
		return mask;
	}
}
