/*
 * Stores two 32-slice volumes for a new patient that overlap by 8 slices, stitches them through
 * StitchDialog and reads the new volume back from the server. A second test calls interpBIL
 * directly with values above the signed short range.
 */
package torrotor.module;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ralradex.res.RxText;
import rxserver.StandIn;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import belsatec.client.RxClient;
import torrotor.ui.StitchDialog;

/** Two stored volumes stitched one above the other into a third. */
public class StitchTest {

	@Test(timeout = 120000)
	public void twoVolumesJoinAtTheirOverlap() throws Exception {
		RxClient app = StandIn.loggedIn();
		Person person = new Person();
		person.setExternalID("S3D");
		person.setLastName("Stitch");
		CPatient patient = app.getResourceProxy().insertCPatient(new CPatient(person, null));
		// slices 0 .. 31 and 24 .. 55 of one volume, each slice of value 10 z
		for (int z0 : new int[] {0, 24}) {
			short[][] d = new short[32][16 * 16];
			for (int z = 0; z < 32; z++)
				Arrays.fill(d[z], (short) (10 * (z0 + z)));
			ImageInfo info = new ImageInfo();
			info.setImageType(5);
			info.setImageSubType(1);
			info.setPixelSize(200);
			CImage ci = new CImage(info, null);
			ci.setRawImage(new RawImage(16, 16, 32, d, null));
			app.getImagingProxy().insertImage(patient, null, ci, null, 0, false);
		}
		Img3DModule m = new Img3DModule();
		m.initModule(app);
		m.loadServices();
		m.createUI();
		JFrame f = new JFrame();
		f.add(m.getMainPanel());
		f.setSize(1000, 800);
		f.setVisible(true);
		m.setPatient(patient);
		// After setPatient, both stored volumes are listed.
		assertEquals(2, m.m_CTImages.size());
		// onStitch opens the modal StitchDialog, so it is queued with invokeLater while this
		// thread looks for the dialog.
		SwingUtilities.invokeLater(() -> m.onStitch(new LinkedList<Integer>(Arrays.asList(0, 1)), true));
		StitchDialog dlg = null;
		for (int i = 0; i < 200 && dlg == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof StitchDialog && w.isShowing())
					dlg = (StitchDialog) w;
		}
		for (JButton b : StandIn.find(dlg, JButton.class))
			if (RxText.L_OK.equals(b.getText()))
				SwingUtilities.invokeAndWait(b::doClick);
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		// Polls up to 10 s until a third image, the stitched one, appears for the patient.
		for (int i = 0; i < 200 && infos.size() < 3; i++) {
			Thread.sleep(50);
			infos = app.getImagingProxy().getImageInfos(filter(patient));
		}
		// 8 slices overlap
		RawImage r = app.getImagingProxy().getCImage(infos.getLast(), true, false).getRawImage();
		// 32 + 32 - 8 = 56 frames. Frame 40 comes only from the second volume (its slice 16),
		// holding 10 x 40 = 400.
		assertEquals(56, r.getNumFrames());
		assertEquals(400, r.getData16()[40][0]);
		f.dispose();
	}

	@Test
	public void interpolatesVoxelsAbove32767AsUnsigned() {
		// 2 x 2 x 2 voxels: the lower slice 30000, the upper 40000
		short[][] d = {new short[4], new short[4]};
		Arrays.fill(d[0], (short) 30000);
		// (short) 40000 is stored as -25536. Only an unsigned read gives the midpoint 35000; a
		// signed read would give (30000 - 25536) / 2 = 2232.
		Arrays.fill(d[1], (short) 40000);
		assertEquals(35000, StitchDialog.interpBIL(0.5, 0.5, 0.5, 2, d), 1e-6);
	}

	/**
	 * The filter sets only the patient ID, so it matches every image stored for that patient.
	 */
	private static ImageInfo filter(CPatient patient) {
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patient.getPersonID());
		return filter;
	}
}
