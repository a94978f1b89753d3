/*
 * Carries the protocol version so that a client and a server can compare theirs; toString gives
 * 1.0 for these constants.
 */
package obrera.tools;

import java.io.Serializable;

/**
 * Protocol version of the license manager; client and server must have the same one.
 */
public class LicenseManagerVersion implements Serializable {
	private static final int MAJOR = 1;
	private static final int MINOR = 0;
	private final int m_Major = MAJOR;
	private final int m_Minor = MINOR;

	public boolean isEqual(LicenseManagerVersion v) {
		// A null version never matches.
		return v != null && v.m_Major == m_Major && v.m_Minor == m_Minor;
	}

	public String toString() {
		return m_Major + "." + m_Minor;
	}
}
