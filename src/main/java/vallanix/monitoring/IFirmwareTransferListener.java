/*
 * Callback told when a firmware transfer to a unit ends, and whether it succeeded.
 */
package vallanix.monitoring;

public interface IFirmwareTransferListener {
	public void firmwareTransferred(UpdatableUnit unit, boolean success);
}
