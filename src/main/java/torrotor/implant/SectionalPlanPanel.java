/*
 * Shows one planar cross-section of the voxel cube as a Swing panel and draws on top of it the
 * axial and panoramic reference lines, rulers, nerve and implant projections and measurement
 * annotations. Mouse input becomes measurements, text notes, implant outlines, nerve points,
 * rotation and panning. The slice, annotation, model and action-mode callbacks copy geometry and
 * state from their event sources into the fields, then call setSlice, setScale and regenerate in
 * that order, or only raise a pending flag while m_GenerationState is false.
 * getSliceAsBufferedImage samples the cube along the rotated section frame, averages the layers,
 * sharpens the result and maps it through the cube's lookup table. paint scales that image into a
 * cached copy and then draws the overlay layer, reference lines and labels; panel points map to
 * slice pixels by subtracting m_Xoffset/m_Yoffset, dividing by m_ScaleFactor and adding m_MinZ.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2f;

/**
 * The mouse handlers read frame fields such as m_Corner, m_UnitWidth and m_RotCorner, which are
 * filled only once a slice event or generate has run setSlice and handleSection, so input before
 * that point has no section to map onto.
 */
public class SectionalPlanPanel extends JPanel implements ModelChangeListener,
		ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener,
		IPrintablePanel, IScrollablePanel {
	/**
	 * Receives every created or moved annotation, implant and nerve edit, and rotates hover points
	 * for the HU readout.
	 */
	private PlanActionController m_Controller;
    /**
     * Set by activateObject when a press hits an object, and cleared by the release handler after
     * the edit is committed or dropped.
     */
    private boolean m_Attached=false;
    /**
     * Filled on release from the attached object's getAttachedPoint, when a single control point
     * of an implant or nerve was dragged.
     */
    private PointProjection m_AttachedPoint=null;
    private Model2D m_AttachedObject=null;
    /**
     * The annotation under construction while m_MeasuringOn is true; later presses and drags add
     * or replace its points.
     */
    protected Length2D m_CurrentLength=null;
    protected Angle2D m_CurrentAngle=null;
    protected Text2D m_CurrentText=null;
    protected ROI2D m_CurrentROI=null;
    /**
     * Nerve and implant projections onto this section, replaced as whole vectors by model events,
     * or emptied when the section changes.
     */
    private Vector <Spline2D>  m_N2d=new Vector<Spline2D> ();     
    private Vector <Implant2D> m_I2d =new Vector<Implant2D> ();    	
	/**
	 * Overlay layer that nerves, implants and annotations draw into; paintAccessories points it at
	 * m_OrigPlanImage before each use.
	 */
	private BufferedImage m_PlanImage;
    /**
     * The rotated frame is used to sample the cube, to place the display overlays and to express
     * whole-object translations.
     */
    protected Vec3 m_RotUnitHeight;
    protected Vec3 m_RotUnitWidth;
    /**
     * After handleSection this corner is image pixel (0,0): half a width left of the section
     * centre and m_MinZ rows along the height vector.
     */
    protected Vec3 m_RotCorner;
    protected Vec3 m_RotNormal;	
    /**
     * The unrotated frame is used to turn panel points into 3D control points for implants and
     * nerves.
     */
    protected Vec3 m_UnitHeight;
    protected Vec3 m_UnitWidth;
    protected Vec3 m_Corner;
    protected Vec3 m_Normal;
    protected CubeOrientation m_Orientation;
    /**
     * m_Width is the section width in pixels and m_Height equals m_MaxZ - m_MinZ; mouse y values
     * are cube z values inside [m_MinZ, m_MaxZ).
     */
    protected int m_Width,m_Height,m_MinZ,m_MaxZ;
    /**
     * Margin in panel pixels that setScale subtracts on both sides before fitting the image.
     */
    protected int BORDER = 1;
    protected VoxelCube m_Cube;
    protected Color m_Color;
    /**
     * m_Image is the image paint scales; m_LastImage is the 8-bit image getSliceAsBufferedImage
     * refills while the size stays the same.
     */
    protected BufferedImage m_Image,m_LastImage;
    protected boolean m_FullRangePrint=false;
    /**
     * While false, events only record that slice, annotation or model data must be reloaded, and
     * paint draws nothing over the background.
     */
    protected boolean m_GenerationState = false;
    protected boolean m_SliceGenerationNeeded = false;
    protected boolean m_AnnoGenerationNeeded = false;
    protected boolean m_ModelGenerationNeeded = false;
    private volatile boolean regenAbortRequested;
    /**
     * m_AxialSlice is the focus axial row relative to m_MinZ; m_AxialDistance is the spacing of
     * the axial lines in pixels.
     */
    protected int m_AxialSlice,m_VisibleAxialCnt,m_FocusAxial;
    protected double  m_AxialDistance;
    protected double  m_Thickness;
    protected double  m_Distance;
    /**
     * Count and focus index of the panoramic reference lines, and their spacing in pixels.
     */
    protected int m_VisiblePanoramaCnt;
    protected int m_FocusPanorama;
    protected double  m_PanoramaDistance;
    /**
     * Per-section point triples read by handleSection; the rotated list also sets the slice count.
     */
    protected ArrayList<Vec3[]> m_RotSections;
    protected ArrayList<Vec3[]> m_Sections;
    /**
     * Millimetres per pixel; every distance taken from the slice controller is divided by it to
     * get pixels.
     */
    protected double m_PixelSize_mm;
    /**
     * Multiplies the panel size in setScale; the wheel keeps it strictly between 0.4 and 4.
     */
    protected double m_ZoomFactor = 1;
    /**
     * Panel position of image pixel (0,0); negative when a zoomed image is scrolled past the left
     * or top edge.
     */
    protected int m_Xoffset = 0;
    protected int m_Yoffset = 0;
    /**
     * Image pixel that should stay under the pointer while zooming; -1 means the image is centred
     * instead.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;		
    /**
     * Panel pixels per image pixel, chosen by setScale.
     */
    protected double m_ScaleFactor = 1.0d;
    /**
     * m_MouseWheelListener is whichever of the zoom or layer listeners is currently installed;
     * both are built once and reused.
     */
    protected MouseWheelListener m_MouseWheelListener;
    protected MouseWheelListener m_ZoomMouseWheelListener;
    protected MouseWheelListener m_LayerMouseWheelListener;	    
    /**
     * Offset of this panel from the focus section, counted in section distances; 0 marks the panel
     * that follows changes live.
     */
    protected int m_Position;
    protected int m_FullRangePosition=0;
    /**
     * Grid layout of this module: index of the focus panel and number of visible panels, used for
     * ordinal labels.
     */
    protected int m_Focus=2;
    protected int m_VisibleCnt=5;
    /**
     * m_CurrentSlice is the rounded index into the section lists; m_FocusSlice keeps the unrounded
     * focus value the wheel steps from.
     */
    protected int m_CurrentSlice=0;	
    protected double m_FocusSlice=0;    
    /**
     * Selected by actionModeChangePerformed; press, drag and release handling branch on it, and 0
     * is plain selection and moving.
     */
    protected int m_CurrentActionMode=0;
    /**
     * When false, a length is stored on release as soon as it has two control points; when true,
     * it grows until a right or double click.
     */
    protected boolean m_PolyLength=false;    
    protected boolean m_MeasuringOn=false;
    protected boolean m_ShowRulers=true;
    protected boolean m_ShowNumbers=true;
    protected boolean m_OrdinalSectionLabels=false;    
    protected boolean m_ShowAxial=true;
    protected boolean m_ShowAllAxial=true;    
    protected boolean m_ShowPanoramic=true;
    protected boolean m_ShowAllPanoramic=true;        
    protected boolean m_ShowNerves=true;
    protected boolean m_ShowImplants=true;    
    /**
     * Hides the reference lines, labels and rulers, and hides the overlay layer unless a measuring
     * mode is active.
     */
    protected boolean m_ClearView=false;    
    protected boolean m_MouseOn = false;
    protected boolean m_Mirrored = false;
    /**
     * Makes the wheel step by whole section distances and the ordinal label use m_OrdinalAddition.
     */
    protected boolean m_FullCrossec=false;    
    protected AbstractUI m_CubeContainer; 
    private DecimalFormat m_ValueFormat=new DecimalFormat("0.00");
    protected static final Cursor DEFAULT_CURSOR = Cursor
		.getPredefinedCursor(Cursor.DEFAULT_CURSOR);	
    /**
     * Cursors loaded from image resources with their hotspot points; the rotate and hand cursors
     * are checked for null before use.
     */
    protected static final Cursor penCursor=ResImg3D.getCursor("pencil.png",new Point(1,30));
    protected static final Cursor handCursor=ResImg3D.getCursor("hand.gif",new Point(12,8));
    protected static final Cursor emptyCursor=ResImg3D.getCursor("nothing.png",new Point(16,16));
    protected static final Cursor rotateCursor=ResImg3D.getCursor("rotate.gif",new Point(8,8));
    /**
     * Implant preview rectangle in panel coordinates: follows the pointer in mode 16 and is
     * dragged open in mode 17.
     */
    private RectangularShape m_ImplantShape;
    private Point m_ImplantAnchor;
    private Color m_ImplantColor;    
    protected String m_ModuleKey;    
    /**
     * Value read from the cube under the pointer, or -1000 when the pointer is outside the image.
     */
    protected int m_HU;
    /**
     * Annotations of this module key and the current slice, as returned by the annotation
     * controller.
     */
    protected Vector <Length2D> m_Lengths=new Vector<Length2D>();
    protected Vector <Angle2D>  m_Angles =new Vector<Angle2D> ();
    protected Vector <Text2D>   m_Texts  =new Vector<Text2D>  ();
    protected Vector <ROI2D>    m_ROIs   =new Vector<ROI2D> ();    
    /**
     * Only a selected panel honours action events 31 and 60.
     */
    private boolean m_Selected=false;
    /**
     * Forces a full resample in getSliceAsBufferedImage even when the caller allows old data.
     */
    private boolean m_OldDataInvalid=true;
    /**
     * Ordinal section label parts computed in setSlice; m_PanoramicLabel is the slice position
     * times pixel size divided by ten.
     */
    private int m_OrdinalLabel;
    private int m_OrdinalAddition=1;
    private double m_PanoramicLabel;
    /**
     * Index of the reference line to draw in white, or -1 for none.
     */
    protected int m_HighlightedPanorama=-1;
    protected int m_HighlightedAxial=-1;
    /**
     * Previous pointer position, in panel pixels, for rotation and pan deltas.
     */
    protected Point m_LastMousePoint;
    /**
     * When true, paint draws the cached image inverted through ImageTools.invertImage.
     */
    protected boolean m_Quickshot=false;
    /**
     * m_AllowToolPop enables the right-click popup; m_DontPop suppresses it for the gesture in
     * progress.
     */
    protected boolean m_AllowToolPop=true;
    protected boolean m_DontPop=false;
	/** Creates a planar cross-section view. */
	public SectionalPlanPanel(VoxelCube v, CubeOrientation orient,
			AbstractUI container, PlanActionController controller,
			Color c, int position, String moduleKey) {
		m_CubeContainer = container;
		m_Position = position;
		m_Cube = v;
		m_Orientation = orient;
		m_Color = c;
		m_ModuleKey = moduleKey;		
		m_MinZ = 0;
		// Until a slice event supplies the data range, the full cube depth is used as the visible
		// height.
		m_MaxZ = m_Cube.getSizeZ();
		m_Height=m_MaxZ;
        setBackground (Color.BLACK);	
        m_Controller = controller;
        
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				handleMouseMove(me);
			}

			public void mouseDragged(MouseEvent me) {
				// A drag with any button marks the gesture so that its right-button release does
				// not open the popup.
				m_DontPop=true;
				handleMouseDrag(me);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				handleMousePress(me);
			}
			public void mouseReleased(MouseEvent me) {
				// The release handler runs first, so a measurement finished by this release is
				// stored before the popup check.
				handleMouseRelease(me);
				if (SwingUtilities.isRightMouseButton(me) && !m_DontPop)
					handlePopUp(me);
                // Cleared after every release so the next plain right click can open the popup
                // again.
                m_DontPop=false;				
			}
            public void mouseEntered(MouseEvent me) {
            	m_MouseOn=true;
            	// Tells the controller which section is under the pointer; exiting sends -1 to
            	// clear the highlight.
            	m_Controller.setHighlitedSection(m_CurrentSlice);                
            }
            public void mouseExited(MouseEvent me) {
            	m_MouseOn=false;
            	m_Controller.setHighlitedSection(-1);                
            	repaint();
            }			
		});
    	// Wheel zoom is the starting wheel behaviour; action event 26 switches between zoom and
    	// layer stepping.
    	setZoomMode();		
	}
	
    /**
     * No popup in mode 15, where a right click ends nerve drawing, none while an object is
     * attached, and none when tool popups are disabled.
     */
    public void handlePopUp(MouseEvent me){
    	if ((m_CurrentActionMode==15) ||  m_Attached ||  !m_AllowToolPop )
    		return;
        Point p=me.getPoint();
        // The container shows the popup at a screen point, so the panel point is converted first.
        SwingUtilities.convertPointToScreen(p,this);        	
        m_CubeContainer.showPopup(p);                
    }
	
    /**
     * Maps the pointer to image coordinates by truncation; e.g. offset 10, scale 2 and panel x 31
     * give x = 10, and y gets m_MinZ added so it is a cube z.
     */
    public void handleMouseMove(MouseEvent e) {
    	Point pnt = e.getPoint();
    	int x=(int)((pnt.x-m_Xoffset)/m_ScaleFactor);
    	int y=(int)((pnt.y-m_Yoffset)/m_ScaleFactor)+m_MinZ;        
    	if (m_MouseOn) {
    		if ((x>=0) && (x<m_Width) && (y>=m_MinZ) && (y<m_MaxZ)) {
    			// Builds the 3D point from the unrotated corner plus x steps of the width vector,
    			// takes z straight from y, rotates it through the controller and reads the HU
    			// value over a 3x3 neighbourhood.
    			Vec3 v=new Vec3(m_Corner);        			
        		v=v.add(m_UnitWidth.scale(x));
        		RxPoint3d rotatedPnt = m_Controller.rotatePoint(new RxPoint3d(v.x,v.y,y));
        		m_HU=m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
    		}
    		else
    			m_HU=-1000;
    		repaint();
    		// In implant placement mode the preview is centred horizontally on the pointer with
    		// its top edge at the pointer.
    		if (m_CurrentActionMode==16){
    			pnt = e.getPoint();        			
        		double w = m_ImplantShape.getWidth();
        		double h = m_ImplantShape.getHeight();
        		m_ImplantShape.setFrame(pnt.getX()-(w/2), pnt.getY(), w, h);        		
        		repaint();
        	}    		
        }	
    }
	
    /**
     * Unlike hover, presses round to the nearest image pixel: offset 10, scale 2 and panel x 31
     * give (21 / 2 + 0.5) = 11.
     */
    public void handleMousePress(MouseEvent e) {
    	m_LastMousePoint=e.getPoint();
    	Point pnt=e.getPoint();
        pnt.x=(int) ((pnt.x-m_Xoffset)/m_ScaleFactor+0.5);
        pnt.y=(int) ((pnt.y-m_Yoffset)/m_ScaleFactor+0.5)+m_MinZ;
    	// Mode 1 only sets the cursor here; rotation with the right button and panning with the
    	// left happen in the drag handler.
    	if (m_CurrentActionMode==1){
    		if (SwingUtilities.isRightMouseButton(e)){
    			if (rotateCursor!=null)
    				setCursor(rotateCursor);
            	m_LastMousePoint=e.getPoint();
    		}
    		else if (SwingUtilities.isLeftMouseButton(e)){ 
    			if (handCursor!=null)
    				setCursor(handCursor);    				    				
            }
    	}
    	else if (m_CurrentActionMode==3) {
    		// The first press creates the length through the controller and lists it; later
    		// presses add points, and a right or double click stores it and ends measuring.
    		if (m_MeasuringOn) {
    			if (SwingUtilities.isRightMouseButton(e) || (e.getClickCount()>1)){
    				m_Controller.storeLength();	
    				m_MeasuringOn=false;    				   
    			}    			
            	else {
            		// The mirror sign flips the x direction so points land on the right side of a
            		// mirrored view.
            		m_CurrentLength.addPoint(pnt,m_Mirrored?-1:1,1);
				}
            } else {	            	
            	m_CurrentLength=m_Controller.newLength(m_ModuleKey, m_CurrentSlice);
            	m_CurrentLength.setDataDimensions(m_Width,m_Height,m_MinZ);
            	m_CurrentLength.addPoint(pnt,m_Mirrored?-1:1,1);
            	m_Lengths.add(m_CurrentLength);
            	m_MeasuringOn=true;     	
            }
        	repaint();    		
    	}    
    	else if (m_CurrentActionMode==2) {
    		// Angles gain one point per press; the release handler stores the angle once done()
    		// reports it complete.
    		if (m_MeasuringOn) {
	            m_CurrentAngle.addPoint(pnt,m_Mirrored?-1:1,1);                
            } else {	            	
	            m_CurrentAngle=m_Controller.newAngle(m_ModuleKey, m_CurrentSlice);
	            m_CurrentAngle.setDataDimensions(m_Width,m_Height,m_MinZ);
	            m_CurrentAngle.addPoint(pnt,m_Mirrored?-1:1,1);
	            m_Angles.add(m_CurrentAngle);
	            m_MeasuringOn=true;             	
            }
        	repaint();    		
    	}
    	else if ((m_CurrentActionMode==4) || 
    			(m_CurrentActionMode==5)) {
					// Text is placed only inside the image; a cancelled dialog or blank input
					// creates nothing.
					if ((pnt.x>=0) && (pnt.x < m_Width) && (pnt.y>= 0) && (pnt.y < m_Height)){	            	
	                        Object[] vals = null;
	                        String inputs = new String();
	                        String input = (String) JOptionPane.showInputDialog(this,
	                        null, ImagingLabels.L_AnnotationText,
	                        JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
	                        if((input!=null) && !input.trim().equals("")){
	                            // Mode 4 creates annotation type 5 and mode 5 type 6; the boolean
	                            // passed to storeText tells the controller which of the two it is.
	                            m_CurrentText=m_Controller.newText(m_ModuleKey,m_CurrentSlice,
	                            					m_CurrentActionMode==4 ? 5 : 6);
	                            m_CurrentText.setValue(input);
	                            m_CurrentText.setDataDimensions(m_Width,m_Height,m_MinZ);
	                            m_CurrentText.addPoint(pnt,m_Mirrored?-1:1,1);
	                            m_Controller.storeText(m_CurrentActionMode==4);
	                        } 	            	 
		        	repaint();		           	            
	                }
    	}
    	else if ((m_CurrentActionMode==6) || 
				 (m_CurrentActionMode==7)) {
    		// ROI modes work like angles: mode 6 creates type 7, mode 7 type 8, and the release
    		// handler stores the ROI when done.
    		if (m_MeasuringOn) {
	            m_CurrentROI.addPoint(pnt,m_Mirrored?-1:1,1);
			}
			else {	            	
	            m_CurrentROI=m_Controller.new2DROI(m_ModuleKey,
	            						m_CurrentSlice,
	            						m_CurrentActionMode==6 ? 7 : 8);
	            m_CurrentROI.setDataDimensions(m_Width,m_Height,m_MinZ);
	            m_CurrentROI.addPoint(pnt,m_Mirrored?-1:1,1);
	            m_ROIs.add(m_CurrentROI);
	            m_MeasuringOn=true;		            	            	
			}
	    	repaint();
    	}
    	else if (m_CurrentActionMode==16) {
    		// create an implant at this location
		    m_Controller.addImplant(convertTo3D(pnt));
		}
        else if  (m_CurrentActionMode==15) {	        	
        	// A right or double click ends nerve drawing and suppresses the popup that the same
        	// right click would open.
        	if (SwingUtilities.isRightMouseButton(e) || (e.getClickCount()>1)) {
                  m_Controller.setNerveDrawing(false);
        	      m_DontPop=true;
        	}
        	else    			
        		m_Controller.addNervePoint(convertTo3D(pnt));
        }
    	else if (m_CurrentActionMode==17) {
    		// start drawing the implant outline here
        	pnt = e.getPoint();        			
        	// The outline anchor stays in panel pixels; the drag handler reshapes the rectangle
        	// from this anchor.
        	m_ImplantShape = new Rectangle2D.Double(pnt.x,pnt.y,pnt.x,pnt.y);			
        	m_ImplantAnchor = pnt;
		}
    	else { // "normal" point
    		// Here only the offsets are removed; contains receives the scale and m_MinZ to finish
    		// the mapping itself.
    		pnt = e.getPoint();
    		pnt.x-=m_Xoffset;
    		pnt.y-=m_Yoffset;
    		// A double click on the object already attached opens its edit dialog instead of
    		// selecting again.
    		if ((m_AttachedObject!=null) && m_AttachedObject.contains(pnt,m_ScaleFactor, m_MinZ) &&
					(e.getClickCount()>1)) {
    	           m_AttachedObject.setAttached(false);
    	           repaint();
    	           openDialog(SwingUtilities.isRightMouseButton(e));
    		}
    		else {
	           	activateObject(pnt);
	           	if (m_Attached)
	    		    setCursor(handCursor);    		      			
    		}
    		repaint();
    	}    	
    }
    
    /**
     * Opens the editor matching the attached object's type: type 2 the nerve dialog, type 1 the
     * implant dialog on left clicks only, types 5 and 6 a text prompt.
     */
    public void openDialog(boolean right){
        int t=m_AttachedObject.getType();		                	
        if (t==2)
	   		m_Controller.openNerveDialog();
        else  if (t==1){    	   		    
   	        if (!right) {	    	        	
   	        	m_Controller.openImplantDialog();
   	    	}
    	}
    	else if ((t==6) || (t==5)){
    		Object[] vals = null;
		    String inputs = ((Text2D)m_AttachedObject).getValue();
			String input = (String) JOptionPane.showInputDialog(this,
		    null, ImagingLabels.L_AnnotationText,
			JOptionPane.INFORMATION_MESSAGE, null, vals, inputs);
			// Cancel leaves the text unchanged; unlike creation, an empty string is accepted and
			// sent to the controller through moveText.
			if(input!=null){
	            ((Text2D)m_AttachedObject).setValue(input);
	            m_Controller.moveText(((Text2D)m_AttachedObject));
			}	    		
    	} 	    	
    	
    }
    
    /**
     * Searches lengths, angles, texts and ROIs in that order; a hit with nonzero getMovement ends
     * the search and deactivates every later annotation, while a hit with zero movement is
     * replaced by any later hit.
     */
    public void activateObject(Point pnt) {
    	// find the object under the point, deactivate the others
    	Model2D targetModel=null;
    	boolean targetFound=false;
    	for (Length2D m: m_Lengths){
    		if (targetFound){
    			m.setActivated(false);
    			continue;
    		}
    		if (m.contains(pnt,m_ScaleFactor, m_MinZ,m_Mirrored?-1:1,1)){
    			if (m.getMovement()!=0) { 
    				targetFound=true;
    				targetModel=m;
    			}
    			else
    				targetModel=m;
        	}
    		else
    			m.setActivated(false);
    	}
    	for (Angle2D m: m_Angles){
    		if (targetFound){
    			m.setActivated(false);
    			continue;
    		}
    		if (m.contains(pnt,m_ScaleFactor, m_MinZ,m_Mirrored?-1:1,1)){
    			if (m.getMovement()!=0) { 
    				targetFound=true;
    				targetModel=m;
    			}
    			else
    				targetModel=m;
        	}
    		else
    			m.setActivated(false);
    	}
    	for (Text2D m: m_Texts){
    		if (targetFound){
    			m.setActivated(false);
    			continue;
    		}    		
    		if (m.contains(pnt,m_ScaleFactor, m_MinZ,m_Mirrored?-1:1,1)){
    			if (m.getMovement()!=0) { 
    				targetFound=true;
    				targetModel=m;
    			}
    			else
    				targetModel=m;
        	}
    		else
    			m.setActivated(false);
    	}
    	for (ROI2D m: m_ROIs){
    		if (targetFound){
    			m.setActivated(false);
    			continue;
    		}    		
    		if (m.contains(pnt,m_ScaleFactor, m_MinZ,m_Mirrored?-1:1,1)){
    			if (m.getMovement()!=0) { 
    				targetFound=true;
    				targetModel=m;
    			}
    			else
    				targetModel=m;
        	}
    		else
    			m.setActivated(false);
    	}    	
    	// Implants are searched only when no annotation was hit: a hit with nonzero movement wins
    	// at once, otherwise the hit with the smallest getMinFrameDistance is kept.
    	if (targetModel==null) {   			
    		for (int i=0;i<m_I2d.size();i++){
    			Implant2D implant = m_I2d.get(i);
    			if (implant.contains(pnt,m_ScaleFactor, m_MinZ)){
    				if (implant.getMovement()!=0) { 
    					targetModel=implant;
    					break;
    				}
    				else if (targetModel==null)
    					targetModel=implant;
    				else if (targetModel.getMinFrameDistance() > implant.getMinFrameDistance())
    					targetModel=implant;    									  
    			}
    		} 
    	}  
    	// Nerves are searched only when neither an annotation nor an implant was hit, with the
    	// same choice rule as implants.
    	if (targetModel==null) {   			
    		for (int i=0;i<m_N2d.size();i++){
    			Spline2D nerve = m_N2d.get(i);
    			if (nerve.contains(pnt,m_ScaleFactor, m_MinZ)){
    				if (nerve.getMovement()!=0) { 
    					targetModel=nerve;
    					break;
    				}
    				else if (targetModel==null)
    					targetModel=nerve;
    				else if (targetModel.getMinFrameDistance() > nerve.getMinFrameDistance())
    					targetModel=nerve;    									  
    			}
    		} 
    	}
    	if (targetModel!=null){
    		    int t=targetModel.getType();		    			    
    			// Annotation types 3 to 8 are activated and attached in this panel; any other type
    			// is activated through the controller by its id.
    			if ((t==3) || 
						  (t==4) || 
						  (t==6) ||
						  (t==5) ||
						  (t==7) ||
						  (t==8)){
    										targetModel.setActivated(true);
    										m_AttachedObject=targetModel;
    										m_Attached=true;
		  				}
    			else {
    				m_Controller.activateObject(targetModel.getId());
    				m_Attached = true;
    			}	
    			setCursor(handCursor);
    			repaint();    			    			
    	}
    	else {
			// A press on empty space deactivates through the controller, and the container is told
			// about the null model as well.
			m_Controller.deActivateObject();
			setCursor(DEFAULT_CURSOR);    			
    	}
		m_CubeContainer.setCurrentModel2D(targetModel);    	
    }    
    
    /**
     * Mode 1 turns or shifts the cube orientation; the other modes extend the current measurement
     * or drag the attached object in rounded image coordinates.
     */
    public void handleMouseDrag(MouseEvent e) {
    	if (m_CurrentActionMode==1) {
    	    if (SwingUtilities.isRightMouseButton(e)){
    	      // Rotation uses the change in pointer angle around the panel centre; e.g. 3.1 to
    	      // -3.1 rad gives -6.2, which is folded to +0.083 so crossing the atan2 cut does not
    	      // flip the turn.
    	      double a0=getAngle(m_LastMousePoint);
    	      double a1=getAngle(e.getPoint());
    	      double da=a1-a0;
    	      while (da>2*Math.PI) da-=2*Math.PI;
    	      while (da<-2*Math.PI) da+=2*Math.PI;
    	      if (da>Math.PI) da=-2*Math.PI+da;
    	      if (da<-Math.PI) da=2*Math.PI+da;    	      
    	      // Both rotation and horizontal panning are negated in a mirrored view so the image
    	      // follows the pointer.
    	      if (m_Mirrored)
    	    	  da= -1*da;      	      
    	      m_Orientation.rotate(CubeOrientation.DIR_X, da);
    	      m_Orientation.cubeExplored();
    	      m_LastMousePoint=e.getPoint();
    	    } 
    	    else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0){    	  	
    	  	  int dx=e.getPoint().x-m_LastMousePoint.x;
    	  	  int dy=e.getPoint().y-m_LastMousePoint.y;    	  	      	  	
    	  	  if ((dx!=0) || (dy!=0)) {
    	  		if (m_Mirrored)
    	  			dx= -1*dx;      	      
    	  		  // Panning moves the orientation along the rotated section axes by the pointer
    	  		  // delta in panel pixels.
    	  		  m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy);
    	  		  m_Orientation.cubeExplored();
    	  	  }
    	  	  m_LastMousePoint=e.getPoint();
    	    }  
    	}
    	else {
        	Point pnt = e.getPoint();
        	pnt.x=(int) ((pnt.x-m_Xoffset)/m_ScaleFactor+0.5);
            pnt.y=(int) ((pnt.y-m_Yoffset)/m_ScaleFactor+0.5)+m_MinZ;                
    		if (m_CurrentActionMode==3){
            	// Dragging moves the newest point, so a press-drag-release draws a segment of the
            	// measurement.
            	m_CurrentLength.replaceLastPnt(pnt,m_Mirrored?-1:1,1);
		    	repaint();    			
    		}
    		else  if  (m_CurrentActionMode==2){
            	m_CurrentAngle.replaceLastPnt(pnt,m_Mirrored?-1:1,1);
		    	repaint();    		
    		}
    		else  if  ((m_CurrentActionMode==6) || 
     			       (m_CurrentActionMode==7)){
            	m_CurrentROI.replaceLastPnt(pnt,m_Mirrored?-1:1,1);
		    	repaint();    		
    		}    		
    		else if  (m_CurrentActionMode==17){
    			// The outline spans from the press point to the cursor, using screen pixels.
    			pnt = e.getPoint();
    			double prevX=m_ImplantAnchor.getX();
    			double prevY=m_ImplantAnchor.getY();
    			double cornerX=Math.min(prevX,pnt.x);
    			double cornerY=Math.min(prevY,pnt.y);
    			double w=Math.abs(pnt.x-prevX);
    			double h=Math.abs(pnt.y-prevY);
    			// Limits convert 15 and 30 mm into panel pixels; e.g. pixel size 0.2 mm and scale
    			// 2 give 150 and 300.
    			double maxX=15 * m_ScaleFactor/m_PixelSize_mm;
    			double maxY=30 * m_ScaleFactor/m_PixelSize_mm;
    			if (w > maxX) w=maxX; 
    			if (h > maxY) h=maxY; 
    			m_ImplantShape.setFrame(cornerX, cornerY, w, h);
    			repaint();        			
    		}
    		else if (m_Attached){
            	int t=m_AttachedObject.getType();		            	
        		// Annotation types take the mirror-aware move; implants and nerves take the plain
        		// move with the image point.
        		if ((t==3) || 
						  (t==4) || 
						  (t==6) ||
						  (t==5) ||
						  (t==7) ||
						  (t==8))
        			((Length2D)m_AttachedObject).move(pnt,m_Mirrored?-1:1,1);
        		else
        			m_AttachedObject.move(pnt);
        		repaint();        		
        	}
        }
    }
    
    /**
     * Release finishes the gesture: mode 1 commits the orientation, mode 17 creates the drawn
     * implant, and other modes commit a move or store a finished measurement.
     */
    public void handleMouseRelease(MouseEvent e) {
    	if (m_CurrentActionMode==1) {
            m_Orientation.cubeTurned();
            setCursor(DEFAULT_CURSOR); 
    	}	
    	else if  (m_CurrentActionMode==17) {
    		// The outline's horizontal centre and top edge are mapped back to image pixels,
    		// rounding as the press handler does.
    		int centerX=(int) ((m_ImplantShape.getCenterX()-m_Xoffset)/m_ScaleFactor+0.5);
        	int topY=(int) ((m_ImplantShape.getMinY()-m_Yoffset)/m_ScaleFactor+0.5)+m_MinZ;						
        	RxPoint3d ctrlPnt=new RxPoint3d();
        	// As in convertTo3D, the x and y come from the unrotated corner plus the width vector
        	// and z is the image row.
        	Vec3 v=new Vec3(m_Corner);
        	v=v.add(m_UnitWidth.scale(centerX));
        	ctrlPnt.m_X=v.x;
        	ctrlPnt.m_Y=v.y;
        	ctrlPnt.m_Z=topY;
        	// Width and height are divided by the scale to get image pixels before they go to the
        	// controller.
        	double w=(m_ImplantShape.getWidth()/m_ScaleFactor);
        	w=(((int)w)+0.005)*100.0 / 100.0;        	
        	double h=(m_ImplantShape.getHeight()/m_ScaleFactor);
        	h=(((int)h)+0.005)*100.0 / 100.0;
        	m_Controller.addImplant(ctrlPnt,w,h);        	        
    	} 
        else if (m_Attached) {
        	// Only a real move is committed; a press and release without movement just detaches
        	// the object.
        	if (m_AttachedObject.moved()){
                int t=m_AttachedObject.getType();
                if (t==3){
                  m_Controller.moveLength((Length2D)m_AttachedObject);    
    		      m_AttachedObject.setAttached(false);
                }	
                else if (t==4){
                  m_Controller.moveAngle((Angle2D)m_AttachedObject);
    		      m_AttachedObject.setAttached(false);
                }
                else if ((t==6) || (t==5)) {
                  m_Controller.moveText((Text2D)m_AttachedObject);
      		      m_AttachedObject.setAttached(false);
                }	
                else if ((t==7) || (t==8)) {
                    // ROI statistics are recomputed unless the movement kind is 2, then the
                    // controller receives the ROI.
                    if (m_AttachedObject.getMovement() !=2)
                          calculateHUStatistics((ROI2D)m_AttachedObject);                	
                    m_Controller.moveROI((ROI2D)m_AttachedObject);
                }
                else {
            		// A nonzero movement means a single control point was dragged: its x runs
            		// along the width vector, it is pushed back along the normal by its plane
            		// distance, and its y becomes z.
            		if (m_AttachedObject.getMovement() !=0) {    		
    	            	m_AttachedPoint = m_AttachedObject.getAttachedPoint();
    	        		RxPoint3d ctrlPnt=new RxPoint3d();
    	        		Vec3 v=new Vec3(m_Corner);
    	        		v=v.add(m_UnitWidth.scale((int)m_AttachedPoint.m_X));
    	          		v=v.add(m_Normal.scale((int) (-1 * m_AttachedPoint.getPlaneDistance())));
    	        		ctrlPnt.m_X=v.x;
    	        		ctrlPnt.m_Y=v.y;
    	        		ctrlPnt.m_Z=m_AttachedPoint.m_Y;        	               		
    	        		m_Controller.move(ctrlPnt,m_AttachedPoint.getIndex(),m_AttachedObject.getMovement());               		
            		}
                	else {
        	    	    // Movement 0 moves the whole object; adding and then subtracting the
        	    	    // rotated corner leaves the pure displacement, e.g. translation (3, 0)
        	    	    // becomes 3 times m_RotUnitWidth.
        	    	    RxPoint2f translation=m_AttachedObject.getTranslation(); 
                        RxPoint3d ctrlPnt=new RxPoint3d();
                        Vec3 v=new Vec3(m_RotCorner);
                		v=v.add(m_RotUnitWidth.scale(translation.m_X));
                		v=v.add(m_RotUnitHeight.scale(translation.m_Y));
                		v=v.sub(m_RotCorner);
                		ctrlPnt.m_X=v.x;
                		ctrlPnt.m_Y=v.y;
                		ctrlPnt.m_Z=v.z;                			
                		m_Controller.move(ctrlPnt);                			
                	}	            		
                }
        	}
            else {
            	m_AttachedObject.setAttached(false);
            	repaint();
            } 
            // The hand cursor and attachment end with every release of an attached object.
            setCursor(DEFAULT_CURSOR);             
        	m_Attached=false;                     	        		                	
        }	
    	else if (m_CurrentActionMode==2) {	    	
    		if (m_CurrentAngle.done()) {
    			m_Controller.storeAngle();
        		m_MeasuringOn=false;
        		repaint();	    	    	
    		}
    	} 
    	else if ((m_CurrentActionMode==3)&& !m_PolyLength) { 
    		if (m_CurrentLength.getCtrlCnt()==2) {
    			m_Controller.storeLength();	
    			m_MeasuringOn=false;
    		}
    	} 
    	else if ((m_CurrentActionMode==6) ||
                 (m_CurrentActionMode==7)){	 
    		// ROI statistics are computed before storing so the stored ROI carries them.
    		if ( m_CurrentROI.done()) {   
    			calculateHUStatistics(m_CurrentROI);    				
    			m_Controller.storeROI(m_CurrentActionMode==6);    			
    			m_MeasuringOn=false;
    		}
    	}    	
    }
    
	/**
	 * Each branch reloads whatever the event id needs from the SliceControllerPan source; while
	 * generation is off it only sets m_SliceGenerationNeeded so that event 38 can later rebuild
	 * everything through generate.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
	    int id=event.getID();
	    boolean changeOn=event.getChangeState();
        // Event 38 acts only when a rebuild is pending and generation has been switched on.
        if (id==38) {
        	if (m_GenerationState && m_SliceGenerationNeeded)
                generate(event.getSource());
        }
        else if (id==4) {
            // Acts when the change has ended: reloads sections, size, thickness and distances,
            // then resets the zoom before rescaling and resampling.
            if (!changeOn)	 {     	
                if (m_GenerationState) {
                	SliceControllerPan sc = (SliceControllerPan)event.getSource();                	
                    m_RotSections=sc.getRotatedSections(true);                    
                    m_Sections=sc.getSections();		            	    
                    m_PixelSize_mm=sc.getPixelSize();
                    m_Width=(int)(sc.getSectionWidth()/m_PixelSize_mm+0.5);     
                    m_Thickness=sc.getSectionThickness();
                    m_Distance=sc.getSectionDistance()/m_PixelSize_mm;            
                    setSlice(sc.getCurrentSection(),m_Distance);
                    m_PanoramaDistance=sc.getPanoramicDistance()/m_PixelSize_mm;
                	m_ZoomFactor = 1;
                	m_WheelZoomCenterX = -1;
                	m_WheelZoomCenterY = -1;		                	
                	setScale();
                	m_OldDataInvalid=true;
                	regenerate(true,false);
                }
                else
                	m_SliceGenerationNeeded = true;
            }
        }
        else if (id==1) {
            if (m_GenerationState){
               if (changeOn){
            	   // While the change is running only the panel at position 0 follows; the other
            	   // panels update once it has ended.
            	   if(m_Position==0){
                	  	SliceControllerPan sc = (SliceControllerPan)event.getSource();  
                  	    m_Thickness=sc.getSectionThickness(); 
		            	m_PixelSize_mm=sc.getPixelSize();
	                    m_Distance=sc.getSectionDistance()/m_PixelSize_mm;            
                	    setSlice(sc.getCurrentSection(),m_Distance);
                	    m_OldDataInvalid=true;
    	                regenerate(true,false);            
            	   }                          	    
               }
               else {
    	           SliceControllerPan sc = (SliceControllerPan)event.getSource();  
	            	m_PixelSize_mm=sc.getPixelSize();
                    m_Distance=sc.getSectionDistance()/m_PixelSize_mm;            
    	            setSlice(sc.getCurrentSection(),m_Distance);    	            
    	            setScale();
    	            m_OldDataInvalid=true;
    	            regenerate(true,false);
               }	    	        	
            }
            else
            	m_SliceGenerationNeeded = true;
        }
	   else if (id==10) {
           // Skipped only for non-focus panels while the change is running; it rereads the
           // thickness and resets the zoom.
           if (!((m_Position!=0) && changeOn)){
          	    if (m_GenerationState){
            	  	SliceControllerPan sc = (SliceControllerPan)event.getSource();  
                	m_Thickness=sc.getSectionThickness();
                	m_ZoomFactor = 1;
                	m_WheelZoomCenterX = -1;
                	m_WheelZoomCenterY = -1;		                	
                	setScale();
                	m_OldDataInvalid=true;
                	regenerate(true,false);            
                }
                else
                 	m_SliceGenerationNeeded = true;
            }
      }
      else if (id==22) {
    	  if (m_GenerationState){
    		  // A non-focus panel without the pointer defers the work; otherwise lengths, angles,
    		  // texts and both projection lists are dropped and the section is reloaded.
    		  if (!m_MouseOn && (m_Position!=0)){ 
    			  m_SliceGenerationNeeded = true;
    		  }
    		  else{
    		        m_Lengths=new Vector<Length2D> ();
                    m_Angles=new Vector<Angle2D>  ();
                    m_Texts=new Vector<Text2D>();                        
    		        SliceControllerPan sc = (SliceControllerPan)event.getSource(); 
                    m_RotSections=sc.getRotatedSections(true);
                    m_Width=(int)(sc.getSectionWidth()/m_PixelSize_mm+0.5);     
                    m_Thickness=sc.getSectionThickness();
                    m_Distance=sc.getSectionDistance()/m_PixelSize_mm;            
                    setSlice(sc.getCurrentSection(),m_Distance);
                	m_ZoomFactor = 1;
                	m_WheelZoomCenterX = -1;
                	m_WheelZoomCenterY = -1;
                	setScale();
                	m_I2d = new Vector<Implant2D>();
			        m_N2d = new Vector<Spline2D> ();
			        m_OldDataInvalid=true;
			        regenerate(true,false);
    		  }
    	  }            
      }
	   else if (id==20) {
	       // clear resulting buffers, they need to be recreated
	       m_ResultBuffer=null;
           m_Image = null;
           m_ScaleCopy=null;
           m_LastImage=null;
	        m_PlanImage=null;
	        m_OrigPlanImage=null;
	        repaint();
	        m_GenerationState=false;
       }
	   else if (id==21) {
           if (m_GenerationState){
               // Resamples with old data allowed, so the cube is read again only when
               // m_OldDataInvalid is set.
               regenerate(true,true);
           }
           else
            	m_SliceGenerationNeeded = true;		           
       }
       else if (id==28) {
    	   // Rescales to the current panel size before resampling.
    	   setScale();
           if (m_GenerationState){
               regenerate(true,true);
           }
           else
            	m_SliceGenerationNeeded = true;		           
       }
	   else if (id==29) {
           SliceControllerPan sc = (SliceControllerPan)event.getSource();  
           String moduleKey=event.getKey();
    	   // An event for this module updates the grid and the ordinal labels; the CA and CP keys
    	   // only change how many axial or panoramic lines are drawn.
    	   if (m_ModuleKey.equals(moduleKey))
           {
                if (m_GenerationState){
                	SliceController.Grid g=sc.getPanelGrid(moduleKey);            
            	    m_Focus=g.getFocus();
            	    m_VisibleCnt=g.getPanelCnt();
            	    setSlice(sc.getCurrentSection(),m_Distance);
                	m_ZoomFactor = 1;
                	m_WheelZoomCenterX = -1;
                	m_WheelZoomCenterY = -1;
                	setScale();                	
    	            regenerate(true,false);
                }
                else
                	m_SliceGenerationNeeded = true;
           }                                       
           else if (moduleKey.equals("CA")){                   	      
        	   SliceController.Grid g=sc.getPanelGrid(moduleKey);            
        	   m_VisibleAxialCnt=g.getPanelCnt();                    		         
        	   m_FocusAxial=g.getFocus();                           		                        		                       		                        	
        	   if (m_GenerationState) {
        		   repaint();
               }
               else
           	       m_SliceGenerationNeeded = true;                    	   
           }
           else if (moduleKey.equals("CP")){                   	      
		       SliceController.Grid g=sc.getPanelGrid(moduleKey);            
		       m_VisiblePanoramaCnt=g.getPanelCnt();                    		         
		       m_FocusPanorama=g.getFocus();                           		                        		                       		                        	
		       if (m_GenerationState) {
			       repaint();
		       }
		       else
		   	       m_SliceGenerationNeeded = true;                    	   
		   }
       }
       else if (id==13) {
   		if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();  
    		// Only the axial spacing changes, which paint uses directly, so a repaint is enough.
    		m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
    		repaint();            			
       }
       else 
            m_SliceGenerationNeeded = true;
    }
    else if (id==17) {
    	if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();    		
            // A new data range moves the frame corners, which include m_MinZ, so handleSection
            // runs before rescaling.
            m_MinZ = sc.getDataRangeMin();
            m_MaxZ = sc.getDataRangeMax();
            m_Height=m_MaxZ-m_MinZ;
            m_PixelSize_mm=sc.getPixelSize();
    		m_AxialSlice=sc.getCurrentAxial()-m_MinZ;
    		m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
    		handleSection();
        	m_ZoomFactor = 1;
        	m_WheelZoomCenterX = -1;
        	m_WheelZoomCenterY = -1;
        	setScale();
        	m_OldDataInvalid=true;
        	regenerate(true,false);            			
    	}
    	else 
    		m_SliceGenerationNeeded = true;
   	}    				
    else if (id==19) {
    	if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();             	
            // Reloads the section geometry without touching the data range, then resamples.
            m_RotSections=sc.getRotatedSections(true);                    
            m_Width=(int) (sc.getSectionWidth()/m_PixelSize_mm+0.5);
            m_Thickness=sc.getSectionThickness();
            m_Distance=sc.getSectionDistance()/m_PixelSize_mm;            
            setSlice(sc.getCurrentSection(),m_Distance);
        	m_ZoomFactor = 1;
        	m_WheelZoomCenterX = -1;
        	m_WheelZoomCenterY = -1;
        	setScale();
        	m_OldDataInvalid=true;
        	regenerate(true,false);            			
    	}
    	else 
    		m_SliceGenerationNeeded = true;
    }
    else if (id==0) { 
    	if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();             
            // Only the end of the change is handled: the panoramic spacing is refreshed for the
            // next paint.
            if (!changeOn) {
                m_PixelSize_mm=sc.getPixelSize();
    		    m_PanoramaDistance=sc.getPanoramicDistance()/m_PixelSize_mm;            		    		
    		    repaint();            			
            }
    	}    					
    	else 
    		m_SliceGenerationNeeded = true;
    }
    else if ((id==2) || (id==16)) {
    	if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();
            // The axial line positions are drawn in paint, so a repaint is enough.
            m_AxialSlice=sc.getCurrentAxial()-m_MinZ;
            m_PixelSize_mm=sc.getPixelSize();
            m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
            m_PanoramaDistance=sc.getPanoramicDistance()/m_PixelSize_mm;
            repaint();
    	}
    	else
    		m_SliceGenerationNeeded = true;
    }
    else if ((id==18) || (id==27)) {
    	if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();
            // Reloads the data range and every section value, as generate does, but keeps the
            // current panel grid.
            m_MinZ = sc.getDataRangeMin();
            m_MaxZ = sc.getDataRangeMax();
            m_Height=m_MaxZ-m_MinZ;
            m_PixelSize_mm=sc.getPixelSize();
            m_AxialSlice=sc.getCurrentAxial()-m_MinZ;
            m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;
            m_RotSections=sc.getRotatedSections(true);
            m_Sections=sc.getSections();
            m_Width=(int)(sc.getSectionWidth()/m_PixelSize_mm+0.5);
            m_Thickness=sc.getSectionThickness();
            m_Distance=sc.getSectionDistance()/m_PixelSize_mm;
            setSlice(sc.getCurrentSection(),m_Distance);
            m_PanoramaDistance=sc.getPanoramicDistance()/m_PixelSize_mm;
        	m_ZoomFactor = 1;
        	m_WheelZoomCenterX = -1;
        	m_WheelZoomCenterY = -1;
        	setScale();
        	m_OldDataInvalid=true;
        	regenerate(true,false);
    	}
    	else
    		m_SliceGenerationNeeded = true;
    }
    else if (id==37) {
    	if (m_GenerationState) {
            SliceControllerPan sc = (SliceControllerPan)event.getSource();
            boolean paint=false;
            // A highlight is taken only when more than one line of that kind is shown.
            if (m_VisibleAxialCnt>1) {
            	m_HighlightedAxial=sc.getHighlitedAxial();
            	paint=true;
            }
            if (m_VisiblePanoramaCnt>1) {
            	m_HighlightedPanorama=sc.getHighlitedPanorama();
            	repaint();
            }
            if (paint)
            	repaint();
    	}
    }
    }
	
	/**
	 * Event 9 reloads all four annotation lists only when generating with a reload pending, and
	 * otherwise marks one pending; the other ids apply only to this module key.
	 */
	public void annotationChangePerformed(AnnotationChangeEvent event) {
        AnnotationController ac = (AnnotationController)event.getSource();
        String moduleKey = event.getModuleKey();
        int id=event.getID();
        if (id==9) {
        	if (m_GenerationState && m_AnnoGenerationNeeded){
        		m_Angles=ac.getAngles(m_ModuleKey,m_CurrentSlice);
            	m_Lengths=ac.getLengths(m_ModuleKey,m_CurrentSlice);
            	m_Texts=ac.getTexts(m_ModuleKey,m_CurrentSlice);
            	m_ROIs=ac.getROIs(m_ModuleKey,m_CurrentSlice);                    	
    			repaint();
            }
        	else
        		m_AnnoGenerationNeeded = true;
        }
        else if (moduleKey.equals(m_ModuleKey)){
	        if ((id==8) || (id==5)) {
	        	if (m_GenerationState) {
	        		m_Angles=ac.getAngles(m_ModuleKey,m_CurrentSlice);
	        		m_Lengths=ac.getLengths(m_ModuleKey,m_CurrentSlice);
	        		m_Texts=ac.getTexts(m_ModuleKey,m_CurrentSlice);
	        		m_ROIs=ac.getROIs(m_ModuleKey,m_CurrentSlice);
	        	}
	        	else
                	m_AnnoGenerationNeeded = true;
	        }
	        else if (id==1) {
	        	if (m_GenerationState)
	        		m_Angles=ac.getAngles(m_ModuleKey,m_CurrentSlice);
	        	else
                	m_AnnoGenerationNeeded = true;		           
	        }
	        else if (id==2) {
	        	if (m_GenerationState)
	            	m_Lengths=ac.getLengths(m_ModuleKey,m_CurrentSlice);
	            else
	            	m_AnnoGenerationNeeded = true;		                
	        }
	        else if (id==3) {
	        	if (m_GenerationState)
	            	m_Texts=ac.getTexts(m_ModuleKey,m_CurrentSlice);
	            else
	            	m_AnnoGenerationNeeded = true;		                
	        }
	        else if (id==4) {
	        	if (m_GenerationState)
	        		m_ROIs=ac.getROIs(m_ModuleKey,m_CurrentSlice);
	            else
	            	m_AnnoGenerationNeeded = true;		                
            }
            else if (id==6) {
            	// Events 6 and 7 also end any measurement in progress before reloading lengths or
            	// angles.
            	m_MeasuringOn=false;
	        	if (m_GenerationState)
	        		m_Lengths=ac.getLengths(m_ModuleKey,m_CurrentSlice);
	            else
	            	m_AnnoGenerationNeeded = true;	            	
            }
            else if (id==7) {
            	m_MeasuringOn=false;
	        	if (m_GenerationState)
	        		m_Angles=ac.getAngles(m_ModuleKey,m_CurrentSlice);
	            else
	            	m_AnnoGenerationNeeded = true;	          
            }	                
	        // Each event for this module key ends with a repaint while generating.
	        if (m_GenerationState)
	        	repaint();
        }	                	     	
	}
	
	/**
	 * Maps event ids to action modes (61 to 4, 62 to 5, 64 to 6, 65 to 7, 27 to 1, 24 to 3, 23 to
	 * 2, 1 to 15, 3 to 16, 4 to 17); switching off returns to mode 0, and other ids toggle display
	 * flags.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();					
        boolean on=event.on();          
        if (id==61) {
           if (on) {			        	
            	setCursor(ResImg.getCursor("c_select_object.gif"));
            	m_CurrentActionMode=4;		                
            }
	        else{			        		         
	            m_CurrentActionMode=0;
	            setCursor(DEFAULT_CURSOR);	                	            	                	                	            
	        }
	        // Switching a text or ROI tool on or off abandons any measurement in progress.
	        m_MeasuringOn=false;		                
	        repaint();		            
         }
         else if (id==62) {
         	if (on) {   	
            	setCursor(ResImg.getCursor("c_select_object.gif"));
            	m_CurrentActionMode=5;		                
            }
	        else{			        		         
	            m_CurrentActionMode=0;
	            setCursor(DEFAULT_CURSOR);	                	            	                	                	            
	        }
	        m_MeasuringOn=false;		                
	        repaint();		            
         }
         else if (id==64) {
	        	if (on) {
	            	setCursor(ResImg.getCursor("c_select_object.gif"));
	            	m_CurrentActionMode=6;		                
	            }
		        else{			        		         
		            m_CurrentActionMode=0;
		            setCursor(DEFAULT_CURSOR);	                	            	                	                	            
				}
		        m_MeasuringOn=false;		                
		        repaint();	        	
	        }
         else if (id==65) {
	        	if (on) {
	            	setCursor(ResImg.getCursor("c_select_object.gif"));
	            	m_CurrentActionMode=7;		                
	            }
		        else{			        		         
		            m_CurrentActionMode=0;
		            setCursor(DEFAULT_CURSOR);	                	            	                	                	            
				}
		        m_MeasuringOn=false;		                
		        repaint();	        	
	        }        
         else if (id==27)  {	
       		if (on) {
                  m_CurrentActionMode=1;
            }
            else
                  m_CurrentActionMode=0;
         }
         else if (id==32)  {	
        	 // Resets to plain mode and drops the preview shape, the attached object and all nerve
        	 // and implant activation.
        	 m_CurrentActionMode=0;            
             m_ImplantShape=null;
             m_AttachedObject=null;
        	 inactivateNerves();
        	 inactivateImplants();                  	             
             setCursor(DEFAULT_CURSOR);
         }         
		 else if (id==24)  {	
	     	if (on) {
	               setCursor(ResImg.getCursor("c_select_object.gif"));
	               m_CurrentActionMode=3;
	               // Starting a length or angle deactivates nerves and implants so they are not
	               // shown as selected while measuring.
	               inactivateNerves();
	               inactivateImplants();
	           }
	           else{			        		         
	               setCursor(DEFAULT_CURSOR);
	               m_CurrentActionMode=0;
	           }
	     	// Read whether the tool is switched on or off, so polyline behaviour follows the
	     	// event's mode flag.
	     	m_PolyLength=event.mode();
	     }
		else if (id==23){		        	
	        if (on) {
	               setCursor(ResImg.getCursor("c_select_object.gif"));
	               m_CurrentActionMode=2;
	               inactivateNerves();
	               inactivateImplants();
	        }
	        else{			        		         
	               setCursor(DEFAULT_CURSOR);
	              m_CurrentActionMode=0;
	        }			        			        	
	    } 
		else if (id==12){
			m_ShowPanoramic=on;
		 }
		else if (id==36){
			m_ShowAllPanoramic=on;
		}
		else if (id==13){
			m_ShowAxial=on;
		}
		else if (id==33){
			m_ShowAllAxial=on;
		}		 				 		
		else if (id==9) 
		 {
			 // The rulers are baked into m_ScaleCopy, so it is dropped to be rebuilt on the next
			 // paint.
			 m_ScaleCopy=null;
			 m_ShowRulers=on;
		 }			  
		 else if (id==17) 
		 {
			 m_ShowNumbers=on;
		 }		  	
		 else if (id==16) 
		 {
			 m_OrdinalSectionLabels=on;
		 }
		 else if (id==18) 
		 {
			 m_ShowNerves=on;
		 }		  	
		 else if (id==19) 
		 {
			 m_ShowImplants=on;
		 }
		 else if (id==52) 
		 {
			 m_Mirrored=on;
			 // Mirroring reverses the width vectors, so the frame is recomputed and the slice
			 // resampled, or the rebuild is deferred.
			 handleSection();
      	 	 if (m_GenerationState) {
      	 		 m_OldDataInvalid=true;
      	 		 regenerate(true,false);
      	 	 }
      	 	 else 
      	 		 m_SliceGenerationNeeded = true;               		 
		 }
		 else if (id==20){
			 m_ClearView=on;
			 // Clear view drops m_ScaleCopy because the rulers are baked into it, and leaves every
			 // mode except rotation.
			 m_ScaleCopy=null;
			 if (on) {
				if (m_CurrentActionMode != 1) {
					m_CurrentActionMode = 0;
				}
               setCursor(DEFAULT_CURSOR);
			 }
		 }
		 else if (id==26) {
			if (on)
				setZoomMode(); 
			else
				setLayerAdjMode();
		}
		else if (id==1) {
			if (on) {
                setCursor(penCursor);
                m_CurrentActionMode=15;
			}
			else {
		        setCursor(DEFAULT_CURSOR); 
		        m_CurrentActionMode=0;
			}
		}
		else if (id==3) {
			if (on) {
                m_CurrentActionMode=16;
                setCursor(emptyCursor);
                // The preview size depends on the scale; setScale asks for it again when the scale
                // changes in this mode.
                m_ImplantShape=m_Controller.getImplantShape(false, m_ScaleFactor);
        		m_ImplantColor = m_Controller.getImplantColor();        		                
			}
			else {
		        m_CurrentActionMode=0;
		        setCursor(Cursor.getDefaultCursor());
			}
		}
		else if (id==4) {
			if (on) {
                m_CurrentActionMode=17;
                m_ImplantShape=null;
        		m_ImplantColor = m_Controller.getImplantColor();        		                        		
				setCursor(penCursor);
			}
			else {
		        m_CurrentActionMode=0;
		        m_ImplantShape=null;
		        setCursor(Cursor.getDefaultCursor());
			}
		}		
		else if (id == 31) {
            // Only the selected panel follows this switch of generation.
            if(m_Selected){
            	m_GenerationState = on;
            }
		}
		else if (id == 57) {
		    m_FullCrossec=on;		
		}
		else if (id == 58) {
			// Only the focus panel reacts: switching on enables generation and full-range
			// printing, switching off resets the printed position.
			if(m_Position==0){
				if (on)
					m_GenerationState = on;
			    else
			    	m_FullRangePosition=0;
				m_FullRangePrint = on;
			}
		}
	    else if (id==60) {
        	if (m_Selected && m_ModuleKey.equals(event.getModuleKey()))
        		m_Quickshot=on;
	    }
	    else if (id==63){
	    	m_AllowToolPop=on;
	    }
	    else if (id==68)  {
	    	if (m_I2d!=null)
	    		for (int i=0;i<m_I2d.size();i++)
	    			m_I2d.get(i).freeze(on);
	    }
		// Every action event ends with a repaint, whether or not its id was handled.
		repaint();
	}
	
	/**
	 * Reprojects implants and nerves through the PlanController source and marks the current one
	 * as attached and activated; while generation is off most ids only set
	 * m_ModelGenerationNeeded.
	 */
	public void modelChangePerformed(ModelChangeEvent event) {
	      int id=event.getID();
	      boolean changeOn=event.getState();
	      if (id==11) {
		    // Event 11 acts only when a model rebuild is pending, and keeps the current implant or
		    // nerve selected in the new projections.
		    if (m_GenerationState && m_ModelGenerationNeeded){
		    	PlanController plan=(PlanController)event.getSource();
   	            m_I2d=plan.getImplantSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_UnitHeight,m_MaxZ,m_Width);                
		        m_N2d=plan.getNerveSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_Width,m_Distance);
                if  (plan.getCurrentImplant()!=null) {
		    	   int impId=plan.getCurrentId();
		    	   for (int i=0;i<m_I2d.size();i++){
		    		   Implant2D imp = m_I2d.get(i);
		    		   if (imp.getId()==impId) {
		    			   m_AttachedObject=imp;
		     	           m_AttachedObject.setActivated(true);
		    		   }
		    	       else
		    	        	imp.setActivated(false);
		    	   }
		    	   
                 }
		       else if  (plan.getCurrentNerve()!=null){
			    	  int nerveId=plan.getCurrentId();
			    	  for (int i=0;i<m_N2d.size();i++){
			    		   Spline2D nerve = m_N2d.get(i);                		 
		    		       if (nerve.getId()==nerveId) {
		    			      m_AttachedObject=nerve;
		     				 m_AttachedObject.setActivated(true);
		    		       }
		    		       else
		    	        	 nerve.setActivated(false);
			    	  }		
			     }	                
			    repaint();    	
		    }
	      }
	       else if (id==5) {
	          if (m_GenerationState){
	        	  PlanController plan=(PlanController)event.getSource();	        	  
		       m_N2d=plan.getNerveSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_Width,m_Distance);		        
		       repaint();	
			    }
			    else
			    	m_ModelGenerationNeeded = true;
	       }
	       else if (id==6) {
		      if (m_GenerationState){
		    	  PlanController plan=(PlanController)event.getSource();
		    	  int nerveId=plan.getCurrentId();
		    	  for (int i=0;i<m_N2d.size();i++){
		    		   Spline2D nerve = m_N2d.get(i);                		  
		    		   if (nerve.getId()==nerveId) {
		    			   m_AttachedObject=nerve;                			   
		    			   // Control points are requested from the plan only when the projection
		    			   // does not have them yet.
		    			   if (!m_AttachedObject.ctrlPntsSet())
		    				   m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance));
		     				 m_AttachedObject.setActivated(true);
		    		   }
		    	       else
		    	        	nerve.setActivated(false);
		    	  }		
		    	  // Selecting a nerve deactivates all implants; selecting an implant deactivates
		    	  // all nerves.
		    	  inactivateImplants();
		    	  repaint();
		     }
	       else
	            	m_ModelGenerationNeeded = true;
	       }
       else if (id==1) {
      	      if (m_GenerationState){
	        	  PlanController plan=(PlanController)event.getSource();
	        	  m_I2d=plan.getImplantSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_UnitHeight,m_MaxZ,m_Width);
	      	      repaint();
	      	    }
	      	    else
	      	    	m_ModelGenerationNeeded = true;
       }
       else if (id==2) {
		      if (m_GenerationState){
			    	  PlanController plan=(PlanController)event.getSource();
			    	  int implantId=plan.getCurrentId();
			    	  for (int i=0;i<m_I2d.size();i++){
			    		   Implant2D imp = m_I2d.get(i);
			    		   if (imp.getId()==implantId) {
			    			   m_AttachedObject=imp;			    			   
			    			   if (!m_AttachedObject.ctrlPntsSet())
			    				   m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance));
			     				 m_AttachedObject.setActivated(true);
			    		   }
			    	       else
			    	        	imp.setActivated(false);
			    	   }		
			    	  inactivateNerves();
			    	  repaint();
				   }
			   else
	            	m_ModelGenerationNeeded = true;
       }
       else if (id==4) {
		      if (m_GenerationState){
		    	  inactivateNerves();
		    	  inactivateImplants();
		    	  repaint();
			   }
       }
       else if (id==7) {
    	      if (m_GenerationState){
	        	  PlanController plan=(PlanController)event.getSource();
	        	  m_I2d=plan.getImplantSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_UnitHeight,m_MaxZ,m_Width);
			      m_N2d=plan.getNerveSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_Width,m_Distance);                		  
	      	    }
	      	    else
	      	    	m_ModelGenerationNeeded = true;           
       }
       else if (id==10) {
    	      if (m_GenerationState){
	        	  PlanController plan=(PlanController)event.getSource();
	        	  // While the change is on, both projection lists are emptied; when it ends they
	        	  // are projected again.
	        	  if (changeOn) {
	        	      m_I2d=new Vector<Implant2D>();
	                  m_N2d=new Vector<Spline2D>();		            	  		            	 
	        	  }
	        	  else {
		        	  m_I2d=plan.getImplantSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_UnitHeight,m_MaxZ,m_Width);
				      m_N2d=plan.getNerveSProjection(m_CurrentSlice,m_Corner,m_UnitWidth,m_Width,m_Distance);
	        	  }
			      repaint();
	      	    }
	      	    else
	      	    	m_ModelGenerationNeeded = true;	              
       }
	  }
	
	private void inactivateImplants(){
		if  (m_I2d!=null)
	       for (int i=0;i<m_I2d.size();i++) 
	         	 m_I2d.get(i).setActivated(false);		    		    			  
    }
	
	private void inactivateNerves(){
		if  (m_N2d!=null)
		       for (int i=0;i<m_N2d.size();i++) 
		    	   m_N2d.get(i).setActivated(false);		    		    			  
	}

	/**
	 * Every installed wheel listener is removed, so only one wheel behaviour is active at a time.
	 */
	public void setLayerAdjMode() {
	    MouseWheelListener[] mwla= getMouseWheelListeners();
    	for (MouseWheelListener lsn : mwla)
        	removeMouseWheelListener(lsn);	    	
    	if (m_LayerMouseWheelListener == null)
    		m_LayerMouseWheelListener = new MouseWheelListener () {
    			public void mouseWheelMoved(MouseWheelEvent mwe) {
    				// Rolling toward the user steps to a lower slice; in full cross-section mode a
    				// step is one section distance, e.g. focus 10 and distance 5 go to 5.
    				if (mwe.getWheelRotation() > 0) {
    					double slice;
    					if (m_FullCrossec)
    					  slice = m_FocusSlice - m_Distance;
    					else
      					  slice = m_FocusSlice - 1;
    					// Steps outside [0, getSliceCount()) are ignored, so the wheel stops at
    					// either end.
    					if (slice >= 0)
    						m_Controller.setSectionalSlice(slice, false);
    				}
    				else {
    					double slice;
    					if (m_FullCrossec)
    					  slice = m_FocusSlice + m_Distance;
    					else
      					  slice = m_FocusSlice + 1;
    					if (slice < getSliceCount())
    						m_Controller.setSectionalSlice(slice, false);
    				}
    			}
    		};
    	m_MouseWheelListener = m_LayerMouseWheelListener;		
        addMouseWheelListener (m_MouseWheelListener);
	}
	
	public void setZoomMode() {
	   MouseWheelListener[] mwla= getMouseWheelListeners();
	   for (MouseWheelListener lsn : mwla)
		   removeMouseWheelListener(lsn);
	   if (m_ZoomMouseWheelListener == null)
		   m_ZoomMouseWheelListener = new MouseWheelListener () {
			   public void mouseWheelMoved(MouseWheelEvent mwe) {
				   Point pnt = mwe.getPoint();
				   // The zoom anchor is the image pixel under the pointer, clamped into the image.
				   m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
				   m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
				   if (m_WheelZoomCenterX < 0) m_WheelZoomCenterX = 0;
				   if (m_WheelZoomCenterY < 0) m_WheelZoomCenterY = 0;
				   if (m_WheelZoomCenterX > m_Width -1) m_WheelZoomCenterX = m_Width -1;
				   if (m_WheelZoomCenterY > m_Height -1) m_WheelZoomCenterY = m_Height -1;
				   double zoom;
				   // Each notch scales by 0.95 or 1/0.95; e.g. 1.0 becomes 0.95 and 1.0526, and a
				   // step that would leave (0.4, 4) is ignored.
				   if (mwe.getWheelRotation() > 0) {
					   zoom = m_ZoomFactor*0.95;
				   }
				   else {
					   zoom = m_ZoomFactor/0.95;
				   }
				   if (zoom < 4 && zoom > 0.4){
					   m_ZoomFactor = zoom;
					   // With Ctrl held, every SectionalPlanPanel in the same parent, this one
					   // included, gets the same zoom and anchor.
					   if  (mwe.isControlDown()){
						   Container parent=getParent();
						   int i=parent.getComponentCount();
						   for (int j=0;j<i;j++){
							   Component c=parent.getComponent(j);
							   if (c instanceof SectionalPlanPanel){
								   SectionalPlanPanel spp=(SectionalPlanPanel)c;
								   spp.m_ZoomFactor=m_ZoomFactor;
								   spp.m_WheelZoomCenterX=m_WheelZoomCenterX;
								   spp.m_WheelZoomCenterY=m_WheelZoomCenterY;		                			
								   spp.setScale();                	
								   spp.regenerate(true,true);                			
							   }
						   }    		                		
					   }
					   else {
						   setScale();
						   regenerate(true,true); 
					   }
				   } 
			   }
		   };
	   m_MouseWheelListener = m_ZoomMouseWheelListener;
	   addMouseWheelListener (m_MouseWheelListener);		
	}	
	
	public String getModuleKey(){
		return m_ModuleKey;
	}
	
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected=selected;
		m_GenerationState=generationState;
	}	
	
	/**
	 * Pulls the full geometry from the slice controller; setSlice needs the section lists and the
	 * grid focus set first, and setScale needs the width and height.
	 */
	protected void generate(Object source)
	{
       SliceControllerPan sc = (SliceControllerPan)source;
       m_MinZ = sc.getDataRangeMin();
       m_MaxZ = sc.getDataRangeMax();
       m_Height=m_MaxZ-m_MinZ;
       m_PixelSize_mm=sc.getPixelSize();
		m_AxialSlice=sc.getCurrentAxial()-m_MinZ;
		m_AxialDistance=sc.getAxialDistance()/m_PixelSize_mm;            		    		                    
       m_RotSections=sc.getRotatedSections(true);
       m_Sections=sc.getSections();
       m_Width=(int)(sc.getSectionWidth()/m_PixelSize_mm+0.5);     
       m_Thickness=sc.getSectionThickness();
       m_Distance=sc.getSectionDistance()/m_PixelSize_mm;
       m_PanoramaDistance=sc.getPanoramicDistance()/m_PixelSize_mm;
       SliceController.Grid g=sc.getPanelGrid(m_ModuleKey);            
       m_Focus=g.getFocus();
       m_VisibleCnt=g.getPanelCnt();
       setSlice(sc.getCurrentSection(),m_Distance);
       m_ZoomFactor = 1;
       m_WheelZoomCenterX = -1;
       m_WheelZoomCenterY = -1;
       setScale();	    
       regenerate(true,false);        	
       m_SliceGenerationNeeded=false;
	}	
	
    /**
     * Fits the image with the smaller of the two axis scales; e.g. panel 402x302, zoom 1, border 1
     * and image 200x100 give 2 and 3, so 2 is used.
     */
    public boolean setScale() {	
    	double oldscale = m_ScaleFactor;
    	boolean scaleChanged = false;
    	Dimension size = getSize();
    	double wscale = (size.width * m_ZoomFactor  - 2 * BORDER) / m_Width;
    	double hscale = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
    	if (wscale >= hscale) {
    		if (m_ScaleFactor != hscale) {
    			m_ScaleFactor = hscale;
    			scaleChanged = true;
    		}
    	}
    	else {
    		if (m_ScaleFactor != wscale) {
    			m_ScaleFactor = wscale;
    			scaleChanged = true;    			
    		}
    	}
    	// With a zoom anchor, the offset moves by anchor times the change of scale so the anchored
    	// pixel stays put; e.g. anchor x 50 and scale 2 to 2.1 shift the offset by 5.
    	if (m_WheelZoomCenterX >= 0) {
    		double ox = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldscale;
    		double oy = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldscale;
    		int spacex = size.width - 2 * BORDER;
    		int spacey = size.height - 2 * BORDER;
    		int sizex = (int)(m_Width * m_ScaleFactor); 
    		int sizey = (int)(m_Height * m_ScaleFactor);

    		// An image narrower than the available space is centred; a wider one is clamped so it
    		// never leaves a gap at its left or right side.
    		if (sizex < spacex) {
    			// paste image to the middle
    			m_Xoffset = (int) (size.width - 2 * BORDER -  m_Width * m_ScaleFactor) / 2 + BORDER;
    		}
    		else {
    			m_Xoffset = (int)(m_Xoffset - ox);
    			if (m_Xoffset < 0) {
    				if (sizex + m_Xoffset < spacex)
    					m_Xoffset += spacex - (sizex + m_Xoffset);
    			}
    			else {
    				m_Xoffset = 0;
    			}
    		}
    		// The vertical axis follows the same centre or clamp rule as the horizontal one.
    		if (sizey < spacey) {
    			// paste image to the middle
    			m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
    		}
    		else {
    			m_Yoffset = (int)(m_Yoffset - oy);
    			if (m_Yoffset < 0) {
    				if (sizey + m_Yoffset < spacey)
    					m_Yoffset += spacey - (sizey + m_Yoffset);
    			}
    			else {
    				m_Yoffset = 0;
    			}
    		}
    	}
    	else {
    		// Without a zoom anchor the image is centred in both directions.
    		m_Xoffset = (int) (size.width - 2 * BORDER -  m_Width * m_ScaleFactor) / 2 + BORDER;
    		m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
    	}
    	// A scale change rebuilds the placement preview, which is sized in panel pixels.
    	if (scaleChanged && (m_CurrentActionMode == 16)) {
    		m_ImplantShape=m_Controller.getImplantShape(false, m_ScaleFactor);
    	}
    	return scaleChanged;
    }	
	
	/**
	 * Each section entry holds three points: one at the middle of the section's width, one along
	 * the width and one along the height; both frames are turned into unit vectors, a corner and a
	 * normal here.
	 */
	public void handleSection() {
		if (m_RotSections!=null) {
			Vec3[] pntVec = m_RotSections.get(m_CurrentSlice);		 
			m_RotCorner = pntVec[0];
			m_RotUnitWidth = pntVec[1];
			// A mirrored view reverses the width direction, so image x grows the other way along
			// the section.
			if (m_Mirrored)
				m_RotUnitWidth = m_RotCorner.sub(m_RotUnitWidth);
			else
				m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
			m_RotUnitWidth = m_RotUnitWidth.scale(1/m_RotUnitWidth.len());
			m_RotUnitHeight = pntVec[2];
			m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
			m_RotUnitHeight = m_RotUnitHeight.scale(1/m_RotUnitHeight.len());
			// Moving half a width back and m_MinZ rows up makes the corner image pixel (0,0).
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale((-0.5)*m_Width));
			m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));
			// The normal is the cross product of the width and height vectors, normalised.
			double nx = m_RotUnitWidth.y*m_RotUnitHeight.z - m_RotUnitWidth.z*m_RotUnitHeight.y;
			double ny = m_RotUnitWidth.z*m_RotUnitHeight.x - m_RotUnitWidth.x*m_RotUnitHeight.z;
			double nz = m_RotUnitWidth.x*m_RotUnitHeight.y - m_RotUnitWidth.y*m_RotUnitHeight.x;
			m_RotNormal = new Vec3(nx,ny,nz);
			m_RotNormal = m_RotNormal.scale(1/m_RotNormal.len());
		
			// The unrotated list is indexed with the same slice number, so it must be set whenever
			// the rotated list is.
			pntVec = m_Sections.get(m_CurrentSlice);		 
			m_Corner = pntVec[0];
			m_UnitWidth = pntVec[1];
			if (m_Mirrored)
				m_UnitWidth = m_Corner.sub(m_UnitWidth);
			else
				m_UnitWidth = m_UnitWidth.sub(m_Corner);
			m_UnitWidth = m_UnitWidth.scale(1/m_UnitWidth.len());
			m_UnitHeight = pntVec[2];
			m_UnitHeight = m_UnitHeight.sub(m_Corner);
			m_UnitHeight = m_UnitHeight.scale(1/m_UnitHeight.len());
			m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5*m_Width));
			m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));
			nx = m_UnitWidth.y*m_UnitHeight.z - m_UnitWidth.z*m_UnitHeight.y;
			ny = m_UnitWidth.z*m_UnitHeight.x - m_UnitWidth.x*m_UnitHeight.z;
			nz = m_UnitWidth.x*m_UnitHeight.y - m_UnitWidth.y*m_UnitHeight.x;
			m_Normal = new Vec3(nx,ny,nz);
			m_Normal = m_Normal.scale(1/m_Normal.len());			
		}
	} 
	
	public Color getColor() {
		return m_Color;
	}
	public int getPosition() {
		return m_Position;
	}
	
	/**
	 * Angle in radians of the point around the panel centre, in the range returned by atan2.
	 */
	protected double getAngle(Point p) {
		int w = getWidth();
		int h = getHeight();
		return Math.atan2(p.y - h/2, p.x - w/2);
	}
	
	/**
	 * Places this panel m_Position section distances from focus s; a target below 0 or above the
	 * last section is moved back by whole distances, e.g. s 2, position -1 and distance 5 give -3,
	 * moved by one distance to 2.
	 */
	public void setSlice(double s, double distance) {
		m_FocusSlice=s;
		double dslice = s + m_Position * distance;
		m_OrdinalLabel=m_Focus+m_Position;
		m_OrdinalAddition=(int)(s/distance)-m_Focus+1;
		int d = 0;
		if (dslice < 0) {
			m_OrdinalLabel=m_Focus-(int)(s/distance);
			if  (s==0) {
				dslice = 0;
			}
			else {
				d = (int)Math.floor(-1*dslice/distance) + 1;
				dslice += d*distance;
			}
		}
		// Past the end it moves back the same way: last index 99, s 97, position 2 and distance 5
		// give 107, moved back 2 distances to 97.
		int max = m_RotSections.size() - 1;  
		if (dslice > max) {
			m_OrdinalLabel=m_Focus+(int)((max-s)/distance);			
			if  (s==max) {
				dslice = max;
			}
			else {
				d = (int)Math.ceil((dslice - max) /distance);
				dslice -= d*distance;
			}
		}
		m_PanoramicLabel= (dslice * m_PixelSize_mm)/10.0;
		// The section index is rounded to the nearest whole section before the frame is
		// recomputed.
		m_CurrentSlice = (int)(dslice + 0.5);
		handleSection();
	}
	public int getSliceCount(){
		return m_RotSections.size();
	}
    /**
     * Passed to SlicePanel.paintOverlays with every paint.
     */
    boolean[] m_coords_checked = null;
    /**
     * Draws nothing until generation is on, an image exists and the cube has data; otherwise it
     * paints the scaled image and rulers from a cache, then overlays, reference lines, labels and
     * the implant preview.
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
		super.paint(g2);
		if (!m_GenerationState || (m_Image == null) || !m_Cube.dataAvailable())
			return;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int imagew = m_Image.getWidth();
            int imageh = m_Image.getHeight();
            int imagews = (int)(imagew * m_ScaleFactor);
            int imagehs = (int)(imageh * m_ScaleFactor);
            // The cache holds the scaled image and rulers; regenerate and the ruler and clear-view
            // toggles clear it so it is rebuilt here.
            if (m_ScaleCopy != null) {
		    	g2.drawImage(m_Quickshot? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
            }
            else {
            	m_ScaleCopy =  new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            	Graphics2D sg2 = m_ScaleCopy.createGraphics();
            	sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        		sg2.drawImage(m_Image, m_Xoffset, m_Yoffset, imagews, imagehs, null);
            	paintScale(sg2, m_ScaleFactor, BORDER, false);
            	sg2.dispose();
            	g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
            }            
			paintAccessories(g2,m_Xoffset,m_Yoffset,false,true);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			paintOrientationLabels(g2,getWidth(),getHeight());
		  // The preview shows in mode 16 only while the pointer is over the panel, and in mode 17
		  // once an outline exists.
		  if (((m_CurrentActionMode == 16) && 
	    		   m_MouseOn) || 
	    	   (m_CurrentActionMode == 17) && 
	    	   (m_ImplantShape != null)) {	    		
	       		g2.setColor(m_ImplantColor);
	       		g2.draw(m_ImplantShape);     
	       		// print width and height of the drawn implant
        	   if (m_CurrentActionMode==17){
        		 Font f=g2.getFont();  
        	   	 g2.setFont(f.deriveFont(Font.BOLD, 12));
		         int x=(int)m_ImplantShape.getCenterX();
		         int y=(int)m_ImplantShape.getMinY();
		         // Outline sizes are shown in millimetres: panel pixels divided by the scale and
		         // multiplied by the pixel size.
		         String w=m_ValueFormat.format((m_ImplantShape.getWidth()*m_PixelSize_mm)/m_ScaleFactor);
		         String h=m_ValueFormat.format((m_ImplantShape.getHeight()*m_PixelSize_mm)/m_ScaleFactor);
		         g2.setColor(Color.BLACK);
			     // Each label is drawn first in black one pixel down and right, then in white, so
			     // it stays readable on any background.
			     g2.drawString(w,x+1,y+1);
			     g2.setColor(Color.WHITE);
			     g2.drawString(w,x,y);
		         x=(int)m_ImplantShape.getMaxX();
		         y=(int)m_ImplantShape.getCenterY();
		         g2.setColor(Color.BLACK);
			     g2.drawString(h,x+1,y+1);
			     g2.setColor(Color.WHITE);
			     g2.drawString(h,x,y);
                 g2.setFont(f);
        	  }
         }
	}
	
    /**
     * Nerves draw straight into the overlay image that paintAccessories prepared.
     */
    public void paintNerves(boolean print,boolean color){
		if  (m_N2d!=null)
			for (int i=0;i<m_N2d.size();i++){
	            Spline2D implant = m_N2d.get(i);
	            implant.drawOnImage(m_PlanImage, false, print, color, m_ScaleFactor);
			}
    }    
    
    /**
     * m_ScaleCopy is the panel-sized cache that paint fills from m_Image.
     */
    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;
	BufferedImage m_ScaleCopy;

	/**
	 * Draws the focus axial line and the lines before and after it, spaced by the rounded axial
	 * distance; e.g. row 50 and distance 10.4 put the earlier lines at 40 and 30.
	 */
	private void paintAxials(Graphics2D g,double scale, int xOffset, int yOffset,boolean print,boolean colorPrint) {  
    	if (m_FullRangePrint)
    		return;
        int prevY=-1;
		Color color, labelColor;
		if (print && !colorPrint) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
        }
        else {
    	    color=CubeOrientation.AXIAL;
    	    labelColor=CubeOrientation.AXIAL;    	    
        }    	
		int tickLen = 30; 
		int x1,x2;
		// When printing, lines span the image width and the tick length scales with the cube
		// depth; on screen they span the whole panel.
		if (print) {
			x1 = xOffset;
			x2 = (int)(m_Width * scale) + xOffset;
			tickLen = (int)(m_Cube.getSizeZ()*scale/16.0 + 0.5);			
		}				
		else {
			x1 = 2;
			x2 = getWidth() - 2;
		}
		if (m_HighlightedAxial==m_FocusAxial)
			g.setColor(Color.WHITE);
		else
		    g.setColor(color);        
		int y1,y2;
		y1=y2 = (int)(m_AxialSlice*scale) + yOffset;
		// A hidden axial line is reduced to short ticks at both ends.
		if (m_ShowAxial)
			g.drawLine(x1, y1, x2, y2);
		else {
			g.drawLine(x1, y1, x1 + tickLen, y2);
			g.drawLine(x2 - tickLen, y1, x2, y2);
		}		
		// Labels are 1-based, so the focus line shows m_FocusAxial+1.
		if (m_ShowNumbers)
			if (m_VisibleAxialCnt>1)        
				if (paintAxialLabel(g, m_FocusAxial+1, x2, y1, prevY, labelColor))
	                prevY=y1+4;
		if (print && !colorPrint) 
			color=Color.LIGHT_GRAY;            	
		else if (!print){
		  labelColor=CubeOrientation.SECONDARY_AXIAL;
		  color=CubeOrientation.SECONDARY_AXIAL;
		}  
    	// Lines before the focus are drawn only for rows above 0, lines after it only for rows
    	// below the cube's x size.
    	for (int i=1;i<m_FocusAxial+1;i++){
    		int slice = m_AxialSlice - i*(int)(m_AxialDistance+0.5);
    		if ((slice>0) && (slice<m_Cube.getSizeX())){
    			   if (m_HighlightedAxial==m_FocusAxial-i)
    				  g.setColor(Color.WHITE);
    			   else
                      g.setColor(color);    			   
    			   y1=y2 = (int)(slice*scale) + yOffset;
   				   if (m_ShowAxial && m_ShowAllAxial)
   				      g.drawLine(x1, y1, x2, y2);    		    		    
   				   else{
   		    		  g.drawLine(x1, y1, x1 + tickLen, y2);
   		    		  g.drawLine(x2 - tickLen, y1, x2, y2);
   		    	  }
        		   if (m_ShowNumbers)
        			  if (paintAxialLabel(g, m_FocusAxial-i+1, x2, y1, prevY, labelColor))
        				   prevY=y1+4;
    		}        		
    	}
    	int nextCnt=m_VisibleAxialCnt-m_FocusAxial;
    	for (int i=1;i<nextCnt;i++){
    		int slice = m_AxialSlice + i*(int)(m_AxialDistance+0.5);
    		if (slice<m_Cube.getSizeX()){
    			   if (m_HighlightedAxial==m_FocusAxial+i)
    				  g.setColor(Color.WHITE);
    			   else
                      g.setColor(color);    			   
    			   y1=y2 = (int)(slice*scale) + yOffset;			   
   				   if (m_ShowAxial && m_ShowAllAxial)
   				      g.drawLine(x1, y1, x2, y2);    		    		    
   				   else{
   		    		  g.drawLine(x1, y1, x1 + tickLen, y2);
   		    		  g.drawLine(x2 - tickLen, y1, x2, y2);
   		    	  }
        		   if (m_ShowNumbers)
        			  if (paintAxialLabel(g, m_FocusAxial+i+1, x2, y1, prevY, labelColor))
        			      prevY=y1+4;
    		}        		
    	}
    }
    
    /**
     * Draws the label right-aligned 4 pixels left of x, but only when it lies more than 10 pixels
     * from the previous drawn label; the result tells the caller whether to move prevY.
     */
    private boolean paintAxialLabel(Graphics2D g,int axial,int x,int y,int prevY, Color color) {
    	boolean paint=false;
    	String str="" + axial;
    	if (prevY<0)
    		paint=true;
    	else {
    		int dist=Math.abs(prevY-y);
    		if (dist>10)
    		    paint=true;
    	}
    	if (paint) {
            int strw = g.getFontMetrics().stringWidth(str);
        	CubeOrientation.paintOrdinalText(g, str, x-4-strw, y+4, color);
    	}	
    	return paint;
    }
    
    /**
     * Draws the focus panoramic line at the middle column and the neighbours spaced by the rounded
     * panoramic distance, kept inside the image width.
     */
    private void paintPanoramas(Graphics2D g,double scale, int xOffset, int yOffset,boolean print,boolean colorPrint) {   
    	if (m_FullRangePrint)
    		return;
        int prevX=-1;
		Color color, labelColor;
		if (print && !colorPrint) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
        }
        else {
    	    color=CubeOrientation.PANORAMA;
    	    labelColor=CubeOrientation.PANORAMA;    	    
        }    	    	    
		if (m_HighlightedPanorama==m_FocusPanorama)
			  g.setColor(Color.WHITE);
       else
          g.setColor(color);  	    		
        int tickLen = 30;
		int x1,x2;
		x1=x2 = (int)((m_Width/2)*scale) + xOffset;
		int y1,y2; 
		y1 = yOffset;       	
		if (print) {
			y2 = (int)(m_Height * scale) + yOffset;
			tickLen = (int)(m_Cube.getSizeZ()*scale/16.0 + 0.5);
		}                                
		else 
			y2 = getHeight();
		if (m_ShowPanoramic)
		    g.drawLine(x1, y1, x2, y2);
		else {
			 g.drawLine(x1, y1, x2, y1 + tickLen);
			 g.drawLine(x1, y2 - tickLen, x2, y2);
		}	
		if (m_ShowNumbers)
			if (m_VisiblePanoramaCnt>1)        
				if (paintPanoramaLabel(g, m_FocusPanorama+1, x1, y1, prevX, labelColor))
					prevX=x1+4;
		if (print && !colorPrint) 
			color=Color.WHITE;
		else if (!print){
		  color=CubeOrientation.SECONDARY_PANORAMA;          		  
		}  		
    	int middle=m_Width/2;    	    	
    	for (int i=1;i<m_FocusPanorama+1;i++){
    		int slice = middle - i*(int)(m_PanoramaDistance+0.5);
    		if ((slice>0) && (slice<m_Width)){
    			 if (m_HighlightedPanorama==m_FocusPanorama-i)
    				  g.setColor(Color.WHITE);
    			 else    			 
    	             g.setColor(color);    			 
 			     x1=x2 = (int)(slice*scale) + xOffset;
   		         if (m_ShowPanoramic && m_ShowAllPanoramic){
   		        	 g.drawLine(x1, y1, x2, y2); 
    	    	 }
   		         else {
   		        	 g.drawLine(x1, y1, x2, y1 + tickLen);
   		        	 g.drawLine(x1, y2 - tickLen, x2, y2);
   		         }
    		     if (m_ShowNumbers)
           		    if (paintPanoramaLabel(g, m_FocusPanorama-i+1, x1, y1, prevX, labelColor))
            		   prevX=x1+4;    		
    		}
    	}
    	int nextCnt=m_VisiblePanoramaCnt-m_FocusPanorama;
    	for (int i=1;i<nextCnt;i++){
    		int slice = middle + i*(int)(m_PanoramaDistance+0.5);
    		if (slice<m_Width){
    			 if (m_HighlightedPanorama==m_FocusPanorama+i)
    				  g.setColor(Color.WHITE);
    			 else
    	             g.setColor(color);    				   
    			 x1=x2 = (int)(slice*scale) + xOffset;
      		     if (m_ShowPanoramic && m_ShowAllPanoramic){
    		        g.drawLine(x1, y1, x2, y2); 		        		    		    		 
    	    	 }
      		     else {
      		        g.drawLine(x1, y1, x2, y1 + tickLen);
      		        g.drawLine(x1, y2 - tickLen, x2, y2);
      		     }	 
       		     if (m_ShowNumbers)
    			     if (paintPanoramaLabel(g, m_FocusPanorama+i+1, x1, y1, prevX, labelColor))
    			         prevX=x1+4;	
        	}
    	}
    }

    
    /**
     * Labels are placed just right of the line near the top and skipped within 10 pixels of the
     * previous one.
     */
    private boolean paintPanoramaLabel(Graphics2D g,int panorama,int x,int y,int prevX, Color color) {
    	boolean paint=false;
    	String str="" + panorama;
    	if (prevX<0)
    		paint=true;
    	else {
    		int dist=Math.abs(prevX-x);
    		if (dist>10)
    		    paint=true;
    	}
    	if (paint)
    	    CubeOrientation.paintOrdinalText(g, str, x-3, y+15, color);
    	return paint;
    }
    
    /**
     * Size of the overlay image, compared on each paint to decide whether it can be reused.
     */
    int m_PlanImageWidth = -1;
    int m_PlanImageHeight = -1;
    static int[] m_ClearBufferInt = null;
    BufferedImage m_OrigPlanImage = null;
    /**
     * Draws the reference lines, the scale and HU readouts and the section label; clear view hides
     * all of them.
     */
    public void paintCursors(Graphics2D g,double scale, int xOffset, int yOffset,boolean print,boolean color, boolean[] hideList){
		int panelHeight=getHeight();
		int panelWidth=getWidth();              		
		if (m_ClearView)
			return;
		g.setStroke(new BasicStroke(1.0f));
		paintAxials(g,scale,xOffset,yOffset,print,color);
		paintPanoramas(g,scale,xOffset,yOffset,print,color);		
        String scaleStr=ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);		
		if (!print) {
			if (m_ShowNumbers)
				CubeOrientation.paintScaleText(g,m_ScaleFactor, 10, 17);
		    if (m_MouseOn)
			    CubeOrientation.paintHUText(g, m_HU, panelWidth-61, panelHeight-31);
		}    
		if (m_ShowNumbers)
			if (m_CurrentSlice>=0) {
				g.setColor(Color.WHITE);
                String str="" + m_ValueFormat.format(m_PanoramicLabel);
                boolean noLable=false;
                // In ordinal mode, a lone panel that is neither full cross-section nor full-range
                // printing shows no label, a full-range print shows its position, and other cases
                // show the ordinal number.
                if (m_OrdinalSectionLabels){
         		    if ((m_VisibleCnt<=1) && !m_FullCrossec && !m_FullRangePrint)
         			    noLable=true;
         		    else if (m_FullRangePrint && (m_FullRangePosition>0))
         			    str="" + m_FullRangePosition;
         		    else {     
         		    	if (m_FullCrossec)    
  			               str="" + (m_OrdinalLabel+m_OrdinalAddition);
         		    	else
         		    		str="" + (m_OrdinalLabel+1);
                    }
                }    				    				 
        	    if (!noLable) {
        	    	int scw=g.getFontMetrics().stringWidth(scaleStr);
                    int strw=g.getFontMetrics().stringWidth(str);
                    int yPos;
                    int xPos;
                    if (print) {
                       int wid=(int)(m_Width*scale);			        		        		   			        
                       yPos = yOffset+g.getFont().getSize()+3;
                       xPos = xOffset+wid-8-strw;			       			        
                    }
            	    else {
                      int wid=panelWidth;
                      yPos = 17;
                      xPos = wid-8-strw;                       
                      // When the scale text and the label leave less than 20 pixels between them,
                      // the label moves to the left on a second line.
                      if  (wid-scw-strw < 20) {
                    	  xPos = 8;
                          yPos +=17;
                      }
            	    }	
        	        CubeOrientation.paintOrdinalText(g,str, xPos, yPos, CubeOrientation.SAGITTAL);			        			        	    	
        	    }
		}	
    }
    
    /**
     * Current section position times pixel size, divided by ten.
     */
    public double getPanoramaPosition() {
    	return m_PixelSize_mm * m_CurrentSlice / 10.0;
    }

    /**
     * Prepares the overlay image, lets nerves, implants and annotations draw into it and blits it
     * over the slice; nothing runs when there is nothing to draw and no shared overlays.
     */
    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
    	boolean measuring = false;
    	if ((m_CurrentActionMode==2) ||
    			(m_CurrentActionMode==3) ||
    			(m_CurrentActionMode==6) ||
    			(m_CurrentActionMode==7)) {
    		measuring = true;
    	}
        if ((measuring || (m_I2d!=null) && !m_I2d.isEmpty() || (m_N2d!=null) && !m_N2d.isEmpty() ||
        		!m_Lengths.isEmpty() || !m_Angles.isEmpty() || !m_Texts.isEmpty() || !m_ROIs.isEmpty()
        		|| SlicePanel.m_OverlaysToDraw != 0)) {
    	    double oldscale = m_ScaleFactor;
    	    // Printing borrows the shared print scale, and the previous scale is put back at the
    	    // end.
    	    if (print)
    	    	m_ScaleFactor = SlicePanel.m_PrintScale;
    	    int pw = (int) (m_Width * m_ScaleFactor + 0.5);
    	    // The overlay height covers rows from 0 to m_MaxZ, so annotation rows can be cube z
    	    // values directly.
    	    int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5);
    	    
    	    if (!m_ClearView || measuring) {
    	    	if (pw <= 0 || ph <= 0) {
    	    		return;
    	    	}
    	    	// A new image is made when the size changes; otherwise the existing one is cleared
    	    	// by copying the shared clear buffer over its pixels.
    	    	if ((m_OrigPlanImage == null) || (pw != m_PlanImageWidth) || ph != m_PlanImageHeight) { 
    	    		m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
    	    		m_PlanImageWidth = pw;
    	    		m_PlanImageHeight = ph;
    	    	}
    	    	else {
    	    		// The shared clear buffer is replaced by a larger array under
    	    		// SlicePanel.synchObj when it is shorter than the image.
    	    		if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_PlanImageWidth*m_PlanImageHeight) {
    	    			synchronized(SlicePanel.synchObj){
    	    			   SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth*m_PlanImageHeight];
    	    			}
    	    		}
    	    		int[] data = ((DataBufferInt)m_OrigPlanImage.getRaster().getDataBuffer()).getData();			             
                    System.arraycopy(SlicePanel.m_ClearBufferInt, 0, data, 0, data.length);
    	    	}
    	    	m_PlanImage = m_OrigPlanImage;
    	    	int cMin = (int)(m_ScaleFactor * m_MinZ + 0.5);
    	    	int cMax = (int)(m_ScaleFactor * m_MaxZ + 0.5);
    	    	Shape origc = g2.getClip();
    	    	int cx = xPos;
    	    	if (cx < 0) cx = 0;
    	    	int cy = yPos;
    	    	if (cy < 0) cy = 0;    	    	
    	    	int cw = pw;
    	    	if (cw > getWidth() - cx) {
    	    		cw = getWidth() - cx;
    	    	}
    	    	int ch = cMax-cMin;
    	    	if (ch > getHeight() - cy) {
    	    		ch = getHeight() - cy;
    	    	}
    	    	// On screen, drawing is clipped to the visible image area; printing does not clip.
    	    	if (!print) {
    	    		g2.setClip(cx, cy, cw, ch);
    	    	}
    	    	// Rows above m_MinZ are shifted off the top, so row m_MinZ lines up with the top
    	    	// of the image.
    	    	int yoff = 0;
    	    	if (cMin > 0) {
    	    		yoff = -cMin;
    	    	}
    			if (m_ShowNerves)
    				paintNerves(print,color);
    			if (m_ShowImplants)
    				paintImplants(print,color);
    	    	paintAnnotations(print,color);    	    
            	g2.drawImage(m_PlanImage, xPos, yPos + yoff, null);
    	    	SlicePanel.paintOverlays(g2, xPos, yPos, m_CubeContainer, 
    	    			m_ScaleFactor, m_PixelSize_mm, 
    	    			m_RotUnitWidth, m_RotUnitHeight, 
    	    			m_RotNormal, m_RotCorner, 
    	    			m_Width, m_Height, m_Cube.getSizeZ(), m_coords_checked); 
    	   		g2.setClip(origc);
    	    }    	 
    	    if (print)
    	    	m_ScaleFactor = oldscale;
    	}   
    }    
        
    /**
     * Draws one orientation letter centred at each side edge and swaps the two when the view is
     * mirrored.
     */
    public void paintOrientationLabels(Graphics2D g2, int width, int height) {
    	if (!m_ClearView) {
    		int my = height/2;
    		Font f = g2.getFont();
    		g2.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));
    		String rightStr = "L";
    		String leftStr = "B";
    		if (m_Mirrored) {
    			rightStr = "B";
    			leftStr = "L";    			
    		}
    		g2.setColor(Color.BLACK);    			
    		g2.drawString(rightStr,width-14,my+1);    
    		g2.setColor(Color.WHITE);
    		g2.drawString(rightStr, width-15, my);	    
    		g2.setColor(Color.BLACK);   		
    		g2.drawString(leftStr,13,my+1);
    		g2.setColor(Color.WHITE);
    		g2.drawString(leftStr,14,my);    
    		g2.setFont(f);
    	}
    }
    
    /**
     * Every annotation gets the mirror sign so its points are drawn on the same side the mouse
     * handlers placed them.
     */
    protected void paintAnnotations(boolean print,boolean color){
       for (int i=0;i<m_Lengths.size();i++) {
         Length2D length2d=m_Lengths.get(i);
         length2d.drawOnImage(m_PlanImage, m_Mirrored?-1:1,1,print, m_ScaleFactor,color,false);
       }
       for (int i=0;i<m_Angles.size();i++){
         Angle2D angle2d=m_Angles.get(i);
         angle2d.drawOnImage(m_PlanImage, m_Mirrored?-1:1,1,print, m_ScaleFactor,color,false);
       }
       for (int i=0;i<m_Texts.size();i++){
         Text2D text2d=m_Texts.get(i);
         text2d.drawOnImage(m_PlanImage, m_Mirrored?-1:1,1,print, m_ScaleFactor,color,false);
       }
       for (int i=0;i<m_ROIs.size();i++){
         ROI2D roi2d=m_ROIs.get(i);
         roi2d.drawOnImage(m_PlanImage, m_Mirrored?-1:1,1,print, m_ScaleFactor,color,false);
        }
    }            
   
	/**
	 * On screen, draws the left and bottom border lines plus millimetre scales along them;
	 * printing draws a full frame, and with rulers off only the left and top lines are drawn.
	 */
	public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
        if (!m_ClearView) {
			g.setColor(m_Color);
			if (!m_ClearView) {
			    if (m_ShowRulers) {
				    if (print){
					    int height = m_Height;
					    int width = m_Width;
					    int y1=margin-1;			
					    int y2=height+margin-1;			
					    int x1=margin-1;				
					    int x2=width+margin-1;				
					    g.drawLine(x1, y1, x1, y2);	    		
					    g.drawLine(x1, y1, x2, y1);
					    g.drawLine(x2, y1, x2, y2);
					    g.drawLine(x1, y2, x2, y2);
				    }
				    else {
					    int height=getHeight();
					    int width=getWidth();
					    int y1=0;
					    int y2=height-BORDER;
					    int x1=BORDER;
					    int x2=width-BORDER;
					    g.drawLine(x1, y1, x1, y2);
					    g.drawLine(x1, y2, x2, y2);
				    }
				    double mmUnit = -1.0;
				    // mmUnit is panel pixels per millimetre, e.g. scale 2 and pixel size 0.2 give
				    // 10; a pixel size near zero leaves it at -1 and no scale is drawn.
				    if (m_PixelSize_mm > 0.000001) mmUnit =m_ScaleFactor * (1 / m_PixelSize_mm);
				    if (mmUnit > 0 && m_Image != null) {
				    	int w = (int)(m_Image.getWidth() * m_ScaleFactor);
				    	int h = (int)(m_Image.getHeight() * m_ScaleFactor);
				    	// When scrolled left, the scale starts at the millimetre value of the
				    	// panel's left edge: offset -35 and mmUnit 10 give 3.5, labelled from 4
				    	// with the first tick 5 units in.
				    	if (m_Xoffset < 0) {
				    		double xv = -1*m_Xoffset/mmUnit; 
				    		int xValPos = (int)(xv + 0.5);
				    		int firstTick = (int)((xValPos - xv)*10);
				    		SlicePanel.paintScaleX(g, xValPos, firstTick, getHeight()-2*BORDER, w, mmUnit, getColor());
				    	}
				    	else {
				    		SlicePanel.paintScaleX(g, 0, m_Xoffset, getHeight() - 2*BORDER, w, mmUnit, getColor());
				    	}
				    	// The vertical scale counts down from the full image height in
				    	// millimetres, reduced by the part scrolled off the top.
				    	double yv = m_Height * m_PixelSize_mm; 
				    	if (m_Yoffset < 0) {
				    		yv += m_Yoffset/mmUnit;
				    		int yValPos = (int)(yv + 0.5);
				    		int firstTick = (int)((yv - yValPos)*10);
				    		SlicePanel.paintScaleY(g, yValPos, BORDER, firstTick, getHeight()-2*BORDER, mmUnit, getColor());
				    	}
				    	else {
				    		int yValPos = (int)(yv + 0.5);
				    		SlicePanel.paintScaleY(g, yValPos, BORDER, m_Yoffset, h, mmUnit, getColor()); 
				    	}
				    }
				    
			    }    
			    else {
				    int height=getHeight();
				    int width=getWidth();
				    int y1=BORDER-1;
				    int y2=height-BORDER;
				    int x1=BORDER-1;
				    int x2=width-BORDER;
				    g.drawLine(x1, y1, x1, y2);
				    g.drawLine(x1, y1, x2, y1);
			    }	    
			}    	
        }
    }
	
	/**
	 * Draws nothing in clear view or with rulers off, and uses the panel colour or white.
	 */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
		if (m_ClearView || !m_ShowRulers) 
		    return; 
		Color cc = null;
		if (color) {
			cc = getColor();
		}
		else {
			cc = Color.WHITE;
		}
		SlicePanel.paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, cc);	
	}
	
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
		if (m_ClearView || !m_ShowRulers) 
		    return; 
		Color cc = null;
		if (color) {
			cc = getColor();
		}
		else {
			cc = Color.WHITE;
		}
		SlicePanel.paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, cc);
    }

    /**
     * The ROI corner is placed in the rotated frame from the ROI's x and y; type 7 is measured as
     * a rectangle, type 8 as an ellipse, and the mean in res[0] is used for the standard
     * deviation.
     */
    protected void calculateHUStatistics(ROI2D roi){
    	 Vec3 corner=m_RotCorner.add(m_RotUnitWidth.scale(roi.getX())).add(
    			           m_RotUnitHeight.scale(roi.getY()));
    	 double[] res;
    	 double std;
    	 if (roi.getType()==7){
    		   res=m_Cube.getRectangularHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
    		   std=m_Cube.getRectangularHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, 
    		                                  roi.getWidth(), roi.getHeight(),res[0]);
    		   roi.setStatistics(res[0],std, (int)res[1],(int)res[2]);
    	 }
    	 else if (roi.getType()==8){
 		   res=m_Cube.getEllipticalHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
 		   std=m_Cube.getEllipticalHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, 
 		                                 roi.getWidth(), roi.getHeight(),res[0]);
 		   roi.setStatistics(res[0],std, (int)res[1],(int)res[2]);
    	 }   		
    }
        
    /**
     * Returns the last generated 8-bit image, or samples one when none exists.
     */
    public BufferedImage getImage() {
    	if (m_LastImage == null) {
    	    return getSliceAsBufferedImage(true, false, false);    		
    	}
    	else {
    		return m_LastImage;
    	}
    }

    public BufferedImage getFullSizeImage() {
    	return getSliceAsBufferedImage(true, false, false);
    }

    public BufferedImage getImage16() {
    	return getSliceAsBufferedImage(true, true, false);
    }

    int[] m_ResultBuffer, m_SharpenBuffer;
    int m_OldWidth, m_OldHeight;
    int m_LastSharpen;
    /**
     * Returns the slice image in 8-bit colour or, with getShorts, in a new 12-bit grayscale image;
     * the 8-bit image and result buffer are reused while the size stays the same.
     */
    public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData) {
    	Vec3[] ov = getOffsets(interpolate);
    	BufferedImage image = null;
    	if (getShorts) {
    		image = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
    	}
    	else {
    		if (m_LastImage != null && m_OldWidth == m_Width && m_OldHeight == m_Height) {
    			image = m_LastImage;
    		}
    		else {
    		    image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
    		    m_ResultBuffer = new int[m_Width*m_Height];
    			if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_Width*m_Height) {
    				synchronized(SlicePanel.synchObj){
    				   SlicePanel.m_ClearBufferInt = new int[m_Width*m_Height];
    				}
    			}
    			// A new size invalidates the result buffer contents, so old data cannot be reused.
    			useOldData = false;    			
    		}
    	}
    	m_OldWidth = m_Width;
    	m_OldHeight = m_Height;
    	int ni = ov.length;
    	// Resampling clears the sum buffer and adds one sample per layer offset; the division
    	// below turns the sum into a mean.
    	if (!useOldData || m_OldDataInvalid) {
    		m_OldDataInvalid=false;
            System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
    	    Vec3 corner = new Vec3(m_RotCorner);
    	    for (int j = 0; j < ni; j++) {
                    m_Cube.getSlicePixels(m_ResultBuffer, m_Width, m_Height, corner.add(ov[j]), m_RotUnitWidth, m_RotUnitHeight, interpolate, true);
                    // A pending abort stops the 8-bit sampling and returns null; regenerate then
                    // keeps the previous image.
                    if (regenAbortRequested && !getShorts) {
                    	regenAbortRequested=false;
                    	return null;
                    }
                }
    	    // average over the sampled layers
    	    if (ni > 1) {
    	    	for (int i = 0; i < m_ResultBuffer.length; i++) {
    	    		// E.g. three layers summing to 300 give 100.
    	    		m_ResultBuffer[i] /= ni;
    	    	}
    	    }
    	    // The unsharpened copy lets sharpening be reapplied at another level; resetting the
    	    // level to 0 forces a nonzero setting to be applied to the new data.
    	    m_LastSharpen = 0;
    	    if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length) {
    	    	m_SharpenBuffer = new int[m_ResultBuffer.length];
    	    }
    	    System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
    	}
    	int sharpen = m_CubeContainer.m_ImageController.getSharpen();
    	// Sharpening runs from the unsharpened copy into the result buffer only when the level has
    	// changed since the last call.
    	if (m_LastSharpen != sharpen) {
    	    SlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, m_Height);

    	}
    	m_LastSharpen = sharpen;
	    int[] lookupTable = m_Cube.getRGBLookupTable();
    	int[]  bts = null;
    	short[] btsS = null;
    	if (getShorts) {
    		btsS = ImageTools.getArray16(image);
    		for (int i = 0; i < btsS.length && i < m_ResultBuffer.length; i++) {
    			btsS[i] = (short)m_ResultBuffer[i];
    		}		
    	}
    	else {
    		bts = ImageTools.getArray24(image);
    		for (int i = 0; i < bts.length && i < m_ResultBuffer.length; i++) {
    			int val = m_ResultBuffer[i];
    			// Values are clamped into the lookup table's range before mapping to colour.
    			if (val < 0) val = 0;
    			if (val >= lookupTable.length -1) val = lookupTable.length -1;
    			bts[i] = lookupTable[val];
    		}	
    	}
    	if (!getShorts)
    	    m_LastImage = image;
    	return image;
    }

    /**
     * Turns the slab thickness into layer offsets along the section normal; e.g. 1.0 mm at 0.25 mm
     * per pixel gives 4 layers at -2, -1, 0 and 1, and 5 layers give -2 to 2.
     */
    private Vec3[] getOffsets(boolean interpolate) {
    	int depth = (int)(m_Thickness/m_PixelSize_mm + 0.5);
    	if (interpolate && depth >= 2) {
    		double[] k = new double[depth];
    		// generate which slices to calculate
    		int n = 0;
    		int min = -depth/2;
    		int max = depth/2;
    		if (depth%2 ==0) max --;
    		for (int i = min; i <= max; i++) {
    			k[n++] = i;
    		} 
    		Vec3[] t = new Vec3[depth];
    		Vec3 x = m_RotUnitWidth;
    		Vec3 y = m_RotUnitHeight;
    		// create vector corresponding to n*(x times y)
    		Vec3 cross = Vec3.crossProduct(x, y);
    		for (int i = 0; i < t.length; i++) {
    			t[i] = cross.scale(k[i]);
    		}
    		return t;
    	}
    	else { // no interpolation
    		Vec3 [] t = {new Vec3(0,0,0)};
    		return t;
    	}

    }
    
    /**
     * Resamples only when the cube has data and the size is nonzero; a null result from an aborted
     * sampling leaves the current image in place.
     */
    public void regenerate(boolean interp, boolean useOldData) {
    	if (m_Cube.dataAvailable() && m_Width != 0 && m_Height != 0) {
    		BufferedImage t = getSliceAsBufferedImage(true, false, useOldData);
    		if (t != null) {
    			// Dropping the scaled cache makes the next paint draw the new image.
    			m_ScaleCopy = null;
    			m_Image = t;
    			repaint();
    		}
    	}
    }
	/**
	 * x runs along the unrotated width vector from the corner, and the image y, which already
	 * includes m_MinZ, becomes z unchanged.
	 */
	private RxPoint3d convertTo3D(Point pnt) {
    	RxPoint3d ctrlPnt=new RxPoint3d();
		Vec3 v=new Vec3(m_Corner);        			
		v=v.add(m_UnitWidth.scale(pnt.x));
		ctrlPnt.m_X=v.x;
		ctrlPnt.m_Y=v.y;
		ctrlPnt.m_Z=pnt.y;
		return ctrlPnt;
	}
	
	private Point convertTo2D(RxPoint3d pnt) {
		return null;
	}
	
	/**
	 * Implants draw into the overlay image with the visible z range so they can place themselves
	 * relative to m_MinZ.
	 */
	public void paintImplants(boolean print,boolean color){
		if  (m_I2d!=null)
		   for (int i=0;i<m_I2d.size();i++){
			  Implant2D implant = m_I2d.get(i);
			  implant.drawOnImage(m_PlanImage,print, color, m_ScaleFactor,m_MinZ,m_MaxZ, true);
		   }
	}
		
	/**
	 * Section spacing converted back from pixels to millimetres.
	 */
	public double getDistance() {
		return m_Distance*m_PixelSize_mm;
	}
	
	public double getThickness(){
		return m_Thickness;
	}
	
	/**
	 * Number of sections times pixel size.
	 */
	public double getFullRangeInMM(){
		return m_RotSections.size()*m_PixelSize_mm;
	}
	
	public void setFullRangePrintPosition(int position) {
		m_FullRangePosition = position;
	}
	public double getPositionInMM(){
		return m_PixelSize_mm*m_CurrentSlice;
	}

	public double getFocusInMM(){
		return m_PixelSize_mm*m_FocusSlice;
	}	
}
