/*
 * Describes how a parameter's value is bounded and shown: either a number between min and max with
 * units, or an index into a list of choice labels.
 */
package garrerex;

import java.io.Serializable;

/** Description of a unit or instrument parameter: a number range with units, or a list of choices. */
public class ParameterInfo implements Serializable {
	private int m_Name;
	private boolean m_Instrument;
	private String m_Label;
	private int m_Min;
	private int m_Max;
	private String m_Units;
	private String[] m_Choices;

	public ParameterInfo(int name, boolean instrument, String label, int min, int max, String units) {
		m_Name = name;
		m_Instrument = instrument;
		m_Label = label;
		m_Min = min;
		m_Max = max;
		m_Units = units;
	}

	/** The value is the index of the choice. */
	public ParameterInfo(int name, boolean instrument, String label, String[] choices) {
		// Three choices give min 0, max 2 and empty units; format then shows the choice text.
		this(name, instrument, label, 0, choices.length - 1, "");
		m_Choices = choices;
	}

	public int getParameterName() { return m_Name; }
	public boolean isInstrumentParameter() { return m_Instrument; }
	public String getLabel() { return m_Label; }

	/** The value as shown: the choice, or the number with its units. */
	public String format(int value) {
		if (m_Choices != null)
			return value >= 0 && value < m_Choices.length ? m_Choices[value] : "?";
		// With units mm, 5 shows as 5 mm; with empty units it shows as 5.
		return value + (m_Units.length() > 0 ? " " + m_Units : "");
	}
}
