/*
 * Prepares and exports Romexis Viewer packages and per-image info files. Viewer export first
 * downloads the viewer files from the server into a local folder, then writes a license file and
 * launcher language settings beside them. After that the folder is left as is, burned to disc
 * through an RxBurner, or packed into an ISO image, with a ProgressMonitor updated along the way.
 * Burning and ISO creation report numeric status codes that the export methods turn into user
 * dialogs. A separate group of methods writes image, patient and operator data as a sectioned
 * key=value text file, reads such files back into ImageInfo, CPatient and CImage objects, and
 * rewrites the language parameter in viewer or config startup scripts.
 */
package belsatec.tools;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;

import obrera.types.FeatureCode;
import obrera.types.ViewerLicense;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.typesg.Person;

/**
 * Static helpers only; every member is static and the private constructor blocks instances.
 */
public class ExportTools {

	public static final String JAVA_PATH_AT_VIEWER_CD = ".\\jre\\bin\\javaw.exe";
	
	
	public static final String VIEWER_EXPORT_IMAGE_FOLDER = "images";
	
	private static final String EOL = System.getProperty("line.separator");
	
	private static final String IT_PAN = "XP";
	private static final String IT_INTRA = "XI";	
	private static final String IT_CEPH = "XC";
	private static final String IT_INTRACAM = "VI";
	
	private static final String ITID_IMPORTED = "99";
	private static final String ITID_DDSCAN = "88";
	private static final String ITID_VISTASCAN = "80";
	private static final String ITID_TWAIN = "77";
	private static final String ITID_DICOM = "66";
	private static final String ITID_INTEGO = "55";
	private static final String ITID_SUBTRACT = "44";
	private static final String ITID_PM = "00";
	
	
	/**
	 * Disc and file-system size limits in megabytes, compared against folder sizes that are also
	 * rounded down to whole megabytes.
	 */
	private static final long MAX_CD_SIZE = 700;
	
	private static final long MAX_DVD_SIZE = 4700;
	
	private static final long MAX_DL_SIZE = 8500;
	
