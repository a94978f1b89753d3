package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for the ftp4j FTP client library (not served by Maven Central or Debian), done with
 * Apache commons-net: the members the guide order upload calls.
 */
public class FTPClient {

	public static final int TYPE_BINARY = 2;

	private final org.apache.commons.net.ftp.FTPClient m_Client = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host) throws IOException, FTPIllegalReplyException, FTPException {
		connect(host, 21);
	}

	public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
		m_Client.connect(host, port);
		check();
		m_Client.enterLocalPassiveMode();
	}

	private void check() throws FTPException {
		if (!FTPReply.isPositiveCompletion(m_Client.getReplyCode())) {
			throw new FTPException(m_Client.getReplyString());
		}
	}

	public void login(String user, String password) throws IOException, FTPIllegalReplyException, FTPException {
		if (!m_Client.login(user, password)) {
			throw new FTPException(m_Client.getReplyString());
		}
	}

	public void changeDirectory(String dir) throws IOException, FTPIllegalReplyException, FTPException {
		if (!m_Client.changeWorkingDirectory(dir)) {
			throw new FTPException(m_Client.getReplyString());
		}
	}

	public void setType(int type) throws IOException {
		// Every type but TYPE_BINARY, ftp4j's TYPE_AUTO included, is set as ASCII here, where
		// ftp4j picks the type by file extension for TYPE_AUTO.
		m_Client.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
	}

	/** stores the stream under the name (surrounding quotes dropped), telling the listener. */
	public void upload(String name, InputStream in, long restartAt, long streamOffset, FTPDataTransferListener l)
			throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		// restartAt and streamOffset are ignored here, unlike ftp4j, which resumes at restartAt
		// and skips streamOffset bytes of the stream; aborted() and FTPAbortedException never
		// happen.
		String n = name.replaceAll("^\"|\"$", "");
		OutputStream out;
		try {
			out = m_Client.storeFileStream(n);
		}
		catch (IOException e) {
			l.failed();
			throw new FTPDataTransferException(e.getMessage());
		}
		if (out == null) {
			l.failed();
			throw new FTPException(m_Client.getReplyString());
		}
		l.started();
		byte[] buf = new byte[8192];
		try {
			for (int r; (r = in.read(buf)) > 0;) {
				out.write(buf, 0, r);
				l.transferred(r);
			}
			out.close();
		}
		catch (IOException e) {
			l.failed();
			throw new FTPDataTransferException(e.getMessage());
		}
		if (!m_Client.completePendingCommand()) {
			l.failed();
			throw new FTPException(m_Client.getReplyString());
		}
		l.completed();
	}

	public void abortCurrentDataTransfer(boolean sendAbort) throws IOException, FTPIllegalReplyException {
		if (sendAbort) {
			m_Client.abort();
		}
	}

	public void disconnect(boolean sendQuit) throws IOException, FTPIllegalReplyException, FTPException {
		if (sendQuit) {
			m_Client.logout();
		}
		m_Client.disconnect();
	}
}
