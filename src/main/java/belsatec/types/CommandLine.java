package belsatec.types;

import romexis_lib_resource.types.CPatient;

/**
 * Fills the placeholders of a launch target's command line: %PATIENT_ID%, %FIRST_NAME%,
 * %LAST_NAME% with the patient's and %FILE% with the file; without %FILE% the file is appended.
 */
public class CommandLine {

	public static String formatCommandLine(String template, CPatient cpatient, String fileName) {
		String s = (template == null) ? "" : template;
		if (cpatient != null) {
			s = s.replace("%PATIENT_ID%", String.valueOf(cpatient.getExternalID()))
					.replace("%FIRST_NAME%", String.valueOf(cpatient.getFirstName()))
					.replace("%LAST_NAME%", String.valueOf(cpatient.getLastName()));
		}
		return s.contains("%FILE%") ? s.replace("%FILE%", fileName) : (s + " " + fileName).trim();
	}
}
