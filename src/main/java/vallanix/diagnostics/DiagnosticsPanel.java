/*
 * Shows diagnostic events of dental units in a table that can be filtered by unit or unit group,
 * by event-type filter and by a date range. It can also plot ergo events around one selected event
 * and copy rows to the system clipboard. init hands over the two polls, loads units and events
 * from the database at once, and then subscribes to poll results. Every filter change re-queries
 * through updateDiagnosticItems(true). Poll callbacks rebuild from the polls' cached lists.
 * Programmatic combo selections detach this panel as action listener first, so that each change
 * triggers exactly one refresh.
 */
package vallanix.diagnostics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import vallanix.monitoring.EnterRoomEvent;
import vallanix.monitoring.EnterRoomListener;
import vallanix.monitoring.ErgoGraphPanel;
import vallanix.monitoring.MonitoringPoll;
import vallanix.res.DiagResource;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.DeviceComparator;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.ErgoEvent;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DeviceGroup;
import romexis_lib_resource.typesg.DiagnosticEvent;

/**
 * Acts as the listener for its own filter widgets, for the diagnostics poll and for room-entry
 * events. All of them funnel into updateDentalUnits or updateDiagnosticItems. init must run before
 * any listener fires, because both polls are null until then.
 */
public class DiagnosticsPanel extends RxPanel
                     implements PollListener,
                                DateChangedListener,
                                ActionListener,
                                EnterRoomListener {
  
  private static final int MIN_YEAR = 2005; 
  /**
   * Static and overwritten with the current year each time createUI runs, so it is shared by every
   * instance and only holds the real upper bound after a panel has been built.
   */
  private static int MAX_YEAR = 2006;
  
  /**
   * Set only in init; supplies device, group and user lists and performs the event queries.
   */
  private DiagnosticsPoll m_DiagPoll;
  /**
   * Set only in init; used by ShowErgoData to fetch ergo events for the graph.
   */
  private MonitoringPoll m_MonPoll;
  
  private JPanel m_TablePanel;
  private RxTable m_DiagnosticsTable;
  private TableModelDiagnostics m_model;
  private JPanel m_FilterPanel;
  private JPanel m_GraphPanel;
  private JPanel m_EventCountPanel;
  private ErgoGraphPanel m_Graph;
    
  private JLabel m_UnitLabel;
  private JLabel m_ErrorLabel;
  private DateComboBox m_FromCombo;
  private DateComboBox m_UntilCombo;
  private JComboBox m_UnitCombo;
  private JComboBox m_ErrorFilterCombo;
  private JButton m_ShowGraphButton;
  private JLabel m_EventCountLabel;
  
  /**
   * Devices of type 2 from the last device refresh, sorted with DeviceComparator. Events from
   * devices not in this list never reach the table.
   */
  private LinkedList<Device> m_DentalUnits;
  /**
   * Refilled in place on every successful refresh and then handed to the table model.
   */
  private LinkedList<DiagnosticItem> m_DiagnosticItems;
  
  /**
   * Maps an event-type filter name to the diagnostic codes it accepts; loaded once in the
   * constructor.
   */
  private Hashtable<String,LinkedList<Integer>> m_filterTable;
  
  /**
   * First entry of the unit combo. Selecting it leaves both device and group null, so the poll
   * target covers no single unit or group.
   */
  private static String ALL_STRING = "<" + DiagResource.L_ALL + "> ";
  
  /**
   * Column order here must match the field order written by itemToString, because the clipboard
   * text puts these headers above those rows.
   */
  private final String[] COL_HEADERS = {
    ResourceLabels.L_EventDate,
    DiagResource.L_EVENT_OFF_TIME,
    ResourceLabels.L_DeviceName,
    ResourceLabels.L_EventType,
    DiagResource.L_DIAGNOSTIC_CODE,
    DiagResource.L_DIAGNOSTIC_TEXT,
    ResourceLabels.L_Username
  };                                                      

  /**
   *  Constructor.
   */
  public DiagnosticsPanel() {
    super(BoxLayout.Y_AXIS, null);
    m_filterTable = ErrorFilters.getAllFilters();
    createUI();
  }

  /**
   *  Create UI
   */
  private void createUI() {
    setAlignmentX( RxPanel.LEFT_ALIGNMENT );
    setAlignmentY( RxPanel.TOP_ALIGNMENT );
    setBorder( BorderFactory.createEmptyBorder(3,3,3,3) );
    
    Calendar today = Calendar.getInstance();
    // Caps both date pickers at the current year; the lower bound stays at MIN_YEAR.
    MAX_YEAR = today.get(Calendar.YEAR);
    
    m_DentalUnits = new LinkedList<Device>();
    m_DiagnosticItems = new LinkedList<DiagnosticItem>();
    
    m_TablePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
  
    m_model = new TableModelDiagnostics(COL_HEADERS, null);
    boolean dataTips = false;
    m_DiagnosticsTable = new RxTable(m_model, dataTips);
    
    // A double-click opens the graph only when exactly one row is selected, matching the rule for
    // the Show Graph button.
    m_DiagnosticsTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int selected = m_DiagnosticsTable.getSelectedRowCount();
        if(selected == 1 && e.getClickCount() > 1) {
          ShowErgoData();
        }
      }
    });

    ListSelectionModel selModel = m_DiagnosticsTable.getSelectionModel();
    // Multiple rows may be selected; the copy action uses all of them, while the graph needs
    // exactly one.
    selModel.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    selModel.addListSelectionListener( new ListSelectionListener(){
      public void valueChanged(ListSelectionEvent e){
        // Reacts only once a drag selection has settled, so the button state is not recomputed for
        // each intermediate row.
        if(!e.getValueIsAdjusting()){
          updateButtonStates();
        }
      }
    }); 
        
    JScrollPane sp = new JScrollPane();
    sp.setAutoscrolls(true);
    sp.getViewport().setBackground(m_DiagnosticsTable.getBackground());
    sp.getViewport().add(m_DiagnosticsTable);
    m_TablePanel.add(sp);
    
    m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_FilterPanel.setBorder(BorderFactory.createEmptyBorder(2,3,3,3));
    // The width of 2000 is just large; the height of 80 keeps BoxLayout from stretching the filter
    // row vertically.
    Dimension d = new Dimension(2000,80);
    m_FilterPanel.setMaximumSize(d);
    
    String[] errorFilters = ErrorFilters.getAllFilterNames();

    m_UnitLabel = new JLabel(DiagResource.L_UNIT);
    m_UnitCombo = new JComboBox();
    m_UnitCombo.setEditable(false);
    m_UnitCombo.setPreferredSize( new Dimension(200, m_UnitCombo.getPreferredSize().height) );
    // The combo holds three kinds of entries (the ALL string, DeviceGroup and Device), which is
    // why it needs a custom renderer.
    m_UnitCombo.setRenderer(new DeviceListRenderer());
    m_UnitCombo.setMaximumRowCount(50);
    
    m_ErrorLabel = new JLabel(DiagResource.L_EVENT_TYPE);
    m_ErrorFilterCombo = new JComboBox(errorFilters);
    m_ErrorFilterCombo.setEditable(false);
    m_ErrorFilterCombo.setPreferredSize( new Dimension(200, m_ErrorFilterCombo.getPreferredSize().height) );
    m_ErrorFilterCombo.setMaximumRowCount(errorFilters.length);
    
    m_ShowGraphButton = new JButton(DiagResource.L_BTN_SHOW_GRAPH);
    // The button is enabled only for a single selection, but this handler still checks the count
    // and hides the graph when nothing is selected.
    m_ShowGraphButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (m_DiagnosticsTable.getSelectedRowCount() > 0) {
          ShowErgoData();
        } else {
          m_GraphPanel.setVisible(false);
        }
      }
    });
    
    JButton copyBtn = new JButton(ResImg.L_COPY_TO_CLIPBOARD);
    copyBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCopyToClipboard();
      }
    });
    
    m_FromCombo = new DateComboBox(false);
    m_UntilCombo  = new DateComboBox(false);
    
    m_FromCombo.setYearRange(MIN_YEAR, MAX_YEAR);
    m_UntilCombo.setYearRange(MIN_YEAR, MAX_YEAR);
    
    // Both pickers start on today's date, so the first query in init uses today for both bounds.
    m_FromCombo.setDate( Calendar.getInstance() );
    m_UntilCombo.setDate( Calendar.getInstance() );
    
    // Caps each widget at its preferred size so the horizontal BoxLayout does not stretch it.
    m_FromCombo.setMaximumSize( m_FromCombo.getPreferredSize() );
    m_UntilCombo.setMaximumSize( m_UntilCombo.getPreferredSize() );
    m_UnitCombo.setMaximumSize( m_UnitCombo.getPreferredSize() );
    m_ErrorFilterCombo.setMaximumSize( m_UnitCombo.getPreferredSize() );
    
    // All four filter widgets report to this panel; each change re-queries immediately through
    // dateChanged or actionPerformed.
    m_FromCombo.addDateChangedListener(this);
    m_UntilCombo.addDateChangedListener(this);
    m_UnitCombo.addActionListener(this);
    m_ErrorFilterCombo.addActionListener(this);

    m_UnitLabel.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    m_ErrorLabel.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    m_FromCombo.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    m_UntilCombo.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    m_UnitCombo.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    m_ErrorFilterCombo.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    copyBtn.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    
    m_FilterPanel.add(Box.createHorizontalStrut(30));
    m_FilterPanel.add(m_UnitLabel);
    m_FilterPanel.add(Box.createHorizontalStrut(10));
    m_FilterPanel.add(m_UnitCombo);
    m_FilterPanel.add(Box.createHorizontalStrut(20));
    m_FilterPanel.add(m_ErrorLabel);
    m_FilterPanel.add(Box.createHorizontalStrut(10));
    m_FilterPanel.add(m_ErrorFilterCombo);
    String[] labels = new String[2];
    labels[0] = DiagResource.L_FROM_DATE;
    labels[1] = DiagResource.L_UNTIL_DATE;
    JComponent[] combos = new JComponent[2];
    combos[0] = m_FromCombo;
    combos[1] = m_UntilCombo;
    JPanel datePanel = PanelFactory.createInputPanel( labels, combos, 8);
    m_FilterPanel.add(Box.createHorizontalStrut(20));
    m_FilterPanel.add(datePanel);
    
    JPanel btnPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
   
    JComponent[] comps = new JComponent[2];
    comps[0] = copyBtn;
    comps[1] = m_ShowGraphButton;
    // Gives the copy and graph buttons a common size so they line up in their vertical column.
    LayoutTools.makeSameSize(comps, (short) 4);
    btnPanel.add(copyBtn);
    btnPanel.add(m_ShowGraphButton);
    
    m_FilterPanel.add(Box.createHorizontalStrut(20));
    m_FilterPanel.add(btnPanel);
    
    m_FilterPanel.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    
    m_GraphPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
    m_GraphPanel.setBorder( BorderFactory.createMatteBorder(0, 0, 0, 1, Color.BLACK) );
    
    JPanel  graphHeaderPanel = new JPanel();
    graphHeaderPanel.setLayout(new BoxLayout(graphHeaderPanel, BoxLayout.X_AXIS));
    graphHeaderPanel.setAlignmentX(RxPanel.LEFT_ALIGNMENT);
    graphHeaderPanel.setAlignmentY(RxPanel.TOP_ALIGNMENT);
    
    graphHeaderPanel.add(Box.createHorizontalGlue());
    // The close icon in the graph header only hides the panel; the graph keeps its last data.
    AbstractAction action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        m_GraphPanel.setVisible(false);
      }
    };
    UITools.addButton(action, ResResource.loadIcon("i_image_close_16.png"), 
             DiagResource.L_TT_CLOSE_GRAPH, 
             true, 
             graphHeaderPanel);
    
    m_GraphPanel.add(graphHeaderPanel);
    
    m_Graph = new ErgoGraphPanel();
    m_Graph.setButtonPanelVisible(false);
    m_GraphPanel.add( m_Graph );
    m_GraphPanel.setAlignmentX(RxPanel.LEFT_ALIGNMENT);
    // Stays hidden until ShowErgoData finds usable data.
    m_GraphPanel.setVisible(false);
    // Fixes the graph height at 500 and takes the width this panel prefers at this point of
    // construction.
    m_GraphPanel.setPreferredSize(new Dimension(getPreferredSize().width, 500));
    
    m_EventCountPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_EventCountLabel = new JLabel();
    m_EventCountPanel.add(m_EventCountLabel);
    m_EventCountPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    updateEventCount(0);
    
    // No rows exist yet, so this leaves the Show Graph button disabled.
    updateButtonStates();
    
    // Top to bottom: filters, table, the optional graph, and the event count line.
    add(m_FilterPanel);
    add(m_TablePanel);
    add(m_GraphPanel);
    add(m_EventCountPanel);
    
    setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
  }
  
  /**
   * Builds tab-separated text in this order: the current filter settings, a blank line, the column
   * headers, a blank line, and one line per item. The items are the selected rows or, when none
   * are selected, every row of the model. Any exception is logged and the clipboard is left
   * unchanged.
   */
  private void onCopyToClipboard() {
    try {
      StringBuffer buf = new StringBuffer();
      String SEPARATOR = "\t\t";
      String CR_LF = System.getProperty("line.separator");
      
      Object eventType  = m_ErrorFilterCombo.getSelectedItem();
      buf.append(m_ErrorLabel.getText()+"\t\t"+eventType.toString()+ "\t\t");
      buf.append(m_UnitLabel.getText()+"\t\t");
      
      Object device = m_UnitCombo.getSelectedItem();
      // The unit entry may be a Device (its name), a DeviceGroup (its name in brackets) or the ALL
      // string (written as is).
      if (device instanceof Device) {
        Device dev = (Device)device;
        buf.append(dev.getDeviceName()+ "\t\t");
      } else if (device instanceof DeviceGroup) {
        DeviceGroup group = (DeviceGroup) device;
        buf.append("[ "+group.getGroupName()+" ]" + "\t\t");
      } else {
        buf.append(device.toString()+ "\t\t");
      }
      
      // The dates are read as ints and rendered by RxTimeTools.formatDate, so the text shows the
      // same range that was queried.
      int from = m_FromCombo.getDateInt();
      int to = m_UntilCombo.getDateInt();
      buf.append(
        DiagResource.L_FROM_DATE
        +"\t\t"+RxTimeTools.formatDate(from)+
        "\t\t"+DiagResource.L_UNTIL_DATE
        +"\t\t"+RxTimeTools.formatDate(to) + CR_LF    
      );

      buf.append(CR_LF);
      
      for(String colHeader : COL_HEADERS){
        buf.append(colHeader);
        buf.append("\t\t");
      }
      buf.append(CR_LF);
      buf.append(CR_LF);
      AbstractList list = null;
      int [] rows = m_DiagnosticsTable.getSelectedRows();
      // Selected view rows are mapped to items through the model; rows for which getItemAt returns
      // null are skipped rather than copied as empty lines.
      if(rows != null && rows.length > 0){
        list = new LinkedList<DiagnosticItem>();
        for(int i=0;i<rows.length;i++){
          DiagnosticItem item = m_model.getItemAt(rows[i]);
          if(item != null){
            list.add(item);
          }
        }
      } else {
        list = m_model.getData();
      }
      
      for(Object o : list){
        DiagnosticItem item = (DiagnosticItem) o;
        itemToString(item, buf, "\t\t");
        buf.append(CR_LF);       
      }
      StringSelection data = new StringSelection(buf.toString());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // The StringSelection serves both as the content and as its own clipboard owner.
      clipboard.setContents(data, data);
     } catch ( Exception e ) {
       RxLogWriter.writeLogMsg("DiagnosticsPanel: onCopyToClipboard(): " + e.getMessage());
       RxLogWriter.writeStackTrace(e);
     }
    
  }
  
  /**
   * Appends one row in COL_HEADERS order. The unit name and IP address share one field, joined by
   * two spaces, and a separator follows every field, including the last. The return value is the
   * whole buffer so far, not just this row.
   */
  public String itemToString(DiagnosticItem item, StringBuffer buf, String separator){
    buf.append(item.getDateTime(true, false));
    buf.append(separator);
    buf.append(item.getOffEventDateTime(true, false));
    buf.append(separator);
    buf.append(item.getUnitName());
    buf.append("  ");
    buf.append(item.getIpAddress());
    buf.append(separator);
    buf.append(item.getEventTypeWithoutHTML());
    buf.append(separator);
    buf.append(item.getDiagnosticCode());
    buf.append(separator);
    buf.append(item.getDiagnosticText());
    buf.append(separator);
    buf.append(item.getUserName());
    buf.append(separator);
    return buf.toString();
  }
  
  /**
   * Single selection only, because ShowErgoData plots one event.
   */
  private void updateButtonStates(){
    int selected = m_DiagnosticsTable.getSelectedRowCount();
    m_ShowGraphButton.setEnabled(selected == 1);
    
  }

  /**
   * Fetches ergo events for the selected item's device within the span that
   * RxTimeTools.addToDateTime gives for offsets of -30 and +30 around the event time. It keeps the
   * events inside that span and plots them only if the span has data on both sides of the event;
   * otherwise it hides the graph and shows an information dialog.
   */
  public void ShowErgoData() {
    // Uses the lead selected row; both callers run this only when at least one row is selected.
    int row = m_DiagnosticsTable.getSelectedRow();
    DiagnosticItem item = m_model.getItemAt(row);
    
    int dentalUnitType = item.getDentalUnitType();
    
    LinkedList<ErgoEvent> events = new LinkedList<ErgoEvent>();
    
    long eventTime = item.getEventDateTimeLong();
    
    try {
      // The wait cursor covers the server call and is restored in finally even when the call
      // throws.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      events = m_MonPoll.getErgoEvents(item.getDeviceID(), 
                                            RxTimeTools.addToDateTime(eventTime, 0, -30, 0), 
                                            RxTimeTools.addToDateTime(eventTime, 0, 30, 0));
      
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("Error while fetching ErgoEvents from server.");
      RxLogWriter.writeStackTrace(e);
    } finally {
      setCursor(Cursor.getDefaultCursor());
    }
    // Check if data is OK
    boolean bOK = false;
    LinkedList<ErgoEvent> sortedEvents = new LinkedList<ErgoEvent>();
    if (events != null && events.size() > 0) {
      boolean bBeforeEventFound = false;
      boolean bAfterEventFound = false;
      
      // Recomputes the same bounds as the query, so only events inside the requested span are
      // kept, whatever the server returned.
      long firstTime = RxTimeTools.addToDateTime(eventTime, 0, -30, 0);
      long lastTime = RxTimeTools.addToDateTime(eventTime, 0, 30, 0);
      
      for (ErgoEvent ev : events) {
        long curTime = ev.m_DateTime;
        // Bounds are inclusive. An event exactly at eventTime is kept but counts as neither before
        // nor after. For example, events at t-5, t and t+5 pass, while events only at t and t+5 do
        // not.
        if (curTime >= firstTime && curTime <= lastTime) {
          sortedEvents.add(ev);
          if (curTime < eventTime) {
            bBeforeEventFound = true;
          } else if (curTime > eventTime) {
            bAfterEventFound = true;
          }
        }
      }
      if (bBeforeEventFound && bAfterEventFound) {
        bOK = true;
      }
    }
    
    if (bOK) {
      m_Graph.setUnitType(dentalUnitType);
      m_Graph.setData( sortedEvents );
      m_GraphPanel.setVisible(true);
    } else {
      m_GraphPanel.setVisible(false);
      JOptionPane.showMessageDialog(
        this, 
        DiagResource.T_MSG_NO_ERGODATA, 
        DiagResource.T_HEADER_NO_ERGODATA, 
        JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Units load before events because updateDiagnosticItems keeps only events whose device is in
   * m_DentalUnits. Both loads go to the database directly, and only then is the panel subscribed,
   * so poll results cannot arrive before the first fill.
   */
  public void init(DiagnosticsPoll diagPoll, MonitoringPoll monPoll) {
    m_MonPoll = monPoll;
    m_DiagPoll = diagPoll;
    updateDentalUnits(true);
    updateDiagnosticItems(true);
    m_DiagPoll.addPollListener(this);
  }
  
  /**
   * With now set, the device list is read from the database; otherwise the poll's cached list is
   * used. A selected device is kept by matching its ID in the new list. A selected group or the
   * ALL entry falls back to ALL. The rebuilt combo lists ALL first, then groups, then the sorted
   * units.
   */
  private void updateDentalUnits(boolean now){
    LinkedList<Device> devices;
    if(now){
      devices = m_DiagPoll.getDeviceListFromDB();
    } else {
      devices = m_DiagPoll.getDeviceList();
    }
    if(devices != null){
      int selectedDeviceID = -1;
      Device selectedDevice = null;
      if(m_UnitCombo.getSelectedIndex() > -1 
          && m_UnitCombo.getSelectedItem() instanceof Device){
        selectedDevice = (Device) m_UnitCombo.getSelectedItem();
        selectedDeviceID = selectedDevice.getDeviceID();
      }
      if(m_DentalUnits == null){
        m_DentalUnits = new LinkedList<Device>();
      } else {
        m_DentalUnits.clear();
      }
      for(Device d : devices){
        // dental units only
        if(d.getDeviceType() == 2){
          m_DentalUnits.add(d);
          if(d.getDeviceID() == selectedDeviceID){
            selectedDevice = d;
          }
        }
      }
     
      Collections.sort(m_DentalUnits, new DeviceComparator());
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      model.addElement(ALL_STRING);
      LinkedList<DeviceGroup> groups = m_DiagPoll.getGroupList();
      if (groups != null) {
        for (DeviceGroup gr : groups) {
          model.addElement(gr);
        }
      }
      for(Device unit:m_DentalUnits){
        model.addElement(unit);
      }
      m_UnitCombo.setModel(model);
      // The listener is detached while the old selection is restored, so rebuilding the list does
      // not start a new event query.
      m_UnitCombo.removeActionListener(this);
      if(selectedDevice != null){
        m_UnitCombo.setSelectedItem(selectedDevice);
      } else {
        m_UnitCombo.setSelectedItem(ALL_STRING);
      }
      m_UnitCombo.addActionListener(this);
    }
  }
  private void updateEventCount(int count) {
    m_EventCountLabel.setText(
      DiagResource.L_EVENTS_FOUND + ": " + Integer.toString(count));
  }

  /**
   * With now set, the selection is pushed to the poll as its new target (a device, a group, or
   * neither for ALL) with both date ints, and the returned list is used. Otherwise the poll's
   * cached list is read. A null list leaves the table untouched. Each event must belong to a known
   * dental unit and pass the selected event-type filter before it becomes a row.
   */
  private void updateDiagnosticItems(boolean now) {
    
    DeviceGroup groupToPoll = null;
    Device deviceToPoll = null;
    boolean someSelected = m_UnitCombo.getSelectedIndex() > -1;
    if (someSelected) {
      if (m_UnitCombo.getSelectedItem() instanceof Device) {
        deviceToPoll = (Device) m_UnitCombo.getSelectedItem();
      } else if (m_UnitCombo.getSelectedItem() instanceof DeviceGroup) {
        groupToPoll = (DeviceGroup) m_UnitCombo.getSelectedItem();
      }
    }
    LinkedList<DiagnosticEvent> events;
    
    if (now) {
      events = m_DiagPoll.setPollTarget(
        deviceToPoll, 
        groupToPoll, 
        m_FromCombo.getDateInt(), 
        m_UntilCombo.getDateInt()
      );
    } else {
      events = m_DiagPoll.getDiagnosticEventList();
    }
    if(events != null){
      int oldrow = m_DiagnosticsTable.getSelectedRow();
      DiagnosticItem selectedItem = null;
      // Remembers the selected item so it can be re-selected after the table is refilled.
      if(oldrow != -1){
        selectedItem = m_model.getItemAt(oldrow);
      }
      if(m_DiagnosticItems == null){
        m_DiagnosticItems = new LinkedList<DiagnosticItem>();
      } else {
        m_DiagnosticItems.clear();
      }
      String strFilter = (String)m_ErrorFilterCombo.getSelectedItem();
      LinkedList<Integer> errors = m_filterTable.get(strFilter);
      
      // With an unknown filter name the code list is empty. The ALL, WC and help filters still
      // work, but any other filter then rejects every event, because eventFilter finds no code.
      if (errors == null) {
        errors = new LinkedList<Integer>();
        RxLogWriter.writeLogMsg("DiagnosticsPanel: updateDiagnosticItems(): Internal error!: failed to get filter");
      }
      
      for(DiagnosticEvent event : events){
        int id = event.getDeviceID();
        for(Device unit : m_DentalUnits){
          if(id == unit.getDeviceID()){
            boolean addToTable = false;
            // STR_ALL accepts every event, STR_WC_EVENTS only type 27 and STR_HELP_EVENTS only
            // type 7. Every other filter accepts types 8 and 9 whose diagnostic code is in the
            // filter's list.
            if (strFilter.equals(ErrorFilters.STR_ALL)) {
              addToTable = true;
            } else if (strFilter.equals(ErrorFilters.STR_WC_EVENTS)) {
              if (event.getEventType() == 27) {
                addToTable = true;
              }
            } else if (strFilter.equals(ErrorFilters.STR_HELP_EVENTS)) {
              if (event.getEventType() == 7) {
                addToTable = true;
              }
            } else {
              if (((event.getEventType() == 8)
                  ||(event.getEventType() == 9))
                  && eventFilter(errors, event)) {
                addToTable = true;
              }
            }
            if (addToTable) {
              String userName = m_DiagPoll.getUserName(event.getPersonID());
              DiagnosticItem newItem = new DiagnosticItem(event, unit, userName);
              m_DiagnosticItems.add(newItem);
            }
            // Stops at the first unit with a matching ID whether or not the event was added, so
            // each event yields at most one row.
            break;
          }
        }
      }
            
      // The WC and help lists are shown raw. Every other filter, STR_ALL included, goes through
      // wrapErrorEvents, which re-sorts the list and folds error-off items into their error-on
      // items.
      boolean wrapNotNeeded = 
              strFilter.equals(ErrorFilters.STR_WC_EVENTS)
              || 
              strFilter.equals(ErrorFilters.STR_HELP_EVENTS);
      if (!wrapNotNeeded) {
        wrapErrorEvents(m_DiagnosticItems);
      }
      updateEventCount(m_DiagnosticItems.size());
      m_model.setData(m_DiagnosticItems);
      if (selectedItem != null) {
        final DiagnosticItem item = selectedItem;
        // Deferred because fireTableDataChanged below makes JTable clear its selection. The queued
        // task runs after that and re-selects the first row whose item equals the remembered one.
        SwingUtilities.invokeLater(
          new Runnable(){
            public void run(){
              try {
                for(int row= 0;row<m_model.getRowCount();row++){
                  if(m_model.getItemAt(row).equals(item)){
                    m_DiagnosticsTable.setRowSelectionInterval(row, row);
                    break;
                  }
                }
              } catch (Exception exception){
                exception.printStackTrace();
              }
            }
          }
        );
      }
      m_model.fireTableDataChanged();
      repaint();
    }
  }
  
  /**
   * Linear search of the accepted codes; a null list or no match gives false.
   */
  private boolean eventFilter(LinkedList<Integer> errors, DiagnosticEvent e) {
    boolean result = false;
    if (errors != null) {
      for (int err : errors) {
        if (e.getDiagnosticCode() == err) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Selects the unit with the given ID, or ALL if it is not a known dental unit; groups are not
   * searched. eventFilter 0, 1 and 2 select ALL, all errors and WC events; any other value leaves
   * the filter as it is. Listeners are detached during both changes, so only the final call
   * queries.
   */
  public void showDeviceEvents(int deviceID, int eventFilter) {
    m_UnitCombo.removeActionListener(this);
    boolean bFound = false;
    for (Device dev : m_DentalUnits) {
      if (dev.getDeviceID() == deviceID) {
        m_UnitCombo.setSelectedItem(dev);
        bFound = true;
        break;
      }
    }
    if (!bFound) {
      m_UnitCombo.setSelectedItem(ALL_STRING);
    }
    m_UnitCombo.addActionListener(this);    
    
    
    m_ErrorFilterCombo.removeActionListener(this);
    if (eventFilter == 0) {
      m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_ALL);
    } else if (eventFilter == 1) {
      m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_ERROR_ALL);
    } else if (eventFilter == 2) {
      m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_WC_EVENTS);
    }
    m_ErrorFilterCombo.addActionListener(this);    
    
    updateDiagnosticItems(true);
    
  }
  
  /**
   * What 0 refreshes the unit list and 1 the event list, both from the poll's cached data; other
   * values are ignored.
   */
  public void pollResultChanged(PollEvent event) {
    if (event.getWhat() == 0) {
      updateDentalUnits(false);
    } else if (event.getWhat() == 1) {
      updateDiagnosticItems(false);
    }
  }
  
  public void dateChanged(DateChangedEvent event) {
    updateDiagnosticItems(true);
  }
  
  public void actionPerformed(ActionEvent e) {
    updateDiagnosticItems(true);
  }

  public void roomEntryComing(EnterRoomEvent e) {
    
  }
  
  /**
   * Takes the first type-2 device in the room and selects it if it is a known dental unit. A room
   * with no such device, or an unknown one, falls back to ALL. In either case the events are
   * re-queried once at the end.
   */
  public void enteredRoom(EnterRoomEvent e) {
    LinkedList <CDevice> cdevices = e.getDevices();
    boolean bUnitFound = false;
    CDevice curDevice = null;
    for (CDevice cd : cdevices) {
      if (cd.getDeviceType() == 2) {
        curDevice = cd;
        bUnitFound = true;
        break;
      }
    }
    
    boolean bUnitFound2 = false;
    if (bUnitFound && curDevice != null) {
      int deviceID = curDevice.getDeviceID();
      m_UnitCombo.removeActionListener(this);
      
      for (Device dev : m_DentalUnits) {
        if (dev.getDeviceID() == deviceID) {
          m_UnitCombo.setSelectedItem(dev);
          bUnitFound2 = true;
          break;
        }
      }
      
      m_UnitCombo.addActionListener(this);
    }
    
    if (!bUnitFound2) {
      m_UnitCombo.removeActionListener(this);
      m_UnitCombo.setSelectedItem(ALL_STRING);
      m_UnitCombo.addActionListener(this);
    }
    
    updateDiagnosticItems(true);
  }  
  
  /**
   * After sorting by device, code, date and time, each device's items are walked in order while
   * the last error-on item is remembered. An error-off with the same code attaches to that item
   * and clears it. Every error-off item is then removed, paired or not. Example for one device and
   * one code: on at 10:00, off at 10:05, on at 11:00 gives two rows, the first carrying the 10:05
   * off event.
   */
  private void wrapErrorEvents(LinkedList<DiagnosticItem> list) {
    Collections.sort(list, new DiagnosticsItemComparator());
    ListIterator itr = list.listIterator();
    DiagnosticItem lastErrorOnItem = null;
    int lastUnitID = 0; 
    while (itr.hasNext() ) {
        DiagnosticItem item = (DiagnosticItem) itr.next();
        int devID = item.getDeviceID();
        // A new device resets the pairing, so an off event can never close an on event of another
        // unit.
        if (devID != lastUnitID) {
            lastErrorOnItem = null;
            if (item.isErrorOnItem() ) {
                lastErrorOnItem = item;
            }
        } else {
          if (item.isErrorOnItem() ) {
            lastErrorOnItem = item;
          } else if (item.isErrorOffItem()) { 
            if (lastErrorOnItem != null) {
              // Codes are checked because the sort order lets the last on item of one code be
              // followed by the first off item of the next code.
              if (item.getDiagnosticCodeAsInt() == lastErrorOnItem.getDiagnosticCodeAsInt()) {
                lastErrorOnItem.setOffEvent(item.getDiagnosticEvent());
                lastErrorOnItem = null;
              }
            } 
             
          }
        }
        if (item.isErrorOffItem() ) {
            itr.remove();
        }
        lastUnitID = devID;
    }
    
    
  }
  
  /**
   * Orders by device ID, then diagnostic code, then event date, then event time, each ascending by
   * subtraction. Two objects that are not both DiagnosticItems compare as equal.
   */
  private class DiagnosticsItemComparator implements Comparator{
    
    public int compare(Object o1, Object o2){
      if(o1 instanceof DiagnosticItem 
          && o2 instanceof DiagnosticItem){
        DiagnosticItem item1 = (DiagnosticItem) o1;
        DiagnosticItem item2 = (DiagnosticItem) o2;
        DiagnosticEvent event1 = item1.getDiagnosticEvent();
        DiagnosticEvent event2 = item2.getDiagnosticEvent();
        int retVal = event1.getDeviceID() - event2.getDeviceID();
        if(retVal == 0){
          retVal = event1.getDiagnosticCode() - event2.getDiagnosticCode();
          if(retVal == 0){
            retVal = event1.getEventDate() - event2.getEventDate();
            if(retVal == 0){
              retVal = event1.getEventTime() - event2.getEventTime();
            }
          }
        }
        return retVal;
      }
      return 0;
    }
  }
}
