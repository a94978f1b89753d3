/*
 * One call hands the receiver all the picked patients together as a single list.
 */
package vallanix.patient;

import java.util.LinkedList;

import romexis_lib_resource.types.CPatient;

/**
 * Receives the patients picked in a patient selection dialog.
 */
public interface IPatientSelection {
	public void processPatientSelection(LinkedList<CPatient> selected);
}
