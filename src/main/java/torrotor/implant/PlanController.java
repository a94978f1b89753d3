/*
 * Keeps the dental planning model, meaning the implants and nerve splines placed in one voxel
 * volume, and keeps the image controller and the model change listeners in step with it. Rotated
 * points and edits come in through the add, move, update and delete methods. Each of these updates
 * the matching hashtable and the image controller, then fires a typed model change event. Slice
 * and action mode events from the views clear the cached projections of every object. The
 * projection getters turn the 3D objects into 2D shapes for horizontal, panoramic and slice views,
 * and flag only the current object as active. A current id, the current implant or nerve, and the
 * editing flags together decide which object the edit methods act on.
 */
package torrotor.implant;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

import belsatec.implant.IImplantStateNotifier;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.STLImportDialog;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.tools.Obfuscator;

import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxVector2d;
import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.Implant;

/**
 * The listener interfaces let the slice and action mode sources drive cache clearing and event
 * forwarding here, so one instance has to be registered with those sources to stay in step with
 * the views.
 */
public class PlanController implements SliceChangeListener, ActionModeChangeListener, IImplantStateNotifier {

	public static final int NERVE = 4;
	public static final int IMPLANT = 5;

	protected EventListenerList eventListeners = new EventListenerList();

	/**
	 * Implants keyed by their generated id. resetData replaces this map with the image
	 * controller's copy, so other code should not keep references to the old map.
	 */
	private Hashtable<Integer, ImplantModel> m_Implants = new Hashtable<Integer, ImplantModel>();

	/**
	 * Nerve splines keyed by generated id, shared with the image controller through setNerves
	 * after each nerve edit.
	 */
	private Hashtable<Integer, SplineModel> m_Nerves = new Hashtable<Integer, SplineModel>();

	/**
	 * Loaded voxel bytes keyed by STL file path. Entries are only added, never removed, and only
	 * non-null results are stored.
	 */
	private Hashtable<String, byte[]> m_VoxCache = new Hashtable<String, byte[]>();
	
	private ImplantModel m_CurrentImplant;
	
	private SplineModel m_CurrentNerve;
	
	/**
	 * -1 means no object is current. Every path that clears the current implant or nerve also
	 * resets this value.
	 */
	private int m_CurrentId = -1;
	
	//when a nerve is selected all other objects are deactivated
	private boolean nerveEditing = false;
	
	//when an implant is selected all other objects are deactivated
	private boolean implantEditing = false;
	
	/**
	 * True while the current object is shown as activated. The projection getters copy it onto the
	 * current object's 2D shape only.
	 */
	private boolean m_ObjectActivated = false;
	
	/**
	 * Colour given to nerves created by setNerveDrawing. updateNerve changes it when no nerve is
	 * current.
	 */
	private Color m_DefaultNerveColor = Color.ORANGE;
	
	/**
	 * Diameter given to newly drawn nerves. It is only updated by updateNerve when no nerve is
	 * current.
	 */
	private float m_DefaultNerveDiameter = 1.0f;
	
	private ImageController m_ImageController;
	
	private VoxelCube m_VoxelCube;
	
	private CubeOrientation m_Orientation;
	
	public PlanController(ImageController imageController, VoxelCube voxelCube, CubeOrientation orient) {
		m_ImageController = imageController;
		m_VoxelCube = voxelCube;
		m_Orientation = orient;
	}

	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
	
