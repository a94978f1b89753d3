/*
 * Builds two parallel arrays once, at class load: Locale's ISO codes and, from the static block,
 * each code's English name. Index i matches in both, so "FR" sits beside "France".
 */
package ralradex.res;

import java.util.Locale;

/**
 * ISO 3166 country codes and, at the same index, their English names.
 */
public class ResCountry {
	public static final String[] COUNTRY_CODES = Locale.getISOCountries();
	public static final String[] COUNTRY_STRINGS = new String[COUNTRY_CODES.length];
	static {
		// An empty language with the country code gives a country-only locale, so
		// getDisplayCountry returns just the country name.
		for (int i = 0; i < COUNTRY_CODES.length; i++)
			COUNTRY_STRINGS[i] = new Locale("", COUNTRY_CODES[i]).getDisplayCountry(Locale.ENGLISH);
	}
}
