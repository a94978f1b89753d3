package vallanix.monitoring.device_graphics;

import java.util.LinkedList;

import garrerex.DentalUnitSettings;

import romexis_lib_resource.types.CUnitSett;

public interface IControlPanelListener {

    /**
     * Save the unit settings if requested
     *
     * @param DentalUnitSettings user settings
     * @param DentalUnitSettings configuration settings
     */
    public void saveUserSettings(DentalUnitSettings unitsett, DentalUnitSettings configsett);

    /**
     * Returning null makes the control panel skip the settings menu; an empty list shows only its
     * heading.
     */
    public LinkedList<CUnitSett> getUserSettings();

    public void deleteUserSetting(CUnitSett m_settingsToDelete);

    public void saveSuctionCleaning();

}
