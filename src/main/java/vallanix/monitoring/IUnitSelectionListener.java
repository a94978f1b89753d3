/*
 * Callback told, with no details, that the selection of units changed.
 */
package vallanix.monitoring;

public interface IUnitSelectionListener {
	public void unitSelectionChanged();
}
