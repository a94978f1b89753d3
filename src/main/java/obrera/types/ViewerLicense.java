/*
 * Holds a set of licensed feature codes and stores it in a binary file as consecutive 4-byte
 * big-endian ints, each byte XORed with CRYPT_KEY by its position. writeToFile encodes with
 * intToByteArray then cryptLine, and readFromFile reverses that with cryptLine then
 * byteArrayToInt, since XOR with the same key undoes itself. The license checks only compare int
 * values; acquiring and releasing always succeed and do nothing.
 */
package obrera.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ViewerLicense implements ILicense {
	
	public static final String LIC_FILE_NAME = "viewer.lic";
	
	
	/**
	 * One record per code; the key has the same length, so key byte i applies to record byte i.
	 */
	private static final int LINE_LENGTH_IN_BYTES = 4;
	// Scrambling key
	private static final byte[] CRYPT_KEY = { 0x0, 0x0, 0x0, 0x0 };

	/**
	 * Codes of features or modules that are licensed.
	 */
	private LinkedList<FeatureCode> m_licensedFeatures;

	/**
	 * A null list becomes empty so later loops never see null.
	 */
	private ViewerLicense(LinkedList<FeatureCode> licensedFeatures) {
		m_licensedFeatures = licensedFeatures;
		if (m_licensedFeatures == null)
			m_licensedFeatures = new LinkedList<FeatureCode>();
	}

	public static ILicense createInstance(LinkedList<FeatureCode> licensedFeatures) {
		return new ViewerLicense(licensedFeatures);
	}

	public static ILicense readFromFile(String filename) throws IOException {
		LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();
		// read from binary file
		File file = new File(filename);
		byte[] data = readAsBytes(file);
		int bufIndex = 0;
		byte[] line = new byte[LINE_LENGTH_IN_BYTES];
		// Bytes are gathered into 4-byte records; a trailing part shorter than 4 bytes is ignored,
		// e.g. a 10-byte file yields 2 codes.
		for (int i = 0; i < data.length; i++) {
			// construct buffer of 4 bytes

			line[bufIndex++] = data[i];
			if (bufIndex >= LINE_LENGTH_IN_BYTES) {
				bufIndex = 0;
				// cryptLine returns a new array, so reusing the line buffer for the next record is
				// harmless.
				byte[] decrypted = cryptLine(line);
				int code = byteArrayToInt(decrypted);
				// Creates new instances with parent 0 and empty text rather than the registered
				// ones, so only the int value carries meaning.
				codes.add(new FeatureCode(code, 0, ""));
			}
		}
		return createInstance(codes);	
	}

	public void writeToFile(String filename) throws Exception {
		// An empty list writes a zero-length file; FileOutputStream replaces any existing content.
		byte[] data = new byte[LINE_LENGTH_IN_BYTES * m_licensedFeatures.size()];

		int index = 0;
		for (FeatureCode feature : m_licensedFeatures) {
			byte[] code = cryptLine(intToByteArray(feature.intValue()));
			for (int i = 0; i < code.length; i++)
				data[index++] = code[i];
		}

		writeByteArr(filename, data, false);
	}

	/**
	 * Big-endian, most significant byte first, e.g. 21 becomes {0, 0, 0, 21}.
	 */
	private static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/**
	 * The top byte needs no mask because shifting by 24 drops its sign-extended bits, e.g. four
	 * 0xFF bytes give -1.
	 */
	private static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	/**
	 * The same call both encodes and decodes, since XOR with the same key byte twice restores the
	 * input.
	 */
	private static byte[] cryptLine(byte[] data) {
		int max = data.length;
		byte[] newData = new byte[max];

		for (int i = 0; i < max; i++) {
			// XOR with the repeating key
			byte key = CRYPT_KEY[i % CRYPT_KEY.length];
			byte crypted = (byte) (data[i] ^ key);
			newData[i] = crypted;
		}

		return newData;
	}

	/**
	 * returns the whole file as byte[]
	 * 
	 * @throws IOException
	 */
	private static byte[] readAsBytes(File file) throws IOException {
		// The result array is sized from the file length, and the loop copies 1 MiB chunks until
		// read returns -1.
		int size = (int) file.length();
		byte[] data = new byte[size];
		byte[] buf = new byte[1024 * 1024];
		int addr = 0;
		int bytesread = 1;

		FileInputStream fis = new FileInputStream(file);

		// read from fis to buf, copy contents
		while (bytesread > 0) {
			bytesread = fis.read(buf);
			if (bytesread > 0) {
				System.arraycopy(buf, 0, data, addr, bytesread);
				addr += bytesread;
			}
		}

		fis.close();
		return data;
	}

	/**
	 * Writes in chunks of at most 1 MiB and marks the file read-only only when bSetReadOnly is
	 * set.
	 */
	private static File writeByteArr(String filename, byte[] byteArr,
			boolean bSetReadOnly) throws IOException {
		File file = new File(filename);

		FileOutputStream fos = new FileOutputStream(file);

		int bytesLeft = byteArr.length;
		int addr = 0;
		int bufSize = 1024 * 1024;

		while (bytesLeft > 0) {
			int len;
			if (bytesLeft < bufSize)
				len = bytesLeft;
			else
				len = bufSize;

			fos.write(byteArr, addr, len);

			bytesLeft -= len;
			addr += len;
		}

		fos.close();

		if (bSetReadOnly)
			file.setReadOnly();

		return file;
	
	}


	
	/**
	 * 2 is the index of m_Viewer_ModsAndFeats in FeatureCode's software table.
	 */
	public int getLicensedSoftwareId() {
		return 2;
	}

	/**
	 * Linear scan comparing int values only, so codes read from file match regardless of their
	 * text or parent.
	 */
	public boolean isModuleOrFeatureLicensed(int code) {	
		boolean found = false;
		if (m_licensedFeatures!=null) {
			for (FeatureCode feat : m_licensedFeatures) {
				if (feat.intValue() == code) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Always grants; no count or state is kept.
	 */
	public boolean acquireLicense() throws LicenseExpiredException {
		return true;
	}
	
	public void releaseLicense() {
		return;
	}
	
	public boolean acquireModule(int moduleCode) {
		return true;
	}
	
	public void releaseModule(int moduleCode) {
		return;
	}

	public String getLicensedTo() {
		return "";
	}

	/**
	 * Round trip: writes every instance listed for software 0, then reads the file back.
	 */
	public static void main(String args[]) {
		try {
			LinkedList<FeatureCode> feats = FeatureCode.values(0);
			ViewerLicense lic = new ViewerLicense(feats);
			lic.writeToFile("C:\\testilic.txt");
			ViewerLicense lic2 = (ViewerLicense)ViewerLicense.readFromFile("C:\\testilic.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
