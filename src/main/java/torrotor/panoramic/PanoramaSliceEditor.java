/*
 * Builds two vertical sliders, each with a millimetre label, for the panoramic curve's distance
 * and thickness, and passes slider and mouse wheel changes to a PanActionController. Slider values
 * are tenths of a millimetre: value 50 shows as "05.0" and sends 5.0. When the controller reports
 * a finished change, both sliders are reset from its values with their listeners detached, so the
 * update is not sent back. With a null controller the sliders only update their labels.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

public class PanoramaSliceEditor implements SliceChangeListener
{
	// MEMBER VARIABLES
	
	private JSlider m_DistanceSlider;
	private JSlider m_ThicknessSlider;
	private JLabel  m_DistanceValueLb;
	private JLabel  m_ThicknessValueLb;

	private ChangeListener m_DistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;

	private PanActionController m_Controller;
	private String                 m_ModuleKey;
	
	/**
	 * Slice visibility restored once a thickness change finishes; set through
	 * setInitialSectionState.
	 */
	private boolean  m_InitialVisibleState = true;
	
	/**
	 * Sets the distance slider's minimum in tenths: 0.16 becomes (int)(1.6 + 0.5) = 2.
	 */
	private double m_PixelSize = 0.16;
	/**
	 * At least two integer digits and one decimal: 5 shows as "05.0" and 12.34 as "12.3".
	 */
	private DecimalFormat m_ValueFormat;
	
	private final JPanel          m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	
	public PanoramaSliceEditor(PanActionController controller, String moduleKey) 
	{
		m_Controller  = controller;
		m_ModuleKey   = moduleKey;
		
		if(m_Controller != null)
			m_Controller.addSliceChangeListener(this);
		
		m_ValueFormat = new DecimalFormat("00.0");
		
		createPanel();
	}

	public void sliceChangePerformed(SliceChangeEvent event) 
	{
		int id = event.getID();
		
		// These ids are acted on only when the change state is false, that is when the controller
		// has finished a change; an unfinished change leaves the sliders as they are.
		if(id == 6
			|| id == 16
			|| id == 5)
		{
			boolean changeOn = event.getChangeState();
			
			if(changeOn == false) 
			{
				SliceControllerPan sc = (SliceControllerPan)event.getSource();

				updateDistanceSlider(sc.getPanoramicDistance());
				updateThicknessSlider(sc.getPanoramicThickness());
			}
		}
		else if(id == 18)
		{
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			// The new pixel size is stored only; the distance minimum moves on the next
			// updateDistanceSlider call.
			m_PixelSize = sc.getPixelSize();
		}
		
	}

	private void updateDistanceSlider(double value)
	{
		// Detaching the listener keeps setValue from calling adjustPanoramaDistance with the value
		// that just came from the controller.
		m_DistanceSlider.removeChangeListener(m_DistanceSliderListener);

		m_DistanceSlider.setMinimum((int)(m_PixelSize*10.0 + 0.5));
		// Rounds to the nearest tenth: 7.25 mm becomes (int)(72.5 + 0.5) = 73.
		m_DistanceSlider.setValue((int)(value*10.0 + 0.5));
		// With extent 1 the model keeps value plus extent within the maximum, so the highest
		// distance reachable is 120, that is 12.0 mm.
		m_DistanceSlider.setExtent(1);

		// The label shows the value passed in, formatted, not the slider's possibly clamped
		// position.
		m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(value)));

		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
	}
	
	private void updateThicknessSlider(double value)
	{
		m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
				
		// The thickness minimum stays at 1, so unlike distance it ignores the pixel size.
		m_ThicknessSlider.setValue((int)(value*10.0 + 0.5));
		m_ThicknessSlider.setExtent(1);

		m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(value)));

		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
	}
	
	public void setInitialSectionState(boolean selected)
	{
		m_InitialVisibleState = selected;
	}
	
	private void createPanel()
	{
		final JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distPanel.setOpaque(false);
		
		// The starting labels "05.0" and "10.0" match the slider values 50 and 100.
		m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(5)));
		// Range 1 to 121 tenths of a millimetre, starting at 50 (5.0 mm).
		m_DistanceSlider  = new JSlider(SwingConstants.VERTICAL, 1, 121, 50);
		
		ImageIcon distIcon  = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		JLabel distIconlabel = new JLabel(distIcon);
		distIconlabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		
		
		// In small Y mode the slider is half as tall, 45 instead of 90.
		if(UITools.isInSmallYMode())
			LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
		else
			LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);

		m_DistanceSlider.setAlignmentX(JSlider.CENTER_ALIGNMENT);
		m_DistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		m_DistanceValueLb.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		m_DistanceValueLb.setHorizontalAlignment(JLabel.CENTER);
		
		distPanel.add(m_DistanceValueLb);
		
		JLabel mmLabel = new JLabel("mm");
		mmLabel.setFont(mmLabel.getFont().deriveFont(8f));
		mmLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);		
		distPanel.add(mmLabel);
		
		distPanel.add(m_DistanceSlider);
		distPanel.add(distIconlabel);
		
		m_DistanceSliderListener =new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				double distance = m_DistanceSlider.getValue()*0.1;
				
				m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(distance)));	
				if(m_Controller != null)
					m_Controller.adjustPanoramaDistance(distance, m_DistanceSlider.getValueIsAdjusting());
			}
		};
		
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
		
		
		m_DistanceSlider.addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
	            int value = m_DistanceSlider.getValue();
				
	            // Each wheel notch moves one tenth of a millimetre: rolling with a positive
	            // rotation lowers the value, a negative one raises it.
	            if(mwe.getWheelRotation() > 0) value--;
	            else if(mwe.getWheelRotation() < 0) value++;
	     
	            value = SliceEditor.clampToSlider(m_DistanceSlider, value);
	            double distance = value*0.1;
	            m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(distance)));	
				// If the value changes, setValue also fires m_DistanceSliderListener, so the
				// controller receives adjustPanoramaDistance as well as the adjustDistance call
				// below.
				m_DistanceSlider.setValue(value);
				if(m_Controller != null)
					m_Controller.adjustDistance(distance, false, m_ModuleKey);
			}
		});
		JPanel widthPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		widthPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(10)));
		// Range 1 to 251 tenths, starting at 100 (10.0 mm).
		m_ThicknessSlider  = new JSlider(SwingConstants.VERTICAL, 1, 251, 100);
		
		ImageIcon thicknessIcon  = ResImg3D.loadIcon("i_edit_pan_thickness.png");
		JLabel    thickIconlabel = new JLabel(thicknessIcon);
		thickIconlabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		
		
		if(UITools.isInSmallYMode())
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
		else
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);

		m_ThicknessSlider.setAlignmentX(JSlider.CENTER_ALIGNMENT);
		m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		m_ThicknessValueLb.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		m_ThicknessValueLb.setHorizontalAlignment(JLabel.CENTER);
		
		widthPanel.add(m_ThicknessValueLb);
		
		JLabel mmLabel2 = new JLabel("mm");
		mmLabel2.setFont(mmLabel.getFont().deriveFont(8f));
		mmLabel2.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		
		widthPanel.add(mmLabel2);
		
		widthPanel.add(m_ThicknessSlider);
		widthPanel.add(thickIconlabel);
		
		

		m_ThicknessSliderListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e) 
			{
				double thickness = m_ThicknessSlider.getValue()*0.1;
				
				m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(thickness)));
				
				if(m_Controller == null) return;
				// Every slice is shown while the thickness is applied; once the value is final,
				// visibility goes back to m_InitialVisibleState.
				m_Controller.showAllSlices(m_ModuleKey, true);
				
				m_Controller.adjustPanoramaThickness(thickness, m_ThicknessSlider.getValueIsAdjusting());
				
				if(m_ThicknessSlider.getValueIsAdjusting() == false )
					m_Controller.showAllSlices(m_ModuleKey, m_InitialVisibleState);
			}
		};
		
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		
		m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
		            int value = m_ThicknessSlider.getValue();
					
		            if(mwe.getWheelRotation() > 0) value--;
		            else if(mwe.getWheelRotation() < 0) value++;
		     
		            value = SliceEditor.clampToSlider(m_ThicknessSlider, value);
		            double thickness = value*0.1;
		            
		            m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(thickness)));
		            if(m_Controller == null) return;
		    		
		    		// Same order as the slider listener: show all slices, apply the thickness,
		    		// then restore visibility if no drag is in progress.
		    		m_Controller.showAllSlices(m_ModuleKey, true);
		    		m_Controller.adjustPanoramaThickness(thickness, m_ThicknessSlider.getValueIsAdjusting());
		    		
		    		if(m_ThicknessSlider.getValueIsAdjusting() == false )
		    			m_Controller.showAllSlices(m_ModuleKey, m_InitialVisibleState);
			}
		});

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(new Color(151, 168, 203) );

		panel.add(distPanel);
		panel.add(widthPanel);

		m_BasePanel.add(panel);
		m_BasePanel.setBackground(new Color(151, 168, 203) );
		m_BasePanel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
	}
	
	public JPanel getPanel()
	{
		return m_BasePanel;
	}
	
	
}
