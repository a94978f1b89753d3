package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_laf.RomexisLookAndFeel;

import romexis_lib_imaging.spline.SplineFactory;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.RxPoint2d;

/**
 * Axial panel of the panoramic view.
 * Generates the axial slice based on the parameters of the
 * {@code SliceControllerPan} and draws it on screen together with
 * the panoramic curves, the sagittal cursors and the annotations.
 */
public class AxialSlicePanel extends SlicePanel implements ActionModeChangeListener,SliceChangeListener, IPrintablePanel, IScrollablePanel{

  /** Current location of the sagittal plane that vertically slices the image. */
  private int m_SagittalSlice;
  /** Number of visible sagittal panels. */
  protected int m_VisibleSagittalCnt;
  /** Index of the focused sagittal panel. */
  protected int m_FocusSagittal;
  /** Distance between the sagittal slices in voxels. */
  protected double m_SagittalDistance;
  /** If {@code m_ShowPanContour} is {@code true}, the panoramic contour is drawn. */
  protected boolean m_ShowPanContour = true;
  /** If {@code m_ShowPanoramic} is {@code true}, the panoramic curve is drawn in the panel. */
  protected boolean m_ShowPanoramic = true;
  /** If {@code m_ShowAllPanoramic} is {@code true}, panoramic curves around the current curve are drawn in the panel. */
  protected boolean m_ShowAllPanoramic = true;
  /** If {@code m_ShowSagittal} is {@code true}, the line of the focused sagittal slice is drawn in full length. */
  private boolean m_ShowSagittal = true;
  /** If {@code m_ShowAllSagittal} is {@code true}, the lines of the other sagittal slices are drawn in full length. */
  private boolean m_ShowAllSagittal = true;
  /** Set when the drawing or editing mode of the panoramic curve should be closed on mouse release. */
  protected boolean m_MouseModeChange = false;
  /** {@code VoxelCube} that holds the data displayed on screen. */
  protected VoxelCube m_Cube;
  /** Parameter passed in most {@code VoxelCube} and {@code CubeOrientation} methods, reffering to DIR_Z. */
  protected Object m_Dir;
  /** Panoramic contour points as retrieved from the slice controller. */
  protected RxPoint2d[] m_PanContourPnts = new RxPoint2d[0];
  /** Vec3 splines of the panoramics around the current panoramic that are presented in the panel. */
  protected ArrayList<ArrayList<Vec3[]>> m_SecondaryVec3Splines;
  /** Vec3 spline describing the current presented panoramic. */
  protected ArrayList<Vec3[]> m_FocusVec3Spline;
  /** Currently visible index of the panoramic image. */
  protected int m_CurrentPanoramic;
  /** Index of the focused panoramic panel. */
  protected int m_FocusPanoramic;
  /** Number of visible panoramic panels. */
  protected int m_VisiblePanoramicCnt;
  /** Distance between the 2D panoramic images in voxels. */
  protected double m_PanoramicDistance;
  /** False until data are available to display. */
  protected boolean m_DataAvailable = false;
  /** Control points of the panoramic curve being drawn or edited. */
  protected LinkedList<Point> m_SplineCtrlPoints;
  /** Used to differentiate between a drag and a click action. */
  protected boolean m_Drag = false;
  /** The controller of the panel.*/
  protected PanActionController m_Controller;
  /**
   *  A {@code Spline model} that will be used
   * to focus on the edited panoramic curve
  */
  protected SplineModel m_PanCurveModel;
  /**
   *  A {@code Spline2D} that will be used
   * to focus on the edited panoramic curve
  */
  protected Spline2D m_PanCurve2D;
  /** Points calculated by the {@code createCatmullRom} method used to draw the spline. */
  private double[] splineCatmullPoints;
  /** Cursor used when drawing the panoramic curve. */
  protected final static Cursor penCursor = ResImg3D.getCursor("pencil.png",new Point(1,30));
  /** Highlighted panorama if more than one panoramas are visible, -1 if none. */
  protected int m_HighlightedPanorama = -1;
  /** Highlighted sagittal if more than one sagittals are visible, -1 if none. */
  protected int m_HighlightedSagittal = -1;


  public AxialSlicePanel(VoxelCube cube,CubeOrientation orient,AbstractUI container
                            ,PanActionController controller, int position,String moduleKey, Color color){
    super(cube,orient,container,controller,position,moduleKey,"",CubeOrientation.DIR_Z,color);
    this.m_ModuleKey =moduleKey;
    m_CubeContainer = container;
    m_Controller = controller;
    m_Cube = cube;
    m_Dir = CubeOrientation.DIR_Z;
    BORDER =1;
    setBackground(Color.RED);
    // Until generation state is set, slice events only record that a generation is needed.
    m_GenerationState = false;
  }//end of constructor


  /**
   * Sets the default size of the current {@code AxialSlicePanel}.
   */
  @Override
  public void setDefaultSize(){
    m_Width =m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
    m_Height =m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
    m_Depth =m_Orientation.getSize(m_Dir);
    // The panel starts at the middle slice. For example, a depth of 401 gives slice 200.
    m_Slice = m_Depth/2;
    m_ZoomFactor = 1.0;
    setScale();
  }//end of setDefaultSize


