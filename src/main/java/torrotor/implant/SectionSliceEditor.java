/*
 * Three sliders edit the cross-section width, distance and thickness in tenths of a millimetre and
 * pass each change to the plan controller. When that controller reports a finished slice change
 * with id 4, the sliders take the slice controller's values back without sending them on again.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.SliceControllerPan;

/**
 * Sliders for the cross-sections: their width, the distance between them and their thickness,
 * in tenths of a millimetre. They follow the slice controller when a change ends (event 4).
 */
public class SectionSliceEditor implements SliceChangeListener {

	private final PlanActionController m_Controller;
	private final JPanel m_Panel = new JPanel(new GridLayout(0, 2));
	/**
	 * Slider units are tenths of a millimetre, so width runs 0.1 to 40.1 mm and starts at 20.0 mm.
	 */
	private final JSlider m_Width = new JSlider(1, 401, 200);
	private final JSlider m_Distance = new JSlider(1, 201, 50);
	private final JSlider m_Thickness = new JSlider(1, 101, 10);
	private final ChangeListener m_Listener;

	public SectionSliceEditor(PlanActionController controller) {
		m_Controller = controller;
		m_Listener = e -> {
			JSlider s = (JSlider) e.getSource();
			// Thickness is sent alone; moving width or distance sends both together. Both calls
			// pass the adjusting flag so a drag can be told from its end.
			if (s == m_Thickness) {
				m_Controller.adjustSectionThickness(m_Thickness.getValue() / 10.0, s.getValueIsAdjusting());
			} else {
				m_Controller.adjustSection(m_Distance.getValue() / 10.0, m_Width.getValue() / 10.0,
						s.getValueIsAdjusting());
			}
		};
		String[] names = {"Width mm", "Distance mm", "Thickness mm"};
		JSlider[] sliders = {m_Width, m_Distance, m_Thickness};
		for (int i = 0; i < 3; i++) {
			m_Panel.add(new JLabel(names[i]));
			sliders[i].addChangeListener(m_Listener);
			m_Panel.add(sliders[i]);
		}
		m_Panel.setBackground(new Color(151, 168, 203));
		controller.addSliceChangeListener(this);
	}

	public JPanel getPanel() {
		return m_Panel;
	}

	public void sliceChangePerformed(SliceChangeEvent event) {
		// The source is cast to SliceControllerPan, so only that controller may send event 4.
		if (event.getID() == 4 && !event.getChangeState()) {
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			set(m_Width, sc.getSectionWidth());
			set(m_Distance, sc.getSectionDistance());
			set(m_Thickness, sc.getSectionThickness());
		}
	}

	/** Sets a slider without telling the controller. */
	private void set(JSlider slider, double mm) {
		// Without removing the listener, setValue would call the controller back with the value it
		// just reported.
		slider.removeChangeListener(m_Listener);
		// Rounds to the nearest tenth: 2.36 mm gives 23.6 + 0.5 = 24.1, so 24. The slider's model
		// clamps values outside its range.
		slider.setValue((int) (mm * 10 + 0.5));
		slider.addChangeListener(m_Listener);
	}
}
