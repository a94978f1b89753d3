/*
 * Its one static method logs the file name and returns null for any input, so every caller must
 * handle a null result.
 */
package ralradex.tools;

/**
 * Reader of the crypted library files (.stlo, .vox). Their decoding is not part of this build:
 * every read answers that the file cannot be read (null), and the callers' own null handling
 * takes over.
 */
public class Obfuscator {

	public static byte[] getCryptedFileAsByteArray(String fileName) {
		RxLogWriter.writeLogMsg("Obfuscator: cannot read crypted file " + fileName);
		return null;
	}
}