  /**
   * Sets the scale by which the image of the
   * {@code AxialSlicePanel} is altered in order to
   * be accommodated in the panel.
   * The method returns <i>true</i> or <i>false</i> depending on whether
   * the scale value of the object has been altered.
   * @return <i>true</i> if scale value has been changed, <i>false</i> otherwise
   */
  @Override
  public boolean setScale(){
    boolean scaleChanged = false;
    Dimension size = getSize();
    double wscale = (size.width*m_ZoomFactor-2*BORDER)/m_Width;
    double hscale = (size.height*m_ZoomFactor-2*BORDER)/m_Height;
    // The smaller of the two scales is taken so that the whole image fits in both directions. For
    // example, with wscale 1.0 and hscale 1.5 the scale becomes 1.0. The method returns true only
    // when the stored value actually differs.
    if(wscale >= hscale){
      if(m_ScaleFactor!=hscale){
        m_ScaleFactor = hscale;
        scaleChanged = true;
      }//end of if
    }else if(m_ScaleFactor!=wscale){
      m_ScaleFactor = wscale;
      scaleChanged = true;
    }//end of else
    // The offsets centre the scaled image in the panel and go negative when zoom makes the image
    // larger than the panel. For example, a 402x302 panel at zoom 1 holding a 400x200 image gets
    // scale 1.0, Xoffset 1 and Yoffset 51. The cast applies before the integer division by 2.
    m_Xoffset = (int)(size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER;
    m_Yoffset = (int)(size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;
    return scaleChanged;
  }//end of setScale


  @Override
  protected void generate(Object source,boolean regen){
    SliceControllerPan sc =(SliceControllerPan)source;
    // The pixel size is read first because every distance below is converted from mm to voxels by
    // dividing by it.
    m_PixelSize_mm = sc.getPixelSize();
    m_PanContourPnts= sc.getContourPoints();
    m_FocusVec3Spline = sc.getCurrentVec3Spline();
    // Replacing "A" with "P" in the module key gives the key of the matching panoramic module. Its
    // panel grid and secondary splines belong with this axial panel.
    m_SecondaryVec3Splines= sc.getSecondaryVec3Splines(m_ModuleKey.replace("A","P"));
    m_CurrentPanoramic = sc.getCurrentPanoramic();
    m_PanoramicDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
    SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
    m_Focus = g.getFocus();
    m_VisibleCnt = g.getPanelCnt();
    m_FocusSlice = sc.getCurrentAxial();
    // The panel slice is the current axial plus this panel's position times the axial distance
    // rounded to whole voxels. For example, 1.0 mm at 0.2 mm per voxel gives 5 voxels, so position
    // -2 shows current-10.
    setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
    setScale();
    m_SagittalSlice = sc.getCurrentSagittal();
    m_SagittalDistance = sc.getSagittalDistance()/m_PixelSize_mm;
    m_Thickness = sc.getAxialThickness(m_ModuleKey);
    if(regen) regenerate(true);
    // The pending flag is cleared even when regen is false.
    m_SliceGenerationNeeded = false;
  }//end of generate


  @Override
  public void handlePopUp(MouseEvent e){
    // no popup while drawing or editing the panoramic curve
    if(m_CurrentActionMode!=14 && m_CurrentActionMode!=13 && m_AllowToolPop){
      Point p = e.getPoint();
      SwingUtilities.convertPointToScreen(p,this);
      m_CubeContainer.showPopup(p);
    }//end of if
  }//end of handlePopUp


  /**
   * Sets the {@code Highlighted axial} in the {@code Controller}.
   */
  @Override
  public void handleMouseEntering(){
    m_MouseOn = true;
    // The highlighted axial index is this panel's position relative to the grid focus.
    m_Controller.setHighlitedAxial(m_Position+m_Focus);
  }//end of handleMouseEntering


  /**
   * Resets the {@code Highlighted axial} in the {@code Controller}.
   */
  @Override
  public void handleMouseExiting(){
    m_MouseOn = false;
    m_Controller.setHighlitedAxial(-1);
    repaint();
  }//end of handleMouseExiting


  @Override
  public void handleMouseMove(MouseEvent e){
    if(m_Cube!=null){
      Point pnt = e.getPoint();
      // Screen to voxel: the offset is subtracted and the result divided by the scale. The point
      // is then rotated by the controller into cube coordinates before the HU is sampled. For
      // example, x=101, offset 1 and scale 2 give voxel 50.
      int x =(int)((pnt.x-m_Xoffset)/m_ScaleFactor);
      int y =(int)((pnt.y-m_Yoffset)/m_ScaleFactor);
      RxPoint3d rotatedPnt = m_Controller.rotatePoint(new RxPoint3d(x,y,m_Slice));
      m_HU = m_Cube.getHU3x3(rotatedPnt,m_Dir);
      repaint();
    }//end of if
  }//end of handleMouseMove


  /**
   * Handles a mouse press according to the current action mode:
   * rotation, drawing or editing of the panoramic curve, length and
   * angle measurements, texts and 2D ROIs.
   * @param e The {@code MouseEvent} that has initiated the action.
   * @return {@code true} If the process is handled from this method. Othewise, {@code false}.
   */
  @Override
  public boolean handleMousePress(MouseEvent e){
    boolean inGear = false;
    // The last mouse point stays in screen pixels for the drag deltas, while pnt is converted to
    // voxel coordinates for the models.
    m_LastMousePoint = e.getPoint();
    Point pnt = e.getPoint();
    pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
    pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);
    // ROTATE
    if(m_CurrentActionMode == 1){
      if(SwingUtilities.isRightMouseButton(e)){
        if(rotateCursor!=null) setCursor(rotateCursor);
        m_LastMousePoint = e.getPoint();
     }else{
        if((e.getModifiers() & InputEvent.BUTTON1_MASK)!=0){
          if(handCursor!=null) setCursor(handCursor);
        }//end of if
      }//end of else
      inGear = true;
    }//end of if(m_CurrentActionMode...
    // PANORAMIC DRAWING MODE
    if(m_CurrentActionMode == 13){
      // A single left click adds a control point, but only inside the image and only up to 50
      // points. A right click or double click instead flags the mode to close on release. The
      // first press of a double click has already added its point.
      if(!SwingUtilities.isRightMouseButton(e) && e.getClickCount()<=1){
        int x = pnt.x;
        int y = pnt.y;
        if(x>=0 && x<m_Width && y>=0 && y<m_Height){
          if(m_SplineCtrlPoints.size()>=50 )
            JOptionPane.showMessageDialog(this,ResImg3D.MSG_TOO_MANY_CTRL_POINTS,ResImg3D.L_PANORAMIC_CONTOUR,JOptionPane.WARNING_MESSAGE);
          else{
            m_SplineCtrlPoints.add(pnt);
          }//end of else
        }//end of if(x>=0 && x<m_Width...
        repaint();
      }else m_MouseModeChange = true;
      inGear = true;
    //EDIT PANORAMIC CURVE
  }else if(m_CurrentActionMode == 14){
      // Edit mode works in screen pixels minus the offset, without dividing by the scale, because
      // contains receives the scale factor itself.
      pnt  = e.getPoint();
      pnt.x -= m_Xoffset;
      pnt.y -= m_Yoffset;
      //CLOSE THE EDITING MODE
      if(SwingUtilities.isRightMouseButton(e)){
        m_MouseModeChange = true;
        setCursor(DEFAULT_CURSOR);
      //ATTAIN CONTROL POINT
      }else if(m_PanCurve2D.contains(pnt,m_ScaleFactor,0)){
        m_AttachedObject = m_PanCurve2D;
        m_Attached = true;
        repaint();
      }//end of if
      inGear = true;
    // Current Action is MEASURE
    }else if(m_CurrentActionMode == 3){
      if(m_MeasuringOn){
        // A poly-length grows by one point per single left click. A right click or double click
        // stores it and ends measuring.
        if(!SwingUtilities.isRightMouseButton(e) && e.getClickCount()<=1){
          m_CurrentLength.addPoint(pnt);
        }else{
          //store Length
          m_Controller.storeLength();
          m_MeasuringOn = false;
        }//end of if
      }else{
        m_CurrentLength  = m_Controller.newLength(m_ModuleKey,m_Slice);
        m_CurrentLength.setDataDimensions(m_Width,m_Height,-1);
        m_CurrentLength.addPoint(pnt);
        m_Lengths.add(m_CurrentLength);
        m_MeasuringOn = true;
      }//end of else
      repaint();
      inGear = true;
    //Current Action is ANGLE
    }else if(m_CurrentActionMode == 2){
      // Every press adds an angle point. The angle is stored on release once done() reports it
      // complete.
      if(m_MeasuringOn){
        m_CurrentAngle.addPoint(pnt);
      }else{
        //new Angle
        m_CurrentAngle  = m_Controller.newAngle(m_ModuleKey,m_Slice);
        m_CurrentAngle.setDataDimensions(m_Width,m_Height,-1);
        m_CurrentAngle.addPoint(pnt);
        m_Angles.add(m_CurrentAngle);
        m_MeasuringOn = true;
      }//end of else
      repaint();
      inGear= true;
    //Current Action is 2DText
    }else if(m_CurrentActionMode ==4 || m_CurrentActionMode ==5){
      if(pnt.x>=0 && pnt.x<m_Width && pnt.y>=0 && pnt.y<m_Height){
        String[] vals = null;
        String inputs = new String();
        String input = (String)JOptionPane.showInputDialog(this,null
                                                          ,ImagingLabels.L_AnnotationText
                                                          ,JOptionPane.INFORMATION_MESSAGE
                                                          ,null, vals, inputs);
        // Empty or whitespace-only input creates no text. Mode 4 creates type 5 and mode 5 creates
        // type 6, the same types that handleMouseRelease dispatches to moveText.
        if(input!=null && !input.trim().equals("")){
          m_CurrentText  = m_Controller.newText(m_ModuleKey,m_Slice,(m_CurrentActionMode==4)?5:6);
          m_CurrentText.setValue(input);
          m_CurrentText.setDataDimensions(m_Width,m_Height,-1);
          m_CurrentText.addPoint(pnt);
          m_Controller.storeText(m_CurrentActionMode==4);
        }//end of if(input!=null...
        repaint();
      }//end of if(pnt.x>=0 && pnt.x<m_Width...
      inGear= true;
    //Cuurent Action Mode in 2D ROI
    }else if(m_CurrentActionMode == 6 || m_CurrentActionMode ==7){
      if(m_MeasuringOn)
           m_Current2DROI.addPoint(pnt, m_WDir, m_HDir );
      else{
        // Mode 6 creates ROI type 7 and mode 7 creates type 8, matching the types checked in
        // handleMouseRelease.
        m_Current2DROI  = m_Controller.new2DROI(m_ModuleKey,m_Slice,(m_CurrentActionMode==6)?7:8);
        m_Current2DROI.setDataDimensions(m_Width,m_Height,-1);
        m_Current2DROI.addPoint(pnt,m_WDir, m_HDir);
        m_2DROIs.add(m_Current2DROI);
        m_MeasuringOn = true;
      }//end of else
      repaint();
      inGear = true;
    }//end of else if(m_CurrentActionMode == 6 || ...
    return inGear;
  }//end of handleMousePress


  /**
   * Handles a mouse drag according to the current action mode:
   * rotates or translates the cube, moves the control point of the
   * edited panoramic curve, or updates the current measurement,
   * ROI or attached object.
   * @param e The {@code MouseEvent}.
   */
  @Override
  public void handleMouseDrag(MouseEvent e){
    // ROTATE
    if(m_CurrentActionMode==1){
      if(SwingUtilities.isRightMouseButton(e)){
        m_ShowAnnotations = false;
        double a0 = getAngle(m_LastMousePoint);
        double a1 = getAngle(e.getPoint());
        // The angle step is brought into [-pi, pi] so that crossing the wrap of getAngle does not
        // turn the cube almost a full turn. For example, a0=3.1 and a1=-3.1 give da=-6.2, which
        // becomes about +0.08.
        double da = a1-a0;
        while(da>2.0*Math.PI) da-=2.0*Math.PI;
        while(da<-2.0*Math.PI) da+=2.0*Math.PI;
        if(da>Math.PI) da = -2.0*Math.PI+da;
        if(da<-Math.PI) da = 2.0*Math.PI+da;
        if(m_Dir!=CubeOrientation.DIR_Y){
          m_Orientation.rotate(m_Dir,da);
          m_Orientation.cubeExplored();
        }else{
          m_Orientation.rotate(m_Dir,-da);
          m_Orientation.cubeExplored();
        }//end of if

        m_LastMousePoint = e.getPoint();
     }else if((e.getModifiers() &  InputEvent.BUTTON1_MASK)!=0){
        m_ShowAnnotations = false;
        // The translation deltas are multiplied by the axis direction factors so that a drag
        // follows flipped axes. The last point is updated after each event, so each delta covers
        // only the latest movement.
        int dx = (e.getPoint().x-m_LastMousePoint.x)*m_WDir;
        int dy = (e.getPoint().y-m_LastMousePoint.y)*m_HDir;
        if(dx!=0 || dy!=0){
          m_Orientation.translate(m_Dir,dx,dy);
          m_Orientation.cubeExplored();
        }//end of if
        m_LastMousePoint = e.getPoint();
      }//end of else if
   //OTHER ACTIVE MODES
  }else{
      Point pnt = e.getPoint();
      pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
      pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);
      //MOVE CONTROL POINT
      if(m_CurrentActionMode == 14 ){
        if(m_Attached){
          m_Drag = true;
          m_PanCurve2D.move(pnt);
        }//end of if
        repaint();
      }else if(m_CurrentActionMode == 3){
        m_CurrentLength.replaceLastPnt(pnt);
        repaint();
      }else if(m_CurrentActionMode == 2){
        m_CurrentAngle.replaceLastPnt(pnt);
        repaint();
      }//end of if
      if(m_CurrentActionMode == 6 || m_CurrentActionMode == 7){
        m_Current2DROI.replaceLastPnt(pnt);
        repaint();
      }else if(m_Attached){
        m_Drag = true;
        m_AttachedObject.move(pnt);
        repaint();
      }//end of else if
    }//end of else
  }//end of handleMouseDrag


