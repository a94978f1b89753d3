/*
 * Drives the DIDAPI capture dialogs through a DidapiWrapper. Panoramic and intraoral captures are
 * polled by hand and their stored images checked, and PSP exposures are counted. A worklist entry
 * read from the server's worklist.txt is opened, and its study UID is carried into a captured
 * study.
 */
package renvitec.capture;

import static org.junit.Assert.*;

import org.junit.Test;

import javax.swing.SwingUtilities;

import renvitec.Fixture;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.Study;

import romexisdidapiw.DidapiWrapper;

import vallanix.patient.WorklistPanel;

public class DidapiCaptureDlgTest {

	/** A panoramic capture through the driver stores the image it hands over, with its size. */
	@Test(timeout = 60000)
	public void panoramicCaptureStoresImage() throws Exception {
		Fixture f = new Fixture("X-7");
		DidapiCapturePanDlg dlg = new DidapiCapturePanDlg(f.app.getMainFrame(), "Pan", f.app.getImagingProxy(), f.patient,
				false, null, f.app.getCurrentUser(), 0, null, new DidapiWrapper(), (short) 1, (short) 0,
				f.app.getLocalSettings(), false);
		assertTrue(dlg.initCapture());
		// Stopping the dialog's timer leaves polling to the test alone, so the number of polls is
		// under its control; at most 10 are tried.
		dlg.m_DidapiTimer.stop();
		for (int i = 0; i < 10 && dlg.getImage() == null; i++)
			dlg.pollDidapi();
		CDecodedImage cdimage = dlg.getImage();
		assertNotNull(cdimage);
		CImage stored = f.app.getImagingProxy().getCImage(cdimage.getImageInfo(), false, false);
		assertEquals(1, stored.getImageInfo().getImageType());
		// The stored image carries the size the driver handed over, 640 and 480, as attributes 600
		// and 601.
		assertEquals(640, stored.getIntAttrib(600));
		assertEquals(480, stored.getIntAttrib(601));
		// Exactly one image info matches, so the capture stored the image once.
		assertEquals(1, f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size());
	}

	/** Intraoral images, one after another, take the next free slots of a new study (stored with them). */
	@Test(timeout = 60000)
	public void intraoralCapturesFillStudySlots() throws Exception {
		Fixture f = new Fixture("X-7i");
		Study study = new Study();
		study.setPatientID(f.patient.getPersonID());
		study.setTemplateID(1); // bitewings
		CStudy cstudy = new CStudy(study, f.app.getImagingProxy().selectCTemplate(1));
		DidapiCaptureIntraDlg dlg = new DidapiCaptureIntraDlg(f.app.getMainFrame(), "Intra", f.app.getImagingProxy(),
				f.patient, false, 0, null, f.app.getCurrentUser(), 0, cstudy, null, new DidapiWrapper(), (short) 0,
				f.app.getLocalSettings(), false);
		assertTrue(dlg.initCapture());
		// Each poll runs on the event thread, as the dialog's own timer would run it. The timer is
		// stopped inside each call so it cannot poll alongside the test, for up to 30 rounds until
		// two images are in.
		for (int i = 0; i < 30 && dlg.getCapturedImages().size() < 2; i++)
			SwingUtilities.invokeAndWait(() -> {
				dlg.m_DidapiTimer.stop();
				dlg.pollDidapi();
			});
		// The first capture takes the first slot and the second the next free one, so their tooth
		// masks differ: 0xf0, then 0xf000.
		assertEquals(0xf0, dlg.getCapturedImages().get(0).getImageInfo().getToothMask());
		assertEquals(0xf000, dlg.getCapturedImages().get(1).getImageInfo().getToothMask());
		CStudy stored = f.app.getImagingProxy().selectCStudies(study).get(0);
		// The study as stored holds the second capture in its second template slot.
		assertEquals(dlg.getCapturedImages().get(1).getImageID(),
				stored.getCTemplateImages().get(1).getCStudyImages().getFirst().getStudyImage().getImageID());
	}

