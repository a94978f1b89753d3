/*
 * Runs the desktop client: main parses the arguments, opens the server connection and builds the
 * client on the event thread. The constructor loads the workstation and global settings, wires the
 * module list and builds the toolbar and File menu. The modules pass through initModule,
 * loadServices and createUI in that order, and each pass covers all modules before the next pass
 * starts. loginDone and logout switch the shared current user, and setActivePatient switches the
 * current patient, telling every module first and then the registered app listeners. Only one
 * module panel is shown at a time, and unless a switch is forced, the current module's canClose
 * must agree to it.
 */
package belsatec.client;

import java.awt.GraphicsEnvironment;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import garrerex.DentalUnit;
import garrerex.GARREREX;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxViewer;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;

import renvitec.module.XRayModule;
import torrotor.module.Img3DModule;

import romexis_laf.ImageFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import romexis_lib_dicom.iserver.IDicomProxy;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;

import romexis_lib_proxy.iserver.IRomexisSession;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Person;

import telravex.dicom.DicomImportDlg;
import telravex.model.ViewerData;
import telravex.tools.ViewerImporter;

import vallanix.module.LoginModule;
import vallanix.module.PatientModule;
import vallanix.monitoring.ClinicCareModule;
import vallanix.tools.DeviceFinder;
import vallanix.tools.GlobalStatusText;

/**
 * The host application: takes the proxies of a server connection, shows the main frame with a
 * toolbar of the modules, and hands the logged-in user and the opened patient to every module.
 */
public class RxClient extends RxApplicationAdapter implements IRxViewer
{
	private final RxConnection m_Connection;
	private final IResourceProxy m_ResourceProxy;
	private final IImagingProxy m_ImagingProxy;
	private final IBaseProxy m_BaseProxy;
	private final IDicomProxy m_DicomProxy;
	private final Device m_ClientWorkstation;
	private final CLocalSettings m_LocalSettings = new CLocalSettings();

	private final JFrame m_MainFrame = new JFrame();
	private final JPanel m_MainPanel = new JPanel(new BorderLayout());
	private final JToolBar m_ToolBar = new JToolBar();
	private final LoginModule m_LoginModule = new LoginModule(false);
	private final PatientModule m_PatientModule = new PatientModule();
	private final ClinicCareModule m_ClinicCare = new ClinicCareModule();
	private final XRayModule m_XRayModule = new XRayModule();
	private final Img3DModule m_Img3DModule = new Img3DModule();
	/**
	 * Every module, in the order they are called: initModule, setUser, setPatient, exitModule, the
	 * admin tabs and the About text all walk this list.
	 */
	private final LinkedList<IRxModule> m_Modules = new LinkedList<IRxModule>();
	/** The toolbar button of each module */
	private final Map<IRxModule, AbstractButton> m_Buttons = new LinkedHashMap<IRxModule, AbstractButton>();
	/** The clinic-care mode's buttons by command */
	private final Map<String, AbstractButton> m_CCButtons = new LinkedHashMap<String, AbstractButton>();
	private final GlobalStatusText m_StatusText = new GlobalStatusText();
	/**
	 * Set on the event thread once the background connection succeeds; null until then, or for
	 * good when the room has no dental unit.
	 */
	private DentalUnit m_GarreRexUnit;
	private AbstractButton m_AdminButton;
	private AbstractButton m_LogoutButton;

	/**
	 * The module whose panel is shown; null only until the constructor selects the login module.
	 */
	private IRxModule m_CurrentModule;
	/**
	 * Null while logged out; enableButtons and runModuleJob use that null to lock the module
	 * buttons and the File menu jobs.
	 */
	private CUser m_CUser;
	/**
	 * Null while no patient is open.
	 */
	private CPatient m_CPatient;
	/** The files named at the start, imported after the log in */
	private ViewerImporter m_Importer;
	/**
	 * Passed to the auto-import and filled by insertImage with the patients that images were
	 * stored for.
	 */
	private final ViewerData m_ViewerData = new ViewerData();

