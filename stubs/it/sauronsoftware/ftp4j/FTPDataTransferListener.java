package it.sauronsoftware.ftp4j;

/** Stand-in for the ftp4j FTP client library (not served by Maven Central or Debian): transfer events. */
public interface FTPDataTransferListener {

	public void started();

	public void transferred(int length);

	public void completed();

	public void aborted();

	public void failed();
}
