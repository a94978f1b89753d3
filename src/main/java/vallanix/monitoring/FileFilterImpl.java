/*
 * Swing file-chooser filter that lets the user browse folders and shows only files with the given
 * extensions, with getDescription supplying the chooser's label.
 */
package vallanix.monitoring;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Folders and the files of the extensions (without the dot, any case). */
public class FileFilterImpl extends FileFilter {
	private final String[] m_Extensions;
	private final String m_Description;

	public FileFilterImpl(String[] extensions, String description) {
		m_Extensions = extensions;
		m_Description = description;
	}

	public boolean accept(File file) {
		if (file.isDirectory())
			return true;
		// Both the name and each extension are lower-cased, so "SCAN.PNG" matches the extension
		// "png".
		String name = file.getName().toLowerCase();
		for (String ext : m_Extensions)
			if (name.endsWith("." + ext.toLowerCase()))
				return true;
		return false;
	}

	public String getDescription() {
		return m_Description;
	}
}
