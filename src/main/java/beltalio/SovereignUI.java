/*
 * Builds and updates a live view of a dental unit. createUI makes the chair drawing and the
 * instrument list and registers for the unit's events; eventReceived then copies changed chair
 * values into the drawing or rebuilds the list. Events arrive on the unit's own thread, so the
 * chair values are volatile fields that paint reads on the event thread, and list rebuilds are
 * posted with invokeLater. Before createUI the getters return null.
 */
package beltalio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.InstrumentConsole;

/**
 * Live views of a Sovereign unit: the chair drawn from its side with its values, and the
 * instrument consoles with the instrument in each slot and the one in use. Sovereign has no
 * control panel and no instrument settings view.
 */
public class SovereignUI extends UIFactory implements DentalUnitEventListener {
	private final DentalUnit m_Unit;
	private ChairView m_Chair;
	private JPanel m_Consoles;

	public SovereignUI(DentalUnit unit, UIConfiguration configuration) {
		super(configuration);
		m_Unit = unit;
	}

	public void createUI(UIConfiguration configuration, JFrame parent) {
		m_Chair = new ChairView();
		m_Consoles = new JPanel(new GridLayout(0, 1));
		m_Consoles.setBorder(BorderFactory.createTitledBorder("Instruments"));
		// The listener is registered before the first fill, so an instrument change arriving in
		// between only causes a second rebuild and is not missed.
		m_Unit.addEventListener(this);
		showConsoles();
	}

	public JComponent getChairUI() { return m_Chair; }
	public JComponent getInstrConsoleUI() { return m_Consoles; }
	public JComponent getInstrParamsUI() { return null; }
	public JComponent getControlPanelUI() { return null; }
	public JComponent getControlPanelExtensionUI() { return null; }
	public void setControlPanelUserRights(int rights) { }

	/** Called on the unit's thread: values are taken here, shown on the event thread. */
	public void eventReceived(DentalUnitEvent event) {
		switch (event.getWhat()) {
		// Each case stores its value and breaks to the single repaint below. The headrest, swivel
		// and bowl values are read back from the unit rather than taken from the event.
		case 3: m_Chair.m_Lift = event.getValue(); break;
		case 4: m_Chair.m_Backrest = event.getValue(); break;
		case 22: m_Chair.m_Legrest = event.getValue(); break;
		case 11: m_Chair.m_Light = event.getValue(); break;
		case 14: m_Chair.m_Headrest = m_Unit.getHeadrestJointPosition(); break;
		case 32: m_Chair.m_Swivel = m_Unit.getParameter(53); break;
		case 33: m_Chair.m_Bowl = m_Unit.getParameter(54); break;
		// These events rebuild the instrument list on the event thread, because Swing components
		// must be changed there; the return skips the chair repaint.
		case 10: case 20: case 21: case 30: SwingUtilities.invokeLater(this::showConsoles); return;
		default: return;
		}
		m_Chair.repaint();
	}

	private void showConsoles() {
		m_Consoles.removeAll();
		for (InstrumentConsole console : m_Unit.getInstrConsoles()) {
			for (int slot = console.getMinSlot(); slot <= console.getMaxSlot(); slot++) {
				int code = console.getInstrCodeForSlot(slot);
				// A code of 0 is shown as "-", and a code without a name is shown as, for example,
				// "3: <noname 17>".
				String name = code == 0 ? "-" : m_Unit.getInstrumentName(code);
				JLabel label = new JLabel(slot + ": " + (name != null ? name : "<noname " + code + ">"));
				if (slot == console.getActiveSlot()) {
					label.setText(label.getText() + "  " + console.getInstrPower(slot) + " %");
					label.setForeground(Color.BLUE);
				}
				m_Consoles.add(label);
			}
		}
		m_Consoles.revalidate();
		m_Consoles.repaint();
	}

	/** The chair from its side; angles are in tenths of degrees, the lift in millimetres. */
	private static class ChairView extends JComponent {
		volatile int m_Lift, m_Backrest, m_Legrest, m_Light, m_Swivel, m_Bowl;
		volatile int[] m_Headrest = new int[3];

		ChairView() {
			setPreferredSize(new Dimension(260, 200));
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.DARK_GRAY);
			// With lift 300 the seat rises 30 pixels to y 120, and the pillar runs down to y 180.
			// The rise is clamped to 0 through 60 pixels.
			int x = 130, y = 150 - Math.max(0, Math.min(60, m_Lift / 10));
			g.fillRect(x - 10, y, 20, 180 - y);
			g.setStroke(new BasicStroke(6));
			g.drawLine(x - 30, y, x + 30, y);
			double back = Math.toRadians(m_Backrest / 10.0), leg = Math.toRadians(m_Legrest / 10.0);
			// A backrest value of 450 (45 degrees) ends 49 pixels left of and 49 pixels above the
			// seat's left end. The legrest is drawn the same way from the right end, with length
			// 60.
			int bx = x - 30 - (int) (70 * Math.cos(back)), by = y - (int) (70 * Math.sin(back));
			g.drawLine(x - 30, y, bx, by);
			g.drawLine(x + 30, y, x + 30 + (int) (60 * Math.cos(leg)), y - (int) (60 * Math.sin(leg)));
			g.setStroke(new BasicStroke(1));
			g.drawString("Backrest " + m_Backrest / 10.0 + "\u00b0  Legrest " + m_Legrest / 10.0 + "\u00b0", 4, 14);
			g.drawString("Lift " + m_Lift + "  Swivel " + m_Swivel / 10.0 + "\u00b0  Bowl " + m_Bowl / 10.0 + "\u00b0", 4, 28);
			g.drawString("Headrest " + m_Headrest[0] + " / " + m_Headrest[1] + " / " + m_Headrest[2] + "  Light " + m_Light + " %", 4, 196);
		}
	}
}
