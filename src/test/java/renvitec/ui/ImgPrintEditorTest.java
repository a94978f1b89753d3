/*
 * Drives the image print dialog end to end: a Fixture inserts images and opens the module, and the
 * test then builds or reaches an ImgPrintEditor and prints to an in-memory page, to the PDF
 * printer through the system print dialog, or to a film folder. Each test checks the pixels or
 * files that come out. Every test loads the full-size image and asserts that the load worked
 * before printing. The film test also writes a settings file into StandIn's data folder and sets a
 * system property, which is state shared with other tests in the same JVM.
 */
package renvitec.ui;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import javax.swing.JTextArea;

import org.junit.Test;

import belsatec.ui.CephFilterDlg;

import renvitec.Fixture;
import rxserver.StandIn;

import ralradex.types.RxSettings;

import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.types.CDecodedImage;

public class ImgPrintEditorTest {

	/** The printed page holds the image scaled into its cell under the header, and the findings below. */
	@Test(timeout = 60000)
	public void printsImageAndFindings() throws Exception {
		Fixture f = new Fixture("X-6e");
		f.insertImage(1, 200, 100);
		f.open();
		CDecodedImage pan = f.module().getImageContext().getImages(1).get(0);
		// Loads the full-size pixels into pan; the assertion stops the test here when that load
		// fails.
		assertTrue(f.module().getFullSizedImage(pan));
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		images.add(pan);
		ImgPrintEditor dlg = new ImgPrintEditor(f.app.getMainFrame(), null, null, null, f.app.getImagingProxy(), null,
				f.app.getLocalSettings(), false, f.app, null, f.module().getImageContext(), null, null, f.patient,
				f.app.getCurrentUser(), images, null);
		// Adds the findings text area; the next line takes the first JTextArea of the content
		// pane, so another text area placed earlier would get the text instead.
		dlg.addRadiologicalFindingsToLayout();
		StandIn.find(dlg.getContentPane(), JTextArea.class).get(0).setText("caries 36");
		PageFormat pf = new PageFormat(); // 468 x 648 at 72, 72
		// A 612 by 792 page holds the default PageFormat, whose 468 by 648 imageable area starts
		// at 72, 72.
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		page.createGraphics().fillRect(0, 0, 612, 792); // white paper
		assertEquals(Printable.PAGE_EXISTS, dlg.print(page.createGraphics(), pf, 0));
		// Everything fits on one page, so page index 1 reports no page.
		assertEquals(Printable.NO_SUCH_PAGE, dlg.print(page.createGraphics(), pf, 1));
		// the image at 2.3 times in the cell between the header and the findings (the lowest fifth)
		assertEquals(0xffffff, page.getRGB(72 + 4 + 230, 72 + 164 + 115) & 0xffffff);
		assertEquals(0, page.getRGB(72 + 4 + 23, 72 + 164 + 23) & 0xffffff);
		// Counts the pixels that are not opaque white (-1) in the lowest 129 rows of the 648-high
		// area, where the findings text is drawn.
		int dark = 0;
		for (int y = 72 + 648 - 129; y < 72 + 648; y++)
			for (int x = 72; x < 540; x++)
				dark += page.getRGB(x, y) != -1 ? 1 : 0;
		assertTrue(dark > 0);
	}

