/*
 * Static helpers over the server proxies: reading launch targets and picking the configured one,
 * saving workstation settings, fetching the configured DICOM node, and turning person and device
 * IDs into names. Name lookups use a resource proxy kept in a static field, so setResourceProxy
 * must be called first. Read failures are logged and become empty lists, null or the plain ID
 * instead of exceptions; only updateSetting lets its exception reach the caller.
 */
package belsatec.tools;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDicomAe;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Person;

/**
 * Database helpers shared by the modules: workstation settings, launch targets, DICOM nodes and
 * names of persons and devices.
 */
public class DbTools {
	/**
	 * Shared by every caller in the process; while it is null, getName and getDeviceName fail
	 * inside their try blocks and fall back to the ID.
	 */
	private static IResourceProxy s_ResourceProxy;

	private DbTools() {
	}

	/** The proxy that getName and getDeviceName look names up with. */
	public static void setResourceProxy(IResourceProxy resourceProxy) {
		s_ResourceProxy = resourceProxy;
	}

	/**
	 * Saves a setting of the workstation clientWsID to the server, then into the local settings.
	 */
	public static void updateSetting(IBaseProxy proxy, CLocalSettings settings, int settingID, int clientWsID,
			LocalSetting setting) throws Exception {
		// The server is written first; if it throws, the local setting is left unchanged and the
		// exception goes to the caller.
		proxy.updateLocalSetting(clientWsID, settingID, setting);
		CLocalSettings.setSetting(settingID, setting);
	}

	/**
	 * The launch targets of a module (moduleID 0: of all modules). Empty when the server can't be
	 * read.
	 */
	public static LinkedList<LaunchTarget> getLaunchTargets(IBaseProxy proxy, int moduleID) {
		LinkedList<LaunchTarget> targets = new LinkedList<LaunchTarget>();
		try {
			// A failure at any point is logged, and the targets collected up to then are returned.
			for (LaunchTarget t : proxy.getLaunchTargets()) {
				if (moduleID == 0 || t.getModuleID() == moduleID) {
					targets.add(t);
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DbTools: getLaunchTargets failed", e);
		}
		return targets;
	}

	/**
	 * The target of the module named by the workstation setting settingID; without that setting the
	 * module's first target. Null when there is none.
	 */
	public static LaunchTarget getDefaultLaunchTarget(IBaseProxy proxy, int moduleID, Component parent,
			CLocalSettings settings, int settingID) {
		LinkedList<LaunchTarget> targets = getLaunchTargets(proxy, moduleID);
		String name = settings.getStringVal(settingID);
		for (LaunchTarget t : targets) {
			// An empty or missing setting takes the first target; a name that matches no target
			// gives null, not a fallback.
			if (name == null || name.length() == 0 || name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The DICOM node whose ID the global setting settingID holds. When none is set or it can't be
	 * read, null, and a message on parent (when not null) titled title.
	 */
	public static CDicomAe getDicomAE(IImagingProxy proxy, Component parent, int settingID, String title) {
		CDicomAe ae = null;
		// An ID of 0 or below counts as no node set, and the server is not asked.
		int aeID = RxSettings.getGN(settingID, 0);
		if (aeID > 0) {
			try {
				ae = proxy.getCDicomAe(aeID);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("DbTools: getDicomAE " + aeID + " failed", e);
			}
		}
		// The warning shows both when no ID is set and when the lookup failed or found nothing.
		if (ae == null && parent != null) {
			JOptionPane.showMessageDialog(parent, ResImg.MSG_DICOM_NODE_NOT_DEFINED, title, JOptionPane.WARNING_MESSAGE);
		}
		return ae;
	}

	/** First and last name of the person, or the ID when it can't be looked up. */
	public static String getName(int personID) {
		try {
			Person query = new Person();
			query.setPersonID(personID);
			LinkedList<Person> persons = s_ResourceProxy.selectPerson(query);
			// Only the first match is used; an empty result falls through to the ID, e.g. "42" for
			// person 42.
			if (persons != null && !persons.isEmpty()) {
				Person p = persons.getFirst();
				return p.getFirstName() + " " + p.getLastName();
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DbTools: getName " + personID + " failed", e);
		}
		return String.valueOf(personID);
	}

	/** Name of the device, or the ID when it can't be looked up. */
	public static String getDeviceName(int deviceID) {
		try {
			Device query = new Device();
			query.setDeviceID(deviceID);
			LinkedList<Device> devices = s_ResourceProxy.getDevices(query);
			if (devices != null && !devices.isEmpty()) {
				return devices.getFirst().getDeviceName();
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DbTools: getDeviceName " + deviceID + " failed", e);
		}
		return String.valueOf(deviceID);
	}
}
