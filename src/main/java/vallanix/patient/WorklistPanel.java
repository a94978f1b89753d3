/*
 * Fetches the DICOM worklist when Refresh is pressed and shows one row per entry. Open makes the
 * selected entry's patient the active one and then hands the entry to the application. m_Entries
 * and the list rows are kept in the same order, so a selected row index is also the index of its
 * entry. Both are replaced together only in onRefresh.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;

import ralradex.res.RxText;

import romexis_lib_dicom.iserver.IDicomProxy;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iserver.IResourceProxy;

/**
 * The DICOM worklist tab: the scheduled studies; opening one opens its patient for the study.
 */
public class WorklistPanel extends JPanel
{
	private final IRxApplication m_App;
	private final IDicomProxy m_DicomProxy;
	private final JList<String> m_List = new JList<String>();
	private LinkedList<CWorklistEntry> m_Entries = new LinkedList<CWorklistEntry>();

	public WorklistPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
	                     IDicomProxy dicomProxy, IFiles filesService)
	{
		super(new BorderLayout());
		m_App = app;
		m_DicomProxy = dicomProxy;
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(e -> onRefresh());
		JButton open = new JButton("Open");
		open.addActionListener(e -> onOpen());
		JPanel buttons = new JPanel();
		buttons.add(refresh);
		buttons.add(open);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(m_List), BorderLayout.CENTER);
	}

	private void onRefresh()
	{
		try
		{
			// If the fetch fails, the message is shown and the old entries and rows both stay as
			// they were.
			m_Entries = m_DicomProxy.getWorklist();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}
		String[] items = new String[m_Entries.size()];
		for (int n = 0; n < items.length; n++)
		{
			CWorklistEntry entry = m_Entries.get(n);
			// Each row shows the name, accession number and study description, separated by two
			// spaces.
			items[n] = entry.getCPatient().getName(0) + "  " + entry.getAccessionNumber() + "  " + entry.getStudyDescription();
		}
		m_List.setListData(items);
	}

	private void onOpen()
	{
		int n = m_List.getSelectedIndex();
		// An index of -1 means nothing is selected. The entry is passed on only when the
		// application accepted its patient as active.
		if (n >= 0 && m_App.setActivePatient(m_Entries.get(n).getCPatient()))
			m_App.setWorklistEntry(m_Entries.get(n));
	}
}
