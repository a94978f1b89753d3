/*
 * Holds the state every 3D rendering panel shares and hands a new volume to the renderer.
 * setImageToRenderer records the volume's sizes and can clear the crop box, then calls the
 * subclass's setImage followed by setImageParametersToRenderer, with m_InSetImageToRenderer raised
 * for the whole call. setGenerationState uses the first letter of a UI key to choose which of the
 * explorer, panoramic or TMJ generation flags is on. Everything that touches the renderer itself,
 * from overlays and lookup tables to the show flags, is abstract and comes from the concrete
 * panel.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JPanel;

import belsatec.implant.ModelChangeListener;

import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.Overlay;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.Img3DModule;
import torrotor.renderer.CubeRenderer;
import torrotor.surfacescan.ProFaceImage;

/**
 * Base of the 3D rendering panels (Java 3D and ray traced): the state they share (volume sizes,
 * crop box, view side, which views generate now and which wait) and the operations the views
 * call on either.
 */
public abstract class AbstractRenderingPanel extends JPanel implements SliceChangeListener, ActionModeChangeListener,
		AnnotationChangeListener, ImageChangeListener, ModelChangeListener, IPrintablePanel {

	/**
	 * The module passed to the constructor; this class only stores it.
	 */
	protected Img3DModule m_3DModule;

	/** annotations rendered per UI key. */
	protected Hashtable<String, Object> m_Annotations = new Hashtable<String, Object>();

	/**
	 * Volume size in voxels, taken from width, height and frame count each time setImageToRenderer
	 * gets a non-null volume.
	 */
	protected int m_XSize, m_YSize, m_ZSize;
	protected double m_PixelSize;
	/**
	 * Both start at 1 and are passed unchanged to setImage by setImageToRenderer; their meaning is
	 * up to the subclass.
	 */
	protected int m_RendererFactor = 1;
	protected int m_TextureQuality = 1;

	/** crop box in voxels, -1 for no crop. */
	protected int m_CropMinX = -1, m_CropMinY = -1, m_CropMinZ = -1;
	protected int m_CropMaxX = -1, m_CropMaxY = -1, m_CropMaxZ = -1;
	protected int m_CropX, m_CropY, m_CropZ;
	protected int m_CropOriginX, m_CropOriginY, m_CropOriginZ;
	/** the rotated or cropped volume that is rendered instead of the cube, or null. */
	protected RawImage m_CropRawImage;

	/** the side the volume is seen from. */
	protected boolean m_Left = true, m_Front = true, m_Up = true;

	/** whether the explorer, panoramic and TMJ views generate now; changes otherwise wait. */
	protected boolean m_GenerationState, m_GenerationStatePan, m_GenerationStateTMJ;
	/**
	 * Flags for work put off while a view does not generate; this class only declares them and
	 * leaves setting and clearing them to subclasses.
	 */
	protected boolean m_SliceGenerationNeeded, m_SlicePanGenerationNeeded, m_SliceTMJGenerationNeeded;
	protected boolean m_AnnoGenerationNeeded, m_ModelGenerationNeeded;

	protected boolean m_IsMaximized;
	protected boolean m_ShowOverlays = true;
	/**
	 * True only while setImageToRenderer(RawImage, boolean) runs; the finally block lowers it even
	 * when setImage or setImageParametersToRenderer throws.
	 */
	public boolean m_InSetImageToRenderer;

	/**
	 * Only stores the module; sizes and crop keep their defaults until a volume is set.
	 */
	public AbstractRenderingPanel(Img3DModule module) {
		m_3DModule = module;
	}

	/**
	 * turns generation on for the UI of the key (explorer "E", panoramic "P" and implant "C" on the
	 * panoramic planes, TMJ "T") and off for the others.
	 */
	public void setGenerationState(String uiKey) {
		// The three prefix tests exclude each other, so at most one flag ends up true: a key
		// starting with "C" turns on only the panoramic flag, and a key starting with any other
		// letter turns all three off.
		m_GenerationState = uiKey.startsWith("E");
		m_GenerationStatePan = uiKey.startsWith("P") || uiKey.startsWith("C");
		m_GenerationStateTMJ = uiKey.startsWith("T");
	}

	public boolean getIsMaximized() {
		return m_IsMaximized;
	}

	public RawImage getCropRawImage() {
		return m_CropRawImage;
	}

	public void resetCropRawImage() {
		m_CropRawImage = null;
	}

	public void setImageToRenderer(RawImage raw) {
		// Same as passing resetCrop true, so this form always clears the crop box.
		setImageToRenderer(raw, true);
	}

	/** hands the volume to the renderer; resetCrop drops the crop box. */
	public void setImageToRenderer(RawImage raw, boolean resetCrop) {
		// A null volume leaves sizes, crop and renderer untouched.
		if (raw == null) {
			return;
		}
		m_InSetImageToRenderer = true;
		try {
			// The sizes are stored before setImage runs, so a subclass that reads m_XSize..m_ZSize
			// there gets the new volume's values.
			m_XSize = raw.getWidth();
			m_YSize = raw.getHeight();
			m_ZSize = raw.getNumFrames();
			if (resetCrop) {
				// -1 in all six bounds is the no-crop state; with resetCrop false the previous box
				// is kept for the new volume.
				m_CropMinX = m_CropMinY = m_CropMinZ = m_CropMaxX = m_CropMaxY = m_CropMaxZ = -1;
			}
			// The subclass loads the volume first, and the parameters go to the renderer only
			// after that.
			setImage(raw, m_RendererFactor, m_TextureQuality);
			setImageParametersToRenderer();
		}
		finally {
			m_InSetImageToRenderer = false;
		}
	}

	/**
	 * Image change events are ignored unless a subclass overrides this.
	 */
	public void imageChangePerformed(ImageChangeEvent e) {
	}

	/** a snapshot of the rendering; only the ray tracer takes them. */
	public ProFaceImage getRenderingSnapshot() {
		return null;
	}

	/** turns the view; only the ray tracer has a camera to turn. */
	public void panTiltZoom(double pan, double tilt, double zoom) {
	}

	/**
	 * The abstract members below are the whole contract with the concrete renderer; each subclass
	 * decides what the boolean results of the overlay calls and the isAdjusting flags of the
	 * setters mean.
	 */
	public abstract CubeRenderer getCubeRenderer();

	public abstract boolean addOverlay(Overlay overlay, boolean repaint);
	public abstract boolean deleteOverlay(Overlay overlay, boolean repaint);
	public abstract boolean getLightDirection();
	public abstract boolean getShowAxial();
	public abstract boolean getShowCrossSection();
	public abstract boolean getShowLeftCross();
	public abstract boolean getShowLeftPA();
	public abstract boolean getShowMeasurements();
	public abstract boolean getShowOverlayList();
	public abstract boolean getShowOverlays();
	public abstract boolean getShowPanoramic();
	public abstract boolean getShowPerspective();
	public abstract boolean getShowPseudo();
	public abstract boolean getShowRightCross();
	public abstract boolean getShowRightPA();
	public abstract boolean getShowSagittal();
	public abstract boolean getShowTMJAxial();
	public abstract boolean getShowVBox();
	public abstract boolean getShowX();
	public abstract boolean getShowY();
	public abstract boolean getShowZ();
	public abstract boolean getSmoothing();
	public abstract boolean isBusy();
	public abstract boolean updateOverlay(Overlay overlay, boolean repaint);
	public abstract double getTransparency();
	public abstract int getMode();
	public abstract int getRenderingType();
	public abstract int getThreshold();
	public abstract int[] getResultHistogram();
	public abstract void addMaximizeButton(Action actionMaximize, Action actionRestore);
	public abstract void addQuickshotButton(Action actionQuickshot);
	public abstract void changeView(boolean left, boolean front, boolean up);
	public abstract void doUpdate();
	public abstract void onCreateOverlay();
	public abstract void onQuickshot(boolean on);
	public abstract void onShowImplants(boolean show);
	public abstract void onShowMeasurements(boolean show);
	public abstract void onShowNerves(boolean show);
	public abstract void onShowPerspective(boolean show);
	public abstract void onShowVBox(boolean show);
	public abstract void removeMaximizeButton(Action actionMaximize, Action actionRestore);
	public abstract void resetImage();
	public abstract void resetRenderer();
	public abstract void setCanvasSize(Dimension d);
	public abstract void setColorLookupTable(int[] lookupTable);
	public abstract void setImage(RawImage rawImage, int rendererFactor, int textureQuality);
	public abstract void setImageParametersToRenderer();
	public abstract void setIsMaximized(boolean b);
	public abstract void setLightDirection(boolean rotate);
	public abstract void setLookupTable(int[] lookupTable);
	public abstract void setLookupTable(short[] lookupTable);
	public abstract void setMode(int mode);
	public abstract void setRendOptions();
	public abstract void setShowAxial(boolean show);
	public abstract void setShowCrossSection(boolean show);
	public abstract void setShowLeftCross(boolean show);
	public abstract void setShowLeftPA(boolean show);
	public abstract void setShowOverlayList(boolean show);
	public abstract void setShowOverlays(boolean show);
	public abstract void setShowPanoramic(boolean show);
	public abstract void setShowPseudo(boolean show);
	public abstract void setShowRightCross(boolean show);
	public abstract void setShowRightPA(boolean show);
	public abstract void setShowSagittal(boolean show);
	public abstract void setShowTMJAxial(boolean show);
	public abstract void setShowX(boolean show);
	public abstract void setShowY(boolean show);
	public abstract void setShowZ(boolean show);
	public abstract void setSmoothing(boolean on);
	public abstract void setThreshold(int t, boolean isAdjusting);
	public abstract void setTransparency(double t, boolean isAdjusting);
	public abstract void update();
	public abstract void updateImage();
	public abstract void updatePlanes();
	public abstract void updateThreshold(int t, boolean isAdjusting);
	public abstract void updateViewOperations();
}
