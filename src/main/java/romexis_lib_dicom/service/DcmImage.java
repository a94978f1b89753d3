/*
 * Converts between DICOM files and the imaging types. loadFile reads one file with PixelMed into a
 * CPatient and a CDecodedImage with its attributes and pixels. saveImage builds an attribute list
 * from a CDecodedImage and writes one file for a 2D image, or one or more files for a volume,
 * using the helpers put, gray, putPixels and write. getCDImage and getPatient return null until
 * loadFile has run.
 */
package romexis_lib_dicom.service;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.display.SourceImage;

import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * A DICOM image file read into a decoded image and its patient, and images written as DICOM
 * files. Image attributes kept: 3 SOP instance UID, 4 study instance UID, 5 accession number,
 * 6 modality, 15 pixel spacing (mm), 16 series instance UID, 17 image position "x\y\z",
 * 180 window width, 181 window center. Volume samples are kept as CT numbers + 1000.
 */
public class DcmImage {
	/** The monitor a new DcmImage reports its reading to. */
	public static ProgressMonitor m_ProgressMonitor;
	/** Whether loadFile ends with a garbage collection. */
	public boolean m_DoGarbaceCollection = true;

	/** Image types 1 panoramic, 2 cephalometric, 3 intraoral, 4 photo, 5 CT and their modalities. */
	private static final String[] MODALITIES = { "OT", "PX", "DX", "IO", "XC", "CT" };

	private boolean m_OnlyHeader;
	/**
	 * The monitor is copied from the static field when the object is built, so setting
	 * m_ProgressMonitor later affects only new instances.
	 */
	private ProgressMonitor m_Monitor = m_ProgressMonitor;
	private CDecodedImage m_CDImage;
	private CPatient m_Patient;

	public DcmImage() {
		this(false);
	}

	/** With onlyHeader the pixel data is not read. */
	public DcmImage(boolean onlyHeader) {
		m_OnlyHeader = onlyHeader;
	}

	public void setProgressMonitor(ProgressMonitor monitor) { m_Monitor = monitor; }
	public CDecodedImage getCDImage() { return m_CDImage; }
	public CPatient getPatient() { return m_Patient; }
	public void setPatient(CPatient cpatient) { m_Patient = cpatient; }

