/*
 * Builds and runs a three-pane slice viewer: sagittal ("PS") and axial ("PA") scroll panels side
 * by side above a panoramic ("PP") panel, with an optional renderer panel beside the panoramic
 * one, all held in nested split panes. A control column on the right holds collapsible sections
 * (adjust, annotations, panoramic editor, renderer) that a PanelFiFo opens and closes by index.
 * The constructor creates the PanActionController before createGUI, which subscribes this class,
 * the panels and the renderer to its events. Action-mode, module, slice and image events come back
 * through the listener methods, which move dividers, sync the thickness combo and sliders, and
 * switch generation on or off. View state is written as ViewAttrib lists by getViewAttributes and
 * read back by setView; generation is switched off during bulk restores and switched back on only
 * once m_InitDone is set.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import vallanix.tools.LoginDialog;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * Listens to its own controller for action-mode and slice changes, and to the module for module
 * switches. The divider positions saved in the inherited m_Prev* fields and the m_IsMaximized flag
 * are shared by the maximize and restore actions, the split-pane listeners and the mode handlers,
 * so all of them must keep those values consistent.
 */
public class PanoramicUI extends AbstractUI implements ActionModeChangeListener,ModuleChangeListener,SliceChangeListener{
	/**
	 * Becomes true only on image event 8. resetView, setView and setImageVisible check it before
	 * switching generation back on, and setSizes only revalidates while it is still false.
	 */
	private boolean m_InitDone = false;
	private JComboBox   	m_ComboResample;
	private Action 			m_ResamplingAction; 
	/**
	 * Starts at 0.160 and is the step used to build the thickness combo items. setImageVisible
	 * rebuilds the items only when the image reports a different positive pixel size.
	 */
	private double          m_PixelSize=0.160;
	private PanActionController  m_Controller;
	private AxialScrollPanel 	m_PanelAS;
	private SagittalScrollPanel m_PanelSS;
	private PanoramicScrollPanel m_PanelPS;
	private JPanel          	m_PanelR;
	/**
	 * Built only when a renderer panel exists, and attached in setSizes rather than here, so
	 * divider moves made during construction do not trigger it.
	 */
	private PropertyChangeListener m_LowerPanelListener;
	private PropertyChangeListener m_CenterPanelListener;
	/**
	 * Filled by createButtonPanel with the data range, show settings, renderer and edit cube
	 * buttons, two per row.
	 */
	private final JPanel        m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	private PanoramaEditor      m_PanoramaEditor;
	private CubeDividerDlg      m_CubeDividerDlg;	
	private ShowHideSettingPanDlg m_ShowHideDlg;	
	private JPanel	m_BufferPanelLeft;
	private JPanel	m_BufferPanelRight;
	private JToggleButton m_EditCubeButton;
	private JPanel        m_AdjustPanel;
	private JPanel        m_AdjustLabelPanel;
	private JPanel        m_PanPanel;
	private JPanel        m_PanLabelPanel;
	private JPanel        m_RendPanel;
	private JPanel        m_RendLabelPanel;
	private JPanel        m_AnnotationPanel;
	private JPanel        m_AnnotationLabelPanel;
	private JPanel 	m_ControlPanel;

	private static final Cursor WAIT_CURSOR    = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	/**
	 * The controller is created with key "P" before createGUI, because createGUI registers
	 * listeners on it and hands it to every scroll panel. The PanelFiFo must also exist before
	 * createGUI, which adds the control sections to it by index.
	 */
	public PanoramicUI(JFrame owner,VoxelCube cube, CubeOrientation orient,boolean enableRenderer, 
						AbstractRenderingPanel rendererPanel,Img3DModule img3DModule,
						ImageController imageController,SliceControllerPan sliceCtrl) {
		super(owner,cube, orient,enableRenderer,rendererPanel,img3DModule,imageController);

		m_Controller = new PanActionController(sliceCtrl, m_ImageController, m_VoxelCube, m_Orientation,"P");
		m_PanelFiFo = new PanelFiFo();
		createGUI();
	}
	@Override
	public String getUIKey() { return "P"; }

	/**
	 * Writes the current state as a flat list of ViewAttrib entries, each identified by a numeric
	 * id plus a key: getUIKey() ("P") for shared values, or "PA", "PS", "PP" for a single panel.
	 * setView reads the entries back by the same id and key pairs, so any change to an id or key
	 * here must be matched there.
	 */
	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
	   	LinkedList<ViewAttrib> attributes=new LinkedList();
    	ViewAttrib viewAttr;
    	
