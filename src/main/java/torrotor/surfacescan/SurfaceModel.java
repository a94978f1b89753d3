/*
 * Base for every model in the surface scan view. Subclasses supply geometry and rendering through
 * the abstract methods. The selection, texture, cut and ROI hooks default to doing nothing or
 * reporting no support, and only capable models override them. The class itself holds display
 * flags, placement and group state, and the polyline measurements. Measurements are built one
 * point at a time through a current measurement: addMeasurementPoint opens one when none is
 * current, startMeasurement or finishMeasurement close it, and removeLastMeasurementPoint undoes
 * points.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.typesg.SurfaceParams;

/**
 * A surface shown in the surface scan view: its mesh and shape, how it is drawn, its placement
 * parameters, its fit group and its polyline measurements. Measurement vertices are kept in
 * micrometres of the model's own coordinates, as annotations of type 20.
 */
public abstract class SurfaceModel {

	/** Which calibration phantom a model is, if any. */
	public enum CalibrationModelType {NONE, PROFACE, CBVT}

	/**
	 * The annotation type given to every measurement this class creates.
	 */
	public static final int MEASUREMENT_TYPE = 20;

	protected boolean m_UseTexture = true;
	protected boolean m_Fill = true;
	protected boolean m_Shiny = false;
	protected boolean m_UseColorMap = false;
	protected boolean m_IsSelectionActive = false;
	protected Color m_Color = Color.LIGHT_GRAY;
	/**
	 * Red at alpha 128, about half transparent.
	 */
	protected Color m_SelectionColor = new Color(255, 0, 0, 128);
	/**
	 * Null until setResetOffset is called.
	 */
	protected Matrix4d m_ResetOffset;

	private String m_Name = "";
	private SurfaceParams m_SurfaceParams;
	private int m_Group = 0;
	private CalibrationModelType m_CalibrationModelType = CalibrationModelType.NONE;
	private boolean m_AdjustBrightnessContrastSharpness = false;
	private boolean m_AdjustmentStarted = false;
	/**
	 * Every method here that changes the list locks on the list itself.
	 */
	private LinkedList<CAnnotation> m_Measurements = new LinkedList<CAnnotation>();
	/** The measurement that new points go to; null when the next point starts a new one. */
	private CAnnotation m_CurrentMeasurement;

	public abstract Shape3D getShape3D();

	/** The shape coloured per node (a colour map). */
	public abstract Shape3D getShape3D(Color3f[] colors);

	public abstract Appearance getAppearance();

	public abstract String getModelType();

	public abstract Point3d[] getMesh();

	public abstract int[] getIndices();

	public abstract Vector3f[] getNormals();

	/** The points a fit uses: those of the selection, or all when there is none. */
	public abstract Point3d[] getPointsInSelection();

	public BufferedImage getTexture() {
		return null;
	}

	public boolean getTextureSupport() {
		return false;
	}

	public boolean isCBVTSnapshot() {
		return false;
	}

	public void setPointsInSelection(int[] indices) {
	}

	public void clearPointSelection() {
	}

	public boolean getShowSelectionAsAppearance() {
		return false;
	}

	public boolean getSupportsROIOperations() {
		return false;
	}

	public Shape3D getSelectionShape3D(Color color) {
		return null;
	}

	/** Removes the given triangles (three vertex indices each) from the surface. */
	public void cutData(int[] triangles) {
	}

	public void resetCut() {
	}

	public Matrix4d getResetOffset() {
		return m_ResetOffset;
	}

	public void setResetOffset(Matrix4d offset) {
		m_ResetOffset = offset;
	}

