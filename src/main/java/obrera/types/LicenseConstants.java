/*
 * Holds the display names of the licensed software, looked up by array index.
 */
package obrera.types;

/**
 * Software names, indexed by the license software ID (the index FeatureCode.values takes).
 */
public class LicenseConstants {
	public static final String[] SOFTWARE_ARRAY = { "Imaging", "Clinic Care", "Viewer", "Demo" };
}
