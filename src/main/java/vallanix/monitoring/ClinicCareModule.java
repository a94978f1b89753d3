/*
 * Builds the clinic-care module's four views into a CardLayout and wires the polls and listeners
 * between them. initModule must come first, because createUI reads its services from m_App;
 * setUser, setPatient and the settings calls rely on the polls that createUI creates. Entering a
 * room in the overview connects the unit view to that room's first unit and switches to it. The
 * settings and suction-cleaning records are built here and written through MonitoringPoll.
 * exitModule stops the three polls and the unit's connection.
 */
package vallanix.monitoring;

import java.awt.CardLayout;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import garrerex.DentalUnitSettings;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;

import vallanix.diagnostics.DiagnosticsPanel;
import vallanix.diagnostics.DiagnosticsPoll;
import vallanix.monitoring.device_graphics.IControlPanelListener;
import vallanix.summaries.ErgoDataPanel;
import vallanix.summaries.MaintenancePoll;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_resource.iclient.IClinic;
import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUnitSett;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.DiagnosticEvent;
import romexis_lib_resource.typesg.UnitSett;

/**
 * The clinic-care mode's module: the clinic overview, the live view of the unit of the room last
 * entered, the diagnostic log and the unit summaries, one at a time (select() with the CC_ commands). It stores the
 * settings and suction cleanings of the unit in view.
 */
public class ClinicCareModule extends JPanel implements IRxModule, IControlPanelListener, IClinic, EnterRoomListener {
	public static final String CMD_CC_OVERVIEW = "cc_overview";
	public static final String CMD_CC_UNIT = "cc_unit";
	public static final String CMD_CC_LOG = "cc_log";
	public static final String CMD_CC_SUMMARY = "cc_summary";

	/**
	 * The CMD_CC_ constants are the card names passed to add and to show.
	 */
	private final CardLayout m_Cards = new CardLayout();
	private IRxApplication m_App;
	private MonitoringPoll m_MonPoll;
	private DiagnosticsPoll m_DiagPoll;
	private MonitoringPanel m_Overview;
	private MonitoringUnit m_Unit;
	private DiagnosticsPanel m_Log;
	private MaintenancePoll m_MaintenancePoll;
	private ErgoDataPanel m_Summary;
	private CDevice m_CurUnit;
	private CUser m_CUser;

	public void initModule(IRxApplication app) {
		m_App = app;
	}

	public void loadServices() {
	}

	public void createUI() {
		setLayout(m_Cards);
		m_MonPoll = new MonitoringPoll(m_App, m_App.getResourceProxy());
		m_MonPoll.setImagingProxy(m_App.getImagingProxy());
		m_DiagPoll = new DiagnosticsPoll(m_App.getMainFrame(), m_App.getResourceProxy());
		m_Overview = new MonitoringPanel(m_App.getMainFrame(), m_MonPoll);
		m_Unit = new MonitoringUnit(this, m_App.getMainFrame());
		// The unit view is updated by the monitoring poll's events.
		m_MonPoll.addPollListener(m_Unit);
		m_Log = new DiagnosticsPanel();
		m_Log.init(m_DiagPoll, m_MonPoll);
		// This module, the log and the summaries all hear of room entries in the overview.
		m_Overview.addEnterRoomListener(this);
		m_Overview.addEnterRoomListener(m_Log);
		m_MaintenancePoll = new MaintenancePoll(m_App.getMainFrame(), m_App.getResourceProxy());
		m_Summary = new ErgoDataPanel(this, m_App.getMainFrame());
		m_Summary.init(m_DiagPoll, m_MonPoll, m_MaintenancePoll);
		m_Overview.addEnterRoomListener(m_Summary);
		JPanel unitView = new JPanel();
		unitView.setLayout(new BoxLayout(unitView, BoxLayout.Y_AXIS));
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
		// A row with the chair, the instrument tray and the instruments, above the stacked control
		// panels and the ergonomics graph.
		for (int panel : new int[] { MonitoringUnit.CHAIR, MonitoringUnit.INSTRUMENT_TRAY, MonitoringUnit.INSTRUMENTS })
			top.add(m_Unit.getComponentPanel(panel));
		unitView.add(top);
		for (int panel : new int[] { MonitoringUnit.CONTROL_PANEL, MonitoringUnit.CONTROL_PANEL_EXTENSION,
				MonitoringUnit.SETTINGS_CONTROL_PANEL_EXT, MonitoringUnit.ERGO_GRAPH })
			unitView.add(m_Unit.getComponentPanel(panel));
		add(m_Overview, CMD_CC_OVERVIEW);
		add(unitView, CMD_CC_UNIT);
		add(m_Log, CMD_CC_LOG);
		add(m_Summary, CMD_CC_SUMMARY);
	}

