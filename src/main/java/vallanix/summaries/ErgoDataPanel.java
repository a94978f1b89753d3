/*
 * Shows usage summaries for one dental unit picked from a combo box: per-category values, total
 * hours, the latest cleaning times, the room name, an editable serial number and a maintenance
 * history panel. The constructor builds the GUI. init must then supply the diagnostics, monitoring
 * and maintenance polls before units, maxima or poll events can be handled. Choosing a unit starts
 * a worker thread that points the maintenance poll at it, fetches summaries, cleaning events and
 * maintenance entries, and passes them to the event dispatch thread for display. Later poll and
 * room-entry events refresh the unit list, the user, cleaning times and summaries, or switch the
 * unit, with m_curDevice recording which unit is shown.
 */
package vallanix.summaries;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import vallanix.diagnostics.DeviceListRenderer;
import vallanix.diagnostics.DiagnosticsPoll;
import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.monitoring.Constants;
import vallanix.monitoring.EnterRoomEvent;
import vallanix.monitoring.EnterRoomListener;
import vallanix.monitoring.MonitoringPoll;
import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.DeviceComparator;

import romexis_laf.ImageFactory;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_resource.iclient.IClinic;
import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.CErgoSummary;
import romexis_lib_resource.types.CMaintenanceEntry;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.TriggerParameters;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DiagnosticEvent;
import romexis_lib_resource.typesg.Room;

/**
 * Listens to its own combo box, to poll results and to room entries, and is handed to
 * MaintenancePanel as that panel's IMaintenance owner.
 */
public class ErgoDataPanel extends JPanel implements EnterRoomListener, PollListener, ActionListener, IMaintenance
{
	// Constants
	private final String		NONE_STRING			= DiagResource.L_SELECT_UNIT;

	/**
	 * Base size for the column heading row built in createLabelPanel; that method copies it and
	 * replaces only the height.
	 */
	protected final static Dimension	DATAPANEL_DIM		= new Dimension(360, 30);

	/**
	 * Selectors passed to CreateWCSPanel to choose the icon and caption of each cleaning row.
	 */
	private final int			WCS_INSTRUMENT		= 0;
	private final int			WCS_ALL				= 1;
	private final int			WCS_SUCTION			= 2;

	// GUI variables
	private LinkedList<DataSummaryPanel> m_SummaryPanels	= new LinkedList<DataSummaryPanel>();

	/**
	 * Each summary panel is built with the category key it displays. The same key looks up its
	 * value in setSummaryValues and its index-bar maximum in setMaxSummaries.
	 */
	private DataSummaryPanel	m_chairHeight		= new DataSummaryPanel(200);

	private DataSummaryPanel	m_backAngle			= new DataSummaryPanel(201);

	private DataSummaryPanel	m_headPos			= new DataSummaryPanel(202);

	private DataSummaryPanel	m_legAngle			= new DataSummaryPanel(203);

	private DataSummaryPanel	m_opLight			= new DataSummaryPanel(300);

	private DataSummaryPanel	m_syringe			= new DataSummaryPanel(400);

	private DataSummaryPanel	m_suction			= new DataSummaryPanel(301);

	private DataSummaryPanel	m_micromotor		= new DataSummaryPanel(401);

	private DataSummaryPanel	m_turbine			= new DataSummaryPanel(402);

	private DataSummaryPanel	m_airmotor			= new DataSummaryPanel(8);

	private DataSummaryPanel	m_scaler			= new DataSummaryPanel(403);

	private DataSummaryPanel	m_lcuringLight		= new DataSummaryPanel(404);

	private DataSummaryPanel	m_unit				= new DataSummaryPanel(100);

	/**
	 * Read-only fields that show the date and time of the latest cleaning of each kind, filled by
	 * setFlushTexts.
	 */
	private RxTextField			m_WCS_all			= new RxTextField(9, 0);

	private RxTextField			m_WCS_instr			= new RxTextField(9, 0);

	private RxTextField			m_WCS_suction		= new RxTextField(9, 0);

	private JPanel				m_panelData;

	private JPanel				m_panelHeader;

	private MaintenancePanel	m_maintenancePanel;

	private JComboBox			m_UnitCombo;

	private JLabel				m_UnitLabel;

	private JLabel				m_RoomLabel;

	private RxTextField			m_RoomName;

	private RxTextField			m_SerialNumber;

	private JButton				m_ViewLogButton;

	private JButton				m_ViewWCSButton;

	/**
	 * Dental units (device type 2) taken from the last device list, sorted with DeviceComparator;
	 * rebuilt on every updateDentalUnits call.
	 */
	private LinkedList<Device> 	m_Devices;

	/**
	 * Ergonomic category mapped to the maximum taken from monitoring triggers; filled by
	 * initMaxSummaries.
	 */
	private Hashtable<Integer, Double> 	m_MaxValues;

	// Internal application variables
	private IClinic	m_iDiagModule	= null;

	/**
	 * The polls stay null until init runs, so any handler that uses them assumes init has already
	 * been called.
	 */
	private MonitoringPoll	 	m_monitoringPoll	= null;

	private MaintenancePoll		m_maintenancePoll	= null;

	private DiagnosticsPoll		m_DiagPoll			= null;

	private JFrame				m_ParentFrame		= null;

	/**
	 * Set only by poll events of kind 3; it decides whether the two log buttons are enabled.
	 */
	private CUser				m_curUser			= null;

	/**
	 * The unit whose data are on screen. It is written by the worker thread in actionPerformed and
	 * by the serial-number listener, and read by poll events of kind 7.
	 */
	private Device 				m_curDevice			= null;

