/*
 * Drives image export end to end against a Fixture: an opened patient image is written as JPEG
 * through ImgExporter.exportImage, as DICOM with a DICOMDIR through DicomDirDlg and then imported
 * for a second patient, and through ImgExporter.exportImages as an original or processed file, as
 * e-mail, and as a disc image. Dialogs shown during export block the calling thread, so each test
 * queues replies with Fixture.answer or starts a helper thread that waits with Fixture.showing and
 * edits the dialog on the event thread before the export call. Results are checked on disk,
 * polling where files must appear or disappear. viewing() gives the shared setup of an inserted,
 * opened, full-sized image placed in a MainImageFrame.
 */
package renvitec.tools;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import renvitec.Fixture;
import renvitec.module.XRayModule;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ExportDlg;
import renvitec.ui.MainImageFrame;

import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.types.CDecodedImage;

public class ImgExporterTest {

	/** An open image is exported as JPEG, and as DICOM with a DICOMDIR, and both read back. */
	@Test(timeout = 60000)
	public void exportsJpegAndDicomDir() throws Exception {
		Fixture f = new Fixture("X-3");
		// The width of 320 inserted here is what both the JPEG and the imported DICOM image are
		// later checked against.
		f.insertImage(1, 320, 160);
		f.open();
		XRayModule module = f.module();
		CDecodedImage cdimage = module.getImageContext().getImages(1).get(0);
		// Loading the full-sized image must succeed before exporting, so a failure stops the test
		// here rather than at a later, less clear step.
		assertTrue(module.getFullSizedImage(cdimage));

		File dir = Files.createTempDirectory("exp").toFile();
		// exportImage returns the path of the file it wrote, which is decoded below to prove it is
		// a readable image.
		String path = ImgExporter.exportImage(null, dir.getPath(), "pan", cdimage, 1, 1, 0, false, "jpg",
				f.app.getImagingProxy(), true, false, false, f.patient, null, new ImageView(cdimage));
		BufferedImage jpeg = ImageIO.read(new File(path));
		assertEquals(320, jpeg.getWidth());
		// Besides the image, a text file with the same base name must be written into the folder.
		assertTrue(new File(dir, "pan.txt").isFile());

		// DICOMDIR export of the open images, then its import for another patient
		MainImageFrame frame = new MainImageFrame(f.app.getMainFrame(), f.app.getImagingProxy(), null, module, f.app);
		// The one image added to the frame is what the DICOMDIR export takes, so the import below
		// must find exactly one image.
		frame.addImageToFrame(cdimage);
		DicomDirDlg export = new DicomDirDlg(f.app.getMainFrame(), module.getImageContext(), f.app.getCurrentUser(), f.patient,
				frame, f.app, f.app.getImagingProxy(), null, null, null, module, "TEST", 0, true, false);
		// For export the path given is the target folder, and the DICOMDIR file is expected to be
		// written into it.
		export.setFileAndStartLoading(dir.getPath());
		export.onButtonOkPress();
		assertTrue(new File(dir, "DICOMDIR").isFile());
		// A second fixture gives another patient and app, so the import is checked in a separate
		// imaging store.
		Fixture g = new Fixture("X-3b");
		DicomDirDlg imp = new DicomDirDlg(true, g.app.getMainFrame(), g.app.getCurrentUser(), g.patient,
				g.app.getImagingProxy(), null, "TEST", false);
		// For import the path is the DICOMDIR file itself, not its folder.
		imp.setFileAndStartLoading(new File(dir, "DICOMDIR").getPath());
		imp.onButtonOkPress();
		assertEquals(1, imp.getImportedImages().size());
		assertEquals(320, imp.getImportedImages().getFirst().getWidth());
		// Exactly one stored record must match the imported image's info, showing the import
		// stored it once.
		assertEquals(1, g.app.getImagingProxy().getImageInfos(imp.getImportedImages().getFirst().getImageInfo()).size());
	}

	/**
	 * The export dialog's "Original image" writes the stored file as it is, its "Processed
	 * image" the shown image in the chosen format (JPEG).
	 */
	@Test(timeout = 60000)
	public void exportTypeLabelsMatchWhatIsWritten() throws Exception {
		Fixture f = new Fixture("X-3o");
		MainImageFrame frame = viewing(f);
		File dir = Files.createTempDirectory("expo").toFile();
		export(f, frame, dir, "Original image");
		// The original export must be byte-identical to the stored original data, and keeps the
		// stored file's own extension, here png.
		assertArrayEquals(f.app.getImagingProxy().getOrigImageData(frame.getImageList().get(0).getCImage()), Files.readAllBytes(new File(dir, "x.png").toPath()));
		export(f, frame, dir, "Processed image");
		// The processed export is decoded as JPEG; its width of 120 is the one inserted in
		// viewing().
		assertEquals(120, ImageIO.read(new File(dir, "x.jpg")).getWidth());
	}

