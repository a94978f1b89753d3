/*
 * Restores an archived image in two steps. showFileChooser lets the user pick the archive folder,
 * then retrieveImage reads the image's file from that folder and hands the bytes to the imaging
 * proxy given at construction.
 */
package belsatec.archive;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import belsatec.res.ResBase;

import ralradex.tools.FileTools;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;

import romexis_lib_resource.types.CPatient;

/**
 * Brings an image back from the long-term archive: its file is read from the archive folder
 * that the user picks and handed to the server, which stores it again.
 */
public class ArchiveRetriever {
	private final IImagingProxy m_ImagingProxy;

	public ArchiveRetriever(IImagingProxy imagingProxy) {
		m_ImagingProxy = imagingProxy;
	}

	/** Lets the user pick the folder of archive archiveId; null when cancelled. */
	public File showFileChooser(Component parent, String defaultPath, int archiveId) {
		JFileChooser chooser = new JFileChooser(defaultPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(ResBase.L_LTA + " ID " + archiveId);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}

	/**
	 * Reads the image's file (named as its file attribute 1) from archiveDir and restores it on the
	 * server. The restored image, with its data when returnData.
	 */
	public CImage retrieveImage(CPatient cpatient, CImage cimage, File archiveDir, boolean returnData)
			throws Exception {
		String fileName = cimage.getStringAttrib(1);
		// Only the last name part of attribute 1 is kept, so the file is always looked for
		// directly inside archiveDir: "x/img.dcm" in "/lta" gives "/lta/img.dcm". A null name
		// becomes empty only so a path can be built for the error.
		File file = new File(archiveDir, new File(fileName == null ? "" : fileName).getName());
		// A missing name, a missing file or a directory of that name all end here, and the message
		// carries the path that was tried.
		if (fileName == null || !file.isFile()) {
			throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED + "\n" + file.getAbsolutePath());
		}
		byte[] data = FileTools.readAsBytes(file);
		return m_ImagingProxy.restoreArchivedImage(cpatient, cimage, data, returnData);
	}
}
