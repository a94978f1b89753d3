/*
 * Plain record with public fields and no constructor, so each field starts at 0 or null until the
 * caller fills it.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

/**
  * An entry of a dental unit's service history: when, by whom (person ID) and what was done.
  */
public class CMaintenanceEntry implements Serializable {
	public int m_unitID;
	public int m_date;
	public int m_time;
	public int m_personID;
	public String m_text;
}
