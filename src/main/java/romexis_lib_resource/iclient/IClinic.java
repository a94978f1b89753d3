package romexis_lib_resource.iclient;

/** The clinic-care module as its panels see it. */
public interface IClinic {
	/** Shows the diagnostic log of the device; filter 0 all events, 1 diagnostic events, 2 waterline cleanings. */
	public void viewDiagnosticLog(int deviceID, int filter);
}