  /**
   * Handles a mouse release according to the current action mode:
   * finishes rotation, applies the moved control point of the edited
   * panoramic curve, closes the drawing or editing mode, stores
   * finished measurements and ROIs and stores moved objects.
   * @param e The {@code MouseEvent}.
   */
  @Override
  public void handleMouseRelease(MouseEvent e){
    m_ShowAnnotations = true;
    // ROTATE RELEASED
    if(m_CurrentActionMode==1 ){
      m_Orientation.cubeTurned();
      setCursor(DEFAULT_CURSOR);
    //EDIT_PANORAMIC RELEASED
  }else if(m_CurrentActionMode== 14){
      if(m_Attached){
        m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
        RxPoint3d ctrlPnt = new RxPoint3d(m_AttachedPoint.m_X,m_AttachedPoint.m_Y,m_AttachedPoint.m_Z);
        // The moved control point is written into the spline model, and the 2D projection is
        // rebuilt from the model so that the drawn curve matches the recalculated spline.
        m_PanCurveModel.move(ctrlPnt,m_AttachedPoint.getIndex(),m_PanCurve2D.getMovement());
        m_PanCurve2D = m_PanCurveModel.getH2DProjection(0);
        m_PanCurve2D.setActivated(true);
        m_Attached = false;
        m_Drag = false;
        repaint();
      }//end of if
      //clode the Panoramic edit mode
      if( m_MouseModeChange){
        m_Controller.setPanoramicEditMode(false);
        m_MouseModeChange = false;
        m_DontPop = true;
      }//end of if
    //close DRAWING mode
  }else if(m_CurrentActionMode ==13 && m_MouseModeChange){
      m_Controller.setPanoramicDrawingMode(false);
      m_MouseModeChange = false;
      m_DontPop = true;
    //RELEASE Angle Measuring
  }else if(m_CurrentActionMode == 2) {
      if(m_CurrentAngle.done()){
        m_Controller.storeAngle();
        m_MeasuringOn = false;
      }//end of if
    //RELEASE Double Point Length Measuring
  }else if(m_CurrentActionMode == 3 && !m_PolyLength) {
      // A two-point length is stored as soon as it has two control points. A poly-length is ended
      // in handleMousePress instead.
      if(m_CurrentLength.getCtrlCnt()==2){
        m_Controller.storeLength();
        m_MeasuringOn = false;
      }//end of if
   //RELEASE 2D ROI
  }else if(m_CurrentActionMode == 6 || m_CurrentActionMode == 7){
      if(m_Current2DROI.done()){
        // ROI statistics are computed before the ROI is stored, so the stored ROI carries them.
        calculate2DHUStatistics(m_Current2DROI);
        m_Controller.storeROI(m_CurrentActionMode==6);
        m_MeasuringOn = false;
      }//end of if

      //OTHER RELEASED ACTION
  }else if(m_CurrentActionMode!=1){
      if(m_Attached){
        if(m_AttachedObject.moved()){
          int type = m_AttachedObject.getType();
          if(type==3) m_Controller.moveLength((Length2D)m_AttachedObject);
          else if(type==4) m_Controller.moveAngle((Angle2D)m_AttachedObject);
          else if(type==5 || type==6) m_Controller.moveText((Text2D)m_AttachedObject);
          else  if(type ==7 || type==8){
             // Statistics are recalculated for a moved ROI unless its movement value is 2. Either
             // way the ROI is passed to moveROI.
             if(m_AttachedObject.getMovement()!=2) calculate2DHUStatistics((ROI2D)m_AttachedObject);
             m_Controller.moveROI((ROI2D)m_AttachedObject);
          }//end of else
        }//end of if
        m_AttachedObject.setAttached(false);
        setCursor(DEFAULT_CURSOR);
        repaint();
      }//end of if
    }//end of if
    // The attach and drag flags are cleared after every release, whatever the mode. activateObject
    // relies on this when it checks m_Attached.
    m_Attached = false;
    m_Drag = false;
  }//end of handleMouseRelease


  /**
   * A double click on the attached object opens its dialog,
   * otherwise the object under the mouse is activated.
   * @param e The {@code MouseEvent}
   * @return true if the click mas managed, false otherwise.
   */
   @Override
   public boolean handleModelessPress(MouseEvent e){
    boolean inGear = false;
    if(m_CurrentActionMode!=1){
      Point pnt = e.getPoint();
      pnt.x-=m_Xoffset;
      pnt.y-=m_Yoffset;
      // A double click on the already attached object opens its dialog, with the right-button
      // state passed on. Any other press tries to attach the object under the point.
      if(m_AttachedObject!=null && m_AttachedObject.contains(pnt,m_ScaleFactor,0) && e.getClickCount()>1){
        m_AttachedObject.setAttached(false);
        repaint();
        openDialog(SwingUtilities.isRightMouseButton(e));
        inGear = true;
     }else{
        activateObject(pnt,true);
        if(m_Attached){
          setCursor(handCursor);
          inGear = true;
        }//end of if
      }//end of else
    }//end of if
    return inGear;
  }//end of handleModelessPress


  /**
   * Finds the annotation (length, angle, text or 2D ROI) that
   * contains the given point and deactivates the others.
   * If {@code activate} is true, the found object is activated,
   * set as the current model of the container and attached to the panel.
   * @param pnt The coordinate of the mouse click.
   * @param activate if true the object is activated, if not if is only returned
   * @return The model that is contained in the point passed as parameter.
   */
  @Override
  public Length2D activateObject(Point pnt,boolean activate){
    // Lengths, angles and texts share one search. A hit reporting non-zero movement is taken, and
    // every later one of these is deactivated.
    boolean targetFound = false;
    Length2D targetModel = null;

    for(Length2D m:m_Lengths){
      if(targetFound) m.setActivated(false);
      else if(pnt!=null && m.contains(pnt,m_ScaleFactor,0) ){
        if(m.getMovement()!=0){
          targetFound = true;
          targetModel = m;
        }else if(targetModel!=null && targetModel.getMinFrameDistance()> m.getMinFrameDistance()){
            targetModel = m;
        }else targetModel = m;
      }else m.setActivated(false);
    }//end of for
    for(Length2D m:m_Angles){
      if(targetFound) m.setActivated(false);
      else if(pnt!=null && m.contains(pnt,m_ScaleFactor,0)){
        if(m.getMovement()!=0){
          targetFound = true;
          targetModel = m;
        }else if(targetModel!=null  && targetModel.getMinFrameDistance()> m.getMinFrameDistance()){
            targetModel = m;
        }else targetModel = m;
      }else m.setActivated(false);
    }//end of for
    for(Text2D m:m_Texts){
      if(targetFound) m.setActivated(false);
      else if(pnt!=null && m.contains(pnt,m_ScaleFactor,0)){
        if(m.getMovement()!=0){
          targetFound = true;
          targetModel = m;
        }else if(targetModel!=null  && targetModel.getMinFrameDistance()> m.getMinFrameDistance()){
            targetModel = m;
        }else targetModel = m;
      }else m.setActivated(false);
    }//end of for

    // ROIs are checked independently of the search above. Any ROI containing the point is
    // activated and attached at once, even when activate is false, and it replaces the target
    // found so far.
    for(ROI2D m:m_2DROIs){
      if(pnt!=null && m.contains(pnt,m_ScaleFactor,0, m_WDir, m_HDir) ){
        m.setActivated(true);
        m_AttachedObject = m;
        targetModel = m;
        m_Attached = true;
       }else m.setActivated(false);
    }//end of for

    if(activate && targetModel!=null){
      targetModel.setActivated(true);
      m_CubeContainer.setCurrentModel2D(targetModel);
      m_AttachedObject = targetModel;
      m_Attached = true;
      repaint();
    }//end of if
    // m_Attached is not reset in this method, so this check also sees the value left from before
    // the call.
    if(!m_Attached) m_CubeContainer.setCurrentModel2D(null);
    return targetModel;
  }//end of activateObject


