/*
 * Three buttons on this panel fetch, send and delete dental unit settings, with no LEDs and no
 * display. Pressing a button only records which one is down in m_btnDown. Releasing it carries out
 * that action and resets m_btnDown to NONE. Fetching reads the user and configuration settings
 * from m_GarrerexUnit and hands both to the IControlPanelListener. Sending and deleting first ask
 * the listener for its stored CUnitSett list and show it as a popup menu; the chosen entry is then
 * sent to the unit or deleted through the listener.
 */
package vallanix.monitoring.device_graphics;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import garrerex.DentalUnitSettings;
import garrerex.GARREREX;

import beltalio.UIConstants;
import beltalio.controlpanel.AbstractControlPanel;
import beltalio.controlpanel.ControlPanelButton;
import beltalio.res.ControlPanelRes;

import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;
import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;

import romexis_lib_resource.types.CUnitSett;

public class ControlPanelExtSettings extends AbstractControlPanel{
    
    /**
     * Key codes given to each ControlPanelButton and compared in pressUnitKey to choose the
     * pending action.
     */
    public static final int CUI_GET_DENTIST_SETTINGS = 1;
    public static final int CUI_SET_DENTIST_SETTINGS = 2;
    public static final int CUI_DELETE_DENTIST_SETTINGS = 3;

    /**
     * Layout positions in this component's coordinates, used both to place the buttons and to
     * anchor the popup menus at their centres.
     */
    private static final int ROW1 = 4;
    private static final int COL1 = 6;
    private static final int COL2 = 60;
    private static final int COL3 = 115;
    private static final int COL4 = 168;  //not used

    /**
     * The action waiting for the button release; NONE means a release does nothing.
     */
    private enum ButtonDown { NONE, SET_SETTINGS, GET_SETTINGS, DELETE_SETTINGS };

    private ButtonDown          m_btnDown    = ButtonDown.NONE;

    private Point               m_setSettingsBtnLocation;
    private Point               m_deleteSettingsBtnLocation;
    private IControlPanelListener   m_ctrlPanelListener;

    /**
     * m_ctrlPanelListener may be null; every release branch and the delete action check it before
     * use.
     */
    public ControlPanelExtSettings(IControlPanelListener ctrl){
        m_ctrlPanelListener = ctrl;
        createLeds();

        setBackground(UIConstants.INSTRUMENT_BACKGROUND);
    }

    @Override
    protected void readImage() {
        m_Image = getImage(ImageRes.class.getResource("control_panel_settings.png"));
    }

    /**
     * 3 buttons only
     */
    @Override
    protected void createButtons() {
        // With a size of 42, middle is round(21.0) = 21, so the send button centre is (81, 25) and
        // the delete button centre is (136, 25).
        int BTN_SIZE = 42;
        m_Buttons = new LinkedList<>();
        m_Buttons.add( new ControlPanelButton(this, CUI_GET_DENTIST_SETTINGS,   COL1, ROW1, BTN_SIZE, BTN_SIZE, ControlPanelRes.SAVE_UNIT_SETTINGS) );
        m_Buttons.add( new ControlPanelButton(this, CUI_SET_DENTIST_SETTINGS,   COL2, ROW1, BTN_SIZE, BTN_SIZE, ControlPanelRes.LOAD_UNIT_SETTINGS) );
        m_Buttons.add( new ControlPanelButton(this, CUI_DELETE_DENTIST_SETTINGS,COL3, ROW1, BTN_SIZE, BTN_SIZE, ControlPanelRes.DELETE_UNIT_SETTINGS) );

        int middle = Math.round(BTN_SIZE / 2f);
        m_setSettingsBtnLocation = new Point(COL2 + middle, ROW1 + middle);
        m_deleteSettingsBtnLocation = new Point(COL3 + middle, ROW1 + middle);
    }

    @Override
    protected void createLeds() {
        // The list stays empty, so this panel shows no LEDs.
        m_Leds = new LinkedList<>();
    }

    /**
     * Not used
     * @param indicators
     */
    @Override
    public void setIndicators(Set<Integer> indicators) {
    }

    /** No display */
    @Override
    protected void createLCDDisplay() {
    }

    @Override
    protected void paintDisplay(Graphics g) {
    }

    @Override
    protected void pressUnitKey(int key, int time) {
        // A press is ignored while no unit is connected or the pressed button is disabled, and
        // m_btnDown then keeps its earlier value.
        if (m_GarrerexUnit == null) {
            return;
        }
        if (!m_CurrentButton.isEnabled()) {
            return;
        }
        try {
            // Any other key sets NONE, so the matching release has no effect.
            if (key == CUI_GET_DENTIST_SETTINGS) {
                m_btnDown = ButtonDown.GET_SETTINGS;
            }
            else if (key == CUI_SET_DENTIST_SETTINGS) {
                m_btnDown = ButtonDown.SET_SETTINGS;
            }
            else if (key == CUI_DELETE_DENTIST_SETTINGS) {
                m_btnDown = ButtonDown.DELETE_SETTINGS;
            }
            else {
                m_btnDown = ButtonDown.NONE;
            }
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("ControlPanelExtSettings: pressUnitKey: key = " + key, ex);
        }
    }

