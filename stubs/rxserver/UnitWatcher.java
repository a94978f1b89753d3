/*
 * Part of the server stand-in (see RxServer): it watches a dental unit of units.txt as the server
 * does, connected through the project's own unit classes (GARREREX), and stores in the
 * ResourceStore its firmware version and what it sends: faults on and off (diagnostic events 8 and 9 with their
 * codes) and help events (7), every change as an ergonomics event, and the day's usage per
 * category (100 unit and 300 operating light in hours; chair moves 200-203, suction 301,
 * syringe 400 and the instruments picked up, in counts). A unit that is not up is tried
 * again every few seconds.
 */
package rxserver;

import java.util.concurrent.CountDownLatch;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;

import ralradex.tools.RxTimeTools;

import romexis_lib_resource.types.ErgoEvent;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DiagnosticEvent;

class UnitWatcher implements DentalUnitEventListener {
	private static final int RETRY_MS = 3000;

	private final ResourceStore m_Store;
	private final Device m_Unit;
	private CountDownLatch m_Lost;
	/** ms: the last time the connected hours were counted, when the operating light went on (0: off) */
	private long m_CountedTime, m_LightOn;
	private int m_ActiveSlot = -1;

	UnitWatcher(ResourceStore store, Device unit) {
		m_Store = store;
		m_Unit = unit;
		Thread thread = new Thread(this::watch, "UnitWatcher " + unit.getDeviceName());
		thread.setDaemon(true);
		thread.start();
	}

	private void watch() {
		String[] address = String.valueOf(m_Unit.getIpAddress()).split(":");
		int port = address.length > 1 ? Integer.parseInt(address[1].trim()) : GARREREX.DEFAULT_IP_PORT;
		while (true) {
			try {
				m_Lost = new CountDownLatch(1);
				DentalUnit unit = GARREREX.createDentalUnit(GARREREX.getConnection(m_Unit.getDeviceSubType(), address[0], port));
				m_Store.setFirmwareVersion(m_Unit.getDeviceID(), unit.getFirmwareVersion());
				m_CountedTime = System.currentTimeMillis();
				unit.addEventListener(this);
				m_Lost.await();
			} catch (Exception e) {
				// not up: tried again
			}
			try {
				Thread.sleep(RETRY_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void eventReceived(DentalUnitEvent event) {
		int what = event.getWhat(), value = event.getValue();
		// a full update (at connecting) repeats states already stored
		if (event.isUpdateEvent())
			return;
		try {
			if (what == 8 || what == 9 || what == 7 && value > 0)
				m_Store.insertDiagnosticEvent(diagnosticEvent(event));
			if (what == 30 && value > 0) {
				InstrumentConsole console = event.getSource().getMainInstrConsole();
				value = console != null && console.containSlotId(value) ? console.getInstrCodeForSlot(value) : 0;
			}
			m_Store.insertErgoEvent(new ErgoEvent(what, value, RxTimeTools.dateTimeToLong(event.getWhenDate(), event.getWhenTime()),
					m_Unit.getDeviceName(), what == 30 && value > 0 ? event.getSource().getInstrumentName(value) : null, 0, 0));
			count(event, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (what == 13)
			m_Lost.countDown();
	}

	private DiagnosticEvent diagnosticEvent(DentalUnitEvent event) {
		DiagnosticEvent e = new DiagnosticEvent();
		e.setDeviceID(m_Unit.getDeviceID());
		e.setEventType(event.getWhat());
		e.setDiagnosticCode(event.getValue());
		e.setEventDate(event.getWhenDate());
		e.setEventTime(event.getWhenTime());
		return e;
	}

	/**
	 * The Summary's category of an instrument code: a compact unit's code is its own; a Sovereign
	 * code (from 100) counts under the first compact code of its type, a syringe under 400.
	 */
	private static int category(int code) {
		if (code < 100)
			return code;
		switch (InstrumentDefinitions.getTypeId(code)) {
		case 1: return 1;
		case 5: return 6;
		case 7: return 15;
		case 8: return 10;
		case 11: return 400;
		default: return 0;
		}
	}

	/** Adds the event to the day's usage; value: for event 30 the instrument code. */
	private void count(DentalUnitEvent event, int value) throws Exception {
		int id = m_Unit.getDeviceID(), date = event.getWhenDate();
		long now = System.currentTimeMillis();
		m_Store.addErgoSummary(id, date, 100, (now - m_CountedTime) / 3600000.0);
		m_CountedTime = now;
		switch (event.getWhat()) {
		case 3: m_Store.addErgoSummary(id, date, 200, 1); break;
		case 4: m_Store.addErgoSummary(id, date, 201, 1); break;
		case 14: m_Store.addErgoSummary(id, date, 202, 1); break;
		case 22: m_Store.addErgoSummary(id, date, 203, 1); break;
		case 25: if (event.getValue() > 0) m_Store.addErgoSummary(id, date, 301, 1); break;
		case 12: if (event.getValue() > 0) m_Store.addErgoSummary(id, date, 400, 1); break;
		case 11:
			if (event.getValue() > 0 && m_LightOn == 0)
				m_LightOn = now;
			else if (event.getValue() == 0 && m_LightOn != 0) {
				m_Store.addErgoSummary(id, date, 300, (now - m_LightOn) / 3600000.0);
				m_LightOn = 0;
			}
			break;
		case 30:
			// both consoles report the slot opened
			if (event.getValue() > 0 && event.getValue() != m_ActiveSlot && category(value) > 0)
				m_Store.addErgoSummary(id, date, category(value), 1);
			m_ActiveSlot = event.getValue();
			break;
		}
	}
}
