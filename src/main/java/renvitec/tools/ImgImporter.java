/*
 * Reads an image file into a CImage and creates an empty patient, then fills both from the info
 * file beside the image when locateInfoFile finds one. The getters hand out what the last import
 * call built. Both are null after a failed import, so callers should check the result code before
 * using them.
 */
package renvitec.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import belsatec.tools.ExportTools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Imports an exported 2D image file (jpg, png, tif, bmp) with its patient: the image's and the
 * patient's data come from the info file that the export wrote beside it (see locateInfoFile).
 */
public class ImgImporter {
	public static final int RESULT_IMPORT_FAILED = -1;
	public static final int RESULT_IMPORTED = 0;

	private CImage m_CImage;
	private CPatient m_CPatient;

	/** RESULT_IMPORTED, or RESULT_IMPORT_FAILED when the file is no readable image. */
	public int import2dImageAndPatient(String filename) {
		// Both are cleared first, so a failed import never leaves the previous file's image and
		// patient in the getters.
		m_CImage = null;
		m_CPatient = null;
		try {
			byte[] data = FileTools.readAsBytes(filename);
			// The format is the text after the last dot, lowercased: "scan.JPG" gives "jpg". A
			// name without a dot gives the whole name, since lastIndexOf returns -1.
			String format = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
			ImageInfo info = new ImageInfo();
			info.setImageFormat(format);
			info.setImageSize(data.length);
			BufferedImage image = ImageTools.loadFromByteArr(data, format);
			if (image == null)
				throw new IOException("no readable image");
			info.setBitDepth(ImageTools.getBitDepth(image));
			CImage cimage = new CImage(info, data);
			// The patient starts as an empty Person and stays empty when no info file exists.
			CPatient cpatient = new CPatient(new Person(), null);
			File infoFile = locateInfoFile(filename);
			if (infoFile != null)
				ExportTools.updateInfoFromFile(infoFile.getPath(), cimage, cpatient);
			// The fields are set only after every step has succeeded.
			m_CImage = cimage;
			m_CPatient = cpatient;
			return RESULT_IMPORTED;
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("ImgImporter: cannot import " + filename, e);
			return RESULT_IMPORT_FAILED;
		}
	}

	public CImage getCImage() {
		return m_CImage;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	/**
	 * The info file of an exported image: the file of the same name with ".txt" in place of its
	 * extension; null when there is none.
	 */
	public static File locateInfoFile(String imgFileName) {
		int dot = imgFileName.lastIndexOf('.');
		// A dot counts only when it lies after the last separator. In "/a.b/img" the dot is in a
		// folder name, so the suffix is appended to the whole name.
		File info = new File((dot > imgFileName.lastIndexOf(File.separatorChar) ? imgFileName.substring(0, dot) : imgFileName)
				+ ImgExporter.INFO_FILE_SUFFIX);
		return info.isFile() ? info : null;
	}
}
