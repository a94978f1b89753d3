/*
 * Static helpers for the main toolbars. The constants are component names: each section gets the
 * name toolBarKey + "." + sectionKey, such as "toolbar_2dimaging_h.s1". The 2D and 3D section keys
 * are the same strings, so only the toolbar key prefix tells them apart. createToolBarPanel stacks
 * a row or column of buttons over a small title, registerMainToolBar names the toolbar, and
 * getScaledIcon shrinks icons to 16 pixels high.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Builds the main toolbars of the imaging modules: titled sections of buttons.
 */
public class RomexisToolBar {
	public static final String TOOLBAR_2DIMAGING_HORIZONTAL = "toolbar_2dimaging_h";
	public static final String TOOLBAR_2DIMAGING_HORIZONTAL_S1 = "s1";
	public static final String TOOLBAR_2DIMAGING_HORIZONTAL_S2 = "s2";
	public static final String TOOLBAR_2DIMAGING_HORIZONTAL_S3 = "s3";
	public static final String TOOLBAR_2DIMAGING_HORIZONTAL_S4 = "s4";
	public static final String TOOLBAR_3DIMAGING_HORIZONTAL = "toolbar_3dimaging_h";
	public static final String TOOLBAR_3DIMAGING_HORIZONTAL_S1 = "s1";
	public static final String TOOLBAR_3DIMAGING_HORIZONTAL_S2 = "s2";
	public static final String TOOLBAR_3DIMAGING_HORIZONTAL_S3 = "s3";
	public static final String TOOLBAR_3DIMAGING_HORIZONTAL_S4 = "s4";
	public static final String TOOLBAR_3DIMAGING_HORIZONTAL_S5 = "s5";

	/** Height of the icons that getScaledIcon gives, the size of menu icons. */
	private static final int SMALL_ICON_SIZE = 16;

	private RomexisToolBar() {
	}

	/** Names the panel as the main toolbar with the given key and title. */
	public static void registerMainToolBar(JComponent toolBar, String toolBarKey, String title) {
		// The key becomes the Swing component name and the title the accessible name; the
		// toolbar's look is not changed.
		toolBar.setName(toolBarKey);
		toolBar.getAccessibleContext().setAccessibleName(title);
	}

	/**
	 * A section: the buttons in a row (orientation SwingConstants.HORIZONTAL) or a column, with the
	 * title below them.
	 */
	public static JPanel createToolBarPanel(String title, LinkedList<AbstractButton> buttons, int orientation,
			String toolBarKey, String sectionKey) {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new BoxLayout(buttonPanel,
				orientation == SwingConstants.HORIZONTAL ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		for (AbstractButton button : buttons) {
			buttonPanel.add(button);
		}
		JLabel titleLabel = new JLabel(title);
		// The title uses a plain 10-point font derived from the label's own font.
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN, 10f));
		titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel section = new JPanel();
		// The section's name is the toolbar key and section key joined by a dot, for example
		// "toolbar_3dimaging_h.s5".
		section.setName(toolBarKey + "." + sectionKey);
		section.setOpaque(false);
		section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
		// Top alignment lines up the tops of sections placed side by side in a horizontal box.
		section.setAlignmentY(Component.TOP_ALIGNMENT);
		section.add(buttonPanel);
		// When a neighbouring section is taller, the glue takes the extra height, so the title
		// stays at the bottom and the buttons at the top.
		section.add(Box.createVerticalGlue());
		section.add(titleLabel);
		return section;
	}

	/** The icon scaled to menu size, keeping its aspect ratio. */
	public static ImageIcon getScaledIcon(ImageIcon icon) {
		int h = icon.getIconHeight();
		// A height of zero or less (an icon with no size) and an icon already 16 high are returned
		// unchanged, which also keeps the division below from dividing by zero.
		if (h <= 0 || h == SMALL_ICON_SIZE) {
			return icon;
		}
		// Integer math: a 32 x 24 icon becomes 32 * 16 / 24 = 21 wide. The max keeps very narrow
		// icons at least 1 pixel wide.
		int w = Math.max(1, icon.getIconWidth() * SMALL_ICON_SIZE / h);
		return new ImageIcon(icon.getImage().getScaledInstance(w, SMALL_ICON_SIZE, Image.SCALE_SMOOTH));
	}
}
