/*
 * One callback, given the context of the images just loaded.
 */
package romexis_lib_imaging.iclient;

import romexis_lib_imaging.types.ImgContext;

/**
 * Told when the imaging module has loaded a patient's images.
 */
public interface IImageLoadListener {
	public void imagesLoaded(ImgContext imgContext);
}
