package it.sauronsoftware.ftp4j;

/** Stand-in for the ftp4j FTP client library (not served by Maven Central or Debian): FTPDataTransferException. */
public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(String message) {
		super(message);
	}
}
