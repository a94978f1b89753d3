/*
 * Checked exception that carries a message when a license check fails.
 */
package obrera.types;

/**
 * Thrown when a license has expired or is not valid.
 */
public class LicenseExpiredException extends Exception {
	public LicenseExpiredException(String msg) {
		super(msg);
	}
}
