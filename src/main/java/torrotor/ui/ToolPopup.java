/*
 * Shows a floating, title-less tool palette that mirrors buttons from the main window. Measurement
 * buttons, view buttons and module-specific groups are rebuilt as icon-only copies, three per row,
 * under titled bands. Each copy inherits the original's action listeners, so clicking it runs the
 * same action. Unless the original carries the keep-open client property, the copy also schedules
 * the popup's disposal. A global AWT mouse listener disposes the popup on presses outside it, and
 * removes itself once the popup is no longer showing.
 */
package torrotor.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.uikit.RxDialog;

import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

public class ToolPopup extends RxDialog
{
	public ToolPopup(
			final IRxApplication app, 
			final LinkedList<AbstractButton> measureButtons, // ORIGINALS
			final LinkedList<AbstractButton> viewButtons,
			AbstractUI currentUI)
	{
		super(app.getMainFrame(), "Tools", false, false, true);
		
		// CREATE THE BUTTON PANEL
		final JPanel buttons = new JPanel();
		buttons.setOpaque(true);
		buttons.setBackground(LAFConstants.TAB_BLUE);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		// ADD THE GROUP TITLE
		JPanel title = getLabelPanel(ResImg.L_TB_V_G2);
		buttons.add(title);
		buttons.add(Box.createVerticalStrut(4));
		
		// GET THE MEASUREMENT BUTTONS AND ADD THEM
		final LinkedList<AbstractButton> myMeasureButtons = new LinkedList<AbstractButton>();
		// The measurement list is copied so that appending the UI buttons below does not alter the
		// caller's list.
		myMeasureButtons.addAll(measureButtons);
		
		// LIST FOR THE CUSTOM BUTTONS
		final LinkedList uiButtonList = new LinkedList();
	
		// ADD ALL OTHER NECESSARY UI BUTTONS
		if (currentUI.getButtonList() != null && !currentUI.getButtonList().isEmpty())
		{
			// The first three entries of the UI's list are consumed here. Entries 1 and 2 join the
			// measurement grid, and all three are removed, so only the later titles and buttons
			// reach the module section below. A non-empty list must therefore hold at least three
			// entries.
			uiButtonList.addAll(currentUI.getButtonList());
			myMeasureButtons.add((AbstractButton)uiButtonList.get(1));
			myMeasureButtons.add((AbstractButton)uiButtonList.get(2));
			uiButtonList.remove(0);
			uiButtonList.remove(0);
			uiButtonList.remove(0);
		}
		
		int count = 0;
		JPanel rowp = null;
		// A new horizontal row panel is started whenever count is a multiple of three, giving
		// three buttons per row.
		for (final AbstractButton b : myMeasureButtons)
		{
			b.setOpaque(false);
			
			if (count % 3 == 0)
			{
				JPanel buttonrow = new JPanel();
				buttonrow.setOpaque(false);
				buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
				rowp = buttonrow;
				
				buttons.add(rowp);
			}
						
			// This listener is attached to the original before copyButton runs, so the copy
			// inherits it along with the other listeners. When it fires, it detaches itself from
			// the original and schedules the close, so picking a measurement tool closes the popup
			// even if the keep-open property is set.
			b.addActionListener
			(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							b.removeActionListener(this);
							delayedClose();
						}
					}
			);
			
