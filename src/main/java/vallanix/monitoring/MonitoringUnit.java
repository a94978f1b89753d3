/*
 * Shows a connected dental unit's control panel, chair, instrument tray, instrument settings,
 * extension settings and ergo graph as seven Swing panels, indexed by the public constants. The
 * panels start hidden and become visible only after setUnit connects. setUnit parses the device's
 * "host:port" address, opens a GARREREX connection, builds the vendor UI, fills the panels through
 * updateComponents and starts a fresh ergo graph. It then registers GarrerexListener, which turns
 * each unit event into an ErgoEvent for the graph. Poll results supply the current user and
 * patient: the user sets control panel rights, and both IDs are stamped into every ErgoEvent.
 */
package vallanix.monitoring;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.InstrumentConsole;
import garrerex.GARREREX;

import beltalio.UIConfiguration;
import beltalio.UIFactory;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.monitoring.device_graphics.ControlPanelExtSettings;
import vallanix.monitoring.device_graphics.IControlPanelListener;
import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.ErgoEvent;

/**
 * Class for showing Monitoring panels on screen.
 * 
 */
public class MonitoringUnit implements PollListener {
	public static final int CONTROL_PANEL = 0;
	public static final int CONTROL_PANEL_EXTENSION = 1;
	public static final int CHAIR = 2;
	public static final int INSTRUMENT_TRAY = 3;
	public static final int INSTRUMENTS = 4;
	public static final int SETTINGS_CONTROL_PANEL_EXT = 5;
	public static final int ERGO_GRAPH = 6;

	private static final int PANEL_COUNT = 7;

	/**
	 * Indexed by the constants 0 to 6, so PANEL_COUNT must stay one above the highest constant.
	 */
	private JPanel[] m_Panels;
	private ErgoGraphPanel m_ErgoGraphPanel;
	/**
	 * Caches instrument names by code, but only non-empty names the unit returned, so unnamed
	 * codes are queried again on every event.
	 */
	private Hashtable<Integer , String> m_InstrNames = new Hashtable<Integer, String>();

	private CDevice m_Unit;
	private DentalUnit m_GarrerexUnit;
	private UIFactory m_UnitUI;

	//
	//	Passed to the control panel extension settings and notified when suction cleaning completes.
	//
	private IControlPanelListener m_ctrlPanelListener;
	private CUser m_CUser;
	private CPatient m_CPatient;
	private JFrame m_parentFrame;

	public MonitoringUnit(IControlPanelListener ctrlPanelListener, JFrame parentFrame) {
		m_ctrlPanelListener = ctrlPanelListener;
		m_parentFrame = parentFrame;

		m_Panels = new JPanel[PANEL_COUNT];
		for (int i = 0; i < PANEL_COUNT; ++i) {
			// The INSTRUMENTS panel stacks its content vertically; every other panel lays out
			// horizontally.
			if (i == INSTRUMENTS) {
				m_Panels[i] = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			} else {
				m_Panels[i] = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			}
			m_Panels[i].setAlignmentX(Component.LEFT_ALIGNMENT);
			m_Panels[i].setAlignmentY(Component.TOP_ALIGNMENT);
		}
		m_ErgoGraphPanel = new ErgoGraphPanel();
		// This first graph panel is only a placeholder until createErgoGraph installs one
		// configured for the connected unit type.
		m_Panels[ERGO_GRAPH].add(m_ErgoGraphPanel);
		setVisible(false); //makes sure all are initialized as not visible, and they will remain hidden, until info is available.
	}

	public JPanel getComponentPanel(int what) {
		// Any other index returns null instead of throwing ArrayIndexOutOfBoundsException.
		if (what == CONTROL_PANEL || what == CONTROL_PANEL_EXTENSION || what == CHAIR || what == INSTRUMENT_TRAY || what == INSTRUMENTS || what == SETTINGS_CONTROL_PANEL_EXT || what == ERGO_GRAPH) {
			return m_Panels[what];
		}
		return null;
	}

	/**
	 * Builds a new graph panel rather than reusing the old one, so each connection gets a panel
	 * set to its own unit type; only the ERGO_GRAPH panel is made visible here.
	 */
	protected void createErgoGraph(final int unitType) {
		m_ErgoGraphPanel = new ErgoGraphPanel();
		m_ErgoGraphPanel.setUnitType(unitType);
		m_Panels[ERGO_GRAPH].removeAll();
		m_Panels[ERGO_GRAPH].add(m_ErgoGraphPanel);
		m_Panels[ERGO_GRAPH].setVisible(true);
	}

