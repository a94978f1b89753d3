/*
 * Downloads the resource at a URL into a local file, overwriting that file, and reports success as
 * a boolean instead of throwing.
 */
package belsatec.tools;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ralradex.tools.RxLogWriter;

/**
 * Copies a file from a URL (the client's web start location) to a local file.
 */
public class FileTransfer {

	/** Replaces target with the content of url. False, and logged, when that fails. */
	public boolean download(URL url, File target) {
		try (InputStream in = url.openStream()) {
			// Without REPLACE_EXISTING, Files.copy would fail on a file that is already there;
			// try-with-resources closes the URL stream on both paths.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("FileTransfer: download of " + url + " failed", e);
			return false;
		}
	}
}
