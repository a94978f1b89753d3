/*
 * A checked exception that carries only the message given; callers must catch or declare it.
 */
package romexis_lib_resource.types;

/**
 * Log-in refused because the password is too old: the user must choose a new one.
 */
public class ChangePasswordException extends Exception {
	public ChangePasswordException(String msg) {
		super(msg);
	}
}
