/*
 * Adds files and folders to one zip file with normal deflate compression, using zip4j. The
 * constructor opens the zip and sets the parameters that every add then reuses. Failures are
 * printed and turned into a false result instead of being thrown.
 */
package ralradex.tools;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Builds a cloud case zip file: files are stored at its root, folders with their own name.
 */
public class zip4jWrapper
{
	private ZipFile m_ZipFile;
	private ZipParameters m_Params = new ZipParameters();

	public zip4jWrapper(String zipFileName) throws Exception
	{
		m_ZipFile = new ZipFile(zipFileName);
		m_Params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		m_Params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
	}

	public boolean addFile(File file)
	{
		try
		{
			m_ZipFile.addFile(file, m_Params);
			return true;
		}
		catch (Exception ex)
		{
			// The error goes only to standard output; the caller learns of it only through the
			// false result.
			System.out.println("zip: " + ex.getMessage());
			return false;
		}
	}

	public boolean addFolder(String folder)
	{
		try
		{
			m_ZipFile.addFolder(folder, m_Params);
			return true;
		}
		catch (Exception ex)
		{
			System.out.println("zip: " + ex.getMessage());
			return false;
		}
	}
}
