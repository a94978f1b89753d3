/*
 * Drives DicomImportDlg on a temporary folder of DICOM files written with PixelMed. allListed
 * waits for the dialog to list the folder and selects every row, then onOK runs the import on the
 * test thread. Results are checked right after onOK returns, so the threads that answer the
 * dialogs it opens are started before the call.
 */
package telravex.dicom;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import belsatec.client.RxClient;
import belsatec.uikit.RxTable;
import renvitec.Fixture;
import rxserver.StandIn;
import vallanix.patient.PatientIdConflictDlg;

import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

public class DicomImportDlgTest {

	@Test(timeout = 60000)
	public void fileOfSavedIdWithOtherNameUpdatesSavedPatient() throws Exception {
		RxClient app = StandIn.loggedIn();
		Person person = new Person();
		person.setExternalID("D-400");
		person.setFirstName("Eva");
		person.setLastName("Cole");
		// The saved patient shares the file's external ID but not its name, which makes the import
		// raise an ID conflict.
		CPatient saved = app.getResourceProxy().insertCPatient(new CPatient(person, null));

		File dir = Files.createTempDirectory("dcmimport").toFile();
		// DICOM names are Family^Given, so Jane is the first name checked after the import.
		writeDicom(new File(dir, "a.dcm"), "1.2.3.400", "Doe^Jane", "D-400");

		DicomImportDlg dlg = allListed(app, dir);
		// the ID conflict is solved by updating the saved patient
		new Thread(() -> {
			try {
				PatientIdConflictDlg conflict = Fixture.showing(PatientIdConflictDlg.class);
				SwingUtilities.invokeLater(() -> {
					// Radio button 1 is chosen, then OK is clicked on the event thread.
					StandIn.find(conflict, JRadioButton.class).get(1).setSelected(true);
					StandIn.find(conflict, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
				});
			}
			catch (InterruptedException e) {
			}
		}).start();
		dlg.onOK();

		person = new Person();
		person.setExternalID("D-400");
		// Looked up by external ID only: the first name Jane shows the saved record took the
		// file's name, and the image count below shows the image went to that record.
		assertEquals("Jane", app.getResourceProxy().selectPerson(person).getFirst().getFirstName());
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(saved.getPersonID());
		assertEquals(1, app.getImagingProxy().getImageInfos(filter).size());
	}

	/** A listed file that can no longer be read is reported, and the dialog does not return OK. */
	@Test(timeout = 60000)
	public void unreadableFileIsReported() throws Exception {
		RxClient app = StandIn.loggedIn();
		File dir = Files.createTempDirectory("dcmimport").toFile();
		File file = new File(dir, "a.dcm");
		writeDicom(file, "1.2.3.401", "Roe^Max", "D-401");

		DicomImportDlg dlg = allListed(app, dir);
		// Deleted after the listing, so the row is present but the read fails during the import.
		file.delete();
		// Started before onOK, it clicks OK on the message that reports the unreadable file.
		Fixture.answer("OK");
		dlg.onOK();
		assertNotEquals(JOptionPane.OK_OPTION, dlg.getReturnValue());
	}

	/** the import dialog on the folder, with all its files listed and selected */
	private static DicomImportDlg allListed(RxClient app, File dir) throws Exception {
		DicomImportDlg dlg = new DicomImportDlg(app.getMainFrame(), app.getResourceProxy(), app.getImagingProxy());
		dlg.setDcmFolder(dir);
		RxTable table = StandIn.find(dlg.getContentPane(), RxTable.class).get(0);
		// The table fills in asynchronously, so its rows are polled for up to 10 s.
		for (int i = 0; i < 200 && table.getRowCount() == 0; i++)
			Thread.sleep(50);
		// Selected on the event thread, so all listed files are imported.
		SwingUtilities.invokeAndWait(() -> table.selectAll());
		return dlg;
	}

	/** A DICOM file (secondary capture) of the patient. */
	public static void writeDicom(File file, String uid, String patientName, String patientID) throws Exception {
		AttributeList list = new AttributeList();
		// A minimal secondary capture: class and instance UIDs plus patient name and ID, which is
		// what the import matches patients on.
		list.putNewAttribute(TagFromName.SOPClassUID).addValue(SOPClass.SecondaryCaptureImageStorage);
		list.putNewAttribute(TagFromName.SOPInstanceUID).addValue(uid);
		list.putNewAttribute(TagFromName.PatientName).addValue(patientName);
		list.putNewAttribute(TagFromName.PatientID).addValue(patientID);
		// Adds the file meta header for explicit VR little endian, with TEST as the source AE
		// title.
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		list.write(file.getPath(), TransferSyntax.ExplicitVRLittleEndian, true, true);
	}
}
