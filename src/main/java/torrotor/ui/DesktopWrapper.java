/*
 * Opens a URL string in the desktop's default browser; a malformed string throws from the URI
 * constructor.
 */
package torrotor.ui;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens addresses in the system's browser.
 */
public class DesktopWrapper {

	public void browse(String url) throws Exception {
		Desktop.getDesktop().browse(new URI(url));
	}
}
