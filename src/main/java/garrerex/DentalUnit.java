/*
 * Common contract for every unit type, covering versions, key presses, positions, display,
 * settings blocks, parameters, consoles and event listeners. A unit comes from
 * UnitConnection.getDentalUnit not yet initialized, so initialize with that connection must come
 * before anything else. After that, value changes reach registered listeners as DentalUnitEvent
 * objects, and postUpdateEvents sends the full state with each event marked as an update.
 */
package garrerex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import beltalio.UIFactory;

/**
 * A connected dental unit. Units travel over RMI as event sources, hence Serializable.
 */
public interface DentalUnit extends Serializable {
	public void initialize(UnitConnection connection);
	public int getUnitType();
	public void closeConnection() throws IOException;
	public String getProxyVersion();
	public String getClientVersion();
	public String getBootloaderVersion();
	public boolean pressKey(int key, int time);
	public void releaseKey();
	public int[] getHeadrestPosition();
	public int[] getHeadrestJointPosition();
	public int[] getMotorLightPosition();
	public int[] getMotorLightJointPosition();
	public byte[] getDisplayData();
	public Set<Integer> getDisplayIndicators();
	/**
	 * Progress goes to the listener, and a false return from it aborts the transfer.
	 */
	public void updateUnitFirmware(InputStream firmware, FirmwareUpdateListener listener) throws IOException;
	/** Sends every current value to the listeners as update events. */
	public void postUpdateEvents();
	public String getFirmwareVersion();
	public boolean isFirmwareCompatible(InputStream software);
	public void lockUnit();
	public void releaseUnitLock();
	public void setDefaultLockState(int lockState);
	public int getDefaultLockState();
	public void addEventListener(DentalUnitEventListener listener);
	public void removeEventListener(DentalUnitEventListener listener);
	public void removeAlllEventListeners();
	public Map<Integer, Integer> getConfiguration();
	public int getParameter(int parameterName);
	public void setParameter(int parameterName, int value);
	public Map<Integer, ParameterInfo> getParameterList();
	/**
	 * code is an instrument code as InstrumentDefinitions lists them.
	 */
	public Map<Integer, ParameterInfo> getInstrumentParameterList(int code);
	public ParameterInfo getParameterInfo(ParameterName name);
	public int getInstrumentHistorySize();
	public int getInstrumentHistoryByPos(int pos);
	public int getInstrumentParameter(int histIndx, int param);
	public void setInstrumentParameter(int histIndx, ParameterName param, int value);
	/**
	 * Settings types match DentalUnitSettings.getSettingsType: 1 for user, 3 for configuration.
	 */
	public DentalUnitSettings getUserSettings();
	public void setUserSettings(DentalUnitSettings settings) throws Exception;
	public DentalUnitSettings getConfigurationSettings();
	public void setConfigurationSettings(DentalUnitSettings settings) throws Exception;
	public void setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings) throws Exception;
	public DentalUnitSettings getCalibrationSettings();
	public void setCalibrationSettings(DentalUnitSettings settings) throws Exception;
	public String getUnitName();
	public String getUnitAddress();
	public String getInstrumentName(int code);
	public UnitDebugMessage getDebugMessage();
	/** Null when the unit offers no UI. */
	public UIFactory getUIFactory();
	/**
	 * Each console answers only for its own slot range, so a caller looking for a slot asks
	 * containSlotId on each console.
	 */
	public InstrumentConsole[] getInstrConsoles();
	public InstrumentConsole getMainInstrConsole();
}
