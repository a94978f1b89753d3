/*
 * Stores the small-mode and class-server settings; setClassServerPath composes an http address
 * from the host and port, ending in a slash.
 */
package beltalio;

/**
 * Settings handed to a unit's UI factory when it creates its UI: small screen mode, and the
 * web server that serves the UI classes.
 */
public class UIConfiguration {
	private boolean m_smallMode = false;
	private String m_classServerPath = null;

	public void setToSmallMode(boolean small) {
		m_smallMode = small;
	}

	public void setClassServerPath(String host, int port) {
		m_classServerPath = "http://" + host + ":" + port + "/";
	}
}
