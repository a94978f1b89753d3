/*
 * Callback interface whose single method receives the newly selected patient.
 */
package romexis_lib_resource.iclient;

import romexis_lib_resource.types.CPatient;

/**
 * Told when the application's patient changes.
 */
public interface IPatientChangedListener {
	public void patientChanged(CPatient cpatient);
}
