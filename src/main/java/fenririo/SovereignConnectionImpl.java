/*
 * Runs one socket connection to the unit on two threads. The input thread reads newline-terminated
 * text lines, or a "BIN n" header followed by n raw bytes, records them when a record file is
 * configured and queues them for getMessages; the output thread drains the queue filled by
 * sendMessage and writes text messages as lines. Whichever side ends first closes the socket, sets
 * the shared terminate flag and queues a connection-closed message unless one is already queued.
 * isAlive reports whether any message arrived since its previous call.
 */
package fenririo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import garrerex.DentalUnit;

import garrerex_shared.DebugFlags;
import garrerex_shared.GarrerexLog;

public class SovereignConnectionImpl implements SovereignConnection {

	private Socket m_socket;

	private boolean m_terminate = false;
	private boolean m_closeMsgAdded = false;
	private boolean m_heartBeatFlag = false;

	private MsgQueue m_inputQueue;
	private MsgQueue m_sendQueue;
	private PrintWriter m_writer = null;

	/**
	 * When this system property names a file, every received message is written there with a
	 * millisecond timestamp.
	 */
	private static final String RECORD_FILE = System.getProperty("garrerex.sovereign.recordfile");
	private BufferedWriter m_recorder = null;
	
	public SovereignConnectionImpl(Socket socket, boolean isAutoConnectReply) {
		m_socket = socket;
		m_inputQueue = new MsgQueue();
		m_sendQueue = new MsgQueue();
		if (m_socket != null) {
			try {
				// Zero makes reads block indefinitely, so a quiet link never ends the input loop
				// by timeout.
				m_socket.setSoTimeout(0); // disable timeout
			} catch (SocketException ex) {
				if (DebugFlags.showException())
					GarrerexLog.writeLogMsg("SovereignConnectionImpl: setSoTimeout Exception:", ex);
			}
			if (RECORD_FILE != null) {
				openRecorder();
			}

			m_terminate = false;
			m_heartBeatFlag = false;
			Thread t = new InputThread("SovereignConnInput");
			t.start();
			Thread out = new OutputThread("SovereignConnOutput");
			out.start();

			// These are only queued here; the output thread sends them once its writer exists,
			// autoconnect first, then the configuration request.
			if (isAutoConnectReply) {
				sendMessage(Msg.MSG_AUTOCONNECT);
			}
			
			// request unit configuration
			Msg request = MsgFactory.getMessage("req.config.unit");
			sendMessage(request);
		}
	}
	
	private void openRecorder() {
		GarrerexLog.writeLogMsg("SovereignConnectionImpl: opening recording to file: " + RECORD_FILE);
		try {
			m_recorder = new BufferedWriter(new FileWriter(RECORD_FILE));
		} catch (Exception e) {
			GarrerexLog.writeLogMsg("SovereignConnectionImpl:  failed to start recording");
			GarrerexLog.writeAllStackTraces();
		}
	}


