/* Part of the compact unit stand-in (see CompactUnitStandIn): the unit's side of the calls its client object makes. */
package garrerex_proxy;

import java.rmi.Remote;

public interface CompactUnitDevice extends Remote {
	Object call(String method, Object[] args) throws Exception;
}
