/*
 * Remote entry point whose one call returns a per-client IRomexisSession, itself a remote object.
 */
package romexis_lib_proxy.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server object bound in the RMI registry: it opens a session for each client.
 */
public interface IRomexisServer extends Remote {
	public IRomexisSession getSession(String clientName) throws RemoteException;
}
