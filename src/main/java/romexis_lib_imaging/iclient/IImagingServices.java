/*
 * Listeners added here get imagesLoaded after the module has loaded a patient's images. The other
 * calls select or print given images, get DICOM nodes by asking the user, and check the user's
 * rights.
 */
package romexis_lib_imaging.iclient;

import java.awt.Component;
import java.util.LinkedList;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.typesg.ImageInfo;

/**
 * What the 2D imaging module offers other modules: its loaded images, printing, DICOM storage
 * and the user's rights to import and delete.
 */
public interface IImagingServices {
	public void registerImageLoadListener(IImageLoadListener listener);
	public void removeImageLoadListener(IImageLoadListener listener);
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages);
	public void setSelectedWithImages(LinkedList<ImageInfo> images);
	public void printCDImages(LinkedList<CDecodedImage> cdimages, boolean dicom);
	/** The DICOM storage node, asked from the user over source; null when none. */
	public CDicomAe getStorageAE(Component source);
	/** The DICOM printer, asked from the user over source; null when none. */
	public CDicomAe getPrinterAE(Component source);
	public boolean isDidapiAvailable();
	public boolean authorizedForImport();
	public boolean authorizedForDelete(Component source);
}
