package belsatec.imodule;

import garrerex.DentalUnit;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Callbacks the application sends to listeners registered through IRxApplication.addAppListener.
 */
public interface IRxAppListener {
	public void patientChanged(CPatient patient);
	public void userChanged(CUser user);
	public void moduleChanged(String moduleName);
	
	/* 
	 * if a dental unit is connected then this method gets the DentalUnit object
	 * */
	public void dentalUnitConnected(DentalUnit dentalUnit);
}
