/*
 * Holds the intraoral images shown by a navigator in one object that several overviews can share.
 * setImages replaces the contents, and getImageSelection hands out the live list itself, so
 * callers see later changes.
 */
package renvitec.ui;

import java.util.LinkedList;

import romexis_lib_imaging.types.CDecodedImage;

/**
 * The intraoral images that the overview's navigator holds, shared by the overviews of a module.
 */
public class IntraNavigatorState {
	private final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();

	/** Empties the navigator. */
	public void initState() {
		m_Images.clear();
	}

	public void setImages(java.util.Collection<CDecodedImage> images) {
		m_Images.clear();
		m_Images.addAll(images);
	}

	/** The navigator's images; their selected flag tells which are chosen. */
	public LinkedList<CDecodedImage> getImageSelection() {
		return m_Images;
	}
}