	/** Shows the view of the command. */
	public void select(String cmd) {
		// CardLayout shows nothing new for a name it was not given.
		m_Cards.show(this, cmd);
	}

	public void exitModule() {
		m_MonPoll.stopPolling();
		m_DiagPoll.stopPolling();
		m_MaintenancePoll.stopPolling();
		m_Unit.closeConnection();
	}

	public String getName() { return "ClinicCare"; }
	public int[] getVersion() { return new int[] { 1, 0, 0 }; }
	public int getHelpCode() { return 0; }
	public void setSelected() { }
	public void frameMoved() { }
	public JComponent getMainPanel() { return this; }
	public IAdminModule getAdminModule() { return null; }
	public boolean needsPatient() { return false; }
	public boolean canClose() { return true; }

	public void setPatient(CPatient cpatient) {
		m_MonPoll.setPatient(cpatient);
	}

	public void setUser(CUser cuser) {
		// Kept for the person ID and the user name used when settings and cleanings are saved.
		m_CUser = cuser;
		m_MonPoll.setUser(cuser);
		m_DiagPoll.setUser(cuser);
		m_MaintenancePoll.setUser(cuser);
	}

	public void roomEntryComing(EnterRoomEvent e) {
	}

	/** Connects the live view to the room's first unit. */
	public void enteredRoom(EnterRoomEvent e) {
		for (CDevice device : e.getDevices()) {
			// Only the first unit counts; a room without one leaves the unit view as it was.
			if (device.getDeviceType() == IconFactory.TYPE_UNIT) {
				// The old unit's connection is closed before the unit changes.
				m_Unit.closeConnection();
				m_CurUnit = device;
				m_Unit.setUnit(device);
				m_App.selectClinicCareModule(CMD_CC_UNIT, false);
				return;
			}
		}
	}

	public void viewDiagnosticLog(int deviceID, int filter) {
		m_Log.showDeviceEvents(deviceID, filter);
		m_App.selectClinicCareModule(CMD_CC_LOG, false);
	}

	private int getPersonID() {
		// 0 when no user is set.
		return m_CUser != null ? m_CUser.getPersonID() : 0;
	}

	/** Stored as the user's, named by the user and the time. */
	public void saveUserSettings(DentalUnitSettings unitsett, DentalUnitSettings configsett) {
		try {
			// For example the user name, a space and the date-time string; with no user, just the
			// date-time string.
			String name = (m_CUser != null ? m_CUser.getUser().getUsername() + " " : "") + RxTimeTools.getDateTimeString();
			m_MonPoll.insertUnitSettings(toCUnitSett(unitsett, name), toCUnitSett(configsett, name), false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ClinicCareModule: saveUserSettings: ", e);
		}
	}

	private CUnitSett toCUnitSett(DentalUnitSettings settings, String name) {
		// A null settings object is passed on as null.
		if (settings == null)
			return null;
		UnitSett s = new UnitSett();
		s.setSettingsType(settings.getSettingsType());
		s.setUnitType(settings.getUnitType());
		s.setFirmwareVer(settings.getFirmwareVersion());
		s.setData(settings.getSettings());
		s.setOwner(getPersonID());
		s.setDisplayName(name);
		s.setStatus(1);
		return new CUnitSett(s);
	}

	/** The user's settings and the global ones. */
	public LinkedList<CUnitSett> getUserSettings() {
		return m_MonPoll.getUserSettings(getPersonID(), true);
	}

	public void deleteUserSetting(CUnitSett settings) {
		try {
			m_MonPoll.deleteUnitSettings(settings);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ClinicCareModule: deleteUserSetting: ", e);
		}
	}

	/** Logs the unit's suction cleaning (event 27, value 100) as done by the user. */
	public void saveSuctionCleaning() {
		// Nothing is logged before a room with a unit has been entered.
		if (m_CurUnit == null)
			return;
		DiagnosticEvent event = new DiagnosticEvent();
		event.setDeviceID(m_CurUnit.getDeviceID());
		event.setEventType(27);
		event.setDiagnosticCode(100);
		event.setEventDate(RxTimeTools.getDateInt());
		event.setEventTime(RxTimeTools.getTimeInt());
		// 0 when no user is set.
		event.setPersonID(getPersonID());
		try {
			m_MonPoll.insertDiagnosticEvent(event);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ClinicCareModule: saveSuctionCleaning: ", e);
		}
	}
}