	/**
	 * Reads bytes up to '\n' directly from the stream rather than through a Reader, so the bytes
	 * after a "BIN" header remain unread for the binary body. Returns null only at end of stream
	 * with nothing read, drops a trailing '\r' and decodes with the platform default charset.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			buf.write(b);
		if (b == -1 && buf.size() == 0)
			return null;
		String line = buf.toString();
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	public DentalUnit getDentalUnit() throws java.io.IOException {
		return new Sovereign();
	}

	private class InputThread extends Thread {
		public InputThread(String name) {
			super(name);
		}

		public void run() {
			try {
				InputStream binaryIn = new BufferedInputStream(m_socket.getInputStream());
				while (!m_terminate) {
					String line = readLine(binaryIn);
					if (line == null)
						break;
					if (line.length() > 0) {
						Msg msg = null;
						if (line.startsWith("BIN")) {
							GarrerexLog.writeLogMsg("Received binary msg!");
							int bytesToRead = 0;
							String[] splitted =line.split(" ");
							if(splitted.length > 1){
								try{
									// "BIN 512" gives 512; a missing or non-numeric length leaves
									// 0, so no body is read and nothing is queued.
									bytesToRead = Integer.parseInt(splitted[1]);
								} catch(NumberFormatException nfe){
									if(DebugFlags.traceAll())
										GarrerexLog.writeLogMsg("Received binary msg with invalid length parameter!: " + line);
								}
							}
							if(bytesToRead > 0){
								int readBytes = 0;
								ByteArrayOutputStream received = new ByteArrayOutputStream();
								byte[] chunk = new byte[Math.min(bytesToRead, 8192)];
								while (readBytes < bytesToRead) {
									// Reads in chunks of at most 8192 bytes until the announced
									// count is reached; an early end of stream yields a shorter
									// array and a log line.
									int n = binaryIn.read(chunk, 0, Math.min(chunk.length, bytesToRead - readBytes));
									if (n < 0)
										break;
									received.write(chunk, 0, n);
									readBytes += n;
								}
								final byte data[] = received.toByteArray();
								if((readBytes != bytesToRead) && (DebugFlags.traceAll())){
									GarrerexLog.writeLogMsg("Read bytecount is different than in header! header = " + bytesToRead + ", received = " + readBytes);
								}
								msg = new Msg(data);
							}
						} else {
							msg = new Msg(line);
						}
						handleMsg(msg);

					} // if line != null
				} // while
			} catch (Exception ex) {
				if (DebugFlags.showException())
					ex.printStackTrace();
			} finally {
				try {
					closeSocket();
				} catch (IOException ex1) {
					if (DebugFlags.showException())
						ex1.printStackTrace();
				}
				// The finally block runs however the loop ends, so a closed stream or read error
				// always tears the connection down.
				if (!m_closeMsgAdded) {
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}
				m_terminate = true;
			}
		}
	}

	private class OutputThread extends Thread {

		public OutputThread(String name) {
			super(name);
		}

		public void run() {
			try {
				boolean autoFlush = false;
				m_writer = new PrintWriter(m_socket.getOutputStream(), autoFlush);
				while (!m_terminate) {
					LinkedList<Msg> msgs = m_sendQueue.getMsgs();
					if (msgs.size() > 0) {
						for (Msg msg : msgs) {
							if (DebugFlags.traceAll())
								GarrerexLog.writeLogMsg("SovereignConnectionImpl: SENDING MSG: " + msg);
							if(msg.isString()){
								m_writer.print(msg.getStringData() + "\n");
							}else if(msg.isBinary()){
								GarrerexLog.writeLogMsg("SovereignConnectionImpl: I should write some binary data but I won't! TODO");
							}
							m_writer.flush();
						}
					}
				} // while
			} catch (Exception ex) {
				if (DebugFlags.showException())
					ex.printStackTrace();
			} finally {
				try {
					closeSocket();
				} catch (IOException ex1) {
					if (DebugFlags.showException())
						ex1.printStackTrace();
				}
				if (!m_closeMsgAdded) {
					m_closeMsgAdded = true;
					m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
				}
				m_terminate = true;
			}
		}
	}

	/**
	 * Synchronized so both threads and closeConnection can call it; only the first call closes the
	 * socket and returns true.
	 */
	private synchronized boolean closeSocket() throws IOException {
		boolean closed = false;
		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
			closed = true;
		}
		return closed;
	}

	private void handleMsg(Msg msg) {
		if (msg == null)
			return;
		// Recording happens before the heartbeat check, so heartbeats are recorded even though
		// they are never queued.
		if (m_recorder != null) {
			record(msg);
		}
		if (msg.isHeartBeat()) {
			// Both branches set the flag, so any received message counts as a sign of life for
			// isAlive.
			m_heartBeatFlag = true;
		} else {
			m_heartBeatFlag = true;
			m_inputQueue.addToQueue(msg);
		}
	}
	
	private void record(Msg msg) {
		if (m_recorder != null) {
			long timestamp = System.currentTimeMillis();
			// A line looks like "<millis>>event.heartbeat"; binary messages appear in the hex form
			// from Msg.toString.
			String recout = Long.toString(timestamp) + ">" + msg + "\n";
			try {
				m_recorder.write(recout);
				m_recorder.flush();
			} catch (IOException ex) {
				GarrerexLog.writeLogMsg("SovereignConnectionImpl: Exception while writing to record file: ", ex);
				try {
					m_recorder.close();
				} catch (IOException ignore) {
				}
				// After one write failure, recording stays off for the rest of this connection.
				m_recorder = null;
			}
		}
	}

	/**
	 * Queues the closed message before closing the socket so the consumer sees it; closing the
	 * socket makes the blocked input read fail and end that thread.
	 */
	public void closeConnection() throws IOException {
		m_terminate = true;
		if (!m_closeMsgAdded) {
			m_closeMsgAdded = true;
			m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
		}
		closeSocket();
	}

	public boolean isAlive() {
		// Read-and-clear: returns true only if a message arrived since the previous call, so the
		// caller polls it periodically.
		boolean alive = m_heartBeatFlag;
		m_heartBeatFlag = false;
		return alive;
	}

	public LinkedList<Msg> getMessages() {
		return m_inputQueue.getMsgs();
	}

	public void sendMessage(Msg msg) {
		if (msg != null) {
			m_sendQueue.addToQueue(msg);
		}
	}

	public String getUnitAddress() {
		// Stays "?" once the socket is closed or if none was given.
		String addr = "?";
		if (m_socket != null) {
			InetAddress iaddr = m_socket.getInetAddress();
			if (iaddr != null) {
				int port = m_socket.getPort();
				addr = iaddr.getHostAddress() + ":" + Integer.toString(port);
			}
		}
		return addr;
	}

}
