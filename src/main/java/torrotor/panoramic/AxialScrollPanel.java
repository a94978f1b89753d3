/*
 * Builds 16 axial slice panels once, for offsets -m_Focus to 15 - m_Focus, and shows a contiguous
 * run of them in the grid picked in the grid dialog; list index m_Focus is the current slice. The
 * scroll bar sends slice requests to the controller. Slice events move the bar back with its
 * listener detached, so the update is not echoed. Panels must exist before createGUI, because
 * createGUI lays out the first one-cell grid. The glass pane is shown while the dialog is open,
 * and a press on it closes the dialog.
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

/**
 * Grid of axial slice panels around the current axial slice, with its scroll bar and tools.
 */
public class AxialScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver
{
  /**
   * Index i holds offset i - m_Focus. createPanels fills the list once and it is never changed
   * afterwards.
   */
  private Vector<AxialSlicePanel>  m_Panels           = new Vector<AxialSlicePanel>();
  JScrollBar                m_ScrollBar         = null;
  private JButton           m_GridButton;
  private JButton           m_QuickshotButton;
  private JButton           m_MaximizeButton;
  private JButton           m_RestoreButton;
  public  JPanel            m_BasePanel;
  JPanel                    m_EastPanel;
  GridSelectionDlg            m_Dialog;
  /**
   * Index of the offset-0 panel, and the largest number of grid cells that may precede the current
   * slice.
   */
  private int               m_Focus              = 6;
  /**
   * Starts at 16 with a row count of 0, so the first setVisiblePanels(1, 0, 1) in createGUI counts
   * as a change.
   */
  private int               m_PanelCnt           = 16;
  public VoxelCube                 m_Cube;
  private CubeOrientation           m_Orientation;
  private int               m_CurrentRowCnt      = 0;
  private PanActionController      m_Controller;
  private AdjustmentListener m_AdjustmentListener;
  private AbstractUI               m_CubeContainer;
  private String            m_ModuleKey;
  private int               m_CurrentSlice;
  /**
   * Handed to each panel at the moment setVisiblePanels shows it; mode event 31 updates it.
   */
  protected boolean         m_GenerationState    = false;
  protected JPanel          m_GlassPanel;

  public AxialScrollPanel(VoxelCube                   cube,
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

    m_Controller.addSliceChangeListener(this);
    m_Controller.addModeChangeListener(this);

    // Requires the main frame's glass pane to be a JPanel, or this cast throws.
    m_GlassPanel          = (JPanel)m_CubeContainer.getMainFrame().getGlassPane();
    // createPanels must run before createGUI, whose setVisiblePanels reads m_Panels.
    createPanels();
    createGUI();

    this.addMouseListener(new MouseAdapter() {
        public void mouseExited(MouseEvent me)
        {
          m_Controller.setHighlitedAxial(-1);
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
        // The bar value is taken as the axial slice index. The adjusting flag is true while the
        // thumb is being dragged.
        m_Controller.setAxialSlice(index, m_ScrollBar.getValueIsAdjusting());
      }
    };
    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

    SliceEditorPan sliceEditor  = new SliceEditorPan(m_Controller, m_ModuleKey);
    // The slice editor's panel is embedded in the grid dialog. This panel is passed as the
    // receiver whose setGridSize applies the chosen grid.
    m_Dialog                    = new GridSelectionDlg(m_CubeContainer.getDialogOwner(),
                                                    this,
                                                    sliceEditor.getPanel(),
                                                    4,4,20);
    m_GlassPanel.addMouseListener(new MouseAdapter()
    {
        public void mousePressed(MouseEvent me)
        {
          // While the glass pane is visible it takes clicks outside the dialog, so a press
          // elsewhere closes the dialog and hides the pane.
          m_Dialog.dispose();
          m_GlassPanel.setVisible(false);
        }
    });

    Action action               = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
          // The pane is made visible before the dialog, so a click outside the dialog reaches the
          // pane's listener.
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
          m_Controller.maximizeAxial(true);
          // The two buttons swap visibility, so only the action that currently applies is offered.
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
          m_Controller.maximizeAxial(false);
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
    // The scroll bar is added last, below the four buttons.
    innerEast.add(m_ScrollBar);
    m_EastPanel.add(innerEast);
    m_EastPanel.add(Box.createHorizontalStrut(1));
    m_GridButton.setAlignmentX(0.5f);
    m_MaximizeButton.setAlignmentX(0.5f);

    m_BasePanel                 = new JPanel();

    m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    // Starts with just the current slice in one cell.
    setVisiblePanels(1, 0,1);

    this.setLayout(new BorderLayout());
    this.add(m_BasePanel, BorderLayout.CENTER);
    this.add(m_EastPanel, BorderLayout.EAST);

    this.addComponentListener(new ComponentAdapter()
    {
        public void componentResized(ComponentEvent event)
        {
          // Every resize of this panel is reported to the controller.
          m_Controller.panelResized();
        }
    });
  }

  public void setButtonState(boolean maximized)
  {
    m_MaximizeButton.setVisible(!maximized);
    m_RestoreButton.setVisible(maximized);
  }

  public void removeGlassPanel()
  {
      m_GlassPanel.setVisible(false);
  }

  public void setGridSize(int x, int y)
  {
    // The grid button's selection is cleared whether or not a grid gets applied.
    m_GridButton.setSelected(false);
    if(x>0)
    {
      int fx = 0, fy = 0;
      // fy is the middle row, taking the upper of the two middle rows when the row count is even,
      // and fx is the middle column. x=4, y=3 gives fy=1, fx=2 and focus 6; x=2, y=2 gives fy=0,
      // fx=1 and focus 1.
      if(y%2 == 0)
        fy          = (int) ((1.0 * y / 2.0))-1;
      else
        fy          = (int) ((1.0 * y / 2.0));
      fx          = ((int)(1.0 * x / 2.0));

      int focus       = (fy * x + fx);
      // setVisiblePanels indexes m_Panels from m_Focus - focus, so a grid needs focus <= m_Focus
      // and x*y - focus <= 16 - m_Focus. 4x4 has focus 6 and 10 cells from it, which exactly fits.
      boolean change  = setVisiblePanels(x * y, focus, y);

      // The controller is told only when the visible set actually changed.
      if(change)
        m_Controller.setPanelGrid(x*y, y, focus, m_ModuleKey);
    }
  }

  private void onQuickshot()
  {
    // Calls quickshot with true and then, about 200 ms later, with false, on its own thread so the
    // sleep does not hold up the caller. An exception such as an interrupt during the sleep skips
    // the false call.
    Thread invertThread = new Thread(
    new Runnable()
    {
      public void run()
      {
        try
        {
          m_Controller.quickshot(m_ModuleKey, true);
          Thread.sleep(200);
          m_Controller.quickshot(m_ModuleKey, false);
        }
        catch (Exception e) { }
      }
    });

    IPrintablePanel[] panels = getVisiblePanels();

    // The container gets the visible panels and the row count first; the thread that makes the
    // controller calls starts only after this returns.
    m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false, false, false, false);

    invertThread.start();
  }

