package renvitec.cam;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;

import org.junit.Test;

import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import renvitec.Fixture;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;

public class IntraCamQTDlgTest {

	/**
	 * The 2D module starts the camera program (IntraCamExe.jar, built by the build); the
	 * dental unit's freeze, save and OK reach it over RMI (SSL with the client's key store, whose
	 * password is not on the program's command line); the module then stores the saved frame as
	 * the patient's photo.
	 */
	@Test(timeout = 90000)
	public void capturedFrameIsStored() throws Exception {
		File tmp = Files.createTempDirectory("cam").toFile();
		System.setProperty("java.io.tmpdir", tmp.getPath() + File.separator);
		Fixture f = new Fixture("X-7c");
		f.open();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LocalSetting setting = new LocalSetting();
		setting.setIntValue(port);
		CLocalSettings.setSetting(44, setting);
		Thread capture = new Thread(f.module()::onCaptureCamThread);
		capture.start();
		IRMIEventListener camera = null;
		for (int i = 0; i < 300 && camera == null && capture.isAlive(); i++, Thread.sleep(100)) {
			try {
				camera = (IRMIEventListener) LocateRegistry.getRegistry("127.0.0.1", port, new RMISSLClientSocketFactory()).lookup("ROMEXIS_INTRACAM");
			} catch (Exception ex) {
			}
		}
		assertNotNull("no camera process", camera);
		String password = System.getProperty("javax.net.ssl.keyStorePassword");
		assertTrue(ProcessHandle.current().children().noneMatch(p -> p.info().commandLine().orElse("").contains(password)));
		Thread.sleep(2000); // the preview runs
		for (int type : new int[] { 19, 18, 21 }) {
			camera.eventReceived(null, type, 0, false);
			Thread.sleep(1000);
		}
		capture.join();
		CDecodedImage photo = f.module().getImageContext().getImages(4).get(0);
		assertEquals(640, photo.getWidth());
		assertEquals(1, f.app.getImagingProxy().getImageInfos(photo.getImageInfo()).size());
	}
}
