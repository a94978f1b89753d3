/*
 * Finds the smallest and largest unsigned 16-bit sample over all frames in one pass. With no
 * samples it returns {Integer.MAX_VALUE, Integer.MIN_VALUE}.
 */
package romexis_lib_imaging.tools;

/**
 * Value statistics of image data.
 */
public class ImageStatistics {

	/** {min, max} of the 16-bit frames, read unsigned. */
	public static int[] getMinMax16A(short[][] data) {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (short[] frame : data) {
			for (short s : frame) {
				// A stored -1 reads as 65535.
				int v = s & 0xffff;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return new int[] {min, max};
	}
}