	/** Exports the frame's image as dir/x of the type with the label, through the export dialog. */
	private static void export(Fixture f, MainImageFrame frame, File dir, String label) {
		// exportImages blocks on its dialog, so this thread waits for the dialog, fills folder and
		// name, picks the type and then answers OK; exceptions are swallowed so that OK is still
		// answered.
		new Thread(() -> {
			try {
				ExportDlg dlg = Fixture.showing(ExportDlg.class);
				javax.swing.SwingUtilities.invokeAndWait(() -> {
					// The first text field is taken as the folder and the second as the file name,
					// which depends on their order in the content pane.
					java.util.ArrayList<belsatec.uikit.RxTextField> fields = rxserver.StandIn.find(dlg.getContentPane(), belsatec.uikit.RxTextField.class);
					fields.get(0).setText(dir.getPath());
					fields.get(1).setText("x");
					for (javax.swing.JRadioButton b : rxserver.StandIn.find(dlg.getContentPane(), javax.swing.JRadioButton.class))
						if (b.getText().equals(label))
							b.setSelected(true);
					// written to the folder, not burned (the last export's choice is kept)
					for (javax.swing.AbstractButton b : rxserver.StandIn.find(dlg, javax.swing.AbstractButton.class))
						if (belsatec.res.img.ResImg.L_BURN_IMAGE_AND_VIEWER_TO_CD.equals(b.getText()) && b.isSelected())
							b.doClick();
				});
			}
			catch (Exception e) {
			}
			Fixture.answer(ralradex.res.RxText.L_OK);
		}).start();
		ImgExporter.exportImages(null, f.app.getLocalSettings(), f.app.getCurrentUser(), f.patient, f.app, false, frame, null);
	}

	/** The viewed image e-mailed lands in the mail folder as a message with the image attached; a folder that can't be written is reported. */
	@Test(timeout = 60000)
	public void emailsImage() throws Exception {
		Fixture f = new Fixture("X-3m");
		MainImageFrame frame = viewing(f);
		CDecodedImage cdimage = frame.getImageList().get(0);
		File outbox = Files.createTempDirectory("mail").toFile();
		// The mail.dir property names the folder where a sent message is expected to appear.
		System.setProperty("mail.dir", outbox.getPath());
		// the file for the mail is written to the temp folder, and removed after
		File mail = new File(System.getProperty("java.io.tmpdir"), f.patient.getPersonID() + "_" + cdimage.getImageID() + ".jpg");
		// The reply is queued before the call, because the call shows a dialog that must be
		// confirmed.
		Fixture.answer("OK");
		ImgExporter.exportImages(null, f.app.getLocalSettings(), f.app.getCurrentUser(), f.patient, f.app, true, frame, null);
		// Waits until a message exists and the temporary attachment has been removed; only the
		// test timeout bounds this loop.
		while (outbox.list().length == 0 || mail.exists())
			Thread.sleep(50);
		String message = Files.readString(outbox.listFiles()[0].toPath());
		// The attachment's file name, built from the patient and image IDs, must appear in the
		// message.
		assertTrue(message.contains("filename=\"" + mail.getName() + "\""));

		// Pointing mail.dir at a subfolder that was never created makes the send fail, taking the
		// error path.
		System.setProperty("mail.dir", new File(outbox, "none").getPath());
		Fixture.answer("OK");
		ImgExporter.exportImages(null, f.app.getLocalSettings(), f.app.getCurrentUser(), f.patient, f.app, true, frame, null);
		javax.swing.JDialog error = Fixture.showing(javax.swing.JDialog.class);
		String msg = (String) rxserver.StandIn.find(error.getContentPane(), javax.swing.JOptionPane.class).get(0).getMessage();
		// The error text must be the two resource messages joined by a newline.
		assertEquals(belsatec.res.img.ResImg.E_MAIL_SEND + "\n" + belsatec.res.img.ResImg.E_MAIL_FAILURE, msg);
		Fixture.answer("OK");
		// The temporary attachment must be removed after a failed send too.
		while (mail.exists())
			Thread.sleep(50);
	}

	/** An export burned to disc (the option shown with a burner) lands in the burner's folder as the disc's ISO image. */
	@Test(timeout = 60000)
	public void burnsExport() throws Exception {
		File drive = Files.createTempDirectory("burner").toFile();
		// Set before the Fixture is created, since the burn option is expected only when a burner
		// is present.
		System.setProperty("burner.dir", drive.getPath());
		Fixture f = new Fixture("X-3d");
		MainImageFrame frame = viewing(f);
		Thread user = new Thread(() -> {
			try {
				ExportDlg dlg = Fixture.showing(ExportDlg.class);
				javax.swing.SwingUtilities.invokeAndWait(() -> {
					// The option is clicked only when not yet selected, because a click toggles
					// it.
					for (javax.swing.AbstractButton b : rxserver.StandIn.find(dlg, javax.swing.AbstractButton.class))
						if (belsatec.res.img.ResImg.L_BURN_IMAGE_AND_VIEWER_TO_CD.equals(b.getText()) && !b.isSelected())
							b.doClick();
				});
				Fixture.answer("OK");
			} catch (Exception e) {
			}
		});
		user.start();
		ImgExporter.exportImages(null, f.app.getLocalSettings(), f.app.getCurrentUser(), f.patient, f.app, false, frame, null);
		// the disc: the ISO image of the export, under the volume name the export gives it
		File[] disc;
		// Polls until exactly one ISO file exists and is non-empty, so an empty file is not taken
		// as the finished disc.
		do {
			Thread.sleep(50);
			disc = drive.listFiles((dir, name) -> name.endsWith(".iso"));
		} while (disc.length != 1 || disc[0].length() == 0);
		// the burn's result is told
		Fixture.answer("OK");
	}

	/** The main image frame viewing a new image of the patient. */
	private static MainImageFrame viewing(Fixture f) throws Exception {
		// The width of 120 inserted here is what the processed export is checked against.
		f.insertImage(1, 120, 60);
		f.open();
		CDecodedImage cdimage = f.module().getImageContext().getImages(1).get(0);
		assertTrue(f.module().getFullSizedImage(cdimage));
		MainImageFrame frame = new MainImageFrame(f.app.getMainFrame(), f.app.getImagingProxy(), null, f.module(), f.app);
		frame.addImageToFrame(cdimage);
		return frame;
	}
}