	public ErgoDataPanel(IClinic iDiagnostics, Frame parentFrame)
	{
		super();
		m_iDiagModule = iDiagnostics;
		// parentFrame must be a JFrame or null, or this cast throws ClassCastException.
		m_ParentFrame = (JFrame) parentFrame;

		// A list of the summary panels for convenient handling
		m_SummaryPanels.add(m_chairHeight);
		m_SummaryPanels.add(m_backAngle);
		m_SummaryPanels.add(m_headPos);
		m_SummaryPanels.add(m_legAngle);

		m_SummaryPanels.add(m_opLight);
		m_SummaryPanels.add(m_syringe);
		m_SummaryPanels.add(m_suction);

		m_SummaryPanels.add(m_micromotor);
		m_SummaryPanels.add(m_turbine);
		m_SummaryPanels.add(m_airmotor);
		m_SummaryPanels.add(m_scaler);

		m_SummaryPanels.add(m_lcuringLight);
		m_SummaryPanels.add(m_unit);
		// createGUI ends with clearData, which walks m_SummaryPanels, so the list has to be filled
		// before this call.
		createGUI();
	}

	/**
	 * Initializes the DiagPanel with Poller instances
	 * @param diagPoll	The instance of the diagnostics Poller.
	 */
	public void init(DiagnosticsPoll diagPoll, MonitoringPoll monPoll, MaintenancePoll maintenancePoll)
	{
		// The polls are stored first because updateDentalUnits reads m_DiagPoll and
		// initMaxSummaries reads m_monitoringPoll. Maxima are applied only after m_MaxValues is
		// built, and this panel registers as a listener last, so no poll event arrives before the
		// combo and maxima are ready.
		m_DiagPoll = diagPoll;
		m_monitoringPoll = monPoll;
		m_maintenancePoll = maintenancePoll;
		updateDentalUnits(true);
		initMaxSummaries();
		setMaxSummaries();
		m_maintenancePanel.init(m_maintenancePoll, m_monitoringPoll);
		// m_curUser changes only through poll events, and those are registered below, so on the
		// first init the maintenance panel receives whatever user is already held, which is null
		// unless set earlier.
		m_maintenancePanel.setUser(m_curUser);

		// register as a listener
		m_DiagPoll.addPollListener(this);
		m_maintenancePoll.addPollListener(this);
	}

