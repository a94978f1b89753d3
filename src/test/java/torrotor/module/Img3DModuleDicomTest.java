package torrotor.module;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.ProgressMonitor;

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

import romexis_lib_imaging.types.RawImage;

public class Img3DModuleDicomTest {

	@Test
	public void multiFrameVolumeIsReadWithTheInterceptShift() throws Exception {
		int w = 4, h = 3, n = 5;
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, SOPClass.CTImageStorage);
		put(list, TagFromName.SOPInstanceUID, "1.2.3.4");
		put(list, TagFromName.Columns, "" + w);
		put(list, TagFromName.Rows, "" + h);
		put(list, TagFromName.NumberOfFrames, "" + n);
		put(list, TagFromName.BitsAllocated, "16");
		put(list, TagFromName.BitsStored, "16");
		put(list, TagFromName.SamplesPerPixel, "1");
		put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		put(list, TagFromName.RescaleIntercept, "0");
		short[] px = new short[w * h * n];
		for (int i = 0; i < px.length; i++) {
			px[i] = (short) i;
		}
		OtherWordAttribute pd = new OtherWordAttribute(TagFromName.PixelData);
		pd.setValues(px);
		list.put(pd);
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		File f = File.createTempFile("vol", ".dcm");
		f.deleteOnExit();
		list.write(f, TransferSyntax.ExplicitVRLittleEndian, true, true);

		Img3DModule m = new Img3DModule();
		m.m_ProgressMonitor = new ProgressMonitor(null, "", "", 0, 100);
		RawImage r = m.readDicomFile(f);
		assertEquals(w, r.getWidth());
		assertEquals(h, r.getHeight());
		assertEquals(n, r.getNumFrames());
		// frame 2, pixel 5: stored 2 * 12 + 5, intercept 0 shifts by 1000
		assertEquals(1029, r.getData16()[2][5]);
	}

	private static void put(AttributeList list, AttributeTag tag, String v) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(v);
		list.put(a);
	}
}
