/*
 * Polls a device list and the diagnostic events of one target, and tells listeners through the
 * Poll base class when either list seems to have changed. The timer's updateData reloads both
 * lists and compares each with the list it held before: event 0 carries the devices, event 1 the
 * events. setPollTarget sets the device, the group and the date range that later polls keep using,
 * and fetches at once. Every server call here takes the shared m_Semaphore. Person names are
 * cached per ID.
 */
package vallanix.diagnostics;

import java.awt.Frame;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DeviceGroup;
import romexis_lib_resource.typesg.DiagnosticEvent;
import romexis_lib_resource.typesg.Person;

/**
 * Polls the devices and the diagnostic events of the target (a device, a group or all devices,
 * between two dates). Events: 0 the device list changed, 1 the event list changed.
 */
public class DiagnosticsPoll extends Poll {
	private LinkedList<Device> m_Devices;
	private LinkedList<DeviceGroup> m_Groups;
	private LinkedList<DiagnosticEvent> m_Events;
	private Device m_Device;
	private DeviceGroup m_Group;
	private int m_FromDate, m_UntilDate;
	/**
	 * Person ID to display name; a Hashtable, so each get and put is synchronized.
	 */
	private final Hashtable<Integer, String> m_UserNames = new Hashtable<Integer, String>();

	public DiagnosticsPoll(Frame frame, IResourceProxy resProxy) {
		super(frame, resProxy, DEFAULT_POLL_CYCLE);
	}

	@Override
	protected void updateData() {
		// The old list is kept first, because getDeviceListFromDB replaces m_Devices before the
		// comparison.
		LinkedList<Device> devices = m_Devices;
		if (changed(devices, getDeviceListFromDB()))
			firePollEvent(new PollEvent(this, 0, m_Devices));
		LinkedList<DiagnosticEvent> events = m_Events;
		if (changed(events, fetchEvents()))
			firePollEvent(new PollEvent(this, 1, m_Events));
	}

	/** Whether the lists differ in length or in the IDs of their last elements. */
	private static boolean changed(LinkedList<?> before, LinkedList<?> after) {
		// Null against a list counts as a change; two nulls do not.
		if (before == null || after == null)
			return before != after;
		if (before.size() != after.size())
			return true;
		// Equal sizes and both lists empty: no change.
		if (after.isEmpty())
			return false;
		// Only the last elements are compared, so a change in an earlier element with the same
		// size and the same last element goes unreported.
		Object b = before.getLast(), a = after.getLast();
		if (a instanceof Device)
			return ((Device) a).getDeviceID() != ((Device) b).getDeviceID() || !String.valueOf(((Device) a).getDeviceName()).equals(((Device) b).getDeviceName());
		return ((DiagnosticEvent) a).getEventID() != ((DiagnosticEvent) b).getEventID();
	}

	/** The devices, read now; null when the server call fails. */
	public LinkedList<Device> getDeviceListFromDB() {
		try {
			m_Semaphore.acquire();
			m_Devices = m_ResourceProxy.getDevices(new Device());
			m_Groups = m_ResourceProxy.getDeviceGroups();
		} catch (Exception e) {
			// On failure m_Devices keeps its last successful list, which is null before the first
			// read. If only getDeviceGroups fails, the devices are new and the groups are old.
			exceptionWhilePolling(e, this);
		} finally {
			m_Semaphore.release();
		}
		// This is the same object stored in m_Devices, so updateData compares it and hands it on
		// in the event.
		return m_Devices;
	}

	public LinkedList<Device> getDeviceList() {
		return m_Devices;
	}

	public LinkedList<DeviceGroup> getGroupList() {
		return m_Groups;
	}

	public LinkedList<DiagnosticEvent> getDiagnosticEventList() {
		return m_Events;
	}

	/** Polls the events of the device, else of the group, else of all devices, from date to date (YYYYMMDD). */
	public LinkedList<DiagnosticEvent> setPollTarget(Device device, DeviceGroup group, int fromDate, int untilDate) {
		m_Device = device;
		m_Group = group;
		m_FromDate = fromDate;
		m_UntilDate = untilDate;
		return fetchEvents();
	}

	private LinkedList<DiagnosticEvent> fetchEvents() {
		try {
			m_Semaphore.acquire();
			// The device wins over the group. With no device the server is asked with ID 0, and if
			// a group is set the events whose device ID is not among the group's IDs are removed
			// here.
			LinkedList<DiagnosticEvent> events = m_ResourceProxy.getDiagnosticEvents(m_Device != null ? m_Device.getDeviceID() : 0, m_FromDate, m_UntilDate);
			if (m_Device == null && m_Group != null)
				events.removeIf(e -> !m_Group.getDeviceIDs().contains(e.getDeviceID()));
			// Replaced only on success, so a failed poll returns the previous events and
			// updateData sees no change.
			m_Events = events;
		} catch (Exception e) {
			exceptionWhilePolling(e, this);
		} finally {
			m_Semaphore.release();
		}
		return m_Events;
	}

	/** The name of the person, "" for none (0) or an unknown one. */
	public String getUserName(int personID) {
		// 0 returns "" without a server call.
		if (personID == 0)
			return "";
		String name = m_UserNames.get(personID);
		if (name == null) {
			Person query = new Person();
			query.setPersonID(personID);
			try {
				m_Semaphore.acquire();
				LinkedList<Person> persons = m_ResourceProxy.selectPerson(query);
				// No match is cached as "", so the server is not asked again; a failure is not
				// cached, so the next call retries.
				name = persons.isEmpty() ? "" : persons.getFirst().getFirstName() + " " + persons.getFirst().getLastName();
				m_UserNames.put(personID, name);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("DiagnosticsPoll: getUserName(): ", e);
				name = "";
			} finally {
				m_Semaphore.release();
			}
		}
		return name;
	}
}