	/**
	 * Creates the GUI components and places them on the panel
	 */
	private void createGUI()
	{
		// The panel stacks vertically: fillers, the header row, a gap, then the data row of
		// summary columns and maintenance history.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		this.setAlignmentY(JComponent.TOP_ALIGNMENT);
		this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		m_panelHeader = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The header is fixed at 30 pixels high, and its width is capped so BoxLayout does not
		// stretch it past 1000.
		Dimension d = new Dimension(1000, 30);
		m_panelHeader.setMaximumSize(d);
		m_panelHeader.setPreferredSize(d);

		m_UnitLabel = new JLabel(DiagResource.L_UNIT);
		m_UnitCombo = new JComboBox();
		m_UnitCombo.setEditable(false);
		// The combo holds a placeholder string at index 0 followed by Device objects, and
		// DeviceListRenderer draws the entries.
		m_UnitCombo.setRenderer(new DeviceListRenderer());
		m_UnitCombo.setPreferredSize(new Dimension(200, m_UnitCombo.getPreferredSize().height));
		m_UnitCombo.setMaximumSize(m_UnitCombo.getPreferredSize());
		m_UnitLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_UnitCombo.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_UnitCombo.setMaximumRowCount(50);
		// Each selection change runs actionPerformed below, which loads the chosen unit.
		// updateDentalUnits removes this listener briefly while it reselects.
		m_UnitCombo.addActionListener(this);

		m_ViewLogButton = new JButton(DiagResource.L_VIEW_DIAGN_LOG_ALL);
		m_ViewLogButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The instanceof check skips the placeholder string. The general log is opened for
				// the selected unit with 0 as the second argument.
				if(m_UnitCombo.getSelectedItem() instanceof Device)
				{
					Device dev = (Device)m_UnitCombo.getSelectedItem();
					if(dev != null)
						m_iDiagModule.viewDiagnosticLog(dev.getDeviceID(), 0);
				}
			}
		});

		m_RoomLabel = new JLabel(DiagResource.L_ROOM_NAME);
		m_RoomName = new RxTextField(14, 0);
		m_RoomName.setMaxLength(100);
		m_RoomName.setText("");
		m_RoomName.setEditable(false);
		// A read-only field takes the panel background so it looks like a label.
		m_RoomName.setBackground(this.getBackground());
		m_RoomName.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_RoomLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

		JLabel serialLabel = new JLabel(ResourceLabels.L_SerialNumber);
		m_SerialNumber = new RxTextField(14, 0);
		m_SerialNumber.setMaxLength(100);
		m_SerialNumber.setText("");
		m_SerialNumber.setAlignmentY(Component.CENTER_ALIGNMENT);
		serialLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		// The serial number stays read-only until setSerialNumber receives a non-null device.
		enableSerialNumberField(false);
		m_SerialNumber.addFocusListener(new FocusListener()
		{
			// A changed serial number is stored when the field loses focus
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				String serial = m_SerialNumber.getText();
				// Nothing is stored when no unit is shown or the text equals the stored serial, so
				// moving focus in and out without editing causes no update.
				if(m_curDevice != null && !serial.equals(m_curDevice.getSerialNumber()))
				{
					// The poll returns the updated device, which replaces m_curDevice. The unit
					// list is then reloaded from the database so the combo entry carries the new
					// serial. updateDentalUnits reselects the same ID without firing
					// actionPerformed, so the data are not fetched again.
					m_curDevice = m_maintenancePoll.updateUnitSerialNumber(m_curDevice, serial);
					updateDentalUnits(true);
				}
			}
		});


		// Add components
		m_panelHeader.add(Box.createHorizontalStrut(30));
		m_panelHeader.add(m_UnitLabel);
		m_panelHeader.add(Box.createHorizontalStrut(10));
		m_panelHeader.add(m_UnitCombo);
		m_panelHeader.add(Box.createHorizontalStrut(20));
		m_panelHeader.add(m_RoomLabel);
		m_panelHeader.add(Box.createHorizontalStrut(10));
		m_panelHeader.add(m_RoomName);
		m_panelHeader.add(Box.createHorizontalStrut(10));
		m_panelHeader.add(serialLabel);
		m_panelHeader.add(Box.createHorizontalStrut(10));
		m_panelHeader.add(m_SerialNumber);
		m_panelHeader.add(Box.createHorizontalStrut(20));
		m_panelHeader.add(m_ViewLogButton);

		// The data row holds the mileage columns (unit, instruments, cleanings) on the left and
		// the service history on the right.
		m_panelData = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel panelMileages = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// first column is the unit data
		Border lineBorder = BorderFactory.createLineBorder(Constants.ROMEXIS_BLUE_MEDIUM);
		JPanel panelDataCol1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panelDataCol1.setBorder(BorderFactory.createTitledBorder( lineBorder, DiagResource.L_CAPTION_UNIT));
		// The heading row of total, current and limit labels sits above the unit column so it
		// lines up with the summary panels below it.
		JPanel labelPanel = createLabelPanel();
		panelDataCol1.add(labelPanel);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_unit);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_opLight);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_suction);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_chairHeight);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_headPos);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_backAngle);
		panelDataCol1.add(PanelFactory.createFillerY());
		panelDataCol1.add(m_legAngle);

		// second column are other instruments
		JPanel PanelDataCol2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		PanelDataCol2.setBorder(BorderFactory.createTitledBorder( lineBorder, DiagResource.L_CAPTION_INSTRUMENTS));
		PanelDataCol2.add(m_syringe);
		PanelDataCol2.add(PanelFactory.createFillerY());
		PanelDataCol2.add(m_airmotor);
		PanelDataCol2.add(PanelFactory.createFillerY());
		PanelDataCol2.add(m_micromotor);
		PanelDataCol2.add(PanelFactory.createFillerY());
		PanelDataCol2.add(m_turbine);
		PanelDataCol2.add(PanelFactory.createFillerY());
		PanelDataCol2.add(m_lcuringLight);
		PanelDataCol2.add(PanelFactory.createFillerY());
		PanelDataCol2.add(m_scaler);
		PanelDataCol2.add(PanelFactory.createFillerY());
		// third column are the cleaning panels
		JPanel panelWCS = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panelWCS.setBorder(BorderFactory.createTitledBorder( lineBorder, DiagResource.L_CAPTION_CLEANINGS));
		{
			// Cleaning rows are added in this order: all waterlines, instrument flushing, suction.
			// Each row's text field is the one that setFlushTexts fills for that kind.
			JPanel tempPanel = CreateWCSPanel(WCS_ALL, m_WCS_all);
			panelWCS.add(tempPanel);
			panelWCS.add(PanelFactory.createFillerY());
			tempPanel = CreateWCSPanel(WCS_INSTRUMENT, m_WCS_instr);
			panelWCS.add(tempPanel);
			panelWCS.add(PanelFactory.createFillerY());
			tempPanel = CreateWCSPanel(WCS_SUCTION, m_WCS_suction);
			panelWCS.add(tempPanel);
			panelWCS.add(PanelFactory.createFillerY());
		}
		JPanel panelButton = new JPanel();
		panelButton.setLayout(new BoxLayout(panelButton, BoxLayout.X_AXIS));
		panelButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		m_ViewWCSButton = new JButton(DiagResource.L_VIEW_DIAGN_LOG_WCS);
		m_ViewWCSButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Same handler as the general log button, but it passes 2 as the second argument.
				if(m_UnitCombo.getSelectedItem() instanceof Device)
				{
					Device dev = (Device)m_UnitCombo.getSelectedItem();
					if(dev != null)
						m_iDiagModule.viewDiagnosticLog(dev.getDeviceID(), 2);
				}
			}
		});
		panelButton.add(m_ViewWCSButton);
		// Order the WCS panels
		panelWCS.add(Box.createRigidArea(new Dimension(0,10)));
		panelWCS.add(panelButton);

		panelMileages.add(panelDataCol1);
		panelMileages.add(PanelFactory.createFillerY());
		panelMileages.add(PanelDataCol2);
		panelMileages.add(PanelFactory.createFillerY());
		panelMileages.add(panelWCS);
		panelMileages.add(PanelFactory.createFillerY());

		JPanel panelMaintenance = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panelMaintenance.setBorder(BorderFactory.createTitledBorder( lineBorder, DiagResource.L_CAPTION_SERVICE_HISTORY));

		// The maintenance panel gets this panel as its owner and the parent frame. It stays empty
		// until init passes it the polls.
		m_maintenancePanel = new MaintenancePanel(this, this.m_ParentFrame);
		panelMaintenance.add(m_maintenancePanel);

		m_panelData.add(panelMileages);
		m_panelData.add(PanelFactory.createFillerX());
		m_panelData.add(panelMaintenance);



		// Two vertical fillers come before the header and push it down from the top edge.
		this.add(PanelFactory.createFillerY());
		this.add(PanelFactory.createFillerY());
		this.add(m_panelHeader);
		this.add(Box.createVerticalStrut(10));
		this.add(m_panelData);
		this.validate();
		// Leaves every field empty and the serial field disabled until a unit is chosen; it needs
		// all the fields created above.
		clearData();
	}

	private JPanel createLabelPanel()
	{
		JLabel labelTotal = new JLabel(DiagResource.L_TOTAL);
		JLabel labelCurrent = new JLabel(DiagResource.L_CURRENT);
		JLabel labelLimit = new JLabel(DiagResource.L_LIMIT);

		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// A copy is made so that replacing the height does not change the shared static
		// DATAPANEL_DIM.
		Dimension labelDim = new Dimension(DATAPANEL_DIM);
		labelDim.height = labelTotal.getPreferredSize().height; // Correct the height
		labelPanel.setPreferredSize(labelDim);
		labelPanel.setMaximumSize(labelDim);
		labelPanel.setMinimumSize(labelDim);

		final int LABEL_WIDTH_1 = 45;
		final int LABEL_WIDTH_2 = 90;
		// We use a strut to make the labels' width equal
		int strutWidth = LABEL_WIDTH_2 - labelTotal.getPreferredSize().width;
		// Each label plus its strut takes a fixed width. For example, a 60-pixel "total" label
		// gets a 30-pixel strut to reach 90, while a label wider than 90 gets none and pushes the
		// following labels right.
		if(strutWidth < 0) strutWidth = 0;
		Component strutTotal = Box.createHorizontalStrut(strutWidth);

		strutWidth = LABEL_WIDTH_2 - labelCurrent.getPreferredSize().width;
		if(strutWidth < 0) strutWidth = 0;
		Component strutCur = Box.createHorizontalStrut(strutWidth);
		strutWidth = LABEL_WIDTH_1 - labelLimit.getPreferredSize().width;
		if(strutWidth < 0) strutWidth = 0;
		Component strutLimit = Box.createHorizontalStrut(strutWidth);

		// Put things together
		labelPanel.add(Box.createHorizontalGlue());
		// Leading glue keeps the labels right-aligned, above the value columns of the summary
		// panels.
		labelPanel.add(labelTotal);
		labelPanel.add(strutTotal);
		labelPanel.add(labelCurrent);
		labelPanel.add(strutCur);
		labelPanel.add(labelLimit);
		labelPanel.add(strutLimit);
		return labelPanel;
	}

	/**
	 * Loads the unit chosen in the combo. A real unit is fetched on a worker thread, while the
	 * placeholder clears the panel at once.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Check if there is an unit selected
			if (m_UnitCombo.getSelectedIndex() > -1 && m_UnitCombo.getSelectedItem() instanceof Device)
			{
				final Device dev = (Device) m_UnitCombo.getSelectedItem();
				// With no unit shown, the old ID counts as 0.
				int oldID = 0;
				if (m_curDevice != null)
					oldID = m_curDevice.getDeviceID();
				// Selecting the unit that is already shown does nothing, so reselection does not
				// trigger a reload.
				if (dev.getDeviceID() != oldID)
				{
					// The poll calls may be slow, so they run off the event dispatch thread and
					// the GUI is not blocked.
					Thread t = new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								// The disable, display and enable steps are all queued with
								// invokeLater in that order. The event dispatch thread therefore
								// shows the new data before the combo is enabled again.
								setGuiDisabled();
								// The poll must point at the new unit before the fetches below,
								// because they take no device argument and return data for the
								// unit being polled.
								m_maintenancePoll.setDeviceToPoll(dev); // sets the unit so new events can be caught
								m_curDevice = dev;

								final Hashtable<Integer, CErgoSummary> summaries = m_maintenancePoll.getCErgoSummaries();
								// Called with false, this returns the table used for the
								// total-hours column. The call above returns the table used for
								// current values.
								final Hashtable<Integer, CErgoSummary> summariesTotal = m_maintenancePoll.getCErgoSummaries(false);
								final LinkedList<DiagnosticEvent> flushEvents = m_maintenancePoll.getLatestCleaningEvents();
								final LinkedList<CMaintenanceEntry> entryList = m_maintenancePoll.getCMaintenanceEntries();
								// Swing components are updated only on the event dispatch thread.
								// The fetched tables are final, so the runnable can capture them.
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										setData(m_curDevice, summaries, summariesTotal, flushEvents);
										m_maintenancePanel.setItems(dev, entryList);
									}
								});

							}
							catch (Exception exc)
							{
								RxLogWriter.writeLogMsg("ErgoDataPanel: Combobox Action performed: ", exc);
							}
							finally
							{
								// The combo is enabled again even when a fetch throws, so the user
								// can still choose another unit.
								setGuiEnabled();
							}
						}
					});
					t.start();
				} // end if(dev.getDeviceID() != oldID)
			} // end if -1 selected
			else // No unit selected
			{
				// The placeholder was chosen: the poll is cleared on a background thread, while
				// the fields are emptied here on the calling thread straight away.
				m_curDevice = null;
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						m_maintenancePoll.setDeviceToPoll(null);
					}
				});
				t.start();
				this.clearData();
				m_maintenancePanel.setItems(null, null);
			}
		}
		catch (Exception exc)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: Combobox Action performed: ", exc);
			RxLogWriter.writeStackTrace(exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Enables Gui so entries can be selected
	 * Thread safe
	 */
	public void setGuiEnabled()
	{
		// Can be called from any thread. The actual change is queued for the event dispatch
		// thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_UnitCombo.setEnabled(true);
				Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				ErgoDataPanel.this.setCursor(normalCursor);
			}
		});
	}

	/**
	 * Disables GUI so no entries can be selected
	 * Thread safe
	 */
	public void setGuiDisabled()
	{
		// Besides the combo and cursor, this also locks the maintenance panel. setGuiEnabled does
		// not unlock it itself.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_UnitCombo.setEnabled(false);
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				ErgoDataPanel.this.setCursor(hourglassCursor);
				m_maintenancePanel.setGuiDisabled();
			}
		});
	}

	/**
	 * Creates a panel for the cleaning information
	 */
	private JPanel CreateWCSPanel(int iType, RxTextField data)
	{
		JPanel panel = new JPanel();
		BoxLayout bl = new BoxLayout(panel, BoxLayout.X_AXIS);
		panel.setLayout(bl);
		panel.setAlignmentX(JComponent.CENTER_ALIGNMENT);

		ImageIcon icon = null;
		JLabel labelType = new JLabel();

		// An iType other than the three WCS constants leaves the label without icon or text.
		if (iType == WCS_INSTRUMENT)
		{
			icon = ImageFactory.loadIcon(ImageRes.class, "instrument_flushing.png");
			labelType.setIcon(icon);
			labelType.setText(DiagResource.L_INSTR_FLUSH);
		}
		else if (iType == WCS_ALL)
		{
			icon = ImageFactory.loadIcon(ImageRes.class, "waterline_cleaning.png");
			labelType.setIcon(icon);
			labelType.setText(DiagResource.L_WATERLINE_CLEANING);
		}
		else if (iType == WCS_SUCTION)
		{
			icon = ImageFactory.loadIcon(ImageRes.class, "suction_cleaning.png");
			labelType.setIcon(icon);
			labelType.setText(DiagResource.L_SUCTION_CLEANING);
		}
		// The field is read-only and right-aligned, holds up to 30 characters, and shows a date
		// and time string.
		data.setEditable(false);
		data.setBackground(this.getBackground());
		data.setHorizontalAlignment(SwingConstants.RIGHT);
		data.setMaxLength(30);

		panel.add(PanelFactory.createFillerX());
		panel.add(PanelFactory.createFillerX());
		panel.add(labelType);
		panel.add(PanelFactory.createFillerX());
		panel.add(PanelFactory.createFillerX());
		panel.add(Box.createHorizontalGlue());
		panel.add(data);

		// set all equal to the width of the unit label
		JComponent comps[] = { m_unit, panel };
		// The row is sized together with m_unit, which is why m_unit must already exist when this
		// runs.
		LayoutTools.makeSameSize(comps, (short) 1);
		return panel;
	}

	// sets maintenance panel
	private void getAndSetMaintenanceData(Device unit)
	{
		LinkedList<CMaintenanceEntry> list = null;
		try
		{
			list = m_maintenancePoll.getCMaintenanceEntries();
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: getAndSetMaintenanceData: ", e);
		}
		// If the fetch fails, the list stays null and the maintenance panel receives null entries
		// for the unit.
		m_maintenancePanel.setItems(unit, list);
	}

	private String getEventTimeAsString(DiagnosticEvent event)
	{
		// A null event gives an empty string, so the matching cleaning field is left blank.
		if (event == null)
			return "";
		String dateTime = "";
		int date = event.getEventDate();
		// The date and the time are each added only if positive. A date with time 0 gives just the
		// formatted date followed by two spaces, and both zero give "".
		if (date > 0)
			dateTime += RxTimeTools.formatDate(date) + "  ";
		int time = event.getEventTime();
		if (time > 0)
			dateTime += RxTimeTools.formatTime(time);
		return dateTime;
	}

	private synchronized void setFlushTexts(LinkedList<DiagnosticEvent> flushEvents)
	{
		// Kinds with no matching event stay empty, so setText below blanks any old value.
		String strInstr = "";
		String strAll = "";
		String strSuction = "";
		try
		{
			if (flushEvents != null)
			{
				// Each event is sorted by its diagnostic code into one of three fields. A later
				// event of the same kind in list order overwrites an earlier one, so the last
				// match wins.
				for (DiagnosticEvent ev : flushEvents)
				{
					if (ev.getDiagnosticCode() == 15 || ev.getDiagnosticCode() == 110 || ev.getDiagnosticCode() == 111)
					{
						strInstr = getEventTimeAsString(ev);
					}
					else if (ev.getDiagnosticCode() == 11 || ev.getDiagnosticCode() == 8 || ev.getDiagnosticCode() == 8)
					{
						strAll = getEventTimeAsString(ev);
					}
					else if (ev.getDiagnosticCode() == 100)
					{
						strSuction = getEventTimeAsString(ev);
					}
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: setFlushTexts: ", e);
		}
		// The fields are set even after an exception, using whatever was gathered up to that
		// point.
		m_WCS_instr.setText(strInstr);
		m_WCS_all.setText(strAll);
		m_WCS_suction.setText(strSuction);
	}

	private synchronized void setRoomName(int roomID)
	{
		// Looks through the monitoring poll's room list for the first room with this ID. If there
		// is no match, the list is empty or the lookup fails, the name is blank.
		String roomName = "";
		try
		{
			LinkedList<Room> roomList = m_monitoringPoll.getRooms();
			if (roomList != null && roomList.size() > 0)
			{
				for (Room room : roomList)
				{
					if (room.getRoomID() == roomID)
					{
						roomName = room.getRoomName();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: setRoomName: ", e);
		}
		m_RoomName.setText(roomName);
	}

	// Sets the unit and chair element
	private void setUnitTotalValues(Hashtable<Integer, CErgoSummary> totalHours)
	{
		// Fills only the total-hours column of the unit and operation light panels, keyed 100 and
		// 300; a missing entry shows 0. A null table throws, is logged, and leaves the old totals
		// on screen.
		try
		{
			// Overall unit total hours
			CErgoSummary unitTotalHours = totalHours.get(100);
			if (unitTotalHours != null)
				m_unit.setTotalHoursValue(unitTotalHours.m_value1);
			else
				m_unit.setTotalHoursValue(0);
	
			// Operation light total hours
			CErgoSummary opLightTotalHours = totalHours.get(300);
			if (opLightTotalHours != null)
				m_opLight.setTotalHoursValue(opLightTotalHours.m_value1);
			else
				m_opLight.setTotalHoursValue(0);
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ergoDataPanel: setUnitTotalValue() ");
			RxLogWriter.writeStackTrace(e);
		}
	}

	private void setSummaryValues(Hashtable<Integer, CErgoSummary> ergoValues, int unitID)
	{
		try
		{
			// A null table clears every panel, totals included.
			if (ergoValues == null)
				clearSummaryData();
			else
			{
				CErgoSummary summary = null;

				//Unit data
				summary = ergoValues.get(100);
				setSummaryDataToPanel(summary, m_unit);

				// Chair data
				summary = ergoValues.get(200);
				setSummaryDataToPanel(summary, m_chairHeight);

				summary = ergoValues.get(201);
				setSummaryDataToPanel(summary, m_backAngle);

				summary = ergoValues.get(202);
				setSummaryDataToPanel(summary, m_headPos);

				summary = ergoValues.get(203);
				setSummaryDataToPanel(summary, m_legAngle);

				// Operation light
				summary = ergoValues.get(300);
				setSummaryDataToPanel(summary, m_opLight);

				// suction
				summary = ergoValues.get(301);
				setSummaryDataToPanel(summary, m_suction);

				// syringe
				summary = ergoValues.get(400);
				setSummaryDataToPanel(summary, m_syringe);

				// air motor
				summary = ergoValues.get(8);
				setSummaryDataToPanel(summary, m_airmotor);

				// micromotor
				summary = addCategoryValues(401, unitID, ergoValues);
				// The micromotor, turbine, scaler and curing light values are sums built by
				// addCategoryValues, not single table entries.
				setSummaryDataToPanel(summary, m_micromotor);

				// air turbine
				summary = addCategoryValues(402, unitID, ergoValues);
				setSummaryDataToPanel(summary, m_turbine);

				// ultrasonic scaler
				summary = addCategoryValues(403, unitID, ergoValues);
				setSummaryDataToPanel(summary, m_scaler);

				// curing light
				summary = addCategoryValues(404, unitID, ergoValues);
				setSummaryDataToPanel(summary, m_lcuringLight);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: setSummaryValues: ", e);
		}
	}

	private void setSummaryDataToPanel(CErgoSummary summary, DataSummaryPanel panel)
	{
		try
		{
			// A missing category is shown as 0, so values from the previous unit never remain on
			// screen.
			if (summary != null)
			{
				panel.setValue(summary.m_value1);
			}
			else
			{
				panel.setValue(0);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: setSummaryDataToPanel: ", e);
		}

	}

	private void setData(Device unit, Hashtable<Integer, CErgoSummary> ergoValues, Hashtable<Integer, CErgoSummary> totalValues, LinkedList<DiagnosticEvent> flushEvents)
	{
		try
		{
			// A null unit throws here. Any failure in the steps below clears everything and shows
			// a message dialog.
			int unitID = unit.getDeviceID();
			int roomID = unit.getRoomID();
			setRoomName(roomID);
			setSerialNumber(unit);
			setFlushTexts(flushEvents);
			setSummaryValues(ergoValues, unitID);
			setUnitTotalValues(totalValues);
		}
		catch (Exception e)
		{
			this.clearData();
			JOptionPane.showMessageDialog(this, DiagResource.T_MSG_NO_SUMMARYDATA);
			RxLogWriter.writeLogMsg("ErgoDataPanel: setData: ", e);
		}
	}

	private void setSerialNumber(Device device)
	{
		String serial = "";
		// A device without a serial number shows an empty field that can still be edited.
		if(device != null && device.getSerialNumber() != null)
			serial = device.getSerialNumber();
		m_SerialNumber.setText(serial);
		// The field is editable only while a device is shown.
		enableSerialNumberField(device != null);
	}

	// Clears all the summary Data so that no mix up can occur
	private void clearSummaryData()
	{
		// Each panel is reset in its own try block, so a failure on one does not stop the rest
		// from being cleared.
		for (DataSummaryPanel panel : m_SummaryPanels)
		{
			try
			{
				panel.setValue(0);
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Exception in ErgoDataPanel.clearSummaryData(): " + e.getMessage());
			}
		}
		try
		{
			// Only these two panels show total hours, so only they need their totals reset.
			m_unit.setTotalHoursValue(0);
			m_opLight.setTotalHoursValue(0);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("Exception in ErgoDataPanel.clearSummaryData(): " + e.getMessage());
		}
	}

	private void clearCleaningData()
	{
		m_WCS_all.setText("");
		m_WCS_instr.setText("");
		m_WCS_suction.setText("");
	}

	private void clearRoomName()
	{
		m_RoomName.setText("");
	}

	private void clearSerialNumber()
	{
		m_SerialNumber.setText("");
		enableSerialNumberField(false);
	}

	/**
	 * Enables or disables the serial number field:
	 * If disabled the color is set to the panel background and it is not editable.
	 */
	private void enableSerialNumberField(boolean enable)
	{
		m_SerialNumber.setEditable(enable);
		// An editable field is white, and a disabled one blends into the panel background.
		Color c = (enable) ? Color.WHITE : this.getBackground();
		m_SerialNumber.setBackground(c);
	}

	private void clearData()
	{
		// Resets every displayed value: summaries and totals, cleaning times, room name and serial
		// number, which is also disabled.
		clearSummaryData();
		clearCleaningData();
		clearRoomName();
		clearSerialNumber();
	}

	// Adds up the values of the categories belonging to one instrument type
	private CErgoSummary addCategoryValues(int type, int unitID, Hashtable<Integer, CErgoSummary> ergoValues)
	{
		// Returns a new summary for the given instrument type whose value is the sum of its
		// sub-categories. Any other type returns null, which setSummaryDataToPanel displays as 0.
		CErgoSummary summedValues = null;
		LinkedList<Integer> list = new LinkedList<Integer>();
		// micromotor
		if (type == 401)
		{
			// The sub-category keys of this type; the listed keys are all that feed the summed
			// value.
			list.add(Integer.valueOf(1));
			list.add(Integer.valueOf(2));
			list.add(Integer.valueOf(3));
			list.add(Integer.valueOf(4));
			list.add(Integer.valueOf(21));
			list.add(Integer.valueOf(23));
			list.add(Integer.valueOf(22));
			list.add(Integer.valueOf(24));
			summedValues = new CErgoSummary(401, unitID);
		}
		// curing light
		else if (type == 404)
		{
			list.add(Integer.valueOf(5));
			list.add(Integer.valueOf(10));
			list.add(Integer.valueOf(13));
			list.add(Integer.valueOf(14));
			list.add(Integer.valueOf(17));
			summedValues = new CErgoSummary(404, unitID);
		}
		// air turbine
		else if (type == 402)
		{
			list.add(Integer.valueOf(6));
			list.add(Integer.valueOf(7));
			list.add(Integer.valueOf(9));
			list.add(Integer.valueOf(11));
			summedValues = new CErgoSummary(402, unitID);
		}
		// ultrasonic scaler
		else if (type == 403)
		{
			list.add(Integer.valueOf(15));
			list.add(Integer.valueOf(16));
			list.add(Integer.valueOf(18));
			summedValues = new CErgoSummary(403, unitID);
		}

		// Summarize all values in the list
		if (summedValues != null)
		{
			// Example: for type 403 with 15 → 2.5, 16 absent and 18 → 1.0 in the table, the sum is
			// 3.5.
			CErgoSummary tempValues = null;
			double addedValues = 0;
			for (Integer categoryKey : list)
			{
				tempValues = ergoValues.get(categoryKey);
				// Absent sub-categories add nothing, so a type with none of its keys present sums
				// to 0.
				if (tempValues != null)
				{
					addedValues += tempValues.m_value1;
				}
			}
			// Only m_value1 is summed; the other fields of the new summary keep their constructor
			// values.
			summedValues.m_value1 = addedValues;
		}
		return summedValues;
	}

	private void updateDentalUnits(boolean now)
	{
		LinkedList<Device> devices;
		// With true the list is read from the database; with false the poll's current list is
		// used.
		if(now)
			devices = m_DiagPoll.getDeviceListFromDB();
		else
			devices = m_DiagPoll.getDeviceList();
		// A null list leaves the combo unchanged.
		if (devices != null)
		{
			int selectedDeviceID = -1;
			Device selectedDevice = null;
			// The selection is remembered by device ID, because the rebuilt list holds fresh
			// Device objects.
			if (m_UnitCombo.getSelectedIndex() > -1 && m_UnitCombo.getSelectedItem() instanceof Device)
			{
				// Remember the current selected combobox item
				selectedDevice = (Device) m_UnitCombo.getSelectedItem();
				selectedDeviceID = selectedDevice.getDeviceID();
			}

			// The same list object is reused and emptied, never replaced once created.
			if (m_Devices == null)
				m_Devices = new LinkedList<Device>();
			else
				m_Devices.clear();

			// find all dental units in the devices list
			for (Device d : devices)
			{
				// Only devices of type 2 go into the combo.
				if (d.getDeviceType() == 2)
				{
					// A fresh device with the remembered ID replaces the old instance, so the
					// contains check and setSelectedItem below match an element of the new model.
					m_Devices.add(d);
					if (d.getDeviceID() == selectedDeviceID) // If this is the old selected one --> Reselect this one a little later
						selectedDevice = d;
				}
			}

			// Sort the dental units
			Collections.sort(m_Devices, new DeviceComparator());

			// A new model always starts with the bracketed placeholder at index 0, which is what
			// setSelectedIndex(0) in enteredRoom selects.
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			model.addElement("<" + NONE_STRING + ">");
			for (Device unit : m_Devices)
				model.addElement(unit);
			m_UnitCombo.setModel(model);

			// check if selected device is still available and try to select it
			if (selectedDevice != null)
				if (m_Devices.contains(selectedDevice))
				{
					// The listener is removed while reselecting so actionPerformed does not run
					// and reload the unit that is already shown.
					m_UnitCombo.removeActionListener(this);
					m_UnitCombo.setSelectedItem(selectedDevice);
					m_UnitCombo.addActionListener(this);
				}
			// Forces a new layout and repaint after the model is swapped.
			m_UnitCombo.revalidate();
			m_UnitCombo.repaint();
		}
	}

	private void initMaxSummaries()
	{
		// Rebuilt from scratch on every call. An exception part-way leaves the entries read so far
		// in place.
		m_MaxValues = new Hashtable<Integer, Double>();
		LinkedList<TriggerParameters> triggerList = null;
		try
		{
			triggerList = m_monitoringPoll.getTriggers();
			// A null trigger list is treated as empty, so no maxima are set.
			if (triggerList == null)
				triggerList = new LinkedList<TriggerParameters>();
			// Handle the ergonometric trigger types only
			for (TriggerParameters trigger : triggerList)
			{
				// Only triggers of type 100 with condition type 3 add a maximum, taking condition
				// value 1 for their ergo category.
				if (trigger.getType() == 100)
				{
					if (trigger.m_conditionType1 == 3)
					{
						int category = trigger.m_ergoCategory;
						double value = trigger.m_conditionValue1;
						// If several triggers share a category, the last one in the list wins.
						m_MaxValues.put(category, value);
					}
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ErgoDataPanel: initMaxSummaries(): Exception", e);
			e.printStackTrace();
		}
	}

	private void setMaxSummaries()
	{
		// Panels without an entry keep whatever index-bar maximum they already had.
		if (m_MaxValues != null)
		{
			// Get all max values from the the hashtable
			for (DataSummaryPanel panel : m_SummaryPanels)
			{
				Double maxVal = m_MaxValues.get(panel.getCategory());
				if (maxVal != null)
					panel.setIndexBarMax(maxVal.doubleValue());
			}
		}
	}

	/**
	 * Sets buttons for current user permissions
	 */
	private void enableByPermissions()
	{
		// Both log buttons depend on permission 142 and are disabled while no user is known.
		m_ViewLogButton.setEnabled(m_curUser != null ? m_curUser.hasPermission(142) : false);
		m_ViewWCSButton.setEnabled(m_curUser != null ? m_curUser.hasPermission(142) : false);
	}

	/** Interface method for catching the events of the polls **/
	public void pollResultChanged(PollEvent event)
	{
		// Events are dispatched by kind: 0 refreshes the unit list, 3 sets the user, 8 replaces
		// the cleaning times, and 7 updates the summaries of the shown unit.
		if (event.getWhat() == 0)
		{
			// Uses the poll's list without a database read, keeping the current selection where
			// the unit still exists.
			updateDentalUnits(false);
		}
		else if(event.getWhat() == 3)
		{
			// The user is the first element of the event list, so the event must carry a non-empty
			// list whose first element is a CUser.
			m_curUser = (CUser)event.getList().getFirst();
			m_maintenancePanel.setUser(m_curUser);
			enableByPermissions();
		}
		else if (event.getWhat() == 8)
		{
			// The fields are blanked first, then setFlushTexts refills them from the event's
			// events.
			clearCleaningData();
			setFlushTexts(event.getList());
		}
		else if(event.getWhat() == 7 && m_curDevice != null)
		{
			// Update the charts and graphs
			final int unitID = m_curDevice.getDeviceID();
			// Kind 7 events are ignored while no unit is shown. The event list is turned into a
			// category table for the current values, and totals are fetched again from the poll.
			LinkedList list = event.getList();
			final Hashtable<Integer, CErgoSummary> summaries = m_maintenancePoll.summaryListToTable(list);
			setSummaryValues(summaries, unitID);
			final Hashtable<Integer, CErgoSummary> summariesTotal = m_maintenancePoll.getCErgoSummaries(false);
			setUnitTotalValues(summariesTotal);
		}
	}

	/* Event fired when room entry is coming in */
	public void roomEntryComing(EnterRoomEvent e)
	{

	}

	/* Event fired when room is entered */
	public void enteredRoom(EnterRoomEvent e)
	{
		// Picks the first device of type 2 in the entered room and selects it in the combo. If
		// there is no such unit, or it is not listed, the placeholder is selected and the data are
		// cleared.
		boolean bUnitFound = false;
		LinkedList<CDevice> cdevices = e.getDevices();
		CDevice curDevice = null;
		for (CDevice cd : cdevices)
		{
			// Look for a dental unit
			if (cd.getDeviceType() == 2)
			{
				curDevice = cd;
				bUnitFound = true;
				break;
			}
		}
		if (bUnitFound && curDevice != null)
		{
			// Check if this unit is in the combo box and select it then
			boolean bFoundInCombo = false;
			// The search is by device ID, since the event carries CDevice objects and the combo
			// holds Device objects.
			for (int i = 0; i < m_UnitCombo.getItemCount(); i++)
			{
				if (m_UnitCombo.getItemAt(i) instanceof Device)
				{
					Device dev = (Device) m_UnitCombo.getItemAt(i);
					if (dev.getDeviceID() == curDevice.getDeviceID())
					{
						// The combo listener is still registered, so this selection runs
						// actionPerformed, which loads the unit if it differs from the one shown.
						m_UnitCombo.setSelectedItem(dev);
						bFoundInCombo = true;
						break;
					}
				}
			}
			if (!bFoundInCombo)
			{
				// clearData empties the fields here directly, whatever the combo's listener does
				// on this selection.
				m_UnitCombo.setSelectedIndex(0);
				clearData();
			}
		}
		else
		{
			// No dental unit in the room: the panel falls back to the placeholder with nothing
			// shown.
			m_UnitCombo.setSelectedIndex(0);
			clearData();
		}
		m_UnitCombo.revalidate();
		m_UnitCombo.repaint();
	}

}
