/*
 * Holds one panel key's code, hit rectangle in panel image coordinates, tool tip and an enabled
 * flag that starts true; changing the flag redraws only that key's rectangle on the owning panel.
 */
package beltalio.controlpanel;

import java.awt.Rectangle;

/** A key of a control panel: its code, its place on the panel's image and its tool tip. */
public class ControlPanelButton {
	private final AbstractControlPanel m_Panel;
	private final int m_Key;
	private final Rectangle m_Bounds;
	private final String m_ToolTip;
	private boolean m_Enabled = true;

	public ControlPanelButton(AbstractControlPanel panel, int key, int x, int y, int width, int height, String toolTip) {
		m_Panel = panel;
		m_Key = key;
		m_Bounds = new Rectangle(x, y, width, height);
		m_ToolTip = toolTip;
	}

	public int getKey() { return m_Key; }
	public Rectangle getBounds() { return m_Bounds; }
	public String getToolTip() { return m_ToolTip; }
	public boolean isEnabled() { return m_Enabled; }

	public void setEnabled(boolean enabled) {
		m_Enabled = enabled;
		// Repaints just this key's area so that the panel redraws it in its new state.
		m_Panel.repaint(m_Bounds);
	}
}
