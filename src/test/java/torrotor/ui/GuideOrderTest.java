package torrotor.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import rxserver.StandIn;

import romexis_lib_imaging.typesg.Implant;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.res.ResImg3D;

/** A guide order for the planned implant saved to a file (the FTP upload needs a served FTP server). */
public class GuideOrderTest {

	private JFrame m_Frame = new JFrame();

	@After
	public void tearDown() {
		m_Frame.dispose();
	}

	/** clicks the showing button of the text, waited for */
	private static void click(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				for (AbstractButton b : StandIn.find(w, AbstractButton.class))
					if (b.isShowing() && text.equals(b.getText())) {
						SwingUtilities.invokeLater(b::doClick);
						return;
					}
			Thread.sleep(50);
		}
		throw new AssertionError(text);
	}

	@Test(timeout = 120000)
	public void orderSavedToFileHoldsFormImplantsAndVolume() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// the order's work folders are named after the temporary folder with its separator
		System.setProperty("java.io.tmpdir", home.getPath() + File.separator);
		Img3DModule m = PanoramicUITest.module(new short[64][64 * 64], 200, m_Frame);
		Person person = new Person();
		person.setExternalID("G3D");
		person.setLastName("Guide");
		m.m_CPatient = m.m_App.getResourceProxy().insertCPatient(new CPatient(person, null));
		m.setUser(m.m_App.getCurrentUser());
		Implant implant = new Implant();
		implant.setApicalX(32);
		implant.setApicalY(32);
		implant.setApicalZ(20);
		implant.setOcclusalX(32);
		implant.setOcclusalY(32);
		implant.setOcclusalZ(40);
		m.m_VoxelCube.getCImage().addImplant(implant);
		SwingUtilities.invokeLater(() -> new GuideOrder(m, m.m_ImageController).onOK());
		click("Save Order Information to a File");
		click(ResImg3D.L_PROMODEL_ACCEPT);
		File[] zips = null;
		for (int i = 0; i < 400 && (zips == null || zips.length == 0); i++) {
			Thread.sleep(50);
			zips = home.listFiles((d, n) -> n.endsWith(".zip"));
		}
		Thread.sleep(500);
		try (ZipFile zip = new ZipFile(zips[0])) {
			List<String> names = Collections.list(zip.entries()).stream().map(e -> new File(e.getName()).getName())
					.collect(Collectors.toList());
			assertTrue(names.toString(), names.contains("OrderForm.txt"));
			assertTrue(names.toString(), names.contains("pisa_implants.txt"));
			assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith(".dcm")));
		}
	}
}
