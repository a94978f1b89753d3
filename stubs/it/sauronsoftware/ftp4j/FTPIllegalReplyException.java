package it.sauronsoftware.ftp4j;

/** Stand-in for the ftp4j FTP client library (not served by Maven Central or Debian): FTPIllegalReplyException. */
public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
