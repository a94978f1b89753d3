/*
 * Wraps a Device and keeps a separate status for the monitoring view. That status starts as the
 * device's own and can then be set apart from it. All other getters, and setRoomID, pass straight
 * through to the wrapped row.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

import romexis_lib_resource.typesg.Device;

/**
  * A device with the status the monitoring shows for it: for a workstation 1 free, 2 session,
  * 4 user logged in, 5 patient open; it starts from the device's own status.
  */
public class CDevice implements Serializable {
	private Device m_Device;
	private int m_DeviceStatus;

	public CDevice(Device device) {
		m_Device = device;
		// The status is copied once here, so later changes to the Device's status do not reach
		// m_DeviceStatus; a null device fails at this line.
		m_DeviceStatus = device.getStatus();
	}

	public Device getDevice() { return m_Device; }
	public void setDevice(Device device) { m_Device = device; }
	public int getDeviceStatus() { return m_DeviceStatus; }
	public void setDeviceStatus(int status) { m_DeviceStatus = status; }

	public int getDeviceID() { return m_Device.getDeviceID(); }
	public String getDeviceName() { return m_Device.getDeviceName(); }
	public int getDeviceType() { return m_Device.getDeviceType(); }
	public String getFirmwareVersion() { return m_Device.getFirmwareVersion(); }
	public String getIpAddress() { return m_Device.getIpAddress(); }
	public int getRoomID() { return m_Device.getRoomID(); }
	public void setRoomID(int roomID) { m_Device.setRoomID(roomID); }
}
