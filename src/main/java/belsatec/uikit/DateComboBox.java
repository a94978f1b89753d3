/*
 * Date input made of day, month and year combo boxes, read and written as a yyyymmdd integer.
 * Every user change in any box notifies the registered listeners, with the event source set to
 * this panel. Filling or setting the boxes from code raises m_Updating, and while it is raised the
 * shared action listener does not notify anyone, so only user picks reach listeners. With
 * allowEmpty each box starts with an empty string entry at index 0.
 */
package belsatec.uikit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Date input of three combo boxes (day, month, year). Dates are ints yyyymmdd; with allowEmpty
 * each box also has an empty entry, and an incomplete date reads as 0.
 */
public class DateComboBox extends JPanel
{
	private final JComboBox							m_Day		= new JComboBox();
	private final JComboBox							m_Month		= new JComboBox();
	private final JComboBox							m_Year		= new JComboBox();
	private final boolean							m_AllowEmpty;
	private final LinkedList<DateChangedListener>	m_Listeners	= new LinkedList<DateChangedListener>();
	/**
	 * True while the boxes are changed from code; the action listener fires no DateChangedEvent
	 * while it is set.
	 */
	private boolean									m_Updating;

	/** Years from 1900 to the current one. */
	public DateComboBox(boolean allowEmpty)
	{
		this(1900, Calendar.getInstance().get(Calendar.YEAR), true, allowEmpty);
	}

	public DateComboBox(int firstYear, int lastYear, boolean enabled)
	{
		this(firstYear, lastYear, enabled, false);
	}

	public DateComboBox(int firstYear, int lastYear, boolean enabled, boolean allowEmpty)
	{
		m_AllowEmpty = allowEmpty;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_Updating = true;
		fill(m_Day, 1, 31);
		fill(m_Month, 1, 12);
		fill(m_Year, firstYear, lastYear);
		m_Updating = false;
		// One listener serves all three boxes, so a change of day, month or year each fires its
		// own event.
		ActionListener changed = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (!m_Updating) {
					DateChangedEvent event = new DateChangedEvent(DateComboBox.this);
					for (DateChangedListener l : m_Listeners) {
						l.dateChanged(event);
					}
				}
			}
		};
		for (JComboBox box : new JComboBox[] { m_Day, m_Month, m_Year }) {
			box.setEnabled(enabled);
			box.addActionListener(changed);
			add(box);
		}
	}

	private void fill(JComboBox box, int first, int last)
	{
		// The old selection is remembered so refilling, for example with a new year range, tries
		// to keep it; removeAllItems alone would reset it.
		Object selected = box.getSelectedItem();
		box.removeAllItems();
		if (m_AllowEmpty) {
			// The empty entry goes first, so index 0 stands for "no value", which setDateInt
			// relies on.
			box.addItem("");
		}
		for (int n = first; n <= last; n++) {
			box.addItem(Integer.valueOf(n));
		}
		if (selected != null) {
			box.setSelectedItem(selected);
		}
	}

	public void setYearRange(int firstYear, int lastYear)
	{
		m_Updating = true;
		fill(m_Year, firstYear, lastYear);
		m_Updating = false;
	}

	public void addDateChangedListener(DateChangedListener listener)
	{
		m_Listeners.add(listener);
	}

	/** The date as yyyymmdd, 0 when a part is empty. */
	public int getDateInt()
	{
		Object d = m_Day.getSelectedItem();
		Object m = m_Month.getSelectedItem();
		Object y = m_Year.getSelectedItem();
		// The empty string entry is not an Integer, so any empty box makes the date 0.
		if (!(d instanceof Integer) || !(m instanceof Integer) || !(y instanceof Integer)) {
			return 0;
		}
		// Year, month and day fill separate decimal digits: year Y, month 3 and day 5 give Y *
		// 10000 + 305.
		return ((Integer) y) * 10000 + ((Integer) m) * 100 + ((Integer) d);
	}

	/** Selects the date yyyymmdd (0 empties the boxes when they allow it); no event is fired. */
	public void setDateInt(int date)
	{
		m_Updating = true;
		// With no empty entries, 0 leaves the boxes as they are.
		if (date == 0) {
			if (m_AllowEmpty) {
				m_Day.setSelectedIndex(0);
				m_Month.setSelectedIndex(0);
				m_Year.setSelectedIndex(0);
			}
		}
		else {
			m_Year.setSelectedItem(Integer.valueOf(date / 10000));
			// The yyyymmdd value is split by division: / 10000 gives the year, / 100 % 100 the
			// month, and % 100 the day.
			m_Month.setSelectedItem(Integer.valueOf(date / 100 % 100));
			m_Day.setSelectedItem(Integer.valueOf(date % 100));
		}
		m_Updating = false;
	}

	public void setDate(Calendar date)
	{
		// Calendar.MONTH counts from 0, hence the + 1 to get months 1..12.
		setDateInt(date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100
				+ date.get(Calendar.DAY_OF_MONTH));
	}
}
