package it.sauronsoftware.ftp4j;

/** Stand-in for the ftp4j FTP client library (not served by Maven Central or Debian): FTPException. */
public class FTPException extends Exception {

	/**
	 * Unlike ftp4j's, holds no reply code.
	 */
	public FTPException(String message) {
		super(message);
	}
}
