package it.sauronsoftware.ftp4j;

/** Stand-in for the ftp4j FTP client library (not served by Maven Central or Debian): FTPAbortedException. */
public class FTPAbortedException extends Exception {

	public FTPAbortedException(String message) {
		super(message);
	}
}
