package vallanix.monitoring;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;

import belsatec.uikit.PanelFactory;

import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;

import romexis_lib_resource.types.CUnitSett;

/**
 * Wraps one dental unit for firmware updates and settings transfers over GARREREX. It also listens
 * to its own transfers: firmware progress arrives in updateProgressed, settings results in
 * eventReceived.
 */
public class UpdatableUnit implements FirmwareUpdateListener, DentalUnitEventListener {

    protected int m_UnitID;
    protected String m_Version;
    protected String m_Name;
    protected int m_ColorIndex;
    private boolean m_isSelected = false;
    //GARREREX params
    protected int m_RoomID = 0;
    /**
     * Default port for units built with the constructors that take no address or port.
     */
    protected int m_Port = 6811;
    protected String m_IP;
    protected DentalUnit m_GarrerexUnit;
    protected ISettingsTransferListener m_settingsTransferListener;
    protected IFirmwareTransferListener m_firmwareTransferListener;
    /**
     * The two negative states can never equal a unit event code, while FAILED and SUCCESS reuse
     * the event codes 121 and 120 that eventReceived checks for.
     */
    public final static int SETTING_TRANSFER_NOT_ACTIVE = -2;
    public final static int SETTING_TRANSFER_STARTED = -1;
    public final static int SETTING_TRANSFER_FAILED = 121;
    public final static int SETTING_TRANSFER_SUCCESS = 120;
    private int m_settingTransferStatus = SETTING_TRANSFER_NOT_ACTIVE;
    
    //methods and data fields needed for the firmware update
    private JPanel m_ProgressPanel;
    private JProgressBar m_ProgressBar;
    private boolean m_bUpdate = false;
    private boolean m_bCancel = false;

    /**
     * Constructor with parameters
     *
     * @param UnitID
     * @param Name
     * @param Version
     * @param ColorIndex
     */
    public UpdatableUnit(int UnitID, String Name, String Version, int ColorIndex) {
        super();
        m_UnitID = UnitID;
        m_Name = Name;
        m_Version = Version;
        m_ColorIndex = ColorIndex;
    }

    public UpdatableUnit(int UnitID, String Name, String Version, int ColorIndex, boolean selected) {
        super();
        m_UnitID = UnitID;
        m_Name = Name;
        m_Version = Version;
        m_ColorIndex = ColorIndex;
        m_isSelected = selected;
    }

    public UpdatableUnit(int UnitID, String Name, String ipAddr, int port, String Version, int ColorIndex, boolean selected) {
        super();
        m_UnitID = UnitID;
        m_Name = Name;
        m_IP = ipAddr;
        m_Port = port;
        m_Version = Version;
        m_ColorIndex = ColorIndex;
        m_isSelected = selected;
    }

    //return dental unit name
    public String getName() {
        return m_Name;
    }
    
    //return dental unit id
    public int getId(){
        return m_UnitID;
    }
    
    public int getSettingsTransferStatus(){
        return m_settingTransferStatus;
    }
    
    public void setSettingsTransferStatus(int status){
        m_settingTransferStatus = status;
    }
    
    protected void setSelected(boolean bselected){
        m_isSelected = bselected;
    }

    public boolean isSelected(){
        return m_isSelected;
    }
    
