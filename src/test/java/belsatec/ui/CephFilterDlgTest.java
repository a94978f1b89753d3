/*
 * Runs the ceph filter dialog on a stored ceph image from the fixture. The image is fetched with
 * its data, decoded and placed in a main image frame. Building the dialog already filters the
 * frame's display image, and onCancel puts the pixels back. A second dialog accepted with onOK,
 * followed by saveModified, writes the operation into the stored image's list.
 */
package belsatec.ui;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import renvitec.Fixture;
import renvitec.ui.MainImageFrame;

import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;

public class CephFilterDlgTest {

	/**
	 * The ceph filter finds the soft tissue band of a ceph image (bright bone, then a dark
	 * ramp), brightens it, and its accepted operation is saved with the image.
	 */
	@Test(timeout = 60000)
	public void cephFilterFindsWedgeAndIsSaved() throws Exception {
		Fixture f = new Fixture("X-6");
		CImage stored = f.insertCeph();
		CDecodedImage cdimage = new CDecodedImage(f.app.getImagingProxy().getCImage(stored.getImageInfo(), true, false));
		cdimage.decode(true);

		MainImageFrame frame = new MainImageFrame(f.app.getMainFrame(), f.app.getImagingProxy(), null, null, f.app);
		frame.addImageToFrame(cdimage);
		CephFilterDlg dlg = new CephFilterDlg(f.app.getMainFrame(), null, frame, new ImageView(cdimage));
		// the filtered preview is brighter beyond the band, the bone is kept
		BufferedImage preview = cdimage.getDisplayImage(true);
		// Column 380 held 40 before filtering, as the check after cancelling shows, so brightening
		// lifts it above that; column 100 stays at 200.
		assertTrue(preview.getRaster().getSample(380, 50, 0) > 40);
		assertEquals(200, preview.getRaster().getSample(100, 50, 0));
		// cancelled (the adjustment dialogs' base): the image is as it was
		dlg.onCancel();
		assertEquals(40, cdimage.getDisplayImage(true).getRaster().getSample(380, 50, 0));
		dlg = new CephFilterDlg(f.app.getMainFrame(), null, frame, new ImageView(cdimage));
		dlg.onOK();
		frame.saveModified();

		// Fetched again without image data; the filter is the first stored operation, with its
		// second and third parameters within 2 of 300 and 340.
		CImageOp op = f.app.getImagingProxy().getCImage(stored.getImageInfo(), false, false).getImageOps().getFirst();
		assertEquals(12, op.getOperationCode());
		assertEquals(300, op.getOpParams()[1], 2);
		assertEquals(340, op.getOpParams()[2], 2);
	}
}
