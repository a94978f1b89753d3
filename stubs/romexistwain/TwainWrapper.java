/*
 * Stand-in for the TWAIN library wrapper: no TWAIN source can be had here. Scanning itself runs
 * in the separate TwainLoader process (see renvitec.ui.twainloader.TwainLoader).
 */
package romexistwain;

/**
 * Loads no native TWAIN library: isLoaded is always true and init does nothing.
 */
public class TwainWrapper {
	public static boolean isLoaded() {
		return true;
	}

	public void init() {
	}
}
