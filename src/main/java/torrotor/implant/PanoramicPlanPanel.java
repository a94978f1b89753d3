/*
 * Shows the panoramic view for implant planning, with projected nerves and implants, cross-section
 * lines and a live implant outline drawn over the base panoramic image. Slice events update
 * section spacing and grid layout. Model events rebuild or re-activate the nerve and implant
 * projections taken from the PlanController. Action-mode events switch between nerve drawing (mode
 * 15), placing a stock implant (16) and drawing a custom implant (17). Mouse handlers turn screen
 * points into panorama coordinates (a column index into m_SplineVec and a height offset by m_MinZ)
 * and pass them to the PlanActionController. While m_GenerationState is false, events only set the
 * m_SliceGenerationNeeded or m_ModelGenerationNeeded flags instead of recomputing.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

public class PanoramicPlanPanel extends PanoramicPanel implements ModelChangeListener   {
	
	/**
	 * Nerve projections for the current panoramic slice. PlanController projection calls replace
	 * the whole list, and it is emptied when the slice changes before generation or when model
	 * event 9 is switched on.
	 */
	private Vector<Spline2D> m_N2d = new Vector<Spline2D>();
	/**
	 * Implant projections for the current slice. They are replaced and emptied in the same places
	 * as the nerve list.
	 */
	private Vector<Implant2D> m_I2d = new Vector<Implant2D>();
	/**
	 * Set by action mode 18 and read by paintAnnotations. The constructor turns it on.
	 */
	private boolean m_ShowNerves= false;
	/**
	 * Set by action mode 19 and read by paintAnnotations. The constructor turns it on.
	 */
	private boolean m_ShowImplants= false;
	/**
	 * When set, paintSections writes the section number under each fully drawn section line.
	 */
	protected boolean m_OrdinalSectionLabels = false;
	/**
	 * When set, only sections whose number is a multiple of 5 get a full-height line; the others
	 * get short ticks at the top and bottom.
	 */
	protected boolean m_ShowEveryFifth = false;
	/**
	 * Switches paintSections from the visible grid of panels to every section along the whole
	 * curve, numbered from its start.
	 */
	protected boolean m_FullCrossec = false;
	 
	/**
	 * Records that a model event arrived while the panel was not generated. Model event 11
	 * rebuilds the projections only when this is set.
	 */
	protected boolean m_ModelGenerationNeeded = false;
	private PlanActionController m_Controller;
	protected boolean m_ShowSections = true;
	protected boolean m_ShowAllSections = true;
	/**
	 * Number of section panels in the grid, taken from the grid whose key ends in "C".
	 * paintSections uses it to count how many lines follow the current one.
	 */
	protected int m_VisibleSectionCnt= 5;
    /**
     * Index of the focused panel in that grid. It is the count of section lines drawn to the left
     * of the current line in grid mode.
     */
    protected int m_FocusSection= 2;
    /**
     * Pixel column of the current cross-section along the panorama, as reported by the slice
     * controller.
     */
    protected double m_SectionLine;
    /**
     * Section column that is painted white. It is compared against rounded line positions.
     */
    protected int m_HighlightedSection;
    /**
     * Spacing between sections in pixels: the controller's distance in mm divided by the pixel
     * size, so 2 mm at 0.25 mm per pixel gives 8.
     */
    private double m_SectionDistance;
    /**
     * Outline of the implant preview in screen coordinates, not panorama coordinates. It is null
     * when no preview is active.
     */
    private RectangularShape m_ImplantShape;
    /**
     * Screen point where the custom implant drag began. Both corners of the preview rectangle are
     * computed from it.
     */
    private Point m_ImplantAnchor;
    private Color m_ImplantColor;
    
  
	protected final static Cursor DEFAULT_CURSOR= Cursor.getPredefinedCursor ( Cursor.DEFAULT_CURSOR);
	protected final static Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30)); // Pencil
	protected final static Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(16, 8)); // Hand 
	protected final static Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16)); // nothing
	/**
	 * Value of m_FocusSlice saved when mode 58 is switched on. During full-range printing, section
	 * lines are drawn only on this slice.
	 */
	private int m_NonFullRangeSlice;

	
	/**
	 * Keeps the controller typed as PlanActionController for the planning calls. Sagittal display
	 * is turned off, and nerves and implants are shown by default.
	 */
	public PanoramicPlanPanel(VoxelCube v, CubeOrientation orient, AbstractUI container,
			PlanActionController controller, Color c, Color pc, int position, String moduleKey)  {
		super(v, orient, container, controller, c, pc, position, moduleKey);
		m_Controller = controller;
		m_ShowSagittal= false;
		   m_ShowNerves= true;
		   m_ShowImplants= true;
	}
	
	/**
	 * Left empty so that the planning view computes no sagittal intersections.
	 */
	protected void calcSagittalIntersections () {
		  // do nothing for planning
	}
	
	/**
	 * The base class handles the event first, so its state (m_GenerationState, m_Slice) is already
	 * updated when the cases below run.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		super.sliceChangePerformed(event);
		int id = event.getID();
		switch (id) {
		// Performs a generation that was postponed because a slice change arrived before the panel
		// was generated.
		case 38: {
			if (m_GenerationState) {
				Object source = event.getSource();
				if ( m_SliceGenerationNeeded) {
					generate(source, true);
				}
			}
			break;
		}	
		case 4:
		case 1:
		case 0: {
			// Once generated, section spacing and position are refreshed in place. Otherwise
			// generation is postponed and the projections are dropped, because they belong to the
			// old slice.
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
		    	
		        m_SectionDistance= sc.getSectionDistance() / m_PixelSize_mm;
		    	m_SectionLine= sc.getCurrentSection();
				
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
				m_N2d = new Vector<Spline2D>();
			    m_I2d = new Vector<Implant2D>();
			    
			}
	        break;
		}
		// Grid layout change. Keys ending in "C" set the section grid and "CA" sets the axial
		// grid; "CA" does not end in "C", so at most one branch runs.
		case 29: {
		    String moduleKey = event.getKey();
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
		    if (moduleKey.endsWith("C")) {
		    	// of this type
		        SliceController.Grid g= sc.getPanelGrid(moduleKey);
		        m_VisibleSectionCnt= g.getPanelCnt();
		        m_FocusSection= g.getFocus();
		        
		        if (m_GenerationState)
		              repaint();
		    } else if (moduleKey.equals("CA")) {
		       // of this type
		        SliceController.Grid g= sc.getPanelGrid(moduleKey);
		        m_VisibleAxialCnt = g.getPanelCnt();
		        m_FocusAxial = g.getFocus();
		        
		        if (m_GenerationState)
		              repaint();
		    }
		   break;
		}
		case 37: {
			if (m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
		        boolean paint = false;
		        // Only the panel at position 0 tracks the highlighted section, and only when more
		        // than one section is visible.
		        if ((m_Position == 0) && (m_VisibleSectionCnt > 1)) {
		            m_HighlightedSection = sc.getHighlitedSection();
		            paint = true;
		        }

		        if (paint) {
		              repaint();
		        }
			}
		    break;
		}	
		}
	}
	 
	/**
	 * Every case casts the event source to PlanController. Nerve projections take the slab
	 * thickness in pixels, so 5 mm at 0.25 mm per pixel passes 20. Most cases recompute only when
	 * generated, and otherwise set m_ModelGenerationNeeded.
	 */
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getState();
		switch (id) {
        case 11 : {
            	// Full rebuild, done only if an earlier change was postponed. Afterwards the
            	// current implant, or failing that the current nerve, is found by id and attached,
            	// and every other member of its list is deactivated.
            	if (m_GenerationState && m_ModelGenerationNeeded	) {
	                PlanController plan = (PlanController)event.getSource();
	                m_I2d = plan.getImplantPProjection(m_Slice, m_SplineVec, m_MaxZ);
					m_N2d = plan.getNervePProjection(m_Slice, m_SplineVec, (int)(m_Thickness / m_PixelSize_mm));
        			if (plan.getCurrentImplant() != null) {
                        int impId = plan.getCurrentId();
	                	for (int i = 0; i < m_I2d.size(); i++) {
	                		 Implant2D imp = m_I2d.get(i);
		             	    if (imp.getId() == impId) {
		             	        m_AttachedObject = imp;
		             	        m_AttachedObject.setActivated(true);
		             	    } else {
		             	        imp.setActivated(false);
		             	    }
	                	}
        			} else if (plan.getCurrentNerve() != null) {
        				 int nerveId = plan.getCurrentId();
        				 for (int i = 0; i < m_N2d.size(); i++) {
	                		 Spline2D nerve = m_N2d.get(i);
		             	    if (nerve.getId() == nerveId) {
		             	        m_AttachedObject = nerve;
		             	        m_AttachedObject.setActivated(true);
		             	    } else {
		             	        nerve.setActivated(false);
		             	    }
	                	}
        			}
   		            repaint();
	        } 
            break;
        }
        // Only the nerve projections are rebuilt.
        case 5 : {
        	if (m_GenerationState) {
             PlanController plan = (PlanController)event.getSource();
             m_N2d = plan.getNervePProjection(m_Slice, m_SplineVec, (int)(m_Thickness / m_PixelSize_mm));
             repaint();
        	} else {
        		m_ModelGenerationNeeded = true;
        	}
             break;
        }
        // Attaches the current nerve by id. If its control points are not set yet, they are filled
        // from the controller's projection onto the spline. All implants are then deactivated so
        // that only one object stays active.
        case 6 : {
        	if (m_GenerationState) {
             PlanController plan = (PlanController)event.getSource();
             int nerveId = plan.getCurrentId();
             for (int i = 0; i < m_N2d.size(); i++) {
        		 Spline2D nerve = m_N2d.get(i);
 	     	    if (nerve.getId() == nerveId) {
 	     	        m_AttachedObject = nerve;
 	     	       if (!m_AttachedObject.ctrlPntsSet() ) {
 	     	    	  m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec)); 
 	     	         }
 	     	        m_AttachedObject.setActivated(true);
 	     	    } else {
 	     	        nerve.setActivated(false);
 	     	    }
        	}
            inactivateImplants();
             repaint();
        	}else {
        		m_ModelGenerationNeeded = true;
        	}
             break;
        }
         // Only the implant projections are rebuilt.
         case 1 : {
        	 if (m_GenerationState) {
             PlanController plan = (PlanController)event.getSource();
             m_I2d = plan.getImplantPProjection(m_Slice, m_SplineVec, m_MaxZ);
             repaint();
        	}else {
        		m_ModelGenerationNeeded = true;
        	}
             break;
         }
         // Same as event 6 but for implants: the matching implant is attached and all nerves are
         // deactivated.
         case 2 : {
        	 if (m_GenerationState) {
                 PlanController plan = (PlanController)event.getSource();
                 int impId = plan.getCurrentId();
     			 for (int i = 0; i < m_I2d.size(); i++) {
                	 Implant2D imp = m_I2d.get(i);
     	     	    if (imp.getId() == impId) {
     	     	        m_AttachedObject = imp;
     	     	       if (!m_AttachedObject.ctrlPntsSet() ) {
	     	    	  m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec)); 
	     	         }
     	     	        m_AttachedObject.setActivated(true);
     	     	    } else {
     	     	        imp.setActivated(false);
     	     	    }
             	}
     			inactivateNerves();
                 repaint();
             
            } else {
        		m_ModelGenerationNeeded = true;
        	}
			 break;
         }
         // Deactivates everything without rebuilding. This case sets no postponement flag when the
         // panel is not generated.
         case 4 : {
        	 if (m_GenerationState) {
          	  inactivateNerves();
          	  inactivateImplants();
                  repaint();
        	 }
              break;
         }
         case 7 : {
        	 if (m_GenerationState) {
                 PlanController plan = (PlanController)event.getSource();
                 m_I2d = plan.getImplantPProjection(m_Slice, m_SplineVec, m_MaxZ);
					m_N2d = plan.getNervePProjection(m_Slice, m_SplineVec, (int)(m_Thickness / m_PixelSize_mm));
      		        repaint();
     	        } else {
             		m_ModelGenerationNeeded = true;
             	}
                 break;
         }
         // A true state hides both overlays by emptying the lists; a false state projects them
         // again from the controller.
         case 9 : {
         	if (m_GenerationState) {
                 PlanController plan = (PlanController)event.getSource();
         		if (changeOn) {
                     m_I2d = new Vector<Implant2D>(); 
                     m_N2d = new Vector<Spline2D>(); 
        		} else {
                    m_I2d = plan.getImplantPProjection(m_Slice, m_SplineVec, m_MaxZ);
					m_N2d = plan.getNervePProjection(m_Slice, m_SplineVec, (int)(m_Thickness / m_PixelSize_mm));
        		}
      	        repaint();
         	} else {
         		m_ModelGenerationNeeded = true;
         	}
             break;
         }
          
     }
		
	}


	/**
	 * The base class handles the mode first. Whichever case runs, the panel is repainted at the
	 * end.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		 int id = event.getID();
	     boolean on = event.on();
	     switch (id) {
	     case 32:
	     case 27: {
	    	     // Drops the preview and the attached object, so the next press starts with
	    	     // nothing selected.
	    	     m_ImplantShape = null;
	    	     m_AttachedObject = null;
	        	 inactivateNerves();
                 inactivateImplants();
	    	     setCursor(DEFAULT_CURSOR);
	         break;      
	     }
	     case 24:
	     case 23: {
	    	 // Deactivation happens only when the mode is switched on.
	    	 if (on) {
	        	 inactivateNerves();
                 inactivateImplants();
	    	 }
	         break;
	      }
	     case 18: {
	         m_ShowNerves = on;
	         break;
	     }
	     case 19: {
	         m_ShowImplants = on;
	         break;
	     }
	     case 15: {
	         m_ShowSections = on;
	         break;
	     }
	     case 10: {
	         m_ShowAllSections = on;
	         break;
	     }
	     case 16: {
				m_OrdinalSectionLabels = on;
				break;
			}
		 case 48: {
			  m_ShowEveryFifth= on; 
			  break;
		}
		 case 57 : {
				m_FullCrossec = on;
				break;
			}
		 case 58: {
			  if (on) {
			      // Remembers which slice was focused, so full-range printing can limit the
			      // section lines to that slice.
			      m_NonFullRangeSlice= m_FocusSlice;
			  }
			  break;
		}
	     case 1: {
	          // nerve drawing mode
	          m_CurrentActionMode = on ? 15 : 0;
	          if (on) {
	              setCursor(penCursor); 
	          } else {
	              setCursor(DEFAULT_CURSOR);
	           }
              break;
	     }
	     case 3: {
	     	 // Stock implant placement. The outline comes from the controller at the current scale
	     	 // and replaces the cursor, which is hidden. setScale rebuilds the outline if the zoom
	     	 // changes.
	     	 if (on) {
		     	 m_CurrentActionMode = 16;
		     	 setCursor(emptyCursor);
		     	 m_ImplantShape = m_Controller.getImplantShape(false, m_ScaleFactor);
		         m_ImplantColor = m_Controller.getImplantColor();
     		 } else {
     	          m_CurrentActionMode = 0;
     	          m_ImplantShape = null;
     	          setCursor(Cursor.getDefaultCursor());
     	      }
     	break;
	     }
	     case 4: {
	          // custom implant drawing mode
 	     	 m_CurrentActionMode = on ? 17 : 0;
	          if (on) {
	              m_ImplantShape = null;
	              m_ImplantColor = m_Controller.getImplantColor();
	              setCursor(penCursor); 
	          } else {
	              m_ImplantShape = null;
	              setCursor(Cursor.getDefaultCursor());
	               }
	          break;
	      }
	    }
	     repaint();
	}
	
	/**
	 * Guards against a null list before clearing the activation of every implant.
	 */
	private void inactivateImplants() {
		if (m_I2d != null) {
			for (int i = 0; i < m_I2d.size(); i++) {
				Implant2D imp = m_I2d.get(i);
				imp.setActivated(false);
			}
		}
	}
	
	/**
	 * Guards against a null list before clearing the activation of every nerve.
	 */
	private void inactivateNerves() {
		if (m_N2d != null) {
			for (int i = 0; i < m_N2d.size(); i++) {
				Spline2D nerve = m_N2d.get(i);
				nerve.setActivated(false);
			}
		}
	}
 
	public void handlePopUp(MouseEvent me) { 
		// No popup while drawing nerves or while an object is attached for dragging.
		if ((m_CurrentActionMode != 15)  && !m_Attached) {
	          Point p = me.getPoint();
	          if (m_AllowToolPop) { 
	             SwingUtilities.convertPointToScreen(p, this);
	             m_CubeContainer.showPopup(p);
	         }
		 }
	}
	
	public boolean handleMousePress(MouseEvent e) {
		// Only when the base handler did not use the press does this class act on it. The point
		// becomes panorama coordinates with rounding: screen x 210, offset 10 and scale 2 give
		// column (200 / 2 + 0.5) truncated to 100; y also gets m_MinZ added.
		boolean inGear = super.handleMousePress(e);
		Point pnt = e.getPoint();
		pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
	    pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
		if (!inGear) {
			if (m_CurrentActionMode == 15) {
				// A press outside the panorama columns is ignored, but it is still reported as
				// handled.
				if ((pnt.x >= 0) && (pnt.x < m_SplineVec.size()))  {
	                // A right click or double click ends nerve drawing, and m_DontPop stops the
	                // right click from also opening the popup.
	                if (SwingUtilities.isRightMouseButton(e) || (e.getClickCount() > 1))  {
	                	m_Controller.setNerveDrawing(false);
	                	m_DontPop = true;
	                 }  else {
	                	m_Controller.addNervePoint(convertTo3D(pnt));
	                 }
				}
				inGear = true;
	         }  else if (m_CurrentActionMode == 16) {
					if ((pnt.x >= 0) && (pnt.x < m_SplineVec.size()))  {
		            	     m_Controller.addImplant (convertTo3D(pnt)); 
						}
				inGear = true;
	         } else if (m_CurrentActionMode == 17) {
					// Custom drawing works on the raw screen point, because m_ImplantShape is kept
					// in screen coordinates. A zero-size rectangle is anchored at the press.
					pnt = e.getPoint();
		            m_ImplantShape = new Rectangle2D.Double(pnt.x, pnt.y, 0, 0);
		            m_ImplantAnchor = pnt;
		            inGear = true;
	         }
	    }
		
		return inGear;
	 }
		
	 /**
	  * The point is only shifted by the offsets. Scale and m_MinZ are passed to contains instead.
	  * A double click on the attached object opens its dialog; any other press selects whatever
	  * lies under the point.
	  */
	 public boolean handleModelessPress(MouseEvent e) {
		 boolean inGear = false;
		Point pnt = e.getPoint();
		pnt.x -= m_Xoffset;
		pnt.y -= m_Yoffset;
       if ((m_AttachedObject != null) && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) && (e.getClickCount() > 1)) {
              m_AttachedObject.setAttached(false);
              repaint();
             openDialog( SwingUtilities.isRightMouseButton(e));
             inGear = true;
        } else {
            activateObject(pnt);
            if (m_Attached) {
                // drag or press     
                 setCursor(handCursor);
                 inGear = true;
            }
      }
       return inGear;
	}
	
        /**
         * Type 2 objects open the nerve dialog. Type 1 objects open the implant dialog, but only
         * on a left click.
         */
        public void openDialog(boolean right) {
              super.openDialog(right);
                
              if (m_AttachedObject.getType() == 2) {
                   m_Controller.openNerveDialog();
              } else if ((m_AttachedObject.getType() == 1) && !right) {
                  m_Controller.openImplantDialog();
              }
        }
	
	public void regenerate(boolean interp, boolean useOldData) {
        super.regenerate(interp, useOldData);
    }
	
	/**
	 * The base class first looks for a measurement object under the point. If it finds none,
	 * nerves and then implants are searched. An object hit on a handle (non-zero movement) is
	 * taken at once; otherwise the hit with the smallest frame distance wins.
	 */
	public void activateObject (Point pnt) {
		Model2D targetModel = super.activateObject(pnt, false);
    	if (targetModel == null) {
    		for (int i = 0; i < m_N2d.size(); i++) {
    			 Spline2D nerve = m_N2d.get(i);
        		if (nerve.contains(pnt, m_ScaleFactor, m_MinZ)) {
	    			if (nerve.getMovement() != 0) {
	    				targetModel = nerve;
	    				// This break leaves only the nerve loop. The implant loop still runs, and
	    				// a contained implant can replace the nerve picked here.
	    				break;
	    			} else {
	    	    		if (targetModel == null) {
	    	    			targetModel = nerve;
	    	    		} else if (targetModel.getMinFrameDistance() > nerve.getMinFrameDistance()) {
	    	    			targetModel = nerve;
	    	    		}
	    			}
        		}
    		}
    		for (int i = 0; i < m_I2d.size(); i++) {
	    		Implant2D implant = m_I2d.get(i);
	    		if (implant.contains(pnt, m_ScaleFactor, m_MinZ)) {
	    			if (implant.getMovement() != 0) {
	    				targetModel = implant;
	    				break;
	    			} else {
	    	    		if (targetModel == null) {
	    	    			targetModel = implant;
	    	    		} else if (targetModel.getMinFrameDistance() > implant.getMinFrameDistance()) {
	    	    			targetModel = implant;
	    	    		}
	    			}
	    		}
    		} 
 			if (targetModel != null) {
				// Types 3 to 6 (the length, angle and text types cast in handleMouseRelease) are
				// attached here directly. Any other type is handed to the controller by id.
				if ((targetModel.getType()== 3)||
					(targetModel.getType()== 4)||
					(targetModel.getType()== 6)||
	                (targetModel.getType()== 5)) {
					targetModel.setActivated(true);
				    m_AttachedObject = targetModel;
				    m_Attached = true;
				}  else {
	       		 	m_Controller.activateObject (targetModel.getId());
				    m_Attached = true;
				}
				setCursor(handCursor);
 			} else {
           	    // Nothing was hit: the controller deselects, and a null model is passed to the
           	    // container.
           	    m_Controller.deActivateObject ();
 				 setCursor(DEFAULT_CURSOR);
 			}
    		m_CubeContainer.setCurrentModel2D(targetModel);
    		return;
    	}
		// The base class found a measurement object, so it is attached without looking at nerves
		// or implants.
		targetModel.setActivated(true);
		m_AttachedObject = targetModel;
		m_Attached = true;
		repaint();
	}
	
	public void handleMouseMove(MouseEvent e) {
		if ((m_Cube == null) || (m_SplineVec == null)) {
            return;
        }
		Point pnt = e.getPoint();
        // Unlike a press, the move handler truncates without rounding. The HU value is read at the
        // spline point of column x and height y, after the controller rotates that point.
        int x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor);
        int y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;

        if ((x >= 0) && (x < m_SplineVec.size()) && (y >= m_MinZ) && (y < m_MaxZ)) {
            Vec3 vec3 = m_SplineVec.get(x)[0];
              RxPoint3d rotatedPnt = m_Controller.rotatePoint(new RxPoint3d(vec3.x, vec3.y, y));
            m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
            repaint();
        } else {
            // -1000 is stored whenever the pointer is outside the panorama.
            m_HU = -1000;
            repaint();
        }
        // The stock implant outline follows the pointer: centred horizontally on it, with its top
        // edge at the pointer. This relies on the outline created when mode 3 was switched on.
        if ((m_CurrentActionMode == 16)&& m_MouseOn) {
              double w = m_ImplantShape.getWidth();
              double h = m_ImplantShape.getHeight();
              m_ImplantShape.setFrame(pnt.getX() - w / 2, pnt.getY(), w, h);
              repaint();
        }
	}
	
	public void handleMouseDrag(MouseEvent e) {
		if (m_CurrentActionMode == 17) {
            Point pnt = e.getPoint();
            double prevX = m_ImplantAnchor.getX();
            double prevY = m_ImplantAnchor.getY();
            // Min and abs normalise the rectangle, so a drag towards the upper left also gives a
            // positive width and height.
            double cornerX = Math.min(prevX, pnt.x);
            double cornerY = Math.min(prevY, pnt.y);
            double w = Math.abs(pnt.x- prevX);
            double h = Math.abs(pnt.y - prevY);
            // Size caps are 15 mm wide and 30 mm high, turned into screen pixels. At scale 2 and
            // 0.25 mm per pixel the width cap is 15 * 2 / 0.25 = 120.
            double maxX  = 15 * m_ScaleFactor / m_PixelSize_mm;
            double maxY  = 30 * m_ScaleFactor / m_PixelSize_mm;
            if (w> maxX) {
                w = maxX;
            }
            if (h> maxY) {
                h = maxY;
            }
              
              m_ImplantShape.setFrame(cornerX, cornerY, w, h);
              repaint();
        } else {
            super.handleMouseDrag(e);
            repaint();
        }
	}
	
	public void handleMouseRelease(MouseEvent e) {
		if (m_CurrentActionMode == 17) {
            // Converts the custom outline back to panorama coordinates. Its centre column picks
            // the spline point, and its top edge becomes the z value.
            int centerX = (int)((m_ImplantShape.getCenterX() - m_Xoffset) / m_ScaleFactor + 0.5);
            int topY = (int)((m_ImplantShape.getMinY() - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
            if ((centerX >= 0) && (centerX < m_SplineVec.size())) {
            	RxPoint3d ctrlPnt = new RxPoint3d();
                Vec3 splinePnt = m_SplineVec.get(centerX)[0];
                ctrlPnt.set(splinePnt.x, splinePnt.y, topY);
                double w = m_ImplantShape.getWidth() / m_ScaleFactor;
                // Width and height are panorama pixels (screen size divided by scale), rounded to
                // two decimals: 37.456 becomes (int)(3746.1) / 100 = 37.46.
                w = ((int)((w + .005) * 100)) / 100.;
                double h =m_ImplantShape.getHeight() / m_ScaleFactor;
                h = ((int)((h + .005) * 100)) / 100.;
                m_Controller.addImplant (ctrlPnt, w, h);
            }
        } else if (m_CurrentActionMode == 2) {
            // An angle is stored only once it reports itself done.
            if ((m_CurrentAngle != null) && m_CurrentAngle.done()) {
                m_Controller.storeAngle ();
                m_MeasuringOn = false;
                repaint();
            }
        }  else if (((m_CurrentLength != null) && (m_CurrentActionMode == 3))&& !m_PolyLength) {
             if (m_CurrentLength.getCtrlCnt() == 2) {
                    m_Controller.storeLength ();
                     m_MeasuringOn = false;
             }
        }else if (( m_CurrentActionMode != 6) &&
                  (m_CurrentActionMode != 7)) {
              if( m_Attached) {
                   // Dispatches by type so the controller can persist the move: lengths, angles,
                   // texts and ROIs each have their own call.
                   if( m_AttachedObject.moved()) {
                     int type = m_AttachedObject.getType();
                     if (type == 3) {
                        m_Controller.moveLength((Length2D)m_AttachedObject);
                    } else if (type == 4) {
                        m_Controller.moveAngle((Angle2D)m_AttachedObject);
                    } else if ((type == 5) || (type == 6)) {
                        m_Controller.moveText ((Text2D)m_AttachedObject);
                    } else if ((type == 7) || (type == 8)) {
                          // HU statistics are recomputed unless the movement kind is 2.
                          if (m_AttachedObject.getMovement() != 2) {
                              calculateHUStatistics((ROI2D)m_AttachedObject);
                        }
                          
                          m_Controller.moveROI((ROI2D)m_AttachedObject);
                       } else {
                          // Nerve and implant points are mapped back to 3D. The point's column
                          // selects a spline point, and a non-zero plane distance moves it along
                          // the curve normal (-dy, dx). For a tangent of (1, 0) and a distance of
                          // 3, the point moves from (x, y) to (x, y + 3).
                          try {
                             m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                              RxPoint3d ctrlPnt = new RxPoint3d();
                              double distance = m_AttachedPoint.getPlaneDistance();
                              Vec3 splinePnt = m_SplineVec.get((int)m_AttachedPoint.m_X)[0];
                              if (distance == 0.0) {
                                ctrlPnt = new RxPoint3d(splinePnt.x, splinePnt.y, m_AttachedPoint.m_Y);
                              } else {
                                   // vector in plane
                                   double dx, dy;
                                   // The last column has no next point, so the tangent is taken
                                   // from the previous point instead.
                                   if (m_AttachedPoint.m_X == m_SplineVec.size() - 1) {
                                        Vec3 splinePnt2 = m_SplineVec.get((int)m_AttachedPoint.m_X -1)[0];
                                        dx = splinePnt.x - splinePnt2.x;
                                        dy = splinePnt.y - splinePnt2.y;
                                     } else {
                                        Vec3 splinePnt2 = m_SplineVec.get((int)m_AttachedPoint.m_X +1)[0];
                                        dx = splinePnt2.x - splinePnt.x;
                                        dy = splinePnt2.y - splinePnt.y;
                                     }
                                     ctrlPnt = new RxPoint3d(splinePnt.x - dy * distance, splinePnt.y + dx * distance, m_AttachedPoint.m_Y);
                              }
                              m_Controller.move (ctrlPnt,m_AttachedPoint.getIndex(),  m_AttachedObject.getMovement());
                         } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                         }
                     }
                } else {
                       // Nothing moved, so the object is only detached and no controller call is
                       // made.
                       m_AttachedObject.setAttached(false);
                       repaint();
                 }
                 
                   setCursor(DEFAULT_CURSOR);
            }
         } else {
              // ROI drawing modes 6 and 7: a finished ROI gets its statistics and is stored.
              // Whether the mode is 6 is passed along as a flag.
              if (m_CurrentROI.done()) {
                  calculateHUStatistics(m_CurrentROI);
                  m_Controller.storeROI(m_CurrentActionMode == 6);
                  m_MeasuringOn = false;
             }
          }
          // Drag state is cleared after every release, whichever branch ran.
          m_Attached = false;
          m_Drag = false;
	}
	
	public boolean setScale () {
		boolean scaleChanged = super.setScale();
    	if (scaleChanged) {
 	      	 // The stock outline is built for a particular scale, so it is rebuilt after the zoom
 	      	 // changes.
 	      	 if (m_CurrentActionMode == 16) {
 	              m_ImplantShape = m_Controller.getImplantShape(false, m_ScaleFactor);
 	        }                
  	      }
    	return scaleChanged;
	}
	
	protected void generate(Object source, boolean regen) {
		// The base class is told not to regenerate. Section geometry is refreshed first, so the
		// optional regeneration sees the current values. The pending-slice flag is cleared only
		// after that.
		super.generate (source, false);
    	SliceControllerPan sc = (SliceControllerPan)source;
         
    	m_SectionDistance= sc.getSectionDistance() / m_PixelSize_mm;
    	m_SectionLine= sc.getCurrentSection();
    	
    	if (regen)	{
    		regenerate (true, false);
    	}
    	m_SliceGenerationNeeded= false;
	}
	public void paint(Graphics g) {
		// Paints only when the panel is generated, an image exists and the cube has data.
		if ( m_GenerationState && (m_Image != null)	&& m_Cube.dataAvailable()) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			super.paint(g2);
			if( ((m_CurrentActionMode == 16)&& m_MouseOn) || 
				  ((m_CurrentActionMode == 17)&& (m_ImplantShape != null))) {
                g2.setColor(m_ImplantColor);
                   g2.draw(m_ImplantShape);
                   if (m_CurrentActionMode == 17) {
                	    Font f = g2.getFont();
                	    g2.setFont(f.deriveFont(Font.BOLD, 12f));
                   		int x = (int)m_ImplantShape.getCenterX();
                    	int y = (int)m_ImplantShape.getMinY();
                        // Labels show the outline size in mm: screen pixels times pixel size
                        // divided by scale. A width of 120 px at 0.25 mm and scale 2 gives 15.
                        String w = m_ValueFormat.format(m_ImplantShape.getWidth() * m_PixelSize_mm / m_ScaleFactor);
                        String h = m_ValueFormat.format(m_ImplantShape.getHeight() * m_PixelSize_mm / m_ScaleFactor);
                        // The label is drawn in black, offset by one pixel, and then in white on
                        // top, which makes a shadow that stays readable on any image.
                        g2.setColor(Color.BLACK);
                        g2.drawString(w, x + 1, y + 1);
                        g2.setColor(Color.WHITE);
                        g2.drawString(w, x  , y );
                        
                    	x = (int)m_ImplantShape.getMaxX();
                    	y = (int)m_ImplantShape.getCenterY();
                        g2.setColor(Color.BLACK);
                        g2.drawString(h, x + 1, y + 1);
                        g2.setColor(Color.WHITE);
                        g2.drawString(h, x  , y );
                        // Restores the original font so later painting is not bold.
                        g2.setFont(f);
                     }
   		         }
		}
	}
	
	protected void paintAnnotations(boolean print, boolean color) {
		super.paintAnnotations (print, color);
	 	// Implants are painted before nerves, so nerves end up on top in m_PlanImage.
	 	if (m_ShowImplants) {
		       paintImplants(print, color);
		  }
		   if (m_ShowNerves) {
		       paintNerves(print, color);
		   }
	}
	
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean [] hideList) {
		// Clear-view mode suppresses both axial and section lines.
		if (!m_ClearView)  {
   			 g.setStroke(new BasicStroke(1.0f));
			 paintAxials(g, scale, xOffset, yOffset, print, color);
			 paintSections (g, scale, xOffset, yOffset, print, color, hideList);		  
	 	}

	}
	
	private void paintSections (Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean [] hideList) {
		int x1, y1, x2, y2;  int tickLen;
        Color c;
         int slice;
         int prevX = -1;  // no label painted yet
         Color labelColor;
		// Drawn only on the panel at position 0. During full-range printing it is drawn only on
		// the slice saved by mode 58.
		if (m_ShowSections && (m_Position == 0) &&
			((!m_FullRangePrint)|| (m_NonFullRangeSlice == m_Slice))) {
		        if (print && !color) {
		              c = Color.WHITE;
		              labelColor = Color.DARK_GRAY;
		         } else {
		              c = CubeOrientation.SAGITTAL;
		              labelColor = CubeOrientation.SAGITTAL;
		        }
		         Color fullColor = CubeOrientation.TERTIARY_SAGITTAL;
		        g.setStroke(new BasicStroke(1.0f));
		        x1= x2= (int)(m_SectionLine * scale + 0.5) + xOffset;
		        if (print) {
		              y1= yOffset;
		              y2= (int)(m_Height * scale)  + yOffset;
		              // Printed lines span the image height, with ticks one sixteenth of the
		              // scaled cube depth. On screen they leave a 2 px margin and use fixed 30 px
		              // ticks.
		              tickLen= (int)((m_Cube.getSizeZ() * scale)/ 16. + 0.5); // 16th length
		        } else {
		              y2= getHeight() - 2;
		              y1= 2;
		              tickLen = 30;
		        }
		        if (m_SectionLine == m_HighlightedSection) {
		              g.setColor(Color.WHITE);
		        } else {
		              g.setColor(c);
		        }

		        int ordAddition = 1;
		        if (m_FullCrossec) {
		              ordAddition= (int)(m_SectionLine / m_SectionDistance) - m_FocusSection + 1;
		        }

		        if ((hideList== null) || (!hideList[m_FocusSection + ordAddition - 1])) {
		             // With a focus of 0 the current line is always drawn at full height;
		             // otherwise only section numbers that are multiples of 5 are.
		             if (m_ShowEveryFifth && (((m_FocusSection + 1) != 1)	&& (((m_FocusSection + ordAddition) % 5) != 0))) {
		                   g.drawLine(x1, y1, x2, y1 + tickLen);
		                   g.drawLine(x1, y2, x2, y2 - tickLen);
		              } else {
		                   g.drawLine(x1, y1, x2, y2);
		              }
		        }

		        if (m_ShowAllSections) {
		              if (print && !color) {
		                    c = Color.WHITE;
		              } else if (m_FullCrossec || print) {
		                   c = CubeOrientation.SAGITTAL;
		              } else {
		                   c = CubeOrientation.SECONDARY_SAGITTAL;
		              }

		             double tx;
		              // Steps left from the current line. i = 0 redraws the current line itself,
		              // which lets it receive a label. Positions outside the rotated spline are
		              // skipped.
		              for (int i = m_FocusSection + ordAddition - 1; i > -1; i--) {
		                   slice = (int)(m_SectionLine - i * m_SectionDistance + 0.5);
		                   tx = m_SectionLine - i * m_SectionDistance;
		                   if (((int)tx >= 0) && ((int)tx < m_SplineVecRotated.size() - 1)&&
		              		       ((hideList== null) || (!hideList[m_FocusSection - i + ordAddition - 1]))) {
		                             x1= x2= (int)(tx * scale + 0.5) + xOffset;
		                        if (slice == m_HighlightedSection) {
		                                 g.setColor(Color.WHITE);
		                        } else if ((i > m_FocusSection) && !print) {
		                              g.setColor(fullColor);
		                        } else {
		                              g.setColor(c);
		                        }
		                        if (m_ShowEveryFifth && (
		                             (((m_FocusSection - i + 1) != 1)|| m_FullCrossec) &&
		                             (((m_FocusSection - i + ordAddition) % 5) != 0))) {
		                              g.drawLine(x1, y1, x2, y1 + tickLen);
		                              g.drawLine(x1, y2, x2, y2 - tickLen);
		                        } else {
		                              g.drawLine(x1, y1, x2, y2);
		                              // Labels are attached only to full-height lines, and prevX
		                              // advances only when a label was actually drawn.
		                              if (m_ShowNumbers && m_OrdinalSectionLabels) {
											if (paintSectionLabel(g,	m_FocusSection - i + ordAddition, x1, y1, prevX, labelColor)) {
												prevX = x1;
		                        	  }
										}
		                        }
		                   }
		              }
		              
		              int gridNextCnt = m_VisibleSectionCnt  - m_FocusSection;
		              int fullNextCnt= (int)((m_Width - m_SectionLine) / m_SectionDistance) + 1;
		             int max = m_FullCrossec ? fullNextCnt : gridNextCnt;
		              for (int i = 1; i < max; i++) {
		                   slice = (int)(m_SectionLine + i * m_SectionDistance + 0.5);
		                   tx = m_SectionLine + i * m_SectionDistance;
		                   if (tx < m_SplineVecRotated.size()) {
		              		 if ((hideList== null) || (!hideList[m_FocusSection + i + ordAddition - 1])) {
			                         x1= x2= (int)(tx * scale + 0.5) + xOffset;
			                    if (slice == m_HighlightedSection) {
			                             g.setColor(Color.WHITE);
			                    } else if ((i >= gridNextCnt) && !print) {
			                                  g.setColor(fullColor);
			                    } else {
			                              g.setColor(c);
			                                 }
			                    if (m_ShowEveryFifth &&
			                         (((m_FocusSection+ i + 1) != 1)|| m_FullCrossec)
			                       && (((m_FocusSection + i + ordAddition) % 5) != 0)) {
			                        g.drawLine(x1, y1, x2, y1 + tickLen);
			                       g.drawLine(x1, y2, x2, y2 - tickLen);
			                    } else {
				                  g.drawLine(x1, y1, x2, y2);
				                if (m_ShowNumbers && m_OrdinalSectionLabels) {
				              	   if (paintSectionLabel(g, m_FocusSection + i+ ordAddition, x1, y1, prevX, labelColor)) {
											  prevX = x1;
										  }
									}
								}
		                    }
		                     }
		                }
		        }
		 
         }
	}
	
	/**
	 * A label is skipped when it would crowd the previous one. It needs more than 7 px per
	 * character plus 2, so "12" needs at least 17 px. The result tells the caller whether to
	 * advance prevX.
	 */
	private boolean paintSectionLabel(Graphics2D g, int section, int x, int y, int prevX, Color color) {
		boolean paint = false;
		String str = "" + section;
		if (prevX < 0) {
			paint = true;
		} else {
			int dist = Math.abs(prevX - x);
			if (dist > (7 * str.length() + 2)) {
				paint = true;
			}
		}
		if (paint) {
			// Places the text one font height plus 4 px below the line top, shifted 4 px left so
			// it sits on the line.
			int yoff = g.getFont().getSize() + 4;
			CubeOrientation.paintOrdinalText(g, str, x - 4, y + yoff, color);
		}
		return paint;
	}
	
	/**
	 * Draws each nerve into m_PlanImage. The drag flag is passed so a nerve can paint differently
	 * while dragged.
	 */
	public void paintNerves(boolean print, boolean color) {
		if (m_N2d != null) {
			 for (int i = 0; i < m_N2d.size(); i++) {
				 Spline2D nerve = m_N2d.get(i);
				 nerve.drawOnImage(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
			 }
		}
	}
    	
    BufferedImage m_OneToOne = null;
    int [] m_ClearBuffer = null;
    /**
     * Draws each implant into m_PlanImage, clipped to the m_MinZ to m_MaxZ range of the panorama.
     */
    public void paintImplants(boolean print, boolean color) {
 		if (m_I2d != null) {
    		  for (int i = 0; i < m_I2d.size(); i++) {
	    		  Implant2D implant = m_I2d.get(i);
 	    		  implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
	    	  }
		}
 	}
}
