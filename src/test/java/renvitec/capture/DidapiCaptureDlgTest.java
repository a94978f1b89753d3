package renvitec.capture;

import static org.junit.Assert.*;

import org.junit.Test;

import renvitec.Fixture;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;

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
}