    /**
     * Checks if the selected file is a proper firmware update image
     *
     * @param String firmware image file
     * @return boolean
     */
    public boolean acceptFile(String firmware) {
        // Opens a connection to ask the unit about the image. On acceptance the connection stays
        // in m_GarrerexUnit so update() reuses it; on rejection it is closed after the message. Any
        // exception, including a missing file, returns false.
        try {
            InputStream is = new FileInputStream(new File(firmware));
            m_GarrerexUnit = GARREREX.createDentalUnit(GARREREX.getConnection(m_IP, m_Port));
            boolean accept = m_GarrerexUnit.isFirmwareCompatible(is);
            is.close();
            if (accept) {
                return true;
            } else {
                JOptionPane.showMessageDialog(null, DiagResource.E_MSG_FIRMWARE_FILE + " " + m_IP + ":" + m_Port + "  " + m_GarrerexUnit.getUnitName());
                m_GarrerexUnit.closeConnection();
                return false;
            }
        } catch (Exception ex) {
            System.out.println(ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Return the progress bar
     *
     * @return JProgressBar
     */
    public JProgressBar getProgressBar() {
        return m_ProgressBar;
    }

    /**
     * Starts updating the dental unit
     *
     * @param String firmware image file
     * 
     */
    public void update(String firmwareName, IFirmwareTransferListener firwareTransListener) {
        // Replaced on every call; it is told the result once, when the transfer ends.
        m_firmwareTransferListener = firwareTransListener;
        try {
            InputStream is = new FileInputStream(new File(firmwareName));
            //re-create connection and dental unit instance if it doesn't exists or if was closed
            if(m_GarrerexUnit == null)
                m_GarrerexUnit = GARREREX.createDentalUnit(GARREREX.getConnection(m_IP, m_Port));
            // Clear an earlier cancel before starting, otherwise the first progress callback would
            // abort the new transfer.
            m_bCancel = false;
            m_GarrerexUnit.updateUnitFirmware(is, this);
            // Set only after updateUnitFirmware returns; until then cancel() does nothing.
            m_bUpdate = true;
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("UpdatableUnit: update: failed to update dental unit firmware: ", ex);
            ex.printStackTrace();
            // Reports the failure through the normal end-of-transfer path, so the bar turns red
            // and the listener hears success=false. getProgressPanel must have been called first,
            // as this writes to m_ProgressBar.
            updateProgressed(0, 1, "Update Failed: " + ex.getMessage(), false, false);
        }

    }

    /**
     * Whether the unit is in an update process
     *
     * @return boolean
     */
    public boolean isUpdating() {
        return m_bUpdate;
    }

    /**
     * Stops updating the dental unit
     */
    public void cancel() {
        // Cancelling only sets a flag; the transfer stops when the next updateProgressed returns
        // false.
        if (!isUpdating()) {
            return;
        }
        m_bCancel = true;
    }

    /**
     * Returns the progress panel
     *
     * @return JPanel
     */
    public JPanel getProgressPanel() {
        // Builds a new panel and progress bar on every call; later progress goes to the most
        // recent bar.
        JLabel unitName = new JLabel(m_Name + ":");
        unitName.setAlignmentX(0.0f);
        JPanel namePanel = PanelFactory.createEmptyPanel(1);
        namePanel.add(unitName);

        m_ProgressBar = new JProgressBar();
        // Equal preferred, minimum and maximum sizes keep BoxLayout from stretching or shrinking
        // the bar.
        m_ProgressBar.setPreferredSize(new Dimension(420, 20));
        m_ProgressBar.setMinimumSize(new Dimension(420, 20));
        m_ProgressBar.setMaximumSize(new Dimension(420, 20));
        m_ProgressBar.setForeground(Constants.ROMEXIS_BLUE_DARK);
        m_ProgressBar.setAlignmentX(JProgressBar.RIGHT_ALIGNMENT);

        namePanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);

        m_ProgressPanel = new JPanel();
        m_ProgressPanel.setLayout(new BoxLayout(m_ProgressPanel, BoxLayout.X_AXIS));
        m_ProgressPanel.add(namePanel);
        m_ProgressPanel.add(Box.createHorizontalStrut(8));
        // The glue takes the spare width, pushing the bar to the right edge.
        m_ProgressPanel.add(Box.createHorizontalGlue());
        m_ProgressPanel.add(m_ProgressBar);
        m_ProgressPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));  //inset
        return m_ProgressPanel;
    }

