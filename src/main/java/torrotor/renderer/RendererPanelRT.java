/*
 * Swing panel that hosts a RayTracingPanel and a CubeRenderer and forwards the rendering-panel
 * requests to them. Most setters write a value into the renderer's named attribute context or into
 * a field of the ray tracing panel. They then raise one of its flags (m_NeedToTrace,
 * m_NeedToUpdateJava3D, m_NeedToDrawSurface or m_NeedToUpdateGeometry) and call repaint. The
 * slice, annotation and model listeners turn controller state into plane, annotation, nerve and
 * implant geometry; when the matching generation state is off they only set a ...GenerationNeeded
 * flag, and a later slice event with id 38, annotation id 9 or model id 11 performs the deferred
 * rebuild. The ray tracing panel enters the canvas only through setCanvasSize, and setImage
 * supplies the volume data that tracing works on. getImage and getImage16 export the traced buffer
 * cropped to its non-black content, the latter mapped back to gray values in the 0..4095 range.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ProFaceImage;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.Lut;
import romexis_lib_imaging.tools.PseudoColors;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.View3d;

/**
 *
 *  JPanel supporting Ray Tracing 3D rendering using java3D.
 */
public class RendererPanelRT extends AbstractRenderingPanel {

	  /**
	   * Host module; it supplies the owner and current UI for the options dialog, the frame for
	   * the scroller setup and the imaging proxy that loads surface-scan triangle data.
	   */
	  private Img3DModule m_3DModule;
	  /**
	   * Source of overlays, of the rendering translation, tilt, rotation, scale and cut, and of
	   * surface-scan images; setShowOverlays tests it for null, the other paths assume it is set.
	   */
	  private ImageController m_Controller;

	  /**
	   * Volume whose pixel size, X size, window/level/gamma, pseudo-colour data and rotated
	   * instances feed plane geometry, image export and cropping.
	   */
	  private VoxelCube m_VoxelCube;

	  private CubeOrientation m_ExpOrientation;//i.e. the Explorer control that holds rotation field matrix in plain view
	  /**
	   * Orientation used for the axial, sagittal and TMJ axial planes, whereas m_ExpOrientation
	   * drives the explorer X/Y/Z planes, regions and crop.
	   */
	  private CubeOrientation m_PanOrientation;

	  /**
	   * Holds the attribute context, whose toggle and plane attributes are looked up by display
	   * name, and the overlay, annotation, nerve and implant geometry; created in the constructor
	   * with this panel's controller.
	   */
	  private CubeRenderer m_CubeRenderer;
	  public RayTracingPanel m_RayTracingPanel;
	  /**
	   * Set on the first setCanvasSize call so the ray tracing panel is added to m_CanvasPanel
	   * only once.
	   */
	  private boolean m_RayTracingPanelAdded;
	  /**
	   * Side bar holding the restore/maximize/quickshot group and the options button; it is hidden
	   * at construction and handed to UITools.initScrollerPanel.
	   */
	  private JPanel m_BarPanel;

		/**
		 * Vertical progress bar created by createProgressBar; null until that method runs.
		 */
		public JProgressBar m_Progress;

	  protected int m_CurrentRendMode = 2;
		/**
		 * Gate for explorer X/Y/Z plane updates, region updates and crop; while false, explorer
		 * slice events only set m_SliceGenerationNeeded.
		 */
		private boolean m_GenerationState = true;
		/**
		 * Kept so that a second click on the tools button does not open another dialog while one
		 * is showing, and so the hierarchy listener can hide it.
		 */
		private RxDialog m_OpsDialog;
	  protected JSlider m_SmoothingSlider;
	  private CImage m_CImageBinned;

	  public RendererPanelRT(Img3DModule app, ImageController controller, VoxelCube voxelCube,
	                         CubeOrientation expOrient, CubeOrientation panOrient) {
		    super(app);
		    m_3DModule = app;
		    m_Controller = controller;
		    m_VoxelCube = voxelCube;
		    m_ExpOrientation = expOrient;
		    m_PanOrientation = panOrient;
		    m_CubeRenderer = new CubeRenderer(controller, 1);
		    m_RayTracingPanel = new RayTracingPanel(app, controller, m_CubeRenderer);
		    m_RayTracingPanel.setLayout(new BorderLayout());
		    // Preview divisor is 3 when the module uses preview and 2 otherwise; a stored
		    // rendering quality of 0 overrides this below with divisor 1 and turns preview off.
		    m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 :2;
		    m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13);
		    if (m_RayTracingPanel.m_RendQual == 0) {
		    	m_RayTracingPanel.m_DoPreview = false;
		    	m_RayTracingPanel.m_Divisor = 1;
		    }
		    else
		    	m_RayTracingPanel.m_DoPreview = true;
	    setLayout(new BorderLayout());
    	setBackground(Color.BLACK);

    	// Stays empty until setCanvasSize puts the ray tracing panel at its centre.
    	m_CanvasPanel = PanelFactory.createEmptyPanel(0);
    	m_CanvasPanel.setBackground(Color.BLACK);
    	m_CanvasPanel.setLayout(new BorderLayout());

    	m_BarPanel = PanelFactory.createEmptyPanel(1);
	  m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	  m_BarPanel.setOpaque(false);

