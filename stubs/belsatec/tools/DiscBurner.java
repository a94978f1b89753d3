/*
 * Stand-in for the CD/DVD burning drive and its driver: a device that can't be had here. It has
 * no drive: nothing is available, the disc status can't be read and no burn succeeds.
 */
package belsatec.tools;

import java.io.File;

public class DiscBurner {

	public static boolean isAvailable() {
		return false;
	}

	/** Disc in the drive: 0 none or not blank, 1 blank CD, 2 blank DVD, 3 status unknown. */
	public static int checkDisk() {
		return 3;
	}

	public static boolean burn(File isoImage, String volumeID, boolean eject) {
		return false;
	}
}
