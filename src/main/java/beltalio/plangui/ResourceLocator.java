/*
 * Resolves the executable's name against plangui.dir, or the working directory when that property
 * is unset, and returns it only if it is an existing regular file.
 */
package beltalio.plangui;

import java.io.File;

/**
 * Finds the GUI executables in the folder that the system property plangui.dir names (default:
 * the working directory).
 */
public class ResourceLocator {

	/** Null when the executable is not there. */
	public static File findExecutable(LaunchData data) {
		File exe = new File(System.getProperty("plangui.dir", System.getProperty("user.dir")), data.getExeName());
		return exe.isFile() ? exe : null;
	}
}