	/**
	 * Reads the file: the patient from its patient module, the image info and attributes from its
	 * header and, unless only the header is wanted, the pixels: a multi-frame 16-bit file into
	 * the image's raw image, anything else into the original image.
	 */
	public void loadFile(File file) throws IOException, DicomException {
		AttributeList list = new AttributeList();
		// With onlyHeader, reading stops at the pixel data tag, so no pixel attribute is in the
		// list and the pixel branch below is skipped.
		try (DicomInputStream in = new DicomInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			if (m_OnlyHeader)
				list.read(in, TagFromName.PixelData);
			else
				list.read(in);
		}
		// PixelMed reads a file that holds no DICOM (a JPEG, a text) as an empty list
		if (list.isEmpty())
			throw new DicomException("No DICOM data in " + file);
		// Half of the progress is reported once the file is read; nothing later in loadFile
		// reports more.
		if (m_Monitor != null)
			m_Monitor.setProgress(50);

		Person person = new Person();
		// Name parts are split on ^: "Doe^John" gives last name Doe and first name John, and a
		// single part leaves the first name empty.
		String[] name = string(list, TagFromName.PatientName).split("\\^");
		person.setLastName(name[0]);
		person.setFirstName(name.length > 1 ? name[1] : "");
		person.setExternalID(string(list, TagFromName.PatientID));
		person.setGender(string(list, TagFromName.PatientSex));
		// toInt turns "19800512" into 19800512 and turns an empty or non-numeric date into 0.
		person.setDateOfBirth(toInt(string(list, TagFromName.PatientBirthDate)));
		m_Patient = new CPatient(person, null);

		String modality = string(list, TagFromName.Modality);
		// A missing frame count gives one frame, and a missing BitsAllocated gives 0, which keeps
		// the file out of the 16-bit volume branch.
		int frames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
		int bits = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("dcm");
		// Starting at 1 means that OT and any unlisted modality set no image type here.
		for (int type = 1; type < MODALITIES.length; type++) {
			if (MODALITIES[type].equals(modality))
				info.setImageType(type);
		}
		// Only a multi-frame CT is marked with subtype 1.
		if (modality.equals("CT") && frames > 1)
			info.setImageSubType(1);
		String date = string(list, TagFromName.ContentDate);
		String time = string(list, TagFromName.ContentTime);
		// The content date and time are used when the content date is present, else the study date
		// and time.
		if (date.isEmpty()) {
			date = string(list, TagFromName.StudyDate);
			time = string(list, TagFromName.StudyTime);
		}
		info.setImageDate(toInt(date));
		// hhmmss.frac to hhmmss and milliseconds
		info.setImageTime(time.matches("\\d{6}(\\.\\d*)?") ? (int) Math.round(Double.parseDouble(time) * 1000) : 0);
		// The bit depth is BitsStored, falling back to BitsAllocated.
		info.setBitDepth(Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsStored, bits));
		// Only the first spacing value is taken. PixelSpacing wins, and ImagerPixelSpacing is the
		// fallback.
		double spacing = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.PixelSpacing, 0);
		if (spacing == 0)
			spacing = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ImagerPixelSpacing, 0);
		// Spacing in mm is kept in thousandths, so 0.125 mm gives 125.
		info.setPixelSize((int) Math.round(spacing * 1000));

		CImage cimage = new CImage(info, null);
		attrib(cimage, 3, list, TagFromName.SOPInstanceUID);
		attrib(cimage, 4, list, TagFromName.StudyInstanceUID);
		attrib(cimage, 5, list, TagFromName.AccessionNumber);
		attrib(cimage, 6, list, TagFromName.Modality);
		attrib(cimage, 16, list, TagFromName.SeriesInstanceUID);
		// The position is kept as its backslash-joined values, and only when present.
		String pos = Attribute.getDelimitedStringValuesOrNull(list, TagFromName.ImagePositionPatient);
		if (pos != null)
			cimage.replaceAttribute(17, pos);
		if (spacing > 0)
			cimage.replaceAttribute(15, spacing);
		// Window values are truncated to int and stored only when the width is positive; the
		// center is then read with 0 as its default.
		int width = (int) Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowWidth, 0);
		if (width > 0) {
			cimage.replaceAttribute(180, width);
			cimage.replaceAttribute(181, (int) Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowCenter, 0));
		}
		// The decoded image wraps the CImage before any pixels are attached, so a header-only read
		// still yields it.
		m_CDImage = new CDecodedImage(cimage);

		if (!m_OnlyHeader) {
			// Only multi-frame 16-bit data becomes a raw volume. Single frames and 8-bit data,
			// colour included, go through PixelMed's SourceImage.
			if (frames > 1 && bits == 16) {
				short[] data = list.get(TagFromName.PixelData).getShortValues();
				// a CT with another rescale intercept than -1000: shift its samples as volumes are kept
				double intercept = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1000);
				if (modality.equals("CT") && intercept != -1000) {
					// An intercept of -1024 gives a shift of -24, so a stored 1024 becomes 1000,
					// which is CT number 0 in the kept scale. Results below 0 are clamped to 0.
					int shift = (int) Math.round(intercept + 1000);
					for (int i = 0; i < data.length; i++)
						data[i] = (short) Math.max(0, data[i] + shift);
				}
				RawImage raw = new RawImage(Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0),
						Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0), frames, data, file.getPath());
				// Samples are read unsigned through & 0xffff, so min and max span 0 to 65535.
				int min = 0xffff, max = 0;
				for (short v : data) {
					min = Math.min(min, v & 0xffff);
					max = Math.max(max, v & 0xffff);
				}
				raw.setMinValue(min);
				raw.setMaxValue(max);
				cimage.setRawImage(raw);
			} else {
				BufferedImage image = new SourceImage(list).getBufferedImage(0);
				// PixelMed's grey colour model is drawn through the linear-to-sRGB curve (brighter): the
				// same samples go into a standard grey image, as a grey PNG reads, drawn at its values
				if (image.getRaster().getNumBands() == 1) {
					BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), image.getColorModel()
							.getPixelSize() > 8 ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
					// setData copies the samples unchanged. More than 8 bits per pixel selects a
					// 16-bit grey image, otherwise an 8-bit one.
					gray.setData(image.getRaster());
					image = gray;
				}
				m_CDImage.setImage(image, false);
			}
			if (m_DoGarbaceCollection)
				System.gc();
		}
	}

	/**
	 * Writes without anonymizing and, for a volume not written as Enhanced CT, one frame per file.
	 */
	public static LinkedList<String> saveImage(String aeTitle, CPatient cpatient, CDecodedImage cdimage,
			boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
			boolean drawAnnotations, boolean sendVOI_LUT, String[] forcedSOPClasses, String[] forcedModalities)
			throws DicomException, IOException {
		return saveImage(aeTitle, cpatient, cdimage, useProcessedImage, enhancedCT, cstudy, path, monitor,
				drawAnnotations, false, 1, sendVOI_LUT, forcedSOPClasses, forcedModalities);
	}

	/**
	 * Writes the image as DICOM. A volume (the image's raw image) goes into one Enhanced CT file
	 * with enhancedCT, else into CT files of framesPerFile frames each, numbered after path
	 * ("a.dcm" gives a_0001.dcm ..., "a_" gives a_0001.dcm ...). A 2D image is written from its
	 * original image, or with useProcessedImage from its display image, with drawAnnotations the
	 * annotations drawn on it. The first entry of forcedSOPClasses and forcedModalities, when
	 * given, replaces the SOP class and modality. Returns the files written.
	 */
	public static LinkedList<String> saveImage(String aeTitle, CPatient cpatient, CDecodedImage cdimage,
			boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
			boolean drawAnnotations, boolean anonymize, int framesPerFile, boolean sendVOI_LUT,
			String[] forcedSOPClasses, String[] forcedModalities) throws DicomException, IOException {
		CImage cimage = cdimage.getCImage();
		ImageInfo info = cimage.getImageInfo();
		int type = info.getImageType();
		// Types outside 1 to 5 are written with modality OT.
		String modality = type > 0 && type < MODALITIES.length ? MODALITIES[type] : MODALITIES[0];
		if (forcedModalities != null && forcedModalities.length > 0)
			modality = forcedModalities[0];
		RawImage raw = cimage.getRawImage();
		// A raw volume is written as CT or Enhanced CT and anything else as secondary capture,
		// unless forcedSOPClasses says otherwise.
		String sopClass = raw != null ? (enhancedCT ? SOPClass.EnhancedCTImageStorage : SOPClass.CTImageStorage)
				: SOPClass.SecondaryCaptureImageStorage;
		if (forcedSOPClasses != null && forcedSOPClasses.length > 0)
			sopClass = forcedSOPClasses[0];

		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, sopClass);
		put(list, TagFromName.Modality, modality);
		// Anonymizing writes a fixed name and an empty ID and leaves out the birth date and sex.
		// Without a patient, no patient attributes are written at all.
		if (anonymize) {
			put(list, TagFromName.PatientName, "Anonymous");
			put(list, TagFromName.PatientID, "");
		} else if (cpatient != null) {
			put(list, TagFromName.PatientName, text(cpatient.getLastName()) + "^" + text(cpatient.getFirstName()));
			put(list, TagFromName.PatientID, text(cpatient.getExternalID()));
			if (cpatient.getBirthDateAsInt() > 0)
				put(list, TagFromName.PatientBirthDate, Integer.toString(cpatient.getBirthDateAsInt()));
			put(list, TagFromName.PatientSex, text(cpatient.getGender()));
		}
		// The study UID comes from the study when it has one, else from attribute 4, else it is
		// generated from the patient ID.
		String studyUID = cimage.getStringAttrib(4);
		if (cstudy != null && cstudy.getStudy().getStudyInstanceUID() != null)
			studyUID = cstudy.getStudy().getStudyInstanceUID();
		put(list, TagFromName.StudyInstanceUID, studyUID != null ? studyUID : DicomTools.generateUID(info.getPatientID()));
		put(list, TagFromName.SeriesInstanceUID, text(cimage.getStringAttrib(16), DicomTools.generateUID(info.getImageID())));
		put(list, TagFromName.AccessionNumber, anonymize ? "" : text(cimage.getStringAttrib(5)));
		// Date and time are zero-padded, so an image time of 93015000 gives "093015".
		String date = String.format("%08d", info.getImageDate());
		String time = String.format("%06d", info.getImageTime() / 1000);
		put(list, TagFromName.StudyDate, date);
		put(list, TagFromName.StudyTime, time);
		put(list, TagFromName.ContentDate, date);
		put(list, TagFromName.ContentTime, time);
		put(list, TagFromName.SeriesNumber, "1");
		// A pixel size of 125 gives "0.125" for both the row and the column spacing.
		if (info.getPixelSize() > 0) {
			String mm = Double.toString(info.getPixelSize() / 1000.0);
			put(list, TagFromName.PixelSpacing, mm, mm);
		}
		if (sendVOI_LUT) {
			// The window set on the decoded image wins over the stored attributes 180 and 181;
			// with no positive width, no window is written.
			int width = cdimage.m_WindowWidth > 0 ? cdimage.m_WindowWidth : cimage.getIntAttrib(180);
			int center = cdimage.m_WindowWidth > 0 ? cdimage.m_WindowCenter : cimage.getIntAttrib(181);
			if (width > 0) {
				put(list, TagFromName.WindowCenter, Integer.toString(center));
				put(list, TagFromName.WindowWidth, Integer.toString(width));
			}
		}

		LinkedList<String> names = new LinkedList<String>();
		if (raw == null) {
			BufferedImage image = useProcessedImage ? cdimage.getDisplayImage(false) : cdimage.getOrigImage();
			// Annotations are drawn onto an RGB copy, so an annotated image is always written as
			// RGB, even when the source is grey.
			if (drawAnnotations && cimage.getCAnnotations() != null) {
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.drawImage(image, 0, 0, null);
				for (CAnnotation canno : cimage.getCAnnotations()) {
					g.setColor(canno.getColor());
					if (canno.getShapes() != null) {
						for (Shape shape : canno.getShapes())
							g.draw(shape);
					}
				}
				g.dispose();
				image = rgb;
			}
			// An existing SOP instance UID is reused; otherwise one is generated from the image.
			put(list, TagFromName.SOPInstanceUID, text(cimage.getStringAttrib(3), DicomTools.generateImageInstanceUID(cimage)));
			putPixels(list, image.getRaster(), info.getBitDepth());
			write(list, path, aeTitle);
			names.add(path);
			return names;
		}

		// a volume: CT numbers are the samples - 1000
		double spacing = cimage.getDoubleAttrib(15) > 0 ? cimage.getDoubleAttrib(15) : info.getPixelSize() / 1000.0;
		put(list, TagFromName.PixelSpacing, Double.toString(spacing), Double.toString(spacing));
		put(list, TagFromName.SliceThickness, Double.toString(spacing));
		// Intercept -1000 with slope 1 restores CT numbers from the kept samples, so a sample of
		// 1000 reads back as 0.
		put(list, TagFromName.RescaleIntercept, "-1000");
		put(list, TagFromName.RescaleSlope, "1");
		put(list, TagFromName.ImageOrientationPatient, "1", "0", "0", "0", "1", "0");
		int frames = raw.getNumFrames();
		// Enhanced CT puts all frames in one file; otherwise framesPerFile is used, with a floor
		// of 1.
		int perFile = enhancedCT ? frames : Math.max(1, framesPerFile);
		// Ceiling division: 250 frames at 100 per file give 3 files of 100, 100 and 50 frames.
		int files = (frames + perFile - 1) / perFile;
		// "scan.dcm" gives the base "scan_". A path without the extension is used as it is, so
		// "scan_" also gives "scan_0001.dcm".
		String base = path.toLowerCase().endsWith(".dcm") ? path.substring(0, path.length() - 4) + "_" : path;
		for (int n = 0; n < files; n++) {
			int first = n * perFile;
			int count = Math.min(perFile, frames - first);
			// Each file's frames are copied one after another from the per-frame arrays into one
			// block of width × height × count samples.
			short[] data = new short[raw.getWidth() * raw.getHeight() * count];
			for (int f = 0; f < count; f++)
				System.arraycopy(raw.getData16()[first + f], 0, data, f * raw.getWidth() * raw.getHeight(), raw.getWidth() * raw.getHeight());
			// The same list is reused for every file. put and list.put replace the previous file's
			// value for each tag, so only the per-file tags are set in this loop.
			put(list, TagFromName.SOPInstanceUID, DicomTools.generateUID(n + 1));
			put(list, TagFromName.InstanceNumber, Integer.toString(n + 1));
			// Slices lie along z at first × spacing, so file 2, with 100 frames per file and 0.25
			// mm spacing, starts at 25.0.
			put(list, TagFromName.ImagePositionPatient, "0", "0", Double.toString(first * spacing));
			put(list, TagFromName.NumberOfFrames, Integer.toString(count));
			put(list, TagFromName.Rows, Integer.toString(raw.getHeight()));
			put(list, TagFromName.Columns, Integer.toString(raw.getWidth()));
			// Volumes are written with 16 bits allocated, 12 stored and high bit 11.
			gray(list, 16, 12);
			OtherWordAttribute pixels = new OtherWordAttribute(TagFromName.PixelData);
			pixels.setValues(data);
			list.put(pixels);
			// A single file keeps the given path; several files get numbered names.
			String name = files == 1 ? path : base + String.format("%04d", n + 1) + ".dcm";
			write(list, name, aeTitle);
			names.add(name);
			// With 3 files, the progress steps are 33, 66 and 100.
			if (monitor != null)
				monitor.setProgress(100 * (n + 1) / files);
		}
		return names;
	}

	/** Gray samples of 8 or 16 bits, or RGB, as the raster holds them. */
	private static void putPixels(AttributeList list, Raster r, int bitDepth) throws DicomException {
		int bands = r.getNumBands();
		// Only the sample size of band 0 decides between 8-bit and 16-bit output.
		int bits = r.getSampleModel().getSampleSize(0);
		put(list, TagFromName.Rows, Integer.toString(r.getHeight()));
		put(list, TagFromName.Columns, Integer.toString(r.getWidth()));
		int[] px = r.getPixels(0, 0, r.getWidth(), r.getHeight(), (int[]) null);
		// A grey raster of more than 8 bits goes out as 16-bit words, with bitDepth as BitsStored
		// when it lies in 1 to 16, otherwise 16.
		if (bands == 1 && bits > 8) {
			gray(list, 16, bitDepth > 0 && bitDepth <= 16 ? bitDepth : 16);
			short[] data = new short[px.length];
			// The cast keeps the low 16 bits of each sample.
			for (int i = 0; i < px.length; i++)
				data[i] = (short) px[i];
			OtherWordAttribute pixels = new OtherWordAttribute(TagFromName.PixelData);
			pixels.setValues(data);
			list.put(pixels);
			return;
		}
		if (bands == 1) {
			gray(list, 8, 8);
		} else {
			// RGB from the first three bands, alpha dropped
			put(list, TagFromName.SamplesPerPixel, "3");
			put(list, TagFromName.PhotometricInterpretation, "RGB");
			put(list, TagFromName.PlanarConfiguration, "0");
			put(list, TagFromName.BitsAllocated, "8");
			put(list, TagFromName.BitsStored, "8");
			put(list, TagFromName.HighBit, "7");
			put(list, TagFromName.PixelRepresentation, "0");
		}
		// A grey raster gives one byte per pixel, and any multi-band raster gives three.
		int n = bands == 1 ? 1 : 3;
		byte[] data = new byte[r.getWidth() * r.getHeight() * n];
		// Byte i takes band i % n of pixel i / n, so with a 4-band raster, byte 5 is band 2 of
		// pixel 1, which is px[6].
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) px[i / n * bands + i % n];
		OtherByteAttribute pixels = new OtherByteAttribute(TagFromName.PixelData);
		pixels.setValues(data);
		list.put(pixels);
	}

	/**
	 * Unsigned monochrome with 0 as black. The high bit is one below the stored bits, so 12 stored
	 * bits give high bit 11.
	 */
	private static void gray(AttributeList list, int allocated, int stored) throws DicomException {
		put(list, TagFromName.SamplesPerPixel, "1");
		put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		put(list, TagFromName.BitsAllocated, Integer.toString(allocated));
		put(list, TagFromName.BitsStored, Integer.toString(stored));
		put(list, TagFromName.HighBit, Integer.toString(stored - 1));
		put(list, TagFromName.PixelRepresentation, "0");
	}

	private static void write(AttributeList list, String name, String aeTitle) throws DicomException, IOException {
		// The file meta information names the AE title as the source and declares explicit VR
		// little endian, which the file body then uses too.
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, aeTitle);
		list.write(name, TransferSyntax.ExplicitVRLittleEndian, true, true);
	}

	private static void put(AttributeList list, AttributeTag tag, String... values) throws DicomException {
		// putNewAttribute replaces any attribute already under the tag, which lets saveImage reuse
		// one list for several files.
		Attribute a = list.putNewAttribute(tag);
		for (String v : values)
			a.addValue(v);
	}

	private static void attrib(CImage cimage, int type, AttributeList list, AttributeTag tag) {
		String value = Attribute.getSingleStringValueOrNull(list, tag);
		if (value != null)
			cimage.replaceAttribute(type, value);
	}

	private static String string(AttributeList list, AttributeTag tag) {
		// A missing attribute reads as an empty string, never null, so callers can split and
		// compare without checks.
		return Attribute.getSingleStringValueOrEmptyString(list, tag).trim();
	}

	private static int toInt(String s) {
		// Only all-digit strings are parsed; anything else, an empty string included, gives 0.
		return s.matches("\\d+") ? Integer.parseInt(s) : 0;
	}

	private static String text(String s) {
		return text(s, "");
	}

	private static String text(String s, String def) {
		return s != null ? s : def;
	}
}
