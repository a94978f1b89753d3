/*
 * Shows one panoramic slice of a voxel cube as a zoomable image and lets the user draw lengths,
 * angles, texts and rectangular or elliptical ROIs on it. Slice and annotation events from the
 * controllers refresh the spline geometry, data range and annotation lists; while the generation
 * state is off, most of them only set a flag so that a later event can rebuild the panel.
 * regenerate samples the cube along the rotated spline into a short buffer, maps the samples
 * through the cube's lookup table into m_LastImage, and scales that into m_Image. paint composes
 * m_Image and the rulers into a cached panel-size picture, then draws cursor lines, labels and the
 * annotation overlay on top. Mouse handlers turn panel pixels into data coordinates with the
 * shared offsets, scale factor and m_MinZ, and the current action mode decides whether a press
 * starts, extends or ends a drawing or grabs an existing object.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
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

public class PanoramicPanel extends javax.swing.JPanel
                            implements ActionModeChangeListener, SliceChangeListener,
                                       AnnotationChangeListener, IPrintablePanel, IScrollablePanel
{

    /**
     * Data size of the image: m_Width is the panoramic width in samples for the current slice, and
     * m_Height is the number of rows from m_MinZ (inclusive) to m_MaxZ (exclusive). generate and
     * the data-range events keep m_Height equal to m_MaxZ - m_MinZ, and the constructor starts
     * with the full cube height from row 0.
     */
    protected int m_Width, m_Height,
                  m_MinZ, m_MaxZ;
                  
    /**
     * Slab thickness in mm; getSliceAsBufferedImage divides it by m_PixelSize_mm and rounds, which
     * gives the sample count passed to the cube.
     */
    protected double m_Thickness;
    /**
     * Spacing in mm between neighbouring panoramic panels; divided by m_PixelSize_mm and
     * multiplied by m_Position, it offsets this panel's slice from the focus slice.
     */
    protected double m_Distance_mm;
    /**
     * Panoramic slice the controller currently focuses. m_Slice is this value shifted by the
     * panel's position, and the layer wheel asks for a focus 4 slices away from it.
     */
    protected int m_FocusSlice;

    /**
     * Spline samples after the controller's rotation, one array per image column. Its size is the
     * row stride of the slice buffer and the column limit checked by the length and angle tools.
     */
    protected ArrayList<Vec3[]> m_SplineVecRotated;
    /**
     * Unrotated spline samples of the current slice; element 0 of each array gives the x and y
     * used for the HU readout, the sagittal crossings and convertTo3D.
     */
    protected ArrayList<Vec3[]> m_SplineVec;
    
    /**
     * Margin in pixels kept around the scaled image by setScale and the ruler lines.
     */
    protected int BORDER = 1;

    /**
     * Voxel data this panel samples from; its dataAvailable check gates painting, regeneration and
     * sagittal updates.
     */
    protected VoxelCube m_Cube;


    /**
     * Provides the center and the left-angle measure that setOrientation compares.
     */
    protected CubeOrientation m_Orientation;
    
    /**
     * Sampling density from the controller. Below 4 the HU readout is painted, and below 37 the
     * interpolating call to getPanoramicPixels is used when interpolation is requested.
     */
    protected int m_PointsPerPixel;
    /**
     * Panel color, used for the ruler lines, ruler ticks and the print frame.
     */
    protected java.awt.Color m_Color;

    /**
     * Current image already scaled by m_ScaleFactor and drawn at m_Xoffset/m_Yoffset; while it is
     * null paint draws nothing but the background.
     */
    protected java.awt.image.BufferedImage m_Image;
    
    /**
     * Set only for the panel at position 0 by the full-range print event; it suppresses the cursor
     * lines and lets m_FullRangePosition replace the ordinal label.
     */
    protected boolean m_FullRangePrint = false;
    
    /**
     * Gate for nearly all work: when false, slice and annotation events only record that a rebuild
     * is needed, and paint stops after the background.
     */
    protected boolean m_GenerationState = false;
    
    /** indicates whether slice generation is needed */
    protected boolean m_SliceGenerationNeeded = false;

    /** indicates whether annotation generation is needed */
    protected boolean m_AnnoGenerationNeeded = false;


    public volatile boolean regenInProgress;
    
    /**
     * Panoramic slice shown, clamped by setSlice to 0..m_DepthRange; annotations are fetched, and
     * new ones created, for this index.
     */
    protected int m_Slice = 0;
    /**
     * Number of splines; the layer wheel only requests focus slices below this count.
     */
    protected int m_SplineCnt = 0;
    
    /**
     * Current axial row relative to m_MinZ, so it maps straight to an image row.
     */
    protected int m_AxialSlice;
    /**
     * Axial grid size and focused index taken from the PA grid; the numbers drawn next to axial
     * lines are these indices plus one.
     */
    protected int m_VisibleAxialCnt;
    protected int m_FocusAxial;
    /**
     * Spacing between axial lines in data pixels, from the controller's distance divided by the
     * pixel size.
     */
    protected double m_AxialDistance;
    
    /**
     * Size of one data sample in mm; every mm value from the controller is divided by it, and the
     * rulers use its inverse.
     */
    protected double m_PixelSize_mm;
    
    /**
     * m_ZoomFactor multiplies the panel size before fitting, so 2.0 doubles the scale chosen at
     * 1.0; m_ScaleFactor is the resulting screen pixels per data sample chosen by setScale.
     */
    protected double m_ZoomFactor = 1.0;
    protected double m_ScaleFactor = 1;
    
    /**
     * Data point under the pointer at the last zoom step; it stays -1 until the zoom wheel first
     * moves, and until then setScale simply centers the image instead of zooming around this
     * point.
     */
    protected int m_WheelZoomCenterX = -1;
    protected int m_WheelZoomCenterY = -1;
    
    /**
     * Screen position of the image's top-left corner; subtracting it and dividing by m_ScaleFactor
     * turns a mouse position into data coordinates. Values below zero mean the zoomed image is
     * scrolled beyond the panel edge.
     */
    protected int m_Xoffset = 0, m_Yoffset = 0;

    /**
     * The wheel listener currently installed; setZoomMode and setLayerAdjMode create their own
     * listener once and swap between the two.
     */
    protected java.awt.event.MouseWheelListener m_MouseWheelListener;
    protected java.awt.event.MouseWheelListener m_ZoomMouseWheelListener;
    protected java.awt.event.MouseWheelListener m_LayerMouseWheelListener;

    /**
     * Receives new and finished annotations, moves of existing ones, HU point rotation and
     * panorama highlight and focus requests.
     */
    protected PanActionController m_Controller;
    /**
     * Owner of the popup menu, the current 2D model and the image controller whose sharpen level
     * getSliceAsBufferedImage reads.
     */
    protected torrotor.ui.AbstractUI m_CubeContainer;
    
    /**
     * Chooses what a press does: 2 angle, 3 length, 4 and 5 text, 6 and 7 ROI, 0 none. Only
     * actionModeChangePerformed sets it.
     */
    protected int m_CurrentActionMode = 0;
    
    /**
     * When true, a length keeps collecting points until a right click or double click in
     * handleMousePress; when false, the release after its second control point stores it.
     */
    protected boolean m_PolyLength = false; // only apply for Length 

    /** flag indicating a measurement in progress */
    protected boolean m_MeasuringOn = false;

    /**
     * True while the pointer is inside the panel; it enables HU sampling and the HU text.
     */
    protected boolean m_MouseOn = false;
    
    /**
     * When off, the focused sagittal line is drawn only as ticks at its top and bottom;
     * m_ShowAllSagittal does the same for the other sagittal lines.
     */
    protected boolean m_ShowSagittal   = true;
    protected boolean m_ShowAllSagittal= true;

    /**
     * Both set by the same event; m_ShowAxial chooses full-width axial lines over end ticks, and
     * m_ShowAllAxial does so for the non-focused ones.
     */
    protected boolean m_ShowHorizontal = true;
    protected boolean m_ShowAxial      = true;
    protected boolean m_ShowAllAxial   = true;

    /**
     * Ruler lines and ticks; toggling it drops the cached composite because the rulers are baked
     * into it.
     */
    protected boolean m_ShowRulers = true;
    /**
     * Controls the scale text, HU text, panel ordinal and the numbers beside cursor lines.
     */
    protected boolean m_ShowNumbers= true;

    /**
     * Hides rulers, cursor lines and the orientation label, and hides annotations except while an
     * angle or length is being measured.
     */
    protected boolean m_ClearView = false;
    
    /**
     * Set when a press grabbed an existing object, which is then held in m_AttachedObject; m_Drag
     * marks that it was dragged. handleMouseRelease clears both flags on every release.
     */
    protected boolean m_Attached = false;
    protected boolean m_Drag = false;                
    protected Model2D m_AttachedObject = null;

    /**
     * Object being drawn by each tool; a press either starts a new one or adds a point to it while
     * m_MeasuringOn is set.
     */
    protected Length2D m_CurrentLength = null;
    protected Angle2D  m_CurrentAngle  = null;
    protected Text2D   m_CurrentText   = null;
    protected ROI2D    m_CurrentROI    = null;
       
    protected romexis_lib_imaging.tools.PointProjection m_AttachedPoint;    
    

    private int[] m_SagittalLines = new int[0];
    /**
     * Sagittal sections rebuilt by calcSagittalIntersections, ordered by rising 1-based position;
     * paintSagittals draws every section in it.
     */
    private Vector<SagittalSection> m_SagittalLineCache = new Vector<SagittalSection>();
    /**
     * Current sagittal slice, compared with the unrotated spline x values to find crossing
     * columns.
     */
    private int m_SagittalSlice;
    /**
     * Sagittal grid size and focused index from the PS grid, and the spacing between sagittal
     * slices in data pixels.
     */
    protected int m_VisibleSagittalCnt;
    protected int m_FocusSagittal;
    protected double m_SagittalDistance;
        
    /**
     * Label drawn in the upper right corner; setOrientation chooses R or L from the spline
     * direction.
     */
    protected String m_OrientationLabel = "L";

    /**
     * Two-decimal number format kept with the panel's display settings.
     */
    protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

    /**
     * Annotations shown on this panel; the annotation handler replaces them with the lists the
     * annotation controller returns for m_Slice, and new drawings are added directly.
     */
    protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
    protected Vector<Angle2D > m_Angles  = new Vector<Angle2D>();
    protected Vector<Text2D  > m_Texts   = new Vector<Text2D>();
    protected Vector<ROI2D   > m_ROIs    = new Vector<ROI2D>();

    /**
     * Overlay the annotations are drawn on; paintAccessories points it to m_OrigPlanImage before
     * drawing.
     */
    protected java.awt.image.BufferedImage m_PlanImage;
    
    /**
     * Key of the module this panel belongs to; compared with event keys and passed to the
     * controllers with every new annotation.
     */
    protected String m_ModuleKey;
    
    /**
     * HU value under the pointer, set by handleMouseMove; -1000 when the pointer is outside the
     * data.
     */
    protected int m_HU;

    /** depth range of the slices */
    protected int m_DepthRange = 99;
        
    /**
     * m_Position is this panel's offset from the focused panel, and m_Focus and m_VisibleCnt come
     * from the module grid; m_Focus + m_Position + 1 is the ordinal drawn on the panel.
     */
    protected boolean m_Selected = false;
    protected int m_Position;
    protected int m_FullRangePosition = 0;
    protected int m_Focus;
    protected int m_VisibleCnt;

    /**
     * Grid index of the highlighted axial or sagittal line, -1 for none; a line with a matching
     * index is drawn white.
     */
    protected int m_HighlightedAxial = -1;
    protected int m_HighlightedSagittal = -1;

    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Cursor shown while an object is grabbed, with its hot spot at (16, 16).
     */
    protected static final Cursor handCursor = torrotor.res.ResImg3D.getCursor("hand.gif", new Point (16, 16));

    /**
     * When set, paint draws an inverted version of the cached composite.
     */
    protected boolean m_Quickshot = false;

    /** whether the tool popup menu may be shown */
    protected boolean m_AllowToolPop = true;
    
    /** don't pop up tool menu */
    protected boolean m_DontPop = false;

    /**
     * Cached panel-size picture of m_Image plus rulers. Any change to zoom, scale, rulers, clear
     * view or the image sets it to null so the next paint rebuilds it.
     */
    BufferedImage m_ScaleCopy;

    /**
     * Stores the collaborators and starts with the full cube height as data range; the image stays
     * empty until generate supplies the spline and geometry. The listeners installed here send
     * each press first to the tool handler and fall back to object grabbing only when no tool took
     * it, and the wheel starts in zoom mode.
     */
    public PanoramicPanel(VoxelCube v, CubeOrientation orient,
                          AbstractUI container,
                          PanActionController controller,
                          java.awt.Color c,
                          java.awt.Color pc,
                          int position,
                          String moduleKey)
    {
        m_Controller      = controller;
        m_CubeContainer   = container;
        m_Cube            = v;
        m_Orientation     = orient;
        m_Color           = c;
        m_Position        = position;
        m_ModuleKey       = moduleKey;

        m_MinZ            = 0;
        // The exclusive top row; with m_MinZ at 0 the first height equals the cube's z size.
        m_MaxZ            = m_Cube.getSizeZ();

        m_Height      = m_MaxZ;
        
        setBackground(java.awt.Color.BLACK);
        
        addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mousePressed(final java.awt.event.MouseEvent me)
            {
            	// A tool press returns true and skips object grabbing, so while a drawing tool is
            	// active a press never moves an existing object.
            	if (handleMousePress(me)) return;
                
                handleModelessPress(me);
                
            }// end of mousePressed()

            public void mouseReleased(final java.awt.event.MouseEvent me)
            {            	
                
                // The release is handled before the popup so that a dropped object has already
                // cleared m_Attached when handlePopUp checks it.
                handleMouseRelease(me);
                
                // m_DontPop is set by every drag, so a right-button drag does not open the tool
                // menu; it is reset after each release.
                if (javax.swing.SwingUtilities.isRightMouseButton(me) &&
                	!m_DontPop)
                {
                    handlePopUp(me);
                }
                
                m_DontPop = false;
                
            }// end of mouseReleased()
            
            /**
             * on mouse entered.
             */
            @Override
            public void mouseEntered(final MouseEvent me)
            {
                // The controller is told this panel's grid index, m_Position + m_Focus, which is
                // the drawn ordinal minus one.
                m_MouseOn = true;
                m_Controller.setHighlitedPanorama(m_Position + m_Focus);
            }// end of mouseEntered()

            /**
             * on mouse exited.
             */
            @Override
            public void mouseExited(final java.awt.event.MouseEvent me)
            {
                m_MouseOn = false;
                // -1 tells the controller that no panorama is highlighted any more.
                m_Controller.setHighlitedPanorama(-1);
                repaint();
            }// end of mouseExited()
            
        });// end of addMouseListener()
        
        addMouseMotionListener (new java.awt.event.MouseMotionAdapter()
        {
            public void mouseMoved(final java.awt.event.MouseEvent me)
            {
                handleMouseMove(me);
            }
            
            @Override
            public void mouseDragged(final MouseEvent me)
            {
            	// Any drag, with any button, suppresses the popup on the following release.
            	m_DontPop = true;
                
                handleMouseDrag(me);
            }// end of mouseDragged()
            
        }// end of java.awt.event.MouseMotionAdapter()
        );
                        
        setZoomMode();

    }// end of PanoramicPanel() constructor
    
    
	/**
	 * mouse moved: updates the HU value under the cursor.
	 */
    public void handleMouseMove(java.awt.event.MouseEvent e)
    {
        // Samples the HU under the pointer: the screen x picks a spline column, the screen y
        // becomes a z row, and the controller rotates that point into cube space before the cube
        // is asked for the value. Example: offsets 10, scale 2 and m_MinZ 50 map pixel (30, 20) to
        // column 10 and row 55.
        if ((m_Cube == null) || (m_SplineVec == null))
        {
            return;
        }

        java.awt.Point pnt = e.getPoint();
        
        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor );
        int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor ) + m_MinZ;
        
        // The m_MouseOn flag and the bounds keep the column inside the spline and the row inside
        // the data range; any other position shows -1000.
        if (m_MouseOn && x>=0 && x<m_SplineVec.size() && y>=m_MinZ && y < m_MaxZ)
        {
            Vec3 vec3 = m_SplineVec.get(x)[0];            
            
            RxPoint3d rotatedPnt = m_Controller.rotatePoint(new RxPoint3d(vec3.x, vec3.y, y));

            m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
            
            repaint();
        }
        else
        {
            m_HU = -1000;
            repaint();
        }
    }// end of handleMouseMove()

    
	/**
	 * mouse pressed.
	 */
    public boolean handleMousePress(java.awt.event.MouseEvent e)
    {
        // Dispatches a press by m_CurrentActionMode and returns true when a tool took it,
        // including presses outside the spline columns in length and angle mode, so the caller
        // does not fall back to object grabbing there. Coordinates stay fractional; intX is
        // rounded only for the column check.
        boolean inGear = false;

        java.awt.Point pnt = e.getPoint();
        
        double x = (pnt.x - m_Xoffset) / m_ScaleFactor;
        double y = (pnt.y - m_Yoffset) / m_ScaleFactor + m_MinZ;
        
        int intX = (int) (x + 0.5);

        // Length mode: the first press creates and registers the length, later presses append
        // points, and a right click or double click hands it to the controller and ends the
        // drawing.
        if (m_CurrentActionMode == 3)
        {
            if (intX < 0 || intX >= m_SplineVecRotated.size()) return true;
            
            if (m_MeasuringOn)
            {   // forced termination: mouse button 2 or double click
                if (javax.swing.SwingUtilities.isRightMouseButton(e) ||
                    (e.getClickCount() > 1)
                   )
                {
                    // Clearing the flag after storing makes the next press start a new length.
                    m_Controller.storeLength();
                    m_MeasuringOn = false;
                }
                else
                {   // always add point
                    m_CurrentLength.addPoint(x, y, null);
                }
                
            }
            else
            {   // length
                // The new object gets the data dimensions and m_MinZ so it can relate data rows to
                // the overlay; it is added to m_Lengths at once so paint shows it while it is
                // being drawn.
                m_CurrentLength = m_Controller.newLength(m_ModuleKey,
                		                                 m_Slice);
                m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
                m_CurrentLength.addPoint(x, y, null);
                
                m_Lengths.add(m_CurrentLength);
                
                m_MeasuringOn = true;
            }

            repaint();
            
            inGear = true;
        }
        else if (m_CurrentActionMode == 2)
        {
            if (intX < 0 || intX >= m_SplineVecRotated.size()) return true;
            
            if (m_MeasuringOn)
            {
                m_CurrentAngle.addPoint(x, y, null);
            }
            else
            {   // angle
                m_CurrentAngle = m_Controller.newAngle(m_ModuleKey,
                		                               m_Slice);
                m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
                m_CurrentAngle.addPoint(x, y, null);
                
                m_Angles.add(m_CurrentAngle);
                
                m_MeasuringOn = true;
            }

            repaint();
            
            inGear = true;
        }// end of if {angle measure}
        else if (m_CurrentActionMode == 5 ||
        		 m_CurrentActionMode == 4)
        {
            // Both text modes open the input dialog only for presses inside the data area; the
            // press returns true wherever it lands.
            if (x >= 0 && x < m_Width &&
                y >= m_MinZ && y < m_MinZ + m_Height)
            {
                String[] vals = null;

                String inputs  = new String();
                
                String input = (String) javax.swing.JOptionPane.showInputDialog(
                                   this,null, ImagingLabels.L_AnnotationText,
                                   javax.swing.JOptionPane.INFORMATION_MESSAGE,
                                   null,vals,inputs);

                // A cancelled dialog, an empty string or whitespace alone creates nothing.
                if (input != null && !input.trim().equals(""))
                {
                    // Mode 4 creates text type 5 and mode 5 type 6; the store call receives
                    // whether mode 4 was active.
                    m_CurrentText = m_Controller.newText(m_ModuleKey,
                    		                             m_Slice,
                    		                             (m_CurrentActionMode == 4) ? 5 : 6);

                    m_CurrentText.setValue(input);
                    m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
                    m_CurrentText.addPoint(x, y, null);

                    m_Controller.storeText(m_CurrentActionMode == 4);
                }

                repaint();
            }
            
            inGear = true;
        }
        else if (m_CurrentActionMode == 6 ||
                 m_CurrentActionMode == 7)
        {
            if (m_MeasuringOn)
            {
                m_CurrentROI.addPoint(x, y);
            }
            else
            {                
                m_CurrentROI = m_Controller.new2DROI(m_ModuleKey, m_Slice,
                                                     (m_CurrentActionMode == 6) ? 7 : 8);
                m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
                m_CurrentROI.addPoint(x, y);
                
                m_ROIs.add(m_CurrentROI);

                m_MeasuringOn = true;
            }

            repaint();
            
            inGear = true;
        }// end of if {ROI}
        
        return inGear;
    }// end of handleMousePress()

    
    
	/**
     * handle mouse event when in no action mode.
     * and probably for dragging of object
	 */
    public boolean handleModelessPress(java.awt.event.MouseEvent e)
    {
        // Works in panel pixels minus the offsets, not divided by the scale; the models' contains
        // receives the scale and m_MinZ. A double click on the already attached object opens its
        // editor, otherwise the press looks for an object under the point and shows the hand
        // cursor when one is grabbed.
        boolean inGear = false;
        
        java.awt.Point pnt = e.getPoint();
        
        pnt.x -= m_Xoffset;
        pnt.y -= m_Yoffset;
        
        // try if user wants to edit an object
        if (m_AttachedObject != null &&
            m_AttachedObject.contains(pnt,
                                      m_ScaleFactor,
                                      m_MinZ) &&
            e.getClickCount() > 1)
        {

            // The object is detached and the panel repainted before the modal dialog opens.
            m_AttachedObject.setAttached(false);

            repaint();
            
            // open dialog
            openDialog(javax.swing.SwingUtilities.isRightMouseButton(e));
            
            inGear = true;
        } else
        {
            // activateObject sets m_Attached when an object contains the point, which is then
            // checked here.
            activateObject(pnt, true);

            if (m_Attached)
            {   // handle cursor
                setCursor(handCursor);

                inGear = true;
            }// end of if {attached?}
        }
        
        return inGear;
    }// end of handleModelessPress()
    
    
    /**
	 *  popup dialog to edit the currently attached object.
	 */
    public void openDialog(boolean right)
    {
        // Only text types 5 and 6 have an editor: the dialog is prefilled with the current value,
        // and any non-null result replaces the value and is passed to the controller's text move
        // call. The right-button flag is not used for the choice.
        int type = m_AttachedObject.getType();

        if (type == 6 ||
            type == 5)
        {
            String[] vals = null;

            String inputs  = ((Text2D) m_AttachedObject).getValue();

            String input = (String) javax.swing.JOptionPane.showInputDialog(
                               this,null, ImagingLabels.L_AnnotationText,
                               javax.swing.JOptionPane.INFORMATION_MESSAGE,
                               null,vals,inputs);

            // Unlike creating a text, editing accepts an empty string; only a cancelled dialog
            // keeps the old value.
            if (input != null)
            {
                ((Text2D) m_AttachedObject).setValue(input);
                m_Controller.moveText((Text2D) m_AttachedObject);
            }
        }
    }// end of openDialog()
    

	/**
     * activate object and return it.
     * finds an object containing the point and activates it.
	 */
    public Length2D activateObject(java.awt.Point pnt,
                                   boolean activate)
    {
        // Walks lengths, angles, texts and ROIs in that order, all handled as Length2D. A
        // contained object with nonzero getMovement becomes the pick at once and every later
        // object is deactivated; otherwise each contained object replaces the pick, so the last
        // one wins. Objects not containing the point are deactivated on the way. Only with
        // activate true is the pick activated and attached.
        boolean targetFound = false;
        
        Length2D targetModel = null;
        
        for (Length2D m : m_Lengths)
        {
            if (targetFound)
            {
                m.setActivated(false);
                continue;
            }
            
            if (m.contains(pnt,
                           m_ScaleFactor, m_MinZ))
            {
                
                // A nonzero movement marks the object the press grabbed, so from here on the loops
                // only deactivate.
                if (m.getMovement() != 0)
                {
                    targetFound = true;
                    targetModel = m;
                    continue;
                }
                
                // Both branches assign the current object, so the frame-distance check leaves the
                // result unchanged.
                if (targetModel != null &&
                    targetModel.getMinFrameDistance() > m.getMinFrameDistance())
                {
                    targetModel = m;
                    continue;
                }
                
                targetModel = m;
            }
            else
            {   // not contained
                m.setActivated(false);
            }
        }// end of for {lengths}
        
        // Same selection rule for angles; an object found among lengths stops selection here too.
        for (Length2D m : m_Angles)
        {
            if (targetFound)
            {
                m.setActivated(false);
                continue;
            }
            
            if (m.contains(pnt,
                           m_ScaleFactor, m_MinZ))
            {
                
                if (m.getMovement() != 0)
                {
                    targetFound = true;
                    targetModel = m;
                    continue;
                }
                
                if (targetModel != null &&
                    targetModel.getMinFrameDistance() > m.getMinFrameDistance())
                {
                    targetModel = m;
                    continue;
                }
                
                targetModel = m;
            }
            else
            {   // not contained
                m.setActivated(false);
            }
        }// end of for {angles}
        
        
        // Same rule for texts.
        for (Text2D m : m_Texts)
        {
            if (targetFound)
            {
                m.setActivated(false);
                continue;
            }
            
            if (m.contains(pnt,
                           m_ScaleFactor, m_MinZ))
            {
                
                if (m.getMovement() != 0)
                {
                    targetFound = true;
                    targetModel = m;
                    continue;
                }
                
                if (targetModel != null &&
                    targetModel.getMinFrameDistance() > m.getMinFrameDistance())
                {
                    targetModel = m;
                    continue;
                }
                
                targetModel = m;
            }
            else
            {   // not contained
                m.setActivated(false);
            }
        }// end of for {texts}


        // Same rule for ROIs, the last list searched.
        for (ROI2D m : m_ROIs)
        {
            if (targetFound)
            {
                m.setActivated(false);
                continue;
            }
            
            if (m.contains(pnt,
                           m_ScaleFactor, m_MinZ))
            {
                
                if (m.getMovement() != 0)
                {
                    targetFound = true;
                    targetModel = m;
                    continue;
                }
                
                if (targetModel != null &&
                    targetModel.getMinFrameDistance() > m.getMinFrameDistance())
                {
                    targetModel = m;
                    continue;
                }
                
                targetModel = m;
            }
            else
            {   // not contained
                m.setActivated(false);
            }
        }// end of for {ROIs}

        if (activate && targetModel != null)
        {
            targetModel.setActivated(true);
            
            // set null
            m_CubeContainer.setCurrentModel2D(null);
            // With m_Attached set, handleMouseDrag moves this object and handleMouseRelease
            // reports the move.
            m_AttachedObject = targetModel;
            m_Attached = true;
    
            repaint();
        }

        // Runs even with activate false or no hit, so a miss leaves the container without a
        // current model.
        m_CubeContainer.setCurrentModel2D(targetModel);
        
        return targetModel;
    }// end of activateObject()


    /**
     * right click popup menu
     */
    public void handlePopUp(java.awt.event.MouseEvent me)
    {
        // The container's tool menu opens at the press point converted to screen coordinates, but
        // not while an object is attached or after event 63 disabled it.
        if (!m_Attached && m_AllowToolPop)
        {
            java.awt.Point p = me.getPoint();
            
            javax.swing.SwingUtilities.convertPointToScreen(p, this);
            
            m_CubeContainer.showPopup(p);
        }
    }// end of handlePopUp()

    
    
 
	/**
     * handle mouse drag.
	 */
    public void handleMouseDrag(java.awt.event.MouseEvent e)
    {
        // Drags update the last point of the object being drawn, or move an attached object when
        // no drawing mode applies. Unlike presses, the coordinates are truncated to whole data
        // samples, with m_MinZ added to y.
        java.awt.Point pnt = e.getPoint();
        
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor );
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor ) + m_MinZ;
        
        int intX = (int) (pnt.x + 0.5);
        
        if (m_CurrentActionMode == 3 &&
            m_CurrentLength != null)
        {
            // Outside the spline columns the drag is ignored and the last point stays where it
            // was.
            if (intX < 0 || intX >= m_SplineVecRotated.size()) return;

            m_CurrentLength.replaceLastPnt(pnt);

            repaint();
        }
        else if (m_CurrentActionMode == 2 &&
        		 m_CurrentAngle != null)
        {
            if (intX < 0 || intX >= m_SplineVecRotated.size()) return;

            m_CurrentAngle.replaceLastPnt(pnt);

            repaint();
        }// end of if {angle measure}
        else if (m_CurrentActionMode == 6 ||
                 m_CurrentActionMode == 7)
        {
            // ROI drags act on m_CurrentROI set by the preceding press in an ROI mode.
            m_CurrentROI.replaceLastPnt(pnt);

            repaint();
        }// end of if {ROI}
        else if (m_Attached && m_AttachedObject != null)
        {
            // m_Drag records the movement until the next release clears it.
            m_Drag = true;
            
            m_AttachedObject.move(pnt);

            repaint();
        }// end of if {movement?}
        
    }// end of handleMouseDrag()

    
    
    /**
	 * handles mouse release.
	 */
    public void handleMouseRelease(java.awt.event.MouseEvent e)
    {
        // Finishes a drawing when its object reports completion, otherwise passes a moved attached
        // object to the controller by its type. m_Attached and m_Drag are cleared at the end of
        // every release.
        if (m_CurrentActionMode == 2)
        {
            if (m_CurrentAngle != null &&
                m_CurrentAngle.done())
            {   // done
                m_Controller.storeAngle();

                m_MeasuringOn = false;

                repaint();
            }
        } else if (m_CurrentActionMode == 3 &&
        		   !m_PolyLength &&
        		   m_CurrentLength != null)
        {
            // Two control points end a simple length, so press, drag and release draw one segment;
            // polylines wait for the right click or double click handled on press.
            if (m_CurrentLength.getCtrlCnt() == 2)
            {
                m_Controller.storeLength();
                m_MeasuringOn = false;
            }
        } else if (m_CurrentActionMode == 6 ||
                   m_CurrentActionMode == 7)
        {
            if (m_CurrentROI.done())
            {   // done
                // Statistics are computed before storing, so the stored ROI carries mean,
                // deviation, min and max.
                calculateHUStatistics(m_CurrentROI);                
                
                m_Controller.storeROI(m_CurrentActionMode == 6);
                m_MeasuringOn = false;
            }
        } else if (m_Attached)
        {
            if (m_AttachedObject.moved())
            {   // object was moved
                // The type picks the controller call: 3 length, 4 angle, 5 and 6 text, 7 and 8
                // ROI; other types are only detached.
                int type = m_AttachedObject.getType();

                if (type == 3)
                {
                    m_Controller.moveLength((Length2D) m_AttachedObject);
                }
                else if (type == 4)
                {
                    m_Controller.moveAngle((Angle2D) m_AttachedObject);
                }
                else if (type == 5 ||
                         type == 6)
                {
                    m_Controller.moveText((Text2D) m_AttachedObject);
                }
                else if (type == 7 ||
                         type == 8)
                {
                    // statistics are recalculated unless the movement type is 2
                    if (m_AttachedObject.getMovement() != 2)
                    {
                        calculateHUStatistics((ROI2D) m_AttachedObject);
                    }
                    
                    m_Controller.moveROI((ROI2D)m_AttachedObject);
                }
            }// end of if {moved?}
            
            // Detaching and restoring the default cursor happen whether or not the object moved.
            m_AttachedObject.setAttached(false);
            setCursor(DEFAULT_CURSOR);
            
            repaint();
        }// end of if {attached}
            
        m_Attached = false;
        m_Drag = false;
        
    }// end of handleMouseRelease()

 
    public void setSagittalSlice(final int slice)
    {
        // The slice is stored even without data; crossings and repaint wait until the cube has
        // data.
        m_SagittalSlice = slice;

        if (m_Cube.dataAvailable())
        {
            calcSagittalIntersections();
            repaint();
        }
    }// end of setSagittalSlice()


    /** Set the Height to the basic value */
    public void setDefaultSize ()
    {
        // Only the height is reset to the cube's full z size; m_MinZ keeps its value before the
        // refit.
        m_Height = m_Cube.getSizeZ();

        setScale ();
    }// end of setDefaultSize ()


	private void setSlice(int s)
	{
		// Clamps to 0..m_DepthRange; with the default 99, a request of 120 shows slice 99 and -3
		// shows 0.
		if (s < 0) s = 0;
		if (s > m_DepthRange) s = m_DepthRange;

        m_Slice = s;
	}// end of setSlice()

    /** sets the scale in "ZoomMode" according to the size of the panel */
     public boolean setScale()
     {
        // Fits the data into the panel: scales for both axes come from the zoomed panel size minus
        // twice the border, and the smaller one is taken so the whole image fits at zoom 1.
        // Example: panel 800x400, zoom 1, border 1 and data 500x200 give 1.596 and 1.99, so the
        // scale is 1.596. Returns true only when the factor changed; panels of 10 pixels or less
        // in either direction keep everything.
        double oldscale = m_ScaleFactor;
        boolean scaleChanged = false;
        double ox, oy;
        int sizey, sizex, spacex, spacey;

        java.awt.Dimension size = getSize ();
        if ((size.getHeight () > 10) &&
            (size.getWidth  () > 10))
        {
            double wscale = (size.width * m_ZoomFactor - 2 *BORDER) / m_Width;
            double hscale = (size.height * m_ZoomFactor - 2 *BORDER) / m_Height;

            // Equal scales take hscale; in every case the smaller value wins.
            if (wscale >= hscale)
            {
                if (m_ScaleFactor != hscale)
                {
                    m_ScaleFactor = hscale;
                    scaleChanged = true;
                }
            } else
            {
                if (m_ScaleFactor != wscale)
                {
                    m_ScaleFactor = wscale;
                    scaleChanged = true;
                }
            }

            // position the image in the panel
            if (m_WheelZoomCenterX >= 0)
            {
                // ox and oy are how far the remembered data point moves on screen between old and
                // new scale; taking them off the offsets keeps that point under the pointer.
                ox = m_WheelZoomCenterX * m_ScaleFactor -
                     m_WheelZoomCenterX * oldscale;

                oy = m_WheelZoomCenterY * m_ScaleFactor -
                     m_WheelZoomCenterY * oldscale;

                spacex = size.width - 2 * BORDER;
                spacey = size.height - 2 * BORDER;

                sizex = (int) (m_Width * m_ScaleFactor);
                sizey = (int) (m_Height * m_ScaleFactor);

                // An image narrower than the free space is centered on this axis instead.
                if (sizex < spacex)
                {
                    m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2
                                 + BORDER;
                }
                else
                {
                    // A wider image is shifted by the zoom movement, then clamped: a positive
                    // offset is reset to 0 so no gap shows at the left, and an offset that leaves
                    // a gap at the right is raised until the image's right edge meets the free
                    // space's edge.
                    m_Xoffset = (int) (m_Xoffset - ox);

                    if (m_Xoffset < 0)
                    {
                        if (sizex + m_Xoffset < spacex)
                        {
                            m_Xoffset += spacex - (sizex + m_Xoffset);
                        }
                    }
                    else
                    {
                        m_Xoffset = 0;
                    }
                }

                // The same centering or shift-and-clamp is applied to the vertical axis.
                if (sizey < spacey)
                {
                    m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2
                             + BORDER;
                }
                else
                {
                    m_Yoffset = (int) (m_Yoffset - oy);

                    if (m_Yoffset < 0)
                    {
                        if (sizey + m_Yoffset < spacey)
                        {
                            m_Yoffset += spacey - (sizey + m_Yoffset);
                        }
                    }
                    else
                    {
                        m_Yoffset = 0;
                    }
                }
            }
            else
            {
                // Before any wheel zoom the image is centered. Example: panel width 800, border 1,
                // data width 500 at scale 1.596 give (800 - 2 - 798) / 2 + 1 = 1.
                m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2
                             + BORDER;
                m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2
                         + BORDER;
            }
         }

        return scaleChanged;
    }// end of setScale()


    public void setSelected(boolean selected, boolean generationState)
    {
        // m_Selected gates the generation and quickshot events, m_GenerationState gates every
        // rebuild.
        m_Selected = selected;
        m_GenerationState = generationState;
    }// end of setSelected()


    /**
     * regenerate panoramic panel from the given data
     */
    protected void generate(Object source, boolean regen)
    {
        // Full rebuild from a SliceControllerPan source: reads pixel size, thickness, sampling,
        // grid, data range and slice geometry, then recomputes sagittal crossings, orientation and
        // scale with the zoom reset to 1, and marks the cached samples stale. The image is rebuilt
        // only when regen is true; the pending flag is cleared in both cases.
        SliceControllerPan sc = (SliceControllerPan) source;

        // The pixel size is read first because every mm value below is divided by it.
        m_PixelSize_mm    = sc.getPixelSize();

        m_Thickness = sc.getPanoramicThickness();
        m_PointsPerPixel = sc.getPointsPerVoxel();
            
        m_Distance_mm    = sc.getPanoramicDistance();

         // The data range is read before the axial row, which is stored relative to m_MinZ.
         m_MinZ   = sc.getDataRangeMin();
         m_MaxZ   = sc.getDataRangeMax();
         m_Height = m_MaxZ - m_MinZ;
         
         SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
         m_Focus    = g.getFocus();
         m_VisibleCnt = g.getPanelCnt();

         m_FocusSlice = sc.getCurrentPanoramic();         
         // This panel's slice is the focus plus its position times the panel spacing in pixels,
         // rounded by adding 0.5 and truncating. Example: focus 40, position -1, spacing 2 mm and
         // pixel 0.25 mm give 40 + (int)(-7.5) = 33, since the cast truncates toward zero.
         setSlice (m_FocusSlice + ((int) (m_Position * (m_Distance_mm / m_PixelSize_mm) + 0.5)));

        // Width and splines are fetched after setSlice so they belong to the clamped slice.
        m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
        m_Width = sc.getPanoramicWidth(m_Slice);

         m_SplineVec = sc.getVec3Spline(m_Slice);
         m_SplineCnt = sc.getSplineCount();

         m_AxialSlice  = sc.getCurrentAxial() - m_MinZ;
         m_AxialDistance  = sc.getAxialDistance() / m_PixelSize_mm;

         m_SagittalSlice  = sc.getCurrentSagittal();
         m_SagittalDistance  = sc.getSagittalDistance() / m_PixelSize_mm;
         // Needs m_SplineVec and the sagittal values read just above.
         calcSagittalIntersections();

         setOrientation();

         // Each full rebuild starts at zoom 1; setScale then fits the image to the panel.
         m_ZoomFactor = 1;
         
         setScale();

        // Makes getSliceAsBufferedImage sample the cube again instead of reusing old samples.
        m_OldDataInvalid = true;

        if (regen)
        {
            regenerate(true, false);
        }

        m_SliceGenerationNeeded = false;
    }// end of generate()

    /**
     * For each visible sagittal slice, finds the spline columns whose unrotated x lies within 1 of
     * that slice and merges neighbouring columns into one line each. Slices up to the focus lie
     * below the current one in steps of the rounded distance, later slices above it, each with a
     * 1-based grid position. With no spline the previous cache is kept.
     */
    protected void calcSagittalIntersections()
    {
        if ((m_SplineVec == null) ||
            (m_SplineVec.size () == 0))
        {
            return;
        }

        int s, i;
        int sagittalLines[];
        int slice;

        Vec3 pnt;
        Vector<Integer> tmp = new Vector<Integer>();
        // calculate lines for sagittal slices up to the focus
        m_SagittalLineCache = new Vector<SagittalSection>();

        for (s = 0; s < m_FocusSagittal+1; s++)
        {
            // Example: current slice 120 and distance 9.6, rounded to 10, give slices 120, 110 and
            // 100 for s = 0, 1, 2, with positions focus+1, focus and focus-1.
            slice = (m_SagittalSlice - s * (int) (m_SagittalDistance + 0.5));

            SagittalSection sagSec = new SagittalSection(slice, m_FocusSagittal - s + 1);

            for (i=0; i<m_SplineVec.size(); i++)
            {
                pnt = m_SplineVec.get (i)[0];

                // add entry if it lies on the sagittal slice
                if ((Math.abs (pnt.x - slice) < 1.0))
                {
                    tmp.add (new Integer(i));
                }
            }


            // A run of neighbouring columns comes from one crossing; merging it leaves one line
            // per crossing.
            tmp = optimizeLines(tmp);
            sagittalLines = new int[tmp.size()];

            for (i=0; i<tmp.size (); i++)
            {
                sagittalLines[i] = tmp.get (i).intValue ();
            }

            sagSec.setSagittalLines (sagittalLines);
            // Inserting at the front keeps the cache in rising position order, because s counts
            // away from the focus.
            m_SagittalLineCache.add (0, sagSec);

            // The same list collects the next slice's columns, so it is emptied here.
            tmp.clear ();
        }// end of for

        // calculate lines for next sagittal slices
        int nextCnt = m_VisibleSagittalCnt - m_FocusSagittal;

        // Sections after the focus: with 5 visible and focus 2, s runs 1 and 2 for positions 4 and
        // 5.
        for (s = 1; s < nextCnt; s++)
        {
            slice = m_SagittalSlice  + s * (int) (m_SagittalDistance + 0.5);

            SagittalSection sagSec = new SagittalSection(slice, m_FocusSagittal + s + 1);

            for (i=0; i<m_SplineVec.size(); i++)
            {
                pnt = m_SplineVec.get (i)[0];

                // add entry if it lies on the sagittal slice
                if (Math.abs(pnt.x - slice) < 1.0)
                {
                    tmp.add (new Integer(i));
                }
            }

            tmp = optimizeLines(tmp);
            sagittalLines = new int[tmp.size()];

            for (i=0; i<tmp.size (); i++)
            {
                sagittalLines[i] = tmp.get (i).intValue ();
            }

            sagSec.setSagittalLines (sagittalLines);
            m_SagittalLineCache.add (sagSec);

            tmp.clear ();
        }
    }// end of calcSagittalIntersections()

	protected void setOrientation()
	{
        // Compares the left angles of the first and last rotated spline points measured around the
        // orientation center: when the first is not larger the label becomes R, otherwise L. The
        // list needs at least one entry.
        if (m_SplineVecRotated != null)
        {
            Vec3 first = m_SplineVecRotated.get(0)[0];
            Vec3 last  = m_SplineVecRotated.get(m_SplineVecRotated.size()-1)[0];

            // compensate for center
            Vec3 center = m_Orientation.getCenter();

            first = first.sub(center);
            last  = last.sub(center);

            double fAngle = m_Orientation.getLeftAngle(first);

            double lAngle = m_Orientation.getLeftAngle(last);

            if (fAngle <= lAngle)
            {
                m_OrientationLabel = "R";
            }
            else
            {
                m_OrientationLabel = "L";
            }
        }// end of if {points valid?}
	}// end of setOrientation()

    private Vector<Integer> optimizeLines(Vector<Integer> lines)
    {
        // Collapses runs of indices that differ by at most 1 from their predecessor into their
        // integer average. Example: 10, 11, 12, 40, 41 gives 33 / 3 = 11 and 81 / 2 = 40. A null
        // or empty list gives a new empty list, and a one-element list is returned as it is.
        Vector<Integer> optimalLines = new Vector<Integer>();

        if (lines == null ||
            lines.size () == 0)
        {
            return optimalLines;
        }


        if (lines.size() == 1) return lines;

        int current;

        int previous = lines.get (0).intValue ();

        int average = previous;
        int value, cnt = 1;

        // merge runs of adjacent indices into their average
        for (int i=1; i<lines.size (); i++)
        {
            value = lines.get(i).intValue ();

            // A gap larger than 1 closes the current run and starts a new one at this value.
            if (value != previous+1 &&
                value != previous-1 &&
                value != previous)
            {
                current = average / cnt;
                optimalLines.add (new Integer (current));
                average = value;
                cnt = 1;
            }
            else
            {
             average += value;
             cnt++;
            }

            previous = value;
        }// end of for

        // The last run is only closed after the loop.
        optimalLines.add (new Integer (average / cnt));

        return optimalLines;
    }// end of optimizeLines()

    public void actionModeChangePerformed(final ActionModeChangeEvent event)
    {
        // Maps action event ids to tool modes, view flags, wheel mode and generation state, and
        // repaints after every event. Switching a tool on sets its mode and the select cursor;
        // switching it off returns to mode 0 and the default cursor.
        int id = event.getID();
        boolean on = event.on();

        // Id 24 drives length mode 3, and event.mode() decides whether lengths are drawn as
        // polylines.
        if (id == 24)
        {
            if (on)
            {
                setCursor(ResImg.getCursor ( "c_select_object.gif"));
                m_CurrentActionMode = 3;
            }
            else
            {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }
            
            m_PolyLength = event.mode(); // drawn as polyline
        }// end of if {length?}
        else if (id == 23)
        {
            if (on)
            {
                setCursor(ResImg.getCursor ( "c_select_object.gif"));
                m_CurrentActionMode = 2;
            }
            else
            {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }
        }// end of if {angle?}
        else if (id == 62)
        {
            if (on)
            {
                setCursor(ResImg.getCursor ( "c_select_object.gif"));
                m_CurrentActionMode = 5;
            }
            else
            {
                setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;
            }

            // Text and ROI switches end any drawing in progress so the next press starts a new
            // object.
            m_MeasuringOn = false;

            repaint();
        }
        else if (id == 61)
        {
            if (on)
            {
            	setCursor(ResImg.getCursor ( "c_select_object.gif"));
                m_CurrentActionMode = 4;
            }
            else
            {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }

            m_MeasuringOn = false;

            repaint();
        }// end of if {annotation?}
        else if (id == 64)
        {
            if (on)
            {
                setCursor(ResImg.getCursor ( "c_select_object.gif"));
                m_CurrentActionMode = 6;
            }
            else
            {
                setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;
            }

            m_MeasuringOn = false;

            repaint();
        }// end of if {area?}
        else if (id == 65)
        {
            if (on)
            {
                setCursor(ResImg.getCursor ( "c_select_object.gif"));
                m_CurrentActionMode = 7;
            }
            else
            {
                setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;
            }

            m_MeasuringOn = false;

            repaint();
        }// end of if {ellipse?}
        else if (id == 32 ||
                 id == 27)
        {
            // These ids drop the tool without changing the cursor and deactivate the attached
            // object.
            m_CurrentActionMode = 0;
            
            // also deactivate the attached object
            if (m_AttachedObject != null)
            {
                m_AttachedObject.setActivated(false);
            }
        }
        else if (id == 11)
        {
            m_ShowSagittal = on;
        }
        else if (id == 34)
        {
            m_ShowAllSagittal = on;
        }
        else if (id == 13)
        {
            m_ShowHorizontal = on;
            // One switch controls both horizontal and axial lines.
            m_ShowAxial = on; // same
        }
        else if (id == 33)
        {
            m_ShowAllAxial = on;
        }
        else if (id == 9)
        {
            // Rulers are baked into m_ScaleCopy, so the cache is dropped whenever they are
            // toggled.
            m_ScaleCopy = null;
            m_ShowRulers = on;
        }
        else if (id == 17)
        {
            m_ShowNumbers = on;
        }
        else if (id == 20)
        {
            m_ScaleCopy = null;
            m_ClearView = on;

            // Entering clear view also leaves any tool mode.
            if (on)
            {
                m_CurrentActionMode = 0;
                setCursor(DEFAULT_CURSOR);
            }
        }// end of if {clear view ?}
        else if (id == 26)
        {
            // Switches the wheel between zoom and layer stepping.
            if (on)
            {
                setZoomMode();
            }
            else
            {
                setLayerAdjMode();
            }
        }
        else if (id == 31)
        {
            // Generation follows this event only on the selected panel.
            if (m_Selected)
            {
                m_GenerationState = on;
            }
        }// end of if {generate}
        else if (id == 58)
        {
            // Full-range printing concerns only the panel at position 0; turning it on also turns
            // generation on, turning it off resets the printed position.
            if (m_Position == 0)
            {
                if (on)
                {
                    m_GenerationState = on;
                }
                else
                {
                    m_FullRangePosition = 0;
                }

                m_FullRangePrint = on;
            }
        }
        else if (id == 60)
        {
            // Quickshot follows only on the selected panel of the event's module.
            if (m_Selected && m_ModuleKey.equals(event.getModuleKey()))
            {
                m_Quickshot = on;
            }
        }// end of if {quickshot}
        else if (id == 63)
        {
            m_AllowToolPop = on;
        }

        repaint();
    }
        
    /**
     * handles slice change events.
     */
    public void sliceChangePerformed(final SliceChangeEvent event)
    {
        // Refreshes the fields each controller event affects, then regenerates or repaints. While
        // m_GenerationState is false most branches only set m_SliceGenerationNeeded, which event
        // 38 later turns into a full generate. Every branch that reads data casts the event source
        // to SliceControllerPan.
        int id = event.getID();
        
        boolean changeOn = event.getChangeState();

        if (id == 38)
        {   // generate if a regeneration was postponed
            if (m_GenerationState && m_SliceGenerationNeeded)
            {
                generate(event.getSource(), true);
            }
        }
        else if (id == 5 || id == 16 || id == 6 || id == 27)
        {
            // For these ids an ongoing change only flags a later rebuild, and the panel catches up
            // when the change ends; a panel without generation does nothing here.
            if (m_GenerationState)
            {
                if (!changeOn)
                {
                    SliceControllerPan sc = (SliceControllerPan) event.getSource();

                    m_Thickness = sc.getPanoramicThickness();

                    m_PointsPerPixel = sc.getPointsPerVoxel();
                
                    m_Distance_mm = sc.getPanoramicDistance();
    
                    m_FocusSlice = sc.getCurrentPanoramic();
                    setSlice (m_FocusSlice + ((int) (m_Position * (m_Distance_mm / m_PixelSize_mm) + 0.5)));
    
                    m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                    m_Width = sc.getPanoramicWidth(m_Slice);
    
                    m_SplineVec = sc.getVec3Spline(m_Slice);
                    m_SplineCnt = sc.getSplineCount();
    
                    m_AxialSlice  = sc.getCurrentAxial() - m_MinZ;
                    m_AxialDistance  = sc.getAxialDistance() / m_PixelSize_mm;
    
                    m_SagittalSlice  = sc.getCurrentSagittal();
                    m_SagittalDistance  = sc.getSagittalDistance() / m_PixelSize_mm;
    
                    calcSagittalIntersections();

                    setOrientation();

                    // Id 6 keeps the user's zoom, the other ids reset it to 1.
                    if (id != 6)
                    {
                        m_ZoomFactor = 1;
                    }
                    setScale();
    
                    m_OldDataInvalid = true;
                    // changeOn is false in this branch, so the image is sampled with
                    // interpolation.
                    regenerate(!changeOn, false);
                }
                else
                {   // ensure regeneration
                    m_SliceGenerationNeeded = true;
                }
            }
        }
        else if (id == 0)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();

                if (changeOn)
                {   // while changing, only the panel at position 0 is updated
                    // During the change the image is sampled without interpolation and the
                    // sagittal crossings and spline count are left as they are.
                    if (m_Position == 0)
                    {
                        m_Thickness = sc.getPanoramicThickness();
                        m_PointsPerPixel = sc.getPointsPerVoxel();
                        m_Distance_mm = sc.getPanoramicDistance();

                        m_FocusSlice = sc.getCurrentPanoramic();
                        setSlice (m_FocusSlice + ((int) (m_Position * (m_Distance_mm / m_PixelSize_mm) + 0.5)));

                        m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                        m_Width = sc.getPanoramicWidth(m_Slice);

                        m_SplineVec = sc.getVec3Spline(m_Slice);

                        setScale();

                        m_OldDataInvalid = true;
                        regenerate(false, false);
                    }
                }
                else
                {
                    // When the change ends every generating panel refreshes with interpolation and
                    // new sagittal crossings.
                    m_Thickness = sc.getPanoramicThickness();
                    m_PointsPerPixel = sc.getPointsPerVoxel();
                    m_Distance_mm = sc.getPanoramicDistance();

                    m_FocusSlice = sc.getCurrentPanoramic();
                    setSlice (m_FocusSlice + ((int) (m_Position * (m_Distance_mm / m_PixelSize_mm) + 0.5)));

                    m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                    m_Width = sc.getPanoramicWidth(m_Slice);

                    m_SplineVec = sc.getVec3Spline(m_Slice);

                    calcSagittalIntersections();

                    setScale();

                    m_OldDataInvalid = true;
                    regenerate(true, false);
                }
            }
            else
            {   // ensure regeneration
                m_SliceGenerationNeeded = true;
            }
        }// end of if {panoramic slice changed}
        else if (id == 2)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();

                // An axial move only shifts cursor lines, so a repaint suffices.
                m_AxialSlice  = sc.getCurrentAxial() - m_MinZ;
                m_AxialDistance  = sc.getAxialDistance() / m_PixelSize_mm;

                repaint();
            }
            else
            {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 3)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();

                m_SagittalSlice  = sc.getCurrentSagittal();
                m_SagittalDistance  = sc.getSagittalDistance() / m_PixelSize_mm;
                calcSagittalIntersections();
                repaint();
            }
            else
            {
                m_SliceGenerationNeeded = true;
            }
        }
        else if (id == 17)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();

                // Data range change: the height and the relative axial row follow, and the zoom
                // resets.
                m_MinZ   = sc.getDataRangeMin();
                m_MaxZ   = sc.getDataRangeMax();
                m_Height = m_MaxZ - m_MinZ;

                m_AxialSlice  = sc.getCurrentAxial() - m_MinZ;
                m_AxialDistance  = sc.getAxialDistance() / m_PixelSize_mm;

                m_ZoomFactor = 1;
                setScale();

                m_OldDataInvalid = true;
                regenerate(true, false);
            }
            else
            {
                m_SliceGenerationNeeded = true;
            }
        }// end of if {data_range changed}
        else if (id == 18)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();


                // Read first, since the slice offset and all distances below divide by the pixel
                // size.
                m_PixelSize_mm    = sc.getPixelSize();

                m_Thickness = sc.getPanoramicThickness();


                m_PointsPerPixel = sc.getPointsPerVoxel();
                m_Distance_mm    = sc.getPanoramicDistance();

                m_FocusSlice = sc.getCurrentPanoramic();
                setSlice(m_FocusSlice + (int) (m_Position * (m_Distance_mm / m_PixelSize_mm) + 0.5));

                m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                m_Width = sc.getPanoramicWidth(m_Slice);

                m_SplineVec = sc.getVec3Spline(m_Slice);
                m_MinZ   = sc.getDataRangeMin();
                m_MaxZ   = sc.getDataRangeMax();
                m_Height = m_MaxZ - m_MinZ;

                m_AxialSlice  = sc.getCurrentAxial() - m_MinZ;
                m_AxialDistance  = sc.getAxialDistance() / m_PixelSize_mm;

                m_SagittalSlice  = sc.getCurrentSagittal();
                m_SagittalDistance  = sc.getSagittalDistance() / m_PixelSize_mm;
                calcSagittalIntersections();


                setOrientation();

                m_ZoomFactor = 1;
                setScale();

                m_OldDataInvalid = true;
                regenerate(true, false);
            }// end of if {generation on?}
            else
            {   // ensure regeneration
                m_SliceGenerationNeeded = true;
            }
        }// end of if {voxel size changed}
        else if (id == 19)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();
                // Only the rotated spline is refetched; width and unrotated spline stay.
                m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                setOrientation();

                m_OldDataInvalid = true;
                regenerate(true, false);
            }
            else
            {   // ensure regeneration
                m_SliceGenerationNeeded = true;
            }
        }// end of if {orientation changed}
        
        else if (id == 20)
        {
            // Data released: all image and buffer references are dropped and generation stays off
            // until an event turns it on again.
            m_Image = null;
            m_ScaleCopy = null;
            m_LastImage = null;
            m_PlanImage = null;

            m_OrigPlanImage = null;

            m_OldSliceBuffer = null;
            m_SliceBuffer = null;

            repaint();
            
            m_GenerationState = false;
        }// end of if {data released}
        
        else if (id == 21)
        {
            if (m_GenerationState)
            {
                // A sharpness change keeps the old samples and only redoes the sharpening.
                regenerate(true, true);
            }
            else
            {
                m_SliceGenerationNeeded = true;
            }
        }// end of if {sharpness changed}
        else if (id == 28)
        {
            // Zoom or resize: the cached composite is dropped, and a new image is made only when
            // the fitted scale changed.
            m_ScaleCopy = null;
            
            boolean scale = setScale();

            if (scale)
            {
                if (m_GenerationState)
                {
                    regenerate(true, true);
                }
                else
                {
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (m_GenerationState)
            {
                repaint();
            }// end of if {scaled?}
        }// end of if {zoom?}
        else if (id == 29)
        {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();

            String moduleKey = event.getKey();
                
            // Focus change in this module's grid: the slice is derived again from the new focus
            // and spacing.
            if (m_ModuleKey.equals(moduleKey))
            {
                if (m_GenerationState)
                {
                    SliceController.Grid g = sc.getPanelGrid(moduleKey);
                    m_Focus    = g.getFocus();
                    m_VisibleCnt = g.getPanelCnt();
    
                    m_Distance_mm    = sc.getPanoramicDistance();
    
                    m_FocusSlice = sc.getCurrentPanoramic();
    
                    setSlice (m_FocusSlice + ((int) (m_Position * (m_Distance_mm / m_PixelSize_mm) + 0.5)));
    
                    m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
                    m_Width = sc.getPanoramicWidth(m_Slice);
    
                    m_SplineVec = sc.getVec3Spline(m_Slice);
    
                    calcSagittalIntersections();
    
                    setScale();
    
                    regenerate(true, false);
                }
                else
                {   // ensure regeneration
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (moduleKey.equals("PA") &&
                     m_ModuleKey.equals("PP"))
            {
                SliceController.Grid g = sc.getPanelGrid(moduleKey);

                m_VisibleAxialCnt = g.getPanelCnt();
                m_FocusAxial    = g.getFocus();

                if (m_GenerationState)
                {
                    repaint();
                }
            }
            else if (moduleKey.equals("PS"))
            {
                SliceController.Grid g = sc.getPanelGrid(moduleKey);

                m_VisibleSagittalCnt = g.getPanelCnt();
                m_FocusSagittal    = g.getFocus();

                calcSagittalIntersections();


                if (m_GenerationState)
                {
                    repaint();
                }
            }
        }// end of if {focus changed}
        else if (13 == id)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();

                m_AxialDistance = sc.getAxialDistance() / m_PixelSize_mm;

                repaint();
            }
            else
            {
                m_SliceGenerationNeeded = true;
            }
        }// end of if {axial distance changed}
        else if (15 == id)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();

                m_SagittalDistance = sc.getSagittalDistance() / m_PixelSize_mm;
                calcSagittalIntersections();

                repaint();
            }
            else
            {
                m_SliceGenerationNeeded = true;
            }
        }// end of if {sagittal distance changed}
        else if (id == 37)
        {
            if (m_GenerationState)
            {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();
                
                boolean paint = false;
                
                // Highlights are taken only when more than one line of that kind is shown.
                if (m_VisibleAxialCnt > 1)
                {
                    m_HighlightedAxial = sc.getHighlitedAxial();
                    
                    paint = true;
                }
                
                if (m_VisibleSagittalCnt > 1)
                {
                    m_HighlightedSagittal = sc.getHighlitedSagittal();
                            
                    paint = true;
                }
                
                if (paint)
                {
                    repaint();
                }
            }
        }// end of if {highlight}
    }// end of sliceChangePerformed()
    
    
    /**
     * annotation change
     */
    public void annotationChangePerformed(final AnnotationChangeEvent event)
    {
        // Reloads annotation lists for m_Slice from the AnnotationController source. Id 9 concerns
        // all modules; the other ids act only when the event's module key matches. Without
        // generation the reload is postponed by setting m_AnnoGenerationNeeded, and a repaint
        // follows for generating panels.
        AnnotationController ac = (AnnotationController) event.getSource();
        
        String moduleKey = event.getModuleKey();

        int id = event.getID();
        
        // Id 9 reloads only when a reload was already pending; otherwise it records one.
        if (id == 9)
        {
            if (m_GenerationState &&
                m_AnnoGenerationNeeded)
            {
                m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                m_ROIs  = ac.getROIs(m_ModuleKey, m_Slice);
            }
            else
            {   // take note that annotations must be regenerated
                m_AnnoGenerationNeeded = true;
            }// end if {generation on?}
        }// end of if {all changed}
        else if (moduleKey.equals(m_ModuleKey))
        {
            // Ids 8 and 5 reload all four lists; ids 1 to 4 reload one list each.
            if (id == 8 || id == 5)
            {
                if (m_GenerationState)
                {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                    m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                    m_ROIs  = ac.getROIs(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }// end of if {all (module) changed}
            else if (id == 1)
            {   // angles
                if (m_GenerationState)
                {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }
            else if (id == 2)
            {   // lengths
                if (m_GenerationState)
                {
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }
            else if (id == 3)
            {   // texts
                if (m_GenerationState)
                {
                    m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }
            else if (id == 4)
            {   // ROIs
                if (m_GenerationState)
                {
                    m_ROIs  = ac.getROIs(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }
            else if (id == 7)
            {
                // Ids 7 and 6 also end a drawing in progress before reloading angles or lengths.
                m_MeasuringOn = false;
                if (m_GenerationState)
                {
                    m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }// end of if {stop measuring}
            else if (id == 6)
            {
                m_MeasuringOn = false;
                if (m_GenerationState)
                {
                    m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
                }
                else
                {   // take note that annotations must be regenerated
                    m_AnnoGenerationNeeded = true;
                }// end if {generation on?}
            }// end of if {stop measuring}

            if (m_GenerationState)
            {
                repaint();
            }
        }// end of if {annotation changed}
    }// end of annotationChangePerformed()

    /**
     * adds a mouse listener for the slice adjustment
     */
    public void setLayerAdjMode()
    {
    
        // Removes every wheel listener on the panel, not only one installed here, then installs
        // the layer listener.
        java.awt.event.MouseWheelListener oldListeners[] = getMouseWheelListeners();
        for (java.awt.event.MouseWheelListener lsn : oldListeners)
        {
            removeMouseWheelListener(lsn);
        }

        if (m_LayerMouseWheelListener == null)
        {
            m_LayerMouseWheelListener = new java.awt.event.MouseWheelListener()
            {
                public void mouseWheelMoved(java.awt.event.MouseWheelEvent mwe)
                {
                    // Each positive wheel step asks for the focus 4 slices higher, each other step
                    // 4 lower, and nothing happens outside 0..m_SplineCnt-1. Example: focus 10
                    // with 12 splines ignores upward steps (14) and asks for 6 on downward steps.
                    if (mwe.getWheelRotation() > 0)
                    {
                        int slice = m_FocusSlice + 4;

                        if (slice < m_SplineCnt)
                        {
                            m_Controller.setPanoramicFocus(slice, false);
                        }
                    }
                    else
                    {
                        int slice = m_FocusSlice - 4;

                        if (slice >= 0)
                        {
                            m_Controller.setPanoramicFocus(slice, false);
                        }
                    }
                }
            };// end of java.awt.event.MouseWheelListener
        
        }// end of if {old view might be active}
        
        m_MouseWheelListener = m_LayerMouseWheelListener;
        
        addMouseWheelListener(m_MouseWheelListener);
    }// end of setLayerAdjMode()

    /**
     * adds a mouse listener for the scale adjustment
     */
    public void setZoomMode()
    {
    
        // Replaces all wheel listeners with the zoom listener, created once.
        java.awt.event.MouseWheelListener oldListeners[] = getMouseWheelListeners();
        for (java.awt.event.MouseWheelListener lsn : oldListeners)
        {
            removeMouseWheelListener(lsn);
        }

        if (m_ZoomMouseWheelListener == null)
        {
        m_ZoomMouseWheelListener = new java.awt.event.MouseWheelListener()
        {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent mwe)
            {
                // Each step multiplies the zoom by 0.95 or divides by it and remembers the data
                // point under the pointer so setScale zooms around it; with Ctrl held, every
                // generating PanoramicPanel in the same parent gets the same zoom and center.
                java.awt.Point pnt = mwe.getPoint();

                // Clamped to the data area so a pointer outside the image zooms around the nearest
                // edge.
                m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
                m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

                if (m_WheelZoomCenterX < 0)
                {
                    m_WheelZoomCenterX = 0;
                }
                if (m_WheelZoomCenterY < 0)
                {
                    m_WheelZoomCenterY = 0;
                }
                if (m_WheelZoomCenterX > m_Width - 1)
                {
                    m_WheelZoomCenterX = m_Width - 1;
                }
                if (m_WheelZoomCenterY > m_Height - 1)
                {
                    m_WheelZoomCenterY = m_Height - 1;
                }

                double zoom;

                if (mwe.getWheelRotation() > 0)
                {
                    zoom = m_ZoomFactor * 0.95;
                }
                else
                {
                    zoom = m_ZoomFactor / 0.95;
                }

                // After clamping to 0.4..4 the bounds themselves fail the strict test below, so a
                // step that would reach or pass a bound is dropped. Example: 3.9 / 0.95 = 4.105 is
                // clamped to 4 and the zoom stays 3.9.
                if (zoom > 4)
                {
                    zoom = 4;
                }
                if (zoom < 0.4)
                {
                    zoom = 0.4;
                }

                if (zoom < 4.0 && zoom > 0.4)
                {
                    if (mwe.isControlDown())
                    {
                        m_ZoomFactor = zoom;
                        
                        // Runs later on the event thread; the loop also reaches this panel, whose
                        // fields are copied onto themselves.
                        javax.swing.SwingUtilities.invokeLater(new java.lang.Runnable()
                        {
                            public void run()
                            {
                                Container parent  = getParent();

                                int componentsCnt = parent.getComponentCount();
                                for (int j=0;j<componentsCnt;j++)
                                {
                                    java.awt.Component c = parent.getComponent(j);

                                    if (!(c instanceof PanoramicPanel)) continue;

                                    PanoramicPanel spp = (PanoramicPanel) c;

                                    if (spp.m_GenerationState)
                                    {
                                        spp.m_ZoomFactor = m_ZoomFactor;

                                        spp.m_WheelZoomCenterX = m_WheelZoomCenterX;
                                        spp.m_WheelZoomCenterY = m_WheelZoomCenterY;

                                        spp.m_ScaleCopy = null;
                                        spp.m_Image = null;

                                        spp.setScale();
                                    
                                        // Rescaling m_LastImage avoids sampling the cube again;
                                        // without it a full regeneration is needed.
                                        if (spp.m_LastImage != null)
                                        {
                                            spp.m_ScaleCopy = null;
                                            spp.m_Image = spp.scaleImage(spp.m_LastImage, true, false);
                                            spp.repaint ();
                                        }
                                        else
                                        {
                                            spp.regenerate(true, true);
                                        }// end of if {an image was generated}
                                    }// end of if {generation on}                        
                                }// end of for {panels}
                            }// end of run()
                            
                        });// end of invokeLater()
                    }
                    else
                    {
                        m_ZoomFactor = zoom;

                        setScale();
                
                        if (m_LastImage != null)
                        {
                            m_ScaleCopy = null;
                            m_Image = scaleImage(m_LastImage,
                                    true, false);
                            repaint();
                        }
                        else
                        {
                            regenerate(true, true);
                        }
                    }
                }
            }
        };// end of java.awt.event.MouseWheelListener
        
        }// end of if {old view might be active}
        
        m_MouseWheelListener = m_ZoomMouseWheelListener;
        
        addMouseWheelListener(m_MouseWheelListener);
    }// end of setZoomMode()

    public String getModuleKey()
    {
        return m_ModuleKey;
    }// end of getModuleKey()

    public java.awt.Color getColor()
    {
        return m_Color;
    }// end of getColor()


    /**
     * repaints the component
     */
    public void paint(Graphics g)
    {
        // Draws only the background unless an image exists, the cube has data and generation is
        // on. The image and rulers are composed once into m_ScaleCopy at panel size and reused
        // until a change sets it to null; cursor lines, labels, annotations and the orientation
        // label are drawn afresh on top each time.
        Graphics2D g2 = (Graphics2D) g;

        super.paint(g);
        
        if (m_Image == null ||
            !m_Cube.dataAvailable() ||
            !m_GenerationState)
        {
            return;
        }
              
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                            
        g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (m_ScaleCopy != null)
        {
            // Quickshot draws an inverted version of the composite each paint.
            g2.drawImage(m_Quickshot ?
                         ImageTools.invertImage(m_ScaleCopy) :
                         m_ScaleCopy,
                         0, 0, null);
        }
        else
        {
            m_ScaleCopy = new BufferedImage(getWidth(), getHeight(),
                                            BufferedImage.TYPE_INT_ARGB);
                                                
            Graphics2D sg2 = m_ScaleCopy.createGraphics();
                
            // Offsets may be negative when zoomed in, placing part of the image outside the panel.
            sg2.drawImage(m_Image,m_Xoffset,m_Yoffset,null);
            if (!m_ClearView)
            {
                paintScale(sg2, m_ScaleFactor, BORDER, false);
            }

            g2.drawImage(m_Quickshot ?
                         ImageTools.invertImage(m_ScaleCopy) :
                         m_ScaleCopy,
                         0,0,null);
        }


        paintCursors (g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);

        paintAccessories (g2, m_Xoffset, m_Yoffset,
                          false, true);

        paintOrientationLabels(g2, getWidth(), getHeight());

        g2.setColor(Color.WHITE);
    }// end of paint()


    /**
     * paints the scale of the image
     */
    public void paintScale(final Graphics2D g,
                           final double scale,
                           int margin, boolean print)
    {
        // In print mode draws a frame around the unscaled data size, on screen the left and top
        // border lines. When the pixel size is known, mm rulers along x and y follow through
        // SlicePanel, starting at the value visible at the panel edge when the image is scrolled
        // on that side.
        if (m_ClearView || !m_ShowRulers)
        {
            return;
        }

        g.setStroke(new BasicStroke(1));
        g.setColor(m_Color);

        if (print)
        {
            int height = m_Height;
            int width  = m_Width;
            
            int y1, y2;
            int x1, x2;
            
            y1 = margin-1;
            y2 = height + margin -1;
            x1 = margin-1;
            x2 = width  + margin -1;
            
            g.drawLine(x1, y1,
                       x1, y2);
            g.drawLine(x1, y1,
                       x2, y1);
            g.drawLine(x2, y1,
                       x2, y2);
            g.drawLine(x1, y2,
                       x2, y2);
        }
        else
        {
            int height = getHeight();
            int width = getWidth ();
        
            int y1, y2;
            int x1, x2;
            
            y1 = BORDER;
            y2 = height - BORDER;
            
            x1 = BORDER;
            x2 = width - BORDER;
        
            g.drawLine(x1, y1,
                       x1, y2);
            g.drawLine(x1, y1,
                       x2, y1);
        }

        double mmUnit = -1;
        
        if (m_PixelSize_mm > 1e-6)
        {
            // Screen pixels per mm; example: scale 2 and pixel 0.25 mm give 8.
            mmUnit = m_ScaleFactor * (1/m_PixelSize_mm);
        }
        if (mmUnit > 0 && m_Image != null)
        {
            int w = m_Image.getWidth();
            int h = m_Image.getHeight();

            if (m_Xoffset < 0)
            {
                // With the image shifted left the x ruler starts at the mm value at the panel
                // edge. Example: offset -44 at 8 pixels per mm gives 5.5 mm, shown from 6 with
                // firstTick (6 - 5.5) * 10 = 5.
                double xv = (-1 * m_Xoffset) / mmUnit;

                int xValPos = (int) (xv + 0.5);

                int firstTick = (int) ((xValPos - xv) * 10);

                SlicePanel.paintScaleX(g,
                                       xValPos,
                                       firstTick,
                                       getHeight() - 2 * BORDER,
                                       w,
                                       mmUnit,
                                       getColor());
            }
            else
            {
                SlicePanel.paintScaleX(g, 0,
                                       m_Xoffset, getHeight() - 2 * BORDER,
                                       w,
                                       mmUnit,
                                       getColor());
            }
            
            // The y ruler counts from the bottom, so its top value is the data height in mm; 200
            // rows at 0.25 mm give 50.
            double yv = m_Height * m_PixelSize_mm;

            if (m_Yoffset < 0)
            {
                // Scrolled up, the top value drops by the hidden part in mm.
                yv += m_Yoffset / mmUnit;

                int yValPos = (int) (yv + 0.5);

                int firstTick = (int) ((yv - yValPos) * 10);

                SlicePanel.paintScaleY(g,
                                       yValPos,
                                       BORDER, firstTick,
                                       getHeight() - 2 * BORDER,
                                       mmUnit,
                                       getColor());
            }
            else
            {
                int yValPos = (int) (yv + 0.5);
            
                SlicePanel.paintScaleY(g, yValPos,
                                       BORDER, m_Yoffset,
                                       h,
                                       mmUnit,
                                       getColor());
            }
        }

	}// end of paintScale()


    /**
     * paints the control lines of axial and sagittal views
     */
    public void paintCursors(final Graphics2D g2,
                             final double scale,
                             final int xOffset, final int yOffset,
                             final boolean print,
                             final boolean color,
                             final boolean[] usedPanels)
    {
        // Draws axial, then sagittal cursor lines, except in clear view and full-range printing.
        if (m_ClearView)
        {
            return;
        }

        if (m_FullRangePrint)
        {
            return;
        }

        g2.setStroke(new BasicStroke(1));

        paintAxials     (g2, scale, xOffset, yOffset, print, color);

        paintSagittals  (g2, scale, xOffset, yOffset, print, color);
    }// end of paintCursors()
    

    protected void paintAxials (final Graphics2D g,
                                final double scale,
                                final int xOffset, final int yOffset,
                                final boolean print,
                                final boolean colorPrint)
    {
        // Draws the focused axial line and the lines before and after it at the rounded axial
        // distance, across the width or as tickLen ticks at both ends, with grid numbers at the
        // right. prevY skips a label within 10 pixels of the last drawn one.
        if (m_FullRangePrint)
        {
            return;
        }

        int i;
        int slice;
        int y1, y2;
        int x1, x2;
        int prevY = -1;
        java.awt.Color color;
        java.awt.Color labelColor;

        if (print && !colorPrint)
        {
            color = java.awt.Color.WHITE;
            labelColor = java.awt.Color.DARK_GRAY;
        }
        else
        {
            color = CubeOrientation.AXIAL;
            labelColor = CubeOrientation.AXIAL;
        }

        g.setStroke(new java.awt.BasicStroke(1));

        // paint active
        if (m_HighlightedAxial == m_FocusAxial)
        {   // focused
            // A highlighted line is white whatever the print color.
            g.setColor(java.awt.Color.WHITE);
        }
        else
        {   
            g.setColor(color);
        }
        
        int tickLen = 30;

        if (print)
        {
            x1 = xOffset;
            x2 = (int) (m_Width * scale) + xOffset;
            
            // In print, ticks are a sixteenth of the scaled cube height, rounded.
            tickLen = (int) ((m_Cube.getSizeZ() * scale / 16) + 0.5);
        }
        else
        {
            x1 = 2;     // use the entire width
            x2 = getWidth() - 2;
        }
        
        // m_AxialSlice is already relative to m_MinZ, so scaling and adding the offset gives the
        // screen row.
        y2 = y1 = (int) (m_AxialSlice * scale) + yOffset;
        
        if (m_ShowAxial)
        {
            g.drawLine(x1, y1, x2, y2);
        }
        else
        {
            g.drawLine(x1,            y1, x1 +tickLen, y2);
            g.drawLine(x2 -tickLen,   y1, x2,          y2);
        }
        
        if (m_ShowNumbers && m_VisibleAxialCnt > 1)
        {
            if (paintAxialLabel(g, m_FocusAxial +1, x2,
                                y1, prevY,
                                labelColor))
            {
                prevY = y1 +4;
            }
        }
        // paint inactive
        if (print && !colorPrint)
        {
            color = java.awt.Color.LIGHT_GRAY;
        }
        else
        if (!print)
        {
            color = CubeOrientation.SECONDARY_AXIAL;
        }
        
        // before focus                    
        for (i = 1; i < m_FocusAxial +1; ++i)
        {
            // Example: row 100 with distance 12.4, rounded to 12, draws lines before the focus at
            // 88, 76 and so on.
            slice = (m_AxialSlice - i * (int) (m_AxialDistance + 0.5));
            
            // Rows must be above 0 and below the cube's x size to be drawn.
            if (slice > 0 &&
                slice < m_Cube.getSizeX())
            {
                if (m_HighlightedAxial == m_FocusAxial-i)
                {   // focused
                    g.setColor(java.awt.Color.WHITE);
                }
                else
                {   
                    g.setColor(color);
                }
                
                y2 = y1 = (int) (slice * scale) + yOffset;
                
                if (m_ShowAllAxial &&
                    m_ShowAxial)
                {
                    g.drawLine(x1, y1, x2, y2);
                }
                else
                {
                    g.drawLine(x1,            y1, x1 +tickLen, y2);
                    g.drawLine(x2 -tickLen,   y1, x2,          y2);
                }
                if (m_ShowNumbers)
                {
                    // Numbers are 1-based grid indices, so the first line before the focus shows
                    // m_FocusAxial.
                    if (paintAxialLabel(g, m_FocusAxial -i +1, x2,
                                        y1, prevY,
                                        labelColor))
                    {
                        prevY = y1 +4;
                    }
                }
            }
        }
        
        // after focus
        int nextCnt = m_VisibleAxialCnt - m_FocusAxial;
        
        for (i = 1; i < nextCnt; ++i)
        {
            // Lines after the focus have no lower row check.
            slice = (m_AxialSlice + i * (int) (m_AxialDistance + 0.5));
            
            if (slice < m_Cube.getSizeX())
            {
                if (m_HighlightedAxial == m_FocusAxial+i)
                {   // focused
                    g.setColor(java.awt.Color.WHITE);
                }
                else
                {   
                    g.setColor(color);
                }
                 
                y2 = y1 = (int) (slice * scale) + yOffset;
                
                if (m_ShowAllAxial &&
                    m_ShowAxial)
                {
                    g.drawLine(x1, y1, x2, y2);
                }
                else
                {
                    g.drawLine(x1,            y1, x1 +tickLen, y2);
                    g.drawLine(x2 -tickLen,   y1, x2,          y2);
                }
                
                if (m_ShowNumbers)
                {
                    if (paintAxialLabel(g, m_FocusAxial +i +1, x2,
                                        y1, prevY,
                                        labelColor))
                    {
                        prevY = y1 +4;
                    }
                }
            }
        }
    }// end of paintAxials()
    
    private boolean paintAxialLabel(Graphics2D g,
                                    int axial,
                                    int x,
                                    int y,
                                    int prevY,
                                    java.awt.Color color)
    {
        // Draws the number right-aligned 4 pixels left of x and 4 below y when no label was drawn
        // yet (prevY below 0) or the last one is more than 10 pixels away; returns whether it
        // drew.
        boolean paint = false;
        
        String str = ""+axial;
          
        if (prevY < 0)
        {
            paint = true;
        }
        else
        {
            int dist = Math.abs(prevY - y);
            
            if (dist > 10)
            {
                paint = true;
            }
        }
          
        if (paint)
        {
            int strw = g.getFontMetrics().stringWidth(str);
            
            CubeOrientation.paintOrdinalText(g, str,
                                             x -4 -strw,  y+4,
                                             color);
        }
        
        return paint;
    }// end of paintAxialLabel()


    private void paintSagittals (final Graphics2D g,
                                 final double scale,
                                 final int xOffset, final int yOffset,
                                 final boolean print,
                                 final boolean colorPrint)
    {

        // Draws each cached section's crossing columns as vertical lines, the focused section in
        // the main color and others in the secondary color, full height or as end ticks per the
        // show flags. Print rounds positions and ends at the scaled data height; screen truncates
        // and ends at the panel bottom.
        int i;
        int position;
        int sagittalLines[];
        int x1, x2;
        int y1, y2;
        int prevX = -1;
        
        java.awt.Color color;
        java.awt.Color labelColor;
        java.awt.Color secondaryColor;

        if (print && !colorPrint)
        {
            color = java.awt.Color.WHITE;
            labelColor = java.awt.Color.DARK_GRAY;
            secondaryColor = java.awt.Color.LIGHT_GRAY;
        }
        else
        {
            color = CubeOrientation.SAGITTAL;
            labelColor = CubeOrientation.SAGITTAL;
            
            if (print)
            {
                secondaryColor = color;
            }
            else
            {
                secondaryColor = CubeOrientation.SECONDARY_SAGITTAL;
            }
        }
        
        int tickLen = 30;
        
        g.setStroke(new java.awt.BasicStroke(1));
        y1 = yOffset;
        
        boolean focus = false;
        
        if (print)
        {
            tickLen = (int) ((m_Cube.getSizeZ() * scale / 16) + 0.5);
            y2 = (int) ((m_Height * scale) + 0.5) + yOffset;
            
            for (SagittalSection sagSec : m_SagittalLineCache)
            {
                sagittalLines = sagSec.getSagittalLines();
                position = sagSec.getPosition();
            
                // Positions are 1-based, so the focused section has position m_FocusSagittal + 1.
                if (position -1 == m_FocusSagittal)
                {   // focused
                    g.setColor(color);
                    focus = true;
                }
                else
                {   
                    g.setColor(secondaryColor);
                    focus = false;
                }
                
                for (i=0; i<sagittalLines.length; i ++)
                {
                    x2 = x1 = (int)(sagittalLines[i] * scale + 0.5) + xOffset;
                
                    if (focus)
                    {
                        if (m_ShowSagittal)
                        {
                            g.drawLine(x1, y1, x2, y2);
                        }
                        else
                        {
                            g.drawLine(x1,  y1,           x2,         y1 +tickLen);
                            g.drawLine(x1,  y2 -tickLen,  x2,         y2);
                        }
                    }
                    else
                    {
                        if (m_ShowSagittal && m_ShowAllSagittal)
                        {
                            g.drawLine (x1, y1, x2, y2);
                        }
                        else
                        {
                            g.drawLine(x1,  y1,           x2,         y1 +tickLen);
                            g.drawLine(x1,  y2 -tickLen,  x2,         y2);
                        }
                    }
                
                    if (m_ShowNumbers && m_VisibleSagittalCnt > 1)
                    {
                        if (paintSagittalLabel(g, position, x1,
                                               y1, prevX,
                                               labelColor))
                        {
                            if (position == 0)
                            {
                                prevX = x1 +4;
                            }
                        }
                    }
                }// end of for
            }// end of for {sagittal intersections}
        }// end of if {printing}
        else
        {
            int h = getHeight();
            y2 = h;
            
            for (SagittalSection sagSec : m_SagittalLineCache)
            {
                sagittalLines = sagSec.getSagittalLines();
                position = sagSec.getPosition();
                
                if (m_FocusSagittal == position-1)
                {   // focused
                    g.setColor (color);
                    focus = true;
                }
                else
                {   
                    g.setColor(secondaryColor);
                    focus = false;
                }
                
                // on the same sagittal slice
                if (m_HighlightedSagittal+1 == position)
                {   
                    // The highlight color overrides both colors but keeps the drawing style chosen
                    // by the focus test.
                    g.setColor(java.awt.Color.WHITE);
                }
                
                for (i=0; i<sagittalLines.length; i ++)
                {
                    // On screen the position uses m_ScaleFactor rather than the scale argument.
                    x2 = x1 = (int)(sagittalLines[i] * m_ScaleFactor) + xOffset;
                    
                    if (focus)
                    {
                        if (m_ShowSagittal)
                        {
                            g.drawLine(x1, y1, x2, y2);
                        }
                        else
                        {
                            g.drawLine(x1,  y1,           x2,         y1 +tickLen);
                            g.drawLine(x1,  y2 -tickLen,  x2,         y2);
                        }
                    }
                    else
                    {
                        if (m_ShowSagittal && m_ShowAllSagittal)
                        {
                            g.drawLine(x1, y1, x2, y2);
                        }
                        else
                        {
                            g.drawLine(x1,  y1,           x2,         y1 +tickLen);
                            g.drawLine(x1,  y2 -tickLen,  x2,         y2);
                        }
                    }
        
                    if (m_ShowNumbers && m_VisibleSagittalCnt > 1)
                    {
                        if (paintSagittalLabel(g, position, x1,
                                               y1, prevX,
                                               labelColor))
                        {
                            if (position == 0)
                            {
                                prevX = x1 +4;
                            }
                        }
                    }
                }// end of for
            }// end of for {sagittal intersections}
        }// end of if {not printing}
    }// end of paintSagittals()

	private boolean paintSagittalLabel(
	    final Graphics2D g,
	    final int cross,
	    final int x, final int y,
	    final int prevX,
	    final java.awt.Color color)
	{
	    // Draws the position 3 pixels left of x and 15 below y unless the previous label lies
	    // within 9 pixels.
	    boolean paint = false;
	    
           String str = ""+cross;

           if (prevX < 0)
           {
           	paint = true;
           }
           else
           {
               int dist = Math.abs(prevX - x);
               
               if (dist > 9)
               {
               	paint = true;
               }
           }
           

	    if (paint)
	    {
	    	CubeOrientation.paintOrdinalText(
	    			g, str, x -3,  y+15, color);
	    }
	    
	    return paint;
	}// end of paintSagittalLabel()
	
	// plan image bounds
int m_PlanImageWidth = -1,
	m_PlanImageHeight = -1;

/**
 * Shared by all panels: grown to the largest overlay size seen and filled with one fixed value, it
 * wipes a reused overlay by a single array copy.
 */
static int[] m_ClearBufferInt = null;
/**
 * Overlay image reused while its scaled size stays the same; m_PlanImageWidth and
 * m_PlanImageHeight record that size.
 */
BufferedImage m_OrigPlanImage = null;

    public void paintAccessories (final Graphics2D g2,
                                  final int xPos, final int yPos,
                                  final boolean print,
                                  final boolean color)
    {
        // Draws scale text, HU readout and panel ordinal, then the annotation overlay. In print,
        // m_ScaleFactor is swapped for SlicePanel.m_PrintScale and restored at the end, so
        // annotation drawing uses the print scale.
        double oldscale = m_ScaleFactor;

        if (print)
        {
            m_ScaleFactor = SlicePanel.m_PrintScale;
        }
        
        boolean measuring = false;
        
        if (m_CurrentActionMode == 2 ||
                 m_CurrentActionMode == 3)
        {
            measuring = true;
        }
        
        if (m_ShowNumbers)
        {
            if (!print)
            {
                CubeOrientation.paintScaleText(g2, m_ScaleFactor,
                                               10,15);
            }

            g2.getFont();
            
            String str;

            // HU appears only on screen, with the pointer inside and a sampling density below 4.
            if (!print && m_MouseOn)
            {
                if (m_PointsPerPixel < 4)
                {
                     CubeOrientation.paintHUText(g2, m_HU,
                             getWidth()-61,
                             getHeight()-31);
                }
            }
                    
            if (m_VisibleCnt > 1 ||
                m_FullRangePrint)
            {
                // In full-range printing a set print position replaces the grid ordinal.
                if (m_FullRangePrint &&
                    m_FullRangePosition > 0)
                {
                    str = ""+m_FullRangePosition;
                }
                else
                {
                    str = ""+(m_Focus+m_Position+1);
                }

                int strw = g2.getFontMetrics().stringWidth(str);
    
                int x,y;
                    
                int off = g2.getFont().getSize()+3;
                    
                if (print)
                {
                    x = (int) (m_Width * SlicePanel.m_PrintScale) + xPos -8;
                    y = yPos + off;
                }
                else
                {
                    x = getWidth() -8;
                    y = off;
                }
                    
                CubeOrientation.paintOrdinalText(g2, str,
                                                 x - strw,
                                                 y,
                                                 color ? CubeOrientation.PANORAMA : java.awt.Color.DARK_GRAY);
            }
        }// end of if {show numbers}

        // annotations are painted unless in clear view, except while measuring
        if (!m_ClearView || measuring)
        {
            // The overlay spans rows 0..m_MaxZ in scaled pixels, so annotations can use absolute z
            // rows; it is later drawn shifted up by the scaled m_MinZ.
            int pw = (int) (m_Width* m_ScaleFactor + 0.5);
            int ph = (int) (m_MaxZ * m_ScaleFactor + 0.5);
            // Reuse requires the same scaled size; the shared wipe buffer is grown if too small
            // and copied over the overlay pixels instead of allocating a new image each paint.
            if (m_OrigPlanImage != null &&
                    pw == m_PlanImageWidth &&
                    ph == m_PlanImageHeight)
            {
                if (m_ClearBufferInt == null ||
                    m_ClearBufferInt.length < m_PlanImageWidth*m_PlanImageHeight)
                {
                	m_ClearBufferInt = new int[m_PlanImageWidth*m_PlanImageHeight];
                    Arrays.fill(m_ClearBufferInt, 0xA0A0A0);
                }

                int data[] = ((DataBufferInt)m_OrigPlanImage.getRaster().
                                              getDataBuffer()).getData();

                // clear image
                System.arraycopy (m_ClearBufferInt, 0,
                                  data,             0,
                                  data.length);

            }// end of if {reuse old}
            else
            {

                // A new overlay is filled fully transparent.
                m_OrigPlanImage = new BufferedImage(pw,
                                                ph,
                                                BufferedImage.TYPE_INT_ARGB);

                Graphics2D m_G2d = m_OrigPlanImage.createGraphics();
                m_G2d.setColor(new Color(128, 128, 128, 0));
                m_G2d.fillRect(0, 0, pw, ph);
                m_PlanImageWidth = pw;
                m_PlanImageHeight= ph;
            
            }// end of if {full new}
            
            m_PlanImage = m_OrigPlanImage;

            int cMin = (int) (m_ScaleFactor * m_MinZ + 0.5);
            int cMax = (int) (m_ScaleFactor * m_MaxZ + 0.5);

            // On screen the clip limits the overlay to the visible data rows; it is restored
            // afterwards.
            java.awt.Shape origc = g2.getClip ();

            int cw = pw;
            int cx = xPos;
            if (cx < 0)
            {
                cx = 0;
            }
        
            int cy = yPos;
            if (cy < 0)
            {
                cy = 0;
            }

            // Example: panel width 600 and image at x -50 clamp cx to 0 and shrink an overlay
            // width of 900 to 600.
            if (cw > (getWidth() - cx))
            {
                cw = getWidth() - cx;
            }

            int ch = cMax-cMin;

            if (ch > (getHeight() - cy))
            {
                ch = getHeight() - cy;
            }

            if (!print)
            {
                g2.setClip (cx, cy,
                            cw, ch);
            }

            // shift the plan image up by the start of the data range
            int yoff = 0;
            if (cMin > 0)
            {
              yoff = -cMin;    
            }

            // Annotations are drawn into m_PlanImage with the current, possibly print, scale.
            paintAnnotations (print, color);
            
            g2.drawImage(m_PlanImage,
                         xPos, yPos + yoff, null);
                    

            g2.setClip (origc);
        }


        if (print)
        {
            m_ScaleFactor = oldscale;
        }
    }// end of paintAccessories()
    


    public void paintOrientationLabels(Graphics2D g2, int width, int height)
    {
        if (m_ClearView)
        {
            return;
        }
        
        java.awt.Font f = g2.getFont();

        // Draws a black copy one pixel lower and to the right behind a white copy, in bold at the
        // shared label size, then restores the font.
        g2.setFont(f.deriveFont(java.awt.Font.BOLD, SlicePanel.m_OrientationLabelSize));

        g2.setColor(Color.BLACK);

        int yoff = g2.getFont().getSize() + 2;
        
        g2.drawString(m_OrientationLabel, width - yoff * 2, yoff +1);
        
        g2.setColor(Color.WHITE);

        g2.drawString(m_OrientationLabel, width - (yoff * 2+1), yoff);

        g2.setFont(f);
    }// end of paintOrientationLabels()


    public void paintNerves (final boolean print, final boolean color)
    {
        
    }// end of paintNerves()
    
    
    public void paintImplants (final boolean print, final boolean color)
    {
        
    }// end of paintImplants()
    
    
    protected void paintAnnotations(Graphics2D g2,
                                    final boolean print,
                                    final boolean color)
    {
        Length2D length2d;
        Angle2D  angle2d;

        // Draws lengths and angles straight onto the given graphics instead of the overlay.
        for (int i=0; i<m_Lengths.size(); i ++)
        {
            length2d = m_Lengths.get(i);

            length2d.drawOnImage(g2,
                                 print,
                                 m_ScaleFactor, color, false);
        }// end of for {lengths}

        for (int i=0; i<m_Angles.size(); i ++)
        {
            angle2d = m_Angles.get(i);
            
            angle2d.drawOnImage(g2,
                                print,
                                m_ScaleFactor, color, false);
        }
    }// end of paintAnnotations()

    protected void paintAnnotations(final boolean print,
                                    final boolean color)
	{
        // Draws every list into m_PlanImage, so m_PlanImage must be set before the call; null
        // length, angle and text lists are skipped.
        Length2D length2d;
        Angle2D  angle2d;
        Text2D   text2d;
        ROI2D    roi2d;
                
        if (m_Lengths != null)
        {
        	for (int i=0; i<m_Lengths.size(); i ++)
	        {
	            length2d = m_Lengths.get(i);
	
                length2d.drawOnImage(m_PlanImage,
                                	 print, m_ScaleFactor, color, false);
	        }// end of for {lengths}
        }// end of if {tools != null}
        
        if (m_Angles != null)
        {
        	for (int i=0; i<m_Angles.size(); i ++)
	        {
	            angle2d = m_Angles.get(i);
	
	            angle2d.drawOnImage(m_PlanImage,
	                        	    print, m_ScaleFactor, color, false);
	        }    
        }
        
        if (m_Texts != null)
        {
        	for (int i=0; i<m_Texts.size(); i ++)
	        {
	            text2d = m_Texts.get(i);
	
	            text2d.drawOnImage(m_PlanImage,
	                        	   print, m_ScaleFactor, color, false);
	        }
        }
        
        for (int i=0; i<m_ROIs.size(); i ++)
        {
            roi2d = m_ROIs.get(i);
            
            roi2d.drawOnImage(m_PlanImage,
                              print, m_ScaleFactor, color, false);
        }
	}// end of paintAnnotations()

    public void paintScaleX(Graphics g,
                            int valuePos, int xPos, int yPos,
                            int length, double scale,
                            boolean color, double mmUnit, boolean print)
    {
        // Draws an x ruler in the panel color, or white when color is false, unless rulers are
        // hidden or clear view is on.
        if (m_ClearView || !m_ShowRulers)
        {
            return;
        }

        Color cc = null;

        if (color)
        {
            cc = getColor();
        }
        else
        {
            cc = java.awt.Color.WHITE;
        }

        SlicePanel.paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, cc);
    }// end of paintScaleX()


    public void paintScaleY(Graphics g,
                            int valuePos, int xPos, int yPos,
                            int length,
                            double scale,
                            boolean color, double mmUnit, boolean print)
    {
        // Same for the y ruler.
        if (m_ClearView || !m_ShowRulers)
        {
            return;
        }

        Color cc = null;
        
        if (color)
        {
            cc = getColor();
        }
        else
        {
            cc = java.awt.Color.WHITE;
        }
          
        SlicePanel.paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, cc);
    }// end of paintScaleY()
    
    
    /**
     * calculate HU statistics for ROI (both ROIs: rectangular and elliptical).
     */
    protected void calculateHUStatistics(ROI2D roi)
    {
        // Computes mean, sample deviation, min and max of the slice samples under a ROI: type 7 as
        // a rectangle, type 8 as the ellipse inscribed in its box; other types are left untouched.
        // The mean from the first pass centers the deviation pass.
        if (roi.getType() == 7)
        {
            int[] res = getRectangularHU(roi);

            double std = getRectangularHUStd(roi, res[0]);

            roi.setStatistics(res[0], std, res[1], res[2]);
        }
        else if (roi.getType() == 8)
        {
            int[] res = getEllipticalHU(roi);

            double std = getEllipticalHUStd(roi, res[0]);

            roi.setStatistics(res[0], std, res[1], res[2]);
        }
    }// end of calculateHUStatistics()

    
    // return: mean, min, max
    protected int[] getRectangularHU(ROI2D roi)
    {
        // Visits every sample in the ROI box, x as spline column and y relative to m_MinZ, reading
        // m_SliceBuffer row by row with the spline size as stride. Example: corner (10, 60),
        // m_MinZ 50 and stride 400 start at index 10 + 10 * 400 = 4010. The buffer must hold the
        // last sampling and the box must lie inside it.
        int xSz = m_SplineVecRotated.size();
        
        double cornerX = roi.getX();
        double cornerY = roi.getY() - m_MinZ;

        double width = roi.getWidth();
        double height = roi.getHeight();

        int cnt = 0;
        boolean first = true;
        
        int huSum = 0;
        int min =0, max = 0;

        // Bounds are fractional sizes: a width of 3.5 visits i = 0 to 3.
        for (int i=0; i<width; i++)
        {
            for (int j=0; j<height; j++)
            {
                int x = (int) (cornerX + i);
                int y = (int) (cornerY + j);
                
                int val = (int) m_SliceBuffer[x + y*xSz];
                
                huSum += val;

                if (first)
                {
                    min = val;
                    max = val;
                    
                    first = false;
                }
                else
                {
                    if (val < min)
                    {
                        min = val;
                    }
                    
                    if (val > max)
                    {
                        max = val;
                    }
                }

                cnt++;
            }
        }

        // The sample values carry a +1000 offset, so HU = raw - 1000; a raw value of 1040 gives 40
        // HU. The mean uses integer division, so it is truncated. A ROI without pixels gives -1000
        // for all three, as for its min and max.
        int[] resArr = {(cnt > 0 ? huSum / cnt : 0) - 1000,
                        min - 1000,
                        max - 1000};

        return resArr;
    }// end of getRectangularHU()

    protected double getRectangularHUStd(ROI2D roi, double mean)
    {
        
        // Second pass over the same samples, summing squared differences from the mean in HU.
        int xSz = m_SplineVecRotated.size();

        double cornerX = roi.getX();
        double cornerY = roi.getY() - m_MinZ;

        double width = roi.getWidth();
        double height = roi.getHeight();

        int cnt = 0;

        double stdSum = 0;
        
        for (int i=0; i<width; i++)
        {
            for (int j=0; j<height; j++)
            {
                int x = (int) (cornerX + i);
                int y = (int) (cornerY + j);
                
                double val = m_SliceBuffer[x + y*xSz] - 1000 - mean;

                stdSum += val * val;

                cnt++;
            }
        }

        // The divisor is the pixel count minus one, i.e. the sample standard deviation around the
        // given mean; a ROI of one pixel or none deviates by 0.
        return cnt > 1 ? Math.sqrt(stdSum / (cnt - 1)) : 0;
    }// end of getRectangularHUStd()


    protected int[] getEllipticalHU(ROI2D roi)
    {
        // Same as the rectangle, but keeps only samples where (i - w/2)^2 / (w^2/4) + (j - h/2)^2
        // / (h^2/4) is at most 1. Example: width 10, height 6 keep (0, 3), sum 1, and skip (0, 0),
        // sum 2.
        int xSz = m_SplineVecRotated.size();

        double cornerX = roi.getX();
        double cornerY = roi.getY() - m_MinZ;

        double width = roi.getWidth();
        double height = roi.getHeight();

        int cnt = 0;
        int huSum = 0;
        int min = 0, max= 0;
        boolean first = true;

        // Squared semi-axes of the inscribed ellipse.
        double xDiv = 1.0/4 * width * width;
        double yDiv = 1.0/4 * height * height;

        double centerX = 0.5 * width;
        double centerY = 0.5 * height;
        
        for (int i=0; i<width; i++)
        {
            for (int j=0; j<height; j++)
            {
                double a = i - centerX;
                
                double b = j - centerY;

                // ignore outer values
                if (a*a/xDiv + b*b/yDiv > 1) continue;
    
                int x = (int) (cornerX + i);
                int y = (int) (cornerY + j);
                int val = (int) m_SliceBuffer[x + y*xSz];
                
                huSum += val;

                if (first)
                {
                    min = val;
                    max = val;
                    
                    first = false;
                }
                else
                {
                    if (val < min)
                    {
                        min = val;
                    }
                    
                    if (val > max)
                    {
                        max = val;
                    }
                }

                cnt++;
            }// end of for {height}
        }// end of for {width}

        int[] resArr = {(cnt > 0 ? huSum / cnt : 0) - 1000,
                        min - 1000,
                        max - 1000};

        return resArr;
    }// end of getEllipticalHU()


    protected double getEllipticalHUStd(ROI2D roi, double mean)
    {
        // Deviation over the ellipse samples, with the same membership test as getEllipticalHU.
        int xSz = m_SplineVecRotated.size();
        
        double cornerX = roi.getX();
        double cornerY = roi.getY() - m_MinZ;

        double width = roi.getWidth();
        double height = roi.getHeight();

        int cnt = 0;

        double stdSum = 0;

        double xDiv = 1.0/4 * width * width;
        double yDiv = 1.0/4 * height * height;

        double centerX = 0.5 * width;
        double centerY = 0.5 * height;

        for (int i=0; i<width; i++)
        {
            for (int j=0; j<height; j++)
            {
                double a = i - centerX;
                
                double b = j - centerY;

                // ignore outer values
                if (a*a/xDiv + b*b/yDiv > 1) continue;
    
                int x = (int) (cornerX + i);
                int y = (int) (cornerY + j);
                
                double val = m_SliceBuffer[x + y*xSz] - 1000 - mean;

                stdSum += val * val;

                cnt++;
            }
        }

        return cnt > 1 ? Math.sqrt(stdSum / (cnt - 1)) : 0;
    }// end of getEllipticalHUStd()
    

    public int getSlice ()
    {
        return m_Slice;
    }// end of getSlice()

    public java.awt.image.BufferedImage getImage()
    {
        // Returns the last unscaled image, or samples one when none exists yet.
        if (m_LastImage == null)
        {
            return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, false);
        }
        else
        {
            return m_LastImage;
        }
    }// end of getImage()

    public java.awt.image.BufferedImage getImage16()
    {
        // Samples anew and returns a 12-bit grayscale image of the raw samples; this path leaves
        // m_LastImage unchanged.
        return getSliceAsBufferedImage(true, m_MinZ, m_MaxZ, false, false, true);
    }// end of getImage16()
    

    public java.awt.image.BufferedImage getFullSizeImage()
    {
        // Samples the whole cube height without interpolation.
        return getSliceAsBufferedImage(false, 0, m_Cube.getSizeZ(), false, false, false);
    }// end of getFullSizeImage()
    
    
    /**
     * Set by generate and slice events, cleared after a successful sampling; while set, old
     * samples are never reused.
     */
    private boolean m_OldDataInvalid = true;
    private int m_OldByteSize;
    /**
     * m_OldSliceBuffer holds what the last sampling returned; m_SliceBuffer is the buffer given to
     * the cube and read by the HU statistics.
     */
    private short[] m_OldSliceBuffer;
    private short[] m_SliceBuffer;
    private java.awt.image.BufferedImage m_LastImage;

    // Sharpening buffers
	private short m_SharpenBuffer[];
    /**
     * Sharpen level already applied to the samples, reset to 0 after each sampling;
     * m_SharpenBuffer keeps the unsharpened copy.
     */
    private int m_LastSharpen = 0;
      
    /**
     * returns the slice data as an image
     */
    public java.awt.image.BufferedImage getSliceAsBufferedImage(final boolean interpolate, 
                                                                final int zmin, final int zmax,
                                                                final boolean useOldData,
                                                                final boolean halfData,
                                                                final boolean getShorts)
    {
        // Builds an image of rows zmin..zmax-1 over all spline columns. Old samples are reused
        // only when useOldData is set and nothing invalidated them; otherwise the cube fills a
        // wiped buffer. Sharpening runs when the level changed, then samples map through the
        // cube's lookup table to ARGB, or are copied raw into a 12-bit image with getShorts. Any
        // exception gives null.
        int sharpen;

        int width  = m_SplineVecRotated.size();
        int height = zmax - zmin;

        try
        {
            short[] sliceBuffer;

            if ((useOldData && m_OldSliceBuffer != null) && !m_OldDataInvalid)
            {
                sliceBuffer = m_OldSliceBuffer;
            }
            else
            {
                // A large enough buffer is reused and wiped from the shared clear buffer;
                // otherwise a new one is made and the shared clear buffer grown under its lock.
                if (m_SliceBuffer != null &&
                    m_SliceBuffer.length >= width * height)
                {
                    System.arraycopy(SlicePanel.m_ClearBuffer, 0, m_SliceBuffer, 0, m_SliceBuffer.length);
                }
                else
                {
                    m_SliceBuffer = new short[width * height];

                    if (SlicePanel.m_ClearBuffer == null ||
                        SlicePanel.m_ClearBuffer.length < width * height)
                    {
                        synchronized (SlicePanel.synchObj)
                        {
                            SlicePanel.m_ClearBuffer = new short[width * height];
                        }
                    }
                }

                // Interpolated sampling needs a density below 37; thickness becomes a sample
                // count, 5 mm at 0.25 mm giving 20.
                if (interpolate && m_PointsPerPixel < 37)
                {
                    sliceBuffer = m_Cube.getPanoramicPixels(m_SplineVecRotated,
                            true, zmin, zmax,
                            (int) (m_Thickness / m_PixelSize_mm + 0.5), true,
                            m_SliceBuffer);
                    // When the cube returns nothing, the previous image is returned.
                    if (sliceBuffer == null)
                    {
                        System.out.println("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

                        return m_LastImage;
                    }
                }
                else
                {
                    sliceBuffer = m_Cube.getPanoramicPixels(m_SplineVecRotated,
                                                       true, zmin, zmax,
                                                       (int) (m_Thickness / m_PixelSize_mm + 0.5), false,
                                                       m_SliceBuffer);
    
                    if (sliceBuffer == null)
                    {
                        System.out.println("NOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                        
                        return m_LastImage;
                    }
                }

                // Fresh samples become the old data, and a copy goes to m_SharpenBuffer so each
                // sharpen level works from unsharpened samples.
                m_OldDataInvalid = false;
            
                m_OldSliceBuffer = sliceBuffer;

                // Resetting the level makes any nonzero sharpen setting apply to the new samples.
                m_LastSharpen = 0;

                if (m_SharpenBuffer == null ||
                    m_SharpenBuffer.length < sliceBuffer.length)
                {
                    m_SharpenBuffer = new short[sliceBuffer.length];
                }
                System.arraycopy(sliceBuffer, 0, m_SharpenBuffer, 0, sliceBuffer.length);
            }

            sharpen = m_CubeContainer.m_ImageController.getSharpen();

            // Sharpening repeats only when the level differs from the one last applied.
            if (m_LastSharpen != sharpen)
            {
                SlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, sliceBuffer, width, height);
            }
            m_LastSharpen = sharpen;

            // halfData halves the height, rounded, so only the first half of the rows is drawn.
            if (halfData)
            {
                height = (int) (height / 2.0 + 0.5);
            }
            int[] lookupTable = m_Cube.getRGBLookupTable();

            int panDim = width;
            java.awt.image.BufferedImage image = null;

            if (getShorts)
            {
                image = ImageTools.createGrayscaleImage(panDim, height, 12);
            }
            else
            {
                // A same-size ARGB image is reused, so m_LastImage may be rewritten in place.
                if (m_LastImage != null &&
                    m_LastImage.getWidth() == panDim &&
                    m_LastImage.getHeight() == height)
                {
                    image = m_LastImage;
                }
                else
                {
                    image = new java.awt.image.BufferedImage(panDim, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                }
            }

            int val;

            int i;
            int bts[] = null;
            short btsS[] = null;

            int bc = 0;

            if (getShorts)
            {
                btsS = ImageTools.getArray16(image);

                // Raw copy from the end down; indexes past the samples become 0.
                for (i = btsS.length; --i >= 0; )
                {
                    try { btsS[i] = sliceBuffer[i]; }
                    catch (Exception e) { btsS[i] = 0; }
                }
            }
            else
            {
                bts = ImageTools.getArray24(image);

                // Paint the Image Data
                for (i = 0; i < sliceBuffer.length && i < bts.length; i++)
                {
                    try
                    {
                        // Samples are clamped to the table: negatives to 0, values at or past the
                        // last index to it; with 4096 entries, 5000 uses entry 4095.
                        val = (int) sliceBuffer[i];

                        if (val < 0)
                        {
                            val = 0;
                        }
                        if (val >= lookupTable.length-1)
                        {
                            val = lookupTable.length-1;
                        }

                        bts [i] = lookupTable [val];
                    }
                    catch (Exception e)
                    {
                        bts[i] = 0;
                    }
                }
                if (bc > 0)
                    System.out.println("PanoramicPanel:getSliceAsBufferedImage:vals outside lookup:" + bc);
            }

            // Only ARGB results replace m_LastImage.
            if (!getShorts) m_LastImage = image;

            return image;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            return null;
        }
    }// end of getSliceAsBufferedImage()
    
    
    public java.awt.image.BufferedImage scaleImage(java.awt.image.BufferedImage bi,
                                                   boolean interpolate,
                                                   boolean crop)
    {
        // Scales by m_ScaleFactor. With crop and a scale of at least 1, the part hidden by a
        // negative offset is first cut from both sides; offset -41, border 1 and scale 2 cut 20
        // pixels each side. A zero or negative scale returns the input.
        if (m_ScaleFactor > 0)
        {
            java.awt.image.BufferedImage buff = bi;
        
            if (m_ScaleFactor >= 1 &&
                crop)
            {   // need to crop
                int xoff = (int) ((Math.abs(m_Xoffset) - BORDER)/ m_ScaleFactor);
                int yoff = (int) ((Math.abs(m_Yoffset) - BORDER)/ m_ScaleFactor);
             
                buff = bi.getSubimage(xoff, yoff,
                                      bi.getWidth()  - xoff*2,
                                      bi.getHeight() - yoff*2);
            }
        
        
            return ImageTools.scaleImage(buff, m_ScaleFactor, interpolate ? 2 : 1);
        }
        
        return bi;
    }
    
    /**
     * Set while regenerate samples and scales; a second caller polls every 50 ms until it clears.
     */
    volatile boolean m_RegenBusy = false;
    
    public void regenerate (final boolean interp, final boolean useOldData)
    {
        // Without cube data or with an empty size, all images are dropped and the panel stays
        // empty. Otherwise the full data range is sampled and scaled into m_Image.
        if (!m_Cube.dataAvailable() ||
            m_Width == 0 || m_Height == 0)
        {
            m_ScaleCopy = null;
            m_Image = null;
            m_LastImage = null;
            return;
        }
        
        boolean hadtowait = false;
        // Polls in 50 ms steps while another regeneration runs; an interrupt ends the wait early.
        if (m_RegenBusy)
        {
            try
            {
                do
                {
                    Thread.sleep(50);
                    hadtowait = true;
                } while (m_RegenBusy);
            }
            catch (Exception exc) {}
        }// end of if {busy}
        if (hadtowait) // for debugging
        {
            System.out.println("PANORAMIC:REGENERATE:hadtowait!");
        }

        m_RegenBusy = true;

        java.awt.image.BufferedImage img = getSliceAsBufferedImage(interp, m_MinZ, m_MaxZ, useOldData, false, false);

        // A null sampling result also leaves the panel empty.
        if (img != null)
        {
            m_ScaleCopy = null;
            m_Image = scaleImage(img, true, false);
            repaint ();
        }
        else
        {   // no data - panel will be empty
            m_ScaleCopy = null;
            m_Image = null;
            m_LastImage = null;
        }

        m_RegenBusy = false;
    }
    
    protected RxPoint3d convertTo3D(java.awt.Point pnt)
    {
        // pnt.x picks the unrotated spline column for x and y, and pnt.y is used as z directly;
        // pnt.x must be a valid column.
        RxPoint3d ctrlPnt = new RxPoint3d();
              
        Vec3 splinePnt = m_SplineVec.get(pnt.x)[0];

        ctrlPnt.set (splinePnt.x, splinePnt.y, pnt.y);
        
        return ctrlPnt;
    }// end of convertTo3D()

    /**
     * One sagittal slice with its crossing columns in the panoramic image and its 1-based position
     * among the visible sagittal slices.
     */
    protected class SagittalSection
    {
        int[] m_SagittalLines;
        int m_Slice;
        int m_Position;

        SagittalSection (int slice, int position)
        {
            m_Slice = slice;
            m_Position = position;
        }
        
        public void setSagittalLines (int[] panX)
        {
            m_SagittalLines = panX;
        }

        public int[] getSagittalLines ()
        {
            return m_SagittalLines;
        }

        public int getSlice ()
        {
            return m_Slice;
        }

        public int getPosition ()
        {
            return m_Position;
        }
    }




// IPrintablePanels ----------
    public double getDistance ()
    {
        return m_Distance_mm;
    }// end of getDistance ()

    public double getThickness ()
    {
        return m_Thickness;
    }


    public double getFullRangeInMM()
    {
        // Depth range in mm; 99 slices at 0.25 mm give 24.75.
        return m_DepthRange * m_PixelSize_mm;
    }
    public void setFullRangePrintPosition(int position)
    {
        m_FullRangePosition = position;
    }

    public double getPositionInMM()
    {
        // Shown slice in mm from slice 0; slice 33 at 0.25 mm gives 8.25.
        return m_PixelSize_mm * m_Slice;
    }
    public double getFocusInMM()
    {
        // Focus slice in mm, on the same scale as getPositionInMM.
        return  m_PixelSize_mm * m_FocusSlice;
    }
    //------ end : IPrintable ------------

}// end of class PanoramicPanel