  /**
   * Implements the method of {@code ActionModeChangeListener}.
   * Updates the display flags and the drawing and editing modes
   * of the panoramic curve according to the {@code ActionModeChangeEvent}.
   * @param event The {@code ActionModeChangeEvent} generated when a click on a component occurs.
   */
  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event){
    super.actionModeChangePerformed(event);
    int id = event.getID();
    boolean on = event.on();
    // Any mode change forces paint to rebuild the cached background image.
    m_ResetScaleCopy = true;
    if(id==8) m_ShowPanContour = on;
    else if(id==11) m_ShowSagittal= on;
    else if(id==34) m_ShowAllSagittal= on;
    else if(id==12) m_ShowPanoramic = on;
    else if(id==36) m_ShowAllPanoramic = on;
    else if(id==20){
      m_ClearView = on;
      if(on){
        // Clear view drops any active tool back to mode 0, except rotation.
        if(m_CurrentActionMode!=1) m_CurrentActionMode=0;
        setCursor(DEFAULT_CURSOR);
      }//end of if
    // draw a new panoramic curve
    }else if(id==6){
      // Only the panel at position 0 draws or edits the panoramic curve. The other panels just
      // fall back to mode 0.
      if(m_Position==0){
         if(on){
            m_CurrentActionMode = 13;
            m_SplineCtrlPoints = new LinkedList<Point>();
            setCursor(penCursor);
          }else{
            m_CurrentActionMode = 0;
            // Switching drawing off hands all collected control points to the controller.
            m_Controller.createNewPanoramicCurve(m_SplineCtrlPoints);
            setCursor(DEFAULT_CURSOR);
          }//end of else
      }else m_CurrentActionMode = 0;
    // edit the current panoramic curve
    }else if(id==7){
      if(m_Position==0){
        if(on){
          m_CurrentActionMode = 14;
          m_SplineCtrlPoints = m_Controller.getPanoramicCtrlPoints();
          // The edit model is filled from the controller's control points with z set to 0.0, and
          // its projection at 0 is what is drawn and dragged.
          m_PanCurveModel = new SplineModel(0,0.5f,Color.GREEN,m_PixelSize_mm,true,3.0f);
          m_PanCurveModel.setDataDimensions(m_Cube.getSizeX(),m_Cube.getSizeY(),m_Cube.getSizeZ());
          for(int i=0; i<m_SplineCtrlPoints.size();i++){
            Point ctrlPnt = m_SplineCtrlPoints.get(i);
            m_PanCurveModel.add(new RxPoint3d(ctrlPnt.x,ctrlPnt.y,0.0));
          }//end of for(int i=0; i<m_SplineCtrlPoints.size();i++){
          m_PanCurveModel.calculateCoordinates();
          m_PanCurve2D = m_PanCurveModel.getH2DProjection(0);
          m_PanCurve2D.setActivated(true);
          setCursor(handCursor);
        }else{
          m_CurrentActionMode = 0;
          LinkedList<Point> newPnts = new LinkedList<Point>();
          boolean different = false;
          LinkedList<RxPoint3d> ctrlPnts = m_PanCurveModel.getCtrlPoints();
          // The edited curve is sent only if a truncated control point differs from the original
          // at the same index. The model must hold no more points than m_SplineCtrlPoints.
          for(int i=0;i<ctrlPnts.size();i++){
            RxPoint3d ctrlPnt = ctrlPnts.get(i);
            Point pnt = new Point((int)ctrlPnt.m_X,(int)ctrlPnt.m_Y);
            newPnts.add(pnt);
            if(!pnt.equals(m_SplineCtrlPoints.get(i))) different = true;
          }//end of for
          if(different) m_Controller.editCurrentPanoramicCurve(newPnts);
        }//end of else
      }else m_CurrentActionMode = 0;
    }else if((id==27 || id ==32) && m_Position==0){
      // Events 27 and 32 pass the current drawing or edit to the controller without leaving the
      // mode.
      if(m_CurrentActionMode == 13){
        m_Controller.createNewPanoramicCurve(m_SplineCtrlPoints);
      }else if(m_CurrentActionMode == 14){
        LinkedList<Point> newPnts = new LinkedList<Point>();
        boolean different = false;
        LinkedList<RxPoint3d> ctrlPnts = m_PanCurveModel.getCtrlPoints();
        for(int i=0;i<ctrlPnts.size();i++){
          RxPoint3d ctrlPnt = ctrlPnts.get(i);
          Point pnt = new Point((int)ctrlPnt.m_X,(int)ctrlPnt.m_Y);
          newPnts.add(pnt);
          if(!pnt.equals(m_SplineCtrlPoints.get(i))) different = true;
        }//end of for
        if(different) m_Controller.editCurrentPanoramicCurve(newPnts);
      }//end of if
    }//end of if((id==27 || id==32)...
    repaint();
  }//end of actionModeChangePerformed


  /**
   * Implements the method of {@code SliceChangeListener}.
   * Updates the slice parameters from the {@code SliceControllerPan}
   * and regenerates or repaints the panel, or marks that
   * a generation is needed when the panel is not in generation state.
   * @param event The {@code SliceChangeEvent}.
   */
  @Override
  public void sliceChangePerformed(SliceChangeEvent event){
    int  id = event.getID();
    boolean changeOn = event.getChangeState();
    // generation required
    if(id == 38){
      // Generation runs only when the panel is in generation state and an earlier event deferred
      // it. Elsewhere, events received outside generation state only set m_SliceGenerationNeeded.
      if(m_GenerationState && m_SliceGenerationNeeded)generate(event.getSource(),true);
    // repaint required
    }else if(id == 5 || id == 0 || id==16 || id==6){
      if(m_GenerationState){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        m_PanContourPnts= sc.getContourPoints();
        m_FocusVec3Spline = sc.getCurrentVec3Spline();
        m_SecondaryVec3Splines= sc.getSecondaryVec3Splines(m_ModuleKey.replace("A","P"));
        m_CurrentPanoramic = sc.getCurrentPanoramic();
        m_PanoramicDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
        setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
        repaint();
      }else m_SliceGenerationNeeded =true;
    }else if(id == 2){
      m_LastView = null;
      // While the change is in progress, only the panel at position 0 follows. The other panels
      // update once changeOn is false.
      if(m_Position==0 || !changeOn){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        if(m_GenerationState){
          m_FocusSlice = sc.getCurrentAxial();
          m_Thickness = sc.getThickness(m_ModuleKey);
          setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
          regenerate(!changeOn);
        }else m_SliceGenerationNeeded =true;
      }//end of if
    }else if(id==17){
      SliceControllerPan sc = (SliceControllerPan)event.getSource();
      if(m_GenerationState){
        m_FocusSlice = sc.getCurrentAxial();
        setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
        regenerate(!changeOn);
      }else m_SliceGenerationNeeded =true;
    }else if(id==3){
      if(m_GenerationState){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        m_SagittalSlice = sc.getCurrentSagittal();
        m_SagittalDistance = sc.getSagittalDistance()/m_PixelSize_mm;
        repaint();
      }else m_SliceGenerationNeeded =true;
    }else if(id== 15){
      m_ResetScaleCopy = true;
      if(m_GenerationState){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        m_SagittalDistance = sc.getSagittalDistance()/m_PixelSize_mm;
        repaint();
      }else m_SliceGenerationNeeded =true;
    }else if(id==18){
      // The default size is set before the controller values are read, because it resets the
      // dimensions, slice and zoom.
      m_DataAvailable = true;
      setDefaultSize();
      if(m_GenerationState){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        m_PixelSize_mm = sc.getPixelSize();
        m_PanContourPnts= sc.getContourPoints();
        m_CurrentPanoramic = sc.getCurrentPanoramic();
        m_PanoramicDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
        m_FocusVec3Spline = sc.getCurrentVec3Spline();
        m_SecondaryVec3Splines= sc.getSecondaryVec3Splines(m_ModuleKey.replace("A","P"));
        m_FocusSlice = sc.getCurrentAxial();
        setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
        m_SagittalSlice = sc.getCurrentSagittal();
        m_SagittalDistance = sc.getSagittalDistance()/m_PixelSize_mm;
        m_Thickness = sc.getThickness(m_ModuleKey);
        regenerate(true);
      }else m_SliceGenerationNeeded =true;
    }else if(id==12){
      SliceControllerPan sc = (SliceControllerPan)event.getSource();
      m_Thickness = sc.getThickness(m_ModuleKey);
      if(m_GenerationState) regenerate(true);
      else m_SliceGenerationNeeded =true;
    }else if(id==7){
      if(m_Position==0 || !changeOn){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        if(this.m_ModuleKey.equals(event.getKey())){
          m_Thickness = sc.getAxialThickness(m_ModuleKey);
          if(m_GenerationState) regenerate(true);
          else m_SliceGenerationNeeded =true;
        }//end of if
      }//end of if
    }else if(id==21){
      if(m_GenerationState)regenerate(true);
      else m_SliceGenerationNeeded =true;
    }else if(id==19){
      if(m_GenerationState)regenerate(true);
      else m_SliceGenerationNeeded =true;
    // clear the annotations
    }else if(id==22){
      // Annotations are cleared only in the hovered panel or at position 0. The 2D ROIs are kept.
      if(m_MouseOn || m_Position==0){
        m_Lengths = new Vector<Length2D>();
        m_Angles= new Vector<Angle2D>();
        m_Texts= new Vector<Text2D>();
        if(m_GenerationState) regenerate(false);
        else m_SliceGenerationNeeded =true;
      }//end of if
    }else if(id==20){
      resetImage();
      m_GenerationState = false;
      // The splines are dropped so that paintPanoramas returns early until new data arrive.
      m_SecondaryVec3Splines =null;
      m_FocusVec3Spline = null;

      // handle dimension changes
    }else if(id==27){
          SliceControllerPan sc = (SliceControllerPan)event.getSource();
          // The direction factors are reset to 1 before the default size is recomputed for the new
          // dimensions.
          m_WDir = 1;
          m_HDir = 1;
          setDefaultSize();
          if(m_GenerationState){
            m_SagittalSlice = sc.getCurrentSagittal();
            m_SagittalDistance = sc.getSagittalDistance()/m_PixelSize_mm;
            regenerate(true);
          }else m_SliceGenerationNeeded =true;
    // handle zoom factor change
    }else if(id==28){
      m_ResetScaleCopy = true;
      // A regeneration happens only if the zoom actually changed the scale. Otherwise a repaint is
      // enough.
      if(setScale()){
        if(m_GenerationState)regenerate(true);
        else m_SliceGenerationNeeded = true;
      }else {if(m_GenerationState) repaint();}
    // handle panel grid changes
    }else if(id==29){
        m_ResetScaleCopy = true;
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        String moduleKey = event.getKey();
        // The grid event is routed by key: this panel's own key, its panoramic counterpart, or
        // "PS" for the sagittal panels.
        if(this.m_ModuleKey.equals(moduleKey)){
          if(m_GenerationState){
            SliceController.Grid g = sc.getPanelGrid(moduleKey);
            m_Focus = g.getFocus();
            m_VisibleCnt = g.getPanelCnt();
            m_FocusSlice = sc.getCurrentAxial();
            setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
            setScale();
            regenerate(true);
          }else m_SliceGenerationNeeded = true;
        }else if(moduleKey.equals(m_ModuleKey.replace("A","P"))){
          SliceController.Grid g = sc.getPanelGrid(moduleKey);
          m_VisiblePanoramicCnt= g.getPanelCnt();
          m_FocusPanoramic = g.getFocus();
          m_SecondaryVec3Splines= sc.getSecondaryVec3Splines(m_ModuleKey.replace("A","P"));
          if(m_GenerationState)repaint();
        }else if(moduleKey.equals("PS")){
          SliceController.Grid g = sc.getPanelGrid(moduleKey);
          m_VisibleSagittalCnt = g.getPanelCnt();
          m_FocusSagittal = g.getFocus();
          if(m_GenerationState)repaint();
        }//end of else if
    }else if(id==13 ){
        SliceControllerPan sc = (SliceControllerPan)event.getSource();
        event.getChangeState();
        m_LastView = null;
        if(m_GenerationState && !changeOn){
          m_FocusSlice = sc.getCurrentAxial();
          setSlice(sc.getCurrentAxial()+m_Position*(int)(sc.getAxialDistance()/m_PixelSize_mm+0.5));
          regenerate(true);
        }else m_SliceGenerationNeeded =true;
    // highlight the hovered panorama and sagittal
    }else if(id==37){
        if(m_GenerationState){
          SliceControllerPan sc = (SliceControllerPan)event.getSource();
          boolean paint = false;
          // Highlights are taken only when more than one panel of that kind is visible. With a
          // single panel the previous highlight index is kept.
          if(m_VisiblePanoramicCnt>1){
            m_HighlightedPanorama = sc.getHighlitedPanorama();
            paint = true;
          }//end of if(m_VisiblePanoramic...
          if(m_VisibleSagittalCnt>1){
            m_HighlightedSagittal = sc.getHighlitedSagittal();
            paint = true;
          }//end of if(m_VisibleSagittal...
          if(paint)repaint();
        }//end of if(m_GenerationState)
    }//end of else if
  }//end of sliceChangePerformed


  @Override
  public BufferedImage scaleImage(BufferedImage bi,boolean interpolate,boolean crop){
    if(m_ScaleFactor>0){
      BufferedImage buff = bi;
      if((m_Xoffset<0 || m_Yoffset<0) && crop){
        // When zoom pushes the image past the panel and crop is set, equal margins are cut from
        // both sides, matching the centring in setScale. For example, Xoffset -99, BORDER 1 and
        // scale 2 give xoff 49, so 98 voxel columns are removed.
        int xoff =(int)((Math.abs(m_Xoffset)-BORDER)/m_ScaleFactor);
        int yoff =(int)((Math.abs(m_Yoffset)-BORDER)/m_ScaleFactor);
        if(m_Xoffset>=0) xoff = 0;
        if(m_Yoffset>=0) yoff = 0;
        buff = bi.getSubimage(xoff,yoff, bi.getWidth()-2*xoff,bi.getHeight()-2*yoff);
      }//end of if
      return ImageTools.scaleImage(buff,m_ScaleFactor,interpolate?2:1);
    }else return bi;
  }//end of scaleImage



  @Override
  public void setLayerAdjMode(){
    // All existing wheel listeners are removed so that only the layer listener reacts. It is
    // created once and then reused.
    for(MouseWheelListener lsn:this.getMouseWheelListeners())
      removeMouseWheelListener(lsn);
    if(m_LayerMouseWheelListener==null)
      m_LayerMouseWheelListener = new MouseWheelListener(){
        public void mouseWheelMoved(MouseWheelEvent mwe){
          // A positive wheel rotation moves the focus 4 slices down, and a negative one moves it 4
          // slices up. A step that would leave [0, m_Depth) is dropped rather than clamped, so a
          // focus of 2 cannot step down.
          if(mwe.getWheelRotation()>0){
            int slice_ = m_FocusSlice-4;
            if(slice_>=0) m_Controller.setAxialSlice(slice_,false);
          }else{
            int slice_ = m_FocusSlice+4;
            if(slice_<m_Depth) m_Controller.setAxialSlice(slice_,false);
          }//end of else
        }//end of mouseWheelMoved
    };//end of mouseweellListener
    m_MouseWheelListener = m_LayerMouseWheelListener;
    addMouseWheelListener(m_MouseWheelListener);
  }//end of setLayerAdjMode


  @Override
  public BufferedImage getImage(){
    // The sizes are read from the orientation at call time rather than from m_Width and m_Height.
    int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
    int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
    int d = m_Orientation.getSize(m_Dir);
    return super.getImage(w,h,d);
  }//end of getImage


  /**
   * Draws the image that has been calculated by the
   * generation process. If the {@code GenerationState}
   * of the panel is set to true, the paint method paints on
   * the screen not only the {@code BufferedImage},
   * but also the objects that may exist in this state.
   * If the {@code m_Quickshot} flag is set to true,
   * the image is displayed negative.
   * Finally the corresponding superclass method is called.
   * @param g The object of the Graphics class.
   */
  @Override
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING ,RomexisLookAndFeel.getTextAntialias());
    g2.setColor(Color.BLACK);
    g2.fillRect(0,0,getWidth(),getHeight());
    if(m_Image!=null && m_DataAvailable && m_GenerationState){
      // paint back
      if(m_ScaleCopy!=null && !m_ResetScaleCopy)
          g2.drawImage(m_Quickshot?ImageTools.invertImage(m_ScaleCopy):m_ScaleCopy,0,0,null);
      else{
        Graphics2D sg2 = null;
        // The cache buffer is reused when the panel size is unchanged. Otherwise a new one of the
        // panel size is allocated.
        if(m_ScaleCopy!=null && m_ScaleCopy.getWidth()==getWidth() && m_ScaleCopy.getHeight()==getHeight()){
          sg2 = m_ScaleCopy.createGraphics();
          sg2.setColor(Color.BLACK);
          sg2.fillRect(0,0,getWidth(),getHeight());
        }else m_ScaleCopy = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
        if(sg2==null) sg2 = m_ScaleCopy.createGraphics();
        m_ResetScaleCopy = false;
        // A negative offset means the image was already cropped in scaleImage, so on that axis it
        // is drawn at the border.
        if(m_Xoffset>=0 && m_Yoffset>=0)
             sg2.drawImage(m_Image,m_Xoffset,m_Yoffset,m_Image.getWidth(),m_Image.getHeight(),null);
        else if(m_Yoffset<0 && m_Xoffset>0)
                sg2.drawImage(m_Image,m_Xoffset,BORDER,m_Image.getWidth(),m_Image.getHeight(),null);
             else if(m_Yoffset>0 && m_Xoffset<0)
                   sg2.drawImage(m_Image,BORDER,m_Yoffset,m_Image.getWidth(),m_Image.getHeight(),null);
                  else sg2.drawImage(m_Image,BORDER,BORDER,m_Image.getWidth(),m_Image.getHeight(),null);
        paintScale(sg2,m_ScaleFactor,0,false);
        sg2.dispose();
        g2.drawImage(m_Quickshot?ImageTools.invertImage(m_ScaleCopy):m_ScaleCopy,0,0,null);
       }//end of else
      // paint foreground
      if(m_CurrentActionMode==13 ){
        g.setColor(Color.GREEN);
        g2.setStroke(new BasicStroke(2.0f));
        if(m_SplineCtrlPoints.size()>1){
          // Control points are packed as x,y,z triples with z left at 0. Each triple of the
          // Catmull-Rom output is drawn as a one-pixel line.
          double[] ctrlPnts = new double[m_SplineCtrlPoints.size()*3];
          for(int i=0;i<m_SplineCtrlPoints.size();i++){
            Point pnt = m_SplineCtrlPoints.get(i);
            ctrlPnts[i*3] = pnt.x;
            ctrlPnts[i*3+1] = pnt.y;
          }//end of for
          splineCatmullPoints = SplineFactory.createCatmullRom(ctrlPnts,400);
          for(int i =0;i<splineCatmullPoints.length;i+=3){
            double x = (int)(splineCatmullPoints[i]*m_ScaleFactor+0.5)+m_Xoffset;
            double y = (int)(splineCatmullPoints[i+1]*m_ScaleFactor+0.5)+m_Yoffset;
            g2.drawLine((int)x, (int)y, (int)x,(int) y);
          }//end of for
        }//end of if(m_SplineCtrlPoints...
        for(int i=0;i<this.m_SplineCtrlPoints.size();i++){
          Point pnt = m_SplineCtrlPoints.get(i);
          int x = (int)(pnt.x*m_ScaleFactor+0.5-3)+m_Xoffset;
          int y = (int)(pnt.y*m_ScaleFactor+0.5-3)+m_Yoffset;
          g.setColor(Color.BLACK);
          g.drawOval(x,y,8,8);
          g.setColor(Color.WHITE);
          g.fillOval(x,y,8,8);
        }//end of for
      }else if(m_CurrentActionMode==14){
        // The edit overlay is a transparent image of the data size, scaled to screen size without
        // cropping, with the curve drawn onto it.
        BufferedImage bi = new BufferedImage(m_Width,m_Height,BufferedImage.TYPE_INT_ARGB);
        bi = scaleImage(bi,true,false);
        m_PanCurve2D.drawOnImage(bi,m_Drag,false,true,m_ScaleFactor);
        g2.drawImage(bi,m_Xoffset,m_Yoffset,bi.getWidth(),bi.getHeight(),null);
      }else{
        // paint cursors
        paintCursors(g2,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,null);
        paintAccessories(g2,m_Xoffset,m_Yoffset,false,true);
        paintOrientationLabels(g2,getWidth(),getHeight());
      }//end of if
     // super.paint is reached only when there is data to show.
     super.paint(g);
    }//end of if
  }// end of paint



  /** Protect the paintComponent Method.*/
  @Override
  public void paintComponent(Graphics g) {
  }//end of paintComponent


  /**
   * Calculates the offsets and calls the paintScaleX and paintScaleY methods.
   * The offsets if the resulting images is smaller than the size of the available size depend
   * on the particular size of the panels.
   * @param g The Graphics.
   * @param scale the scale
   * @param margin the margin
   * @param print A boolean flag showing whether the painting is for print or not.
   */
  public void paintScale(Graphics2D g,double scale,int margin,boolean print){
    if(!m_ClearView && m_ShowRulers){
      g.setColor(getColor());
      int y1, y2,x1,x2,width,height;
      if(print){
        // For print, a frame of the cube size is drawn around the margin.
        height = m_Cube.getSizeY();
        width = m_Cube.getSizeX();
        y1 = margin-1;
        y2 = height+margin-1;
        x1 = margin-1;
        x2 = width+margin-1;
        g.drawLine(x1,y1,x1,y2);
        g.drawLine(x1,y1,x2,y1);
        g.drawLine(x2,y1,x2,y2);
        g.drawLine(x1,y2,x2,y2);
     }else{
        height = getHeight();
        width = getWidth();
        y1 = BORDER;
        y2 = height-BORDER;
        x1 = BORDER;
        x2 = width-BORDER;
      }//end of else
      double mmUnit = -1;
      // mmUnit is the number of screen pixels per millimetre. For example, scale 2 at 0.2 mm per
      // voxel gives 10. Without a positive pixel size no rulers are drawn.
      if(m_PixelSize_mm>1e-6)mmUnit=scale*(1.0/m_PixelSize_mm);
      if(mmUnit>0 && m_Image!=null){
        int w = m_Image.getWidth();
        int h = m_Image.getHeight();
        if(m_Xoffset<0){
          // When the image is shifted left, the ruler starts at the hidden width in mm. For
          // example, Xoffset -25 with mmUnit 10 gives xv 2.5, xValPos 3 and firstTick 5.
          double xv = -1*(m_Xoffset)/mmUnit;
          int xValPos = (int)( xv+0.5);
          int firstTick = (int)((xValPos-xv)*10.0);
         paintScaleX(g,xValPos,firstTick,getHeight()-2*BORDER,w,mmUnit,getColor());
        }else paintScaleX(g,0,m_Xoffset,getHeight()-2*BORDER,w,mmUnit,getColor());
        // The vertical ruler value starts from the full height in mm. When the image is shifted
        // up, the hidden part is subtracted. For example, 400 rows at 0.2 mm give 80, and Yoffset
        // -50 with mmUnit 10 gives 75.
        double yv = m_Height*m_PixelSize_mm;
        if(m_Yoffset<0){
         yv += m_Yoffset/mmUnit;
          int yValPos = (int)( yv+0.5);
          int firstTick = (int)((yv-yValPos)*10.0);
         paintScaleY(g,yValPos,BORDER,firstTick,getHeight()-2*BORDER,mmUnit,getColor());
        }else{
          int yValPos = (int)( yv+0.5);
          paintScaleY(g,yValPos,BORDER,m_Yoffset,h,mmUnit,getColor());
        }//end of else
      }//end of if
    }//end of if
   }//end of paintScale



  /**
   * Methods that paint the X coordinate scale of the axial panel
   * @param g The Graphics.
   * @param valuePos The value at the start of the scale
   * @param xPos The offset in the x axis
   * @param yPos The offset in the y axis
   * @param length The length of the scale
   * @param scale the scale
   * @param color If true the panel color is used, otherwise white
   * @param mmUnit The length of one millimeter in pixels
   * @param print A boolean flag showing whether the painting is for print or not.
   */
  @Override
  public void paintScaleX(Graphics g,int valuePos,int xPos,int yPos,int length,double scale,boolean color,double mmUnit,boolean print){
      if(!m_ClearView && m_ShowRulers){
        Color cc = null;
        if(color)cc = getColor();
        else cc = Color.WHITE;
        paintScaleX(g, valuePos, xPos, yPos,length, mmUnit,cc);
    }//end of if
  }//end of paintScaleX



  /**
   * Method that paints the Y coordinate scale of the axial panel
   * @param g The Graphics.
   * @param valuePos The value at the start of the scale
   * @param xPos The offset in the x axis
   * @param yPos The offset in the y axis
   * @param length The length of the scale
   * @param scale It is a dummy argument added for inheritance compatibility.
   * @param color If true the panel color is used, otherwise white
   * @param mmUnit The length of one millimeter in pixels
   * @param print A boolean flag showing whether the painting is for print or not.
   */
   @Override
   public void paintScaleY(Graphics g,int valuePos,int xPos,int yPos,int length,double scale,boolean color,double mmUnit,boolean print){
    if(!m_ClearView && m_ShowRulers){
      Color cc = null;
      if(color)cc = getColor();
      else cc = Color.WHITE;
      paintScaleY(g, valuePos, xPos, yPos,length, mmUnit,cc);
    }//end of if
  }//end of paintScaleY



  /**
   * Paints the sagittal cursors.
   * The focused sagittal slice is drawn first, then the slices
   * before and after it at the sagittal distance. A slice is drawn
   * in full length when the corresponding show flags are set,
   * otherwise only as ticks at the top and bottom. The highlighted
   * slice is drawn white. Labels are drawn only when they are far
   * enough from the previous label.
   * @param g The Graphics.
   * @param scale The {@code double} scale factor.
   * @param xOffset The offset in the x axis drawning.
   * @param yOffset The offset in the y axis drawing.
   * @param print Whether the method is called for print or screen paint.
   * @param colorPrint If false the cursors are painted in gray tones.
   * @see AxialSlicePanel#paint(Graphics)
   */
  protected void paintSagittals(Graphics2D g,double scale,int xOffset,int yOffset,boolean print,boolean colorPrint){
    int y1,x1,y2,x2;
    if(m_FullRangePrint) return;
    int prevX = -1;
    Color color;
    Color labelColor;
    if(colorPrint){
      color = CubeOrientation.SAGITTAL;
      labelColor = CubeOrientation.SAGITTAL;
    }else{
      color = Color.WHITE;
      labelColor = Color.DARK_GRAY;
    }//end of else
    int tickLen=30;
    g.setStroke(new BasicStroke(1.0f));
    if(m_HighlightedSagittal==m_FocusSagittal) g.setColor(Color.WHITE);
    else g.setColor(color);
    if(print){
      y1 = yOffset;
      y2 = (int)(m_Height*scale)+yOffset;
      // For print, the tick length follows the image height. For example, 400 rows at scale 1 give
      // 25 instead of the screen value 30.
      tickLen = (int)((m_Height*scale)/16.0+0.5);
    }else{
      y1 = 2;
      y2 = getHeight()-2;
    }//end of else
    x1 = x2 = (int)((double)m_SagittalSlice*scale)+xOffset;
     if(m_ShowSagittal) g.drawLine(x1,y1,x2,y2);
     else{
       g.drawLine(x1,y1,x2,y1+tickLen);
       g.drawLine(x1,y2-tickLen,x2,y2);
     }//end of else
     // Labels are 1-based. The focused label is shown only when more than one sagittal panel is
     // visible.
     if(m_ShowNumbers && m_VisibleSagittalCnt>1)
      if(paintSagittalLabel(g,m_FocusSagittal+1,x1,y1,prevX,labelColor)) prevX = x1+4;
    // paint the rest of sagittal cursors
    if(colorPrint){
      if(!print) color = CubeOrientation.SECONDARY_SAGITTAL;
     }
    else color = Color.LIGHT_GRAY;
    // The cursors before the focus are spaced by the rounded distance in voxels. Slice 0 and
    // slices past the cube width are skipped. For example, with 5 visible panels and focus 2, the
    // panel draws 2 lines before and 2 after.
    for(int i=1;i<m_FocusSagittal+1;i++){
      int slice = m_SagittalSlice-i*(int)(m_SagittalDistance+0.5);
      if(slice>0 && slice<m_Cube.getSizeX()){
        if(m_HighlightedSagittal==m_FocusSagittal-i) g.setColor(Color.WHITE);
        else g.setColor(color);
        x1 = x2 = (int)((double)slice*scale)+xOffset;
        if(m_ShowAllSagittal && m_ShowSagittal) g.drawLine(x1,y1,x2,y2);
        else{
          g.drawLine(x1,y1,x2,y1+tickLen);
          g.drawLine(x1,y2-tickLen,x2,y2);
        }//end of else
        if(m_ShowNumbers)
         if(paintSagittalLabel(g,m_FocusSagittal-i+1,x1,y1,prevX,labelColor)) prevX = x1+4;
      }//end of if
    }//end of for
    int nextCnt = m_VisibleSagittalCnt-m_FocusSagittal;
    for(int i=1;i<nextCnt;i++){
      int slice = m_SagittalSlice+i*(int)(m_SagittalDistance+0.5);
      if(slice<m_Cube.getSizeX()){
        if(m_HighlightedSagittal==m_FocusSagittal+i) g.setColor(Color.WHITE);
        else g.setColor(color);
        x1 = x2 = (int)((double)slice*scale)+xOffset;
        if(m_ShowAllSagittal && m_ShowSagittal) g.drawLine(x1,y1,x2,y2);
        else{
          g.drawLine(x1,y1,x2,y1+tickLen);
          g.drawLine(x1,y2-tickLen,x2,y2);
        }//end of else
        if(m_ShowNumbers)
         if(paintSagittalLabel(g,m_FocusSagittal+i+1,x1,y1,prevX,labelColor)) prevX = x1+4;
      }//end of if
    }//end of for
  }//end of paintSagittals



  /**
   * Paints the label of a sagittal cursor, unless it is
   * too close to the previous label.
   * @param g The Graphics.
   * @param cross The number of the sagittal slice
   * @param x The x coordinate of the cursor.
   * @param y The y coordinate of the cursor.
   * @param prevX The x coordinate of the previous label, negative if none.
   * @param color The display color
   * @return {@code true} if the label is painted, otherwise {@code false}.
   */
  private boolean paintSagittalLabel(Graphics2D g,int cross,int x,int y,int prevX,Color color) {
    boolean paint = false;
    String str = ""+cross;
    if(prevX<0){
      paint = true;
    }else{
      int dist = Math.abs(prevX-x);
      // A label is drawn only more than 9 pixels from the previous one. The caller stores x+4 as
      // the previous position.
      if(dist>9){
        paint =true;
      }//end of if
    }//end of else
    if(paint)CubeOrientation.paintOrdinalText(g,str,x-3,y+15,color);
    return paint;
  }//end of paintSagittalLabel


  /**
   * Paints the panoramic curves and the panoramic contour.
   * If the flag {@code m_ShowPanoramic} is true, the vec3 spline of
   * the focused panoramic is drawn as a {@code GeneralPath}, and if
   * {@code m_ShowAllPanoramic} is true, the secondary panoramic curves
   * before and after the focus are drawn as well. The highlighted
   * curve is drawn white. Labels are drawn at the end of the curves
   * when they are far enough from the previous label.
   * If {@code m_ShowPanContour} is true, the panoramic contour is drawn.
   * @param g The graphic to draw.
   * @param scale The {@code double} value of the current scale data.
   * @param xOffset The integer offset of the x axis drawing process.
   * @param yOffset The integer offset of the y axis drawing process.
   * @param print Whether the method is called for print or screen paint.
   * @param colorPrint If print is set to true then this defines color printing.
   */
  protected void paintPanoramas(Graphics2D  g,double scale,int xOffset,int yOffset,boolean print,boolean colorPrint){
    if(m_FocusVec3Spline==null || m_FullRangePrint) return;
    if(m_ShowPanoramic && !m_FullRangePrint){
      Color color;
      Color labelColor;
      if(print && !colorPrint){
        color = Color.WHITE;
        labelColor = Color.DARK_GRAY;
      }else{
        color = CubeOrientation.PANORAMA;
        labelColor = CubeOrientation.PANORAMA;
      }//end of else
      g.setStroke(new BasicStroke(1.0f));
      if(m_HighlightedPanorama==m_FocusPanoramic) g.setColor(Color.WHITE);
      else g.setColor(color);
      GeneralPath gp = new  GeneralPath(GeneralPath.WIND_EVEN_ODD);
      Vec3[] first = m_FocusVec3Spline.get(0);
      float x=0,y=0;
      float prevX = -1;
      float prevY = -1;
      gp.moveTo((float)(first[0].x*scale+xOffset),(float)(first[0].y*scale+yOffset));
      for(Vec3[] p:m_FocusVec3Spline){
        x = (float)(p[0].x*scale)+xOffset;
        y = (float)(p[0].y*scale)+yOffset;
        gp.lineTo(x,y);
      }//end of for
      g.draw(gp);
      // Each curve is labelled at its last point, using p[0] of the last entry.
      if(m_ShowNumbers && m_VisiblePanoramicCnt>1)
        if(paintPanoramaLabel(g,m_FocusPanoramic+1,x,y,prevX,prevY,labelColor)){
          prevX = x;
          prevY = y;
        }//end of if
      // paint all panoramic cursors
      if(m_ShowAllPanoramic && !m_FullRangePrint){
        if(print && !colorPrint){
          color = Color.LIGHT_GRAY;
          labelColor = Color.DARK_GRAY;
        }else if(!print){
          color = CubeOrientation.SECONDARY_PANORAMA;
          labelColor = CubeOrientation.SECONDARY_PANORAMA;
        }//end of else
          for(int i=1;i<m_FocusPanoramic+1;i++){
            // Panels before the focus map one to one onto the list. Panel focus-i reads index
            // focus-i, and an index outside the list is skipped.
            int index = m_FocusPanoramic-i;
            if(index>-1 && index<m_SecondaryVec3Splines.size()){
              ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
              if(vec3Spline!=null && !vec3Spline.isEmpty()){
                first = vec3Spline.get(0);
                gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                gp.moveTo((float)(first[0].x*scale+xOffset),(float)(first[0].y*scale+yOffset));
                for(Vec3[] p:vec3Spline){
                  x = (float)(p[0].x*scale)+xOffset;
                  y = (float)(p[0].y*scale)+yOffset;
                  gp.lineTo(x,y);
                }//end of for
                if(m_HighlightedPanorama==m_FocusPanoramic-i) g.setColor(Color.WHITE);
                else g.setColor(color);
                g.draw(gp);
                if(m_ShowNumbers)
                 if(paintPanoramaLabel(g,m_FocusPanoramic-i+1,x,y,prevX,prevY,labelColor)){
                 prevX = x;
                 prevY = y;
                }//end of if
              }//end of if(vec3Spline!=null && ...
            }//end of if(index>-1 && ...
          }//end of for
          // The secondary list does not contain the focused curve, so panel focus+i reads list
          // index focus+i-1. For example, with focus 2 and 5 visible panels, panels 0,1,3,4 map to
          // list indexes 0,1,2,3.
          int nextCnt = m_VisiblePanoramicCnt-m_FocusPanoramic;
          for(int i=1;i<nextCnt;i++){
            int index = m_FocusPanoramic+i-1;
            if(index<m_SecondaryVec3Splines.size()){
              ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
              if(vec3Spline!=null && !vec3Spline.isEmpty()){
                first = vec3Spline.get(0);
                gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                gp.moveTo((float)(first[0].x*scale+xOffset),(float)(first[0].y*scale+yOffset));
                for(Vec3[] p:vec3Spline){
                 x = (float)(p[0].x*scale)+xOffset;
                 y = (float)(p[0].y*scale)+yOffset;
                 gp.lineTo(x,y);
                }//end of for
                if(m_HighlightedPanorama==m_FocusPanoramic+i) g.setColor(Color.WHITE);
                else g.setColor(color);
                g.draw(gp);
                if(m_ShowNumbers)
                  if(paintPanoramaLabel(g,m_FocusPanoramic+i+1,x,y,prevX,prevY,labelColor)){
                  prevX = x;
                  prevY = y;
                 }//end of if
              }//end of if(vec3Spline...
            }//end of if(index<m_SecondaryVec3Splines..
          }//end of for
      }//end of if
    }//end of if
    // paint panoramic contour
    if(m_ShowPanContour ){
      if (print && !colorPrint) g.setColor(Color.LIGHT_GRAY);
      else g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
      g.setStroke(new BasicStroke(1.0f));
      GeneralPath  gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD,m_PanContourPnts.length);
      // m_PanContourPnts must hold at least one point whenever the contour is shown. The path is
      // closed back to the first point.
      RxPoint2d pnt = m_PanContourPnts[0];
      float firstX = (float)(pnt.m_X*scale+xOffset);
      float firstY = (float)(pnt.m_Y*scale+yOffset);
      gp.moveTo(firstX,firstY);
      for(int i=1;i<m_PanContourPnts.length;i++){
        pnt = m_PanContourPnts[i];
        gp.lineTo((float)(pnt.m_X*scale+xOffset),(float)(pnt.m_Y*scale+yOffset));
      }//end of for
      gp.lineTo(firstX,firstY);
      g.draw(gp);
    }//end of if(m_ShowPanContour)
  }//end of paintPanoramas



  /**
   * This method Paints the number of a displayed {@code Panoramic}
   * on the generated image.
   * The method takes as parameter the integer number displayed,
   * the coordinates to display and the color of the text. In
   * cases where no previous coordinate was passed, this
   * values are negative, and the number is presented without taking
   * into account any distance from a previous number. Otherwise, the
   * distance between the previous and the current coordinate is calculated
   * and if the distance is not greater than 10 no number is printed
   * and the function returns {@code false}.
   * @param g The {@code Graphics} to draw on.
   * @param panorama The number of the {@code Panoramic} object labeled.
   * @param x The x coordinate of the label.
   * @param y The y coordinate of the label.
   * @param prevX The x coordinate of the previous label.
   * @param prevY The y coordinate of the previous label.
   * @param color the color of the text drawing process.
   * @return {@code true} if the number is printed, otherwise {@code false}.
   */
  protected boolean paintPanoramaLabel(Graphics2D g,int panorama,float x,float y,float prevX,float prevY,Color color) {
    boolean paint = false;
    String str = ""+panorama;
    if(prevX<0){
      paint = true;
    }else{
      float dx = prevX-x;
      float dy = prevY-y;
      // The distance is truncated to an int. For example, dx 6 and dy 8 give 10, which is not
      // enough to draw.
      int dist = (int)Math.sqrt(dx*dx+dy*dy);
      if(dist>10) paint =true;
    }//end of else
    if(paint) CubeOrientation.paintOrdinalText(g,str,(int)x,(int)y+5,color);
    return paint;
  }//end of paintPanoramaLabel



  /**
   * Paints the panoramic curves and the sagittal cursors.
   * This method calls the corresponding methods {@code paintPanoramas()} and {@code paintSagittals()}
   * to paint the corresponding objects on the drawn image. If the {@code m_ShowNumbers} parameter
   * is set to <i>true</i>, the scale text is drawn when not printing and
   * the number of the panel is printed in the top right corner.
   * If the mouse pointer is inside the boundaries of the panel, the HU value
   * of the current voxel is displayed in the bottom right corner.
   * @param g The Graphics.
   * @param scale The scale of the image.
   * @param xOffset The offset in the x axis drawing.
   * @param yOffset The offset in the y axis drawing.
   * @param print True if the paint concerns print.
   * @param color If false the cursors and labels are painted in gray tones.
   * @param hideList The Label hide list
  */
  @Override
  public void paintCursors(Graphics2D  g,double scale,int xOffset,int yOffset,boolean print,boolean color,boolean[] hideList){
    if(!m_ClearView){
      paintPanoramas(g,scale,xOffset,yOffset,print,color);
      paintSagittals(g,scale,xOffset,yOffset,print,color);
     if(m_ShowNumbers){
      if(!print)
        CubeOrientation.paintScaleText(g,m_ScaleFactor,10,15);
      if(m_VisibleCnt>1 || m_FullRangePrint){
        String str;
        // The panel number is 1-based, focus plus position plus 1. In a full-range print a
        // positive m_FullRangePosition is shown instead.
        if(m_FullRangePrint && m_FullRangePosition > 0) str = ""+m_FullRangePosition;
        else str = ""+(m_Focus+m_Position+1);
        int strw = g.getFontMetrics().stringWidth(str);
        Color labelColor = color?CubeOrientation.AXIAL:Color.DARK_GRAY;
        int x,y;
        if(print){
          x = (int)((m_Width*scale)+0.5)+xOffset-8;
          y = yOffset+15;
        }else{
          x = getWidth()-8;
          y = 15;
        }//end of else
        CubeOrientation.paintOrdinalText(g,str,x-strw,y,labelColor);
      }//end of if
      if (m_MouseOn && !print){
        CubeOrientation.paintHUText(g,m_HU,getWidth()-61,getHeight()-31);
      }//end of if (m_MouseOn && !print)
    }//end of if
   }//end of if(!clearView)...
  }//end of paintCursors



  /**
   * If the flag <b>m_ShowAnnotations</b> is {@code true} the method
   * draws on the image plane the existing lengths, angles, texts
   * and 2D ROIs.
   * @param print true when the image is used for print, false otherwise
   * @param color true when the annotations are drawn in color, false otherwise
   */
  protected void paintAnnotations(boolean print,boolean color){
    if(m_ShowAnnotations){
      // Lengths, angles, texts and then ROIs are drawn in that order, so later kinds appear above
      // earlier ones.
      for(int i=0;i<m_Lengths.size();i++){
        Length2D length2d = m_Lengths.get(i);
        length2d.drawOnImage(m_PlanImage,print,m_ScaleFactor,color,false);
      }//end of(int i=0;i<m_Lengths.size()
      for(int i=0;i<m_Angles.size();i++){
        Angle2D angle2d = m_Angles.get(i);
        angle2d.drawOnImage(m_PlanImage,print,m_ScaleFactor,color,false);
      }//end of(int i=0;i<m_Angles.size()
      for(int i=0;i<m_Texts.size();i++){
        Text2D text2d = m_Texts.get(i);
        text2d.drawOnImage(m_PlanImage,print,m_ScaleFactor,color,false);
      }//end of for
      for(int i=0;i<m_2DROIs.size();i++){
        ROI2D roi2d = m_2DROIs.get(i);
        roi2d.drawOnImage(m_PlanImage,m_WDir, m_HDir,print,m_ScaleFactor,color,false);
      }//end of for(int i=0;i<m_2DROIs...
    }//end of if(m_ShowAnnotations)
  }//end of paintAnnotations




  @Override
  public double getFullRangeInMM(){
    // The full range is the depth in voxels times the pixel size. For example, 400 slices at 0.2
    // mm give 80 mm.
    return m_Orientation.getSize(m_Dir)*m_PixelSize_mm;
  }//end of getFullRangeInMM


}//end of AxialSlicePanel
