/*
 * Abstract Swing panel shared by the slice-view modules, holding the voxel cube, image controller,
 * module and optional rendering panel that subclasses build their views on. It creates the window,
 * level and sharpen sliders for slices, plus contrast, brightness, threshold and transparency
 * sliders and a toggle-button grid for the rendered volume. Paired setters keep each slider, its
 * label, the controller and the renderer in step, and detach the slider's own listener while
 * writing so no change echoes back. Save 2D and quickshot copy the cube image's metadata onto each
 * captured picture on a background thread, then either print the results through the imaging
 * services or hand them to the module. A nested first-in-first-out helper keeps expandable side
 * sections within the available height by closing the oldest opened one.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.LineProfileDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.panoramic.ViewSaver;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import romexis_laf.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.tools.Lut;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.ViewAttrib;

/** Abstract class that handles 3D and Ray-Traced rendering UI inits */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener {
	/**
	 * Rendering panel given to the constructor; isBusy, showOverlays, resetRendererSwitchButtons
	 * and updateRendButtonStates test it for null, while the other renderer accessors and button
	 * actions call it directly and so need one to be present.
	 */
	protected AbstractRenderingPanel m_RendererPanel;
	/**
	 * Whether the lower split pane takes part in layout; setDividerLocations computes the lower
	 * drag limits only when this is set.
	 */
	protected boolean m_RendereringEnabled;

	/**
	 * Factor between slider positions and 12-bit values: a window or level slider at 255 stands
	 * for 16 * 255 = 4080, and rendering brightness or contrast is divided by it to place its
	 * slider, so 2048 sits at position 128.
	 */
	protected final int SLIDER_SCALE= 16;
	
	/**
	 * Single-letter keys naming each UI kind; createRadiologyView stores the subclass's key from
	 * getUIKey as a string attribute on new views.
	 */
	public static final String EXPLORER_UIKEY= "E";
	public static final String PANORAMIC_UIKEY= "P";
	public static final String CROSS_SECTION_UIKEY= "C";	
	public static final String TMJ_UIKEY= "T";
	public static final String SURFACE_SCAN_UIKEY= "S";	
	
	/**
	 * Integer codes 1 to 9 identifying measurement and annotation shapes.
	 */
	public final static int ANGLE= 1;
	public final static int LENGTH= 2;
	public final static int POLY_LENGTH= 3;
	public final static int TEXT= 4;
	public final static int ARROW= 5;
	public final static int RECTANGLE= 6;
	public final static int ELLIPSE= 7;
	public final static int CUBE= 8;
	public final static int SHPERE= 9;
	
    // GUI
	protected JSplitPane m_CenterPanel, m_UpperPanel, m_LowerPanel;
    /**
     * Stack of expandable side sections whose height budget ResizeAdapter updates on every resize.
     */
    protected PanelFiFo m_PanelFiFo;
    protected int m_DividerSize= 10;
    /**
     * Slice window, level and sharpen sliders: window and level run 0..255 in SLIDER_SCALE steps
     * and their labels show the inverted scaled value, while sharpen runs -10..10 and is shown
     * unscaled.
     */
    protected final JSlider m_LevelSlider= new JSlider(JSlider.VERTICAL, 0, 255, 0);
    protected final JSlider m_WindowSlider= new JSlider(JSlider.VERTICAL, 0, 255, 0);
    protected final JSlider m_SharpenSlider= new JSlider(JSlider.VERTICAL, -10, 10, 0);
    protected final JLabel m_LevelLabel= new JLabel("4095");
    protected final JLabel m_WindowLabel= new JLabel("4095");
    protected final JLabel m_SharpenLabel= new JLabel("0");
    
    /**
     * Rendering contrast and brightness sliders, also 0..255 in SLIDER_SCALE steps and inverted in
     * createRendCntlPanel.
     */
    protected final JSlider m_RendLevelSlider= new JSlider(JSlider.VERTICAL, 0, 255, 0);
    protected final JSlider m_RendWindowSlider= new JSlider(JSlider.VERTICAL, 0, 255, 0);
    /**
     * Start with the four-digit text "4095" so the minimum size frozen in createRendCntlPanel
     * leaves room for any value up to 4080.
     */
    protected final JLabel m_RendLevelLabel= new JLabel("4095");
    protected final JLabel m_RendWindowLabel= new JLabel("4095");
    
    protected final JLabel m_Threshold1Label= new JLabel("400");
    protected final JLabel m_Threshold2Label= new JLabel("400");
    protected final JLabel m_TransparencyLabel= new JLabel("10");
    /**
     * Threshold runs 1..4095 unscaled; the transparency slider here is replaced in
     * createRendCntlPanel by one whose start value depends on the rendering engine, so its
     * listener is only attached to that later instance.
     */
    protected JSlider m_Threshold1Slider= new JSlider(JSlider.VERTICAL, 1, 4095, 4095);
    protected JSlider m_TransparencySlider= new JSlider(JSlider.VERTICAL, 0, 10, 6);
    /**
     * Rendering brightness and contrast in 12-bit units; updateRendLookupTable maps input across
     * brightness - contrast/2 to brightness + contrast/2, which for the start values 2048 and 2048
     * is 1024..3072.
     */
    protected int m_RendBrightness= 2048;
    protected int m_RendContrast= 2048;
    protected int m_RendTransparency= 5;
    protected int m_RendThreshold= (2048-798) ;
    protected double m_RendGamma = 1.0;
    
    /**
     * Static font set by every constructor call; the static createSliderPanel applies it to
     * labels, so it is null until a first instance has been constructed.
     */
    public static Font m_SmallFont;
    protected ChangeListener m_Threshold1SliderChangeListener;
    protected ChangeListener m_TransparencySliderChangeListener;
    protected ChangeListener m_RendLevelSliderChangeListener;
    protected ChangeListener m_RendWindowSliderChangeListener;

    
	/**
	 * Buttons that createButton registers when its isModeButton flag is set.
	 */
	protected LinkedList<AbstractButton> m_ModeButtons= new LinkedList<AbstractButton>();
	/**
	 * Renderer toggles created in createRendButtonPanel; updateRendButtonStates copies the
	 * renderer's flags back into them, so they follow the renderer rather than drive it when state
	 * changes elsewhere.
	 */
	protected JToggleButton m_ButtonXPlane, m_ButtonYPlane, m_ButtonZPlane, m_ButtonXYZPlane, m_SmoothingButton, m_PseudoButton, m_MeasureButton, m_PerspectiveButton, m_ShowVBoxButton, m_ShowRendButton, m_ShowOverlaysButton; 
	protected JButton m_CreateOverlayButton;
	protected JToggleButton m_OverlayDlgButton;
	/**
	 * Annotation drawing toggles; actionModeChangePerformed clears them in pairs when their action
	 * mode is switched off.
	 */
	protected JToggleButton m_DrawTextButton, m_DrawArrowButton, m_DrawRectButton, m_DrawEllipseButton, m_DrawCubeButton, m_DrawShpereButton;
	protected JFrame m_DialogOwner;
	/**
	 * Source of the current image, its lookup tables and its sizes, used by save, print, the line
	 * profile and the levels dialog.
	 */
	protected final VoxelCube m_VoxelCube;
	public ImageController m_ImageController;
	protected Img3DModule m_Img3DModule;
	protected CubeOrientation m_Orientation;
	/**
	 * 4096-entry rendering lookup table, allocated on first use by updateRendLookupTable and
	 * handed to the renderer after each rebuild.
	 */
	protected short [] m_LookupTable;
	protected ChangeListener m_WindowSliderChangeListener, m_LevelSliderChangeListener, m_SharpenSliderChangeListener;
	protected ViewSaveDlg m_ViewSaveDlg;
	protected OverlayListDlg m_OverlayListDlg;
	protected OverlayPropertiesDlg m_OverlayDlg;

	/**
	 * Drag limits for the three split panes, recomputed by setDividerLocations on each resize of a
	 * visible UI.
	 */
	protected int m_MinCenterLocation,m_MaxCenterLocation;
	protected int m_MinUpperLocation,m_MaxUpperLocation;
	protected int m_MinLowerLocation,m_MaxLowerLocation;
	protected int m_PrevCenterLocation= -1;
	protected int m_PrevUpperLocation= -1;
	protected int m_PrevLowerLocation;
	
	protected Action m_ActionMaxR, m_ActionRestore;
	
	/**
	 * Six-decimal and two-decimal formats built in the constructor with '.' as separator whatever
	 * the default locale.
	 */
	protected DecimalFormat m_DecimalFormat, m_TwoDigitFormat;	
    protected Icon m_DownIcon, m_UpIcon;
	protected boolean m_FirstVisit= true;
	protected boolean m_IsMaximized= false;
	protected Model2D m_CurrentModel2D= null;
	protected boolean m_Selected= false;
	protected ResizeAdapter m_CenterPanelSizeAdapter;
	/**
	 * Most recent line-profile dialog; each showLineProfile call replaces the reference with a new
	 * dialog.
	 */
	protected LineProfileDlg m_LineProfDlg;
	
	
	/**
	 * Constructor. This sets up the UI components but does not populate
	 * them.
	 */
	public AbstractUI(JFrame owner, VoxelCube cube, CubeOrientation orient, boolean enableRenderer, AbstractRenderingPanel renderingPanel, Img3DModule module, ImageController imageController) {
		// Only stores references and prepares formats, icons and the shared font; sliders get
		// their listeners and panels later, for example in createRendCntlPanel.
		m_DialogOwner= owner;
		m_VoxelCube= cube;
		m_ImageController= imageController;
		m_Orientation= orient;
		m_Img3DModule= module;
		m_RendereringEnabled= enableRenderer;
		m_RendererPanel= renderingPanel;
	       
		// A fresh symbol set with '.' forced as separator, so 1.5 formats as "1.500000" and "1.50"
		// even under a locale that uses a comma.
		DecimalFormatSymbols dfs= new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_DecimalFormat= new DecimalFormat ("0.000000", dfs);
		m_TwoDigitFormat= new DecimalFormat ("0.00", dfs);
       
        // load icons for expand/collapse buttons
        m_DownIcon= ResImg.loadIcon("i_expand_down_white.png");
		m_UpIcon= ResImg.loadIcon("i_expand_up_white.png");
		// Rewrites the static small font on every construction, deriving an 11-point version of
		// the look-and-feel base font.
		m_SmallFont = RomexisLookAndFeel.getFont().deriveFont(11f);
	}

	/** Returns rendering panel. */
	public AbstractRenderingPanel getRenderingPanel() {
		return m_RendererPanel;
	}
	
	/** Returns cube. */
	public VoxelCube getCube() {
		return m_VoxelCube;
	}
	
	/**
	 * Reacts only to mode-off events, clearing both toggles of a pair: ids 61 or 62 clear text and
	 * arrow, 64 or 65 rectangle and ellipse, 66 or 67 cube and sphere; mode-on events and any
	 * other id change nothing.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id= event.getID();
		boolean on= event.on();
		
		if (id == 62 || id == 61) {
			if (!on) {
				m_DrawTextButton.setSelected(false);
				m_DrawArrowButton.setSelected(false);
			}
		} 
		
		else if (id == 64 || id == 65) {
			if (!on) {
				m_DrawRectButton.setSelected(false);
				m_DrawEllipseButton.setSelected(false);
			}
		}
		
		else if (id == 66 || id == 67) {
			if (!on) {
				m_DrawCubeButton.setSelected(false);
				m_DrawShpereButton.setSelected(false);
			}
		}
	}
	
	 /** Display the line profile of the current line. */
	public void showLineProfile(BufferedImage image, int p_startX, int p_startY, int p_endX, int p_endY) {
		
		// Samples pixel values along the line from start to end; a null profile ends the method
		// without opening a dialog.
		BufferedImage profile= ImageTools.getProfileFromImage(image, p_startX, p_startY, p_endX, p_endY);
		
        if (profile == null)
        	return;
        
        Component source= null;
        boolean showPseudos= false;
        // The dialog gets a view over the whole cube image, null for the source component and the
        // other optional arguments, and pseudo-colours off, and is shown at once.
        ImageView imageView = new ImageView(new CDecodedImage(m_VoxelCube.getCImage()));
        m_LineProfDlg= new LineProfileDlg (m_DialogOwner, source, null, profile, imageView, null, showPseudos);
        m_LineProfDlg.setVisible(true);		
	}
		
	/** Returns button list for slicing. */
	public abstract LinkedList getButtonList();
	
	/** Returns controller for slicing. */
	public abstract ActionController getController();
	
	/** Returns UI key for module. */
	public abstract String getUIKey();
	
	/** Returns view attributes for given view & instance. */
	public abstract LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean makeNew);
	
	/** Returns panel from given key value. */
	public abstract SlicePanel getPanel(Object key);
	
	public abstract int getSlice(Object key);
	
	public abstract int getHelpCode();
	
	public abstract Model2D getCurrentModel2D();
	
	public abstract void deleteCurrentModel2D();
	
	public abstract void setGenerationState(boolean generating);
	
	/**
	 * Delegates the context menu to the module at the given point.
	 */
	public void showPopup(Point point) {
		m_Img3DModule.showPopup(point);
	}
	
	/**
	 * Clears the module's annotation buttons and this UI's text and arrow toggles; the rectangle
	 * and ellipse toggles are cleared only when they exist.
	 */
	public void unselectAnnotationButtons() {
		m_Img3DModule.unselectAnnotationButtons();
		m_DrawArrowButton.setSelected(false);
		m_DrawTextButton.setSelected(false);
		if(m_DrawRectButton != null) m_DrawRectButton.setSelected(false);
		if(m_DrawEllipseButton != null) m_DrawEllipseButton.setSelected(false);
	}
	
	/** Sets current model. */
	public void setCurrentModel2D(Model2D current) {
		m_CurrentModel2D= current;
	}
	
	/**
	 * Copies the orientation's current view for this UI, names it, marks it as a radiology view
	 * and appends a string attribute of type 28 holding getUIKey to the subclass's attribute list
	 * for the new view id. Any exception is logged and printed, and the method returns whatever
	 * view was built so far, which is null if the copy itself failed.
	 */
	public CView3d createRadiologyView(String name) {
		CView3d view= null;
		try {
			view = new CView3d (m_Orientation.getView(this));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_RADIOLOGY);
			LinkedList<ViewAttrib> viewAttributes= getViewAttributes(view.getViewID(), true);
			ViewAttrib viewAttr= new ViewAttrib();
			viewAttr.setViewID(view.getViewID());
			viewAttr.setAttribType(28);
			viewAttr.setStringValue(getUIKey());
			viewAttributes.add(viewAttr);
			view.setViewAttributes(viewAttributes);
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("AbstractUI: createRadiologyView: Exception: ", e);
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Three overloads build a ViewAttrib for one view id, module key and attribute type, differing
	 * only in whether the value is stored as int, double or string.
	 */
	public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, int value) {
		ViewAttrib viewAttr= new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setIntValue(value);
		return viewAttr;
	}
	
	public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, double value) {
		ViewAttrib viewAttr= new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setDoubleValue(value);
		return viewAttr;
	}
	
	public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, String value) {
		ViewAttrib viewAttr= new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setStringValue(value);
		return viewAttr;
	}
	
	/**
	 * State shared between the calling thread and the background generator: captured pictures,
	 * per-picture infos, the decoded images being built and the generator thread itself; the
	 * generator clears the lists when it finishes.
	 */
	Vector<BufferedImage> m_PrintableImages = null;
	public Thread m_GeneratePrintImages = null;
	public LinkedList<CDecodedImage> m_PrintedCDimages = null;
	/**
	 * One row per captured picture, read as snapshot type followed by the values for attributes
	 * 192 and 191; a shorter array or a null row leaves those attributes unset for that picture.
	 */
	public double[][] m_PrintableImageInfos = null;

	/** Handles Saving 2D option. */
	public LinkedList<CDecodedImage> onSave2D(final IImagingServices imagingServices, final boolean print, final boolean colorOption, final boolean dicom) {
		
		// Get image to be saved
		final CImage image= m_VoxelCube.getCImage();
        // Without a loaded image a warning is shown and the method stops; every path returns null,
        // and results are delivered by the background thread through printing or the module.
        if (image == null) {
        	JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
        	return null;
        }
        // Prompt for Save 2D options
        m_ViewSaveDlg= new ViewSaveDlg(m_DialogOwner, print, colorOption);
        // The dialog receives pixel size in millimetres and the cube's x size, and
        // setPrintablePanels lets the subclass register its capturable panels before the dialog is
        // shown; the return value is read right after setVisible.
        m_ViewSaveDlg.setDataParameters(image.getPixelSize_mm(), m_VoxelCube.getSizeX());
        setPrintablePanels();
        
        Component component= (Component) this;
        LoginDialog.centerOnComponent (component, m_ViewSaveDlg);
		m_ViewSaveDlg.setVisible(true);
        
		if (m_ViewSaveDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			// The monitor pops up with no delay and starts at 10%; the progress thread below then
			// advances it.
			final ProgressMonitor pmon = new ProgressMonitor(this, "Generating Print Images...", " ", 0, 100);
			pmon.setMillisToDecideToPopup(0);
			pmon.setMillisToPopup(0);
			pmon.setProgress(10);

			// Waits for a generator still running from an earlier save so two workers never fill
			// or clear the shared lists at once; an interrupt simply ends the wait.
			if ((m_GeneratePrintImages != null) && m_GeneratePrintImages.isAlive()) {
				try { m_GeneratePrintImages.join(); } catch (InterruptedException ex) {}
			}

			// Get selected printable images and associated image info
			m_PrintedCDimages = new LinkedList<CDecodedImage>();
			m_PrintableImages = null;
			
			try {
				// Capturing can throw ArrayIndexOutOfBoundsException, which is reported with an
				// upgrade-Java message and aborts with the monitor closed.
				m_PrintableImages = m_ViewSaveDlg.getPrintableImages (pmon);
			}
			catch (ArrayIndexOutOfBoundsException ai) {
				JOptionPane.showMessageDialog(null, ResImg.E_UPGRADE_JAVA,"",JOptionPane.OK_OPTION);
				pmon.close();
				return null;
			}
			m_PrintableImageInfos = m_ViewSaveDlg.getPrintablePanelInfos();
			// Options are copied into finals before the dialog reference is dropped, because the
			// worker reads them after this method has returned.
			final boolean scaleop = m_ViewSaveDlg.m_ScaleOption;
			final boolean colorImage = m_ViewSaveDlg.colorImage();
			m_ViewSaveDlg = null;
			
			// For each captured picture the worker builds a CImage whose info copies the source
			// with id 0 and subtype 2, takes a clone of the source attributes, stores the source
			// image id as attribute 8, applies the matching info row and reuses the source image
			// parameters.
			m_GeneratePrintImages = new Thread(new Runnable() {
				public void run() {
					int c = 0;
					for (BufferedImage bi : m_PrintableImages) {
						ImageInfo imageInfo= new ImageInfo(image.getImageInfo());
						imageInfo.setImageID(0);
						imageInfo.setImageSubType(2);
						CImage cimage = new CImage(imageInfo, null);
						LinkedList<ImageAttrib> attribs= image.cloneAttributes();
						cimage.setAttributes(attribs);
						cimage.replaceAttribute(8, image.getImageInfo().getImageID());
						int pixelsize = imageInfo.getPixelSize();
						// Scaled output halves the integer pixel size, dropping the remainder: 125
						// becomes 62.
						if (scaleop) imageInfo.setPixelSize(pixelsize/2);
						if (c<m_PrintableImageInfos.length && m_PrintableImageInfos[c] != null) {
							double[] info = m_PrintableImageInfos[c];
							int snaptype = (int)info[0];
				        	  cimage.replaceAttribute(190, snaptype);
				        	  cimage.replaceAttribute(192, info[1]);
				        	  cimage.replaceAttribute(191, info[2]);
				        	  // For snapshot type 13 with the new rendering enabled, pixel size
				        	  // becomes the trace step length times 1000, truncated, replacing any
				        	  // halving above; a step of 0.25 gives 250.
				        	  if (snaptype == 13 && m_Img3DModule.m_NewRenderingEnabled) {
				        		  imageInfo.setPixelSize ((int) (1000 * RayTracingPanel.m_TraceStepLen));
				        		  System.out.println ("AbstractUI:onSave2D:setting rend pixel size:" + ((int) (1000 * RayTracingPanel.m_TraceStepLen)));
				        	  }
						}
						LinkedList<ImageParam> params= image.getImageParams();
						cimage.setImageParams(params);
						// Wraps the metadata around the captured pixels; the list keeps capture
						// order, so row c of the infos matches picture c.
						CDecodedImage cdimage= new CDecodedImage(cimage);
						cdimage.setImage(bi);
						m_PrintedCDimages.add(cdimage);
						++c;
					}
					m_PrintableImages = null;
					// When nothing was captured the monitor closes and a not-available warning is
					// shown, titled for printing or for Save 2D.
					if (m_PrintedCDimages.isEmpty()) {
						pmon.close();
						if (print) 
							JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg.L_DICOM_PRINT, JOptionPane.WARNING_MESSAGE);
						else 
							JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
						return;
					}
					// Print path: each image becomes read-only with a clean flag and temporary ids
					// -1, -2, -3 and so on before the whole list goes to the imaging services; the
					// module is not involved.
					if (print) { 
						// call imagingServices to print image
						pmon.close();
						int id = -1;
						for (CDecodedImage cdi : m_PrintedCDimages) {
							cdi.getCImage().setReadOnly (true);
							cdi.getCImage().getImageInfo().setImageID(id); //temporary image id
							cdi.getCImage().getImageInfo().setClean(); // set the dirty_flag false
							--id;
						}
						imagingServices.printCDImages(m_PrintedCDimages, dicom);
						m_PrintedCDimages = null;
						return;
					}
					// Save path: the module receives the decoded images with the colour choice and
					// the monitor, and the monitor is closed once the call returns.
					m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, pmon, true, false, false);
					pmon.close();
					m_PrintedCDimages = null;
				}
			});
			m_GeneratePrintImages.start();
			
			// Moves the monitor up 1% every 100 ms from 10% while the worker runs and stops at
			// 99%, which takes 89 steps or about 8.9 s; it closes the monitor only when the worker
			// has finished, otherwise the worker closes it.
			Thread progress = new Thread(new Runnable() {
				public void run() {
					int progress = 10;
					try {
						do {
							pmon.setProgress(progress);
							if (progress == 99) break;;
							Thread.sleep(100);
							progress++;
						} while ((m_GeneratePrintImages != null) && m_GeneratePrintImages.isAlive());
						if ((m_GeneratePrintImages != null) && m_GeneratePrintImages.isAlive()) return;
						pmon.close();
					} catch (Exception e) {}	
				}
			});
			progress.start();
		}
		return null;
	} //onSave2D

	/** Handles saving quickshot option. */
	public LinkedList<CDecodedImage> onQuickshot(IPrintablePanel [] panels, int rows, boolean widthVary, boolean renderer, boolean scaledRenderer,
			final boolean print, final boolean dicom) {
		
		// Unlike onSave2D no dialog is shown: the given panels are captured directly, after first
		// waiting for any generator still running.
		if ((m_GeneratePrintImages != null) && m_GeneratePrintImages.isAlive()) {
			try { m_GeneratePrintImages.join(); } catch (InterruptedException ex) {}
		}
		final IImagingServices imagingServices= m_Img3DModule.getImagingServices();
		final CImage image= m_VoxelCube.getCImage();
        if (image == null) {
        	JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
        	return null;
        }

        // The ViewSaver gets the same setup the save dialog would: controller, pixel size in
        // millimetres, cube x size, and one panel group with the row count and layout flags.
        ViewSaver viewSaver = new ViewSaver(print);
        viewSaver.setActionController(getController());
        viewSaver.setDataParameters(image.getPixelSize_mm(), m_VoxelCube.getSizeX());
        viewSaver.addPanelGroup(panels, rows, true, widthVary, renderer, scaledRenderer);
        
		// Get selected printable images and associated image info
		m_PrintedCDimages = new LinkedList<CDecodedImage>();
		m_PrintableImages = null;
		
		m_PrintableImages = viewSaver.getPrintableImages();
		m_PrintableImageInfos = viewSaver.getPrintablePanelInfos();
		final boolean scaleop = viewSaver.m_ScaleOption;
		// Quickshot always treats output as colour.
		final boolean colorImage = true;
		m_ViewSaveDlg = null;
		
		// Same per-picture metadata copy as in onSave2D, without a progress monitor.
		m_GeneratePrintImages = new Thread(new Runnable() {
			public void run() {
				int c = 0;
				for (BufferedImage bi : m_PrintableImages) {
					ImageInfo imageInfo= new ImageInfo(image.getImageInfo());
					imageInfo.setImageID(0);
					imageInfo.setImageSubType(2);
					CImage cimage = new CImage(imageInfo, null);
					LinkedList<ImageAttrib> attribs= image.cloneAttributes();
					cimage.setAttributes(attribs);
					cimage.replaceAttribute(8, image.getImageInfo().getImageID());
					int pixelsize = imageInfo.getPixelSize();
					if (scaleop) imageInfo.setPixelSize(pixelsize/2);
					if (c<m_PrintableImageInfos.length && m_PrintableImageInfos[c] != null) {
						double[] info = m_PrintableImageInfos[c];
						int snaptype = (int)info[0];
			        	  cimage.replaceAttribute(190, snaptype);
			        	  cimage.replaceAttribute(192, info[1]);
			        	  cimage.replaceAttribute(191, info[2]);
			        	  if (snaptype == 13 && m_Img3DModule.m_NewRenderingEnabled) {
			        		  imageInfo.setPixelSize ((int) (1000 * RayTracingPanel.m_TraceStepLen));
			        		  System.out.println ("AbstractUI:onSave2D:setting rend pixel size:" + ((int) (1000 * RayTracingPanel.m_TraceStepLen)));
			        	  }
					}
					LinkedList<ImageParam> params= image.getImageParams();
					cimage.setImageParams(params);
					CDecodedImage cdimage= new CDecodedImage(cimage);
					cdimage.setImage(bi);
					m_PrintedCDimages.add(cdimage);
					++c;
				}
				m_PrintableImages = null;
				if (m_PrintedCDimages.isEmpty()) {
						if (print) 
							JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg.L_DICOM_PRINT, JOptionPane.WARNING_MESSAGE);
						else 
							JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (print) { 
					// call imagingServices to print image
					int id = 1;
					for (CDecodedImage cdi : m_PrintedCDimages) {
						cdi.getCImage().setReadOnly (true);
						cdi.getCImage().getImageInfo().setImageID(id); //temporary image id
						cdi.getCImage().getImageInfo().setClean(); // set the dirty_flag false
						++id;
					}
					imagingServices.printCDImages(m_PrintedCDimages, dicom);
					m_PrintedCDimages = null;
					return;
				}
				// Save path passes colour true and no monitor to the module.
				m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, false, false);
				m_PrintedCDimages = null;
			}
		});
		m_GeneratePrintImages.start();
		
		// Polls the worker every 100 ms, for at most 89 steps, and updates no monitor.
		Thread progress = new Thread(new Runnable() {
			public void run() {
				int progress = 10;
				try {
					do {
						if (progress == 99) break;;
						Thread.sleep(100);
						progress++;
					} while ((m_GeneratePrintImages != null) && m_GeneratePrintImages.isAlive());
					if ((m_GeneratePrintImages != null) && m_GeneratePrintImages.isAlive()) return;
				} catch (Exception e) {}	
			}
		});
		progress.start();
		
        return null;
	} //onQuickshot

	/**
	 * Called by onSave2D before the save dialog opens so the dialog knows which panels to capture.
	 */
	protected abstract void setPrintablePanels();
	public abstract void onAdjustLevels();
	public abstract void onMeasureMode(boolean flag, int index);
	// implement in subclass

	public abstract void setView (CView3d view, boolean updatepos, boolean flag); 
	public abstract void setViews (LinkedList<CView3d> views, JPopupMenu m_ViewsPopupMenu, boolean updatepos); 
	
	public abstract void updateViews();
	public abstract void resetView();
	protected abstract void setImageVisible();
	public abstract void setDefaultEditState();

	public Frame getDialogOwner() {
		return m_DialogOwner;
	}

	/**
	 * Each limit leaves the divider size at the far edge, and center and lower also keep one pixel
	 * at each end: a center pane 600 high with a 10-pixel divider allows 1..589. Needs the split
	 * panes to exist, and lower limits are computed only with rendering enabled.
	 */
	protected void setDividerLocations() {
		m_MinCenterLocation= 1;
		m_MaxCenterLocation= m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize() - 1;

		m_MinUpperLocation= 0;
		m_MaxUpperLocation= m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();
		
		if (m_RendereringEnabled) {
			m_MinLowerLocation= 1;
			m_MaxLowerLocation= m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize() - 1;
		}
	}

	/**
	 * Programmatic update: the listener is removed around setValue so the change does not fire
	 * m_WindowSliderChangeListener back; an equal value is skipped and leaves the label as it is.
	 */
	public void setWindow(int window) {
		if (m_WindowSlider.getValue() != window) {
			m_WindowSlider.removeChangeListener(m_WindowSliderChangeListener);
			m_WindowSlider.setValue(window);
			updateWindowLabel();
			m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
		}
	}

	/**
	 * Same silent update as setWindow, for the level slider.
	 */
	public void setLevel(int level) {
		if (m_LevelSlider.getValue() != level) {
			m_LevelSlider.removeChangeListener(m_LevelSliderChangeListener);
			m_LevelSlider.setValue(level);
			updateLevelLabel();
			m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
		}
	}

	/**
	 * Same silent update as setWindow, for the sharpen slider.
	 */
	public void setSharpen(int sharpen) {
		if (m_SharpenSlider.getValue() != sharpen) {
			m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
			m_SharpenSlider.setValue(sharpen);
			updateSharpenLabel();
			m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		}
	}

	/**
	 * Returns the slider position times 16 and shows its complement against the scaled maximum, so
	 * position 100 returns 1600 and the label shows 4080 - 1600 = 2480.
	 */
	protected int updateWindowLabel() {
		int window= SLIDER_SCALE *m_WindowSlider.getValue();
		m_WindowLabel.setText(Integer.toString(SLIDER_SCALE *m_WindowSlider.getMaximum() - window));
		return window;
	}

	/**
	 * Level counterpart of updateWindowLabel with the same scaling and complement.
	 */
	protected int updateLevelLabel() {
		int level= SLIDER_SCALE*m_LevelSlider.getValue();
		m_LevelLabel.setText(Integer.toString(SLIDER_SCALE *m_LevelSlider.getMaximum() - level));
		return level;
	}

	/**
	 * Sharpen is shown and returned as the raw slider value.
	 */
	protected int updateSharpenLabel() {
		int sharpen= m_SharpenSlider.getValue();
		m_SharpenLabel.setText(Integer.toString(sharpen));
		return sharpen;
	}

	/**
	 * Turns sharpening off and gamma back to 1.0, rebuilds the cube's lookup table from the cube's
	 * default window and level, then tells the controller the table changed.
	 */
	protected void setDefaultLevels() {
		int window= VoxelCube.DEFAULT_WINDOW;
		int level= VoxelCube.DEFAULT_LEVEL;
		m_ImageController.setSharpen(0); // no sharpening
		m_VoxelCube.setGammaValue(1.0);
		m_VoxelCube.updateLookupTable(window, level);
		m_ImageController.lookupTableChanged();
	}

	public int[] getLookupTable() {
		return m_VoxelCube.getRGBLookupTable();
	}
	
	public JFrame getMainFrame() {
		return m_Img3DModule.getAppFrame();
	}
	
	public CubeOrientation getOrientation() {
		return m_Orientation;
	}

	// Rendering panel convenience methods
	public boolean isBusy() {
		if (m_RendererPanel != null) return m_RendererPanel.isBusy();
		return false;
	}

	/**
	 * Unlike isBusy, these renderer accessors need a rendering panel to be present.
	 */
	public void setRendSmoothing(boolean on) {
		m_RendererPanel.setSmoothing(on);
	}

	public boolean getRendSmoothing() {
		return m_RendererPanel.getSmoothing();
	}

	/**
	 * Mode is handed to both the controller and the renderer so the two agree.
	 */
	public void setRendMode(int mode) {
		m_ImageController.setRendMode(mode);
		m_RendererPanel.setMode(mode);
	}

	public int getRendMode() {
		return m_RendererPanel.getMode();
	}
	
	/**
	 * Transparency and threshold live in their sliders; once createRendCntlPanel has attached the
	 * listeners, setValue also pushes a changed value on to the controller and the renderer.
	 */
	public int getRendTransparency() {
		return m_TransparencySlider.getValue();
	}


	public void setRendTransparency(int level) {
		m_TransparencySlider.setValue(level);
	}
	
	public int getRendThreshold() {
		return m_Threshold1Slider.getValue();
	}


	public void setRendThreshold(int level) {
		m_Threshold1Slider.setValue(level);
	}
	
	
	public short[] getRendLookupTable() {
		return m_LookupTable;
	}	
	
	/**
	 * Brightness, contrast and gamma setters only store the value; updateRendVals or
	 * updateRendLookupTable must run before the image reflects it.
	 */
	public int getRendLevel() {
		return m_RendBrightness;
	}
	
	public void setRendLevel(int level) {
		m_RendBrightness= level;
	}
	
	public int getRendWindow() {
		return m_RendContrast;
	}
	
	public void setRendWindow(int window) {
		m_RendContrast= window;
	}

	public double getRendGamma() {
		return m_RendGamma;
	}
	
	public void setRendGamma(double gamma) {
		m_RendGamma= gamma;
	}
	
	/**
	 * Rebuilds the 4096-entry table for 12-bit input from the window brightness - contrast/2 to
	 * brightness + contrast/2 with the current gamma; integer halving makes contrast 2049 span the
	 * same range as 2048.
	 */
	protected void updateRendLookupTable() {
		int max= 4096;
		double scale= 255.0/4095;

		if (m_LookupTable == null) 
			m_LookupTable= new short[max];
		int minval= m_RendBrightness - m_RendContrast/2;
		int maxval= m_RendBrightness + m_RendContrast/2;
		VoxelCube.calcLut16(m_LookupTable, 4095, true, minval, maxval, m_RendGamma);	
	}
	
	/** Set slider levels for rendered image. */
	public void updateRendVals() {
		m_RendWindowSlider.setValue(m_RendContrast/SLIDER_SCALE);
		m_RendLevelSlider.setValue(m_RendBrightness/SLIDER_SCALE);
		m_RendWindowLabel.setText(Integer.toString(SLIDER_SCALE *m_RendWindowSlider.getMaximum() - m_RendContrast));
		m_RendLevelLabel.setText(Integer.toString(SLIDER_SCALE *m_RendLevelSlider.getMaximum() - m_RendBrightness));
		updateRendLookupTable();
		m_RendererPanel.setLookupTable(m_LookupTable);
		m_RendererPanel.updateImage();
	}
	
	/**
	 * Rebuilds the cube's table from the window and level the cube already holds.
	 */
	public void refreshLookupTable() {
		int window= m_VoxelCube.getWindowValue();
		int level= m_VoxelCube.getLevelValue();	
		m_VoxelCube.updateLookupTable(window, level);
	}
			
	/**
	 * Builds the rendering controls column: contrast and brightness side by side, then threshold
	 * and transparency, then the renderer button grid. Listeners are attached here, so the
	 * setters' remove-and-add pairs work on real listeners only after this has run.
	 */
	protected JPanel createRendCntlPanel(boolean updateRendValues) {

		// Start transparency is 5 for the older renderer and 2 when the module's new rendering is
		// enabled; the transparency slider is recreated with that value.
		double transparency= 5; // perserve old rendering
		if (m_Img3DModule != null && m_Img3DModule.m_NewRenderingEnabled)
			transparency= 2; // more transparent
		
		m_TransparencySlider= new JSlider(JSlider.VERTICAL, 0, 10, (int)transparency);
		JPanel tpanel= createSliderPanel("d_transparency.png", m_TransparencySlider, m_TransparencyLabel);
		JPanel wpanel= createSliderPanel("d_contrast.png", m_RendWindowSlider, m_RendWindowLabel);
		JPanel lpanel= createSliderPanel("d_brightness.png", m_RendLevelSlider, m_RendLevelLabel);

		// Inverted so that higher on screen means a lower slider value and hence a higher label,
		// since labels show maximum minus value.
		m_RendWindowSlider.setInverted(true);
		m_RendLevelSlider.setInverted(true);
		
		m_TransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY);
		m_RendLevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS);
		m_RendWindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_CONTRAST);
		m_Threshold1Slider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);

		
		// Sizes are frozen from the current text, "10" and "4095", so the labels keep their width
		// as values change.
		m_TransparencyLabel.setPreferredSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
		m_TransparencyLabel.setMaximumSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
		m_RendWindowLabel.setPreferredSize(new Dimension(m_RendWindowLabel.getMinimumSize()));
		m_RendWindowLabel.setMaximumSize(new Dimension(m_RendWindowLabel.getMinimumSize()));
		m_RendLevelLabel.setPreferredSize(new Dimension(m_RendLevelLabel.getMinimumSize()));
		m_RendLevelLabel.setMaximumSize(new Dimension(m_RendLevelLabel.getMinimumSize()));
		
		m_TransparencyLabel.setText(Integer.toString((int)transparency));
		JPanel panel;
		JPanel rendcontrols;

		panel= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setOpaque(false);
		panel.setAlignmentX(0.5f);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(6, 0)));
		panel.add(lpanel);
	                				
		rendcontrols= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rendcontrols.setAlignmentX(.5f);
		rendcontrols.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		rendcontrols.setOpaque(false);
		rendcontrols.add(panel);

		// Widest text set before the threshold label's size is frozen below.
		m_Threshold1Label.setText("4095"); 
		// A user drag goes to the controller and to setThreshold without a slider update, so the
		// renderer receives updateThreshold, and then it redraws.
		m_Threshold1SliderChangeListener= new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int thress= m_Threshold1Slider.getValue();  
				m_ImageController.setRendThreshold(thress);
				setThreshold(thress, false);
				m_RendererPanel.updateImage();
			}
		};
		m_Threshold1Slider.addChangeListener(m_Threshold1SliderChangeListener);
		wpanel= createSliderPanel("d_threshold_up.png", m_Threshold1Slider, m_Threshold1Label);
		
		m_Threshold1Label.setPreferredSize(new Dimension(m_Threshold1Label.getMinimumSize()));
		m_Threshold1Label.setMaximumSize(new Dimension(m_Threshold1Label.getMinimumSize()));
		
		m_RendWindowLabel.setFont(m_SmallFont);		
		m_RendLevelLabel.setFont(m_SmallFont);		
		m_TransparencyLabel.setFont(m_SmallFont);		
		m_Threshold1Label.setFont(m_SmallFont);		
		
		panel= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(.5f);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(6, 0)));
		panel.add(tpanel);
		
		rendcontrols.add(Box.createVerticalStrut(8));
		rendcontrols.add(panel);
		
		m_TransparencySliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int trans= m_TransparencySlider.getValue();  
				m_ImageController.setRendTransparency(trans);
				setTransparency(trans, false);
				m_RendererPanel.updateImage();
			}
		};
		m_TransparencySlider.addChangeListener(m_TransparencySliderChangeListener);
		
		m_RendLevelSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Slider positions 0..255 become brightness 0..4080.
				int rendLevel= SLIDER_SCALE *m_RendLevelSlider.getValue();
				m_ImageController.setRendBrightness(rendLevel);
				setBrightness(rendLevel, false);
				m_RendererPanel.updateImage();
			}
		};
		m_RendLevelSlider.addChangeListener(m_RendLevelSliderChangeListener);

		m_RendWindowSliderChangeListener= new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int rendWindow= SLIDER_SCALE *m_RendWindowSlider.getValue();
				m_ImageController.setRendContrast(rendWindow);
				setContrast(rendWindow, false);
				m_RendererPanel.updateImage();
			}
		};
		m_RendWindowSlider.addChangeListener(m_RendWindowSliderChangeListener);

		// Optional first sync of sliders and table; it runs after the listeners exist, so a
		// changed position feeds back as described in updateRendVals.
		if (updateRendValues) updateRendVals();

		JPanel rendButtonPanel= createRendButtonPanel();
		
		rendcontrols.add(Box.createVerticalStrut(8));
		rendcontrols.add(rendButtonPanel);
		rendButtonPanel.setAlignmentX(.5f);
		
		return rendcontrols;
	}

	
	/**
	 * With updateSlider the slider is moved silently and the renderer gets setThreshold; without
	 * it, as when called from the slider's own listener, the renderer gets updateThreshold. The
	 * label always shows the raw value.
	 */
	protected void setThreshold(int thress, boolean updateSlider) {
		m_RendThreshold= thress;
		m_ImageController.setRendThreshold(thress);
		
		if (updateSlider) {
			m_Threshold1Slider.removeChangeListener(m_Threshold1SliderChangeListener);
			m_Threshold1Slider.setValue(thress);
			m_Threshold1Slider.addChangeListener(m_Threshold1SliderChangeListener);
		}
		m_Threshold1Label.setText(Integer.toString(thress));
		
		if (updateSlider)
			m_RendererPanel.setThreshold(thress, true);
		else
			m_RendererPanel.updateThreshold(thress, true);
	}
	
	
	/**
	 * Maps the 0..10 scale to renderer transparency in tenths but caps 10 at 0.95: 3 gives 0.3 and
	 * 10 gives 0.95 rather than 1.0.
	 */
	protected void setTransparency(int trans, boolean updateSlider) {
		m_RendTransparency= trans;
		m_ImageController.setRendTransparency(trans);
		
		if (updateSlider) {
			m_TransparencySlider.removeChangeListener(m_TransparencySliderChangeListener);
			m_TransparencySlider.setValue(trans);
			m_TransparencySlider.addChangeListener(m_TransparencySliderChangeListener);
		}
		
		m_TransparencyLabel.setText(Integer.toString(trans));
        if (trans == 10)
        	m_RendererPanel.setTransparency(0.95, false);
        else
        	m_RendererPanel.setTransparency(trans/10.0, false);
	}
	
	
	/**
	 * Stores the value, tells the controller, optionally moves the slider silently to level/16,
	 * then rebuilds and pushes the lookup table; no redraw is requested here, the slider listener
	 * does that after calling it.
	 */
	protected void setBrightness(int level, boolean updateSlider) {
		m_RendBrightness= level;
		m_ImageController.setRendBrightness(level);
		
		if (updateSlider) {
			m_RendLevelSlider.removeChangeListener(m_RendLevelSliderChangeListener);
			m_RendLevelSlider.setValue(m_RendBrightness/SLIDER_SCALE);
			m_RendLevelSlider.addChangeListener(m_RendLevelSliderChangeListener);
		}
		
		updateRendLookupTable();
		m_RendererPanel.setLookupTable(m_LookupTable);
		m_RendLevelLabel.setText(Integer.toString(SLIDER_SCALE *m_RendLevelSlider.getMaximum() - m_RendBrightness));	
	}
	
	
	/**
	 * Contrast counterpart of setBrightness with the same order of steps.
	 */
	protected void setContrast(int window, boolean updateSlider) {
		m_RendContrast= window;
		m_ImageController.setRendContrast(window);
		
		if (updateSlider) {
			m_RendWindowSlider.removeChangeListener(m_RendWindowSliderChangeListener);
			m_RendWindowSlider.setValue(m_RendContrast/SLIDER_SCALE);
			m_RendWindowSlider.addChangeListener(m_RendWindowSliderChangeListener);
		}
		
		updateRendLookupTable();
		m_RendererPanel.setLookupTable(m_LookupTable);
		m_RendWindowLabel.setText(Integer.toString(SLIDER_SCALE *m_RendWindowSlider.getMaximum() - m_RendContrast));
	}
	
	
	/**
	 * Turns overlays off in the renderer and resyncs the toggles from its flags; does nothing
	 * without a renderer.
	 */
	protected void resetRendererSwitchButtons() {
		if (m_RendererPanel != null) {
			m_RendererPanel.setShowOverlays(false);
			updateRendButtonStates();
		}
	}
	
	public void showOverlays(boolean show) {
		if (m_RendererPanel != null) {
			m_RendererPanel.setShowOverlays(show);
			updateRendButtonStates();	
		}
	}
	
	/**
	 * Requires the six toggles to exist; the pseudo toggle is created only when a renderer is
	 * present, which this check also covers.
	 */
	protected void updateRendButtonStates() {
		if (m_RendererPanel != null) {
			m_PseudoButton.setSelected(m_RendererPanel.getShowPseudo());
			m_MeasureButton.setSelected(m_RendererPanel.getShowMeasurements());
			m_ShowVBoxButton.setSelected(m_RendererPanel.getShowVBox());
			m_PerspectiveButton.setSelected(m_RendererPanel.getShowPerspective());
			m_ShowOverlaysButton.setSelected(m_RendererPanel.getShowOverlays());
			m_OverlayDlgButton.setSelected(m_RendererPanel.getShowOverlayList());
		}
	}
	
	/**
	 * Pulls every rendering setting from the controller and applies it with silent slider moves,
	 * then sets the mode on both controller and renderer.
	 */
	protected void updateRendSliderValues() {
		setThreshold(m_ImageController.getRendThreshold(), true);
		setTransparency(m_ImageController.getRendTransparency(), true);
		setBrightness(m_ImageController.getRendBrightness(), true);
		setContrast(m_ImageController.getRendContrast(), true);
		setRendMode(m_ImageController.getRendMode());
	}
	
	/**
	 * The tooltip goes on the action as its short description, which the button reads from the
	 * action; the button's size is fixed to the icon's pixel size, so icon must not be null.
	 */
	protected AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean isModeButton, boolean toggleButton) {
		
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		
		AbstractButton button= null;
		if (toggleButton) button= new JToggleButton(action); else button= new JButton(action);
		
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon); 
		button.setRolloverSelectedIcon(selectedIcon);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		
		if (isModeButton) m_ModeButtons.add(button);
		
		Image image= icon.getImage();
    	int w= image.getWidth(null);
    	int h= image.getHeight(null);
        
        button.setMinimumSize(new Dimension(w,h));
        button.setPreferredSize(new Dimension(w,h));
        button.setMaximumSize(new Dimension(w,h));		
        button.setOpaque(false);
        
        return button;
	}
	
	/**
	 * Creates the renderer toggles in a fixed order, but only some join the grid: pseudo only for
	 * the older renderer, light, overlay, overlay list and smoothing only for the new one. Buttons
	 * left out are still stored in fields so updateRendButtonStates can set them. The grid holds
	 * two buttons per row, three in small-height mode.
	 */
	protected JPanel createRendButtonPanel() {

		Action action= null;
		boolean isModeButton= true;
		boolean toggleButton= true;
		
		LinkedList<AbstractButton> buttonList= new LinkedList<AbstractButton>();
		JPanel buttonPanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// The colour-levels, pseudo-colour and light-direction buttons are made only when a
		// rendering panel is present.
		if (m_RendererPanel != null) {
		
		// Color
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onAdjustColorLevels();
			}
		};
		
		isModeButton= false;
		// createTbButton takes icon, rollover, selected in that order, so "_h" is the rollover and
		// "_s" the selected icon; this one is a plain button.
		AbstractButton button= createTbButton(action, 
				ResImg.loadIcon("i_measure_histogram.png"), 
				ResImg.loadIcon("i_measure_histogram_h.png"), 
				ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.L_ADJUST_LEVELS, isModeButton, false);
		button.setSelected (false);
		buttonList.add(button);
		
	// Pseudo
		action = new AbstractAction() {
			public void actionPerformed (ActionEvent e) {
				onShowPseudo (((AbstractButton) e.getSource()).isSelected());
			}
		};
		
		isModeButton= false;
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_show_pseudo.png"), 
				ResImg3D.loadIcon("i_show_pseudo_h.png"), 
				ResImg3D.loadIcon("i_show_pseudo_s.png"), ResImg3D.L_SHOW_PSEUDO, isModeButton, toggleButton);
		button.setSelected (m_RendererPanel.getShowPseudo());
		button.setName("Pseudo");
		m_PseudoButton= (JToggleButton)button;
		
		// hide for new rendering engine
		if (! m_Img3DModule.m_NewRenderingEnabled)
			buttonList.add(m_PseudoButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.setLightDirection (((AbstractButton) e.getSource()).isSelected());			
			}
		};
		
		isModeButton= false;
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_rend_lightdirec.png"), 
				ResImg3D.loadIcon("i_rend_lightdirec_h.png"), 
				ResImg3D.loadIcon("i_rend_lightdirec_s.png"), ResImg3D.L_LIGHT_DIRECTION, isModeButton, toggleButton);
		button.setSelected (m_RendererPanel.getLightDirection());
		button.setName("Light");
		
		// hide for existing rendering engine
		if (m_Img3DModule.m_NewRenderingEnabled)
			buttonList.add(button);
		}
		
		// Measurements
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = (AbstractButton) e.getSource();
				// A cropped raw image in the renderer blocks showing measurements, nerves and
				// implants: a message is shown and the toggle snaps back off.
				if (!checkRendRotationState()) {
					m_RendererPanel.onShowMeasurements (button.isSelected());
					m_RendererPanel.onShowNerves(button.isSelected());
					m_RendererPanel.onShowImplants(button.isSelected());
				} else {
					button.setSelected(false);
				}

			}
		};
		
		AbstractButton button= createTbButton(action, 
				ResImg3D.loadIcon("i_show_orient_lines.png"), 
				ResImg3D.loadIcon("i_show_orient_lines_h.png"), 
				ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.L_SHOW_ORIENT_LINES, isModeButton, toggleButton);  
		// Without a renderer the toggle starts off.
		button.setSelected ( m_RendererPanel!= null ? m_RendererPanel.getShowMeasurements(): false);
		button.setName("Measurements");
		m_MeasureButton= (JToggleButton)button;
		buttonList.add(m_MeasureButton);
		
		// Volume visualization
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					onShowSagittal();
				} else {
					((AbstractButton) e.getSource()).setSelected(false);
				}
			}
		};
		
		button= createTbButton(action,
				 ResImg3D.loadIcon("i_plane_x.png"), 
				 ResImg3D.loadIcon("i_plane_x_h.png"), 
				 ResImg3D.loadIcon("i_plane_x_s.png"), 
				 ResImg3D.L_SHOW_SAGITTAL, isModeButton, toggleButton);  
		m_ButtonXPlane = (JToggleButton)button;
		m_ButtonXPlane.setSelected(false);
		buttonList.add(m_ButtonXPlane);
		
		// Volume visualization
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					onShowCoronal();
				} else {
					((AbstractButton) e.getSource()).setSelected(false);
				}
			}
		};
		
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_plane_y.png"), 
				ResImg3D.loadIcon("i_plane_y_h.png"), 
				ResImg3D.loadIcon("i_plane_y_s.png"), ResImg3D.L_SHOW_CORONAL, isModeButton, toggleButton);  
		m_ButtonYPlane = (JToggleButton)button;
		m_ButtonYPlane.setSelected(false);
		buttonList.add(m_ButtonYPlane);

		// Volume visualization
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					onShowAxial();
				} else {
					((AbstractButton) e.getSource()).setSelected(false);
				}
			}
		};
		
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_plane_z.png"), 
				ResImg3D.loadIcon("i_plane_z_h.png"), 
				ResImg3D.loadIcon("i_plane_z_s.png"), ResImg3D.L_SHOW_AXIAL, isModeButton, toggleButton);  
		m_ButtonZPlane = (JToggleButton)button;
		m_ButtonZPlane.setSelected(false);
		buttonList.add(m_ButtonZPlane);

		// The all-planes toggle copies its own state to the three plane toggles and applies them
		// together in one update.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					m_ButtonXPlane.setSelected(m_ButtonXYZPlane.isSelected());
					m_ButtonYPlane.setSelected(m_ButtonXYZPlane.isSelected());
					m_ButtonZPlane.setSelected(m_ButtonXYZPlane.isSelected());
					onShowAll();
				} else {
					m_ButtonXYZPlane.setSelected(false);
				}
			}
		};
		
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_plane_xyz.png"), 
				ResImg3D.loadIcon("i_plane_xyz_h.png"), 
				ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.L_SHOW_ALL_PLANES, isModeButton, toggleButton);  
		m_ButtonXYZPlane = (JToggleButton)button;
		m_ButtonXYZPlane.setSelected(false);
		buttonList.add(m_ButtonXYZPlane);
		
		// VBox
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.onShowVBox (((AbstractButton) e.getSource()).isSelected());
			}
		};
		
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_show_vbox.png"), 
				ResImg3D.loadIcon("i_show_vbox_h.png"), 
				ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.L_SHOW_VBOX, isModeButton, toggleButton); 
		button.setSelected (m_RendererPanel != null ? m_RendererPanel.getShowVBox(): false);
		button.setName("Volume boundaries");
		m_ShowVBoxButton= (JToggleButton)button;
		buttonList.add(m_ShowVBoxButton);	
		
		// Perspective
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.onShowPerspective (((AbstractButton) e.getSource()).isSelected());
			}
		};
		
		button= createTbButton(action, 
				ResImg3D.loadIcon("i_show_perspective.png"), 
				ResImg3D.loadIcon("i_show_perspective_h.png"), 
				ResImg3D.loadIcon("i_show_perspective_s.png"), ResImg3D.L_SHOW_PERSPECTIVE, isModeButton, toggleButton); 
		button.setSelected ( m_RendererPanel != null ? m_RendererPanel.getShowPerspective(): false);
		button.setName("Perspective");
		m_PerspectiveButton= (JToggleButton)button;
		buttonList.add(m_PerspectiveButton);	
		
        System.getProperty ("j3d.rend");
        
        	// Show overlays
			action = new AbstractAction() {
				// With no overlays for this orientation, a new-overlay properties dialog opens
				// first; the renderer's overlay display then follows the toggle's state at that
				// moment.
				public void actionPerformed(ActionEvent e) {
					
					LinkedList<Overlay> overlays= m_ImageController.getOverlays(m_Orientation);
					if (overlays == null || overlays.size() == 0) {
						boolean isNew= true;
						OverlayPropertiesDlg opd= new OverlayPropertiesDlg(m_DialogOwner, null, m_Img3DModule.m_ImagingProxy, m_VoxelCube.getCImage(), m_Img3DModule.m_CPatient, m_ImageController, m_RendererPanel, m_Orientation, isNew, m_ShowOverlaysButton);
						opd.setVisible(true);
					}
					m_RendererPanel.setShowOverlays (m_ShowOverlaysButton.isSelected());
				}
			};
			
			button= createTbButton(action, 
					ResImg3D.loadIcon("i_overlay.png"), 
					ResImg3D.loadIcon("i_overlay_h.png"), 
					ResImg3D.loadIcon("i_overlay_s.png"), ResImg3D.L_SHOW_OVERLAY, isModeButton, toggleButton); 
			button.setName(ResImg3D.L_SHOW_OVERLAYS);
			m_ShowOverlaysButton= (JToggleButton)button;
			// hide for old rendering engine
			if (m_Img3DModule.m_NewRenderingEnabled)
				buttonList.add(m_ShowOverlaysButton);	
			
			// Overlay dialog/list
			action = new AbstractAction() {
				// Selecting opens a properties dialog for the existing overlays, or shows a notice
				// and deselects when there are none; deselecting hides and releases the open
				// dialog.
				public void actionPerformed(ActionEvent e) {
					
					if (m_OverlayDlgButton != null && m_OverlayDlgButton.isSelected()) {
						
						LinkedList<Overlay> overlays= m_ImageController.getOverlays(m_Orientation);
						if (overlays == null || overlays.size() == 0) {
							JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.L_NO_OVERLAY_HAS_BEEN_CREATED, ResImg3D.L_OVERLAY_PROPERTIES, JOptionPane.INFORMATION_MESSAGE);
							m_OverlayDlgButton.setSelected(false);
							return;
						}
						boolean isNew= false;
						m_OverlayDlg= new OverlayPropertiesDlg(m_DialogOwner, (JComponent)e.getSource(), m_Img3DModule.m_ImagingProxy, m_VoxelCube.getCImage(), m_Img3DModule.m_CPatient, m_ImageController, m_RendererPanel, m_Orientation, isNew, m_ShowOverlaysButton);						
						m_OverlayDlg.setVisible(true);
					}
					else if (m_OverlayDlgButton != null) {
						m_OverlayDlg.setVisible(false);
						m_OverlayDlg= null;
					}
				}
			};
			
			button= createTbButton(action, 
					ResImg3D.loadIcon("i_overlay_list.png"), 
					ResImg3D.loadIcon("i_overlay_list_h.png"), 
					ResImg3D.loadIcon("i_overlay_list_s.png"), ResImg3D.L_OVERLAY_PROPERTIES, isModeButton, toggleButton); 
			button.setName(ResImg3D.L_OVERLAY_LIST);
			m_OverlayDlgButton= (JToggleButton)button;
			if (m_Img3DModule.m_NewRenderingEnabled)
				buttonList.add(m_OverlayDlgButton);	
        
		action = new AbstractAction() {
			public void actionPerformed (ActionEvent e) {
				m_RendererPanel.setSmoothing (((AbstractButton) e.getSource()).isSelected());
			}
		};
        
		isModeButton= false;
		button= createTbButton(action,
				ResImg3D.loadIcon("i_render_smooth.png"), 
				ResImg3D.loadIcon("i_render_smooth_h.png"), 
				ResImg3D.loadIcon("i_render_smooth_s.png"), "Smoothing", isModeButton, toggleButton);
		button.setSelected (m_RendererPanel != null ? m_RendererPanel.getSmoothing(): false);
		button.setName("Smoothing");
		m_SmoothingButton= (JToggleButton)button;
		if (m_Img3DModule.m_NewRenderingEnabled)
			buttonList.add(m_SmoothingButton);
		
		int buttonsPerRow= 2;
		if (UITools.isInSmallYMode()) buttonsPerRow= 3;		
		UITools.addButtonsToPanel (buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setBackground (UITools.DEFAULT_BACKGROUND_COLOR);
		return buttonPanel;
	}

	
	  
	/**
	 * Turns off measurements, nerves and implants in the renderer, clears the measurement and the
	 * four plane toggles, then onShowAll pushes the all-off plane state and redraws.
	 */
	protected void hideAllRendAnnotations() {
		m_RendererPanel.onShowMeasurements (false);
		m_RendererPanel.onShowNerves (false);
		m_RendererPanel.onShowImplants(false);
		m_MeasureButton.setSelected (false);
		m_ButtonXPlane.setSelected(false);
		m_ButtonYPlane.setSelected(false);
		m_ButtonZPlane.setSelected(false);
		m_ButtonXYZPlane.setSelected(false);
		onShowAll();
	}

	/**
	 * Returns true, after an information message, when the renderer holds a cropped raw image;
	 * callers treat true as a reason to refuse the toggle.
	 */
	private boolean checkRendRotationState() {
		if (m_RendererPanel.getCropRawImage() != null) {
			JOptionPane.showMessageDialog(null, "Cannot show objects in rendering for rotated and cropped volume.\nPlease reset volume first.!","",JOptionPane.INFORMATION_MESSAGE );
			return true;
		}
		return false;
	}
	
	/**
	 * Black backdrop holding the renderer in the center when addRenderer is set; without it the
	 * panel stays empty, though the renderer's background is still set to black.
	 */
	protected JPanel createRendPanel (boolean addRenderer) {
		
		m_RendererPanel.setBackground(java.awt.Color.BLACK);
		
		JPanel basePanel = new JPanel();
		basePanel.setLayout(new BorderLayout());
		basePanel.setAlignmentY(0.0f);
		if (addRenderer) basePanel.add(m_RendererPanel, BorderLayout.CENTER);
		basePanel.setBackground (java.awt.Color.BLACK);
  		return basePanel;
	}
	
	/**
	 * Each single-plane handler sets one axis in the renderer, redraws, and selects the all-planes
	 * toggle only when all three plane toggles are selected.
	 */
	protected void onShowAxial() {
		m_RendererPanel.setShowZ(m_ButtonZPlane.isSelected());
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected (m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}
	
	protected void onShowCoronal() {
		m_RendererPanel.setShowY(m_ButtonYPlane.isSelected());
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected (m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}

	
	
	protected void onShowSagittal() {
		m_RendererPanel.setShowX(m_ButtonXPlane.isSelected());
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected (m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}
	
	/**
	 * Applies all three plane toggles at once and redraws; the all-planes toggle is left as it is.
	 */
	protected void onShowAll() {
		m_RendererPanel.setShowX(m_ButtonXPlane.isSelected());
		m_RendererPanel.setShowY(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowZ(m_ButtonZPlane.isSelected());
		m_RendererPanel.doUpdate();
	}
	
	protected void onAdjustColorLevels() {
		// Only one levels dialog at a time: its static instance field being set stops a second one
		// from opening.
		if (Levels3dDlg.instance != null) return;
		Levels3dDlg dlg= new Levels3dDlg (m_DialogOwner, m_VoxelCube, this, true);
		dlg.setVisible (true);
	}
	
    protected void onShowPseudo (boolean show) {
    	
    	// Builds a 256-entry pseudo-colour table from the image's control points and colours when
    	// colours exist; with no colours the renderer keeps its previous table. Display is then
    	// toggled and the image redrawn.
    	if (m_VoxelCube != null) {
    		Point2D [] points= m_VoxelCube.getCImage().getPseudoPoints();
    		Color [] colors= m_VoxelCube.getCImage().getPseudoColors();
    		
    		if (colors != null) {
    			int [] lut= new int [256];
    			Lut.calculatePseudoLUT (lut, points, colors);
    			m_RendererPanel.setColorLookupTable (lut);
    		}
    	}
    	m_RendererPanel.setShowPseudo (show);
		m_RendererPanel.updateImage();
		m_RendererPanel.update();
    }
    
    /** Helper methods: creates button, sets icons etc. */
	public static AbstractButton createTbButton(Action action, ImageIcon icon, ImageIcon rolloverIcon, ImageIcon selectedIcon, String toolTip, boolean isModeButton, boolean toggleButton) {
		
		// Static counterpart of createButton: the tooltip is set on the button, and with no
		// rollover icon the selected icon also serves for rollover. With one, a toggle shows the
		// selected icon when hovered while selected and a plain button shows the rollover icon.
		// Size is fixed to the icon's pixel size.
		AbstractButton button= null;
		if (toggleButton) button= new JToggleButton(action); else button= new JButton(action);
		
		button.setToolTipText(toolTip);
		button.setIcon(icon);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		if (rolloverIcon != null) {
			button.setRolloverIcon (rolloverIcon);
			if (toggleButton) {
				button.setRolloverSelectedIcon(selectedIcon);
			} else {
				button.setRolloverSelectedIcon(rolloverIcon);
			}
		} else {
			button.setRolloverIcon (selectedIcon);
			button.setRolloverSelectedIcon(selectedIcon);
		}
    	Image image= icon.getImage();
    	int w= image.getWidth(null);
    	int h= image.getHeight(null);
    	
        button.setMinimumSize(new Dimension(w,h));
        button.setPreferredSize(new Dimension(w,h));
        button.setMaximumSize(new Dimension(w,h));	
        button.setOpaque(false);
        
        return button;
	}

	/** Helper method to create slider panel. */
	public static JPanel createSliderPanel(String iconName, JSlider slider, JLabel label) {
		// Default sizing: slider height 50 in small-height mode and 80 otherwise, with an opaque
		// slider background.
		return createSliderPanel (iconName, slider, label, true, 50, 80);
	}
	
	/** Helper method to create slider panel. */
	public static JPanel createSliderPanel(String iconName, JSlider slider, JLabel label, boolean opaque, int smally, int bigy) {
		// Stacks value label, slider and icon vertically, all centered, with the slider 24 pixels
		// wide.
		JPanel panel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setOpaque(false); 
		ImageIcon icon= ResImg.loadIcon(iconName);
		JLabel ilabel= new JLabel(icon);
		ilabel.setAlignmentX(.5f);
		
		if (UITools.isInSmallYMode()) {
			LayoutTools.setComponentSize(slider, 24, smally);
		} else {
			LayoutTools.setComponentSize(slider, 24, bigy);
		}
		if (opaque) slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		else slider.setOpaque(false);
		slider.setAlignmentX(.5f);
		label.setAlignmentX(.5f);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// Uses m_SmallFont, which is set only once an instance has been constructed.
		label.setFont(m_SmallFont);

		panel.add(label);
		panel.add(slider);
		panel.add(ilabel);
		
		return panel;
	}

	/** Get label panel. */
	public static JPanel getLabelPanel(String label, boolean open) {
		// Header bar for an expandable section: bold white text on the left and an up arrow when
		// open or a down arrow when closed on the right, fixed at 96 pixels wide and its own
		// preferred height.
		Icon icon= ResImg.loadIcon("i_expand_down_white.png");
		if (open) icon= ResImg.loadIcon("i_expand_up_white.png");
		
		JPanel p= new GradientJPanel(null,false,false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentX(0.5f);
		p.setAlignmentY(0.0f);
		Color dbc= new Color(90,117,188);
		JLabel textLabel= new JLabel(label);
		textLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
		p.add(Box.createHorizontalStrut(8));
		p.add(textLabel);
		JLabel iconLabel= new JLabel(icon);
		iconLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		iconLabel.setBackground(dbc);
		p.add(Box.createHorizontalGlue());	
		p.add(iconLabel);
		p.add(Box.createHorizontalStrut(8));
		iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        Dimension d= new Dimension(96,p.getPreferredSize().height);
        p.setPreferredSize(d);
        p.setMaximumSize(d);
        p.setMinimumSize(d);
		return p;
	}

	/** Helper class for PanelFifo */
	public class ResizeAdapter extends ComponentAdapter {
	  /**
	   * On each resize of a visible UI, recomputes the divider limits and caps the section stack
	   * at the current height of the module's voxel cube UI.
	   */
	  public void componentResized(ComponentEvent e) {
	  	if(!isVisible()) return;
	  	setDividerLocations();
		m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());
	  }
	}
	
	/** Stack that maintains opened index-panels */
	public class PanelFiFo {
		/**
		 * One expandable section: its content panel, the header label whose icon shows open or
		 * closed, and the caller's index.
		 */
		class FiFoInfo {
			JPanel panel;
			JLabel label;
			int index;
			public FiFoInfo() {
			} 
		}
		/**
		 * All registered sections in the order they were added, and the indices of opened ones
		 * from oldest to newest.
		 */
		private ArrayList<FiFoInfo> m_FiFo= new ArrayList<FiFoInfo>();
		/**
		 * Height budget, and the fixed height that each sum of visible sections starts from.
		 */
		private int m_MaxSize, m_ClosedSize;
		private LinkedList<Integer> m_Opened= new LinkedList<Integer>();
		
		public void setMaxSize(int maxSize) {
			m_MaxSize= maxSize;
		}
		
		public void setClosedSize(int size) {
			m_ClosedSize= size;
		}
		
		public void addElement(int index, JPanel panel, JLabel label) {
			FiFoInfo ffi= new FiFoInfo();
			ffi.panel= panel;
			ffi.label= label;
			ffi.index= index;
			m_FiFo.add(ffi);
		}
		
		/**
		 * Hides the first section with this index, shows the down icon and drops the index from
		 * the open list; an unknown index changes nothing.
		 */
		public void close(int index) {
			for (Iterator it= m_FiFo.iterator();it.hasNext(); ) {
				FiFoInfo ffi= (FiFoInfo)it.next();
				if (ffi.index == index) {
					ffi.panel.setVisible(false);
					ffi.label.setIcon(m_DownIcon);
					if (m_Opened.contains(new Integer(index))) m_Opened.remove(new Integer(index));
					break;
				}
			}
		}
		/**
		 * Shows the section with the up icon, records its index once as the newest opened, then
		 * sums m_ClosedSize and the preferred heights of all visible sections. Over budget, the
		 * oldest opened sections close one at a time, possibly this one, until it fits or none
		 * remain: with budget 500, closed size 100, open sections 200 and 150 and a new one of
		 * 120, the sum is 570 and closing the 200 one brings it to 370.
		 */
		public void open(int index) {
			for (Iterator it= m_FiFo.iterator();it.hasNext(); ) {
				FiFoInfo ffi= (FiFoInfo)it.next();
				if (ffi.index == index) {
					ffi.panel.setVisible(true);
					ffi.label.setIcon(m_UpIcon);
					if (!m_Opened.contains(new Integer(index))) {
						System.out.println("ADDING TO OPENED");
						m_Opened.add(new Integer(index));
					}
					
					int sum= m_ClosedSize;
					for (Iterator i2= m_FiFo.iterator();i2.hasNext(); ) {
						FiFoInfo ff= (FiFoInfo)i2.next();
						if (ff.panel.isVisible()) sum += ff.panel.getPreferredSize().height;
					}
					if (sum > m_MaxSize) {
						try {
							int ind;
							// close the oldest opened panels until the rest fits
							do {
								ind= m_Opened.getFirst().intValue();
								close(ind);
								sum= m_ClosedSize;
								for (Iterator i2= m_FiFo.iterator();i2.hasNext(); ) {
									FiFoInfo ff= (FiFoInfo)i2.next();
									if (ff.panel.isVisible()) sum += ff.panel.getPreferredSize().height;
								}
							} while(sum > m_MaxSize && !m_Opened.isEmpty());
						} catch (Exception e) {e.printStackTrace(System.out); }
					}
					break;
				}
			}
		}
	}
}
