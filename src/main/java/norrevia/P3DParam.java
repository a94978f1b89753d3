/*
 * Value holder set only by its constructor: an ID with a number and a text, returned as given.
 */
package norrevia;

/**
 * One image parameter of a 3D exposure: its ID (a NorreVia PTAG_ number) with a number or a text.
 */
public class P3DParam {
	private int m_id;
	private double m_value;
	private String m_str;

	public P3DParam(int id, double value, String str) {
		m_id = id;
		m_value = value;
		m_str = str;
	}

	public int getID() {
		return m_id;
	}

	public double getValue() {
		return m_value;
	}

	public String getString() {
		return m_str;
	}
}
