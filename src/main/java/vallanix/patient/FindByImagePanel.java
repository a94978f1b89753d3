/*
 * Opens the patient a DICOM file belongs to. Find lets the user choose a file, and findPatient
 * reads its attributes with PixelMed and takes the PatientID value. It then looks up persons with
 * that external ID through the resource proxy. Only a single match counts: its name is shown in
 * the label and it becomes the active patient. Otherwise the label shows the no-patients message.
 * A file that cannot be read, or a failing lookup, is reported in an error dialog.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

import belsatec.imodule.IRxApplication;

import vallanix.res.ResResource;

import ralradex.res.RxText;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

/**
 * The find-by-image tab: opens the patient of a DICOM image file, found by the patient ID the
 * file holds.
 */
public class FindByImagePanel extends JPanel
{
	private final IRxApplication m_App;
	private final IResourceProxy m_ResourceProxy;
	private final JButton m_ButtonFind = new JButton(RxText.L_FIND);
	private final JLabel m_Result = new JLabel(" ");

	public FindByImagePanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
	                        IFiles filesService)
	{
		super(new BorderLayout());
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ButtonFind.addActionListener(e -> onFind());
		JPanel panel = new JPanel();
		panel.add(m_ButtonFind);
		panel.add(m_Result);
		add(panel, BorderLayout.NORTH);
	}

	public void setUser(CUser cuser)
	{
		m_ButtonFind.setEnabled(cuser != null);
	}

	private void onFind()
	{
		JFileChooser chooser = new JFileChooser();
		// Closing or cancelling the chooser leaves the label and the active patient unchanged.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			CPatient cpatient = findPatient(chooser.getSelectedFile());
			m_Result.setText(cpatient != null ? cpatient.getName(0) : ResResource.MSG_NO_PATIENTS_FOUND);
			if (cpatient != null)
				m_App.setActivePatient(cpatient);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The patient whose ID the DICOM file names, or null. */
	public CPatient findPatient(File file) throws Exception
	{
		AttributeList list = new AttributeList();
		// The whole file is parsed. A file that is not DICOM throws, and onFind reports it.
		list.read(file.getPath());
		// A missing PatientID gives an empty string rather than null, so the length check covers
		// both cases.
		String id = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID);
		if (id.length() == 0)
			return null;
		Person person = new Person();
		person.setExternalID(id);
		// The ID is matched case-sensitively.
		ArrayList<CPatient> patients = m_ResourceProxy.selectCPatient(person, true, null);
		// Zero or several matches both give null, so an ID shared by several patients opens none
		// of them.
		return patients.size() == 1 ? patients.get(0) : null;
	}
}
