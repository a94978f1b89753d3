/*
 * Plain holder of one session's workstation, user and patient as public fields, each null until
 * set.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

import romexis_lib_resource.typesg.Device;

/**
  * An open client session: the workstation it runs on, its user and its open patient
  * (null when none).
  */
public class CSessionData implements Serializable {
	public Device m_ClientPC;
	public CUser m_CUser;
	public CPatient m_CPatient;
}