	public String getName() { return m_Name; }
	public void setName(String name) { m_Name = name; }
	public SurfaceParams getSurfaceParams() { return m_SurfaceParams; }
	public void setSurfaceParams(SurfaceParams params) { m_SurfaceParams = params; }
	public int getGroup() { return m_Group; }
	public void setToGroup(int group) { m_Group = group; }
	public CalibrationModelType getCalibrationModelType() { return m_CalibrationModelType; }
	public void setCalibrationModelType(CalibrationModelType type) { m_CalibrationModelType = type; }
	public boolean getAdjustBrightnessContrastSharpness() { return m_AdjustBrightnessContrastSharpness; }
	public void setAdjustBrightnessContrastSharpness(boolean on) { m_AdjustBrightnessContrastSharpness = on; }
	public boolean getAdjustmentStarted() { return m_AdjustmentStarted; }
	public void setAdjustmentStarted(boolean on) { m_AdjustmentStarted = on; }
	public boolean getShowColorMap() { return m_UseColorMap; }
	public void setShowColorMap(boolean on) { m_UseColorMap = on; }
	public void setShowTexture(boolean on) { m_UseTexture = on; }
	public void setFill(boolean on) { m_Fill = on; }
	public void setColor(Color color) { m_Color = color; }
	public void setSelectionColor(Color color) { m_SelectionColor = color; }
	public void setIsSelectionActive(boolean on) { m_IsSelectionActive = on; }

	public LinkedList<CAnnotation> getMeasurements() {
		return m_Measurements;
	}

	/**
	 * Replaces the list and drops the current measurement, so the next point starts a new
	 * measurement in the new list rather than extending one in the old.
	 */
	public void setMeasurements(LinkedList<CAnnotation> measurements) {
		m_Measurements = measurements;
		m_CurrentMeasurement = null;
	}

	/** Ends the current measurement and drops those marked removed (status 3). */
	public void startMeasurement() {
		m_CurrentMeasurement = null;
		synchronized (m_Measurements) {
			// Status 3 is the removed mark that clearMeasurements sets.
			m_Measurements.removeIf(m -> m.getStatus() == 3);
		}
	}

	/** Adds a point (model coordinates, mm) to the current measurement, starting one if needed. */
	public void addMeasurementPoint(Point3d p) {
		synchronized (m_Measurements) {
			if (m_CurrentMeasurement == null) {
				// Without surface params, the new measurement gets image ID 0.
				m_CurrentMeasurement = new CAnnotation(m_SurfaceParams == null ? 0 : m_SurfaceParams.getImageID(),
						MEASUREMENT_TYPE);
				m_Measurements.add(m_CurrentMeasurement);
			}
			// Millimetres become whole micrometres by rounding, so 12.3456 mm is stored as 12346.
			m_CurrentMeasurement.addVertex((int) Math.round(p.x * 1000), (int) Math.round(p.y * 1000),
					(int) Math.round(p.z * 1000));
		}
	}

	public void finishMeasurement() {
		m_CurrentMeasurement = null;
	}

	/** True while the current measurement has fewer than two points. */
	public boolean isCurrentMeasurementTorso() {
		// False when no measurement is current, since finished measurements are never checked.
		return m_CurrentMeasurement != null && m_CurrentMeasurement.getVertices().size() < 2;
	}

	/** Removes the current measurement's last point, and the measurement once it is empty. */
	public void removeLastMeasurementPoint() {
		// With no current measurement there is nothing to undo, and finished measurements can't be
		// shortened this way.
		if (m_CurrentMeasurement == null) {
			return;
		}
		synchronized (m_Measurements) {
			m_CurrentMeasurement.getVertices().removeLast();
			// An emptied measurement would be an annotation with no points, so it leaves the list
			// and the next point starts a new one.
			if (m_CurrentMeasurement.getVertices().isEmpty()) {
				m_Measurements.remove(m_CurrentMeasurement);
				m_CurrentMeasurement = null;
			}
		}
	}

	/** Marks every measurement removed (status 3), as a save expects, and empties the list. */
	public void clearMeasurements() {
		synchronized (m_Measurements) {
			for (CAnnotation m : m_Measurements) {
				// The mark is set before the list is emptied, so anyone still holding these
				// annotations sees them as removed.
				m.getAnnotation().setStatus(3);
			}
			m_Measurements.clear();
		}
		m_CurrentMeasurement = null;
	}
}
