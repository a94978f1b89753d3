/*
 * Provides the distance and thickness slider pair for a panoramic setup driven by a
 * PanActionController, handling two views chosen by the key's last character. Slider drags and
 * wheel steps send millimetre values (slider tenths times 0.1) with the key to adjustDistance and
 * adjustThickness. sliceChangePerformed reads values from a SliceControllerPan source and writes
 * them back through update methods that detach each listener during the write. Wheel clamping
 * reuses SliceEditor.clampToSlider, and createPanel, run by the constructor, precedes any event
 * handling.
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

public class SliceEditorPan implements SliceChangeListener
{
	private JSlider m_ThicknessSlider;
	private JLabel m_ThicknessValueLb;
	private JLabel m_DistanceValueLb;
	private JSlider m_DistanceSlider;
	private ChangeListener m_DistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;	
	/**
	 * Receives every adjustment; when non-null at construction, this editor is registered with it
	 * for slice change events.
	 */
	private PanActionController m_Controller;
	/**
	 * Only its last character is tested, "A" for the axial view and "S" for the sagittal one; the
	 * full key is passed with every adjustment.
	 */
	private String m_ModuleKey;
	private boolean m_InitialVisibleState = true;
	/**
	 * Millimetres per pixel; the sliders' minimum in tenths is (int)(10*m_PixelSize+0.5), which is
	 * 2 for the default 0.16.
	 */
	private double m_PixelSize = 0.16;
    private DecimalFormat m_ValueFormat;
    
    private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    private ImageIcon m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
    private ImageIcon m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
	/**
	 * Thickness last applied, in tenths of a millimetre, used to skip updates that would not move
	 * the slider.
	 */
	private int m_Thickness;
    
	public SliceEditorPan(PanActionController controller, String moduleKey)
	{		
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		
		if(m_Controller != null)m_Controller.addSliceChangeListener(this);		
		
		// Keys ending in neither letter keep the blue default icons; this class has no coronal
		// case.
		if(axialModule()){
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
		}		
		else if(sagittalModule()){
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
		}
		
		m_ValueFormat = new DecimalFormat("00.0");		
		createPanel();
	}
	
	/**
	 * Dispatches on the event ID and casts the source to SliceControllerPan, so only that
	 * controller may send these events. One branch updates both sliders for the axial view only,
	 * and one refreshes thickness by key for any view. The last branch stores the new pixel size
	 * before updating either view, since both update methods read it for the minimum. The two
	 * change-state branches act only once the change is off and the controller's thickness differs
	 * from the stored tenths times 0.1.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event){
		int id = event.getID();
		boolean changeOn = event.getChangeState();
				
		if(id == 13){
			if(axialModule()){
				SliceControllerPan sc = (SliceControllerPan)event.getSource();			
				updateDistanceSlider(sc.getAxialDistance());
				updateThicknessSlider(sc.getAxialThickness(m_ModuleKey));
			}			
		}
		else if(id == 8){
			if(!changeOn){
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				double thickness = sc.getSagittalThickness();
				if(0.1*m_Thickness != thickness){
					if(sagittalModule())updateThicknessSlider(sc.getSagittalThickness());	
				}	
			}					
		}
		else if(id == 7){
			if(!changeOn){
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				double thickness = sc.getAxialThickness();
				if(0.1*m_Thickness != thickness){
					if(axialModule())updateThicknessSlider(sc.getAxialThickness(m_ModuleKey));	
				}	
			}					
		}
		else if(id == 12){
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			updateThicknessSlider(sc.getThickness(m_ModuleKey));
		}
		else if(id == 18){
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_PixelSize = sc.getPixelSize();
			
			if(axialModule()){
				updateDistanceSlider(sc.getAxialDistance());
				updateThicknessSlider(sc.getAxialThickness(m_ModuleKey));
			}
			else if(sagittalModule()){
				updateDistanceSlider(sc.getSagittalDistance());
				updateThicknessSlider(sc.getSagittalThickness());
			}			
		}	
	}
	
	/**
	 * endsWith is case-sensitive and throws NullPointerException for a null key, already inside
	 * the constructor.
	 */
	private boolean axialModule(){
		if(m_ModuleKey.endsWith("A"))return true;
		return false;
	}
	
	private boolean sagittalModule(){
		if(m_ModuleKey.endsWith("S"))return true;		
		return false;
	}
	
	/**
	 * Removing the listener keeps the programmatic setMinimum and setValue from reaching
	 * adjustDistance. Rounding is to tenths, e.g. 5.06 mm gives (int)(50.6+0.5) = 51, while the
	 * label formats the incoming value.
	 */
	private void updateDistanceSlider(double value) {		
		m_DistanceSlider.removeChangeListener(m_DistanceSliderListener);
		m_DistanceSlider.setMinimum((int)(m_PixelSize*10+0.5));
		m_DistanceSlider.setValue((int)(value*10+0.5));
		m_DistanceSlider.setExtent(1);
		m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(value)));
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);		
	}
	
	/**
	 * Skips everything when the rounded tenths equal m_Thickness; otherwise the value is raised to
	 * the pixel-size minimum if needed. With pixel size 0.2 the minimum is 2, so 0.14 mm rounds to
	 * 1 and is shown at position 2, with the label formatting the given value.
	 */
	private void updateThicknessSlider(double value) {
        int thickness = (int)(10*value+0.5);
        if(m_Thickness!=thickness){
        	m_Thickness = thickness;
        	m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);        	
			
			int minimum = (int)(10*m_PixelSize+0.5);
			m_ThicknessSlider.setMinimum(minimum);
			
			if(thickness < minimum){
				m_ThicknessSlider.setValue(minimum);
			}
			else{
				m_ThicknessSlider.setValue(thickness);
			}
						
			m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(value)));
			
			m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
        }				
	}
	
	public void setInitialVisibleState(boolean selected){
		m_InitialVisibleState  = selected;
	}

	/**
	 * Places a distance column and a thickness column side by side, each stacked as value label,
	 * "mm" label, slider and icon. The listener references are kept in fields for the update
	 * methods.
	 */
	private void createPanel(){		
		JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distPanel.setOpaque(false);
				
		m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize)));
		// Range is 1 to 121 tenths, starting at 50 (5.0 mm); the minimum is raised once a pixel
		// size arrives.
		m_DistanceSlider = new JSlider(SwingConstants.VERTICAL,1,121,50);
		JLabel distIconlabel = new JLabel(m_DistIcon);
		distIconlabel.setAlignmentX(0.5f);
		
		if(UITools.isInSmallYMode())LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
		else LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);
		
		m_DistanceSlider.setAlignmentX(0.5f);
		m_DistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_DistanceValueLb.setAlignmentX(0.5f);
		m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		distPanel.add(m_DistanceValueLb);
		
		JLabel mmLabel = new JLabel("mm");
		mmLabel.setFont(mmLabel.getFont().deriveFont(8f));
		mmLabel.setAlignmentX(0.5f);
		distPanel.add(mmLabel);
		
		distPanel.add(m_DistanceSlider);
		distPanel.add(distIconlabel);
		
		m_DistanceSliderListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e){				
				// The adjusting flag is true while dragging, letting the controller separate
				// intermediate positions from final ones.
				double distance = 0.1*m_DistanceSlider.getValue();
				m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(distance)));
				m_Controller.adjustDistance(distance, m_DistanceSlider.getValueIsAdjusting(),m_ModuleKey);
				if(!m_DistanceSlider.getValueIsAdjusting()){
				}
			}
		};
		
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);			
		m_DistanceSlider.addMouseWheelListener(new MouseWheelListener() {

			// One wheel event is one tenth whatever the rotation amount: negative rotation
			// increases the value and positive decreases it. The shared clamp keeps the label
			// equal to what setValue accepts. Because the listener stays attached, setValue also
			// reports a changed value through it before the explicit adjustDistance call.
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
			   int value = m_DistanceSlider.getValue();
						
			   if(mwe.getWheelRotation()>0)value--;
			   else if(mwe.getWheelRotation()<0)value++;
			   value = SliceEditor.clampToSlider(m_DistanceSlider, value);
			   
			   double distance = 0.1*value;
			   m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(distance)));				     			  
			   m_DistanceSlider.setValue(value);
			   m_Controller.adjustDistance(distance, false,m_ModuleKey);			     
			}
        });
		
		JPanel thickPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		thickPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// Starts at pixel size times 40, which is 6.4 with the default 0.16.
		m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize*40)));
		// Range is 1 to 50 tenths (0.1 to 5.0 mm), starting at 16.
		m_ThicknessSlider = new JSlider(SwingConstants.VERTICAL,1,50,16);
		JLabel thickIconlabel = new JLabel(m_ThicknessIcon);
		thickIconlabel.setAlignmentX(0.5f);
		
		if(UITools.isInSmallYMode())LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
		else LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
		
		m_ThicknessSlider.setAlignmentX(0.5f);		
		m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ThicknessValueLb.setAlignmentX(0.5f);
		m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		thickPanel.add(m_ThicknessValueLb);
		
		JLabel mmLabel2 = new JLabel("mm");
		mmLabel2.setFont(mmLabel.getFont().deriveFont(8f));
		mmLabel2.setAlignmentX(0.5f);
		thickPanel.add(mmLabel2);
		
		thickPanel.add(m_ThicknessSlider);
		thickPanel.add(thickIconlabel);
		
		m_ThicknessSliderListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// Keeping m_Thickness equal to the slider lets updateThicknessSlider ignore a
				// controller event carrying the same value.
				m_Thickness = m_ThicknessSlider.getValue(); 
				double thickness = 0.1*m_Thickness;
				m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(thickness)));
				m_Controller.adjustThickness(thickness, m_ThicknessSlider.getValueIsAdjusting(),m_ModuleKey);
			}
		};	
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		
		m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
			   int value = m_ThicknessSlider.getValue();			   
			   if(mwe.getWheelRotation()>0)value--;
			   else if(mwe.getWheelRotation()<0)value++;			   
			   value = SliceEditor.clampToSlider(m_ThicknessSlider, value);
			   double thickness = 0.1*value;			 
			   // Set before setValue so the stored tenths already match when the change listener
			   // fires.
			   m_Thickness = value;
			   m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(thickness)));				     			  
			   m_ThicknessSlider.setValue(value);
			   m_Controller.adjustThickness(thickness, false,m_ModuleKey);
			     
			}
        });
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(new Color(0x97a8cb));
		panel.add(distPanel);
		panel.add(thickPanel);
		
		m_BasePanel.add(panel);
		
		m_BasePanel.setBackground(new Color(0x97a8cb));
		m_BasePanel.setAlignmentX(0.5f);
	}
	
	/**
	 * Returns the same panel instance on every call, built in the constructor.
	 */
	public JPanel getPanel(){
		return m_BasePanel;
	}
		
}
