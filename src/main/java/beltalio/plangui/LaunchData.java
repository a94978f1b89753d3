/*
 * Builds the command line that starts a GUI executable and encodes control commands for it.
 * initialize must run before getLaunchCmd, which reads the ports and position that initialize
 * stores.
 */
package beltalio.plangui;

import java.nio.ByteBuffer;

/**
 * What a GUI executable is started with: its file name, the launcher's listen port, the control
 * port and the window position. Control commands go to the GUI as three big-endian shorts:
 * command, x, y.
 */
public class LaunchData {
	private String m_exeName;
	private int m_listenPort;
	private int m_ctrlPort;
	private short[] m_position;

	public LaunchData(String exeName) {
		m_exeName = exeName;
	}

	public String getExeName() {
		return m_exeName;
	}

	/**
	 * position needs at least two entries: index 0 is x and index 1 is y.
	 */
	public void initialize(int listenPort, int ctrlPort, short[] position) {
		m_listenPort = listenPort;
		m_ctrlPort = ctrlPort;
		m_position = position;
	}

	public String[] getLaunchCmd(String exePath) {
		return new String[] {exePath, "listenport=" + m_listenPort, "ctrlport=" + m_ctrlPort,
				"x=" + m_position[0], "y=" + m_position[1]};
	}

	public byte[] getControlCmd(short cmd, short x, short y) {
		// Six bytes, each short big-endian: command 1, x 100 and y -2 give 00 01 00 64 FF FE.
		return ByteBuffer.allocate(6).putShort(cmd).putShort(x).putShort(y).array();
	}
}
