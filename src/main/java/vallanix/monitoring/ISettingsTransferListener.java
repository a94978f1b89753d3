/*
 * Callback told when a settings transfer to a unit ends, and whether it succeeded.
 */
package vallanix.monitoring;

public interface ISettingsTransferListener {
	public void settingsTransferred(UpdatableUnit unit, boolean success);
}
