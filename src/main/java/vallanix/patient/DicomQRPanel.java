/*
 * DICOM archive search by patient name. Find turns the name field into a Person query, with *
 * changed to %, and asks the DICOM proxy for matches. It keeps the result in m_Patients and lists
 * each as its ID and name in the same order. Retrieve maps the selected row back to m_Patients by
 * index, retrieves that patient through the proxy and makes it the application's active patient.
 * Any proxy failure is shown in an error dialog. setUser enables both buttons only when a user is
 * given.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import romexis_lib_dicom.iserver.IDicomProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iclient.IPatientChangedListenerRegister;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

/**
 * The DICOM query/retrieve tab: finds patients by name in the archive and retrieves one with its
 * images, then opens it.
 */
public class DicomQRPanel extends JPanel
{
	private final IRxApplication m_App;
	private final IDicomProxy m_DicomProxy;
	private final RxTextField m_NameField = new RxTextField(32, 64);
	private final JList<String> m_List = new JList<String>();
	/**
	 * Parallel to the list rows: row n of m_List is m_Patients.get(n). It is replaced only by a
	 * successful find.
	 */
	private ArrayList<CPatient> m_Patients = new ArrayList<CPatient>();
	private final JButton m_ButtonFind = new JButton(RxText.L_FIND);
	private final JButton m_ButtonRetrieve = new JButton("Retrieve");

	public DicomQRPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
	                    IDicomProxy dicomProxy, IPatientChangedListenerRegister pclRegister)
	{
		super(new BorderLayout());
		m_App = app;
		m_DicomProxy = dicomProxy;
		m_ButtonFind.addActionListener(e -> onFind());
		m_ButtonRetrieve.addActionListener(e -> onRetrieve());
		JPanel input = new JPanel();
		input.add(m_NameField);
		input.add(m_ButtonFind);
		input.add(m_ButtonRetrieve);
		add(input, BorderLayout.NORTH);
		add(new JScrollPane(m_List), BorderLayout.CENTER);
	}

	public void setUser(CUser cuser)
	{
		m_ButtonFind.setEnabled(cuser != null);
		m_ButtonRetrieve.setEnabled(cuser != null);
	}

	private void onFind()
	{
		// For example, "Smi* John" becomes "Smi% John", which gives last name "Smi%" and first
		// name "John".
		Person query = PatientSelectionPanel.getPersonWithName(new Person(), m_NameField.getText().replaceAll("[*]", "%"));
		try
		{
			m_Patients = m_DicomProxy.queryPatients(query);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			// On failure neither m_Patients nor the list changes, so the rows and the patients
			// still match.
			return;
		}
		String[] items = new String[m_Patients.size()];
		for (int n = 0; n < items.length; n++)
			items[n] = m_Patients.get(n).getExternalID() + "  " + m_Patients.get(n).getName(0);
		m_List.setListData(items);
	}

	private void onRetrieve()
	{
		int n = m_List.getSelectedIndex();
		// With no row selected, Retrieve does nothing.
		if (n < 0)
			return;
		try
		{
			// The patient the proxy returns from the retrieve, not the queried one, becomes the
			// active patient.
			m_App.setActivePatient(m_DicomProxy.retrievePatient(m_Patients.get(n)));
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}
}
