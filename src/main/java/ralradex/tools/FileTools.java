/*
 * Static helpers for files and folders: reading bytes and text lines, writing bytes, recursive
 * delete, size and search, and zip extraction. The recursive methods walk with listFiles and treat
 * a null result as a leaf, so they do not throw on plain files. Methods that open streams close
 * them in finally, so after an IOException the file is released before the exception reaches the
 * caller.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers.
 */
public class FileTools
{
	private FileTools()
	{
	}

	public static String getFileSeparator()
	{
		return File.separator;
	}

	public static String getLineFeed()
	{
		return System.lineSeparator();
	}

	/** The temporary folder, ending with the file separator. */
	public static String getTempDir()
	{
		String dir = System.getProperty("java.io.tmpdir");
		// The property may end with a separator or not; adding one only when absent lets callers
		// append a name directly, so "/tmp" becomes "/tmp/".
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	public static byte[] readAsBytes(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readAsBytes(String fileName) throws IOException
	{
		return readAsBytes(new File(fileName));
	}

	/** Writes the bytes to the file (replacing it) and makes it read-only when asked. */
	public static File writeByteArr(String fileName, byte[] data, boolean readOnly) throws IOException
	{
		File file = new File(fileName);
		// FileOutputStream truncates an existing file; if an earlier call made it read-only,
		// opening fails with an IOException before anything is written.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
		// The file is marked read-only only after the stream has closed, so the mark cannot block
		// the write.
		if (readOnly) {
			file.setReadOnly();
		}
		return file;
	}

	/** The lines of the text file in the platform encoding; empty lines only with keepEmpty. */
	public static LinkedList<String> readTextFile(File file, boolean keepEmpty) throws IOException
	{
		LinkedList<String> lines = new LinkedList<String>();
		// FileReader uses the platform default charset, so the same file can read differently on
		// another machine; the charset overload fixes the encoding.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		}
		finally {
			reader.close();
		}
		return keepLines(lines, keepEmpty);
	}

	/** As readTextFile(file, keepEmpty) in the given encoding; fails on text not in it. */
	public static LinkedList<String> readTextFile(File file, boolean keepEmpty, String charset) throws IOException
	{
		// readAllLines throws an IOException on bytes not valid in the charset, and
		// Charset.forName throws an unchecked exception for an unknown charset name.
		return keepLines(Files.readAllLines(file.toPath(), Charset.forName(charset)), keepEmpty);
	}

	private static LinkedList<String> keepLines(List<String> lines, boolean keepEmpty)
	{
		LinkedList<String> kept = new LinkedList<String>();
		for (String line : lines) {
			// A whitespace-only line counts as empty: "  " trims to length 0 and is dropped unless
			// keepEmpty is set; kept lines keep their spaces.
			if (keepEmpty || line.trim().length() > 0) {
				kept.add(line);
			}
		}
		return kept;
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void deleteAllFiles(File file)
	{
		// Children go first because File.delete does not remove a non-empty folder; for a plain
		// file listFiles gives null, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFiles(child);
			}
		}
		file.delete();
	}

	/** Total size of the files in the folder and its subfolders. */
	public static long getFolderSizeInBytes(File folder)
	{
		// For a plain file listFiles gives null, so its own length is counted: a folder holding a
		// 10-byte file and a subfolder with a 5-byte file totals 15.
		File[] children = folder.listFiles();
		if (children == null) {
			return folder.length();
		}
		long size = 0;
		for (File child : children) {
			size += getFolderSizeInBytes(child);
		}
		return size;
	}

	/** The files directly in the folder whose names begin with the text. */
	public static LinkedList<File> findFilesBeginFromFolder(File folder, String begin)
	{
		LinkedList<File> found = new LinkedList<File>();
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				// Only plain files at this level, with no subfolder search and a case-sensitive
				// match, unlike findFilesFromFolder.
				if (child.isFile() && child.getName().startsWith(begin)) {
					found.add(child);
				}
			}
		}
		return found;
	}

	/** The files in the folder and its subfolders whose names end with the text, any case. */
	public static LinkedList<File> findFilesFromFolder(File folder, String end)
	{
		LinkedList<File> found = new LinkedList<File>();
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					found.addAll(findFilesFromFolder(child, end));
				}
				else if (child.getName().toLowerCase().endsWith(end.toLowerCase())) {
					found.add(child);
				}
			}
		}
		return found;
	}

	/**
	 * Extracts the zip file into the folder and returns the paths of the extracted files.
	 */
	public static LinkedList<String> unZipFile(String zipName, String destination) throws IOException
	{
		LinkedList<String> names = new LinkedList<String>();
		File root = new File(destination);
		ZipFile zip = new ZipFile(zipName);
		try {
			// Collections.list copies the entry enumeration into a list so that a for-each loop
			// can walk it.
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File target = new File(root, entry.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" that would
				// land outside the destination stops the extraction with an IOException; files
				// already written stay on disk.
				if (!target.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
					throw new IOException("Zip entry outside destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created even when the zip has no directory entries for them.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					// REPLACE_EXISTING overwrites a file of the same name instead of failing.
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finally {
					in.close();
				}
				// Only files are listed; the continue above skips directory entries.
				names.add(target.getPath());
			}
		}
		finally {
			zip.close();
		}
		return names;
	}
}
