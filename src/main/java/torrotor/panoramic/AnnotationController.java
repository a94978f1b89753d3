/*
 * Keeps measurement annotations on a voxel volume in two forms: per-module planar models (lengths,
 * angles, texts, 2D ROIs) plus 3D ROIs and grown regions, and the CAnnotation and CView3d records
 * saved with the image. Creating an item goes createNew*, then user edits, then store*. A store
 * call lifts the 2D points into 3D with convertTo3D, writes them as integer vertices in
 * thousandths, and registers a view whose colon-separated name carries the values. Reloading runs
 * the other way through updatePlanarModels and update3DROIs. A module key gets its storage lists
 * only when its first listener registers, so that must happen before any create or get call for
 * the key.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * Also listens for slice changes from a SliceController, so it can rebuild its models when the
 * orientation or the slices change; see sliceChangePerformed.
 */
public class AnnotationController implements SliceChangeListener {
	protected SliceController m_SliceController;
	/**
	 * Holds listener class and instance pairs; addAnnotationChangeListener and
	 * fireAnnotationChangeEvent both walk this raw pair list directly.
	 */
	protected EventListenerList m_EventListeners;
	protected ImageController m_ImageController;
	protected VoxelCube m_VoxelCube;
	protected CubeOrientation m_Orientation;
	/**
	 * Module key under which 3D ROIs are created and saved in view names, matched again when
	 * reloading, and used for the events that concern all 3D ROIs.
	 */
	protected String m_UIKey;
	/**
	 * The edit color reaches every model through setEditColor, while the done color is passed to
	 * each model's constructor.
	 */
	protected Color m_EditColor = Color.GREEN;
	protected Color m_DoneColor = Color.RED;
	protected Color m_TextColor = Color.WHITE;
	
	protected Stroke m_Stroke;
	
	/**
	 * Items being drawn right now; conclude and the store methods act on these, and setAnnotations
	 * sets all five back to null.
	 */
	protected Length2D m_CurrentLength;
	protected Angle2D m_CurrentAngle;
	protected Text2D m_CurrentText;
	protected ROI2D m_Current2DROI;
	protected ROI3D m_Current3DROI;
	
	/**
	 * Loaded annotations keyed by their view; every reload parses the view names held here, and
	 * the move and update methods search it by annotation number to find the old view name and id.
	 */
	protected Hashtable<CView3d,CAnnotation> m_Annotations;

	/**
	 * Per-module lists of planar models; a key's lists are created when its first listener
	 * registers, and updatePlanarModels replaces each of them with a fresh empty list before
	 * refilling.
	 */
	protected Hashtable<String,Vector<Length2D>> m_LengthStorage;
	protected Hashtable<String,Vector<Angle2D>> m_AngleStorage;
	protected Hashtable<String,Vector<Text2D>> m_TextStorage;
	protected Hashtable<String,Vector<ROI2D>> m_2DROIStorage;
	
	/**
	 * Working references to one module's list, reassigned by each create, get and conclude call;
	 * they point into the storage tables rather than holding separate data.
	 */
	protected Vector<Angle2D> m_Angles;
	protected Vector<Length2D> m_Lengths;
	protected Vector<Text2D> m_Texts;
	protected Vector<ROI2D> m_2DROIs;
	protected Vector<ROI3D> m_3DROIs;
	
	/**
	 * Keys registered through listeners, in registration order; viewPointChanged and
	 * setAnnotations fire one event per key in this order.
	 */
	protected Vector<String> m_ModuleKeys;
	/**
	 * Module of the item in progress, or null when nothing is in progress; conclude(String) resets
	 * it.
	 */
	protected String m_CurrentKey;
	
	/**
	 * Five-decimal format with a fixed '.' separator so that Double.valueOf can parse its output
	 * in any locale; for example 0.123456 becomes "0.12346" and then the double 0.12346.
	 */
	protected DecimalFormat m_DecimalFormat;
	
	protected Color m_DefaultRegionColor = Color.CYAN;
	/**
	 * Annotation number of the active region; it starts at -1, and update3DROIs activates the
	 * region ROI whose number matches it.
	 */
	protected int m_CurrentRegionId;

	public AnnotationController(ImageController imageController,
			VoxelCube voxelCube,
			CubeOrientation orient,
			SliceController sliceController,
			String uiKey) {
		// Only stores the collaborators and builds empty tables; no module key has storage until a
		// listener registers for it.
		m_EventListeners = new EventListenerList();
		m_3DROIs = new Vector<ROI3D>();
		m_Annotations = new Hashtable<CView3d,CAnnotation> ();
		m_LengthStorage = new Hashtable<String,Vector<Length2D>> ();
		m_AngleStorage = new Hashtable<String,Vector<Angle2D>> ();
		m_TextStorage = new Hashtable<String,Vector<Text2D>> ();
		m_2DROIStorage = new Hashtable<String,Vector<ROI2D>> ();
		m_ModuleKeys = new Vector<String> ();
		m_CurrentRegionId = -1;
		m_ImageController = imageController;
		m_VoxelCube = voxelCube;
		m_Orientation = orient;
		m_UIKey = uiKey;
		m_SliceController = sliceController;

		// One-pixel stroke with round caps, shared by every model this controller creates.
		m_Stroke = new BasicStroke(1.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_BEVEL);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_DecimalFormat = new DecimalFormat("0.00000",dfs);
	}
	
