/*
 * Builds the command line for a launch target from a template that contains placeholders.
 */
package belsatec.types;

import romexis_lib_resource.types.CPatient;

/**
 * Fills the placeholders of a launch target's command line: %PATIENT_ID%, %FIRST_NAME%,
 * %LAST_NAME% with the patient's and %FILE% with the file; without %FILE% the file is appended.
 */
public class CommandLine {

	public static String formatCommandLine(String template, CPatient cpatient, String fileName) {
		String s = fillPatient((template == null) ? "" : template, cpatient);
		// Example: "view.exe %FILE% -p %PATIENT_ID%" with "a.dcm" gives "view.exe a.dcm -p " plus
		// the ID; the template "view.exe" gives "view.exe a.dcm", and an empty template gives just
		// the file name after trim.
		return s.contains("%FILE%") ? s.replace("%FILE%", fileName) : (s + " " + fileName).trim();
	}

	/** The patient's values in place of %PATIENT_ID%, %FIRST_NAME% and %LAST_NAME%; a null patient changes nothing. */
	public static String fillPatient(String s, CPatient cpatient) {
		if (cpatient == null)
			return s;
		return s.replace("%PATIENT_ID%", String.valueOf(cpatient.getExternalID()))
				.replace("%FIRST_NAME%", String.valueOf(cpatient.getFirstName()))
				.replace("%LAST_NAME%", String.valueOf(cpatient.getLastName()));
	}
}
