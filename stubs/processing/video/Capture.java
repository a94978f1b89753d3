/*
 * Stand-in for the video capture library of the sketch framework: no camera, and no served
 * version of this API, can be had here. It lists one camera whose frames are a moving gray ramp.
 */
package processing.video;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

public class Capture extends PImage {
	private int m_Frame;

	public static String[] list() {
		return new String[] { "Test camera" };
	}

	public Capture(PApplet parent, int width, int height, String name) {
		super(width, height, PConstants.RGB);
		this.parent = parent;
	}

	public void source(int input) {
	}

	public void format(int format) {
	}

	public void settings() {
	}

	/**
	 * Always true here; Processing's Capture gives true only once a new camera frame has arrived.
	 */
	public boolean available() {
		return true;
	}

	public void read() {
		loadPixels();
		m_Frame++;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int v = (x + y + m_Frame) & 0xff;
				pixels[y * width + x] = 0xff000000 | v << 16 | v << 8 | v;
			}
		updatePixels();
	}

	public void stop() {
	}

	public void dispose() {
	}
}
