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

public class DidapiCaptureDlgTest {

	/** Job 7: a panoramic capture through the driver stores the image it hands over, with its size. */
	@Test(timeout = 60000)
	public void panoramicCaptureStoresImage() throws Exception {
		Fixture f = new Fixture("X-7");
		DidapiCapturePanDlg dlg = new DidapiCapturePanDlg(f.app.getMainFrame(), "Pan", f.app.getImagingProxy(), f.patient,
				false, null, f.app.getCurrentUser(), 0, null, new DidapiWrapper(), (short) 1, (short) 0,
				f.app.getLocalSettings(), false);
		assertTrue(dlg.initCapture());
		dlg.m_DidapiTimer.stop();
		for (int i = 0; i < 10 && dlg.getImage() == null; i++)
			dlg.pollDidapi();
		CDecodedImage cdimage = dlg.getImage();
		assertNotNull(cdimage);
		CImage stored = f.app.getImagingProxy().getCImage(cdimage.getImageInfo(), false, false);
		assertEquals(1, stored.getImageInfo().getImageType());
		assertEquals(640, stored.getIntAttrib(600));
		assertEquals(480, stored.getIntAttrib(601));
		assertEquals(1, f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size());
	}

	/** Job 7: intraoral images, one after another, take the next free slots of a new study (stored with them). */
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
		for (int i = 0; i < 30 && dlg.getCapturedImages().size() < 2; i++)
			SwingUtilities.invokeAndWait(() -> {
				dlg.m_DidapiTimer.stop();
				dlg.pollDidapi();
			});
		assertEquals(0xf0, dlg.getCapturedImages().get(0).getImageInfo().getToothMask());
		assertEquals(0xf000, dlg.getCapturedImages().get(1).getImageInfo().getToothMask());
		CStudy stored = f.app.getImagingProxy().selectCStudies(study).get(0);
		assertEquals(dlg.getCapturedImages().get(1).getImageID(),
				stored.getCTemplateImages().get(1).getCStudyImages().getFirst().getStudyImage().getImageID());
	}

	/** Job 7: PSP exposures are counted, the unit armed again after each, until Done. */
	@Test(timeout = 60000)
	public void pspExposuresCounted() throws Exception {
		Fixture f = new Fixture("X-7p");
		DidapiPspExposureDlg dlg = new DidapiPspExposureDlg(f.app.getMainFrame(), null, "PSP", f.app.getImagingProxy(),
				null, f.patient, f.app.getCurrentUser(), new DidapiWrapper());
		while (dlg.getExposureCount() < 2) // each exposure takes 7 polls of the unit
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(dlg::onOK);
	}

}
