package renvitec.cam;

import static org.junit.Assert.*;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import renvitec.Fixture;
import rxserver.StandIn;

import romexis_lib_imaging.types.CDecodedImage;

public class IntraCamQTDlgTest {

	/**
	 * Job 7: the camera dialog, as its own program (no server), leaves a frozen and saved frame
	 * in the temp folder; the module then stores it as the patient's photo.
	 */
	@Test(timeout = 60000)
	public void savedFrameIsStored() throws Exception {
		Fixture f = new Fixture("X-7c");
		f.open();
		IntraCamQTDlg dlg = new IntraCamQTDlg(null, "Camera", null, null, null, null, null, 0);
		Thread.sleep(1000); // the preview runs
		SwingUtilities.invokeAndWait(() -> {
			for (JButton b : StandIn.find(dlg.getContentPane(), JButton.class))
				if (b.getText().equals(ResImg.L_FREEZE) || b.getText().equals(RxText.L_SAVE))
					b.doClick();
		});
		SwingUtilities.invokeAndWait(dlg::onOK);
		assertEquals(1, dlg.getImages().size());
		// the camera program's run ends (here it can't start), the module takes the frame
		f.module().onCaptureCamThread();
		CDecodedImage photo = f.module().getImageContext().getImages(4).get(0);
		assertEquals(640, photo.getWidth());
		assertEquals(1, f.app.getImagingProxy().getImageInfos(photo.getImageInfo()).size());
	}
}
