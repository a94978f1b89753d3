/*
 * Entry object from which clients get the two remote proxies, one for licenses and one for order
 * data.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The license server's RMI entry point.
 */
public interface ILicenseServer extends Remote {
	ILicenseProxy getLicenseProxy() throws RemoteException;
	ILeanProxy getLeanProxy() throws RemoteException;
}
