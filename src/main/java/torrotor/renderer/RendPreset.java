/*
 * Holds one preset of volume rendering settings as plain fields with a getter and a setter each.
 * Nothing is checked or clamped, so any int is stored unchanged, and a new preset starts with
 * every number at 0 and smoothing off.
 */
package torrotor.renderer;

/**
 * A set of rendering values: mode, threshold, transparency, brightness, contrast and smoothing.
 */
public class RendPreset {

	private int m_Mode;
	private int m_Threshold;
	private int m_Transparency;
	private int m_Brightness;
	private int m_Contrast;
	private boolean m_Smoothing;

	public int getMode() {
		return m_Mode;
	}

	public void setMode(int mode) {
		m_Mode = mode;
	}

	public int getThreshold() {
		return m_Threshold;
	}

	public void setThreshold(int threshold) {
		m_Threshold = threshold;
	}

	public int getTransparency() {
		return m_Transparency;
	}

	public void setTransparency(int transparency) {
		m_Transparency = transparency;
	}

	public int getBrightness() {
		return m_Brightness;
	}

	public void setBrightness(int brightness) {
		m_Brightness = brightness;
	}

	public int getContrast() {
		return m_Contrast;
	}

	public void setContrast(int contrast) {
		m_Contrast = contrast;
	}

	public boolean getSmoothing() {
		return m_Smoothing;
	}

	public void setSmoothing(boolean on) {
		m_Smoothing = on;
	}
}
