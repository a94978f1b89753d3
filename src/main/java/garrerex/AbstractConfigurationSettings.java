/*
 * Base for a dental unit's configuration settings. It keeps the unit type and firmware version
 * given to the constructor and always reports settings type 3.
 */
package garrerex;

public abstract class AbstractConfigurationSettings implements DentalUnitSettings {
protected int m_unitType = 0;
protected String m_firmwareVer;  

protected AbstractConfigurationSettings(int unitType,String firmwareVer) {
   m_firmwareVer = firmwareVer;
   m_unitType = unitType;
}

/**
 * Configuration settings type.
 **/
public int getSettingsType() {
   return 3;
}

public int getUnitType() {
   return this.m_unitType;
}

public String getFirmwareVersion() {
   return this.m_firmwareVer;
}

}
