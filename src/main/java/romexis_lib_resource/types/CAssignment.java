/*
 * Holds a provider, an end date and a primary flag for one assignment, all fixed at construction,
 * and turns the end date into display text through RxTimeTools.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

import ralradex.tools.RxTimeTools;

/**
 * A provider assigned to a patient, until an end date (yyyymmdd, 0 for none); one of a patient's
 * assignments is the primary one.
 */
public class CAssignment implements Serializable {
	private CPerson m_Provider;
	private int m_EndDate;
	private int m_IsPrimary;

	public CAssignment(CPerson provider, int endDate, int isPrimary) {
		m_Provider = provider;
		m_EndDate = endDate;
		m_IsPrimary = isPrimary;
	}

	public CPerson getProvider() { return m_Provider; }
	public int getEndDate() { return m_EndDate; }
	public int getIsPrimary() { return m_IsPrimary; }

	/** The end date as text, empty when there is none. */
	public String getAssignmentEndDate() {
		// Any end date of 0 or below gives "", so RxTimeTools is only called for a positive date.
		return m_EndDate > 0 ? RxTimeTools.formatDate(m_EndDate) : "";
	}
}
