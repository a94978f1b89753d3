/*
 * Base of the typed attributes: the name is fixed and serves as the key in Context, while each
 * subclass keeps its own value, its initial value and its text parsing.
 */
package torrotor.renderer.attributes;

/**
 * A named rendering attribute kept in a Context. set(String) takes the value as text.
 */
public abstract class Attr {

	private final String m_Name;

	public Attr(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	public abstract void set(String s);

	/** back to the initial value. */
	public abstract void reset();

	/** applies the value after the context is set up. */
	public abstract void initialize();
}
