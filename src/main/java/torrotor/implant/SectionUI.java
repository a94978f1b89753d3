/*
 * Builds and runs the sectional view of a voxel volume. Axial and panoramic strips sit side by
 * side above a cross-section strip, an optional 3D renderer can share the lower split, and a
 * column of collapsible settings sections sits on the right. The PlanActionController created in
 * the constructor is the hub: the scroll panels, renderer, panorama editor and nerve editor
 * register with it, and this class turns controller, module and image events into divider moves,
 * button states and controller calls. Saved views travel as ViewAttrib lists keyed by a numeric id
 * and a panel key ("C", "CA", "CP", "CC"); getViewAttributes writes them and setView reads them
 * back. Which pane is maximized is encoded only by the divider positions, compared against the
 * inherited minimum and maximum locations.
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
 * Listens to its controller's action-mode events and to module switches. The key "C" from getUIKey
 * tags saved views and decides whether a module switch or a maximize request is meant for this UI.
 */
public class SectionUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener
{
  /**
   * Set only by image event 8. Until then, resetView and setView leave generation off when they
   * finish, and setSizes revalidates the layout after moving the dividers.
   */
  private boolean m_InitDone = false;
  /**
   * Starts at 0.16. setImageVisible replaces it with the loaded image's pixel size in millimetres
   * whenever that size is positive and different.
   */
  private double m_PixelSize = 0.16;
  private SectionalScrollPanelPlan m_PanelSS;
  private PlanActionController m_Controller;
  private AxialScrollPanelPlan m_PanelAS;
  private PanoramicScrollPanelPlan m_PanelPS;
  private JPanel m_PanelR;
  private JToggleButton m_EditCubeButton;
  /**
   * Filled by createButtonPanel with the data-range, show-settings, renderer and cube-edit
   * toggles, two per row, and then placed at the bottom of the adjust section.
   */
  private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
  private PanoramaEditor m_PanoramaEditor;
  private SectionSliceEditor m_SectionEditor;
  private CubeDividerDlg m_CubeDividerDlg;
  private ShowHideSettingsSecDlg m_ShowHideDlg;
  private NerveEditor m_NerveEditor;
  /**
   * These three split-pane listeners are created only when a renderer panel exists. setSizes
   * attaches them, so dragging a divider updates each scroll panel's maximize button and the
   * renderer's maximized flag.
   */
  private PropertyChangeListener m_UpperPanelListener;
  private PropertyChangeListener m_LowerPanelListener;
  private PropertyChangeListener m_CenterPanelListener;
  private JPanel m_AdjustPanel;
  private JPanel m_AdjustLabelPanel;
  private JPanel m_PanPanel;
  private JPanel m_PanLabelPanel;
  private JPanel m_NervePanel;
  private JPanel m_NerveLabelPanel;
  private JPanel m_RendPanel;
  private JPanel m_RendLabelPanel;
  private JPanel m_AnnotationPanel;
  private JPanel m_AnnotationLabelPanel;
  private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  /**
   * Right-hand column that holds the clickable section headers and the collapsible sections opened
   * and closed through m_PanelFiFo.
   */
  JPanel controls;

  public SectionUI (JFrame owner, VoxelCube cube, CubeOrientation orient,
                  boolean enableRenderer, AbstractRenderingPanel rendererPanel, Img3DModule img3DModule,
    ImageController imageController, SliceControllerPan sliceCtrl)
  {
    super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);
    // The controller must exist before createGUI runs, because every scroll panel, editor and
    // dialog built there takes it as an argument or registers with it.
    m_Controller = new PlanActionController(sliceCtrl, m_ImageController, m_VoxelCube, m_Orientation, "C");
    m_Controller.addModeChangeListener(this);
    // The panel queue must exist before createGUI registers sections 0 to 4 in it and sets its
    // closed and maximum sizes.
    m_PanelFiFo = new AbstractUI.PanelFiFo();
    