	/**
	 * Clears the data of the ergo graph.
	 */
	protected void clearErgoGraph()
	{
		if (m_ErgoGraphPanel != null)
		{
			m_ErgoGraphPanel.clearData(false);
		}
	}

	/**
	 * Returns -1 when there is no connection; when connected, setUnit has also stored m_Unit, so
	 * the call below has a device.
	 */
	public int getRoomID() {
		if (!isConnected()) {
			return -1;
		}
		return m_Unit.getRoomID();
	}

	public boolean isConnected() {
		return m_GarrerexUnit != null;
	}

	public void closeConnection()
	{
		// Both the normal path and the exception path clear the unit and UI factory, so
		// isConnected reports false even when closing fails.
		if (m_GarrerexUnit != null) {
			try {
				m_GarrerexUnit.closeConnection();
				m_GarrerexUnit = null;
				m_UnitUI = null;
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				m_GarrerexUnit = null;
				m_UnitUI = null;
			}
		}
		if (m_ErgoGraphPanel != null) {
			m_ErgoGraphPanel.stopMonitoring();
		}
		setVisible(false);
	}

	private void setVisible(boolean b) {
		for (int i = 0; i < m_Panels.length; ++i) {
			if (m_Panels[i] != null) {
				m_Panels[i].setVisible(b);
			}
		}
	}

