/*
 * The constructor loads the whole ini file into ordered maps, lookups and changes then work in
 * memory, and saveIni writes everything back. LinkedHashMaps keep sections and keys in file order,
 * so a save keeps that order and puts new keys and sections at the end. A repeated section header
 * merges into the first one, and a repeated key keeps its last value.
 */
package ralradex.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes an ini file of "[Section]" headers and "key=value" lines; lines starting with
 * ';' or '#' are comments and are not written back.
 */
public class RxIniReader
{
	private final File											m_File;
	private final LinkedHashMap<String, LinkedHashMap<String, String>>	m_Sections	= new LinkedHashMap<String, LinkedHashMap<String, String>>();

	public RxIniReader(String fileName) throws IOException
	{
		m_File = new File(fileName);
		LinkedHashMap<String, String> section = null;
		// Reading and saveIni both use the default charset, so the two sides agree; a missing file
		// makes the constructor throw.
		for (String line : Files.readAllLines(m_File.toPath(), Charset.defaultCharset())) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				section = getSection(line.substring(1, line.length() - 1).trim());
			}
			else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
				int eq = line.indexOf('=');
				// Splits at the first '=', so "url=a=b" gives key "url" and value "a=b"; both
				// sides are trimmed.
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * Creates the section on first use, which lets setParameter add new sections and makes
	 * repeated headers share one map.
	 */
	private LinkedHashMap<String, String> getSection(String name)
	{
		LinkedHashMap<String, String> section = m_Sections.get(name);
		if (section == null) {
			section = new LinkedHashMap<String, String>();
			m_Sections.put(name, section);
		}
		return section;
	}

	/** The value of the key in the section, or the default when it is not there. */
	public String getParameter(String section, String key, String defaultValue)
	{
		Map<String, String> values = m_Sections.get(section);
		String value = values != null ? values.get(key) : null;
		return value != null ? value : defaultValue;
	}

	/**
	 * Changes only memory until saveIni runs; a null value would be written as "key=null".
	 */
	public void setParameter(String section, String key, String value)
	{
		getSection(section).put(key, value);
	}

	/** Writes all sections back to the file; a failure is logged. */
	public void saveIni()
	{
		try {
			// A PrintWriter on a File truncates it, so the file is rebuilt from the maps alone;
			// blank lines and lines before the first section are not written either.
			PrintWriter out = new PrintWriter(m_File, Charset.defaultCharset().name());
			try {
				for (Map.Entry<String, LinkedHashMap<String, String>> section : m_Sections.entrySet()) {
					out.println("[" + section.getKey() + "]");
					for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
						out.println(entry.getKey() + "=" + entry.getValue());
					}
				}
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			// The failure is only logged, and the caller gets no signal of it.
			RxLogWriter.writeLogMsg("RxIniReader: cannot save " + m_File, e);
		}
	}
}
