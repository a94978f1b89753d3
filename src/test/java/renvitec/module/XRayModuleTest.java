package renvitec.module;

import static org.junit.Assert.*;

import org.junit.Test;

import renvitec.Fixture;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

public class XRayModuleTest {

	/** Job 1: a patient's images load as thumbnails (made and stored once) and open full-sized. */
	@Test(timeout = 60000)
	public void loadsAndViewsImages() throws Exception {
		Fixture f = new Fixture("X-1");
		CImage pan = f.insertImage(1, 400, 200);
		f.insertImage(3, 100, 80);
		f.open();
		XRayModule module = f.module();
		assertEquals(1, module.getImageContext().getImages(1).size());
		assertEquals(1, module.getImageContext().getImages(7).size()); // intraoral without teeth
		// the loader made the thumbnail and stored it
		ImageInfo info = pan.getImageInfo();
		assertTrue(f.app.getImagingProxy().getCImage(info, false, true).isThumbnail());
		CDecodedImage cdimage = module.getImageContext().findImage(pan.getImageID());
		module.addImageToView(pan.getImageID(), true);
		assertTrue(module.isImageOpen(cdimage));
		assertEquals(400, cdimage.getOrigImage().getWidth());
		assertFalse(cdimage.getCImage().isThumbnail());
	}
}