			AbstractButton copyButton = copyButton(b);
			rowp.add(copyButton);
			count++;
		}
		// The last row is padded to three slots with 32-pixel struts. With seven buttons, 7 % 3 =
		// 1 leaves one button and two struts; with eight, one strut is added. An empty list keeps
		// count at 0, so the null row is never touched.
		if (count % 3 == 1)
		{
			rowp.add(Box.createHorizontalStrut(32));
			rowp.add(Box.createHorizontalStrut(32));
		}
		if (count % 3 == 2)
		{
			rowp.add(Box.createHorizontalStrut(32));
		}
		
		// ADD SOME SPACE
		buttons.add(Box.createVerticalStrut(8));
		
		// ADD THE GROUP TITLE
		title = getLabelPanel(ResImg.L_TB_V_G1);
		buttons.add(title);
		buttons.add(Box.createVerticalStrut(4));
		
		count = 0;
		rowp = null;
		for (final AbstractButton b : viewButtons)
		{
			b.setOpaque(false);
			
			if (count % 3 == 0)
			{
				JPanel buttonrow = new JPanel();
				buttonrow.setOpaque(false);
				buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
				rowp = buttonrow;
				buttons.add(rowp);
			}
			
			AbstractButton copyButton = copyButton(b);
			rowp.add(copyButton);
			count++;
		}
		if (count % 3 == 1)
		{
			rowp.add(Box.createHorizontalStrut(32));
			rowp.add(Box.createHorizontalStrut(32));
		}
		if (count % 3 == 2)
		{
			rowp.add(Box.createHorizontalStrut(32));
		}
		
		// MODULE SPECIFIC SPACE
		if (currentUI.getButtonList() != null && !currentUI.getButtonList().isEmpty())
		{
			count = 0;
			rowp = null;
			// A String entry opens a new titled group and an AbstractButton goes into the current
			// group's rows; other objects are ignored.
			for (Object ob : uiButtonList)
			{
				if (ob instanceof String)
				{
					buttons.add(Box.createVerticalStrut(8));
					title = getLabelPanel((String)ob);
					buttons.add(title);
					buttons.add(Box.createVerticalStrut(4));

					// The padding goes into the previous group's last row, which already sits
					// above the new title. count is then reset so the next button starts a fresh
					// row.
					if (count % 3 == 1)
					{
						rowp.add(Box.createHorizontalStrut(32));
						rowp.add(Box.createHorizontalStrut(32));
					}
					if (count % 3 == 2)
					{
						rowp.add(Box.createHorizontalStrut(32));
					}
					
					count = 0;
					continue;
				}
				
				if (ob instanceof AbstractButton )
				{
					final AbstractButton b = (AbstractButton)ob;
					
					AbstractButton copyButton = copyButton(b);

					// Entries that are neither JButton nor JToggleButton yield null and are
					// skipped without advancing count.
					if (copyButton != null)
					{
						if (count % 3 == 0)
						{
							JPanel buttonrow = new JPanel();
							buttonrow.setOpaque(false);
							buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
							rowp = buttonrow;
							buttons.add(rowp);
						}
						
						rowp.add(copyButton);
						count++;
					}
				}
			}
			if (count % 3 == 1)
			{
				rowp.add(Box.createHorizontalStrut(32));
				rowp.add(Box.createHorizontalStrut(32));
			}
			if (count % 3 == 2)
			{
				rowp.add(Box.createHorizontalStrut(32));
			}
		}
		
		// ADD THE PANEL TO THE DIALOG
		m_OutermostPanel.add(buttons);
		
		// HIDE THE TITLEPANEL
		m_TitlePanel.setVisible(false);
		
		// PACK
		pack();
		
		// CLOSE THE POPUP ON MOUSE BUTTON EVENTS OUTSIDE OF IT
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() 
		{
			// The listener is registered application-wide, so it is removed only on the first
			// event it sees after the popup stops showing.
			public void eventDispatched(AWTEvent e)
			{
				try
				{
					if (!isShowing())
					{
						Toolkit.getDefaultToolkit().removeAWTEventListener(this);
						onOK();
						return;
					}
	
					if (!(e instanceof MouseEvent))
						return;
				
					MouseEvent me = (MouseEvent) e;
					Point p = me.getLocationOnScreen();
					Rectangle r = getBounds();
					if (me.getID() != MouseEvent.MOUSE_DRAGGED)
					{
						
					}
					
					if (me.getID() == MouseEvent.MOUSE_MOVED)
					{
					}
					// A top-level window's bounds are in screen coordinates, matching
					// getLocationOnScreen. Presses, releases or clicks outside the popup close it
					// unless they come from a menu item.
					if (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_RELEASED || me.getID() == MouseEvent.MOUSE_CLICKED)
					{
						if (!r.contains(p))
						{
							if( !(e.getSource() instanceof JMenuItem) ){
								delayedClose();
							}
						}
					}
				}
				catch (Throwable exx)
				{
					
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK );
	}

	/**
	 * Builds an icon-only twin of a JButton or JToggleButton and returns null for any other type.
	 * The source must have a non-null icon, because the copy is sized from it.
	 */
	private AbstractButton copyButton(AbstractButton ob) 
	{
		AbstractButton copyButton = null;
		
		if (ob instanceof JButton)
		{
			final JButton b = (JButton)ob;
			final JButton copyB = new JButton();
			
			copyB.setIcon(b.getIcon());
			copyB.setPressedIcon(b.getPressedIcon());
			copyB.setRolloverIcon(b.getRolloverIcon());
			copyB.setRolloverSelectedIcon(b.getRolloverSelectedIcon());
			copyB.setSelectedIcon(b.getSelectedIcon());
			
			if (b.getClientProperty("Romexis.Dont.Close.Popup") == null)
			{
				copyB.addActionListener
				(
						new ActionListener()
						{
							
							public void actionPerformed(ActionEvent ae)
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										ToolPopup.this.onOK();
									}
								});
							}
						}
				);
			}
			// The copy shares the listeners the original has at this moment; listeners added to
			// the original later are not shared.
			for (ActionListener al : b.getActionListeners())
				copyB.addActionListener(al);
			
			copyButton = copyB;
		}
		if (ob instanceof JToggleButton)
		{
			final JToggleButton b = (JToggleButton)ob;
			final JToggleButton copyB = new JToggleButton();
			
			copyB.setSelected(b.isSelected());
			copyB.setIcon(b.getIcon());
			copyB.setPressedIcon(b.getPressedIcon());
			copyB.setRolloverIcon(b.getRolloverIcon());
			copyB.setRolloverSelectedIcon(b.getRolloverSelectedIcon());
			copyB.setSelectedIcon(b.getSelectedIcon());
			
			for (ActionListener al : b.getActionListeners())
				copyB.addActionListener(al);
			
			// The original's selection is mirrored from the copy only inside this listener, so it
			// happens only when the keep-open property is absent.
			if (b.getClientProperty("Romexis.Dont.Close.Popup") == null)
			{
				copyB.addActionListener
				(
						new ActionListener()
						{
							public void actionPerformed(ActionEvent ae)
							{
								// KEEP THE ORIGINAL BUTTON IN SYNC WITH THE COPY
								b.setSelected(((JToggleButton)ae.getSource()).isSelected());
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										ToolPopup.this.onOK();
									}
								});
							}
						}
				);
			}
			
			copyButton = copyB;
		}
		
		if (copyButton != null)
		{
			copyButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
			Icon image = copyButton.getIcon();
			
			int w = image.getIconWidth();
			int h = image.getIconHeight();
			
			copyButton.setMinimumSize(new Dimension(w, h));
			copyButton.setPreferredSize(new Dimension(w, h));
			copyButton.setMaximumSize(new Dimension(w, h));
			
			copyButton.setToolTipText(ob.getToolTipText());
			copyButton.setOpaque(false);
		}
		
		return copyButton;
	}

	/**
	 * Builds a group title band: bold white 11-point text padded with two spaces, fixed at 96
	 * pixels wide and the panel's preferred height.
	 */
	public static JPanel getLabelPanel(String label)
	{
		JPanel p = new GradientJPanel(null, false, false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		final Color dbc = new Color(90, 117, 188);
		JLabel textLabel = new JLabel("  " + label + "  ");
		textLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
		
		p.add(textLabel);
		
		Dimension d = new Dimension(96, p.getPreferredSize().height);
		
		p.setPreferredSize(d);
		p.setMaximumSize(d);
		p.setMinimumSize(d);
		
		return p;
	}
	

	/**
	 * Deferring the dispose lets the current click finish reaching the button's other listeners
	 * before the popup goes away.
	 */
	private void delayedClose()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ToolPopup.this.onOK();
			}
		});
	}

	@Override
	public void onOK()
	{
		dispose();
	}
	
	@Override
	public void onCancel()
	{
		dispose();
	}

	@Override
	protected int getHelpCode() 
	{
		return 0;
	}
}
