/*
 * Static factory for the standard dialog building blocks, mostly JPanels with BoxLayout or
 * GridBagLayout and gaps in multiples of FILL. The public createInputPanel overloads all delegate
 * to the private one, filling in the default gap FILL and no bold labels, no stretching, opaque
 * panel. setDockedLookAndFeel, setTitleBorder and createRoundShadedBorder apply the dark docked
 * colours and borders to panels built by the other methods.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Builds the common panels of the dialogs: box panels, fillers, labelled input grids, button
 * rows and the dark "docked" look.
 */
public class PanelFactory
{
	/**
	 * The default gap in pixels for fillers, filler borders and the gap between label and
	 * component columns.
	 */
	public static final int		FILL			= 8;

	private static final Color	DOCKED_BACKGROUND	= new Color(52, 54, 53);
	private static final Color	DOCKED_FOREGROUND	= Color.WHITE;

	private PanelFactory()
	{
	}

	/** A JPanel with a BoxLayout along the given axis (BoxLayout.X_AXIS or Y_AXIS). */
	public static JPanel createEmptyPanel(int axis)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, axis));
		return panel;
	}

	public static Component createFillerX()
	{
		return createFillerX(FILL);
	}

	public static Component createFillerX(int width)
	{
		// A rigid area has fixed width and zero height, so it adds horizontal space without taking
		// any height in a row.
		return Box.createRigidArea(new Dimension(width, 0));
	}

	public static Component createFillerY()
	{
		return createFillerY(FILL);
	}

	public static Component createFillerY(int height)
	{
		return Box.createRigidArea(new Dimension(0, height));
	}

	public static Border createFillerBorder()
	{
		return createFillerBorder(FILL);
	}

	public static Border createFillerBorder(int width)
	{
		// Equal empty margins on all four sides.
		return BorderFactory.createEmptyBorder(width, width, width, width);
	}

	/** A horizontal line with a filler above and below, for a vertical box panel. */
	public static JComponent createSeparatorY()
	{
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		// The width is unbounded but the height is fixed, so in a vertical box the line spans the
		// full width without growing taller.
		separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, separator.getPreferredSize().height));
		panel.add(createFillerY());
		panel.add(separator);
		panel.add(createFillerY());
		return panel;
	}

	public static JComboBox createComboBox(String[] items)
	{
		JComboBox combo = new JComboBox(items);
		combo.setEditable(false);
		return combo;
	}

	/** The combo box in a panel, titled with the label when it is not null. */
	public static JPanel createComboBoxPanel(String label, JComboBox combo)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		if (label != null) {
			panel.setBorder(BorderFactory.createTitledBorder(label));
		}
		// Capping the maximum at the preferred size stops the horizontal box from stretching the
		// combo box across the panel.
		combo.setMaximumSize(combo.getPreferredSize());
		panel.add(combo);
		return panel;
	}

	/** The buttons below each other in a titled panel, as one button group. */
	public static JPanel createRadioButtonPanel(String title, JRadioButton[] buttons)
	{
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(title));
		// The group makes the buttons exclusive; no button is selected here, so the caller sets
		// the initial choice.
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton button : buttons) {
			group.add(button);
			panel.add(button);
		}
		return panel;
	}

	/** The components in a row; a null entry leaves a wider gap (a group break). */
	public static JPanel createButtonPanel(JComponent[] comps)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		// The leading glue takes all the free width, so the row sits against the right edge.
		panel.add(Box.createHorizontalGlue());
		for (JComponent comp : comps) {
			// Every entry is followed by an 8-pixel filler, so a null entry leaves 3 * 8 + 8 = 32
			// pixels between its neighbours; there is also an 8-pixel filler after the last entry.
			panel.add(comp == null ? createFillerX(3 * FILL) : comp);
			panel.add(createFillerX());
		}
		return panel;
	}

	/**
	 * The components below each other; null entries are skipped, and a separator follows
	 * component i when separators[i] is set.
	 */
	public static JPanel createVerticalComponentPanel(JComponent[] comps, boolean[] separators)
	{
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		for (int i = 0; i < comps.length; i++) {
			// A null entry is skipped before its separator flag is read, so the flag of a skipped
			// entry has no effect.
			if (comps[i] == null) {
				continue;
			}
			// The caller's components get left alignment so that a vertical box with mixed
			// alignments does not shift them sideways.
			comps[i].setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(comps[i]);
			if (separators != null && i < separators.length && separators[i]) {
				JComponent separator = createSeparatorY();
				separator.setAlignmentX(Component.LEFT_ALIGNMENT);
				panel.add(separator);
			}
		}
		return panel;
	}

	public static JPanel createInputPanel(String[] labels, JComponent[] comps, boolean[] separators)
	{
		// The same as the gap version with the default gap FILL and optional separators.
		return createInputPanel(labels, comps, separators, false, null, false, false, FILL);
	}

	/** The labels and components in two columns, with the given gap between them. */
	public static JPanel createInputPanel(String[] labels, JComponent[] comps, int gap)
	{
		return createInputPanel(labels, comps, null, false, null, false, false, gap);
	}

	public static JPanel createInputPanel(String[] labels, JComponent[] comps, boolean[] separators,
			boolean rightAlignLabels)
	{
		return createInputPanel(labels, comps, separators, rightAlignLabels, null, false, false, FILL);
	}

	public static JPanel createInputPanel(String[] labels, JComponent[] comps, boolean[] separators,
			boolean rightAlignLabels, boolean[] boldLabels, boolean fillX, boolean transparent)
	{
		return createInputPanel(labels, comps, separators, rightAlignLabels, boldLabels, fillX, transparent,
				FILL);
	}

	/**
	 * Label i stands left of component i. A separator row follows row i when separators[i] is set;
	 * label i is bold when boldLabels[i] is set (arrays may be shorter or longer than the rows).
	 */
	private static JPanel createInputPanel(String[] labels, JComponent[] comps, boolean[] separators,
			boolean rightAlignLabels, boolean[] boldLabels, boolean fillX, boolean transparent, int gap)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(!transparent);
		GridBagConstraints c = new GridBagConstraints();
		// The right inset of gap pixels puts space after the label column and after each
		// component.
		c.insets = new Insets(2, 2, 2, gap);
		// The grid row is counted apart from i because separator rows also use grid rows: with
		// three components and separators {false, true}, the components go to rows 0, 1 and 3 and
		// the separator to row 2.
		int row = 0;
		for (int i = 0; i < comps.length; i++) {
			// A missing or null label gives an empty label, which still takes column 0 so the
			// components stay aligned.
			JLabel label = new JLabel(i < labels.length && labels[i] != null ? labels[i] : "");
			label.setHorizontalAlignment(rightAlignLabels ? SwingConstants.RIGHT : SwingConstants.LEFT);
			if (boldLabels != null && i < boldLabels.length && boldLabels[i]) {
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			}
			c.gridx = 0;
			c.gridy = row;
			// Column 0 takes no extra width and column 1 takes all of it, so labels keep their
			// preferred width.
			c.weightx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.LINE_START;
			panel.add(label, c);
			c.gridx = 1;
			c.weightx = 1;
			// Without fillX the components keep their preferred width inside the wider column.
			c.fill = fillX ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
			panel.add(comps[i], c);
			row++;
			if (separators != null && i < separators.length && separators[i]) {
				c.gridx = 0;
				c.gridy = row++;
				// The separator spans both columns; gridwidth is reset afterwards because the
				// constraints object is shared by every add.
				c.gridwidth = 2;
				c.fill = GridBagConstraints.HORIZONTAL;
				panel.add(new JSeparator(), c);
				c.gridwidth = 1;
			}
		}
		return panel;
	}

	/** A titled border around the panel, drawn in the docked colours. */
	public static void setTitleBorder(JPanel panel, String title)
	{
		// The line and the title both use the docked foreground colour.
		TitledBorder border = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(DOCKED_FOREGROUND), title);
		border.setTitleColor(DOCKED_FOREGROUND);
		panel.setBorder(border);
	}

	/** A rounded line border with a shadow colour, for plain buttons on the docked look. */
	public static void createRoundShadedBorder(JButton button)
	{
		// A gray, 1-pixel rounded line around 4 pixels of padding top and bottom and 8 pixels on
		// the sides.
		button.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY, 1, true),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
	}

	/** Dark background and light text for the component and everything inside it. */
	public static void setDockedLookAndFeel(JComponent comp)
	{
		comp.setBackground(DOCKED_BACKGROUND);
		comp.setForeground(DOCKED_FOREGROUND);
		// Recursion stops at buttons and labels, so the insides of these components keep their own
		// colours.
		if (comp instanceof AbstractButton || comp instanceof JLabel) {
			return;
		}
		// Only the children present at the time of the call are styled; components added later
		// keep the default look.
		for (Component child : ((Container) comp).getComponents()) {
			if (child instanceof JComponent) {
				setDockedLookAndFeel((JComponent) child);
			}
		}
	}
}
