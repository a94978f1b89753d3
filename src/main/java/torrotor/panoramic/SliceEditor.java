/*
 * Builds a pair of vertical sliders, one for slice distance and one for slice thickness, for one
 * view chosen by the module key, and keeps them in step with an ActionController in both
 * directions. Drags and wheel steps turn the slider's integer into millimetres by multiplying by
 * 0.1, and pass the result with the key to adjustDistance or adjustThickness. Events arriving
 * through sliceChangePerformed go the other way. The update methods detach the slider's listener,
 * set its bounds and value, then reattach it, so a pushed value is not sent back to the
 * controller. createPanel must run before any event is handled, and the constructor runs it.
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

public class SliceEditor implements SliceChangeListener
{
	private JSlider m_ThicknessSlider;
	private JLabel m_ThicknessValueLb;
	private JLabel m_DistanceValueLb;
	private JSlider m_DistanceSlider;
	private ChangeListener m_DistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;	
	/**
	 * Receives every adjustment from the sliders; when non-null at construction, this editor is
	 * also registered with it for slice change events.
	 */
	private ActionController m_Controller;
	/**
	 * Selects the view: "Z", "Y" and "X" are matched exactly by the module tests below. The full
	 * key is passed with every adjustment.
	 */
	private String m_ModuleKey;
	private boolean m_InitialVisibleState = true;
	/**
	 * Millimetres per pixel; both sliders' minimum in tenths comes from it, e.g. the default 0.16
	 * gives (int)(1.6+0.5) = 2.
	 */
	private double m_PixelSize = 0.16;
    /**
     * Thickness last applied, in tenths of a millimetre, shared by the listeners and
     * updateThicknessSlider so that updates which would not move the slider are skipped.
     */
    private int m_Thickness;
    /**
     * Pattern "00.0" pads to two integer digits and one fraction digit, so 1.6 shows as "01.6".
     */
    private DecimalFormat m_ValueFormat;
    
    private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    /**
     * Blue icons are the default; the constructor replaces them for the coronal and sagittal keys.
     */
    private ImageIcon m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
    private ImageIcon m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
    
	public SliceEditor(ActionController controller, String moduleKey)
	{		
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		
		if(m_Controller != null)m_Controller.addSliceChangeListener(this);
		
		// Any key other than the three keeps the blue defaults from the field initialisers.
		if(axialModule()){
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
		}
		else if(coronalModule()){
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_green.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		}
		else if(sagittalModule()){
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
		}
		
		// The format must exist before createPanel, which formats the initial label texts.
		m_ValueFormat = new DecimalFormat("00.0");		
		createPanel();
	}
	
	/**
	 * Dispatches on the event ID, and each branch casts the source to SliceController, so only
	 * that controller may send these events. The branch that reads the pixel size stores it before
	 * updating, because both update methods derive the slider minimum from it. The last three
	 * branches act only once the change state is off and only for their own view. They refresh
	 * thickness when the controller's value differs from the stored tenths times 0.1.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event){
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		
		if(id == 18){
			SliceController sc = (SliceController)event.getSource();
			m_PixelSize = sc.getPixelSize();
			
			if(axialModule()){
				updateDistanceSlider(sc.getAxialDistance());
				updateThicknessSlider(sc.getAxialThickness());
			}
			else if(sagittalModule()){
				updateDistanceSlider(sc.getSagittalDistance());
				updateThicknessSlider(sc.getSagittalThickness());
			}
			else if(coronalModule()){
				updateDistanceSlider(sc.getCoronalDistance());
				updateThicknessSlider(sc.getCoronalThickness());
			}
		}
		else if(id == 12){
			// Thickness is looked up by module key here, so this branch applies to any view.
			SliceController sc = (SliceController)event.getSource();
			updateThicknessSlider(sc.getThickness(m_ModuleKey));
		}
		else if(id == 8){
			if(!changeOn){
				SliceController sc = (SliceController)event.getSource();
				double thickness = sc.getSagittalThickness();
				// With stored tenths of 16 and a controller thickness of 1.6, the values match and
				// the slider is left alone.
				if(0.1*m_Thickness != thickness){
					if(sagittalModule())updateThicknessSlider(thickness);					
				}
			}					
		}
		else if(id == 9){
			if(!changeOn){
				SliceController sc = (SliceController)event.getSource();
				double thickness = sc.getCoronalThickness();
				if(0.1*m_Thickness != thickness){
					if(coronalModule())updateThicknessSlider(thickness);					
				}
			}					
		}
		else if(id == 7){
			if(!changeOn){
				SliceController sc = (SliceController)event.getSource();
				double thickness = sc.getAxialThickness();
				if(0.1*m_Thickness != thickness){
					if(axialModule())updateThicknessSlider(thickness);					
				}
			}					
		}		
	}
	
	/**
	 * These tests are exact, case-sensitive matches; a null key makes them throw
	 * NullPointerException, already inside the constructor.
	 */
	private boolean axialModule(){
		if(m_ModuleKey.equals("Z"))return true;
		return false;
	}
	
	private boolean coronalModule(){
		if(m_ModuleKey.equals("Y"))return true;
		return false;
	}
	
	private boolean sagittalModule(){
		if(m_ModuleKey.equals("X"))return true;
		return false;
	}
	
	/**
	 * Detaching the listener first keeps setMinimum and setValue from calling adjustDistance with
	 * the value that just came from the controller. Values are rounded to tenths, e.g. 2.34 mm
	 * gives (int)(23.4+0.5) = 23. The label formats the incoming value itself rather than the
	 * slider position.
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
	 * Works in tenths of a millimetre and does nothing when the rounded value equals m_Thickness.
	 * Otherwise the slider position is raised to the pixel-size minimum if needed. With pixel size
	 * 0.16 the minimum is 2, so an incoming 0.1 mm (1 tenth) sits at position 2, while the label
	 * formats the incoming value.
	 */
	private void updateThicknessSlider(double value) {	
        int thickness = (int)(10*value+0.5);		
		if(m_Thickness != thickness){	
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
	 * Stacks each column as value label, "mm" label, slider and icon, then places the distance and
	 * thickness columns side by side. Both ChangeListeners are kept in fields so the update
	 * methods can detach and reattach them.
	 */
	private void createPanel(){		
		JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distPanel.setOpaque(false);
				
		m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize)));
		// Distance runs from 1 to 121 tenths (0.1 to 12.1 mm), starting at 50, i.e. 5.0 mm;
		// updateDistanceSlider later raises the minimum to the pixel-size value.
		m_DistanceSlider = new JSlider(SwingConstants.VERTICAL,1,121,50);
		JLabel distIconlabel = new JLabel(m_DistIcon);
		distIconlabel.setAlignmentX(0.5f);
		
		// Small-Y mode halves the slider height from 90 to 45.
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
				// getValueIsAdjusting is true during a drag, so the controller can tell
				// intermediate positions from the final one.
				double distance = 0.1*m_DistanceSlider.getValue();
				m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(distance)));
				m_Controller.adjustDistance(distance, m_DistanceSlider.getValueIsAdjusting(),m_ModuleKey);
			}
		};
		
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);			
		m_DistanceSlider.addMouseWheelListener(new MouseWheelListener() {

			// Each wheel event moves the value by one tenth whatever the rotation amount: negative
			// rotation (away from the user) increases it, positive decreases it. The value is
			// clamped so the label matches what setValue accepts. Because the listener stays
			// attached, setValue also reports a changed value through it before the explicit
			// adjustDistance call.
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
			   int value = m_DistanceSlider.getValue();
						
			   if(mwe.getWheelRotation()>0)value--;
			   else if(mwe.getWheelRotation()<0)value++;
			   value = clampToSlider(m_DistanceSlider, value);
			   
			   double distance = 0.1*value;
			   m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(distance)));				     			  
			   m_DistanceSlider.setValue(value);
			   m_Controller.adjustDistance(distance, false,m_ModuleKey);			     
			}
        });
		
		JPanel thickPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		thickPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// Initial text is pixel size times 40, which is 6.4 for the default 0.16.
		m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize*40)));
		// Thickness runs from 1 to 50 tenths (0.1 to 5.0 mm), starting at 16, i.e. 1.6 mm.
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
				// Storing the slider position keeps m_Thickness in step, so a later controller
				// event carrying the same thickness is skipped by updateThicknessSlider.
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
			   value = clampToSlider(m_ThicknessSlider, value);
			   
               // Set before setValue so the stored tenths already match when the change listener
               // runs.
               m_Thickness = value;
			   double thickness = 0.1*value;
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
	 * Returns the same panel on every call, fully built by the constructor.
	 */
	public JPanel getPanel(){
		return m_BasePanel;
	}

	/** A wheel step's value kept within what the slider can hold, as setValue keeps it. */
	static int clampToSlider(JSlider slider, int value){
		// The upper bound is maximum minus extent. With minimum 2, maximum 121 and extent 1, a
		// value of 121 becomes 120 and a value of 1 becomes 2. SliceEditorPan's wheel handlers use
		// this too.
		return Math.max(slider.getMinimum(), Math.min(value, slider.getMaximum() - slider.getExtent()));
	}
		
}
