/*
 * Keeps workstation settings in one static table keyed by setting number, so every instance and
 * every static caller sees the same values. setSetting fills the table, and the getters read it
 * with fallbacks for a missing setting or a missing string. Only getDefaultClientAeTitle needs an
 * instance.
 */
package ralradex.types;

import java.util.Hashtable;

import ralradex.typesg.LocalSetting;

/**
 * The settings of this workstation by key, each with an int and a string value. The values are
 * shared by all instances; DbTools stores a changed setting here with setSetting.
 */
public class CLocalSettings
{
	/**
	 * Hashtable is synchronized, so settings may be set and read from different threads. A later
	 * setSetting for the same key replaces the earlier value.
	 */
	private static final Hashtable<Integer, LocalSetting>	s_Settings	= new Hashtable<Integer, LocalSetting>();

	public static void setSetting(int key, LocalSetting setting)
	{
		s_Settings.put(key, setting);
	}

	/** The int value, 0 when the setting is not set. */
	public static int getIntVal(int key)
	{
		return getIntVal(key, 0);
	}

	public static int getIntVal(int key, int defaultValue)
	{
		LocalSetting setting = s_Settings.get(key);
		return setting != null ? setting.getIntValue() : defaultValue;
	}

	/** The string value, null when the setting or its string is not set. */
	public static String getStringVal(int key)
	{
		return getStringVal(key, null);
	}

	public static String getStringVal(int key, String defaultValue)
	{
		LocalSetting setting = s_Settings.get(key);
		// A setting whose string is null counts as unset here and gives the default, even though
		// its int may be set.
		return setting != null && setting.getStringValue() != null ? setting.getStringValue() : defaultValue;
	}

	/** The string value; with emptyAsNull an empty string reads as null. */
	public static String getStringVal(int key, boolean emptyAsNull)
	{
		String value = getStringVal(key);
		// Builds on the one-argument getter, so a missing setting also gives null.
		return emptyAsNull && value != null && value.length() == 0 ? null : value;
	}

	/** The DICOM AE title this workstation uses by default: "RX" and the device id. */
	public String getDefaultClientAeTitle(int deviceID)
	{
		// Device id 12 gives "RX12". The settings table is not consulted.
		return "RX" + deviceID;
	}
}
