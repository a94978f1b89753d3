package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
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
import belsatec.ui.ImageParamDlg;
import rxserver.StandIn;

import romexis_lib_dicom.service.DcmImage;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import torrotor.panoramic.OrthoSlicePanel;

public class Img3DModuleTest {

	/** A volume stored on the server is listed, opened, and shown in the Explorer's slices. */
	@Test(timeout = 120000)
	public void opensVolumeFromServerInExplorer() throws Exception {
		RxClient app = StandIn.loggedIn();
		CPatient patient = patient(app, "P3D", "Volume");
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

		JFrame f = new JFrame();
		Img3DModule m = shown(app, patient, f);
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

	/** A 40-frame CT imported through the file chooser and the import dialog opens as a volume and is stored as one. */
	@Test(timeout = 120000)
	public void importsMultiFrameDicomAsVolume() throws Exception {
		RxClient app = StandIn.loggedIn();
		CPatient patient = patient(app, "PMF", "Import");
		short[][] d = new short[40][32 * 32];
		for (int z = 0; z < 40; z++)
			d[z][z] = (short) (1000 + z);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage ci = new CImage(info, null);
		ci.setRawImage(new RawImage(32, 32, 40, d, null));
		File file = File.createTempFile("ct40", ".dcm");
		file.deleteOnExit();
		DcmImage.saveImage("TEST", patient, new CDecodedImage(ci), false, true, null, file.getPath(), null, false, false, null, null);

		JFrame f = new JFrame();
		Img3DModule m = shown(app, patient, f);
		Method importMF = Img3DModule.class.getDeclaredMethod("onImportDicomImageMF");
		importMF.setAccessible(true);
		SwingUtilities.invokeLater(() -> {
			try {
				importMF.invoke(m);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JFileChooser chooser = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// the user takes the first image type offered
		ImageParamDlg dlg = showing(ImageParamDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			StandIn.find(dlg, JRadioButton.class).get(0).doClick();
			dlg.onOK();
		});
		for (int i = 0; i < 200 && (m.m_VoxelCube.getCImage() == null || m.m_VoxelCube.getSizeZ() != 40); i++)
			Thread.sleep(50);
		assertEquals(40, m.m_VoxelCube.getSizeZ());
		assertEquals(1039, m.m_VoxelCube.getCImage().getRawImage().getData16()[39][39]);
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patient.getPersonID());
		ImageInfo stored = app.getImagingProxy().getImageInfos(filter).getFirst();
		assertEquals(5, stored.getImageType());
		assertEquals(40, app.getImagingProxy().getCImage(stored, true, false).getRawImage().getNumFrames());
		f.dispose();
	}

	private static CPatient patient(RxClient app, String id, String name) throws Exception {
		Person person = new Person();
		person.setExternalID(id);
		person.setLastName(name);
		return app.getResourceProxy().insertCPatient(new CPatient(person, null));
	}

	/** the module as the client builds it, shown in the frame with the patient's volumes */
	private static Img3DModule shown(RxClient app, CPatient patient, JFrame f) throws Exception {
		Img3DModule m = new Img3DModule();
		m.initModule(app);
		m.loadServices();
		m.createUI();
		f.add(m.getMainPanel());
		f.setSize(1200, 800);
		f.setVisible(true);
		m.setPatient(patient);
		return m;
	}

	/** the showing window, or the one holding the component, of the type, waited for */
	private static <T> T showing(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
				if (w.isShowing() && !StandIn.find(w, type).isEmpty())
					return StandIn.find(w, type).get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError(type);
	}

	private static void put(AttributeList list, AttributeTag tag, String v) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(v);
		list.put(a);
	}
}
