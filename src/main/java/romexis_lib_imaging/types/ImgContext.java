/*
 * Keeps one patient's decoded images and studies in memory. Images are held in one list per type
 * in a sorted map, with lists created on demand; addImage chooses the list, and findImage and
 * removeImage search every list. addImagesToStudies joins study images to loaded images by image
 * id, and the links it sets are not updated when images change later. Removing a study also drops
 * its images.
 */
package romexis_lib_imaging.types;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;

/**
 * One patient's loaded images, kept in one list per image type (type 3 images with a tooth mask
 * of 0 in the type 7 list), and the patient's studies, whose study images point at the loaded
 * images.
 */
public class ImgContext {
	protected CPatient m_CPatient;
	protected ArrayList<CStudy> m_CStudies;
	protected boolean m_bImagesLoaded = false;
	protected boolean m_bIsDirty = false;
	private TreeMap<Integer, ArrayList<CDecodedImage>> m_Images = new TreeMap<Integer, ArrayList<CDecodedImage>>();

	public ImgContext(CPatient cpatient) {
		m_CPatient = cpatient;
	}

	public int getPatientID() { return m_CPatient.getPersonID(); }
	public String getName() { return m_CPatient.getName(0); }
	public boolean imagesLoaded() { return m_bImagesLoaded; }

	/** The list of this type, created when missing. */
	public ArrayList<CDecodedImage> getImages(int type) {
		// Never returns null: a missing type gets an empty list stored in the map, so even a read
		// creates an entry.
		ArrayList<CDecodedImage> list = m_Images.get(type);
		if (list == null) {
			list = new ArrayList<CDecodedImage>();
			m_Images.put(type, list);
		}
		return list;
	}

	public void addImage(CDecodedImage cdimage) {
		ImageInfo info = cdimage.getImageInfo();
		int type = info.getImageType();
		// E.g. a type 3 image with mask 0 goes to list 7, a type 3 image with any tooth bit set
		// stays in list 3, and other types go to their own list.
		getImages(type == 3 && info.getToothMask() == 0 ? 7 : type).add(cdimage);
		m_bIsDirty = true;
	}

	public void addImages(List<CDecodedImage> cdimages) {
		for (CDecodedImage cdimage : cdimages) addImage(cdimage);
	}

	/** The loaded image with this id, or null. */
	public CDecodedImage findImage(int imageID) {
		for (ArrayList<CDecodedImage> list : m_Images.values()) {
			for (CDecodedImage cdimage : list) {
				// Returns the first match in ascending type order.
				if (cdimage.getImageID() == imageID) return cdimage;
			}
		}
		return null;
	}

	/** The images of the SmartPan stack with this UID (attribute 171), or null when none. */
	public ArrayList<CDecodedImage> findSmartpanStack(String uid) {
		ArrayList<CDecodedImage> stack = new ArrayList<CDecodedImage>();
		for (ArrayList<CDecodedImage> list : m_Images.values()) {
			for (CDecodedImage cdimage : list) {
				// uid is the receiver of equals, so an image whose attribute value is null simply
				// does not match; every list is scanned, so a stack spread over several types is
				// still gathered.
				if (uid.equals(cdimage.getCImage().getStringAttrib(171))) stack.add(cdimage);
			}
		}
		return stack.isEmpty() ? null : stack;
	}

	/** False when no loaded image has this id. */
	public boolean removeImage(int imageID) {
		CDecodedImage cdimage = findImage(imageID);
		if (cdimage == null) return false;
		// Removes that instance from every list, not only from the first one it was found in.
		for (ArrayList<CDecodedImage> list : m_Images.values()) list.remove(cdimage);
		m_bIsDirty = true;
		return true;
	}

	/** Orders each list by image date and time, oldest first. */
	public void sortData() {
		// Orders by date first and uses time only to break ties, both compared as ints, e.g. two
		// images with the same date sort by time, 930 before 1015.
		Comparator<CDecodedImage> byDate = Comparator
				.comparingInt((CDecodedImage c) -> c.getImageInfo().getImageDate())
				.thenComparingInt(c -> c.getImageInfo().getImageTime());
		for (ArrayList<CDecodedImage> list : m_Images.values()) list.sort(byDate);
	}

	/** Deselects every loaded image when deselect is set. */
	public void resetThumbnails(boolean deselect) {
		if (!deselect) return;
		for (ArrayList<CDecodedImage> list : m_Images.values()) {
			for (CDecodedImage cdimage : list) cdimage.setSelected(false);
		}
	}

	public ArrayList<CStudy> getCStudies() { return m_CStudies; }
	public void setCStudies(ArrayList<CStudy> cstudies) { m_CStudies = cstudies; }

	/** The list is created on first add. */
	public void addCStudy(CStudy cstudy) {
		if (m_CStudies == null) m_CStudies = new ArrayList<CStudy>();
		m_CStudies.add(cstudy);
	}

	/** The study with this id, or null. */
	public CStudy getCStudy(int studyID) {
		if (m_CStudies != null) {
			for (CStudy cstudy : m_CStudies) {
				if (cstudy.getStudy().getStudyID() == studyID) return cstudy;
			}
		}
		return null;
	}

	/** Removes the study and the loaded images placed in it. */
	public void removeStudy(int studyID) {
		CStudy cstudy = getCStudy(studyID);
		if (cstudy == null) return;
		// The images go before the study is dropped, while its template slots can still be walked;
		// ids that are not loaded are passed over by removeImage.
		for (CStudyImage csimage : studyImages(cstudy)) removeImage(csimage.getStudyImage().getImageID());
		m_CStudies.remove(cstudy);
	}

	/** Points each study image at the loaded image it names (null when not loaded). */
	public void addImagesToStudies() {
		if (m_CStudies == null) return;
		for (CStudy cstudy : m_CStudies) {
			for (CStudyImage csimage : studyImages(cstudy)) {
				// Overwrites any earlier link, so a study image whose image is no longer loaded is
				// set back to null.
				csimage.setCDecodedImage(findImage(csimage.getStudyImage().getImageID()));
			}
		}
	}

	/**
	 * Flattens the study images of all slots into a new list; a study or slot without a list adds
	 * nothing.
	 */
	private static LinkedList<CStudyImage> studyImages(CStudy cstudy) {
		LinkedList<CStudyImage> all = new LinkedList<CStudyImage>();
		if (cstudy.getCTemplateImages() != null) {
			for (CTemplateImage ctimage : cstudy.getCTemplateImages()) {
				if (ctimage.getCStudyImages() != null) all.addAll(ctimage.getCStudyImages());
			}
		}
		return all;
	}
}
