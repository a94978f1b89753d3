/*
 * Runs two fits through the shared SurfaceScanUI, asks the user to accept the errors, then derives
 * and stores the overlay offset. A fit works on whatever is set as groups A and B in the UI, so
 * each fit sets both groups first.
 */
package torrotor.surfacescan;

import javax.vecmath.Matrix4d;

/**
 * Calibrates the face scan overlay from scans of the calibration phantom: fits the face scan onto
 * the face-scan phantom model and the X-ray scan onto the X-ray phantom model, shows both fit
 * errors, and on the user's yes keeps the face scan to X-ray transform as the overlay offset.
 */
public class ProFaceOverlayCalibrator {

	private final SurfaceScanUI m_UI;

	public ProFaceOverlayCalibrator(SurfaceScanUI ui) {
		m_UI = ui;
	}

	public void calibrateOverlay(ControllableShape3D proFaceScan, ControllableShape3D proFacePhantom,
			ControllableShape3D xRayScan, ControllableShape3D xRayPhantom) {
		// Both fits always run. A -1 from either ends the calibration without asking the user.
		double pfMSE = fit(proFaceScan, proFacePhantom);
		double ctMSE = fit(xRayScan, xRayPhantom);
		if (pfMSE < 0 || ctMSE < 0) {
			return;
		}
		if (m_UI.viewCalibrationResult(pfMSE, ctMSE) == 0) {
			// The matrices are read only after both fits, so the transform uses the placements the
			// fits leave.
			Matrix4d offset = m_UI.getProFaceInCBVTTransform(proFaceScan.getMatrix(), proFacePhantom.getMatrix(),
					xRayScan.getMatrix(), xRayPhantom.getMatrix());
			m_UI.saveOverlayOffset(offset);
		}
	}

	/** Fits the scan (group A, moved) onto the phantom (group B); the error, or -1. */
	private double fit(ControllableShape3D scan, ControllableShape3D phantom) {
		m_UI.setM_GroupA(scan);
		m_UI.setM_GroupB(phantom);
		return m_UI.onFitAfterToBefore(false);
	}
}
