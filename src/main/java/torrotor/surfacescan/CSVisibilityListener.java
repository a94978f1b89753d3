/*
 * Called by setVisible after the shape's switch mask has changed, with the new state.
 */
package torrotor.surfacescan;

/**
 * Told when a controllable shape is shown or hidden.
 */
public interface CSVisibilityListener {
	void visibilityChanged(boolean visible);
}