    createGUI();
  }

  public String getUIKey () {
    return "C";
  }

  /**
   * Snapshots the current state as attributes, each with a numeric id and a panel key. The data
   * range goes under "C". Thickness, distance and grid counts go under each panel key, the
   * panoramic id under "CP", and the cross-section width, slice and full-arc flag under "CC".
   * setView looks up the same id and key pairs, so the two methods must change together.
   */
  public LinkedList <ViewAttrib> getViewAttributes (int viewId, boolean includeRenderer)
  {
    LinkedList <ViewAttrib> attributes = new LinkedList ();
    ViewAttrib viewAttr = createViewAttrib(viewId, 2, getUIKey(),
      m_Controller.getDataRangeMin());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 3, getUIKey(),
      m_Controller.getDataRangeMax());
    attributes.add(viewAttr);
    
    // Decimal values are formatted with m_DecimalFormat and parsed back, so the stored number is
    // rounded to that format's precision, not the controller's full value.
    viewAttr = createViewAttrib(viewId, 4, "CA",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialThickness("CA"))).doubleValue());
    attributes.add(viewAttr);  
    viewAttr = createViewAttrib(viewId, 5, "CA",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialDistance())).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 6, "CA",
      m_PanelAS.getPanelCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 7, "CA",
      m_PanelAS.getRowCnt());
    attributes.add(viewAttr);

    viewAttr = createViewAttrib(viewId, 1, "CP",
      m_Controller.getCurrentPanoramicId());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 4, "CP",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramaThickness())).doubleValue());
    attributes.add(viewAttr);  
    viewAttr = createViewAttrib(viewId, 5, "CP",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getPanoramicDistance())).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 6, "CP",
      m_PanelPS.getPanelCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 7, "CP",
      m_PanelPS.getRowCnt());
    attributes.add(viewAttr);
    
    viewAttr = createViewAttrib(viewId, 4, "CC",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionThickness())).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 5, "CC",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionDistance())).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 9, "CC",
      Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth())).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 6, "CC",
      m_PanelSS.getPanelCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 7, "CC",
      m_PanelSS.getRowCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 24, "CC",
      m_PanelSS.getSlice());
    attributes.add(viewAttr);
    // The full-arc flag is stored as 1 or 0 because setView reads it with getIntValue and compares
    // it with 1.
    viewAttr = createViewAttrib(viewId, 25, "CC",
      m_PanelSS.getFullArcMode()?1:0);
    attributes.add(viewAttr);

    // A sharpen value of zero writes no entry at all.
    if (m_ImageController.getSharpen() != 0) {
        viewAttr = createViewAttrib(viewId, 22, getUIKey(),
      m_ImageController.getSharpen());
          attributes.add(viewAttr);
    }

    // Renderer state is added only on request and only when a renderer panel exists. The automatic
    // section view stored on image event 4 passes false, so that view never carries renderer
    // settings.
    if (includeRenderer && m_RendererPanel != null) {
      viewAttr = createViewAttrib(viewId, 13, getUIKey(),
        m_ImageController.getRendBrightness());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 14, getUIKey(),
        m_ImageController.getRendContrast());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 12, getUIKey(),
        m_ImageController.getRendThreshold());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 11, getUIKey(),
        m_ImageController.getRendTransparency());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 27, getUIKey(),
        m_ImageController.getRendMode ());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 15, getUIKey(),
        m_ImageController.getRendRotation ());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 16, getUIKey(),
        m_ImageController.getRendTilt ());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 17, getUIKey(),
        m_ImageController.getRendScale ());
      attributes.add(viewAttr);
      // The cut value is read into a local first but is stored unchanged as attribute 18.
      double rendCut = m_ImageController.getRendCut ();
      viewAttr = createViewAttrib(viewId, 18, getUIKey(),
        rendCut);
      attributes.add(viewAttr);
      // The translation vector is stored as three separate attributes, 19, 20 and 21, which
      // setView builds back into a new Vector3d.
      Vector3d translation = m_ImageController.getRendTranslation ();
      viewAttr = createViewAttrib(viewId, 19, getUIKey(),
        translation.x);
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 20, getUIKey(),
        translation.y);
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 21, getUIKey(),
        translation.z);
      attributes.add(viewAttr);
    }

    return attributes;
  }

  /**
   * Removes the named view from the image controller's list for this cube. Annotation views also
   * feed the controller's annotation map, so updateViews rebuilds that map after such a view is
   * deleted.
   */
  public void deleteView (CView3d view)
  {
    m_ImageController.removeVoxelCubeView(m_VoxelCube, 1,
      view.getViewName());
    if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
      updateViews();
    }
  }

  public Model2D getCurrentModel2D () {
    return m_CurrentModel2D;
  }

  /**
   * Chooses by the current 2D model. Models whose viewType() is true are removed as saved views,
   * found through the controller by annotation number; models of type 1 are removed as the current
   * implant. Nothing happens when no model is selected.
   */
  public void deleteCurrentModel2D ()
  {
    if (m_CurrentModel2D != null) {
      int type = m_CurrentModel2D.getType();
      if (m_CurrentModel2D.viewType()) {
        CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
        deleteView(view);
      }
      else if (type == 1) {
       m_Controller.deleteCurrentImplant();
      }
    }
  }

  public void setGenerationState (boolean state)
  {
    m_Controller.setGenerationState(state);
  }

  /**
   * Applies the first stored view of section type for this cube, without touching the generation
   * state or rebuilding the lookup table. Returns at once when no module was supplied; does
   * nothing when no section view exists.
   */
  public void setStoredValues ()
  {
    if (m_Img3DModule == null)
      return;

    LinkedList <CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
    for (CView3d view : views) {
      if (view.getViewType() == ImageController.VIEW_SECTION) {
        setView(view, false, false);
        break;
      }
    }
  }

  /**
   * Returns the whole UI to its defaults. Generation is switched off first so that the setters
   * below do not each act on a live view, and it is switched back on at the end only if
   * initialization has completed.
   */
  public void resetView ()
  {
    m_Controller.setGenerationState(false);
    m_Orientation.resetView();
    m_Orientation.cubeTurned();
    // Renderer defaults, slider values and the rendered image are reset only when a renderer panel
    // exists.
    if (m_RendererPanel != null) {
      m_ImageController.setDefaultRendValues();
      updateRendSliderValues();
      m_RendererPanel.updateImage();
      m_RendererPanel.updateViewOperations();
    }

    resetRendererSwitchButtons();
    updateRendButtonStates();

    
    setDefaultLevels();
    // Thickness 3 is set on both the image controller and the plan controller so the two stay in
    // agreement.
    m_ImageController.setThickness(3);
    m_Controller.setThickness(3);
    m_Controller.setDefaultView ();

    // Default grid: five cross-section panels in one row, and a single panel each for the
    // panoramic and axial strips.
    m_PanelSS.setGridSize(5,1);
    m_PanelPS.setGridSize(1,1);
    m_PanelAS.setGridSize(1,1);
    m_Controller.setGenerationState(m_InitDone);
    
    // Cube edit mode is switched off in both the toggle and the controller so the button state
    // matches the mode.
    m_EditCubeButton.setSelected(false);
    m_Controller.setCubeEditMode(false);
  }

  /**
   * Applies a stored view. Orientation comes first, then gamma and window/level for non-annotation
   * views, then the attributes for the view's type, then the slice positions.
   * adjustGenerationState decides whether generation is turned back on at the end, and setsliders
   * whether the lookup table is rebuilt from the stored level and window. A view with no
   * attributes is ignored entirely.
   */
  public void setView (CView3d cview, boolean adjustGenerationState, boolean setsliders)
  {
    if (cview.getViewAttributes().size() == 0) {
      return;
    }
    View3d view = cview.getView3d();

    // Generation stays off while the many setters below run, so they update state without each one
    // acting on a live view.
    m_Controller.setGenerationState(false);
    
    m_Orientation.setRotation (new Vec3 (view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()),
      new Vec3 (view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()),
      new Vec3 (view.getBaseZX(), view.getBaseZY(), view.getBaseZZ()));
    m_Orientation.setTranslation (new Vec3 (view.getCenterX(), view.getCenterY(), view.getCenterZ()));
    int type = Integer.valueOf(view.getViewType());
    if (type != ImageController.VIEW_ANNOTATION) {
      double gamma = view.getViewGamma();
      // A gamma of zero or less keeps the cube's current gamma, but the raw value is still passed
      // to the lookup-table update below.
      if (gamma > 0.0) {
        m_VoxelCube.setGammaValue(view.getViewGamma());
      }
      int level = view.getViewLevel();
      int window = view.getViewWindow();
      if (setsliders && level >= 0 && window >= 0) {
        // The lookup range is centred on the level with half the window on each side: level 1000
        // and window 400 give 800 to 1200. Integer division drops the odd unit when the window is
        // odd.
        m_VoxelCube.updateLookupTable(level - (window / 2), level + (window / 2), gamma);
        m_ImageController.lookupTableChanged();
      }
      else if (setsliders) {
        System.out.println("VoxelCubeUI:setView:View has bad level and window values");
      }
    }
    
    // Called once, after both rotation and translation are in place.
    m_Orientation.cubeTurned();
    
    ViewAttrib viewAttrib;
    try {
      // Section, user and radiology views restore every strip: the panoramic id, thicknesses and
      // distances for the three keys, the cross-section width, the data range, and each strip's
      // grid. The grid is stored as a panel count and a row count, so 10 panels in 2 rows become
      // setGridSize(5, 2).
      if (type == ImageController.VIEW_SECTION || type == ImageController.VIEW_USER || type == ImageController.VIEW_RADIOLOGY)
      {
        // Ids 1, 2 and 3 are looked up without a panel key. Ids that getViewAttributes writes
        // under several keys are always looked up with the key.
        viewAttrib = cview.getViewAttribute(1);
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
        m_PanelSS.setGridSize(panelCnt/rowCnt, rowCnt);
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
        m_PanelPS.setGridSize(panelCnt/rowCnt, rowCnt);
        viewAttrib = cview.getViewAttribute(6, m_PanelAS.getModuleKey());
        panelCnt = viewAttrib.getIntValue();
        viewAttrib = cview.getViewAttribute(7, m_PanelAS.getModuleKey());
        rowCnt = viewAttrib.getIntValue();
        m_PanelAS.setGridSize(panelCnt/rowCnt, rowCnt);
        // A view without attribute 25 switches full cross-section mode off instead of keeping the
        // current mode.
        viewAttrib = cview.getViewAttribute(25);
        if (viewAttrib != null) {
          m_Controller.setFullCrossSectionMode(viewAttrib.getIntValue() == 1);
        }
        else {
          m_Controller.setFullCrossSectionMode(false);
        }

        // renderer settings are restored for user views only
        ViewAttrib viewAttr = cview.getViewAttribute(13);
        // Only user views restore renderer settings, and only when a renderer exists and the
        // brightness entry is present. The other renderer ids are expected to be present with it,
        // since getViewAttributes writes them as one block; a missing one raises an exception,
        // which the catch below reports.
        if (type == ImageController.VIEW_USER && m_RendererPanel != null && viewAttr != null) {
          int val = viewAttr.getIntValue();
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
          // The render-mode entry may be absent; mode 2 is used in that case.
          viewAttr = cview.getViewAttribute(27);
          if (viewAttr != null) {
            val = viewAttr.getIntValue();
          }
          else {
            val = 2;
          }
          m_ImageController.setRendMode (val);

          viewAttr = cview.getViewAttribute(15);
          double dval = viewAttr.getDoubleValue();
          m_ImageController.setRendRotation (dval);
          viewAttr = cview.getViewAttribute(16);
          dval = viewAttr.getDoubleValue();
          m_ImageController.setRendTilt (dval);
          viewAttr = cview.getViewAttribute(17);
          dval = viewAttr.getDoubleValue();
          m_ImageController.setRendScale (dval);
          viewAttr = cview.getViewAttribute(18);
          dval = viewAttr.getDoubleValue();
          m_ImageController.setRendCut (dval);
          Vector3d translation = new Vector3d ();
          viewAttr = cview.getViewAttribute(19);
          translation.x = viewAttr.getDoubleValue();
          viewAttr = cview.getViewAttribute(20);
          translation.y = viewAttr.getDoubleValue();
          viewAttr = cview.getViewAttribute(21);
          translation.z = viewAttr.getDoubleValue();
          m_ImageController.setRendTranslation (translation);

          // Redraws the renderer once, after all renderer values have been applied.
          if (m_RendererPanel != null) {
            m_RendererPanel.updateImage();
            m_RendererPanel.updateViewOperations();
          }
        }
      }
      else if (type == ImageController.VIEW_ANNOTATION) {
        // Annotation view names are colon-separated, with the panel key in the second field; for
        // "3:CP:note" the key is "CP". The key's last letter chooses which strip's settings to
        // restore: P panoramic, C cross-section, A axial.
        String[] sp = view.getViewName().split(":");
        String key = sp[1];
        if (key.endsWith("P")) {
          viewAttrib = cview.getViewAttribute(1);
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
          m_PanelPS.setGridSize(panelCnt/rowCnt, rowCnt);
        }
        else if (key.endsWith("C")) {
          viewAttrib = cview.getViewAttribute(1);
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
          m_PanelSS.setGridSize(panelCnt/rowCnt, rowCnt);
          viewAttrib = cview.getViewAttribute(4, "CC");
          m_Controller.adjustSectionThickness(viewAttrib.getDoubleValue(), false);
          viewAttrib = cview.getViewAttribute(25);
          if (viewAttrib != null) {
            m_Controller.setFullCrossSectionMode(viewAttrib.getIntValue() == 1);
          }
          else {
            m_Controller.setFullCrossSectionMode(false);
          }
        }
        else if (key.endsWith("A")) {
          viewAttrib = cview.getViewAttribute(5, "CA");
          m_Controller.adjustAxialDistance(viewAttrib.getDoubleValue(), false);
          viewAttrib = cview.getViewAttribute(4, "CA");
          m_Controller.adjustAxialThickness(viewAttrib.getDoubleValue(), false, "CA");
          viewAttrib = cview.getViewAttribute(6, "CA");
          int panelCnt = viewAttrib.getIntValue();
          viewAttrib = cview.getViewAttribute(7, "CA");
          int rowCnt = viewAttrib.getIntValue();
          m_PanelAS.setGridSize(panelCnt/rowCnt, rowCnt);
        }
      }

      // The cross-section slice comes from attribute 24 under "CC" when it is present, and
      // otherwise from the view's sliceX. A negative slice coordinate on any axis means that axis
      // is left where it is.
      viewAttrib = cview.getViewAttribute(24, "CC");
      if (viewAttrib != null) {
        double slice = viewAttrib.getDoubleValue();
        m_Controller.setSectionalSlice(slice, false);
      }
      else if (view.getSliceX() >= 0) {
        double slice = view.getSliceX();
        m_Controller.setSectionalSlice(slice, false);
      }

      if (view.getSliceY() >= 0) {
          m_Controller.setPanoramicFocus(view.getSliceY(), false);
      }
      if (view.getSliceZ() >= 0) {
          m_Controller.setAxialSlice(view.getSliceZ(), false);
      }
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      if (type == ImageController.VIEW_ANNOTATION) {
        JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW,
          ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
      }
    }

    // When asked, generation comes back on only if initialization has completed; otherwise it
    // stays off as set above.
    if (adjustGenerationState) {
      m_Controller.setGenerationState(m_InitDone);
    }
  }

  /**
   * Builds the layout. Axial and panoramic sit in a horizontal upper split; below them the
   * cross-section sits alone or in a split with the renderer holder, and both halves go in a
   * vertical center split. The right-hand column gets up to five collapsible sections, indexed 0
   * to 4 in m_PanelFiFo. Last come the window, level and sharpen slider listeners and the module's
   * button list.
   */
  private void createGUI ()
  {
    this.setLayout(new BorderLayout());

    m_PanelAS = new AxialScrollPanelPlan(m_VoxelCube, m_Orientation, this, m_Controller, "CA");
    m_Controller.addSliceChangeListener(m_PanelAS);

    m_PanelPS = new PanoramicScrollPanelPlan(m_VoxelCube, m_Orientation, this, m_Controller, "CP");
    m_Controller.addSliceChangeListener(m_PanelPS);

    m_PanelSS = new SectionalScrollPanelPlan(m_VoxelCube, m_Orientation, this, m_Controller, "CC");

    m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelAS, m_PanelPS);
    m_UpperPanel.setOneTouchExpandable(true);
    // Starting divider positions only; once the panel has a real size, setSizes replaces them with
    // stored values or half the width and height.
    m_UpperPanel.setDividerLocation(500);
    m_UpperPanel.setDividerSize (m_DividerSize);
    m_UpperPanel.setBorder(null);

    if (m_RendereringEnabled) {
      try {
        // Class.forName checks that Java 3D can be loaded. If it cannot, the Throwable is caught
        // and logged, and the renderer panel is never attached to controller or image events.
        Class.forName("javax.media.j3d.Canvas3D");
        m_Controller.addSliceChangeListener(m_RendererPanel);
        m_Controller.addModeChangeListener(m_RendererPanel);
        m_Controller.addAnnotationChangeListener(m_RendererPanel);
        m_Controller.addModelChangeListener(m_RendererPanel);
        m_ImageController.addImageChangeListener (m_RendererPanel);
      }
      catch (Throwable t) {
        System.out.println ("Java3D Init Error");
        t.printStackTrace(System.out);
      }
    }

    if (m_RendererPanel != null) {
      // The restore and maximize actions are created only with a renderer. moduleChangePerformed
      // attaches them to the renderer panel when this module becomes active and detaches them when
      // it leaves.
      m_ActionRestore = new AbstractAction ()
        {
          public void actionPerformed(ActionEvent e) {
            restore();
          }
        };
      // Maximizes the renderer. It saves the current center and lower divider positions for
      // restore, pushes both dividers to their minimum so the renderer fills the area, and sizes
      // the canvas as a square 8 pixels less than the center panel's height. It does nothing while
      // already maximized.
      m_ActionMaxR = new AbstractAction ()
        {
          public void actionPerformed(ActionEvent e) {
            if (!m_IsMaximized) {
              m_IsMaximized = true;
              m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
              m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
              m_CenterPanel.setDividerLocation(m_MinCenterLocation);
              m_LowerPanel.setDividerLocation(m_MinLowerLocation);
              m_RendererPanel.setIsMaximized(true);
              int max = m_CenterPanel.getHeight() - 8;
              m_RendererPanel.setCanvasSize(new Dimension(max, max));
              m_RendererPanel.setIsMaximized(true);
              m_ShowRendButton.setSelected(true);
            }
          }
        };
        
      // The renderer holder starts empty; moduleChangePerformed adds the shared renderer panel to
      // it when this module is selected.
      m_PanelR = createRendPanel(false);
      
      m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelR);
      // Zero minimum and maximum sizes on the renderer holder let the lower divider travel all the
      // way right, hiding the renderer.
      m_LowerPanel.getRightComponent().setMaximumSize(new Dimension (0,0));
      m_LowerPanel.getRightComponent().setMinimumSize(new Dimension (0,0));
      m_LowerPanel.setOneTouchExpandable(true);
      m_LowerPanel.setDividerLocation(0.5);
      m_LowerPanel.setDividerSize (m_DividerSize);

      m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
      // On any property change of the upper split, both upper maximize buttons are cleared, and
      // then at most one is lit again, depending on which extreme the upper divider sits at while
      // the center divider is at its maximum.
      m_UpperPanelListener = new PropertyChangeListener ()
      {
        public void propertyChange(PropertyChangeEvent event) {
          m_PanelPS.setButtonState(false);
          m_PanelAS.setButtonState(false);
          if (axialIsMaximized()) {
            m_PanelAS.setButtonState(true);
          }
          else if (panoramicIsMaximized()) {
            m_PanelPS.setButtonState(true);
          }
        }
      };
      // A lower divider more than 50 pixels past... within 50 pixels of its maximum is snapped to
      // the maximum and treated as the renderer being hidden: the toggle is cleared and section 4
      // is closed. With a maximum of 900, a drag to 870 snaps to 900. Otherwise the renderer
      // counts as shown, and it is flagged maximized when both dividers are at their minimum.
      m_LowerPanelListener = new PropertyChangeListener ()
      {
        public void propertyChange(PropertyChangeEvent event) {
          m_PanelSS.setButtonState(false);
          m_PanelPS.setButtonState(false);
          m_PanelAS.setButtonState(false);
          m_RendererPanel.setIsMaximized(false);
          m_IsMaximized = false;
          if (m_LowerPanel.getDividerLocation() > m_MaxLowerLocation-50) {
            // move to max
            if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
              m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
            }
            m_ShowRendButton.setSelected(false);
            m_PanelFiFo.close(4);
            if (crossSecIsMaximized()) {
              m_PanelSS.setButtonState(true);
            }
          }
          else {
            // With the center divider at its minimum the upper half is hidden, so the toggle is
            // left as it was.
            if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation) { // not full renderer
              m_ShowRendButton.setSelected(true);
            }
            if (rendIsMaximized()) {
              m_RendererPanel.setIsMaximized(true);
              m_IsMaximized = true;
            }
          }
        }
      };
      // When the center divider is at its maximum, the lower half, renderer included, is hidden:
      // the renderer toggle and section 4 close, and the axial or panoramic button is lit if that
      // strip fills the view. Otherwise the cross-section or renderer maximize state is restored
      // from the lower divider.
      m_CenterPanelListener = new PropertyChangeListener ()
      {
        public void propertyChange(PropertyChangeEvent event) {
          m_PanelSS.setButtonState(false);
          m_PanelPS.setButtonState(false);
          m_PanelAS.setButtonState(false);
          m_RendererPanel.setIsMaximized(false);
          m_IsMaximized = false;
          if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
            m_ShowRendButton.setSelected(false);
            m_PanelFiFo.close(4);
            if (axialIsMaximized()) {
              m_PanelAS.setButtonState(true);
            }
            else if (panoramicIsMaximized()) {
              m_PanelPS.setButtonState(true);
            }
          }
          else {
            if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
              m_ShowRendButton.setSelected(true);
            }
            if (crossSecIsMaximized()) {
              m_PanelSS.setButtonState(true);
            }
            else if (rendIsMaximized()) {
              m_RendererPanel.setIsMaximized(true);
              m_IsMaximized = true;
            }
          }
        }
      };
    }
    else {
      // Without a renderer, the cross-section panel fills the lower half, and no divider listeners
      // or maximize actions exist.
      m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelSS);
      m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    }
    m_CenterPanel.setOneTouchExpandable(true);
    m_CenterPanel.setDividerLocation(460);
    m_CenterPanel.setDividerSize (m_DividerSize);
    this.add(m_CenterPanel, BorderLayout.CENTER);

    controls = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    controls.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
    Border outer = BorderFactory.createEmptyBorder (0, 5, 0, 5);
    controls.setBorder(BorderFactory.createCompoundBorder (outer, inner));
    add (controls, BorderLayout.EAST);
    
    // Running total of the sections' closed heights: 36 each for adjust, annotations and
    // panoramic, which include their trailing strut, 26 for nerve, which has none, and 46 for 3D,
    // with struts on both sides. That gives 134 without a renderer and 180 with one.
    int closedSum = 0;
    
      //Contrast [and Brightness] range
    m_AdjustPanel = createAdjustPanel();
    m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_ADJUST, true);
    // Clicking a header closes its section if it is open. Opening is allowed only when the cube
    // has data; closing is always allowed.
    m_AdjustLabelPanel.addMouseListener (new MouseAdapter ()
    {
      public void mousePressed (MouseEvent me) {
        if (m_AdjustPanel.isVisible()) {
          m_PanelFiFo.close(0);
        }
        else if (m_VoxelCube.dataAvailable()){
          m_PanelFiFo.open(0);
        }
      }
    });
    // The header's fourth child is cast to JLabel and handed to the queue with the section, so
    // getLabelPanel must keep a label at that index or the cast fails.
    m_PanelFiFo.addElement(0, m_AdjustPanel, (JLabel)(m_AdjustLabelPanel.getComponent(3)));
    m_AdjustPanel.setVisible(false);
    controls.add(m_AdjustLabelPanel);
    controls.add(Box.createVerticalStrut(8));
    controls.add(m_AdjustPanel);
    controls.add(Box.createVerticalStrut(10));
    closedSum += 36;
    
      // Annotations
    m_AnnotationPanel = createAnnotationPanel();
    m_AnnotationLabelPanel = getLabelPanel(ResImg.L_ANNOTATIONS, true);
    m_AnnotationLabelPanel.addMouseListener (new MouseAdapter ()
    {
      public void mousePressed (MouseEvent me) {
        if (m_AnnotationPanel.isVisible()) {
          m_PanelFiFo.close(1);
        }
        else if (m_VoxelCube.dataAvailable()){
          m_PanelFiFo.open(1);
        }
      }
    });
    m_PanelFiFo.addElement(1, m_AnnotationPanel, (JLabel)(m_AnnotationLabelPanel.getComponent(3)));
    m_AnnotationPanel.setVisible(false);
    controls.add(m_AnnotationLabelPanel);
    controls.add(Box.createVerticalStrut(8));
    controls.add(m_AnnotationPanel);
    controls.add(Box.createVerticalStrut(10));
    closedSum += 36;
    
      // Panoramic settings
    m_PanoramaEditor = new PanoramaEditor(m_Controller);
    m_Controller.addModeChangeListener(m_PanoramaEditor);

    m_PanLabelPanel = getLabelPanel(ResImg3D.L_PANORAMIC, false);
    m_PanPanel = m_PanoramaEditor.getPanel();
    m_PanLabelPanel.addMouseListener (new MouseAdapter ()
    {
      public void mousePressed (MouseEvent me) {
        if (m_PanPanel.isVisible()) {
          m_PanelFiFo.close(2);
        }
        else if (m_VoxelCube.dataAvailable()){
          m_PanelFiFo.open(2);
        }
      }
    });
    // Sections are registered before being hidden, so the queue knows each one from the start.
    m_PanelFiFo.addElement(2, m_PanPanel, (JLabel)(m_PanLabelPanel.getComponent(3)));
    controls.add(m_PanLabelPanel);
    controls.add(Box.createVerticalStrut(8));
    controls.add(m_PanPanel);
    m_PanPanel.setVisible(false);
    controls.add(Box.createVerticalStrut(10));
    closedSum += 36;

      // Nerve
    m_NerveEditor = new NerveEditor(m_DialogOwner, m_Controller);
    m_Controller.addModeChangeListener(m_NerveEditor);

    m_NerveLabelPanel = getLabelPanel(ResImg3D.L_NERVE, false);
    m_NervePanel = m_NerveEditor.getPanel();
    m_NerveLabelPanel.addMouseListener (new MouseAdapter ()
    {
      public void mousePressed (MouseEvent me) {
        if (m_NervePanel.isVisible()) {
          m_PanelFiFo.close(3);
        }
        else if (m_VoxelCube.dataAvailable()){
          m_PanelFiFo.open(3);
        }
      }
    });
    m_PanelFiFo.addElement(3, m_NervePanel, (JLabel)(m_NerveLabelPanel.getComponent(3)));
    controls.add(m_NerveLabelPanel);
    controls.add(Box.createVerticalStrut(8));
    controls.add(m_NervePanel);
    m_NervePanel.setVisible(false);
    closedSum += 26;
    
    // The 3D section exists only with a renderer, so queue index 4 is registered only in that
    // case.
    if (m_RendererPanel != null) {
      
        // 3D settings
      controls.add(Box.createVerticalStrut(10));
      m_RendLabelPanel = getLabelPanel(ResImg3D.L_3D, true);
      m_RendPanel = createRendCntlPanel(false);
      m_RendLabelPanel.addMouseListener (new MouseAdapter ()
      {
        public void mousePressed (MouseEvent me) {
          if (m_RendPanel.isVisible()) {
            m_PanelFiFo.close(4);
          }
          else if (m_VoxelCube.dataAvailable()){
            m_PanelFiFo.open(4);
          }
        }
      });
      m_PanelFiFo.addElement(4, m_RendPanel, (JLabel)(m_RendLabelPanel.getComponent(3)));
      m_RendPanel.setVisible(false);
      controls.add(m_RendLabelPanel);
      controls.add(Box.createVerticalStrut(8));
      controls.add(m_RendPanel);
      controls.add(Box.createVerticalStrut(10));
      closedSum += 46;
    }
    // Tells the queue how much height the headers use while all sections are closed.
    m_PanelFiFo.setClosedSize(closedSum);
    controls.add(Box.createVerticalGlue());

    // add gray scale/sharpen listeners
    m_WindowSliderChangeListener = new ChangeListener ()
    {
      public void stateChanged(ChangeEvent e) {
        int window = updateWindowLabel();
        int level = m_VoxelCube.getLevelValue();
        m_VoxelCube.updateLookupTable(window, level);
        m_ImageController.lookupTableChanged();
      }
    };
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

    m_LevelSliderChangeListener = new ChangeListener ()
    {
      public void stateChanged(ChangeEvent e) {
        int level = updateLevelLabel();
        int window = m_VoxelCube.getWindowValue();
        m_VoxelCube.updateLookupTable(window, level);
        m_ImageController.lookupTableChanged();
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
	        
    m_SharpenSliderChangeListener = new ChangeListener ()
    {
      public void stateChanged(ChangeEvent e) {
        int sharpen = updateSharpenLabel();
        m_ImageController.setSharpen(sharpen);
        m_ImageController.lookupTableChanged();
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

    // Sliders hold the cube's values divided by 16, the same scale imageChangePerformed uses when
    // it reads window and level back from the cube.
    setWindow (VoxelCube.DEFAULT_WINDOW / 16);
    setLevel (VoxelCube.DEFAULT_LEVEL / 16);
    setSharpen (VoxelCube.DEFAULT_SHARPEN);

    // Reads m_Img3DModule and its m_VoxelCubeUI, so both must be non-null during construction.
    m_PanelFiFo.setMaxSize(m_Img3DModule.m_VoxelCubeUI.getHeight()); 

    // Inserting at index 0 three times leaves the list in the order label string, text button,
    // arrow button.
    m_ButtonList.add(0, m_DrawArrowButton);
    m_ButtonList.add(0, m_DrawTextButton);
    m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS));
  }
  
  /**
   * Closes all five sections by index. Index 4 is closed even when no 3D section was registered.
   */
  private void closeAllPanels ()
  {
    m_PanelFiFo.close(0);
    m_PanelFiFo.close(1);
    m_PanelFiFo.close(2);
    m_PanelFiFo.close(3);
    m_PanelFiFo.close(4);

  }
  
  /**
   * Opens the 3D section and then the adjust section when an image becomes visible.
   */
  private void openDefaultPanels ()
  {
      m_PanelFiFo.open(4);
    

      m_PanelFiFo.open(0);
  }
  
  public PlanActionController getController ()
  {
        return m_Controller;
  }

  public void addAnnotationListener (AnnotationChangeListener listener) {
    m_Controller.addAnnotationChangeListener(listener);
  }
  
  /**
   * Notifies of proposed change to action mode.
   */
  public void actionModeChangePerformed (ActionModeChangeEvent event)
  {
    // The superclass handles shared cases first. Ids 37, 40 and 41 maximize the axial, panoramic
    // or cross-section pane, and id 46 restores the divider positions they saved. All four act
    // only when the source controller carries this UI's key.
    super.actionModeChangePerformed(event);
  
    int id = event.getID();
    boolean on = event.on();
    // When mode 32 turns on, annotation drawing buttons and the cube-edit toggle are released.
    if (id == 32) {
      if (on) {
        unselectAnnotationButtons ();
        m_EditCubeButton.setSelected(false);
      }
    }
    else if (id == 25) {
      // This branch reads the renderer panel directly, so event 25 relies on a renderer existing.
      if (!on && m_RendererPanel.getCropRawImage() != null) {
        hideAllRendAnnotations ();
      }
    }
    else if (id == 21) {
      m_NerveEditor.openPropertiesDlg();
    }
    else if (id == 20) {
        // When mode 20 turns off, the module's show/hide toggle is forced back on if it was off.
        if (!on) {
          AbstractButton button = m_Img3DModule.getShowHideButton();
          if (!button.isSelected()) {
            button.setSelected(true);
          }
        }
    }
    else if (id == 40) {
      // The event source is cast to ActionController to compare its UI key with this one.
      ActionController ac = (ActionController)event.getSource();
      if (ac.getUIKey().equals(getUIKey())) {
        // to fullsize panoramic
        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
        m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
        if (m_RendererPanel != null) {
          m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
          if (m_Img3DModule.m_NewRenderingEnabled) {
            m_RendererPanel.setVisible(false);
          }
        }
        // The center divider at its maximum hides the lower half, and the upper divider at its
        // minimum collapses the axial pane, so the panoramic strip fills the view.
        m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
        m_UpperPanel.setDividerLocation(m_MinUpperLocation);
      }
    }
    else if (id == 37) {
      ActionController ac = (ActionController)event.getSource();
      if (ac.getUIKey().equals(getUIKey())) {
        // to fullsize axial
        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
        m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
        if (m_RendererPanel != null) {
          m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
          if (m_Img3DModule.m_NewRenderingEnabled) {
            m_RendererPanel.setVisible(false);
          }
        }
        // The upper divider at its maximum collapses the panoramic pane, so the axial strip fills
        // the view.
        m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
        m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
      }
    }
    else if (id == 41) {
      ActionController ac = (ActionController)event.getSource();
      if (ac.getUIKey().equals(getUIKey())) {
        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
        m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
        if (m_RendererPanel != null) {
          m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
          if (m_Img3DModule.m_NewRenderingEnabled) {
            m_RendererPanel.setVisible(false);
          }
        }
        // The center divider at its minimum hides the upper half, and with a renderer the lower
        // divider at its maximum hides it too, leaving the cross-section alone.
        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
        if (m_RendererPanel != null) {
          m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
        }
      }
      
    }
    else if (id == 46) {
      ActionController ac = (ActionController)event.getSource();
      if (ac.getUIKey().equals(getUIKey())) {
        m_IsMaximized = false;
        m_PanelSS.setButtonState(false);
        m_PanelPS.setButtonState(false);
        m_PanelAS.setButtonState(false);

          // A saved position at either extreme would restore into another maximized layout, so it
          // is replaced: half the height for the center, half the width for the upper divider, and
          // width/1.4 for the lower one, giving 700 for a 980-pixel-wide panel.
          if (m_PrevCenterLocation == m_MaxCenterLocation || m_PrevCenterLocation == m_MinCenterLocation) {
            m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
          }
          if (m_PrevUpperLocation == m_MaxUpperLocation || m_PrevUpperLocation == m_MinUpperLocation) {
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
          }
          m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
          m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        if (m_RendererPanel != null) {
          m_RendererPanel.setVisible(true);
          if (m_PrevLowerLocation == m_MaxLowerLocation || m_PrevLowerLocation == m_MinLowerLocation) {
            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
          }
          m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        }
      }
    }
    else if (id == 47) {
      // Takes the show/hide dialog's values, passes them through the cross-section panel's mirror
      // setting, and stores the result as local setting 19, the same key read when the dialog is
      // built and on image event 8.
      int val = m_ShowHideDlg.getValues();
      val = m_PanelSS.getMirrorValue(val);
      m_Img3DModule.setLocalSettingValue(19, val);
    }
  }

  /**
   * Responses to a change in modules.
   */
  public void moduleChangePerformed (ModuleChangeEvent event)
  {
    int id = event.getID();
    boolean on = event.on();
    if (id == 1) {
      m_Controller.setZoomMode(on);
    }
    else if (id == 2) {
      m_Controller.showOverlay(on);
      if (!on) {
        m_DrawArrowButton.setSelected(false);
        m_DrawTextButton.setSelected(false);
      }
    }
    else if (id == 3) {
      m_NerveEditor.conclude();
      m_PanoramaEditor.conclude();
      unselectAnnotationButtons ();
      m_Controller.setDefaultEditState ();
      m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
      m_CurrentModel2D = null;
      String moduleKey = event.getModuleKey();
      if (m_RendereringEnabled) {
        if (getUIKey().equals(moduleKey)) {
          // The renderer panel is a single component shared between modules. Adding it here moves
          // it out of its previous container, and the other branch removes it when another module
          // takes over.
          m_PanelR.add(m_RendererPanel);
          m_RendererPanel.setGenerationState(getUIKey());
          m_RendererPanel.addMaximizeButton (m_ActionMaxR, m_ActionRestore);
          m_Selected = true;
          // Generation follows data availability, so switching to this module before an image is
          // loaded does not start it.
          m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
          resetRendererSize ();
          // setSizes needs a laid-out panel with a positive height, so it runs on the first visit
          // and not in the constructor.
          if (m_FirstVisit) {
            setSizes();
            m_FirstVisit = false;
          }
          updateRendButtonStates();
          updateRendSliderValues();
          onShowAll();
          
          if (m_Threshold1Slider != null) {
            m_Threshold1Slider.requestFocus ();
          }
        }
        else {
          m_Selected = false;
          m_Controller.setGenerationState(false);
          m_RendererPanel.removeMaximizeButton (m_ActionMaxR, m_ActionRestore);
          m_PanelR.remove (m_RendererPanel);
          m_RendererPanel.setShowCrossSection(false);
          
          if (moduleKey == "E" || moduleKey == "T") {
            m_RendererPanel.setShowPanoramic(false);
            m_RendererPanel.setShowAxial(false);
            m_RendererPanel.doUpdate();
          }          
        }
      }
      else {
        if (getUIKey().equals(moduleKey)) {
          m_Selected = true;
          m_Controller.setGenerationState(true);
          if (m_FirstVisit) {
            // Without a renderer, saved positions default on the first visit to half the height,
            // half the width and width/1.4 when none were saved.
            if (m_PrevCenterLocation < 0) {
              m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
              m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
              m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
            }
            setSizes();
            m_FirstVisit = false;
          }
        }
        else {
          m_Selected = false;
          m_Controller.setGenerationState(false);
        }
      }
    }
  }

  /**
   * Responses to a change in image.
   */
  public void imageChangePerformed (ImageChangeEvent event)
  {
    int id = event.getID();
    if (id == 1) {
      setCurrentModel2D (null);
      updateViews();
    }
    else if (id == 4) {
      // On id 4 the current orientation is stored as a section view named ":" plus the UI key,
      // without renderer attributes. The three divider positions go to local settings 23, 24 and
      // 25, which setSizes reads back, skipping any divider that reports -1.
      CView3d view = new CView3d (m_Orientation.getView(this));
      view.setViewName(":"+getUIKey());
      view.setViewType(ImageController.VIEW_SECTION);
      view.setViewAttributes (getViewAttributes(view.getViewID(), false));
      m_ImageController.addVoxelCubeView (view, ImageController.VIEW_SECTION);
      int location = m_CenterPanel.getDividerLocation();
      if (location > -1) {
        m_Img3DModule.setLocalSettingValue(23, location);
      }
      location = m_UpperPanel.getDividerLocation();
      if (location > -1) {
        m_Img3DModule.setLocalSettingValue(24, location);
      }
      if (m_LowerPanel != null) {
        location = m_LowerPanel.getDividerLocation();
        if (location > -1) {
          m_Img3DModule.setLocalSettingValue(25, location);
        }
      }
    }
    else if (id == 3) {
      m_Controller.clearData();
      closeAllPanels();
    }
    else if (id == 2) {
      if (m_RendererPanel != null) {
        updateRendButtonStates();
      }
      // Cube window and level are divided by 16 to match the slider scale set up in createGUI.
      int window = m_VoxelCube.getWindowValue() / 16;
      int level = m_VoxelCube.getLevelValue()/ 16;
      setWindow (window);
      setLevel (level);
      setImageVisible ();
    }
    else if (id == 8) {
      m_InitDone = true;
      m_ShowHideDlg.setValues();
      // The mirror value is read from local setting 19, with 0x3FF used when that setting is
      // absent.
      m_PanelSS.setMirrorValue(CLocalSettings.getIntVal(19, 0x3FF));
    }
    else if (id == 5) {
      resetCursor();
    }
    else if (id == 6) {
      int window = m_VoxelCube.getWindowValue() / 16;
      int level = m_VoxelCube.getLevelValue()/ 16;
      setWindow (window);
      setLevel (level);
      m_Controller.lookupTableChanged();
    }
  }

  /**
   * When maximized, the canvas is a square 8 pixels smaller than the center panel's height.
   * Otherwise it fills the space right of and below the saved dividers, less 30 pixels: a 1000×800
   * panel with saved lower 700 and center 400 gives 270×370.
   */
  private void resetRendererSize ()
  {
      if (m_IsMaximized) {
        int max = m_CenterPanel.getHeight() - 8;
          m_RendererPanel.setCanvasSize(new Dimension(max, max));
          m_RendererPanel.setIsMaximized(true);
      }
      else {
        int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        m_RendererPanel.setCanvasSize(new Dimension(w, h));
        m_RendererPanel.setIsMaximized(false);
      }
  }
  
  /**
   * Sets the canvas size and then moves all three dividers back to the saved positions. If nothing
   * was ever saved (negative center), defaults of half height, half width and width/1.4 are used
   * first.
   */
  private void restore () {

    if (m_PrevCenterLocation < 0) {
      m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
      m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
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
   * Changes nothing in the layout until the center panel has a positive height. Dividers come from
   * local settings 24, 23 and 25, written by image event 4, with defaults of half width, half
   * height and width/1.4. The divider listeners are attached only after the stored positions are
   * set, so setting them does not run the listener logic.
   */
  public void setSizes ()
  {
    int height = m_CenterPanel.getHeight();
    int width = m_CenterPanel.getWidth();
    if (height > 0) {
      
      setDividerLocations ();
      
      if (m_PrevCenterLocation < 0) {
        m_PrevCenterLocation = height / 2;
        m_PrevUpperLocation = width / 2;
          m_PrevLowerLocation = (int)(width / 1.4);
      }

        int upper = CLocalSettings.getIntVal(24, width/2);
        m_UpperPanel.setDividerLocation(upper);
        // setLastDividerLocation gives each split's one-touch arrows the saved position to return
        // to.
        m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);
        int center = CLocalSettings.getIntVal(23, height/2);
        // A stored center position at the maximum means the lower half was hidden, so the renderer
        // toggle and the 3D section are closed to match.
        if (center == m_MaxCenterLocation) {
          m_ShowRendButton.setSelected(false);
          m_PanelFiFo.close(4);
        }
        m_CenterPanel.setDividerLocation(center);
        m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
        m_CenterPanel.addComponentListener(new ResizeAdapter());
      if (panoramicIsMaximized()) {
        m_PanelPS.setButtonState(true);
      }
      else if (axialIsMaximized()) {
        m_PanelAS.setButtonState(true);
      }

    if (m_RendererPanel != null) {
        int lower = CLocalSettings.getIntVal(25, (int)(width / 1.4));
        m_LowerPanel.setDividerLocation(lower);
        // A stored lower position at the maximum means the renderer was hidden. Section 4 is
        // closed only when rendering is enabled, because only then was it registered.
        if (lower == m_MaxLowerLocation) {
          m_ShowRendButton.setSelected(false);
          if (m_RendereringEnabled) {
            m_PanelFiFo.close(4);
          }
        }
        m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
      m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
      if (crossSecIsMaximized()) {
        m_PanelSS.setButtonState(true);
      }
      else if (rendIsMaximized()) {
        m_IsMaximized = true;
        m_RendererPanel.setIsMaximized(true);
        m_ShowRendButton.setSelected(true);
      }
      m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
      m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
    }
    else if (center == m_MinCenterLocation) {
      m_PanelSS.setButtonState(true);
    }
      // Until initialization has completed, the layout is revalidated here so the new divider
      // positions are laid out.
      if (!m_InitDone) {
        revalidate();
      }
    }
    
    System.out.println("adjust h " + m_AdjustPanel.getHeight());
  }
  
  private void resetCursor ()
  {
    setCursor (null);
    m_PanelSS.setCursor(null);
    m_PanelPS.setCursor(null);
    m_PanelAS.setCursor(null);
  }
  
  /**
   * Makes image visible.
   */
  protected void setImageVisible ()
  {
    if (m_VoxelCube.dataAvailable()) {
      m_Controller.setGenerationState (false);

      double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();
      if (pixelSize > 0 && pixelSize != m_PixelSize) {
        m_PixelSize = pixelSize;
      }
      setSizes();
      m_Controller.resetData();
      setStoredValues ();
      updateViews();
      openDefaultPanels();
      
      m_Controller.setGenerationState (m_InitDone && m_Selected);
    }
  }
  
  public void setDefaultEditState ()
  {
    m_Controller.setDefaultEditState ();
  }

  /**
   * Passes the cube's views to the controller, then maps each annotation view named number:key:...
   * whose key starts with C to the image annotation with that number and a status other than 3.
   * "7:CP:label" maps to annotation 7. Names with fewer than three fields, and numbers with no
   * match, are logged and left out of the map.
   */
  public void updateViews ()
  {
    LinkedList <CAnnotation> annos = m_VoxelCube.getCImage().getCAnnotations();
    Hashtable <CView3d, CAnnotation> annotations = new Hashtable ();
    LinkedList <CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
    m_Controller.setViews(views);
    for (CView3d view : views) {
      if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
        String [] sp = view.getViewName().split(":");
        if (sp.length > 2) {
          String moduleKey = sp[1];
          if (moduleKey.startsWith("C")) {
            int annoNum = Integer.parseInt(sp[0]);
            CAnnotation numbered = null;
            for(CAnnotation anno : annos) {
              if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
                numbered = anno;
                break;
              }
            }
            if (numbered != null) {
              annotations.put(view, numbered);
            }
            else {
              System.out.println("VoxelCubeUI:setCImage:annotation number not found:" + annoNum);
            }
          }
        }
        else {
          System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
        }
      }
    }

    m_Controller.setAnnotations(annotations);

  }
  public void setVisible (boolean aFlag)
  {
    super.setVisible(aFlag);
  }

  /**
   * No single slice panel is exposed for any direction; callers always get null.
   */
  public SlicePanel getPanel (Object dir) {
    return null;
  }

  /**
   * The cross-section slice is fractional and is rounded to the nearest integer by adding 0.5, so
   * 12.5 gives 13 and 12.4 gives 12. Directions are compared by reference with the three
   * constants; anything else throws IllegalArgumentException.
   */
  public int getSlice (Object dir) {
    if (dir == CubeOrientation.DIR_X) {
      return (int)(m_PanelSS.getSlice() + 0.5);
    }
    else if (dir == CubeOrientation.DIR_Y) {
      return m_PanelPS.getSlice();
    }
    else if (dir == CubeOrientation.DIR_Z) {
      return m_PanelAS.getSlice();
    }
    throw new IllegalArgumentException ();
  }

  /** Return the context-sensitive help code for this module. */
  public int getHelpCode ()
  {
    return 560;
  }
  
  /**
   * Filled at the end of createGUI with a label string and the text and arrow drawing buttons.
   */
  LinkedList m_ButtonList = new LinkedList ();
  public LinkedList getButtonList ()
  {
    return m_ButtonList;
  }

  //************************************************************************************
  // Control panel
  //************************************************************************************

  private void createButtonPanel ()
  {
    Action action = null;
    boolean isModeButton = false;
    boolean toggleButton = true;
    LinkedList <AbstractButton> buttonList = new LinkedList ();

    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        onCubeDividerDialog(e);
      }
    };
    AbstractButton button = createButton(action, ResImg3D.loadIcon("i_define_cube_range.png"),
      ResImg3D.loadIcon("i_define_cube_range_s.png"),
      ResImg3D.loadIcon("i_define_cube_range_h.png"),
      ResImg3D.L_DATA_RANGE, isModeButton, toggleButton);
    buttonList.add(button);
    m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller);

    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        onCursorEditDialog(e);
      }
    };
    button = createButton(action, ResImg3D.loadIcon("i_orient_line_dlg.png"),
      ResImg3D.loadIcon("i_orient_line_dlg_s.png"),
      ResImg3D.loadIcon("i_orient_line_dlg_h.png"),
      ResImg3D.L_SHOW_SETTINGS, isModeButton, toggleButton);
    buttonList.add(button);
    m_ShowHideDlg = new ShowHideSettingsSecDlg(m_DialogOwner, m_Controller, false,
      CLocalSettings.getIntVal(19, 0x3FF));

    isModeButton = true;
    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        onShowRenderer(((AbstractButton)e.getSource()).isSelected());
      }
    };
    isModeButton = false;
    button = createButton(action, ResImg3D.loadIcon("i_3D_view.png"),
      ResImg3D.loadIcon("i_3D_view_s.png"),
      ResImg3D.loadIcon("i_3D_view_h.png"),
      ResImg3D.L_SHOW_HIDE_RENDERER,
      isModeButton, toggleButton);
    button.setSelected(false);
    // The renderer toggle goes on the panel only when rendering is enabled, but it is always kept
    // in m_ShowRendButton, which the split listeners and setSizes update.
    if (m_RendereringEnabled) {
      buttonList.add(button);
    }
    m_ShowRendButton = (JToggleButton)button;


    // insert cube edit button
    action = new AbstractAction ()
    {
      // Entering or leaving cube edit mode first releases any active annotation drawing button.
      public void actionPerformed(ActionEvent e) {
        unselectAnnotationButtons ();
        m_Controller.setCubeEditMode(((AbstractButton)e.getSource()).isSelected());
      }
    };
    isModeButton = false;
    button = createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
      ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
      ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
      ResImg3D.TIP_MOVE_ROTATE_VOLUME, isModeButton, toggleButton);
    button.setSelected(false);
    buttonList.add(button);
    m_EditCubeButton = (JToggleButton)button;

    int buttonsPerRow = 2;
    UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
    m_ButtonPanel.setBackground(new Color(151, 168, 203));
  }
  
  /**
   * Lays out the contrast, brightness and sharpen sliders side by side, with the window and level
   * sliders inverted, then builds the button panel and places it below them between 14-pixel gaps.
   */
  private JPanel createAdjustPanel ()
  {
    JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    adjustPanel.setAlignmentX (Component.CENTER_ALIGNMENT);

    JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
    JPanel lpanel = createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
    JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);

    m_WindowSlider.setInverted(true);
    m_LevelSlider.setInverted(true);
    m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
    m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
    m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setAlignmentX (Component.CENTER_ALIGNMENT);
    panel.add(wpanel);
     
    panel.add(Box.createRigidArea (new Dimension(2, 0)));
    panel.add(lpanel);
    panel.add(Box.createRigidArea (new Dimension(2, 0)));
    panel.add(spanel);
    adjustPanel.add(panel);
