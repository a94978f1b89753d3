/*
 * Builds the TMJ tab: one axial panel and four section groups (right and left PA, right and left
 * cross sections), all registered as listeners of one TMJActionController. Toolbar toggles and
 * spinners turn into controller calls. The controller's mode events come back through
 * actionModeChangePerformed to release buttons or rearrange panels. Views are saved as ViewAttrib
 * values keyed by the UI key "T" and the section keys, and setView replays them in a fixed order.
 * Image generation is switched on only once image event 8 has set m_InitDone and the module event
 * has selected this tab.
 */
package torrotor.tmj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.Model2D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/**
 * TMJ view: the axial panel where the right and left PA lines are drawn, and for each side the
 * PA and cross section panels along them, all joined to one TMJActionController.
 */
public class TMJUI extends AbstractUI implements ModuleChangeListener
{
	/** section panel keys in display order, with their mode event for maximizing */
	private static final String[] KEYS = {SliceControllerTMJ.RIGHTPA, SliceControllerTMJ.LEFTPA,
		SliceControllerTMJ.RIGHTSEC, SliceControllerTMJ.LEFTSEC};
	/**
	 * Parallel to KEYS. Mode event MAX_IDS[i] shows only section group i, so 45 maximizes the
	 * group of KEYS[0].
	 */
	private static final int[] MAX_IDS = {45, 44, 43, 42};

	private TMJActionController m_Controller;
	private AxialTMJSlicePanel m_AxialPanel;
	/**
	 * Entry i holds the group built for KEYS[i]. showPanels and setPrintablePanels rely on this
	 * order.
	 */
	private JPanel[] m_SectionPanels = new JPanel[KEYS.length];
	private JPanel m_Sections = new JPanel(new GridLayout(2, 2));
	private JSplitPane m_SplitPane;
	private ShowHideSettingTMJDlg m_ShowHideDlg;
	private JToggleButton m_RightPAButton;
	private JToggleButton m_LeftPAButton;
	private LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	/**
	 * Until image event 8 arrives, setView and setImageVisible keep generation off even when the
	 * tab is selected.
	 */
	private boolean m_InitDone = false;

	public TMJUI(JFrame owner, VoxelCube cube, CubeOrientation orient, boolean enableRenderer,
			AbstractRenderingPanel rendererPanel, Img3DModule img3DModule, ImageController imageController,
			SliceControllerTMJ sliceCtrl)
	{
		super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);

		// The controller is built first because every panel created below takes it.
		m_Controller = new TMJActionController(sliceCtrl, m_ImageController, m_VoxelCube, m_Orientation, getUIKey());
		m_Controller.addModeChangeListener(this);

		// "TA" is the axial panel's key. setViews and updateViews match annotation view names
		// against it.
		m_AxialPanel = new AxialTMJSlicePanel(cube, orient, this, m_Controller, "TA", ResImg3D.L_AXIAL,
			CubeOrientation.DIR_Z, CubeOrientation.AXIAL);
		m_Controller.addListeningPanel(m_AxialPanel);

		for (int i = 0; i < KEYS.length; i++)
		{
			// The two PA groups are coloured with PANORAMA and the two section groups with
			// SAGITTAL.
			m_SectionPanels[i] = createSectionGroup(KEYS[i], i < 2 ? CubeOrientation.PANORAMA : CubeOrientation.SAGITTAL);
			m_Sections.add(m_SectionPanels[i]);
		}

		m_ShowHideDlg = new ShowHideSettingTMJDlg(owner, m_Controller, 0xff, true);
		createButtons();

