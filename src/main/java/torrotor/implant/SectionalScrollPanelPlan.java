/*
 * Builds 16 cross-section panels once and shows a contiguous run of them in the grid chosen
 * through the grid dialog; list index m_Focus is always the current section. The scroll bar, the
 * mirror, full arc, maximize and restore buttons all forward to the plan controller. Slice and
 * mode events come back to move the bar and the toggles without firing their own listeners, so
 * nothing is echoed. The glass pane is shown while the grid dialog is open, and any press on it
 * closes the dialog.
 */
package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

/**
 * The cross-section grid of the plan views: up to 16 cross-sections around the current one
 * (offsets -6..9), a scroll bar through the sections, the grid and section settings, quickshot,
 * maximize, and the mirror and full arc switches.
 */
public class SectionalScrollPanelPlan extends JPanel
		implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver {

	/** Bit of the show/hide setting that keeps the mirror state */
	public static final int MIRROR_BIT = 0x400;

	/**
	 * Index i holds offset i - m_Focus. The list is filled only in the constructor and never
	 * changed afterwards.
	 */
	private final Vector<SectionalPlanPanel> m_Panels = new Vector<SectionalPlanPanel>();
	/**
	 * Index of the offset-0 panel, and so the largest number of grid cells that may precede the
	 * current section.
	 */
	private final int m_Focus = 6;
	/**
	 * Starts at 16 with a row count of 0, so the first setVisiblePanels(1, 0, 1) counts as a
	 * change and lays out the single current panel.
	 */
	private int m_PanelCnt = 16;
	private int m_CurrentRowCnt = 0;
	private int m_CurrentSlice;
	/**
	 * Handed to each panel at the moment setVisiblePanels shows it.
	 */
	private boolean m_GenerationState = false;
	private final PlanActionController m_Controller;
	private final AbstractUI m_CubeContainer;
	private final String m_ModuleKey;
	private final JPanel m_BasePanel = new JPanel();
	private final JScrollBar m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	private final AdjustmentListener m_AdjustmentListener;
	private final JToggleButton m_MirrorButton = new JToggleButton(ResImg3D.loadIcon("i_mirror.png"));
	private final JToggleButton m_FullArcButton = new JToggleButton(ResImg3D.loadIcon("i_full_arc.png"));
	private final JButton m_MaximizeButton;
	private final JButton m_RestoreButton;
	private final JPanel m_GlassPanel;
	private final GridSelectionDlg m_Dialog;

	public SectionalScrollPanelPlan(VoxelCube cube, CubeOrientation orientation, AbstractUI container,
			PlanActionController controller, String moduleKey) {
		m_Controller = controller;
		m_CubeContainer = container;
		m_ModuleKey = moduleKey;
		m_Controller.addSliceChangeListener(this);
		m_Controller.addModeChangeListener(this);
		// Requires the main frame's glass pane to be a JPanel, or this cast throws.
		m_GlassPanel = (JPanel) container.getMainFrame().getGlassPane();
		// Only offset 0 gets the primary sagittal colour; every other offset gets the secondary
		// one.
		for (int i = -m_Focus; i < 16 - m_Focus; i++) {
			Color color = i == 0 ? CubeOrientation.SAGITTAL : CubeOrientation.SECONDARY_SAGITTAL;
			SectionalPlanPanel panel = new SectionalPlanPanel(cube, orientation, container, controller, color, i,
					moduleKey);
			m_Controller.addListeningPanel(panel);
			m_Panels.add(panel);
		}

		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
		// The bar value is taken as the section index. The adjusting flag is true while the thumb
		// is being dragged and false when it is released.
		m_AdjustmentListener = e -> m_Controller.setSectionalSlice(e.getValue(), m_ScrollBar.getValueIsAdjusting());
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		// This panel is passed as the grid size receiver. The dialog embeds the sliders of a new
		// SectionSliceEditor, which registers itself with the controller in its own constructor.
		m_Dialog = new GridSelectionDlg(container.getDialogOwner(), this,
				new SectionSliceEditor(controller).getPanel(), 5, 4, 20);
		m_GlassPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// While the glass pane is visible it takes clicks outside the dialog, so a press
				// anywhere else in the frame both closes the dialog and hides the pane.
				m_Dialog.dispose();
				m_GlassPanel.setVisible(false);
			}
		});
		final JButton gridButton = UITools.createButton(null, ResImg.loadIcon("i_image_toolbar_16.png"),
				ResImg.loadIcon("i_image_toolbar_16_h.png"), ResImg.loadIcon("i_image_toolbar_16_s.png"),
				ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
		gridButton.addActionListener(e -> {
			// The pane is made visible before the dialog, so a click outside the dialog lands on
			// the pane's listener.
			m_GlassPanel.setVisible(true);
			m_Dialog.setLocation(gridButton.getLocationOnScreen());
			m_Dialog.setVisible(true);
		});
		JButton quickshot = UITools.createButton(null, ResImg.loadIcon("i_snapshot_16.png"),
				ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT, true);
		quickshot.addActionListener(e -> onQuickshot());
		m_MaximizeButton = UITools.createButton(null, ResImg.loadIcon("i_image_maximize_black_16.png"),
				ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"),
				ResImg.TIP_IMAGE_MAXIMIZE, true);
		m_MaximizeButton.addActionListener(e -> {
			m_Controller.maximizeCrossSection(true);
			// setButtonState makes sure only one of maximize and restore is visible.
			setButtonState(true);
		});
		m_RestoreButton = UITools.createButton(null, ResImg.loadIcon("i_image_restore_black_16.png"),
				ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"),
				ResImg.TIP_IMAGE_RESTORE, true);
		m_RestoreButton.addActionListener(e -> {
			m_Controller.maximizeCrossSection(false);
			setButtonState(false);
		});
		m_RestoreButton.setVisible(false);
		m_MirrorButton.setToolTipText("Mirror cross-sections");
		m_MirrorButton.addActionListener(e -> m_Controller.mirrorCrossSections(m_MirrorButton.isSelected()));
		m_FullArcButton.setToolTipText("Cross-sections along the full arc");
		m_FullArcButton.addActionListener(e -> m_Controller.setFullCrossSectionMode(m_FullArcButton.isSelected()));

		JPanel east = PanelFactory.createEmptyPanel(1);
		east.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// Components are added in this order, with the scroll bar last, and each is centred
		// horizontally in the column.
		for (Component c : new Component[] {m_MaximizeButton, m_RestoreButton, quickshot, gridButton, m_MirrorButton,
				m_FullArcButton, m_ScrollBar}) {
			east.add(c);
			((javax.swing.JComponent) c).setAlignmentX(0.5f);
		}
		// Shows just the current section in a 1x1 grid before this panel is laid out.
		setVisiblePanels(1, 0, 1);
		setLayout(new BorderLayout());
		add(m_BasePanel, BorderLayout.CENTER);
		add(east, BorderLayout.EAST);
	}

	private void onQuickshot() {
		// Passes the panels currently in the grid, in the order they were added (rising offset),
		// together with the current row count.
		m_CubeContainer.onQuickshot(getVisiblePanels(), m_CurrentRowCnt, false, false, false, false, false);
	}

	/** x columns by y rows, the current section in the middle cell; x <= 0 changes nothing. */
	public void setGridSize(int x, int y) {
		if (x > 0) {
			// Focus is the cell in the middle column of the middle row, taking the upper of the
			// two middle rows when the row count is even. For x=3, y=2 this gives fy=0 and focus
			// 1; for x=5, y=4 it gives fy=1 and focus 7.
			int fy = y % 2 == 0 ? y / 2 - 1 : y / 2;
			int focus = fy * x + x / 2;
			// The grid must fit the panel list: at most m_Focus cells before the current one and
			// at most 16 - m_Focus cells from it on. 4x4 has focus 6 and 10 cells from it, which
			// just fits; 5x4 has focus 7 and is ignored.
			if (focus <= m_Focus && x * y - focus <= m_Panels.size() - m_Focus
					&& setVisiblePanels(x * y, focus, y)) {
				// The controller is told only when the visible set actually changed.
				m_Controller.setPanelGrid(x * y, y, focus, m_ModuleKey);
			}
		}
	}

	public void removeGlassPanel() {
		m_GlassPanel.setVisible(false);
	}

	private boolean setVisiblePanels(int panelCnt, int focus, int rows) {
		boolean change = panelCnt != m_PanelCnt || rows != m_CurrentRowCnt;
		if (change) {
			m_PanelCnt = panelCnt;
			m_BasePanel.removeAll();
			// GridLayout derives the column count from the rows whenever rows is non-zero, so the
			// layout here is driven by rows.
			m_BasePanel.setLayout(new GridLayout(rows, panelCnt));
			// Every panel is deselected first, so that afterwards only the panels added below are
			// selected.
			for (SectionalPlanPanel p : m_Panels) {
				p.setSelected(false, false);
			}
			// Takes panelCnt consecutive panels starting focus places before offset 0. For focus 1
			// and 6 cells that is indices 5..10, which are offsets -1..4.
			for (int i = m_Focus - focus; i < m_Focus - focus + panelCnt; i++) {
				m_BasePanel.add(m_Panels.get(i));
				m_Panels.get(i).setSelected(true, m_GenerationState);
			}
			m_BasePanel.validate();
		}
		m_CurrentRowCnt = rows;
		return change;
	}

	public void setButtonState(boolean maximized) {
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	public int getRowCnt() { return m_CurrentRowCnt; }
	public int getPanelCnt() { return m_PanelCnt; }
	public int getSlice() { return m_CurrentSlice; }
	public String getModuleKey() { return m_ModuleKey; }
	public boolean getFullArcMode() { return m_FullArcButton.isSelected(); }

	/** The show/hide setting value with the mirror state in MIRROR_BIT. */
	public int getMirrorValue(int values) {
		// Sets or clears only bit 0x400 and keeps every other bit. For example, 0x3FF with mirror
		// on gives 0x7FF.
		return m_MirrorButton.isSelected() ? values | MIRROR_BIT : values & ~MIRROR_BIT;
	}

	/** Mirrors the cross-sections as MIRROR_BIT of the setting says. */
	public void setMirrorValue(int values) {
		boolean on = (values & MIRROR_BIT) != 0;
		// The controller is called only on a real change, so restoring a setting that matches the
		// toggle sends nothing.
		if (on != m_MirrorButton.isSelected()) {
			m_MirrorButton.setSelected(on);
			m_Controller.mirrorCrossSections(on);
		}
	}

	public IPrintablePanel[] getVisiblePanels() {
		// The cast works because setVisiblePanels puts only SectionalPlanPanel instances into the
		// base panel.
		Component[] c = m_BasePanel.getComponents();
		IPrintablePanel[] panels = new IPrintablePanel[c.length];
		for (int i = 0; i < c.length; i++) {
			panels[i] = (IPrintablePanel) c[i];
		}
		return panels;
	}

	/** 31 generation on/off, 52 mirror and 57 full arc set elsewhere. */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		if (id == 31) {
			m_GenerationState = event.on();
		} else if (id == 52) {
			// setSelected does not fire the toggle's action listener, so these mode events are not
			// sent back to the controller.
			m_MirrorButton.setSelected(event.on());
		} else if (id == 57) {
			m_FullArcButton.setSelected(event.on());
		}
	}

	/** Keeps the scroll bar on the current section (1: moved, 4 and 18: sections rebuilt). */
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		if ((id == 1 || id == 4 || id == 18) && !event.getChangeState()) {
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			// The section position is rounded to the nearest whole section, so 3.5 gives 4.
			m_CurrentSlice = (int) (sc.getCurrentSection() + 0.5);
			// The listener is detached so that this update does not come back as a
			// setSectionalSlice call.
			m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
			// With extent 0 and a range of 0..count-1, each bar value is one section. With no
			// sections the maximum is held at 0.
			m_ScrollBar.setValues(m_CurrentSlice, 0, 0, Math.max(0, sc.getSections().size() - 1));
			m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
		}
	}
}
