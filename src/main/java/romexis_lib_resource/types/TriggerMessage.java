/*
 * Plain record of which trigger fired, when, and on which device; all fields start at 0.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

/**
  * An alert raised by a trigger on a device.
  */
public class TriggerMessage implements Serializable {
	public int m_triggerID;
	public long m_timestamp;
	public int m_deviceID;
}
