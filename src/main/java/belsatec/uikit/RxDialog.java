/*
 * Base dialog that replaces its content pane with a vertical box, so subclasses add their content
 * with getContentPane().add, below the optional title panel, and usually finish with
 * addOkCancelPanel to put the buttons last. Closing the window, Cancel and OK all go through the
 * same return-value logic: cancel() sets CANCEL_OPTION before calling onCancel, and OK sets
 * OK_OPTION before calling onOK. Subclasses supply onOK and getHelpCode, and may override
 * onCancel.
 */
package belsatec.uikit;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ralradex.res.RxText;

/**
 * Base of the application dialogs. The content pane is m_OutermostPanel, a vertical box: an
 * optional title panel (large title and help text), the subclass content, then the OK/Cancel
 * row. getReturnValue() gives JOptionPane.OK_OPTION unless the dialog was cancelled or closed.
 */
public abstract class RxDialog extends JDialog
{
	protected JPanel		m_OutermostPanel;
	protected JPanel		m_TitlePanel;
	protected JLabel		m_TitleLabel;
	protected JButton		m_ButtonOK;
	protected JButton		m_ButtonCancel;
	/**
	 * Filled by subclasses; clearFields empties every entry of this array.
	 */
	protected RxTextField[]	m_Fields;
	/**
	 * Starts as OK, so a dialog closed by code without cancel() reports OK.
	 */
	protected int			m_ReturnValue	= JOptionPane.OK_OPTION;

	private JLabel			m_HelpLabel;
	/**
	 * When false, closing the window does nothing at all, because the default close operation is
	 * DO_NOTHING_ON_CLOSE.
	 */
	private boolean			m_CloseEnabled	= true;

	public RxDialog(Frame owner, String title, boolean modal)
	{
		this(owner, title, modal, false, false);
	}

	public RxDialog(Frame owner, String title, boolean modal, boolean largeTitle)
	{
		this(owner, title, modal, largeTitle, false);
	}

	/**
	 * @param docked dark docked look, with the title panel shown
	 */
	public RxDialog(Frame owner, String title, boolean modal, boolean largeTitle, boolean docked)
	{
		super(owner, title, modal);
		init(largeTitle, docked);
	}

	public RxDialog(Dialog owner, String title, boolean modal, boolean largeTitle)
	{
		super(owner, title, modal);
		init(largeTitle, false);
	}

	private void init(boolean largeTitle, boolean docked)
	{
		m_OutermostPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		setContentPane(m_OutermostPanel);
		if (largeTitle || docked) {
			m_TitlePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_TitlePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			// The title is copied at construction, so a later setTitle does not change the large
			// title label.
			m_TitleLabel = new JLabel(getTitle());
			m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.BOLD, 16f));
			m_HelpLabel = new JLabel();
			m_TitlePanel.add(m_TitleLabel);
			m_TitlePanel.add(m_HelpLabel);
			m_TitlePanel.setAlignmentX(LEFT_ALIGNMENT);
			m_OutermostPanel.add(m_TitlePanel);
		}
		if (docked) {
			// Only the components present now, the title panel, get the dark colours; content that
			// subclasses add later is not restyled here.
			PanelFactory.setDockedLookAndFeel(m_OutermostPanel);
		}
		// Without DO_NOTHING_ON_CLOSE the window would be hidden at once, even when closing is
		// disabled; the listener below sends the close box through cancel() instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				if (m_CloseEnabled) {
					cancel();
				}
			}
		});
	}

	private void cancel()
	{
		// The return value is set before onCancel so an override already sees CANCEL_OPTION.
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
		onCancel();
	}

	protected abstract void onOK();

	protected abstract int getHelpCode();

	protected void onCancel()
	{
		// An override that does not call dispose keeps the dialog open after Cancel.
		dispose();
	}

	public int getReturnValue()
	{
		return m_ReturnValue;
	}

	/** Text under the large title; shown as given (may be html). */
	public void setHelpText(String text)
	{
		// Without a title panel there is no help label, and the text is dropped.
		if (m_HelpLabel != null) {
			m_HelpLabel.setText(text);
		}
	}

	/** The window close box no longer cancels the dialog. */
	public void disableClose()
	{
		m_CloseEnabled = false;
	}

	/** Empties the text fields registered in m_Fields. */
	protected void clearFields()
	{
		if (m_Fields != null) {
			for (RxTextField field : m_Fields) {
				field.setText("");
			}
		}
	}

	/** Creates m_ButtonOK and m_ButtonCancel, wired to onOK() and onCancel(). */
	protected void createOkCancelButtons()
	{
		// New buttons on every call, so calling both panel methods leaves the fields pointing at
		// the second pair.
		m_ButtonOK = new JButton(new AbstractAction(RxText.L_OK) {
			public void actionPerformed(ActionEvent e)
			{
				m_ReturnValue = JOptionPane.OK_OPTION;
				onOK();
			}
		});
		m_ButtonCancel = new JButton(new AbstractAction(RxText.L_CANCEL) {
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		// Both buttons get the wider of their two preferred widths.
		LayoutTools.makeSameSize(new JComponent[] { m_ButtonOK, m_ButtonCancel }, LayoutTools.SAME_WIDTH);
	}

	/** A right-aligned row with the OK and Cancel buttons. */
	protected JPanel createOkCancelPanel()
	{
		createOkCancelButtons();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(Box.createHorizontalGlue());
		panel.add(m_ButtonOK);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonCancel);
		// Left alignment matches the title panel, so the vertical box does not offset the rows
		// against each other.
		panel.setAlignmentX(LEFT_ALIGNMENT);
		return panel;
	}

	/** The OK and Cancel buttons stacked, for a dialog with a side button column. */
	protected JPanel createVerticalOkCancelPanel()
	{
		createOkCancelButtons();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		panel.add(m_ButtonOK);
		panel.add(PanelFactory.createFillerY());
		panel.add(m_ButtonCancel);
		return panel;
	}

	/** Adds the OK/Cancel row at the bottom of the dialog and returns it. */
	protected JPanel addOkCancelPanel()
	{
		JPanel panel = createOkCancelPanel();
		// Added at the end of the content pane, so it appears at the bottom only if called after
		// the content has been added.
		getContentPane().add(panel);
		return panel;
	}

	/** Sets the size and centres the dialog on the owner. */
	protected void resizeDlg(Window owner, int width, int height)
	{
		setSize(width, height);
		setLocationRelativeTo(owner);
	}

	/**
	 * Gives the dialog the owner's bounds, but at least the given size and at most the usable
	 * screen, and returns those bounds.
	 */
	protected Rectangle resizeWithOwner(Window owner, int minWidth, int minHeight)
	{
		Rectangle screen = getGraphicsConfiguration().getBounds();
		// Without an owner the start is the full screen rectangle.
		Rectangle rect = owner != null ? owner.getBounds() : new Rectangle(screen);
		rect.width = Math.min(Math.max(rect.width, minWidth), screen.width);
		rect.height = Math.min(Math.max(rect.height, minHeight), screen.height);
		// Clamps the position so the rectangle stays on screen. For example, a 1920 x 1080 screen
		// at (0, 0), an 800 x 600 owner at (1500, 700) and a minimum of 1000 x 500 give 1000 x 600
		// at x = max(0, min(1500, 920)) = 920 and y = max(0, min(700, 480)) = 480.
		rect.x = Math.max(screen.x, Math.min(rect.x, screen.x + screen.width - rect.width));
		rect.y = Math.max(screen.y, Math.min(rect.y, screen.y + screen.height - rect.height));
		setBounds(rect);
		return rect;
	}
}