	/**
	 * Registers a listener and, for the first listener with a given non-null module key, creates
	 * that key's four storage lists. Later listeners with the same key reuse those lists without
	 * resetting them, and a listener with a null key gets no storage.
	 */
	public void addAnnotationChangeListener(AnnotationChangeListener acl) {
		String moduleKey = acl.getModuleKey();
		if (!m_ModuleKeys.contains(moduleKey) && (moduleKey != null)) {
			m_ModuleKeys.add(moduleKey);
			m_LengthStorage.put(moduleKey,new Vector<Length2D>());
			m_AngleStorage.put(moduleKey,new Vector<Angle2D>());
			m_TextStorage.put(moduleKey,new Vector<Text2D>());
			m_2DROIStorage.put(moduleKey,new Vector<ROI2D>());
		}
		// getListenerList alternates class entries and listener entries, so comparing each entry
		// with equals finds a listener already added; a duplicate is reported on standard output
		// and not added a second time.
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object listener:listeners) {
			if (listener.equals(acl)) {
				System.out.println("AnnotationController:addAnnotationChangeListener:already a listener:"+acl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(AnnotationChangeListener.class, acl);
	}

	public void removeAnnotationChangeListener(AnnotationChangeListener acl) {
		m_EventListeners.remove(AnnotationChangeListener.class, acl);
	}
	
	public String getUIKey() {
		return m_UIKey;
	}
	
	/**
	 * Vertices are stored as integers in thousandths: each coordinate is multiplied by 1000 and
	 * 0.5 is added before truncation, so 1.2345 becomes 1235. Truncation goes toward zero, so
	 * -1.2345 becomes -1234.
	 */
	protected void addPoints(CAnnotation canno,RxPoint3d[] pnts) {
		for (int i = 0; i < pnts.length;i++) {
			RxPoint3d pnt = pnts[i];
			canno.addVertex((int)(pnt.m_X*1000.0+0.5),
					(int)(pnt.m_Y*1000.0+0.5),
					(int)(pnt.m_Z*1000.0+0.5));
		}
	}
	
	/**
	 * Single-point form of addPoints with the same thousandths rounding; update3DROI uses it to
	 * append the seed point after the eight corners.
	 */
	protected void addPoint(CAnnotation canno,RxPoint3d pnt) {
		canno.addVertex((int)(pnt.m_X*1000.0+0.5),
				(int)(pnt.m_Y*1000.0+0.5),
				(int)(pnt.m_Z*1000.0+0.5));
	}
	
	/**
	 * Each label position becomes its own child CAnnotation of type 12 holding one point, in the
	 * same order as labelPos; convertLabels reads the children back in that order.
	 */
	protected void addLabels(CAnnotation canno,RxPoint3d[] labelPos) {
		int imageId = m_VoxelCube.getCImage().getImageID();
		for (int i = 0; i < labelPos.length;i++) {
			RxPoint3d labelPnt = labelPos[i]; 
			CAnnotation lanno = new CAnnotation(imageId,12);
			lanno.setPoint1((int)(labelPnt.m_X*1000.0+0.5),
					(int)(labelPnt.m_Y*1000.0+0.5),
					(int)(labelPnt.m_Z*1000.0+0.5));
			canno.addChild(lanno);
		}
	}
	
	/**
	 * Reverses addLabels: each child's first point is divided by 1000 to give model coordinates
	 * again, so 1235 comes back as 1.235. Returns null when the annotation has no children list,
	 * and callers treat that as having no labels.
	 */
	protected Vector<RxPoint3d> convertLabels(CAnnotation canno) {
		LinkedList<CAnnotation> cannos = canno.getChildren();
		if (cannos == null) {
			return null;
		}
		Vector<RxPoint3d> labelPnts = new Vector<RxPoint3d>();
		for (CAnnotation cann:cannos) {
			RxPoint3d pnt = new RxPoint3d();
			pnt.set(cann.getX1(1.0)/1000.0,cann.getY1(1.0)/1000.0,cann.getZ1(1.0)/1000.0);
			labelPnts.add(pnt);
		}
		return labelPnts;
	}
	
	/**
	 * Finishes or drops whatever is in progress for the current module.
	 */
	public void conclude() {
		conclude(m_CurrentKey);
	}
	
	/**
	 * An unfinished angle is removed. An unfinished length is stored if it has at least two points
	 * and removed otherwise. An unfinished text is removed. 2D and 3D ROIs are left as they are. A
	 * null key returns at once, before any current item is checked.
	 */
	protected void conclude(String moduleKey) {
		if (moduleKey == null) {
			return;
		}
		if ((m_CurrentAngle != null) && !m_CurrentAngle.done()) {
			m_Angles = m_AngleStorage.get(moduleKey);
			m_Angles.remove(m_CurrentAngle);
			
			fireAnnotationChangeEvent(7,moduleKey);
		}
		if ((m_CurrentLength != null) && !m_CurrentLength.done()) {
			// A length needs two points to have a value; a single click leaves one point, and that
			// length is discarded instead of being saved.
			if (m_CurrentLength.getCtrlPnts().size() > 1) {
				storeLength();
			} else {
				m_Lengths = m_LengthStorage.get(moduleKey);
				m_Lengths.remove(m_CurrentLength);
			}
			
			fireAnnotationChangeEvent(6,moduleKey);
		}
		if ((m_CurrentText != null) && !m_CurrentText.done()) {
			m_Texts = m_TextStorage.get(moduleKey);
			m_Texts.remove(m_CurrentText);
			
		}
		// Clearing the key makes the next conclude() call return immediately.
		m_CurrentKey = null;
	}
	
	/**
	 * Rebuilds one saved annotation as a planar model and appends it to the module's storage.
	 * value is the part of the view name after the second colon, split here on tabs and spaces.
	 * For lengths and angles sp[1] is the second word; for ROIs value is already "mean std min
	 * max", joined with spaces by updatePlanarModels. Always returns false.
	 */
	protected boolean convertTo2D(String moduleKey,double slice,CAnnotation anno,String value) {
		int type = anno.getAnnotation().getAnnotationType();
		int number = anno.getAnnotationNumber();
		LinkedList<AnnotationVertex> verts = anno.getVertices();
		RxPoint3d pnt = null;
		String[] sp = value.split("[\t ]");
		RxPoint3d lpnt;
		Length2D len;
		int width = 0;
		int height = 0;
		
		// Width and height come from the sizes of the two in-plane axes of the matching direction.
		// The key "PS" and keys ending in "A" also get dimensions, but only the exact keys "X",
		// "Y" and "Z" go on to build a model below.
		if (moduleKey.equals("X") || moduleKey.equals("PS")) {
			width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_X));
			height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_X));
		} else if (moduleKey.equals("Y")) {
			width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Y));
			height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Y));
		} else if (moduleKey.equals("Z") || moduleKey.endsWith("A")) {
			width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
			height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
		}
		if (moduleKey.equals("X") || moduleKey.equals("Y") || moduleKey.equals("Z")) {
			// Type 20 is the annotation type storeLength writes: one vertex for each control point
			// and one label child for each point.
			if (type == 20) {
				Vector<RxPoint3d> labelPnts = convertLabels(anno);
				len = new Length2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey);
				len.setDataDimensions(width,height,-1);
				Label2D label = null;
				for (int i = 0; i < verts.size();i++) {
					AnnotationVertex vert = verts.get(i);
					// Vertices are converted back from thousandths, unrotated into cube space,
					// then projected by dropping the axis the module looks along: X keeps (y,z), Y
					// keeps (x,z), Z keeps (x,y). This is the inverse of convertTo3D, where the
					// dropped coordinate is the slice.
					pnt = new RxPoint3d(vert.getX()/1000.0,vert.getY()/1000.0,vert.getZ()/1000.0);
					if (m_Orientation.rotationSet()) {
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					}
					// Label i goes with point i. Because label is declared outside the loop,
					// points beyond the last label child reuse the last label built.
					if (labelPnts != null && labelPnts.size() > i) {
						lpnt = labelPnts.get(i);
						if (m_Orientation.rotationSet()) {
							lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
						}
						label = new Label2D(Label2D.LENGTH,i,moduleKey);
						if (moduleKey.equals("X")) {
							label.set(lpnt.m_Y,lpnt.m_Z);
						} else if (moduleKey.equals("Y")) {
							label.set(lpnt.m_X,lpnt.m_Z);
						} else if (moduleKey.equals("Z")) {
							label.set(lpnt.m_X,lpnt.m_Y);
						}
					}
					if (moduleKey.equals("X")) {
						len.addPoint(pnt.m_Y,pnt.m_Z,label);
					} else if (moduleKey.equals("Y")) {
						len.addPoint(pnt.m_X,pnt.m_Z,label);
					} else if (moduleKey.equals("Z")) {
						len.addPoint(pnt.m_X,pnt.m_Y,label);
					}
				}
				len.updateLabelPositions();
				len.setSlice(slice);
				len.setAnnotationNumber(number);
				len.setEditColor(m_EditColor);
				len.setValue(sp[1]);
				len.finish();
				m_LengthStorage.get(moduleKey).add(len);
			} else if (type == 21) {
				Vector<RxPoint3d> labelPnts = convertLabels(anno);
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0) {
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet()) {
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					}
					label = new Label2D(Label2D.ANGLE,1,moduleKey);
					if (moduleKey.equals("X")) {
						label.set(lpnt.m_Y,lpnt.m_Z);
					} else if (moduleKey.equals("Y")) {
						label.set(lpnt.m_X,lpnt.m_Z);
					} else if (moduleKey.equals("Z")) {
						label.set(lpnt.m_X,lpnt.m_Y);
					}
				}
				Angle2D ang = new Angle2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey);
				ang.setDataDimensions(width,height,-1);
				for (int i = 0; i < verts.size();i++) {
					AnnotationVertex vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX()/1000.0,vert.getY()/1000.0,vert.getZ()/1000.0);
					if (m_Orientation.rotationSet()) {
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					}
					if (moduleKey.equals("X")) {
						ang.addPoint(pnt.m_Y,pnt.m_Z,label);
					} else if (moduleKey.equals("Y")) {
						ang.addPoint(pnt.m_X,pnt.m_Z,label);
					} else if (moduleKey.equals("Z")) {
						ang.addPoint(pnt.m_X,pnt.m_Y,label);
					}
				}
				ang.updateLabelPositions();
				ang.setSlice(slice);
				ang.setAnnotationNumber(number);
				ang.setEditColor(m_EditColor);
				ang.setValue(sp[1]);
				m_AngleStorage.get(moduleKey).add(ang);
			} else if (type == 11 || type == 2) {
				Vector<RxPoint3d> labelPnts = convertLabels(anno);
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0) {
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet()) {
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					}
					label = new Label2D(Label2D.TEXT,1,moduleKey);
					if (moduleKey.equals("X")) {
						label.set(lpnt.m_Y,lpnt.m_Z);
					} else if (moduleKey.equals("Y")) {
						label.set(lpnt.m_X,lpnt.m_Z);
					} else if (moduleKey.equals("Z")) {
						label.set(lpnt.m_X,lpnt.m_Y);
					}
				}
				Text2D text = new Text2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey,(type == 11?5:6));
				text.setDataDimensions(width,height,-1);
				pnt = new RxPoint3d(anno.getX1(1.0)/1000.0,anno.getY1(1.0)/1000.0,anno.getZ1(1.0)/1000.0);
				if (m_Orientation.rotationSet()) {
					pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
				}
				if (moduleKey.equals("X")) {
					text.addPoint(pnt.m_Y,pnt.m_Z,label);
				} else if (moduleKey.equals("Y")) {
					text.addPoint(pnt.m_X,pnt.m_Z,label);
				} else if (moduleKey.equals("Z")) {
					text.addPoint(pnt.m_X,pnt.m_Y,label);
				}
				text.updateLabelPositions();
				text.setSlice(slice);
				text.setAnnotationNumber(number);
				text.setEditColor(m_EditColor);
				// Texts keep the whole value string, spaces included, because the text itself is
				// the tail of the name.
				text.setValue(value);
				m_TextStorage.get(moduleKey).add(text);
			} else if (type == 16 || type == 15) {
				Vector<RxPoint3d> labelPnts = convertLabels(anno);
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0) {
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet()) {
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					}
					label = new Label2D(Label2D.TEXT,0,moduleKey);
					if (moduleKey.equals("X")) {
						label.set(lpnt.m_Y,lpnt.m_Z);
					} else if (moduleKey.equals("Y")) {
						label.set(lpnt.m_X,lpnt.m_Z);
					} else if (moduleKey.equals("Z")) {
						label.set(lpnt.m_X,lpnt.m_Y);
					}
				}
				ROI2D roi = new ROI2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey,(type == 16?7:8));
				roi.setDataDimensions(width,height,-1);
				// Only vertices 0, 2, 4 and so on are read, and only the first point receives the
				// label.
				for (int i = 0; i < verts.size();i+=2) {
					AnnotationVertex vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX()/1000.0,vert.getY()/1000.0,vert.getZ()/1000.0);
					if (m_Orientation.rotationSet()) {
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					}
					if (moduleKey.equals("X")) {
						roi.addPoint(pnt.m_Y,pnt.m_Z,(i == 0)?label:null);
					} else if (moduleKey.equals("Y")) {
						roi.addPoint(pnt.m_X,pnt.m_Z,(i == 0)?label:null);
					} else if (moduleKey.equals("Z")) {
						roi.addPoint(pnt.m_X,pnt.m_Y,(i == 0)?label:null);
					}
				}
				roi.updateLabelPositions();
				roi.setSlice(slice);
				roi.setAnnotationNumber(number);
				roi.setEditColor(m_EditColor);
				// Statistics are the four space-separated numbers mean, std, min and max. A name
				// with fewer fields throws ArrayIndexOutOfBoundsException, and a non-numeric field
				// throws NumberFormatException.
				roi.setStatistics(Double.valueOf(sp[0]),Double.valueOf(sp[1]),Integer.valueOf(sp[2]),Integer.valueOf(sp[3]));
				m_2DROIStorage.get(moduleKey).add(roi);
			}
		}
		return false;
	}
	
	/**
	 * Lifts 2D model points into the volume: the slice becomes the coordinate along the module's
	 * axis, so point (10,20) on slice 5 of "Y" gives (10,5,20). The point is then rotated into
	 * image space if a rotation is set. For any other key the array keeps its length, but every
	 * entry stays null.
	 */
	protected RxPoint3d[] convertTo3D(Vector<RxPoint3d> ctrlPnts,String moduleKey,double slice) {
		RxPoint3d[] points = new RxPoint3d[ctrlPnts.size()];
		RxPoint3d pp;
		RxPoint3d pnt;
		if (moduleKey.equals("X")) {
			for (int i = 0; i < ctrlPnts.size();i++) {
				pp = ctrlPnts.get(i);
				pnt = new RxPoint3d(slice,pp.m_X,pp.m_Y);
				if (m_Orientation.rotationSet()) {
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		} else if (moduleKey.equals("Y")) {
			for (int i = 0; i < ctrlPnts.size();i++) {
				pp = ctrlPnts.get(i);
				pnt = new RxPoint3d(pp.m_X,slice,pp.m_Y);
				if (m_Orientation.rotationSet()) {
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		} else if (moduleKey.equals("Z")) {
			for (int i = 0; i < ctrlPnts.size();i++) {
				pp = ctrlPnts.get(i);
				pnt = new RxPoint3d(pp.m_X,pp.m_Y,slice);
				if (m_Orientation.rotationSet()) {
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		}
		return points;
	}
		
	/**
	 * Concludes whatever was in progress, then adds a fresh length to the module's storage and
	 * makes it current. The key must already have storage from addAnnotationChangeListener,
	 * otherwise the add fails with a NullPointerException.
	 */
	public Length2D createNewLength(String moduleKey,int slice) {
		conclude(m_CurrentKey);
		Length2D length = new Length2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey);
		length.setEditColor(m_EditColor);
		length.setSlice(slice);
		m_CurrentLength = length;
		m_Lengths = m_LengthStorage.get(moduleKey);
		m_Lengths.add(m_CurrentLength);
		m_CurrentKey = moduleKey;
		return m_CurrentLength;
	}
	
	/**
	 * Same sequence as createNewLength, for angles.
	 */
	public Angle2D createNewAngle(String moduleKey,int slice) {
		conclude(m_CurrentKey);
		Angle2D angle = new Angle2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey);
		angle.setEditColor(m_EditColor);
		angle.setSlice(slice);
		m_CurrentAngle = angle;
		m_Angles = m_AngleStorage.get(moduleKey);
		m_Angles.add(m_CurrentAngle);
		m_CurrentKey = moduleKey;
		return m_CurrentAngle;
	}
	
	/**
	 * Same sequence, with type passed to the Text2D; storeText later maps type 5 to annotation
	 * type 11 and any other type to 2.
	 */
	public Text2D createNewText(String moduleKey,int slice,int type) {
		conclude(m_CurrentKey);
		Text2D text = new Text2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey,type);
		text.setEditColor(m_EditColor);
		text.setSlice(slice);
		m_CurrentText = text;
		m_Texts = m_TextStorage.get(moduleKey);
		m_Texts.add(m_CurrentText);
		m_CurrentKey = moduleKey;
		return m_CurrentText;
	}
	
	/**
	 * Same sequence for 2D ROIs; storeROI later maps ROI type 7 to annotation type 16 and any
	 * other type to 15.
	 */
	public ROI2D createNew2DROI(String moduleKey,int slice,int type) {
		conclude(m_CurrentKey);
		ROI2D roi = new ROI2D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey,type);
		roi.setEditColor(m_EditColor);
		roi.setSlice(slice);
		m_Current2DROI = roi;
		m_2DROIs = m_2DROIStorage.get(moduleKey);
		m_2DROIs.add(m_Current2DROI);
		m_CurrentKey = moduleKey;
		return m_Current2DROI;
	}
	
	/**
	 * The new 3D ROI is not added to m_3DROIs; it lives only in m_Current3DROI until it is stored
	 * and reloaded. Its key is always m_UIKey, and its bounds are the full cube size.
	 */
	public void createNew3DROI(int type) {
		conclude(m_CurrentKey);
		ROI3D roi = new ROI3D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),m_UIKey,type);
		roi.setEditColor(m_EditColor);
		roi.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(),m_VoxelCube.getSizeZ());
		m_Current3DROI = roi;
		m_CurrentKey = m_UIKey;
		fireAnnotationChangeEvent(10,m_UIKey);
	}
	
	public ROI3D getCurrent3DROI() {
		return m_Current3DROI;
	}
	
	public Vector<ROI3D> get3DROIs() {
		return m_3DROIs;
	}
	
	public boolean contains3DROIs() {
		return !m_3DROIs.isEmpty();
	}
	
	/**
	 * Sends a view-point event for every registered module key, in registration order.
	 */
	public void viewPointChanged() {
		for (int i = 0; i < m_ModuleKeys.size();i++) {
			viewPointChanged(m_ModuleKeys.get(i));
		}
	}
	
	public void viewPointChanged(String moduleKey) {
		fireAnnotationChangeEvent(8,moduleKey);
	}
	
	/**
	 * Replaces the loaded annotations, drops every in-progress item, and rebuilds both planar and
	 * 3D models from the new table. Only then does it notify each module and the 3D key, so
	 * listeners read the new models.
	 */
	public void setAnnotations(Hashtable<CView3d,CAnnotation> annotations) {
		m_CurrentLength = null;
		m_CurrentAngle = null;
		m_CurrentText = null;
		m_Current2DROI = null;
		m_Current3DROI = null;
		m_Annotations = annotations;
		updatePlanarModels();
		update3DROIs();
		for (int i = 0; i < m_ModuleKeys.size();i++) {
			fireAnnotationChangeEvent(5,m_ModuleKeys.get(i));
		}
		fireAnnotationChangeEvent(13,m_UIKey);
	}
	
	public Hashtable<CView3d,CAnnotation> getAnnotations() {
		return m_Annotations;
	}
	
	/**
	 * Rebuilds every module's planar lists from m_Annotations. Each list is replaced rather than
	 * cleared, so a list reference taken before the call, such as m_Lengths, keeps the old
	 * contents.
	 */
	protected void updatePlanarModels() {
		String moduleKey = null;
		String[] sp;
		String value = null;
		int slice;
		CView3d cview;
		CAnnotation annotation;
		boolean carryOn;
		Enumeration angleKeys = m_AngleStorage.keys();
		while (angleKeys.hasMoreElements()) {
			moduleKey = (String)angleKeys.nextElement();
			m_AngleStorage.put(moduleKey,new Vector<Angle2D>());
		}
		Enumeration lengthKeys = m_LengthStorage.keys();
		while (lengthKeys.hasMoreElements()) {
			moduleKey = (String)lengthKeys.nextElement();
			m_LengthStorage.put(moduleKey,new Vector<Length2D>());
		}
		Enumeration textKeys = m_TextStorage.keys();
		while (textKeys.hasMoreElements()) {
			moduleKey = (String)textKeys.nextElement();
			m_TextStorage.put(moduleKey,new Vector<Text2D>());
		}
		Enumeration roiKeys = m_2DROIStorage.keys();
		while (roiKeys.hasMoreElements()) {
			moduleKey = (String)roiKeys.nextElement();
			m_2DROIStorage.put(moduleKey,new Vector<ROI2D>());
		}
		// Axes and center of the current orientation; an annotation is rebuilt only if its saved
		// axes line up with these.
		Vec3 x = m_Orientation.m_BaseX;
		Vec3 y = m_Orientation.m_BaseY;
		Vec3 z = m_Orientation.m_BaseZ;
		Vec3 c = m_Orientation.m_Center;
		Vec3 vc;
		Vec3 ax = new Vec3();
		Vec3 ay = new Vec3();
		Vec3 az = new Vec3();
		View3d view;
		Enumeration annoKeys = m_Annotations.keys();
		while (annoKeys.hasMoreElements()) {
			cview = (CView3d)annoKeys.nextElement();
			view = cview.getView3d();
			vc = new Vec3(view.getCenterX(),view.getCenterY(),view.getCenterZ());
			// View names are colon-separated: sp[0] is the annotation number and sp[1] the module
			// key. sp[2] is "label value" (for texts, everything after the second colon is the
			// text itself), and ROI names carry
			// mean:std:min:max in sp[3]..sp[6]. The store and update methods below build names in
			// this exact layout, so a change on either side must be matched on the other.
			sp = view.getViewName().split(":");
			// Views whose name has fewer than two colon fields throw
			// ArrayIndexOutOfBoundsException here.
			moduleKey = sp[1];
			// Z and X are tested with endsWith but Y with equals, so a key such as "PZ" enters the
			// Z branch; convertTo2D then builds nothing for it.
			if (moduleKey.endsWith("Z")) {
				annotation = m_Annotations.get(cview);
				az.set(view.getBaseZX(),view.getBaseZY(),view.getBaseZZ());
				carryOn = false;
				// 2D ROIs (types 15 and 16) need all three saved axes parallel to the current
				// ones, so any change in rotation hides them. Other types need only the plane
				// normal to be parallel, plus the saved view center at the same truncated distance
				// along that normal as the current center.
				if (annotation.getType() == 15 || annotation.getType() == 16) {
					ay.set(view.getBaseYX(),view.getBaseYY(),view.getBaseYZ());
					ax.set(view.getBaseXX(),view.getBaseXY(),view.getBaseXZ());
					if (parallel(Vec3.crossProduct(az,z)) && parallel(Vec3.crossProduct(ay,y)) && parallel(Vec3.crossProduct(ax,x))) {
						value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
						carryOn = true;
					}
				} else {
					if (parallel(Vec3.crossProduct(az,z)) && sameLevel(z,vc,c)) {
						value = view.getViewName().split(":",3)[2];
						carryOn = true;
					}
				}
				if (carryOn) {
					// The slice comes from the attribute of type 8 that createPlanarViewAttribs
					// writes; a view without that attribute falls back to the slice saved on the
					// view itself.
					ViewAttrib attrib = cview.getViewAttribute(8,moduleKey);
					if (attrib != null) {
						slice = attrib.getIntValue();
					} else {
						slice = view.getSliceZ();
					}
					convertTo2D(moduleKey,slice,annotation,value);
				}
			} else if (moduleKey.equals("Y")) {
				annotation = m_Annotations.get(cview);
				ay.set(view.getBaseYX(),view.getBaseYY(),view.getBaseYZ());
				carryOn = false;
				if (annotation.getType() == 15 || annotation.getType() == 16) {
					az.set(view.getBaseZX(),view.getBaseZY(),view.getBaseZZ());
					ax.set(view.getBaseXX(),view.getBaseXY(),view.getBaseXZ());
					if (parallel(Vec3.crossProduct(az,z)) && parallel(Vec3.crossProduct(ay,y)) && parallel(Vec3.crossProduct(ax,x))) {
						value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
						carryOn = true;
					}
				} else {
					if (parallel(Vec3.crossProduct(ay,y)) && sameLevel(y,vc,c)) {
						value = view.getViewName().split(":",3)[2];
						carryOn = true;
					}
				}
				if (carryOn) {
					ViewAttrib attrib = cview.getViewAttribute(8,moduleKey);
					if (attrib != null) {
						slice = attrib.getIntValue();
					} else {
						slice = view.getSliceY();
					}
					convertTo2D(moduleKey,slice,annotation,value);
				}
			}else if (moduleKey.endsWith("X")) {
				annotation = m_Annotations.get(cview);
				ax.set(view.getBaseXX(),view.getBaseXY(),view.getBaseXZ());
				carryOn = false;
				if (annotation.getType() == 15 || annotation.getType() == 16) {
					ay.set(view.getBaseYX(),view.getBaseYY(),view.getBaseYZ());
					az.set(view.getBaseZX(),view.getBaseZY(),view.getBaseZZ());
					if (parallel(Vec3.crossProduct(az,z)) && parallel(Vec3.crossProduct(ay,y)) && parallel(Vec3.crossProduct(ax,x))) {
						value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
						carryOn = true;
					}
				} else {
					if (parallel(Vec3.crossProduct(ax,x)) && sameLevel(x,vc,c)) {
						value = view.getViewName().split(":",3)[2];
						carryOn = true;
					}
				}
				if (carryOn) {
					ViewAttrib attrib = cview.getViewAttribute(8,moduleKey);
					if (attrib != null) {
						slice = attrib.getIntValue();
					} else {
						slice = view.getSliceX();
					}
					convertTo2D(moduleKey,slice,annotation,value);
				}
			}
		}
	}
	
	/**
	 * Rebuilds m_3DROIs and the visible-region map from views whose key equals m_UIKey and whose
	 * three axes are all parallel to the current ones. Region ROIs get their cached or regrown
	 * region through loadRegion. Afterwards the region cache is trimmed to ids still present.
	 */
	protected void update3DROIs() {
		String moduleKey;
		String[] sp;
		CView3d cview;
		View3d view;
		CAnnotation annotation;
		m_3DROIs = new Vector<ROI3D>();
		m_VisibleRegions = new HashMap<Integer, RegionModel>();
    	int roitype;
    	int annotype;
    	int annoNum;
		// Numbers of every region-type annotation seen, whether it is shown or not; used to trim
		// m_AllRegions at the end.
		Vector<Integer> allRegions = new Vector<Integer>();
		Vec3 x = m_Orientation.m_BaseX;
		Vec3 y = m_Orientation.m_BaseY;
		Vec3 z = m_Orientation.m_BaseZ;
		Vec3 ax = new Vec3();
		Vec3 ay = new Vec3();
		Vec3 az = new Vec3();
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			cview = (CView3d)e.nextElement();
			view = cview.getView3d();
			sp = view.getViewName().split(":");
			moduleKey = sp[1];
			if (moduleKey.equals(m_UIKey)) {
				az.set(view.getBaseZX(),view.getBaseZY(),view.getBaseZZ());
				ay.set(view.getBaseYX(),view.getBaseYY(),view.getBaseYZ());
				ax.set(view.getBaseXX(),view.getBaseXY(),view.getBaseXZ());
				annotation = m_Annotations.get(cview);
		    	annotype = annotation.getType();
		    	annoNum = annotation.getAnnotationNumber();
		    	// Annotation types 18, 17 and 24 map to ROI types 9, 10 and 11, and anything else
		    	// maps to 12; this is the reverse of update3DROI's mapping. Type 24 and the
		    	// fallback types are counted as regions.
		    	if (annotype == 18) {
		    		roitype = 9;
		    	} else if (annotype == 17) {
		    		roitype = 10;
		    	} else if (annotype == 24) {
		    		roitype = 11;
					allRegions.add(new Integer(annoNum));
		    	} else {
		    		roitype = 12;
					allRegions.add(new Integer(annoNum));
		    	}
				if (parallel(Vec3.crossProduct(az,z)) && parallel(Vec3.crossProduct(ay,y)) && parallel(Vec3.crossProduct(ax,x))) {
					Vector<RxPoint3d> labelPnts = convertLabels(annotation);
					LinkedList<AnnotationVertex> verts = annotation.getVertices();
					ROI3D roi = new ROI3D(m_Stroke,m_DoneColor,true,m_VoxelCube.getPixelSizeMM(),moduleKey,roitype);
					roi.setDataDimensions(m_VoxelCube.getSizeX(),m_VoxelCube.getSizeY(),m_VoxelCube.getSizeZ());
					RxPoint3d lpnt;
					// Labels are rebuilt only when there are exactly three. Each is projected onto
					// a different plane: the first onto (y,z), the second onto (x,z), the third
					// onto (x,y), with indices 0, 1 and 2.
					if (labelPnts != null && labelPnts.size() == 3) {
						lpnt = labelPnts.get(0);
						if (m_Orientation.rotationSet()) {
							lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
						}
						Label2D labelS = new Label2D(Label2D.TEXT,0,moduleKey);
						labelS.set(lpnt.m_Y,lpnt.m_Z);
						lpnt = labelPnts.get(1);
						if (m_Orientation.rotationSet()) {
							lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
						}
						Label2D labelC = new Label2D(Label2D.TEXT,1,moduleKey);
						labelC.set(lpnt.m_X,lpnt.m_Z);
						lpnt = labelPnts.get(2);
						if (m_Orientation.rotationSet()) {
							lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
						}
						Label2D labelA = new Label2D(Label2D.TEXT,2,moduleKey);
						labelA.set(lpnt.m_X,lpnt.m_Y);
						roi.setLabels(labelS,labelC,labelA);
					}
					RxPoint3d pnt;
					// The array holds exactly eight corners; with fewer than eight vertices the
					// remaining entries stay null.
					RxPoint3d[] roiPnts = new RxPoint3d[8];
					// the first eight vertices are the box corners, any further vertex is the seed point
					for (int i = 0; i < verts.size();i++) {
						AnnotationVertex vert = verts.get(i);
						pnt = new RxPoint3d(vert.getX()/1000.0,vert.getY()/1000.0,vert.getZ()/1000.0);
						if (m_Orientation.rotationSet()) {
							pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
						}
						if (i < 8) {
							roiPnts[i] = pnt;
						} else {
							roi.setSeedPoint(pnt);
						}
					}
					roi.setCtrlPoints(roiPnts);
					roi.updateLabelPositions();
					roi.setAnnotationNumber(annoNum);
					roi.setEditColor(m_EditColor);
					// sp[3] to sp[6] are mean, std, min and max as the store and update methods
					// write them. Region ROIs also carry volume, RGB color, global threshold,
					// local threshold and filter options in sp[7] to sp[11], in update3DROI's
					// order.
					roi.setStatistics(Double.valueOf(sp[3]),Double.valueOf(sp[4]),Integer.valueOf(sp[5]),Integer.valueOf(sp[6]));

		    		if (roi.regionROI()) {
		    			roi.setRegionVolume(Integer.valueOf(sp[7]));
		    			// new Color(int) reads the value written by getRGB as RGB only, so the
		    			// rebuilt color is fully opaque.
		    			roi.setRegionColor(new Color(Integer.valueOf(sp[8])));
		    			roi.setGlobalThreshold(Integer.valueOf(sp[9]));
		    			roi.setLocalThreshold(Integer.valueOf(sp[10]));
		    			roi.setFilterOptions(Integer.valueOf(sp[11]));
		    			loadRegion(roi);
		    			if (annoNum == m_CurrentRegionId) {
		    				roi.setActivated(true);
		    			}
		    		}
		    		
					m_3DROIs.add(roi);
				}
			}
		}
		// Trimming runs only when fewer regions were found than are cached, and then keeps only
		// the ids found. For example, with cache {3,5,8} and found {3,8}, 2 is less than 3, so
		// region 5 is dropped.
		if (allRegions.size() < m_AllRegions.size()) {
			HashMap temp = new HashMap();
			Set<Integer> set = m_AllRegions.keySet();
			Iterator<Integer> i = set.iterator();
			while (i.hasNext()) {
				Integer regionId = i.next();
				if (allRegions.contains(regionId)) {
					temp.put(regionId,m_AllRegions.get(regionId));
				}
			}
			m_AllRegions = temp;
		}
	}
	
	/**
	 * Treats a cross product as zero, and so the two axes as parallel or opposite, when every
	 * component is within 0.005 in absolute value. For example (0.004, -0.003, 0) passes and
	 * (0.006, 0, 0) fails.
	 */
	protected boolean parallel(Vec3 cross) {
		boolean parallel = true;
		double abs = Math.abs(cross.x);
		if (abs > 0.005) {
			parallel = false;
		}
		abs = Math.abs(cross.y);
		if (parallel && abs > 0.005) {
			parallel = false;
		}
		abs = Math.abs(cross.z);
		if (parallel && abs > 0.005) {
			parallel = false;
		}
		return parallel;
	}
	
	/**
	 * Compares the two centers' distances along the normal after truncating each to int. For
	 * example 10.3 and 10.9 both give 10 and match, while 9.9 and 10.1 give 9 and 10 and do not.
	 */
	protected boolean sameLevel(Vec3 normal,Vec3 center1,Vec3 center2) {
		boolean sameLevel = true;
		int dotProd1 = (int)(normal.x * center1.x + normal.y * center1.y + normal.z * center1.z);
		int dotProd2 = (int)(normal.x * center2.x + normal.y * center2.y + normal.z * center2.z);
		if (dotProd1 != dotProd2) {
			sameLevel = false;
		}
		return sameLevel;
	}
	
	/**
	 * Returns a new list of the module's lengths whose slice equals the given slice exactly; the
	 * models in it are the stored instances themselves. A key without storage throws
	 * NullPointerException.
	 */
	public Vector<Length2D> getLengths(String moduleKey,int slice) {
		m_Lengths = m_LengthStorage.get(moduleKey);
		Vector<Length2D> lv = new Vector<Length2D>();
		Length2D len;
		for (int i = 0; i < m_Lengths.size();i++) {
			len = m_Lengths.get(i);
			if (len.getSlice() == slice) {
				lv.add(len);
			}
		}
		return lv;
	}
	
	/**
	 * Same filtering as getLengths, for angles.
	 */
	public Vector<Angle2D> getAngles(String moduleKey,int slice) {
		m_Angles = m_AngleStorage.get(moduleKey);
		Vector<Angle2D> av = new Vector<Angle2D>();
		Angle2D a;
		for (int i = 0; i < m_Angles.size();i++) {
			a = m_Angles.get(i);
			if (a.getSlice() == slice) {
				av.add(a);
			}
		}
		return av;
	}
	
	/**
	 * Same filtering as getLengths, for texts.
	 */
	public Vector<Text2D> getTexts(String moduleKey,int slice) {
		m_Texts = m_TextStorage.get(moduleKey);
		Vector<Text2D> tv = new Vector<Text2D>();
		Text2D t;
		for (int i = 0; i < m_Texts.size();i++) {
			t = m_Texts.get(i);
			if (t.getSlice() == slice) {
				tv.add(t);
			}
		}
		return tv;
	}
	
	/**
	 * Same filtering as getLengths, for 2D ROIs.
	 */
	public Vector<ROI2D> getROIs(String moduleKey,int slice) {
		m_2DROIs = m_2DROIStorage.get(moduleKey);
		Vector<ROI2D> tv = new Vector<ROI2D>();
		ROI2D roi;
		for (int i = 0; i < m_2DROIs.size();i++) {
			roi = m_2DROIs.get(i);
			if (roi.getSlice() == slice) {
				tv.add(roi);
			}
		}
		return tv;
	}
	
	/**
	 * Saves the current length once. With fewer than two points it is only removed from the list
	 * in m_Lengths, and if finish returns true nothing is written. Otherwise the points and label
	 * positions go to 3D and become a type 20 annotation on the image. A named view is then added
	 * at the current slices of all three directions, and listeners are told.
	 */
	public void storeLength() {
		if (m_CurrentLength.getCtrlPnts().size() < 2) {
			m_Lengths.remove(m_CurrentLength);
		} else {
			if (!m_CurrentLength.stored()) {
				boolean storeROI = m_CurrentLength.finish();
				if (storeROI) {
					return;
				}
				RxPoint3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(),m_CurrentLength.getModuleKey(),m_CurrentLength.getSlice());
				RxPoint3d[] labelPos = convertTo3D(m_CurrentLength.getLabelPositions(),m_CurrentLength.getModuleKey(),m_CurrentLength.getSlice());
				
				CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),20);
				canno.setColor(m_CurrentLength.m_Color);
				addPoints(canno,pnts);
				addLabels(canno,labelPos);
				m_VoxelCube.getCImage().addAnnotation(canno);
				// The annotation number is copied onto the model so that later moveLength calls
				// can find the saved view again.
				m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());
	
				String moduleKey = m_CurrentLength.getModuleKey();
				// updatePlanarModels and convertTo2D rely on this field order and on the space
				// after the label.
				String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
				// The slice is rounded to the nearest int for the attribute read back on reload;
				// for example 12.6 gives 13.
				LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0,moduleKey,(int)(m_CurrentLength.getSlice()+0.5));
				
				CView3d view = new CView3d(m_Orientation.getView(null));
				view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
				view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
				view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
				view.setViewName(name);
				view.setViewType(ImageController.VIEW_ANNOTATION);
				view.setViewAttributes(attributes);
				
				m_ImageController.addVoxelCubeView(view,ImageController.VIEW_ANNOTATION);
				
				fireAnnotationChangeEvent(2,moduleKey);
			}
		}
	}
	
	/**
	 * Rewrites a saved length after its points changed. The old view name and id are found by
	 * annotation number in m_Annotations, and stay null and 0 if there is no match. The annotation
	 * is then replaced under the same number, and the view is renamed with fresh attributes.
	 */
	public void moveLength(Length2D len) {
		CAnnotation oldanno;
		int annoNum = len.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = len.getModuleKey();
		RxPoint3d[] pnts = convertTo3D(len.getCtrlPnts(),len.getModuleKey(),len.getSlice());
		RxPoint3d[] labelPos = convertTo3D(len.getLabelPositions(),len.getModuleKey(),len.getSlice());
		
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),20);
		canno.setColor(len.m_Color);
		canno.setAnnotationNumber(annoNum);
		addPoints(canno,pnts);
		addLabels(canno,labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno,annoNum);

		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId,moduleKey,(int)(len.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube,ImageController.VIEW_ANNOTATION,oldName,name,attributes);
	}

	/**
	 * Same steps as moveLength, for an angle: annotation type 21 and a degree sign after the
	 * value.
	 */
	public void moveAngle(Angle2D ang) {
		CAnnotation oldanno;
		int annoNum = ang.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = ang.getModuleKey();
		m_SliceController.getPanelGrid(moduleKey);

		RxPoint3d[] pnts = convertTo3D(ang.getCtrlPnts(),ang.getModuleKey(),ang.getSlice());
		RxPoint3d[] labelPos = convertTo3D(ang.getLabelPositions(),ang.getModuleKey(),ang.getSlice());

		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),21);
		canno.setColor(ang.m_Color);
		canno.setAnnotationNumber(annoNum);
		addPoints(canno,pnts);
		addLabels(canno,labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno,annoNum);

		String name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°";
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId,moduleKey,(int)(ang.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube,ImageController.VIEW_ANNOTATION,oldName,name,attributes);
	}

	/**
	 * Works like storeLength but without the two-point check: a finish result of true skips
	 * saving, and an angle already stored is left untouched.
	 */
	public void storeAngle() {
		if (!m_CurrentAngle.stored()) {
			boolean storeROI = m_CurrentAngle.finish();
			if (storeROI) {
				return;
			}
			String moduleKey = m_CurrentAngle.getModuleKey();

			RxPoint3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(),moduleKey,m_CurrentAngle.getSlice());
			RxPoint3d[] labelPos = convertTo3D(m_CurrentAngle.getLabelPositions(),moduleKey,m_CurrentAngle.getSlice());

			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),21);
			canno.setColor(m_CurrentAngle.m_Color);
			addPoints(canno,pnts);
			addLabels(canno,labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			int annoNum = canno.getAnnotationNumber();
			m_CurrentAngle.setAnnotationNumber(annoNum);
			
			String name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "°";
			LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0,moduleKey,(int)(m_CurrentAngle.getSlice()+0.5));
			
			CView3d view = new CView3d(m_Orientation.getView(null));
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);
			
			m_ImageController.addVoxelCubeView(view,ImageController.VIEW_ANNOTATION);

			fireAnnotationChangeEvent(2,moduleKey);
		}
	}

	/**
	 * Saves the current text once. Only its first projected control point becomes the annotation's
	 * single point, plus label children. The annotation type is 11 for Text2D type 5 and 2
	 * otherwise.
	 */
	public void storeText() {
			if (!m_CurrentText.stored()) {
				RxPoint3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(),m_CurrentText.getModuleKey(),m_CurrentText.getSlice());
				RxPoint3d[] labelPos = convertTo3D(m_CurrentText.getLabelPositions(),m_CurrentText.getModuleKey(),m_CurrentText.getSlice());
				
				CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),m_CurrentText.getType()==5?11:2);
				canno.setColor(m_CurrentText.m_Color);
				RxPoint3d pnt = pnts[0];
				canno.setPoint1((int)(pnt.m_X*1000.0+0.5),
						(int)(pnt.m_Y*1000.0+0.5),
						(int)(pnt.m_Z*1000.0+0.5));
				addLabels(canno,labelPos);
				m_VoxelCube.getCImage().addAnnotation(canno);
				m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());
	
				String moduleKey = m_CurrentText.getModuleKey();
				// On reload, everything after the second colon of this name is taken as the text.
				String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0,moduleKey,(int)(m_CurrentText.getSlice()+0.5));
				
				CView3d view = new CView3d(m_Orientation.getView(null));
				view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
				view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
				view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
				view.setViewName(name);
				view.setViewType(ImageController.VIEW_ANNOTATION);
				view.setViewAttributes(attributes);
				
				m_ImageController.addVoxelCubeView(view,ImageController.VIEW_ANNOTATION);
	
				fireAnnotationChangeEvent(3,moduleKey);
			}
	}

	/**
	 * Same update pattern as moveLength, for a text; the part of the name after the second colon
	 * is replaced by the new text.
	 */
	public void updateText(Text2D text) {
		CAnnotation oldanno;
		int annoNum = text.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = text.getModuleKey();
		m_SliceController.getPanelGrid(moduleKey);

		RxPoint3d[] pnts = convertTo3D(text.getCtrlPnts(),text.getModuleKey(),text.getSlice());
		RxPoint3d[] labelPos = convertTo3D(text.getLabelPositions(),text.getModuleKey(),text.getSlice());

		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),text.getType()==5?11:2);
		canno.setColor(text.m_Color);
		canno.setAnnotationNumber(annoNum);
		RxPoint3d pnt = pnts[0];
		canno.setPoint1((int)(pnt.m_X*1000.0+0.5),
				(int)(pnt.m_Y*1000.0+0.5),
				(int)(pnt.m_Z*1000.0+0.5));
		addLabels(canno,labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno,annoNum);

		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId,moduleKey,(int)(text.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube,ImageController.VIEW_ANNOTATION,oldName,name,attributes);
	}
	
	/**
	 * Saves the current 2D ROI once, storing ROI type 7 as annotation type 16 and other types as
	 * 15. Mean, std, min and max are appended to the name as the extra colon fields that
	 * updatePlanarModels reads.
	 */
	public void storeROI() {
		if (!m_Current2DROI.stored()) {
			RxPoint3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(),m_Current2DROI.getModuleKey(),m_Current2DROI.getSlice());
			RxPoint3d[] labelPos = convertTo3D(m_Current2DROI.getLabelPositions(),m_Current2DROI.getModuleKey(),m_Current2DROI.getSlice());
			
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),m_Current2DROI.getType()==7?16:15);
			canno.setColor(m_Current2DROI.m_Color);
			addPoints(canno,pnts);
			addLabels(canno,labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());

			String moduleKey = m_Current2DROI.getModuleKey();
			String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + m_Current2DROI.getValue() +
					":" + m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" +
					m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax();
			LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0,moduleKey,(int)(m_Current2DROI.getSlice()+0.5));
			
			CView3d view = new CView3d(m_Orientation.getView(null));
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);
			
			m_ImageController.addVoxelCubeView(view,ImageController.VIEW_ANNOTATION);
			
			fireAnnotationChangeEvent(4,moduleKey);
		}
	}
	
	/**
	 * Saves the current 3D ROI only when it is done and not yet stored. Corners and label
	 * positions are rotated into image space and written back into the arrays the ROI returned.
	 * They are saved as annotation type 18 for ROI type 9, otherwise 17, with a view that carries
	 * per-axis attributes and no slice.
	 */
	public void store3DROI() {
		if (!m_Current3DROI.stored() && m_Current3DROI.done()) {
			RxPoint3d[] pnts = m_Current3DROI.getCtrlPoints();
			for (int i = 0; i < pnts.length;i++) {
				if (m_Orientation.rotationSet()) {
					pnts[i] = m_Orientation.getRotationMatrix().rotatePnt(pnts[i]);
				}
			}
			RxPoint3d[] labelPos = m_Current3DROI.getLabelPosArray();
			for (int i = 0; i < labelPos.length;i++) {
				if (m_Orientation.rotationSet()) {
					labelPos[i] = m_Orientation.getRotationMatrix().rotatePnt(labelPos[i]);
				}
			}
			
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),m_Current3DROI.getType()==9?18:17);
			canno.setColor(m_Current3DROI.m_Color);
			addPoints(canno,pnts);
			addLabels(canno,labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			m_Current3DROI.setAnnotationNumber(canno.getAnnotationNumber());

			String moduleKey = m_Current3DROI.getModuleKey();
			String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_3DROI + " " + m_Current3DROI.getValue() +
					":" + m_Current3DROI.getMean() + ":" + m_Current3DROI.getStd() + ":" +
					m_Current3DROI.getMin() + ":" + m_Current3DROI.getMax();
			LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(0);
			
			CView3d view = new CView3d(m_Orientation.getView(null));
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);
			
			m_ImageController.addVoxelCubeView(view,ImageController.VIEW_ANNOTATION);
			fireAnnotationChangeEvent(11,moduleKey);
		}
	}
	
	/**
	 * Asks listeners of the 3D key to repaint without changing any model.
	 */
	public void repaintROI3D() {
		fireAnnotationChangeEvent(12,m_UIKey);
	}
	
	/**
	 * Only recorded here; it takes effect on the next update3DROIs, which activates the region ROI
	 * with this number.
	 */
	public void setCurrentRegionROI(int annoNum) {
		m_CurrentRegionId = annoNum;
	}
	
	/**
	 * Same update pattern as moveLength, for a 2D ROI, keeping the statistics fields in the name.
	 */
	public void updateROI(ROI2D roi) {
		CAnnotation oldanno;
		int annoNum = roi.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}

		String moduleKey = roi.getModuleKey();

		RxPoint3d[] pnts = convertTo3D(roi.getCtrlPnts(),roi.getModuleKey(),roi.getSlice());
		RxPoint3d[] labelPos = convertTo3D(roi.getLabelPositions(),roi.getModuleKey(),roi.getSlice());

		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),roi.getType()==7?16:15);
		canno.setColor(roi.m_Color);
		canno.setAnnotationNumber(annoNum);
		addLabels(canno,labelPos);
		addPoints(canno,pnts);
		m_VoxelCube.getCImage().updateAnnotation(canno,annoNum);

		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI +  " " + roi.getValue() +
				":" + roi.getMean() + ":" + roi.getStd() + ":" +
				roi.getMin() + ":" + roi.getMax();
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId,moduleKey,(int)(roi.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube,ImageController.VIEW_ANNOTATION,oldName,name,attributes);
	}
	
	/**
	 * Rewrites a saved 3D ROI or region: ROI types 9, 10 and 11 become annotation types 18, 17 and
	 * 24, and anything else 23. Corners are written first and, for region ROIs, the seed point as
	 * the ninth vertex, which is where update3DROIs looks for it. Region fields are appended to
	 * the name in the order sp[7] to sp[11] are parsed.
	 */
	public void update3DROI(ROI3D roi) {
		int annotype;
		CAnnotation oldanno = null;
		int annoNum = roi.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		if (roi.getType() == 9) {
			annotype = 18;
		} else if (roi.getType() == 10) {
			annotype = 17;
		} else if (roi.getType() == 11) {
			annotype = 24;
		} else {
			annotype = 23;
		}
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),annotype);
		canno.setColor(roi.m_Color);
		canno.setAnnotationNumber(annoNum);

		String moduleKey = roi.getModuleKey();

		RxPoint3d[] pnts = roi.getCtrlPoints();
		for (int i = 0; i < pnts.length;i++) {
			if (m_Orientation.rotationSet()) {
				pnts[i] = m_Orientation.getRotationMatrix().rotatePnt(pnts[i]);
			}
		}
		addPoints(canno,pnts);
		if (roi.regionROI()) {
			RxPoint3d seed = roi.getSeedPoint();
			if (m_Orientation.rotationSet()) {
				seed = m_Orientation.getRotationMatrix().rotatePnt(seed);
			}
			addPoint(canno,seed);
		}
		RxPoint3d[] labelPos = roi.getLabelPosArray();
		for (int i = 0; i < labelPos.length;i++) {
			if (m_Orientation.rotationSet()) {
				labelPos[i] = m_Orientation.getRotationMatrix().rotatePnt(labelPos[i]);
			}
		}
		addLabels(canno,labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno,annoNum);

		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + (roi.regionROI()?ResImg.L_REGION:ResImg.L_3DROI) +  " " + roi.getValue() +
				":" + roi.getMean() + ":" + roi.getStd() + ":" +
				roi.getMin() + ":" + roi.getMax();
		if (roi.regionROI()) {
			name += ":" + roi.getRegionVolume() + ":" + roi.getRegionColor().getRGB() + ":" + roi.getGlobalThreshold() + ":" + roi.getLocalThreshold() + ":" + roi.getFilterOptions();
		}
		LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(viewId);
		m_ImageController.updateView(m_VoxelCube,ImageController.VIEW_ANNOTATION,oldName,name,attributes);
	}

	/**
	 * Events 19 and 27 rebuild planar and 3D models and announce them; 23, 24 and 25 rebuild only
	 * the planar models; 20 empties the annotation table without rebuilding; all other ids are
	 * ignored.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		SliceController sc;
		switch (event.getID()) {
		case 19:
		case 27:
			sc = (SliceController)event.getSource();
			updatePlanarModels();
			update3DROIs();
			viewPointChanged();
			fireAnnotationChangeEvent(13,m_UIKey);
			break;
		case 23:
		case 24:
		case 25:
			updatePlanarModels();
			viewPointChanged();
			break;
		case 20:
			m_Annotations = new Hashtable<CView3d,CAnnotation>();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds one event and passes it to each AnnotationChangeListener, walking the class and
	 * listener pairs from the end, so the most recently added listener hears first. Every listener
	 * gets every event; any filtering by module key is left to the listener.
	 */
	protected void fireAnnotationChangeEvent(int type,String moduleKey) {
		AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this,type,moduleKey);
		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length-2; i>=0; i-= 2) {
			if (listeners[i] == AnnotationChangeListener.class) {
				((AnnotationChangeListener)listeners[i+1]).annotationChangePerformed(changeEvent);
			}
		}
	}

	/**
	 * Attributes of one planar view: type 8 holds the rounded slice, 4 the thickness and 5 the
	 * distance (both rounded to five decimals through m_DecimalFormat), 6 the panel count and 7
	 * the row count of the module's grid. viewId is 0 for new views and the existing id for
	 * updates.
	 */
	protected LinkedList<ViewAttrib> createPlanarViewAttribs(int viewId,String moduleKey,int slice) {
		SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
		LinkedList<ViewAttrib> attributes  = new LinkedList<ViewAttrib>();
		attributes.add(createViewAttrib(viewId,8,moduleKey,slice));
		attributes.add(createViewAttrib(viewId,4,moduleKey,Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness(moduleKey))).doubleValue()));
		attributes.add(createViewAttrib(viewId,5,moduleKey,Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance(moduleKey))).doubleValue()));
		attributes.add(createViewAttrib(viewId,6,moduleKey,grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId,7,moduleKey,grid.getRowCnt()));
		return attributes;
	}
	
	/**
	 * Same thickness, distance, panel and row attributes as the planar case, written once for each
	 * of X, Y and Z, without a slice attribute.
	 */
	protected LinkedList<ViewAttrib> createROI3DViewAttribs(int viewId) {
		LinkedList<ViewAttrib> attributes  = new LinkedList<ViewAttrib>();
		attributes.add(createViewAttrib(viewId,4,"X",Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("X"))).doubleValue()));
		attributes.add(createViewAttrib(viewId,5,"X",Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("X"))).doubleValue()));
		SliceController.Grid grid = m_SliceController.getPanelGrid("X");
		attributes.add(createViewAttrib(viewId,6,"X",grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId,7,"X",grid.getRowCnt()));
		attributes.add(createViewAttrib(viewId,4,"Y",Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("Y"))).doubleValue()));
		attributes.add(createViewAttrib(viewId,5,"Y",Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("Y"))).doubleValue()));
		grid = m_SliceController.getPanelGrid("Y");
		attributes.add(createViewAttrib(viewId,6,"Y",grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId,7,"Y",grid.getRowCnt()));
		attributes.add(createViewAttrib(viewId,4,"Z",Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("Z"))).doubleValue()));
		attributes.add(createViewAttrib(viewId,5,"Z",Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("Z"))).doubleValue()));
		grid = m_SliceController.getPanelGrid("Z");
		attributes.add(createViewAttrib(viewId,6,"Z",grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId,7,"Z",grid.getRowCnt()));
		return attributes;
	}
	
	/**
	 * The three overloads fill the same fields and differ only in which value setter they call.
	 */
	protected ViewAttrib createViewAttrib(int viewId,int attribType,String moduleKey,int value) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setIntValue(value);
		return viewAttr;
	}

	protected ViewAttrib createViewAttrib(int viewId,int attribType,String moduleKey,double value) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setDoubleValue(value);
		return viewAttr;
	}

	protected ViewAttrib createViewAttrib(int viewId,int attribType,String moduleKey,String value) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setStringValue(value);
		return viewAttr;
	}

	/**
	 * Linear search for the first view whose annotation has this number, or null if there is none;
	 * which match comes first follows the Hashtable's enumeration order.
	 */
	public CView3d getView(int annotationNumber) {
		CView3d targetCView = null;
		Enumeration e = m_Annotations.keys();
		while (e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation anno = m_Annotations.get(cview);
			if (anno.getAnnotationNumber() == annotationNumber) {
				targetCView = cview;
				break;
			}
		}
		return targetCView;
	}
	
	/**
	 * The event carries a null module key, so it is not tied to any single module.
	 */
	public void regenerate() {
		fireAnnotationChangeEvent(9,null);
	}
	
	/**
	 * Region models by annotation number: m_AllRegions caches every grown region, and
	 * m_VisibleRegions holds those loaded for the current 3D ROIs. update3DROIs resets the visible
	 * map on each rebuild.
	 */
	private HashMap<Integer,RegionModel> m_AllRegions = new HashMap<Integer,RegionModel>();
	private HashMap<Integer,RegionModel> m_VisibleRegions = new HashMap<Integer,RegionModel>();
	
	/**
	 * Grows a new region for roi from its seed point and makes it the current region. It caches
	 * the model as both stored and visible, then saves the ROI through update3DROI so its name
	 * gains the region fields.
	 */
	public void growRegion(ROI3D roi) {
		RegionModel model = new RegionModel(m_Orientation,roi);
		roi.toRegion();
		int xSize = (int)model.getSizeX();
		int ySize = (int)model.getSizeY();
		int zSize = (int)model.getSizeZ();
		long t1 = System.nanoTime();
		RegionGrow rg = new RegionGrow(m_VoxelCube,m_Orientation);
		rg.growFromSeedPoint(model,xSize,ySize,zSize,roi);
		System.out.println("Alloc + Grow time:" + (float)((System.nanoTime() - t1)/1000000.0) + " us");
		int annoNumber = roi.getAnnotationNumber();
		m_CurrentRegionId = annoNumber;
		Integer ID = new Integer(annoNumber);
		model.setId(annoNumber);
		m_AllRegions.put(ID,model);
		m_VisibleRegions.put(ID,model);
		update3DROI(roi);
	}
	
	/**
	 * Makes a region visible for a reloaded ROI; nothing happens if it is already visible. A
	 * cached model is reused with the ROI's color unless model.changed reports a difference. In
	 * that case, as when nothing is cached, the region is grown again and cached under the same
	 * id.
	 */
	private void loadRegion(ROI3D roi) {
		int annoNumber = roi.getAnnotationNumber();
		Integer ID = new Integer(annoNumber);
		RegionModel model;
		boolean grow = false;
		if (!m_VisibleRegions.containsKey(ID)) {
			if (m_AllRegions.containsKey(ID)) {
				model = m_AllRegions.get(ID);
				if (model.changed(roi)) {
					grow = true;
					m_AllRegions.remove(model);
				} else {
					model.setColor(roi.getRegionColor());
					m_VisibleRegions.put(ID,model);
				}
			} else {
				grow = true;
			}
			if (grow) {
				model = new RegionModel(m_Orientation,roi);
				int xSize = (int)model.getSizeX();
				int ySize = (int)model.getSizeY();
				int zSize = (int)model.getSizeZ();
				long t1 = System.nanoTime();
				RegionGrow rg = new RegionGrow(m_VoxelCube,m_Orientation);
				rg.growFromSeedPoint(model,xSize,ySize,zSize,roi);
				System.out.println("Alloc + Grow time:" + (float)((System.nanoTime() - t1)/1000000.0) + " us");
				model.setId(annoNumber);
				m_AllRegions.put(ID,model);
				m_VisibleRegions.put(ID,model);
			}
		} 
	}

	/**
	 * Fills model with a box-shaped test region. A voxel is on unless it lies in the 20-voxel cube
	 * at the origin or in the outer border (x below 5 or above xSize-5, and the same for y and z).
	 * With xSize 100, x values 0 to 4 and 96 to 99 are off.
	 */
	private void createRectangularSpeudoBlob(RegionModel model,int xSize,int ySize,int zSize) {
		// Bits are packed eight per byte with the byte count rounded up: 1000 voxels need 125
		// bytes and 1001 need 126.
		int arrayLen = xSize * ySize * zSize;
		int byteArrLen = arrayLen / 8;
		if (arrayLen % 8 != 0) {
			byteArrLen++;
		}
		short[][] rendArr = new short[zSize][ySize*xSize];
		byte[] blob = new byte[byteArrLen];
		int index = 0;
		int byteIndex = 0;
		int bytePos = 0;
		for (int z = 0; z < zSize;z++) {
			for (int y = 0; y < ySize;y++) {
				for (int x = 0; x < xSize;x++) {
					// The linear index runs x fastest, then y, then z; for example index 13 lands
					// in byte 1, bit 5.
					index = x + y*xSize + z*ySize*xSize;
					byteIndex = index / 8;
					bytePos = index % 8;
					if ((x < 20 && y < 20 && z < 20) || (x > xSize-5 || y > ySize-5 || z > zSize-5)
							|| (x < 5 || y < 5 || z < 5)) {
						// Clearing a bit ANDs with the inverted mask and setting ORs the mask in;
						// the short array keeps a 0 or 1 for each voxel, one row per z slice.
						blob[byteIndex] &= (0xFF ^ (1<<bytePos));
						rendArr[z][x + y*xSize] = 0;
					} else {
						blob[byteIndex] |= (1<<bytePos);
						rendArr[z][x + y*xSize] = 1;
					}
				}
			}
		}
		model.setRegionBlob(blob);
		model.setRendRegionBlob(rendArr);
	}	

	/**
	 * Same packing as the box version, but a voxel is on when it lies inside an ellipsoid centred
	 * at half of each size, with radii of half the size minus 5. Sizes are halved in integer
	 * arithmetic, so xSize 65 gives centre 32 and radius 27.
	 */
	private void createEllipsoidalSpeudoBlob(RegionModel model,int xSize,int ySize,int zSize) {
		int arrayLen = xSize * ySize * zSize;
		int byteArrLen = arrayLen / 8;
		if (arrayLen % 8 != 0) {
			byteArrLen++;
		}
		short[][] rendArr = new short[zSize][ySize*xSize];
		byte[] blob = new byte[byteArrLen];
		double radiusX = xSize/2-5;
		double radiusY = ySize/2-5;
		double radiusZ = zSize/2-5;
		double centerX = xSize/2;
		double centerY = ySize/2;
		double centerZ = zSize/2;
		double x2, y2, z2;
		double xDiv = radiusX*radiusX;
		double yDiv = radiusY*radiusY;
		double zDiv = radiusZ*radiusZ;
		int index = 0;
		int byteIndex = 0;
		int bytePos = 0;
		for (int z = 0; z < zSize;z++) {
			for (int y = 0; y < ySize;y++) {
				for (int x = 0; x < xSize;x++) {
					index = x + y*xSize + z*ySize*xSize;
					byteIndex = index / 8;
					bytePos = index % 8;
					x2 = x - centerX;
					y2 = y - centerY;
					z2 = z - centerZ;
					if (((x2*x2/xDiv) + (y2*y2/yDiv) + (z2*z2/zDiv)) > 1.0) {
						blob[byteIndex] &= (0xFF ^ (1<<bytePos));
						// The render array stores slices in reverse z order, slice z going to
						// index zSize-z-1, while the bit array keeps forward order.
						rendArr[zSize-z-1][x + y*xSize] = 0;
					} else {
						blob[byteIndex] |= (1<<bytePos);
						rendArr[zSize-z-1][x + y*xSize] = 1;
					}
				}
			}
		}
		model.setRegionBlob(blob);
		model.setRendRegionBlob(rendArr);
	}	

	/**
	 * Collects each visible region's projection for the given direction and slice, skipping
	 * regions that return null.
	 */
	public Vector<Region2D> get2DProjection(Object dir,int slice) {
		Vector<Region2D> regions = new Vector<Region2D>();
		Set<Integer> set = m_VisibleRegions.keySet();
		Iterator<Integer> i = set.iterator();
		while (i.hasNext()) {
			Integer regionId = i.next();
			RegionModel regionModel = m_VisibleRegions.get(regionId);
			Region2D region = regionModel.get2DProjection(dir,slice);
			if (region != null) {
				regions.add(region);
			}
		}
		return regions;
	}

	/**
	 * Returns the cache map itself, so changes made through it affect later trimming and loading.
	 */
	public HashMap<Integer,RegionModel> getAllRegions() {
		return m_AllRegions;
	}
}
