package renvitec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import belsatec.client.RxClient;
import rxserver.StandIn;

import renvitec.module.XRayModule;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/** The 2D tests' setting: the client on the server stand-in with a patient of its own. */
public class Fixture {
	public final RxClient app;
	public final CPatient patient;

	public Fixture(String patientID) throws Exception {
		app = StandIn.loggedIn();
		Person person = new Person();
		person.setExternalID(patientID);
		person.setFirstName("Test");
		person.setLastName(patientID);
		patient = app.getResourceProxy().insertCPatient(new CPatient(person, null));
	}

	public XRayModule module() {
		return XRayModule.m_Instance;
	}

	/** Opens the patient and waits for the 2D module to load the images. */
	public void open() throws Exception {
		app.setActivePatient(patient);
		for (int i = 0; i < 200 && (module().getImageContext() == null || !module().getImageContext().imagesLoaded()); i++)
			Thread.sleep(50);
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Answers the next modal dialogs in turn (each within 20 s): clicks the button with the text,
	 * on the event thread, and waits for that dialog to close.
	 */
	public static void answer(final String... buttonTexts) {
		Thread t = new Thread(() -> {
			try {
				for (String text : buttonTexts) {
					javax.swing.JDialog dialog = null;
					for (int i = 0; i < 400 && dialog == null; i++) {
						Thread.sleep(50);
						for (java.awt.Window w : java.awt.Window.getWindows())
							if (w instanceof javax.swing.JDialog && w.isShowing())
								for (javax.swing.JButton b : StandIn.find((javax.swing.JDialog) w, javax.swing.JButton.class))
									if (dialog == null && text.equals(b.getText())) {
										dialog = (javax.swing.JDialog) w;
										javax.swing.SwingUtilities.invokeLater(b::doClick);
									}
					}
					while (dialog != null && dialog.isShowing())
						Thread.sleep(50);
				}
			}
			catch (InterruptedException e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Waits (up to 20 s) for a shown window of the type. */
	public static <T extends java.awt.Window> T showing(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 400; i++, Thread.sleep(50))
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
		throw new AssertionError(type.getName());
	}

	/** Waits (up to 5 s) for an option pane in a shown window; null when none shows. */
	public static javax.swing.JOptionPane showingPane() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && !StandIn.find(w, javax.swing.JOptionPane.class).isEmpty())
					return StandIn.find(w, javax.swing.JOptionPane.class).get(0);
		}
		return null;
	}

	/** Writes the image as a DICOM file of the type for the patient and imports it into the 2D module (no dialog). */
	public static boolean importAsDicom(CPatient patient, BufferedImage image, int type) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
		CDecodedImage src = new CDecodedImage(info, null);
		src.setImage(image);
		File dcm = File.createTempFile("imp", ".dcm");
		DcmImage.saveImage("TEST", patient, src, false, false, null, dcm.getPath(), null, false, false, null, null);
		return XRayModule.m_Instance.importImage("Import", dcm, true, new ImageInfo(), false, -1, null, -1, false, false, false, null);
	}

	/** A w x h gray PNG with a white square, as bytes. */
	public static byte[] png(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		return ImageTools.getImageAsByteArr(image, "png");
	}

	/**
	 * Stores a 400 x 100 ceph image for the patient: bone (200) to x 300, a dark ramp to x 340,
	 * the soft tissue (40) beyond.
	 */
	public CImage insertCeph() throws Exception {
		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 100; y++)
				image.getRaster().setSample(x, y, 0, x < 300 ? 200 : x < 340 ? 200 - (x - 300) * 4 : 40);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		byte[] png = ImageTools.getImageAsByteArr(image, "png");
		return app.getImagingProxy().insertImage(patient, null, new CImage(info, png), png, 0, false);
	}

	/** Stores a PNG image of the type for the patient on the server. */
	public CImage insertImage(int type, int w, int h) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
		info.setImageFormat("png");
		byte[] data = png(w, h);
		return app.getImagingProxy().insertImage(patient, null, new CImage(info, data), data, 0, false);
	}
}
