/*
 * Loads one properties table when the class is first used and answers text lookups from it by
 * prefix and code. A missing or unreadable resource leaves the table empty, so every lookup
 * returns null instead of failing.
 */
package garrerex;

import java.io.InputStream;
import java.util.Properties;

/**
 * Texts of the compact unit's diagnostic, help, flush status and service mode codes, read from
 * CompactUnitDiagnosticCodes.properties beside this class (keys diag.N, help.N, flush.N,
 * service.N). Null for a code without a text.
 */
class PlanmecaCompactUnitDiagnosticCodes {
	private static final Properties s_Texts = new Properties();

	static {
		try (InputStream in = PlanmecaCompactUnitDiagnosticCodes.class.getResourceAsStream("CompactUnitDiagnosticCodes.properties")) {
			if (in != null)
				s_Texts.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds keys such as diag.12; with html set, line breaks become br tags inside an html
	 * wrapper so that multi-line text displays in HTML-aware components.
	 */
	private static String get(String key, int code, boolean html) {
		String t = s_Texts.getProperty(key + "." + code);
		if (t != null && html)
			t = "<html>" + t.replace("\n", "<br>") + "</html>";
		return t;
	}

	static String getDiagnosticText(int code, boolean html) { return get("diag", code, html); }
	static String getHelpText(int code, boolean html) { return get("help", code, html); }
	static String getServiceModeText(int code, boolean html) { return get("service", code, html); }
	static String getFlushStatusText(int code) { return get("flush", code, false); }
}
