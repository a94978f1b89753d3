/*
 * Static helpers over image lists. The two filters split decoded images by their isArchived flag
 * through one shared loop and keep the input order. The comparator sorts images by the integer
 * value of attribute 131.
 */
package belsatec.archive;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;

/**
 * Sorting out the images kept in a long term archive (attribute 131 holds the archive ID).
 */
public class ArchiveTools {
	private ArchiveTools() {
	}

	/** The images of the list that are not archived, in order; null for null. */
	public static LinkedList<CDecodedImage> removeArchivedImages(List<CDecodedImage> cdimages) {
		return filter(cdimages, false);
	}

	/** The archived images of the list, in order; null for null. */
	public static LinkedList<CDecodedImage> getArchivedImages(List<CDecodedImage> cdimages) {
		return filter(cdimages, true);
	}

	/** Orders images by archive ID; images without one first. */
	public static Comparator<CImage> getArchiveComparator() {
		// A missing attribute 131 counts as -1, so those images sort before any image with a value
		// of 0 or more; the attribute is read twice for each image compared.
		return Comparator.comparingInt((CImage c) -> c.getAttrib(131) == null ? -1 : c.getAttrib(131).getIntValue());
	}

	private static LinkedList<CDecodedImage> filter(List<CDecodedImage> cdimages, boolean archived) {
		if (cdimages == null) return null;
		LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
		for (CDecodedImage cdimage : cdimages)
			if (cdimage.isArchived() == archived) list.add(cdimage);
		return list;
	}
}
