/*
 * Stand-in for the CD/DVD burning drive and its driver: a device that can't be had here. The
 * drive is the folder the system property burner.dir names, when it can be written: it always
 * holds a blank DVD, and burning copies the ISO image into it (VOLUMEID.iso). Without that folder
 * there is no drive: nothing is available, the disc status can't be read and no burn succeeds.
 */
package belsatec.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DiscBurner {

	private static File drive() {
		String dir = System.getProperty("burner.dir");
		return dir != null && new File(dir).isDirectory() && new File(dir).canWrite() ? new File(dir) : null;
	}

	public static boolean isAvailable() {
		return drive() != null;
	}

	/** Disc in the drive: 0 none or not blank, 1 blank CD, 2 blank DVD, 3 status unknown. */
	public static int checkDisk() {
		return isAvailable() ? 2 : 3;
	}

	public static boolean burn(File isoImage, String volumeID, boolean eject) {
		try {
			Files.copy(isoImage.toPath(), new File(drive(), volumeID + ".iso").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
