/*
 * A Java 3D behavior that calls CubeRenderer.eyePtChanged() once per frame for the first FRAMES
 * frames and then stays idle.
 */
package torrotor.renderer;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * Tells the renderer of its eye point during the first frames, until the view has settled, so
 * the slice stack facing the eye is shown from the start.
 */
public class FirstFramesBehavior extends Behavior {

	static final int FRAMES = 3;

	private final CubeRenderer m_Renderer;
	private int m_Frames;

	public FirstFramesBehavior(CubeRenderer renderer) {
		m_Renderer = renderer;
	}

	public void initialize() {
		wakeupOn(new WakeupOnElapsedFrames(0));
	}

	public void processStimulus(Enumeration criteria) {
		m_Renderer.eyePtChanged();
		// After the third call the behavior is not re-armed, so it never runs again.
		if (++m_Frames < FRAMES) {
			wakeupOn(new WakeupOnElapsedFrames(0));
		}
	}
}
