/*
 * Collects static helpers shared by the Swing UI: screen measurements that decide the small layout
 * modes, builders for icon buttons, check boxes and button grids, a side bar revealed on hover,
 * and a file chooser. The look and feel helpers change UIManager for the whole application, so
 * openFileChooser always restores the application's own look and feel afterwards. The class holds
 * no state beyond its constants.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import romexis_laf.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Static helpers of the user interface: colours, cursors, screen size modes, buttons, file
 * chooser and the look and feel switch.
 */
public class UITools
{
	public static final Color	DEFAULT_BACKGROUND_COLOR	= new Color(38, 38, 38);
	public static final Color	DARK_BLUE					= new Color(31, 45, 92);
	public static final Cursor	WAIT_CURSOR					= Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor	DEFAULT_CURSOR				= Cursor.getDefaultCursor();

	/** Screens narrower or lower than these are in the small X / small Y mode. */
	private static final int	SMALL_X_LIMIT				= 1280;
	private static final int	SMALL_Y_LIMIT				= 1000;

	private UITools()
	{
	}

	public static boolean isMac()
	{
		return RxTools.isMacOS();
	}

	public static GraphicsDevice getCurrentGraphicsDevice()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	}

	/** Size of the screen that shows the frame (the default screen when the frame is null). */
	public static Dimension getScreenSize(JFrame frame)
	{
		return getScreenBounds(frame).getSize();
	}

	/** The screen size without the task bars and docks. */
	public static Dimension getUsableScreenSize(JFrame frame)
	{
		Rectangle bounds = getScreenBounds(frame);
		// The insets must come from the same screen configuration as the bounds. A 1920 by 1080
		// screen with a 40 pixel bottom bar gives 1920 by 1040.
		GraphicsConfiguration gc = frame != null ? frame.getGraphicsConfiguration()
				: getCurrentGraphicsDevice().getDefaultConfiguration();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Dimension(bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
	}

	private static Rectangle getScreenBounds(JFrame frame)
	{
		GraphicsConfiguration gc = frame != null ? frame.getGraphicsConfiguration()
				: getCurrentGraphicsDevice().getDefaultConfiguration();
		return gc.getBounds();
	}

	public static boolean isInSmallXMode()
	{
		// Always measures the default screen, not the screen a frame is on. A 1024 pixel wide
		// screen is in small X mode, a 1280 pixel one is not.
		return getScreenSize(null).width < SMALL_X_LIMIT;
	}

	public static boolean isInSmallYMode()
	{
		return getScreenSize(null).height < SMALL_Y_LIMIT;
	}

	/** Index of the selected button, -1 when none is selected. */
	public static int getSelectedRadioButton(JRadioButton[] buttons)
	{
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].isSelected()) {
				return i;
			}
		}
		return -1;
	}

	public static JCheckBox[] createCheckBoxes(String[] labels, boolean minMargin)
	{
		JCheckBox[] boxes = new JCheckBox[labels.length];
		for (int i = 0; i < labels.length; i++) {
			boxes[i] = new JCheckBox(labels[i]);
			if (minMargin) {
				boxes[i].setMargin(new Insets(0, 0, 0, 0));
			}
		}
		return boxes;
	}

	/**
	 * An icon button on the action with rollover and pressed icons; a plain button has no border
	 * and no filled content area.
	 */
	public static JButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon pressedIcon,
			String toolTip, boolean plain)
	{
		JButton button = new JButton(action);
		// The action would otherwise put its name beside the icon. Clearing the text leaves an
		// icon-only button, and the action still supplies the enabled state and the handler.
		button.setText(null);
		button.setIcon(icon);
		button.setRolloverIcon(rolloverIcon);
		button.setPressedIcon(pressedIcon);
		button.setRolloverEnabled(true);
		button.setToolTipText(toolTip);
		// Not focusable, so clicking the button leaves the keyboard focus in the input that had
		// it.
		button.setFocusable(false);
		if (plain) {
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setContentAreaFilled(false);
		}
		return button;
	}

	/** Creates an icon button as createButton does and adds it to the panel. */
	public static JButton addButton(Action action, Icon icon, String toolTip, boolean plain, JPanel panel)
	{
		// The same icon is passed for normal, rollover and pressed, so the icon does not change on
		// hover or press.
		JButton button = createButton(action, icon, icon, icon, toolTip, plain);
		panel.add(button);
		return button;
	}

	/** Lays the buttons out in rows of buttonsPerRow, left to right, in the panel. */
	public static void addButtonsToPanel(JPanel panel, LinkedList<AbstractButton> buttons, int buttonsPerRow)
	{
		// The panel's layout is replaced by a vertical box; each row is a transparent horizontal
		// panel aligned left.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel row = null;
		int n = 0;
		for (AbstractButton button : buttons) {
			// A new row starts at every multiple of buttonsPerRow, so five buttons at two per row
			// give rows of 2, 2 and 1. buttonsPerRow must be at least 1.
			if (n % buttonsPerRow == 0) {
				row = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				row.setOpaque(false);
				row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				panel.add(row);
			}
			row.add(button);
			n++;
		}
	}

	/**
	 * Puts the bar on the frame's layered pane over the left edge of the owner (plus the offset)
	 * and shows it while the mouse is over that strip of the owner.
	 */
	public static void initScrollerPanel(final Component owner, final JFrame frame, final JPanel bar, final int offset)
	{
		// The palette layer lies above the frame's content, so the bar is drawn over the owner
		// instead of taking layout space.
		frame.getLayeredPane().add(bar, JLayeredPane.PALETTE_LAYER);
		MouseAdapter tracker = new MouseAdapter() {
			public void mouseMoved(MouseEvent e)
			{
				Dimension size = bar.getPreferredSize();
				// Only the horizontal position counts. The strip spans from offset to offset plus
				// the bar's preferred width, in owner coordinates, over the owner's full height.
				boolean inside = e.getX() >= offset && e.getX() < offset + size.width;
				if (inside && !bar.isVisible()) {
					// Bounds are set each time the bar appears, so it follows the owner after
					// moves or resizes. Its height is cut to the owner's height.
					Point p = SwingUtilities.convertPoint(owner, offset, 0, frame.getLayeredPane());
					bar.setBounds(p.x, p.y, size.width, Math.min(size.height, owner.getHeight()));
					bar.setVisible(true);
				}
				else if (!inside && bar.isVisible()) {
					bar.setVisible(false);
				}
			}

			public void mouseExited(MouseEvent e)
			{
				// Leaving the owner onto the bar also fires mouseExited, since the bar covers the
				// owner; this check keeps the bar shown in that case.
				Point p = SwingUtilities.convertPoint(owner, e.getPoint(), bar);
				if (!bar.contains(p)) {
					bar.setVisible(false);
				}
			}
		};
		owner.addMouseListener(tracker);
		owner.addMouseMotionListener(tracker);
	}

	/**
	 * Shows a file chooser in the system look and feel.
	 *
	 * @param filter        filter to add, or null
	 * @param folder        folder (or file) to start in, or null
	 * @param title         dialog title, or null for the default
	 * @param approveText   text of the approve button, or null for the default
	 * @param multiSelection more than one file may be chosen
	 * @param files         files may be chosen
	 * @param acceptAll     the "all files" filter is offered
	 * @param directories   directories may be chosen
	 * @param open          an open dialog, else a save dialog
	 * @return the chosen files, null when cancelled
	 */
	public static File[] openFileChooser(Frame owner, FileFilter filter, File folder, String title,
			String approveText, boolean multiSelection, boolean files, boolean acceptAll, boolean directories,
			boolean open)
	{
		// UIManager affects only components created after the switch, so the chooser must be built
		// after the system look and feel is set. The finally block restores the application look
		// and feel even when the dialog throws.
		setSystemLookAndFeel();
		try {
			JFileChooser chooser = new JFileChooser(folder);
			// When folder names a file, the chooser opens in that file's folder and preselects the
			// file.
			if (folder != null && folder.isFile()) {
				chooser.setSelectedFile(folder);
			}
			if (title != null) {
				chooser.setDialogTitle(title);
			}
			chooser.setMultiSelectionEnabled(multiSelection);
			// Directories and files together allow both, and directories alone allow only folders.
			// Without directories only files can be chosen, whatever files says.
			chooser.setFileSelectionMode(directories ? (files ? JFileChooser.FILES_AND_DIRECTORIES
					: JFileChooser.DIRECTORIES_ONLY) : JFileChooser.FILES_ONLY);
			chooser.setAcceptAllFileFilterUsed(acceptAll);
			if (filter != null) {
				chooser.setFileFilter(filter);
			}
			chooser.setDialogType(open ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
			if (chooser.showDialog(owner, approveText) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			// Single selection still returns a one-element array, so callers can always index 0.
			return multiSelection ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
		}
		finally {
			setRomexisLookAndFeel();
		}
	}

	public static void setSystemLookAndFeel()
	{
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			// A failure is logged, and the current look and feel stays in place.
			RxLogWriter.writeLogMsg("UITools: system look and feel", e);
		}
	}

	public static void setRomexisLookAndFeel()
	{
		try {
			UIManager.setLookAndFeel(new RomexisLookAndFeel());
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("UITools: application look and feel", e);
		}
	}
}