		// Action modes 32 and 27 end all editing. A nerve still current with fewer than two
		// control points cannot form a spline, so it is dropped from the map before the nerves are
		// pushed to the image controller.
		if (id == 32 || id == 27) {
			
			nerveEditing = false;
			m_ObjectActivated = false;
			implantEditing = false;
			nerveEditing = false;
			if(m_CurrentNerve != null) {
				if(m_CurrentNerve.getCtrlPointCnt() < 2) {
					m_Nerves.remove(new Integer(m_CurrentId));
					m_CurrentNerve = null;
					m_CurrentId = -1;
				}
				m_ImageController.setNerves(m_Nerves);
			}	
		} else if(id == 68) {
			Enumeration e = m_Implants.keys();
			while(e.hasMoreElements()) {
				Integer key = (Integer)e.nextElement();
				ImplantModel implant = m_Implants.get(key);
				implant.freezeSurfaceScan(on);
			}
			viewPointChanged();
		}
	}
	
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getChangeState();
				
		// Slice events 5, 16 and 6 clear cache level 1 of every nerve and implant, but only once
		// the change has ended (changeOn false). This avoids rebuilding the projections on every
		// intermediate step.
		if(id == 5 || id == 16 || id == 6) {
			if(!changeOn) {
				Enumeration e = m_Nerves.keys();
				while(e.hasMoreElements()) {
					Integer key = (Integer)e.nextElement();
					SplineModel nerve = m_Nerves.get(key);
					nerve.emptyCache(1);
				}
				Enumeration e1 = m_Implants.keys();
				while(e1.hasMoreElements()) {
					Integer key = (Integer)e1.nextElement();
					ImplantModel implant = m_Implants.get(key);
					implant.emptyCache(1);
				}
				viewPointChanged();
			}
		} else if(id == 4) {
			if(!changeOn) {
				Enumeration e = m_Nerves.keys();
				while(e.hasMoreElements()) {
					Integer key = (Integer)e.nextElement();
					SplineModel nerve = m_Nerves.get(key);
					nerve.emptyCache(2);
				}
				Enumeration e1 = m_Implants.keys();
				while(e1.hasMoreElements()) {
					Integer key = (Integer)e1.nextElement();
					ImplantModel implant = m_Implants.get(key);
					implant.emptyCache(2);
				}
				viewPointChanged();
			}
		} else if(id == 19 || id == 27) {
			Enumeration e = m_Nerves.keys();
			while(e.hasMoreElements()) {
				Integer key = (Integer)e.nextElement();
				SplineModel nerve = m_Nerves.get(key);
				nerve.emptyCache(0);
				nerve.cubeTurned();
			}
			Enumeration e1 = m_Implants.keys();
			while(e1.hasMoreElements()) {
				Integer key = (Integer)e1.nextElement();
				ImplantModel implant = m_Implants.get(key);
				implant.emptyCache(0);
				implant.cubeTurned();
			}
			viewPointChanged();
		} else if(id == 17) {
			viewPointChanged();
		} else if(id == 2) {
			fireModelChangeEvent(8, changeOn);
		} else if(id == 0) {
			fireModelChangeEvent(9, changeOn);
		} else if(id == 1) {
			fireModelChangeEvent(10, changeOn);
		}
	}
	
	/**
	 * Reloads implants and nerves from the image controller for this orientation and clears the
	 * selection. It then loads up to five stored STL surface models and fires both the implant (1)
	 * and nerve (5) event types. planActionController is passed straight to getSTLModel, and
	 * addAllImplants and deleteAllImplants pass null.
	 */
	public void resetData(PlanActionController planActionController) {
		m_Implants = m_ImageController.getImplants(m_Orientation);
		Enumeration e = m_Implants.keys();
		while(e.hasMoreElements()) {
			Integer key = (Integer)e.nextElement();
			ImplantModel model = m_Implants.get(key);
			// Each reloaded implant is linked back to this controller. Nerves get no such call.
			model.setPlanController(this);
		}
		m_Nerves = m_ImageController.getNerves(m_Orientation);
		m_CurrentId = -1;
		m_CurrentImplant = null;
		m_CurrentNerve = null;
		
		//IOS
		ImageAttrib att = m_VoxelCube.getCImage().getAttrib(1401);
		if (att!=null) {
			if (att.getStatus()==1) {
				System.out.println("PlanController:resetData:load IOS 1");
				String iname = m_VoxelCube.getCImage().getStringAttrib(1416,"STL Import");
				int color = m_VoxelCube.getCImage().getIntAttrib(1417);
				if (color==-1) color = STLImportDialog.DEFAULT_COLOR;
				int stlcount = 0;
				m_ImageController.getSTLModel(1400,iname,color,stlcount,planActionController);
			}
		}
		att = m_VoxelCube.getCImage().getAttrib(1421);
		if (att!=null) {
			if (att.getStatus()==1) {
				System.out.println("PlanController:resetData:load IOS 2");
				String iname = m_VoxelCube.getCImage().getStringAttrib(1436,"STL Import");
				int color = m_VoxelCube.getCImage().getIntAttrib(1437);
				if (color==-1) color = STLImportDialog.DEFAULT_COLOR;
				int stlcount = 1;
				m_ImageController.getSTLModel(1420,iname,color,stlcount,planActionController);
			}
		}
		att = m_VoxelCube.getCImage().getAttrib(1441);
		if (att!=null) {
			if (att.getStatus()==1) {
				System.out.println("PlanController:resetData:load IOS 3");
				String iname = m_VoxelCube.getCImage().getStringAttrib(1456,"STL Import");
				int color = m_VoxelCube.getCImage().getIntAttrib(1457);
				if (color==-1) color = STLImportDialog.DEFAULT_COLOR;
				int stlcount = 2;
				m_ImageController.getSTLModel(1440,iname,color,stlcount,planActionController);
			}
		}
		att = m_VoxelCube.getCImage().getAttrib(1461);
		if (att!=null) {
			if (att.getStatus()==1) {
				System.out.println("PlanController:resetData:load IOS 4");
				String iname = m_VoxelCube.getCImage().getStringAttrib(1476,"STL Import");
				int color = m_VoxelCube.getCImage().getIntAttrib(1477);
				if (color==-1) color = STLImportDialog.DEFAULT_COLOR;
				int stlcount = 3;
				m_ImageController.getSTLModel(1460,iname,color,stlcount,planActionController);
			}
		}
		att = m_VoxelCube.getCImage().getAttrib(1481);
		if (att!=null) {
			if (att.getStatus()==1) {
				System.out.println("PlanController:resetData:load IOS 5");
				String iname = m_VoxelCube.getCImage().getStringAttrib(1496,"STL Import");
				int color = m_VoxelCube.getCImage().getIntAttrib(1497);
				if (color==-1) color = STLImportDialog.DEFAULT_COLOR;
				int stlcount = 4;
				m_ImageController.getSTLModel(1480,iname,color,stlcount,planActionController);
			}
		}
		
		fireModelChangeEvent(1);
		fireModelChangeEvent(5);	
	}
	
	/**
	 * Returns the voxel bytes for an STL file, loading them only on the first request. A null
	 * result is not cached, so a failed load is tried again on the next call.
	 */
	public byte[] getVoxBytes(String stlFile) {
		if(m_VoxCache.containsKey(stlFile)) {
			return m_VoxCache.get(stlFile);
		} else {
			String voxFile = m_ImageController.getVoxFile(stlFile);
			byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray(voxFile);
			if(voxBytes != null) {
				m_VoxCache.put(stlFile, voxBytes);
			}
			return voxBytes;
		}	
	}
	
	public int getCurrentId() {return m_CurrentId;}
	
	public Implant getCurrentImplant() {
		
		if(m_CurrentImplant != null) {
			return m_CurrentImplant.getImplant();
		} else {
			return null;
		}
	}
	
	public ImplantModel getCurrentImplantModel() {
		return m_CurrentImplant;
	}
	
	public SplineModel getCurrentNerve() {
		return m_CurrentNerve;
	}
	
	public Hashtable<Integer, SplineModel> getNerves() {return m_Nerves;}
	
	public Hashtable<Integer, ImplantModel> getImplants() {return m_Implants;}
	
	/**
	 * Creates an implant of the given length, diameter and colour between two points, assigns a
	 * fresh id and registers it with the image controller before the local map. The points are
	 * rotated into model space when the orientation holds a rotation. The new implant is not made
	 * current: the current id is reset to -1 and the object is not activated, but implant editing
	 * is switched on.
	 */
	public void addImplant(RxPoint3d point1, RxPoint3d point2, double length, double diameter, Color color) {
		RxPoint3d rpoint1 = point1;
		RxPoint3d rpoint2 = point2;
		//rotate this implant at the end in relation to the given orientation
		
		if(m_Orientation.rotationSet()) {
		
			rpoint1 = m_Orientation.getRotationMatrix().rotatePnt(point1);
			rpoint2 = m_Orientation.getRotationMatrix().rotatePnt(point2);
		}
		//add implant to the model and activate
		ImplantModel implant = new ImplantModel (m_VoxelCube.getCImage().getImageID(),
				color,
				rpoint1, rpoint2, length, diameter,
				m_VoxelCube.getPixelSizeMM(),
				m_Orientation,
				false);
		implant.setId(getNewId());
		implant.setPlanController(this);
		implant.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		m_ImageController.addImplant (implant);
		m_CurrentImplant = null;
		m_CurrentId = -1;
		Integer ID = new Integer(implant.getId());
		
		m_Implants.put(ID, implant);
		m_ObjectActivated = false;
		nerveEditing = false;
		implantEditing = true;
		//notify the model change listeners
		fireModelChangeEvent(1);
	}
	
	/**
	 * Same flow as the other addImplant, but the implant's geometry comes from the library entry,
	 * not from an explicit length, diameter and colour.
	 */
	public void addImplant(RxPoint3d point1, RxPoint3d point2, CImplantLib implantLib) {
		RxPoint3d rpoint1 = point1;
		RxPoint3d rpoint2 = point2;
		
		//rotate this implant at the end in relation to the given orientation
		if(m_Orientation.rotationSet()) {
			rpoint1 = m_Orientation.getRotationMatrix().rotatePnt(point1);
			rpoint2 = m_Orientation.getRotationMatrix().rotatePnt(point2);
		}
		ImplantModel implant = new ImplantModel(m_VoxelCube.getCImage().getImageID(), 
																				implantLib, 
																				rpoint1,
																				rpoint2,
																				m_VoxelCube.getPixelSizeMM(), 
																				m_Orientation);
		//add the implant to the model and activate
		implant.setId(getNewId());
		implant.setPlanController(this);
		implant.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		m_ImageController.addImplant(implant);
		m_CurrentImplant = null;
		m_CurrentId = -1;
		Integer ID = new Integer(implant.getId());
		
		m_Implants.put(ID, implant);
		m_ObjectActivated = false;
		nerveEditing = false;
		implantEditing = true;
		//notify the model change listeners
		fireModelChangeEvent(1);
	}
	
	/**
	 * Only the nerve editing flag and activation change here. The implant editing flag and the
	 * current object stay as they are.
	 */
	public void setNerveEditing(boolean on) {
		
		nerveEditing = on;
		m_ObjectActivated = on;
	}
	
	public void setImplantEditing(boolean on) {implantEditing = on;m_ObjectActivated = on;}
	
	/**
	 * Turning drawing on first deactivates any object, which fires event 4, then creates a nerve
	 * with the default diameter and colour under a fresh id and makes it current. Turning it off
	 * discards the current nerve if it has fewer than two control points, otherwise keeps it but
	 * clears the current id. In both off cases the nerves are pushed to the image controller and
	 * event 5 is fired.
	 */
	public void setNerveDrawing(boolean on) {
	
		if(on) {
			deActivateObject();
			m_CurrentId = getNewId();
			m_ObjectActivated = true;
		
			SplineModel nerve = new SplineModel(m_CurrentId, m_DefaultNerveDiameter, 
					m_DefaultNerveColor, m_VoxelCube.getPixelSizeMM(), true);
			nerve.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
			nerve.setOrientation(m_Orientation);
			m_CurrentNerve = nerve;
			Integer ID = new Integer(m_CurrentId);
			m_Nerves.put(ID, nerve);
		} else {
			if(m_CurrentNerve != null) {
				if(m_CurrentNerve.getCtrlPointCnt() < 2) {
					m_Nerves.remove(new Integer(m_CurrentId));
					m_CurrentNerve = null;
					m_CurrentId = -1;
				} else {
					m_ObjectActivated = false;
					m_CurrentId = -1;
				}
				nerveEditing = false;
				m_ImageController.setNerves(m_Nerves);
				//notify the listeners to repaint current nerves
				fireModelChangeEvent(5);
			}
		}
		
		// This final assignment overrides the activation set in either branch above, so after the
		// call activation always equals on.
		m_ObjectActivated = on;
	}
	
	/**
	 * Does nothing unless a nerve is current, as during setNerveDrawing(true). Coordinates are
	 * recalculated and listeners told only when the nerve accepts the rotated point.
	 */
	public void addNervePoint(RxPoint3d point) {
		
		if(m_CurrentNerve == null) return;
		RxPoint3d rpoint = point;
		if(m_Orientation.rotationSet()) {
			rpoint = m_Orientation.getRotationMatrix().rotatePnt(point);
		}
		if(m_CurrentNerve.add(rpoint)) {
			m_CurrentNerve.calculateCoordinates();
			fireModelChangeEvent(5);
		}	
	}
	
	/**
	 * Expects a current implant. The points are passed on without the orientation rotation that
	 * move and addImplant apply.
	 */
	public void setImplantCtrlPnts(RxPoint3d pnt1, RxPoint3d pnt2) {
		
		m_CurrentImplant.setCtrlPnts(pnt1, pnt2);
		m_ImageController.updateImplant(m_CurrentImplant);
		fireModelChangeEvent(1);
	}
	
	/**
	 * Rotates the point into model space, then moves either the current implant or control point
	 * index of the current nerve, depending on which editing flag is set. Implant editing is
	 * checked first, and with neither flag set nothing happens. The flag's object must be current.
	 */
	public void move(RxPoint3d point, int index, int movement) {
					
		RxPoint3d rpoint = point;
		if(m_Orientation.rotationSet()) {
			rpoint = m_Orientation.getRotationMatrix().rotatePnt(point);
		}
		if(implantEditing) {
			m_CurrentImplant.move(rpoint, movement);
			m_ImageController.updateImplant(m_CurrentImplant);
			fireModelChangeEvent(1);
		} else if(nerveEditing) {
			m_CurrentNerve.move(rpoint, index, movement);
			m_ImageController.setNerves(m_Nerves);
			fireModelChangeEvent(5);
		}	
	}
	
	/**
	 * Same dispatch as the three-argument move, but the point is passed on without rotation.
	 */
	public void move(RxPoint3d point) {
		
		if(implantEditing) {
					
			m_CurrentImplant.move(point);
			m_ImageController.updateImplant(m_CurrentImplant);
			fireModelChangeEvent(1);
			
		} else if(nerveEditing) {
			
			m_CurrentNerve.move(point);
			m_ImageController.setNerves(m_Nerves);
			fireModelChangeEvent(5);
		}	
	}
	
	/**
	 * Expects a current implant. After the match, the controller link and volume dimensions are
	 * set again, the same as for newly created implants.
	 */
	public void matchCurrentImplant(CImplantLib lib) {
		
		m_CurrentImplant.match(lib);
		m_ImageController.updateImplant(m_CurrentImplant);
		m_CurrentImplant.setPlanController(this);
		m_CurrentImplant.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		fireModelChangeEvent(1);
	}
	
	/**
	 * Updates the current implant from an edited Implant and does nothing when none is current.
	 * For a surface scan, the library id is taken as the STL slot: 0 or any unknown value maps to
	 * base 1400, and 1 to 4 map to 1420 to 1480. The colour and name are written at base+17 and
	 * base+16, the same attributes resetData reads back.
	 */
	public void updateCurrentImplant(Implant implant) {
		
		if(m_CurrentImplant != null) {
			m_CurrentImplant.update(implant);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
			if (m_CurrentImplant.isSurfaceScan()) {
				// the STL count is carried in the implant library id
				int STLCount = implant.getImplantLibID();
				int attrtype = 1400;
				if (STLCount==1) attrtype = 1420;
				if (STLCount==2) attrtype = 1440;
				if (STLCount==3) attrtype = 1460;
				if (STLCount==4) attrtype = 1480;
				System.out.println("PlanController:updateCurrentImplant:STLCount:"+STLCount+":AT:"+attrtype);
				m_VoxelCube.getCImage().replaceAttribute(attrtype+17,implant.getColor());
				m_VoxelCube.getCImage().replaceAttribute(attrtype+16,implant.getName());
			}
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Deletes the current implant from the image controller and the map, then clears the
	 * selection. For a surface scan the user must confirm first.
	 */
	public void deleteCurrentImplant() {
		
		if(m_CurrentImplant != null) {
			if (m_CurrentImplant.isSurfaceScan()) {
				String[] ops = {"Delete STL Import","Cancel"};
				// The options array makes index 0 the delete button. Only that result goes on to
				// delete, and the STL import is removed before the implant.
				int i = JOptionPane.showOptionDialog(m_ImageController.getFrame(), 
						"Deleting a STL Import will delete the stored STL file and the matching information for it.", 
						"Delete STL Import", 
						JOptionPane.OK_CANCEL_OPTION, 
						JOptionPane.QUESTION_MESSAGE,
						null, ops, ops[ops.length-1]);
				// Cancel is the default button, and closing the dialog returns -1, so both leave
				// everything untouched.
				if (i!=0) return;
				m_ImageController.deleteSTLImport(m_CurrentImplant);
			}
			m_ImageController.deleteImplant(m_CurrentImplant);
			m_Implants.remove(new Integer(m_CurrentId));
			m_CurrentId = -1;
			m_CurrentImplant = null;
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Removes each implant by its own id. The selection is cleared even if the current implant was
	 * not in the list.
	 */
	public void deleteImplants(Vector<ImplantModel> implants) {
		for(ImplantModel imp : implants) {
			m_ImageController.deleteImplant(imp);
			m_Implants.remove(new Integer(imp.getId()));
		}
		m_CurrentId = -1;
		m_CurrentImplant = null;
		fireModelChangeEvent(1);
	}
	
	/**
	 * Lays out library implants in rows along the spline so they can be placed in one step. The x
	 * position is a spline index and the y position is a z height. Example with pixelSize 0.2 and
	 * diameter 4.0: currentDiamVox = (int)(20+0.5) = 20. With three implants of that diameter the
	 * row needs 20*3*1.5 = 90 indices, so if spline.size()-1 < 20+90 the row wraps to x 20 and y
	 * rises by maxLen+10. Each implant then steps x by (int)(20*1.5) = 30.
	 */
	public void addAllImplants(Vector<CImplantLib> implants, ArrayList<Vec3[]> spline, double pixelSize) {
		double prevSetDiam = 0, currentDiam = 0;
		int currentDiamVox = 0, maxLen = 0, currentX = 20, currentY = 30;
		
		for(CImplantLib implant : implants) {
			currentDiam = implant.getOcclusalDiameter();
			int len = (int)(implant.getLength()/pixelSize+0.5);
			//count number of implants with the same diameter
			if(currentDiam != prevSetDiam) {
				
				prevSetDiam = currentDiam;
				int cnt = 0;
				for(CImplantLib implantCnt : implants) {
					if(currentDiam == implantCnt.getOcclusalDiameter()) cnt++;
				}
				//check width of spline and change currentX and currentY
				currentDiamVox = (int)(currentDiam/pixelSize+0.5);
				if((spline.size()-1) < currentX + (int)(currentDiamVox*(cnt)*1.5)) {
					currentX = 20;
					currentY = currentY + maxLen + 10;	
				}
			}
			
			// maxLen is the longest implant length in voxels seen so far, across all rows, and it
			// sets the gap used at the next wrap. For example, 10 mm at 0.2 mm per voxel gives
			// (int)(50+0.5) = 50.
			if(maxLen < len) maxLen = len;
			
			Vec3 cp = spline.get(currentX)[0];
			// The two points differ only by one unit in z, which gives the implant a vertical axis
			// at the chosen spline point before rotation.
			RxPoint3d rpoint1 = new RxPoint3d(cp.x, cp.y, currentY);
			RxPoint3d rpoint2 = new RxPoint3d(cp.x, cp.y, currentY + 1);
			if(m_Orientation.rotationSet()) {
			
				rpoint1 = m_Orientation.getRotationMatrix().rotatePnt(rpoint1);
				rpoint2 = m_Orientation.getRotationMatrix().rotatePnt(rpoint2);
			}
			
			ImplantModel implantModel = new ImplantModel(m_VoxelCube.getCImage().getImageID(),
																									 implant,
																									 rpoint1,
																									 rpoint2, 
																									 m_VoxelCube.getPixelSizeMM(), 
																									 m_Orientation);
			//add the implant to the model and activate
			implantModel.setId(getNewId());
			implantModel.setPlanController(this);
			implantModel.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
			// Implants go only to the image controller here. The resetData call after the loop
			// then rebuilds m_Implants from it and fires the change events.
			m_ImageController.addImplant(implantModel);
			currentX = currentX + (int)(currentDiamVox*1.5);
		}
		//reload the model and notify the listeners
		resetData(null);
	}
	
	/**
	 * Each implant is deleted from the image controller and the map. resetData then reloads
	 * whatever the image controller still holds and notifies listeners.
	 */
	public void deleteAllImplants() {
		
		Enumeration e = m_Implants.keys();
		while(e.hasMoreElements()) {
			Integer key = (Integer)e.nextElement();
			m_ImageController.deleteImplant(m_Implants.get(key));
			m_Implants.remove(key);
		}
		//reload the model and notify the listeners
		resetData(null);
	}
	
	private void viewPointChanged() {
		fireModelChangeEvent(7);
	}
	
	/**
	 * Clears cache level 2 of every object, the same level as slice event 4, and fires type 10
	 * with the change state off.
	 */
	public void crossSectionMirrored() {
		Enumeration e = m_Nerves.keys();
		while(e.hasMoreElements()) {
			Integer key = (Integer)e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			nerve.emptyCache(2);
		}
		Enumeration e1 = m_Implants.keys();
		while(e1.hasMoreElements()) {
			Integer key = (Integer)e1.nextElement();
			ImplantModel implant = m_Implants.get(key);
			implant.emptyCache(2);
		}
		fireModelChangeEvent(10, false);
	}
	
	/**
	 * Makes the object with this id current. Nerves are searched before implants. A nerve fires
	 * type 6 and an implant fires type 2, each setting only its own editing flag. An unknown id
	 * deactivates everything, which fires type 4.
	 */
	public void activateObject(int id) {
		Integer ID = new Integer(id);
		if(m_Nerves.containsKey(ID)) {
			m_CurrentNerve = m_Nerves.get(ID);
			m_CurrentId = id;
			m_ObjectActivated = true;
			nerveEditing = true;
			implantEditing = false;
			fireModelChangeEvent(6);
			
		} else if(m_Implants.containsKey(ID)) {
			m_CurrentImplant = m_Implants.get(ID);
			m_CurrentId = id;
			m_ObjectActivated = true;
			nerveEditing = false;
			implantEditing = true;
			fireModelChangeEvent(2);
			
		} else {
			deActivateObject();
		}
	}
	
	public void deActivateObject() {
		m_ObjectActivated = false;
		m_CurrentId = -1;
		m_CurrentImplant = null;
		m_CurrentNerve = null;
		fireModelChangeEvent(4);
	}
	
	/**
	 * With no current nerve, the diameter and colour become the defaults for later nerves and the
	 * name is ignored. Otherwise each field that differs is applied to the current nerve. A
	 * diameter change also clears cache level 1 and fires type 9 with the state off. Event 5 fires
	 * once if anything changed.
	 */
	public void updateNerve(float diameter, String name, Color color) {
		boolean changed = false;
		if(m_CurrentNerve == null) {//Set defaults for next nerves
			if(m_DefaultNerveDiameter != diameter) {
				m_DefaultNerveDiameter = diameter;
				changed = true;
			}	
			if(!m_DefaultNerveColor.equals(color)) {
				m_DefaultNerveColor = color;
				changed = true;
			}
		} else {
			if(m_CurrentNerve.getDiameter() != diameter) {
				m_CurrentNerve.setDiameter(diameter);
				m_CurrentNerve.emptyCache(1);
				fireModelChangeEvent(9, false);
				changed = true;
			}
			if(!m_CurrentNerve.getName().equals(name)) {
				m_CurrentNerve.setName(name);
				changed = true;
			}
			if(!m_CurrentNerve.getColor().equals(color)) {
				m_CurrentNerve.setColor(color);
				changed = true;
			}
			if(changed) m_ImageController.setNerves(m_Nerves);
		}
		if(changed) {
			//notify the listeners to repaint current nerves
			fireModelChangeEvent(5);
		}
	}
	
	/**
	 * Applies only while an object is activated and current. The object's setName result decides
	 * whether anything is stored or fired, so a name equal to the existing one produces no event.
	 */
	public void setName(String name) {
		if(m_ObjectActivated && m_CurrentId != -1) {
			if(implantEditing) {
				if(m_CurrentImplant.setName(name)){/*fire ModelChangeEvent*/
					fireModelChangeEvent(1);
				}
			} else if(nerveEditing){
				if(m_CurrentNerve.setName(name)) {
					m_ImageController.setNerves(m_Nerves);
					fireModelChangeEvent(5);
				}
			}
		}
	}

	public double getPixelSize() {
		return m_VoxelCube.getPixelSizeMM();
	}
	
	public Color getDefaultNerveColor() {return m_DefaultNerveColor;}
	
	public float getDefaultNerveDiameter() {return m_DefaultNerveDiameter;}
	
	public void deleteCurrentNerve() {
		if(m_CurrentNerve!=null) {
			m_Nerves.remove(new Integer(m_CurrentId));
			m_CurrentId = -1;
			m_CurrentNerve = null;
			//first remove nerve from nerve model and then update ImageController
			m_ImageController.setNerves((m_Nerves));
			
			fireModelChangeEvent(5);
		}
	}
		
	/**
	 * Returns one horizontal projection at height z for each nerve that has at least one control
	 * point. Only the current nerve carries the activation state, and every other nerve is shown
	 * inactive.
	 */
	public Vector getNerveHProjection(int z) {
		
		Vector n2d = new Vector();//Spline2D
		
		Enumeration e = m_Nerves.keys();
		while(e.hasMoreElements()) {
				
			Integer key = (Integer)e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			
			if(nerve.getCtrlPointCnt() > 0) {
				Spline2D nerve2D = nerve.getH2DProjection(z);
				if(key.intValue() == m_CurrentId) {
					nerve2D.setActivated(m_ObjectActivated);
				} else {
					nerve2D.setActivated(false);
				}
				n2d.add(nerve2D);
			}
		}
		return n2d;
	}
	
	/**
	 * Projects nerves onto panoramic index. Only the current nerve gets its control point
	 * projections filled in, and only when its projection holds none yet.
	 */
	public Vector getNervePProjection(int index, ArrayList<Vec3[]> splinePoints, int thickness) {
		
		Vector n2d = new Vector();//Spline2D
		int ctrlPntCnt = 0;
		
		Enumeration e = m_Nerves.keys();
		while(e.hasMoreElements()) {
				
			Integer key = (Integer)e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			ctrlPntCnt = nerve.getCtrlPointCnt();
			if(ctrlPntCnt > 0) {
				Spline2D nerve2D = nerve.getP2DProjection(index, splinePoints, thickness);
				if(key.intValue() == m_CurrentId) {
					nerve2D.setActivated(m_ObjectActivated);
					if(!nerve2D.ctrlPntsSet()) {
						nerve2D.setCtrlPoints(getCtrlProjection(nerve.getRotatedCtrlPoints(), splinePoints));
					}	
				} else {
					nerve2D.setActivated(false);
				}
				n2d.add(nerve2D);
			}
		}
		return n2d;
	}
	
	/**
	 * Unlike the panoramic variant, every nerve with control points gets its control point
	 * projections here. A point counts as visible when it lies within half the slice distance.
	 */
	public Vector getNerveSProjection(int index, Vec3 corner, Vec3 unitWidth, int width, double sliceDistance) {

		Vector n2d = new Vector();//Spline2D
		
		Enumeration e = m_Nerves.keys();
		while(e.hasMoreElements()) {
			long tStart = System.currentTimeMillis();
				
			Integer key = (Integer)e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			if(nerve.getCtrlPointCnt() > 0) {
				Spline2D nerve2D = nerve.getS2DProjection(index, corner, unitWidth, width);
				if(!nerve2D.ctrlPntsSet()) {
					
					nerve2D.setCtrlPoints(getCtrlProjection(nerve.getRotatedCtrlPoints(),
																									corner, unitWidth, width, sliceDistance/2.0));					
				}	
				if(key.intValue() == m_CurrentId) {
					nerve2D.setActivated(m_ObjectActivated);		
				} else {
					nerve2D.setActivated(false);
				}
				n2d.add(nerve2D);
			}
		}//while
		
		return n2d;
	}

	/**
	 * Implants whose projection at z is null are left out of the result.
	 */
	public Vector getImplantHProjection(int z) {
		long tStart = System.currentTimeMillis();
		Vector i2d = new Vector();//Implant2D
			
		Enumeration e = m_Implants.keys();
		while(e.hasMoreElements()) {
				
			Integer key = (Integer)e.nextElement();
			ImplantModel implant = m_Implants.get(key);
			Implant2D implant2D = implant.getH2DProjection(z);
			if(implant2D != null) {
				if(key.intValue() == m_CurrentId) {
					implant2D.setActivated(m_ObjectActivated);
				} else {
					implant2D.setActivated(false);
				}
				i2d.add(implant2D);
			}		
		}
		return i2d;
	}
	
	/**
	 * Control point projections are added for every implant that has a panoramic shape at this
	 * index, not only the current one.
	 */
	public Vector<Implant2D> getImplantPProjection(int index, ArrayList<Vec3[]> splinePoints, int rangeMax) {
			
		Vector i2d = new Vector();//Implant2D
		long tStart = System.currentTimeMillis();
		
		Enumeration e = m_Implants.keys();
		while(e.hasMoreElements()) {
				
			Integer key = (Integer)e.nextElement();
			ImplantModel implantModel = m_Implants.get(key);
			Implant2D implant2D = implantModel.getP2DProjection(index, splinePoints, rangeMax);
			if(implant2D != null) {
				if(!implant2D.ctrlPntsSet()) {
					implant2D.setCtrlPoints(getCtrlProjection(implantModel.getRotatedCtrlPoints(), splinePoints));
				}
				if(key.intValue() == m_CurrentId) {
					implant2D.setActivated(m_ObjectActivated);
					
				} else {
					implant2D.setActivated(false);
				}
				i2d.add(implant2D);
			}
		}
		return i2d;	
	}
	
	/**
	 * Implant control points use a fixed visibility distance of 15.0 in place of a slice distance
	 * derived from the view.
	 */
	public Vector getImplantSProjection(int index, Vec3 corner, Vec3 unitWidth, Vec3 unitHeight, int rangeMax, int width) {
		
		Vector i2d = new Vector();//Implant2D
		
		Enumeration e = m_Implants.keys();
		while(e.hasMoreElements()) {
			long tStart = System.currentTimeMillis();	
			Integer key = (Integer)e.nextElement();
			ImplantModel implant = m_Implants.get(key);
			Implant2D implant2D = implant.getS2DProjection(index, corner, unitWidth, unitHeight, rangeMax
																																			,width);	
			
			if(implant2D != null) {
				if(!implant2D.ctrlPntsSet()) {
					implant2D.setCtrlPoints(getCtrlProjection(implant.getRotatedCtrlPoints(), corner, unitWidth,
																											width, 15.0));
				}
		
				if(key.intValue() == m_CurrentId) {
					implant2D.setActivated(m_ObjectActivated);		
				} else {
					implant2D.setActivated(false);
				}
				i2d.add(implant2D);
			}
		}//while
		
		return i2d;	
	}
	
	//this method is used to calculate the projection of control points of the current Object (nerve or implant)
	//sliceDist is used to check, whether a CP is in the same plane as sliceShift
	public Vector<PointProjection> getCtrlProjection(Vec3 corner, Vec3 unitWidth, int width, double sliceDist) {
	
		Vector<PointProjection> ctrlProj = null;
		if(implantEditing && m_CurrentId != -1) {
			ctrlProj = getCtrlProjection(m_CurrentImplant.getRotatedCtrlPoints(),corner, unitWidth, width, 15.0);
		} else if(nerveEditing && m_CurrentId != -1) {
			ctrlProj = getCtrlProjection(m_CurrentNerve.getRotatedCtrlPoints(), corner, unitWidth, width, sliceDist/2.0);
		}
		return ctrlProj;
	}
	
	/**
	 * Returns one projection per control point, in order. Each point is tested against the width
	 * sample points corner + j*unitWidth in the xy plane, and a sample matches when the offset to
	 * it is perpendicular to unitWidth. If several samples match, the last one sets the column and
	 * the signed distance. The point is visible only if some sample matched and that distance is
	 * below sliceDist.
	 */
	public Vector<PointProjection> getCtrlProjection(LinkedList<RxPoint3d>ctrlPnts, Vec3 corner, Vec3 unitWidth, int width, double sliceDist) {
		
		Vector<PointProjection> projections = new Vector<PointProjection>();
		RxVector2d tanVec = new RxVector2d(unitWidth.x, unitWidth.y);//working vector
		RxVector2d normVec = new RxVector2d();//working vector
		double distance = 0;
	
		for(int i=0; i<ctrlPnts.size(); i++) {
			RxPoint3d ctrlPnt = ctrlPnts.get(i);
			PointProjection projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
			double x = ctrlPnt.m_X;
			double y = ctrlPnt.m_Y;
			double z = ctrlPnt.m_Z;
			boolean found = false;
			RxVector2d ctrlVec = new RxVector2d(x, y);
			//test corner
			RxVector2d pntVec = new RxVector2d(corner.x, corner.y);
			normVec.sub(pntVec, ctrlVec);
			if(perpendicular(tanVec, normVec)) {
				found = true;
				projection.set(0, z);
				distance = normVec.length();
				// The distance is signed by the side of the slice line the point lies on, so views
				// can tell front from back.
				projection.setDistance(distance*orientationFactor(normVec, tanVec));
			}
			//test the remaining points along the width
			for(int j=1; j<width; j++) {
				pntVec.add(pntVec, tanVec);//add tangent vector
				normVec.sub(pntVec, ctrlVec);
				if(perpendicular(tanVec, normVec)) {
					found = true;
					distance = normVec.length();
					projection.set(j, z);
					projection.setDistance(distance*orientationFactor(normVec, tanVec));					
				}
			}	
			if(found && distance < sliceDist) {
				projection.setVisible();
			}
			projections.add(projection);
		}
		return projections;
	}
	
	/**
	 * Returns null when neither editing flag is set. The current object for the set flag must not
	 * be null.
	 */
	public Vector<PointProjection> getCtrlProjection(ArrayList<Vec3[]> splinePnts) {
		
		Vector<PointProjection> ctrlProj = null;
		
		if(implantEditing) {
		
			ctrlProj = getCtrlProjection(m_CurrentImplant.getRotatedCtrlPoints(), splinePnts);
		} else if(nerveEditing) {
			ctrlProj = getCtrlProjection(m_CurrentNerve.getRotatedCtrlPoints(), splinePnts);
			
		}
		return ctrlProj;
	}
	
	/**
	 * Finds, for each control point, the spline index whose point is nearest and in the segment's
	 * perpendicular direction, keeping the shortest match. splinePnts needs at least two entries,
	 * because the first segment is read before the loop. A point is visible when a match exists
	 * and its distance is below 100.
	 */
	public Vector<PointProjection> getCtrlProjection(LinkedList<RxPoint3d>ctrlPnts, ArrayList<Vec3[]> splinePnts) {
		
		Vector<PointProjection> projections = new Vector<PointProjection>();
		RxVector2d tanVec = new RxVector2d();//working vector
		RxVector2d normVec = new RxVector2d();//working vector
		double nearest = 0;
		boolean found = false;//util to find the shortest distance between CP and spline
	
		for(int i=0; i<ctrlPnts.size(); i++) {
			
			RxPoint3d ctrlPnt = ctrlPnts.get(i);
			PointProjection projection = new PointProjection(i, 4, PointProjection.CIRCLE, 10);
			double x = ctrlPnt.m_X;
			double y = ctrlPnt.m_Y;
			double z = ctrlPnt.m_Z;
			found = false;
			
			RxVector2d ctrlVec = new RxVector2d(x, y);
			Vec3 vec = splinePnts.get(0)[0];
			RxVector2d p1Vec = new RxVector2d(vec.x, vec.y);
			vec = splinePnts.get(1)[0];
			RxVector2d p2Vec = new RxVector2d(vec.x, vec.y);
			
			tanVec.sub(p2Vec, p1Vec);
			normVec.sub(p1Vec, ctrlVec);
			// The first segment tests both of its endpoints. Later segments test only their new
			// endpoint, against that segment's tangent.
			if(perpendicular(tanVec, normVec)) {
				found = true;
				nearest = normVec.length();
				projection.set(0, z);
				projection.setDistance(nearest*orientationFactor(normVec, tanVec));
			}
			normVec.sub(p2Vec, ctrlVec);
			if(perpendicular(tanVec, normVec)) {
				if(found) {
					if(nearest > normVec.length()) {
						nearest = normVec.length();
						projection.set(1, z);
						projection.setDistance(nearest*orientationFactor(normVec, tanVec));					
					}
				} else {
					found = true;
					nearest = normVec.length();
					projection.set(1, z);
					projection.setDistance(nearest*orientationFactor(normVec, tanVec));
				}
			}
			
			for(int j=2; j<splinePnts.size(); j++) {
				p1Vec = p2Vec;
				vec = splinePnts.get(j)[0];
				p2Vec = new RxVector2d(vec.x, vec.y);
				tanVec.sub(p2Vec, p1Vec);
				normVec.sub(p2Vec, ctrlVec);
				if(perpendicular(tanVec, normVec)) {
					if(found) {
						if(nearest > normVec.length()) {
							nearest = normVec.length();
							projection.set(j, z);
							projection.setDistance(nearest*orientationFactor(normVec, tanVec));
						}
					} else {
						found = true;
						nearest = normVec.length();
						projection.set(j, z);
						projection.setDistance(nearest*orientationFactor(normVec, tanVec));
					}	
				}
			}
			if(found && nearest < 100) {
				projection.setVisible();
			}
			projections.add(projection);
		}
		return projections;
	}
	
	/**
	 * The dot product is truncated to a short, so any value strictly between -1 and 1 counts as
	 * perpendicular. For example, 0.7 and -0.9 both become 0 and pass, while 1.2 becomes 1 and
	 * fails. This tolerance is what lets the sample points above ever match.
	 */
	private boolean perpendicular(RxVector2d v1, RxVector2d v2) { 
		
		boolean perpend = false;
		if((short)v1.dot(v2) == 0) {
			perpend = true;
		}
		return perpend;
	}
	
	/**
	 * Returns the sign of the 2D cross product, with zero counted as positive. For example, normal
	 * (0,1) and tangent (1,0) give 0*0 - 1*1 = -1, so the result is -1.
	 */
	private int orientationFactor(RxVector2d normal, RxVector2d tangent) {
		
		double z = normal.m_X*tangent.m_Y - normal.m_Y*tangent.m_X;
		if(z >= 0) {
			return 1;
		} else {
			return -1;
		}
	}
		
	/**
	 * The id is the low 32 bits of System.nanoTime, so it can be negative and depends on call
	 * timing, not on a counter.
	 */
	public int getNewId() {
		return (int)System.nanoTime();
	}
	
	/**
	 * Asks the listeners to regenerate their models.
	 */
	public void regenerate() {
		fireModelChangeEvent(11);
	}
	
	
	public void addModelChangeListener(ModelChangeListener mcl) {eventListeners.add(ModelChangeListener.class, mcl);}
	
	public void removeModelChangeListener(ModelChangeListener mcl) {eventListeners.remove(ModelChangeListener.class, mcl);}
	
	/**
	 * EventListenerList stores class and listener pairs side by side. Each ModelChangeListener
	 * class entry is followed by its listener, which is called synchronously in registration
	 * order.
	 */
	protected void fireModelChangeEvent(int type) {
		
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type);
		Object[]listeners = eventListeners.getListenerList();
		
		for (int i=0; i< listeners.length; i++) {
			if(listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener)listeners[i+1]).modelChangePerformed(changeEvent);
			}
		}
	}
	
	/**
	 * Same delivery as the single-argument version, but the event also carries the change state,
	 * as for the forwarded slice events 8, 9 and 10.
	 */
	protected void fireModelChangeEvent(int type, boolean changeOn) {
		
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type, changeOn);
		Object[]listeners = eventListeners.getListenerList();
		
		for (int i=0; i< listeners.length; i++) {
			if(listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener)listeners[i+1]).modelChangePerformed(changeEvent);
			}
		}
	}
}
