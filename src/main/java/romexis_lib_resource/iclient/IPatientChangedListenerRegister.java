/*
 * Add and remove pair for IPatientChangedListener objects that receive patient changes.
 */
package romexis_lib_resource.iclient;

/**
 * Keeps the listeners told of patient changes.
 */
public interface IPatientChangedListenerRegister {
	public void addPatientChangedListener(IPatientChangedListener listener);
	public void removePatientChangedListener(IPatientChangedListener listener);
}
