/*
 * Base for a dental unit's user settings. It holds the unit type and firmware version passed to
 * the constructor and always reports settings type 1.
 */
package garrerex;

public abstract class AbstractUserSettings implements DentalUnitSettings {
protected int m_unitType = 0;
protected String m_firmwareVer;

protected AbstractUserSettings(int unitType,String firmwareVer) {
   m_firmwareVer = firmwareVer;
   m_unitType = unitType;
}

/**
 * User settings type.
 **/
public int getSettingsType() {
   return 1;
}

public int getUnitType() {
   return this.m_unitType;
}

public String getFirmwareVersion() {
   return this.m_firmwareVer;
}

}
