/*
 * The DICOM side of the server stand-in (see RxServer): its public methods answer the IDicomProxy
 * calls of the same name. The modality worklist is the lines of DATA/worklist.txt,
 * "patientID;last name;first name;accession number;study instance UID;study description" (a
 * patient not stored yet is added). The archive that query/retrieve reaches is the DICOM files
 * under DATA/archive, read with PixelMed: a query matches their patients' names (% wildcards),
 * a retrieve stores the patient and each of its images (as a panoramic PNG).
 */
package rxserver;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.display.SourceImage;

import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Reaches no DICOM network node. The worklist is read from worklist.txt, and query/retrieve read
 * the files under the archive folder with PixelMed. Reading the worklist adds any of its patients
 * that are not stored yet.
 */
public class DicomStore {
	private final File m_Dir;
	private final ResourceStore m_Resources;
	private final ImagingStore m_Imaging;

	public DicomStore(File dir, ResourceStore resources, ImagingStore imaging) {
		m_Dir = dir;
		m_Resources = resources;
		m_Imaging = imaging;
	}

	public LinkedList<CWorklistEntry> getWorklist() throws Exception {
		LinkedList<CWorklistEntry> list = new LinkedList<CWorklistEntry>();
		File file = new File(m_Dir, "worklist.txt");
		if (file.isFile())
			for (String line : Files.readAllLines(file.toPath())) {
				String[] f = line.split(";", -1);
				if (f.length < 6)
					continue;
				CWorklistEntry entry = new CWorklistEntry();
				entry.setCPatient(storedPatient(person(f[0], f[1], f[2])));
				entry.setAccessionNumber(f[3]);
				entry.setStudyInstanceUID(f[4]);
				entry.setStudyDescription(f[5]);
				list.add(entry);
			}
		return list;
	}

	/** The archive's patients whose names match the query. */
	public ArrayList<CPatient> queryPatients(Person query) throws Exception {
		ArrayList<CPatient> list = new ArrayList<CPatient>();
		for (AttributeList a : archive(null, false)) {
			String[] name = value(a, TagFromName.PatientName).split("\\^");
			Person p = person(value(a, TagFromName.PatientID), name[0], name.length > 1 ? name[1] : "");
			if (ResourceStore.matches(query.getLastName(), p.getLastName(), false) && ResourceStore.matches(query.getFirstName(), p.getFirstName(), false)
					&& list.stream().noneMatch(c -> c.getExternalID().equals(p.getExternalID())))
				list.add(new CPatient(p, null));
		}
		return list;
	}

	/** Stores the patient (when not stored yet) and the archive's images of the patient. */
	public CPatient retrievePatient(CPatient cpatient) throws Exception {
		CPatient stored = storedPatient(cpatient.getPerson());
		for (AttributeList a : archive(cpatient.getExternalID(), true)) {
			BufferedImage image = gray8(new SourceImage(a).getBufferedImage());
			ImageInfo info = new ImageInfo();
			// Every retrieved image is stored as a type 1 PNG scaled to 8 bits, whatever its
			// modality, and none of its DICOM attributes is kept.
			info.setImageType(1);
			info.setImageFormat("png");
			byte[] data = ImageTools.getImageAsByteArr(image, "png");
			m_Imaging.insertImage(stored, null, new CImage(info, data), data, 0, false);
		}
		return stored;
	}

	private static Person person(String id, String lastName, String firstName) {
		Person p = new Person();
		p.setExternalID(id);
		p.setLastName(lastName);
		p.setFirstName(firstName);
		return p;
	}

	private static String value(AttributeList a, AttributeTag tag) {
		return Attribute.getSingleStringValueOrEmptyString(a, tag);
	}

	/** The patient of the ID stored here, added when there is none. */
	private CPatient storedPatient(Person person) throws RemoteException {
		Person query = new Person();
		query.setExternalID(person.getExternalID());
		ArrayList<CPatient> found = m_Resources.selectCPatient(query, true, null);
		return found.isEmpty() ? m_Resources.insertCPatient(new CPatient(person, null)) : found.get(0);
	}

	/** The archive's files (of the patient ID; null: all), with their pixels or without. */
	private LinkedList<AttributeList> archive(String patientID, boolean pixels) throws Exception {
		LinkedList<AttributeList> list = new LinkedList<AttributeList>();
		File dir = new File(m_Dir, "archive");
		if (!dir.isDirectory())
			return list;
		for (File file : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toList()) {
			AttributeList a = new AttributeList();
			try {
				if (pixels)
					a.read(file);
				else
					a.read(file.getPath(), TagFromName.PixelData);
			} catch (Exception e) {
				continue; // not a DICOM file
			}
			if (patientID == null || patientID.equals(value(a, TagFromName.PatientID)))
				list.add(a);
		}
		return list;
	}

	/** The image's gray values scaled from their range to 8 bits. */
	private static BufferedImage gray8(BufferedImage image) {
		Raster r = image.getRaster();
		int[] v = r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[]) null);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int x : v) {
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		BufferedImage gray = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < v.length; i++)
			v[i] = max > min ? (v[i] - min) * 255 / (max - min) : 0;
		gray.getRaster().setSamples(0, 0, r.getWidth(), r.getHeight(), 0, v);
		return gray;
	}
}
