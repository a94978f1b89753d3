/*
 * Finds the java launcher of the running runtime, but only when that runtime is 32-bit.
 */
package belsatec.tools;

import java.io.File;

/**
 * Client side helpers.
 */
public class RxClientTools {

	private RxClientTools() {
	}

	/**
	 * The java command of this runtime when it is a 32-bit one (the helper programs that load
	 * 32-bit native libraries need it), else null.
	 */
	public static String get32bitJavaCmd() {
		if (!"32".equals(System.getProperty("sun.arch.data.model"))) {
			return null;
		}
		File bin = new File(System.getProperty("java.home"), "bin");
		// java.exe is the Windows name and plain java is used elsewhere; null comes back when
		// neither exists.
		File java = new File(bin, "java.exe");
		if (!java.exists()) {
			java = new File(bin, "java");
		}
		return java.exists() ? java.getAbsolutePath() : null;
	}
}
