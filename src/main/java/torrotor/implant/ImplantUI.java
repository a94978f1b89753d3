/*
 * Lays out one image-planning screen of three slice views: an axial and a panoramic scroll panel
 * side by side over a cross-section panel. When a renderer panel is supplied, a 3D view sits
 * beside the cross-section. A right-hand column holds collapsible control sections (levels,
 * annotations, panorama, nerve, implant, 3D), opened and closed through the inherited panel FIFO
 * by index. View state is saved and restored as ViewAttrib lists keyed by an attribute id plus a
 * sub-key ("C", "CA", "CP", "CC"), and setView reads back the ids that getViewAttributes writes.
 * Action mode, module and image change events from PlanActionController and ImageController drive
 * maximising, renderer hand-over and reloading. Slice generation is switched off while state is
 * applied and switched back on only once m_InitDone (image event 8) is set.
 */
package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramaEditor;
import torrotor.panoramic.SliceControllerPan;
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

import ralradex.types.CLocalSettings;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * Listens both to mode changes of its own PlanActionController and to module switches, so one
 * instance reacts to layout requests, editor dialogs and the moment it becomes the active module.
 */
public class ImplantUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener  {

	/**
	 * Becomes true only when image event 8 arrives; resetView, setView and setImageVisible use it
	 * as the generation state to restore, so slices are not regenerated before initialisation
	 * finishes.
	 */
	private boolean m_InitDone = false;
	/**
	 * Replaced in setImageVisible only when the loaded image reports a positive pixel size
	 * different from the current one; 0 or a negative size leaves 0.16 in place.
	 */
	private double m_PixelSize = 0.16;
	private SectionalScrollPanelPlan m_PanelSS;
	private AxialScrollPanelPlan m_PanelAS;
	private CubeOrientation m_Orientation;
	private PlanActionController m_Controller;
	private PanoramicScrollPanelPlan m_PanelPS;
	private Img3DModule m_Img3DModule;
	private JPanel m_PanelR;

	private JToggleButton m_EditCubeButton;
	/**
	 * Filled by createButtonPanel, which createAdjustPanel calls, so it ends up below the three
	 * sliders in the adjust section.
	 */
	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	private PanoramaEditor m_PanoramaEditor;
	private SectionSliceEditor m_SectionEditor;
	private CubeDividerDlg m_CubeDividerDlg;
	private ShowHideSettingsSecDlg m_ShowHideDlg;
	private NerveEditor m_NerveEditor;
	private ImplantEditor m_ImplantEditor;

	/**
	 * The three divider listeners are built in createGUI only when a renderer panel exists, and
	 * they are attached to the split panes in setSizes rather than at construction.
	 */
	private PropertyChangeListener m_UpperPanelListener;
	private PropertyChangeListener m_LowerPanelListener;
	private PropertyChangeListener m_CenterPanelListener;

	/**
	 * Each content panel is paired with a clickable label panel; the pairs are registered with the
	 * panel FIFO under indices 0 (adjust), 1 (annotations), 2 (panorama), 3 (nerve), 4 (implant)
	 * and 5 (3D controls).
	 */
	private JPanel m_AdjustPanel, m_AdjustLabelPanel, m_PanPanel, m_PanLabelPanel;
	private JPanel m_NervePanel, m_NerveLabelPanel, m_ImplantPanel, m_ImplantLabelPanel;
	private JPanel m_RendPanel, m_RendLabelPanel, m_AnnotationPanel, m_AnnotationLabelPanel;

	private final static Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Mirrors local setting 505: the freeze action writes 1 or 0 there, and image event 2 reads it
	 * back to reselect the button.
	 */
	JToggleButton m_FreezeButton;
	private JPanel controls;


	/**
	 * The controller and the panel FIFO must exist before createGUI runs, because every scroll
	 * panel, editor and label listener built there takes or registers with them.
	 */
	public ImplantUI(JFrame dialogOwner, VoxelCube cube, CubeOrientation orient,
			boolean enableRenderer, AbstractRenderingPanel rendererPanel, Img3DModule img3DModule,
			ImageController imageController, SliceControllerPan sliceCtrl) {
		super(dialogOwner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);
		m_Orientation = orient;
		m_Img3DModule = img3DModule;
		m_RendereringEnabled = enableRenderer;
		m_RendererPanel = rendererPanel;
		// The controller gets the same "C" key that getUIKey returns; actionModeChangePerformed
		// compares this key to ignore layout events raised by other screens' controllers.
		m_Controller = new PlanActionController(sliceCtrl, m_ImageController, m_VoxelCube, m_Orientation, "C");
		m_Controller.addModeChangeListener(this);
		m_PanelFiFo = new PanelFiFo();

		createGUI();
	}

	@Override
	public String getUIKey() {
		return "C";
	}

	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		ViewAttrib viewAttr;

