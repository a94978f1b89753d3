/*
 * Keeps the frame and the two server proxies for subclasses, which call DBConnection() to learn
 * whether a server is there. It also maps implant library entries to local model files: getStlFile
 * checks that the file exists, and getVoxFile derives the voxel file that lies beside it.
 */
package belsatec.tools;

import java.io.File;

import javax.swing.JFrame;

import ralradex.iserver.IBaseProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

/**
 * Base of the controllers that keep data through the server proxies; also finds the local
 * files of implant library models.
 */
public class DatabaseController {

	protected JFrame m_Frame;
	protected IImagingProxy m_ImagingProxy;
	protected IBaseProxy m_BaseProxy;

	public DatabaseController(JFrame frame, IImagingProxy imagingProxy, IBaseProxy baseProxy) {
		m_Frame = frame;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
	}

	/** whether there is a server to keep the data in. */
	protected boolean DBConnection() {
		// Only the imaging proxy is checked; the base proxy is not looked at.
		return m_ImagingProxy != null;
	}

	/** the model file of an implant library entry, null when it is not on this machine. */
	public String getStlFile(String file) {
		return (file != null && new File(file).isFile()) ? file : null;
	}

	/** the voxel model that lies beside the implant's model file (same name, .vox). */
	public String getVoxFile(String stlFile) {
		if (stlFile == null) {
			return null;
		}
		int dot = stlFile.lastIndexOf('.');
		// Only a dot after the last separator counts as an extension: "/lib/a.stl" gives
		// "/lib/a.vox", while "/lib.d/a" has its dot in a folder name and gives "/lib.d/a.vox".
		return (dot > stlFile.lastIndexOf(File.separatorChar) ? stlFile.substring(0, dot) : stlFile) + ".vox";
	}

	/**
	 * The file the implant library is kept in on this machine: the system property
	 * implantlib.file, else implantlib.dat in the user's home folder.
	 */
	public File getImplantLibraryFile() {
		return new File(System.getProperty("implantlib.file",
				System.getProperty("user.home") + File.separator + "implantlib.dat"));
	}
}
