/*
 * Shows status messages one at a time in a fixed-height bar that can scroll its text. Messages sit
 * in a list, and a one-second Swing timer drops expired ones and shows the one shown fewest times,
 * so several messages take turns. Text wider than the bar scrolls sideways under a separate 25 ms
 * timer per message. The static setStatus, removeStatus and clearStatus methods act on the most
 * recently constructed panel. Dental unit events become messages too: errors stay until cancelled
 * and help texts expire.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;

import romexis_laf.LAFConstants;

public class GlobalStatusText extends JPanel  implements DentalUnitEventListener {
	private JLabel m_StatusLabel, m_OffsetLabel;
	/**
	 * Set at the end of the constructor, so the static methods silently do nothing until a panel
	 * has been built.
	 */
	private static GlobalStatusText m_This = null;
	private JPanel m_StatusTextPanel;
	private Border m_Separators;
	
	
	private JScrollPane m_ScrollPane;

	/**
	 * Two messages are equal when their text matches, so removeMessage can find an entry using a
	 * new Message with the same text.
	 */
	class Message {
		String m_Text;
		int m_Timeout; //in seconds
		/**
		 * Zero means the message has not yet been seen by updateMessages, which stamps it on its
		 * first tick, so the timeout counts from there.
		 */
		long m_Time = 0;
		int m_Shown = 0;
		int m_ScrollPos = 0;
		int m_TextWidth = 0;

		boolean m_Timedout = false;
		boolean m_Showing = false;
		boolean m_Scrolling = false;

		boolean m_Priority;

		public Message(String text, int timeout, boolean priority) {
			if (text == null)
				m_Text = new String("");
			else
				m_Text = text;
			m_Timeout = timeout;
			m_Priority = priority;
		}

		public boolean equals(Object o) {
			if (o == null || !(o instanceof Message))
				return false;
			Message m = (Message) o;
			if (m.m_Text.equals(m_Text))
				return true;
			return false;
		}
	};

	private LinkedList<Message> m_Messages = new LinkedList<Message>();

	public void setStatusSize(int width) {
		m_StatusLabel.setPreferredSize(new Dimension(width, 18));
		m_StatusLabel.setMinimumSize(new Dimension(width, 18));
		m_StatusLabel.setMaximumSize(new Dimension(width, 18));
	}

	public GlobalStatusText() {
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		m_StatusTextPanel = new JPanel();
		m_StatusTextPanel.setOpaque(false);
		m_StatusTextPanel.setLayout(new BoxLayout(m_StatusTextPanel,
				BoxLayout.X_AXIS));
		m_StatusTextPanel.setPreferredSize(new Dimension(9999, 18));
		m_StatusTextPanel.setMinimumSize(new Dimension(9999, 18));
		m_StatusTextPanel.setMaximumSize(new Dimension(9999, 18));
		m_StatusTextPanel.setOpaque(false);

		m_ScrollPane = new JScrollPane(m_StatusTextPanel);
		m_ScrollPane.setOpaque(false);
		m_ScrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_ScrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		m_ScrollPane.setPreferredSize(new Dimension(400, 18));
		m_ScrollPane.setMinimumSize(new Dimension(400, 18));
		m_ScrollPane.setMaximumSize(new Dimension(9999, 18));
		m_ScrollPane.getViewport().scrollRectToVisible(
				new Rectangle(0, 0, 500, 18));

		// This label is the only child of the scrolled panel; scrolling moves the viewport across
		// it, not the text inside it.
		m_StatusLabel = new JLabel(" ", SwingConstants.RIGHT);
		m_StatusLabel.setOpaque(false);
		m_StatusLabel
				.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);

		m_StatusLabel.setToolTipText("Current Status");
		
		Border b1l = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.WHITE);
		Border b2l = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.LIGHT_GRAY);

		Border b1r = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE);
		Border b2r = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY);


		Border b3 = BorderFactory.createCompoundBorder(b2l, b1l);
		Border b4 =	BorderFactory.createCompoundBorder(b1r, b2r);
		Border b5 = BorderFactory.createCompoundBorder(b3, b4);
		Border b6 = BorderFactory.createEmptyBorder(0, 4, 0, 4);
		
		// One-pixel white and light gray lines on each side plus 4 pixels of padding, set on the
		// scroll pane only while a message is visible.
		m_Separators =  BorderFactory.createCompoundBorder(b5, b6);
		
		m_ScrollPane.setBorder(null);

		m_ScrollPane.setOpaque(false);

		m_StatusTextPanel.add(m_StatusLabel);

		m_ScrollPane.getViewport().setOpaque(false);

		
		setBackground(new Color(170, 170, 170));
		add(m_ScrollPane);
		setOpaque(false);
		Timer timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateMessages();
			}
		});
		timer.start();

		m_This = this;
	}

	/**
	 * Passes each new scroll timer to its own listener, which stores it on its first tick so it
	 * can stop itself; this works because the field is set before start().
	 */
	private static Timer m_ScrollTimerPass;

	/**
	 * Removal of expired messages is deferred with invokeLater so the list is not changed while it
	 * is being iterated. With a 10 second timeout, elapsed whole seconds must exceed 10, so the
	 * message goes on the first tick at 11 seconds or later.
	 */
	private void updateMessages() {


		// Check messages for timeouts and show status for round robin
		// messages
		int msgs = 0;
		Iterator<Message> i = m_Messages.iterator();
		while (i.hasNext()) {
			final Message m = i.next();

			if (m.m_Time == 0)
				m.m_Time = System.currentTimeMillis();

			long t = System.currentTimeMillis();
			if (m.m_Timeout > 0) // Negative or zero timeout never elapses
			{
				long d = (t - m.m_Time) / 1000;
				if (d > m.m_Timeout) {
					m.m_Timedout = true;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							final Message rmv = m;
							removeMessage(rmv.m_Text);
						}
					});
				} else
					msgs++;
			} else
				msgs++;
			// Every message is first marked as not showing, so the scroll timer of any message not
			// chosen on this tick stops on its next step.
			m.m_Showing = false;
		}
		if (msgs == 0) {
			setVisible(false);
			m_StatusLabel.setText("");
			m_ScrollPane.setBorder(null);
			return;
		}
		setVisible(true);
		
		m_ScrollPane.setBorder(m_Separators);

		// Find the message that has been shown least times
		LinkedList<Message> l = m_Messages;
		Message min = null;
		// Because msgs is greater than zero, at least one message has not timed out, so min is
		// never null below.
		for (Message m : l) // find first message that is not timedout
		{
			if (!m.m_Timedout) {
				min = m;
				break;
			}
		}
		// Ties keep the earlier message in the list, which gives list order among equally shown
		// messages.
		for (Message m : l) {
			if (!m.m_Timedout) {
				if (m.m_Shown < min.m_Shown)
					min = m;
			}
		}
		min.m_Shown++;
		min.m_Showing = true;

		String text = min.m_Text;

		if (min.m_Priority)
			m_StatusLabel.setForeground(new Color(64, 0, 0));
		else
			m_StatusLabel
					.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
			
		JLabel t = new JLabel(text);
		int w1 = t.getPreferredSize().width;
		min.m_TextWidth = w1;
		// Eight is taken off for the 4 pixels of padding on each side of the separator border.
		int w2 = m_ScrollPane.getSize().width - 8;
		int scrollpanewidth = w2 + 8;

		if (w1 > w2) // Needs scrolling
		{
			// If this message is already scrolling, its label and timer are left as they are;
			// setting m_Showing again keeps the timer running.
			if (min.m_Scrolling == false) {
				min.m_Scrolling = true;
				final Message scroller = min;
				// The leading blanks make the text enter from a gap instead of starting flush.
				String spaces = "          ";
				text = spaces + min.m_Text;
				m_StatusLabel.setText(text);

				m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));

				Timer m_ScrollTimer = new Timer(25, new ActionListener() {
					Timer scrolltimer = null;

					public void actionPerformed(ActionEvent evt) {
						if (scrolltimer == null)
							scrolltimer = m_ScrollTimerPass;

						boolean scrollcont = false;

						// Scrolling continues only while the message is unexpired, chosen on the
						// last tick and still in the current list.
						if (scroller.m_Timedout == false && scroller.m_Showing) {
							if (m_Messages.contains(scroller)) {
								scrollcont = true;
							}
						}

						if (!scrollcont) {
							scrolltimer.stop();
							scroller.m_Scrolling = false;
						} else {
							scroller.m_ScrollPos++;
							// Wraps at the measured text width, which does not include the added
							// spaces.
							if (scroller.m_ScrollPos >= scroller.m_TextWidth)
								scroller.m_ScrollPos = 0;
							m_ScrollPane.getViewport().setViewPosition(
									new Point(scroller.m_ScrollPos, 0));
						}
					}
				});
				m_ScrollTimerPass = m_ScrollTimer;

				m_ScrollTimer.start();
			}
		} else // Does not need scrolling, simply show the label
		{
			m_StatusLabel.setText(text);
			m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));
		}
	}

	private void clearMessages() {
		// A new list is used, so running scroll timers no longer find their message and stop
		// themselves.
		m_Messages = new LinkedList<Message>();
		updateMessages();
	}

	private void createMessage(String text, int timeout, boolean priority) {
		m_Messages.add(new Message(text, timeout, priority));
	}

	/**
	 * Removes only the first message with matching text; duplicates added through setStatus stay.
	 */
	private synchronized void removeMessage(String text) {

		Message m = new Message(text, 0, false);
		if (m_Messages.contains(m)) {
			m_Messages.remove(m);
			updateMessages();
		} else {
			System.out
					.println("GlobalStatusText:removeMessage:message not found:"
							+ text);
		}
	}

	/**
	 * Text of the last message added with timeout 0, which never expires, so the next setStatus
	 * replaces it.
	 */
	private String m_Previous = null;

	private void removePrevious() {
		if (m_Previous == null)
			return;

		removeMessage(m_Previous);
		m_Previous = null;
	}

	static public void setStatus(String status_text) {
		// Defaults to a 10 second timeout.
		setStatus(status_text, 10, false);
	}

	static public void setStatus(String status_text, int timeout_seconds) {
		setStatus(status_text, timeout_seconds, false);
	}

	static public void setStatus(String status_text, int timeout_seconds,
			boolean priority) {
		if (m_This == null)
			return;

		m_This.removePrevious();

		// Only zero is tracked for replacement; negative timeouts, such as -1 for errors, stay
		// until removed by text.
		if (timeout_seconds == 0)
			m_This.m_Previous = status_text;

		m_This.createMessage(status_text, timeout_seconds, priority);

		// Non-priority messages wait up to one second for the next timer tick to show.
		if (priority) {
			// If priority, then update all messages immediately
			m_This.updateMessages();
		}
	}

	static public void removeStatus(String status_text) {
		if (m_This == null)
			return;

		m_This.removeMessage(status_text);
	}

	static public void clearStatus() {
		if (m_This == null)
			return;

		m_This.clearMessages();
	}

	private String m_LastHelp = null;

	public void eventReceived(DentalUnitEvent e) {
		boolean negated = false;
		boolean priority = false;
		boolean clearhelp = false;
		String s = "";

		// Unit reset
		if (e.getWhat() == 13) {
			clearMessages();
			return;
		}

		// Help text
		if (e.getWhat() == 7) {
			if (e.getValue() > 0)
				s = GARREREX.getHelpText(e.getSource().getUnitType(),
						e.getValue());
			else
				clearhelp = true;
		}

		// Error
		if (e.getWhat() == 8
				&& e.getValue() > 0) {
			s = GARREREX.getDiagnosticText(e.getSource().getUnitType(),
					e.getValue());
			priority = true;
		}
		// Error cancelled
		if (e.getWhat() == 9
				&& e.getValue() > 0) {
			s = GARREREX.getDiagnosticText(e.getSource().getUnitType(),
					e.getValue());
			priority = true;
			negated = true;
		}

		// Events that produce no text are ignored, except a help clear, which has no text of its
		// own.
		if (s.trim().length() <= 0 && clearhelp == false)
			return;

		// An error and its cancellation build the same text from the same code, which lets
		// removeStatus match the earlier entry.
		if (priority)
			s = "Dental Unit " + e.getSource().getUnitName() + " Error:" + s;
		else
			s = "Dental Unit " + e.getSource().getUnitName() + " Message:" + s;

		if (negated) {
			removeStatus(s);
		} else {
			if (priority)
				setStatus(s, -1, true);
			else {
				// Here s is only the prefix, so the last help text is looked up by m_LastHelp
				// instead.
				if (clearhelp) {
					// If last helptext has been shown for a longer time,
					// remove it now.
					Iterator<Message> i = m_This.m_Messages.iterator();
					boolean shownenough = false;
					while (i.hasNext()) {
						final Message m = i.next();

						if (m.m_Text.equals(m_LastHelp)) {
							int secsshown = (int) ((System.currentTimeMillis() - m.m_Time) / 1000);
							// A help text shown more than 30 seconds is removed now; otherwise its
							// timeout becomes the rest of 30, so 12 seconds shown gives 18.
							if (secsshown > 30)
								shownenough = true;
							else
								m.m_Timeout = 30 - secsshown;

							break;
						}
					}

					if (shownenough)
						removeStatus(m_LastHelp);

				} else {
					// If helptext matches the same message, do not show it
					// again
					Iterator<Message> i = m_This.m_Messages.iterator();
					boolean alreadyshown = false;
					while (i.hasNext()) {
						final Message m = i.next();
						if (m.m_Text.equals(s)) {
							alreadyshown = true;
							break;
						}
					}

					// m_LastHelp changes only when a new help text is actually added.
					if (!alreadyshown) {
						setStatus(s, 60, false);
						m_LastHelp = s;
					} else
						System.out.println("already showing:" + s);
				}
			}
		}
	}
}