		// Ids 2 and 3 carry the data range min and max; setView reads them back with
		// getViewAttribute(2) and (3) without a key.
		viewAttr = createViewAttrib(viewId, 2, getUIKey(), m_Controller.getDataRangeMin());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 3, getUIKey(), m_Controller.getDataRangeMax());
		attributes.add(viewAttr);

		// Doubles go through m_DecimalFormat and are parsed back, so the stored value is rounded
		// to that format's precision rather than kept at full precision.
		viewAttr = createViewAttrib(viewId, 4, "CA", Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialThickness("CA"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CA", Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialDistance())).doubleValue());
		attributes.add(viewAttr);
		// Panel count (id 6) and row count (id 7) are stored separately; setView rebuilds the grid
		// as panelCnt / rowCnt columns by rowCnt rows, e.g. 6 and 2 give a 3x2 grid.
		viewAttr = createViewAttrib(viewId, 6, "CA", m_PanelAS.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CA", m_PanelAS.getRowCnt());
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 1, "CP", m_Controller.getCurrentPanoramicId());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 4, "CP", Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramaThickness())).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CP", Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramicDistance())).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 6, "CP", m_PanelPS.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CP", m_PanelPS.getRowCnt());
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 4, "CC", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness())).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CC", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance())).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 9, "CC", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth())).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 6, "CC", m_PanelSS.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CC", m_PanelSS.getRowCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 24, "CC", m_PanelSS.getSlice());
		attributes.add(viewAttr);
		// The boolean full-arc mode is stored as 1 or 0 and restored by testing for 1; when the
		// attribute is absent, setView falls back to false.
		viewAttr = createViewAttrib(viewId, 25, "CC", m_PanelSS.getFullArcMode() ? 1 : 0);
		attributes.add(viewAttr);

		// Sharpen is written only when nonzero; setView treats a missing id 22 as sharpen 0, so
		// both cases restore the same state.
		if (m_ImageController.getSharpen() != 0) {
			viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
			attributes.add(viewAttr);
		}

		// Renderer state is only added on request and when a renderer exists; the automatic
		// section view saved on image event 4 passes false, so it carries no 3D settings.
		if (includeRenderer && m_RendererPanel != null) {
			viewAttr = createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 27, getUIKey(), m_ImageController.getRendMode());
			attributes.add(viewAttr);

			viewAttr = createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale());
			attributes.add(viewAttr);
			double rendCut = m_ImageController.getRendCut();
			viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);
			attributes.add(viewAttr);
			// The translation vector is split into ids 19, 20 and 21 for x, y and z; setView
			// rebuilds a Vector3d from those three ids in that order.
			Vector3d translation = m_ImageController.getRendTranslation();
			viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
			attributes.add(viewAttr);
		}
		return attributes;
	}

	/**
	 * Removes the view by name from the image controller; only annotation views trigger
	 * updateViews, because only they feed the controller's annotation map.
	 */
	public void deleteView(CView3d view) {
		m_ImageController.removeVoxelCubeView(m_VoxelCube, 1, view.getViewName());
		int viewType = view.getViewType();
		if (viewType == ImageController.VIEW_ANNOTATION) {
			updateViews();
		}
	}

	@Override
	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}

	@Override
	public void deleteCurrentModel2D() {
		if (m_CurrentModel2D != null) {
			int type = m_CurrentModel2D.getType();
			if (m_CurrentModel2D.viewType()) { //delete the stored view
				CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
				deleteView(view);
			} else {
				if (type == 1) {
					m_Controller.deleteCurrentImplant();
				} else if (type == 2) {
					m_Controller.deleteCurrentNerve();
				}
			}
		}
	}

	@Override
	public void setGenerationState(boolean state) {
		m_Controller.setGenerationState(state);
	}


	/**
	 * Applies the first VIEW_SECTION view of the cube, without touching the generation state or
	 * the sliders, and stops there. That view is the one imageChangePerformed writes on event 4,
	 * so the last saved layout comes back when an image opens.
	 */
	public void setStoredValues() {
		if (m_Img3DModule != null) {
			LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
			for (CView3d view : views) {
				int viewType = view.getViewType();
				if (viewType == ImageController.VIEW_SECTION) {
					setView(view, false, false);
					return;
				}
			}
		}
	}

	@Override
	public void resetView() {
		m_Controller.setGenerationState(false);
		m_Orientation.resetView();
		m_Orientation.cubeTurned();
		setDefaultLevels();

		if (m_RendererPanel != null) {
			m_ImageController.setDefaultRendValues();
			updateRendSliderValues();
			m_RendererPanel.updateImage();
			m_RendererPanel.updateViewOperations();
		}
		// Renderer button states are reset even when no renderer panel exists; only the renderer
		// values and image update above depend on it.
		resetRendererSwitchButtons();
		updateRendButtonStates();
		// The slice thickness of 3 is set on both the image controller and the plan controller so
		// that the two agree before the default view is applied.
		m_ImageController.setThickness(3);
		m_Controller.setThickness(3);
		m_Controller.setDefaultView();
		// Default grids: five cross-section panels in one row, and a single panel each for
		// panoramic and axial.
		m_PanelSS.setGridSize(5, 1);
		m_PanelPS.setGridSize(1, 1);
		m_PanelAS.setGridSize(1, 1);
		m_Controller.setGenerationState(m_InitDone); //make sure slice panel will get regenerated when needed

		// The cube-edit toggle and the controller's edit mode are cleared together so that the
		// button state matches the mode.
		m_EditCubeButton.setSelected(false);
		m_Controller.setCubeEditMode(false);
	}



	@Override
	public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders) {
		if (cview.getViewAttributes().size() == 0)
			return;
		View3d view = cview.getView3d();
		m_Controller.setGenerationState(false);
		// The three stored basis vectors become the rows of the cube rotation, and the stored
		// centre becomes the translation.
		m_Orientation.setRotation(new Vec3(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()),
				new Vec3(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()),
				new Vec3(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ())
		);
		m_Orientation.setTranslation(new Vec3(view.getCenterX(), view.getCenterY(), view.getCenterZ()));
		int type = Integer.valueOf(view.getViewType());
		// Annotation views keep the current gamma, window/level and sharpen; only other view types
		// change the image look.
		if (type != ImageController.VIEW_ANNOTATION) {
			double gamma = view.getViewGamma();
			// A gamma of 0 or below is treated as not stored and leaves the cube gamma unchanged.
			if (gamma > 0) {
				m_VoxelCube.setGammaValue(view.getViewGamma());
			}
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
			int sharpen = 0;
			if (viewAttr != null) {
				sharpen = viewAttr.getIntValue();
			}
			// Level and window are turned into a lookup range with integer division, e.g. level
			// 1000 and window 400 give 800..1200, and window 401 gives the same range. Negative
			// values skip the update and are only logged.
			if (setsliders && level >= 0 && window >= 0) {
				m_VoxelCube.updateLookupTable(level - window / 2, level + window / 2, gamma);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			} else if (setsliders) {
				System.out.println("VoxelCubeUI:setView:View has bad level and window values");
			}
		}
		// cubeTurned is called after rotation and translation are both set so that dependents see
		// the final orientation once.
		m_Orientation.cubeTurned();

		try {
			// Section, user and radiology views restore every panel; annotation views restore only
			// the panel group named by the second part of the view name.
			if (type != ImageController.VIEW_SECTION && type != ImageController.VIEW_USER && type != ImageController.VIEW_RADIOLOGY) {
				if (type == ImageController.VIEW_ANNOTATION) {
					// Annotation view names have the form number:key:..., so sp[1] is the panel
					// key, e.g. "3:CP:x" selects the panoramic branch through its trailing P.
					String[] sp = view.getViewName().split(":");
					String key = sp[1];
					if (key.endsWith("P")) { //panoramic view
						ViewAttrib viewAttrib = cview.getViewAttribute(1);
						m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());
						viewAttrib = cview.getViewAttribute(4, "CP");
						m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false);
						viewAttrib = cview.getViewAttribute(2);
						int min = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(3);
						int max = viewAttrib.getIntValue();
						m_Controller.setDataRange(min, max);
						viewAttrib = cview.getViewAttribute(5, "CP");
						m_Controller.adjustPanoramaDistance(viewAttrib.getDoubleValue(), false);
						viewAttrib = cview.getViewAttribute(6, m_PanelPS.getModuleKey());
						int panelCnt = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(7, m_PanelPS.getModuleKey());
						int rowCnt = viewAttrib.getIntValue();
						// A zero row count makes this division throw; the catch below then logs
						// the view and, for annotation views, shows the deprecated-view message.
						m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt);
					} else if (key.endsWith("C")) { //cross section view
						ViewAttrib viewAttrib = cview.getViewAttribute(1);
						m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());
						viewAttrib = cview.getViewAttribute(5, "CC");
						double distance = viewAttrib.getDoubleValue();
						viewAttrib = cview.getViewAttribute(9, "CC");
						double width = viewAttrib.getDoubleValue();
						m_Controller.adjustSection(distance, width, false);
						viewAttrib = cview.getViewAttribute(2);
						int min = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(3);
						int max = viewAttrib.getIntValue();
						m_Controller.setDataRange(min, max);
						viewAttrib = cview.getViewAttribute(6, m_PanelSS.getModuleKey());
						int panelCnt = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(7, m_PanelSS.getModuleKey());
						int rowCnt = viewAttrib.getIntValue();
						m_PanelSS.setGridSize(panelCnt / rowCnt, rowCnt);
						viewAttrib = cview.getViewAttribute(4, "CC");
						m_Controller.adjustSectionThickness(viewAttrib.getDoubleValue(), false);
						// Full cross-section mode is restored from id 25 when present and
						// otherwise reset to false, so an older view cannot leave a previous mode
						// active.
						viewAttrib = cview.getViewAttribute(25);
						if (viewAttrib != null) {
							m_Controller.setFullCrossSectionMode(viewAttrib.getIntValue() == 1);
						} else {
							m_Controller.setFullCrossSectionMode(false);
						}
					} else if (key.endsWith("A")) { //axial view
						ViewAttrib viewAttrib = cview.getViewAttribute(5, "CA");
						m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(), false);
						viewAttrib = cview.getViewAttribute(4, "CA");
						m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(), false, "CA");
						viewAttrib = cview.getViewAttribute(6, "CA");
						int panelCnt = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(7, "CA");
						int rowCnt = viewAttrib.getIntValue();
						m_PanelAS.setGridSize(panelCnt / rowCnt, rowCnt);
					}
				}
			} else {
				// Full restore: panoramic selection and thickness, section distance and width,
				// data range, then distances, thicknesses and the grids of all three panels.
				ViewAttrib viewAttrib = cview.getViewAttribute(1);
				m_Controller.setCurrentPanoramic(viewAttrib.getStringValue());
				viewAttrib = cview.getViewAttribute(4, "CP");
				m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false);

				viewAttrib = cview.getViewAttribute(5, "CC");
				double distance = viewAttrib.getDoubleValue();
				viewAttrib = cview.getViewAttribute(9, "CC");
				double width = viewAttrib.getDoubleValue();
				m_Controller.adjustSection(distance, width, false);

				viewAttrib = cview.getViewAttribute(2);
				int min = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(3);
				int max = viewAttrib.getIntValue();
				m_Controller.setDataRange(min, max);

				viewAttrib = cview.getViewAttribute(6, m_PanelSS.getModuleKey());
				int panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, m_PanelSS.getModuleKey());
				int rowCnt = viewAttrib.getIntValue();
				m_PanelSS.setGridSize(panelCnt / rowCnt, rowCnt);
				viewAttrib = cview.getViewAttribute(5, "CA");
				m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(), false);
				viewAttrib = cview.getViewAttribute(5, "CP");
				m_Controller.adjustPanoramaDistance(viewAttrib.getDoubleValue(), false);
				viewAttrib = cview.getViewAttribute(4, "CA");
				m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(), false, "CA");
				viewAttrib = cview.getViewAttribute(4, "CC");
				m_Controller.adjustSectionThickness(viewAttrib.getDoubleValue(), false);
				viewAttrib = cview.getViewAttribute(6, m_PanelPS.getModuleKey());
				panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, m_PanelPS.getModuleKey());
				rowCnt = viewAttrib.getIntValue();
				m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt);
				viewAttrib = cview.getViewAttribute(6, m_PanelAS.getModuleKey());
				panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, m_PanelAS.getModuleKey());
				rowCnt = viewAttrib.getIntValue();
				m_PanelAS.setGridSize(panelCnt / rowCnt, rowCnt);

				viewAttrib = cview.getViewAttribute(25);
				if (viewAttrib != null) {
					m_Controller.setFullCrossSectionMode(viewAttrib.getIntValue() == 1);
				} else {
					m_Controller.setFullCrossSectionMode(false);
				}

				// 3D settings are restored only for user views, only when a renderer exists, and
				// only when id 13 was stored; other views keep the current renderer state.
				ViewAttrib viewAttr = cview.getViewAttribute(13);
				int val;
				double dval;
				if (type == ImageController.VIEW_USER && m_RendererPanel != null && viewAttr != null) {
					val = viewAttr.getIntValue();
					setBrightness(val, true);
					viewAttr = cview.getViewAttribute(14);
					val = viewAttr.getIntValue();
					setContrast(val, true);
					viewAttr = cview.getViewAttribute(12);
					val = viewAttr.getIntValue();
					setThreshold(val, true);
					viewAttr = cview.getViewAttribute(11);
					val = viewAttr.getIntValue();
					setTransparency(val, true);
					viewAttr = cview.getViewAttribute(27);
					if (viewAttr != null) {
						val = viewAttr.getIntValue();
					} else {
						// Views saved without id 27 get render mode 2.
						val = 2; //default mode
					}
					m_ImageController.setRendMode(val);

					viewAttr = cview.getViewAttribute(15);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendRotation(dval);
					viewAttr = cview.getViewAttribute(16);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendTilt(dval);
					viewAttr = cview.getViewAttribute(17);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendScale(dval);
					viewAttr = cview.getViewAttribute(18);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendCut(dval);
					Vector3d translation = new Vector3d();
					viewAttr = cview.getViewAttribute(19);
					translation.x = viewAttr.getDoubleValue();
					viewAttr = cview.getViewAttribute(20);
					translation.y = viewAttr.getDoubleValue();
					viewAttr = cview.getViewAttribute(21);
					translation.z = viewAttr.getDoubleValue();
					m_ImageController.setRendTranslation(translation);
					if (m_RendererPanel != null) {
						m_RendererPanel.updateImage();
						m_RendererPanel.updateViewOperations();
					}
				}
			}
			// The sectional slice prefers the stored id 24 (a double under "CC") over the view's X
			// slice; a negative slice coordinate means "not stored" and leaves that slice
			// unchanged.
			ViewAttrib viewAttrib = cview.getViewAttribute(24, "CC");
			if (viewAttrib != null) {
				double slice = viewAttrib.getDoubleValue();
				m_Controller.setSectionalSlice(slice, false);
			} else if (view.getSliceX() >= 0) {
				double slice = view.getSliceX();
				m_Controller.setSectionalSlice(slice, false);
			}
			if (view.getSliceY() >= 0) {
				m_Controller.setPanoramicFocus(view.getSliceY(), false);
			}
			if (view.getSliceZ() >= 0) {
				m_Controller.setAxialSlice(view.getSliceZ(), false);
			}
		} catch (Exception e) {
			System.out.println("VIEW " + view.getViewName() + " id " + view.getViewID());
			e.printStackTrace(System.out);
			if (type == ImageController.VIEW_ANNOTATION) {
				JOptionPane.showMessageDialog(m_DialogOwner,
						ResImg3D.MSG_DEPRECATED_VIEW,
						ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE
				);
			}
		}

		// Callers that apply several views, or that re-enable generation themselves, pass false to
		// keep slices from regenerating here.
		if (adjustGenerationState) {
			m_Controller.setGenerationState(m_InitDone);
		}
	}

	/**
	 * Builds the split-pane layout and the control column and wires the sliders. It runs once from
	 * the constructor, and the order matters: the adjust panel creates the button panel, the
	 * dialogs and m_EditCubeButton that other methods use later.
	 */
	private void createGUI() {
		setLayout(new BorderLayout());

		m_PanelAS = new AxialScrollPanelPlan(m_VoxelCube, m_Orientation,
				this, m_Controller, "CA");
		// The axial and panoramic panels are registered to receive slice changes from the
		// controller.
		m_Controller.addSliceChangeListener(m_PanelAS);
		m_PanelSS = new SectionalScrollPanelPlan(m_VoxelCube, m_Orientation,
				this, m_Controller, "CC");
		m_PanelPS = new PanoramicScrollPanelPlan(m_VoxelCube, m_Orientation,
				this, m_Controller, "CP");
		m_Controller.addSliceChangeListener(m_PanelPS);
		// Axial on the left, panoramic on the right; the divider starts at 500 pixels until
		// setSizes applies the stored or computed layout.
		m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				m_PanelAS, m_PanelPS);
		m_UpperPanel.setOneTouchExpandable(true);
		m_UpperPanel.setDividerLocation(500);
		m_UpperPanel.setDividerSize(m_DividerSize);
		m_UpperPanel.setBorder(null);

		if (m_RendereringEnabled) {
			try {
				// Probing for the Java3D canvas class first means that a runtime without Java3D
				// only logs the error, and the renderer is then not registered for controller or
				// image events.
				Class.forName("javax.media.j3d.Canvas3D");
				m_Controller.addSliceChangeListener(m_RendererPanel);
				m_Controller.addModeChangeListener(m_RendererPanel);
				m_Controller.addAnnotationChangeListener(m_RendererPanel);
				m_Controller.addModelChangeListener(m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} catch (Throwable t) {
				System.out.println("Java3D Init Error");
				t.printStackTrace(System.out);
			}
		}
		if (m_RendererPanel != null) {
			// The restore action puts back the saved divider positions; the maximise action below
			// saves them and then collapses the other panes.
			m_ActionRestore = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					restore();
				}
			};
			m_ActionMaxR = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (!m_IsMaximized) {
						m_IsMaximized = true;
						m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
						m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
						m_CenterPanel.setDividerLocation(m_MinCenterLocation);
						m_LowerPanel.setDividerLocation(m_MinLowerLocation);
						m_RendererPanel.setIsMaximized(true);
						// The maximised canvas is a square of the centre pane height minus 8, e.g.
						// a height of 808 gives 800x800.
						int max = m_CenterPanel.getHeight() - 8;
						m_RendererPanel.setCanvasSize(new Dimension(max, max));
						m_RendererPanel.setIsMaximized(true);
						m_ShowRendButton.setSelected(true);
					}
				}
			};
			// The renderer itself is not added here: moduleChangePerformed moves the shared
			// renderer panel into m_PanelR when this screen becomes active.
			m_PanelR = createRendPanel(false);

			m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelR);
			// Zero minimum and maximum sizes on the renderer side let the divider move all the way
			// to either edge.
			m_LowerPanel.getRightComponent().setMaximumSize(
					new Dimension(0, 0)
			);
			m_LowerPanel.getRightComponent().setMinimumSize(
					new Dimension(0, 0)
			);
			m_LowerPanel.setOneTouchExpandable(true);
			m_LowerPanel.setDividerLocation(0.5);
			m_LowerPanel.setDividerSize(m_DividerSize);
			m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					m_UpperPanel, m_LowerPanel);

			// Clears the maximise buttons and then snaps a divider that lies within 50 pixels of
			// its maximum onto the maximum, e.g. with a maximum of 900 a drag to 860 becomes 900.
			// After snapping, the panel that now fills the upper area gets its maximise button
			// set.
			m_UpperPanelListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelPS.setButtonState(false);
					m_PanelAS.setButtonState(false);
					if (m_UpperPanel.getDividerLocation() > m_MaxUpperLocation - 50) {
						if (m_UpperPanel.getDividerLocation() != m_MaxUpperLocation) {
							m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
						}
						if (axialIsMaximized()) {
							m_PanelAS.setButtonState(true);
						} else if (panoramicIsMaximized()) {
							m_PanelPS.setButtonState(true);
						}
					}
				}
			};
			// Any move of the lower divider resets the renderer's maximised flag. A position near
			// the right edge snaps fully, hides the 3D section and deselects the renderer button;
			// otherwise the button is reselected unless the centre divider hides the lower row.
			m_LowerPanelListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelSS.setButtonState(false);
					m_PanelPS.setButtonState(false);
					m_PanelAS.setButtonState(false);
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized = false;
					if (m_LowerPanel.getDividerLocation() > m_MaxLowerLocation - 50) {
						if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
							m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
						}
						m_ShowRendButton.setSelected(false);
						m_PanelFiFo.close(5);
						if (crossSecIsMaximized()) {
							m_PanelSS.setButtonState(true);
						}
					} else {
						if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation) {
							m_ShowRendButton.setSelected(true);
						}
						if (rendIsMaximized()) {
							m_RendererPanel.setIsMaximized(true);
							m_IsMaximized = true;
						}
					}
				}
			};
			// Mirrors the lower listener for the vertical split: only the exact maximum position
			// counts as "upper row fills the screen", with no 50-pixel snap.
			m_CenterPanelListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelSS.setButtonState(false);
					m_PanelPS.setButtonState(false);
					m_PanelAS.setButtonState(false);
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized = false;
					if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
						m_ShowRendButton.setSelected(false);
						m_PanelFiFo.close(5);
						if (axialIsMaximized()) {
							m_PanelAS.setButtonState(true);
						} else if (panoramicIsMaximized()) {
							m_PanelPS.setButtonState(true);
						}
					} else {
						if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
							m_ShowRendButton.setSelected(true);
						}
						if (crossSecIsMaximized()) {
							m_PanelSS.setButtonState(true);
						} else if (rendIsMaximized()) {
							m_RendererPanel.setIsMaximized(true);
							m_IsMaximized = true;
						}
					}
				}
			};
		} else {
			// Without a renderer the cross-section panel sits directly under the upper row, and no
			// divider listeners are created.
			m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelSS);
			m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		}
		m_CenterPanel.setOneTouchExpandable(true);
		m_CenterPanel.setDividerLocation(460);
		m_CenterPanel.setDividerSize(m_DividerSize);
		add(m_CenterPanel, BorderLayout.CENTER);

		controls = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		controls.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
		Border outer = BorderFactory.createEmptyBorder(0, 5, 0, 5);
		controls.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		add(controls, BorderLayout.EAST);
		// closedSum adds a fixed height per section header (36 each for four sections, 26 for
		// implant, 46 for 3D), giving 170 without a renderer and 216 with one; the FIFO receives
		// it through setClosedSize.
		int closedSum = 0;

	    m_AdjustPanel = createAdjustPanel();
		m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_ADJUST, true);
		// Clicking a section header closes an open section, and opens a closed one only when the
		// cube has data, so sections stay shut before an image loads.
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_AdjustPanel.isVisible()) {
					m_PanelFiFo.close(0);
				} else if (m_VoxelCube.dataAvailable()) {
					m_PanelFiFo.open(0);
				}
			}

		});
	    // The header's fourth child is cast to JLabel and registered with the FIFO under index 0
	    // together with the content panel.
	    m_PanelFiFo.addElement(0, m_AdjustPanel, (JLabel)m_AdjustLabelPanel.getComponent(3));
	    m_AdjustPanel.setVisible(false);
	    controls.add(m_AdjustLabelPanel);
	    controls.add(Box.createVerticalStrut(8));
	    controls.add(m_AdjustPanel);
	    controls.add(Box.createVerticalStrut(10));
	    closedSum += 36;

		m_AnnotationPanel = createAnnotationPanel();
		m_AnnotationLabelPanel = getLabelPanel(ResImg.L_ANNOTATIONS, true);
		m_AnnotationLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_AnnotationPanel.isVisible()) {
					m_PanelFiFo.close(1);
				} else if (m_VoxelCube.dataAvailable()) {
					m_PanelFiFo.open(1);
				}
			}
		});
		m_PanelFiFo.addElement(1, m_AnnotationPanel, (JLabel)m_AnnotationLabelPanel.getComponent(3));
		m_AnnotationPanel.setVisible(false);
	    controls.add(m_AnnotationLabelPanel);
	    controls.add(Box.createVerticalStrut(8));
	    controls.add(m_AnnotationPanel);
	    controls.add(Box.createVerticalStrut(10));
	    closedSum += 36;

	    m_PanLabelPanel = getLabelPanel(ResImg3D.L_PANORAMIC, false);

	    // The panorama editor supplies its own panel and listens for mode changes so that it can
	    // react when the controller switches modes.
	    m_PanoramaEditor = new PanoramaEditor(m_Controller);
	    m_PanPanel = m_PanoramaEditor.getPanel();
	    m_PanLabelPanel.addMouseListener(new MouseAdapter() {
	    	@Override
	    	public void mousePressed(MouseEvent me) {
	    		if (m_PanPanel.isVisible()) {
					m_PanelFiFo.close(2);
	    		} else if (m_VoxelCube.dataAvailable()) {
	    			m_PanelFiFo.open(2);
				}
				}

	    });
	  	m_PanelFiFo.addElement(2, m_PanPanel, (JLabel)m_PanLabelPanel.getComponent(3));
	    m_PanPanel.setVisible(false);
	    m_Controller.addModeChangeListener(m_PanoramaEditor);
	    controls.add(m_PanLabelPanel);
	    controls.add(Box.createVerticalStrut(8));
	    controls.add(m_PanPanel);
	    controls.add(Box.createVerticalStrut(10));
	    closedSum += 36;

	    // The nerve editor is registered as a mode listener before its panel is added.
	    m_NerveEditor = new NerveEditor(m_DialogOwner, m_Controller);
	    m_Controller.addModeChangeListener(m_NerveEditor);

	    m_NerveLabelPanel = getLabelPanel(ResImg3D.L_NERVE, false);
	    m_NervePanel = m_NerveEditor.getPanel();
	    m_NerveLabelPanel.addMouseListener(new MouseAdapter() {
	    	@Override
	    	public void mousePressed(MouseEvent me) {
	    		if (m_NervePanel.isVisible()) {
					m_PanelFiFo.close(3);
	    		} else if (m_VoxelCube.dataAvailable()) {
	    			m_PanelFiFo.open(3);
				}
				}

	    });
	  	m_PanelFiFo.addElement(3, m_NervePanel, (JLabel)m_NerveLabelPanel.getComponent(3));
	  	controls.add(m_NerveLabelPanel);
	  	controls.add(Box.createVerticalStrut(8));
	  	controls.add(m_NervePanel);
	  	m_NervePanel.setVisible(false);
	  	controls.add(Box.createVerticalStrut(10));
	  	closedSum += 36;

	  	// The implant editor receives this screen as well as the cube and controller.
	  	m_ImplantEditor = new ImplantEditor(m_DialogOwner, m_VoxelCube, m_Controller, this, m_RendereringEnabled);

	  	m_ImplantLabelPanel = getLabelPanel(ResImg.L_IMPLANT, false);
	    m_ImplantPanel = m_ImplantEditor.getPanel();
	    m_ImplantLabelPanel.addMouseListener(new MouseAdapter() {
	    	@Override
	    	public void mousePressed(MouseEvent me) {
	    		if (m_ImplantPanel.isVisible()) {
					m_PanelFiFo.close(4);
	    		} else if (m_VoxelCube.dataAvailable()) {
	    			m_PanelFiFo.open(4);
				}
				}

	    });
	    m_PanelFiFo.addElement(4, m_ImplantPanel, (JLabel)m_ImplantLabelPanel.getComponent(3));
	  	controls.add(m_ImplantLabelPanel);
	  	controls.add(Box.createVerticalStrut(8));
	  	controls.add(m_ImplantPanel);

	  	m_ImplantPanel.setVisible(false);
	  	closedSum += 26;

	  	// The 3D control section exists only when a renderer panel was given, so FIFO index 5 is
	  	// unregistered otherwise.
	  	if (m_RendererPanel != null) {
		  	controls.add(Box.createVerticalStrut(10));
		  	m_RendLabelPanel = getLabelPanel(ResImg3D.L_3D, false);
		    m_RendPanel = createRendCntlPanel(false);
		    m_RendLabelPanel.addMouseListener(new MouseAdapter() {
		    	@Override
		    	public void mousePressed(MouseEvent me) {
		    		if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(5);
		    		} else if (m_VoxelCube.dataAvailable()) {
		    			m_PanelFiFo.open(5);
					}
					}

		    });
		    m_PanelFiFo.addElement(5, m_RendPanel, (JLabel)m_RendLabelPanel.getComponent(3));
		  	m_RendPanel.setVisible(false);
		  	controls.add(m_RendLabelPanel);
		  	controls.add(Box.createVerticalStrut(8));
		  	controls.add(m_RendPanel);
		  	controls.add(Box.createVerticalStrut(10));
		  	closedSum += 46;
		}
	  	m_PanelFiFo.setClosedSize(closedSum);
	  	controls.add(Box.createVerticalGlue());

	  	// Moving the window slider rebuilds the lookup table from the new window and the cube's
	  	// current level, then notifies the image controller; the level listener does the reverse.
	  	m_WindowSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int window = updateWindowLabel();
				int level = m_VoxelCube.getLevelValue();
				m_VoxelCube.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();
			}
	  	};
	  	m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

	  	m_LevelSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int level = updateLevelLabel();
				int window = m_VoxelCube.getWindowValue();
				m_VoxelCube.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();
			}
		};
		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

		// Sharpen goes only to the image controller; it does not change the cube lookup table.
		m_SharpenSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int sharpen = updateSharpenLabel();
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			}
		};
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

		// Slider values are cube values divided by 16, the same scaling that imageChangePerformed
		// uses when it reloads the sliders.
		setWindow(VoxelCube.DEFAULT_WINDOW / 16);
		setLevel(VoxelCube.DEFAULT_LEVEL / 16);
		setSharpen(VoxelCube.DEFAULT_SHARPEN);
		// The FIFO's maximum height comes from the module's m_VoxelCubeUI, which must already be
		// laid out for this size to be useful.
		m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight());

		// The freeze toggle passes its state to the controller and stores it as local setting 505
		// (1 for selected, 0 otherwise), then reads the setting back with a default of 0 and
		// prints it.
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
		    	System.out.println("ImplantUI:FreezeButton:isSelected:"+m_FreezeButton.isSelected());
				m_Controller.freezeSurfaceScan(m_FreezeButton.isSelected());

				//save the settings locally that the surface scan is locked
				System.out.println("ImplantUI:FreezeButton:setting local setting:"+(m_FreezeButton.isSelected() ? 1 : 0));
				m_Img3DModule.setLocalSettingValue(505, m_FreezeButton.isSelected() ? 1 : 0); //1 for true
				//QUERY the value
				CLocalSettings m_CLocalSettings = m_ImageController.getModule().m_CLocalSettings;
				int locked = CLocalSettings.getIntVal(505, 0/*no locked as default*/);

				System.out.println("FREEZE SURFACE SCAN:"+locked);
			}
		};

		m_FreezeButton = (JToggleButton) createTbButton(action,
				ResImg3D.loadIcon("i_lock.png"), ResImg3D.loadIcon("i_lock_s.png"), ResImg3D.loadIcon("i_lock_h.png"),
				"Freeze surface scan", true, true);
		m_FreezeButton.setSelected(false);
		// Each insertion goes to the front, so the list starts with the annotations label, then
		// the text, arrow and freeze buttons, followed by anything already in the list.
		m_ButtonList.add(0, m_FreezeButton);
		m_ButtonList.add(0, m_DrawArrowButton);
		m_ButtonList.add(0, m_DrawTextButton);
		m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS));
	}

	/********************** utility methods **********************/

	private void closeAllPanels() {
		m_PanelFiFo.close(0);
		m_PanelFiFo.close(1);
		m_PanelFiFo.close(2);
		m_PanelFiFo.close(3);
		m_PanelFiFo.close(4);
		m_PanelFiFo.close(5);
	}

	/**
	 * Opens the 3D section first and then the adjust section whenever an image becomes visible.
	 */
	private void openDefaultPanels() {
		m_PanelFiFo.open(5);
		m_PanelFiFo.open(0);
	}

	@Override
	public PlanActionController getController() {
		return m_Controller;
	}

	public void addAnnotationListener(AnnotationChangeListener listener) {
		m_Controller.addAnnotationChangeListener(listener);
	}

	/**
	 * The superclass handles the event first. Then event ids pick the reaction: editor dialogs,
	 * renderer annotation hiding, layout maximise and restore, or saving the show/hide defaults.
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);

		int id = event.getID();
		boolean on = event.on();
		// When mode 32 turns on, the annotation toggles and the cube-edit toggle are cleared so
		// that only one interaction stays active.
		if (id == 32) {
			if (on) {
				unselectAnnotationButtons();
				m_EditCubeButton.setSelected(false);
			}
		} else if (id == 21) {
			m_NerveEditor.openPropertiesDlg();
		} else if (id == 22) {
			m_ImplantEditor.openPropertiesDlg();
		} else if (id == 20) {
			//do nothing by now
		} else if (id == 25) {
			// When mode 25 turns off and the renderer holds a cropped raw image, all renderer
			// annotations are hidden.
			if (!on  && m_RendererPanel.getCropRawImage() != null) {
				hideAllRendAnnotations();
			}
		} else if (id == 40) {	//maximize panoramic
			// Layout events are acted on only when the source controller's key equals this
			// screen's key, because other screens raise the same ids. The current dividers are
			// saved so that id 46 can restore them.
			ActionController ac = (ActionController) event.getSource();
			if (ac.getUIKey().equals(getUIKey())) {
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				if (m_RendererPanel != null) {
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					if (m_Img3DModule.m_NewRenderingEnabled) {
						m_RendererPanel.setVisible(false);
					}
				}
				// Panoramic maximise: the centre divider goes to its maximum so the upper row
				// fills the height, and the upper divider goes to its minimum so the right-hand
				// panoramic panel fills the width.
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_UpperPanel.setDividerLocation(m_MinUpperLocation);
			}
		} else if (id == 37) {	//maximize axial
			ActionController ac = (ActionController) event.getSource();
			if (ac.getUIKey().equals(getUIKey())) {
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				if (m_RendererPanel != null) {
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					if (m_Img3DModule.m_NewRenderingEnabled) {
						m_RendererPanel.setVisible(false);
					}
				}
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
			}
		} else if (id == 41) {	//maximize cross section
			ActionController ac = (ActionController) event.getSource();
			if (ac.getUIKey().equals(getUIKey())) {
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				if (m_RendererPanel != null) {
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					if (m_Img3DModule.m_NewRenderingEnabled) {
						m_RendererPanel.setVisible(false);
					}
				}
				// Cross-section maximise: the centre divider goes to its minimum and, with a
				// renderer, the lower divider to its maximum, which collapses the 3D pane.
				m_CenterPanel.setDividerLocation(m_MinCenterLocation);
				if (m_RendererPanel != null) {
					m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
				}
			}
		} else if (id == 46) {	//restore layout
			ActionController ac = (ActionController) event.getSource();
			if (ac.getUIKey().equals(getUIKey())) {
				m_IsMaximized = false;
				m_PanelSS.setButtonState(false);
				m_PanelPS.setButtonState(false);
				m_PanelAS.setButtonState(false);
				// A saved position at either extreme would restore a collapsed pane, so it is
				// replaced by half the centre pane size, e.g. a height of 900 gives 450.
				if (m_PrevCenterLocation == m_MaxCenterLocation ||
						m_PrevCenterLocation == m_MinCenterLocation) {
					m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
				}
				if (m_PrevUpperLocation == m_MaxUpperLocation ||
						m_PrevUpperLocation == m_MinUpperLocation) {
					m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
				}
				m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
				m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(true);
					m_PanelFiFo.open(5);
				    if (m_PrevLowerLocation == m_MaxLowerLocation ||
				    		m_PrevLowerLocation == m_MinLowerLocation) {
						// The lower default is the width divided by 1.4, e.g. a width of 1400 puts
						// the divider at 1000.
						m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
					}
					m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
				}
			}
		} else if (id == 47) {	//save show/hide settings as default
			// The show/hide dialog values pass through the cross-section panel's mirror mapping
			// and are saved as local setting 19, which image event 8 and createButtonPanel read
			// back with a default of 1023.
			int val = m_ShowHideDlg.getValues();
			val = m_PanelSS.getMirrorValue(val);
			m_Img3DModule.setLocalSettingValue(19, val);
		}
	}

	/**
	 * Handles zoom (1), overlay visibility (2) and module switches (3); a switch concludes every
	 * editor and resets edit state before deciding whether this screen gained or lost focus.
	 */
	public void moduleChangePerformed(ModuleChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if (id == 1) {
			m_Controller.setZoomMode(event.on());
		} else if (id == 2) {
			m_Controller.showOverlay(on);
			// Hiding the overlay also clears the text and arrow toggles so they do not stay
			// selected with nothing shown.
			if (!on) {
				m_DrawArrowButton.setSelected(false);
				m_DrawTextButton.setSelected(false);
			}
		} else if (id == 3) {
			m_NerveEditor.conclude();
			m_ImplantEditor.conclude();
			m_PanoramaEditor.conclude();
			unselectAnnotationButtons();
			m_Controller.setDefaultEditState();
			m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
			m_CurrentModel2D = null;
			String moduleKey = event.getModuleKey();
			// One renderer panel is shared between screens: it is added to m_PanelR and given the
			// maximise buttons when this key becomes active, and removed again, with generation
			// off, when another module takes over.
			if (m_RendereringEnabled) {
				if (getUIKey().equals(moduleKey)) {
					m_PanelR.add(m_RendererPanel);
					m_RendererPanel.setGenerationState(getUIKey());
					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
					// Generation resumes only when the cube has data.
					m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
					resetRendererSize();
					// The first visit applies stored sizes once; later visits keep whatever layout
					// the user left.
					if (m_FirstVisit) {
						setSizes();
						m_FirstVisit = false;
					}
					updateRendButtonStates();
					updateRendSliderValues();
					onShowAll();
					if (m_Threshold1Slider != null) {
						m_Threshold1Slider.requestFocus();
					}
				} else {
					m_Controller.setGenerationState(false);
					m_RendererPanel.removeMaximizeButton(
							m_ActionMaxR, m_ActionRestore);
					m_PanelR.remove(m_RendererPanel);
					m_RendererPanel.setShowCrossSection(false);
					if (moduleKey == "E" || moduleKey == "T") {
						m_RendererPanel.setShowPanoramic(false);
						m_RendererPanel.setShowAxial(false);
						m_RendererPanel.doUpdate();
					}
				}
			} else {
				if (getUIKey().equals(moduleKey)) {
					m_Controller.setGenerationState(true);
					if (m_FirstVisit) {
						// Without a renderer the saved positions are seeded from the pane size
						// while they are still negative, so setSizes has usable values.
						if (m_PrevCenterLocation < 0) {
							m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
							m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
							m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
						}
						setSizes();
						m_FirstVisit = false;
					}
				} else {
					m_Controller.setGenerationState(false);
				}
			}
		}
	}

	/**
	 * Dispatches image events: 1 refreshes annotations, 4 saves the current view and dividers, 3
	 * clears, 2 loads a new image, 8 marks initialisation done, 5 resets cursors and 6 reloads the
	 * slider values.
	 */
	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		if (id == 1) {
			setCurrentModel2D(null);
			updateViews();
		} else if (id == 4) {
			// Saves the current orientation as a section view named ":C" without renderer
			// attributes; setStoredValues reapplies it on the next load.
			CView3d view = new CView3d(m_Orientation.getView(this));
			view.setViewName(":" + getUIKey());
			view.setViewType(ImageController.VIEW_SECTION);
			view.setViewAttributes(getViewAttributes(view.getViewID(), false));
			m_ImageController.addVoxelCubeView(view, ImageController.VIEW_SECTION);

			// A divider location of -1 means no size has been laid out yet, so nothing is stored.
			// Settings 26, 27 and 28 hold the centre, upper and lower dividers that setSizes reads
			// back.
			int location = m_CenterPanel.getDividerLocation();
			if (location > -1) { //otherwise no sizes available
				m_Img3DModule.setLocalSettingValue(26, location);
			}
			location = m_UpperPanel.getDividerLocation();
			if (location > -1) {
				m_Img3DModule.setLocalSettingValue(27, location);
			}
			if (m_LowerPanel != null) {
				location = m_LowerPanel.getDividerLocation();
				if (location > -1) {
					m_Img3DModule.setLocalSettingValue(28, location);
				}
			}
		} else if (id == 3) {
			m_Controller.clearData();
			closeAllPanels();
		} else if (id == 2) {
			if (m_RendererPanel != null) {
				updateRendButtonStates();
			}
			// Cube window and level are divided by 16 to match the slider scale before the image
			// is shown.
			int window = m_VoxelCube.getWindowValue() / 16;
			int level = m_VoxelCube.getLevelValue() / 16;
			setWindow(window);
			setLevel(level);
			setSharpen(m_ImageController.getSharpen());
			setImageVisible();

			CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
			// The freeze state is read from local setting 505, with 0 when unset, and passed on to
			// the controller so the toggle and the controller match.
			int locked = CLocalSettings.getIntVal(505, 0/*no locked as default*/);
			if(locked == 1)
				m_FreezeButton.setSelected(true);
			else
				m_FreezeButton.setSelected(false);

			System.out.println("ImplantUI:OPEN_IMAGE:SURFACE_SCAN_LOCKED:"+locked+":"+m_FreezeButton.isSelected());
			m_Controller.freezeSurfaceScan(m_FreezeButton.isSelected());

		} else if (id == 8) {
			// From here on the reset and restore paths switch generation back on, and the
			// cross-section mirror value is loaded from setting 19 (default 1023).
			m_InitDone = true;
			m_ShowHideDlg.setValues();
			CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
			m_PanelSS.setMirrorValue(CLocalSettings.getIntVal(19,1023));
		} else if (id == 5) {
			resetCursor();
		} else if (id == 6) {
			// Same slider reload as event 2, but the controller recomputes its lookup instead of
			// the image being reopened.
			int window = m_VoxelCube.getWindowValue() /
					16;
			int level = m_VoxelCube.getLevelValue() /
					16;
			setWindow(window);
			setLevel(level);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged();
		}
	}

	/**
	 * When not maximised, the canvas gets the space right of and below the saved dividers minus 30
	 * pixels, e.g. width 1400 with the lower divider at 1000 gives a width of 370.
	 */
	private void resetRendererSize() {
		if (m_IsMaximized) {
			int max = m_CenterPanel.getHeight() - 8;
			m_RendererPanel.setCanvasSize(new Dimension(max, max));
			m_RendererPanel.setIsMaximized(true);
		} else {
			int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
			int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
			m_RendererPanel.setCanvasSize(new Dimension(w, h));
			m_RendererPanel.setIsMaximized(false);
		}
	}

	private void restore() {
		// Saved positions below zero mean no layout has been saved yet; they are replaced by half
		// the height, half the width and width / 1.4 before the canvas size is computed.
		if (m_PrevCenterLocation < 0) { //prevent zero size window
			m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
			m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
			m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
		}
		m_IsMaximized = false;
		int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
		int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
		m_RendererPanel.setCanvasSize(new Dimension(w, h));
		m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
		m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
		m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
		m_RendererPanel.setIsMaximized(false);
	}

	/**
	 * Applies stored or default divider positions and attaches the resize and divider listeners.
	 * It does nothing while the centre pane has zero height, so callers before layout are
	 * harmless.
	 */
	public void setSizes() {
		int height = m_CenterPanel.getHeight();
		int width = m_CenterPanel.getWidth();
		if (height > 0) { //prevent zero size window
			setDividerLocations();
			if (m_PrevCenterLocation < 0) {
				m_PrevCenterLocation = height / 2;
				m_PrevUpperLocation = width / 2;
				m_PrevLowerLocation = (int)(width / 1.4);
			}
			CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
			// Settings 27, 26 and 28 default to half the width, half the height and width / 1.4;
			// the setLastDividerLocation calls give one-touch expand the saved positions to return
			// to.
			int upper = CLocalSettings.getIntVal(27, width/2);
			m_UpperPanel.setDividerLocation(upper);
			m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);

			CLocalSettings m_CLocalSettings1 = m_Img3DModule.m_CLocalSettings;
			int center = CLocalSettings.getIntVal(26, height/2);
			// A centre divider stored at its maximum means the lower row was hidden, so the 3D
			// button and section are closed to match.
			if (center == m_MaxCenterLocation) {
				m_ShowRendButton.setSelected(false);
				m_PanelFiFo.close(5);
			}
			m_CenterPanel.setDividerLocation(center);
			m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
			m_CenterPanel.addComponentListener(new ResizeAdapter());

			if (panoramicIsMaximized()) {
				m_PanelPS.setButtonState(true);
			} else if (axialIsMaximized()) {
				m_PanelAS.setButtonState(true);
			}
			if (m_RendererPanel != null) {
				CLocalSettings m_CLocalSettings2 = m_Img3DModule.m_CLocalSettings;
				int lower = CLocalSettings.getIntVal(28, (int)(width / 1.4));
				if (lower == m_MaxLowerLocation) {
					m_ShowRendButton.setSelected(false);
					m_PanelFiFo.close(5);
				}
				m_LowerPanel.setDividerLocation(lower);
				m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
				m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
				if (crossSecIsMaximized()) {
					m_PanelSS.setButtonState(true);
				} else if (rendIsMaximized()) {
					m_IsMaximized = true;
					m_RendererPanel.setIsMaximized(true);
					m_ShowRendButton.setSelected(true);
				}

				m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
				m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
			} else {
				// Without a renderer a centre divider at its minimum means the cross-section fills
				// the screen, so its maximise button is set.
				if (center == m_MinCenterLocation) {
					m_PanelSS.setButtonState(true);
				}
			}

			//force a new layout while initialization is not done
			if (!m_InitDone) {
				revalidate();
			}
		}
	}



	/**
	 * Clears explicit cursors on this panel and on the three slice panels so that they inherit the
	 * default again.
	 */
	private void resetCursor() {
		setCursor(null);
		m_PanelSS.setCursor(null);
		m_PanelPS.setCursor(null);
		m_PanelAS.setCursor(null);
	}

	@Override
	protected void setImageVisible() {
		if (m_VoxelCube.dataAvailable()) {
			m_Controller.setGenerationState(false);
			double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm(); //check for new image
			if (pixelSize > 0 && pixelSize != m_PixelSize) { //check for new image
				m_PixelSize = pixelSize;
			}
			setSizes();
			m_Controller.resetData();
			setStoredValues();
			updateViews();
			openDefaultPanels();
			m_Controller.setGenerationState(m_InitDone && m_Selected);
		}
	}

	@Override
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState();
	}

	@Override
	public void updateViews() {
		LinkedList<CAnnotation> annos = m_VoxelCube.getCImage().getCAnnotations();
		Hashtable<CView3d,CAnnotation> annotations = new Hashtable<CView3d,CAnnotation>();
		LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
		m_Controller.setViews(views);
		for (CView3d view : views) {
			if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
				String[] sp = view.getViewName().split(":");
				// Names with fewer than three parts are only logged and skipped.
				if (sp.length > 2) {
					String moduleKey = sp[1];
					if (moduleKey.startsWith("C")) {
						int annoNum = Integer.parseInt(sp[0]);
						CAnnotation numbered = null;
						for (CAnnotation anno : annos) {
							if (anno.getAnnotationNumber() == annoNum &&
									anno.getStatus() != 3) {
								numbered = anno;
								break;
							}
						}
						// Views whose annotation is missing or has status 3 are left out of the
						// map and logged.
						if (numbered != null) {
							annotations.put(view, numbered);
						} else {
							System.out.println("VoxelCubeUI:setCImage:annotation number not found:" + annoNum);
						}
					}
				} else {
					System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
				}
			}
		}
		m_Controller.setAnnotations(annotations);
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}

	@Override
	public SlicePanel getPanel(Object dir) {
		return null;
	}

	@Override
	public int getSlice(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			// The sectional slice is a double and is rounded half up, e.g. 12.5 gives 13 and 12.4
			// gives 12.
			return (int)(m_PanelSS.getSlice() + 0.5);
		} else if (dir == CubeOrientation.DIR_Y) {
			return m_PanelPS.getSlice();
		} else if (dir == CubeOrientation.DIR_Z) {
			return m_PanelAS.getSlice();
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getHelpCode() {
		return 570;
	}

	/****************************** button panels *********************************/



	LinkedList m_ButtonList = new LinkedList();
	@Override
	public LinkedList getButtonList() {
		return m_ButtonList;
	}

	/**
	 * Creates the data-range, show/hide, renderer and cube-edit buttons and the two dialogs they
	 * open; resetView and onShowRenderer rely on the fields assigned here.
	 */
	private void createButtonPanel() {
		Action action = null;
    	boolean isModeButton = false;
 		boolean toggleButton = true;

 		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

 		/**************** changeCube *****************/
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCubeDividerDialog(e);
			}
		};
		AbstractButton button = createButton(action,
				ResImg3D.loadIcon("i_define_cube_range.png"), ResImg3D.loadIcon("i_define_cube_range_s.png"),
				ResImg3D.loadIcon("i_define_cube_range_h.png"), ResImg3D.L_DATA_RANGE, isModeButton, toggleButton);
		buttonList.add(button);

		// The cube divider dialog is created once and reused on every click of the data-range
		// button.
		m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller);

		/**************** showHideSettings *****************/
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCursorEditDialog(e);
			}
		};
		button = createButton(action,
				ResImg3D.loadIcon("i_orient_line_dlg.png"), ResImg3D.loadIcon("i_orient_line_dlg_s.png"),
				ResImg3D.loadIcon("i_orient_line_dlg_h.png"), ResImg3D.L_SHOW_SETTINGS, isModeButton, toggleButton);
		buttonList.add(button);


		CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
		// The show/hide dialog starts from local setting 19, with 1023 when unset.
		m_ShowHideDlg = new ShowHideSettingsSecDlg(
				m_DialogOwner, m_Controller, true,
				CLocalSettings.getIntVal(19, 1023)
		);

		/****************** show3dImage *********************/
		isModeButton = true;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowRenderer(((AbstractButton) e.getSource()).isSelected());
			}
		};
		isModeButton = false;
		button = createButton(action,
				ResImg3D.loadIcon("i_3D_view.png"), ResImg3D.loadIcon("i_3D_view_s.png"), ResImg3D.loadIcon("i_3D_view_h.png"),
				ResImg3D.L_SHOW_HIDE_RENDERER, isModeButton, toggleButton);
		// The renderer toggle starts selected and is stored in m_ShowRendButton even when
		// rendering is disabled and it is left out of the panel.
		button.setSelected(true);
		if (m_RendereringEnabled) {
			buttonList.add(button);
		}
		m_ShowRendButton = (JToggleButton)button;

		/****************** m_EditCubeButton *********************/
		action = new AbstractAction() {
			// Turning cube editing on or off clears the annotation toggles first so that the two
			// modes do not overlap.
			public void actionPerformed(ActionEvent e) {
				unselectAnnotationButtons();
				m_Controller.setCubeEditMode(((AbstractButton) e.getSource()).isSelected());
			}
		};
		isModeButton = false;
		button = (JToggleButton) createButton(action,
				ResImg3D.loadIcon("i_edit_cube_pos.png"), ResImg3D.loadIcon("i_edit_cube_pos_s.png"), ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
				ResImg3D.TIP_MOVE_ROTATE_VOLUME, isModeButton, toggleButton);
		button.setSelected(false);
		buttonList.add(button);

		m_EditCubeButton = (JToggleButton)button;
		/*******************************************/

        int buttonsPerRow = 2;
		// Buttons are laid out two per row in the shared button panel.
		UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
		m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	}

	/**
	 * Builds the window, level and sharpen sliders side by side with 2-pixel gaps, then the button
	 * panel below them; the window and level sliders are inverted.
	 */
	private JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel wpanel = createSliderPanel(
				"d_contrast.png", m_WindowSlider, m_WindowLabel);
		JPanel lpanel = createSliderPanel(
				"d_brightness.png", m_LevelSlider, m_LevelLabel);
		JPanel spanel = createSliderPanel(
				"d_transparency.png", m_SharpenSlider, m_SharpenLabel);
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);
		m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(
				new Dimension(2, 0)
		));
		panel.add(lpanel);
		panel.add(Box.createRigidArea(
				new Dimension(2, 0)
		));
		panel.add(spanel);
		adjustPanel.add(panel);

		createButtonPanel();
		adjustPanel.add(Box.createRigidArea(
				new Dimension(0, 14)
		));
		adjustPanel.add(m_ButtonPanel);
		m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return adjustPanel;
	}

	/**
	 * Four annotation toggles pass modes 4 to 7 (text, arrow, rectangle, ellipse) to the module,
	 * the same numbers that onMeasureMode below dispatches.
	 */
	private JPanel createAnnotationPanel() {
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setOpaque(false);
		annoPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		annoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		/********************* drawText ***************/
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton) e.getSource(), 4);
			}
		};
		m_DrawTextButton = (JToggleButton) createTbButton(action,
				ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.loadIcon("i_draw_text_s.png"),
				ResImg.TIP_DRAW_TEXT, isModeButton, toggleButton);
		buttonList.add(m_DrawTextButton);

		/********************* drawArrow *************/
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton) e.getSource(), 5);
			}
		};
		m_DrawArrowButton = (JToggleButton) createButton(action,
				ResImg3D.loadIcon("i_arrow_text.png"), ResImg3D.loadIcon("i_arrow_text_s.png"),
				ResImg3D.loadIcon("i_arrow_text_h.png"), ResImg.TIP_DRAW_ARROW, isModeButton, toggleButton);
		buttonList.add(m_DrawArrowButton);

		/********************* drawRectangle *********/
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton) e.getSource(), 6);
			}
		};
		m_DrawRectButton = (JToggleButton) createButton(action,
				ResImg.loadIcon("i_draw_rectangle.png"), ResImg.loadIcon("i_draw_rectangle_s.png"),
				ResImg.loadIcon("i_draw_rectangle_h.png"), ResImg.TIP_DRAW_RECT, isModeButton, toggleButton);
		buttonList.add(m_DrawRectButton);

		/********************* drawEllipse ***********/
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton) e.getSource(), 7);
			}
		};
		m_DrawEllipseButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_draw_ellipse.png"),
				ResImg.loadIcon("i_draw_ellipse_s.png"), ResImg.loadIcon("i_draw_ellipse_h.png"),
				ResImg.TIP_DRAW_ELLIPSE, isModeButton, toggleButton);
		buttonList.add(m_DrawEllipseButton);

       int buttonsPerRow = 2;
        if (UITools.isInSmallYMode()) {
	       buttonsPerRow = 2;
        }

		JPanel buttonPanel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	    annoPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		return annoPanel;
	}


	/**
	 * Showing the renderer reopens dividers that sit at their maximum, using the saved positions
	 * or half-height and width / 1.4 when the saved ones are also at maximum. Hiding it saves the
	 * lower divider and pushes it fully right. Either way the maximise flags and buttons are
	 * cleared first.
	 */
	private void onShowRenderer(boolean show) {
		m_RendererPanel.setIsMaximized(false);
		m_IsMaximized = false;
		m_PanelSS.setButtonState(false);
		m_PanelPS.setButtonState(false);
		m_PanelAS.setButtonState(false);
		if (show) {
			if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
				if (m_PrevCenterLocation == m_MaxCenterLocation) {
					m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
				}
				m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
			}
			if (m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
				if (m_PrevLowerLocation == m_MaxLowerLocation) {
					m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
				}
				m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
			}
			m_PanelFiFo.open(5);
			m_RendPanel.setVisible(true);
			if (m_Img3DModule.m_NewRenderingEnabled) {
				m_RendererPanel.setVisible(true);
			}
		} else {
			m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
			m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
			m_PanelFiFo.close(5);
			m_RendPanel.setVisible(false);
		}

	}

	/**
	 * Each maximised test compares the divider pair with the inherited extremes: axial is centre
	 * at max with upper at max, and panoramic is centre at max with upper at min.
	 */
	private boolean axialIsMaximized() {
		if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
				m_UpperPanel.getDividerLocation() == m_MaxUpperLocation) {
			return true;
		} else {
			return false;
		}
	}
	private boolean panoramicIsMaximized() {
		if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
				m_UpperPanel.getDividerLocation() == m_MinUpperLocation) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Cross-section fills the screen when the centre divider is at its minimum and the lower one
	 * at its maximum; the renderer fills it when both are at their minimum.
	 */
	private boolean crossSecIsMaximized() {
		if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
				m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
			return true;
		} else {
			return false;
		}
	}
	private boolean rendIsMaximized() {
		if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
				m_LowerPanel.getDividerLocation() == m_MinLowerLocation) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onShowAxial() {
		// After one plane toggle changes, the combined toggle is selected only when all three
		// plane toggles are selected.
		m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected(
				m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() &&
						m_ButtonZPlane.isSelected());
	}

	@Override
	protected void onShowCoronal() {
		m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected(
				m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() &&
						m_ButtonZPlane.isSelected());
	}

	@Override
	protected void onShowSagittal() {
		m_RendererPanel.setShowCrossSection(m_ButtonXPlane.isSelected());
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected(
				m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() &&
						m_ButtonZPlane.isSelected());
	}

	@Override
	protected void onShowAll() {
		// Applies all three plane toggles to the renderer at once and redraws once.
		m_RendererPanel.setShowCrossSection(m_ButtonXPlane.isSelected());
		m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
		m_RendererPanel.doUpdate();
	}

	@Override
	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
				m_UpperPanel.getDividerLocation() != m_MinUpperLocation) {
			m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
		}
		if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
				m_UpperPanel.getDividerLocation() != m_MaxUpperLocation) {
			m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), true, true, false, false);
		}
		if (m_RendererPanel == null) {
			if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false, false);
			}
		} else {
			int minLower = 1;
			// With a renderer, positions 1 and width minus divider size minus 1 count as fully
			// collapsed, e.g. a width of 1000 with an 8-pixel divider gives 991.
			int maxLower = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize() - 1;
			if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation &&
					m_LowerPanel.getDividerLocation() != minLower) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false, false);
			}
			if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation &&
					m_LowerPanel.getDividerLocation() != maxLower) {
				IPrintablePanel[] panels = {m_RendererPanel};
				m_ViewSaveDlg.addPanelGroup(panels, 1, false, false, true, false);
			}
		}
		m_ViewSaveDlg.setupDialog();
	}

	boolean cycle = false;
	@Override
	public void setViews(LinkedList<CView3d> views, final JPopupMenu viewmenu, boolean deleteMenu) {
		boolean first = true;
		String name = null;
		boolean show = false;
		String groupKey = null;
		JRadioButtonMenuItem item;
		Hashtable<String,Vector<JRadioButtonMenuItem>> cache = new Hashtable<String,Vector<JRadioButtonMenuItem>>();
		AbstractAction menuaction;
		for (CView3d view : views) {
			final CView3d menuview = view;
			show = false;
		    if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
		    	String[] sp = view.getViewName().split(":");
		    	// For annotation views the label is the number, the panel name and the third name
		    	// part, e.g. "3:CA:foo" becomes "3 " + L_AXIAL + ": foo".
		    	name = sp[1];
		    	if (name.equals("CA")) {
		    		groupKey = name;
		    		name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
		    		show = true;
		    	} else if (name.equals("CP")) {
		    		groupKey = name;
		    		name = sp[0] + " " + ResImg3D.L_PANORAMIC + ": " + sp[2];
		    		show = true;
		    	}
		    	if (name.equals("CC")) {
		    		groupKey = name;
		    		name = sp[0] + " " + ResImg3D.L_CROSS_SECTION + ": " + sp[2];
		    		show = true;
		    	}
		    } else if (view.getViewType() == ImageController.VIEW_USER) {
		    	groupKey = "user";
		    	String[] sp = view.getViewName().split(":");
		    	if (sp.length > 1) {
			    	if (sp[1].equals(getUIKey())) {
			    		name = sp[0];
			    		show = true;
			    	} else {
			    		show = false;
			    	}
		    	}
		    }

		    if (show) {
		    	if (deleteMenu) {
		    		menuaction = new AbstractAction(name) {
		                public void actionPerformed(ActionEvent e) {
		                	deleteView(menuview);
		                }
		            };
		    	} else {
			    	menuaction = new AbstractAction(name) {
			            public void actionPerformed(ActionEvent e) {
			            	setView(menuview, true, true);
			            }
			        };
		    	}
		    	item = new JRadioButtonMenuItem(menuaction);
		    	if (groupKey != null) {
		    		Vector<JRadioButtonMenuItem> items;
		    		// Each group key gets one Vector, created on first use, and items keep the
		    		// order of the views list.
		    		if (!cache.containsKey(groupKey)) {
		    			items = new Vector<JRadioButtonMenuItem>();
		    			cache.put(groupKey, items);
		    		} else {
		    			items = cache.get(groupKey);
		    		}
		    		items.add(item);
		    	}
		    }
		}
		String key = "user";
		if (cache.containsKey(key)) {
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jItem : items) {
				viewmenu.add(jItem);
			}
			first = false;
		}
		key = "CA";
		if (cache.containsKey(key)) {
			if (!first) {
				viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jItem : items) {
				viewmenu.add(jItem);
			}
			first = false;
		}
		key = "CP";
		if (cache.containsKey(key)) {
			if (!first) {
				viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jItem : items) {
				viewmenu.add(jItem);
			}
			first = false;
		}
		key = "CC";
		if (cache.containsKey(key)) {
			if (!first) {
				viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jItem : items) {
				viewmenu.add(jItem);
			}
			first = false;
		}
	}

	@Override
	public void onMeasureMode(boolean selected, int mode) {
		// Every editor is concluded first. On selection the other annotation toggles and the
		// cube-edit toggle are cleared, then modes 1 to 7 map to the controller's angle, length,
		// poly-length, text, arrow, rectangle and ellipse modes.
		m_NerveEditor.conclude();
		m_ImplantEditor.conclude();
		m_PanoramaEditor.conclude();
		if (selected) {
			m_EditCubeButton.setSelected(false);
			if (mode != 4) {
				m_DrawTextButton.setSelected(false);
			}
			if (mode != 5) {
				m_DrawArrowButton.setSelected(false);
			}
			if (mode != 6) {
				m_DrawRectButton.setSelected(false);
			}
			if (mode != 7) {
				m_DrawEllipseButton.setSelected(false);
			}
		}
		if (mode == 2) {
			m_Controller.setLengthMeasureMode(selected);
		} else if (mode == 1) {
			m_Controller.setAngleMeasureMode(selected);
		} else if (mode == 3) {
			m_Controller.setPolyLengthMeasureMode(selected);
		} else if (mode == 4) {
			m_Controller.setAddTextMode(selected);
		} else if (mode == 5) {
			m_Controller.setAddArrowMode(selected);
		} else if (mode == 6) {
			m_Controller.setAddRectangleMode(selected);
		} else if (mode == 7) {
			m_Controller.setAddEllipseMode(selected);
		}
	}

	/** Opens the levels dialog unless one is already open. */
	@Override
	public void onAdjustLevels() {
		if (Levels3dDlg.instance != null) {
			return;
		}
		Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
		dlg.setVisible(true);
	}

	private void onCursorEditDialog(ActionEvent e) {
		// The show/hide dialog's visibility follows the button, and a return value of 0 deselects
		// the button again.
		JToggleButton button = (JToggleButton) e.getSource();
		LoginDialog.centerOnComponent(this, m_ShowHideDlg);
		m_ShowHideDlg.setVisible(button.isSelected());
		if (m_ShowHideDlg.getReturnValue() == 0) {
			button.setSelected(false);
		}
	}

	private void onCubeDividerDialog(ActionEvent e) {
		// A background thread polls every 50 ms until the panoramic panel finishes regenerating,
		// then feeds its full-size image and the data range to the cube divider dialog. Any
		// exception is printed and the whole attempt is retried.
		Thread regenThread = new Thread(new Runnable() {
            public void run() {
				boolean ready = false;
				while (!ready) {
					try {
						while (m_PanelPS.regenInProgress()) {
							Thread.sleep(50);
						}

						JToggleButton button = (JToggleButton) e.getSource();
						m_CubeDividerDlg.setImage(
								m_PanelPS.getFullSizeImage(),
    							null,
								m_VoxelCube.getSizeZ(),
								m_Controller.getDataRangeMin(),
								m_Controller.getDataRangeMax()
						);
						LoginDialog.centerOnComponent(ImplantUI.this, m_CubeDividerDlg);
						m_CubeDividerDlg.setVisible(true);
						if (m_CubeDividerDlg.getReturnValue() == 0) {
							button.setSelected(false);
						}
						button.setSelected(false);
						ready = true;
					} catch (Exception e1) {
		            	e1.printStackTrace(System.out);
		            }
				}
            }
        });
        // The thread runs one priority step below the caller but not below 1, e.g. priority 5
        // gives 4 and priority 1 stays 1.
        int p = Thread.currentThread().getPriority() - 1;
        regenThread.setPriority(p > 1 ? p : 1);
        regenThread.start();
	}

}
