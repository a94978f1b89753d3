/*
 * Stand-in for a compact dental unit and its unit proxy (a device and its server that can't be
 * had here): an RMI registry on a port of this machine binds "garrerex-proxy". The unit keeps its
 * user and configuration settings and its firmware, a Motorola S-record image that it takes only
 * when every record's checksum holds; its firmware version is the text of the image's S0 record.
 * Calls the stand-in has no answer for fail.
 * Start: java -cp CLASSES garrerex_proxy.CompactUnitStandIn port=6811 [name=NAME]
 */
package garrerex_proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HexFormat;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.UnitConnection;

import garrerex_client.CompactSettingsFactory;

import garrerex_shared.DentalUnitProxy;

public class CompactUnitStandIn implements DentalUnitProxy, CompactUnitDevice {
	private static final int CHUNK = 4096;
	private final Registry m_Registry;
	private final CompactUnitDevice m_Stub;
	private final String m_Name;
	private final CompactSettingsFactory m_Factory = new CompactSettingsFactory();
	private byte[] m_UserSettings = new byte[374];
	private byte[] m_ConfigSettings = new byte[0];
	private String m_Firmware = "1.0";
	private ByteArrayOutputStream m_Image;

	public CompactUnitStandIn(int port, String name) throws Exception {
		m_Name = name;
		m_Registry = LocateRegistry.createRegistry(port);
		UnicastRemoteObject.exportObject(this, port);
		m_Stub = (CompactUnitDevice) UnicastRemoteObject.toStub(this);
		m_Registry.rebind("garrerex-proxy", this);
	}

	public void close() throws Exception {
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	public UnitConnection getConnection(int refId) {
		CompactUnitDevice device = m_Stub;
		return () -> (DentalUnit) Proxy.newProxyInstance(DentalUnit.class.getClassLoader(), new Class<?>[] { DentalUnit.class },
				new Unit(device));
	}

	public synchronized Object call(String method, Object[] args) throws Exception {
		switch (method) {
		case "getUnitName": return m_Name;
		case "getFirmwareVersion": return m_Firmware;
		case "getUserSettings": return m_Factory.createUserSettings(m_UserSettings, 1, m_Firmware);
		case "getConfigurationSettings": return m_Factory.createConfigurationSettings(m_ConfigSettings, 1, m_Firmware);
		case "setSettings":
			call("setConfigurationSettings", new Object[] { args[1] });
			// fall through
		case "setUserSettings":
			if (args[0] != null)
				m_UserSettings = m_Factory.createUserSettings(((DentalUnitSettings) args[0]).getSettings(), 1, m_Firmware).getSettings();
			return null;
		case "setConfigurationSettings":
			if (args[0] != null)
				m_ConfigSettings = ((DentalUnitSettings) args[0]).getSettings();
			return null;
		case "isFirmwareCompatible": return imageVersion((byte[]) args[0]) != null;
		case "beginFirmware": m_Image = new ByteArrayOutputStream(); return null;
		case "writeFirmware": m_Image.write((byte[]) args[0]); return null;
		case "endFirmware":
			String version = imageVersion(m_Image.toByteArray());
			if (version == null)
				throw new Exception("Invalid firmware image");
			return m_Firmware = version;
		}
		throw new UnsupportedOperationException("The compact unit stand-in has no " + method);
	}

	/** The S0 text of an S-record image whose records all check, or null. */
	static String imageVersion(byte[] image) {
		String version = null;
		try {
			for (String line : new String(image, StandardCharsets.ISO_8859_1).split("\r?\n")) {
				if (line.isEmpty())
					continue;
				byte[] b = HexFormat.of().parseHex(line.substring(2));
				int sum = 0;
				for (byte x : b)
					sum += x & 0xff;
				if (line.charAt(0) != 'S' || b.length < 4 || (b[0] & 0xff) != b.length - 1 || (sum & 0xff) != 0xff)
					return null;
				if (line.charAt(1) == '0')
					version = new String(b, 3, b.length - 4, StandardCharsets.ISO_8859_1).trim();
			}
		} catch (RuntimeException e) {
			return null;
		}
		return version;
	}

	/** The client's unit: listeners and streams stay on the client, the rest goes to the unit. */
	private static class Unit implements InvocationHandler, Serializable {
		private final CompactUnitDevice m_Device;
		private transient ArrayList<DentalUnitEventListener> m_Listeners;

		Unit(CompactUnitDevice device) {
			m_Device = device;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m_Listeners == null)
				m_Listeners = new ArrayList<DentalUnitEventListener>();
			switch (m.getName()) {
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			case "toString": return "compact unit";
			case "getUnitType": return 1;
			case "getUnitAddress": return m_Device.toString();
			case "getUIFactory": return null;
			case "initialize": case "closeConnection": case "postUpdateEvents": return null;
			case "addEventListener": m_Listeners.add((DentalUnitEventListener) args[0]); return null;
			case "removeEventListener": m_Listeners.remove(args[0]); return null;
			case "removeAlllEventListeners": m_Listeners.clear(); return null;
			case "isFirmwareCompatible": return m_Device.call(m.getName(), new Object[] { ((InputStream) args[0]).readAllBytes() });
			case "updateUnitFirmware": updateFirmware(((InputStream) args[0]).readAllBytes(), (FirmwareUpdateListener) args[1]); return null;
			case "setSettings": case "setUserSettings": case "setConfigurationSettings":
				try {
					m_Device.call(m.getName(), args);
				} catch (Exception e) {
					post((DentalUnit) proxy, 121);
					throw e;
				}
				post((DentalUnit) proxy, 120);
				return null;
			}
			return m_Device.call(m.getName(), args);
		}

		private void post(DentalUnit unit, int what) {
			DentalUnitEvent event = new DentalUnitEvent(unit, what, 0, false);
			for (DentalUnitEventListener l : new ArrayList<DentalUnitEventListener>(m_Listeners))
				l.eventReceived(event);
		}

		private void updateFirmware(byte[] image, FirmwareUpdateListener listener) throws Exception {
			m_Device.call("beginFirmware", null);
			for (int at = 0; at < image.length; at += CHUNK) {
				if (!listener.updateProgressed(at, image.length, "Transferring", true, true)) {
					listener.updateProgressed(at, image.length, "Update cancelled", false, false);
					return;
				}
				m_Device.call("writeFirmware", new Object[] { java.util.Arrays.copyOfRange(image, at, Math.min(image.length, at + CHUNK)) });
			}
			try {
				String version = (String) m_Device.call("endFirmware", null);
				listener.updateProgressed(image.length, image.length, "Firmware " + version + " updated", false, true);
			} catch (Exception e) {
				listener.updateProgressed(image.length, image.length, "Update failed: " + e.getMessage(), false, false);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 6811;
		String name = "Compact unit";
		for (String arg : args) {
			if (arg.startsWith("port=")) port = Integer.parseInt(arg.substring(5));
			if (arg.startsWith("name=")) name = arg.substring(5);
		}
		new CompactUnitStandIn(port, name);
		System.out.println("Compact unit stand-in: garrerex-proxy bound on localhost:" + port);
	}
}
