/*
 * A single static map shared by all callers and filled once when the class loads; constructing an
 * instance adds nothing.
 */
package romexis_lib_imaging.types;

import java.util.Hashtable;

/**
 * Names of the sensor driver's parameters: the SmartPan programs (parameter 1000) and the name of
 * the study template each of them fills.
 */
public class DidapiParams {
	public static final Hashtable<Integer, String> m_SmartPanModes = new Hashtable<Integer, String>();

	static {
		m_SmartPanModes.put(5000, "SmartPan + TMJ");
		m_SmartPanModes.put(5001, "SmartPan");
	}

	public DidapiParams() {
	}
}
