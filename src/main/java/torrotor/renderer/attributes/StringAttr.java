/*
 * Keeps text as it is: set(String) stores it without parsing or trimming, null included, and reset
 * returns to the constructor value.
 */
package torrotor.renderer.attributes;

/**
 * A String rendering attribute.
 */
public class StringAttr extends Attr {

	private final String m_Initial;
	private String m_Value;

	public StringAttr(String name, String value) {
		super(name);
		m_Initial = value;
		m_Value = value;
	}

	public String getValue() {
		return m_Value;
	}

	public void set(String value) {
		m_Value = value;
	}

	public void reset() {
		m_Value = m_Initial;
	}

	public void initialize() {
	}
}
