/*
 * Also the base of ChoiceAttr; reset returns to the constructor value.
 */
package torrotor.renderer.attributes;

/**
 * A int rendering attribute.
 */
public class IntAttr extends Attr {

	private final int m_Initial;
	private int m_Value;

	public IntAttr(String name, int value) {
		super(name);
		m_Initial = value;
		m_Value = value;
	}

	public int getValue() {
		return m_Value;
	}

	public void set(int value) {
		m_Value = value;
	}

	public void set(String s) {
		// Surrounding spaces are trimmed; any other bad text throws NumberFormatException and
		// leaves the value unchanged.
		m_Value = Integer.parseInt(s.trim());
	}

	public void reset() {
		m_Value = m_Initial;
	}

	public void initialize() {
	}
}