    @Override
    protected void releaseUnitKey(){
        // Without a unit, the release returns before m_btnDown is cleared.
        if (m_GarrerexUnit == null) {
            return;
        }
        try {
            if(m_btnDown == ButtonDown.GET_SETTINGS){
                // m_btnDown is reset before any work, so an exception later in the branch cannot
                // leave the action pending for the next release.
                m_btnDown = ButtonDown.NONE;
                if( m_GarrerexUnit != null && m_ctrlPanelListener != null ){
                    // Both settings are read from the unit, and the listener receives them
                    // together in one call.
                    DentalUnitSettings settings = m_GarrerexUnit.getUserSettings();
                    DentalUnitSettings confSettings = m_GarrerexUnit.getConfigurationSettings();
                    m_ctrlPanelListener.saveUserSettings(settings, confSettings);
                }
            }
            else if(m_btnDown == ButtonDown.SET_SETTINGS){
                m_btnDown = ButtonDown.NONE;
                if( m_GarrerexUnit != null && m_ctrlPanelListener != null ){
                    LinkedList<CUnitSett> allSettings = m_ctrlPanelListener.getUserSettings();
                    // A null list ends the release with no menu. An empty list still shows a menu
                    // holding only the title and the separator.
                    if ( allSettings == null )
                        return;
                    // The first item is disabled, so it acts as a title and cannot be chosen.
                    JPopupMenu settingsMenu = new JPopupMenu();
                    JMenuItem sel = new JMenuItem(DiagResource.L_SELECT_SETTING);
                    sel.setEnabled(false);
                    settingsMenu.add(sel);
                    settingsMenu.addSeparator();
                    for (CUnitSett csetting : allSettings) {
                        SendSettingsMenuAction menuaction = new SendSettingsMenuAction(csetting);
                        JRadioButtonMenuItem item = createMenuItem(menuaction, csetting);
                        settingsMenu.add(item);
                    }
                    // The menu opens at the centre of the send button; nothing is sent until an
                    // entry is clicked.
                    settingsMenu.show(this, m_setSettingsBtnLocation.x, m_setSettingsBtnLocation.y);
                }
            }
            else if(m_btnDown == ButtonDown.DELETE_SETTINGS){
                m_btnDown = ButtonDown.NONE;
                // Unlike sending, this branch does not check m_GarrerexUnit again, since deleting
                // touches only the stored settings.
                if(m_ctrlPanelListener != null){
                    LinkedList<CUnitSett> allSettings = m_ctrlPanelListener.getUserSettings();
                    if ( allSettings == null )
                        return;
                    JPopupMenu settingsMenu = new JPopupMenu();
                    JMenuItem sel = new JMenuItem(DiagResource.L_DELETE_SETTING);
                    sel.setEnabled(false);
                    settingsMenu.add(sel);
                    settingsMenu.addSeparator();
                    for (CUnitSett csetting : allSettings) {
                        DeleteSettingsMenuAction menuaction = new DeleteSettingsMenuAction(csetting);
                        JRadioButtonMenuItem item = createMenuItem(menuaction, csetting);
                        settingsMenu.add(item);
                    }
                    // The delete menu is anchored at the delete button's centre, worked out in
                    // createButtons.
                    settingsMenu.show(this, m_deleteSettingsBtnLocation.x, m_deleteSettingsBtnLocation.y);
                }
            }
        }
        catch(Exception e){
            RxLogWriter.writeLogMsg("ControlPanelExtSettings: releaseUnitKey: ", e);
        }
    }

    /**
     * Each menu entry owns one stored setting, and the entry's label is that setting's display
     * name.
     */
    private class SendSettingsMenuAction extends AbstractAction{
        private CUnitSett   m_settingsToSend;
        SendSettingsMenuAction(CUnitSett settings){
             super(settings.getDisplayName());
             m_settingsToSend = settings;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
           try{
                // Only user settings are built here, from the stored data, unit type and firmware
                // version. Configuration settings are never sent from this menu.
                DentalUnitSettings unitSett =
                    GARREREX.createUserSettings(m_settingsToSend.getData(), m_settingsToSend.getUnitType(), m_settingsToSend.getFirmwareVer());  //create unit settings
                // m_GarrerexUnit is read at click time, so nothing is sent if the unit went away
                // after the menu opened.
                if( m_GarrerexUnit != null && unitSett != null ){
                    m_GarrerexUnit.setUserSettings(unitSett);
                }
            }
            catch(Exception ex){
                RxLogWriter.writeLogMsg("ControlPanelExtSettings: SendSettingsMenuAction:", ex);
                ex.printStackTrace();
            }
        }
    }

    private class DeleteSettingsMenuAction extends AbstractAction{
        private CUnitSett   m_settingsToDelete;
        DeleteSettingsMenuAction(CUnitSett settings){
             super(settings.getDisplayName());
             m_settingsToDelete = settings;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
           try{
                // The delete request only goes to the listener; the unit itself is not contacted.
                if( m_ctrlPanelListener != null && m_settingsToDelete != null)
                    m_ctrlPanelListener.deleteUserSetting(m_settingsToDelete);
            }
            catch(Exception ex){
                RxLogWriter.writeLogMsg("ControlPanelExtSettings: DeleteSettingsMenuAction:", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * The current user's default setting gets a unit icon, and the negative text gap pulls the
     * label left over part of that icon.
     */
    private JRadioButtonMenuItem createMenuItem(Action a, CUnitSett CUnitSettings){
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
        if( CUnitSettings.isDefaultSettingForCurUser() ){
            item.setIcon(ResResource.loadIcon("cli_16x16_unit_black.png"));
            item.setIconTextGap(-8);
        }
        return item;
    }
}
