/*
 * Shows a grid of sagittal slice panels next to a vertical scroll bar and buttons for grid size,
 * quickshot, maximize and restore, and keeps them in step with a PanActionController. Sixteen
 * slice panels with slice offsets -6 to 9 are built once. setVisiblePanels shows a contiguous run
 * of them, laid out so the offset-0 panel sits at the requested grid position. Moving the scroll
 * bar sends the new sagittal slice to the controller, and slice change events from the controller
 * move the scroll bar back without re-triggering its listener. The grid dialog is closed by a
 * click on the main frame's glass pane, which is shown while the dialog is open.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

public class SagittalScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver
{
  /**
   * All sixteen panels, ordered by offset from -6 to 9; index m_Focus holds offset 0.
   */
  private Vector<SagittalSlicePanel>  m_Panels           = new Vector<SagittalSlicePanel>();
  JScrollBar                m_ScrollBar         = null;
  private JButton           m_GridButton;
  private JButton           m_QuickshotButton;
  private JButton           m_MaximizeButton;
  private JButton           m_RestoreButton;
  public  JPanel            m_BasePanel;
  JPanel                    m_EastPanel;
  GridSelectionDlg            m_Dialog;
  /**
   * Index in m_Panels of the offset-0 panel; createPanels and setVisiblePanels both compute their
   * ranges from it.
   */
  private int               m_Focus              = 6;
  /**
   * Starts at 16 so that the first setVisiblePanels call from createGUI, which asks for one panel,
   * counts as a change and builds the layout.
   */
  private int               m_PanelCnt           = 16;
  LinkedList<BufferedImage> m_ImageCache         = null;
  public VoxelCube                 m_Cube;
  private CubeOrientation           m_Orientation;
  private int               m_CurrentRowCnt      = 0;
  private PanActionController      m_Controller;
  private AdjustmentListener m_AdjustmentListener;
  private AbstractUI               m_CubeContainer;
  private String            m_ModuleKey;
  private int               m_CurrentSlice;
  /**
   * Set by action mode event 31 and passed to every panel that setVisiblePanels shows.
   */
  protected boolean         m_GenerationState    = false;
  protected JPanel          m_GlassPanel;


  /**
   * Creates a new instance of SagittalScrollPanel
   * @param cube The voxel cube
   * @param orientation The VoxelCube Orientation
   * @param container The container UI
   */
  public SagittalScrollPanel(VoxelCube                   cube,
                          CubeOrientation             orientation,
                          AbstractUI          container,
                          PanActionController controller,
                          String                  moduleKey)

  {
    m_Cube                = cube;
    m_Orientation         = orientation;
    m_CubeContainer       = container;
    m_Controller          = controller;
    m_ModuleKey           = moduleKey;


    // This panel registers here; each slice panel registers itself later in createPanels.
    m_Controller.addSliceChangeListener(this);
    m_Controller.addModeChangeListener(this);

    // The glass pane is cast to JPanel, so the main frame's glass pane must be a JPanel.
    m_GlassPanel          = (JPanel)m_CubeContainer.getMainFrame().getGlassPane();
    // createPanels must run first because createGUI calls setVisiblePanels, which reads m_Panels.
    createPanels();
    createGUI();

    this.addMouseListener(new MouseAdapter() {
        public void mouseExited(MouseEvent me)
        {
          // Leaving this panel clears the sagittal highlight by passing -1.
          m_Controller.setHighlitedSagittal(-1);
        }
    });
  }

  private void createGUI()
  {
    m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
    m_ScrollBar.setBlockIncrement(1);
    m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
    m_ScrollBar.setPreferredSize(new Dimension(15, 9999));

    m_AdjustmentListener = new AdjustmentListener()
    {
      public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent)
      {
        int index = adjustmentEvent.getValue();
        // The adjusting flag tells the controller whether the user is still dragging the thumb.
        m_Controller.setSagittalSlice(index, m_ScrollBar.getValueIsAdjusting());
      }
    };
    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

    SliceEditorPan sliceEditor  = new SliceEditorPan(m_Controller, m_ModuleKey);
    // The slice editor shown inside the grid dialog listens to the same controller as the panels.
    m_Controller.addSliceChangeListener(sliceEditor);
    m_Dialog                    = new GridSelectionDlg(m_CubeContainer.getDialogOwner(),
                                                    this,
                                                    sliceEditor.getPanel(),
                                                    4,4,20);
    // glasspanel for resetting state
    m_GlassPanel.addMouseListener(new MouseAdapter()
    {
        // Any press on the visible glass pane, that is, outside the dialog, closes the dialog and
        // hides the pane again.
        public void mousePressed(MouseEvent me)
        {
          m_Dialog.dispose();
          m_GlassPanel.setVisible(false);
        }
    });

    Action action               = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
          // The glass pane is shown before the dialog so that clicks elsewhere in the frame reach
          // the listener above while the dialog is open.
          m_GlassPanel.setVisible(true);
          m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
          m_Dialog.setVisible(true);
        }

    };
    m_GridButton                = UITools.createButton(action,
                                                     ResImg.loadIcon("i_image_toolbar_16.png"),
                                                     ResImg.loadIcon("i_image_toolbar_16_h.png"),
                                                     ResImg.loadIcon("i_image_toolbar_16_s.png"),
                                                     ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS,
                                                     true);
    m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        onQuickshot();

      }
    };
    m_QuickshotButton = UITools.createButton(action,
                                             ResImg.loadIcon("i_snapshot_16.png"),
                                             ResImg.loadIcon("i_snapshot_16.png"),
                                             ResImg.loadIcon("i_snapshot_16.png"),
                                             ResImg3D.TIP_QUICKSHOT,
                                             true);

    m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    action                      = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
          // Maximize and restore swap which of the two buttons is visible; setButtonState does the
          // same for changes made elsewhere.
          m_Controller.maximizeSagittal(true);
          m_MaximizeButton.setVisible(false);
          m_RestoreButton.setVisible(true);
        }

    };

    m_MaximizeButton            = UITools.createButton(action,
                                                     ResImg.loadIcon("i_image_maximize_black_16.png"),
                                                     ResImg.loadIcon("i_image_maximize_black_16_h.png"),
                                                     ResImg.loadIcon("i_image_maximize_black_16_s.png"),
                                                     ResImg.TIP_IMAGE_MAXIMIZE,
                                                     true);

    action                      = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
          m_Controller.maximizeSagittal(false);
          m_RestoreButton.setVisible(false);
          m_MaximizeButton.setVisible(true);
        }

    };
    m_RestoreButton             = UITools.createButton(action,
                                                     ResImg.loadIcon("i_image_restore_black_16.png"),
                                                     ResImg.loadIcon("i_image_restore_black_16_h.png"),
                                                     ResImg.loadIcon("i_image_restore_black_16_s.png"),
                                                     ResImg.TIP_IMAGE_RESTORE,
                                                     true);
    m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    // The panel starts in the non-maximized state, so only the maximize button is visible.
    m_RestoreButton.setVisible(false);

    m_EastPanel                 = PanelFactory.createEmptyPanel(0);
    JPanel innerEast            = PanelFactory.createEmptyPanel(1);
    innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    innerEast.add(m_MaximizeButton);
    m_MaximizeButton.setAlignmentX(0.5f);
    innerEast.add(m_RestoreButton);
    m_RestoreButton.setAlignmentX(0.5f);
    innerEast.add(m_QuickshotButton);
    m_QuickshotButton.setAlignmentX(0.5f);
    innerEast.add(m_GridButton);
    m_GridButton.setAlignmentX(0.5f);
    innerEast.add(m_ScrollBar);
    m_EastPanel.add(innerEast);
    m_EastPanel.add(Box.createHorizontalStrut(1));
    m_GridButton.setAlignmentX(0.5f);
    m_MaximizeButton.setAlignmentX(0.5f);

    m_BasePanel                 = new JPanel();

    // default orientation
    m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    // The initial layout is one row holding only the offset-0 panel.
    setVisiblePanels(1, 0,1);

    this.setLayout(new BorderLayout());
    this.add(m_BasePanel, BorderLayout.CENTER);
    this.add(m_EastPanel, BorderLayout.EAST);

    this.addComponentListener(new ComponentAdapter()
    {
        public void componentResized(ComponentEvent event)
        {
          // Every resize is reported to the controller.
          m_Controller.panelResized();
        }
    });
  }

  public void removeGlassPanel()
  {
      m_GlassPanel.setVisible(false);
  }


   /**
    * X and Y give information about how many Columns and Rows of images must be visible
    */
  public void setGridSize(int x, int y)
  {
    m_GridButton.setSelected(false);
    // A column count of zero or less is treated as a cancelled dialog and leaves the grid
    // unchanged.
    if(x>0)
    {
      int fx = 0, fy = 0;
      // The focus row is the middle row, or the upper of the two middle rows when the row count is
      // even, and the focus column is x/2. Example: 3 columns and 4 rows give row 1, column 1,
      // focus 1*3+1 = 4.
      if(y%2 == 0)
        fy          = (int) ((1.0 * y / 2.0))-1;
      else
        fy          = (int) ((1.0 * y / 2.0));
      fx          = ((int)(1.0 * x / 2.0));

      int focus       = (fy * x + fx);
      boolean change  = setVisiblePanels(x * y, focus, y);

      // The controller only learns about the grid when the panel count or row count actually
      // changed.
      if(change)
        m_Controller.setPanelGrid(x*y, y, focus, m_ModuleKey);
    }
    else
      System.out.println("Cancelled");
  }


  private void onQuickshot()
  {
    // The thread is started only after the container's onQuickshot call below returns, so the
    // quickshot display is toggled after the capture.
    Thread invertThread = new Thread(
    new Runnable()
    {
      public void run()
      {
        // Exceptions, including an interrupted sleep, are swallowed without any message.
        try
        {
          // switch the quickshot display on
          m_Controller.quickshot(m_ModuleKey, true);
          // keep it visible for a short moment
          Thread.sleep(200);
          // switch the quickshot display off again
          m_Controller.quickshot(m_ModuleKey, false);
        }
        catch (Exception e) { }
      }
    });


    // capture image
    IPrintablePanel[] panels = getVisiblePanels();

    // call quickshot
    m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false, false, false, false);

    invertThread.start();
  }


  private void createPanels()
  {
    // Offsets run from -m_Focus up to 15 - m_Focus, giving exactly sixteen panels; with m_Focus 6
    // that is -6 through 9.
    int max                             = 16 - m_Focus;
    for(int i = (-1*m_Focus);i<max; ++i)
    {
      Color color                       = null;
      // Only the offset-0 panel gets the primary sagittal color; the others get the secondary one.
      if(i == 0)
        color                           = CubeOrientation.SAGITTAL;
      else
        color                           = CubeOrientation.SECONDARY_SAGITTAL;

      SagittalSlicePanel panel     = new SagittalSlicePanel(m_Cube,
                                                        m_Orientation,
                                                        m_CubeContainer,
                                                        m_Controller,
                                                        i,
                                                        m_ModuleKey,
                                                        color);
      // Each panel listens for slice, mode and annotation changes itself.
      m_Controller.addSliceChangeListener(panel);
      m_Controller.addModeChangeListener(panel);
      m_Controller.addAnnotationChangeListener(panel);
      m_Panels.add(panel);
    }
  }

  /**
   * Registers every panel as a slice listener on a further controller as well.
   */
  public void linkSliceChanges(PanActionController controller)
  {
    for(int i = 0;i < m_Panels.size();++i)
      controller.addSliceChangeListener(m_Panels.get(i));
  }

  public void setButtonState(boolean maximized)
  {
    m_MaximizeButton.setVisible(!maximized);
    m_RestoreButton.setVisible(maximized);
  }

  /**
   * Rebuilds the base panel and returns true only when the panel count or row count differs from
   * the last call. The shown run starts at m_Focus - focus, so the offset-0 panel lands at grid
   * index focus. min must be at least 0 and min + panelCnt at most 16. Example: 12 panels with
   * focus 4 show indices 2 to 13, which are offsets -4 to 7.
   */
  public boolean setVisiblePanels(int panelCnt, int focus, int rows)
  {
    boolean change                      = false;
    if(panelCnt != m_PanelCnt || rows != m_CurrentRowCnt)
    {
      m_PanelCnt                        = panelCnt;
      change                            = true;
      m_BasePanel.removeAll();
      // With a non-zero row count, GridLayout ignores the column argument and derives the columns
      // from the number of components.
      m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
      int min                           = m_Focus - focus;
      int max                           = min + panelCnt;

      // All panels are deselected first, so only the ones added below end up selected.
      for(SagittalSlicePanel spp : m_Panels)
        spp.setSelected(false, false);

      for(int i = min; i  < max; ++i)
      {
        SagittalSlicePanel panel = m_Panels.get(i);
        m_BasePanel.add(panel);
        panel.setSelected(true, m_GenerationState);
      }
      m_BasePanel.validate();
    }
    // The row count is stored even when nothing changed.
    m_CurrentRowCnt                     = rows;
    return change;
  }

  public int getRowCnt()
  {
    return m_CurrentRowCnt;
  }

  public int getPanelCnt()
  {
    return m_PanelCnt;
  }

  public IPrintablePanel[] getVisiblePanels()
  {
    // Components come back in grid order; each must implement IPrintablePanel or the cast fails.
    Component[] c = m_BasePanel.getComponents();
    IPrintablePanel[] panels = new IPrintablePanel[c.length];

    for(int i = 0;i < c.length;++i)
      panels[i] = (IPrintablePanel)c[i];

    return panels;
  }


  public int getSlice()
  {
    return m_CurrentSlice;
  }

  public String getModuleKey()
  {
    return m_ModuleKey;
  }


    /**
     * The ActionMode variant that should be executed was changed
     */
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    int id                = event.getID();
    boolean on            = event.on();
    // Only mode id 31 is handled; other ids are ignored.
    if(id == 31)
      m_GenerationState   = on;
  }


  /**
   * Handles SliceChangeEvents.
   * @param event A SliceChangeEvent
   * @see SliceChangeEvent
   */
  public void sliceChangePerformed(SliceChangeEvent event)
  {
    int id = event.getID();
    boolean changeOn = event.getChangeState();
    // For ids 18 and 27 the scroll bar is always synced to the controller's sagittal slice. For id
    // 3 it is synced only once the change state is off and the slice differs from the scroll bar.
    // In both cases the event source must be a SliceControllerPan.
    if(id == 18 || id == 27)
    {
      SliceControllerPan sc = (SliceControllerPan)event.getSource();
      m_CurrentSlice = sc.getCurrentSagittal();
      updatePanel(m_CurrentSlice, 0, sc.getMaxSagittal());
    }
    else if(id == 3 && !changeOn)
    {
      SliceControllerPan sc = (SliceControllerPan)event.getSource();
      m_CurrentSlice=sc.getCurrentSagittal();

      if(m_CurrentSlice != m_ScrollBar.getValue())
        updatePanel(m_CurrentSlice, 0, sc.getMaxSagittal());
    }
  }

  public void updatePanel(int current, int min, int max)
  {
    // The listener is detached around setValues so that this programmatic update does not send the
    // slice back to the controller as if the user had scrolled.
    m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
    // With an extent of 0 the scroll bar value can reach max itself.
    m_ScrollBar.setValues(current, 0, min, max);
    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
  }
}
