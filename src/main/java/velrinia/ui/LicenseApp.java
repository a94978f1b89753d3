/*
 * Starts the license management client: it sets the look and feel, finds the remote license server
 * in an RMI registry at the given host and port, and gets its license proxy. It then compares
 * client and server versions and ends the program on a mismatch. Next it builds a maximized main
 * frame and shows a login dialog. After a successful login it fetches the second proxy, adds the
 * License and Settings tabs and, if the user may manage users, the User tab, then shows the frame.
 * main reads host= and port= arguments and falls back to the local host name and port 8082.
 */
package velrinia.ui;

import java.awt.Color;
import java.awt.Frame;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

import velrinia.res.LicResource;

import romexis_laf.RomexisLookAndFeel;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.iserver.ILicenseServer;
import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.PermissionCode;
import obrera.typesg.LicUser;

public final class LicenseApp {
	private ILicenseProxy	m_LicenseProxy;
	private ILeanProxy		m_LeanProxy;
	private JFrame			m_MainFrame;
	private JTabbedPane		m_TabbedPane;
	
	private String m_strServerHost;
	private int m_nServerPort;
	/**
	 * Used when no port= argument is given.
	 */
	private static final int DEFAULT_RMI_PORT = 8082;

	public LicenseApp(String host, int port) {
		m_strServerHost = host;
		m_nServerPort = port;;
		try {
			// A failure here is only logged, and the client goes on with the default look and
			// feel.
			UIManager.setLookAndFeel(new RomexisLookAndFeel());
			UIManager.put("Table.focusCellHighlightBorder", new LineBorder(Color.black, 0));
		} catch (Exception ex) {
			System.out.println("Failed to set Romexis LookAndFeel " + ex);
		}
		ILicenseServer server = null;
		try {
			Registry registry = LocateRegistry.getRegistry(m_strServerHost, m_nServerPort);
			// The registry entry name must match the name the server binds; if the look-up fails,
			// the program shows an error and exits.
			server = (ILicenseServer) registry.lookup("RomexisLicenseServer");
			m_LicenseProxy = server.getLicenseProxy();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(
					m_MainFrame, 
					ex, 
					"Remote Connection Error", 
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// Check client and server version
		LicenseManagerVersion clientVersion = new LicenseManagerVersion();
		try{
			// An exception during the version check is only logged, and startup goes on; only a
			// successful comparison that finds a mismatch ends the program.
			LicenseManagerVersion serverVersion = m_LicenseProxy.getServerVersion();
			if (!clientVersion.isEqual(serverVersion)) {
				String msg = "Client Version: " + clientVersion + "\n" + 
					"Server Version: " + serverVersion;
				JOptionPane.showMessageDialog(null, msg, "Version conflict", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		}
		
		// Create GUI
		m_MainFrame = new JFrame("Romexis License Manager");
		m_TabbedPane = new JTabbedPane();
		m_MainFrame.getContentPane().add(m_TabbedPane);
		m_MainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		m_MainFrame.pack();
		// The frame is packed and maximized here but only shown after login, once the tabs are
		// added.
		m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);

		// Login
		LoginDlg loginDlg = new LoginDlg(m_MainFrame, m_LicenseProxy);
		loginDlg.setVisible(true);
		
		// Both conditions must hold: the user confirmed the dialog and the credential check
		// passed; otherwise the frame is disposed and never shown.
		if ((loginDlg.getReturnValue() == JOptionPane.OK_OPTION) && loginDlg.passed()) {
			LicUser licUser = loginDlg.getLicUser();
			try {
				// Failing to get this proxy only shows a warning; m_LeanProxy then stays null and
				// is passed to LicensePanel as is.
				m_LeanProxy = server.getLeanProxy();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(					
					m_MainFrame, 
					ex, 
					LicResource.E_LeanConnection, 
					JOptionPane.WARNING_MESSAGE);
			}
			try {
				// Add tabs depending on permissions
				LicensePanel licensePanel = new LicensePanel(m_MainFrame, m_LicenseProxy, m_LeanProxy);
				m_TabbedPane.add("License", licensePanel);
				// The server-side user record carries the permissions that decide which tabs are
				// added next.
				CLicUser clicuser = m_LicenseProxy.getCLicUser(licUser);
				licensePanel.setUser(clicuser);
				
				// The User tab is added only for users with the create-and-edit-users permission;
				// the License and Settings tabs are always added.
				if (clicuser.hasPermission(PermissionCode.CREATE_AND_EDIT_USERS)) {
					UserPanel userPanel = new UserPanel( m_MainFrame, m_LicenseProxy);
					m_TabbedPane.add("User", userPanel);
				}					
				SettingsPanel settingsPanel = new SettingsPanel( m_MainFrame );
				m_TabbedPane.add("Settings", settingsPanel);
				// The title gets the client version and the logged-in user name, e.g. "... Manager
				// 1.2 - jdoe".
				m_MainFrame.setTitle(m_MainFrame.getTitle() + " " + new LicenseManagerVersion() + " - " + licUser.getUsername());
				m_MainFrame.setVisible(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(
					m_MainFrame, 
					ex, 
					"Startup Error", 
					JOptionPane.ERROR_MESSAGE);
				// On any startup failure after login, the frame is closed without being shown.
				m_MainFrame.dispose();
			}
		} else m_MainFrame.dispose();
	}

	// Main
	public static void main(String[] args) {
		String host = null;
		try{
			// The local host name is the default server; if it cannot be resolved, host stays null
			// unless a host= argument is given.
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex){};
		int port = DEFAULT_RMI_PORT;
		
		// For example, host=srv1 port=9000 gives host "srv1" and port 9000; a non-numeric port
		// value throws NumberFormatException.
		for(int i=0; args != null && i<args.length; i++) {
			if (args[i].startsWith("host=")) host = args[i].substring(5);
			else if (args[i].startsWith("port=")) {
				String strPort = args[i].substring(5);
				port = Integer.valueOf(strPort);
			}
		}
		System.out.println("RMI Server: " + host + ":" + port);
		// All startup work happens in the constructor, so no reference to the new instance needs
		// to be kept.
		new LicenseApp(host, port);
	}
}
