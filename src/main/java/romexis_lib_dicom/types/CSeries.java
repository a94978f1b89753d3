/*
 * Pairs one Series row with the decoded images made in it; the list starts empty, grows through
 * addImage, and getImages returns the live list, not a copy.
 */
package romexis_lib_dicom.types;

import java.util.LinkedList;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * A series together with the images made in it.
 */
public class CSeries {
	private final Series m_Series;
	private final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();

	public CSeries(Series series) {
		m_Series = series;
	}

	public Series getSeries() { return m_Series; }
	public LinkedList<CDecodedImage> getImages() { return m_Images; }
	public void addImage(CDecodedImage cdimage) { m_Images.add(cdimage); }
}
