/*
 * Receives a load's total image count and the number of images loaded so far.
 */
package renvitec.types;

/**
 * Follows the progress of an image load.
 */
public interface IImgLoaderListener {
	public void setNumImages(int nImg);
	public void setNumImagesLoaded(int nLoaded);
}
