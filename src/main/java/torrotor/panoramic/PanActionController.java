/*
 * Routes actions from the panoramic panels to two helpers that share one slice controller: a
 * SliceControllerPan that owns the slices, data range, thickness, distance and panoramic curves,
 * and an AnnotationControllerPan that owns lengths, angles, texts and ROIs. Most calls are passed
 * straight to one of the two, while mode switches go out as numbered mode-change events to every
 * registered listener, the annotation controller included. A view id is sent to a handler by its
 * last character ("A", "S" or "P"). Before any drawing or measuring mode changes, the annotation
 * controller is told to conclude so that no half-made annotation carries over.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.LinkedList;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;

public class PanActionController extends ActionController {
	// A wrapper for the common action controller.
	protected AnnotationControllerPan m_AnnoController;
	/**
	 * Kept as the panoramic subtype so that calls only SliceControllerPan offers, such as curve
	 * editing and highlighting, need no casts.
	 */
	public SliceControllerPan m_SliceController;
	
	public PanActionController(SliceControllerPan sliceController, ImageController imgController, VoxelCube voxelCube, CubeOrientation orient, String id) {
		super(imgController, voxelCube, orient, sliceController, id);
		
		m_SliceController = sliceController;
		m_ImageController = imgController;
		// The annotation controller gets the same image controller, cube, orientation, slice
		// controller and id as this controller, so both work on the same slices.
		m_AnnoController = new AnnotationControllerPan(m_ImageController, m_VoxelCube, m_Orientation, m_SliceController, id);
		// Registering it in both places means it hears every mode event fired here and every slice
		// move made by the slice controller.
		addModeChangeListener(m_AnnoController);
		m_SliceController.addSliceChangeListener(m_AnnoController);
	}
	
	@Override
	public void addAnnotationChangeListener(AnnotationChangeListener ml) {
		m_AnnoController.addAnnotationChangeListener(ml);
	}
	
	@Override
	public void removeAnnotationChangeListener(AnnotationChangeListener ml) {
		m_AnnoController.removeAnnotationChangeListener(ml);
	}
	
	@Override
	public void addListeningPanel(EventListener panel) {
		// The panel must implement all three listener interfaces; if one cast fails, a
		// ClassCastException is thrown and any registrations already made stay in place.
		m_AnnoController.addAnnotationChangeListener((AnnotationChangeListener)panel);
		m_SliceController.addSliceChangeListener((SliceChangeListener)panel);
		addModeChangeListener((ActionModeChangeListener)panel);
	}
	
	@Override
	public void clearData() {
		m_SliceController.clearData();
	}

	@Override
	public void setDefaultView() {
		m_SliceController.setDefaultState();
	}
	
	@Override
	public void setGenerationState(boolean activeState) {
		// Listeners learn of the state change first, and only turning generation on triggers a
		// regenerate; turning it off just notifies them.
		fireModeChangeEvent(31, activeState);
		if(activeState) {
			regenerate();
		} 
	}

	@Override
	public void setFullRangePrint(boolean printFullRange) {
		fireModeChangeEvent(58, printFullRange);
	}
	
	@Override
	public double getDataRange(String id) {
		return m_SliceController.getDataRange(id);
	}
	
	@Override
	public double getCurrentSlice(String id) {
		return m_SliceController.getCurrentSlice(id);
	}
	
	@Override
	public void sliceChange(int slice, String id, boolean isMoving) {
		// The view key suffix tells which view the slice belongs to
		if(id.endsWith("A")) {
			setAxialSlice(slice, isMoving);
		} else if(id.endsWith("S")) {
			setSagittalSlice(slice, isMoving);
		} else if(id.endsWith("P")) {
			setPanoramicFocus(slice, isMoving);
		}
	}
	
	@Override
	public int getSliceWidth(int depth, String id) {
		return m_SliceController.getSliceWidth(depth, id);
	}
	
	@Override
	public SliceController.Grid getPanelGrid(String id) {
		return m_SliceController.getPanelGrid(id);
	}
	
	@Override
	public void regenerate() {
		// Slices are regenerated before annotations.
		m_SliceController.regenerate();
		m_AnnoController.regenerate();
	}
	
	@Override
	public void resetData() {
		// The current voxel cube dimensions and pixel size are read at call time, so call this
		// after the cube data has changed.
		double pixelSize = m_VoxelCube.getPixelSizeMM();
		int px = m_VoxelCube.getSizeX();
		int py = m_VoxelCube.getSizeY();
		int pz = m_VoxelCube.getSizeZ();
		m_SliceController.resetData(px, py, pz, pixelSize, SliceControllerPan.PANORAMIC);
	} 

	@Override
	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
		m_AnnoController.setAnnotations(annotations);
	}

	public void setViews(LinkedList<CView3d> views) {
		m_SliceController.setViews(views);
	}
	
	@Override
	public CView3d getView(int viewNumber) {
		return m_AnnoController.getView(viewNumber);
	}

	public void setHighlitedAxial(int axialNumber) {
		m_SliceController.setHighlitedAxial(axialNumber);
	}
	
	public void setHighlitedSagittal(int sagittalNumber) {
		m_SliceController.setHighlitedSagittal(sagittalNumber);
	}
	
	public void setHighlitedPanorama(int panoramaNumber) {
		m_SliceController.setHighlitedPanorama(panoramaNumber);
	}
	
	@Override
	public Length2D newLength(String id, int depth) {
		return m_AnnoController.createNewLength(id, depth);
	}
	
	@Override
	public Angle2D newAngle(String id, int depth) {
		return m_AnnoController.createNewAngle(id, depth);
	}
	
	@Override
	public Text2D newText(String id, int depth, int type) {
		return m_AnnoController.createNewText(id, depth, type);
	}

	@Override
	public ROI2D new2DROI(String id, int depth, int type) {
		return m_AnnoController.createNew2DROI(id, depth, type);
	}

	@Override
	public void storeLength() {
		m_AnnoController.storeLength();
	}
	
	@Override
	public void storeAngle() {
		m_AnnoController.storeAngle();
	}
	
	@Override
	public void storeROI(boolean square) {
		// The annotation controller stores the ROI the same way for both shapes; the flag only
		// picks which drawing mode is switched off afterwards.
		m_AnnoController.storeROI();
		// Leave the rectangle or ellipse drawing mode
		if(square) {
			fireModeChangeEvent(64, false);
		} else {
			fireModeChangeEvent(65, false);
		}
	}

	@Override
	public void storeText(boolean text) {
		// When text is true, this turns off the same mode code that setAddTextMode uses; when it
		// is false, it turns off the one setAddArrowMode uses.
		m_AnnoController.storeText();
		// Leave the text or arrow drawing mode
		if(text) {
			fireModeChangeEvent(61, false);
		} else {
			fireModeChangeEvent(62, false);
		}
	}
	
	@Override
	public void moveLength(Length2D length) {
		m_AnnoController.moveLength(length);
	}
	
	@Override
	public void moveAngle(Angle2D angle) {
		m_AnnoController.moveAngle(angle);
	}
	
	@Override
	public void moveText(Text2D text) {
		// Moving a text or an ROI is handled as an update of the whole object, not as a move of
		// its points.
		m_AnnoController.updateText(text);
	}

	@Override
	public void moveROI(ROI2D roi) {
		m_AnnoController.updateROI(roi);
	}

	@Override 
	public void setCubeEditMode(boolean state) {
		// This does not show the overlay, unlike the add and measure modes below.
		m_AnnoController.conclude();
		fireModeChangeEvent(27, state);
	}
	
	@Override
	public void setAddTextMode(boolean state) {
		// The overlay is shown before the pending annotation is concluded, and the mode event is
		// fired only after the annotation is done.
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(61, state);
	}

	@Override
	public void setAddArrowMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();

		fireModeChangeEvent(62, state);
	}
	
	@Override
	public void setAddRectangleMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		
		fireModeChangeEvent(64, state);
	}

	@Override
	public void setAddEllipseMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		
		fireModeChangeEvent(65, state);
	}

	@Override	
	public void setAngleMeasureMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(23, state);
	}
	
	@Override
	public void setLengthMeasureMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		// Length and poly-length measuring share one mode code, and the third argument tells them
		// apart: false here, true in setPolyLengthMeasureMode.
		fireModeChangeEvent(24, state, false);
	}
	
	@Override
	public void setPolyLengthMeasureMode(boolean state) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(24, state, true);
	}
	
	@Override
	public void setDefaultEditState() {
		m_AnnoController.conclude();
		fireModeChangeEvent(32, true);
	}
	
	@Override
	public void setDataRange(int BW, int WW) {
		m_SliceController.setDataRange(BW,WW);
	}
	
	@Override
	public void setThickness(int value) {
		m_SliceController.setThickness(value);
	}
	
	public int getDataRangeMin() {
		return m_SliceController.getDataRangeMin();
	}
	
	public int getDataRangeMax() {
		return m_SliceController.getDataRangeMax();
	}

	public void createNewPanoramicCurve(LinkedList<Point> controlPoints) {
		m_SliceController.createNewPanoramicCurve(controlPoints);
	}
	
	public void editCurrentPanoramicCurve(LinkedList<Point> controlPoints) {
		m_SliceController.editCurrentPanoramic(controlPoints);
	}
	
	@Override
	public void setAxialSlice(int slice, boolean isMoving) {
		 m_SliceController.setAxialSlice(slice, isMoving);
		 // Any annotation still in progress is concluded once the slice has moved, so it is not
		 // left on the old slice.
		 m_AnnoController.conclude();
	}

	public void setSagittalSlice(int slice, boolean isMoving) {
		m_SliceController.setSagittalSlice(slice, isMoving);
		m_AnnoController.conclude();
	}
	
	public double getPanoramicThickness() {
		return m_SliceController.getPanoramicThickness();
	}
	
	public LinkedList<PanoramicCurve> getPanoramicCurves() {
		return m_SliceController.getPanoramicCurves();
	}
	
	public LinkedList<Point> getPanoramicCtrlPoints() {
		return m_SliceController.getCtrlPoints();
	}
	
	public String getCurrentPanoramicId() {
		return m_SliceController.getCurrentPanoramicId();
	}
	
	/**
	 * Returns the same value as getPanoramicThickness.
	 */
	public double getPanoramaThickness() {
		return m_SliceController.getPanoramicThickness();
	}
	
	@Override
	public double getThickness(String id) {
		return m_SliceController.getThickness(id);
	}
	
	@Override
	public double getDistance(String id) {
		return m_SliceController.getDistance(id);
	}

	public double getAxialThickness(String id) {
		return m_SliceController.getAxialThickness(id);
	}
	
	@Override
	public double getSagittalThickness() {
		return m_SliceController.getSagittalThickness();
	}

	@Override
	public double getAxialDistance() {
		return m_SliceController.getAxialDistance();
	}

	@Override
	public double getSagittalDistance() {
		return m_SliceController.getSagittalDistance(); 
	}
	
	public double getPanoramicDistance() {
		return m_SliceController.getPanoramicDistance();
	}
	
	public void setCurrentPanoramic(String id) {
		m_SliceController.setCurrentPanoramic(id);
	}
	
	public void setPanoramicFocus(int focus, boolean isMoving) {
		m_SliceController.setPanoramicFocus(focus, isMoving);
		m_AnnoController.conclude();
	}
	
	@Override
	public void adjustDistance(double value, boolean isMoving, String id) {
		// Only axial and sagittal ids are handled here, and any other id does nothing. The
		// panoramic distance is changed through adjustPanoramaDistance.
		if(id.endsWith("A")) {
			adjustAxialDistance(value, isMoving);
		} else if(id.endsWith("S")) {
			adjustSagittalDistance(value, isMoving);
		}
	}

	@Override
	public void adjustThickness(double value, boolean isMoving, String id) {
		if(id.endsWith("A")) {
			// The axial path passes the view id on to the slice controller, while the sagittal
			// path does not.
			adjustAxialThickness(value, isMoving, id);
		} else if(id.endsWith("S")) {
			adjustSagittalThickness(value, isMoving);
		}
	}
	
	public void adjustAxialDistance(double distance, boolean isMoving) {
		m_SliceController.adjustAxialDistance(distance, isMoving);
	}
	
	public void adjustSagittalDistance(double distance, boolean isMoving) {
		m_SliceController.adjustSagittalDistance(distance, isMoving);
	}
	
	public void adjustPanoramaDistance(double distance, boolean isMoving) {
		m_SliceController.adjustPanoramicDistance(distance, isMoving);
	}

	public void adjustAxialThickness(double value, boolean isMoving, String id) {
		m_SliceController.adjustAxialThickness(value, isMoving, id);
	}
	
	public void adjustSagittalThickness(double value, boolean isMoving) {
		m_SliceController.adjustSagittalThickness(value, isMoving);
	}
	
	public void adjustPanoramaThickness(double value, boolean isMoving) {
		m_SliceController.adjustPanoramaThickness(value, isMoving);
	}
	
	public void maximizeAxial(boolean state) {
		// Maximizing uses a separate code for each view, but restoring fires the same code for
		// axial, sagittal and panoramic alike.
		if(state) {
			fireModeChangeEvent(37, state);
		} else {
			fireModeChangeEvent(46, state);
		}
	}
	
	public void maximizeSagittal(boolean state) {
		if(state) {
			fireModeChangeEvent(39, state);
		} else {
			fireModeChangeEvent(46, state);
		}
	}
	
	public void maximizePanoramic(boolean state) {
		if(state) {
			fireModeChangeEvent(40, state);
		} else {
			fireModeChangeEvent(46, state);
		}
	}
	
	public void setPanoramicDrawingMode(boolean state) {
		// Turning the mode on first goes to the default edit state, which concludes annotations
		// and fires its own event, and only then fires this mode. Turning it off fires only this
		// mode, with false.
		if (state) setDefaultEditState();
		fireModeChangeEvent(6, state);
	}

	public void setPanoramicEditMode(boolean state) {
		if (state) setDefaultEditState();
		fireModeChangeEvent(7, state);
	}

	public void deleteCurrentPanoramic() {
		// The standard curve cannot be deleted
		if(!m_SliceController.standardCurve()) {
			// The id is read before the curve is deleted, while it still names the curve whose
			// cube views are being dropped; the image controller then gets the updated curve list.
			m_ImageController.removeVoxelCubeViews(m_SliceController.getCurrentPanoramicId());
			m_SliceController.deleteCurrentPanoramic();
			m_ImageController.setPanoramicCurves(m_SliceController.getPanoramicCurves());	
		}
	}
	
	@Override
	public void showAllSlices(String id, boolean show) {
		// The same suffix dispatch as sliceChange is used here, and each view gets its own
		// show-all code.
		if(id.endsWith("A")) {
			fireModeChangeEvent(33, show);
		} else if(id.endsWith("S")) {
			fireModeChangeEvent(34, show);
		} else if(id.endsWith("P")) {
			fireModeChangeEvent(36, show);
		}
	}

	public void showPanoramicContour(boolean show) {
		fireModeChangeEvent(8, show);
	}

	public void showPanoramicCursor(boolean show) {
		fireModeChangeEvent(12, show);
	}
	
	public void showAxialCursor(boolean show) {
		fireModeChangeEvent(13, show);
	}
	
	public void showSagittalCursor(boolean show) {
		fireModeChangeEvent(11, show);
	}
	
	@Override
	public void quickshot(String id, boolean state) {
		// The view id goes along with the event, so listeners can tell which view the quickshot is
		// for.
		fireModeChangeEvent(60, state, id);		
	}
}
