/*
 * Thin wrapper over the commons-codec Crypt class for making and checking crypt(3) password
 * strings.
 */
package belsatec.tools;

import org.apache.commons.codec.digest.Crypt;

/**
 * One-way password crypt (crypt(3) forms: SHA-512 for new passwords; older DES forms still check).
 */
public class RxCr {

	private RxCr() {
	}

	/** Crypts a new password with a random salt. */
	public static String crypt(String strOriginal) {
		return Crypt.crypt(strOriginal);
	}

	/** Crypts a password with the salt of a saved crypt, so that equal passwords give the saved string. */
	public static String crypt(String strSaved, String strPwd) {
		// Crypt reads the algorithm and salt from the start of strSaved, so comparing the result
		// with strSaved checks strPwd.
		return Crypt.crypt(strPwd, strSaved);
	}
}
