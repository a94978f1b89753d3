/*
 * Exercises AttachmentPanel against a Fixture: a file is added through a file chooser, viewed into
 * the temp folder, saved to a chosen file and inactivated, which removes its stored record. File
 * choosers and confirmations are modal, so choose() starts a thread that approves the next shown
 * chooser, and Fixture.answer queues a reply before the button is clicked. Clicks whose
 * confirmation must run on the event thread are posted with invokeLater, after which the test
 * polls the imaging store and drains the event queue before asserting.
 */
package renvitec.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxTable;

import org.junit.Test;

import renvitec.Fixture;
import rxserver.StandIn;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;

public class AttachmentPanelTest {

	/**
	 * In the 2D module's overview a file is added as an attachment (stored for the
	 * patient), viewed (written out to be opened), saved to a file and inactivated.
	 */
	@Test(timeout = 60000)
	public void attachmentAddedViewedSavedAndInactivated() throws Exception {
		Fixture f = new Fixture("X-6b");
		f.open();
		f.app.selectModule(f.module(), true);
		AttachmentPanel panel = StandIn.find(f.app.getMainFrame().getContentPane(), AttachmentPanel.class).get(0);
		RxTable table = StandIn.find(panel, RxTable.class).get(0);
		File file = File.createTempFile("referral", ".pdf");
		byte[] data = "%PDF-1.4 referral".getBytes("US-ASCII");
		Files.write(file.toPath(), data);

		// The chooser thread must be started before the click, because Add blocks on the modal
		// chooser.
		choose(file);
		button(panel, "Add").doClick();
		// Waits at most 200 times 50 ms for the added row to show.
		for (int i = 0; i < 200 && table.getRowCount() == 0; i++)
			Thread.sleep(50);
		CDecodedImage att = f.module().getImageContext().getImages(9).get(0);
		assertEquals("pdf", att.getImageInfo().getImageFormat());
		// Attribute 620 must hold the file's name without its extension.
		assertEquals(file.getName().replace(".pdf", ""), att.getCImage().getStringAttrib(620));

		// viewed: written to the temp folder (the programs' ends in a separator) and handed to the desktop
		File tmp = Files.createTempDirectory("att").toFile();
		// setProperty returns the previous value, which is restored after View so later code sees
		// the usual temp folder.
		String tmpdir = System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		button(panel, "View").doClick();
		System.setProperty("java.io.tmpdir", tmpdir);
		// The fresh folder holds only the viewed file, which must carry the attachment's exact
		// bytes.
		assertArrayEquals(data, Files.readAllBytes(tmp.listFiles()[0].toPath()));

		File saved = new File(file.getPath() + ".saved.pdf");
		choose(saved);
		button(panel, "Save").doClick();
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

		// clicked on the event thread, as the user does: its confirmation is modal
		Fixture.answer("Yes");
		SwingUtilities.invokeLater(button(panel, "Inactivate")::doClick);
		for (int i = 0; i < 200 && f.app.getImagingProxy().getImageInfos(att.getImageInfo()).size() > 0; i++)
			Thread.sleep(50);
		// An empty invokeAndWait returns only after the event thread has run everything queued
		// before it, so the table is refreshed before it is checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, f.app.getImagingProxy().getImageInfos(att.getImageInfo()).size());
		assertEquals(0, table.getRowCount());
	}

	/**
	 * Returns the first button in the panel with exactly this text, failing the test with that
	 * text if there is none.
	 */
	private static JButton button(AttachmentPanel panel, String text) {
		for (JButton b : StandIn.find(panel, JButton.class))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError(text);
	}

	/** Picks the file in the next file chooser shown. */
	private static void choose(File file) {
		// Checks shown dialogs up to 400 times 50 ms, about 20 seconds, approving on the event
		// thread and ending the thread after the first chooser found.
		new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						for (JFileChooser chooser : StandIn.find((JDialog) w, JFileChooser.class)) {
							SwingUtilities.invokeLater(() -> {
								chooser.setSelectedFile(file);
								chooser.approveSelection();
							});
							return;
						}
				try {
					Thread.sleep(50);
				}
				catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/** An approved attachment is inactivated only by a user with permission 1. */
	@Test(timeout = 60000)
	public void approvedAttachmentNeedsPermission() throws Exception {
		Fixture f = new Fixture("X-6a");
		CImage stored = f.insertImage(4, 50, 50);
		f.open();
		CDecodedImage att = f.module().getImageContext().findImage(stored.getImageID());
		// Setting attribute 621 to 1 is what makes this attachment the approved one under test.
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
		// Without permission 1 the click only shows a message, answered OK, and the stored record
		// must remain.
		f.app.getCurrentUser().setPermissions(new int[] { 75 });
		Fixture.answer("OK");
		inactivate.doClick();
		assertEquals(1, f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size());
		f.app.getCurrentUser().setPermissions(new int[] { 1, 75 });
		Fixture.answer("Yes");
		// With permission 1 a Yes is queued and the click posted to the event thread, then the
		// store is polled until the record is gone.
		SwingUtilities.invokeLater(inactivate::doClick);
		for (int i = 0; i < 200 && f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size() > 0; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, f.app.getImagingProxy().getImageInfos(stored.getImageInfo()).size());
		// Inactivation must also drop the image from the module's image context.
		assertNull(f.module().getImageContext().findImage(stored.getImageID()));
	}
}
