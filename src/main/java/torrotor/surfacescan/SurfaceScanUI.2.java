package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Texture2D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;

/**
 * 3D surface scan view with a Java3D canvas above an object browser and optional renderer panel,
 * and a column of collapsible control sections on the right. It listens for action mode and module
 * changes, and reports fitting progress.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

    // ******** ATTRIBUTES ********
    //-- general --------------------------------------------------------------------------------------
    private JPanel m_ControlPanel;
    protected JPanel m_BufferPanelLeft, m_BufferPanelRight;
    protected JSplitPane m_CenterPanel; //splitplane between upper panel and lower panel
    protected JPanel m_UpperPanel; //upper panel holding a panel for the Java3D canvas3D
    protected JSplitPane m_LowerPanel; //lower panel
    protected JPanel m_LowerLeftPanel, m_LowerRightPanel; //left and right panel of the lower panel
    protected JPanel m_RendControlsPanel; //panel holding renderer controls
    protected JPanel m_RendLabelPanel; //title panel of the renderer controls
    
    protected AbstractUI.PanelFiFo m_PanelFiFo;

    protected AbstractRenderingPanel m_RendererPanel; //3D renderer panel

    protected PropertyChangeListener m_LowerPanelListener;

    //-- image adjustments --
    protected ProFaceImageControl m_ProfaceImageControl = null;
    private int m_Contrast = 0;
    private int m_Brightness = 0;
    private int m_Sharpen = 0;
    private boolean m_ImageChanged = false;

    protected JPanel m_GeneralControlsPanel; 
    protected JPanel m_GeneralControlsLabelPanel;
    protected JPanel m_AdjustPanel; 
    protected JPanel m_AdjustLabelPanel;
    protected JPanel m_ROIControlsPanel;
    protected JPanel m_ROIControlsLabelPanel;
    protected JPanel m_TrimControlsPanel;
    protected JPanel m_TrimControlsLabelPanel;
    protected JPanel m_RendModeControlsPanel;
    protected JPanel m_RendModeControlsLabelPanel;
    protected JPanel m_MeasurementControlsPanel;
    protected JPanel m_MeasurementControlsLabelPanel;
    protected JPanel m_FittingControlsPanel;
    protected JPanel m_FittingControlsLabelPanel;

    protected BufferedImage m_DeviationPaletteImage;

    protected JToggleButton m_MoveButton; //move and rotate controlled object(s)
    protected JToggleButton m_ROIButton; //region of interest
    protected JToggleButton m_ShowMeasButton; //show corresponding measurements between two surfaces
    protected JToggleButton m_MeasureButton; //one surface measurement
    protected JToggleButton m_2SurfaceMeasButton; //distance measurement
    protected JToggleButton m_SelectMeasButton;


    private SimpleUniverse m_Universe = null;
    private PMCanvas3D m_Canvas;
    private DirectionalLight m_Light1;
    private BranchGroup m_Scene; //content to display
    private Background m_Background;     
    private boolean m_calibrating = false;

    private JTree m_OBTree;
    private ObjectBrowserModel m_OBModel;
    private Runnable m_OBTreeUpdater;
    JPanel m_ChkBoxPanel;
    JLabel m_ChkBoxLabel;

    JToggleButton[] m_ModeButtons = null;

    JICP m_JICP = null;
    Component m_OldGlassPane = null;
    ProgressMonitor m_ProgressMonitor = null;

    /**
     * Tree renderer for the object browser.
     */
    class CheckRenderer implements TreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Shape nodes are drawn with the component attached to the shape, which must be a
            // JPanel or this cast fails. Every other node, including the root, shares the one
            // "IMAGES" header panel.
            if(value instanceof ControllableShape3D)
                    return (JPanel)((ControllableShape3D)value).getAttachedObject();    		
            return m_ChkBoxPanel;
        }
    }

    /**
     * Builds the whole view. Steps depend on earlier ones: the scene comes before the canvas, the
     * sections before their closed size, and the controls before the FiFo maximum size.
     */
    private void createGUI() {
        m_DrawArrowButton = new JToggleButton();
        m_DrawTextButton = new JToggleButton();
        m_DrawRectButton = new JToggleButton();
        m_DrawEllipseButton = new JToggleButton();

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        m_Scene = new BranchGroup();
        createSceneGraph(m_Scene);
        // The scene branch is filled before the canvas receives it, and it joins the universe only
        // afterwards, once the canvas has supplied that universe.
        m_Canvas = new PMCanvas3D(config, false, m_Scene, m_Light1, m_Background);
        m_Canvas.addModeChangeListener(this); //tell what action list is used

        m_Universe = m_Canvas.getUniverse();

        m_Universe.addBranchGraph(m_Scene);

        //Deviation-color palette
        m_DeviationPaletteImage = SurfaceDeviationCalculator.getDeviationColorMap();

        //upper panel: Java3D canvas3D
        m_UpperPanel = new JPanel();
        m_UpperPanel.setLayout(new BorderLayout());
        // Zero minimum and maximum sizes let the split divider shrink the canvas panel to nothing.
        m_UpperPanel.setMaximumSize(new Dimension(0,0));
        m_UpperPanel.setMinimumSize(new Dimension(0,0));
        m_UpperPanel.add(m_Canvas);
        m_UpperPanel.setBackground(Color.BLACK);

        //lower panel
        //lower left panel
        m_LowerLeftPanel = PanelFactory.createEmptyPanel(1);
        m_LowerLeftPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        //lower right panel
        m_LowerRightPanel = PanelFactory.createEmptyPanel(1);
        m_LowerRightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_ControlPanel = PanelFactory.createEmptyPanel(1);
        // Caps the control column at 100 px wide; 9999 leaves the height effectively unbounded.
        m_ControlPanel.setMaximumSize(new Dimension(100,9999));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
        Border outer = BorderFactory.createEmptyBorder(0, 5, 0, 5);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

        m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        int closedSum = 0;

        //general controls panel
        m_GeneralControlsPanel = createGeneralControlsPanel();
        m_GeneralControlsLabelPanel = getLabelPanel(ResImg3D.L_GENERAL, true);
        // Clicking the header toggles this section through the FiFo rather than directly, so the
        // FiFo can keep the total height in check.
        m_GeneralControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_GeneralControlsPanel.isVisible())
                    m_PanelFiFo.close(0);
                else
                    m_PanelFiFo.open(0);
            }
        });
        // Collapsed height reserved for this section. Each section adds 36, except fitting (26)
        // and the renderer (46). Without a renderer panel the total is 6*36 + 26 = 242; with one
        // it is 242 + 46 = 288.
        closedSum += 36;
        // Index 0 here must match the index passed to close and open in the header's mouse handler
        // above. getComponent(3) assumes the fourth child of every panel from getLabelPanel is a
        // JLabel; a different layout there fails this cast.
        m_PanelFiFo.addElement(0, m_GeneralControlsPanel, (JLabel)(m_GeneralControlsLabelPanel.getComponent(3)));
        m_GeneralControlsPanel.setVisible(true);

        m_ControlPanel.add(m_GeneralControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_GeneralControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        //add image processing panel
        m_AdjustPanel = createAdjustPanel();
        m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_AdjustPanel.isVisible())
                    m_PanelFiFo.close(1);
                else
                    m_PanelFiFo.open(1);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(1, m_AdjustPanel, (JLabel)(m_AdjustLabelPanel.getComponent(3)));
        m_AdjustPanel.setVisible(true);

        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));                
        m_ControlPanel.add(m_AdjustPanel);                
        m_ControlPanel.add(Box.createVerticalStrut(10));

        //change listener for contrast
        m_WindowSliderChangeListener = new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(csAdjust != null && csAdjust.getUserData() != null && csAdjust.getUserData() instanceof SurfaceModel){
                    SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();
                        // A new ProFaceImageControl is built when none exists or a new object was
                        // loaded. Clearing the adjust flag then lets the block below bind the new
                        // texture to it.
                        if(m_ProfaceImageControl == null || m_ImageChanged == true){
                            //initialize ProFaceImageControl if a new object was loaded
                            m_ProfaceImageControl = new ProFaceImageControl();
                            sm.setAdjustBrightnessContrastSharpness(false);
                        }

                        if(sm != null && sm.getTextureSupport() && !sm.getAdjustBrightnessContrastSharpness()){
                            sm.setShowTexture(true);
                            sm.setAdjustmentStarted(true);
                            Appearance app = sm.getAppearance();
                            Texture2D texture = (Texture2D)app.getTexture();

                            //get buffered image
                            BufferedImage bImage = sm.getTexture();

                            // Binds the control to the model's live Appearance and texture, so
                            // later updateImage calls change what is drawn. Clearing
                            // m_ImageChanged stops the next slider event from rebuilding the
                            // control.
                            m_ProfaceImageControl.setFields(texture, app, bImage); 
                            m_ImageChanged = false;

                            //apply the appearance to the shape
                            if (app != null && csAdjust.getShape() != null){
                                csAdjust.getShape().setAppearance(app);
                            }
                        }
                        m_Contrast = m_WindowSlider.getValue();
                        m_Brightness = m_LevelSlider.getValue();

                        m_WindowLabel.setText(Integer.toString(m_Contrast));

                        //updates both the contrast and brightness of the image
                        m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
                }
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        //change listener for level
        m_LevelSliderChangeListener = new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(csAdjust != null && csAdjust.getUserData() != null && csAdjust.getUserData() instanceof SurfaceModel){
                    SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();

                        if(m_ProfaceImageControl == null || m_ImageChanged){
                            //initialize ProFaceImageControl if a new object was loaded
                            m_ProfaceImageControl = new ProFaceImageControl();
                            sm.setAdjustBrightnessContrastSharpness(false);
                        }

                        if(sm != null && sm.getTextureSupport() && !sm.getAdjustBrightnessContrastSharpness()){
                            sm.setShowTexture(true);
                            sm.setAdjustmentStarted(true);
                            Appearance app = sm.getAppearance();
                            Texture2D texture = (Texture2D)app.getTexture();

                            //get buffered image
                            BufferedImage bImage = sm.getTexture();

                            m_ProfaceImageControl.setFields(texture, app, bImage); 
                            m_ImageChanged = false;

                            //apply the appearance to the shape
                            if (app != null && csAdjust.getShape() != null){
                                csAdjust.getShape().setAppearance(app);
                            }
                        }

                        m_Contrast = m_WindowSlider.getValue();
                        m_Brightness = m_LevelSlider.getValue();

                        m_LevelLabel.setText(Integer.toString(m_Brightness));

                        //updates both the contrast and brightness of the image
                        m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness); 

                }
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        //change listener for sharpen
        m_SharpenSliderChangeListener = new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                ControllableShape3D csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(csAdjust != null && csAdjust.getUserData() != null && csAdjust.getUserData() instanceof SurfaceModel){
                    SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();

                        if(m_ProfaceImageControl == null || m_ImageChanged){
                            //initialize ProFaceImageControl if a new object was loaded
                            m_ProfaceImageControl = new ProFaceImageControl();
                            sm.setAdjustBrightnessContrastSharpness(false);
                        }

                        // Unlike the window and level listeners, this one also needs
                        // getAdjustmentStarted to be false. Once adjusting has started, sharpening
                        // reuses the texture already bound and does not rebind it.
                        if(sm != null && sm.getTextureSupport() && !sm.getAdjustmentStarted() && !sm.getAdjustBrightnessContrastSharpness()){
                            sm.setShowTexture(true);
                            sm.setAdjustmentStarted(true);

                            Appearance app = sm.getAppearance();
                            Texture2D texture = (Texture2D)app.getTexture();

                            //get buffered image
                            BufferedImage bImage = sm.getTexture();

                            m_ProfaceImageControl.setFields(texture, app, bImage); 
                            m_ImageChanged = false;

                            //apply the appearance to the shape
                            if (app != null && csAdjust.getShape() != null){
                                csAdjust.getShape().setAppearance(app);
                            }
                        }

                        m_Sharpen = m_SharpenSlider.getValue();

                        m_SharpenLabel.setText(Integer.toString(m_Sharpen));

                        //updates only the sharpness
                        m_ProfaceImageControl.updateImage(m_Sharpen);
                }
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        //set slider values
        setWindow(m_WindowSlider.getValue());
        setLevel(m_LevelSlider.getValue());
        setSharpen(m_SharpenSlider.getValue());

        m_RendModeControlsPanel = createRendModeControlsPanel();
        m_RendModeControlsLabelPanel = getLabelPanel(ResImg3D.L_REND_MODE, true);
        m_RendModeControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_RendModeControlsPanel.isVisible())
                    m_PanelFiFo.close(2);
                else
                    m_PanelFiFo.open(2);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(2, m_RendModeControlsPanel, (JLabel)(m_RendModeControlsLabelPanel.getComponent(3)));
        m_RendModeControlsPanel.setVisible(true);

        m_ControlPanel.add(m_RendModeControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_RendModeControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_ROIControlsPanel = createROIControlsPanel();
        m_ROIControlsLabelPanel = getLabelPanel(ResImg3D.L_ROI, true);
        m_ROIControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_ROIControlsPanel.isVisible())
                    m_PanelFiFo.close(3);
                else
                    m_PanelFiFo.open(3);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(3, m_ROIControlsPanel, (JLabel)(m_ROIControlsLabelPanel.getComponent(3)));
        m_ROIControlsPanel.setVisible(true);

        m_ControlPanel.add(m_ROIControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_ROIControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_TrimControlsPanel = createTrimControlsPanel();
        m_TrimControlsLabelPanel = getLabelPanel(ResImg3D.L_TRIM, true);
        m_TrimControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_TrimControlsPanel.isVisible())
                    m_PanelFiFo.close(4);
                else
                    m_PanelFiFo.open(4);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(4, m_TrimControlsPanel, (JLabel)(m_TrimControlsLabelPanel.getComponent(3)));
        m_TrimControlsPanel.setVisible(true);

        m_ControlPanel.add(m_TrimControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_TrimControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_MeasurementControlsPanel = createMeasurementControlsPanel();
        m_MeasurementControlsLabelPanel = getLabelPanel(ResImg3D.L_MEAS, true);
        m_MeasurementControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_MeasurementControlsPanel.isVisible())
                    m_PanelFiFo.close(5);
                else
                    m_PanelFiFo.open(5);
            }
        });
        closedSum += 36;
        m_PanelFiFo.addElement(5, m_MeasurementControlsPanel, (JLabel)(m_MeasurementControlsLabelPanel.getComponent(3)));
        m_MeasurementControlsPanel.setVisible(true);

        m_ControlPanel.add(m_MeasurementControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_MeasurementControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        m_FittingControlsPanel = createFittingControlsPanel();
        m_FittingControlsLabelPanel = getLabelPanel(ResImg3D.L_FITTING, true);
        m_FittingControlsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_FittingControlsPanel.isVisible())
                    m_PanelFiFo.close(6);
                else
                    m_PanelFiFo.open(6);
            }
        });
        closedSum += 26;
        m_PanelFiFo.addElement(6, m_FittingControlsPanel, (JLabel)(m_FittingControlsLabelPanel.getComponent(3)));
        m_FittingControlsPanel.setVisible(true);

        m_ControlPanel.add(m_FittingControlsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_FittingControlsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        // renderer panel
        if (m_RendererPanel != null) {
            m_RendLabelPanel = getLabelPanel(ResImg3D.L_CBVT_REND, false);
            m_RendControlsPanel = createRendCntlPanel(false);
            m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (m_RendControlsPanel.isVisible())
                        m_PanelFiFo.close(7);
                    else if (m_VoxelCube.dataAvailable())
                        m_PanelFiFo.open(7);
                }
            });
            m_PanelFiFo.addElement(7, m_RendControlsPanel, (JLabel)(m_RendLabelPanel.getComponent(3)));
            // Unlike the other sections, the renderer section starts collapsed.
            m_RendControlsPanel.setVisible(false);

            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_RendControlsPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));

            // The vertical glue is added only when a renderer panel exists.
            m_ControlPanel.add(Box.createVerticalGlue());
            closedSum += 46;
        }

        // Must run after every section has added its share to closedSum. It tells the panel FiFo
        // how much height the collapsed headers take.
        m_PanelFiFo.setClosedSize(closedSum);

        //lower left panel: object browser tree
        m_LowerLeftPanel = new JPanel();
        m_LowerLeftPanel.setLayout(new BorderLayout());
        m_LowerLeftPanel.setBackground(Color.BLACK);
        // The tree panel's preferred width is half the voxel cube view's centre panel width; its
        // preferred height is 300.
        m_LowerLeftPanel.setPreferredSize(new Dimension(m_Img3DModule.m_VoxelCubeUI.getCenterPanelWidth() / 2, 300));

        m_OBModel = new ObjectBrowserModel();

        m_OBTree = new JTree(m_OBModel);
        m_OBTree.addTreeSelectionListener(new TreeSelectionListener(){
        	LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
        	@Override
        	public void valueChanged(TreeSelectionEvent e) {
        	}
        });
        m_OBTree.setBackground(Color.BLACK);
    	
        m_OBTreeUpdater = new Runnable(){
            @Override
            public void run() {
        	// Tree refreshes are skipped while calibrating.
        	if(m_calibrating == false) 
        		m_OBTree.updateUI();
            }
        };

    	m_ChkBoxPanel = PanelFactory.createEmptyPanel(0);
    	m_ChkBoxPanel.setPreferredSize(new Dimension(125, 24));		
    	
    	// The header label shows the images title in upper case with a leading space.
    	m_ChkBoxLabel = new JLabel(" " + ResImg3D.L_IMAGES.toUpperCase());
    	m_ChkBoxLabel.setForeground(Color.WHITE);
    	
    	m_ChkBoxPanel.setBackground(Color.BLACK);
    	m_ChkBoxPanel.add(m_ChkBoxLabel);
    	m_LowerLeftPanel.add(m_OBTree, BorderLayout.CENTER);

        if (m_RendereringEnabled) {

            // Throwable is caught so a missing Java3D only prints a trace. The UI still builds,
            // but the renderer panel is not registered for image changes.
            try {
                // check that Java3D is available
                Class.forName("javax.media.j3d.Canvas3D");
                m_ImageController.addImageChangeListener(m_RendererPanel);
            } catch (Throwable t) {
                System.out.println("Java3D Init Error");
                t.printStackTrace(System.out);
            }
        }


        if (m_RendererPanel != null) {

            // restore rendered image
            m_ActionRestore = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A negative stored location means maximize has never saved one, so defaults
                    // come from the current size. Example: a 1400x1000 centre panel gives centre
                    // 400, upper 700 and lower 1000.
                    if (m_PrevCenterLocation < 0) {
                        //initialize split locations on first use
                        m_PrevCenterLocation = (int)(m_CenterPanel.getHeight() / 2.5);
                        m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                        m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);	
                    }

                    // Runs even when nothing is maximized, and resets the dividers to the stored
                    // locations.
                    m_IsMaximized = false;
                    // The canvas stays square: its side is the smaller free width or height, minus
                    // a 30 px margin. Example: with the numbers above, min = (1400-1000)-30 = 370
                    // and h = (1000-400)-30 = 570, so the canvas is 370x370.
                    int min = (m_CenterPanel.getWidth() - m_PrevLowerLocation) - 30;
                    int h = (m_CenterPanel.getHeight()-m_PrevCenterLocation) - 30;
                    if (min > h) {
                        min = h;
                    }
                    m_RendererPanel.setCanvasSize(new Dimension(min,min));

                    m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                    m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
                    m_RendererPanel.setIsMaximized(false);
                }
            };

            // maximize rendered image
            m_ActionMaxR = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only the first maximize stores the divider locations. A second call while
                    // maximized would otherwise overwrite them with the minimized positions that
                    // restore relies on.
                    if (!m_IsMaximized) {
                        m_IsMaximized = true;

                        // store old divider locations
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();

                        // maximize renderer
                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);
                        m_RendererPanel.setIsMaximized(true);

                        m_RendererPanel.setVisible(true);

                        //set renderer size
                        int max = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize(new Dimension(max,max));
                    }
                }
            };
    	}
        // When a renderer panel exists, the next lines replace this panel, so the black background
        // applies only to the plain panel.
        m_LowerRightPanel.setBackground(Color.BLACK);
        if (m_RendererPanel != null) {
            m_LowerRightPanel = createRendPanel(false);
        }

        //lower main panel
        m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LowerLeftPanel, m_LowerRightPanel); 

        m_LowerPanelListener = new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent event) {
            }
        };
        
        m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
    	
        // Zero sizes let the lower divider hide the right side completely, as the maximize action
        // does.
        m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));


        //split panes to manage divider location between canvas3d and lower panel
        m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel); 
        
        m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanel.setOneTouchExpandable(true);
        Dimension dim = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
        // The initial split is at half the usable screen height. Example: 1040 px usable gives
        // 520.
        m_CenterPanel.setDividerLocation((int)(1.0*dim.getHeight() / 2.0));
        m_CenterPanel.setDividerSize(m_DividerSize);
        

        m_BufferPanelLeft = PanelFactory.createEmptyPanel(0);
        m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BufferPanelRight = PanelFactory.createEmptyPanel(0);
        m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // With the X-axis BoxLayout, children are placed left to right in this order: buffer,
        // centre, buffer, controls.
        add(m_BufferPanelLeft);
        add(m_CenterPanel);
        add(m_BufferPanelRight);
        add(m_ControlPanel);
       
        //call after all controls are initialized
        m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

        //array storing all the mode buttons
        JToggleButton[] modeButtons = new JToggleButton[] {
            m_MoveButton, m_ROIButton, m_ShowMeasButton, m_MeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton
        };
        m_ModeButtons = modeButtons;
        
        // Renderer and editor are set after the tree and the header panel exist.
        m_OBTree.setCellRenderer(new CheckRenderer());		
        m_OBTree.setCellEditor(new CheckEditor());
        // JTree hands clicks to the cell editor only when the tree is editable.
        m_OBTree.setEditable(true);
        
        m_OldGlassPane = getMainFrame().getGlassPane();
        
        // Pressing the glass pane keeps it shown and blocking input. If the progress monitor was
        // cancelled while a fitting object exists, the fitting is cancelled and the pane hidden
        // again.
        m_OldGlassPane.addMouseListener(new MouseAdapter(){
        	@Override
        	public void mousePressed(MouseEvent me){
        		m_OldGlassPane.setVisible(true);
        		m_OldGlassPane.validate();
        		if(m_ProgressMonitor != null && m_ProgressMonitor.isCanceled() && m_JICP != null ){
        			m_JICP.cancel();
        			m_OldGlassPane.setVisible(false);
        			return;
        		}
        	}
        });
        
        setVisible(true);
    } // end function: createGUI

        

} // end class: SurfaceScanUI
