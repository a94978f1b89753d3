/*
 * Plain device row with getters and setters and no dirty tracking, unlike Person and Address, so
 * changes here are not flagged. CDevice copies its status once and passes room changes through to
 * this row.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the device table: a workstation (type 1) or a dental unit (type 2) in a room.
 * Status 1 is ready.
 */
public class Device implements Serializable {
	private int m_DeviceID;
	private String m_DeviceName;
	private int m_DeviceType;
	private int m_DeviceSubType;
	private String m_IpAddress;
	private int m_RoomID;
	private String m_SerialNumber;
	private String m_FirmwareVersion;
	/**
	 * Read once by the CDevice constructor as its starting monitoring status; later sets here do
	 * not change that copy.
	 */
	private int m_Status;
	private int m_UpdatedBy;

	public int getDeviceID() { return m_DeviceID; }
	public void setDeviceID(int v) { m_DeviceID = v; }
	public String getDeviceName() { return m_DeviceName; }
	public void setDeviceName(String v) { m_DeviceName = v; }
	public int getDeviceType() { return m_DeviceType; }
	public void setDeviceType(int v) { m_DeviceType = v; }
	public int getDeviceSubType() { return m_DeviceSubType; }
	public void setDeviceSubType(int v) { m_DeviceSubType = v; }
	/** host, or host:port */
	public String getIpAddress() { return m_IpAddress; }
	public void setIpAddress(String v) { m_IpAddress = v; }
	public int getRoomID() { return m_RoomID; }
	/**
	 * CDevice.setRoomID writes here, so a room change made through the wrapper changes this row.
	 */
	public void setRoomID(int v) { m_RoomID = v; }
	public String getSerialNumber() { return m_SerialNumber; }
	public void setSerialNumber(String v) { m_SerialNumber = v; }
	public String getFirmwareVersion() { return m_FirmwareVersion; }
	public void setFirmwareVersion(String v) { m_FirmwareVersion = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
}