		m_SplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_AxialPanel, m_Sections);
		// The axial side takes 40% of any extra width.
		m_SplitPane.setResizeWeight(0.4);
		setLayout(new BorderLayout());
		add(m_SplitPane, BorderLayout.CENTER);
	}

	/**
	 * The panels of one key as the controller's grid gives them, with maximize, quickshot and the
	 * thickness, width and distance of the sections.
	 */
	private JPanel createSectionGroup(final String key, Color color)
	{
		// The layout comes from the controller's grid for this key. Each panel gets its offset
		// from the focus panel: with 3 panels and focus 1 the offsets are -1, 0 and 1. Only the
		// focus panel gets the full colour; the others get the secondary one.
		int cnt = m_Controller.getPanelGrid(key).getPanelCnt();
		int focus = m_Controller.getPanelGrid(key).getFocus();
		final JPanel grid = new JPanel(new GridLayout(m_Controller.getPanelGrid(key).getRowCnt(), 0));
		for (int i = 0; i < cnt; i++)
		{
			SectionalTMJPanel panel = new SectionalTMJPanel(m_VoxelCube, m_Orientation, this, m_Controller,
				i == focus ? color : m_Orientation.getSecondaryColor(color), i - focus, key);
			panel.setSelected(true, false);
			m_Controller.addListeningPanel(panel);
			grid.add(panel);
		}

		JPanel tools = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tools.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		final JToggleButton max = new JToggleButton(ResImg.loadIcon("i_image_maximize_black_16.png"));
		max.setToolTipText(ResImg.TIP_IMAGE_MAXIMIZE);
		// The controller answers with a mode event from MAX_IDS, and that event rearranges the
		// panels.
		max.addActionListener(e -> m_Controller.maximizeCrossSection(max.isSelected(), key));
		tools.add(max);
		AbstractButton shot = UITools.createButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The panels are collected at click time. The cast holds because only
				// SectionalTMJPanel instances are added to this grid.
				IPrintablePanel[] panels = new IPrintablePanel[grid.getComponentCount()];
				for (int i = 0; i < panels.length; i++)
				{
					panels[i] = (IPrintablePanel)grid.getComponent(i);
				}
				onQuickshot(panels, 1, false, false, false, false, false);
			}
		}, ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"),
			ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT, true);
		tools.add(shot);
		// thickness and distance in mm, width in mm shown and given to the controller in voxels
		addSpinner(tools, "i_edit_layer_thickness_red.png", key, 0);
		addSpinner(tools, "i_edit_layer_width_red.png", key, 1);
		addSpinner(tools, "i_edit_layer_distance_red.png", key, 2);

		JPanel group = new JPanel(new BorderLayout());
		group.add(tools, BorderLayout.NORTH);
		group.add(grid, BorderLayout.CENTER);
		return group;
	}

	private void addSpinner(JPanel tools, String icon, final String key, final int what)
	{
		// Starts at 1.0, allowed from 0.1 to 100 in steps of 0.1.
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 100.0, 0.1));
		// The name is the key followed by one digit. updateSpinners splits off the last character
		// to find the key and the kind, for example "K1" is a width spinner of key "K".
		spinner.setName(key + what);
		// Also fires when updateSpinners sets a different value, so restored values are sent back
		// to the controller once more.
		spinner.addChangeListener(e -> {
			double value = ((Number)spinner.getValue()).doubleValue();
			if (what == 0)
				m_Controller.adjustThickness(value, false, key);
			else if (what == 1)
				m_Controller.adjustSectionWidth(value / m_VoxelCube.getPixelSizeMM(), false, key);
			else
				m_Controller.adjustSectionDistance(value, false, key);
		});
		tools.add(new JLabel(ResImg3D.loadIcon(icon)));
		tools.add(spinner);
	}

	/** Shows the controller's section values in the spinners. */
	private void updateSpinners(JPanel panel)
	{
		// Recursive, because the spinners sit in tool panels nested inside the section groups.
		for (java.awt.Component c : panel.getComponents())
		{
			if (c instanceof JSpinner && c.getName() != null)
			{
				String key = c.getName().substring(0, c.getName().length() - 1);
				char what = c.getName().charAt(c.getName().length() - 1);
				double value = what == '0' ? m_Controller.getSectionThickness(key)
					: what == '1' ? m_Controller.getSectionWidth(key) * m_VoxelCube.getPixelSizeMM()
					: m_Controller.getSectionDistance(key);
				// Values of 0 or below leave the spinner at its current value.
				if (value > 0)
					((JSpinner)c).setValue(value);
			}
			else if (c instanceof JPanel)
			{
				updateSpinners((JPanel)c);
			}
		}
	}

	private void createButtons()
	{
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		// Mode numbers follow the modeButton comment. The right and left buttons are kept so that
		// mode events 50 and 49 can release them.
		m_RightPAButton = modeButton(buttons, "i_tmj_right.png", ResImg.L_VIEW_TMJ_RIGHT, 0);
		m_LeftPAButton = modeButton(buttons, "i_tmj_left.png", ResImg.L_VIEW_TMJ_LEFT, 1);
		modeButton(buttons, "i_tmj_lock.png", ResImg3D.L_TMJ_LOCK, 2);
		modeButton(buttons, "i_orient_line_dlg.png", ResImg3D.L_SHOW_SETTINGS, 3);
		m_DrawTextButton = modeButton(buttons, "i_draw_text.png", ResImg.TIP_DRAW_TEXT, 4);
		m_DrawArrowButton = modeButton(buttons, "i_arrow_text.png", ResImg.TIP_DRAW_ARROW, 5);
		m_DrawRectButton = modeButton(buttons, "i_draw_rectangle.png", ResImg.TIP_DRAW_RECT, 6);
		m_DrawEllipseButton = modeButton(buttons, "i_draw_ellipse.png", ResImg.TIP_DRAW_ELLIPSE, 7);
		// The list starts with the tab's label key, followed by the buttons in toolbar order.
		m_ButtonList.add(ResImg3D.L_TMJ);
		m_ButtonList.addAll(buttons);
	}

	/** toggle button: 0/1 right/left PA drawing, 2 lock, 3 show settings, 4..7 annotation modes */
	private JToggleButton modeButton(LinkedList<AbstractButton> buttons, String icon, String tip, final int mode)
	{
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The toggle has already changed state when this runs, so isSelected is the new
				// state.
				boolean on = ((AbstractButton)e.getSource()).isSelected();
				if (mode < 2)
					m_Controller.setPADrawingMode(on, mode == 0);
				else if (mode == 2)
					m_Controller.setTMJLockMode(on);
				else if (mode == 3)
				{
					// The settings toggle is reset right after opening the dialog, so it works
					// like a push button.
					m_ShowHideDlg.setLocationRelativeTo(TMJUI.this);
					m_ShowHideDlg.setVisible(true);
					((AbstractButton)e.getSource()).setSelected(false);
				}
				else
					m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), mode);
			}
		};
		JToggleButton button = (JToggleButton)createTbButton(action, ResImg3D.loadIcon(icon), ResImg3D.loadIcon(icon),
			ResImg3D.loadIcon(icon), tip, true, true);
		buttons.add(button);
		return button;
	}

	@Override
	public String getUIKey()
	{
		// Used as the attribute key for the tab-wide values and matched against the second ":"
		// field of user view names.
		return "T";
	}

	@Override
	public TMJActionController getController()
	{
		return m_Controller;
	}

	@Override
	public LinkedList getButtonList()
	{
		return m_ButtonList;
	}

	/**
	 * The TMJ state: 2/3 data range and 26 lock (1/0) under the UI key; under each side's PA key
	 * 10 its line as drawn "x1:y1:x2:y2", then the angle it is turned to and its centre "a:cx:cy";
	 * under each section key 4 thickness, 5 distance, 9 width and 24 the current section.
	 */
	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean makeNew)
	{
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		attributes.add(createViewAttrib(viewId, 2, getUIKey(), m_Controller.getDataRangeMin()));
		attributes.add(createViewAttrib(viewId, 3, getUIKey(), m_Controller.getDataRangeMax()));
		attributes.add(createViewAttrib(viewId, 26, getUIKey(), m_Controller.m_SliceController.getLockMode() ? 1 : 0));
		for (String key : KEYS)
		{
			// The array holds at least seven values, x1, y1, x2, y2, angle, cx, cy, and is stored
			// joined with ":", for example "10.0:20.0:30.0:40.0:0.5:20.0:30.0". Only keys
			// beginning with "P" store it.
			double[] line = m_Controller.m_SliceController.getDrawnPA(key);
			if (key.startsWith("P") && line != null)
				attributes.add(createViewAttrib(viewId, 10, key,
					Arrays.stream(line).mapToObj(String::valueOf).collect(Collectors.joining(":"))));
			attributes.add(createViewAttrib(viewId, 4, key, m_Controller.getSectionThickness(key)));
			attributes.add(createViewAttrib(viewId, 5, key, m_Controller.getSectionDistance(key)));
			attributes.add(createViewAttrib(viewId, 9, key, m_Controller.getSectionWidth(key)));
			attributes.add(createViewAttrib(viewId, 24, key, currentSection(key)));
		}
		return attributes;
	}

	private int currentSection(String key)
	{
		// Maps each KEYS entry to its current-section getter. Any key other than the first three
		// falls to the left section.
		return key.equals(KEYS[0]) ? m_Controller.getCurrentRightPASection() : key.equals(KEYS[1]) ? m_Controller.getCurrentLeftPASection()
			: key.equals(KEYS[2]) ? m_Controller.getCurrentRightSection() : m_Controller.getCurrentLeftSection();
	}

	@Override
	public SlicePanel getPanel(Object dir)
	{
		// Only the axial panel is served; any other direction throws.
		if (dir == CubeOrientation.DIR_Z)
			return m_AxialPanel;
		throw new IllegalArgumentException();
	}

	@Override
	public int getSlice(Object dir)
	{
		if (dir == CubeOrientation.DIR_Z)
			return m_Controller.getCurrentAxial();
		// the sections are kept in the view attributes
		if (dir == CubeOrientation.DIR_X || dir == CubeOrientation.DIR_Y)
			return -1;
		// Any direction other than X, Y or Z is rejected.
		throw new IllegalArgumentException();
	}

	@Override
	public int getHelpCode()
	{
		return 0;
	}

	@Override
	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	@Override
	public void deleteCurrentModel2D()
	{
		// Only models whose viewType() is true have a stored view, found through their annotation
		// number.
		if (m_CurrentModel2D != null && m_CurrentModel2D.viewType())
		{
			deleteView(m_Controller.getView(m_CurrentModel2D.getAnnotationNumber()));
		}
	}

	public void deleteView(CView3d view)
	{
		m_ImageController.removeVoxelCubeView(m_VoxelCube, 1, view.getViewName());
		// Only annotation views need their panels re-linked to annotations after a removal.
		if (view.getViewType() == ImageController.VIEW_ANNOTATION)
			updateViews();
	}

	@Override
	public void setGenerationState(boolean state)
	{
		m_Controller.setGenerationState(state);
	}

	@Override
	protected void setPrintablePanels()
	{
		m_ViewSaveDlg.setActionController(m_Controller);
		// The axial panel forms its own group; each section group adds the grid that
		// createSectionGroup put in the BorderLayout centre.
		m_ViewSaveDlg.addPanelGroup(new IPrintablePanel[] {m_AxialPanel}, 1, true, false, false, false);
		for (JPanel group : m_SectionPanels)
		{
			JPanel grid = (JPanel)((BorderLayout)group.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			IPrintablePanel[] panels = new IPrintablePanel[grid.getComponentCount()];
			for (int i = 0; i < panels.length; i++)
				panels[i] = (IPrintablePanel)grid.getComponent(i);
			m_ViewSaveDlg.addPanelGroup(panels, 1, false, true, false, false);
		}
		m_ViewSaveDlg.setupDialog();
	}

	@Override
	public void onAdjustLevels()
	{
		// A non-null static instance means a levels dialog is already open, so no second one is
		// made.
		if (Levels3dDlg.instance != null)
			return;
		new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false).setVisible(true);
	}

	@Override
	public void onMeasureMode(boolean selected, int mode)
	{
		// Turning on any mode releases the draw buttons of the other three annotation modes.
		// Measure modes 1 to 3 release all four.
		if (selected)
		{
			if (mode != 4) m_DrawTextButton.setSelected(false);
			if (mode != 5) m_DrawArrowButton.setSelected(false);
			if (mode != 6) m_DrawRectButton.setSelected(false);
			if (mode != 7) m_DrawEllipseButton.setSelected(false);
		}
		if (mode == 2) m_Controller.setLengthMeasureMode(selected);
		else if (mode == 1) m_Controller.setAngleMeasureMode(selected);
		else if (mode == 3) m_Controller.setPolyLengthMeasureMode(selected);
		else if (mode == 4) m_Controller.setAddTextMode(selected);
		else if (mode == 5) m_Controller.setAddArrowMode(selected);
		else if (mode == 6) m_Controller.setAddRectangleMode(selected);
		else if (mode == 7) m_Controller.setAddEllipseMode(selected);
	}

	/**
	 * Restores a view: the orientation, with setsliders the grey levels, the axial slice and for
	 * saved and radiology views the PA lines and sections of getViewAttributes; an annotation view
	 * goes to its slices.
	 */
	@Override
	public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders)
	{
		// A view without attributes is left alone, and generation keeps its current state.
		if (cview.getViewAttributes().size() == 0)
			return;
		View3d view = cview.getView3d();
		// Generation stays off through all the steps below, so the intermediate states are not
		// rendered.
		m_Controller.setGenerationState(false);
		m_Orientation.setRotation(new Vec3(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()),
			new Vec3(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()),
			new Vec3(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ()));
		m_Orientation.setTranslation(new Vec3(view.getCenterX(), view.getCenterY(), view.getCenterZ()));
		m_Orientation.cubeTurned();
		// Grey levels are restored only when both level and window are non-negative. The window is
		// split around the level: level 1000 with window 400 gives 800..1200.
		if (view.getViewType() != ImageController.VIEW_ANNOTATION && setsliders && view.getViewLevel() >= 0 && view.getViewWindow() >= 0)
		{
			if (view.getViewGamma() > 0)
				m_VoxelCube.setGammaValue(view.getViewGamma());
			m_VoxelCube.updateLookupTable(view.getViewLevel() - view.getViewWindow() / 2,
				view.getViewLevel() + view.getViewWindow() / 2, view.getViewGamma());
			m_ImageController.lookupTableChanged();
		}
		SliceControllerTMJ slices = m_Controller.m_SliceController;
		if (view.getViewType() != ImageController.VIEW_ANNOTATION)
		{
			// the lines are drawn again unlocked, so that neither side resizes the other
			m_Controller.setDefaultView();
			slices.setLockMode(false);
			// A non-annotation view must carry attributes 2, 3 and 26 under the UI key and 4, 5, 9
			// and 24 under each section key, as getViewAttributes writes them.
			m_Controller.setDataRange(cview.getViewAttribute(2, getUIKey()).getIntValue(),
				cview.getViewAttribute(3, getUIKey()).getIntValue());
			for (String key : KEYS)
			{
				ViewAttrib line = cview.getViewAttribute(10, key);
				if (line != null)
				{
					// the line as drawn, then turned and moved to where it was
					double[] p = Arrays.stream(line.getStringValue().split(":")).mapToDouble(Double::parseDouble).toArray();
					// The side letter is the key's last character. Redrawing gives a fresh angle
					// and centre, and only the differences are applied: a saved angle 0.3 against
					// a fresh 0.1 rotates by 0.2, and a saved centre (50,60) against (48,60) moves
					// by (2,0).
					m_Controller.setNewPA(p[0], p[1], p[2], p[3], key.substring(key.length() - 1));
					double[] drawn = slices.getDrawnPA(key);
					if (key.endsWith("R"))
					{
						m_Controller.rotateRightPA(p[4] - drawn[4]);
						m_Controller.translateRight(p[5] - drawn[5], p[6] - drawn[6]);
					}
					else
					{
						m_Controller.rotateLeftPA(p[4] - drawn[4]);
						m_Controller.translateLeft(p[5] - drawn[5], p[6] - drawn[6]);
					}
					// Each line's edit is finished before the next key is replayed.
					m_Controller.PAEditDone();
				}
			}
			for (String key : KEYS)
			{
				m_Controller.adjustThickness(cview.getViewAttribute(4, key).getDoubleValue(), false, key);
				m_Controller.adjustSectionDistance(cview.getViewAttribute(5, key).getDoubleValue(), false, key);
				// A stored width of 0 or below keeps the width the controller already has.
				if (cview.getViewAttribute(9, key).getDoubleValue() > 0)
					m_Controller.adjustSectionWidth(cview.getViewAttribute(9, key).getDoubleValue(), false, key);
				m_Controller.setSectionalSlice(cview.getViewAttribute(24, key).getIntValue(), false, key);
			}
			// The lock is restored only after both lines and all sections are set, so replaying
			// one side never drags the other along.
			slices.setLockMode(cview.getViewAttribute(26, getUIKey()).getIntValue() == 1);
			updateSpinners(m_Sections);
		}
		else
		{
			// Annotation view names are "number:key:...", so the second field is the panel key.
			// The axial panel "TA" has no sectional slice, and for the others the view's Y slice
			// is the section index.
			String key = view.getViewName().split(":")[1];
			if (!key.equals("TA"))
				m_Controller.setSectionalSlice(view.getSliceY(), false, key);
		}
		// A negative Z slice means no axial slice was stored.
		if (view.getSliceZ() >= 0)
			m_Controller.setAxialSlice(view.getSliceZ(), false);
		if (adjustGenerationState)
			m_Controller.setGenerationState(m_InitDone && m_Selected);
	}

	/**
	 * Adds the saved views of this tab, then its annotation views by panel, to the menu: each
	 * item selects its view, or with deleteMenu deletes it.
	 */
	@Override
	public void setViews(LinkedList<CView3d> views, JPopupMenu menu, final boolean deleteMenu)
	{
		// User views come first, then annotation views grouped by panel in KEYS order.
		String[] groups = {"user", "TA", KEYS[0], KEYS[1], KEYS[2], KEYS[3]};
		boolean first = true;
		for (String group : groups)
		{
			// A separator goes before each later group that has items, but never before the first
			// item of the whole menu.
			boolean separated = first;
			for (final CView3d view : views)
			{
				String[] sp = view.getViewName().split(":");
				// User views need "name:T..."; annotation views need at least three fields with
				// the group as the second. Labels are "name" or, for example, "3 TA: text".
				boolean user = view.getViewType() == ImageController.VIEW_USER && sp.length > 1 && sp[1].equals(getUIKey());
				boolean annotation = view.getViewType() == ImageController.VIEW_ANNOTATION && sp.length > 2 && sp[1].equals(group);
				if (!(group.equals("user") ? user : annotation))
					continue;
				if (!separated)
					menu.addSeparator();
				separated = true;
				first = false;
				menu.add(new JRadioButtonMenuItem(new AbstractAction(user ? sp[0] : sp[0] + " " + sp[1] + ": " + sp[2])
				{
					public void actionPerformed(ActionEvent e)
					{
						if (deleteMenu)
							deleteView(view);
						else
							setView(view, true, true);
					}
				}));
			}
		}
	}

	/** Joins the annotation views of the TMJ panels (names "number:key:...") to their annotations. */
	@Override
	public void updateViews()
	{
		// Views whose first field is not a number make parseInt throw. Views with no matching
		// annotation, or whose annotation has status 3, are left out of the map that replaces the
		// controller's set.
		LinkedList<CAnnotation> annos = m_VoxelCube.getCImage().getCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
		for (CView3d view : m_ImageController.getViews(m_VoxelCube, true))
		{
			String[] sp = view.getViewName().split(":");
			if (view.getViewType() == ImageController.VIEW_ANNOTATION && sp.length > 2 && (sp[1].equals("TA") || java.util.Arrays.asList(KEYS).contains(sp[1])))
			{
				for (CAnnotation anno : annos)
				{
					if (anno.getAnnotationNumber() == Integer.parseInt(sp[0]) && anno.getStatus() != 3)
					{
						annotations.put(view, anno);
						break;
					}
				}
			}
		}
		m_Controller.setAnnotations(annotations);
	}

	@Override
	public void resetView()
	{
		m_Controller.setDefaultView();
	}

	@Override
	protected void setImageVisible()
	{
		if (m_VoxelCube.dataAvailable())
		{
			// Generation is off during the reset and comes back only under the same condition as
			// in setView.
			m_Controller.setGenerationState(false);
			m_Controller.resetData();
			updateViews();
			updateSpinners(m_Sections);
			m_Controller.setGenerationState(m_InitDone && m_Selected);
		}
	}

	@Override
	public void setDefaultEditState()
	{
		m_Controller.setDefaultEditState();
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		super.actionModeChangePerformed(event);
		int id = event.getID();
		boolean on = event.on();

		// Mode event 50 or 49 turned off ends a side's PA drawing and releases its toggle.
		if (id == 50 && !on)
			m_RightPAButton.setSelected(false);
		else if (id == 49 && !on)
			m_LeftPAButton.setSelected(false);
		else if (id == 37 || id == 46)
		{
			// axial alone, or everything again
			showPanels(true, id == 46 ? -1 : -2);
		}
		else
		{
			for (int i = 0; i < MAX_IDS.length; i++)
			{
				if (id == MAX_IDS[i])
					showPanels(false, i);
			}
		}
	}

	/**
	 * @param axial true to show the axial panel
	 * @param group index of the one section group to show, -1 for all, -2 for none
	 */
	private void showPanels(boolean axial, int group)
	{
		m_Sections.removeAll();
		// A single group fills a 1x1 grid; all groups share the 2x2 grid.
		m_Sections.setLayout(group < 0 ? new GridLayout(2, 2) : new GridLayout(1, 1));
		for (int i = 0; i < m_SectionPanels.length; i++)
		{
			if (group == -1 || group == i)
				m_Sections.add(m_SectionPanels[i]);
		}
		// A null component empties that side of the split pane.
		m_SplitPane.setLeftComponent(axial ? m_AxialPanel : null);
		m_SplitPane.setRightComponent(group == -2 ? null : m_Sections);
		// Revalidation is needed because components were removed and re-added.
		revalidate();
		repaint();
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();
		if (id == 1)
			m_Controller.setZoomMode(on);
		else if (id == 2)
			m_Controller.showOverlay(on);
		else if (id == 3)
		{
			unselectAnnotationButtons();
			m_Controller.setDefaultEditState();
			m_CurrentModel2D = null;
			// A module switch selects this tab only when the event carries its key "T". Generation
			// then follows the selection and data availability.
			m_Selected = getUIKey().equals(event.getModuleKey());
			m_Controller.setGenerationState(m_Selected && m_VoxelCube.dataAvailable());
		}
	}

	public void imageChangePerformed(ImageChangeEvent event)
	{
		int id = event.getID();
		if (id == 1)
		{
			setCurrentModel2D(null);
			updateViews();
		}
		else if (id == 2)
			setImageVisible();
		else if (id == 3)
			m_Controller.clearData();
		else if (id == 6)
			m_Controller.lookupTableChanged();
		else if (id == 8)
		{
			// Marks initialisation as done, so later restores may turn generation on.
			m_InitDone = true;
			m_ShowHideDlg.setValues();
		}
	}
}
