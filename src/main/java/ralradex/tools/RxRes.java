/*
 * Gives subclasses two lookups that never throw for missing resources: getResBundle logs and
 * returns null, and getResString logs and returns the key. A missing translation therefore shows
 * the key name instead of failing. Bundles load for Locale.getDefault, so changing the default and
 * calling a subclass's reload switches the language.
 */
package ralradex.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the string resource classes. A subclass fills its static fields in reload() with
 * getResString(getResBundle(its bundle name), key).
 */
public class RxRes
{
	protected RxRes()
	{
	}

	/** The locale of the user interface texts. */
	public static Locale getLocale()
	{
		return Locale.getDefault();
	}

	/** The bundle in the user interface locale, null (and logged) when it does not ship. */
	protected static ResourceBundle getResBundle(String baseName)
	{
		try {
			return ResourceBundle.getBundle(baseName, getLocale());
		}
		catch (MissingResourceException e) {
			RxLogWriter.writeLogMsg("RxRes: missing resource bundle " + baseName);
			return null;
		}
	}

	/** The text of the key; the key itself when the bundle or the key is missing. */
	protected static String getResString(ResourceBundle bundle, String key)
	{
		// containsKey also searches parent bundles, so a key missing from a language file falls
		// back to the base file before the key name is used.
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		RxLogWriter.writeLogMsg("RxRes: missing resource string " + key);
		return key;
	}
}
