package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import belsatec.client.RxClient;
import rxserver.StandIn;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import torrotor.panoramic.OrthoSlicePanel;
import torrotor.ui.VolumePreview;

public class Img3DModuleTest {

	/** A volume stored on the server is listed, opened, and shown in the Explorer's slices. */
	@Test(timeout = 120000)
	public void opensVolumeFromServerInExplorer() throws Exception {
		RxClient app = StandIn.loggedIn();
		CPatient patient = patientWithVolume(app, "P3D");
		int n = 32;

		Img3DModule m = new Img3DModule();
		m.initModule(app);
		m.loadServices();
		m.createUI();
		JFrame f = new JFrame();
		f.add(m.getMainPanel());
		f.setSize(1200, 800);
		f.setVisible(true);
		m.setPatient(patient);
		assertEquals(1, m.m_CTImages.size());
		m.onViewImage();
		for (int i = 0; i < 200 && m.m_VoxelCube.getCImage() == null; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(n, m.m_VoxelCube.getSizeZ());
		assertEquals(0.2, m.m_VoxelCube.getPixelSizeMM(), 1e-9);
		OrthoSlicePanel panel = StandIn.find(f.getContentPane(), OrthoSlicePanel.class).get(0);
		// the panels take their slice from the controller once it has the volume
		for (int i = 0; i < 100 && (panel.getImage().getRGB(16, 16) & 255) < 200; i++)
			Thread.sleep(50);
		BufferedImage slice = panel.getImage();
		assertTrue((slice.getRGB(16, 16) & 255) > 200);
		assertEquals(0, slice.getRGB(1, 1) & 255);
		f.dispose();
	}

	/** A new patient with a 32^3 volume (a sphere) stored on the server. */
	static CPatient patientWithVolume(RxClient app, String id) throws Exception {
		Person person = new Person();
		person.setExternalID(id);
		person.setLastName("Volume");
		CPatient patient = app.getResourceProxy().insertCPatient(new CPatient(person, null));
		int n = 32;
		short[][] d = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				d[z][i] = (short) (Math.hypot(Math.hypot(i % n - 16, i / n - 16), z - 16) < 10 ? 3000 : 0);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(200);
		CImage ci = new CImage(info, null);
		ci.setRawImage(new RawImage(n, n, n, d, null));
		app.getImagingProxy().insertImage(patient, null, ci, null, 0, false);
		return patient;
	}

	/** A double-click on a row of the Volumes tab opens that volume in the client's 3D module. */
	@Test(timeout = 120000)
	public void doubleClickInVolumesTabOpensVolume() throws Exception {
		RxClient app = StandIn.loggedIn();
		CPatient patient = patientWithVolume(app, "P3D-2");
		Img3DModule m = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		SwingUtilities.invokeAndWait(() -> {
			app.getMainFrame().setVisible(true);
			app.setActivePatient(patient);
			app.selectModule(m, true);
		});
		JTable table = StandIn.find(m, JTable.class).stream().filter(t -> t.getModel() instanceof VolumePreview.VolumeTableModel)
				.findFirst().get();
		assertEquals(1, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		});
		for (int i = 0; i < 200 && m.m_VoxelCube.getCImage() == null; i++)
			Thread.sleep(50);
		assertEquals(32, m.m_VoxelCube.getSizeZ());
		SwingUtilities.invokeAndWait(() -> app.getMainFrame().dispose());
	}

	/** A 16-bit multi-frame DICOM file is read frame by frame, shifted by 1000 for intercept 0. */
	@Test
	public void readsMultiFrameDicomVolume() throws Exception {
		int w = 4, h = 3, n = 5;
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, SOPClass.CTImageStorage);
		put(list, TagFromName.SOPInstanceUID, "1.2.3.4");
		put(list, TagFromName.Columns, "" + w);
		put(list, TagFromName.Rows, "" + h);
		put(list, TagFromName.NumberOfFrames, "" + n);
		put(list, TagFromName.BitsAllocated, "16");
		put(list, TagFromName.RescaleIntercept, "0");
		short[] px = new short[w * h * n];
		for (int i = 0; i < px.length; i++)
			px[i] = (short) i;
		OtherWordAttribute pd = new OtherWordAttribute(TagFromName.PixelData);
		pd.setValues(px);
		list.put(pd);
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		File file = File.createTempFile("vol", ".dcm");
		file.deleteOnExit();
		list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);

		Img3DModule m = new Img3DModule();
		m.m_ProgressMonitor = new ProgressMonitor(null, "", "", 0, 100);
		RawImage r = m.readDicomFile(file);
		assertEquals(n, r.getNumFrames());
		// frame 2, pixel 5: stored 2 * 12 + 5
		assertEquals(1029, r.getData16()[2][5]);
	}

	private static void put(AttributeList list, AttributeTag tag, String v) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(v);
		list.put(a);
	}
}
