/*
 * A checked exception that carries only the message given; callers must catch or declare it.
 */
package romexis_lib_resource.types;

/**
 * Log-in refused: unknown user, wrong or missing password, or a locked user.
 */
public class IncorrectUserException extends Exception {
	public IncorrectUserException(String msg) {
		super(msg);
	}
}
