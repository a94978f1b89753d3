/*
 * Called by setSelected after the shape's state has changed, with the new state.
 */
package torrotor.surfacescan;

/**
 * Told when a controllable shape is selected or deselected.
 */
public interface CSSelectionListener {
	void selectionChanged(boolean selected);
}
