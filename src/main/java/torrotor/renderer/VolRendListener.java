/*
 * Callback for eye point moves; it carries no data, only the event.
 */
package torrotor.renderer;

/**
 * Told when the eye point of the volume rendering moved.
 */
public interface VolRendListener {

	public void eyePtChanged();
}
