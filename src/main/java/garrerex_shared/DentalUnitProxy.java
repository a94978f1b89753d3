package garrerex_shared;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garrerex.UnitConnection;

/** The unit proxy of compact units, bound as "garrerex-proxy" in its RMI registry. */
public interface DentalUnitProxy extends Remote {
	/** The connection to the unit of the reference id (0: the proxy's unit). */
	public UnitConnection getConnection(int refId) throws RemoteException;
}
