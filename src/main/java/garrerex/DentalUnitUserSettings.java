/*
 * Serializable holder for one person's unit settings: fixed-size byte blocks per settings area,
 * plus unit type, person id, setting index and mainboard software version. Each setter copies the
 * caller's bytes through copyData into the block the object already owns, so the incoming array
 * must have exactly that block's length. Each getter hands back the internal array itself, so
 * writing to a returned array changes the stored settings.
 */
package garrerex;

import java.io.Serializable;

public class DentalUnitUserSettings implements Serializable {
private int m_unitType = 0;
/**
 * These sizes are the only lengths copyData will accept for each setter; for example
 * setChairPositionSettings needs exactly 36 bytes and setCupMiscParams exactly 76.
 */
private byte[] m_cupMiscParamsEepromData = new byte[76];
private byte[] m_InstrEEPROMSettings = new byte[80];
private byte[] m_instrPositionData = new byte[8];
private byte[] m_UBC_ChairPositionData = new byte[108];
private byte[] m_ChairPositionData = new byte[36];
private byte[] m_BienAirPreset = new byte[60];
private byte[] m_opLightData = new byte[6];
/**
 * Placeholder returned until setMainboardSWVersion receives a non-null string.
 */
private String m_MainboardSwVersion = "?.?.?.?.?";
private int m_personID = 0;
private int m_settingIndex = 0;

public DentalUnitUserSettings() {
   
}

public DentalUnitUserSettings(int unitType) {
   this.setUnitType(unitType);
}

// only the compact unit types (1 and 2) are accepted, anything else becomes 0
public void setUnitType(int unitType) {
   if(unitType == 1 || unitType == 2) {
      this.m_unitType = unitType;
   }
   else {
      this.m_unitType = 0;
   }
}

public int getUnitType() {
   return this.m_unitType;
}

public void setPersonID(int id) {
   this.m_personID = id;
}

public int getPersonID() {
   return this.m_personID;
}

public void setSettingIndex(int index) {
   this.m_settingIndex = index;
}

public int getSettingIndex() {
   return this.m_settingIndex;
}


public void setMainboardSWVersion(String version) {
   // A null version is ignored, so the previous value is kept rather than cleared.
   if (version != null) {
      m_MainboardSwVersion = version;
   }
}

public String getMainboardSWVersion() {
   return this.m_MainboardSwVersion;
}

public void setChairPositionSettings(byte[] settings) throws Exception {
   // A null block is reallocated at its declared size before copying, so copyData's
   // null-destination check is not reached from this setter.
   if (m_ChairPositionData == null)
      m_ChairPositionData = new byte[36];
   this.copyData(m_ChairPositionData,settings);
}

public byte[] getChairPositionSettings() {
   // Returns the live internal array, not a copy.
   return m_ChairPositionData;
}

public void set_UBC_ChairPositionSettings(byte[] settings) throws Exception {
   if (m_UBC_ChairPositionData == null)
      m_UBC_ChairPositionData = new byte[108];
   this.copyData(m_UBC_ChairPositionData,settings);
}

public byte[] get_UBC_ChairPositionSettings() {
   return m_UBC_ChairPositionData;
}

public void setInstrumentSettings(byte[] settings) throws Exception {
   if (m_InstrEEPROMSettings == null)
      m_InstrEEPROMSettings = new byte[80];
   this.copyData(m_InstrEEPROMSettings,settings);
}

public byte[] getInstrumentSettings() {
   return m_InstrEEPROMSettings;
}

public void setOpLightSettings(byte[] settings) throws Exception {
   if (m_opLightData == null)
      m_opLightData = new byte[80];
   this.copyData(m_opLightData,settings);
}

public byte[] getOpLightSettings() {
   return m_opLightData;
}

public void setInstrumentPositionSettings(byte[] settings) throws Exception {
   if (m_instrPositionData == null)
      m_instrPositionData = new byte[8];
   this.copyData(m_instrPositionData,settings);
}

public byte[] getInstrumentPositionSettings() {
   return m_instrPositionData;
}

public void setBAMXSettings(byte[] settings) throws Exception {
   if (m_BienAirPreset == null)
      m_BienAirPreset = new byte[60];
   this.copyData(m_BienAirPreset,settings);
}

public byte[] getBAMXSettings() {
   return m_BienAirPreset;
}

public void setCupMiscParams(byte[] settings) throws Exception {
   if (m_cupMiscParamsEepromData == null)
      m_cupMiscParamsEepromData = new byte[76];
   this.copyData(m_cupMiscParamsEepromData,settings);
}

public byte[] getCupMiscParams() {
   return m_cupMiscParamsEepromData;
}

/**
 * All three checks run before any byte is written, so on a null source, null destination or length
 * mismatch an Exception is thrown and the destination keeps its old contents. Example: passing 35
 * bytes to a 36-byte block fails with a message naming 36.
 */
private void copyData(byte[] dest, byte[] source) throws Exception {
   if (source == null)
      throw new Exception("Source array is null");
   if (dest == null)
      throw new Exception("Destination array is null! Bug in GARREREX?");
   if (source.length != dest.length)
      throw new Exception("Array size wrong. correct size is " + dest.length);
   for (int i = 0; i < dest.length; i++) {
      dest[i] = source[i];
   }
}

}
