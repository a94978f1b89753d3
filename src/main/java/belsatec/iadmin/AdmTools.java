/*
 * Static helpers for the admin screens. They keep group and clinic lists fetched from the resource
 * proxy in static caches, and they turn Swing input into GlobalSetting objects. getCGroups and
 * getClinics fetch only while their cache is null, and the setters replace the caches directly.
 * getGroupNames reads only the group cache, so getCGroups or setGroups must run first. Each
 * settings builder looks up the existing entry by key with getSetting, then puts the new value on
 * a new object built from that entry, or on a fresh keyed one. The result is marked clean when the
 * value is unchanged.
 */
package belsatec.iadmin;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.typesg.GlobalSetting;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CGroup;
import romexis_lib_resource.typesg.Clinic;

public class AdmTools {
	
	/**
	 * Group cache shared by all callers through the static field; null means not loaded yet.
	 */
	static LinkedList<CGroup> m_CGroups = null;
	static LinkedList<Clinic> m_Clinics = null;
	
	private AdmTools()
	{
		
	}
	
	/**
	 * On failure this prints the stack trace, shows the exception message in an error dialog and
	 * returns the still-null cache, so the next call tries again.
	 */
	public static LinkedList<CGroup> getCGroups(Component parentComponent, IResourceProxy resourceProxy)
	{
		
		if (m_CGroups == null){
			try {
				m_CGroups = resourceProxy.selectCGroups();
			} catch (Exception ex) {
				String strCaption = RxText.T_ERR_DB;
				ex.printStackTrace();
				JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
			}
		}
		return m_CGroups;
	}
	
	/**
	 * Replaces the cache outright; passing null makes the next getCGroups fetch from the server
	 * again.
	 */
	public static void setGroups(LinkedList<CGroup> cgroups)
	{
		m_CGroups = cgroups;
	}
	
	/**
	 * Names come out in list order. This returns null rather than an empty array when the cache is
	 * null or empty, and it never fetches.
	 */
	public static String[] getGroupNames()
	{
		if (m_CGroups != null && !m_CGroups.isEmpty()){
			int n = 0;
			String[] groupNames = new String[m_CGroups.size()];
			for (CGroup cgroup : m_CGroups){
				groupNames[n] = cgroup.getGroup().getGroupName();
				n++;
			}
			return groupNames;
		}
		return null;
	}
	
	/*
	 * Gets the clinics from the Resource Server.
	 * The result is cached after the first successful call.
	 */
	public static LinkedList<Clinic> getClinics(Component parentComponent, IResourceProxy resourceProxy)
	{
				
		if (m_Clinics == null){
			try {
				m_Clinics = resourceProxy.selectClinics(null);
			} catch (Exception ex) {
				String strCaption = RxText.T_ERR_DB;
				ex.printStackTrace();
				JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
				// The cache stays null after a failure, so a later call retries the fetch.
				return null;
			}
		}
		return m_Clinics;
	}
	
	/*
	 * Sets (all) the clinics
	 */
	public static void setClinics(LinkedList<Clinic> clinics)
	{
		// Passing null clears the cache, so the next getClinics fetches again.
		m_Clinics = clinics;
	}
	
	/**
	 * Maps the selected button index into values: with three buttons, values {10,20,30} and the
	 * second button selected, index 1 gives value 20. An index outside values yields a new
	 * GlobalSetting with no key set.
	 */
	public static GlobalSetting getRbSetting(JRadioButton[] rbuttons, int key, int[] values, LinkedList old_settings)
	{
		int oldValue = -1;
		int value = -1;
		int index = UITools.getSelectedRadioButton(rbuttons);
		GlobalSetting gs = null;
		
		if (index >= 0 && index < values.length){
			value = values[index];
			gs = getNewSettingGN(key, value, old_settings);
		}else{
			gs = new GlobalSetting();
		}
		return gs;
	}
	
	/**
	 * The button index itself is stored as the value, so the order of rbuttons defines the stored
	 * numbers.
	 */
	public static GlobalSetting getRbSetting(JRadioButton[] rbuttons, int key, LinkedList old_settings)
	{
		int value = UITools.getSelectedRadioButton(rbuttons);
		return getNewSettingGN(key, value, old_settings);
	}
	
