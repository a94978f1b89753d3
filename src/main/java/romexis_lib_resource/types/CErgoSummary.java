/*
 * Holds one unit's usage value in one category; the constructor sets only the category and unit,
 * so m_date stays 0, a sum, until it is set.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

/**
  * A usage summary of a dental unit in one category (100 unit, 200-203 chair, 300 operating light,
  * 301 suction, 400 syringe, others instrument codes) on a day, or summed over days.
  */
public class CErgoSummary implements Serializable {
	public int m_category;
	public int m_unitID;
	/** YYYYMMDD; 0 for a sum */
	public int m_date;
	public double m_value1;

	public CErgoSummary(int category, int unitID) {
		m_category = category;
		m_unitID = unitID;
	}
}
