/*
 * Checks two image dialogs. The first opens a main image frame on a fixture stack of two images
 * and double-clicks its first cell to open the properties dialog. It then sets the diagnosis,
 * accepts, saves the frame and reads each image back from the imaging proxy. The second clicks
 * alignment radio buttons found by their labels and reads back the codes.
 */
package belsatec.ui;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.res.AdmText;
import belsatec.uikit.RxTextArea;
import renvitec.Fixture;
import renvitec.ui.MainImageFrame;
import rxserver.StandIn;

import romexis_lib_imaging.types.CDecodedImage;

public class ImgPropertiesDlgTest {

	/** The diagnosis given in the properties of a cell's stack goes to both images and is saved. */
	@Test(timeout = 60000)
	public void stackPropertiesAreSaved() throws Exception {
		Fixture f = new Fixture("X-6p");
		f.insertImage(1, 100, 60);
		f.insertImage(1, 100, 60);
		f.open();
		ArrayList<CDecodedImage> stack = new ArrayList<CDecodedImage>(f.module().getImageContext().getImages(1));
		for (CDecodedImage cdimage : stack)
			assertTrue(f.module().getFullSizedImage(cdimage));
		MainImageFrame frame = new MainImageFrame(f.app.getMainFrame(), f.app.getImagingProxy(), null, f.module(), f.app);
		frame.addImageToFrame(stack);
		JPanel cell = (JPanel) frame.getMainPanel().getComponent(0);
		// A pressed event with click count 2 at (5, 5) is posted on the event queue;
		// Fixture.showing then waits for the properties dialog it opens.
		SwingUtilities.invokeLater(() -> cell.dispatchEvent(
				new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		ImgPropertiesDlg dlg = Fixture.showing(ImgPropertiesDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			// The first text area in the dialog is taken as the diagnosis field.
			StandIn.find(dlg.getContentPane(), RxTextArea.class).get(0).setText("caries");
			dlg.onOK();
		});
		// Lets the events queued by onOK run before the frame is saved.
		SwingUtilities.invokeAndWait(() -> { });
		frame.saveModified();
		for (CDecodedImage cdimage : stack)
			assertEquals("caries", f.app.getImagingProxy().getCImage(cdimage.getImageInfo(), false, false).getDiagnose());
	}

	/** The alignment chosen with the buttons (right is code 2, top 1) is handed back. */
	@Test
	public void alignmentCodes() {
		AlignmentDlg dlg = new AlignmentDlg(null, null, 0, 0);
		for (JRadioButton b : StandIn.find(dlg.getContentPane(), JRadioButton.class))
			if (b.getText().equals(AdmText.L_ALIGN_RIGHT) || b.getText().equals(AdmText.L_ALIGN_TOP))
				b.doClick();
		assertEquals(2, dlg.getAlignX());
		assertEquals(1, dlg.getAlignY());
	}
}