	/** PSP exposures are counted, the unit armed again after each, until Done. */
	@Test(timeout = 60000)
	public void pspExposuresCounted() throws Exception {
		Fixture f = new Fixture("X-7p");
		DidapiPspExposureDlg dlg = new DidapiPspExposureDlg(f.app.getMainFrame(), null, "PSP", f.app.getImagingProxy(),
				null, f.patient, f.app.getCurrentUser(), new DidapiWrapper());
		// No bound here besides the test's 60 s timeout; the count rises while the dialog polls by
		// itself, and onOK on the event thread then ends the series.
		while (dlg.getExposureCount() < 2) // each exposure takes 7 polls of the unit
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(dlg::onOK);
	}

	/**
	 * Behind licence 8 (the tab PatientPanel adds when it answers yes): the worklist lists the
	 * server's entries; one opened, an intraoral capture's new study carries the entry's study UID.
	 */
	@Test(timeout = 60000)
	public void worklistCaptureCarriesStudyUID() throws Exception {
		Fixture f = new Fixture("X-7w");
		// One entry, with semicolon-separated fields, is written where the server reads its
		// worklist. The assertions below find its first field as the patient's external ID, its
		// fourth in the list row and its fifth as the study UID.
		java.nio.file.Files.writeString(new java.io.File(rxserver.StandIn.s_Dir, "worklist.txt").toPath(),
				"WL-1;Worklist;Wendy;ACC-1;1.2.826.0.1.7;Bitewings\n");
		WorklistPanel worklist = new WorklistPanel(f.app, f.app.getResourceProxy(), f.app.getImagingProxy(), f.app.getDicomProxy(), null);
		javax.swing.JList<?> list = rxserver.StandIn.find(worklist, javax.swing.JList.class).get(0);
		for (javax.swing.JButton b : rxserver.StandIn.find(worklist, javax.swing.JButton.class))
			if (b.getText().equals("Refresh"))
				SwingUtilities.invokeAndWait(b::doClick);
		assertEquals(1, list.getModel().getSize());
		assertTrue(list.getModel().getElementAt(0).toString().contains("ACC-1"));
		list.setSelectedIndex(0);
		for (javax.swing.JButton b : rxserver.StandIn.find(worklist, javax.swing.JButton.class))
			if (b.getText().equals("Open"))
				SwingUtilities.invokeAndWait(b::doClick);
		renvitec.module.XRayModule module = renvitec.module.XRayModule.m_Instance;
		// Open makes the entry the module's current worklist entry, with a patient of the entry's
		// ID.
		assertEquals("WL-1", module.m_WorklistEntry.getCPatient().getExternalID());

		Study study = new Study();
		study.setPatientID(module.m_WorklistEntry.getCPatient().getPersonID());
		study.setTemplateID(1);
		CStudy cstudy = new CStudy(study, f.app.getImagingProxy().selectCTemplate(1));
		// This capture dialog gets the worklist entry, and that is how the new study receives the
		// entry's study instance UID.
		DidapiCaptureIntraDlg dlg = new DidapiCaptureIntraDlg(f.app.getMainFrame(), "Intra", f.app.getImagingProxy(),
				module.m_WorklistEntry.getCPatient(), false, 0, module.m_WorklistEntry, f.app.getCurrentUser(), 0, cstudy, null,
				new DidapiWrapper(), (short) 0, f.app.getLocalSettings(), false);
		assertTrue(dlg.initCapture());
		for (int i = 0; i < 30 && dlg.getCapturedImages().isEmpty(); i++)
			SwingUtilities.invokeAndWait(() -> {
				dlg.m_DidapiTimer.stop();
				dlg.pollDidapi();
			});
		assertEquals("1.2.826.0.1.7", f.app.getImagingProxy().selectCStudies(study).get(0).getStudy().getStudyInstanceUID());
	}

}
