package beltalio.plangui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import garrerex_shared.GarrerexLog;

//implements communication channel between dental unit and plan gui app.
public class PlanGuiMsgBroker implements IPlanGuiPipe {
	/**
	 * Handles one gui connection at a time. Bytes read from the socket go to m_pipe, and
	 * routeMessage writes bytes back to the socket.
	 */
	Socket m_socket;
	IPlanGuiPipe m_pipe;
	OutputStream m_out = null;
	
	public PlanGuiMsgBroker(IPlanGuiPipe pipe) {
		m_pipe = pipe;
	}
	
	/*
	 * Start reading messages from the given socket and route them to the pipe.
	 * Messages in the other direction are written with routeMessage.
	 */
	public boolean communicate(Socket socket) {
		// A second connection while one is active is refused, and the caller closes the refused
		// socket.
		if (m_socket != null && m_socket.isConnected()) {
			GarrerexLog.writeLogMsg("PlanGuiMsgBroker: ignoring communicate-request because already has one active connection.");
			return false;
		}
				
		try {
			m_socket = socket;
			m_out = m_socket.getOutputStream();
			final InputStream in = m_socket.getInputStream();
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					GarrerexLog.writeLogMsg("PlanGui-Broker >> Start reading bytes from PlanGui app");
					byte[] buffer = new byte[1024];
					try {
						int readBytes = 0;
						//negative count means end of stream, then close socket and exit thread
						while ((readBytes = in.read(buffer)) >= 0) {
							GarrerexLog.writeLogMsg("read bytes: " + readBytes);
							if (m_pipe != null) {
								// Copied because the buffer is reused by the next read.
								byte[] msg = new byte[readBytes];
								System.arraycopy(buffer, 0, msg, 0, readBytes);
								GarrerexLog.writeLogMsg("PlanGui-Broker >> Event from gui app, routing message forward, bytes: " + msg.length);
								m_pipe.routeMessage(msg, 0, msg.length);
							}
						}
						GarrerexLog.writeLogMsg("PlanGui-Broker >> No more bytes to read, exiting read loop");
					}
					catch (Exception e) {
						GarrerexLog.writeLogMsg("PlanGui-Broker >> exception in read thread, exiting loop");
						GarrerexLog.writeStackTrace(e);
					}
					finally {
						// Clears m_socket so a later communicate call is accepted.
						closeConnections();
					}
				}
			});
			t.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			closeConnections();
		}
		// Returns true even if setup threw and the connection was already closed.
		return true;
	}
	
	/**
	 * Writes the given message bytes to the connected socket.
	 */
	public void routeMessage(byte[] message, int offset, int length) {
		try {
			// With no connection the message is dropped silently; a failed write closes the
			// connection.
			if (m_out != null) {
				m_out.write(message, offset, length);
				m_out.flush();
			}
		}
		catch (IOException e) {
			GarrerexLog.writeLogMsg("PlanGui-Broker >> Failed to route message to dental unit: " + e.getMessage());
			e.printStackTrace();
			closeConnections();
		}
	}
	
	private void closeConnections() {
		if (m_socket != null) {
			try {
				m_socket.close();
			}
			catch (Exception e) {
				GarrerexLog.writeLogMsg("PlanGui-Broker >> Exception while closing socket: " + e.getMessage());
			}
			m_socket = null;
			m_out = null;
		}
	}
	
}
