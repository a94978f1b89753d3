/*
 * Builds the text commands and requests sent to the unit, each as a name, a colon, then
 * space-separated key=value pairs, and converts bytes to and from lowercase hex for transfer
 * messages. For example, getConnectionString("unit", 4000) yields "conn.establish:
 * source=sovereign host=unit port=4000". Most builders wrap the string in a Msg, while
 * getConnectionString returns the raw string.
 */
package fenririo;

public class MsgFactory {
	public static String getConnectionString(String host, int port) {
		StringBuffer cmd = new StringBuffer("conn.establish");
		cmd.append(":");
		addParam(cmd, "source", "sovereign");
		addParam(cmd, "host", host);
		addParam(cmd, "port", Integer.toString(port));
		return cmd.toString();
	}

	/**
	 * Every pair is prefixed with a space, so the first pair leaves a space right after the colon.
	 */
	private static void addParam(StringBuffer buf, String key, String value) {
		final String separator = " ";
		buf.append(separator).append(key).append("=").append(value);
	}

	private static void addParam(StringBuffer buf, String key, int value) {
		addParam(buf, key, Integer.toString(value));
	}

	/**
	 * The key code becomes the parameter name and the time its value, e.g. key 5 and time 200 give
	 * "cmd.key.pressed: 5=200".
	 */
	private static void addParam(StringBuffer buf, int key, int value) {
		addParam(buf, Integer.toString(key), value);
	}

	public static Msg getKeyPressCmd(int key, int time) {
		StringBuffer cmd = new StringBuffer("cmd.key.pressed");
		cmd.append(":");
		addParam(cmd, key, time);
		return new Msg(cmd.toString());
	}

	public static Msg getKeyReleasedCmd() {
		return new Msg("cmd.key.released");
	}

	public static Msg getMessage(String cmd) {
		return new Msg(cmd);
	}

	/**
	 * get the binary header for sending out a message if it's binary data
	 */
	public static String getBinaryHeader(Msg msg) {
		byte[] data = msg.getBinaryData();
		if (data == null)
			return null;
		else {
			// Example: a 3-byte payload gives "BIN 3", the same header form the connection's input
			// thread parses before reading the body.
			return "BIN " + Integer.toString(data.length);
		}
	}

	public static Msg getInstrSettingRequest() {
		StringBuffer cmd = new StringBuffer("req.setting.instr");
		cmd.append(":");
		addParam(cmd, "slot", "*");
		return getMessage(cmd.toString());
	}

	/**
	 * get the message to request the chair state
	 */
	public static Msg getChairStateRequest() {
		StringBuffer cmd = new StringBuffer("req.status.chair");
		cmd.append(":");
		addParam(cmd, "source", "*");
		return getMessage(cmd.toString());
	}

	public static Msg getTFTPReadRequest(String fileToRead) {
		StringBuffer cmd = new StringBuffer("req.tftp.rrq");
		cmd.append(":");
		addParam(cmd, "file", fileToRead);
		return getMessage(cmd.toString());

	}

	public static Msg getTFTPWriteRequest(String file) {
		StringBuffer cmd = new StringBuffer("req.tftp.wrq");
		cmd.append(":");
		addParam(cmd, "file", file);
		return getMessage(cmd.toString());
	}

	public static Msg getTFTPErrorMsg(int errCode) {
		StringBuffer cmd = new StringBuffer("req.tftp.err");
		cmd.append(":");
		addParam(cmd, "code", errCode);
		return getMessage(cmd.toString());
	}

	public static Msg getTFTPAckReply(int block) {
		StringBuffer cmd = new StringBuffer("rep.tftp.ack");
		cmd.append(":");
		addParam(cmd, "block", Integer.toString(block));
		return getMessage(cmd.toString());
	}

	public static Msg getTFTPDataMsg(int block, byte[] arr, int offset, int length) {
		StringBuffer cmd = new StringBuffer("req.tftp.data");
		cmd.append(":");
		String data = " ";
		// With a null or empty array the data stays a single space, so the message ends in "data=
		// " plus that space.
		if ((arr != null) && (arr.length > 0))
			data = createHexString(arr, offset, length);
		addParam(cmd, "block", Integer.toString(block));
		addParam(cmd, "data", data);
		return getMessage(cmd.toString());
	}

	/**
	 * Each byte becomes two lowercase hex digits with no separator, and length is clamped to the
	 * array size. The loop runs from offset up to length, so length acts as an end index; e.g.
	 * {0x0A, -1}, offset 0, length 2 gives "0aff".
	 */
	public static String createHexString(byte[] arr, int offset, int length) {
		if (length > arr.length)
			length = arr.length;
		StringBuffer buf = new StringBuffer();
		for (int i = offset; i < length; i++) {
			int data = ((int) arr[i]) & 0xff; // to unsigned integer
			String hex = Integer.toHexString(data).toLowerCase();
			while (hex.length() < 2)
				hex = '0' + hex;
			buf.append(hex);
		}
		return buf.toString();
	}

	public static byte[] parseHexString(String str) {
		byte[] arr = null;
		try {
			int strLength = str.trim().length();
			// The byte count comes from the trimmed length halved, so an odd trailing character is
			// ignored; "0aff" gives two bytes.
			final int dataLength = strLength / 2;
			arr = new byte[dataLength];
			String hex = null;
			int i = 0;
			for (int index = 0; index < dataLength; index++) {
				hex = str.substring(i, (i + 2));
				Integer n = Integer.parseInt(hex, 16);
				// Masking and the cast turn parsed 255 back into -1.
				arr[index] = (byte) (n.intValue() & 0xff);
				i += 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including null input or a non-hex pair, prints the trace and yields
			// null instead of a partial array.
			arr = null;
		}
		return arr;
	}
}
