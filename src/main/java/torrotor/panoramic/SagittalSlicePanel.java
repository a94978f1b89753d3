/*
 * Shows one sagittal slice of a voxel cube as a panel in a grid, keeps it in step with a
 * SliceControllerPan through slice-change events, and lets the user rotate, pan and place length,
 * angle, text and ROI annotations with the mouse. Each controller event copies the current
 * sagittal and axial positions, the panoramic contour points and the spline into fields.
 * calcPanIntersections then turns these into the positions of the contour and panoramic lines that
 * paint draws over the slice image. While m_GenerationState is false, most events only set
 * m_SliceGenerationNeeded, and a later event 38 or a generate call does the deferred rebuild. The
 * mouse handlers map screen points to data coordinates through m_Xoffset, m_Yoffset and
 * m_ScaleFactor, so setScale must run before those values are used. Press, drag and release share
 * m_MeasuringOn, m_Attached and the current annotation fields.
 */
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
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.RxPoint2d;

/**
 * Listens for action-mode, slice and annotation changes and paints every overlay itself in paint,
 * not in paintComponent.
 */
public class SagittalSlicePanel extends SlicePanel
	                            implements ActionModeChangeListener,
	                                       SliceChangeListener,
	                                       IPrintablePanel,
	                                       IScrollablePanel,
	                                       AnnotationChangeListener
{
	/**
	 * Row of the focused axial cursor in data units; paintAxials multiplies it by the scale to get
	 * a screen y.
	 */
	private int m_AxialSlice;
	/**
	 * Panel count and focus index of the "PA" grid, filled from event 29. paintAxials draws
	 * m_FocusAxial cursors before the focus and m_VisibleAxialCnt-m_FocusAxial-1 after it.
	 */
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial;
	/**
	 * Spacing between axial cursors in voxels: the controller's distance in mm divided by
	 * m_PixelSize_mm, rounded wherever it is used as a step.
	 */
	protected double m_AxialDistance;
	/**
	 * Visibility flags switched by action-mode events 8, 13, 33, 12 and 20; false draws ticks
	 * instead of full lines, or drops the overlay.
	 */
	private boolean m_ShowPanContour=true;
	private boolean m_ShowAxial=true;
	protected boolean m_ShowAllAxial=true;
	private boolean m_ShowPanoramic=true;
	private boolean m_ClearView=false;
	protected AbstractUI m_CubeContainer;
	private VoxelCube    m_Cube;
	protected PanActionController m_Controller;
	/**
	 * Fixed to DIR_X by the constructor; it is passed to every orientation size, rotation and HU
	 * query.
	 */
	private Object m_Dir;
	/**
	 * Starts as an empty array, so calcPanIntersections can run before the first controller event.
	 */
	private RxPoint2d[] m_PanContourPnts=new RxPoint2d[0];
	/**
	 * Only the first Vec3 of each entry is read, as a point whose x is compared with the slice and
	 * whose y becomes a line position.
	 */
	protected ArrayList<Vec3[]> m_Vec3Spline; 
	/**
	 * Contour line positions in unscaled data units; the paint code multiplies them by the current
	 * scale.
	 */
	private int[]    m_ContourLines;
	/**
	 * Panoramic line positions already multiplied by m_ScaleFactor when computed, so they go stale
	 * if the scale changes before the next calcPanIntersections.
	 */
	private int[]    m_PanoramicLines;
	protected int    m_VisiblePanoramaCnt;
	protected int    m_FocusPanorama;
	/**
	 * Set only by events 3 and 18. Until then paint shows nothing and regenerate skips the
	 * intersection pass.
	 */
	private boolean  m_DataAvailable=false;
	
	/**
	 * Screen position of the data origin. These go negative when the zoomed image is larger than
	 * the panel, and the paint and crop code branch on that.
	 */
	int m_Xoffset=0,
	    m_Yoffset=0;
	private DecimalFormat m_ValueFormat=new DecimalFormat("0.00");
	/**
	 * -1 means no cursor is highlighted; otherwise it is a grid index compared with the focus or
	 * with focus±i.
	 */
	protected int m_HighlightedAxial=-1;
	protected int m_HighlightedPanorama=-1;

    /**
     * The parent gets DIR_X as the slice direction, and m_GenerationState starts false, so events
     * that arrive before the first generate only mark work as pending.
     */
    public SagittalSlicePanel(VoxelCube v, 
	                          CubeOrientation orient, 
	                          AbstractUI container, 
	                          PanActionController acp,
	                          int position,
	                          String moduleKey,
	                          Color color) {
        
    	super(v,orient,container,acp,position,moduleKey,"",CubeOrientation.DIR_X,color);
    	m_ModuleKey=moduleKey;
        m_CubeContainer=container;
        m_Controller=acp;
        m_Cube = v;
        m_Dir=m_Orientation.DIR_X;
        BORDER=1;
        setBackground(Color.RED);
        m_GenerationState=false;
    }


    /**
     * Width and height come from the two axes across m_Dir and depth from m_Dir itself. Zoom is
     * reset to 1 and the slice is centred, e.g. depth 401 gives slice 200, before the scale is
     * recomputed.
     */
    public void setDefaultSize(){
        m_Width=m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        m_Height=m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth=m_Orientation.getSize(m_Dir);
        m_ZoomFactor=1;
        m_Slice=m_Depth/2;
        setScale();
    }
    
    /**
     * Fits the whole slice by taking the smaller of the width and height ratios. It returns true
     * only when the factor actually changes, but the offsets are recomputed on every call.
     */
    public boolean setScale(){
        boolean scaleChanged=false;
        Dimension size=getSize();
        double wscale=(size.width*m_ZoomFactor-2*BORDER)/m_Width;
        double hscale=(size.height*m_ZoomFactor-2*BORDER)/m_Height;
        // Example: panel 802x602, BORDER 1, zoom 1, data 400x200 gives wscale=800/400=2 and
        // hscale=600/200=3. Since 2>=3 is false, the factor becomes 2.
        if(wscale>=hscale){
        	if(m_ScaleFactor!=hscale){
        		m_ScaleFactor=hscale;
        		scaleChanged=true;
        	}
        }else{
        	if(m_ScaleFactor!=wscale){
        		m_ScaleFactor=wscale;
        		scaleChanged=true;
        	}
        }
        // Centres the image: (802-2-800)/2+1=1 and (602-2-400)/2+1=101. At higher zoom these go
        // negative.
        m_Xoffset=(int)(size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER;
        m_Yoffset=(int)(size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;
        return scaleChanged;
    }

    /**
     * The source must be a SliceControllerPan, or the cast throws. The pixel size is read before
     * setSlice because the slice offset divides by it.
     */
    protected void generate(Object source,boolean regen){
        SliceControllerPan sc=(SliceControllerPan) source;
        m_PanContourPnts=sc.getContourPoints();
        m_Vec3Spline=sc.getCurrentVec3Spline();
        m_PixelSize_mm=sc.getPixelSize();
        SliceController.Grid g=sc.getPanelGrid(m_ModuleKey);
        m_Focus=g.getFocus();
        m_VisibleCnt=g.getPanelCnt();
        m_FocusSlice=sc.getCurrentSagittal();
        // Neighbour panels sit m_Position steps from the focus, each step being the rounded
        // distance in voxels. Sagittal 150, position -1, 2.0 mm at 0.25 mm per pixel gives
        // 150-8=142.
        setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getAxialDistance()/m_PixelSize_mm)+0.5));
        // The scale is set before calcPanIntersections because the panoramic lines are stored
        // already multiplied by m_ScaleFactor.
        setScale();
        m_AxialSlice=sc.getCurrentAxial();
        m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
        m_Thickness=sc.getThickness(m_ModuleKey);
        calcPanIntersections();
        if(regen)
        	regenerate(true);
        m_SliceGenerationNeeded=false;
    }

    public void handlePopUp(MouseEvent me) {
    	
        // No popup while an annotation is attached for dragging.
        if(m_Attached) return;
        if(m_AllowToolPop){
            Point p=me.getPoint();
            // The point is moved to screen coordinates before it is handed to the container's
            // showPopup.
            SwingUtilities.convertPointToScreen(p,this);
            m_CubeContainer.showPopup(p);
        }
    }

    public void handleMouseEntering(){
        m_MouseOn=true;
        // Reports this panel's grid index, focus plus relative position, so other panels can
        // highlight its cursor; handleMouseExiting clears it with -1.
        m_Controller.setHighlitedSagittal(m_Position+m_Focus);
    }
    
    public void handleMouseExiting(){
    	
        m_MouseOn=false;
        m_Controller.setHighlitedSagittal(-1);
        repaint();
    }
    
    public void handleMouseMove(MouseEvent e){
        if(m_Cube!=null){
            Point pnt=e.getPoint();
            // Screen to data coordinates: subtract the offset, then divide by the scale. With
            // offset 1 and scale 2, screen x 41 becomes data x 20.
            int x=(int)((pnt.x-m_Xoffset)/m_ScaleFactor);
            int y=(int)((pnt.y-m_Yoffset)/m_ScaleFactor);
            // The (slice, x, y) triple goes through the controller's rotation before the HU
            // lookup; paintCursors shows the stored HU while the mouse is over the panel.
            RxPoint3d rotatedPnt=m_Controller.rotatePoint(new RxPoint3d(m_Slice,x,y));
            m_HU=m_Cube.getHU3x3(rotatedPnt,m_Dir);
            repaint();
        }
    }

    /**
     * Returns true when the press was used by an annotation mode; mode 1 only changes the cursor
     * here and does its work in handleMouseDrag.
     */
    public boolean handleMousePress(MouseEvent e){
    	
        m_LastMousePoint=e.getPoint();
        boolean inGear=false;
        Point pnt=e.getPoint();
        pnt.x=(int)((pnt.x-m_Xoffset)/m_ScaleFactor);
        pnt.y=(int)((pnt.y-m_Yoffset)/m_ScaleFactor);
        if(m_CurrentActionMode==1){
            if(SwingUtilities.isRightMouseButton(e)){
                if(rotateCursor!=null) 
                	setCursor(rotateCursor);
                m_LastMousePoint=e.getPoint();
            }else if((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
                if(handCursor!=null)
                	setCursor(handCursor);
            }
        }else if(m_CurrentActionMode==3){
        	
            // A length is built over several presses: the first creates it and registers it in
            // m_Lengths, later ones add points, and a right click or double click stores it and
            // ends measuring.
            if(m_MeasuringOn){
	            if((SwingUtilities.isRightMouseButton(e))||
	               (e.getClickCount()>1)){// right button or double click
	               m_Controller.storeLength();
	               m_MeasuringOn=false;
	            }else{
            	   m_CurrentLength.addPoint(pnt);
            	}
            }else{
                m_CurrentLength=m_Controller.newLength(m_ModuleKey,m_Slice);
                m_CurrentLength.setDataDimensions(m_Width,m_Height,-1);
                m_CurrentLength.addPoint(pnt);
                m_Lengths.add(m_CurrentLength);
                m_MeasuringOn=true;
            }
            repaint();
            inGear=true;
        }else if(m_CurrentActionMode==2){
            if(m_MeasuringOn){
                m_CurrentAngle.addPoint(pnt);
            }else{
                m_CurrentAngle=m_Controller.newAngle(m_ModuleKey,m_Slice);
                m_CurrentAngle.setDataDimensions(m_Width,m_Height,-1);
                m_CurrentAngle.addPoint(pnt);
                m_Angles.add(m_CurrentAngle);
                m_MeasuringOn=true;
            }
            repaint();
            inGear=true;
        }else if(m_CurrentActionMode==4 ||
        		 m_CurrentActionMode==5){
            // Text is placed only when the press lands inside the data bounds 0..m_Width-1 and
            // 0..m_Height-1.
            if(((pnt.x)>=0)&&(pnt.x<m_Width)&&
               ((pnt.y)>=0)&&(pnt.y<m_Height)){
                String[] vals=null;
                String inputs=new String();
				String input=(String)JOptionPane.showInputDialog(this,
									                   null,
									                   ImagingLabels.L_AnnotationText,
									                   JOptionPane.INFORMATION_MESSAGE,
									                   null,
									                   vals,
									                   inputs);
								// A cancelled dialog returns null and a blank entry is ignored, so
								// neither creates a text object. Mode 4 makes type 5 and mode 5
								// makes type 6.
								if(input != null && !input.trim().equals("")){
                	            m_CurrentText=m_Controller.newText(m_ModuleKey,m_Slice,(m_CurrentActionMode==4) ? 5 : 6);
                    m_CurrentText.setValue(input);
                    m_CurrentText.setDataDimensions(m_Width,m_Height,-1);
                    m_CurrentText.addPoint(pnt);
                    m_Controller.storeText(m_CurrentActionMode==4);
                }
                repaint();
            }
            inGear=true;
        }else if((m_CurrentActionMode==6)||
        		 (m_CurrentActionMode==7)){
            // ROIs take the direction signs m_WDir and m_HDir with each point; mode 6 creates type
            // 7 and mode 7 creates type 8.
            if(m_MeasuringOn){
                m_Current2DROI.addPoint(pnt,m_WDir,m_HDir);
            }else{
                m_Current2DROI=m_Controller.new2DROI(m_ModuleKey,
                		                             m_Slice,
                		                             (m_CurrentActionMode==6) ? 7 : 8);
                m_Current2DROI.setDataDimensions(m_Width,m_Height,-1);
                m_Current2DROI.addPoint(pnt,m_WDir,m_HDir);
                m_2DROIs.add(m_Current2DROI);
                m_MeasuringOn=true;
            }
            repaint();
            inGear=true;
        }
        return inGear;
    }
    
    public void handleMouseDrag(MouseEvent e){
    	
        // Right drag in mode 1 rotates by the change in angle of the mouse point as seen by
        // getAngle.
        if(SwingUtilities.isRightMouseButton(e)){
            if(m_CurrentActionMode==1){
            	
                m_ShowAnnotations=false;
                double a0=getAngle(m_LastMousePoint);
                double a1=getAngle(e.getPoint());
                double da=a1-a0;
                // Brings the angle change into [-π, π] so crossing the ±π seam gives a small turn.
                // Example: a0=3.0 and a1=-3.0 give da=-6.0, which becomes 2π-6.0≈0.28.
                while(da>2*Math.PI) 
                	da-=2*Math.PI;
                while(da<-2*Math.PI)
                	da+=2*Math.PI;
                if(da>Math.PI) 
                	da=-2*Math.PI+da;
                if(da<-Math.PI) 
                	da=2*Math.PI+da;
                // The rotation sign is inverted only when m_Dir is DIR_Y.
                if(m_Dir!=CubeOrientation.DIR_Y){
	                m_Orientation.rotate(m_Dir,da);
	                m_Orientation.cubeExplored();
                }else{
                	m_Orientation.rotate(m_Dir,-da);
	                m_Orientation.cubeExplored();
                }
            }
            // The last point is updated on every drag, so each rotation or pan step is relative to
            // the previous event and not to the press.
            m_LastMousePoint=e.getPoint();
        }else if((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
            if(m_CurrentActionMode==1){
                m_ShowAnnotations=false;
                // The pan delta is in screen pixels times the direction signs, and zero moves are
                // skipped so the cube is not marked explored without a change.
                int dx=(e.getPoint().x-m_LastMousePoint.x)*m_WDir;
                int dy=(e.getPoint().y-m_LastMousePoint.y)*m_HDir;
                if((dx!=0)||(dy!=0)){
                	m_Orientation.translate(m_Dir,dx,dy);
                	m_Orientation.cubeExplored();
                }
            }
            m_LastMousePoint=e.getPoint();
        }
    	Point pnt=e.getPoint();
    	pnt.x=(int)((pnt.x-m_Xoffset)/m_ScaleFactor);
    	pnt.y=(int)((pnt.y-m_Yoffset)/m_ScaleFactor);
        // In measuring modes the last control point follows the mouse until the next press or the
        // release fixes it.
        if(m_CurrentActionMode==3){
            RxPoint3d ctrlPnt=new RxPoint3d();
            ctrlPnt.m_X=pnt.x;
            ctrlPnt.m_Y=pnt.y;
            ctrlPnt.m_Z=m_Slice;
            m_CurrentLength.replaceLastPnt(pnt);
            repaint();
        }else if(m_CurrentActionMode==2){
            RxPoint3d ctrlPnt=new RxPoint3d();
            ctrlPnt.m_X=pnt.x;
            ctrlPnt.m_Y=pnt.y;
            ctrlPnt.m_Z=m_Slice;
            m_CurrentAngle.replaceLastPnt(pnt);
            repaint();
        }
        if((m_CurrentActionMode==6)||
        		 (m_CurrentActionMode==7)){
            m_Current2DROI.replaceLastPnt(pnt);
            repaint();
        }else if(m_Attached){
        	m_Drag=true;
            m_AttachedObject.move(pnt);
            repaint();
        }
    }

    public void handleMouseRelease(MouseEvent e){
    	
        // Annotations hidden during a rotate or pan drag are shown again on any release.
        m_ShowAnnotations=true;
        if(m_CurrentActionMode==1){
            // Mode 1 reports the finished turn and restores the default cursor.
            m_Orientation.cubeTurned();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }else if(m_CurrentActionMode==2){
            if(m_CurrentAngle.done()){
                m_Controller.storeAngle();
                m_MeasuringOn=false;
            }
        }else if(m_CurrentActionMode==3 && !m_PolyLength){
            // A plain length ends after its second control point; with m_PolyLength set, this
            // branch is skipped and only the press handler ends the length.
            if(m_CurrentLength.getCtrlCnt()==2){
                m_Controller.storeLength();
                m_MeasuringOn=false;
            }
        }else if((m_CurrentActionMode==6)||
                 (m_CurrentActionMode==7)){
            if(m_Current2DROI.done()){
            	// HU statistics are computed before storing so the stored ROI already holds them.
            	calculate2DHUStatistics(m_Current2DROI);
                m_Controller.storeROI(m_CurrentActionMode==6);
                m_MeasuringOn=false;
            }            
        }else if(m_CurrentActionMode!=1){
            if(m_Attached){ // finish attachement
	            // The controller is told about the move only if the object actually moved, chosen
	            // by type: 3 length, 4 angle, 5 or 6 text, 7 or 8 ROI.
	            if(m_AttachedObject.moved()){
	                int type=m_AttachedObject.getType();
	                if(type==3){
	                    m_Controller.moveLength((Length2D)m_AttachedObject);
	                }else if(type==4){
	                    m_Controller.moveAngle((Angle2D)m_AttachedObject);
	                }else if(type==5 || type == 6){
	                    m_Controller.moveText((Text2D)m_AttachedObject);
	                }else if(type==7 || type == 8){
	                	// Statistics are recomputed unless getMovement() returns 2.
	                	if(m_AttachedObject.getMovement()!=2)
	                		calculate2DHUStatistics((ROI2D)m_AttachedObject);
	                	m_Controller.moveROI((ROI2D)m_AttachedObject);
	                }
	            }
	            m_AttachedObject.setAttached(false);
	            setCursor(DEFAULT_CURSOR);
	            repaint();
            }
        }
        // Attachment and drag state are cleared on every release, whatever the mode.
        m_Attached=false;
        m_Drag=false;
    }

    public boolean handleModelessPress(MouseEvent e){
        boolean inGear=false;
        if(m_CurrentActionMode != 1){
            Point pnt=e.getPoint();
            // Only the offset is removed here; the hit tests get the scale factor and do the
            // scaling themselves.
            pnt.x-=m_Xoffset;
            pnt.y-=m_Yoffset;
            // A double click on the object already attached detaches it and opens its dialog, with
            // the right button passed on to openDialog.
            if((m_AttachedObject!=null)&&m_AttachedObject.contains(pnt,m_ScaleFactor,0)&&(e.getClickCount()>1)){
                m_AttachedObject.setAttached(false);
                repaint();
                openDialog(SwingUtilities.isRightMouseButton(e));
                inGear=true;
            }else{
	            activateObject(pnt,true);
	            if(m_Attached){
	            	setCursor(handCursor);
	                inGear=true;
	            }
            }
        }
        return inGear;
    }
    
	/**
	 * Hit-tests all four annotation lists in turn. Each object that contains the point is
	 * activated and the rest are deactivated, so a null point deactivates every one. When several
	 * match, the last one tested wins, ROIs last. The return type is Length2D, so the angle, text
	 * and ROI objects assigned to it must all be assignable to Length2D.
	 */
	public Length2D activateObject(Point pnt,boolean activate){
		
        Length2D targetModel=null;
        for(Length2D m : m_Lengths){
            if((pnt != null)&&(m.contains(pnt,m_ScaleFactor,0))){
                m.setActivated(true);
                m_AttachedObject = m;
                targetModel=m;
                m_Attached=true;
            }else{
            	m.setActivated(false);
            }
        }
        for(Angle2D m : m_Angles){
            if((pnt != null)&&(m.contains(pnt,m_ScaleFactor,0))){
                m.setActivated(true);
                m_AttachedObject = m;
                targetModel=m;
                m_Attached=true;
            }else{
            	m.setActivated(false);
            }
        }
        for(Text2D m : m_Texts){
            if((pnt != null)&&(m.contains(pnt,m_ScaleFactor,0))){
                m.setActivated(true);
                m_AttachedObject = m;                    
                targetModel=m;
                m_Attached=true;
            }else{
            	m.setActivated(false);
            }
        }
        for(ROI2D m : m_2DROIs){
            if((pnt != null)&&(m.contains(pnt,m_ScaleFactor,0,m_WDir,m_HDir))){
                m.setActivated(true);
                m_AttachedObject = m;                    
                targetModel=m;
                m_Attached=true;
            }else{
            	m.setActivated(false);
            }
        }
        // The container is told the chosen object, or null when none matched.
        m_CubeContainer.setCurrentModel2D(targetModel);
        repaint();
        return targetModel;
	}
	    
    public  void actionModeChangePerformed(ActionModeChangeEvent event){
        // The parent handles the mode itself first; this method only adds the panel's overlay
        // flags.
        super.actionModeChangePerformed(event);
        int id=event.getID();
        boolean on=event.on();
        m_ResetScaleCopy=true;
        if(id==8){
            m_ShowPanContour=on;
        }else if(id==13){
            m_ShowAxial=on;
        }else if(id==33){
            m_ShowAllAxial=on;
        }else if(id==12){
            m_ShowPanoramic=on;
        }else if(id==20){
            // Turning clear view on drops any measuring mode back to 0 but keeps mode 1.
            m_ClearView=on;
            if(on){
               if(m_CurrentActionMode!=1){
               	   m_CurrentActionMode=0;
               }
               setCursor(DEFAULT_CURSOR);
            }
        }else if((id==6)||
                 (id==7)){
            m_CurrentActionMode=0;
        }
        repaint();
    }
    
    /**
     * Each event id either refreshes fields from the controller and repaints or regenerates, or,
     * while m_GenerationState is false, only sets m_SliceGenerationNeeded for a later rebuild.
     */
    public void sliceChangePerformed(SliceChangeEvent event){
        int id=event.getID();
        boolean changeOn=event.getChangeState();
        // Does the rebuild deferred by other events, but only when one is pending.
        if(id==38){
            if(m_GenerationState){
            	if(m_SliceGenerationNeeded)
            		generate(event.getSource(),true);
            }
        }else if(
                 (id==5)||
                 (id==0)||
                 (id==6)){
            // Positions change without a new image, so only the intersections are recomputed and
            // the panel is repainted.
            if(m_GenerationState){
	            SliceControllerPan sc=(SliceControllerPan)event.getSource();
	            m_PanContourPnts=sc.getContourPoints();
	            m_Vec3Spline=sc.getCurrentVec3Spline();
	            m_FocusSlice=sc.getCurrentSagittal();
	            setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getAxialDistance()/m_PixelSize_mm)+0.5));
	            m_AxialSlice=sc.getCurrentAxial();
	            m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
	            calcPanIntersections();
	            repaint();
            }else{
            	m_SliceGenerationNeeded=true;
            }
        }else if(
        		 (id==12)){
		    	// The thickness is always updated; the image is rebuilt now or later.
		    	SliceControllerPan sc=(SliceControllerPan)event.getSource();
		        m_Thickness=sc.getThickness(m_ModuleKey);
		        if((m_GenerationState))
		        	regenerate(true);
		        else
		        	m_SliceGenerationNeeded=true;
        }else if(id==3){
            m_LastView=null;
            // A non-focus panel defers while the change is still going on; otherwise it refreshes
            // and regenerates, with interpolation only when changeOn is false.
            if((m_Position!=0)&&(changeOn)){
            	m_SliceGenerationNeeded=true;
            }else if(m_GenerationState){
            	SliceControllerPan sc=(SliceControllerPan)event.getSource();
	            m_PanContourPnts=sc.getContourPoints();
	            m_Vec3Spline=sc.getCurrentVec3Spline();
	            m_FocusSlice=sc.getCurrentSagittal();
	            setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getAxialDistance()/m_PixelSize_mm)+0.5));
	            m_AxialSlice=sc.getCurrentAxial();
	            m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
	            calcPanIntersections();
	            // Marks the data as available, which paint and regenerate both require.
	            m_DataAvailable=true;
	            m_Thickness=sc.getThickness(m_ModuleKey);
	            setScale();
	            regenerate(!changeOn);
            }
        }else if((id==2)||(id==17)){
            if(m_GenerationState){
		    	SliceControllerPan sc=(SliceControllerPan)event.getSource();
		        // Only the axial cursor moves, so a repaint is enough.
		        m_AxialSlice=sc.getCurrentAxial();
		        m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
                repaint();
	        }else{
	        	m_SliceGenerationNeeded=true;
	        }
        }else if(id==13){
            if(m_GenerationState){
		    	SliceControllerPan sc=(SliceControllerPan)event.getSource();
		        m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
                repaint();
	        }else{
	        	m_SliceGenerationNeeded=true;
	        }
        }else if(id==18){
            SliceControllerPan sc=(SliceControllerPan)event.getSource();
            m_Thickness=sc.getThickness(m_ModuleKey);
            m_DataAvailable=true;
            // The default size is reset even before generation is on, so the dimensions are ready
            // for the first generate.
            setDefaultSize();
            if(m_GenerationState){
	            m_PanContourPnts=sc.getContourPoints();
	            m_Vec3Spline=sc.getCurrentVec3Spline();
	            m_PixelSize_mm=sc.getPixelSize();
	            m_FocusSlice=sc.getCurrentSagittal();
	            setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getAxialDistance()/m_PixelSize_mm)+0.5));
	            m_AxialSlice=sc.getCurrentAxial();
	            m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
	            calcPanIntersections();
	            regenerate(true);
            }else{
            	m_SliceGenerationNeeded=true;
            }
        }else if(id==8){
            // Acts only for the focused panel or when changeOn is false, and only for module key
            // "PS".
            if((m_Position==0)||(!changeOn)){
            	SliceControllerPan sc=(SliceControllerPan)event.getSource();
            	if(m_ModuleKey.equals("PS")){
            		m_Thickness=sc.getThickness(m_ModuleKey);
            		if(m_GenerationState)
            			regenerate(true);
            		else
            			m_SliceGenerationNeeded=true;
            	}
            }
        }else if((id==28)){
        	m_ResetScaleCopy = true;
            // Regenerates only when the scale factor actually changed; otherwise a repaint with
            // the new offsets is enough.
            if(setScale()){// rescaled
	            if(m_GenerationState)
	            	regenerate(true);
	            else
	            	m_SliceGenerationNeeded=true;
            }else if(m_GenerationState){
            	repaint();
            }
        }else if(id==29){
            SliceControllerPan sc=(SliceControllerPan)event.getSource();
            String moduleKey=event.getKey();
            // An event for this panel's own grid resets focus, count, scale and slice. Events for
            // "PP" or "PA" only update the matching cursor counts.
            if(m_ModuleKey.equals(moduleKey)){
            	if(m_GenerationState){
            		SliceController.Grid g=sc.getPanelGrid(moduleKey);
		            m_Focus=g.getFocus();
		            m_VisibleCnt=g.getPanelCnt();
		        	setScale();
		            m_FocusSlice=sc.getCurrentSagittal();
		            setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getAxialDistance()/m_PixelSize_mm)+0.5));
		            regenerate(true);
	        	}else{
	        		m_SliceGenerationNeeded=true;
	        	}
            }else if(moduleKey.equals("PP")){
		    	SliceController.Grid g=sc.getPanelGrid(moduleKey);
		    	m_VisiblePanoramaCnt=g.getPanelCnt();
		    	m_FocusPanorama=g.getFocus();
		    	if(m_GenerationState) 
		    		repaint();
            }else if(moduleKey.equals("PA")){
		    	SliceController.Grid g=sc.getPanelGrid(moduleKey);
		    	m_VisibleAxialCnt=g.getPanelCnt();
		    	m_FocusAxial=g.getFocus();
		    	if(m_GenerationState) 
		    		repaint();
            }
        }else if(id==15){
        	SliceControllerPan sc=(SliceControllerPan)event.getSource();
        	m_LastView=null;
            if(m_GenerationState && !changeOn){
		        m_FocusSlice=sc.getCurrentSagittal();
	            // This branch spaces the slice by the sagittal distance from the controller, not
	            // by the axial distance.
	            setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getSagittalDistance()/m_PixelSize_mm)+0.5));
	        	regenerate(true);
        	}else{
        		m_SliceGenerationNeeded=true;
        	}
        }else if((id == 21)||
	             (id == 19)){
        	if(m_GenerationState){
        		regenerate(true);
        	}else{
        		m_SliceGenerationNeeded=true;
        	}
        }else if(id==22){
        	// Clears lengths, angles and texts, but not ROIs, in the panel under the mouse or in
        	// the focus panel.
        	if(m_MouseOn||(m_Position==0)){
        		m_Lengths= new Vector<Length2D>();
	        	m_Angles = new Vector<Angle2D>();
	        	m_Texts  = new Vector<Text2D>();
        		if(m_GenerationState){
    		        regenerate(false);
    		    }else{
    		    	m_SliceGenerationNeeded=true;
    		    }
        	}
        }else if(id==20){
            // Turns generation off and empties the spline, so a later calcPanIntersections finds
            // no panoramic lines.
            resetImage();
            m_GenerationState=false;
	        m_Vec3Spline=new ArrayList<Vec3[]>();        
        }else if(id==27){
            SliceControllerPan sc=(SliceControllerPan)event.getSource();
            m_FocusSlice=sc.getCurrentSagittal();
            setSlice(sc.getCurrentSagittal()+m_Position*(int)((sc.getAxialDistance()/m_PixelSize_mm)+0.5));
	        // Resets both direction signs to 1 and then the default size, which also re-centres
	        // the slice.
	        m_WDir=1;
	        m_HDir=1;
	        setDefaultSize();
        	if(m_GenerationState){
        		regenerate(true);
        	}else{
        		m_SliceGenerationNeeded=true;
        	}
        }else if(id==37){            
            if(m_GenerationState){
            	SliceControllerPan sc=(SliceControllerPan)event.getSource();
            	boolean paint=false;
            	// Highlights are tracked only when more than one axial or panorama panel is
            	// visible, and a repaint happens only if one of them changed.
            	if(m_VisibleAxialCnt>1){
            		m_HighlightedAxial=sc.getHighlitedAxial();
            		paint=true;
            	}
            	if(m_VisiblePanoramaCnt>1){
            		m_HighlightedPanorama=sc.getHighlitedPanorama();
            		paint=true;
            	}
            	if(paint)
            		repaint();
            }
        }
    }
    
    /**
     * Replaces every wheel listener with one shared listener, created once and reused.
     */
    public void setLayerAdjMode(){
        for(MouseWheelListener mwl:getMouseWheelListeners()){
            removeMouseWheelListener(mwl);
        }
        if(m_LayerMouseWheelListener==null){
            m_LayerMouseWheelListener=new MouseWheelListener(){
	            public void mouseWheelMoved(MouseWheelEvent mwe){
	                if(mwe.getWheelRotation()>0){
	                    // A forward wheel step moves the focus back 4 slices and a backward step
	                    // moves it forward 4, ignored outside 0..m_Depth-1. Focus 2 moving back
	                    // gives -2, so nothing happens.
	                    int slice=m_FocusSlice-4;
	                    if(slice>=0) 
	                    	m_Controller.setSagittalSlice(slice,false);
	                }else{
	                    int slice=m_FocusSlice+4;
                        if(slice<m_Depth) 
                        	m_Controller.setSagittalSlice(slice,false);
	                }
	            }
	        };
        }
        m_MouseWheelListener=m_LayerMouseWheelListener;
        addMouseWheelListener(m_MouseWheelListener);
    }

    /**
     * Keeps only points within 1.5 of the slice in x; slice 100 accepts x in (98.5, 101.5).
     * Contour rows are rounded unscaled, panoramic rows are rounded after multiplying by
     * m_ScaleFactor.
     */
    private void calcPanIntersections(){
        Vector<RxPoint2d> tmp=new Vector<RxPoint2d>();
        for(int i=0;i<m_PanContourPnts.length;i++){
        	if(Math.abs(m_PanContourPnts[i].m_X-m_Slice)<1.5)
        		tmp.add(m_PanContourPnts[i]);
        }
        tmp=optimizeLines(tmp);
        m_ContourLines=new int[tmp.size()];
        for(int i=0;i<tmp.size();i++)
        	m_ContourLines[i]=(int)(tmp.get(i).m_Y+0.5);
        tmp=new Vector<RxPoint2d>();
        for(Vec3[] p : m_Vec3Spline){
            if(Math.abs(p[0].x-m_Slice)<1.5)
        		tmp.add(new RxPoint2d(p[0].x,p[0].y));
        }
        tmp=optimizeLines(tmp);
        m_PanoramicLines=new int[tmp.size()];
        for(int i=0;i<tmp.size();i++)
        	m_PanoramicLines[i]=(int)((tmp.get(i).m_Y*m_ScaleFactor)+0.5);
    }
    
    /**
     * Reduces each run of neighbouring points whose y values differ by less than 3 to the one
     * closest to the slice in x. Null or empty input gives an empty list, and a single point is
     * returned as is.
     */
    private Vector<RxPoint2d> optimizeLines(Vector<RxPoint2d> lines){

    	Vector<RxPoint2d> optimalLines=new Vector<RxPoint2d>();

    	if((lines==null)||
    	   (lines.size()==0)) 
    		return optimalLines;        	
        if(lines.size()==1){
        	return lines;        		
        }
        RxPoint2d previous=null;
        double minDist=0;
        RxPoint2d selected=null;
        // Example: y 50, 51, 52 with x distances 1.2, 0.3, 0.9. The second point has the smallest
        // distance inside the run, so it alone is kept.
        for(int i=0;i<lines.size();i++){
        	if(previous==null){
        		previous=lines.get(i);
        		minDist=Math.abs(previous.m_X-m_Slice);
        		selected=previous;
        	}else{
        		RxPoint2d current=lines.get(i);
        		double dist=Math.abs(current.m_X-m_Slice);
        		double yDist=Math.abs(previous.m_Y-current.m_Y);
        		if(yDist<3){
        			if(dist<minDist){
        				selected=current;
        				minDist=dist;
        			}
        			previous=current;
        		}else{
        			// A y gap of 3 or more closes the run and adds its chosen point; the next
        			// point then starts a new run.
        			optimalLines.add(selected);
        			previous=null;
        		}
        	}
        }
        // Adds the chosen point of the last run, which no gap closed.
        if(selected != null) 
        	optimalLines.add(selected);
		return optimalLines;
	}

	public void regenerate(boolean interp){
    	super.regenerate(interp);
        // After the parent rebuilds, the intersections are recomputed with the current scale, but
        // only once data is available.
        if(m_DataAvailable)
        	calcPanIntersections();
    }
    
	/**
	 * Scales by m_ScaleFactor with bilinear or nearest-neighbour sampling; a factor of zero or
	 * less returns the input unchanged.
	 */
	public BufferedImage scaleImage(BufferedImage bi,boolean interpolate,boolean crop){
    	if(m_ScaleFactor>0){
            BufferedImage buff=bi;
            if(((m_Xoffset<0)||
                (m_Yoffset<0))&&
                (crop)){
                // When zoomed past the panel, crops the parts that lie off screen so they are not
                // scaled. Offset -99, BORDER 1, scale 2 gives 49 data pixels trimmed from each
                // side.
                int xoff=(int)((Math.abs(m_Xoffset)-BORDER)/m_ScaleFactor);
                int yoff=(int)((Math.abs(m_Yoffset)-BORDER)/m_ScaleFactor);
                if(m_Xoffset>=0) 
                	xoff=0;
                if(m_Yoffset>=0)
                	yoff=0;
                buff=bi.getSubimage(xoff,yoff,bi.getWidth()-2*xoff,bi.getHeight()-2*yoff);
            }
            return ImageTools.scaleImage(buff,m_ScaleFactor,interpolate ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    	}
        return bi;
    }
       
    public int getDepth(){ 
    	return m_Depth;
    }
    
	public BufferedImage getImage(){
    	// Uses the full orientation sizes, whatever the zoom or crop.
    	int w=m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        int h=m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        int d=m_Orientation.getSize(m_Dir);
        return super.getImage(w,h,d);
    }

    public void paint(Graphics g){
        Graphics2D g2=(Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.BLACK);
        g2.fillRect(0,0,getWidth(),getHeight());
        // The black background is always painted; the image and overlays only once the image
        // exists, data is available and generation is on.
        if(m_Image==null||!m_DataAvailable||!m_GenerationState) return;
        if(m_Xoffset>=0&&m_Yoffset>=0)
        	g.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image,m_Xoffset,m_Yoffset,m_Image.getWidth(),m_Image.getHeight(),null);
        else{
        	// A negative offset means the image was cropped, so that axis starts at BORDER.
        	// Quickshot mode draws an inverted copy.
        	if(m_Yoffset<0 && m_Xoffset>0)
        		g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image,m_Xoffset,BORDER,m_Image.getWidth(),m_Image.getHeight(),null);
        	else if(m_Yoffset>0 && m_Xoffset<0)
        		g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image,BORDER,m_Yoffset,m_Image.getWidth(),m_Image.getHeight(),null);
        	else
        		g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image,BORDER,BORDER,m_Image.getWidth(),m_Image.getHeight(),null);
        }
        boolean measuring=false;
        if((m_CurrentActionMode==2)||
	 	   (m_CurrentActionMode==3))
        	measuring=true;
        // Clear view hides the scale, cursors and labels, but keeps accessories visible during
        // angle or length measuring.
        if(!m_ClearView){
	        paintScale(g2,m_ScaleFactor,0,false);
	        paintCursors(g2,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,null);
	        paintAccessories(g2,m_Xoffset,m_Yoffset,false,true);
	        paintOrientationLabels(g2,getWidth(),getHeight());
        }else if(measuring){
            paintAccessories(g2,m_Xoffset,m_Yoffset,false,true);
        }
        super.paint(g);
    }

    /**
     * Left empty because paint draws the background, image and overlays itself.
     */
    public void paintComponent(Graphics g){}
    
	public void paintScale(Graphics2D g,double scale,int margin,boolean print){
        if((m_ClearView)||(!m_ShowRulers)) 
        	return;
        g.setColor(getColor());
        // Print mode frames the data area, shifted by margin-1.
        if(print){
            int height=m_Height;
        	int width=m_Width;
            int y1=(margin-1);
            int y2=height+margin-1;
            int x1=(margin-1);
            int x2=width+margin-1;
            g.drawLine(x1,y1,x1,y2);
            g.drawLine(x1,y1,x2,y1);
            g.drawLine(x2,y1,x2,y2);
            g.drawLine(x1,y2,x2,y2);
        }else{
            int height=getHeight();
        	int width=getWidth();
            int y1=BORDER;
            int y2=height-BORDER;
            int x1=BORDER;
            int x2=width-BORDER;
        }
        double mmUnit=-1;
        if(m_PixelSize_mm>0.000001){
            // Screen pixels per mm: scale 2 at 0.25 mm per pixel gives 8. The tiny threshold
            // avoids dividing by a zero pixel size.
            mmUnit=m_ScaleFactor*(1.0/m_PixelSize_mm);// screen pixels per mm
        }
        if((mmUnit>0)&&(m_Image != null)){
        	int w=m_Image.getWidth();
        	int h=m_Image.getHeight();
        	if(m_Xoffset < 0){
        		// With the image shifted left, the ruler starts at the mm value of the left edge:
        		// offset -100 at 8 px/mm gives 12.5, labelled 13 with first tick (13-12.5)*10=5.
        		double xv=-1*(m_Xoffset/mmUnit);
        		int xValPos=(int)(xv+.5);
        		int firstTick=(int)((xValPos-xv)*10);
        		paintScaleX(g,xValPos,firstTick,getHeight()-2*BORDER,w,1,true,mmUnit,false);
        	}else{
        		paintScaleX(g,0,m_Xoffset,getHeight()-2*BORDER,w,1,true,mmUnit,false);
        	}
        	// The vertical ruler starts from the full height in mm, e.g. 400 rows at 0.25 mm gives
        	// 100, reduced by the hidden part when the y offset is negative.
        	double yv=m_Height * m_PixelSize_mm;
        	if(m_Yoffset < 0){
        		yv=yv+(m_Yoffset/mmUnit);
        		int yValPos=(int)(yv+.5);
        		int firstTick=(int)((yv-yValPos)*10);
        		paintScaleY(g,yValPos,BORDER,firstTick,getHeight()-2*BORDER,1,true,mmUnit,false);
        	}else{
        		int yValPos=(int)(yv+.5);
        		paintScaleY(g,yValPos,BORDER,m_Yoffset,h,1,true,mmUnit,false);
        	}
        }
    }

    public void paintScaleX(Graphics g,int valuePos,int xPos,int yPos,int length,double scale,boolean color,double mmUnit,boolean print){
        if((m_ClearView)||(!m_ShowRulers)) 
        	return;
        Color cc=null;
        // The panel colour is used for colour output and white otherwise; the static SlicePanel
        // helper does the drawing.
        if(color){
        	cc=getColor();
        }else{
            cc=Color.WHITE;
        }
        SlicePanel.paintScaleX(g,valuePos,xPos,yPos,length,mmUnit,cc);
    }

    public void paintScaleY(Graphics g,int valuePos,int xPos,int yPos,int length,double scale,boolean color,double mmUnit,boolean print){
        if((m_ClearView)||(!m_ShowRulers)) 
        	return;
        Color cc=null;
        if(color){
        	cc=getColor();
        }else{
            cc=Color.WHITE;
        }
        SlicePanel.paintScaleY(g,valuePos,xPos,yPos,length,mmUnit,cc);
    }

    public void paintCursors(Graphics2D g,double scale,int xOffset,int yOffset,boolean print,boolean colorPrint,boolean[] hideList){
        if(m_ClearView) 
        	return; // no cursors in clear view
        
        // Axial and panoramic cursors are drawn before the numbers, so the labels lie on top of
        // the lines.
        paintAxials(g,scale,xOffset,yOffset,print,colorPrint);
        paintPanoramas(g,scale,xOffset,yOffset,print,colorPrint);
        if(m_ShowNumbers){
        	if(!print) 
        		CubeOrientation.paintScaleText(g,m_ScaleFactor,10,15);
	        if((m_VisibleCnt>1)||(m_FullRangePrint))
	        {
	            String str;
	            // The ordinal is 1-based: focus 2 and position -1 give "2". A positive full-range
	            // position overrides it when printing.
	            if(m_FullRangePrint && m_FullRangePosition>0)
	                str=""+m_FullRangePosition;
	            else
	                str=""+(m_Focus+m_Position+1);
	            int strw=g.getFontMetrics().stringWidth(str);
	            Color color=colorPrint ? CubeOrientation.SAGITTAL : Color.DARK_GRAY; 
	            int x,y;
	            if(print){
	                x=(int)((m_Width*scale)+0.5)+xOffset-8;
		            y=yOffset+15;
	            }else{
	            	x=getWidth()-8;
		            y=15;
	            }
	            CubeOrientation.paintOrdinalText(g,str,x-strw,y,color);
	        }
	        if(m_MouseOn && !print){
		           CubeOrientation.paintHUText(g,m_HU,getWidth()-61,getHeight()-31);
	        }
        }
    }

    /**
     * Draws the focus cursor, then m_FocusAxial cursors before it and the rest after it, each
     * m_AxialDistance apart. Lines run across the panel on screen and across the data width in
     * print.
     */
    protected void paintAxials(Graphics2D g2,double scale,int xOffset,int yOffset,boolean print,boolean colorPrint){
    	
    	if(m_FullRangePrint) 
    		return;
    	
        int prevY=-1;
        Color color,labelColor;
        if(print && !colorPrint){
            color=Color.WHITE;
            labelColor=Color.DARK_GRAY;
        }else{
            color=CubeOrientation.AXIAL;
    	    labelColor=CubeOrientation.AXIAL;
        }    	

        g2.setStroke(new BasicStroke(1.0f));
        // The cursor matching the highlighted index is drawn white.
        if(m_HighlightedAxial==m_FocusAxial)
        	g2.setColor(Color.WHITE);
        else
        	g2.setColor(color);
        int x1,y1,x2,y2;
        int tickLen=30;
        if(print){
            x1=xOffset; 
            x2=((int)(m_Width*scale))+xOffset; 
            // Print ticks are 1/16 of the printed width; screen ticks are fixed at 30 pixels.
            tickLen=(int)(((m_Width*scale)/16.0)+0.5);
        }else{
            x1=2;
            x2=getWidth()-2;
        }
        y1=y2=(int)(m_AxialSlice*scale)+yOffset;
        if(m_ShowAxial){
        	g2.drawLine(x1,y1,x2,y2);
        }else{
        	g2.drawLine(x1,y1,x1+tickLen,y2);
        	g2.drawLine(x2-tickLen,y1,x2,y2);
        }
        // The focus is labelled m_FocusAxial+1 only when more than one axial panel is visible, and
        // prevY is updated only when a label was painted.
        if(m_ShowNumbers && m_VisibleAxialCnt>1 && paintAxialLabel(g2,m_FocusAxial+1,x2,y1,prevY,labelColor))
        	prevY=y1+4;
        
        // draw other visible axial cursors:
        if(print && !colorPrint) 
        	color=Color.LIGHT_GRAY;// secondaries are light grey on black and white print
        else if(!print) 
        	color=CubeOrientation.SECONDARY_AXIAL;
        
        // Example: axial 100, distance 7.6 rounded to 8, focus 2 of 5. The loops give rows 92 and
        // 84 labelled 2 and 1, and rows 108 and 116 labelled 4 and 5.
        int nextCnt=m_VisibleAxialCnt-m_FocusAxial;
        for(int i=1;i<m_FocusAxial+1;i++){
            int slice=m_AxialSlice-i*(int)(m_AxialDistance+0.5);
            // Secondaries are drawn only inside the cube's x size; the check slice>0 also skips
            // row 0.
            if((slice>0)&&(slice<m_Cube.getSizeX())){
            	if(m_HighlightedAxial==(m_FocusAxial-i))
                	g2.setColor(Color.WHITE);
                else
                	g2.setColor(color);
                y1=y2=(int)(slice*scale)+yOffset;
                if(m_ShowAllAxial && m_ShowAxial){
                	g2.drawLine(x1,y1,x2,y2);
                }else{
                	g2.drawLine(x1,y1,x1+tickLen,y2);
                	g2.drawLine(x2-tickLen,y1,x2,y2);                	
                }
                if(m_ShowNumbers && paintAxialLabel(g2,m_FocusAxial-i+1,x2,y1,prevY,labelColor))
                	prevY=y1+4;
            }
        }
        for(int i=1;i<nextCnt;i++){
            int slice=m_AxialSlice+i*(int)(m_AxialDistance+0.5);
            if(slice<m_Cube.getSizeX()){
            	if(m_HighlightedAxial==(m_FocusAxial+i))
                	g2.setColor(Color.WHITE);
                else
                	g2.setColor(color);
                y1=y2=(int)(slice*scale)+yOffset;
                if(m_ShowAllAxial && m_ShowAxial){
                    g2.drawLine(x1,y1,x2,y2);
                }else{
                	g2.drawLine(x1,y1,x1+tickLen,y2);
                	g2.drawLine(x2-tickLen,y1,x2,y2);                	
                }
                if(m_ShowNumbers && paintAxialLabel(g2,m_FocusAxial+i+1,x2,y1,prevY,labelColor))
                	prevY=y1+4;
            }
        }
    }
    
    /**
     * Skips a label that would land within 10 pixels of the previous one. prevY stores y+4 of the
     * last painted label, and the result tells the caller whether to update it.
     */
    private boolean paintAxialLabel(Graphics2D g2,int axial,int x,int y,int prevY,Color color){
    	boolean paint=false;
    	String str=""+axial;
    	int strw;
    	if(prevY<0)
    		paint=true;
    	else{
    		int dist=Math.abs(prevY-y);
    		if(dist>10)
    			paint=true;
    	}
    	if(paint){
        	strw=g2.getFontMetrics().stringWidth(str);    		
        	CubeOrientation.paintOrdinalText(g2,str,x-4-strw,y+4,color);
    	}
    	return paint;
    }
    
    /**
     * Draws the panoramic lines and the contour lines as vertical lines, full height or end ticks
     * only, depending on m_ShowPanoramic.
     */
    private void paintPanoramas(Graphics2D g,double scale,int xOffset,int yOffset,boolean print,boolean colorPrint){

    	if(m_FullRangePrint) 
    		return;

    	int tickLen=30;
    	Color color,labelColor;
        if(print && !colorPrint){
            color=Color.LIGHT_GRAY;
            labelColor=Color.DARK_GRAY;
        }else{
            color=CubeOrientation.PANORAMA;
    	    labelColor=CubeOrientation.PANORAMA;
        }    	
        int x1,y1,x2,y2;
        if(print){
            tickLen=(int)(((m_Height*scale)/16.0)+0.5);

        	g.setColor(color);
	        for(int i=0;i<m_PanoramicLines.length;i++){
	            // Panoramic positions are stored at screen scale, so print divides by
	            // m_ScaleFactor before applying the print scale.
	            x1=x2=(int)((m_PanoramicLines[i]/m_ScaleFactor)*scale+0.5)+xOffset;
	            y1=yOffset;
	            y2=(int)((m_Height*scale)+0.5)+yOffset;
	            if(m_ShowPanoramic){
	            	g.drawLine(x1,y1,x2,y2);
	            }else{
                	g.drawLine(x1,y1,x2,y1+tickLen);
                	g.drawLine(x1,y2-tickLen,x2,y2);                	
	            }
	            // Every panoramic line gets the same label, the focus panorama ordinal.
	            if(m_ShowNumbers && m_VisiblePanoramaCnt>1)
	            	CubeOrientation.paintOrdinalText(g,""+(m_FocusPanorama+1),x1-4,y1+15,labelColor);
	        }			
        }else{
	        // Highlighting is done on screen only; print never turns the line white.
	        if(m_HighlightedPanorama==m_FocusPanorama)
	        	g.setColor(Color.WHITE);
	        else
	        	g.setColor(color);
	        for(int i=0;i<m_PanoramicLines.length;i++){
	            x1=x2=m_PanoramicLines[i]+xOffset;
	            y1=yOffset;
	            y2=getHeight()-2;
	            if(m_ShowPanoramic){
	            	g.drawLine(x1,y1,x2,y2);
	            }else{
                	g.drawLine(x1,y1,x2,y1+tickLen);
                	g.drawLine(x1,y2-tickLen,x2,y2);                	
	            }
	            if(m_ShowNumbers && m_VisiblePanoramaCnt>1)
	            	CubeOrientation.paintOrdinalText(g,""+(m_FocusPanorama+1),x1-4,y1+15,labelColor);
	        }			
        }
        if(m_ShowPanContour){
        	if(print){
        		if(colorPrint)
        			g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
        		else
	            	g.setColor(Color.LIGHT_GRAY);
	        	y1=yOffset;
	        	y2=(int)((m_Height*scale)+0.5)+yOffset;
	            for(int i=0;i<m_ContourLines.length;i++){
	            	// Contour positions are unscaled, so both paths multiply them by the scale
	            	// they draw with.
	            	x1=x2=(int)(m_ContourLines[i]*scale+0.5)+xOffset;
	                g.drawLine(x1,y1,x2,y2);
	            }	        		
        	}else{
	        	g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
	        	y1=yOffset;
	        	y2=getHeight()-2;
	        	for(int i=0;i<m_ContourLines.length;i++){
	            	x1=x2=(int)(m_ContourLines[i]*scale+0.5)+xOffset;
	        		g.drawLine(x1,y1,x2,y2);
	        	}
        	}
        }
    }
    
    
	/**
	 * Draws onto m_PlanImage rather than a Graphics object, and draws nothing while
	 * m_ShowAnnotations is off, as during rotate or pan drags. Texts and ROIs also get the
	 * direction signs.
	 */
	protected void paintAnnotations(boolean print,boolean color){
    	if(!m_ShowAnnotations) return;
    	for(int i=0;i<m_Lengths.size();i++){
    		Length2D length2d=m_Lengths.elementAt(i);
    		length2d.drawOnImage(m_PlanImage,print,m_ScaleFactor,color,false);
    	}
    	for(int i=0;i<m_Angles.size();i++){
    		Angle2D angle2d=m_Angles.elementAt(i);
    		angle2d.drawOnImage(m_PlanImage,print,m_ScaleFactor,color,false);
    	}
    	for(int i=0;i<m_Texts.size();i++){
    		Text2D text2d=m_Texts.elementAt(i);
            text2d.drawOnImage(m_PlanImage,m_WDir,m_HDir,print,m_ScaleFactor,color,false);
    	}
    	for(int i=0;i<m_2DROIs.size();i++){
    		ROI2D roi2d=m_2DROIs.elementAt(i);
            roi2d.drawOnImage(m_PlanImage,m_WDir,m_HDir,print,m_ScaleFactor,color,false);
    	}
    }
}
