/*
 * MaintenancePanel calls these around saving a service entry.
 */
package vallanix.summaries;

/** The panel holding the service history, told while the history is being saved. */
public interface IMaintenance {
	public void setGuiEnabled();
	public void setGuiDisabled();
}