	/**
	 * Any parse failure, such as letters or a null text, is caught and stores 0.
	 */
	public static GlobalSetting getTextFieldSettingD(int key, JTextField field, LinkedList<GlobalSetting> old_settings)
	{
		double value = 0;
		
		try{
			value = Double.parseDouble(field.getText());
		}catch(Exception ex){
			; // set default value = 0
		}
		return getNewSettingGD(key, value, old_settings);
	}
	
	/**
	 * The stored entry itself does not receive the new value. A missing key starts old_value at
	 * -1, and doubles are compared with ==, so an old 2.5 and a new 2.5 give a clean setting,
	 * while 3.0 does not.
	 */
	public static GlobalSetting getNewSettingGD(int key, double value, LinkedList<GlobalSetting> old_settings)
	{
		double old_value = -1;
		GlobalSetting gn = getSetting(old_settings, key);
		if (gn != null){
			old_value = gn.getDoubleValue();
			gn = new GlobalSetting(gn);
		}else{
			gn = new GlobalSetting();
			gn.setSKey(key);
		}
		gn.setDoubleValue(value);
		if (value == old_value)
			gn.setClean();
		return gn;
	}
	
	public static GlobalSetting getTextFieldSetting(int key, JTextField field, LinkedList<GlobalSetting> old_settingsGN)
	{
		int value = 0;
		
		try{
			value = Integer.parseInt(field.getText());
		}catch(Exception ex){
			; // set default value = 0
		}
		return getNewSettingGN(key, value, old_settingsGN);
	}
	
	/**
	 * A new key given value -1 matches the starting old_value and is therefore marked clean.
	 */
	public static GlobalSetting getNewSettingGN(int key, int value, LinkedList<GlobalSetting> old_settings)
	{
		int old_value = -1;
		GlobalSetting gn = getSetting(old_settings, key);
		if (gn != null){
			old_value = gn.getIntValue();
			gn = new GlobalSetting(gn);
		}else{
			gn = new GlobalSetting();
			gn.setSKey(key);
		}
		gn.setIntValue(value);
		if (value == old_value)
			gn.setClean();
		return gn;
	}
	
	/**
	 * value must be non-null, because equals is called on it.
	 */
	public static GlobalSetting getNewSettingGS(int key, String value, LinkedList<GlobalSetting> old_settings)
	{
		String old_value = "";
		GlobalSetting gn = getSetting(old_settings, key);
		if (gn != null){
			old_value = gn.getStringValue();
			gn = new GlobalSetting(gn);
		}else{
			gn = new GlobalSetting();
			gn.setSKey(key);
		}
		gn.setStringValue(value);
		if (value.equals(old_value))
			gn.setClean();
		return gn;
	}
	
	/**
	 * A linear scan that returns the first entry with the key, not a copy. A null settings list
	 * throws NullPointerException.
	 */
	public static GlobalSetting getSetting(LinkedList<GlobalSetting> settings, int key)
	{
		for (GlobalSetting gs : settings){
			if (gs.getSKey() == key)
				return gs;
		}
		return null;
	}
	
	/**
	 * -1 cannot be told apart from a stored -1; the overload that takes a default avoids that.
	 */
	public static int getSettingsGNValue(LinkedList<GlobalSetting> settings, int key)
	{
		GlobalSetting gs = getSetting(settings, key);

		if (gs == null)
			return -1;

		return gs.getIntValue();
	}
	
	public static int getSettingsGNValue(LinkedList<GlobalSetting> settings, int key, int defaultValue)
	{
		GlobalSetting gs = getSetting(settings, key);

		if (gs == null)
			return defaultValue;

		return gs.getIntValue();
	}
	
	public static double getSettingsGDValue(LinkedList<GlobalSetting> settings, int key, double defaultValue)
	{
		GlobalSetting gs = getSetting(settings, key);

		if (gs == null)
			return defaultValue;

		return gs.getDoubleValue();
	}
	
	public static String getSettingsGSValue(LinkedList<GlobalSetting> settings, int key)
	{
		GlobalSetting gs = getSetting(settings, key);

		if (gs == null)
			return "";

		return gs.getStringValue();
	}
}