	  // Each button gets a normal, highlighted and selected icon plus a tooltip; the options
	  // button reuses the rendering-options label as its tip.
	  m_ButtonMaximize = UITools.createButton(null, ResImg.loadIcon("i_image_maximize_shadow_16.png"), ResImg.loadIcon("i_image_maximize_16_h.png"), ResImg.loadIcon("i_image_maximize_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);
	  m_ButtonRestore = UITools.createButton(null, ResImg.loadIcon("i_image_restore_shadow_16.png"), ResImg.loadIcon("i_image_restore_16_h.png"), ResImg.loadIcon("i_image_restore_16_s.png"), ResImg.TIP_IMAGE_RESTORE, true);
	  m_ButtonTools = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), ResImg3D.L_SET_RENDERING_OPTIONS, true);
	  m_ButtonQuickshot = UITools.createButton(null, ResImg.loadIcon("i_snapshot_shadow_16.png"), ResImg.loadIcon("i_snapshot_16_h.png"), ResImg.loadIcon("i_snapshot_16_s.png"), ResImg3D.TIP_QUICKSHOT, true);
	  m_ButtonControlSwing = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Swing Control", true);
	  m_ButtonControlObject = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Object Control", true);
	  m_ButtonControlWorld = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "World Control", true);
	  m_ButtonControlCamera = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Camera Control", true);

	  m_ButtonMaximize.setOpaque(false);
	  m_ButtonRestore.setOpaque(false);
	  m_ButtonQuickshot.setOpaque(false);
	  m_ButtonTools.setOpaque(false);
	  m_ButtonControlSwing.setOpaque(false);
	  m_ButtonControlObject.setOpaque(false);
	  m_ButtonControlWorld.setOpaque(false);
	  m_ButtonControlCamera.setOpaque(false);

	  //creating right corner panel
	  JPanel stickyPanel = PanelFactory.createEmptyPanel(1);
	  stickyPanel.add(m_ButtonRestore);
	  stickyPanel.add(m_ButtonMaximize);
      stickyPanel.add(m_ButtonQuickshot);
      stickyPanel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1)); //inner border
      stickyPanel.setBackground(Color.BLACK);
      stickyPanel.setOpaque(false);
      m_ButtonRestore.setBackground(Color.BLACK);
      m_ButtonMaximize.setBackground(Color.BLACK);
      m_ButtonTools.setBackground(Color.BLACK);
	  m_ButtonControlSwing.setBackground(Color.BLACK);
	  m_ButtonControlObject.setBackground(Color.BLACK);
	  m_ButtonControlWorld.setBackground(Color.BLACK);
	  m_ButtonControlCamera.setBackground(Color.BLACK);

	  setRendOptions();

	  // Opens at most one options dialog at a time: a click while one is showing is ignored. The
	  // dialog's right edge is placed at the tools button's left edge and it is centred vertically
	  // on this panel; e.g. panel top 100, panel height 600 and dialog height 200 give y = 100 +
	  // (600 - 200) / 2 = 300.
	  Action actionTools = new AbstractAction() {
		  public void actionPerformed(ActionEvent e) {
			  if (m_OpsDialog != null && m_OpsDialog.isShowing())
				  return;
			  m_OpsDialog = new RendOptions(m_3DModule.m_App, RendererPanelRT.this, m_3DModule.m_CurrentUI);
			  if (m_OpsDialog != null) {
				  Point t = getLocationOnScreen();
				  Point p = m_ButtonTools.getLocationOnScreen();
				  p.x -= m_OpsDialog.getWidth();
				  p.y = t.y + (getHeight() - m_OpsDialog.getHeight()) / 2;
				  m_OpsDialog.setLocation(p); //at the left side of this container
				  m_OpsDialog.setFocusable(false);
				  m_OpsDialog.setVisible(true);
			  }
		  }
	  };
	  m_ButtonTools.addActionListener(actionTools);

	  // Any change in whether the tools button is showing, e.g. this panel being hidden or shown
	  // again, hides the options dialog so it is not left open apart from the view.
	  HierarchyListener hierarchyListener = new HierarchyListener() {
	        public void hierarchyChanged(HierarchyEvent e) {
	        	long flags = e.getChangeFlags();
	            if((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
	            	if (m_OpsDialog != null)
	            		m_OpsDialog.setVisible(false);
	            }
	        }
	    };
	    m_ButtonTools.addHierarchyListener(hierarchyListener);


	  // Each of the four control buttons picks a CubeRenderer control display and the matching
	  // interaction mode on the ray tracing panel, then asks for a scene update; Swing uses the
	  // swing control, the other three the axis control.
	  m_ButtonControlSwing.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			    m_CubeRenderer.showSwingControl();
				m_RayTracingPanel.setSwingControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		  });
	  m_ButtonControlObject.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showAxisControl();
				m_RayTracingPanel.setObjectControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
	  });
	  m_ButtonControlWorld.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showAxisControl();
				m_RayTracingPanel.setWorldControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
	  });
	  m_ButtonControlCamera.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_CubeRenderer.showAxisControl();
				m_RayTracingPanel.setCameraControlMode();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
	  });

	    //creating bar panel
	    m_BarPanel.add(Box.createVerticalStrut(16));
	    // Bar order from the top: a 16-pixel strut, the restore/maximize/quickshot group, then the
	    // options button wrapped in its own transparent panel.
	    m_BarPanel.add(stickyPanel);
	    JPanel p = PanelFactory.createEmptyPanel(1);
	    p.add(m_ButtonTools);
	    p.setOpaque(false);
	    m_BarPanel.add(p);

	    m_BarPanel.setBackground(Color.BLACK);
	    add(m_CanvasPanel, BorderLayout.CENTER);
	    m_BarPanel.setVisible(false);

	    // Only m_CanvasPanel sits in the centre of this panel; the hidden bar is passed to the
	    // scroller setup instead of being added directly.
	    UITools.initScrollerPanel(this, m_3DModule.getAppFrame(), m_BarPanel, 0);
	}

    @Override
    public CubeRenderer getCubeRenderer() {
    	return m_CubeRenderer;
    }
    public RayTracingPanel getRayTracingPanel() {
    	return m_RayTracingPanel;
    }

    /**
     * The 2D scale, cursor, accessory and orientation-label painters of the base contract draw
     * nothing in this 3D view.
     */
    public void paintScale(Graphics2D g2D, double pixelSizeMM, int xPosOffset, boolean color) {
    }
    public void paintCursors(Graphics2D g2D, double pixelSizeMM, int xPos, int yPos, boolean horizontal, boolean color, boolean[] bSliceVisible) {
    }
    public void paintScaleX(Graphics g2D, int xSlicePos, int xPos, int yPos, int maxHeight, double pixelSizeMM, boolean color, double centerPos, boolean horizontal) {
    }
    public void paintScaleY(Graphics g2D, int ySlicePos, int xPos, int yPos, int maxWidth, double pixelSizeMM, boolean color, double centerPos, boolean horizontal) {
    }
    public void paintAccessories(Graphics2D g2D, int xPos, int yPos, boolean horizontal, boolean color) {
    }
    public void paintOrientationLabels(Graphics2D g2D, int xPos, int yPos) {
    }

	/**
	 * When a progress bar already exists, the bar's component at index 1 is removed first; a
	 * 4-pixel strut and a panel holding a new vertical 0..100 bar are then appended at the end.
	 */
	private void createProgressBar() {
			if (m_Progress != null && m_BarPanel.getComponentCount() > 1)
				m_BarPanel.remove(1);
			JPanel t = PanelFactory.createEmptyPanel(0);
			t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_Progress = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
			m_Progress.setBackground(Color.DARK_GRAY);
			m_Progress.setForeground(Color.GRAY);
			m_Progress.setAlignmentX(LEFT_ALIGNMENT);
   		    m_Progress.setBorderPainted(false);
   		    // The 9999-pixel preferred height lets the layout stretch the bar to whatever vertical
   		    // space the side bar offers.
   		    m_Progress.setPreferredSize(new Dimension(15, 9999));
			t.setBorder(BorderFactory.createEmptyBorder(1,1,1,1)); //inner border
   		    t.add(Box.createHorizontalStrut(1));
	 		t.add(m_Progress);
	 		t.setOpaque(false);
	 		m_BarPanel.add(Box.createVerticalStrut(4));
	 		m_BarPanel.add(t);
	 }

	/**
	 * Crops the panel's buffered image m_BufImgDbl to its non-black content; returns null when
	 * trimming finds no content.
	 */
	public BufferedImage getImage() {
		return trimBlackEdges(m_RayTracingPanel.m_BufImgDbl);
	}

    /**
     * Finds the bounding box of pixels that are neither 0 nor opaque black 0xFF000000 and copies
     * it, keeping one black pixel on each side, into a new image of the same type. The raster must
     * be backed by an int buffer, otherwise the DataBufferInt cast throws. A fully black image
     * returns null: minx stays w - 1 and maxx 0, so the width 2 - w is not positive.
     */
    public static BufferedImage trimBlackEdges(BufferedImage ims) {
    	int w = ims.getWidth();
    	int h = ims.getHeight();
		// Horizontal bounds start inverted, minx at the right edge and maxx at the left, so the
		// first content row replaces them; the vertical bounds are instead pulled in from the
		// leading and trailing black rows.
		int minx = w -1, miny = 0;
		int maxx = 0, maxy = h-1;
		boolean yminf = false;
		boolean ymaxf = false;
        int x, y, rminx, rmaxx;
    	int[] data = ((DataBufferInt)ims.getRaster().getDataBuffer()).getData();
		// The left scan stops at the first content pixel x = k and leaves rminx = max(0, k - 1); a
		// fully black row ends with x == w and rminx = w - 1, which cannot lower minx.
		for (y = 0; y < h; y++) {
			for (x = 0, rminx = 0; x < w; x++)
				if (data[y*w+x] != 0 && data[y*w+x] != 0xFF000000)
					break;
				else if (x > rminx) rminx = x;
			// miny follows the leading black rows until the first content row sets yminf; with
			// rows 0..2 black and content from row 3, miny ends at 2, one black row above the
			// content.
			if (x == w && yminf == false) {
				if (y > miny) miny = y;
			}
			else
				yminf = true;
			// Once content has started, the first black row after it sets maxy; content
			// reappearing clears ymaxf so that a later black row can set maxy again.
			if (yminf == true) {
				if (ymaxf == false) {
					if (x == w) {
						maxy = y;
						ymaxf = true; //big black edge after an image
					}
				}
				else if (x != w) {
					ymaxf = false;
				}
			}
			if (rminx < minx) minx = rminx; //as the widest
			// The right scan mirrors the left: a content pixel at x = k gives rmaxx = min(w - 1, k
			// + 1). Example: w = 10 with content in columns 3..6 gives rminx 2 and rmaxx 7, so
			// neww = 7 - 2 + 1 = 6.
			for (x = w-1, rmaxx = w-1; x >= 0; x--)
				if (data[y*w+x] != 0 && data[y*w+x] != 0xFF000000)
					break;
				else if (x < rmaxx) rmaxx = x;
			if (rmaxx > maxx) maxx = rmaxx;
		}

		int neww = maxx - minx + 1;
		int newh = maxy - miny + 1;
		// Clamps the width and height so that minx + neww and miny + newh do not exceed w - 1 and
		// h - 1.
		if (minx + neww > w-1) neww = w-1 - minx;
		if (miny + newh > h-1) newh = h-1 - miny;
		if (neww > 0 && newh > 0) {
	    	BufferedImage sub2 = new BufferedImage(neww, newh, ims.getType()); //for empty edges
	    	Graphics2D g2d = sub2.createGraphics();
			// Source and destination rectangles have the same size, so the box starting at (minx,
			// miny) lands at the new image's origin without scaling.
			g2d.drawImage(ims, 0,0, neww-1, newh-1, minx, miny, minx+neww-1, miny+newh-1, null);
	    	g2d.dispose();
	    	return sub2;
		}
		return null;
    }

    /**
     * Converts the trimmed RGB image back to grayscale by averaging each pixel's three channels
     * and inverting the volume's current window/level/gamma curve. It returns null when getImage
     * finds no content; an exception is printed and the image built so far, or null, is returned.
     */
    public BufferedImage getImage16() {
        BufferedImage b = null;
        try {
            BufferedImage bi = getImage();
            if (bi == null)
            	return bi;
            int w = bi.getWidth();
            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
            short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
            int[] src = ImageTools.getArray24(bi);

            double gamma = m_VoxelCube.getGammaValue();
            int ow = m_VoxelCube.getWindowValue();
            int ol = m_VoxelCube.getLevelValue();
            // Window bounds around the level, clamped to 1..4095: level 2000 and window 1000 give
            // 1500..2500, while level 100 and window 400 give -100, which is raised to 1.
            int olow = ol - ow / 2;
            int ohigh = ol + ow / 2;
            if (olow < 1)
            	olow = 1;
            if (ohigh > 4095)
            	ohigh = 4095;
            short[] oldlut = new short[4096];
            short[] lut = new short[4096];
            Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);
            //find 1:16 cover for the old lut
            for (int i = 0; i < 4096; i++) {
        		// Builds an inverse table: lut[i] is the index j whose oldlut[j] is nearest to i.
        		// The first exact match ends the search, and among equal distances the lowest j is
        		// kept. This can take up to 4096 x 4096 comparisons per call.
        		int dist = 99999, cdist;
        		int oldlutpos = 0;
            	for (int j = 0; j < 4096; j++) {
            		cdist = (oldlut[j]- i);
            		if (cdist < 0) cdist = -cdist;
            		if (cdist == 0) {
            			oldlutpos = j;  //exact match
            			break;
            		}
            		else if (cdist < dist) {
            			oldlutpos = j;  //index of the smallest difference
            			dist = cdist;
            		}
            	}
            	lut[i] = (short)oldlutpos;
            }

            //map averaged rgb pixels through the lut
        	for (int y = bi.getHeight(); --y >= 0; ) {
        		int xys = y*w;
        		for (int x = w; --x >= 0; ) {
        			int s = src[xys + x];
        			// d is the plain average of blue, green and red in 0..255, so d * 16 reaches
        			// at most 4080, inside the table. Example: pixel 0x306090 gives (144 + 96 +
        			// 48) / 3 = 96, which is read from lut[1536].
        			int d = ((s & 0xFF) + ((s & 0xFF00) >> 8) + ((s & 0xFF0000) >> 16)) / 3;
        			des[xys +x] = lut[d*16]; //because 4095 / 255 is 16
        		}
        	}
        }
        catch (Exception e) {
          e.printStackTrace(System.out);
        }
        return b;
    }

	@Override
	public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
		m_ButtonMaximize.addActionListener(actionMaximize);
		m_ButtonRestore.addActionListener(actionRestore);
	}
	@Override
	public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
		if (m_ButtonRestore == null || m_ButtonMaximize == null)
			return;
		m_ButtonMaximize.removeActionListener(actionMaximize);
		m_ButtonRestore.removeActionListener(actionRestore);
	}
	@Override
	public void addQuickshotButton(Action actionQuickshot) {
		if (m_ButtonQuickshot != null)
			m_ButtonQuickshot.addActionListener(actionQuickshot);
	}

    @Override
    public void onShowVBox(boolean on) {
      // The volume-box switch sets both the renderer attribute and the panel's own flag, then
      // rebuilds renderer geometry before the scene update is flagged.
      m_CubeRenderer.voiBoxAttr.set(on);
      m_RayTracingPanel.setShowVBox(on);
      m_CubeRenderer.update();
  	  m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  m_RayTracingPanel.repaint();
    }
    @Override
    public void onShowPerspective(boolean on) {
    	m_CubeRenderer.perspectiveAttr.set(on);
    	// Perspective changes the projection, so m_NeedToTrace is raised rather than only the
    	// scene-update flag before the panel switches mode.
    	m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.showPerspective(on);
        m_RayTracingPanel.repaint();
    }

    @Override
    public void onShowMeasurements(boolean on) {
      m_CubeRenderer.measurementAttr.set(on);
      m_CubeRenderer.update();
  	  m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	  // Drops the cached traced buffer m_BufImgDbl, the same field getImage reads.
	  m_RayTracingPanel.m_BufImgDbl = null;
  	  m_RayTracingPanel.repaint();
    }
    @Override
    public void onShowNerves(boolean on) {
      m_CubeRenderer.nerveAttr.set(on);
      m_CubeRenderer.update();
  	  m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  m_RayTracingPanel.repaint();
    }
    @Override
    public void onShowImplants(boolean on) {
      m_CubeRenderer.implantAttr.set(on);
      m_CubeRenderer.update();
      // Implant visibility also switches interactive control on or off in the ray tracing panel.
      m_RayTracingPanel.setAllowControlling(on);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  m_RayTracingPanel.repaint();
    }
    @Override
    public void onQuickshot(boolean on) {
      m_RayTracingPanel.onQuickshot(on);
  	  m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  m_RayTracingPanel.repaint();
    }
    @Override
    public boolean getShowOverlayList() {
    	return m_CubeRenderer.showOverlayListAttr.getValue();
    }
    @Override
    public void setShowOverlayList(boolean on) {
      m_CubeRenderer.showOverlayListAttr.set(on);
    }
    /** Returns the visibility of geometry overlays. */
    @Override
    public boolean getShowOverlays() {
    	return m_CubeRenderer.showOverlaysAttr.getValue();
    }
    /** Sets the visibility of geometry overlays. */
    @Override
    public void setShowOverlays(boolean on) {
      // m_ShowOverlays is stored first because addOverlay, called below, returns false at once
      // while it is false.
      m_ShowOverlays = on;
  	  m_CubeRenderer.showOverlaysAttr.set(on);
  	  m_RayTracingPanel.m_Threshold2 = 0; //to pick up threshold within add() just once.
  	  // The active overlay is refreshed first so its threshold, colour and transparency reach the
  	  // panel before the missing overlays are added.
  	  if (on && m_Controller != null) {
  		  Overlay o = m_Controller.getActiveOverlay();
  		  if (o != null)
  			  updateOverlay(o, true);
  	  }
  	  if (on == true) {
   		  // Adds each explorer overlay whose ID is not among the renderer's rendered overlays,
   		  // comparing every pair; the adds pass immediately = false because the flags and repaint
   		  // at the end of this method cover them all.
   		  ArrayList<Overlay> ovly = m_CubeRenderer.getRenderedOverlays();
  		  if (m_Controller != null) {
  	  		boolean added = false;
	        LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation); //explorer's ...
	  		if (overlays != null && overlays.size() != 0) {
		  		for(int i=0; i < overlays.size(); i++) {
		  			added = false;
		  			for (int j=0; j < ovly.size(); j++) {
		  				if (overlays.get(i).getOverlayID() == ovly.get(j).getOverlayID())
		  					added = true;
		  			}
		  			if (!added)
		  				addOverlay(overlays.get(i), false);
		  		}
	  		}
  		  }
  	  	  m_CubeRenderer.updateOverlaySwitches(); //re-draw
  	  }
  	  else {
  		  // Turning overlays off only hides the renderer's overlays without removing them, so
  		  // turning them on again re-adds just the ones not already rendered.
  		  m_CubeRenderer.setOverlaysVisible(false);
  	  }
  	  m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  m_RayTracingPanel.m_NeedToTrace = true;
  	  m_RayTracingPanel.repaint();
    }

    /**
     * Handles two kinds. An enabled overlay whose type is not 1 is a threshold surface: its
     * threshold, colour and transparency go into the panel's single threshold slot, so a later one
     * replaces an earlier one. Type 1 becomes a surface-photo mesh in the renderer. A disabled
     * overlay of another type changes nothing but still returns true; false comes only from null
     * or hidden overlays.
     */
    @Override
    public boolean addOverlay(Overlay o, boolean immediately) {
    	if (o == null || !m_ShowOverlays) return false;
    	if (o.getType() != 1 && o.getEnabled() > 0) {
    		m_RayTracingPanel.m_Threshold2 = o.getThreshold();
    		m_RayTracingPanel.m_ThresholdColor = o.getColor();
    		m_RayTracingPanel.m_ThresholdTransparency = o.getTransparency();
  	  	    m_RayTracingPanel.m_NeedToTrace = true;
  	        m_RayTracingPanel.repaint();
    		return true;
    	}
    	else if (o.getType() == 1) {
           	CImage cimage = m_Controller.getProFaceCImage(o);
            if (cimage != null && cimage.getSurfaceScanImage() != null) {
            	// The triangle file is optional: a load failure is logged and the mesh is still
            	// added with a null array.
            	byte[] triangleBitArray = null;
    	        try {
    	      	  triangleBitArray = m_3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
    	        }
    	        catch(Exception ex) {
    	          RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - "+ex.getMessage(), true);
    	        }
                byte[] img = cimage.getSurfaceScanImage();
                m_CubeRenderer.add3DPhotoOverlay(o, img, triangleBitArray);
                m_CubeRenderer.update();
                if (immediately) {
            	   // Mesh changes need a scene update, not a new trace, hence m_NeedToTrace is
            	   // cleared; with immediately false the caller is left to repaint.
            	   m_RayTracingPanel.m_NeedToTrace = false;
            	   m_RayTracingPanel.m_NeedToUpdateJava3D = true;
   	  		       m_RayTracingPanel.repaint();
                }
            }
    	}

    	return true;
    }
    /**
     * o must not be null. Type 1 updates the renderer mesh; any other type drives the threshold
     * surface, where type 3 selects the faint display and the others the normal one.
     */
    @Override
    public boolean updateOverlay(Overlay o, boolean immediately) {
    	if (o.getType() == 1) {
            if (m_CubeRenderer != null)
              m_CubeRenderer.updateOverlay(o);
            if (immediately) {
            	m_RayTracingPanel.m_NeedToUpdateGeometry = false;
            	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            	m_RayTracingPanel.repaint();
            }
    	}
    	else {
    		// A re-trace is requested only when the faint flag actually flips. E.g. faint false
    		// and a type-3 overlay with an unchanged threshold set needtotrace true, while a
    		// second identical call leaves it false and only redraws the surface.
    		boolean needtotrace = false;
     		if (o.getType() == 3) {
    			if (m_RayTracingPanel.m_ThresholdFaint == false)
    				needtotrace = true;
    			m_RayTracingPanel.m_ThresholdFaint = true;
     		}
    		else {
    			if (m_RayTracingPanel.m_ThresholdFaint == true)
    				needtotrace = true;
    			m_RayTracingPanel.m_ThresholdFaint = false;
    		}

    		m_RayTracingPanel.m_ThresholdColor = o.getColor();
    		m_RayTracingPanel.m_ThresholdTransparency = o.getTransparency();
    		int t = o.getThreshold();
    		// A disabled overlay is applied as threshold 0.
    		if (o.getEnabled() == 0)
    			t = 0;
    		// A changed threshold goes through updateThreshold2; otherwise only colour,
    		// transparency or faint mode changed, and the surface is redrawn with a re-trace only
    		// if faint mode flipped.
    		if (m_RayTracingPanel.m_Threshold2 != t) {
         		m_RayTracingPanel.updateThreshold2(t);
       	  	}
    		else {
    			m_RayTracingPanel.m_NeedToTrace = needtotrace;
    			m_RayTracingPanel.m_NeedToDrawSurface = true;
    	  		m_RayTracingPanel.repaint();
    		}
    	}
    	return true;
    }

    @Override
    public boolean deleteOverlay(Overlay o, boolean immediately) {
        // Clears m_NeedToUpdateGeometry before repainting; with immediately false the caller is
        // left to repaint.
        if (m_CubeRenderer != null)
           m_CubeRenderer.deleteOverlay(o);
        if (immediately) {
           m_RayTracingPanel.m_NeedToUpdateGeometry = false;
           m_RayTracingPanel.repaint();
        }
      return true;
    }
    /**
     * Refuses to create an overlay when an explorer overlay of type 0 already has threshold 650,
     * showing an information message instead; otherwise it builds one with fixed name, threshold,
     * colour and 0.50 transparency and registers it with the controller.
     */
    @Override
    public void onCreateOverlay() {
      boolean bAdded = false;
      Overlay o = null;
      boolean immediately = true;
      int thresh = 650;
  	  LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation);
      for (int i=0; i < overlays.size(); i++) {
        if (overlays.get(i).getType() == 0 &&
            overlays.get(i).getThreshold() == thresh)
          bAdded = true;
      }
      overlays.clear();
      overlays = null;

      if (bAdded) {
        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_ALREADY_EXISTS,
                                      ResImg3D.L_OVERLAY, JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      else {
        o = new Overlay();
        o.setName(ResImg3D.L_SOFT_TISSUE);
        o.setThreshold(thresh);
        o.setColor(0x2180A4);
        o.setTransparency(0.50);
        o.setEnabled(1);
        o.setGeometryPath("");
        o.setTexturePath("");
        // If the controller throws, the exception is swallowed and the locally built overlay,
        // never registered, is still passed to addOverlay.
        try {
          o = m_Controller.addOverlay(o);
        }
        catch(Exception e) {
        }
      }
      if (m_ShowOverlays)
        addOverlay(o, immediately);
    }

    /**
     * Maps the three view flags to a fixed pan and tilt: front starts at -90 degrees and back at
     * +90, each moved 30 degrees by the left flag, and up or down gives +30 or -30 degrees of
     * tilt. Example: left, front, up gives pan -60 degrees (-1.047 rad) and tilt 30 degrees (0.524
     * rad); right, back, down gives 120 and -30 degrees.
     */
    @Override
    public void changeView(boolean left, boolean front, boolean up) {
		double alpha = 0;
		double beta = 0;
		if (front) {
			alpha+=-90;
			if (left) {
				alpha += 30;
			} else {
				alpha += -30;
			}
		} else {
			alpha+=90;
			if (left) {
				alpha += -30;
			} else {
				alpha += 30;
			}
		}
		if (up) {
			beta+=30;
		} else {
			beta+=-30;
		}
		double pan = alpha*Math.PI/180.0;
		double tilt = beta*Math.PI/180.0;
		if (m_RayTracingPanel != null) {
			m_RayTracingPanel.setPan(pan);
			m_RayTracingPanel.setTilt(tilt);
			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
		}
	}


    /**
     * Values go to the panel unchanged, so pan and tilt must be in radians, the same units
     * changeView produces.
     */
    @Override
    public void panTiltZoom(double pan, double tilt, double zoom) {
       if (m_RayTracingPanel != null) {
           m_RayTracingPanel.setPan(pan);
           m_RayTracingPanel.setTilt(tilt);
           m_RayTracingPanel.setZoom(zoom);
     	   m_RayTracingPanel.m_NeedToTrace = true;
  	  	   m_RayTracingPanel.repaint();
       }
    }

    @Override
    public void updateViewOperations() {
      Vector3d coi = m_Controller.getRendTranslation();
      double tilt = m_Controller.getRendTilt();
      double rotation = m_Controller.getRendRotation();
      double scale = m_Controller.getRendScale();
      double cut = m_Controller.getRendCut();
      // diac is half the space diagonal of a cube whose edge is the X extent in mm: 400 voxels at
      // 0.2 mm give 80 mm, and sqrt(3 * 80 * 80) / 2 is about 69.3.
      double diac = m_VoxelCube.getSizeX() * m_VoxelCube.getPixelSizeMM();
      diac = Math.sqrt(3 * diac * diac) / (double)2;
      // A cut outside the interval from -diac - 600 to diac - 600 is replaced by the upper bound;
      // with diac 69.3 the accepted range is about -669.3 to -530.7, and anything else becomes
      // -530.7.
      if (cut > diac - 600 || cut < -diac - 600)
    	  cut = diac - 600;

      // All five camera values are pushed to the panel before a single re-trace is requested.
      m_RayTracingPanel.setCOI(coi);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setCutterPlaneDist(cut);
      m_RayTracingPanel.setZoom(scale);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.repaint();
    }
    @Override
    public void setImage(RawImage rawImage, int rendererFactor, int textureQuality) {
        if (rawImage != null) {
      	// The test compares array identity, so only the very same data array returns early; a
      	// different array with equal contents is loaded again.
      	if (m_RayTracingPanel.m_Data == rawImage.getData16()) {
      		System.out.println("RendererPanelRT:setImage:same data set already");
      		return;
      	}

        m_RayTracingPanel.m_NeedToTrace = true;

        // Falls back to the default 3D pseudo points and the default pseudo colours when the
        // cube's image carries none.
        Point2D[] pseudoPoints = m_VoxelCube.getCImage().getPseudoPoints();
        if(pseudoPoints == null){
        	pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
        }
        Color[] pseudoColors = m_VoxelCube.getCImage().getPseudoColors();
        if(pseudoColors == null) {
        	pseudoColors = PseudoColors.getDefaultPseudoColors(0);
        }
       	m_RayTracingPanel.init(
       	rawImage.getData16(),
       	rawImage.getWidth(),
       	rawImage.getHeight(),
       	rawImage.getNumFrames(),
       	rawImage.getWidth() * m_VoxelCube.getPixelSizeMM(),
       	rawImage.getHeight() * m_VoxelCube.getPixelSizeMM(),
       	rawImage.getNumFrames() * m_VoxelCube.getPixelSizeMM(),
       	pseudoPoints,
       	pseudoColors);
      // The controllable volume reaches half the volume's extent beyond each side: with scale 1.5,
      // an axis of 400 voxels at 0.2 mm (80 mm) gives -40 mm to 120 mm.
      double ctrlVolScale = 1.5;
        Point3d controlVolMin = new Point3d((1.0  - ctrlVolScale) *  (rawImage.getWidth() * m_VoxelCube.getPixelSizeMM()),
                                            (1.0  - ctrlVolScale) *  (rawImage.getHeight() * m_VoxelCube.getPixelSizeMM()),
                                            (1.0  - ctrlVolScale) *  (rawImage.getNumFrames() * m_VoxelCube.getPixelSizeMM()));
        Point3d controlVolMax = new Point3d(ctrlVolScale * (rawImage.getWidth() * m_VoxelCube.getPixelSizeMM()),
                                            ctrlVolScale * (rawImage.getHeight() * m_VoxelCube.getPixelSizeMM()),
                                            ctrlVolScale * (rawImage.getNumFrames() * m_VoxelCube.getPixelSizeMM()));
        ControlledShape3D.setControllableVolume(controlVolMin, controlVolMax);

    		// Overlays built for the previous volume are removed once new data has been loaded.
    		if (m_CubeRenderer != null)
       		m_CubeRenderer.removeOverlays();
        }
        else {
          // A null image only clears the panel buffers; crop values and overlays are left as they
          // were.
          m_RayTracingPanel.clearBuffers();
        }
    }

      public String getModuleKey() {
        return "R";
      }
      @Override
      public int getRenderingType() {
          return 1;
      }
      /**
       * Crop bounds of -1 mark no crop. Dropping the panel's data arrays also means a following
       * setImage reloads even the same data, since its identity check no longer matches.
       */
      @Override
      public void resetImage() {
        m_CropMinX = -1;
        m_CropMaxX = -1;
        m_CropMinY = -1;
        m_CropMaxY = -1;
        m_CropMinZ = -1;
        m_CropMaxZ = -1;
        m_CropRawImage = null;

          m_RayTracingPanel.m_Data = null;
          m_RayTracingPanel.m_SmallData = null;
          m_RayTracingPanel.m_SSmallData = null;
        m_CubeRenderer.resetImage();
      }
      @Override
      public void setIsMaximized(boolean b) {
        m_IsMaximized = b;
        if ((m_ButtonRestore == null) || (m_ButtonMaximize == null))
          return;
        m_ButtonRestore.setVisible(b);
        m_ButtonMaximize.setVisible(!b);
        m_RayTracingPanel.m_NeedToTrace = true;
      }
      /**
       * The size argument is not used; the call only adds the ray tracing panel the first time.
       * The flag is set before the add, so a failed add is logged and not retried.
       */
      @Override
      public void setCanvasSize(Dimension d) {
        if (!m_RayTracingPanelAdded) {
          try {
          	m_RayTracingPanelAdded = true;
          	m_CanvasPanel.add(m_RayTracingPanel, BorderLayout.CENTER);
          }
          catch(Exception e) {
            System.out.println("RendererPanelRT:setCanvasSize:error adding canvas3D:"+e);
          }
        }
      }
      @Override
      public void updatePlanes() {
    	m_CubeRenderer.updateExplorerPlanes();
  	  	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
      }
      @Override
      public void resetRenderer() {
        m_CubeRenderer.resetAxisRenderer();
    	m_CubeRenderer.doUpdate();
      }

  	/**
  	 * Package-private UI state; the buttons are created in the constructor, and m_CanvasPanel
  	 * holds the ray tracing panel once setCanvasSize has run.
  	 */
  	boolean m_WasAdjusting = false;
  	JPanel m_CanvasPanel;
  	JButton m_ButtonMaximize;
  	JButton m_ButtonRestore;
  	JButton m_ButtonQuickshot;
  	JButton m_ButtonTools;
    JButton m_ButtonControlSwing, m_ButtonControlObject, m_ButtonControlWorld, m_ButtonControlCamera;

    /**
     * Forwards only a positive threshold that differs from the panel's value after narrowing to
     * short; e.g. 70000 narrows to 4464. isAdjusting is not used: this method passes true to the
     * panel where setThreshold passes false.
     */
    @Override
    public void updateThreshold(int threshold, boolean isAdjusting ) {
    	if (m_RayTracingPanel != null) {
    		if (m_RayTracingPanel.m_Threshold != (short)threshold && threshold > 0)
    			m_RayTracingPanel.updateThreshold(threshold, true);
    	}
    }
	@Override
	public void setThreshold(int threshold, boolean isAdjusting) {
		if (m_RayTracingPanel != null) {
    		if (m_RayTracingPanel.m_Threshold != (short)threshold && threshold > 0)
    			m_RayTracingPanel.updateThreshold(threshold, false);
    	}
	}
	@Override
	public int getThreshold() {
		return m_RayTracingPanel.m_Threshold;
	}
	@Override
	public void setMode(int mode) {
    	m_RayTracingPanel.m_RendMode = mode;
	}
	@Override
	public int getMode() {
		return m_RayTracingPanel.m_RendMode;
	}
	/**
	 * Transparency 0..1 becomes a voxel trace count of up to 30, truncated: 0.5 gives 15 and 0.55
	 * gives 16. Only a re-trace is flagged; the caller repaints.
	 */
	@Override
	public void setTransparency(double value, boolean isAdjusting) {
		double k = 30 * value;//mainly based on 30
		if (m_RayTracingPanel.m_VoxelTraceCount == k)
			return;
		if (k == 0)
			m_RayTracingPanel.m_VoxelTraceCount = 0;
		else
			m_RayTracingPanel.m_VoxelTraceCount = (int)(k);
	  	m_RayTracingPanel.m_NeedToTrace = true;
	}
	@Override
	public double getTransparency() {
		// Inverse of setTransparency, capped at 1; because of the truncation, 0.55 reads back as
		// 16 / 30, about 0.533.
		double value = (double)m_RayTracingPanel.m_VoxelTraceCount / 30;
		if (value > 1)
			value = 1d;
		return value;
	}
	/**
	 * update asks for a new trace before repainting, while updateImage only repaints with the
	 * current buffers.
	 */
	@Override
	public void update() {
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	}
	@Override
	public void updateImage() {
		m_RayTracingPanel.repaint();
	}
	@Override
	public void doUpdate() {
		m_CubeRenderer.doUpdate();
	}
    @Override
    public boolean isBusy() {
    	return false;
    }
    @Override
    public void setImageParametersToRenderer() {
    	m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_VoxelCube.getPixelSizeMM());
    }
    public void updateAnnotations(LinkedList<CAnnotation> annos, LinkedList<View3d> views, double pixelSize) {
    }

    @Override
    public int[] getResultHistogram() {
    	return m_RayTracingPanel.m_RenderedHistogram;
    }

    @Override
    public void setLookupTable(int[] lut) {
		 m_RayTracingPanel.m_SliceLUT = lut;
    }
    @Override
    public void setLookupTable(short[] lut) {
		// A grayscale table change only redraws the traced surface; m_NeedToTrace is cleared so
		// the volume is not traced again.
		m_RayTracingPanel.m_LUT = lut;
		m_RayTracingPanel.m_NeedToTrace = false;
		m_RayTracingPanel.m_NeedToDrawSurface = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setColorLookupTable(int[] lut) {
		 // Copies as many entries as m_PseudoLUT holds into that existing array; lut must be at
		 // least that long or the copy throws ArrayIndexOutOfBoundsException.
		 for (int i=0; i < m_RayTracingPanel.m_PseudoLUT.length; i++)
			 m_RayTracingPanel.m_PseudoLUT[i] = lut[i];
		 m_RayTracingPanel.m_NeedToDrawSurface = true;
		 m_RayTracingPanel.m_NeedToTrace = false;
   	  	 m_RayTracingPanel.repaint();
    }

    //query statuses
    @Override
    public boolean getShowVBox() {
    	// Each query looks up a toggle by its display name in the renderer context; the name must
    	// match an attribute registered there as a ToggleAttr, or the cast or call fails.
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Volume boundaries")).getValue();
    }
    @Override
    public boolean getShowPerspective() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Perspective")).getValue();
    }
    @Override
    public boolean getShowMeasurements() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Measurement")).getValue();
    }
    @Override
    public boolean getShowX() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("X")).getValue();
    }
    @Override
    public boolean getShowZ() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Z")).getValue();
    }
    @Override
    public boolean getShowY() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Y")).getValue();
    }
    @Override
    public boolean getShowSagittal() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Sagittal")).getValue();
    }
    @Override
    public boolean getShowAxial() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial")).getValue();
    }
    @Override
    public boolean getShowPanoramic() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Panoramic")).getValue();
    }
    @Override
    public boolean getShowCrossSection() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Cross Sec")).getValue();
    }
    @Override
    public boolean getShowTMJAxial() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial TMJ")).getValue();
    }
    @Override
    public boolean getShowRightPA() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right PA")).getValue();
    }
    @Override
    public boolean getShowLeftPA() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left PA")).getValue();
    }
    @Override
    public boolean getShowRightCross() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right Cross")).getValue();
    }
    @Override
    public boolean getShowLeftCross() {
    	return ((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left Cross")).getValue();
    }
    @Override
    public boolean getShowPseudo() {
    	// Pseudo colouring is reported as on, and setShowPseudo below ignores its argument.
    	return true;
     }

    //toggle statuses
    @Override
    public void setShowX(boolean show) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("X")).set(show);
    	// The plane toggles raise only m_NeedToUpdateJava3D, not m_NeedToTrace, before repainting.
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowZ(boolean show) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Z")).set(show);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowY(boolean show) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Y")).set(show);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowSagittal(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Sagittal")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowAxial(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowPanoramic(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Panoramic")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowCrossSection(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Cross Sec")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowTMJAxial(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Axial TMJ")).set(on);
  	  	m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowRightPA(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right PA")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	    m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowLeftPA(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left PA")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	    m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowRightCross(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Right Cross")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	    m_RayTracingPanel.repaint();
    }
    @Override
    public void setShowLeftCross(boolean on) {
    	((ToggleAttr)m_CubeRenderer.getContext().getAttr("Left Cross")).set(on);
    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
  	    m_RayTracingPanel.repaint();
    }
     @Override
     public void setShowPseudo(boolean on) {
    }

    /**
     * Cropping in this class runs through slice events, setCropValues and doCrop; this method does
     * nothing.
     */
    public void setCrop(int sminX, int smaxX, int sminY, int smaxY, int sminZ, int smaxZ) {
    }
    @Override
    public void setLightDirection(boolean rotate) {
    	m_RayTracingPanel.setLightMode(rotate);
    }
    @Override
    public boolean getLightDirection() {
    	return m_RayTracingPanel.m_LightMode == 2;
    }
    @Override
    public void setSmoothing(boolean on) {
    	// Smoothing is stored as 1 or 0; switching it either way redraws the surface and asks for
    	// a new trace.
    	if (on)
    		m_RayTracingPanel.m_Smoothing = 1;
    	else
    		m_RayTracingPanel.m_Smoothing = 0;
		m_RayTracingPanel.m_NeedToDrawSurface = true;
		m_RayTracingPanel.m_NeedToTrace = true;
      	m_RayTracingPanel.repaint();
    }
    @Override
    public boolean getSmoothing() {
    	return m_RayTracingPanel.m_Smoothing > 0;
    }
    @Override
    public void setRendOptions() {
    }
    /**
     * Deferred rebuild of the three explorer planes, run by an id-38 slice event; it clears
     * m_SliceGenerationNeeded and repaints only when one of X, Y or Z is shown.
     */
    private void generate(Object o) { //slices
    	// Direction signs follow the view flags: m_Left flips the X plane's width axis, m_Front
    	// the width axis of the Y and Z planes, and m_Up the Z plane's height axis.
    	SliceController c = (SliceController)o;
    	//Explorer slices
    	updatePlane(c.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
    	updatePlane(c.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
    	updatePlane(c.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
    	m_CubeRenderer.updateExplorerPlanes();
    	if (getShowX() || getShowY() || getShowZ()) {
    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_RayTracingPanel.repaint();
    	}
    	m_SliceGenerationNeeded = false;
    }
    /**
     * Deferred rebuild of the axial, sagittal, panoramic and cross-section planes. m_PixelSize is
     * read first because the cross-section width is divided by it to get pixels.
     */
    private void generatePan(Object o) { //slices
    	SliceControllerPan c = (SliceControllerPan)o;
    	m_PixelSize = c.getPixelSize();
    	//Axial Sagittal
    	updateAxialPlane(c.getCurrentAxial());
    	updateSagittalPlane(c.getCurrentSagittal());
    	updatePanoramicPlane(c.getCurrentRendRotatedVec3Spline(), c.getDataRangeMin(), c.getDataRangeMax());
    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
    	m_CubeRenderer.updatePanoramicPlanes(true);
    	if (getShowAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection()) {
    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_RayTracingPanel.repaint();
    	}
    	m_SlicePanGenerationNeeded = false;
    }
    /**
     * Deferred TMJ rebuild; the TMJ axial plane is updated too, but only the four PA and cross
     * visibilities decide whether to repaint.
     */
    private void generateTMJ(Object o) {
    	SliceControllerTMJ c = (SliceControllerTMJ)o;
     	//Axial
    	updateTMJAxialPlane(c.getCurrentAxial());
    	//PA and Cross
    	updateRightPAPlane(c.getRendRotatedRightPASections(), c.getRightPASectionWidth(), c.getCurrentRightPASection(), c.getDataRangeMin(), c.getDataRangeMax());
    	updateLeftPAPlane(c.getRendRotatedLeftPASections(), c.getLeftPASectionWidth(), c.getCurrentLeftPASection(), c.getDataRangeMin(), c.getDataRangeMax());
    	updateRightCrossPlane(c.getRendRotatedRightSections(), c.getRightSectionWidth(), c.getCurrentRightSection(), c.getDataRangeMin(), c.getDataRangeMax());
    	updateLeftCrossPlane(c.getRendRotatedLeftSections(), c.getLeftSectionWidth(), c.getCurrentLeftSection(), c.getDataRangeMin(), c.getDataRangeMax());
   	   	 //need to solve corresponding to what was moved
    	m_CubeRenderer.updateTMJPlanes();
    	if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_RayTracingPanel.repaint();
    	}
    	m_SliceTMJGenerationNeeded = false;
    }
    //++ Here we listens to slice change in explorer 3D ++
    public void sliceChangePerformed(SliceChangeEvent event) {
    	// Dispatches on the event ID. Each branch updates its planes at once when the matching
    	// generation state is on, or else sets the matching ...GenerationNeeded flag. An id-38
    	// event then runs at most one deferred rebuild, checking explorer, then TMJ, then
    	// panoramic, so several pending kinds need several id-38 events.
    	int id = event.getID();
    	if (id == 38) {
    		if (m_GenerationState && m_SliceGenerationNeeded)
    			generate(event.getSource());
    		else if (m_GenerationStateTMJ && m_SliceTMJGenerationNeeded)
    			generateTMJ(event.getSource());
    		else if (m_GenerationStatePan && m_SlicePanGenerationNeeded)
    			generatePan(event.getSource());
    	}
    	else if (id == 17) {
	    	// For id 17 the source type picks the family; the panoramic case skips the sagittal
	    	// plane and repaints only for a visible panoramic plane, and a source of any other
	    	// type does nothing.
	    	if (event.getSource() instanceof SliceControllerPan) {
				if (m_GenerationStatePan) {
	    			SliceControllerPan c = (SliceControllerPan)event.getSource();
	    	    	m_PixelSize = c.getPixelSize();
	    	    	updateAxialPlane(c.getCurrentAxial());
	    	    	updatePanoramicPlane(c.getCurrentRendRotatedVec3Spline(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	m_CubeRenderer.updatePanoramicPlanes(true);
	    	    	if (getShowPanoramic()) {
	    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    	    		m_RayTracingPanel.repaint();
	    	    	}
	    		}
	    		else
	    			m_SlicePanGenerationNeeded = true;
	    	}
	    	else if (event.getSource() instanceof SliceControllerTMJ) {
				if (m_GenerationStateTMJ) {
	    			SliceControllerTMJ c = (SliceControllerTMJ)event.getSource();
	    	    	//Axial
	    	    	updateTMJAxialPlane(c.getCurrentAxial());
	    	    	//PA and Cross
	    	    	updateRightPAPlane(c.getRendRotatedRightPASections(), c.getRightPASectionWidth(), c.getCurrentRightPASection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateLeftPAPlane(c.getRendRotatedLeftPASections(), c.getLeftPASectionWidth(), c.getCurrentLeftPASection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateRightCrossPlane(c.getRendRotatedRightSections(), c.getRightSectionWidth(), c.getCurrentRightSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateLeftCrossPlane(c.getRendRotatedLeftSections(), c.getLeftSectionWidth(), c.getCurrentLeftSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	m_CubeRenderer.updateTMJPlanes();
	    	    	if (getShowTMJAxial() || getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
	    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    	    		m_RayTracingPanel.repaint();
	    	    	}
	    		}
	    		else
	    			m_SliceTMJGenerationNeeded = true;
	    	}
	    }
    	else if (id == 1) {
			// Id 1 casts the source to SliceControllerPan without a type test and rebuilds only
			// the cross-section plane.
			if (m_GenerationStatePan) {
    			SliceControllerPan c = (SliceControllerPan)event.getSource();
    	    	m_PixelSize = c.getPixelSize();
    	    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	m_CubeRenderer.updatePanoramicPlanes(false);
    	    	if (getShowCrossSection()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    		}
    		else
    			m_SlicePanGenerationNeeded = true;
	    }
    	else if (id == 22 || id == 19) {
	    	// Ids 22 and 19 rebuild the whole family of the source; the panoramic and TMJ types
	    	// are tested before the general SliceController, so the order of these tests decides
	    	// which branch runs.
	    	if (event.getSource() instanceof SliceControllerPan) {
				if (m_GenerationStatePan) {
	    			SliceControllerPan c = (SliceControllerPan)event.getSource();
	    	    	m_PixelSize = c.getPixelSize();
	    	    	updateAxialPlane(c.getCurrentAxial());
	    	    	updateSagittalPlane(c.getCurrentSagittal());
	    	    	updatePanoramicPlane(c.getCurrentRendRotatedVec3Spline(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	m_CubeRenderer.updatePanoramicPlanes(false);
	    	    	if (getShowAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection()) {
	    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    	    		m_RayTracingPanel.repaint();
	    	    	}
	    		}
	    		else
	    			m_SlicePanGenerationNeeded = true;
	    	}
	    	else if (event.getSource() instanceof SliceControllerTMJ) {
				if (m_GenerationStateTMJ) {
	    			SliceControllerTMJ c = (SliceControllerTMJ)event.getSource();
	    	    	//Axial
	    	    	updateTMJAxialPlane(c.getCurrentAxial());
	    	    	//PA and Cross
	    	    	updateRightPAPlane(c.getRendRotatedRightPASections(), c.getRightPASectionWidth(), c.getCurrentRightPASection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateLeftPAPlane(c.getRendRotatedLeftPASections(), c.getLeftPASectionWidth(), c.getCurrentLeftPASection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateRightCrossPlane(c.getRendRotatedRightSections(), c.getRightSectionWidth(), c.getCurrentRightSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateLeftCrossPlane(c.getRendRotatedLeftSections(), c.getLeftSectionWidth(), c.getCurrentLeftSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	      	 //need to solve corresponding to what was moved
	    	    	m_CubeRenderer.updateTMJPlanes();
	    	    	if (getShowTMJAxial() || getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
	    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    	    		m_RayTracingPanel.repaint();
	    	    	}
	    		}
	    		else
	    			m_SliceTMJGenerationNeeded = true;
	    	}
	    	else if (event.getSource() instanceof SliceController) {
				if (m_GenerationState) {
		    		SliceController c = (SliceController)event.getSource();
		    		updatePlane(c.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
		    		updatePlane(c.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
		    		updatePlane(c.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
		    		m_CubeRenderer.updateExplorerPlanes();
		    		if (getShowX() || getShowY() || getShowZ()) {
		    			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		    			m_RayTracingPanel.repaint();
		    		}
		    	}
		    	else
		    		m_SliceGenerationNeeded = true;
	    	}
    	}
    	else if (id == 20) {
    		// Clearing runs in this order: buffers via setImage(null), then data references and
    		// crop bounds via resetImage, then the default left-front-up view.
    		setImage(null, 1, 0); //erase old image
    		resetImage(); //erase validity
    		changeView(true, true, true);
    	}
    	else if (id == 23) {
    		// Ids 23, 24 and 25 each rebuild a single explorer plane, X, Y or Z, and repaint only
    		// if that plane is shown.
    		if (m_GenerationState) {
    			SliceController c = (SliceController)event.getSource();
    	    	updatePlane(c.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
    	    	m_CubeRenderer.updateExplorerPlanes();
    	    	if (getShowX()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SliceGenerationNeeded = true;
    	}
    	else if (id == 24) {
    		if (m_GenerationState) {
    			SliceController c = (SliceController)event.getSource();
    	    	updatePlane(c.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
    	    	m_CubeRenderer.updateExplorerPlanes();
    	    	if (getShowY()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SliceGenerationNeeded = true;
    	}
    	else if (id == 25) {
    		if (m_GenerationState) {
    			SliceController c = (SliceController)event.getSource();
    	    	updatePlane(c.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
    	    	m_CubeRenderer.updateExplorerPlanes();
    	    	if (getShowZ()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SliceGenerationNeeded = true;
    	}
    	else if (id == 2) {
    		// Ids 2 and 3 rebuild only the axial or only the sagittal plane and call
    		// updatePanoramicPlanes(false), while the full panoramic rebuilds pass true.
    		if (m_GenerationStatePan) {
    			SliceControllerPan c = (SliceControllerPan)event.getSource();
    	    	updateAxialPlane(c.getCurrentAxial());
    	    	m_CubeRenderer.updatePanoramicPlanes(false);
    	    	if (getShowAxial()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SlicePanGenerationNeeded = true;
    	}
    	else if (id == 3) {
    		if (m_GenerationStatePan) {
    			SliceControllerPan c = (SliceControllerPan)event.getSource();
    	    	updateSagittalPlane(c.getCurrentSagittal());
    	    	m_CubeRenderer.updatePanoramicPlanes(false);
    	    	if (getShowSagittal()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SlicePanGenerationNeeded = true;
    	}
    	else if (id == 30) {
    		// Id 30 moves only the TMJ axial plane; id 31 rebuilds all four PA and cross planes.
    		if (m_GenerationStateTMJ) {
    			SliceControllerTMJ c = (SliceControllerTMJ)event.getSource();
    	    	updateTMJAxialPlane(c.getCurrentAxial());
    	    	m_CubeRenderer.updateTMJPlanes();
    	    	if (getShowTMJAxial()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SliceTMJGenerationNeeded = true;
    	}
    	else if (id == 31) {
    		if (m_GenerationStateTMJ) {
    			SliceControllerTMJ c = (SliceControllerTMJ)event.getSource();
    	    	updateRightPAPlane(c.getRendRotatedRightPASections(), c.getRightPASectionWidth(), c.getCurrentRightPASection(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	updateLeftPAPlane(c.getRendRotatedLeftPASections(), c.getLeftPASectionWidth(), c.getCurrentLeftPASection(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	updateRightCrossPlane(c.getRendRotatedRightSections(), c.getRightSectionWidth(), c.getCurrentRightSection(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	updateLeftCrossPlane(c.getRendRotatedLeftSections(), c.getLeftSectionWidth(), c.getCurrentLeftSection(), c.getDataRangeMin(), c.getDataRangeMax());
   	    	 //need to solve corresponding to what was moved
    	    	m_CubeRenderer.updateTMJPlanes();
    	    	if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SliceTMJGenerationNeeded = true;
    	}
    	else if (id == 0 || id == 5) {
    		// Ids 0 and 5 rebuild the axial, panoramic and cross-section planes but not the
    		// sagittal one, and repaint only when the panoramic plane is shown.
    		if (m_GenerationStatePan) {
    			SliceControllerPan c = (SliceControllerPan)event.getSource();
    	    	m_PixelSize = c.getPixelSize();
    	    	updateAxialPlane(c.getCurrentAxial());
    	    	updatePanoramicPlane(c.getCurrentRendRotatedVec3Spline(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	m_CubeRenderer.updatePanoramicPlanes(true);
    	    	if (getShowPanoramic()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SlicePanGenerationNeeded = true;
    	}
    	else if (id == 26) {
        	// The crop is applied only when the event's change state is true and setCropValues
        	// reports a changed value; with the explorer state off, only m_SliceGenerationNeeded
        	// is set.
        	SliceController c = (SliceController)event.getSource();
      	    boolean b = event.getChangeState();
			if (b && setCropValues((int)c.getCropOriginX(), (int)c.getCropOriginY(), (int)c.getCropOriginZ(), (int)c.getCropX(), (int)c.getCropY(), (int)c.getCropZ())) {
	    		if (m_GenerationState)
	    			doCrop();
	    		else
	    			m_SliceGenerationNeeded = true;
	    	}
    	}
		else if (id == 18 || id == 27) {
	    	// Ids 18 and 27 reload everything: the panoramic case updates its planes without
	    	// repainting, while the explorer case also resets the view flags to left, up and front
	    	// and applies the crop when it changed.
	    	if (event.getSource() instanceof SliceControllerPan) {
				if (m_GenerationStatePan) {
	    			SliceControllerPan c = (SliceControllerPan)event.getSource();
	    	    	m_PixelSize = c.getPixelSize();
	    	    	//Axial Sagittal
	    	    	updateAxialPlane(c.getCurrentAxial());
	    	    	updateSagittalPlane(c.getCurrentSagittal());
	    	    	updatePanoramicPlane(c.getCurrentRendRotatedVec3Spline(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	m_CubeRenderer.updatePanoramicPlanes(true);
	    		}
	    		else
	    			m_SlicePanGenerationNeeded = true;
	    	}
	    	else if (event.getSource() instanceof SliceControllerTMJ) {
				if (m_GenerationStateTMJ) {
	    			SliceControllerTMJ c = (SliceControllerTMJ)event.getSource();
	    	    	//Axial
	    	    	updateTMJAxialPlane(c.getCurrentAxial());
	    	    	//PA and Cross
	    	    	updateRightPAPlane(c.getRendRotatedRightPASections(), c.getRightPASectionWidth(), c.getCurrentRightPASection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateLeftPAPlane(c.getRendRotatedLeftPASections(), c.getLeftPASectionWidth(), c.getCurrentLeftPASection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateRightCrossPlane(c.getRendRotatedRightSections(), c.getRightSectionWidth(), c.getCurrentRightSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	    	updateLeftCrossPlane(c.getRendRotatedLeftSections(), c.getLeftSectionWidth(), c.getCurrentLeftSection(), c.getDataRangeMin(), c.getDataRangeMax());
	    	      	 //need to solve corresponding to what was moved
	    	    	m_CubeRenderer.updateTMJPlanes();
	    	    	if (getShowTMJAxial() || getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
	    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    	    		m_RayTracingPanel.repaint();
	    	    	}
	    		}
	    		else
	    			m_SliceTMJGenerationNeeded = true;
	    	}
	    	else if (event.getSource() instanceof SliceController) {
				if (m_GenerationState) {
		    		SliceController c = (SliceController)event.getSource();
		    		m_PixelSize = c.getPixelSize();
		    		updatePlane(c.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
		    		updatePlane(c.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
		    		updatePlane(c.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1); //as a first volume
		    		m_CubeRenderer.updateExplorerPlanes(); //not concerning pano
		    		//Applying all saved attributes as a first volume at front_up_left
		    		m_Left = true;
		       		m_Up = true;
		       		m_Front = true;
		    	    changeView(m_Left, m_Front, m_Up);
		    		if (setCropValues((int)c.getCropOriginX(), (int)c.getCropOriginY(), (int)c.getCropOriginZ(), (int)c.getCropX(), (int)c.getCropY(), (int)c.getCropZ()))
		    			doCrop();
		    	}
		    	else
		    		m_SliceGenerationNeeded = true;
	    	}
	    }
    	else if (id == 28) {
    	}
    	else  if (id == 4) {
    		// Id 4 follows the same path as id 1, rebuilding only the cross-section plane.
    		if (m_GenerationStatePan) {
    			SliceControllerPan c = (SliceControllerPan)event.getSource();
    	    	m_PixelSize = c.getPixelSize();
       	    	updateCrossSectionPlane(c.getRendRotatedSections(), c.getSectionWidth() / m_PixelSize, c.getCurrentSection(), c.getDataRangeMin(), c.getDataRangeMax());
    	    	m_CubeRenderer.updatePanoramicPlanes(false);
    	    	if (getShowCrossSection()) {
    	    		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    		m_RayTracingPanel.repaint();
    	    	}
    	    }
    		else
    			m_SlicePanGenerationNeeded = true;
    	}
    	else if (id == 33) {
    		if (m_GenerationStateTMJ) {
    			// The event key selects the side: R or L updates that side's PA and cross planes,
    			// and a null key updates both. On the right side a repaint also requires a
    			// non-null key, so with a null key only the left visibilities decide the repaint.
    			String sideKey = event.getKey();
    			SliceControllerTMJ c = (SliceControllerTMJ)event.getSource();
    			if (sideKey == null || sideKey.equals("R")) {
    				updateRightPAPlane(c.getRendRotatedRightPASections(), c.getRightPASectionWidth(), c.getCurrentRightPASection(), c.getDataRangeMin(), c.getDataRangeMax());
    				updateRightCrossPlane(c.getRendRotatedRightSections(), c.getRightSectionWidth(), c.getCurrentRightSection(), c.getDataRangeMin(), c.getDataRangeMax());
   	    	    	m_CubeRenderer.updateTMJPlanes();
    	    	    if (sideKey != null && (getShowRightPA() || getShowRightCross())) {
    	    	    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    	    	m_RayTracingPanel.repaint();
    	    	    }
    			}
    			if (sideKey == null || sideKey.equals("L")) {
    				updateLeftPAPlane(c.getRendRotatedLeftPASections(), c.getLeftPASectionWidth(), c.getCurrentLeftPASection(), c.getDataRangeMin(), c.getDataRangeMax());
    				updateLeftCrossPlane(c.getRendRotatedLeftSections(), c.getLeftSectionWidth(), c.getCurrentLeftSection(), c.getDataRangeMin(), c.getDataRangeMax());
   	    	    	m_CubeRenderer.updateTMJPlanes();
   	    	    	if (getShowLeftPA() || getShowLeftCross()) {
    	    	    	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    	    	    	m_RayTracingPanel.repaint();
    	    	    }
    			}
    	    }
    		else
    			m_SliceTMJGenerationNeeded = true;
    	}
    }

    /**
     * Builds an explorer plane: uw and uh are the signed in-plane axes and ud the normal. The
     * origin is the corner of the oriented box, taken as the centre shifted by -XSize on z minus
     * half of w, h and d along those axes. It is then scaled by XSize times the pixel size and
     * moved slice voxels along ud.
     */
    private void updatePlane(int slice, Object dir, int wdir, int hdir) {

      Vec3 uw = m_ExpOrientation.getBaseVec(m_ExpOrientation.getWidthDir(dir)).scale(wdir);
      Vec3 uh = m_ExpOrientation.getBaseVec(m_ExpOrientation.getHeightDir(dir)).scale(hdir);
      Vec3 ud = m_ExpOrientation.getBaseVec(dir);
      int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
      int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
      int d = m_ExpOrientation.getSize(dir);
      Vec3 center = m_ExpOrientation.getCenter().add(new Vec3(0, 0, -m_VoxelCube.getXSize()));
      Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
      // E.g. XSize 400 at 0.2 mm gives 80; setPlane then divides the origin by the axis size, so
      // with m_XSize also 400 the origin ends up scaled by 0.2 in total.
      double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();
      uc = uc.scale(scaling);
      uc = uc.add(ud.scale(slice).scale(scaling));
      setPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
  }


  /**
   * Writes the plane into the X, Y or Z Values attribute. Only the origin is divided by the axis
   * size and has z negated; uh and uw keep their scaled length. dir is compared by reference with
   * the CubeOrientation constants, and any other value is ignored.
   */
  private void setPlane(Object dir, Vec3 uc, Vec3 uh, Vec3 uw) {
	    Vec3 ucs = new Vec3(uc);
	    if (dir == CubeOrientation.DIR_X) {
	      ucs = ucs.scale(1.0 / m_XSize);              //fit in cube with dimension
	      ucs.z = -ucs.z;
	      ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("X Values")).set(ucs, uh, uw);
	    }
	    else if (dir == CubeOrientation.DIR_Y) {
	      ucs = ucs.scale(1.0 / m_YSize);
	      ucs.z = -ucs.z;
	      ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Y Values")).set(ucs, uh, uw);
	    }
	    else if (dir == CubeOrientation.DIR_Z) {
	      ucs = ucs.scale(1.0 / m_ZSize); //transform coordinates for cube
	      ucs.z = -ucs.z;
	      ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Z Values")).set(ucs, uh, uw); //uh, uw with pixelsizes
	    }
     }

  /**
   * Same construction as updatePlane, but it uses the panoramic orientation and reverses the
   * height axis. The slice offset is added and the origin divided by m_ZSize before the
   * XSize-times-pixel-size scaling; for a scalar factor this gives the same result as scaling
   * first.
   */
  private void updateAxialPlane(int slice) {
	    Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z)));
	    Vec3 uh = m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z)).scale(-1);
	    Vec3 ud = m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z);
	    int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
	    int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
	    int d = m_PanOrientation.getSize(CubeOrientation.DIR_Z);
	    Vec3 center = m_PanOrientation.getCenter().add(new Vec3(0, 0, -m_VoxelCube.getXSize()));

	    Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
	    uc = uc.add(ud.scale(slice));
	    uc = uc.scale(1.0 / m_ZSize);
	    uc.z = -uc.z;


	    double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();

	    PlanarShapeAttr attr = (PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Axial Values");
	    attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
	    // Passes the pixel size and its inverse, e.g. 0.2 and 5.
	    attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), 1.0/m_VoxelCube.getPixelSizeMM());
	}

  /**
   * Sagittal variant: both in-plane axes keep their orientation, and the origin is divided by
   * m_XSize.
   */
  private void updateSagittalPlane(int slice) {
	    Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_X)));
	    Vec3 uh = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_X)));
	    Vec3 ud = m_PanOrientation.getBaseVec(CubeOrientation.DIR_X);
	    int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_X));
	    int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_X));
	    int d = m_PanOrientation.getSize(CubeOrientation.DIR_X);
	    Vec3 center = m_PanOrientation.getCenter().add(new Vec3(0, 0, -m_VoxelCube.getXSize()));

	    Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
	    uc = uc.add(ud.scale(slice));
	    uc = uc.scale(1.0 / m_XSize);
	    uc.z = -uc.z;

	    double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();

	    PlanarShapeAttr attr = (PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Sagittal Values");
	    attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
	    attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), 1.0/m_VoxelCube.getPixelSizeMM());
	}

    /**
     * Spline control points go to the panoramic attribute together with the data range and 1 /
     * pixel size, e.g. 5 for 0.2 mm.
     */
    private void updatePanoramicPlane(ArrayList<Vec3[]> ctrlPnts, int min, int max) {
    	((PanoramicShapeAttr)m_CubeRenderer.getContext().getAttr("Panoramic Values")).set(ctrlPnts, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
    }
    /**
     * Callers pass the width already divided by m_PixelSize, whereas the TMJ planes receive the
     * controller's widths unchanged.
     */
    private void updateCrossSectionPlane(ArrayList<Vec3[]> sections, double width, double current, int min, int max) {
		if ((int)(current + 0.5) < sections.size()) {
        	// current is fractional and is rounded to the nearest section. Example: 2.4 selects 2
        	// and 2.5 selects 3. The call is skipped when the rounded index is at or beyond the list size.
        	Vec3[] pntVec = sections.get((int)(current + 0.5)); //actually it is a double value
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Cross Sec Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
    }

    /**
     * Same geometry as updateAxialPlane, written to the Axial TMJ Values attribute so the TMJ and
     * panoramic axial planes stay separate.
     */
    private void updateTMJAxialPlane(int slice) {
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z)));
  	    Vec3 uh = m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z)).scale(-1);
  	    Vec3 ud = m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z);
  	    int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
  	    int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
  	    int d = m_PanOrientation.getSize(CubeOrientation.DIR_Z);
  	    Vec3 center = m_PanOrientation.getCenter().add(new Vec3(0, 0, -m_VoxelCube.getXSize()));

  	    Vec3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
  	    uc = uc.add(ud.scale(slice));
  	    uc = uc.scale(1.0 / m_ZSize);
  	    uc.z = -uc.z;

  	    double scaling = m_VoxelCube.getXSize() * m_VoxelCube.getPixelSizeMM();

  	    PlanarShapeAttr attr = (PlanarShapeAttr)m_CubeRenderer.getContext().getAttr("Axial TMJ Values");
  	    attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
  	    attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), 1.0/m_VoxelCube.getPixelSizeMM());
  	}
    /**
     * An index outside the section list writes three default-constructed points instead of keeping
     * the old plane, so an invalid selection replaces the previous geometry.
     */
    private void updateRightPAPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
        	Vec3[] pntVec = sections.get(current);
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
		else {
        	Vec3[] pntVec = new Vec3[3];
        	pntVec[0] = new Vec3();
        	pntVec[1] = new Vec3();
        	pntVec[2] = new Vec3();
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
    }
    /**
     * Left PA plane with the same index handling as the right one, including the
     * default-constructed points for an index outside the list.
     */
    private void updateLeftPAPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
        	Vec3[] pntVec = sections.get(current);
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
		else {
        	Vec3[] pntVec = new Vec3[3];
        	pntVec[0] = new Vec3();
        	pntVec[1] = new Vec3();
        	pntVec[2] = new Vec3();
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
    }
    /**
     * Right cross plane with the same index handling as the PA planes.
     */
    private void updateRightCrossPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
        	Vec3[] pntVec = sections.get(current);
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
		else {
        	Vec3[] pntVec = new Vec3[3];
        	pntVec[0] = new Vec3();
        	pntVec[1] = new Vec3();
        	pntVec[2] = new Vec3();
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
    }
    /**
     * Left cross plane with the same index handling as the PA planes.
     */
    private void updateLeftCrossPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max) {
		if (current > -1 && current < sections.size()) {
        	Vec3[] pntVec = sections.get(current);
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
		else {
        	Vec3[] pntVec = new Vec3[3];
        	pntVec[0] = new Vec3();
        	pntVec[1] = new Vec3();
        	pntVec[2] = new Vec3();
        	((CrossSecShapeAttr)m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min, max, 1.0 / m_VoxelCube.getPixelSizeMM());
		}
    }
  //--- end of slices listener above---

  //++ Here we listens to view change in explorer 3D ++
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
      // Ids 28, 29 and 30 set the left, up and front flags from the event's on state and re-apply
      // the fixed view; other ids are ignored.
      int id = event.getID();
      boolean on = event.on();
      if (id == 28) {
    	  m_Left = on;
    	  changeView(m_Left, m_Front, m_Up);
      }
      else if (id == 29) {
          m_Up = on;
          changeView(m_Left, m_Front, m_Up);
      }
      else if (id == 30) {
          m_Front=on;
          changeView(m_Left, m_Front, m_Up);
      }
  }
//--- end of view listener above---


//+ Here we listens to annotation change to draw explorer anno in 3D ++
    public void annotationChangePerformed(AnnotationChangeEvent event) {
    	// The source is cast to AnnotationController without a test. Annotation tables are cached
    	// per UI key in m_Annotations, and the renderer is updated only for a new key or for a
    	// table not equal to the cached one.
    	AnnotationController c = (AnnotationController)event.getSource();
    	int id = event.getID();
		// Id 9 performs the update deferred by an earlier 5, 1 or 2 event, then clears the flag
		// even when nothing changed.
		if (id == 9) {
    		if (m_AnnoGenerationNeeded) {
    			Hashtable<CView3d, CAnnotation> annos = c.getAnnotations();
    			String uiKey = c.getUIKey();
    			if (!m_Annotations.containsKey(uiKey)) {
    				m_Annotations.put(uiKey, annos);
       	    		m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
	    			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    			m_RayTracingPanel.repaint();
    			}
				else if (!m_Annotations.get(uiKey).equals(annos)) {
    				m_Annotations.put(uiKey, annos);
       	    		m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
	    			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    			m_RayTracingPanel.repaint();
				}
        		m_AnnoGenerationNeeded = false;
    		}
   		}
		else if (id == 5 || id == 1 || id == 2) {
    		// Any one of the three generation states allows an immediate update; with all of them
    		// off the update waits for an id-9 event.
    		if (m_GenerationState || m_GenerationStatePan || m_GenerationStateTMJ) {
    			Hashtable<CView3d, CAnnotation> annos = c.getAnnotations();
    			String uiKey = c.getUIKey();
    			if (!m_Annotations.containsKey(uiKey)) {
       				m_Annotations.put(uiKey, annos);
       	    		m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
	    			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    			m_RayTracingPanel.repaint();
    			}
				else if (!m_Annotations.get(uiKey).equals(annos)) {
    				m_Annotations.put(uiKey, annos);
       	    		m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
	    			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	    			m_RayTracingPanel.repaint();
				}
    		}
    		else
    			m_AnnoGenerationNeeded = true;
      	}
		else if (id == 13) {
    		// Regions follow only the explorer state and are not deferred when it is off.
    		if (m_GenerationState)
			    m_CubeRenderer.updateRegions(c.getAllRegions(), m_PixelSize, m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ(), m_ExpOrientation.getRotationMatrix());
    	}
    }
  //--- end of annotations listener above---


    //++ Here we listens to model change in explorer 3D ++
      public void modelChangePerformed(ModelChangeEvent event) {
      	// Id 11 applies the deferred nerve and implant updates. Ids 5 and 1 update nerves or
      	// implants when the panoramic state is on and otherwise defer. Ids 2 and 4 select the
      	// controller's current implant model or clear the selection.
      	int id = event.getID();
     	if (id == 11) {
      		if (m_GenerationStatePan && m_ModelGenerationNeeded) {
      			PlanController p = (PlanController)event.getSource();
      		    m_CubeRenderer.updateNerves(p.getNerves(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
      		    m_CubeRenderer.updateImplants(p, p.getImplants(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
        		m_ModelGenerationNeeded = false;
      		}
      	}
      	else if (id == 5) {
      		if (m_GenerationStatePan) {
    			PlanController p = (PlanController)event.getSource();
    		    m_CubeRenderer.updateNerves(p.getNerves(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
    		}
      		else
    			m_ModelGenerationNeeded = true;
      	}
      	else if (id == 1) {
      		if (m_GenerationStatePan) {
      			PlanController p = (PlanController)event.getSource();
      			m_CubeRenderer.updateImplants(p, p.getImplants(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
      		}
      		else
    			m_ModelGenerationNeeded = true;
      	}
      	else if (id == 2) {
      		PlanController p = (PlanController)event.getSource();
      	    m_CubeRenderer.setImplantSelected(p.getCurrentImplantModel());
          	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
      	}
      	else if (id == 4) {
      		m_CubeRenderer.setImplantSelected(null);
          	m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
      	}
      	// Every id except 7, unknown ones included, ends with a scene update and repaint; for 2
      	// and 4 this repeats their own request, and Swing may merge the repaints.
      	if (id != 7) {
      		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      		m_RayTracingPanel.repaint();
      	}
    }
  //--- end of model listener above---

  @Override
  public void imageChangePerformed(ImageChangeEvent changeEvent) {
    // Any image change reloads the cube's RGB lookup table through the matching setLookupTable
    // overload.
    setLookupTable(m_VoxelCube.getRGBLookupTable());
  }


	/**
	 * Stores each differing crop value and reports whether any changed; an event carrying
	 * identical values returns false, and no crop is done.
	 */
	private boolean setCropValues(int cox, int coy, int coz, int cx, int cy, int cz) {
		boolean b = false;
		if (m_CropOriginX != cox) {
			b = true;
			m_CropOriginX = cox;
		}
		if (m_CropOriginY != coy) {
			b = true;
			m_CropOriginY = coy;
		}
		if (m_CropOriginZ != coz) {
			b = true;
			m_CropOriginZ = coz;
		}
		if (m_CropX != cx) {
			b = true;
			m_CropX = cx;
		}
		if (m_CropY != cy) {
			b = true;
			m_CropY = cy;
		}
		if (m_CropZ != cz) {
			b = true;
			m_CropZ = cz;
		}
		return b;
	}
	/**
	 * Turns the origin plus signed extents into min/max bounds: a negative extent moves the
	 * minimum back and is made positive. Example: origin 100 and extent -30 give min 70 and max
	 * 100, and m_CropX becomes 30, so a later event still carrying -30 counts as a change in
	 * setCropValues.
	 */
	public void doCrop() {
		if (m_CubeRenderer == null)
			return;
	    m_CropMinX = m_CropOriginX;
	    if (m_CropX < 0) {
	    	m_CropMinX = m_CropMinX + m_CropX;
	    	m_CropX = - m_CropX;
	    }
	    m_CropMaxX = m_CropMinX + m_CropX;
	    m_CropMinY = m_CropOriginY;
	    if (m_CropY < 0) {
	    	m_CropMinY = m_CropMinY + m_CropY;
	    	m_CropY = - m_CropY;
	    }
	    m_CropMaxY = m_CropMinY + m_CropY;
	    m_CropMinZ = m_CropOriginZ;
	    if (m_CropZ < 0) {
	    	m_CropMinZ = m_CropMinZ + m_CropZ;
	    	m_CropZ = - m_CropZ;
	    }
	    m_CropMaxZ = m_CropMinZ + m_CropZ;
		System.out.println("RendererPanel:doCrop:minX:"+m_CropMinX+":maxX:"+m_CropMaxX+":minY:"+m_CropMinY+":maxY:"+m_CropMaxY+":minZ:"+m_CropMinZ+":maxZ:"+m_CropMaxZ);
	    Vec3 baseX = m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X);
		Vec3 baseY = m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y);
		Vec3 baseZ = m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z);
		System.out.println("RendererPanel:doCrop:baseX:"+baseX+":baseY:"+baseY+":baseZ:"+baseZ);
		CImage cimage = null;
		// The cube is used as it is only when the three explorer base vectors equal the unit axes
		// exactly; any other orientation loads a rotated copy of the volume first, and the crop
		// bounds then apply to that copy.
		if (baseX.x == 1 && baseX.y == 0 && baseX.z == 0 &&
		    baseY.x == 0 && baseY.y == 1 && baseY.z == 0 &&
		    baseZ.x == 0 && baseZ.y == 0 && baseZ.z == 1) {
			System.out.println("RendererPanel:doCrop:no rotated instance needed");
			cimage = m_VoxelCube.getCImage();
			m_CropRawImage = null;
		}
		else {
			cimage = m_VoxelCube.getRotatedInstance(m_ExpOrientation);
			m_CropRawImage = cimage.getRawImage();
	        // Loading the rotated data through setImage also removes the renderer's overlays;
	        // setImage returns early only when the very same data array is already loaded.
	        setImage(cimage.getRawImage(), -1, -1);
		}

	    m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);
	    m_RayTracingPanel.m_NeedToTrace = true;
	    m_RayTracingPanel.repaint();
	}
 //implementing abstracts
 	public double getDistance() {
 		// Distance, thickness, full range, position and focus queries report 0 in this view, and
 		// setFullRangePrintPosition does nothing.
 		return 0;
 	}
 	public double getThickness() {
 		return 0;
 	}
 	public double getFullRangeInMM() {
 		return 0;
 	}
 	public void setFullRangePrintPosition(int screenHeight) {
 	}
    public double getPositionInMM() {
    	return 0;
    }
    public double getFocusInMM() {
    	return 0;
    }

	@Override
	public ProFaceImage getRenderingSnapshot() {
		// No snapshot without a panel or in rendering mode 0.
		if (m_RayTracingPanel != null && m_RayTracingPanel.m_RendMode != 0)
			return m_RayTracingPanel.getRenderingSnapshot();
		else
			return null;
	}
}
