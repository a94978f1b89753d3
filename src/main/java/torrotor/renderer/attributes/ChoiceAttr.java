/*
 * Keeps the chosen label's index as the inherited int value.
 */
package torrotor.renderer.attributes;

/**
 * A rendering attribute that takes one of a list of named choices.
 */
public class ChoiceAttr extends IntAttr {

	private final String[] m_Labels;

	public ChoiceAttr(String name, String[] labels, int value) {
		super(name, value);
		m_Labels = labels;
	}

	public void set(String s) {
		// Labels must match exactly, case included; no match leaves the value unchanged, and with
		// repeated labels the last match wins.
		for (int i = 0; i < m_Labels.length; i++) {
			if (m_Labels[i].equals(s)) {
				set(i);
			}
		}
	}
}
