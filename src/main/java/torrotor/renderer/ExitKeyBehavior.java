/*
 * A Java 3D behavior that watches key presses and ends the JVM on Escape.
 */
package torrotor.renderer;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnAWTEvent;

/**
 * Ends the program when Escape is pressed in the rendering.
 */
public class ExitKeyBehavior extends Behavior {

	private final WakeupOnAWTEvent m_Wakeup = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);

	public void initialize() {
		wakeupOn(m_Wakeup);
	}

	public void processStimulus(Enumeration criteria) {
		for (AWTEvent e : m_Wakeup.getAWTEvent()) {
			if (((KeyEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE) {
				System.exit(0);
			}
		}
		// A Java 3D behavior wakes only once per wakeupOn, so it must be re-armed after each
		// stimulus.
		wakeupOn(m_Wakeup);
	}
}
