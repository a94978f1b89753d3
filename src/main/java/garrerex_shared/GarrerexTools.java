/*
 * Small file utility that reads a text file into a list of lines.
 */
package garrerex_shared;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

public class GarrerexTools {

	/** The lines of a UTF-8 text file, trimmed when trim is set. */
	public static LinkedList<String> readTextFile(File file, boolean trim) throws Exception {
		LinkedList<String> lines = new LinkedList<String>();
		// Reads the whole file at once; bytes that are not valid UTF-8 make it throw.
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			lines.add(trim ? line.trim() : line);
		return lines;
	}
}
