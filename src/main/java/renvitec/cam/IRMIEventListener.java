/*
 * Remote callback for dental unit events. As an RMI method, eventReceived may fail with
 * RemoteException, and its arguments travel serialized.
 */
package renvitec.cam;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garrerex.DentalUnit;

/**
 * The camera process's listener for dental unit events, reached over RMI.
 */
public interface IRMIEventListener extends Remote {
	public void eventReceived(DentalUnit source, int type, int value, boolean isUpdate) throws RemoteException;
}
