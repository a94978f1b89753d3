/*
 * Keeps the value and the initial value apart, so reset restores the constructor value.
 */
package torrotor.renderer.attributes;

/**
 * A double rendering attribute.
 */
public class DoubleAttr extends Attr {

	private final double m_Initial;
	private double m_Value;

	public DoubleAttr(String name, double value) {
		super(name);
		m_Initial = value;
		m_Value = value;
	}

	public double getValue() {
		return m_Value;
	}

	public void set(double value) {
		m_Value = value;
	}

	public void set(String s) {
		// Bad text throws NumberFormatException and leaves the value as it was.
		m_Value = Double.parseDouble(s.trim());
	}

	public void reset() {
		m_Value = m_Initial;
	}

	public void initialize() {
	}
}
