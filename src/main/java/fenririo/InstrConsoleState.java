/*
 * Keeps one console's instrument codes and powers in arrays indexed by slot minus the first slot,
 * and turns differences against an earlier snapshot into unit events. The owner calls initialize
 * with the slot range, feeds it activation, change and power updates, and calls
 * compareAndCreateEvents on the live state with a snapshot made by copyValues. Freeze and save
 * requests wait until the next comparison, which reports them and clears them.
 */
package fenririo;

import java.util.Hashtable;
import java.util.LinkedList;

import garrerex.DentalUnitEvent;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;

/**
 * State of one instrument console (type 1 dentist, 2 assistant) of a Sovereign unit: the
 * instrument in each slot, the slot in use and its power. Updates for slots outside the console's
 * range are ignored, so both consoles can be given every update. A console built with the value
 * tables also records its instruments' parameters there; snapshot copies are built without them.
 */
class InstrConsoleState implements InstrumentConsole {
	private final int m_Type;
	private Hashtable<Integer, Integer> m_UnitParams;
	private Hashtable<Integer, Hashtable<Integer, Integer>> m_SlotParams;
	private int m_MinSlot = 0;
	/**
	 * With min 0 and max -1 the range is empty: every slot is rejected, and compareAndCreateEvents
	 * returns no events until initialize runs.
	 */
	private int m_MaxSlot = -1;
	private int[] m_Codes = new int[0];
	private int[] m_Power = new int[0];
	private int m_ActiveSlot = -1;
	/** slot of a pending camera freeze or save request, -1 when none; not copied to snapshots */
	private int m_FreezeSlot = -1;
	private int m_SaveSlot = -1;

	InstrConsoleState(int type) {
		m_Type = type;
	}

	InstrConsoleState(int type, Hashtable<Integer, Integer> unitParams, Hashtable<Integer, Hashtable<Integer, Integer>> slotParams) {
		this(type);
		m_UnitParams = unitParams;
		m_SlotParams = slotParams;
	}

	void initialize(int slots, int min, int max) {
		m_MinSlot = min;
		m_MaxSlot = max;
		// One entry per slot in the range: min 1 and max 6 give six entries, and slot 3 sits at
		// index 2.
		m_Codes = new int[max - min + 1];
		m_Power = new int[max - min + 1];
		m_ActiveSlot = -1;
	}

	void copyValues(InstrConsoleState state) {
		// A snapshot whose range differs is resized first so the copies below fit; freeze and save
		// requests and the parameter tables are not copied.
		if (m_Codes.length != state.m_Codes.length)
			initialize(0, state.m_MinSlot, state.m_MaxSlot);
		System.arraycopy(state.m_Codes, 0, m_Codes, 0, m_Codes.length);
		System.arraycopy(state.m_Power, 0, m_Power, 0, m_Power.length);
		m_ActiveSlot = state.m_ActiveSlot;
	}

	public boolean containSlotId(int slot) {
		return slot >= m_MinSlot && slot <= m_MaxSlot;
	}

	public int getInstrCodeForSlot(int slot) {
		return containSlotId(slot) ? m_Codes[slot - m_MinSlot] : 0;
	}

	public int getMinSlot() { return m_MinSlot; }
	public int getMaxSlot() { return m_MaxSlot; }
	public int getActiveSlot() { return m_ActiveSlot; }

	public int getInstrPower(int slot) {
		return containSlotId(slot) ? m_Power[slot - m_MinSlot] : 0;
	}

	void setInstrPower(int slot, int power) {
		if (!containSlotId(slot))
			return;
		m_Power[slot - m_MinSlot] = power;
		if (m_UnitParams != null)
			m_UnitParams.put(20, power);
	}

	void instrumentActivated(int slot, int code) {
		if (!containSlotId(slot))
			return;
		instrChanged(slot, code);
		m_ActiveSlot = slot;
	}

	void instrumentInactivated(int slot, int code) {
		if (!containSlotId(slot))
			return;
		m_Power[slot - m_MinSlot] = 0;
		if (m_ActiveSlot == slot)
			m_ActiveSlot = -1;
	}

	/** code 0: the slot is empty */
	void instrChanged(int slot, int code) {
		if (!containSlotId(slot))
			return;
		m_Codes[slot - m_MinSlot] = code;
		if (m_SlotParams != null) {
			// A new table replaces the slot's old one, so settings recorded for the previous
			// instrument are dropped; key 24 is 1 when the slot holds an instrument and 0 when it
			// is empty.
			Hashtable<Integer, Integer> params = new Hashtable<Integer, Integer>();
			params.put(8, code);
			params.put(9, slot);
			params.put(24, code != 0 ? 1 : 0);
			m_SlotParams.put(slot, params);
		}
	}

	void instrSettingChanged(int slot, int setting, int value, String strValue, String units) {
		if (containSlotId(slot) && m_SlotParams != null && m_SlotParams.get(slot) != null)
			m_SlotParams.get(slot).put(setting, value);
	}

	void requestFreeze(int slot) {
		if (containSlotId(slot))
			m_FreezeSlot = slot;
	}

	void requestSave(int slot) {
		if (containSlotId(slot))
			m_SaveSlot = slot;
	}

	/**
	 * Events since the snapshot old (all: every value): 30 the slot in use (-1 none), 20 and 21 an
	 * intraoral camera taken and put back, 10 the power of the instrument in use, 19 and 18 the
	 * camera's freeze and save requests.
	 */
	LinkedList<DentalUnitEvent> compareAndCreateEvents(Sovereign unit, InstrConsoleState old, boolean all) {
		LinkedList<DentalUnitEvent> events = new LinkedList<DentalUnitEvent>();
		if (m_MaxSlot < m_MinSlot)
			return events;
		boolean changed = m_ActiveSlot != old.m_ActiveSlot;
		if (all || changed) {
			// The camera put-back event comes before the new slot and the pick-up event after it:
			// moving from a camera in slot 2 to another instrument in slot 4 gives 21, then 30
			// with 4, then 10 with the new power.
			if (changed && isCamera(old.m_ActiveSlot))
				events.add(unit.newEvent(21, 0, all));
			events.add(unit.newEvent(30, m_ActiveSlot, all));
			if (changed && isCamera(m_ActiveSlot))
				events.add(unit.newEvent(20, 0, all));
		}
		int power = getInstrPower(m_ActiveSlot);
		// Both powers are read at the current active slot, so a change of slot on its own always
		// sends the power.
		if (all || changed || power != old.getInstrPower(m_ActiveSlot))
			events.add(unit.newEvent(10, power, all));
		if (m_FreezeSlot >= 0)
			events.add(unit.newEvent(19, m_FreezeSlot, all));
		if (m_SaveSlot >= 0)
			events.add(unit.newEvent(18, m_SaveSlot, all));
		// Cleared here so that each request is reported once; this only works when called on the
		// live state, because a snapshot never holds a request.
		m_FreezeSlot = -1;
		m_SaveSlot = -1;
		return events;
	}

	private boolean isCamera(int slot) {
		return InstrumentDefinitions.getTypeId(getInstrCodeForSlot(slot)) == 10;
	}
}
