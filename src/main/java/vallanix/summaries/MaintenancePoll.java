/*
 * Polls one device's usage summaries and cleaning events, and reads and writes its service
 * history, through the resource proxy. Each proxy call holds the inherited semaphore. updateData
 * fires event 7 with the summaries when their m_value1 total changes, and event 8 with the
 * cleanings when their count changes. Summaries "since service" start at the latest date among the
 * service entries, so saving an entry restarts them from that date. setDeviceToPoll clears both
 * cached lists, so the next update fires both events for the new device.
 */
package vallanix.summaries;

import java.awt.Frame;
import java.util.Hashtable;
import java.util.LinkedList;

import vallanix.diagnostics.Poll;
import vallanix.diagnostics.PollEvent;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CErgoSummary;
import romexis_lib_resource.types.CMaintenanceEntry;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DiagnosticEvent;

/**
 * Polls the usage summaries (event 7) and cleanings (event 8) of one unit, and keeps its service
 * history. The current summaries count from the last service entry's date on.
 */
public class MaintenancePoll extends Poll {
	private Device m_Device;
	/**
	 * These are the last lists sent out; null makes the next successful fetch fire.
	 */
	private LinkedList<CErgoSummary> m_Summaries;
	private LinkedList<DiagnosticEvent> m_Cleanings;

	public MaintenancePoll(Frame frame, IResourceProxy resProxy) {
		super(frame, resProxy, DEFAULT_POLL_CYCLE);
	}

	/** Null: none. */
	public synchronized void setDeviceToPoll(Device device) {
		m_Device = device;
		m_Summaries = null;
		m_Cleanings = null;
	}

	@Override
	protected synchronized void updateData() {
		if (m_Device == null)
			return;
		LinkedList<CErgoSummary> summaries = fetchSummaries(true);
		// Change is judged only by the m_value1 total: values 3.0 and 2.0 versus 4.0 and 1.0 count
		// as equal and fire nothing. A failed fetch returns null and keeps the old list.
		if (summaries != null && (m_Summaries == null || sum(summaries) != sum(m_Summaries))) {
			m_Summaries = summaries;
			firePollEvent(new PollEvent(this, 7, summaries));
		}
		LinkedList<DiagnosticEvent> cleanings = getLatestCleaningEvents();
		// Cleanings are compared by count only, and the first successful fetch always fires.
		if (cleanings != null && (m_Cleanings == null || cleanings.size() != m_Cleanings.size())) {
			m_Cleanings = cleanings;
			firePollEvent(new PollEvent(this, 8, cleanings));
		}
	}

	private static double sum(LinkedList<CErgoSummary> list) {
		double sum = 0;
		for (CErgoSummary s : list)
			sum += s.m_value1;
		return sum;
	}

	/** Since the last service. */
	public Hashtable<Integer, CErgoSummary> getCErgoSummaries() {
		return getCErgoSummaries(true);
	}

	/** Since the last service, or all. */
	public Hashtable<Integer, CErgoSummary> getCErgoSummaries(boolean sinceService) {
		return summaryListToTable(fetchSummaries(sinceService));
	}

	private LinkedList<CErgoSummary> fetchSummaries(boolean sinceService) {
		if (m_Device == null)
			return null;
		int from = 0;
		// With no service entries, from stays 0, which asks for every summary. Otherwise the
		// greatest m_date wins: dates 100 and 250 give 250.
		if (sinceService)
			for (CMaintenanceEntry e : getCMaintenanceEntries())
				from = Math.max(from, e.m_date);
		try {
			m_Semaphore.acquire();
			return m_ResourceProxy.getErgoSummaries(m_Device.getDeviceID(), from);
		} catch (Exception e) {
			// The failure is reported through exceptionWhilePolling, and null is returned.
			// updateData skips a null result, while getCErgoSummaries returns it to its caller.
			exceptionWhilePolling(e, this);
			return null;
		} finally {
			m_Semaphore.release();
		}
	}

	/** By category; null for null. */
	public Hashtable<Integer, CErgoSummary> summaryListToTable(LinkedList<CErgoSummary> list) {
		if (list == null)
			return null;
		Hashtable<Integer, CErgoSummary> table = new Hashtable<Integer, CErgoSummary>();
		for (CErgoSummary s : list)
			table.put(s.m_category, s);
		return table;
	}

	/** The unit's cleanings (events 27), oldest first. */
	public LinkedList<DiagnosticEvent> getLatestCleaningEvents() {
		if (m_Device == null)
			return null;
		try {
			m_Semaphore.acquire();
			// All of the device's diagnostic events in this range are fetched, then every type
			// other than 27 is dropped in place.
			LinkedList<DiagnosticEvent> events = m_ResourceProxy.getDiagnosticEvents(m_Device.getDeviceID(), 0, 99999999);
			events.removeIf(e -> e.getEventType() != 27);
			return events;
		} catch (Exception e) {
			exceptionWhilePolling(e, this);
			return null;
		} finally {
			m_Semaphore.release();
		}
	}

	public LinkedList<CMaintenanceEntry> getCMaintenanceEntries() {
		LinkedList<CMaintenanceEntry> entries = new LinkedList<CMaintenanceEntry>();
		// With no device, or when the proxy call throws, the result is an empty list, so callers
		// such as fetchSummaries can iterate it.
		if (m_Device == null)
			return entries;
		try {
			m_Semaphore.acquire();
			entries = m_ResourceProxy.getMaintenanceEntries(m_Device.getDeviceID());
		} catch (Exception e) {
			exceptionWhilePolling(e, this);
		} finally {
			m_Semaphore.release();
		}
		return entries;
	}

	/**
	 * Unlike the other proxy calls here, failures are thrown to the caller; MaintenancePanel
	 * catches and logs them.
	 */
	public void insertMaintenanceEntry(CMaintenanceEntry entry) throws Exception {
		try {
			m_Semaphore.acquire();
			m_ResourceProxy.insertMaintenanceEntry(entry);
		} finally {
			m_Semaphore.release();
		}
	}

	/** The unit with the serial number stored; the unit as it was when that fails. */
	public Device updateUnitSerialNumber(Device unit, String serial) {
		String old = unit.getSerialNumber();
		// The passed device is changed before the call. On failure the old serial number is put
		// back, but the updated-by value stays changed.
		unit.setSerialNumber(serial);
		unit.setUpdatedBy(getCurUserId());
		try {
			m_Semaphore.acquire();
			// The same object is passed as both arguments, and whatever updateDevice returns
			// becomes the result.
			return m_ResourceProxy.updateDevice(unit, unit);
		} catch (Exception e) {
			exceptionWhilePolling(e, this);
			unit.setSerialNumber(old);
			return unit;
		} finally {
			m_Semaphore.release();
		}
	}
}
