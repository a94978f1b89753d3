package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Order data from the LEAN order system, by order number.
 */
public interface ILeanProxy extends Remote {
	/** FE codes of the order, each with its quantity */
	Hashtable<String, Integer> getFECodes(String orderNumber) throws RemoteException;
	/** Dealer, end user name and country code (may be null) of the order */
	ArrayList<String> getDealer(String orderNumber) throws RemoteException;
}
