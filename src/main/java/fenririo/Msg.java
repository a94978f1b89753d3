/*
 * Wraps one protocol message as either a text line or a raw byte array, fixed by which constructor
 * is used. The shared constants are reused instances that the connection enqueues and callers
 * compare against; equality is by content, so a newly built text message with the same string
 * matches them. Prefix checks classify text messages as heartbeats or transfer messages, and
 * toString renders binary payloads as hex for logging.
 */
package fenririo;

/**
 * Used to wrap the message send by the Sovereign unit.
 * 
 * Can be either String or binary data.
 * 
 * 
 */
public class Msg {
	public static final Msg MSG_HEARTBEAT = new Msg("event.heartbeat");
	public static final Msg MSG_CONN_CLOSED = new Msg("event.internal.conn.closed");
	public static final Msg MSG_AUTOCONNECT = new Msg("cmd.autoconnect");

	// could be String or binary
	private String m_string;
	private byte[] m_binary;
	/**
	 * The flag, not nullness, decides the kind, so a message built from a null String still counts
	 * as text.
	 */
	private boolean m_isBinary = false;

	public Msg(String message) {
		m_string = message;
		m_isBinary = false;
	}

	public Msg(byte[] message) {
		m_binary = message;
		m_isBinary = true;
	}

	public boolean isHeartBeat() {
		// Prefix match, so a heartbeat line with parameters after the name still counts.
		return (m_string != null) && m_string.startsWith("event.heartbeat");
	}

	public boolean isBinary() {
		return m_isBinary;
	}

	public boolean isString() {
		return !m_isBinary;
	}

	public boolean isTFTPMessage() {
		boolean is = false;
		if (isString() && (m_string != null)) {
			if (m_string.startsWith("req.tftp") || m_string.startsWith("rep.tftp")) {
				is = true;
			}
		}
		return is;
	}

	public String getStringData() {
		return m_string;
	}

	public byte[] getBinaryData() {
		return m_binary;
	}

	public String toString() {
		if (isString())
			return m_string;
		else if (m_binary != null)
			return arrayToString(m_binary);
		else
			return null;
	}

	private static String arrayToString(byte[] arr) {
		StringBuffer buf = new StringBuffer();
		for (byte b : arr) {
			// Masking turns a negative byte such as -1 into 255 so it prints as "FF" instead of a
			// sign-extended value.
			int data = ((int) b) & 0xff; // to unsigned integer
			String hex = Integer.toHexString(data).toUpperCase();
			while (hex.length() < 2)
				hex = '0' + hex;
			// Example: bytes {0x0A, -1} render as "0Ax;FFx;".
			buf.append(hex).append('x').append(';');
		}
		return buf.toString();
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		else if (o == this)
			return true;
		else if (!(o instanceof Msg)) {
			return false;
		} else {
			Msg msg = (Msg) o;
			// A text message never equals a binary one; two text messages with null strings are
			// equal.
			if (msg.isString() && this.isString()) {
				return (m_string == null) ? (msg.m_string == null) : m_string.equals(msg.m_string);

			} else if (msg.isBinary() && this.isBinary() //
					&& (msg.m_binary != null) && (m_binary != null)//
					&& (msg.m_binary.length == m_binary.length)) {
				// Binary messages match only with equal lengths and identical bytes; a null array
				// matches nothing but its own instance.
				for (int i = 0; i < msg.m_binary.length; i++) {
					if (msg.m_binary[i] != m_binary[i])
						return false;
				}
				return true;
			} else {
				return false;
			}
		}
	}
}
