/*
 * Holds a host and port pair that cannot change after construction, and parses one from text.
 */
package ralradex.types;

/** A host and a port. */
public class IPAddress {
	private final String m_Host;
	private final int m_Port;

	public IPAddress(String host, int port) {
		m_Host = host;
		m_Port = port;
	}

	/** "host" or "host:port"; the default port when none is given. */
	public static IPAddress parseFromString(String address, int defaultPort) {
		// The last colon splits host from port: " pacs:104 " gives host "pacs" and port 104. A
		// port that is not a number throws NumberFormatException.
		int colon = address.lastIndexOf(':');
		if (colon < 0)
			return new IPAddress(address.trim(), defaultPort);
		return new IPAddress(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
	}

	public String getHost() { return m_Host; }
	public int getPort() { return m_Port; }
}
