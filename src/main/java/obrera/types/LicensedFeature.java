/*
 * Pairs a feature code with a user count; both fields are set only by the constructor and have no
 * setters, so the values stay as given.
 */
package obrera.types;

import java.io.Serializable;

/**
 * A module or feature code of a license with the user count of its module.
 */
public class LicensedFeature implements Serializable {
	private FeatureCode m_FeatureCode;
	private int m_NumberUsers;

	public LicensedFeature(FeatureCode featureCode, int numberUsers) {
		m_FeatureCode = featureCode;
		m_NumberUsers = numberUsers;
	}

	public FeatureCode getFeatureCode() { return m_FeatureCode; }
	public int getNumberUsers() { return m_NumberUsers; }
}
