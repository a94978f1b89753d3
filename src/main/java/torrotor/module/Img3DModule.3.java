package torrotor.module;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.implant.ImplantUI;
import torrotor.implant.SectionUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SliceControllerSurfaceScan;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;

/**
 * Main panel of the 3D imaging module. The CBCT views and the surface scan view are built lazily
 * into a tabbed pane.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
  //*******************************************************************************************************************
  // Fields
  //*******************************************************************************************************************

  public IRxApplication m_App;

  public VoxelCubeUI m_VoxelCubeUI;
  public PanoramicUI m_PanoramicUI;
  public SectionUI m_SectionUI;
  public ImplantUI m_ImplantUI;
  public TMJUI m_TMJUI;
  public SurfaceScanUI m_SurfaceScanUI;


  public ImageController m_ImageController;
  public VoxelCube m_VoxelCube;

  // The base view
  protected CubeOrientation m_PanoramicOrientation;

  protected AbstractRenderingPanel m_RendererPanel;

  // The Tabbed Pane
  protected JTabbedPane m_TabbedPane;
  public AbstractUI m_CurrentUI;

  // The Actions
  protected AbstractButton m_ButtonShowOLns;
  public AbstractButton m_ButtonZoom;
  protected AbstractButton m_ButtonViewImage;

  // The Button List
  protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
  protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
  protected LinkedList<AbstractButton> m_MeasureButtons = new LinkedList<AbstractButton>();
  protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
  protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();

  // The panel on top of the tabbed pane
  public JComboBox m_ComboImageList;

  // Toolbar
  protected JPanel m_ToolBarPanel;

  // Utils
  protected final static Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  protected final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  // Enabled views and their tab indices
  protected boolean m_PanoramicEnabled = false;
  protected boolean m_SectionalEnabled = false;
  protected boolean m_ImplantEnabled = false;
  protected boolean m_TMJEnabled = true;
  protected boolean m_SurfaceScanEnabled = true;

  /**
   * Tab positions of the views. They are compared with the index passed to the init methods and
   * used in the tab filling loop.
   */
  protected int m_PanoramicIndex = 2;
  protected int m_SectionIndex = 3;
  protected int m_ImplantIndex = 3;
  protected int m_TMJIndex = 4;
  protected int m_SurfaceScanIndex = 5;

  // Rendering
  public boolean m_RenderingEnabled = false;

  // initialisation of CBCT panels done
  public boolean m_CBCTInitDone = false;
  public volatile boolean m_CBCTInitInProgress = false;

  public boolean m_SurfaceScanInitDone = false;

  /**
   * Tab selected after the CBCT build ends. Volatile because the worker thread and the Swing
   * thread both use it.
   */
  public volatile int m_GoToAfterCBCTInit = 1;

  //*******************************************************************************************************************
  // Construction
  //*******************************************************************************************************************

  // progress monitor shown while the CBCT panels are initialised
  ProgressMonitor m_InitMonitor;

  /**
   * Builds the panoramic, section, implant and TMJ views on a background thread and then selects
   * tab index. Returns false without doing anything if the views are already built or a build is
   * running. Otherwise it returns true, even if starting the thread fails.
   */
  private boolean initCBCTPanels(final int index, final boolean showprogress)
  {
    if (m_CBCTInitDone)
    {
      System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitDone == true");
      return false;
    }
    if (m_CBCTInitInProgress)
    {
      System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitInProgress == true");
      return false;
    }
    // Set before the thread starts, so a second call made during the build returns at the guard
    // above instead of building the views twice.
    m_CBCTInitInProgress = true;
    try
    {
      if (showprogress)
      {
        m_InitMonitor = new ProgressMonitor(this, ResImg3D.MSG_INIT_PANSEC_VIEWS, null, 0, 100);
        // Both delays are zero so the dialog appears at once. The first setProgress(1) makes it
        // pop up before the worker thread reports anything.
        m_InitMonitor.setMillisToDecideToPopup(0);
        m_InitMonitor.setMillisToPopup(0);
        m_InitMonitor.setProgress(1);
      }
      // The tab to select once the build is done. It is read again inside invokeLater, so a value
      // written to this volatile field in the meantime is the one used.
      m_GoToAfterCBCTInit = index;
      Thread progressthread = new Thread("InitPanAndSecThread " + RxTimeTools.getDateTimeString())
      {
        public void run()
        {
          System.out.println("Img3DModule:initCBCTPanels:init thread started");
          Img3DModule.this.setCursor(WAIT_CURSOR);
          if (showprogress)
            m_InitMonitor.setProgress(10);
          // One panoramic slice controller is shared by the panoramic, section and implant views.
          // TMJ gets its own controller below.
          SliceControllerPan sliceCtrl = new SliceControllerPan(m_ImageController, m_PanoramicOrientation, Img3DModule.this.m_App.getMainFrame(), false);
          if (m_PanoramicEnabled)
          {
            m_PanoramicUI = new PanoramicUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled,
                m_RendererPanel, Img3DModule.this, m_ImageController, sliceCtrl);
            addModuleChangeListener(m_PanoramicUI);
            m_ImageController.addImageChangeListener(m_PanoramicUI);
            if (m_RenderingEnabled)
              m_PanoramicUI.addAnnotationListener(m_RendererPanel);
            if (index == m_PanoramicIndex)
              m_CurrentUI = m_PanoramicUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(20);

          if (m_SectionalEnabled)
          {
            m_SectionUI = new SectionUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled,
                m_RendererPanel, Img3DModule.this, m_ImageController, sliceCtrl);
            addModuleChangeListener(m_SectionUI);
            m_ImageController.addImageChangeListener(m_SectionUI);
            if (m_RenderingEnabled)
              m_SectionUI.addAnnotationListener(m_RendererPanel);
            if (index == m_SectionIndex)
              m_CurrentUI = m_SectionUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(30);
          if (m_ImplantEnabled)
          {
            m_ImplantUI = new ImplantUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled,
                m_RendererPanel, Img3DModule.this, m_ImageController, sliceCtrl);
            addModuleChangeListener(m_ImplantUI);
            m_ImageController.addImageChangeListener(m_ImplantUI);
            if (m_RenderingEnabled)
              m_ImplantUI.addAnnotationListener(m_RendererPanel);
            if (index == m_ImplantIndex)
              m_CurrentUI = m_ImplantUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(40);

          if (m_TMJEnabled)
          {
            SliceControllerTMJ sliceCtrltmj = new SliceControllerTMJ(m_ImageController, m_PanoramicOrientation, m_VoxelCube);
            m_TMJUI = new TMJUI(Img3DModule.this.m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled, m_RendererPanel,
                Img3DModule.this, m_ImageController, sliceCtrltmj);
            addModuleChangeListener(m_TMJUI);
            m_ImageController.addImageChangeListener(m_TMJUI);
            if (index == m_TMJIndex)
              m_CurrentUI = m_TMJUI;
          }
          if (showprogress)
            m_InitMonitor.setProgress(50);


          // Fill Tab Pane
          int tc = m_TabbedPane.getTabCount();
          // Tabs 0 and 1 are never touched. Each later tab panel's first child is replaced by the
          // view whose index matches. The surface scan tab keeps its child, because
          // initSurfaceScanPanel fills it.
          for (int i = 2; i < tc; i++)
          {
            Component c = m_TabbedPane.getComponentAt(i);
            if (c instanceof JPanel)
            {
              JPanel panel = (JPanel) c;
              if (panel.getComponentCount() > 0 && i != m_SurfaceScanIndex)
              {
                try
                {
                  panel.remove(0);
                }
                catch (Exception e)
                {
                  e.printStackTrace(System.out);
                }
              }
              if (i == m_PanoramicIndex && m_PanoramicUI != null)
                panel.add(m_PanoramicUI);
              // Section and implant both default to index 3, so that tab gets whichever of the two
              // views is enabled.
              if (i == m_SectionIndex && m_SectionalEnabled && m_SectionUI != null)
                panel.add(m_SectionUI);
              if (i == m_ImplantIndex && m_ImplantEnabled && m_ImplantUI != null)
                panel.add(m_ImplantUI);
              if (i == m_TMJIndex && m_TMJEnabled && m_TMJUI != null)
                panel.add(m_TMJUI);
            }
          }
          if (showprogress)
            m_InitMonitor.setProgress(60);
          setCursor(DEFAULT_CURSOR);
          if (showprogress)
            m_InitMonitor.setProgress(70);
          // The image is opened only after every view is registered as an image change listener,
          // so all of them receive the change.
          m_ImageController.openImage();

          // Applies the current zoom and cursor toggle states to the newly created views.
          onZoomMode(m_ButtonZoom.isSelected());
          onShowCursors(m_ButtonShowOLns.isSelected());
          if (showprogress)
            m_InitMonitor.setProgress(90);
          m_ImageController.addImageChangeListener(m_VoxelCubeUI);
          m_ImageController.setInitDone();
          // Done is set before in-progress is cleared at the end. A concurrent caller therefore
          // always sees one of the two flags set.
          m_CBCTInitDone = true;
          if (showprogress)
            m_InitMonitor.setProgress(100);
          // m_CurrentUI must be non-null here. It is set above only when index matches an enabled
          // view's index; otherwise it keeps its earlier value.
          fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
          // Tab selection is posted to the Swing event thread because this code runs on the worker
          // thread.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              try
              {
                m_TabbedPane.setSelectedIndex(m_GoToAfterCBCTInit);
              }
              catch (Throwable t)
              {
                t.printStackTrace(System.out);
              }
            }
          });
          m_CBCTInitInProgress = false;
        }
      };
      // Without a progress dialog the build runs as low-priority background work.
      if (!showprogress)
        progressthread.setPriority(Thread.MIN_PRIORITY);
      progressthread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
    return true;
  }

  /**
   * Creates the surface scan view once and reuses it on later calls. Runs on the caller's thread,
   * unlike the CBCT build.
   */
  private void initSurfaceScanPanel(int index)
  {
    try
    {
      if (m_SurfaceScanEnabled)
      {
        if (m_SurfaceScanUI == null)
        {
          SliceControllerSurfaceScan sliceCtrlFS = new SliceControllerSurfaceScan(m_ImageController, m_PanoramicOrientation);
          m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), m_VoxelCube, m_PanoramicOrientation, m_RenderingEnabled, m_RendererPanel,
              Img3DModule.this, m_ImageController, sliceCtrlFS);
          addModuleChangeListener(m_SurfaceScanUI);
          m_ImageController.addImageChangeListener(m_SurfaceScanUI);
        }
        if (index == m_SurfaceScanIndex)
          m_CurrentUI = m_SurfaceScanUI;

        Component c = m_TabbedPane.getComponentAt(m_SurfaceScanIndex);
        if (c instanceof JPanel)
        {
          JPanel panel = (JPanel) c;
          // The view replaces the tab's first child only when the tab already holds one. An empty
          // tab panel is left as it is.
          if (panel.getComponentCount() > 0)
          {
            try
            {
              panel.remove(0);
              panel.add(m_SurfaceScanUI);
            }
            catch (Exception e)
            {
              e.printStackTrace(System.out);
            }
          }
        }
      }
      // Set even when surface scan is disabled. Any exception from this block is logged and not
      // rethrown.
      m_SurfaceScanInitDone = true;
      m_SurfaceScanUI.openDefaultPanels();
      fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
      m_TabbedPane.setSelectedIndex(index);
    }
    catch (Exception e)
    {
      RxLogWriter.writeLogMsg("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Builds the image combo and View Image button row. m_ToolBarPanel must already exist, since its
   * width sizes the combo.
   */
  private JPanel createComboPanel()
  {
    m_ComboImageList = new JComboBox();
    m_ComboImageList.setEditable(false);

    // Action&Button View Image
    Action action = new AbstractAction(ResImg3D.L_VIEW_IMAGE)
    {
      public void actionPerformed(ActionEvent e)
      {
        onViewImage();
      }
    };
    m_ButtonViewImage = new JButton(action);
    int bw = m_ButtonViewImage.getPreferredSize().width;

    // Properties action
    action = new AbstractAction(ResImg.L_PROPERTIES)
    {
      public void actionPerformed(ActionEvent e)
      {
        onShowProperties();
      }
    };

    // lay out
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    if (!UITools.isInSmallXMode())
    {
      panel.add(m_ComboImageList);
      panel.add(Box.createRigidArea(new Dimension(4, 0)));
    }
    // bw adds up the button width plus the 4, 2 and 10 pixel gaps laid out beside it.
    bw += 4;
    panel.add(m_ButtonViewImage);
    panel.add(Box.createHorizontalStrut(2));
    bw += 2;
    panel.add(Box.createRigidArea(new Dimension(10, 0)));
    bw += 10;

    int tbw = m_ToolBarPanel.getPreferredSize().width;

    Dimension scrs = UITools.getScreenSize(m_App.getMainFrame());
    // The combo takes the screen width left over after the toolbar, this row's buttons and fixed
    // margins. Example: screen 1920, toolbar 1200, bw 116 gives 1920 - 70 - 1200 - 116 - 26 = 508.
    int d = scrs.width - 70 - tbw - bw - 26;
    // In small mode the combo is not added to the row, and its width is fixed at 88.
    if (UITools.isInSmallXMode())
      d = 88;
    int h = m_ComboImageList.getMinimumSize().height;
    // Preferred, minimum and maximum sizes are equal so BoxLayout neither stretches nor shrinks
    // the combo.
    m_ComboImageList.setPreferredSize(new Dimension(d, h));
    m_ComboImageList.setMinimumSize(new Dimension(d, h));
    m_ComboImageList.setMaximumSize(new Dimension(d, h));

    return panel;
  }

  //*******************************************************************************************************************
  // Interface
  //*******************************************************************************************************************

  protected void createToolBar()
  {
    // Fills the button lists first; each group panel below is built from one of them.
    createButtons();
    final ImageIcon rc = ResBase.loadIcon("i_rounded_corner.png");
    m_ToolBarPanel = new GradientJPanel(new Color(222, 228, 241), false, false)
    {
      @Override
      public void paint(Graphics g)
      {
        // The corner icon is drawn after the children, so it stays on top at the bottom-left edge.
        super.paint(g);
        rc.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - rc.getIconHeight());
      }
    };
    m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
    m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

    // The toolbar is registered before its groups are added. Each group passes this toolbar's key
    // plus its own section key.
    RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

    // lay out
    // acquire
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S1));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    // export
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S2));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    // measure
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_MeasureButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S3));
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));
    // view
    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ViewButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S4));

    // image default state
    m_ToolBarPanel.add(Box.createHorizontalStrut(2));

    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons, 0,
        RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL_S5));

    // The glue takes up the spare width, keeping the groups packed to the left.
    m_ToolBarPanel.add(Box.createHorizontalGlue());

    m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
  }
}
