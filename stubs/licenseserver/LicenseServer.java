/*
 * Stand-in for the license server: the real server, its license database and the LEAN order
 * system can't be had here. An RMI registry on a port of this machine binds the name the license
 * manager looks up. It always refuses: no login passes, no license or user is found, no license
 * is inserted or updated, no order is found.
 * Start: java -cp CLASSES licenseserver.LicenseServer port=8082
 */
package licenseserver;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.iserver.ILicenseServer;
import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.FeatureCode;
import obrera.typesg.LicUser;
import obrera.typesg.License;

public class LicenseServer extends UnicastRemoteObject implements ILicenseServer {
	/** The name the license manager looks up */
	private static final String BIND_NAME = "RomexisLicenseServer";
	private final Proxy m_Proxy = new Proxy();
	private final Lean m_Lean = new Lean();

	private LicenseServer() throws RemoteException {
	}

	public ILicenseProxy getLicenseProxy() { return m_Proxy; }
	public ILeanProxy getLeanProxy() { return m_Lean; }

	public static void main(String[] args) throws Exception {
		int port = 8082;
		for (String arg : args)
			if (arg.startsWith("port=")) port = Integer.parseInt(arg.substring(5));
		// Remote objects are reached on this machine
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");
		LocateRegistry.createRegistry(port).rebind(BIND_NAME, new LicenseServer());
		System.out.println("License server stand-in on port " + port + " (refuses every login)");
	}

	private static class Proxy extends UnicastRemoteObject implements ILicenseProxy {
		Proxy() throws RemoteException {
		}

		public LicenseManagerVersion getServerVersion() { return new LicenseManagerVersion(); }
		public LicUser login(String username, String password) { return null; }
		public CLicUser getCLicUser(LicUser user) { return null; }
		public LinkedList<CLicUser> selectCLicUser() { return new LinkedList<CLicUser>(); }
		public int insertCLicense(CLicense clicense) throws RemoteException {
			throw new RemoteException("License refused");
		}
		public void updateCLicense(CLicense oldLicense, CLicense newLicense) throws RemoteException {
			throw new RemoteException("License refused");
		}
		public LinkedList<License> selectLicense(License example) { return new LinkedList<License>(); }
		public LinkedList<CLicense> selectCLicense(License example) { return new LinkedList<CLicense>(); }
		public LinkedList<CLicense> selectCLicense(LinkedList<FeatureCode> modules, boolean includeUpdated) {
			return new LinkedList<CLicense>();
		}
		public LinkedList<CLicense> selectLicenseHistory(int licenseID) { return new LinkedList<CLicense>(); }
	}

	private static class Lean extends UnicastRemoteObject implements ILeanProxy {
		Lean() throws RemoteException {
		}

		public Hashtable<String, Integer> getFECodes(String orderNumber) throws RemoteException {
			throw new RemoteException("Order not found: " + orderNumber);
		}
		public ArrayList<String> getDealer(String orderNumber) throws RemoteException {
			throw new RemoteException("Order not found: " + orderNumber);
		}
	}
}
