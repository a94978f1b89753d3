/*
 * Shows a row-and-column grid of panoramic image panels, with a side column of maximize, restore,
 * quickshot and grid-size buttons above a vertical scrollbar. The constructor registers the panel
 * with the controller, builds a fixed pool of 16 panels, then builds the layout, which starts with
 * a single panel. Moving the scrollbar sends the new focus to the controller. Slice-change events
 * from the controller reposition the scrollbar without sending that value back. A grid chosen in
 * the dialog flows through setGridSize into setVisiblePanels and then back to the controller as
 * the new panel grid.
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

public class PanoramicScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver
{
	/**
	 * Pool of all panels in creation order, so a panel's index equals its offset plus m_Focus. It
	 * is filled once and never resized.
	 */
	protected Vector<PanoramicPanel> m_Panels = new Vector<PanoramicPanel>();
	JScrollBar m_ScrollBar = null;
	
	protected JButton m_GridButton;
	protected JButton m_QuickshotButton;
	protected JButton m_MaximizeButton;
	protected JButton m_RestoreButton;
	
	protected JPanel m_BasePanel;
	JPanel m_EastPanel;
	GridSelectionDlg m_Dialog;

	
	/**
	 * Index in m_Panels of the offset-0 panel. createPanels and setVisiblePanels both compute
	 * their ranges from it, and the focus-panel getters read it.
	 */
	protected int m_Focus = 6;
	/**
	 * Starts at 16 so that the first setVisiblePanels call sees a changed count and builds the
	 * grid.
	 */
	protected int m_PanelCnt = 16;
	LinkedList<BufferedImage> m_ImageCache = null;
	public VoxelCube m_Cube;
	protected CubeOrientation m_Orientation;
	protected int m_CurrentRowCnt = 0;
	protected PanActionController m_Controller;
	
	protected AdjustmentListener m_AdjustmentListener;
	protected AbstractUI m_CubeContainer;
	protected String m_ModuleKey;
	protected int m_CurrentSlice;
	protected double m_SliceDistance;
	/**
	 * Set by action-mode events and passed to each panel made visible by later calls to
	 * setVisiblePanels. Panels that are already visible are not updated.
	 */
	protected boolean m_GenerationState = false;
	protected JPanel m_GlassPanel;
	
	
	public PanoramicScrollPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, PanActionController controller, String moduleKey)
	{
		m_Cube = cube;
		m_Orientation = orient;
		m_CubeContainer = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_Controller.addSliceChangeListener(this);
		m_Controller.addModeChangeListener(this);
		// The main frame's glass pane must be a JPanel for this cast. It must be stored before
		// createGUI, which attaches a listener to it.
		m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();
		// createPanels has to run before createGUI, because createGUI calls setVisiblePanels,
		// which indexes into m_Panels.
		createPanels();
		createGUI();
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseExited(MouseEvent me)
			{
				// Leaving the component clears the controller's highlighted panorama, using -1 as
				// the "none" value.
				m_Controller.setHighlitedPanorama(-1);
			}
		});
	}
	
	protected void createGUI()
	{
		// scrollbar
		
		m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setMaximumSize(new Dimension(15,9999));
		m_ScrollBar.setPreferredSize(new Dimension(15,9999));
		m_AdjustmentListener = new AdjustmentListener() 
		{
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent)
			{
				int index = adjustmentEvent.getValue();
				// Passes the scrollbar value on as the panoramic focus, together with whether the
				// user is still dragging.
				m_Controller.setPanoramicFocus(index, m_ScrollBar.getValueIsAdjusting());
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
		
		// panel grid settings
		PanoramaSliceEditor sliceEditor = new PanoramaSliceEditor(m_Controller, m_ModuleKey);
		m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sliceEditor.getPanel(), 3, 4, 20);
		// Pressing anywhere on the glass pane closes the grid dialog and hides the pane again.
		// This covers clicks outside the dialog.
		m_GlassPanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{	
					m_Dialog.dispose();
					m_GlassPanel.setVisible(false);
			}
		});

		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The glass pane is shown before the dialog so that it can catch the press that
				// dismisses the dialog.
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
				m_Dialog.setVisible(true);
			}
		};
		m_GridButton = UITools.createButton(action, ResImg.loadIcon("i_image_toolbar_16.png"), 
				ResImg.loadIcon("i_image_toolbar_16_h.png"), 
				ResImg.loadIcon("i_image_toolbar_16_s.png"),
				ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
		m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_Dialog.setLocationRelativeTo(m_GridButton);
		
		// quickshot
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) 
			{
				onQuickshot();
			}
		};
		m_QuickshotButton = UITools.createButton(action,
			ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"),
				ResImg3D.TIP_QUICKSHOT, true);
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// maximize
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The controller changes the layout, and the two buttons swap so that only one of
				// them is visible at a time.
				m_Controller.maximizePanoramic(true);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		};
		m_MaximizeButton = UITools.createButton(action, 
				ResImg.loadIcon("i_image_maximize_black_16.png"),
				ResImg.loadIcon("i_image_maximize_black_16_h.png"),
				ResImg.loadIcon("i_image_maximize_black_16_s.png"),
				ResImg.TIP_IMAGE_MAXIMIZE, true);

		// restore
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) 
			{
				m_Controller.maximizePanoramic(false);
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		};
		m_RestoreButton = UITools.createButton(action,
				ResImg.loadIcon("i_image_restore_black_16.png"),
				ResImg.loadIcon("i_image_restore_black_16_h.png"),
				ResImg.loadIcon("i_image_restore_black_16_s.png"),
				ResImg.TIP_IMAGE_RESTORE, true);
		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);
		// east panel creation
		m_EastPanel = PanelFactory.createEmptyPanel(0);
		JPanel innerEast = PanelFactory.createEmptyPanel(1);
		innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerEast.add(m_MaximizeButton);
		m_MaximizeButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		
		innerEast.add(m_RestoreButton);
		m_RestoreButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		
		innerEast.add(m_QuickshotButton);
		m_QuickshotButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		
		innerEast.add(m_GridButton);
		m_GridButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		
		innerEast.add(m_ScrollBar);
		m_EastPanel.add(innerEast);
		m_EastPanel.add(Box.createHorizontalStrut(1));
		
		m_BasePanel = new JPanel();
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		// Initial layout has one row holding only the offset-0 panel: min = 6 - 0 = 6 and max = 7.
		// Because the rows change from 0 to 1, the grid is built.
		setVisiblePanels(1,0,1);
		setLayout(new BorderLayout());
		add(m_BasePanel, BorderLayout.CENTER);
		add(m_EastPanel, BorderLayout.EAST);
		
		this.addComponentListener(new ComponentAdapter() 
		{
			@Override
			public void componentResized(ComponentEvent event)
			{
				// Each resize is reported to the controller.
				m_Controller.panelResized();
			}
		});
	}
	
	/**
	 * Removes the glass panel when the dialog is discarded.
	 */
	public void removeGlassPanel()
	{
		m_GlassPanel.setVisible(false);
	}
	
	/**
	 * The the number of panels and rows into which the display should be divided.
	 */
	public void setGridSize(int x, int y)
	{
		m_GridButton.setSelected(false);
		// A width of 0 or less is ignored; y is not checked here.
		if(x > 0)
		{
			int fx = 0;
			int fy;
			// The focus cell is placed near the grid centre. For example, x=3 and y=4 give fy = 2
			// - 1 = 1 and fx = 1, so focus = 1*3 + 1 = 4. For x=3 and y=3, fy = 1 and the focus is
			// again 4.
			if(y%2 == 0)
				fy = (int) (1.0*y/2.0)-1;
			else
				fy = (int) (1.0*y/2.0);
			fx = (int) (1.0*x/2.0);
			int focus = fy*x+fx;
			// The controller is informed only when the panel count or row count actually changed.
			boolean change = setVisiblePanels(x*y, focus, y);
			if(change)
				m_Controller.setPanelGrid(x*y, y, focus, m_ModuleKey);
		}
	}
	
	/**
	 * Takes a quickshot of the visible panoramic displays.
	 */
	private void onQuickshot()
	{
		// The background thread calls quickshot with true, waits 200 ms, then calls it with false.
		// Any exception it raises is discarded.
		Thread invertThread = new Thread(new Runnable()
		{
			public void run() 
			{
				try
				{
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
		        	m_Controller.quickshot(m_ModuleKey, false);
				}
				catch(Exception e){}
			}
		});

		// create a buffered image of the screen shot
		IPrintablePanel[] panels = getVisiblePanels();
		// The visible panels are handed to the container before the thread starts, using the
		// current row count as the layout.
		m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, true, false, false, false, false);
        invertThread.start();
	}
	
	/**
	 * Creates the required number of panels (16).
	 */
	protected void createPanels()
	{
		// Creates panels for offsets -6 through 9, which is 16 panels. Offset 0 is drawn in the
		// primary panorama colour and every other panel in the secondary colour.
		int max = 16-m_Focus;
		for(int i = -1*m_Focus; i < max; i++)
		{ 
			Color color;
			if(i == 0)
				color = CubeOrientation.PANORAMA;
			else
				color = CubeOrientation.SECONDARY_PANORAMA;
			// Every panel prints in the primary panorama colour, whatever its screen colour.
			Color printcolor = CubeOrientation.PANORAMA;
			PanoramicPanel panel = new PanoramicPanel(m_Cube, m_Orientation, m_CubeContainer,
					m_Controller, color, printcolor, i, m_ModuleKey);
			// Each panel is registered with the controller as it is created.
			m_Controller.addListeningPanel(panel);
			m_Panels.add(panel);
		}
	}
	
	/**
	 * Links the slice changes with the panoramic displays.
	 */
	public void linkSliceChanges(PanActionController controller)
	{
		for(int i = 0; i < m_Panels.size(); i++)
		{
			controller.addSliceChangeListener(m_Panels.get(i));
		}
	}
	
	public void setButtonState(boolean maximized)
	{
		// Sets the buttons to match a maximize state changed elsewhere, so that exactly one of
		// maximize or restore shows.
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}
	
	/**
	 * Sets the visible panels.
	 * The sight will be centered on the panel specified with focus.
	 */
	public boolean setVisiblePanels(int panelCnt, int focus, int rows)
	{
		boolean change = false;

		// The grid is rebuilt only when the count or the row count differs. A change of focus
		// alone with the same dimensions leaves the grid as it is.
		if(panelCnt != m_PanelCnt || rows != m_CurrentRowCnt)
		{
			m_PanelCnt = panelCnt;
			change = true;
			m_BasePanel.removeAll();
			// A non-zero row count makes GridLayout compute the columns from the component count.
			// So 12 panels in 4 rows lay out as 4x3.
			m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
			// Takes a contiguous block of the pool so that the offset-0 panel lands at grid
			// position focus. For panelCnt=12 and focus=4, min = 2 and max = 14, giving offsets -4
			// through 7. This requires focus <= m_Focus and min + panelCnt <= 16, or get throws.
			int min = m_Focus-focus;
			int max = min + panelCnt;
			// All panels are deselected first, so panels dropped from the grid do not stay
			// selected.
			for(PanoramicPanel spp : m_Panels)
			{
				spp.setSelected(false, false);
			}
			for(int i = min; i < max; i++)
			{
				PanoramicPanel panel = m_Panels.get(i);
				m_BasePanel.add(panel);
				panel.setSelected(true, m_GenerationState);
			}
			m_BasePanel.validate();
		}
		// The row count is stored even when nothing was rebuilt.
		m_CurrentRowCnt = rows;
		return change;
	}
	
	/** 
	 * @return The number of rows into which the panoramic controller divides its image panels.
	 */
	public int getRowCnt()
	{
		return m_CurrentRowCnt;
	}
	
	/** 
	 * @return The number of panels into which the panoramic controller divides its image panels.
	 */
	public int getPanelCnt()
	{
		return m_PanelCnt;
	}
	
	/**
	 * Returns an array of the panels currently displayed in the grid.
	 */
	public IPrintablePanel[] getVisiblePanels()
	{
		Component[] c = m_BasePanel.getComponents();
		IPrintablePanel[] panels = new IPrintablePanel[c.length];
		for(int i = 0; i < c.length; i++)
		{
			// Returns the grid's children in the order they were added, row by row. Only
			// PanoramicPanels are ever added.
			panels[i] = ((IPrintablePanel) c[i]);
		}
		return panels;
	}
	
	public int getSlice()
	{
		return m_CurrentSlice;
	}
	
	/**
	 * Returns the module key to identify which module in VoxelCube this panel uses.
	 */
	public String getModuleKey()
	{
		return m_ModuleKey;
	}
	
	/**
	 * Returns the state of image generation for the focused panel.
	 */
	public boolean regenInProgress()
	{
		// Reads the offset-0 panel, whether or not it is currently in the grid.
		return m_Panels.get(m_Focus).regenInProgress;
	}
	
	/**
	 * Returns the image at full size and resolution.
	 */
	public BufferedImage getFullSizeImage()
	{
		return m_Panels.get(m_Focus).getFullSizeImage();
	}
	
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();
		// Only events with id 31 are handled; they set the generation state.
		if(id == 31)
		{
			m_GenerationState = on;
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
		// For ids 5, 0 and 16, the scrollbar maximum is the full spline count and the scrollbar is
		// always updated.
		if(id == 5 || id == 0 || id == 16)
		{
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			int splineCnt = sc.getSplineCount();
			m_CurrentSlice = sc.getCurrentPanoramic();
			// Converts the panoramic distance into pixels. For example, 1.0 / 0.2 = 5, which later
			// becomes the block increment.
			m_SliceDistance = sc.getPanoramicDistance()/sc.getPixelSize();
			updatePanel(m_CurrentSlice, splineCnt);
		}
		else if(id == 17 || id == 18)
		{
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			m_CurrentSlice = sc.getCurrentPanoramic();
			m_SliceDistance = sc.getPanoramicDistance()/sc.getPixelSize();
			// The scrollbar is updated only when it is out of step with the controller, and with a
			// maximum of spline count minus one.
			if(m_CurrentSlice != m_ScrollBar.getValue())
				updatePanel(m_CurrentSlice, sc.getSplineCount()-1);
		}
	}
	
	/**
	 * Updates the scrollbar to match the visible bounds.
	 */
	public void updatePanel(int current, int max)
	{
		// The listener is removed during the update so that setValues does not send the value back
		// as a new focus.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		m_ScrollBar.setValues(current, 0, 0, max);
		// Paging moves by the slice distance rounded to the nearest whole number. For example, 4.6
		// rounds to 5.
		m_ScrollBar.setBlockIncrement((int)(m_SliceDistance+0.5));
		m_ScrollBar.setUnitIncrement(1);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}
}
