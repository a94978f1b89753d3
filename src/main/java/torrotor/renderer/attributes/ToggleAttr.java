/*
 * reset returns to the constructor value.
 */
package torrotor.renderer.attributes;

/**
 * A boolean rendering attribute.
 */
public class ToggleAttr extends Attr {

	private final boolean m_Initial;
	private boolean m_Value;

	public ToggleAttr(String name, boolean value) {
		super(name);
		m_Initial = value;
		m_Value = value;
	}

	public boolean getValue() {
		return m_Value;
	}

	public void set(boolean value) {
		m_Value = value;
	}

	public void set(String s) {
		// Only "true" in any letter case gives true; anything else, including " true" with a
		// space, gives false.
		m_Value = Boolean.parseBoolean(s);
	}

	public void reset() {
		m_Value = m_Initial;
	}

	public void initialize() {
	}
}