	/**
	 * Print: two images on the page, a ceph image as its cell shows it (filtered) and a pan, through
	 * the print dialog to the PDF printer (CUPS), land as a PDF in ~/PDF.
	 */
	@Test(timeout = 120000)
	public void printsTwoImagesToPdfPrinter() throws Exception {
		Fixture f = new Fixture("X-6p");
		f.insertCeph();
		f.insertImage(1, 100, 200);
		f.open();
		CDecodedImage ceph = f.module().getImageContext().getImages(2).get(0);
		assertTrue(f.module().getFullSizedImage(ceph));
		MainImageFrame frame = new MainImageFrame(f.app.getMainFrame(), f.app.getImagingProxy(), null, null, f.app);
		frame.addImageToFrame(ceph);
		new CephFilterDlg(f.app.getMainFrame(), null, frame, new ImageView(ceph)).onOK();
		File folder = new File(System.getProperty("user.home"), "PDF");
		// Files already in the folder are remembered so that the new PDF can be told apart; a
		// missing folder counts as empty.
		List<String> before = folder.exists() ? List.of(folder.list()) : List.of();
		f.module().printCDImages(new LinkedList<CDecodedImage>(List.of(ceph, f.module().getImageContext().getImages(1).get(0))), false);
		ImgPrintEditor editor = Fixture.showing(ImgPrintEditor.class);
		// The click runs later on the event thread because it opens a modal print dialog, which
		// would otherwise block the test thread until closed.
		for (JButton b : StandIn.find(editor, JButton.class))
			if (b.getText().startsWith("Print"))
				SwingUtilities.invokeLater(b::doClick);
		JDialog service = null; // the print dialog that job.printDialog() shows
		// Polls up to 400 times with 50 ms between tries, 20 seconds in all, for a showing JDialog
		// other than the editor.
		for (int i = 0; i < 400 && service == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w != editor && w.isShowing())
					service = (JDialog) w;
		assertNotNull(service);
		for (JButton b : StandIn.find(service, JButton.class))
			if ("Print".equals(b.getText()))
				SwingUtilities.invokeLater(b::doClick);
		// Waits up to 600 times 100 ms, one minute, for one more file to appear in the folder.
		for (int i = 0; i < 600 && (!folder.exists() || folder.list().length == before.size()); i++)
			Thread.sleep(100);
		assertEquals(before.size() + 1, folder.list().length);
		// the page at 72 dpi: the ceph's soft tissue (40 unfiltered) right of its bone (200, the longest run of a row) is brightened
		File pdf = null;
		for (File file : folder.listFiles())
			if (!before.contains(file.getName()))
				pdf = file;
		File png = File.createTempFile("page", ".png");
		// The temporary file starts empty, so pdftoppm is run again every 100 ms until it has
		// written content, since the PDF may still be incomplete; the .png suffix is cut from the
		// output root because pdftoppm adds it itself.
		for (int i = 0; i < 100 && png.length() == 0; i++, Thread.sleep(100)) // once written in full
			new ProcessBuilder("pdftoppm", "-r", "72", "-gray", "-png", "-singlefile", pdf.getPath(),
					png.getPath().replace(".png", "")).start().waitFor();
		BufferedImage page = ImageIO.read(png);
		// Finds the longest run in any row of gray values within 7 of 200, taken as the ceph's
		// bone; boneX is where that run starts and bone is its length.
		int boneX = 0, boneY = 0, bone = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0, run = 0; x < page.getWidth(); x++) {
				run = Math.abs(page.getRaster().getSample(x, y, 0) - 200) < 8 ? run + 1 : 0;
				if (run > bone) {
					bone = run;
					boneX = x - run + 1;
					boneY = y;
				}
			}
		// Samples past the end of the run: a 300-pixel run starting at x 50 gives x 50 + 380 =
		// 430; a value above 60 means brighter than the unfiltered 40.
		assertTrue(page.getRaster().getSample(boneX + bone * 380 / 300, boneY, 0) > 60);
	}

	/** A DICOM film print lands in the film printer's folder as the page's image. */
	@Test(timeout = 60000)
	public void printsFilm() throws Exception {
		Fixture f = new Fixture("X-6f");
		f.insertImage(1, 200, 100);
		f.open();
		CDecodedImage pan = f.module().getImageContext().getImages(1).get(0);
		assertTrue(f.module().getFullSizedImage(pan));
		// Writes an entry with key 7 into the DICOM settings file in StandIn's folder, and the
		// next line sets global setting 171 to that key.
		Files.writeString(new File(StandIn.s_Dir, "dicomae.properties").toPath(), "7=FILM@localhost:104\n");
		RxSettings.setGS(171, "7");
		File printer = Files.createTempDirectory("film").toFile();
		// The film output goes to this fresh temporary folder, named by the film.dir property, so
		// that the files can be counted.
		System.setProperty("film.dir", printer.getPath());
		ImgPrintEditor dlg = new ImgPrintEditor(f.app.getMainFrame(), null, null, null, f.app.getImagingProxy(), null,
				f.app.getLocalSettings(), true, f.app, null, f.module().getImageContext(), null, null, f.patient,
				f.app.getCurrentUser(), new LinkedList<CDecodedImage>(List.of(pan)), null);
		// With the eighth constructor argument true, unlike the first test, OK writes the film
		// file; exactly one file must appear.
		dlg.onOK();
		File[] films = printer.listFiles();
		assertEquals(1, films.length);
		assertTrue(films[0].getName().startsWith("FILM_"));
		assertEquals(2828, ImageIO.read(films[0]).getHeight());
	}
}
