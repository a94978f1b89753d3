/*
 * A modal dialog that either lists the images a chosen DICOMDIR references and stores them for the
 * patient, or writes the frame's images as DICOM files plus a DICOMDIR into a chosen folder.
 * Browsing calls setFileAndStartLoading. On import, this starts a loader thread that fills m_Infos
 * and the table, then sets m_LoadFinished. onButtonOkPress waits for that flag before importImages
 * reads m_Infos, so the two threads meet only through these volatile fields. Imported images are
 * also added to the context and frame when those were given, and importing callers read them back
 * through the getters.
 */
package renvitec.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.ImgContext;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import telravex.dicom.DcmFileInfo;
import telravex.dicom.TableModelDcmFileInfo;

/**
 * DICOMDIR import and export. Import: the images a DICOMDIR names are listed and, on OK, stored as
 * images of the patient (loading runs in the background, see isLoadFinished). Export: the open
 * images are written as DICOM files under DICOM/ of a folder, with a DICOMDIR beside.
 */
public class DicomDirDlg extends RxDialog {
	private final CUser m_CUser;
	private final CPatient m_CPatient;
	private final IImagingProxy m_ImagingProxy;
	private final String m_ClientAeTitle;
	private final int m_ClientWsID;
	private final boolean m_Export;
	private final ImgContext m_ImgContext;
	private final MainImageFrame m_ImageFrame;
	private final TableModelDcmFileInfo m_TableModel = new TableModelDcmFileInfo(new String[] {
			TableModelDcmFileInfo.TITLE_PATIENT, TableModelDcmFileInfo.TITLE_DATE, TableModelDcmFileInfo.TITLE_TIME,
			TableModelDcmFileInfo.TITLE_FILENAME }, new LinkedList<DcmFileInfo>());
	private final RxTable m_Table = new RxTable(m_TableModel);
	private String m_File;
	/**
	 * The loader thread replaces this list and the event thread reads it, hence volatile.
	 */
	private volatile LinkedList<DcmFileInfo> m_Infos = new LinkedList<DcmFileInfo>();
	/**
	 * True while no load runs; OK only proceeds once it is true again.
	 */
	private volatile boolean m_LoadFinished = true;
	private LinkedList<CDecodedImage> m_Imported = new LinkedList<CDecodedImage>();
	private final java.util.Hashtable<Integer, String> m_Imported3dFiles = new java.util.Hashtable<Integer, String>();
	protected ProgressMonitor m_Monitor;

	/** The 2D module's dialog: export (the frame's images) or import (into the context and frame). */
	public DicomDirDlg(Frame parent, ImgContext ctx, CUser cuser, CPatient cpatient, MainImageFrame imageFrame,
			IRxApplication app, IImagingProxy imagingProxy, IResourceProxy resourceProxy, IBaseProxy baseProxy,
			IDentalRecordServices drServices, XRayModule module, String clientAeTitle, int clientWsID, boolean export,
			boolean importing) {
		super(parent, export ? ResImg.L_EXPORT : ResImg.L_IMPORT, true);
		m_CUser = cuser;
		m_CPatient = cpatient;
		m_ImagingProxy = imagingProxy;
		m_ClientAeTitle = clientAeTitle;
		m_ClientWsID = clientWsID;
		m_Export = export;
		m_ImgContext = ctx;
		m_ImageFrame = imageFrame;
		createUI(parent);
	}

	/** The viewer's import dialog, without frame and context. */
	public DicomDirDlg(boolean importing, Frame parent, CUser cuser, CPatient cpatient, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy, String clientAeTitle, boolean modal) {
		super(parent, ResImg.L_IMPORT, modal);
		m_CUser = cuser;
		m_CPatient = cpatient;
		m_ImagingProxy = imagingProxy;
		m_ClientAeTitle = clientAeTitle;
		m_ClientWsID = 0;
		m_Export = false;
		m_ImgContext = null;
		m_ImageFrame = null;
		createUI(parent);
	}

	private void createUI(Frame parent) {
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		JButton browse = new JButton(m_Export ? ResViewer.T_SELECT_FOLDER : ResViewer.T_SELECT_DICOM);
		browse.addActionListener(e -> onBrowse());
		getContentPane().add(browse);
		if (!m_Export) {
			JScrollPane scroll = new JScrollPane(m_Table);
			scroll.setPreferredSize(new Dimension(480, 200));
			getContentPane().add(scroll);
		}
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(parent);
	}

	private void onBrowse() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(m_Export ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			setFileAndStartLoading(chooser.getSelectedFile().getPath());
	}

	/**
	 * The monitor counts 0 to 100 and is closed at the end of onButtonOkPress.
	 */
	protected void createProgressMonitor(String text) {
		m_Monitor = new ProgressMonitor(this, text, null, 0, 100);
	}

