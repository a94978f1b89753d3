/*
 * Acts as the single entry point through which panels drive slice views and annotations. Slice,
 * crop, thickness and grid calls go to the shared SliceController. Annotation calls go to an
 * AnnotationController that this class builds itself and registers as a slice listener, so both
 * react to the same slice changes. Mode changes are sent to ActionModeChangeListeners as numeric
 * codes. Most tool-switching methods first conclude the annotation in progress, and annotation
 * tools also show the overlay before the mode event goes out.
 */
package torrotor.panoramic;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.EventListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;

public class ActionController
  {
  /**
   * Stores entries as class/listener pairs; addModeChangeListener registers them under
   * ActionModeChangeListener.class, which is the key the fire methods look for.
   */
  protected EventListenerList m_EventListeners = new EventListenerList();
  protected VoxelCube m_VoxelCube;
  protected ImageController m_ImageController;
  protected CubeOrientation m_Orientation;
  protected String m_UIKey;
  protected Vec3 m_VecX = new Vec3(0., 0., 0.);
  protected Vec3 m_VecY = new Vec3(0., 0., 0.);
  protected Vec3 m_VecZ = new Vec3(0., 0., 0.);
  protected Vec3 m_Center = new Vec3(0., 0., 0.);
  protected AnnotationController m_AnnoController;
  protected SliceController m_SliceController;

  /**
   * sliceCont must be non-null, because the constructor registers the new annotation controller on
   * it straight away.
   */
  public ActionController(ImageController imageController, VoxelCube cube, CubeOrientation panel,
      SliceController sliceCont,String uiKey)
    {
    m_VoxelCube = cube;
    m_ImageController = imageController;
    m_Orientation = panel;
    m_UIKey = uiKey;
    m_SliceController = sliceCont;
    // The annotation controller shares the cube, orientation and slice controller passed in here,
    // and the annotation delegates below act on it.
    m_AnnoController = new AnnotationController(m_ImageController, m_VoxelCube, m_Orientation,
        m_SliceController, uiKey);
    // Registering here makes the annotation controller receive slice change events from the same
    // SliceController the panels drive.
    m_SliceController.addSliceChangeListener(m_AnnoController);
    }

  public void allowToolPopup(boolean allow)
    {
    // Passes allow through as the event's on/off flag under code 63.
    fireModeChangeEvent(63, allow);
    }
  public SliceController getSliceController()
    {
    return m_SliceController;
    }

  public void addAnnotationChangeListener(AnnotationChangeListener acl)
    {
    m_AnnoController.addAnnotationChangeListener(acl);
    }
  public void removeAnnotationChangeListener(AnnotationChangeListener acl)
    {
    m_AnnoController.removeAnnotationChangeListener(acl);
    }
  public void addSliceChangeListener(SliceChangeListener scl)
    {
    m_SliceController.addSliceChangeListener(scl);
    }
  public void removeSliceChangeListener(SliceChangeListener scl)
    {
    m_SliceController.removeSliceChangeListener(scl);
    }
  /**
   * The panel must implement all three listener interfaces. If a later cast throws
   * ClassCastException, the registrations already made stay in place.
   */
  public void addListeningPanel(EventListener panel)
    {
    m_AnnoController.addAnnotationChangeListener((AnnotationChangeListener) panel);
    m_SliceController.addSliceChangeListener((SliceChangeListener) panel);
    ActionController.this.addModeChangeListener((ActionModeChangeListener) panel);
    }

  public String getUIKey()
    {
    return m_UIKey;
    }
  /**
   * Reads the cube's voxel dimensions and pixel size each time, so the slice controller is resized
   * to whatever cube data is loaded now.
   */
  public void resetData()
    {
    double pixelSizeMM = m_VoxelCube.getPixelSizeMM();
    int voxelSizeX = m_VoxelCube.getSizeX();
    int voxelSizeY = m_VoxelCube.getSizeY();
    int voxelSizeZ = m_VoxelCube.getSizeZ();

    m_SliceController.resetData(voxelSizeX, voxelSizeY, voxelSizeZ, pixelSizeMM);
    }
  public void setDataRange(int min, int max)
    {
    }
  public void setAxialSlice(int slice, boolean drag)
    {
    }
  public void setThickness(int thickness)
    {
    m_SliceController.setThickness(thickness);
    }
  public void lookupTableChanged()
    {
    m_SliceController.lookUpTableChanged();
    }
  public void panelResized()
    {
    m_SliceController.panelResized();
    }
  /**
   * With no rotation set, the same point object is returned unchanged; otherwise the orientation's
   * rotation matrix produces the result.
   */
  public RxPoint3d rotatePoint(RxPoint3d pnt)
    {
    if(m_Orientation.rotationSet())
      {
      return m_Orientation.getRotationMatrix().rotatePnt(pnt);
      }
    return pnt;
    }
  public void setCropDx(Object borderId, double sx, double sy4, double sy3, double sy2)
    {
    m_SliceController.setCropDx(borderId, sx, sy4, sy3, sy2);
    }
  public void setCropInit(Object borderId, double sMostLeft, double sMostRight,
      double orthoSliceSize_Zoomed, double destToSlice, double zoomValue)
    {
    m_SliceController.setCropInit(borderId, sMostLeft, sMostRight, orthoSliceSize_Zoomed,
        destToSlice, zoomValue);
    }
  public void cropAreaChanged(boolean changing)
    {
    m_SliceController.cropAreaChanged(changing);
    }
  /**
   * An unknown key gives a null view and nothing is removed. Otherwise the view is removed from
   * the image controller by its view name.
   */
  public void deleteAnnotation(int removedAnno)
    {
    CView3d deleted = getView(removedAnno);
    if(deleted != null)
      {
      m_ImageController.removeVoxelCubeView(m_VoxelCube, 1,
          deleted.getViewName());
      }
    }
  /**
   * Concluding after the slice change finishes any annotation still in progress once the slice has
   * moved.
   */
  public void sliceChange(int slice, String panel, boolean changeOn)
    {
    m_SliceController.sliceChange(slice, panel, changeOn);
    m_AnnoController.conclude();
    }

  public void setAnnotations(Hashtable<CView3d, CAnnotation> cviews3d)
    {
    m_AnnoController.setAnnotations(cviews3d);
    }

  public CView3d getView(int key)
    {
    return m_AnnoController.getView(key);
    }

  /**
   * The resource name resolves relative to this class's package. If it cannot be found or loaded,
   * the exception is printed and null is returned, so callers must handle a null cursor.
   */
  public Cursor getRotateCursor(String name, Point hotSpot)
    {
    try
      {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      return toolkit.createCustomCursor(new ImageIcon(ActionController.class.getResource(name))
          .getImage(), hotSpot, "");
      }
    catch(Exception e)
      {
      e.printStackTrace(System.out);
      }

    return null;
    }

  public Length2D newLength(String panel, int sliceNb)
    {
    return m_AnnoController.createNewLength(panel, sliceNb);
    }
  public Angle2D newAngle(String panel, int sliceNb)
    {
    return m_AnnoController.createNewAngle(panel, sliceNb);
    }
  public Text2D newText(String panel, int sliceNb, int subtype)
    {
    return m_AnnoController.createNewText(panel, sliceNb, subtype);
    }
  public ROI2D new2DROI(String panel, int sliceNb, int subtype)
    {
    return m_AnnoController.createNew2DROI(panel, sliceNb, subtype);
    }

  public void storeLength()
    {
    m_AnnoController.storeLength();
    }
  public void storeAngle()
    {
    m_AnnoController.storeAngle();
    }
  /**
   * After storing, this fires the code that setAddRectangleMode (rectangle true) or
   * setAddEllipseMode (false) uses, with false.
   */
  public void storeROI(boolean rectangle)
    {
    m_AnnoController.storeROI();
    if(rectangle)
      fireModeChangeEvent(64, false);
    else
      fireModeChangeEvent(65, false);
    }
  /**
   * Same pattern as storeROI: code 66 pairs with setAddCubeMode and 67 with setAddSphereMode, both
   * sent with false.
   */
  public void store3DROI(boolean isCube)
    {
    m_AnnoController.store3DROI();
    if(isCube)
      fireModeChangeEvent(66, false);
    else
      fireModeChangeEvent(67, false);

    }
  /**
   * The flag picks code 61, as in setAddTextMode, or 62, as in setAddArrowMode, sent with false
   * after the text is stored.
   */
  public void storeText(boolean storeText)
    {
    m_AnnoController.storeText();
    if(storeText)
      fireModeChangeEvent(61, false);
    else
      fireModeChangeEvent(62, false);
    }

  public void moveLength(Length2D length)
    {
    m_AnnoController.moveLength(length);
    }
  public void moveAngle(Angle2D angle)
    {
    m_AnnoController.moveAngle(angle);
    }
  /**
   * Moving text or a 2D ROI goes through the annotation controller's update methods, while lengths
   * and angles have dedicated move methods.
   */
  public void moveText(Text2D text)
    {
    m_AnnoController.updateText(text);
    }
  public void moveROI(ROI2D roi)
    {
    m_AnnoController.updateROI(roi);
    }
  public void update3DROI(ROI3D roi)
    {
    m_AnnoController.update3DROI(roi);
    }

  public void repaintROI3D()
    {
    m_AnnoController.repaintROI3D();
    }

  public void setCurrentRegionROI(int roi)
    {
    m_AnnoController.setCurrentRegionROI(roi);
    }

  /**
   * The mode event goes out before regeneration. Passing false only fires the event and does not
   * regenerate.
   */
  public void setGenerationState(boolean autoregenerate)
    {
    fireModeChangeEvent(31, autoregenerate);
    if(autoregenerate)
      {
      regenerate();
      }
    }
  public void setFullRangePrint(boolean fullPrint)
    {
    fireModeChangeEvent(58, fullPrint);
    }

  public double getDataRange(String panel)
    {
    return m_SliceController.getDataRange(panel);
    }

  public double getCurrentSlice(String panel)
    {
    return m_SliceController.getCurrentSlice(panel);
    }
  public int getSliceWidth(int sliceIdx, String panel)
    {
    return m_SliceController.getSliceWidth(sliceIdx, panel);
    }

  /**
   * Slices are regenerated before annotations.
   */
  public void regenerate()
    {
    m_SliceController.regenerate();
    m_AnnoController.regenerate();
    }

  public SliceController.Grid getPanelGrid(String panel)
    {
    return m_SliceController.getPanelGrid(panel);
    }

  public double getPixelSize()
    {
    return m_SliceController.getPixelSize();
    }

  //interaction mode setting allows to switch artificially between interaction modes
  //where default is no parameter mode
  public void setCropMode(boolean on)
    {
    // Concluding first means the pending annotation is finished before listeners switch to crop
    // mode.
    m_AnnoController.conclude();
    fireModeChangeEvent(25, on);
    }
  public void setCubeEditMode(boolean on)
    {
    m_AnnoController.conclude();
    fireModeChangeEvent(27, on);
    }

  //annotation related actions
  public void setAddTextMode(boolean on)
    {
    // Each annotation tool shows the overlay, concludes the pending annotation, then fires its own
    // code, in that order.
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(61, on);
    }
  public void setAddArrowMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(62, on);
    }
  public void setAddRectangleMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(64, on);
    }
  public void setAddEllipseMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(65, on);
    }

  public void setAddCubeMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(66, on);
    // This runs whether on is true or false. The argument passed here differs from the one
    // setAddSphereMode passes.
    m_AnnoController.createNew3DROI(9);
    }
  public void setAddSphereMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(67, on);
    m_AnnoController.createNew3DROI(10);
    }

  /**
   * Unlike the annotation tools, this neither shows the overlay nor concludes the pending
   * annotation.
   */
  public void setRegionGrowMode(boolean on)
    {
    fireModeChangeEvent(69, on);
    }

  public void growRegion(ROI3D roi)
    {
    m_AnnoController.growRegion(roi);
    }

  public void setZoomMode(boolean on)
    {
    fireModeChangeEvent(26, on);
    }

  public void setAngleMeasureMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(23, on);
    }
  public void setLengthMeasureMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    // Length and poly-length share code 24; the third argument (false here, true in
    // setPolyLengthMeasureMode) tells them apart.
    fireModeChangeEvent(24, on, false);
    }
  public void setPolyLengthMeasureMode(boolean on)
    {
    showOverlay(true);
    m_AnnoController.conclude();
    fireModeChangeEvent(24, on, true); //poly mode on
    }

  public void setDefaultEditState()
    {
    m_AnnoController.conclude();
    // Always fires code 32 with true after concluding.
    fireModeChangeEvent(32, true);
    }

  //the event carries the hide state, hence the negation
  public void showOverlay(boolean on)
    {
    // For example, showOverlay(true) sends code 20 with false, and showOverlay(false) sends it
    // with true.
    fireModeChangeEvent(20, !on);
    }

  public void showNumbers(boolean show)
    {
    fireModeChangeEvent(17, show);
    }

  public void showScale(boolean on)
    {
    fireModeChangeEvent(9, on);
    }

  public void localSettingsChange()
    {
    // Always fires code 47 with false as a bare notification.
    fireModeChangeEvent(47, false);
    }

  public void clearData()
    {
    m_SliceController.clearData();
    }

  public void setDefaultView()
    {
    m_SliceController.setDefaultState();
    }

  public void showCursor(String panel, boolean drawOn)
    {
    // These three events carry the panel name, so listeners can apply them to one panel.
    fireModeChangeEvent(53, drawOn, panel);
    }
  public void showAllSlices(String panel, boolean allSlicesOn)
    {
    fireModeChangeEvent(54, allSlicesOn, panel);
    }
  public void quickshot(String panel, boolean quickshotOn)
    {
    fireModeChangeEvent(60, quickshotOn, panel);
    }
  //thickness functions

  public void adjustDistance(double dist, boolean changeOn, String panel)
    {
    m_SliceController.adjustDistance(dist, changeOn, panel);
    }

  /**
   * Panel "X" maps to sagittal, "Y" to coronal and "Z" to axial. Any other name is ignored, and a
   * null panel throws NullPointerException.
   */
  public void adjustThickness(double thickness, boolean changeOn, String panel)
    {
    if(panel.equals("X"))
      m_SliceController.adjustSagittalThickness(thickness, changeOn);
    else if(panel.equals("Y"))
      m_SliceController.adjustCoronalThickness(thickness, changeOn);
    else if(panel.equals("Z"))
      m_SliceController.adjustAxialThickness(thickness, changeOn);
    }

  public double getThickness(String panel)
    {
    return m_SliceController.getThickness(panel);
    }

  public double getDistance(String panel)
    {
    return m_SliceController.getDistance(panel);
    }

  public double getAxialThickness()
    {
    return m_SliceController.getAxialThickness();
    }
  public double getSagittalThickness()
    {
    return m_SliceController.getSagittalThickness();
    }
  public double getCoronalThickness()
    {
    return m_SliceController.getCoronalThickness();
    }
  public double getCoronalDistance()
    {
    return m_SliceController.getCoronalDistance();
    }
  public double getAxialDistance()
    {
    return m_SliceController.getAxialDistance();
    }

  /**
   * Goes through the panel-keyed getDistance with "X", the same X-to-sagittal mapping used
   * elsewhere in this class.
   */
  public double getSagittalDistance()
    {
    return m_SliceController.getDistance("X");
    }
  /**
   * Uses the same X/Y/Z mapping as adjustThickness; other types change nothing.
   */
  public void setHighlightedIndex(int index, String type)
    {
    if(type.equals("X"))
      {
      m_SliceController.setHighlightedSagittal(index);
      }
    else if(type.equals("Y"))
      {
      m_SliceController.setHighlightedCoronal(index);
      }
    else if(type.equals("Z"))
      {
      m_SliceController.setHighlightedAxial(index);
      }
    }

  /**
   * Maximizing fires a separate code per axis: 39 for X, 38 for Y, 37 for Z. Restoring fires 46
   * for any of them, and an unknown type fires nothing.
   */
  public void maximize(boolean max, String type)
    {
    //maximizing shows the single panel, restoring returns to the default grid
    if(type.equals("X"))
      {
      if(max)
        fireModeChangeEvent(39, max);
      else
        fireModeChangeEvent(46, max);
      }
    else if(type.equals("Y"))
      {
      if(max)
        {
        fireModeChangeEvent(38, max);
        }
      else
        {
        fireModeChangeEvent(46, max);
        }
      }
    else if(type.equals("Z"))
      {
      if(max)
        {
        fireModeChangeEvent(37, max);
        }
      else
        {
        fireModeChangeEvent(46, max);
        }
      }
    }

  public void setPanelGrid(int x, int y, int selectedIndex, String layout)
    {
    // Regeneration happens before the new grid is applied to the slice controller.
    regenerate();
    m_SliceController.setPanelGrid(x, y, selectedIndex, layout);
    }

  //ortho slice 3d view
  public void leftView(boolean leftOn)
    {
    fireModeChangeEvent(28, leftOn);
    }
  public void upView(boolean upOn)
    {
    fireModeChangeEvent(29, upOn);
    }
  public void frontView(boolean frontOn)
    {
    fireModeChangeEvent(30, frontOn);
    }
  public void addModeChangeListener(ActionModeChangeListener acl)
    {
    // The array alternates class and listener entries, so the loop compares acl against both. A
    // match on the listener entry returns early, which stops duplicate notifications.
    Object[] listeners = m_EventListeners.getListenerList();
    //skip listeners that are already registered
    for(Object listener : listeners)
      {
      if(listener.equals(acl))
        {
        System.out.println("ActionController:addModeChangeListener:already a listener:"
            + acl.getClass().getName());
        return;
        }
      }
    m_EventListeners.add(ActionModeChangeListener.class, acl);
    }
  public void removeModeChangeListener(ActionModeChangeListener acl)
    {
    // Removing a listener that was never added leaves the list unchanged.
    m_EventListeners.remove(ActionModeChangeListener.class, acl);
    }

  /**
   * Carries only a mode code and an on/off flag, and is used by most setters.
   */
  protected void fireModeChangeEvent(int mode, boolean changeOn)
    {
    try
      {
      ActionModeChangeEvent acEvent = new ActionModeChangeEvent(this, mode, changeOn);
      // The returned array holds pairs at even and odd indices, so the loop starts at length minus
      // two and steps by two. With listeners A then B, the indices are 0, 1, 2 and 3, so B at 3 is
      // notified before A at 1.
      Object[] listeners = m_EventListeners.getListenerList();
      //Process the listeners last to first, notifying
      //those that are interested in this event
      for(int i = listeners.length - 2; i >= 0; i -= 2)
        {
        if(listeners[i] == ActionModeChangeListener.class)
          {
          ((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(acEvent);
          }
        }
      }
    catch(Throwable e)
      {
      // The catch sits outside the loop, so one listener throwing skips every listener still
      // waiting in that pass.
      e.printStackTrace(System.out);
      }
    }
  /**
   * Same last-to-first dispatch as above, with the panel name added to the event.
   */
  protected void fireModeChangeEvent(int mode, boolean changeOn, String panel)
    {
    try
      {
      ActionModeChangeEvent acEvent = new ActionModeChangeEvent(this, mode, changeOn, panel);
      Object[] listeners = m_EventListeners.getListenerList();
      //Process the listeners last to first, notifying
      //those that are interested in this event
      for(int i = listeners.length - 2; i >= 0; i -= 2)
        {
        if(listeners[i] == ActionModeChangeListener.class)
          {
          ((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(acEvent);
          }
        }
      }
    catch(Throwable e)
      {
      e.printStackTrace(System.out);
      }
    }
  /**
   * Same dispatch again; the event carries two booleans, and the length-measure modes use it to
   * pass the poly flag.
   */
  protected void fireModeChangeEvent(int mode, boolean singlePoly, boolean test)
    {
    try
      {
      ActionModeChangeEvent acEvent = new ActionModeChangeEvent(this, mode, singlePoly, test);
      Object[] listeners = m_EventListeners.getListenerList();
      //Process the listeners last to first, notifying
      //those that are interested in this event
      for(int i = listeners.length - 2; i >= 0; i -= 2)
        {
        if(listeners[i] == ActionModeChangeListener.class)
          {
          ((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(acEvent);
          }
        }
      }
    catch(Throwable e)
      {
      e.printStackTrace(System.out);
      }
    }
  }
