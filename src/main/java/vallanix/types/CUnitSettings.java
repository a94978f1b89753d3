/*
 * Wraps a stored UnitSettings record and gives display-ready values plus a global-or-user flag.
 * Conversion to the DentalUnitUserSettings form goes through UnitSettingsConverter. It returns
 * null when the record is null or the conversion fails, and a failure is logged. The flag lives in
 * the record's setting index: 9999 means global and 0 means a single user's setting.
 */
package vallanix.types;

import garrerex.DentalUnitUserSettings;

import vallanix.tools.UnitSettingsConverter;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_resource.typesg.UnitSettings;

/**
 * CUnitSettings wraps main UnitSettings object parameters and operations.
 */
public class CUnitSettings {
    
    public static final int INDEX_USER_SETTING = 0;     // setting of one user
    public static final int INDEX_GLOBAL_SETTING = 9999;// global setting
    
    private UnitSettings m_unitSettings;
    
    public CUnitSettings(UnitSettings unitSettings) {
        this.m_unitSettings = unitSettings;
    }
    
    /**
     * Get the DentalUnitUserSettings object that the garrerex interface requires
     * from the UnitSettings object.
     */
    public DentalUnitUserSettings getGarrerexSettings() {
        DentalUnitUserSettings garrerexSettings = null;
        try {
            if (m_unitSettings != null) {
                garrerexSettings = UnitSettingsConverter.fromRxLibToGarrerexSettings(m_unitSettings);
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("CUnitSettings: getGarrerexSettings: Failed to convert settings to pmuapisettings", e);
        }
        return garrerexSettings;
    }
    
    public UnitSettings getUnitSettings() {
        return this.m_unitSettings;
    }
    
    public int getUserId() {
        // -1 is returned when no settings are wrapped.
        int id = -1;
        if (m_unitSettings != null) {
            id = m_unitSettings.getPersonID();
        }
        return id;
    }
    
    public String getName() {
        // Unlike getUserId and getGarrerexSettings, this and the getters below expect the wrapped
        // settings to be non-null.
        String name = m_unitSettings.getSettingName();
        if (name == null) {
            name = "Not Named";
        }
        return name;
    }
    
    public String getUpdatedDateTime() {
        int date = m_unitSettings.getUpdatedDate();
        int time = m_unitSettings.getUpdatedTime();
        // The integer date and time are first joined into one long, which is then formatted as a
        // single string.
        long dateTime = RxTimeTools.dateTimeToLong(date, time);
        
        return RxTimeTools.formatDateTime(dateTime, " ");
    }
    
    public String getFirmwareVer() {
        String ver = m_unitSettings.getFirmwareVer();
        if (ver == null) {
            ver = "?.?.?.?";
        }
        return ver;
    }
    
    public boolean isGlobal() {
        // Any index other than 9999 counts as not global, including values other than 0.
        if (m_unitSettings.getSettingIndex() == INDEX_GLOBAL_SETTING) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes into the wrapped record itself, so anyone holding the same UnitSettings, for example
     * through getUnitSettings, sees the change.
     */
    public void setToGlobal(boolean global) {
        if (global) {
            m_unitSettings.setSettingIndex(INDEX_GLOBAL_SETTING);
        } else {
            m_unitSettings.setSettingIndex(INDEX_USER_SETTING);
        }
    }
}
