package torrotor.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;

import rxserver.StandIn;

import romexis_lib_imaging.typesg.Implant;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.res.ResImg3D;

/** A guide order for the planned implant saved to a file, or uploaded to an FTP server on this machine. */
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

	/** starts the order of one planned implant with the home folder and sends it with the option */
	private void order(File home, String option) throws Exception {
		order(home, option, true);
	}

	/** the same, with no implant planned when not planned */
	private void order(File home, String option, boolean planned) throws Exception {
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
		if (planned)
			m.m_VoxelCube.getCImage().addImplant(implant);
		else
			m.m_VoxelCube.getCImage().setImplants(new LinkedList<Implant>());
		SwingUtilities.invokeLater(() -> new GuideOrder(m, m.m_ImageController).onOK());
		click(option);
		click(ResImg3D.L_PROMODEL_ACCEPT);
	}

	private static void assertOrderZip(File dir) throws Exception {
		File[] zips = null;
		for (int i = 0; i < 400 && (zips == null || zips.length == 0); i++) {
			Thread.sleep(50);
			zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
		}
		try (ZipFile zip = new ZipFile(zips[0])) {
			List<String> names = Collections.list(zip.entries()).stream().map(e -> new File(e.getName()).getName())
					.collect(Collectors.toList());
			assertTrue(names.toString(), names.contains("OrderForm.txt"));
			assertTrue(names.toString(), names.contains("pisa_implants.txt"));
			assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith(".dcm")));
		}
	}

	@Test(timeout = 120000)
	public void orderSavedToFileHoldsFormImplantsAndVolume() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		order(home, "Save Order Information to a File");
		Thread.sleep(500);
		assertOrderZip(home);
	}

	@Test(timeout = 120000)
	public void orderWithoutImplantsSavedToFile() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		order(home, "Save Order Information to a File", false);
		// the note that there are no implants
		click("OK");
		Thread.sleep(500);
		assertOrderZip(home);
	}

	/** an FTP server on this machine, the order's, whose anonymous user has the folder as home, writing there when write */
	private static FtpServer ftpServer(File ftp, boolean write) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("localhost");
		lf.setPort(port);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(ftp.getPath());
		if (write)
			user.setAuthorities(Collections.singletonList(new WritePermission()));
		sf.getUserManager().save(user);
		FtpServer server = sf.createServer();
		server.start();
		System.setProperty("guideorder.ftp.host", "localhost");
		System.setProperty("guideorder.ftp.port", "" + port);
		return server;
	}

	/** whether a dialog of the title shows, waited for */
	private static boolean shows(String title) throws Exception {
		for (int i = 0; i < 400; i++, Thread.sleep(50))
			if (Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof Dialog
					&& title.equals(((Dialog) w).getTitle())))
				return true;
		return false;
	}

	@Test(timeout = 120000)
	public void orderUploadedByFtp() throws Exception {
		File ftp = Files.createTempDirectory("ftp").toFile();
		new File(ftp, "upload").mkdir();
		FtpServer server = ftpServer(ftp, true);
		try {
			order(Files.createTempDirectory("home").toFile(), ResImg3D.L_SEND_ONLINE);
			assertTrue(shows("Guide Order Data Sent Succesfully"));
			assertOrderZip(new File(ftp, "upload"));
		}
		finally {
			server.stop();
		}
	}

	/** An upload that the server refuses is reported as an error, not as a sent order. */
	@Test(timeout = 120000)
	public void refusedUploadIsReportedAsError() throws Exception {
		File ftp = Files.createTempDirectory("ftp").toFile();
		new File(ftp, "upload").mkdir();
		FtpServer server = ftpServer(ftp, false);
		try {
			order(Files.createTempDirectory("home").toFile(), ResImg3D.L_SEND_ONLINE);
			assertTrue(shows(ResImg3D.MSG_ERROR_SENDING_DATA));
		}
		finally {
			server.stop();
		}
	}
}