	/** Export: the target folder. Import: the DICOMDIR, whose images are listed on a background thread. */
	public void setFileAndStartLoading(String file) {
		m_File = file;
		if (m_Export)
			return;
		// This is cleared before the thread starts, so an immediate OK press already waits.
		m_LoadFinished = false;
		createProgressMonitor(ResImg.L_IMPORT);
		new Thread(() -> {
			// The thread collects into a local list, so rows read before a failure are still
			// published.
			LinkedList<DcmFileInfo> infos = new LinkedList<DcmFileInfo>();
			try {
				File dicomdir = new File(file);
				AttributeList list = new AttributeList();
				list.read(dicomdir);
				String parentPath = dicomdir.getAbsoluteFile().getParent();
				// Referenced file names are resolved against the DICOMDIR's own folder.
				for (String name : new DicomDirectory(list).getMapOfSOPInstanceUIDToReferencedFileName(parentPath).values()) {
					// Each referenced file is opened to take the date, time and patient shown in
					// its table row.
					DcmImage header = new DcmImage(true);
					header.loadFile(new File(name));
					CImage cimage = header.getCDImage().getCImage();
					infos.add(new DcmFileInfo(name, cimage.getImageInfo().getImageDate(), cimage.getImageInfo().getImageTime(),
							header.getPatient()));
				}
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("DicomDirDlg: reading " + file + " failed", e);
			}
			// m_Infos is assigned before the flag is set, so a waiting OK press sees the finished
			// list. The table is updated on the event thread.
			m_Infos = infos;
			javax.swing.SwingUtilities.invokeLater(() -> m_TableModel.setData(infos));
			m_LoadFinished = true;
		}, "DICOMDIR loader").start();
	}

	public boolean isLoadFinished() {
		return m_LoadFinished;
	}

	/** The images the last import stored. */
	public LinkedList<CDecodedImage> getImportedImages() {
		return m_Imported;
	}

	/** The files of the imported 3D volumes by their new image id. */
	public java.util.Hashtable<Integer, String> getImported3dFilePaths() {
		return m_Imported3dFiles;
	}

	/** The DICOMDIR (or export folder) opened last. */
	public String getLastOpenedFilename() {
		return m_File;
	}

	/** OK: waits for the loading, then imports or exports. */
	public void onButtonOkPress() {
		// This polls every 100 ms. If the thread is interrupted, nothing is imported or exported
		// and the monitor stays open.
		while (!m_LoadFinished)
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				return;
			}
		try {
			if (m_Export)
				exportImages();
			else
				importImages();
		}
		catch (Exception e) {
			// Failures are logged and shown to the user; images stored before the failure stay
			// stored.
			RxLogWriter.writeLogMsg("DicomDirDlg: " + (m_Export ? "export" : "import") + " failed", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		if (m_Monitor != null)
			m_Monitor.close();
	}

	protected void onOK() {
		// With no file chosen, OK does nothing and the dialog stays open.
		if (m_File == null)
			return;
		onButtonOkPress();
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}

	private void importImages() throws Exception {
		// A new list is made each time, so getImportedImages reports only the last run.
		m_Imported = new LinkedList<CDecodedImage>();
		if (m_CPatient == null)
			throw new Exception(ResViewer.MSG_SELECT_IMAGE);
		for (DcmFileInfo info : m_Infos) {
			File file = new File(info.getFileName());
			DcmImage dcm = new DcmImage();
			dcm.loadFile(file);
			CDecodedImage cdimage = dcm.getCDImage();
			CImage cimage = cdimage.getCImage();
			// Each image is reassigned to this dialog's patient, whatever the DICOM file names.
			cimage.getImageInfo().setPatientID(m_CPatient.getPersonID());
			cimage.getImageInfo().setImageSource(6);
			if (m_CUser != null)
				cimage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());
			byte[] data = FileTools.readAsBytes(file);
			// The id the proxy returns is written back, so the 3D map and context use the stored
			// image's id.
			cimage.getImageInfo().setImageID(m_ImagingProxy.insertImage(m_CPatient, null, cimage, data, m_ClientWsID, false).getImageID());
			m_Imported.add(cdimage);
			if (cimage.is3dVolume())
				m_Imported3dFiles.put(cimage.getImageID(), file.getCanonicalPath());
			if (m_ImgContext != null)
				m_ImgContext.addImage(cdimage);
			if (m_ImageFrame != null)
				m_ImageFrame.addImageToFrame(cdimage);
		}
		// The context is sorted once, after all images have been added.
		if (m_ImgContext != null)
			m_ImgContext.sortData();
	}

	private void exportImages() throws Exception {
		File folder = new File(m_File);
		File dicomFolder = new File(folder, "DICOM");
		dicomFolder.mkdirs();
		LinkedList<String> names = new LinkedList<String>();
		// Files are numbered from 1; the twelfth image becomes "DICOM/IMG0012" under the folder.
		int n = 1;
		for (CDecodedImage cdimage : m_ImageFrame.getImageList()) {
			String name = "DICOM" + File.separator + String.format("IMG%04d", n++);
			DcmImage.saveImage(m_ClientAeTitle, m_CPatient, cdimage, false, false, null, new File(folder, name).getPath(),
					null, false, false, null, null);
			names.add(name);
		}
		// The DICOMDIR lies at the folder root and lists the names relative to it.
		new DicomDirectory(folder, names.toArray(new String[0])).write(new File(folder, "DICOMDIR").getPath());
	}
}
