/*
 * Stateless helpers for the sensor driver. They read a fixed list of exposure parameters into
 * ImageParam objects, decide from the program parameter whether an image is a bitewing, and map
 * driver result codes to texts.
 */
package renvitec.capture;

import java.util.LinkedList;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageParam;

import romexisdidapiw.DidapiWrapper;

/**
 * Helpers around the sensor driver: the exposure parameters it reports, its error texts.
 */
public class DidapiTools {
	/** The exposure parameters read after an exposure: kV, mA, time, dose (107) and program (1000). */
	private static final int[] EXPOSURE_PARAMS = { 100, 101, 102, 103, 107, 1000 };
	/** The program numbers of the bitewing programs */
	private static final int FIRST_BITEWING = 20, LAST_BITEWING = 29;

	private DidapiTools() {
	}

	/** The exposure parameters the driver has values for. */
	public static LinkedList<ImageParam> getParamsFromDidapi(DidapiWrapper wrapper) {
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		// No driver gives an empty list rather than null, so callers can always iterate.
		if (wrapper == null)
			return params;
		for (int number : EXPOSURE_PARAMS) {
			// One-element array the driver writes the value into. A result of 1 means the driver
			// had a value; other parameters are skipped.
			double[] value = new double[1];
			if (wrapper.GetDParam(number, value) == 1) {
				ImageParam param = new ImageParam();
				param.setParamNumber(number);
				param.setDoubleValue(value[0]);
				params.add(param);
			}
		}
		return params;
	}

	/** Whether the image was taken with a bitewing program (parameter 1000). */
	public static boolean isBitewingProgram(CImage cimage) {
		ImageParam program = cimage.getImageParam(1000);
		if (program == null)
			return false;
		// The stored double is truncated: 23.0 gives 23, which lies inside 20..29, so it is a
		// bitewing; 30 is not.
		int p = (int) program.getDoubleValue();
		return p >= FIRST_BITEWING && p <= LAST_BITEWING;
	}

	/** The driver's text for a result code, null when it has none. */
	public static String getErrorMsg(int code) {
		switch (code) {
		case 2: return "General failure";
		case 3: return "Device not found";
		case 4: return "Image could not be written";
		case 7: return "Device not ready";
		case 8: return "Exposure in progress";
		case 14:
		case 15: return "Image not calibrated";
		case 21: return "Preview image only";
		case 25: return "Old calibration file format";
		// Codes without a text give null, so callers need their own fallback.
		default: return null;
		}
	}
}