	/**
	 * Loads the global settings, builds the main frame and its modules: initModule on every module, then loadServices,
	 * then createUI; the login module is shown first.
	 */
	public RxClient(RxConnection connection) throws Exception
	{
		m_Connection = connection;
		IRomexisSession session = connection.getSession();
		m_ResourceProxy = session.getResourceProxy();
		m_ImagingProxy = session.getImagingProxy();
		m_BaseProxy = session.getBaseProxy();
		m_DicomProxy = session.getDicomProxy();
		// This device's ID keys the local settings loaded below and is recorded with every image
		// that insertImage stores.
		m_ClientWorkstation = m_ResourceProxy.getClientPC();
		// Loaded through the static CLocalSettings.setSetting, before any module is initialised
		// below.
		for (Map.Entry<Integer, LocalSetting> e : m_BaseProxy.getLocalSettings(m_ClientWorkstation.getDeviceID()).entrySet())
			CLocalSettings.setSetting(e.getKey(), e.getValue());
		belsatec.tools.DbTools.setResourceProxy(m_ResourceProxy);
		// Global settings are stored by key as strings.
		for (GlobalSetting gs : m_BaseProxy.getGlobalSettings())
			RxSettings.setGS(gs.getSKey(), gs.getStringValue());

		// Closing the window does nothing by itself; the listener routes it to onExit, which may
		// refuse when a module can't close or the user answers No.
		m_MainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		m_MainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onExit();
			}
		});
		m_ToolBar.setFloatable(false);
		m_MainFrame.getContentPane().add(m_ToolBar, BorderLayout.NORTH);
		m_MainFrame.getContentPane().add(m_MainPanel, BorderLayout.CENTER);
		m_MainFrame.getContentPane().add(m_StatusText, BorderLayout.SOUTH);
		m_MainFrame.setSize(new Dimension(1200, 800));

		m_LoginModule.setPwdRequired(true);
		m_Modules.add(m_LoginModule);
		m_Modules.add(m_PatientModule);
		m_Modules.add(m_ClinicCare);
		m_Modules.add(m_XRayModule);
		m_Modules.add(m_Img3DModule);
		// the dental record module is not part of this client: its stand-in adds the attachments
		registerService(romexis_lib_dr.iclient.IDentalRecordServices.class, new romexis_client_dr.DentalRecordStandIn(this));
		// Each pass runs over the whole list before the next pass starts, so no module gets
		// loadServices before every module has had initModule, and none gets createUI before all
		// services are loaded.
		for (IRxModule module : m_Modules)
			module.initModule(this);
		for (IRxModule module : m_Modules)
			module.loadServices();
		for (IRxModule module : m_Modules)
			module.createUI();

		// Only these four buttons are tied to modules through m_Buttons; the login module has no
		// button and is shown only by direct selectModule calls, such as the one in logout.
		addButton(m_PatientModule, ResApp.ICON_TB_PATIENTS, ResApp.T_PATIENTS, ResApp.TIP_PATIENTS);
		addButton(m_ClinicCare, ResApp.ICON_TB_CLINIC, ResApp.T_CLINIC, ResApp.TIP_CLINIC);
		addButton(m_XRayModule, ResApp.ICON_TB_XRAY, ResApp.T_XRAY, ResApp.TIP_XRAY);
		addButton(m_Img3DModule, ResApp.ICON_TB_IMG3D, ResApp.T_IMG3D, ResApp.TIP_IMG3D);
		// Each row holds a command, icon, text and tool tip. The buttons are stored by command,
		// and each one selects the clinic-care module with that view.
		String[][] ccButtons = { { ClinicCareModule.CMD_CC_OVERVIEW, ResApp.ICON_TB_CC_OVERVIEW, ResApp.T_FLOORPLAN, ResApp.TIP_FLOORPLAN },
				{ ClinicCareModule.CMD_CC_UNIT, ResApp.ICON_TB_CC_UNIT, ResApp.T_DEV_MONITORING, ResApp.TIP_DEV_MONITORING },
				{ ClinicCareModule.CMD_CC_LOG, ResApp.ICON_TB_CC_LOG, ResApp.T_LOG, ResApp.TIP_LOG },
				{ ClinicCareModule.CMD_CC_SUMMARY, ResApp.ICON_TB_CC_SUMMARY, ResApp.T_DEV_SUMMARY, ResApp.TIP_DEV_SUMMARY } };
		for (String[] cc : ccButtons) {
			m_CCButtons.put(cc[0], addButton(null, cc[1], cc[2], cc[3]));
			m_CCButtons.get(cc[0]).addActionListener(e -> selectClinicCareModule(cc[0], false));
		}
		// The admin and logout buttons are not in m_Buttons, so enableButtons sets them
		// separately.
		m_AdminButton = addButton(null, ResApp.ICON_TB_OPTIONS, ResApp.T_ADMIN, ResApp.TIP_ADMIN);
		m_AdminButton.addActionListener(e -> onAdmin());
		m_LogoutButton = addButton(null, ResApp.ICON_TB_LOGOUT, ResApp.T_LOGOUT, ResApp.TIP_LOGOUT);
		m_LogoutButton.addActionListener(e -> {
			// The toggle button is released at once, because logging out is an action and leaves
			// no state to show.
			m_LogoutButton.setSelected(false);
			logout();
		});
		m_MainFrame.setJMenuBar(createMenuBar());
		// No user is set yet, so every module button and the admin and logout buttons start
		// disabled.
		enableButtons();
		// The login panel is the first one shown; with no current module yet, no canClose is
		// asked.
		selectModule(m_LoginModule, true);
		// The dental unit is looked up and connected on its own thread, so a slow or absent unit
		// doesn't hold up building the frame.
		new Thread(this::connectDentalUnit).start();
	}

	/** Connects the dental unit of this workstation's room: the status strip and the app listeners get it. */
	private void connectDentalUnit()
	{
		Device device = DeviceFinder.getDentalUnitInCurRoom(m_ClientWorkstation, m_ResourceProxy);
		if (device == null)
			return;
		try {
			// The address is "host" or "host:port": "unithost:4000" connects to port 4000, and
			// "unithost" connects to GARREREX.DEFAULT_IP_PORT. A port that isn't a number throws
			// NumberFormatException, which is logged below like any failed connection.
			String[] address = device.getIpAddress().split(":");
			DentalUnit unit = GARREREX.createDentalUnit(GARREREX.getConnection(address[0],
					address.length > 1 ? Integer.parseInt(address[1]) : GARREREX.DEFAULT_IP_PORT));
			unit.addEventListener(m_StatusText);
			// The field and the listeners are only touched on the event thread, where the rest of
			// the client's state is used.
			SwingUtilities.invokeLater(() -> {
				m_GarreRexUnit = unit;
				// The inherited listener list may be null; it is checked here, as it is before
				// every other notification.
				if (m_listeners != null)
					for (IRxAppListener listener : m_listeners)
						listener.dentalUnitConnected(unit);
			});
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("RxClient: no connection to the dental unit at " + device.getIpAddress(), ex);
		}
	}

	private AbstractButton addButton(IRxModule module, String icon, String text, String tip)
	{
		// The icon name must end in a four-character extension: "tb.png" gives "tb", so the
		// selected and disabled icons are "tb_s.png" and "tb_d.png". A name shorter than four
		// characters throws.
		String name = icon.substring(0, icon.length() - 4);
		AbstractButton button = new JToggleButton(text, ImageFactory.loadIcon(ResApp.class, icon));
		button.setSelectedIcon(ImageFactory.loadIcon(ResApp.class, name + "_s.png"));
		button.setDisabledIcon(ImageFactory.loadIcon(ResApp.class, name + "_d.png"));
		button.setToolTipText(tip);
		button.setFocusable(false);
		// Only module buttons go into m_Buttons and select their module; the callers give the
		// other buttons their own listeners.
		if (module != null) {
			m_Buttons.put(module, button);
			button.addActionListener(e -> selectModule(module, false));
		}
		m_ToolBar.add(button);
		return button;
	}

	private void enableButtons()
	{
		boolean bLoggedIn = m_CUser != null;
		for (AbstractButton button : m_Buttons.values())
			button.setEnabled(bLoggedIn);
		// Admin also needs the user's permission 1; the && skips hasPermission while logged out,
		// so a null user is never asked.
		m_AdminButton.setEnabled(bLoggedIn && m_CUser.hasPermission(1));
		m_LogoutButton.setEnabled(bLoggedIn);
	}

	/**
	 * Sets the user on every module and shows the patients, then imports the files named at the start
	 * (setAutoImport); null (a cancelled login) does nothing.
	 */
	@Override
	public void loginDone(CUser cuser)
	{
		if (cuser == null)
			return;
		m_CUser = cuser;
		for (IRxModule module : m_Modules)
			module.setUser(cuser);
		if (m_listeners != null)
			for (IRxAppListener listener : m_listeners)
				listener.userChanged(cuser);
		enableButtons();
		selectModule(m_PatientModule, true);
		// the files named at the start are imported once, off the event thread; their patient is opened
		ViewerImporter importer = m_Importer;
		// The importer is cleared before use, so a later login in the same session imports nothing
		// again.
		m_Importer = null;
		if (importer != null && importer.hasAutoimportImages())
			new Thread(() -> {
				// The import runs off the event thread; only the patient switch is handed back to
				// it below.
				importer.autoImport(this, m_ViewerData);
				CPatient picked = importer.getPatientToSet();
				if (picked != null)
					SwingUtilities.invokeLater(() -> {
						// The picked patient is always opened, but the 2D module is selected
						// unforced, so a module that can't close keeps its panel shown.
						setActivePatient(picked);
						selectModule(m_XRayModule, false);
					});
			}).start();
	}

	/** Closes the patient, clears the user and shows the login. */
	public void logout()
	{
		// The patient is closed before the user is cleared, so modules and listeners hear
		// patientChanged(null) while the old user is still set.
		closePatient();
		m_CUser = null;
		for (IRxModule module : m_Modules)
			module.setUser(null);
		if (m_listeners != null)
			for (IRxAppListener listener : m_listeners)
				listener.userChanged(null);
		enableButtons();
		// Forced, so the login panel appears even when the current module's canClose says no.
		selectModule(m_LoginModule, true);
	}

	/**
	 * Always returns true, and null closes the patient. Every module gets the patient before any
	 * listener hears of it.
	 */
	@Override
	public boolean setActivePatient(CPatient cpatient)
	{
		m_CPatient = cpatient;
		for (IRxModule module : m_Modules)
			module.setPatient(cpatient);
		if (m_listeners != null)
			for (IRxAppListener listener : m_listeners)
				listener.patientChanged(cpatient);
		return true;
	}

	/** Opens the entry's patient in the imaging modules, for the entry's study. */
	@Override
	public boolean setWorklistEntry(CWorklistEntry worklistEntry)
	{
		// Only the two imaging modules get the entry; m_CPatient and the app listeners are left as
		// they are.
		m_XRayModule.setWorklistEntry(worklistEntry);
		m_Img3DModule.setWorklistEntry(worklistEntry);
		return true;
	}

	@Override
	public boolean closePatient()
	{
		return setActivePatient(null);
	}

	/** Shows the clinic-care module's view of the command (ClinicCareModule.CMD_CC_...). */
	@Override
	public void selectClinicCareModule(String strCmd, boolean force)
	{
		// selectModule refuses an unforced switch when the current module can't close, so the view
		// is chosen only if the clinic-care module really became current.
		selectModule(m_ClinicCare, force);
		if (m_CurrentModule == m_ClinicCare)
			m_ClinicCare.select(strCmd);
		// At most one view button stays pressed, the one of strCmd, and none stays pressed when
		// the switch was refused.
		for (Map.Entry<String, AbstractButton> entry : m_CCButtons.entrySet())
			entry.getValue().setSelected(m_CurrentModule == m_ClinicCare && entry.getKey().equals(strCmd));
	}

	/** Shows the module's panel; unless forced, only when the current module can close. */
	@Override
	public void selectModule(IRxModule module, boolean force)
	{
		// Selecting the module already shown does nothing: setSelected is not called and the
		// listeners hear nothing.
		if (module == m_CurrentModule)
			return;
		if (!force && m_CurrentModule != null && !m_CurrentModule.canClose()) {
			// The clicked toggle button is released again, so the toolbar keeps showing the
			// current module.
			m_Buttons.get(module).setSelected(false);
			return;
		}
		m_CurrentModule = module;
		// The main panel holds exactly one child, the module's own panel; revalidate and repaint
		// make Swing lay out and draw the swap.
		m_MainPanel.removeAll();
		m_MainPanel.add(module.getMainPanel(), BorderLayout.CENTER);
		m_MainPanel.revalidate();
		m_MainPanel.repaint();
		for (Map.Entry<IRxModule, AbstractButton> entry : m_Buttons.entrySet())
			entry.getValue().setSelected(entry.getKey() == module);
		// The clinic-care view buttons are visible only while that module is current.
		for (AbstractButton button : m_CCButtons.values())
			button.setVisible(module == m_ClinicCare);
		// The module is told only once its panel is in place, and the listeners hear its name
		// after that.
		module.setSelected();
		if (m_listeners != null)
			for (IRxAppListener listener : m_listeners)
				listener.moduleChanged(module.getName());
	}

	/** The administration of the modules that have one, a tab each. */
	private void onAdmin()
	{
		// The button only opens the dialog, so it is released at once.
		m_AdminButton.setSelected(false);
		JTabbedPane tabs = new JTabbedPane();
		// Modules whose getAdminModule returns null get no tab. The dialog is modal, so this
		// method returns only after the dialog is closed.
		for (IRxModule module : m_Modules) {
			IAdminModule admin = module.getAdminModule();
			if (admin != null)
				tabs.add(module.getName(), admin.getAdminPanel());
		}
		JDialog dlg = new JDialog(m_MainFrame, ResApp.T_ADMIN, true);
		dlg.getContentPane().add(tabs);
		dlg.pack();
		dlg.setLocationRelativeTo(m_MainFrame);
		dlg.setVisible(true);
	}

	private void onExit()
	{
		// The same unforced check as a module switch: a module that can't close stops the exit
		// before the question is asked.
		if (m_CurrentModule != null && !m_CurrentModule.canClose())
			return;
		if (JOptionPane.showConfirmDialog(m_MainFrame, ResApp.L_EXIT_TEXT, ResApp.L_EXIT_TITLE,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		// Every module's exitModule runs before the connection is closed, and then the JVM ends
		// with status 0.
		for (IRxModule module : m_Modules)
			module.exitModule();
		m_Connection.close();
		System.exit(0);
	}

	/** A File menu item's job; it may fail. */
	private interface MenuJob
	{
		void run() throws Exception;
	}

	/**
	 * The File menu: DICOM import, the 2D module's DICOMDIR import and capture, the 3D module's
	 * volume import and reconstruction-PC jobs, e-mail, About and Exit.
	 */
	private JMenuBar createMenuBar()
	{
		JMenu menu = new JMenu(ResApp.L_FILE_MENU);
		// DICOM import needs a logged-in user but no open patient.
		menu.add(ResApp.L_IMPORT_DICOM).addActionListener(e -> runModuleJob(m_XRayModule, false, ResApp.MSG_2D_MODULE_NOT_INITIALIZED,
				ResApp.E_MSG_OPEN_DICOM_FILE, this::onImportDicom));
		// Kept in a variable so the menu listener can enable the item each time the menu opens.
		JMenuItem dicomDir = menu.add(ResApp.L_IMPORT_DICOMDIR);
		dicomDir.addActionListener(e -> on2DAction(ResImg.TIP_IMPORT_DICOMDIR));
		JMenu capture = new JMenu(ResApp.L_MENU_CAPTURE);
		// These texts must equal the tool tips of the 2D module's buttons, because each item finds
		// and clicks its button by that text.
		for (String tip : new String[] { ResImg.L_PANORAMIC_EXP, ResImg.L_CEPHALOMETRIC_EXP, ResImg.L_INTRA_STUDY_EXP,
				ResImg.L_INTRA_EXP, ResImg.L_INTRA_PSP_EXP, ResImg.L_CAPTURE_CAM })
			capture.add(tip).addActionListener(e -> on2DAction(tip));
		menu.add(capture);
		menu.addSeparator();
		// All 3D jobs except fetching a data set need an open patient, which runModuleJob checks
		// before the module method runs.
		add3DItem(menu, ResApp.L_IMPORT_VOLUME, null, true, ResApp.MSG_FAILED_TO_IMPORT_RAW_VOLUME, m_Img3DModule::importRawImage);
		add3DItem(menu, ResApp.L_RECOVER_VOL, ResApp.TT_RECOVER_VOL, true, ResApp.MSG_FAILED_TO_RECOVER_VOLUME, m_Img3DModule::reconstructVolume);
		add3DItem(menu, ResApp.L_RERECONSTRUCTION, null, true, ResApp.MSG_FAILED_TO_RECOVER_VOLUME, m_Img3DModule::reReconstructVolume);
		add3DItem(menu, ResApp.L_PARTIAL_RECONSTRUCTION, null, true, ResApp.MSG_FAILED_TO_RECOVER_VOLUME, m_Img3DModule::partialReconstruction);
		add3DItem(menu, ResApp.L_RECOVER_SMARTPAN, ResApp.TIP_RECOVER_SMARTPAN, true, ResApp.MSG_FAILED_TO_RECOVER_VOLUME,
				() -> m_Img3DModule.reconstructSmartPan(m_XRayModule));
		add3DItem(menu, ResApp.L_FETCH_DATASET_FROM_RECO, null, false, ResApp.MSG_FAILED_TO_RECOVER_VOLUME, m_Img3DModule::fetchDataSet);
		menu.addSeparator();
		menu.add(ResApp.L_MENU_EMAIL).addActionListener(e -> runModuleJob(m_XRayModule, true, ResApp.MSG_2D_MODULE_NOT_INITIALIZED,
				ResApp.MSG_FAILED_TO_SEND_EMAIL, m_XRayModule::sendEmail));
		menu.add(ResApp.L_ABOUT).addActionListener(e -> onAbout());
		menu.add(ResApp.L_EXIT_MENU).addActionListener(e -> onExit());
		// the 2D items follow the module's buttons: there only with the capture on, enabled with a patient
		menu.addMenuListener(new MenuListener() {
			// Runs each time the menu opens, so the items match the 2D buttons at that moment: a
			// capture item shows only when its button exists and is enabled only when that button
			// is.
			public void menuSelected(MenuEvent e) {
				AbstractButton button = find2DButton(ResImg.TIP_IMPORT_DICOMDIR);
				dicomDir.setEnabled(button != null && button.isEnabled());
				// The submenu starts disabled and ORs in each item, so it ends enabled when at
				// least one capture item is.
				capture.setEnabled(false);
				for (Component item : capture.getMenuComponents()) {
					button = find2DButton(((JMenuItem) item).getText());
					item.setVisible(button != null);
					item.setEnabled(button != null && button.isEnabled());
					capture.setEnabled(capture.isEnabled() || item.isEnabled());
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		return bar;
	}

	private void add3DItem(JMenu menu, String text, String tip, boolean needsPatient, String failed, MenuJob job)
	{
		JMenuItem item = menu.add(text);
		item.setToolTipText(tip);
		item.addActionListener(e -> runModuleJob(m_Img3DModule, needsPatient, ResApp.MSG_3D_MODULE_NOT_INITIALIZED, failed, job));
	}

	/**
	 * Runs a module's job from the File menu, the module shown: the message notReady while no user
	 * is logged in (the modules have none), failed when the job throws.
	 */
	private void runModuleJob(IRxModule module, boolean needsPatient, String notReady, String failed, MenuJob job)
	{
		// The checks run in order: first the user, then the patient, and the patient only for jobs
		// that need one. Either failed check shows a warning and runs nothing.
		if (m_CUser == null) {
			JOptionPane.showMessageDialog(m_MainFrame, notReady, ResApp.L_FILE_MENU, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (needsPatient && m_CPatient == null) {
			JOptionPane.showMessageDialog(m_MainFrame, ResApp.TT_SELECT_PATIENT_FOR_RECOVERY, ResApp.L_FILE_MENU, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The switch is unforced: when the current module can't close, the job still runs while
		// the old panel stays shown.
		selectModule(module, false);
		try {
			job.run();
		}
		catch (Exception ex) {
			// Any exception from the job is logged and shown with the failed text; nothing is
			// thrown on to the caller.
			RxLogWriter.writeLogMsg("RxClient: " + failed, ex);
			JOptionPane.showMessageDialog(m_MainFrame, failed + "\n" + ex, ResApp.L_FILE_MENU, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Runs the existing action of the 2D module's toolbar button of the tool tip. */
	private void on2DAction(String tip)
	{
		// The same message serves as both the not-ready text and the failure text. A tip with no
		// matching button ends in that failure message, shown through runModuleJob.
		runModuleJob(m_XRayModule, false, ResApp.MSG_2D_MODULE_NOT_INITIALIZED, ResApp.MSG_2D_MODULE_NOT_INITIALIZED,
				() -> find2DButton(tip).doClick());
	}

	private AbstractButton find2DButton(String tip)
	{
		return findButton(m_XRayModule.getMainPanel(), tip);
	}

	private static AbstractButton findButton(Container container, String tip)
	{
		// Searches the component tree depth-first in component order, and the first button whose
		// tool tip equals tip wins; null when none matches.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText()))
				return (AbstractButton) c;
			AbstractButton found = c instanceof Container ? findButton((Container) c, tip) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The DICOM import dialog (patient ID and name conflicts are solved in their dialogs); it
	 * stores under the files' patients, so with a patient open the user confirms first.
	 */
	private void onImportDicom()
	{
		// With no patient open, this goes straight to the dialog; otherwise answering No cancels
		// the import.
		if (m_CPatient != null && JOptionPane.showConfirmDialog(m_MainFrame, ResApp.MSG_CONTINUE_IMPORT, ResApp.T_IMPORT,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		new DicomImportDlg(m_MainFrame, m_ResourceProxy, m_ImagingProxy).setVisible(true);
		// The open patient is set again, so every module and listener is told of it once more
		// after the import.
		if (m_CPatient != null)
			setActivePatient(m_CPatient);
	}

	/** The modules with their versions. */
	private void onAbout()
	{
		StringBuilder text = new StringBuilder();
		for (IRxModule module : m_Modules) {
			text.append(module.getName()).append(' ');
			// Each version number is followed by a dot, and the last character is then turned into
			// a line break. Name "X" with version {2, 1} gives "X 2.1\n", and an empty version
			// gives "X\n".
			for (int i : module.getVersion())
				text.append(i).append('.');
			text.setCharAt(text.length() - 1, '\n');
		}
		JOptionPane.showMessageDialog(m_MainFrame, text.toString(), ResApp.L_ABOUT, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Queues files to import after the log in (telravex.tools.ViewerImporter): a '*'-separated
	 * path string and an info file, either may be null.
	 */
	public void setAutoImport(String images, String infoFile)
	{
		// Each call replaces any importer queued before; loginDone takes it only once.
		m_Importer = new ViewerImporter(this);
		m_Importer.parseAutoImportImages(images);
		m_Importer.parseAutoImportFile(infoFile);
	}

	/** Stores an imported image for its patient, who joins this import round; its id, -1 when it failed. */
	@Override
	public int insertImage(CImage cimage, CPatient cpatient)
	{
		try {
			CImage stored = m_ImagingProxy.insertImage(cpatient, null, cimage, cimage.getArrImage(),
					m_ClientWorkstation.getDeviceID(), false);
			// The patient is added to the round only after the insert succeeded.
			m_ViewerData.getLastInsertedPatients().add(cpatient);
			return stored.getImageID();
		}
		catch (Exception ex) {
			// Any failure is logged and reported as -1, in line with IRxViewer's rule that
			// failures are negative.
			RxLogWriter.writeLogMsg("RxClient: insertImage: ", ex);
			return -1;
		}
	}

	/** The stored patient of the imported one's external ID, else the imported one stored (null: a new empty one). */
	@Override
	public CPatient createPatient(CPatient cpatient)
	{
		try {
			// There are three cases. Null stores a new empty patient. A patient with a non-empty
			// external ID returns the first stored match when the query finds one. Otherwise the
			// given patient is inserted.
			if (cpatient == null)
				cpatient = new CPatient(new Person(), null);
			else if (cpatient.getExternalID() != null && cpatient.getExternalID().length() > 0) {
				Person query = new Person();
				query.setExternalID(cpatient.getExternalID());
				// The loop returns on its first element, so only the first match counts; an empty
				// result falls through to the insert.
				for (CPatient stored : m_ResourceProxy.selectCPatient(query, true, null))
					return stored;
			}
			return m_ResourceProxy.insertCPatient(cpatient);
		}
		catch (Exception ex) {
			// Failures are logged and reported as null.
			RxLogWriter.writeLogMsg("RxClient: createPatient: ", ex);
			return null;
		}
	}

	/** 3D rendering needs a display; local setting 9 then decides for this workstation. */
	@Override
	public boolean isRenderingEnabled()
	{
		// False on a headless JVM, where no window can be shown.
		return !GraphicsEnvironment.isHeadless();
	}

	/** The software ray tracer instead of Java 3D, when the system property rx.newrendering is true. */
	@Override
	public boolean isNewRenderingEnabled()
	{
		return Boolean.getBoolean("rx.newrendering");
	}

	@Override
	public boolean isModuleOrFeatureLicensed(int code)
	{
		return m_Connection.isModuleOrFeatureLicensed(code);
	}

	@Override
	public CUser getCurrentUser()
	{
		return m_CUser;
	}

	@Override
	public CPatient getCurrentPatient()
	{
		return m_CPatient;
	}

	@Override
	public IResourceProxy getResourceProxy()
	{
		return m_ResourceProxy;
	}

	@Override
	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}

	@Override
	public IBaseProxy getBaseProxy()
	{
		return m_BaseProxy;
	}

	@Override
	public IDicomProxy getDicomProxy()
	{
		return m_DicomProxy;
	}

	@Override
	public CLocalSettings getLocalSettings()
	{
		return m_LocalSettings;
	}

	@Override
	public Device getClientWorkstation()
	{
		return m_ClientWorkstation;
	}

	@Override
	public DentalUnit getGarreRexUnit()
	{
		return m_GarreRexUnit;
	}

	@Override
	public JFrame getMainFrame()
	{
		return m_MainFrame;
	}

	/**
	 * Arguments host=NAME port=N (the server, this machine by default), truststore=FILE (the key
	 * store that holds the server's certificate), autoimport=FILE*FILE... and autoimportinfo=FILE
	 * (files imported after the log in, see setAutoImport).
	 */
	public static void main(String[] args) throws Exception
	{
		// Defaults are this machine on port 1099; a key given twice takes its last value.
		String host = "localhost";
		String port = "1099";
		String autoImport = null, autoImportInfo = null;
		// Every argument is tested against every prefix. "autoimportinfo=" never matches
		// "autoimport=", because the character after "autoimport" differs; the substring offsets
		// are the prefix lengths 5, 11 and 15.
		for (String arg : args) {
			if (arg.startsWith("host="))
				host = arg.substring(5);
			if (arg.startsWith("port="))
				port = arg.substring(5);
			// Sets the JVM-wide trust store property before the RxConnection below is created.
			if (arg.startsWith("truststore="))
				System.setProperty("javax.net.ssl.trustStore", arg.substring(11));
			if (arg.startsWith("autoimport="))
				autoImport = arg.substring(11);
			if (arg.startsWith("autoimportinfo="))
				autoImportInfo = arg.substring(15);
		}
		RxConnection connection = new RxConnection(host, port, InetAddress.getLocalHost().getHostName());
		// These are effectively final copies for the lambda, because the loop reassigns the
		// originals.
		String images = autoImport, infoFile = autoImportInfo;
		// The client is built and shown on the event thread while main waits. The auto-import is
		// queued before the frame shows, so it is in place before any login can happen.
		SwingUtilities.invokeAndWait(() -> {
			try {
				RxClient client = new RxClient(connection);
				if (images != null || infoFile != null)
					client.setAutoImport(images, infoFile);
				client.getMainFrame().setVisible(true);
			}
			catch (Exception ex) {
				// Any failure to build the client shows its message, closes the connection and
				// ends the JVM with status 1.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, ex.getMessage(), ResApp.E_MSG_INIT_SESSION, JOptionPane.ERROR_MESSAGE);
				connection.close();
				System.exit(1);
			}
		});
	}
}
