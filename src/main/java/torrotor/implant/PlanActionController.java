/*
 * Extends the panoramic action controller so that user actions reach four collaborators: the
 * inherited slice and annotation controllers, a PlanController built in the constructor, and an
 * ImplantLibrary. Most methods either forward a call to one of these or broadcast an
 * ActionModeChangeEvent, which carries a numeric action code and an on/off flag, to the registered
 * ActionModeChangeListeners. Panel keys are dispatched by their last character ("A", "S", "P",
 * "C"). The PlanController is registered as a slice and mode listener at construction, so it
 * receives the same events as the panels. When an implant is placed, a one-shot current library
 * implant is used first, then the default implant, then plain library dimensions.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.geom.RectangularShape;
import java.util.EventListener;
import java.util.Vector;

import belsatec.implant.IImplantActionController;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.DatabaseController;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.PanActionController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.Implant;

public class PlanActionController extends PanActionController implements IImplantActionController {

	public PlanActionController(SliceControllerPan sliceController,
			ImageController imageController, VoxelCube voxelCube, CubeOrientation orient, String pan) {
		super(sliceController, imageController, voxelCube, orient, pan);
		// Runs after super, which must already have set m_Orientation, because the PlanController
		// is built from that field on the next line.
		m_ImplantLibrary = new ImplantLibrary(imageController);
		m_PlanController = new PlanController(imageController, voxelCube, this.m_Orientation);
		// Both registrations go through this class: the overridden addSliceChangeListener attaches
		// the PlanController to m_SliceController, and the mode listener receives every
		// fireModeChangeEvent below.
		addSliceChangeListener(m_PlanController);
		addModeChangeListener(m_PlanController);
	}

	public PlanController getPlanController() {
		return m_PlanController;
	}

	public DatabaseController getDatabaseController() {
		// The image controller is handed out typed as a DatabaseController; no separate database
		// object is held.
		return m_ImageController;
	}

	public void addModelChangeListener(ModelChangeListener listener) {
		m_PlanController.addModelChangeListener(listener);
	}

	@Override
	public void addListeningPanel(EventListener panel) {
		// The panel must implement all four listener interfaces. A failing cast throws
		// ClassCastException, and any registrations made before that cast remain in place.
		m_AnnoController.addAnnotationChangeListener((AnnotationChangeListener)panel);
		m_SliceController.addSliceChangeListener((SliceChangeListener)panel);
		addModeChangeListener((ActionModeChangeListener)panel);
		addModelChangeListener((ModelChangeListener)panel);
	}

	public void addLibraryChangeListener(ModelChangeListener listener) {
		m_ImplantLibrary.addModelChangeListener(listener);
	}

	@Override
	public void addSliceChangeListener(SliceChangeListener listener) {
		m_SliceController.addSliceChangeListener(listener);
	}

	@Override
	public void removeSliceChangeListener(SliceChangeListener passDown) {
		m_SliceController.removeSliceChangeListener(passDown);
	}

	@Override
	public void regenerate() {
		// Slices are rebuilt first, then annotations, then the plan overlay.
		m_SliceController.regenerate();
		m_AnnoController.regenerate();
		m_PlanController.regenerate();
	}

	@Override
	public void setFullRangePrint(boolean on) {
		fireModeChangeEvent(58, on);
	}

	@Override
	public double getDataRange(String pan) {
		return m_SliceController.getDataRange(pan);
	}

	@Override
	public double getCurrentSlice(String pan) {
		return m_SliceController.getCurrentSlice(pan);
	}

	@Override
	public void sliceChange(int value, String pan, boolean adjusting) {
		// Only the key's last character is tested, so "1A" and "A" both go to the axial slice. A
		// key ending in any other letter is ignored, and the int value widens to double for
		// setSectionalSlice.
		if(pan.endsWith("A")) {
			setAxialSlice(value, adjusting);
		} else if(pan.endsWith("S")) {
			setSagittalSlice(value, adjusting);
		} else if(pan.endsWith("P")) {
			setPanoramicFocus(value, adjusting);
		} else if(pan.endsWith("C")) {
			setSectionalSlice(value, adjusting);
		}
	}

	@Override
	public int getSliceWidth(int direction, String pan) {
		return m_SliceController.getSliceWidth(direction, pan);
	}

	@Override
	public SliceController.Grid getPanelGrid(String key) {
		return m_SliceController.getPanelGrid(key);
	}
	
	@Override
	public void adjustDistance(double distance, boolean adjusting, String pan) {
		// Only axial and panoramic keys change the distance; keys ending in "C", "S" or any other
		// letter do nothing.
		if(pan.endsWith("A")) {
			adjustAxialDistance(distance, adjusting);
		} else if(pan.endsWith("C")) {
			// cross-section keys are not handled here
		}else if(pan.endsWith("P")) {
			adjustPanoramaDistance(distance, adjusting);
		}
	}

	@Override
	public void adjustThickness(double thickness, boolean adjusting, String pan) {
		if(pan.endsWith("A")) {
			// Only the axial path receives the pan key; sectional thickness applies to the whole
			// section set.
			adjustAxialThickness(thickness, adjusting, pan);
		} else if(pan.endsWith("C")) {
			adjustSectionThickness(thickness, adjusting);
		}
	}
	
	@Override
	public void setPanoramicDrawingMode(boolean on) {
		// The edit state is reset only when entering drawing mode; leaving it just fires the
		// event.
		if(on) setDefaultEditState();
		fireModeChangeEvent(6, on);
	}

	public void setHighlitedSection(int n) {
		m_SliceController.setHighlitedSection(n);
	}

	@Override
	public void setCubeEditMode(boolean on) {
		// The pending annotation is concluded before listeners learn of the mode change.
		m_AnnoController.conclude();
		fireModeChangeEvent(27, on);
	}

	@Override
	public void setAddTextMode(boolean on) {
		// The overlay is shown and the pending annotation concluded even when the flag is false;
		// the four add modes differ only in their event code.
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(61, on);
	}

	@Override
	public void setAddArrowMode(boolean on) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(62, on);
	}

	@Override
	public void setAddRectangleMode(boolean on) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(64, on);
	}

	@Override
	public void setAddEllipseMode(boolean on) {
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(65, on);
	}

	public void adjustSectionThickness(double width, boolean adjusting) {
		m_SliceController.adjustSectionThickness(width, adjusting);
	}

	public void adjustSection(double distance, double thickness, boolean adjusting) {
		m_SliceController.adjustSections(distance, thickness, adjusting);
	}

	public double getSectionWidth() {
		return m_SliceController.getSectionWidth();
	}

	public double getSectionDistance() {
		return m_SliceController.getSectionDistance();
	}

	public double getSectionThickness() {
		return m_SliceController.getSectionThickness();
	}

	@Override
	public void showAllSlices(String pan, boolean on) {
		if(pan.endsWith("A")) {
			fireModeChangeEvent(33, on);
		} else if(pan.endsWith("C")) {
			// cross-section keys are not handled here
		}else if(pan.endsWith("P")) {
			fireModeChangeEvent(36, on);
		}
	}

	/**
	 * These toggles hold no state here; each one only broadcasts its own code with the given flag.
	 */
	public void showAllSections(boolean on) {
		fireModeChangeEvent(10, on);
	}

	public void showSections(boolean on) {
		fireModeChangeEvent(15, on);
	}

	public void showOrdinalSectionLabels(boolean on) {
		fireModeChangeEvent(16, on);
	}

	public void showImplants(boolean on) {
		fireModeChangeEvent(19, on);
	}

	public void showNerves(boolean on) {
		fireModeChangeEvent(18, on);
	}


	public void mirrorCrossSections(boolean on) {
		// Listeners see the mirror flag before the PlanController is told that cross sections were
		// mirrored.
		fireModeChangeEvent(52, on);
		m_PlanController.crossSectionMirrored();
	}

	public void showEvery5th(boolean on) {
		fireModeChangeEvent(48, on);
	}

	public void setImplantEditing(boolean on) {
		m_PlanController.setImplantEditing(on);
	}

	public void setNerveEditing(boolean on) {
		m_PlanController.setNerveEditing(on);
	}

	public void openNerveDialog() {
		// Opening a dialog always fires its code with true; no matching close call is made here.
		fireModeChangeEvent(21, true);
	}

	public void openImplantDialog() {
		fireModeChangeEvent(22, true);
	}

	//###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###  Plan  ###

	public void setName(String name) {
		m_PlanController.setName(name);
	}

	public void addNervePoint(RxPoint3d p) {
		m_PlanController.addNervePoint(p);
	}

	public void move(RxPoint3d p, int action, int relation) {
		m_PlanController.move(p, action, relation);
	}

	public void move(RxPoint3d p) {
		m_PlanController.move(p);
	}

	public void setFullCrossSectionMode(boolean on) {
		fireModeChangeEvent(57, on);
	}

	@Override
	public void setPanelGrid(int w, int h, int pan, String key) {
		// All collaborators are regenerated before the new grid is applied to the slice
		// controller.
		regenerate();
		m_SliceController.setPanelGrid(w, h, pan, key);
	}

	public void setNerveDrawing(boolean on) {
		// Turning on also fires code 18 with true, the same code showNerves uses. Turning off
		// fires only code 1, so the state set by code 18 is left as it was.
		if(on) {
			setDefaultEditState();
			m_PlanController.setNerveDrawing(on);
			showOverlay(true);
			fireModeChangeEvent(1, on);
			fireModeChangeEvent(18, on);
		} else {
			m_PlanController.setNerveDrawing(on);
			fireModeChangeEvent(1, on);
		}
	}

	public void setImplantAdding(boolean on) {
		// Mirrors setNerveDrawing: code 19, shared with showImplants, is fired only on the way in.
		if(on) {
			setDefaultEditState();
			showOverlay(true);
			fireModeChangeEvent(3, on);
			fireModeChangeEvent(19, on);
		} else {
			fireModeChangeEvent(3, on);
		}
	}

	public void setImplantAdding(CImplantLib current) {
		// Stores a one-shot current implant, which the next addImplant(RxPoint3d) uses and then
		// clears.
		m_ImplantLibrary.setCurrentImplant(current);
		setImplantAdding(true);
	}

	public void addAllImplants(Vector<CImplantLib> implants) {
		// Implants are placed against the slice controller's current spline and pixel size at the
		// time of this call.
		m_PlanController.addAllImplants(implants, m_SliceController.getCurrentVec3Spline(), m_SliceController.getPixelSize());
	}

	// ### ImplantModel  ###  ImplantModel  ###  ImplantModel  ###  ImplantModel  ###  ImplantModel  ###  ImplantModel

	public void setImplantDrawing(boolean on) {
		if(on) {
			setDefaultEditState();
			showOverlay(true);
			fireModeChangeEvent(4, on);
			fireModeChangeEvent(19, on);
		} else {
			fireModeChangeEvent(4, on);
		}
	}

	public void setDefaultImplant(CImplantLib defaultImplant){
		m_ImplantLibrary.setDefaultImplant(defaultImplant);
	}

	public void addLibraryImplant(CImplantLib implant) throws Exception {
		m_ImplantLibrary.addImplant(implant);
	}

	public void updateLibraryImplant(CImplantLib implant) throws Exception {
		m_ImplantLibrary.updateImplant(implant);
	}

	public void deleteLibraryImplant(CImplantLib implant) throws Exception {
		m_ImplantLibrary.deleteImplant(implant);
	}

	public void deleteLibraryImplants(String manufacturer, String productLine) throws Exception {
		m_ImplantLibrary.deleteImplants(manufacturer, productLine);
	}

	// ### PlanController implants  ###  PlanController implants  ###  PlanController implants  ###  PlanController implants  ###
	public void addImplant(RxPoint3d p) {
		// a is the caller's point itself, not a copy; b is a copy raised by 1 in Z, so the implant
		// axis starts vertical with length 1, e.g. p=(10,20,30) gives b=(10,20,31).
		RxPoint3d a = p;
		RxPoint3d b = new RxPoint3d(p);
		b.m_Z = b.m_Z + 1.0;
		// A current implant takes precedence and is cleared after use, so the next placement falls
		// back to the default implant or, if none is set, to the library's length, diameter and
		// colour.
		if(m_ImplantLibrary.currentIsSet()) {
			m_PlanController.addImplant(a, b, m_ImplantLibrary.getCurrentImplant());
			m_ImplantLibrary.setCurrentImplant(null);
		} else if(m_ImplantLibrary.defaultIsSet()) {
			m_PlanController.addImplant(a, b, m_ImplantLibrary.getDefautlImplant());
		} else {
			m_PlanController.addImplant(a, b, m_ImplantLibrary.getLength(), m_ImplantLibrary.getDiameter(),
					m_ImplantLibrary.getDefaultImplantColor());
		}
		// Ends adding mode with the same code setImplantAdding uses, so each placement needs a new
		// activation.
		fireModeChangeEvent(3, false);
	}

	public void addImplant(RxPoint3d p, double width, double height) {
		// Sets a minimum of 2 divided by the pixel size for both dimensions, e.g. a pixel size of
		// 0.25 gives 8, so a width of 5 becomes 8.
		double w = 2.0 / m_SliceController.getPixelSize();
		if(width < w) width = w;
		if(height < w) height = w;
		// The library keeps the clamped dimensions for later shapes.
		m_ImplantLibrary.setDimensions(width, height);
		RxPoint3d a = p;
		RxPoint3d b = new RxPoint3d(p);
		b.m_Z = b.m_Z + 1.0;
		// height goes where the other overload passes the length, and width where it passes the
		// diameter.
		m_PlanController.addImplant(a, b, height, width, m_ImplantLibrary.getDefaultImplantColor());
		// Ends the drawing mode started by setImplantDrawing with code 4.
		fireModeChangeEvent(4, false);
	}

	public RectangularShape getImplantShape(boolean normalize, double m_PixelSize) {
		return m_ImplantLibrary.getImplantShape(normalize, m_PixelSize);
	}

	public Color getImplantColor() {
		return m_ImplantLibrary.getImplantColor();
	}

	// ## Object Overlays  ###  Object Overlays  ###  Object Overlays  ###  Object Overlays  ###  Object Overlays  ###

	public void activateObject(int id) {
		m_PlanController.activateObject(id);
	}

	public void freezeSurfaceScan(boolean on) {
		fireModeChangeEvent(68, on);
	}

	public void matchCurrentImplant(CImplantLib implant) {
		m_PlanController.matchCurrentImplant(implant);
	}

	/**
	 * Takes the imaging Implant type, not the library's CImplantLib.
	 */
	public void updateCurrentImplant(Implant implant) {
		m_PlanController.updateCurrentImplant(implant);
	}

	public void deActivateObject() {
		m_PlanController.deActivateObject();
	}

	public void deleteCurrentNerve() {
		m_PlanController.deleteCurrentNerve();
	}

	public void deleteCurrentImplant() {
		m_PlanController.deleteCurrentImplant();
	}

	public void deleteImplants(Vector<ImplantModel> deletree) {
		m_PlanController.deleteImplants(deletree);
	}

	public void deleteAllImplants() {
		m_PlanController.deleteAllImplants();
	}

	public void updateNerve(float size, String name, Color color) {
		m_PlanController.updateNerve(size, name, color);
	}

	public void setSectionalSlice(double value, boolean adjusting) {
		m_SliceController.setSectionalSlice(value, adjusting);
		// The section is moved first, then any pending annotation is concluded.
		m_AnnoController.conclude();
	}

	//### Data Controller  ###  Data Controller  ###  Data Controller  ###  Data Controller  ###  Data Controller  ###

	@Override
	public void resetData() {
		// Cube size and pixel size are read afresh, so this must run after the voxel cube holds
		// new data.
		double pxSize = m_VoxelCube.getPixelSizeMM();
		int xpx = m_VoxelCube.getSizeX();
		int ypx = m_VoxelCube.getSizeY();
		int zpx = m_VoxelCube.getSizeZ();
		// The slice controller is reset in cross-section mode, before the plan and library resets.
		m_SliceController.resetData(xpx, ypx, zpx, pxSize, SliceControllerPan.CROSSEC);
		// The library's pixel size is set before its own resetData call.
		m_ImplantLibrary.setPixelSize(m_VoxelCube.getPixelSizeMM());
		// Passes this controller so the PlanController can call back into it.
		m_PlanController.resetData(this);
		m_ImplantLibrary.resetData();
	}

	public void maximizeCrossSection(boolean on) {
		// On and off use different codes (41 and 46); the flag sent always equals on.
		if(on) {
			fireModeChangeEvent(41, on);
		} else {
			fireModeChangeEvent(46, on);
		}
	}

	@Override
	public void quickshot(String pan, boolean value) {
		// Uses the inherited overload that also carries the panel key.
		fireModeChangeEvent(60, value, pan);
	}

	@Override
	protected void fireModeChangeEvent(int action, boolean status) {
		try {
			ActionModeChangeEvent event = new ActionModeChangeEvent(this, action, status);
			Object[] listeners = m_EventListeners.getListenerList();
			// The listener array holds pairs of class and listener, walked from the end, so the
			// listener registered last is notified first.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				// Reference comparison of class objects; only entries registered under exactly
				// ActionModeChangeListener are notified.
				if (listeners[i]==ActionModeChangeListener.class) {
					((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(event);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	/**
	 * Created in the constructor and never reassigned here; it receives the plan, nerve and
	 * implant edits and the slice and mode events.
	 */
	private PlanController m_PlanController;

	/**
	 * Holds the current and default implants and the dimensions and colour used when placing
	 * implants.
	 */
	private belsatec.implant.ImplantLibrary m_ImplantLibrary;

	public boolean m_NerveEditing = false;

	public boolean m_NerveDrawing = false;
}