	private static final long MAX_FAT32_SIZE = 4100;
	
	
	private ExportTools()
	{
		//prevent instantiation of this class
	}
	
	
	/**
	 * Downloads and configures the viewer into pathName with no burning step. Any failure is
	 * logged and shown in an error dialog on the Swing event thread instead of being thrown to the
	 * caller.
	 */
	public static void exportWithViewer(final Component parent, final String pathName,
										final IRxApplication rxApplication,
										final ProgressMonitor m_ProgressMonitor,
										int firstProgress, int lastProgress)
	{
		try{
			
			int startProgress = firstProgress;
			int stopProgress = lastProgress;
			
			// Progress jumps from firstProgress straight to lastProgress around the single
			// preparation step.
			updateProgMonitor(m_ProgressMonitor, startProgress, ResImg.MSG_CDR_PREPARE_VIEWER);
			prepareViewerFilesToFolder(rxApplication, pathName);
			updateProgMonitor(m_ProgressMonitor, stopProgress, "");
		}
		catch(final Exception ex){
			RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
			RxLogWriter.writeAllStackTraces();
			
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(parent,
														  ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(),
														  ResImg.L_EXPORT,
														  JOptionPane.ERROR_MESSAGE);
						}
					});
		}
		finally{
			try{
				// The monitor is closed only when its maximum equals lastProgress, so a caller
				// whose monitor covers further steps beyond this export keeps it open.
				if ((m_ProgressMonitor!= null) && (m_ProgressMonitor.getMaximum() == lastProgress)){
					m_ProgressMonitor.close();
				}
			}
			catch(Exception ex){
				RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: exception while closing progress monitor", ex);
			}
		}
	}
	
	/**
	 * 
	 * @param pathName
	 * @param parent
	 * @param cdBurner
	 * @return
	 *  1 ok
	 *  3 user cancelled or the content does not fit
	 */
	public static int checkDiskSpace(String pathName, Component parent, RxBurner cdBurner)
	{
		// Folder size in whole megabytes through integer division, so a folder of 700.9 MB counts
		// as 700.
		final long size = FileTools.getFolderSizeInBytes(new File(pathName))/1024/1024;
		
		String text = "";
		// Starts as 3 (cancel) and becomes 1 only when no dialog is needed or the answer accepts
		// the disc; see the answer handling after the dialogs.
		int result = 3;
		int dialogType = JOptionPane.INFORMATION_MESSAGE;
		// -9 matches none of the JOptionPane answer constants, so when no dialog is shown the
		// answer checks below leave result unchanged.
		int opt = -9;
		boolean isOpt = false;
		
		
		// The capacity code selects the dialog: 0 asks for a blank CD or DVD depending on size, 3
		// reports a failed status check, and 1 with content between the CD and DVD limits asks to
		// change the disc.
		int discCapacity = cdBurner.checkDisk();
		
		if (size > MAX_DVD_SIZE){
			text = ResImg.MSG_CANNOT_FIT_DVD;
			JOptionPane.showMessageDialog(parent, text, ResImg.L_EXPORT, dialogType);
			
		}
		else if ((discCapacity == 0) && (size < MAX_CD_SIZE)){
			text = ResImg.MSG_INSERT_BLANK_CD;
			// The three custom buttons map by position to YES_OPTION (Recheck), NO_OPTION (Ignore)
			// and CANCEL_OPTION (Cancel).
			final Object[] options = {"Recheck", "Ignore", "Cancel"};
			opt = JOptionPane.showOptionDialog(parent, text, ResImg.L_EXPORT,
						   JOptionPane.YES_NO_CANCEL_OPTION,
						   dialogType, null, options, options[0]);
		}
		else if ((discCapacity == 0) && (size < MAX_DVD_SIZE)){
			text = ResImg.MSG_INSERT_BLANK_DVD;
			final Object[] options = {"Recheck", "Ignore", "Cancel"};
			opt = JOptionPane.showOptionDialog(parent, text, ResImg.L_EXPORT,
						   JOptionPane.YES_NO_CANCEL_OPTION,
						   dialogType, null, options, options[0]);
		}
		else if (discCapacity == 3){
			text = ResImg.MSG_DISC_STATUS_FAILED;
			opt = JOptionPane.showConfirmDialog(parent, text, ResImg.L_EXPORT,
												JOptionPane.OK_CANCEL_OPTION,
												dialogType);
			// Only in this branch does OK count as accepting the disc directly.
			if (opt == JOptionPane.OK_OPTION){
				isOpt = true;
			}
		}
		else if ((discCapacity == 1) && (size > MAX_CD_SIZE) && (size < MAX_DVD_SIZE)){
			text = ResImg.MSG_CHANGE_CD_DVD;
			opt = JOptionPane.showConfirmDialog(parent, text, ResImg.L_EXPORT,
					   JOptionPane.OK_CANCEL_OPTION,
					   dialogType);
		}
		else{
			result = 1;
		}		
		
		// Answer handling: Ignore or OK in the status-failed branch gives 1; Recheck (value 0,
		// which is also what OK returns in the change-disc branch) asks the burner again through a
		// recursive call; Cancel gives 3. Closing a dialog returns CLOSED_OPTION, which leaves
		// result at 3.
		if (isOpt || (opt == JOptionPane.NO_OPTION)){
			result = 1;	
		}
		else if (opt == JOptionPane.YES_OPTION){
			result = checkDiskSpace(pathName, parent, cdBurner);
		}
		else if ((opt == JOptionPane.CANCEL_OPTION) || 
				 ((result != 1) && (opt == JOptionPane.OK_CANCEL_OPTION))){
			result = 3;	
		}
		
		return result;
	}
	
	/**
	 * Prepares the viewer folder and burns it to disc, then shows one dialog whose text and icon
	 * depend on the status codes from checkDiskSpace and burnFiles.
	 */
	public static void exportWithViewerAndBurn(final Component parent, final String pathName,
			   							final IRxApplication rxApplication,
			   							final ProgressMonitor m_ProgressMonitor,
			   							int firstProgress, int lastProgress)
	{
		try{
			int startProgress = firstProgress;
			int stopProgress = lastProgress;
			
			updateProgMonitor(m_ProgressMonitor, startProgress, ResImg.MSG_CDR_PREPARE_VIEWER);
			prepareViewerFilesToFolder(rxApplication, pathName);
			
			String text = "";
			// 1 and 0 match JOptionPane.INFORMATION_MESSAGE and JOptionPane.ERROR_MESSAGE, so this
			// value is passed straight through as the dialog's message type.
			int messageType = 1; // message dialog
			String dirToBurn = pathName;
			
			// Burn to CD
			IBaseProxy proxy = rxApplication.getBaseProxy();		
			// The burner must be given the folder and initialized before checkDiskSpace queries
			// the disc and before burnFiles uses it.
			RxBurner cdBurner = RxBurner.getInstance(proxy);		
			cdBurner.setFolderToBurn(dirToBurn); 
			boolean initOK = cdBurner.init();
			
			if (!initOK){
				text = ResImg.MSG_CDR_BURNING_CD_FAILED;
				messageType = 0; // error dialog
			}
			else{	
				int status = 1;
				status = checkDiskSpace(pathName, parent, cdBurner);
				
				if (status == 1){
					// burnFiles status mapping: 1 success, 2 or 5 failure, 3 or 7 cancelled, 6
					// failure writing during ISO creation.
					status = burnFiles(proxy, dirToBurn, "RomexisViewer", m_ProgressMonitor, startProgress, stopProgress, cdBurner);
					
					if (status == 1){
						text = ResImg.MSG_CDR_BURNING_SUCCESS;
						messageType = 1;
					}
					else if ((status == 2) || (status == 5)){
						text = ResImg.MSG_CDR_BURNING_CD_FAILED;
						messageType = 0;
					}
					else if ((status == 3) || (status == 7)){
						text = ResImg.MSG_CDR_BURNING_CANCELED;
						messageType = 0;
					}
					else if (status == 6){
						text = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
						messageType = 0;
					}
				}
				else if ((status == 3) || (status == 7)){
					text = ResImg.MSG_CDR_BURNING_CANCELED;
					messageType = 0; // error dialog
				}
			}
			
			// Final copies are needed because the anonymous Runnable can only capture effectively
			// final locals.
			final String fmessage = text;
			final int fType = messageType;
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(parent,
														  fmessage,
														  ResImg.L_EXPORT,
														  fType);
						}
					});		
		}
		catch(final Exception ex){
			RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
			RxLogWriter.writeAllStackTraces();
			
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(parent,
														  ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(),
														  ResImg.L_EXPORT,
														  JOptionPane.ERROR_MESSAGE);
						}
					});
		}
		finally{
			try{
				if ((m_ProgressMonitor!= null) && (m_ProgressMonitor.getMaximum() == lastProgress)){
					m_ProgressMonitor.close();
				}
			}
			catch(Exception ex){
				RxLogWriter.writeLogMsg("ExportTools: exportWithViewerAndBurn: exception while closing progress monitor", ex);
			}
		}
	}
	
	
	/**
	 * Prepares the viewer into viewerPath and packs that folder into an ISO file at
	 * targetFileFullName, warning first when the folder is too large for FAT32 or dual-layer DVD
	 * media.
	 */
	public static void exportWithViewerToISO(final Component parent, final String targetFileFullName,
		 							 final String viewerPath,
		 							 final IRxApplication rxApplication,
		 							 final ProgressMonitor m_ProgressMonitor,
		 							 int firstProgress, int lastProgress)
	{
		try{
			int startProgress = firstProgress;
			int stopProgress = lastProgress;
			
			updateProgMonitor(m_ProgressMonitor, startProgress, ResImg.MSG_CDR_PREPARE_VIEWER);
			prepareViewerFilesToFolder(rxApplication, viewerPath);
			
			String text = "";
			int messageType = 1; // message dialog
			String dirToBurn = viewerPath;
			
			// A cancel pressed during file preparation is noticed here, before any size check or
			// ISO work starts.
			boolean cancelled = checkCancelled(m_ProgressMonitor);
			
			if (cancelled) {
				text = ResImg.MSG_EXPORT_CANCELLED;
				messageType = 1;
			}
			
			else {
				
				long size = FileTools.getFolderSizeInBytes(new File(viewerPath))/1024/1024;
				
				// Starts at 0, the same value as OK_OPTION, so a folder at or under the FAT32
				// limit goes straight to ISO creation without a question.
				int opt = 0;
				
				if (size > MAX_FAT32_SIZE){
					text = ResImg.MSG_ISO_LARGER_THAN_FAT + " (" + MAX_FAT32_SIZE + "MB). " + ResImg.MSG_ISO_CONTINUE;
					opt = JOptionPane.showConfirmDialog(parent, text, ResImg.L_EXPORT,
							   JOptionPane.OK_CANCEL_OPTION,
							   messageType);
				}
				
				// A folder over 8500 MB also exceeds 4100 MB, so it gets both questions and only
				// the second answer decides whether to continue.
				if (size > MAX_DL_SIZE){
					text = ResImg.MSG_ISO_LARGER_THAN_DVD_DUALLAYER + " (" + MAX_DL_SIZE + "MB). " + ResImg.MSG_ISO_CONTINUE;
					opt = JOptionPane.showConfirmDialog(parent, text, ResImg.L_EXPORT,
							   JOptionPane.OK_CANCEL_OPTION,
							   messageType);
				}
				
				if (opt == JOptionPane.OK_OPTION){
					// Create the ISO image
					final String fTargetFileFullName = targetFileFullName;
					IBaseProxy proxy = rxApplication.getBaseProxy();
					// createISO status mapping: 4 success, 5 creation failed, 6 writing failed, 7
					// cancelled.
					int status = createISO(fTargetFileFullName, proxy, dirToBurn, "RomexisViewer", m_ProgressMonitor, startProgress, stopProgress);
					
					if (status == 4){
						text = ResImg.MSG_ISO_CREATION_SUCCESS;
						messageType = 1;
					}
					else if (status == 5){
						text = ResImg.MSG_ISO_CREATION_FAILED;
						messageType = 0;
					}
					else if (status == 6){
						text = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
						messageType = 0;
					}
					else if (status == 7){
						text = ResImg.MSG_EXPORT_CANCELLED;
						messageType = 0;
					}
				}			
			}
			
			final String fmessage = text;
			final int fType = messageType;
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(parent,
														  fmessage,
														  ResImg.L_EXPORT,
														  fType);
						}
					});		
			
			
		}
		catch(final Exception ex){
			RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
			RxLogWriter.writeAllStackTraces();
			
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(parent,
														  ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(),
														  ResImg.L_EXPORT,
														  JOptionPane.ERROR_MESSAGE);
						}
					});
		}
		finally{
			try{
				if ((m_ProgressMonitor!= null) && (m_ProgressMonitor.getMaximum() == lastProgress)){
					m_ProgressMonitor.close();
				}
			}
			catch(Exception ex){
				RxLogWriter.writeLogMsg("ExportTools: exportWithViewerToISO: exception while closing progress monitor", ex);
			}
		}
	}
	
	
	/**
	 * Must run after the download so the license and config files can be placed next to the
	 * downloaded jar and launcher; each defaults to the root of pathName when its anchor file is
	 * not in the list.
	 */
	private static void prepareViewerFilesToFolder(final IRxApplication rxApplication,
			final String pathName) throws Exception
	{
		IBaseProxy proxy = rxApplication.getBaseProxy();
		LinkedList<String> viewerFileNames = downloadViewerFiles(proxy, pathName);
					
		String licFileName = formatDirPath(pathName) + "viewer.lic";
		for (String path : viewerFileNames)
		{
			if (path.contains("RomexisViewer.jar"))
			{
				// Places viewer.lic in the same folder as the first path containing
				// RomexisViewer.jar, for example dir/lib/RomexisViewer.jar becomes
				// dir/lib/viewer.lic.
				licFileName = path.replace("RomexisViewer.jar", "viewer.lic");
				break;
			}
		}

    	createViewerLicenseFile(licFileName, rxApplication);
    	
    	String launcherConfigFile = "config.ini";
    	String configFullName =  formatDirPath(pathName) + launcherConfigFile;
    	for (String path : viewerFileNames)
		{
			if (path.contains("start.exe"))
			{
				// config.ini goes beside the first downloaded start.exe so the launcher there
				// picks up the current client language.
				configFullName = path.replace("start.exe", "config.ini");
				break;
			}
		}
    	
    	String currentLanguage = RxRes.getLocale().getLanguage();
    	modifyLauncherLanguage(configFullName, currentLanguage);
	}
	
	/**
	 * Rewrites every line that starts with "language" as language=<language>, keeps all other
	 * lines, and creates a minimal [settings] file when none exists. Errors are only logged, so a
	 * failed language update does not stop the export.
	 */
	private static void modifyLauncherLanguage(final String filename, String language)
	{
		try
		{
			final File f = new File(filename);
			
			final String LF = FileTools.getLineFeed();
			
			if (f.exists())
			{
				LinkedList<String> content = FileTools.readTextFile(f, true);
				
				// The whole file is read into memory first because opening this FileWriter
				// truncates the same file.
				FileWriter writer = new FileWriter(filename);
				
				for (final String line : content)
				{
					if (line.startsWith("language"))
					{
						writer.write("language=" + language + LF);
					}
					else
					{
						writer.write(line + LF);
					}
				}
				
				writer.flush();
				writer.close();
			}
			else
			{
				FileWriter writer = new FileWriter(filename);
				writer.write("[settings]" + LF);
				writer.write("language=" + language + LF);
				
				writer.flush();
				writer.close();
			}
			
		}
			
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ExportTools: modifyLauncherLanguage: failed to change language", e);
		}			
	}
	
	/**
	 * Runs the burn in three steps, namely set volume and check for cancel, make the ISO image,
	 * and burn it, returning 1 on success, 3 or 7 when cancelled, 5 or 6 for ISO errors and 2 for
	 * burn failure or any exception. The burner is always cleaned up in the finally block.
	 */
	public static int burnFiles(IBaseProxy proxy, String dirToBurn, String volumeID, 
								ProgressMonitor m_ProgressMonitor, int startProgress, int stopProgress,
								RxBurner cdBurner)
	{

		
		int status = 1;
		boolean cancel = false;
		int nStep = 0;
		
		// Five progress points across the range; for 0..90 they are 0, 30, 60, 89 and 90, used in
		// order as nStep advances.
		int[] progress = new int[5];
		progress[0] = startProgress;
        progress[1] = startProgress + ((stopProgress - startProgress)/3);
        progress[2] = startProgress + (2 * ((stopProgress - startProgress)/3));
        progress[3] = stopProgress - 1;
        progress[4] = stopProgress; 
		
		try
		{
			cdBurner.setVolumeID(volumeID);
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_INITIALIZING_BURNER);
			
			cancel = checkCancelled(m_ProgressMonitor);
			if (cancel){
				return 3; // user cancelled
			}

			RxLogWriter.writeLogMsg("Burn-operation initialized successfully.");
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);	
			
			// A cancel is checked only after the blocking ISO call returns, so cancelling cannot
			// interrupt the image creation itself.
			int isoResult = cdBurner.makeIsoImage();
			
			cancel = checkCancelled(m_ProgressMonitor);
			if (cancel){
				return 7; // user cancelled ISO creation
			}
			
			if (isoResult == 6){
				return 6; // could not write to disc during ISO creation
			}
			else if (isoResult == 5){
				return 5; // could not create ISO image
			}
			
			
			RxLogWriter.writeLogMsg("ISO-image created successfully.");	
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_CDR_BURNING_CD);
			boolean burnResult = cdBurner.burnImageToCD(false);
			
			cancel = checkCancelled(m_ProgressMonitor);
			if (cancel){
				RxLogWriter.writeLogMsg("Burning process cancelled.");	
				return 3; // user cancelled
			}
			
			if (!burnResult){
				return 2; // burning failure
			}
			else {
				RxLogWriter.writeLogMsg("ISO-image burned successfully.");	
			}
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_CDR_CD_READY);
		}
		catch(Exception e){
			RxLogWriter.writeLogMsg("ExportTools.burnFiles: ", e);
			RxLogWriter.writeAllStackTraces();
			return 2; // unknown exception
		}		
		finally{
			// clean up after use
			cdBurner.cleanUp();
			
			// Uses the next unused progress point, so an early return still moves the monitor
			// forward; on the success path nStep is 4 here, the last index.
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_CDR_CD_READY);
		}
		
		return status;
	}
	
	/**
	 * Builds an ISO file at targetImageFullPath from dirToBurn with its own burner instance,
	 * returning 4 on success, 7 on cancel, 5 on init failure, ISO failure or exception, and 6 when
	 * the image could not be written.
	 */
	public static int createISO(String targetImageFullPath, IBaseProxy proxy, String dirToBurn, String volumeID, 
			 					ProgressMonitor m_ProgressMonitor, int startProgress, int stopProgress)
	{
		int status = 4;
		boolean cancel = false;
		int nStep = 0;
		
		// Four progress points; for 0..90 they are 0, 45, 89 and 90.
		int[] progress = new int[4];
		progress[0] = startProgress;
        progress[1] = startProgress + ((stopProgress - startProgress)/2);
        progress[2] = stopProgress - 1;
        progress[3] = stopProgress;
		
		RxBurner cdBurner = RxBurner.getInstance(proxy);
		
		try
		{
			cdBurner.setVolumeID(volumeID);
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_INITIALIZING_ISO);
			
			cdBurner.setFolderToBurn(dirToBurn);
			boolean initOK = cdBurner.init();
			
			// Cancel takes precedence over an init failure because it is checked first.
			cancel = checkCancelled(m_ProgressMonitor);
			if (cancel){
				return 7; // user cancelled
			}			
			
			if (!initOK){
				return 5; // failed to create ISO
			}

			
			RxLogWriter.writeLogMsg("ISO-operation initialized successfully.");
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);	
			
			int isoResult = cdBurner.makeIsoImage(targetImageFullPath);
			
			cancel = checkCancelled(m_ProgressMonitor);
			if (cancel){
				return 7; // user cancelled ISO creation
			}
			
			if (isoResult == 6){
				return 6; // could not write to disc during ISO creation
			}
			else if (isoResult == 5){
				return 5; // could not create ISO image
			}
			
			
			RxLogWriter.writeLogMsg("ISO-image created successfully.");	
			
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_ISO_READY);
		}
		catch(Exception e){
			RxLogWriter.writeLogMsg("ExportTools.createISO: ", e);
			RxLogWriter.writeAllStackTraces();
			return 5; // unknown exception
		}		
		finally{
			// clean up after use
			cdBurner.cleanUp();
			
			// On success nStep is 3 here, so the monitor ends at stopProgress; earlier returns
			// land on an intermediate point.
			updateProgMonitor(m_ProgressMonitor, progress[nStep++], ResImg.MSG_ISO_READY);
		}
		
		return status;
	}	
	

	
	
	/**
	 * Posts the progress value and note to the Swing event thread, because these methods run on a
	 * worker thread; with a null monitor it does nothing.
	 */
	private static void updateProgMonitor(final ProgressMonitor m_ProgressMonitor,
			final int progress, final String note)
	{
		if (m_ProgressMonitor != null){
			SwingUtilities.invokeLater(
				new Runnable(){
					public void run(){
						m_ProgressMonitor.setProgress(progress); 
						m_ProgressMonitor.setNote(note);
					}
				});
		}
	}
	
	/**
	 * Returns false when there is no monitor, so callers without a monitor can never cancel.
	 */
	private static boolean checkCancelled(final ProgressMonitor m_ProgressMonitor){	
		boolean cancel = false;
		
		if (m_ProgressMonitor != null){
			cancel = m_ProgressMonitor.isCanceled();
		}
		
		return cancel;
	}

	/**
	 * Asks the server for the viewer file list and downloads each entry from the server's
	 * "viewer/" folder into localFolder.
	 */
	public static LinkedList<String> downloadViewerFiles(IBaseProxy proxy, String localFolder) throws Exception 
	{
		LinkedList<String> fileNames = proxy.getViewerFileNames();		
		
		return downloadFilesFromServerFolder(proxy, "viewer/", fileNames, localFolder);
	}
	
	/**
	 * Returns the local paths of all files produced: the written file for plain entries, or the
	 * extracted files for UNZIP entries, in list order.
	 */
	public static LinkedList<String> downloadFilesFromServerFolder(final IBaseProxy proxy, final String serverFolder,
																   LinkedList<String> fileNames, String localFolder) throws Exception
	{
		LinkedList<String> filePaths = new LinkedList<String>();
		
		final boolean READ_ONLY = false;
		
		String folder = formatDirPath(localFolder);
		
		final String TAG_UNZIP = "UNZIP";
		
		for (String name : fileNames)
		{
			boolean isToUnZip = false;
			
			// The prefix test ignores case, and the name is trimmed after stripping, so "unzip
			// jre.zip" downloads jre.zip.
			if (name.toUpperCase().startsWith(TAG_UNZIP))
			{
				name = name.substring(TAG_UNZIP.length()).trim();
				isToUnZip = true;
			}
			
			byte[] bArr = proxy.getSysFile(serverFolder, name);		
			String fullName = folder + name;
			
			// Entry names may contain subfolders, such as lib/a.jar, so the parent directory is
			// created before writing.
			File rootDir = new File(fullName).getParentFile();
			rootDir.mkdirs();
			
			FileTools.writeByteArr(fullName, bArr, READ_ONLY);
			
			if (isToUnZip)
			{
				final String zipName = fullName;
				// Archives are extracted into the folder that holds the zip, and the zip itself is
				// deleted afterwards, so it never appears in the returned list.
				final String destination = formatDirPath( rootDir.getAbsolutePath() );
				
				LinkedList<String> ablageNames = FileTools.unZipFile(zipName, destination);
				
				// A null result from unZipFile adds nothing, so that archive contributes no paths.
				if (ablageNames != null)
				{
					filePaths.addAll(ablageNames);
				}
				
				//delete zip file
				new File(zipName).delete();
			}
			else
			{
				filePaths.add( fullName );
			}
		}
		
		// On macOS the downloaded files get wide permissions so the launcher and scripts can be
		// executed.
		if (RxTools.isMacOS())
		{
			increaseFileRights( filePaths );
		}
		
		return filePaths;
	}

	
	/**
	 * Grants execute, read and write to all users (ownerOnly false) for each existing path;
	 * missing paths are skipped and any error is logged without being rethrown.
	 */
	private static void increaseFileRights(final LinkedList<String> fullFilePaths)
	{
		try
		{
			for (final String path : fullFilePaths)
			{
				File f = new File(path);
				
				if ( f.exists() )
				{
					f.setExecutable(true, false);
					f.setReadable(true, false);
					f.setWritable(true, false);
				}
			}
		}
		catch(Throwable t)
		{
			RxLogWriter.writeLogMsg("ExportTools.increaseFileRights: exception; ", t);
			RxLogWriter.writeAllStackTraces();
		}
	}
	
	/**
	 * Appends the platform separator unless the path already ends in a backslash or slash, so
	 * "out" becomes "out/" on Unix while "out\" stays unchanged.
	 */
	private static String formatDirPath(final String path)
	{
		String formatted = new String(path);
		
		if ((!formatted.endsWith("\\")) && (!formatted.endsWith("/")))
			formatted = formatted + FileTools.getFileSeparator();
		
		return formatted;
	}
	
	/**
	 * Fetches a single file from a server system folder, writes it to targetFile and returns that
	 * same path.
	 */
	public static String downloadFile(IBaseProxy proxy, String sysFolder, String sourceFile, String targetFile) throws Exception
	{	
		final boolean READ_ONLY = false;
		
		byte[] bArr = proxy.getSysFile(sysFolder, sourceFile);	
		FileTools.writeByteArr(targetFile, bArr, READ_ONLY);
		
		return targetFile;
	}
		
		
		/**
		 * Writes a viewer license holding only the feature codes this application reports as
		 * licensed; returns false and logs when anything throws.
		 */
		public static boolean createViewerLicenseFile(final String filename, final IRxApplication rxApplication)
		{
			boolean success = false;
			
			try
			{
				LinkedList<FeatureCode> allFeats = FeatureCode.values(0);
				LinkedList<FeatureCode> licensedFeats = new LinkedList<FeatureCode>();
				
				for (final FeatureCode feat : allFeats)
				{
					int code = feat.intValue();
					if (rxApplication.isModuleOrFeatureLicensed(code))
					{
						licensedFeats.add(feat);
					}
				}
				
				
				ViewerLicense lic = (ViewerLicense) ViewerLicense.createInstance(licensedFeats);
				lic.writeToFile(filename);
				success = true;
			}
			catch(Exception ex)
			{
				RxLogWriter.writeLogMsg("ExportTools: createViewerLicenseFile: filename = " + filename);
				RxLogWriter.writeAllStackTraces();
			}
			
			return success;
		}
		
		
		/**
		 * Looks up the patient by the image's patient ID and returns the first match, or null when
		 * nothing matches or the query fails.
		 */
		public static CPatient getCPatientForImage(IResourceProxy resourceProxy, ImageInfo info)
		{
			CPatient cpatient = null;
			
			try{
				int patientId = info.getPatientID();
				Person qPerson = new Person();
				qPerson.setPersonID(patientId);

				ArrayList<CPatient> list = resourceProxy.selectCPatient(qPerson, false, null);
				if ((list != null) && (list.size()>0)){
					cpatient = list.get(0);
				}
			}
			catch (Exception e){RxLogWriter.writeLogMsg("ExportTools: getCPatientForImage: ", e);}

			return cpatient;
		}
		
		
		/**
		 * Same lookup pattern for the operator; the found Person is wrapped in a new CPerson with
		 * null extra arguments.
		 */
		public static CPerson getOperatorForImage(IResourceProxy resourceProxy, ImageInfo info)
		{
			CPerson operator = null;
			
			try{
				int operatorId = info.getOperatorID();
				Person qOperator = new Person();
				qOperator.setPersonID(operatorId);

				LinkedList<Person> operatorList = resourceProxy.selectPerson(qOperator);
				if ((operatorList != null) && (operatorList.size()>0))
					operator = new CPerson(operatorList.getFirst(), null, null);
			}
			catch (Exception e){RxLogWriter.writeLogMsg("ExportTools: getOperatorForImage: ", e);}
			
			return operator;
		}
		
		/**
		 * 
		 * @param m_CPatient
		 * @param info
		 * @param defaultName
		 * @return lastname_firstname_imageID
		 */
		public static String getExportFilenameFromPatientName(CPatient m_CPatient, ImageInfo info, String defaultName){
			// Builds LAST_FIRST_ID with upper-cased, trimmed names; for last name "ab", first name
			// "cd" and image 42 this gives "AB_CD_42". A null patient or an empty result falls
			// back to defaultName.
			String fileName = null;
			if (m_CPatient != null){
				fileName = "";
				if (m_CPatient.getLastName() != null)
					fileName = fileName + m_CPatient.getLastName().toUpperCase().trim();
				if (m_CPatient.getFirstName() != null)
					fileName = fileName + "_" + m_CPatient.getFirstName().toUpperCase().trim();
				if (info != null)
					fileName = fileName + "_" + Integer.toString(info.getImageID());
			}
			
			if ((fileName == null) || (fileName.length() == 0)){
				fileName = defaultName;
			}
			
			return fileName;
		}
	
		/**
		 * The convenience overloads take the ImageInfo from cimage when none is given and default
		 * enhancedCT to false.
		 */
		public static void writeImageInfoFile(CImage cimage, CPatient cpatient,
					 							CPerson operator, String filename,
					 							boolean anonymize) throws Exception{
			writeImageInfoFile(cimage, cpatient, operator, filename, cimage.getImageInfo(), anonymize, false, null);
		}
		
		
		public static void writeImageInfoFile(CImage cimage, CPatient cpatient,
					 						CPerson operator, String filename,
					 						boolean anonymize, String proFaceFilePath) throws Exception
		{
			writeImageInfoFile(cimage, cpatient, operator, filename, cimage.getImageInfo(), anonymize, false, proFaceFilePath);
		}
		
		public static void writeImageInfoFile(CImage cimage, CPatient cpatient,
					 						CPerson operator, String filename,
					 						ImageInfo info, boolean anonymize) throws Exception{
			writeImageInfoFile(cimage, cpatient, operator, filename, info, anonymize, false, null);
		}
		
		public static void writeImageInfoFile(CImage cimage, CPatient cpatient,
											  CPerson operator, String filename,
											  ImageInfo info, boolean anonymize, 
											  boolean enhancedCT, String proFaceFilePath) throws Exception
		{
			// The file is written as UTF-8, which readInfoFile tries first when reading it back.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				     new FileOutputStream(filename), "UTF8"));

			
			// Missing patient or operator are replaced by empty Person objects so the getters
			// below have an object to call.
			if (cpatient == null) cpatient = new CPatient(new Person(), null);
			if (operator == null) operator = new CPerson(new Person(), null, null);
			
			try{
				bw.write("[PATIENT]" + EOL);
				bw.write("PATIENT_ID=" + info.getPatientID() + EOL);
				// Anonymizing blanks the first name and writes a fixed family name; PATIENT_ID is
				// written either way.
				if (anonymize){
					bw.write("FIRST_NAME= " +  EOL);
				}else{
					bw.write("FIRST_NAME=" + cpatient.getFirstName() + EOL);
				}
				if (anonymize){
					bw.write("FAMILYNAME= Patient anonymized" + EOL);
				}else{
					bw.write("FAMILYNAME=" + cpatient.getLastName() + EOL);
				}
				int birthDate = cpatient.getBirthDateAsInt();
				// BIRTH_DATE is written only for positive values, so a missing birth date leaves
				// the key out entirely.
				if (birthDate > 0) bw.write("BIRTH_DATE=" + Integer.toString(birthDate) + EOL);
				bw.write("SEX=" + cpatient.getGender() + EOL);
				bw.write("EXTERNAL_ID=" + cpatient.getExternalID() + EOL);
				bw.write(EOL);
				bw.write("[TREATMENT]" + EOL);
				bw.write("DOCTOR=" + operator.getFirstName() + " " + operator.getLastName() + EOL);
				bw.write(EOL);
				bw.write("[IMAGE]" + EOL);
				bw.write("IMAGENUMBER=" + info.getImageID() + EOL);
				bw.write("DATE=" + Integer.toString(info.getImageDate()) + EOL);
				int nTime = info.getImageTime();
				// Time is written divided by 1000 and updateInfoFromFile multiplies it back, so
				// 123456789 is written as 123456 and read back as 123456000.
				nTime = nTime/1000;
				bw.write("TIME=" + Integer.toString(nTime) + EOL);
				bw.write("PIXELSIZE=" + info.getPixelSize() + EOL);
				bw.write("BIT_DEPTH=" + info.getBitDepth() + EOL);
				
				double scale = cimage.getCalibScale();
				// Six decimals always; DecimalFormat follows the default locale, so a decimal
				// comma is turned into a dot and 0.1 is written as 0.100000 in every locale.
				DecimalFormat scaleFormat = new DecimalFormat("0.000000"); // fixed amount of digits
				String calibScale = scaleFormat.format(scale);
				calibScale = calibScale.replace(",", ".");
				bw.write("CALIBRATED_SCALE=" + calibScale + EOL);
				
				bw.write("ROTATION_ANGLE=" + info.getRotationAngle() + EOL);
				bw.write("HORZ_MIRROR=" + info.getIsMirrored() + EOL);
				bw.write("IMAGE_TYPE=" + info.getImageType() + EOL);
				bw.write("IMAGE_SUB_TYPE=" + info.getImageSubType() + EOL);
				bw.write("IMAGE_FORMAT=" + info.getImageFormat() + EOL);
				// Image type 5 with subtype 1 is flagged as single frame unless the caller passes
				// enhancedCT.
				if ((info.getImageType() == 5) && (info.getImageSubType() == 1) && (!enhancedCT)){
					bw.write("IMAGE_IS_SINGLEFRAME=1" + EOL);
				}
				
				if ((proFaceFilePath != null) && (proFaceFilePath.length() > 0)){	
					String fileSep = FileTools.getFileSeparator();
					
					try{
						// Only the file name after the last separator is written; when no
						// separator is present lastIndexOf returns -1 and the whole path is kept.
						int lastIndex = proFaceFilePath.lastIndexOf(fileSep);
						String fileRelPath = proFaceFilePath.substring(lastIndex + 1);
						
						bw.write("IMAGE_ALTERNATIVE=" + fileRelPath + EOL);
					}
					catch(Exception e){
						RxLogWriter.writeLogMsg("ExportTools: writeImageInfoFile: Failed sorting proFaceFiles: " + e.getMessage());
					}			
				}
				
				// Attribute 10 is written as LEFT_OFFSET only when it is zero or more;
				// updateInfoFromFile puts LEFT_OFFSET back into the same attribute.
				int leftOffset = cimage.getIntAttrib(10);
				if (leftOffset >= 0){
					bw.write("LEFT_OFFSET=" + leftOffset + EOL);
				}
				
				bw.write("TOOTH_MASK=" + info.getToothMask() + EOL);
					
				// Attribute 2 becomes REMARK, with null written as an empty value.
				String comments = cimage.getStringAttrib(2);
				if (comments == null){
					comments = "";
				}
				bw.write("REMARK=" + comments + EOL);
				
				LinkedList<ImageParam> list = cimage.getImageParams();
				
				if (list != null){
					for (final Iterator<ImageParam> it = list.iterator(); it.hasNext();){
						ImageParam iParam = it.next();
						// Each image parameter becomes one SPARAM_ or DPARAM_ line; see
						// createStringFromParam.
						String tagAndValue = createStringFromParam(iParam);
						bw.write(tagAndValue + EOL);
					}
				}
				
				String diagnose = cimage.getDiagnose();
				if (diagnose != null){
					// replace all \n by something readable
					final int DIMAXIS_ATTR_MAX_LENGTH = 250;
					// Newlines become "~~" so the diagnosis stays on a single line.
					diagnose = diagnose.replace("\n", "~~");
					
					// The header counts 250-character chunks, rounded up: a 600-character text
					// gives 2.4, truncated to 2, and the 100-character remainder raises it to 3.
					// An empty diagnosis gives DIAGNOSE_0.
					double dblAttrCount = ((double)diagnose.length())/((double)DIMAXIS_ATTR_MAX_LENGTH);
					int attrCount = (int)dblAttrCount;
					if ((diagnose.length() - (attrCount * DIMAXIS_ATTR_MAX_LENGTH)) > 0){
						attrCount = attrCount + 1;
					}
					
					// The header line has no '=', and the text follows on its own line, so the
					// readers below skip the header.
					bw.write("DIAGNOSE_" + Integer.toString(attrCount) + EOL + diagnose + EOL);
				}
				bw.write(EOL);
				
				String findings = cimage.getRadiologicalFindings();
				if ((findings != null) && (findings.length() > 0)){
					// one FINDING_ entry per non-empty line
					bw.write("[FINDINGS]" + EOL);
					
					// Splitting on the platform line separator; numbering counts only non-empty
					// lines, so indexes stay consecutive from 0 even when blank lines are skipped.
					final String[] singleNotes = findings.split(EOL);
					int index = 0;
					for (final String note : singleNotes){
						if (note.length() > 0){
							bw.write("FINDING_" + Integer.toString(index) + "=" + note + EOL);
							index++;
						}
					}
					
					bw.write(EOL);
				}
				
				bw.write(EOL);
			
				bw.flush();
			}
			catch(Exception e){
				throw e;
			}
			finally{
				// The writer is closed on both success and failure, and the exception is rethrown
				// to the caller.
				bw.close();
			}
		}
		
		
		/**
		 * Tries UTF-8 first and falls back to FileTools' other read overload when that throws;
		 * returns null when both reads fail.
		 */
		private static LinkedList<String> readInfoFile(final String filename) throws Exception{
			LinkedList<String> lines = null;
						
			try{
				lines = FileTools.readTextFile(new File(filename), false, "UTF-8");
			}
			catch(Exception e){
				RxLogWriter.writeLogMsg("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + filename);
				try{
					lines = FileTools.readTextFile(new File(filename), false);
				}
				catch(Exception e2){
					RxLogWriter.writeLogMsg("ExportTools: readInfoFile: failed reading file: " + filename);
				}
			}
			
			return lines;
		}
		
		/**
		 * Applies the patient and ImageInfo keys first, then a second pass over the same lines
		 * copies CALIBRATED_SCALE, LEFT_OFFSET and REMARK into the image attributes 20, 10 and 2.
		 */
		public static void updateInfoFromFile(final String filename, CImage cimage, CPatient cpatient) throws Exception{
			ImageInfo info = null;
			
			if (cimage != null){
				info = cimage.getImageInfo();
			}
		
			LinkedList<String> lines = readInfoFile(filename);
			
			updateInfoFromFile(lines, info, cpatient);
			
			if (cimage != null){			
				for (final String line : lines){
					try{
						// Splits on the first '=' only, so a value may itself contain '='; both
						// parts are trimmed, so an anonymized "FIRST_NAME= " reads back as an
						// empty name.
						int index = line.indexOf("=");
						if (index > -1){
							String key = line.substring(0, index);
							key = key.trim();
							String value = line.substring(index + 1);
							value = value.trim();
							
							if (key.startsWith("CALIBRATED_SCALE")){
								double scale = Double.parseDouble(value);
								cimage.replaceAttribute(20, scale);
								continue;
							}					
							else if (key.startsWith("LEFT_OFFSET")){
								int offset = Integer.parseInt(value);
								cimage.replaceAttribute(10, offset);
								continue;
							}
							else if (key.startsWith("REMARK")){
								cimage.replaceAttribute(2, value);
							}		
						}
					}
					catch(Exception e){
						RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
					}
				}
			}
		}
		
		public static void updateInfoFromFile(final String filename, ImageInfo info, CPatient cpatient) throws Exception{
			LinkedList<String> lines = readInfoFile(filename);
			
			updateInfoFromFile(lines, info, cpatient);
		}
		
		/**
		 * Keys are matched with startsWith; patient keys are applied only with a patient, and
		 * ImageInfo keys only with an info. A failing line is logged and the loop moves on to the
		 * next line.
		 */
		private static void updateInfoFromFile(LinkedList<String> lines, ImageInfo info, CPatient cpatient) throws Exception{
			Person person = null;
			if (cpatient != null){
				person = cpatient.getPerson();
			}
			
			for (final String line : lines){
				try{
					int index = line.indexOf("=");
					if (index > -1){
						String key = line.substring(0, index);
						key = key.trim();
						String value = line.substring(index + 1);
						value = value.trim();
						
						if (person != null){
						
							if (key.startsWith("FIRST_NAME")){
								person.setFirstName(value);
							}
							
							// FIRST_NAME is checked on its own; the remaining person keys form one
							// if/else chain, and a line is then also tested against the ImageInfo
							// keys.
							if (key.startsWith("FAMILYNAME")){
								person.setLastName(value);
							}
							
							else if (key.startsWith("BIRTH_DATE")){
								int nBirthDay = Integer.parseInt(value);
								person.setDateOfBirth(nBirthDay);
							}
							
							else if (key.startsWith("SEX")){
								person.setGender(value);
							}
							
							else if (key.startsWith("EXTERNAL_ID")){
								person.setExternalID(value);
							}			
						}
						
						if (info != null){
							// A BIRTH_DATE line does not reach this branch, because that key does
							// not start with "DATE".
							if (key.startsWith("DATE")){
								int date = Integer.parseInt(value);
								info.setImageDate(date);
								continue;
							}
							
							else if (key.startsWith("TIME")){
								int time = Integer.parseInt(value);
								
								// Reverses the division by 1000 done in writeImageInfoFile; the
								// written value holds no sub-thousand part, so that part comes
								// back as zero.
								time = time * 1000;
								
								info.setImageTime(time);
								continue;
							}					
							else if (key.startsWith("PIXELSIZE")){
								int nVal = Integer.parseInt(value);
								info.setPixelSize(nVal);
								continue;
							}
							
							else if (key.startsWith("BIT_DEPTH")){
								int nVal = Integer.parseInt(value);
								info.setBitDepth(nVal);
								continue;
							}
							
							else if (key.startsWith("ROTATION_ANGLE")){
								int nVal = Integer.parseInt(value);
								info.setRotationAngle(nVal);
								continue;
							}
							
							else if (key.startsWith("HORZ_MIRROR")){
								int nVal = Integer.parseInt(value);
								info.setIsMirrored(nVal);
								continue;
							}
							
							else if (key.startsWith("HORZ_MIRROR")){
								int nVal = Integer.parseInt(value);
								info.setIsMirrored(nVal);
								continue;
							}
							
							else if (key.startsWith("IMAGE_TYPE")){
								int nVal = Integer.parseInt(value);
								info.setImageType(nVal);
								continue;
							}
							
							else if (key.startsWith("IMAGE_SUB_TYPE")){
								int nVal = Integer.parseInt(value);
								info.setImageSubType(nVal);	
								continue;
							}
							
							else if (key.startsWith("IMAGE_FORMAT")){								
								// IMAGE_FORMAT is the only ImageInfo value kept as text; the other
								// keys in this block are parsed with Integer.parseInt.
								info.setImageFormat(value);
								continue;
							}
							
							else if (key.startsWith("TOOTH_MASK")){
								int nVal = Integer.parseInt(value);
								info.setToothMask(nVal);
								continue;
							}			
						}			
					}
				}
				catch(Exception e){
					RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
				}
			}			
		}

		/**
		 * 
		 * @param tag
		 * @return true, if the given tag belongs to a string sparam (otherwise it has to be a dparam)
		 */
		private static boolean isStringParam(int tag){
			// Only these seven parameter numbers are written as SPARAM_ text values; every other
			// number is written as a DPARAM_ number.
			if ((tag == 110) || (tag == 111) || (tag == 500) || (tag == 600) || (tag == 605) || (tag == 1001) || (tag==1002)){
				return true;
			}
			
			return false;
		}
		
		/**
		 * Builds one info-file line from a parameter, for example number 110 gives
		 * "SPARAM_0110=<text>" and a numeric parameter 1500 with value 1.5 gives
		 * "DPARAM_1500=1.500".
		 */
		private static String createStringFromParam(ImageParam iParam){
			int paramNo = iParam.getParamNumber();
			boolean isString = isStringParam(paramNo);
			
			String tag = null;
			if (isString){
				tag = "SPARAM_";
			}
			else{
				tag = "DPARAM_";
			}
			
			String strParamNo =  Integer.toString(paramNo);
			
			// Only one zero is added, so 5 becomes "05" and 42 becomes "042"; four-digit numbers
			// are left as they are.
			if (strParamNo.length() < 4){	// prefix a single 0 to numbers with fewer than four digits
				strParamNo = "0" + strParamNo;
			}
			
			tag = tag + strParamNo;
			
			String value = "";
			
			if (isString){
				value = iParam.getStringValue();
				if (value == null){
					value = "";
				}
			}
			else{
				double dVal = iParam.getDoubleValue();
				DecimalFormat format = new DecimalFormat("0.000");
				// Three decimals with the locale's decimal comma turned into a dot, matching the
				// handling of CALIBRATED_SCALE above.
				value = format.format(dVal);
				value = value.replace(",", ".");
			}
			
			return tag + "=" + value;
		}
		
		
		public static void findViewerStartupFileAndUpdateParameters(LinkedList<String> viewerFiles,
																	boolean setClientLanguage) throws Exception
		{																			
			// A null list means nothing to update; every file whose lower-cased path contains
			// romexisviewer.bat is handled, and only when setClientLanguage is true.
			if (viewerFiles == null) return;
			

			
			String startupFilename = "romexisviewer.bat";
			for (final String filename : viewerFiles)
			{
				if ( filename.toLowerCase().contains(startupFilename) )
				{
					File file = new File(filename);
					
					if (setClientLanguage)
					{
						String currentLanguage = RxRes.getLocale().getLanguage();
						replaceViewerStartupFileLanguageParameter(file, currentLanguage);
					}
				}
			}
		}
		
		public static void replaceViewerStartupFileLanguageParameter(final File file,
																	 final String newLanguage) throws Exception
		{
			// Only lines that mention both "java" and this main class are rewritten.
			String viewerMainClass = "telravex.ui.RxViewer";
			
			replaceClientStartupFileLanguageParameter(file, viewerMainClass, newLanguage);
		}
		
		
		
		public static void replaceConfigStartupFileLanguageParameter(final File file,
				 													 final String newLanguage) throws Exception
		{
			String mainClass = "RomexisConfig.jar";
			
			replaceClientStartupFileLanguageParameter(file, mainClass, newLanguage);
		}
		
		/**
		 * Streams the file line by line into a .tmp file beside it, changing only the launch line
		 * that contains both "java" and mainClass (case-insensitive), then replaces the original
		 * with the temporary file.
		 */
		private static void replaceClientStartupFileLanguageParameter(final File file,
																	  final String mainClass,
																	  final String newLanguage) throws Exception
		{
			final String LANGUAGE_TAG = "language=";
			
			BufferedReader reader = null;
			BufferedWriter writer = null;
			File tempFile = null;
			
			try
			{
				final String ORIG_FILENAME = file.getCanonicalPath();
				final String tempFileName = ORIG_FILENAME + ".tmp";		
				
				tempFile = new File(tempFileName);
				reader = new BufferedReader(new FileReader(file));
				writer = new BufferedWriter(new FileWriter(tempFile));
				
				String line = null;
				
				while ((line=reader.readLine()) != null)
				{
					String newLine = new String(line);
					
					boolean javaFound = line.toLowerCase().indexOf("java") >= 0;
					boolean mainClassFound = line.toLowerCase().indexOf(mainClass.toLowerCase()) >= 0;
					
					if ( javaFound && mainClassFound )
					{
						// Tokens are split on single spaces; any token starting with "language="
						// (case-insensitive) is replaced by the new value, or set to null and
						// dropped when newLanguage is null.
						String[] params = line.split(" ");						
						
						boolean paramFound = false;
						
						for(int i = 0; i < params.length; i++)
						{
							if ( params[i].toLowerCase().startsWith( LANGUAGE_TAG ) )
							{
								paramFound = true;
								
								String newParam = null;
								
								if (newLanguage != null)
								{
									newParam = LANGUAGE_TAG + newLanguage;
								}
								
								params[i] = newParam;
							}
						}
						
						if (paramFound)
						{
							// The rebuilt line joins the remaining tokens with single spaces and
							// ends with one, so "java -jar RomexisConfig.jar language=en" with
							// "de" becomes "java -jar RomexisConfig.jar language=de ".
							newLine = "";
							for(int i = 0; i < params.length; i++)
							{
								if (params[i] != null)
								{
									newLine += params[i] + " ";
								}
							}
						}
						else
						{
							if (newLanguage != null)
							{
								// When no language token exists, the new parameter is appended to
								// the end of the original line.
								newLine += " " + LANGUAGE_TAG + newLanguage;
							}
						}
					}					
					
					// Every line, changed or not, is written with the platform line separator,
					// whatever separator the file had before.
					writer.write(newLine + EOL);
				}
				
				// Both streams are closed and nulled before the delete and rename so no handle
				// stays open on either file, and the finally block does not close them a second
				// time.
				writer.close();
				writer = null;

				reader.close();
				reader = null;
				
				file.delete();
				tempFile.renameTo(file);
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				if (reader != null) reader.close();
				if (writer != null) writer.close();
			}
		}
	
}
