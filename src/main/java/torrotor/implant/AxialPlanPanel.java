/*
 * Shows one axial slice with implant-planning overlays on top: nerve splines and implants
 * projected onto the slice, section lines along the panoramic curve, panoramic curves, and
 * measurement annotations. Mouse handlers turn screen points into slice pixels (subtract offset,
 * divide by scale) and pass nerve points, implant placements and moves to the
 * PlanActionController. Three listener methods (slice, action mode and model change) update shared
 * fields: section geometry, visibility flags, the current action mode, and the m_I2d/m_N2d lists.
 * When generation state is on, those lists are replaced from the PlanController; when it is off,
 * the work is flagged for later. paint draws the placement outline, paintCursors draws panoramas
 * and sections, and paintAccessories renders nerves, implants and annotations into an offscreen
 * image at the active scale.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AxialSlicePanel;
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
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.tools.RxPoint2d;

public class AxialPlanPanel extends AxialSlicePanel implements ModelChangeListener, AnnotationChangeListener {
	/**
	 * Nerve splines projected onto slice m_Slice. Model events replace the whole list, and slice
	 * event 22 or model event 8 (state on) replace it with an empty one.
	 */
	private Vector<Spline2D> m_N2d = new Vector<Spline2D>();
	/**
	 * Implant projections for slice m_Slice, replaced by the same events as m_N2d.
	 */
	private Vector<Implant2D> m_I2d = new Vector<Implant2D>();
	/**
	 * The same controller handed to super, kept under its plan type so nerve, implant and move
	 * calls can be made on it.
	 */
	private PlanActionController m_Controller;
	
	/**
	 * For each section, [0] is the point the section line is centred on and [1] a second point;
	 * paintSections uses the direction from [0] to [1] as the line direction. Indexed by
	 * m_CurrentSection rounded.
	 */
	protected ArrayList<Vec3[]> m_Sections = new ArrayList<Vec3[]>();
	/**
	 * Width and distance are in slice pixels: the controller's mm values divided by
	 * m_PixelSize_mm, so a 20 mm width at 0.2 mm per pixel gives 100.
	 */
	protected double m_SecWidth = 0.0;
	protected double m_SecDistance;
	/**
	 * Fractional index into m_Sections; every lookup rounds it with +0.5 first.
	 */
	protected double m_CurrentSection = 1.0;
	
	protected boolean m_ShowAllSections = true;
	protected boolean m_ShowSections = true;
	protected boolean m_OrdinalSectionLabels = false;
	protected boolean m_ShowNerves = true;
	protected boolean m_ShowImplants = true;
	/**
	 * When on, sections whose ordinal is not a multiple of 5 are drawn at half width and left
	 * unlabelled.
	 */
	protected boolean m_ShowEveryFifth = false;
	/**
	 * Full cross-section mode draws sections over the whole m_Sections range instead of only the
	 * grid's visible count.
	 */
	protected boolean m_FullCrossec = false;
	
	/**
	 * Set when a model event arrives while generation state is off; model event 11 acts only if it
	 * is set.
	 */
	protected boolean m_ModelGenerationNeeded = false;
	
	/**
	 * Grid panel count and focus index, both taken from slice event 29. m_HighlightedSection is
	 * compared with section indices, so -1 matches none of them.
	 */
	protected int m_VisibleSectionCnt = 5;
	protected int m_FocusSection = 2;
	protected int m_HighlightedSection = -1;
	
	/**
	 * Outline that follows the mouse in mode 16. It is in screen pixels, fetched from the
	 * controller at the current scale.
	 */
	private RectangularShape m_ImplantShape;
	private Color m_ImplantColor;
	
	/**
	 * Cursor used while placing an implant, so that only the outline marks the mouse position.
	 */
	protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16,16));
	
	public AxialPlanPanel(VoxelCube v, CubeOrientation orient,AbstractUI container,PlanActionController controller,int position, String moduleKey, Color c) {
		super(v,orient,container,controller,position,moduleKey, c);
		m_Controller = controller;
		// m_ModuleKey is read later by generate to ask the slice controller for this panel's axial
		// thickness.
		m_ModuleKey = moduleKey;
	}
	
	public void handlePopUp(MouseEvent me) {
		// No popup in modes 13, 14 and 15, where presses and releases drive panoramic drawing,
		// panoramic editing and nerve drawing, and none while an object is attached.
		if (m_CurrentActionMode != 15 && 
			m_CurrentActionMode != 14 && 
			m_CurrentActionMode != 13 &&
			!m_Attached &&
			m_AllowToolPop) {
			// If not inside any object
			Point p = me.getPoint();
			// showPopup takes screen coordinates, so the component-relative point is converted in
			// place.
			SwingUtilities.convertPointToScreen(p,this);
			m_CubeContainer.showPopup(p);
		}
	}
	
	public void handleMouseMove(MouseEvent e) {
		Point pnt = e.getPoint();
		// Screen to slice pixel, truncated. Example: x = 250, m_Xoffset = 50, scale 2.0 gives 100.
		int x = (int) ( ( pnt.x - m_Xoffset ) / m_ScaleFactor );
		int y = (int) ( ( pnt.y - m_Yoffset ) / m_ScaleFactor );
		
		// The point is rotated by the controller before the HU lookup, so the reading follows the
		// cube orientation. paintCursors shows m_HU.
		RxPoint3d rotatedPnt = m_Controller.rotatePoint(new RxPoint3d(x,y,m_Slice));
		m_HU = m_Cube.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
		repaint();
		if (m_CurrentActionMode == 16 && m_MouseOn) {
			
			pnt = e.getPoint();
			
			// The outline is re-centred on the raw mouse point with its size kept; it stays in
			// screen coordinates, unlike x and y above.
			double w = m_ImplantShape.getWidth();
	        double h = m_ImplantShape.getHeight();
			m_ImplantShape.setFrame(pnt.getX()-w/2, pnt.getY()-h/2, w, h);
			
			repaint();
		}
	}

	public boolean handleMousePress(MouseEvent e) {
		// The base handler runs first, and if it consumed the press the plan actions below are
		// skipped.
		boolean inGear = super.handleMousePress(e);
		Point pnt = e.getPoint();
		
		// Converted to slice pixels so that convertTo3D only has to add m_Slice as z.
		pnt.x = (int)((pnt.x - m_Xoffset ) / m_ScaleFactor);
		pnt.y = (int)((pnt.y - m_Yoffset ) / m_ScaleFactor);
		
		if (!inGear) {
			if(m_CurrentActionMode == 15) {
				// A right click or a double click ends nerve drawing and sets m_DontPop, the same
				// flag set when a release ends the panoramic modes; any other press adds one nerve
				// point.
				if (SwingUtilities.isRightMouseButton(e) || e.getClickCount() > 1) {
					m_Controller.setNerveDrawing(false);
					m_DontPop = true;
				}
				else {
					m_Controller.addNervePoint(convertTo3D(pnt));
				}
				inGear = true;
			}
			else if (m_CurrentActionMode == 16) {
				// Each press in mode 16 adds one implant at the slice point under the mouse.
				m_Controller.addImplant(convertTo3D(pnt));
				inGear = true;
			}
		}
		
		repaint();
		return inGear;
	}	
	
	public boolean handleModelessPress(MouseEvent e) {
		boolean inGear = false;
		Point pnt = e.getPoint();
		
		// Only the offset is removed here; the scale is passed to contains separately.
		pnt.x-=m_Xoffset;
		pnt.y-=m_Yoffset;
		
		// A double click on the object that is already attached detaches it and opens its dialog;
		// any other press runs the hit test in activateObject.
		if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1) {
				m_AttachedObject.setAttached(false);
				repaint();
				openDialog(SwingUtilities.isRightMouseButton(e));
				inGear = true;
		}
		else {
			activateObject(pnt);
			if(m_Attached) {
				setCursor(handCursor);
				inGear = true;
			}
		}
		return inGear;
	}
	
	public void openDialog(boolean right) {
		super.openDialog(right);
		
		int type = m_AttachedObject.getType();
		// Type 2 opens the nerve dialog; type 1 opens the implant dialog only for a non-right
		// click.
		if(type == 2)m_Controller.openNerveDialog();
		else if(type == 1 && !right)m_Controller.openImplantDialog();
	}
	
	public void activateObject(Point pnt) {
		// search for items on current axial slice
		
		Model2D targetModel = super.activateObject(pnt,false);
		if(targetModel == null) {
			for(int i=0; i<m_N2d.size(); i++) {
				Spline2D nerve = m_N2d.get(i);
				if(nerve.contains(pnt, m_ScaleFactor, 0)) {
					// A hit reporting nonzero movement wins at once and ends that loop; otherwise
					// the hit with the smaller min frame distance wins, and on a tie the earlier
					// one stays. The break leaves only the nerve loop, so an implant hit can still
					// replace a nerve found there.
					if(nerve.getMovement() != 0) {
						targetModel = nerve;
						break;
					}
					if(targetModel == null) {
						targetModel = nerve;
					}
					else if(targetModel.getMinFrameDistance() > nerve.getMinFrameDistance()) {
						targetModel = nerve;
					}
				}
			}
			for(int i=0; i<m_I2d.size(); i++) {
				Implant2D implant = m_I2d.get(i);
				if(implant.contains(pnt, m_ScaleFactor, 0)) {
					if(implant.getMovement() != 0) {
						targetModel = implant;
						break;
					}
					if(targetModel == null) {
						targetModel = implant;
					}
					else if(targetModel.getMinFrameDistance() > implant.getMinFrameDistance()) {
						targetModel = implant;
					}
				}
			}
			if(targetModel != null) {
				// Types 3 and 4 (cast to Length2D and Angle2D on release) are attached here. Any
				// other type is activated through the controller by id, and this branch does not
				// set m_AttachedObject.
				if (targetModel.getType() == 3
						|| targetModel.getType() == 4) {
					targetModel.setActivated(true);
					m_AttachedObject = targetModel;
					m_Attached = true;
				}
				else {
					m_Controller.activateObject(targetModel.getId());
					m_Attached = true;
				}
				setCursor(handCursor);
			}
			else {
				m_Controller.deActivateObject();
				setCursor(DEFAULT_CURSOR);
			}
		}
		else {
			targetModel.setActivated(true);
			m_AttachedObject = targetModel;
			m_Attached = true;
			repaint();
		}
		
		// The container is told the result even when it is null, that is, when nothing was hit.
		m_CubeContainer.setCurrentModel2D(targetModel);
	}	
	
	public void handleMouseDrag(MouseEvent e) {
		super.handleMouseDrag(e);
		repaint();
	}
	
	public void handleMouseRelease(MouseEvent e) {
		// Mode 1 is set by action event 27; its release tells the orientation that the cube was
		// turned.
		if(m_CurrentActionMode == 1) {
			m_Orientation.cubeTurned();
			setCursor(DEFAULT_CURSOR);
		
		}
		else if (m_CurrentActionMode == 14) {
			if(m_Attached) {
				// Panoramic curve edit: the dragged control point is committed to the curve model,
				// then the 2D projection is rebuilt from the model and marked active again.
				m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
				
				RxPoint3d ctrlPnt = new RxPoint3d(m_AttachedPoint.m_X,m_AttachedPoint.m_Y,m_AttachedPoint.m_Z);
				m_PanCurveModel.move(ctrlPnt,m_AttachedPoint.getIndex(),m_PanCurve2D.getMovement());
				m_PanCurve2D = m_PanCurveModel.getH2DProjection(0);
				m_PanCurve2D.setActivated(true);
				repaint();
			}
			// When the edit mode was entered for this drag only, it is switched off on release.
			if(m_MouseModeChange) {
				m_Controller.setPanoramicEditMode(false);
				m_MouseModeChange = false;
				m_DontPop = true;
			}
		}
		else if (m_CurrentActionMode == 13 && m_MouseModeChange){
			m_Controller.setPanoramicDrawingMode(false);
			m_MouseModeChange = false;
			m_DontPop = true;
		}
		else if(m_Attached) {
			// A moved object is committed to the controller by type: 3 length, 4 angle, 5 or 6
			// text, 7 or 8 ROI. Any other type commits its attached control point by index with
			// its movement. An object that did not move is just detached.
			if (m_AttachedObject.moved()) {
				int type = m_AttachedObject.getType();
				if(type == 3) {
					m_Controller.moveLength((Length2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if(type == 4) {
					m_Controller.moveAngle((Angle2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if(type == 5 || type == 6) {
					m_Controller.moveText((Text2D)m_AttachedObject);
				}
				else if(type == 7 || type == 8) {
					// ROI HU statistics are recomputed before the commit unless movement is 2.
					if(m_AttachedObject.getMovement() != 2) {
						calculate2DHUStatistics((ROI2D)m_AttachedObject);
					}
					m_Controller.moveROI((ROI2D)m_AttachedObject);
				}
				else{
					m_AttachedPoint = m_AttachedObject.getAttachedPoint();
					
					RxPoint3d ctrlPnt = new RxPoint3d(m_AttachedPoint.m_X,m_AttachedPoint.m_Y,m_AttachedPoint.m_Z);
					m_Controller.move(ctrlPnt,m_AttachedPoint.getIndex(),m_AttachedObject.getMovement());
				}
			}
			else {
				m_AttachedObject.setAttached(false);
				repaint();
			}
			setCursor(DEFAULT_CURSOR);
		}
		else if(m_CurrentActionMode == 2) {
			// An angle is stored only once it reports done; a length only when it has exactly two
			// control points and poly-length mode is off.
			if(m_CurrentAngle.done()) {
				m_Controller.storeAngle();
				m_MeasuringOn = false;
				repaint();
			}
		}
		else if(m_CurrentActionMode == 3 && !m_PolyLength) {
			if(m_CurrentLength.getCtrlCnt() == 2) {
				m_Controller.storeLength();
				m_MeasuringOn = false;
			}
		}
		else if((m_CurrentActionMode == 6 || m_CurrentActionMode == 7)
				&& m_Current2DROI.done()) {
			
			calculate2DHUStatistics(m_Current2DROI);
			// storeROI gets true for mode 6 and false for mode 7.
			m_Controller.storeROI(m_CurrentActionMode == 6);
			
			m_MeasuringOn = false;
		}
		// Both flags are cleared after every release, whatever branch ran.
		m_Attached = false;
		m_Drag = false;
	}
	
	public void sliceChangePerformed(SliceChangeEvent event) {
		super.sliceChangePerformed(event);
		int id = event.getID();
		boolean on = event.getChangeState();
		
		// Event 38 regenerates only if generation state is on and an earlier section change
		// (events 4 or 5) was deferred.
		if(id == 38) {
			if (m_GenerationState && m_SliceGenerationNeeded) {
				generate(event.getSource(),true);
			}
		}
		else if(id == 1) {
			if (m_GenerationState) {
				// The event source is cast to SliceControllerPan here and in the other section
				// branches.
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				m_CurrentSection = sc.getCurrentSection();
				repaint();
			}
		}
		else if(id == 4 || id == 5) {
			if(m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				m_Sections = sc.getSections();
				// Same mm-to-pixel conversion as generate, using the pixel size stored there.
				m_SecWidth = sc.getSectionWidth()/m_PixelSize_mm;
				m_SecDistance = sc.getSectionDistance()/m_PixelSize_mm;
				m_CurrentSection = sc.getCurrentSection();
				repaint();
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(id == 0) {
			if(!on) {
				if(m_GenerationState) {
					repaint();
				}
			}
		}
		else if(id == 29) {
			String moduleKey = event.getKey();
			// Only module keys ending in "C" update the grid count and focus.
			if (moduleKey.endsWith("C")) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				m_VisibleSectionCnt = g.getPanelCnt();
				m_FocusSection = g.getFocus();
				if(m_GenerationState) {
					repaint();
				}
			}
		}
		else if(id == 37) {
			if(m_GenerationState) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				// With fewer than two visible sections, highlight events are ignored.
				if(m_VisibleSectionCnt < 2) return;
				m_HighlightedSection = sc.getHighlitedSection();
				repaint();
			}
		}
		else if(id == 22) {
			// Event 22 empties both projection lists when the mouse is over this panel or its
			// position is 0.
			if (m_GenerationState && (m_MouseOn || m_Position == 0)) {
				m_I2d = new Vector<Implant2D>();
				m_N2d = new Vector<Spline2D>();
			}
		}
	}
	
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		int id = event.getID();
		boolean on = event.on();
		
		// Event 32 drops back to mode 0, clears the outline and the attached object, and
		// deactivates every nerve and implant.
		if(id == 32) {
			m_CurrentActionMode = 0;
			m_ImplantShape = null;
			m_AttachedObject = null;
			inactivateNerves();
			inactivateImplants();
			setCursor(DEFAULT_CURSOR);
		}
		else if (id == 24 || id == 23) {
			if(on) {
				inactivateNerves();
				inactivateImplants();
			}
		}
		else if(id == 27) {
			// Event 27 toggles mode 1 and, either way, clears placement and selection state as
			// event 32 does.
			if(on) {
				m_CurrentActionMode = 1;
			}
			else {
				m_CurrentActionMode = 0;
			}
			m_ImplantShape = null;
			m_AttachedObject = null;
			inactivateNerves();
			inactivateImplants();
			setCursor(DEFAULT_CURSOR);
		}
		else if(id == 10) {
			m_ShowAllSections = on;
		}
		else if(id == 15) {
			m_ShowSections = on;
		}
		else if(id == 16) {
			m_OrdinalSectionLabels = on;
		}
		else if(id == 18) {
			m_ShowNerves = on;
		}
		else if(id == 19) {
			m_ShowImplants = on;
		}
		else if(id == 1) {
			// Event 1 toggles nerve drawing (mode 15) with the pen cursor.
			if(on) {
				setCursor(penCursor);
				m_CurrentActionMode = 15;
			}
			else {
				setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = 0;
			}
		}
		else if(id == 3) {
			if(on) {
				// Event 3 starts implant placement: the outline is fetched with flag true at the
				// current scale, together with its colour, for paint to use.
				m_CurrentActionMode = 16;
				setCursor(emptyCursor);
				m_ImplantShape = m_Controller.getImplantShape(true, m_ScaleFactor);
				m_ImplantColor = m_Controller.getImplantColor();
			}
			else {
				m_CurrentActionMode = 0;
				setCursor(Cursor.getDefaultCursor());
			}
		}
		else if(id == 48) {
			m_ShowEveryFifth = on;
		}
		else if(id == 57) {
			m_FullCrossec = on;
		}
		else if(id == 68) {
			// Event 68 freezes or unfreezes every implant projection on this slice.
			if(m_I2d != null) {
				for(int i=0; i<m_I2d.size(); i++) {
					Implant2D implant = m_I2d.get(i);
					implant.freeze(on);
				}
			}
		}
		// Repaints after every event, including ids that change nothing here.
		repaint();
	}
	
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		boolean on = event.getState();
		
		if(id == 11) {
			// Event 11 acts only if generation state is on and an earlier model event was
			// deferred. It reloads both lists, then reactivates the controller's current implant
			// or nerve by id.
			if(m_GenerationState && m_ModelGenerationNeeded) {
				PlanController plan = (PlanController) event.getSource();
				m_I2d = plan.getImplantHProjection(m_Slice);
				m_N2d = plan.getNerveHProjection(m_Slice);
				if(plan.getCurrentImplant() != null) {
					int impId = plan.getCurrentId();
					Implant2D imp;
					for(int i=0; i<m_I2d.size(); i++) {
						imp = m_I2d.get(i);
						// The projection whose id matches becomes the attached, activated object;
						// all others are deactivated.
						if(imp.getId() == impId) {
							m_AttachedObject = imp;
							m_AttachedObject.setActivated(true);
						}
						else {
							imp.setActivated(false);
						}
					}
				}
				else if(plan.getCurrentNerve() != null) {
					Spline2D nerve;
					int nerveId = plan.getCurrentId();
					for(int i=0; i<m_N2d.size(); i++) {
						nerve = m_N2d.get(i);
						if(nerve.getId() == nerveId) {
							m_AttachedObject = nerve;
							m_AttachedObject.setActivated(true);
						}
						else {
							nerve.setActivated(false);
						}
					}
				}
				repaint();
			}
		}
		else if(id == 5) {
			// Event 5 reloads nerves only; with generation state off, the reload is deferred
			// through m_ModelGenerationNeeded.
			if(m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				m_N2d = plan.getNerveHProjection(m_Slice);
				repaint();
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id == 6) {
			if(m_GenerationState) {
				Spline2D nerve;
				PlanController plan = (PlanController) event.getSource();
				int nerveId = plan.getCurrentId();
				// Event 6 selects the current nerve by id, then deactivates all implants so that
				// only one object shows as active.
				for(int i=0; i<m_N2d.size(); i++) {
					nerve = m_N2d.get(i);
					if(nerve.getId() == nerveId) {
						m_AttachedObject = nerve;
						m_AttachedObject.setActivated(true);
					}
					else {
						nerve.setActivated(false);
					}
				}
				inactivateImplants();
				repaint();
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id == 2) {
			if(m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				int impId = plan.getCurrentId();
				Implant2D imp;
				// Event 2 mirrors event 6: it selects the current implant by id and deactivates
				// all nerves.
				for(int i=0; i<m_I2d.size(); i++) {
					imp = m_I2d.get(i);
					if(imp.getId() == impId) {
						m_AttachedObject = imp;
						m_AttachedObject.setActivated(true);
					}
					else {
						imp.setActivated(false);
					}
				}
				inactivateNerves();
				repaint();
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id == 1) {
			if(m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				// Event 1 reloads implants only.
				m_I2d = plan.getImplantHProjection(m_Slice);
				repaint();
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id == 4) {
			if(m_GenerationState) {
				// Event 4 deactivates everything; it does nothing while generation state is off.
				inactivateNerves();
				inactivateImplants();
				repaint();
			}
		}
		else if(id == 7) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				// Event 7 reloads both lists without repainting.
				m_I2d = plan.getImplantHProjection(m_Slice);
				m_N2d = plan.getNerveHProjection(m_Slice);
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id == 8) {
			if (m_GenerationState) {
				PlanController plan = (PlanController) event.getSource();
				// Event 8 with state on replaces both lists with empty ones so nothing is drawn;
				// with state off it reloads them from the plan.
				if(on) {
					m_I2d = new Vector<Implant2D>();
					m_N2d = new Vector<Spline2D>();
				}
				else {
					m_I2d = plan.getImplantHProjection(m_Slice);
					m_N2d = plan.getNerveHProjection(m_Slice);
				}
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
	}
	
	private void inactivateImplants() {
		// The null check lets this run before any projection list has been set.
		if(m_I2d != null) {
			for(int i=0; i<m_I2d.size(); i++) {
				m_I2d.get(i).setActivated(false);
			}
		}
	}
	private void inactivateNerves() {
		if(m_N2d != null) {
			for(int i=0; i<m_N2d.size(); i++) {
				m_N2d.get(i).setActivated(false);
			}
		}
	}
	
	/**
	 * Calculate the scaling factor (ScaleFactor) and x and y offsets (Xoffset and Yoffset) to be used.
	 * @return indicates whether the actual scaling factor has changed
	 */
	public boolean setScale() {
		boolean scaleChanged = false;
		double wscale;
		double hscale;
	
		Dimension size = getSize();
		// Both axis scales are computed and the smaller one is kept, so the whole m_Width x
		// m_Height slice fits inside the border. Example: a 600x400 panel at zoom 1 showing a
		// 200x200 slice gives hscale (400-2*BORDER)/200, the smaller value, so the height fills
		// the panel.
		wscale = (size.width * m_ZoomFactor - 2*BORDER) / m_Width;
		hscale = (size.height * m_ZoomFactor - 2*BORDER) / m_Height;
		if (wscale >= hscale) {
			if(m_ScaleFactor != hscale)	{
				m_ScaleFactor = hscale;
				scaleChanged = true;
			}
		}
		else {
			if(m_ScaleFactor != wscale)	{
				m_ScaleFactor = wscale;
				scaleChanged = true;
			}
		}
		// Offsets centre the scaled slice in the space inside the border, then add BORDER back.
		m_Xoffset =(int)(size.width - 2*BORDER - m_Width * m_ScaleFactor)/2 + BORDER;
		m_Yoffset =(int)(size.height - 2*BORDER - m_Height * m_ScaleFactor)/2 + BORDER;
		// While placing an implant, a scale change refetches the outline, this time with flag
		// false, so it matches the new zoom.
		if (scaleChanged && m_CurrentActionMode == 16)
			m_ImplantShape = m_Controller.getImplantShape(false, m_ScaleFactor);
		return scaleChanged;
	}
	
	protected void generate(Object source,boolean regen) {
		// The base is called with regen false. The pixel size is read first because the width and
		// distance conversions divide by it, and setScale runs before the optional regenerate.
		super.generate(source,false);
		SliceControllerPan sc = (SliceControllerPan)source;
		m_PixelSize_mm = sc.getPixelSize();
		m_Sections = sc.getSections();
		m_SecWidth = sc.getSectionWidth()/m_PixelSize_mm;
		m_SecDistance = sc.getSectionDistance()/m_PixelSize_mm;
		m_CurrentSection = sc.getCurrentSection();
		m_Thickness = sc.getAxialThickness(m_ModuleKey);
		setScale();
		if(regen) regenerate(true);
		m_SliceGenerationNeeded = false;
	}
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		super.paint(g2);
		// The placement outline is skipped when there is no image, in panoramic drawing or editing
		// modes, or when the cube has no data.
		if (m_Image == null || m_CurrentActionMode == 13 || m_CurrentActionMode == 14 || !m_Cube.dataAvailable()) {
			return;
		}
		if (m_CurrentActionMode == 16 && m_MouseOn) {
			g2.setColor(m_ImplantColor);
			g2.draw(m_ImplantShape);
		}
	}
	
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset,boolean print, boolean color,boolean[] hideList) {
		// Clear view hides panoramas, sections and all text.
		if(!m_ClearView) {
			paintPanoramas(g,scale,xOffset,yOffset,print,color);
			paintSections(g,scale,xOffset,yOffset,print,color,hideList);
			if(m_ShowNumbers) {
				String str;
				int x;
				int y;
				Color labelColor;
				int strw;
				if(!print) {
					CubeOrientation.paintScaleText(g,m_ScaleFactor, 10, 15);
				}
				// The panel number is shown only with more than one visible panel or in full-range
				// print. It is focus + position + 1, which is 1-based, or the full-range position
				// when that is positive.
				if(m_VisibleCnt > 1 || m_FullRangePrint) {
					if(m_FullRangePrint && m_FullRangePosition > 0) {
						str = "" + (m_FullRangePosition);
					} else {
						str = "" + (m_Focus + m_Position + 1);
					}
					strw = g.getFontMetrics().stringWidth(str);
					labelColor = color ? CubeOrientation.AXIAL : Color.DARK_GRAY;
					if(print) {
						// Right-aligned 8 px from the right edge of the printed image or of the
						// panel.
						x=(int)(m_Width*scale+0.5)+xOffset - 8;
						y=yOffset+15;
					}
					else {
						x=getWidth() - 8;
						y=15;
					}
					CubeOrientation.paintOrdinalText(g,str,x - strw,y,labelColor);
				}
				if(m_MouseOn && !print) {
					g.setColor(m_Color);
					// HU text appears only on screen and only while the mouse is over the panel.
					CubeOrientation.paintHUText(g, m_HU, getWidth() - 61, getHeight() - 31);
				}
			}	
		}
	}
	
	protected void paintPanoramas(Graphics2D g,double scale, int xOffset,int yOffset,boolean print,boolean colorPrint) {
		// Nothing is drawn without a focus spline, in full-range print unless full cross-section
		// is on, or when panoramas are hidden.
		if(m_FocusVec3Spline == null)return;
		if(m_FullRangePrint && !m_FullCrossec) return;
		if(!m_ShowPanoramic) return;
		
		float x = 0;
		float y = 0;
		float prevX = -1;
		float prevY = -1;
		
		Color color;
		Color labelColor;
		if(print && !colorPrint) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		}
		else {
			color = CubeOrientation.PANORAMA;
			labelColor = CubeOrientation.PANORAMA;
		}
		
		g.setStroke(new BasicStroke(1));
		if(m_HighlightedPanorama == m_FocusPanoramic) {
			g.setColor(Color.WHITE);
		}
		else {
			g.setColor(color);
		}
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		Vec3[] first = m_FocusVec3Spline.get(0);
		// Each curve uses the [0] point of every spline entry, scaled and offset. x and y are left
		// at the last point, where the label goes.
		gp.moveTo((float) ((first[0].x)*scale + xOffset),(float)((first[0].y)*scale + yOffset));
		for(Vec3[] p : m_FocusVec3Spline) {
			x=(float) ((p[0].x)*scale) + xOffset;
			y=(float) ((p[0].y)*scale) + yOffset;
			gp.lineTo(x,y);
		}
		g.draw(gp);
		
		if(m_ShowNumbers && m_VisiblePanoramicCnt > 1) {
			// prevX and prevY change only when a label is actually painted, and are handed to each
			// later label call.
			if(paintPanoramaLabel(g,(m_FocusPanoramic+1),x,y,prevX,prevY,labelColor)) {
				prevX = x;
				prevY = y;
			}
		}
		if(m_ShowAllPanoramic && !m_FullRangePrint) {
			if(print && !colorPrint) {
				color = Color.LIGHT_GRAY;
				labelColor = Color.DARK_GRAY;
			}
			else if(!print){
				color = CubeOrientation.SECONDARY_PANORAMA;
				labelColor = CubeOrientation.SECONDARY_PANORAMA;
			}
			

			ArrayList<Vec3[]> vec3Spline;
			// Curves before the focus: index m_FocusPanoramic - i counts down to 0, with 1-based
			// labels. With focus 2, i = 1 gives index 1 and label 2, and i = 2 gives index 0 and
			// label 1.
			for(int i=1; i<m_FocusPanoramic+1;i++) {// vasemmalla
				int index = m_FocusPanoramic-i;
				if(index > -1 && index < m_SecondaryVec3Splines.size()) {
					vec3Spline = m_SecondaryVec3Splines.get(index);
					if(vec3Spline != null && !vec3Spline.isEmpty()) {
						first = vec3Spline.get(0);
						gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
						gp.moveTo((float) ((first[0].x)*scale + xOffset),(float)((first[0].y)*scale + yOffset));
						for(Vec3[] p : vec3Spline) {
							x=(float) ((p[0].x)*scale) + xOffset;
							y=(float) ((p[0].y)*scale) + yOffset;
							gp.lineTo(x,y);
						}
						if(m_HighlightedPanorama == (m_FocusPanoramic-i)) {
							g.setColor(Color.WHITE);
						}
						else {
							g.setColor(color);
						}
						g.draw(gp);
						
						if(m_ShowNumbers && paintPanoramaLabel(g,(m_FocusPanoramic-i+1),x,y,prevX,prevY,labelColor)) {
							prevX = x;
							prevY = y;
						}
					}
				}
			}
			// Curves after the focus: the secondary list holds no focus curve, so index focus + i
			// - 1 is labelled focus + i + 1. With 5 visible and focus 2, i = 1 and 2 give indexes
			// 2 and 3 and labels 4 and 5.
			int nextCnt = (m_VisiblePanoramicCnt-m_FocusPanoramic);
			for(int i=1; i<nextCnt;i++) {// Oikealla
				int index = m_FocusPanoramic + i - 1;
				if(index < m_SecondaryVec3Splines.size()) {
					vec3Spline = m_SecondaryVec3Splines.get(index);
					if(vec3Spline != null && !vec3Spline.isEmpty()) {
						first = vec3Spline.get(0);
						gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
						gp.moveTo((float) ((first[0].x)*scale + xOffset),(float)((first[0].y)*scale + yOffset));
						for(Vec3[] p : vec3Spline) {
							x=(float) ((p[0].x)*scale) + xOffset;
							y=(float) ((p[0].y)*scale) + yOffset;
							gp.lineTo(x,y);
						}
						if(m_HighlightedPanorama == (m_FocusPanoramic+i)) {
							g.setColor(Color.WHITE);
						}
						else {
							g.setColor(color);
						}
						g.draw(gp);
						
						if(m_ShowNumbers && paintPanoramaLabel(g,(m_FocusPanoramic+i+1),x,y,prevX,prevY,labelColor)) {
							prevX = x;
							prevY = y;
						}
					}
				}
			}
		}
		// The contour is closed with a line back to its first point.
		if(m_ShowPanContour && !m_FullRangePrint) {
			if(print && !colorPrint) {
				g.setColor(Color.LIGHT_GRAY);
			}
			else {
				g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
			}
			g.setStroke(new BasicStroke(1));
			gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD,m_PanContourPnts.length);
			RxPoint2d pnt = m_PanContourPnts[0];
			float firstX = (float)(pnt.m_X*scale + xOffset);
			float firstY = (float)(pnt.m_Y*scale + yOffset);
			gp.moveTo(firstX,firstY);
			for(int i=1; i<m_PanContourPnts.length;i++) {
				pnt = m_PanContourPnts[i];
				gp.lineTo((float)(pnt.m_X*scale + xOffset),(float)(pnt.m_Y*scale + yOffset));
			}
			gp.lineTo(firstX,firstY);
			g.draw(gp);
		}
	}
	
	private void paintSections(Graphics2D g,double scale,int xOffset,int yOffset,boolean print, boolean colorPrint, boolean[] hideList) {
		Color color = CubeOrientation.SECONDARY_SAGITTAL;
		Color labelColor = CubeOrientation.SAGITTAL;
		Color fullColor = CubeOrientation.TERTIARY_SAGITTAL;
		if(m_ClearView || !m_ShowSections) return;
		
		if(m_FullRangePrint && !m_FullCrossec) return;
		
		// The current index is rounded before the range check. With 10 sections, 9.6 rounds to 10
		// and nothing is drawn.
		if((int)(m_CurrentSection+0.5) >= m_Sections.size() || m_CurrentSection < 0) {
			return;
		}
		
		if(print && !colorPrint) {
			color = Color.WHITE;
			g.setColor(Color.WHITE);
		}
		else {
			g.setColor(CubeOrientation.SAGITTAL);
		}
		
		g.setStroke(new BasicStroke(1));
		
		Vec3 corner;
		
		Vec3 uw;
		Vec3[] pntVec = m_Sections.get((int)(m_CurrentSection+0.5));
		corner = pntVec[0];
		uw = pntVec[1];
		
		Point middle = null;
		Point buccal;
		Point lingual;
		
		Point previous = null;
		
		// Index of the first grid section. Example: current 120, focus 2, distance 25 gives 70.
		int startSlice = (int)(m_CurrentSection - m_FocusSection * m_SecDistance + 0.5);
		
		int sliceCount = 1;
		double ord;
		int ordAddition = 1;
		
		if(m_FullCrossec) {
			// In full mode, ordinals count from the start of m_Sections. Example: current 120 and
			// distance 25 give 120/25 = 4 (truncated) - 2 + 1 = 3, so the current ordinal is focus
			// + 3 = 5. Otherwise ordAddition stays 1, making ordinals 1-based.
			ordAddition = ((int)(m_CurrentSection / m_SecDistance) - m_FocusSection + 1);
		}
		
		//First draw CurrentSection
		double secW = m_SecWidth/2;
		// Half width unless every-fifth is off, the ordinal is a multiple of 5, or only the
		// current section is shown.
		if(!m_ShowEveryFifth || (m_FocusSection + ordAddition) % 5 == 0 || !m_ShowAllSections) {
			secW = m_SecWidth;
		}
		
		
		// After normalising, the line is centred on the corner point: buccal at -secW/2 along the
		// direction and lingual at +secW/2.
		uw = uw.sub(corner); //vektor uw muuntomatriisissa muihin koordinaatteihin
		uw = uw.scale(1/uw.len());
		
		corner = corner.add(uw.scale(-.5*secW));
		buccal = new Point((int)(corner.x*scale),(int)(corner.y*scale));
		
		corner = corner.add(uw.scale(secW));
		lingual = new Point((int)(corner.x*scale),(int)(corner.y*scale));
		
		if(print) {
			System.out.println("hidelist ehto " + (hideList == null || !hideList[m_FocusSection + ordAddition - 1]));
		}
		
		// hideList is indexed by ordinal - 1.
		if(hideList == null || !hideList[m_FocusSection + ordAddition - 1]) {
			g.drawLine(buccal.x + xOffset,buccal.y+yOffset,lingual.x + xOffset,lingual.y + yOffset);
			
			if((!m_ShowEveryFifth || (m_FocusSection + ordAddition) % 5 == 0 || !m_ShowAllSections || m_CurrentSection == startSlice) && m_ShowNumbers) {
				// The label is either the ordinal or the raw section index, which
				// paintSectionLabel turns into a length.
				ord = m_OrdinalSectionLabels ? (m_FocusSection+ordAddition) : m_CurrentSection;
				if(paintSectionLabel(g,ord,buccal,lingual,null,labelColor,print,scale,xOffset,yOffset)) {
					middle = buccal;
					previous = buccal;
				}
			}
		}
		
		if(m_ShowAllSections) {
			if(print && !colorPrint) {
				color = Color.WHITE;
			}
			else if(!m_FullCrossec && !print) {
				color = CubeOrientation.SECONDARY_SAGITTAL;
			}
			else {
				color = CubeOrientation.SAGITTAL;
			}
			
			g.setColor(color);
			int secSlice;
			double dslice;
			
			// Walks back from the current section (i = 0 draws it again, with loop colours) for
			// focus + ordAddition steps. Out-of-range and hidden sections are skipped.
			for(int i=0; i<(m_FocusSection+ordAddition);i++) {// vasemmalla
				dslice = m_CurrentSection - i * m_SecDistance;
				
				if(dslice < 0 || dslice >= m_Sections.size()) {
					sliceCount++;
					continue;
				}
				
				if(hideList != null && hideList[m_FocusSection - i + ordAddition - 1]) {
					sliceCount++;
					continue;
				}
				
				secSlice = (int)(m_CurrentSection - i * m_SecDistance + 0.5);
				
				pntVec = m_Sections.get(secSlice);
				corner = pntVec[0];
				uw = pntVec[1];
				
				secW = m_SecWidth/2;
				if(((m_FocusSection - i + 1)==1 && !m_FullCrossec) || !m_ShowEveryFifth || (m_FocusSection - i + ordAddition) % 5 == 0) {
					secW = m_SecWidth;
				}
				
				uw = uw.sub(corner); //vektor uw muuntomatriisissa muihin koordinaatteihin
				uw = uw.scale(1/uw.len());
				
				corner = corner.add(uw.scale(-.5*secW));
				buccal = new Point((int)(corner.x*scale),(int)(corner.y*scale));
				
				corner = corner.add(uw.scale(secW));
				lingual = new Point((int)(corner.x*scale),(int)(corner.y*scale));
				
				if(secSlice == m_HighlightedSection){
					g.setColor(Color.WHITE);
				}
				else {
					// Sections before the grid's first one (i > focus) use the tertiary colour on
					// screen.
					if(i > m_FocusSection && !print) {
						g.setColor(fullColor);
					}
					else {
						g.setColor(color);
					}
				}
				
				g.drawLine(buccal.x + xOffset,buccal.y+yOffset,lingual.x + xOffset,lingual.y + yOffset);
				
				if((secSlice == startSlice && !m_FullCrossec || !m_ShowEveryFifth || (m_FocusSection - i + ordAddition) % 5 == 0) && m_ShowNumbers) {
					ord = m_OrdinalSectionLabels ? (m_FocusSection - i + ordAddition) : (m_CurrentSection - i * m_SecDistance);
					if(paintSectionLabel(g,ord,buccal,lingual,previous,labelColor,print,scale,xOffset,yOffset)) {
						previous = buccal;
						if(middle == null) {
							middle = buccal;
						}
					}
				}
				sliceCount++;
			}
			
			int gridNextCnt = (m_VisibleSectionCnt-m_FocusSection);
			// Full mode counts the remaining sections. Example: 300 sections, current 120,
			// distance 25 gives (int)(7.2 + 0.5) + 1 = 8, so i runs from 1 to 7. Grid mode uses
			// visible - focus.
			int fullNextCnt = ((int)((m_Sections.size() - m_CurrentSection)/m_SecDistance+0.5)+1);
			int max = m_FullCrossec ? fullNextCnt : gridNextCnt;
			
			// Label spacing after the current section is measured from the current section's
			// label, not from the last label before it.
			previous = middle;
			sliceCount +=2;
			for(int i = 1; i < max; i++) {// Oikealla
				secSlice = (int)(m_CurrentSection + i * m_SecDistance + 0.5);
				if(secSlice < m_Sections.size()) {
					
					if(hideList != null && hideList[m_FocusSection + i + ordAddition - 1]) {
						sliceCount++;
						continue;
					}
					
					pntVec = m_Sections.get(secSlice);
					
					corner = pntVec[0];
					uw = pntVec[1];
					
					secW = m_SecWidth/2;
					if(!m_ShowEveryFifth || (m_FocusSection + i + ordAddition) % 5 == 0) {
						secW = m_SecWidth;
					}
					
					uw = uw.sub(corner); //vektor uw muuntomatriisissa muihin koordinaatteihin
					uw = uw.scale(1/uw.len());
					
					corner = corner.add(uw.scale(-.5*secW));
					buccal = new Point((int)(corner.x*scale),(int)(corner.y*scale));
					
					corner = corner.add(uw.scale(secW));
					lingual = new Point((int)(corner.x*scale),(int)(corner.y*scale));
					
					if(secSlice == m_HighlightedSection){
						g.setColor(Color.WHITE);
					}
					else {
						// Sections beyond the grid count use the tertiary colour on screen.
						if(i >= gridNextCnt && !print) {
							g.setColor(fullColor);
						}
						else {
							g.setColor(color);
						}
					}
					
					g.drawLine(buccal.x + xOffset,buccal.y+yOffset,lingual.x + xOffset,lingual.y + yOffset);
					if((!m_ShowEveryFifth || (m_FocusSection + i + ordAddition) % 5 == 0) && m_ShowNumbers) {
						ord = m_OrdinalSectionLabels ? (m_FocusSection + i + ordAddition) : (m_CurrentSection + i * m_SecDistance);
						if(paintSectionLabel(g,ord,buccal,lingual,previous,labelColor,print,scale,xOffset,yOffset)) {
							previous = buccal;
						}
					}
				}
				sliceCount++;
			}
		}
	}
	
	private boolean paintSectionLabel(Graphics2D g, double section, Point buccal, Point lingual, Point previous, Color color, boolean print, double scale,int xoffset,int yoffset) {
		boolean paint = false;
		
		String str = "" + (int)section;
		
		if(!m_OrdinalSectionLabels){
			// Section index times pixel size in mm, divided by 10. Example: 0.2 mm pixels at index
			// 150 give 3.
			double lb = m_PixelSize_mm * section / 10;
			str = "" + m_ValueFormat.format(lb);
		}
		
		// The section line is written as y = kx + b so a clamped label can slide along it.
		double slope = (double)(buccal.y - lingual.y) / (double)(buccal.x - lingual.x);// (y1-y0)/(x1-x0)
		double intersect = -slope * (double)buccal.x + (double)buccal.y; // y=kx+b -> b = -kx0 + y0
		
		Rectangle2D b = g.getFontMetrics().getStringBounds(str, g);
		// Half the text box plus 2 px padding on each side, rounded.
		int sw = (int)((b.getWidth() + 4)/2 + 0.5);
		int sh = (int)((b.getHeight() + 4)/2 + 0.5);
		
		double width = getWidth();
		double height = getHeight();
		
		if(print) {// if views are selected to print
				width = m_Width * scale;
				height = m_Height * scale;
		}
		else {
			// On screen the caller's Point objects are shifted in place and the line is recomputed
			// in panel coordinates; the caller stores this same clamped point as previous or
			// middle.
			buccal.x+=xoffset;
			buccal.y+=yoffset;
			lingual.x+=xoffset;
			lingual.y+=yoffset;
			
			 slope = (double)(buccal.y - lingual.y) / (double)(buccal.x - lingual.x);// (y1-y0)/(x1-x0)
			 intersect = -slope * (double)buccal.x + (double)buccal.y; // y=kx+b -> b = -kx0 + y0
		}
		
		// Moves the anchor along the line to keep a 5 px left margin, then clamps the right, top
		// and bottom edges the same way.
		if(buccal.x - sw < 5){
			buccal.x = sw+5;
			buccal.y = (int)(slope * buccal.x + intersect);
		}
		if(buccal.x + sw > width){
			buccal.x = (int)(width - sw);
			buccal.y = (int)(slope * buccal.x + intersect);
		} 
		if(buccal.y - sh < 0) {
			buccal.y = sh;
			buccal.x = (int)((buccal.y - intersect)/slope);
		}
		if(buccal.y + sh > height){
			buccal.y = (int)(height - sh);
			buccal.x = (int)((buccal.y - intersect)/slope);
		}
		
		// Ordinal labels are suppressed when the grid shows a single section outside full mode.
		if(m_OrdinalSectionLabels && m_VisibleSectionCnt == 1 && !m_FullCrossec) {
			paint = false;
		}
		else if(previous == null) {
			paint = true;
		}
		else {
			double dist = buccal.distance(previous);
		
			// A label needs more than 10 px from the previous one with ordinal labels, otherwise
			// more than 19 px.
			if(m_OrdinalSectionLabels && dist > 10) {
				paint = true;
			}
			else {
				if(dist > 19) {
					paint = true;
				}
			}
		}
		if(paint) {
			if (!print) {
				// b.getY() is the negative ascent, so subtracting it puts the baseline such that
				// the text box is centred on the anchor. When printing, the points were not
				// shifted, so the offsets are added here.
				CubeOrientation.paintOrdinalText(g,str,buccal.x - sw,buccal.y - sh - (int)b.getY(), Color.RED);
			}
			else {
				CubeOrientation.paintOrdinalText(g,str,buccal.x - sw + xoffset,buccal.y - sh - (int)b.getY() + yoffset, Color.RED);
			}
		}
		
		return paint;
	}
	
	public void paintAccessories(Graphics2D g2,int xPos,int yPos,boolean print, boolean color) {
		// Printing swaps in the print scale for the whole render and restores it at the end.
		double oldscale = m_ScaleFactor;
		if (print) m_ScaleFactor = SlicePanel.m_PrintScale;
		if (!m_ClearView && m_ScaleFactor > 0) {
			// Fresh transparent image the size of the scaled slice, rounded. Nerves, implants and
			// annotations draw into it in that order; it is then drawn, and the overlays go on
			// top.
			m_PlanImage = new BufferedImage((int)(m_Width * m_ScaleFactor + 0.5),(int)(m_Height * m_ScaleFactor + 0.5),BufferedImage.TYPE_INT_ARGB);
			if (m_ShowNerves) paintNerves(print, color);
			if (!m_ClearView) {
				if (m_ShowImplants) paintImplants(print, color);
				paintAnnotations(print, color);
				g2.drawImage(m_PlanImage,xPos,yPos,m_PlanImage.getWidth(),m_PlanImage.getHeight(),null);
				paintOverlays(g2,xPos,yPos,m_CubeContainer,m_Orientation,m_ScaleFactor,m_PixelSize_mm,m_Dir,m_Slice,m_Depth,m_WDir,m_HDir,m_coords_checked);
			}
		}
		
		if (print) m_ScaleFactor = oldscale;
	}
	
	
	protected void paintAnnotations(boolean print, boolean color) {
		// Every annotation list draws into m_PlanImage, so this must run after paintAccessories
		// has created that image.
		for(int i=0; i<m_Lengths.size(); i++) {
			Length2D length2d = m_Lengths.get(i);
			length2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		}
		for(int i=0; i<m_Angles.size(); i++) {
			Angle2D angle2d = m_Angles.get(i);
			angle2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		}
		for(int i=0; i<m_Texts.size(); i++) {
			Text2D text2d = m_Texts.get(i);
			text2d.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		}
		for(int i=0; i<m_2DROIs.size(); i++) {
			ROI2D roi2d = m_2DROIs.get(i);
			roi2d.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
		}
	}
	
	public void paintNerves(boolean print, boolean color) {
		if(m_N2d == null) return;
		for(int i=0; i<m_N2d.size(); i++) {
			Spline2D nerve = m_N2d.get(i);
			// m_Drag is passed through, so nerves can be drawn differently while dragging.
			nerve.drawOnImage(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
		}
	}
	BufferedImage m_OneToOne = null;
	int[] m_ClearBuffer = null;
	public void paintImplants(boolean print, boolean color) {
		if(m_I2d == null) return;
		
		for(int i=0; i<m_I2d.size(); i++) {
			Implant2D implant = m_I2d.get(i);
			// Zero offsets, because the image origin is the slice origin.
			implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, 0, 0, true);
		}
	}
	
	protected RxPoint3d convertTo3D(Point pnt) {
		// Expects slice pixel coordinates; z is the slice this panel shows.
		RxPoint3d ctrlPnt = new RxPoint3d();
		ctrlPnt.m_X = pnt.x;
		ctrlPnt.m_Y = pnt.y;
		ctrlPnt.m_Z = m_Slice;
		return ctrlPnt;
	}
}
