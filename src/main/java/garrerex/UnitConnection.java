package garrerex;

import java.io.IOException;
import java.io.Serializable;

/** A link to a unit; a compact unit's comes over RMI from its unit proxy, hence Serializable. */
public interface UnitConnection extends Serializable {
	/** A new, not yet initialized unit for this connection. */
	public DentalUnit getDentalUnit() throws IOException;
}
