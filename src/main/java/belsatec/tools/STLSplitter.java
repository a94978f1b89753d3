/*
 * Reads whole files into memory and keeps their bytes in a map keyed by path, so each file is read
 * once per instance.
 */
package belsatec.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Hands out the model data of implants by their source file, each file read once.
 */
public class STLSplitter
{
	private final HashMap<String, byte[]> m_Cache = new HashMap<String, byte[]>();

	/** The bytes of the source file, null when it cannot be read. */
	public synchronized byte[] getVoxelBytes(String sourceFile)
	{
		if (!m_Cache.containsKey(sourceFile)) {
			byte[] bytes = null;
			try {
				bytes = Files.readAllBytes(new File(sourceFile).toPath());
			}
			catch (Exception e) {
				ralradex.tools.RxLogWriter.writeLogMsg("STLSplitter: cannot read " + sourceFile);
			}
			// A failed read is stored as null too, so that file is not tried again.
			m_Cache.put(sourceFile, bytes);
		}
		return m_Cache.get(sourceFile);
	}
}
