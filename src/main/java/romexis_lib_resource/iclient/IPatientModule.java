/*
 * Service interface that takes the current patient and user, reports whether a patient is needed,
 * and activates the module.
 */
package romexis_lib_resource.iclient;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * The patient module as a service: application wide patient selection.
 */
public interface IPatientModule {
	public void setPatient(CPatient cpatient);
	public boolean needsPatient();
	public void setUser(CUser cuser);
	public void activatePatientModule();
}
