/*
 * The all-patients search. The combo box picks search by ID or by name, and Enter in the text
 * field or the Find button runs findPatients. The result is kept in m_PatientList and shown in the
 * table, so row n maps back to list index n for Open and Edit. Each button's action is a numbered
 * case in one switch. setUser clears the panel and enables the buttons only with a user. After a
 * create or edit, the table shows only the saved patient.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

/**
 * The all-patients tab: find patients by ID or by name (* is a wildcard), open one, create a
 * patient or edit one.
 */
public class PatientSelectionPanel extends RxPanel
{
	/**
	 * These are the combo box indices, so the order of its two items must stay ID first, then
	 * name.
	 */
	static final int IDX_ID   = 0;
	static final int IDX_NAME = 1;

	private final IRxApplication m_App;
	private final IResourceProxy m_ResourceProxy;
	private final RxTextField m_NameOrIDField = new RxTextField(32, 64);
	private final JComboBox<String> m_SelectionCombo;
	private final RxTable m_PatientTable;
	/**
	 * Holds the patients behind the table rows, in the same order. It is null after a clear.
	 */
	private ArrayList<CPatient> m_PatientList;
	private final JButton[] m_Buttons;

	public PatientSelectionPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
	                             IFiles filesService)
	{
		super(BoxLayout.Y_AXIS, PanelFactory.createFillerBorder());
		m_App = app;
		m_ResourceProxy = resourceProxy;

		m_SelectionCombo = new JComboBox<String>(new String[] {
			ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID,
			ResResource.L_FIND_BY + " " + ResResource.L_NAME });
		m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
		m_NameOrIDField.addActionListener(e -> onFind());
		m_NameOrIDField.setMaximumSize(m_NameOrIDField.getPreferredSize());

		JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inputPanel.add(m_SelectionCombo);
		inputPanel.add(PanelFactory.createFillerX());
		inputPanel.add(m_NameOrIDField);
		// The button order matches the case numbers in action: 0 Find, 1 Clear, 2 Open, 3 New
		// patient, 4 Edit.
		m_Buttons = new JButton[] {
			new JButton(action(RxText.L_FIND, 0)), new JButton(action(RxText.L_CLEAR, 1)),
			new JButton(action("Open", 2)), new JButton(action("New patient", 3)), new JButton(action("Edit", 4)) };
		for (JButton button : m_Buttons)
		{
			inputPanel.add(PanelFactory.createFillerX());
			inputPanel.add(button);
		}
		inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(inputPanel);
		add(PanelFactory.createFillerY());

		String[] columnHeaders = { ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
		                           ResourceLabels.L_DateOfBirth, ResResource.L_AGE, ResourceLabels.L_Gender,
		                           ResResource.L_PHONE_NUMBER };
		m_PatientTable = new RxTable(new TableModelPatient(columnHeaders, null));
		m_PatientTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					onOpen();
			}
		});
		JScrollPane sp = new JScrollPane(m_PatientTable);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(sp);
		// Called last, because onClear resets the table, which must exist by then. The panel
		// starts cleared, with all buttons disabled.
		setUser(null);
	}

	private AbstractAction action(String name, int n)
	{
		return new AbstractAction(name) {
			public void actionPerformed(ActionEvent e)
			{
				switch (n)
				{
					case 0: onFind(); break;
					case 1: onClear(); break;
					case 2: onOpen(); break;
					case 3: onEdit(null); break;
					// Case 4, Edit, needs a selected patient. getSelectedPatient already showed a
					// prompt when there is none.
					default:
						CPatient cpatient = getSelectedPatient();
						if (cpatient != null)
							onEdit(cpatient);
				}
			}
		};
	}

	/** Without a user nothing can be done here. */
	public void setUser(CUser cuser)
	{
		onClear();
		for (JButton button : m_Buttons)
			button.setEnabled(cuser != null);
	}

	@Override
	public void setInitialFocus()
	{
		m_NameOrIDField.requestFocusInWindow();
	}

	/** The query for an external ID, or null (all patients) for an empty one. */
	public static Person getPersonWithID(Person person, String str)
	{
		// An empty ID means no filter, and findPatients then returns all patients.
		if (str.length() == 0)
			return null;
		person.setExternalID(str);
		return person;
	}

	/** The query for a name given as "last" or "last first" (a comma may part them). */
	public static Person getPersonWithName(Person person, String str)
	{
		// The text is split at most once, at spaces or commas. For example, "Smith, John Paul"
		// gives last name "Smith" and first name "John Paul", while "" gives last name "".
		String[] parts = str.trim().split("[ ,]+", 2);
		person.setLastName(parts[0]);
		if (parts.length > 1)
			person.setFirstName(parts[1]);
		return person;
	}

	/**
	 * The patients whose ID (index IDX_ID, case sensitive) or name matches; * is a wildcard, and
	 * a name that matches none is tried again as the start of a name.
	 */
	public ArrayList<CPatient> findPatients(int index, String str) throws Exception
	{
		// Each * is replaced by %, the form passed to the proxy query.
		str = str.replaceAll("[*]", "%");
		// IDs match case-sensitively; names do not.
		boolean bCaseSensitive = index == IDX_ID;
		Person person = index == IDX_ID ? getPersonWithID(new Person(), str) : getPersonWithName(new Person(), str);
		// Empty text returns all patients in either mode.
		if (person == null || str.length() == 0)
			return m_ResourceProxy.getCPatients();
		ArrayList<CPatient> list = m_ResourceProxy.selectCPatient(person, bCaseSensitive, null);
		if (list.isEmpty() && index == IDX_NAME)
		{
			// For example, "Smi" with no exact match is tried again as "Smi%%".
			person.setLastName(person.getLastName() + "%%");
			list = m_ResourceProxy.selectCPatient(person, bCaseSensitive, null);
		}
		return list;
	}

	protected void onFind()
	{
		setCursor(UITools.WAIT_CURSOR);
		try
		{
			m_PatientList = findPatients(m_SelectionCombo.getSelectedIndex(), m_NameOrIDField.getText());
		}
		catch (Exception ex)
		{
			// The cursor is reset before the dialog, so the wait cursor does not stay during it.
			// On failure the table and list keep their earlier contents.
			setCursor(null);
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Failed to find patients\n\n" + ex.getMessage(), RxText.T_ERR_DB,
			                              JOptionPane.ERROR_MESSAGE);
			return;
		}
		setCursor(null);
		m_PatientTable.setTableData(m_PatientList);
		// The table is emptied as well as the warning being shown.
		if (m_PatientList.isEmpty())
			JOptionPane.showMessageDialog(this, ResResource.MSG_NO_PATIENTS_FOUND, ResResource.L_FIND_PATIENTS,
			                              JOptionPane.WARNING_MESSAGE);
	}

	protected void onClear()
	{
		m_PatientList = null;
		m_PatientTable.resetTable();
		m_NameOrIDField.setText("");
	}

	private CPatient getSelectedPatient()
	{
		int nIndex = m_PatientTable.getSelectedRow();
		// Relies on table row n being m_PatientList index n, as the table was filled from that
		// list. After a clear the list is null, so nothing counts as selected.
		if (nIndex >= 0 && m_PatientList != null)
			return m_PatientList.get(nIndex);
		// With nothing selected the user is prompted and null is returned, which callers take as
		// doing nothing.
		JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/** Opens the selected patient in the application. */
	protected void onOpen()
	{
		CPatient cpatient = getSelectedPatient();
		if (cpatient != null)
			m_App.setActivePatient(cpatient);
	}

	/** Creates a patient (cpatient null) or edits one, and lists the saved patient. */
	private void onEdit(CPatient cpatient)
	{
		// The top-level ancestor must be a Frame, or this cast throws.
		PatientDataDlg dlg = new PatientDataDlg((Frame) getTopLevelAncestor(), m_App, m_ResourceProxy, cpatient);
		dlg.setVisible(true);
		if (dlg.getCPatient() != null)
		{
			// The earlier search results are replaced, so the table lists only the saved patient.
			m_PatientList = new ArrayList<CPatient>();
			m_PatientList.add(dlg.getCPatient());
			m_PatientTable.setTableData(m_PatientList);
		}
	}
}