  private void createPanels()
  {
    // Creates 16 panels, one for each offset from -m_Focus up to 15 - m_Focus, and only offset 0
    // gets the primary axial colour.
    int max                             = 16 - m_Focus;
    for(int i = (-1*m_Focus);i<max; ++i)
    {
      Color color                       = null;
      if(i == 0)
        color                           = CubeOrientation.AXIAL;
      else
        color                           = CubeOrientation.SECONDARY_AXIAL;

      AxialSlicePanel panel     = createPanel(m_Cube, m_Orientation, m_CubeContainer, m_Controller, i,
                                              m_ModuleKey, color);
      m_Controller.addListeningPanel(panel);
      m_Panels.add(panel);
    }
  }

  /** The panel at slice offset position; a subclass may show another kind of axial panel. */
  protected AxialSlicePanel createPanel(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
      PanActionController controller, int position, String moduleKey, Color color)
  {
    // Each panel gets the shared cube, controller and module key, and its own offset and colour.
    return new AxialSlicePanel(cube, orientation, container, controller, position, moduleKey, color);
  }

  public boolean setVisiblePanels(int panelCnt, int focus, int rows)
  {
    boolean change                      = false;
    // Nothing is rebuilt unless the cell count or the row count differs from the current one.
    if(panelCnt != m_PanelCnt || rows != m_CurrentRowCnt)
    {
      m_PanelCnt                        = panelCnt;
      change                            = true;
      m_BasePanel.removeAll();
      // GridLayout derives the column count from the rows whenever rows is non-zero, so the layout
      // is driven by rows.
      m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
      // min and max are list indices. Focus 6 with 16 cells gives 0..15, all panels; focus 0 with
      // 1 cell gives only index m_Focus.
      int min                           = m_Focus - focus;
      int max                           = min + panelCnt;

      // Every panel is deselected first, so afterwards only the panels added below are selected.
      for(AxialSlicePanel spp : m_Panels)
        spp.setSelected(false, false);

      for(int i = min; i  < max; ++i)
      {
        AxialSlicePanel panel = m_Panels.get(i);
        m_BasePanel.add(panel);
        // Newly shown panels take the current generation state.
        panel.setSelected(true, m_GenerationState);
      }
      m_BasePanel.validate();
    }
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
    Component[] c = m_BasePanel.getComponents();
    // The cast works because setVisiblePanels puts only AxialSlicePanel instances into the base
    // panel.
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

  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    int id                = event.getID();
    boolean on            = event.on();
    // Only mode 31 is handled; every other mode change is ignored.
    if(id == 31)
      m_GenerationState   = on;
  }

  public void sliceChangePerformed(SliceChangeEvent event)
  {
    int id = event.getID();
    // Events 17, 18 and 27 always resync the bar, while event 2 resyncs it only once its change
    // has ended.
    if(id == 17 || id == 18 || id == 27 || (id == 2 && !event.getChangeState()))
    {
      SliceControllerPan sc = (SliceControllerPan)event.getSource();
      m_CurrentSlice = sc.getCurrentAxial();
      // For event 2 the bar is left alone when it already shows the current slice.
      if(id != 2 || m_CurrentSlice != m_ScrollBar.getValue())
        updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
    }
  }

  public void updatePanel(int current, int min, int max)
  {
    // The listener is detached so this update does not come back as a setAxialSlice call.
    m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
    // With extent 0 the value can reach max. If current lies outside min..max, the default range
    // model widens the range to include it.
    m_ScrollBar.setValues(current, 0, min, max);
    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
  }
}