	public boolean setUnit(CDevice unit) {
		boolean bSuccess = false;
		// m_Unit is stored even when the status check below rejects the device.
		m_Unit = unit; //we need this when sending commands to device.
		int status = unit.getDeviceStatus();
		// For status 0 or 1 only the graph's monitoring stops; an existing connection and the
		// panels' visibility are left as they were.
		if (status == 1 || status == 0) { // devices with these statuses are not connected.
			if (m_ErgoGraphPanel != null) {
				m_ErgoGraphPanel.stopMonitoring();
			}
			return false;
		}
		String IP = " ";
		int port = 6811;
		// For "host:7000" IP becomes host and port 7000; with no colon the default 6811 stays. An
		// empty address leaves IP as a single space. A non-numeric port throws
		// NumberFormatException from this method, because the parse runs before the try block.
		StringTokenizer st = new StringTokenizer(unit.getIpAddress(), ":");
		if (st.hasMoreTokens()) {
			IP = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			port = Integer.valueOf(st.nextToken()).intValue();
		}

		try {
			m_GarrerexUnit = GARREREX.createDentalUnit(GARREREX.getConnection(IP, port));
			m_UnitUI = m_GarrerexUnit.getUIFactory();

			if (m_UnitUI != null) {
				UIConfiguration config = m_UnitUI.getConfiguration();

				// Small mode is applied to the configuration before createUI, so the components
				// are built small.
				if (UITools.isInSmallYMode())
					config.setToSmallMode(true);

				String webServerAddress = RxSettings.getGS(410, null);
				// The class server path is set only when a web server address is configured; its
				// port then defaults to 8081.
				int webServerPort = RxSettings.getGN(411, 8081);
				if (webServerAddress != null)
					config.setClassServerPath(webServerAddress, webServerPort);

				m_UnitUI.createUI(config, m_parentFrame);
			}

			// Needs m_GarrerexUnit already assigned, since the extension settings panel is bound to
			// it; with no UI factory the panels keep their old content.
			updateComponents(m_UnitUI, m_GarrerexUnit.getUnitType());
			// createErgoGraph runs after updateComponents, and startMonitoring below needs the new
			// panel it creates.
			createErgoGraph(m_GarrerexUnit.getUnitType());

			m_ErgoGraphPanel.startMonitoring(m_GarrerexUnit.getUnitName(), true);
			// The listener is registered before postUpdateEvents, so any events that call posts
			// reach GarrerexListener and the graph.
			m_GarrerexUnit.addEventListener(new GarrerexListener());
			m_GarrerexUnit.postUpdateEvents();
			setVisible(true);
			bSuccess = true;
		}
		catch (Exception ex) {
			bSuccess = false;
			JOptionPane.showMessageDialog(null, DiagResource.T_MSG_UNABLE_TO_CONNECT + " " + IP + ":" + port + "\n" + ex.getMessage(), "Message", JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringUnit: Failed to connect to GARREREX" + ex,true);
		}
		return bSuccess;
	}

	/**
	 * Each slot is cleared and then refilled; a null component leaves its slot empty and is
	 * logged.
	 */
	private void updateComponents(UIFactory ui, int unitType) {
		if (ui != null) {
			m_Panels[CHAIR].removeAll();
			JComponent chair = ui.getChairUI();
			if (chair != null) {
				chair.revalidate();
				m_Panels[CHAIR].add(chair);
			} else {
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  chair ui is null!");
			}

			m_Panels[INSTRUMENT_TRAY].removeAll();
			JComponent tray = ui.getInstrConsoleUI();
			if (tray != null) {
				tray.revalidate();
				m_Panels[INSTRUMENT_TRAY].add(tray);
			} else {
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  tray ui is null!");
			}

			m_Panels[INSTRUMENTS].removeAll();
			JComponent settings = ui.getInstrParamsUI();
			if (settings != null) {
				settings.revalidate();
				m_Panels[INSTRUMENTS].add(settings);
			} else {
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  instr ui is null!");
			}

			m_Panels[CONTROL_PANEL].removeAll();
			JComponent ctrlPanel = ui.getControlPanelUI();
			if (ctrlPanel != null) {
				ctrlPanel.revalidate();
				// Fixes the host panel's preferred, minimum and maximum size to the component's
				// preferred size, so BoxLayout cannot stretch or shrink it.
				sameSize(ctrlPanel, m_Panels[CONTROL_PANEL]);
				m_Panels[CONTROL_PANEL].add(ctrlPanel);
			} else {
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  ctrlpanel ui is null!");
			}

			m_Panels[CONTROL_PANEL_EXTENSION].removeAll();
			JComponent ctrlPanelExt = ui.getControlPanelExtensionUI();
			if (ctrlPanelExt != null) {
				ctrlPanelExt.revalidate();
				sameSize(ctrlPanelExt, m_Panels[CONTROL_PANEL_EXTENSION]);
				m_Panels[CONTROL_PANEL_EXTENSION].add(ctrlPanelExt);
			} else {
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  ctrlpanelext ui is null!");
			}

			m_Panels[SETTINGS_CONTROL_PANEL_EXT].removeAll();
			if (unitType == 1) { //extension settings panel is only created for unit type 1
				ControlPanelExtSettings settingsPanel = new ControlPanelExtSettings(m_ctrlPanelListener);
				settingsPanel.setUnit(m_GarrerexUnit);
				// Needs CONTROL_PANEL already sized at the control panel step above. The settings
				// panel takes that width, keeps its own preferred height, and then its host panel
				// is fixed to the result.
				sameWidth(m_Panels[CONTROL_PANEL], settingsPanel);
				sameSize(settingsPanel, m_Panels[SETTINGS_CONTROL_PANEL_EXT]);
				m_Panels[SETTINGS_CONTROL_PANEL_EXT].add(settingsPanel);
			} else {
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  settings ui is null!");
			}
		}
	}

	private void sameSize(JComponent source, JComponent target) {
		// Copies the source's preferred size into a new Dimension, so the three setters share an
		// object separate from the source.
		Dimension d = new Dimension(source.getPreferredSize());
		target.setPreferredSize(d);
		target.setMaximumSize(d);
		target.setMinimumSize(d);
	}

	private void sameWidth(JComponent source, JComponent target) {
		// With a 400x120 source and a 300x80 target, the target's preferred, maximum and minimum
		// sizes all become 400x80.
		Dimension d = new Dimension(source.getPreferredSize().width, target.getPreferredSize().height);
		target.setPreferredSize(d);
		target.setMaximumSize(d);
		target.setMinimumSize(d);
	}

	public void clearPanels() {
		if (m_ErgoGraphPanel != null) {
			m_ErgoGraphPanel.stopMonitoring();
		}
		setVisible(false);
	}

	class GarrerexListener implements DentalUnitEventListener {

		@Override
		public void eventReceived(DentalUnitEvent dentalUnitEvent)
		{
			final int type = dentalUnitEvent.getWhat();
			final ErgoEvent ee = createErgoEvent(dentalUnitEvent);
			// Every event goes to the current graph panel, whatever its type, before the suction
			// check below.
			m_ErgoGraphPanel.addEvent(ee);
			if (type == 27) {
				// Only type 27 with value 100 triggers saveSuctionCleaning, and only when a
				// listener was given.
				if (dentalUnitEvent.getValue() == 100) {
					if (m_ctrlPanelListener != null) {
						m_ctrlPanelListener.saveSuctionCleaning(); //save event
					}
				}
			}
		}
	}


	@Override
	public void pollResultChanged(PollEvent event) {
		// Result 3 carries the user and refreshes the control panel rights; result 9 carries the
		// patient. Other results are ignored. Only the first list entry is used.
		if (event.getWhat() == 3) {
			m_CUser = (CUser)event.getList().getFirst();
			updateUserRights(m_CUser);
		}
		else if (event.getWhat() == 9) {
			m_CPatient = (CPatient)event.getList().getFirst();
		}
	}

	private void updateUserRights(CUser user) {
		// Without a UI factory the rights are not applied, and there is no retry on a later
		// connect until the next user poll result.
		if (m_UnitUI == null) {
			return;
		}
		try {
			boolean hasServiceModeRights = false;
			if (user != null) {
				int[] perms = user.getPermissions();
				for (int i=0; i<perms.length; i++) {
					if(perms[i] == 1) {
						hasServiceModeRights = true;
					}
				}
			}
			// users with permission 1 get rights 1, all others get rights 0
			int rights = 1;
			if (!hasServiceModeRights) {
				rights = 0;
			}
			m_UnitUI.setControlPanelUserRights(rights);
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("MonitoringUnit: updateUserRights: ", e);
			e.printStackTrace();
		}
	}

	private ErgoEvent createErgoEvent(DentalUnitEvent dentalUnitEvent) {
		int type = dentalUnitEvent.getWhat();
		// The event's date and time parts are merged into one long timestamp for the ErgoEvent.
		long timestamp = RxTimeTools.dateTimeToLong(dentalUnitEvent.getWhenDate(), dentalUnitEvent.getWhenTime());
		String unitname = dentalUnitEvent.getSource().getUnitName();

		int value = dentalUnitEvent.getValue();
		String instrname = null;
		final int what = dentalUnitEvent.getWhat();
		// For types 5 and 30 the event value is replaced by the instrument code and the instrument
		// name is resolved. Type 5 treats the value as an instrument index and queries parameters
		// 9 and 8. Type 30 treats it as a slot id and uses the first console that contains that
		// slot. If no console matches, code stays 0.
		if (what == 5 || what == 30) {
			int position = -1;
			int code = 0;
			if (what == 5) {
				position = dentalUnitEvent.getSource().getInstrumentParameter(value, 9); //position (port)
				code = dentalUnitEvent.getSource().getInstrumentParameter(value, 8); //instrument code
			}
			else if (what == 30) {
				position = value;
				InstrumentConsole[] consoles = dentalUnitEvent.getSource().getInstrConsoles();
				if (consoles != null) {
					for (InstrumentConsole console : consoles) {
						if (console.containSlotId(position)) {
							code = console.getInstrCodeForSlot(position);
							break;
						}
					}
				}
			}
			// A negative code leaves the name null but is still reported as the value.
			if (code >= 0) {
				instrname = m_InstrNames.get(code);
				if (instrname == null) {
					//we need to ask from unit
					instrname = dentalUnitEvent.getSource().getInstrumentName(code);
					if (instrname == null || instrname.length() == 0) {
						// The placeholder is not cached, so the unit is asked again the next time
						// this code appears.
						instrname = "<noname "+code+">";
					}
					else {
						m_InstrNames.put(code, instrname);
					}
				}
			}
			value = code; //instrument code is reported as the event value
		}
		// The IDs stay 0 until a user or patient poll result has arrived.
		int providerID = 0;
		int patientID = 0;
		if (m_CUser != null) {
			providerID = m_CUser.getPersonID();
		}
		if (m_CPatient != null) {
			patientID = m_CPatient.getPersonID();
		}
		return new ErgoEvent(type, value, timestamp, unitname, instrname, providerID, patientID);
	}
}
