/*
 * Round-trips DICOM files through DcmImage: each test builds an attribute list with PixelMed,
 * writes it to a temporary file together with 16-bit pixel data, reads it back, and checks the
 * patient, image info and pixels that DcmImage derives. saveImage is exercised for a 2D image and
 * for a volume written either as slices or as one multi-frame file. The last test checks how a CT
 * rescale intercept is folded into the stored values.
 */
package romexis_lib_dicom.service;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;

public class DcmImageTest {

	private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
		// putNewAttribute chooses the value representation from the tag's dictionary entry, and a
		// single string value is added.
		list.putNewAttribute(tag).addValue(value);
	}

	/** The list with these 16-bit pixels, written to a temporary DICOM file. */
	private static File write(AttributeList list, short[] pixels) throws Exception {
		// Pixel data goes in as OW, 16-bit words, to match the BitsAllocated of 16 that every list
		// sets.
		OtherWordAttribute px = new OtherWordAttribute(TagFromName.PixelData);
		px.setValues(pixels);
		list.put(px);
		// File meta information is added first because the file is written with a meta header in
		// explicit VR little endian; TEST is passed as the source application entity title.
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		File file = File.createTempFile("dcm", ".dcm");
		file.deleteOnExit();
		// Both flags are true: the file is written with the meta header and through a buffered
		// stream.
		list.write(file.getPath(), TransferSyntax.ExplicitVRLittleEndian, true, true);
		return file;
	}

	@Test
	public void readsPatientHeaderAndPixels() throws Exception {
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, SOPClass.SecondaryCaptureImageStorage);
		put(list, TagFromName.SOPInstanceUID, "1.2.3.4");
		put(list, TagFromName.PatientName, "Doe^Jane");
		put(list, TagFromName.PatientID, "P-17");
		put(list, TagFromName.PatientBirthDate, "19800102");
		put(list, TagFromName.Modality, "IO");
		put(list, TagFromName.ContentDate, "20240305");
		put(list, TagFromName.ContentTime, "101530.25");
		put(list, TagFromName.PixelSpacing, "0.02");
		put(list, TagFromName.Rows, "2");
		put(list, TagFromName.Columns, "3");
		put(list, TagFromName.SamplesPerPixel, "1");
		put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		put(list, TagFromName.BitsAllocated, "16");
		put(list, TagFromName.BitsStored, "12");
		put(list, TagFromName.HighBit, "11");
		put(list, TagFromName.PixelRepresentation, "0");
		// Six values for 2 rows by 3 columns, all within the 12 stored bits, with 4095 the
		// largest.
		File file = write(list, new short[] {0, 100, 200, 300, 4000, 4095});

		// The true argument reads the header only, which is why getOrigImage is null below.
		DcmImage header = new DcmImage(true);
		header.loadFile(file);
		CPatient cpatient = header.getPatient();
		assertEquals("Doe", cpatient.getLastName());
		assertEquals("Jane", cpatient.getFirstName());
		assertEquals("P-17", cpatient.getExternalID());
		assertEquals(19800102, cpatient.getBirthDateAsInt());
		ImageInfo info = header.getCDImage().getImageInfo();
		assertEquals(3, info.getImageType());
		assertEquals(20240305, info.getImageDate());
		// Content time 10:15:30.25 becomes 101530250, that is hhmmss followed by three digits of
		// milliseconds.
		assertEquals(101530250, info.getImageTime());
		// A pixel spacing of 0.02 mm comes out as 20, the value times 1000.
		assertEquals(20, info.getPixelSize());
		assertEquals("1.2.3.4", header.getCDImage().getCImage().getStringAttrib(3));
		assertNull(header.getCDImage().getOrigImage());

		DcmImage full = new DcmImage();
		full.loadFile(file);
		// getPixels reads row by row, so the array follows the DICOM pixel order.
		int[] pixels = full.getCDImage().getOrigImage().getRaster().getPixels(0, 0, 3, 2, (int[]) null);
		assertArrayEquals(new int[] {0, 100, 200, 300, 4000, 4095}, pixels);
		// 16 follows BitsAllocated, not the 12 stored bits.
		assertEquals(16, full.getCDImage().getBitsPerPixel());

		// written back as a 2D image and read again
		DcmImage.saveImage("TEST", cpatient, full.getCDImage(), false, false, null, file.getPath(), null,
				false, false, null, null);
		DcmImage again = new DcmImage();
		again.loadFile(file);
		assertEquals("Jane", again.getPatient().getFirstName());
		assertEquals("IO", again.getCDImage().getCImage().getStringAttrib(6));
		assertArrayEquals(pixels, again.getCDImage().getOrigImage().getRaster().getPixels(0, 0, 3, 2, (int[]) null));
	}

	@Test
	public void volumeWrittenAsSlicesOrOneFileReadsBack() throws Exception {
		// Three frames of 2 by 2 pixels, with 1000 in the first frame and 3000 in the last.
		short[][] data = { {1000, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 3000} };
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(2, 2, 3, data, null));
		// The 0.2 given to attribute 15 reappears below as the z coordinate of the second slice.
		cimage.replaceAttribute(15, 0.2);
		File dir = Files.createTempDirectory("vol").toFile();
		String path = new File(dir, "vol.dcm").getPath();

		// With the fifth argument false, the volume is split into one file per frame, named from
		// the path with a four-digit number starting at 0001, so frame index 1 lands in
		// vol_0002.dcm.
		LinkedList<String> slices = DcmImage.saveImage("TEST", null, new CDecodedImage(cimage), true, false,
				null, path, null, false, false, 1, false, null, null);
		assertEquals(3, slices.size());
		assertEquals(new File(dir, "vol_0002.dcm").getPath(), slices.get(1));
		DcmImage slice = new DcmImage();
		slice.loadFile(new File(slices.get(1)));
		// A slice of image type 5 is written with modality CT.
		assertEquals("CT", slice.getCDImage().getCImage().getStringAttrib(6));
		assertEquals(0.2, slice.getCDImage().getZCoord(), 1e-9);
		assertArrayEquals(new int[] {4, 5, 6, 7},
				slice.getCDImage().getOrigImage().getRaster().getPixels(0, 0, 2, 2, (int[]) null));

		// With the fifth argument true, the whole volume goes into the file at path itself, which
		// the returned list names first.
		LinkedList<String> one = DcmImage.saveImage("TEST", null, new CDecodedImage(cimage), true, true,
				null, path, null, false, false, 1, false, null, null);
		assertEquals(path, one.getFirst());
		DcmImage volume = new DcmImage();
		volume.loadFile(new File(path));
		RawImage raw = volume.getCDImage().getCImage().getRawImage();
		assertEquals(3, raw.getNumFrames());
		assertArrayEquals(data[2], raw.getData16()[2]);
		assertTrue(volume.getCDImage().getCImage().is3dVolume());
	}

	@Test
	public void ctVolumeWithInterceptMinus1024IsKeptAsCtPlus1000() throws Exception {
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, SOPClass.CTImageStorage);
		put(list, TagFromName.SOPInstanceUID, "1.2.3.5");
		put(list, TagFromName.Modality, "CT");
		put(list, TagFromName.NumberOfFrames, "2");
		put(list, TagFromName.Rows, "1");
		put(list, TagFromName.Columns, "2");
		put(list, TagFromName.SamplesPerPixel, "1");
		put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		put(list, TagFromName.BitsAllocated, "16");
		put(list, TagFromName.BitsStored, "16");
		put(list, TagFromName.HighBit, "15");
		put(list, TagFromName.PixelRepresentation, "0");
		put(list, TagFromName.RescaleIntercept, "-1024");
		File file = write(list, new short[] {24, 1024, 1124, 3024}); // CT numbers -1000, 0, 100 and 2000

		DcmImage volume = new DcmImage();
		volume.loadFile(file);
		// Each stored value minus 1024 plus 1000: 24 gives 0, 1024 gives 1000, 1124 gives 1100 and
		// 3024 gives 3000, split into the two one-by-two frames data[0] and data[1].
		short[][] data = volume.getCDImage().getCImage().getRawImage().getData16();
		assertArrayEquals(new short[] {0, 1000}, data[0]);
		assertArrayEquals(new short[] {1100, 3000}, data[1]);
	}
}
