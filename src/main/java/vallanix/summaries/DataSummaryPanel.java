/*
 * Shows one usage category as a row: its name, the total, the current value, and a bar that
 * appears only after setIndexBarMax gives a limit. The name comes from a fixed table of category
 * codes, and an unknown code shows as the number itself. m_Current keeps the last value so that a
 * new limit can redraw the bar against it.
 */
package vallanix.summaries;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * One usage category of a unit: its name, the current value with a bar towards its limit, and
 * the total.
 */
public class DataSummaryPanel extends JPanel {
	private static final Hashtable<Integer, String> NAMES = new Hashtable<Integer, String>();

	static {
		// The array holds code and name pairs and is read two at a time. Every code string must
		// parse as an integer, or class initialization fails.
		String[] names = { "100", "Unit", "200", "Chair height", "201", "Backrest angle", "202", "Headrest position", "203",
				"Legrest angle", "300", "Operating light", "301", "Suction", "400", "Syringe", "401", "Micromotor", "402",
				"Turbine", "8", "Air motor", "403", "Scaler", "404", "Curing light" };
		for (int i = 0; i < names.length; i += 2)
			NAMES.put(Integer.valueOf(names[i]), names[i + 1]);
	}

	private final int m_Category;
	private final JLabel m_Value = new JLabel("0");
	private final JLabel m_Total = new JLabel("");
	/**
	 * The bar starts hidden with maximum 0, so every value clips to 0 until setIndexBarMax sets a
	 * limit.
	 */
	private final JProgressBar m_Bar = new JProgressBar(0, 0);
	private double m_Current;

	public DataSummaryPanel(int category) {
		m_Category = category;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		JLabel name = new JLabel(NAMES.getOrDefault(category, Integer.toString(category)));
		name.setPreferredSize(new Dimension(130, 20));
		add(name);
		add(m_Total);
		add(m_Value);
		m_Bar.setPreferredSize(new Dimension(80, 12));
		m_Bar.setVisible(false);
		add(m_Bar);
	}

	public int getCategory() {
		return m_Category;
	}

	public void setValue(double value) {
		m_Current = value;
		m_Value.setText(String.format("  %.1f  ", value));
		// The bar is capped at its maximum and truncated to int, so 7.9 shows as 7 against a limit
		// of 10. The label still shows 7.9.
		m_Bar.setValue((int) Math.min(value, m_Bar.getMaximum()));
	}

	public double getValue() {
		return m_Current;
	}

	public void setTotalHoursValue(double hours) {
		m_Total.setText(String.format("%.1f", hours));
	}

	/** Shows the bar from 0 to the limit. */
	public void setIndexBarMax(double max) {
		// The limit is truncated to int. The stored value is then applied again so the bar fits
		// the new range.
		m_Bar.setMaximum((int) max);
		m_Bar.setVisible(true);
		setValue(m_Current);
	}
}
