/*
 * Holds a trigger's ID, type, ergonomics category and first condition in public fields; only the
 * type has a getter.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

/**
  * A trigger: its type (e.g. 100 ergonomics) and first condition.
  */
public class TriggerParameters implements Serializable {
	public int m_triggerID;
	public int m_type;
	public int m_ergoCategory;
	public int m_conditionType1;
	public double m_conditionValue1;

	public int getType() { return m_type; }
}
