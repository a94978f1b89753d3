/*
 * Wraps a GraphPanel with zoom and freeze buttons and feeds it ergonomics events. In live mode a
 * Swing timer moves the graph's position to the current date and time every second, and addEvent
 * appends events. setData stops the timer and shows a given list ending at its last event. The
 * event list is always replaced, never changed in place, so a list the graph was already given
 * never changes under it.
 */
package vallanix.monitoring;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import ralradex.tools.RxTimeTools;

import romexis_lib_resource.types.ErgoEvent;

/**
 * The ergonomics graph of a unit with its zoom and freeze buttons: either live, showing the events
 * added while monitoring with the view following the clock, or a set of stored events.
 */
public class ErgoGraphPanel extends JPanel {
	private final GraphPanel m_Graph = new GraphPanel();
	private final JPanel m_Buttons = new JPanel();
	private final JToggleButton m_Freeze = new JToggleButton("||");
	private LinkedList<ErgoEvent> m_Events = new LinkedList<ErgoEvent>();
	/**
	 * A Swing timer, so followClock runs on the event dispatch thread every 1000 ms once started.
	 */
	private final Timer m_Clock = new Timer(1000, e -> followClock());
	private int m_UnitType;

	public ErgoGraphPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		m_Buttons.setLayout(new BoxLayout(m_Buttons, BoxLayout.X_AXIS));
		// "+" calls zoomInOut(false) and "-" calls zoomInOut(true).
		m_Buttons.add(new JButton(new Action("+", () -> m_Graph.zoomInOut(false))));
		m_Buttons.add(new JButton(new Action("-", () -> m_Graph.zoomInOut(true))));
		m_Buttons.add(new JButton(new Action("1:1", m_Graph::resetZoom)));
		m_Freeze.addActionListener(e -> m_Graph.setFreeze(m_Freeze.isSelected()));
		m_Buttons.add(m_Freeze);
		add(m_Buttons);
		add(m_Graph);
	}

	private static class Action extends AbstractAction {
		private final Runnable m_Run;

		Action(String name, Runnable run) {
			super(name);
			m_Run = run;
		}

		public void actionPerformed(ActionEvent e) {
			m_Run.run();
		}
	}

	public void setUnitType(int unitType) {
		m_UnitType = unitType;
		m_Graph.setUnitType(unitType);
	}

	public int getUnitType() {
		return m_UnitType;
	}

	public void setButtonPanelVisible(boolean visible) {
		m_Buttons.setVisible(visible);
	}

	public void addErgoGraphListener(IErgoGraphListener listener) {
		m_Graph.addErgoGraphListener(listener);
	}

	/** Starts the live view of the unit; clear drops the events shown so far. */
	public void startMonitoring(String unitName, boolean clear) {
		if (clear)
			clearData(false);
		m_Graph.setToolTipText(unitName);
		// The position is set at once instead of waiting a second for the first tick.
		followClock();
		m_Clock.start();
	}

	public void stopMonitoring() {
		m_Clock.stop();
	}

	public synchronized void addEvent(ErgoEvent event) {
		// A new list is built with the event appended and then swapped in, so the list passed to
		// m_Graph earlier is never modified.
		LinkedList<ErgoEvent> events = new LinkedList<ErgoEvent>(m_Events);
		events.add(event);
		m_Events = events;
		m_Graph.update(m_Events);
	}

	/** Shows the events, the view ending at the last of them. */
	public synchronized void setData(LinkedList<ErgoEvent> events) {
		stopMonitoring();
		// The caller's list is kept without a copy; a later addEvent copies it before appending.
		m_Events = events;
		if (!events.isEmpty()) {
			long last = events.getLast().m_DateTime;
			// m_DateTime keeps the date in its high 32 bits and the time in its low 32 bits, so
			// the shift gives the date and the int cast gives the time.
			m_Graph.setPos((int) (last >> 32), (int) last);
		}
		m_Graph.update(m_Events);
	}

	/** Empties the graph; repaint shows the empty graph at once. */
	public synchronized void clearData(boolean repaint) {
		// A new list rather than clear(), for the same reason as in addEvent.
		m_Events = new LinkedList<ErgoEvent>();
		m_Graph.update(m_Events);
		if (repaint)
			repaint();
	}

	private void followClock() {
		m_Graph.setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
		m_Graph.repaint();
	}
}
