/*
 * Shows a unit's control panel as an image with outlined keys and turns mouse presses on a key
 * into key presses on the unit. The constructor runs subclass setup in a fixed order, the mouse
 * listener finds the key under the pointer with buttonAt, and paintComponent draws the image, the
 * key outlines and finally the display. The unit stays unset until setUnit.
 */
package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.LinkedList;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import garrerex.DentalUnit;

/**
 * A unit's control panel drawn from its image, with keys that the mouse presses: a press calls
 * pressUnitKey with the key's code and the release releaseUnitKey.
 */
public abstract class AbstractControlPanel extends JPanel {
	protected Image m_Image;
	protected LinkedList<ControlPanelButton> m_Buttons;
	protected LinkedList<Object> m_Leds;
	protected DentalUnit m_GarrerexUnit;
	/** The key last pressed */
	protected ControlPanelButton m_CurrentButton;

	protected AbstractControlPanel() {
		// These abstract calls run before any subclass field initializer or constructor body, so
		// they must not rely on subclass fields. createButtons comes first because the fallback in
		// getImage sizes itself from m_Buttons, and readImage must set m_Image before the
		// preferred size below reads it.
		createButtons();
		readImage();
		createLCDDisplay();
		setPreferredSize(new Dimension(m_Image.getWidth(null), m_Image.getHeight(null)));
		// A non-null tip registers the panel with the tool tip manager, which then asks
		// getToolTipText for the key under the pointer.
		setToolTipText("");
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				m_CurrentButton = buttonAt(e.getPoint());
				if (m_CurrentButton != null) {
					pressUnitKey(m_CurrentButton.getKey(), 0);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (m_CurrentButton != null)
					releaseUnitKey();
			}
		});
	}

	public void setUnit(DentalUnit unit) {
		m_GarrerexUnit = unit;
	}

	private ControlPanelButton buttonAt(Point p) {
		// When keys overlap, the first one in list order that contains the point wins.
		for (ControlPanelButton b : m_Buttons)
			if (b.getBounds().contains(p))
				return b;
		return null;
	}

	public String getToolTipText(MouseEvent e) {
		ControlPanelButton b = buttonAt(e.getPoint());
		return b != null ? b.getToolTip() : null;
	}

	/** The image, or a blank one covering the keys when there is none. */
	protected Image getImage(URL url) {
		try {
			if (url != null)
				return ImageIO.read(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int w = 1, h = 1;
		for (ControlPanelButton b : m_Buttons) {
			// Twice the offset plus the size keeps the same margin on the far side, so a key at x
			// 10 that is 40 wide needs 60 pixels.
			w = Math.max(w, b.getBounds().x * 2 + b.getBounds().width);
			h = Math.max(h, b.getBounds().y * 2 + b.getBounds().height);
		}
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(m_Image, 0, 0, null);
		for (ControlPanelButton b : m_Buttons) {
			g.setColor(b.isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			// One pixel less than the bounds keeps the outline inside the key's area.
			g.drawRoundRect(b.getBounds().x, b.getBounds().y, b.getBounds().width - 1, b.getBounds().height - 1, 8, 8);
		}
		paintDisplay(g);
	}

	protected abstract void readImage();
	protected abstract void createButtons();
	protected abstract void createLeds();
	public abstract void setIndicators(Set<Integer> indicators);
	protected abstract void createLCDDisplay();
	protected abstract void paintDisplay(Graphics g);
	/** time: how long the key is held, 0 until it is released */
	protected abstract void pressUnitKey(int key, int time);
	protected abstract void releaseUnitKey();
}