// create button panel
    createButtonPanel();
    adjustPanel.add(Box.createRigidArea (new Dimension(0, 14)));
    m_ButtonPanel.setAlignmentX (Component.CENTER_ALIGNMENT);
    adjustPanel.add(m_ButtonPanel);
    adjustPanel.add(Box.createRigidArea (new Dimension(0, 14)));

    return adjustPanel;
  }
  
  /**
   * Builds four drawing toggles. Each passes its button and a mode to the module: 4 text, 5 arrow,
   * 6 rectangle, 7 ellipse. onMeasureMode maps the same numbers to the controller's add modes.
   */
  private JPanel createAnnotationPanel ()
  {
    JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    annoPanel.setOpaque (false);
    annoPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    annoPanel.setAlignmentX (Component.CENTER_ALIGNMENT);

    Action action = null;
    boolean isModeButton = true;
    boolean toggleButton = true;
    LinkedList <AbstractButton> buttonList = new LinkedList ();

    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 4);
      }
    };
    m_DrawTextButton = (JToggleButton) createTbButton(action, ResImg.loadIcon("i_draw_text.png"),
      ResImg.loadIcon("i_draw_text_h.png"),
      ResImg.loadIcon("i_draw_text_s.png"),
      ResImg.TIP_DRAW_TEXT, isModeButton, toggleButton);
    buttonList.add(m_DrawTextButton);

    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 5);
      }
    };
    m_DrawArrowButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_arrow_text.png"),
      ResImg3D.loadIcon("i_arrow_text_s.png"),
      ResImg3D.loadIcon("i_arrow_text_h.png"),
      ResImg.TIP_DRAW_ARROW, isModeButton, toggleButton);
    buttonList.add(m_DrawArrowButton);
