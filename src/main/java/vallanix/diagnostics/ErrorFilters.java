/*
 * Supplies the diagnostic log's filter names in display order and a map from each name to the
 * diagnostic codes it admits. The four fixed filters come first, then the code groups. The
 * all-events, waterline-cleaning and help filters map to empty lists, and the all-diagnostics
 * filter and each group map to ranges of codes.
 */
package vallanix.diagnostics;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The event filters of the diagnostic log by name. All, waterline cleaning and help events filter
 * by event type and have no codes; the others list the diagnostic codes they admit: every code,
 * or the codes of one Sovereign code group (thousands).
 */
public class ErrorFilters {
	public static final String STR_ALL = "All events";
	public static final String STR_ERROR_ALL = "All diagnostic events";
	public static final String STR_WC_EVENTS = "Waterline cleaning events";
	public static final String STR_HELP_EVENTS = "Help events";
	private static final String[] GROUPS = { "Panel and buttons", "Instruments", "Software", "Water and air", "Movement", "Cleaning" };
	/** codes of the compact unit go up to 4096 + 9999 */
	private static final int MAX_CODE = 14095;

	public static String[] getAllFilterNames() {
		// Fixed names take indexes 0 to 3, and GROUPS[i] lands at index 4 + i.
		String[] names = new String[GROUPS.length + 4];
		names[0] = STR_ALL;
		names[1] = STR_ERROR_ALL;
		names[2] = STR_WC_EVENTS;
		names[3] = STR_HELP_EVENTS;
		System.arraycopy(GROUPS, 0, names, 4, GROUPS.length);
		return names;
	}

	public static Hashtable<String, LinkedList<Integer>> getAllFilters() {
		Hashtable<String, LinkedList<Integer>> filters = new Hashtable<String, LinkedList<Integer>>();
		filters.put(STR_ALL, new LinkedList<Integer>());
		filters.put(STR_WC_EVENTS, new LinkedList<Integer>());
		filters.put(STR_HELP_EVENTS, new LinkedList<Integer>());
		// 0 through 14095 inclusive, so 14096 codes.
		filters.put(STR_ERROR_ALL, codes(0, MAX_CODE));
		for (int i = 0; i < GROUPS.length; i++)
			filters.put(GROUPS[i], codes((i + 1) * 1000 + 1, (i + 1) * 1000 + 999));
		return filters;
	}

	private static LinkedList<Integer> codes(int first, int last) {
		LinkedList<Integer> retList = new LinkedList<Integer>();
		// Both ends are inclusive; a first greater than last gives an empty list.
		for (int code = first; code <= last; code++)
			retList.add(code);
		return retList;
	}
}
