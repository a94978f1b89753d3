/*
 * Behaves exactly like the face-scan phantom and differs only in the model type it reports, which
 * tells the two phantoms apart.
 */
package torrotor.surfacescan;

import java.awt.Color;

/**
 * The X-ray calibration phantom as a CAD model (STL surface and .xyz fit points).
 */
public class ProFaceXRayCalObject extends ProFaceSurfaceCalObject {

	public ProFaceXRayCalObject(byte[] stl, byte[] xyz, Color color) {
		super(stl, xyz, color);
	}

	@Override
	public String getModelType() {
		return "CALIBRATION_CBVT";
	}
}
