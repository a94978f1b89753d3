/*
 * Orders devices by name, ignoring case. A null name sorts as the text "null".
 */
package vallanix.tools;

import java.util.Comparator;

import romexis_lib_resource.typesg.Device;

/** Orders devices by name, ignoring case. */
public class DeviceComparator implements Comparator<Device> {
	public int compare(Device d1, Device d2) {
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(d1.getDeviceName()), String.valueOf(d2.getDeviceName()));
	}
}