		viewAttr = createViewAttrib(viewId, 2,getUIKey(), m_Controller.getDataRangeMin());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 3,getUIKey(), m_Controller.getDataRangeMax());
		attributes.add(viewAttr);
		
    	// Thickness and distance values go through m_DecimalFormat and are parsed back to double,
    	// so the stored number keeps only the precision the format shows rather than the raw
    	// controller value.
    	viewAttr = createViewAttrib(viewId, 4,"PA", Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialThickness("PA"))).doubleValue() );
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 5,"PA", Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialDistance())).doubleValue() );
		attributes.add(viewAttr);
		
    	viewAttr = createViewAttrib(viewId, 4,"PS", Double.valueOf(m_DecimalFormat.format(m_Controller.getSagittalThickness())).doubleValue() );
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 5,"PS", Double.valueOf(m_DecimalFormat.format(m_Controller.getSagittalDistance())).doubleValue() );
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 1,"PP", m_Controller.getCurrentPanoramicId());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 4,"PP", Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramaThickness())).doubleValue());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 5,"PP", Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramicDistance())).doubleValue());
		attributes.add(viewAttr);
    	
    	// Ids 6 and 7 hold each panel's total panel count and row count. setView turns them back
    	// into columns with panelCnt/rowCnt: for example 6 panels in 2 rows gives
    	// setGridSize(3,2).
    	viewAttr = createViewAttrib(viewId, 6,"PA", m_PanelAS.getPanelCnt());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 7,"PA", m_PanelAS.getRowCnt());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 6,"PS", m_PanelSS.getPanelCnt());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 7,"PS", m_PanelSS.getRowCnt());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 6,"PP", m_PanelPS.getPanelCnt());
		attributes.add(viewAttr);
    	viewAttr = createViewAttrib(viewId, 7,"PP", m_PanelPS.getRowCnt());
		attributes.add(viewAttr);
		
		// Sharpen is written only when non-zero. setView uses 0 when attribute 22 is absent, so a
		// saved 0 and a missing entry restore to the same value.
		if(m_ImageController.getSharpen()!=0) {
			viewAttr = createViewAttrib(viewId, 22,getUIKey(), m_ImageController.getSharpen());
			attributes.add(viewAttr);
		}

		// Renderer values are written only on request and only when a renderer exists. The
		// snapshot taken on image event 4 passes false, so that view holds no renderer state.
		if(includeRenderer && m_RendererPanel!=null) {
			viewAttr = createViewAttrib(viewId, 13,getUIKey(), m_ImageController.getRendBrightness());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 14,getUIKey(), m_ImageController.getRendContrast());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 12,getUIKey(), m_ImageController.getRendThreshold());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 11,getUIKey(), m_ImageController.getRendTransparency());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 27,getUIKey(), m_ImageController.getRendMode());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 15,getUIKey(), m_ImageController.getRendRotation());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 16,getUIKey(), m_ImageController.getRendTilt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 17,getUIKey(), m_ImageController.getRendScale());
			attributes.add(viewAttr);
			double d = m_ImageController.getRendCut();
			viewAttr = createViewAttrib(viewId, 18,getUIKey(), d );
			attributes.add(viewAttr);
			// The translation vector is split into three attributes (19, 20, 21 for x, y, z), and
			// setView rebuilds a Vector3d from them in the same order.
			Vector3d translation=m_ImageController.getRendTranslation();
			viewAttr = createViewAttrib(viewId, 19,getUIKey(), translation.x );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 20,getUIKey(), translation.y );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 21,getUIKey(), translation.z );
			attributes.add(viewAttr);
		}
		return attributes;
	}

	/**
	 * Builds the whole layout and wires every listener. The order matters: panels are created
	 * before the split panes that hold them, the control sections are added to the FiFo before its
	 * closed size is set, and the slider listeners are attached before
	 * setWindow/setLevel/setSharpen, so those initial values reach the lookup table.
	 */
	@SuppressWarnings("serial") 
	private void createGUI() {
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// This UI subscribes before the child panels, so its own slice handling (the combo sync in
		// sliceChangePerformed) is registered first.
		m_Controller.addModeChangeListener(this);
		m_Controller.addSliceChangeListener(this);
		
		// Each scroll panel is created with the controller and its own key, then added as a slice
		// listener so it follows slice changes made anywhere.
		m_PanelSS = new SagittalScrollPanel(m_VoxelCube, m_Orientation,this,m_Controller,"PS");		
		m_Controller.addSliceChangeListener(m_PanelSS);
		m_PanelAS = new AxialScrollPanel(m_VoxelCube, m_Orientation,this,m_Controller,"PA");
		m_Controller.addSliceChangeListener(m_PanelAS);
		
		// The upper split holds sagittal on the left and axial on the right. The axialIsMaximized
		// and sagittalIsMaximized tests depend on that order.
		m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelAS);		
        m_UpperPanel.setOneTouchExpandable(true);
        m_UpperPanel.setDividerLocation(.5);
        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder(null);
        
        m_PanelPS = new PanoramicScrollPanel(m_VoxelCube,m_Orientation,this,m_Controller,"PP");
        m_Controller.addSliceChangeListener(m_PanelPS);

		if(m_RendereringEnabled) {
			// Loading the Java3D Canvas3D class by name checks that Java3D is available before the
			// renderer is hooked to controller and image events. A failure is printed and
			// swallowed: the renderer then gets no events, but the layout below still includes it
			// whenever m_RendererPanel is non-null.
			try {
				Class.forName("javax.media.j3d.Canvas3D");
				m_Controller.addSliceChangeListener(m_RendererPanel);
				m_Controller.addModeChangeListener(m_RendererPanel);
				m_Controller.addAnnotationChangeListener(m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			}
			catch(Throwable t) {
				System.out.println("Java3D Init Error");
				t.printStackTrace(System.out);
			}
		}
		if(m_RendererPanel!=null) {
	        // Restores the divider positions saved before a maximize; see restore().
	        m_ActionRestore=new AbstractAction() {
	            public void actionPerformed(ActionEvent ae) {restore();}
	        };
	        // Maximizes the renderer. It saves the current center and lower divider positions,
	        // pushes both dividers to their minimum so the renderer fills the area, opens control
	        // section 3, and sizes the canvas as a square of the center height minus 8. The
	        // m_IsMaximized guard stops a second click from overwriting the saved positions with
	        // maximized ones.
	        m_ActionMaxR=new AbstractAction() {
	            public void actionPerformed(ActionEvent ae) {
		            if(!m_IsMaximized) {
		            	m_IsMaximized=true;
		                m_PrevCenterLocation=m_CenterPanel.getDividerLocation();
		                m_PrevLowerLocation=m_LowerPanel.getDividerLocation();
		            	m_CenterPanel.setDividerLocation(m_MinCenterLocation);
		        		m_LowerPanel.setDividerLocation(m_MinLowerLocation);		        		
		        		m_RendererPanel.setIsMaximized(true);
		        		m_PanelFiFo.open(3);
		        		m_RendererPanel.setVisible(true);
		        		int max = m_CenterPanel.getHeight()-8;
		        		m_RendererPanel.setCanvasSize(new Dimension(max,max));
		        		m_ShowRendButton.setSelected(true);
		            }
	            }
	        };
			m_PanelR=createRendPanel(false);
			m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelPS, m_PanelR);
	        // Zero minimum and maximum sizes on the renderer side let the lower divider travel to
	        // either edge, which the min/max location tests elsewhere rely on.
	        m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0,0));
	        m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0,0));
			m_LowerPanel.setOneTouchExpandable(true);            
			m_LowerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_LowerPanel.setDividerLocation(.5);
			m_LowerPanel.setDividerSize(m_DividerSize);
	
			m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
			// Runs for every bound property change of the lower split, because setSizes registers
			// it without a property name. It first clears all maximized flags and then works them
			// out again from the divider positions. A divider within 50 px of the maximum snaps to
			// the maximum and counts as the renderer being hidden: with a maximum of 900, a
			// location of 870 is above 850 and snaps to 900. The snap fires the listener again,
			// but then the location equals the maximum, so it does not set it again.
			m_LowerPanelListener=new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelPS.setButtonState(false);
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized=false;
					if(m_LowerPanel.getDividerLocation()>(m_MaxLowerLocation-50)) {
						if(m_LowerPanel.getDividerLocation()!=m_MaxLowerLocation) m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
		        		m_ShowRendButton.setSelected(false);
		        		if(panoramicIsMaximized()) {
		        			m_PanelPS.setButtonState(true);
		        		}
		            }
					else {
						// The show-renderer button stays selected only while the upper area is not
						// collapsed over the lower one.
						if(m_CenterPanel.getDividerLocation()!=m_MinCenterLocation) m_ShowRendButton.setSelected(true);
						if(rendIsMaximized()) {
							m_RendererPanel.setIsMaximized(true);
							m_IsMaximized=true;
						}
					}
				}
			};
			// Works the same way for the vertical split. With the divider at its maximum the lower
			// row, and so the renderer, is hidden. Otherwise the button state follows the lower
			// divider, and the panoramic or renderer maximized state is derived again.
			m_CenterPanelListener=new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelPS.setButtonState(false);
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized=false;
					if(m_CenterPanel.getDividerLocation()==m_MaxCenterLocation) m_ShowRendButton.setSelected(false);
					else {
						if(m_LowerPanel.getDividerLocation()!=m_MaxLowerLocation) m_ShowRendButton.setSelected(true);
		        		if(panoramicIsMaximized()) {
		        			m_PanelPS.setButtonState(true);
		        		}
		        		else 
		        		if(rendIsMaximized()) {
		        			m_RendererPanel.setIsMaximized(true);
		        			m_IsMaximized=true;
		        		}
		            }
				}
			};
		}
		else m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelPS);
        
		m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanel.setOneTouchExpandable(true);
		m_CenterPanel.setDividerLocation(.5);
		m_CenterPanel.setDividerSize(m_DividerSize);

		// Empty panels on both sides of the center split take part in the X-axis BoxLayout next to
		// the center split and control column.
		m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		this.add(m_BufferPanelLeft);
		this.add(m_CenterPanel);
		this.add(m_BufferPanelRight);

		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Width is capped at 100 px and height is left practically unbounded, so the BoxLayout
		// gives the extra width to the center split.
		m_ControlPanel.setMaximumSize(new Dimension(100, 9999));
		this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        Border inner= new RoundedBorder(10,(float)1.5,new Color(90,117,188));
        Border outer= BorderFactory.createEmptyBorder(0,5,0,5);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer,inner));
        m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		this.add(m_ControlPanel);

		// Adds up the height the control column takes with every section collapsed: 36 + 36 + 26 =
		// 98 without a renderer, plus 46 = 144 with one. The total goes to setClosedSize.
		int closedSum=0;

		m_AdjustPanel=createAdjustPanel();
		m_AdjustLabelPanel=getLabelPanel(ResImg3D.L_ADJUST,true);
		// A click on the header collapses an open section. A closed one opens only when the cube
		// has data, so no section can be opened before an image is loaded. The same pattern is
		// used for sections 1 to 3.
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() { 
	        @Override
	        public void mousePressed(MouseEvent me) {
				if(m_AdjustPanel.isVisible()) m_PanelFiFo.close(0); 
	        	else 
				if(m_VoxelCube.dataAvailable()) m_PanelFiFo.open(0);
	        } 
		});
		// Index 0 is the id used for this section in every later open/close call. The header's
		// fourth child is cast to JLabel, so this relies on getLabelPanel putting a JLabel at that
		// position.
		m_PanelFiFo.addElement(0,m_AdjustPanel,(JLabel)m_AdjustLabelPanel.getComponent(3));
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(Box.createVerticalStrut(8));
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(10));
		closedSum+=36;

		m_AnnotationPanel=createAnnotationPanel();
		m_AnnotationLabelPanel=getLabelPanel(ResImg.L_ANNOTATIONS,true);
		m_AnnotationLabelPanel.addMouseListener(new MouseAdapter() { 
	        @Override
	        public void mousePressed(MouseEvent me) {
				if(m_AnnotationPanel.isVisible()) m_PanelFiFo.close(1); 
	        	else 
	        	if(m_VoxelCube.dataAvailable()) m_PanelFiFo.open(1);
	        } 
		});
		m_PanelFiFo.addElement(1,m_AnnotationPanel,(JLabel)m_AnnotationLabelPanel.getComponent(3));
		m_AnnotationPanel.setVisible(false);
		m_ControlPanel.add(m_AnnotationLabelPanel);
		m_ControlPanel.add(Box.createVerticalStrut(8));
		m_ControlPanel.add(m_AnnotationPanel);
		m_ControlPanel.add(Box.createVerticalStrut(10));
		closedSum+=36;

		// The panorama editor's buttons go into m_ButtonList right after the panoramic label, and
		// the editor follows mode changes from the controller. m_ButtonList is a field
		// initializer, so it already exists when the constructor calls createGUI.
		m_PanoramaEditor = new PanoramaEditor(m_Controller);
	    m_ButtonList.add( new String(ResImg3D.L_PANORAMIC));
	    m_ButtonList.addAll(m_PanoramaEditor.getButtonList());
		m_Controller.addModeChangeListener(m_PanoramaEditor);
		m_PanPanel=m_PanoramaEditor.getPanel();
		m_PanPanel.setVisible(false);
		m_PanLabelPanel=getLabelPanel(ResImg3D.L_PANORAMIC,false);
		m_PanLabelPanel.addMouseListener(new MouseAdapter() { 
	        @Override
	        public void mousePressed(MouseEvent me) {
				if(m_PanPanel.isVisible()) m_PanelFiFo.close(2); 
	        	else 
	        	if(m_VoxelCube.dataAvailable()) m_PanelFiFo.open(2);
	        } 
		});
		m_PanelFiFo.addElement(2,m_PanPanel,(JLabel)m_PanLabelPanel.getComponent(3));
		m_ControlPanel.add(m_PanLabelPanel);
		m_ControlPanel.add(Box.createVerticalStrut(8));
		m_ControlPanel.add(m_PanPanel);
		m_ControlPanel.add(Box.createVerticalStrut(10));
		closedSum+=26;

		// The renderer control section is created only when a renderer panel exists. It is the
		// last section, so the vertical glue after it takes up the spare height.
		if(m_RendererPanel!=null) {
			m_RendLabelPanel=getLabelPanel(ResImg3D.L_3D,true);
			m_RendPanel= createRendCntlPanel(false);
			m_RendLabelPanel.addMouseListener(new MouseAdapter() { 
		        @Override
		        public void mousePressed(MouseEvent me) {
					if(m_RendPanel.isVisible()) {
						m_PanelFiFo.close(3); 
						System.out.println("Rend closed "+m_ControlPanel.getWidth());
					}
					else 
					if(m_VoxelCube.dataAvailable()) {
						m_PanelFiFo.open(3);
						System.out.println("Rend opened "+m_ControlPanel.getWidth());
					}
		        } 
			});
			m_PanelFiFo.addElement(3,m_RendPanel,(JLabel)m_RendLabelPanel.getComponent(3));
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(Box.createVerticalStrut(8));
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(10));
			m_ControlPanel.add(Box.createVerticalGlue());
			closedSum+=46;
		}
		m_PanelFiFo.setClosedSize(closedSum);
		
		// A window slider move takes the new window from the label update and the current level
		// from the cube, rebuilds the cube's lookup table, then notifies the image controller. The
		// level listener below does the same with the roles swapped.
		m_WindowSliderChangeListener= new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int window=updateWindowLabel();
				int level =m_VoxelCube.getLevelValue();
				m_VoxelCube.updateLookupTable(window,level);
				m_ImageController.lookupTableChanged();
			}
		};		
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

		m_LevelSliderChangeListener= new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int level =updateLevelLabel();
				int window=m_VoxelCube.getWindowValue();
				
				m_VoxelCube.updateLookupTable(window,level);
				m_ImageController.lookupTableChanged();
			}
		};		
		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
		
		//SharpenChangeListener
		m_SharpenSliderChangeListener= new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int sharpen =updateSharpenLabel();
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			}
		};		
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		// The sliders work on a scale 16 times smaller than the cube's window and level values, as
		// do image events 2 and 6. A cube window of 4096 puts the slider at 256.
		setWindow(m_VoxelCube.DEFAULT_WINDOW/16);
		setLevel(m_VoxelCube.DEFAULT_LEVEL/16);
		setSharpen(m_VoxelCube.DEFAULT_SHARPEN);
		// The FiFo's maximum height comes from the module's voxel cube UI height at construction
		// time.
		m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());
	    // Inserting at index 0 in reverse order puts the annotation label, then the text button,
	    // then the arrow button in front of the adjust and panoramic entries already in the list.
	    m_ButtonList.add(0,m_DrawArrowButton);
	    m_ButtonList.add(0,m_DrawTextButton);
    	m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS));
	}

	/**
	 * Collapses every control section by FiFo index; image event 3 calls this after clearing
	 * controller data.
	 */
	private void closeAllPanels() {
		m_PanelFiFo.close(0); 
		m_PanelFiFo.close(1); 
		m_PanelFiFo.close(2); 
		m_PanelFiFo.close(3); 
	}
	private void openDefaultPanels() { // Adjust + Renderer
		m_PanelFiFo.open(0);
		m_PanelFiFo.open(3);
	}
    /**
     * Returns to the default layout and settings. Generation is switched off first so the many
     * setters do not each regenerate images. Selecting combo index 2 happens while
     * m_ResamplingAction is attached, so it can apply thickness 3 (0.48 mm at 0.160 pixel size).
     * Generation is switched back on only if init is done, and cube edit mode is turned on at the
     * end.
     */
    @Override
    public void resetView() {
		m_Controller.setGenerationState(false);
    	m_Orientation.resetView();
        m_Orientation.cubeTurned();
        setDefaultLevels();

		m_ComboResample.setSelectedIndex(2);
	    if(m_RendererPanel!=null) {
	    	m_ImageController.setDefaultRendValues();
	    	updateRendSliderValues();
	        m_RendererPanel.updateImage();
	        m_RendererPanel.updateViewOperations();
	    }
    	resetRendererSwitchButtons();
    	updateRendButtonStates();
    	m_Controller.setDefaultView();
		m_PanelPS.setGridSize(1,1);
    	m_PanelAS.setGridSize(1,1);
    	m_PanelSS.setGridSize(1,1);

		m_Controller.setGenerationState(m_InitDone);
		m_EditCubeButton.setSelected(true);
		m_Controller.setCubeEditMode(true);
    }
	/**
	 * Applies an orientation from another view. cubeTurned must follow setOrientation so listeners
	 * see the change.
	 */
	public void setViewFromExplorer(CubeOrientation orient) {
		m_Orientation.setOrientation(orient);
        m_Orientation.cubeTurned();
	}
    /**
     * Removes the view by name. Deleting an annotation view also rebuilds the controller's
     * view-to-annotation map through updateViews.
     */
    public void deleteView(CView3d view) {
    	m_ImageController.removeVoxelCubeView(m_VoxelCube, 1, view.getViewName());
    	if(view.getViewType()==ImageController.VIEW_ANNOTATION) updateViews();
    }	
    @Override
	public Model2D getCurrentModel2D() { return m_CurrentModel2D; }
    /**
     * Acts only when the current 2D model exists and viewType() returns true. The view is looked
     * up through the model's annotation number.
     */
    @Override
    public void deleteCurrentModel2D() {
    	if(m_CurrentModel2D!=null && m_CurrentModel2D.viewType()) {
	    	CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
	    	deleteView(view);
    	}
    }
	
    @Override
	public void setGenerationState(boolean state) { 
		m_Controller.setGenerationState(state); 
	}

    /**
     * Applies a stored view: orientation first, then gray levels, then panel settings by view
     * type, then slice positions. An empty attribute list returns at once with nothing changed.
     * Generation is off for the whole restore and is switched back on only when
     * adjustGenerationState is set and init is done.
     */
    @Override
	public void setView(CView3d cview,boolean adjustGenerationState,boolean setsliders) {
    	if(cview.getViewAttributes().size()==0) return;
		 
		View3d view=cview.getView3d();
		m_Controller.setGenerationState(false);
		// The three basis vectors (X, Y and Z rows) and the center from View3d rebuild the
		// rotation and translation; cubeTurned then notifies the orientation's listeners.
		m_Orientation.setRotation(new Vec3(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()),
		                          new Vec3(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()),
		                          new Vec3(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ()));
		m_Orientation.setTranslation(new Vec3(view.getCenterX(), view.getCenterY(), view.getCenterZ()));
		m_Orientation.cubeTurned();
		
		int type=Integer.valueOf(view.getViewType());
		// Annotation views carry no gray-level data. For the other types, gamma is applied only
		// when positive, and the lookup table is rebuilt from level ± window/2: level 1000 with
		// window 400 gives 800 to 1200. A negative level or window is only logged.
		if(type!=ImageController.VIEW_ANNOTATION) {
        	double gamma=view.getViewGamma();
        	if(gamma>0) m_VoxelCube.setGammaValue(view.getViewGamma());
        	int level=view.getViewLevel();
        	int window=view.getViewWindow();
    		ViewAttrib viewAttr = cview.getViewAttribute(22,getUIKey());
            int sharpen=0;
            if(viewAttr!=null) sharpen = viewAttr.getIntValue();
        	if(setsliders && level>=0 && window>=0) {
			   m_VoxelCube.updateLookupTable(level-(window/2),level+(window/2),gamma);
			   m_ImageController.setSharpen(sharpen);
    		   m_ImageController.lookupTableChanged();
        	}
        	else 
        	if(setsliders) {
        		System.out.println("VoxelCubeUI:setView:View has bad level and window values");
        	}
		}

		// Every attribute read below is inside one try. A required attribute that is missing
		// yields null, and the resulting NullPointerException is caught at the end, printed, and
		// reported in a dialog for annotation views. Settings applied before the failure stay in
		// place.
		try {
			String sp[] = view.getViewName().split(":");
			ViewAttrib viewAttr;
			// Panoramic, user and radiology views restore all three panels. Only the PA distance
			// is null-checked, so the other attributes read here are required.
			if(type==ImageController.VIEW_PANORAMIC || type==ImageController.VIEW_USER || type==ImageController.VIEW_RADIOLOGY) {
	    		viewAttr = cview.getViewAttribute(1);
	        	m_Controller.setCurrentPanoramic(viewAttr.getStringValue());
	
	        	viewAttr = cview.getViewAttribute(4,"PP");
	        	m_Controller.adjustPanoramaThickness(viewAttr.getDoubleValue(), false);
	
	        	viewAttr = cview.getViewAttribute(2);
	        	int min = viewAttr.getIntValue();
	        	viewAttr = cview.getViewAttribute(3);
	        	int max = viewAttr.getIntValue();
	        	m_Controller.setDataRange(min, max);
	
	        	viewAttr = cview.getViewAttribute(5,"PA");	
	    		if(viewAttr!=null)	m_Controller.adjustAxialDistance(viewAttr.getDoubleValue(), false);
        		viewAttr = cview.getViewAttribute(5,"PS");
        		m_Controller.adjustSagittalDistance(viewAttr.getDoubleValue(), false);
        		viewAttr = cview.getViewAttribute(5,"PP");
        		m_Controller.adjustPanoramaDistance(viewAttr.getDoubleValue(), false);
        		viewAttr = cview.getViewAttribute(4,"PA");	
        		m_Controller.adjustAxialThickness(viewAttr.getDoubleValue(), false,"PA");
        		viewAttr = cview.getViewAttribute(4,"PS");
        		m_Controller.adjustSagittalThickness(viewAttr.getDoubleValue(), false);
        		viewAttr = cview.getViewAttribute(6,"PP");
        		int panelCnt = viewAttr.getIntValue();
        		viewAttr = cview.getViewAttribute(7,"PP");
        		int rowCnt = viewAttr.getIntValue();        		
        		// Integer division turns the stored panel and row counts back into columns: 6 and
        		// 2 gives 3 columns. A stored row count of 0 throws ArithmeticException, which the
        		// outer catch handles.
        		m_PanelPS.setGridSize(panelCnt/rowCnt,rowCnt);	
        		// The PA and PS grid attributes may be missing. In that case both distances are
        		// reset with adjustDistance(2, …) and both grids drop to a single panel.
        		try {
            		viewAttr = cview.getViewAttribute(6,"PA");
            		panelCnt = viewAttr.getIntValue();   
            		viewAttr = cview.getViewAttribute(7,"PA");
            		rowCnt = viewAttr.getIntValue();        		
            		m_PanelAS.setGridSize(panelCnt/rowCnt,rowCnt);
            		viewAttr = cview.getViewAttribute(6,"PS");
            		panelCnt = viewAttr.getIntValue();   
            		viewAttr = cview.getViewAttribute(7,"PS");
            		rowCnt = viewAttr.getIntValue();        		
            		m_PanelSS.setGridSize(panelCnt/rowCnt,rowCnt);        		
        		}
        		catch(NullPointerException n) {
        			m_Controller.adjustDistance(2, false,"PA");
	        		m_PanelAS.setGridSize(1,1);
        			m_Controller.adjustDistance(2, false,"PS");
	        		m_PanelSS.setGridSize(1,1);
        				
        		}
            	// Renderer state is applied only for user views, only when a renderer exists, and
            	// only when attribute 13 is present. Render mode falls back to 2 when attribute 27
            	// is absent.
            	viewAttr = cview.getViewAttribute(13);
                if (type == ImageController.VIEW_USER && m_RendererPanel!=null && viewAttr!=null) {
                	int val=viewAttr.getIntValue();
                	setBrightness(val,true);
            		viewAttr = cview.getViewAttribute(14);
                	val=viewAttr.getIntValue();
                	setContrast(val,true);
            		viewAttr = cview.getViewAttribute(12);
                	val=viewAttr.getIntValue();
                	setThreshold(val,true);
            		viewAttr = cview.getViewAttribute(11);
                	val=viewAttr.getIntValue();
                	setTransparency(val,true);
	        		viewAttr = cview.getViewAttribute(27);
	        		if(viewAttr!=null) val = viewAttr.getIntValue(); else val=2;
	        		m_ImageController.setRendMode(val);
       		        viewAttr = cview.getViewAttribute(15);
	                double rotation = viewAttr.getDoubleValue();
	                m_ImageController.setRendRotation(rotation);
			        viewAttr = cview.getViewAttribute(16);
		            double tilt = viewAttr.getDoubleValue();
		            m_ImageController.setRendTilt(tilt);
			        viewAttr = cview.getViewAttribute(17);
		            double scale = viewAttr.getDoubleValue();
		            m_ImageController.setRendScale(scale);
			        viewAttr = cview.getViewAttribute(18);
		            double cut = viewAttr.getDoubleValue();
		            m_ImageController.setRendCut(cut);
		            Vector3d translation = new Vector3d();
	        		viewAttr = cview.getViewAttribute(19);
	        		translation.x = viewAttr.getDoubleValue();
	        		viewAttr = cview.getViewAttribute(20);
	        		translation.y = viewAttr.getDoubleValue();
	        		viewAttr = cview.getViewAttribute(21);
	        		translation.z = viewAttr.getDoubleValue();
		            m_ImageController.setRendTranslation(translation);
		            if(m_RendererPanel!=null) {
		            	m_RendererPanel.updateImage();
		            	m_RendererPanel.updateViewOperations();
		            }
                }
			}
			else if(type==ImageController.VIEW_ANNOTATION) {
	        	if(sp[1].endsWith("P")) {
		    		viewAttr = cview.getViewAttribute(1);
		        	m_Controller.setCurrentPanoramic(viewAttr.getStringValue());

		        	viewAttr = cview.getViewAttribute(4,"PP");
		        	m_Controller.adjustPanoramaThickness(viewAttr.getDoubleValue(), false);

		        	viewAttr = cview.getViewAttribute(2);
		        	int min = viewAttr.getIntValue();
		        	viewAttr = cview.getViewAttribute(3);
		        	int max = viewAttr.getIntValue();
		        	m_Controller.setDataRange(min, max);
		
		        	viewAttr = cview.getViewAttribute(5,"PP");
		        	m_Controller.adjustPanoramaDistance(viewAttr.getDoubleValue(), false);
	        		
		        	viewAttr = cview.getViewAttribute(6,"PP");
	        		int panelCnt = viewAttr.getIntValue();   
	        		viewAttr = cview.getViewAttribute(7,"PP");
	        		int rowCnt = viewAttr.getIntValue();        		

	        		m_PanelPS.setGridSize(panelCnt/rowCnt,rowCnt);	
	        	}
	        	else if(sp[1].endsWith("A")) {
	        		viewAttr = cview.getViewAttribute(5,"PA");	
	        		m_Controller.adjustAxialDistance(viewAttr.getDoubleValue(), false);
	        		viewAttr = cview.getViewAttribute(4,"PA");	
	        		m_Controller.adjustAxialThickness(viewAttr.getDoubleValue(), false,"PA");
	        		viewAttr = cview.getViewAttribute(6,"PA");
	        		int panelCnt = viewAttr.getIntValue();   
	        		viewAttr = cview.getViewAttribute(7,"PA");
	        		int rowCnt = viewAttr.getIntValue();        		
	        		m_PanelAS.setGridSize(panelCnt/rowCnt,rowCnt);
	        	}
	        	else if(sp[1].endsWith("S")) {
	        		viewAttr = cview.getViewAttribute(5,"PS");	
	        		m_Controller.adjustSagittalDistance(viewAttr.getDoubleValue(), false);
	        		viewAttr = cview.getViewAttribute(4,"PS");	
	        		m_Controller.adjustSagittalThickness(viewAttr.getDoubleValue(), false);
	        		viewAttr = cview.getViewAttribute(6,"PS");
	        		int panelCnt = viewAttr.getIntValue();   
	        		viewAttr = cview.getViewAttribute(7,"PS");
	        		int rowCnt = viewAttr.getIntValue();        		
	        		m_PanelSS.setGridSize(panelCnt/rowCnt,rowCnt);        		
	        	}
			}
			// Slices are restored after the grids. A negative stored slice is skipped. X drives
			// the sagittal slice, Y the panoramic focus and Z the axial slice, the same mapping
			// getSlice uses.
			if(view.getSliceX()>=0) {
				m_Controller.setSagittalSlice(view.getSliceX(),false);
			}
			if(view.getSliceY()>=0) {
				m_Controller.setPanoramicFocus(view.getSliceY(),false);
			}
			if(view.getSliceZ()>=0) {
				m_Controller.setAxialSlice(view.getSliceZ(), false);
			}
		}
        catch(Exception e) {
	    	System.out.println("VIEW "+view.getViewName()+" id "+view.getViewID());
         	e.printStackTrace(System.out);
        	if(type==ImageController.VIEW_ANNOTATION) {
	    		JOptionPane.showMessageDialog(m_DialogOwner,ResImg3D.MSG_DEPRECATED_VIEW,ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
        	}
        }
		if(adjustGenerationState) m_Controller.setGenerationState(m_InitDone);
    }
	@Override
	public PanActionController getController() { return m_Controller; }
	/**
	 * A null listener is ignored rather than passed on to the controller.
	 */
	public void addAnnotationListener(AnnotationChangeListener listener) { 
	    if(listener!=null) m_Controller.addAnnotationChangeListener(listener); 
	}
    /**
     * The superclass handles the event first. Ids 40, 39 and 37 maximize a single pane and 46
     * restores, but only when the event comes from a controller with this UI's key, since other
     * controllers' events may arrive here too. Each maximize saves the current divider positions
     * in the m_Prev* fields before moving them, so that 46 can put them back.
     */
    @Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
    	super.actionModeChangePerformed(event);
	    int id = event.getID();
        boolean on = event.on();
        // When mode 6 or 7 turns on, the edit cube, text and arrow buttons are deselected; the
        // rectangle and ellipse buttons are left as they are.
        if(id==7 || id==6) {
        	if(on) {
        		m_EditCubeButton.setSelected(false);
        		m_DrawTextButton.setSelected(false);
        		m_DrawArrowButton.setSelected(false);
        	}
        }
        else
	    if(id==32) {
	    	unselectAnnotationButtons();
	    	m_EditCubeButton.setSelected(true);
	    }
	    else
	    if(id==25) {
	    	if(!on && m_RendererPanel.getCropRawImage()!=null) hideAllRendAnnotations();
	    }
	    else
	    if(id==40) {
	    	ActionController ac=(ActionController)event.getSource();
	    	if(ac.getUIKey().equals(getUIKey())) {
	    		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
	    		m_CenterPanel.setDividerLocation(m_MinCenterLocation);
	    		if(m_RendererPanel!=null) {
	    			m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
	    			m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
	    			if(m_Img3DModule.m_NewRenderingEnabled) m_RendererPanel.setVisible(false);
	    		}
	    	}
	    }
	    else
	    if(id==39) {
	    	ActionController ac=(ActionController)event.getSource();
	    	if(ac.getUIKey().equals(getUIKey())) {
	    		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
	    		m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
	    		m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
	    		m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
	    		if(m_RendererPanel!=null) {
	    			m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
	    			m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
	    			if(m_Img3DModule.m_NewRenderingEnabled) m_RendererPanel.setVisible(false);
	    		}
	    	}
	    }
	    else
	    if(id==37) {
	    	ActionController ac=(ActionController)event.getSource();
	    	if(ac.getUIKey().equals(getUIKey())) {
	    		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
	    		m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
	    		m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
	    		m_UpperPanel.setDividerLocation(m_MinUpperLocation);
	    		if(m_RendererPanel!=null) {
	    			m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
	    			m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
	    			if(m_Img3DModule.m_NewRenderingEnabled) m_RendererPanel.setVisible(false);
	    		}
	    	}
	    }
	    else
	    if(id==46) {
	    	ActionController ac=(ActionController)event.getSource();
	    	if(ac.getUIKey().equals(getUIKey())) {
	    		m_IsMaximized=false;
				m_PanelPS.setButtonState(false);
	    		if( m_PrevCenterLocation==m_MaxCenterLocation || m_PrevCenterLocation==m_MinCenterLocation ) m_PrevCenterLocation=m_CenterPanel.getHeight()/2;
	    		if( m_PrevUpperLocation==m_MaxUpperLocation || m_PrevUpperLocation==m_MinUpperLocation ) m_PrevUpperLocation=m_CenterPanel.getWidth()/2;
	    		m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
	    		m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
	    		if(m_RendererPanel!=null) {
	    			m_RendererPanel.setVisible(true);
	    			m_PanelFiFo.open(3);
		    		if( m_PrevLowerLocation==m_MaxLowerLocation || m_PrevLowerLocation==m_MinLowerLocation ) m_PrevLowerLocation=(int)(m_CenterPanel.getWidth()/1.4);
		    		m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
	    		}	    		
	    	}
	    }
	    else
	    if(id==47) {
	    	int val=m_ShowHideDlg.getValues();
	    	m_Img3DModule.setLocalSettingValue(17, val);
	    }
    }

    /**
     * Only final (change state false) events 7 and 8 from a SliceControllerPan are handled. Each
     * thickness is turned into a combo index with thickness / pixel size − 1, rounded to two
     * digits: 0.48 mm at 0.16 mm gives 3 − 1 = 2, the "0.48 mm" entry. When axial and sagittal
     * agree and differ from the current index, that entry is selected. When they disagree, the
     * blank last entry is selected. In both cases m_ResamplingAction is detached so the change
     * does not push a thickness back.
     */
    @Override
	public void sliceChangePerformed(SliceChangeEvent event) {
    	int id = event.getID();
    	if((id==8 || id==7) && event.getChangeState()==false && event.getSource() instanceof SliceControllerPan) {
        	if(event.getChangeState()) return;        		
        	
    		SliceControllerPan sc=(SliceControllerPan)event.getSource();
    		
    		int current = m_ComboResample.getSelectedIndex();
    		double axial =Double.valueOf(m_TwoDigitFormat.format(sc.getAxialThickness(m_PanelAS.getModuleKey()) / sc.getPixelSize() - 1));
    		double sagittal =Double.valueOf(m_TwoDigitFormat.format(sc.getSagittalThickness() / sc.getPixelSize() - 1));
        	if(axial==sagittal) {
        		if(current!=axial) {
	    			m_ComboResample.removeActionListener(m_ResamplingAction);
	    			m_ComboResample.setSelectedIndex((int)axial);
	    			m_ComboResample.addActionListener(m_ResamplingAction);
        		}
        	}
        	else {
    			m_ComboResample.removeActionListener(m_ResamplingAction);
    			m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
    			m_ComboResample.addActionListener(m_ResamplingAction);
    		}
    	}
    }

    /**
     * Event 1 toggles zoom. Event 2 toggles the overlay and clears the text and arrow buttons when
     * the overlay is turned off. Event 3 is a module switch: it concludes any panorama editing,
     * resets edit state and overlay, and drops the current 2D model.
     */
    @Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
    	int id = event.getID();
	    boolean on = event.on();
	    if( id == 1 ) {
	    	m_Controller.setZoomMode(on);
	    }
	    else
	    if(id==2) {
	    	m_Controller.showOverlay(on); 
	    	if(!on) {
	    		m_DrawArrowButton.setSelected(false);
	    		m_DrawTextButton.setSelected(false);
	    	}
	    }
	    else
	    if( id == 3 ) {
	    	m_PanoramaEditor.conclude();
			unselectAnnotationButtons();
			m_Controller.setDefaultEditState();
			m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
	
			m_CurrentModel2D = null;
	    	String moduleKey = event.getModuleKey();
	    	
	        // With rendering enabled, the renderer panel is added to this UI's m_PanelR only while
	        // this module is selected and removed when another is, since a Swing component has
	        // only one parent. Its maximize actions are swapped the same way. Sizes are set on the
	        // first visit; later visits only resize the canvas and sync buttons and sliders.
	        if(m_RendereringEnabled) {
	    		if(getUIKey().equals(moduleKey)) {
	    	        m_PanelR.add(m_RendererPanel);
		    		m_RendererPanel.setGenerationState(getUIKey());
		            m_RendererPanel.addMaximizeButton(m_ActionMaxR,m_ActionRestore);
	    			m_Selected	 = true;
					m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
	    			if(m_FirstVisit) { 
	    				setSizes();
	    				m_FirstVisit=false;
	    			}
	    			resetRendererSize();
	    			updateRendButtonStates();
	    			updateRendSliderValues();
	    			onShowAll();
					if( m_Threshold1Slider != null )	m_Threshold1Slider.requestFocus();
	    		}
	    		else {
	    			m_Selected	 = false;
					m_Controller.setGenerationState(false);
		            m_RendererPanel.removeMaximizeButton(m_ActionMaxR,m_ActionRestore);
	        		m_PanelR.remove(m_RendererPanel);
	    	   		if(moduleKey!="E" && moduleKey!="T") {
	    	   			m_RendererPanel.setShowSagittal(false);
	    	   		}
	    	   		else {
		    			m_RendererPanel.setShowSagittal(false);
		    			m_RendererPanel.setShowPanoramic(false);
		    			m_RendererPanel.setShowAxial(false);
		    			m_RendererPanel.doUpdate();
	    	   		}
	    		}
	    	}
	    	else {
	    		// Without rendering, generation simply follows whether this module is selected.
	    		if(getUIKey().equals(moduleKey)) {
	    			m_Controller.setGenerationState(true);
	    			if(m_FirstVisit) { 
	    				setSizes();
	    				m_FirstVisit=false;
	    			}
	    		}
	    		else m_Controller.setGenerationState(false);
	    	}
	    }
    }
	/**
	 * Handles image controller events by id. 1 rebuilds annotations. 4 saves a snapshot view and
	 * the divider positions. 3 clears data. 2 syncs sliders and shows the image. 8 marks init
	 * done. 5 resets cursors. 6 syncs sliders only. 7 syncs the thickness combo.
	 */
	public void imageChangePerformed(ImageChangeEvent event) {
    	int id = event.getID();
    	
    	if(id==1) {
    		setCurrentModel2D(null);
    		updateViews();
    	}
    	else
    	if(id==4) {
   			CView3d view=new CView3d(m_Orientation.getView(this));
    		view.setViewName(":"+getUIKey());
       		view.setViewType(ImageController.VIEW_PANORAMIC);
        	view.setViewAttributes(this.getViewAttributes(view.getViewID(),false));
			m_ImageController.addVoxelCubeView(view, ImageController.VIEW_PANORAMIC);
    		int location = m_CenterPanel.getDividerLocation();
    		if(location>-1) m_Img3DModule.setLocalSettingValue(20, location);
    		location = m_UpperPanel.getDividerLocation();
    		if(location>-1) m_Img3DModule.setLocalSettingValue(21, location);
    		if(m_LowerPanel!=null) {
	    		location = m_LowerPanel.getDividerLocation();
	    		if(location>-1) m_Img3DModule.setLocalSettingValue(22, location);
    		}
    	}
    	else
    	if(id==3) {
    		m_Controller.clearData();
    		closeAllPanels();
    	}
    	else
    	if(id==2) {
    		if(m_RendererPanel!=null)	updateRendButtonStates();
        	int window=m_VoxelCube.getWindowValue()/16;
        	int level =m_VoxelCube.getLevelValue()/16;
        	setWindow(window);
        	setLevel(level);
            setSharpen(m_ImageController.getSharpen());
    		setImageVisible();
    	}
    	else
    	if(id==8) {
    		m_InitDone = true;		
			m_ShowHideDlg.setValues();
    	}
    	else
    	if(id==5) {
    		resetCursor();
    	}
    	else
    	if(id==6) {
        	int window=m_VoxelCube.getWindowValue()/16;
        	int level =m_VoxelCube.getLevelValue()/16;
        	setWindow(window);
        	setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged();
    	}
    	else 
        if( id == 7 ) {
   			int index=m_ImageController.getThickness()-1;
        	int comboIndex = m_ComboResample.getSelectedIndex();
        	if(index!= comboIndex && index!=m_ComboResample.getItemCount()-1)  {
        		m_ComboResample.removeActionListener(m_ResamplingAction);
        		m_ComboResample.setSelectedIndex(index);
        		m_ComboResample.addActionListener(m_ResamplingAction);
               	m_Controller.setThickness(index+1);
        	}
        }

    }
    
    /**
     * When maximized, the canvas is a square of the center height minus 8. Otherwise it fills the
     * area right of the saved lower divider and below the saved center divider, less a 30 px
     * margin: 1400×900 with dividers at 1000 and 360 gives 370×510.
     */
    private void resetRendererSize() {
    	if(m_IsMaximized) {
    		int max = m_CenterPanel.getHeight()-8;
    		m_RendererPanel.setCanvasSize(new Dimension(max,max));
    		m_RendererPanel.setIsMaximized(true);
    	}
    	else {
    		int w=m_CenterPanel.getWidth()-m_PrevLowerLocation-30;
    		int h=m_CenterPanel.getHeight()-m_PrevCenterLocation-30;
    		m_RendererPanel.setCanvasSize(new Dimension(w,h));
    		m_RendererPanel.setIsMaximized(false);
    	}
    }
	/**
	 * If no positions were ever saved, defaults are used: height/2.5, width/2 and width/1.4. The
	 * canvas is a square whose side is the smaller free extent: for 1400×900, min(1400−1000−30,
	 * 900−360−30) = min(370, 510) = 370.
	 */
	private void restore() {
        if(m_PrevCenterLocation<0) {
            m_PrevCenterLocation=(int)(m_CenterPanel.getHeight()/2.5);
            m_PrevUpperLocation= m_CenterPanel.getWidth()/2;
            m_PrevLowerLocation=(int)(m_CenterPanel.getWidth()/1.4);            
        }
        m_IsMaximized=false;
		int min=m_CenterPanel.getWidth()-m_PrevLowerLocation-30;
		int h=m_CenterPanel.getHeight()-m_PrevCenterLocation-30;
		if(min>h) min=h;
		m_RendererPanel.setCanvasSize(new Dimension(min,min));
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized(false);
	}

	/**
	 * Needs a laid-out center pane; with height 0 or less it returns without changing anything.
	 * Divider positions come from local settings 21, 20 and 22, falling back to width/2,
	 * height/2.5 and width/1.4. The saved m_Prev* values become each split's last divider
	 * location. The renderer button and the panoramic or renderer maximized state are then derived
	 * from where the dividers landed.
	 */
	public void setSizes() {
    	int height=m_CenterPanel.getHeight();
        int width=m_CenterPanel.getWidth();
        if(height<=0) return;
        if(m_PrevCenterLocation<0) {
            m_PrevCenterLocation=(int)(height/2.5);
            m_PrevUpperLocation= width/2;
            m_PrevLowerLocation=(int)(width/1.4);            
        }
        setDividerLocations();
		int upper = m_Img3DModule.m_CLocalSettings.getIntVal(21, width/2);
		m_UpperPanel.setDividerLocation(upper);
		m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);
        int center = m_Img3DModule.m_CLocalSettings.getIntVal(20,(int)(height/2.5));
	    if(center==m_MaxCenterLocation) m_ShowRendButton.setSelected(false);
		m_CenterPanel.setDividerLocation(center);
		m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);									
		m_CenterPanel.addComponentListener(new ResizeAdapter());

		if(m_RendererPanel!=null) {
			int lower = m_Img3DModule.m_CLocalSettings.getIntVal(22, (int)(width/1.4));
		    if(lower==m_MaxLowerLocation) m_ShowRendButton.setSelected(false);
	        m_LowerPanel.setDividerLocation(lower);
	        m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);					        
			// The divider listeners are attached only after the dividers have been placed, so the
			// placement above does not run their snap and state logic.
			m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
			if(panoramicIsMaximized()) m_PanelPS.setButtonState(true);
			else
			if(rendIsMaximized()) {
				m_IsMaximized=true;
				m_RendererPanel.setIsMaximized(true);
				m_ShowRendButton.setSelected(true);
			}
			m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);			
		}
		else
		if(center==m_MinCenterLocation) m_PanelPS.setButtonState(true);
    	if(!m_InitDone) revalidate();
    }

    /**
     * A null cursor makes each component use its parent's cursor again.
     */
    private void resetCursor() {
   		setCursor(null); 
   		m_PanelSS.setCursor(null);
   		m_PanelPS.setCursor(null);
   		m_PanelAS.setCursor(null);
   	}
	/**
	 * Applies the first panoramic-type view stored for the cube, without touching generation state
	 * or sliders. Later panoramic views are ignored.
	 */
	public void setStoredValues() {
		LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
		if(views!=null) {
			for( CView3d view : views) {
			   if(view.getViewType()==ImageController.VIEW_PANORAMIC) {
				   setView(view,false,false);
				   return;
			   }
			}
		}
	}
	 
	/**
	 * Does nothing until the cube has data. A changed positive pixel size rebuilds the thickness
	 * items, and the current thickness minus one picks the entry. The order is: sizes, controller
	 * data reset, stored view, annotation map, default sections. Generation comes back on only
	 * when init is done and this module is selected.
	 */
	@Override
	protected void setImageVisible() {
		if(m_VoxelCube.dataAvailable()) {
			m_Controller.setGenerationState(false);
			double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();
		    if(pixelSize>0) {
				int index=m_ImageController.getThickness()-1;
		    	if(pixelSize!=m_PixelSize) {
			    	m_PixelSize=pixelSize;
		    		setResamplingValues(index,true);
		    	}
		    	else {
		    		setResamplingValues(index,false);
		    	}
		    }
		    setSizes();
		    m_Controller.resetData();
			setStoredValues();
			updateViews() ;
		    openDefaultPanels();
	        m_Controller.setGenerationState(m_InitDone && m_Selected);
		}
	}
	@Override
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState();
	}
	
	/**
	 * Rebuilds the map from annotation views to their annotations and hands it, along with all
	 * views, to the controller. Names must have at least three ':' parts with a PA, PS or PP key.
	 * "12:PS:note" looks up annotation 12, taking the first annotation with that number whose
	 * status is not 3. Names that do not match, and numbers with no annotation, are only logged.
	 * Integer.parseInt throws if the first part is not a number.
	 */
	@Override
	public  void updateViews() {
		LinkedList<CAnnotation> annos = m_VoxelCube.getCImage().getCAnnotations();
	    Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
        LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true); 
        m_Controller.setViews(views);
        for( CView3d view : views) {
           if(view.getViewType()==ImageController.VIEW_ANNOTATION) {
            	String[] sp = view.getViewName().split(":");
            	if(sp.length>2) {
                	String moduleKey = sp[1];
                	if(moduleKey.equals("PA") || moduleKey.equals("PS") || moduleKey.equals("PP")) {
	            		int annoNum = Integer.parseInt(sp[0]);
	                    CAnnotation numbered= null;
	            		for(CAnnotation anno : annos) {
	            			if(anno.getAnnotationNumber()==annoNum && anno.getStatus()!=3) {
	            				numbered=anno;
	            				break;
	            			}
	            		}
	                   	if(numbered!=null) {
	                   		annotations.put(view, numbered);
	                   	}
	                   	else 
	                   		System.out.println("VoxelCubeUI:setCImage:annotation number not found:"+annoNum);
                	}
            	}
            	else 
            		System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:"+view.getViewName());
            }
        }
        m_Controller.setAnnotations(annotations);
	}


	/**
	 * m_ResamplingAction is detached while the items change, so the rebuild does not set a
	 * thickness. Items are multiples of m_PixelSize up to the first one reaching 5 mm, at most 40.
	 * At 0.160 that gives 32 items ending at 5.12 mm; at 0.1 the cap stops at 4.00 mm. A blank
	 * entry is always appended last. A negative index selects entry 2, and the row count is made
	 * large enough to show the whole list.
	 */
	private void setResamplingValues(int index,boolean updateItems) {
		try {
			m_ComboResample.removeActionListener(m_ResamplingAction);
			if(updateItems) {
				m_ComboResample.removeAllItems();
		        double depth=0;
		        int n=1;
		        while (depth<5) {
		            depth = m_PixelSize* n;
		           	m_ComboResample.addItem(String.format("%.2f mm ",depth));
		            n++;
		            if (n > 40) break;
		        }
		        m_ComboResample.addItem(""); //Placeholder for save/clipboard view thickness
			}
			if (index < 0)
				m_ComboResample.setSelectedIndex(2);
			else
				m_ComboResample.setSelectedIndex(index);
			m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
			m_ComboResample.addActionListener(m_ResamplingAction);
		}
		catch (Exception e) {
			try {
				throw new Exception();
			} catch (Exception ex) {
				e.printStackTrace(System.out);
			}
		}
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}
	
	@Override
	public SlicePanel getPanel(Object dir) {
		if (dir == CubeOrientation.DIR_X)
			throw new IllegalArgumentException();
		else if (dir == CubeOrientation.DIR_Z)
			throw new IllegalArgumentException();
		else 
			throw new IllegalArgumentException();
	}

	/**
	 * Maps cube directions to panels: X to sagittal, Y to panoramic, Z to axial; any other value
	 * throws IllegalArgumentException.
	 */
	@Override
	public int getSlice(Object dir) {
		if (dir == CubeOrientation.DIR_X)
			return m_PanelSS.getSlice();
		else if (dir == CubeOrientation.DIR_Y)
			return m_PanelPS.getSlice();
		else if (dir == CubeOrientation.DIR_Z)
			return m_PanelAS.getSlice();
		else
			throw new IllegalArgumentException();
	}

	@Override
	public int getHelpCode() {
		return 550;
	}

	/**
	 * The list getButtonList returns, not a copy; it mixes section label strings with the buttons
	 * that follow each label.
	 */
	LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	@Override
	public LinkedList getButtonList() {
		 return m_ButtonList;
	}

	/**
	 * Creates the adjust section's buttons: data range and show settings as mode buttons, then
	 * renderer and edit cube with isModeButton switched off, all as toggles. The renderer button
	 * is always created and stored because listeners elsewhere use m_ShowRendButton, but it is
	 * shown only when rendering is enabled. The adjust label and these buttons are appended to
	 * m_ButtonList.
	 */
	private void createButtonPanel() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		{ // data range
			action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {onCubeDividerDialog(e);}
			};
	        AbstractButton button  = createButton(action,
	        		ResImg3D.loadIcon("i_define_cube_range.png"),
	        		ResImg3D.loadIcon("i_define_cube_range_s.png"),
	        		ResImg3D.loadIcon("i_define_cube_range_h.png"),
	        		ResImg3D.L_DATA_RANGE,
		            isModeButton,toggleButton);
	        buttonList.add(button);
	        m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner,m_Controller); 
		}

		{ // show settings
			action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {onCursorEditDialog(e);}
			};
	        AbstractButton button = createButton(action,
	        		ResImg3D.loadIcon("i_orient_line_dlg.png"),
	        		ResImg3D.loadIcon("i_orient_line_dlg_s.png"),
	        		ResImg3D.loadIcon("i_orient_line_dlg_h.png"),
	        		ResImg3D.L_SHOW_SETTINGS,
		            isModeButton,toggleButton);
	        buttonList.add(button);
	        // Initial show/hide flags come from local setting 17 with a default of 63; event 47 in
	        // actionModeChangePerformed writes them back.
	        m_ShowHideDlg = new ShowHideSettingPanDlg(m_DialogOwner,m_Controller,m_Img3DModule.m_CLocalSettings.getIntVal(17, 63),true); 
		}

	    { // show/hide renderer
	        action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {onShowRenderer(((AbstractButton)e.getSource()).isSelected());}
		    };
	    	isModeButton = false;
	        AbstractButton button = createButton(action,
	        		ResImg3D.loadIcon("i_3D_view.png"),
	        		ResImg3D.loadIcon("i_3D_view_s.png"),
	        		ResImg3D.loadIcon("i_3D_view_h.png"),
	        		ResImg3D.L_SHOW_HIDE_RENDERER,
		            isModeButton,toggleButton);
	        button.setSelected(true);
	        if(m_RendereringEnabled)
	        	buttonList.add(button);
	        m_ShowRendButton = (JToggleButton)button;
	    }

        { // edit cube
	        action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {
		        	unselectAnnotationButtons();
		        	m_Controller.setCubeEditMode(((AbstractButton)e.getSource()).isSelected()); 
	        	}
            };
	        isModeButton = false;
	        AbstractButton button= createButton(action,
	        		ResImg3D.loadIcon("i_edit_cube_pos.png"),
	        		ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
	        		ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
	        		ResImg3D.TIP_MOVE_ROTATE_VOLUME,
	                isModeButton,toggleButton);
	        button.setSelected(true);
	        buttonList.add(button);
	        m_EditCubeButton = (JToggleButton)button;
        }

        int buttonsPerRow = 2;
		UITools.addButtonsToPanel(m_ButtonPanel,buttonList,buttonsPerRow);
		m_ButtonPanel.setOpaque(false);
        m_ButtonList.add( new String(ResImg3D.L_ADJUST));
        m_ButtonList.addAll(buttonList);
	}
	
	/**
	 * Builds the adjust section: thickness combo, window/level/sharpen sliders, then the button
	 * panel. The combo is filled before m_ResamplingAction is created and attached. The action
	 * applies thickness index + 1 to both the image controller and the controller (index 2 gives
	 * 3) and ignores the blank last entry.
	 */
	private JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.setAlignmentX(.5f);

		//Resample combo
		m_ComboResample = new JComboBox();
		setResamplingValues(3,true);
		JPanel rsPanel=PanelFactory.createComboBoxPanel(ResImg3D.L_THICKNESS, m_ComboResample);
		rsPanel.setAlignmentX(.5f);
		rsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.add(rsPanel);
		adjustPanel.add(Box.createRigidArea(new Dimension(0,8)));			

		m_ResamplingAction = new AbstractAction() {
		    public void actionPerformed(ActionEvent e) {
               	int index=m_ComboResample.getSelectedIndex();
               	if(index!= m_ComboResample.getItemCount()-1) {
                   	m_ImageController.setThickness(index + 1);
                   	m_Controller.setThickness(index+1);
               	}
            }
        };
		m_ComboResample.addActionListener(m_ResamplingAction);

		JPanel wpanel=createSliderPanel("d_contrast.png",m_WindowSlider,m_WindowLabel);
		JPanel lpanel=createSliderPanel("d_brightness.png",m_LevelSlider,m_LevelLabel);
		JPanel spanel=createSliderPanel("d_transparency.png",m_SharpenSlider,m_SharpenLabel);
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);
		m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(.5f);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(2,0)));			
		panel.add(lpanel);
		panel.add(Box.createRigidArea(new Dimension(2,0)));			
		panel.add(spanel);
		adjustPanel.add(panel);
		adjustPanel.add(Box.createRigidArea(new Dimension(0,14)));

		// Called here, so the adjust entries are already in m_ButtonList when createGUI appends
		// the panoramic ones.
		createButtonPanel();
		adjustPanel.add(m_ButtonPanel);
		m_ButtonPanel.setAlignmentX(.5f);
		return adjustPanel;
	}

	/**
	 * Builds the annotation section's four toggle buttons for text, arrow, rectangle and ellipse.
	 * Each passes its button and mode 4, 5, 6 or 7 to the module's onMeasureMode. These are the
	 * same mode numbers this class's onMeasureMode uses to pick the matching controller call.
	 */
	private JPanel createAnnotationPanel() {
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setOpaque(false);
		annoPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        annoPanel.setAlignmentX(.5f);

        Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
	    { // text
			action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {
	    	        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(),4);
		        }
		    };
	        m_DrawTextButton = (JToggleButton)createTbButton(action,
	        		ResImg.loadIcon("i_draw_text.png"), 
					ResImg.loadIcon("i_draw_text_h.png"),
					ResImg.loadIcon("i_draw_text_s.png"), 
					ResImg.TIP_DRAW_TEXT,
	        		isModeButton,toggleButton);
			buttonList.add(m_DrawTextButton);
	    }
	        
        { // draw arrow
			action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {
	    	        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(),5);
		        }
		    };
	        m_DrawArrowButton = (JToggleButton)createButton(action,
	        		ResImg3D.loadIcon("i_arrow_text.png"), 
	        		ResImg3D.loadIcon("i_arrow_text_s.png"), 
	        		ResImg3D.loadIcon("i_arrow_text_h.png"), 
	        		ResImg.TIP_DRAW_ARROW,
	        		isModeButton,toggleButton);
			buttonList.add(m_DrawArrowButton);
        }
    	{ // draw rect
			action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {
	    	        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(),6);
		        }
		    };
	        m_DrawRectButton = (JToggleButton)createButton(action,
	        		ResImg.loadIcon("i_draw_rectangle.png"), 
	        		ResImg.loadIcon("i_draw_rectangle_s.png"), 
	        		ResImg.loadIcon("i_draw_rectangle_h.png"), 
	        		ResImg.TIP_DRAW_RECT,
	        		isModeButton,toggleButton);
			buttonList.add(m_DrawRectButton);
        }
        
    	{ // draw ellipse
			action = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {
	    	        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(),7);
		        }
		    };
	        m_DrawEllipseButton = (JToggleButton)createButton(action,
	        		ResImg.loadIcon("i_draw_ellipse.png"), 
	        		ResImg.loadIcon("i_draw_ellipse_s.png"), 
	        		ResImg.loadIcon("i_draw_ellipse_h.png"), 
	        		ResImg.TIP_DRAW_ELLIPSE,
	        		isModeButton,toggleButton);
			buttonList.add(m_DrawEllipseButton);
        }

        int buttonsPerRow=2;
        if(UITools.isInSmallYMode()) buttonsPerRow=2;

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel,buttonList,buttonsPerRow);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		annoPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(.5f);
        return annoPanel;
	}
	
    /**
     * Each plane toggle updates one renderer plane, with the Y button driving the panoramic plane.
     * The all-planes button stays selected only while the X, Y and Z buttons all are.
     */
    @Override
    protected void onShowAxial() {
    	m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
    	m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowCoronal() {
    	m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
    	m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowSagittal() {
    	m_RendererPanel.setShowSagittal(m_ButtonXPlane.isSelected());
    	m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }
    
    /**
     * Applies all three plane buttons at once with a single redraw; used when this module becomes
     * active.
     */
    @Override
    protected void onShowAll() {
    	m_RendererPanel.setShowSagittal(m_ButtonXPlane.isSelected() );
    	m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected() );
    	m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected() );
    	m_RendererPanel.doUpdate();
    }
    
    /**
     * Opens at most one levels dialog, judged by the dialog's static instance field.
     */
    @Override
    public void onAdjustLevels() {
    	if(Levels3dDlg.instance!=null) return;
    	Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner,m_VoxelCube,this,false);
    	dlg.setVisible(true);
    }

	/**
	 * Runs on a new thread one priority below the caller's, never below 1 (caller 5 gives 4,
	 * caller 1 gives 1). It polls every 50 ms until the panoramic panel finishes regenerating,
	 * then gives the dialog the full-size panoramic image, the cube's Z size and the current data
	 * range. The button is deselected afterwards. An exception is printed and the whole attempt is
	 * repeated.
	 */
	private void onCubeDividerDialog(final ActionEvent e) {
	   	Thread regenThread=new Thread(new Runnable() {
            public void run() {
	    		while(true) {
		    		try {
		        		while(m_PanelPS.regenInProgress()) Thread.sleep(50);
		        		JToggleButton button=(JToggleButton)e.getSource();
		            	m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeImage(),null,m_VoxelCube.getSizeZ(),m_Controller.getDataRangeMin(),m_Controller.getDataRangeMax());
				    	LoginDialog.centerOnComponent(PanoramicUI.this, m_CubeDividerDlg);
		            	m_CubeDividerDlg .setVisible(true);
		            	if(m_CubeDividerDlg.getReturnValue()==0) button.setSelected(false);
		            	else button.setSelected(false); 
		            	return;
		    		}
		    		catch(Exception e) {
		    			e.printStackTrace(System.out);
		    		}
	    		}
            }
    	});
    	int p = Thread.currentThread().getPriority()-1;
    	regenThread.setPriority(p>1 ? p : 1);
        regenThread.start();
	}

	/**
	 * The settings button is deselected when the dialog returns 0.
	 */
	private void onCursorEditDialog(ActionEvent e) {
		JToggleButton button=(JToggleButton)e.getSource();
    	LoginDialog.centerOnComponent(PanoramicUI.this, m_ShowHideDlg);
    	m_ShowHideDlg .setVisible(true);
    	if(m_ShowHideDlg.getReturnValue()==0) button.setSelected(false);
	}
    
    boolean cycle=false;

    /**
     * Fills a popup with one radio item per matching view. Annotation views with key PA, PP or PS
     * are labeled "number type: text", and user views are listed only if the second name part
     * equals this UI's key. With deleteMenu each item deletes its view; otherwise it applies the
     * view with generation and sliders restored. Splitting with limit -1 keeps trailing empty
     * fields, so "5:PA:" still yields an sp[2].
     */
    @Override
    public void setViews(final LinkedList<CView3d> views, final JPopupMenu viewmenu,boolean deleteMenu) {
		String name=null;
		boolean show=false;
		String groupKey=null;
	    JRadioButtonMenuItem item;
	    Hashtable<String,Vector<JRadioButtonMenuItem>> cache = new Hashtable<String,Vector<JRadioButtonMenuItem>>();

	    for(CView3d view : views) {
	    	final CView3d  menuview = view;
       		show = false;
     		groupKey=null;
	    	if(view.getViewType()==ImageController.VIEW_ANNOTATION) {
	    		String sp[] = view.getViewName().split(":", -1);
	    		name = sp[1];
	    		if(name.equals("PA")) {
	    			groupKey=name;
	    			name=sp[0]+" "+ResImg3D.L_AXIAL+": "+sp[2];
	    			show = true;
	    		}
	    		else
	    		if(name.equals("PP")) {
	    			groupKey=name;
	    			name=sp[0]+" "+ResImg3D.L_PANORAMIC+": "+sp[2];
	    			show = true;
	    		}
	    		else 
	    		if(name.equals("PS")) {
	    			groupKey=name;
	    			name=sp[0]+" "+ResImg3D.L_SAGITTAL+": "+sp[2];
	    			show = true;
	    		}
	    	}
	    	else
		    if(view.getViewType()==ImageController.VIEW_USER) {
		    		String sp[] = view.getViewName().split(":");
					groupKey="user";
		    		if(sp.length>1) {
		    			if(sp[1].equals(getUIKey())) {
			    			name = sp[0];
		    				show = true;
		    			}
		    			else {
		    				show = false;
		    			}
		    		}
		    }
	    	if(show) {
		        AbstractAction menuaction;
		        if(deleteMenu) {
					menuaction = new AbstractAction(name) {
				        public void actionPerformed(ActionEvent e) {deleteView(menuview);}
				    };
		        }
		        else {
					menuaction = new AbstractAction(name) {
				        public void actionPerformed(ActionEvent e) {setView(menuview, true,true);}
				    };
		        }
	            item = new JRadioButtonMenuItem(menuaction);
	            if(groupKey!=null) {
	            	Vector<JRadioButtonMenuItem> items;
	            	if(!cache.containsKey(groupKey)) {
	            		items = new Vector<JRadioButtonMenuItem>();
	            		cache.put(groupKey,items);
	            	}
	            	else items = cache.get(groupKey);
	            	items.add(item);
	            }
	    	}
	    }
	    // Groups are added in the order user, PS, PA, PP, with a separator only between non-empty
	    // groups; first stops a separator from coming before the first group.
	    boolean first = true;
	    String key = "user";
	    if(cache.containsKey(key)) {
    		Vector<JRadioButtonMenuItem> items =  cache.get(key);
   			for( JRadioButtonMenuItem i : items ) {
   				viewmenu.add(i);
   			}   				
    		first=false;
	    }
	    
	    key = "PS";
	    if(cache.containsKey(key)) {
	    	if(!first) viewmenu.addSeparator();
    		Vector<JRadioButtonMenuItem> items =  cache.get(key);
   			for( JRadioButtonMenuItem i : items ) {
   				viewmenu.add(i);
   			}   				
    		first=false;
	    }
	    
	    key = "PA";
	    if(cache.containsKey(key)) {
	    	if(!first) viewmenu.addSeparator();
    		Vector<JRadioButtonMenuItem> items =  cache.get(key);
   			for( JRadioButtonMenuItem i : items ) {
   				viewmenu.add(i);
   			}   				
    		first=false;
	    }
	    
	    key = "PP";
	    if(cache.containsKey(key)) {
	    	if(!first) viewmenu.addSeparator();
    		Vector<JRadioButtonMenuItem> items =  cache.get(key);
   			for( JRadioButtonMenuItem i : items ) {
   				viewmenu.add(i);
   			}   				
    		first=false;
	    }
    }

    /**
     * Any running panorama edit is concluded first. Selecting a mode deselects edit cube and every
     * annotation button except the one for that mode. Modes 1 to 3 are measurements and 4 to 7 are
     * annotations, each going to its own controller setter.
     */
    @Override
	public void onMeasureMode(boolean selected, int mode) { 
		m_PanoramaEditor.conclude();
    	if( selected == true ) {
    		m_EditCubeButton.setSelected(false);
    		if(mode!=4) m_DrawTextButton.setSelected(false);
    		if(mode!=5) m_DrawArrowButton.setSelected(false);
    		if(mode!=6) m_DrawRectButton.setSelected(false);
    		if(mode!=7) m_DrawEllipseButton.setSelected(false);
    	}
    	
        if( mode == 2 ) m_Controller.setLengthMeasureMode(selected);
        else if( mode == 1 ) m_Controller.setAngleMeasureMode(selected);
        else if( mode == 3 ) m_Controller.setPolyLengthMeasureMode(selected);
        else if( mode == 4 ) m_Controller.setAddTextMode(selected);
        else if( mode == 5 ) m_Controller.setAddArrowMode(selected);
        else if( mode == 6 ) m_Controller.setAddRectangleMode(selected);
        else if( mode == 7 ) m_Controller.setAddEllipseMode(selected);
    }
    /**
     * Showing the renderer releases a maximized panoramic pane or reopens a collapsed lower area,
     * then moves the lower divider to its saved spot, using width/1.4 if that spot was the
     * maximum. Hiding it saves the split's last divider location, pushes the divider to the
     * maximum, clears the maximized state and closes section 3.
     */
    private void onShowRenderer(boolean show) {
    	if(show) {
    		if(panoramicIsMaximized()) m_PanelPS.setButtonState(false);
    		else
    		if(m_CenterPanel.getDividerLocation()==m_MaxCenterLocation) m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
    		if(m_PrevLowerLocation==m_MaxLowerLocation) m_PrevLowerLocation=(int)(m_CenterPanel.getWidth()/1.4);  		
    		m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
    		m_PanelFiFo.open(3);
        	m_RendPanel.setVisible(true);
			if(m_Img3DModule.m_NewRenderingEnabled) m_RendererPanel.setVisible(true);
    	}
    	else {
    		m_PrevLowerLocation = m_LowerPanel.getLastDividerLocation();
    		m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
    		if(rendIsMaximized()) {
    			m_RendererPanel.setIsMaximized(false);
    			m_IsMaximized=false;
    		}
    		m_PanelFiFo.close(3);
    		m_RendPanel.setVisible(false);
    	}
    }
	/**
	 * The four tests compare divider locations exactly with the stored minimum and maximum
	 * locations, so a divider a few pixels away from an edge does not count as maximized.
	 */
	private boolean axialIsMaximized() {
		if(m_CenterPanel.getDividerLocation()==m_MaxCenterLocation && m_UpperPanel.getDividerLocation()==m_MaxUpperLocation) return true;  //Axial	maximized	
		else  return false;    		    	
	}
	private boolean sagittalIsMaximized() {
		if(m_CenterPanel.getDividerLocation()==m_MaxCenterLocation && m_UpperPanel.getDividerLocation()==m_MinUpperLocation) return true; //Sagittal
		else  return false;    		    	
	}
	private boolean panoramicIsMaximized() {
		if(m_CenterPanel.getDividerLocation()==m_MinCenterLocation && m_LowerPanel.getDividerLocation()==m_MaxLowerLocation) return true;
		else  return false;    		    	
	}
	private boolean rendIsMaximized() {
		if(m_CenterPanel.getDividerLocation()==m_MinCenterLocation && m_LowerPanel.getDividerLocation()==m_MinLowerLocation) return true;
		else  return false;    		    	
	}

    /**
     * Adds to the save dialog only the panel groups visible under the current divider positions.
     * Sagittal needs the upper area open and the upper divider off its minimum, and axial needs it
     * off its maximum. Panoramic needs the lower area open and, with a renderer, the lower divider
     * off its minimum. The renderer needs the lower divider off its maximum.
     */
    @Override
	protected void setPrintablePanels() {
	    m_ViewSaveDlg.setActionController(m_Controller);
	    if(m_CenterPanel.getDividerLocation()!=m_MinCenterLocation && m_UpperPanel.getDividerLocation()!=m_MinUpperLocation) {
	    	m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(),m_PanelSS.getRowCnt(),true,false,false,false);
	    }
	    if(m_CenterPanel.getDividerLocation()!=m_MinCenterLocation && m_UpperPanel.getDividerLocation()!=m_MaxUpperLocation) {
	    	m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(),m_PanelAS.getRowCnt(),true,false,false,false);
	    }
      	if(m_RendererPanel==null) {
		    if(m_CenterPanel.getDividerLocation()!=m_MaxCenterLocation) {
		    	m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(),m_PanelPS.getRowCnt(),false,true,false,false);
		    }
	    }
	    else {
		    if(m_CenterPanel.getDividerLocation()!=m_MaxCenterLocation && m_LowerPanel.getDividerLocation()!=m_MinLowerLocation) {
		    	m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(),m_PanelPS.getRowCnt(),false,true,false,false);
		    }
		    if(m_CenterPanel.getDividerLocation()!=m_MaxCenterLocation && m_LowerPanel.getDividerLocation()!=m_MaxLowerLocation) {
				IPrintablePanel[] panels ={m_RendererPanel};
		    	m_ViewSaveDlg.addPanelGroup(panels,1,false,false,true,false);
		    }
	    }
	    m_ViewSaveDlg.setupDialog();
	}

}
