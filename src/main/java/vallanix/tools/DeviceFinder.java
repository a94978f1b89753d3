package vallanix.tools;

import java.util.AbstractList;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.IPAddress;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Device;

/**
 * Helper functions that finds certain devices from the device tree.
 */
public class DeviceFinder {
	private DeviceFinder()	{}
	
	
	/**
	 * Gets all dental units from server, or null if the query fails.
	 */
	public static LinkedList<Device> getDentalUnits(IResourceProxy proxy) {
		// Only the device type is set on the query, so every device of that type on the server is
		// returned.
		Device devQuery = new Device();
		devQuery.setDeviceType(2);
		LinkedList<Device> deviceList = null;
		try {
			deviceList = proxy.getDevices(devQuery);
		} catch (Exception e) {
			// A failed query is logged and yields null, not an empty list; callers treat null as
			// "nothing found".
			RxLogWriter.writeLogMsg("DeviceFinder: failed to get devices", e);
		}
		return deviceList;
	}
	
	
	/**
	 * Fetches the dental units from server and finds the one in current room. Returns null if not found.
	 */
	public static Device getDentalUnitInCurRoom(Device curWorkstation, IResourceProxy proxy) {
		LinkedList<Device> devs = getDentalUnits(proxy);
		return getDentalUnitInCurRoom(curWorkstation, devs);
	}
	
	/**
	 * Finds a dental unit in current room from the dental unit list. Returns null if not found.
	 */
	public static Device getDentalUnitInCurRoom(Device curWorkstation, AbstractList<Device> alldevices) {
		if(alldevices == null || curWorkstation == null) return null;
		int roomID = curWorkstation.getRoomID();
		// A workstation without a positive room id never matches, so rooms with id zero or below
		// are not compared.
		if(roomID <= 0) return null;
		Device unit = null;
		for(Device dev : alldevices) {
			// The type filter must match the type queried in getDentalUnits, because callers may
			// pass lists not fetched here.
			if(dev.getDeviceType() == 2 && dev.getRoomID() == roomID) {
				unit = dev;
				// The first unit in list order wins when a room holds several.
				break;
			}
		}
		return unit;
	}
	
	
	/**
	 * Gets the PlanLink device address
	 */
	public static IPAddress getConfiguredPlanlinkAddress(CLocalSettings localSettings, Device clientWS, IResourceProxy proxy) {
		if(localSettings == null || clientWS == null || proxy == null) return null;
		
		//Should we use Planlink at all?
		int enabled = CLocalSettings.getIntVal(51);
		// Values below 1 disable the lookup, so no server query is made.
		if(enabled < 1) return null;
		
		LinkedList<Device> units = getDentalUnits(proxy);
		if(units == null) return null;
		
		Device device = findConfiguredPlanlinkUnit(localSettings, clientWS, units);
		
		IPAddress ip = null;
		if(device != null) {
			String strIp = device.getIpAddress();
			if(strIp != null) {
				ip = IPAddress.parseFromString(strIp, 6811);
			}
		}
		return ip;
	}
	
	/**
	 * Finds a PlanLink device information from the device table.
	 */
	public static Device findConfiguredPlanlinkUnit(CLocalSettings localSettings, Device clientWS, AbstractList<Device> units) {	
		String hostname = CLocalSettings.getStringVal(50, false);
		int portnumber = CLocalSettings.getIntVal(50);
		// With no stored value this reads as -1, which selects matching by host and port instead
		// of by id.
		int deviceId = CLocalSettings.getIntVal(53, -1);
		
		Device selectMe = null;
		boolean noDeviceSelected = false; //is no planlink device configured?
		// Zero means "explicitly none", which also suppresses the room fallback below.
		if(deviceId == 0) {
			noDeviceSelected = true;
		} else if(deviceId > 0) {
			//Find a device that has the same id
			for (Device unit : units) {
				if(unit.getDeviceID() == deviceId) {
					selectMe = unit;
					break;
				}
			}
		} else if(hostname != null){
			for (Device unit : units) {
				String unitHost = unit.getIpAddress();
				if(unitHost == null) continue;
				
				String[] split = unitHost.split(":");
				// Entries without a ":port" part can never match by host.
				if(split.length > 1) {
					// An unparsable port becomes -2, so it matches only if the configured port is
					// also -2.
					int nPort = StrTools.parseInt(split[1], -2);
					//Try to find a device with the same ip and port
					boolean isSameIp = hasDevicesSameIp(hostname, split[0]);
					if(isSameIp && portnumber == nPort) {
						System.out.println("DeviceFinder: no planlink device configured, but found one with the same ip");
						selectMe = unit;
						break;
					}
				}
			}		
		}
		
		//If no device is configured and no device with the same ip, select dental unit in current room (if it exist)
		if(!noDeviceSelected && selectMe == null) {
			selectMe = getDentalUnitInCurRoom(clientWS, units);
			if(selectMe != null)
				System.out.println("DeviceFinder: no planlink configured, but found one in the same room..");
		}
		return selectMe;
	}
	
	
	/**
	 * Checks if these two device addresses point to same ip address.
	 */
	public static boolean hasDevicesSameIp(String localIp, String ipInDb) {
		boolean isSame = StrTools.safeEquals(localIp, ipInDb);
		try {
			if(isSame)
				return isSame;
			
			//Are either one is a localhost? Then we compare just this quickly
			boolean isLocalhost1 = StrTools.safeEquals(localIp, "localhost");
			isLocalhost1 |= StrTools.safeEquals(localIp, "127.0.0.1");
			
			boolean isLocalhost2 = StrTools.safeEquals(ipInDb, "localhost");
			isLocalhost2 |= StrTools.safeEquals(ipInDb, "127.0.0.1");
			
			if(isLocalhost1 && isLocalhost2) {
				isSame = true;
				return isSame;
			}
			
			//Otherwise compare the address in the database with this client's own ip
			String curWsIp = RxTools.getClientIP();
			if(StrTools.safeEquals(curWsIp, ipInDb)) {
				isSame = true;
			}
		} catch (Exception e) {
			isSame = false;
		}
		
		return isSame;
	}
}
