package renvitec.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.swing.JButton;

import org.junit.Test;

import renvitec.Fixture;
import rxserver.StandIn;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;

public class AttachmentPanelTest {

	/** Job 6: an approved attachment is inactivated only by a user with permission 1. */
	@Test(timeout = 60000)
	public void approvedAttachmentNeedsPermission() throws Exception {
		Fixture f = new Fixture("X-6a");
		CImage stored = f.insertImage(4, 50, 50);
		f.open();
		CDecodedImage att = f.module().getImageContext().findImage(stored.getImageID());
		att.getCImage().replaceAttribute(621, 1);
		AttachmentPanel panel = new AttachmentPanel(f.app, f.module());
		ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>();
		list.add(att);
		panel.setAttachments(list);
		panel.selectAttachment(att);
		JButton inactivate = null;
		for (JButton b : StandIn.find(panel, JButton.class))
			if (b.getText().equals("Inactivate"))
				inactivate = b;
		f.app.getCurrentUser().setPermissions(new int[] { 75 });
		Fixture.answer("OK");
		inactivate.doClick();
		assertEquals(1, f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size());
		f.app.getCurrentUser().setPermissions(new int[] { 1, 75 });
		Fixture.answer("Yes");
		inactivate.doClick();
		assertEquals(0, f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size());
		assertNull(f.module().getImageContext().findImage(stored.getImageID()));
	}
}