// ellipse and rectangle
    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 6);
      }
    };
    m_DrawRectButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_draw_rectangle.png"),
      ResImg.loadIcon("i_draw_rectangle_s.png"),
      ResImg.loadIcon("i_draw_rectangle_h.png"),
      ResImg.TIP_DRAW_RECT, isModeButton, toggleButton);
    buttonList.add(m_DrawRectButton);

    action = new AbstractAction ()
    {
      public void actionPerformed(ActionEvent e) {
        m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 7);
      }
    };
    m_DrawEllipseButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_draw_ellipse.png"),
      ResImg.loadIcon("i_draw_ellipse_s.png"),
      ResImg.loadIcon("i_draw_ellipse_h.png"),
      ResImg.TIP_DRAW_ELLIPSE, isModeButton, toggleButton);
    buttonList.add(m_DrawEllipseButton);

    int buttonsPerRow = 2;
    if (UITools.isInSmallYMode()) {
      buttonsPerRow = 2;
    }
    
    // The buttons are laid out two per row in their own panel, centred in the annotation section.
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    annoPanel.add(buttonPanel);
    buttonPanel.setAlignmentX (Component.CENTER_ALIGNMENT);

    return annoPanel;
  }

  /**
   * Showing the renderer moves any divider sitting at its maximum back to its saved position. If
   * the saved one is also at the maximum, half the height or width/1.4 is used instead; section 4
   * then opens. Hiding pushes the lower divider to its maximum and closes section 4. Maximize
   * flags and strip buttons are cleared either way.
   */
  private void onShowRenderer (boolean show)
  {
    m_RendererPanel.setIsMaximized(false);
    m_IsMaximized = false;
    m_PanelSS.setButtonState(false);
    m_PanelPS.setButtonState(false);
    m_PanelAS.setButtonState(false);

    if (show) {
      if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
        if (m_PrevCenterLocation == m_MaxCenterLocation) {
          m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
        }
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
      }
      if (m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
        if (m_PrevLowerLocation == m_MaxLowerLocation) {
            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth() / 1.4);
        }
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
      }
      m_RendPanel.setVisible(true);
      if (m_Img3DModule.m_NewRenderingEnabled) {
        m_RendererPanel.setVisible(true);
      }
      m_PanelFiFo.open(4);
    }
    else {
      m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
      m_RendPanel.setVisible(false);
      m_PanelFiFo.close(4);
    }
  }

  /**
   * The four maximize tests compare divider positions with the inherited extremes. Axial is center
   * at max and upper at max; panoramic is center at max and upper at min; cross-section is center
   * at min and lower at max; renderer is center at min and lower at min.
   */
  private boolean axialIsMaximized ()
  {
    if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
      m_UpperPanel.getDividerLocation() == m_MaxUpperLocation)
    {
      return true;
    }
    return false;
  }
  private boolean panoramicIsMaximized ()
  {
    if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
      m_UpperPanel.getDividerLocation() == m_MinUpperLocation)
    {
      return true;
    }
    return false;
  }
  private boolean crossSecIsMaximized ()
  {
    if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
      m_LowerPanel.getDividerLocation() == m_MaxLowerLocation)
    {
      return true;
    }
    return false;
  }
  
  private boolean rendIsMaximized ()
  {
    if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
      m_LowerPanel.getDividerLocation() == m_MinLowerLocation)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Each plane toggle updates one plane in the renderer and keeps the all-planes button selected
   * only when the X, Y and Z buttons are all selected.
   */
  protected void onShowAxial ()
  {
    m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
    m_RendererPanel.doUpdate();
    m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() &&
      m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
  }

  protected void onShowCoronal ()
  {
    m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
    m_RendererPanel.doUpdate();
    m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() &&
      m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
  }
  
  protected void onShowSagittal ()
  {
    m_RendererPanel.setShowCrossSection(m_ButtonXPlane.isSelected());
    m_RendererPanel.doUpdate();
    m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() &&
      m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
  }
  
  /**
   * Applies all three plane buttons to the renderer in one update; called when this module becomes
   * active.
   */
  protected void onShowAll ()
  {
    m_RendererPanel.setShowCrossSection(m_ButtonXPlane.isSelected());
    m_RendererPanel.setShowPanoramic(m_ButtonYPlane.isSelected());
    m_RendererPanel.setShowAxial(m_ButtonZPlane.isSelected());
    m_RendererPanel.doUpdate();
  }
  
  /**
   * Adds each visible pane to the save dialog. Axial is skipped when the center or upper divider
   * is at its minimum, and panoramic when the center is at its minimum or the upper at its
   * maximum. The cross-section is skipped when the center is at its maximum, and the renderer only
   * joins when a renderer panel exists.
   */
  protected void setPrintablePanels ()
  {
    m_ViewSaveDlg.setActionController(m_Controller);
    if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
      m_UpperPanel.getDividerLocation() != m_MinUpperLocation)
    {
      m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(),
        m_PanelAS.getRowCnt(), true, false, false, false);
    }
    if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
      m_UpperPanel.getDividerLocation() != m_MaxUpperLocation)
    {
      m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(),
        m_PanelPS.getRowCnt(), true, true, false, false);
    }

    if (m_RendererPanel == null) {
      if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
        m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(),
          m_PanelSS.getRowCnt(), false, false, false, false);
      }
    }
    else {
      // Here the lower extremes come from the split's current size instead of the inherited
      // fields: 1 and width minus divider size minus 1, so an 800-pixel split with a 6-pixel
      // divider gives 793.
      int minLower = 1;
      int maxLower = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize() - 1;
      if  (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation &&
          m_LowerPanel.getDividerLocation() != minLower)
      {
        m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(),
          m_PanelSS.getRowCnt(),  false, false, false, false);
      }
      if  (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation &&
          m_LowerPanel.getDividerLocation() != maxLower)
      {
        IPrintablePanel panels [] = {m_RendererPanel};
        m_ViewSaveDlg.addPanelGroup(panels,
          1,  false, false, true, false);
      }
    }
    m_ViewSaveDlg.setupDialog();
  }

  boolean cycle = false;
  /**
   * Fills the view menu. Annotation views keyed CA, CP or CC get labels of number, strip name and
   * text; user views whose second name field is this UI's key use their first field. Groups are
   * added user first, then CA, CP, CC, with separators between non-empty groups. deleteMenu
   * decides whether an item deletes its view or applies it fully.
   */
  public void setViews (LinkedList <CView3d> views, JPopupMenu viewmenu, boolean deleteMenu)
  {
    String name = null;
    boolean show = false;
    String groupKey = null;
    Hashtable <String, Vector < JRadioButtonMenuItem > > cache = new Hashtable ();
    for (CView3d view : views) {
      // Final copy so that each anonymous menu action captures the view from its own loop pass.
      final CView3d menuview = view;
      show = false;
      if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
        // The -1 limit keeps trailing empty fields, so a three-field name ending in a colon still
        // yields sp[2].
        String [] sp = view.getViewName().split(":", -1);
        name = sp[1];
        if (name.equals("CA")) {
          groupKey = name;
          name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
          show = true;
        }
        else if (name.equals("CP")) {
          groupKey = name;
          name = sp[0] + " " + ResImg3D.L_PANORAMIC + ": " + sp[2];
          show = true;
        }
        // A separate if rather than else-if. It matches only while name is still the raw key,
        // because the earlier branches have already replaced name with a longer label.
        if (name.equals("CC")) {
          groupKey = name;
          name = sp[0] + " " + ResImg3D.L_CROSS_SECTION + ": " + sp[2];
          show = true;
        }
      }
      else if (view.getViewType() == ImageController.VIEW_USER) {
        groupKey = "user";
        String [] sp = view.getViewName().split(":");
        if (sp.length > 1) {
          if (sp[1].equals(getUIKey())) {
            name = sp[0];
            show = true;
          }
          else {
            show = false;
          }
        }
      }
      
      // groupKey keeps its value from earlier passes, but an item is created only when show was
      // set in this pass.
      if (show) {
        AbstractAction menuaction;
        if (deleteMenu) {
          menuaction = new AbstractAction (name) {
            public void actionPerformed(ActionEvent e) {
              deleteView(menuview);
            }
          };
        }
        else {
            menuaction = new AbstractAction (name) {
            public void actionPerformed(ActionEvent e) {
              setView(menuview, true, true);
            }
          };
        }
        
        JRadioButtonMenuItem item = new JRadioButtonMenuItem (menuaction);
        if (groupKey != null) {
          Vector <JRadioButtonMenuItem> items;
          if (!cache.containsKey(groupKey)) {
            items = new Vector ();
            cache.put(groupKey, items);
          }
          else {
            items = cache.get(groupKey);
          }
          items.add(item);
        }
      }
    }

    boolean first = true;
    String key = "user";
    if (cache.containsKey(key)) {
      Vector <JRadioButtonMenuItem> items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
    key = "CA";
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      Vector <JRadioButtonMenuItem> items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
    key = "CP";
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      Vector <JRadioButtonMenuItem> items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
    key = "CC";
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      Vector <JRadioButtonMenuItem> items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
  }

  /**
   * make annotation buttons unselected
   */
  public void onMeasureMode (boolean selected, int mode)
  {
    m_NerveEditor.conclude();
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
    }
    else if (mode == 1) {
        m_Controller.setAngleMeasureMode(selected);
    }
    else if (mode == 3) {
        m_Controller.setPolyLengthMeasureMode(selected);
    }
    else if (mode == 4) {
        m_Controller.setAddTextMode(selected);
    }
    else if (mode == 5) {
        m_Controller.setAddArrowMode(selected);
    }
    else if (mode == 6) {
        m_Controller.setAddRectangleMode(selected);
    }
    else if (mode == 7) {
        m_Controller.setAddEllipseMode(selected);
    }
  }

  public void onAdjustLevels ()
  {
    // Returns without opening a second dialog while Levels3dDlg.instance is set.
    if (Levels3dDlg.instance != null) {
      return;
    }
    Levels3dDlg dlg = new Levels3dDlg
      (m_DialogOwner, m_VoxelCube, this, false);
    dlg.setVisible(true);
  }

  /**
   * Runs on a new thread one priority below the caller, but never below 1: a caller at 5 gives 4,
   * a caller at 2 gives 1. The thread checks every 50 ms until the panoramic panel stops
   * regenerating, then gives the dialog the full-size panoramic image, the cube depth and the
   * current data range. The toggle is cleared after the dialog in both outcomes. An exception is
   * printed and the whole wait-and-show sequence runs again.
   */
  private void onCubeDividerDialog (final ActionEvent e)
  {
    Thread regenThread = new Thread (new Runnable () {
      public void run () {
        while (true) {
          try {
            while (m_PanelPS.regenInProgress()) {
              Thread.sleep(50);
            }
            JToggleButton button = (JToggleButton)e.getSource();
            m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeImage(), null, m_VoxelCube.getSizeZ(),
              m_Controller.getDataRangeMin(), m_Controller.getDataRangeMax());
            LoginDialog.centerOnComponent (SectionUI.this, m_CubeDividerDlg);
            m_CubeDividerDlg.setVisible(true);
            if (m_CubeDividerDlg.getReturnValue() == 0) {
              button.setSelected(false);
              return;
            }
            button.setSelected(false);
            break;
          }
          catch (Exception e1){
            e1.printStackTrace(System.out);
          }
        }
      }
    });
    
    int p = Thread.currentThread().getPriority() - 1;
    regenThread.setPriority(p > 1 ? p : 1);
    regenThread.start();
  }
  
  /**
   * Shows the settings dialog when the toggle is selected and hides it otherwise; a return value
   * of 0 clears the toggle.
   */
  private void onCursorEditDialog (ActionEvent e)
  {
    JToggleButton button = (JToggleButton)e.getSource();
    LoginDialog.centerOnComponent (this, m_ShowHideDlg);
    m_ShowHideDlg.setVisible(button.isSelected());
    if (m_ShowHideDlg.getReturnValue() == 0) {
      button.setSelected(false);
    }
  }

  /**
   * Zoom mode goes straight to the controller; module event 1 makes the same call.
   */
  public void onZoomMode (boolean zoom)
  {
    m_Controller.setZoomMode(zoom);
  }
}
