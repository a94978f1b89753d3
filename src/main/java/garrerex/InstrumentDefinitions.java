/*
 * Static tables, built once when the class loads, map each instrument code to a display name and a
 * type number; lookups of unlisted codes give null or 0.
 */
package garrerex;

import java.util.Set;
import java.util.TreeMap;

/**
 * Names and types of the instrument codes (compact unit codes below 100, Sovereign codes from 100).
 * Types: 1 micromotor, 5 turbine, 7 scaler, 8 curing light, 10 intraoral camera, 11 syringe.
 */
public class InstrumentDefinitions {
	private static final TreeMap<Integer, String> s_Names = new TreeMap<Integer, String>();
	private static final TreeMap<Integer, Integer> s_Types = new TreeMap<Integer, Integer>();

	static {
		define(1, "Micromotor", 1, 2, 3, 4, 21, 22, 24, 100, 108, 111, 114, 115, 117, 118, 120, 122);
		define(1, "Surgical micromotor", 23);
		define(1, "Implant motor", 121);
		define(5, "Turbine", 6, 7, 8, 9, 11, 105, 113);
		define(7, "Scaler", 15, 16, 18, 101, 106, 107, 119, 123, 124);
		define(8, "Curing light", 10, 14, 17, 104);
		define(10, "Intraoral camera", 109, 110);
		define(11, "Syringe", 102, 116, 125);
		define(11, "Warm syringe with light", 103);
	}

	/**
	 * Gives every listed code the same name and type; a code passed twice would keep the entries
	 * of the later call.
	 */
	private static void define(int type, String name, int... codes) {
		for (int code : codes) {
			s_Names.put(code, name);
			s_Types.put(code, type);
		}
	}

	/** Null for an unknown code. */
	public static String getName(int code) {
		return s_Names.get(code);
	}

	/** 0 for an unknown code. */
	public static int getTypeId(int code) {
		Integer type = s_Types.get(code);
		return type != null ? type : 0;
	}

	public static Set<Integer> getAllInstrumentCodes() {
		// A sorted live view of the name table's keys, so codes come in ascending order and
		// callers must not remove from it.
		return s_Names.keySet();
	}
}
