/*
 * Interface through which imaging modules reach the dental record's imaging services and their
 * overview panel.
 */
package romexis_client_dr.ui;

/**
 * The dental record as the imaging modules see it: its imaging part shows an overview of its own.
 */
public interface DentalRecord {
	public DRImagingServices getDRImaginServices();

	public interface DRImagingServices {
		/** The overview panel the dental record shows, or null. */
		public Object getOverview();
	}
}
