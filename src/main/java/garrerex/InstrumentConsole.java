/*
 * Slots run from getMinSlot to getMaxSlot, and containSlotId tells whether a slot belongs to this
 * console.
 */
package garrerex;

/** An instrument console of a unit: its slots, the instrument in each and the one in use. */
public interface InstrumentConsole {
	public boolean containSlotId(int slot);
	/** 0 for an empty slot */
	public int getInstrCodeForSlot(int slot);
	public int getMinSlot();
	public int getMaxSlot();
	/** -1 when no instrument is in use */
	public int getActiveSlot();
	public int getInstrPower(int slot);
}
