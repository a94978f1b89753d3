/*
 * No-op IRxAppListener, so a listener can extend it and override only the events it cares about.
 */
package belsatec.imodule;

import garrerex.DentalUnit;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class RxAppListenerAdapter implements IRxAppListener {

	@Override
	public void patientChanged(CPatient patient) {
	}

	@Override
	public void userChanged(CUser user) {
	}

	@Override
	public void moduleChanged(String moduleName) {
	}

	/**
	 * modules can ignore this call
	 */
	@Override
	public void dentalUnitConnected(DentalUnit dentalUnit) {
	}
	
	
	
}