    /**
     * The FirmwareUpdateListener interface
     *
     * @param int progress current
     * @param int progress full
     * @param String progress message
     * @param boolean update continues
     * @param boolean result of transfer
     * 
     * @return boolean whether the callback wants to continue or abort the transfer
     */
    public boolean updateProgressed(int xtfered, int fullSize, String message, boolean continues, boolean success) {
        // Runs for each progress step and once more at the end with continues=false. The return
        // value tells the transfer whether to go on; it becomes false once cancel() was called.
        m_ProgressBar.setMaximum(fullSize);
        m_ProgressBar.setValue(xtfered);
        m_ProgressBar.setStringPainted(true);
        if (continues) {
            // The transferred count is shown as six hex digits, e.g. 4096 gives "0x001000".
            m_ProgressBar.setString(message + " " + String.format("0x%06X", xtfered));
        } else {
            // End of transfer: the connection is closed and dropped so the next update or settings
            // call opens a fresh one.
            m_bUpdate = false;
            try {
                m_GarrerexUnit.closeConnection();
                m_GarrerexUnit =  null;
            } catch (Exception ex) {
                System.out.println(ex);
            }
            m_ProgressBar.setString(message);
            if (success) {
                m_ProgressBar.setBackground(Color.green);
            } else {
                m_ProgressBar.setBackground(Color.red);
            }
            if ( m_firmwareTransferListener != null )
                m_firmwareTransferListener.firmwareTransferred(this, success);
        }
        return !m_bCancel;
    }

    public void updateSettings(CUnitSett userSettings, CUnitSett configSettings, ISettingsTransferListener listener) throws Exception{
        // Each call opens a new connection and replaces m_GarrerexUnit. Either settings object may
        // be null and is passed on as null. If the connection cannot be made, this throws with the
        // status unchanged.
        m_GarrerexUnit = GARREREX.createDentalUnit(GARREREX.getConnection(m_IP, m_Port));
        m_GarrerexUnit.addEventListener(this);
        m_settingsTransferListener = listener;
        // Set before setSettings, since eventReceived ignores every event unless the status is
        // STARTED.
        m_settingTransferStatus = SETTING_TRANSFER_STARTED;
        DentalUnitSettings uSett = null;
        if(userSettings != null)
            uSett =  GARREREX.createUserSettings(userSettings.getData(), userSettings.getUnitType(), userSettings.getFirmwareVer());
        DentalUnitSettings cfgSett = null;
        if(configSettings != null)
            cfgSett = GARREREX.createConfigurationSettings(configSettings.getData(), configSettings.getUnitType(), configSettings.getFirmwareVer());
        m_GarrerexUnit.setSettings(uSett, cfgSett); 
    }
    
    public void eventReceived(DentalUnitEvent dentalUnitEvent) {
        // Events outside a settings transfer, or after it has finished, are ignored.
        if(m_settingTransferStatus != SETTING_TRANSFER_STARTED)
            return;
        boolean closeConnection = false;
        boolean finished = false;
        boolean success = false;
        int type = dentalUnitEvent.getWhat();
        if(type == 121){  //settings transfer failed
            finished = true;
            success = false;
            closeConnection = true;
        }
        else if(type == 120){  //settings transfer succeeded
            finished = true;
            success = true;
            closeConnection = true;
        }
        else if(type == 13){  //failed, connection stays open
            finished = true;
            success = false;
            closeConnection = false;
        }
        // Event types other than 121, 120 and 13 leave the transfer STARTED.
        if(finished){
            if(success)
                m_settingTransferStatus = SETTING_TRANSFER_SUCCESS;
            else
                m_settingTransferStatus = SETTING_TRANSFER_FAILED;
            if(m_settingsTransferListener != null){
                m_settingsTransferListener.settingsTransferred(this, success);
                // Cleared so the listener hears the result only once per transfer.
                m_settingsTransferListener = null;
            }
        }
        if(closeConnection){
            try{
                m_GarrerexUnit.closeConnection();
                m_GarrerexUnit = null;
            }
            catch(Exception e){
                RxLogWriter.writeLogMsg("UpdatebleUnit: updateSettings: Failed to close connection to unit: " + m_Name);
            }
        }
    }
    
}
