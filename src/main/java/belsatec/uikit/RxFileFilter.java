/*
 * Decides which files a Swing file chooser lists: accept compares the text after a file name's
 * last dot, lower-cased, against the stored lower-case extensions. getDescription names the filter
 * from setDescription or, failing that, from those extensions.
 */
package belsatec.uikit;

import java.io.File;
import java.util.LinkedList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by file name extension; directories always pass.
 */
public class RxFileFilter extends FileFilter
{
	private final LinkedList<String>	m_Extensions	= new LinkedList<String>();
	private String						m_Description;

	public RxFileFilter()
	{
	}

	public RxFileFilter(String[] extensions)
	{
		for (String ext : extensions) {
			addExtension(ext);
		}
	}

	/** Adds an extension, without the dot; matching ignores case. */
	public void addExtension(String extension)
	{
		m_Extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}

	public boolean accept(File file)
	{
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName();
		// Only the last dot counts, so "scan.tar.gz" is tested as "gz". A name without a dot is
		// never accepted, and "scan." yields an empty extension.
		int dot = name.lastIndexOf('.');
		return dot >= 0 && m_Extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	/** The description set, else the extensions, e.g. "*.stl, *.3oxz". */
	public String getDescription()
	{
		if (m_Description != null) {
			return m_Description;
		}
		StringBuilder sb = new StringBuilder();
		for (String ext : m_Extensions) {
			sb.append(sb.length() > 0 ? ", " : "").append("*.").append(ext);
		}
		return sb.toString();
	}
}
