/*
 * Shows one unit's service history and saves new entries typed by the user. setItems replaces the
 * shown list and enables Save only when a unit is given. addEntry stamps an entry with that unit,
 * the current date and time, and the user, then saves it through the MaintenancePoll passed to
 * init and reloads the list. init must run before Save is used with a unit set, because addEntry
 * calls m_Poll directly.
 */
package vallanix.summaries;

import java.awt.BorderLayout;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import vallanix.monitoring.MonitoringPoll;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_resource.types.CMaintenanceEntry;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/** The service history of a unit, newest first, with a field to add an entry as the current user. */
public class MaintenancePanel extends JPanel {
	private final IMaintenance m_Owner;
	private final DefaultListModel<String> m_Entries = new DefaultListModel<String>();
	private final JTextField m_Text = new JTextField(30);
	private final JButton m_Add = new JButton(RxText.L_SAVE);
	private MaintenancePoll m_Poll;
	private CUser m_User;
	private Device m_Unit;

	public MaintenancePanel(IMaintenance owner, JFrame parent) {
		super(new BorderLayout());
		m_Owner = owner;
		add(new JScrollPane(new JList<String>(m_Entries)), BorderLayout.CENTER);
		JPanel addPanel = new JPanel(new BorderLayout());
		addPanel.add(m_Text, BorderLayout.CENTER);
		addPanel.add(m_Add, BorderLayout.EAST);
		add(addPanel, BorderLayout.SOUTH);
		m_Add.addActionListener(e -> addEntry());
		// The panel starts empty, with Save disabled until a unit is given.
		setItems(null, null);
	}

	public void init(MaintenancePoll poll, MonitoringPoll monPoll) {
		m_Poll = poll;
	}

	public void setUser(CUser user) {
		m_User = user;
	}

	public void setItems(Device unit, LinkedList<CMaintenanceEntry> entries) {
		m_Unit = unit;
		m_Entries.clear();
		if (entries != null)
			for (CMaintenanceEntry e : entries)
				m_Entries.add(0, RxTimeTools.formatDate(e.m_date) + " " + RxTimeTools.formatTime(e.m_time) + "  " + e.m_text);
		m_Add.setEnabled(unit != null);
	}

	public void setGuiDisabled() {
		m_Add.setEnabled(false);
	}

	private void addEntry() {
		// With blank text or no unit, nothing is saved and the owner's controls are not touched.
		if (m_Unit == null || m_Text.getText().trim().isEmpty())
			return;
		CMaintenanceEntry entry = new CMaintenanceEntry();
		entry.m_unitID = m_Unit.getDeviceID();
		entry.m_date = RxTimeTools.getDateInt();
		entry.m_time = RxTimeTools.getTimeInt();
		// Without a user set, the entry is stored with person ID 0.
		entry.m_personID = m_User != null ? m_User.getPersonID() : 0;
		entry.m_text = m_Text.getText().trim();
		// The owner's controls are re-enabled in finally on both success and failure. On failure
		// the typed text stays in the field.
		m_Owner.setGuiDisabled();
		try {
			m_Poll.insertMaintenanceEntry(entry);
			m_Text.setText("");
			// The list is reloaded for the poll's current device, not for m_Unit, so the two must
			// be the same unit.
			setItems(m_Unit, m_Poll.getCMaintenanceEntries());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("MaintenancePanel: addEntry: ", e);
		} finally {
			m_Owner.setGuiEnabled();
		}
	}
}
