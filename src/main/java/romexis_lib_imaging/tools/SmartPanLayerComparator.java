/*
 * Sorts decoded images by attribute 174 and then by attribute 170, both ascending. It can be used
 * with List.sort or a sorted collection.
 */
package romexis_lib_imaging.tools;

import java.util.Comparator;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * Orders the images of a SmartPan stack by slice (attribute 174), then by layer (attribute 170).
 */
public class SmartPanLayerComparator implements Comparator<CDecodedImage> {
	public int compare(CDecodedImage a, CDecodedImage b) {
		// Integer.compare avoids the overflow that subtracting the two values could cause.
		int c = Integer.compare(a.getCImage().getIntAttrib(174), b.getCImage().getIntAttrib(174));
		return c != 0 ? c : Integer.compare(a.getCImage().getIntAttrib(170), b.getCImage().getIntAttrib(170));
	}
}
